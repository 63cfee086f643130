// Stand-in for Minecraft's PotionBrewing: the vanilla brewing mixes (potion to potion, and bottle to splash to lingering).
package net.minecraft.world.item.alchemy;
import java.util.*;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
public class PotionBrewing {
  private record Mix<T>(T from, Item with, T to) {}
  private static final List<Mix<Potion>> POTIONS = new ArrayList<>();
  private static final List<Mix<Item>> CONTAINERS = new ArrayList<>();
  private static Item item(String id) { return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id)); }
  private static void mix(Potion a, String with, Potion b) { Item i = item(with); if (i != null && i != Items.f_41852_) POTIONS.add(new Mix<>(a, i, b)); }
  public static boolean m_43506_(ItemStack s) { m_43499_(); return m_43511_(s) || m_43517_(s); }
  /**
   * Before a public method has run m_43499_, this and m_43511_ scan empty lists and give false;
   * Minecraft fills its mix lists at game bootstrap.
   */
  protected static boolean m_43517_(ItemStack s) { for (Mix<Potion> m : POTIONS) if (s.m_150930_(m.with)) return true; return false; }
  protected static boolean m_43511_(ItemStack s) { for (Mix<Item> m : CONTAINERS) if (s.m_150930_(m.with)) return true; return false; }
  public static boolean m_43508_(ItemStack in, ItemStack with) {
    m_43499_();
    if (!in.m_150930_(Items.f_42589_) && !in.m_150930_(Items.f_42736_) && !in.m_150930_(item("lingering_potion"))) return false;
    Potion p = PotionUtils.m_43579_(in);
    for (Mix<Item> m : CONTAINERS) if (in.m_150930_(m.from) && with.m_150930_(m.with)) return true;
    for (Mix<Potion> m : POTIONS) if (m.from == p && with.m_150930_(m.with)) return true;
    return false;
  }
  public static ItemStack m_43529_(ItemStack with, ItemStack in) {
    m_43499_();
    if (in.m_41619_()) return in;
    Potion p = PotionUtils.m_43579_(in); Item it = in.m_41720_();
    for (Mix<Item> m : CONTAINERS) if (m.from == it && with.m_150930_(m.with)) return PotionUtils.m_43549_(new ItemStack(m.to), p);
    for (Mix<Potion> m : POTIONS) if (m.from == p && with.m_150930_(m.with)) return PotionUtils.m_43549_(new ItemStack(it), m.to);
    return in;
  }
  public static void m_43499_() {
    if (!POTIONS.isEmpty()) return;
    Item lingering = item("lingering_potion");
    CONTAINERS.add(new Mix<>(Items.f_42589_, Items.f_42403_, Items.f_42736_));
    if (lingering != null) CONTAINERS.add(new Mix<>(Items.f_42736_, Items.f_42735_, lingering));
    mix(Potions.f_43599_, "glistering_melon_slice", Potions.f_43600_); mix(Potions.f_43599_, "ghast_tear", Potions.f_43600_); mix(Potions.f_43599_, "rabbit_foot", Potions.f_43600_);
    mix(Potions.f_43599_, "blaze_powder", Potions.f_43600_); mix(Potions.f_43599_, "spider_eye", Potions.f_43600_); mix(Potions.f_43599_, "sugar", Potions.f_43600_);
    mix(Potions.f_43599_, "magma_cream", Potions.f_43600_); mix(Potions.f_43599_, "glowstone_dust", Potions.f_43601_); mix(Potions.f_43599_, "redstone", Potions.f_43600_);
    mix(Potions.f_43599_, "nether_wart", Potions.f_43602_);
    mix(Potions.f_43602_, "golden_carrot", Potions.f_43603_); mix(Potions.f_43603_, "redstone", Potions.f_43604_); mix(Potions.f_43603_, "fermented_spider_eye", Potions.f_43605_);
    mix(Potions.f_43604_, "fermented_spider_eye", Potions.f_43606_); mix(Potions.f_43605_, "redstone", Potions.f_43606_);
    mix(Potions.f_43602_, "magma_cream", Potions.f_43610_); mix(Potions.f_43610_, "redstone", Potions.f_43611_);
    mix(Potions.f_43602_, "rabbit_foot", Potions.f_43607_); mix(Potions.f_43607_, "redstone", Potions.f_43608_); mix(Potions.f_43607_, "glowstone_dust", Potions.f_43609_);
    mix(Potions.f_43607_, "fermented_spider_eye", Potions.f_43615_); mix(Potions.f_43608_, "fermented_spider_eye", Potions.f_43616_);
    mix(Potions.f_43615_, "redstone", Potions.f_43616_); mix(Potions.f_43615_, "glowstone_dust", Potions.f_43617_);
    mix(Potions.f_43602_, "turtle_helmet", Potions.f_43618_); mix(Potions.f_43618_, "redstone", Potions.f_43619_); mix(Potions.f_43618_, "glowstone_dust", Potions.f_43620_);
    mix(Potions.f_43612_, "fermented_spider_eye", Potions.f_43615_); mix(Potions.f_43613_, "fermented_spider_eye", Potions.f_43616_);
    mix(Potions.f_43602_, "sugar", Potions.f_43612_); mix(Potions.f_43612_, "redstone", Potions.f_43613_); mix(Potions.f_43612_, "glowstone_dust", Potions.f_43614_);
    mix(Potions.f_43602_, "pufferfish", Potions.f_43621_); mix(Potions.f_43621_, "redstone", Potions.f_43622_);
    mix(Potions.f_43602_, "glistering_melon_slice", Potions.f_43623_); mix(Potions.f_43623_, "glowstone_dust", Potions.f_43581_);
    mix(Potions.f_43623_, "fermented_spider_eye", Potions.f_43582_); mix(Potions.f_43581_, "fermented_spider_eye", Potions.f_43583_); mix(Potions.f_43582_, "glowstone_dust", Potions.f_43583_);
    mix(Potions.f_43584_, "fermented_spider_eye", Potions.f_43582_); mix(Potions.f_43585_, "fermented_spider_eye", Potions.f_43582_); mix(Potions.f_43586_, "fermented_spider_eye", Potions.f_43583_);
    mix(Potions.f_43602_, "spider_eye", Potions.f_43584_); mix(Potions.f_43584_, "redstone", Potions.f_43585_); mix(Potions.f_43584_, "glowstone_dust", Potions.f_43586_);
    mix(Potions.f_43602_, "ghast_tear", Potions.f_43587_); mix(Potions.f_43587_, "redstone", Potions.f_43588_); mix(Potions.f_43587_, "glowstone_dust", Potions.f_43589_);
    mix(Potions.f_43602_, "blaze_powder", Potions.f_43590_); mix(Potions.f_43590_, "redstone", Potions.f_43591_); mix(Potions.f_43590_, "glowstone_dust", Potions.f_43592_);
    mix(Potions.f_43599_, "fermented_spider_eye", Potions.f_43593_); mix(Potions.f_43593_, "redstone", Potions.f_43594_);
    mix(Potions.f_43602_, "phantom_membrane", Potions.f_43596_); mix(Potions.f_43596_, "redstone", Potions.f_43597_);
  }
}
