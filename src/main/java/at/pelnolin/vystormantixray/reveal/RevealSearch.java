/*
 * Searches a WorldCells snapshot for the space a viewer can reach or see and turns it into cells
 * to send. search, dig and edited all fill a Found through touch. touch records a cell with a
 * positive room label as a (chunk, section, room) pair and a cell labelled -1 as a single packed
 * cell; flood and rays are the shared walkers. expand then takes a Found and a ViewerState and
 * produces per-section bitmaps of cells the viewer doesn't have yet, grown to whole rooms plus
 * their solid shell. The ray-fan cache is the only shared state.
 */
package at.pelnolin.vystormantixray.reveal;

import at.pelnolin.vystormantixray.mask.Cells;
import at.pelnolin.vystormantixray.mask.ViewChunk;
import at.pelnolin.vystormantixray.mask.ViewerState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Finds what a viewer can reach or see, over a {@link WorldCells} snapshot.
 *
 * Building blocks:
 *   1. a bounded 6-connected flood fill from the feet and head cells;
 *   2. Fibonacci-sphere ray fans from the eyes and from nearby walkable spots;
 *   3. optional look rays supplied by the caller;
 *   4. on a break: a flood out of the edited cell plus its six neighbours;
 *   5. for batches of edited cells: their neighbourhood plus capped floods.
 * The results are turned into per-section cell bitmaps by {@link #expand}.
 */
public final class RevealSearch {
    private RevealSearch() {}

    /**
     * The compact constructor clamps every field, so Settings(0, 200, -5, 9) becomes (1, 128, 0,
     * 6); lead is never below 1.
     */
    public record Settings(int lead, int range, int rays, int reach) {
        public static final Settings DEFAULT = new Settings(24, 48, 384, 3);

        public Settings {
            lead = Math.max(1, Math.min(lead, 48));
            range = Math.max(0, Math.min(range, 128));
            rays = Math.max(0, Math.min(rays, 4096));
            reach = Math.max(0, Math.min(reach, 6));
        }
    }

    public record Pair(int cx, int cz, int section, int room) {}

    /** What a search touched, plus what it cost. */
    public static final class Found {
        /**
         * Linked sets drop duplicates and keep the order things were found, which expand then
         * follows.
         */
        public final Set<Pair> pairs = new LinkedHashSet<>();
        /** Individual packed cells: unlabelled open cells and boundary cells. */
        public final Set<Long> cells = new LinkedHashSet<>();
        /**
         * Cost counters: cells dequeued by flood, cells stepped by rays, eye positions used, and
         * elapsed nanoseconds.
         */
        public int floodCells;
        public int raySteps;
        public int eyes;
        public long nanos;

        void touch(WorldCells w, int x, int y, int z) {
            int room = w.room(x, y, z);
            if (room > 0) {
                // Shifts floor for negatives, so x = -1 lands in chunk -1; sections count up from
                // the world's minimum y.
                pairs.add(new Pair(x >> 4, z >> 4, (y - w.minY()) >> 4, room));
            } else if (room == WorldCells.UNKNOWN) {
                cells.add(pack(x, y, z));
            }
            // Any other label records nothing.
        }
    }

    public static long pack(int x, int y, int z) {
        // x and z keep 26 bits each, at bit 38 and bit 12, and y keeps 12 bits at the bottom. The
        // unpack methods sign-extend by shifting each field to the top and back, so values
        // round-trip within ±2^25 for x and z and -2048..2047 for y.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public static int unpackX(long v) { return (int) (v >> 38); }
    public static int unpackY(long v) { return (int) (v << 52 >> 52); }
    public static int unpackZ(long v) { return (int) (v << 26 >> 38); }

    private static final int[][] SIX = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    public static Found search(WorldCells w, double ex, double ey, double ez, Settings s) {
        return search(w, ex, ey, ez, s, null);
    }

    /**
     * The full search from a player's eye position. Always floods from the
     * feet and head cells. When {@code Settings.rays} and {@code Settings.range}
     * are both positive it also casts the optional {@code look} directions
     * (up to twice the range, at most 128) and a ray fan from every eye
     * position found by {@link #eyes}.
     */
    public static Found search(WorldCells w, double ex, double ey, double ez, Settings s, double[] look) {
        long t0 = System.nanoTime();
        Found f = new Found();
        int fx = floor(ex), fz = floor(ez);
        // The feet sit 1.62 below the eyes. The tiny nudge keeps an eye exactly 1.62 above a block
        // boundary from flooring into the block beneath through rounding.
        int feetY = floor(ey - 1.62 + 1e-6);
        int headY = floor(ey);
        // Both starts share one flood, so one visited set covers them, and the box is centred on
        // the feet cell.
        flood(w, new int[][] {{fx, feetY, fz}, {fx, headY, fz}}, s.lead(), f);
        // Without rays or range the search is flood-only and f.eyes stays 0.
        if (s.rays() > 0 && s.range() > 0) {
            // Look rays go twice as far, capped at 128: range 48 gives 96, range 100 gives 128.
            if (look != null) rays(w, ex, ey, ez, look, Math.min(128, 2 * s.range()), f);
            List<double[]> eyes = eyes(w, fx, feetY, fz, ex, ey, ez, s.reach());
            f.eyes = eyes.size();
            double[] dirs = fan(s.rays());
            // The same cached direction set is cast from every eye, starting with the player's
            // own.
            for (double[] e : eyes) rays(w, e[0], e[1], e[2], dirs, s.range(), f);
        }
        f.nanos = System.nanoTime() - t0;
        return f;
    }

    /**
     * The area around one edit site: a flood through the cell treated as
     * open, the cell itself, and its six neighbours (touched if open,
     * recorded as cells otherwise).
     */
    public static Found dig(WorldCells w, int bx, int by, int bz, int lead) {
        long t0 = System.nanoTime();
        // The flood runs on the view where the edited cell counts as open, so it can pass through
        // that cell.
        WorldCells o = w.withOpen(bx, by, bz);
        Found f = new Found();
        flood(o, new int[][] {{bx, by, bz}}, lead, f);
        // The edited cell is always recorded as a single cell, whatever its label.
        f.cells.add(pack(bx, by, bz));
        for (int[] d : SIX) {
            int x = bx + d[0], y = by + d[1], z = bz + d[2];
            if (y < w.minY() || y >= w.maxY()) continue;
            if (o.open(x, y, z)) f.touch(o, x, y, z);
            else f.cells.add(pack(x, y, z));
        }
        f.nanos = System.nanoTime() - t0;
        return f;
    }

    /**
     * Search around a batch of edited cells in chunks the viewer has.
     * An open, shown cell is recorded with its neighbours and, if its room is
     * not known yet, flooded from (at most {@code maxFloods} floods). A solid,
     * hidden cell is recorded if any neighbour is open and shown.
     */
    public static Found edited(WorldCells w, long[] cells, ViewerState v, int lead, int maxFloods) {
        long t0 = System.nanoTime();
        Found f = new Found();
        int floods = 0;
        for (long c : cells) {
            int x = unpackX(c), y = unpackY(c), z = unpackZ(c);
            if (y < w.minY() || y >= w.maxY()) continue;
            // Cells in chunks the viewer doesn't have are skipped, as are open cells still hidden
            // from it.
            if (v.chunk(x >> 4, z >> 4) == null) continue;
            boolean shown = !v.hidden(x, y, z);
            if (w.open(x, y, z)) {
                if (!shown) continue;
                int room = w.room(x, y, z);
                // f.pairs fills up during this call, so a second edited cell in a room already
                // flooded skips its own flood; it is asked before this cell's neighbours are
                // touched, as they may record this very room.
                boolean known = room > 0 && f.pairs.contains(new Pair(x >> 4, z >> 4,
                        (y - w.minY()) >> 4, room));
                f.cells.add(c);
                for (int[] d : SIX) {
                    int nx = x + d[0], ny = y + d[1], nz = z + d[2];
                    if (ny < w.minY() || ny >= w.maxY()) continue;
                    if (w.open(nx, ny, nz)) f.touch(w, nx, ny, nz);
                    else f.cells.add(pack(nx, ny, nz));
                }
                if (known) continue; // the room is already found
                // Post-increment: with maxFloods 2 the first two floods run and later ones are
                // skipped; maxFloods 0 never floods.
                if (floods++ >= maxFloods) continue;
                flood(w, new int[][] {{x, y, z}}, lead, f);
            } else if (!shown) {
                // A hidden solid cell counts if an open, shown neighbour exposes it.
                for (int[] d : SIX) {
                    int nx = x + d[0], ny = y + d[1], nz = z + d[2];
                    if (ny < w.minY() || ny >= w.maxY()) continue;
                    if (v.chunk(nx >> 4, nz >> 4) != null && w.open(nx, ny, nz)
                            && !v.hidden(nx, ny, nz)) {
                        f.cells.add(c);
                        break;
                    }
                }
            }
        }
        f.nanos = System.nanoTime() - t0;
        return f;
    }

    /**
     * Math.floor rounds negatives down: -0.5 gives -1, where a plain cast gives 0.
     */
    static int floor(double d) { return (int) Math.floor(d); }

    /**
     * Breadth-first flood through open cells from several starts at once,
     * within a cube of radius {@code lead} around the first start and at most
     * {@code lead} steps from the nearest start.
     */
    static void flood(WorldCells w, int[][] starts, int lead, Found f) {
        // Cube side. lead 24 gives 49, so 117649 cells and a visited bitset of 1839 longs. The
        // queue holds the whole cube, which is enough because each cell is queued at most once.
        int size = 2 * lead + 1;
        long[] visited = new long[(size * size * size + 63) >>> 6];
        int[] queue = new int[size * size * size];
        int head = 0, tail = 0;
        // The box starts lead below the first start on every axis; other starts outside it are
        // dropped.
        int ox = starts[0][0] - lead, oy = starts[0][1] - lead, oz = starts[0][2] - lead;
        for (int[] st : starts) {
            int dx = st[0] - ox, dy = st[1] - oy, dz = st[2] - oz;
            if (dx < 0 || dy < 0 || dz < 0 || dx >= size || dy >= size || dz >= size) continue;
            if (!w.open(st[0], st[1], st[2])) continue;
            // Linear index with x slowest, then y, then z. c >>> 6 picks the word, and 1L << c
            // uses only the low six bits of c.
            int c = (dx * size + dy) * size + dz;
            if ((visited[c >>> 6] & (1L << c)) != 0) continue;
            visited[c >>> 6] |= 1L << c;
            queue[tail++] = c;
        }
        // Depths run parallel to the queue; starts keep the default 0.
        int[] depth = new int[queue.length];
        while (head < tail) {
            int c = queue[head], d = depth[head++];
            int dx = c / (size * size), dy = (c / size) % size, dz = c % size;
            int x = ox + dx, y = oy + dy, z = oz + dz;
            f.floodCells++;
            f.touch(w, x, y, z);
            // Cells at depth lead are recorded but not expanded, so no recorded cell is more than
            // lead steps from a start.
            if (d >= lead) continue;
            for (int[] n : SIX) {
                int nx = dx + n[0], ny = dy + n[1], nz = dz + n[2];
                if (nx < 0 || ny < 0 || nz < 0 || nx >= size || ny >= size || nz >= size) continue;
                int nc = (nx * size + ny) * size + nz;
                if ((visited[nc >>> 6] & (1L << nc)) != 0) continue;
                // A cell is marked visited on first sight even when closed, so each solid cell is
                // tested once. The flood never touches solid cells; expand's shell adds them
                // later.
                visited[nc >>> 6] |= 1L << nc;
                if (w.open(ox + nx, oy + ny, oz + nz)) {
                    depth[tail] = d + 1;
                    queue[tail++] = nc;
                }
            }
        }
    }

    /**
     * Eye positions for the ray fan: the player's own eyes plus, per each of
     * the eight horizontal directions, the spot reached by walking up to
     * {@code reach} blocks (one less on diagonals), stepping up at most one
     * block or down at most three.
     */
    static List<double[]> eyes(WorldCells w, int fx, int fy, int fz,
                               double ex, double ey, double ez, int reach) {
        List<double[]> out = new ArrayList<>();
        out.add(new double[] {ex, ey, ez});
        if (reach <= 0) return out;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        for (int[] d : dirs) {
            // Diagonals walk one step less, but at least one: reach 3 gives 3 straight and 2
            // diagonal; reach 1 gives 1 each.
            int steps = d[0] != 0 && d[1] != 0 ? Math.max(1, reach - 1) : reach;
            int x = fx, y = fy, z = fz;
            boolean moved = false;
            for (int i = 0; i < steps; i++) {
                int nx = x + d[0], nz = z + d[1];
                int ny = Integer.MIN_VALUE;
                // Try one up first, then level, then up to three down.
                for (int dy = 1; dy >= -3; dy--) {
                    int yy = y + dy;
                    // Stepping up needs the cell two above the current feet, the one above the
                    // head, to be open.
                    if (dy == 1 && !w.open(x, y + 2, z)) continue; // no room above to step up
                    if (standable(w, nx, yy, nz)) { ny = yy; break; }
                }
                // A blocked step ends this direction at the last spot reached.
                if (ny == Integer.MIN_VALUE) break;
                x = nx; y = ny; z = nz; moved = true;
            }
            // The eye goes to the centre of the reached cell at standing height; a direction that
            // took no step adds nothing.
            if (moved) out.add(new double[] {x + 0.5, y + 1.62, z + 0.5});
        }
        // Jump-peek: the same spot 1.25 blocks up, only if the cell above the head is open.
        if (w.open(fx, fy + 2, fz)) out.add(new double[] {ex, ey + 1.25, ez});
        return out;
    }

    static boolean standable(WorldCells w, int x, int y, int z) {
        // The feet and head cells must be open and the cell below must not be.
        return w.open(x, y, z) && w.open(x, y + 1, z) && !w.open(x, y - 1, z);
    }

    // --- rays -----------------------------------------------------------------

    private static final Map<Integer, double[]> FANS = new ConcurrentHashMap<>();

    /** Fibonacci-sphere unit directions, cached per size. */
    static double[] fan(int n) {
        // Arrays are built once per count and shared by all callers, so they must not be written
        // to; a count of 0 gives an empty array.
        return FANS.computeIfAbsent(n, k -> {
            double[] out = new double[3 * k];
            // The golden angle in radians; each point turns by it around the y axis.
            double ga = Math.PI * (3 - Math.sqrt(5));
            for (int i = 0; i < k; i++) {
                // y is spaced evenly with half-step offsets, so n = 4 gives 0.75, 0.25, -0.25 and
                // -0.75. r scales the horizontal part to keep unit length.
                double y = 1 - 2.0 * (i + .5) / k;
                double r = Math.sqrt(1 - y * y);
                double th = ga * i;
                out[3 * i] = Math.cos(th) * r;
                out[3 * i + 1] = y;
                out[3 * i + 2] = Math.sin(th) * r;
            }
            return out;
        });
    }

    /** 3D DDA per direction; stops at the first cell that isn't open or past the range. */
    static void rays(WorldCells w, double ex, double ey, double ez, double[] dirs, int range, Found f) {
        int k = dirs.length / 3;
        for (int i = 0; i < k; i++) {
            double dx = dirs[3 * i], dy = dirs[3 * i + 1], dz = dirs[3 * i + 2];
            int x = floor(ex), y = floor(ey), z = floor(ez);
            int sx = dx > 0 ? 1 : -1, sy = dy > 0 ? 1 : -1, sz = dz > 0 ? 1 : -1;
            // tdx is the ray distance needed to cross one cell in x, and tmx the distance to the
            // first x boundary. With dx = 0.5 and ex = 10.3, tdx = 2 and tmx = (11 - 10.3) * 2 =
            // 1.4.
            double tdx = dx != 0 ? Math.abs(1 / dx) : Double.POSITIVE_INFINITY;
            double tdy = dy != 0 ? Math.abs(1 / dy) : Double.POSITIVE_INFINITY;
            double tdz = dz != 0 ? Math.abs(1 / dz) : Double.POSITIVE_INFINITY;
            double tmx = dx > 0 ? (x + 1 - ex) * tdx : dx < 0 ? (ex - x) * tdx : Double.POSITIVE_INFINITY;
            double tmy = dy > 0 ? (y + 1 - ey) * tdy : dy < 0 ? (ey - y) * tdy : Double.POSITIVE_INFINITY;
            double tmz = dz > 0 ? (z + 1 - ez) * tdz : dz < 0 ? (ez - z) * tdz : Double.POSITIVE_INFINITY;
            // For unit directions t is distance in blocks, so the ray stops once the boundary just
            // crossed lies beyond range.
            for (double t = 0; t <= range; ) {
                f.raySteps++;
                // The first cell that isn't open ends the ray without being touched. An eye inside
                // a solid cell records nothing but still counts one step.
                if (!w.open(x, y, z)) break;
                f.touch(w, x, y, z);
                // Steps across whichever boundary is nearest; ties go to y or z.
                if (tmx < tmy && tmx < tmz) { x += sx; t = tmx; tmx += tdx; }
                else if (tmy < tmz)         { y += sy; t = tmy; tmy += tdy; }
                else                        { z += sz; t = tmz; tmz += tdz; }
            }
        }
    }

    /** (chunkX, chunkZ, section) → a packed key for the expansion map. */
    public static long sectionKey(int cx, int cz, int sec) {
        // Same layout as pack, with the section in the low 12 bits. sectionIndex masks instead of
        // sign-extending, so it reads 0..4095.
        return ((long) (cx & 0x3FFFFFF) << 38) | ((long) (cz & 0x3FFFFFF) << 12) | (sec & 0xFFF);
    }

    public static int sectionX(long key) { return (int) (key >> 38); }
    public static int sectionZ(long key) { return (int) (key << 26 >> 38); }
    public static int sectionIndex(long key) { return (int) (key & 0xFFF); }

    /**
     * Cells to reveal, as per-section bitmaps keyed by {@link #sectionKey},
     * plus the room pairs they came from.
     */
    public static final class Expansion {
        /**
         * 64 longs give 4096 bits, one per cell of a 16×16×16 section, addressed through
         * Cells.index.
         */
        public final Map<Long, long[]> sections = new LinkedHashMap<>();
        public final List<Pair> pairs = new ArrayList<>();
        /** Distinct cells set in {@link #sections}. */
        public int cells;
        /** Room cells visited while expanding pairs. */
        public int roomCells;
        /** Whether guarded cells may be added too. */
        private final boolean edit;

        public Expansion() {
            this(false);
        }

        Expansion(boolean edit) {
            this.edit = edit;
        }

        /**
         * Drops cells in chunks the viewer lacks, outside the chunk's sections, already shown, or
         * guarded outside edit mode. The counter rises only for bits not already set.
         */
        void add(ViewerState v, int x, int y, int z, int minY) {
            ViewChunk vc = v.chunk(x >> 4, z >> 4);
            if (vc == null) return;
            int sec = (y - minY) >> 4;
            int k = Cells.index(x, y, z);
            // Already shown or outside the chunk's sections: nothing to add.
            if (sec < 0 || sec >= vc.sections() || vc.shown(sec, k)) return;
            // Guarded cells only enter in edit mode.
            if (!edit && vc.guarded(sec, k)) return;
            long[] m = sections.computeIfAbsent(sectionKey(x >> 4, z >> 4, sec),
                    s -> new long[Cells.WORDS]);
            if (!Cells.bit(m, k)) {
                Cells.set(m, k);
                cells++;
            }
        }

        public boolean isEmpty() { return sections.isEmpty() && pairs.isEmpty(); }

        /** Merges another expansion into this one. */
        public void addAll(Expansion o) {
            for (var e : o.sections.entrySet()) {
                long[] m = sections.computeIfAbsent(e.getKey(), s -> new long[Cells.WORDS]);
                for (int i = 0; i < Cells.WORDS; i++) {
                    // Only bits new to this map count: {1,2} merged with {2,3} adds 1. Pairs are
                    // appended with duplicates kept.
                    cells += Long.bitCount(e.getValue()[i] & ~m[i]); // overlap counts once
                    m[i] |= e.getValue()[i];
                }
            }
            pairs.addAll(o.pairs);
            roomCells += o.roomCells;
        }
    }

    /**
     * @param skipPair pairs the caller refuses; they are not expanded.
     */
    public static Expansion expand(WorldCells w, Found f, ViewerState v, Predicate<Pair> skipPair) {
        return expand(w, f, v, skipPair, false);
    }

    /**
     * Expands every found pair into its room cells (with their solid shell),
     * following rooms of found pairs into the sections above and below, then
     * adds the found single cells, shelling the open ones.
     *
     * @param edit whether guarded cells and pairs already revealed may be added too
     */
    public static Expansion expand(WorldCells w, Found f, ViewerState v,
                                   Predicate<Pair> skipPair, boolean edit) {
        Expansion out = new Expansion(edit);
        int minY = w.minY();
        // Number of 16-high sections in the world.
        int sections = (w.maxY() - minY) >> 4;
        ArrayDeque<Pair> work = new ArrayDeque<>(f.pairs);
        // touched holds the search's own pairs, and seen holds every pair already processed, so a
        // pair re-added by spreading runs once.
        Set<Pair> touched = new HashSet<>(f.pairs);
        Set<Pair> seen = new HashSet<>();
        while (!work.isEmpty()) {
            Pair p = work.poll();
            if (!seen.add(p)) continue;
            ViewChunk vc = v.chunk(p.cx(), p.cz());
            if (vc == null) continue;                          // outside render distance
            // Pairs the chunk already reports as revealed are skipped, except after an edit, which
            // may have grown a revealed room.
            if (!edit && vc.pairRevealed(ViewChunk.pair(p.section(), p.room()))) continue;
            if (skipPair.test(p)) continue;
            int x0 = p.cx() << 4, z0 = p.cz() << 4;
            int y0 = minY + (p.section() << 4);
            int n = 0;
            boolean below = false, above = false;
            // k walks the section with x in the low four bits, z in the next four and y in the top
            // four: k = 0x123 is x0 + 3, z0 + 2, y0 + 1.
            for (int k = 0; k < 4096; k++) {
                int x = x0 + (k & 15), z = z0 + ((k >> 4) & 15), y = y0 + (k >> 8);
                if (w.room(x, y, z) != p.room()) continue;
                n++;
                out.roomCells++;
                out.add(v, x, y, z, minY);
                shell(w, v, x, y, z, out);
                // A bottom-layer cell whose room continues below, or a top-layer cell whose room
                // continues above, marks the neighbouring section for the room.
                if (k >> 8 == 0 && w.room(x, y - 1, z) == p.room()) below = true;
                if (k >> 8 == 15 && w.room(x, y + 1, z) == p.room()) above = true;
            }
            if (n == 0) continue; // no cell of this room in the section
            out.pairs.add(p);
            // Only pairs from the search itself spread to neighbouring sections.
            if (!touched.contains(p)) continue;
            // Spread pairs are not in touched, so a room grows at most one section up or down. A
            // search pair in section 4 adds sections 3 and 5 but never 2.
            if (below && p.section() > 0) work.add(new Pair(p.cx(), p.cz(), p.section() - 1, p.room()));
            if (above && p.section() + 1 < sections) work.add(new Pair(p.cx(), p.cz(), p.section() + 1, p.room()));
        }
        // Single cells come after the pairs: solid ones are added alone, open ones with their
        // shell.
        for (long c : f.cells) {
            int x = unpackX(c), y = unpackY(c), z = unpackZ(c);
            out.add(v, x, y, z, minY);
            if (w.open(x, y, z)) shell(w, v, x, y, z, out);
        }
        return out;
    }

    private static void shell(WorldCells w, ViewerState v, int x, int y, int z, Expansion out) {
        // Adds only the solid neighbours inside the world's height; open neighbours are not added
        // here.
        for (int[] d : SIX) {
            int nx = x + d[0], ny = y + d[1], nz = z + d[2];
            if (ny >= w.minY() && ny < w.maxY() && !w.open(nx, ny, nz)) {
                out.add(v, nx, ny, nz, w.minY());
            }
        }
    }
}
