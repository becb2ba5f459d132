/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player moves from one location to another. */
public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
  private Location from, to;
  private boolean cancel;

  public PlayerMoveEvent(Player player, Location from, Location to) { super(player); this.from = from; this.to = to; }

  public Location getFrom() { return from; }
  public void setFrom(Location l) { from = l; }
  /** The destination; may be null. */
  public Location getTo() { return to; }
  public void setTo(Location l) { to = l; }
  @Override public boolean isCancelled() { return cancel; }
  @Override public void setCancelled(boolean c) { cancel = c; }
}
