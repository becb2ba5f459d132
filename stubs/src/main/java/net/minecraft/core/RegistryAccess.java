/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.core;

/** The registries a registry-aware buffer carries; the stand-in's only registry is the block-state table. */
public class RegistryAccess {
  public IdMapper<net.minecraft.world.level.block.state.BlockState> blockStates() {
    return net.minecraft.world.level.block.Block.BLOCK_STATE_REGISTRY;
  }
}
