// Stand-in for Minecraft's Stats: the statistic types the game awards (items used, crafted, broken; mobs killed).
package net.minecraft.stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
public class Stats {
  public static final StatType<Block> f_12949_ = new StatType<>("minecraft:mined");
  public static final StatType<Item> f_12981_ = new StatType<>("minecraft:crafted"), f_12982_ = new StatType<>("minecraft:used"), f_12983_ = new StatType<>("minecraft:broken");
  public static final StatType<EntityType<?>> f_12986_ = new StatType<>("minecraft:killed"), f_12987_ = new StatType<>("minecraft:killed_by");
}
