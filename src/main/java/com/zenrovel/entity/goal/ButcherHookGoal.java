/*
 * Runs the butcher's hook attack in two phases, with the thrown flag choosing which one applies.
 * The start check polls every third call for a target that is prey, between MIN_RANGE and
 * hookRange, visible, reachable by a clear ray and not already held. Starting stops movement,
 * begins the windup and marks the shared ZombieMind task as HOOK. Each tick faces the prey and
 * throws once the windup reaches 14, then follows the caught entity or the hook in flight.
 * Stopping lowers an unthrown hook and clears the HOOK task.
 */
package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.MeatHook;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.forge.NestLarder;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Throws the butcher's meat hook: winds up where it stands, then throws at the prey once the windup is done. */
public class ButcherHookGoal extends Goal {

    /**
     * Closer targets are skipped: a target at 4.9 blocks fails the start check even when it is
     * within hookRange.
     */
    public static final double MIN_RANGE = 5.0D;
    /** Before the throw, the goal gives up once the prey is this far past hook range. */
    private static final double GIVE_UP_MARGIN = 3.0D;

    private final ButcherZombie butcher;
    @Nullable private LivingEntity prey;
    /**
     * Countdown that throttles the start check; it starts at 0, so the very first call runs the
     * full check.
     */
    private int lookAgainIn;
    private boolean thrown;

    public ButcherHookGoal(ButcherZombie butcher) {
        this.butcher = butcher;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Example: after a check resets it to 3, the next two calls drop it to 2 and 1 and return
        // false, and the third drops it to 0 and checks again.
        if (--this.lookAgainIn > 0) return false;
        this.lookAgainIn = 3;
        LivingEntity target = this.butcher.m_5448_();
        if (!this.butcher.canThrowHook() || !isPrey(target)) return false;
        double dist = this.butcher.m_20270_(target);
        if (dist < MIN_RANGE || dist > this.butcher.hookRange()) return false;
        if (!this.butcher.m_21574_().m_148306_(target) || !clearThrow(target)) return false;
        if (MeatHook.isHeld(target, null)) return false;
        this.prey = target;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (this.thrown) {
            MeatHook hook = this.butcher.hook();
            // After the throw the goal lasts only while the hook exists, is alive and is not
            // reeling, so reeling ends it and stop leaves the hook alone because thrown is still
            // true.
            return hook != null && hook.m_6084_() && hook.getState() != MeatHook.State.REELING;
        }
        // Before the throw, give up once the prey leaves hook range plus the margin.
        return SZConfig.butcherHook() && this.prey != null && this.prey == this.butcher.m_5448_()
                && isPrey(this.prey)
                && this.butcher.m_20270_(this.prey) <= this.butcher.hookRange() + GIVE_UP_MARGIN
                && this.butcher.m_21574_().m_148306_(this.prey) && !MeatHook.isHeld(this.prey, null);
    }

    @Override
    public boolean m_183429_() {
        // Runs every tick so the windup threshold and the look target are not skipped.
        return true;
    }

    @Override
    public void m_8056_() {
        this.thrown = false;
        // Winds up where it stands.
        this.butcher.m_21573_().m_26573_();
        this.butcher.startHookWindup();
        setTask(true);
    }

    @Override
    public void m_8041_() {
        // Only an unthrown hook is lowered; a thrown one keeps its own state.
        if (!this.thrown) {
            this.butcher.lowerHook();
        }
        this.prey = null;
        this.thrown = false;
        setTask(false);
    }

    @Override
    public void m_8037_() {
        this.butcher.m_21573_().m_26573_();
        if (this.thrown) { // tracking a hooked prey — or his own hook in flight
            MeatHook hook = this.butcher.hook();
            Entity caught = hook == null ? null : hook.getHookedIn();
            if (caught != null) {
                this.butcher.m_21563_().m_24960_(caught, 30.0F, 30.0F);
            } else if (hook != null) {
                this.butcher.m_21563_().m_24946_(hook.m_20185_(), hook.m_20186_(), hook.m_20189_());
            }
            return;
        }
        LivingEntity target = this.prey;
        if (target == null) return;
        this.butcher.m_21563_().m_24960_(target, 30.0F, 30.0F);
        // If the ray is blocked or throwHook fails, prey is cleared; the continue check then fails
        // and stop lowers the hook.
        if (this.butcher.hookWindup() >= 14) {
            if (clearThrow(target) && this.butcher.throwHook(target)) {
                this.thrown = true;
            } else {
                this.prey = null;
            }
        }
    }

    private boolean isPrey(@Nullable LivingEntity target) {
        // Null, dead or other-level targets are never prey.
        if (target == null || !target.m_6084_() || target.m_9236_() != this.butcher.m_9236_()) return false;
        if (target instanceof Player player) return ButcherZombie.fairGame(player);
        if (target instanceof Animal animal) {
            // Animals count only when larder hooking is enabled, the butcher has a larder, and
            // NestLarder.mayHunt allows it on a server level.
            Nest larder = SZConfig.larderHookAnimals() ? NestLarder.larderOf(this.butcher) : null;
            return larder != null && this.butcher.m_9236_() instanceof ServerLevel level
                    && NestLarder.mayHunt(level, larder, animal);
        }
        return target instanceof AbstractVillager && !SZConfig.siegeOnlyPlayers();
    }

    /** Never throw the meat through a wall. */
    private boolean clearThrow(LivingEntity target) {
        Vec3 from = this.butcher.hookHandPos();
        // Aims at the target's position raised to 0.6 of its height.
        Vec3 to = new Vec3(target.m_20185_(), target.m_20227_(0.6D), target.m_20189_());
        // The ray tests block colliders and ignores fluids; any block hit means no throw.
        return this.butcher.m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this.butcher)).m_6662_()
                == HitResult.Type.MISS;
    }

    private void setTask(boolean hooking) {
        ZombieMind mind = ZombieMind.get(this.butcher);
        if (mind == null) return;
        if (hooking) {
            mind.task = ZombieMind.Activity.HOOK;
        } else if (mind.task == ZombieMind.Activity.HOOK) {
            mind.task = null;
        }
    }
}
