/*
 * Keeps a mob tied to its base. While it is outside, tick() retries a path home every PATH_EVERY
 * ticks of absence and hands any reachable path to a walk callback. Once the absence count reaches
 * a limit, it teleports the mob to a free spot beside home. Each tick() call adds EVERY to the
 * absence count, so it assumes it is called once every EVERY ticks. State holds that count and the
 * time of the last allowed message, while the static test counters are cleared by reset().
 */
package com.zenrovel.merc;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class WayHome {
    public static final int EVERY = 20;

    public static final int PATH_EVERY = 40;

    public static final long TELL_EVERY = 1200L;

    public static int testHomes;

    public static int testTold;

    public static final class State {
        int away;
        long toldAt = -2305843009213693952L;
        public int away() { return away; }
        public void reset() { away = 0; }
    }

    private WayHome() {}

    public static void reset() {
        testHomes = testTold = 0;
    }

    public static boolean outside(ServerLevel level, PathfinderMob mob, BlockPos base, double range) {
        // When the base region is known, containment decides. Otherwise horizontal squared
        // distance is compared with range squared, so a range of 16 means beyond 256.
        return BaseInside.known(level, base)
                ? !BaseInside.ours(level, base, mob.m_20183_())
                : HomeRegistry.horizontalSq(mob.m_20185_(), mob.m_20189_(), base) > range * range;
    }

    public static boolean tick(PathfinderMob mob, State st, ServerLevel level,
                               @Nullable BlockPos base, double range, @Nullable BlockPos home) {
        // Uses the configured limit, and starts walking only if navigation reports done and the
        // mob has no target.
        return tick(mob, st, level, base, range, home, SZConfig.mercsReturnTicks(),
                p -> { if (mob.m_21573_().m_26571_() && mob.m_5448_() == null) mob.m_21573_().m_26536_(p, 1.0); });
    }

    // Walks the mob home when a path exists; after `limit` ticks away it is moved next to home.
    public static boolean tick(PathfinderMob mob, State st, ServerLevel level,
                               @Nullable BlockPos base, double range, @Nullable BlockPos home, int limit, Consumer<Path> walk) {
        if (limit > 0 && base != null && home != null
                && !mob.m_20159_() && !mob.m_5803_()
                && outside(level, mob, base, range)) {
            // Because away grows by 20, the path is tried on the first outside call and on every
            // second call after it. A reachable path resets the count.
            if (st.away % PATH_EVERY == 0 && NestAccess.loaded(level, home)) {
                Path path = mob.m_21573_().m_7864_(home, 1);
                if (path != null && path.m_77403_()) {
                    st.away = 0;
                    walk.accept(path);
                    return false;
                }
            }
            st.away += EVERY;
            // Example: with a limit of 200, the teleport is attempted on the tenth consecutive
            // outside call.
            if (st.away < limit) return false;
            BlockPos spot = spotNear(level, mob, home);
            // With no free spot, the count drops back by PATH_EVERY: the next call retries a path,
            // and the one after retries the teleport.
            if (spot == null) { st.away = limit - PATH_EVERY; return false; }
            Vec3 from = mob.m_20182_();
            mob.m_8127_();
            mob.m_21573_().m_26573_();
            mob.m_6021_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
            mob.m_20256_(Vec3.f_82478_);
            mob.f_19789_ = 0.0F;
            level.m_8767_(ParticleTypes.f_123759_, from.f_82479_, from.f_82480_ + 0.6, from.f_82481_, 12, 0.3, 0.5, 0.3, 0.02);
            level.m_8767_(ParticleTypes.f_123759_, spot.m_123341_() + 0.5, spot.m_123342_() + 0.6,
                    spot.m_123343_() + 0.5, 12, 0.3, 0.5, 0.3, 0.02);
            st.away = 0;
            testHomes++;
            return true;
        }
        // Reached when the mob is inside or tick() is disabled. Resetting here means only
        // continuous absence counts toward the limit.
        st.away = 0;
        return false;
    }

    public static boolean tellNow(State st, long now) {
        // Allows one message per TELL_EVERY ticks. A clock that went backwards also allows one.
        if (now - st.toldAt < TELL_EVERY && now >= st.toldAt) return false;
        st.toldAt = now;
        testTold++;
        return true;
    }

    @Nullable
    static BlockPos spotNear(ServerLevel level, PathfinderMob mob, BlockPos home) {
        int[][] around = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        for (int[] o : around) {
            for (int dy : new int[]{0, 1, -1}) {
                BlockPos c = home.m_7918_(o[0], dy, o[1]);
                if (!NestAccess.loaded(level, c) || !BaseInside.standable(level, c)) continue;
                BlockState feet = NestAccess.state(level, c);
                if (feet == null) continue;
                if (!feet.m_60812_(level, c).m_83281_()) continue;
                if (level.m_45756_(mob, mob.m_6972_(Pose.STANDING).m_20393_(Vec3.m_82539_(c))))
                    return c;
            }
        }
        return null;
    }
}
