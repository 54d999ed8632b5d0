/*
 * Stand-in for an online player. Everything sent to the player is printed after the name; an op
 * holds every permission.
 */
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class Player implements CommandSender, OfflinePlayer {

    private final String name;
    private final UUID uuid;
    private final World world;
    private final PrintStream out;
    private final Inventory inventory = new Inventory(36, "Inventory");
    private Location location = new Location(0, 64, 0);
    private InventoryView view;
    private boolean op;

    public Player(String name, World world, PrintStream out) {
        this.name = name;
        // The same name always gives the same UUID, as on a server in offline mode.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.world = world;
        this.out = out;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        // The stored Location itself is returned, so changing it moves the player; Bukkit hands
        // back a fresh copy on each call.
        return location;
    }

    public void teleport(Location to) {
        location = to;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // The permission asked for is ignored, so a non-op holds none, while Bukkit also grants
        // permissions that are on by default or given by attachments.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        sendMessage("title: " + title + " / " + subtitle);
    }

    /** The player's own inventory, shown below any inventory that the player opens. */
    public Inventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return view;
    }

    public InventoryView openInventory(Inventory top) {
        view = new InventoryView(top, inventory);
        StringBuilder shown = new StringBuilder("opened " + view.getTitle());
        for (int slot = 0; slot < top.getSize(); slot++) {
            if (top.getItem(slot) != null) {
                shown.append("\n[").append(name).append("]   ").append(slot).append(": ").append(top.getItem(slot));
            }
        }
        sendMessage(shown.toString());
        return view;
    }

    public void closeInventory() {
        view = null;
        sendMessage("closed the inventory");
    }
}
