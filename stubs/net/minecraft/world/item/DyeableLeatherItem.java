// Stand-in for Minecraft's DyeableLeatherItem: a colour kept in the stack's display tag; dyes mix as in the game.
package net.minecraft.world.item;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
public interface DyeableLeatherItem {
  default boolean m_41113_(ItemStack s) { CompoundTag d = s.m_41737_("display"); return d != null && d.m_128425_("color", 99); }
  default int m_41121_(ItemStack s) { CompoundTag d = s.m_41737_("display"); return d != null && d.m_128425_("color", 99) ? d.m_128451_("color") : 10511680; }
  default void m_41123_(ItemStack s) { CompoundTag d = s.m_41737_("display"); if (d != null) d.m_128473_("color"); }
  default void m_41115_(ItemStack s, int c) { s.m_41698_("display").m_128405_("color", c); }
  static ItemStack m_41118_(ItemStack s, List<DyeItem> dyes) {
    if (!(s.m_41720_() instanceof DyeableLeatherItem d)) return ItemStack.f_41583_;
    ItemStack out = s.m_255036_(1); int[] sum = new int[3]; int max = 0, n = 0;
    if (d.m_41113_(s)) { int c = d.m_41121_(out); int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255; max += Math.max(r, Math.max(g, b)); sum[0] += r; sum[1] += g; sum[2] += b; n++; }
    for (DyeItem dye : dyes) { float[] f = dye.m_41089_().m_41068_(); int r = (int) (f[0] * 255), g = (int) (f[1] * 255), b = (int) (f[2] * 255); max += Math.max(r, Math.max(g, b)); sum[0] += r; sum[1] += g; sum[2] += b; n++; }
    int r = sum[0] / n, g = sum[1] / n, b = sum[2] / n; float avgMax = (float) max / n, m = Math.max(r, Math.max(g, b));
    r = (int) (r * avgMax / m); g = (int) (g * avgMax / m); b = (int) (b * avgMax / m);
    d.m_41115_(out, (r << 8 | g) << 8 | b);
    return out;
  }
}
