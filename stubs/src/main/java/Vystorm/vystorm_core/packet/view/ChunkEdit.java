/* Stand-in for Vystorm Core's packet view (written for this project's tests and console; not the real Core). */
package Vystorm.vystorm_core.packet.view;

import java.util.UUID;

/** One chunk packet being edited for one viewer. */
public interface ChunkEdit {

  UUID world();

  int chunkX();

  int chunkZ();

  int minY();

  int sections();

  /** The section at a relative index, 0 the lowest. */
  SectionEdit section(int relIndex);

  /** Per column (z<<4|x) the absolute y one above the highest block, the maximum over the packet's heightmaps. */
  int[] heightmapTops();
}
