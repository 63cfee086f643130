package com.zenrovel.nest.scout;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.entity.ScoutZombie;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestNbt;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.crow.CrowRules;
import com.zenrovel.nest.hq.BaseMap;
import com.zenrovel.nest.hq.WarMaps;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidScouting;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidSpots;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The nest's zombie scout.
 *
 * <p>A living nest picks one of its remembered targets whose owner is
 * home, travels there on paper ({@link #GOING}), shows a scout body
 * near the base ({@link #THERE}) that sketches it, and travels back
 * on paper ({@link #HOME}) to hand the sketch to its war maps.
 *
 * <p>A frightened or unwatched body is banked and shown again later;
 * a killed scout is counted as lost and the nest waits
 * {@link #RETURN_DAYS} days before scouting again.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Scouts {
    /** Game days without scouting after a lost scout. */
    public static final int RETURN_DAYS = 3;

    /** Visit stages, as saved. */
    public static final int GOING = 0;

    public static final int THERE = 1;

    public static final int HOME = 2;

    /**
     * Trip time per horizontal block from the nest gate, clamped to
     * {@link #PAPER_MIN} and {@link #PAPER_MAX} ticks.
     */
    public static final double PAPER_TICKS_PER_BLOCK = 5;
    public static final long PAPER_MIN = 100;
    public static final long PAPER_MAX = 2400;

    /** Radii of the rings around the base where the scout may stand. */
    static final int[] RING = {40, 46, 34};

    /** Bearings sampled per ring. */
    static final int BEARINGS = 12;

    /**
     * Candidate spots checked per attempt to appear. The start index
     * rotates between attempts, so every candidate is examined over time.
     */
    static final int LOOKS = 12;

    /** Ticks before a frightened scout may appear again. */
    public static final long COME_BACK = 600;

    /** Radius with no player in it that counts as the scout having left unseen. */
    public static final double LEAVE_GONE = 24;

    /**
     * Ticks after the scout starts leaving before it is banked even
     * if it was never out of sight.
     */
    public static final long LEAVE_TICKS = 1200;

    /** Travel ticks of a scout sent by command. */
    public static final long SEND_TICKS = 100;
    /** Most remembered visits and sketch tiles for a complete visit. */
    public static final int MAX_VISITS = 16;

    /** Ticks between attempts to start a visit. */
    public static final int START_EVERY = 200;

    /** Test hooks: overrides used only by the tests (negative or null: off). */
    @Nullable
    public static Vec3 testAppear;
    /**
     * A value of 0 is a real override; only negatives turn these off.
     */
    public static long testTravel = -1;
    public static long testComeBack = -1;
    public static long testLeave = -1;

    /** Test-only counters. */
    public static int testOut;
    public static int testBanked;

    /** Scout bodies currently in the world, by nest id. */
    private static final Map<Integer, ScoutZombie> LIVE = new LinkedHashMap<>();

    /** Last standoff candidate index checked, per nest. */
    private static final Map<Integer, Integer> LOOKED = new HashMap<>();

    /** Whether a failure was already logged this run. */
    private static boolean faulted;

    private Scouts() {}

    /**
     * The trip in flight.
     */
    public static final class Visit {
        /**
         * Keys read by load(). Anything else is kept in unknown and written back on save.
         */
        private static final Set<String> KEYS = Set.of("Base", "Owner", "Origin", "Stage",
                "Due", "Arrived", "BackAt", "LeaveAt", "Sketch", "Fled", "Sent");

        public BlockPos base;
        @Nullable
        public UUID owner;
        public long origin;
        public int stage;
        public long due;
        public long arrived = -1;
        public long backAt;
        /** When the scout started to leave (-1: still looking). */
        public long leaveAt = -1;
        public BaseMap.Sketch sketch;
        /** Times the scout fled during this visit. */
        public int fled;
        /** Sent by a player's command. */
        public boolean sent;
        /**
         * Not saved, so a loaded visit has no body until it appears again.
         */
        @Nullable
        public UUID body;
        /** Values written by a newer build - carried through a save. */
        private CompoundTag unknown = new CompoundTag();

        public Visit(BlockPos base, @Nullable UUID owner, long origin, long due) {
            this.base = base;
            this.owner = owner;
            this.origin = origin;
            this.due = due;
            this.sketch = new BaseMap.Sketch(origin);
        }

        public boolean complete() {
            return sketch.tileIds.size() >= Scouts.MAX_VISITS;
        }

        CompoundTag save() {
            // Unknown values go in first, with the known keys written on top.
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128356_("Base", base.m_121878_());
            if (owner != null) {
                tag.m_128365_("Owner", new IntArrayTag(UUIDUtil.m_235881_(owner)));
            }
            tag.m_128356_("Origin", origin);
            tag.m_128344_("Stage", (byte) stage);
            tag.m_128356_("Due", due);
            tag.m_128356_("Arrived", arrived);
            tag.m_128356_("BackAt", backAt);
            tag.m_128356_("LeaveAt", leaveAt);
            tag.m_128365_("Sketch", sketch.save());
            tag.m_128405_("Fled", fled);
            tag.m_128379_("Sent", sent);
            return tag;
        }

        static Visit load(CompoundTag tag) {
            // An owner is stored as four ints; any other length loads as no owner.
            int[] who = tag.m_128465_("Owner");
            Visit v = new Visit(BlockPos.m_122022_(tag.m_128454_("Base")),
                    who.length == 4 ? UUIDUtil.m_235885_(who) : null,
                    tag.m_128454_("Origin"), tag.m_128454_("Due"));
            // Clamps a corrupt or unexpected stage into GOING..HOME.
            v.stage = Math.max(GOING, Math.min(HOME, tag.m_128445_("Stage")));
            v.arrived = tag.m_128441_("Arrived") ? tag.m_128454_("Arrived") : -1;
            v.backAt = tag.m_128454_("BackAt");
            v.leaveAt = tag.m_128441_("LeaveAt") ? tag.m_128454_("LeaveAt") : -1;
            // Type 10 is a compound tag. Without one, the fresh sketch from the constructor stays.
            if (tag.m_128425_("Sketch", 10)) {
                v.sketch = BaseMap.Sketch.load(tag.m_128469_("Sketch"));
            }
            v.fled = tag.m_128451_("Fled");
            v.sent = tag.m_128471_("Sent");
            v.unknown = NestNbt.unknown(tag, KEYS);
            return v;
        }
    }

    /**
     * The nest's scouting record: when its scout died, its recent
     * visits, its trip in flight (at most one) and its counts.
     */
    public static final class State {
        private static final Set<String> KEYS = Set.of("Died", "Visits", "Visit",
                "Done", "Lost");

        /** Day its scout was lost (-1: alive). */
        public long died = -1;
        /** Packed base position -> last visit day. */
        public final LinkedHashMap<Long, Long> visits = new LinkedHashMap<>();
        @Nullable
        public Visit visit;
        /** Visits that brought a sketch home. */
        public int done;
        /** Scouts killed in the field. */
        public int lost;
        private CompoundTag unknown = new CompoundTag();

        /**
         * Unknown values alone are enough to keep the record saved.
         */
        public boolean saved() {
            return died != -1 || !visits.isEmpty() || visit != null
                    || done > 0 || lost > 0 || !unknown.m_128456_();
        }

        public void load(CompoundTag tag) {
            died = tag.m_128441_("Died") ? tag.m_128454_("Died") : -1;
            visits.clear();
            for (Tag t : tag.m_128437_("Visits", 10)) {
                CompoundTag c = (CompoundTag) t;
                // Keeps the first MAX_VISITS entries in saved order, which is oldest first.
                if (visits.size() < MAX_VISITS) {
                    visits.put(c.m_128454_("Base"), c.m_128454_("Day"));
                }
            }
            visit = tag.m_128425_("Visit", 10)
                    ? Visit.load(tag.m_128469_("Visit")) : null;
            done = tag.m_128451_("Done");
            lost = tag.m_128451_("Lost");
            unknown = NestNbt.unknown(tag, KEYS);
        }

        public CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128356_("Died", died);
            ListTag list = new ListTag();
            // Insertion order is kept, so the list is saved oldest first.
            visits.forEach((b, d) -> {
                CompoundTag c = new CompoundTag();
                c.m_128356_("Base", b);
                c.m_128356_("Day", d);
                list.add(c);
            });
            tag.m_128365_("Visits", list);
            if (visit != null) {
                tag.m_128365_("Visit", visit.save());
            }
            tag.m_128405_("Done", done);
            tag.m_128405_("Lost", lost);
            return tag;
        }

        /** Newest visit day of any base within 48 blocks (-1: never). */
        public long lastVisit(BlockPos pos) {
            long last = -1;
            for (Map.Entry<Long, Long> e : visits.entrySet()) {
                if (HomeRegistry.horizontalSq(pos.m_123341_() + 0.5,
                        pos.m_123343_() + 0.5, BlockPos.m_122022_(e.getKey()))
                        <= 2304.0) {
                    last = Math.max(last, e.getValue());
                }
            }
            return last;
        }

        void visited(BlockPos pos, long day) {
            // Every entry within 48 blocks is replaced, so a base that shifts a little keeps one
            // entry. The new entry goes to the end of the insertion order.
            visits.entrySet().removeIf(e -> HomeRegistry.horizontalSq(
                    pos.m_123341_() + 0.5, pos.m_123343_() + 0.5,
                    BlockPos.m_122022_(e.getKey()))
                    <= 2304.0);
            visits.put(pos.m_121878_(), day);
            // Evicts the oldest entries until at most MAX_VISITS remain.
            while (visits.size() > MAX_VISITS) {
                visits.remove(visits.keySet().iterator().next());
            }
        }
    }

    /** Whether this nest may scout at all this day. */
    public static boolean has(Nest n, long day) {
        return SZConfig.scoutEnabled() && WarMaps.on()
                && n.isAlive() && !n.dissolved
                && n.stage >= RaidSettings.current().minStage()
                && !dead(n, day);
    }

    /** Whether its last scout died within the last {@link #RETURN_DAYS} days. */
    public static boolean dead(Nest n, long day) {
        // Example: lost on day 10 with RETURN_DAYS 3 blocks days 10 to 12; scouting may resume on
        // day 13.
        return n.scout.died != -1 && day - n.scout.died < RETURN_DAYS;
    }

    /**
     * Trip time: proportional to the horizontal distance from the nest
     * gate, clamped.
     */
    public static long travel(Nest n, BlockPos base) {
        if (testTravel >= 0) {
            return testTravel;
        }
        BlockPos gate = n.gate();
        double d = Math.sqrt(HomeRegistry.horizontalSq(gate.m_123341_() + 0.5,
                gate.m_123343_() + 0.5, base));
        // Example: 100 blocks gives 500 ticks; 10 blocks gives 50, raised to 100; 1000 blocks
        // gives 5000, capped at 2400.
        return Math.max(PAPER_MIN, Math.min(PAPER_MAX,
                Math.round(d * PAPER_TICKS_PER_BLOCK)));
    }

    /** Delay before a frightened scout appears again - the test clock. */
    static long comeBack() {
        return testComeBack >= 0 ? testComeBack : COME_BACK;
    }

    /** Ticks of leaving before the scout is banked - the test clock. */
    static long leaveTicks() {
        return testLeave >= 0 ? testLeave : LEAVE_TICKS;
    }

    /**
     * The owner the visit is for: the visit's owner first, then the
     * matching target's owners, who must be counted (or, for a sent
     * visit, a real player) and within 64 blocks of the base. Null:
     * nobody is home.
     */
    @Nullable
    public static ServerPlayer ownerHome(ServerLevel level, Nest n, Visit v) {
        List<UUID> owners = new ArrayList<>(4);
        if (v.owner != null) {
            owners.add(v.owner);
        }
        NestMemory.TargetMemory t = WarMaps.near(n, v.base);
        if (t != null) {
            owners.addAll(t.owners);
        }
        for (UUID id : owners) {
            // A sent visit accepts any real player, not only counted ones.
            if (level.m_46003_(id) instanceof ServerPlayer p
                    && (CrowRules.counted(p) || v.sent && NestManager.isRealPlayer(p))
                    && HomeRegistry.horizontalSq(p.m_20185_(), p.m_20189_(), v.base)
                            <= 4096.0) {
                return p;
            }
        }
        return null;
    }

    /** Same question for a remembered target alone. */
    @Nullable
    static ServerPlayer ownerHome(ServerLevel level, NestMemory.TargetMemory t) {
        for (UUID id : t.owners) {
            if (level.m_46003_(id) instanceof ServerPlayer p && CrowRules.counted(p)
                    && HomeRegistry.horizontalSq(p.m_20185_(), p.m_20189_(), t.pos)
                            <= 4096.0) {
                return p;
            }
        }
        return null;
    }

    /**
     * When the next visit to a target may begin: the last visit day
     * plus the configured gap, or today if it was never visited.
     */
    public static long nextDay(Nest n, NestMemory.TargetMemory t, long day) {
        long last = n.scout.lastVisit(t.pos);
        // Example: last visit day 5, gap 3: on day 6 the answer is 8; on day 9 it is 9.
        return last < 0 ? day : Math.max(day, last + SZConfig.scoutEveryDays());
    }

    /**
     * One nest's scouting step. Returns true when the nest's scouting
     * state changed and needs saving.
     */
    public static boolean tick(ServerLevel level, Nest n, long t, boolean peaceful) {
        State s = n.scout;
        // An existing visit keeps ticking even when scouting is off or peaceful, so it can be
        // wound down below.
        if (s.visit == null && (!SZConfig.scoutEnabled() || peaceful)) {
            return false;
        }
        try {
            long day = Chronicle.day(level);
            Visit v = s.visit;
            if (v == null) {
                // t / 20 changes once per 20 ticks, so this holds for one 20-tick stretch in every
                // 200, shifted by the nest id so nests do not all try together. For nest id 3 that
                // is t from 140 to 159, then 340 to 359.
                return (t / 20 + n.id) % 10 == 0 && start(level, n, t, day);
            }
            ScoutZombie body = body(n);
            if (!SZConfig.scoutEnabled() || !n.isAlive() || n.dissolved) {
                // Scouting was switched off or the nest is gone: drop
                // the trip and remove its body.
                if (body != null) {
                    bank(level, n, body, false);
                }
                s.visit = null;
                return true;
            }
            boolean dirty = switch (v.stage) {
                case GOING -> {
                    if (t < v.due) {
                        yield false;
                    }
                    v.stage = THERE;
                    v.arrived = t;
                    // backAt = now lets the body appear on the first step at the base.
                    v.backAt = t;
                    yield true;
                }
                case THERE -> there(level, n, v, body, t, peaceful);
                default -> {
                    // The way home is paper too: by 'due' the sketch
                    // is handed in.
                    if (t < v.due) {
                        yield false;
                    }
                    home(level, n, v, day);
                    yield true;
                }
            };
            return dirty;
        } catch (RuntimeException e) {
            if (!faulted) {
                faulted = true;
                ZenroVel.LOGGER.warn("A nest's zombie scout failed (logged once a run; his visit is dropped)", e);
            }
            ScoutZombie body = body(n);
            if (body != null) {
                bank(level, n, body, false);
            }
            s.visit = null;
            return true;
        }
    }

    /**
     * Starts a visit if one is due: among targets not visited within
     * the configured gap and whose owner is home, the one visited
     * longest ago (never visited first).
     */
    public static boolean start(ServerLevel level, Nest n, long t, long day) {
        if (level.m_46791_() == Difficulty.PEACEFUL || !has(n, day)) {
            return false;
        }
        NestMemory.TargetMemory best = null;
        ServerPlayer bestOwner = null;
        long bestLast = Long.MAX_VALUE;
        int every = SZConfig.scoutEveryDays();
        for (NestMemory.TargetMemory target : n.memory.targets) {
            long last = n.scout.lastVisit(target.pos);
            // && binds tighter than ||. A target is skipped if it was visited within the gap, or
            // if it was not visited longer ago than the best so far. Never visited (-1) beats any
            // day, and ties keep the first target found. Example: gap 2 on day 10 skips a target
            // visited on day 9 and prefers day 7 over day 8.
            if (last >= 0 && day - last < every || last >= bestLast) {
                continue;
            }
            ServerPlayer owner = ownerHome(level, target);
            if (owner != null) {
                best = target;
                bestOwner = owner;
                bestLast = last;
            }
        }
        if (best == null) {
            return false;
        }
        // The origin comes from the target's map when it has one, else from the base position.
        begin(n, best.pos, bestOwner.m_20148_(),
                best.map != null ? best.map.origin : BaseMap.originFor(
                        best.pos.m_123341_(), best.pos.m_123343_()),
                t + travel(n, best.pos));
        return true;
    }

    private static Visit begin(Nest n, BlockPos base, @Nullable UUID owner,
            long origin, long due) {
        Visit v = new Visit(base.m_7949_(), owner, origin, due);
        n.scout.visit = v;
        return v;
    }

    /** The stay at the base until the scout leaves. */
    private static boolean there(ServerLevel level, Nest n, Visit v,
            @Nullable ScoutZombie body, long t, boolean peaceful) {
        boolean dirty = false;
        // Leaving is decided once: when the sketch is complete or the stay reaches the configured
        // maximum.
        if (v.leaveAt < 0 && (v.complete() || t - v.arrived >= SZConfig.scoutMaxTicks())) {
            v.leaveAt = t;
            dirty = true;
        }
        ServerPlayer owner = ownerHome(level, n, v);
        if (body != null && body.m_6084_()) {
            // Also leaves when the owner is no longer home, or in peaceful.
            boolean go = v.leaveAt >= 0 || owner == null || peaceful;
            body.setLeaving(go, t);
            // Reads as: not ticking, or (leaving or frightened) and not watched. A watched scout
            // that is leaving falls through to the next branch.
            if (!NestAccess.entityTicking(level, body.m_20183_())
                    || (go || body.frightened(t)) && !RaidBodies.watched(level, body.m_20182_())) {
                // Not ticking, or leaving or frightened with nobody
                // watching: bank the body; a frightened scout waits
                // before it appears again.
                v.backAt = t + (body.frightened(t) ? comeBack() : 0);
                bank(level, n, body, false);
                body = null;
                dirty = true;
            } else if (go && (gone(level, body) || t - body.leavingSince() >= leaveTicks())) {
                bank(level, n, body, false);
                body = null;
                dirty = true;
            }
        } else if (body != null) {
            // Returns before the trip home starts, so the death handler can mark the scout lost
            // and drop the visit.
            return dirty; // the body is dying: wait for its death
        }
        // The trip home starts only once the body is out of the world.
        if (body == null && v.leaveAt >= 0) {
            // Done looking: the trip home begins.
            v.stage = HOME;
            v.due = t + travel(n, v.base);
            return true;
        }
        if (body == null && t >= v.backAt && !peaceful && owner != null) {
            dirty |= appear(level, n, v, owner, t);
        }
        return dirty;
    }

    /** No player near the scout and its spot is not seen. */
    static boolean gone(ServerLevel level, ScoutZombie body) {
        return !NestManager.playerWithin(level, body.m_20182_(), LEAVE_GONE, true)
                && !RaidSpots.seen(level, body.m_20183_());
    }

    /**
     * The return: hands the sketch to the nest's war maps and, if it
     * holds anything, records the visit.
     */
    static void home(ServerLevel level, Nest n, Visit v, long day) {
        NestMemory.TargetMemory t = WarMaps.near(n, v.base);
        // The sketch is handed in only to a living nest, but a non-empty sketch is counted either
        // way.
        if (t != null && n.isAlive() && !n.dissolved) {
            WarMaps.scoutHome(level, n, t, v.sketch);
        }
        // An empty sketch records no visit, so the target stays eligible for another trip.
        if (!v.sketch.tileIds.isEmpty()) {
            n.scout.visited(v.base, day);
            n.scout.done++;
        }
        n.scout.visit = null;
    }

    /** The nest's scout body in the world, if any and not removed. */
    @Nullable
    public static ScoutZombie body(Nest n) {
        ScoutZombie s = LIVE.get(n.id);
        // A removed body is not returned, though its LIVE entry may remain.
        return s != null && !s.m_213877_() ? s : null;
    }

    /** Whether the entity is the live body of its nest's scout. */
    public static boolean isLive(ScoutZombie scout) {
        // Nest id 0 never counts as live.
        return scout.nestId() != 0 && LIVE.get(scout.nestId()) == scout;
    }

    /** How many scout bodies are currently in the world. */
    public static int liveTotal() {
        return LIVE.size();
    }

    /**
     * Spawns the scout body at a free spot near the base, only where
     * entities are ticking.
     */
    static boolean appear(ServerLevel level, Nest n, Visit v, ServerPlayer owner, long t) {
        Vec3 at = testAppear != null ? testAppear : spot(level, n, v, owner);
        // Without a spot, or outside ticking chunks, nothing spawns and the next step tries again.
        if (at == null || !NestAccess.entityTicking(level, BlockPos.m_274446_(at))) {
            return false;
        }
        ScoutZombie scout = ModEntities.SCOUT.get().m_20615_(level);
        if (scout == null) {
            return false;
        }
        double dx = v.base.m_123341_() + 0.5 - at.f_82479_;
        double dz = v.base.m_123343_() + 0.5 - at.f_82481_;
        scout.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_,
                (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90), 0);
        if (!level.m_45786_(scout)) {
            return false;
        }
        // Registered in LIVE before the body joins the level, because onJoin cancels any scout
        // with a nest id that is not the live one. If joining fails, the entry is taken out again.
        scout.setUp(n.id, v.base, v.origin, v.sketch, homeWay(n, v.base));
        LIVE.put(n.id, scout);
        if (!level.m_7967_(scout)) {
            LIVE.remove(n.id);
            return false;
        }
        v.body = scout.m_20148_();
        testOut++;
        return true;
    }

    /** Horizontal unit vector from the base towards the nest gate. */
    static Vec3 homeWay(Nest n, BlockPos base) {
        BlockPos gate = n.gate();
        Vec3 way = new Vec3(gate.m_123341_() - base.m_123341_(), 0,
                gate.m_123343_() - base.m_123343_());
        // If the base sits on the gate, +X is used to avoid normalizing a zero vector.
        return way.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : way.m_82541_();
    }

    /**
     * A standing spot on the rings around the base, trying bearings
     * outward from the direction of the nest. Checks {@link #LOOKS}
     * candidates per call, continuing where the last call stopped.
     */
    @Nullable
    static Vec3 spot(ServerLevel level, Nest n, Visit v, ServerPlayer owner) {
        Vec3 home = homeWay(n, v.base);
        double from = Math.atan2(home.f_82481_, home.f_82479_);
        // bearing 0 faces the nest; the others alternate to either side of it
        RaidSpots.Ref ref = new RaidSpots.Ref(owner.m_146904_(), false, owner);
        int total = RING.length * BEARINGS;
        int first = LOOKED.getOrDefault(n.id, 0);
        // With 3 rings of 12 bearings there are 36 candidates, so this checks 12 per call.
        for (int k = 0; k < Math.min(LOOKS, total); k++) {
            int i = (first + k) % total;
            int ring = i / BEARINGS;
            int b = i % BEARINGS;
            // Turns bearing indices into alternating sides of the nest direction: b = 0, 1, 2, 3,
            // 4 gives 0, +1, -1, +2, -2 steps of 30 degrees, and b = 11 gives +6, the bearing
            // facing away from the nest.
            int side = ((b + 1) / 2) * (b % 2 == 0 ? -1 : 1);
            double a = from + side * 2 * Math.PI / BEARINGS;
            BlockPos column = BlockPos.m_274561_(
                    v.base.m_123341_() + 0.5 + Math.cos(a) * RING[ring],
                    v.base.m_123342_(),
                    v.base.m_123343_() + 0.5 + Math.sin(a) * RING[ring]);
            RaidSpots.Check check = RaidSpots.check(level, column, ref, true, false);
            if (check.ok()) {
                // On success the next call starts at this same candidate, so an accepted spot is
                // tried first again.
                LOOKED.put(n.id, i);
                Vec3 stand = NestPopulation.standSpot(level, check.spot());
                if (stand != null) {
                    return stand;
                }
            }
        }
        // Advances a full batch past where this call started. Example: first 30 with 36 candidates
        // gives 6, so three calls cover every candidate.
        LOOKED.put(n.id, (first + LOOKS) % total);
        return null;
    }

    /** Tally of why each ring spot is accepted or refused. */
    public static String spotWhy(ServerLevel level, Nest n, Visit v, ServerPlayer owner) {
        Map<String, Integer> why = new LinkedHashMap<>();
        Vec3 home = homeWay(n, v.base);
        double from = Math.atan2(home.f_82481_, home.f_82479_);
        RaidSpots.Ref ref = new RaidSpots.Ref(owner.m_146904_(), false, owner);
        for (int i = 0; i < RING.length * BEARINGS; i++) {
            // Unlike spot(), bearings go in plain 30-degree steps from the nest direction and all
            // 36 candidates are checked. The angles are the same set of twelve that spot() reaches
            // by alternating sides.
            double a = from + (i % BEARINGS) * 2 * Math.PI / BEARINGS;
            int r = RING[i / BEARINGS];
            RaidSpots.Check check = RaidSpots.check(level,
                    BlockPos.m_274561_(v.base.m_123341_() + 0.5 + Math.cos(a) * r,
                            v.base.m_123342_(),
                            v.base.m_123343_() + 0.5 + Math.sin(a) * r),
                    ref, true, false);
            why.merge(check.ok() ? "ok" : String.valueOf(check.why()), 1, Integer::sum);
        }
        return why.toString();
    }

    /**
     * Takes the body out of the world while keeping the visit; the
     * body is discarded unless it is already leaving the level.
     */
    static void bank(ServerLevel level, Nest n, ScoutZombie body, boolean inLeaveEvent) {
        // Only this body's own entry is removed, so a stale body cannot unregister a newer one.
        if (LIVE.get(n.id) == body) {
            LIVE.remove(n.id);
        }
        Visit v = n.scout.visit;
        if (v != null) {
            v.body = null;
        }
        testBanked++;
        NestManager.data(overworld(level)).m_77762_();
        // Inside the leave event the body is already leaving the level, so it is not discarded
        // again.
        if (!inLeaveEvent) {
            body.m_146870_();
        }
    }

    /** Removes a live scout whose nest or visit is gone. */
    public static void checkStray(ScoutZombie scout) {
        if (!(scout.m_9236_() instanceof ServerLevel level) || !isLive(scout)) {
            return;
        }
        Nest n = NestManager.byId(overworld(level), scout.nestId());
        if (n == null) {
            // With the nest gone, the body is discarded without banking.
            LIVE.remove(scout.nestId());
            scout.m_146870_();
        } else if (!n.isAlive() || n.dissolved || n.scout.visit == null) {
            bank(level, n, scout, false);
        }
    }

    /** Counts a flight on the scout's current visit. */
    public static void fled(ScoutZombie scout) {
        if (!(scout.m_9236_() instanceof ServerLevel level) || !isLive(scout)) {
            return;
        }
        Nest n = NestManager.byId(overworld(level), scout.nestId());
        if (n != null && n.scout.visit != null) {
            n.scout.visit.fled++;
        }
    }

    private static ServerLevel overworld(ServerLevel level) {
        // Falls back to the given level when it has no server.
        return level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
    }

    /** Why a nest cannot send a scout now (null: ready) — for /scout. */
    @Nullable
    public static String whyNot(Nest n) {
        if (!SZConfig.scoutEnabled()) {
            return "zenrovel.command.scout.off";
        }
        if (!n.isAlive() || n.dissolved) {
            return "zenrovel.command.scout.dead_nest";
        }
        return null;
    }

    /**
     * Sends the nest's scout to the player's base by command,
     * replacing its current visit. Null: refused (see {@link #whyNot}).
     */
    @Nullable
    public static Visit send(ServerLevel level, Nest n, ServerPlayer player) {
        if (whyNot(n) != null) {
            return null;
        }
        ScoutZombie body = body(n);
        if (body != null) {
            bank(level, n, body, false);
        }
        Visit old = n.scout.visit;
        // A non-empty sketch from the replaced trip is handed in first. An empty one is simply
        // dropped.
        if (old != null && !old.sketch.tileIds.isEmpty()) {
            // hands in the old trip's sketch before the new one replaces it
            home(level, n, old, Chronicle.day(level));
        }
        n.scout.visit = null;
        RaidScouting.Census c = RaidScouting.census(level, player);
        BlockPos centre = c.centre();
        NestMemory.TargetMemory t = WarMaps.near(n, centre);
        if (t == null) {
            t = RaidScouting.note(level, n, centre, java.util.List.of(player.m_20148_()),
                    c.wealth(), c.score(), c.extent(), "command",
                    Chronicle.day(level));
        }
        // If no target could be noted, the census centre itself is the base.
        BlockPos base = t != null ? t.pos : centre;
        long origin = t != null && t.map != null ? t.map.origin
                : BaseMap.originFor(base.m_123341_(), base.m_123343_());
        // A sent trip takes SEND_TICKS, not the distance-based travel time.
        Visit v = begin(n, base, player.m_20148_(), origin, level.m_46467_() + SEND_TICKS);
        v.sent = true;
        NestManager.data(level).m_77762_();
        return v;
    }

    /** A killed live scout is lost. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ScoutZombie scout)
                || !(scout.m_9236_() instanceof ServerLevel level) || !isLive(scout)) {
            return;
        }
        died(level, scout);
    }

    private static void died(ServerLevel level, ScoutZombie scout) {
        LIVE.remove(scout.nestId());
        ServerLevel overworld = overworld(level);
        Nest n = NestManager.byId(overworld, scout.nestId());
        if (n != null) {
            // The visit is dropped and the nest waits before scouting again.
            n.scout.died = Chronicle.day(overworld);
            n.scout.visit = null;
            n.scout.lost++;
            NestManager.data(overworld).m_77762_();
        }
    }

    /** Killed or dying: lost; otherwise the body is banked. */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof ScoutZombie scout)
                || !(event.getLevel() instanceof ServerLevel level) || !isLive(scout)) {
            return;
        }
        // A removal as killed, or a body that is dying, counts as a loss even if onDeath did not
        // handle it. Once onDeath has removed the LIVE entry, isLive fails, so a loss is never
        // counted twice.
        if (scout.m_146911_() == Entity.RemovalReason.KILLED || scout.m_21224_()) {
            died(level, scout);
            return;
        }
        Nest n = NestManager.byId(overworld(level), scout.nestId());
        if (n != null) {
            bank(level, n, scout, true);
        } else {
            LIVE.remove(scout.nestId());
        }
    }

    /** Scouts that are not live (e.g. reloaded from a save) may not join. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ScoutZombie scout
                && !event.getLevel().m_5776_()
                && scout.nestId() != 0 && !isLive(scout)) {
            // Scout bodies are never restored from saved chunks. The visit is saved without its
            // body, and the trip resumes by appearing again.
            event.setCanceled(true);
        }
    }

    /** Scouts never grief. */
    @SubscribeEvent
    public static void onGriefing(EntityMobGriefingEvent event) {
        if (event.getEntity() instanceof ScoutZombie) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Per-run state starts fresh, so the failure warning can be logged once again.
        LIVE.clear();
        LOOKED.clear();
        faulted = false;
    }

    /**
     * Marks the data dirty and discards every live scout body,
     * keeping the visits.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerStopping(ServerStoppingEvent event) {
        ServerLevel overworld = event.getServer().m_129783_();
        if (overworld == null) {
            return;
        }
        if (!LIVE.isEmpty()) {
            NestManager.data(overworld).m_77762_();
        }
        Iterator<Map.Entry<Integer, ScoutZombie>> it = LIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ScoutZombie> e = it.next();
            // Removed from LIVE before the discard, so onLeave no longer sees the body as live and
            // neither banks it nor counts a loss.
            it.remove();
            Nest n = NestManager.byId(overworld, e.getKey());
            if (n != null && n.scout.visit != null) {
                n.scout.visit.body = null;
            }
            e.getValue().m_146870_();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LIVE.clear();
        LOOKED.clear();
    }

    /** Test seam: restore defaults and discard live bodies. */
    public static void testReset() {
        testAppear = null;
        testTravel = -1;
        testComeBack = -1;
        testLeave = -1;
        testOut = 0;
        testBanked = 0;
        // Iterates a copy, since entries are removed from LIVE in the loop.
        for (ScoutZombie scout : new ArrayList<>(LIVE.values())) {
            LIVE.remove(scout.nestId());
            scout.m_146870_();
        }
        LIVE.clear();
        LOOKED.clear();
    }

    /** Whether the player is the visit's owner. */
    public static boolean isFor(Visit v, Player player) {
        // A visit with no owner is never for anyone.
        return player.m_20148_().equals(v.owner);
    }
}
