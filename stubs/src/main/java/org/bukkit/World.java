/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

/** A loaded world. */
public interface World extends WorldInfo {
  Location getSpawnLocation();
  Chunk getChunkAt(int x, int z);
  Chunk[] getLoadedChunks();
  boolean isChunkLoaded(int x, int z);
  Block getBlockAt(int x, int y, int z);
  int getHighestBlockYAt(int x, int z);
  List<Entity> getEntities();
  List<Player> getPlayers();

  /** The kind of a world. */
  enum Environment { NORMAL, NETHER, THE_END }
}
