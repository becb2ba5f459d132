/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event about a player. */
public abstract class PlayerEvent extends Event {
  protected Player player;

  protected PlayerEvent(Player who) { player = who; }

  public final Player getPlayer() { return player; }
}
