/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event;

/** Wraps an exception thrown by a handler. */
public class EventException extends Exception {
  public EventException(Throwable cause) { super(cause); }
}
