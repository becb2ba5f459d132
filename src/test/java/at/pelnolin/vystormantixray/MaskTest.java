package at.pelnolin.vystormantixray;

import static org.junit.jupiter.api.Assertions.*;

import Vystorm.vystorm_core.CoreApi;
import at.pelnolin.vystormantixray.api.AntiXrayView;
import at.pelnolin.vystormantixray.mask.Cells;
import io.netty.buffer.Unpooled;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

/**
 * The masking jobs on the stand-in world (fixed seed): alice spawns at 8 66 8; a sealed cave at -16 -37 -8 has gold
 * ore in its wall at -16 -37 -7; iron ore at -13 62 22 lies in the wall of a cave open to the sky; a chest at
 * 15 38 -5 lights the sealed cave around it; a bat hangs in a sealed cave at 17.5 -46 0.5.
 */
class MaskTest {

  /** Boots with protection on and alice (op) joined, her chunks arrived. */
  static Harness on() {
    Harness h = Harness.start();
    h.line("antixray on").join("alice", "op");
    h.since();
    return h;
  }

  /** Whether alice's client shows the world's own block at the cell (from the {@code client} line). */
  static boolean real(Harness h, int x, int y, int z) {
    String l = h.line("client alice " + x + " " + y + " " + z).expect("client alice at");
    return l.split("shows ")[1].split(", light")[0].equals(l.split("world has ")[1].split(", light")[0]);
  }

  /** Lets a second pass (the reveal search runs on worker threads). */
  static void wait(Harness h) throws InterruptedException {
    for (int i = 0; i < 40; i++) {
      h.tick(1);
      Thread.sleep(25);
    }
  }

  /** The plug-in's running FullMode (held privately by its view service). */
  static FullMode full() throws ReflectiveOperationException {
    var f = ViewService.class.getDeclaredField("plugin");
    f.setAccessible(true);
    return (FullMode) f.get(Bukkit.getServicesManager().load(AntiXrayView.class));
  }

  @Test
  void joinedPlayersChunksComeMasked() {
    try (Harness h = on()) {
      String all = h.line("client alice").expect("client alice in world: 81 chunks");
      int world = Integer.parseInt(all.split("valuable ")[1].split(" ")[0]), sent = Integer.parseInt(all.split("world, ")[1].split(" ")[0]);
      assertTrue(sent > 0 && sent * 100 < world, all);
      assertFalse(real(h, -16, -37, -7), "buried gold ore is sent as fill");
      assertTrue(real(h, -13, 62, 22), "ore in the wall of a cave open to the sky stays");
      h.line("client alice").expect("chunk 0 -1: valuable");
      assertTrue(h.line("client alice 15 38 -5").expect("at 15 38 -5").contains("shows minecraft:stone, light sky 0 block 0; world has minecraft:chest"));
      assertTrue(h.line("client alice 15 39 -5").expect("at 15 39 -5").contains("light sky 0 block 0; world has minecraft:air, light sky 0 block 4"));
    }
  }

  @Test
  void movingIntoACaveRevealsItAndShowsItsBat() throws Exception {
    try (Harness h = on()) {
      var view = ((org.bukkit.craftbukkit.entity.CraftPlayer) Bukkit.getPlayerExact("alice")).getHandle().connection.connection.client;
      var bat = ((org.bukkit.craftbukkit.CraftWorld) Bukkit.getWorld("world")).getHandle().entities().stream()
          .filter(e -> e.getX() == 17.5 && e.getY() == -46).findFirst().orElseThrow();
      assertFalse(view.entities().containsKey(bat.getId()), "the bat in a hidden cave is hidden");
      assertFalse(real(h, -15, -24, -13));
      h.line("tp alice -15.5 -24 -14.5 0 30");
      wait(h);
      assertTrue(real(h, -15, -24, -13));
      h.line("tp alice 17.5 -46 0.5 0 0");
      wait(h);
      assertTrue(view.entities().containsKey(bat.getId()), "shown once its cave is seen");
    }
  }

  @Test
  void anotherPluginAsksTheViewService() {
    try (Harness h = on()) {
      AntiXrayView view = Bukkit.getServicesManager().load(AntiXrayView.class);
      var states = CoreApi.api().orElseThrow().blocks().states();
      int deepslate = states.id(Material.DEEPSLATE.createBlockData()), diamond = states.id(Material.DIAMOND_ORE.createBlockData());
      World world = Bukkit.getWorld("world");
      Player alice = Bukkit.getPlayerExact("alice"), bob = h.join("bob");
      h.line("antixray see bob on").line("fill world -16 -37 -7 -16 -37 -7 diamond_ore").tick(40);
      assertTrue(view.hides(alice, world));
      assertEquals(deepslate, view.shownSection(alice, world, -1, -37 >> 4, -1)[Cells.index(-16, -37, -7)], "the fill at the buried ore");
      assertFalse(view.hides(bob, world));
      assertNull(view.shownSection(bob, world, -1, -37 >> 4, -1));
      // Iron ore in the wall of a cave open to the sky is shown; the plug-in restoring diamond ore there tells first.
      assertTrue(real(h, -13, 62, 22));
      view.restoring(world, -13 >> 4, 22 >> 4, 1, new int[] {-13}, new int[] {62}, new int[] {22}, new int[] {diamond});
      world.getBlockAt(-13, 62, 22).setType(Material.DIAMOND_ORE);
      h.tick(10);
      assertEquals(states.id(Material.STONE.createBlockData()), view.shownSection(alice, world, -13 >> 4, 62 >> 4, 22 >> 4)[Cells.index(-13, 62, 22)]);
      assertFalse(real(h, -13, 62, 22), "the restored cell is kept hidden");
    }
  }

  @Test
  void breakingExplodingPlacingAndFillingReveal() throws Exception {
    try (Harness h = on()) {
      assertFalse(real(h, 8, 64, 8) || real(h, 5, 64, 4) || real(h, 12, 63, 12));
      h.line("break alice 8 65 8").tick(5);
      assertTrue(real(h, 8, 64, 8), "the dirt under the broken grass");
      h.line("explode world 12 66 12 2").tick(10);
      assertTrue(real(h, 12, 63, 12), "the crater's floor");
      h.line("fill world 4 62 4 4 66 4 air").tick(10);
      assertTrue(real(h, 5, 64, 4), "the wall of the filled shaft");
      h.line("tp alice -15.5 -24 -14.5 0 30");
      wait(h);
      h.line("fill world -16 -22 -14 -16 -14 -14 air");
      wait(h);
      assertTrue(real(h, -16, -16, -14), "a shaft filled up out of the cave he stands in");
      {
        long before = full().engine().edits.lastAround(Bukkit.getWorld("world").getUID(), 40 >> 4, 40 >> 4);
        h.line("place alice 40 70 40 stone");
        assertTrue(full().engine().edits.lastAround(Bukkit.getWorld("world").getUID(), 40 >> 4, 40 >> 4) > before, "the edit is marked");
      }
    }
  }

  /** Sets a key that Core's editor does not offer and has the plug-in reload (through an editor change). */
  static void config(Harness h, String path, int value) {
    h.plugin.getConfig().set(path, value);
    h.plugin.saveConfig();
    h.line("vconfig VystormAntiXray memory.enabled true");
  }

  @Test
  void aPlayerKeptInHiddenCellsIsRescued() throws Exception {
    try (Harness h = on()) {
      config(h, "stuck-check.seconds", 1);
      // The stuck check runs every ten ticks, the first of them on the tick after on(): there alice is in one
      // hidden cave, ten ticks and a second later in another one that no search has reached yet.
      h.line("tp alice -15.5 -24 -14.5").tick(1);
      Thread.sleep(1000);
      h.tick(9).line("tp alice -15.5 -36 -7.5").tick(1);
      h.expect("alice stood in cells his client had as stone for 1 s at world -16 -36 -8");
      h.tick(5);
      assertTrue(real(h, -16, -37, -5), "gold ore in solid rock beside him, out of any search's reach");
    }
  }

  @Test
  void seeForOneselfAndAnother() {
    try (Harness h = on()) {
      h.line("as alice antixray see on").expect("[alice] You now see the real world for 30 minutes.");
      h.expect("[alice action bar] Real world on: 30 min left");
      h.tick(40);
      assertTrue(real(h, -16, -37, -7));
      h.line("as alice antixray see renew").expect("[alice] You now see the real world for 30 minutes.");
      h.line("as alice antixray see off").expect("[alice] You see the masked world again.");
      h.tick(40);
      assertFalse(real(h, -16, -37, -7));
      h.join("bob");
      h.line("as bob antixray see alice on").expect("[bob] ");
      h.line("antixray see bob on").expect("bob now sees the real world for 30 minutes.");
      h.line("antixray see bob off").expect("bob sees the masked world again.");
    }
  }

  @Test
  void seeEndsAtItsTimeLimit() throws Exception {
    try (Harness h = on()) {
      config(h, "see.max-minutes", 1);
      h.line("as alice antixray see on").expect("[alice] You now see the real world for 1 minutes.");
      // The limit is a minute of wall time: a start a minute back, given to the plug-in's toggles, stands in for it.
      full().see.renew(Bukkit.getPlayerExact("alice").getUniqueId(), "alice", System.currentTimeMillis() - 60_000);
      h.tick(40).expect("[alice] Your view of the real world ended after 1 minutes.");
      h.tick(40);
      assertFalse(real(h, -16, -37, -7), "masked again");
    }
  }

  @Test
  void revealAllResetAndForget() {
    try (Harness h = on()) {
      h.join("bob");
      h.line("as alice antixray reveal-all bob").expect("To go ahead: /antixray reveal-all bob confirm");
      h.line("antixray reveal-all alice confirm").expect("Everything is revealed to alice (81 chunks sent again)");
      h.tick(40);
      assertTrue(real(h, -16, -37, -7));
      h.line("antixray reset alice").expect("The mask of alice was built anew and 81 chunks were sent again.");
      h.tick(40);
      assertFalse(real(h, -16, -37, -7));
      h.line("antixray forget alice").expect("Forgot what alice was shown.");
      h.line("as alice antixray forget all").expect("To go ahead: /antixray forget all confirm");
      h.line("as alice antixray forget all confirm").expect("players were shown.");
      h.line("antixray prepare 64").tick(20).expect("Survey of world: ");
    }
  }

  @Test
  void seenMemoryIsWrittenOnQuitAndStopAndUsedAgain() throws Exception {
    try (Harness h = on()) {
      h.line("tp alice -15.5 -24 -14.5 0 30");
      wait(h);
      h.line("tp alice 8.5 66 8.5").line("quit alice");
      wait(h);
      Path seen = h.plugin.getDataFolder().toPath().resolve("seen");
      assertTrue(Files.list(seen).anyMatch(f -> !f.endsWith("edits.bin")), "alice's memory file");
      h.join("alice", "op");
      assertTrue(real(h, -15, -24, -13), "the cave comes from memory");
      try (Harness again = h.restart()) {
        again.line("antixray status").join("alice", "op");
        assertTrue(real(again, -15, -24, -13));
        again.line("antixray status").expect("chunks sent from memory");
      }
    }
  }

  @Test
  void aWorldSwitchedOffOrOnResendsItsChunks() {
    try (Harness h = on()) {
      h.line("antixray world world off").tick(40);
      assertTrue(real(h, -16, -37, -7), "chunks sent again unmasked");
      h.line("antixray world world on").tick(40);
      assertFalse(real(h, -16, -37, -7), "and masked again");
    }
  }

  @Test
  void aLiveFailureSwitchesOffAndUnmasks() {
    // On the own path an unreadable chunk is only dropped (the self-test runs again and passes); Core's packet
    // view stops on it, which the plug-in takes as a live failure.
    System.setProperty("vystormantixray.coreView", "true");
    try (Harness h = on()) {
      byte[] body = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 127, 0, 0, 0, 0, 0, 0, 0}; // x, z, no heightmap, a 1-byte section buffer
      var bad = ClientboundLevelChunkWithLightPacket.STREAM_CODEC.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(body)));
      ((CraftPlayer) Bukkit.getPlayerExact("alice")).getHandle().connection.send(bad);
      h.tick(40).expect("Anti-xray is OFF: switched itself off: Vystorm Core's packet view switched itself off");
      h.expect("[alice] Anti-xray switched itself off after an error");
      assertTrue(real(h, -16, -37, -7));
    } finally {
      System.clearProperty("vystormantixray.coreView");
    }
  }
}
