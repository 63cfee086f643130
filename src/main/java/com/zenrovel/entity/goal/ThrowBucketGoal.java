package com.zenrovel.entity.goal;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.ai.ZombieMind.Activity;
import com.zenrovel.entity.ThrownBucket;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.entity.WaterRules;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.world.LavaScan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Walks the water carrier to its throw stand, winds up and throws a bucket at a lava source; or,
 * while waiting for a brute, holds still and watches the brute's target.
 *
 * <p>The wind-up is a dedicated animation: this goal owns {@code throwState}, pins the mob still,
 * and only the release fires the bucket.
 */
public class ThrowBucketGoal extends Goal {

    /** A wind-up is locked at this length; the release fires at its end. */
    public static final int WIND_UP = 40;
    /** How long to walk into throw position before standing down and taking the block off the board. */
    public static final int WALK_GIVE_UP = 100;
    private static final int STANDS = 8;
    private static final int STAND_RANGE = 6;
    /** Node budget shared by all aim checks in one {@link #findStand} call. */
    public static final int STAND_SAMPLES = 3000;
    public static final double HAND_UP = 2.0;
    public static final double HAND_OUT = 0.3;
    private static final double SPEED = 1.0;

    private enum Phase { WALK, WIND_UP, WAIT_BRUTE }

    private final WaterCarrierZombie carrier;

    @Nullable private BlockPos source;
    @Nullable private BlockPos stand;
    private Phase phase = Phase.WALK;
    private int timer;

    public ThrowBucketGoal(WaterCarrierZombie carrier) {
        this.carrier = carrier;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        if (!carrier.canWork()) {return false;}
        if (carrier.waitingForBrute()) {return carrier.bruteTarget() != null;}
        // At least 4 water is needed before a throw is started.
        return carrier.pendingThrow() != null && carrier.throwStand() != null
                && carrier.getWater() >= 4 && carrier.mayWindUp();
    }

    @Override
    public void m_8056_() {
        timer = 0;
        if (carrier.waitingForBrute()) {
            phase = Phase.WAIT_BRUTE;
            source = carrier.bruteTarget();
            stand = null;
        } else {
            phase = Phase.WALK;
            source = carrier.pendingThrow();
            stand = carrier.throwStand();
        }
        ZombieMind mind = ZombieMind.get(carrier);
        if (mind != null) {mind.task = Activity.QUENCH;}
    }

    @Override
    public boolean m_8045_() {
        if (source == null || !carrier.canWork()) {return false;}
        return switch (phase) {
            case WAIT_BRUTE -> carrier.waitingForBrute();
            case WALK -> carrier.pendingThrow() != null && timer < WALK_GIVE_UP;
            // The wind-up ends if the throw state is changed elsewhere or is cancelled.
            case WIND_UP -> !carrier.throwCancelled()
                    && carrier.getThrowState() == 1 && timer <= WIND_UP;
        };
    }

    @Override
    public void m_8037_() {
        if (source == null || !(carrier.m_9236_() instanceof ServerLevel level)) {return;}
        timer++;
        carrier.m_21563_().m_24950_(source.m_123341_() + 0.5, source.m_123342_() + 0.5, source.m_123343_() + 0.5, 30, 30);
        switch (phase) {
            case WAIT_BRUTE -> carrier.m_21573_().m_26573_();
            case WALK -> {
                // With no stand, the throw starts where the carrier is; otherwise it needs to be
                // inside the stand and on the ground.
                if (stand == null || carrier.standsIn(stand) && carrier.m_20096_()) {
                    windUp(level);
                } else if (timer % 10 == 1) {
                    carrier.walkInto(stand, SPEED);
                }
            }
            case WIND_UP -> {
                carrier.m_21573_().m_26573_();
                if (timer % 4 == 0) {
                    // Smoke rising off the raised bucket.
                    Vec3 bucket = carrier.m_20182_().m_82520_(0, 2.2, 0);
                    level.m_8767_(ParticleTypes.f_123803_, bucket.f_82479_, bucket.f_82480_, bucket.f_82481_,
                            1, 0.3, 0.05, 0.3, 0);
                }
                // m_8045_ allows timer up to WIND_UP, so release fires on tick 40 before the goal
                // can lapse.
                if (timer >= WIND_UP) {release(level);}
            }
        }
    }

    private void windUp(ServerLevel level) {
        phase = Phase.WIND_UP;
        timer = 0;
        carrier.m_21573_().m_26573_();
        carrier.setThrowState((byte) 1);
        level.m_6263_(null, carrier.m_20185_(), carrier.m_20186_(), carrier.m_20189_(),
                SoundEvents.f_11778_, SoundSource.HOSTILE, 1.0f, 0.6f);
    }

    private void release(ServerLevel level) {
        carrier.setThrowState((byte) 0);
        BlockState state = NestAccess.state(level, source);
        Vec3 from = handPoint(carrier.m_20182_(), source);
        // The source is rechecked at release; if it is no longer lava or no arc exists, it is
        // blacklisted for 600 ticks instead.
        Vec3 velocity = state != null && WaterRules.isLava(state) ? ThrownBucket.aim(level, from, source) : null;
        if (velocity == null) {
            carrier.blacklist(source, 600); // the source is no longer a valid throw
        } else {
            carrier.throwBucket(level, source, from, velocity);
        }
        carrier.clearThrow();
        source = null;
    }

    @Override
    public void m_8041_() {
        if (carrier.getThrowState() == 1) {
            carrier.setThrowState((byte) 0);
        }
        // Waiting for a brute owns no throw, so the pending throw is left alone.
        if (phase != Phase.WAIT_BRUTE) {
            if (phase == Phase.WALK && source != null && timer >= WALK_GIVE_UP) {
                // Never reached the stand in time: keep this source off the board for a while.
                carrier.blacklist(source, 600);
            }
            carrier.clearThrow();
        }
        source = null;
        stand = null;
        carrier.m_21573_().m_26573_();
        ZombieMind mind = ZombieMind.get(carrier);
        if (mind != null && mind.task == Activity.QUENCH) {mind.task = null;}
    }

    /**
     * The point the bucket leaves the hand: raised, and set out toward the target so the arc
     * starts clear of the body's own hitbox.
     */
    public static Vec3 handPoint(Vec3 feet, BlockPos s) {
        Vec3 toward = new Vec3(s.m_123341_() + 0.5 - feet.f_82479_, 0, s.m_123343_() + 0.5 - feet.f_82481_);
        // A source straight overhead gives a zero horizontal vector; normalizing it is skipped and
        // the hand stays centered.
        Vec3 out = toward.m_82556_() > 1.0E-4 ? toward.m_82541_().m_82490_(HAND_OUT) : Vec3.f_82478_;
        return feet.m_82520_(out.f_82479_, HAND_UP, out.f_82481_);
    }

    /**
     * A standing block from which a bucket can reach {@code s}: the mob's own cell first, then up
     * to {@link #STANDS} of the nearest out-of-the-heat cells on rings of radius 2 to
     * {@link #STAND_RANGE}, all within a shared node budget of {@link #STAND_SAMPLES}. Returns
     * {@code null} if none is found.
     */
    @Nullable
    public static BlockPos findStand(ServerLevel level, WaterCarrierZombie carrier, BlockPos s) {
        // The current cell needs no walk.
        BlockPos feet = carrier.m_20183_();
        // The budget is a one-element array so every aim call draws down the same shared count.
        int[] budget = {STAND_SAMPLES};
        if (ThrownBucket.aim(level, handPoint(carrier.m_20182_(), s), s, budget) != null) {return feet;}
        List<BlockPos> cells = new ArrayList<>();
        for (int r = 2; r <= STAND_RANGE; r += 2) {
            for (int i = 0; i < STANDS; i++) {
                // Angles step by a quarter pi, giving 8 evenly spaced points per ring at radii 2,
                // 4 and 6.
                double a = i * Math.PI / (STANDS / 2.0);
                BlockPos column = BlockPos.m_274561_(
                        carrier.m_20185_() + Math.cos(a) * r,
                        feet.m_123342_(),
                        carrier.m_20189_() + Math.sin(a) * r);
                // Heights are tried nearest first; the first standable cool cell in a column wins.
                for (int dy : new int[] {0, 1, -1, 2, -2}) {
                    BlockPos p = column.m_6630_(dy);
                    // Out of the heat: the same rule RefillGoal uses.
                    if (LavaScan.standable(level, p) && RefillGoal.outOfTheHeat(level, p)) {cells.add(p); break;}
                }
            }
        }
        // Nearest first, so the candidate cap keeps the closest cells.
        Vec3 at = carrier.m_20182_();
        cells.sort(Comparator.comparingDouble(p -> Vec3.m_82539_(p).m_82557_(at)));
        int tried = 0;
        for (BlockPos p : cells) {
            // Stop after eight candidates or once the budget is spent; skip cells more than
            // 10 blocks horizontally from the source.
            if (tried++ >= 8 || budget[0] <= 0) {break;}
            // Squared horizontal distance over 100 means more than 10 blocks, e.g. offsets 8 and 7
            // give 113.
            if (Mth.m_144944_(p.m_123341_() - s.m_123341_()) + Mth.m_144944_(p.m_123343_() - s.m_123343_()) > 100) {continue;}
            if (ThrownBucket.aim(level, handPoint(Vec3.m_82539_(p), s), s, budget) != null) {return p;}
        }
        return null;
    }
}
