/*
 * Gives the mutant a ground slam on a fixed timeline. Once the start check finds any eligible
 * entity in the ring, m_8056_ halts movement and sets the SLAM_UP act. m_8037_ then counts ticks
 * in timer, faces the target during the windup, and on tick WINDUP calls slam. The goal runs until
 * WINDUP + AFTER ticks have passed. slam gathers grounded victims through victims, scales damage
 * by horizontal distance, pushes each victim that was hurt outward, then sprays debris and plays a
 * sound. readyAt and nextCheck belong to each instance, while testHits and slams are static and
 * shared by every mutant.
 */
package com.zenrovel.entity.goal;

import com.zenrovel.entity.MutantZombie;
import com.zenrovel.horde.HordeRules;
import com.zenrovel.registry.ModSounds;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A close ring of violence. Victims on the ground are hurt, harder near the
 * centre than at the edge, and knocked away and upwards with a wash of debris.
 */
public class MutantSlamGoal extends Goal {

    public static final int WINDUP = 20;

    public static final int AFTER = 12;

    public static final int COOLDOWN = 160;

    public static final double RADIUS = 5.0;

    public static final double RADIUS_2 = 6.0;

    public static final double REACH_Y = 2.0;

    public static final double THROW = 1.2;

    public static final double LIFT = 0.5;

    public static final float CENTRE = 10.0F;

    public static final float CENTRE_2 = 12.0F;

    public static final float EDGE = 4.0F;

    /**
     * Static and shared by all slams; slam stops adding once it holds 64 entries, so later hits
     * are not recorded.
     */
    public static final List<Hit> testHits = new ArrayList<>();

    /**
     * Counts every call to slam, including those that hit no one.
     */
    public static int slams;

    private final MutantZombie mutant;

    /**
     * Game time before which the goal will not start; set to the end time plus COOLDOWN.
     */
    private long readyAt;

    /**
     * Game time of the next allowed ring search, so the entity query runs at most every 5 ticks.
     */
    private long nextCheck;

    private int timer;

    public MutantSlamGoal(MutantZombie mutant) {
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
        // The cheap checks go first, so the entity search below runs only when cooldown, throttle
        // and the mutant's own readiness all pass.
        if (now < readyAt || now < nextCheck || !mutant.readyForSpecial()) {
            return false;
        }
        if (!mutant.m_20096_() || mutant.m_5448_() == null) {
            return false;
        }
        if (!mutant.allowed(MutantZombie.Act.SLAM_UP)) {
            return false;
        }
        // The throttle is set only after the cheap checks pass; a search at time 100 blocks the
        // next one until 105.
        nextCheck = now + 5;

        // Uses grounded=false, so an airborne entity in the ring is enough to start, though slam
        // itself strikes only grounded ones.
        return !victims(mutant, radius(mutant), false).isEmpty();
    }

    @Override
    public void m_8056_() {
        timer = 0;
        mutant.m_21573_().m_26573_();
        mutant.setAct(MutantZombie.Act.SLAM_UP);
        mutant.m_5496_(ModSounds.MUTANT_AMBIENT.get(), 2.0F, 0.8F);
    }

    @Override
    public boolean m_8045_() {
        // With WINDUP 20 and AFTER 12, the goal keeps running through timer 31 and ends when timer
        // reaches 32, leaving 12 ticks of recovery after the strike.
        return timer < WINDUP + AFTER
               && mutant.m_6084_()
               && !mutant.isStunned()
               && !mutant.isLeaving();
    }

    @Override
    public void m_8037_() {
        timer++;
        mutant.m_21573_().m_26573_();
        LivingEntity target = mutant.m_5448_();
        // The mutant turns toward the target only before the strike, so it keeps its facing
        // through the recovery.
        if (target != null && timer < WINDUP) {
            mutant.m_21563_().m_24960_(target, 30.0F, 30.0F);
        }
        // timer equals WINDUP on exactly one tick, so the strike fires once; on a level that is
        // not a ServerLevel, neither the strike nor the act change happens.
        if (timer == WINDUP && mutant.m_9236_() instanceof ServerLevel server) {
            mutant.setAct(MutantZombie.Act.SLAM);
            slam(server, mutant, radius(mutant));
        }
    }

    @Override
    public void m_8041_() {
        // The cooldown counts from the end of the goal, so after a full run the next slam can
        // start no sooner than 12 + 160 = 172 ticks after the strike.
        readyAt = mutant.m_9236_().m_46467_() + COOLDOWN;
        mutant.specialDone();
    }

    // ---- the shockwave ----

    public static double radius(final MutantZombie mutant) {
        // Phase 2 and above widen the ring from 5 to 6 blocks.
        return mutant.phase() >= 2 ? RADIUS_2 : RADIUS;
    }

    /**
     * Everyone inside the ring that the rules say can be hurt. Height is kept
     * to within REACH_Y blocks above or below the mutant.
     */
    public static List<LivingEntity> victims(
            final MutantZombie mutant, final double radius, final boolean grounded) {
        // The box is only a coarse query; the filter then trims its square corners to a circle by
        // horizontal distance and checks feet height separately.
        final AABB box = mutant.m_20191_()
                .m_82377_(radius, REACH_Y, radius);
        // Excludes the mutant itself and anything HordeRules.victim rejects; grounded adds an
        // on-ground requirement.
        return mutant.m_9236_().m_6443_(
                LivingEntity.class,
                box,
                entity -> entity != mutant
                          && HordeRules.victim(entity)
                          && flat(mutant, entity) <= radius
                          && Math.abs(entity.m_20186_() - mutant.m_20186_()) <= REACH_Y
                          && (!grounded || entity.m_20096_()));
    }

    private static double flat(final LivingEntity a, final LivingEntity b) {
        double dx = b.m_20185_() - a.m_20185_();
        double dz = b.m_20189_() - a.m_20189_();

        // Height is ignored, so distance is measured in the horizontal plane only.
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Strike everybody on the ground in the ring; harder in the middle,
     * knocked away from the mutant and lifted.
     */
    public static void slam(
            final ServerLevel level, final MutantZombie mutant, final double radius) {
        slams++;
        // Phase 2 and above raise the centre damage from 10 to 12, while the edge damage stays at
        // EDGE.
        float centre = mutant.phase() >= 2 ? CENTRE_2 : CENTRE;
        for (LivingEntity victim : victims(mutant, radius, true)) {
            double d = flat(mutant, victim);
            // Damage falls linearly from the centre value at distance 0 to EDGE at the ring's
            // edge. In phase 1 a victim 2.5 blocks away takes 10 - 6 × 0.5 = 7; in phase 2 one 3
            // blocks away takes 12 - 8 × 0.5 = 8.
            float damage = (float) (centre
                                    - (centre - EDGE)
                                      * Mth.m_14008_(d / radius, 0.0, 1.0));
            Vec3 away = new Vec3(
                    victim.m_20185_() - mutant.m_20185_(),
                    0.0,
                    victim.m_20189_() - mutant.m_20189_());
            // A victim almost exactly at the mutant's centre gives no usable outward direction, so
            // it is thrown along the mutant's facing instead.
            away = away.m_82556_() < 1.0e-4
                   ? Vec3.m_82498_(0.0F, mutant.m_146908_())
                   : away.m_82541_();
            // Reset the hit cooldown so this strike is not refused by
            // invulnerability frames.
            victim.f_19802_ = 0;
            // Knockback and recording happen only when the hurt call reports success, so a refused
            // hit moves no one.
            if (victim.m_6469_(
                    mutant.m_269291_().m_269333_(mutant), damage)) {
                // The push is scaled by one minus the victim's value of this attribute, floored at
                // zero. A value of 0.4 gives 0.6, so the throw becomes 0.72 horizontally and the
                // lift 0.3.
                double resist = Math.max(
                        0.0,
                        1.0 - victim.m_21133_(
                                Attributes.f_22278_));
                Vec3 push = new Vec3(
                        away.f_82479_ * THROW * resist,
                        LIFT * resist,
                        away.f_82481_ * THROW * resist);
                victim.m_5997_(push.f_82479_, push.f_82480_, push.f_82481_);
                victim.f_19864_ = true;
                if (testHits.size() < 64) {
                    testHits.add(new Hit(victim.m_20148_(), damage, push));
                }
            }
        }
        // Debris from the block underfoot, cast in a ring.
        BlockPos under = mutant.m_20183_().m_7495_();
        BlockState ground = level.m_8055_(under);
        // Air underfoot gives no debris, but the centre burst and the sound below still play.
        if (!ground.m_60795_()) {
            BlockParticleOption dust = new BlockParticleOption(
                    ParticleTypes.f_123794_, ground);
            for (int i = 0; i < 20; i++) {
                double a = (Math.PI * 2 * i) / 20;
                // The factor (i*7)%5 steps through 0, 2, 4, 1, 3, so neighbouring puffs alternate
                // between 45% and 100% of the radius. For example, i = 1 gives 0.45 + 0.55 × 2 / 4
                // = 0.725.
                double r = radius * (0.45 + 0.55 * ((i * 7) % 5) / 4.0);
                level.m_8767_(
                        dust,
                        mutant.m_20185_() + Math.cos(a) * r,
                        mutant.m_20186_() + 0.1,
                        mutant.m_20189_() + Math.sin(a) * r,
                        2,
                        0.2,
                        0.05,
                        0.2,
                        0.15);
            }
        }
        level.m_8767_(
                ParticleTypes.f_123813_,
                mutant.m_20185_(),
                mutant.m_20186_() + 0.2,
                mutant.m_20189_(),
                2,
                0.8,
                0.0,
                0.8,
                0.0);
        level.m_6263_(
                null,
                mutant.m_20185_(),
                mutant.m_20186_(),
                mutant.m_20189_(),
                ModSounds.MUTANT_SLAM.get(),
                SoundSource.HOSTILE,
                2.0F,
                1.0F);
    }

    /**
     * One victim of a strike, recorded for the tests: who was hit, for how
     * much, and how hard they were thrown.
     */
    public record Hit(UUID victim, float damage, Vec3 thrown) {
    }
}
