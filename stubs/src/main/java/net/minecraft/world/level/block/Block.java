/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/** A block type with its states; every state gets the next dense id in {@link #BLOCK_STATE_REGISTRY}. */
public class Block {
  /** All block states by id; AIR's only state is id 0. */
  public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
  private static final Map<String, Block> BY_NAME = new LinkedHashMap<>();

  static {
    Blocks.init();
  }

  private final String name;
  private final boolean air, occludes, blockEntity;
  private final int light;
  private final FluidState fluid;
  private final List<BlockState> states = new ArrayList<>();

  /**
   * @param name path of the block's id, e.g. {@code stone}
   * @param occludes an opaque full cube
   */
  Block(String name, boolean occludes, int light, FluidState fluid, boolean blockEntity, List<Property<?>> props) {
    this.name = name;
    this.air = name.equals("air");
    this.occludes = occludes;
    this.light = light;
    this.fluid = fluid;
    this.blockEntity = blockEntity;
    List<List<Comparable<?>>> combos = new ArrayList<>(List.of(List.of()));
    for (Property<?> p : props) {
      List<List<Comparable<?>>> next = new ArrayList<>();
      for (List<Comparable<?>> c : combos) {
        for (Comparable<?> v : p.getPossibleValues()) {
          List<Comparable<?>> l = new ArrayList<>(c);
          l.add(v);
          next.add(l);
        }
      }
      combos = next;
    }
    for (List<Comparable<?>> c : combos) {
      BlockState s = new BlockState(this, List.copyOf(props), c);
      states.add(s);
      BLOCK_STATE_REGISTRY.add(s);
    }
    BY_NAME.put(name, this);
  }

  public static int getId(BlockState state) { return BLOCK_STATE_REGISTRY.getId(state); }

  public static BlockState stateById(int id) { return BLOCK_STATE_REGISTRY.byId(id); }

  /** The block whose id path is this name, or null. */
  public static Block byName(String name) { return BY_NAME.get(name); }

  public static Collection<Block> all() { return Collections.unmodifiableCollection(BY_NAME.values()); }

  /** The first state: every property at its first value. */
  public BlockState defaultBlockState() { return states.get(0); }

  public List<BlockState> getStateDefinition() { return Collections.unmodifiableList(states); }

  /** The id path, e.g. {@code stone}. */
  public String name() { return name; }

  public boolean isAir() { return air; }
  public boolean occludes() { return occludes; }
  public int lightEmission() { return light; }
  public FluidState fluid() { return fluid; }
  public boolean hasBlockEntity() { return blockEntity; }

  @Override public String toString() { return "minecraft:" + name; }
}
