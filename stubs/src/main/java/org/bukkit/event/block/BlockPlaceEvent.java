/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A player places a block; {@link #getBlock()} already holds it. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
  private boolean cancel;

  public BlockPlaceEvent(Block placed) { super(placed); }

  @Override public boolean isCancelled() { return cancel; }
  @Override public void setCancelled(boolean c) { cancel = c; }
}
