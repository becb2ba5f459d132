/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.world;

import org.bukkit.Chunk;

/** A chunk is being unloaded. */
public class ChunkUnloadEvent extends ChunkEvent {
  private boolean save;

  public ChunkUnloadEvent(Chunk chunk) { this(chunk, true); }

  public ChunkUnloadEvent(Chunk chunk, boolean save) { super(chunk); this.save = save; }

  public boolean isSaveChunk() { return save; }
  public void setSaveChunk(boolean s) { save = s; }
}
