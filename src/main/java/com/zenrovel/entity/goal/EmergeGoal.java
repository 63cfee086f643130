/*
 * Holds a mob in place while it emerges and plays the dig and roar sounds on a timeline that
 * Emerge supplies. The goal is active while Emerge reports emerging and the over flag is unset.
 * Each tick it cancels navigation and horizontal motion, digs every DIG_EVERY ticks of elapsed
 * time and, for a MutantZombie, roars once. The run ends either when the stored end time passes or
 * when the goal is stopped early; both paths set over before calling Emerge.finish, so each
 * instance calls it at most once.
 */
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
    public static final int ROAR_AT = 50;
    public static final float DIG_VOLUME = 3.5f;
    public static final float MUTANT_DIG_VOLUME = 4.0f;

    private final Mob mob;
    /**
     * Once set, over stays set, which keeps the goal from starting again.
     */
    private boolean over;
    private boolean roared;

    /** Counters of digs, roars and emergence starts. */
    public static int digs, roars, starts;

    public EmergeGoal(Mob mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        return !over && Emerge.emerging(mob);
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public boolean m_6767_() {
        return false;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        mob.m_21573_().m_26573_();
        // The start sound plays only when elapsed is under 10, so a goal that starts late in
        // emergence does not replay it.
        if (mob instanceof MutantZombie && Emerge.elapsed(mob) < 10) {
            mob.m_5496_(SoundEvents.f_215781_, 2.0f, 0.8f);
            starts++;
        }
        dig();
    }

    @Override
    public void m_8037_() {
        long left = mob.getPersistentData().m_128454_("SzEmergeUntil") - mob.m_9236_().m_46467_();
        if (left <= 0) {
            over = true;
            Emerge.finish(mob, this);
            return;
        }

        // Hold position while emerging.
        mob.m_21573_().m_26573_();
        Vec3 v = mob.m_20184_();
        // Only horizontal velocity is zeroed; the vertical part is kept.
        mob.m_20334_(0, v.f_82480_, 0);

        int t = Emerge.elapsed(mob);

        // Digs happen at elapsed 0, 10, 20 and so on.
        if (t % DIG_EVERY == 0) dig();

        // The roared flag limits the roar to once per goal instance, on the first tick with t of
        // at least 50.
        if (mob instanceof MutantZombie && !roared && t >= ROAR_AT) {
            roared = true;
            mob.m_5496_(ModSounds.MUTANT_ROAR.get(), 2.5f, 0.9f);
            roars++;
        }
    }

    private void dig() {
        BlockPos feet = mob.m_20183_();
        BlockState s = Emerge.groundState(mob.m_9236_(), feet);

        // The ground block's own break sound.
        SoundType type = s.getSoundType(mob.m_9236_(), feet.m_7495_(), mob);
        mob.m_9236_().m_6263_(null,
                mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                type.m_56775_(), mob.m_5720_(),
                mob instanceof MutantZombie ? MUTANT_DIG_VOLUME : DIG_VOLUME,
                0.7f);
        digs++;
    }

    @Override
    public void m_8041_() {
        // A stop before the end time still calls finish, and the over flag prevents a second call.
        if (!over) {
            over = true;
            Emerge.finish(mob, this);
        }
    }
}
