/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk of a level, with its block entities; positions are absolute. */
public class LevelChunk extends ChunkAccess {
  private final Level level;
  private final int x, z;
  private final Map<BlockPos, BlockEntity> blockEntities = Collections.synchronizedMap(new LinkedHashMap<>());

  public LevelChunk(Level level, int x, int z) {
    super(level.height() >> 4);
    this.level = level;
    this.x = x;
    this.z = z;
  }

  public Level level() { return level; }
  public int chunkX() { return x; }
  public int chunkZ() { return z; }

  /** The block entities by position (live map; synchronise on it to walk it). */
  public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

  /** The state at an absolute position of this chunk; air outside the level's height. */
  public BlockState getBlockState(int bx, int by, int bz) {
    int y = by - level.minY();
    if (y < 0 || y >= level.height()) return Blocks.AIR.defaultBlockState();
    return sections[y >> 4].getBlockState(bx & 15, y & 15, bz & 15);
  }

  /**
   * Sets the state at an absolute position, creating or removing its block entity, and returns the previous
   * state; positions outside the height change nothing and give air.
   */
  public BlockState setBlockState(int bx, int by, int bz, BlockState state) {
    int y = by - level.minY();
    if (y < 0 || y >= level.height()) return Blocks.AIR.defaultBlockState();
    BlockState old = sections[y >> 4].setBlockState(bx & 15, y & 15, bz & 15, state);
    if (old.getBlock() != state.getBlock() && (old.hasBlockEntity() || state.hasBlockEntity())) {
      BlockPos pos = new BlockPos(bx, by, bz);
      blockEntities.remove(pos);
      if (state.hasBlockEntity()) blockEntities.put(pos, new BlockEntity(pos, state));
    }
    return old;
  }
}
