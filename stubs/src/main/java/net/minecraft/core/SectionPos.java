/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.core;

/** A section position in section coordinates; {@link #asLong} packs x 22, z 22, y 20 bits. */
public class SectionPos extends Vec3i {
  private SectionPos(int x, int y, int z) { super(x, y, z); }

  public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }

  public static SectionPos of(long packed) {
    return new SectionPos((int) (packed >> 42), (int) (packed << 44 >> 44), (int) (packed << 22 >> 42));
  }

  public int x() { return getX(); }
  public int y() { return getY(); }
  public int z() { return getZ(); }

  public long asLong() {
    return ((long) getX() & 0x3FFFFF) << 42 | ((long) getZ() & 0x3FFFFF) << 20 | (getY() & 0xFFFFF);
  }
}
