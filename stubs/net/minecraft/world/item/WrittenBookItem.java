// Stand-in for Minecraft's WrittenBookItem: a signed book whose pages are in the tag.
package net.minecraft.world.item;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
/**
 * Use opens no book, unlike Minecraft.
 */
public class WrittenBookItem extends Item {
  public WrittenBookItem(Properties p) { super(p); }
  public static int m_43477_(ItemStack s) { CompoundTag t = s.m_41783_(); return t != null ? t.m_128437_("pages", 8).size() : 0; }
  public Component m_7626_(ItemStack s) { CompoundTag t = s.m_41783_(); if (t != null && !t.m_128461_("title").isEmpty()) return Component.m_237113_(t.m_128461_("title")); return super.m_7626_(s); }
  public boolean m_5812_(ItemStack s) { return true; }
}
