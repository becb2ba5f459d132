/*
 * Drains each masked viewer's queued client-cell questions once per tick, asks Vystorm Core for
 * the block state the viewer's client shows at each cell, and posts the answers back to that
 * viewer's cells. Unknown blocks are answered with -1.
 */
package at.pelnolin.vystormantixray;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.packet.ClientBlocksInterface;

import at.pelnolin.vystormantixray.mask.ClientCells;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/**
 * Asks Vystorm Core which blocks a masked viewer's client shows at its
 * queued cells, within a budget per tick. Questions of offline or
 * unmasked viewers are dropped. After the first failure the hook stays
 * off until the next start.
 */
final class ClientBlocksHook {
  /** One tick's answer budget per viewer. */
  static final int PER_VIEWER = 8192;

  /**
   * The pass limit across all viewers. For example, four viewers with full queues take 8192 each
   * and use up all 32768, so a fifth waits for a later tick.
   */
  static final int TOTAL = 32768;

  private final ClientBlocksInterface blocks;

  private final ToIntFunction<BlockData> ids;

  private final Stats stats;

  private final Consumer<String> warn;

  /**
   * Set on the first failure and never cleared, so every later tick returns at once.
   */
  private boolean failed;

  ClientBlocksHook(API core, ToIntFunction<BlockData> ids, Stats stats, Consumer<String> warn) {
    this.blocks = core.packages().clientBlocks();
    this.ids = ids;
    this.stats = stats;
    this.warn = warn;
  }

  /** Ask this tick's questions and post the answers to each viewer. */
  void tick(Collection<Viewer> viewers) {
    if (failed) return;
    int total = TOTAL;
    for (Viewer v : viewers) {
      if (total <= 0) break;
      Player player = v.player;
      if (player == null || !v.cells.on() || v.cells.waiting() == 0) continue;
      // Questions of offline or unmasked viewers are drained without asking, so their queues never
      // build up.
      if (!player.isOnline() || !v.masked) {
        v.cells.takeQuestions(Integer.MAX_VALUE);
        continue;
      }
      // At most the per-viewer limit or what is left of the pass. For example, with 5000 left only
      // 5000 are taken.
      long[] cells = v.cells.takeQuestions(Math.min(PER_VIEWER, total));
      if (cells.length == 0) continue;
      total -= cells.length;
      try {
        UUID world = player.getWorld().getUID();
        int[] states = new int[cells.length];
        boolean any = false;
        for (int i = 0; i < cells.length; i++) {
          long k = cells[i];
          Optional<BlockData> shown = blocks.shown(player,
              ClientCells.x(k), ClientCells.y(k), ClientCells.z(k));
          // NONE marks a cell whose shown block is unknown; any tells post whether at least one real
          // answer came back.
          states[i] = shown.isPresent() ? ids.applyAsInt(shown.get()) : ClientCells.NONE;
          if (states[i] >= 0) any = true;
        }
        stats.add("clientBlocks.asked", cells.length);
        v.cells.post(new ClientCells.Answers(world, cells, states), any);
      } catch (RuntimeException | LinkageError e) {
        failed = true;
        warn.accept("Anti-xray: Vystorm Core's client blocks could not be asked ("
            + e + "); preview blocks of other plugins below the ground stay hidden until the next start.");
        return;
      }
    }
  }
}
