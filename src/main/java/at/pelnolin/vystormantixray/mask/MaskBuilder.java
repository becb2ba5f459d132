/*
 * Builds per-section bitmaps of cells to reveal. One source is a chunk's own survey OR-ed with
 * each neighbour's adjacent surface edge. Without a survey, the source is column heights alone. It
 * also unions bitmap sets and picks per-section fill states. Every bitmap is one 64-word array per
 * section in the layout described on the class and passes through Cells.share before it is
 * returned.
 */
package at.pelnolin.vystormantixray.mask;

import Vystorm.vystorm_core.survey.SurveyMask;

/** Surface survey → per-section visibility bitmaps. Within a section, cell k = y << 8 | z << 4 | x
 *  is bit k & 63 of word k >> 6, so each layer spans four words of four z-rows each. The four
 *  neighbour surveys contribute their edge row or column of surface cells. */
public final class MaskBuilder {
    private MaskBuilder() {}
    public static final int NORTH = 0, SOUTH = 1, WEST = 2, EAST = 3;
    /** Neighbour chunk offsets: NORTH -z, SOUTH +z, WEST -x, EAST +x. */
    public static final int[][] OFFSETS = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };
    private static final long LANE_LOW = 0x0001_0001_0001_0001L;  // x = 0 in each row
    private static final long LANE_HIGH = 0x8000_8000_8000_8000L; // x = 15 in each row

    /** Per-section revealed bitmaps, section si = absolute section minSection+si. */
    public record Result(long[][] shown, int missing, int shownCells) {}

    /**
     * Section index s is absolute section min + s for own and neighbour reads alike. missing gets
     * bit 1 << f for each unusable neighbour, e.g. only east absent gives 8. With n null all four
     * bits are set and only the own visible words are used.
     */
    public static Result build(SurveyMask own, SurveyMask[] n) {
        int sections = own.sectionCount(), min = own.minSection();
        long[][] out = new long[sections][];
        int missing = 0, cells = 0;
        // A missing neighbour, or one whose shape disagrees, contributes nothing.
        for (int f = 0; f < 4; f++)
            if (n == null || n[f] == null
                    || n[f].minSection() != min || n[f].sectionCount() != sections) missing |= 1 << f;

        for (int s = 0; s < sections; s++) {
            int sy = min + s;
            long[] w = new long[Cells.WORDS];
            // Starts from the chunk's own visible cells; neighbour edges only add bits, never
            // clear them.
            for (int i = 0; i < Cells.WORDS; i++) w[i] = own.visibleWord(sy, i);
            for (int f = 0; f < 4; f++) {
                if ((missing & (1 << f)) != 0) continue;
                SurveyMask src = n[f];
                for (int layer = 0; layer < 16; layer++) {
                    // Layer y occupies words 4y to 4y+3, with word b+j holding z rows 4j to 4j+3
                    // at 16 bits each.
                    final int b = layer * 4;
                    switch (f) {
                        case NORTH -> { // neighbour's z=15 row into our z=0 row
                            // Bits 48 to 63 of word b+3 are z=15; the unsigned shift moves them to
                            // bits 0 to 15 of word b, our z=0 row.
                            w[b] |= src.surfaceWord(sy, b + 3) >>> 48;
                        }
                        case SOUTH -> { // neighbour's z=0 row into our z=15 row
                            w[b + 3] |= src.surfaceWord(sy, b) << 48;
                        }
                        case WEST -> { // neighbour's x=15 column into our x=0 column
                            for (int i = b; i < b + 4; i++)
                                w[i] |= (src.surfaceWord(sy, i) & LANE_HIGH) >>> 15;
                        }
                        case EAST -> { // neighbour's x=0 column into our x=15 column
                            for (int i = b; i < b + 4; i++)
                                w[i] |= (src.surfaceWord(sy, i) & LANE_LOW) << 15;
                        }
                    }
                }
            }
            out[s] = Cells.share(w);
            // shownCells totals Cells.count over every section.
            cells += Cells.count(out[s]);
        }
        return new Result(out, missing, cells);
    }

    /** Fail-closed bitmaps from a heightmap: a cell is shown when it lies at or above the lower of
     *  its column's top minus one and the four neighbouring columns' tops. */
    public static long[][] failClosed(int[] tops, int minY, int sections) {
        int[] low = new int[256];
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            int c = (z << 4) | x;
            // E.g. top 70 with a west neighbour at 64 gives low 64, and with no lower neighbour
            // 69. Only columns inside this chunk are compared, so edge columns have fewer
            // neighbours.
            int h = tops[c] - 1;
            if (x > 0) h = Math.min(h, tops[c - 1]);
            if (x < 15) h = Math.min(h, tops[c + 1]);
            if (z > 0) h = Math.min(h, tops[c - 16]);
            if (z < 15) h = Math.min(h, tops[c + 16]);
            low[c] = h;
        }
        long[][] out = new long[sections][];
        for (int s = 0; s < sections; s++) {
            int y0 = minY + (s << 4);
            long[] w = new long[Cells.WORDS];
            for (int k = 0; k < 4096; k++)
                if (y0 + (k >> 8) >= low[k & 255]) Cells.set(w, k);
            out[s] = Cells.share(w);
        }
        return out;
    }

    /** Per-section bitmap union. */
    public static long[][] or(long[][] a, long[][] b) {
        // Shallow copy with a's length; sections past b's end or null in b keep a's array
        // unchanged.
        long[][] out = a.clone();
        for (int i = 0; i < out.length && i < b.length; i++)
            if (b[i] != null) out[i] = Cells.or(out[i], b[i]);
        return out;
    }

    /** Per-section fill state ids, chosen by whether the section's bottom is at or above y=0. */
    public static int[] fill(int minY, int sections, int aboveZero, int belowZero) {
        int[] fill = new int[sections];
        // E.g. minY -64: section 3 starts at -16 and gets belowZero, section 4 starts at 0 and
        // gets aboveZero.
        for (int s = 0; s < sections; s++) fill[s] = minY + (s << 4) >= 0 ? aboveZero : belowZero;
        return fill;
    }
}
