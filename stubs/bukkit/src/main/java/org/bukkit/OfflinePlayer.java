/*
 * Stand-in for a player who may not be online: the name last seen for a UUID, or null.
 */
package org.bukkit;

public interface OfflinePlayer {

    String getName();
}
