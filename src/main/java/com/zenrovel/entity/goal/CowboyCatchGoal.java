package com.zenrovel.entity.goal;

import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.nest.village.Column;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.npc.AbstractVillager;

/**
 * A riding cowboy chases a villager chosen by {@link Column#prey}, winds up its lasso when in reach,
 * and hands the catch to {@link Column#take}.
 *
 * <p>It only hunts while not busy with a fair target, or while it already leads captives.
 * Captured villagers end the chase, as checked in {@link #m_8045_}.</p>
 */
public class CowboyCatchGoal extends Goal {

    /** Distance at which the windup starts. */
    public static final double REACH = 4.5D;
    /** Distance the prey must still be within when the lasso cracks. */
    public static final double CRACK_REACH = 5.0D;
    /** The chase ends once the prey is farther than this. */
    public static final double KEEP = 32.0D;
    /** Windup ticks before the lasso cracks. */
    public static final int WINDUP = 10;
    /** Ticks between path updates while closing in. */
    public static final int REPATH = 10;
    /**
     * Ticks between searches for new prey.
     */
    public static final int LOOK_EVERY = 20;
    /** Ticks before the chase is abandoned. */
    public static final int GIVE_UP = 300;
    /** Chase speed while leading no captives. */
    public static final double RIDE_IN = 1.4D;

    private final CowboyZombie cowboy;
    @Nullable private AbstractVillager prey;
    private long nextLook;
    /**
     * -1 means no windup is under way; 0 or more counts down to the crack.
     */
    private int windup = -1;
    private int repath;
    private int time;

    public CowboyCatchGoal(CowboyZombie cowboy) {
        this.cowboy = cowboy;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Only while riding, and not while busy with a fair target unless already leading captives
        if (!(this.cowboy.m_9236_() instanceof ServerLevel level)
                || (CowboyZombie.fair(this.cowboy.m_5448_()) && !this.cowboy.hasCaptives())
                || !this.cowboy.m_20159_()) return false;

        long now = level.m_46467_();
        if (now < this.nextLook) return false;
        this.nextLook = now + LOOK_EVERY;

        this.prey = Column.prey(level, this.cowboy);
        return this.prey != null;
    }

    @Override
    public boolean m_8045_() {
        AbstractVillager v = this.prey;
        // The chase ends when the prey is captured, the cowboy dismounts, GIVE_UP ticks pass or
        // the prey gets beyond KEEP.
        return v != null && v.m_6084_() && !Captives.isCaptive(v)
                && this.cowboy.m_20159_() && this.time < GIVE_UP
                && v.m_20270_(this.cowboy) <= KEEP
                // A started windup finishes even if a fair target shows up
                && (this.windup >= 0 || !CowboyZombie.fair(this.cowboy.m_5448_()) || this.cowboy.hasCaptives());
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        this.windup = -1;
        this.repath = 0;
        this.time = 0;
    }

    @Override
    public void m_8041_() {
        this.prey = null;
        this.windup = -1;
        this.cowboy.m_21573_().m_26573_();
        // Rests for 2 before hunting again.
        this.cowboy.rest(2);
    }

    @Override
    public void m_8037_() {
        AbstractVillager v = this.prey;
        if (v == null || !(this.cowboy.m_9236_() instanceof ServerLevel level)) return;
        this.time++;
        this.cowboy.m_21563_().m_24960_(v, 30.0F, 30.0F);

        if (this.windup < 0) { // close in until in reach
            // The windup needs sight as well as reach.
            if (this.cowboy.m_20270_(v) <= REACH && this.cowboy.m_21574_().m_148306_(v)) {
                this.windup = WINDUP;
                this.cowboy.m_21573_().m_26573_();
                this.cowboy.setCowboyPose((byte) 2);
            } else if (--this.repath <= 0) {
                this.repath = REPATH;
                // Slower when already leading captives
                this.cowboy.m_21573_().m_5624_(v, this.cowboy.hasCaptives() ? 0.6D : RIDE_IN);
            }
            return;
        }

        // Pitch rises with the windup, from 1.5 at the start to 1.86 at the last sound.
        if (this.windup % 5 == 0) { // a rising sound while winding up
            level.m_6263_(null, this.cowboy.m_20185_(), this.cowboy.m_20188_(), this.cowboy.m_20189_(),
                    SoundEvents.f_12317_, SoundSource.HOSTILE, 0.6F, 1.5F + (WINDUP - this.windup) * 0.04F);
        }
        if (--this.windup > 0) return;

        this.windup = -1;
        this.cowboy.setCowboyPose((byte) 3);
        this.cowboy.m_6674_(InteractionHand.MAIN_HAND);
        level.m_6263_(null, this.cowboy.m_20185_(), this.cowboy.m_20188_(), this.cowboy.m_20189_(),
                SoundEvents.f_11928_, SoundSource.HOSTILE, 1.0F, 1.8F + this.cowboy.m_217043_().m_188501_() * 0.2F);
        // The prey gets a little slack: CRACK_REACH is half a block more than REACH, since it may
        // move during the windup.
        if (v.m_20270_(this.cowboy) <= CRACK_REACH && Column.take(level, this.cowboy, v)) {
            level.m_8767_(ParticleTypes.f_123797_, v.m_20185_(), v.m_20186_() + v.m_20206_() * 0.6D,
                    v.m_20189_(), 8, 0.3D, 0.3D, 0.3D, 0.1D);
        }
        // Done with this prey; allow looking for the next one right away
        this.prey = null;
        // The prey is dropped whether the catch worked or not.
        this.nextLook = 0L;
    }
}
