/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** An entity explodes at {@link #getLocation()}; {@link #blockList()} holds the blocks it destroys (editable). */
public class EntityExplodeEvent extends EntityEvent implements Cancellable {
  private final Location location;
  private final List<Block> blocks;
  private boolean cancel;

  public EntityExplodeEvent(Location location, List<Block> blocks) { this.location = location; this.blocks = blocks; }

  public Location getLocation() { return location; }
  public List<Block> blockList() { return blocks; }
  @Override public boolean isCancelled() { return cancel; }
  @Override public void setCancelled(boolean c) { cancel = c; }
}
