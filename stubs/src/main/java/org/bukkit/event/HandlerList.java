/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/** The handlers registered for one event class, in priority order. */
public class HandlerList {
  /** One registered handler. */
  public record Registered(Listener listener, EventPriority priority, Plugin plugin, EventExecutor executor, boolean ignoreCancelled) {}

  private static final Map<Class<?>, HandlerList> ALL = new ConcurrentHashMap<>();
  private final CopyOnWriteArrayList<Registered> handlers = new CopyOnWriteArrayList<>();

  /** The list of one event class (created on first use). */
  public static HandlerList of(Class<? extends Event> type) { return ALL.computeIfAbsent(type, t -> new HandlerList()); }

  /** Adds a handler, keeping the lists sorted by priority (stable). */
  public synchronized void register(Registered r) {
    int i = 0;
    while (i < handlers.size() && handlers.get(i).priority().ordinal() <= r.priority().ordinal()) i++;
    handlers.add(i, r);
  }

  public Registered[] getRegisteredListeners() { return handlers.toArray(new Registered[0]); }

  public void unregister(Plugin plugin) { handlers.removeIf(r -> r.plugin() == plugin); }

  /** Removes every handler of the plug-in from all events. */
  public static void unregisterAll(Plugin plugin) { ALL.values().forEach(h -> h.unregister(plugin)); }

  /** Removes every handler of all plug-ins (server shutdown). */
  public static void unregisterAll() { ALL.clear(); }
}
