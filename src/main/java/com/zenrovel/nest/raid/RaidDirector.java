package com.zenrovel.nest.raid;

import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.Burrowing;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.defence.Librarians;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.Loot;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.LavaWatch;
import com.zenrovel.event.ModDays;
import com.zenrovel.merc.MercRaids;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.Sappers;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestClock;
import com.zenrovel.nest.NestEvents;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.ai.HaulGoal;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.farm.Stable;
import com.zenrovel.nest.farm.TrophyRoom;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.hq.Dossiers;
import com.zenrovel.nest.hq.Hq;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.NestScribe;
import com.zenrovel.nest.village.Freed;
import com.zenrovel.nest.village.VillageRaid;
import com.zenrovel.nest.village.VillageRaids;
import com.zenrovel.reward.ModAdvancements;
import com.zenrovel.warrior.BreachFinder;
import com.zenrovel.warrior.CaptainOrders;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.Warband;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A nest's raids on players' bases: it picks a target in the evening window, musters a party
 * from whoever is home, marches them by game time, drives a camp and an assault, and walks
 * everything home.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class RaidDirector {

    /** Ticks between target checks of a nest without a raid. */
    public static final int CHECK_EVERY = 200;
    /** Ticks after departure past which a raid is given up. */
    public static final long STALE = 36000L;
    /** How long a camp waits for absent owners, and the camp search timeout. */
    public static final long CAMP_WAIT = 1200L;
    /** How long a retreat waits for its live raiders before heading home. */
    public static final long RETREAT_TIMEOUT = 1200L;
    /** After a start, offline owners do not end a raid for this long. */
    public static final long RESTART_GRACE = 1200L;

    /**
     * This is the minimum delay before a normal march leaves, and also the wait of a day's first
     * small party.
     */
    public static final int GATHER = 200;
    /**
     * The normal departure adds a random 0 to 400 ticks on top of GATHER.
     */
    public static final int GATHER_SPREAD = 400;
    /**
     * A fast march reaches its camp this many ticks after the muster.
     */
    public static final long FAST_MARCH = 100L;
    public static final double MUSTER_RANGE = 64.0;
    /** Within this of a raid's target, another base is locked for other nests. */
    public static final double RAID_RANGE = 96.0;
    public static final double LOCK_RANGE = 96.0;
    /** Ticks between the two horn blasts of a retreat. */
    public static final int HORN_GAP = 40;
    public static final float HORN_VOLUME = 4.0f;
    public static final float HORN_PITCH = 0.5f;
    /** Ticks between sweeps of stale raider jobs. */
    public static final int SWEEP_EVERY = 600;
    /** Ticks between re-zonings of a raid's target. */
    public static final int ZONE_EVERY = 600;
    /** Ticks between camp site searches. */
    public static final long SEARCH_EVERY = 100L;
    public static final long CAMP_SEARCH = 1200L;
    public static final long INTEREST_EVERY = 100L;
    /**
     * A raider hurt by a player within this many ticks spots the defenders.
     */
    public static final int SPOTTED_HURT = 100;
    /**
     * The owner sought as the objective must be within the target's extent plus this.
     */
    public static final double OBJECTIVE_MARGIN = 16.0;
    /**
     * A broken block within the target's extent plus this makes the breach.
     */
    public static final double BREACH_MARGIN = 8.0;

    /** Within this of a standing camp nobody sleeps. */
    public static final double SLEEP_RANGE = 48.0;
    /** Players within this of the target hear that the raid was repelled. */
    public static final double REPELLED_RANGE = 64.0;
    /**
     * CLEAR_RANGE and CLEAR_MARGIN set the clear radius: the larger of this and the extent plus
     * the margin.
     */
    public static final double CLEAR_RANGE = 32.0;
    public static final double CLEAR_MARGIN = 16.0;
    /** Most broken blocks remembered per raid. */
    public static final int MAX_BROKEN = 4096;
    /** Ticks per block of a paper walk. */
    public static final double TPB = 16.0;

    /** How close the wagon's horse must be to the nest to count as home. */
    public static final double TRAIN_HOME = 3.0;
    /** A wagon at home ends its raid only with no player this close. */
    public static final double HOME_CLEAR = 32.0;
    /** Ticks a hot nest waits for a wagon to be unloaded before unloading it into the stable. */
    public static final long UNLOAD_TIME = 600L;
    /** Ticks past its expected walk a wagon on its way home may take before the raid ends. */
    public static final long RETURN_GRACE = 1200L;
    /** Ticks a stranded wagon is waited for before the raid ends. */
    public static final long STRANDED_WAIT = 24000L;

    /**
     * Reasons a nest did not raid. They are recorded with the day in raidWhy and raidWhyDay.
     */
    public static final String WHY_WINDOW = "window";
    public static final String WHY_OFF = "off";
    public static final String WHY_STAGE = "stage";
    public static final String WHY_SCHEDULE = "schedule";
    public static final String WHY_CONCURRENT = "concurrent";
    public static final String WHY_TARGET = "target";
    public static final String WHY_OWNER = "owner";
    public static final String WHY_SHARED = "shared";
    public static final String WHY_LOCKED = "locked";
    public static final String WHY_FAR = "far";
    public static final String WHY_PARTY = "party";
    public static final String WHY_TREASURY = "treasury";
    public static final String WHY_RAIDED = "raided";
    public static final String WHY_VILLAGE = "village";

    private RaidDirector() {}

    /** Set while the server is stopping. */
    public static boolean stopping;
    /**
     * This counts the horn blasts played since the last reset.
     */
    public static int hornsPlayed;
    /**
     * There is at most one view per nest id, holding the transient state of its current raid.
     */
    private static final Map<Integer, RaidView> VIEWS = new HashMap<>();
    private static int generation = 1;
    private static int builtIn;
    private static long startedAt = Long.MIN_VALUE / 2;
    /**
     * This is bumped on every login and logout, and it feeds the zone key.
     */
    private static int logins;
    /**
     * Per nest, the day and the tick a too small party was first found, so it waits once for
     * more raiders before going with what it has.
     */
    private static final Map<Integer, long[]> SMALL = new HashMap<>();

    /**
     * Advance or start this nest's raid, whichever applies. Returns whether anything changed.
     */
    public static boolean tick(ServerLevel level, Nest n, long t, boolean peaceful) {
        // generation is bumped by reset() and nestsOff(), and both set builtIn to 0. The first
        // tick after either one rebuilds the views from the banks and restarts the RESTART_GRACE
        // clock.
        if (builtIn != generation) rebuild(level, t);
        NestBank bank = NestManager.bank(level, n);
        // This is true only on a nest's first tick in this generation, that is, after a server
        // start or after nests were turned back on.
        boolean first = n.raidGen != generation;
        n.raidGen = generation;
        boolean dirty = false;

        Raid r = bank.raid;
        // a raid still walking home from an earlier night makes way for a Blood Moon raid
        if (r != null && (!first || !staleDay(level, r)) && endsAtTheMoon(level, r)) {
            ZenroVel.LOGGER.info(
                    "Nest {} raid {} of day {}: finished now (its cart {}), a Blood Moon raid may go tonight",
                    n.id, r.id, r.day, r.cart.state);
            finish(level, n, r, r.end != null ? r.end : RaidEnd.ADMIN, t);
            dirty = true;
            // Re-read the raid because finish() clears bank.raid. If finish() bailed out because
            // the raid was no longer the nest's, r keeps its value.
            r = bank.raid;
        }
        n.raidOut = r != null;
        // the first tick of a generation ends a raid whose day has passed
        if (r != null && first && staleDay(level, r)) {
            finish(level, n, r, RaidEnd.STALE, t);
            dirty = true;
        } else if (r != null) {
            dirty = step(level, n, t, peaceful);
        } else if (SZConfig.raidsEnabled()) {
            long tod = NestClock.tod(level);
            long day = day(level);
            if (SZConfig.testRaidAnyTime || (tod >= RaidPlanner.WINDOW_FROM && tod < RaidPlanner.WINDOW_TO)) {
                // Adding the nest id staggers the checks, so each nest checks every CHECK_EVERY
                // ticks at its own phase rather than all nests on the same tick.
                if (SZConfig.testRaidAnyTime || (t + n.id) % CHECK_EVERY == 0) {
                    dirty = check(level, n, t) != null;
                }
            } else if (tod >= RaidPlanner.WINDOW_TO && n.raidWhyDay == day
                    && n.memory.decided != day) {
                // the window has closed: tonight is decided
                n.memory.decided = day;
                dirty = true;
            }
        }
        // Same stagger as the check: the sweep and the overflow retry run every SWEEP_EVERY ticks
        // per nest. The overflow retry is skipped for a cold nest.
        if ((t + n.id) % SWEEP_EVERY == 0) {
            dirty |= sweep(level, n);
            if (n.temp != NestTemp.COLD && RaidLoot.retryOverflow(level, n) > 0) dirty = true;
        }
        return dirty;
    }

    /**
     * Rebuild the views from the banks once per generation, keeping a view already made for the
     * same raid.
     */
    private static void rebuild(ServerLevel level, long t) {
        // Keep the old views so that a raid with the same id keeps its transient state: the horn,
        // the breach, the zone and the camp search timers.
        Map<Integer, RaidView> made = new HashMap<>(VIEWS);
        VIEWS.clear();
        for (Nest n : NestManager.nests(level)) {
            Raid r = n.isAlive() && !n.dissolved ? NestManager.bank(level, n).raid : null;
            if (r == null) continue;
            RaidView view = made.get(n.id);
            VIEWS.put(n.id, view != null && view.raidId == r.id ? view : RaidView.of(n.id, r));
        }
        builtIn = generation;
        // startedAt marks the start of this generation for RESTART_GRACE. It begins at
        // Long.MIN_VALUE / 2, so now - startedAt is huge without overflowing, and there is no
        // grace before the first rebuild.
        startedAt = t;
    }

    /**
     * Whether a raid from an earlier day, walking home without its wagon out, ends now so that a
     * Blood Moon raid may go in tonight's window.
     */
    private static boolean endsAtTheMoon(ServerLevel level, Raid r) {
        if (r.stage != RaidStage.RETURN || r.day >= day(level)) return false;
        if (r.cart.state == Raid.CartState.OUT) return false;
        if (!SZConfig.raidsEnabled()) return false;
        long tod = NestClock.tod(level);
        if (tod < RaidPlanner.WINDOW_FROM || tod >= RaidPlanner.WINDOW_TO) return false;
        return RaidPlanner.moonRules(moon(level), RaidSettings.current());
    }

    /**
     * Whether a raid's day has passed; a raid walking home may run into the next day.
     */
    private static boolean staleDay(ServerLevel level, Raid r) {
        long day = day(level);
        // For a raid of day 10, a RETURN is still current on day 11 and stale from day 12. Any
        // other stage is stale from day 11.
        return day != r.day && (r.stage != RaidStage.RETURN || day != r.day + 1);
    }

    /**
     * One check for one nest: start a raid, or record why not. Returns the started raid, if any.
     */
    @Nullable
    public static Raid check(ServerLevel level, Nest n, long now) {
        RaidSettings s = RaidSettings.current();
        ServerLevel overworld = level.m_7654_().m_129783_();
        long dayTime = ModDays.time(overworld);
        long day = dayTime / 24000L;
        // floorMod keeps the time of day in 0..23999 even if the mod time is negative.
        long tod = Math.floorMod(dayTime, 24000L);
        NestBank bank = NestManager.bank(overworld, n);

        // decided == day means tonight has already been settled, either by a raid that went or by
        // a refusal.
        if (!s.enabled() || bank.raid != null || n.memory.decided == day) return null;
        // a village raid that is out holds the nest
        if (bank.village != null) return waiting(n, day, WHY_VILLAGE);
        if (!(SZConfig.testRaidAnyTime
                || tod >= RaidPlanner.WINDOW_FROM && tod < RaidPlanner.WINDOW_TO)) return waiting(n, day, WHY_WINDOW);
        if (overworld.m_46791_() == Difficulty.PEACEFUL) return decided(level, n, day, WHY_OFF);
        if (!NestManager.griefing(overworld, n)) return decided(level, n, day, WHY_OFF);
        if (n.state != NestState.ACTIVE || n.dissolved || n.stage < s.minStage())
            return decided(level, n, day, WHY_STAGE);

        boolean moon = moon(overworld);
        if (!RaidPlanner.isRaidNight(day, n.memory.nextRaidDay, moon, s.onBloodMoon()))
            return decided(level, n, day, WHY_SCHEDULE);
        // The concurrency limit does not apply under the Blood Moon rules.
        if (!RaidPlanner.moonRules(moon, s) && active() >= s.maxConcurrent())
            return waiting(n, day, WHY_CONCURRENT);

        if (RaidScouting.forget(n, day) > 0) NestManager.data(level).m_77762_();
        // This is a one-element out parameter. choose() overwrites it with the last reason a
        // target was passed over. It stays WHY_TARGET when no target got past the first filters,
        // or when every target failed only the silent ones.
        String[] why = {WHY_TARGET};
        NestMemory.TargetMemory t = choose(overworld, n, day, tod, moon, s, why);
        if (t == null) return waiting(n, day, why[0]);

        RaidPlanner.LootMode mode =
                RaidPlanner.lootMode(moon, bank.wagon != null ? bank.wagon.valuableStacks() : 0);
        boolean loot = mode == RaidPlanner.LootMode.LOOT;
        Party party =
                party(overworld, n, bank, t, now, day, moon, loot, false, s);
        // The first small party found on a day is stored as {day, tick} and waits. Once GATHER
        // ticks have passed since then, the party is picked again with smallOk. The checks come
        // every CHECK_EVERY (200) ticks, the same as GATHER, so usually the next check is the one
        // that goes.
        if (RaidPlanner.small(party.pool, moon, s)) {
            long[] mark = SMALL.get(n.id);
            if (mark == null || mark[0] != day) {
                // the first small party of the day waits for more raiders
                SMALL.put(n.id, new long[] {day, now});
                return waiting(n, day, WHY_PARTY);
            }
            // after GATHER ticks it goes with what it has
            if (now - mark[1] < GATHER) return waiting(n, day, WHY_PARTY);
            party = party(overworld, n, bank, t, now, day, moon, loot, true, s);
        }
        // An empty party, even after the small-party wait, closes tonight.
        if (party.picks.isEmpty()) return decided(level, n, day, WHY_PARTY);
        // The loot mode is read before the party is picked, but NONE refuses only after the party
        // checks. This way a nest with no party reports WHY_PARTY rather than WHY_TREASURY.
        if (mode == RaidPlanner.LootMode.NONE) return decided(level, n, day, WHY_TREASURY);
        return muster(overworld, n, bank, t, party, loot, moon, false, false, now, s);
    }

    /** No raid tonight: record the reason and the decision. */
    @Nullable private static Raid decided(ServerLevel level, Nest n, long day, String why) {
        n.memory.decided = day;
        NestManager.data(level).m_77762_();
        return waiting(n, day, why);
    }

    @Nullable private static Raid waiting(Nest n, long day, String why) {
        n.raidWhy = why;
        n.raidWhyDay = day;
        return null;
    }

    /** The best ready target, with the reason recorded when there is none. */
    @Nullable
    private static NestMemory.TargetMemory choose(
            ServerLevel level, Nest n, long day, long tod, boolean moon, RaidSettings s,
            String[] why) {
        HomeRegistry homes = NestManager.data(level).homes;
        BlockPos from = from(n);
        record Choice(NestMemory.TargetMemory t, double score, double blocks) {}
        List<Choice> choices = new ArrayList<>();

        for (NestMemory.TargetMemory t : n.memory.targets) {
            if (!RaidPlanner.open(t, day, moon, s)) continue;
            // owners are refreshed once a day
            if (t.ownersDay != day) {
                refreshOwners(t, homes.ownersOf(t.pos), day);
                NestManager.data(level).m_77762_();
            }
            // an ownerless target, one out of range, or one a nearer nest can raid is skipped
            double toGate = horizontal(t.pos, n.gate());
            if (t.owners.isEmpty() || toGate > s.range()
                    || nearerNest(level, n, t.pos, toGate, RaidPlanner.moonRules(moon, s), day, s)) continue;
            // A lock is another nest's live raid, taken from VIEWS, near this target or after one
            // of its owners.
            if (locked(n, t.pos, t.owners)) {
                why[0] = WHY_LOCKED;
                continue;
            }
            double blocks = horizontal(from, t.pos);
            int extent = extent(t);
            double mid = RaidPlanner.campMid(extent, t.lessons, s);
            if (!RaidPlanner.feasible(tod, blocks, mid, s)) {
                why[0] = WHY_FAR;
                continue;
            }
            if (RaidRules.ownersHome(level, t.owners, t.pos, 64.0, null)
                    != RaidPlanner.OwnerState.HOME) {
                why[0] = WHY_OWNER;
                continue;
            }
            choices.add(new Choice(t, RaidPlanner.score(t, day), blocks));
        }
        // best score first, nearer first on a tie
        choices.sort(Comparator.comparingDouble((Choice c) -> -c.score).thenComparingDouble(c -> c.blocks));
        for (Choice c : choices) {
            if (!RaidRules.raidable(level, c.t, 64.0)) {
                why[0] = WHY_SHARED;
                continue;
            }
            // Only a loaded target where mob griefing is allowed is returned. An unloaded target
            // is passed over without being marked.
            if (NestAccess.loaded(level, c.t.pos) && griefingAt(level, c.t.pos)) {
                List<UUID> owners = homes.ownersOf(c.t.pos);
                // The owners are refreshed again just before the target is returned. An empty
                // registry answer keeps the owners already stored.
                if (!owners.isEmpty()) refreshOwners(c.t, owners, day);
                return c.t;
            }
            if (NestAccess.loaded(level, c.t.pos)) {
                // This holds only for a loaded target. The command start() marks it the same way.
                c.t.protectedUntil = day + 1; // griefing is denied there; try again tomorrow
                NestManager.data(level).m_77762_();
            }
        }
        return null;
    }

    /** Keeps at most four owners of a target, stamped with the day. */
    private static void refreshOwners(NestMemory.TargetMemory t, List<UUID> owners, long day) {
        t.owners.clear();
        // The owners are kept in the order the home registry returns them, and only the first four
        // are kept.
        t.owners.addAll(owners.subList(0, Math.min(NestMemory.TargetMemory.MAX_OWNERS, owners.size())));
        t.ownersDay = day;
    }

    /** Whether mob griefing is allowed at the target, asked for a stand-in zombie standing there. */
    private static boolean griefingAt(ServerLevel level, BlockPos pos) {
        // The shared zombie is moved to the block centre so that the Forge mob griefing event,
        // which also consults the mobGriefing game rule, is asked about that spot.
        Zombie r = NestManager.phantom(level);
        r.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        return ForgeEventFactory.getMobGriefingEvent(level, r);
    }

    /** Whether another nest that can raid sits nearer the target. */
    private static boolean nearerNest(ServerLevel level, Nest n, BlockPos pos, double distance, boolean moon, long day, RaidSettings s) {
        for (Nest other : NestManager.nests(level)) {
            if (other == n || !canRaid(other, s)
                    || horizontal(pos, other.gate()) >= distance) continue;
            // under the Blood Moon rules only a nest still free tonight counts
            if (moon && !freeTonight(level, other, day)) continue;
            return true;
        }
        return false;
    }

    /** Whether a nest has neither a raid out nor a decision or small party tonight. */
    private static boolean freeTonight(ServerLevel level, Nest other, long day) {
        // A small-party mark from today also counts as busy, because that nest is still gathering
        // for tonight.
        long[] small = SMALL.get(other.id);
        return NestManager.bank(level, other).raid == null && other.memory.decided != day
                && (small == null || small[0] != day);
    }

    /** Whether a nest may raid at all under these settings. */
    public static boolean canRaid(Nest n, RaidSettings s) {
        return n.isAlive() && n.state == NestState.ACTIVE && !n.dissolved && n.stage >= s.minStage();
    }

    /**
     * Whether another nest's live raid is near this target or is after one of its owners.
     */
    private static boolean locked(Nest n, BlockPos pos, List<UUID> owners) {
        for (RaidView v : VIEWS.values()) {
            if (v.nestId == n.id) continue;
            // Any other nest's raid within RAID_RANGE of this target locks it, whatever the
            // owners.
            if (horizontal(pos, v.target) <= RAID_RANGE) return true;
            for (UUID owner : owners) {
                if (v.owners.contains(owner)) return true;
            }
        }
        return false;
    }

    /** How many raids are out that count against the concurrency limit. */
    public static int active() {
        int count = 0;
        for (RaidView v : VIEWS.values()) count += v.counts() ? 1 : 0;
        return count;
    }

    /** The size of the eligible pool and the picked party. */
    public record Party(int pool, List<RaidPlanner.Pick> picks) {}

    static Party party(
            ServerLevel level, Nest n, NestBank bank, NestMemory.TargetMemory t, long now,
            long day, boolean moon, boolean loot, boolean smallOk, RaidSettings s) {
        List<RaidPlanner.Candidate> all = new ArrayList<>();
        boolean lookout = false;
        // A lookout is noticed among live residents and sleepers alike. Only sleepers and virtual
        // residents can be picked, though.
        for (Nest.LiveEntry e : n.live) lookout |= e.job == Job.LOOKOUT;
        for (NestBank.Sleeper s2 : bank.sleepers) {
            lookout |= s2.job == Job.LOOKOUT;
            // A sleeper is a candidate only once it is available and not already on a raid.
            if (s2.availableAt <= now && s2.raid == 0)
                all.add(RaidPlanner.Candidate.sleeper(s2.uuid, s2.kind, s2.job, true, gear(s2.nbt)));
        }
        // Each virtual count becomes that many identical candidates. For example, 3 of a kind
        // gives 3 entries.
        for (var e : n.virtual.object2IntEntrySet())
            for (int i = 0; i < e.getIntValue(); i++)
                all.add(RaidPlanner.Candidate.virtual(e.getKey()));
        boolean holdButcher = NestLarder.ready(n, null) && !NestLarder.held(n, bank);
        List<RaidPlanner.Candidate> pool =
                RaidPlanner.pool(all, n.temp == NestTemp.HOT, lookout, holdButcher);
        boolean probe = RaidPlanner.isProbe(t, moon, s);
        int eligible = RaidPlanner.sized(pool);
        MercRaids.note(level, t);
        int size = RaidPlanner.partySize(eligible, moon, t.dangerEff(day), t.lessons, probe, smallOk, t.mercs, s);
        // The wagon is only planned here for the composition. muster() decides it again with the
        // same rule.
        boolean cart =
                loot && s.cart() && wagonAvailable(n, bank, day, s);
        boolean moonHelp = RaidPlanner.moonRules(moon, s) && s.bloodMoonHelp();
        // pool reports the eligible count even when the size is 0 and no one is picked.
        return new Party(
                eligible,
                size > 0
                        ? RaidPlanner.compose(
                        pool,
                        size,
                        partyLessons(level, t),
                        probe,
                        cart,
                        loot,
                        RaidPlanner.wingCount(size, moon, s),
                        n.stage,
                        moonHelp,
                        moon,
                        t.mercX,
                        s)
                        : List.of());
    }

    /**
     * Sends the nest's live Gramotey along with a raid that is not on its way home, if he is not
     * seen leaving his desk. Returns whether he joined.
     */
    public static boolean takeLiveScribe(ServerLevel level, Nest n, NestBank bank, Raid r) {
        // The scribe joins only from the muster through the assault, never during a retreat or on
        // the way home.
        if (!SZConfig.gramoteyEnabled() || !SZConfig.gramoteyWithRaids() || (r.stage != RaidStage.MUSTER
                && r.stage != RaidStage.MARCH
                && r.stage != RaidStage.CAMP
                && r.stage != RaidStage.ASSAULT)) return false;
        // one scribe per raid
        for (Raid.Member m : r.members) if (m.role() == RaidRole.SCRIBE) return false;
        for (Raid.Reserved k : r.reserve) if (k.role() == RaidRole.SCRIBE) return false;
        for (Nest.LiveEntry e : n.live) {
            if (e.job != Job.SCRIBE || !NestScribe.isScribe(e.kind)) continue;
            // The first scribe entry decides: if he is missing or dead, the search ends rather
            // than moving on to another entry.
            if (!(level.m_8791_(e.uuid) instanceof Mob m) || !m.m_6084_()) return false;
            NestLink link = NestPopulation.linkOf(m, n.id);
            if (link == null || link.raid != 0) return false;
            // he stays if he is ticking and watched
            if (NestAccess.entityTicking(level, m.m_20183_())
                    && RaidBodies.watched(level, m.m_20182_(), SZConfig.nestOutOfSight(), null, true)) return false;
            UUID id = m.m_20148_();
            // He is put on the roster only after banking him for the raid has succeeded. r.size
            // grows with him, so losses are counted against the larger party.
            if (!NestPopulation.bankRaider(level, n, m, r.id, r.hold)) return false;
            r.members.add(new Raid.Member(id, RaidRole.SCRIBE));
            r.size++;
            // This never goes below zero.
            n.liveLoaded = Math.max(0, n.liveLoaded - 1);
            n.jobsDirty = true;
            bank.m_77762_();
            NestManager.data(level).m_77762_();
            ZenroVel.LOGGER.info("Nest {} raid {}: the Gramotey left his desk unseen and goes along", n.id, r.id);
            return true;
        }
        return false;
    }

    /**
     * The lessons the party marches with: the target's own, plus the lava lesson when there is a
     * lava base near the target.
     */
    public static int partyLessons(ServerLevel level, NestMemory.TargetMemory t) {
        // The lava bit is added only for this party. The target's stored lessons are left as they
        // are.
        return !Lesson.LAVA.in(t.lessons)
                && LavaWatch.lavaBaseNear(level.m_7654_().m_129783_(), t.pos, t.owners)
                ? t.lessons | Lesson.LAVA.bit
                : t.lessons;
    }

    /**
     * Marks the targets with a lava base near them, at most once a day each.
     *
     * @return whether any target was newly marked
     */
    public static boolean noteLavaBases(ServerLevel level, Nest n) {
        if (!SZConfig.waterCarrierEnabled() || n.memory.targets.isEmpty()) return false;
        ServerLevel overworld = level.m_7654_().m_129783_();
        long day = day(level);
        boolean changed = false;
        for (NestMemory.TargetMemory t : n.memory.targets) {
            // A target is stamped only when lava is found. A target without lava is probed again
            // on every call.
            if (t.lavaProbeDay == day) continue;
            if (LavaWatch.lavaBaseNear(overworld, t.pos, t.owners)) {
                t.lavaProbeDay = day;
                changed = true;
            }
        }
        return changed;
    }

    /** A saved mob's gear value: its held items and armour. */
    public static int gear(CompoundTag nbt) {
        int score = 0;
        // 10 is the NBT compound tag type, so only compound entries are read from each list.
        for (String key : new String[] {"HandItems", "ArmorItems"})
            for (Tag item : nbt.m_128437_(key, 10))
                score += Loot.value(ItemStack.m_41712_((CompoundTag) item));
        return score;
    }

    static boolean wagonAvailable(Nest n, NestBank bank, long day, RaidSettings s) {
        Wagon w = bank.wagon;
        // A wagon is available if there is none yet, if it was never lost, or if cartRebuildNights
        // days have passed since it was lost. For example, a wagon lost on day 5 with 3 nights is
        // available from day 8.
        return n.stage >= s.minStage()
                && (w == null || !w.everLost() || w.lostDay + s.cartRebuildNights() <= day);
    }

    // ---- the march ------------------------------------------------------

    private static Raid muster(
            ServerLevel level, Nest n, NestBank bank, NestMemory.TargetMemory t,
            Party party, boolean loot, boolean moon, boolean forced, boolean fast,
            long now, RaidSettings s) {
        long dayTime = ModDays.time(level);
        long day = dayTime / 24000L;
        long tod = Math.floorMod(dayTime, 24000L);
        // The seed comes from the plan and the day, so every raid this nest musters on the same
        // day draws the same sequence.
        RandomSource random = RaidPlanner.random(n.plan.seed(), day);

        Raid r = new Raid();
        r.id = n.memory.nextRaidId++;
        r.day = day;
        r.stage = RaidStage.MUSTER;
        r.since = now;
        r.moon = moon;
        r.forced = forced;
        r.probe = RaidPlanner.isProbe(t, moon, s);
        r.target = t.pos.m_7949_();
        r.extent = extent(t);
        // Like refreshOwners(), at most four owners are kept.
        r.owners.addAll(t.owners.subList(0, Math.min(Raid.MAX_OWNERS, t.owners.size())));
        r.from = from(n);
        r.camp = RaidPlanner.campPoint(r.from, r.target, RaidPlanner.campMid(r.extent, t.lessons, s));
        // a fast march leaves so that it reaches the camp FAST_MARCH ticks from now
        double leg = RaidPlanner.leg(Vec3.m_82539_(r.from), Vec3.m_82539_(r.camp));
        r.depart =
                fast ? now + FAST_MARCH - Math.round(leg * s.ticksPerBlock())
                        : now + GATHER + random.m_188503_(GATHER_SPREAD + 1);
        // the raiders are held until the next morning plus the walk to the target
        r.hold = now + Math.floorMod(23000L - tod, 24000L) + walk(r.from, r.target);
        r.lessons = t.lessons;
        r.loot = loot;
        r.lastProgress = now;

        int thieves = 0, collectors = 0, breakers = 0, heavies = 0, rekinded = 0;
        for (RaidPlanner.Pick pick : party.picks) {
            RaidPlanner.Candidate who = pick.who();
            if (who.isSleeper()) {
                NestBank.Sleeper sleeper = sleeper(bank, who.uuid());
                // A sleeper that is gone is skipped. It is not counted in r.size or in the role
                // tallies.
                if (sleeper == null) continue;
                sleeper.raid = r.id;
                sleeper.job = Job.RAIDER;
                sleeper.burrow = -1;
                sleeper.availableAt = r.hold;
                NestLink.restampSaved(sleeper.nbt, Job.RAIDER, r.id);
                n.wakeQueue.remove(sleeper.uuid);
                r.members.add(new Raid.Member(sleeper.uuid, pick.role()));
            } else {
                // Virtual residents leave the nest's count, and the kind's entry is removed once
                // it reaches zero.
                n.virtual.addTo(who.kind(), -1);
                if (n.virtual.getInt(who.kind()) <= 0) n.virtual.removeInt(who.kind());
                // a raider that goes as another kind comes home as the kind it was
                r.reserve.add(new Raid.Reserved(
                        pick.kind(), pick.role(), pick.becomes() != null ? who.kind() : null));
                // Picks that become the witch doctor kind named here are left out of the count of
                // plain zombies that went as another kind.
                rekinded += pick.becomes() != null && !"zenrovel:witch_doctor#-".equals(pick.becomes()) ? 1 : 0;
            }
            RaidPlanner.Kind kind = RaidPlanner.Kind.of(pick.kind());
            heavies += kind.is("brute") || kind.is("sapper") ? 1 : 0;
            thieves += pick.role() == RaidRole.THIEF ? 1 : 0;
            collectors += pick.role() == RaidRole.COLLECTOR ? 1 : 0;
            breakers += pick.role() == RaidRole.BREAKER ? 1 : 0;
        }
        // The size is fixed here, before the forge, larder, crows, wolves and mortar add to the
        // raid.
        r.size = r.members.size() + r.reserve.size();

        NestForge.armParty(n, bank, r);
        NestLarder.stew(level, n, bank, r);
        CrowDirector.joinRaid(n, r, t);
        RaidWolves.joinRaid(level, n, r, random);
        RaidMortar.joinRaid(level, n, bank, r, t, false);

        boolean cart = loot && s.cart() && wagonAvailable(n, bank, day, s);
        if (cart) {
            r.cart.state = Raid.CartState.PAPER;
            Wagon w = bank.wagon;
            // The wagon's saved cart moves to the raid, so the stable no longer holds it. stable()
            // puts it back if the wagon comes home on paper.
            if (w != null && w.nbt != null) {
                r.cart.nbt = w.nbt;
                w.nbt = null;
                w.has = false;
            }
            // the wagon shown at the nest goes with the raid
            if (w != null && w.show != null) {
                w.show = null;
                w.showGen++;
            }
            // Each raid that takes the wagon raises its generation. That generation is what a
            // stranding records.
            r.cart.gen += 1;
            r.cart.pos = r.from;
        }

        bank.raid = r;
        bank.m_77762_();
        NestMemory m = n.memory;
        m.lastRaidDay = day;
        m.decided = day;
        t.raids++;
        t.lastRaid = day;
        n.raidWhy = WHY_RAIDED;
        n.raidWhyDay = day;
        n.raidOut = true;
        n.jobsDirty = true;
        // The view is put in at once so that locked(), active() and nearerNest() for other nests
        // see this raid on the same tick.
        VIEWS.put(n.id, RaidView.of(n.id, r));
        NestLayout layout = NestManager.layoutCached(n);
        if (layout != null) NestPopulation.syncBurrows(level, n, layout);
        NestManager.data(level).m_77762_();

        NestEvents.onRaidStarted(n, r);
        Sappers.raidMustered(level, r.target, r.from, r.owners);
        Librarians.raidMustered(level, n, r);

        String heavy =
                rekinded > 0
                        ? ", " + rekinded + (rekinded == 1 ? " plain zombie went as a " : " plain zombies went as ")
                                + (n.stage >= 3 ? "Brute" : "Sapper") + (rekinded == 1 ? "" : "s")
                        : heavies == 0 ? ", no Brute or Sapper" : "";
        ZenroVel.LOGGER.info(
                "Nest {} musters raid {} on {} ({}): {} ({} thieves, {} collectors, {} breakers{}), cart: {}, moon: {}{}{}",
                n.id,
                r.id,
                pos(r.target),
                names(level.m_7654_(), r.owners),
                r.size,
                thieves,
                collectors,
                breakers,
                heavy,
                cart ? "yes" : "no",
                moon ? "yes" : "no",
                (r.wolves > 0 ? ", " + r.wolves + " rot wolves" : "") + (r.mortar != null ? ", a mortar" : ""),
                forced ? " (a command)" : "");
        return r;
    }

    // ---- driving ---------------------------------------------------------

    /** Drive this nest's raid, if any; start none. Returns whether anything changed. */
    public static boolean step(ServerLevel level, Nest n, long now) {
        // Peaceful is read from the overworld's difficulty, whatever level is passed.
        return step(level, n, now, level.m_7654_().m_129783_().m_46791_() == Difficulty.PEACEFUL);
    }

    private static boolean step(ServerLevel level, Nest n, long now, boolean peaceful) {
        NestBank bank = NestManager.bank(level, n);
        Raid r = bank.raid;
        n.raidOut = r != null;
        if (r == null) {
            // A nest without a raid drops its view, so it no longer locks targets or counts as
            // active.
            VIEWS.remove(n.id);
            n.raidLive = 0;
            return false;
        }

        RaidView view = view(n, r);
        // the second horn blast
        if (view.hornDue >= 0 && now >= view.hornDue) {
            blast(level, view.hornAt);
            view.hornDue = -1;
        }
        RaidSettings s = RaidSettings.current();
        if (!s.enabled()) {
            finish(level, n, r, RaidEnd.DISABLED, now);
            return true;
        }
        if (peaceful) {
            finish(level, n, r, RaidEnd.PEACEFUL, now, null, true);
            return true;
        }
        // This is measured from r.depart, which a fast march may have set in the past.
        if (now - r.depart > STALE) {
            finish(level, n, r, RaidEnd.STALE, now);
            return true;
        }

        // the raiders are bodies in the world only at the target
        if (r.stage == RaidStage.CAMP
                || r.stage == RaidStage.ASSAULT
                || r.stage == RaidStage.RETREAT) {
            RaidBodies.prune(level, r);
            RaidBodies.toPaper(level, n, r, 4, null, false);
            n.raidLive = RaidBodies.live(level, r).size();
            rezone(level, r, view, now, null, false);
            RaidWolves.raidStep(level, n, r);
            RaidMortar.raidStep(level, n, r);
        } else n.raidLive = 0;
        takeLiveScribe(level, n, bank, r);
        // The wagon is followed from the camp on, including the walk home.
        if (r.stage == RaidStage.CAMP
                || r.stage == RaidStage.ASSAULT
                || r.stage == RaidStage.RETREAT
                || r.stage == RaidStage.RETURN) {
            train(level, n, r, view);
        }

        // run the stage machine until the stage settles
        RaidStage before = r.stage;
        // The loop is bounded by the number of stages, so one tick makes at most that many
        // transitions. It stops as soon as a stage holds or the raid is no longer the bank's.
        for (int i = 0; i < RaidStage.values().length && bank.raid == r; i++) {
            RaidStage was = r.stage;
            stage(level, n, bank, r, view, now, s);
            if (r.stage == was) break;
        }
        if (bank.raid == r && (r.stage == RaidStage.RETREAT || r.stage == RaidStage.RETURN)) tellIfClear(level, r, view);
        if (bank.raid == r) bank.m_77762_();
        // The bank is marked dirty every step. The return value reports only an ended raid or a
        // changed stage.
        return bank.raid != r || r.stage != before;
    }

    /**
     * Tells the players the raid was repelled once it has lost half its party and no raider is
     * left near the target.
     */
    private static void tellIfClear(ServerLevel level, Raid r, RaidView view) {
        // The view flag is set even with messages off, when r.told stays false, so this view tells
        // at most once.
        if (!r.told && !view.clearTold && RaidPlanner.halfLost(r.lost, r.size) && clearOfBase(level, r)) {
            view.clearTold = true;
            repelled(level, r);
        }
    }

    /**
     * Whether no live raider, nor the wagon or its horse, stands within {@link #clearRange} of the
     * target.
     */
    public static boolean clearOfBase(ServerLevel level, Raid r) {
        double range = clearRange(r);
        double sq = range * range;
        for (Mob mob : RaidBodies.live(level, r))
            if (HomeRegistry.horizontalSq(mob.m_20185_(), mob.m_20189_(), r.target) <= sq) return false;
        CartHorse horse = RaidBodies.train(level, r);
        if (horse != null) {
            RaidCart cart = horse.cart();
            if (HomeRegistry.horizontalSq(horse.m_20185_(), horse.m_20189_(), r.target) <= sq
                    || cart != null && HomeRegistry.horizontalSq(cart.m_20185_(), cart.m_20189_(), r.target) <= sq)
                return false;
        }
        return true;
    }

    /** How far from the target the raiders must be for the base to count as clear. */
    public static double clearRange(Raid r) {
        // For example, an extent of 10 gives 32 and an extent of 20 gives 36.
        return Math.max(CLEAR_RANGE, r.extent + CLEAR_MARGIN);
    }

    // ---- the stage machine -------------------------------------------------

    private static void stage(ServerLevel level, Nest n, NestBank bank, Raid r, RaidView view, long now, RaidSettings s) {
        long tod = NestClock.tod(level);
        // Night runs from 12000 to 21799. Outside it, raids not yet at the assault end as DAWN.
        boolean night = tod >= 12000L && tod < 21800L;
        switch (r.stage) {
            case MUSTER -> {
                if (!night) finish(level, n, r, RaidEnd.DAWN, now);
                else if (now >= r.depart) to(r, view, RaidStage.MARCH, now);
            }
            case MARCH -> {
                if (!night) {
                    finish(level, n, r, RaidEnd.DAWN, now);
                    return;
                }
                if (RaidPlanner.arrived(
                        Vec3.m_82539_(r.from),
                        Vec3.m_82539_(r.camp),
                        r.depart,
                        now,
                        s.ticksPerBlock())) {
                    to(r, view, RaidStage.CAMP, now);
                    // The zone is read on arrival so that the camp sees homeNow on its first tick.
                    rezone(level, r, view, now, null, false);
                }
            }
            case CAMP -> camp(level, n, r, view, now, night);
            case ASSAULT -> {
                Mercenary.noteBaseFight(r.target, now);
                assault(level, n, r, view, now, tod, s);
            }
            case RETREAT -> {
                // the wagon leaves once nobody carries loot, or after a while regardless
                List<Mob> live = RaidBodies.live(level, r);
                // The wagon may leave after 400 ticks of retreat, or earlier once no thief or
                // collector carries loot.
                view.trainGo = now - r.since >= HaulGoal.RETREAT_WAIT || live.stream().noneMatch(RaidDirector::carrying);
                // The retreat waits while raiders are still live, up to RETREAT_TIMEOUT.
                if (!live.isEmpty() && now - r.since < RETREAT_TIMEOUT) return;
                boolean train = r.cart.state == Raid.CartState.PAPER
                        || r.cart.state == Raid.CartState.OUT
                        || r.cart.state == Raid.CartState.STRANDED;
                // without a wagon, wait for the second horn blast
                if (!train && view.hornDue >= 0) return;
                for (Mob mob : live) RaidBodies.release(level, n, r, mob);
                // The sleepers are due home after the walk from the camp. The reserve is cleared,
                // so the later finish() does not add it to the nest again.
                membersHome(level, n, bank, r, now + walk(r.camp, r.from));
                if (train) {
                    // a wagon that has been in the world walks home from where it is
                    boolean minted = r.cart.state != Raid.CartState.PAPER || r.cart.nbt != null;
                    to(r, view, RaidStage.RETURN, now);
                    r.back = now;
                    r.backFrom = minted ? r.cart.pos : r.camp;
                    r.cart.pos = r.backFrom;
                } else {
                    // Without a wagon, the raid ends as soon as the retreat is done.
                    finish(level, n, r, r.end != null ? r.end : RaidEnd.ADMIN, now);
                }
            }
            case RETURN -> home(level, n, r, view, now, s);
        }
    }

    /** Whether a raider is a thief or collector carrying loot. */
    private static boolean carrying(Mob mob) {
        NestLink link = RaidRules.raiderLink(mob);
        return link != null
                && (link.raidRole == RaidRole.THIEF || link.raidRole == RaidRole.COLLECTOR)
                && mob instanceof SpecialZombie carrier
                && carrier.carriesLoot();
    }

    /** The wagon's way home; the raid ends when the wagon is home or given up. */
    private static void home(ServerLevel level, Nest n, Raid r, RaidView view, long now, RaidSettings s) {
        RaidEnd end = r.end != null ? r.end : RaidEnd.ADMIN;
        switch (r.cart.state) {
            case OUT -> {
                CartHorse horse = RaidBodies.train(level, r);
                RaidCart cart = horse != null ? horse.cart() : null;
                // While the horse or cart is not loaded, the wagon is neither timed out nor
                // finished.
                if (horse == null || cart == null) return;
                if (horizontal(horse.m_20183_(), r.from) <= TRAIN_HOME) {
                    // a hot nest waits a while for the wagon to be unloaded, then unloads it into the stable
                    if (n.temp == NestTemp.HOT && !view.unloaded) {
                        if (view.unloadAt < 0) view.unloadAt = now;
                        if (cart.m_219956_() || now - view.unloadAt >= UNLOAD_TIME) {
                            RaidLoot.cartIntoStable(level, n, r, cart);
                            view.unloaded = true;
                        }
                        // Each tick before the unload only waits. The next tick after it goes on
                        // to the player check.
                        return;
                    }
                    // At home, the raid ends only with no player within HOME_CLEAR. There is no
                    // timeout while a player stays.
                    if (!NestManager.playerWithin(level, horse.m_20182_(), HOME_CLEAR, true)) finish(level, n, r, end, now);
                    return;
                }
                // A wagon that has not reached home times out after its expected walk from
                // backFrom plus RETURN_GRACE.
                if (now > r.back + walk(r.backFrom, r.from) + RETURN_GRACE) finish(level, n, r, end, now);
            }
            case PAPER -> {
                // a paper wagon with a saved cart is brought into the world where a player can see it
                BlockPos at = paperPos(r, now, s);
                if (r.cart.nbt != null && now >= view.trainRetry && RaidBodies.visible(level, at, null)
                        && !RaidBodies.popIn(level, at)) {
                    RaidSpots.TrainSpot spot = RaidSpots.trainAt(level, at, RaidSpots.facing(at, r.from), false, true);
                    if (spot != null && RaidBodies.cartOut(level, n, r, spot)) {
                        r.back = now;
                        r.backFrom = r.cart.pos;
                        return;
                    }
                    // A failed spawn is retried no sooner than 100 ticks later.
                    view.trainRetry = Math.max(view.trainRetry, now + 100L);
                }
                // A paper wagon is home once its walk time has passed, whether or not it was ever
                // spawned.
                if (now >= r.back + walk(r.backFrom, r.from)) finish(level, n, r, end, now);
            }
            case STRANDED -> {
                if (now - r.cart.since >= STRANDED_WAIT) finish(level, n, r, end, now);
            }
            // A raid with no wagon or a lost wagon ends at once.
            default -> finish(level, n, r, end, now);
        }
    }

    /** Follows the wagon in the world: back from stranded, still out, stranded or lost. */
    private static void train(ServerLevel level, Nest n, Raid r, RaidView view) {
        // A stranded wagon found again is out once more before the checks below.
        CartHorse back = RaidBodies.strandedBack(level, r);
        if (back != null) {
            r.cart.state = Raid.CartState.OUT;
            view.update(r);
            ZenroVel.LOGGER.info(
                    "Nest {} raid {}: its stranded wagon is back at {} {} {}",
                    n.id, r.id, back.m_146903_(), back.m_146904_(), back.m_146907_());
        }
        if (r.cart.state != Raid.CartState.OUT) {
            view.cartAt = null;
            view.cartSlots = -1;
            return;
        }
        CartHorse horse = RaidBodies.train(level, r);
        RaidCart cart = horse != null ? horse.cart() : null;
        if (horse != null && cart != null) {
            r.cart.pos = horse.m_20183_();
            view.cartAt = cart.m_20182_();
            view.cartSlots = cart.used();
            RaidBodies.trainToPaper(level, n, r, null, false);
            return;
        }
        view.cartAt = null;
        view.cartSlots = -1;
        // If no horse is in the world, the wagon is stranded at its last position. If a horse
        // exists without its cart, the wagon is lost.
        if (RaidBodies.horseInWorld(level, r) == null) {
            RaidBodies.strand(level, n, r, r.cart.pos, "not in the world any more");
            return;
        }
        r.cart.state = Raid.CartState.LOST;
        r.cart.horse = null;
        view.update(r);
        ZenroVel.LOGGER.info("Nest {} raid {}: its wagon is gone (lost)", n.id, r.id);
    }

    private static void camp(ServerLevel level, Nest n, Raid r, RaidView view, long now, boolean night) {
        if (!night) {
            finish(level, n, r, RaidEnd.DAWN, now);
            return;
        }
        if (!view.homeNow) {
            // awaySince is kept across ticks, so CAMP_WAIT counts the whole time the owners have
            // been away.
            if (r.awaySince < 0) r.awaySince = now;
            boolean offline =
                    RaidRules.ownersHome(level, r.owners, r.target, 96.0, null)
                            == RaidPlanner.OwnerState.OFFLINE;
            // offline owners end the camp at once, except right after a start
            if (offline && now - startedAt >= RESTART_GRACE) finish(level, n, r, RaidEnd.OWNER_OFFLINE, now);
            else if (now - r.awaySince >= CAMP_WAIT) finish(level, n, r, offline ? RaidEnd.OWNER_OFFLINE : RaidEnd.OWNER_AWAY, now);
            return;
        }
        r.awaySince = -1;
        // search for a camp site, counted from the arrival, within the timeout
        if (!r.campSet) {
            long timeout = SZConfig.testRaidCampTimeout >= 0 ? SZConfig.testRaidCampTimeout : CAMP_WAIT;
            if (r.campAt < 0) r.campAt = now;
            // The camp gives up after the timeout counted from the first search, or after twice
            // the timeout since entering the camp stage. With 1200, that is 1200 and 2400 ticks.
            if (now - r.campAt >= timeout || now - r.since >= 2L * timeout) {
                ZenroVel.LOGGER.info(
                        "Nest {} raid {}: no camp near {} {} (lit all round, or the simulation distance is too small)",
                        n.id, r.id, r.target.m_123341_(), r.target.m_123343_());
                finish(level, n, r, RaidEnd.NO_CAMP, now);
                return;
            }
            if (now >= view.nextSearch) {
                view.nextSearch = now + SEARCH_EVERY;
                // The search is passed the number of SEARCH_EVERY rounds made so far.
                BlockPos found = RaidSpots.camp(level, r, (int) ((now - r.campAt) / SEARCH_EVERY));
                if (found != null) {
                    r.camp = found;
                    r.campSet = true;
                    // campAt is restarted at the found site, so the assault delay counts from here
                    // while no raider is out.
                    r.campAt = now;
                    view.update(r);
                }
            }
            return;
        }
        // the assault starts a while after the first raider is out, or at once when spotted
        long creep = r.firstOut >= 0 ? r.firstOut : r.campAt;
        // The assault starts 300 ticks after the first raider is out (or after the camp was set),
        // or at once when spotted.
        if (now - creep >= RaidPlanner.CREEP || spotted(level, r)) to(r, view, RaidStage.ASSAULT, now);
    }

    /** Whether a raider targets a real survival player or was just hurt by a player. */
    private static boolean spotted(ServerLevel level, Raid r) {
        for (Mob mob : RaidBodies.live(level, r))
            if (mob.m_5448_() instanceof Player p
                            && NestManager.isRealPlayer(p)
                            && !p.m_7500_()
                    || mob.m_21188_() instanceof Player && mob.f_19797_ - mob.m_21213_() < SPOTTED_HURT)
                return true;
        return false;
    }

    private static void assault(
            ServerLevel level, Nest n, Raid r, RaidView view, long now, long tod, RaidSettings s) {
        CrowDirector.raidStep(level, n, r, now);

        // to() sets nextInterest to the assault's first tick, so the first pass runs at once and
        // then every INTEREST_EVERY ticks.
        if (now >= view.nextInterest) {
            view.nextInterest = now + INTEREST_EVERY;
            interests(level, r, view, now);
            breachPoint(level, r, view);
        }

        RaidPlanner.OwnerState owners =
                RaidRules.ownersHome(level, r.owners, r.target, 96.0, null);
        // offline owners are read as away right after a start
        boolean grace = owners == RaidPlanner.OwnerState.OFFLINE && now - startedAt < RESTART_GRACE;
        // Owners who are home but whose zone is not raidable are passed on as a separate fact and
        // still count as away.
        boolean disc = owners == RaidPlanner.OwnerState.HOME && view.homeNow;
        if (disc) r.awaySince = -1;
        else if (r.awaySince < 0) r.awaySince = now;
        // For example, owners away since tick 5000, checked at 5600 outside the grace, give 600.
        long away = r.awaySince >= 0 && !grace ? now - r.awaySince : 0;
        boolean withCart = r.cart.state != Raid.CartState.NONE && r.cart.state != Raid.CartState.LOST;
        RaidPlanner.RaidFacts facts = new RaidPlanner.RaidFacts(
                tod,
                day(level) != r.day,
                r.taken,
                view.cartSlots,
                view.handOverFailed,
                r.load.size(),
                withCart,
                r.lost,
                r.size,
                grace ? RaidPlanner.OwnerState.AWAY : owners,
                owners == RaidPlanner.OwnerState.HOME && !disc,
                away,
                now - r.lastProgress,
                now - r.depart,
                false,
                s.stall(),
                RaidPlanner.moonRules(r.moon, s),
                r.members.isEmpty() && r.reserve.isEmpty());
        RaidEnd why = RaidPlanner.retreatReason(facts);
        if (why != null) retreat(level, n, r, why, now);
    }

    // ---- interests: the nearest owner, or the breach -------------------------

    /**
     * Calls the idle fighters, breakers, scouts and quenchers to the nearest owner near the
     * target, or to the target itself; breakers go to the breach point while there is no breach.
     */
    private static void interests(ServerLevel level, Raid r, RaidView view, long now) {
        Vec3 objective = Vec3.m_82539_(r.target);
        double best = Double.MAX_VALUE;
        double reach = r.extent + OBJECTIVE_MARGIN;
        for (UUID owner : r.owners) {
            if (level.m_7654_().m_129783_().m_46003_(owner) instanceof ServerPlayer p
                    && NestManager.isRealPlayer(p) && !p.m_7500_()) {
                double d = HomeRegistry.horizontalSq(p.m_20185_(), p.m_20189_(), r.target);
                // Only an owner within extent + OBJECTIVE_MARGIN of the target is chosen. Of
                // several, the nearest wins, compared on squared distances.
                if (d <= reach * reach && d < best) {
                    best = d;
                    objective = p.m_20182_();
                }
            }
        }
        for (Mob mob : RaidBodies.live(level, r)) {
            RaidRole role = RaidBodies.roleOf(r, mob.m_20148_());
            ZombieMind mind = ZombieMind.get(mob);
            // Only raiders with no target of their own are called. A special zombie is called only
            // if it answers calls.
            if (mind != null && mob.m_5448_() == null
                    && (role == RaidRole.FIGHTER || role == RaidRole.BREAKER
                            || role == RaidRole.SCOUT || role == RaidRole.QUENCHER)
                    && (!(mob instanceof SpecialZombie special) || special.answersCalls())) {
                // Breakers head two blocks inside the breach point until a breach is made. After
                // that they join the others.
                Vec3 at = role == RaidRole.BREAKER && view.breachAt != null && !view.breach
                        ? inside(r, view.breachAt) : objective;
                mind.offerInterest(ZombieMind.Interest.HORDE_CALL, at, 100.0F, true, now);
            }
        }
    }

    /** A point two blocks past the breach point towards the target. */
    static Vec3 inside(Raid r, BlockPos breachAt) {
        double dx = r.target.m_123341_() - breachAt.m_123341_();
        double dz = r.target.m_123343_() - breachAt.m_123343_();
        double length = Math.sqrt(dx * dx + dz * dz);
        Vec3 at = Vec3.m_82539_(breachAt);
        // For example, with the target 10 blocks east of the breach point, the result is 2 blocks
        // east of it. A near-zero length returns the breach point itself, which avoids dividing by
        // zero.
        return length < 1.0E-3 ? at : at.m_82520_(dx / length * 2.0, 0.0, dz / length * 2.0);
    }

    /** A raging captain drops the breach point and picks none while raging. */
    public static void captainRaging(Mob captain) {
        RaidView view = RaidRules.viewOf(captain);
        if (view != null) {
            view.breachAt = null;
            // Marking the scan done stops breachPoint() from picking a point while he rages.
            view.breachScanned = true;
        }
    }

    /** A calmed captain may pick a breach point again if he has none. */
    public static void captainCalm(Mob captain) {
        RaidView view = RaidRules.viewOf(captain);
        // A breach point already found is kept and not picked again.
        if (view != null && view.breachAt == null) view.breachScanned = false;
    }

    /**
     * The captain picks a breach point once, on the side of the target facing the camp, and
     * points the breakers at it.
     */
    private static void breachPoint(ServerLevel level, Raid r, RaidView view) {
        // The scan is marked done only once a calm captain is found, so a raid without one keeps
        // trying.
        if (view.breachScanned || view.zone == null || !SZConfig.warriorCaptain()) return;
        Mob captain = null;
        List<Mob> breakers = new ArrayList<>();
        for (Mob mob : RaidBodies.live(level, r)) {
            RaidRole role = mob.m_6084_() ? RaidBodies.roleOf(r, mob.m_20148_()) : null;
            if (role == RaidRole.CAPTAIN && captain == null && !CaptainRage.is(mob)) captain = mob;
            else if (role == RaidRole.BREAKER) breakers.add(mob);
        }
        if (captain == null) return;
        view.breachScanned = true;
        // This is the bearing from the target towards the camp, so the breach is sought on the
        // camp side.
        double bearing = Math.atan2(
                r.camp.m_123343_() - r.target.m_123343_(), r.camp.m_123341_() - r.target.m_123341_());
        r.breachAt = BreachFinder.find(
                BreachFinder.cells(level), r.target, r.extent, bearing, view.zone::breakable);
        // The scan is already marked done, so a failed search is not repeated.
        if (r.breachAt == null) return;
        view.breachAt = r.breachAt;
        r.breachKind = Dossiers.weakKind(level, r.breachAt);
        CaptainOrders.gesture(level, captain, Vec3.m_82512_(r.breachAt), breakers);
        ZenroVel.LOGGER.debug(
                "Nest {} raid {}: the captain picked the breach at {}", view.nestId, r.id, pos(r.breachAt));
    }

    /**
     * Re-reads the target's zone when forced, when the owners' states or the logins changed,
     * every {@link #ZONE_EVERY} ticks, or when the clock went back.
     */
    static void rezone(ServerLevel level, Raid r, RaidView view, long now, @Nullable UUID leaving, boolean force) {
        Map<UUID, RaidPlanner.OwnerState> states =
                RaidRules.states(level, r.target, r.owners, 96.0, leaving);
        int key = logins;
        // Logins and the owners' states are folded into one key, so any login, logout or state
        // change forces a new zone.
        for (UUID owner : r.owners) key = key * 31 + states.get(owner).ordinal();
        if (force
                || view.zone == null
                || key != view.zoneKey
                || now - view.zoneAt >= ZONE_EVERY
                || now < view.zoneAt) {
            view.zoneKey = key;
            view.zoneAt = now;
            view.zone = RaidRules.zone(level, r.target, r.extent, states, RaidSettings.current());
            view.homeNow =
                    SZConfig.testRaidOwnersHome != null
                            ? SZConfig.testRaidOwnersHome && !r.owners.isEmpty()
                            : RaidRules.raidable(view.zone);
        }
    }

    // ---- pulling out -----------------------------------------------------

    private static void retreat(ServerLevel level, Nest n, Raid r, RaidEnd why, long now) {
        // Only the first reason is kept. A later retreat or finish does not overwrite it.
        if (r.end == null) r.end = why;
        RaidView view = view(n, r);
        // The wagon's position is read before to() updates the view.
        Vec3 cart = view.cartAt;
        to(r, view, RaidStage.RETREAT, now);
        view.trainGo = false;
        // the horn sounds at the wagon if it is out, else at the camp
        BlockPos at = cart != null && r.cart.state == Raid.CartState.OUT
                ? BlockPos.m_274446_(cart) : r.camp;
        // In an unloaded spot there is no blast and no second blast is scheduled. A retreat
        // without a wagon then does not wait for the horn.
        if (NestAccess.loaded(level, at)) {
            blast(level, at);
            view.hornDue = now + HORN_GAP;
            view.hornAt = at;
        }
        NestManager.bank(level, n).m_77762_();
    }

    /**
     * Tells the players near the target that the raid was repelled, and grants them the
     * advancement. Only once per raid when messages are on.
     */
    public static void repelled(ServerLevel level, Raid r) {
        if (r.told) return;
        boolean tell = SZConfig.nestMessages();
        // With messages off, told stays false, so a later call runs again. The advancement is
        // granted either way.
        r.told = tell;
        for (ServerPlayer player : level.m_6907_())
            if (NestManager.isRealPlayer(player)
                    && HomeRegistry.horizontalSq(
                            player.m_20185_(), player.m_20189_(), r.target)
                    <= REPELLED_RANGE * REPELLED_RANGE) {
                if (tell)
                    player.m_5661_(Component.m_237115_("message.zenrovel.raid.repelled"), true);
                ModAdvancements.grant(player, "raid_repelled");
            }
    }

    private static void blast(ServerLevel level, BlockPos at) {
        if (!NestAccess.loaded(level, at)) return;
        level.m_5594_(
                null,
                at,
                SoundEvents.f_215702_.get(6).m_203334_(),
                SoundSource.HOSTILE,
                HORN_VOLUME,
                HORN_PITCH);
        hornsPlayed++;
    }

    private static void to(Raid r, RaidView view, RaidStage stage, long now) {
        r.stage = stage;
        r.since = now;
        if (stage == RaidStage.ASSAULT) {
            r.assaultAt = now;
            // Progress is reset so that a stall counts from the start of the assault.
            r.lastProgress = now;
            // the first interest pass runs at once
            view.nextInterest = now;
        }
        view.update(r);
    }

    /**
     * Ends a raid: the raiders go home on paper, the loot is unloaded, the wagon settled and the
     * lessons learned. Does nothing if the raid is no longer the nest's.
     */
    public static void finish(ServerLevel level, Nest n, Raid r, RaidEnd end, long now) {
        finish(level, n, r, end, now, null, false);
    }

    private static void finish(
            ServerLevel level, Nest n, Raid r, RaidEnd end, long now, @Nullable UUID leaving, boolean all) {
        NestBank bank = NestManager.bank(level, n);
        // Only the nest's current raid is finished, so repeated calls do nothing.
        if (bank.raid != r) return;
        if (r.end == null) r.end = end;

        // All raiders are put on paper first. Any still live after that are released.
        RaidBodies.toPaper(level, n, r, Integer.MAX_VALUE, leaving, all);
        for (Mob mob : RaidBodies.live(level, r)) RaidBodies.release(level, n, r, mob);
        n.raidLive = 0;
        // The wagon goes to paper. A cart still in the world is then captured with the raid's end
        // as the reason.
        RaidBodies.trainToPaper(level, n, r, leaving, true);
        CartHorse kept = RaidBodies.train(level, r);
        if (kept != null && kept.cart() != null)
            RaidBodies.capture(level, kept.cart(), "its raid ended");

        RaidSettings s = RaidSettings.current();
        long day = day(level);
        // the raiders are home after the walk from where their paper stands
        long home = now + walk(paperPos(r, now, s), r.from);
        membersHome(level, n, bank, r, home);
        CrowDirector.raidHome(level, n, r, home);
        RaidWolves.raidHome(level, n, r);
        RaidMortar.raidHome(level, n, r);
        // Stacks and items are counted before unload() empties the load.
        int stacks = r.load.size();
        int items = 0;
        for (ItemStack stack : r.load) items += stack.m_41613_();
        Chronicle.raid(level, n, r.owners, items, r.lost);
        r.delivered += RaidLoot.unload(level, n, r.load, home);
        // The wagon is settled after the loot is unloaded and before the lessons are learned.
        stable(bank, r, day);
        RaidOutcome outcome = RaidPlanner.outcome(r);
        // This may be null when no remembered target lies within 48 blocks of the raid's target.
        NestMemory.TargetMemory t = targetOf(n, r);
        RaidPlanner.learn(n.memory, t, r, outcome, r.day, RaidPlanner.random(n.plan.seed(), r.day), s);
        close(level, n, bank, r, outcome, stacks);
    }

    /** Logs the raid, tells its end and removes it from the nest. */
    private static void close(
            ServerLevel level, Nest n, NestBank bank,
            Raid r, RaidOutcome outcome, int stacks) {
        n.memory.log(new NestMemory.RaidLogEntry(
                r.id, r.day, r.target, outcome, r.end, r.size, r.lost, r.delivered));
        ZenroVel.LOGGER.info(
                "Nest {} raid {} on {} ({}): {}, {} out, {} lost, {} stacks worth {}, ended by {}",
                n.id,
                r.id,
                pos(r.target),
                names(level.m_7654_(), r.owners),
                outcome,
                r.size,
                r.lost,
                stacks,
                r.delivered,
                r.end);
        // A beaten raid tells and grants at its end, unless it was already told.
        if (outcome == RaidOutcome.BEATEN) repelled(level, r);
        NestEvents.onRaidEnded(n, r, outcome);
        // bank.raid is cleared after onRaidEnded, so listeners still see the raid as the nest's.
        bank.raid = null;
        bank.m_77762_();
        n.raidOut = false;
        n.raidLive = 0;
        VIEWS.remove(n.id);
        NestManager.data(level).m_77762_();
    }

    /** The raid's sleepers get their home jobs back and the reserved ones return to the nest. */
    private static void membersHome(
            ServerLevel level, Nest n, NestBank bank, Raid r, long at) {
        boolean changed = false;
        for (NestBank.Sleeper sleeper : bank.sleepers) {
            if (sleeper.raid != r.id) continue;
            Warband.cameHome(sleeper.nbt, sleeper.kind);
            sleeper.raid = 0;
            sleeper.job = homeJob(sleeper.kind);
            NestLink.restampSaved(sleeper.nbt, sleeper.job, 0);
            sleeper.availableAt = at;
            sleeper.burrow = -1;
            changed = true;
        }
        for (Raid.Reserved reserved : r.reserve) {
            n.virtual.addTo(reserved.homeKind(), 1);
            changed = true;
        }
        // Clearing the reserve makes a second call add nothing to the nest. This matters because a
        // retreat and the later finish both call this.
        r.reserve.clear();
        if (changed) {
            n.jobsDirty = true;
            bank.m_77762_();
            NestManager.data(level).m_77762_();
        }
    }

    /** Settle the wagon the raid took: a wagon left out is lost to the nest. */
    private static void stable(NestBank bank, Raid r, long day) {
        switch (r.cart.state) {
            case OUT, STRANDED, LOST -> {
                Wagon w = RaidLoot.wagon(bank);
                w.has = false;
                w.nbt = null;
                w.lostDay = day;
                // A lost wagon only records the day. A wagon out or stranded is also recorded as
                // stranded with its raid and generation.
                if (r.cart.state != Raid.CartState.LOST) w.strand(r.id, r.cart.gen);
            }
            case PAPER -> {
                if (r.cart.nbt != null) {
                    Wagon w = RaidLoot.wagon(bank);
                    w.nbt = r.cart.nbt;
                    w.has = true;
                }
            }
            default -> {}
        }
        // The raid never keeps the saved cart once the wagon is settled.
        r.cart.nbt = null;
    }

    // ---- where paper is --------------------------------------------------

    /**
     * Where a raid's paper stands now: on the road out, at the camp, then walking home.
     */
    public static BlockPos paperPos(Raid r, long now, RaidSettings s) {
        return switch (r.stage) {
            case MUSTER -> r.from;
            case MARCH -> BlockPos.m_274446_(RaidPlanner.marchPos(
                    Vec3.m_82539_(r.from), Vec3.m_82539_(r.camp), r.depart, now, s.ticksPerBlock()));
            case CAMP, ASSAULT, RETREAT -> r.camp;
            case RETURN -> {
                double length = horizontal(r.backFrom, r.from);
                // For example, 800 ticks into a 160-block walk is 50 blocks, so part = 0.3125. A
                // walk shorter than one block is already home.
                double part = length < 1.0
                        ? 1.0
                        : Math.min(1.0, Math.max(0.0, (now - r.back) / TPB / length));
                Vec3 c0 = Vec3.m_82539_(r.backFrom);
                yield BlockPos.m_274446_(c0.m_82549_(Vec3.m_82539_(r.from).m_82546_(c0).m_82490_(part)));
            }
        };
    }

    /** Ticks of a walk between two points, at most a day. */
    private static long walk(BlockPos a, BlockPos b) {
        // For example, 100 blocks is 1600 ticks. Anything past 1500 blocks is capped at one day.
        return Math.min(24000L, Math.round(horizontal(a, b) * TPB));
    }

    // ---- the rest ----------------------------------------------------------

    /** The remembered target nearest the raid's target, within 48 blocks. */
    @Nullable
    private static NestMemory.TargetMemory targetOf(Nest n, Raid r) {
        NestMemory.TargetMemory best = null;
        // 2304 is 48 squared. With <=, a later target at the same distance wins.
        double bestSq = 2304.0;
        for (NestMemory.TargetMemory t : n.memory.targets) {
            double d = HomeRegistry.horizontalSq(
                    r.target.m_123341_() + 0.5, r.target.m_123343_() + 0.5, t.pos);
            if (d <= bestSq) {
                best = t;
                bestSq = d;
            }
        }
        return best;
    }

    // ---- players leaving --------------------------------------------------

    public static void onLogout(ServerPlayer player) {
        // Logins are counted even while stopping or with nests off, so the zone key still changes.
        logins++;
        if (stopping || !SZConfig.NEST_ENABLED.get() || player.m_20194_() == null) return;
        ServerLevel overworld = player.m_20194_().m_129783_();
        long now = overworld.m_46467_();
        UUID id = player.m_20148_();
        // a copy: finishing a raid may change the nest list
        for (Nest n : new ArrayList<>(NestManager.nests(overworld))) {
            Raid r = n.isAlive() && !n.dissolved ? NestManager.bank(overworld, n).raid : null;
            if (r == null) continue;
            try {
                logout(overworld, n, r, id, now);
            } catch (RuntimeException e) {
                // A failure in one nest is recorded, and the other nests are still handled.
                NestManager.fault(n, now, e);
            }
        }
    }

    private static void logout(ServerLevel overworld, Nest n, Raid r, UUID id, long now) {
        if (!r.owners.contains(id)) return;
        // The leaving player is counted as gone, so this asks whether all owners are now offline.
        if (RaidRules.ownersHome(overworld, r.owners, r.target, 96.0, id)
                == RaidPlanner.OwnerState.OFFLINE) {
            switch (r.stage) {
                case MUSTER, MARCH, CAMP -> {
                    finish(overworld, n, r, RaidEnd.OWNER_OFFLINE, now, id, false);
                    return;
                }
                case ASSAULT -> {
                    retreat(overworld, n, r, RaidEnd.OWNER_OFFLINE, now);
                    // The leaving player's raiders go to paper after the retreat. The retreat
                    // itself keeps the raid out.
                    RaidBodies.toPaper(overworld, n, r, Integer.MAX_VALUE, id, false);
                    RaidBodies.trainToPaper(overworld, n, r, id, false);
                }
                default -> {}
            }
        }
        // A raid ended above has already returned. Otherwise the zone is re-read at once without
        // the leaving player.
        rezone(overworld, r, view(n, r), now, id, true);
    }

    public static int logins() {
        return logins;
    }

    public static void onLogin(ServerPlayer player) {
        logins++;
    }

    /**
     * Ends every raid for the given reason. On stopping, the raids are only put on paper; on
     * sleep with a player near, they are handled as slept through.
     */
    public static void flushAll(ServerLevel level, RaidEnd why) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        long now = overworld.m_46467_();
        VillageRaids.flushAll(
                overworld,
                why == RaidEnd.PEACEFUL
                        ? VillageRaid.End.PEACEFUL
                        : why == RaidEnd.SLEEP ? VillageRaid.End.SLEEP : VillageRaid.End.ADMIN,
                why == RaidEnd.STOPPING);
        // a copy: finishing a raid may change the nest list
        for (Nest n : new ArrayList<>(NestManager.nests(overworld))) {
            Raid r = n.isAlive() && !n.dissolved ? NestManager.bank(overworld, n).raid : null;
            if (r == null) continue;
            try {
                // On stopping, the raid stays in the bank with its bodies on paper, so it resumes
                // after the next start.
                if (why == RaidEnd.STOPPING) {
                    RaidBodies.toPaper(overworld, n, r, Integer.MAX_VALUE, null, true);
                    RaidBodies.trainToPaper(overworld, n, r, null, true);
                    n.raidLive = 0;
                    continue;
                }
                // With the option on and a player near, a slept night is not finished but handled
                // as slept through.
                if (why == RaidEnd.SLEEP
                        && SZConfig.raidsSleepSparesNear()
                        && RaidBodies.playerNear(overworld, r)) {
                    sleptThrough(overworld, n, r, now, RaidEnd.SLEEP);
                    continue;
                }
                finish(overworld, n, r, why, now, null, true);
            } catch (RuntimeException e) {
                NestManager.fault(n, now, e);
            }
        }
    }

    /**
     * A raid whose night was skipped with a player near: its wagon stays where it stands, a raid
     * not yet at the target ends, an assault retreats.
     */
    private static void sleptThrough(ServerLevel level, Nest n, Raid r, long now, RaidEnd end) {
        String why = end == RaidEnd.SLEEP ? "the night was slept through" : "the clock jumped out of the night";
        CartHorse horse = RaidBodies.train(level, r);
        boolean cart = horse != null && horse.cart() != null;
        if (cart) RaidBodies.capture(level, horse.cart(), why + " with a player near");
        RaidStage was = r.stage;
        // A retreat or return only records the end, and it goes on in the world.
        switch (r.stage) {
            case MUSTER, MARCH, CAMP -> finish(level, n, r, end, now);
            case ASSAULT -> retreat(level, n, r, end, now);
            default -> {
                if (r.end == null) r.end = end;
            }
        }
        NestManager.bank(level, n).m_77762_();
        ZenroVel.LOGGER.info(
                "Nest {} raid {}: {} with a player near ({}): not on paper{}",
                n.id, r.id, why, was, cart ? ", its wagon left where it stands" : "");
    }

    /**
     * The clock jumped: raids whose night is over and that have a player near are handled as
     * slept through.
     */
    public static void clockJumped(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        if (!SZConfig.raidsSleepSparesNear() || overworld.m_46791_() == Difficulty.PEACEFUL) return;
        long now = overworld.m_46467_();
        long tod = NestClock.tod(overworld);
        long day = day(overworld);
        boolean night = tod >= 12000L && tod < 21800L;
        for (Nest n : new ArrayList<>(NestManager.nests(overworld))) {
            Raid r = n.isAlive() && !n.dissolved ? NestManager.bank(overworld, n).raid : null;
            if (r == null) continue;
            boolean ends =
                    switch (r.stage) {
                        case MUSTER, MARCH, CAMP -> !night;
                        // An assault also ends when its day has passed, even if it is still night.
                        case ASSAULT -> !night || day != r.day;
                        default -> false;
                    };
            try {
                if (ends && RaidBodies.playerNear(overworld, r)) {
                    sleptThrough(overworld, n, r, now, RaidEnd.DAWN);
                }
            } catch (RuntimeException e) {
                NestManager.fault(n, now, e);
            }
        }
        VillageRaids.clockJumped(overworld, now);
    }

    // ---- raiders lost -------------------------------------------------------

    /**
     * A raider died: it is counted lost and its death is booked by cause.
     */
    public static void onMemberDeath(ServerLevel level, Nest n, Mob mob, DamageSource source) {
        ZombieMind mind = ZombieMind.get(mob);
        NestBank bank = NestManager.bank(level, n);
        Raid r = bank.raid;
        // Only a death on the nest's current raid counts. Any other death is passed to the village
        // raids.
        if (r != null && mind != null && mind.home != null && mind.home.raid == r.id) {
            r.lost++;
            Entity killer = source.m_7639_();
            // The order of the checks matters: lava comes first, then iron golems and mercenaries,
            // then the damage tag, then a direct living killer, then anything else.
            if (LavaWatch.isLavaDeath(mob, source)) r.deaths.lava++;
            else if (killer instanceof IronGolem || MercRaids.byMercenary(source)) r.deaths.golem++;
            else if (source.m_269533_(DamageTypeTags.f_268524_)) r.deaths.ranged++;
            else if (killer instanceof LivingEntity && source.m_7640_() == killer) r.deaths.melee++;
            else r.deaths.other++;
            r.members.removeIf(m -> m.uuid().equals(mob.m_20148_()));
            bank.m_77762_();
        } else VillageRaids.onMemberDeath(level, n, mob, source);
    }

    /**
     * A raider left the world without dying: it is counted lost.
     */
    public static void onMemberGone(ServerLevel level, Nest n, Mob mob) {
        Raid r = NestManager.bank(level, n).raid;
        NestLink link = RaidRules.raiderLink(mob);
        if (r != null
                && link != null
                && link.raid == r.id
                && r.members.removeIf(m -> m.uuid().equals(mob.m_20148_()))) {
            r.lost++;
            r.deaths.other++;
            NestManager.bank(level, n).m_77762_();
        } else VillageRaids.onMemberDeath(level, n, mob, null);
    }

    /** A raider converted: it keeps its role if it stays a resident, else it is counted lost. */
    public static void onMemberConverted(
            ServerLevel level, Nest n, Mob from, Entity to, boolean staysResident) {
        Raid r = NestManager.bank(level, n).raid;
        RaidRole role = r != null ? RaidBodies.roleOf(r, from.m_20148_()) : null;
        if (role == null) {
            VillageRaids.onMemberConverted(level, n, from, to, staysResident);
            return;
        }
        r.members.removeIf(m -> m.uuid().equals(from.m_20148_()));
        // A resident conversion keeps the role under the new entity's id.
        if (staysResident) r.members.add(new Raid.Member(to.m_20148_(), role));
        else {
            r.lost++;
            r.deaths.other++;
        }
        NestManager.bank(level, n).m_77762_();
    }

    // ---- abandoning ---------------------------------------------------------

    public static void onAbandon(ServerLevel level, Nest n) {
        onAbandon(level, n, null);
    }

    /**
     * The nest is abandoned: its stable, trophies, headquarters, village raid and freed go, and a
     * raid out ends with its raiders sent home and its loot delivered.
     */
    public static void onAbandon(ServerLevel level, Nest n, @Nullable Player by) {
        Stable.abandon(level, n);
        TrophyRoom.abandon(level, n);
        Hq.abandon(level, n);
        VillageRaids.onAbandon(level, n);
        Freed.abandon(level, n, by instanceof ServerPlayer s ? s : null);
        NestBank bank = NestManager.bank(level, n);
        Raid r = bank.raid;
        if (r == null) return;
        long now = level.m_46467_();
        if (r.end == null) r.end = RaidEnd.ABANDONED;
        // a wagon out that is not taken away is left stranded
        if (!RaidBodies.abandonTrain(level, r)
                && (r.cart.state == Raid.CartState.OUT || r.cart.state == Raid.CartState.STRANDED))
            RaidLoot.wagon(bank).strand(r.id, r.cart.gen);
        long home = now + walk(paperPos(r, now, RaidSettings.current()), r.from);
        membersHome(level, n, bank, r, home);
        int stacks = r.load.size();
        for (ItemStack stack : r.load) {
            // The loot's value is booked even when the treasury cannot take it.
            r.delivered += Loot.value(stack);
            // what the treasury cannot take goes into the wagon
            ItemStack rest = Treasury.intoInbox(level, n, stack, home);
            if (!rest.m_41619_()) RaidLoot.wagon(bank).add(rest, home);
        }
        r.load.clear();
        close(level, n, bank, r, RaidPlanner.outcome(r), stacks);
    }

    /**
     * Gives raiders of raids that are no longer out their home jobs back. Returns whether any
     * changed.
     */
    public static boolean sweep(ServerLevel level, Nest n) {
        NestBank bank = NestManager.bank(level, n);
        Raid r = bank.raid;
        int out = r != null ? r.id : 0;
        int village = VillageRaids.outId(bank);
        boolean changed = false;
        for (NestBank.Sleeper sleeper : bank.sleepers) {
            // This releases a sleeper on a raid that is neither this raid nor the village raid, or
            // a sleeper with the raider job and no raid.
            if (sleeper.raid != 0 && sleeper.raid != out && sleeper.raid != village || sleeper.job == Job.RAIDER && sleeper.raid == 0) {
                sleeper.raid = 0;
                sleeper.job = sleeper.job == Job.RAIDER ? homeJob(sleeper.kind) : sleeper.job;
                NestLink.restampSaved(sleeper.nbt, sleeper.job, 0);
                changed = true;
            }
        }
        for (Nest.LiveEntry e : n.live) {
            if (e.job != Job.RAIDER) continue;
            Entity entity = level.m_8791_(e.uuid);
            NestLink link = NestPopulation.linkOf(entity, n.id);
            // without a link, the raid rosters decide
            boolean member = link != null
                    ? out != 0 && link.raid == out || village != 0 && link.raid == village
                    : r != null && r.members.stream().anyMatch(m -> m.uuid().equals(e.uuid))
                            || bank.village != null && bank.village.roleOf(e.uuid) != null;
            if (!member) {
                e.job = homeJob(e.kind);
                // Without a link, only the job in the live entry is reset.
                if (link != null) release(entity, link, e.job);
                changed = true;
            }
        }
        if (changed) {
            n.jobsDirty = true;
            bank.m_77762_();
            NestManager.data(level).m_77762_();
        }
        return changed;
    }

    /**
     * Reattaches a raider to its raid when the raid is on the ground and the raider is near the
     * camp or the target; otherwise it is released.
     *
     * @return true when the mob is a live member of {@code n}'s current raid
     */
    public static boolean adopt(ServerLevel level, Nest n, Mob mob, NestLink link, boolean fromDisk) {
        if (VillageRaids.isOut(level, n, link.raid)) return VillageRaids.adopt(level, n, mob, link, fromDisk);
        Raid r = NestManager.bank(level, n).raid;
        if (r != null && r.id == link.raid) {
            RaidView view = view(n, r);
            // Near means within RAID_RANGE of the camp or the target, compared on squared
            // distances.
            boolean near = mob.m_20238_(Vec3.m_82539_(r.camp)) <= RAID_RANGE * RAID_RANGE
                    || mob.m_20238_(Vec3.m_82539_(r.target)) <= RAID_RANGE * RAID_RANGE;
            if (near
                    && (r.stage == RaidStage.CAMP || r.stage == RaidStage.ASSAULT || r.stage == RaidStage.RETREAT)) {
                RaidRole role = RaidBodies.roleOf(r, mob.m_20148_());
                if (role == null) {
                    // An unknown raider near the raid fights. It is added to the roster only while
                    // RaidBodies.making is not set.
                    role = RaidRole.FIGHTER;
                    if (!RaidBodies.making) r.members.add(new Raid.Member(mob.m_20148_(), role));
                }
                enlist(link, view, role);
                return true;
            }
            // A raider too far away or at the wrong stage leaves the roster and is released.
            r.members.removeIf(m -> m.uuid().equals(mob.m_20148_()));
        }
        release(level, n, mob, link);
        return false;
    }

    /**
     * Takes a raider off its raid and gives it its home job back.
     */
    public static void release(ServerLevel level, Nest n, Mob mob, NestLink link) {
        Warband.cameHome(mob);
        Job home = homeJob(ResidentKind.of(mob, link.job));
        release(mob, link, home);
        // A raider that was on the raid is now marked as returning.
        if (link.phase == NestLink.Phase.RAID) link.phase = NestLink.Phase.RETURNING;
        Nest.LiveEntry e = NestPopulation.liveEntry(n, mob.m_20148_());
        if (e != null) e.job = home;
        n.jobsDirty = true;
        NestManager.data(level).m_77762_();
    }

    private static void release(Entity entity, NestLink link, Job home) {
        if (entity instanceof Mob mob) NestLarder.pace(mob, false);
        link.raid = 0;
        link.job = home;
        link.returning = true;
        link.write(entity);
    }

    /** Puts a raider's link on the raid with its role. */
    static void enlist(NestLink link, RaidView view, RaidRole role) {
        link.phase = NestLink.Phase.RAID;
        link.job = Job.RAIDER;
        link.raidStage = view.stage;
        link.raidRole = role;
        link.raidCamp = view.camp;
        link.raidTarget = view.target;
        // The cart position is null while the wagon is not out in the world.
        link.raidCart = view.cartAt != null ? BlockPos.m_274446_(view.cartAt) : null;
        link.inside = false;
        link.returning = false;
    }

    /** The job a resident kind goes back to at home. */
    public static Job homeJob(String kind) {
        ResidentKind k = ResidentKind.parse(kind);
        return k.isThief()
                ? Job.THIEF
                : k.isCowboy() ? Job.COWBOY : k.isJailer() ? Job.WARDEN : Job.FORAGER;
    }

    // ---- a raider's own tick ---------------------------------------------------

    /**
     * A raider's tick: keeps it on its raid or releases it, leashes its target, and turns its
     * targeting off while no player is near. Returns false when it was released.
     */
    public static boolean memberTick(ServerLevel level, Nest n, Mob mob, ZombieMind mind, NestLink link, long now) {
        if (!SZConfig.NEST_ENABLED.get()) return true;
        if (VillageRaids.isOut(level, n, link.raid)) return VillageRaids.memberTick(level, n, mob, mind, link, now);
        Raid r = NestManager.bank(level, n).raid;
        RaidView view = r != null && r.id == link.raid ? view(n, r) : null;
        RaidRole role = view != null ? RaidBodies.roleOf(r, mob.m_20148_()) : null;
        // A raider whose raid is over, or who is not on the roster, is released at once.
        if (role == null) {
            release(level, n, mob, link);
            return false;
        }
        enlist(link, view, role);
        NestLarder.keepPace(level, mob, r);
        link.at = mob.m_20182_();

        LivingEntity target = mob.m_5448_();
        if (target != null && target.m_6084_()) {
            link.lastTarget = now;
            leash(mob, link, view, target);
        }

        // outside the assault, targeting is off while no player is within this range
        double d;
        switch (view.stage) {
            // -1 means targeting is never switched off in an assault.
            case ASSAULT -> d = -1;
            case RETREAT, RETURN -> d = 6.0;
            default -> d = 8.0;
        }
        double quiet = d;
        boolean off = (quiet > 0.0
                                && level.m_5788_(
                                        mob.m_20185_(),
                                        mob.m_20186_(),
                                        mob.m_20189_(),
                                        quiet,
                                        EntitySelector.f_20406_)
                                == null)
                        || RaidMortar.keepsOff(level, r, role);
        // The target flag is switched only when the state changes. Switching it off also drops the
        // current target.
        if (off != link.targetsOff) {
            link.targetsOff = off;
            if (off) {
                mob.f_21346_.m_25355_(Goal.Flag.TARGET);
                mob.m_6710_(null);
            } else {
                mob.f_21346_.m_25374_(Goal.Flag.TARGET);
            }
        }

        if (mind.task != null && NestPopulation.isNestActivity(mind.task)) mind.task = null;
        if (level.m_46461_() && Burrowing.exposedToSun(mob)) {
            // The buried flag is saved before the attempt and cleared in memory if burying fails.
            link.buried = true;
            link.write(mob);
            if (!Burrowing.tryBury(mob)) link.buried = false;
        }
        return true;
    }

    /**
     * Drops a raider's target once it is too far from where the raider belongs at this stage.
     */
    private static void leash(Mob mob, NestLink link, RaidView view, LivingEntity target) {
        Vec3 from;
        double limit;
        // The limits are 24 blocks from the camp, 96 from the target in an assault, 6 from the
        // raider while going home, and 12 otherwise.
        switch (view.stage) {
            case CAMP -> {
                from = Vec3.m_82539_(view.camp);
                limit = 24.0;
            }
            case ASSAULT -> {
                from = Vec3.m_82539_(view.target);
                limit = 96.0;
            }
            case RETREAT, RETURN -> {
                from = mob.m_20182_();
                limit = 6.0;
            }
            default -> {
                from = mob.m_20182_();
                limit = 12.0;
            }
        }
        if (target.m_20238_(from) > limit * limit) {
            mob.m_6710_(null);
        }
    }

    // ---- raid progress callbacks --------------------------------------------

    /** A raider broke a block: progress, and a breach once near enough the target. */
    static void onBreak(ServerLevel level, RaidView view, BlockPos pos) {
        Nest n = NestManager.byId(level, view.nestId);
        Raid r = n != null ? NestManager.bank(level, n).raid : null;
        if (r == null || r.id != view.raidId) return;
        r.lastProgress = level.m_46467_();
        // Each distinct block counts once. Once MAX_BROKEN blocks are remembered, further breaks
        // still count as progress but add nothing to broke.
        if (view.broken.size() < MAX_BROKEN && view.broken.add(pos.m_121878_())) r.broke++;
        // A breach is a break within extent + BREACH_MARGIN of the target. For an extent of 16,
        // that is 24 blocks.
        if (!r.breach
                && HomeRegistry.horizontalSq(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, r.target)
                        <= (r.extent + BREACH_MARGIN) * (r.extent + BREACH_MARGIN)) {
            r.breach = true;
            view.breach = true;
        }
    }

    /** A raider hurt a player. */
    static void onPlayerHurt(ServerLevel level, NestLink link) {
        Nest n = NestManager.byId(level, link.nestId);
        Raid r = n != null ? NestManager.bank(level, n).raid : null;
        if (r != null && r.id == link.raid) {
            r.hurt = true;
            r.lastProgress = level.m_46467_();
        }
    }

    /** A carrier handed over loot worth this much, or failed to. */
    public static void onHandOver(Mob carrier, int worth, boolean failed) {
        NestLink link = RaidRules.raiderLink(carrier);
        if (!(carrier.m_9236_() instanceof ServerLevel level)) return;
        Nest n = link != null ? NestManager.byId(level, link.nestId) : null;
        Raid r = n != null ? NestManager.bank(level, n).raid : null;
        // A null link also leaves r null, so link.raid is read only with a link.
        if (r == null || r.id != link.raid) return;
        r.taken += worth;
        // Progress is counted only for a hand-over worth something. A failed one is still flagged
        // on the view.
        if (worth > 0) r.lastProgress = level.m_46467_();
        if (failed) view(n, r).handOverFailed = true;
        NestManager.bank(level, n).m_77762_();
    }

    /** A raider quenched something. */
    public static void onQuench(ServerLevel level, Mob carrier) {
        NestLink link = RaidRules.raiderLink(carrier);
        Nest n = link != null ? NestManager.byId(level, link.nestId) : null;
        Raid r = n != null ? NestManager.bank(level, n).raid : null;
        if (r == null || r.id != link.raid) return;
        r.quenched++;
        NestManager.bank(level, n).m_77762_();
    }

    /** A thief stole something: progress. */
    public static void onTheft(Mob thief) {
        NestLink link = RaidRules.raiderLink(thief);
        if (link == null || !(thief.m_9236_() instanceof ServerLevel level)) return;
        Nest n = NestManager.byId(level, link.nestId);
        Raid r = n != null ? NestManager.bank(level, n).raid : null;
        if (r == null || r.id != link.raid) return;
        r.lastProgress = level.m_46467_();
    }

    // ---- sleep -------------------------------------------------------------

    /** No sleeping in the overworld near a set camp or its raiders. */
    @SubscribeEvent
    public static void onSleep(PlayerSleepInBedEvent event) {
        // A bed already refused for another reason is left alone. Only the overworld is checked.
        if (event.getResultStatus() != null
                || !(event.getEntity().m_9236_() instanceof ServerLevel level)
                || level != level.m_7654_().m_129783_()
                || !SZConfig.NEST_ENABLED.get()
                || !RaidSettings.current().noSleepNearCamp()) return;
        Vec3 at = event.getOptionalPos().map(Vec3::m_82539_).orElse(event.getEntity().m_20182_());
        double range = SZConfig.testRaidSleepRange >= 0 ? SZConfig.testRaidSleepRange : SLEEP_RANGE;
        for (RaidView view : VIEWS.values()) {
            // Camps not yet set, and raids on their way home, never block sleep.
            if (!view.campSet || view.stage == RaidStage.RETURN) continue;
            boolean near = Vec3.m_82539_(view.camp).m_82557_(at) <= range * range;
            // The nest is looked up only when the camp itself is not already near enough.
            Nest n = near ? null : NestManager.byId(level, view.nestId);
            Raid r = n != null ? NestManager.bank(level, n).raid : null;
            if (!near && r != null && r.id == view.raidId) {
                for (Mob mob : RaidBodies.live(level, r))
                    near |= mob.m_20182_().m_82557_(at) <= range * range;
            }
            if (near) {
                event.setResult(Player.BedSleepingProblem.NOT_SAFE);
                return;
            }
        }
    }

    // ==== commands ============================================================

    /** What a raid command did, or why it did not. */
    public enum Start {
        /** launched */
        OK,
        /** a raid is already out */
        BUSY,
        /** daylight */
        DAY,
        /** raids are off, or the nest may not raid */
        REFUSED,
        /** no target to raid */
        NO_TARGET,
        /** targets with owners, but none can be raided now */
        NOBODY_HOME,
        /** no party could be picked */
        PARTY
    }

    /** A command's report: the outcome and what its message needs. */
    public record Started(Start result, @Nullable Raid raid, String why, int pool, int needs) {
        static Started of(Start result) {
            return new Started(result, null, "", 0, 0);
        }
    }

    /**
     * Starts a raid by command on the chosen target, or on the best target, optionally one owned
     * by the given player. Skips the schedule and the small party wait.
     */
    public static Started start(ServerLevel level, Nest n, @Nullable NestMemory.TargetMemory chosen,
            @Nullable UUID player, boolean fast) {
        RaidSettings s = RaidSettings.current();
        ServerLevel overworld = level.m_7654_().m_129783_();
        NestBank bank = NestManager.bank(overworld, n);
        long now = overworld.m_46467_();
        long day = day(overworld);
        if (bank.raid != null || bank.village != null) return Started.of(Start.BUSY);
        if (!SZConfig.testRaidAnyTime && !NestClock.night(NestClock.tod(overworld))) return Started.of(Start.DAY);
        if (!s.enabled() || overworld.m_46791_() == Difficulty.PEACEFUL || !NestManager.griefing(overworld, n))
            return new Started(Start.REFUSED, null, WHY_OFF, 0, 0);
        if (n.state != NestState.ACTIVE || n.dissolved || n.stage < s.minStage())
            return new Started(Start.REFUSED, null, WHY_STAGE, 0, 0);

        List<NestMemory.TargetMemory> targets = new ArrayList<>();
        // A command may name a target, or take all targets, optionally only those owned by the
        // player.
        for (NestMemory.TargetMemory t : chosen != null ? List.of(chosen) : n.memory.targets) {
            if (chosen == null && player != null && !t.owners.contains(player)) continue;
            targets.add(t);
        }
        targets.sort(Comparator.comparingDouble(t -> -RaidPlanner.score(t, day)));
        HomeRegistry homes = NestManager.data(overworld).homes;
        NestMemory.TargetMemory target = null;
        boolean owned = false;
        for (NestMemory.TargetMemory t : targets) {
            if (t.ownersDay != day) refreshOwners(t, homes.ownersOf(t.pos), day);
            // owned separates NOBODY_HOME (targets with owners but none raidable) from NO_TARGET.
            owned |= !t.owners.isEmpty();
            if (!RaidRules.raidable(overworld, t, 64.0)) continue;
            // Unlike the nightly check, a command accepts an unloaded target. It also skips the
            // schedule, the window checks on concurrency and locks, and the owners being home.
            if (!NestAccess.loaded(overworld, t.pos) || griefingAt(overworld, t.pos)) {
                target = t;
                break;
            }
            t.protectedUntil = day + 1;
        }
        NestManager.data(overworld).m_77762_();
        if (target == null) return Started.of(owned ? Start.NOBODY_HOME : Start.NO_TARGET);

        boolean moon = moon(overworld);
        boolean loot = RaidPlanner.lootMode(moon, bank.wagon != null ? bank.wagon.valuableStacks() : 0)
                == RaidPlanner.LootMode.LOOT;
        Party party = party(overworld, n, bank, target, now, day, moon, loot, false, s);
        // A command goes with a small party at once, without the GATHER wait.
        if (RaidPlanner.small(party.pool, moon, s)) {
            party = party(overworld, n, bank, target, now, day, moon, loot, true, s);
        }
        if (party.picks.isEmpty()) return new Started(Start.PARTY, null, "", party.pool, s.minParty());
        return new Started(Start.OK,
                muster(overworld, n, bank, target, party, loot, moon, true, fast, now, s), "", party.pool,
                s.minParty());
    }

    /** Stops a nest's raid by command: one not yet at the target ends, an assault retreats. */
    public static boolean stop(ServerLevel level, Nest n) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        Raid r = NestManager.bank(overworld, n).raid;
        if (r == null) return false;
        long now = overworld.m_46467_();
        switch (r.stage) {
            case MUSTER, MARCH, CAMP -> finish(overworld, n, r, RaidEnd.ADMIN, now);
            case ASSAULT -> retreat(overworld, n, r, RaidEnd.ADMIN, now);
            // A retreat or a return is left running. The call still reports a raid.
            default -> {}
        }
        return true;
    }

    /** Ends a nest's raid at once by command. */
    public static boolean home(ServerLevel level, Nest n) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        Raid r = NestManager.bank(overworld, n).raid;
        if (r == null) return false;
        finish(overworld, n, r, RaidEnd.ADMIN, overworld.m_46467_());
        return true;
    }

    @Nullable
    public static RaidView view(int nestId, int raidId) {
        // With nests off, no view is given out.
        if (!SZConfig.NEST_ENABLED.get()) return null;
        RaidView view = VIEWS.get(nestId);
        return view != null && view.raidId == raidId ? view : null;
    }

    /** Drops the views when nests are turned off. */
    public static void nestsOff() {
        // The generation is bumped only when views were built or are held, so repeated calls do
        // not keep bumping it.
        if (builtIn == generation || !VIEWS.isEmpty()) {
            VIEWS.clear();
            generation++;
            builtIn = 0;
        }
    }

    /** Whether a Blood Moon is up. */
    public static boolean moon(ServerLevel level) {
        return SZConfig.testRaidMoon != null ? SZConfig.testRaidMoon
                : BloodMoon.isActive(level.m_7654_().m_129783_());
    }

    /** The view of a raid, made if missing or of another raid. */
    static RaidView view(Nest n, Raid r) {
        RaidView view = VIEWS.get(n.id);
        if (view == null || view.raidId != r.id) {
            view = RaidView.of(n.id, r);
            VIEWS.put(n.id, view);
        }
        return view;
    }

    public static Map<Integer, RaidView> views() {
        return Collections.unmodifiableMap(VIEWS);
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        reset();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        stopping = true;
        ServerLevel overworld = event.getServer().m_129783_();
        if (overworld != null && SZConfig.NEST_ENABLED.get()) {
            flushAll(overworld, RaidEnd.STOPPING);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        reset();
    }

    public static void testReset() {
        reset();
    }

    private static void reset() {
        stopping = false;
        RaidBodies.reset();
        VillageRaids.reset();
        VIEWS.clear();
        SMALL.clear();
        generation++;
        builtIn = 0;
        hornsPlayed = 0;
        // This clears the restart grace until the next rebuild.
        startedAt = Long.MIN_VALUE / 2;
    }

    /** Where a nest's raids leave from: its yard, else its gate. */
    public static BlockPos from(Nest n) {
        NestMemory.Anchors anchors = n.memory.anchors;
        return anchors != null && anchors.yard() != null ? anchors.yard() : n.gate();
    }

    private static int extent(NestMemory.TargetMemory t) {
        // A target with no recorded extent counts as 16 blocks.
        return t.extent > 0 ? t.extent : 16;
    }

    private static double horizontal(BlockPos a, BlockPos b) {
        // The distance is measured from the centre of a's block.
        return Math.sqrt(HomeRegistry.horizontalSq(a.m_123341_() + 0.5, a.m_123343_() + 0.5, b));
    }

    private static long day(ServerLevel level) {
        return ModDays.day(level);
    }

    @Nullable
    private static NestBank.Sleeper sleeper(NestBank bank, UUID uuid) {
        for (NestBank.Sleeper s : bank.sleepers) {
            if (s.uuid.equals(uuid)) return s;
        }
        return null;
    }

    private static String pos(BlockPos pos) {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    /** The owners' names, comma separated, or "-" for none. */
    public static String names(MinecraftServer server, List<UUID> owners) {
        StringBuilder text = new StringBuilder();
        for (UUID owner : owners) {
            text.append(text.isEmpty() ? "" : ", ").append(name(server, owner));
        }
        // Owners are listed in roster order, and "-" is shown when there are none.
        return text.isEmpty() ? "-" : text.toString();
    }

    /** A player's name: online, from the profile cache, or the start of the id. */
    public static String name(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.m_129785_()) {
            Player player = level.m_46003_(id);
            if (player != null) return player.m_6302_();
        }
        GameProfileCache cache = server.m_129927_();
        // A player who is neither online nor in the profile cache shows as the first 8 characters
        // of the id.
        String shortId = id.toString().substring(0, 8);
        return cache != null ? cache.m_11002_(id).map(GameProfile::getName).orElse(shortId) : shortId;
    }
}
