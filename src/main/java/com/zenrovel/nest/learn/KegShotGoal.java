package com.zenrovel.nest.learn;

import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.entity.SpitterZombie;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.fort.block.PowderKegBlock;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Lets an archer or a spitter that has learned about kegs shoot a visible
 * powder keg lying near its prey.
 */
public class KegShotGoal extends Goal {

    /** How far to search for kegs. */
    public static final double RANGE = 16.0;
    /** The keg must be near the prey it is meant to kill. */
    public static final double NEAR_PREY = 12.0;
    /**
     * A keg attempt lasts at most 120 ticks and then gives up, even if the keg still stands.
     */
    public static final int MAX_TICKS = 120;
    public static final int LOOK_EVERY = 5;

    /** Shots fired at kegs. */
    public static int testShots;

    private final PathfinderMob mob;
    private int lookIn;
    private int ticks;
    @Nullable
    private BlockPos keg;

    public KegShotGoal(PathfinderMob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Only search every few ticks.
        if (--lookIn > 0) {
            return false;
        }
        // lookIn starts at 0, so the first call searches at once. After that, at most one search
        // happens per LOOK_EVERY calls.
        lookIn = LOOK_EVERY;
        LivingEntity prey = mob.m_5448_();
        if (prey == null || !prey.m_6084_() || !Lessons.kegShooter(mob)) {
            return false;
        }
        BlockPos best = null;
        // This takes the first keg that qualifies, not the closest. The order is whatever
        // FortIndex.near returns.
        for (BlockPos k : FortIndex.near(mob.m_9236_(), FortIndex.Kind.KEG, mob.m_20182_(), RANGE)) {
            Vec3 at = PowderKegBlock.middle(k);
            // Close to the mob's height, near the prey, and in clear sight.
            if (Math.abs(at.f_82480_ - mob.m_20186_()) <= 6.0
                && LessonGoals.flat(at, prey.m_20182_()) <= NEAR_PREY && sees(k, at)) {
                best = k;
                break;
            }
        }
        keg = best;
        return best != null;
    }

    private boolean sees(BlockPos k, Vec3 at) {
        BlockHitResult hit = mob.m_9236_().m_45547_(new ClipContext(mob.m_146892_(), at,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
        // The ray counts as clear if it hits nothing or stops on the keg block itself, so the
        // keg's own collider does not hide it.
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82425_().equals(k);
    }

    @Override
    public boolean m_8045_() {
        // The goal ends once the keg block is gone, for example after it exploded, or once
        // MAX_TICKS is reached.
        return keg != null && mob.m_9236_().m_8055_(keg).m_60734_() instanceof PowderKegBlock
            && ticks < MAX_TICKS;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        ticks = 0;
        // Navigation is stopped so the mob holds its position while aiming.
        mob.m_21573_().m_26573_();
    }

    @Override
    public void m_8041_() {
        // Lower the bow if it is still raised.
        if (mob instanceof ArcherZombie archer && archer.aim() == 1) {
            archer.setAim((byte) 0);
        }
        keg = null;
    }

    @Override
    public void m_8037_() {
        // ticks counts up even when there is no keg, so MAX_TICKS still ends the goal.
        ticks++;
        BlockPos k = keg;
        if (k == null) {
            return;
        }
        Vec3 at = PowderKegBlock.middle(k);
        mob.m_21573_().m_26573_();
        mob.m_21563_().m_24950_(at.f_82479_, at.f_82480_, at.f_82481_, 30.0F, 30.0F);
        long now = mob.m_9236_().m_46467_();
        if (mob instanceof ArcherZombie archer) {
            // An archer raises its bow first and shoots once fully drawn.
            if (archer.aim() != 1) {
                // The bow is raised only once the archer's shot cooldown has passed.
                if (now >= archer.nextShot) {
                    archer.setAim((byte) 1);
                }
            } else if (archer.draw >= 20) {
                archer.shootAtPoint(at);
                // testShots is static and shared by every mob.
                testShots++;
            }
        } else if (mob instanceof SpitterZombie spitter && now >= spitter.nextSpit) {
            spitter.spitAtPoint(at);
            testShots++;
        }
    }
}
