/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A block explodes; {@link #blockList()} holds the blocks it destroys (editable). */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {
  private final List<Block> blocks;
  private float yield;
  private boolean cancel;

  public BlockExplodeEvent(Block what, List<Block> blocks, float yield) { super(what); this.blocks = blocks; this.yield = yield; }

  public List<Block> blockList() { return blocks; }
  public float getYield() { return yield; }
  public void setYield(float y) { yield = y; }
  @Override public boolean isCancelled() { return cancel; }
  @Override public void setCancelled(boolean c) { cancel = c; }
}
