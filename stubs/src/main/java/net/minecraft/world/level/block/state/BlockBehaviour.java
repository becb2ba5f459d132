/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level.block.state;

import java.util.List;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/** Holder of the state base class, as on the server. */
public abstract class BlockBehaviour {
  private BlockBehaviour() {}

  /** What a block state answers about itself, all taken from its block. */
  public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
    protected BlockStateBase(Block owner, List<Property<?>> properties, List<Comparable<?>> values) {
      super(owner, properties, values);
    }

    public Block getBlock() { return owner; }
    public boolean isAir() { return owner.isAir(); }
    public FluidState getFluidState() { return owner.fluid(); }
    /** An opaque full cube: hides what is behind it and stops light. */
    public boolean canOcclude() { return owner.occludes(); }
    public boolean hasBlockEntity() { return owner.hasBlockEntity(); }
    public int getLightEmission() { return owner.lightEmission(); }
  }
}
