// Stand-in for Minecraft's CrossbowItem: charged while held in use, loads its ammo into the tag, shoots it on the next use (arrows only; fireworks are not launched).
package net.minecraft.world.item;
import java.util.*;
import java.util.function.Predicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
public class CrossbowItem extends ProjectileWeaponItem implements Vanishable {
  public CrossbowItem(Properties p) { super(p); }
  public Predicate<ItemStack> m_6442_() { return f_43006_; }
  public Predicate<ItemStack> m_6437_() { return f_43005_; }
  public int m_6615_() { return 8; }
  public InteractionResultHolder<ItemStack> m_7203_(Level level, Player p, InteractionHand hand) {
    ItemStack s = p.m_21120_(hand);
    if (m_40932_(s)) { m_40887_(level, p, hand, s, m_40945_(s), 1.0F); m_40884_(s, false); return InteractionResultHolder.m_19096_(s); }
    if (!p.m_6298_(s).m_41619_()) { p.m_6672_(hand); return InteractionResultHolder.m_19096_(s); }
    return InteractionResultHolder.m_19100_(s);
  }
  public void m_5551_(ItemStack s, Level level, LivingEntity e, int left) {
    // Unlike Minecraft, no loading sounds play while charging or on finishing the load.
    if (m_40853_(m_8105_(s) - left, s) >= 1.0F && !m_40932_(s) && tryLoad(e, s)) m_40884_(s, true);
  }
  private static boolean tryLoad(LivingEntity e, ItemStack bow) {
    int n = EnchantmentHelper.m_44843_(Enchantments.f_44959_, bow) == 0 ? 1 : 3;
    boolean creative = e instanceof Player p && p.m_150110_().f_35937_;
    ItemStack ammo = e.m_6298_(bow), copy = ammo.m_41777_();
    for (int i = 0; i < n; i++) {
      if (i > 0) ammo = copy.m_41777_();
      if (ammo.m_41619_() && creative) { ammo = new ItemStack(Items.f_42412_); copy = ammo.m_41777_(); }
      if (ammo.m_41619_()) return false;
      ItemStack one;
      if (!creative && i == 0) { one = ammo.m_41620_(1); if (ammo.m_41619_() && e instanceof Player p) p.m_150109_().m_36057_(ammo); }
      else one = ammo.m_255036_(1);
      m_40928_(bow, one);
    }
    return true;
  }
  public static boolean m_40932_(ItemStack s) { CompoundTag t = s.m_41783_(); return t != null && t.m_128471_("Charged"); }
  public static void m_40884_(ItemStack s, boolean v) { s.m_41784_().m_128379_("Charged", v); }
  private static void m_40928_(ItemStack bow, ItemStack ammo) {
    CompoundTag t = bow.m_41784_(); ListTag l = t.m_128425_("ChargedProjectiles", 9) ? t.m_128437_("ChargedProjectiles", 10) : new ListTag();
    l.add(ammo.m_41739_(new CompoundTag())); t.m_128365_("ChargedProjectiles", l);
  }
  private static List<ItemStack> m_40941_(ItemStack bow) {
    List<ItemStack> r = new ArrayList<>(); CompoundTag t = bow.m_41783_();
    if (t != null && t.m_128425_("ChargedProjectiles", 9)) for (Tag x : t.m_128437_("ChargedProjectiles", 10)) r.add(ItemStack.m_41712_((CompoundTag) x));
    return r;
  }
  private static void m_40943_(ItemStack bow) { CompoundTag t = bow.m_41783_(); if (t != null) t.m_128365_("ChargedProjectiles", new ListTag()); }
  public static boolean m_40871_(ItemStack bow, Item item) { return m_40941_(bow).stream().anyMatch(s -> s.m_150930_(item)); }
  /**
   * Minecraft fires Forge's arrow-loose event for a player first, and afterwards triggers the
   * crossbow-shot criterion and use statistic; this stub only clears the loaded ammo.
   */
  public static void m_40887_(Level level, LivingEntity e, InteractionHand hand, ItemStack bow, float speed, float inaccuracy) {
    List<ItemStack> shots = m_40941_(bow); boolean creative = e instanceof Player p && p.m_150110_().f_35937_;
    float[] angles = {0.0F, -10.0F, 10.0F};
    for (int i = 0; i < shots.size(); i++) if (!shots.get(i).m_41619_()) m_40894_(level, e, hand, bow, shots.get(i), creative || i > 0, speed, inaccuracy, angles[Math.min(i, 2)]);
    m_40943_(bow);
  }
  private static void m_40894_(Level level, LivingEntity e, InteractionHand hand, ItemStack bow, ItemStack ammo, boolean creativeOnly, float speed, float inaccuracy, float angle) {
    // Minecraft launches non-arrow ammo as a plain arrow and fireworks as rockets; here such ammo
    // is skipped.
    if (level.f_46443_ || !(ammo.m_41720_() instanceof ArrowItem ai)) return;
    AbstractArrow a = ai.m_6394_(level, ammo, e);
    if (e instanceof Player) a.m_36762_(true);
    // Minecraft also sets the crossbow hit sound on the arrow and plays the shoot sound after
    // spawning it; neither happens here.
    a.m_36793_(true);
    int pierce = EnchantmentHelper.m_44843_(Enchantments.f_44961_, bow); if (pierce > 0) a.m_36767_((byte) pierce);
    if (creativeOnly) a.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;
    if (e instanceof CrossbowAttackMob mob) mob.m_5811_(mob.m_5448_(), bow, a, angle);
    else a.m_37251_(e, e.m_146909_(), e.m_146908_() - angle, 0.0F, speed, inaccuracy);
    bow.m_41622_(1, e, x -> x.m_21190_(hand));
    level.m_7967_(a);
  }
  private static float m_40945_(ItemStack s) { return m_40871_(s, Items.f_42688_) ? 1.6F : 3.15F; }
  public static int m_40939_(ItemStack s) { int q = EnchantmentHelper.m_44843_(Enchantments.f_44960_, s); return q == 0 ? 25 : 25 - 5 * q; }
  private static float m_40853_(int ticks, ItemStack s) { return Math.min(1.0F, (float) ticks / m_40939_(s)); }
  public int m_8105_(ItemStack s) { return m_40939_(s) + 3; }
  public UseAnim m_6164_(ItemStack s) { return UseAnim.CROSSBOW; }
}
