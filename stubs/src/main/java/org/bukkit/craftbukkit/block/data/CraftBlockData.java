/* Stand-in for the Paper server internals (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit.block.data;

import net.minecraft.world.level.block.state.BlockState;
import org.bukkit.block.data.BlockData;

/** Bukkit block data over one server block state. */
public class CraftBlockData implements BlockData {
  private final BlockState state;

  private CraftBlockData(BlockState state) { this.state = state; }

  public static BlockData createData(BlockState state) { return new CraftBlockData(state); }

  public BlockState getState() { return state; }

  @Override public boolean equals(Object o) { return o instanceof CraftBlockData d && d.state == state; }

  @Override public int hashCode() { return System.identityHashCode(state); }

  @Override public String toString() { return "CraftBlockData{" + state + "}"; }
}
