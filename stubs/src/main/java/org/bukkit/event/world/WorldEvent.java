/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

/** An event about a world. */
public abstract class WorldEvent extends Event {
  private final World world;

  protected WorldEvent(World world) { this.world = world; }

  public World getWorld() { return world; }
}
