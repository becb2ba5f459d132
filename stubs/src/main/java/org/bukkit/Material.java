/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit;

import net.minecraft.world.level.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.block.data.CraftBlockData;
import org.bukkit.craftbukkit.util.CraftMagicNumbers;

/** Item and block types: the menu icons the plug-in uses and one constant per block type of the stand-in world. */
public enum Material {
  ARROW, BARRIER, BOOK, BUCKET, CLOCK, GRAY_DYE, LIME_DYE, MAP, NAME_TAG, PAPER, PLAYER_HEAD, SPYGLASS,
  AIR, STONE, DEEPSLATE, NETHERRACK, END_STONE, BEDROCK, GRASS_BLOCK, DIRT, SAND,
  GLASS, TNT, WATER, LAVA, COAL_ORE, IRON_ORE, GOLD_ORE, REDSTONE_ORE, DIAMOND_ORE, EMERALD_ORE,
  DEEPSLATE_COAL_ORE, DEEPSLATE_IRON_ORE, DEEPSLATE_GOLD_ORE, DEEPSLATE_REDSTONE_ORE, DEEPSLATE_DIAMOND_ORE,
  DEEPSLATE_EMERALD_ORE, NETHER_GOLD_ORE, NETHER_QUARTZ_ORE, ANCIENT_DEBRIS, GLOWSTONE, TORCH, OAK_DOOR, CHEST;

  /** Whether this type is a block that can stand in the world. */
  public boolean isBlock() { return CraftMagicNumbers.getBlock(this) != null; }

  public boolean isAir() { return this == AIR; }

  /** Whether the block is an opaque full cube; false for items. */
  public boolean isOccluding() {
    Block b = CraftMagicNumbers.getBlock(this);
    return b != null && b.occludes();
  }

  /** The block's default data; throws for an item. */
  public BlockData createBlockData() {
    Block b = CraftMagicNumbers.getBlock(this);
    if (b == null) throw new IllegalArgumentException(this + " is not a block");
    return CraftBlockData.createData(b.defaultBlockState());
  }

  /** The type with this name (any case, with or without {@code minecraft:}), or null. */
  public static Material matchMaterial(String name) {
    String n = name.toUpperCase(java.util.Locale.ROOT);
    try {
      return valueOf(n.startsWith("MINECRAFT:") ? n.substring(10) : n);
    } catch (IllegalArgumentException unknown) {
      return null;
    }
  }
}
