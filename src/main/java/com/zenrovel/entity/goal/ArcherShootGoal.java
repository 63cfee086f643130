package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.fort.block.WallShieldBlock;
import com.zenrovel.nest.learn.Lessons;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shoot and slide. The archer closes to range, stops, draws and looses. If the target comes too close he
 * backs off to a spot that still sees it, or holds his ground when no retreat is found. Behind a wall
 * shield he may flank to an open side first.
 */
public class ArcherShootGoal extends Goal {

    public static final double MIN_RANGE = 7.0;
    public static final double MAX_RANGE = 13.0;

    private static final double BACK_OFF_MARGIN = 2.0;
    private static final double BACK_OFF_SPEED  = 1.25;
    /** Radii to search for a retreat spot, widest first. */
    private static final int[] BACK_OFF_RADII = {12, 12, 9, 9, 6, 6};
    public static final int BACK_OFF_EVERY    = 20;
    /** Ticks he holds his ground when no retreat was found. */
    public static final int HOLD_GROUND_TICKS = 60;

    private static final double GIVE_UP_MARGIN = 4.0;

    private final ArcherZombie archer;
    private @Nullable LivingEntity prey;
    private int lookAgainIn, repathIn;
    private long nextFlank;
    private long nextBackOff;
    private boolean backingOff;

    /** A flank spot is re-picked at most this often, ticks. */
    public static final int FLANK_EVERY = 20;
    /** Ticks a flank move is kept up once started. */
    public static final int FLANK_HOLD = 100;
    /** Flank moves started, for tests. */
    public static int testFlanks;

    public ArcherShootGoal(ArcherZombie archer) {
        this.archer = archer;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Start checks run once every 3 ticks to keep the cost low.
        if (--lookAgainIn > 0) {
            return false;
        }
        lookAgainIn = 3;
        LivingEntity target = archer.m_5448_();
        // The archer does not start while cornered or standing in the sun.
        if (!valid(target) || archer.isCornered() || archer.exposedToSun()) {
            return false;
        }
        prey = target;
        return true;
    }

    @Override
    public boolean m_8045_() {
        /* A draw in progress is kept even in the sun. */
        return prey != null && prey == archer.m_5448_() && valid(prey) && !archer.isCornered()
                && (archer.aim() == 1 || !archer.exposedToSun());
    }

    @Override
    public boolean m_183429_() {
        // Ticks every game tick so the draw and the shot timing keep in step.
        return true;
    }

    @Override
    public void m_8056_() {
        repathIn = 0;
        backingOff = false;
    }

    @Override
    public void m_8041_() {
        archer.setAim((byte) 0);
        archer.m_21573_().m_26573_();
        prey = null;
        backingOff = false;
        // Clears the SPIT label only if this goal set it.
        label(false);
    }

    @Override
    public void m_8037_() {
        LivingEntity target = prey;
        if (target == null) {
            return;
        }
        long now = archer.m_9236_().m_46467_();
        archer.m_21563_().m_24960_(target, 30.0F, 30.0F);
        double dist = archer.m_20270_(target);
        double range = SZConfig.archerRange();
        boolean sees = archer.m_21574_().m_148306_(target);
        label(true);

        /* Drawing: stand still and loose once the draw is full. */
        if (archer.aim() == 1) {
            archer.m_21573_().m_26573_();
            // A draw that loses sight, or a target past range plus 4, is dropped without a shot.
            if (!sees || dist > range + GIVE_UP_MARGIN) {
                archer.setAim((byte) 0); // lost the target before the arrow flew
            } else if (archer.draw >= 20) {
                archer.shootAt(target);
            }
            return;
        }

        /* A retreat is running: let him step clear before deciding anything else. */
        if (backingOff) {
            // The retreat runs until the path ends or he is at least MIN_RANGE + margin (9 blocks)
            // away.
            if (!archer.m_21573_().m_26571_() && dist < MIN_RANGE + BACK_OFF_MARGIN) {
                return;
            }
            backingOff = false;
            archer.m_21573_().m_26573_();
        }

        /* Too close: try to back off, otherwise hold the ground for a while. */
        if (sees && dist < MIN_RANGE && now >= archer.holdGroundUntil && now >= nextBackOff) {
            nextBackOff = now + BACK_OFF_EVERY;
            if (backOff(target)) {
                backingOff = true;
                return;
            }
            // With no retreat found he stands still for HOLD_GROUND_TICKS, which also lets
            // isCornered allow melee.
            archer.holdGroundUntil = now + HOLD_GROUND_TICKS;
        }

        boolean inRange = sees && dist <= range;
        if (sees && dist <= MAX_RANGE) {
            repathIn = 0;
            // Inside MIN_RANGE he keeps his path unless he is holding ground.
            if (dist >= MIN_RANGE || now < archer.holdGroundUntil) {
                archer.m_21573_().m_26573_(); // at the line: stand still and loose
            }
        } else {
            /* Not close enough or no line of sight: path towards the target. */
            if (--repathIn <= 0) {
                closeIn(target);
                // Repaths after a random 10 to 19 ticks, so nearby archers do not all repath
                // together.
                repathIn = 10 + archer.m_217043_().m_188503_(10);
            }
            if (!inRange) {
                return;
            }
        }
        // No draw within 3 blocks, which matches the cornered distance.
        if (inRange && now >= archer.nextShot && dist >= 3.0) {
            if (flank(target, now)) {
                return;
            }
            archer.m_21573_().m_26573_();
            archer.setAim((byte) 1);
        }
    }

    /** When a wall shield covers the target, walks to a spot around the target that the shield does not
     * cover. Returns true while such a flank move is under way. */
    private boolean flank(LivingEntity target, long now) {
        if (!Lessons.flanker(archer)) {
            return false;
        }
        Vec3 v = target.m_146892_().m_82546_(archer.m_146892_());
        BlockPos cover = WallShieldBlock.covering(archer.m_9236_(), target, v);
        if (cover == null) {
            return false;
        }
        BlockState shield = archer.m_9236_().m_8055_(cover);
        // A flank already under way is kept until its path ends or FLANK_EVERY ticks pass.
        if (now < nextFlank && !archer.m_21573_().m_26571_()) {
            return true; // still walking to the spot he picked
        }
        nextFlank = now + FLANK_EVERY;

        // Keep the current distance to the target and rotate around it.
        double ax = archer.m_20185_() - target.m_20185_();
        double az = archer.m_20189_() - target.m_20189_();
        double r = Math.sqrt(ax * ax + az * az);
        double a0 = Math.atan2(az, ax);
        /* The preferred side comes from his UUID, so each archer keeps to his own side. */
        int side = (archer.m_20148_().getLeastSignificantBits() & 1) == 0 ? 1 : -1;
        for (int step = 1; step <= 2; step++) { // 45 degrees, then 90
            for (int s : new int[]{side, -side}) { // each bearing tried one way, then the other
                double a = a0 + s * step * Math.PI / 4.0;
                Vec3 spot = new Vec3(target.m_20185_() + Math.cos(a) * r, archer.m_20186_(),
                        target.m_20189_() + Math.sin(a) * r);
                if (WallShieldBlock.covers(cover, shield, target,
                        target.m_146892_().m_82546_(spot.m_82520_(0.0, archer.m_20192_(), 0.0)))) {
                    continue; // the shield covers this spot too
                }
                if (archer.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1.0)) {
                    archer.flankUntil = now + FLANK_HOLD;
                    testFlanks++;
                    return true;
                }
            }
        }
        return false; // no angle to offer — he shoots where he is
    }

    /** Paths him away from the target. Prefers an end spot that still sees the target; returns false when
     * nothing farther away can be reached. */
    private boolean backOff(LivingEntity target) {
        double here = archer.m_20270_(target);
        Path fallback = null; // first reachable retreat that has no line of sight
        for (int radius : BACK_OFF_RADII) {
            Vec3 away = DefaultRandomPos.m_148407_(archer, radius, 7, target.m_20182_());
            // Compares squared distances, so spots no farther than here are skipped.
            if (away == null || target.m_20238_(away) <= here * here) {
                continue; // only spots that actually put him farther away
            }
            Path path = archer.m_21573_().m_26524_(away.f_82479_, away.f_82480_, away.f_82481_, 0);
            Node end = path == null ? null : path.m_77395_();
            if (end == null) {
                continue;
            }
            Vec3 endPos = new Vec3(end.f_77271_ + 0.5, end.f_77272_, end.f_77273_ + 0.5);
            // The path end, not the goal spot, must gain at least BACK_OFF_MARGIN, because the
            // path can stop short.
            if (target.m_20182_().m_82554_(endPos) >= here + BACK_OFF_MARGIN) {
                if (seesFrom(endPos, target)) {
                    return archer.m_21573_().m_26536_(path, BACK_OFF_SPEED);
                }
                if (fallback == null) {
                    fallback = path;
                }
            }
        }
        // A spot without line of sight is used only when no retreat keeps sight.
        return fallback != null && archer.m_21573_().m_26536_(fallback, BACK_OFF_SPEED);
    }

    /** Paths towards the target. */
    private void closeIn(LivingEntity target) {
        Path path = archer.m_21573_().m_6570_(target, 1);
        if (path != null) {
            archer.m_21573_().m_26536_(path, 1.0);
        }
    }

    /** True when nothing blocks the line from his eyes, standing at {@code feet}, to the target's eyes. */
    private boolean seesFrom(Vec3 feet, LivingEntity target) {
        Vec3 eyes = feet.m_82520_(0.0, archer.m_20192_(), 0.0);
        return archer.m_9236_().m_45547_(new ClipContext(eyes, target.m_146892_(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, archer)).m_6662_()
                == HitResult.Type.MISS;
    }

    private void label(boolean shooting) {
        ZombieMind mind = ZombieMind.get(archer);
        if (mind == null) {
            return;
        }
        if (shooting) {
            mind.task = ZombieMind.Activity.SPIT;
        } else if (mind.task == ZombieMind.Activity.SPIT) {
            mind.task = null;
        }
    }

    private boolean valid(@Nullable LivingEntity target) {
        return target != null && target.m_6084_() && target.m_9236_() == archer.m_9236_()
                && !(target instanceof Enemy)
                && ZombieMind.get(target) == null
                && !(target instanceof Player p && (p.m_7500_() || p.m_5833_()));
    }
}
