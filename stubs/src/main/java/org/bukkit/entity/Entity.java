/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

/** An entity in a world. */
public interface Entity {
  Location getLocation();
  World getWorld();
  UUID getUniqueId();
  int getEntityId();
  String getName();
  /** The entities within the given distances along each axis. */
  List<Entity> getNearbyEntities(double x, double y, double z);
}
