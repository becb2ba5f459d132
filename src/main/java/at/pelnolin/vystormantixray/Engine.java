/*
 * Holds the anti-xray's shared, thread-safe state and the small gates around it. Chunks are keyed
 * as an entry of world id and the packed coordinates from ViewerState.key. The methods dirty,
 * want, resend and unreadable add such keys to the concurrent sets dirty, wanted, resend and
 * retries. Resend lets each key through at most once per five seconds and parks early calls in
 * deferredResends; releaseResends, which must be called periodically, moves them on. Warnings are
 * rate-limited per topic, and breakdown records a single failure reason that also switches the
 * entity filter off for every viewer.
 */
package at.pelnolin.vystormantixray;

import Vystorm.vystorm_core.survey.ChunkSurvey;

import at.pelnolin.vystormantixray.mask.ViewChunk;
import at.pelnolin.vystormantixray.mask.ViewerState;
import at.pelnolin.vystormantixray.reveal.EditLog;
import at.pelnolin.vystormantixray.reveal.SeenMemory;
import at.pelnolin.vystormantixray.wire.BlockTables;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * The shared state of the anti-xray: the masked worlds, the layout of their dimensions, and the
 * chunks waiting to be rebuilt, requested or sent again.
 */
public final class Engine {
    /** Shape of one dimension: lowest world Y and section count. */
    public record Dim(UUID world, int minY, int sections) {}

    public final BlockTables tables;
    /**
     * Counters; unreadable bumps the one named "unreadable".
     */
    public final Stats stats;

    /** The block data of every masked world, keyed by world. */
    final Map<UUID, WorldMasks> worlds = new ConcurrentHashMap<>();

    /** Worlds actually under protection. */
    public final Set<UUID> protectedWorlds = ConcurrentHashMap.newKeySet();

    /** Dimension shape, keyed by whatever identifies the dimension. */
    public final Map<Object, Dim> dimensions = new ConcurrentHashMap<>();

    /** Chunks that changed and still need their records built. */
    final Set<Map.Entry<UUID, Long>> dirty = ConcurrentHashMap.newKeySet();

    /** Chunks that were asked for. */
    final Set<Map.Entry<UUID, Long>> wanted = ConcurrentHashMap.newKeySet();

    /** Chunks to be sent again to anyone who holds them. */
    final Set<Map.Entry<UUID, Long>> resend = ConcurrentHashMap.newKeySet();

    /** Last resend per chunk; a resend within five seconds of the last one is deferred, never dropped. */
    private final Map<Map.Entry<UUID, Long>, Long> lastResend = new ConcurrentHashMap<>();

    /** What players have seen, or null while remembering is off. */
    public volatile SeenMemory memory;

    /** What has been written to the world since each chunk was first seen. */
    public final EditLog edits = new EditLog();

    /**
     * Remember a chunk as it is being shown to a masked viewer, but only when it went out under the
     * record that stands now.
     */
    public void remember(Viewer v, int cx, int cz) {
        // Read the volatile field once, so memory being switched off midway cannot leave a null
        // reference in use below.
        SeenMemory m = memory;
        // Viewers that are not masked, or have everything revealed, were shown real blocks, so
        // there is no mask to remember for them.
        if (m == null || !v.masked || v.revealAll) return;
        ViewChunk vc = v.state.chunk(cx, cz);
        WorldMasks wm = world(v.state.world());
        // Nothing is recorded for a chunk the viewer does not hold, or for a world without masking
        // data.
        if (vc == null || wm == null) return;
        ChunkSurvey rec = wm.record(cx, cz);
        if (rec == null || !vc.sentUnder(WorldMasks.memoryKey(rec), rec.ruleHash())) return; // what went out isn't necessarily what stands now: never record that
        // Nothing beyond the mask was shown: nothing to remember.
        if (vc.extraCells() == 0) return;
        // Any neighbour slot still at zero is filled with the world's current hash for that slot,
        // so the recorded entry always carries four values.
        long[] nb = vc.neighbours();
        long[] now = wm.neighbourHashes(cx, cz);
        for (int i = 0; i < 4; i++) if (nb[i] == 0) nb[i] = now[i];
        // The entry is tied to the record's memory key and rule hash, the same pair sentUnder
        // checked above, and is stamped with wall-clock milliseconds.
        m.record(v.id, v.state.world(), cx, cz, WorldMasks.memoryKey(rec), rec.ruleHash(),
            nb, vc.extraCopy(), System.currentTimeMillis());
    }

    /** Remember everything a viewer currently holds. */
    public void rememberAll(Viewer v) {
        // The loop runs over a copy of the keys, so changes to the viewer's chunk map during the
        // loop cannot disturb it.
        for (Long k : List.copyOf(v.state.chunks().keySet()))
            remember(v, ViewerState.keyX(k), ViewerState.keyZ(k));
    }

    /**
     * Keys whose resend arrived inside the five-second window; releaseResends moves them into
     * resend once that window has passed.
     */
    private final Set<Map.Entry<UUID, Long>> deferredResends = ConcurrentHashMap.newKeySet();

    /** Resend a chunk, but never twice within five seconds; calls inside that window are kept, not lost. */
    public synchronized void resend(UUID world, int cx, int cz) {
        Map.Entry<UUID, Long> key = Map.entry(world, ViewerState.key(cx, cz));
        long now = System.currentTimeMillis();
        Long last = lastResend.get(key);
        // Example: a call at 0 ms goes out and stamps 0; a call at 3000 ms is parked;
        // releaseResends at 5000 ms sees 5000 - 0, which is not below 5000, and sends it.
        if (last != null && now - last < 5000) { deferredResends.add(key); return; }
        lastResend.put(key, now);
        // Once more than 4096 stamps exist, those older than ten seconds are dropped; they are
        // already past the window, so no throttling is lost. A parked key without a stamp reads as
        // 0 and is released at once.
        if (lastResend.size() > 4096) lastResend.entrySet().removeIf(e -> now - e.getValue() > 10000);
        // A resend that goes out now makes any parked one for the same chunk redundant.
        deferredResends.remove(key);
        resend.add(key);
    }

    /** Release deferred resends whose chunk may be sent again. */
    synchronized void releaseResends(long now) {
        // This runs under the same lock as resend, so a stamp check and its update cannot
        // interleave with a new call for the same key.
        deferredResends.removeIf(key -> {
            if (now - lastResend.getOrDefault(key, 0L) < 5000) return false;
            lastResend.put(key, now);
            resend.add(key);
            return true;
        });
    }

    /** A chunk to send again to one viewer after a packet for it could not be read. */
    record Retry(UUID viewer, UUID world, long chunk) {}

    /** Chunks waiting to be sent again to a viewer. */
    final Set<Retry> retries = ConcurrentHashMap.newKeySet();

    /** Set when a packet could not be read. */
    final AtomicBoolean recheck = new AtomicBoolean();

    /** Master switch for the entity filter, readable on any thread. */
    public volatile boolean hideEntities = true;

    /** How long one answer may be held back, in nanoseconds. */
    public volatile long holdNanos;

    /** Where lines meant for a human go. Silent until wired. */
    public volatile Consumer<String> warnings = line -> { };

    /** Time and skipped repeats per topic. */
    private final java.util.Map<String, long[]> warned = new ConcurrentHashMap<>();

    /** What went wrong, once something did; null while all is well. */
    private volatile String broken;

    private final Consumer<String> onBreak;

    public Engine(BlockTables tables, Stats stats, Consumer<String> onBreak) {
        this.tables = tables; this.stats = stats; this.onBreak = onBreak;
    }

    /** The masking data of a world, or null. */
    public WorldMasks world(UUID id) { return id == null ? null : worlds.get(id); }

    /** The masking data of a protected world only, or null. */
    public WorldMasks protectedWorld(UUID id) {
        // A world that has masking data but is not in protectedWorlds gives null here, unlike
        // world.
        return id == null || !protectedWorlds.contains(id) ? null : worlds.get(id);
    }

    /** The shape of a dimension, or null. */
    public Dim dimension(Object key) { return key == null ? null : dimensions.get(key); }

    /** Queue a chunk whose records must be rebuilt. */
    public void dirty(UUID world, int cx, int cz) {
        // Marking a chunk again while it is still queued adds nothing, because the set holds each
        // key once.
        dirty.add(Map.entry(world, ViewerState.key(cx, cz)));
    }

    /** Ask for a chunk. */
    public void want(UUID world, int cx, int cz) {
        wanted.add(Map.entry(world, ViewerState.key(cx, cz)));
    }

    /** A packet could not be read and was not sent: log it and queue the chunk to be sent again, at most twice. */
    public boolean unreadable(Viewer v, String what, UUID world, int[] chunk, String why) {
        stats.inc("unreadable");
        // Flags that a read failed, whether or not the log line below is rate-limited away.
        recheck.set(true);
        boolean logged = warn("unreadable " + what, "Anti-xray: a " + what + " packet for " + v.name
            + " could not be read (" + why + "); it was not sent"
            + (chunk == null ? "" : " (chunk " + chunk[0] + " " + chunk[1] + ", sent again)")
            + ". Another plugin that changes packets on the network side can cause this.");
        if (chunk != null && world != null) {
            long key = ViewerState.key(chunk[0], chunk[1]);
            // v.retried counts failures per chunk. The first and second failures queue a retry;
            // the third and later are only logged. The set holds each viewer, world and chunk
            // combination once, because records compare by value.
            if (v.retried.merge(key, 1, Integer::sum) <= 2) retries.add(new Retry(v.id, world, key));
        }
        return logged;
    }

    /** Whether entity spawns are filtered for this viewer. */
    boolean hasEntityFilter(Viewer viewer) {
        // A recorded breakdown turns the filter off for every viewer.
        return hideEntities && viewer.masked && !viewer.revealAll && broken == null;
    }

    /** Record a spawn that the filter keeps out; false when the spawn should be sent. */
    public boolean suppressSpawn(Viewer viewer, int id) {
        // Locking the viewer's set makes the check and the add a single step for anyone else who
        // locks the same set.
        synchronized (viewer.suppressedAdds) {
            if (!hasEntityFilter(viewer)) return false;
            viewer.suppressedAdds.add(id);
            return true;
        }
    }

    /** Whether a line reaches the console: at most one per topic per minute, the rest counted. */
    public boolean warn(String topic, String line) {
        long now = System.currentTimeMillis();
        // t[0] is the time a line was last printed and t[1] the repeats skipped since then.
        // Because t[0] starts at 0, the first line of a topic always goes out.
        long[] t = warned.computeIfAbsent(topic, k -> new long[]{0, 0});
        String out;
        synchronized (t) {
            if (now - t[0] < 60_000) { t[1]++; return false; }
            // Example: after three skipped repeats, the next printed line ends with "(3 more like
            // this in the last minute)", and the count starts over.
            out = t[1] == 0 ? line : line + " (" + t[1] + " more like this in the last minute)";
            t[0] = now; t[1] = 0;
        }
        // The line is handed on outside the lock, so a slow consumer does not hold up other
        // threads warning on the same topic.
        warnings.accept(out);
        return true;
    }

    /** What broke, if anything. */
    public String broken() { return broken; }

    /** Record what broke and report it, once. */
    public synchronized void breakdown(String why) {
        // Only the first reason is kept and reported; later calls return without effect.
        if (broken != null) return;
        broken = why;
        // onBreak runs while this object's lock is still held.
        onBreak.accept(why);
    }
}
