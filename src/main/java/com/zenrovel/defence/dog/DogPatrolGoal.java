package com.zenrovel.defence.dog;

import com.zenrovel.defence.ShepherdDog;
import com.zenrovel.merc.BaseInside;
import com.zenrovel.nest.NestAccess;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;

/** Idle wander inside our land — or, when far away, a walk back to the base it serves. */
public class DogPatrolGoal extends Goal {

    public static final int EVERY_MIN = 200, EVERY_MAX = 400; // ticks between patrol walks
    public static final int TRIES = 6, GIVE_UP = 400; // candidate picks per walk; ~20s walk bound
    public static final double NEAR = 6.0, FAR = 24.0, HOME = 6.0; // local arcs; sent-away: home vicinity
    public static final double SPEED = 1.0, SPEED_HOME = 1.2; // homeward walks are faster

    public static int testPatrol = -1; // 0 off, >0 test arc radius with short intervals
    public static int walks; // counts started walks

    private final ShepherdDog dog;
    private long next;
    private int ticks;
    @Nullable private BlockPos spot;
    private boolean home;

    public DogPatrolGoal(ShepherdDog d) {
        dog = d;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        BlockPos base = dog.base();
        // No patrol while the dog has a target or is off a server level.
        if (base == null || dog.m_21827_() || dog.m_5448_() != null
            || !(dog.m_9236_() instanceof ServerLevel level)) return false;
        long t = level.m_46467_();
        if (dog.far()) {
            // Far from base: walk back to the base vicinity.
            if (t < next) return false;
            // Only 20 ticks, so a far dog re-picks a home spot about once a second until it is
            // back.
            next = t + 20; // retry soon
            home = true;
            spot = pick(level, base, 0, HOME);
            if (spot == null) spot = base; // fall back to the base itself
            return true;
        }
        if (testPatrol == 0 || t < next) return false;
        RandomSource r = dog.m_217043_();
        boolean test = testPatrol > 0;
        // Regular walks come every 200 to 400 ticks, both ends inclusive. Test walks come every 60
        // to 100 ticks.
        next = t + (test ? 60 + r.m_188503_(41) : EVERY_MIN + r.m_188503_(EVERY_MAX - EVERY_MIN + 1));
        home = false;
        // A test radius of 9 gives arcs between 3 and 9 blocks.
        spot = test ? pick(level, base, testPatrol / 3.0, testPatrol) : pick(level, base, NEAR, FAR);
        // pick already requires BaseInside land. The dog's own land check must also pass.
        if (spot != null && !dog.ours(spot)) spot = null;
        return spot != null;
    }

    @Override
    public void m_8056_() {
        ticks = 0;
        walks++;
        if (spot != null) dog.m_21573_().m_26519_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, home ? SPEED_HOME : SPEED);
    }

    @Override
    public boolean m_8045_() {
        // GIVE_UP (400 ticks) bounds a walk even if the path never finishes.
        return spot != null && ticks < GIVE_UP && !dog.m_21573_().m_26571_()
            && dog.m_5448_() == null && !dog.m_21827_();
    }

    @Override
    public void m_8037_() { ticks++; }

    @Override
    public void m_8041_() {
        // Navigation is only stopped if still running, so a finished path is left alone.
        if (!dog.m_21573_().m_26571_()) dog.m_21573_().m_26573_();
        spot = null;
        home = false;
    }

    /** A standable spot on our land, between minR and maxR blocks from the base. */
    @Nullable
    static BlockPos pick(ServerLevel level, BlockPos base, double minR, double maxR) {
        RandomSource r = level.m_213780_();
        for (int i = 0; i < TRIES; i++) {
            double angle = r.m_188500_() * Math.PI * 2;
            // max(0, ...) keeps d at minR when maxR is below it. For the home walk (0, 6), d spans
            // 0 to 6.
            double d = minR + r.m_188500_() * Math.max(0, maxR - minR);
            // Rounding can shift a spot up to half a block off the ring.
            int x = base.m_123341_() + (int) Math.round(Math.cos(angle) * d);
            int z = base.m_123343_() + (int) Math.round(Math.sin(angle) * d);
            BlockPos g = ground(level, x, base.m_123342_(), z);
            // A spot off our land wastes one of the TRIES (6) picks. Six misses give null.
            if (g != null && BaseInside.ours(level, base, g)) return g;
        }
        return null;
    }

    /** The standable block near (x, y, z), searching from 3 above down to 6 below.
     *  Unloaded positions give null. */
    @Nullable
    static BlockPos ground(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, y + 3, z);
        // Loading is checked once, at the top of the column.
        if (!NestAccess.entityTicking(level, m)) return null;
        // The search goes top-down, so the highest standable block from y+3 to y-6 wins.
        for (int d = 3; d >= -6; d--) {
            m.m_142448_(y + d);
            if (standable(level, m)) return m.m_7949_();
        }
        return null;
    }

    /** Body room at feet+head and a clean solid face for the feet to rest on. */
    public static boolean standable(ServerLevel level, BlockPos feet) {
        BlockState b = NestAccess.state(level, feet);
        BlockState head = NestAccess.state(level, feet.m_7494_());
        BlockState under = NestAccess.state(level, feet.m_7495_());
        // Any null state makes the spot unstandable.
        return b != null && head != null && under != null
            && b.m_60812_(level, feet).m_83281_() && b.m_60819_().m_76178_()
            && head.m_60812_(level, feet.m_7494_()).m_83281_()
            && under.m_60783_(level, feet.m_7495_(), Direction.UP);
    }
}
