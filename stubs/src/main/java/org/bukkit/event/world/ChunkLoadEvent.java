/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.world;

import org.bukkit.Chunk;

/** A chunk was loaded. */
public class ChunkLoadEvent extends ChunkEvent {
  private final boolean newChunk;

  public ChunkLoadEvent(Chunk chunk, boolean newChunk) { super(chunk); this.newChunk = newChunk; }

  public boolean isNewChunk() { return newChunk; }
}
