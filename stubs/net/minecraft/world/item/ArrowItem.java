// Stand-in for Minecraft's ArrowItem: ammunition that makes an arrow entity.
package net.minecraft.world.item;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
public class ArrowItem extends Item {
  public ArrowItem(Properties p) { super(p); }
  public AbstractArrow m_6394_(Level level, ItemStack s, LivingEntity shooter) { Arrow a = new Arrow(level, shooter); a.m_36878_(s); return a; }
  public boolean isInfinite(ItemStack s, ItemStack bow, Player p) { return EnchantmentHelper.m_44843_(Enchantments.f_44952_, bow) > 0 && getClass() == ArrowItem.class; }
}
