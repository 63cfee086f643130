// Stand-in for Minecraft's GoalUtils: checks on candidate positions for wandering goals.
package net.minecraft.world.entity.ai.util;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
public class GoalUtils {
    public static boolean m_26894_(Mob mob) { return mob.m_21573_() instanceof GroundPathNavigation; }
    public static boolean m_148442_(PathfinderMob mob, int r) {
        if (!mob.m_21536_()) return false;
        double d = mob.m_21535_() + r + 1.0;
        BlockPos c = mob.m_21534_();
        double dx = c.m_123341_() + 0.5 - mob.m_20185_(), dy = c.m_123342_() + 0.5 - mob.m_20186_(), dz = c.m_123343_() + 0.5 - mob.m_20189_();
        return dx * dx + dy * dy + dz * dz < d * d;
    }
    public static boolean m_148451_(BlockPos p, PathfinderMob mob) { return p.m_123342_() < mob.m_9236_().m_141937_() || p.m_123342_() > mob.m_9236_().m_151558_(); }
    public static boolean m_148454_(boolean restricted, PathfinderMob mob, BlockPos p) { return restricted && !mob.m_21444_(p); }
    public static boolean m_148448_(PathNavigation nav, BlockPos p) { return !nav.m_6342_(p); }
    public static boolean m_148445_(PathfinderMob mob, BlockPos p) { return mob.m_9236_().m_6425_(p).m_205070_(FluidTags.f_13131_); }
    public static boolean m_148458_(PathfinderMob mob, BlockPos p) { return mob.m_21439_(WalkNodeEvaluator.m_77604_(mob.m_9236_(), p.m_122032_())) != 0.0F; }
    public static boolean m_148461_(PathfinderMob mob, BlockPos p) { return !mob.m_9236_().m_8055_(p).m_60812_(mob.m_9236_(), p).m_83281_(); }
}
