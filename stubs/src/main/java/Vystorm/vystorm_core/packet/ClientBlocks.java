/* Stand-in for Vystorm Core's client blocks (written for this project's tests and console; not the real Core). */
package Vystorm.vystorm_core.packet;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.world.level.block.state.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.block.data.CraftBlockData;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Blocks Core shows to one player's client only (previews, portal views), kept from what it sent:
 * another block update over the cell, the chunk sent anew or forgotten, a world change or a quit
 * ends one.
 */
public final class ClientBlocks implements ClientBlocksInterface {
  private final Map<UUID, Map<Long, BlockData>> shown = new ConcurrentHashMap<>();
  /** Set while Core writes its own block update, so the view can tell it from the server's. */
  private static final ThreadLocal<boolean[]> PLACING = ThreadLocal.withInitial(() -> new boolean[1]);

  @Override
  public Optional<BlockData> shown(Player p, int x, int y, int z) {
    Map<Long, BlockData> m = shown.get(p.getUniqueId());
    return m == null ? Optional.empty() : Optional.ofNullable(m.get(cell(x, y, z)));
  }

  /** Makes the player's client show the block at the cell, whatever the world has there. */
  public void place(Player p, int x, int y, int z, BlockData data) {
    shown.computeIfAbsent(p.getUniqueId(), k -> new ConcurrentHashMap<>()).put(cell(x, y, z), data);
    send(p, x, y, z, data);
  }

  private static void send(Player p, int x, int y, int z, BlockData data) {
    boolean[] placing = PLACING.get();
    placing[0] = true;
    try {
      ((CraftPlayer) p).getHandle().connection.send(new ClientboundBlockUpdatePacket(new BlockPos(x, y, z), ((CraftBlockData) data).getState()));
    } finally {
      placing[0] = false;
    }
  }

  /** A block update went to the client: another state than Core's own, written by someone else, ends Core's block there. */
  void sent(UUID id, int x, int y, int z, BlockState state) {
    Map<Long, BlockData> m = shown.get(id);
    if (m == null || PLACING.get()[0]) return;
    long k = cell(x, y, z);
    BlockData d = m.get(k);
    if (d != null && ((CraftBlockData) d).getState() != state) m.remove(k);
  }

  /** The client got the chunk anew or forgot it. */
  void chunk(UUID id, int cx, int cz) {
    Map<Long, BlockData> m = shown.get(id);
    if (m != null) m.keySet().removeIf(k -> (int) (k >> 38) >> 4 == cx && (int) (k << 26 >> 38) >> 4 == cz);
  }

  /** The client changed world, was reset or left. */
  void reset(UUID id) {
    shown.remove(id);
  }

  private static long cell(int x, int y, int z) {
    return (x & 0x3FFFFFFL) << 38 | (z & 0x3FFFFFFL) << 12 | y & 0xFFFL;
  }
}
