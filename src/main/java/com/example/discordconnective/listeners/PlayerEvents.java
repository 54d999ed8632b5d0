/*
 * Enforces optional Discord linking and connects player activity to the bot. While force link is
 * enabled, unlinked players are warned on join and have their horizontal movement and interactions
 * cancelled. Joins and quits are always logged to the bot, the invite is shown on join when set,
 * and chat is relayed when cross-chat is enabled. Both flags are read from the config on each
 * event, so changes made in the settings menu apply at once.
 */
package com.example.discordconnective.listeners;

import com.example.discordconnective.DiscordConnective;
import com.example.discordconnective.gui.SettingsGUI;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerEvents implements Listener {

    private final DiscordConnective plugin;

    public PlayerEvents(DiscordConnective plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Linked players, and everyone when force link is off, skip the warning.
        if (plugin.getConfigManager().isForceLink() &&
                !plugin.getConfigManager().isLinked(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ATTENTION!");
            player.sendMessage(ChatColor.RED + "This server requires you to link your Discord account to play.");
            player.sendMessage(ChatColor.RED + "Please use " + ChatColor.YELLOW + "/link" + ChatColor.RED
                    + " to generate a code.");
        }

        String invite = plugin.getConfigManager().getDiscordInvite();
        // A null or empty invite skips the announcement.
        if (invite != null && !invite.isEmpty()) {
            player.sendMessage(ChatColor.DARK_AQUA + "[Discord] " + ChatColor.GRAY + "Join our Discord: "
                    + ChatColor.AQUA + ChatColor.UNDERLINE + invite);
        }

        plugin.getDiscordBot().sendPlayerLog(event.getPlayer().getName() + " joined the server.");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getDiscordBot().sendPlayerLog(event.getPlayer().getName() + " left the server.");
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getConfigManager().isForceLink())
            return;

        Player player = event.getPlayer();
        if (plugin.getConfigManager().isLinked(player.getUniqueId()))
            return;

        // Only X and Z are compared, so turning the head or moving straight up or down is allowed:
        // from (10, 64, 5) to (10, 65, 5) passes.
        if (event.getFrom().getX() != event.getTo().getX() ||
                event.getFrom().getZ() != event.getTo().getZ()) {
            // The title is resent on every blocked move; its timings of 0, 20 and 10 ticks mean no
            // fade-in, one second shown, and half a second to fade out.
            event.setCancelled(true);
            // Show title reminder
            player.sendTitle(ChatColor.RED + "Discord Link Required!",
                    ChatColor.GRAY + "Type /link to start", 0, 20, 10);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!plugin.getConfigManager().isForceLink())
            return;
        Player player = event.getPlayer();
        if (plugin.getConfigManager().isLinked(player.getUniqueId()))
            return;

        // All interaction events of an unlinked player are cancelled while force link is on.
        event.setCancelled(true);
        player.sendMessage(ChatColor.RED + "You must link your Discord account to interact!");
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // Settings input (e.g. a bot token) is cancelled earlier and must not be relayed
        if (event.isCancelled() || SettingsGUI.isEditing(event.getPlayer()))
            return; // Ignore if editing
        // Colour codes are stripped before relaying, so only the plain text reaches Discord.
        if (plugin.getConfigManager().isCrossChat()) {
            plugin.getDiscordBot().sendChatMessage(event.getPlayer(),
                    ChatColor.stripColor(event.getMessage()));
        }
    }
}
