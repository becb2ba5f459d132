/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event;

/** Base of all events. */
public abstract class Event {
  public String getEventName() { return getClass().getSimpleName(); }
}
