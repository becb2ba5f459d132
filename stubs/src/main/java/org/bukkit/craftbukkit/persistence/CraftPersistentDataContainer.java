/* Stand-in for the Paper server (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Plug-in data as primitive values by key. */
public final class CraftPersistentDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {
  private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

  @Override public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
    values.put(key, type.toPrimitive(value, this));
  }

  @Override public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
    Object v = values.get(key);
    return type.getPrimitiveType().isInstance(v) ? type.fromPrimitive(type.getPrimitiveType().cast(v), this) : null;
  }

  @Override public synchronized void remove(NamespacedKey key) { values.remove(key); }

  /** Restores one saved value ({@code namespace:key}). */
  public synchronized void load(String key, Object value) { values.put(NamespacedKey.fromString(key), value); }

  /** Hands each value to the saver as {@code namespace:key}. */
  public synchronized void save(BiConsumer<String, Object> out) { values.forEach((k, v) -> out.accept(k.toString(), v)); }
}
