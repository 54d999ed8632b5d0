/*
 * Estimates server ticks per second from a rolling window of the wall-clock times of the last 20
 * runs; it is scheduled every tick, and the constructor publishes the newest instance for the
 * static accessor.
 */
package com.example.discordconnective;

import java.util.LinkedList;

import org.bukkit.scheduler.BukkitRunnable;

public class TpsMonitor extends BukkitRunnable {
    private final LinkedList<Long> history = new LinkedList<>();
    private static TpsMonitor instance;

    public TpsMonitor() {
        instance = this;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        history.add(now);
        if (history.size() > 20) {
            history.removeFirst();
        }
    }

    public double getTPS() {
        if (history.size() < 2) return 20;
        long first = history.getFirst();
        long last = history.getLast();
        long diff = last - first;
        if (diff == 0) return 20;
        // N samples span N - 1 ticks. Example: 20 samples spanning 1900 ms give 19 * 1000 / 1900
        // = 10; faster readings are capped at 20.
        return Math.min(20, ((history.size() - 1) * 1000.0) / diff);
    }

    public static double getTPSStatic() {
        if (instance == null) {
            return 20; // Default to 20 if not started
        }
        return instance.getTPS();
    }
}
