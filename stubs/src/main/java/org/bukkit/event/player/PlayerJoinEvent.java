/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player joined. */
public class PlayerJoinEvent extends PlayerEvent {
  private String joinMessage;

  public PlayerJoinEvent(Player who, String joinMessage) { super(who); this.joinMessage = joinMessage; }

  public String getJoinMessage() { return joinMessage; }
  public void setJoinMessage(String m) { joinMessage = m; }
}
