/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import io.papermc.paper.antixray.ChunkPacketBlockController;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.DimensionKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.WorldGen;
import org.bukkit.World;

/**
 * A world on the server: chunks generated from the seed on first use and kept (also while unloaded, so edits
 * last), the loaded ones, entities, listeners and the players in it.
 */
public class ServerLevel extends Level {
  /** Told about chunk loads and unloads and block changes, on the thread that makes them. */
  public interface Listener {
    default void chunkLoaded(LevelChunk c) {}
    default void chunkUnloaded(LevelChunk c) {}
    default void blockChanged(int x, int y, int z, BlockState before, BlockState after) {}
  }

  public final List<Listener> listeners = new CopyOnWriteArrayList<>();
  /** The players in this level; the server adds and removes them. */
  public final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
  /** Paper's anti-xray of this level; the server sets the on-class when its world defaults enable it. */
  public ChunkPacketBlockController chunkPacketBlockController = new ChunkPacketBlockController();
  final Map<Long, LevelChunk> loaded = new ConcurrentHashMap<>();
  private final Map<Long, LevelChunk> stored = new ConcurrentHashMap<>();
  private final Set<Long> kept = ConcurrentHashMap.newKeySet();
  private final List<Entity> entities = new CopyOnWriteArrayList<>();
  private final String name;
  private final UUID uuid;
  private final World.Environment environment;
  private final int minY, height;
  private final WorldGen gen;
  private final ServerChunkCache chunkSource = new ServerChunkCache(this);

  /** A level of the environment's shape: the overworld y -64..319, the nether 0..255. */
  public ServerLevel(String name, UUID uuid, World.Environment environment, long seed) {
    super(new DimensionKey(environment == World.Environment.NETHER ? "minecraft:the_nether" : "minecraft:overworld"));
    this.name = name;
    this.uuid = uuid;
    this.environment = environment;
    boolean nether = environment == World.Environment.NETHER;
    this.minY = nether ? 0 : -64;
    this.height = nether ? 256 : 384;
    this.gen = new WorldGen(seed, nether);
  }

  public String name() { return name; }
  public UUID uuid() { return uuid; }
  public World.Environment environment() { return environment; }
  @Override public int minY() { return minY; }
  @Override public int height() { return height; }
  @Override public boolean hasSkyLight() { return environment != World.Environment.NETHER; }

  public ServerChunkCache getChunkSource() { return chunkSource; }

  /** The entities of every chunk generated so far. */
  public List<Entity> entities() { return Collections.unmodifiableList(entities); }

  @Override public LevelChunk storedChunk(int cx, int cz) {
    return stored.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> {
      LevelChunk c = new LevelChunk(this, cx, cz);
      entities.addAll(gen.generate(c));
      return c;
    });
  }

  /** The chunk, generated if new and loaded if not loaded (telling the listeners). */
  public LevelChunk getChunk(int cx, int cz) {
    LevelChunk c = loaded.get(ChunkPos.asLong(cx, cz));
    if (c != null) return c;
    c = storedChunk(cx, cz);
    if (loaded.putIfAbsent(ChunkPos.asLong(cx, cz), c) == null) {
      for (Listener l : listeners) l.chunkLoaded(c);
    }
    return c;
  }

  public boolean isLoaded(int cx, int cz) { return loaded.containsKey(ChunkPos.asLong(cx, cz)); }

  public Collection<LevelChunk> loadedChunks() { return Collections.unmodifiableCollection(loaded.values()); }

  /** Loads the chunks within r of the spawn chunk and keeps them loaded, as a server does at start. */
  public void keepSpawnLoaded(int r) {
    BlockPos s = spawnPos();
    for (int cx = (s.getX() >> 4) - r; cx <= (s.getX() >> 4) + r; cx++) {
      for (int cz = (s.getZ() >> 4) - r; cz <= (s.getZ() >> 4) + r; cz++) {
        kept.add(ChunkPos.asLong(cx, cz));
        getChunk(cx, cz);
      }
    }
  }

  /** Unloads a chunk (its blocks are kept) and tells the listeners; nothing happens if it is not loaded or kept loaded. */
  public void unloadChunk(int cx, int cz) {
    if (kept.contains(ChunkPos.asLong(cx, cz))) return;
    LevelChunk c = loaded.remove(ChunkPos.asLong(cx, cz));
    if (c != null) for (Listener l : listeners) l.chunkUnloaded(c);
  }

  /** The state at a position, loading its chunk; air above and below the level. */
  public BlockState getBlockState(int x, int y, int z) {
    if (y < minY || y >= minY + height) return Blocks.AIR.defaultBlockState();
    return getChunk(x >> 4, z >> 4).getBlockState(x, y, z);
  }

  /** Sets a block: stores it, relights around it, tells the listeners and the players. */
  public void setBlock(int x, int y, int z, BlockState state) {
    if (y < minY || y >= minY + height) return;
    BlockState before = getChunk(x >> 4, z >> 4).setBlockState(x, y, z, state);
    if (before == state) return;
    getLightEngine().invalidate(x >> 4, z >> 4);
    for (Listener l : listeners) l.blockChanged(x, y, z, before, state);
    for (ServerPlayer p : players) p.blockChanged(x, y, z);
  }

  /** The y of the highest non-air block of a column, or minY - 1 if there is none. */
  public int highestY(int x, int z) {
    LevelChunk c = getChunk(x >> 4, z >> 4);
    for (int y = minY + height - 1; y >= minY; y--) if (!c.getBlockState(x, y, z).isAir()) return y;
    return minY - 1;
  }

  /**
   * Where players spawn: in chunk (0,0), the first column from its middle outwards with open ground, standing on
   * grass in the overworld and on netherrack below the roof in the nether.
   */
  public BlockPos spawnPos() {
    for (int r = 0; r < 8; r++) {
      for (int x = 8 - r; x <= 8 + r; x++) {
        for (int z = 8 - r; z <= 8 + r; z++) {
          if (environment != World.Environment.NETHER) {
            int y = highestY(x, z);
            if (getBlockState(x, y, z).getBlock() == Blocks.GRASS_BLOCK) return new BlockPos(x, y + 1, z);
            continue;
          }
          for (int y = 40; y < 120; y++) {
            if (getBlockState(x, y - 1, z).canOcclude() && getBlockState(x, y, z).isAir()
                && getBlockState(x, y + 1, z).isAir()) return new BlockPos(x, y, z);
          }
        }
      }
    }
    return new BlockPos(8, highestY(8, 8) + 1, 8);
  }

  @Override public String toString() { return "ServerLevel[" + name + "]"; }
}
