/*
 * Classifies blocks by name into five terrain kinds, then uses those kinds to find, for each
 * column of a 16x16 chunk, the surface, the ground and the highest solid cell. It then smooths
 * those heights and builds a mask of the space under tree canopies. The order of use is: kind
 * fills a kinds table indexed by block id, scan reads a Sections view to get raw Columns, settle
 * corrects them against the surrounding ground, and trees adds the canopy space to an existing
 * per-section mask. Heights count cells from the bottom of the chunk and sit one above the block
 * they record, so they act as exclusive upper bounds.
 */
package at.pelnolin.vystormantixray.mask;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

public final class Terrain {

    /**
     * Kind codes returned by kind; scan and settle compare against them, so the kinds table given
     * to scan must hold exactly these values.
     */
    public static final byte OPEN   = 0;
    public static final byte TREE   = 1;
    public static final byte GROUND = 2;
    public static final byte BUILT  = 3;
    public static final byte LEAF   = 4;

    private Terrain() {}

    private static final Set<String> TREE_NAMES = Set.of(
            "mushroom_stem",
            "bee_nest",
            "creaking_heart",
            "mangrove_roots",
            "muddy_mangrove_roots");

    private static final Set<String> LEAF_NAMES = Set.of(
            "brown_mushroom_block",
            "red_mushroom_block",
            "nether_wart_block",
            "warped_wart_block",
            "shroomlight");

    private static final Set<String> GROUND_NAMES = Set.of(
            "stone", "deepslate", "granite", "diorite", "andesite", "tuff", "calcite",
            "dripstone_block", "grass_block", "dirt", "coarse_dirt", "rooted_dirt",
            "podzol", "mycelium", "dirt_path", "farmland", "mud", "clay", "sand",
            "red_sand", "suspicious_sand", "gravel", "suspicious_gravel", "sandstone",
            "red_sandstone", "terracotta", "snow_block", "powder_snow", "packed_ice",
            "blue_ice", "moss_block", "pale_moss_block", "amethyst_block", "budding_amethyst",
            "smooth_basalt", "basalt", "blackstone", "netherrack", "soul_sand", "soul_soil",
            "magma_block", "end_stone", "bedrock", "sculk", "sculk_catalyst",
            "raw_iron_block", "raw_copper_block", "ancient_debris");

    /**
     * Tests the lower-cased, namespace-free name in a fixed priority. Air is always OPEN. Leaves
     * and the listed leaf-like blocks are LEAF, and tree parts are TREE, even when they do not
     * occlude. Any other non-occluding block is OPEN, and only occluding blocks can be GROUND or
     * BUILT. For example, "minecraft:Oak_Leaves" becomes "oak_leaves" and returns LEAF whatever
     * occluding is.
     */
    public static byte kind(String name, boolean air, boolean occluding) {
        if (air) return OPEN;
        String n = name.toLowerCase(Locale.ROOT);
        int colon = n.indexOf(':');
        if (colon >= 0) n = n.substring(colon + 1);
        if (n.endsWith("_leaves") || LEAF_NAMES.contains(n)) return LEAF;
        if (isTree(n)) return TREE;
        if (!occluding) return OPEN;
        if (isGround(n)) return GROUND;
        return BUILT;
    }

    /**
     * Expects a name that is already lower-cased and stripped of its namespace. Stripped logs and
     * wood are excluded, so kind classes them as BUILT or OPEN; pumpkin and melon stems are
     * excluded from the _stem rule.
     */
    static boolean isTree(String n) {
        if (n.startsWith("stripped_")) return false;
        return n.endsWith("_log")
                || n.endsWith("_wood")
                || n.endsWith("_hyphae")
                || (n.endsWith("_stem") && !n.endsWith("pumpkin_stem") && !n.endsWith("melon_stem"))
                || TREE_NAMES.contains(n);
    }

    /**
     * Expects a stripped, lower-cased name. Any ore, nylium or infested block counts as ground, as
     * does coloured terracotta, but glazed terracotta does not.
     */
    static boolean isGround(String n) {
        if (GROUND_NAMES.contains(n)) return true;
        if (n.endsWith("_ore") || n.endsWith("_nylium") || n.startsWith("infested_")) return true;
        return n.endsWith("_terracotta") && !n.contains("glazed");
    }

    /**
     * Strips the namespace itself, so full ids are accepted. Several groups match by substring, so
     * any name containing, for example, "copper" or "gold" counts.
     */
    public static boolean isValuable(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        int colon = n.indexOf(':');
        if (colon >= 0) n = n.substring(colon + 1);
        return n.endsWith("_ore")
                || n.equals("ancient_debris")
                || n.startsWith("raw_")
                || n.startsWith("infested_")
                || n.contains("diamond") || n.contains("emerald") || n.contains("gold")
                || n.contains("netherite") || n.contains("lapis") || n.equals("redstone_block")
                || n.equals("iron_block") || n.equals("coal_block") || n.contains("amethyst")
                || n.equals("tnt") || n.equals("spawner") || n.equals("trial_spawner")
                || n.equals("reinforced_deepslate") || n.equals("bedrock")
                || n.contains("command_block") || n.equals("barrier")
                || n.equals("structure_block") || n.equals("jigsaw")
                || n.contains("copper") || n.contains("obsidian")
                || n.contains("quartz") || n.equals("respawn_anchor")
                || n.equals("redstone_lamp") || n.equals("observer")
                || n.contains("sponge") || n.equals("target")
                || n.equals("note_block") || n.equals("crafter")
                || n.contains("shulker") || n.equals("sculk_catalyst")
                || n.equals("lodestone");
    }

    /**
     * Block access for scan. uniform returns a kinds index when the whole section is one block and
     * a negative value otherwise. ids returns indices into the kinds table, laid out as (ly << 8)
     * | column.
     */
    public interface Sections {
        int uniform(int sec);
        int[] ids(int section);
    }

    // How far a leafy top may sit below the surrounding ground before the roof is used instead.
    static final int TREE_SLACK   = 6;
    // Allowed ground relief; also the spread below which a chunk counts as flat.
    static final int GROUND_SLACK = 3;

    static final int PAVING = 2;

    // Lowest and highest bit of each 16-bit row inside a 64-bit word.
    private static final long LANE_LOW  = 0x0001_0001_0001_0001L;
    private static final long LANE_HIGH = 0x8000_8000_8000_8000L;

    /**
     * Per-column results for 256 columns indexed (z << 4) | x. top is the first non-open cell that
     * is neither leaf nor tree, ground is the first GROUND cell, roof is the first non-open cell,
     * and leafy marks a leaf seen above top. A value that was never found stays 0.
     */
    public record Columns(int[] top, int[] ground, int[] roof, boolean[] leafy) {

        /**
         * Lowest ground height over all columns; any column without ground contributes 0.
         */
        public int minGround() {
            int m = Integer.MAX_VALUE;
            for (int g : ground) m = Math.min(m, g);
            return m;
        }

        /**
         * Converts the relative tops to world heights; a top of 5 with minY -64 gives -59.
         */
        public int[] topsAbsolute(int minY) {
            int[] out = new int[256];
            for (int i = 0; i < 256; i++) out[i] = minY + top[i];
            return out;
        }
    }

    /**
     * Walks sections from the top down, and inside a mixed section each column from ly 15 down, so
     * the first hits are always the highest. left counts the columns still lacking ground and
     * stops the walk once none remain. A column is never updated again after its ground is found.
     * Example: stone at section 2, ly 5 gives cell 2*16 + 5 + 1 = 38.
     */
    public static Columns scan(Sections s, int sections, byte[] kinds) {
        int[]     top     = new int[256];
        int[]     ground  = new int[256];
        int[]     roof    = new int[256];
        boolean[] topDone = new boolean[256];
        boolean[] groundDone = new boolean[256];
        boolean[] roofDone   = new boolean[256];
        boolean[] leafy      = new boolean[256];
        int       left    = 256;

        for (int sec = sections - 1; sec >= 0 && left > 0; sec--) {
            int u = s.uniform(sec);
            if (u >= 0) {
                // Whole section is one block: apply it to every unfinished column at once.
                byte k = kinds[u];
                // An all-air section changes no column, so it is skipped outright.
                if (k == OPEN) continue;
                // The highest block of a uniform section sits at ly 15, so its cell height is the
                // top of the section.
                int y = sec * 16 + 16;
                for (int c = 0; c < 256; c++) {
                    if (groundDone[c]) continue;
                    if (!roofDone[c]) { roofDone[c] = true; roof[c] = y; }
                    if (k == LEAF) {
                        // Leaves mark the column leafy only while no top has been found. They
                        // never set top or ground, so the scan keeps going below the canopy.
                        if (!topDone[c]) leafy[c] = true;
                        continue;
                    }
                    // Tree blocks set only roof; the trunk is passed through, so top lands on
                    // whatever the tree stands on.
                    if (k == TREE) continue;
                    if (!topDone[c]) { topDone[c] = true; top[c] = y; }
                    if (k == GROUND) {
                        groundDone[c] = true;
                        ground[c] = y;
                        left--;
                    }
                }
                continue;
            }
            int[] ids = s.ids(sec);
            for (int c = 0; c < 256; c++) {
                if (groundDone[c]) continue;
                for (int ly = 15; ly >= 0; ly--) {
                    byte k = kinds[ids[(ly << 8) | c]];
                    if (k == OPEN) continue;
                    int cell = sec * 16 + ly + 1;
                    if (!roofDone[c]) { roofDone[c] = true; roof[c] = cell; }
                    if (k == LEAF) {
                        if (!topDone[c]) leafy[c] = true;
                        continue;
                    }
                    if (k == TREE) continue;
                    if (!topDone[c]) { topDone[c] = true; top[c] = cell; }
                    if (k == GROUND) {
                        groundDone[c] = true;
                        ground[c] = cell;
                        left--;
                        // Ground found: the rest of this section is skipped for the column, and
                        // later sections skip it through groundDone.
                        break;
                    }
                }
            }
        }
        return new Columns(top, ground, roof, leafy);
    }

    /**
     * Returns new top and ground arrays and leaves raw untouched, sharing its roof and leafy
     * arrays. near is the local ground reference: the chunk minimum when the ground spread is
     * within GROUND_SLACK, otherwise the per-column value from around. Example: with near 70 and
     * raw ground 60, ground becomes max(60, 67) = 67.
     */
    public static Columns settle(Columns raw) {
        int[] g  = raw.ground();
        int[] top = raw.top().clone();
        int[] ground = g.clone();
        int minAll = Integer.MAX_VALUE, maxAll = Integer.MIN_VALUE;
        for (int v : g) { minAll = Math.min(minAll, v); maxAll = Math.max(maxAll, v); }
        boolean flat = maxAll - minAll <= GROUND_SLACK;
        int[] around = flat ? null : around(g);
        for (int c = 0; c < 256; c++) {
            int near = flat ? minAll : around[c];
            // Because roof is set at or above top, top becomes roof here. Only canopy columns
            // lying close to the surrounding ground keep a top below the leaves.
            if (!raw.leafy()[c] || top[c] < near - TREE_SLACK) {
                top[c] = Math.max(top[c], raw.roof()[c]);
            }
            ground[c] = Math.max(ground[c], near - GROUND_SLACK);
            // A surface no more than two cells above near also becomes the ground, so low
            // structures sit on the ground line.
            if (raw.top()[c] <= near + PAVING) ground[c] = Math.max(ground[c], raw.top()[c]);
        }
        return new Columns(top, ground, raw.roof(), raw.leafy());
    }

    /**
     * Computes a 9x9 windowed maximum of ground, clamped at the chunk edges, as a pass along x
     * followed by a pass along z. Columns within 3 of that maximum keep their own height. Lower
     * ones, such as pits, take the median of 25 samples on a step-2 grid, where clamping repeats
     * edge values. Example: a height of 60 under a window maximum of 70 fails 60 >= 67 and gets
     * buf[12].
     */
    static int[] around(int[] g) {
        int[] rowMax = new int[256], winMax = new int[256], out = new int[256];
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                int m = Integer.MIN_VALUE;
                for (int dx = Math.max(0, x - 4); dx <= Math.min(15, x + 4); dx++) m = Math.max(m, g[(z << 4) | dx]);
                rowMax[(z << 4) | x] = m;
            }
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                int m = Integer.MIN_VALUE;
                for (int dz = Math.max(0, z - 4); dz <= Math.min(15, z + 4); dz++) m = Math.max(m, rowMax[(dz << 4) | x]);
                winMax[(z << 4) | x] = m;
            }
        int[] buf = new int[25];
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                int c = (z << 4) | x;
                if (g[c] >= winMax[c] - 3) { out[c] = g[c]; continue; }
                // Well below the local maximum: take the median of a sparse 5x5 sample.
                int n = 0;
                for (int dz = -4; dz <= 4; dz += 2)
                    for (int dx = -4; dx <= 4; dx += 2) {
                        int xx = Math.max(0, Math.min(15, x + dx));
                        int zz = Math.max(0, Math.min(15, z + dz));
                        buf[n++] = g[(zz << 4) | xx];
                    }
                Arrays.sort(buf, 0, n);
                out[c] = buf[n / 2];
            }
        return out;
    }

    /**
     * For each column, marks the cells from top up to, but not including, roof. It grows that set
     * by one face-adjacent cell and ORs it into shown, section by section. If no column has top
     * below roof, the same shown array is returned. Otherwise out is a shallow copy in which only
     * sections touching the region get new arrays.
     */
    public static long[][] trees(long[][] shown, int[] top, int[] roof) {
        int sections = shown.length;
        int lo = Integer.MAX_VALUE, hi = -1;
        for (int c = 0; c < 256; c++) {
            if (top[c] >= roof[c]) continue;
            lo = Math.min(lo, top[c]);
            hi = Math.max(hi, roof[c]);
        }
        if (hi < 0) return shown;

        long[][] region = new long[sections][];
        for (int y = lo; y < hi; y++) {
            int sec = y >> 4;
            // Heights past the last section have nowhere to be stored, so marking stops there.
            if (sec >= sections) break;
            long[] w = region[sec];
            if (w == null) region[sec] = w = new long[Cells.WORDS];
            int ly = y & 15;
            for (int c = 0; c < 256; c++) {
                if (y < top[c] || y >= roof[c]) continue;
                int k = (ly << 8) | c;
                w[k >>> 6] |= 1L << (k & 63);
            }
        }

        // Dilate the region by one cell in every direction and add it to the shown mask.
        long[][] out = shown.clone();
        for (int sec = 0; sec < sections; sec++) {
            long[] below = sec > 0 ? region[sec - 1] : null;
            long[] here  = region[sec];
            long[] above = sec + 1 < sections ? region[sec + 1] : null;
            if (here == null && below == null && above == null) continue;
            long[] d = new long[Cells.WORDS];
            // Word i holds z rows 4*(i & 3) to 4*(i & 3)+3 of layer i >> 2, one 16-bit lane per z
            // with x as the bit. A shift by 1 moves one x within a lane, and a shift by 16 moves
            // one z within the word.
            for (int i = 0; i < Cells.WORDS; i++) {
                long w = here == null ? 0 : here[i];
                long acc = w;
                if (w != 0) {
                    acc |= (w << 1) & ~LANE_LOW;
                    acc |= (w >>> 1) & ~LANE_HIGH;
                    acc |= w << 16;
                    acc |= w >>> 16;
                }
                if (here != null) {
                    // Across word boundaries, the neighbouring word's top lane supplies z-1 and
                    // its bottom lane supplies z+1 within the same layer. Words i-4 and i+4 are
                    // the layers below and above.
                    if ((i & 3) != 0) acc |= here[i - 1] >>> 48;
                    if ((i & 3) != 3) acc |= here[i + 1] << 48;
                    if (i >= 4)  acc |= here[i - 4];
                    if (i < 60)  acc |= here[i + 4];
                }
                // Layers 0 and 15 take their vertical neighbour from words 60 to 63 of the section
                // below or words 0 to 3 of the section above.
                if (i < 4 && below != null)  acc |= below[i + 60];
                if (i >= 60 && above != null) acc |= above[i - 60];
                d[i] = acc;
            }
            out[sec] = Cells.or(shown[sec], d);
        }
        return out;
    }
}
