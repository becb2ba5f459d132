/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Dense ids 0..size-1 for registered values. */
public class IdMapper<T> {
  private final List<T> byId = new ArrayList<>();
  private final Map<T, Integer> ids = new IdentityHashMap<>();

  /** Registers a value under the next id and returns it. */
  public int add(T value) {
    ids.put(value, byId.size());
    byId.add(value);
    return byId.size() - 1;
  }

  public int size() { return byId.size(); }

  /** The value with this id, or null for an id outside the range. */
  public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }

  /** The id of a value, or -1. */
  public int getId(T value) { return ids.getOrDefault(value, -1); }
}
