/*
 * Keeps, per player and per world chunk, a bitmask of the hidden cells that player has been shown,
 * stamped with the chunk's open hash, rule hash, four neighbour hashes and a last-seen time.
 * record merges new cells under the player's lock while the stamps still match. lookup checks the
 * stamps, a last-edit time and the age limit, and drops any entry that fails. A per-player cap
 * evicts the least recently seen chunks. A dirty flag tracks unsaved changes: snapshot copies the
 * map and clears the flag under the same lock record uses, and decode and encodeChunks read and
 * write one player's compressed file.
 */
package at.pelnolin.vystormantixray.reveal;

import at.pelnolin.vystormantixray.mask.Cells;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The seen-memory: which hidden cells each player has been shown, per chunk.
 *
 * A chunk's memory counts only while the chunk, its rule set and its neighbours
 * still hash the way they did when it was recorded; otherwise it is dropped.
 */
public final class SeenMemory {

    /**
     * The seen mask of one chunk, plus the hashes of the chunk's state at the
     * time it was written.
     */
    public record Chunk(
        long openHash,
        int ruleHash,
        long[] neighbours,
        long lastSeen,
        /**Which sections {@code words} has slots for. Only these sections have ever
        been set, the rest are not kept.*/
        int[] sections,
        /**{@code [sections.length][64]}. See {@code Cells} for what a word covers.*/
        long[][] words
    ) {

        /**
         * Total number of set bits across every kept section word, that is, how many cells this
         * chunk has recorded as shown.
         */
        int cells() {
            int n = 0;
            for (long[] w : words) for (long v : w) n += Long.bitCount(v);
            return n;
        }

        /**One slot per section, the covered ones filled, the rest {@code null}.*/
        public long[][] asMask(int count) {
            // count sets the length of the result, and a section number outside 0..count-1 is
            // skipped. The filled slots are the chunk's own word arrays, not copies, so a caller
            // writing into them would change the stored memory. Example: sections {0, 5} with
            // count 4 fills slot 0 and drops section 5.
            long[][] out = new long[count][];
            for (int i = 0; i < sections.length; i++) {
                if (sections[i] < 0 || sections[i] >= count) continue;
                out[sections[i]] = words[i];
            }
            return out;
        }
    }

    /**
     * Identifies a chunk within a world; chunk is the packed coordinate from key(cx, cz).
     */
    record Key(UUID world, long chunk) {}

    /** One player's chunks, with its own lock and its own dirty flag. */
    static final class Player {
        /**
         * Maps each key to an immutable Chunk entry; record and snapshot also synchronize on the
         * Player object itself while they work on this map.
         */
        final Map<Key, Chunk> chunks = new ConcurrentHashMap<>();
        /**
         * Set whenever the map changes and cleared only by snapshot, so dirty(player) tells
         * whether the written file lags behind the memory.
         */
        volatile boolean dirty;
    }

    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    /**
     * Read on every record, lookup and decode, and changed at any time by limits.
     */
    private volatile int maxChunks;
    private volatile long maxAgeMillis;

    public SeenMemory(int maxChunks, long maxAgeMillis) {
        limits(maxChunks, maxAgeMillis);
    }

    public void limits(int maxChunks, long maxAgeMillis) {
        // A cap below one is raised to one and a negative age to zero; an age of zero turns off
        // expiry in lookup and decode.
        this.maxChunks = Math.max(1, maxChunks);
        this.maxAgeMillis = Math.max(0L, maxAgeMillis);
    }

    static long key(int cx, int cz) {
        // cx fills the low 32 bits and cz the high 32; the mask stops a negative cx from
        // sign-extending over cz. Example: cx = -1 and cz = 2 give 0x00000002FFFFFFFF.
        return (cx & 0xFFFFFFFFL) | ((long) cz << 32);
    }

    /**
     * Records the hidden cells the player was shown in chunk {@code (cx, cz)},
     * together with the state of the chunk when that happened.
     *
     * If the recorded state still matches, the new cells are merged into the old
     * ones; otherwise they replace them.
     */
    public void record(UUID player, UUID world, int cx, int cz, long openHash, int ruleHash,
                       long[] neighbours, long[][] extra, long now) {
        List<Integer> secs = new ArrayList<>();
        // Only sections with at least one set bit count as new; null or all-zero slots are
        // ignored.
        for (int s = 0; s < extra.length; s++) if (extra[s] != null && any(extra[s])) secs.add(s);

        Player p = players.computeIfAbsent(player, k -> new Player());
        Key k = new Key(world, key(cx, cz));
        // Holding the player's lock makes the read, merge, write and eviction below one step
        // against another record or a snapshot.
        synchronized (p) {
        Chunk old = p.chunks.get(k);
        boolean same = old != null && old.openHash == openHash && old.ruleHash == ruleHash
            && agree(old.neighbours, neighbours);
        // With nothing new and a changed state there is nothing to store, and the old entry stays
        // until lookup finds it stale. With nothing new but the same state, the entry is still
        // rewritten with the new time.
        if (secs.isEmpty() && !same) return;

        long[][] merged = new long[extra.length][];
        // Old words are cloned rather than modified, because the old arrays may still be held by a
        // snapshot or by a caller of lookup. Old sections at or beyond extra.length are dropped.
        if (same) for (int i = 0; i < old.sections.length; i++) {
            if (old.sections[i] < merged.length) merged[old.sections[i]] = old.words[i].clone();
        }
        for (int s : secs) {
            if (merged[s] == null) merged[s] = new long[Cells.WORDS];
            // OR-merge: a cell once shown stays shown for as long as the stamps match.
            for (int i = 0; i < Cells.WORDS; i++) merged[s][i] |= extra[s][i];
        }

        List<Integer> keep = new ArrayList<>();
        // Compacts the sparse per-section array into parallel sections and words arrays holding
        // only the filled slots, in ascending section order.
        for (int s = 0; s < merged.length; s++) if (merged[s] != null) keep.add(s);
        int[] sections = keep.stream().mapToInt(Integer::intValue).toArray();
        long[][] words = new long[sections.length][];
        for (int i = 0; i < sections.length; i++) words[i] = merged[sections[i]];

        // neighbours is cloned so the caller can reuse its array without changing the stored
        // entry.
        p.chunks.put(k, new Chunk(openHash, ruleHash, neighbours.clone(), now, sections, words));
        p.dirty = true;
        // Checked after each insert, so the map is at most one above the cap before it is trimmed.
        if (p.chunks.size() > maxChunks) evict(p);
        }
    }

    /**
     * Two neighbour hash sets agree as far as they can be compared: a zero entry
     * on either side matches anything.
     */
    static boolean agree(long[] a, long[] b) {
        // Only the first four entries are compared, so both arrays must have at least four.
        for (int i = 0; i < 4; i++) {
            if (a[i] != 0 && b[i] != 0 && a[i] != b[i]) return false;
        }
        return true;
    }

    private static boolean any(long[] w) {
        for (long v : w) if (v != 0) return true;
        return false;
    }

    /** Drop the least recently seen chunks until the player is back under the cap. */
    private void evict(Player p) {
        // over is how many entries exceed the cap at this moment; zero or less means there is
        // nothing to drop.
        int over = p.chunks.size() - maxChunks;
        if (over <= 0) return;
        List<Map.Entry<Key, Chunk>> all = new ArrayList<>(p.chunks.entrySet());
        // Oldest lastSeen first. Example: a cap of 2 with entries seen at 5, 1 and 9 removes the
        // one seen at 1.
        all.sort(Comparator.comparingLong(e -> e.getValue().lastSeen()));
        for (int i = 0; i < over && i < all.size(); i++) p.chunks.remove(all.get(i).getKey());
        p.dirty = true;
    }

    /**
     * The recorded chunk, if it still matches the given state, is not older than
     * the last edit and has not outlived the maximum age. {@code null} otherwise,
     * and the stale entry is removed.
     */
    public Chunk lookup(UUID player, UUID world, int cx, int cz,
                        long openHash, int ruleHash, long[] neighbours, long lastEdit, long now) {
        Player p = players.get(player);
        if (p == null) return null;
        Key k = new Key(world, key(cx, cz));
        Chunk c = p.chunks.get(k);
        if (c == null) return null;
        // Read once, so the test below uses one value even if limits runs meanwhile.
        long age = maxAgeMillis;
        // An edit at or after the recording time makes the entry stale: lastEdit 1000 against
        // lastSeen 1000 drops it, while a lastEdit of zero or less is ignored. An age of zero
        // never expires an entry.
        if (c.openHash != openHash
            || c.ruleHash != ruleHash
            || !agree(c.neighbours, neighbours)
            || (lastEdit > 0 && lastEdit >= c.lastSeen)
            || (age > 0 && now - c.lastSeen > age)) {
            // The two-argument remove only removes this exact entry, so one written meanwhile by
            // record is kept.
            p.chunks.remove(k, c);
            p.dirty = true;
            return null;
        }
        /*Entries are immutable, so a fresh timestamp means a new entry; refreshed
        at most once a minute.*/
        if (now - c.lastSeen > 60_000L) {
            // A replace with the expected old value does nothing if the entry changed meanwhile;
            // either way the caller gets c with its old lastSeen.
            p.chunks.replace(k, c, new Chunk(c.openHash, c.ruleHash, c.neighbours, now, c.sections, c.words));
            p.dirty = true;
        }
        return c;
    }

    /** Forget one chunk of a player. */
    public void drop(UUID player, UUID world, int cx, int cz) {
        Player p = players.get(player);
        // The dirty flag is set only when an entry was actually removed.
        if (p != null && p.chunks.remove(new Key(world, key(cx, cz))) != null) p.dirty = true;
    }

    /** Removes the player's memory.
     * @return whether there was anything to forget */
    public boolean forget(UUID player) {
        Player p = players.remove(player);
        // The player is removed either way; an existing but empty memory reports false.
        return p != null && !p.chunks.isEmpty();
    }

    /** Everyone. Returns how many players lost their memory. */
    public int forgetAll() {
        // The count is taken before clearing and includes players whose memory was empty.
        int n = players.size();
        players.clear();
        return n;
    }

    /**
     * The memory is discarded as it is, dirty or not; nothing here writes it out first.
     */
    public void unload(UUID player) { players.remove(player); }

    /** For {@link #unloadIf}: the memory currently held for the player. */
    public Object token(UUID player) { return players.get(player); }

    /** Drop {@code player} only if it is still the memory that was held when {@code
     * token} was taken. */
    public void unloadIf(UUID player, Object token) {
        // Player does not override equals, so the removal succeeds only for the very object token
        // returned; a memory loaded or recreated since then is kept. A null token removes nothing.
        if (token != null) players.remove(player, token);
    }

    /** Makes sure the player has a (possibly empty) memory. */
    public void ensureLoaded(UUID player) {
        // A memory already held is left as it is.
        players.computeIfAbsent(player, k -> new Player());
    }

    public boolean has(UUID player) { return players.containsKey(player); }

    public int chunks(UUID player) {
        Player p = players.get(player);
        return p == null ? 0 : p.chunks.size();
    }

    public int cells(UUID player) {
        Player p = players.get(player);
        if (p == null) return 0;
        int n = 0;
        for (Chunk c : p.chunks.values()) n += c.cells();
        return n;
    }

    public int players() { return players.size(); }

    public boolean dirty(UUID player) {
        Player p = players.get(player);
        return p != null && p.dirty;
    }

    /**
     * An immutable copy of the player ids at the time of the call.
     */
    public List<UUID> loaded() { return List.copyOf(players.keySet()); }

    public byte[] encode(UUID player) throws IOException {
        // Encodes at once and, through snapshot, clears the dirty flag; yields null when the
        // player has no memory or no chunks.
        return snapshot(player).encode();
    }

    /** Deferred encoding of one player's file; {@code null} when there is nothing to write. */
    @FunctionalInterface
    public interface Snapshot { Snapshot EMPTY = () -> null; byte[] encode() throws IOException; }

    /**
     * Copies one player's chunks now and clears the dirty flag; the encoding is
     * left to the returned snapshot. The entries themselves are not copied.
     */
    public Snapshot snapshot(UUID player) {
        Player p = players.get(player);
        if (p == null) return Snapshot.EMPTY;
        // Under the same lock as record, so clearing the flag and copying the map happen together
        // and no record falls between them unmarked.
        synchronized (p) {
            p.dirty = false;
            // Only the key-to-entry mapping is copied and the Chunk arrays are shared; record
            // builds new arrays rather than writing into existing ones, so later records do not
            // alter what this snapshot encodes.
            Map<Key, Chunk> chunks = Map.copyOf(p.chunks);
            return () -> encodeChunks(chunks);
        }
    }

    // --- file ---------------------------------------------------------------
    //
    //      magic(int) format(int) count(int)
    //      then per entry:
    //      world(2×long) chunk(long) openHash(long) ruleHash(int)
    //      neighbours(4×long) lastSeen(long)
    //      sections(u16) [ section(u16) mask(long) cells(long)s ]*

    static final int MAGIC = 0x53454E31;             // "SEN1"
    /** Version of the file layout; a file of another version is refused. */
    static final int FORMAT = 1;

    /**
     * Loads one player's memory from a compressed file, replacing what was held.
     * Entries older than the maximum age are skipped and mark the player dirty.
     */
    public void decode(UUID player, byte[] data, long now) throws IOException {
        // Built apart from the held memory and put in only after the whole file has been read, so
        // a read that fails leaves the held memory untouched.
        Player p = new Player();
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data)))) {
            if (in.readInt() != MAGIC) throw new IOException("not a seen-memory file");
            int format = in.readInt();
            if (format != FORMAT) throw new IOException("seen-memory format " + format);
            int n = in.readInt();
            // A negative count or one above memory.max-chunks' ceiling is refused before any entry
            // is read.
            if (n < 0 || n > 1_048_576) throw new IOException("bad count " + n);
            for (int i = 0; i < n; i++) {
                UUID world = new UUID(in.readLong(), in.readLong());
                long chunk = in.readLong();
                long openHash = in.readLong();
                int ruleHash = in.readInt();
                long[] nb = { in.readLong(), in.readLong(), in.readLong(), in.readLong() };
                long lastSeen = in.readLong();
                int secs = in.readUnsignedShort();
                int[] sections = new int[secs];
                long[][] words = new long[secs][];
                for (int s = 0; s < secs; s++) {
                    sections[s] = in.readShort();
                    long present = in.readLong();
                    long[] w = new long[64];
                    // present has bit j set for each stored word j, and missing words stay zero.
                    // Example: present 0b101 reads words 0 and 2.
                    for (int j = 0; j < 64; j++) if ((present & (1L << j)) != 0) w[j] = in.readLong();
                    words[s] = w;
                }
                /*An expired record is not loaded; marking the player dirty prunes it
                from the file at the next write.*/
                if (maxAgeMillis > 0 && now - lastSeen > maxAgeMillis) {
                    p.dirty = true;
                    continue;
                }
                p.chunks.put(new Key(world, chunk),
                    new Chunk(openHash, ruleHash, nb, lastSeen, sections, words));
            }
        }
        // Replaces whatever was held for the player, then trims to the current cap.
        players.put(player, p);
        if (p.chunks.size() > maxChunks) evict(p);
    }

    /**
     * Encodes the chunks into the compressed file layout; {@code null} when there
     * are none. Only non-zero words are written.
     */
    private static byte[] encodeChunks(Map<Key, Chunk> chunks) throws IOException {
        // An empty memory yields no file at all, the same null that Snapshot.EMPTY gives.
        if (chunks.isEmpty()) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream finishes the deflate data, which is why the bytes are only taken
        // after the try block.
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            out.writeInt(MAGIC);
            out.writeInt(FORMAT);
            out.writeInt(chunks.size());
            for (Map.Entry<Key, Chunk> e : chunks.entrySet()) {
                Chunk c = e.getValue();
                out.writeLong(e.getKey().world().getMostSignificantBits());
                out.writeLong(e.getKey().world().getLeastSignificantBits());
                out.writeLong(e.getKey().chunk());
                out.writeLong(c.openHash);
                out.writeInt(c.ruleHash);
                for (int i = 0; i < 4; i++) out.writeLong(c.neighbours[i]);
                out.writeLong(c.lastSeen);
                out.writeShort(c.sections.length);
                for (int i = 0; i < c.sections.length; i++) {
                    out.writeShort(c.sections[i]);
                    long[] w = c.words[i];
                    long present = 0;
                    // Zero words are left out and marked absent in present, which decode reads
                    // back as zeros.
                    for (int j = 0; j < 64; j++) if (w[j] != 0) present |= 1L << j;
                    out.writeLong(present);
                    for (int j = 0; j < 64; j++) if (w[j] != 0) out.writeLong(w[j]);
                }
            }
        }
        return bytes.toByteArray();
    }
}
