/*
 * Collects named runtime metrics that can be updated from many threads: summed counters kept as
 * LongAdder values and per-key value samples summarised as count, mean, max and percentiles.
 * Entries are created on first use by computeIfAbsent, so no registration step is needed, and
 * reset drops every key at once. report prints a text snapshot with counter lines first, then
 * sample lines, each group sorted by key.
 */
package at.pelnolin.vystormantixray;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public final class Stats {
    private final Map<String, LongAdder> counters = new ConcurrentHashMap<>();
    private final Map<String, Samples> samples = new ConcurrentHashMap<>();

    public void inc(String key) {
        add(key, 1);
    }

    public void add(String key, long n) {
        counters.computeIfAbsent(key, k -> new LongAdder()).add(n);
    }

    /**
     * Keys never incremented read as 0 rather than null, so callers need no existence check.
     */
    public long get(String key) {
        var a = counters.get(key);
        return a == null ? 0 : a.sum();
    }

    public void sample(String key, double v) {
        samples.computeIfAbsent(key, k -> new Samples()).add(v);
    }

    /**
     * Returns null for a key that has never been sampled, unlike get for counters.
     */
    public Samples samples(String key) {
        return samples.get(key);
    }

    public void reset() {
        counters.clear();
        samples.clear();
    }

    /**
     * Keeps n, sum and max over every sample ever added, but the percentiles only see the newest
     * 4096 values held in the ring.
     */
    public static final class Samples {
        // Ring buffer of the most recent samples, used for percentiles.
        private final double[] ring = new double[4096];
        private long n;
        private double sum;
        private double max;

        synchronized void add(double v) {
            // Slot n mod 4096 is overwritten, so sample 4097 replaces sample 1.
            ring[(int) (n++ % ring.length)] = v;
            sum += v;
            // max starts at 0, so it never reports below 0.
            max = Math.max(max, v);
        }

        public synchronized long count() {
            return n;
        }

        public synchronized double mean() {
            return n == 0 ? 0 : sum / n;
        }

        public synchronized double max() {
            return max;
        }

        public synchronized double percentile(double p) {
            // Before the ring wraps, only the first n slots hold data, so just those are sorted.
            int k = (int) Math.min(n, ring.length);
            if (k == 0) return 0;
            double[] copy = java.util.Arrays.copyOf(ring, k);
            java.util.Arrays.sort(copy);
            // Picks the nearest rank by rounding: for k=4096 and p=0.95, 0.95*4095+0.5 = 3890.75,
            // floored to index 3890.
            return copy[Math.min(k - 1, (int) Math.floor(p * (k - 1) + 0.5))];
        }

        @Override
        public String toString() {
            // Each accessor takes the lock separately, so the figures in one line can come from
            // slightly different moments.
            return String.format(java.util.Locale.ROOT,
                    "n=%d mean=%.3f p50=%.3f p95=%.3f p99=%.3f max=%.3f",
                    count(), mean(), percentile(0.5), percentile(0.95), percentile(0.99), max());
        }
    }

    public String report() {
        var sb = new StringBuilder();
        // The TreeMap copies sort the keys so the report order is stable.
        for (var e : new java.util.TreeMap<>(counters).entrySet())
            sb.append(e.getKey()).append('=').append(e.getValue().sum()).append('\n');
        for (var e : new java.util.TreeMap<>(samples).entrySet())
            sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        return sb.toString();
    }
}
