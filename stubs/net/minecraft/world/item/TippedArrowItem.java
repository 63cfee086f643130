// Stand-in for Minecraft's TippedArrowItem: an arrow carrying a potion.
package net.minecraft.world.item;
import net.minecraft.world.item.alchemy.PotionUtils;
public class TippedArrowItem extends ArrowItem {
  public TippedArrowItem(Properties p) { super(p); }
  public String m_5671_(ItemStack s) { return PotionUtils.m_43579_(s).m_43492_(m_5524_() + ".effect."); }
}
