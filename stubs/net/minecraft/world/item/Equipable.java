// Stand-in for Minecraft's Equipable: items worn in an equipment slot, swapped on use.
package net.minecraft.world.item;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
public interface Equipable {
  EquipmentSlot m_40402_();
  default net.minecraft.sounds.SoundEvent m_150681_() { return net.minecraft.sounds.SoundEvents.f_11675_; }
  /**
   * Unlike the game, this has no binding-curse check or use stat, and it copies the held stack
   * rather than clearing it.
   */
  default InteractionResultHolder<ItemStack> m_269277_(Item item, Level level, Player p, InteractionHand hand) {
    ItemStack held = p.m_21120_(hand); Equipable e = m_269088_(held); EquipmentSlot slot = e == null ? EquipmentSlot.MAINHAND : e.m_40402_(); ItemStack worn = p.m_6844_(slot);
    if (ItemStack.m_41728_(held, worn)) return InteractionResultHolder.m_19100_(held);
    p.m_8061_(slot, held.m_41777_());
    return InteractionResultHolder.m_19092_(worn.m_41619_() ? ItemStack.f_41583_ : worn.m_41777_(), level.f_46443_);
  }
  static Equipable m_269088_(ItemStack s) {
    Item i = s.m_41720_();
    if (i instanceof Equipable e) return e;
    if (i instanceof BlockItem b && b.m_40614_() instanceof Equipable e) return e;
    return null;
  }
}
