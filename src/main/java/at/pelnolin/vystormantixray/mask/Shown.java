/*
 * Builds per-section arrays of 4096 replacement ids, one per cell, where -1 keeps the real cell
 * and any other value is the output id of a mask id. It also counts restored cells that a chunk
 * still covers. held, fresh and failClosed differ only in which cells they replace and where the
 * id comes from, and each calls out to turn a mask id into an output id.
 */
package at.pelnolin.vystormantixray.mask;

import java.util.Arrays;
import java.util.function.IntBinaryOperator;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

/**
 * Builders for the replacement ids of a section's unshown cells, and the cover
 * count for restored cells. All are pure functions of their inputs.
 */
public final class Shown {

    private Shown() {}

    /**
     * Replacement ids for the unshown cells of a section, taken from the mask
     * ids ({@code fill} where none is set); shown cells get -1. Returns null
     * when every cell is shown.
     *
     * @param out maps a mask id to its output id
     */
    public static int[] held(ViewChunk vc, int sec, int fill, IntUnaryOperator out) {
        // The array is allocated at the first unshown cell, so a fully shown section returns null;
        // lastIn and lastOut cache the previous mapping, so a run of equal mask ids calls out only
        // once.
        int[] r = null;
        int lastIn = Integer.MIN_VALUE, lastOut = 0;
        for (int k = 0; k < 4096; k++) { if (vc.shown(sec, k)) continue;
            if (r == null) { r = new int[4096]; Arrays.fill(r, -1); }
            // A negative mask id means none is set, so fill is used.
            int m = vc.maskId(sec, k); if (m < 0) m = fill;
            if (m != lastIn) { lastIn = m; lastOut = out.applyAsInt(m); }
            r[k] = lastOut;
        }
        return r;
    }

    /**
     * Every unshown cell gets the output id of {@code fill}, shown cells -1.
     * {@code shown} may be null, meaning nothing is shown.
     */
    public static int[] fresh(long[] shown, int fill, IntUnaryOperator out) {
        if (shown != null && Cells.isAll(shown)) return null; // everything shown
        // out is called once, because every replaced cell shares the same id.
        int id = out.applyAsInt(fill);
        int[] r = new int[4096];
        for (int k = 0; k < 4096; k++)
            r[k] = shown != null && Cells.bit(shown, k) ? -1 : id;
        return r;
    }

    /**
     * Every cell below its column's top gets the output id of {@code fill},
     * the rest -1. Returns null when no cell is below the top.
     */
    public static int[] failClosed(int baseY, int[] tops, int fill, IntUnaryOperator out) {
        int id = out.applyAsInt(fill);
        int[] r = null;
        // A cell's height is baseY plus its level k>>8, and column k & 255 indexes tops.
        for (int k = 0; k < 4096; k++) { int y = baseY + (k >> 8);
            if (y < tops[k & 255]) { if (r == null) { r = new int[4096]; Arrays.fill(r, -1); }
                r[k] = id; }
        }
        return r;
    }

    /** World cells to restore, read by index. */
    public interface Restored {
        int size();
        int x(int i);
        int y(int i);
        int z(int i);
        int state(int i);
    }

    /**
     * Counts the restored non-air cells whose state differs from the masked one,
     * that lie below their column's top and that the chunk covers.
     */
    public static int cover(ViewerState.Layer layer, Restored cells, IntPredicate air, int[] fill,
                            IntBinaryOperator top) {
        int n = 0, minY = layer.minY();
        // For each restored cell, the chunk comes from x>>4 and z>>4 and the section from y -
        // minY; cells with no chunk or with a section out of range are skipped.
        for (int i = 0; i < cells.size(); i++) { int x = cells.x(i), y = cells.y(i), z = cells.z(i);
            int s = cells.state(i);
            if (air.test(s)) continue;
            ViewChunk vc = layer.chunk(x >> 4, z >> 4); if (vc == null) continue; int sec = (y - minY) >> 4;
            if (sec < 0 || sec >= vc.sections()) continue; int k = Cells.index(x, y, z);
            // Without a mask id, the section's fill entry is used, or -1 when fill has no entry
            // for that section.
            int m = vc.maskId(sec, k); if (m < 0) m = sec < fill.length ? fill[sec] : -1;
            // top is called with the cell's world x and z.
            if (s != m && y < top.applyAsInt(x, z) && vc.cover(sec, k)) n++; }
        return n;
    }
}
