/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level.block.state;

import java.util.List;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** One state of a block. States are created once per block and compared by identity. */
public class BlockState extends BlockBehaviour.BlockStateBase {
  public BlockState(Block owner, List<Property<?>> properties, List<Comparable<?>> values) {
    super(owner, properties, values);
  }

  /** The state of the same block with one property changed. */
  public <T extends Comparable<T>> BlockState setValue(Property<T> p, T value) {
    int changed = getProperties().indexOf(p);
    for (BlockState s : owner.getStateDefinition()) {
      boolean match = true;
      for (int i = 0; i < values().size(); i++) {
        if (!(i == changed ? value : values().get(i)).equals(s.values().get(i))) match = false;
      }
      if (match) return s;
    }
    throw new IllegalArgumentException(p + "=" + value + " on " + owner);
  }

  @Override public String toString() {
    StringBuilder b = new StringBuilder(owner.toString());
    if (!getProperties().isEmpty()) {
      b.append('[');
      for (int i = 0; i < getProperties().size(); i++) {
        b.append(i == 0 ? "" : ",").append(getProperties().get(i).getName()).append('=').append(values().get(i));
      }
      b.append(']');
    }
    return b.toString();
  }
}
