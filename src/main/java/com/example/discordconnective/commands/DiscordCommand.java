/*
 * Shows the configured Discord invite to whoever runs the command, colored and underlined for
 * players and as plain text for other senders such as the console.
 */
package com.example.discordconnective.commands;

import com.example.discordconnective.DiscordConnective;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DiscordCommand implements CommandExecutor {

    private final DiscordConnective plugin;

    public DiscordCommand(DiscordConnective plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String invite = plugin.getConfigManager().getDiscordInvite();
        // A missing or empty invite ends the command with an error instead of printing a blank
        // link.
        if (invite == null || invite.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "No Discord invite is configured.");
            return true;
        }

        // The empty string forces string concatenation between the two ChatColor constants.
        String message = ChatColor.AQUA + "" + ChatColor.UNDERLINE + invite;
        String formattedMessage = ChatColor.DARK_AQUA + "[Discord] " + ChatColor.GRAY + "Join our Discord: " + message;

        if (sender instanceof Player) {
            sender.sendMessage(formattedMessage);
        } else {
            sender.sendMessage("Discord invite: " + invite);
        }

        return true;
    }
}
