/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level;

/** A chunk position; {@link #asLong} gives the key used for chunk maps (x low 32 bits, z high). */
public record ChunkPos(int x, int z) {
  public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32; }

  public long toLong() { return asLong(x, z); }
}
