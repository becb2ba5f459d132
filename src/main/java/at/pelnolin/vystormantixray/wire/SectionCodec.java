/*
 * Parses and rebuilds serialized chunk sections, each made of two counts, a block container and a
 * biome container. rewrite() first walks each section with skip() only to find its byte bounds. It
 * then copies the section, collapses it to one state, or decodes it with readBlocks(), replaces
 * hidden cells and re-encodes it with writeBlocks(). Biome bytes and any bytes after the last
 * section are copied unchanged. decode() and encode() convert whole chunks between bytes and id
 * arrays, and writeBlocks() reuses per-thread scratch arrays indexed by state id.
 */
package at.pelnolin.vystormantixray.wire;

import at.pelnolin.vystormantixray.mask.Cells;

import java.util.Arrays;

/**
 * Reads and writes chunk section data: block count, fluid count, the block container
 * (bits, optional indirect palette, packed data array) and the biome container, whose
 * layout is taken from the running version.
 */
public final class SectionCodec {
    private SectionCodec() {}

    /** one container walked for layout only: bits, the palette, the data array */
    static int skip(Bytes.Reader r, int entries, int maxIndirect) {
        // A bits value of 0 is followed by one varint and no data array, so nothing else is read.
        int bits = r.u8();
        if (bits == 0) { r.varint(); return 0; }            // single-valued
        // Limiting bits to 32 keeps at least two values per long and lets each value fit an int.
        if (bits > 32) throw new Bytes.Malformed("container bits " + bits);
        if (bits <= maxIndirect) { int n = r.count(4096); for (int i = 0; i < n; i++) r.varint(); }
        // For example, 5 bits give 12 values per long, so 4096 entries take 342 longs, or 2736
        // bytes.
        int vpl = 64 / bits;
        int longs = (entries + vpl - 1) / vpl;              // entries never straddle two longs
        r.skip(longs * 8);
        return bits;
    }

    /** unpack one block container into one global id per cell: x | z<<4 | y<<8 */
    static void readBlocks(Bytes.Reader r, int[] out) {
        int bits = r.u8();
        // A single-valued container sets all 4096 cells to its one value.
        if (bits == 0) { Arrays.fill(out, 0, 4096, r.varint()); return; }
        if (bits > 32) throw new Bytes.Malformed("block bits " + bits);
        int[] palette = null;
        // The palette limit here is fixed at 8 bits; wider containers hold global ids directly.
        if (bits <= 8) { int n = r.count(4096); palette = new int[n]; for (int i = 0; i < n; i++) palette[i] = r.varint(); }
        int vpl = 64 / bits;
        int longs = (4096 + vpl - 1) / vpl;
        long mask = (1L << bits) - 1;
        int base = r.p;         // the pack starts here; entries are read by offset, not by cursor
        r.skip(longs * 8);
        // Entry j of each long sits at bit j*bits, counting from the low end. Spare high slots in
        // the last long are ignored because the loop stops at 4096.
        for (int li = 0, i = 0; li < longs && i < 4096; li++) {
            long w = r.longAt(base + li * 8);
            for (int j = 0; j < vpl && i < 4096; j++, i++) {
                int v = (int) ((w >>> (j * bits)) & mask);
                if (palette == null) {
                    out[i] = v;
                } else {
                    // A palette index past the palette's end is rejected rather than read out of
                    // bounds.
                    if (v >= palette.length) throw new Bytes.Malformed("palette index " + v + " of " + palette.length);
                    out[i] = palette[v];
                }
            }
        }
    }

    /**
     * Reused scratch for writeBlocks, grown but never shrunk. A generation stamp stands
     * in for clearing the per-state arrays between calls.
     */
    private static final ThreadLocal<int[][]> SCRATCH = new ThreadLocal<>();

    /**
     * slotOf and seenStamp are indexed by state id, so their length must be at least the state
     * count; the arrays are rebuilt when a larger table arrives. A palette of 4096 always
     * suffices, because a section has only 4096 cells.
     */
    private static int[][] scratch(int size) {
        int[][] s = SCRATCH.get();
        if (s == null || s[0].length < size)                // [slotOf, seenStamp, stampHolder, palette]
            SCRATCH.set(s = new int[][]{ new int[size], new int[size], new int[1], new int[4096] });
        return s;
    }

    /** Write a block container in its smallest form; returns {non-air cells, fluid cells} for the count fields. */
    static int[] writeBlocks(Bytes.Writer w, int[] ids, BlockTables t) {
        int[][] b = scratch(t.air.length);
        int[] slotOf = b[0], stamp = b[1], palette = b[3];
        // stamp[id]==gen means id was already seen in this call. When the counter nears overflow,
        // all stamps are reset to 0 and the count restarts at 1, so no older stamp can match.
        int gen = ++b[2][0];                                // fresh per call, no clearing
        if (gen == Integer.MAX_VALUE) { Arrays.fill(stamp, 0); gen = b[2][0] = 1; }
        int n = 0, nonAir = 0, fluid = 0;
        for (int i = 0; i < 4096; i++) {
            int id = ids[i];
            // The range is checked before the id indexes the tables and the scratch arrays.
            if (id < 0 || id >= t.air.length) throw new Bytes.Malformed("block state id " + id);
            if (!t.air[id]) nonAir++;
            if (t.fluid[id]) fluid++;
            // Palette slots follow the order in which ids are first seen.
            if (stamp[id] != gen) { stamp[id] = gen; slotOf[id] = n; palette[n++] = id; }
        }
        if (n == 1) {                                       // single-valued
            w.u8(0); w.varint(palette[0]);
            return new int[]{ nonAir, fluid };
        }
        // The width is the smallest that holds n-1, but never below 4. For example, 17 states need
        // 5 bits; 300 states need 9, which is more than 8, so the container switches to direct
        // global ids at t.directBits.
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(n - 1));
        boolean direct = bits > 8;
        if (direct) bits = t.directBits;
        w.u8(bits);
        if (!direct) { w.varint(n); for (int i = 0; i < n; i++) w.varint(palette[i]); }
        int vpl = 64 / bits;
        int longs = (4096 + vpl - 1) / vpl;
        // Bits are packed in the same order readBlocks() unpacks them.
        for (int li = 0, i = 0; li < longs; li++) {
            long word = 0;
            for (int j = 0; j < vpl && i < 4096; j++, i++) word |= ((long) (direct ? ids[i] : slotOf[ids[i]])) << (j * bits);
            w.s64(word);
        }
        return new int[]{ nonAir, fluid };
    }

    /**
     * Holds the output buffer and the counters from one rewrite().
     */
    public static final class Result {
        public byte[] buffer;
        public int sectionsRewritten;
        public int sectionsHidden;
        public int sectionsKept;
        public int cellsHidden;
        public int trailing;
        /** every cell given a floor state: section << 12 | cell index, and that state id */
        public int[] floorCells = new int[0];
        public int[] floorIds = new int[0];
        public int floors;

        /**
         * Both arrays grow together, starting at 64 and doubling after that. Cell indexes stay
         * below 4096, so 12 bits hold them under the section number.
         */
        public void floor(int sec, int k, int id) {
            if (floors == floorCells.length) {
                int n = Math.max(64, floors * 2);
                floorCells = Arrays.copyOf(floorCells, n);
                floorIds = Arrays.copyOf(floorIds, n);
            }
            floorCells[floors] = sec << 12 | k;
            floorIds[floors++] = id;
        }
    }

    /**
     * With ground null, underground() is true for every section, so no FloorFill is ever built or
     * consulted.
     */
    public static Result rewrite(byte[] buf, int sections, long[][] shown, int[] fill, BlockTables t) {
        return rewrite(buf, sections, shown, fill, t, null, null);
    }

    /**
     * Clip a chunk section by section: a section without a mask or fully shown keeps its
     * original bytes; a fully hidden section below the ground becomes its single fill
     * state; any other section is rewritten with its hidden cells replaced, biomes copied
     * bytewise. Without ground every hidden cell takes the fill state.
     */
    public static Result rewrite(byte[] buf, int sections, long[][] shown, int[] fill,
                                 BlockTables t, int[] ground, SectionIndex index) {
        // Ground is dropped when the tables carry no terrain data.
        if (!t.hasTerrain()) ground = null;
        int minGround = FloorFill.minGround(ground);
        Result res = new Result();
        // A passed-in index is reused, so its already decoded sections and its uniform states save
        // work.
        FloorFill floors = ground == null ? null : new FloorFill(index != null ? index : new SectionIndex(buf, sections), t, sections);
        Bytes.Reader r = new Bytes.Reader(buf, 0);
        Bytes.Writer w = new Bytes.Writer(buf.length);
        int[] ids = new int[4096];      // reused across sections
        for (int sec = 0; sec < sections; sec++) {
            // The reader always advances past the whole section, whatever is written for it, so
            // the next section is found correctly.
            int start = r.p;
            // The stored block and fluid counts are skipped; they are rewritten or copied with the
            // section.
            r.s16(); r.s16();
            int blocksStart = r.p;
            skip(r, 4096, 8);
            int biomesStart = r.p;
            skip(r, BiomeLayout.current().entries(), BiomeLayout.current().maxIndirect());
            int end = r.p;

            // A null shown array, or one shorter than the section count, leaves the section
            // untouched.
            long[] m = shown != null && sec < shown.length ? shown[sec] : null;
            if (m == null || Cells.isAll(m)) { w.bytes(buf, start, end - start); res.sectionsKept++; continue; }

            int f = fill[sec];
            boolean underground = FloorFill.underground(sec, ground, minGround);
            // Only a section that shows nothing and lies wholly below the lowest ground collapses.
            // Its counts are then all 4096 cells or none, depending on the fill state.
            if (Cells.isNone(m) && underground) {
                // the whole container collapses to the single fill state
                w.s16(t.air[f] ? 0 : 4096);
                w.s16(t.fluid[f] ? 4096 : 0);
                w.u8(0);
                w.varint(f);
                w.bytes(buf, biomesStart, end - biomesStart);
                res.sectionsHidden++;
                res.cellsHidden += 4096;
                continue;
            }

            int[] known = index == null ? null : index.decodedOrNull(sec);
            // The ids are copied because the hidden cells are overwritten below, which keeps the
            // index's cached array intact.
            if (known != null) System.arraycopy(known, 0, ids, 0, 4096);
            else readBlocks(new Bytes.Reader(buf, blocksStart, biomesStart), ids);
            int hidden = 0;
            if (underground) {
                for (int k = 0; k < 4096; k++) if (!Cells.bit(m, k)) { hidden++; ids[k] = f; }
            } else {
                int y0 = sec * 16;
                for (int k = 0; k < 4096; k++) {
                    if (Cells.bit(m, k)) continue;
                    hidden++;
                    int id = floors.hidden(k, y0, ground, f);
                    ids[k] = id;
                    // A floor state equal to the fill state is not recorded as a floor cell.
                    if (id != f) res.floor(sec, k, id);
                }
            }
            // The counts come before the container in the output but are known only after
            // writeBlocks(), so the container is staged in a separate writer first.
            Bytes.Writer sw = new Bytes.Writer(2200);
            int[] counts = writeBlocks(sw, ids, t);
            w.s16(counts[0]); w.s16(counts[1]);
            w.bytes(sw.b, 0, sw.p);
            w.bytes(buf, biomesStart, end - biomesStart);
            res.sectionsRewritten++;
            res.cellsHidden += hidden;
        }
        // Bytes after the last section are counted and copied unchanged.
        res.trailing = buf.length - r.p;
        if (r.p < buf.length) w.bytes(buf, r.p, buf.length - r.p);
        res.buffer = w.done();
        return res;
    }

    /** A chunk's sections decoded to block ids and counts. */
    public static final class Decoded {
        public int[][] ids;       // one global id per cell: x | z<<4 | y<<8
        public int[] blockCount;
        public int[] fluidCount;
        public int trailing;
    }

    /**
     * Counts are taken as stored, not recomputed from the ids.
     */
    public static Decoded decode(byte[] buf, int sections) {
        Decoded d = new Decoded();
        d.ids = new int[sections][4096];
        d.blockCount = new int[sections];
        d.fluidCount = new int[sections];
        Bytes.Reader r = new Bytes.Reader(buf, 0);
        for (int sec = 0; sec < sections; sec++) {
            d.blockCount[sec] = r.s16();
            d.fluidCount[sec] = r.s16();
            readBlocks(r, d.ids[sec]);
            skip(r, BiomeLayout.current().entries(), BiomeLayout.current().maxIndirect());
        }
        d.trailing = buf.length - r.p;
        return d;
    }

    /** Pack per-section block ids into section bytes, each with a single-valued biome container. */
    public static byte[] encode(int[][] ids, BlockTables t) {
        Bytes.Writer w = new Bytes.Writer(4096);
        for (int[] section : ids) {
            Bytes.Writer sw = new Bytes.Writer(2200);
            int[] counts = writeBlocks(sw, section, t);
            w.s16(counts[0]); w.s16(counts[1]);
            w.bytes(sw.b, 0, sw.p);
            w.u8(0); w.varint(0);              // biome palette: single value 0
        }
        return w.done();
    }
}
