package com.zenrovel.ai.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.warrior.WarriorKind;
import com.zenrovel.warrior.goal.ShieldGoal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Sends a zombie round to one side of its target when another zombie is already closer to it, or
 * when a caller has ordered a side, instead of piling in behind the others. The personal side is
 * derived from the zombie's UUID. Not applied to a Captain, to a zombie with its shield up, nor to
 * one following a spot.
 */
public class FlankGoal extends Goal {
    private static final double FLANK_ANGLE = Math.toRadians(65);

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private final double side;

    @Nullable private LivingEntity target;
    private double bearing;
    /** Whether the side was ordered by a caller rather than personal. */
    private boolean ordered;
    private long nextCheck;
    private int ticks;
    private int repathTicks;

    public FlankGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        // Picks a fixed side for each zombie from one bit of its UUID, so roughly half go left and
        // half go right, and each keeps the same side from one tick to the next.
        this.side = (mob.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1 : -1;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        long now = mob.m_9236_().m_46467_();
        if (!SZConfig.FLANKING.get() || now < nextCheck) {
            return false;
        }
        // The expensive checks below run at most every 10 ticks, whatever the outcome.
        nextCheck = now + 10;
        if (ShieldGoal.shielded(mob, now) || WarriorKind.of(mob) == WarriorKind.CAPTAIN) {
            return false;
        }
        if (mind.followSpot != null && now < mind.followUntil) {
            return false;
        }
        LivingEntity prey = mob.m_5448_();
        if (prey == null || !prey.m_6084_() || mob.m_20159_()) {
            return false;
        }
        double distSq = mob.m_20280_(prey);
        // Flanks only between 6 and 24 blocks; any closer, straight melee is better.
        if (distSq < 6.0 * 6.0 || distSq > 24.0 * 24.0) {
            return false;
        }
        // A caller's order counts only while it is in time and names a nonzero side, and it
        // bypasses the "someone closer" check.
        ordered = now < mind.flankOrderUntil && mind.flankSide != 0;
        // Only zombies with a mind count as a rival that is closer; plain mobs chasing the same
        // prey do not.
        boolean someoneCloser = ordered || !mob.m_9236_().m_6443_(Mob.class,
                prey.m_20191_().m_82400_(16.0), m -> m != mob && m.m_5448_() == prey
                        && m.m_20280_(prey) < distSq
                        && ZombieMind.get(m) != null).isEmpty();
        if (!someoneCloser) {
            return false;
        }
        double awayX = mob.m_20185_() - prey.m_20185_();
        double awayZ = mob.m_20189_() - prey.m_20189_();
        // Rotates the line from prey to this zombie by 65 degrees to the chosen side, so the spot
        // sits off that side of the prey rather than directly between.
        bearing = Math.atan2(awayZ, awayX) + FLANK_ANGLE * (ordered ? mind.flankSide : side);
        Vec3 spot = flankSpot(prey);
        Path path = mob.m_21573_().m_7864_(BlockPos.m_274446_(spot), 1);
        // Refuses to start unless a complete path to the spot exists.
        if (path == null || !path.m_77403_()) {
            return false;
        }
        this.target = prey;
        return true;
    }

    private Vec3 flankSpot(LivingEntity prey) {
        // An ordered flank circles at 6 blocks; a personal one uses half the current distance, at
        // most 5, so it tightens as the zombie closes in; at 8 blocks away the radius is 4.
        double radius = ordered ? 6.0 : Math.min(5.0, Math.sqrt(mob.m_20280_(prey)) * 0.5);
        return prey.m_20182_().m_82520_(Math.cos(bearing) * radius, 0, Math.sin(bearing) * radius);
    }

    @Override
    public void m_8056_() {
        ticks = 0;
        repathTicks = 0;
        mind.flanking = true;
    }

    @Override
    public boolean m_8045_() {
        // Gives up after 100 ticks so the flank cannot stall the attack forever.
        return target != null && target.m_6084_() && mob.m_5448_() == target
                && ticks < 100
                // Close enough for melee: stop walking round.
                && mob.m_20280_(target) > 4.5 * 4.5;
    }

    @Override
    public void m_8037_() {
        ticks++;
        if (target == null) {
            return;
        }
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        if (--repathTicks <= 0) {
            repathTicks = 10;
            // The spot is recomputed from the prey's current position every 10 ticks, so it
            // follows a moving target.
            Vec3 spot = flankSpot(target);
            if (!mob.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1.15)) {
                target = null;
                return;
            }
        }
        if (mob.m_21573_().m_26571_()) {
            target = null; // arrived (or stuck)
        }
    }

    @Override
    public void m_8041_() {
        mind.flanking = false;
        target = null;
        mob.m_21573_().m_26573_();
        // Try again in a while, not next tick.
        nextCheck = mob.m_9236_().m_46467_() + 100;
    }
}
