/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** A level's loaded chunks. */
public class ServerChunkCache {
  private final ServerLevel level;

  ServerChunkCache(ServerLevel level) { this.level = level; }

  /** The chunk if it is loaded, else null; never loads. */
  public LevelChunk getChunkNow(int cx, int cz) { return level.loaded.get(ChunkPos.asLong(cx, cz)); }
}
