// Stand-in for Minecraft's BowItem: drawn on use, released it shoots the held arrow with power, punch and flame.
package net.minecraft.world.item;
import java.util.function.Predicate;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
public class BowItem extends ProjectileWeaponItem implements Vanishable {
  public BowItem(Properties p) { super(p); }
  /**
   * Unlike Minecraft, release fires no Forge arrow-loose event, plays no shoot sound and records
   * no use statistic.
   */
  public void m_5551_(ItemStack bow, Level level, LivingEntity e, int left) {
    if (!(e instanceof Player p)) return;
    boolean free = p.m_150110_().f_35937_ || EnchantmentHelper.m_44843_(Enchantments.f_44952_, bow) > 0;
    ItemStack ammo = p.m_6298_(bow);
    if (ammo.m_41619_() && !free) return;
    if (ammo.m_41619_()) ammo = new ItemStack(Items.f_42412_);
    float power = m_40661_(m_8105_(bow) - left);
    if (power < 0.1) return;
    boolean infinite = p.m_150110_().f_35937_ || (ammo.m_41720_() instanceof ArrowItem ai && ai.isInfinite(ammo, bow, p));
    if (!level.f_46443_) {
      ArrowItem ai = (ArrowItem) (ammo.m_41720_() instanceof ArrowItem x ? x : Items.f_42412_);
      // Minecraft passes the arrow through the customArrow hook here; this stub uses it as
      // created.
      AbstractArrow a = ai.m_6394_(level, ammo, p);
      a.m_37251_(p, p.m_146909_(), p.m_146908_(), 0.0F, power * 3.0F, 1.0F);
      if (power == 1.0F) a.m_36762_(true);
      int pow = EnchantmentHelper.m_44843_(Enchantments.f_44988_, bow); if (pow > 0) a.m_36781_(a.m_36789_() + pow * 0.5 + 0.5);
      int punch = EnchantmentHelper.m_44843_(Enchantments.f_44989_, bow); if (punch > 0) a.m_36735_(punch);
      if (EnchantmentHelper.m_44843_(Enchantments.f_44990_, bow) > 0) a.m_20254_(100);
      bow.m_41622_(1, p, x -> x.m_21190_(p.m_7655_()));
      if (infinite || p.m_150110_().f_35937_ && (ammo.m_150930_(Items.f_42737_) || ammo.m_150930_(Items.f_42738_))) a.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;
      level.m_7967_(a);
    }
    if (!infinite && !p.m_150110_().f_35937_) { ammo.m_41774_(1); if (ammo.m_41619_()) p.m_150109_().m_36057_(ammo); }
  }
  public static float m_40661_(int ticks) { float f = ticks / 20.0F; f = (f * f + f * 2.0F) / 3.0F; return Math.min(f, 1.0F); }
  public int m_8105_(ItemStack s) { return 72000; }
  public UseAnim m_6164_(ItemStack s) { return UseAnim.BOW; }
  /**
   * No Forge arrow-nock event is fired before drawing, unlike Minecraft.
   */
  public InteractionResultHolder<ItemStack> m_7203_(Level level, Player p, InteractionHand hand) {
    ItemStack s = p.m_21120_(hand);
    if (!p.m_150110_().f_35937_ && p.m_6298_(s).m_41619_()) return InteractionResultHolder.m_19100_(s);
    p.m_6672_(hand); return InteractionResultHolder.m_19096_(s);
  }
  public Predicate<ItemStack> m_6437_() { return f_43005_; }
  public int m_6615_() { return 15; }
}
