/*
 * Admin-only diagnostic: with the argument connect it asks the Discord bot to start again,
 * otherwise it prints the bot's connection state and the configured guild and channel IDs.
 */
package com.example.discordconnective.commands;

import com.example.discordconnective.DiscordConnective;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class DebugCommand implements CommandExecutor {

    private final DiscordConnective plugin;

    public DebugCommand(DiscordConnective plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("discordconnective.admin")) {
            sender.sendMessage("§cNo permission.");
            return true;
        }
        // Any arguments after connect are ignored, and no status is printed in that case.
        if (args.length > 0 && args[0].equalsIgnoreCase("connect")) {
            sender.sendMessage("§eForcing Discord connection attempt...");
            plugin.getDiscordBot().start();
            return true;
        }
        boolean connected = plugin.getDiscordBot().isConnected();
        sender.sendMessage("§6Discord Debug:");
        sender.sendMessage("§7Connected: " + (connected ? "§aYes" : "§cNo"));
        // Only reports whether the token string is empty, so the token itself is never echoed to
        // the sender.
        sender.sendMessage("§7Token Set: " + (plugin.getConfigManager().getBotToken().isEmpty() ? "§cNo" : "§aYes"));
        sender.sendMessage("§7Guild ID: " + plugin.getConfigManager().getGuildId());
        sender.sendMessage("§7Channel ID: " + plugin.getConfigManager().getChannelId());
        return true;
    }
}
