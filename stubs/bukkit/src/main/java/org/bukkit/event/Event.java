/*
 * Stand-in for an event that the server passes to the plug-ins' listeners. A listener may cancel
 * it; the server then leaves undone what the event was about.
 */
package org.bukkit.event;

public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
