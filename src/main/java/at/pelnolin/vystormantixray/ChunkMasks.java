/*
 * Holds the per-chunk steps of masking, kept static and stateless, with all state in the Engine,
 * the Viewer and the WorldMasks passed in. decide builds the mask for one chunk and viewer. It
 * starts from the base build or a fail-closed mask, widens it by trees, rooms and the viewer's
 * memory, and files the result in the viewer's layer or in a detached chunk. The Decision it
 * returns is handed to written once the chunk has been sent. written stores the masks and
 * schedules rebuilds for fail-closed or incomplete chunks. forgotten, worldChanged and reset pass
 * the viewer's chunks to the engine's memory before clearing its state.
 */
package at.pelnolin.vystormantixray;

import Vystorm.vystorm_core.survey.ChunkSurvey;

import at.pelnolin.vystormantixray.mask.MaskBuilder;
import at.pelnolin.vystormantixray.mask.Terrain;
import at.pelnolin.vystormantixray.mask.ViewChunk;
import at.pelnolin.vystormantixray.mask.ViewerState;
import at.pelnolin.vystormantixray.reveal.SeenMemory;

import java.util.UUID;

/**
 * The per-chunk steps of masking: deciding what a chunk shows
 * ({@link #decide}) and recording what was sent ({@link #written}).
 */
public final class ChunkMasks {
  private ChunkMasks() {}

  /**
   * What a decided chunk will be sent: the world's masks, the base
   * build, the terrain columns, the viewer's chunk and whether the
   * viewer is in that world.
   *
   * @param failClosed no base build was available for the chunk
   * @param masks      the masks of the chunk's world
   */
  public record Decision(WorldMasks masks, MaskBuilder.Result base, boolean failClosed,
      Terrain.Columns cols, ViewChunk chunk, boolean sameWorld) {
    /**
     * Null when the chunk was decided without terrain columns.
     */
    public int[] ground() { return cols == null ? null : cols.ground(); }
  }

  /**
   * Decide what one chunk shows: the base build (or a fail-closed mask
   * when there is none), widened by terrain, rooms and what this viewer
   * has seen before, and record it in the viewer's layer when the viewer
   * is in that world.
   *
   * <p>{@code heightmapTops} is lazy: it is only asked when there is no
   * base build and no terrain columns.
   */
  public static Decision decide(Engine engine, Viewer v, WorldMasks wm, UUID world, int cx, int cz,
      Terrain.Sections real, Terrain.Columns cols, java.util.function.Supplier<int[]> heightmapTops) {
    MaskBuilder.Result base = wm.base(cx, cz);
    // A chunk with no base build yet is masked fail-closed instead of being sent unmasked.
    boolean failClosed = base == null;
    int minY = wm.minY();
    int sections = wm.sections();
    long[][] shown;
    if (failClosed) {
      // No base build: fall back to a mask from the surface heights.
      shown = MaskBuilder.failClosed(
          cols != null ? cols.topsAbsolute(minY) : heightmapTops.get(), minY, sections);
    } else if (cols != null) {
      // Trees widen only a real base build; a fail-closed mask is not passed through them.
      shown = Terrain.trees(base.shown(), cols.top(), cols.roof());
    } else {
      shown = base.shown();
    }
    // Rooms run on both base and fail-closed masks, but only when terrain columns exist.
    if (cols != null) {
      // Rooms may ask neighbouring chunks to be resent.
      shown = wm.rooms(cx, cz, shown, cols, real, engine.tables.passes(),
          (nx, nz) -> engine.resend(wm.world(), nx, nz));
    }
    // Add what this viewer has seen of this build before; only for
    // masked viewers that do not see everything anyway.
    ChunkSurvey rec = failClosed ? null : wm.record(cx, cz);
    SeenMemory memory = engine.memory;
    if (memory != null && rec != null && v.masked && !v.revealAll) {
      var seen = memory.lookup(v.id, world, cx, cz, WorldMasks.memoryKey(rec),
          rec.ruleHash(), wm.neighbourHashes(cx, cz),
          engine.edits.lastAround(world, cx, cz), System.currentTimeMillis());
      if (seen != null) {
        // Combined with OR, so memory can only add shown cells and never hides what the build
        // shows.
        shown = MaskBuilder.or(shown, seen.asMask(sections));
        engine.stats.inc("chunksFromMemory");
      }
    }
    ViewerState.Layer layer = v.state.layer();
    // A chunk that is decided no longer counts as retried; the isEmpty check skips building the
    // key in the common case.
    if (!v.retried.isEmpty()) v.retried.remove(ViewerState.key(cx, cz));
    // A chunk of another world, or of a layer with another height, is
    // not kept in the viewer's layer.
    ViewChunk vc;
    // sameWorld in the Decision tests only the world. A chunk of the right world but a layer of
    // another height is detached here, yet written still counts it as sent to the viewer.
    if (world.equals(layer.world()) && layer.sections() == sections) {
      vc = layer.sent(cx, cz, shown, failClosed);
      if (rec != null) {
        vc.survey(WorldMasks.memoryKey(rec), rec.ruleHash(), wm.neighbourHashes(cx, cz));
      }
    } else {
      vc = ViewChunk.detached(sections, shown, failClosed);
      engine.stats.inc("chunksOtherWorld");
    }
    return new Decision(wm, base, failClosed, cols, vc, world.equals(layer.world()));
  }

  /**
   * Record a chunk after it was written: the layer masks and floor
   * plane, the viewer's sent cells while it is in that world, a want
   * for a fail-closed chunk, dirty marks for incomplete chunks, and
   * metrics.
   */
  public static void written(Engine engine, Viewer v, Decision d, int cx, int cz,
      int[] floorCells, int[] floorIds, int floors) {
    // The masks are stored whether the chunk sits in the layer or is detached.
    d.chunk().masks(d.masks().fill(), floorCells, floorIds, floors);
    if (d.sameWorld()) {
      v.cells.chunkSent(cx, cz);
      d.chunk().coverSent();
    }
    // A fail-closed chunk is wanted and marked dirty so that it is built and resent; a base build
    // with missing neighbours is only marked dirty.
    if (d.failClosed()) {
      engine.want(d.masks().world(), cx, cz);
      engine.stats.inc("chunksFailClosed");
      engine.dirty(d.masks().world(), cx, cz);
    } else if (d.base().missing() != 0) {
      engine.stats.inc("chunksWithMissingNeighbour");
      engine.dirty(d.masks().world(), cx, cz);
    }
    engine.stats.inc("chunksMasked");
  }

  /**
   * The viewer is gone from the chunk: remember it, then forget the
   * chunk's state and cells.
   */
  public static void forgotten(Engine engine, Viewer v, int cx, int cz) {
    // remember runs first, while the chunk's state and cells still exist.
    engine.remember(v, cx, cz);
    v.state.forget(cx, cz);
    v.cells.forget(cx, cz);
  }

  /**
   * The viewer crosses into another world: remember its chunks and
   * clear its retries and cells.
   */
  public static void worldChanged(Engine engine, Viewer v) {
    engine.rememberAll(v);
    v.retried.clear();
    v.cells.clear();
  }

  /** Whether this block state counts as an opener in the terrain tables. */
  public static boolean opens(Engine engine, int state) {
    // Always false when there are no terrain tables; opener is then never asked.
    return engine.tables.hasTerrain() && engine.tables.opener(state);
  }

  /** Forget everything a viewer knows and is sent. */
  public static void reset(Engine engine, Viewer v) {
    // Unlike worldChanged, this also clears the layer state, but leaves the retries alone.
    engine.rememberAll(v);
    v.state.clear();
    v.cells.clear();
  }
}
