/*
 * Plans, starts, runs and closes nightly village raids for each Nest. tick either steps a raid
 * already in the Nest's bank or, inside the 13000–16000 time-of-day window, runs check on a
 * staggered CHECK_EVERY cadence. check walks a chain of refusals before choose picks a village,
 * party picks members and muster writes a VillageRaid into the bank. step then calls stage
 * repeatedly to move the raid through MUSTER, RIDE, RAID and HOME, and close hands members back,
 * frees the village claim and drops the raid. The static VIEWS and SEEN collections are shared by
 * every Nest, keyed by Nest id; out() counts VIEWS to enforce MAX_OUT, and reset clears them
 * together with the other raid helpers.
 */
package com.zenrovel.nest.village;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.Burrowing;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestClock;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.hq.VillageMaps;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.warrior.WarriorKind;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.ObjectBidirectionalIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Village raids: a Nest musters Cowboys and guards, rides out to the edge of
 * a village and brings captives home.
 *
 * <p>The bank entry holds the raid itself; the per-raid {@link View} lives
 * only in memory and is rebuilt from the raid when missing.</p>
 */
public final class VillageRaids {
    /** Planning cadence in ticks. */
    public static final int CHECK_EVERY = 200;
    /** Concurrent outings per world. */
    public static final int MAX_OUT = 2;
    /** Zombie march edge outside the bell. */
    public static final int EDGE = 40;
    /** Ticks per block for the ride out. */
    public static final int RIDE_TICKS_A_BLOCK = 6;
    /** Longest ride out. */
    public static final long MAX_RIDE = 2_400;
    /** Ticks per block for the walk home on paper. */
    public static final double HOME_TICKS_A_BLOCK = 9.0;
    /**
     * Ticks between muster and departure when no arrival delay is given; command also adds it when
     * estimating whether the raid would arrive after ARRIVE_BY.
     */
    public static final long GATHER = 200;
    /** Arrival delay for a fast start. */
    public static final long FAST_RIDE = 40;
    /** Arrival delay for a fast command. */
    public static final long COMMAND_FAST = 100;
    /** Latest time of day a commanded raid should arrive. */
    public static final long ARRIVE_BY = 20_000;
    /**
     * Radius around a player within which near and callers pick a village; the nearest bell within
     * it wins.
     */
    public static final double COMMAND_NEAR = 160.0;
    /**
     * Longest stay in the RAID stage, counted from r.since, which to() sets when the raid enters
     * RAID.
     */
    public static final long TIMEOUT = 6_000;
    /** Oldest a raid may get after departing. */
    public static final long STALE = 48_000;
    /** Ticks after the end before members still loaded are released. */
    public static final long RETREAT_TIMEOUT = 1_200;
    /**
     * End of the raid night: stage treats time of day in [12000, DAWN_TOD) as night, and muster
     * sets the hold deadline from the next DAWN_TOD.
     */
    public static final long DAWN_TOD = 23_000;
    /** Time of day after which a raid with nothing taken out gives up. */
    public static final long NOBODY_TOD = 22_000;
    /**
     * Radius around the bell passed to the owner checks in ready and in the RAID stage.
     */
    public static final double OWNER_RANGE = 96.0;
    /**
     * A player must be within this distance of the bell, with its chunk entity-ticking, for ready
     * to accept a village.
     */
    public static final double PLAYER_NEAR = 128.0;
    /** Distance from the edge or bell within which a loaded member is taken back. */
    public static final double ADOPT_RANGE = 96.0;
    /** Most guards sent with the Cowboys. */
    public static final int MAX_GUARDS = 6;
    /** Captive places per pen cell. */
    public static final int PEN_PLACES = 3;

    /**
     * Player search radius in memberTick; with no player inside it, no recent hurt and no golem
     * near, a member's targeting is switched off.
     */
    public static final double PLAYER_REACH = 8.0;
    /**
     * Half-size of the box grown around a member in which a living iron golem keeps its targeting
     * on.
     */
    public static final double GOLEM_REACH = 16.0;
    public static final double LEASH = 16.0;
    /** Ticks after the last hurt during which a member keeps its targets. */
    public static final int HURT_MEMORY = 100;
    /** Ticks between zone refreshes. */
    public static final long ZONE_EVERY = 600;

    /**
     * Reason codes stored in Nest.villageWhy by waiting, returned by planWhy, or carried in
     * Started.why by command.
     */
    public static final String WHY_WINDOW = "window";
    public static final String WHY_OFF = "off";
    public static final String WHY_STAGE = "stage";
    public static final String WHY_MOON = "moon";
    public static final String WHY_SCHEDULE = "schedule";
    public static final String WHY_FULL = "full";
    public static final String WHY_COWBOY = "cowboy";
    public static final String WHY_TARGET = "target";
    public static final String WHY_NOBODY = "nobody";
    public static final String WHY_OWNER = "owner";
    public static final String WHY_CLAIM = "claim";
    public static final String WHY_PARTY = "party";
    public static final String WHY_CONCURRENT = "concurrent";
    public static final String WHY_RAIDED = "raided";
    public static final String WHY_FAR = "far";
    public static final String WHY_EMPTY = "empty";
    public static final String WHY_LOCKED = "locked";
    public static final String WHY_REST = "rest";
    /** An open village ranks ahead of this one. */
    public static final String WHY_NEXT = "next";

    /** In-memory view of each raid that is out, by Nest id. */
    private static final Map<Integer, View> VIEWS = new HashMap<>();
    /** Nests whose raid has been stepped since the last reset. */
    private static final IntOpenHashSet SEEN = new IntOpenHashSet();

    /** Memory-only view of a raid that is out. */
    public static final class View {
        public final int nestId;
        /**
         * Id of the raid this view was built for; view(n, r) compares it so a newer raid of the
         * same Nest gets a fresh view.
         */
        public int raidId;
        /**
         * Stage and positions below are copies of the raid's fields, refreshed by update on each
         * stage change.
         */
        public VillageRaid.Stage stage;
        public BlockPos bell, edge, from;
        public long nextOut;
        public final Map<Object, Long> refused = new HashMap<>();
        /** Village zone, refreshed by {@link #rezone}. */
        @Nullable public RaidPlanner.Zone zone;
        public long zoneAt = Long.MIN_VALUE;
        /**
         * -1 until the first rezone; rezone refreshes whenever this differs from
         * RaidDirector.logins(), so a login forces a new zone and owner list.
         */
        public int zoneLogins = -1;
        /**
         * Owners of homes at the bell, refreshed by rezone; in the RAID stage a non-empty list
         * whose owners are not home ends the raid with OWNER_AWAY.
         */
        public List<UUID> owners = List.of();
        /** Position of a live Cowboy during the raid. */
        @Nullable public Vec3 cowboy;
        public final Map<UUID, double[]> progress = new HashMap<>();
        /** Front of the finished pens on the way home. */
        @Nullable public BlockPos pens;

        /**
         * Views are made by muster and by view(n, r), which rebuild them from the bank's raid when
         * memory lost them.
         */
        View(int nestId, VillageRaid r) {
            this.nestId = nestId;
            update(r);
        }

        /**
         * Called by to() on every stage change so that stage, bell, edge and from follow the raid.
         */
        void update(VillageRaid r) {
            raidId = r.id;
            stage = r.stage;
            bell = r.bellPos();
            edge = r.edge;
            from = r.from;
        }
    }

    private VillageRaids() {}

    /**
     * Both the village switch and the Nest switch in SZConfig must be on; every planning and
     * command path checks this first, and step finishes a raid as DISABLED when it turns off.
     */
    public static boolean enabled() {
        return SZConfig.villagesEnabled()
                && SZConfig.NEST_ENABLED.get();
    }

    /**
     * Tick.
     *
     * @return true when the Nest's village state moved this tick.
     */
    public static boolean tick(ServerLevel level, Nest n, long t, boolean peaceful) {
        // A Nest with a village raid out only steps it; planning runs only when none is out.
        NestBank bank = NestManager.bank(level, n);
        if (bank.village != null) return step(level, n, t, peaceful);
        // No raid is out, so any leftover view for this Nest is dropped and stops counting toward
        // out().
        VIEWS.remove(n.id);
        // A raid held in bank.raid also blocks village planning.
        if (!enabled() || bank.raid != null) return false;
        long tod = NestClock.tod(level);
        long day = day(level);
        // Planning is only attempted between 13000 and 16000 time of day, unless the any-time test
        // flag is set.
        boolean moment = SZConfig.testVillageAnyTime || tod >= 13_000 && tod < 16_000;
        if (!moment) {
            // Once the window has passed, a Nest that got a soft wait reason today but no final
            // decision gets one FarCaptives.paperRaid; setting villageDecided first makes this
            // fire once per day. Example: check at 13200 records WHY_NOBODY for day 5, then at
            // 16000 paperRaid runs once and later ticks see villageDecided == 5.
            if (!SZConfig.testVillageAnyTime && tod >= 16_000
                    && n.villageWhyDay == day
                    && n.memory.villageDecided != day) {
                n.memory.villageDecided = day;
                FarCaptives.paperRaid(level, n, day, t);
                return true;
            }
            return false;
        }
        // Staggered cadence: Nest 7 checks only when t % 200 == 193, so Nests spread their checks
        // over the 200-tick period.
        if (!SZConfig.testVillageAnyTime && (t + n.id) % CHECK_EVERY != 0) return false;
        // Reports movement only when check actually mustered a raid.
        return check(level, n, t) != null;
    }

    /**
     * The value-returning planning pass.
     */
    @Nullable
    public static VillageRaid check(ServerLevel level, Nest n, long now) {
        // All planning reads the bank, day and time from the level the server returns here, not
        // from the level passed in.
        ServerLevel o = level.m_7654_().m_129783_();
        // floorMod keeps tod in [0, 24000) even for a negative time; example: dayTime 50_500 gives
        // day 2 and tod 2_500.
        long dayTime = ModDays.time(o);
        long day = dayTime / 24_000L;
        long tod = Math.floorMod(dayTime, 24_000L);
        NestBank b = NestManager.bank(o, n);
        if (!enabled() || b.raid != null || b.village != null) return null;
        // At most one final decision per day; decided and muster both set villageDecided.
        if (n.memory.villageDecided == day) return null;
        // Outside the window this is only a soft wait, so a later tick the same day may still
        // plan.
        if (!SZConfig.testVillageAnyTime && (tod < 13_000 || tod >= 16_000)) {
            return waiting(n, day, WHY_WINDOW);
        }
        // Refusals through decided are final for the day; concurrency, a missing target and the
        // window only record a soft wait.
        if (o.m_46791_() == Difficulty.PEACEFUL || !NestManager.griefing(o, n))
            return decided(o, n, day, WHY_OFF);
        if (RaidDirector.moon(o)) return decided(o, n, day, WHY_MOON);
        if (!canRaid(n)) return decided(o, n, day, WHY_STAGE);
        if (n.memory.nextVillageDay >= 0 && day < n.memory.nextVillageDay)
            return decided(o, n, day, WHY_SCHEDULE);
        if (room(n, b) < 1) return decided(o, n, day, WHY_FULL);
        if (out() >= MAX_OUT) return waiting(n, day, WHY_CONCURRENT);
        if (cowboys(n, b, now) == 0 && !SZConfig.testVillageCowboyless)
            return decided(o, n, day, WHY_COWBOY);

        // One-element out-parameter: choose and ready overwrite it with the reason the last
        // candidate failed, and WHY_TARGET stays when no village passed the filters at all.
        String[] why = new String[]{WHY_TARGET};
        VillageRegistry.Village v = choose(o, n, day, why);
        if (v == null) return waiting(n, day, why[0]);
        List<RaidPlanner.Pick> picks = party(o, n, b, v, now);
        if (picks.isEmpty()) return decided(o, n, day, WHY_PARTY);
        // arriveIn of -1 makes muster use the default GATHER delay; forced is false for automatic
        // raids.
        return muster(o, n, b, v, picks, now, -1, false);
    }

    /** Record a final automatic refusal for the current day only. */
    @Nullable private static VillageRaid decided(ServerLevel level, Nest n,
                                                 long day, String why) {
        // Marks today as decided so check returns null early for the rest of the day, then records
        // the reason like a soft wait.
        n.memory.villageDecided = day;
        NestManager.data(level).m_77762_();
        return waiting(n, day, why);
    }

    /** Soft waits remain eligible for any later consistent Tick. */
    @Nullable private static VillageRaid waiting(Nest n, long day, String why) {
        // Only records the reason and its day for charts and for tick's after-window paperRaid;
        // returns null so callers can return it directly.
        n.villageWhy = why;
        n.villageWhyDay = day;
        return null;
    }

    /** A living, active Nest of stage 3 or more with its pens built. */
    public static boolean canRaid(Nest n) {
        // Stage 3 or more, alive, ACTIVE, not dissolved, and the Pens built by either route in
        // pensReady.
        return n.isAlive() && n.state == NestState.ACTIVE && !n.dissolved
                && n.stage >= 3 && pensReady(n);
    }

    /**
     * The Pens gate reads the cached layout.
     */
    public static boolean pensReady(Nest n) {
        // A test override short-circuits both the grid and add-on checks.
        if (SZConfig.testPensReady != null) return SZConfig.testPensReady;
        NestLayout l = NestManager.layoutCached(n);
        // A relayout may change where the Pens entry lives: re-derive the index
        // from the cached layout before trusting the remembered slot.
        if (l != null) n.village.pensUnit = l.roomUnit(RoomType.PENS);
        // A pen unit counts when its index is inside unitState and the state there is 2.
        int u = n.village.pensUnit;
        boolean card = u >= 0 && u < n.unitState.length
                && n.unitState[u] == 2;
        // An ADD_ON Pen is off-grid: the grid entry can be empty or point
        // elsewhere. Honour its built state or the gate never opens.
        if (card) return true;
        // Falls back to the off-grid Pens add-on, which counts when its state is 2.
        Extra addOn = PensRoom.of(n);
        return addOn != null && addOn.state == 2;
    }

    /** Three places per whole pen cell, minus captives in the pens, plus free zoo places. */
    public static int room(Nest n, NestBank b) {
        // With no cached layout, or a layout without pen cells, two cells are assumed.
        NestLayout l = NestManager.layoutCached(n);
        int cells = l != null && !l.anchors().penCells.isEmpty()
                ? l.anchors().penCells.size() : 2;
        // Pens is only built from a layout when the testPens override is unset; an add-on Pens
        // replaces the cell count with its own.
        Pens pens = l != null && SZConfig.testPens == null
                ? Pens.of(n, l) : null;
        if (pens != null && pens.addOn()) cells = pens.cells();
        int whole = 0;
        // Only cells that are not open count as whole.
        for (int i = 0; i < cells; i++) if (!n.village.cellOpen(i)) whole++;
        int held = 0;
        for (Captive c : b.captives) if (c.where == Captive.Where.PEN) held++;
        // Example: 3 cells with one open give 2 whole cells, 6 places; 4 captives held in PEN
        // leave 2, then free zoo places are added. Captives elsewhere do not reduce the count, and
        // the pen part never goes below zero.
        return Math.max(0, whole * PEN_PLACES - held) + Zoo.free(n, b);
    }

    /** Available Cowboys, capped by the horses in the bank. */
    public static int cowboys(Nest n, NestBank b, long now) {
        // Idle Cowboy sleepers, available now and on no raid, are counted one each.
        int c = 0;
        for (NestBank.Sleeper s : b.sleepers)
            if (Cowboys.isCowboy(s.kind) && s.availableAt <= now && s.raid == 0) c++;
        for (ObjectBidirectionalIterator<Object2IntMap.Entry<String>> entries =
                     n.virtual.object2IntEntrySet().iterator(); entries.hasNext();) {
            Object2IntMap.Entry<String> e = entries.next();
            // Virtual Cowboys add their stored count; negative counts add nothing.
            if (Cowboys.isCowboy(e.getKey())) c += Math.max(0, e.getIntValue());
        }
        // Each Cowboy needs a horse: 2 idle sleepers plus 3 virtual Cowboys with 4 horses give 4.
        return Math.min(c, b.horses.size());
    }

    /**
     * Number of raids out across all Nests, as the size of the shared view map.
     */
    public static int out() { return VIEWS.size(); }

    /**
     * Best open village in range that is ready to be raided now.
     */
    @Nullable
    public static VillageRegistry.Village choose(ServerLevel level, Nest n,
                                                 long day, String[] why) {
        // Automatic planning honours the rest days after a village was raided.
        return choose(level, n, day, why, true);
    }

    @Nullable
    public static VillageRegistry.Village choose(ServerLevel level, Nest n,
                                                 long day, String[] why,
                                                 boolean rested) {
        // Distances are measured from the Nest's gate to each bell with VillageRules.flat.
        BlockPos gate = n.gate();
        record Choice(VillageRegistry.Village v, int score, double d) {}
        List<Choice> out = new ArrayList<>();
        for (VillageRegistry.Village v : VillageRegistry.of(level).villages) {
            // Skips villages with nothing takeable, claimed by a Nest, still resting (when rested
            // is true) or still protected.
            if (v.takeable < 1 || v.by != 0
                    || (rested && v.raidedDay >= 0 && day - v.raidedDay < SZConfig.villagesRestDays())
                    || day <= v.protectedUntil) continue;
            double d = VillageRules.flat(gate, v.bellPos());
            // A village is also skipped when another raid-capable Nest is nearer, unless the
            // nearest test flag is set.
            if (!inRange(d) || !SZConfig.testVillageNearest
                    && nearerNest(level, n, v.bellPos(), d)) continue;
            // Score is takeable minus twice the golems: 7 takeable with 1 golem scores 5.
            out.add(new Choice(v, v.takeable - 2 * v.golems, d));
        }
        // Highest score first, ties to the nearer bell.
        out.sort(Comparator.comparingInt((Choice c) -> -c.score)
                .thenComparingDouble(c -> c.d));
        // Returns the first candidate that passes ready; ready's side effects, such as protecting
        // a village, apply to each one tried before it.
        for (Choice c : out) if (ready(level, c.v, day, why)) return c.v;
        return null;
    }

    /**
     * Every village in range in the Nest's selector order: this Nest's own
     * claim, then open ones, then the rest; then score, then distance.
     */
    public static List<VillageRegistry.Village> ranked(ServerLevel level, Nest n,
                                                       long day, int max) {
        // Same range and nearer-Nest filters as choose, but it keeps claimed, resting and empty
        // villages so charts can show them.
        BlockPos gate = n.gate();
        record Choice(VillageRegistry.Village v, int group, int score, double d) {}
        List<Choice> out = new ArrayList<>();
        for (VillageRegistry.Village v : VillageRegistry.of(level).villages) {
            double d = VillageRules.flat(gate, v.bellPos());
            if (!inRange(d) || !SZConfig.testVillageNearest
                    && nearerNest(level, n, v.bellPos(), d)) continue;
            // Group 0 is this Nest's own claim, 1 an open village, 2 the rest.
            int group = v.by == n.id ? 0 : open(v, day) ? 1 : 2;
            out.add(new Choice(v, group, v.takeable - 2 * v.golems, d));
        }
        out.sort(Comparator.comparingInt((Choice c) -> c.group)
                .thenComparingInt((Choice c) -> -c.score)
                .thenComparingDouble(c -> c.d));
        // Returns at most max villages in that order.
        List<VillageRegistry.Village> list = new ArrayList<>(
                Math.min(max, out.size()));
        for (int i = 0; i < out.size() && list.size() < max; i++)
            list.add(out.get(i).v);
        return list;
    }

    /** Choosable without calling liveness: by-free, rest elapsed, shield passed. */
    public static boolean open(VillageRegistry.Village v, long day) {
        // The filters choose applies before range, without ready's player and owner checks.
        return v.takeable >= 1 && v.by == 0
                && (v.raidedDay < 0 || day - v.raidedDay >= SZConfig.villagesRestDays())
                && day > v.protectedUntil;
    }

    /**
     * The why string for a chart row: a hard stop, then a claim on this
     * village, then rest / empty, then the capacity reasons, and only then
     * "the selector passed it over for another".
     */
    @Nullable
    public static String planWhy(ServerLevel level, Nest n,
                                 VillageRegistry.Village v, long day,
                                 List<VillageRegistry.Village> ranked) {
        // Checks run in the order the chart should report, so the first matching reason is shown.
        NestBank b = NestManager.bank(level, n);
        if (!enabled()) return WHY_OFF;
        // The village this Nest has claimed while its raid is out reads as raided rather than
        // locked.
        if (v.by == n.id && b.village != null) return WHY_RAIDED;
        if (!canRaid(n)) return WHY_STAGE;
        if (v.by != 0) return WHY_LOCKED;
        if (day <= v.protectedUntil) return WHY_CLAIM;
        if (v.raidedDay >= 0 && day - v.raidedDay < SZConfig.villagesRestDays())
            return WHY_REST;
        if (v.takeable < 1) return WHY_EMPTY;
        if (room(n, b) < 1) return WHY_FULL;
        if (cowboys(n, b, level.m_46467_()) == 0 && !SZConfig.testVillageCowboyless)
            return WHY_COWBOY;
        // Walking the ranked list: reaching v first means the selector would take it (null);
        // meeting an open village before it gives WHY_NEXT. ready is not checked here.
        for (VillageRegistry.Village r : ranked) {
            if (r == v) return null;
            if (open(r, day)) return WHY_NEXT;
        }
        return null;
    }

    /**
     * Nights until the Nest may raid again; a decision already made today
     * counts as one.
     */
    public static long planNights(Nest n, long day) {
        // Example: nextVillageDay 12 on day 10 gives 2 nights; with nextVillageDay already passed,
        // a decision made today still reports 1.
        long nights = n.memory.nextVillageDay > day
                ? n.memory.nextVillageDay - day : 0;
        return nights == 0 && n.memory.villageDecided == day ? 1 : nights;
    }

    public static boolean inRange(double d) {
        // A configured range of zero or less means no limit.
        int r = SZConfig.villagesRange();
        return r <= 0 || d <= r;
    }

    private static boolean ready(ServerLevel level, VillageRegistry.Village v,
                                 long day, String[] why) {
        // The bell must be in an entity-ticking area with a player within PLAYER_NEAR; otherwise
        // the reason is WHY_NOBODY.
        BlockPos bell = v.bellPos();
        if (!NestAccess.entityTicking(level, bell)
                || !NestManager.playerWithin(level, Vec3.m_82512_(bell), PLAYER_NEAR, true)) {
            why[0] = WHY_NOBODY;
            return false;
        }
        // With home owners at the bell, all owner checks must report HOME and the village must be
        // raidable within its radius.
        List<UUID> owners = NestManager.data(level).homes.ownersOf(bell);
        if (!owners.isEmpty()
                && (RaidRules.ownersHome(level, owners, bell, OWNER_RANGE, null)
                        != RaidPlanner.OwnerState.HOME
                    || !RaidRules.raidable(level, bell, v.radius, owners, OWNER_RANGE))) {
            why[0] = WHY_OWNER;
            return false;
        }
        // When griefing is refused at the bell, the village is also protected until the next day,
        // so choose skips it until then.
        if (!griefingAt(level, bell)) {
            v.protectedUntil = day + 1;
            NestManager.data(level).m_77762_();
            why[0] = WHY_CLAIM;
            return false;
        }
        return true;
    }

    /** Whether another raiding Nest is nearer to the bell. */
    private static boolean nearerNest(ServerLevel level, Nest self,
                                      BlockPos bell, double d) {
        // Only Nests that canRaid count, and a tie in distance keeps the village for self because
        // the test is strict.
        for (Nest other : NestManager.nests(level))
            if (other != self && canRaid(other)
                    && VillageRules.flat(bell, other.gate()) < d) return true;
        return false;
    }

    /** The server's real mobGriefing decision, never a config read. */
    private static boolean griefingAt(ServerLevel level, BlockPos bell) {
        // Reuses a shared Zombie from NestManager.phantom, given the bell's centre coordinates, so
        // the Forge griefing event is asked for the bell's location.
        Zombie host = NestManager.phantom(level);
        host.m_6027_(bell.m_123341_() + 0.5, bell.m_123342_(),
                bell.m_123343_() + 0.5);
        return ForgeEventFactory.getMobGriefingEvent(level, host);
    }

    // ------------------------------------------------------------------ party

    /**
     * Cowboys first, then guards, sleepers before virtual ones, captains
     * excluded, up to {@link #MAX_GUARDS} guards.
     */
    public static List<RaidPlanner.Pick> party(ServerLevel level, Nest n,
                                               NestBank b, VillageRegistry.Village v, long now) {
        List<RaidPlanner.Candidate> all = new ArrayList<>();
        boolean lookout = false;
        // A lookout anywhere among live entries or sleepers is passed to RaidPlanner.pool.
        for (Nest.LiveEntry e : n.live) lookout |= e.job == Job.LOOKOUT;
        for (NestBank.Sleeper s : b.sleepers) {
            lookout |= s.job == Job.LOOKOUT;
            // Only sleepers available now and on no raid become candidates; each virtual count
            // adds that many virtual candidates.
            if (s.availableAt <= now && s.raid == 0)
                all.add(RaidPlanner.Candidate.sleeper(s.uuid, s.kind, s.job, true,
                        RaidDirector.gear(s.nbt)));
        }
        for (Object2IntMap.Entry<String> e : n.virtual.object2IntEntrySet())
            for (int i = 0; i < e.getIntValue(); i++)
                all.add(RaidPlanner.Candidate.virtual(e.getKey()));
        // Passed to the pool when the larder is ready but not held.
        boolean holdButcher = NestLarder.ready(n, null)
                && !NestLarder.held(n, b);
        List<RaidPlanner.Candidate> fit = new ArrayList<>();
        for (RaidPlanner.Candidate c : RaidPlanner.pool(all,
                n.temp == NestTemp.HOT, lookout, holdButcher)) {
            RaidPlanner.Kind kind = RaidPlanner.Kind.of(c.kind());
            // Drops special kinds, roles other than normal or warrior, and captains.
            if (kind.special()
                    || !"normal".equals(kind.role()) && !"warrior".equals(kind.role())
                    || kind.warrior() == WarriorKind.CAPTAIN) continue;
            fit.add(c);
        }
        // Sleepers first, then more gear first, then by UUID text and kind, so equal candidates
        // keep a fixed order between runs.
        fit.sort(Comparator
                .comparing((RaidPlanner.Candidate c) -> !c.isSleeper())
                .thenComparing(Comparator.comparingInt(
                        RaidPlanner.Candidate::gear).reversed())
                .thenComparing(c -> c.uuid() != null ? c.uuid().toString() : "")
                .thenComparing(RaidPlanner.Candidate::kind));

        // One Cowboy per PEN_PLACES captives the pens and the village allow.
        int send = Math.min(cowboys(n, b, now),
                Math.max(1, (Math.min(room(n, b), v.takeable) + PEN_PLACES - 1)
                        / PEN_PLACES));
        // Example for send: room 5 and takeable 8 give min 5, and (5 + 2) / 3 = 2 Cowboys if two
        // are available; room 0 still asks for 1 through max(1, ...), capped by cowboys().
        List<RaidPlanner.Pick> picks = new ArrayList<>();
        // Cowboys are taken from idle sleepers first, then virtual counts, all with the GUARD pick
        // role; muster assigns the COWBOY role from the kind.
        for (NestBank.Sleeper s : b.sleepers)
            if (picks.size() < send && Cowboys.isCowboy(s.kind)
                    && s.availableAt <= now && s.raid == 0)
                picks.add(new RaidPlanner.Pick(RaidPlanner.Candidate.sleeper(
                        s.uuid, s.kind, s.job, true, 0), RaidRole.GUARD));
        for (Object2IntMap.Entry<String> e : n.virtual.object2IntEntrySet())
            for (int i = 0; i < e.getIntValue() && picks.size() < send
                    && Cowboys.isCowboy(e.getKey()); i++)
                picks.add(new RaidPlanner.Pick(
                        RaidPlanner.Candidate.virtual(e.getKey()), RaidRole.GUARD));

        int cowboys = picks.size();
        // Example: 2 Cowboys and 1 golem allow min(6, 2 * 2 + 1) = 5 guards; with no Cowboys the
        // base is still 2.
        int guards = Math.min(MAX_GUARDS,
                2 * Math.max(1, cowboys) + v.golems);
        // Guards are taken from the sorted fit list until the guard count is reached.
        for (RaidPlanner.Candidate c : fit) {
            if (picks.size() - cowboys >= guards) break;
            picks.add(new RaidPlanner.Pick(c, RaidRole.GUARD));
        }
        return picks;
    }

    // --------------------------------------------------------------- dispatch

    /** Musters a raid on the given village, or returns null when the Nest may not. */
    @Nullable
    public static VillageRaid start(ServerLevel level, Nest n,
                                    VillageRegistry.Village v, boolean fastRide) {
        ServerLevel o = level.m_7654_().m_129783_();
        NestBank b = NestManager.bank(o, n);
        // Refuses without a reason when a raid is out, the village is claimed, the world is
        // peaceful, griefing is off for the Nest or it cannot raid; the time window and room are
        // not checked here.
        if (!enabled() || b.raid != null || b.village != null || v.by != 0
                || o.m_46791_() == Difficulty.PEACEFUL
                || !NestManager.griefing(o, n) || !canRaid(n)) return null;
        // The level's own clock gives now, while muster reads the day from ModDays.
        long now = o.m_46467_();
        List<RaidPlanner.Pick> picks = party(o, n, b, v, now);
        // A fast ride asks muster to arrive FAST_RIDE ticks from now, and also marks the raid
        // forced in the log.
        return picks.isEmpty() ? null
                : muster(o, n, b, v, picks, now, fastRide ? FAST_RIDE : -1, fastRide);
    }

    /** Outcome of a commanded raid. */
    public enum Start {OK, BUSY, DAY, REFUSED}

    /** Result of a command; {@code why} holds the refusal reason. */
    public record Started(Start result, @Nullable VillageRaid raid, String why) {
        static Started of(Start result) {
            return new Started(result, null, "");
        }

        static Started refused(String why) {
            return new Started(Start.REFUSED, null, why);
        }
    }

    /** The direct command. Distance selects the target when it can. */
    public static Started command(ServerLevel level, Nest n,
                                   @Nullable ServerPlayer caller, boolean fastRide) {
        // Refusal order: off, busy, daytime, moon, stage, full, concurrency, no Cowboys, then
        // target and party. BUSY and DAY come back as their own outcomes, the others as REFUSED
        // with a reason.
        ServerLevel o = level.m_7654_().m_129783_();
        NestBank b = NestManager.bank(o, n);
        long now = o.m_46467_(), day = day(o), tod = NestClock.tod(o);
        if (!enabled() || o.m_46791_() == Difficulty.PEACEFUL
                || !NestManager.griefing(o, n)) return Started.refused(WHY_OFF);
        if (b.raid != null || b.village != null) return Started.of(Start.BUSY);
        if (!SZConfig.testVillageAnyTime && !NestClock.night(tod))
            return Started.of(Start.DAY);
        if (RaidDirector.moon(o)) return Started.refused(WHY_MOON);
        if (!canRaid(n)) return Started.refused(WHY_STAGE);
        if (room(n, b) < 1) return Started.refused(WHY_FULL);
        if (out() >= MAX_OUT) return Started.refused(WHY_CONCURRENT);
        if (cowboys(n, b, now) == 0 && !SZConfig.testVillageCowboyless)
            return Started.refused(WHY_COWBOY);

        String[] why = new String[]{WHY_TARGET};
        // A village near the caller overrides the automatic choice.
        VillageRegistry.Village v = callers(o, n, caller, day, why);
        if (v == null) return Started.refused(why[0]);
        List<RaidPlanner.Pick> picks = party(o, n, b, v, now);
        if (picks.isEmpty()) return Started.refused(WHY_PARTY);
        // When the usual gathering and ride would arrive after ARRIVE_BY,
        // arrive sooner instead.
        BlockPos from = RaidDirector.from(n);
        // Example: at tod 19_000 with GATHER 200 and a 1_200-tick ride, dawn is 20_400, past
        // ARRIVE_BY, so arriveIn becomes max(100, 20_000 − 19_000) = 1_000.
        long ride = rideTicks(from, edge(from, v.bellPos()));
        long dawn = tod + GATHER + ride;
        long arriveIn = fastRide ? COMMAND_FAST
                : dawn > ARRIVE_BY ? Math.max(COMMAND_FAST, ARRIVE_BY - tod) : -1;
        // Commanded raids are always logged as forced.
        return new Started(Start.OK, muster(o, n, b, v, picks, now,
                arriveIn, true), "");
    }

    /** Nearest village within {@link #COMMAND_NEAR} of a player in the overworld. */
    @Nullable
    public static VillageRegistry.Village near(ServerLevel level,
                                               ServerPlayer player) {
        // Only answers for a player standing in this level when this level is the one given by
        // Level.f_46428_.
        if (player.m_9236_() != level || level.m_46472_() != Level.f_46428_) return null;
        VillageRegistry.Village best = null;
        // Starting at COMMAND_NEAR keeps only bells at that distance or nearer; each nearer or
        // equal one replaces the best so far.
        double dist = COMMAND_NEAR;
        for (VillageRegistry.Village v : VillageRegistry.of(level).villages) {
            double d = VillageRules.flat(player.m_20183_(), v.bellPos());
            if (d <= dist) { dist = d; best = v; }
        }
        return best;
    }

    /**
     * Picks the village nearest the caller within COMMAND_NEAR, or falls back to choose with rest
     * days ignored.
     */
    @Nullable
    private static VillageRegistry.Village callers(ServerLevel level, Nest n,
                                                   @Nullable ServerPlayer caller, long day,
                                                   String[] why) {
        VillageRegistry.Village near = null;
        if (caller != null && caller.m_9236_() == level) {
            double best = COMMAND_NEAR;
            for (VillageRegistry.Village v : VillageRegistry.of(level).villages) {
                double d = VillageRules.flat(caller.m_20183_(), v.bellPos());
                if (d <= best) { best = d; near = v; }
            }
        }
        if (near == null) return choose(level, n, day, why, false);
        // A caller's village skips the rest and protection filters, but it must be unclaimed, in
        // range of the gate, not empty and pass ready.
        if (near.by != 0) { why[0] = WHY_LOCKED; return null; }
        if (!inRange(VillageRules.flat(n.gate(), near.bellPos()))) {
            why[0] = WHY_FAR; return null;
        }
        if (near.takeable < 1) { why[0] = WHY_EMPTY; return null; }
        return ready(level, near, day, why) ? near : null;
    }

    /**
     * Writes the new raid into the bank, reserves its members and claims the village; callers have
     * already checked every refusal.
     */
    private static VillageRaid muster(ServerLevel level, Nest n, NestBank b,
                                      VillageRegistry.Village v,
                                      List<RaidPlanner.Pick> picks, long now, long arriveIn,
                                      boolean forced) {
        long dayTime = ModDays.time(level);
        long day = dayTime / 24_000L;
        long tod = Math.floorMod(dayTime, 24_000L);
        VillageRaid r = new VillageRaid();
        // Raid ids come from a per-Nest counter in memory.
        r.id = n.memory.nextRaidId++;
        r.day = day;
        r.stage = VillageRaid.Stage.MUSTER;
        r.since = now;
        r.bell = v.bell;
        r.from = RaidDirector.from(n);
        r.edge = edge(r.from, v.bellPos());
        long ride = rideTicks(r);
        // With an arrival delay, depart is placed so depart + ride equals now + arriveIn; example:
        // a 600-tick ride and arriveIn 40 give depart now − 560, so the raid rides at once and
        // arrives 40 ticks later. Otherwise it departs GATHER ticks from now.
        r.depart = arriveIn >= 0 ? now - ride + arriveIn : now + GATHER;
        // Hold deadline: ticks to the next DAWN_TOD plus 16 per block from home to bell, that part
        // capped at 24000. Example: at tod 14_000 with a 100-block trip, 9_000 + 1_600 gives now +
        // 10_600.
        r.hold = now + Math.floorMod(DAWN_TOD - tod, 24_000L)
                + Math.min(24_000L, Math.round(
                VillageRules.flat(r.from, v.bellPos()) * 16.0));

        for (RaidPlanner.Pick p : picks) {
            RaidPlanner.Candidate who = p.who();
            // The role comes from the kind, not from the pick role party gave.
            VillageRaid.Role role = Cowboys.isCowboy(who.kind())
                    ? VillageRaid.Role.COWBOY : VillageRaid.Role.GUARD;
            r.cowboys += role == VillageRaid.Role.COWBOY ? 1 : 0;
            if (who.isSleeper()) {
                NestBank.Sleeper s = sleeper(b, who.uuid());
                // A picked sleeper no longer in the bank is skipped.
                if (s == null) continue;
                // Sleepers are tied to the raid by its id, become RAIDERs, lose their burrow and
                // stay unavailable until the hold deadline; the saved NBT is restamped and the
                // sleeper leaves the wake queue.
                s.raid = r.id; s.job = Job.RAIDER; s.burrow = -1; s.availableAt = r.hold;
                NestLink.restampSaved(s.nbt, Job.RAIDER, r.id);
                n.wakeQueue.remove(s.uuid);
                r.members.add(new VillageRaid.Member(s.uuid, role));
            } else {
                // Virtual members are taken off the count, the key is removed at zero, and the
                // reservation lets membersHome give them back.
                n.virtual.addTo(who.kind(), -1);
                if (n.virtual.getInt(who.kind()) <= 0) n.virtual.removeInt(who.kind());
                r.reserve.add(new VillageRaid.Reserved(who.kind(), role));
            }
        }
        r.size = r.members.size() + r.reserve.size();

        // Claiming the village makes choose and open skip it until close frees it.
        v.by = n.id;
        // Sets the next day an automatic raid is allowed, plus today's decision and reason.
        n.memory.nextVillageDay = day + SZConfig.villagesEveryNights();
        n.memory.villageDecided = day; n.villageWhy = WHY_RAIDED; n.villageWhyDay = day;
        n.jobsDirty = true;
        b.village = r; b.m_77762_();
        // Registering the Nest in SEEN here keeps the first step from treating a fresh raid as one
        // reloaded from an older day.
        VIEWS.put(n.id, new View(n.id, r)); SEEN.add(n.id);
        NestLayout outLayout = NestManager.layoutCached(n);
        // Burrows are resynced because the picked sleepers' burrows were cleared.
        if (outLayout != null) NestPopulation.syncBurrows(level, n, outLayout);
        NestManager.data(level).m_77762_();

        ZenroVel.LOGGER.info("Nest {} musters village raid {} on the "
                        + "village at {} ({} adults, {} takeable, {} golems): "
                        + "{} out, {} of them Cowboys{}",
                n.id, r.id, pos(v.bellPos()), v.adults, v.takeable, v.golems,
                r.size, r.cowboys, forced ? " (forced)" : "");
        return r;
    }

    /** The point {@link #EDGE} blocks out from the bell toward {@code from}. */
    public static BlockPos edge(BlockPos from, BlockPos bell) {
        // Example: from (100, 64, 0) with the bell at (0, 64, 0) gives len 100 and go 40, so the
        // edge is (40.5, 64, 0.5) as a block position. A home nearer than EDGE puts the edge at
        // the home position, and the height is always the bell's.
        double dx = from.m_123341_() - bell.m_123341_();
        double dz = from.m_123343_() - bell.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        double go = Math.min(len, SZConfig.testVillageEdge >= 0
                ? SZConfig.testVillageEdge : EDGE);
        // Under one block apart there is no direction, so the bell itself is the edge.
        if (len < 1.0) return bell;
        return BlockPos.m_274561_(bell.m_123341_() + 0.5 + dx / len * go,
                bell.m_123342_(),
                bell.m_123343_() + 0.5 + dz / len * go);
    }

    private static long rideTicks(VillageRaid r) {
        return rideTicks(r.from, r.edge);
    }

    private static long rideTicks(BlockPos from, BlockPos edge) {
        // Six ticks per flat block, capped at MAX_RIDE: 100 blocks ride 600 ticks, 500 blocks hit
        // the 2_400 cap.
        return Math.min(MAX_RIDE, Math.round(VillageRules.flat(from, edge)
                * RIDE_TICKS_A_BLOCK));
    }

    /**
     * Tick at which the riders reach the edge on paper.
     */
    public static long arrival(VillageRaid r) {
        return r.depart + rideTicks(r);
    }

    /**
     * Nine ticks per block for the walk home, capped at one day.
     */
    private static long walkHome(BlockPos at, BlockPos from) {
        return Math.min(24_000L, Math.round(VillageRules.flat(at, from)
                * HOME_TICKS_A_BLOCK));
    }

    /**
     * Tick at which the raid is home on paper, set once end or testEnd has filled back and
     * backFrom.
     */
    public static long homeAt(VillageRaid r) { return r.back + walkHome(r.backFrom, r.from); }

    // ---------------------------------------------------------------- journey

    public static boolean step(ServerLevel level, Nest n, long now) {
        // Peaceful is read from the same server-provided level that planning uses.
        return step(level, n, now,
                level.m_7654_().m_129783_().m_46791_() == Difficulty.PEACEFUL);
    }

    /**
     * Advances the raid through as many stages as it can take this tick.
     */
    private static boolean step(ServerLevel level, Nest n, long now,
                                boolean peaceful) {
        NestBank b = NestManager.bank(level, n);
        VillageRaid r = b.village;
        // A bank without a raid also clears the stale view.
        if (r == null) { VIEWS.remove(n.id); return false; }
        View view = view(n, r);

        // True only on the first step since reset, which is when a raid reloaded from an earlier
        // day is detected.
        boolean first = SEEN.add(n.id);
        if (!enabled()) { finishNow(level, n, r, VillageRaid.End.DISABLED, now, null, false); return true; }
        if (peaceful) { finishNow(level, n, r, VillageRaid.End.PEACEFUL, now, null, true); return true; }

        VillageRegistry.Village v = VillageRegistry.of(level).byBell(r.bell);
        // Stale when the village is gone, departure lies more than STALE ticks back, or, on the
        // first step, a raid not yet HOME belongs to another day.
        if (v == null || now - r.depart > STALE
                || first && r.stage != VillageRaid.Stage.HOME && r.day != day(level)) {
            finishNow(level, n, r, VillageRaid.End.STALE, now, null, false); return true;
        }

        // Refreshes the zone and owners at most every ZONE_EVERY ticks or after a login.
        rezone(level, view, v, now);
        if (r.stage == VillageRaid.Stage.RAID || r.stage == VillageRaid.Stage.HOME) {
            // While at the village or heading home, bodies are pruned and sent to paper with a
            // limit of 4, where finishNow passes Integer.MAX_VALUE.
            VillageBodies.prune(level, r);
            VillageBodies.toPaper(level, n, r, 4, null, false);
        }

        VillageRaid.Stage start = r.stage;
        // Calls stage until the stage stops changing, the raid closes, or one pass per stage has
        // run; example: a MUSTER raid whose depart and ride time both lie in the past moves to
        // RIDE and then RAID in one tick.
        for (int i = 0; i < VillageRaid.Stage.values().length && b.village == r; i++) {
            VillageRaid.Stage before = r.stage;
            stage(level, n, b, r, view, v, now);
            if (r.stage == before) break;
        }
        if (b.village == r) b.m_77762_();
        // True when the raid closed or changed stage this tick.
        return b.village != r || r.stage != start;
    }

    private static void stage(ServerLevel level, Nest n, NestBank b, VillageRaid r,
                              View view, VillageRegistry.Village v, long now) {
        // Night is [12000, DAWN_TOD); stage ends MUSTER, RIDE and RAID with DAWN outside it.
        long tod = NestClock.tod(level);
        boolean night = tod >= 12_000 && tod < DAWN_TOD;
        switch (r.stage) {
            case MUSTER -> {
                if (!night) {
                    end(level, n, r, view, VillageRaid.End.DAWN, now);
                } else if (now >= r.depart) to(r, view, VillageRaid.Stage.RIDE, now);
            }
            case RIDE -> {
                if (!night) end(level, n, r, view, VillageRaid.End.DAWN, now);
                else if (now - r.depart >= rideTicks(r)) to(r, view, VillageRaid.Stage.RAID, now);
            }
            case RAID -> {
                if (!night) { end(level, n, r, view, VillageRaid.End.DAWN, now); break; }
                // Owner list is the view's copy from rezone, refreshed at most every ZONE_EVERY
                // ticks.
                if (!view.owners.isEmpty()
                        && RaidRules.ownersHome(level, view.owners, r.bellPos(),
                            OWNER_RANGE, null) != RaidPlanner.OwnerState.HOME) {
                    end(level, n, r, view, VillageRaid.End.OWNER_AWAY, now); break;
                }
                // since was set on entering RAID, so this is time spent at the village.
                if (now - r.since >= TIMEOUT) { end(level, n, r, view, VillageRaid.End.TIMEOUT, now); break; }
                // LOST when half or more of the party has died with nothing taken (size 6, lost 3,
                // taken 0), or when Cowboys set out and none remain.
                if (r.size > 0 && r.lost * 2 >= r.size && r.taken == 0
                        || r.cowboys > 0 && r.count(VillageRaid.Role.COWBOY) == 0) {
                    end(level, n, r, view, VillageRaid.End.LOST, now); break;
                }
                // firstOut stays negative until something has been brought out of the village.
                if (r.firstOut < 0 && tod >= NOBODY_TOD) {
                    // Late in the night and still nothing out of the village.
                    end(level, n, r, view, VillageRaid.End.NOBODY, now); break;
                }
                List<Mob> alive = VillageBodies.live(level, r);
                // view.cowboy is the position of the first live CowboyZombie, or null when none is
                // loaded.
                view.cowboy = null;
                for (Mob m : alive) if (m instanceof CowboyZombie) {
                    view.cowboy = m.m_20182_(); break;
                }
                VillageDefence.step(level, n, r, v, alive, now);
                Column.step(level, n, r, view, alive, now);
                // Only a raid that set out with Cowboys can end as DONE.
                if (r.cowboys > 0 && Column.done(level, r, view, v, alive, now))
                    end(level, n, r, view, VillageRaid.End.DONE, now);
            }
            case HOME -> {
                Pens pens = Pens.of(n, NestManager.layoutCached(n));
                // Pens front is given to the column only while the pens are done.
                view.pens = pens != null && pens.done(n) ? pens.front() : null;
                List<Mob> alive = VillageBodies.live(level, r);
                Column.step(level, n, r, view, alive, now);
                boolean column = false;
                // The column lasts while any live Cowboy still carries captives.
                for (Mob m : alive) column |= m instanceof CowboyZombie c && c.hasCaptives();
                if (!alive.isEmpty()) {
                    // Live members get RETREAT_TIMEOUT ticks after entering HOME; then all but
                    // Cowboys carrying captives are released.
                    if (now - r.since < RETREAT_TIMEOUT) break;
                    for (Mob m : alive) {
                        if (m instanceof CowboyZombie c && c.hasCaptives()) continue;
                        VillageBodies.release(level, n, r, m);
                    }
                }
                // Closes once the paper walk home is over and no Cowboy still carries captives.
                if (now >= homeAt(r) && !column
                        ) close(level, n, b, r, now);
            }
        }
    }

    private static void to(VillageRaid r, View view, VillageRaid.Stage s, long now) {
        // since restarts on every stage change, so TIMEOUT and RETREAT_TIMEOUT measure the current
        // stage only.
        r.stage = s;
        r.since = now;
        view.update(r);
    }

    private static void end(ServerLevel level, Nest n, VillageRaid r,
                            View view, VillageRaid.End why, long now) {
        if (r.end == null) r.end = why;   // the first reason wins
        List<Mob> live = VillageBodies.live(level, r);
        // The paper position is taken before switching to HOME, since paperPos depends on the
        // stage; live members replace it with their average x and z at the edge's height.
        BlockPos paper = paperPos(r, now);
        if (!live.isEmpty()) {
            double x = 0, z = 0;
            for (Mob m : live) { x += m.m_20185_(); z += m.m_20189_(); }
            paper = BlockPos.m_274561_(x / live.size(), r.edge.m_123342_(),
                    z / live.size());
        }
        to(r, view, VillageRaid.Stage.HOME, now);
        // back and backFrom start the paper walk that homeAt and paperPos HOME read.
        r.back = now; r.backFrom = paper;
        VillageDefence.ended(level, r);
        ZenroVel.LOGGER.info("Nest {} village raid {}: over ({}), {} taken, "
                + "{} lost; home on paper at {}", n.id, r.id, r.end, r.taken,
                r.lost, homeAt(r));
    }

    /** Ends the raid at once and settles its members home on paper. */
    public static void finishNow(ServerLevel level, Nest n, VillageRaid r,
                           VillageRaid.End why, long now, @Nullable UUID leaving, boolean all) {
        // Does nothing when the bank no longer holds this raid.
        NestBank b = NestManager.bank(level, n);
        if (b.village != r) return;
        if (r.end == null) r.end = why;
        // leaving and all are passed unchanged to VillageBodies.toPaper, with no limit on the
        // count.
        VillageBodies.toPaper(level, n, r, Integer.MAX_VALUE, leaving, all);
        for (Mob m : VillageBodies.live(level, r))
            VillageBodies.release(level, n, r, m);
        // Members become available when a walk from the current paper position would reach home.
        close(level, n, b, r, now + walkHome(paperPos(r, now), r.from));
    }

    private static void close(ServerLevel level, Nest n, NestBank b, VillageRaid r,
                              long back) {
        // Column and members go home before the village is freed and the raid is dropped from the
        // bank and views.
        Column.home(level, n, b, r, back);
        membersHome(level, n, b, r, back);
        VillageRegistry.Village v = VillageRegistry.of(level).byBell(r.bell);
        if (v != null) {
            // The claim is released only if this Nest holds it; rest days start only when
            // something was taken out, so a raid that took no one leaves the village choosable.
            if (v.by == n.id) v.by = 0;
            if (r.firstOut >= 0) v.raidedDay = r.day;
        }
        VillageMaps.fact(n);
        ZenroVel.LOGGER.info("Nest {} village raid {} on the village at {}: home,"
                        + " ended by {} ({} out, {} lost, {} taken)", n.id, r.id,
                pos(r.bellPos()), r.end, r.size, r.lost, r.taken);
        b.village = null; b.m_77762_();
        VIEWS.remove(n.id);
        NestManager.data(level).m_77762_();
    }

    /** Members go back to their home jobs; reserved virtual ones return to the count. */
    private static void membersHome(ServerLevel level, Nest n, NestBank b,
                                    VillageRaid r, long back) {
        // changed guards the follow-up calls so a raid with no members left skips them.
        boolean changed = false;
        for (NestBank.Sleeper s : b.sleepers) {
            if (s.raid != r.id) continue;
            // Each sleeper tied to this raid id returns to its kind's home job, untied, available
            // at back and without a burrow, then goes through Cowboys.stable.
            s.raid = 0; s.job = RaidDirector.homeJob(s.kind);
            NestLink.restampSaved(s.nbt, s.job, 0);
            s.availableAt = back; s.burrow = -1; Cowboys.stable(b, s);
            changed = true;
        }
        // Each reservation gives one back to the virtual count; clearing the list keeps a second
        // call from returning them twice.
        for (VillageRaid.Reserved k : r.reserve) {
            n.virtual.addTo(k.kind(), 1);
            changed = true;
        }
        r.reserve.clear();
        if (changed) {
            n.jobsDirty = true;
            b.m_77762_(); NestManager.data(level).m_77762_();
        }
    }

    /**
     * Paper position by stage: home in MUSTER, between home and edge in RIDE, the edge in RAID and
     * between backFrom and home in HOME. Example: a 600-tick ride, 300 ticks after depart, is
     * halfway.
     */
    public static BlockPos paperPos(VillageRaid r, long now) {
        return switch (r.stage) {
            case MUSTER -> r.from;
            case RIDE -> lerp(r.from, r.edge,
                    rideTicks(r) <= 0 ? 1
                            : (double) (now - r.depart) / rideTicks(r));
            case RAID -> r.edge;
            case HOME -> {
                long walk = walkHome(r.backFrom, r.from);
                yield lerp(r.backFrom, r.from,
                        walk <= 0 ? 1 : (double) (now - r.back) / walk);
            }
        };
    }

    private static BlockPos lerp(BlockPos a, BlockPos b, double part) {
        // The fraction is clamped to [0, 1], so positions before depart or after arrival stay at
        // the ends.
        double p = Math.max(0, Math.min(1, part));
        return BlockPos.m_274561_(a.m_123341_() + (b.m_123341_() - a.m_123341_()) * p,
                a.m_123342_() + (b.m_123342_() - a.m_123342_()) * p,
                a.m_123343_() + (b.m_123343_() - a.m_123343_()) * p);
    }

    /**
     * Refreshes the zone and owners every {@link #ZONE_EVERY} ticks or after
     * a login.
     */
    private static void rezone(ServerLevel level, View view, VillageRegistry.Village v,
                               long now) {
        // Skips while the last refresh is younger than ZONE_EVERY and no login has happened since.
        if (now - view.zoneAt < ZONE_EVERY && view.zoneLogins == RaidDirector.logins()) return;
        view.zoneAt = now;
        view.zoneLogins = RaidDirector.logins();
        view.zone = VillageRules.zone(level, v);
        view.owners = NestManager.data(level).homes.ownersOf(v.bellPos());
    }

    // ------------------------------------------------------------- port links

    public static boolean isOut(ServerLevel level, Nest n, int raidId) {
        // Raid id 0 never matches an out raid.
        VillageRaid r = raidId != 0 ? NestManager.bank(level, n).village : null;
        return r != null && r.id == raidId;
    }

    /** Hold deadline of the raid that is out, or -1. */
    public static long holdOf(ServerLevel level, Nest n, int raidId) {
        // Returns -1 when no raid is out or the ids differ.
        VillageRaid r = NestManager.bank(level, n).village;
        return r != null && r.id == raidId ? r.hold : -1;
    }

    /**
     * 0 when no village raid is out.
     */
    public static int outId(NestBank bank) { return bank.village != null ? bank.village.id : 0; }

    /** Takes a loaded member back into its raid, or releases it. */
    public static boolean adopt(ServerLevel level, Nest n, Mob mob, NestLink link,
                                boolean fromDisk) {
        // A mob linked to another raid, or to none, is released.
        VillageRaid r = NestManager.bank(level, n).village;
        if (r == null || r.id != link.raid) {
            RaidDirector.release(level, n, mob, link);
            return false;
        }
        Vec3 pos = mob.m_20182_();
        // Near means within ADOPT_RANGE of the edge or of the bell, compared on squared distances.
        boolean near = pos.m_82557_(Vec3.m_82539_(r.edge)) <= ADOPT_RANGE * ADOPT_RANGE
                || pos.m_82557_(Vec3.m_82539_(r.bellPos())) <= ADOPT_RANGE * ADOPT_RANGE;
        // A mob that is not near or whose raid is not in RAID or HOME is dropped from the members
        // and released.
        if (!near || r.stage != VillageRaid.Stage.RAID && r.stage != VillageRaid.Stage.HOME) {
            r.members.removeIf(m -> m.uuid().equals(mob.m_20148_()));
            RaidDirector.release(level, n, mob, link);
            return false;
        }
        // An unknown mob joins as a Cowboy or guard by its class, unless VillageBodies.making is
        // set.
        if (r.roleOf(mob.m_20148_()) == null && !VillageBodies.making)
            r.members.add(new VillageRaid.Member(mob.m_20148_(),
                    mob instanceof CowboyZombie ? VillageRaid.Role.COWBOY : VillageRaid.Role.GUARD));
        // enlist then puts the link into the village phase as a RAIDER outside the Nest.
        enlist(link);
        return true;
    }

    static void enlist(NestLink link) {
        link.phase = NestLink.Phase.VILLAGE;
        link.job = Job.RAIDER;
        link.inside = false;
        link.returning = false;
    }

    // ----------------------------------------------------------------- mind

    public static boolean memberTick(ServerLevel level, Nest n, Mob mob,
                                     ZombieMind m, NestLink link, long now) {
        // A member keeps acting only while its raid is out and still lists it; otherwise it is
        // released.
        VillageRaid r = NestManager.bank(level, n).village;
        View view = r != null && r.id == link.raid ? view(n, r) : null;
        if (view == null || r.roleOf(mob.m_20148_()) == null) {
            RaidDirector.release(level, n, mob, link); return false;
        }
        enlist(link); link.at = mob.m_20182_();

        LivingEntity t = mob.m_5448_();
        // Members drop villager targets, far targets and targets inside the zone.
        if (t != null && t.m_6084_()) {
            // lastTarget records any living target, even one dropped just after.
            link.lastTarget = now;
            if (t instanceof AbstractVillager || t.m_20280_(mob) > 256
                    || VillageRules.inCircle(view.zone,
                        t.m_20185_(), t.m_20189_(), 0)) mob.m_6710_(null);
        }
        // Recently hurt means it has a recorded attacker and was hurt less than HURT_MEMORY ticks
        // ago by its own tick count.
        boolean recentHurt = mob.m_21188_() != null && mob.f_19797_ - mob.m_21213_() < HURT_MEMORY;
        boolean forging = mob instanceof CowboyZombie c && c.hasCaptives();
        // Targeting goes off for a Cowboy carrying captives, or when it is not recently hurt, no
        // player matching the selector is within PLAYER_REACH and no living iron golem is within
        // GOLEM_REACH.
        boolean off = forging || !recentHurt
                && level.m_5788_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                PLAYER_REACH, EntitySelector.f_20406_) == null
                && level.m_6443_(IronGolem.class,
                mob.m_20191_().m_82400_(GOLEM_REACH), LivingEntity::m_6084_).isEmpty();
        // The TARGET goal flag is only switched when the state changes, and switching off also
        // clears the current target.
        if (off != link.targetsOff) {
            link.targetsOff = off;
            if (off) { mob.f_21346_.m_25355_(Goal.Flag.TARGET); mob.m_6710_(null); }
            else mob.f_21346_.m_25374_(Goal.Flag.TARGET);
        }
        // A Cowboy carrying captives does not fight.
        if (forging && mob.m_5448_() != null) mob.m_6710_(null);
        // Nest activity tasks are cleared so raid members do not return to home work.
        if (m.task != null && NestPopulation.isNestActivity(m.task)) m.task = null;
        // In daylight a sun-exposed member marks itself buried and writes the link before trying;
        // a failed bury clears the flag.
        if (level.m_46461_() && Burrowing.exposedToSun(mob)) {
            link.buried = true; link.write(mob);
            if (!Burrowing.tryBury(mob)) link.buried = false;
        }
        return true;
    }

    /** Whether a raid member may mound here; null when it is not on a village raid. */
    @Nullable
    public static Boolean mayMound(Mob mob, NestLink link, BlockPos feet) {
        // null for mobs not on the village raid the view tracks; otherwise mounding is allowed
        // only outside the village zone.
        View v = VIEWS.get(link.nestId);
        return v != null && v.raidId == link.raid
                ? !VillageRules.inCircle(v.zone, feet, 0) : null;
    }

    // --------------------------------------------------------------- events

    public static void onMemberDeath(ServerLevel level, Nest n, Mob mob, DamageSource s) {
        // A death counts as lost only when the mob was still a member.
        VillageRaid r = NestManager.bank(level, n).village;
        if (r != null && r.members.removeIf(m -> m.uuid().equals(mob.m_20148_()))) {
            r.lost++; NestManager.bank(level, n).m_77762_();
        }
    }

    /**
     * A conversion passes the role to the new entity when it stays resident, else counts as a
     * loss; non-members are ignored.
     */
    public static void onMemberConverted(ServerLevel level, Nest n, Mob from,
                                         Entity to, boolean staysResident) {
        VillageRaid r = NestManager.bank(level, n).village;
        VillageRaid.Role role = r != null ? r.roleOf(from.m_20148_()) : null;
        if (role == null) return;
        r.members.removeIf(m -> m.uuid().equals(from.m_20148_()));
        if (staysResident) r.members.add(new VillageRaid.Member(to.m_20148_(), role));
        else r.lost++;
        NestManager.bank(level, n).m_77762_();
    }

    /** On stopping, members go to paper; otherwise raids finish at once. */
    public static void flushAll(ServerLevel level, VillageRaid.End why, boolean stopping) {
        // Works on the server-provided level and its clock, like planning.
        ServerLevel o = level.m_7654_().m_129783_();
        long now = o.m_46467_();
        if (stopping) {
            Handover.shutAll(o);
            Conversion.shutAll(o);
        }
        // Iterates a copy so Nests may change while raids finish.
        for (Nest n : new ArrayList<>(NestManager.nests(o))) {
            VillageRaid r = n.isAlive() && !n.dissolved
                    ? NestManager.bank(o, n).village : null;
            if (r == null) continue;
            // Isolate each departure/shutdown so one broken Nest cannot leave
            // its siblings outside across reload.
            try {
                // On stopping, members go to paper and the raid stays in the bank to be stepped
                // after restart.
                if (stopping) { VillageBodies.toPaper(o, n, r, Integer.MAX_VALUE, null, true); continue; }
                // A sleep with a player near the raid, when the config spares it, only frees the
                // column and sends the raid home; otherwise the raid finishes at once.
                if (why == VillageRaid.End.SLEEP && SZConfig.raidsSleepSparesNear()
                        && playerNearRaid(o, n, r)) { sleptThrough(o, n, r, now, VillageRaid.End.SLEEP); continue; }
                finishNow(o, n, r, why, now, null, true);
            } catch (RuntimeException ex) {
                NestManager.fault(n, now, ex);
            }
        }
    }

    /** Loaded member or captive of the raid that a player watches. */
    public static boolean playerNearRaid(ServerLevel level, Nest n, VillageRaid r) {
        // Checks loaded members first, then the raid's captives.
        for (Mob m : VillageBodies.live(level, r))
            if (RaidBodies.watched(level, m.m_20182_())) return true;
        for (Mob m : Captives.ofRaid(level, n.id, r.id))
            if (RaidBodies.watched(level, m.m_20182_())) return true;
        return false;
    }

    /**
     * Frees the column and ends the raid, when it has not ended yet, for a
     * raid a player was near while time passed.
     */
    static void sleptThrough(ServerLevel level, Nest n, VillageRaid r,
                             long now, VillageRaid.End why) {
        NestBank b = NestManager.bank(level, n);
        // The column is freed at the current paper position before the raid is sent home.
        Column.freeAll(level, n, b, r, paperPos(r, now));
        // end runs only when the raid is not already HOME, so its end reason and paper walk are
        // set once.
        if (r.stage != VillageRaid.Stage.HOME) end(level, n, r, view(n, r), why, now);
        b.m_77762_();
    }

    /**
     * A time skip past the night: raids a player is near end at dawn.
     */
    public static void clockJumped(ServerLevel level, long now) {
        // Nothing happens while it is still night after the jump.
        long tod = NestClock.tod(level);
        if (tod >= 12_000 && tod < DAWN_TOD) return;
        for (Nest n : new ArrayList<>(NestManager.nests(level))) {
            VillageRaid r = n.isAlive() && !n.dissolved
                    ? NestManager.bank(level, n).village : null;
            // Raids already heading home are left alone.
            if (r == null || r.stage == VillageRaid.Stage.HOME) continue;
            // Isolate each reclamation so one broken bank cannot strand or skip
            // the others after a time jump.
            try {
                if (playerNearRaid(level, n, r))
                    sleptThrough(level, n, r, now, VillageRaid.End.DAWN);
            } catch (RuntimeException ex) {
                NestManager.fault(n, now, ex);
            }
        }
    }

    /** Whether a raid, on paper or by a live member, is within range of a position. */
    public static boolean raidWithin(ServerLevel level, Vec3 pos,
                                     double range, long now) {
        // Raids still mustering have no position and are skipped.
        for (Nest n : NestManager.nests(level)) {
            VillageRaid r = n.isAlive() && !n.dissolved
                    ? NestManager.bank(level, n).village : null;
            if (r == null || r.stage == VillageRaid.Stage.MUSTER) continue;
            // Paper position is compared horizontally from its block centre.
            BlockPos at = paperPos(r, now);
            double dx = at.m_123341_() + 0.5 - pos.f_82479_;
            double dz = at.m_123343_() + 0.5 - pos.f_82481_;
            if (dx * dx + dz * dz <= range * range) return true;
            // Live bodies are compared at their own height, so the check is horizontal too.
            for (Mob body : VillageBodies.live(level, r)) {
                if (body.m_20182_().m_82531_(pos.f_82479_, body.m_20186_(),
                        pos.f_82481_) <= range * range) return true;
            }
        }
        return false;
    }

    /** Closes the raid of an abandoned Nest. */
    public static void onAbandon(ServerLevel level, Nest n) {
        // Closes directly, without finishNow's papering and release of live bodies; members return
        // after the walk from the paper position.
        NestBank b = NestManager.bank(level, n);
        VillageRaid r = b.village;
        if (r == null) return;
        if (r.end == null) r.end = VillageRaid.End.ABANDONED;
        long now = level.m_46467_();
        close(level, n, b, r, now + walkHome(paperPos(r, now), r.from));
    }

    /** Integration-only terminal seam; production callers remain automatic. */
    public static void testEnd(ServerLevel level, Nest n, VillageRaid.End why, BlockPos from) {
        // After end, back and backFrom are overwritten so the walk home starts from the given
        // position.
        VillageRaid r = NestManager.bank(level, n).village;
        if (r == null) return;
        long now = level.m_46467_();
        end(level, n, r, view(n, r), why, now);
        r.back = now; r.backFrom = from;
    }

    // ----------------------------------------------------------------- views

    static View view(Nest n, VillageRaid r) {
        // Rebuilds the view when memory has none or holds one for an older raid.
        View v = VIEWS.get(n.id);
        if (v == null || v.raidId != r.id) {
            v = new View(n.id, r);
            VIEWS.put(n.id, v);
        }
        return v;
    }

    @Nullable
    public static View view(int nestId, int raidId) {
        // Returns null when the stored view belongs to another raid.
        View v = VIEWS.get(nestId);
        return v != null && v.raidId == raidId ? v : null;
    }
    /**
     * Returns a copy so callers can iterate while views change.
     */
    static List<View> views() { return new ArrayList<>(VIEWS.values()); }

    /**
     * Clears the shared views and SEEN, so the next step of each reloaded raid counts as first,
     * and resets the other raid helpers.
     */
    public static void reset() {
        VIEWS.clear(); SEEN.clear(); VillageBodies.reset();
        Captives.clear(); Handover.clear(); Conversion.clear(); Freed.clear();
    }

    /**
     * Linear search of the bank's sleepers by UUID; null when absent.
     */
    @Nullable private static NestBank.Sleeper sleeper(NestBank b, UUID uuid) {
        for (NestBank.Sleeper s : b.sleepers) if (s.uuid.equals(uuid)) return s;
        return null;
    }

    /**
     * Day number from ModDays, the same clock check and muster read.
     */
    static long day(ServerLevel level) { return ModDays.day(level); }
    static String pos(BlockPos p) {
        return p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_();
    }

    /**
     * Only ServerPlayers that NestManager accepts as real count, compared by horizontal distance.
     */
    static boolean playerNear(ServerLevel level, Vec3 pos, double range) {
        for (Player p : level.m_6907_()) {
            if (p instanceof ServerPlayer sp && NestManager.isRealPlayer(sp)) {
                double dx = p.m_20185_() - pos.f_82479_;
                double dz = p.m_20189_() - pos.f_82481_;
                if (dx * dx + dz * dz <= range * range) return true;
            }
        }
        return false;
    }

    /**
     * A box around the bell grown by r sideways and 32 up and down.
     */
    static AABB around(BlockPos bell, double r) {
        return new AABB(bell).m_82377_(r, 32, r);
    }
}
