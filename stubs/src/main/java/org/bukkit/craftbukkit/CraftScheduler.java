/* Stand-in for the Paper server (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks run by {@link CraftServer#tick()} on the main thread; a task of a disabled plug-in ends. */
public final class CraftScheduler implements BukkitScheduler {
  private final List<Task> tasks = new ArrayList<>();
  private int nextId = 1;
  private long tick;

  /** One scheduled task: runs at tick {@code next}, then every {@code period} ticks when positive. */
  private final class Task implements BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable run;
    final long period;
    long next;
    volatile boolean cancelled;

    Task(int id, Plugin owner, Runnable run, long next, long period) { this.id = id; this.owner = owner; this.run = run; this.next = next; this.period = period; }

    @Override public void cancel() { cancelled = true; }
  }

  private synchronized Task add(Plugin p, Runnable r, long delay, long period) {
    if (!p.isEnabled()) throw new IllegalStateException("Plugin " + p.getName() + " schedules a task while not enabled");
    Task t = new Task(nextId++, p, r, tick + Math.max(1, delay), period);
    tasks.add(t);
    return t;
  }

  @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, 0); }
  @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0); }
  @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }

  @Override public synchronized void cancelTasks(Plugin plugin) { tasks.forEach(t -> { if (t.owner == plugin) t.cancel(); }); }

  /** Advances one tick and runs the tasks due, in the order they were scheduled. */
  void tick() {
    List<Task> due = new ArrayList<>();
    synchronized (this) {
      tick++;
      tasks.removeIf(t -> t.cancelled || !t.owner.isEnabled());
      for (Task t : tasks) if (t.next <= tick) due.add(t);
    }
    for (Task t : due) {
      if (t.cancelled || !t.owner.isEnabled()) continue;
      try {
        t.run.run();
      } catch (RuntimeException | LinkageError e) {
        t.owner.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getDescription().getFullName() + " generated an exception", e);
      }
      synchronized (this) {
        if (t.period > 0) t.next = tick + t.period; else t.cancelled = true;
      }
    }
  }
}
