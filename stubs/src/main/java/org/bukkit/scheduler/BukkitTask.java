/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
  void cancel();
}
