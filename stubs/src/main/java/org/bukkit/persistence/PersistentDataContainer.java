/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Plug-in data stored under namespaced keys. */
public interface PersistentDataContainer {
  <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
  /** The value, or null when missing or of another type. */
  <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
  void remove(NamespacedKey key);
}
