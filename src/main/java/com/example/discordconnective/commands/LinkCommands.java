/*
 * Handles both link and unlink in one executor, choosing the branch by the command's registered
 * name, so aliases reach the same code. Linking asks the Discord bot for a code tied to the
 * player's UUID, which the player then enters in Discord to finish; unlinking removes the stored
 * link through the config manager. Both refuse non-player senders.
 */
package com.example.discordconnective.commands;

import com.example.discordconnective.DiscordConnective;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LinkCommands implements CommandExecutor {

    private final DiscordConnective plugin;

    public LinkCommands(DiscordConnective plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
        Player player = (Player) sender;

        if (command.getName().equalsIgnoreCase("link")) {
            // Already linked players are turned away before any code is generated.
            if (plugin.getConfigManager().isLinked(player.getUniqueId())) {
                player.sendMessage("§cYou are already linked to a Discord account!");
                return true;
            }

            String code = plugin.getDiscordBot().generateLinkCode(player.getUniqueId());
            player.sendMessage("§7**************");
            player.sendMessage("§aYour link code is: §e" + code);
            player.sendMessage("§7Use §b/link " + code + "§7 in the Discord server to complete the process.");
            player.sendMessage("§7**************");
            return true;
        } else if (command.getName().equalsIgnoreCase("unlink")) {
            if (!plugin.getConfigManager().isLinked(player.getUniqueId())) {
                player.sendMessage("§cYou are not linked to any Discord account!");
                return true;
            }

            plugin.getConfigManager().unlinkAccount(player.getUniqueId());
            player.sendMessage("§aSuccessfully unlinked your account.");
            return true;
        }

        // Only reached if this executor is bound to some other command; returning false makes
        // Bukkit show that command's usage text.
        return false;
    }
}
