/*
 * Sends a villager to heal the player and nearby mercenaries once a fight at their base has
 * settled. sweep is the per-player entry: it waits for a mark in Defence.FIGHTS to age, picks the
 * nearest idle villager of the checked profession and starts a Visit. Under the heals-all setting
 * it hands off to sweepRound, which builds a patient list for a Rounds tour instead. Heals are
 * rate-limited by a cooldown, kept in HEALED for players and in each mercenary's persistent data
 * under MARK.
 */
package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.merc.MercRegistry;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.HomeRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;

public final class ClericCare {

    /**
     * Ticks after a fight before help may start (AFTER), and after which the fight mark is dropped
     * (UNTIL).
     */
    public static final long AFTER = 200;
    public static final long UNTIL = 2400;
    public static final long WALK = 600;
    public static final int REGEN = 200;
    public static final double NO_FOE = 16.0;
    public static final double MERCS_NEAR = 16.0;
    public static final double REACH = 3.0;
    /**
     * Radius around a base within which only one Visit or Rounds may run at a time.
     */
    public static final double ONE_A_BASE = 64.0;
    public static final int TOUR_MAX = 10;
    public static final double BASE_MERCS = 64.0;
    public static final float SPEED = 0.6f;
    public static final String MARK = "ClericAt";

    /**
     * Maps a player UUID to the tick of their last heal; mercenaries keep theirs in their own data
     * instead.
     */
    static final Map<UUID, Long> HEALED = new HashMap<>();

    public static int visits;
    public static int healed;
    /**
     * Radius override for mercsNear when positive; clear resets it to -1.
     */
    public static double testMercsNear = -1;

    private ClericCare() {}

    static void sweep(ServerLevel level, ServerPlayer player, BlockPos base,
                      List<Villager> villagers, long now) {
        if (SZConfig.defenceClericHealsAll()) {
            sweepRound(level, player, base, villagers, now);
            return;
        }
        Long fight = Defence.FIGHTS.get(player.m_20148_());
        if (fight == null) return;
        long ago = now - fight;
        // A negative age means the clock went back; either way the stale mark is removed so it
        // cannot block later fights.
        if (ago > UNTIL || ago < 0) {
            Defence.FIGHTS.remove(player.m_20148_());
            return;
        }
        // Still too soon after the fight; the mark is kept for a later sweep.
        if (ago < AFTER) return;
        if (Defence.foeNear(level, player.m_20182_(), NO_FOE)) return;
        if (visiting(base)) return;
        // Nobody is hurt or everyone is on cooldown, so the fight is closed without a visit.
        if (!needed(level, player, now)) {
            Defence.FIGHTS.remove(player.m_20148_());
            return;
        }
        Villager cleric = null;
        double best = Double.MAX_VALUE;
        for (Villager v : villagers) {
            // Picks the nearest idle villager of that profession by squared distance to the
            // player.
            if (v.m_7141_().m_35571_() != VillagerProfession.f_35589_) continue;
            if (Defence.busy(v)) continue;
            if (v.m_20280_(player) < best) {
                best = v.m_20280_(player);
                cleric = v;
            }
        }
        if (cleric == null) return;
        if (Defence.start(new Visit(cleric, player, base, now + WALK))) visits++;
    }

    private static void sweepRound(ServerLevel level, ServerPlayer player, BlockPos base,
                                   List<Villager> villagers, long now) {
        Long mine = Defence.FIGHTS.get(player.m_20148_());
        Long atBase = Defence.baseFight(base);
        if (mine == null && atBase == null) return;
        // Uses the newer of the player's own fight and the base's fight; a missing one becomes
        // Long.MIN_VALUE so max picks the other.
        long fight = Math.max(mine != null ? mine : Long.MIN_VALUE,
                atBase != null ? atBase : Long.MIN_VALUE);
        long ago = now - fight;
        if (ago > UNTIL || ago < 0) {
            forget(player, base);
            return;
        }
        if (ago < AFTER) return;
        if (Defence.foeNear(level, player.m_20182_(), NO_FOE)) return;
        if (visiting(base)) return;
        Villager cleric = null;
        double best = Double.MAX_VALUE;
        for (Villager v : villagers) {
            if (v.m_7141_().m_35571_() != VillagerProfession.f_35589_) continue;
            if (Defence.busy(v)) continue;
            if (v.m_20280_(player) < best) {
                best = v.m_20280_(player);
                cleric = v;
            }
        }
        // The player goes first, then base mercenaries sorted by distance to the chosen villager,
        // up to TOUR_MAX in total, so a due player leaves room for nine.
        List<UUID> patients = new ArrayList<>();
        if (playerDue(player, now)) patients.add(player.m_20148_());
        List<Mercenary> mercs = baseMercs(level, base, now);
        if (cleric != null) {
            Villager from = cleric;
            mercs.sort(Comparator.comparingDouble(m -> m.m_20280_(from)));
        }
        for (Mercenary m : mercs) {
            if (patients.size() >= TOUR_MAX) break;
            patients.add(m.m_20148_());
        }
        // With no one to heal, both fight marks are cleared even if no villager was found.
        if (patients.isEmpty()) {
            forget(player, base);
            return;
        }
        // Without a villager the marks stay, so a later sweep can retry until UNTIL runs out.
        if (cleric == null) return;
        if (Defence.start(new Rounds(cleric, patients, base, now))) {
            visits++;
            forget(player, base);
        }
    }

    private static void forget(ServerPlayer player, BlockPos base) {
        Defence.FIGHTS.remove(player.m_20148_());
        Defence.forgetBaseFights(base);
    }

    private static List<Mercenary> baseMercs(ServerLevel level, BlockPos base, long now) {
        List<Mercenary> out = new ArrayList<>();
        for (MercRegistry.Record r : MercRegistry.of(level).near(base, BASE_MERCS)) {
            if (!(level.m_8791_(r.id) instanceof Mercenary m)) continue;
            if (!m.m_6084_() || !mercDue(m, now)) continue;
            // The registry hit is rechecked against the live position, horizontally only, and then
            // against the base bounds.
            if (HomeRegistry.horizontalSq(m.m_20185_(), m.m_20189_(), base) > BASE_MERCS * BASE_MERCS) continue;
            if (!Defence.inside(level, base, m.m_20183_())) continue;
            out.add(m);
        }
        return out;
    }

    private static boolean visiting(BlockPos base) {
        for (Defence.Errand e : Defence.ERRANDS.values()) {
            if (e instanceof Visit visit && visit.base.m_123331_(base) <= ONE_A_BASE * ONE_A_BASE) return true;
            if (e instanceof Rounds round && round.base.m_123331_(base) <= ONE_A_BASE * ONE_A_BASE) return true;
        }
        return false;
    }

    private static long cooldown() {
        // Converts minutes to ticks at 20 per second, so 5 minutes gives 6000.
        return SZConfig.defenceClericCooldownMinutes() * 1200L;
    }

    private static boolean hurt(LivingEntity e) {
        return e.m_6084_() && e.m_21223_() < e.m_21233_();
    }

    private static boolean playerDue(ServerPlayer player, long now) {
        Long at = HEALED.get(player.m_20148_());
        // A last heal stamped in the future means the clock went back, so the player counts as due
        // again.
        return hurt(player) && (at == null || now - at >= cooldown() || now < at);
    }

    private static boolean mercDue(Mercenary m, long now) {
        if (!hurt(m)) return false;
        if (!m.getPersistentData().m_128441_(MARK)) return true;
        long at = m.getPersistentData().m_128454_(MARK);
        return now - at >= cooldown() || now < at;
    }

    private static List<Mercenary> mercsNear(ServerLevel level, ServerPlayer player) {
        double r = testMercsNear > 0 ? testMercsNear : MERCS_NEAR;
        // The box search is widened by r, then cut to a true sphere of radius r around the player.
        return level.m_6443_(Mercenary.class, player.m_20191_().m_82400_(r),
                m -> m.m_6084_() && m.m_20280_(player) <= r * r);
    }

    static boolean needed(ServerLevel level, ServerPlayer player, long now) {
        if (playerDue(player, now)) return true;
        for (Mercenary m : mercsNear(level, player)) if (mercDue(m, now)) return true;
        return false;
    }

    /**
     * Walks a villager to one player and heals them plus nearby mercenaries on arrival. step
     * returns true once the player is gone, dead, spectating or away from home, or after healing,
     * and false while the villager still walks.
     */
    static final class Visit extends Defence.Errand {
        final UUID player;
        final BlockPos base;

        Visit(Villager v, ServerPlayer player, BlockPos base, long until) {
            super(v, until);
            this.player = player.m_20148_();
            this.base = base.m_7949_();
        }

        @Override
        boolean step(ServerLevel level, Villager v, long now) {
            if (!(level.m_46003_(player) instanceof ServerPlayer p)
                    || !p.m_6084_() || p.m_5833_() || !Defence.atHome(level, p)) return true;
            if (v.m_20280_(p) <= REACH * REACH) {
                heal(level, v, p, now);
                return true;
            }
            Defence.walk(v, p, SPEED, 2);
            return false;
        }
    }

    /**
     * Tours a fixed patient list; wanted rechecks each patient when reached, and act heals players
     * and mercenaries differently.
     */
    static final class Rounds extends Tour {
        final BlockPos base;

        Rounds(Villager v, List<UUID> patients, BlockPos base, long now) {
            super(v, patients, now, SPEED);
            this.base = base.m_7949_();
        }

        @Override
        boolean wanted(ServerLevel level, Entity e, long now) {
            // Players must still be at home, not spectating and due; any other entity must be a
            // due mercenary.
            if (e instanceof ServerPlayer p) return !p.m_5833_() && Defence.atHome(level, p) && playerDue(p, now);
            return e instanceof Mercenary m && mercDue(m, now);
        }

        @Override
        void act(ServerLevel level, Villager v, Entity e, long now) {
            if (e instanceof ServerPlayer p) {
                give(level, p);
                HEALED.put(p.m_20148_(), now);
                p.m_5661_(Component.m_237115_("zenrovel.defence.healed")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
            } else if (e instanceof Mercenary m) {
                // Mercenaries on rounds get regeneration at amplifier 1 with a duration from the
                // config, unlike the fixed REGEN at amplifier 0 that give applies.
                giveMerc(level, m);
                m.getPersistentData().m_128356_(MARK, now);
            } else {
                return;
            }
            healed++;
            // The look and the sound happen only after a real heal, since other entity types
            // return early above.
            v.m_21563_().m_148051_(e);
            level.m_5594_(null, v.m_20183_(), SoundEvents.f_12566_, SoundSource.NEUTRAL, 1f, 1f);
        }
    }

    private static void giveMerc(ServerLevel level, Mercenary m) {
        m.m_7292_(new MobEffectInstance(MobEffects.f_19605_, mercRegenTicks(), 1));
        level.m_8767_(ParticleTypes.f_123748_, m.m_20185_(), m.m_20186_() + m.m_20206_() * 0.6, m.m_20189_(), 8, 0.4, 0.5, 0.4, 0.0);
    }

    public static int mercRegenTicks() {
        // Multiplies the configured heal amount by 25 ticks and rounds, so 8 gives 200.
        return (int) Math.round(SZConfig.defenceClericHeal() * 25);
    }

    /**
     * Heals a due player and every due mercenary near them, stamping each cooldown. The counter,
     * look and sound happen only if at least one was healed, while the player's fight mark is
     * always removed.
     */
    static void heal(ServerLevel level, Villager cleric, ServerPlayer player, long now) {
        int n = 0;
        if (playerDue(player, now)) {
            give(level, player);
            HEALED.put(player.m_20148_(), now);
            n++;
            player.m_5661_(Component.m_237115_("zenrovel.defence.healed")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        }
        for (Mercenary m : mercsNear(level, player)) {
            if (!mercDue(m, now)) continue;
            give(level, m);
            m.getPersistentData().m_128356_(MARK, now);
            n++;
        }
        if (n > 0) {
            healed += n;
            cleric.m_21563_().m_148051_(player);
            level.m_5594_(null, cleric.m_20183_(), SoundEvents.f_12566_, SoundSource.NEUTRAL, 1f, 1f);
        }
        Defence.FIGHTS.remove(player.m_20148_());
    }

    private static void give(ServerLevel level, LivingEntity e) {
        e.m_7292_(new MobEffectInstance(MobEffects.f_19605_, REGEN, 0));
        level.m_8767_(ParticleTypes.f_123748_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.6, e.m_20189_(), 8, 0.4, 0.5, 0.4, 0.0);
    }

    /**
     * Resets all static state shared across sweeps, including the radius override and both
     * counters.
     */
    static void clear() {
        HEALED.clear();
        testMercsNear = -1;
        visits = 0;
        healed = 0;
    }
}
