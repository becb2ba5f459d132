/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.core;

/** A block position; {@link #asLong} packs it as the protocol does (x 26 bits, z 26 bits, y 12 bits). */
public class BlockPos extends Vec3i {
  public BlockPos(int x, int y, int z) { super(x, y, z); }

  public long asLong() {
    return ((long) getX() & 0x3FFFFFF) << 38 | ((long) getZ() & 0x3FFFFFF) << 12 | (getY() & 0xFFF);
  }

  public static BlockPos of(long packed) {
    return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
  }
}
