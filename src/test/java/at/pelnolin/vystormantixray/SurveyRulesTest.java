/*
 * Builds chunk surveys from predicates over packed cells and checks the masking and reveal rules
 * on them. MaskBuilder.build turns a survey mask, with optional neighbour masks, into per-section
 * shown bits; WorldMasks caches that result per survey. RevealSearch finds the rooms near an eye
 * position, or near edited cells, and expands them into revealed section masks, measured against
 * what a ViewerState records as already sent. Every survey here shares one world id and one height
 * (y 0..63, four sections), which the helpers rely on.
 */
package at.pelnolin.vystormantixray;

import static org.junit.jupiter.api.Assertions.*;

import Vystorm.vystorm_core.survey.ChunkSurvey;
import Vystorm.vystorm_core.survey.Survey;
import Vystorm.vystorm_core.survey.SurveyMask;
import at.pelnolin.vystormantixray.mask.Cells;
import at.pelnolin.vystormantixray.mask.MaskBuilder;
import at.pelnolin.vystormantixray.mask.ViewerState;
import at.pelnolin.vystormantixray.reveal.RevealSearch;
import at.pelnolin.vystormantixray.reveal.SurveyCells;
import java.util.UUID;
import java.util.function.IntPredicate;
import org.junit.jupiter.api.Test;

/** The masking and reveal rules over Core's chunk surveys: base masks, neighbour edges, rooms, identity and hashes. */
class SurveyRulesTest {
  /**
   * One random world id shared by every survey, WorldMasks and ViewerState in these tests.
   */
  static final UUID WORLD = UUID.randomUUID();
  /**
   * 64 blocks of height make four 16-high sections.
   */
  static final int MIN_Y = 0, HEIGHT = 64, SECTIONS = 4;

  /** A chunk survey whose open cells (local x, absolute y, local z packed as y<<8|z<<4|x) pass the test. */
  static Survey chunk(int cx, int cz, IntPredicate open) {
    // HEIGHT << 2 = 256 longs hold 16384 bits, one per cell of 64 × 16 × 16.
    long[] bits = new long[HEIGHT << 2];
    // Java masks a long shift to its low six bits, so 1L << i sets bit i % 64 of word i / 64; for
    // example cell 300 sets bit 44 of word 4.
    for (int i = 0; i < HEIGHT << 8; i++) if (open.test(i)) bits[i >>> 6] |= 1L << i;
    return new Survey(WORLD, cx, cz, MIN_Y, HEIGHT, bits);
  }

  static int x(int i) { return i & 15; }
  static int y(int i) { return i >>> 8; }
  static int z(int i) { return i >>> 4 & 15; }

  /** Ground up to y 39; a sealed cave across the section line at y 16; a shaft from the sky at x 12, z 12 down to y 30. */
  static final IntPredicate TERRAIN = i -> y(i) >= 40
      || x(i) >= 4 && x(i) <= 6 && z(i) >= 4 && z(i) <= 6 && y(i) >= 14 && y(i) <= 18
      || x(i) == 12 && z(i) == 12 && y(i) >= 30;

  /**
   * The section is (y - MIN_Y) >> 4; for example y 39 lies in section 2.
   */
  static boolean shown(MaskBuilder.Result r, int x, int y, int z) {
    return Cells.bit(r.shown()[(y - MIN_Y) >> 4], Cells.index(x, y, z));
  }

  @Test
  void baseMaskShowsWhatTouchesTheSkyAndHidesTheRest() {
    // With no neighbour masks, cells at the chunk edge see only this chunk's own open cells.
    MaskBuilder.Result r = MaskBuilder.build(chunk(0, 0, TERRAIN).mask(), null);
    assertTrue(shown(r, 3, 39, 3), "the ground under the sky");
    assertTrue(shown(r, 11, 32, 12), "the wall of a shaft open to the sky");
    assertTrue(shown(r, 12, 29, 12), "the floor of the shaft");
    assertFalse(shown(r, 10, 20, 10), "a buried cell");
    assertFalse(shown(r, 5, 15, 5), "a sealed cave");
    assertFalse(shown(r, 3, 15, 5), "the wall of a sealed cave");
    assertEquals(15, r.missing());
  }

  @Test
  void aNeighboursOutsideCellsOpenTheBorderRow() {
    // The east neighbour has a shaft at its x 0 column; our x 15 cell beside it shows only through its surface.
    Survey own = chunk(0, 0, i -> y(i) >= 40), east = chunk(1, 0, i -> y(i) >= 40 || x(i) == 0 && z(i) == 7 && y(i) >= 20);
    assertFalse(shown(MaskBuilder.build(own.mask(), null), 15, 25, 7));
    // The east neighbour goes in the last slot of the four; the other neighbours stay null.
    SurveyMask[] n = { null, null, null, east.mask() };
    MaskBuilder.Result r = MaskBuilder.build(own.mask(), n);
    // x 15, z 7 sits next to the neighbour's shaft and shows, while the next row at z 8 does not.
    assertTrue(shown(r, 15, 25, 7));
    assertFalse(shown(r, 15, 25, 8));
    assertEquals(7, r.missing());
  }

  @Test
  void roomsAreLabelledAcrossSectionsAndRevealedWithTheirShell() {
    // One more open cell at (1, 5, 1) forms a second sealed pocket, apart from the cave.
    Survey s = chunk(0, 0, TERRAIN.or(i -> x(i) == 1 && z(i) == 1 && y(i) == 5));
    int cave = s.roomAt(5, 15, 5);
    assertTrue(cave > 0);
    assertEquals(cave, s.roomAt(4, 18, 6), "one label above and below the section line");
    assertTrue(s.roomAt(1, 5, 1) > 0 && s.roomAt(1, 5, 1) != cave, "another pocket, another room");
    assertEquals(0, s.roomAt(12, 35, 12), "the shaft is outside");
    assertEquals(0, s.roomAt(3, 50, 3), "the sky is outside");

    // The lookup returns the survey only for chunk (0, 0) and null for every other chunk.
    WorldMasks wm = new WorldMasks(WORLD, MIN_Y, SECTIONS, new int[SECTIONS], (cx, cz) -> cx == 0 && cz == 0 ? s : null);
    assertTrue(wm.put(s));
    ViewerState v = new ViewerState(WORLD, MIN_Y, SECTIONS);
    // The viewer is recorded as holding only the base mask, so the expansion must add the hidden
    // cave.
    v.sent(0, 0, wm.base(0, 0).shown(), false);
    SurveyCells cells = new SurveyCells(wm.source(), MIN_Y, MIN_Y + HEIGHT);
    // The eye is at the cave floor plus 1.62, inside the cave, at the centre of column (5, 5).
    RevealSearch.Found f = RevealSearch.search(cells, 5.5, 15 + 1.62, 5.5, RevealSearch.Settings.DEFAULT);
    assertTrue(f.pairs.contains(new RevealSearch.Pair(0, 0, 0, cave)));
    // A neighbour predicate that is always false keeps the expansion to this chunk's own room.
    RevealSearch.Expansion e = RevealSearch.expand(cells, f, v, p -> false, false);
    assertTrue(revealed(e, 6, 18, 6), "the cave in the section above");
    assertTrue(revealed(e, 3, 15, 5) && revealed(e, 5, 19, 5), "its shell");
    assertFalse(revealed(e, 10, 20, 10) || revealed(e, 1, 5, 1), "nothing beyond it");

    // An edit at the cave's floor, shown to the viewer, floods the cave up into the next section.
    v.sent(0, 0, new long[][] {Cells.ALL, Cells.ALL, Cells.ALL, Cells.ALL}, false);
    // The packed cell (5, 14, 5) is the cave's floor; the search reports the cave's pair in
    // section 1 as well.
    f = RevealSearch.edited(cells, new long[] {RevealSearch.pack(5, 14, 5)}, v, 24, 2);
    assertTrue(f.pairs.contains(new RevealSearch.Pair(0, 0, 1, cave)), "an edited cell's own room is flooded");
  }

  static boolean revealed(RevealSearch.Expansion e, int x, int y, int z) {
    // A missing section key means nothing was revealed in that section.
    long[] m = e.sections.get(RevealSearch.sectionKey(x >> 4, z >> 4, (y - MIN_Y) >> 4));
    return m != null && Cells.bit(m, Cells.index(x, y, z));
  }

  @Test
  void worldMasksBuildOncePerSurveyAndIgnoreAnotherHeight() {
    Survey a = chunk(0, 0, TERRAIN);
    Survey dug = chunk(0, 0, TERRAIN.or(i -> x(i) == 10 && y(i) == 20 && z(i) == 10));
    WorldMasks wm = new WorldMasks(WORLD, MIN_Y, SECTIONS, new int[SECTIONS], (cx, cz) -> null);
    wm.put(a);
    MaskBuilder.Result first = wm.base(0, 0);
    // A second call with the same survey instance returns the cached result.
    assertSame(first, wm.base(0, 0), "built once while the survey is the same instance");
    wm.put(dug);
    assertNotSame(first, wm.base(0, 0));
    assertFalse(shown(wm.base(0, 0), 10, 20, 10), "a sealed pocket stays hidden");
    // A survey from y -64 with height 384 does not match this world's 0..63, so put refuses it.
    ChunkSurvey wrong = new Survey(WORLD, 0, 0, -64, 384, new long[384 << 2]);
    assertFalse(wm.put(wrong), "another height is ignored");
  }
}
