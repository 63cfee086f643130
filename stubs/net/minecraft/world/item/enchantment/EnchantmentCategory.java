// Stand-in for Minecraft's EnchantmentCategory: which items an enchantment fits.
package net.minecraft.world.item.enchantment;
import java.util.function.Predicate;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.*;
import net.minecraft.world.level.block.Block;
public enum EnchantmentCategory {
  ARMOR(i -> i instanceof ArmorItem), ARMOR_FEET(i -> i instanceof ArmorItem a && a.m_40402_() == EquipmentSlot.FEET),
  ARMOR_LEGS(i -> i instanceof ArmorItem a && a.m_40402_() == EquipmentSlot.LEGS), ARMOR_CHEST(i -> i instanceof ArmorItem a && a.m_40402_() == EquipmentSlot.CHEST),
  ARMOR_HEAD(i -> i instanceof ArmorItem a && a.m_40402_() == EquipmentSlot.HEAD), WEAPON(i -> i instanceof SwordItem), DIGGER(i -> i instanceof DiggerItem),
  FISHING_ROD(i -> i instanceof FishingRodItem), TRIDENT(i -> i instanceof TridentItem), BREAKABLE(i -> i.m_41465_()), BOW(i -> i instanceof BowItem),
  WEARABLE(i -> i instanceof Equipable || Block.m_49814_(i) instanceof Equipable), CROSSBOW(i -> i instanceof CrossbowItem),
  VANISHABLE(i -> i instanceof Vanishable || Block.m_49814_(i) instanceof Vanishable || BREAKABLE.m_7454_(i));
  private final Predicate<Item> test;
  EnchantmentCategory(Predicate<Item> t) { test = t; }
  public boolean m_7454_(Item i) { return test.test(i); }
}
