/*
 * Bridges a Bukkit server and Discord. It listens on a gateway WebSocket and sends REST calls
 * through one shared HttpClient. start() opens the socket and registers the guild slash commands.
 * The gateway's Hello then starts the heartbeat and sends Identify, and later dispatch events
 * either relay channel chat into the game or answer slash commands. Chat and log lines from the
 * game are posted to the configured channel. Link codes from generateLinkCode stay in memory until
 * /link uses them or 6000 ticks pass. The running flag gates connecting, reconnecting and sending.
 */
package com.example.discordconnective.discord;

import com.example.discordconnective.DiscordConnective;
import com.example.discordconnective.TpsMonitor;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class DiscordBot {

    private final DiscordConnective plugin;
    private WebSocket webSocket;
    private final HttpClient client;
    /**
     * Maps a pending link code to the player who asked for it. An entry leaves when /link uses it
     * or when the delayed task from generateLinkCode removes it. A duplicate code replaces the
     * earlier player.
     */
    private final Map<String, UUID> pendingLinks = new HashMap<>();
    /**
     * The set has 32 characters, leaving out I, O, 0 and 1. Ten of them give 32^10 = 2^50 possible
     * codes.
     */
    private static final String LINK_CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int LINK_CODE_LENGTH = 10;
    private final SecureRandom random = new SecureRandom();

    // WebSocket State
    private boolean running = false;
    /**
     * -1 means no sequence number has been seen yet, so the heartbeat sends a null "d" until the
     * first dispatch arrives.
     */
    private long lastSequence = -1;
    /**
     * Set from the READY payload of each new session.
     */
    private String sessionId;
    /**
     * Both endpoints can be overridden with JVM system properties, falling back to the public
     * Discord v10 URLs.
     */
    private final String GATEWAY_URL = System.getProperty("discordconnective.gateway",
            "wss://gateway.discord.gg/?v=10&encoding=json");
    private final String API_URL = System.getProperty("discordconnective.api", "https://discord.com/api/v10");
    private BukkitTask heartbeatTask;

    public DiscordBot(DiscordConnective plugin) {
        this.plugin = plugin;
        this.client = HttpClient.newHttpClient();
    }

    /**
     * running is set before connect(), because connect() returns at once while running is false.
     * Command registration goes over REST and does not wait for the socket.
     */
    public void start() {
        if (running) {
            plugin.getLogger().info("Discord bot already running, skipping start.");
            return;
        }
        // An unset token stops startup before running is set, so isConnected() stays false and the
        // send methods do nothing.
        if (plugin.getConfigManager().getBotToken() == null || plugin.getConfigManager().getBotToken().isEmpty()) {
            plugin.getLogger()
                    .warning("Discord Bot Token is not set! Bot will not start. Set it in config.yml");
            return;
        }
        running = true;
        connect();
        registerCommands();
    }

    /**
     * Clearing running first stops the scheduled reconnects in connect(), onClose and onError.
     * Nulling webSocket makes the identity check in onError fail for this socket.
     */
    public void shutdown() {
        running = false;
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
        if (webSocket != null) {
            // 1000 is the normal-closure status code. Sending Close also closes the socket's
            // output, which onClose uses to tell a local shutdown from a server close.
            webSocket.sendClose(1000, "Shutting down");
            webSocket = null;
        }
    }

    /**
     * Order matters: start() skips when running is true, so shutdown() must clear the flag first.
     */
    public void restart() {
        plugin.getLogger().info("Restarting Discord bot with updated settings...");
        shutdown();
        start();
    }

    /**
     * webSocket is assigned only when buildAsync completes, so this is false in the short window
     * right after start().
     */
    public boolean isConnected() {
        return webSocket != null && running;
    }

    private void connect() {
        if (!running) {
            return;
        }
        plugin.getLogger().info("Attempting to connect to Discord Gateway...");
        // Each attempt gets a new listener, so a fragment buffer never carries over from an
        // earlier connection.
        client.newWebSocketBuilder()
                .buildAsync(URI.create(GATEWAY_URL), new WebSocketListener())
                .thenAccept(ws -> {
                    this.webSocket = ws;
                    plugin.getLogger().info("WebSocket connection established.");
                })
                .exceptionally(ex -> {
                    plugin.getLogger().severe("Failed to connect to Discord: " + ex.getMessage());
                    ex.printStackTrace();
                    // A failed attempt retries after 200 ticks (10 seconds at 20 TPS). The retry
                    // goes through connect() again, so it stops once shutdown() clears running.
                    Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, this::connect, 200L);
                    return null;
                });
    }

    private void handleMessage(WebSocket webSocket, JsonObject payload) {
        // Gateway opcodes handled here are 10 (Hello) and 0 (Dispatch). Any other opcode only
        // updates the sequence number.
        int op = payload.get("op").getAsInt();

        // The sequence number is kept from every payload that carries a non-null "s", so
        // heartbeats echo the latest one.
        if (payload.has("s") && !payload.get("s").isJsonNull()) {
            lastSequence = payload.get("s").getAsLong();
        }

        switch (op) {
            case 10 -> {
                // Hello gives the heartbeat period in milliseconds. The heartbeat is scheduled
                // first and Identify is sent right after.
                int interval = payload.get("d").getAsJsonObject().get("heartbeat_interval").getAsInt();
                startHeartbeat(webSocket, interval);
                identify(webSocket);
            }
            case 0 -> {
                String t = payload.get("t").getAsString();
                JsonObject d = payload.get("d").getAsJsonObject();

                if (t.equals("READY")) {
                    sessionId = d.get("session_id").getAsString();
                    plugin.getLogger().info("Identified with Discord Gateway!");
                } else if (t.equals("MESSAGE_CREATE")) {
                    handleMessageCreate(d);
                } else if (t.equals("INTERACTION_CREATE")) {
                    // Slash commands use the server's players and the link codes, so they are
                    // handled on the main thread.
                    Bukkit.getScheduler().runTask(plugin, () -> handleInteractionCreate(d));
                }
            }
        }
    }

    /**
     * The payload carries the bot token, the intent bits and client properties. It is sent as one
     * complete text frame.
     */
    private void identify(WebSocket webSocket) {
        JsonObject identify = new JsonObject();
        identify.addProperty("op", 2);
        JsonObject d = new JsonObject();
        d.addProperty("token", plugin.getConfigManager().getBotToken());
        d.addProperty("intents", (1 << 9) | (1 << 15)); // GUILD_MESSAGES | MESSAGE_CONTENT
        JsonObject props = new JsonObject();
        props.addProperty("os", "windows");
        props.addProperty("browser", "DiscordConnective");
        props.addProperty("device", "DiscordConnective");
        d.add("properties", props);
        identify.add("d", d);
        webSocket.sendText(identify.toString(), true);
    }

    /**
     * A new Hello after a reconnect replaces any earlier heartbeat timer instead of adding a
     * second one.
     */
    private void startHeartbeat(WebSocket webSocket, int intervalMs) {
        if (heartbeatTask != null)
            heartbeatTask.cancel();
        // The first heartbeat waits one interval: sent at once, it could overlap Identify, and a
        // WebSocket fails a message sent while another is still being sent.
        long ticks = Math.max(1, intervalMs / 50);
        heartbeatTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // This checks the socket passed in, not the field, so a timer whose socket has closed
            // stops sending.
            if (webSocket == null || webSocket.isOutputClosed())
                return;
            JsonObject hb = new JsonObject();
            hb.addProperty("op", 1);
            // Gson stores a null value as JSON null, so the first heartbeats send "d":null.
            hb.add("d", lastSequence == -1 ? null : new JsonPrimitive(lastSequence));
            webSocket.sendText(hb.toString(), true);
        }, ticks, ticks);
    }

    private void handleMessageCreate(JsonObject d) {
        // Any author with a "bot" key is skipped, whatever its value. This stops the bot's own
        // relayed messages from coming back into the game.
        if (d.has("author") && d.get("author").getAsJsonObject().has("bot"))
            return;
        if (!plugin.getConfigManager().isCrossChat())
            return;

        String channelId = d.get("channel_id").getAsString();
        // Only messages in the one configured channel are relayed; messages from other channels
        // are dropped.
        if (!channelId.equals(plugin.getConfigManager().getChannelId()))
            return;

        String content = d.get("content").getAsString();
        String author = d.get("author").getAsJsonObject().get("username").getAsString();

        Bukkit.getScheduler().runTask(plugin, () -> {
            Bukkit.broadcastMessage(ChatColor.GRAY + "[Discord] " + ChatColor.AQUA + author + ChatColor.GRAY
                    + " >> " + ChatColor.WHITE + content);
        });
    }

    /**
     * Runs on the main thread, scheduled from handleMessage. It reads the user from "member",
     * which is only present for interactions sent from a guild.
     */
    private void handleInteractionCreate(JsonObject d) {
        String id = d.get("id").getAsString();
        String token = d.get("token").getAsString();
        JsonObject data = d.get("data").getAsJsonObject();
        String commandName = data.get("name").getAsString();
        String userId = d.get("member").getAsJsonObject().get("user").getAsJsonObject().get("id").getAsString();
        String userName = d.get("member").getAsJsonObject().get("user").getAsJsonObject().get("username")
                .getAsString();

        JsonObject responseData = new JsonObject();

        // Every reply is sent with the ephemeral flag, so only the user who ran the command sees
        // it.
        boolean ephemeral = true;

        if (commandName.equals("list")) {
            StringBuilder sb = new StringBuilder();
            for (Player p : Bukkit.getOnlinePlayers())
                sb.append("\u2022 ").append(p.getName()).append("\n");
            // An empty builder means no player is online, so a placeholder line is used instead.
            if (sb.length() == 0)
                sb.append("No players online.");
            responseData.addProperty("title", "Online Players");
            responseData.addProperty("description", sb.toString());
            responseData.addProperty("color", 0x00FF00);
        } else if (commandName.equals("status")) {
            UUID linkedUuid = plugin.getConfigManager().getPlayerId(userId);
            responseData.addProperty("title", "Account Status");
            if (linkedUuid != null) {
                responseData.addProperty("description",
                        "\u2705 You are linked to **" + Bukkit.getOfflinePlayer(linkedUuid).getName() + "**");
                responseData.addProperty("color", 0x00FF00);
            } else {
                responseData.addProperty("description", "\u274c You are not linked to any Minecraft account.");
                responseData.addProperty("color", 0xFF0000);
            }
        } else if (commandName.equals("tps")) {
            double tps = TpsMonitor.getTPSStatic();
            responseData.addProperty("title", "Server Performance");
            responseData.addProperty("description", String.format("TPS: **%.2f**", tps));
            // Above 18 is green and above 15 is orange; anything else is red. For example, 17.3
            // TPS gives orange and 15.0 gives red.
            responseData.addProperty("color", tps > 18 ? 0x00FF00 : (tps > 15 ? 0xFFA500 : 0xFF0000));
        } else if (commandName.equals("link")) {
            // The command registers one required string option, so the first option is taken as
            // the code.
            JsonObject options = data.get("options").getAsJsonArray().get(0).getAsJsonObject();
            // Trimming and upper-casing let a code typed as " abcd… " in lower case still match
            // the stored upper-case code.
            String code = options.get("value").getAsString().trim().toUpperCase(Locale.ROOT);
            responseData.addProperty("title", "Account Linking");
            if (pendingLinks.containsKey(code)) {
                // Removing the entry makes each code single-use; a second /link with the same code
                // gets the invalid reply.
                UUID pUuid = pendingLinks.remove(code);
                plugin.getConfigManager().linkAccount(pUuid, userId);
                Player mcPlayer = Bukkit.getPlayer(pUuid);
                if (mcPlayer != null)
                    mcPlayer.sendMessage("\u00a7aSuccessfully linked to Discord account: " + userName);
                responseData.addProperty("description",
                        "\u2705 Successfully linked to **" + Bukkit.getOfflinePlayer(pUuid).getName() + "**");
                responseData.addProperty("color", 0x00FF00);
            } else {
                responseData.addProperty("description", "\u274c Invalid or expired code.");
                responseData.addProperty("color", 0xFF0000);
            }
        }

        // A command name matched by no branch still gets a reply, with an empty embed.
        sendInteractionResponse(id, token, responseData, ephemeral);
    }

    /**
     * The callback URL is made from the interaction id and token. No Authorization header is sent
     * here, unlike the other REST calls.
     */
    private void sendInteractionResponse(String id, String token, JsonObject embedData, boolean ephemeral) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", 4); // CHANNEL_MESSAGE_WITH_SOURCE
        JsonObject data = new JsonObject();
        JsonArray embeds = new JsonArray();
        embeds.add(embedData);
        data.add("embeds", embeds);
        if (ephemeral)
            data.addProperty("flags", 1 << 6);
        payload.add("data", data);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_URL + "/interactions/" + id + "/" + token + "/callback"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                .build();
        // The response future is not examined, so a failed callback goes unnoticed here.
        client.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Does nothing unless the bot is running, cross chat is on and a channel is configured. For
     * world "world", player "Steve" and text "hi" it posts "`[world]` **Steve** >> hi".
     */
    public void sendChatMessage(Player player, String message) {
        if (!running)
            return;
        if (!plugin.getConfigManager().isCrossChat())
            return;
        String channelId = plugin.getConfigManager().getChannelId();
        if (channelId == null || channelId.isEmpty())
            return;

        String worldName = player.getWorld().getName();
        String msg = "`[" + worldName + "]` **" + player.getName() + "** >> " + message;

        JsonObject payload = new JsonObject();
        payload.addProperty("content", msg);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_URL + "/channels/" + channelId + "/messages"))
                .header("Authorization", "Bot " + plugin.getConfigManager().getBotToken())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                .build();
        client.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Unlike sendChatMessage, this ignores the cross-chat setting and needs only running and a
     * channel. It prefixes the text with "[Server] ".
     */
    public void sendPlayerLog(String message) {
        if (!running)
            return;
        String channelId = plugin.getConfigManager().getChannelId();
        if (channelId == null || channelId.isEmpty())
            return;

        JsonObject payload = new JsonObject();
        payload.addProperty("content", "[Server] " + message);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_URL + "/channels/" + channelId + "/messages"))
                .header("Authorization", "Bot " + plugin.getConfigManager().getBotToken())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                .build();
        client.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Draws each character with SecureRandom and stores the code for the player. A main-thread
     * task removes it after 20 * 60 * 5 = 6000 ticks, five minutes at 20 TPS.
     */
    public String generateLinkCode(UUID pUuid) {
        StringBuilder sb = new StringBuilder(LINK_CODE_LENGTH);
        for (int i = 0; i < LINK_CODE_LENGTH; i++)
            sb.append(LINK_CODE_CHARS.charAt(random.nextInt(LINK_CODE_CHARS.length())));
        String code = sb.toString();
        pendingLinks.put(code, pUuid);
        Bukkit.getScheduler().runTaskLater(plugin, () -> pendingLinks.remove(code), 20 * 60 * 5);
        return code;
    }

    private void registerCommands() {
        try {
            // The application id used in the command URLs comes from Base64-decoding the token's
            // first dot-separated segment. A malformed token throws and is caught below.
            String tokenPart = plugin.getConfigManager().getBotToken().split("\\.")[0];
            String appId = new String(Base64.getDecoder().decode(tokenPart));
            String guildId = plugin.getConfigManager().getGuildId();
            // Commands are registered per guild, so without a guild id none are registered.
            if (guildId == null || guildId.isEmpty())
                return;

            registerCommand(appId, guildId, "list", "List active players");
            registerCommand(appId, guildId, "status", "Show your linked Minecraft account");
            registerCommand(appId, guildId, "tps", "View server TPS");

            JsonObject linkCommand = new JsonObject();
            linkCommand.addProperty("name", "link");
            linkCommand.addProperty("description", "Link your account with a code");
            linkCommand.addProperty("type", 1);
            JsonArray options = new JsonArray();
            JsonObject opt = new JsonObject();
            // Option type 3 is a string; command type 1 is a chat slash command.
            opt.addProperty("type", 3);
            opt.addProperty("name", "code");
            opt.addProperty("description", "The code from /link");
            opt.addProperty("required", true);
            options.add(opt);
            linkCommand.add("options", options);
            registerCommandJson(appId, guildId, linkCommand);

        } catch (Exception e) {
            plugin.getLogger().warning("Could not register commands: " + e.getMessage());
        }
    }

    private void registerCommand(String appId, String guildId, String name, String desc) {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("description", desc);
        json.addProperty("type", 1);
        registerCommandJson(appId, guildId, json);
    }

    private void registerCommandJson(String appId, String guildId, JsonObject json) {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_URL + "/applications/" + appId + "/guilds/" + guildId + "/commands"))
                .header("Authorization", "Bot " + plugin.getConfigManager().getBotToken())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
                .build();
        client.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    private class WebSocketListener implements WebSocket.Listener {

        /**
         * Holds the fragments of one text message until the frame marked last arrives.
         */
        StringBuilder buffer = new StringBuilder();

        @Override
        public void onOpen(WebSocket webSocket) {
            plugin.getLogger().info("Discord WebSocket Opened.");
            webSocket.request(1);
            WebSocket.Listener.super.onOpen(webSocket);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Fragments are joined before parsing, because a large payload can arrive split across
            // several onText calls.
            buffer.append(data);
            if (last) {
                String message = buffer.toString();
                buffer = new StringBuilder();
                try {
                    JsonObject json = JsonParser.parseString(message).getAsJsonObject();
                    handleMessage(webSocket, json);
                } catch (Exception e) {
                    plugin.getLogger().warning("Error parsing Discord message: " + e.getMessage());
                }
                // Asking for one more message only after handling a whole one keeps delivery paced
                // by this handler.
                webSocket.request(1);
            }
            return WebSocket.Listener.super.onText(webSocket, data, last);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            plugin.getLogger()
                    .warning("Discord WebSocket closed: " + statusCode + " - " + (reason == null ? "" : reason));
            // Reconnection only happens while running is true and the server closed the
            // connection. shutdown() sends Close, which closes this socket's output, so its close
            // is not followed by a reconnect, even when restart() has set running again.
            if (running && !webSocket.isOutputClosed()) {
                Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, DiscordBot.this::connect, 100L);
            }
            return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            plugin.getLogger().severe("Discord WebSocket error: " + error.getMessage());
            // A connection lost without a Close frame ends here, not in onClose, so it is
            // reconnected too, unless shutdown() has let go of this socket.
            if (running && webSocket == DiscordBot.this.webSocket) {
                // Retries after 100 ticks, 5 seconds at 20 TPS, the same delay onClose uses.
                Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, DiscordBot.this::connect, 100L);
            }
            WebSocket.Listener.super.onError(webSocket, error);
        }
    }
}
