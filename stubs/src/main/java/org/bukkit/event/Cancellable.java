/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event;

/** An event whose action can be prevented. */
public interface Cancellable {
  boolean isCancelled();
  void setCancelled(boolean cancel);
}
