/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.world;

import org.bukkit.World;

/** A world was loaded. */
public class WorldLoadEvent extends WorldEvent {
  public WorldLoadEvent(World world) { super(world); }
}
