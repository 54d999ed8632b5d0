/*
 * Bootstraps the plugin. On enable it writes the default config, wraps it in a ConfigManager,
 * creates and starts the Discord bot, schedules the tick sampler, binds six command names to
 * executors and registers two listeners. Every collaborator is handed this plugin and reaches the
 * config manager and bot through its getters, so both are built before any command or listener is
 * wired. On disable only the bot is shut down, and a static reference serves callers without a
 * plugin handle.
 */
package com.example.discordconnective;

import com.example.discordconnective.commands.DebugCommand;
import com.example.discordconnective.commands.DiscordCommand;
import com.example.discordconnective.commands.LinkCommands;
import com.example.discordconnective.commands.SettingsCommand;
import com.example.discordconnective.commands.UnlinkAllCommand;
import com.example.discordconnective.discord.DiscordBot;
import com.example.discordconnective.gui.SettingsGUI;
import com.example.discordconnective.listeners.PlayerEvents;

import org.bukkit.plugin.java.JavaPlugin;

public class DiscordConnective extends JavaPlugin {

    private static DiscordConnective instance;
    private ConfigManager configManager;
    private DiscordBot discordBot;

    @Override
    public void onEnable() {
        instance = this;

        // Copies the bundled config.yml into the data folder only when none is there yet, ahead of
        // building ConfigManager.
        saveDefaultConfig();
        configManager = new ConfigManager(this);

        discordBot = new DiscordBot(this);
        discordBot.start();

        // Start TPS monitor
        new TpsMonitor().runTaskTimer(this, 0, 1);

        getCommand("link").setExecutor(new LinkCommands(this));
        getCommand("unlink").setExecutor(new LinkCommands(this));
        getCommand("conn-settings").setExecutor(new SettingsCommand(this));
        getCommand("discord-debug").setExecutor(new DebugCommand(this));
        getCommand("discord").setExecutor(new DiscordCommand(this));
        getCommand("unlinkall").setExecutor(new UnlinkAllCommand(this));

        getServer().getPluginManager().registerEvents(new PlayerEvents(this), this);
        getServer().getPluginManager().registerEvents(new SettingsGUI(this), this);

        getLogger().info("DiscordConnective has been enabled!");
    }

    @Override
    public void onDisable() {
        // Guarded because onEnable can throw before the bot is assigned, leaving the field null.
        if (discordBot != null) {
            discordBot.shutdown();
        }
        getLogger().info("DiscordConnective has been disabled!");
    }

    public static DiscordConnective getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DiscordBot getDiscordBot() {
        return discordBot;
    }
}
