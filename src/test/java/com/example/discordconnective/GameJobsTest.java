/*
 * The in-game jobs, typed at the stand-in server's console with the plug-in loaded and no bot
 * token set.
 */
package com.example.discordconnective;

import static com.example.discordconnective.TestServer.config;
import static com.example.discordconnective.TestServer.id;
import static com.example.discordconnective.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets a new folder and a new server with no token set, so settings and links never
 * carry over from one test to the next.
 */
class GameJobsTest {

    @TempDir
    File folder;
    private TestServer server;
    private String enabled;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer(folder);
        // The log up to the end of onEnable is kept so the warning about the missing token can be
        // checked.
        enabled = server.start();
    }

    @AfterEach
    void stop() throws InterruptedException {
        server.stop();
    }

    @Test
    void enableWritesTheConfigBindsTheCommandsAndGoesOnWithoutAToken() {
        assertTrue(new File(folder, "plugins/DiscordConnective/config.yml").isFile());
        // Server.dispatch answers "Unknown command." when a command has no executor, so each
        // command named in plugin.yml must have one set during enable.
        for (String name : List.of("link", "unlink", "conn-settings", "discord-debug", "discord", "unlinkall")) {
            assertNotNull(DiscordConnective.getInstance().getCommand(name).getExecutor(), name);
        }
        assertTrue(enabled.contains("[WARNING] [DiscordConnective] Discord Bot Token is not set!"));
        server.run("join Steve", "chat Steve hello");
        // The player receives his own broadcast, so normal chat still works when the bot has not
        // started.
        server.await("[Steve] <Steve> hello");
    }

    @Test
    void linkGivesACodeToAnUnlinkedPlayerOnly() {
        server.run("/link", "join Steve", "chat Steve /link");
        server.await("[CONSOLE] This command can only be used by players.");
        // The code must be ten characters from capitals and digits that leave out I, O, 0 and 1;
        // (?s) lets the dots cover line breaks.
        assertTrue(server.await("[Steve] §7Use §b/link ").matches("(?s).*link code is: §e[A-HJ-NP-Z2-9]{10}\n.*"));
        // The link is written through ConfigManager directly, without Discord, to set up the
        // already-linked case.
        config().linkAccount(id("Steve"), "1");
        server.run("chat Steve /link");
        server.await("[Steve] §cYou are already linked to a Discord account!");
    }

    @Test
    void unlinkRemovesThePlayersLink() {
        server.run("/unlink", "join Steve");
        server.await("[CONSOLE] This command can only be used by players.");
        // Lines take effect at a later tick, so the join is awaited before id(), which finds only
        // players who are online.
        server.await("Steve joined the game");
        config().linkAccount(id("Steve"), "1");
        // The second /unlink finds no link left and gets the not-linked reply.
        server.run("chat Steve /unlink", "chat Steve /unlink");
        server.await("[Steve] §aSuccessfully unlinked your account.");
        server.await("[Steve] §cYou are not linked to any Discord account!");
        assertFalse(config().isLinked(id("Steve")));
    }

    @Test
    void unlinkAllIsForAnOpOrTheConsole() {
        server.run("join Alex");
        server.await("Alex joined the game");
        config().linkAccount(id("Alex"), "1");
        server.run("chat Alex /unlinkall");
        server.await("[Alex] §cYou do not have permission to use this command.");
        // The refusal left Alex's link in place.
        assertTrue(config().isLinked(id("Alex")));
        server.run("op Alex", "chat Alex /unlinkall");
        server.await("[Alex] §aSuccessfully unlinked all accounts.");
        assertFalse(config().isLinked(id("Alex")));
        config().linkAccount(id("Alex"), "1");
        // The console is allowed as well, after Alex is linked again.
        server.run("/unlinkall");
        server.await("[CONSOLE] §aSuccessfully unlinked all accounts.");
        assertFalse(config().isLinked(id("Alex")));
    }

    @Test
    void discordShowsTheInviteColouredToAPlayerAndPlainToTheConsole() {
        server.run("/discord");
        // No invite is set, so getDiscordInvite returns its default of "" and the plug-in reports
        // that none is configured.
        server.await("[CONSOLE] §cNo Discord invite is configured.");
        config().setDiscordInvite("https://discord.gg/abc");
        server.run("/discord", "join Steve", "chat Steve /discord");
        server.await("[CONSOLE] Discord invite: https://discord.gg/abc");
        // Awaiting Steve's command line here keeps the console reply, which comes first, from
        // being matched after Steve's answer.
        server.await("issued server command: /discord");
        server.await("[Steve] §3[Discord] §7Join our Discord: §b§nhttps://discord.gg/abc");
    }

    @Test
    void joinAnnouncesTheInviteWhenSet() {
        server.run("join Steve");
        // The returned span covers Steve's join, and with no invite set nothing was announced.
        assertFalse(server.await("Steve joined the game").contains("Join our Discord"));
        config().setDiscordInvite("https://discord.gg/abc");
        server.run("join Alex");
        server.await("[Alex] §3[Discord] §7Join our Discord: §b§nhttps://discord.gg/abc");
    }

    @Test
    void debugIsForAdminsAndConnectStartsTheBot() {
        server.run("join Steve", "chat Steve /discord-debug", "op Steve", "chat Steve /discord-debug",
                "chat Steve /discord-debug connect");
        server.await("[Steve] §cNo permission.");
        // Before Steve is made operator he gets "No permission."; after, an unset token, guild and
        // channel show as "No" and empty values.
        server.await("[Steve] §7Connected: §cNo\n[Steve] §7Token Set: §cNo\n[Steve] §7Guild ID: \n[Steve] §7Channel ID: \n");
        server.await("[Steve] §eForcing Discord connection attempt...");
        // Forcing a connection with no token only logs the warning.
        server.await("Discord Bot Token is not set! Bot will not start.");
    }

    @Test
    void settingsMenuIsForAdminPlayersAndClicksInItAloneChangeSettings() {
        server.run("/conn-settings", "join Steve", "chat Steve /conn-settings", "op Steve");
        server.await("[CONSOLE] This command can only be used by players.");
        server.await("[Steve] §cYou do not have permission to use this command.");
        server.await("Made Steve a server operator");
        // Raw slot 46 is slot 10 of the player's own inventory, under the menu's 36 slots.
        player("Steve").getInventory().setItem(10, new ItemStack(Material.BOOK));
        // The click on the book at raw slot 46 changes nothing, so the first toggle message comes
        // from menu slot 10 (Force Link) and the next from slot 12 (Cross-Chat).
        server.run("chat Steve /conn-settings", "click Steve 46", "click Steve 10", "click Steve 12");
        // Menu slot 0 is filled with a grey pane that has no name.
        server.await("[Steve] opened §8DiscordConnective Settings\n[Steve]   0: GRAY_STAINED_GLASS_PANE  \n");
        server.await("[Steve] §aForce Link set to true\n[Steve] opened");
        // Once the menu reopens, slot 10 shows an emerald block, the sign that Force Link is on.
        server.await("[Steve]   10: EMERALD_BLOCK §6§lForce Link");
        server.await("[Steve] §aCross-Chat set to true");
        server.run("click Steve 31", "chat Steve https://discord.gg/new");
        server.await("[Steve] §ePlease type the new Discord invite URL in chat.");
        // The URL typed in chat must not show up as "<Steve> ..."; the prompt takes it and the
        // menu opens again.
        assertFalse(server.await("[Steve] §aDiscord invite updated.\n[Steve] opened").contains("<Steve>"));
        assertTrue(config().isForceLink());
        assertTrue(config().isCrossChat());
        assertEquals("https://discord.gg/new", config().getDiscordInvite());
    }

    @Test
    void forceLinkHoldsAnUnlinkedPlayer() {
        config().setForceLink(true);
        // With Force Link on, the sideways move is blocked but the move of 2 straight up is
        // allowed, so Steve ends at x 0 and y 66.
        server.run("join Steve", "move Steve 1 0 0", "move Steve 0 2 0", "interact Steve");
        server.await("[Steve] §c§lATTENTION!");
        server.await("[Steve] title: §cDiscord Link Required! / §7Type /link to start\nSteve could not move");
        server.await("Steve moved to 0.0 66.0 0.0");
        server.await("[Steve] §cYou must link your Discord account to interact!\nSteve could not interact");
        config().linkAccount(id("Steve"), "1");
        // Once linked, the same sideways move and the interaction go through without a rejoin.
        server.run("move Steve 1 0 0", "interact Steve");
        server.await("Steve moved to 1.0 66.0 0.0");
        server.await("Steve interacted");
    }
}
