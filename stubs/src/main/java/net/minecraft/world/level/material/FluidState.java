/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level.material;

/** The fluid in a block state: none, water or lava. */
public final class FluidState {
  public static final FluidState EMPTY = new FluidState("empty"), WATER = new FluidState("water"), LAVA = new FluidState("lava");
  private final String name;

  private FluidState(String name) { this.name = name; }

  public boolean isEmpty() { return this == EMPTY; }

  @Override public String toString() { return name; }
}
