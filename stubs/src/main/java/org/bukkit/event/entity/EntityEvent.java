/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.entity;

import org.bukkit.event.Event;

/** An event about an entity. */
public abstract class EntityEvent extends Event {}
