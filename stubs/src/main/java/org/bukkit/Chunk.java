/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit;

/** A chunk column of a world. */
public interface Chunk {
  int getX();
  int getZ();
  World getWorld();
}
