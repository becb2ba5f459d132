/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

/** A namespaced key, compared by value. */
public final class NamespacedKey {
  private final String namespace, key;

  public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }

  public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT)); }


  /** Parses {@code namespace:key}. */
  public static NamespacedKey fromString(String s) {
    int i = s.indexOf(':');
    return i < 0 ? new NamespacedKey("minecraft", s) : new NamespacedKey(s.substring(0, i), s.substring(i + 1));
  }

  @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
  @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
  @Override public String toString() { return namespace + ":" + key; }
}
