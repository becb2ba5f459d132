/*
 * Turns queued reveal items into packets on the viewer's sink. Each item's cells are checked
 * against the viewer's layer and the loaded chunk, and kept only if the ViewChunk lets them
 * through. Each kept section goes out as a section update, then each touched chunk gets the block
 * entities of its sent cells and one light update. Light is either sent at once or parked in the
 * viewer's light-later list, stamped with the tick last given to tick(), and flushLight later
 * sends what is due. correct() re-sends given cells without asking the ViewChunk, and resend()
 * sends a whole chunk.
 */
package at.pelnolin.vystormantixray.platform;

import at.pelnolin.vystormantixray.Stats;
import at.pelnolin.vystormantixray.Viewer;
import at.pelnolin.vystormantixray.mask.Cells;
import at.pelnolin.vystormantixray.reveal.RevealQueue;
import at.pelnolin.vystormantixray.reveal.RevealSearch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.World;

/**
 * Sends revealed cells to a viewer: a section update per chunk-section, the block-entity
 * packets for the revealed cells, and one light update per chunk covering every section
 * of it revealed in the batch.
 */
public final class Sender {
    /** Time of the last block edit around a chunk, in epoch millis. */
    public interface Edits {
        long lastAround(UUID world, int cx, int cz);
    }

    private final Nms nms;
    private final Stats stats;
    private final Edits edits;
    /** Current tick, stamped into light-later entries. */
    private long tick;

    public Sender(Nms nms, Stats stats) {
        // The two-argument constructor plugs in an Edits that answers 0 for every chunk.
        this(nms, stats, (w, x, z) -> 0L);
    }

    public Sender(Nms nms, Stats stats, Edits edits) {
        this.nms = nms;
        this.stats = stats;
        this.edits = edits;
    }

    /** Record the tick stamped into light-later schedules. */
    public void tick(long now) {
        // Until this is first called, entries parked by light() carry tick 0.
        this.tick = now;
    }

    /**
     * Send the light data for the given sections now - unless they follow a change or the
     * area was edited recently; then they wait in the viewer's light-later list (released
     * by {@link #flushLight}).
     * @param afterChange the sections follow a change, so their light always waits
     * @return whether the packet was sent now
     */
    private boolean light(Viewer v, World w, Object level, int cx, int cz, java.util.BitSet sections, boolean afterChange) {
        // Sending now needs both a non-change batch and LightLater.recent answering false for the
        // last edit near the chunk; either condition alone parks the light.
        if (!afterChange
                && !at.pelnolin.vystormantixray.reveal.LightLater.recent(edits.lastAround(w.getUID(), cx, cz),
                        System.currentTimeMillis())) {
            // The same section set is passed as both masks of the light update.
            v.sink.accept(nms.lightUpdate(level, cx, cz, sections, sections));
            return true;
        }
        // A false return tells send() not to count a packet for this chunk.
        v.lightLater.add(cx, cz, sections, tick);
        stats.inc("lightLater");
        return false;
    }

    /**
     * Send the light data of the viewer's waiting chunks that are due, for those still
     * held by the viewer's layer and loaded.
     * @return packets sent
     */
    public int flushLight(Viewer v, World w) {
        // An empty list returns before due() is asked.
        if (v.lightLater.size() == 0) return 0;
        java.util.List<at.pelnolin.vystormantixray.reveal.LightLater.Due> due =
                v.lightLater.due(tick);
        if (due.isEmpty()) return 0;
        at.pelnolin.vystormantixray.mask.ViewerState.Layer layer = v.state.layer();
        // the viewer's layer is in another world now: what waits is dropped
        if (!w.getUID().equals(layer.world())) {
            // Everything waiting is cleared, not just the due entries.
            v.lightLater.clear();
            return 0;
        }
        Object level = nms.level(w);
        int n = 0;
        for (at.pelnolin.vystormantixray.reveal.LightLater.Due d : due) {
            // the layer no longer holds the chunk
            if (layer.chunk(d.cx(), d.cz()) == null) continue;
            // the chunk is not loaded
            if (nms.chunkNow(level, d.cx(), d.cz()) == null) continue;
            v.sink.accept(nms.lightUpdate(level, d.cx(), d.cz(), d.sections(), d.sections()));
            n++;
        }
        stats.add("lightLaterSent", n);
        return n;
    }

    /** Send the revealed cells to the viewer. @return bytes the packets occupied. */
    public long send(Viewer v, World w, List<RevealQueue.Item> items, String why) {
        if (items.isEmpty()) return 0;
        long t0 = System.nanoTime();
        at.pelnolin.vystormantixray.mask.ViewerState.Layer layer = v.state.layer();
        // cells of another world than the viewer's layer are skipped
        if (!w.getUID().equals(layer.world())) {
            stats.inc("revealSkippedOtherWorld");
            return 0;
        }
        Object level = nms.level(w);
        // Section indices are relative to the layer's lowest section: with minY = -64, (minY >> 4)
        // is -4, so sec 5 is sent as absolute section Y 1.
        int minY = layer.minY();
        // per chunk: the sections that need light, and the sent cells per section for
        // picking their block entities
        Map<Long, java.util.BitSet> light = new HashMap<>();
        // Per chunk, an array indexed by section; each entry is a 64-long bit set of the section's
        // 4096 cells, or null when no cell of that section was sent.
        Map<Long, long[][]> blockEntityCells = new HashMap<>();
        long bytes = 0;
        int cellsSent = 0;
        int packets = 0;
        for (RevealQueue.Item it : items) {
            if (it.cells() == null) {
                // item without cells: only its pairs are recorded
                for (RevealSearch.Pair p : it.pairs()) {
                    at.pelnolin.vystormantixray.mask.ViewChunk vc = layer.chunk(p.cx(), p.cz());
                    if (vc != null) vc.addPair(at.pelnolin.vystormantixray.mask.ViewChunk.pair(p.section(), p.room()));
                }
                continue;
            }
            // The item's packed section key gives the chunk coordinates and the section index
            // inside the chunk.
            int cx = RevealSearch.sectionX(it.section());
            int cz = RevealSearch.sectionZ(it.section());
            int sec = RevealSearch.sectionIndex(it.section());
            at.pelnolin.vystormantixray.mask.ViewChunk vc = layer.chunk(cx, cz);
            if (vc == null) {
                // the viewer's layer does not hold this chunk
                stats.inc("revealSkippedNotHeld");
                continue;
            }
            Object lc = nms.chunkNow(level, cx, cz);
            if (lc == null) {
                stats.inc("revealSkippedNotLoaded");
                continue;
            }
            // the cells that are not guarded and that reveal() accepts
            int[] cells = new int[it.count()];
            int n = 0;
            // Because of the short-circuit, reveal() is only called for set cells that are not
            // guarded, so guarded cells never change the ViewChunk's state.
            for (int k = 0; k < 4096; k++) {
                if (Cells.bit(it.cells(), k) && !vc.guarded(sec, k) && vc.reveal(sec, k))
                    cells[n++] = k;
            }
            // the pairs are recorded even when no cell is sent
            for (RevealSearch.Pair p : it.pairs()) {
                vc.addPair(at.pelnolin.vystormantixray.mask.ViewChunk.pair(p.section(), p.room()));
            }
            // An item whose cells were all refused still had its pairs recorded above, but adds no
            // packet, bytes or light.
            if (n == 0) continue;
            if (n < cells.length) cells = java.util.Arrays.copyOf(cells, n);
            v.sink.accept(nms.sectionUpdate(lc, cx, (minY >> 4) + sec, cz, sec, cells));
            packets++;
            cellsSent += n;
            // The byte total adds the item's own bytes() figure, and only for items that sent at
            // least one cell.
            bytes += it.bytes();
            long ck = at.pelnolin.vystormantixray.mask.ViewerState.key(cx, cz);
            // Light bits are offset by one from section indices: sec 0 sets bit 1 and sec 3 sets
            // bit 4.
            light.computeIfAbsent(ck, k -> new java.util.BitSet()).set(sec + 1);
            // The array gets one slot per section of the ViewChunk, so be[sec] stays in range as
            // long as sec is below vc.sections().
            long[][] be = blockEntityCells.computeIfAbsent(ck, k -> new long[vc.sections()][]);
            if (be[sec] == null) be[sec] = new long[Cells.WORDS];
            for (int k : cells) Cells.set(be[sec], k);
        }

        int bePackets = 0;
        // Only chunks that sent at least one cell appear here; HashMap order means chunks are
        // visited in no fixed order.
        for (Map.Entry<Long, java.util.BitSet> e : light.entrySet()) {
            int cx = at.pelnolin.vystormantixray.mask.ViewerState.keyX(e.getKey());
            int cz = at.pelnolin.vystormantixray.mask.ViewerState.keyZ(e.getKey());
            Object lc = nms.chunkNow(level, cx, cz);
            // If the chunk was unloaded since its section updates went out, neither block entities
            // nor light are sent for it.
            if (lc == null) continue;
            long[][] be = blockEntityCells.get(e.getKey());
            // the block entities of the revealed cells
            for (Object pk : nms.blockEntityPackets(lc,
                    pos -> {
                        // The block's absolute Y is mapped back to a section index. With minY =
                        // -64, y = -60 gives 4 >> 4 = 0, and y = -65 gives -1 >> 4 = -1, which the
                        // range check rejects.
                        int s = (pos[1] - minY) >> 4;
                        return s >= 0 && s < be.length && be[s] != null
                                && Cells.bit(be[s], Cells.index(pos[0], pos[1], pos[2]));
        })) {
                v.sink.accept(pk);
                bePackets++;
            }
            // after a dig the light always waits, see light()
            if (light(v, w, level, cx, cz, e.getValue(), "dig".equals(why))) packets++;
        }
        // The batch counter is split by the why string, so each caller reason gets its own stat.
        stats.inc("revealBatches." + why);
        stats.add("revealCells", cellsSent);
        stats.add("revealPackets", packets);
        stats.add("revealBlockEntities", bePackets);
        stats.add("revealBytes", bytes);
        stats.sample("revealCellsPerBatch", cellsSent);
        // time spent in this call
        stats.sample("revealMainMillis", (System.nanoTime() - t0) / 1e6);
        return bytes;
    }

    /**
     * Corrections: re-send the given cells (per section) from the current chunk data,
     * plus their block entities and light.
     * @return cells sent
     */
    public int correct(Viewer v, World w, int cx, int cz, long[][] added) {
        at.pelnolin.vystormantixray.mask.ViewerState.Layer layer = v.state.layer();
        // Unlike send(), a wrong world or an unloaded chunk returns 0 without touching any stats.
        if (!w.getUID().equals(layer.world())) return 0;
        Object level = nms.level(w);
        Object lc = nms.chunkNow(level, cx, cz);
        if (lc == null) return 0;
        int minY = layer.minY();
        int n = 0;
        java.util.BitSet light = new java.util.BitSet();
        for (int sec = 0; sec < added.length; sec++) {
            if (added[sec] == null || Cells.isNone(added[sec])) continue;
            // The array is sized exactly from the count, so no trimming is needed.
            int[] cells = new int[Cells.count(added[sec])];
            int l = 0;
            // Every set bit is sent: no guarded() or reveal() check is made here.
            for (int k = 0; k < 4096; k++) if (Cells.bit(added[sec], k)) cells[l++] = k;
            v.sink.accept(nms.sectionUpdate(lc, cx, (minY >> 4) + sec, cz, sec, cells));
            // Same one-section offset as in send(): section sec sets light bit sec + 1.
            light.set(sec + 1);
            n += cells.length;
        }
        // Block entities and light are only sent when at least one section had cells.
        if (!light.isEmpty()) {
            for (Object pk : nms.blockEntityPackets(lc, pos -> {
                int s = (pos[1] - minY) >> 4;
                    return s >= 0 && s < added.length && added[s] != null
                            && Cells.bit(added[s], Cells.index(pos[0], pos[1], pos[2]));
                })) {
                v.sink.accept(pk);
            }
            // Corrections never count as following a change, so the light is sent now unless the
            // area was edited recently; the result is not used.
            light(v, w, level, cx, cz, light, false);
        }
        stats.add("correctionCells", n);
        return n;
    }

    /**
     * Sends the whole chunk from current data; unlike the other methods, it does not check the
     * viewer's layer world.
     */
    public void resend(Viewer viewer, World world, int cx, int cz) {
        Object level = nms.level(world);
        Object chunk = nms.chunkNow(level, cx, cz);
        if (chunk == null) return;
        viewer.sink.accept(nms.chunkPacket(level, chunk));
        stats.inc("chunksResent");
    }
}
