/*
 * Parses light update and section block update bodies, and builds copies with hidden cells' data
 * removed or changed. Each parse requires the body to end exactly at the array's end. The records
 * keep offsets into the original bytes, so a rebuilt packet copies its head unchanged. These
 * methods return the same array when nothing changes, and null when every entry would be dropped.
 */
package at.pelnolin.vystormantixray.wire;

import java.util.function.IntBinaryOperator;
import java.util.function.IntPredicate;

/**
 * Packets besides chunk data that carry terrain information: light updates and
 * section block updates.
 */
public final class SmallPackets {
    private SmallPackets() {}

    /** A light update packet body, parsed. */
    public record LightUpdate(int x, int z, int lightStart, LightData light) {
        /** b[from..] = one light update packet body */
        public static LightUpdate parse(byte[] b, int from, boolean bitsetBytes) {
            // b may hold bytes before from, which later copies keep; the body must run to
            // b.length.
            var r = new Bytes.Reader(b, from);
            int x = r.varint(), z = r.varint();
            // This offset is where the light data begins, and zero() writes at it.
            int start = r.p;
            LightData light = LightData.parse(r, bitsetBytes);
            if (r.p != b.length) throw new Bytes.Malformed(b.length - r.p + " bytes after a light update");
            return new LightUpdate(x, z, start, light);
        }

        /** the packet with its hidden light zeroed, or the original bytes if nothing changed */
        public byte[] zero(byte[] b, long[][] shown) {
            // The clone receives the writes, and it is discarded when zero() reports 0.
            byte[] out = b.clone();
            return light.zero(out, lightStart, shown) == 0 ? b : out;
        }
    }

    /** A section block update packet body: position long, entry count, one varlong per entry. */
    public record SectionUpdate(int sx, int sy, int sz, long[] entries, int from) {
        public static SectionUpdate parse(byte[] b, int from) {
            var r = new Bytes.Reader(b, from);
            // The position long holds x in its top 22 bits, z in bits 20 to 41 and y in its low 20
            // bits. Each shift pair extracts one field with its sign.
            long pos = r.s64();
            // 4096 is the number of cells in a section.
            int n = r.count(4096);
            long[] e = new long[n];
            for (int i = 0; i < n; i++) e[i] = r.varlong();
            if (r.p != b.length) throw new Bytes.Malformed(b.length - r.p + " bytes after a section update");
            return new SectionUpdate((int) (pos >> 42), (int) (pos << 44 >> 44),
                    (int) (pos << 22 >> 42), e, from);
        }

        /**
         * The entry's low 12 bits are x<<8|z<<4|y, and this method reorders them into the cell
         * layout y<<8|z<<4|x. For example, 0x123 gives x=1, z=2, y=3 and cell 801.
         */
        public static int cell(long entry) {
            int x = (int) (entry >> 8) & 15, z = (int) (entry >> 4) & 15, y = (int) entry & 15;
            return y << 8 | z << 4 | x;
        }

        /**
         * The packet without the entries whose cell is hidden: the original bytes if none
         * is, null if all are.
         */
        public byte[] trim(byte[] b, IntPredicate hiddenCell) {
            int keep = 0;
            boolean[] drop = new boolean[entries.length];
            for (int i = 0; i < entries.length; i++)
                if (hiddenCell.test(cell(entries[i]))) drop[i] = true; else keep++;
            if (keep == entries.length) return b;
            if (keep == 0) return null;
            var w = new Bytes.Writer(b.length);
            // from + 8 covers any prefix bytes and the position; the count and the entries are
            // written anew.
            w.bytes(b, 0, from + 8);                       // head through the position long
            w.varint(keep);
            for (int i = 0; i < entries.length; i++) if (!drop[i]) w.varlong(entries[i]);
            return w.done();
        }

        /**
         * The packet with each entry's state replaced by {@code change(cell, state)}, or the
         * entry dropped where that is negative: the original bytes if nothing changed, null
         * if every entry was dropped.
         */
        public byte[] edit(byte[] b, IntBinaryOperator change) {
            long[] out = new long[entries.length];
            int keep = 0;
            boolean changed = false;
            for (long e : entries) {
                // The state sits above the 12 position bits, and the unsigned shift keeps it
                // non-negative.
                int state = (int) (e >>> 12);
                int now = change.applyAsInt(cell(e), state);
                // A negative result drops the entry, and a drop counts as a change.
                if (now < 0) changed = true;
                else {
                    if (now != state) changed = true;
                    out[keep++] = ((long) now << 12) | (e & 0xFFF);
                }
            }
            if (!changed) return b;
            if (keep == 0) return null;
            var w = new Bytes.Writer(b.length + 8);
            w.bytes(b, 0, from + 8);                       // head through the position long
            w.varint(keep);
            for (int i = 0; i < keep; i++) w.varlong(out[i]);
            return w.done();
        }

        /** how many entries a trim would drop, without building the packet */
        public int dropped(IntPredicate hiddenCell) {
            // This uses the same cell test as trim(), so the count matches what trim() would drop.
            int n = 0;
            for (long e : entries) if (hiddenCell.test(cell(e))) n++;
            return n;
        }
    }
}
