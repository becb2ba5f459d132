/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block-state property with its possible values, in order. */
public class Property<T extends Comparable<T>> {
  private final String name;
  private final List<T> values;

  public Property(String name, List<T> values) {
    this.name = name;
    this.values = List.copyOf(values);
  }

  public String getName() { return name; }

  public List<T> getPossibleValues() { return values; }

  @Override public String toString() { return name; }
}
