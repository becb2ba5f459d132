/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** An event about a block. */
public abstract class BlockEvent extends Event {
  protected Block block;

  protected BlockEvent(Block block) { this.block = block; }

  public final Block getBlock() { return block; }
}
