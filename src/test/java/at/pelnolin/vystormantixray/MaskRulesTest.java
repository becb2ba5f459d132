/*
 * Runs the mask and reveal parts without a server. The reveal queue's byte accounting and budgeted
 * takes, the seen memory's encode and decode with its entry ceiling, the edit log's neighbours and
 * floor, room opening in a synthetic two-section column, and a viewer's chunk of base, reveals and
 * covers each get one test. Helpers build inputs: expansions of full-ish sections, a hand-written
 * memory file, and a house shape.
 */
package at.pelnolin.vystormantixray;

import static org.junit.jupiter.api.Assertions.*;

import at.pelnolin.vystormantixray.mask.Cells;
import at.pelnolin.vystormantixray.mask.Rooms;
import at.pelnolin.vystormantixray.mask.Terrain;
import at.pelnolin.vystormantixray.mask.ViewChunk;
import at.pelnolin.vystormantixray.reveal.EditLog;
import at.pelnolin.vystormantixray.reveal.RevealQueue;
import at.pelnolin.vystormantixray.reveal.RevealSearch;
import at.pelnolin.vystormantixray.reveal.SeenMemory;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.function.IntPredicate;
import java.util.zip.DeflaterOutputStream;
import org.junit.jupiter.api.Test;

/** The rules under the masks and reveals: rooms, a viewer's chunk, the queue's byte budget, the seen memory on disk, the edit log. */
class MaskRulesTest {
  static final UUID P = UUID.randomUUID(), W = UUID.randomUUID();

  static RevealSearch.Expansion cells(int sections) {
    RevealSearch.Expansion e = new RevealSearch.Expansion();
    // Two full words and 36 low bits (nine hex F digits) give 64 + 64 + 36 = 164 cells, keyed by
    // sections 0 to sections - 1.
    for (int s = 0; s < sections; s++) e.sections.put((long) s, new long[] {-1L, -1L, 0xFFFFFFFFFL}); // 164 cells
    return e;
  }

  @Test
  void queueSendsUrgentItemsAndThenNormalOnesWithinTheBudget() {
    RevealQueue q = new RevealQueue();
    q.add(cells(3), false);
    q.add(cells(1), true);
    // Each section costs 24 bytes, 4 per cell and LIGHT_BYTES; three normal sections and one
    // urgent make four such items.
    int item = 24 + 164 * 4 + RevealQueue.LIGHT_BYTES;
    assertEquals(4L * item, q.queuedBytes());
    // The budget is one byte short of two items, yet two come out; the remaining two then go one
    // per take with a budget of 1.
    assertEquals(2, q.take(2 * item - 1).size(), "the urgent one, then the normal items within the budget");
    assertEquals(1, q.take(1).size(), "a first item goes out even over the budget");
    assertEquals(1, q.take(1).size());
    assertEquals(0, q.size());
  }

  @Test
  void seenMemoryRoundTripsAndAcceptsExactlyTheMaxChunksCeiling() throws IOException {
    long now = System.currentTimeMillis();
    long[] nb = {1, 2, 3, 4};
    SeenMemory m = new SeenMemory(16, 0);
    long[] words = new long[Cells.WORDS];
    words[1] = 6L;
    // Section 0 is null and section 1 has bits 1 and 2 of word 1 set, since 6 is binary 110.
    m.record(P, W, -3, 5, 9L, 7, nb, new long[][] {null, words}, now);
    SeenMemory back = new SeenMemory(16, 0);
    back.decode(P, m.encode(P), now);
    assertArrayEquals(words, back.lookup(P, W, -3, 5, 9L, 7, nb, 0, now).asMask(2)[1]);
    // Changing the fifth argument from 9 to 8 makes the lookup miss.
    assertNull(back.lookup(P, W, -3, 5, 8L, 7, nb, 0, now), "another open hash");
    // An edit time after the recording time makes the lookup miss.
    assertNull(back.lookup(P, W, -3, 5, 9L, 7, nb, now + 1, now), "edited since");
    back.decode(P, file(1_048_576, now), now);
    // 1,048,576 is 2 to the 20th; all entries share one chunk, so only 1 is counted.
    assertEquals(1, back.chunks(P));
    assertThrows(IOException.class, () -> back.decode(P, file(1_048_577, now), now));
  }

  /** A memory file of n entries, all for the same chunk. */
  static byte[] file(int n, long now) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (DataOutputStream o = new DataOutputStream(new DeflaterOutputStream(b))) {
      o.writeInt(0x53454E31);
      o.writeInt(1);
      o.writeInt(n);
      for (int i = 0; i < n; i++) {
        // Each entry is 68 zero bytes, the timestamp and a zero short; the deflater packs these
        // repeats small, so a million entries stay cheap.
        o.write(new byte[32 + 4 + 32]);
        o.writeLong(now);
        o.writeShort(0);
      }
    }
    return b.toByteArray();
  }

  @Test
  void editLogCountsNeighboursKeepsItsFloorAndRoundTrips() throws IOException {
    EditLog log = new EditLog();
    log.mark(W, 0, 1, 500);
    assertEquals(500, log.lastAround(W, 0, 0));
    // Chunk 1,0 touches chunk 0,1 only at a corner, so the mark at 0,1 does not count for it.
    assertEquals(0, log.lastAround(W, 1, 0), "a diagonal chunk is no neighbour");
    EditLog back = new EditLog();
    back.decode(log.encode());
    assertEquals(500, back.last(W, 0, 1));
    back.floor(800);
    // After the floor, even a chunk never marked reports 800.
    assertEquals(800, back.last(W, 5, 5));
  }

  /** A roofed house (walls and roof of solid blocks) on the 5 by 5 columns from lo, from the ground at y 10 to its roof at y 15. */
  static boolean house(int x, int y, int z, int lo) {
    boolean in = x >= lo && x <= lo + 4 && z >= lo && z <= lo + 4;
    // The roof is the whole 5 by 5 at y 15; walls are the rim from y 10 to 14, leaving 3 by 3 by 5
    // = 45 inside cells.
    return in && y >= 10 && y <= 15 && (y == 15 || x == lo || x == lo + 4 || z == lo || z == lo + 4);
  }

  @Test
  void roomsUnderTheColumnTopOpenOnlyWhereTheyTouchOutsideCells() {
    // Solid below the ground at y 10; a house with a door (x 4, z 2, y 10..11) and a sealed one. Cell i = y<<8|z<<4|x.
    IntPredicate solid = i -> (i >>> 8) < 10 || house(i & 15, i >>> 8, i >>> 4 & 15, 9)
        || house(i & 15, i >>> 8, i >>> 4 & 15, 2) && !((i & 15) == 4 && (i >>> 4 & 15) == 2 && (i >>> 8) < 12);
    Terrain.Sections ids = new Terrain.Sections() {
      public int uniform(int s) { return -1; }
      public int[] ids(int s) {
        int[] a = new int[4096];
        // Cell index s << 12 | k puts section 1 at y 16 to 31.
        for (int k = 0; k < 4096; k++) a[k] = solid.test(s << 12 | k) ? 1 : 0;
        return a;
      }
    };
    int[] top = new int[256], ground = new int[256];
    long[][] shown = {new long[Cells.WORDS], new long[Cells.WORDS]};
    for (int c = 0; c < 256; c++) {
      ground[c] = 10;
      top[c] = house(c & 15, 15, c >> 4, 2) || house(c & 15, 15, c >> 4, 9) ? 16 : 10;
      // Top is 16 over either house's footprint and 10 elsewhere; every cell from top up to y 31
      // starts shown.
      for (int y = top[c]; y < 32; y++) Cells.set(shown[y >> 4], Cells.index(c & 15, y, c >> 4));
    }
    boolean[] passes = {true, false};
    Rooms.Result r = Rooms.open(shown, null, top, ground, ids, passes, 2, null, null);
    // 4,12,4 is inside the door house (footprint 2 to 6) and 6,12,4 is in its wall.
    assertTrue(bit(r.shown(), 4, 12, 4) && bit(r.shown(), 6, 12, 4), "the house with a door, and its walls");
    // 45 inside cells plus the doorway at y 10 and 11 make 47.
    assertEquals(47, r.opened(), "its 45 inside cells and the doorway");
    // 11,12,11 is inside the house at 9 to 13, which has no opening.
    assertFalse(bit(r.shown(), 11, 12, 11), "the sealed house");
    assertFalse(bit(shown, 4, 12, 4), "the given mask is left as it was");
    long[][] surface = {new long[Cells.WORDS], null};
    Cells.set(surface[0], Cells.index(11, 14, 11));
    // The surface mask marks 11,14,11, inside the sealed house, with section 1 null.
    assertTrue(bit(Rooms.open(shown, surface, top, ground, ids, passes, 2, null, null).shown(), 11, 12, 11),
        "a surface cell of the survey counts as outside");
  }

  static boolean bit(long[][] m, int x, int y, int z) { return Cells.bit(m[y >> 4], Cells.index(x, y, z)); }

  @Test
  void aViewersChunkShowsItsBaseAndRevealsLessItsCovers() {
    // Section 0's base is empty and section 1's base is all cells.
    ViewChunk vc = ViewChunk.detached(2, new long[][] {new long[Cells.WORDS], Cells.ALL}, false);
    int k = Cells.index(1, 2, 3);
    assertTrue(vc.reveal(0, k));
    assertFalse(vc.reveal(0, k), "a shown cell is not revealed again");
    assertTrue(Cells.bit(vc.effective()[0], k) && !Cells.bit(vc.effective()[0], k + 1));
    assertTrue(vc.cover(1, k));
    // Section 1's base holds k, but the cover hides it from both shown and effective.
    assertFalse(vc.shown(1, k) || Cells.bit(vc.effective(1), k), "a cover wins over the base");
    assertTrue(vc.guarded(1, k) && vc.takeCoverPending(1, k) && !vc.takeCoverPending(1, k));
    long[][] added = vc.widenBase(new long[][] {Cells.ALL, Cells.ALL});
    // Section 0 gains 4095 cells, all but the revealed k; section 1 gains nothing, so its entry is
    // null.
    assertEquals(4095, Cells.count(added[0]), "a wider base adds what was neither sent nor revealed");
    assertNull(added[1], "nor covered");
    assertFalse(vc.shown(1, k));
    ViewChunk empty = ViewChunk.detached(2, new long[][] {null, Cells.ALL}, false);
    assertFalse(empty.shown(0, k), "an empty section shows nothing");
    added = empty.widenBase(new long[][] {Cells.ALL, null});
    // A null base section widens to all 4096 cells; a null target gives null.
    assertEquals(4096, Cells.count(added[0]), "an empty section widens like one without bits");
    assertNull(added[1]);
  }
}
