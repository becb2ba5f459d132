/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Runs a handler for an event. */
@FunctionalInterface
public interface EventExecutor {
  void execute(Listener listener, Event event) throws EventException;
}
