/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/** The blocks the world generator places and players may place, registered in this order (AIR first). */
public final class Blocks {
  private Blocks() {}

  public static final Block AIR = solid("air", false);
  public static final Block STONE = solid("stone", true), DEEPSLATE = solid("deepslate", true),
      NETHERRACK = solid("netherrack", true), END_STONE = solid("end_stone", true), BEDROCK = solid("bedrock", true),
      GRASS_BLOCK = solid("grass_block", true), DIRT = solid("dirt", true), SAND = solid("sand", true),
      GLASS = solid("glass", false), TNT = solid("tnt", true);
  /**
   * One state each here; in the game both carry a sixteen-value level property.
   */
  public static final Block WATER = new Block("water", false, 0, FluidState.WATER, false, List.of()),
      LAVA = new Block("lava", false, 15, FluidState.LAVA, false, List.of());
  public static final Block COAL_ORE = solid("coal_ore", true), IRON_ORE = solid("iron_ore", true),
      GOLD_ORE = solid("gold_ore", true), REDSTONE_ORE = solid("redstone_ore", true),
      DIAMOND_ORE = solid("diamond_ore", true), EMERALD_ORE = solid("emerald_ore", true),
      DEEPSLATE_COAL_ORE = solid("deepslate_coal_ore", true), DEEPSLATE_IRON_ORE = solid("deepslate_iron_ore", true),
      DEEPSLATE_GOLD_ORE = solid("deepslate_gold_ore", true),
      DEEPSLATE_REDSTONE_ORE = solid("deepslate_redstone_ore", true),
      DEEPSLATE_DIAMOND_ORE = solid("deepslate_diamond_ore", true),
      DEEPSLATE_EMERALD_ORE = solid("deepslate_emerald_ore", true),
      NETHER_GOLD_ORE = solid("nether_gold_ore", true), NETHER_QUARTZ_ORE = solid("nether_quartz_ore", true),
      ANCIENT_DEBRIS = solid("ancient_debris", true);
  public static final Block GLOWSTONE = new Block("glowstone", true, 15, FluidState.EMPTY, false, List.of());
  public static final Block TORCH = new Block("torch", false, 14, FluidState.EMPTY, false, List.of());
  /**
   * The game's door also has hinge and powered properties.
   */
  public static final Block OAK_DOOR = new Block("oak_door", false, 0, FluidState.EMPTY, false,
      List.<Property<?>>of(BlockStateProperties.FACING, BlockStateProperties.HALF, BlockStateProperties.OPEN));
  /**
   * The game's chest also has type and waterlogged properties.
   */
  public static final Block CHEST = new Block("chest", false, 0, FluidState.EMPTY, true,
      List.<Property<?>>of(BlockStateProperties.FACING));

  private static Block solid(String name, boolean occludes) {
    return new Block(name, occludes, 0, FluidState.EMPTY, false, List.of());
  }

  /** Runs this class's initialiser, so that the registry is filled before it is read. */
  static void init() {}
}
