/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit;

/** A named group of types; the stand-in's tags are decided by the type's name, as the real tags list them. */
public interface Tag<T> {
  Tag<Material> DOORS = m -> m.name().endsWith("_DOOR") && !m.name().endsWith("_TRAPDOOR");
  Tag<Material> TRAPDOORS = m -> m.name().endsWith("_TRAPDOOR");
  Tag<Material> FENCE_GATES = m -> m.name().endsWith("_FENCE_GATE");

  boolean isTagged(T item);
}
