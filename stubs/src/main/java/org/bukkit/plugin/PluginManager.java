/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Plug-ins and event dispatch. */
public interface PluginManager {
  Plugin getPlugin(String name);
  void enablePlugin(Plugin plugin);
  void disablePlugin(Plugin plugin);
  /** Registers every {@link org.bukkit.event.EventHandler} method of the listener. */
  void registerEvents(Listener listener, Plugin plugin);
  void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin);
  void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
      Plugin plugin, boolean ignoreCancelled);
  /** Calls the handlers of the event's class and its superclasses, by priority. */
  void callEvent(Event event);
}
