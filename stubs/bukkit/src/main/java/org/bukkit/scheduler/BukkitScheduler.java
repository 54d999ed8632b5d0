/*
 * Stand-in for the server's scheduler. Sync tasks run on the server thread at its ticks, async
 * tasks on threads of their own; delays and periods count ticks of 50 ms. Any thread may schedule.
 * A task that throws is reported and, if it repeats, runs again.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<SyncTask> tasks = new ArrayList<>();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private long tick;

    private static final class SyncTask implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long next;
        private volatile boolean cancelled;

        private SyncTask(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, 0);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /** A period of 0 runs the task once; the earliest run is at the next tick. */
    public synchronized BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        SyncTask scheduled = new SyncTask(task, tick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskLaterAsynchronously(JavaPlugin plugin, Runnable task, long delay) {
        ScheduledFuture<?> future = async.schedule(() -> run(task), delay * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        ScheduledFuture<?> future = async.scheduleAtFixedRate(() -> run(task), delay * 50, period * 50,
                TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    /** Runs on the server thread, once a tick: every sync task that is due. */
    public void tick() {
        List<SyncTask> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (Iterator<SyncTask> it = tasks.iterator(); it.hasNext();) {
                SyncTask task = it.next();
                if (task.cancelled) {
                    it.remove();
                } else if (task.next <= tick) {
                    due.add(task);
                    if (task.period > 0) {
                        task.next = tick + task.period;
                    } else {
                        it.remove();
                    }
                }
            }
        }
        for (SyncTask task : due) {
            if (!task.cancelled) {
                run(task.runnable);
            }
        }
    }

    public void shutdown() {
        async.shutdownNow();
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
