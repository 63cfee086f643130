/*
 * Drives the NBHEV mercenary's martial moves: a spin that hurts and knocks back nearby foes,
 * punches that alternate hands, chance-based parries of close direct hits, sideways hops away from
 * damage that carries the tag dodgeable() requires, and timed battle cries. Per-mercenary timing
 * lives in the State on each Mercenary, and every cooldown is checked through ready() against the
 * level's tick count. The static counters and the testDefence/testSupers overrides are shared by
 * all mercenaries and cleared by reset(). tick() has to run each server tick so the spin flag is
 * cleared SPIN_TICKS after a spin and the first cry time gets seeded.
 */
package com.zenrovel.merc;

import com.zenrovel.entity.MutantZombie;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.reward.ModAdvancements;
import com.zenrovel.warrior.CaptainDefence;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class Taekwondo {
    private Taekwondo() {}

    public static final int PUNCH_EVERY = 10;
    public static final int SPIN_EVERY = 60;
    /**
     * Minimum number of foes within SPIN_NEAR that fight() needs before it tries a spin.
     */
    public static final int SPIN_RING = 1;
    public static final int SPIN_TICKS = 8;
    /**
     * Cap on how many entities one foesWithin() query returns, which also caps how many foes a
     * single spin can hit.
     */
    public static final int MAX_HIT = 8;
    public static final double SPIN_NEAR = 2.5;
    public static final double SPIN_REACH = 2.5;
    public static final double SPIN_PUSH = 0.4;
    public static final double SPIN_HOP = 0.35;
    public static final float SPIN_DAMAGE = 10.0f;
    public static final double KIAI_HEAR = 24.0;
    public static final int KIAI_CHAT_EVERY = 600;

    /**
     * A spin that throws at least this many zombies (see throwsBack) grants the owner the
     * "yang_zi" advancement.
     */
    public static final int YANG_ZI_FOES = 3;

    public static final int HOP_TICKS = 6;
    public static final double DODGE_REACH = 4.0;
    public static final double DODGE_PUSH = 0.45;
    public static final double DODGE_HOP = 0.25;

    /**
     * roll() uses this chance for both parries and dodges: a random float below 0.9 succeeds, so
     * about nine tries in ten.
     */
    public static final float PARRY_CHANCE = 0.9f;
    public static final float DODGE_CHANCE = 0.9f;

    /**
     * Cries are spaced CRY_EVERY plus a random 0..CRY_RANDOM ticks apart, so 1200 to 1800 ticks.
     */
    public static final int CRY_EVERY = 1200;
    public static final int CRY_RANDOM = 600;
    public static final double CRY_HEAR = 24.0;
    public static final int LINE_GAP = 60;
    /**
     * When non-null, this replaces the random roll in rolls(), so a parry or dodge that passes its
     * other checks always succeeds or always fails.
     */
    @Nullable public static Boolean testDefence;
    @Nullable public static Boolean testSupers;

    /**
     * Static tallies summed over every mercenary; reset() clears them.
     */
    public static int spins, punchesLeft, punchesRight, parries, dodges, hops, cries, porks, kiais;

    /**
     * Timers for one mercenary. The large negative starting values make ready() true on first use,
     * because now - at far exceeds any interval without overflowing a long.
     */
    public static final class State {
        public long spinAt = -2305843009213693952L;
        public long kiaiAt = -2305843009213693952L;
        /**
         * Zero means no spin flag is waiting to be cleared.
         */
        public long spinFlagUntil;
        public long hopUntil;
        public long lineAt = -2305843009213693952L;
        /**
         * Zero means no cry is scheduled yet; tick() fills it in from the level clock.
         */
        public long nextCry;
        /**
         * Flipped by punchHand() on every punch; it starts false, so the first punch uses the main
         * hand.
         */
        public boolean leftNext;
        public long porkAt = -2305843009213693952L;
        public int porkLast = -1;
        public int porkEater = -1;
        public long tornadoAt = -2305843009213693952L;
        public long dragonAt = -2305843009213693952L;
        public long superEnd = -2305843009213693952L;
        public long superLook = -2305843009213693952L;
        public int running;
        public int stage;
        public long runStart;
        public long stageAt;
        public double wayX, wayZ, wayLength;
        @Nullable public Vec3 wayFrom;
        public final Set<Integer> kicked = new HashSet<>();
    }

    // True once `every` ticks have passed since `at`, or when the clock went back.
    static boolean ready(long now, long at, int every) {
        // Example: at = 40, every = 60, now = 100 gives 60 >= 60, so the result is true. At now =
        // 99 it is still false.
        return now - at >= every || now < at;
    }

    static void tick(Mercenary merc, ServerLevel level) {
        State st = merc.taekwondo;
        long now = level.m_46467_();
        // Clears the spin flag once its SPIN_TICKS window has passed, then zeroes the deadline so
        // this check stays idle until the next spin.
        if (st.spinFlagUntil != 0 && now >= st.spinFlagUntil) {
            st.spinFlagUntil = 0;
            merc.setFlag(Mercenary.FLAG_SPIN, false);
        }
        // The first cry is scheduled lazily because State is created without access to a clock.
        if (st.nextCry == 0) st.nextCry = nextCryAfter(now, merc.m_217043_());
        // Supers is ticked only while a super move is running.
        if (st.running != MercAct.NONE) Supers.tick(merc, level, now);
        if (merc.act() == MercAct.SHAKE) Pork.shake(merc, level);
    }

    /**
     * True during the HOP_TICKS window that a successful dodge hop opens, and only for the NBHEV
     * kind.
     */
    public static boolean hopping(Mercenary merc) {
        return merc.kind() == MercKind.NBHEV
                && merc.m_9236_().m_46467_() < merc.taekwondo.hopUntil;
    }

    public static float rankBonus(Mercenary merc) {
        // Adds only the part of the attribute above 6. A value of 9 gives +3, which makes a spin
        // deal 13 damage.
        return (float) Math.max(0.0, merc.m_21133_(Attributes.f_22281_) - 6.0);
    }

    public static InteractionHand punchHand(Mercenary merc) {
        State st = merc.taekwondo;
        InteractionHand hand = st.leftNext ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        st.leftNext = !st.leftNext;
        return hand;
    }

    /**
     * Swings the hand chosen by punchHand(), hits the target, counts the punch for that hand, then
     * lets blow() fire a cry if one is due.
     */
    public static void punch(Mercenary merc, LivingEntity target) {
        InteractionHand hand = punchHand(merc);
        merc.m_6674_(hand);
        merc.m_7327_(target);
        if (hand == InteractionHand.MAIN_HAND) punchesRight++; else punchesLeft++;
        if (merc.m_9236_() instanceof ServerLevel level) blow(level, merc);
    }

    /**
     * Only spins. It returns true just when a spin actually happened, so callers can fall back to
     * other attacks on false. Non-NBHEV mercenaries and client levels always get false.
     */
    public static boolean fight(Mercenary merc, LivingEntity target, boolean inReach) {
        if (merc.kind() != MercKind.NBHEV || !(merc.m_9236_() instanceof ServerLevel level)) return false;
        long now = level.m_46467_();
        State st = merc.taekwondo;
        // The spin cooldown is checked first, so the entity query runs only when a spin is
        // allowed.
        if (ready(now, st.spinAt, SPIN_EVERY)
                && foesWithin(level, merc, SPIN_NEAR).size() >= SPIN_RING) {
            return spin(level, merc, now);
        }
        return false;
    }

    /**
     * Queries a box inflated by r and filters it down. The one-element array is a counter the
     * lambda can change; once MAX_HIT entities are accepted, every later one is rejected.
     */
    static List<LivingEntity> foesWithin(ServerLevel level, Mercenary merc, double r) {
        int[] taken = {0};
        return level.m_6443_(LivingEntity.class, merc.m_20191_().m_82400_(r), e -> {
            // The cap check uses only accepted entities, so rejected ones do not use up slots.
            if (taken[0] >= MAX_HIT || e == merc || !e.m_6084_() || e instanceof Creeper) return false;
            if (!MercRules.foe(e) || MercRules.friend(e)) return false;
            // The box reaches about 1.41·r at its corners; this squared check trims the result to
            // a true sphere of radius r.
            if (merc.m_20280_(e) > r * r) return false;
            if (!merc.m_142582_(e)) return false;
            taken[0]++;
            return true;
        });
    }

    private static boolean spin(ServerLevel level, Mercenary merc, long now) {
        List<LivingEntity> hit = foesWithin(level, merc, SPIN_REACH);
        // An empty result leaves spinAt untouched, so the spin can be tried again on the next
        // fight() call.
        if (hit.isEmpty()) return false;
        float damage = SPIN_DAMAGE + rankBonus(merc);
        int thrown = 0;
        for (LivingEntity foe : hit) {
            foe.f_19802_ = 0;
            boolean hurt = foe.m_6469_(merc.m_269291_().m_269333_(merc), damage);
            if (hurt) merc.m_21335_(foe);
            // Mutant zombies take the damage but are never pushed or lifted, and they never count
            // as thrown.
            if (foe instanceof MutantZombie) continue;
            if (foe.m_6084_()) {
                double dx = merc.m_20185_() - foe.m_20185_();
                double dz = merc.m_20189_() - foe.m_20189_();
                // When a foe stands almost exactly on the mercenary, dx/dz would be about zero.
                // The reversed look vector gives the knockback a usable direction instead.
                if (dx * dx + dz * dz < 1.0E-4) {
                    Vec3 look = merc.m_20252_(1.0F);
                    dx = -look.f_82479_; dz = -look.f_82481_;
                }
                foe.m_147240_(SPIN_PUSH, dx, dz);
                Vec3 m = foe.m_20184_();
                // Raises upward speed to at least SPIN_HOP but keeps a stronger upward speed the
                // foe already has.
                foe.m_20334_(m.f_82479_, Math.max(m.f_82480_, SPIN_HOP), m.f_82481_);
                foe.f_19812_ = true;
                foe.f_19864_ = true;
                // Counts only foes that were actually hurt, are still alive and pass throwsBack().
                if (hurt && throwsBack(foe)) thrown++;
            }
        }
        State st = merc.taekwondo;
        // The cooldown starts only after a spin hit something, and the flag deadline is cleared
        // later by tick().
        st.spinAt = now;
        st.spinFlagUntil = now + SPIN_TICKS;
        merc.setFlag(Mercenary.FLAG_SPIN, true);
        merc.m_6674_(InteractionHand.MAIN_HAND);
        level.m_6263_(null, merc.m_20185_(), merc.m_20186_(), merc.m_20189_(), SoundEvents.f_12317_, SoundSource.NEUTRAL, 1.0f, 1.1f);
        level.m_6263_(null, merc.m_20185_(), merc.m_20186_(), merc.m_20189_(), ModSounds.MERC_KIAI.get(), SoundSource.NEUTRAL, 1.0f, 0.95f + merc.m_217043_().m_188501_() * 0.1f);
        level.m_8767_(ParticleTypes.f_123766_, merc.m_20185_(), merc.m_20186_() + 0.6, merc.m_20189_(), 3, 1.2, 0.1, 1.2, 0.0);
        level.m_8767_(ParticleTypes.f_123797_, merc.m_20185_(), merc.m_20186_() + 0.8, merc.m_20189_(), 12, 1.2, 0.3, 1.2, 0.2);
        spins++;
        // A kiai line needs both its own 600-tick gap and the shared LINE_GAP. Otherwise blow()
        // may play a scheduled cry instead. kiais grows by whatever count sayNear() returns.
        if (ready(now, st.kiaiAt, KIAI_CHAT_EVERY) && ready(now, st.lineAt, LINE_GAP)) {
            st.kiaiAt = now;
            kiais += Friends.sayNear(level, merc,
                    "zenrovel.merc.nbhev.kiai", KIAI_HEAR);
        } else {
            blow(level, merc);
        }
        // Example: a spin that hurts and throws three ordinary zombies grants the advancement. Two
        // zombies plus a mutant zombie do not.
        if (thrown >= YANG_ZI_FOES) {
            ModAdvancements.grant(merc.owner(), "yang_zi");
        }
        return true;
    }

    /**
     * Accepts live zombies other than mutant zombies whose attribute value is below 1.0.
     */
    public static boolean throwsBack(LivingEntity foe) {
        return foe instanceof Zombie
                && !(foe instanceof MutantZombie) && foe.m_6084_()
                && foe.m_21133_(Attributes.f_22278_) < 1.0;
    }

    public static long nextCryAfter(long now, RandomSource random) {
        // The bound is exclusive, so CRY_RANDOM + 1 allows offsets from 0 to 600. With now = 5000,
        // the next cry falls between 6200 and 6800.
        return now + CRY_EVERY + random.m_188503_(CRY_RANDOM + 1);
    }

    static void blow(ServerLevel level, Mercenary merc) {
        State st = merc.taekwondo;
        long now = level.m_46467_();
        // nextCry == 0 means tick() has not seeded a schedule yet, so no cry fires before that.
        if (st.nextCry != 0 && now >= st.nextCry
                && ready(now, st.lineAt, LINE_GAP)) {
            cry(level, merc, false);
        }
    }

    /**
     * Plays the cry line and sound, shows the CRY act unless a super move owns the animation, and
     * reschedules the next cry. The hire flag does not change what happens.
     */
    public static void cry(ServerLevel level, Mercenary merc, boolean hire) {
        State st = merc.taekwondo;
        long now = level.m_46467_();
        Friends.sayNear(level, merc,
                "zenrovel.merc.nbhev.cry", CRY_HEAR);
        level.m_6263_(null, merc.m_20185_(), merc.m_20186_(), merc.m_20189_(), ModSounds.MERC_CRY.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
        if (st.running == MercAct.NONE) merc.setAct(MercAct.CRY);
        st.nextCry = nextCryAfter(now, merc.m_217043_());
        cries++;
    }

    public static boolean roll(RandomSource random) {
        return random.m_188501_() < PARRY_CHANCE;
    }

    private static boolean rolls(Mercenary merc) {
        // The testDefence override wins over the random roll.
        return testDefence != null ? testDefence : roll(merc.m_217043_());
    }

    /**
     * Parrying and dodging both need this: the NBHEV kind, a server level, a mercenary that can
     * act, two more state checks, and the merc's f_19802_ counter at 10 or below.
     */
    private static boolean defends(Mercenary merc) {
        return merc.kind() == MercKind.NBHEV
                && merc.m_9236_() instanceof ServerLevel && merc.canAct()
                && !merc.m_5803_() && !merc.m_20159_()
                && merc.f_19802_ <= 10;
    }

    /**
     * Damage that matches these tags or types, or whose attacker MercRules.spares() accepts, is
     * never parried or dodged.
     */
    private static boolean unstoppable(DamageSource source) {
        return source.m_269533_(DamageTypeTags.f_268415_)
                || source.m_269533_(DamageTypeTags.f_268745_)
                || source.m_269533_(DamageTypeTags.f_268549_)
                || source.m_276093_(DamageTypes.f_268515_)
                || source.m_276093_(DamageTypes.f_268530_)
                || source.m_269533_(DamageTypeTags.f_268738_)
                || MercRules.spares(source.m_7639_());
    }

    /**
     * Parries apply only to damage without the tag that dodgeable() requires. It must come
     * directly from a living attacker (source entity equals attacker) within 4 blocks, since 16.0
     * is a squared distance.
     */
    static boolean parryable(Mercenary merc, DamageSource source) {
        if (unstoppable(source) || source.m_269533_(DamageTypeTags.f_268524_)) return false;
        Entity attacker = source.m_7639_();
        return attacker instanceof LivingEntity
                && source.m_7640_() == attacker
                && merc.m_20280_(attacker) <= 16.0;
    }

    static boolean dodgeable(DamageSource source) {
        return !unstoppable(source)
                && source.m_269533_(DamageTypeTags.f_268524_)
                && source.m_7640_() != null;
    }

    public static boolean parry(Mercenary merc, DamageSource source) {
        // Checks are ordered so the random roll is used only when the hit can be parried at all.
        if (!defends(merc) || !parryable(merc, source) || !rolls(merc)) return false;
        ServerLevel level = (ServerLevel) merc.m_9236_();
        Entity attacker = source.m_7639_();
        double ax = attacker.m_20185_() - merc.m_20185_();
        double az = attacker.m_20189_() - merc.m_20189_();
        double len = Math.sqrt(ax * ax + az * az);
        // If the attacker is at the same spot, the look vector is used instead. The Math.max guard
        // keeps the division below from dividing by zero even if the look is vertical.
        if (len < 1.0E-3) {
            Vec3 look = merc.m_20252_(1.0F);
            ax = look.f_82479_; az = look.f_82481_;
            len = Math.max(1.0E-3, Math.sqrt(ax * ax + az * az));
        }
        ax /= len;
        az /= len;
        // Body yaw is in degrees; convert it to radians for the trig helpers.
        float yaw = merc.f_20883_ * ((float) Math.PI / 180f);
        double rightX = -Mth.m_14089_(yaw);
        double rightZ = -Mth.m_14031_(yaw);
        // Which side the attacker stands on, seen from the body's facing.
        boolean left = ax * rightX + az * rightZ < 0.0;
        // The PHASE bit picks the left-side parry animation. The act is not set while a super move
        // is running.
        if (merc.taekwondo.running == MercAct.NONE) merc.setAct(MercAct.PARRY | (left ? MercAct.PHASE : 0));
        // Sparks appear 0.45 blocks toward the attacker at roughly chest height.
        double cx = merc.m_20185_() + ax * 0.45;
        double cy = merc.m_20186_() + 1.25;
        double cz = merc.m_20189_() + az * 0.45;
        level.m_8767_(ParticleTypes.f_123797_, cx, cy, cz, 6, 0.12, 0.15, 0.12, 0.25);
        level.m_8767_(ParticleTypes.f_123810_, cx, cy, cz, 3, 0.08, 0.1, 0.08, 0.02);
        level.m_6263_(null, merc.m_20185_(), merc.m_20186_(), merc.m_20189_(), ModSounds.MERC_PARRY.get(), SoundSource.NEUTRAL, 1.0f, 0.95f + merc.m_217043_().m_188501_() * 0.1f);
        parries++;
        return true;
    }

    public static boolean dodge(Mercenary merc, DamageSource source) {
        if (!defends(merc) || !dodgeable(source) || !rolls(merc)) return false;
        ServerLevel level = (ServerLevel) merc.m_9236_();
        State st = merc.taekwondo;
        long now = level.m_46467_();
        // While already hopping or busy with a super move, the hit is still cancelled and counted,
        // but no new hop starts.
        if (now < st.hopUntil || Supers.busy(merc)) {
            dodges++;
            return true;
        }
        Vec3 from = source.m_7640_().m_20182_();
        double ax = merc.m_20185_() - from.f_82479_;
        double az = merc.m_20189_() - from.f_82481_;
        double len = Math.sqrt(ax * ax + az * az);
        if (len < 1.0E-3) {
            Vec3 look = merc.m_20252_(1.0F);
            ax = -look.f_82479_; az = -look.f_82481_;
            len = Math.sqrt(ax * ax + az * az);
            // With no usable direction, the method returns false and the hit lands.
            if (len < 1.0E-3) return false;
        }
        ax /= len;
        az /= len;
        // Sidesteps perpendicular to the incoming shot, tried in random order.
        double[][] ways = {{-az, ax}, {az, -ax}};
        // A coin flip swaps the two sides so dodges do not always go the same way.
        if (merc.m_217043_().m_188499_()) {
            double[] swap = ways[0]; ways[0] = ways[1]; ways[1] = swap;
        }
        // Only a mercenary in STAND mode is kept near its post while dodging.
        BlockPos post = merc.mode() == MercMode.STAND ? merc.post() : null;
        for (double[] w : ways) {
            if (post != null) {
                Vec3 land = merc.m_20182_().m_82520_(w[0] * 2.0, 0.0, w[1] * 2.0);
                Vec3 p = Vec3.m_82539_(post);
                // Skips a side if a 2-block sidestep would land more than 3 blocks (9 squared)
                // from the post's center horizontally.
                if ((land.f_82479_ - p.f_82479_) * (land.f_82479_ - p.f_82479_) + (land.f_82481_ - p.f_82481_) * (land.f_82481_ - p.f_82481_) > 9.0) continue;
            }
            if (!CaptainDefence.safeStep(level, merc, w[0], w[1])) continue;
            // Navigation is stopped before the hop velocity is set.
            merc.m_21573_().m_26573_();
            Vec3 m = merc.m_20184_();
            merc.m_20334_(w[0] * DODGE_PUSH, Math.max(m.f_82480_, DODGE_HOP), w[1] * DODGE_PUSH);
            merc.f_19812_ = true;
            merc.f_19864_ = true;
            // Opens the window in which hopping() is true and further dodges do not hop again.
            st.hopUntil = now + HOP_TICKS;
            level.m_6263_(null, merc.m_20185_(), merc.m_20186_(), merc.m_20189_(), SoundEvents.f_12317_, SoundSource.NEUTRAL, 0.6f, 1.5f);
            level.m_8767_(ParticleTypes.f_123796_, merc.m_20185_(), merc.m_20186_() + 0.1, merc.m_20189_(), 4, 0.25, 0.02, 0.25, 0.02);
            hops++;
            dodges++;
            return true;
        }
        // Both sides were refused by the post limit or safeStep(), so the hit is not dodged.
        return false;
    }

    static boolean fighting(Mercenary merc) {
        LivingEntity target = merc.m_5448_();
        return target != null && target.m_6084_();
    }

    static boolean listener(@Nullable Entity e, Mercenary merc) {
        return e instanceof Player p && p.m_9236_() == merc.m_9236_()
                && !p.m_5833_() && p.m_6084_();
    }

    /**
     * Leaves testSupers at FALSE rather than null, then resets Supers as well.
     */
    public static void reset() {
        spins = punchesLeft = punchesRight = parries = dodges = hops = cries = porks = 0;
        kiais = 0;
        testDefence = null;
        testSupers = Boolean.FALSE;
        Supers.reset();
    }
}
