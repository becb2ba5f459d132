/* Stand-in for Vystorm Core's block-state table, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.blocks;

import org.bukkit.block.data.BlockData;

/** Core's numbering of block states (here the server's own state ids). */
public interface StateTable {
  int id(BlockData data);

  /** The state for an id, or null for an unknown id. */
  BlockData data(int id);

  boolean air(int id);
}
