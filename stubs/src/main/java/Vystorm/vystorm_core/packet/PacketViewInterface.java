/* Stand-in for Vystorm Core's packet view (written for this project's tests and console; not the real Core). */
package Vystorm.vystorm_core.packet;

import Vystorm.vystorm_core.packet.view.ChunkLayer;
import Vystorm.vystorm_core.packet.view.LayerSpec;
import Vystorm.vystorm_core.packet.view.ViewLayer;
import Vystorm.vystorm_core.packet.view.ViewStats;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Core's view of the packets each player is sent, with layers that edit or drop them. */
public interface PacketViewInterface {

  boolean supported();

  Optional<String> unsupportedReason();

  /** Mounts a layer; throws when the view refuses it. */
  ViewLayer register(Plugin owner, LayerSpec spec, ChunkLayer layer);

  /** Keys of the chunks the player's client holds (sent and not forgotten). */
  Set<Long> heldChunks(Player p);

  /** Sends those chunks again through the layers; returns how many were sent. */
  int resend(Player p, List<Long> chunkKeys);

  ViewStats stats();

  /** The server's global block-state id of a block. */
  int wireId(BlockData data);
}
