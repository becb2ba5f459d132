/*
 * Locates the light arrays at the end of a chunk or light update body so they can be zeroed in
 * place. The data is four bit sets (sky, block, empty sky, empty block), then the sky arrays and
 * the block arrays, each list a varint count of arrays with a varint 2048 before each array's
 * bytes. Bit i of a mask stands for section i - 1. A bit set is written either as longs (varint
 * n, n big-endian longs) or as bytes (varint n, n bytes); the parse is strict so that reading one
 * form as the other fails with Malformed.
 */
package at.pelnolin.vystormantixray.wire;

import at.pelnolin.vystormantixray.mask.Cells;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/** The light data of one packet: where it lies and where each 2048-byte array starts. */
public final class LightData {
  /** Bytes of one array: a nibble for each of the 4096 cells of a section. */
  private static final int ARRAY = 2048;
  /** The most bits a mask may have: more than any world's sections plus the two outside it. */
  private static final int MAX_BITS = 4096;

  /** Absolute offsets of the light data in the parsed bytes: where it begins and where it ends. */
  public final int start, end;
  /** Sky arrays in mask order, then block arrays in mask order. */
  public final List<Array> arrays;

  /**
   * One array: its section (mask bit - 1, so -1 is below the world), sky or block light, and
   * the absolute offset of its first data byte in the parsed bytes.
   */
  public record Array(int section, boolean sky, int offset) {}

  private LightData(int start, int end, List<Array> arrays) {
    this.start = start;
    this.end = end;
    this.arrays = arrays;
  }

  /** Reads the light data from {@code r.p} up to the reader's limit. */
  public static LightData parse(Bytes.Reader r, boolean bitsetBytes) {
    int start = r.p;
    BitSet sky = bits(r, bitsetBytes), block = bits(r, bitsetBytes);
    bits(r, bitsetBytes);
    bits(r, bitsetBytes);
    List<Array> arrays = new ArrayList<>(sky.cardinality() + block.cardinality());
    arrays(r, sky, true, arrays);
    arrays(r, block, false, arrays);
    if (r.p != r.end) throw new Bytes.Malformed((r.end - r.p) + " bytes after the light arrays");
    return new LightData(start, r.p, List.copyOf(arrays));
  }

  private static BitSet bits(Bytes.Reader r, boolean bytes) {
    if (bytes) {
      byte[] v = new byte[r.count(MAX_BITS / 8)];
      for (int i = 0; i < v.length; i++) v[i] = (byte) r.u8();
      return BitSet.valueOf(v);
    }
    long[] v = new long[r.count(MAX_BITS / 64)];
    for (int i = 0; i < v.length; i++) v[i] = r.s64();
    return BitSet.valueOf(v);
  }

  private static void arrays(Bytes.Reader r, BitSet mask, boolean sky, List<Array> out) {
    int n = r.varint();
    if (n != mask.cardinality())
      throw new Bytes.Malformed(n + " " + (sky ? "sky" : "block") + " arrays for " + mask.cardinality() + " mask bits");
    for (int bit = mask.nextSetBit(0); bit >= 0; bit = mask.nextSetBit(bit + 1)) {
      int len = r.varint();
      if (len != ARRAY) throw new Bytes.Malformed("light array of " + len + " bytes");
      out.add(new Array(bit - 1, sky, r.p));
      r.skip(ARRAY);
    }
  }

  /**
   * Zeroes, in {@code bytes} where this light data now starts at {@code offset}, the nibble of
   * every cell whose bit in {@code shown[section]} is clear. Sections outside {@code shown}, or
   * with a null mask, stay as they are. Returns how many arrays changed; 0 means none did.
   */
  public int zero(byte[] bytes, int offset, long[][] shown) {
    int changed = 0;
    for (Array a : arrays) {
      int s = a.section();
      if (s < 0 || s >= shown.length || shown[s] == null || Cells.isAll(shown[s])) continue;
      long[] m = shown[s];
      int at = offset + a.offset() - start;
      boolean any = false;
      for (int k = 0; k < 4096; k++) {
        if (Cells.bit(m, k)) continue;
        int i = at + (k >> 1), keep = (k & 1) == 0 ? 0xF0 : 0x0F;
        if ((bytes[i] & ~keep & 0xFF) != 0) {
          bytes[i] &= keep;
          any = true;
        }
      }
      if (any) changed++;
    }
    return changed;
  }

  /** The light level of cell k (y << 8 | z << 4 | x) in the array at {@code offset}. */
  public static int nibble(byte[] bytes, int offset, int k) {
    return bytes[offset + (k >> 1)] >> ((k & 1) << 2) & 0xF;
  }
}
