// Stand-in for Minecraft's MoveTowardsRestrictionGoal: walk back toward the home area when outside it.
package net.minecraft.world.entity.ai.goal;
import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;
public class MoveTowardsRestrictionGoal extends Goal {
    private final PathfinderMob f_25628_;
    private final double f_25632_;
    private Vec3 to;
    public MoveTowardsRestrictionGoal(PathfinderMob mob, double speed) { f_25628_ = mob; f_25632_ = speed; m_7021_(EnumSet.of(Flag.MOVE)); }
    @Override public boolean m_8036_() {
        if (f_25628_.m_21533_()) return false;
        to = DefaultRandomPos.m_148412_(f_25628_, 16, 7, Vec3.m_82539_(f_25628_.m_21534_()), Math.PI / 2);
        return to != null;
    }
    @Override public boolean m_8045_() { return !f_25628_.m_21573_().m_26571_(); }
    @Override public void m_8056_() { f_25628_.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, f_25632_); }
}
