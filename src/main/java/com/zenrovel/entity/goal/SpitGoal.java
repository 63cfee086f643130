package com.zenrovel.entity.goal;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.ai.ZombieMind.Activity;
import com.zenrovel.entity.SpitterZombie;
import com.zenrovel.horde.Volley;
import com.zenrovel.registry.ModSounds;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The SpitterZombie's ranged attack: keep its target between 7 and 14 blocks, backing off when it
 * gets too close and closing in when it is out of sight or range, then charge a beat and spit.
 *
 * <p>Whether it is spitting is published to {@link ZombieMind} as its task.
 */
public class SpitGoal extends Goal {

    public static final double MIN_RANGE = 7;
    public static final double MAX_RANGE = 14;
    private static final double BACK_OFF_MARGIN = 2;
    private static final double BACK_OFF_SPEED = 1.25;
    /**
     * Radii are tried largest first, each twice, so a far retreat is preferred before nearer ones.
     */
    private static final int[] BACK_OFF_RADII = {12, 12, 9, 9, 6, 6};
    private static final int HOLD_GROUND_TICKS = 60;
    private static final int HOLD_AFTER_HIDING_TICKS = 180;
    private static final double GIVE_UP_RANGE = 18;

    private final SpitterZombie spitter;

    @Nullable private LivingEntity prey;
    private int lookAgainIn;
    // Close-in paths are recomputed on a timer, never per tick.
    private int repathIn;
    // The last close-in path could not reach the target.
    private boolean unreachable;
    // The last close-in path was unreachable and its end is too far from the target or has no
    // line of sight to it.
    private boolean outOfReach;
    // Stepping away from a target that got too close.
    private boolean backingOff;
    // The current backoff ends at a spot without line of sight to the target.
    private boolean hiding;

    public SpitGoal(SpitterZombie spitter) {
        this.spitter = spitter;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Only re-checked every few ticks.
        if (--lookAgainIn > 0) {return false;}
        lookAgainIn = 3;
        LivingEntity target = spitter.m_5448_();
        // Being cornered, in sunlight or inside a volley area leaves the spitter to other goals.
        if (!valid(target) || spitter.isCornered() || spitter.exposedToSun()
                || Volley.areaOf(spitter) != null) {return false;}
        prey = target;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return prey != null && prey == spitter.m_5448_() && valid(prey) && !spitter.isCornered()
                && (spitter.isCharging() || !spitter.exposedToSun())
                && Volley.areaOf(spitter) == null;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        repathIn = 0;
        unreachable = false;
        outOfReach = false;
        backingOff = false;
        hiding = false;
    }

    @Override
    public void m_8041_() {
        // Dropping the charge here keeps a wind-up from surviving into another goal.
        spitter.setCharging(false); // a target lost mid-wind-up deflates
        spitter.m_21573_().m_26573_();
        prey = null;
        backingOff = false;
        setSpitting(false);
    }

    @Override
    public void m_8037_() {
        LivingEntity target = prey;
        if (target == null) {return;}
        long now = spitter.m_9236_().m_46467_();
        spitter.m_21563_().m_24960_(target, 30, 30);
        double dist = spitter.m_20270_(target);
        boolean sees = spitter.m_21574_().m_148306_(target);

        // Mid wind-up: hold still. Abort if the prey is out of sight or too far; spit once charged.
        if (spitter.isCharging()) {
            spitter.m_21573_().m_26573_();
            if (!sees || dist > GIVE_UP_RANGE) {spitter.setCharging(false);}
            else if (spitter.charge >= 15) {spitter.spitAt(target);}
            return;
        }

        // Mid-backoff: let the path finish unless it is done or far enough away.
        if (backingOff) {
            // Backoff ends when the path finishes or the spitter is 9 blocks away (MIN_RANGE 7
            // plus margin 2).
            if (spitter.m_21573_().m_26571_() || dist >= MIN_RANGE + BACK_OFF_MARGIN) {
                backingOff = false;
                spitter.m_21573_().m_26573_();
                // After retreating to a spot without sight, the spitter stays put for 180 ticks
                // instead of edging back in.
                if (hiding) {spitter.holdGroundUntil = now + HOLD_AFTER_HIDING_TICKS;}
            } else {
                return;
            }
        }

        // Too close: step back, preferring a spot that still sees the target; if no path is
        // found, hold ground for a while.
        if (sees && dist < MIN_RANGE && now >= spitter.holdGroundUntil) {
            setSpitting(true);
            if (backOff(target)) {
                backingOff = true;
                repathIn = 0;
                return;
            }
            // With no path out, stepping back is suppressed for 60 ticks and the spitter fights
            // from here.
            spitter.holdGroundUntil = now + HOLD_GROUND_TICKS;
        }

        // Out of sight or range: close in on a timer. Spit from here only if the target is seen,
        // can't be reached on foot, and is still within give-up range.
        if (!sees || dist > MAX_RANGE) {
            if (--repathIn <= 0) {
                closeIn(target);
                // Unreachable targets repath every 20 to 39 ticks to spread out failed searches;
                // otherwise every 10.
                repathIn = unreachable ? 20 + spitter.m_217043_().m_188503_(20) : 10;
            }
            // Spitting from out of range is allowed only when seen, out of reach and within 18
            // blocks.
            if (!sees || !outOfReach || dist > GIVE_UP_RANGE) {
                setSpitting(false);
                return;
            }
        } else {
            repathIn = 0;
        }
        // In position: stand still and spit.
        setSpitting(true);
        spitter.m_21573_().m_26573_();
        // Start charging once the cooldown is over and the target isn't point-blank.
        if (now >= spitter.nextSpit && dist >= 3.0) {
            spitter.setCharging(true);
            spitter.m_5496_(ModSounds.SPITTER_INHALE.get(), 0.8f, 1.4f);
        }
    }

    /**
     * Walks to a spot at least {@code BACK_OFF_MARGIN} farther from the target than now,
     * preferring one whose end still sees the target. Failing that, the first farther path
     * found is taken and the retreat counts as hiding.
     */
    private boolean backOff(LivingEntity target) {
        double here = spitter.m_20270_(target);
        Path fallback = null;
        for (int radius : BACK_OFF_RADII) {
            Vec3 away = DefaultRandomPos.m_148407_(spitter, radius, 7, target.m_20182_());
            if (away == null) {continue;}
            // The random spot must already be farther from the target than now; squared distances
            // avoid a root.
            if (target.m_20238_(away) <= here * here) {continue;}
            Path path = spitter.m_21573_().m_26524_(away.f_82479_, away.f_82480_, away.f_82481_, 0);
            Node end = path == null ? null : path.m_77395_();
            if (end == null) {continue;}
            Vec3 endPos = new Vec3(end.f_77271_ + 0.5, end.f_77272_, end.f_77273_ + 0.5);
            // The path's real end, not the sampled spot, must be at least 2 blocks farther out.
            if (target.m_20182_().m_82554_(endPos) < here + BACK_OFF_MARGIN) {continue;}
            if (canSeeFrom(endPos, target)) {
                hiding = false;
                return spitter.m_21573_().m_26536_(path, BACK_OFF_SPEED);
            }
            // Only the first farther path without sight is kept as a fallback.
            if (fallback == null) {fallback = path;}
        }
        hiding = fallback != null && spitter.m_21573_().m_26536_(fallback, BACK_OFF_SPEED);
        return hiding;
    }

    /** Eye-to-target ray clear of solid blocks, from a hypothetical foot position. Fluids are
     *  ignored. */
    private boolean seesFrom(Vec3 feet, LivingEntity target) {
        Vec3 eyes = feet.m_82520_(0, spitter.m_20192_(), 0);
        return spitter.m_9236_().m_45547_(new ClipContext(
                eyes, target.m_146892_(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, spitter)).m_6662_() == HitResult.Type.MISS;
    }

    /** Paths toward the target and records whether the path can reach it. */
    private void closeIn(LivingEntity target) {
        Path path = spitter.m_21573_().m_6570_(target, 1);
        if (path != null) {
            unreachable = !path.m_77403_();
            Node end = path.m_77395_();
            Vec3 endPos = end == null ? null : Vec3.m_82539_(end.m_77288_());
            // A full path is never outOfReach; a partial one is when it ends more than 13 blocks
            // off or blind.
            outOfReach = unreachable && (endPos == null
                    || target.m_20182_().m_82554_(endPos) > MAX_RANGE - 1 || !seesFrom(endPos, target));
            spitter.m_21573_().m_26536_(path, 1.0);
        }
    }

    private boolean canSeeFrom(Vec3 feet, LivingEntity target) {
        Vec3 eyes = feet.m_82520_(0, spitter.m_20192_(), 0);
        return spitter.m_9236_().m_45547_(new ClipContext(
                eyes, target.m_146892_(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, spitter)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Mirrors this goal's spitting state onto the mind as {@link Activity#SPIT}. Clearing only
     * resets the task if it is still {@code SPIT}, so another task is never overwritten.
     */
    private void setSpitting(boolean spitting) {
        ZombieMind mind = ZombieMind.get(spitter);
        if (mind == null) {return;}
        if (spitting) {
            mind.task = Activity.SPIT;
        } else if (mind.task == Activity.SPIT) {
            mind.task = null;
        }
    }

    private boolean valid(@Nullable LivingEntity target) {
        return target != null && target.m_6084_() && target.m_9236_() == spitter.m_9236_()
                && !(target instanceof Enemy) && ZombieMind.get(target) == null
                && !(target instanceof Player player && (player.m_7500_() || player.m_5833_()));
    }
}
