/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;

/** A piston retracts, moving {@link #getBlocks()}. */
public class BlockPistonRetractEvent extends BlockPistonEvent {
  private final List<Block> blocks;

  public BlockPistonRetractEvent(Block piston, List<Block> blocks) { super(piston); this.blocks = blocks; }

  public List<Block> getBlocks() { return blocks; }
}
