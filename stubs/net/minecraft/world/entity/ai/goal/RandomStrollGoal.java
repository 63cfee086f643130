// Stand-in for Minecraft's RandomStrollGoal: now and then walk to a random nearby spot.
package net.minecraft.world.entity.ai.goal;
import java.util.EnumSet;
import javax.annotation.Nullable;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;
public class RandomStrollGoal extends Goal {
    protected final PathfinderMob f_25725_;
    protected double f_25726_, f_25727_, f_25728_;
    protected final double f_25729_;
    protected int f_25730_;
    protected boolean f_25731_;
    public RandomStrollGoal(PathfinderMob mob, double speed) { this(mob, speed, 120); }
    public RandomStrollGoal(PathfinderMob mob, double speed, int interval) { this(mob, speed, interval, true); }
    /**
     * checkNoAction is ignored here; Minecraft uses it to refuse strolling once the mob has been
     * idle for 100 ticks or more.
     */
    public RandomStrollGoal(PathfinderMob mob, double speed, int interval, boolean checkNoAction) { f_25725_ = mob; f_25729_ = speed; f_25730_ = interval; m_7021_(EnumSet.of(Flag.MOVE)); }
    @Override public boolean m_8036_() {
        if (f_25725_.m_20160_()) return false;
        if (!f_25731_ && f_25725_.m_217043_().m_188503_(m_183277_(f_25730_)) != 0) return false;
        Vec3 v = m_7037_();
        if (v == null) return false;
        f_25726_ = v.f_82479_; f_25727_ = v.f_82480_; f_25728_ = v.f_82481_; f_25731_ = false;
        return true;
    }
    @Nullable protected Vec3 m_7037_() { return DefaultRandomPos.m_148403_(f_25725_, 10, 7); }
    @Override public boolean m_8045_() { return !f_25725_.m_21573_().m_26571_() && !f_25725_.m_20160_(); }
    @Override public void m_8056_() { f_25725_.m_21573_().m_26519_(f_25726_, f_25727_, f_25728_, f_25729_); }
    @Override public void m_8041_() { f_25725_.m_21573_().m_26573_(); super.m_8041_(); }
}
