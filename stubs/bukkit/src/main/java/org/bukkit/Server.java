/*
 * Stand-in for the game server, not the game itself: it loads one plug-in jar as the server does
 * (plugin.yml, the main class, plugins/<name>/ as data folder, onEnable, and onDisable on stop),
 * runs 20 ticks a second and prints its log. Console lines play the players:
 *   join NAME | quit NAME | op NAME | chat NAME TEXT-or-/COMMAND | move NAME DX DY DZ
 *   interact NAME | click NAME RAW-SLOT | /COMMAND (run by the console) | stop
 * Run: java -jar bukkit-1.0-all.jar PLUGIN.jar
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File root;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World("world");
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Thread ticker = new Thread(this::tickLoop, "Server thread");
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println("[CONSOLE] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private JavaPlugin plugin;
    private volatile boolean running = true;

    /** The server's folder is root; everything it prints goes to out. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.command(line);
        }
        server.command("stop");
        server.awaitStop();
        System.exit(0);
    }

    /** Loads and enables the plug-in in a jar (or a folder of classes), then starts the ticks. */
    @SuppressWarnings("unchecked")
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        for (String command : ((Map<String, Object>) description.get("commands")).keySet()) {
            commands.put(command, new Command(command));
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + name), logger, commands);
        out.println("Enabling " + name);
        plugin.onEnable();
        ticker.start();
    }

    /** Takes a console line; it is carried out on the server thread at the next tick. */
    public void command(String line) {
        // Lines are queued for the next tick, so the effect of a command is only visible after
        // awaiting its output.
        scheduler.runTask(plugin, () -> handle(line.trim()));
    }

    public void awaitStop() throws InterruptedException {
        ticker.join();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        return () -> names.get(id);
    }

    public int broadcastMessage(String message) {
        out.println(message);
        players.forEach(p -> p.sendMessage(message));
        return players.size();
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            scheduler.tick();
            next += 50_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        out.println("Stopping the server");
        plugin.onDisable();
        scheduler.shutdown();
    }

    private void handle(String line) {
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
            return;
        }
        String[] words = line.split("\\s+", 3);
        if (words[0].equals("stop")) {
            running = false;
            return;
        }
        if (words.length < 2) {
            out.println("Lines: join|quit|op|interact NAME, chat NAME TEXT, move NAME DX DY DZ, click NAME SLOT, /COMMAND, stop");
            return;
        }
        if (words[0].equals("join")) {
            Player player = new Player(words[1], world, out);
            players.add(player);
            names.put(player.getUniqueId(), player.getName());
            out.println(player.getName() + " joined the game");
            call(new PlayerJoinEvent(player));
            return;
        }
        Player player = players.stream().filter(p -> p.getName().equals(words[1])).findFirst().orElse(null);
        if (player == null) {
            out.println(words[1] + " is not online");
            return;
        }
        switch (words[0]) {
            case "quit" -> {
                call(new PlayerQuitEvent(player));
                players.remove(player);
                out.println(player.getName() + " left the game");
            }
            case "op" -> {
                player.setOp(true);
                out.println("Made " + player.getName() + " a server operator");
            }
            case "chat" -> chat(player, words[2]);
            case "move" -> {
                double[] by = Arrays.stream(words[2].split("\\s+")).mapToDouble(Double::parseDouble).toArray();
                Location from = player.getLocation();
                Location to = new Location(from.getX() + by[0], from.getY() + by[1], from.getZ() + by[2]);
                // The player is moved to the computed position, not event.getTo(), unlike Bukkit,
                // which moves the player to a destination a listener sets.
                if (call(new PlayerMoveEvent(player, from, to)).isCancelled()) {
                    out.println(player.getName() + " could not move");
                } else {
                    player.teleport(to);
                    out.println(player.getName() + " moved to " + to);
                }
            }
            case "interact" -> out.println(player.getName()
                    + (call(new PlayerInteractEvent(player)).isCancelled() ? " could not interact" : " interacted"));
            case "click" -> {
                if (player.getOpenInventory() == null) {
                    out.println(player.getName() + " has no inventory open");
                } else {
                    // Only the event is fired: no item ever moves in this stub, whether it is
                    // cancelled or not, unlike Bukkit, which carries out a click that is not
                    // cancelled.
                    call(new InventoryClickEvent(player.getOpenInventory(), player, Integer.parseInt(words[2])));
                }
            }
            default -> out.println("Unknown line: " + line);
        }
    }

    private void chat(Player player, String text) {
        if (text.startsWith("/")) {
            out.println(player.getName() + " issued server command: " + text);
            dispatch(player, text.substring(1));
        } else if (!call(new AsyncPlayerChatEvent(player, text)).isCancelled()) {
            broadcastMessage("<" + player.getName() + "> " + text);
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command.");
            return;
        }
        // The boolean from onCommand is ignored here, unlike Bukkit, which sends the command's
        // usage from plugin.yml when the executor returns false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private <T extends Event> T call(T event) {
        pluginManager.callEvent(event);
        return event;
    }
}
