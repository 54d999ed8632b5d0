/*
 * Stand-in for the game's item types, with the names that the plug-in uses.
 */
package org.bukkit;

public enum Material {
    AIR, BOOK, COMPASS, EMERALD_BLOCK, GRAY_STAINED_GLASS_PANE, NAME_TAG, PAPER, REDSTONE_BLOCK
}
