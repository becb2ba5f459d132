/* Stand-in for Vystorm Core's packet view (written for this project's tests and console; not the real Core). */
package Vystorm.vystorm_core.packet;

import Vystorm.vystorm_core.packet.view.ChunkLayer;
import Vystorm.vystorm_core.packet.view.LayerSpec;
import Vystorm.vystorm_core.packet.view.ViewLayer;
import Vystorm.vystorm_core.packet.view.ViewStats;
import Vystorm.vystorm_core.packet.view.ViewerRef;
import io.netty.channel.Channel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Logger;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.block.data.CraftBlockData;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The packet view: one {@link ViewHandler} in each player's channel, and the mounted layers it
 * hands chunk, block and object packets to.
 */
final class PacketView implements PacketViewInterface {
  /** The name of the view's handler in a player's pipeline. */
  static final String HANDLER = "vystorm_core_view";

  final Logger log;
  final ClientBlocks clientBlocks;
  final List<Mounted> layers = new CopyOnWriteArrayList<>();
  final Map<UUID, ViewHandler> taps = new ConcurrentHashMap<>();
  /** Players whose connection could not be hooked, with the reason. */
  private final Map<UUID, Unattached> unattached = new ConcurrentHashMap<>();
  private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
  private volatile String failed;

  PacketView(Logger log, ClientBlocks clientBlocks) {
    this.log = log;
    this.clientBlocks = clientBlocks;
  }

  @Override public boolean supported() { return failed == null; }

  @Override public Optional<String> unsupportedReason() { return Optional.ofNullable(failed); }

  @Override
  public ViewLayer register(Plugin owner, LayerSpec spec, ChunkLayer layer) {
    if (failed != null) throw new IllegalStateException("the packet view stopped: " + failed);
    if (!spec.perViewer()) throw new IllegalArgumentException("layer " + spec.id() + ": only per-viewer layers are offered");
    for (Mounted m : layers) {
      if (m.spec.id().equals(spec.id())) throw new IllegalStateException("layer " + spec.id() + " is already mounted");
    }
    Mounted m = new Mounted(owner, spec, layer);
    layers.add(m);
    for (Unattached u : unattached.values()) layer.notAttached(u.ref(), u.player(), u.why());
    return m;
  }

  /** Puts the view's handler into the player's pipeline; layers are told when that is not possible. */
  void attach(Player p) {
    ViewerRef ref = new ViewerRef(p.getUniqueId(), p.getName());
    String why;
    try {
      ServerPlayer sp = ((CraftPlayer) p).getHandle();
      Channel ch = sp.connection.connection.channel;
      if (!ch.isActive()) {
        why = "the connection is closed";
      } else if (ch.pipeline().get("encoder") == null) {
        why = "the connection has no packet encoder";
      } else {
        ViewHandler h = new ViewHandler(this, ref, sp);
        if (ch.pipeline().get(HANDLER) != null) ch.pipeline().remove(HANDLER);
        ch.pipeline().addAfter("encoder", HANDLER, h);
        taps.put(ref.id(), h);
        unattached.remove(ref.id());
        return;
      }
    } catch (RuntimeException e) {
      why = "hooking the connection failed: " + e;
    }
    String reason = why;
    unattached.put(ref.id(), new Unattached(ref, p, reason));
    each(l -> l.notAttached(ref, p, reason));
  }

  /** Takes the handler out of the player's pipeline. */
  void detach(UUID id) {
    unattached.remove(id);
    ViewHandler h = taps.remove(id);
    if (h != null) h.remove();
  }

  /** Calls every live layer. */
  void each(Consumer<ChunkLayer> call) {
    for (Mounted m : layers) if (m.live()) call.accept(m.layer);
  }

  /** The view fails for everyone: layers are told and closed, packets pass unchanged from now on. */
  void fail(String why) {
    if (failed != null) return;
    failed = why;
    log.warning("The packet view stopped: " + why);
    for (Mounted m : layers) {
      boolean live = m.live();
      m.close();
      if (live) {
        try {
          m.layer.stopped(why);
        } catch (RuntimeException e) {
          log.warning("Layer " + m.spec.id() + " failed while stopping: " + e);
        }
      }
    }
  }

  void stop() {
    for (Mounted m : layers) m.close();
    for (UUID id : List.copyOf(taps.keySet())) detach(id);
  }

  void count(String name, long n) {
    counters.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(n);
  }

  @Override
  public Set<Long> heldChunks(Player p) {
    ViewHandler h = taps.get(p.getUniqueId());
    return h == null ? Set.of() : Set.copyOf(h.held);
  }

  @Override
  public int resend(Player p, List<Long> keys) {
    ViewHandler h = taps.get(p.getUniqueId());
    if (h == null) return 0;
    ServerPlayer sp = ((CraftPlayer) p).getHandle();
    ServerLevel level = sp.level();
    if (!level.uuid().equals(h.world)) return 0;
    int n = 0;
    for (long key : keys) {
      int cx = (int) key, cz = (int) (key >> 32);
      if (h.held.contains(key) && level.isLoaded(cx, cz)) {
        sp.connection.send(new ClientboundLevelChunkWithLightPacket(level.getChunk(cx, cz), level.getLightEngine(), null, null));
        n++;
      }
    }
    return n;
  }

  @Override
  public ViewStats stats() {
    List<ViewStats.Layer> rows = new ArrayList<>();
    for (Mounted m : layers) if (m.live()) rows.add(m.row());
    Map<String, Long> c = new HashMap<>();
    counters.forEach((k, v) -> c.put(k, v.get()));
    return new ViewStats(List.copyOf(rows), Map.copyOf(c));
  }

  @Override
  public int wireId(BlockData data) {
    return Block.getId(((CraftBlockData) data).getState());
  }

  private record Unattached(ViewerRef ref, Player player, String why) {
  }

  /** A mounted layer: its spec, hold time, and the times it took per chunk. */
  static final class Mounted implements ViewLayer {
    final Plugin owner;
    final LayerSpec spec;
    final ChunkLayer layer;
    private volatile int hold;
    private volatile boolean closed;
    private long chunks;
    private final long[] nanos = new long[1024];

    Mounted(Plugin owner, LayerSpec spec, ChunkLayer layer) {
      this.owner = owner;
      this.spec = spec;
      this.layer = layer;
    }

    @Override public void holdMillis(int ms) { hold = (int) Math.clamp(ms, 0, spec.maxHoldMillis()); }

    int hold() { return hold; }

    @Override public boolean isClosed() { return closed; }

    @Override public void close() { closed = true; }

    /** Open and its plug-in still enabled; a layer whose plug-in was disabled is closed. */
    boolean live() {
      if (!closed && !owner.isEnabled()) closed = true;
      return !closed;
    }

    synchronized void took(long ns) {
      nanos[(int) (chunks++ % nanos.length)] = ns;
    }

    synchronized ViewStats.Layer row() {
      int n = (int) Math.min(chunks, nanos.length);
      long[] s = Arrays.copyOf(nanos, n);
      Arrays.sort(s);
      return new ViewStats.Layer(spec.id(), chunks, n == 0 ? 0 : s[(n - 1) / 2] / 1000.0, n == 0 ? 0 : s[(int) Math.ceil(n * 0.95) - 1] / 1000.0);
    }
  }
}
