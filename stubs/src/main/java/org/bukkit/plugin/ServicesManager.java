/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.plugin;

/** Services offered by plug-ins to each other. */
public interface ServicesManager {
  <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
  /** The provider with the highest priority, or null. */
  <T> T load(Class<T> service);
  void unregisterAll(Plugin plugin);
}
