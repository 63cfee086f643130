/*
 * Runs a three-phase zombie throw tracked in phase. The start check picks the nearest plain zombie
 * when the target is 6 to 24 blocks away horizontally and is either at least 3 blocks higher or
 * marked unreachable. In APPROACH the mutant walks to the zombie and calls lift once close; LIFT
 * holds it for LIFT ticks; THROW calls fling at tick WIND. fling picks a landing spot beside the
 * prey, asks BruteThrowGoal for an arc and launches the zombie along it. Stopping drops any zombie
 * still held and clears the per-run fields; throwsDone and lastThrown are static and shared by all
 * mutants.
 */
package com.zenrovel.entity.goal;

import com.zenrovel.entity.MutantZombie;
import com.zenrovel.horde.HordeRules;
import com.zenrovel.registry.ModSounds;

import java.util.Comparator;
import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

/**
 * The zombie throw: when the target is at middle distance and either high
 * above or out of reach, the mutant walks to the nearest plain zombie, lifts
 * it and lobs it at the target.
 */
public class MutantThrowGoal extends Goal {

    public static final int LIFT = 15;

    public static final int WIND = 8;

    public static final int AFTER = 8;

    public static final int APPROACH = 60;

    public static final int COOLDOWN = 240;

    public static final double MIN = 6.0;

    public static final double MAX = 24.0;

    /** Height above the mutant at which the target counts as out of reach. */
    public static final double HIGH = 3.0;

    /** Closest distance to the target at which a throw is worth it. */
    public static final double NEAR = 6.0;

    public static final double PICK = 3.2;

    public static final double RELEASE_FRONT = 0.6;

    /** Landing adjustments, back towards the mutant. */
    private static final double[] SHORT = {1.2, 0.8};

    private static final double WIDTH = 0.6;

    private static final double HEIGHT = 1.95;

    /** Scores for the tests: how many got thrown, and what the last one was. */
    public static int throwsDone;

    /** The zombie from the last throw. */
    public static @Nullable Zombie lastThrown;

    private final MutantZombie mutant;

    /**
     * Chosen in the start check and kept until the goal ends; the goal cannot continue once it is
     * null.
     */
    private @Nullable Zombie zombie;

    /**
     * The target captured at start; later target changes do not redirect this throw.
     */
    private @Nullable LivingEntity prey;

    private @Nullable Phase phase;

    /**
     * Ticks within the current phase; reset to 0 when the goal moves into LIFT and into THROW.
     */
    private int timer;

    /**
     * True once a pick-up succeeds; it decides whether stopping applies the cooldown.
     */
    private boolean took;

    private long readyAt;

    private long nextCheck;

    public MutantThrowGoal(MutantZombie mutant) {
        this.mutant = mutant;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        long now = mutant.m_9236_().m_46467_();
        if (now < readyAt || now < nextCheck || !mutant.readyForSpecial()) {
            return false;
        }
        if (!mutant.m_20096_() || !mutant.allowed(MutantZombie.Act.LIFT_ZOMBIE)) {
            return false;
        }
        // Every search that gets past the cheap checks waits 10 ticks before the next, whether or
        // not it finds a zombie.
        nextCheck = now + 10;

        LivingEntity target = mutant.m_5448_();
        if (!HordeRules.victim(target)) {
            return false;
        }
        double dx = target.m_20185_() - mutant.m_20185_();
        double dz = target.m_20189_() - mutant.m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        // MIN and NEAR are both 6, so the accepted horizontal range is 6 to 24 blocks inclusive.
        if (d < Math.min(MIN, NEAR) || d > MAX) {
            return false;
        }
        // A target less than HIGH above the mutant passes only while unreachableUntil is still in
        // the future. For example, a target 2 blocks up is refused once that time has passed.
        if (target.m_20186_() - mutant.m_20186_() < HIGH && now >= mutant.unreachableUntil) {
            return false;
        }
        // The query box reaches MIN blocks each way, but the filter keeps only zombies within 6.9
        // blocks in straight-line distance (squared 47.61), and the closest of those is chosen.
        zombie = mutant.m_9236_()
                .m_6443_(
                        Zombie.class,
                        mutant.m_20191_().m_82377_(MIN, REACH_Y_SLACK, MIN),
                        z -> z != mutant && HordeRules.plainZombie(z)
                                           && mutant.m_20280_(z)
                                              <= (MIN + 0.9) * (MIN + 0.9))
                .stream()
                .min(Comparator.comparingDouble(mutant::m_20280_))
                .orElse(null);
        this.prey = target;
        return zombie != null;
    }

    private static final double REACH_Y_SLACK = 2.0;

    @Override
    public void m_8056_() {
        phase = Phase.APPROACH;
        timer = 0;
        took = false;
    }

    @Override
    public boolean m_8045_() {
        if (phase == null || !mutant.m_6084_() || mutant.isStunned()
            || mutant.isLeaving() || zombie == null) {
            return false;
        }
        // APPROACH gives up after 60 ticks or when the zombie no longer counts as plain. LIFT ends
        // if the mutant stops holding this zombie. THROW runs until timer passes WIND + AFTER,
        // which is 16 ticks.
        return switch (phase) {
        case APPROACH -> timer <= APPROACH
                         && HordeRules.plainZombie(zombie)
                         && HordeRules.victim(prey);
        case LIFT -> mutant.heldZombie() == zombie && HordeRules.victim(prey);
        case THROW -> timer <= WIND + AFTER;
        };
    }

    @Override
    public void m_8037_() {
        if (phase == null || zombie == null) {
            return;
        }
        // Ticking does nothing on a non-server level, so timer does not advance there.
        if (!(mutant.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        timer++;
        switch (phase) {
        case APPROACH -> {
            mutant.m_21563_().m_24960_(zombie, 30.0F, 30.0F);
            double dx = zombie.m_20185_() - mutant.m_20185_();
            double dz = zombie.m_20189_() - mutant.m_20189_();
            // Pick-up reach grows with the zombie's width; a width of 0.6 gives 3.2 + 0.3 = 3.5
            // blocks.
            if (Math.sqrt(dx * dx + dz * dz)
                <= PICK + zombie.m_20205_() * 0.5) {
                lift();
            } else if (timer % 10 == 1) {
                // The path is re-issued on timer 1, 11, 21 and so on, not every tick.
                mutant.m_21573_().m_5624_(zombie, 1.0D);
            }
        }
        case LIFT -> {
            hold();
            // timer counts from the successful pick-up, so the zombie is held for LIFT ticks
            // before the throw act begins.
            if (timer >= LIFT) {
                phase = Phase.THROW;
                timer = 0;
                mutant.setAct(MutantZombie.Act.ZOMBIE_THROW);
            }
        }
        case THROW -> {
            hold();
            // fling runs once, at tick 8 of THROW; the remaining AFTER ticks are recovery.
            if (timer == WIND) {
                fling(server);
            }
        }
        }
    }

    /** Stand still and keep facing the prey. */
    private void hold() {
        mutant.m_21573_().m_26573_();
        mutant.m_20334_(0.0, mutant.m_20184_().f_82480_, 0.0);
        if (prey != null) {
            mutant.m_21563_().m_24960_(prey, 30.0F, 30.0F);
            double dx = prey.m_20185_() - mutant.m_20185_();
            double dz = prey.m_20189_() - mutant.m_20189_();
            // atan2 gives the angle from +x, and subtracting 90 turns it into the yaw used here.
            // Prey straight along +z gives atan2 = 90 and a yaw of 0.
            float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
            mutant.m_146922_(yaw);
            mutant.m_5618_(yaw);
        }
    }

    private void lift() {
        mutant.m_21573_().m_26573_();
        mutant.setAct(MutantZombie.Act.LIFT_ZOMBIE);
        if (!mutant.pickUp(zombie)) {
            // A null phase makes the continue check fail, which ends the goal without setting
            // took, so no cooldown follows.
            phase = null; // the pick-up was refused
            return;
        }
        took = true;
        phase = Phase.LIFT;
        timer = 0;
        mutant.m_5496_(ModSounds.MUTANT_AMBIENT.get(), 2.0F, 0.9F);
    }

    private void fling(final ServerLevel level) {
        Zombie held = mutant.heldZombie();
        if (held == null || prey == null) {
            return;
        }
        // Release point just in front of the mutant, above its head.
        Vec3 fwd = Vec3.m_82498_(0.0F, mutant.f_20883_);
        Vec3 from = mutant.m_20182_().m_82520_(
                fwd.f_82479_ * RELEASE_FRONT,
                mutant.m_20206_() + 0.05,
                fwd.f_82481_ * RELEASE_FRONT);
        // An arc is sought only when a box of WIDTH by HEIGHT is clear at the release point;
        // otherwise the zombie is dropped without a throw.
        BruteThrowGoal.Arc arc = level.m_45772_(BruteThrowGoal.box(from, WIDTH, HEIGHT))
                  ? BruteThrowGoal.arc(level, from, landing(level, from), WIDTH, HEIGHT, true)
                  : null;
        if (arc == null) {
            mutant.letGoOfZombie(null);
            return;
        }
        // letGoOfZombie may return null, in which case nothing is launched or counted.
        Zombie thrown = mutant.letGoOfZombie(arc.from());
        if (thrown == null) {
            return;
        }
        thrown.getPersistentData().m_128379_("zenrovel_thrown", true);
        thrown.m_6853_(false);
        thrown.m_20256_(arc.velocity());
        thrown.f_19812_ = true;
        // The thrown zombie goes after the prey.
        thrown.m_6710_(prey);
        throwsDone++;
        lastThrown = thrown;
        mutant.m_5496_(ModSounds.MUTANT_THROW.get(), 2.0F, 1.1F);
        mutant.m_5496_(SoundEvents.f_12317_, 1.2F, 0.6F);
    }

    private Vec3 landing(final ServerLevel level, final Vec3 from) {
        Vec3 at = prey.m_20182_();
        // Points from the prey back toward the release point, flattened to the horizontal; if the
        // two are stacked vertically, the prey's own position is used.
        Vec3 back = new Vec3(from.f_82479_ - at.f_82479_, 0.0, from.f_82481_ - at.f_82481_);
        if (back.m_82556_() < 1.0e-4) {
            return at;
        }
        back = back.m_82541_();
        // Tries spots 1.2 and then 0.8 blocks short of the prey, skipping any whose block just
        // below is unloaded or has an empty collision shape, and takes the first with room for the
        // zombie. With the prey at x 10 and the release point at x 4, x 8.8 is tried first. If no
        // spot fits, the throw aims at the prey itself.
        for (double s : SHORT) {
            Vec3 spot = at.m_82549_(back.m_82490_(s));
            BlockPos under = BlockPos.m_274561_(spot.f_82479_, spot.f_82480_ - 0.5, spot.f_82481_);
            if (!level.m_46749_(under)
                || level.m_8055_(under)
                        .m_60812_(level, under)
                        .m_83281_()) {
                continue;
            }
            if (level.m_45772_(BruteThrowGoal.box(spot.m_82520_(0.0, 0.05, 0.0), WIDTH, HEIGHT))) {
                return spot;
            }
        }
        return at;
    }

    @Override
    public void m_8041_() {
        // Releases the zombie without an arc when stopping cuts off the lift or the throw.
        if (mutant.heldZombie() == zombie && zombie != null) {
            mutant.letGoOfZombie(null);
        }
        // The cooldown applies after any pick-up or after an approach that runs out of time at
        // timer 61. Losing the prey or the zombie mid-approach leaves only the 10-tick search
        // throttle.
        if (took || phase == Phase.APPROACH && timer > APPROACH) {
            readyAt = mutant.m_9236_().m_46467_() + COOLDOWN;
        }
        phase = null;
        zombie = null;
        prey = null;
        mutant.m_21573_().m_26573_();
        mutant.specialDone();
    }

    private enum Phase {APPROACH, LIFT, THROW}
}
