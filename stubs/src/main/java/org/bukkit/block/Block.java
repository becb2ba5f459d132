/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One block position in a world. */
public interface Block {
  World getWorld();
  int getX();
  int getY();
  int getZ();
  Material getType();
  void setType(Material type);
  BlockData getBlockData();
  void setBlockData(BlockData data);
  /** Whether an entity can move through it. */
  boolean isPassable();
  boolean isEmpty();
}
