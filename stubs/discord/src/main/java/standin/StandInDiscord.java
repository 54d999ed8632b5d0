/*
 * Stand-in for Discord, not Discord itself: on 127.0.0.1 only, it serves the gateway (WebSocket)
 * and the REST calls that the plug-in's bot makes, for the one bot token it is started with.
 * Users are played from its console or by tests:
 *   say USER CHANNEL TEXT | run USER GUILD COMMAND [VALUE] | drop (closes the bot's connections)
 *   | cut (resets them with no Close frame, as a lost network does)
 * Run: java -jar discord-1.0-all.jar TOKEN [GATEWAY-PORT API-PORT]
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class StandInDiscord extends WebSocketServer {

    private final String token;
    private final String appId;
    private final int heartbeatMs;
    private final PrintStream out;
    private final HttpServer rest;
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicLong ids = new AtomicLong(1000);
    /** Identified sessions, with the sequence number of their last dispatch. */
    private final Map<WebSocket, AtomicLong> sessions = new ConcurrentHashMap<>();
    /** Guild id to the application commands registered there, by name. */
    private final Map<String, Map<String, JsonObject>> commands = new ConcurrentHashMap<>();
    /** Interaction id to its token, until it is answered. */
    private final Map<String, String> interactions = new ConcurrentHashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();

    /** A port of 0 takes a free one. The token's first segment encodes the application id. */
    public StandInDiscord(String token, int gatewayPort, int apiPort, int heartbeatMs, PrintStream out)
            throws IOException {
        super(new InetSocketAddress("127.0.0.1", gatewayPort));
        setReuseAddr(true);
        this.token = token;
        this.appId = new String(Base64.getDecoder().decode(token.split("\\.")[0]), StandardCharsets.UTF_8);
        this.heartbeatMs = heartbeatMs;
        this.out = out;
        this.rest = HttpServer.create(new InetSocketAddress("127.0.0.1", apiPort), 0);
        rest.createContext("/api/v10/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        int gatewayPort = args.length > 2 ? Integer.parseInt(args[1]) : 8081;
        int apiPort = args.length > 2 ? Integer.parseInt(args[2]) : 8082;
        StandInDiscord discord = new StandInDiscord(args[0], gatewayPort, apiPort, 41250, System.out);
        discord.open();
        System.out.println("Start the game server with -Ddiscordconnective.gateway=" + discord.gatewayUrl()
                + " -Ddiscordconnective.api=" + discord.apiUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 4);
            if (words[0].equals("say") && words.length == 4) {
                discord.say(words[1], words[2], words[3]);
            } else if (words[0].equals("run") && words.length >= 4) {
                String[] command = words[3].split("\\s+", 2);
                discord.run(words[1], words[2], command[0], command.length > 1 ? command[1] : null);
            } else if (words[0].equals("drop")) {
                discord.drop();
            } else if (words[0].equals("cut")) {
                discord.cut();
            } else {
                System.out.println("Lines: say USER CHANNEL TEXT, run USER GUILD COMMAND [VALUE], drop, cut");
            }
        }
    }

    /** Starts the gateway and the REST API and waits until both listen. */
    public void open() throws InterruptedException {
        start();
        rest.start();
        started.await();
    }

    public void close() throws InterruptedException {
        rest.stop(0);
        stop();
    }

    public String gatewayUrl() {
        return "ws://127.0.0.1:" + getPort() + "/?v=10&encoding=json";
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + rest.getAddress().getPort() + "/api/v10";
    }

    /** The messages posted in a channel, oldest first. */
    public synchronized List<String> messages(String channelId) {
        List<String> contents = new ArrayList<>();
        for (JsonObject message : messages) {
            if (message.get("channel_id").getAsString().equals(channelId)) {
                contents.add(message.get("content").getAsString());
            }
        }
        return contents;
    }

    /** A user writes a line in a channel. */
    public void say(String user, String channelId, String text) {
        post(channelId, author(user, false), text);
    }

    /** A user runs a slash command of a guild; returns the interaction id, or null when refused. */
    public String run(String user, String guildId, String name, String value) {
        JsonObject command = commands.getOrDefault(guildId, Map.of()).get(name);
        if (command == null || command.has("options") != (value != null)) {
            out.println("discord: " + user + " cannot run /" + name + (value == null ? "" : " " + value)
                    + " in guild " + guildId);
            return null;
        }
        JsonObject data = new JsonObject();
        data.addProperty("name", name);
        if (value != null) {
            JsonObject option = new JsonObject();
            option.addProperty("name", command.getAsJsonArray("options").get(0).getAsJsonObject().get("name").getAsString());
            option.addProperty("type", 3);
            option.addProperty("value", value);
            JsonArray options = new JsonArray();
            options.add(option);
            data.add("options", options);
        }
        JsonObject member = new JsonObject();
        member.add("user", author(user, false));
        // Discord's interaction objects also carry application_id, channel_id and version, which
        // are absent here.
        JsonObject interaction = new JsonObject();
        String id = String.valueOf(ids.incrementAndGet());
        String interactionToken = UUID.randomUUID().toString();
        interactions.put(id, interactionToken);
        interaction.addProperty("id", id);
        interaction.addProperty("token", interactionToken);
        interaction.addProperty("type", 2);
        interaction.addProperty("guild_id", guildId);
        interaction.add("data", data);
        interaction.add("member", member);
        out.println("discord: " + user + " ran /" + name + (value == null ? "" : " " + value));
        dispatchAll("INTERACTION_CREATE", interaction);
        return id;
    }

    /** Closes every gateway connection, as Discord does when it asks a client to reconnect. */
    public void drop() {
        for (WebSocket connection : getConnections()) {
            connection.close(4000, "Dropped by the stand-in");
        }
    }

    /** Resets every gateway connection without a Close frame, as a lost network does. */
    public void cut() throws IOException {
        for (WebSocket connection : getConnections()) {
            // With a linger of 0, closing the channel resets the connection.
            ((SocketChannel) ((WebSocketImpl) connection).getChannel()).socket().setSoLinger(true, 0);
            connection.closeConnection(1006, "Cut by the stand-in");
        }
    }

    @Override
    public void onStart() {
        out.println("discord: gateway on " + gatewayUrl() + ", API on " + apiUrl());
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        JsonObject hello = new JsonObject();
        hello.addProperty("heartbeat_interval", heartbeatMs);
        send(connection, 10, null, hello);
    }

    @Override
    public void onMessage(WebSocket connection, String text) {
        JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
        // Only Heartbeat and Identify are answered; a Resume (op 6) sent after a drop or cut is
        // just printed, where Discord replays the missed events or answers with Invalid Session.
        switch (payload.get("op").getAsInt()) {
            case 1 -> {
                out.println("discord: heartbeat " + payload.get("d"));
                send(connection, 11, null, null);
            }
            case 2 -> {
                if (!token.equals(payload.getAsJsonObject("d").get("token").getAsString())) {
                    connection.close(4004, "Authentication failed.");
                    return;
                }
                // READY carries only session_id and user; Discord's also has resume_gateway_url,
                // guilds, application and v, which read as absent here.
                JsonObject ready = new JsonObject();
                String session = UUID.randomUUID().toString();
                ready.addProperty("session_id", session);
                ready.add("user", author("bot", true));
                sessions.put(connection, new AtomicLong());
                out.println("discord: session " + session + " identified");
                send(connection, 0, "READY", ready);
            }
            default -> out.println("discord: unknown op " + payload.get("op"));
        }
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        sessions.remove(connection);
        out.println("discord: connection closed " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket connection, Exception error) {
        out.println("discord: " + error);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The HTTP method is never checked, so any request on one of these paths is handled as the
        // POST that Discord serves there.
        String[] path = exchange.getRequestURI().getPath().substring("/api/v10/".length()).split("/");
        JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        int status = 200;
        JsonElement reply = null;
        // The callback's type is not checked, only its first embed is read and no deadline
        // applies, while Discord takes several callback types and wants the first answer within 3
        // seconds.
        if (path.length == 4 && path[0].equals("interactions") && path[3].equals("callback")) {
            // Answered once, with the token that came with the interaction; no bot token is asked.
            if (interactions.remove(path[1], path[2])) {
                JsonObject embed = body.getAsJsonObject("data").getAsJsonArray("embeds").get(0).getAsJsonObject();
                out.println("discord: reply " + path[1] + " [#" + String.format("%06x", embed.get("color").getAsInt())
                        + "] " + embed.get("title").getAsString() + ": " + embed.get("description").getAsString());
                status = 204;
            } else {
                status = 404;
            }
        } else if (!("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (path.length == 3 && path[0].equals("channels") && path[2].equals("messages")) {
            reply = post(path[1], author("bot", true), body.get("content").getAsString());
        } else if (path.length == 5 && path[0].equals("applications") && path[2].equals("guilds")
                && path[4].equals("commands")) {
            if (path[1].equals(appId)) {
                body.addProperty("id", String.valueOf(ids.incrementAndGet()));
                commands.computeIfAbsent(path[3], guild -> new ConcurrentHashMap<>()).put(body.get("name").getAsString(), body);
                out.println("discord: /" + body.get("name").getAsString() + " registered in guild " + path[3]);
                // The status stays 200 here, where Discord answers 201 for a command that did not
                // exist yet.
                reply = body;
            } else {
                status = 403;
            }
        } else {
            status = 404;
        }
        byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject post(String channelId, JsonObject author, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("id", String.valueOf(ids.incrementAndGet()));
        message.addProperty("channel_id", channelId);
        message.addProperty("content", content);
        message.add("author", author);
        synchronized (this) {
            messages.add(message);
        }
        out.println("discord: [#" + channelId + "] " + author.get("username").getAsString() + ": " + content);
        dispatchAll("MESSAGE_CREATE", message);
        return message;
    }

    /** The bot is the application; a user's id is made from the name, the same on every run. */
    private JsonObject author(String name, boolean bot) {
        JsonObject author = new JsonObject();
        author.addProperty("id", bot ? appId : String.valueOf(100_000_000_000L + (name.hashCode() & 0x7fffffff)));
        author.addProperty("username", name);
        if (bot) {
            author.addProperty("bot", true);
        }
        return author;
    }

    private void dispatchAll(String type, JsonObject data) {
        // Every identified session gets every event, whatever intents it sent, while Discord sends
        // only the events of the intents the client asked for.
        for (WebSocket connection : sessions.keySet()) {
            send(connection, 0, type, data);
        }
    }

    private void send(WebSocket connection, int op, String type, JsonElement data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("op", op);
        payload.add("d", data);
        synchronized (connection) {
            if (type != null) {
                payload.addProperty("t", type);
                payload.addProperty("s", sessions.get(connection).incrementAndGet());
            }
            if (connection.isOpen()) {
                connection.send(payload.toString());
            }
        }
    }
}
