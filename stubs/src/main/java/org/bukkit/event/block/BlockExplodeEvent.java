/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A block explodes; {@link #blockList()} holds the blocks it destroys (editable). */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {
  private final List<Block> blocks;
  private boolean cancel;

  public BlockExplodeEvent(Block what, List<Block> blocks) { super(what); this.blocks = blocks; }

  public List<Block> blockList() { return blocks; }
  @Override public boolean isCancelled() { return cancel; }
  @Override public void setCancelled(boolean c) { cancel = c; }
}
