/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** The shared properties the stand-in's blocks use. */
public final class BlockStateProperties {
  private BlockStateProperties() {}

  public static final Property<Boolean> OPEN = new Property<>("open", List.of(false, true));
  public static final Property<String> FACING = new Property<>("facing", List.of("north", "south", "west", "east"));
  public static final Property<String> HALF = new Property<>("half", List.of("lower", "upper"));
}
