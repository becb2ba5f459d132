/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.generator;

import java.util.UUID;
import org.bukkit.World;

/** The fixed facts of a world. */
public interface WorldInfo {
  String getName();
  UUID getUID();
  World.Environment getEnvironment();
  int getMinHeight();
  int getMaxHeight();
}
