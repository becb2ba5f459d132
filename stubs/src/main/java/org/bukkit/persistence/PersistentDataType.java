/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.persistence;

/** How a complex value C is stored as a primitive P. */
public interface PersistentDataType<P, C> {
  PersistentDataType<String, String> STRING = new Primitive<>(String.class);
  PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);

  Class<P> getPrimitiveType();
  P toPrimitive(C complex, PersistentDataAdapterContext context);
  C fromPrimitive(P primitive, PersistentDataAdapterContext context);

  /** A type stored as itself. */
  record Primitive<T>(Class<T> type) implements PersistentDataType<T, T> {
    @Override public Class<T> getPrimitiveType() { return type; }
    @Override public T toPrimitive(T c, PersistentDataAdapterContext x) { return c; }
    @Override public T fromPrimitive(T p, PersistentDataAdapterContext x) { return p; }
  }
}
