// Stand-in for Minecraft's EnchantmentInstance: an enchantment at a level.
package net.minecraft.world.item.enchantment;
public class EnchantmentInstance {
  public final Enchantment f_44947_; public final int f_44948_;
  public EnchantmentInstance(Enchantment e, int level) { f_44947_ = e; f_44948_ = level; }
  public int weight() { return f_44947_.m_44699_().m_44716_(); }
}
