/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.*;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * A connected player: his position, the chunks he keeps loaded, those his client was sent and the entities it
 * was told about. {@link #tick} loads the chunks within view distance + 1 (closest first), sends the chunks in
 * view he lacks once they and their neighbours were loaded in an earlier tick (closest first), forgets those out
 * of view and keeps the entity packets in step.
 */
public class ServerPlayer extends Entity {
  /** Chunks sent per player and tick at most. */
  static final int CHUNKS_PER_TICK = 4;

  public final ServerGamePacketListenerImpl connection;
  private final String name;
  private volatile ServerLevel level;
  private volatile float yaw, pitch;
  private final Set<Long> watched = ConcurrentHashMap.newKeySet(), sent = ConcurrentHashMap.newKeySet(), relight = ConcurrentHashMap.newKeySet();
  private final Set<Integer> shown = ConcurrentHashMap.newKeySet(), hidden = ConcurrentHashMap.newKeySet();
  private volatile boolean disconnected;

  public ServerPlayer(UUID id, String name, ServerLevel level, double x, double y, double z) {
    super("minecraft:player", id, x, y, z);
    this.name = name;
    this.level = level;
    connection = new ServerGamePacketListenerImpl(new Connection(), this);
  }

  public String name() { return name; }
  public ServerLevel level() { return level; }
  public float yaw() { return yaw; }
  public float pitch() { return pitch; }
  public boolean disconnected() { return disconnected; }

  /** The keys ({@link ChunkPos#asLong}) of the chunks his client holds. */
  public Set<Long> sentChunkKeys() { return sent; }

  /** The keys of the chunks he keeps loaded: those within view distance + 1. */
  public Set<Long> watchedChunkKeys() { return watched; }

  public void send(Packet p) { connection.send(p); }

  /** Moves him; a new level sends a respawn packet first, and the chunks follow in the ticks after. */
  public void teleport(ServerLevel to, double x, double y, double z, float yaw, float pitch) {
    ServerLevel from = level;
    if (to != from) {
      from.players.remove(this);
      send(new ClientboundRespawnPacket(new CommonPlayerSpawnInfo(to.dimension())));
      Set<Long> left = new HashSet<>(watched);
      watched.clear();
      sent.clear();
      relight.clear();
      shown.clear();
      level = to;
      to.players.add(this);
      for (long k : left) unloadIfUnwatched(from, (int) k, (int) (k >> 32));
    }
    setPos(x, y, z);
    this.yaw = yaw;
    this.pitch = pitch;
  }

  /** A block changed: his client gets a block update if it holds that chunk, and the chunk's new light at the next tick. */
  public void blockChanged(int x, int y, int z) {
    long k = ChunkPos.asLong(x >> 4, z >> 4);
    if (!sent.contains(k)) return;
    send(new ClientboundBlockUpdatePacket(new BlockPos(x, y, z), level.getBlockState(x, y, z)));
    relight.add(k);
  }

  /** His client forgets the entity until {@link #showEntity}. */
  public void hideEntity(Entity e) {
    hidden.add(e.getId());
    if (shown.remove(e.getId())) send(new ClientboundRemoveEntitiesPacket(e.getId()));
  }

  /** The entity is shown again (at the next tick, if its chunk is held). */
  public void showEntity(Entity e) { hidden.remove(e.getId()); }

  /** Closes his connection; the server drops him at its next tick. */
  public void disconnect() {
    disconnected = true;
    connection.connection.close();
  }

  /** One tick of chunk and entity sending, then the channel's tasks and the client side. */
  public void tick(int viewDistance) {
    if (disconnected) return;
    ServerLevel l = level;
    int pcx = (int) Math.floor(getX()) >> 4, pcz = (int) Math.floor(getZ()) >> 4, load = viewDistance + 1;
    for (long k : new ArrayList<>(watched)) {
      int cx = (int) k, cz = (int) (k >> 32), d = Math.max(Math.abs(cx - pcx), Math.abs(cz - pcz));
      if (d > viewDistance && sent.remove(k)) send(new ClientboundForgetLevelChunkPacket(new ChunkPos(cx, cz)));
      if (d <= load) continue;
      watched.remove(k);
      unloadIfUnwatched(l, cx, cz);
    }
    for (long k : new ArrayList<>(relight)) {
      relight.remove(k);
      if (sent.contains(k)) send(new ClientboundLightUpdatePacket(new ChunkPos((int) k, (int) (k >> 32)), l.getLightEngine(), null, null));
    }
    List<long[]> missing = new ArrayList<>(), entering = new ArrayList<>();
    for (int dx = -load; dx <= load; dx++)
      for (int dz = -load; dz <= load; dz++) {
        long[] m = {dx * dx + dz * dz, pcx + dx, pcz + dz};
        if (!watched.contains(ChunkPos.asLong(pcx + dx, pcz + dz))) entering.add(m);
        else if (Math.max(Math.abs(dx), Math.abs(dz)) <= viewDistance && !sent.contains(ChunkPos.asLong(pcx + dx, pcz + dz))
            && neighboursLoaded(l, pcx + dx, pcz + dz)) missing.add(m);
      }
    missing.sort(Comparator.comparingLong(m -> m[0]));
    for (long[] m : missing.subList(0, Math.min(CHUNKS_PER_TICK, missing.size()))) {
      LevelChunk c = l.getChunk((int) m[1], (int) m[2]);
      send(new ClientboundLevelChunkWithLightPacket(c, l.getLightEngine(), null, null));
      sent.add(ChunkPos.asLong(c.chunkX(), c.chunkZ()));
    }
    // Chunks come into load range now and are sent in a later tick, as on a server whose chunk loading takes time.
    entering.sort(Comparator.comparingLong(m -> m[0]));
    for (long[] m : entering) {
      watched.add(ChunkPos.asLong((int) m[1], (int) m[2]));
      l.getChunk((int) m[1], (int) m[2]);
    }
    trackEntities(l);
    connection.connection.tick();
  }

  /** Adds the entities in held chunks his client lacks (as one bundle) and removes those gone or out of view. */
  private void trackEntities(ServerLevel l) {
    List<Packet> adds = new ArrayList<>();
    Set<Integer> present = new HashSet<>();
    for (Entity e : l.entities()) {
      if (!sent.contains(ChunkPos.asLong((int) Math.floor(e.getX()) >> 4, (int) Math.floor(e.getZ()) >> 4))) continue;
      present.add(e.getId());
      if (!hidden.contains(e.getId()) && shown.add(e.getId())) adds.add(new ClientboundAddEntityPacket(e));
    }
    int[] gone = shown.stream().filter(id -> !present.contains(id)).mapToInt(Integer::intValue).toArray();
    for (int id : gone) shown.remove(id);
    if (gone.length > 0) send(new ClientboundRemoveEntitiesPacket(gone));
    if (adds.size() == 1) send(adds.get(0));
    else if (!adds.isEmpty()) send(new ClientboundBundlePacket(adds));
  }

  private static boolean neighboursLoaded(ServerLevel l, int cx, int cz) {
    for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) if (!l.isLoaded(cx + dx, cz + dz)) return false;
    return true;
  }

  /** Unloads a chunk of a level unless a player there still keeps it loaded. */
  public static void unloadIfUnwatched(ServerLevel l, int cx, int cz) {
    long k = ChunkPos.asLong(cx, cz);
    for (ServerPlayer p : l.players) if (p.watched.contains(k)) return;
    l.unloadChunk(cx, cz);
  }

  @Override public String toString() { return "ServerPlayer[" + name + "]"; }
}
