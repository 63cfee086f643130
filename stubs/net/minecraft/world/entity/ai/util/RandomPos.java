// Stand-in for Minecraft's RandomPos: random offsets and the best-scored of ten tries.
package net.minecraft.world.entity.ai.util;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
public class RandomPos {
    public static BlockPos m_217851_(RandomSource r, int h, int v) { return new BlockPos(r.m_188503_(2 * h + 1) - h, r.m_188503_(2 * v + 1) - v, r.m_188503_(2 * h + 1) - h); }
    @Nullable
    public static BlockPos m_217855_(RandomSource r, int h, int v, int yOff, double dx, double dz, double angle) {
        double a = Math.atan2(dz, dx) - Math.PI / 2 + (2.0 * r.m_188501_() - 1.0) * angle;
        double d = Math.sqrt(r.m_188500_()) * Math.sqrt(2.0) * h;
        double x = -d * Math.sin(a), z = d * Math.cos(a);
        if (Math.abs(x) > h || Math.abs(z) > h) return null;
        return BlockPos.m_274561_(x, r.m_188503_(2 * v + 1) - v + yOff, z);
    }
    public static BlockPos m_148545_(BlockPos p, int maxY, Predicate<BlockPos> solid) {
        if (!solid.test(p)) return p;
        BlockPos q = p.m_7494_();
        while (q.m_123342_() < maxY && solid.test(q)) q = q.m_7494_();
        return q;
    }
    public static BlockPos m_217863_(PathfinderMob mob, int h, RandomSource r, BlockPos dir) {
        int x = dir.m_123341_(), z = dir.m_123343_();
        if (mob.m_21536_() && h > 1) {
            BlockPos c = mob.m_21534_();
            x += mob.m_20185_() > c.m_123341_() ? -r.m_188503_(h / 2) : r.m_188503_(h / 2);
            z += mob.m_20189_() > c.m_123343_() ? -r.m_188503_(h / 2) : r.m_188503_(h / 2);
        }
        return BlockPos.m_274561_(x + mob.m_20185_(), dir.m_123342_() + mob.m_20186_(), z + mob.m_20189_());
    }
    @Nullable public static Vec3 m_148542_(PathfinderMob mob, Supplier<BlockPos> gen) { return m_148561_(gen, mob::m_21692_); }
    @Nullable
    public static Vec3 m_148561_(Supplier<BlockPos> gen, ToDoubleFunction<BlockPos> score) {
        double best = Double.NEGATIVE_INFINITY;
        BlockPos pick = null;
        for (int i = 0; i < 10; i++) {
            BlockPos p = gen.get();
            if (p != null) { double s = score.applyAsDouble(p); if (s > best) { best = s; pick = p; } }
        }
        return pick != null ? Vec3.m_82539_(pick) : null;
    }
}
