/*
 * Removes every stored Discord link through the config manager in one call.
 */
package com.example.discordconnective.commands;

import com.example.discordconnective.DiscordConnective;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UnlinkAllCommand implements CommandExecutor {

    private final DiscordConnective plugin;

    public UnlinkAllCommand(DiscordConnective plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players are checked, and against operator status rather than a permission node; the
        // console and other non-player senders always pass.
        if (sender instanceof Player) {
            Player player = (Player) sender;
            if (!player.isOp()) {
                player.sendMessage("§cYou do not have permission to use this command.");
                return true;
            }
        }

        plugin.getConfigManager().unlinkAll();
        // The confirmation is sent whether or not any accounts were linked.
        sender.sendMessage("§aSuccessfully unlinked all accounts.");
        return true;
    }
}
