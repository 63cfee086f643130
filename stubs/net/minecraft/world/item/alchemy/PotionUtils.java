// Stand-in for Minecraft's PotionUtils: the potion and custom effects stored in a stack's tag, and their colour.
package net.minecraft.world.item.alchemy;
import java.util.*;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
public class PotionUtils {
  public static List<MobEffectInstance> m_43547_(ItemStack s) { return m_43566_(s.m_41783_()); }
  public static List<MobEffectInstance> m_43566_(CompoundTag t) { List<MobEffectInstance> l = new ArrayList<>(m_43577_(t).m_43488_()); m_43568_(t, l); return l; }
  public static List<MobEffectInstance> m_43571_(ItemStack s) { List<MobEffectInstance> l = new ArrayList<>(); m_43568_(s.m_41783_(), l); return l; }
  public static void m_43568_(CompoundTag t, List<MobEffectInstance> l) {
    if (t == null || !t.m_128425_("CustomPotionEffects", 9)) return;
    for (Tag x : t.m_128437_("CustomPotionEffects", 10)) { MobEffectInstance e = MobEffectInstance.m_19560_((CompoundTag) x); if (e != null) l.add(e); }
  }
  public static Potion m_43579_(ItemStack s) { return m_43577_(s.m_41783_()); }
  public static Potion m_43577_(CompoundTag t) { return t == null ? Potions.f_43598_ : Potion.m_43489_(t.m_128461_("Potion")); }
  public static ItemStack m_43549_(ItemStack s, Potion p) {
    if (p == Potions.f_43598_) s.m_41749_("Potion"); else s.m_41784_().m_128359_("Potion", BuiltInRegistries.f_256980_.m_7981_(p).toString());
    return s;
  }
  public static ItemStack m_43552_(ItemStack s, Collection<MobEffectInstance> effects) {
    if (effects.isEmpty()) return s;
    CompoundTag t = s.m_41784_(); ListTag l = t.m_128437_("CustomPotionEffects", 9);
    for (MobEffectInstance e : effects) l.add(e.m_19555_(new CompoundTag()));
    t.m_128365_("CustomPotionEffects", l); return s;
  }
  public static int m_43575_(ItemStack s) { CompoundTag t = s.m_41783_(); if (t != null && t.m_128425_("CustomPotionColor", 99)) return t.m_128451_("CustomPotionColor"); return m_43579_(s) == Potions.f_43598_ ? 16253176 : m_43564_(m_43547_(s)); }
  public static int m_43559_(Potion p) { return p == Potions.f_43598_ ? 16253176 : m_43564_(p.m_43488_()); }
  public static int m_43564_(Collection<MobEffectInstance> effects) {
    if (effects.isEmpty()) return 3694022;
    float r = 0, g = 0, b = 0; int n = 0;
    for (MobEffectInstance e : effects) if (e.m_19572_()) { int c = e.m_19544_().m_19484_(), k = e.m_19564_() + 1; r += k * (c >> 16 & 255) / 255.0F; g += k * (c >> 8 & 255) / 255.0F; b += k * (c & 255) / 255.0F; n += k; }
    if (n == 0) return 0;
    return (int) (r / n * 255.0F) << 16 | (int) (g / n * 255.0F) << 8 | (int) (b / n * 255.0F);
  }
}
