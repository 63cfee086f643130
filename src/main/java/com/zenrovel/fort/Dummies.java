package com.zenrovel.fort;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.registry.ModTags;
import com.zenrovel.warrior.CaptainOrders;
import com.zenrovel.warrior.WarriorKind;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Decoy dummies: a working dummy lures nearby zombies that are not busy with a player close by and
 * can see it. When a captain stands near a dummy with zombies on it for long enough, he calls them
 * off, and they ignore dummies for a while.
 */
@SuppressWarnings({"removal", "deprecation"})
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Dummies {

    /** How many dummies per level work at most. */
    public static final int MAX_PER_LEVEL = 64;

    /** Every how-many ticks a dummy lures. */
    public static final int LURE_EVERY = 20;

    /** Every how-many ticks a dummy looks for a captain. */
    public static final int CAPTAIN_EVERY = 10;

    /** How many mobs one lure pass hooks at most. */
    public static final int MAX_LURED = 24;

    /** How long a called-off mob ignores dummies. */
    public static final int WISE_TICKS = 600;

    /** A player standing this close keeps a mob from being lured. */
    public static final double NEAR_PLAYER = 4;

    /** How close a captain has to stand to a dummy. */
    public static final double CAPTAIN_RANGE = 16;

    /** Persistent-data keys: the dummy a mob was lured to, and until when it ignores dummies. */
    public static final String LURED = "SzLured", WISE = "SzDummyWise";

    /** The live dummies of each level. */
    private static final Map<Level, Set<DecoyDummy>> LIVE = new WeakHashMap<>();

    /** Since when a captain has stood near each dummy. */
    private static final Map<DecoyDummy, Long> CAPTAIN_SINCE = new WeakHashMap<>();

    /** Test counters. */
    public static int testLured, testCallOffs;
    public static long testLastWait = -1;
    public static int testShouts;

    /** How long a shouting captain is slowed. */
    public static final int SHOUT_TICKS = 40;

    private Dummies() {}

    public static void join(DecoyDummy dummy) {
        // The insertion-ordered set keeps the join order, so the same first dummies stay the
        // working ones.
        LIVE.computeIfAbsent(dummy.m_9236_(), l -> new LinkedHashSet<>()).add(dummy);
    }

    public static void leave(DecoyDummy dummy) {
        var set = LIVE.get(dummy.m_9236_());
        if (set != null) set.remove(dummy);
        CAPTAIN_SINCE.remove(dummy);
    }

    public static void clear() {
        LIVE.clear();
        CAPTAIN_SINCE.clear();
        testLured = testCallOffs = 0;
        testLastWait = -1;
        testShouts = 0;
    }

    // -- what a lure works on ----------------------------------------------------------------------

    /** Is the dummy among the first {@link #MAX_PER_LEVEL} live dummies of its level? */
    public static boolean working(DecoyDummy dummy) {
        var live = LIVE.get(dummy.m_9236_());
        if (live == null) return false;
        int n = 0;
        for (var d : live) {
            if (d == dummy) return true;
            // For example, with a limit of 64, the 65th dummy to join is not working until an
            // earlier one leaves.
            if (++n >= MAX_PER_LEVEL) return false;
        }
        return false;
    }

    /**
     * Will the dummy hook this mob? Hostile zombie kinds, but not Mutants, Marauders, Griefers,
     * Collectors, zombies carrying loot, mobs without AI or captains.
     */
    public static boolean lurable(@Nullable Entity e) {
        return e instanceof Mob m && (e.m_6095_().m_204039_(ModTags.ZOMBIE_KIND) && HunterRules.foe(e)
                && (!(e instanceof MutantZombie || e instanceof MarauderZombie
                || e instanceof GrieferZombie || e instanceof CollectorZombie))
                && !(e instanceof SpecialZombie s && s.carriesLoot())
                && !m.m_21525_()
                && WarriorKind.of(m) != WarriorKind.CAPTAIN);
    }

    public static boolean wise(Mob mob, long now) {
        // A missing key reads as 0, so a mob that was never called off is never wise.
        return mob.getPersistentData().m_128454_(WISE) > now;
    }

    // -- the ticks ---------------------------------------------------------------------------------

    /** The live dummy this mob was lured to, or {@code null}. */
    @Nullable
    public static DecoyDummy luredTo(Mob mob) {
        CompoundTag pd = mob.getPersistentData();
        if (!pd.m_128403_(LURED) || !(mob.m_9236_() instanceof ServerLevel level)) return null;
        return level.m_8791_(pd.m_128342_(LURED)) instanceof DecoyDummy d && d.m_6084_() ? d : null;
    }

    static void tick(DecoyDummy dummy) {
        int t = dummy.f_19797_ + dummy.m_19879_();
        // Adding the entity id staggers dummies across ticks. Lure passes run every 20 ticks, a
        // subset of the 10-tick captain passes, so both fall on the same tick.
        if (t % CAPTAIN_EVERY != 0 || !(dummy.m_9236_() instanceof ServerLevel level) || !working(dummy))
            return;
        long now = level.m_46467_();
        if (t % LURE_EVERY == 0) lure(level, dummy, now);
        captain(level, dummy, now);
    }

    // -- lure hooks --------------------------------------------------------

    public static int lure(ServerLevel level, DecoyDummy dummy, long now) {
        double range = SZConfig.fortDummyRange();
        int lured = 0;
        for (Mob m : level.m_6443_(Mob.class, dummy.m_20191_().m_82400_(range),
                m -> m.m_5448_() != dummy && lurable(m) && !wise(m, now)
                        && m.m_20280_(dummy) <= range * range)) {
            // Mobs past the first 24 in the query result are left for a later pass.
            if (lured >= MAX_LURED) break;
            LivingEntity target = m.m_5448_();
            // skip mobs busy with anything but a far player, mobs near a player, and mobs that
            // cannot see the dummy
            if ((target != null && (!(target instanceof Player p) || !(m.m_20280_(p) > CAPTAIN_RANGE)))
                    || playerNear(level, m) || !m.m_21574_().m_148306_(dummy)) continue;
            // The lure is marked before the target is set, so the change-target handler sees it
            // and lets the switch to the dummy through.
            m.getPersistentData().m_128362_(LURED, dummy.m_20148_());
            m.m_6710_(dummy);
            // Another listener may refuse the change; such a mob keeps the mark but is not
            // counted.
            if (m.m_5448_() == dummy) {     // the target change was not refused
                lured++;
                testLured++;
                Lessons.met(m, DefenceKind.DUMMY);
            }
        }
        return lured;
    }

    /** Is a living player in survival or adventure within {@link #NEAR_PLAYER} of the mob? */
    private static boolean playerNear(ServerLevel level, Mob mob) {
        for (Player p : level.m_6907_())
            if (!p.m_7500_() && !p.m_5833_() && p.m_6084_() && p.m_20280_(mob) <= CAPTAIN_RANGE) return true;
        return false;
    }

    // -- captain protection: call them back ----------------------------------

    private static void captain(ServerLevel level, DecoyDummy dummy, long now) {
        Mob captain = null;
        double best = CAPTAIN_RANGE * CAPTAIN_RANGE;
        for (Mob m : level.m_6443_(Mob.class, dummy.m_20191_().m_82400_(CAPTAIN_RANGE),
                m -> m.m_6084_() && WarriorKind.of(m) == WarriorKind.CAPTAIN && HunterRules.foe(m))) {
            double d = m.m_20280_(dummy);
            // the nearest captain; on a tie the later one found
            if (d <= best) { best = d; captain = m; }
        }
        // With no captain or no mobs on the dummy, the timer is dropped, so the wait starts over
        // the next time.
        if (captain == null) { CAPTAIN_SINCE.remove(dummy); return; }

        // the mobs around the captain that are on this dummy
        List<Mob> on = onDummy(level, captain, dummy);
        if (on.isEmpty()) { CAPTAIN_SINCE.remove(dummy); return; }

        // the wait before the call-off depends on the highest dummy lesson among the captain and
        // the mobs on the dummy
        long since = CAPTAIN_SINCE.computeIfAbsent(dummy, d -> now);
        int lesson = Lessons.level(captain, DefenceKind.DUMMY);
        for (Mob m : on)
            lesson = Math.max(lesson, Lessons.level(m, DefenceKind.DUMMY));
        // A higher lesson level changes the wait through the lesson factor. The timer starts at
        // the first pass where a captain and a lured mob are both present.
        long need = Lessons.keep(SZConfig.fortDummyCallOffTicks(),
                Lessons.factor(DefenceKind.DUMMY, lesson));
        if (now - since >= need) {
            testLastWait = now - since;
            callOff(level, captain, dummy, on, now);
            // a captain who knows the trick stops and shouts, slowed for a moment
            if (lesson > 0) {
                captain.m_21573_().m_26573_();
                // The slow effect lasts 40 ticks, matching SHOUT_TICKS, at amplifier 6, with no
                // particles.
                captain.m_7292_(new MobEffectInstance(MobEffects.f_19597_, SHOUT_TICKS, 6, false, false));
                testShouts++;
            }
        }
    }

    /** The mobs within {@link #CAPTAIN_RANGE} of the captain that target the dummy or were lured to it. */
    private static List<Mob> onDummy(ServerLevel level, Mob captain, DecoyDummy dummy) {
        List<Mob> out = new ArrayList<>();
        // Lured ids are compared as strings, so the mark counts as a match even after the dummy
        // stops being the mob's target.
        String id = dummy.m_20148_().toString();
        for (Mob m : level.m_6443_(Mob.class, captain.m_20191_().m_82400_(CAPTAIN_RANGE),
                m -> m != captain && m.m_6084_() && m.m_20280_(captain) <= CAPTAIN_RANGE * CAPTAIN_RANGE)) {
            CompoundTag pd = m.getPersistentData();
            if (m.m_5448_() == dummy
                    || (pd.m_128403_(LURED) && pd.m_128342_(LURED).toString().equals(id)))
                out.add(m);
        }
        return out;
    }

    /** The captain calls the mobs off the dummy; they ignore dummies for {@link #WISE_TICKS}. */
    public static void callOff(ServerLevel level, Mob captain, DecoyDummy dummy, List<Mob> on, long now) {
        CaptainOrders.gesture(level, captain, dummy.m_20182_(), on);
        for (Mob m : on) {
            m.getPersistentData().m_128473_(LURED);
            m.getPersistentData().m_128356_(WISE, now + WISE_TICKS);
            // Only mobs still aiming at this dummy lose their target; the rest keep theirs.
            if (m.m_5448_() == dummy) m.m_6710_(null);
        }
        testCallOffs++;
        // The timer is reset after a call-off, so a new group has to wait the full time again.
        CAPTAIN_SINCE.remove(dummy);
        // players within 32 blocks are told on the action bar
        for (Player p : level.m_6907_())
            if (p.m_20280_(dummy) <= 32 * 32)
                p.m_5661_(Component.m_237115_("zenrovel.dummy.called_off"), true);
    }

    // -- events ------------------------------------------------------------------------------------

    /**
     * A lured mob turning to a far player is sent back to its dummy unless it is wise to dummies;
     * any other new target ends the lure.
     */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().f_46443_
                || !mob.getPersistentData().m_128403_(LURED)) return;
        LivingEntity next = event.getNewTarget();
        // Clearing the target or moving to a dummy keeps the mark in place.
        if (next == null || next instanceof DecoyDummy) return;
        // This is a squared distance against 16, about four blocks. A mob that is wise to dummies
        // is released instead of being sent back.
        if (next instanceof Player p && mob.m_20280_(p) > CAPTAIN_RANGE
                && !wise(mob, mob.m_9236_().m_46467_())) {
            DecoyDummy held = luredTo(mob);
            if (held != null) {
                event.setNewTarget(held);
                return;
            }
        }
        // The mark is also dropped when the dummy has gone, so the mob is free to chase.
        mob.getPersistentData().m_128473_(LURED);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are keyed by level and dummy, and the counters are static; clearing them keeps
        // one world's state from carrying over into the next server run.
        clear();
    }
}
