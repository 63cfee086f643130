// Stand-in for Minecraft's ArmorMaterials: the vanilla armour sets with their real numbers.
package net.minecraft.world.item;
import java.util.function.Supplier;
import net.minecraft.world.item.crafting.Ingredient;
/**
 * Unlike Minecraft's, these sets carry no equip sound.
 */
public enum ArmorMaterials implements ArmorMaterial {
  LEATHER("leather", 5, new int[]{1, 2, 3, 1}, 15, 0, 0, () -> Ingredient.m_43929_(Items.f_42454_)),
  CHAIN("chainmail", 15, new int[]{1, 4, 5, 2}, 12, 0, 0, () -> Ingredient.m_43929_(Items.f_42416_)),
  IRON("iron", 15, new int[]{2, 5, 6, 2}, 9, 0, 0, () -> Ingredient.m_43929_(Items.f_42416_)),
  GOLD("gold", 7, new int[]{1, 3, 5, 2}, 25, 0, 0, () -> Ingredient.m_43929_(Items.f_42417_)),
  DIAMOND("diamond", 33, new int[]{3, 6, 8, 3}, 10, 2, 0, () -> Ingredient.m_43929_(Items.f_42415_)),
  /**
   * Minecraft repairs turtle armour with scutes; this stub uses Ingredient.f_43901_ instead.
   */
  TURTLE("turtle", 25, new int[]{2, 5, 6, 2}, 9, 0, 0, () -> Ingredient.f_43901_),
  NETHERITE("netherite", 37, new int[]{3, 6, 8, 3}, 15, 3, 0.1F, () -> Ingredient.m_43929_(Items.f_42418_));
  private static final int[] HEALTH = {13, 15, 16, 11};
  private final String name; private final int mult, ench; private final int[] def; private final float tough, kb; private final Supplier<Ingredient> repair;
  ArmorMaterials(String name, int mult, int[] def, int ench, float tough, float kb, Supplier<Ingredient> repair) { this.name = name; this.mult = mult; this.def = def; this.ench = ench; this.tough = tough; this.kb = kb; this.repair = repair; }
  private static int idx(ArmorItem.Type t) { return switch (t) { case BOOTS -> 0; case LEGGINGS -> 1; case CHESTPLATE -> 2; case HELMET -> 3; }; }
  public int m_266425_(ArmorItem.Type t) { return HEALTH[idx(t)] * mult; }
  public int m_7366_(ArmorItem.Type t) { return def[idx(t)]; }
  public int m_6646_() { return ench; }
  public Ingredient m_6230_() { return repair.get(); }
  public String m_6082_() { return name; }
  public float m_6651_() { return tough; }
  public float m_6649_() { return kb; }
}
