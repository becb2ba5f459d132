/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player moves from one location to another. */
public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
  private final Location to;
  private boolean cancel;

  public PlayerMoveEvent(Player player, Location to) { super(player); this.to = to; }

  /** The destination; may be null. */
  public Location getTo() { return to; }
  @Override public boolean isCancelled() { return cancel; }
  @Override public void setCancelled(boolean c) { cancel = c; }
}
