// Stand-in for Minecraft's InventoryMenu: the player's own menu (2x2 grid, armour, inventory, offhand).
package net.minecraft.world.inventory;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
public class InventoryMenu extends AbstractContainerMenu {
  public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");
  private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
  private final CraftingContainer f_39706_ = new TransientCraftingContainer(this, 2, 2); private final ResultContainer f_39707_ = new ResultContainer(); public final boolean f_39704_; private final Player f_39708_;
  public InventoryMenu(Inventory inv, boolean local, Player owner) {
    super(null, 0); f_39704_ = local; f_39708_ = owner;
    m_38897_(new ResultSlot(inv.f_35978_, f_39706_, f_39707_, 0, 154, 28));
    for (int r = 0; r < 2; r++) for (int c = 0; c < 2; c++) m_38897_(new Slot(f_39706_, c + r * 2, 98 + c * 18, 18 + r * 18));
    for (int k = 0; k < 4; k++) { EquipmentSlot es = ARMOR[k];
      // These armour slots let a survival player take off an item with Curse of Binding, which
      // Minecraft blocks.
      m_38897_(new Slot(inv, 39 - k, 8, 8 + k * 18) { public int m_6641_() { return 1; } public boolean m_5857_(ItemStack s) { return LivingEntity.m_147233_(s) == es; } }); }
    for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c + (r + 1) * 9, 8 + c * 18, 84 + r * 18));
    for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c, 8 + c * 18, 142));
    m_38897_(new Slot(inv, 40, 77, 62));
  }
  public boolean m_6875_(Player p) { return true; }
  /**
   * Computes the 2x2 result on the client too and skips the recipe-unlock check; Minecraft does
   * this only on the server.
   */
  public void m_6199_(net.minecraft.world.Container c) {
    net.minecraft.world.level.Level level = f_39708_.m_9236_();
    f_39707_.m_6836_(0, level.m_7465_().m_44015_(net.minecraft.world.item.crafting.RecipeType.f_44107_, f_39706_, level).map(r -> r.m_5874_(f_39706_, level.m_9598_())).orElse(ItemStack.f_41583_));
  }
  public void m_6877_(Player p) { super.m_6877_(p); f_39707_.m_6211_(); if (!p.m_9236_().f_46443_) m_150411_(p, f_39706_); }
  public ItemStack m_7648_(Player p, int i) {
    Slot slot = f_38839_.get(i); if (!slot.m_6657_()) return ItemStack.f_41583_;
    ItemStack s = slot.m_7993_(), copy = s.m_41777_(); EquipmentSlot es = LivingEntity.m_147233_(copy);
    if (i == 0) { if (!m_38903_(s, 9, 45, true)) return ItemStack.f_41583_; slot.m_40234_(s, copy); }
    else if (i < 9) { if (!m_38903_(s, 9, 45, false)) return ItemStack.f_41583_; }
    else if (es.m_20743_() == EquipmentSlot.Type.ARMOR && !f_38839_.get(8 - es.m_20749_()).m_6657_()) { int k = 8 - es.m_20749_(); if (!m_38903_(s, k, k + 1, false)) return ItemStack.f_41583_; }
    else if (es == EquipmentSlot.OFFHAND && !f_38839_.get(45).m_6657_()) { if (!m_38903_(s, 45, 46, false)) return ItemStack.f_41583_; }
    else if (i < 36) { if (!m_38903_(s, 36, 45, false)) return ItemStack.f_41583_; }
    else if (i < 45) { if (!m_38903_(s, 9, 36, false)) return ItemStack.f_41583_; }
    else if (!m_38903_(s, 9, 45, false)) return ItemStack.f_41583_;
    if (s.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
    if (s.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
    slot.m_142406_(p, s);
    return copy;
  }
  public boolean m_5882_(ItemStack s, Slot slot) { return slot.f_40218_ != f_39707_ && super.m_5882_(s, slot); }
}
