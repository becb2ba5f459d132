/*
 * Keeps one world's chunk survey records, keyed by packed chunk coordinates, and memoizes three
 * things per chunk: view bitmaps built from a record plus its four neighbours, the room faces from
 * the last room pass, and the record with open cells attached. The mask and cells caches store the
 * exact record instances they were built from. They are reused only while those same instances are
 * current, so replacing a record makes later lookups rebuild without explicit removal. Room faces
 * are dropped directly by put and remove, and rooms reads the neighbours' faces to seed and wall
 * in its own pass.
 */
package at.pelnolin.vystormantixray;

import Vystorm.vystorm_core.survey.ChunkSurvey;
import Vystorm.vystorm_core.survey.OpenChunk;
import Vystorm.vystorm_core.survey.SurveyMask;

import at.pelnolin.vystormantixray.mask.Cells;
import at.pelnolin.vystormantixray.mask.MaskBuilder;
import at.pelnolin.vystormantixray.mask.Rooms;
import at.pelnolin.vystormantixray.mask.Terrain;
import at.pelnolin.vystormantixray.mask.ViewerState;
import at.pelnolin.vystormantixray.reveal.SurveyCells;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

/** Survey records of one world, with memoized view masks, room summaries and cell-attached records. */
public final class WorldMasks {
    /**
     * minY and sections are the vertical shape every accepted survey must match; fill() hands out
     * this same array rather than a copy.
     */
    final UUID world; final int minY, sections; final int[] fill;

    /**
     * Latest survey per chunk, keyed by ViewerState.key(cx, cz); the other maps use the same key.
     */
    private final Map<Long, ChunkSurvey> records = new ConcurrentHashMap<>();
    /**
     * The five records a mask was built from, compared by reference in base; null stands for an
     * absent neighbour and matches only absence again.
     */
    private record Cached(ChunkSurvey own, ChunkSurvey n, ChunkSurvey s, ChunkSurvey w, ChunkSurvey e,
                          MaskBuilder.Result result) {}
    private final Map<Long, Cached> masks = new ConcurrentHashMap<>();
    /**
     * A record, the cells object passed with it, and the result of attaching them, which may be
     * null when withCells yields nothing.
     */
    private record Full(ChunkSurvey record, OpenChunk cells, ChunkSurvey withCells) {}
    private final Map<Long, Full> full = new ConcurrentHashMap<>();
    /**
     * Given chunk coordinates, yields that chunk's open cells; the Source's open method calls it
     * uncached.
     */
    private final BiFunction<Integer, Integer, OpenChunk> openCells;

    WorldMasks(UUID world, int minY, int sections, int[] fill, BiFunction<Integer, Integer, OpenChunk> openCells) {
        this.world = world; this.minY = minY; this.sections = sections; this.fill = fill;
        this.openCells = openCells;
    }

    public UUID world() { return world; }
    public int minY() { return minY; }
    public int sections() { return sections; }
    public int[] fill() { return fill; }

    boolean put(ChunkSurvey s) {
        // Surveys whose vertical extent differs from this world's are ignored.
        if (s.minY() != minY || (s.height() >> 4) != sections) return false;
        // A different instance, even with equal content, counts as a replacement below; the mask
        // and cells caches need no removal because their reference checks miss on the new
        // instance.
        ChunkSurvey before = records.put(ViewerState.key(s.chunkX(), s.chunkZ()), s);
        // A replaced record invalidates this chunk's room summary.
        if (before != null && before != s) sides.remove(ViewerState.key(s.chunkX(), s.chunkZ()));
        return true;
    }

    void remove(int cx, int cz) {
        long k = ViewerState.key(cx, cz);
        // Clears all four maps, so a later survey for this chunk starts with no cached masks,
        // cells or room faces.
        records.remove(k); masks.remove(k); full.remove(k);
        sides.remove(k);
    }

    public ChunkSurvey record(int cx, int cz) { return records.get(ViewerState.key(cx, cz)); }

    /** The record's open-set hash, with 0 reserved for "no survey". */
    public static long memoryKey(ChunkSurvey r) {
        long k = r.openHash();
        // Example: a hash of 0 becomes 1, so neighbourHashes can use 0 only for an absent
        // neighbour; real hashes 0 and 1 then share a key.
        return k == 0L ? 1L : k;
    }

    /** Memory keys of the four neighbours' records (0 = no survey there). */
    public long[] neighbourHashes(int cx, int cz) {
        long[] out = new long[4];
        // Index f follows MaskBuilder.OFFSETS, so out is ordered N, S, W, E.
        for (int f = 0; f < 4; f++) {
            ChunkSurvey n = record(cx + MaskBuilder.OFFSETS[f][0], cz + MaskBuilder.OFFSETS[f][1]);
            out[f] = n == null ? 0 : memoryKey(n);
        }
        return out;
    }

    public int size() { return records.size(); }

    /** Memoized per-section view bitmaps; the cache key is the identity of the chunk's own and
     *  four neighbouring records. */
    public MaskBuilder.Result base(int cx, int cz) {
        ChunkSurvey own = record(cx, cz);
        // Without its own record there is nothing to build, and no cache entry is written.
        if (own == null) return null;
        ChunkSurvey n = record(cx, cz - 1), s = record(cx, cz + 1);
        ChunkSurvey w = record(cx - 1, cz), e = record(cx + 1, cz);
        long k = ViewerState.key(cx, cz);
        Cached c = masks.get(k);
        // Reused only when all five lookups return the same instances as at build time; a
        // neighbour appearing or vanishing also forces a rebuild.
        if (c != null && c.own == own && c.n == n && c.s == s && c.w == w && c.e == e) return c.result;
        // Side order is MaskBuilder.OFFSETS: N,S,W,E.
        MaskBuilder.Result r = MaskBuilder.build(own.mask(),
                new SurveyMask[] { mask(n), mask(s), mask(w), mask(e) });
        // Overwrites the entry, so only the latest combination is remembered per chunk.
        masks.put(k, new Cached(own, n, s, w, e, r));
        return r;
    }

    private static SurveyMask mask(ChunkSurvey s) { return s == null ? null : s.mask(); }

    /** Per-side room faces of a chunk from its last room pass. */
    private record Sides(Rooms.Faces[] open, Rooms.Faces[] hidden, Rooms.Faces[] flooded) {}
    private final Map<Long, Sides> sides = new ConcurrentHashMap<>();

    /** Room-filtered bitmaps for a chunk. {@code resend} receives the coords of neighbours whose
     *  frames must be rebuilt. */
    public long[][] rooms(int cx, int cz, long[][] shown, Terrain.Columns cols,
                          Terrain.Sections ids, boolean[] passes, BiConsumer<Integer, Integer> resend) {
        // Stays null when the chunk has no record, and Rooms.open then gets null for the surface.
        long[][] surface = null;
        ChunkSurvey rec = record(cx, cz);
        if (rec != null) {
            SurveyMask m = rec.mask();
            surface = new long[sections][];
            // Arithmetic shift gives the absolute index of the lowest section, e.g. minY -64 gives
            // -4, and s counts up from it.
            int min = minY >> 4;
            for (int s = 0; s < sections; s++) {
                long[] w = new long[Cells.WORDS];
                for (int i = 0; i < w.length; i++) w[i] = m.surfaceWord(min + s, i);
                surface[s] = w;
            }
        }
        // Seeds and walls come from the neighbours' faces that point at this chunk.
        Rooms.Faces[] seeds = new Rooms.Faces[4], walls = new Rooms.Faces[4];
        // A neighbour without a stored room pass gives null seeds and walls for that side.
        for (int f = 0; f < 4; f++) {
            Sides n = sides.get(ViewerState.key(cx + MaskBuilder.OFFSETS[f][0], cz + MaskBuilder.OFFSETS[f][1]));
            seeds[f] = n == null ? null : n.open[Rooms.opposite(f)];
            walls[f] = n == null ? null : n.flooded[Rooms.opposite(f)];
        }
        Rooms.Result r = Rooms.open(shown, surface, cols.top(), cols.ground(), ids, passes, sections, seeds, walls);
        // The previous entry is kept to compare flooded faces below; storing now does not affect
        // the neighbour lookups, which use other keys.
        Sides before = sides.put(ViewerState.key(cx, cz),
                new Sides(r.openFaces(), r.hiddenFaces(), r.floodedFaces()));
        // Resend a neighbour when our open face touches its hidden face, or when our flooded
        // face towards it changed.
        for (int f = 0; f < 4; f++) {
            int nx = cx + MaskBuilder.OFFSETS[f][0], nz = cz + MaskBuilder.OFFSETS[f][1];
            // Neighbours that never had a room pass are never resent, and the if/else resends each
            // neighbour at most once per call.
            Sides n = sides.get(ViewerState.key(nx, nz));
            if (n != null && n.hidden[Rooms.opposite(f)] != null
                    && r.openFaces()[f].touches(n.hidden[Rooms.opposite(f)])) resend.accept(nx, nz);
            else if (n != null && r.floodedFaces()[f] != null
                    && (before == null || !same(before.flooded[f], r.floodedFaces()[f])))
                resend.accept(nx, nz);
        }
        return r.shown();
    }

    private static boolean same(Rooms.Faces a, Rooms.Faces b) {
        // Equal only when both exist with the same start row, row count and bit content; two nulls
        // are not equal.
        return a != null && b != null && a.y0() == b.y0() && a.rows() == b.rows()
                && Arrays.equals(a.bits(), b.bits());
    }

    /** Cell sources for flood refills. {@link SurveyCells.Source#rooms} returns the record with
     *  the given cells attached, rebuilding it only when the record or the cells change. */
    public SurveyCells.Source source() {
        return new SurveyCells.Source() {
            public OpenChunk open(int cx, int cz) { return openCells.apply(cx, cz); }
            public ChunkSurvey rooms(int cx, int cz, OpenChunk cells) {
                ChunkSurvey rec = record(cx, cz);
                if (rec == null) return null;
                long k = ViewerState.key(cx, cz);
                Full f = full.get(k);
                // Cached result is returned only while both the record and the cells are the same
                // instances as last time.
                if (f != null && f.record == rec && f.cells == cells) return f.withCells;
                // If the record already carries this exact cells object, the record itself is used
                // instead of building a new one.
                ChunkSurvey with = rec.cells().isPresent() && rec.cells().get() == cells
                        ? rec : (ChunkSurvey) rec.withCells(cells).orElse(null);
                // A null result is cached too, so a failed attach is not retried until the record
                // or cells change.
                full.put(k, new Full(rec, cells, with));
                return with;
            }
        };
    }
}
