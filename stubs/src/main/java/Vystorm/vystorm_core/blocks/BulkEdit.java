/* Stand-in for Vystorm Core's bulk edit, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.blocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.Console;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.util.CraftMagicNumbers;

/** Sets a box of blocks on the main thread, then fires one {@link BlocksEditedEvent} per chunk it touched. */
public final class BulkEdit {
  private BulkEdit() {}

  /**
   * Fills the box (corners inclusive, in any order; y clamped to the world) with the block's default
   * state. Each event lists the cells of its chunk whose state changed. Returns the edit id.
   */
  public static UUID fill(World world, int x1, int y1, int z1, int x2, int y2, int z2, Material block) {
    ServerLevel level = ((CraftWorld) world).getHandle();
    BlockState state = CraftMagicNumbers.getBlock(block).defaultBlockState();
    int ya = Math.max(Math.min(y1, y2), level.minY()), yb = Math.min(Math.max(y1, y2), level.minY() + level.height() - 1);
    int xa = Math.min(x1, x2), xb = Math.max(x1, x2), za = Math.min(z1, z2), zb = Math.max(z1, z2);
    UUID id = UUID.randomUUID();
    if (ya > yb) return id;
    List<BlocksEditedEvent> parts = new ArrayList<>();
    for (int cx = xa >> 4; cx <= xb >> 4; cx++) {
      for (int cz = za >> 4; cz <= zb >> 4; cz++) {
        int[] cells = new int[48];
        int n = 0;
        for (int x = Math.max(xa, cx << 4); x <= Math.min(xb, cx << 4 | 15); x++)
          for (int z = Math.max(za, cz << 4); z <= Math.min(zb, cz << 4 | 15); z++)
            for (int y = ya; y <= yb; y++) {
              if (level.getBlockState(x, y, z) == state) continue;
              level.setBlock(x, y, z, state);
              if (n == cells.length) cells = Arrays.copyOf(cells, n * 2);
              cells[n++] = x; cells[n++] = y; cells[n++] = z;
            }
        parts.add(new BlocksEditedEvent(new BlocksEditedEvent.EditedChunk(world, cx, cz, id, Arrays.copyOf(cells, n))));
      }
    }
    int changed = 0;
    for (BlocksEditedEvent e : parts) {
      Bukkit.getPluginManager().callEvent(e);
      changed += e.chunk().size();
    }
    Console.print("Filled " + changed + " blocks with " + block + " in " + parts.size() + " chunks (edit " + id + ")");
    return id;
  }

  /** The console line {@code fill <world> <x1> <y1> <z1> <x2> <y2> <z2> <block>}. */
  public static void console(String[] args) {
    World w = args.length == 8 ? Bukkit.getWorld(args[0]) : null;
    int[] c = new int[6];
    Material m;
    try {
      for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(args[i + 1]);
      m = Material.valueOf(args[7].toUpperCase(Locale.ROOT));
    } catch (RuntimeException e) { // too few words, a bad number or an unknown block
      m = null;
    }
    if (w == null || m == null || !m.isBlock()) {
      Console.print("Usage: fill <world> <x1> <y1> <z1> <x2> <y2> <z2> <block> (a loaded world, whole numbers, a block name)");
      return;
    }
    fill(w, c[0], c[1], c[2], c[3], c[4], c[5], m);
  }
}
