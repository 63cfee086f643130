// Stand-in for Minecraft's BuiltInLootTables: ids of the vanilla loot tables the mod names.
package net.minecraft.world.level.storage.loot;
import net.minecraft.resources.ResourceLocation;
public class BuiltInLootTables {
  public static final ResourceLocation f_78742_ = r("chests/simple_dungeon"), f_78755_ = r("chests/village/village_weaponsmith");
  public static final ResourceLocation f_78725_ = gift("armorer"), f_78726_ = gift("butcher"), f_78727_ = gift("cartographer"), f_78728_ = gift("cleric"), f_78729_ = gift("farmer"),
    f_78730_ = gift("fisherman"), f_78731_ = gift("fletcher"), f_78732_ = gift("leatherworker"), f_78733_ = gift("librarian"), f_78734_ = gift("mason"), f_78735_ = gift("shepherd"),
    f_78736_ = gift("toolsmith"), f_78737_ = gift("weaponsmith");
  private static ResourceLocation gift(String p) { return r("gameplay/hero_of_the_village/" + p + "_gift"); }
  /**
   * Unlike Minecraft's register, ids are not collected into a set, so a duplicate id is not
   * rejected.
   */
  private static ResourceLocation r(String p) { return new ResourceLocation(p); }
}
