/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** An entity in a level: network id, UUID, position and type (e.g. {@code minecraft:bat}). */
public class Entity {
  private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
  private final int id = NEXT_ID.getAndIncrement();
  private final UUID uuid;
  private final String type;
  private volatile double x, y, z;

  public Entity(String type, UUID uuid, double x, double y, double z) {
    this.type = type;
    this.uuid = uuid;
    setPos(x, y, z);
  }

  public int getId() { return id; }
  public UUID getUUID() { return uuid; }
  public String type() { return type; }
  public double getX() { return x; }
  public double getY() { return y; }
  public double getZ() { return z; }

  public void setPos(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  @Override public String toString() { return type + "#" + id + " at " + x + " " + y + " " + z; }
}
