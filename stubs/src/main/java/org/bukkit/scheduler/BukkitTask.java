/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task. */
public interface BukkitTask {
  int getTaskId();
  Plugin getOwner();
  boolean isSync();
  boolean isCancelled();
  void cancel();
}
