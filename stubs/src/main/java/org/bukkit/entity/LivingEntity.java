/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.entity;

import org.bukkit.Location;

/** A living entity. */
public interface LivingEntity extends Entity {
  Location getEyeLocation();
  double getEyeHeight();
}
