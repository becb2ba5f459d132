/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Generates chunks from a seed, the same for the same seed and chunk. The overworld has hills of grass over dirt
 * over stone, deepslate below y 0, bedrock at the bottom, a sea level, noise caves (some open to the surface, lava
 * at the bottom), ore veins, and in caves and on the surface a few torches, chests, doors, bats and pigs. The
 * nether has a bedrock floor and roof, netherrack with open caverns, a lava sea, glowstone and nether ores.
 */
public final class WorldGen {
  /** Water fills open cells up to this height in the overworld. */
  public static final int SEA_LEVEL = 62;
  private static final int NETHER_ROOF = 127, LAVA_SEA = 31;
  private final long seed;
  private final boolean nether;

  public WorldGen(long seed, boolean nether) {
    this.seed = seed;
    this.nether = nether;
  }

  /** Fills a new chunk and returns the entities that live in it. */
  public List<Entity> generate(LevelChunk c) {
    int minY = c.level().minY(), h = c.level().height();
    SplittableRandom rnd = new SplittableRandom(hash(seed, c.chunkX(), 7, c.chunkZ()));
    List<Entity> entities = new ArrayList<>();
    // Cave noise, sampled every 4 blocks and interpolated in between.
    int gy = h / 4 + 1;
    double[][] field = new double[3][25 * gy];
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {
        for (int k = 0; k < gy; k++) {
          double x = c.chunkX() * 16 + i * 4, y = minY + k * 4, z = c.chunkZ() * 16 + j * 4;
          int g = (k * 5 + j) * 5 + i;
          if (nether) {
            field[0][g] = noise(x / 32, y / 16, z / 32, 11) + 0.5 * noise(x / 12, y / 8, z / 12, 12);
          } else {
            field[0][g] = noise(x / 28, y / 14, z / 28, 1);
            field[1][g] = noise(x / 28, y / 14, z / 28, 2);
            field[2][g] = noise(x / 40, y / 18, z / 40, 3);
          }
        }
      }
    }
    double[][] col = new double[3][gy];
    for (int x = 0; x < 16; x++) {
      for (int z = 0; z < 16; z++) {
        int wx = c.chunkX() * 16 + x, wz = c.chunkZ() * 16 + z;
        int surface = nether ? NETHER_ROOF : surface(wx, wz);
        for (int f = 0; f < 3; f++) {
          for (int k = 0; k < gy; k++) col[f][k] = bilinear(field[f], x, z, k);
        }
        for (int y = minY; y < minY + h && y <= Math.max(surface, SEA_LEVEL); y++) {
          int ly = y - minY;
          BlockState s = nether ? netherBlock(rnd, y, at(col[0], ly))
              : overworldBlock(rnd, y, surface, minY, at(col[0], ly), at(col[1], ly), at(col[2], ly));
          if (!s.isAir()) c.setBlockState(wx, y, wz, s);
        }
      }
    }
    if (nether) {
      vein(c, rnd, Blocks.NETHER_QUARTZ_ORE, 14, 10, 117, 7);
      vein(c, rnd, Blocks.NETHER_GOLD_ORE, 8, 10, 117, 5);
      vein(c, rnd, Blocks.ANCIENT_DEBRIS, 1, 8, 22, 2);
      for (int i = 0; i < 3; i++) glowstone(c, rnd);
    } else {
      vein(c, rnd, Blocks.COAL_ORE, 16, 0, 128, 8);
      vein(c, rnd, Blocks.IRON_ORE, 12, -24, 64, 6);
      vein(c, rnd, Blocks.GOLD_ORE, 4, -64, 32, 5);
      vein(c, rnd, Blocks.REDSTONE_ORE, 6, -64, 16, 6);
      vein(c, rnd, Blocks.DIAMOND_ORE, 4, -64, 16, 4);
      vein(c, rnd, Blocks.EMERALD_ORE, 2, -16, 100, 1);
      decorate(c, rnd, entities);
    }
    return entities;
  }

  /** The height of the grass (or sand) at a column of the overworld. */
  public int surface(int x, int z) {
    return (int) Math.round(66 + 6 * noise(x / 48.0, 0, z / 48.0, 4) + 2.5 * noise(x / 17.0, 0, z / 17.0, 5));
  }

  /** The overworld block at a height of a column, from the three cave fields there. */
  private BlockState overworldBlock(SplittableRandom rnd, int y, int surface, int minY, double a, double b, double cave) {
    if (y == minY || y < minY + 5 && rnd.nextInt(5) >= y - minY) return Blocks.BEDROCK.defaultBlockState();
    boolean underwater = surface < SEA_LEVEL;
    if (y > surface) return (y <= SEA_LEVEL ? Blocks.WATER : Blocks.AIR).defaultBlockState();
    if (y < (underwater ? surface - 4 : surface + 1)) {
      boolean tunnel = a * a + b * b < 0.006;
      boolean cavern = y < 16 && cave > 0.42;
      if (tunnel || cavern) return (y < minY + 10 ? Blocks.LAVA : Blocks.AIR).defaultBlockState();
    }
    if (y < 0 || y < 8 && rnd.nextInt(8) >= y) return Blocks.DEEPSLATE.defaultBlockState();
    if (y <= surface - 4) return Blocks.STONE.defaultBlockState();
    if (surface <= SEA_LEVEL + 1) return Blocks.SAND.defaultBlockState();
    return (y == surface ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState();
  }

  private BlockState netherBlock(SplittableRandom rnd, int y, double cave) {
    if (y == 0 || y == NETHER_ROOF || y < 5 && rnd.nextInt(5) >= y || y > NETHER_ROOF - 5 && rnd.nextInt(5) >= NETHER_ROOF - y) {
      return Blocks.BEDROCK.defaultBlockState();
    }
    double edge = Math.min(y - 4, NETHER_ROOF - 4 - y) / 24.0;
    if (cave + Math.min(edge, 1) * 0.35 > 0.25) return (y <= LAVA_SEA ? Blocks.LAVA : Blocks.AIR).defaultBlockState();
    return Blocks.NETHERRACK.defaultBlockState();
  }

  /** Veins of an ore that replace stone, deepslate or netherrack (deepslate gets the deepslate form). */
  private void vein(LevelChunk c, SplittableRandom rnd, Block ore, int count, int lo, int hi, int size) {
    Block deep = Block.byName("deepslate_" + ore.name());
    for (int v = 0; v < count; v++) {
      int x = rnd.nextInt(16), y = lo + rnd.nextInt(hi - lo + 1), z = rnd.nextInt(16);
      for (int i = 0; i < size; i++) {
        int wx = c.chunkX() * 16 + x, wz = c.chunkZ() * 16 + z;
        Block was = c.getBlockState(wx, y, wz).getBlock();
        if (was == Blocks.STONE || was == Blocks.NETHERRACK) c.setBlockState(wx, y, wz, ore.defaultBlockState());
        if (was == Blocks.DEEPSLATE && deep != null) c.setBlockState(wx, y, wz, deep.defaultBlockState());
        switch (rnd.nextInt(6)) {
          case 0 -> x = Math.min(15, x + 1);
          case 1 -> x = Math.max(0, x - 1);
          case 2 -> z = Math.min(15, z + 1);
          case 3 -> z = Math.max(0, z - 1);
          case 4 -> y++;
          default -> y--;
        }
      }
    }
  }

  /** Torches, chests, doors and bats on cave floors; a door, a torch or a pig on the grass. */
  private void decorate(LevelChunk c, SplittableRandom rnd, List<Entity> entities) {
    int minY = c.level().minY();
    for (int tries = 0; tries < 6; tries++) {
      int wx = c.chunkX() * 16 + rnd.nextInt(16), wz = c.chunkZ() * 16 + rnd.nextInt(16);
      int roll = rnd.nextInt(100);
      for (int y = surface(wx, wz) - 6; y > minY + 10; y--) {
        if (!c.getBlockState(wx, y, wz).isAir() || !c.getBlockState(wx, y + 1, wz).isAir()
            || !c.getBlockState(wx, y - 1, wz).canOcclude()) continue;
        if (roll < 25) c.setBlockState(wx, y, wz, Blocks.TORCH.defaultBlockState());
        else if (roll < 37) c.setBlockState(wx, y, wz, facing(Blocks.CHEST, rnd));
        else if (roll < 49) door(c, wx, y, wz, rnd);
        else if (roll < 70) entities.add(entity("minecraft:bat", wx, y + 1, wz, rnd));
        break;
      }
    }
    int wx = c.chunkX() * 16 + rnd.nextInt(16), wz = c.chunkZ() * 16 + rnd.nextInt(16), y = surface(wx, wz);
    int roll = rnd.nextInt(100);
    if (y <= SEA_LEVEL || c.getBlockState(wx, y, wz).getBlock() != Blocks.GRASS_BLOCK) return;
    if (roll < 6) door(c, wx, y + 1, wz, rnd);
    else if (roll < 14) c.setBlockState(wx, y + 1, wz, Blocks.TORCH.defaultBlockState());
    else if (roll < 40) entities.add(entity("minecraft:pig", wx, y + 1, wz, rnd));
  }

  private static BlockState facing(Block b, SplittableRandom rnd) {
    List<String> sides = BlockStateProperties.FACING.getPossibleValues();
    return b.defaultBlockState().setValue(BlockStateProperties.FACING, sides.get(rnd.nextInt(sides.size())));
  }

  private static void door(LevelChunk c, int x, int y, int z, SplittableRandom rnd) {
    BlockState lower = facing(Blocks.OAK_DOOR, rnd).setValue(BlockStateProperties.OPEN, rnd.nextBoolean());
    c.setBlockState(x, y, z, lower);
    c.setBlockState(x, y + 1, z, lower.setValue(BlockStateProperties.HALF, "upper"));
  }

  private Entity entity(String type, int x, int y, int z, SplittableRandom rnd) {
    return new Entity(type, new UUID(rnd.nextLong(), rnd.nextLong()), x + 0.5, y, z + 0.5);
  }

  /** A small glowstone cluster hanging from a cavern ceiling of the nether. */
  private void glowstone(LevelChunk c, SplittableRandom rnd) {
    int wx = c.chunkX() * 16 + 4 + rnd.nextInt(8), wz = c.chunkZ() * 16 + 4 + rnd.nextInt(8);
    for (int y = NETHER_ROOF - 6; y > LAVA_SEA + 8; y--) {
      if (!c.getBlockState(wx, y, wz).isAir() || !c.getBlockState(wx, y + 1, wz).canOcclude()) continue;
      for (int i = 0; i < 6; i++) {
        int x = wx + rnd.nextInt(3) - 1, z = wz + rnd.nextInt(3) - 1, gy = y - rnd.nextInt(3);
        if (c.getBlockState(x, gy, z).isAir()) c.setBlockState(x, gy, z, Blocks.GLOWSTONE.defaultBlockState());
      }
      return;
    }
  }

  /** A field sampled every 4 blocks, at one column of the chunk and one sample height. */
  private static double bilinear(double[] f, int x, int z, int k) {
    int i = x >> 2, j = z >> 2, g = (k * 5 + j) * 5 + i;
    double fx = (x & 3) / 4.0, fz = (z & 3) / 4.0;
    return (f[g] * (1 - fx) + f[g + 1] * fx) * (1 - fz) + (f[g + 5] * (1 - fx) + f[g + 6] * fx) * fz;
  }

  /** A column's samples every 4 blocks, interpolated at a height. */
  private static double at(double[] col, int y) {
    int k = y >> 2;
    return col[k] + (col[k + 1] - col[k]) * (y & 3) / 4.0;
  }

  /** Smooth value noise in -1..1 from the seed, one field per salt. */
  private double noise(double x, double y, double z, int salt) {
    int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
    double fx = smooth(x - x0), fy = smooth(y - y0), fz = smooth(z - z0), v = 0;
    for (int c = 0; c < 8; c++) {
      int dx = c & 1, dy = c >> 1 & 1, dz = c >> 2;
      double r = (hash(seed + salt, x0 + dx, y0 + dy, z0 + dz) >>> 11) * 0x1.0p-53 * 2 - 1;
      v += r * (dx == 0 ? 1 - fx : fx) * (dy == 0 ? 1 - fy : fy) * (dz == 0 ? 1 - fz : fz);
    }
    return v;
  }

  private static double smooth(double t) { return t * t * (3 - 2 * t); }

  private static long hash(long seed, int x, int y, int z) {
    long h = seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
    h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
    h = (h ^ h >>> 33) * 0xC4CEB9FE1A85EC53L;
    return h ^ h >>> 33;
  }
}
