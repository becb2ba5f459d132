/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level.lighting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Sky and block light of a level, computed per chunk on demand over the chunk and the 15 blocks around it, and
 * cached until a block near it changes. Sky light is 15 straight down to the first block that stops it and
 * spreads on, one less per step, through every block that does not occlude; block light spreads the same way
 * from each emitting block.
 */
public class LevelLightEngine {
  private static final int PAD = 15, W = 16 + 2 * PAD;
  private final Level level;
  /** Per chunk: [0] sky, [1] block; each indexed by section index + 1 (-1 .. sections), null when all dark. */
  private final Map<Long, byte[][][]> cache = new ConcurrentHashMap<>();

  public LevelLightEngine(Level level) { this.level = level; }

  /** The sky-light nibbles of a section (index -1 = below the world, sections = above it), or null if it has none. */
  public byte[] sky(int cx, int sectionIndex, int cz) { return light(cx, cz)[0][sectionIndex + 1]; }

  /** The block-light nibbles of a section, as {@link #sky}. */
  public byte[] block(int cx, int sectionIndex, int cz) { return light(cx, cz)[1][sectionIndex + 1]; }

  /** Forgets the light of the chunks a block change at this chunk can reach. */
  public void invalidate(int cx, int cz) {
    for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) cache.remove(ChunkPos.asLong(cx + dx, cz + dz));
  }

  private byte[][][] light(int cx, int cz) {
    long key = ChunkPos.asLong(cx, cz);
    byte[][][] l = cache.get(key);
    if (l == null) {
      l = compute(cx, cz);
      cache.put(key, l);
    }
    return l;
  }

  private byte[][][] compute(int cx, int cz) {
    int h = level.height(), sections = h >> 4, n = W * W * h;
    boolean[] opaque = new boolean[n], stop = new boolean[n];
    byte[] emit = new byte[n];
    int states = Block.BLOCK_STATE_REGISTRY.size();
    boolean[] occludes = new boolean[states], stops = new boolean[states];
    byte[] emits = new byte[states];
    for (int id = 0; id < states; id++) {
      BlockState st = Block.stateById(id);
      occludes[id] = st.canOcclude();
      stops[id] = occludes[id] || !st.getFluidState().isEmpty();
      emits[id] = (byte) st.getLightEmission();
    }
    for (int ncx = cx - 1; ncx <= cx + 1; ncx++) {
      for (int ncz = cz - 1; ncz <= cz + 1; ncz++) {
        LevelChunk c = level.storedChunk(ncx, ncz);
        int xa = ncx < cx ? 16 - PAD : 0, xb = ncx > cx ? PAD : 16;
        int za = ncz < cz ? 16 - PAD : 0, zb = ncz > cz ? PAD : 16;
        int ox = (ncx - cx) * 16 + PAD, oz = (ncz - cz) * 16 + PAD;
        for (int s = 0; s < sections; s++) {
          LevelChunkSection sec = c.getSection(s);
          if (sec.hasOnlyAir()) continue;
          for (int y = 0; y < 16; y++) {
            for (int z = za; z < zb; z++) {
              for (int x = xa; x < xb; x++) {
                int id = sec.idAt(y << 8 | z << 4 | x), i = ((s << 4 | y) * W + oz + z) * W + ox + x;
                opaque[i] = occludes[id];
                stop[i] = stops[id];
                emit[i] = emits[id];
              }
            }
          }
        }
      }
    }
    byte[] sky = new byte[n], block = new byte[n];
    int[] queue = new int[4096];
    int tail = 0;
    if (level.hasSkyLight()) {
      int[] top = new int[W * W];
      for (int c = 0; c < W * W; c++) {
        int y = h - 1;
        for (; y >= 0 && !stop[y * W * W + c]; y--) sky[y * W * W + c] = 15;
        top[c] = y + 1;
      }
      for (int c = 0; c < W * W; c++) {
        int x = c % W, z = c / W, hi = top[c] + 1;
        if (x > 0) hi = Math.max(hi, top[c - 1]);
        if (x < W - 1) hi = Math.max(hi, top[c + 1]);
        if (z > 0) hi = Math.max(hi, top[c - W]);
        if (z < W - 1) hi = Math.max(hi, top[c + W]);
        for (int y = top[c]; y < Math.min(hi, h); y++) {
          if (tail == queue.length) queue = java.util.Arrays.copyOf(queue, tail * 2);
          queue[tail++] = y * W * W + c;
        }
      }
      spread(sky, opaque, queue, tail, h);
    }
    tail = 0;
    for (int i = 0; i < n; i++) {
      if (emit[i] > 0) {
        block[i] = emit[i];
        if (tail == queue.length) queue = java.util.Arrays.copyOf(queue, tail * 2);
        queue[tail++] = i;
      }
    }
    spread(block, opaque, queue, tail, h);
    byte[][][] out = new byte[2][sections + 2][];
    for (int s = 0; s < sections; s++) {
      out[0][s + 1] = nibbles(sky, s);
      out[1][s + 1] = nibbles(block, s);
    }
    if (level.hasSkyLight()) {
      out[0][sections + 1] = new byte[2048];
      java.util.Arrays.fill(out[0][sections + 1], (byte) 0xFF);
    }
    return out;
  }

  /** Breadth-first spread from the queued cells, one level less per step into cells that do not occlude. */
  private static void spread(byte[] light, boolean[] opaque, int[] queue, int tail, int h) {
    int head = 0;
    while (head < tail) {
      int i = queue[head++], l = light[i] - 1;
      if (l <= 0) continue;
      int x = i % W, z = i / W % W, y = i / (W * W);
      for (int d = 0; d < 6; d++) {
        int j;
        switch (d) {
          case 0 -> j = x > 0 ? i - 1 : -1;
          case 1 -> j = x < W - 1 ? i + 1 : -1;
          case 2 -> j = z > 0 ? i - W : -1;
          case 3 -> j = z < W - 1 ? i + W : -1;
          case 4 -> j = y > 0 ? i - W * W : -1;
          default -> j = y < h - 1 ? i + W * W : -1;
        }
        if (j < 0 || opaque[j] || light[j] >= l) continue;
        light[j] = (byte) l;
        if (tail == queue.length) {
          if (head > 0) {
            System.arraycopy(queue, head, queue, 0, tail - head);
            tail -= head;
            head = 0;
          }
          if (tail == queue.length) queue = java.util.Arrays.copyOf(queue, tail * 2);
        }
        queue[tail++] = j;
      }
    }
  }

  /** The central 16x16 columns of one section as 2048 nibble bytes, or null when all are 0. */
  private static byte[] nibbles(byte[] light, int s) {
    byte[] out = new byte[2048];
    boolean any = false;
    for (int k = 0; k < 4096; k++) {
      int v = light[((s << 4 | k >> 8) * W + PAD + (k >> 4 & 15)) * W + PAD + (k & 15)];
      if (v != 0) {
        any = true;
        out[k >> 1] |= v << ((k & 1) << 2);
      }
    }
    return any ? out : null;
  }
}
