/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;
import org.bukkit.event.Event;

/** A player is about to log in; fired off the main thread. */
public class AsyncPlayerPreLoginEvent extends Event {
  /** Whether the login may go on. */
  public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

  private final String name;
  private final InetAddress address;
  private final UUID id;
  private Result result = Result.ALLOWED;
  private String kickMessage = "";

  public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
    super(true); this.name = name; this.address = address; this.id = uniqueId;
  }

  public String getName() { return name; }
  public InetAddress getAddress() { return address; }
  public UUID getUniqueId() { return id; }
  public Result getLoginResult() { return result; }
  public void setLoginResult(Result r) { result = r; }
  public String getKickMessage() { return kickMessage; }
  public void setKickMessage(String m) { kickMessage = m; }
  public void disallow(Result r, String message) { result = r; kickMessage = message; }
  public void allow() { result = Result.ALLOWED; kickMessage = ""; }
}
