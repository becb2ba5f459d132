/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event;

/** Handler order: LOWEST first, MONITOR last. */
public enum EventPriority { LOWEST, LOW, NORMAL, MONITOR }
