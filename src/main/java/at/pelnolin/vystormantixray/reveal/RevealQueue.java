/*
 * Buffers reveal work from search expansions in two FIFO queues, urgent and normal, and hands it
 * out in batches. add files each expansion pair under the item whose section key it matches, and
 * any unmatched pairs go into one trailing item with no cells. take drains every urgent item, then
 * normal items up to a byte budget. The queued-pair set and byte total are kept in step by add and
 * done, and every public method locks on the queue.
 */
package at.pelnolin.vystormantixray.reveal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RevealQueue {

    public static final int LIGHT_BYTES = 4200;

    public record Item(long section, long[] cells, int count, List<RevealSearch.Pair> pairs) {
        /**
         * Cost estimate for budgeting; e.g. 10 cells give 24 + 40 + 4200 = 4264, while a cell-less
         * item costs 0.
         */
        public int bytes() { return cells == null ? 0 : 24 + count * 4 + LIGHT_BYTES; }
    }

    private final Deque<Item> urgent = new ArrayDeque<>();
    private final Deque<Item> normal = new ArrayDeque<>();
    private final Set<RevealSearch.Pair> queuedPairs = new HashSet<>();
    private long queuedBytes;

    public synchronized boolean queued(RevealSearch.Pair p) { return queuedPairs.contains(p); }

    public synchronized void add(RevealSearch.Expansion e, boolean isUrgent) {
        Deque<Item> q = isUrgent ? urgent : normal;
        List<RevealSearch.Pair> pending = new ArrayList<>(e.pairs);
        for (Map.Entry<Long, long[]> s : e.sections.entrySet()) {
            int n = 0;
            // Counts set bits across the bitmap words, giving the number of cells in the section.
            for (long w : s.getValue())
                n += Long.bitCount(w);
            List<RevealSearch.Pair> mine = new ArrayList<>();
            // Matched pairs are removed from pending, so each pair lands in at most one item.
            for (Iterator<RevealSearch.Pair> it = pending.iterator(); it.hasNext();) {
                RevealSearch.Pair p = it.next();
                if (RevealSearch.sectionKey(p.cx(), p.cz(), p.section()) == s.getKey()) { mine.add(p); it.remove(); }
            }
            Item item = new Item(s.getKey(), s.getValue(), n, mine);
            q.add(item);
            queuedBytes += item.bytes();
        }
        if (!pending.isEmpty()) {
            // Long.MIN_VALUE with null cells marks an item that only carries pairs.
            q.add(new Item(Long.MIN_VALUE, null, 0, pending));
        }
        queuedPairs.addAll(e.pairs);
    }

    public synchronized List<Item> take(int budgetBytes) {
        List<Item> out = new ArrayList<>();
        for (var i = urgent.poll(); i != null; i = urgent.poll())
            out.add(done(i));
        int used = 0;
        for (Item next = normal.peek(); next != null; next = normal.peek()) {
            // The used > 0 test lets the first normal item through even if it alone exceeds the
            // budget; with a budget of 4000, a 4264-byte item is taken and the loop stops at the
            // next.
            if (used > 0 && used + next.bytes() > budgetBytes) break;
            used += next.bytes();
            out.add(done(normal.poll()));
        }
        return out;
    }
    private Item done(Item i) {
        queuedPairs.removeAll(i.pairs());
        // Only items with cells were added to queuedBytes, so only those are subtracted.
        if (i.cells() != null)
            queuedBytes -= i.bytes();
        return i;
    }

    public synchronized int size() { return urgent.size() + normal.size(); }
    public synchronized long queuedBytes() { return queuedBytes; }
    public synchronized void clear() { urgent.clear(); normal.clear(); queuedPairs.clear(); queuedBytes = 0; }
}
