/*
 * Answers WorldCells queries from chunk data fetched through a Source, caching one entry per chunk
 * column. Block x and z are shifted right by 4 to chunk coordinates; a one-entry memo of the last
 * key skips the map lookup on repeated hits. Chunks the Source cannot open are cached as NONE, so
 * they are not requested again. No locking is done.
 */
package at.pelnolin.vystormantixray.reveal;

import Vystorm.vystorm_core.survey.ChunkSurvey;
import Vystorm.vystorm_core.survey.OpenChunk;

import java.util.HashMap;
import java.util.Map;

public final class SurveyCells implements WorldCells {

    public interface Source {
        OpenChunk open(int cx, int cz);
        ChunkSurvey rooms(int cx, int cz, OpenChunk cells);
    }

    private record Entry(OpenChunk cells, ChunkSurvey rooms) { }
    private static final Entry NONE = new Entry(null, null);

    private final Source source;
    private final int minY, maxY;
    private final Map<Long, Entry> cache = new HashMap<>();
    private long lastKey = Long.MIN_VALUE;
    private Entry last = NONE;

    public SurveyCells(Source source, int minY, int maxY) {
        this.source = source;
        this.minY = minY;
        this.maxY = maxY;
    }

    @Override public int minY() { return minY; }
    @Override public int maxY() { return maxY; }

    private Entry entry(int x, int z) {
        // Chunk x fills the high 32 bits and masked chunk z the low 32; x=35, z=-1 gives
        // 0x00000002FFFFFFFF. Since x >> 4 stays within about ±2^27, no key equals the starting
        // lastKey.
        long key = ((long) (x >> 4) << 32) ^ ((z >> 4) & 0xFFFFFFFFL);
        if (key == lastKey) return last;
        Entry e = cache.get(key);
        if (e == null) {
            OpenChunk oc = source.open(x >> 4, z >> 4);
            // Rooms are only requested for a chunk that opened.
            e = oc == null ? NONE : new Entry(oc, source.rooms(x >> 4, z >> 4, oc));
            cache.put(key, e);
        }
        lastKey = key;
        return last = e;
    }

    @Override
    public boolean open(int x, int y, int z) {
        // The y range is half-open: minY is inside, maxY is not.
        if (y < minY || y >= maxY) return false;
        Entry e = entry(x, z);
        return e.cells != null && e.cells.isOpen(x, y, z);
    }

    @Override
    public int room(int x, int y, int z) {
        if (y < minY || y >= maxY) return 0;
        Entry e = entry(x, z);
        // Out-of-range, unloaded or closed cells report room 0; UNKNOWN is kept for open cells
        // whose chunk has no room survey.
        if (e.cells == null || !e.cells.isOpen(x, y, z)) return 0;
        return e.rooms == null ? UNKNOWN : e.rooms.roomAt(x, y, z);
    }
}
