/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event;

/** Base of all events. */
public abstract class Event {
  private final boolean async;

  protected Event() { this(false); }

  protected Event(boolean isAsync) { async = isAsync; }

  public String getEventName() { return getClass().getSimpleName(); }
  public final boolean isAsynchronous() { return async; }

  /** The handlers registered for this event's class. */
  public HandlerList getHandlers() { return HandlerList.of(getClass()); }
}
