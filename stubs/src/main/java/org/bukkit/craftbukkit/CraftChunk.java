/* Stand-in for the Paper server (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit;

import org.bukkit.Chunk;
import org.bukkit.World;

/** A chunk position of a world, compared by value. */
public final class CraftChunk implements Chunk {
  private final CraftWorld world;
  private final int x, z;

  public CraftChunk(CraftWorld world, int x, int z) { this.world = world; this.x = x; this.z = z; }

  @Override public int getX() { return x; }
  @Override public int getZ() { return z; }
  @Override public World getWorld() { return world; }
  @Override public boolean equals(Object o) { return o instanceof CraftChunk c && c.world == world && c.x == x && c.z == z; }
  @Override public int hashCode() { return (x * 31 + z) * 31 + world.hashCode(); }
  @Override public String toString() { return "CraftChunk{" + world.getName() + " " + x + "," + z + "}"; }
}
