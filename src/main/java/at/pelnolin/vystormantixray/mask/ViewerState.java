/*
 * Tracks, for one viewer, the world they are in and a per-chunk record of what was sent to them.
 * Each world's data lives in an immutable-geometry Layer held in an AtomicReference, so switching
 * worlds or clearing swaps in a fresh empty Layer in one step. The outer methods always act on
 * whichever Layer is current; a Layer fetched earlier keeps its old chunks.
 */
package at.pelnolin.vystormantixray.mask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class ViewerState {
    public static final class Layer {
        private final UUID world;
        private final int minY;
        private final int sections;
        private final Map<Long, ViewChunk> chunks = new ConcurrentHashMap<>();

        Layer(UUID world, int minY, int sections) {
            this.world = world;
            this.minY = minY;
            this.sections = sections;
        }

        public UUID world() {
            return world;
        }

        public int minY() {
            return minY;
        }

        public int sections() {
            return sections;
        }

        public ViewChunk chunk(int cx, int cz) {
            return chunks.get(ViewerState.key(cx, cz));
        }

        public Map<Long, ViewChunk> chunks() {
            return chunks;
        }

        /**
         * Creates the chunk record on first send and passes the new base data and failClosed flag
         * to it on every send.
         */
        public ViewChunk sent(int cx, int cz, long[][] base, boolean failClosed) {
            var vc = chunks.computeIfAbsent(ViewerState.key(cx, cz), k -> new ViewChunk(sections));
            vc.sent(base, failClosed);
            return vc;
        }

        /**
         * Unknown chunks and heights outside the layer count as not hidden; the y < minY test is
         * needed because the shift gives negative sections below minY. With minY -64, y = -60 is
         * section 0.
         */
        public boolean hidden(int x, int y, int z) {
            var vc = chunks.get(ViewerState.key(x >> 4, z >> 4));
            if (vc == null) return false;
            int sec = (y - minY) >> 4;
            if (y < minY || sec >= vc.sections) return false;
            return !vc.shown(sec, Cells.index(x, y, z));
        }

        /**
         * Returns false without a change for unknown chunks or heights outside the layer, with the
         * same bounds as hidden.
         */
        public boolean reveal(int x, int y, int z) {
            var vc = chunks.get(ViewerState.key(x >> 4, z >> 4));
            if (vc == null) return false;
            int sec = (y - minY) >> 4;
            if (y < minY || sec >= vc.sections) return false;
            return vc.reveal(sec, Cells.index(x, y, z));
        }
    }

    private final AtomicReference<Layer> layer = new AtomicReference<>();

    public ViewerState(UUID world, int minY, int sections) {
        world(world, minY, sections);
    }

    public void world(UUID world, int minY, int sections) {
        layer.set(new Layer(world, minY, sections));
    }

    public Layer layer() {
        return layer.get();
    }

    public UUID world() {
        return layer.get().world;
    }

    public int minY() {
        return layer.get().minY;
    }

    public int sections() {
        return layer.get().sections;
    }

    // Packs chunk x into the low and chunk z into the high 32 bits.
    public static long key(int cx, int cz) {
        // Masking cx keeps a negative x from filling the high half: cx=-1, cz=2 gives low word
        // 0xFFFFFFFF and high word 2.
        return (cx & 0xFFFF_FFFFL) | ((long) cz << 32);
    }

    public static int keyX(long k) {
        return (int) k;
    }

    public static int keyZ(long k) {
        // The arithmetic shift restores negative z values.
        return (int) (k >> 32);
    }

    public ViewChunk sent(int cx, int cz, long[][] base, boolean failClosed) {
        return layer.get().sent(cx, cz, base, failClosed);
    }

    public void forget(int cx, int cz) {
        layer.get().chunks.remove(key(cx, cz));
    }

    public ViewChunk chunk(int cx, int cz) {
        return layer.get().chunk(cx, cz);
    }

    public Map<Long, ViewChunk> chunks() {
        return layer.get().chunks;
    }

    public void clear() {
        // Keeps world, minY and section count but starts with no chunks.
        layer.updateAndGet(l -> new Layer(l.world, l.minY, l.sections));
    }

    public boolean hidden(int x, int y, int z) {
        return layer.get().hidden(x, y, z);
    }

    public boolean reveal(int x, int y, int z) {
        return layer.get().reveal(x, y, z);
    }
}
