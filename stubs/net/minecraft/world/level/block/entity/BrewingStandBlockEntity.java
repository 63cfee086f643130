// Stand-in for Minecraft's BrewingStandBlockEntity: three bottles, an ingredient and blaze-powder fuel; brews for 400 ticks through Forge's BrewingRecipeRegistry.
package net.minecraft.world.level.block.entity;
import net.minecraft.core.*;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.*;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.brewing.BrewingRecipeRegistry;
/**
 * There is no m_7013_ override and no WorldlyContainer, so any item fits any slot from any side,
 * unlike vanilla, which limits each slot and face.
 */
public class BrewingStandBlockEntity extends BaseContainerBlockEntity {
  private NonNullList<ItemStack> items = NonNullList.m_122780_(5, ItemStack.f_41583_); private int brewTime, fuel; private Item ingredient;
  private final ContainerData data = new ContainerData() {
    public int m_6413_(int i) { return i == 0 ? brewTime : fuel; }
    public void m_8050_(int i, int v) { if (i == 0) brewTime = v; else fuel = v; }
    public int m_6499_() { return 2; }
  };
  public BrewingStandBlockEntity(BlockPos p, BlockState s) { super(BlockEntityType.f_58927_, p, s); }
  protected Component m_6820_() { return Component.m_237115_("container.brewing"); }
  protected AbstractContainerMenu m_6555_(int id, Inventory inv) { return new BrewingStandMenu(id, inv, this, data); }
  public static boolean fuel(ItemStack s) { return s.m_150930_(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("blaze_powder"))); }
  public static void tick(Level l, BlockPos p, BlockState s, BrewingStandBlockEntity be) {
    ItemStack f = be.items.get(4), in = be.items.get(3);
    if (be.fuel <= 0 && fuel(f)) { be.fuel = 20; f.m_41774_(1); be.m_6596_(); }
    boolean can = false; for (int i = 0; i < 3; i++) can |= BrewingRecipeRegistry.hasOutput(be.items.get(i), in);
    if (be.brewTime > 0) { if (--be.brewTime == 0 && can) be.brew(l, p, in); else if (!can || !in.m_150930_(be.ingredient)) be.brewTime = 0; be.m_6596_(); }
    else if (can && be.fuel > 0) { be.fuel--; be.brewTime = 400; be.ingredient = in.m_41720_(); be.m_6596_(); }
    BlockState n = s; for (int i = 0; i < 3; i++) n = n.m_61124_(BrewingStandBlock.f_50905_[i], !be.items.get(i).m_41619_());
    if (n != s) l.m_7731_(p, n, 2);
  }
  /**
   * Brews without posting Forge's brewing events and without playing vanilla's brewing sound.
   */
  private void brew(Level l, BlockPos p, ItemStack in) {
    for (int i = 0; i < 3; i++) { ItemStack out = BrewingRecipeRegistry.getOutput(items.get(i), in); if (!out.m_41619_()) items.set(i, out); }
    ItemStack rest = in.m_41720_().getCraftingRemainingItem(in); in.m_41774_(1);
    if (in.m_41619_()) items.set(3, rest); else if (!rest.m_41619_()) Containers.m_18992_(l, p.m_123341_(), p.m_123342_(), p.m_123343_(), rest);
  }
  public void m_142466_(CompoundTag t) { super.m_142466_(t); items = NonNullList.m_122780_(5, ItemStack.f_41583_); ContainerHelper.m_18980_(t, items); brewTime = t.m_128448_("BrewTime"); fuel = t.m_128445_("Fuel"); }
  protected void m_183515_(CompoundTag t) { super.m_183515_(t); ContainerHelper.m_18973_(t, items); t.m_128376_("BrewTime", (short) brewTime); t.m_128344_("Fuel", (byte) fuel); }
  public int m_6643_() { return 5; }
  public boolean m_7983_() { return items.stream().allMatch(ItemStack::m_41619_); }
  public ItemStack m_8020_(int i) { return i >= 0 && i < 5 ? items.get(i) : ItemStack.f_41583_; }
  public ItemStack m_7407_(int i, int n) { return ContainerHelper.m_18969_(items, i, n); }
  public ItemStack m_8016_(int i) { return ContainerHelper.m_18966_(items, i); }
  public void m_6836_(int i, ItemStack s) { if (i >= 0 && i < 5) items.set(i, s); m_6596_(); }
  public void m_6211_() { items.clear(); }
}
