package com.zenrovel.liza.goal;

import com.zenrovel.event.ModDays;
import com.zenrovel.liza.Liza;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The daily gift, handed to her owner.
 *
 * <p>Checks every {@value #CHECK_EVERY} ticks, with a one in {@value #ONE_IN}
 * chance; when the gift is due it walks to the owner, holds the gift up for
 * {@value #HOLD} ticks, then throws it to the owner with hearts and a chime.
 */
public class LizaGiftGoal extends Goal {

    /**
     * 600 ticks is 30 s between rolls.
     */
    public static final int CHECK_EVERY = 600;
    public static final int ONE_IN = 3;
    public static final int HOLD = 30;
    public static final int GIVE_UP = 200;
    public static final double NEAR = 2.0;
    public static final double OWNER_NEAR = 10.0;
    public static final double SPEED = 1.0;

    private final Liza liza;
    /** Game time of the next roll. */
    private long nextLook;
    private int walked;
    private int held;
    private boolean holding;
    private boolean given;

    public LizaGiftGoal(Liza liza) {
        this.liza = liza;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** The owner when within {@value #OWNER_NEAR} blocks, else {@code null}. */
    @Nullable
    private ServerPlayer target() {
        ServerPlayer owner = liza.ownerHere();
        return owner != null && liza.m_20280_(owner) <= OWNER_NEAR * OWNER_NEAR
                ? owner : null;
    }

    @Override
    public boolean m_8036_() {
        if (!(liza.m_9236_() instanceof ServerLevel level)) return false;
        if (!liza.owned() || liza.sadNow() || liza.m_21523_() || liza.building()) return false;
        // Roll at most once per check period, unless testing.
        long now = level.m_46467_();
        // The test switch skips both the timer and the one in ONE_IN roll.
        if (!Liza.testGiftNow) {
            if (now < nextLook) return false;
            // The next roll is booked before the other checks, so a failed roll still waits a full
            // period.
            nextLook = now + CHECK_EVERY;
        }
        // giftDay below the current day allows at most one gift per day; gave() records the day.
        return liza.giftDay() < ModDays.day(level) && target() != null
                && (Liza.testGiftNow || liza.m_217043_().m_188503_(ONE_IN) == 0);
    }

    @Override
    public boolean m_8045_() {
        // walked counts every tick before holding, so after GIVE_UP ticks of failing to reach the
        // owner she gives up.
        return !given && !liza.sadNow() && walked < GIVE_UP && target() != null
                && liza.giftDay() < ModDays.day(liza.m_9236_());
    }

    @Override
    public void m_8056_() {
        walked = 0;
        held = 0;
        holding = false;
        given = false;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        ServerPlayer owner = target();
        if (given || owner == null || !(liza.m_9236_() instanceof ServerLevel level)) return;

        liza.m_21563_().m_24960_(owner, 30.0F, liza.m_8132_());
        if (!holding) {
            walked++;
            if (liza.m_20280_(owner) > NEAR * NEAR) {
                // walked is 1 on the first tick, so she paths at once and then every 10 ticks.
                if (walked % 10 == 1) liza.m_21573_().m_5624_(owner, SPEED);
                return;
            }
            // Close enough: stop and hold the gift up; it is taken away again in stop.
            liza.m_21573_().m_26573_();
            holding = true;
            liza.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_41949_));
            return;
        }

        // She holds the gift for 30 ticks, 1.5 s, before throwing it.
        if (++held < HOLD) return;
        // Set first so the continue check fails on the next tick and stop runs.
        given = true;
        liza.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        liza.m_6674_(InteractionHand.MAIN_HAND);
        BehaviorUtils.m_22613_(liza, new ItemStack(Items.f_41949_), owner.m_20182_());
        level.m_8767_(ParticleTypes.f_123750_, liza.m_20185_(), liza.m_20186_() + 1.4, liza.m_20189_(),
                3, 0.3, 0.2, 0.3, 0.0);
        liza.m_5496_(SoundEvents.f_215676_, 1.0F, 1.0F);
        liza.gave(ModDays.day(level));

        liza.say(owner, "zenrovel.liza.gift", true);
    }

    @Override
    public void m_8041_() {
        // Clears the hand only if it still holds the gift item, so other held items survive.
        if (holding && liza.m_21205_().m_150930_(Items.f_41949_))
            liza.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        holding = false;
        liza.m_21573_().m_26573_();
    }
}
