/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit;

/** A chunk column of a world. */
public interface Chunk {
  int getX();
  int getZ();
  World getWorld();

  /** Paper's key: x in the low 32 bits, z in the high ones. */
  default long getChunkKey() { return (getX() & 0xFFFFFFFFL) | ((long) getZ() << 32); }
}
