/* Stand-in for Vystorm Core's edit event, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.blocks;

import java.util.UUID;
import org.bukkit.World;
import org.bukkit.event.Event;

/** One chunk's part of a block edit made through Core, fired on the main thread. */
public class BlocksEditedEvent extends Event {
  private final EditedChunk chunk;

  public BlocksEditedEvent(EditedChunk chunk) {
    this.chunk = chunk;
  }

  public EditedChunk chunk() { return chunk; }

  /** The edited cells of one chunk, absolute coordinates; cells holds x, y, z per cell. */
  public record EditedChunk(World world, int chunkX, int chunkZ, UUID editId, int[] cells) {
    public int size() { return cells.length / 3; }
    public int x(int i) { return cells[3 * i]; }
    public int y(int i) { return cells[3 * i + 1]; }
    public int z(int i) { return cells[3 * i + 2]; }
  }
}
