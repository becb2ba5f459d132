/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

/** A position in a world with a facing (yaw and pitch in degrees). */
public class Location implements Cloneable {
  private World world;
  private double x, y, z;
  private float yaw, pitch;

  public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }

  public Location(World world, double x, double y, double z, float yaw, float pitch) {
    this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
  }

  public World getWorld() { return world; }
  public double getX() { return x; }
  public double getY() { return y; }
  public double getZ() { return z; }
  public float getYaw() { return yaw; }
  public float getPitch() { return pitch; }
  public int getBlockX() { return (int) Math.floor(x); }
  public int getBlockY() { return (int) Math.floor(y); }
  public int getBlockZ() { return (int) Math.floor(z); }
  public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }
  public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }

  /** The unit vector the facing points along (yaw 0 = +z, pitch 90 = down). */
  public Vector getDirection() {
    double r = Math.toRadians(yaw), p = Math.toRadians(pitch), xz = Math.cos(p);
    return new Vector(-xz * Math.sin(r), -Math.sin(p), xz * Math.cos(r));
  }

  @Override public Location clone() {
    try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
  }

  @Override public boolean equals(Object o) {
    return o instanceof Location l && l.world == world && l.x == x && l.y == y && l.z == z && l.yaw == yaw && l.pitch == pitch;
  }

  @Override public int hashCode() { return java.util.Objects.hash(world, x, y, z, yaw, pitch); }

  @Override public String toString() {
    return String.format(java.util.Locale.ROOT, "%s %.2f %.2f %.2f yaw %.1f pitch %.1f",
        world == null ? "?" : world.getName(), x, y, z, yaw, pitch);
  }
}
