package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.SapperZombie;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Behaviour for a {@link SapperZombie}: walk toward the current target, or toward a
 * player-sourced point of interest when griefing is allowed, and light the fuse when
 * close enough to the prey or when stuck in front of a blastable wall.
 */
public class SapperGoal extends Goal {
    /** How close the prey must be before the fuse starts (blocks). */
    public static final double BLAST_RANGE = 3.0;

    /** Ticks without progress before trying to blast the wall ahead. */
    private static final int STUCK_TICKS = 40;
    /** Give up on the current interest after this many ticks without progress. */
    private static final int GIVE_UP_TICKS = 200;
    /** Distance (blocks) at which the approach counts as arrived. */
    private static final double ARRIVED = 2.5;
    /** Walking speed during the approach. */
    private static final double SPEED = 1.0;

    /**
     * The zombie this goal drives; fixed for the goal's lifetime.
     */
    private final SapperZombie sapper;
    @Nullable private Vec3 dest;
    @Nullable private Vec3 aim;
    /** What the current progress tracking belongs to: the prey, or the interest version. */
    @Nullable private Object tracked;
    /**
     * Countdown between destination searches in canUse; starts at zero, so the first call searches
     * at once.
     */
    private int lookAgainIn;
    /**
     * Ticks until the next moveTo; starts at zero on each start so the first tick paths
     * immediately.
     */
    private int repath;
    private int stuckTicks;
    /**
     * Closest distance to dest seen since tracking restarted; must shrink by more than half a
     * block to count as progress.
     */
    private double bestDist;
    /** Interest version that has already been dealt with and should not be pursued again. */
    private int doneWithInterest = Integer.MIN_VALUE;

    public SapperGoal(final SapperZombie sapper) {
        this.sapper = sapper;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        // A defused sapper never runs this goal, even with a lit fuse.
        if (sapper.isDefused()) {
            return false;
        }
        // A lit fuse keeps the goal active so the sapper stays put and keeps aiming until it
        // blows.
        if (sapper.isFuseLit()) {
            return true;
        }
        // Only look for a destination every few ticks.
        if (--this.lookAgainIn > 0) {
            return false;
        }
        this.lookAgainIn = 5;
        this.dest = this.destination();
        return this.dest != null;
    }

    @Override
    public boolean m_8045_() {
        if (this.sapper.isDefused()) {
            return false;
        }
        if (this.sapper.isFuseLit()) {
            return true;
        }
        // Re-evaluated every tick while running, so a lost target or a finished interest stops the
        // goal at once.
        this.dest = this.destination();
        return this.dest != null;
    }

    @Override
    public void m_8056_() {
        this.repath = 0;
        this.tracked = null;
    }

    @Override
    public void m_8041_() {
        // Stops navigation so the sapper does not keep walking to a stale destination after the
        // goal ends.
        this.sapper.m_21573_().m_26573_();
        this.dest = null;
        this.aim = null;
        this.tracked = null;
    }

    @Override
    public void m_8037_() {
        // While the fuse burns, stand still and keep facing the aim point or the target.
        if (this.sapper.isFuseLit()) {
            this.sapper.m_21573_().m_26573_();
            final LivingEntity target = this.sapper.m_5448_();
            // The aim from light() wins over the target, so a wall breach keeps facing the wall.
            final Vec3 lookAt = this.aim != null ? this.aim
                    : (target != null ? target.m_146892_() : null);
            if (lookAt != null) {
                this.sapper.m_21563_().m_24950_(
                        lookAt.f_82479_, lookAt.f_82480_, lookAt.f_82481_, 30.0F, 30.0F);
            }
            return;
        }
        if (this.dest == null) {
            return;
        }

        // Prey within blast range and in sight => light the fuse.
        final LivingEntity prey = prey();
        if (prey != null
                && this.sapper.m_20280_(prey) <= BLAST_RANGE * BLAST_RANGE
                && this.sapper.m_21574_().m_148306_(prey)) {
            light(prey.m_146892_());
            return;
        }

        // Restart progress tracking whenever the prey or the interest changes.
        final ZombieMind mind = ZombieMind.get(this.sapper);
        // The prey object itself, or a boxed interest version, serves as the key; equals() on the
        // boxed Integer compares values, so an unchanged version keeps the tracking.
        final Object key = prey != null
                ? prey
                : (mind == null ? null : Integer.valueOf(mind.interestVersion()));
        // A null key always resets, so without a prey or mind, stuckTicks never builds up.
        if (key == null || !key.equals(this.tracked)) {
            this.tracked = key;
            this.bestDist = Double.MAX_VALUE;
            this.stuckTicks = 0;
        }

        final double here = Math.sqrt(this.sapper.m_20238_(this.dest));
        if (prey == null && mind != null) {
            // Reached the point of interest: nothing left to do for this interest.
            if (here < ARRIVED) {
                this.doneWithInterest = mind.interestVersion();
                return;
            }
        }
        // The half-block margin stops jitter from counting as progress, e.g. best 10.0 needs here
        // below 9.5.
        if (here < this.bestDist - 0.5) {
            this.bestDist = here;
            this.stuckTicks = 0;
        } else {
            this.stuckTicks++;
        }

        // Look one block above the destination.
        this.sapper.m_21563_().m_24946_(this.dest.f_82479_, this.dest.f_82480_ + 1.0, this.dest.f_82481_);
        // Paths are recomputed every 10 ticks, not every tick.
        if (--this.repath <= 0) {
            this.repath = 10;
            this.sapper.m_21573_().m_26519_(this.dest.f_82479_, this.dest.f_82480_, this.dest.f_82481_, SPEED);
        }

        // Both conditions must hold: 40 ticks with no progress, and navigation reporting no
        // reachable path.
        if (this.stuckTicks >= STUCK_TICKS && this.pathBlocked() && this.mayBreach(prey, mind)) {
            final BlockPos wall = this.wallAhead(this.dest);
            if (wall != null) {
                light(Vec3.m_82512_(wall));
            } else if (prey == null && mind != null && this.stuckTicks >= GIVE_UP_TICKS) {
                // No blastable wall found for too long: drop this interest.
                this.doneWithInterest = mind.interestVersion();
            }
        }
    }

    private void light(final Vec3 face) {
        // Stored so the lit-fuse branch keeps facing this point until detonation.
        this.aim = face;
        this.sapper.lightFuse();
        this.sapper.m_21563_().m_24950_(face.f_82479_, face.f_82480_, face.f_82481_, 30.0F, 30.0F);
    }

    /** Where this sapper is currently trying to be, or null if there is nothing to do. */
    @Nullable
    private Vec3 destination() {
        // With a target, only the target counts.
        if (this.sapper.m_5448_() != null) {
            final LivingEntity prey = prey();
            return prey == null ? null : prey.m_20182_();
        }
        final ZombieMind mind = ZombieMind.get(this.sapper);
        // Otherwise follow a fresh, player-sourced interest, if wrecking is allowed.
        if (mind == null || mind.interestVersion() == this.doneWithInterest || !this.mayWreck(mind)) {
            return null;
        }
        final Vec3 place = SiegeRules.pursuitPoint(
                this.sapper, mind, this.sapper.m_9236_().m_46467_());
        // Only interests from a player are followed.
        return place != null && mind.interestFromPlayer() ? place : null;
    }

    @Nullable
    private LivingEntity prey() {
        final LivingEntity target = this.sapper.m_5448_();
        // Dead targets or targets in another level are ignored, and so are creative or spectator
        // players below.
        if (target == null || !target.m_6084_() || target.m_9236_() != this.sapper.m_9236_()) {
            return null;
        }
        if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
            return null;
        }
        return target;
    }

    private boolean mayWreck(@Nullable final ZombieMind mind) {
        return SZConfig.SAPPER_BREACHES.get()
                && SZConfig.breaking()
                && SiegeRules.griefAllowed(this.sapper, mind);
    }

    private boolean mayBreach(
            @Nullable final LivingEntity prey, @Nullable final ZombieMind mind) {
        // With players-only sieging set, non-player prey never justifies a breach.
        if (prey != null && !(prey instanceof Player) && SZConfig.siegeOnlyPlayers()) {
            return false;
        }
        return this.mayWreck(mind)
                && SiegeRules.mayGrief(this.sapper, mind);
    }

    /** True when there is no path, the path is done, or it cannot reach its target. */
    private boolean pathBlocked() {
        final Path path = this.sapper.m_21573_().m_26570_();
        return path == null || path.m_77392_() || !path.m_77403_();
    }

    /**
     * Finds a solid block just ahead of the sapper, toward {@code goal}, that the blast
     * would break; null if there is none.
     */
    @Nullable
    private BlockPos wallAhead(final Vec3 goal) {
        final Vec3 flat = new Vec3(goal.f_82479_ - this.sapper.m_20185_(), 0.0, goal.f_82481_ - this.sapper.m_20189_());
        // Horizontal offset under half a block (0.25 squared) means the goal is overhead or
        // underfoot; no direction exists.
        if (flat.m_82556_() < 0.25) {
            return null;
        }
        final Vec3 dir = flat.m_82541_();
        final Level level = this.sapper.m_9236_();

        // Probes four spots: 0.8 and 1.3 blocks ahead, at feet and head height, nearest first.
        for (final double along : new double[] {0.8, 1.3}) {
            for (final double up : new double[] {0.5, 1.5}) {
                final BlockPos at = BlockPos.m_274561_(
                        this.sapper.m_20185_() + dir.f_82479_ * along,
                        this.sapper.m_20186_() + up,
                        this.sapper.m_20189_() + dir.f_82481_ * along);
                final BlockState state = level.m_8055_(at);
                // Only blocks with a collision shape count as a wall.
                if (state.m_60812_(level, at).m_83281_()) {
                    continue;
                }
                if (this.sapper.blastBreaks(at, state)) {
                    return at;
                }
            }
        }
        return null;
    }
}
