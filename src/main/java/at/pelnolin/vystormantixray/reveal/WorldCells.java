/*
 * Describes the world as cells that are open or closed within a y range, with a room number for
 * each open cell. withOpen wraps a view so that one extra cell reads as open.
 */
package at.pelnolin.vystormantixray.reveal;

public interface WorldCells {
    int UNKNOWN = -1;

    int minY();
    int maxY();

    boolean open(int x, int y, int z);

    int room(int x, int y, int z);

    default WorldCells withOpen(int ox, int oy, int oz) {
        WorldCells base = this;
        return new WorldCells() {
            @Override public int minY() { return base.minY(); }
            @Override public int maxY() { return base.maxY(); }
            @Override public boolean open(int x, int y, int z) {
                return (x == ox && y == oy && z == oz) || base.open(x, y, z);
            }
            @Override public int room(int x, int y, int z) {
                // The forced cell keeps its base room only if base already has it open; otherwise
                // it gets UNKNOWN.
                if (x == ox && y == oy && z == oz) return base.open(x, y, z) ? base.room(x, y, z) : UNKNOWN;
                return base.room(x, y, z);
            }
        };
    }
}
