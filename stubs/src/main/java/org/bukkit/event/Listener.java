/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event;

/** Marks a class holding {@link EventHandler} methods. */
public interface Listener {}
