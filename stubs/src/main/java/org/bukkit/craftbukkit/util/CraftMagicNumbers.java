/* Stand-in for the Paper server internals (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit.util;

import java.util.Locale;
import net.minecraft.world.level.block.Block;
import org.bukkit.Material;

/** Maps server blocks to Bukkit types and back, by name. */
public final class CraftMagicNumbers {
  private CraftMagicNumbers() {}

  /** The type of a block; every block of the stand-in has one. */
  public static Material getMaterial(Block block) {
    return Material.valueOf(block.name().toUpperCase(Locale.ROOT));
  }

  /** The block of a type, or null when the type is an item only. */
  public static Block getBlock(Material material) {
    return Block.byName(material.name().toLowerCase(Locale.ROOT));
  }
}
