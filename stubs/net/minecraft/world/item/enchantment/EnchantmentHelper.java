// Stand-in for Minecraft's EnchantmentHelper: levels read from and written to the stack's NBT, bonuses summed over equipment, table choices.
package net.minecraft.world.item.enchantment;
import java.util.*;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.*;
public class EnchantmentHelper {
  public static CompoundTag m_182443_(ResourceLocation id, int level) { CompoundTag t = new CompoundTag(); t.m_128359_("id", String.valueOf(id)); t.m_128376_("lvl", (short) level); return t; }
  public static void m_182440_(CompoundTag t, int level) { t.m_128376_("lvl", (short) level); }
  public static int m_182438_(CompoundTag t) { return Math.max(0, Math.min(255, t.m_128451_("lvl"))); }
  public static ResourceLocation m_182446_(CompoundTag t) { return ResourceLocation.m_135820_(t.m_128461_("id")); }
  public static ResourceLocation m_182432_(Enchantment e) { return BuiltInRegistries.f_256876_.m_7981_(e); }
  public static int m_44843_(Enchantment e, ItemStack s) {
    if (s.m_41619_()) return 0;
    ResourceLocation id = m_182432_(e);
    for (Tag x : s.m_41785_()) { CompoundTag c = (CompoundTag) x; if (id != null && id.equals(m_182446_(c))) return m_182438_(c); }
    return 0;
  }
  public static Map<Enchantment, Integer> m_44831_(ItemStack s) { return m_44882_(s.m_150930_(Items.f_42690_) ? EnchantedBookItem.m_41163_(s) : s.m_41785_()); }
  public static Map<Enchantment, Integer> m_44882_(ListTag l) {
    Map<Enchantment, Integer> m = new LinkedHashMap<>();
    for (Tag x : l) { CompoundTag c = (CompoundTag) x; ResourceLocation id = m_182446_(c); Enchantment e = id == null ? null : BuiltInRegistries.f_256876_.m_7745_(id); if (e != null) m.put(e, m_182438_(c)); }
    return m;
  }
  public static void m_44865_(Map<Enchantment, Integer> m, ItemStack s) {
    ListTag l = new ListTag(); boolean book = s.m_150930_(Items.f_42690_);
    m.forEach((e, lv) -> { if (e != null) { l.add(m_182443_(m_182432_(e), lv)); if (book) EnchantedBookItem.m_41153_(s, new EnchantmentInstance(e, lv)); } });
    if (l.isEmpty()) s.m_41749_("Enchantments"); else if (!book) s.m_41700_("Enchantments", l);
  }
  public static int m_44836_(Enchantment e, LivingEntity le) { int max = 0; for (ItemStack s : e.m_44683_(le).values()) max = Math.max(max, m_44843_(e, s)); return max; }
  public static int m_44856_(Iterable<ItemStack> items, DamageSource src) { int n = 0; for (ItemStack s : items) for (Map.Entry<Enchantment, Integer> en : m_44831_(s).entrySet()) n += en.getKey().m_7205_(en.getValue(), src); return n; }
  public static float m_44833_(ItemStack s, MobType t) { float f = 0; for (Map.Entry<Enchantment, Integer> en : m_44831_(s).entrySet()) f += en.getKey().getDamageBonus(en.getValue(), t, s); return f; }
  public static float m_44821_(LivingEntity e) { int l = m_44836_(Enchantments.f_44983_, e); return l > 0 ? 1.0F - 1.0F / (l + 1) : 0.0F; }
  public static int m_44894_(LivingEntity e) { return m_44836_(Enchantments.f_44980_, e); }
  public static int m_44914_(LivingEntity e) { return m_44836_(Enchantments.f_44981_, e); }
  public static int m_44930_(LivingEntity e) { return m_44836_(Enchantments.f_44982_, e); }
  public static int m_44926_(LivingEntity e) { return m_44836_(Enchantments.f_44984_, e); }
  public static boolean m_44920_(ItemStack s) { return m_44843_(Enchantments.f_44975_, s) > 0; }
  public static boolean m_44924_(ItemStack s) { return m_44843_(Enchantments.f_44963_, s) > 0; }
  /**
   * Only the user's own equipped stacks are visited. Minecraft also runs the hooks once more on
   * the user's main-hand item when the attacker is a player.
   */
  public static void m_44823_(LivingEntity user, Entity target) { if (user != null) for (ItemStack s : user.m_20158_()) m_44831_(s).forEach((e, l) -> e.m_7675_(user, target, l)); }
  /**
   * Only the user's own equipped stacks are visited. Minecraft also runs the hooks once more on
   * the user's main-hand item when the user is a player.
   */
  public static void m_44896_(LivingEntity user, Entity target) { if (user != null) for (ItemStack s : user.m_20158_()) m_44831_(s).forEach((e, l) -> e.m_7677_(user, target, l)); }
  public static List<EnchantmentInstance> m_44817_(int power, ItemStack s, boolean treasure) {
    List<EnchantmentInstance> l = new ArrayList<>(); boolean book = s.m_150930_(Items.f_42517_);
    for (Enchantment e : BuiltInRegistries.f_256876_) {
      if (e.m_6591_() && !treasure || !e.m_6592_() || !(e.canApplyAtEnchantingTable(s) || book && e.isAllowedOnBooks())) continue;
      for (int lv = e.m_6586_(); lv > e.m_44702_() - 1; lv--) if (power >= e.m_6183_(lv) && power <= e.m_6175_(lv)) { l.add(new EnchantmentInstance(e, lv)); break; }
    }
    return l;
  }
  public static List<EnchantmentInstance> m_220297_(RandomSource r, ItemStack s, int level, boolean treasure) {
    List<EnchantmentInstance> out = new ArrayList<>(); int ench = s.m_41720_().m_6473_(); if (ench <= 0) return out;
    level += 1 + r.m_188503_(ench / 4 + 1) + r.m_188503_(ench / 4 + 1);
    float f = (r.m_188501_() + r.m_188501_() - 1.0F) * 0.15F; level = Math.max(1, Math.round(level + level * f));
    List<EnchantmentInstance> av = m_44817_(level, s, treasure);
    while (!av.isEmpty()) {
      EnchantmentInstance pick = pickWeighted(r, av); if (pick == null) break; out.add(pick);
      av.removeIf(x -> !pick.f_44947_.m_44695_(x.f_44947_));
      if (r.m_188503_(50) > level) break; level /= 2;
    }
    return out;
  }
  private static EnchantmentInstance pickWeighted(RandomSource r, List<EnchantmentInstance> l) {
    int total = 0; for (EnchantmentInstance e : l) total += e.weight(); if (total <= 0) return null;
    int k = r.m_188503_(total); for (EnchantmentInstance e : l) { k -= e.weight(); if (k < 0) return e; } return null;
  }
  public static ItemStack m_220292_(RandomSource r, ItemStack s, int level, boolean treasure) {
    List<EnchantmentInstance> l = m_220297_(r, s, level, treasure); boolean book = s.m_150930_(Items.f_42517_);
    if (book) s = new ItemStack(Items.f_42690_);
    for (EnchantmentInstance e : l) if (book) EnchantedBookItem.m_41153_(s, e); else s.m_41663_(e.f_44947_, e.f_44948_);
    return s;
  }
}
