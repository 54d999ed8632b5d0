/*
 * The jobs across Discord: the plug-in loaded by the stand-in server, its bot pointed at the
 * stand-in Discord and set up through the settings menu. The tests run in order on one server.
 */
package com.example.discordconnective;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInDiscord;

/**
 * The tests share one server and run in this order because each relies on state left by the
 * earlier ones: the bot settings from test 1, Steve online as an operator, and the link made in
 * test 10 that test 11 checks after the restart.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiscordJobsTest {

    /** Its first segment is the application id 123456789 in Base64. */
    private static final String TOKEN = "MTIzNDU2Nzg5.stand.in";
    private static final String GUILD = "42";
    private static final String CHANNEL = "77";

    /**
     * Being static, one folder serves the whole class, so the config.yml written during the early
     * tests is still there when test 11 starts the server again.
     */
    @TempDir
    static File folder;
    private static TestServer server;
    private static StandInDiscord discord;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(folder);
        // Passing server.out makes StandInDiscord print into the same stream that server.await
        // scans, which is how lines beginning "discord:" can be awaited in order with the server's
        // own log.
        discord = new StandInDiscord(TOKEN, 0, 0, 500, server.out);
        discord.open();
        // Set before server.start() so they exist when the plug-in enables; they are never
        // cleared, so they still name the same URLs after the restart in test 11.
        System.setProperty("discordconnective.gateway", discord.gatewayUrl());
        System.setProperty("discordconnective.api", discord.apiUrl());
        server.start();
        // Console lines only take effect at a later tick, so the operator message is awaited
        // before any test relies on Steve being an operator.
        server.run("join Steve", "op Steve");
        server.await("Made Steve a server operator");
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.stop();
        discord.close();
    }

    @Test
    @Order(1)
    void settingsMenuSetsUpTheBot() throws InterruptedException {
        // Slot 14 asks for the token and Steve's next chat line answers it; the awaits below check
        // that the prompt comes before the confirmation.
        server.run("chat Steve /conn-settings", "click Steve 14", "chat Steve " + TOKEN);
        server.await("[Steve] §ePlease type the new Bot Token in chat.");
        // A chat line that went out as normal chat would be broadcast as "<Steve> ..." and show up
        // in this span, so its absence shows that the token was taken by the prompt.
        assertFalse(server.await("[Steve] §aBot Token updated. Reconnecting bot...").contains("<Steve>"));
        // Each settings change reconnects the bot, so identification is awaited before the next
        // change is made.
        server.await("Identified with Discord Gateway!");
        server.run("click Steve 15", "chat Steve " + GUILD);
        server.await("[Steve] §aGuild ID updated. Reconnecting bot...");
        server.await("Identified with Discord Gateway!");
        server.run("click Steve 16", "chat Steve " + CHANNEL);
        server.await("[Steve] §aChannel ID updated. Reconnecting bot...");
        server.await("Identified with Discord Gateway!");
        server.run("click Steve 12");
        // Slot 12 toggles cross-chat, which starts off, so one click turns it on; "opened" shows
        // the menu was shown again afterwards.
        server.await("[Steve] §aCross-Chat set to true\n[Steve] opened");
        // A connection closed by the restarts would be opened again after 100 ticks.
        Thread.sleep(6000);
        discord.say("alice", CHANNEL, "once");
        server.await("[Steve] §7[Discord] §balice§7 >> §fonce");
        server.run("/discord-debug");
        // The returned text runs from just after the relayed "once" to the debug header, so a
        // second relay of the same line, as from a duplicate connection, would appear in it.
        assertFalse(server.await("[CONSOLE] §6Discord Debug:").contains(">> §fonce"));
    }

    @Test
    @Order(2)
    void joinsAndQuitsArePosted() {
        server.run("join Alex");
        // The #77 in the awaited line is CHANNEL.
        server.await("discord: [#77] bot: [Server] Alex joined the server.");
        server.run("quit Alex");
        server.await("discord: [#77] bot: [Server] Alex left the server.");
    }

    @Test
    @Order(3)
    void chatIsPostedWhileCrossChatIsOn() {
        server.run("chat Steve hello discord");
        server.await("discord: [#77] bot: `[world]` **Steve** >> hello discord");
        // Cross-chat was left on by test 1, so the first click turns it off for "kept in game" and
        // the second turns it back on.
        server.run("chat Steve /conn-settings", "click Steve 12", "chat Steve kept in game", "click Steve 12",
                "chat Steve posted again");
        server.await("discord: [#77] bot: `[world]` **Steve** >> posted again");
        // "posted again" is awaited first, so a message sent while cross-chat was off would
        // already be in the channel by the time this check runs.
        assertFalse(discord.messages(CHANNEL).toString().contains("kept in game"));
    }

    @Test
    @Order(4)
    void aUsersLineInTheChannelIsBroadcast() {
        server.run("chat Steve echo");
        server.await("discord: [#77] bot: `[world]` **Steve** >> echo");
        // Channel 99 is not the configured channel, so this line must not reach the game.
        discord.say("alice", "99", "elsewhere");
        discord.say("alice", CHANNEL, "hi game");
        // The span starts after the echo posted by the bot, so a relay of the bot's own message or
        // of "elsewhere" would show up before "hi game".
        String broadcast = server.await("§7[Discord] §balice§7 >> §fhi game");
        assertFalse(broadcast.contains("§7[Discord] §bbot"));
        assertFalse(broadcast.contains(">> §felsewhere"));
    }

    @Test
    @Order(5)
    void theBotHeartbeatsAndReconnectsWhenDropped() throws Exception {
        server.await("discord: heartbeat");
        discord.drop();
        // After a drop the close code 4000 is reported; after a cut an error is reported; in both
        // cases a new session and identification must follow.
        server.await("Discord WebSocket closed: 4000");
        server.await("discord: session");
        server.await("Identified with Discord Gateway!");
        discord.cut();
        server.await("Discord WebSocket error");
        server.await("discord: session");
        server.await("Identified with Discord Gateway!");
    }

    @Test
    @Order(6)
    void theSlashCommandsAreRegisteredInTheGuild() {
        for (String command : new String[] {"list", "status", "tps", "link"}) {
            // The search uses printed(), not await, because the registrations were logged during
            // the first connection, before the earlier awaits moved past them.
            assertTrue(server.printed().contains("discord: /" + command + " registered in guild 42"), command);
        }
    }

    @Test
    @Order(7)
    void listNamesTheOnlinePlayers() {
        // discord.run returns the interaction id that prefixes the reply line, and the trailing
        // newline checks that Steve is the only player listed.
        server.await("reply " + discord.run("alice", GUILD, "list", null) + " [#00ff00] Online Players: • Steve\n");
        server.run("quit Steve");
        server.await("Steve left the game");
        server.await("reply " + discord.run("alice", GUILD, "list", null) + " [#00ff00] Online Players: No players online.");
        // Steve is brought back and made operator again because later tests expect him online.
        server.run("join Steve", "op Steve");
        server.await("Made Steve a server operator");
    }

    @Test
    @Order(8)
    void statusSaysWhenAUserIsNotLinked() {
        server.await("reply " + discord.run("carol", GUILD, "status", null)
                + " [#ff0000] Account Status: ❌ You are not linked to any Minecraft account.");
    }

    @Test
    @Order(9)
    void tpsGivesTheServersTicksPerSecond() {
        String id = discord.run("alice", GUILD, "tps", null);
        server.await("reply " + id + " [#00ff00] Server Performance: TPS: **");
        // This await returns the text between the opening "**" and the closing one, the reading
        // alone, which must be 19.50 to 20.00 with two decimals while the server runs 20 ticks a
        // second.
        assertTrue(server.await("**").matches("(19\\.[5-9]\\d|20\\.00)\\*\\*"));
    }

    @Test
    @Order(10)
    void linkWithTheGamesCodeLinksTheAccounts() {
        server.run("chat Steve /link");
        Matcher code = Pattern.compile("link code is: §e(\\w+)").matcher(server.await("in the Discord server"));
        assertTrue(code.find());
        // The code is sent in lower case, so the success message shows that the plug-in matches
        // codes without regard to case.
        String id = discord.run("alice", GUILD, "link", code.group(1).toLowerCase());
        server.await("[Steve] §aSuccessfully linked to Discord account: alice");
        server.await("reply " + id + " [#00ff00] Account Linking: ✅ Successfully linked to **Steve**");
        server.await("reply " + discord.run("alice", GUILD, "status", null)
                + " [#00ff00] Account Status: ✅ You are linked to **Steve**");
        // Bob reuses the same code after Alice has redeemed it, and the code is refused.
        server.await("reply " + discord.run("bob", GUILD, "link", code.group(1))
                + " [#ff0000] Account Linking: ❌ Invalid or expired code.");
        assertNull(discord.run("bob", GUILD, "link", null));
    }

    @Test
    @Order(11)
    void aRestartKeepsSettingsAndLinksAndTheBotRetriesAFailedConnect() throws Exception {
        server.stop();
        server.await("discord: connection closed 1000 Shutting down");
        // The ports are read before closing because the URLs in the system properties are not set
        // again; the new StandInDiscord must listen on the same ports for the plug-in to find it.
        int gatewayPort = discord.getPort();
        int apiPort = URI.create(discord.apiUrl()).getPort();
        discord.close();
        server.start();
        // The server restarts while Discord is closed, so the first connect fails; opening Discord
        // afterwards lets the plug-in's retry identify.
        server.await("Failed to connect to Discord");
        discord = new StandInDiscord(TOKEN, gatewayPort, apiPort, 500, server.out);
        discord.open();
        server.await("Identified with Discord Gateway!");
        server.run("join Steve", "chat Steve /link", "/discord-debug");
        // The link from test 10 and the guild and channel ids are still in place after the
        // restart, read back from the config.yml in the shared folder.
        server.await("[Steve] §cYou are already linked to a Discord account!");
        server.await("[CONSOLE] §7Guild ID: 42\n[CONSOLE] §7Channel ID: 77");
    }
}
