/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level;

/** Names a level's dimension; one instance per level, compared by identity. */
public final class DimensionKey {
  private final String id;

  public DimensionKey(String id) { this.id = id; }

  @Override public String toString() { return id; }
}
