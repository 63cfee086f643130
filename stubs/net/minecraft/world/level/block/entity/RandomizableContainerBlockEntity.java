// Stand-in for Minecraft's RandomizableContainerBlockEntity: a container that may still hold an unrolled loot table.
package net.minecraft.world.level.block.entity;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.*;
import net.minecraft.world.phys.Vec3;
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
  @Nullable protected ResourceLocation f_59605_; protected long f_59606_;
  protected RandomizableContainerBlockEntity(BlockEntityType<?> t, BlockPos p, BlockState s) { super(t, p, s); }
  protected abstract NonNullList<ItemStack> m_7086_();
  protected abstract void m_6520_(NonNullList<ItemStack> l);
  public void m_59626_(ResourceLocation table, long seed) { f_59605_ = table; f_59606_ = seed; }
  protected boolean m_59631_(CompoundTag t) { if (t.m_128425_("LootTable", 8)) { f_59605_ = new ResourceLocation(t.m_128461_("LootTable")); f_59606_ = t.m_128454_("LootTableSeed"); return true; } return false; }
  protected boolean m_59634_(CompoundTag t) { if (f_59605_ == null) return false; t.m_128359_("LootTable", f_59605_.toString()); if (f_59606_ != 0) t.m_128356_("LootTableSeed", f_59606_); return true; }
  /**
   * Each call in these files passes null, so loot rolls without a player's luck, unlike vanilla,
   * which also unpacks with the opening player and fires the loot-generation advancement trigger.
   */
  public void m_59640_(@Nullable Player p) {
    if (f_59605_ == null || !(f_58857_ instanceof ServerLevel sl)) return;
    ResourceLocation table = f_59605_; f_59605_ = null;
    LootParams.Builder b = new LootParams.Builder(sl).m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(f_58858_));
    if (p != null) b.m_287239_(p.m_36336_()).m_287286_(LootContextParams.f_81455_, p);
    sl.m_7654_().m_278653_().m_278676_(table).m_287188_(this, b.m_287235_(LootContextParamSets.f_81411_), f_59606_);
    m_6596_();
  }
  public void m_142466_(CompoundTag t) { super.m_142466_(t); NonNullList<ItemStack> l = NonNullList.m_122780_(m_6643_(), ItemStack.f_41583_); if (!m_59631_(t)) ContainerHelper.m_18980_(t, l); m_6520_(l); }
  protected void m_183515_(CompoundTag t) { super.m_183515_(t); if (!m_59634_(t)) ContainerHelper.m_18973_(t, m_7086_()); }
  public boolean m_7983_() { m_59640_(null); return m_7086_().stream().allMatch(ItemStack::m_41619_); }
  public ItemStack m_8020_(int i) { m_59640_(null); return m_7086_().get(i); }
  public ItemStack m_7407_(int i, int n) { m_59640_(null); ItemStack s = ContainerHelper.m_18969_(m_7086_(), i, n); if (!s.m_41619_()) m_6596_(); return s; }
  public ItemStack m_8016_(int i) { m_59640_(null); return ContainerHelper.m_18966_(m_7086_(), i); }
  public void m_6836_(int i, ItemStack s) { m_59640_(null); m_7086_().set(i, s); if (s.m_41613_() > m_6893_()) s.m_41764_(m_6893_()); m_6596_(); }
  public void m_6211_() { m_7086_().clear(); }
  public int m_6643_() { return m_7086_().size(); }
}
