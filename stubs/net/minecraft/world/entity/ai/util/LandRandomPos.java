// Stand-in for Minecraft's LandRandomPos: random dry, standable spots for walking mobs.
package net.minecraft.world.entity.ai.util;
import java.util.function.ToDoubleFunction;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
public class LandRandomPos {
    @Nullable public static Vec3 m_148488_(PathfinderMob mob, int h, int v) { return m_148503_(mob, h, v, mob::m_21692_); }
    @Nullable public static Vec3 m_148503_(PathfinderMob mob, int h, int v, ToDoubleFunction<BlockPos> score) {
        boolean r = GoalUtils.m_148442_(mob, h);
        return RandomPos.m_148561_(() -> {
            BlockPos p = m_148513_(mob, h, r, RandomPos.m_217851_(mob.m_217043_(), h, v));
            return p == null ? null : m_148518_(mob, p);
        }, score);
    }
    @Nullable public static BlockPos m_148513_(PathfinderMob mob, int h, boolean restricted, BlockPos dir) {
        BlockPos p = RandomPos.m_217863_(mob, h, mob.m_217043_(), dir);
        return !GoalUtils.m_148451_(p, mob) && !GoalUtils.m_148454_(restricted, mob, p) && !GoalUtils.m_148448_(mob.m_21573_(), p) ? p : null;
    }
    @Nullable public static BlockPos m_148518_(PathfinderMob mob, BlockPos p) {
        p = RandomPos.m_148545_(p, mob.m_9236_().m_151558_(), q -> GoalUtils.m_148461_(mob, q));
        return !GoalUtils.m_148445_(mob, p) && !GoalUtils.m_148458_(mob, p) ? p : null;
    }
}
