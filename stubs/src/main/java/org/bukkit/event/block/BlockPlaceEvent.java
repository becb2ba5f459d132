/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player places a block; {@link #getBlock()} already holds it, {@link #getReplacedBlockData()} what was there. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
  private final Player player;
  private final BlockData replaced;
  private boolean cancel;

  public BlockPlaceEvent(Block placed, BlockData replaced, Player player) { super(placed); this.replaced = replaced; this.player = player; }

  public Player getPlayer() { return player; }
  public Block getBlockPlaced() { return block; }
  public BlockData getReplacedBlockData() { return replaced; }
  @Override public boolean isCancelled() { return cancel; }
  @Override public void setCancelled(boolean c) { cancel = c; }
}
