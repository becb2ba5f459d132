/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.world;

import org.bukkit.Chunk;

/** A chunk is being unloaded. */
public class ChunkUnloadEvent extends ChunkEvent {
  public ChunkUnloadEvent(Chunk chunk) { super(chunk); }
}
