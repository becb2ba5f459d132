/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player leaves. */
public class PlayerQuitEvent extends PlayerEvent {
  public PlayerQuitEvent(Player who) { super(who); }
}
