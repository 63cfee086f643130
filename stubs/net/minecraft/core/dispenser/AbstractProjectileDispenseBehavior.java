// Stand-in for Minecraft's AbstractProjectileDispenseBehavior: a dispenser shoots the item as a projectile.
package net.minecraft.core.dispenser;
import net.minecraft.core.*;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DispenserBlock;
public abstract class AbstractProjectileDispenseBehavior extends DefaultDispenseItemBehavior {
  public ItemStack m_7498_(BlockSource s, ItemStack st) {
    Level level = s.m_7727_(); Position p = DispenserBlock.m_52720_(s); Direction d = s.m_6414_().m_61143_(DispenserBlock.f_52659_);
    Projectile pr = m_6895_(level, p, st);
    pr.m_6686_(d.m_122429_(), d.m_122430_() + 0.1f, d.m_122431_(), m_7104_(), m_7101_());
    level.m_7967_(pr); st.m_41774_(1); return st;
  }
  protected void m_6824_(BlockSource s) { s.m_7727_().m_46796_(1002, s.m_7961_(), 0); }
  protected abstract Projectile m_6895_(Level level, Position at, ItemStack stack);
  protected float m_7101_() { return 6.0f; }
  protected float m_7104_() { return 1.1f; }
}
