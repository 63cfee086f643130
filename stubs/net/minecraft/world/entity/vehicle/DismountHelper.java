// Stand-in for Minecraft's DismountHelper: where a rider can be set down (a floor under it, no blocks in its box).
package net.minecraft.world.entity.vehicle;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
public class DismountHelper {
    public static boolean m_38439_(double floor) { return !Double.isInfinite(floor) && floor < 1.0; }
    public static boolean m_38456_(CollisionGetter level, LivingEntity e, AABB box) { return level.m_45756_(e, box); }
    @Nullable public static Vec3 m_38441_(EntityType<?> type, CollisionGetter level, BlockPos pos, boolean checkDanger) {
        double floor = level.m_45573_(pos);
        if (!m_38439_(floor)) return null;
        Vec3 v = Vec3.m_82514_(pos, floor);
        AABB box = type.m_20680_().m_20393_(v);
        return level.m_45756_(null, box) ? v : null;
    }
}
