// Stand-in for Minecraft's FlyingMob: a mob without gravity or fall damage that glides with air friction.
package net.minecraft.world.entity;
import net.minecraft.core.BlockPos; import net.minecraft.world.damagesource.DamageSource; import net.minecraft.world.level.Level; import net.minecraft.world.level.block.state.BlockState; import net.minecraft.world.phys.Vec3;
public abstract class FlyingMob extends Mob {
  protected FlyingMob(EntityType<? extends FlyingMob> t, Level l) { super(t, l); }
  public boolean m_142535_(float d, float m, DamageSource s) { return false; }
  protected void m_7840_(double y, boolean g, BlockState s, BlockPos p) {}
  public boolean m_6147_() { return false; }
  public void m_7023_(Vec3 in) {
    if (!m_21515_()) return;
    // Ground friction is fixed at 0.546 here, whereas Minecraft reads it from the block
    // underneath.
    float f = m_20069_() ? 0.8F : m_20077_() ? 0.5F : 0.91F, sp = m_20069_() || m_20077_() ? 0.02F : m_20096_() ? 0.1F * (0.16277137F / (0.546F * 0.546F * 0.546F)) : 0.02F;
    m_19920_(sp, in); m_6478_(MoverType.SELF, m_20184_()); m_20256_(m_20184_().m_82490_(m_20096_() && !m_20069_() && !m_20077_() ? 0.546F : f)); m_267689_(false);
  }
}
