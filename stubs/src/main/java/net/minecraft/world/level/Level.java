/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A dimension's blocks: its key, height range and light. */
public abstract class Level {
  private final DimensionKey dimension;
  private final LevelLightEngine light = new LevelLightEngine(this);

  protected Level(DimensionKey dimension) { this.dimension = dimension; }

  /** The key of this level's dimension; one object per level. */
  public DimensionKey dimension() { return dimension; }

  public LevelLightEngine getLightEngine() { return light; }

  public abstract int minY();

  public abstract int height();

  /** Whether the sky lights this level (not in the nether). */
  public abstract boolean hasSkyLight();

  /** A chunk's blocks without loading it: the stored chunk, generated and stored if new. */
  public abstract LevelChunk storedChunk(int cx, int cz);
}
