// Stand-in for Minecraft's NameTagItem: a renamed tag names the mob it is used on.
package net.minecraft.world.item;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
public class NameTagItem extends Item {
  public NameTagItem(Properties p) { super(p); }
  public InteractionResult m_6880_(ItemStack s, Player p, LivingEntity target, InteractionHand hand) {
    if (!s.m_41788_() || target instanceof Player) return InteractionResult.PASS;
    if (!p.m_9236_().f_46443_ && target.m_6084_()) { target.m_6593_(s.m_41786_()); if (target instanceof Mob m) m.m_21530_(); s.m_41774_(1); }
    return InteractionResult.m_19078_(p.m_9236_().f_46443_);
  }
}
