/*
 * Walks network NBT without building it: a nameless root (type byte, then that tag's payload) as a
 * block entity carries it in a chunk packet. Only the length of each tag matters, so values are
 * skipped; strings are a u16 length and that many modified UTF-8 bytes.
 */
package at.pelnolin.vystormantixray.wire;

/** Skips one network NBT root. */
public final class Nbt {
  private Nbt() {}

  /** The nesting the vanilla reader allows; deeper data is refused. */
  private static final int MAX_DEPTH = 512;

  /** Advances {@code r} past one nameless root; type 0 is an absent tag with no payload. */
  public static void skipRoot(Bytes.Reader r) {
    int type = r.u8();
    if (type != 0) payload(r, type, 0);
  }

  private static void payload(Bytes.Reader r, int type, int depth) {
    if (depth > MAX_DEPTH) throw new Bytes.Malformed("NBT nested deeper than " + MAX_DEPTH);
    switch (type) {
      case 1 -> r.skip(1);                                  // byte
      case 2 -> r.skip(2);                                  // short
      case 3, 5 -> r.skip(4);                               // int, float
      case 4, 6 -> r.skip(8);                               // long, double
      case 7 -> array(r, 1);                                // byte array
      case 8 -> r.skip(r.s16() & 0xFFFF);                   // string
      case 9 -> {                                           // list: element type, count, payloads
        int of = r.u8();
        int n = length(r);
        if (n > 0 && of == 0) throw new Bytes.Malformed("NBT list of end tags");
        for (int i = 0; i < n; i++) payload(r, of, depth + 1);
      }
      case 10 -> {                                          // compound: named tags up to an end tag
        for (int t = r.u8(); t != 0; t = r.u8()) {
          r.skip(r.s16() & 0xFFFF);
          payload(r, t, depth + 1);
        }
      }
      case 11 -> array(r, 4);                               // int array
      case 12 -> array(r, 8);                               // long array
      default -> throw new Bytes.Malformed("NBT tag type " + type);
    }
  }

  private static int length(Bytes.Reader r) {
    int n = r.s32();
    if (n < 0) throw new Bytes.Malformed("NBT length " + n);
    return n;
  }

  private static void array(Bytes.Reader r, int size) {
    int n = length(r);
    if (n > Integer.MAX_VALUE / size) throw new Bytes.Malformed("NBT array of " + n);
    r.skip(n * size);
  }
}
