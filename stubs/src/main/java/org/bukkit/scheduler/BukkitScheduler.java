/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread, counted in ticks (20 a second). */
public interface BukkitScheduler {
  BukkitTask runTask(Plugin plugin, Runnable task);
  BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
  BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
  void cancelTasks(Plugin plugin);
}
