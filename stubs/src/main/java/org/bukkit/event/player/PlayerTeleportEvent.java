/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A player is teleported. */
public class PlayerTeleportEvent extends PlayerMoveEvent {
  /** Why. */
  public enum TeleportCause { COMMAND, PLUGIN, UNKNOWN }

  private final TeleportCause cause;

  public PlayerTeleportEvent(Player player, Location from, Location to) { this(player, from, to, TeleportCause.PLUGIN); }

  public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) { super(player, from, to); this.cause = cause; }

  public TeleportCause getCause() { return cause; }
}
