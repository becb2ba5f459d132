/*
 * Keeps the latest edit time per world and chunk. Reads return at least the floor, so raising the
 * floor makes every chunk look edited at that time. encode clears the dirty flag that mark sets.
 * It then writes a deflate-compressed stream: a header int, the world count, and per world its
 * UUID halves, an entry count and key/time pairs. decode reads the same layout back and merges by
 * maximum.
 */
package at.pelnolin.vystormantixray.reveal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Per-chunk last-edit times per world, with a compressed binary form for
 * saving and loading. Backed by concurrent maps.
 */
public final class EditLog {
    /** world UUID -> (chunk key -> last-edit time). */
    private final Map<UUID, Map<Long, Long>> worlds = new ConcurrentHashMap<>();

    /**
     * Lower bound reported by {@link #last}: chunks without a newer entry
     * read as edited at this time. Only ever raised.
     */
    private volatile long floor;

    public void floor(long time) {
        // Math.max keeps the floor from going down: floor(100) then floor(50) leaves 100.
        floor = Math.max(floor, time);
    }
    /** Set by marks, cleared by encode. */
    private volatile boolean dirty;

    /**
     * cx fills the low 32 bits as unsigned and cz the high 32. Masking keeps a negative cx from
     * sign-extending over cz, e.g. cx = -1, cz = 2 gives 0x00000002FFFFFFFF.
     */
    static long key(int cx, int cz) { return (cx & 0xFFFFFFFFL) | ((long) cz << 32); }

    public void mark(UUID world, int cx, int cz, long now) {
        // The per-world map is created on the first mark. put overwrites, so the latest call wins
        // even if it carries an older time.
        worlds.computeIfAbsent(world, w -> new ConcurrentHashMap<>()).put(key(cx, cz), now);
        dirty = true;
    }

    /**
     * Last edit time of the chunk, never below the floor; 0 if neither is set.
     */
    public long last(UUID world, int cx, int cz) {
        Map<Long, Long> m = worlds.get(world);
        Long t = m == null ? null : m.get(key(cx, cz));
        // Example: floor 500 and a stored 300 give 500; no entry also gives 500; floor 0 with no
        // entry gives 0.
        return Math.max(floor, t == null ? 0 : t);
    }

    /**
     * Newest edit time of the chunk and its four direct neighbours.
     */
    public long lastAround(UUID world, int cx, int cz) {
        return Math.max(last(world, cx, cz),
                Math.max(Math.max(last(world, cx, cz - 1), last(world, cx, cz + 1)),
                        Math.max(last(world, cx - 1, cz), last(world, cx + 1, cz))));
    }

    /** Drop entries older than the cutoff. */
    public void prune(long olderThan) {
        // Entries equal to the cutoff stay. Emptied per-world maps stay too and are still written
        // by encode.
        for (Map<Long, Long> m : worlds.values()) m.values().removeIf(t -> t < olderThan);
    }

    public boolean dirty() { return dirty; }
    public int size() {
        int n = 0;
        for (Map<Long, Long> m : worlds.values()) n += m.size();
        return n;
    }

    /** Snapshot for disk; clears the dirty flag up front so edits during the write re-dirty. */
    public byte[] encode() throws IOException {
        dirty = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            out.writeInt(0x454C4431);
            out.writeInt(worlds.size());
            for (var w : worlds.entrySet()) {
                out.writeLong(w.getKey().getMostSignificantBits());
                out.writeLong(w.getKey().getLeastSignificantBits());
                // The per-world copy makes the written count match the pairs that follow, even if
                // marks land during the write.
                Map<Long, Long> copy = Map.copyOf(w.getValue());
                out.writeInt(copy.size());
                for (var e : copy.entrySet()) {
                    out.writeLong(e.getKey());
                    out.writeLong(e.getValue());
                }
            }
        }
        // Read only after the try block has closed the stream, which finishes the deflater; before
        // that the compressed data would be incomplete.
        return bytes.toByteArray();
    }

    /** Merges file contents into memory: a load never loses a fresher in-memory mark. */
    public void decode(byte[] data) throws IOException {
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data)))) {
            if (in.readInt() != 0x454C4431) throw new IOException("not an edit log");
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                UUID w = new UUID(in.readLong(), in.readLong());
                int c = in.readInt();
                // Rejects a negative count or one above 50 million before looping over it.
                if (c < 0 || c > 50_000_000) throw new IOException("bad count " + c);
                Map<Long, Long> m = worlds.computeIfAbsent(w, x -> new ConcurrentHashMap<>());
                // Java evaluates arguments left to right, so the key is read before the time,
                // matching encode. merge keeps the larger value: memory 900 against file 700 keeps
                // 900.
                for (int j = 0; j < c; j++) m.merge(in.readLong(), in.readLong(), Math::max);
            }
        }
    }
}
