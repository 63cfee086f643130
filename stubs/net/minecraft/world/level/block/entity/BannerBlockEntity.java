// Stand-in for Minecraft's BannerBlockEntity: base colour, pattern list and custom name of a placed banner.
package net.minecraft.world.level.block.entity;
import com.mojang.datafixers.util.Pair;
import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.nbt.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.*;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.state.BlockState;
/**
 * Unlike Minecraft, no update packet is overridden, so the base one gives null.
 */
public class BannerBlockEntity extends BlockEntity {
  private DyeColor baseColor; @Nullable private Component name; @Nullable private ListTag itemPatterns;
  public BannerBlockEntity(BlockPos p, BlockState s) { super(BlockEntityType.f_58935_, p, s); baseColor = ((AbstractBannerBlock) s.m_60734_()).m_48674_(); }
  public BannerBlockEntity(BlockPos p, BlockState s, DyeColor c) { this(p, s); baseColor = c; }
  @Nullable public static ListTag m_58487_(ItemStack s) { CompoundTag t = BlockItem.m_186336_(s); return t != null && t.m_128425_("Patterns", 9) ? t.m_128437_("Patterns", 10).m_6426_() : null; }
  public void m_58489_(ItemStack s, DyeColor c) { baseColor = c; itemPatterns = m_58487_(s); name = s.m_41788_() ? s.m_41786_() : null; }
  public ItemStack m_155043_() {
    ItemStack s = new ItemStack(net.minecraft.world.level.block.BannerBlock.m_49014_(baseColor));
    if (itemPatterns != null && !itemPatterns.isEmpty()) { CompoundTag t = new CompoundTag(); t.m_128365_("Patterns", itemPatterns.m_6426_()); BlockItem.m_186338_(s, m_58903_(), t); }
    if (name != null) s.m_41714_(name); return s;
  }
  @Nullable public Component m_7770_() { return name; }
  public static List<Pair<Holder<BannerPattern>, DyeColor>> m_58484_(DyeColor base, @Nullable ListTag l) {
    List<Pair<Holder<BannerPattern>, DyeColor>> r = new ArrayList<>(); r.add(Pair.of(BannerPattern.m_222697_("b"), base));
    if (l != null) for (int i = 0; i < l.size(); i++) { CompoundTag t = l.m_128728_(i); Holder<BannerPattern> h = BannerPattern.m_222697_(t.m_128461_("Pattern")); if (h != null) r.add(Pair.of(h, DyeColor.m_41053_(t.m_128451_("Color")))); }
    return r;
  }
  public void m_142466_(CompoundTag t) { super.m_142466_(t); if (t.m_128425_("CustomName", 8)) name = Component.Serializer.m_130701_(t.m_128461_("CustomName")); itemPatterns = t.m_128437_("Patterns", 10); }
  protected void m_183515_(CompoundTag t) { super.m_183515_(t); if (itemPatterns != null) t.m_128365_("Patterns", itemPatterns); if (name != null) t.m_128359_("CustomName", Component.Serializer.m_130703_(name)); }
  public CompoundTag m_5995_() { return m_187482_(); }
}
