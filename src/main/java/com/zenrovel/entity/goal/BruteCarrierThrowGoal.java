package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.entity.WaterRules;
import com.zenrovel.nest.NestAccess;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The brute answers a carrier's request: it walks to the carrier, picks it up, holds it for a short wind-up
 *  and then flings it at the lava source the carrier is working on.
 *
 *  <p>The throw is cancelled and the carrier stood down if either of them is hurt during the hold, if the
 *  carrier loses its barrel, if the source is no longer lava, or if no clear arc can be found.
 */
public class BruteCarrierThrowGoal extends Goal {
    /** Ticks the walk to the carrier may take before the brute gives up. */
    public static final int WALK_GIVE_UP = 200;
    /**
     * Wind-up ticks held before the fling.
     */
    public static final int HOLD = 20;
    /** Ticks after a throw before the brute takes another carrier. */
    public static final int COOLDOWN = 300;
    /**
     * Radius of the random scatter around the aim point.
     */
    public static final double ERROR = 1.5;
    private static final double SHORT = 1.0;
    /**
     * Used both as the horizontal distance beyond which the aim is pulled back and as the drop
     * below the source centre.
     */
    private static final double BELOW = 1.5;
    /** Horizontal reach at which the carrier is picked up. */
    private static final double PICK_UP = 2.2;
    private static final double SPEED = 1.0;
    /**
     * Candidate flight times in ticks, ascending; order decides which arc wins.
     */
    private static final int[] FLIGHTS = {8, 10, 12, 15, 18, 22, 26, 30};
    /** Fastest launch speed allowed. */
    private static final double MAX_SPEED = 2.0;
    /** The phase the brute is in: walking to a carrier that is waiting for it, then holding it before the throw. */
    private enum Phase { WALK, HOLD }
    private final BruteZombie brute;
    private @Nullable WaterCarrierZombie carrier;
    /** The lava source the carrier is working on, captured at start. */
    private @Nullable BlockPos source;
    private Phase phase = Phase.WALK;
    private int timer;
    /** When the hold began - the hurt checks only look backwards from here, so hits taken
     *  on the walk don't cancel a throw. */
    private long holdFrom;

    public BruteCarrierThrowGoal(BruteZombie brute) {
        this.brute = brute;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public boolean m_8036_() {
        long now = this.brute.m_9236_().m_46467_();
        WaterCarrierZombie asking = this.brute.carrierRequest();
        // The goal starts only when a carrier is asking, the brute is free at this game time and
        // the throw is enabled in config.
        if (asking == null || !this.brute.freeForCarrier(now) || !SZConfig.waterBruteThrow()) return false;
        this.carrier = asking;
        this.source = asking.bruteTarget();
        return this.source != null;
    }

    @Override
    public void m_8056_() {
        this.phase = Phase.WALK;
        this.timer = 0;
    }

    @Override
    public boolean m_8045_() {
        if (this.carrier == null || this.source == null || !this.carrier.m_6084_() || !this.brute.m_6084_() || this.brute.isStunned()) {
            return false;
        }
        // While holding, the goal lasts only as long as the carrier still rides this brute. While
        // walking, it lasts until the carrier stops waiting or WALK_GIVE_UP ticks pass.
        return this.phase == Phase.HOLD ? this.carrier.m_20202_() == this.brute : this.carrier.waitingForBrute() && this.timer < WALK_GIVE_UP;
    }

    @Override
    public void m_8037_() {
        if (this.carrier == null || this.source == null || !(this.brute.m_9236_() instanceof ServerLevel level)) return;
        this.timer++;
        if (this.phase == Phase.WALK) {
            // Walking over: face the carrier, re-path to it every ten ticks, and pick it up once it is within reach.
            this.brute.m_21563_().m_24960_(this.carrier, 30.0F, 30.0F);
            double flat = Math.sqrt(Mth.m_144952_(this.carrier.m_20185_() - this.brute.m_20185_()) + Mth.m_144952_(this.carrier.m_20189_() - this.brute.m_20189_()));
            // The carrier must also be within BELOW vertically, so one on a ledge above or below
            // is walked to, not grabbed.
            if (flat > PICK_UP || Math.abs(this.carrier.m_20186_() - this.brute.m_20186_()) >= BELOW) {
                // The timer is bumped before this check, so the path is set on the first walking
                // tick and then every ten ticks.
                if (this.timer % 10 == 1) this.brute.m_21573_().m_5624_(this.carrier, SPEED);
                return;
            }
            pickUp(level);
            return;
        }
        // Holding: stand still and face the source.
        this.brute.m_21573_().m_26573_();

        // A hurt to either since the hold began, or a carrier without its barrel, stands the carrier down;
        // otherwise the throw goes once the hold has lasted long enough.
        BlockPos target = this.source;
        this.brute.m_21563_().m_24950_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5, 30.0F, 30.0F);
        // Strict "<" against holdFrom: a hurt in the same tick as the pickup or later cancels the
        // throw, while hits during the walk are ignored.
        if (this.brute.lastHurtAt < this.holdFrom && this.carrier.lastHurtAt < this.holdFrom && this.carrier.hasBarrel()) {
            if (this.timer >= HOLD) fling(level);
        } else {
            setDown(true);
        }
    }

    /** Pick the carrier up - it rides the brute and is marked as about to be thrown. If it can't be mounted,
     *  the carrier is told the brute gave up. */
    private void pickUp(ServerLevel level) {
        if (!this.carrier.m_7998_(this.brute, true)) {
            this.carrier.bruteGaveUp();
            // Clearing the carrier ends the goal next check. The stop logic then skips the
            // carrier, so it is not told twice.
            this.carrier = null;
            return;
        }
        this.phase = Phase.HOLD;
        this.timer = 0;
        this.holdFrom = level.m_46467_();
        // Timer and holdFrom restart here, so HOLD is measured from the pickup.
        this.carrier.setThrowState((byte) 2);
        this.brute.m_21573_().m_26573_();
        this.brute.setState(BruteZombie.State.THROWING);
        level.m_6263_(null, this.brute.m_20185_(), this.brute.m_20186_(), this.brute.m_20189_(), SoundEvents.f_12598_, SoundSource.HOSTILE, 1.2F, 0.6F);
    }

    /** Aim and fling the carrier at the source. No lava there any more or no clean shot → stands down. */
    private void fling(ServerLevel level) {
        // Only throw at a source that is still lava.
        BlockState known = NestAccess.state(level, this.source);
        BruteThrowGoal.Arc arc = known != null && WaterRules.isLava(known) ? aim(level) : null;
        if (arc == null) {
            setDown(true);
            return;
        }
        // Release: dismount the carrier, move it to the launch point above the brute and send it off.
        WaterCarrierZombie thrown = this.carrier;
        BlockPos at = this.source;
        // The carrier dismounts before it is moved, so the position is not overridden by riding.
        thrown.m_8127_();
        thrown.m_7678_(arc.from().f_82479_, arc.from().f_82480_, arc.from().f_82481_, thrown.m_146908_(), 0.0F);
        thrown.launch(arc.velocity(), at);
        // The cooldown is set only on an actual throw. A stand-down leaves the brute free for the
        // next request.
        this.brute.carrierReadyAt = level.m_46467_() + COOLDOWN;
        level.m_6263_(null, this.brute.m_20185_(), this.brute.m_20186_(), this.brute.m_20189_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 1.2F, 0.6F);
        level.m_6263_(null, arc.from().f_82479_, arc.from().f_82480_, arc.from().f_82481_, SoundEvents.f_12598_, SoundSource.HOSTILE, 1.0F, 1.2F);
        this.carrier = null;
    }

    /** The shortest clear arc towards the source: the aim point is pulled back {@link #SHORT} towards the brute,
     *  lowered, and scattered by up to {@link #ERROR}; then the flight times are tried in order until the arc is
     *  clear of blocks and no faster than {@link #MAX_SPEED}. */
    private @Nullable BruteThrowGoal.Arc aim(ServerLevel level) {
        Vec3 from = this.brute.m_20182_().m_82520_(0.0, this.brute.m_20206_() + 0.05, 0.0);
        // No throw if the carrier wouldn't fit at the launch point.
        if (!level.m_45772_(BruteThrowGoal.box(from, this.carrier.m_20205_(), this.carrier.m_20206_()))) return null;
        Vec3 s = Vec3.m_82512_(this.source);
        Vec3 flat = new Vec3(s.f_82479_ - from.f_82479_, 0.0, s.f_82481_ - from.f_82481_);
        // The aim point is pulled back SHORT toward the brute only when the source is more than
        // BELOW away horizontally, then dropped by BELOW. For example, a source centre at (10.5,
        // 64.5, 0.5) seen from x = 0.5 is 10 away, giving an aim point of (9.5, 63.0, 0.5).
        Vec3 eyes = (flat.m_82553_() > BELOW ? s.m_82546_(flat.m_82541_().m_82490_(SHORT)) : s).m_82492_(0.0, BELOW, 0.0);
        // Test override: a fixed shortfall along the throw line instead of random scatter.
        if (SZConfig.testBruteThrowError != null) {
            double shortfall = SZConfig.testBruteThrowError;
            // The length guard keeps a throw straight down from normalizing a near-zero horizontal
            // vector.
            if (shortfall > 0.0 && flat.m_82556_() > 1.0E-4) eyes = eyes.m_82546_(flat.m_82541_().m_82490_(shortfall));
        } else {
            double angle = this.brute.m_217043_().m_188500_() * Math.PI * 2.0;
            // The square root of a uniform draw spreads the scatter evenly over the area of a disc
            // of radius ERROR instead of bunching it at the centre.
            double radius = Math.sqrt(this.brute.m_217043_().m_188500_()) * ERROR;
            eyes = eyes.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
        }
        // The carrier's eye height is subtracted so its eyes, not its feet, pass through the aim
        // point.
        Vec3 to = eyes.m_82492_(0.0, this.carrier.m_20192_(), 0.0);
        // Flight times are tried shortest first. At long range a short flight needs more than
        // MAX_SPEED, so longer ones take over. Returns null if none is both fast enough and clear.
        for (int ticks : FLIGHTS) {
            Vec3 velocity = BruteThrowGoal.launchVelocity(from, to, ticks);
            if (velocity.m_82553_() <= MAX_SPEED && BruteThrowGoal.arcClear(level, from, velocity, ticks, this.carrier.m_20205_(), this.carrier.m_20206_(), false)) return new BruteThrowGoal.Arc(from, velocity);
        }
        return null;
    }

    /** Stand down: the carrier gets off the brute and is told to stand down, refusing the source if asked. */
    private void setDown(boolean refuse) {
        if (this.carrier != null) {
            if (this.carrier.m_20202_() == this.brute) this.carrier.m_8127_();
            // Passing the source lets the carrier refuse that lava; passing null only stands it
            // down.
            this.carrier.setDown(refuse ? this.source : null);
        }
        this.carrier = null;
    }

    @Override
    public void m_8041_() {
        if (this.carrier != null) {
            // After a successful fling the carrier is already null, so only an unfinished hold or
            // walk reaches these branches.
            if (this.phase == Phase.HOLD) setDown(true); // it was picked up: set the carrier down
            else this.carrier.bruteGaveUp(); // never picked up: the carrier is told the brute gave up
        }
        this.carrier = null;
        this.source = null;
        // Whether it flung or stood down, the request is spent either way.
        this.brute.clearCarrierRequest();
        if (this.brute.getState() == BruteZombie.State.THROWING) this.brute.setState(BruteZombie.State.IDLE);
        this.brute.m_21573_().m_26573_();
    }
}
