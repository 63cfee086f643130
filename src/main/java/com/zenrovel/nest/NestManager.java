package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.block.NestHeartBlock;
import com.zenrovel.block.NestHeartBlockEntity;
import com.zenrovel.event.ModDays;
import com.zenrovel.event.TowerWatch;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.LayoutCache;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.nest.farm.Garden;
import com.zenrovel.nest.farm.Stable;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidScouting;
import com.zenrovel.nest.scout.Scouts;
import com.zenrovel.nest.secret.Rooms;
import com.zenrovel.nest.secret.Secrets;
import com.zenrovel.nest.secret.TrapControl;
import com.zenrovel.nest.site.SiteFinder;
import com.zenrovel.nest.village.FarCaptives;
import com.zenrovel.nest.village.Freed;
import com.zenrovel.nest.village.Pens;
import com.zenrovel.nest.village.Settlers;
import com.zenrovel.nest.village.VillageRaids;
import com.zenrovel.reward.Rewards;
import com.zenrovel.warrior.Warband;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "zenrovel")
public final class NestManager {

    public static final int RUIN_KEEP_OUT = 150;
    /** Extra blocks beyond the active radius that keep a hot nest hot. */
    public static final int HOT_EXTRA = 32;
    /** Ticks a hot nest stays hot with nobody near. */
    public static final int HOT_HOLD = 600;
    /** Ticks a cold nest keeps its layout cached. */
    public static final int LAYOUT_KEEP = 12000;
    /** Time budget of one survey pass. */
    public static final long SURVEY_NANOS = 1000000L;
    /** Ticks between founding attempts. */
    public static final int FOUND_EVERY = 1200;
    /** Distance from every base an anchor player must have. */
    public static final int ROAMING = 100;

    private static @Nullable NestWorldData cachedData;
    private static @Nullable ServerLevel cachedLevel;
    private static @Nullable Zombie phantom;
    private static @Nullable ServerLevel phantomLevel;
    private static final List<Show> SHOWS = new ArrayList<>();
    private static boolean warnedMigration;

    private NestManager() {}

    /**
     * Nest data lives on the overworld whichever level is passed, so every dimension shares one
     * cache; it is reloaded when the server's overworld instance changes.
     */
    public static NestWorldData data(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        if (cachedLevel != overworld || cachedData == null) {
            cachedData = NestWorldData.get(overworld);
            cachedLevel = overworld;
        }
        return cachedData;
    }

    public static List<Nest> nests(ServerLevel level) { return data(level).nests; }

    public static @Nullable Nest byId(ServerLevel level, int id) { return data(level).byId(id); }

    public static NestBank bank(ServerLevel level, Nest n) {
        return NestBank.get(level.m_7654_().m_129783_(), n.id);
    }

    /** Everyone the nest has: live, sleeping, virtual and held back for a raid. */
    public static int population(ServerLevel level, Nest n) {
        NestBank bank = bank(level, n);
        return n.live.size() + bank.sleepers.size() + n.virtualTotal() + bank.raidReserved();
    }

    // --- lifecycle ---------------------------------------------------------------------------

    public static Nest found(ServerLevel level, NestPlan plan, FoundReason why) {
        return found(level, plan, why, null);
    }

    /**
     * Founds a nest at stage 1 with a few virtual workers.
     *
     * @param made        the layout, when the caller already measured one for this plan
     *                    ({@link LayoutCache#put}); null otherwise
     */
    public static Nest found(ServerLevel level, NestPlan plan, FoundReason why,
                             @Nullable NestLayout made) {
        // The new id is taken from nextId before anything else, so ids are never reused even if
        // founding fails further down.
        NestWorldData data = data(level);
        long day = ModDays.day(level);
        Nest nest = new Nest(data.nextId++, plan);
        if (made != null) LayoutCache.put(nest.id, plan, made);
        nest.state = NestState.FOUNDING;
        nest.stage = 1;
        nest.founded = day;
        nest.stageDay = day;
        nest.lastDay = day;
        nest.lastSim = level.m_7654_().m_129783_().m_46467_();
        nest.gateSealed = GateControl.wantSealed(level.m_7654_().m_129783_().m_46468_());

        // A few hands to set it going.
        RandomSource seedRng = RandomSource.m_216335_(plan.seed() ^ (long) nest.id * 0x9E3779B97F4A7C15L);
        for (Role role : new Role[] {Role.DIGGER, Role.MINER, Role.BUILDER, Role.NORMAL}) {
            Roles.Loadout l = Roles.loadoutFor(role, seedRng, day);
            nest.virtual.addTo(ResidentKind.key(EntityType.f_20501_, role, l.tier()), 1);
        }
        // Called before the nest joins the list, so the layout check and stage ends are set before
        // any tick sees it.
        layout(nest); // prime the cache
        data.nests.add(nest);
        // The founding counter is per day: a new day resets it to zero before counting this nest,
        // which foundingBlocked reads as "today".
        if (data.foundedDay != day) {
            data.foundedDay = day;
            data.foundedCount = 0;
        }
        data.foundedCount++;
        data.changed();
        NestEvents.onFounded(nest, why);
        return nest;
    }

    /** Whether a new nest may stand at this gate: spaced from every living nest, under the nest
     *  cap, and clear of ruins — within the keep-out always, within the spacing until the
     *  refound cooldown has passed. */
    public static boolean canFoundAt(ServerLevel level, BlockPos gate) {
        NestWorldData data = data(level);
        int spacing = SZConfig.NEST_SPACING.get();
        // Dead or dissolved nests neither block the spacing nor count toward the cap.
        int alive = 0;
        for (Nest n : data.nests) {
            if (!n.isAlive() || n.dissolved) continue;
            alive++;
            // Spacing is Chebyshev on x and z, so it forms a square around each gate, not a
            // circle.
            if (chebyshev(gate, n.gate()) < spacing) return false;
        }
        // The cap counts living, undissolved nests.
        if (alive >= SZConfig.nestMaxNests()) return false;
        long day = ModDays.day(level);
        int cooldown = SZConfig.NEST_REFOUND_COOLDOWN.get();
        int keepOut = SZConfig.nestRuinKeepOut();
        for (Ruin r : data.ruins) {
            int d = chebyshev(gate, r.gate());
            // A ruin inside the keep-out blocks for good; one only inside the spacing blocks until
            // its day plus the cooldown. With spacing 200, keep-out 150 and cooldown 10, a gate
            // 180 away from a day-5 ruin is refused through day 14 and allowed from day 15.
            boolean cooled = d < spacing && day < r.day() + cooldown;
            if (d < keepOut || cooled) return false;
        }
        return true;
    }

    /**
     * Height is ignored: (0,64,0) to (3,10,-7) gives 7.
     */
    public static int chebyshev(BlockPos a, BlockPos b) {
        return Math.max(Math.abs(a.m_123341_() - b.m_123341_()),
                Math.abs(a.m_123343_() - b.m_123343_()));
    }

    public static void abandon(ServerLevel level, Nest nest, AbandonCause cause, @Nullable Player by) {
        // Only a living nest can be abandoned; a second call is a no-op, so ruins and events are
        // not doubled.
        if (!nest.isAlive()) return;
        NestWorldData data = data(level);
        // Raids and crows are dropped before the state changes, while they can still see the nest
        // as alive.
        RaidDirector.onAbandon(level.m_7654_().m_129783_(), nest, by);
        CrowDirector.onNestGone(level.m_7654_().m_129783_(), nest);
        nest.state = NestState.ABANDONED;
        nest.cause = cause;
        data.addRuin(new Ruin(nest.gate(), ModDays.day(level)));
        // A broken heart is already gone; any other end leaves it standing, so put it out.
        if (cause != AbandonCause.HEART_BROKEN) putOutHeart(level.m_7654_().m_129783_(), nest);
        data.changed();
        // Only a broken heart or a command counts as razing; other causes let residents go
        // unrazed.
        boolean razed = cause == AbandonCause.HEART_BROKEN || cause == AbandonCause.COMMAND;
        NestPopulation.letGo(level.m_7654_().m_129783_(), nest, razed);
        NestEvents.onAbandoned(nest, cause, by);
    }

    /** Turns off the nest's active heart blocks, at its heart and its former heart position,
     *  where they still belong to this nest. */
    private static void putOutHeart(ServerLevel overworld, Nest nest) {
        // Both heart positions are checked, since a heart being moved may stand at either.
        for (BlockPos p : new BlockPos[] {nest.heart, nest.heartFrom}) {
            BlockState st = p != null ? NestAccess.state(overworld, p) : null;
            if (st == null || !(st.m_60734_() instanceof NestHeartBlock)
                    || !st.m_61143_(NestHeartBlock.ACTIVE)) continue;
            if (!(NestAccess.blockEntity(overworld, p) instanceof NestHeartBlockEntity h)
                    || h.nestId() != nest.id) continue;
            // Flag 3 updates neighbours and sends the change to clients.
            NestAccess.setBlock(overworld, p, st.m_61124_(NestHeartBlock.ACTIVE, false), 3);
        }
    }

    /** Marks the nest dissolved and lets its raids, crows and residents go. */
    public static void dissolve(ServerLevel level, Nest nest) {
        nest.dissolved = true;
        // letGo marks a nest already released on purpose; only a nest that died on its own is
        // logged.
        if (!nest.letGo) {
            ZenroVel.LOGGER.info("Nest {} died out (no heart, and nobody left or its shrine can never be dug)", nest.id);
        }
        data(level).changed();
        RaidDirector.onAbandon(level.m_7654_().m_129783_(), nest);
        CrowDirector.onNestGone(level.m_7654_().m_129783_(), nest);
        NestPopulation.letGo(level.m_7654_().m_129783_(), nest, false);
    }

    /** What a revival came to — the command turns it into a message. */
    public enum Revival { ALIVE, REVIVED, OVERLAP, NO_SHRINE }

    /**
     * Brings a dissolved nest back. Refused when its shrine unit is spent or its claim overlaps
     * another living nest; otherwise its clocks restart from now.
     */
    public static Revival revive(ServerLevel level, Nest n) {
        if (!n.dissolved) return Revival.ALIVE;
        NestLayout L = layout(n);
        int shrine = L.roomUnit(RoomType.SHRINE);
        // Unit state 3 marks a spent unit; a spent shrine means the nest can never get its heart
        // back. An index outside unitState is not treated as spent.
        if (shrine >= 0 && shrine < n.unitState.length && n.unitState[shrine] == 3) {
            return Revival.NO_SHRINE;
        }
        // Checked after the shrine so a spent nest reports NO_SHRINE even when it also overlaps.
        if (overlapping(level, n) != null) return Revival.OVERLAP;
        ServerLevel overworld = level.m_7654_().m_129783_();
        long now = overworld.m_46467_();
        // Restart the clocks from now and drop the transient state.
        n.dissolved = false;
        n.letGo = false;
        n.lastSim = now;
        n.lastDay = ModDays.day(overworld);
        n.clockPhase = null;
        n.hatchNight = false;
        n.guardsLive = 0;
        n.dayCrewWanted = 0;
        n.faultUntil = 0L;
        n.wakeQueue.clear();
        n.wakeBurrows.clear();
        n.jobsDirty = true;
        NestConstruction.cool(n);
        // Temperature is worked out fresh and its since-time stamped, so edges in the tick start
        // from a known state.
        n.temp = temperature(overworld, n, now);
        if (n.temp == NestTemp.HOT) n.hotSince = now;
        else if (n.temp == NestTemp.COLD) n.coldSince = now;
        NestBank bank = bank(level, n);
        // The bank's orphan flag is cleared and the bank saved, or removeGone would keep it as
        // holding something.
        if (bank.orphans) { bank.orphans = false; bank.m_77762_(); }
        data(level).changed();
        ZenroVel.LOGGER.info("Nest {} lives again (a command)", n.id);
        return Revival.REVIVED;
    }

    /** The first other living nest whose claim overlaps this one, if any (revive's guard). */
    public static @Nullable Nest overlapping(ServerLevel level, Nest n) {
        for (Nest o : data(level).nests) {
            if (o == n || !o.isAlive() || o.dissolved) continue;
            // The other claim is grown by 2 blocks, so claims closer than that count as
            // overlapping too.
            if (o.claim().m_191961_(2).m_71049_(n.claim())) return o;
        }
        return null;
    }

    // --- founding ------------------------------------------------------------------------------

    /** Why founding is blocked right now, or null when it may go ahead. */
    public static @Nullable String foundingBlocked(ServerLevel level, boolean test) {
        if (!SZConfig.nestFounding()) return "disabled";
        if (level.m_46791_() == Difficulty.PEACEFUL) return "peaceful";
        if (griefingOff(level)) return "mob_griefing";
        ServerLevel overworld = level.m_7654_().m_129783_();
        long day = ModDays.day(overworld);
        if (day < SZConfig.NEST_FIRST_DAY.get()) return "first_day";
        NestWorldData data = data(level);
        int alive = 0;
        for (Nest n : data.nests) if (n.isAlive() && !n.dissolved) alive++;
        if (alive >= SZConfig.nestMaxNests()) return "max_nests";
        // At most one nest is founded per day.
        if (data.foundedDay == day && data.foundedCount >= 1) return "today";
        if (!test && SiteFinder.busy()) return "busy";
        return null;
    }

    /** Whether mob griefing is off: the game rule, then the Forge mob-griefing event for a
     *  zombie at world spawn. */
    public static boolean griefingOff(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        // When the game rule allows griefing, the Forge event is not asked.
        if (overworld.m_46469_().m_46207_(GameRules.f_46132_)) return false;
        Zombie z = phantom(overworld);
        BlockPos spawn = overworld.m_220360_();
        // The phantom zombie is moved to world spawn so the event sees a real mob at a real place.
        z.m_6027_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
        return !ForgeEventFactory.getMobGriefingEvent(overworld, z);
    }

    /** A founding attempt: picks the next anchor player and starts a site search there. True
     *  when the search started. */
    public static boolean tryFounding(ServerLevel level) {
        // Founding happens only in the overworld.
        if (level.m_46472_() != Level.f_46428_) return false;
        if (foundingBlocked(level, false) != null) return false;
        ServerPlayer anchor = nextAnchor(level);
        if (anchor == null) return false;
        return SiteFinder.start(level, anchor, false, null);
    }

    /** The next anchor: a real, connected player, not on cooldown, outside every nest and far
     *  from all their bases; players take turns in uuid order. */
    public static @Nullable ServerPlayer nextAnchor(ServerLevel level) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            // Only real players who pass the second check on their connection are anchors.
            if (isRealPlayer(p) && p.f_8941_.m_9294_()) players.add(p);
        }
        if (players.isEmpty()) return null;
        // Sorting by uuid gives a stable turn order that survives joins and quits; foundTurn picks
        // up from where the last anchor left off.
        players.sort(Comparator.comparing(Entity::m_20148_));
        NestWorldData data = data(level);
        long now = level.m_46467_();
        for (int k = 0; k < players.size(); k++) {
            // floorMod keeps the turn in range even when foundTurn is large or the player count
            // shrank.
            int turn = Math.floorMod(data.foundTurn + k, players.size());
            ServerPlayer p = players.get(turn);
            if (SiteFinder.onCooldown(p.m_20148_(), now)) continue;
            // A player standing inside a nest is skipped.
            if (nestAt(level, p.m_20183_()) != null) continue;
            // With no recorded base, the world spawn stands in for one.
            List<BlockPos> bases = data.homes.basesOf(p.m_20148_());
            // Without a recorded base, a player within ROAMING of spawn does not count as roaming.
            if (bases.isEmpty()) bases = List.of(level.m_220360_());
            boolean roaming = true;
            for (BlockPos b : bases) {
                if (HomeRegistry.horizontalSq(p.m_20185_(), p.m_20189_(), b)
                        < (double) ROAMING * ROAMING) {
                    roaming = false;
                    break;
                }
            }
            if (roaming) {
                // The turn moves past the chosen player only, so players skipped this time are
                // tried first next time.
                data.foundTurn = turn + 1;
                data.m_77762_();
                return p;
            }
        }
        return null;
    }

    // --- queries -------------------------------------------------------------------------------

    public static @Nullable Nest nestAt(ServerLevel level, BlockPos pos) {
        // Outside the overworld there are never nests.
        return level.m_46472_() == Level.f_46428_ ? data(level).index().nestAt(pos) : null;
    }

    public static @Nullable Nest nearestActive(ServerLevel level, BlockPos pos, double range) {
        if (level.m_46472_() != Level.f_46428_) return null;
        Nest best = null;
        // Squared range; each closer active nest shrinks it, so the nearest wins and ties keep the
        // first.
        double bestSq = range * range;
        for (Nest n : data(level).nests) {
            double d = n.gate().m_123331_(pos);
            if (n.state == NestState.ACTIVE && d <= bestSq) {
                best = n;
                bestSq = d;
            }
        }
        return best;
    }

    /** Whether pos is treasury of an active nest: a treasury cell holding no chest, or the
     *  nest's own chest. */
    public static boolean isTreasury(ServerLevel level, BlockPos pos) {
        Nest n = nestAt(level, pos);
        if (n == null || n.state != NestState.ACTIVE) return false;
        // Until the layout is ready, the whole claim counts as treasury.
        NestLayout L = layoutIfReady(n);
        // Until the layout is ready, the whole claim counts as treasury.
        if (L == null) return true;
        if (!L.treasuryCells().contains(pos.m_121878_())) return false;
        BlockState state = NestAccess.state(level, pos);
        // A cell without a chest counts; a chest counts only when it belongs to this nest.
        return state == null || !(state.m_60734_() instanceof ChestBlock)
                || Treasury.isNestChest(NestAccess.blockEntity(level, pos), n.id);
    }

    // --- layouts ----------------------------------------------------------------------------

    /** The nest's layout from {@link LayoutCache}, checked against its plan. */
    public static NestLayout layout(Nest n) { return checked(n, LayoutCache.get(n)); }

    /** The layout if it is ready, else null. */
    public static @Nullable NestLayout layoutIfReady(Nest n) {
        NestLayout L = LayoutCache.ifReady(n);
        return L != null ? checked(n, L) : null;
    }

    /** The layout only if the cache holds one right now, else null. */
    public static @Nullable NestLayout layoutCached(Nest n) {
        NestLayout L = LayoutCache.peek(n);
        return L != null ? checked(n, L) : null;
    }

    /** On a plan change: migrates the nest's progress when its stage ends moved, then refreshes
     *  its units, pens unit and memory anchors. */
    private static NestLayout checked(Nest n, NestLayout L) {
        // Plans are compared by identity: the work below runs once per new plan object.
        if (n.checkedPlan == n.plan) return L;
        n.checkedPlan = n.plan;
        int[] seal = L.stageEnd();
        // All-zero stage ends mean none were recorded yet; those are taken as they are, with no
        // migration.
        if (!Arrays.stream(n.stageEnd).allMatch(e -> e == 0)
                && !Arrays.equals(n.stageEnd, seal)) {
            migrate(n, L);
        } else {
            n.stageEnd = seal; // no stage ends yet, or unchanged
            n.marks = marks(L);
        }
        // Units cover the layout's units plus one per mine.
        n.ensureUnits(L.units().size() + n.mines.size());
        n.village.pensUnit = L.roomUnit(RoomType.PENS);
        NestMemory.Anchors a = new NestMemory.Anchors(L.anchors().wagonYard,
                L.anchors().gateOutside, L.anchors().greatHall);
        // Anchors are replaced only when they differ.
        if (!a.equals(n.memory.anchors))
            n.memory.anchors = a;
        return L;
    }

    /**
     * The stage ends moved: rescales planned progress onto the new stage ends and resets the
     * units.
     */
    public static void migrate(Nest n, NestLayout L) {
        int[] oldSeal = n.stageEnd;
        int[] newSeal = L.stageEnd();
        // The migration is logged once per server run, not once per nest.
        if (!warnedMigration) {
            warnedMigration = true;
            ZenroVel.LOGGER.info("Nest {}: its layout changed ({} -> {}); it is replayed",
                    n.id, Arrays.toString(oldSeal), Arrays.toString(newSeal));
        }
        // Planned progress is rescaled before stageEnd is replaced, since scale needs the old
        // ends.
        n.planned = scale(n.planned, oldSeal, newSeal);
        n.stageEnd = newSeal;
        n.marks = marks(L);
        // Units are reset, not kept, because their indices may point at different work now.
        n.resetUnits(L.units().size() + n.mines.size());
        NestMaterializer.minesChanged(n);
    }

    /**
     * Maps progress linearly within its stage. With old ends {10,20,30,40} and new {20,40,60,80},
     * 15 lies halfway through stage two (10..20) and maps to 20 + round(0.5 × 20) = 30. Past the
     * last end it is clamped to the new last end; an empty stage maps to its new end. Both arrays
     * need at least four entries.
     */
    public static int scale(int value, int[] oldSeal, int[] newSeal) {
        int start = 0;
        int mapped = 0;
        for (int s = 0; s < 4; s++) {
            if (value <= oldSeal[s] || s == 3) {
                int span = oldSeal[s] - start;
                double ratio = span <= 0 ? 1.0
                        : Math.max(0.0, Math.min(1.0, (value - start) / (double) span));
                return mapped + (int) Math.round(ratio * (newSeal[s] - mapped));
            }
            start = oldSeal[s];
            mapped = newSeal[s];
        }
        return value;
    }

    /** The nest's marks from the layout: heart op, crypt, treasury and throne units with their
     *  ends, and the heart positions. */
    public static Nest.Marks marks(NestLayout L) {
        int shrineOp = L.heartOp();
        // With no heart op, the shrine anchor stands in for the heart position.
        BlockPos shrine = shrineOp >= 0
                ? BlockPos.m_122022_(L.ops().pos(shrineOp))
                : L.anchors().heartShrine;
        int crypt = L.roomUnit(RoomType.CRYPT);
        int treasury = L.roomUnit(RoomType.TREASURY);
        int throne = L.roomUnit(RoomType.THRONE);
        return new Nest.Marks(shrineOp, end(L, crypt), crypt, end(L, treasury), treasury,
                end(L, throne), throne, shrine, L.anchors().heartThrone,
                L.stageWork());
    }

    private static int end(NestLayout L, int unit) {
        // A missing room gives -1 as both unit and end.
        return unit >= 0 ? L.units().get(unit).end() : -1;
    }

    // --- hooks ---------------------------------------------------------------------------------

    /** Id of the nest whose heart is being moved; removing that heart does not abandon it. */
    public static int movingHeart = 0;

    public static void onHeartRemoved(ServerLevel level, BlockPos pos, int nestId) {
        onHeartRemoved(level, pos, nestId, null);
    }

    /**
     * A heart block is gone: if it was the heart of a living nest, the rewards go out and the
     * nest is abandoned.
     */
    public static void onHeartRemoved(ServerLevel level, BlockPos pos, int nestId,
                                      @Nullable Player by) {
        if (level.m_46472_() != Level.f_46428_ || nestId == movingHeart) return;
        Nest n = byId(level, nestId);
        // Only the nest's own current or former heart position counts; other hearts with its id
        // are ignored.
        if (n == null || !n.isAlive() || (!pos.equals(n.heart) && !pos.equals(n.heartFrom))) return;
        // Rewards go out before abandon, while the nest is still alive.
        Rewards.heartBroken(level, n, pos, by);
        abandon(level, n, AbandonCause.HEART_BROKEN, by);
    }

    /** Whether pos holds the heart of the living nest nestId. */
    public static boolean isLiveHeart(ServerLevel level, BlockPos pos, int nestId) {
        Nest n = level.m_46472_() == Level.f_46428_ && nestId != 0
                ? byId(level, nestId) : null;
        return n != null && n.isAlive() && !n.dissolved
                && (pos.equals(n.heart) || pos.equals(n.heartFrom));
    }

    public static void onBurrowRemoved(ServerLevel level, BlockPos pos) {
        Nest n = nestAt(level, pos);
        if (n != null) NestPopulation.onBurrowRemoved(level, n, pos);
    }

    /** Live residents of living nests within {@code range} of the player; a cold nest counts
     *  only while it has raiders out. */
    public static int liveResidentsNear(ServerPlayer player, double range) {
        ServerLevel level = player.m_284548_();
        if (level.m_46472_() != Level.f_46428_) return 0;
        int n = 0;
        for (Nest nest : data(level).nests) {
            if (!nest.isAlive() || nest.dissolved) continue;
            // A cold nest still counts when raiders are out, since they may be near the player
            // away from home.
            if (nest.temp == NestTemp.COLD && nest.raidLive == 0) continue;
            for (Nest.LiveEntry e : nest.live) {
                Entity mob = level.m_8791_(e.uuid);
                // Distances are compared squared against range squared.
                if (mob != null && mob.m_6084_() && mob.m_20280_(player) <= range * range) n++;
            }
        }
        return n;
    }

    /**
     * Live residents of living, not cold nests within {@code range} of the player, raiders left
     * out.
     */
    public static int homeResidentsNear(ServerPlayer player, double range) {
        ServerLevel level = player.m_284548_();
        if (level.m_46472_() != Level.f_46428_) return 0;
        int n = 0;
        for (Nest nest : data(level).nests) {
            if (!nest.isAlive() || nest.dissolved || nest.temp == NestTemp.COLD) continue;
            for (Nest.LiveEntry e : nest.live) {
                Entity mob = level.m_8791_(e.uuid);
                if (mob == null || !mob.m_6084_() || mob.m_20280_(player) > range * range) {
                    continue;
                }
                if (!RaidRules.raider(mob)) n++;
            }
        }
        return n;
    }

    /** Whether pos is protected by a nest. */
    public static boolean isProtected(ServerLevel level, BlockPos pos) {
        return NestProtection.isProtected(level, pos);
    }

    /** A noise inside a hot nest wakes residents within half its radius. */
    public static void onNoise(ServerLevel level, Vec3 origin, double radius, @Nullable Entity source) {
        if (level.m_46472_() != Level.f_46428_ || data(level).index().isEmpty()) return;
        Nest n = nestAt(level, BlockPos.m_274446_(origin));
        // Wakes up to 4 residents, within half the noise radius.
        if (n != null && n.temp == NestTemp.HOT) NestPopulation.wakeNear(level, n, origin, radius / 2, NestPopulation.NOISE_WAKES);
    }

    /** A horde call inside a hot nest raises its alarm. */
    public static void onCall(ServerLevel level, Vec3 origin) {
        if (level.m_46472_() != Level.f_46428_ || data(level).index().isEmpty()) return;
        Nest n = nestAt(level, BlockPos.m_274446_(origin));
        if (n != null && n.temp == NestTemp.HOT) NestPopulation.alarm(level, n, NestPopulation.Alarm.CALL, origin, null);
    }

    /** Abandons a nest whose heart position no longer holds its heart: at once if the heart
     *  was placed, otherwise only once the heart op has passed without a heart ever standing. */
    public static void validateHeart(ServerLevel level, Nest nest) {
        // A heart that is moving, or no heart yet, is not checked.
        if (!nest.isAlive() || nest.heart == null || nest.heartFrom != null) return;
        BlockState state = NestAccess.state(level, nest.heart);
        // An unloaded position gives no state and is not judged.
        if (state == null || OpSafety.isHeartOf(level, nest.heart, state, nest.id)) return;
        if (nest.heartPlaced) {
            abandon(level, nest, AbandonCause.MISSING, null);
            return;
        }
        NestLayout L = layoutIfReady(nest);
        // A heart never placed abandons only after its op has passed and the spot holds something
        // solid or a block entity, so a plain air spot waiting for its heart does not count.
        if (L != null && NestMaterializer.neverHadHeart(nest)
                && NestMaterializer.heartOpPassed(nest, L)
                && (!OpSafety.airLike(state) || NestAccess.blockEntity(level, nest.heart) != null)) {
            abandon(level, nest, AbandonCause.MISSING, null);
        }
    }

    // --- players -------------------------------------------------------------------------------

    public static boolean isRealPlayer(Player e) {
        // Fake players count only when the test flag allows them.
        return e instanceof ServerPlayer sp && sp.m_6084_() && !sp.m_5833_()
                && (!(sp instanceof FakePlayer) || SZConfig.testNestFakePlayers);
    }

    /** Any player within {@code range}: real players only, or else any non-spectator. */
    public static boolean playerWithin(ServerLevel level, Vec3 pos, double range, boolean realOnly) {
        for (ServerPlayer p : level.m_6907_()) {
            // realOnly requires real players; otherwise only spectators are left out.
            if (realOnly ? !isRealPlayer(p) : p.m_5833_()) continue;
            if (p.m_20182_().m_82557_(pos) <= range * range) return true;
        }
        return false;
    }

    public static boolean isPhantom(@Nullable Entity e) { return e != null && e == phantom; }

    public static double watchRadius() {
        // A negative test radius means the default of 32 blocks.
        return SZConfig.testNestWatchRadius >= 0 ? SZConfig.testNestWatchRadius : NestMaterializer.WATCH_RADIUS;
    }

    /** Real players within the watch radius of the nest's claim. */
    public static List<ServerPlayer> watchers(ServerLevel level, Nest nest) {
        List<ServerPlayer> out = new ArrayList<>(2);
        double r = watchRadius();
        for (ServerPlayer p : level.m_6907_()) {
            if (isRealPlayer(p) && NestMaterializer.distanceSq(p.m_20182_(), nest.claim()) <= r * r) out.add(p);
        }
        return out;
    }

    public static Zombie phantom(ServerLevel level) {
        // One zombie per level serves every griefing check; it is never added to the world.
        if (phantom == null || phantomLevel != level) {
            phantom = EntityType.f_20501_.m_20615_(level);
            phantomLevel = level;
        }
        return phantom;
    }

    public static boolean griefing(ServerLevel level, Nest nest) {
        // Sample the rule at most once a second.
        long t = level.m_46467_();
        // Also resamples when the clock went backwards past the last sample.
        if (t < nest.griefingAt || t >= nest.griefingAt + 20) {
            Zombie z = phantom(level);
            BlockPos gate = nest.gate();
            // The zombie is placed at the gate centre so the event judges this nest's spot.
            z.m_6027_(gate.m_123341_() + 0.5, gate.m_123342_(), gate.m_123343_() + 0.5);
            nest.griefing = ForgeEventFactory.getMobGriefingEvent(level, z);
            nest.griefingAt = t;
        }
        return nest.griefing;
    }

    // --- the tick ------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at its end.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        ServerLevel level = event.getServer().m_129783_();
        if (level != null) {
            RaidBodies.discardStale(level);
            // Notices go out once a minute.
            if (level.m_46467_() % 1200 == 600) {
                NestNotice.tick(level);
            }
            if (level.m_46467_() % CrowBodies.SWEEP == 0) {
                CrowBodies.sweep(level, level.m_46467_());
            }
        }
        // The clock-jump flag is taken even while nests are off.
        boolean jump = level != null && ModDays.takeJump(level);
        if (level != null && SZConfig.NEST_ENABLED.get()) {
            if (jump) RaidDirector.clockJumped(level);
            tick(level);
        } else if (level != null) {
            RaidDirector.nestsOff();
        }
    }

    public static long lastTickNanos;

    public static void tick(ServerLevel level) {
        // lastTickNanos covers the whole nest tick, shows and surveys included.
        long t0 = System.nanoTime();
        tickNests(level, t0);
        lastTickNanos = System.nanoTime() - t0;
    }

    private static void tickNests(ServerLevel level, long t0) {
        long t = level.m_46467_();

        if (!SHOWS.isEmpty()) tickShows(level, t);
        NestWorldData data = data(level);

        // These run whether or not any nest stands.
        HomeRegistry.tick(level, t);
        RaidScouting.tick(level, t);
        TowerWatch.tick(level, t);
        Freed.step(level, t);
        Freed.arrivals(level, t);
        Settlers.arrivals(level, t);
        // Continue a running site search, else try founding once a minute.
        if (SiteFinder.busy()) {
            SiteFinder.step(level);
        } else if (t % FOUND_EVERY == 600L) {
            tryFounding(level);
        }

        // With no nests, recruiting state is dropped and nothing else runs.
        if (data.nests.isEmpty()) {
            NestRecruiting.clear();
            return;
        }

        NestRecruiting.tick(level);

        CrowDirector.scans(level, t);
        // One-element array so tickNest can build the shared environment at most once per tick.
        SimEnv[] env = new SimEnv[1]; // lazy: only built when a nest actually advances
        boolean dirty = false;
        boolean peaceful = level.m_46791_() == Difficulty.PEACEFUL;
        // By index; one failing nest is benched without stopping the others.
        List<Nest> nests = data.nests;
        // By index, not iterator, because a nest tick may add to the list.
        for (int i = 0; i < nests.size(); i++) {
            Nest n = nests.get(i);
            if (t < n.faultUntil) continue; // benched after a fault
            try {
                dirty |= tickNest(level, n, t, peaceful, env);
            } catch (RuntimeException e) {
                fault(n, t, e);
            }
        }
        NestPopulation.tick(level, t);
        if (!peaceful) {
            NestMaterializer.step(level, NestMaterializer.Budget.ofTick(t0));
        }

        // Gone nests are swept every 30 seconds, or at once when any is dissolved.
        if (t % 600 == 0 || anyGone(nests)) {
            removeGone(level, data);
        }
        if (dirty) data.m_77762_();
    }

    /** Ticks a faulting nest sits out. */
    public static final int FAULT_SKIP = 6000;
    private static final IntOpenHashSet FAULTED = new IntOpenHashSet();

    /** Benches a nest whose tick threw; the error is logged once per nest. */
    public static void fault(Nest n, long t, RuntimeException e) {
        n.faultUntil = t + FAULT_SKIP;
        // The error is logged only the first time a nest faults; later faults just bench it again.
        if (FAULTED.add(n.id)) {
            ZenroVel.LOGGER.error("Nest {} failed in its tick; it is left alone for {} ticks",
                    n.id, FAULT_SKIP, e);
        }
    }

    /** One nest's tick; cadences are staggered by nest id. */
    private static boolean tickNest(ServerLevel level, Nest n, long t,
                                    boolean peaceful, SimEnv[] env) {
        boolean dirty = false;
        if (n.isAlive() && !n.dissolved) {

            // --- once a second: temperature edges, director, raids ---
            if ((t + n.id) % 20 == 0) {
                NestTemp now = temperature(level, n, t);
                if (now != n.temp) {
                    // Leaving cold first checks the forge for stale state.
                    if (n.temp == NestTemp.COLD) NestForge.checkStale(level, n);
                    NestForge.beforeDay(level, n);
                    SimEnv E = env[0] != null ? env[0] : (env[0] = SimEnv.of(level));
                    // The sim catches up under the old temperature before the new one is set.
                    NestSim.advance(n, E);
                    n.temp = now;
                    if (now == NestTemp.HOT) {
                        n.hotSince = t;
                        validateHeart(level, n);
                    } else {
                        // Leaving hot drops live-only state such as the clock phase, guards, wake
                        // queue and crew.
                        if (now == NestTemp.COLD) n.coldSince = t;
                        n.clockPhase = null;
                        n.hatchNight = false;
                        n.guardsLive = 0;
                        n.wakeQueue.clear();
                        n.wakeBurrows.clear();
                        n.dayCrewWanted = 0;
                        NestConstruction.cool(n);
                    }
                    dirty = true;
                }

                // --- director (HOT only) ---
                if (n.temp == NestTemp.HOT && n.isAlive() && !n.dissolved) {
                    NestDirector.tick(level, n, t);
                }

                // --- raids, villages, captives, pens and scouts (any temperature) ---
                if (n.isAlive() && !n.dissolved) {
                    dirty |= RaidDirector.tick(level, n, t, peaceful);
                    dirty |= VillageRaids.tick(level, n, t, peaceful);
                    dirty |= FarCaptives.tick(level, n, t, peaceful);
                    dirty |= Pens.tick(level, n, t, peaceful);
                    dirty |= Scouts.tick(level, n, t, peaceful);
                    if (peaceful) dirty |= Stable.peaceful(level, n);
                }
            }

            // Offset by 10 so crows land half a second after the director.
            if ((t + n.id) % 20 == 10 && !peaceful)
                dirty |= CrowDirector.tick(level, n, t);

            // --- population rule U ---
            if ((t + n.id) % 40 == 0 && n.isAlive() && !n.dissolved) {
                NestPopulation.ruleU(level, n, t);
            }

            if ((t + n.id) % RepairSweep.EVERY == 0 && n.temp == NestTemp.HOT && n.isAlive() && !n.dissolved && !peaceful) {
                RepairSweep.sweep(level, n);
            }

            if ((t + n.id) % TrapControl.STEP == 0 && n.temp != NestTemp.COLD && !n.extras.isEmpty()
                    && n.isAlive() && !n.dissolved && !peaceful) {
                NestLayout LT = layoutIfReady(n);
                if (LT != null) TrapControl.tick(level, n, LT, t);
            }

            // --- every ten seconds: catch up the sim and survey ---
            if ((t + n.id) % 200 == 0 && n.isAlive()) {
                if (n.temp == NestTemp.HOT) {
                    NestLayout built = layoutIfReady(n);
                    if (built != null) n.burrowsBuilt = NestPopulation.anyBurrowBuilt(n, built);
                }
                // Workers only count as out while hot.
                n.workersOut = n.temp == NestTemp.HOT && NestPopulation.workersOut(level, n);
                dirty |= RaidDirector.noteLavaBases(level, n);
                // Catch up any days that passed off-screen.
                NestForge.beforeDay(level, n);
                SimEnv E = env[0] != null ? env[0] : (env[0] = SimEnv.of(level));
                NestSim.advance(n, E);
                NestLayout L = !peaceful && n.temp != NestTemp.COLD && n.isAlive() && !n.dissolved
                        ? layoutIfReady(n) : null;
                if (L != null && griefing(level, n)) {
                    // The surveys share one time budget.
                    long mark = System.nanoTime() + SURVEY_NANOS;
                    MineSurveyor.survey(level, n, L, mark);
                    CrowTree.survey(level, n, mark);
                    Garden.survey(level, n, L, mark);
                    if (!Rooms.on()) Secrets.survey(level, n, L, mark);
                }
                dirty = true;
            }

            // --- rooms ---
            if ((t + n.id) % Rooms.EVERY == Rooms.AT && n.temp != NestTemp.COLD
                    && n.isAlive() && !n.dissolved && !peaceful && Rooms.on()) {
                NestLayout LR = layoutIfReady(n);
                if (LR != null && griefing(level, n)) Rooms.tick(level, n, LR);
            }

            // --- the slow sims (every five seconds) ---
            if ((t + n.id) % NestForge.STEP == NestForge.STEP_AT && n.temp != NestTemp.COLD
                    && n.isAlive() && !n.dissolved && !peaceful) {
                NestLayout LS = layoutIfReady(n);
                if (LS != null) {
                    NestForge.tick(level, n, LS, t);
                    Secrets.tick(level, n, LS, t);
                    Warband.gateStep(level, n, LS, Warband.today(level));
                }
            }

            // --- slow upkeep ---
            if ((t + n.id) % 600 == 0) {
                if (n.temp != NestTemp.COLD) {
                    validateHeart(level, n);
                    Treasury.summarize(level, n);
                    NestLayout LS = n.isAlive() && !n.dissolved ? layoutIfReady(n) : null;
                    if (LS != null && NestForge.ready(n, LS)) {
                        NestForge.readStations(level, n, LS);
                    }
                    if (n.isAlive() && !n.dissolved && !peaceful)
                        NestLarder.survey(level, n);
                } else if (t - n.coldSince > LAYOUT_KEEP && !n.raidOut) {
                    // Cold too long: drop the cached layout.
                    LayoutCache.evict(n.id);
                    NestMaterializer.minesChanged(n);
                }
            }
            return dirty;
        }

        // Abandoned or dissolved: release what is left while the gate is loaded.
        if ((t + n.id) % 10 == 0) {
            // Releasing waits for the gate to tick entities; until then the layout is evicted
            // every 600 ticks.
            if (!NestAccess.entityTicking(level, n.gate())) {
                if ((t + n.id) % 600 == 0) {
                    LayoutCache.evict(n.id);
                    NestMaterializer.minesChanged(n);
                }
                return false;
            }
            RaidDirector.onAbandon(level, n);
            NestPopulation.releaseStep(level, n);
            Treasury.flushAbandoned(level, n);
        }
        return false;
    }

    /** The nest's temperature: COLD while its gate is unloaded, HOT while a real player is near
     *  and the gate ticks entities (held for a while after they leave), WARM otherwise. Also
     *  records the squared distance to the nearest real player. */
    private static NestTemp temperature(ServerLevel level, Nest n, long t) {
        BlockPos gate = n.gate();
        // Players are measured to both gate and heart, whichever is closer.
        BlockPos stand = n.heart != null ? n.heart : gate;
        double sq = Double.MAX_VALUE, probe = Double.MAX_VALUE;
        for (ServerPlayer p : level.m_6907_()) {
            if (!isRealPlayer(p)) continue;
            Vec3 at = p.m_20182_();
            sq = Math.min(sq, Math.min(horizontal(at, gate), horizontal(at, stand)));
            probe = Math.min(probe, at.m_82557_(Vec3.m_82512_(gate)));
        }
        // nearestSq is taken before any forced temperature, so it stays right in tests.
        n.nearestSq = probe; // squared distance of the nearest real player to the gate
        // A test may force the temperature.
        Map<Integer, NestTemp> force = SZConfig.testNestForceTemp;
        if (force != null && force.containsKey(n.id)) return force.get(n.id);
        // Gate not loaded means cold, whatever players are near.
        if (!NestAccess.loaded(level, gate)) return NestTemp.COLD;
        boolean locallyTicking = NestAccess.entityTicking(level, gate);
        int r = SZConfig.NEST_ACTIVE_RADIUS.get();
        if (n.temp == NestTemp.HOT) {
            if (!locallyTicking) return NestTemp.WARM;
            // A hot nest stays hot within the radius plus 32 blocks, and for 600 ticks after the
            // last player left it. With radius 64 a player at 90 blocks keeps it hot; one at 100
            // lets it cool 600 ticks later.
            if (sq <= r + HOT_EXTRA) n.lastNearTick = t;
            return t - n.lastNearTick > HOT_HOLD ? NestTemp.WARM : NestTemp.HOT; // hysteresis
        }
        // Becoming hot needs a player within the radius itself, tighter than staying hot.
        if (locallyTicking && sq <= r) { n.lastNearTick = t; return NestTemp.HOT; }
        return NestTemp.WARM;
    }

    private static double horizontal(Vec3 at, BlockPos to) {
        double dx = at.f_82479_ - (to.m_123341_() + 0.5);
        double dz = at.f_82481_ - (to.m_123343_() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static boolean anyGone(List<Nest> nests) {
        for (Nest n : nests) if (n.dissolved) return true;
        return false;
    }

    /** Removes dissolved or abandoned nests whose bank holds nothing more, clearing their banks
     *  and cached layouts. */
    private static void removeGone(ServerLevel level, NestWorldData data) {
        List<Nest> gone = new ArrayList<>();
        for (Nest n : data.nests) {
            if (!n.dissolved && n.state != NestState.ABANDONED) continue;
            NestBank b = bank(level, n);
            // A nest is kept while its bank or crows still hold anything, so nothing is lost by
            // removal.
            if (!b.sleepers.isEmpty() || b.orphans || !b.inbox.isEmpty() || !b.trophies.isEmpty()
                    || b.raid != null
                    || (b.wagon != null && (!b.wagon.load.isEmpty() || !b.wagon.stranded.isEmpty()))
                    || !b.forge.isEmpty() || !b.larder.isEmpty()
                    || n.crows.carrying() != 0 || b.village != null || !b.captives.isEmpty()) continue;
            gone.add(n);
        }
        if (gone.isEmpty()) return;
        for (Nest n : gone) {
            // Removed after the scan so the list is not changed while it is walked.
            data.nests.remove(n);
            NestBank b = level.m_7654_().m_129783_().m_8895_()
                    .m_164858_(NestBank::load, NestBank.fileName(n.id));
            if (b != null) b.clear();
            LayoutCache.evict(n.id);
            NestMaterializer.minesChanged(n);
        }
        data.changed();
    }

    /**
     * Fast-forwards the nest by {@code days}, then places its rooms unless it is cold.
     */
    public static void grow(ServerLevel level, Nest nest, int days) {
        NestSim.fastForward(nest, SimEnv.of(level), days);
        if (nest.temp != NestTemp.COLD) Rooms.all(level, nest, false);
        data(level).m_77762_();
    }

    /** Flushes the nest's build into the world and places its rooms; returns how many changes
     *  that made. */
    public static int materialize(ServerLevel level, Nest nest) {
        int n = NestMaterializer.flush(level, nest, true);
        long before = NestAccess.changes;
        Rooms.all(level, nest, true);
        data(level).m_77762_();
        // Capped at Integer.MAX_VALUE so the sum cannot wrap.
        return (int) Math.min(Integer.MAX_VALUE, n + NestAccess.changes - before);
    }

    // --- showing a nest to a player --------------------------------------------------------------

    /** Shows the nest's rooms, claim and anchors to the player for ten seconds. */
    public static void show(ServerPlayer player, Nest nest) {
        // Each player sees one nest at a time; a new show replaces the old.
        SHOWS.removeIf(s -> s.player == player);
        // 200 ticks is ten seconds.
        SHOWS.add(new Show(player, nest.id, player.m_284548_().m_46467_() + 200L));
    }

    private record Show(ServerPlayer player, int nestId, long until) {}

    private static final DustParticleOptions ROOM = new DustParticleOptions(new Vector3f(0.35f, 0.85f, 1.0f), 1.0f);
    private static final DustParticleOptions CLAIM = new DustParticleOptions(new Vector3f(1f, 0.3f, 0.3f), 1.5f);
    private static final DustParticleOptions ANCHOR = new DustParticleOptions(new Vector3f(0.6f, 1f, 0.4f), 2.0f);

    private static void tickShows(ServerLevel level, long t) {
        // Shows end when the player is removed, time runs out or the nest is gone, so byId below
        // is never null.
        SHOWS.removeIf(s -> s.player.m_213877_() || t > s.until || byId(level, s.nestId) == null);
        // Particles are sent every half second.
        if (t % 10 != 0) return;
        for (Show s : SHOWS) {
            Nest n = byId(level, s.nestId);
            NestLayout L = layout(n);
            for (List<AABB> boxes : L.anchors().rooms.values()) {
                for (AABB box : boxes) outline(s.player, box, 1.0, ROOM);
            }
            // The claim box spans whole blocks.
            BoundingBox c = n.claim();
            // The max corners get +1 so the outline wraps the full last block.
            outline(s.player, new AABB(c.m_162395_(), c.m_162396_(), c.m_162398_(),
                    c.m_162399_() + 1, c.m_162400_() + 1, c.m_162401_() + 1), 4.0, CLAIM);
            List<BlockPos> spots = new ArrayList<>(List.of(L.anchors().gateOutside, L.anchors().gateInside));
            for (BlockPos p : new BlockPos[] { L.anchors().heartShrine, L.anchors().heartThrone,
                    L.anchors().hoard, L.anchors().throneSeat, L.anchors().mineHead,
                    L.anchors().lookout, L.anchors().greatHall }) {
                if (p != null) spots.add(p);
            }
            L.anchors().burrows.forEach(b -> spots.add(b.pos()));
            for (BlockPos p : spots) {
                level.m_8624_(s.player, ANCHOR, true, p.m_123341_() + 0.5, p.m_123342_() + 0.5,
                        p.m_123343_() + 0.5, 1, 0, 0, 0, 0);
            }
        }
    }

    private static void outline(ServerPlayer p, AABB box, double step, DustParticleOptions dust) {
        ServerLevel level = p.m_284548_();
        double[] xs = {box.f_82288_, box.f_82291_};
        double[] ys = {box.f_82289_, box.f_82292_};
        double[] zs = {box.f_82290_, box.f_82293_};
        // Edges: vary each axis in turn.
        for (double y : ys) for (double z : zs) for (double x = box.f_82288_; x <= box.f_82291_; x += step) {
            level.m_8624_(p, dust, true, x, y, z, 1, 0, 0, 0, 0);
        }
        for (double x : xs) for (double z : zs) for (double y = box.f_82289_; y <= box.f_82292_; y += step) {
            level.m_8624_(p, dust, true, x, y, z, 1, 0, 0, 0, 0);
        }
        for (double x : xs) for (double y : ys) for (double z = box.f_82290_; z <= box.f_82293_; z += step) {
            level.m_8624_(p, dust, true, x, y, z, 1, 0, 0, 0, 0);
        }
    }

    // --- test support ---------------------------------------------------------------------------

    /** Sum of recorded op placements. */
    public static int placedOps(Nest n) {
        int total = 0;
        for (int c : n.unitPlaced) total += c;
        return total;
    }

    /** The build unit at the given index, as the materializer resolves it. */
    public static BuildUnit unit(Nest n, int id) { return NestMaterializer.unitOf(n, layout(n), id); }

    /** Wipes everything (gametests only): banks, nests, ruins, the founding count, homes and
     *  every static cache. */
    public static void testReset(ServerLevel level) {
        NestWorldData data = data(level);
        ServerLevel over = level.m_7654_().m_129783_();
        for (Nest n : data.nests) {
            NestBank b = over.m_8895_().m_164858_(NestBank::load, NestBank.fileName(n.id));
            if (b != null) b.clear();
        }
        data.nests.clear();
        data.ruins.clear();
        data.foundedDay = -1;
        data.foundedCount = 0;
        data.changed();
        movingHeart = 0;
        LayoutCache.clear();
        NestMaterializer.clear();
        NestPopulation.clear();
        GateControl.clear();
        Treasury.clear();
        NestRecruiting.clear();
        SiteFinder.clear();
        data.homes.clear();
        RaidScouting.clear();
        SHOWS.clear();
        FAULTED.clear();
        NestForge.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        cachedData = null;
        cachedLevel = null;
        phantom = null;
        phantomLevel = null;
        movingHeart = 0;
        LayoutCache.clear();
        NestMaterializer.clear();
        NestPopulation.clear();
        GateControl.clear();
        Treasury.clear();
        NestRecruiting.clear();
        SiteFinder.clear();
        RaidScouting.clear();
        SHOWS.clear();
        FAULTED.clear();
    }
}
