/*
 * Stand-in for a scheduled task, which can be cancelled before it runs again.
 */
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
