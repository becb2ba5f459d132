/* Stand-in for Vystorm Core's packet view (written for this project's tests and console; not the real Core). */
package Vystorm.vystorm_core.packet;

import Vystorm.vystorm_core.packet.PacketView.Mounted;
import Vystorm.vystorm_core.packet.view.ChunkLayer;
import Vystorm.vystorm_core.packet.view.ObjectPacket;
import Vystorm.vystorm_core.packet.view.ObjectPacket.Kind;
import Vystorm.vystorm_core.packet.view.Readiness;
import Vystorm.vystorm_core.packet.view.ViewerRef;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.*;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The view's handler in one player's pipeline, on the object side of the encoder. Chunk packets go
 * through the layers' edits (held while a layer answers HOLD, with later packets queued behind);
 * block, section and object packets are filtered inside the write; the client's world, held
 * chunks and forgets are followed.
 */
final class ViewHandler extends ChannelOutboundHandlerAdapter {
  private final PacketView view;
  private final ViewerRef ref;
  /** Keys of the chunks the client holds. */
  final Set<Long> held = ConcurrentHashMap.newKeySet();
  volatile UUID world;
  private int minY, sections;
  private ChannelHandlerContext ctx;
  /** Packets waiting behind a held chunk, the held one first. */
  private final ArrayDeque<Pending> queue = new ArrayDeque<>();
  private boolean flushWanted, pollScheduled;

  /** One packet on its way; for a chunk also the layers it waits for. */
  private static final class Pending {
    Object msg;
    final ChannelPromise promise;
    boolean filtered, holding;
    final long start = System.nanoTime();
    List<Mounted> layers, waiting;
    final Set<Mounted> told = new HashSet<>();

    Pending(Object msg, ChannelPromise promise) {
      this.msg = msg;
      this.promise = promise;
    }
  }

  ViewHandler(PacketView view, ViewerRef ref, ServerPlayer player) {
    this.view = view;
    this.ref = ref;
    enter(player.level());
  }

  @Override
  public void handlerAdded(ChannelHandlerContext ctx) {
    this.ctx = ctx;
    UUID w = world;
    int y = minY, n = sections;
    view.each(l -> l.clientWorld(ref, w, y, n));
  }

  void remove() {
    if (ctx != null && !ctx.isRemoved()) {
      ctx.executor().execute(() -> {
        pump(true);
        if (!ctx.isRemoved()) ctx.pipeline().remove(this);
      });
    }
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
    Pending p = new Pending(msg, promise);
    try {
      // Filters run inside the write, unless the packet's chunk waits in the queue: then on release.
      if (!queue.isEmpty() && waitsFor(msg)) {
        queue.add(p);
        return;
      }
      p.filtered = true;
      if (!filter(p)) return;
    } catch (RuntimeException e) {
      view.fail("filtering a packet for " + ref.name() + " failed: " + e);
    }
    queue.add(p);
    if (queue.size() == 1) pump(false);
  }

  @Override
  public void flush(ChannelHandlerContext ctx) {
    if (!queue.isEmpty()) flushWanted = true;
    ctx.flush();
  }

  /** Asks after every queued chunk, then sends what is no longer held, in order; with force the holds end now. */
  private void pump(boolean force) {
    try {
      for (Pending q : queue) if (q.msg instanceof ClientboundLevelChunkWithLightPacket c) q.holding = !force && hold(q, c);
    } catch (RuntimeException e) {
      view.fail("holding chunks for " + ref.name() + " failed: " + e);
    }
    while (!queue.isEmpty()) {
      Pending p = queue.peek();
      if (p.holding && view.supported()) {
        poll();
        return;
      }
      try {
        release(p);
      } catch (RuntimeException e) {
        view.fail("the packets for " + ref.name() + " failed: " + e);
        ctx.write(p.msg, p.promise);
      }
      queue.poll();
    }
    if (flushWanted) {
      flushWanted = false;
      ctx.flush();
    }
  }

  private void poll() {
    if (pollScheduled) return;
    pollScheduled = true;
    ctx.executor().schedule(() -> {
      pollScheduled = false;
      if (!ctx.isRemoved()) pump(false);
    }, 1, TimeUnit.MILLISECONDS);
  }

  /** Sends (or drops) the packet at the head of the queue, following what the client holds. */
  private void release(Pending p) {
    if (!p.filtered) {
      p.filtered = true;
      if (!filter(p)) return;
    }
    Object msg = p.msg;
    if (msg instanceof ClientboundLevelChunkWithLightPacket c) {
      chunk(p, c);
      return;
    }
    if (msg instanceof ClientboundForgetLevelChunkPacket f) {
      held.remove(key(f.pos().x(), f.pos().z()));
      view.clientBlocks.chunk(ref.id(), f.pos().x(), f.pos().z());
      UUID w = world;
      view.each(l -> l.forgotten(ref, w, f.pos().x(), f.pos().z()));
    } else if (msg instanceof ClientboundLoginPacket || msg instanceof ClientboundRespawnPacket) {
      CommonPlayerSpawnInfo info = msg instanceof ClientboundLoginPacket l ? l.commonPlayerSpawnInfo() : ((ClientboundRespawnPacket) msg).commonPlayerSpawnInfo();
      UUID before = world;
      enter(MinecraftServer.getServer().level(info.dimension()));
      UUID w = world;
      if (!w.equals(before)) {
        held.clear();
        view.clientBlocks.reset(ref.id());
      }
      int y = minY, n = sections;
      view.each(l -> l.clientWorld(ref, w, y, n));
    } else if (msg instanceof ClientboundStartConfigurationPacket) {
      held.clear();
      view.clientBlocks.reset(ref.id());
      view.each(l -> l.clientReset(ref));
    }
    ctx.write(msg, p.promise);
  }

  private void enter(ServerLevel level) {
    world = level.uuid();
    minY = level.minY();
    sections = level.height() >> 4;
  }

  /** Whether the chunk is still held: some interested layer answers HOLD within its hold time. */
  private boolean hold(Pending p, ClientboundLevelChunkWithLightPacket c) {
    long now = System.nanoTime();
    layers(p, c);
    p.waiting.removeIf(m -> !m.live() || now - p.start >= m.hold() * 1_000_000L
        || m.layer.ready(ref, world, c.getX(), c.getZ()) == Readiness.READY);
    for (Mounted m : p.waiting) if (p.told.add(m)) m.layer.held(ref, world, c.getX(), c.getZ());
    return !p.waiting.isEmpty();
  }

  /** The mask layers interested in the chunk, asked once. */
  private List<Mounted> layers(Pending p, ClientboundLevelChunkWithLightPacket c) {
    if (p.layers == null) {
      p.layers = new ArrayList<>();
      for (Mounted m : view.layers) {
        if (m.live() && m.spec.mask() && m.layer.interested(ref, world, c.getX(), c.getZ())) p.layers.add(m);
      }
      p.waiting = new ArrayList<>(p.layers);
    }
    return p.layers;
  }

  /** Lets the layers edit the chunk and sends it re-encoded; a layer that fails keeps it from going out. */
  private void chunk(Pending p, ClientboundLevelChunkWithLightPacket c) {
    long k = key(c.getX(), c.getZ());
    Object out = c;
    if (!layers(p, c).isEmpty()) {
      byte[] before = body(c);
      ChunkBody edit = new ChunkBody(before, world, minY, sections);
      for (Mounted m : p.layers) {
        if (!m.live()) continue;
        long t = System.nanoTime();
        try {
          m.layer.apply(ref, edit);
        } catch (RuntimeException e) {
          view.log.warning("Layer " + m.spec.id() + " could not edit chunk " + c.getX() + "," + c.getZ() + " for " + ref.name() + " (" + e.getMessage() + "); the chunk is not sent.");
          p.promise.trySuccess();
          return;
        } finally {
          m.took(System.nanoTime() - t);
        }
      }
      byte[] after = edit.edited() ? edit.encode() : before;
      view.count("chunk.bytesBefore", before.length);
      view.count("chunk.bytesAfter", after.length);
      if (after != before) out = ClientboundLevelChunkWithLightPacket.STREAM_CODEC.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(after)));
    }
    held.add(k);
    view.clientBlocks.chunk(ref.id(), c.getX(), c.getZ());
    ctx.write(out, p.promise);
  }

  /** Whether a packet written behind a held chunk is filtered on release: a block or section update only when its own chunk waits, any other packet always. */
  private boolean waitsFor(Object msg) {
    long k;
    if (msg instanceof ClientboundBlockUpdatePacket b) k = key(b.getPos().getX() >> 4, b.getPos().getZ() >> 4);
    else if (msg instanceof ClientboundSectionBlocksUpdatePacket s) k = key(s.getSectionPos().x(), s.getSectionPos().z());
    else return true;
    for (Pending q : queue) {
      if (q.msg instanceof ClientboundLevelChunkWithLightPacket c && key(c.getX(), c.getZ()) == k) return true;
    }
    return false;
  }

  /** Asks the layers about a block, section or object packet; false when it is dropped. */
  private boolean filter(Pending p) {
    Object msg = p.msg;
    UUID w = world;
    if (msg instanceof ClientboundBlockUpdatePacket b) {
      BlockPos pos = b.getPos();
      boolean hidden = false;
      for (Mounted m : view.layers) {
        if (m.live() && m.spec.mask() && m.layer.hides(ref, w, pos.getX(), pos.getY(), pos.getZ())) {
          hidden = true;
          break;
        }
      }
      if (hidden) return dropped(p);
      view.clientBlocks.sent(ref.id(), pos.getX(), pos.getY(), pos.getZ(), b.getBlockState());
      return true;
    }
    if (msg instanceof ClientboundSectionBlocksUpdatePacket s) return section(p, s, w);
    ObjectPacket o = object(msg);
    if (o != null) {
      for (Mounted m : view.layers) {
        if (m.live() && m.spec.objects() && m.layer.drop(ref, o)) return dropped(p);
      }
    }
    return true;
  }

  private static boolean dropped(Pending p) {
    p.promise.trySuccess();
    return false;
  }

  /** Strips the entries the layers hide from a section update; all stripped, it is dropped. */
  private boolean section(Pending p, ClientboundSectionBlocksUpdatePacket s, UUID w) {
    long[] hidden = null;
    for (Mounted m : view.layers) {
      if (!m.live() || !m.spec.mask()) continue;
      long[] h = m.layer.hiddenCells(ref, w, s.getSectionPos().x(), s.getSectionPos().y(), s.getSectionPos().z());
      if (h == null || h == ChunkLayer.UNKNOWN) continue;
      if (hidden == null) hidden = new long[64];
      for (int i = 0; i < 64; i++) hidden[i] |= h[i];
    }
    if (hidden == null) return true;
    ByteBuf r = Unpooled.wrappedBuffer(body(s)), out = Unpooled.buffer();
    out.writeLong(r.readLong());
    int n = ChunkBody.varint(r);
    List<Long> kept = new ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      long e = varlong(r);
      int local = (int) (e & 0xFFF), k = (local & 15) << 8 | (local >> 4 & 15) << 4 | local >> 8;
      if ((hidden[k >>> 6] >>> (k & 63) & 1) == 0) kept.add(e);
    }
    if (kept.size() == n) return true;
    if (kept.isEmpty()) return dropped(p);
    ChunkBody.writeVarint(out, kept.size());
    for (long e : kept) {
      for (; (e & ~0x7FL) != 0; e >>>= 7) out.writeByte((int) (e & 0x7F) | 0x80);
      out.writeByte((int) e);
    }
    p.msg = ClientboundSectionBlocksUpdatePacket.STREAM_CODEC.decode(new FriendlyByteBuf(out));
    return true;
  }

  /** The object packet a layer is shown, or null for other packets. */
  private static ObjectPacket object(Object msg) {
    if (msg instanceof ClientboundAddEntityPacket a) return obj(Kind.ADD_ENTITY, a.getX(), a.getY(), a.getZ(), a.getId(), List.of());
    if (msg instanceof ClientboundPlayerInfoRemovePacket r) return new Obj(Kind.PLAYER_INFO_REMOVE, 0, 0, 0, -1, List.copyOf(r.profileIds()));
    if (msg instanceof ClientboundSoundPacket s) return obj(Kind.SOUND, s.getX(), s.getY(), s.getZ(), -1, List.of());
    if (msg instanceof ClientboundLevelParticlesPacket s) return obj(Kind.PARTICLES, s.getX(), s.getY(), s.getZ(), -1, List.of());
    if (msg instanceof ClientboundBlockEventPacket b) return at(Kind.BLOCK_EVENT, b.getPos());
    if (msg instanceof ClientboundBlockDestructionPacket b) return at(Kind.BLOCK_DESTRUCTION, b.getPos());
    if (msg instanceof ClientboundLevelEventPacket l) return l.isGlobalEvent() ? null : at(Kind.LEVEL_EVENT, l.getPos());
    if (msg instanceof ClientboundBlockEntityDataPacket b) return at(Kind.BLOCK_ENTITY_DATA, b.getPos());
    return null;
  }

  private static ObjectPacket obj(Kind k, double x, double y, double z, int id, List<UUID> ids) {
    return new Obj(k, (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z), id, ids);
  }

  private static ObjectPacket at(Kind k, BlockPos p) {
    return new Obj(k, p.getX(), p.getY(), p.getZ(), -1, List.of());
  }

  /** An object packet as the layers see it. */
  private record Obj(Kind kind, int blockX, int blockY, int blockZ, int entityId, List<UUID> profileIds) implements ObjectPacket {
  }

  /** The packet's body as its codec writes it. */
  private static byte[] body(Packet p) {
    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
    p.write(buf);
    byte[] b = new byte[buf.readableBytes()];
    buf.readBytes(b);
    return b;
  }

  private static long varlong(ByteBuf r) {
    long v = 0;
    for (int i = 0; i < 10; i++) {
      byte x = r.readByte();
      v |= (long) (x & 0x7F) << 7 * i;
      if (x >= 0) return v;
    }
    throw new IllegalStateException("varlong too long");
  }

  static long key(int cx, int cz) {
    return cx & 0xFFFFFFFFL | (long) cz << 32;
  }
}
