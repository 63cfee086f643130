// Stand-in for Minecraft's DefaultDispenseItemBehavior: drops one item out of the dispenser's face.
package net.minecraft.core.dispenser;
import net.minecraft.core.*;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DispenserBlock;
public class DefaultDispenseItemBehavior implements DispenseItemBehavior {
  public final ItemStack m_6823_(BlockSource s, ItemStack st) {
    ItemStack r = m_7498_(s, st); m_6824_(s); s.m_7727_().m_46796_(2000, s.m_7961_(), s.m_6414_().m_61143_(DispenserBlock.f_52659_).m_122411_()); return r;
  }
  protected ItemStack m_7498_(BlockSource s, ItemStack st) {
    Direction d = s.m_6414_().m_61143_(DispenserBlock.f_52659_); Position p = DispenserBlock.m_52720_(s);
    m_123378_(s.m_7727_(), st.m_41620_(1), 6, d, p); return st;
  }
  public static void m_123378_(Level level, ItemStack st, int speed, Direction d, Position p) {
    double y = p.m_7098_() - (d.m_122434_() == Direction.Axis.Y ? 0.125 : 0.15625);
    ItemEntity e = new ItemEntity(level, p.m_7096_(), y, p.m_7094_(), st);
    double v = level.f_46441_.m_188500_() * 0.1 + 0.2;
    e.m_20334_(level.f_46441_.m_216328_(d.m_122429_() * v, 0.0172275 * speed), level.f_46441_.m_216328_(0.2, 0.0172275 * speed), level.f_46441_.m_216328_(d.m_122431_() * v, 0.0172275 * speed));
    level.m_7967_(e);
  }
  protected void m_6824_(BlockSource s) { s.m_7727_().m_46796_(1000, s.m_7961_(), 0); }
}
