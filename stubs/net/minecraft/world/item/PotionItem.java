// Stand-in for Minecraft's PotionItem: drunk over 32 ticks, applies its potion's effects and leaves a glass bottle.
package net.minecraft.world.item;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
public class PotionItem extends Item {
  public PotionItem(Properties p) { super(p); }
  public ItemStack m_7968_() { return PotionUtils.m_43549_(super.m_7968_(), Potions.f_43599_); }
  public ItemStack m_5922_(ItemStack s, Level level, LivingEntity e) {
    Player p = e instanceof Player x ? x : null;
    // Instant effects such as healing are added like timed ones here; Minecraft applies them at
    // once and also counts a use stat.
    if (!level.f_46443_) for (MobEffectInstance m : PotionUtils.m_43547_(s)) e.m_7292_(new MobEffectInstance(m));
    if (p == null || !p.m_150110_().f_35937_) {
      s.m_41774_(1);
      if (s.m_41619_()) return new ItemStack(Items.f_42590_);
      if (p != null) p.m_150109_().m_36054_(new ItemStack(Items.f_42590_));
    }
    return s;
  }
  public int m_8105_(ItemStack s) { return 32; }
  public UseAnim m_6164_(ItemStack s) { return UseAnim.DRINK; }
  public InteractionResultHolder<ItemStack> m_7203_(Level level, Player p, InteractionHand hand) { return ItemUtils.m_150959_(level, p, hand); }
  public String m_5671_(ItemStack s) { return PotionUtils.m_43579_(s).m_43492_(m_5524_() + ".effect."); }
  public boolean m_5812_(ItemStack s) { return super.m_5812_(s) || !PotionUtils.m_43547_(s).isEmpty(); }
}
