/*
 * Collects, per chunk, the sections needing a light update and releases each chunk twice. The
 * first release comes once adds have paused SETTLE ticks, or once MAX_WAIT ticks have passed since
 * its round opened; the second comes AGAIN ticks later, after which the entry is removed. An add
 * after the first release opens a new round. The tick is whatever the caller passes to add and
 * due, and the map has no locking.
 */
package at.pelnolin.vystormantixray.reveal;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds chunk sections that need a light update until their edits settle,
 * then hands each chunk out twice: once when it is due and once more
 * {@link #AGAIN} ticks later.
 *
 * Works on an abstract tick clock passed in by the caller.
 */
public final class LightLater {
    /** Due once no add touched the entry for this many ticks. */
    public static final int SETTLE = 2;
    /** Due at the latest this many ticks after the entry's round opened. */
    public static final int MAX_WAIT = 10;
    /** The second hand-out follows the first after this many ticks. */
    public static final int AGAIN = 10;
    /** An edit younger than this counts as recent. */
    public static final long RECENT_MILLIS = 1_500;

    public static boolean recent(long lastEditMillis, long nowMillis) {
        // A time of 0 means no edit is known and never counts. Now 10000 with last 9000 gives 1000
        // < 1500, so recent; last 8500 gives exactly 1500, so not recent.
        return lastEditMillis > 0 && nowMillis - lastEditMillis < RECENT_MILLIS;
    }

    public record Due(int cx, int cz, BitSet sections) {}

    private static final class Entry {
        final BitSet sections = new BitSet();
        long first;   // tick of the add that opened this entry's current round
        long last;    // latest add
        long sentAt;  // tick of the first hand-out
        boolean sent;
    }

    private final Map<Long, Entry> pending = new HashMap<>();

    public void add(int cx, int cz, BitSet sections, long tick) {
        // An empty set creates no entry.
        if (sections.isEmpty()) return;
        Entry e = pending.computeIfAbsent(key(cx, cz), k -> {
            Entry n = new Entry();
            n.first = tick;
            return n;
        });
        // The section bits are kept, so the new round's releases still include the earlier
        // sections.
        if (e.sent) { // new edits after the first hand-out start a new round
            e.sent = false;
            e.first = tick;
        }
        e.sections.or(sections);
        e.last = tick;
    }

    /** Entries due at this tick; an entry is removed after its second hand-out. */
    public List<Due> due(long tick) {
        if (pending.isEmpty()) return List.of();
        List<Due> out = new ArrayList<>();
        Iterator<Map.Entry<Long, Entry>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            var me = it.next();
            Entry e = me.getValue();
            boolean now;
            if (e.sent) {
                // Already handed out once: wait AGAIN ticks after that.
                now = tick >= e.sentAt + AGAIN;
            } else {
                // Adds at ticks 5, 6 and 7 make the entry due at 9. Adds every tick from 0 never
                // settle, but MAX_WAIT makes the entry due at 10.
                now = tick >= e.last + SETTLE || tick >= e.first + MAX_WAIT;
            }
            if (!now) continue;
            // A clone, so later adds ORing into the entry don't change a set already handed out.
            out.add(new Due(keyX(me.getKey()), keyZ(me.getKey()), (BitSet) e.sections.clone()));
            if (e.sent) it.remove(); // the second pass ran: done
            else {
                e.sent = true; // first hand-out; the second follows after AGAIN
                e.sentAt = tick;
            }
        }
        return out;
    }

    public void clear() { pending.clear(); }
    public int size() { return pending.size(); }

    /**
     * cx sits in the high half and cz, masked, in the low half. keyX uses an arithmetic shift and
     * keyZ truncation, so cx = -1, cz = -2 come back unchanged.
     */
    static long key(int cx, int cz) { return ((long) cx << 32) | (cz & 0xFFFFFFFFL); }
    static int keyX(long k) { return (int) (k >> 32); }
    static int keyZ(long k) { return (int) k; }
}
