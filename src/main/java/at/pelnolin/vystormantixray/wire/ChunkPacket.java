/*
 * Locates the parts of a chunk data packet by byte offset so it can be rebuilt with hidden cells
 * masked. parse reads the coordinates and heightmaps, skips the section data and each block
 * entity's NBT while noting where each lies, and hands the rest to LightData. rewrite copies
 * everything before the section length unchanged, puts in the section data produced by
 * SectionCodec, keeps only the block entities in shown cells, and copies the light data before
 * zeroing hidden sections in the output.
 */
package at.pelnolin.vystormantixray.wire;

import at.pelnolin.vystormantixray.mask.Cells;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A chunk data packet, parsed only as far as needed to rewrite it: the section
 * data, block entities and light data are located by offset and copied as bytes.
 */
public final class ChunkPacket {

    /**
     * The whole packet buffer; all offset fields index into it, and rewrite copies ranges of it.
     */
    public final byte[] b;
    /** Offset in {@code b} where the packet body starts. */
    public final int from;
    public final int x, z;
    public final List<long[]> heightmaps;
    /** Where the length of the section data stands. */
    public final int bufferLenPos;
    public final int bufferStart, bufferEnd;
    public final int beCountPos;
    public final List<BlockEntity> blockEntities;
    public final int beEnd;
    public final LightData light;

    public record BlockEntity(int start, int end, int x, int y, int z) {}

    private ChunkPacket(byte[] b, int from, int x, int z, List<long[]> heightmaps,
                        int bufferLenPos, int bufferStart, int bufferEnd, int beCountPos,
                        List<BlockEntity> blockEntities, int beEnd, LightData light) {
        this.b = b;
        this.from = from;
        this.x = x; this.z = z; this.heightmaps = heightmaps;
        this.bufferLenPos = bufferLenPos;
        this.bufferStart = bufferStart; this.bufferEnd = bufferEnd;
        this.beCountPos = beCountPos; this.blockEntities = blockEntities; this.beEnd = beEnd;
        this.light = light;
    }

    /**
     * Reads a chunk data packet starting at {@code from}. The section data is
     * skipped, not decoded; the packet must end with the light data.
     */
    public static ChunkPacket parse(byte[] b, int from, boolean bitsetBytes) {
        Bytes.Reader r = new Bytes.Reader(b, from);
        int x = r.s32(), z = r.s32();

        // Each count read is given a bound: 16 heightmaps, 1024 words per map, 8 MiB of section
        // data and 65536 block entities.
        int maps = r.count(16);
        List<long[]> heightmaps = new ArrayList<>(maps);
        for (int i = 0; i < maps; i++) {
            r.varint();                       // type id
            int n = r.count(1024);
            long[] w = new long[n];
            for (int j = 0; j < n; j++) w[j] = r.s64();
            heightmaps.add(w);
        }

        // The offsets around the length prefix are kept so rewrite can write a new length and new
        // data where the old ones stood.
        int bufferLenPos = r.p;
        int len = r.count(8 * 1024 * 1024);
        int bufferStart = r.p;
        r.skip(len);
        int bufferEnd = r.p;

        int beCountPos = r.p;
        int n = r.count(65536);
        List<BlockEntity> bes = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int start = r.p;
            int xz = r.u8();
            int y = r.s16();
            r.varint();                           // type, a registry id
            Nbt.skipRoot(r);
            // The packed byte holds x in its high nibble and z in its low one: 0x3A gives x 3 and
            // z 10. start and end span the entity's whole bytes so they can be copied as is.
            bes.add(new BlockEntity(start, r.p, xz >> 4 & 0xf, y, xz & 0xf));
        }
        int beEnd = r.p;

        LightData light = LightData.parse(r, bitsetBytes);
        // Any bytes left over after the light data make the packet malformed.
        if (r.p != b.length) throw new Bytes.Malformed((b.length - r.p) + " bytes after the light data");
        return new ChunkPacket(b, from, x, z, heightmaps, bufferLenPos, bufferStart, bufferEnd,
            beCountPos, bes, beEnd, light);
    }

    /** An index over the section data for the given number of sections. */
    public SectionIndex index(int realSections) {
        return new SectionIndex(sectionBuffer(), realSections);
    }

    public byte[] sectionBuffer() {
        return Arrays.copyOfRange(b, bufferStart, bufferEnd);
    }

    /**
     * The highest value per column over all heightmaps, as an absolute y; entries
     * are packed with as many bits as {@code height} needs.
     */
    public int[] tops(int dimensionY, int height) {
        int[] tops = new int[256];
        Arrays.fill(tops, dimensionY);
        // Bits per entry is the bit length of height, and entries never straddle words. Example:
        // height 384 needs 9 bits, so 7 entries fit a word with mask 511, and column 10 sits in
        // word 1 at shift 27.
        int bits = 32 - Integer.numberOfLeadingZeros(height);
        int vpl = 64 / bits;
        long mask = (1L << bits) - 1;

        for (long[] words : heightmaps) {
            for (int i = 0; i < 256; i++) {
                int li = i / vpl;
                // A map with too few words leaves the remaining columns as the other maps set
                // them.
                if (li >= words.length) break;
                int v = (int) (words[li] >>> (i % vpl * bits) & mask);
                // Entries are offsets from dimensionY, and the maximum over all maps is kept.
                tops[i] = Math.max(tops[i], dimensionY + v);
            }
        }
        return tops;
    }

    /** What a rewrite gives back. */
    public static final class Rewrite {
        public byte[] bytes;
        public SectionCodec.Result sections;
        public int blockEntitiesRemoved;
        public int lightArraysZeroed;
    }

    static boolean shown(long[][] shown, int dimensionY, int x, int y, int z) {
        // Example: dimensionY -64 and y -50 give section 0. The y < dimensionY test is needed
        // because shifting a negative difference yields a negative index.
        int sec = (y - dimensionY) >> 4;
        // Cells below the bottom or above the last given section count as shown, and so does every
        // cell of a section whose mask is null.
        if (y < dimensionY || sec >= shown.length) return true;
        long[] m = shown[sec];
        return m == null || Cells.bit(m, Cells.index(x, y, z));
    }

    /**
     * Rewrites the packet: the section data through {@link SectionCodec}, block
     * entities in hidden cells dropped, and the light arrays of hidden sections
     * zeroed.
     */
    public Rewrite rewrite(long[][] shown, int[] fill, BlockTables t, int dimensionY) {
        return rewrite(shown, fill, t, dimensionY, null, null);
    }

    public Rewrite rewrite(long[][] shown, int[] fill, BlockTables t, int dimensionY,
                           int[] ground, SectionIndex index) {
        Rewrite out = new Rewrite();
        // A SectionIndex, when given, supplies the section bytes instead of a fresh copy, and
        // shown.length fixes how many sections are decoded.
        out.sections = SectionCodec.rewrite(index != null ? index.buffer() : sectionBuffer(),
            shown.length, shown, fill, t, ground, index);
        // Leftover bytes mean the section count does not match the data, so the packet is refused
        // rather than partly rewritten.
        if (out.sections.trailing != 0)
            throw new Bytes.Malformed(out.sections.trailing + " bytes after " + shown.length
                + " sections (another world height?)");
        byte[] sec = out.sections.buffer;

        Bytes.Writer w = new Bytes.Writer(b.length + 64);
        // Everything up to the section length, then the new length and data.
        w.bytes(b, 0, bufferLenPos);
        w.varint(sec.length);
        w.bytes(sec, 0, sec.length);

        List<BlockEntity> keep = new ArrayList<>(blockEntities.size());
        for (BlockEntity be : blockEntities)
            if (shown(shown, dimensionY, be.x, be.y, be.z)) keep.add(be);
        out.blockEntitiesRemoved = blockEntities.size() - keep.size();
        w.varint(keep.size());
        // Kept entities are copied as raw bytes in their original order.
        for (BlockEntity be : keep) w.bytes(b, be.start, be.end - be.start);

        // The light data is copied verbatim, then zeroed in place where hidden.
        int lightOut = w.p;
        w.bytes(b, light.start, light.end - light.start);
        // lightOut is where the copied light data starts in the output buffer, and zero rewrites
        // it there in place.
        out.lightArraysZeroed = light.zero(w.b, lightOut, shown);
        out.bytes = w.done();
        return out;
    }
}
