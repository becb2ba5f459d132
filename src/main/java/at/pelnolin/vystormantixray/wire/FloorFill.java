/*
 * Chooses the state a hidden cell is replaced with, so that open space at or above the ground
 * copies nearby floor blocks instead of one uniform fill. hidden() splits a cell index into a
 * column and a height counted from the lowest section, then hands cells at or above that column's
 * ground to fill(). fill() asks below() about the cell's own column and then side() about up to
 * four neighbouring columns. All of them read blocks through real() over the shared
 * Terrain.Sections index. below() keeps a one-entry memo per column, so a column visited bottom-up
 * costs one block read per cell.
 */
package at.pelnolin.vystormantixray.wire;

import at.pelnolin.vystormantixray.mask.Terrain;

import java.util.Arrays;

/**
 * Picks the state a hidden cell is shown as: the nearest floor block below it in its
 * own column or, failing that, in one of the four neighbouring columns, and the
 * section's fill state otherwise.
 */
public final class FloorFill {
    /**
     * The farthest downward search, in blocks, for both the own column and the neighbours. It is
     * also the age limit after which a remembered floor in the memo no longer counts.
     */
    static final int DEPTH = 32;
    // marks "no floor found" in lastAt, far enough below any window to never match
    private static final int NO_FLOOR = Integer.MIN_VALUE / 2;

    private final Terrain.Sections index;
    private final BlockTables t;
    private final int sections;
    /**
     * Each column's last asked height. Every entry starts at Integer.MIN_VALUE, so a column's
     * first call can never take the memo path.
     */
    private final int[] lastY = new int[256];
    private final int[] lastId = new int[256];
    private final int[] lastAt = new int[256]; // y of the floor remembered in lastId

    public FloorFill(Terrain.Sections index, BlockTables t, int sections) {
        this.index = index;
        this.t = t;
        this.sections = sections;
        Arrays.fill(lastY, Integer.MIN_VALUE);
    }

    /**
     * Reads the state at column c and height yi without decoding single-valued sections. For
     * example, c=17 and yi=35 fall in section 2, row 3, at cell index 3<<8|17 = 785.
     */
    private int real(int c, int yi) {
        int s = yi >> 4;
        int u = index.uniform(s);
        return u >= 0 ? u : index.ids(s)[((yi & 15) << 8) | c];
    }

    /**
     * the nearest floor state below the cell in its own column, at most DEPTH blocks
     * down, or -1. A one entry memo per column answers the cell right above the one
     * asked last by reading only the single new block.
     */
    private int below(int c, int yi) {
        // The previous answer already covered yi-2 and below, so yi-1 is the only new block. If it
        // is floor, it is the nearest; otherwise the remembered floor holds only while it is
        // within DEPTH. For example, a floor at 10 is still valid for yi=41 (10 >= 9) but expires
        // at yi=43 (10 < 11).
        if (lastY[c] == yi - 1) { // the cell below was asked last: extend its answer by one block
            int id = real(c, yi - 1);
            int found = t.floor[id] ? id : (lastAt[c] >= yi - DEPTH ? lastId[c] : -1);
            int at = t.floor[id] ? yi - 1 : lastAt[c];
            remember(c, yi, found, at);
            return found;
        }
        // This is a fresh scan that stops at height 0 or after DEPTH blocks, whichever comes
        // first.
        for (int y = yi - 1; y >= Math.max(0, yi - DEPTH); y--) {
            int id = real(c, y);
            if (t.floor[id]) { remember(c, yi, id, y); return id; }
        }
        remember(c, yi, -1, NO_FLOOR);
        return -1;
    }

    private void remember(int c, int yi, int id, int at) {
        lastY[c] = yi;
        lastId[c] = id;
        // A miss always stores NO_FLOOR, so an old floor height can never be picked up again by
        // the memo path.
        lastAt[c] = id < 0 ? NO_FLOOR : at;
    }

    /**
     * the state a hidden cell takes: cells at or above their column's ground take a
     * nearby floor state, cells below it take the fill state.
     */
    public int hidden(int k, int y0, int[] ground, int fill) {
        // The low 8 bits of k are the column z<<4|x, and the bits above them are the row inside
        // the section.
        int c = k & 255;
        int yi = y0 + (k >>> 8);
        if (yi >= ground[c]) return fill(c, yi, fill);
        return fill;
    }

    /** the lowest ground over the columns this chunk holds */
    public static int minGround(int[] ground) {
        // A null or empty ground array yields Integer.MAX_VALUE.
        int min = Integer.MAX_VALUE;
        if (ground != null) for (int g : ground) min = Math.min(min, g);
        return min;
    }

    /** the whole section sits below the lowest ground, or there is no ground at all */
    public static boolean underground(int sec, int[] ground, int minGround) {
        // sec*16+15 is the section's top height. For example, section 3 tops out at 63 and counts
        // as underground once the lowest ground is 64 or higher.
        return ground == null || sec * 16 + 15 < minGround;
    }

    int fill(int c, int yi, int fallback) {
        int id = below(c, yi);
        if (id >= 0) return id;
        // Neighbours are checked only inside the chunk, in the order -x, +x, -z, +z, and the first
        // floor found wins. These scans never touch the memo.
        int x = c & 15, z = c >> 4;
        // no floor in the own column: try the neighbouring columns inside the chunk
        if (x > 0 && (id = side(c - 1, yi)) >= 0) return id;
        if (x < 15 && (id = side(c + 1, yi)) >= 0) return id;
        if (z > 0 && (id = side(c - 16, yi)) >= 0) return id;
        if (z < 15 && (id = side(c + 16, yi)) >= 0) return id;
        return fallback;
    }

    private int side(int c, int yi) {
        for (int y = yi - 1; y >= Math.max(0, yi - DEPTH); y--) {
            int id = real(c, y);
            if (t.floor[id]) return id;
        }
        return -1;
    }

    int sections() { return sections; }
}
