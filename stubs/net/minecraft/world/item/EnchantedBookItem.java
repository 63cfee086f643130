// Stand-in for Minecraft's EnchantedBookItem: enchantments stored under StoredEnchantments.
package net.minecraft.world.item;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
/**
 * Unlike the game's class, this adds no tooltip lines for stored enchantments, so only the base
 * item text shows.
 */
public class EnchantedBookItem extends Item {
  public EnchantedBookItem(Properties p) { super(p); }
  public boolean m_5812_(ItemStack s) { return true; }
  public boolean m_8120_(ItemStack s) { return false; }
  public static ListTag m_41163_(ItemStack s) { CompoundTag t = s.m_41783_(); return t != null ? t.m_128437_("StoredEnchantments", 10) : new ListTag(); }
  public static void m_41153_(ItemStack s, EnchantmentInstance e) {
    ListTag l = m_41163_(s); ResourceLocation id = EnchantmentHelper.m_182432_(e.f_44947_);
    for (Tag x : l) { CompoundTag c = (CompoundTag) x;
      if (id.equals(EnchantmentHelper.m_182446_(c))) { if (EnchantmentHelper.m_182438_(c) < e.f_44948_) EnchantmentHelper.m_182440_(c, e.f_44948_); return; } }
    l.add(EnchantmentHelper.m_182443_(id, e.f_44948_)); s.m_41784_().m_128365_("StoredEnchantments", l);
  }
  public static ItemStack m_41161_(EnchantmentInstance e) { ItemStack s = new ItemStack(Items.f_42690_); m_41153_(s, e); return s; }
}
