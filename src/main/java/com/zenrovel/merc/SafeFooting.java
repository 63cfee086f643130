package com.zenrovel.merc;

import com.zenrovel.SZConfig;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a mercenary's paths off dangerous footing: lava, fire, damaging blocks, powder snow and long drops.
 */
public final class SafeFooting {
    /** The largest drop, in blocks, between two nodes of a safe path. */
    public static final int MAX_DROP = 3;

    /** How close, in blocks, the end of a chase path that cannot reach its target must come to it. */
    public static final double CHASE_END = 2.0D;

    private SafeFooting() {
    }

    /** Whether safe footing is enabled in the config. */
    public static boolean on() {
        return SZConfig.mercsSafeFooting();
    }

    // === Pathfinding tweaks. ===

    /** The fall limit: {@link #MAX_DROP} while safe footing is on, otherwise vanilla's. */
    public static int maxFall(int vanilla) {
        return on() ? MAX_DROP : vanilla;
    }

    /** Fire path types are impassable while safe footing is on; everything else keeps vanilla's malus. */
    public static float malus(BlockPathTypes type, float vanilla) {
        // A malus of -1 makes the pathfinder treat fire as impassable.
        return on() && (type == BlockPathTypes.DAMAGE_FIRE || type == BlockPathTypes.DANGER_FIRE)
            ? -1.0F : vanilla;
    }

    // === Path checks. ===

    /** Whether the whole path is safe. */
    public static boolean safe(@Nullable Path path) {
        return safe(path, 0);
    }

    /** Whether the path is safe from its next node on. */
    public static boolean safeAhead(@Nullable Path path) {
        // Starts at least at node 1, so the node the mob already stands on is never checked.
        return path != null && safe(path, Math.max(1, path.m_77399_()));
    }

    private static boolean safe(@Nullable Path path, int from) {
        if (path == null) {
            return false;
        }
        for (int i = from; i < path.m_77398_(); i++) {
            Node node = path.m_77375_(i);
            if (node.f_77282_ == BlockPathTypes.LAVA
                || node.f_77282_ == BlockPathTypes.DAMAGE_FIRE || node.f_77282_ == BlockPathTypes.DANGER_FIRE
                || node.f_77282_ == BlockPathTypes.DAMAGE_OTHER || node.f_77282_ == BlockPathTypes.POWDER_SNOW) {
                return false;
            }
            // A drop from the previous node deeper than MAX_DROP.
            if (i > 0 && path.m_77375_(i - 1).f_77272_ - node.f_77272_ > MAX_DROP) {
                return false;
            }
        }
        return true;
    }

    /**
     * A path to {@code target}, or {@code null} when it neither reaches the target nor ends within
     * {@link #CHASE_END} of it.
     */
    @Nullable
    public static Path chase(PathfinderMob mob, Entity target) {
        Path path = mob.m_21573_().m_6570_(target, 0);
        if (path == null) {
            return null;
        }
        Node end = path.m_77395_();
        // A partial path is accepted when its end block's centre lies within 2 blocks of the
        // target.
        if (path.m_77403_() || end != null && target.m_20275_(end.f_77271_ + 0.5, end.f_77272_, end.f_77273_ + 0.5) <= CHASE_END * CHASE_END) {
            return path;
        }
        return null;
    }

    /**
     * A path to {@code to}. While safe footing is on, {@code null} when the path is unsafe or ends outside
     * {@code base}.
     */
    @Nullable
    public static Path walk(PathfinderMob mob, @Nullable BlockPos base, Vec3 to) {
        Path path = mob.m_21573_().m_7864_(BlockPos.m_274446_(to), 0);
        if (!on()) {
            return path;
        }
        // Null paths also fail here, so the end-node read below never sees null.
        if (!safe(path)) {
            return null;
        }
        Node end = path.m_77395_();
        // Outside a server level the base check is skipped.
        if (end != null && mob.m_9236_() instanceof ServerLevel level && !BaseInside.ours(level, base, end.m_77288_())) {
            return null;
        }
        return path;
    }
}
