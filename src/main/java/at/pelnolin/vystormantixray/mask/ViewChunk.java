/*
 * Combines the sent base mask, cells revealed afterwards and cells covered again; covered always
 * wins over base and extra. Each mask section is 64 longs of 4096 bits keyed by k = (ly << 8) |
 * column, and a null section means no bits. The class also keeps per-section mask ids, a set of
 * revealed pairs, the hashes the chunk was first sent under, and a guard window after covers.
 * Mutations are synchronized on the instance, while base, failClosed, masks and guardUntil are
 * volatile so that some readers can skip the lock.
 */
package at.pelnolin.vystormantixray.mask;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

// Which cells of one chunk a player has been shown: the sent base mask,
// plus later reveals and covers.
public final class ViewChunk {

    final int sections;
    private volatile long[][] base;
    private volatile boolean   failClosed;
    private final long[][]     extra;     // cells revealed after sending
    private final Set<Long>    pairs = new HashSet<>();

    private long    openHash;
    private int     ruleHash;
    private boolean surveyed;
    private boolean mixed;
    private long[]  neighbours = new long[4];
    private long    sentAt;

    private final long[][] covered;
    /**
     * Covered cells not yet handed out; takeCoverPending and coverSent consume them, while covered
     * keeps the cells hidden.
     */
    private final long[][] coverPending;
    private volatile long  guardUntil;
    public static final long GUARD_MILLIS = 10_000L;

    private volatile Masks masks;

    // One fill id per section, plus per-cell overrides as sorted cell keys with parallel ids.
    private record Masks(int[] fill, int[] floorCells, int[] floorIds, int floors) {}

    /**
     * Replaces all mask ids in one volatile write, so maskId sees either the old set or the new
     * one, never a mix.
     */
    public void masks(int[] fill, int[] floorCells, int[] floorIds, int floors) {
        masks = new Masks(fill, floorCells, floorIds, floors);
    }

    /**
     * Returns -1 when no masks are set or the section is out of range. Otherwise it
     * binary-searches the first floors keys, which must be sorted, and falls back to the section's
     * fill id. Example: sec 2, k 5 looks up key (2 << 12) | 5 = 8197.
     */
    public int maskId(int sec, int k) {
        Masks m = masks;
        if (m == null || m.fill == null || sec < 0 || sec >= m.fill.length) return -1;
        if (m.floors > 0) {
            int i = Arrays.binarySearch(m.floorCells, 0, m.floors, (sec << 12) | k);
            if (i >= 0) return m.floorIds[i];
        }
        return m.fill[sec];
    }

    ViewChunk(int sections) {
        this.sections = sections;
        this.extra    = new long[sections][];
        this.covered  = new long[sections][];
        this.coverPending  = new long[sections][];
    }

    public static ViewChunk detached(int sections, long[][] base, boolean failClosed) {
        ViewChunk vc = new ViewChunk(sections);
        vc.sent(base, failClosed);
        return vc;
    }

    public int sections() { return sections; }

    public boolean failClosed() { return failClosed; }

    /**
     * The first send installs the given base as is. Later sends union into it, and failClosed
     * stays true only if every send was fail-closed.
     */
    synchronized void sent(long[][] newBase, boolean failClosed) {
        long[][] old = base;
        if (old == null) {
            base = newBase;
            this.failClosed = failClosed;
            return;
        }
        long[][] union = new long[sections][];
        for (int s = 0; s < sections; s++) union[s] = Cells.or(old[s], newBase[s]);
        base = union;
        this.failClosed = this.failClosed && failClosed;
    }

    /**
     * Returns, per section, the cells that newBase adds beyond the old base, extra and covered; a
     * section with none is null. failClosed is always false after this call.
     */
    public synchronized long[][] widenBase(long[][] newBase) {
        long[][] old   = base;
        long[][] added = new long[sections][];
        long[][] union = new long[sections][];
        for (int s = 0; s < sections; s++) {
            long[] o = old == null || old[s] == null ? Cells.NONE : old[s];
            long[] n = newBase[s] == null ? Cells.NONE : newBase[s];
            union[s] = Cells.or(o, n);
            long[] e = extra[s];
            long[] c = covered[s];
            long[] a = null;
            for (int i = 0; i < Cells.WORDS; i++) {
                long w = n[i] & ~o[i] & ~(e == null ? 0L : e[i]) & ~(c == null ? 0L : c[i]);
                if (w != 0L) {
                    if (a == null) a = new long[Cells.WORDS];
                    a[i] = w;
                }
            }
            added[s] = a;
        }
        base = union;
        failClosed = false;
        return added;
    }

    public boolean shown(int sec, int k) {
        // Out-of-range sections always count as shown.
        if (sec < 0 || sec >= sections) return true;
        long[] c;
        long[] e;
        synchronized (this) { c = covered[sec]; e = extra[sec]; }
        // Covered cells are hidden even when base or extra holds them. With no base yet, every
        // uncovered cell counts as shown.
        if (c != null && Cells.bit(c, k)) return false;
        long[][] b = base;
        if (b != null && (b[sec] == null || !Cells.bit(b[sec], k))) {
            return e != null && Cells.bit(e, k);
        }
        return true;
    }

    /**
     * Only a hidden cell is revealed. It leaves covered and any pending cover and joins extra; the
     * result tells whether anything changed.
     */
    public synchronized boolean reveal(int sec, int k) {
        if (shown(sec, k)) return false;
        clear(covered[sec], k);
        clear(coverPending[sec], k);
        long[] e = extra[sec];
        if (e == null) extra[sec] = e = new long[Cells.WORDS];
        Cells.set(e, k);
        return true;
    }

    /**
     * Hiding a shown cell also drops it from extra and restarts the guard for the whole chunk,
     * GUARD_MILLIS from now.
     */
    public synchronized boolean cover(int sec, int k) {
        if (sec < 0 || sec >= sections) return false;
        if (!shown(sec, k)) return false;
        if (covered[sec] == null) covered[sec] = new long[Cells.WORDS];
        if (coverPending[sec] == null) coverPending[sec] = new long[Cells.WORDS];
        Cells.set(covered[sec], k);
        Cells.set(coverPending[sec], k);
        clear(extra[sec], k);
        guardUntil = System.currentTimeMillis() + GUARD_MILLIS;
        return true;
    }

    /**
     * True only while the latest cover's deadline has not passed and this cell is covered; the
     * deadline is read without the lock.
     */
    public boolean guarded(int sec, int k) {
        if (guardUntil == 0L) return false;
        if (System.currentTimeMillis() > guardUntil) return false;
        synchronized (this) {
            return sec >= 0
                    && sec < sections
                    && covered[sec] != null
                    && Cells.bit(covered[sec], k);
        }
    }

    /**
     * Ends the guard at once and reports whether one was set, even if it had already expired.
     */
    public boolean unguard() {
        boolean was = guardUntil != 0L;
        guardUntil = 0L;
        return was;
    }

    /**
     * Consumes one pending cell, so it returns true only once per cover.
     */
    public synchronized boolean takeCoverPending(int sec, int k) {
        if (sec < 0 || sec >= sections) return false;
        if (coverPending[sec] == null || !Cells.bit(coverPending[sec], k)) return false;
        clear(coverPending[sec], k);
        return true;
    }

    public synchronized boolean coverPending(int sec) {
        return sec >= 0
                && sec < sections
                && coverPending[sec] != null
                && !Cells.isNone(coverPending[sec]);
    }

    public synchronized void coverSent() {
        Arrays.fill(coverPending, null);
    }

    public synchronized int coveredCells() {
        int n = 0;
        for (long[] c : covered) if (c != null) n += Cells.count(c);
        return n;
    }

    private static void clear(long[] m, int k) {
        if (m != null) m[k >>> 6] &= ~(1L << (k & 63));
    }

    public synchronized long[][] effective() {
        long[][] out = new long[sections][];
        for (int s = 0; s < sections; s++) out[s] = section(s);
        return out;
    }

    /**
     * Runs under the caller's lock. Builds base plus extra minus covered, and copies and trims
     * only when covered holds a bit and the union is not Cells.NONE.
     */
    private long[] section(int s) {
        long[][] b = base;
        long[] m = Cells.or(b == null ? Cells.NONE : b[s], extra[s] == null ? null : extra[s].clone());
        long[] c = covered[s];
        if (c == null || Cells.isNone(c) || m == Cells.NONE) return m;
        long[] w = m.clone();
        for (int i = 0; i < Cells.WORDS; i++) w[i] &= ~c[i];
        return Cells.share(w);
    }

    public synchronized long[] effective(int sec) {
        // Out-of-range sections report every cell, matching shown.
        return sec < 0 || sec >= sections ? Cells.ALL : section(sec);
    }

    /**
     * Hands the whole pending array to the caller and drops it here, so later covers in that
     * section start a fresh array; returns null when nothing is pending.
     */
    public synchronized long[] takeCoverPending(int sec) {
        if (sec < 0 || sec >= sections) return null;
        if (coverPending[sec] == null || Cells.isNone(coverPending[sec])) return null;
        long[] out = coverPending[sec];
        coverPending[sec] = null;
        return out;
    }

    public synchronized boolean pairRevealed(long pair) {
        return pairs.contains(pair);
    }

    public synchronized boolean addPair(long pair) {
        return pairs.add(pair);
    }

    public synchronized int pairCount() {
        return pairs.size();
    }

    /**
     * The first call records the hashes, a copy of nb and the time. Any later call with different
     * hashes marks the chunk mixed permanently, and sentUnder then always rejects it.
     */
    public synchronized void survey(long open, int rule, long[] nb) {
        if (!surveyed) {
            surveyed   = true;
            openHash   = open;
            ruleHash   = rule;
            neighbours = nb.clone();
            sentAt     = System.currentTimeMillis();
            return;
        }
        if (openHash != open || ruleHash != rule) mixed = true;
    }

    public synchronized boolean sentUnder(long open, int rule) {
        return surveyed && !mixed && openHash == open && ruleHash == rule;
    }

    public synchronized long sentAt() {
        return sentAt;
    }

    public synchronized long[] neighbours() {
        // Returns a copy, so callers cannot change the stored neighbours.
        return neighbours.clone();
    }

    public synchronized long[][] extraCopy() {
        long[][] out = new long[sections][];
        for (int s = 0; s < sections; s++) if (extra[s] != null) out[s] = extra[s].clone();
        return out;
    }

    public synchronized int extraCells() {
        int n = 0;
        for (long[] e : extra) if (e != null) n += Cells.count(e);
        return n;
    }

    /**
     * Packs the section into the high 32 bits and the room, taken as unsigned, into the low 32;
     * pair(3, -1) is 0x00000003_FFFFFFFF.
     */
    public static long pair(int sec, int room) {
        return ((long) sec << 32) | (room & 0xffff_ffffL);
    }
}
