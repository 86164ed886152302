// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitScheduler): sync tasks run on the stand-in server's main
// thread at their tick, async tasks on worker threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * Only these scheduling calls exist in this stub; the Bukkit interface also has
 * runTaskLaterAsynchronously, runTaskTimerAsynchronously and other members.
 */
public class BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    /** Sync tasks run at the earliest on the next tick. */
    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        checkEnabled(plugin);
        BukkitTask scheduled = new BukkitTask(ids.incrementAndGet(), plugin, task, true, currentTick + Math.max(1L, delay), period);
        synchronized (tasks) {
            tasks.add(scheduled);
        }
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        checkEnabled(plugin);
        BukkitTask scheduled = new BukkitTask(ids.incrementAndGet(), plugin, task, false, currentTick, -1L);
        synchronized (tasks) {
            tasks.add(scheduled);
        }
        async.execute(() -> {
            if (!scheduled.isCancelled()) run(scheduled);
            scheduled.cancel();
        });
        return scheduled;
    }

    private static void checkEnabled(Plugin plugin) {
        // A null plug-in gets IllegalPluginAccessException here, where the Bukkit API throws
        // IllegalArgumentException.
        if (plugin == null || !plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
    }

    public void cancelTask(int taskId) {
        synchronized (tasks) {
            tasks.stream().filter(task -> task.id == taskId).forEach(BukkitTask::cancel);
        }
    }

    /** Cancels the plug-in's sync tasks, and its async tasks that have not started yet. */
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.stream().filter(task -> task.owner == plugin).forEach(BukkitTask::cancel);
        }
    }

    /** Stand-in server: runs the sync tasks due at this tick, in the order they are due, then reschedules timers. */
    public void mainThreadHeartbeat(long tick) {
        currentTick = tick;
        List<BukkitTask> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask task : tasks) {
                if (task.sync && task.nextRun <= tick) due.add(task);
            }
        }
        due.sort(Comparator.comparingLong((BukkitTask task) -> task.nextRun).thenComparingInt(task -> task.id));
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            run(task);
            if (task.period > 0) {
                task.nextRun = tick + task.period;
            } else {
                task.cancel();
            }
        }
    }

    private static void run(BukkitTask task) {
        try {
            task.task.run();
        } catch (Throwable ex) {
            Bukkit.getLogger().log(Level.WARNING, "Plugin " + task.owner.getDescription().getFullName()
                    + " generated an exception while executing task " + task.id, ex);
        }
    }

    /** Stand-in server: stops the worker threads. */
    public void shutdown() {
        async.shutdownNow();
    }
}
