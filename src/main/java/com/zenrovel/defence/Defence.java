/*
 * Records recent fights near home players and their bases, and runs a bounded set of per-villager
 * errands from the server tick. onHurt writes fight times into three maps, one keyed by player
 * UUID and two keyed by a packed base center, each capped at MAX_FIGHTS; fightNear, baseFight and
 * dogFight read them back by distance to a base. onServerTick steps errands every ERRAND_EVERY
 * ticks. Every SWEEP_EVERY ticks it picks one home player round robin, finds that player's base
 * and up to LOOK_AT helper villagers, and passes them to each enabled trade's sweep. The ticking
 * flag and PENDING list let errands be started mid-pass without touching ERRANDS while its
 * iterator runs, and clear resets all static state when the server stops.
 */
package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.merc.BaseInside;
import com.zenrovel.merc.MercRules;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.village.Captives;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Defence driver. Notes recent fights near players and bases and runs villager errands:
 * one errand per villager, thirty two at once, and errands started while errands tick wait
 * until the pass ends. Farmers, clerics, masons, fletchers, smiths and the rest start their
 * errands from the slow sweep, which looks at one player at home at a time, round robin.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Defence {

    private Defence() {
    }

    /**
     * Both periods are tested with modulo against game time, so every sweep tick is also an errand
     * tick: at time 40 both run, at time 45 only errands run.
     */
    public static final int SWEEP_EVERY = 20;
    public static final int ERRAND_EVERY = 5;
    /** Most villagers taken per sweep. */
    public static final int LOOK_AT = 16;
    /** How far from the player helpers are gathered. */
    public static final double NEAR_PLAYER = 48.0;
    /** How far from a base center a player, villager or fight still counts as at that base. */
    public static final double NEAR_BASE = 64.0;

    /**
     * start checks this against ERRANDS plus PENDING together. When PENDING is merged, it is
     * checked against ERRANDS alone.
     */
    public static final int MAX_ERRANDS = 32;

    /** How close to a hurt entity a player at home must be for the fight to count. */
    public static final double FIGHT_NEAR = 32.0;

    /**
     * Caps FIGHTS, BASE_FIGHTS and DOG_FIGHTS separately. Once a map is full, a new key gets in
     * only if pruning old times frees a slot; otherwise the new fight is silently dropped, though
     * existing keys are always updated.
     */
    public static final int MAX_FIGHTS = 64;

    /**
     * Home player UUID to the game time of the latest fight noted within FIGHT_NEAR of them;
     * onHurt writes it only when cleric healing is on.
     */
    static final Map<UUID, Long> FIGHTS = new HashMap<>();
    /** How long a fight is remembered for the shepherds' dogs: 5 minutes of game time. */
    static final long DOG_FORGET = 6000L;
    /**
     * Keyed by a base center packed into a long, holding the latest fight time. BASE_FIGHTS
     * entries are pruned after 2400 ticks once the map is full, and DOG_FIGHTS after DOG_FORGET,
     * so dogs remember fights longer.
     */
    static final Map<Long, Long> BASE_FIGHTS = new HashMap<>();
    static final Map<Long, Long> DOG_FIGHTS = new HashMap<>();
    /**
     * Insertion order means errands are stepped in the order they were started.
     */
    static final Map<UUID, Errand> ERRANDS = new LinkedHashMap<>();

    /**
     * Errands started during a pass wait here; tickErrands merges and empties the list right after
     * the pass.
     */
    private static final List<Errand> PENDING = new ArrayList<>(2);
    /**
     * Set only for the duration of tickEach; the finally block resets it even if a step throws.
     */
    private static boolean ticking;
    /**
     * Index into the list of home players, advanced before each use in sweep.
     */
    private static int robin;

    public static boolean atHome(ServerLevel level, @Nullable Player p) {
        // Null, non-server players and players NestManager does not count as real all give false
        // before the home lookup.
        return p instanceof ServerPlayer sp && NestManager.isRealPlayer(sp)
                && NestManager.data(level).homes.isHome(level, sp.m_20148_());
    }

    /** The player's base closest to where the player stands, within NEAR_BASE. */
    @Nullable
    public static BlockPos baseOf(ServerLevel level, Player p) {
        // The search bound starts at NEAR_BASE squared, so only bases within 64 blocks
        // horizontally qualify. Because the test is <=, a later base at exactly the same distance
        // replaces an earlier one. Example: bases at 10 and 70 blocks give the first; bases at 70
        // and 90 give null.
        BlockPos best = null;
        double bestSq = NEAR_BASE * NEAR_BASE;
        for (BlockPos base : NestManager.data(level).homes.basesOf(p.m_20148_())) {
            double d = HomeRegistry.horizontalSq(p.m_20185_(), p.m_20189_(), base);
            if (d <= bestSq) {
                bestSq = d;
                best = base;
            }
        }
        return best;
    }

    static boolean helper(Villager v) {
        // Captives never count as helpers, so villagersAt never offers them to a trade.
        return v.m_6084_() && !v.m_6162_() && !Captives.isCaptive(v);
    }

    /** The helpers near the player and the base: at most 16 of them. */
    static List<Villager> villagersAt(ServerLevel level, Player p, BlockPos base) {
        // A one-element array lets the filter lambda count accepted villagers. Once LOOK_AT are
        // taken, every later candidate is rejected, so which 16 are kept depends on the order the
        // level search visits them.
        int[] taken = {0};
        double near = NEAR_PLAYER * NEAR_PLAYER;
        double home = NEAR_BASE * NEAR_BASE;
        // The player's box is grown 48 horizontally and 24 vertically as a coarse search. The
        // filter then applies a true 48-block distance to the player and a 64-block horizontal
        // distance to the base.
        return level.m_6443_(Villager.class, p.m_20191_().m_82377_(NEAR_PLAYER, 24, NEAR_PLAYER),
                v -> {
                    if (taken[0] >= LOOK_AT || !helper(v)
                            || v.m_20280_(p) > near
                            || HomeRegistry.horizontalSq(v.m_20185_(), v.m_20189_(), base) > home) {
                        return false;
                    }
                    taken[0]++;
                    return true;
                });
    }

    public static boolean inside(ServerLevel level, BlockPos base, BlockPos col) {
        // With the inside check turned off in config, every column counts as inside the base.
        return !SZConfig.defenceErrandsInside() || BaseInside.ours(level, base, col);
    }

    /** True when a living foe stands within r of the point. */
    static boolean foeNear(ServerLevel level, Vec3 at, double r) {
        // The box is a cube of side 2r around the point, and the filter trims it to a sphere. With
        // r = 8, a foe at a box corner about 13.9 blocks away is rejected.
        return !level.m_6443_(LivingEntity.class, new AABB(at, at).m_82400_(r),
                e -> e.m_6084_() && MercRules.foe(e) && e.m_20238_(at) <= r * r).isEmpty();
    }

    /** True when the villager already has an errand, running or waiting to start. */
    static boolean busy(Villager v) {
        // Checking PENDING too stops a villager whose errand is still waiting from being given a
        // second one.
        return ERRANDS.containsKey(v.m_20148_())
                || !PENDING.isEmpty() && PENDING.stream().anyMatch(p -> p.villager.equals(v.m_20148_()));
    }

    /**
     * Signs a villager up for an errand: 32 at once, one per villager. Errands started while
     * errands tick wait in PENDING until the pass ends.
     */
    static boolean start(Errand e) {
        // Refuses when running plus waiting errands reach 32 (for example 30 running and 2
        // pending) or when the villager already has an errand in either place.
        if (ERRANDS.size() + PENDING.size() >= MAX_ERRANDS || ERRANDS.containsKey(e.villager)
                || PENDING.stream().anyMatch(p -> p.villager.equals(e.villager))) {
            return false;
        }
        // ERRANDS is being iterated during a pass, and inserting into a LinkedHashMap then would
        // make the iterator throw ConcurrentModificationException on its next step.
        if (ticking) {
            PENDING.add(e);
        } else {
            ERRANDS.put(e.villager, e);
        }
        return true;
    }

    /** Wakes the villager and sets its walk target to a block. */
    static void walk(Villager v, BlockPos to, float speed, int close) {
        wake(v);
        MemoryModuleType<WalkTarget> walk = MemoryModuleType.f_26370_;
        v.m_6274_().m_21879_(walk, new WalkTarget(new BlockPosTracker(to), speed, close));
    }

    /** Wakes the villager and sets it walking after an entity. */
    static void walk(Villager v, Entity to, float speed, int close) {
        wake(v);
        MemoryModuleType<WalkTarget> walk = MemoryModuleType.f_26370_;
        v.m_6274_().m_21879_(walk, new WalkTarget(to, speed, close));
    }

    /** Sleeping villagers do not walk, so they are woken first. */
    private static void wake(Villager v) {
        if (v.m_5803_()) {
            v.m_5796_();
        }
    }

    // Steps every errand once; ends run after the pass, then pending errands join.
    private static void tickErrands(ServerLevel level, long now) {
        // Iterator removal is the only change made to ERRANDS while it is walked. Ends are
        // collected and run afterwards.
        Iterator<Errand> it = ERRANDS.values().iterator();
        List<Runnable> ends = new ArrayList<>(2);
        ticking = true;
        try {
            tickEach(level, now, it, ends);
        } finally {
            ticking = false;
        }

        // Ends run after ticking is cleared, so an end that starts another errand inserts it
        // straight into ERRANDS.
        ends.forEach(Runnable::run);

        // Pending errands are rechecked because ends may have filled slots or already given the
        // villager an errand. Any that no longer fit are dropped, not kept for later.
        for (Errand e : PENDING) {
            if (!ERRANDS.containsKey(e.villager) && ERRANDS.size() < MAX_ERRANDS) {
                ERRANDS.put(e.villager, e);
            }
        }
        PENDING.clear();

    }

    private static void tickEach(ServerLevel level, long now, Iterator<Errand> it, List<Runnable> ends) {
        while (it.hasNext()) {
            Errand e = it.next();
            // The villager is found by UUID in this level only. If it is missing, not a villager
            // or not alive, the errand ends with a null villager.
            Villager v = level.m_8791_(e.villager) instanceof Villager found && found.m_6084_() ? found : null;
            boolean done;
            if (v == null) {
                done = true;
            } else if (now > e.until) {
                e.timeUp(level, v, now);
                done = true;
            } else {
                done = e.step(level, v, now);
            }
            if (done) {
                it.remove();
                ends.add(() -> e.end(level, v));
            }
        }
    }

    /**
     * Only when the map is full and this player is new are entries older than 2400 ticks pruned.
     * Example: 64 players all fought within the last 2400 ticks, so a 65th is not recorded.
     */
    public static void noteFight(UUID player, long time) {
        if (FIGHTS.size() >= MAX_FIGHTS && !FIGHTS.containsKey(player)) {
            FIGHTS.values().removeIf(t -> time - t > 2400L);
            if (FIGHTS.size() >= MAX_FIGHTS) return;
        }
        FIGHTS.put(player, time);
    }

    public static void noteBaseFight(ServerLevel level, BlockPos at, long time) {
        // Matches the fight block's center to the nearest registered base of any owner within
        // NEAR_BASE, and writes that base into both fight maps.
        BlockPos best = null;
        double bestSq = NEAR_BASE * NEAR_BASE;
        for (BlockPos base : NestManager.data(level).homes.bases()) {
            double d = HomeRegistry.horizontalSq(at.m_123341_() + 0.5, at.m_123343_() + 0.5, base);
            if (d <= bestSq) {
                bestSq = d;
                best = base;
            }
        }
        if (best != null) {
            noteBaseFightAt(BASE_FIGHTS, best.m_121878_(), time, 2400L);
            noteBaseFightAt(DOG_FIGHTS, best.m_121878_(), time, DOG_FORGET);
        }
    }

    private static void noteBaseFightAt(Map<Long, Long> fights, long key, long time, long forget) {
        if (fights.size() >= MAX_FIGHTS && !fights.containsKey(key)) {
            // Besides stale entries, times later than the new one are removed, so a map holding
            // future timestamps can still free space.
            fights.values().removeIf(t -> time - t > forget || time < t);
            if (fights.size() >= MAX_FIGHTS) return;
        }
        fights.put(key, time);
    }

    @Nullable
    static Long baseFight(BlockPos base) {
        // Keys are recorded centers that need not equal base, so every entry is scanned. The
        // newest time among centers within NEAR_BASE of base is returned.
        Long last = null;
        for (Map.Entry<Long, Long> e : BASE_FIGHTS.entrySet()) {
            if (near(e.getKey(), base) && (last == null || e.getValue() > last)) {
                last = e.getValue();
            }
        }
        return last;
    }

    public static boolean fightNear(BlockPos base, long now, long within) {
        Long last = baseFight(base);
        // now >= last rejects future timestamps. Example: now 1000 and last 900 give true for
        // within 200 but false for within 50.
        return last != null && now >= last && now - last <= within;
    }

    /** The newest fight noted near this base for the shepherds' dogs. */
    @Nullable
    static Long dogFight(BlockPos base) {
        Long last = null;
        for (Map.Entry<Long, Long> e : DOG_FIGHTS.entrySet()) {
            if (near(e.getKey(), base) && (last == null
                    || e.getValue() > last)) {
                last = e.getValue();
            }
        }
        return last;
    }

    /** Forgets the fights noted near this base. */
    static void forgetBaseFights(BlockPos base) {
        // Only BASE_FIGHTS is cleared here; DOG_FIGHTS entries near the base stay until they are
        // pruned.
        BASE_FIGHTS.keySet().removeIf(k -> near(k, base));
    }

    private static boolean near(long key, BlockPos base) {
        // Unpacks x and z from the key and measures from that block's center.
        return HomeRegistry.horizontalSq(BlockPos.m_121983_(key) + 0.5, BlockPos.m_122015_(key) + 0.5, base) <= NEAR_BASE * NEAR_BASE;
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        boolean cleric = SZConfig.defenceClericHeals();
        boolean dog = SZConfig.defenceShepherdDog();
        // Nothing is recorded unless defence is on and at least one of cleric healing or shepherd
        // dogs is enabled.
        if (!(victim.m_9236_() instanceof ServerLevel level) || !SZConfig.defenceOn() || !(cleric || dog)) {
            return;
        }
        Entity attacker = event.getSource().m_7639_();
        // && binds tighter than ||, so the hit counts only when a foe hurts a friend, or a player
        // or mercenary hurts a foe. Anything else returns here.
        if (attacker == null
                || !(MercRules.foe(attacker) && MercRules.friend(victim)
                || (attacker instanceof Player || attacker instanceof Mercenary) && MercRules.foe(victim))) {
            return;
        }

        double healRadius = FIGHT_NEAR * FIGHT_NEAR;
        long now = level.m_46467_();
        // The victim is preferred over the attacker when both are mercenaries.
        Mercenary merc = victim instanceof Mercenary mv ? mv : attacker instanceof Mercenary ma ? ma : null;
        boolean all = SZConfig.defenceClericHealsAll();
        // If the mercenary stands within NEAR_BASE of its own base, that base is written into the
        // enabled maps. Otherwise the fight falls back to the nearest registered base, which
        // noteBaseFight writes into both maps whatever the flags.
        if (merc != null && (all || dog)) {
            BlockPos home = merc.base();
            if (home != null && HomeRegistry.horizontalSq(merc.m_20185_(), merc.m_20189_(), home) <= NEAR_BASE * NEAR_BASE) {
                if (all) noteBaseFightAt(BASE_FIGHTS, home.m_121878_(), now, 2400L);
                if (dog) noteBaseFightAt(DOG_FIGHTS, home.m_121878_(), now, DOG_FORGET);
            } else {
                noteBaseFight(level, merc.m_20183_(), now);
            }
        }
        // Each home player within FIGHT_NEAR of the victim gets their own fight time. With dogs
        // on, the base they stand at is also marked in DOG_FIGHTS.
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20280_(victim) <= healRadius && atHome(level, p)) {
                if (cleric) noteFight(p.m_20148_(), now);
                BlockPos at = dog ? baseOf(level, p) : null;
                if (at != null) noteBaseFightAt(DOG_FIGHTS, at.m_121878_(), now, DOG_FORGET);
            }
        }
    }

    // Steps errands every 5 ticks and sweeps one player's base every 20.
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is used, so the work runs once per server tick.
        if (event.phase != TickEvent.Phase.END || !SZConfig.defenceOn()) {
            return;
        }
        // Errands and sweeps run against this one level, so tickEach finds villagers only there.
        ServerLevel level = event.getServer().m_129783_();
        long now = level.m_46467_();

        if (now % ERRAND_EVERY == 0L) {
            if (!ERRANDS.isEmpty()) {
                tickErrands(level, now);
            }
            // SmithFight ticks on every errand interval, even when no errand is running.
            SmithFight.tick(level, now);
        }

        if (now % SWEEP_EVERY == 0L) {
            sweep(level, now);
        }
    }

    private static void sweep(ServerLevel level, long now) {
        boolean farmer = SZConfig.defenceFarmerFeeds();
        boolean cleric = SZConfig.defenceClericHeals();
        boolean mason = SZConfig.defenceMasonPatches();
        boolean fletcher = SZConfig.defenceFletcherRefills();
        boolean smiths = SZConfig.defenceSmithsRepair();
        boolean bell = SZConfig.defenceBellRingers();
        boolean food = SZConfig.defenceFishermanFeeds() || SZConfig.defenceButcherFeeds();
        boolean dog = SZConfig.defenceShepherdDog();
        boolean mortars = SZConfig.defenceToolsmithLoads();
        // Returns before scanning players when no trade is enabled.
        if (!(farmer || cleric || mason || fletcher || smiths || food || bell || dog || mortars)) {
            return;
        }
        List<ServerPlayer> home = new ArrayList<>(2);

        for (ServerPlayer p : level.m_6907_()) {
            if (atHome(level, p)) home.add(p);
        }
        if (home.isEmpty()) return;
        // Advancing before use and taking the modulo of the current count keeps the index in range
        // as players come and go. With 3 home players and robin at 2, the next pick is index 0;
        // with a single player it is always 0.
        robin = (robin + 1) % home.size();
        ServerPlayer player = home.get(robin);
        BlockPos base = baseOf(level, player);
        // A home player standing away from their bases skips this sweep, but the round robin has
        // already moved on.
        if (base == null) {
            return;
        }
        // The same list of at most LOOK_AT villagers goes to each enabled trade in the fixed order
        // below.
        List<Villager> villagers = villagersAt(level, player, base);

        if (farmer) {
            FarmerRun.sweep(level, player, base, villagers, now);
        }
        if (cleric) {
            ClericCare.sweep(level, player, base, villagers, now);
        }
        if (mason) {
            Masons.sweep(level, player, base, villagers, now);
        }
        if (fletcher) {
            Fletchers.sweep(level, player, base, villagers, now);
        }
        if (smiths) {
            Smiths.sweep(level, player, base, villagers, now);
        }
        if (food) {
            FoodRuns.sweep(level, player, base, villagers, now);
        }
        if (bell) {
            BellRingers.sweep(level, player, base, villagers, now);
        }
        if (dog) {
            Shepherds.sweep(level, player, base, villagers, now);
        }
        if (mortars) {
            MortarCrews.sweep(level, player, base, villagers, now);
        }
    }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        if (event.getEntity() instanceof Villager v && v.m_9236_() instanceof ServerLevel level) {
            SmithFight.onAttack(level, v, event.getSource());
        }
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof Villager) {
            // Sword stacks are removed from every villager's drops.
            event.getDrops().removeIf(item -> SmithFight.isSword(item.m_32055_()));
        }
    }

    /** Tidies mobs joining a server level. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof Mob mob) {
            SmithFight.tidy(mob);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Returns at once when no errands run. Otherwise the tracked villager's errand, if any, is
        // told that a player started tracking it.
        if (ERRANDS.isEmpty() || !(event.getTarget() instanceof Villager v)
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Errand e = ERRANDS.get(v.m_20148_());
        if (e != null) e.seen(player, v);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clear();
    }

    /**
     * All state is static, so this reset keeps fights, errands and trade records from carrying
     * into the next server started in the same process.
     */
    public static void clear() {
        FIGHTS.clear();
        BASE_FIGHTS.clear();
        DOG_FIGHTS.clear();
        ERRANDS.clear();
        PENDING.clear();
        ticking = false;
        robin = 0;
        FarmerRun.clear();
        ClericCare.clear();
        SmithFight.clear();
        Librarians.clear();
        Masons.clear();
        WallGuard.clear();
        Fletchers.clear();
        Smiths.clear();
        FoodRuns.clear();
        BellRingers.clear();
        BaseAlarm.clear();
        Shepherds.clear();
        MortarCrews.clear();
    }

    /** One villager's job, stepped until it is done or runs out of time. */
    abstract static class Errand {

        /**
         * The villager is kept by UUID rather than by entity, so it is looked up again on each
         * step.
         */
        final UUID villager;
        /**
         * Last game time at which the errand may still step.
         */
        final long until;

        Errand(Villager v, long until) {
            this.villager = v.m_20148_();
            this.until = until;
        }

        /**
         * Returns true when the errand has finished; it is then removed and end runs after the
         * pass.
         */
        abstract boolean step(ServerLevel level, Villager v, long now);

        /** Called when the errand runs out of time. */
        void timeUp(ServerLevel level, Villager v, long now) {
        }

        /**
         * v is null when the villager could not be found. Otherwise its walk target memory is
         * erased so it stops heading to the errand's goal.
         */
        void end(ServerLevel level, @Nullable Villager v) {
            if (v != null) {
                v.m_6274_().m_21936_(MemoryModuleType.f_26370_);
            }
        }

        /** Called when a player starts tracking the villager. */
        void seen(ServerPlayer player, Villager v) {
        }
    }
}
