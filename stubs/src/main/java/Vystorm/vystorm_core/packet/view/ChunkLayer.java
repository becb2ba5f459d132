/* Stand-in for Vystorm Core's packet view (written for this project's tests and console; not the real Core). */
package Vystorm.vystorm_core.packet.view;

import java.util.UUID;
import org.bukkit.entity.Player;

/** The callbacks of a layer mounted on the packet view; coordinates are absolute block coordinates. */
public interface ChunkLayer {

  /** The answer of hiddenCells for "cannot say"; compared by identity. */
  long[] UNKNOWN = new long[0];

  boolean interested(ViewerRef v, UUID world, int cx, int cz);

  Readiness ready(ViewerRef v, UUID world, int cx, int cz);

  /** Called once when the view starts holding a chunk. */
  void held(ViewerRef v, UUID world, int cx, int cz);

  void apply(ViewerRef v, ChunkEdit edit);

  /** Asked inside the write of a single block update, on the writing thread; true drops it. */
  boolean hides(ViewerRef v, UUID world, int x, int y, int z);

  /** For a section update (absolute sectionY): null nothing hidden, bits of hidden cells, or UNKNOWN. */
  long[] hiddenCells(ViewerRef v, UUID world, int cx, int sectionY, int cz);

  boolean drop(ViewerRef v, ObjectPacket p);

  void clientWorld(ViewerRef v, UUID world, int minY, int sections);

  void clientReset(ViewerRef v);

  void forgotten(ViewerRef v, UUID world, int cx, int cz);

  void notAttached(ViewerRef v, Player p, String why);

  void stopped(String why);
}
