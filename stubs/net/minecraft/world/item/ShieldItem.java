// Stand-in for Minecraft's ShieldItem: raised on use to block; its colour is the banner base in BlockEntityTag.
package net.minecraft.world.item;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
public class ShieldItem extends Item implements Equipable {
  /**
   * This constructor registers no dispenser behaviour, unlike Minecraft, whose shield constructor
   * lets dispensers equip shields.
   */
  public ShieldItem(Properties p) { super(p); }
  public UseAnim m_6164_(ItemStack s) { return UseAnim.BLOCK; }
  public int m_8105_(ItemStack s) { return 72000; }
  public InteractionResultHolder<ItemStack> m_7203_(Level level, Player p, InteractionHand hand) { ItemStack s = p.m_21120_(hand); p.m_6672_(hand); return InteractionResultHolder.m_19096_(s); }
  public boolean m_6832_(ItemStack s, ItemStack r) { return r.m_204117_(net.minecraft.tags.ItemTags.f_13168_) || super.m_6832_(s, r); }
  public EquipmentSlot m_40402_() { return EquipmentSlot.OFFHAND; }
  public String m_5671_(ItemStack s) { return BlockItem.m_186336_(s) != null ? m_5524_() + "." + m_43102_(s).m_41065_() : super.m_5671_(s); }
  public static DyeColor m_43102_(ItemStack s) { CompoundTag t = BlockItem.m_186336_(s); return t != null ? DyeColor.m_41053_(t.m_128451_("Base")) : DyeColor.WHITE; }
  public boolean canPerformAction(ItemStack s, net.minecraftforge.common.ToolAction a) { return net.minecraftforge.common.ToolActions.DEFAULT_SHIELD_ACTIONS.contains(a); }
}
