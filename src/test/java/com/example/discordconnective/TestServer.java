/*
 * Test helper: the stand-in server in a test's folder with the plug-in from target/classes, loaded
 * as from its jar, and waits on what it prints.
 */
package com.example.discordconnective;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;

class TestServer {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /** What the server prints; the stand-in Discord prints here too. */
    final PrintStream out = new PrintStream(printed, true, StandardCharsets.UTF_8);
    private final File folder;
    private Server server;
    /** Where the next await starts to look. */
    private int seen;

    TestServer(File folder) {
        this.folder = folder;
    }

    /** Returns what the server printed up to the end of onEnable. */
    String start() throws Exception {
        server = new Server(folder, out);
        server.load(new File("target/classes"));
        return await("DiscordConnective has been enabled!");
    }

    void stop() throws InterruptedException {
        server.command("stop");
        server.awaitStop();
    }

    void run(String... lines) {
        for (String line : lines) {
            server.command(line);
        }
    }

    String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Waits until text is printed after the last match; returns what was printed up to it. */
    String await(String text) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            String all = printed();
            int at = all.indexOf(text, seen);
            if (at >= 0) {
                String upTo = all.substring(seen, at + text.length());
                seen = at + text.length();
                return upTo;
            }
            if (System.currentTimeMillis() > end) {
                fail("Not printed: " + text + "\n--- printed after the last match:\n" + all.substring(seen));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static ConfigManager config() {
        return DiscordConnective.getInstance().getConfigManager();
    }

    static Player player(String name) {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    static UUID id(String name) {
        return player(name).getUniqueId();
    }
}
