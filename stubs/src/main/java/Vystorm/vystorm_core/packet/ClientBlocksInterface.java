/* Stand-in for Vystorm Core's packet view (written for this project's tests and console; not the real Core). */
package Vystorm.vystorm_core.packet;

import java.util.Optional;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/** Client-only blocks Core has made players' clients show. */
public interface ClientBlocksInterface {

  /** The client-only block Core placed for this player at the cell, or empty. */
  Optional<BlockData> shown(Player p, int x, int y, int z);
}
