/*
 * Tracks, per client, two chunk-to-cell-to-state maps, answers the client reported and fake states
 * it holds, plus a bounded set of cells to ask it about. decide runs before a state reaches a
 * cell: it queues a question and may keep, replace or leave alone the state. apply folds reported
 * answers in and sends corrective states through Client. chunkSent, forget and clear drop entries
 * when chunk data is resent, a chunk unloads or everything resets. Every map change adjusts
 * answerCount or fakeCount, and publish copies their sum into held, which post checks before
 * passing an answer set on.
 */
package at.pelnolin.vystormantixray.mask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

/**
 * Bookkeeping of what a client holds for individual cells: its answers, the fake states sent
 * to it, and the cells still to be asked about.
 */
public final class ClientCells {
    /** No state: the client holds nothing for this cell. */
    public static final int NONE = -1;
    /** Upper bound on pending questions; further ones are counted as lost. */
    public static final int MAX_QUESTIONS = 65_536;

    /**
     * When off, decide returns -1 and dropped does nothing; apply, chunkSent and forget still run.
     */
    private volatile boolean on;
    private volatile Consumer<Answers> poster;

    public boolean on() { return on; }
    public void on(boolean v) { on = v; }
    public void poster(Consumer<Answers> p) { poster = p; }

    /** An answer set for one world. */
    public record Answers(UUID world, long[] cells, int[] states) {}

    /**
     * remove deletes an inner map once it is empty, so chunkSent and forget can subtract whole
     * inner map sizes from the counters.
     */
    private final Map<Long, Map<Long, Integer>> answers = new HashMap<>(); // chunk → cell → state
    /**
     * Chunk → cell → fake state recorded as held by the client.
     */
    private final Map<Long, Map<Long, Integer>> fakes = new HashMap<>();

    /**
     * Kept equal to the entries in answers and fakes; only a put that adds a new cell, or a remove
     * that found one, changes them.
     */
    private int answerCount, fakeCount;
    /**
     * Volatile copy of answerCount + fakeCount, refreshed by publish and read by post.
     */
    private volatile int held;
    /** Cells to ask the client about. Concurrent: drained from another thread. */
    private final Set<Long> questions = ConcurrentHashMap.newKeySet();
    private volatile long questionsLost;

    /** Questions dropped because the question set was full. */
    public long questionsLost() { return questionsLost; }
    /** Cells still sitting in the question set. */
    public int waiting() { return questions.size(); }
    /** Fake states currently held by the client. */
    public int fakes() { return fakeCount; }
    /** Answers currently recorded. */
    public int answers() { return answerCount; }

    /** Packs a cell position (26 bits x, 26 bits z, 12 bits y, negatives allowed). */
    public static long key(int x, int y, int z) {
        // Example: key(-1, 5, 3) fills the top 26 bits with ones, puts 3 from bit 12 up and 5 in
        // the low 12 bits; x(k) sign-extends back to -1. Values outside the signed field ranges,
        // -33,554,432..33,554,431 for x and z and -2048..2047 for y, wrap.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }
    public static int x(long k) { return (int) (k >> 38); }
    /**
     * Shifting left then arithmetically right sign-extends the field: y from the low 12 bits, z
     * from the 26 bits starting at bit 12.
     */
    public static int y(long k) { return (int) ((k << 52) >> 52); }
    public static int z(long k) { return (int) ((k << 26) >> 38); }

    /**
     * Arithmetic shift floors, so x = -1 lands in chunk -1, not 0.
     */
    static long chunkOf(long cell) { return ViewerState.key(x(cell) >> 4, z(cell) >> 4); }

    /**
     * Decides the state to send for a cell about to receive {@code state}; -1 means no decision.
     */
    public int decide(int x, int y, int z, int state, IntSupplier mask) {
        if (!on) return -1;
        long cell = key(x, y, z);
        // Every decision queues a question, even when the state then goes through unchanged.
        ask(cell);
        long chunk = chunkOf(cell);
        Integer said = get(answers, chunk, cell);
        if (said != null && said == state) {
            // The client already answered with this state: record it as a fake and keep it.
            if (put(fakes, chunk, cell, state)) fakeCount++;
            publish();
            return state;
        }
        // A differing answer no longer describes the client; drop it.
        if (said != null && remove(answers, chunk, cell) != null) answerCount--;
        Integer had = remove(fakes, chunk, cell);
        // No fake held means nothing of ours sits in the client there, so the incoming state goes
        // through undecided.
        if (had == null) {
            publish();
            return -1;
        }
        fakeCount--;
        publish();
        // Reached only when a fake was held, so the supplier runs only here. E.g. answer 5,
        // incoming 7, fake held: answer and fake are dropped and the mask state is returned, or -1
        // if the supplier gives a negative.
        int m = mask.getAsInt();
        return m < 0 ? -1 : m;
    }

    /** A block changed without passing through {@link #decide}: ask about the cell again. */
    public void dropped(int x, int y, int z) {
        if (!on) return;
        ask(key(x, y, z));
    }

    /**
     * Applies the client's answers.
     *
     * @param states a state per cell, or a negative value when the client holds nothing.
     */
    public void apply(long[] cells, int[] states, Client client) {
        for (int i = 0; i < cells.length; i++) {
            long cell = cells[i];
            long chunk = chunkOf(cell);
            int s = states[i];
            // A non-negative state records or overwrites the answer; put counts only newly added
            // cells.
            if (s >= 0) {
                if (put(answers, chunk, cell, s)) answerCount++;
            } else if (remove(answers, chunk, cell) != null) {
                answerCount--;
            }
            int x = x(cell), y = y(cell), z = z(cell);
            // A cell the client can see keeps no fake, whatever it answered.
            if (!client.hidden(x, y, z)) {
                if (remove(fakes, chunk, cell) != null) fakeCount--;
                continue;
            }
            Integer had = get(fakes, chunk, cell);
            if (s >= 0) {
                // Sends only when the fake is missing or different; put returns false on
                // overwrite, so fakeCount then stays the same.
                if (had == null || had != s) {
                    if (put(fakes, chunk, cell, s)) fakeCount++;
                    client.send(x, y, z, s);
                }
            } else if (had != null) {
                // Replace the fake with the mask state, if there is one.
                int m = client.mask(x, y, z);
                // With no mask state the old fake stays in place and nothing is sent.
                if (m >= 0) {
                    remove(fakes, chunk, cell);
                    fakeCount--;
                    client.send(x, y, z, m);
                }
            }
        }
        publish();
    }

    /** Chunk data was sent: the chunk's fakes are gone. Answers stay. */
    public void chunkSent(int cx, int cz) {
        Map<Long, Integer> m = fakes.remove(ViewerState.key(cx, cz));
        if (m != null) { fakeCount -= m.size(); publish(); }
    }

    /** Chunk unloaded: drop its fakes, answers and questions. */
    public void forget(int cx, int cz) {
        long chunk = ViewerState.key(cx, cz);
        Map<Long, Integer> f = fakes.remove(chunk), a = answers.remove(chunk);
        if (f != null) fakeCount -= f.size();
        if (a != null) answerCount -= a.size();
        if (f != null || a != null) publish();
        // Linear scan over all pending questions, matching each by its chunk.
        for (Iterator<Long> it = questions.iterator(); it.hasNext(); )
            if (chunkOf(it.next()) == chunk) it.remove();
    }

    public void clear() {
        fakes.clear(); answers.clear();
        answerCount = fakeCount = 0;
        questions.clear();
        publish();
    }

    private void ask(long cell) {
        // Once full, even a cell already present counts as lost.
        if (questions.size() >= MAX_QUESTIONS) { questionsLost++; return; }
        questions.add(cell);
    }

    private void publish() { held = answerCount + fakeCount; }

    private static Integer get(Map<Long, Map<Long, Integer>> m, long chunk, long cell) {
        Map<Long, Integer> c = m.get(chunk);
        return c == null ? null : c.get(cell);
    }

    private static boolean put(Map<Long, Map<Long, Integer>> m, long chunk, long cell, int s) {
        return m.computeIfAbsent(chunk, k -> new HashMap<>()).put(cell, s) == null;
    }

    private static Integer remove(Map<Long, Map<Long, Integer>> m, long chunk, long cell) {
        Map<Long, Integer> c = m.get(chunk);
        if (c == null) return null;
        Integer old = c.remove(cell);
        if (c.isEmpty()) m.remove(chunk);
        return old;
    }

    /** Drains up to {@code max} questions. */
    public long[] takeQuestions(int max) {
        if (questions.isEmpty() || max <= 0) return new long[0];
        // The set may change while draining, so the loop also stops when the iterator runs out and
        // the array is trimmed; e.g. max 10 with 4 waiting yields 4 cells.
        long[] out = new long[Math.min(max, questions.size())];
        int n = 0;
        for (Iterator<Long> it = questions.iterator(); it.hasNext() && n < out.length; n++) {
            out[n] = it.next();
            it.remove();
        }
        return n == out.length ? out : Arrays.copyOf(out, n);
    }

    /** @param anyClientBlock when false and nothing is held, nothing is posted. */
    public void post(Answers a, boolean anyClientBlock) {
        if (!anyClientBlock && held == 0) return;
        // Read once so the null check and the call use the same consumer.
        Consumer<Answers> p = poster;
        if (p != null) p.accept(a);
    }

    /** The player connection, reduced to what decisions need. */
    public interface Client {
        /** Whether the cell is hidden from the client. */
        boolean hidden(int x, int y, int z);
        /** The mask state for the cell, or a negative value when there is none. */
        int mask(int x, int y, int z);
        /**
         * Sends the given state for the cell to the client.
         */
        void send(int x, int y, int z, int state);
    }
}
