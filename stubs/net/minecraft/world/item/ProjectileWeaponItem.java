// Stand-in for Minecraft's ProjectileWeaponItem: a launcher with the ammunition it accepts.
package net.minecraft.world.item;
import java.util.function.Predicate;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
public abstract class ProjectileWeaponItem extends Item {
  public static final Predicate<ItemStack> f_43005_ = s -> s.m_204117_(ItemTags.f_13161_);
  public static final Predicate<ItemStack> f_43006_ = f_43005_.or(s -> s.m_150930_(Items.f_42688_));
  public ProjectileWeaponItem(Properties p) { super(p); }
  public Predicate<ItemStack> m_6442_() { return m_6437_(); }
  public abstract Predicate<ItemStack> m_6437_();
  public static ItemStack m_43010_(LivingEntity e, Predicate<ItemStack> p) {
    if (p.test(e.m_21120_(InteractionHand.OFF_HAND))) return e.m_21120_(InteractionHand.OFF_HAND);
    return p.test(e.m_21120_(InteractionHand.MAIN_HAND)) ? e.m_21120_(InteractionHand.MAIN_HAND) : ItemStack.f_41583_;
  }
  public int m_6473_() { return 1; }
  public abstract int m_6615_();
}
