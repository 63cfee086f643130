// Stand-in for Minecraft's Enchantment: rarity, category, slots, level range and the hooks enchantments override.
package net.minecraft.world.item.enchantment;
import java.util.*;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;
public abstract class Enchantment {
  private final EquipmentSlot[] f_44671_; private final Rarity f_44674_; public final EnchantmentCategory f_44672_; protected String f_44673_;
  protected Enchantment(Rarity r, EnchantmentCategory c, EquipmentSlot[] slots) { f_44674_ = r; f_44672_ = c; f_44671_ = slots; }
  public Map<EquipmentSlot, ItemStack> m_44683_(LivingEntity e) { Map<EquipmentSlot, ItemStack> m = new EnumMap<>(EquipmentSlot.class); for (EquipmentSlot s : f_44671_) { ItemStack i = e.m_6844_(s); if (!i.m_41619_()) m.put(s, i); } return m; }
  public Rarity m_44699_() { return f_44674_; }
  public int m_44702_() { return 1; }
  public int m_6586_() { return 1; }
  public int m_6183_(int level) { return 1 + level * 10; }
  public int m_6175_(int level) { return m_6183_(level) + 5; }
  public int m_7205_(int level, DamageSource src) { return 0; }
  public float m_7335_(int level, MobType type) { return 0.0F; }
  public float getDamageBonus(int level, MobType type, ItemStack stack) { return m_7335_(level, type); }
  public final boolean m_44695_(Enchantment o) { return m_5975_(o) && o.m_5975_(this); }
  protected boolean m_5975_(Enchantment o) { return this != o; }
  protected String m_44703_() { if (f_44673_ == null) { ResourceLocation id = BuiltInRegistries.f_256876_.m_7981_(this); f_44673_ = "enchantment." + id.m_135827_() + "." + id.m_135815_(); } return f_44673_; }
  public String m_44704_() { return m_44703_(); }
  public Component m_44700_(int level) {
    MutableComponent c = Component.m_237115_(m_44704_());
    c.m_130940_(m_6589_() ? ChatFormatting.RED : ChatFormatting.GRAY);
    if (level != 1 || m_6586_() != 1) c.m_130946_(" ").m_7220_(Component.m_237115_("enchantment.level." + level));
    return c;
  }
  /**
   * Minecraft's canEnchant tests this enchantment's category against the item. This stub defers to
   * canApplyAtEnchantingTable, that is, to the item's own hook.
   */
  public boolean m_6081_(ItemStack s) { return canApplyAtEnchantingTable(s); }
  public void m_7677_(LivingEntity user, Entity target, int level) {}
  public void m_7675_(LivingEntity user, Entity attacker, int level) {}
  public boolean m_6591_() { return false; }
  public boolean m_6589_() { return false; }
  public boolean m_6594_() { return true; }
  public boolean m_6592_() { return true; }
  public boolean canApplyAtEnchantingTable(ItemStack s) { return s.m_41720_().canApplyAtEnchantingTable(s, this); }
  public boolean isAllowedOnBooks() { return true; }
  public String toString() { return String.valueOf(BuiltInRegistries.f_256876_.m_7981_(this)); }
  public enum Rarity {
    COMMON(10), UNCOMMON(5), RARE(2), VERY_RARE(1);
    private final int weight;
    Rarity(int w) { weight = w; }
    public int m_44716_() { return weight; }
  }
}
