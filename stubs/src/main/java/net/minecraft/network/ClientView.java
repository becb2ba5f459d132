/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.game.*;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.DimensionKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import org.bukkit.craftbukkit.Console;

/**
 * The client's side of a connection: decodes each buffer that leaves the channel with the play protocol's
 * codecs and keeps what a client would hold: the dimension, per chunk its sections and block entities (updated
 * by block and section updates, dropped by forget packets), and the entities it was told about.
 */
public class ClientView {
  /**
   * A chunk as the client holds it; the light arrays are indexed by section + 1 (from the section below the
   * world to the one above it), null where none was sent.
   */
  public record Chunk(LevelChunkSection[] sections, List<ClientboundLevelChunkPacketData.BlockEntityInfo> blockEntities,
      byte[][] sky, byte[][] block) {}

  private final Map<Long, Chunk> chunks = new HashMap<>();
  private final Map<Integer, ClientboundAddEntityPacket> entities = new HashMap<>();
  private DimensionKey dimension;
  private int minY;
  private long packets, bytes;

  /** Decodes one {@code [varint id][body]} buffer and applies it. */
  public synchronized void receive(ByteBuf raw) {
    FriendlyByteBuf buf = new FriendlyByteBuf(raw);
    int size = buf.readableBytes(), id = buf.readVarInt();
    PacketType<?> type = GameProtocols.CLIENTBOUND_TEMPLATE.type(id);
    if (type == null) {
      Console.print("[WARN] client: unknown packet id " + id);
      return;
    }
    Packet p;
    try {
      p = type.codec().decode(buf);
    } catch (RuntimeException e) {
      Console.print("[WARN] client: could not decode " + type + ": " + e);
      return;
    }
    if (buf.isReadable()) Console.print("[WARN] client: " + buf.readableBytes() + " bytes left after " + type);
    packets++;
    bytes += size;
    try {
      apply(p);
    } catch (RuntimeException e) {
      Console.print("[WARN] client: could not read " + type + ": " + e);
    }
  }

  private void apply(Packet p) {
    switch (p) {
      case ClientboundLoginPacket l -> enter(l.commonPlayerSpawnInfo().dimension());
      case ClientboundRespawnPacket r -> enter(r.commonPlayerSpawnInfo().dimension());
      case ClientboundLevelChunkWithLightPacket c -> {
        FriendlyByteBuf rb = c.getChunkData().getReadBuffer();
        List<LevelChunkSection> sections = new ArrayList<>();
        while (rb.isReadable()) {
          LevelChunkSection s = new LevelChunkSection();
          s.read(rb);
          sections.add(s);
        }
        Chunk held = new Chunk(sections.toArray(LevelChunkSection[]::new), new ArrayList<>(c.getChunkData().getBlockEntitiesData()),
            new byte[sections.size() + 2][], new byte[sections.size() + 2][]);
        light(held, c.getLightData());
        chunks.put(ChunkPos.asLong(c.getX(), c.getZ()), held);
      }
      case ClientboundLightUpdatePacket u -> {
        Chunk held = chunks.get(ChunkPos.asLong(u.getX(), u.getZ()));
        if (held != null) light(held, u.getLightData());
      }
      case ClientboundForgetLevelChunkPacket f -> chunks.remove(f.pos().toLong());
      case ClientboundBlockUpdatePacket u -> set(u.getPos(), u.getBlockState());
      case ClientboundSectionBlocksUpdatePacket s -> s.runUpdates(this::set);
      case ClientboundAddEntityPacket a -> entities.put(a.getId(), a);
      case ClientboundRemoveEntitiesPacket r -> { for (int id : r.getEntityIds()) entities.remove(id); }
      default -> { }
    }
  }

  /** Stores the arrays of the set mask bits (in bit order) and clears those of the empty-mask bits. */
  private static void light(Chunk c, ClientboundLightUpdatePacketData d) {
    store(c.sky, d.getSkyYMask(), d.getEmptySkyYMask(), d.getSkyUpdates());
    store(c.block, d.getBlockYMask(), d.getEmptyBlockYMask(), d.getBlockUpdates());
  }

  private static void store(byte[][] to, java.util.BitSet mask, java.util.BitSet empty, List<byte[]> arrays) {
    int i = 0;
    for (int bit = mask.nextSetBit(0); bit >= 0 && bit < to.length; bit = mask.nextSetBit(bit + 1)) to[bit] = arrays.get(i++);
    for (int bit = empty.nextSetBit(0); bit >= 0 && bit < to.length; bit = empty.nextSetBit(bit + 1)) to[bit] = null;
  }

  /** The light nibble of cell {@code y << 8 | z << 4 | x} in a 2048-byte array; 0 for no array. */
  public static int nibble(byte[] light, int k) { return light == null ? 0 : light[k >> 1] >> (k & 1) * 4 & 15; }

  /** The sky and block light the client holds at a position, or null where it holds no chunk. */
  public synchronized int[] lightAt(int x, int y, int z) {
    Chunk c = chunks.get(ChunkPos.asLong(x >> 4, z >> 4));
    int sy = y - minY;
    if (c == null || sy < -16 || (sy >> 4) + 1 >= c.sky.length) return null;
    int k = (sy & 15) << 8 | (z & 15) << 4 | x & 15;
    return new int[] {nibble(c.sky[(sy >> 4) + 1], k), nibble(c.block[(sy >> 4) + 1], k)};
  }

  private void enter(DimensionKey d) {
    if (d != dimension) {
      chunks.clear();
      entities.clear();
    }
    dimension = d;
    minY = net.minecraft.server.MinecraftServer.getServer().level(d).minY();
  }

  private void set(BlockPos pos, BlockState state) {
    Chunk c = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
    int y = pos.getY() - minY;
    if (c != null && y >= 0 && y >> 4 < c.sections.length) c.sections[y >> 4].setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
  }

  public synchronized DimensionKey dimension() { return dimension; }

  /** The chunk the client holds there, or null. */
  public synchronized Chunk chunk(int cx, int cz) { return chunks.get(ChunkPos.asLong(cx, cz)); }

  /** The keys ({@link ChunkPos#asLong}) of the held chunks. */
  public synchronized List<Long> chunkKeys() { return new ArrayList<>(chunks.keySet()); }

  /** The block the client shows at a position, or null where it holds no chunk. */
  public synchronized BlockState blockAt(int x, int y, int z) {
    Chunk c = chunks.get(ChunkPos.asLong(x >> 4, z >> 4));
    int sy = y - minY;
    if (c == null || sy < 0 || sy >> 4 >= c.sections.length) return null;
    return c.sections[sy >> 4].getBlockState(x & 15, sy & 15, z & 15);
  }

  /** The entities the client was told about, by id. */
  public synchronized Map<Integer, ClientboundAddEntityPacket> entities() { return new HashMap<>(entities); }

  /** Packets and bytes received so far. */
  public synchronized long[] received() { return new long[] {packets, bytes}; }
}
