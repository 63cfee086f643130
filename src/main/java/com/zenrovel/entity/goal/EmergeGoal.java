package com.zenrovel.entity.goal;

import com.zenrovel.entity.MutantZombie;
import com.zenrovel.horde.Emerge;
import com.zenrovel.registry.ModSounds;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Owns the dig, the sound, the cue and the roar. The timing is
 * {@link Emerge}'s; this only acts on it.
 *
 * <p>The mob is held in place by stopping navigation and horizontal motion every tick.
 */
public class EmergeGoal extends Goal {

    public static final int DIG_EVERY = 10;
    /**
     * Elapsed emergence tick from which the mutant roars, once per goal instance.
     */
    public static final int ROAR_AT = 50;
    public static final float DIG_VOLUME = 3.5f;
    public static final float MUTANT_DIG_VOLUME = 4.0f;

    private final Mob mob;
    /**
     * Set once the emergence is finished; it keeps canUse false afterward, so Emerge.finish runs
     * only once.
     */
    private boolean over;
    private boolean roared;

    /** Counters of digs, roars and emergence starts. */
    public static int digs, roars, starts;

    public EmergeGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        return !over && Emerge.emerging(mob);
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean isInterruptable() {
        // Must not be interrupted: stop would end the emergence early through Emerge.finish.
        return false;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Needed so the hold and the dig timing run every tick and not only every other tick.
        return true;
    }

    @Override
    public void start() {
        mob.getNavigation().stop();
        // Only near the start of the emergence, so a goal that resumes later does not play the
        // start sound again.
        if (mob instanceof MutantZombie && Emerge.elapsed(mob) < 10) {
            mob.playSound(SoundEvents.f_215781_, 2.0f, 0.8f);
            starts++;
        }
        dig();
    }

    @Override
    public void tick() {
        // Reads the end tick that Emerge stores under SzEmergeUntil in the mob's persistent data.
        long left = mob.getPersistentData().getLong("SzEmergeUntil") - mob.level().getGameTime();
        if (left <= 0) {
            over = true;
            Emerge.finish(mob, this);
            return;
        }

        // Hold position while emerging.
        mob.getNavigation().stop();
        Vec3 v = mob.getDeltaMovement();
        // Vertical motion is kept, so gravity still acts while horizontal drift is cancelled.
        mob.setDeltaMovement(0, v.y, 0);

        int t = Emerge.elapsed(mob);

        // Digs on every tenth elapsed tick, which includes tick 0, so a start at tick 0 plays two
        // digs at once.
        if (t % DIG_EVERY == 0) dig();

        if (mob instanceof MutantZombie && !roared && t >= ROAR_AT) {
            roared = true;
            mob.playSound(ModSounds.MUTANT_ROAR.get(), 2.5f, 0.9f);
            roars++;
        }
    }

    private void dig() {
        BlockPos feet = mob.blockPosition();
        BlockState s = Emerge.groundState(mob.level(), feet);

        // The ground block's own break sound.
        SoundType type = s.getSoundType(mob.level(), feet.below(), mob);
        mob.level().playSound(null,
                mob.getX(), mob.getY(), mob.getZ(),
                type.getBreakSound(), mob.getSoundSource(),
                mob instanceof MutantZombie ? MUTANT_DIG_VOLUME : DIG_VOLUME,
                0.7f);
        digs++;
    }

    @Override
    public void stop() {
        // Finishes only when tick has not already done so, so Emerge.finish is never called twice.
        if (!over) {
            over = true;
            Emerge.finish(mob, this);
        }
    }
}
