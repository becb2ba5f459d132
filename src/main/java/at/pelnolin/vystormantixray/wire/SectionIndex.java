/*
 * Parses a chunk buffer once, recording where each section's block and biome containers begin. It
 * also reads the state of each single-valued section straight from the byte after its bits byte.
 * FloorFill and Terrain can then read blocks without decoding uniform sections. ids() decodes a
 * section on first request and keeps the result, and rewrite() picks it up through decodedOrNull()
 * to avoid decoding the section twice.
 */
package at.pelnolin.vystormantixray.wire;

import at.pelnolin.vystormantixray.mask.Terrain;

/**
 * Where each section's block container sits inside a chunk buffer, parsed once.
 * Block ids are decoded lazily per section and kept.
 */
public final class SectionIndex implements Terrain.Sections {
    private final byte[] buf;
    private final int[] blocksStart;
    private final int[] biomesStart;
    private final int[] uniform;               // the state id while single-valued, else -1
    private final int[][] decoded;

    public SectionIndex(byte[] buf, int sections) {
        this.buf = buf;
        this.blocksStart = new int[sections];
        this.biomesStart = new int[sections];
        this.uniform = new int[sections];
        this.decoded = new int[sections][];
        Bytes.Reader r = new Bytes.Reader(buf, 0);
        for (int sec = 0; sec < sections; sec++) {
            r.s16(); r.s16();
            blocksStart[sec] = r.p;
            // The bits byte is only peeked at; skip() reads it again from r.p.
            int bits = buf[r.p] & 0xFF;
            if (bits == 0) uniform[sec] = new Bytes.Reader(buf, r.p + 1).varint();
            else uniform[sec] = -1;
            SectionCodec.skip(r, 4096, 8);
            biomesStart[sec] = r.p;
            SectionCodec.skip(r, BiomeLayout.current().entries(), BiomeLayout.current().maxIndirect());
        }
    }

    @Override public int uniform(int sec) { return uniform[sec]; }

    /** the buffer this index was built on */
    byte[] buffer() { return buf; }

    @Override public int[] ids(int sec) {
        int[] d = decoded[sec];
        if (d == null)
            SectionCodec.readBlocks(new Bytes.Reader(buf, blocksStart[sec], biomesStart[sec]), d = decoded[sec] = new int[4096]);
        return d;
    }

    /** the section's ids if already decoded, else null */
    int[] decodedOrNull(int sec) { return sec < decoded.length ? decoded[sec] : null; }

    public Terrain.Columns columns(BlockTables t) {
        return Terrain.settle(Terrain.scan(this, blocksStart.length, t.kinds));
    }
}
