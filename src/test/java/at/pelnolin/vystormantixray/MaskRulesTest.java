package at.pelnolin.vystormantixray;

import static org.junit.jupiter.api.Assertions.*;

import at.pelnolin.vystormantixray.reveal.EditLog;
import at.pelnolin.vystormantixray.reveal.RevealQueue;
import at.pelnolin.vystormantixray.reveal.RevealSearch;
import at.pelnolin.vystormantixray.reveal.SeenMemory;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;
import org.junit.jupiter.api.Test;

/** The rules under the reveals: the queue's byte budget, the seen memory on disk, the edit log. */
class MaskRulesTest {
  static final UUID P = UUID.randomUUID(), W = UUID.randomUUID();

  static RevealSearch.Expansion cells(int sections) {
    RevealSearch.Expansion e = new RevealSearch.Expansion();
    for (int s = 0; s < sections; s++) e.sections.put((long) s, new long[] {-1L, -1L, 0xFFFFFFFFFL}); // 164 cells
    return e;
  }

  @Test
  void queueSendsUrgentItemsAndThenNormalOnesWithinTheBudget() {
    RevealQueue q = new RevealQueue();
    q.add(cells(3), false);
    q.add(cells(1), true);
    int item = 24 + 164 * 4 + RevealQueue.LIGHT_BYTES;
    assertEquals(4L * item, q.queuedBytes());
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
    long[] words = new long[64];
    words[1] = 6L;
    m.record(P, W, -3, 5, 9L, 7, nb, new long[][] {null, words}, now);
    SeenMemory back = new SeenMemory(16, 0);
    back.decode(P, m.encode(P), now);
    assertArrayEquals(words, back.lookup(P, W, -3, 5, 9L, 7, nb, 0, now).asMask(2)[1]);
    assertNull(back.lookup(P, W, -3, 5, 8L, 7, nb, 0, now), "another open hash");
    assertNull(back.lookup(P, W, -3, 5, 9L, 7, nb, now + 1, now), "edited since");
    back.decode(P, file(1_048_576, now), now);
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
    assertEquals(0, log.lastAround(W, 1, 0), "a diagonal chunk is no neighbour");
    EditLog back = new EditLog();
    back.decode(log.encode());
    assertEquals(500, back.last(W, 0, 1));
    back.floor(800);
    assertEquals(800, back.last(W, 5, 5));
  }
}
