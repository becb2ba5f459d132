/* Stand-in for the Paper server (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit.block;

import net.minecraft.world.level.block.state.BlockState;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.block.data.CraftBlockData;
import org.bukkit.craftbukkit.util.CraftMagicNumbers;

/** A block position of a world; reads and writes go to the level. */
public final class CraftBlock implements Block {
  private final CraftWorld world;
  private final int x, y, z;

  public CraftBlock(CraftWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

  /** The state at this position (loads the chunk). */
  public BlockState getState() { return world.getHandle().getBlockState(x, y, z); }

  /** Stores a state here (the level tells its listeners and the players holding the chunk). */
  public void setState(BlockState s) { world.getHandle().setBlock(x, y, z, s); }

  @Override public World getWorld() { return world; }
  @Override public int getX() { return x; }
  @Override public int getY() { return y; }
  @Override public int getZ() { return z; }
  @Override public Material getType() { return CraftMagicNumbers.getMaterial(getState().getBlock()); }
  @Override public void setType(Material type) { setBlockData(type.createBlockData()); }
  @Override public BlockData getBlockData() { return CraftBlockData.createData(getState()); }
  @Override public void setBlockData(BlockData data) { setState(((CraftBlockData) data).getState()); }
  @Override public boolean isEmpty() { return getState().isAir(); }

  /** Passable: not occluding and without collision (air, fluids, torches). */
  @Override public boolean isPassable() {
    BlockState s = getState();
    return !s.canOcclude() && (s.isAir() || !s.getFluidState().isEmpty() || getType() == Material.TORCH);
  }

  @Override public boolean equals(Object o) { return o instanceof CraftBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
  @Override public int hashCode() { return ((x * 31 + y) * 31 + z) * 31 + world.hashCode(); }
  @Override public String toString() { return "CraftBlock{" + world.getName() + " " + x + "," + y + "," + z + "}"; }
}
