/* Stand-in for the Paper server (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Service providers by service class, highest priority first. */
public final class CraftServicesManager implements ServicesManager {
  private record Provider(Object provider, Plugin plugin, ServicePriority priority) {}

  private final Map<Class<?>, List<Provider>> services = new HashMap<>();

  @Override public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
    List<Provider> l = services.computeIfAbsent(service, k -> new ArrayList<>());
    l.add(new Provider(provider, plugin, priority));
    l.sort(Comparator.comparing((Provider p) -> p.priority()).reversed());
  }

  @Override public synchronized <T> T load(Class<T> service) {
    List<Provider> l = services.get(service);
    return l == null || l.isEmpty() ? null : service.cast(l.get(0).provider());
  }

  @Override public synchronized void unregisterAll(Plugin plugin) { services.values().forEach(l -> l.removeIf(p -> p.plugin() == plugin)); }
}
