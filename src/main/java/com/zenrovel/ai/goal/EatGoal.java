package com.zenrovel.ai.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.Loot;

import java.util.EnumSet;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.phys.Vec3;

/**
 * Eating, as a time-gated heal: the zombie takes one item of food from its offhand and chews it
 * across several seconds, healing a little each tick. Being disturbed stops it. The hearts granted
 * total {@code EAT_HEARTS} per meal whatever the chewing time.
 */
public class EatGoal extends Goal {
    private final PathfinderMob mob;
    private final ZombieMind mind;

    private ItemStack meal = ItemStack.f_41583_;
    private int ticks;
    private int duration;

    public EatGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        // Needs at least 2 health (one heart) missing, and food held in the offhand.
        return canEat(mob) && calm() && mob.m_21223_() <= mob.m_21233_() - 2.0F
                && isFood(mob.m_21206_());
    }

    /** Whether this mob is allowed to eat at all right now, against the live settings. */
    public static boolean canEat(Mob mob) {
        return SZConfig.EATING.get() && SZConfig.EAT_HEARTS.get() > 0.0 && !mob.m_20159_();
    }

    /** Nothing pressing: no target, not just hurt, no attacker, and not on fire. */
    private boolean calm() {
        return mob.m_5448_() == null && mob.f_20916_ == 0
                && mob.m_21188_() == null && !mob.m_6060_();
    }

    /** The zombie diet: edible, common, cheap and not a butcher's cut. */
    public static boolean isFood(ItemStack stack) {
        return stack.m_41614_()
                && stack.m_41791_() == Rarity.COMMON
                && Loot.value(stack) < 10
                && !ButcherZombie.isCut(stack);
    }

    @Override
    public void m_8056_() {
        // Exactly one item becomes the meal and the rest is put back, or the slot is emptied if
        // nothing is left.
        ItemStack held = mob.m_21206_();
        meal = held.m_255036_(1);
        ItemStack rest = held.m_41777_();
        rest.m_41774_(1);
        mob.m_8061_(EquipmentSlot.OFFHAND, rest.m_41619_() ? ItemStack.f_41583_ : rest);
        ticks = 0;
        // Converts seconds to ticks with a minimum of 1, so the per-tick heal below never divides
        // by zero; for example, 2.5 seconds gives 50 ticks.
        duration = Math.max(1, (int) Math.round(SZConfig.EAT_SECONDS.get() * 20.0));
        mob.m_21573_().m_26573_();
        mob.m_6674_(InteractionHand.OFF_HAND);
        mind.task = ZombieMind.Activity.EAT;
    }

    @Override
    public boolean m_8045_() {
        // The meal ends early if the mob is disturbed or already at full health; the item is
        // consumed either way.
        return ticks < duration && calm() && mob.m_21223_() < mob.m_21233_();
    }

    @Override
    public void m_8037_() {
        // The goal can get one more tick after reaching the duration, and this guard keeps it from
        // healing past the total.
        if (ticks >= duration) {
            return;
        }
        ticks++;
        mob.m_21573_().m_26573_();
        // Head down to the mouth even if asked to look at something else mid-meal.
        Vec3 forward = mob.m_20154_();
        mob.m_21563_().m_24946_(mob.m_20185_() + forward.f_82479_, mob.m_20188_() - 0.8, mob.m_20189_() + forward.f_82481_);
        // Spreads EAT_HEARTS over the meal: 2 hearts over 40 ticks heals 4/40 = 0.1 per tick, 4
        // health in all.
        mob.m_5634_((float) (SZConfig.EAT_HEARTS.get() * 2.0 / duration));
        // Crumbs and chewing sound play on ticks 1, 5, 9 and so on, and only on the server side.
        if (ticks % 4 == 1 && mob.m_9236_() instanceof ServerLevel level) {
            Vec3 mouth = mob.m_146892_().m_82520_(forward.f_82479_ * 0.35, -0.15, forward.f_82481_ * 0.35);
            level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, meal),
                    mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 5, 0.08, 0.08, 0.08, 0.05);
            level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                    mob.m_7866_(meal), SoundSource.HOSTILE,
                    0.5F + 0.5F * mob.m_217043_().m_188501_(),
                    (mob.m_217043_().m_188501_() - mob.m_217043_().m_188501_()) * 0.2F + 0.8F);
        }
        // The burp plays only when the meal runs its full length, not when it is interrupted.
        if (ticks == duration) {
            mob.m_5496_(SoundEvents.f_12321_, 0.5F, 0.6F);
        }
    }

    @Override
    public void m_8041_() {
        meal = ItemStack.f_41583_;
        // Clears the task only if it is still EAT, so a task set by another goal is left alone.
        if (mind.task == ZombieMind.Activity.EAT) {
            mind.task = null;
        }
    }
}
