// Stand-in for Minecraft's ThrowablePotionItem: thrown as a potion entity on use.
package net.minecraft.world.item;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
public class ThrowablePotionItem extends PotionItem {
  public ThrowablePotionItem(Properties p) { super(p); }
  /**
   * No item-used stat is counted here, unlike Minecraft.
   */
  public InteractionResultHolder<ItemStack> m_7203_(Level level, Player p, InteractionHand hand) {
    ItemStack s = p.m_21120_(hand);
    if (!level.f_46443_) { ThrownPotion t = new ThrownPotion(level, p); t.m_37446_(s); t.m_37251_(p, p.m_146909_(), p.m_146908_(), -20.0F, 0.5F, 1.0F); level.m_7967_(t); }
    if (!p.m_150110_().f_35937_) s.m_41774_(1);
    return InteractionResultHolder.m_19092_(s, level.f_46443_);
  }
}
