/*
 * Holds lookup tables indexed by block state id: air and fluid flags always, and four terrain
 * tables that withTerrain can attach. The terrain accessors fall back to 0, false or null when
 * those tables are absent.
 */
package at.pelnolin.vystormantixray.wire;

/**
 * Per-state-id tables: which states are air or fluid, and optionally the
 * terrain tables (kind, floor, passes, opener).
 */
public final class BlockTables {

    /** {@code true} where the state is air, indexed by state id. */
    final boolean[] air;
    /** {@code true} where the state is a fluid, indexed like {@code air}. */
    final boolean[] fluid;

    /** Bits needed for a state id, derived from the table size. */
    final int directBits;

    /** Kind of each state; {@code null} without the terrain tables. */
    final byte[] kinds;
    /** Floor flag of each state; {@code null} without the terrain tables. */
    final boolean[] floor;
    /** Passes flag of each state; {@code null} without the terrain tables. */
    final boolean[] passes;
    /** Opener flag of each state; {@code null} without the terrain tables. */
    final boolean[] opener;

    public BlockTables(boolean[] air, boolean[] fluid) {
        this(air, fluid, null, null, null, null);
    }

    private BlockTables(boolean[] air, boolean[] fluid, byte[] kinds,
                        boolean[] floor, boolean[] passes, boolean[] opener) {
        // At least two states are required, and every present table must have the same length as
        // air.
        if (air.length != fluid.length || air.length < 2) throw new IllegalArgumentException("tables of different size");
        if (kinds != null && (kinds.length != air.length || floor.length != air.length
            || passes.length != air.length || opener.length != air.length))
            throw new IllegalArgumentException("terrain tables of another size");
        this.air = air;
        this.fluid = fluid;
        // Bit length of the largest id, length - 1: 1000 states give ids up to 999, which need 10
        // bits, and 1025 states need 11.
        this.directBits = 32 - Integer.numberOfLeadingZeros(air.length - 1);
        this.kinds = kinds;
        this.floor = floor;
        this.passes = passes;
        this.opener = opener;
    }

    /**The same tables with the terrain tables attached. The arrays are copied.*/
    public BlockTables withTerrain(byte[] kinds, boolean[] floor, boolean[] passes, boolean[] opener) {
        // Only the terrain arrays are copied; air and fluid are shared with this instance, just as
        // the public constructor keeps the arrays it is given.
        return new BlockTables(air, fluid, kinds.clone(), floor.clone(), passes.clone(), opener.clone());
    }

    public boolean hasTerrain() { return kinds != null; }

    public int size() { return air.length; }

    /**
     * No bounds check, so an id outside 0..size()-1 throws ArrayIndexOutOfBoundsException.
     */
    public boolean air(int id) { return air[id]; }
    public boolean fluid(int id) { return fluid[id]; }
    public int directBits() { return directBits; }

    /**0 without the terrain tables.*/
    public byte kind(int id) { return kinds == null ? (byte) 0 : kinds[id]; }
    public boolean floor(int id) { return floor != null && floor[id]; }
    /**
     * Unlike the other lookups, opener returns false for an id out of range instead of throwing.
     */
    public boolean opener(int id) { return opener != null && id >= 0 && id < opener.length && opener[id]; }
    /**
     * The array itself, not a copy, and null without the terrain tables.
     */
    public boolean[] passes() { return passes; }
}
