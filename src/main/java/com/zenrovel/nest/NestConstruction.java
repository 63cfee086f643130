/*
 * Tracks the incremental building of one nest: which operations are finished, which workers hold
 * which operation, and which operations or repairs must wait. survey refreshes this state and
 * caches whether any work exists. claim scans three sources in turn (watched units, queued
 * repairs, the planned frontier) and hands a worker a WorkOrder. keep, release, done, finish and
 * fail then settle that order. Completing an operation goes through complete, settle and advance,
 * which move the per-unit placed counters and the nest-wide planned frontier forward. materialize
 * applies queued repairs directly in unwatched units, and stand runs a bounded breadth-first
 * search for a cell where a worker can reach its target.
 */
package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.Op;
import com.zenrovel.nest.build.OpList;
import com.zenrovel.nest.secret.NestExtras;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Incremental build state for one nest: completed operations, worker claims, cooldowns,
 * unreachable operations and queued repairs.
 *
 * <p>Completed positions stay sparse ({@link BitSet}), while claim and repair entries are keyed by
 * one packed {@code long} of unit and offset.</p>
 */
public final class NestConstruction {
    /**
     * claim returns null once this many claims are active, so at most twelve workers build a nest
     * at once.
     */
    public static final int MAX_CLAIMS = 12;
    /**
     * A claim not refreshed by claim or keep for more than this many ticks is dropped by expire.
     */
    public static final int CLAIM_TICKS = 200;
    public static final double REACH = 6.0;
    /**
     * After an APPLIED finish, ready stays false for this many ticks.
     */
    public static final int COMPLETE_EVERY = 5;
    /**
     * Number of offsets past each watched unit's front, and of positions past the planned
     * frontier, that claim examines.
     */
    public static final int WINDOW = 32;
    /**
     * Shared per-call budget for all three scans in claim; each examined candidate costs one.
     */
    private static final int SCAN = 160;
    /**
     * Limit on how many operations roofed and frontierRoofed inspect when deciding whether day
     * work exists.
     */
    private static final int ROOFED_SCAN = 64;
    public static final int COOLDOWN = 200;
    /**
     * Ticks a key stays out of the scans after no stand cell was found; also the retry count that
     * turns a refused or retried build operation into a SKIP.
     */
    public static final int NO_STAND = 100;
    /**
     * Upper bound on cells dequeued by the stand search.
     */
    private static final int STAND_SEARCH = 400;

    private NestConstruction() {
    }

    /**
     * Result a worker reports through done, mapped onto an OpResult there.
     */
    public enum Outcome {
        DONE,
        FAILED,
        BLOCKED
    }

    /**
     * Mutable build state for one nest, created lazily by site and partly reset by cool.
     */
    public static final class Site {
        /**
         * Per unit, the offsets completed at or beyond unitPlaced; advance clears bits below the
         * placed counter and drops empty sets.
         */
        final Int2ObjectOpenHashMap<BitSet> done = new Int2ObjectOpenHashMap<>();
        /**
         * Indexed by main op index: frontier positions passed over without being built, cleared
         * again as settle moves planned past them.
         */
        final BitSet paper = new BitSet();
        /**
         * claims and byWorker hold the same Claim objects; take, expire, release and finish update
         * both so they stay in step.
         */
        final Long2ObjectOpenHashMap<Claim> claims = new Long2ObjectOpenHashMap<>();
        final Map<UUID, Claim> byWorker = new HashMap<>();
        /**
         * Both maps hold key to tick until which that key is skipped; survey prunes entries that
         * have run out.
         */
        final Long2LongOpenHashMap cooldown = new Long2LongOpenHashMap();
        final Long2LongOpenHashMap noStand = new Long2LongOpenHashMap();
        /**
         * Insertion-ordered queue of repair keys; repairTries counts RETRY results from
         * materialize, and an entry is dropped at 20.
         */
        final LongLinkedOpenHashSet repairs = new LongLinkedOpenHashSet();
        final Long2IntOpenHashMap repairTries = new Long2IntOpenHashMap();
        /**
         * Units survey found workable; the first scan in claim visits only these bits.
         */
        final BitSet watched = new BitSet();
        /**
         * Units whose skip or hazard counters changed, checked by the next survey; blockNow forces
         * blocking whatever the counters say.
         */
        final IntOpenHashSet check = new IntOpenHashSet();
        final IntOpenHashSet blockNow = new IntOpenHashSet();
        /**
         * Cached by survey and read by hasWork and claim without touching the level.
         */
        boolean griefing;
        boolean work;
        boolean roofedWork;
        long nextCompletion;
        int sweepUnit;
        int sweepOffset;
        int sweepCycle;
        /**
         * Count of APPLIED results, from both build completions and repairs.
         */
        public int applied;

        public int repairs() {
            return repairs.size();
        }

        public int claims() {
            return claims.size();
        }

        public int sweepCycle() {
            return sweepCycle;
        }

        public int sweepUnit() {
            return sweepUnit;
        }

        public boolean repairQueued(int u, int k) {
            return repairs.contains(key(u, k));
        }
    }

    /**
     * Holds one worker's order; at is refreshed by claim and keep, and expire drops the claim once
     * it goes stale.
     */
    static final class Claim {
        final WorkOrder order;
        final UUID worker;
        long at;

        Claim(WorkOrder order, UUID worker, long at) {
            this.order = order;
            this.worker = worker;
            this.at = at;
        }
    }

    /** Packs a unit index and an offset within that unit into one key. */
    static long key(int unit, int offset) {
        // The unit fills the high 32 bits and the offset the low 32, so key(2, 5) is
        // 0x0000000200000005; callers recover the unit as key >>> 32 and the offset as (int) key.
        NestMaterializer.checkIndex(unit);
        return ((long) unit << 32) | (offset & 0xffff_ffffL);
    }

    /** Whether a queued repair targets the given position. */
    public static boolean repairQueuedAt(Nest n, BlockPos pos) {
        // A linear scan over every queued repair, turning each key back into an op index and
        // comparing packed block positions.
        NestLayout layout = NestManager.layoutIfReady(n);
        if (layout == null || n.site == null) return false;
        NestMaterializer.Mines mines = NestMaterializer.mines(n, layout);
        LongListIterator it = n.site.repairs.iterator();
        while (it.hasNext()) {
            long key = it.next();
            int u = (int) (key >>> 32);
            int k = (int) key;
            if (ops(layout, mines, u).pos(unit(layout, mines, u).start() + k) == pos.m_121878_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the Site on first use, so callers after this never see null.
     */
    public static Site site(Nest n) {
        if (n.site == null) n.site = new Site();
        return n.site;
    }

    /** Cached result of the last survey; roofed work is what may be done by day. */
    public static boolean hasWork(Nest n, boolean roofedOnly) {
        // Returns false without a Site, and otherwise only for a hot, alive, undissolved nest; the
        // flags are only as fresh as the last survey.
        Site s = n.site;
        return s != null && n.temp == NestTemp.HOT && n.isAlive() && !n.dissolved
                && (roofedOnly ? s.roofedWork : s.work);
    }

    /** Drops the transient build state. */
    public static void cool(Nest n) {
        // Repairs, their try counts and the pending check sets are kept, so queued repairs survive
        // cooling.
        Site s = n.site;
        if (s != null) {
            s.done.clear();
            s.paper.clear();
            s.claims.clear();
            s.byWorker.clear();
            s.cooldown.clear();
            s.noStand.clear();
            s.watched.clear();
            s.work = false;
            s.roofedWork = false;
        }
    }

    /** Refreshes expiries, stage progress and the cached work flags. */
    public static void survey(ServerLevel level, Nest n, NestLayout layout, long now) {
        Site s = site(n);
        // Stale claims go first so their keys no longer count as busy during this survey.
        expire(s, now);
        if (!s.cooldown.isEmpty()) s.cooldown.long2LongEntrySet().removeIf(entry -> entry.getLongValue() <= now);
        if (!s.noStand.isEmpty()) s.noStand.long2LongEntrySet().removeIf(entry -> entry.getLongValue() <= now);

        // Without mines the method returns before the work flags are recomputed, so they keep
        // their previous values.
        NestMaterializer.Mines mines = NestMaterializer.minesIfReady(n, layout);
        if (mines == null) return;
        int main = layout.units().size();
        int total = main + mines.units.size();
        n.ensureUnits(total);

        // Block units that collected too many skips or hazards.
        if (!s.check.isEmpty()) {
            // Example: a unit of size 40 with 5 skips gives 50 > 40 and is blocked, as is any unit
            // with 3 or more hazards.
            for (int u : s.check.toIntArray()) {
                if (u < total && n.unitState[u] != 3 && !n.dissolved) {
                    int size = unit(layout, mines, u).size();
                    if (s.blockNow.contains(u) || n.unitSkips[u] * 10 > size || n.unitHazards[u] >= 3)
                        NestMaterializer.block(level, n, layout, mines, u);
                }
            }
            s.check.clear();
            s.blockNow.clear();
            // Blocking may dissolve the nest, and then nothing else is surveyed.
            if (n.dissolved) return;
        }

        // The stage advances only once planned has reached the stage's end and NestSim allows it;
        // the day is dayTime floor-divided by 24000, so 50000 gives day 2.
        if (n.stage < 4 && n.planned >= NestSim.stageEnd(n, n.stage)) {
            SimEnv env = SimEnv.of(level);
            long day = Math.floorDiv(env.dayTime(), 24000L);
            if (NestSim.canAdvance(n, day, env)) {
                n.stage++;
                n.stageDay = day;
                NestEvents.onStageDone(n, n.stage - 1);
                NestManager.data(level).m_77762_();
            }
        }

        // The previous flag is kept so jobsDirty is set only when work appears or disappears.
        boolean had = s.work;
        // On peaceful difficulty griefing is false, so all work flags stay false and claim
        // refuses.
        s.griefing = level.m_46791_() != Difficulty.PEACEFUL && NestManager.griefing(level, n);
        s.work = false;
        s.roofedWork = false;
        s.watched.clear();
        if (s.griefing) {
            List<ServerPlayer> watchers = NestManager.watchers(level, n);
            boolean minesLive = minesLive(n);
            // With no watchers and no live mines the loop does not run at all.
            for (int u = 0; u < total && (!watchers.isEmpty() || minesLive); u++) {
                int target = target(n, layout, mines, u);
                // Units in state 3, units already at their target, and main units when nobody
                // watches are all skipped.
                if (n.unitState[u] == 3 || n.unitPlaced[u] >= target || (u < main && watchers.isEmpty())) continue;
                long[] halo = u < main ? layout.haloChunks(u) : mines.halos.get(u - main);
                // A unit counts when it is watched, or when it is a live mine in entity-ticking chunks,
                // and only if all its halo chunks are loaded.
                if (((u < main || !minesLive || !NestAccess.allEntityTicking(level, halo))
                        && !NestMaterializer.watched(watchers, unit(layout, mines, u).box()))
                        || !NestAccess.allLoaded(level, halo)) continue;
                // Only units passing every check are marked watched, and they alone are scanned by
                // claim.
                s.watched.set(u);
                s.work = true;
                s.roofedWork |= roofed(n, layout, mines, s, u, n.unitPlaced[u], target);
            }
            // Repairs keep work alive even in units that are not watched.
            LongListIterator it = s.repairs.iterator();
            while (it.hasNext()) {
                long key = it.nextLong();
                int u = (int) (key >>> 32);
                // Stale or foreign-owned repairs drop out of the queue.
                if (u >= total || n.unitState[u] == 3 || (int) key >= unit(layout, mines, u).size()
                        || NestExtras.owns(n, ops(layout, mines, u).pos(unit(layout, mines, u).start() + (int) key))) {
                    it.remove();
                } else {
                    s.work = true;
                    s.roofedWork |= (ops(layout, mines, u).flags(unit(layout, mines, u).start() + (int) key)
                            & 0x20) != 0;
                }
            }
            // Unfinished frontier positions in the current stage also count as work.
            int end = NestSim.stageEnd(n, n.stage);
            if (n.planned < end) {
                s.work = true;
                s.roofedWork |= frontierRoofed(n, layout, s, end);
            }
        }
        if (s.work != had) n.jobsDirty = true;
    }

    public static boolean minesLive(Nest n) {
        return n.temp == NestTemp.HOT && SZConfig.minesDigWhileWatched();
    }

    public static boolean liveMine(ServerLevel level, Nest n, long[] halo) {
        return minesLive(n) && NestAccess.allEntityTicking(level, halo);
    }

    /**
     * Checks up to 64 operations from from, stopping at to, for one that carries the roofed flag
     * 0x20, is not of kind 1 and is not yet done.
     */
    private static boolean roofed(Nest n, NestLayout layout, NestMaterializer.Mines mines, Site s,
            int u, int from, int to) {
        OpList ops = ops(layout, mines, u);
        int start = unit(layout, mines, u).start();
        for (int k = from; k < to && k < from + ROOFED_SCAN; k++) {
            int f = ops.flags(start + k);
            if ((f & 0x20) != 0 && ops.kindId(start + k) != 1 && !done(n, s, u, k)) return true;
        }
        return false;
    }

    /**
     * The same test over main op indices from the planned frontier, with paper marking finished
     * positions.
     */
    private static boolean frontierRoofed(Nest n, NestLayout layout, Site s, int end) {
        OpList ops = layout.ops();
        for (int p = n.planned; p < end && p < n.planned + ROOFED_SCAN; p++)
            if ((ops.flags(p) & 0x20) != 0 && ops.kindId(p) != 1 && !s.paper.get(p)) return true;
        return false;
    }

    /** Claims a safety-checked operation, completing already-satisfied ones on the way. */
    @Nullable
    public static WorkOrder claim(Nest n, Mob worker, long now) {
        Site s = n.site;
        // The cached survey flags gate claiming, so a worker gets nothing until survey has found
        // work.
        if (s == null || !s.work || !s.griefing || n.temp != NestTemp.HOT || !n.isAlive() || n.dissolved
                || !(worker.m_9236_() instanceof ServerLevel level)) return null;
        NestLayout layout = NestManager.layoutIfReady(n);
        if (layout == null) return null;
        // Outside night only roofed operations may be claimed.
        boolean roofedOnly = !NestClock.night(NestClock.tod(level));
        // A worker already holding a claim gets the same order back with a refreshed timestamp,
        // unless day has come and the order is not roofed, in which case it is released and a new
        // search begins.
        Claim held = s.byWorker.get(worker.m_20148_());
        if (held != null) {
            if (!roofedOnly || roofed(n, layout, held.order)) {
                held.at = now;
                return held.order;
            }
            release(n, worker.m_20148_());
        }
        // Stale claims are dropped before the capacity check so they do not block new ones.
        expire(s, now);
        if (s.claims.size() >= MAX_CLAIMS) return null;
        NestMaterializer.Mines mines = NestMaterializer.minesIfReady(n, layout);
        if (mines == null) return null;
        int main = layout.units().size();
        int total = main + mines.units.size();
        n.ensureUnits(total);

        int budget = SCAN;
        // Scan only a short window past each watched unit's front.
        for (int u = s.watched.nextSetBit(0); u >= 0 && u < total && budget > 0;
                u = s.watched.nextSetBit(u + 1)) {
            if (n.unitState[u] == 3) continue;
            // Example: with unitPlaced 10 and target 60, offsets 10 to 41 are examined, while
            // budget lasts.
            for (int k = n.unitPlaced[u]; k < target(n, layout, mines, u) && k < n.unitPlaced[u] + WINDOW
                    && budget > 0; k++) {
                budget--;
                if (done(n, s, u, k) || busy(s, u, k, now, true)) continue;
                WorkOrder o = consider(level, n, layout, mines, s, worker, u, k, -1, roofedOnly, now);
                if (o != null) return take(s, o, worker, now);
                // consider may have blocked the unit or dissolved the nest, so its remaining
                // offsets are not examined.
                if (n.dissolved || n.unitState[u] == 3) break;
            }
        }
        // Second source: queued repairs, examined in queue order with the same shared budget.
        var repairs = s.repairs.iterator();
        while (repairs.hasNext() && budget > 0) {
            long key = repairs.nextLong();
            budget--;
            int u = (int) (key >>> 32);
            int k = (int) key;
            // Claimed, cooling or stand-less repairs stay queued and are only skipped for now.
            if (s.claims.containsKey(key) || s.cooldown.get(key) > now || s.noStand.get(key) > now)
                continue;
            if (u >= total || n.unitState[u] == 3 || k >= unit(layout, mines, u).size()) {
                repairs.remove(); // stale entry
                continue;
            }
            Op op = ops(layout, mines, u).get(unit(layout, mines, u).start() + k);
            if (NestExtras.owns(n, op.pos())) {
                repairs.remove();
                s.repairTries.remove(key);
                continue;
            }
            if (roofedOnly && !op.has(32)) continue;
            // Already satisfied, skipped or hazardous repairs leave the queue; only APPLIED with
            // loaded surroundings leads to a stand search.
            OpResult r = OpSafety.checkRepair(level, n, layout, op);
            if (r == OpResult.ALREADY || r == OpResult.SKIP || r == OpResult.HAZARD) {
                repairs.remove();
                s.repairTries.remove(key);
            } else if (r == OpResult.APPLIED && NestAccess.loadedAround(level, op.blockPos())) {
                BlockPos stand = stand(level, s, op, worker);
                if (stand != null) return take(s, order(layout, mines, u, k, op, stand, true), worker, now);
                // No reachable stand cell; try this repair again later.
                s.noStand.put(key, now + NO_STAND);
            }
        }
        int end = NestSim.stageEnd(n, n.stage);
        // Third source: main op indices from the planned frontier to the stage end, within the
        // window.
        for (int p = n.planned; p < end && p < n.planned + WINDOW && budget > 0 && !n.dissolved; p++) {
            // paper or consider can push planned past p during the loop, so p jumps forward to the
            // new frontier.
            if (p < n.planned) {
                p = n.planned;
                if (p >= end) break;
            }
            budget--;
            int u = layout.unitOf(p);
            if (u < 0) break;
            int k = p - layout.units().get(u).start();
            // The noStand delay does not apply at the frontier itself, so the frontier position is
            // always tried again.
            if (s.paper.get(p) || done(n, s, u, k) || busy(s, u, k, now, p != n.planned)) continue;
            // Frontier positions in units in state 3 are passed over by marking them paper.
            if (n.unitState[u] == 3) { paper(n, layout, mines, s, p); continue; }
            int kind = layout.ops().kindId(p);
            // Operations of kind 5 with special 1 are never handed out; they are papered only when
            // they sit exactly at the frontier.
            if (kind == 5 && layout.ops().get(p).special() == 1) {
                if (p == n.planned) paper(n, layout, mines, s, p);
                continue;
            }
            WorkOrder o = consider(level, n, layout, mines, s, worker, u, k, p, roofedOnly, now);
            if (o != null) return take(s, o, worker, now);
        }
        return null;
    }

    /**
     * For a mine unit the bound includes the mine units, so the roofed flag 32 of the stored op
     * decides.
     */
    private static boolean roofed(Nest n, NestLayout layout, WorkOrder o) {
        int total = o.unit() < layout.units().size() ? layout.units().size()
                : layout.units().size() + NestMaterializer.mines(n, layout).units.size();
        return o.unit() < total && op(n, layout, o).has(32);
    }

    @Nullable
    private static WorkOrder consider(ServerLevel level, Nest n, NestLayout layout,
            NestMaterializer.Mines mines, Site s, Mob worker, int u, int k, int p,
            boolean roofedOnly, long now) {
        // Returns an order when the operation at offset k can be worked now; otherwise it may
        // complete, paper or delay it as a side effect and return null.
        BuildUnit unit = unit(layout, mines, u);
        Op op = ops(layout, mines, u).get(unit.start() + k);
        // Operations with flag 128 in a unit that n reports as built count as ALREADY without any
        // work.
        if (op.has(128) && n.built(u)) {
            complete(n, layout, mines, s, u, k, OpResult.ALREADY);
            return null;
        }
        // Only the unit's front operation is always eligible; operations past it are considered
        // only for kinds 0 and 1.
        boolean next = k == front(n, s, u);
        if (!next && op.kindId() != 0 && op.kindId() != 1) return null;
        if (roofedOnly && !op.has(32)) return null;
        OpResult r = OpSafety.check(level, n, layout, op);
        // ALREADY completes at any offset, but SKIP and HAZARD complete only at the front, so
        // later operations wait for it.
        if (r == OpResult.ALREADY || ((r == OpResult.SKIP || r == OpResult.HAZARD) && next)) {
            // A skipped dig at a block entity position forces the unit to be blocked at the next
            // survey.
            if (r == OpResult.SKIP && op.kindId() == 0 && NestAccess.blockEntity(level, op.blockPos()) != null)
                s.blockNow.add(u);
            complete(n, layout, mines, s, u, k, r);
            return null;
        }
        // A front operation whose check keeps returning RETRY in loaded surroundings is skipped on
        // the 101st try, and the counter restarts.
        if (r == OpResult.RETRY && next && NestAccess.loadedAround(level, op.blockPos()) && ++n.retries[u] > NO_STAND) {
            n.retries[u] = 0;
            complete(n, layout, mines, s, u, k, OpResult.SKIP);
            return null;
        }
        // Only APPLIED results in loaded surroundings where the target or one of its neighbours is
        // clear go on to a stand search.
        if (r != OpResult.APPLIED || !NestAccess.loadedAround(level, op.blockPos()) || !exposed(level, op)) return null;
        BlockPos stand = stand(level, s, op, worker);
        // Without a stand cell the frontier position is papered so the frontier can move on; any
        // other key waits NO_STAND ticks.
        if (stand == null) {
            if (p >= 0 && p == n.planned) paper(n, layout, mines, s, p);
            else s.noStand.put(key(u, k), now + NO_STAND);
            return null;
        }
        return order(layout, mines, u, k, op, stand, false);
    }

    /**
     * True when the target cell or any of its six neighbours is clear, which gives the stand
     * search a starting cell.
     */
    private static boolean exposed(ServerLevel level, Op op) {
        BlockPos pos = op.blockPos();
        if (clear(level, pos)) return true;
        for (Direction d : Direction.values()) if (clear(level, pos.m_121945_(d))) return true;
        return false;
    }

    /**
     * Kind 0 becomes a DIG with no block state; every other kind becomes a PLACE carrying the op's
     * state.
     */
    private static WorkOrder order(NestLayout layout, NestMaterializer.Mines mines, int u, int k,
            Op op, BlockPos stand, boolean repair) {
        boolean dig = op.kindId() == 0;
        return new WorkOrder(unit(layout, mines, u).start() + k, op.blockPos(),
                dig ? WorkOrder.Kind.DIG : WorkOrder.Kind.PLACE, dig ? null : op.state(), stand,
                u, k, repair);
    }

    /**
     * Registers the claim under both indexes so release and finish can find it by worker or by
     * key.
     */
    private static WorkOrder take(Site s, WorkOrder o, Mob worker, long now) {
        Claim c = new Claim(o, worker.m_20148_(), now);
        s.claims.put(key(o.unit(), o.offset()), c);
        s.byWorker.put(worker.m_20148_(), c);
        return o;
    }

    /**
     * The noStand check is optional so the frontier position can ignore it.
     */
    private static boolean busy(Site s, int u, int k, long now, boolean noStand) {
        long key = key(u, k);
        return s.claims.containsKey(key) || s.cooldown.get(key) > now
                || (noStand && s.noStand.get(key) > now);
    }

    /**
     * byWorker.remove(worker, c) removes the entry only if it still maps to this claim, so a
     * worker's newer claim is left alone.
     */
    private static void expire(Site s, long now) {
        if (s.claims.isEmpty()) return;
        s.claims.values().removeIf(c -> {
            if (now - c.at <= CLAIM_TICKS) return false;
            s.byWorker.remove(c.worker, c);
            return true;
        });
    }

    /**
     * True only if the worker still holds exactly this order, compared by identity; this refreshes
     * the claim's timestamp.
     */
    public static boolean keep(Nest n, WorkOrder o, Mob worker, long now) {
        Site s = n.site;
        Claim c = s != null ? s.byWorker.get(worker.m_20148_()) : null;
        if (c == null || c.order != o || o.unit() >= n.unitPlaced.length) return false;
        NestLayout layout = NestManager.layoutIfReady(n);
        // By day only roofed orders may be kept.
        if (layout != null && !NestClock.night(NestClock.tod(worker.m_9236_())) && !roofed(n, layout, o)) {
            release(n, worker.m_20148_());
            return false;
        }
        c.at = now;
        return true;
    }

    public static void release(Nest n, UUID worker) {
        Site s = n.site;
        Claim c = s != null ? s.byWorker.remove(worker) : null;
        // The two-argument remove leaves a different claim that happens to sit under the same key
        // untouched.
        if (c != null) s.claims.remove(key(c.order.unit(), c.order.offset()), c);
    }

    @Nullable
    public static WorkOrder orderOf(Nest n, UUID worker) {
        Site s = n.site;
        Claim c = s != null ? s.byWorker.get(worker) : null;
        return c != null ? c.order : null;
    }

    public static List<WorkOrder> orders(Nest n) {
        Site s = n.site;
        List<WorkOrder> list = new ArrayList<>();
        if (s != null) s.claims.values().forEach(c -> list.add(c.order));
        return list;
    }

    /**
     * Also true for a nest without a Site.
     */
    public static boolean ready(Nest n, long now) {
        Site s = n.site;
        return s == null || now >= s.nextCompletion;
    }

    /**
     * Main units read the layout's op list and mine units their own, so a mine order's opIndex is
     * relative to that mine's op list.
     */
    public static Op op(Nest n, NestLayout layout, WorkOrder o) {
        return o.unit() < layout.units().size()
                ? layout.ops().get(o.opIndex())
                : ops(layout, NestMaterializer.mines(n, layout), o.unit()).get(o.opIndex());
    }

    public static void done(Nest n, WorkOrder o, Outcome outcome, long now) {
        // DONE counts as ALREADY, FAILED as RETRY and BLOCKED as SKIP.
        finish(n, o, switch (outcome) {
            case DONE -> OpResult.ALREADY; case FAILED -> OpResult.RETRY;
            case BLOCKED -> OpResult.SKIP;
        }, now);
    }

    /**
     * Releases the claim only if it still belongs to this order, then records the result.
     */
    public static void finish(Nest n, WorkOrder o, OpResult r, long now) {
        Site s = n.site;
        if (s == null) return;
        long key = key(o.unit(), o.offset());
        Claim c = s.claims.get(key);
        if (c != null && c.order == o) {
            s.claims.remove(key);
            s.byWorker.remove(c.worker, c);
        }
        // An APPLIED result delays ready by COMPLETE_EVERY ticks.
        if (r == OpResult.APPLIED) s.nextCompletion = now + COMPLETE_EVERY;
        // RETRY only releases the claim and leaves the operation open.
        if (r == OpResult.RETRY) return;
        // A repair leaves the queue on any other result, and only APPLIED counts toward applied.
        if (o.repair()) {
            s.repairs.remove(key);
            s.repairTries.remove(key);
            if (r == OpResult.APPLIED) s.applied++;
            return;
        }
        NestLayout layout = NestManager.layoutIfReady(n);
        if (layout == null || !n.isAlive() || n.dissolved) return;
        NestMaterializer.Mines mines = NestMaterializer.mines(n, layout);
        int u = o.unit(), k = o.offset();
        // Units past the counter arrays, units in state 3 and already completed offsets are
        // ignored, so a late report cannot complete an operation twice.
        if (u >= n.unitPlaced.length || n.unitState[u] == 3 || done(n, s, u, k)) return;
        complete(n, layout, mines, s, u, k, r);
    }

    /**
     * Always releases as RETRY first; cooldown and refusal counting are optional extras on top of
     * that.
     */
    public static void fail(Nest n, WorkOrder o, long now, boolean cooldown, boolean refused) {
        Site s = n.site;
        if (s == null) return;
        finish(n, o, OpResult.RETRY, now);
        long key = key(o.unit(), o.offset());
        if (cooldown) s.cooldown.put(key, now + COOLDOWN);
        // After too many refusals a build op is skipped.
        if (refused && !o.repair() && o.unit() < n.retries.length && ++n.retries[o.unit()] > NO_STAND) {
            n.retries[o.unit()] = 0;
            finish(n, o, OpResult.SKIP, now);
        }
    }

    /**
     * The first offset at or after unitPlaced with no done bit; with unitPlaced 4 and bits {4, 5,
     * 7} the front is 6.
     */
    private static int front(Nest n, Site s, int u) {
        BitSet bits = s.done.get(u);
        return bits == null ? n.unitPlaced[u] : bits.nextClearBit(n.unitPlaced[u]);
    }

    /**
     * Offsets below unitPlaced are done by definition; above it the done bit decides.
     */
    private static boolean done(Nest n, Site s, int u, int k) {
        if (k < n.unitPlaced[u]) return true;
        BitSet bits = s.done.get(u);
        return bits != null && bits.get(k);
    }

    /**
     * Records counters for the result, marks offset k done and then lets settle move the counters
     * forward.
     */
    private static void complete(Nest n, NestLayout layout, NestMaterializer.Mines mines, Site s,
            int u, int k, OpResult r) {
        // Skips and hazards queue the unit for the next survey; the hazard count is capped at 127
        // so it fits a byte.
        if (r == OpResult.SKIP) { n.unitSkips[u]++; s.check.add(u); }
        else if (r == OpResult.HAZARD) { n.unitHazards[u] = (byte) Math.min(127, n.unitHazards[u] + 1); s.check.add(u); }
        else if (r == OpResult.APPLIED) s.applied++;
        s.done.computeIfAbsent(u, x -> new BitSet()).set(k);
        settle(n, layout, mines, s, u);
    }

    /**
     * p is a main op index; marking it paper can let the frontier pass it.
     */
    private static void paper(Nest n, NestLayout layout, NestMaterializer.Mines mines, Site s, int p) {
        s.paper.set(p);
        int u = layout.unitOf(p);
        if (u >= 0) settle(n, layout, mines, s, u);
    }

    /**
     * Moves planned forward while the position at the frontier is papered, done, or in a unit in
     * state 3, clearing each paper bit it passes, and stops at the stage end.
     */
    private static void settle(Nest n, NestLayout layout, NestMaterializer.Mines mines, Site s, int u) {
        int main = layout.units().size();
        int before = n.planned, end = NestSim.stageEnd(n, n.stage);
        while (n.planned < end) {
            int p = n.planned, pu = layout.unitOf(p);
            if (pu < 0 || (!s.paper.get(p) && !done(n, s, pu, p - layout.units().get(pu).start())
                    && n.unitState[pu] != 3)) break;
            s.paper.clear(p);
            n.planned++;
        }
        if (n.planned != before) {
            NestSim.onCrossedOps(n);
            // Every main unit between the old and new frontier gets advance, since target depends
            // on planned and their counters can now move.
            int from = Math.max(0, layout.unitOf(before));
            int to = layout.unitOf(n.planned - 1);
            // Advance every other main unit the planned frontier crossed.
            for (int v = from; v <= to && v < main; v++) if (v != u) advance(n, layout, mines, s, v);
        }
        // The unit that triggered the settle is always advanced, even if planned did not move.
        advance(n, layout, mines, s, u);
    }

    /**
     * Moves unitPlaced[u] over consecutive done bits up to the target; with placed 3, target 10
     * and bits {3, 4, 6} it stops at 5 and keeps bit 6.
     */
    private static void advance(Nest n, NestLayout layout, NestMaterializer.Mines mines, Site s, int u) {
        if (u < 0 || u >= n.unitPlaced.length || n.unitState[u] == 3) return;
        BitSet bits = s.done.get(u);
        if (bits != null) {
            int target = target(n, layout, mines, u);
            while (n.unitPlaced[u] < target && bits.get(n.unitPlaced[u])) n.unitPlaced[u]++;
            // Bits below the new placed count are redundant with it and are cleared.
            bits.clear(0, n.unitPlaced[u]);
            if (bits.isEmpty()) s.done.remove(u);
        }
        NestMaterializer.state(n, u, unit(layout, mines, u).size());
    }

    /**
     * A main unit's target is how far planned reaches into it, clamped to 0..size; a unit starting
     * at 100 with size 50 gets 20 when planned is 120 and 50 when planned is 200.
     */
    static int target(Nest n, NestLayout layout, NestMaterializer.Mines mines, int u) {
        int main = layout.units().size();
        if (u < main) {
            BuildUnit unit = layout.units().get(u);
            return Math.max(0, Math.min(unit.size(), n.planned - unit.start()));
        }
        // Mine units below minesDone have their full size as target; later ones have 0 and are
        // never scanned.
        return u - main < n.minesDone ? mines.units.get(u - main).unit().size() : 0;
    }

    /**
     * Unit indices at or past the main unit count refer to mine units, offset by that count.
     */
    static BuildUnit unit(NestLayout layout, NestMaterializer.Mines mines, int u) {
        int main = layout.units().size();
        return u < main ? layout.units().get(u) : mines.units.get(u - main).unit();
    }

    static OpList ops(NestLayout layout, NestMaterializer.Mines mines, int u) {
        int main = layout.units().size();
        return u < main ? layout.ops() : mines.units.get(u - main).ops();
    }

    /** Applies queued repairs in loaded, unwatched units up to the given budget; returns the changed block count. */
    static int materialize(ServerLevel level, Nest n, NestLayout layout, NestMaterializer.Mines mines,
            List<ServerPlayer> watchers, Mob phantom, double per) {
        Site s = n.site;
        if (s == null || s.repairs.isEmpty()) return 0;
        int main = layout.units().size();
        int total = main + mines.units.size();
        int changed = 0;
        double left = per;
        var it = s.repairs.iterator();
        while (it.hasNext() && left > 0) {
            long key = it.nextLong();
            int u = (int) (key >>> 32);
            int k = (int) key;
            // A claimed repair is left queued and unbudgeted for the worker holding it.
            if (s.claims.containsKey(key)) continue;
            if (u >= total || u >= n.unitState.length || n.unitState[u] == 3 || k >= unit(layout, mines, u).size()) {
                it.remove(); // stale entry
                continue;
            }
            BuildUnit unit = unit(layout, mines, u);
            long[] halo = u < main ? layout.haloChunks(u) : mines.halos.get(u - main);
            if (!NestAccess.allLoaded(level, halo) || NestMaterializer.watched(watchers, unit.box())) continue;
            Op op = ops(layout, mines, u).get(unit.start() + k);
            if (NestExtras.owns(n, op.pos())) { it.remove(); s.repairTries.remove(key); continue; }
            BlockPos pos = op.blockPos();
            // The phantom mob is moved to the centre of the target block before acting as the
            // repairer.
            phantom.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
            // The block change count comes from the difference in the NestAccess.changes counter
            // around the repair.
            long before = NestAccess.changes;
            OpResult r = OpSafety.repair(level, n, layout, op, phantom);
            int blocks = (int) (NestAccess.changes - before);
            changed += blocks;
            // Each APPLIED repair costs its changed block count with a minimum of 1, and anything
            // else costs 0.25; with per 2.0, two one-block repairs use it all, or eight failed
            // attempts.
            left -= r == OpResult.APPLIED ? Math.max(1, blocks) : 0.25;
            // Anything other than RETRY ends the entry; RETRY removes it only once its try count
            // reaches 20.
            if (r != OpResult.RETRY || s.repairTries.addTo(key, 1) >= 20) { it.remove(); s.repairTries.remove(key); }
        }
        return changed;
    }

    /** Searches the open cells around {@code op} for a stand cell within reach of it, preferring
     * cells not taken by other claims and then cells close to the worker. */
    @Nullable
    static BlockPos stand(ServerLevel level, Site s, Op op, Mob worker) {
        BlockPos pos = op.blockPos();
        boolean dig = op.kindId() == 0;
        double eye = worker.m_20236_(Pose.STANDING);
        LongOpenHashSet taken = new LongOpenHashSet();
        // Stand cells of all active claims, including the worker's own if it holds one.
        s.claims.values().forEach(c -> taken.add(c.order.stand().m_121878_()));
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        seen.add(pos.m_121878_());
        // The search starts from the target cell if it is clear, otherwise from its clear
        // neighbours; if none is clear the search finds nothing.
        if (clear(level, pos)) queue.enqueue(pos.m_121878_());
        else for (Direction d : Direction.values()) {
            BlockPos next = pos.m_121945_(d);
            if (clear(level, next)) { seen.add(next.m_121878_()); queue.enqueue(next.m_121878_()); }
        }

        BlockPos best = null;
        double bestOp = Double.MAX_VALUE;
        double bestWorker = Double.MAX_VALUE;
        double cx = pos.m_123341_() + 0.5;
        double cy = pos.m_123342_() + 0.5;
        double cz = pos.m_123343_() + 0.5;
        // Breadth-first over clear cells, stopping after 400 cells have been dequeued.
        for (int visited = 0; !queue.isEmpty() && visited++ < STAND_SEARCH;) {
            BlockPos cell = BlockPos.m_122022_(queue.dequeueLong());
            // Excludes the target cell itself, the cell directly below it, and for digs the cell
            // directly above it.
            if (!cell.equals(pos) && !cell.m_7494_().equals(pos) && (!dig || !cell.m_7495_().equals(pos))) {
                double step = standHeight(level, cell);
                if (step >= 0.0D) {
                    double dx = cell.m_123341_() + 0.5 - cx;
                    // Distance is measured from the worker's standing eye height above the cell's
                    // floor to the centre of the target block.
                    double dy = cell.m_123342_() + step + eye - cy;
                    double dz = cell.m_123343_() + 0.5 - cz;
                    double reach = dx * dx + dy * dy + dz * dz;
                    // Example: a taken cell at distance 2 scores (2 + 3) squared, 25, instead of
                    // 4, so a free cell up to 5 blocks away beats it.
                    double toOp = taken.contains(cell.m_121878_()) ? Math.pow(Math.sqrt(reach) + 3.0, 2.0)
                            : reach;
                    double toWorker = worker.m_20275_(cell.m_123341_() + 0.5, cell.m_123342_(), cell.m_123343_() + 0.5);
                    // Only cells within REACH, 36 in squared units, qualify; scores within 0.01 of
                    // each other are treated as equal and then closer to the worker wins.
                    if (reach <= REACH * REACH && (toOp < bestOp - 0.01D || Math.abs(toOp - bestOp) <= 0.01D
                            && toWorker < bestWorker)) {
                        best = cell; bestOp = toOp; bestWorker = toWorker;
                    }
                }
            }
            for (Direction d : Direction.values()) {
                BlockPos next = cell.m_121945_(d);
                // Expansion stays within 6 blocks horizontally, at most 2 above and 8 below the
                // target.
                if (Math.abs(next.m_123341_() - pos.m_123341_()) <= 6
                        && Math.abs(next.m_123343_() - pos.m_123343_()) <= 6
                        && next.m_123342_() - pos.m_123342_() <= 2
                        && pos.m_123342_() - next.m_123342_() <= 8
                        && seen.add(next.m_121878_()) && clear(level, next)) {
                    queue.enqueue(next.m_121878_());
                }
            }
        }
        return best;
    }

    /**
     * A cell is clear when its state is known, it holds no fluid, and it is either air-like or has
     * an empty collision shape.
     */
    private static boolean clear(ServerLevel level, BlockPos pos) {
        BlockState state = NestAccess.state(level, pos);
        return state != null && state.m_60819_().m_76178_()
                && (OpSafety.airLike(state) || state.m_60812_(level, pos).m_83281_());
    }

    /** -1 means nothing can stand in this cell; 0..0.5 is the feet offset above the cell's floor. */
    private static double standHeight(ServerLevel level, BlockPos feet) {
        // Unknown states, fluid in the feet or head cell, and a head cell with collision give -1.
        BlockState at = NestAccess.state(level, feet);
        BlockState head = NestAccess.state(level, feet.m_7494_());
        BlockState floor = NestAccess.state(level, feet.m_7495_());
        if (at == null || head == null || floor == null || !head.m_60819_().m_76178_()
                || !head.m_60812_(level, feet.m_7494_()).m_83281_() || !at.m_60819_().m_76178_()) return -1.0D;
        VoxelShape shape = at.m_60812_(level, feet);
        // A partial block in the feet cell can be stood on when its top is no higher than half a
        // block; a slab top of 0.5 gives 0.5 and a full block gives -1.
        if (!shape.m_83281_()) {
            double top = shape.m_83297_(Direction.Axis.Y);
            return top <= 0.5D ? top : -1.0D;
        }
        // An empty feet cell needs a colliding, fluid-free floor below, and then the feet rest at
        // 0.
        return !floor.m_60812_(level, feet.m_7495_()).m_83281_() && floor.m_60819_().m_76178_() ? 0.0D : -1.0D;
    }
}
