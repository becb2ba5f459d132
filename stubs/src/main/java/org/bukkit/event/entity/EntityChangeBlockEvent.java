/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** An entity (e.g. a falling block) changes a block. */
public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {
  private final Block block;
  private boolean cancel;

  public EntityChangeBlockEvent(Block block) { this.block = block; }

  public Block getBlock() { return block; }
  @Override public boolean isCancelled() { return cancel; }
  @Override public void setCancelled(boolean c) { cancel = c; }
}
