/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player breaks a block. */
public class BlockBreakEvent extends BlockEvent implements Cancellable {
  private final Player player;
  private boolean cancel, dropItems = true;

  public BlockBreakEvent(Block block, Player player) { super(block); this.player = player; }

  public Player getPlayer() { return player; }
  public boolean isDropItems() { return dropItems; }
  public void setDropItems(boolean d) { dropItems = d; }
  @Override public boolean isCancelled() { return cancel; }
  @Override public void setCancelled(boolean c) { cancel = c; }
}
