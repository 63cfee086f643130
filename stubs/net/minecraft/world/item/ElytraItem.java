// Stand-in for Minecraft's ElytraItem: chest-worn wings, usable until one point of durability is left.
package net.minecraft.world.item;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
/**
 * Unlike the game's elytra, this registers no dispenser behaviour and keeps the Equipable default
 * equip sound.
 */
public class ElytraItem extends Item implements Equipable {
  public ElytraItem(Properties p) { super(p); }
  public static boolean m_41140_(ItemStack s) { return s.m_41773_() < s.m_41776_() - 1; }
  public boolean m_6832_(ItemStack s, ItemStack r) { return r.m_150930_(Items.f_42714_); }
  public InteractionResultHolder<ItemStack> m_7203_(Level level, Player p, InteractionHand hand) { return m_269277_(this, level, p, hand); }
  public EquipmentSlot m_40402_() { return EquipmentSlot.CHEST; }
}
