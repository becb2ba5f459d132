/*
 * Big-endian reading and writing over byte arrays, in the encodings the packet bodies use: fixed
 * width integers as netty writes them and 7-bit varints. Every read is bounds-checked against the
 * reader's limit, so a short or broken body ends in Malformed instead of an index error.
 */
package at.pelnolin.vystormantixray.wire;

import java.util.Arrays;

/** A cursor-based reader and a growing writer for packet bodies. */
public final class Bytes {
  private Bytes() {}

  /** A body that cannot be read: truncated, a bad varint, a count out of range, or trailing bytes. */
  public static final class Malformed extends RuntimeException {
    public Malformed(String message) {
      super(message);
    }
  }

  /** Reads {@code b[from, end)}; {@code p} is the absolute position of the next byte. */
  public static final class Reader {
    private final byte[] b;
    /** The limit: no read goes at or past it. */
    final int end;
    public int p;

    public Reader(byte[] b, int from) {
      this(b, from, b.length);
    }

    public Reader(byte[] b, int from, int end) {
      if (from < 0 || end > b.length || from > end)
        throw new Malformed("range " + from + ".." + end + " of " + b.length + " bytes");
      this.b = b;
      this.p = from;
      this.end = end;
    }

    /** Checks that n more bytes are there and returns where they start. */
    private int take(int n) {
      if (n < 0 || n > end - p) throw new Malformed("need " + n + " bytes at " + p + ", " + (end - p) + " left");
      int at = p;
      p += n;
      return at;
    }

    public int u8() {
      return b[take(1)] & 0xFF;
    }

    /** A signed 16-bit value, sign-extended. */
    public int s16() {
      int at = take(2);
      return (short) ((b[at] & 0xFF) << 8 | b[at + 1] & 0xFF);
    }

    public int s32() {
      int at = take(4);
      return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
    }

    public long s64() {
      return longAt(take(8));
    }

    /** The s64 at an absolute position inside the limit; the cursor stays where it is. */
    public long longAt(int pos) {
      if (pos < 0 || pos > end - 8) throw new Malformed("long at " + pos + " past " + end);
      long v = 0;
      for (int i = 0; i < 8; i++) v = v << 8 | b[pos + i] & 0xFF;
      return v;
    }

    /** A varint of at most 5 bytes. */
    public int varint() {
      int v = 0;
      for (int i = 0; i < 5; i++) {
        int c = u8();
        v |= (c & 0x7F) << (7 * i);
        if ((c & 0x80) == 0) return v;
      }
      throw new Malformed("varint longer than 5 bytes at " + (p - 5));
    }

    /** A varlong of at most 10 bytes. */
    public long varlong() {
      long v = 0;
      for (int i = 0; i < 10; i++) {
        int c = u8();
        v |= (long) (c & 0x7F) << (7 * i);
        if ((c & 0x80) == 0) return v;
      }
      throw new Malformed("varlong longer than 10 bytes at " + (p - 10));
    }

    /** A varint that must lie in {@code 0..max}. */
    public int count(int max) {
      int n = varint();
      if (n < 0 || n > max) throw new Malformed("count " + n + " outside 0.." + max + " at " + p);
      return n;
    }

    public void skip(int n) {
      take(n);
    }
  }

  /** Appends to {@code b}, which grows as needed; {@code p} is the number of bytes written. */
  public static final class Writer {
    public byte[] b;
    public int p;

    public Writer(int capacity) {
      b = new byte[Math.max(capacity, 16)];
    }

    private void room(int n) {
      if (p + n > b.length) b = Arrays.copyOf(b, Math.max(p + n, b.length * 2));
    }

    public void bytes(byte[] src, int off, int len) {
      room(len);
      System.arraycopy(src, off, b, p, len);
      p += len;
    }

    public void u8(int v) {
      room(1);
      b[p++] = (byte) v;
    }

    public void s16(int v) {
      room(2);
      b[p++] = (byte) (v >> 8);
      b[p++] = (byte) v;
    }

    public void s64(long v) {
      room(8);
      for (int s = 56; s >= 0; s -= 8) b[p++] = (byte) (v >> s);
    }

    public void varint(int v) {
      room(5);
      while ((v & ~0x7F) != 0) {
        b[p++] = (byte) (v & 0x7F | 0x80);
        v >>>= 7;
      }
      b[p++] = (byte) v;
    }

    public void varlong(long v) {
      room(10);
      while ((v & ~0x7FL) != 0) {
        b[p++] = (byte) (v & 0x7F | 0x80);
        v >>>= 7;
      }
      b[p++] = (byte) v;
    }

    /** A copy of what was written, with any edits made through {@code b}. */
    public byte[] done() {
      return Arrays.copyOf(b, p);
    }
  }
}
