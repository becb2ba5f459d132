/*
 * Adapts a ChunkEdit to Terrain.Sections: uniform asks the edit directly, and ids fills a
 * 4096-entry array for a section the first time it is asked for and caches it.
 */
package at.pelnolin.vystormantixray.wire;

import Vystorm.vystorm_core.packet.view.ChunkEdit;

import at.pelnolin.vystormantixray.mask.Terrain;

/**The sections of one core edit as {@link Terrain} reads them. A section's id
 * array is copied only when first asked for.*/
public final class CoreSections implements Terrain.Sections {

    private final ChunkEdit edit;
    private final int[][] ids;

    public CoreSections(ChunkEdit edit) {
        this.edit = edit;
        this.ids = new int[edit.sections()][];
    }

    @Override public int uniform(int sec) { return edit.section(sec).uniform(); }

    /** The real ids of a section, copied once and cached. */
    @Override public int[] ids(int sec) {
        int[] d = ids[sec];
        if (d == null) {
            // The cached array goes to every caller, so a write into it would be seen by later
            // reads.
            d = new int[4096];
            edit.section(sec).copyRealTo(d);
            ids[sec] = d;
        }
        return d;
    }

    /**Scans all sections and settles the result into columns.*/
    public Terrain.Columns columns(BlockTables t) {
        // Scans as many sections as the edit reported at construction, using the kind table, which
        // is null unless terrain tables were attached.
        return Terrain.settle(Terrain.scan(this, ids.length, t.kinds));
    }
}
