package com.zenrovel.entity.goal;

import com.zenrovel.entity.MutantZombie;
import com.zenrovel.horde.HordeRules;
import com.zenrovel.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Melee for the mutant: chase and swing. From phase 2 on, each swing is a club sweep that
 *  hits everything in a frontal arc. */
public class MutantMeleeGoal extends MeleeAttackGoal {
    public static final int SWING_EVERY = 30;
    public static final double REACH = 2.1;
    public static final double CLUB_REACH = 4.0;
    public static final double CLUB_ARC = 120.0;

    /** Who the phase-2 sweeps hit, capped at 32 entries. */
    public static final List<UUID> testClubbed = new ArrayList<>();

    private final MutantZombie mutant;
    private long nextSwing;

    public MutantMeleeGoal(MutantZombie mutant) {
        super(mutant, 1.0, true);
        this.mutant = mutant;
    }

    @Override
    public boolean m_8036_() {
        // A busy act or leaving owns the body.
        if (mutant.act().busy() || mutant.isLeaving()) return false;
        boolean path = super.m_8036_();
        LivingEntity t = mutant.m_5448_();
        // Only a failed start with a live target and an idle navigation counts, so a refusal
        // caused by the swing cooldown does not set the mark.
        if (!path && t != null && t.m_6084_() && mutant.m_21573_().m_26571_())
            // No way to the target: mark it unreachable so the rock throw can take over.
            mutant.unreachableUntil = mutant.m_9236_().m_46467_() + 60L;
        return path;
    }

    @Override
    public boolean m_8045_() {
        return !mutant.act().busy() && !mutant.isLeaving() && super.m_8045_();
    }

    @Override
    public void m_8037_() {
        super.m_8037_();
        LivingEntity t = mutant.m_5448_();
        // Checked every 10 ticks to keep path inspection cheap.
        if (mutant.f_19797_ % 10 == 0 && t != null) {
            Path p = mutant.m_21573_().m_26570_();
            // A path that can't reach the target, or standing still well out of reach:
            // mark the target unreachable for a while.
            if ((p != null && !p.m_77403_())
                    || (mutant.m_21573_().m_26571_() && mutant.m_20280_(t) > reachSqr(t) * 2.0))
                mutant.unreachableUntil = mutant.m_9236_().m_46467_() + 60L;
        }
    }

    @Override
    protected double m_6639_(LivingEntity target) {
        return reachSqr(target);
    }

    private double reachSqr(LivingEntity target) {
        // Example: a phase-1 mutant 1.4 wide facing a 0.6-wide player reaches 0.7 + 2.1 + 0.3 =
        // 3.1, so 9.61 squared; in phase 2 the mutant's own width is left out, giving 4.0 + 0.3 =
        // 4.3.
        double reach = mutant.phase() >= 2 ? CLUB_REACH + target.m_20205_() * 0.5
                : mutant.m_20205_() * 0.5 + REACH + target.m_20205_() * 0.5;
        return reach * reach;
    }

    @Override
    protected void m_6739_(LivingEntity target, double sqr) {
        long now = mutant.m_9236_().m_46467_();
        // The game-time cooldown also has to hold when the base goal's own tick timer would allow
        // a swing.
        if (sqr > reachSqr(target) || now < nextSwing || mutant.act().busy()) return;
        if (!mutant.m_21574_().m_148306_(target)) return;
        nextSwing = now + SWING_EVERY;
        // Resets the base class attack timer so that it stays in step with nextSwing.
        m_25563_();
        mutant.setAct(MutantZombie.Act.SWING);
        // actTicks is zeroed after setAct so the swing animation starts from its first frame.
        mutant.actTicks = 0;
        mutant.m_6674_(InteractionHand.MAIN_HAND);
        if (mutant.phase() >= 2) sweep(target);
        else mutant.m_7327_(target);
    }

    /** Hits everything inside the frontal arc: the target takes a normal attack, the others take
     *  attack damage and are shoved away. */
    private void sweep(LivingEntity primary) {
        mutant.m_5496_(ModSounds.MUTANT_CLUB.get(), 1.6F, 0.9F + mutant.m_217043_().m_188501_() * 0.2F);
        Vec3 facing = new Vec3(primary.m_20185_() - mutant.m_20185_(), 0, primary.m_20189_() - mutant.m_20189_());
        // When the target stands on the mutant's spot, the direction has no length, so the body
        // yaw is used.
        facing = facing.m_82556_() < 1.0E-4 ? Vec3.m_82498_(0, mutant.m_146908_()) : facing.m_82541_();
        // Half of the 120-degree arc, so anything with a dot product below cos 60 = 0.5 is
        // outside.
        double arc = Math.cos(Math.toRadians(CLUB_ARC / 2.0));
        float dmg = (float) mutant.m_21133_(Attributes.f_22281_);
        float knock = (float) mutant.m_21133_(Attributes.f_22282_);
        AABB box = mutant.m_20191_().m_82377_(CLUB_REACH, 1.5, CLUB_REACH);
        // The target is hit even when HordeRules.victim would reject it.
        for (LivingEntity e : mutant.m_9236_().m_6443_(LivingEntity.class, box, e -> e != mutant && (e == primary || HordeRules.victim(e)))) {
            Vec3 to = new Vec3(e.m_20185_() - mutant.m_20185_(), 0, e.m_20189_() - mutant.m_20189_());
            double dist = to.m_82553_();
            double rise = e.m_20186_() - mutant.m_20186_();
            // Checks horizontal reach with the victim's half width, a band from 1.5 below the feet
            // to 0.6 under its height.
            if (dist > CLUB_REACH + e.m_20205_() * 0.5 || rise < -1.5 || rise > mutant.m_20206_() - 0.6) continue;
            // Something standing right on top of the mutant has no direction and is hit no matter
            // the arc.
            if (dist > 0.001 && to.m_82490_(1 / dist).m_82526_(facing) < arc) continue;
            if (e == primary) mutant.m_7327_(e);
            else {
                // Clearing invulnerability time lets one sweep land even on an entity hit a moment
                // before.
                e.f_19802_ = 0;
                if (e.m_6469_(mutant.m_269291_().m_269333_(mutant), dmg) && dist > 0.001)
                    e.m_147240_(knock * 0.5F, -to.f_82479_ / dist, -to.f_82481_ / dist);
            }
            // Beyond 32 entries new hits are no longer recorded.
            if (testClubbed.size() < 32) testClubbed.add(e.m_20148_());
        }
    }
}
