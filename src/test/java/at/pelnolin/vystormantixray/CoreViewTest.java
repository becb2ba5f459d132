package at.pelnolin.vystormantixray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Vystorm.vystorm_core.VystormCore;
import Vystorm.vystorm_core.packet.PacketViewInterface;
import Vystorm.vystorm_core.packet.view.ChunkEdit;
import Vystorm.vystorm_core.packet.view.ChunkLayer;
import Vystorm.vystorm_core.packet.view.LayerSpec;
import Vystorm.vystorm_core.packet.view.ObjectPacket;
import Vystorm.vystorm_core.packet.view.Readiness;
import Vystorm.vystorm_core.packet.view.ViewLayer;
import Vystorm.vystorm_core.packet.view.ViewStats;
import Vystorm.vystorm_core.packet.view.ViewerRef;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.bukkit.entity.Player;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.ClientView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mask delivered through Core's packet view, and the own path's corrections from Core's client blocks. */
class CoreViewTest {
  private static final int[][] SIDES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

  @AfterEach
  void ownPath() {
    System.clearProperty("vystormantixray.coreView");
  }

  /** Boots with protection on; on Core's path unless own. */
  private static Harness boot(boolean core) {
    if (core) System.setProperty("vystormantixray.coreView", "true");
    Harness h = Harness.start();
    h.line("antixray on").tick(2);
    return h;
  }

  private static ClientView client(CraftPlayer p) {
    return p.getHandle().connection.connection.client;
  }

  private static boolean hidden(CraftPlayer p, int x, int y, int z) {
    BlockState shown = client(p).blockAt(x, y, z);
    return shown != null && shown != p.getHandle().level().getBlockState(x, y, z);
  }

  /** A hidden ore within 40 blocks of spawn whose neighbour on the given side matches; null when none. */
  private static int[] hiddenOre(CraftPlayer p, int[] side, boolean neighbourAir) {
    ServerLevel l = p.getHandle().level();
    int px = (int) p.getHandle().getX(), pz = (int) p.getHandle().getZ();
    for (int y = 60; y > l.minY() + 1; y--) {
      for (int x = px - 40; x < px + 40; x++) {
        for (int z = pz - 40; z < pz + 40; z++) {
          if (!l.getBlockState(x, y, z).getBlock().name().endsWith("_ore") || !hidden(p, x, y, z)) continue;
          BlockState n = l.getBlockState(x + side[0], y + side[1], z + side[2]);
          if (neighbourAir ? n.isAir() && l.getBlockState(x + side[0], y + 1, z + side[2]).isAir() : n.canOcclude()) return new int[] {x, y, z};
        }
      }
    }
    return null;
  }

  @Test
  void joinedPlayerGetsMaskedChunksThroughCore() {
    try (Harness h = boot(true)) {
      h.expect("masks through Vystorm Core's packet view");
      CraftPlayer p = h.join("alice", "op");
      PacketViewInterface view = VystormCore.get().packages().packetView();
      assertEquals(new HashSet<>(p.getHandle().sentChunkKeys()), view.heldChunks(p));
      h.line("client alice");
      Matcher m = Pattern.compile("valuable (\\d+) in the world, (\\d+) sent").matcher(h.expect("client alice in world:"));
      assertTrue(m.find());
      assertTrue(Integer.parseInt(m.group(2)) * 20 < Integer.parseInt(m.group(1)), m.group());
    }
  }

  @Test
  void movingAndBreakingRevealThroughCore() {
    try (Harness h = boot(true)) {
      CraftPlayer p = h.join("alice", "op");
      int[] o = hiddenOre(p, SIDES[2], false);
      assertNotNull(o);
      h.line("break alice " + o[0] + " " + (o[1] + 1) + " " + o[2]).tick(10);
      assertFalse(hidden(p, o[0], o[1], o[2]), "ore under the broken block still hidden");
      int[] cave = null;
      for (int s = 0; s < 4 && cave == null; s++) {
        int[] side = SIDES[s < 2 ? s : s + 2];
        int[] ore = hiddenOre(p, side, true);
        if (ore != null) cave = new int[] {ore[0], ore[1], ore[2], side[0], side[2]};
      }
      assertNotNull(cave);
      float yaw = (float) Math.toDegrees(Math.atan2(cave[3], -cave[4]));
      h.line("tp alice " + (cave[0] + cave[3] + 0.5) + " " + cave[1] + " " + (cave[2] + cave[4] + 0.5) + " " + yaw + " 40").tick(40);
      assertFalse(hidden(p, cave[0], cave[1], cave[2]), "the ore in the cave wall he looks at is still hidden");
    }
  }

  @Test
  void blockUpdatesAndSpawnsAtHiddenCellsAreDroppedByCore() {
    try (Harness h = boot(true)) {
      CraftPlayer p = h.join("alice", "op");
      int[] o = hiddenOre(p, SIDES[2], false);
      BlockState masked = client(p).blockAt(o[0], o[1], o[2]);
      p.getWorld().getBlockAt(o[0], o[1], o[2]).setType(Material.EMERALD_ORE);
      h.tick(5);
      assertEquals(masked, client(p).blockAt(o[0], o[1], o[2]));
      boolean spawnDropped = false;
      for (Entity e : p.getHandle().level().entities()) {
        int x = (int) Math.floor(e.getX()), y = (int) Math.floor(e.getY()), z = (int) Math.floor(e.getZ());
        if (hidden(p, x, y, z) && !client(p).entities().containsKey(e.getId())) spawnDropped = true;
      }
      assertTrue(spawnDropped, "no entity in hidden cells was kept from the client");
      h.line("antixray stats");
      assertTrue(h.expect("dropped.BlockUpdate=").contains("dropped.AddEntity="));
    }
  }

  @Test
  void statusAndStatsNameTheCorePath() {
    try (Harness h = boot(true)) {
      h.join("alice", "op");
      h.line("antixray status");
      String chunks = h.expect("Chunks:");
      assertTrue(chunks.matches(".*\\d+/\\d+ µs.*"), chunks);
      h.line("antixray stats");
      h.expect("masks through Vystorm Core's packet view (layer vystormantixray:mask)");
      ViewStats s = VystormCore.get().packages().packetView().stats();
      assertTrue(s.counter("chunk.bytesAfter") < s.counter("chunk.bytesBefore"));
      assertEquals("vystormantixray:mask", s.layers().get(0).id());
    }
  }

  @Test
  void ownPathCorrectsFromCoreClientBlocks() {
    try (Harness h = boot(false)) {
      h.expect("keeps its own handlers");
      CraftPlayer p = h.join("alice", "op");
      int[] o = hiddenOre(p, SIDES[2], false);
      VystormCore.get().packages().clientBlocks().place(p, o[0], o[1], o[2], Material.GLASS.createBlockData());
      h.tick(10);
      assertEquals("glass", client(p).blockAt(o[0], o[1], o[2]).getBlock().name());
      h.line("antixray stats");
      h.expect("clientBlocks.corrected=");
    }
  }

  /** A layer that holds each chunk for two polls, writes glass into its lowest corner cell and hides every block update and that cell. */
  static final class Recorder implements ChunkLayer {
    final Map<Long, Integer> polls = new ConcurrentHashMap<>();
    final List<Long> held = new ArrayList<>(), applied = new ArrayList<>(), forgotten = new ArrayList<>();
    final int glass = Block.getId(Blocks.GLASS.defaultBlockState());
    boolean broken;
    String stopped;

    @Override public boolean interested(ViewerRef v, UUID world, int cx, int cz) { return true; }
    @Override public Readiness ready(ViewerRef v, UUID world, int cx, int cz) {
      return polls.merge(key(cx, cz), 1, Integer::sum) > 2 ? Readiness.READY : Readiness.HOLD;
    }
    @Override public void held(ViewerRef v, UUID world, int cx, int cz) { held.add(key(cx, cz)); }
    @Override public void apply(ViewerRef v, ChunkEdit edit) {
      applied.add(key(edit.chunkX(), edit.chunkZ()));
      edit.section(0).set(0, glass);
    }
    @Override public boolean hides(ViewerRef v, UUID world, int x, int y, int z) {
      if (broken) throw new IllegalStateException("broken layer");
      return true;
    }
    @Override public long[] hiddenCells(ViewerRef v, UUID world, int cx, int sectionY, int cz) {
      long[] bits = new long[64];
      bits[0] = 1;
      return cx == 0 ? bits : UNKNOWN;
    }
    @Override public boolean drop(ViewerRef v, ObjectPacket p) { return false; }
    @Override public void clientWorld(ViewerRef v, UUID world, int minY, int sections) { }
    @Override public void clientReset(ViewerRef v) { }
    @Override public void forgotten(ViewerRef v, UUID world, int cx, int cz) { forgotten.add(key(cx, cz)); }
    @Override public void notAttached(ViewerRef v, Player p, String why) { }
    @Override public void stopped(String why) { stopped = why; }

    static long key(int cx, int cz) { return cx & 0xFFFFFFFFL | (long) cz << 32; }
  }

  /** Ticks (in real time, as holds are timed) until the client holds every chunk the server sent. */
  private static void settle(Harness h, PacketViewInterface view, CraftPlayer p) throws InterruptedException {
    for (int i = 0; i < 200 && !view.heldChunks(p).equals(p.getHandle().sentChunkKeys()); i++) {
      Thread.sleep(2);
      h.tick(1);
    }
  }

  @Test
  void viewHoldsEditsFiltersAndFollowsTheClient() throws InterruptedException {
    try (Harness h = Harness.start()) {
      Recorder r = new Recorder();
      PacketViewInterface view = VystormCore.get().packages().packetView();
      ViewLayer layer = view.register(h.plugin, LayerSpec.builder("test:recorder").mask().perViewer().maxHoldMillis(2_000L).build(), r);
      layer.holdMillis(60_000);
      CraftPlayer p = h.join("bob");
      settle(h, view, p);
      Set<Long> held = view.heldChunks(p);
      assertEquals(new HashSet<>(p.getHandle().sentChunkKeys()), held);
      assertEquals(held, new HashSet<>(r.held));
      assertEquals(r.held.size(), r.applied.size());
      ServerLevel l = p.getHandle().level();
      int minY = l.minY();
      assertEquals("glass", client(p).blockAt(0, minY, 0).getBlock().name());
      // a block update is hidden; a section update loses the hidden cell (x0 y0 z0) but keeps the one above it
      l.setBlock(0, minY + 1, 0, Blocks.GOLD_ORE.defaultBlockState());
      h.tick(2);
      assertEquals(l.getBlockState(0, minY + 2, 0), client(p).blockAt(0, minY + 2, 0));
      ShortOpenHashSet cells = new ShortOpenHashSet(new short[] {0, 1});
      p.getHandle().connection.send(new ClientboundSectionBlocksUpdatePacket(SectionPos.of(0, minY >> 4, 0), cells, l.getChunk(0, 0).getSection(0)));
      h.tick(2);
      assertEquals("glass", client(p).blockAt(0, minY, 0).getBlock().name());
      assertEquals("gold_ore", client(p).blockAt(0, minY + 1, 0).getBlock().name());
      assertEquals(2, view.resend(p, List.of(Recorder.key(0, 0), Recorder.key(0, 1), Recorder.key(500, 500))));
      h.line("tp bob 2000 100 2000").tick(40);
      settle(h, view, p);
      assertTrue(r.forgotten.containsAll(held));
      assertEquals(new HashSet<>(p.getHandle().sentChunkKeys()), view.heldChunks(p));
      layer.close();
      int before = r.applied.size();
      h.line("tp bob 0 100 0").tick(40);
      assertEquals(before, r.applied.size());
      // a layer that throws stops the view for everyone
      Recorder b = new Recorder();
      b.broken = true;
      view.register(h.plugin, LayerSpec.builder("test:broken").mask().perViewer().build(), b);
      l.setBlock(0, minY + 1, 0, Blocks.STONE.defaultBlockState());
      assertTrue(b.stopped.contains("broken layer"), b.stopped);
      assertFalse(view.supported());
    }
  }
}
