// Stand-in for Minecraft's LeapAtTargetGoal: leap at a target two to four blocks away.
package net.minecraft.world.entity.ai.goal;
import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
public class LeapAtTargetGoal extends Goal {
    private final Mob f_25488_;
    private LivingEntity f_25489_;
    private final float f_25490_;
    public LeapAtTargetGoal(Mob mob, float yd) { f_25488_ = mob; f_25490_ = yd; m_7021_(EnumSet.of(Flag.JUMP, Flag.MOVE)); }
    @Override public boolean m_8036_() {
        if (f_25488_.m_20160_()) return false;
        f_25489_ = f_25488_.m_5448_();
        if (f_25489_ == null) return false;
        double d = f_25488_.m_20280_(f_25489_);
        return d >= 4.0 && d <= 16.0 && f_25488_.m_20096_() && f_25488_.m_217043_().m_188503_(m_183277_(5)) == 0;
    }
    @Override public boolean m_8045_() { return !f_25488_.m_20096_(); }
    @Override public void m_8056_() {
        Vec3 mv = f_25488_.m_20184_();
        double dx = f_25489_.m_20185_() - f_25488_.m_20185_(), dz = f_25489_.m_20189_() - f_25488_.m_20189_(), l = Math.sqrt(dx * dx + dz * dz);
        if (l > 1e-4) { dx = dx / l * 0.4 + mv.f_82479_ * 0.2; dz = dz / l * 0.4 + mv.f_82481_ * 0.2; }
        f_25488_.m_20334_(dx, f_25490_, dz);
    }
}
