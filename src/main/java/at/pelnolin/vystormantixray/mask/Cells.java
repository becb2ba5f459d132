/*
 * Handles one 16x16x16 section as a 4096-bit mask stored in 64 longs. The shared ALL and NONE
 * arrays stand for full and empty masks, so isAll, isNone, or and count can skip the word loop
 * when given one of them, and share maps any full or empty result back onto those instances.
 */
package at.pelnolin.vystormantixray.mask;

public final class Cells {
    public static final int WORDS = 64;

    private Cells() {}

    public static final long[] ALL = filled();
    public static final long[] NONE = new long[WORDS];

    private static long[] filled() {
        var a = new long[WORDS];
        java.util.Arrays.fill(a, -1L);
        return a;
    }

    // Bit index within a 16x16x16 section: y, then z, then x.
    public static int index(int x, int y, int z) {
        // Example: (1,2,3) gives 2*256+3*16+1 = 561, which bit and set place in word 561>>>6 = 8
        // at bit 49.
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }

    public static boolean bit(long[] m, int k) {
        return (m[k >>> 6] & (1L << (k & 63))) != 0;
    }

    /**
     * Writes into the array it is given, so it must not be called on ALL or NONE, which every
     * shared mask points at.
     */
    public static void set(long[] m, int k) {
        m[k >>> 6] |= 1L << (k & 63);
    }

    public static boolean isAll(long[] m) {
        if (m == ALL) return true;
        if (m == NONE) return false;
        for (long w : m) {
            if (w != -1L) return false;
        }
        return true;
    }

    public static boolean isNone(long[] m) {
        if (m == NONE) return true;
        if (m == ALL) return false;
        for (long w : m) {
            if (w != 0L) return false;
        }
        return true;
    }

    /**
     * Returns the shared constant for a full or empty mask so later identity checks catch it.
     */
    public static long[] share(long[] m) {
        return isAll(m) ? ALL : isNone(m) ? NONE : m;
    }

    public static long[] or(long[] a, long[] b) {
        // A null argument counts as empty.
        if (a == null || a == NONE) return b == null ? NONE : b;
        // When one side is empty or a is full, the result is an argument itself, not a copy.
        if (b == null || b == NONE || a == ALL) return a;
        if (b == ALL) return ALL;
        var out = new long[WORDS];
        for (int i = 0; i < WORDS; i++) out[i] = a[i] | b[i];
        return share(out);
    }

    public static int count(long[] m) {
        if (m == ALL) return 4096;
        if (m == NONE) return 0;
        int n = 0;
        for (long w : m) n += Long.bitCount(w);
        return n;
    }
}
