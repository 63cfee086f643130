// Stand-in for Minecraft's TridentItem: a spear held up on use (throwing is the game's projectile code, not stood in).
package net.minecraft.world.item;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
public class TridentItem extends Item {
  public TridentItem(Properties p) { super(p); }
  public UseAnim m_6164_(ItemStack s) { return UseAnim.SPEAR; }
  public int m_8105_(ItemStack s) { return 72000; }
  public int m_6473_() { return 1; }
  /**
   * No riptide failure outside water or rain, unlike Minecraft.
   */
  public InteractionResultHolder<ItemStack> m_7203_(Level level, Player p, InteractionHand hand) { ItemStack s = p.m_21120_(hand); if (s.m_41773_() >= s.m_41776_() - 1) return InteractionResultHolder.m_19100_(s); p.m_6672_(hand); return InteractionResultHolder.m_19096_(s); }
}
