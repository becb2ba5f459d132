/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level.block.state;

import java.util.List;
import net.minecraft.world.level.block.state.properties.Property;

/** A state of an owner: one value per property of the owner. */
public abstract class StateHolder<O, S> {
  protected final O owner;
  private final List<Property<?>> properties;
  private final List<Comparable<?>> values;

  protected StateHolder(O owner, List<Property<?>> properties, List<Comparable<?>> values) {
    this.owner = owner;
    this.properties = properties;
    this.values = List.copyOf(values);
  }

  public boolean hasProperty(Property<?> p) { return properties.contains(p); }

  /** The value of a property of this state; throws for a property the owner does not have. */
  @SuppressWarnings("unchecked")
  public <T extends Comparable<T>> T getValue(Property<T> p) {
    int i = properties.indexOf(p);
    if (i < 0) throw new IllegalArgumentException("no property " + p + " on " + owner);
    return (T) values.get(i);
  }

  public List<Property<?>> getProperties() { return properties; }

  List<Comparable<?>> values() { return values; }
}
