/*
 * Boots the in-process server with protection on, joins a player and compares what that player's
 * client holds with the server's world. Each test but the last sets a system property before boot
 * to take the Core packet-view path; the last boots on the plug-in's own path. The helpers hidden
 * and hiddenOre find cells where the client's block differs from the world's. The after-each hook
 * clears the property so no later boot inherits the path.
 */
package at.pelnolin.vystormantixray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Vystorm.vystorm_core.VystormCore;
import Vystorm.vystorm_core.packet.PacketViewInterface;
import Vystorm.vystorm_core.packet.view.ViewStats;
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
  /**
   * Face offsets: entries 0 and 1 are plus and minus x, 2 and 3 plus and minus y, 4 and 5 plus and
   * minus z, so SIDES[2] means the block above.
   */
  private static final int[][] SIDES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

  @AfterEach
  void ownPath() {
    // The property is process-wide and boot(false) never clears it, so without this an own-path
    // test after a Core test would boot on Core's path.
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
    // A null client block counts as not hidden; otherwise the states are compared by reference, so
    // any replacement counts, not just one fill block.
    return shown != null && shown != p.getHandle().level().getBlockState(x, y, z);
  }

  /** A hidden ore within 40 blocks of spawn whose neighbour on the given side matches; null when none. */
  private static int[] hiddenOre(CraftPlayer p, int[] side, boolean neighbourAir) {
    ServerLevel l = p.getHandle().level();
    int px = (int) p.getHandle().getX(), pz = (int) p.getHandle().getZ();
    // Scans y from 60 down to two above the world's floor over the 80 by 80 square around the
    // player and returns the first match, so higher ores come first.
    for (int y = 60; y > l.minY() + 1; y--) {
      for (int x = px - 40; x < px + 40; x++) {
        for (int z = pz - 40; z < pz + 40; z++) {
          if (!l.getBlockState(x, y, z).getBlock().name().endsWith("_ore") || !hidden(p, x, y, z)) continue;
          BlockState n = l.getBlockState(x + side[0], y + side[1], z + side[2]);
          // With neighbourAir, both the neighbour and the cell above it must be air; otherwise the
          // neighbour must occlude.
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
      // Group 1 is valuable blocks in the world, group 2 those sent; sent times 20 below world
      // means under 5%, e.g. 1000 in the world allows at most 49 sent.
      assertTrue(Integer.parseInt(m.group(2)) * 20 < Integer.parseInt(m.group(1)), m.group());
    }
  }

  @Test
  void movingAndBreakingRevealThroughCore() {
    try (Harness h = boot(true)) {
      CraftPlayer p = h.join("alice", "op");
      // The ore has an occluding block above it, so breaking the block at y + 1 exposes it.
      int[] o = hiddenOre(p, SIDES[2], false);
      assertNotNull(o);
      h.line("break alice " + o[0] + " " + (o[1] + 1) + " " + o[2]).tick(10);
      assertFalse(hidden(p, o[0], o[1], o[2]), "ore under the broken block still hidden");
      int[] cave = null;
      for (int s = 0; s < 4 && cave == null; s++) {
        // s 0..3 pick SIDES 0, 1, 4 and 5, the four horizontal sides; the first side with a match
        // wins.
        int[] side = SIDES[s < 2 ? s : s + 2];
        int[] ore = hiddenOre(p, side, true);
        if (ore != null) cave = new int[] {ore[0], ore[1], ore[2], side[0], side[2]};
      }
      assertNotNull(cave);
      // Yaw turns the player in the air neighbour back toward the ore: side (1,0,0) gives 90,
      // facing minus x; side (0,0,1) gives 180, facing minus z.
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
      // The client keeps its masked state after the server sets emerald ore, so the block update
      // to the hidden cell never reached it.
      assertEquals(masked, client(p).blockAt(o[0], o[1], o[2]));
      boolean spawnDropped = false;
      for (Entity e : p.getHandle().level().entities()) {
        int x = (int) Math.floor(e.getX()), y = (int) Math.floor(e.getY()), z = (int) Math.floor(e.getZ());
        // One entity in a hidden cell that the client's entity map lacks is enough.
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
      // Masking must leave fewer chunk bytes than it was given.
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
      // On the own path, a block Core places for the client at a hidden ore must reach it
      // unchanged after ten ticks.
      assertEquals("glass", client(p).blockAt(o[0], o[1], o[2]).getBlock().name());
      h.line("antixray stats");
      h.expect("clientBlocks.corrected=");
    }
  }
}
