/*
 * Builds packet bodies by hand with Bytes.Writer and checks how the wire classes parse and rewrite
 * them. ChunkPacket.parse reads a chunk body, and rewrite replaces hidden cells, drops block
 * entities in hidden cells and zeroes their light, returning new bytes that are parsed again to
 * check the result. SmallPackets checks the light update and section update bodies, and the last
 * tests check that truncated, overlong or ill-typed input throws Bytes.Malformed. The boolean
 * passed to parse picks the light bit-set form, bytes or longs, and it must match the form the
 * body was written in.
 */
package at.pelnolin.vystormantixray.wire;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.pelnolin.vystormantixray.mask.Cells;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Packet bodies built here, read and rewritten by the plug-in's wire classes. */
class WireTest {
  /** 20 states: 0 air, 1 stone, 2 deepslate, 3 water, the rest solid. */
  static final BlockTables T = tables();
  /** Shows the lower half (y 0..7) of a section and hides the upper half. */
  static final long[] LOWER = new long[Cells.WORDS];

  static {
    // 32 words × 64 bits set the first 2048 cell bits, the cells the asserts below treat as shown
    // in section 0.
    Arrays.fill(LOWER, 0, 32, -1L);
  }

  static BlockTables tables() {
    boolean[] air = new boolean[20], fluid = new boolean[20];
    air[0] = true;
    fluid[3] = true;
    return new BlockTables(air, fluid);
  }

  @Test
  void chunkRewriteHidesCellsBlockEntitiesAndLight() {
    int[][] ids = new int[2][4096];
    for (int k = 0; k < 4096; k++) {
      // Each cell k gets air if k % 5 == 0, otherwise state 4 if k % 3 == 0, otherwise water if k
      // % 7 == 0, otherwise stone; for example k 15 is air, k 9 is 4 and k 14 is water.
      ids[0][k] = k % 5 == 0 ? 0 : k % 3 == 0 ? 4 : k % 7 == 0 ? 3 : 1;
      ids[1][k] = 1;
    }
    // false reads the light bit sets in their long form, as chunk(..., false) writes them.
    ChunkPacket p = ChunkPacket.parse(chunk(ids, false), 0, false);
    assertEquals(List.of(-3, 7, 2), List.of(p.x, p.z, p.blockEntities.size()));

    // Section 0 gets LOWER and section 1 is fully shown; hidden cells become state 2, and the
    // minimum y is -64.
    ChunkPacket.Rewrite rw = p.rewrite(new long[][]{LOWER, Cells.ALL}, new int[]{2, 2}, T, -64);
    // One section is rewritten and one kept; 2048 cells are hidden. The block entity at y -54 is
    // local y 10 of section 0, which is hidden, so it is removed, while the one at y -60 (local y
    // 4) stays. Sky and block light of section 0 make the two zeroed arrays.
    assertEquals(List.of(1, 1, 2048, 1, 2), List.of(rw.sections.sectionsRewritten, rw.sections.sectionsKept,
        rw.sections.cellsHidden, rw.blockEntitiesRemoved, rw.lightArraysZeroed));

    ChunkPacket q = ChunkPacket.parse(rw.bytes, 0, false);
    ChunkPacket.BlockEntity kept = q.blockEntities.get(0);
    assertEquals(List.of(1, 3, -60, 10), List.of(q.blockEntities.size(), kept.x(), kept.y(), kept.z()));
    SectionCodec.Decoded d = SectionCodec.decode(q.sectionBuffer(), 2);
    int[] want = ids[0].clone();
    // The expected ids match the input except the upper half, which now holds state 2.
    Arrays.fill(want, 2048, 4096, 2);
    assertArrayEquals(want, d.ids[0]);
    assertArrayEquals(ids[1], d.ids[1]);
    // Block counts count non-air cells and fluid counts count water; the all-stone section has
    // 4096 blocks and no fluid, and no bytes trail the sections.
    assertEquals(List.of((int) Arrays.stream(want).filter(id -> id != 0).count(),
        (int) Arrays.stream(want).filter(id -> id == 3).count(), 4096, 0, 0),
        List.of(d.blockCount[0], d.fluidCount[0], d.blockCount[1], d.fluidCount[1], d.trailing));

    // Sky arrays for sections -1, 0, 1, then the block array of section 0; only section 0's upper half goes dark.
    assertEquals(List.of("-1 true", "0 true", "1 true", "0 false"),
        q.light.arrays.stream().map(a -> a.section() + " " + a.sky()).toList());
    // Every 33rd cell is sampled, so both halves of each array are checked.
    for (LightData.Array a : q.light.arrays)
      for (int k = 0; k < 4096; k += 33)
        assertEquals(a.section() == 0 && k >= 2048 ? 0 : level(a.section(), a.sky()),
            LightData.nibble(rw.bytes, a.offset(), k));
  }

  @Test
  void lightUpdateZeroesHiddenCellsAndKeepsBytesWhenNothingChanges() {
    Bytes.Writer w = new Bytes.Writer(16);
    w.varint(-3);
    w.varint(7);
    // Light in the byte form: sky for section 0, block light for sections 0 and 1, giving three
    // arrays.
    light(w, true, bits(1), bits(1, 2));
    byte[] b = w.done();
    SmallPackets.LightUpdate u = SmallPackets.LightUpdate.parse(b, 0, true);
    assertEquals(List.of(-3, 7, 3), List.of(u.x(), u.z(), u.light().arrays.size()));

    long[][] shown = {LOWER, Cells.ALL};
    byte[] z = u.zero(b, shown);
    SmallPackets.LightUpdate back = SmallPackets.LightUpdate.parse(z, 0, true);
    for (LightData.Array a : back.light().arrays)
      for (int k : new int[]{0, 2047, 2048, 4095})
        assertEquals(a.section() == 0 && k >= 2048 ? 0 : level(a.section(), a.sky()),
            LightData.nibble(z, a.offset(), k));
    // Zeroing bytes that are already zeroed returns the same array unchanged.
    assertSame(z, back.zero(z, shown));
    // Section 0 fully shown and no mask for section 1 leave nothing to zero, so the input array
    // comes back.
    assertSame(b, u.zero(b, new long[][]{Cells.ALL, null}));
  }

  @Test
  void sectionUpdateParsesAndTrims() {
    int[] cells = {0, 1, 17, 273, 4095};
    Bytes.Writer w = new Bytes.Writer(16);
    // Position packing: x in 22 bits at bit 42, z in 22 bits at bit 20, y in the low 20 bits, here
    // x -2, z 5, y -4.
    w.s64((-2L & 0x3FFFFF) << 42 | (5L & 0x3FFFFF) << 20 | (-4L & 0xFFFFF));
    w.varint(cells.length);
    for (int i = 0; i < cells.length; i++) {
      int k = cells[i];
      // The cell index k is y << 8 | z << 4 | x, while the entry stores x << 8 | z << 4 | y above
      // a state of 10 + i; for example k 17 (x 1, z 1, y 0) is stored as 0x110 with state 12.
      w.varlong((long) (10 + i) << 12 | (k & 15) << 8 | (k >> 4 & 15) << 4 | k >> 8);
    }
    byte[] b = w.done();
    SmallPackets.SectionUpdate s = SmallPackets.SectionUpdate.parse(b, 0);
    assertEquals(List.of(-2, -4, 5), List.of(s.sx(), s.sy(), s.sz()));
    assertArrayEquals(cells, Arrays.stream(s.entries()).mapToInt(SmallPackets.SectionUpdate::cell).toArray());
    assertEquals(14, s.entries()[4] >>> 12);

    // Dropping cells 17 and 4095 keeps the other three entries and the same position.
    byte[] t = s.trim(b, k -> k == 17 || k == 4095);
    SmallPackets.SectionUpdate back = SmallPackets.SectionUpdate.parse(t, 0);
    assertEquals(List.of(-2, -4, 5), List.of(back.sx(), back.sy(), back.sz()));
    assertArrayEquals(new int[]{0, 1, 273},
        Arrays.stream(back.entries()).mapToInt(SmallPackets.SectionUpdate::cell).toArray());
    assertEquals(2, s.dropped(k -> k == 17 || k == 4095));
    assertSame(b, s.trim(b, k -> false));
    // trim returns the input itself when nothing is dropped and null when every entry is dropped.
    assertNull(s.trim(b, k -> true));
  }

  @Test
  void brokenBodiesAreMalformed() {
    byte[] good = chunk(new int[2][4096], false);
    // A body one byte short, or with one byte left over, is rejected.
    assertThrows(Bytes.Malformed.class, () -> ChunkPacket.parse(Arrays.copyOf(good, good.length - 1), 0, false));
    assertThrows(Bytes.Malformed.class, () -> ChunkPacket.parse(Arrays.copyOf(good, good.length + 1), 0, false));
    // Five 0xFF continuation bytes run past the longest allowed varint.
    assertThrows(Bytes.Malformed.class, () -> new Bytes.Reader(new byte[]{-1, -1, -1, -1, -1, 1}, 0).varint());
    // The varint 0x81 0x20 is 1 + 32 × 128 = 4097.
    byte[] tooMany = {0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x81, 0x20};   // position, then 4097 entries
    assertThrows(Bytes.Malformed.class, () -> SmallPackets.SectionUpdate.parse(tooMany, 0));
    // Tag 13 is not an NBT tag type; the second root is a byte array whose length bytes are all
    // 0xFF.
    assertThrows(Bytes.Malformed.class, () -> Nbt.skipRoot(new Bytes.Reader(new byte[]{13}, 0)));
    assertThrows(Bytes.Malformed.class, () -> Nbt.skipRoot(new Bytes.Reader(new byte[]{7, -1, -1, -1, -1}, 0)));
  }

  @Test
  void lightInTheOtherBitSetFormIsMalformed() {
    byte[] longs = chunk(new int[2][4096], false), bytes = chunk(new int[2][4096], true);
    assertThrows(Bytes.Malformed.class, () -> ChunkPacket.parse(bytes, 0, false));
    assertThrows(Bytes.Malformed.class, () -> ChunkPacket.parse(longs, 0, true));
    // The byte form read as bytes gives four arrays: sky for sections -1, 0 and 1, and block for
    // section 0.
    assertEquals(4, ChunkPacket.parse(bytes, 0, true).light.arrays.size());
  }

  /** A chunk body at x -3, z 7 (min y -64): the sections, block entities at (3,-60,10) and (1,-54,2), light. */
  static byte[] chunk(int[][] ids, boolean bytesForm) {
    Bytes.Writer w = new Bytes.Writer(64);
    w.s64(-3L << 32 | 7);                                     // x and z, two s32
    w.varint(1);                                              // one heightmap: type, two longs
    w.varint(4);
    w.varint(2);
    w.s64(0x1234);
    w.s64(-1);
    byte[] sections = SectionCodec.encode(ids, T);
    w.varint(sections.length);
    w.bytes(sections, 0, sections.length);
    w.varint(2);
    for (int[] be : new int[][]{{3, -60, 10}, {1, -54, 2}}) {
      // The packed byte holds local x in the high nibble and local z in the low nibble.
      w.u8(be[0] << 4 | be[2]);
      w.s16(be[1]);
      // The varint 7 is written as the block entity type.
      w.varint(7);
      // NBT {id: "minecraft:chest", Items: [{Slot: 0b}], data: [L; 1, 2]}
      w.u8(10);
      w.u8(8);
      text(w, "id");
      text(w, "minecraft:chest");
      w.u8(9);
      text(w, "Items");
      w.u8(10);
      w.s16(0);
      w.s16(1);
      // A byte tag named Slot with value 0, then an end tag closing the list's compound.
      w.u8(1);
      text(w, "Slot");
      w.u8(0);
      w.u8(0);
      // A long array named data: the s32 length 2 is written as two shorts, then the longs 1 and
      // 2, then the root's end tag.
      w.u8(12);
      text(w, "data");
      w.s16(0);
      w.s16(2);
      w.s64(1);
      w.s64(2);
      w.u8(0);
    }
    // Sky bits 0, 1 and 2 stand for sections -1, 0 and 1, and block bit 1 for section 0, matching
    // the order checked earlier.
    light(w, bytesForm, bits(0, 1, 2), bits(1));
    return w.done();
  }

  static void text(Bytes.Writer w, String s) {
    w.s16(s.length());
    // The length written is the char count, which matches the byte count only for the ASCII names
    // used here.
    w.bytes(s.getBytes(), 0, s.length());
  }

  static BitSet bits(int... on) {
    BitSet b = new BitSet();
    for (int i : on) b.set(i);
    return b;
  }

  /** The light level each array is filled with: sky section s gives s + 2, block section s gives s + 9. */
  static int level(int section, boolean sky) {
    return section + (sky ? 2 : 9);
  }

  /** Four bit sets (sky, block, two empty ones) in the given form, then one array per set bit. */
  static void light(Bytes.Writer w, boolean bytesForm, BitSet sky, BitSet block) {
    for (BitSet m : List.of(sky, block, new BitSet(), new BitSet())) {
      long[] v = m.toLongArray();
      byte[] c = m.toByteArray();
      // The count is bytes in the byte form and longs in the long form, so each parse must be told
      // which one to expect.
      w.varint(bytesForm ? c.length : v.length);
      if (bytesForm) w.bytes(c, 0, c.length);
      else for (long l : v) w.s64(l);
    }
    for (BitSet m : List.of(sky, block)) {
      w.varint(m.cardinality());
      for (int bit = m.nextSetBit(0); bit >= 0; bit = m.nextSetBit(bit + 1)) {
        byte[] a = new byte[2048];
        // Bit 0 is section -1, so each array uses level(bit - 1). Multiplying by 0x11 puts the
        // level in both nibbles; for example sky section 0 has level 2 and is filled with 0x22.
        Arrays.fill(a, (byte) (level(bit - 1, m == sky) * 0x11));
        w.varint(2048);
        w.bytes(a, 0, 2048);
      }
    }
  }
}
