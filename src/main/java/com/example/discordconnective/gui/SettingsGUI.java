/*
 * Builds a 36-slot chest menu that shows the force-link and cross-chat toggles and four editable
 * Discord settings, all read from the config manager each time it opens. Clicks inside the menu
 * either flip a toggle and rebuild the menu, or record which setting the player is editing and
 * close it. That player's next chat message is then cancelled, taken out of the shared
 * pending-edit map, and applied on the main thread, after which the menu opens again. Other
 * listeners call isEditing to tell whether a player's chat is pending settings input.
 */
package com.example.discordconnective.gui;

import com.example.discordconnective.DiscordConnective;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SettingsGUI implements Listener {

    private final DiscordConnective plugin;
    /**
     * The click handler recognises the menu only by comparing view titles with this constant, so
     * it also serves as the menu's identity.
     */
    private static final String TITLE = ChatColor.DARK_GRAY + "DiscordConnective Settings";
    /**
     * Static, so every SettingsGUI instance shares one pending-edit map; an entry lives from the
     * click until that player's next chat message. Clicks come on the server thread and chat on
     * the async chat thread, hence a concurrent map.
     */
    private static final Map<UUID, String> editingPlayers = new ConcurrentHashMap<>(); // Player -> Key (token, guild, channel, invite)

    public SettingsGUI(DiscordConnective plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        // There is no holder, and 36 slots make four rows of nine: slots 10 to 16 sit on the
        // second row and slot 31 is the centre of the last row (31 = 3 × 9 + 4).
        Inventory inv = Bukkit.createInventory(null, 36, TITLE);

        // Filler
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Every slot is filled first so the later setItem calls overwrite just the active slots,
        // and no slot of the menu is left empty.
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }

        // Toggles
        // Force Link
        boolean forceLink = plugin.getConfigManager().isForceLink();
        // The block type shows the state: emerald when enabled, redstone when disabled.
        inv.setItem(10, createItem(forceLink ? Material.EMERALD_BLOCK : Material.REDSTONE_BLOCK,
                ChatColor.GOLD + "" + ChatColor.BOLD + "Force Link",
                ChatColor.DARK_GRAY + "----------------",
                ChatColor.GRAY + "Require players to link",
                ChatColor.GRAY + "Discord to play.",
                "",
                ChatColor.GRAY + "Status: " + (forceLink ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"),
                "",
                ChatColor.YELLOW + "Click to toggle"));

        // Cross Chat
        boolean crossChat = plugin.getConfigManager().isCrossChat();
        inv.setItem(12, createItem(crossChat ? Material.EMERALD_BLOCK : Material.REDSTONE_BLOCK,
                ChatColor.GOLD + "" + ChatColor.BOLD + "Cross-Chat",
                ChatColor.DARK_GRAY + "----------------",
                ChatColor.GRAY + "Sync Minecraft chat",
                ChatColor.GRAY + "with Discord.",
                "",
                ChatColor.GRAY + "Status: " + (crossChat ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"),
                "",
                ChatColor.YELLOW + "Click to toggle"));

        // Editable Detail Items
        inv.setItem(14, createItem(Material.NAME_TAG,
                ChatColor.AQUA + "" + ChatColor.BOLD + "Bot Token",
                ChatColor.DARK_GRAY + "----------------",
                ChatColor.GRAY + "Click to set the",
                ChatColor.GRAY + "Discord Bot Token."));

        inv.setItem(15, createItem(Material.PAPER,
                ChatColor.AQUA + "" + ChatColor.BOLD + "Guild ID",
                ChatColor.DARK_GRAY + "----------------",
                ChatColor.GRAY + "Click to set the",
                ChatColor.GRAY + "Discord Server ID."));

        inv.setItem(16, createItem(Material.COMPASS,
                ChatColor.AQUA + "" + ChatColor.BOLD + "Channel ID",
                ChatColor.DARK_GRAY + "----------------",
                ChatColor.GRAY + "Click to set the",
                ChatColor.GRAY + "Discord Channel ID."));

        // Discord Invite Link
        inv.setItem(31, createItem(Material.BOOK,
                ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Discord Invite",
                ChatColor.DARK_GRAY + "----------------",
                ChatColor.GRAY + "Current Invite:",
                ChatColor.WHITE
                        + (plugin.getConfigManager().getDiscordInvite().isEmpty() ? "Not Set"
                                : plugin.getConfigManager().getDiscordInvite()),
                "",
                ChatColor.YELLOW + "Click to set invite link"));

        // The toggle branches in the click handler call this again, so each toggle rebuilds the
        // items with the new status and block type.
        player.openInventory(inv);
    }

    /**
     * If getItemMeta returns null, the item comes back with no name or lore; with no lore
     * arguments the lore becomes an empty list.
     */
    private ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(Arrays.asList(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!event.getView().getTitle().equals(TITLE))
            return;
        // Every click in this view is cancelled, including clicks in the player's own inventory
        // below the menu, so no item can be taken or moved.
        event.setCancelled(true);

        // Menu slots always hold an item, so this mainly drops clicks on empty slots of the
        // player's inventory.
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR)
            return;

        Player player = (Player) event.getWhoClicked();
        // getRawSlot numbers the slots of the whole view, the menu's first, so a click in the
        // player's own inventory below it matches none of the menu's slots.
        int slot = event.getRawSlot();

        // Each toggle reads the current value, stores its negation and reports it, for example
        // true becomes "Force Link set to false".
        if (slot == 10) { // Force Link
            boolean current = plugin.getConfigManager().isForceLink();
            plugin.getConfigManager().setForceLink(!current);
            player.sendMessage(ChatColor.GREEN + "Force Link set to " + !current);
            open(player);
        } else if (slot == 12) { // Cross Chat
            boolean current = plugin.getConfigManager().isCrossChat();
            plugin.getConfigManager().setCrossChat(!current);
            player.sendMessage(ChatColor.GREEN + "Cross-Chat set to " + !current);
            open(player);
        } else if (slot == 14) { // Token
            // A second click on another edit slot before typing simply overwrites the stored key,
            // so only the last choice is applied. Closing the menu lets the player use chat.
            editingPlayers.put(player.getUniqueId(), "token");
            player.closeInventory();
            player.sendMessage(ChatColor.YELLOW + "Please type the new Bot Token in chat.");
        } else if (slot == 15) { // Guild
            editingPlayers.put(player.getUniqueId(), "guild");
            player.closeInventory();
            player.sendMessage(ChatColor.YELLOW + "Please type the new Guild ID in chat.");
        } else if (slot == 16) { // Channel
            editingPlayers.put(player.getUniqueId(), "channel");
            player.closeInventory();
            player.sendMessage(ChatColor.YELLOW + "Please type the new Channel ID in chat.");
        } else if (slot == 31) { // Invite
            editingPlayers.put(player.getUniqueId(), "invite");
            player.closeInventory();
            player.sendMessage(ChatColor.YELLOW + "Please type the new Discord invite URL in chat.");
        }
    }

    /**
     * LOWEST runs before the other handlers, so the input is cancelled before chat relays such as
     * the one in PlayerEvents see it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        if (editingPlayers.containsKey(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            String message = event.getMessage();
            // remove both fetches the key and ends the pending state, so only one message is ever
            // consumed per click.
            String key = editingPlayers.remove(event.getPlayer().getUniqueId());

            // Run on main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Only the four keys stored by the click handler can reach here; the menu reopens
                // after the switch in every case.
                switch (key) {
                    case "token":
                        plugin.getConfigManager().setBotToken(message);
                        event.getPlayer().sendMessage(ChatColor.GREEN + "Bot Token updated. Reconnecting bot...");
                        plugin.getDiscordBot().restart();
                        break;
                    case "guild":
                        plugin.getConfigManager().setGuildId(message);
                        event.getPlayer().sendMessage(ChatColor.GREEN + "Guild ID updated. Reconnecting bot...");
                        plugin.getDiscordBot().restart();
                        break;
                    case "channel":
                        plugin.getConfigManager().setChannelId(message);
                        event.getPlayer().sendMessage(ChatColor.GREEN + "Channel ID updated. Reconnecting bot...");
                        plugin.getDiscordBot().restart();
                        break;
                    // The invite is only shown in the menu and the join message, so unlike the
                    // other three settings it needs no bot restart.
                    case "invite":
                        plugin.getConfigManager().setDiscordInvite(message);
                        event.getPlayer().sendMessage(ChatColor.GREEN + "Discord invite updated.");
                        break;
                }
                // Re-open GUI after modification
                new SettingsGUI(plugin).open(event.getPlayer());
            });
        }
    }

    /**
     * This returns false once the message has been captured, because the entry is removed before
     * the task is scheduled.
     */
    public static boolean isEditing(Player player) {
        return editingPlayers.containsKey(player.getUniqueId());
    }
}
