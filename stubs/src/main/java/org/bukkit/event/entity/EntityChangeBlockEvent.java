/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity (e.g. a falling block) changes a block to {@link #getBlockData()}. */
public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {
  private final Block block;
  private final BlockData to;
  private boolean cancel;

  public EntityChangeBlockEvent(Entity what, Block block, BlockData to) { super(what); this.block = block; this.to = to; }

  public Block getBlock() { return block; }
  public BlockData getBlockData() { return to; }
  public Material getTo() { return to.getMaterial(); }
  @Override public boolean isCancelled() { return cancel; }
  @Override public void setCancelled(boolean c) { cancel = c; }
}
