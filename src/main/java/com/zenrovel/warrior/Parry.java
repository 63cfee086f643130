/*
 * Lets swordsman warrior mobs sometimes turn aside a player's hit and then counter-attack, which
 * may trip the player or knock their held item out. onAttack runs the checks and, on success,
 * calls turnAside, which queues a Counter in a static list. tick, run per server level, takes
 * counters that are due and runs them, and lets players touch knocked-out items again once
 * PICKUP_AFTER ticks have passed. Both lists and the two totals are static and shared by every
 * level until clear empties them.
 */
package com.zenrovel.warrior;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.effect.TrippedEffect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class Parry {
    /**
     * Game ticks a mob must wait between parries, measured from WarriorState.lastParry.
     */
    public static final int COOLDOWN = 60;
    /**
     * Minimum result of facing; 0.5 means the player must be within about 60 degrees of the mob's
     * horizontal look, since cos 60° is 0.5.
     */
    public static final double FRONT = 0.5;
    public static final int TRIP_CHANCE = 35;
    public static final double COUNTER_REACH = 3.5;
    public static final int DISARM_TICKS = 200;
    public static final int PICKUP_AFTER = 20;
    /**
     * Persistent-data key holding the game time at which a knocked item's disarm window ends.
     */
    public static final String DISARMED = "zenrovel_disarmed";

    /**
     * Running totals for all mobs; only clear resets them.
     */
    public static int parries;
    public static int counters;

    private Parry() {}

    /** Base chance scaled to the difficulty. */
    public static double chance(Difficulty d, int base) {
        // For example, base 20 gives 10 on EASY, 20 on NORMAL and 28 on HARD; base 80 on HARD
        // gives 112, capped to 100.
        return switch (d) {
            case PEACEFUL, EASY -> base / 2.0;
            case NORMAL -> base;
            case HARD -> Math.min(100, base * 1.4);
        };
    }

    public static Difficulty difficulty(Level level) {
        return SZConfig.testWarriorDifficulty != null ? SZConfig.testWarriorDifficulty
            : level.m_46791_();
    }

    /** No disarms on easy or peaceful. */
    public static double disarmChance(Difficulty d) {
        return d == Difficulty.EASY || d == Difficulty.PEACEFUL ? 0
            : chance(d, SZConfig.warriorDisarmChance());
    }

    public static int tripChance() {
        return SZConfig.testTripChance >= 0 ? SZConfig.testTripChance : TRIP_CHANCE;
    }

    /** Cosine between the mob's horizontal look and the direction to the other entity; 1 when too close to tell. */
    public static double facing(Mob mob, Entity player) {
        Vec3 view = mob.m_20252_(1);
        double dx = player.m_20185_() - mob.m_20185_();
        double dz = player.m_20189_() - mob.m_20189_();
        // The product of both horizontal lengths, so the division below yields dot / (|a|·|b|), a
        // cosine in [-1, 1].
        double len = Math.sqrt(dx * dx + dz * dz) * Math.sqrt(view.f_82479_ * view.f_82479_ + view.f_82481_ * view.f_82481_);
        // Returns 1 when the mob and player share x and z, or the look has no horizontal part, so
        // such cases count as facing.
        return len < 1.0E-6 ? 1 : (dx * view.f_82479_ + dz * view.f_82481_) / len;
    }

    /**
     * The checks run cheapest-first and the random roll comes last. Only a true return has stamped
     * the cooldown, bumped parries and queued a counter.
     */
    public static boolean onAttack(Mob mob, Player player, DamageSource source) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        if (source.m_7639_() != player || !source.m_276093_(DamageTypes.f_268464_)) return false;
        if (WarriorKind.of(mob) != WarriorKind.SWORDSMAN) return false;
        if (!ShieldBash.counted(player)) return false;
        if (Berserk.is(mob) || mob.f_19802_ > 10 || !mob.m_6084_()) return false;
        if (StunnedEffect.isStunned(mob)) return false;
        ZombieMind mind = ZombieMind.get(mob);
        if (mind == null) return false;
        WarriorState state = WarriorState.of(mind);
        long now = level.m_46467_();
        // With lastParry 100, now 150 gives 50 < 60 and is rejected, while now 160 passes.
        if (now - state.lastParry < COOLDOWN) return false;
        if (facing(mob, player) < FRONT) return false;
        // The roll lies in [0, 100), so a chance of 100 always parries and 0 never does.
        if (mob.m_217043_().m_188500_() * 100 >= chance(difficulty(level),
            SZConfig.warriorParryChance())) return false;
        // Stamped only on success, so failed rolls do not start the cooldown.
        state.lastParry = now;
        parries++;
        turnAside(level, mob, player, now);
        return true;
    }

    /** Turns the blow aside with a spark between the two and queues a counter for the next tick. */
    static void turnAside(ServerLevel level, Mob mob, Player player, long now) {
        mob.m_6674_(InteractionHand.MAIN_HAND);
        mob.m_21563_().m_24960_(player, 30, 30);
        if (mob.m_5448_() == null) mob.m_6710_(player);
        // The midpoint of the two eye positions, lowered by 0.3.
        Vec3 spark = mob.m_146892_().m_82549_(player.m_146892_())
            .m_82490_(0.5).m_82492_(0, 0.3, 0);
        level.m_6263_(null, spark.f_82479_, spark.f_82480_, spark.f_82481_, SoundEvents.f_11668_,
            mob.m_5720_(), 0.4F, 1.8F);
        level.m_8767_(ParticleTypes.f_123797_, spark.f_82479_, spark.f_82480_, spark.f_82481_, 8, 0.1, 0.1, 0.1, 0.25);
        // Due one tick later, so the counter runs from tick rather than during the attack being
        // handled.
        COUNTERS.add(new Counter(mob, player, now + 1));
    }

    private record Counter(Mob mob, Player player, long due) {}

    /** Pending counter-attacks and knocked-out weapons. */
    private static final List<Counter> COUNTERS = new ArrayList<>();
    private static final List<Knocked> KNOCKED = new ArrayList<>();

    private record Knocked(ItemEntity item, long thrown, long until) {}

    public static void tick(ServerLevel level) {
        if (COUNTERS.isEmpty() && KNOCKED.isEmpty()) return;
        long now = level.m_46467_();
        // Due counters are removed first and run afterwards, so the iteration over COUNTERS
        // finishes before any counter logic executes.
        List<Counter> due = new java.util.ArrayList<>();
        for (Iterator<Counter> it = COUNTERS.iterator(); it.hasNext();) {
            Counter c = it.next();
            // Removed entities are dropped whatever their level; counters whose mob is in another
            // level wait for that level's tick.
            if (c.mob.m_213877_() || c.player.m_213877_()) it.remove();
            else if (c.mob.m_9236_() == level && now >= c.due) {
                it.remove();
                due.add(c);
            }
        }
        // Counters run before the knocked loop, so an item disarmed now is already listed below
        // but is not offered until PICKUP_AFTER ticks later.
        for (Counter c : due) counter(level, c.mob, c.player, now);
        for (Iterator<Knocked> it = KNOCKED.iterator(); it.hasNext();) {
            Knocked k = it.next();
            if (!k.item.m_6084_() || now >= k.until) it.remove();
            else if (k.item.m_9236_() == level && now >= k.thrown + PICKUP_AFTER) offer(level, k, now);
        }
    }

    /** Lets the first living player touching the knocked weapon pick it up, then restores the delay if it is still there. */
    private static void offer(ServerLevel level, Knocked k, long now) {
        for (Player p : level.m_6907_()) {
            if (!p.m_6084_() || p.m_5833_()) continue;
            // The player's box, grown by 1 horizontally and 0.5 vertically, must overlap the
            // item's box.
            if (!p.m_20191_().m_82377_(1, 0.5, 1).m_82381_(k.item.m_20191_())) continue;
            // Clear the pickup delay first or playerTouch ignores the item.
            k.item.m_32061_();
            k.item.m_6123_(p);
            // If part of the stack is left, the delay is reset to the rest of the window; for
            // example, until 1200 at now 1050 gives 150.
            if (k.item.m_6084_()) k.item.m_32010_((int) (k.until - now));
            return;
        }
    }

    /** True while a knocked-out weapon still has its pickup delay and its disarm window has not run out. */
    public static boolean disarmed(ItemEntity item) {
        // Requires both a pickup delay and a stored DISARMED time later than the current game
        // time.
        return item.m_32063_()
            && item.getPersistentData().m_128454_(DISARMED) > item.m_9236_().m_46467_();
    }

    private static void counter(ServerLevel level, Mob mob, Player player, long now) {
        // Rechecked because a tick has passed since the parry.
        if (!mob.m_6084_() || !player.m_6084_() || player.m_9236_() != level) return;
        if (!ShieldBash.counted(player) || StunnedEffect.isStunned(mob)) return;
        // Compares squared distance with 3.5² = 12.25, which avoids a square root.
        if (mob.m_20280_(player) > COUNTER_REACH * COUNTER_REACH) return;
        if (!mob.m_142582_(player)) return;
        mob.m_21563_().m_24960_(player, 30, 30);
        mob.m_6674_(InteractionHand.MAIN_HAND);
        // Trip and disarm only follow when this attack call returns true.
        if (!mob.m_7327_(player)) return;
        counters++;
        RandomSource r = mob.m_217043_();
        int trip = SZConfig.warriorTripTicks();
        // Trip and disarm use separate rolls, so one counter can do both; a trip length of zero or
        // less disables tripping.
        if (trip > 0 && r.m_188500_() * 100 < chance(difficulty(level), tripChance())) {
            TrippedEffect.trip(player, trip);
        }
        double disarm = disarmChance(difficulty(level));
        // disarmChance is 0 on EASY and PEACEFUL, so no roll happens there.
        if (disarm > 0 && r.m_188500_() * 100 < disarm) disarm(level, mob, player, now);
    }

    /** Knocks the player's held weapon out, flying away from the mob. */
    static void disarm(ServerLevel level, Mob mob, Player player, long now) {
        ItemStack held = player.m_21205_();
        if (held.m_41619_()) return;
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        double dx = player.m_20185_() - mob.m_20185_();
        double dz = player.m_20189_() - mob.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Points from the mob towards the player so the item flies away from the mob; it is random
        // when they stand within 1e-3 horizontally.
        double angle = len < 1.0E-3
            ? level.f_46441_.m_188500_() * Math.PI * 2 : Math.atan2(dz, dx);
        knockOut(level, player.m_20185_(), player.m_20188_() - 0.3, player.m_20189_(), angle, held, now);
        level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
            SoundEvents.f_12314_, mob.m_5720_(), 1, 0.8F);
        level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
            SoundEvents.f_11668_, mob.m_5720_(), 0.25F, 2.0F);
    }

    /** Throws the stack out at roughly the given angle and keeps it from being picked up for the disarm window. */
    static void knockOut(ServerLevel level, double x, double y, double z,
                                 double angle, ItemStack stack, long now) {
        // Adds jitter in [-0.8, 0.8) radians, about ±46 degrees.
        angle += (level.f_46441_.m_188500_() - 0.5) * 1.6;
        ItemEntity item = new ItemEntity(level, x, y, z, stack,
            Math.cos(angle) * 0.1, 0.2, Math.sin(angle) * 0.1);
        // The pickup delay and the stored end time both use DISARM_TICKS, so disarmed and the
        // KNOCKED window agree.
        item.m_32010_(DISARM_TICKS);
        item.getPersistentData().m_128356_(DISARMED, now + DISARM_TICKS);
        level.m_7967_(item);
        KNOCKED.add(new Knocked(item, now, now + DISARM_TICKS));
    }

    /**
     * Empties both pending lists and zeroes the totals; queued counters and knocked-item tracking
     * are lost.
     */
    public static void clear() {
        COUNTERS.clear();
        KNOCKED.clear();
        parries = 0;
        counters = 0;
    }
}
