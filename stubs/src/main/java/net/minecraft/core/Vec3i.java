/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.core;

/** An integer position; equal by value. */
public class Vec3i {
  private final int x, y, z;

  public Vec3i(int x, int y, int z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public int getX() { return x; }
  public int getY() { return y; }
  public int getZ() { return z; }

  @Override public boolean equals(Object o) {
    return o instanceof Vec3i v && v.getClass() == getClass() && v.x == x && v.y == y && v.z == z;
  }

  @Override public int hashCode() { return (y + z * 31) * 31 + x; }

  @Override public String toString() { return getClass().getSimpleName() + "{" + x + ", " + y + ", " + z + "}"; }
}
