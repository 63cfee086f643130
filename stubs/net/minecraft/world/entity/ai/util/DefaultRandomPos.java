// Stand-in for Minecraft's DefaultRandomPos: random reachable spots around, toward or away from a point.
package net.minecraft.world.entity.ai.util;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
public class DefaultRandomPos {
    @Nullable public static Vec3 m_148403_(PathfinderMob mob, int h, int v) {
        boolean r = GoalUtils.m_148442_(mob, h);
        return RandomPos.m_148542_(mob, () -> toward(mob, h, r, RandomPos.m_217851_(mob.m_217043_(), h, v)));
    }
    @Nullable public static Vec3 m_148412_(PathfinderMob mob, int h, int v, Vec3 to, double angle) { return within(mob, h, v, to.m_82492_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_()), angle); }
    @Nullable public static Vec3 m_148407_(PathfinderMob mob, int h, int v, Vec3 from) { return within(mob, h, v, mob.m_20182_().m_82546_(from), Math.PI / 2); }
    private static Vec3 within(PathfinderMob mob, int h, int v, Vec3 dir, double angle) {
        boolean r = GoalUtils.m_148442_(mob, h);
        return RandomPos.m_148542_(mob, () -> {
            BlockPos d = RandomPos.m_217855_(mob.m_217043_(), h, v, 0, dir.f_82479_, dir.f_82481_, angle);
            return d == null ? null : toward(mob, h, r, d);
        });
    }
    @Nullable private static BlockPos toward(PathfinderMob mob, int h, boolean restricted, BlockPos dir) {
        BlockPos p = RandomPos.m_217863_(mob, h, mob.m_217043_(), dir);
        return !GoalUtils.m_148451_(p, mob) && !GoalUtils.m_148454_(restricted, mob, p) && !GoalUtils.m_148448_(mob.m_21573_(), p) && !GoalUtils.m_148458_(mob, p) ? p : null;
    }
}
