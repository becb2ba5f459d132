/*
 * Decides which passable cells of one chunk must be revealed because they form open rooms
 * reachable from outside. open bounds the work by the columns' ground and top heights, and falls
 * back to quick when no unshown cell lies at or above ground. Otherwise it builds per-section
 * passable masks, floods them breadth-first from cells next to outside cells and then from
 * neighbour border faces, and widens the reached cells by one cell into a copy of the shown mask.
 * The side faces it returns feed the neighbours' borderSeed. Cells are indexed y<<8 | z<<4 | x
 * within a 16-level section held as 64 longs.
 */
package at.pelnolin.vystormantixray.mask;

import java.util.Arrays;

/**
 * Open room carving. Passable space at or above each column's ground is flooded
 * from cells that touch the outside (and, in a second pass, from neighbour
 * border faces); the reached cells and their neighbours are opened in the shown
 * mask, and the four side faces are exported as open, hidden and flooded bits.
 */
public final class Rooms {

    /**
     * Face indices; opposite pairs differ only in the low bit, which opposite relies on, and the
     * same order indexes the neighbours, walls and returned face arrays.
     */
    public static final int NORTH = 0, SOUTH = 1, WEST = 2, EAST = 3;

    /** Face bits for one chunk side: {@code rows} rows of 16 cells from {@code y0};
     *  every height at or above {@code above} counts as set. */
    public record Faces(int y0, int rows, long[] bits, int above) {
        /**
         * Row r = y - y0 and position t give bit r*16+t; for example y0=64, y=66, t=5 is bit 37 in
         * word 0. Heights at or above above read as set even past the stored rows, and heights
         * below y0 read as clear.
         */
        public boolean get(int y, int t) {
            if (y >= above) return true;
            int r = y - y0;
            if (r < 0 || r >= rows) return false;
            int i = r * 16 + t;
            return (bits[i >>> 6] & (1L << (i & 63))) != 0;
        }
        /** Whether any face cell is set. */
        public boolean anySet() { for (long b : bits) if (b != 0) return true; return false; }
        /** Whether both faces have a set cell at the same position. */
        public boolean touches(Faces other) {
            if (other == null) return false;
            // Both faces' row ranges are checked because either face may report set cells beyond
            // its own rows through its above height.
            for (int r = 0; r < rows; r++)
                for (int t = 0; t < 16; t++)
                    if (get(y0 + r, t) && other.get(y0 + r, t)) return true;
            for (int r = 0; r < other.rows; r++)
                for (int t = 0; t < 16; t++)
                    if (other.get(other.y0 + r, t) && get(other.y0 + r, t)) return true;
            return false;
        }
    }

    /**
     * Carve result: the shown mask, the open, hidden and flooded side faces,
     * and the number of cells newly opened.
     */
    public record Result(long[][] shown, Faces[] openFaces, Faces[] hiddenFaces,
            Faces[] floodedFaces, int opened) {}

    /** Levels the flood may descend below the cell it was seeded from. */
    static final int DESCENT = 3;

    private Rooms() {}

    /**
     * A null section reads as all clear; the high six bits of k pick the word and the low six the
     * bit.
     */
    private static boolean bit(long[] m, int k) {
        return m != null && (m[k >>> 6] & (1L << (k & 63))) != 0;
    }

    /**
     * A section's 64 words are allocated on first write, so sections never touched stay null.
     */
    private static void set(long[][] m, int s, int k) {
        if (m[s] == null) m[s] = new long[Cells.WORDS];
        m[s][k >>> 6] |= 1L << (k & 63);
    }

    /**
     * Maps NORTH to SOUTH and WEST to EAST, and back, by flipping the low bit.
     */
    public static int opposite(int face) {
        return face ^ 1;
    }

    /**
     * @param shown    non-null; not modified, a copy is returned when cells open
     * @param surface  cells that count as outside, may be null
     * @param top      per-column top height
     * @param ground   per-column ground height
     * @param neighbours border faces of the neighbouring chunks, may be null
     * @param walls    wall faces whose cells are opened directly, may be null
     * @return the mask, the side faces and the opened count
     */
    public static Result open(long[][] shown, long[][] surface, int[] top, int[] ground,
                              Terrain.Sections ids, boolean[] passes, int sections,
                              Faces[] neighbours, Faces[] walls) {
        // Column bounds of ground and top.
        int minGround = Integer.MAX_VALUE, maxGround = 0, maxTop = 0;
        // Bounds over all 256 columns: minGround gives the lowest height any flood or face can
        // reach, while maxGround and maxTop decide which top sections can pass entirely.
        for (int c = 0; c < 256; c++) {
            minGround = Math.min(minGround, ground[c]);
            maxGround = Math.max(maxGround, ground[c]);
            maxTop = Math.max(maxTop, top[c]);
        }
        int height = sections * 16;
        // y0 is clamped into the chunk, so a ground below zero or above the last section still
        // gives a valid start row and section.
        int y0 = Math.max(0, Math.min(minGround, height));
        int secLo = y0 >> 4;

        // Uniform passable sections above every ground and top pass entirely.
        long[][] through = new long[sections][];
        int secHi = height;
        // Walks down from the top section and stops at the first one that is mixed, impassable or
        // starts below some ground or top; secHi ends as the base of that clear run. For example,
        // with 24 sections, the top four clear and maxTop 318, secHi is 320. If no section
        // qualifies, secHi stays at height.
        for (int s = sections - 1; s >= secLo; s--) {
            int u = ids.uniform(s);
            if (u < 0 || !passes[u]) break;
            if (s * 16 < maxGround || s * 16 < maxTop) break;
            through[s] = Cells.ALL;
            secHi = s * 16;
        }
        // Is any unshown cell at or above its column's ground?
        boolean hiddenAboveGround = false;
        // Each long covers a quarter of a level, so word i is level i>>>2 and bit b is column
        // ((i&3)<<6)|b. A level at or above maxGround is above every column's ground, so any
        // unshown bit there settles the search without checking columns.
        for (int s = secLo; s * 16 < secHi && s < shown.length && !hiddenAboveGround; s++) {
            long[] sh = shown[s];
            if (sh == Cells.ALL) continue;
            for (int i = 0; i < Cells.WORDS && !hiddenAboveGround; i++) {
                long h = ~sh[i];
                if (h == 0) continue;
                int yi = s * 16 + (i >>> 2);
                if (yi < minGround) continue;
                if (yi >= maxGround) { hiddenAboveGround = true; break; }
                for (long rest = h; rest != 0; ) {
                    int b = Long.numberOfTrailingZeros(rest);
                    rest &= rest - 1;
                    if (yi >= ground[((i & 3) << 6) | b]) { hiddenAboveGround = true; break; }
                }
            }
        }
        // With nothing hidden at or above ground there is nothing to carve, and only the open
        // faces are needed.
        if (!hiddenAboveGround) {
            return quick(shown, ground, ids, passes, y0, secHi, sections);
        }

        // Impassable uniform sections keep a null mask, which bit reads as all clear, so both the
        // flood and the faces skip them.
        for (int s = secLo; s < sections && s * 16 < secHi; s++) {
            int u = ids.uniform(s);
            if (u < 0 || passes[u]) {
                // Passable cells at or above the column's ground.
                int[] all = u >= 0 ? null : ids.ids(s);
                long[] t = new long[Cells.WORDS];
                // Cell k belongs to column k & 255 at height s*16 + (k>>>8).
                for (int k = 0; k < 4096; k++)
                    if (s * 16 + (k >>> 8) >= ground[k & 255]
                            && (all == null || passes[all[k]]))
                        t[k >>> 6] |= 1L << (k & 63);
                through[s] = t;
            }
        }

        /* Pass 0 seeds from cells next to the outside, pass 1 from the
           neighbours' border faces; local keeps what pass 0 reached. */
        long[][] visited = new long[sections][];
        // queue holds packed s<<12 | k entries and limits holds each entry's lowest allowed
        // height; both grow together by doubling. The queue is never reset, so after both passes
        // entries 0 to tail-1 list every flooded cell.
        int[] queue = new int[256], limits = new int[256];
        int head = 0, tail = 0;
        boolean anyUnshownPassable = false;
        // If every passable cell at or above ground is already shown, flooding could open nothing,
        // so both passes are skipped and tail stays 0.
        for (int s = secLo; s < sections && s * 16 < secHi && !anyUnshownPassable; s++) {
            long[] t = through[s];
            if (t == null) continue;
            for (int i = 0; i < Cells.WORDS; i++)
                if ((t[i] & ~shown[s][i]) != 0) { anyUnshownPassable = true; break; }
        }
        long[][] local = null;
        // visited is shared, so pass 1 never re-seeds or re-walks a cell that pass 0 reached; pass
        // 1's walk starts at the head that pass 0 left.
        for (int pass = 0; pass < 2 && anyUnshownPassable; pass++) {
            for (int s = secLo; s < sections && s * 16 < secHi; s++) {
                long[] t = through[s];
                if (t == null) continue;
                for (int i = 0; i < Cells.WORDS; i++) {
                    for (long w = t[i]; w != 0; ) {
                        int b = Long.numberOfTrailingZeros(w);
                        w &= w - 1;
                        int k = (i << 6) | b;
                        // Outside cells are never seeds themselves; the seeds are the passable
                        // inside cells next to them.
                        if (outside(s, k, top, surface) || bit(visited[s], k)) continue;
                        if (pass == 0
                                ? touchesOutside(through, top, surface, s, k, sections)
                                : borderSeed(neighbours, s, k)) {
                            set(visited, s, k);
                            if (tail == queue.length) {
                                queue = Arrays.copyOf(queue, queue.length * 2);
                                limits = Arrays.copyOf(limits, queue.length);
                            }
                            // The limit is fixed per seed: a seed at height 70 lets its whole
                            // flood go down to 67 but no lower, however far the flood travels.
                            limits[tail] = s * 16 + (k >>> 8) - DESCENT;
                            queue[tail++] = (s << 12) | k;
                        }
                    }
                }
            }
        // Breadth-first walk over the six neighbours; each child inherits its parent's limit
        // instead of deriving one from its own height.
        while (head < tail) {
            int e = queue[head];
            int lim = limits[head++];
            int s = e >>> 12, k = e & 4095;
            int x = k & 15, z = (k >>> 4) & 15, y = k >>> 8;
            // Directions 0 to 3 stay within the chunk's x and z; 4 and 5 move one level up or
            // down, crossing into the adjacent section at the boundary, but never below secLo.
            for (int d = 0; d < 6; d++) {
                int ns = s, nk;
                switch (d) {
                    case 0: if (x == 15) continue; nk = k + 1; break;
                    case 1: if (x == 0) continue; nk = k - 1; break;
                    case 2: if (z == 15) continue; nk = k + 16; break;
                    case 3: if (z == 0) continue; nk = k - 16; break;
                    case 4:
                        if (y == 15) {
                            if (s + 1 >= sections) continue;
                            ns = s + 1; nk = k & 255; break;
                        }
                        nk = k + 256; break;
                    default:
                        if (y == 0) {
                            if (s - 1 < secLo) continue;
                            ns = s - 1; nk = (k & 255) | (15 << 8); break;
                        }
                        nk = k - 256; break;
                }
                if (ns * 16 + (nk >>> 8) >= lim && bit(through[ns], nk)
                        && !bit(visited[ns], nk)) {
                    // Cells outside are never walked into.
                    if (!outside(ns, nk, top, surface)) {
                        set(visited, ns, nk);
                        if (tail == queue.length) {
                            queue = Arrays.copyOf(queue, queue.length * 2);
                            limits = Arrays.copyOf(limits, queue.length);
                        }
                        limits[tail] = lim;
                        queue[tail++] = (ns << 12) | nk;
                    }
                }
            }
        }
            // local keeps a copy of pass 0's cells, because the faces mark only those as open;
            // cells reached in pass 1 count as flooded only.
            if (pass == 0) {
                local = new long[sections][];
                for (int q = 0; q < sections; q++)
                    if (visited[q] != null) local[q] = visited[q].clone();
            }
        }

        int opened = 0;
        long[][] out = shown;
        boolean wallsSet = false;
        if (walls != null)
            for (Faces f : walls) if (f != null && f.anySet()) { wallsSet = true; break; }
        // out stays the caller's shown array when nothing was flooded and no wall cell is set.
        if (tail > 0 || wallsSet) {
            // Open the wall cells, every flooded cell and its six neighbours.
            long[][] grown = new long[sections][];
            if (wallsSet)
                for (int f = 0; f < 4; f++) {
                    if (walls[f] == null) continue;
                    Faces wf = walls[f];
                    for (int r = 0; r < wf.rows(); r++)
                        for (int t = 0; t < 16; t++)
                            if (wf.get(wf.y0() + r, t)) {
                                // Face position t maps onto an edge column: WEST and EAST fix x
                                // and run along z, NORTH and SOUTH fix z and run along x.
                                int x = f == WEST ? 0 : f == EAST ? 15 : t;
                                int z = f == NORTH ? 0 : f == SOUTH ? 15 : t;
                                int yi = wf.y0() + r;
                                // Wall cells are opened alone, without their neighbours; heights
                                // past the last section are dropped.
                                if ((yi >> 4) < sections)
                                    grow(grown, ground, yi >> 4, x, yi & 15, z, sections);
                            }
                }
            for (int q = 0; q < tail; q++) {
                int s = queue[q] >>> 12, k = queue[q] & 4095;
                int x = k & 15, z = (k >>> 4) & 15, y = k >>> 8;
                // Only flooded cells that were not shown before are counted; the neighbours opened
                // by grow are not.
                if (!bit(shown[s], k)) opened++;
                grow(grown, ground, s, x, y, z, sections);
                grow(grown, ground, s, x + 1, y, z, sections);
                grow(grown, ground, s, x - 1, y, z, sections);
                grow(grown, ground, s, x, y, z + 1, sections);
                grow(grown, ground, s, x, y, z - 1, sections);
                grow(grown, ground, s, x, y + 1, z, sections);
                grow(grown, ground, s, x, y - 1, z, sections);
            }
            // Shallow copy: unchanged sections stay shared with shown and changed ones are
            // replaced by the union, so the input arrays are not written.
            out = shown.clone();
            for (int s = 0; s < sections; s++)
                if (grown[s] != null)
                    out[s] = Cells.or(shown[s], grown[s]);
        }

        // The faces span y0 up to secHi. Everything from secHi upward reads as open through the
        // above height, while the hidden and flooded faces use Integer.MAX_VALUE, so nothing above
        // counts for them.
        int rows = Math.max(0, secHi - y0);
        Faces[] open = new Faces[4];
        Faces[] hidden = new Faces[4];
        Faces[] flooded = new Faces[4];
        for (int f = 0; f < 4; f++) {
            long[] ob = new long[(rows * 16 + 63) >>> 6];
            long[] hb = new long[ob.length];
            long[] fb = new long[ob.length];
            boolean faceHidden = false, anyFlooded = false;
            for (int r = 0; r < rows; r++) {
                int yi = y0 + r, s = yi >> 4, ly = yi & 15;
                // Rows in impassable uniform sections leave all three faces clear at that height.
                if (through[s] == null) continue;
                for (int t = 0; t < 16; t++) {
                    int x = f == WEST ? 0 : f == EAST ? 15 : t;
                    int z = f == NORTH ? 0 : f == SOUTH ? 15 : t;
                    int k = (ly << 8) | (z << 4) | x;
                    // Reached in pass 0 or outside: open; otherwise hidden unless shown.
                    if (bit(through[s], k)) {
                        int i = r * 16 + t;
                        if (bit(visited[s], k)) {
                            fb[i >>> 6] |= 1L << (i & 63);
                            anyFlooded = true;
                        }
                        if (bit(local == null ? null : local[s], k) || outside(s, k, top, surface)) {
                            ob[i >>> 6] |= 1L << (i & 63);
                        } else if (!bit(out[s], k)) {
                            hb[i >>> 6] |= 1L << (i & 63);
                            faceHidden = true;
                        }
                    }
                }
            }
            open[f] = new Faces(y0, rows, ob, secHi);
            // Hidden and flooded faces are null when empty, which touches and borderSeed treat as
            // no contact.
            hidden[f] = faceHidden ? new Faces(y0, rows, hb, Integer.MAX_VALUE) : null;
            flooded[f] = anyFlooded
                    ? new Faces(y0, rows, fb, Integer.MAX_VALUE) : null;
        }
        return new Result(out, open, hidden, flooded, opened);
    }

    /** Nothing hidden above ground: only the open faces are built, nothing is opened. */
    private static Result quick(long[][] shown, int[] ground, Terrain.Sections ids,
                                boolean[] passes, int y0, int secHi, int sections) {
        // Unlike the full path, every passable cell at or above ground counts as open here, with
        // no outside test, and sections are read from ids rather than through.
        int rows = Math.max(0, secHi - y0);
        Faces[] open = new Faces[4];
        for (int f = 0; f < 4; f++) {
            long[] ob = new long[(rows * 16 + 63) >>> 6];
            for (int r = 0; r < rows; r++) {
                int yi = y0 + r, s = yi >> 4, ly = yi & 15;
                int u = ids.uniform(s);
                int[] all = u >= 0 ? null : ids.ids(s);
                if (u >= 0 && !passes[u]) continue;
                for (int t = 0; t < 16; t++) {
                    int x = f == WEST ? 0 : f == EAST ? 15 : t;
                    int z = f == NORTH ? 0 : f == SOUTH ? 15 : t;
                    int col = (z << 4) | x;
                    if (yi >= ground[col] && (all == null || passes[all[(ly << 8) | col]])) {
                        int i = r * 16 + t;
                        ob[i >>> 6] |= 1L << (i & 63);
                    }
                }
            }
            open[f] = new Faces(y0, rows, ob, secHi);
        }
        // Returns the caller's shown array itself and arrays of four nulls for the hidden and
        // flooded faces.
        return new Result(shown, open, new Faces[4], new Faces[4], 0);
    }

    /**
     * A cell is outside when it is at or above its column's top, or where the surface mask marks
     * it.
     */
    private static boolean outside(int s, int k, int[] top, long[][] surface) {
        return s * 16 + (k >>> 8) >= top[k & 255]
                || (surface != null && bit(surface[s], k));
    }

    /**
     * Seeds pass 0: true when one of the six neighbours is passable and outside. Unlike the walk,
     * the upward and downward checks may cross into any section from 0 to sections-1.
     */
    private static boolean touchesOutside(long[][] through, int[] top, long[][] surface,
                                          int s, int k, int sections) {
        int x = k & 15, z = (k >>> 4) & 15, y = k >>> 8;
        return (x < 15 && outsideThrough(through, top, surface, s, k + 1))
                || (x > 0 && outsideThrough(through, top, surface, s, k - 1))
                || (z < 15 && outsideThrough(through, top, surface, s, k + 16))
                || (z > 0 && outsideThrough(through, top, surface, s, k - 16))
                || (y < 15
                        ? outsideThrough(through, top, surface, s, k + 256)
                        : s + 1 < sections && outsideThrough(through, top, surface, s + 1, k & 255))
                || (y > 0
                        ? outsideThrough(through, top, surface, s, k - 256)
                        : s > 0 && outsideThrough(through, top, surface, s - 1, (k & 255) | (15 << 8)));
    }

    private static boolean outsideThrough(long[][] through, int[] top, long[][] surface,
                                          int s, int k) {
        return bit(through[s], k) && outside(s, k, top, surface);
    }

    /**
     * Drops cells beyond the chunk's x or z or outside the sections, and wraps y across one
     * section boundary. It opens only cells no lower than one below the column's ground, so with
     * ground 64 a cell at 63 opens and the room's floor layer is shown too.
     */
    private static void grow(long[][] grown, int[] ground, int s, int x, int y, int z, int sections) {
        if (x < 0 || x > 15 || z < 0 || z > 15) return;
        if (y > 15) { s++; y = 0; } else if (y < 0) { s--; y = 15; }
        if (s < 0 || s >= sections) return;
        int col = (z << 4) | x;
        if (s * 16 + y >= ground[col] - 1) set(grown, s, (y << 8) | col);
    }

    /**
     * An edge cell seeds pass 1 when the neighbour face on that side has the matching height and
     * position set; the position along the face is z for EAST and WEST and x for NORTH and SOUTH.
     * Heights at or above that face's above height always match.
     */
    private static boolean borderSeed(Faces[] neighbours, int s, int k) {
        if (neighbours == null) return false;
        int x = k & 15, z = (k >>> 4) & 15, yi = s * 16 + (k >>> 8);
        return (x == 15 && neighbours[EAST] != null && neighbours[EAST].get(yi, z))
                || (x == 0 && neighbours[WEST] != null && neighbours[WEST].get(yi, z))
                || (z == 15 && neighbours[SOUTH] != null && neighbours[SOUTH].get(yi, x))
                || (z == 0 && neighbours[NORTH] != null && neighbours[NORTH].get(yi, x));
    }
}
