// Stand-in for Minecraft's Enchantments: the vanilla enchantments with their real level ranges, costs, protection and damage bonuses.
package net.minecraft.world.item.enchantment;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobType;
public class Enchantments {
  private static final EquipmentSlot[] A = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}, M = {EquipmentSlot.MAINHAND}, ALL = EquipmentSlot.values();
  private static Enchantment reg(String id, Enchantment e) { return Registry.m_122965_(BuiltInRegistries.f_256876_, new ResourceLocation(id), e); }
  public static final Enchantment f_44965_ = reg("protection", new Vanilla(Enchantment.Rarity.COMMON, EnchantmentCategory.ARMOR, A, 4, 1, 11, "+11", "-", "prot:all"));
  public static final Enchantment f_44966_ = reg("fire_protection", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.ARMOR, A, 4, 10, 8, "+8", "-", "prot:fire"));
  public static final Enchantment f_44967_ = reg("feather_falling", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.ARMOR_FEET, A, 4, 5, 6, "+6", "-", "prot:fall"));
  public static final Enchantment f_44968_ = reg("blast_protection", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR, A, 4, 5, 8, "+8", "-", "prot:explosion"));
  public static final Enchantment f_44969_ = reg("projectile_protection", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.ARMOR, A, 4, 3, 6, "+6", "-", "prot:projectile"));
  public static final Enchantment f_44970_ = reg("respiration", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR_HEAD, A, 3, 0, 10, "+30", "-", "-"));
  public static final Enchantment f_44971_ = reg("aqua_affinity", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR_HEAD, A, 1, 1, 0, "=41", "-", "-"));
  public static final Enchantment f_44972_ = reg("thorns", new Vanilla(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.ARMOR_CHEST, A, 3, -10, 20, "s50", "-", "-"));
  public static final Enchantment f_44973_ = reg("depth_strider", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR_FEET, A, 3, 0, 10, "+15", "-", "walker"));
  public static final Enchantment f_44974_ = reg("frost_walker", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR_FEET, A, 2, 0, 10, "+15", "T", "walker"));
  public static final Enchantment f_44975_ = reg("binding_curse", new Vanilla(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.WEARABLE, A, 1, 25, 0, "=50", "TC", "-"));
  public static final Enchantment f_44976_ = reg("soul_speed", new Vanilla(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.ARMOR_FEET, A, 3, 0, 10, "+15", "TND", "-"));
  public static final Enchantment f_220304_ = reg("swift_sneak", new Vanilla(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.ARMOR_LEGS, A, 3, 0, 25, "+50", "TND", "-"));
  public static final Enchantment f_44977_ = reg("sharpness", new Vanilla(Enchantment.Rarity.COMMON, EnchantmentCategory.WEAPON, M, 5, 1, 11, "+20", "-", "damage:all"));
  public static final Enchantment f_44978_ = reg("smite", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.WEAPON, M, 5, 5, 8, "+20", "-", "damage:undead"));
  public static final Enchantment f_44979_ = reg("bane_of_arthropods", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.WEAPON, M, 5, 5, 8, "+20", "-", "damage:arthropod"));
  public static final Enchantment f_44980_ = reg("knockback", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.WEAPON, M, 2, 5, 20, "s50", "-", "-"));
  public static final Enchantment f_44981_ = reg("fire_aspect", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, M, 2, 10, 20, "s50", "-", "-"));
  public static final Enchantment f_44982_ = reg("looting", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, M, 3, 15, 9, "s50", "-", "-"));
  public static final Enchantment f_44983_ = reg("sweeping", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.WEAPON, M, 3, 5, 9, "+15", "-", "-"));
  public static final Enchantment f_44984_ = reg("efficiency", new Vanilla(Enchantment.Rarity.COMMON, EnchantmentCategory.DIGGER, M, 5, 1, 10, "s50", "-", "-"));
  public static final Enchantment f_44985_ = reg("silk_touch", new Vanilla(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.DIGGER, M, 1, 15, 0, "s50", "-", "drops"));
  public static final Enchantment f_44986_ = reg("unbreaking", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.BREAKABLE, M, 3, 5, 8, "s50", "-", "-"));
  public static final Enchantment f_44987_ = reg("fortune", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.DIGGER, M, 3, 15, 9, "s50", "-", "drops"));
  public static final Enchantment f_44988_ = reg("power", new Vanilla(Enchantment.Rarity.COMMON, EnchantmentCategory.BOW, M, 5, 1, 10, "+15", "-", "-"));
  public static final Enchantment f_44989_ = reg("punch", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.BOW, M, 2, 12, 20, "+25", "-", "-"));
  public static final Enchantment f_44990_ = reg("flame", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.BOW, M, 1, 20, 0, "=50", "-", "-"));
  public static final Enchantment f_44952_ = reg("infinity", new Vanilla(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.BOW, M, 1, 20, 0, "=50", "-", "mendinf"));
  public static final Enchantment f_44953_ = reg("luck_of_the_sea", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.FISHING_ROD, M, 3, 15, 9, "s50", "-", "-"));
  public static final Enchantment f_44954_ = reg("lure", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.FISHING_ROD, M, 3, 15, 9, "s50", "-", "-"));
  public static final Enchantment f_44955_ = reg("loyalty", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.TRIDENT, M, 3, 12, 7, "=50", "-", "trident"));
  public static final Enchantment f_44956_ = reg("impaling", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.TRIDENT, M, 5, 1, 8, "+20", "-", "-"));
  public static final Enchantment f_44957_ = reg("riptide", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.TRIDENT, M, 3, 17, 7, "=50", "-", "trident"));
  public static final Enchantment f_44958_ = reg("channeling", new Vanilla(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.TRIDENT, M, 1, 25, 0, "=50", "-", "trident"));
  public static final Enchantment f_44959_ = reg("multishot", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.CROSSBOW, M, 1, 20, 0, "=50", "-", "crossbow"));
  public static final Enchantment f_44960_ = reg("quick_charge", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.CROSSBOW, M, 3, 12, 20, "=50", "-", "-"));
  public static final Enchantment f_44961_ = reg("piercing", new Vanilla(Enchantment.Rarity.COMMON, EnchantmentCategory.CROSSBOW, M, 4, 1, 10, "=50", "-", "crossbow"));
  public static final Enchantment f_44962_ = reg("mending", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.BREAKABLE, ALL, 1, 0, 25, "+50", "T", "mendinf"));
  public static final Enchantment f_44963_ = reg("vanishing_curse", new Vanilla(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.VANISHABLE, ALL, 1, 25, 0, "=50", "TC", "-"));
  /**
   * Vanilla overrides neither m_7675_ nor m_7677_, so here thorns never hurts an attacker and bane
   * of arthropods never slows its target. In Minecraft both of these hooks take effect.
   */
  private static final class Vanilla extends Enchantment {
    private final int max, base, per; private final String span, flags, group;
    Vanilla(Enchantment.Rarity r, EnchantmentCategory c, EquipmentSlot[] s, int max, int base, int per, String span, String flags, String group) { super(r, c, s); this.max = max; this.base = base; this.per = per; this.span = span; this.flags = flags; this.group = group; }
    public int m_6586_() { return max; }
    public int m_6183_(int l) { return base <= 0 ? base + per * l : base + per * (l - 1); }
    public int m_6175_(int l) { int n = Integer.parseInt(span.substring(1)); return switch (span.charAt(0)) { case '=' -> n; case 's' -> super.m_6183_(l) + n; default -> m_6183_(l) + n; }; }
    public boolean m_6591_() { return flags.contains("T"); }
    public boolean m_6589_() { return flags.contains("C"); }
    public boolean m_6594_() { return !flags.contains("N"); }
    public boolean m_6592_() { return !flags.contains("D"); }
    /**
     * No damage source is excluded up front, so protection here counts against every source.
     * Minecraft's protection gives 0 for damage that bypasses invulnerability.
     */
    public int m_7205_(int l, DamageSource src) {
      if (!group.startsWith("prot:")) return 0;
      String m = src.m_19385_(), k = group.substring(5);
      return switch (k) {
        case "all" -> l;
        case "fire" -> m.equals("inFire") || m.equals("onFire") || m.equals("lava") || m.equals("hotFloor") || m.equals("fireball") ? l * 2 : 0;
        case "fall" -> m.equals("fall") ? l * 3 : 0;
        case "explosion" -> m.startsWith("explosion") ? l * 2 : 0;
        default -> m.equals("arrow") || m.equals("trident") || m.equals("fireball") || m.equals("thrown") || m.equals("witherSkull") ? l * 2 : 0;
      };
    }
    public float m_7335_(int l, MobType t) {
      if (group.equals("damage:all")) return 1.0F + Math.max(0, l - 1) * 0.5F;
      if (group.equals("damage:undead") && t == MobType.f_21641_ || group.equals("damage:arthropod") && t == MobType.f_21642_) return l * 2.5F;
      return 0.0F;
    }
    /**
     * Loyalty, riptide and channeling share the trident group, so loyalty and channeling exclude
     * each other here. Minecraft only keeps riptide apart from the other two.
     */
    protected boolean m_5975_(Enchantment o) {
      if (o instanceof Vanilla v && !group.equals("-") && v.group.split(":")[0].equals(group.split(":")[0])) {
        if (group.startsWith("prot:")) return !group.equals(v.group) && (group.equals("prot:fall") || v.group.equals("prot:fall"));
        return false;
      }
      return super.m_5975_(o);
    }
  }
}
