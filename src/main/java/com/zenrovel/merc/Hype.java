package com.zenrovel.merc;

import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.registry.ModSounds;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Blimey mercenary's toolkit: a seeded, shuffled order so all 80 rhymes get
 * said before any repeats, the creeper-drown call-out, and his two signature
 * strikes (the <strong>Whip Kick</strong> and the <strong>Sonic Boom</strong>).
 * <ul>
 *   <li>{@link #rose}/{@link #seed}/{@link #nextRhyme}/{@link #nextDrown} /
 *       {@link #save}/{@link #load} — the rhyme/drown rounds + persistence.</li>
 *   <li>{@link #tick} — the rhyme.</li>
 *   <li>{@link #flags} — the per-tick flag upkeep + the running strike
 *       ({@link #course}).</li>
 *   <li>{@link #drowns} — the creeper-drown call-out.</li>
 *   <li>{@link #busy}/{@link #whipReady}/{@link #blastReady}/{@link #striking} &
 *       {@link #fight} — the signature strikes.</li>
 * </ul>
 */
public final class Hype {
    private Hype() {}

    /** Rhymes in the Blimey catalog. */
    public static final int RHYMES = 80;
    /** Drown rhymes in the Blimey catalog. */
    public static final int DROWNS = 8;

    /** Rhyme cadence floor (~15 s). */
    public static final int RHYME_EVERY = 300;
    /** Random slack added to the rhyme interval. */
    public static final int RHYME_RANDOM = 100;
    /** How long the shout flag stays up after a rhyme. */
    public static final int RAP_TICKS = 40;
    /** One second, in ticks. */
    public static final int TICK_EVERY = 20;
    /** Creeper-drown floor (~10 s) per Blimey. */
    public static final int DROWN_EVERY = 200;

    /** Range at which his lines are heard. */
    public static final double RHYME_HEAR = 32.0;
    /** Search range for a Blimey around a screaming creeper. */
    public static final double DROWN_RANGE = 16.0;

    /** Diagnostic counters. */
    public static int said;
    public static int drowned;

    // ---- The two signature strikes ------
    /** Whip Kick re-cast floor (~8 s). */
    public static final int WHIP_EVERY = 160;
    /** Ticks from the start of the Whip Kick until it lands. */
    public static final int WHIP_HIT = 4;
    /** Whip Kick reach (blocks). */
    public static final double WHIP_REACH = 4.0D;
    /** Whip Kick horizontal knockback. */
    public static final double WHIP_PUSH = 0.6D;
    /** Whip Kick upward knockback. */
    public static final double WHIP_HOP = 0.25D;
    /** Whip Kick damage. */
    public static final float WHIP_DAMAGE = 6.0F;
    /** Sonic Boom re-cast floor (~12 s). */
    public static final int SONIC_EVERY = 240;
    /** Sonic Boom windup (ticks). */
    public static final int SONIC_WINDUP = 6;
    /** Stun length (ticks) on a Sonic Boom hit. */
    public static final int SONIC_STUN = 30;
    /** Sonic Boom beam length (blocks). */
    public static final double SONIC_RANGE = 10.0D;
    /** Sonic Boom beam radius (blocks), before the target's own width. */
    public static final double SONIC_WIDTH = 1.5D;
    /** Sonic Boom horizontal knockback. */
    public static final double SONIC_PUSH = 0.8D;
    /** Sonic Boom upward knockback. */
    public static final double SONIC_HOP = 0.2D;
    /** Sonic Boom damage. */
    public static final float SONIC_DAMAGE = 2.0F;
    /** Min gap between any two signature strikes (~1 s). */
    public static final int MOVE_GAP = 20;
    /** Throttle (ticks) between strike checks. */
    public static final int LOOK_EVERY = 5;

    /** Test gate: {@code FALSE} turns the signature strikes off. */
    @Nullable
    public static Boolean testMoves;
    /** Whip Kicks landed (diagnostic — {@link #reset}). */
    public static int whips;
    /** Sonic Booms fired (diagnostic — {@link #reset}). */
    public static int blasts;
    /** Absolute ticks of the last strikes. */
    public static long lastWhipAt = -2305843009213693952L;
    public static long lastBlastAt = -2305843009213693952L;

    /**
     * An order of every index, once, played front to back; when it runs out it
     * reshuffles, trying not to start the new order on the index just played.
     */
    public static final class Round {
        private final int n;
        public long seed;
        public int at;
        @Nullable
        private int[] order;

        Round(final int n) {
            this.n = n;
        }

        /** The next index in the order — reshuffles as the round runs out. */
        public int next(final RandomSource r) {
            if (order == null) {
                order = order(seed, n);
            }
            // Once all n indexes are used, a new seed is drawn and up to 16 shuffles are tried so
            // the new round does not start on the index just played; after 16 misses the last
            // shuffle stands even if it repeats.
            if (at >= n) {
                final int last = order[n - 1];
                for (int i = 0; i < 16; i++) {
                    seed = r.m_188505_();
                    order = order(seed, n);
                    if (order[0] != last) {
                        break;
                    }
                }
                at = 0;
            }
            // The clamp only matters when "at" is out of range; load keeps it within 0..n, so
            // normally this returns order[at] and then advances.
            return order[Math.max(0, Math.min(n - 1, at++))];
        }

        /** Restore a saved round. */
        void load(final long s, final int a) {
            seed = s;
            // "at" may equal n, which makes the next call reshuffle at once; values below 0 or
            // above n from a save are pulled back into 0..n.
            at = Math.max(0, Math.min(n, a));
            // The order is rebuilt from the seed on the next call, so a save only needs the seed
            // and the position, not the whole array.
            order = null; // rebuilt lazily from the restored seed
        }
    }

    /** Per-Blimey state, on the {@link Mercenary}. */
    public static final class State {
        public final Round rhymes = new Round(RHYMES);
        public final Round drowns = new Round(DROWNS);
        public long nextRhyme;
        public long lastRhyme = -2305843009213693952L;
        /** When the shout flag set by a rhyme drops again (0 — not up). */
        public long shoutUntil;
        public long lastDrown = -2305843009213693952L;
        boolean seeded;
        // -- the strike clocks ----------------------------------------------------------------------------------------------
        /** Whip Kick re-cast clock. */
        public long whipAt = -2305843009213693952L;
        /** Sonic Boom re-cast clock. */
        public long sonicAt = -2305843009213693952L;
        /** When the last signature strike ended — {@code MOVE_GAP} counts from here. */
        public long moveEnd = -2305843009213693952L;
        /** Throttle clock for the strike checks. */
        public long moveLook = -2305843009213693952L;
        // -- the running strike --------------------------------------------------------------------------------
        /** 0 — none. 6 — Whip Kick. 7 — Sonic Boom. One at a time. */
        public int running;
        public int stage;
        /** Entity id of the Sonic Boom target, or -1. */
        public int aim = -1;
        public long runStart;
        public double wayX;
        public double wayZ = 1.0;
    }

    // ---- The order ------------------------

    /** Indexes 0..n-1 shuffled by a {@link Random} seeded with {@code seed}. */
    public static int[] order(final long seed, final int n) {
        // This is a Fisher-Yates shuffle, so every index appears exactly once; the same seed and n
        // always give the same order.
        final int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            out[i] = i;
        }
        // java.util.Random is used, not the entity's RandomSource, so a saved seed replays the
        // same order after a reload.
        final Random r = new Random(seed);
        for (int i = n - 1; i > 0; i--) {
            final int j = r.nextInt(i + 1);
            final int t = out[i];
            out[i] = out[j];
            out[j] = t;
        }
        return out;
    }

    /** {@link #order(long, int)} over the Blimey rhyme count. */
    public static int[] order(final long seed) {
        return order(seed, RHYMES);
    }

    /** Seed both rounds the first time anything asks for them. */
    static void seed(final Mercenary mc) {
        final State s = mc.hype;
        // Seeding happens once per entity, so later calls keep the current round instead of
        // reshuffling it.
        if (!s.seeded) {
            s.seeded = true;
            s.rhymes.load(mc.m_217043_().m_188505_(), 0);
            s.drowns.load(mc.m_217043_().m_188505_(), 0);
        }
    }

    public static int nextRhyme(final Mercenary mc) {
        seed(mc);
        return mc.hype.rhymes.next(mc.m_217043_());
    }

    public static int nextDrown(final Mercenary mc) {
        seed(mc);
        return mc.hype.drowns.next(mc.m_217043_());
    }

    // ---- Persistence ---------------------------

    static void save(final Mercenary mc, final CompoundTag t) {
        final State s = mc.hype;
        // An unseeded state writes nothing, and load then leaves it unseeded so it is seeded fresh
        // on first use.
        if (s.seeded) {
            t.m_128356_("RhymeSeed", s.rhymes.seed);
            t.m_128405_("RhymeAt", s.rhymes.at);
            t.m_128356_("DrownSeed", s.drowns.seed);
            t.m_128405_("DrownAt", s.drowns.at);
        }
    }

    static void load(final Mercenary mc, final CompoundTag t) {
        final State s = mc.hype;
        // Only RhymeSeed is checked; if the drown keys are absent, the drown round loads seed 0 at
        // position 0.
        if (t.m_128441_("RhymeSeed")) {
            s.seeded = true;
            s.rhymes.load(t.m_128454_("RhymeSeed"), t.m_128451_("RhymeAt"));
            s.drowns.load(t.m_128454_("DrownSeed"), t.m_128451_("DrownAt"));
        }
    }

    // ---- The rhyme ------

    /** Schedule the next rhyme no sooner than {@link #RHYME_EVERY} after the last one. */
    static void rose(final Mercenary mc, final long now) {
        // With lastRhyme at its far-past start value the sum stays far below now, so the first
        // rhyme can be due at once, e.g. now=1000 gives nextRhyme=1000.
        mc.hype.nextRhyme = Math.max(now, mc.hype.lastRhyme + RHYME_EVERY);
    }

    /**
     * Per-tick upkeep: drops the shout flag once it has expired and drives a
     * running strike.
     */
    static void flags(final Mercenary mc, final ServerLevel level) {
        final State s = mc.hype;
        // A shoutUntil of 0 means no shout flag is up, so the expiry check is skipped.
        if (s.shoutUntil != 0L && level.m_46467_() >= s.shoutUntil) {
            s.shoutUntil = 0L;
            mc.setFlag(Mercenary.FLAG_SHOUT, false); // the shout is over
        }
        // A running strike is driven from here every tick, so it keeps playing even on ticks when
        // fight is not called.
        if (s.running != MercAct.NONE) {
            course(mc, level, level.m_46467_());
        }
    }

    /** Runs once every {@link #TICK_EVERY} ticks while the banner flag is set: note particles, then a rhyme when one is due. */
    static void tick(final Mercenary mc, final ServerLevel level) {
        if (!mc.flag(Mercenary.FLAG_BANNER)) {
            return;
        }
        // A rhyme is not lost while he cannot act; nextRhyme stays in the past, so it plays on the
        // first tick he can act again.
        if (!mc.canAct() || mc.m_5803_()) {
            return;
        }
        seed(mc);
        // A note above his head.
        level.m_8767_(ParticleTypes.f_123758_, mc.m_20185_(), mc.m_20186_() + mc.m_20206_() + 0.4, mc.m_20189_(), 0,
            mc.m_217043_().m_188503_(25) / 24.0D, 0.0D, 0.0D, 1.0D);

        final State s = mc.hype;
        final long now = level.m_46467_();
        if (now < s.nextRhyme) {
            return;
        }
        final int i = nextRhyme(mc);
        Friends.sayNear(level, mc, "zenrovel.merc.blimey.rhyme." + i, RHYME_HEAR);
        said++;
        s.lastRhyme = now;
        // The next rhyme comes 300 to 400 ticks later, because nextInt(101) adds 0..100.
        s.nextRhyme = now + RHYME_EVERY + mc.m_217043_().m_188503_(RHYME_RANDOM + 1);
        // The shout flag stays up for RAP_TICKS and is cleared by flags once that time has passed.
        s.shoutUntil = now + RAP_TICKS;
        mc.setFlag(Mercenary.FLAG_SHOUT, true); // shout flag, up for RAP_TICKS

        // A burst of notes with the rhyme.
        for (int n = 0; n < 3; n++) {
            level.m_8767_(ParticleTypes.f_123758_,
                mc.m_20185_() + (mc.m_217043_().m_188500_() - 0.5D) * 0.8D,
                mc.m_20186_() + mc.m_20206_() + 0.3D,
                mc.m_20189_() + (mc.m_217043_().m_188500_() - 0.5D) * 0.8D, 0,
                mc.m_217043_().m_188503_(25) / 24.0D, 0.0D, 0.0D, 1.0D);
        }
        level.m_6263_(null, mc.m_20185_(), mc.m_20186_(), mc.m_20189_(),
            ModSounds.MERC_BEAT.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    // ---- The creeper drown -----------------

    /**
     * A creeper just screamed — the first Blimey found within {@link #DROWN_RANGE}
     * calls it out, at most once per {@link #DROWN_EVERY}. Returns whether a
     * Blimey was there to call it.
     */
    public static boolean drowns(final ServerLevel level, final Mob screamer,
                                 @Nullable final Player prey) {
        // Fast path when no Blimey is loaded at all.
        if (Mercenary.loaded(level) <= 0) {
            return false;
        }
        // The box query is a cube, so this squared-distance test trims it to a sphere of
        // DROWN_RANGE.
        final double r2 = DROWN_RANGE * DROWN_RANGE;
        final List<Mercenary> near = level.m_6443_(Mercenary.class,
            screamer.m_20191_().m_82400_(DROWN_RANGE),
            m -> m.kind() == MercKind.BLIMEY && m.m_6084_() && m.canAct() && !m.m_5803_()
                && m.m_20280_(screamer) <= r2);
        if (near.isEmpty()) {
            return false;
        }
        final Mercenary blimey = near.get(0);
        // drowned counts every scream that finds a Blimey, including ones held back by the
        // cooldown.
        drowned++;
        final long now = level.m_46467_();
        // The second test reopens the cooldown when the world time goes back below the stamp,
        // which would otherwise keep it shut for a very long time.
        if (now - blimey.hype.lastDrown >= DROWN_EVERY || now < blimey.hype.lastDrown) {
            blimey.hype.lastDrown = now;
            final String key = "zenrovel.merc.blimey.drown." + nextDrown(blimey);
            Friends.sayNear(level, blimey, key, RHYME_HEAR);
            // A player outside hearing range still gets the line directly, so the drown call-out
            // is not lost when the player is far from the Blimey.
            if (prey instanceof ServerPlayer p && p.m_20280_(blimey) > RHYME_HEAR * RHYME_HEAR) {
                Friends.say(p, MercKind.BLIMEY, Component.m_237115_(key), key);
            }
            level.m_6263_(null, blimey.m_20185_(), blimey.m_20186_(), blimey.m_20189_(),
                ModSounds.MERC_BEAT.get(),
                SoundSource.NEUTRAL, 1.2F, 1.0F);
        }
        // The result is true whenever a Blimey is nearby, even if the cooldown kept it quiet.
        return true;
    }

    // ---- THE SIGNATURE STRIKES ---------------------------------------------------------

    /** Cooldown elapsed — or the clock went back under the stamp, which would otherwise keep it shut. */
    private static boolean ready(final long now, final long at, final int every) {
        // Start values near -2^61 keep now - at from overflowing while still making the first use
        // ready at once.
        return now - at >= every || now < at;
    }

    /** True while a signature strike is running. */
    public static boolean busy(final Mercenary mc) {
        return mc.kind() == MercKind.BLIMEY && mc.hype.running != MercAct.NONE;
    }

    /** The Whip Kick may start now — respects {@code MOVE_GAP} and its own re-cast floor. */
    public static boolean whipReady(final Mercenary mc, final long at) {
        final State s = mc.hype;
        return testMoves != Boolean.FALSE && s.running == MercAct.NONE
            && ready(at, s.whipAt, WHIP_EVERY) && ready(at, s.moveEnd, MOVE_GAP);
    }

    /** The Sonic Boom may start now — respects {@code MOVE_GAP} and its own re-cast floor. */
    public static boolean blastReady(final Mercenary mc, final long at) {
        final State s = mc.hype;
        return testMoves != Boolean.FALSE && s.running == MercAct.NONE
            && ready(at, s.sonicAt, SONIC_EVERY) && ready(at, s.moveEnd, MOVE_GAP);
    }

    /** True while a strike's hits are being dealt. */
    private static boolean striking;

    public static boolean striking() {
        return striking;
    }

    /**
     * Tries a signature strike: the Whip Kick when a foe is within reach, else
     * the Sonic Boom at a visible foe in range. Returns true while a strike runs
     * or when one starts.
     */
    public static boolean fight(final Mercenary mc, final LivingEntity target) {
        if (mc.kind() != MercKind.BLIMEY || !(mc.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        final State s = mc.hype;
        if (s.running != MercAct.NONE) {
            // A running strike counts as handled, so the caller does not start some other attack
            // on top of it.
            return true; // a strike is already running
        }
        final long now = level.m_46467_();
        final boolean whip = whipReady(mc, now);
        final boolean blast = blastReady(mc, now);
        if (!whip && !blast) {
            return false;
        }
        // The throttle is checked after readiness and stamped before the target checks, so a
        // failed try still waits LOOK_EVERY ticks.
        if (!ready(now, s.moveLook, LOOK_EVERY)) {
            return false;
        }
        s.moveLook = now;
        if (!mc.canAct() || mc.m_5803_() || mc.m_20159_() || !target.m_6084_()) {
            return false;
        }
        // The Whip Kick — any foe within reach.
        if (whip && !Taekwondo.foesWithin(level, mc, WHIP_REACH).isEmpty()) {
            start(mc, MercAct.WHIP, now);
            return true;
        }
        // The Sonic Boom — a visible foe inside blast range.
        if (blast && mc.m_20280_(target) <= SONIC_RANGE * SONIC_RANGE
            && MercRules.foe(target) && !MercRules.friend(target)
            && mc.m_142582_(target)) {
            // The target is held by entity id so course can face it again each tick during the
            // windup.
            s.aim = target.m_19879_();
            aimAt(mc, target);
            start(mc, MercAct.SONIC, now);
            return true;
        }
        return false;
    }

    private static void start(final Mercenary mc, final int act, final long now) {
        final State s = mc.hype;
        s.running = act;
        s.stage = 0;
        s.runStart = now;
        mc.setAct(act); // show the act
        // Pathing is stopped so the strike plays out where it started.
        mc.m_21573_().m_26573_();
    }

    private static void end(final Mercenary mc, final long now) {
        final State s = mc.hype;
        s.running = MercAct.NONE;
        // whipAt and sonicAt are stamped when the strike lands, but MOVE_GAP counts from the end
        // of the act.
        s.moveEnd = now; // MOVE_GAP counts from here
        s.aim = -1;
    }

    /**
     * Drive the running strike: the Whip Kick lands at {@link #WHIP_HIT}; the
     * Sonic Boom keeps facing its target and fires at {@link #SONIC_WINDUP}. The
     * body holds still.
     */
    private static void course(final Mercenary mc, final ServerLevel level, final long now) {
        final State s = mc.hype;
        final long t = now - s.runStart;
        mc.m_21573_().m_26573_(); // the act plays out in one place

        if (s.running == MercAct.WHIP) {
            // The stage guard makes the hit land exactly once even though course runs on every
            // tick of the act.
            if (s.stage == 0 && t >= WHIP_HIT) {
                s.stage = 1;
                whip(mc, level, now);
            }
            // The WHIP act lasts 10 ticks, so the kick lands at tick 4 and the act ends at tick
            // 10.
            if (t >= MercAct.ticks(MercAct.WHIP)) {
                end(mc, now);
            }
            return;
        }
        if (s.running == MercAct.SONIC) {
            if (s.stage == 0) {
                // Keep facing the held target while charging; if it is gone the
                // beam follows the last facing.
                final LivingEntity aim = aim(mc, level);
                if (aim != null) {
                    aimAt(mc, aim);
                }
                // The SONIC act lasts 16 ticks, so the beam fires at tick 6 and the act holds
                // until tick 16.
                if (t >= SONIC_WINDUP) {
                    s.stage = 1;
                    blast(mc, level, aim, now);
                }
            }
            if (t >= MercAct.ticks(MercAct.SONIC)) {
                end(mc, now);
            }
            return;
        }
        // Unknown act or stale save — release and go.
        s.running = MercAct.NONE;
    }

    /** The held target by id, if it's still worth facing. */
    @Nullable
    private static LivingEntity aim(final Mercenary mc, final ServerLevel level) {
        final Entity e = level.m_6815_(mc.hype.aim);
        // Two extra blocks of slack let a target that drifts just past beam range still be
        // tracked.
        final double r = SONIC_RANGE + 2.0D;
        return e instanceof LivingEntity l && l.m_6084_() && e.m_20280_(mc) <= r * r ? l : null;
    }

    /** Turn body and head toward the target and remember the direction. */
    private static void aimAt(final Mercenary mc, final LivingEntity target) {
        final State s = mc.hype;
        final double dx = target.m_20185_() - mc.m_20185_();
        final double dz = target.m_20189_() - mc.m_20189_();
        final double len = Math.sqrt(dx * dx + dz * dz);
        // A target almost straight above or below gives no usable heading, so the last facing is
        // kept.
        if (len < 1.0e-3) {
            return;
        }
        s.wayX = dx / len;
        s.wayZ = dz / len;
        // Yaw comes from atan2 turned into degrees, minus 90 so it matches the entity's yaw
        // convention.
        final float yaw = (float) (Mth.m_14136_(s.wayZ, s.wayX) * 57.2957763671875D) - 90.0F;
        mc.m_146922_(yaw);
        mc.m_5618_(yaw);
        mc.m_5616_(yaw);
    }

    // ---- THE WHIP KICK ----------------------------------------------------

    /** The kick lands — damages and shoves every foe within reach. */
    private static void whip(final Mercenary mc, final ServerLevel level, final long now) {
        final List<LivingEntity> hit = Taekwondo.foesWithin(level, mc, WHIP_REACH);
        // The striking flag is true only while hits are dealt, and finally resets it even if a hit
        // throws.
        striking = true;
        try {
            for (final LivingEntity foe : hit) {
                // Clearing the invulnerability timer lets this hit land even if the foe was struck
                // moments before.
                foe.f_19802_ = 0;
                if (foe.m_6469_(mc.m_269291_().m_269333_(mc), WHIP_DAMAGE)) {
                    mc.m_21335_(foe);
                }
                // MutantZombie takes the damage but is never shoved, and the beam also never stuns
                // it.
                if (!(foe instanceof MutantZombie) && foe.m_6084_()) {
                    Supers.shove(foe, foe.m_20185_() - mc.m_20185_(),
                        foe.m_20189_() - mc.m_20189_(), mc, WHIP_PUSH,
                        WHIP_HOP);
                }
            }
        } finally {
            striking = false;
        }
        for (int i = 0; i < 8; i++) {
            final double a = (Math.PI * 2.0D) * i / 8.0D;
            level.m_8767_(ParticleTypes.f_123766_,
                mc.m_20185_() + 3.0D * Math.cos(a), mc.m_20186_() + 1.0D,
                mc.m_20189_() + 3.0D * Math.sin(a), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        for (int i = 0; i < 4; i++) {
            final double a = (Math.PI * 2.0D) * i / 4.0D + 0.4D;
            level.m_8767_(ParticleTypes.f_123758_,
                mc.m_20185_() + 1.5D * Math.cos(a), mc.m_20186_() + 1.6D,
                mc.m_20189_() + 1.5D * Math.sin(a), 0,
                mc.m_217043_().m_188503_(25) / 24.0D, 0.0D, 0.0D, 1.0D);
        }
        level.m_6263_(null, mc.m_20185_(), mc.m_20186_(), mc.m_20189_(), ModSounds.MERC_WHIP.get(),
            SoundSource.NEUTRAL, 1.0F, 1.0F);
        mc.hype.whipAt = now;
        lastWhipAt = now;
        whips++;
    }

    // ---- THE SONIC BOOM ---------------------------------------------------

    /** The blast fires — damages, shoves and stuns every visible foe in the beam. */
    private static void blast(final Mercenary mc, final ServerLevel level,
                              @Nullable final LivingEntity aim, final long now) {
        final State s = mc.hype;
        final Vec3 from = new Vec3(mc.m_20185_(), mc.m_20186_() + mc.m_20206_() * 0.7D, mc.m_20189_());
        // The beam goes toward the target's middle, or along the last facing.
        Vec3 dir = aim != null
            ? new Vec3(aim.m_20185_(), aim.m_20186_() + aim.m_20206_() * 0.5D, aim.m_20189_()).m_82546_(from)
            : Vec3.f_82478_;
        // When there is no target, or it sits at the beam origin, the beam falls back to the last
        // facing direction.
        if (dir.m_82556_() < 1.0e-6) {
            dir = new Vec3(s.wayX, 0.0D, s.wayZ);
        }
        final Vec3 beam = dir.m_82541_();
        final Vec3 to = from.m_82549_(beam.m_82490_(SONIC_RANGE));

        final List<LivingEntity> hit = level.m_6443_(LivingEntity.class,
            new AABB(from, to).m_82400_(1.0D + SONIC_WIDTH),
            e -> e != mc && e.m_6084_() && !(e instanceof Creeper)
                && MercRules.foe(e) && !MercRules.friend(e) && inBeam(from, beam, e)
                && mc.m_142582_(e));
        striking = true;
        try {
            for (final LivingEntity foe : hit) {
                foe.f_19802_ = 0;
                if (foe.m_6469_(mc.m_269291_().m_269333_(mc), SONIC_DAMAGE)) {
                    mc.m_21335_(foe);
                }
                if (!(foe instanceof MutantZombie) && foe.m_6084_()) {
                    Supers.shove(foe, beam.f_82479_, beam.f_82481_, mc,
                        SONIC_PUSH, SONIC_HOP);
                    StunnedEffect.stun(foe, SONIC_STUN);
                }
            }
        } finally {
            striking = false;
        }
        // Particles down the beam, and a ring of notes above his head.
        for (int i = 1; i <= 10; i++) {
            final Vec3 p = from.m_82549_(beam.m_82490_(i));
            level.m_8767_(ParticleTypes.f_235902_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            if (i % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123758_, p.f_82479_, p.f_82480_ + 0.4D, p.f_82481_, 0,
                    mc.m_217043_().m_188503_(25) / 24.0D, 0.0D, 0.0D, 1.0D);
            }
        }
        for (int i = 0; i < 6; i++) {
            final double a = (Math.PI * 2.0D) * i / 6.0D;
            level.m_8767_(ParticleTypes.f_123758_,
                mc.m_20185_() + 0.9D * Math.cos(a), mc.m_20186_() + mc.m_20206_() + 0.2D,
                mc.m_20189_() + 0.9D * Math.sin(a), 0,
                mc.m_217043_().m_188503_(25) / 24.0D, 0.0D, 0.0D, 1.0D);
        }
        level.m_6263_(null, mc.m_20185_(), mc.m_20186_(), mc.m_20189_(), ModSounds.MERC_SONIC.get(),
            SoundSource.NEUTRAL, 1.0F, 1.0F);
        s.sonicAt = now;
        lastBlastAt = now;
        blasts++;
    }

    /** Inside the sonic beam — axial reach {@code SONIC_RANGE}, radius {@code SONIC_WIDTH} + half the body width. */
    public static boolean inBeam(final Vec3 from, final Vec3 dir, final LivingEntity e) {
        final Vec3 c = new Vec3(e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5D, e.m_20189_()).m_82546_(from);
        // "along" is the projection onto the beam direction, which must be unit length; negative
        // means behind the origin.
        final double along = c.m_82526_(dir);
        if (along < 0.0D || along > SONIC_RANGE) {
            return false;
        }
        // This is the perpendicular distance from the beam axis; e.g. a body 0.6 wide is hit
        // within 1.5+0.3=1.8 blocks.
        return c.m_82546_(dir.m_82490_(along)).m_82553_()
            <= SONIC_WIDTH + e.m_20205_() * 0.5D;
    }

    /** Reset the tallies and turn the signature strikes off. */
    public static void reset() {
        said = 0;
        drowned = 0;
        whips = 0;
        blasts = 0;
        lastWhipAt = -2305843009213693952L;
        lastBlastAt = -2305843009213693952L;
        // After a reset the strikes stay off until testMoves is set to something other than FALSE.
        testMoves = Boolean.FALSE;
        striking = false;
    }
}
