/*
 * Builds nests into a server level a little at a time, under a shared Budget of ops and wall-clock
 * time. step picks live nests that are not COLD and serves the nearest first; stepNest then runs
 * one fixed sequence per nest: heart, gate, trophies, furniture, ore store, crow tree, garden,
 * repairs, main and mine build units op by op, and finally extra rooms. Each stage's changed
 * blocks come off both a per-nest cap and the shared budget. Progress lives in per-unit arrays on
 * the Nest, so the next call resumes where the last stopped. Mine units are derived from the
 * nest's segment list, off-thread when possible, and cached in weak maps until minesChanged or
 * clear drops them.
 */
package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.Op;
import com.zenrovel.nest.build.OpList;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.nest.farm.Farmstead;
import com.zenrovel.nest.farm.Garden;
import com.zenrovel.nest.forge.NestFurniture;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.Rooms;
import com.zenrovel.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class NestMaterializer {

    /**
     * Upper bound on ops one nest may spend in a single stepNest call; the real cap is the smaller
     * of this and the budget's remaining ops.
     */
    public static final int PER_NEST = 128;

    public static final double WATCH_RADIUS = 32.0;

    /**
     * An op that returns RETRY more than this many times in a row is treated as SKIP, so the 101st
     * consecutive RETRY finally lets the unit move on.
     */
    public static final int MAX_RETRIES = 100;

    /**
     * Blocks changed during the most recent step call, copied from its budget at the end; one
     * static shared by every level that steps.
     */
    public static int lastStepChanged;

    private NestMaterializer() {}

    /**
     * Allowance for one step: ops is fractional because non-applied ops cost 0.25, deadline is a
     * System.nanoTime value, changed counts altered blocks and progress counts any forward
     * movement, which flush uses to tell when a pass did nothing.
     */
    public static final class Budget {
        double ops;
        final long deadline;
        int changed;
        int progress;
        private int count;
        private boolean expired;

        public Budget(double ops, long deadline) {
            this.ops = ops;
            this.deadline = deadline;
        }

        /**
         * The deadline is start plus the configured milliseconds converted to nanoseconds, so
         * start must come from System.nanoTime; for example 2.5 ms gives start + 2,500,000.
         */
        public static Budget ofTick(long start) {
            return new Budget(SZConfig.nestMaterializeOps(),
                    start + (long) (SZConfig.NEST_MATERIALIZE_MS_PER_TICK.get() * 1e6));
        }

        /**
         * Neither limit can be reached in practice, so only progress stopping or the nest ending
         * ends a flush pass.
         */
        public static Budget unlimited() {
            return new Budget(Double.MAX_VALUE, Long.MAX_VALUE);
        }

        /**
         * The clock is read only on every fourth call; once the deadline has passed, expired stays
         * set for the rest of this budget, so later loops can check b.expired without calling
         * nanoTime. Running out of ops also counts as time up.
         */
        boolean timeUp() {
            if ((++count & 3) == 0 && System.nanoTime() > deadline) expired = true;
            return expired || ops <= 0;
        }

        public int changed() {
            return changed;
        }
    }

    /**
     * Nests are sorted by nearestSq ascending so the closest get budget first, and the loop stops
     * once ops or time run out, leaving the rest for the next call. A nest whose faultUntil is
     * still ahead of t is skipped, and a RuntimeException from one nest goes to NestManager.fault
     * instead of stopping the others.
     */
    public static void step(ServerLevel level, Budget b) {
        List<Nest> nests = new ArrayList<>();
        for (Nest n : NestManager.nests(level)) {
            if (!n.isAlive() || n.dissolved) continue;
            if (n.temp == NestTemp.COLD) continue;
            nests.add(n);
        }
        nests.sort(Comparator.comparingDouble((Nest n) -> n.nearestSq));

        long t = level.m_46467_();
        for (Nest n : nests) {
            if (b.ops <= 0 || System.nanoTime() > b.deadline) break;
            if (t < n.faultUntil) continue;
            try {
                stepNest(level, n, b, false);
            } catch (RuntimeException e) {
                NestManager.fault(n, t, e);
            }
        }
        lastStepChanged = b.changed;
    }

    /**
     * Repeats stepNest with an unlimited budget until a pass makes no progress, the nest dies or
     * dissolves, or 200 passes have run; several passes are needed because one call can stop early
     * on a RETRY or a block entity. Returns the total blocks changed.
     */
    public static int flush(ServerLevel level, Nest n, boolean ignoreWatch) {
        NestManager.layout(n);
        int changed = 0;
        for (int pass = 0; pass < 200 && n.isAlive() && !n.dissolved; pass++) {
            Budget b = Budget.unlimited();
            stepNest(level, n, b, ignoreWatch);
            changed += b.changed;
            if (b.progress == 0) break;
        }
        return changed;
    }

    /**
     * Returns without work when no layout is ready, when NestManager.griefing is false (the inbox
     * is flushed before that check), or when mines are not ready. With ignoreWatch, players are
     * not consulted and mines are built on this thread.
     */
    static void stepNest(ServerLevel level, Nest n, Budget b, boolean ignoreWatch) {
        NestLayout layout = NestManager.layoutIfReady(n);
        if (layout == null) return;
        b.progress += Treasury.flushInbox(level, n, layout, 8);
        if (!NestManager.griefing(level, n)) return;
        Mines mines = ignoreWatch ? mines(n, layout) : minesIfReady(n, layout);
        if (mines == null) return;

        // Unit indices 0..main-1 are layout units and main..total-1 are mine units, in that order;
        // ensureUnits sizes the per-unit arrays to total before any index is used.
        int main = layout.units().size();
        int total = main + mines.units.size();
        n.ensureUnits(total);
        List<ServerPlayer> watchers = ignoreWatch ? List.of() : NestManager.watchers(level, n);
        Mob phantom = NestManager.phantom(level);
        // per is this nest's allowance, e.g. 50 ops left gives 50 while 1000 left gives 128; every
        // stage below subtracts its changed blocks from both per and b.ops.
        double per = Math.min(b.ops, PER_NEST);

        if (n.state == NestState.ACTIVE && n.heart != null) {
            // heart returns progress, not a block count, so blocks changed are measured from the
            // global NestAccess.changes counter around the call.
            long before = NestAccess.changes;
            int progress = heart(level, n, layout, watchers, phantom);
            int changed = (int) (NestAccess.changes - before);
            b.changed += changed;
            b.progress += progress;
            per -= changed;
            b.ops -= changed;
        }

        int gate = layout.roomUnit(RoomType.GATE);
        boolean seal = GateControl.wantSealed(level.m_46468_());
        // Gate sync runs when the wanted seal differs from the nest's, or on one value in 20 of
        // the level counter (offset by id to spread nests out), and then only if sealing waits for
        // a complete gate unit, a HOT nest has no live guards, the gate's chunks are loaded and
        // nobody watches it.
        if (gate >= 0 && (seal != n.gateSealed || (level.m_46467_() + n.id) % 20 == 0)
                && (!seal || n.unitState[gate] == 2)
                && (n.temp != NestTemp.HOT || n.guardsLive <= 0)
                && NestAccess.allLoaded(level, layout.haloChunks(gate))
                && !watched(watchers, layout.units().get(gate).box())) {
            int changed = GateControl.syncSilent(level, n, layout, phantom);
            b.changed += changed;
            b.progress += changed;
            per -= changed;
            b.ops -= changed;
        }

        // Each remaining stage runs only while per is positive, and its changed blocks also count
        // as progress.
        if (per > 0 && !NestManager.bank(level, n).trophies.isEmpty()) {
            int changed = Treasury.flushTrophies(level, n, layout, watchers, phantom);
            b.changed += changed;
            b.progress += changed;
            per -= changed;
            b.ops -= changed;
        }

        if (per > 0) {
            int changed = NestFurniture.flush(level, n, layout, watchers, phantom);
            b.changed += changed;
            b.progress += changed;
            per -= changed;
            b.ops -= changed;
        }

        if (per > 0) {
            int changed = OreStore.flush(level, n, layout, watchers, phantom);
            b.changed += changed;
            b.progress += changed;
            per -= changed;
            b.ops -= changed;
        }

        if (per > 0 && n.crows.tree.pos != null) {
            // When rooms-in-sight lets this nest build in view, the flush gets no watchers so it
            // does not hold back, and shownAt then charges the sight allowance and shows effects
            // at the tree.
            boolean sight = inSight(level, n, watchers);
            int changed = CrowTree.flush(level, n, sight ? List.of() : watchers, phantom);
            if (sight && changed > 0) shownAt(level, n, n.crows.tree.pos, changed);
            b.changed += changed;
            b.progress += changed;
            per -= changed;
            b.ops -= changed;
        }

        if (per > 0 && (n.garden.pos != null || n.garden2.pos != null)) {
            boolean sight = inSight(level, n, watchers);
            int changed = Garden.flush(level, n, sight ? List.of() : watchers, phantom);
            // Effects go to the first garden's position when it has one, otherwise to the second.
            if (sight && changed > 0) shownAt(level, n, n.garden.pos != null ? n.garden.pos : n.garden2.pos, changed);
            b.changed += changed;
            b.progress += changed;
            per -= changed;
            b.ops -= changed;
        }

        // Repairs run only while the site reports pending repairs and receive the remaining per as
        // their cap.
        if (n.site != null && n.site.repairs() > 0 && per > 0) {
            int changed = NestConstruction.materialize(level, n, layout, mines, watchers, phantom, per);
            b.changed += changed;
            b.progress += changed;
            per -= changed;
            b.ops -= changed;
        }

        // Units are visited in index order and the loop ends when per runs out, the budget has
        // expired or the nest dissolves.
        for (int u = 0; u < total && per > 0 && !b.expired && !n.dissolved; u++) {
            boolean isMain = u < main;
            NestLayout.MineUnit mine = isMain ? null : mines.units.get(u - main);
            BuildUnit unit = isMain ? layout.units().get(u) : mine.unit();
            OpList ops = isMain ? layout.ops() : mine.ops();
            int size = unit.size();
            // For a main unit, target is how far the nest's planned counter reaches into it:
            // planned minus start, clamped to 0..size. With start 40 and size 30, planned 55 gives
            // 15, 90 gives 30 and 20 gives 0. A mine unit is all or nothing: size for the first
            // minesDone mines, else 0.
            int target = isMain ? Mth.m_14045_(n.planned - unit.start(), 0, size)
                    : u - main < n.minesDone ? size : 0;
            // A blocked unit (state 3) or one already at target only has its state refreshed.
            if (n.unitState[u] == 3 || n.unitPlaced[u] >= target) {
                state(n, u, size);
                continue;
            }
            long[] halo = isMain ? layout.haloChunks(u) : mines.halos.get(u - main);
            // A unit waits while any halo chunk is unloaded or a watcher is near its box; a mine
            // unit also waits while liveMine reports true, unless ignoreWatch is set.
            if (!NestAccess.allLoaded(level, halo) || watched(watchers, unit.box())) continue;
            if (!isMain && !ignoreWatch && NestConstruction.liveMine(level, n, halo)) continue;

            boolean blockEntity = false;
            while (n.unitPlaced[u] < target && per > 0) {
                Op op = ops.get(unit.start() + n.unitPlaced[u]);
                BlockPos pos = op.blockPos();
                phantom.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);

                long before = NestAccess.changes;
                // Ops flagged with 128 in a unit for which n.built(u) holds count as ALREADY and
                // are not applied again.
                OpResult r = op.has(128) && n.built(u)
                        ? OpResult.ALREADY : OpSafety.apply(level, n, layout, op, phantom);
                int blocks = (int) (NestAccess.changes - before);
                // A RETRY with retries left ends this unit's turn without advancing, so the same
                // op is tried next call; every other result resets the counter.
                if (r == OpResult.RETRY) {
                    if (++n.retries[u] > MAX_RETRIES) r = OpResult.SKIP;
                    else break;
                }
                n.retries[u] = 0;

                n.unitPlaced[u]++;
                b.progress++;
                // An applied op costs the blocks it changed, at least 1; any other result costs
                // 0.25. An op that changed 3 blocks costs 3, while four skipped ops cost 1
                // together.
                double cost = r == OpResult.APPLIED ? Math.max(1, blocks) : 0.25;
                per -= cost;
                b.ops -= cost;
                b.changed += blocks;

                if (r == OpResult.SKIP) {
                    n.unitSkips[u]++;
                    // A skipped kind-0 op whose cell holds a block entity ends the unit's turn at
                    // once and gets it blocked below.
                    blockEntity |= op.kindId() == 0
                            && NestAccess.blockEntity(level, pos) != null;
                } else if (r == OpResult.HAZARD) {
                    // Hazards are capped at 127 so the count never wraps in a byte.
                    n.unitHazards[u] = (byte) Math.min(127, n.unitHazards[u] + 1);
                }

                if (blockEntity || b.timeUp()) break;
            }

            // A unit is blocked on a block entity, on skips above a tenth of its size (size 50
            // needs 6 skips), or on 3 hazards; blocking also blocks every later unit that hangs
            // off it.
            if (blockEntity || n.unitSkips[u] * 10 > size || n.unitHazards[u] >= 3) block(level, n, layout, mines, u);
            state(n, u, size);
        }
        // Extras are built last, and only from whatever per the units left over.
        if (per > 0 && !n.extras.isEmpty() && !b.expired && !n.dissolved) {
            extras(level, n, layout, b, watchers, phantom, per);
        }
    }

    // Builds the nest's extra rooms. A watched room is only built in view when
    // rooms-in-sight is on and the room is not a trap.
    private static void extras(ServerLevel level, Nest n, NestLayout layout, Budget b,
                               List<ServerPlayer> watchers, Mob phantom, double per) {
        // n.extras, ex.units and ex.halos are read in parallel by index i; the loop stops at the
        // shorter list, and a null unit is passed over.
        NestExtras.Built ex = NestExtras.built(n, layout);
        boolean sightOn = SZConfig.roomsInSight();
        long t = level.m_46467_();
        for (int i = 0; i < n.extras.size() && i < ex.units.length && per > 0 && !b.expired && !n.dissolved; i++) {
            Extra e = n.extras.get(i);
            NestLayout.ExtraUnit unit = ex.units[i];
            if (unit == null) continue;
            int size = unit.unit().size();
            // A blocked extra (state 3) or a fully placed one only has its state refreshed.
            if (e.state == 3 || e.placed >= size) {
                NestExtras.state(n, e, size);
                continue;
            }
            boolean watchedExtra = watched(watchers, unit.unit().box());
            if (!NestAccess.allLoaded(level, ex.halos[i]) || watchedExtra && (!sightOn || e.isTrap())) continue;
            OpList ops = unit.ops();
            int doorway = NestExtras.doorway(e);
            boolean blocked = false;
            int idle = 0;
            // In view, each op needs a full sight allowance and spends 1 per applied op; building
            // stops after 16 non-applied ops or when a living entity is at the cell.
            while (e.placed < size && per > 0) {
                Op op = ops.get(e.placed);
                BlockPos pos = op.blockPos();
                BlockState was = null;
                if (watchedExtra) {
                    if (Rooms.sight(n, t) < 1.0 || idle >= 16 || someoneAt(level, pos)) break;
                    // The state before the op is kept so shown can play an effect for what was
                    // there.
                    was = NestAccess.state(level, pos);
                }
                phantom.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
                long before = NestAccess.changes;
                OpResult r = OpSafety.apply(level, n, layout, op, phantom);
                int blocks = (int) (NestAccess.changes - before);
                if (watchedExtra) {
                    if (r == OpResult.APPLIED) {
                        Rooms.spend(n, 1.0);
                        shown(level, op, pos, was);
                    } else idle++;
                }

                if (r == OpResult.RETRY) {
                    if (++e.retries > MAX_RETRIES) r = OpResult.SKIP; else break;
                }
                e.retries = 0;

                e.placed++;
                b.progress++;
                double cost = r == OpResult.APPLIED ? Math.max(1, blocks) : 0.25;
                per -= cost;
                b.ops -= cost;
                b.changed += blocks;

                if (r == OpResult.SKIP || r == OpResult.HAZARD) {
                    if (r == OpResult.SKIP) e.skips++; else e.hazards = (byte) Math.min(127, e.hazards + 1);
                    // indexOf returns Integer.MAX_VALUE for a cell that is not listed, so only
                    // listed cells before the doorway index count as door cells. A door cell, a
                    // block entity or a kind-1 op in a cave extra blocks the whole extra.
                    boolean door = op.kindId() == 0 && indexOf(e.cells, op.pos()) < doorway;
                    blocked |= door || (op.kindId() == 0 && NestAccess.blockEntity(level, pos) != null)
                            || (e.cave && op.kindId() == 1);
                }
                if (blocked || b.timeUp()) break;
            }
            // The same thresholds as for build units: skips above a tenth of size or 3 hazards.
            if (blocked || e.skips * 10 > size || e.hazards >= 3) NestExtras.block(n, e, size);
            byte was = e.state;
            NestExtras.state(n, e, size);
            // Farmstead.done fires only on the change into state 2, so an extra already finished
            // does not repeat it.
            if (was != 2 && e.state == 2) Farmstead.done(level, n, e);
        }
    }

    /**
     * True only when someone watches, rooms-in-sight is on and the nest's sight allowance has
     * reached 1.
     */
    private static boolean inSight(ServerLevel level, Nest n, List<ServerPlayer> watchers) {
        return !watchers.isEmpty() && SZConfig.roomsInSight() && Rooms.sight(n, level.m_46467_()) >= 1.0;
    }

    /**
     * The allowance is charged even when at is null; the sound is skipped for a null state or one
     * where m_60795_ holds, and particles always play at a known position.
     */
    private static void shownAt(ServerLevel level, Nest n, @Nullable BlockPos at, int blocks) {
        Rooms.spend(n, blocks);
        if (at == null) return;
        BlockState state = NestAccess.state(level, at);
        if (state != null && !state.m_60795_()) {
            level.m_5594_(null, at, state.m_60827_().m_56777_(), SoundSource.BLOCKS, 0.8f, 0.9f);
        }
        level.m_8767_(ParticleTypes.f_123759_, at.m_123341_() + 0.5, at.m_123342_() + 1.0, at.m_123343_() + 0.5,
                6, 0.4, 0.4, 0.4, 0.02);
    }

    /**
     * Looks for living entities in a box built from the cell that pass the m_6084_ and m_5833_
     * filter.
     */
    private static boolean someoneAt(ServerLevel level, BlockPos pos) {
        AABB box = new AABB(pos).m_82363_(0, 1, 0);
        return !level.m_6443_(LivingEntity.class, box,
                e -> e.m_6084_() && !e.m_5833_()).isEmpty();
    }

    /**
     * True when placing {@code want} here would collide with something in the
     * cell or a living entity stands in it. A state without a collision shape
     * is never in the way.
     */
    public static boolean inTheWay(ServerLevel level, BlockPos pos, BlockState want) {
        if (want.m_60812_(level, pos).m_83281_()) return false;
        // someoneAt is checked only when the level reports the shape as unobstructed.
        return !level.m_45752_(want, pos, CollisionContext.m_82749_()) || someoneAt(level, pos);
    }

    /**
     * For kind-0 ops only the previous state's level event is played, and only if that state
     * existed and m_60795_ did not hold; other kinds play the new state's sound and block
     * particles.
     */
    private static void shown(ServerLevel level, Op op, BlockPos pos, @Nullable BlockState was) {
        if (op.kindId() == 0) {
            if (was != null && !was.m_60795_()) level.m_46796_(2001, pos, Block.m_49956_(was));
            return;
        }
        BlockState now = NestAccess.state(level, pos);
        if (now == null || now.m_60795_()) return;
        level.m_5594_(null, pos, now.m_60827_().m_56777_(), SoundSource.BLOCKS, 0.8f, 0.9f);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, now),
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 6, 0.3, 0.3, 0.3, 0.05);
    }

    /**
     * Linear scan; a missing cell returns Integer.MAX_VALUE so any "index below" comparison treats
     * it as past every position.
     */
    private static int indexOf(long[] cells, long pos) {
        for (int i = 0; i < cells.length; i++) if (cells[i] == pos) return i;
        return Integer.MAX_VALUE;
    }

    /**
     * State codes: 0 nothing placed, 1 partly placed, 2 complete, 3 blocked. State 3 is never
     * changed here, and reaching 2 also sets unitBuilt to 1.
     */
    static void state(Nest n, int u, int size) {
        checkIndex(u);
        if (n.unitState[u] == 3) return;
        n.unitState[u] = n.unitPlaced[u] >= size ? (byte) 2
                : n.unitPlaced[u] > 0 ? (byte) 1 : (byte) 0;
        if (n.unitState[u] == 2) n.unitBuilt[u] = 1;
    }

    /**
     * u and every later unit whose parent chain reaches u become blocked with placed set to size,
     * so they are skipped from then on. A blocked shrine dissolves a founding nest or one that
     * never had a heart, and a blocked throne cancels a heart move.
     */
    static void block(ServerLevel level, Nest n, NestLayout layout, Mines mines, int u) {
        checkIndex(u);
        int main = layout.units().size();
        int total = main + mines.units.size();
        for (int v = u; v < total; v++) {
            if (v == u || hangsOff(layout, mines, v, u)) {
                n.unitState[v] = 3;
                n.unitPlaced[v] = (v < main ? layout.units().get(v) : mines.units.get(v - main).unit()).size();
            }
        }

        int shrine = layout.roomUnit(RoomType.SHRINE);
        if (shrine >= 0 && n.unitState[shrine] == 3
                && (n.state == NestState.FOUNDING || neverHadHeart(n))) {
            NestManager.dissolve(level, n);
            return;
        }
        int throne = n.marks.throneUnit();
        if (n.heartFrom != null && throne >= 0 && throne < total && n.unitState[throne] == 3) {
            cancelMove(level, n);
        }
    }

    // Indices at or above this value belong to extras, not to main or mine units.
    static void checkIndex(int u) {
        if (u >= 1048576)
            throw new IllegalArgumentException(
                    "An extra's unit index " + u + " on a main unit's path");
    }

    /**
     * Follows v's parents until a negative one; the walk stops with false once a parent index is
     * not below v, so only parents listed earlier are matched. With parents 5→3→-1 and u=3, v=5
     * gives true.
     */
    private static boolean hangsOff(NestLayout layout, Mines mines, int v, int u) {
        checkIndex(u);
        for (int p = parent(layout, mines, v); p >= 0; p = parent(layout, mines, p)) {
            if (p == u) return true;
            if (p >= v) return false;
        }
        return false;
    }

    private static int parent(NestLayout layout, Mines mines, int v) {
        int main = layout.units().size();
        return v < main ? layout.units().get(v).parent()
                : mines.units.get(v - main).unit().parent();
    }

    /**
     * Without a move, the heart is placed once, after the build op that makes room for it has
     * passed; during a move, it waits for the throne unit to be complete when that index is in
     * range.
     */
    private static int heart(ServerLevel level, Nest n, NestLayout layout, List<ServerPlayer> watchers, Mob phantom) {
        BlockPos to = n.heart;
        if (n.heartFrom == null) {
            return !n.heartPlaced && heartOpPassed(n, layout) ? place(level, n, to, null, watchers, phantom) : 0;
        }
        int throne = n.marks.throneUnit();
        if (throne >= 0 && throne < n.unitState.length && n.unitState[throne] != 2) return 0;
        return place(level, n, to, n.heartFrom, watchers, phantom);
    }

    /**
     * Returns 0 and changes nothing when the chunks around both cells are unloaded or either cell
     * is watched. If the target is not already this nest's heart and is not air-like or holds a
     * block entity, a pending move is cancelled.
     */
    private static int place(ServerLevel level, Nest n, BlockPos to, @Nullable BlockPos from,
                             List<ServerPlayer> watchers, Mob phantom) {
        if (!NestAccess.allLoaded(level, NestLayout.chunksAround(
                BoundingBox.m_162375_(to, from != null ? from : to)))
                || watched(watchers, new BoundingBox(to)) || from != null && watched(watchers, new BoundingBox(from))) return 0;

        BlockState at = NestAccess.state(level, to);
        int changed = 0;

        // movingHeart is set while blocks change and reset in finally even if a change throws.
        NestManager.movingHeart = n.id;
        try {
            if (!OpSafety.isHeartOf(level, to, at, n.id)) {
                if (at == null || !OpSafety.airLike(at) || NestAccess.blockEntity(level, to) != null) {
                    if (from != null) cancelMove(level, n);
                    return 0;
                }
                BlockState heart = ModBlocks.NEST_HEART.get().m_49966_();
                phantom.m_6027_(to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5);
                if (!level.m_45752_(heart, to, CollisionContext.m_82749_())
                        || !OpSafety.placeHeart(level, to, n.id, phantom)) return 0;
                changed++;
            }

            if (from != null && OpSafety.isHeartOf(level, from, NestAccess.state(level, from), n.id)) {
                NestAccess.setBlock(level, from, Blocks.f_50016_.m_49966_(), 3);
                changed++;
            }
        } finally {
            NestManager.movingHeart = 0;
        }

        n.heartFrom = null;
        n.heartPlaced = true;
        // At least 1 is returned so a move whose blocks were already in place still counts as
        // progress and clears heartFrom.
        return Math.max(1, changed);
    }

    /**
     * Restores the old position, and heartPlaced reflects whether a heart of this nest actually
     * stands there.
     */
    static void cancelMove(ServerLevel level, Nest n) {
        if (n.heartFrom == null) return;
        n.heart = n.heartFrom;
        n.heartFrom = null;
        n.heartPlaced = OpSafety.isHeartOf(level, n.heart, NestAccess.state(level, n.heart), n.id);
    }

    /**
     * True for an active nest whose heart is still planned at the shrine, with no move pending and
     * never placed.
     */
    static boolean neverHadHeart(Nest n) {
        return n.state == NestState.ACTIVE && !n.heartPlaced && n.heartFrom == null
                && n.heart != null && n.heart.equals(n.marks.shrine());
    }

    /**
     * The heart op index is global; it has passed once its unit's placed count exceeds its offset.
     * With unit start 100 and op 107, eight placed ops mean it is done. False when the unit is
     * blocked or the heart is away from the shrine.
     */
    static boolean heartOpPassed(Nest n, NestLayout layout) {
        int op = layout.heartOp();
        if (op < 0 || !n.heart.equals(n.marks.shrine())) return false;
        int unit = layout.unitOf(op);
        return unit >= 0 && unit < n.unitPlaced.length && n.unitState[unit] != 3
                && n.unitPlaced[unit] > op - layout.units().get(unit).start();
    }

    /**
     * True when any watcher is within the radius from NestManager of the nearest point of the box.
     */
    public static boolean watched(List<ServerPlayer> watchers, BoundingBox box) {
        double r = NestManager.watchRadius();
        for (ServerPlayer player : watchers) {
            if (distanceSq(player.m_20182_(), box) <= r * r) return true;
        }
        return false;
    }

    /**
     * Treats max coordinates as whole blocks by adding 1, so a box over x 10..12 spans 10 to 13
     * and x = 15 gives dx 2; inside the box the distance is 0.
     */
    public static double distanceSq(Vec3 p, BoundingBox box) {
        double dx = Math.max(Math.max(box.m_162395_() - p.f_82479_, 0.0), p.f_82479_ - (box.m_162399_() + 1));
        double dy = Math.max(Math.max(box.m_162396_() - p.f_82480_, 0.0), p.f_82480_ - (box.m_162400_() + 1));
        double dz = Math.max(Math.max(box.m_162398_() - p.f_82481_, 0.0), p.f_82481_ - (box.m_162401_() + 1));
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Mine units and halos are parallel lists; cells holds carved world positions, local holds
     * them in layout-frame coordinates and is passed to mineUnit; seals and dress keep the first
     * state per position, so earlier mines win.
     */
    static final class Mines {
        final NestLayout layout;
        final List<NestLayout.MineUnit> units = new ArrayList<>();
        final List<long[]> halos = new ArrayList<>();
        final LongOpenHashSet cells = new LongOpenHashSet();
        final LongOpenHashSet local = new LongOpenHashSet();
        final Long2ObjectOpenHashMap<BlockState> seals = new Long2ObjectOpenHashMap<>();
        final Long2ObjectOpenHashMap<BlockState> dress = new Long2ObjectOpenHashMap<>();

        Mines(NestLayout layout) { this.layout = layout; }

        /**
         * The next unit takes index units.size(), so repeated calls extend the list one segment at
         * a time.
         */
        void append(List<MineSegment> segments) {
            NestLayout.MineUnit unit = layout.mineUnit(segments, units.size(), local);
            units.add(unit);
            halos.add(NestLayout.chunksAround(unit.unit().box()));
            cells.addAll(unit.carves());
            for (long cell : unit.carves()) {
                local.add(layout.frame.toLocal(BlockPos.m_122022_(cell)).m_121878_());
            }
            OpList ops = unit.ops();
            for (int i = 0; i < ops.size(); i++) {
                if (ops.kindId(i) == 1) {
                    seals.putIfAbsent(ops.pos(i), ops.state(i));
                } else if (ops.kindId(i) == 4 && unit.carves().contains(ops.pos(i))) {
                    dress.putIfAbsent(ops.pos(i), ops.state(i));
                }
            }
        }

        /**
         * Called on a worker thread by minesIfReady with a copied segment list, so later edits to
         * n.mines do not affect it.
         */
        static Mines of(NestLayout layout, List<MineSegment> segments) {
            Mines m = new Mines(layout);
            while (m.units.size() < segments.size()) m.append(segments);
            return m;
        }
    }

    /**
     * A pending off-thread build and the layout and segment count it was started for.
     */
    private record Building(NestLayout layout, int count, CompletableFuture<Mines> future) {
    }

    /**
     * Weak keys let entries go once the Nest is no longer reachable.
     */
    private static final Map<Nest, Building> BUILDING = new WeakHashMap<>();

    @Nullable
    static Mines minesIfReady(Nest n, NestLayout layout) {
        Mines m = MINES.get(n);
        if (m == null || m.layout != layout || m.units.size() > n.mines.size()) {
            if (n.mines.isEmpty()) {
                m = new Mines(layout);
            } else {
                Building b = BUILDING.get(n);
                if (b == null || b.layout() != layout || b.count() > n.mines.size()) {
                    List<MineSegment> segments = List.copyOf(n.mines);
                    BUILDING.put(n, new Building(layout, segments.size(),
                            CompletableFuture.supplyAsync(() -> Mines.of(layout, segments), Util.m_183991_())));
                    return null;
                }
                if (!b.future().isDone()) return null;
                BUILDING.remove(n);
                m = b.future().join();
            }
            MINES.put(n, m);
        }
        while (m.units.size() < n.mines.size()) m.append(n.mines);
        return m;
    }

    /**
     * Same as minesIfReady but never null: a finished, matching, successful build is used,
     * otherwise all units are built on this thread.
     */
    static Mines mines(Nest n, NestLayout layout) {
        Mines m = minesIfReady(n, layout);
        if (m != null) return m;
        Building b = BUILDING.remove(n);
        m = b != null && b.layout() == layout && b.count() <= n.mines.size()
                && b.future().isDone() && !b.future().isCompletedExceptionally()
                ? b.future().join() : Mines.of(layout, n.mines);
        MINES.put(n, m);
        while (m.units.size() < n.mines.size()) m.append(n.mines);
        return m;
    }

    /**
     * Mines per nest, valid only while its layout field matches the nest's current layout.
     */
    private static final Map<Nest, Mines> MINES = new WeakHashMap<>();

    public static void makeMines(Nest n, NestLayout layout) { mines(n, layout); }

    public static boolean minesReady(Nest n, NestLayout layout) { return minesIfReady(n, layout) != null; }

    /**
     * Drops cached and pending mines and the extras cache, so the next request rebuilds them.
     */
    public static void minesChanged(Nest n) { MINES.remove(n); BUILDING.remove(n); NestExtras.drop(n); }

    public static void clear() { MINES.clear(); BUILDING.clear(); NestExtras.clear(); }

    /**
     * May build mines on this thread, since it calls mines rather than minesIfReady.
     */
    static boolean carvedByNest(Nest n, NestLayout layout, long pos) {
        return layout.carveCells().contains(pos)
                || mines(n, layout).cells.contains(pos)
                || !n.extras.isEmpty() && NestExtras.cells(n, layout).contains(pos);
    }

    /**
     * Reads only the cache and never builds, so it is false until mines exist for this layout.
     */
    public static boolean inMine(Nest n, NestLayout layout, BlockPos pos) {
        Mines m = MINES.get(n);
        return m != null && m.layout == layout
                && !m.cells.isEmpty() && m.cells.contains(pos.m_121878_());
    }

    /**
     * Null while mines are pending; the predicate keeps the sets found at call time.
     */
    @Nullable
    public static LongPredicate nestCarves(Nest n, NestLayout layout) {
        Mines m = minesIfReady(n, layout);
        if (m == null) return null;
        LongSet main = layout.carveCells();
        LongSet mines = m.cells;
        LongSet extras = NestExtras.cells(n, layout);
        return key -> main.contains(key) || mines.contains(key) || extras.contains(key);
    }

    /**
     * Null while mines are pending; otherwise fresh sets of carved cells for each complete mine
     * unit, minus dress positions.
     */
    @Nullable
    public static List<LongSet> doneMines(Nest n, NestLayout layout) {
        Mines m = minesIfReady(n, layout);
        if (m == null) return null;
        int main = layout.units().size();
        List<LongSet> out = new ArrayList<>();
        for (int k = 0; k < m.units.size(); k++) {
            int u = main + k;
            if (u >= n.unitState.length || n.unitState[u] != 2) continue;
            LongOpenHashSet cells = new LongOpenHashSet(m.units.get(k).carves());
            cells.removeAll(m.dress.keySet());
            out.add(cells);
        }
        return out;
    }

    /**
     * Positions of kind-0 ops from start up to end of one main unit.
     */
    public static LongSet unitCells(NestLayout layout, int unit) {
        LongOpenHashSet cells = new LongOpenHashSet();
        BuildUnit u = layout.units().get(unit);
        for (int i = u.start(); i < u.end(); i++) {
            if (layout.ops().kindId(i) == 0) cells.add(layout.ops().pos(i));
        }
        return cells;
    }

    /**
     * The layout's own dress op wins; cached mines are consulted only when their layout matches.
     */
    @Nullable
    static BlockState dressAt(Nest n, NestLayout layout, long pos) {
        int op = layout.dressOp(pos);
        if (op >= 0) return layout.ops().state(op);
        Mines m = MINES.get(n);
        return m != null && m.layout == layout ? m.dress.get(pos) : null;
    }

    /**
     * Layout seals win over mine seals, and the mine cache is read without building it.
     */
    @Nullable
    public static BlockState sealAt(Nest n, NestLayout layout, long pos) {
        BlockState seal = layout.sealAt(pos);
        if (seal != null) return seal;
        Mines m = MINES.get(n);
        return m != null && m.layout == layout ? m.seals.get(pos) : null;
    }

    /**
     * A mine index may build mines on this thread.
     */
    public static BuildUnit unitOf(Nest n, NestLayout layout, int u) {
        int main = layout.units().size();
        return u < main ? layout.units().get(u) : mines(n, layout).units.get(u - main).unit();
    }
}
