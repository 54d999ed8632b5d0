/*
 * Opens the settings inventory GUI for a player holding the discordconnective.admin permission;
 * console senders and players without it get a message instead and nothing opens.
 */
package com.example.discordconnective.commands;

import com.example.discordconnective.DiscordConnective;
import com.example.discordconnective.gui.SettingsGUI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SettingsCommand implements CommandExecutor {

    private final DiscordConnective plugin;

    public SettingsCommand(DiscordConnective plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;
        if (!player.hasPermission("discordconnective.admin")) {
            player.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }

        // A new SettingsGUI is created on each call, separate from the instance registered as an
        // event listener in the plugin's onEnable.
        new SettingsGUI(plugin).open(player);
        return true;
    }
}
