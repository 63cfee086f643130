// Stand-in for Minecraft's ItemUtils: start using at once, and hand back a filled container.
package net.minecraft.world.item;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
public class ItemUtils {
  public static InteractionResultHolder<ItemStack> m_150959_(Level level, Player p, InteractionHand hand) { p.m_6672_(hand); return InteractionResultHolder.m_19096_(p.m_21120_(hand)); }
  public static ItemStack m_41817_(ItemStack empty, Player p, ItemStack filled, boolean noDup) {
    // In creative without noDup, a filled item with no room is lost here; Minecraft drops it
    // instead.
    if (p.m_150110_().f_35937_) { if (!noDup || !p.m_150109_().m_36063_(filled)) p.m_150109_().m_36054_(filled); return empty; }
    empty.m_41774_(1);
    if (empty.m_41619_()) return filled;
    if (!p.m_150109_().m_36054_(filled)) p.m_36176_(filled, false);
    return empty;
  }
  public static ItemStack m_41813_(ItemStack empty, Player p, ItemStack filled) { return m_41817_(empty, p, filled, true); }
}
