/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.util;

/** A 3-component vector. */
public class Vector {
  private final double x, y, z;

  public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

  public double getX() { return x; }
  public double getY() { return y; }
  public double getZ() { return z; }

  @Override public String toString() { return x + "," + y + "," + z; }
}
