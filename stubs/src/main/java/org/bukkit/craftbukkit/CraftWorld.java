/* Stand-in for the Paper server (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** A world over a {@link ServerLevel}; one instance per level. */
public final class CraftWorld implements World {
  private final CraftServer server;
  private final ServerLevel level;
  private Location spawn;

  CraftWorld(CraftServer server, ServerLevel level) { this.server = server; this.level = level; }

  /** The level (reached by the plug-in through reflection). */
  public ServerLevel getHandle() { return level; }

  @Override public String getName() { return level.name(); }
  @Override public UUID getUID() { return level.uuid(); }
  @Override public Environment getEnvironment() { return level.environment(); }
  @Override public int getMinHeight() { return level.minY(); }
  @Override public int getMaxHeight() { return level.minY() + level.height(); }

  /** Where the level lets players spawn, worked out once. */
  @Override public Location getSpawnLocation() {
    if (spawn == null) {
      var p = level.spawnPos();
      spawn = new Location(this, p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
    }
    return spawn.clone();
  }

  @Override public Chunk getChunkAt(int x, int z) { level.getChunk(x, z); return new CraftChunk(this, x, z); }

  @Override public Chunk[] getLoadedChunks() {
    return level.loadedChunks().stream().map(c -> new CraftChunk(this, c.chunkX(), c.chunkZ())).toArray(Chunk[]::new);
  }

  @Override public boolean isChunkLoaded(int x, int z) { return level.isLoaded(x, z); }
  @Override public Block getBlockAt(int x, int y, int z) { return new CraftBlock(this, x, y, z); }
  @Override public int getHighestBlockYAt(int x, int z) { return level.highestY(x, z); }

  /** The level's entities and this world's players. */
  @Override public List<Entity> getEntities() {
    List<Entity> out = new ArrayList<>();
    for (var e : level.entities()) out.add(new CraftEntity(this, e));
    out.addAll(getPlayers());
    return out;
  }

  @Override public List<Player> getPlayers() {
    List<Player> out = new ArrayList<>();
    for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
    return out;
  }

  @Override public String toString() { return "CraftWorld{name=" + getName() + "}"; }
}
