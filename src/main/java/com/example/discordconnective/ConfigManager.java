/*
 * Keeps the plugin's settings and the links between players and Discord users in config.yml. A
 * link is stored as links.<player UUID>: <Discord user id>. Every change is saved at once, so
 * settings and links survive a restart.
 */
package com.example.discordconnective;

import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

public class ConfigManager {

    private final DiscordConnective plugin;

    public ConfigManager(DiscordConnective plugin) {
        this.plugin = plugin;
    }

    public String getBotToken() {
        return plugin.getConfig().getString("bot-token", "");
    }

    public void setBotToken(String token) {
        set("bot-token", token);
    }

    public String getGuildId() {
        return plugin.getConfig().getString("guild-id", "");
    }

    public void setGuildId(String guildId) {
        set("guild-id", guildId);
    }

    public String getChannelId() {
        return plugin.getConfig().getString("channel-id", "");
    }

    public void setChannelId(String channelId) {
        set("channel-id", channelId);
    }

    public String getDiscordInvite() {
        return plugin.getConfig().getString("discord-invite", "");
    }

    public void setDiscordInvite(String invite) {
        set("discord-invite", invite);
    }

    public boolean isForceLink() {
        return plugin.getConfig().getBoolean("force-link");
    }

    public void setForceLink(boolean forceLink) {
        set("force-link", forceLink);
    }

    public boolean isCrossChat() {
        return plugin.getConfig().getBoolean("cross-chat");
    }

    public void setCrossChat(boolean crossChat) {
        set("cross-chat", crossChat);
    }

    public boolean isLinked(UUID player) {
        return plugin.getConfig().getString("links." + player) != null;
    }

    public void linkAccount(UUID player, String discordId) {
        set("links." + player, discordId);
    }

    public void unlinkAccount(UUID player) {
        set("links." + player, null);
    }

    public void unlinkAll() {
        set("links", null);
    }

    /** The player linked to a Discord user, or null when none is. */
    public UUID getPlayerId(String discordId) {
        ConfigurationSection links = plugin.getConfig().getConfigurationSection("links");
        if (links == null) {
            return null;
        }
        for (String player : links.getKeys(false)) {
            if (discordId.equals(links.getString(player))) {
                return UUID.fromString(player);
            }
        }
        return null;
    }

    private void set(String path, Object value) {
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
    }
}
