/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.ClientView;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.world.level.DimensionKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import org.bukkit.World;
import org.bukkit.craftbukkit.Console;

/** The server: its levels, players and connections; {@link #tick} sends chunks and runs the connections. */
public class MinecraftServer {
  private static volatile MinecraftServer instance;
  private final RegistryAccess registryAccess = new RegistryAccess();
  private final ServerConnectionListener connection = new ServerConnectionListener();
  private final List<ServerLevel> levels = new CopyOnWriteArrayList<>();
  private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

  public MinecraftServer() {
    instance = this;
    Console.register("client", this::client);
  }

  public static MinecraftServer getServer() { return instance; }

  public RegistryAccess registryAccess() { return registryAccess; }

  public ServerConnectionListener getConnection() { return connection; }

  /**
   * View distance is fixed at 4 chunks here, whereas the real server takes it from its
   * configuration (view-distance in server.properties, default 10).
   */
  public int viewDistance() { return 4; }

  public ServerLevel createLevel(String name, UUID id, World.Environment env, long seed) {
    ServerLevel l = new ServerLevel(name, id, env, seed);
    levels.add(l);
    return l;
  }

  /** The level whose dimension key has this id (e.g. {@code minecraft:overworld}), or null. */
  public DimensionKey dimension(String id) {
    for (ServerLevel l : levels) if (l.dimension().toString().equals(id)) return l.dimension();
    return null;
  }

  /** The level of a dimension key, or null. */
  public ServerLevel level(DimensionKey key) {
    for (ServerLevel l : levels) if (l.dimension() == key) return l;
    return null;
  }

  /** The level a light engine belongs to. */
  public static Level levelOf(LevelLightEngine engine) {
    for (ServerLevel l : instance.levels) if (l.getLightEngine() == engine) return l;
    throw new IllegalArgumentException("a light engine of no level");
  }

  /** Creates the player with his channel and sends the login packet; chunks follow in later ticks. */
  public ServerPlayer addPlayer(UUID id, String name, ServerLevel level, double x, double y, double z) {
    // In the real server, joining is handled by its player list rather than by a method of this
    // class.
    ServerPlayer p = new ServerPlayer(id, name, level, x, y, z);
    players.add(p);
    level.players.add(p);
    connection.getConnections().add(p.connection.connection);
    p.send(new ClientboundLoginPacket(p.getId(), new CommonPlayerSpawnInfo(level.dimension())));
    return p;
  }

  public void removePlayer(ServerPlayer p) {
    players.remove(p);
    p.level().players.remove(p);
    connection.getConnections().remove(p.connection.connection);
    if (!p.disconnected()) p.disconnect();
    for (long k : p.watchedChunkKeys()) ServerPlayer.unloadIfUnwatched(p.level(), (int) k, (int) (k >> 32));
  }

  /** One tick: per player, chunk, light and entity sending and his channel's tasks; disconnected players are dropped. */
  public void tick() {
    // Only players are ticked here, and only when a caller invokes this; the real server's tick
    // also advances its levels, with their blocks and entities, and is driven by its own loop at
    // 20 ticks a second.
    for (ServerPlayer p : players) {
      if (p.disconnected()) removePlayer(p);
      else p.tick(viewDistance());
    }
  }

  public ServerPlayer player(String name) {
    for (ServerPlayer p : players) if (p.name().equalsIgnoreCase(name)) return p;
    return null;
  }

  /** {@code client <name> [x y z]}: per held chunk the valuable blocks in the world against those sent, or one block. */
  private void client(String[] args) {
    ServerPlayer p = args.length == 0 ? null : player(args[0]);
    if (p == null) {
      Console.print(args.length == 0 ? "usage: client <name> [x y z]" : "no player " + args[0]);
      return;
    }
    ClientView view = p.connection.connection.client;
    ServerLevel level = level(view.dimension());
    if (level == null) {
      Console.print("client " + p.name() + ": no login received yet");
      return;
    }
    if (args.length >= 4) {
      int x, y, z;
      try {
        x = Integer.parseInt(args[1]);
        y = Integer.parseInt(args[2]);
        z = Integer.parseInt(args[3]);
      } catch (NumberFormatException e) {
        Console.print("usage: client <name> [x y z]");
        return;
      }
      BlockState shown = view.blockAt(x, y, z);
      int[] light = view.lightAt(x, y, z);
      var engine = level.getLightEngine();
      int sec = Math.clamp(y - level.minY() >> 4, -1, level.height() >> 4), k = (y & 15) << 8 | (z & 15) << 4 | x & 15;
      Console.print("client " + p.name() + " at " + x + " " + y + " " + z + ": shows "
          + (shown == null ? "nothing (chunk not held)" : shown + ", light sky " + light[0] + " block " + light[1])
          + "; world has " + level.getBlockState(x, y, z) + ", light sky " + ClientView.nibble(engine.sky(x >> 4, sec, z >> 4), k)
          + " block " + ClientView.nibble(engine.block(x >> 4, sec, z >> 4), k));
      return;
    }
    List<Long> keys = new ArrayList<>(view.chunkKeys());
    keys.sort(Comparator.comparingInt((Long k) -> (int) (long) k).thenComparingInt(k -> (int) (k >> 32)));
    int worldSum = 0, sentSum = 0;
    for (long k : keys) {
      int cx = (int) k, cz = (int) (k >> 32);
      ClientView.Chunk held = view.chunk(cx, cz);
      LevelChunk real = level.getChunk(cx, cz);
      int inWorld = 0, sent = 0;
      for (int s = 0; s < held.sections().length; s++)
        for (int c = 0; c < 4096; c++) {
          if (valuable(real.getSection(s).getBlockState(c & 15, c >> 8, c >> 4 & 15))) inWorld++;
          if (valuable(held.sections()[s].getBlockState(c & 15, c >> 8, c >> 4 & 15))) sent++;
        }
      worldSum += inWorld;
      sentSum += sent;
      Console.print(String.format(Locale.ROOT, "client %s chunk %d %d: valuable %d in the world, %d sent; block entities %d in the world, %d sent",
          p.name(), cx, cz, inWorld, sent, real.getBlockEntities().size(), held.blockEntities().size()));
    }
    long[] r = view.received();
    Console.print(String.format(Locale.ROOT, "client %s in %s: %d chunks, valuable %d in the world, %d sent; %d entities; %d packets, %d bytes received",
        p.name(), level.name(), keys.size(), worldSum, sentSum, view.entities().size(), r[0], r[1]));
  }

  /** Ores, ancient debris, chests and spawners: what x-ray looks for. */
  static boolean valuable(BlockState s) {
    String n = s.getBlock().name();
    return n.endsWith("_ore") || n.equals("ancient_debris") || n.endsWith("chest") || n.equals("spawner");
  }
}
