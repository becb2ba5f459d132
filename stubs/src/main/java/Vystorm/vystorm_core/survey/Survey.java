/* Stand-in for Vystorm Core's world survey, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.survey;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * One chunk's survey, computed from its open cells alone, so it is its own {@link OpenChunk} and
 * {@link SurveyMask}. Cells are indexed i = (y-minY)<<8 | z<<4 | x over the whole height: bit i&63
 * of word i>>>6, so section s is words s*64..s*64+63. Outside cells are the open cells flooded
 * (six ways, within the chunk) from the open cells of the top layer; visible cells are those plus
 * their face neighbours; rooms are the six-connected parts of the other open cells.
 */
public final class Survey implements ChunkSurvey, SurveyMask, OpenChunk {
  /** The rules above, hashed; String.hashCode is fixed by the language, so it survives restarts. */
  static final int RULES = ("open=air|!occludes; outside=flood from top layer, 6-way, in chunk;"
      + " visible=outside+faces; rooms=6-way parts of other open cells; v1").hashCode();
  private static final int MAX_LABEL = Character.MAX_VALUE;

  private final UUID world;
  private final int cx, cz, minY, height;
  private final long[] open, outside, visible;
  private final long hash;
  /** Room labels per section, made on first use (null: no room cell there; 0: unlabelled). */
  private volatile char[][] rooms;

  /** The survey of the given open cells (one bit per cell as above); the array is kept. */
  public Survey(UUID world, int cx, int cz, int minY, int height, long[] open) {
    this.world = world; this.cx = cx; this.cz = cz; this.minY = minY; this.height = height;
    this.open = open;
    int words = open.length;
    outside = new long[words];
    // Straight down from the sky first, then the open cells beside those, flooded six ways.
    for (int i = words - 1; i >= 0; i--) outside[i] = open[i] & (i + 4 >= words ? -1L : outside[i + 4]);
    int[] queue = queue(height << 8);
    int tail = 0;
    for (int w = 0; w < words; w++)
      for (long c = open[w] & ~outside[w] & grown(outside, w); c != 0; c &= c - 1)
        tail = add(open, outside, queue, tail, w << 6 | Long.numberOfTrailingZeros(c));
    flood(open, outside, queue, tail);
    visible = new long[words];
    for (int w = 0; w < words; w++) visible[w] = grown(outside, w);
    long x = 0x9E3779B97F4A7C15L ^ ((long) minY << 32 | height);
    for (long w : open) { x = (x ^ w) * 0xBF58476D1CE4E5B9L; x ^= x >>> 31; }
    hash = x;
  }

  /** Reads the open cells of a loaded chunk: air and blocks that do not occlude. */
  public static Survey read(UUID world, LevelChunk c, int minY, int height) {
    long[] open = new long[height << 2];
    boolean[] byId = new boolean[Block.BLOCK_STATE_REGISTRY.size()];
    for (int id = 0; id < byId.length; id++) byId[id] = opens(Block.stateById(id));
    for (int s = 0; s < height >> 4; s++) {
      LevelChunkSection sec = c.getSection(s);
      if (sec.hasOnlyAir()) Arrays.fill(open, s << 6, (s + 1) << 6, -1L);
      else for (int k = 0; k < 4096; k++) if (byId[sec.idAt(k)]) open[s << 6 | k >>> 6] |= 1L << k;
    }
    return new Survey(world, c.chunkX(), c.chunkZ(), minY, height, open);
  }

  /** The open rule: air, and blocks that do not occlude (glass, leaves, fluids, torches...). */
  public static boolean opens(BlockState s) {
    return s.isAir() || !s.canOcclude();
  }

  private static final long LANE_LOW = 0x0001_0001_0001_0001L, LANE_HIGH = 0x8000_8000_8000_8000L;

  /** Word w of the cells in m or touching one across a face, within the chunk. */
  private static long grown(long[] m, int w) {
    long v = m[w], j = w & 3;
    return v | v << 1 & ~LANE_LOW | v >>> 1 & ~LANE_HIGH | v << 16 | (j > 0 ? m[w - 1] >>> 48 : 0)
        | v >>> 16 | (j < 3 ? m[w + 1] << 48 : 0) | (w >= 4 ? m[w - 4] : 0) | (w + 4 < m.length ? m[w + 4] : 0);
  }

  private static final ThreadLocal<int[]> QUEUE = ThreadLocal.withInitial(() -> new int[0]);

  /** A work queue of at least n cells, kept per thread. */
  private static int[] queue(int n) {
    if (QUEUE.get().length < n) QUEUE.set(new int[n]);
    return QUEUE.get();
  }

  /** Marks cell j and queues it when it is in cells and not marked yet; returns the new tail. */
  private static int add(long[] cells, long[] mark, int[] queue, int tail, int j) {
    if (!bit(cells, j) || bit(mark, j)) return tail;
    set(mark, j);
    queue[tail] = j;
    return tail + 1;
  }

  /** Breadth-first, six ways within the chunk, from the queued cells through cells; returns the new tail. */
  private static int flood(long[] cells, long[] mark, int[] queue, int tail) {
    int n = cells.length << 6;
    for (int head = 0; head < tail; head++) {
      int i = queue[head], x = i & 15, z = i >>> 4 & 15;
      if (x < 15) tail = add(cells, mark, queue, tail, i + 1);
      if (x > 0) tail = add(cells, mark, queue, tail, i - 1);
      if (z < 15) tail = add(cells, mark, queue, tail, i + 16);
      if (z > 0) tail = add(cells, mark, queue, tail, i - 16);
      if (i + 256 < n) tail = add(cells, mark, queue, tail, i + 256);
      if (i >= 256) tail = add(cells, mark, queue, tail, i - 256);
    }
    return tail;
  }

  private static boolean bit(long[] m, int i) { return (m[i >>> 6] & 1L << i) != 0; }
  private static void set(long[] m, int i) { m[i >>> 6] |= 1L << i; }

  /** The cell index, or -1 outside this chunk's height. */
  private int index(int x, int y, int z) {
    return y < minY || y >= minY + height ? -1 : (y - minY) << 8 | (z & 15) << 4 | (x & 15);
  }

  /** Same open cells as the other survey. */
  boolean sameCells(Survey o) { return Arrays.equals(open, o.open); }

  @Override public UUID worldId() { return world; }
  @Override public int chunkX() { return cx; }
  @Override public int chunkZ() { return cz; }
  @Override public int minY() { return minY; }
  @Override public int height() { return height; }
  @Override public long openHash() { return hash; }
  @Override public int ruleHash() { return RULES; }
  @Override public SurveyMask mask() { return this; }
  @Override public Optional<OpenChunk> cells() { return Optional.of(this); }

  /** A survey is fully made of its cells, so the cells' own survey is the answer when they are one of ours. */
  @Override public Optional<ChunkSurvey> withCells(OpenChunk cells) {
    return cells instanceof Survey s && s.world.equals(world) && s.cx == cx && s.cz == cz && s.minY == minY
        && s.height == height ? Optional.of(s) : Optional.empty();
  }

  @Override public boolean isOpen(int x, int y, int z) {
    int i = index(x, y, z);
    return i >= 0 && bit(open, i);
  }

  @Override public int roomAt(int x, int y, int z) {
    int i = index(x, y, z);
    if (i < 0 || !bit(open, i) || bit(outside, i)) return 0;
    char[] s = labels()[i >>> 12];
    return s == null || s[i & 4095] == 0 ? -1 : s[i & 4095];
  }

  /** Labels the rooms once: 1, 2, ... in index order; past 65535 rooms the rest stay unlabelled. */
  private char[][] labels() {
    char[][] r = rooms;
    if (r != null) return r;
    r = new char[height >> 4][];
    long[] room = new long[open.length], seen = new long[open.length];
    for (int w = 0; w < open.length; w++) room[w] = open[w] & ~outside[w];
    int[] queue = queue(height << 8);
    int next = 0;
    for (int w = 0; w < open.length && next < MAX_LABEL; w++)
      for (long c = room[w] & ~seen[w]; c != 0 && next < MAX_LABEL; c = room[w] & ~seen[w]) {
        int tail = flood(room, seen, queue, add(room, seen, queue, 0, w << 6 | Long.numberOfTrailingZeros(c)));
        char l = (char) ++next;
        for (int h = 0; h < tail; h++) {
          int i = queue[h];
          if (r[i >>> 12] == null) r[i >>> 12] = new char[4096];
          r[i >>> 12][i & 4095] = l;
        }
      }
    return rooms = r;
  }

  @Override public int minSection() { return minY >> 4; }
  @Override public int sectionCount() { return height >> 4; }
  @Override public long visibleWord(int absSection, int word) { return word(visible, absSection, word); }
  @Override public long surfaceWord(int absSection, int word) { return word(outside, absSection, word); }

  private long word(long[] m, int absSection, int word) {
    int s = absSection - (minY >> 4);
    return s < 0 || s >= height >> 4 || word < 0 || word > 63 ? 0 : m[s << 6 | word];
  }

  @Override public String toString() {
    return "Survey[" + cx + "," + cz + " hash " + Long.toHexString(hash) + "]";
  }
}
