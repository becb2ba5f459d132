/* Stand-in for Vystorm Core's block service, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.blocks;

import Vystorm.vystorm_core.VystormCore;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.block.data.CraftBlockData;

/** Block helpers; {@link #states()} maps Bukkit block data to the server's block-state registry ids. */
public final class BlockService {
  private final StateTable states = new StateTable() {
    @Override
    public int id(BlockData data) {
      return Block.getId(((CraftBlockData) data).getState());
    }

    @Override
    public BlockData data(int id) {
      BlockState s = state(id);
      return s == null ? null : CraftBlockData.createData(s);
    }

    @Override
    public boolean air(int id) {
      BlockState s = state(id);
      return s != null && s.isAir();
    }

    private BlockState state(int id) {
      return id < 0 || id >= Block.BLOCK_STATE_REGISTRY.size() ? null : Block.BLOCK_STATE_REGISTRY.byId(id);
    }
  };

  public BlockService(VystormCore core) {}

  public StateTable states() {
    return states;
  }

  public void stop() {}
}
