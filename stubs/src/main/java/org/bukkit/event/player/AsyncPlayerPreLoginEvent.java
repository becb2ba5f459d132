/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.player;

import java.util.UUID;
import org.bukkit.event.Event;

/** A player is about to log in; fired off the main thread. */
public class AsyncPlayerPreLoginEvent extends Event {
  /** Whether the login may go on. */
  public enum Result { ALLOWED }

  private final UUID id;
  private final Result result = Result.ALLOWED;

  public AsyncPlayerPreLoginEvent(UUID uniqueId) { this.id = uniqueId; }

  public UUID getUniqueId() { return id; }
  public Result getLoginResult() { return result; }
}
