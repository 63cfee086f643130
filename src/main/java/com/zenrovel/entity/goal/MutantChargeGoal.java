/*
 * Drives a three-phase charge: a 20-tick windup that keeps turning toward the target, a run of up
 * to 40 ticks at 0.6 blocks per tick that tramples entities and probes blocks ahead through
 * MutantRam, and an 8-tick recovery. m_8036_ accepts a target 6 to 20 blocks away horizontally,
 * within 2.5 blocks vertically, and along a line MutantRam.safeLine passes. m_8037_ steps the
 * phase machine. Setting phase to null, at the end of recovery or by a stun, makes m_8045_ false,
 * and m_8041_ then starts the cooldown in world game time.
 */
package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.horde.HordeRules;
import com.zenrovel.horde.MutantRam;
import com.zenrovel.registry.ModSounds;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class MutantChargeGoal extends Goal {

    public static final int WINDUP = 20;
    public static final int RUN = 40;
    public static final int RECOVER = 8;
    /**
     * Cooldown in game ticks; cooldown() cuts it to 150 once the mutant's phase() is 2 or more.
     */
    public static final int COOLDOWN = 200;

    /**
     * MIN and MAX bound the horizontal target distance; MAX is also the length of the safe-line
     * recheck made when the windup ends.
     */
    public static final double MIN = 6.0;
    public static final double MAX = 20.0;
    public static final double SPEED = 0.6;
    public static final double THROW = 2.0;
    public static final double MAX_DY = 2.5;
    public static final float DAMAGE = 14.0F;

    /** Charges launched. */
    public static int charges = 0;
    /** Result of the most recent run. */
    @Nullable
    public static MutantRam.Outcome lastOutcome = null;

    private enum Phase {
        WIND, RUN, RECOVER
    }

    private final MutantZombie mutant;

    @Nullable
    private Phase phase;
    private Vec3 dir = Vec3.f_82478_;
    private int timer;
    /**
     * Count of SOFT results this run; it is passed back into MutantRam.hit.
     */
    private int soft;
    /**
     * readyAt and nextCheck are world game times; m_8036_ rejects until both have passed.
     */
    private long readyAt;
    private long nextCheck;

    /** Things already struck this run -- nothing gets hit twice. */
    private final Set<Integer> struck = new HashSet<>();

    public MutantChargeGoal(MutantZombie mutant) {
        this.mutant = mutant;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    protected int cooldown() {
        return mutant.phase() >= 2 ? COOLDOWN - 50 : COOLDOWN;
    }

    @Override
    public boolean m_8036_() {
        long now = mutant.m_9236_().m_46467_();
        if (now < readyAt || now < nextCheck) return false;

        // Everything cheap first; the path check runs last.
        if (!mutant.readyForSpecial()
                || !mutant.m_20096_()
                || !mutant.allowed(MutantZombie.Act.CHARGE_UP)
                || mutant.m_20069_()
                || mutant.m_20077_()
                || !(mutant.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Set only after the cheap checks pass, so the target and path checks run at most once per
        // 10 ticks.
        nextCheck = now + 10L;

        LivingEntity target = mutant.m_5448_();
        if (!HordeRules.victim(target)) return false;

        // Flat on the ground. We do not charge up a cliff.
        if (Math.abs(target.m_20186_() - mutant.m_20186_()) > MAX_DY) return false;

        Vec3 to = new Vec3(target.m_20185_() - mutant.m_20185_(), 0.0,
                target.m_20189_() - mutant.m_20189_());
        double d = to.m_82553_();
        // d is horizontal only, since y was zeroed; e.g. a target 5 blocks away is refused as too
        // close.
        if (d < MIN || d > MAX) return false;

        // A target out of sight is only charged while it is marked unreachable.
        if (!mutant.m_21574_().m_148306_(target)
                && now >= mutant.unreachableUntil) {
            return false;
        }

        // Stored so the windup starts from this heading even if the target is lost.
        dir = to.m_82541_();
        return MutantRam.safeLine(level, mutant, dir, 1.0, d);
    }

    @Override
    public void m_8056_() {
        phase = Phase.WIND;
        timer = 0;
        soft = 0;
        struck.clear();
        charges++;
        // Cleared so a run that ends without an outcome leaves no stale value.
        lastOutcome = null;

        mutant.m_21573_().m_26573_();
        mutant.setAct(MutantZombie.Act.CHARGE_UP);
        mutant.m_5496_(ModSounds.MUTANT_CHARGE.get(), 2.0F, 1.0F);
    }

    @Override
    public boolean m_8045_() {
        // phase is the stop signal: stun() and the end of recovery set it to null.
        return phase != null && mutant.m_6084_()
                && !mutant.isStunned()
                && !mutant.isLeaving();
    }

    @Override
    public void m_8041_() {
        phase = null;
        // The cooldown counts from when the goal stops, whatever the phase it stopped in.
        readyAt = mutant.m_9236_().m_46467_() + cooldown();
        mutant.m_21573_().m_26573_();
        mutant.specialDone();
    }

    @Override
    public void m_8037_() {
        if (phase == null || !(mutant.m_9236_() instanceof ServerLevel level)) return;
        timer++;
        mutant.m_21573_().m_26573_();

        switch (phase) {
            case WIND -> {
                // Keep aiming at the target during the windup.
                LivingEntity t = mutant.m_5448_();
                if (t != null && t.m_6084_()) {
                    Vec3 to = new Vec3(t.m_20185_() - mutant.m_20185_(), 0.0,
                            t.m_20189_() - mutant.m_20189_());
                    // Aim updates only when the target is over 1 block away horizontally (squared
                    // length above 1), which keeps a near-zero vector from being normalised.
                    if (to.m_82556_() > 1.0) dir = to.m_82541_();
                }
                face();
                mutant.m_20334_(0.0, mutant.m_20184_().f_82480_, 0.0);

                // Every fifth tick gives four bursts across a 20-tick windup, at ticks 5, 10, 15
                // and 20.
                if (timer % 5 == 0) {
                    BlockState under = level.m_8055_(mutant.m_20183_().m_7495_());
                    if (!under.m_60795_()) {
                        // Dust kicked up behind him every five ticks.
                        level.m_8767_(
                                new BlockParticleOption(ParticleTypes.f_123794_, under),
                                mutant.m_20185_() - dir.f_82479_, mutant.m_20186_() + 0.1,
                                mutant.m_20189_() - dir.f_82481_,
                                6, 0.3, 0.05, 0.3, 0.1);
                    }
                }
                // Checked over the full 20-block MAX, not the target distance, since the run can
                // cover up to 24 blocks.
                if (timer >= WINDUP) {
                    // The path may have changed during the windup.
                    if (!MutantRam.safeLine(level, mutant, dir, 1.0, MAX)) {
                        // endRun(null) still moves to RECOVER, so a cancelled charge pauses for 8
                        // ticks before the goal stops.
                        endRun(null);
                        return;
                    }
                    phase = Phase.RUN;
                    // timer restarts so the 40-tick run limit counts from the run's first tick.
                    timer = 0;
                    mutant.setAct(MutantZombie.Act.CHARGE);
                }
            }
            case RUN -> run(level);
            case RECOVER -> {
                // Stand still while recovering.
                mutant.m_20334_(0.0, mutant.m_20184_().f_82480_, 0.0);
                // Clearing phase lets m_8045_ end the goal, and m_8041_ then applies the cooldown.
                if (timer >= RECOVER) phase = null;
            }
        }
    }

    private void run(ServerLevel level) {
        face();
        double step = SPEED;
        // The probe sits half the mutant's width plus one block ahead; a width of 1.2 puts it 1.6
        // blocks out.
        double reach = mutant.m_20205_() * 0.5 + 1.0;

        // One probe ahead per tick and nothing more.
        if (mutant.m_20069_() || mutant.m_20077_()
                || !MutantRam.safeColumn(level, mutant,
                mutant.m_20185_() + dir.f_82479_ * reach,
                mutant.m_20189_() + dir.f_82481_ * reach)) {
            // Water, lava or an unsafe column ahead ends the run quietly as CLEAR, with recovery
            // and no stun.
            endRun(MutantRam.Outcome.CLEAR);
            return;
        }

        // Trample everything in the way, once each.
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                mutant.m_20191_().m_82400_(0.5),
                e -> e != mutant && HordeRules.victim(e)
                        && !struck.contains(e.m_19879_()))) {
            struck.add(e.m_19879_());
            trample(e);
        }

        // One-element array used as an out-parameter that MutantRam.front sets when blocks ahead
        // are not loaded.
        boolean[] unloaded = new boolean[1];
        List<BlockPos> front = MutantRam.front(level, mutant, dir, 0.8, unloaded);
        if (unloaded[0]) {
            impact(level, MutantRam.Outcome.UNLOADED);
            return;
        }

        // SOFT and CLEAR/STEP let the run continue; any other result goes to impact and skips this
        // tick's movement.
        MutantRam.Outcome hit = MutantRam.hit(level, mutant, front, soft);
        switch (hit) {
            case SOFT -> {
                soft++;
                level.m_6263_(null, mutant.m_20185_(), mutant.m_20186_(), mutant.m_20189_(),
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 0.7F, 0.7F);
            }
            case CLEAR, STEP -> {}
            default -> {
                impact(level, hit);
                return;
            }
        }

        Vec3 move = dir.m_82490_(step);
        mutant.m_20334_(move.f_82479_, mutant.m_20184_().f_82480_, move.f_82481_);

        // A run that meets nothing stops after 40 ticks, about 24 blocks at 0.6 per tick.
        if (timer >= RUN) endRun(MutantRam.Outcome.CLEAR);
    }

    /**
     * Hits and throws something in the charge's path. A player blocking with
     * a shield towards the mutant loses the shield for a while and takes half.
     */
    private void trample(LivingEntity e) {
        float dmg = DAMAGE;
        if (e instanceof Player p) {
            // Only a blocking player whose flat look points toward the mutant gets m_36384_(true)
            // and half damage, 7 instead of 14.
            if (p.m_21254_() && facing(p)) {
                p.m_36384_(true);
                dmg *= 0.5F;
            }
        }
        e.f_19802_ = 0;
        // If m_6469_ returns false the entity gets no throw, though it still stays in struck.
        if (!e.m_6469_(mutant.m_269291_().m_269333_(mutant), dmg)) return;

        // Resistance 0.5 gives k 0.5: 1.0 horizontal along dir and 0.225 upward; 1 or more cancels
        // the throw.
        double k = Math.max(0.0, 1.0 - e.m_21133_(Attributes.f_22278_));
        e.m_5997_(dir.f_82479_ * THROW * k, 0.45 * k, dir.f_82481_ * THROW * k);
        e.f_19864_ = true;
    }

    private boolean facing(Player p) {
        // Both vectors lose their y part, so only horizontal facing counts.
        Vec3 look = p.m_20252_(1.0F).m_82542_(1.0, 0.0, 1.0);
        Vec3 us = mutant.m_20182_().m_82546_(p.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // A positive dot product means the mutant is less than 90 degrees off the player's look;
        // zero-length vectors fail before normalising.
        return look.m_82556_() > 1.0E-6 && us.m_82556_() > 1.0E-6
                && look.m_82541_().m_82526_(us.m_82541_()) > 0.0;
    }

    private void impact(ServerLevel level, MutantRam.Outcome outcome) {
        mutant.m_20334_(0.0, mutant.m_20184_().f_82480_, 0.0);
        lastOutcome = outcome;
        // STONE, HARD and NO_RIGHT stun him and end the goal; any other outcome, such as UNLOADED,
        // goes through endRun into recovery.
        switch (outcome) {
            case STONE -> {
                level.m_6263_(null, mutant.m_20185_(), mutant.m_20186_(), mutant.m_20189_(),
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0F, 0.6F);
                stunned(SZConfig.mutantStoneStunTicks());
            }
            case HARD -> {
                level.m_6263_(null, mutant.m_20185_(), mutant.m_20186_(), mutant.m_20189_(),
                        SoundEvents.f_11668_, SoundSource.HOSTILE, 1.2F, 0.5F);
                stunned(SZConfig.mutantStunTicks());
            }
            case NO_RIGHT -> {
                level.m_6263_(null, mutant.m_20185_(), mutant.m_20186_(), mutant.m_20189_(),
                        SoundEvents.f_12599_, SoundSource.HOSTILE, 1.0F, 0.5F);
                // NO_RIGHT uses a fixed 20 ticks rather than a config value.
                stunned(20);
            }
            default -> endRun(outcome);
        }
    }

    private void stunned(int ticks) {
        // Unlike endRun, this skips recovery, so the goal stops at the next m_8045_ check and the
        // cooldown starts then.
        phase = null;
        mutant.stun(ticks);
    }

    private void endRun(@Nullable MutantRam.Outcome outcome) {
        // A null outcome keeps whatever lastOutcome already holds, which after m_8056_ is null.
        if (outcome != null) lastOutcome = outcome;
        mutant.setAct(MutantZombie.Act.IDLE);
        phase = Phase.RECOVER;
        timer = 0;
    }

    /** Turns body, head and gaze along the charge direction. */
    private void face() {
        // The result of m_14136_ on dir's z and x is turned from radians into degrees, then offset
        // by -90 to give the yaw.
        float yaw = (float) (Mth.m_14136_(dir.f_82481_, dir.f_82479_) * (180.0 / Math.PI)) - 90.0F;
        mutant.m_146922_(yaw);
        mutant.m_5618_(yaw);
        mutant.m_5616_(yaw);
        // The look point is 4 blocks ahead along dir, half a block below the height from m_20188_.
        mutant.m_21563_().m_24946_(mutant.m_20185_() + dir.f_82479_ * 4.0,
                mutant.m_20188_() - 0.5, mutant.m_20189_() + dir.f_82481_ * 4.0);
    }
}
