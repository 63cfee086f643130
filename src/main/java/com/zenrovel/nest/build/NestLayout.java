package com.zenrovel.nest.build;

import com.zenrovel.ZenroVel;
import com.zenrovel.nest.build.kits.ApproachKit;
import com.zenrovel.nest.build.kits.BurrowsKit;
import com.zenrovel.nest.build.kits.CorridorKit;
import com.zenrovel.nest.build.kits.CryptKit;
import com.zenrovel.nest.build.kits.GateHallKit;
import com.zenrovel.nest.build.kits.GateKit;
import com.zenrovel.nest.build.kits.GreatHallKit;
import com.zenrovel.nest.build.kits.MineKit;
import com.zenrovel.nest.build.kits.MiniKit;
import com.zenrovel.nest.build.kits.PensKit;
import com.zenrovel.nest.build.kits.ShrineKit;
import com.zenrovel.nest.build.kits.ThroneKit;
import com.zenrovel.nest.build.kits.TreasuryKit;
import com.zenrovel.nest.build.kits.WorkshopKit;
import com.zenrovel.nest.farm.LumberYard;
import com.zenrovel.nest.farm.StableAlways;
import com.zenrovel.nest.plan.Corridor;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RockFamily;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.secret.Extra;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The generated geometry of a nest: {@link #generate(NestPlan)} turns a {@link NestPlan}
 * into the {@linkplain #ops op list}, the {@linkplain #units units} and the
 * {@linkplain #stageEnd per-stage op ends}, according to the plan's layout version.
 *
 * <p>Ops and carve cells are in world coordinates; the {@linkplain #frame frame} maps
 * between world and the nest's local coordinates. {@link #outside(BlockPos)} takes a world
 * position.
 */
public final class NestLayout {

    /**
     * Set on the first unknown version so the warning is logged once per process, not once per
     * nest; it is not synchronized, so racing generators may log it more than once.
     */
    private static boolean warnedVersion;

    public final NestPlan plan;
    public final LocalFrame frame;

    private final OpList ops;
    private final List<BuildUnit> units;
    private final int[] stageEnd;
    private final Anchors anchors;
    private final LongSet protectedCells;
    private final LongSet treasuryCells;
    private final LongSet carveCells;
    private final int heartOp;
    private final OpWriter.Outside outside;
    private final OpWriter.Outside unsealable;

    // Lazily built indexes behind the queries below; warm() builds them all at once.
    @javax.annotation.Nullable private int[] stageWork;
    @javax.annotation.Nullable private it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap dressOf;
    @javax.annotation.Nullable private LongOpenHashSet sealSet;
    @javax.annotation.Nullable private LongOpenHashSet opCells;
    @javax.annotation.Nullable private it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<BlockState> sealOf;
    @javax.annotation.Nullable private long[][] halos;
    @javax.annotation.Nullable private LongOpenHashSet localCarves;

    NestLayout(
        NestPlan plan, LocalFrame frame, OpList ops, List<BuildUnit> units, int[] stageEnd, Anchors anchors,
        LongSet protectedCells, LongSet treasuryCells, LongSet carveCells, int heartOp,
        OpWriter.Outside outside, OpWriter.Outside unsealable)
    {
        this.plan = plan;
        this.frame = frame;
        this.ops = ops;
        this.units = units;
        this.stageEnd = stageEnd;
        this.anchors = anchors;
        // The sets are wrapped, not copied: the layout's view stays read-only, but a caller still
        // holding the originals can change what these getters return.
        this.protectedCells = LongSets.unmodifiable(protectedCells);
        this.treasuryCells = LongSets.unmodifiable(treasuryCells);
        this.carveCells = LongSets.unmodifiable(carveCells);
        this.heartOp = heartOp;
        this.outside = outside;
        this.unsealable = unsealable;
    }

    /**
     * Builds the layout for the plan's layout version: {@code -1} is the mini layout,
     * {@code 1} the v1 kits. Unknown versions are built as version 1, with a one-time warning.
     */
    public static NestLayout generate(NestPlan plan) {
        return switch (plan.layout()) {
            case -1 -> MiniKit.generate(plan);
            case 1 -> v1(plan);
            default -> {
                if (!warnedVersion) {
                    warnedVersion = true;
                    ZenroVel.LOGGER.warn(
                        "Nest layout version {} is unknown here; building it as version {}",
                        plan.layout(), 1);
                }
                yield v1(plan);
            }
        };
    }

    // -------------------------------------------------------------------------------------
    // The op list
    // -------------------------------------------------------------------------------------

    public OpList ops() {
        return ops;
    }

    public List<BuildUnit> units() {
        return units;
    }

    /** A copy of the exclusive op end of each stage. */
    public int[] stageEnd() {
        // Cloned so callers cannot shift the stage boundaries this layout and its indexes rely on.
        return stageEnd.clone();
    }

    public Anchors anchors() {
        return anchors;
    }

    /** Protected cells (read-only view). */
    public LongSet protectedCells() {
        return protectedCells;
    }

    /** Treasury cells (read-only view). */
    public LongSet treasuryCells() {
        return treasuryCells;
    }

    /** All carved cells, in world coordinates (read-only view). */
    public LongSet carveCells() {
        return carveCells;
    }

    /** Op index of the heart. */
    public int heartOp() {
        return heartOp;
    }

    // -------------------------------------------------------------------------------------
    // Queries
    // -------------------------------------------------------------------------------------

    /** Whether a world position is outside the nest and not one of its carved cells. */
    public boolean outside(BlockPos world) {
        BlockPos p = frame.toLocal(world);
        // A carved cell is never outside, even when the local test would call it outside; the
        // carve check uses the world key, the test the local coordinates.
        return !carveCells.contains(world.m_121878_())
            && outside.test(p.m_123341_(), p.m_123342_(), p.m_123343_());
    }

    /** Index of the first room unit of {@code type}, or {@code -1}. */
    public int roomUnit(RoomType type) {
        for (BuildUnit u : units) {
            if (u.kind() == BuildUnit.UnitKind.ROOM && u.type() == type) {
                return u.index();
            }
        }
        return -1;
    }

    /** Index of the burrow anchor at world {@code pos}, or {@code -1}. */
    public int burrowIndex(BlockPos pos) {
        List<Anchors.Burrow> burrows = anchors.burrows;
        for (int i = 0; i < burrows.size(); i++) {
            if (burrows.get(i).pos().equals(pos)) {
                return i;
            }
        }
        return -1;
    }

    /** Seal ops are no work; the gate's carves in front of the frame (local z < 0) are no work either. */
    public boolean isWork(int i) {
        // Only the low nibble is compared here, so a special packed in the high nibble does not
        // hide a PLACE or SPECIAL kind.
        int kind = ops.kindId(i);
        if (kind == Op.SEAL) {
            return false;
        }
        // Carves with local z below zero lie in front of the frame; they count as work for every
        // unit but the gate (its apron), and when no unit owns the op.
        if (kind == Op.CARVE && frame.toLocal(BlockPos.m_122022_(ops.pos(i))).m_123343_() < 0) {
            int unit = unitOf(i);
            return unit < 0 || units.get(unit).type() != RoomType.GATE;
        }
        return true;
    }

    /** Cumulative count of work ops through each of the four stages. */
    public int[] stageWork() {
        // Stages run 1 to 4, so stage s fills work[s - 1] onward; a later unit of a lower stage
        // overwrites the later entries again, which assumes units are ordered by stage.
        if (stageWork == null) {
            int[] work = new int[4];
            int sum = 0;
            for (BuildUnit b : units) {
                for (int i = b.start(); i < b.end(); i++) {
                    sum += isWork(i) ? 1 : 0;
                }
                // Writing the running sum into every stage from this unit's stage on keeps the
                // counts cumulative; stages with no units of their own inherit the previous total.
                for (int s = b.stage(); s <= 4; s++) {
                    work[s - 1] = sum;
                }
            }
            stageWork = work;
        }
        return stageWork.clone();
    }

    /** Builds every lazy index now. */
    public NestLayout warm() {
        // The probe value 0 only forces each lazy index to be built; the answers are discarded.
        dressOp(0L);
        isSealCell(0L);
        touches(0L);
        sealAt(0L);
        localCarves();
        stageWork();
        // haloChunks indexes the unit array, so it is only probed when at least one unit exists.
        if (!units.isEmpty()) {
            haloChunks(0);
        }
        return this;
    }

    /** The carve cells translated once from world to the nest's local frame. */
    private LongOpenHashSet localCarves() {
        if (localCarves == null) {
            LongOpenHashSet set = new LongOpenHashSet(carveCells.size());
            for (long cell : carveCells) {
                set.add(frame.toLocal(BlockPos.m_122022_(cell)).m_121878_());
            }
            localCarves = set;
        }
        return localCarves;
    }

    /** The state of the first seal op at {@code pos}, or {@code null}. */
    @javax.annotation.Nullable
    public BlockState sealAt(long pos) {
        if (sealOf == null) {
            var map = new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<BlockState>();
            for (int i = 0; i < ops.size(); i++) {
                if (ops.kindId(i) == Op.SEAL) {
                    // putIfAbsent keeps the first seal op at a cell, matching the "first" in the
                    // doc; later seals on the same cell are ignored.
                    map.putIfAbsent(ops.pos(i), ops.state(i));
                }
            }
            sealOf = map;
        }
        return sealOf.get(pos);
    }

    /** Whether any non-seal op lands on {@code pos}. */
    public boolean touches(long pos) {
        if (opCells == null) {
            LongOpenHashSet set = new LongOpenHashSet(ops.size());
            for (int i = 0; i < ops.size(); i++) {
                if (ops.kindId(i) != Op.SEAL) {
                    set.add(ops.pos(i));
                }
            }
            opCells = set;
        }
        return opCells.contains(pos);
    }

    /** The last place/special op on carved cell {@code pos}, or {@code -1} if none. */
    public int dressOp(long pos) {
        if (dressOf == null) {
            var map = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap();
            map.defaultReturnValue(-1);
            for (int i = 0; i < ops.size(); i++) {
                int kind = ops.kindId(i);
                if ((kind == Op.PLACE || kind == Op.SPECIAL) && carveCells.contains(ops.pos(i))) {
                    // put overwrites, so the last place or special op on a carved cell wins; the
                    // default of -1 covers cells with none.
                    map.put(ops.pos(i), i);
                }
            }
            dressOf = map;
        }
        return dressOf.get(pos);
    }

    /** The gate's sealing block: the gate room's family seal, stone without a gate. */
    public BlockState gateSeal() {
        for (var room : plan.rooms()) {
            if (RoomType.byName(room.type()) == RoomType.GATE) {
                return Palette.get(room.family(), Palette.Role.SEAL);
            }
        }
        return Palette.get(RockFamily.STONE, Palette.Role.SEAL);
    }

    /** Whether {@code pos} is one of the anchors' seal cells. */
    public boolean isSealCell(long pos) {
        if (sealSet == null) {
            LongOpenHashSet set = new LongOpenHashSet();
            anchors.sealCells.forEach(cell -> set.add(cell.m_121878_()));
            sealSet = set;
        }
        return sealSet.contains(pos);
    }

    /** The chunks around a unit's box, cached per unit. */
    public long[] haloChunks(int unit) {
        if (halos == null) {
            // Indexed by u.index(), which assumes unit indexes run densely from 0 to units.size()
            // - 1.
            long[][] all = new long[units.size()][];
            for (BuildUnit u : units) {
                all[u.index()] = chunksAround(u.box());
            }
            halos = all;
        }
        return halos[unit];
    }

    /** The chunks covering the box widened by two blocks on x and z. */
    public static long[] chunksAround(BoundingBox box) {
        // Widening by two blocks and shifting by 4 gives chunk coordinates; the arithmetic shift
        // floors negatives, e.g. x = -1 widened to -3 gives chunk -1, not 0.
        int x0 = (box.m_162395_() - 2) >> 4;
        int x1 = (box.m_162399_() + 2) >> 4;
        int z0 = (box.m_162398_() - 2) >> 4;
        int z1 = (box.m_162401_() + 2) >> 4;
        // Both ranges are inclusive, hence the +1; a box from x 0..15 widened to -2..17 spans
        // chunks -1..1, three columns.
        long[] chunks = new long[(x1 - x0 + 1) * (z1 - z0 + 1)];
        int i = 0;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                chunks[i++] = ChunkPos.m_45589_(x, z);
            }
        }
        return chunks;
    }

    // -------------------------------------------------------------------------------------
    // Mine segments
    // -------------------------------------------------------------------------------------

    /** One formed mine segment: its unit, its ops and its carves. */
    public record MineUnit(BuildUnit unit, OpList ops, LongSet carves) {
    }

    /**
     * Forms segment {@code k} of the mine at the plan's seed. Cells already carved by the
     * layout or listed in {@code earlierLocal} are passed to the writer as taken.
     */
    public MineUnit mineUnit(List<MineSegment> mines, int k, LongSet earlierLocal) {
        MineSegment seg = mines.get(k);
        LongOpenHashSet carved = localCarves();
        var before = (java.util.function.LongPredicate)
            cell -> carved.contains(cell) || earlierLocal.contains(cell);

        // The parent is the latest earlier segment touching this one's start, else the mine entry.
        int entry = roomUnit(RoomType.MINE_ENTRY);
        int parent = entry;
        // The loop stops at the first match, so the latest earlier segment wins; mine segment j
        // gets unit index units.size() + j, after all layout units.
        for (int j = k - 1; j >= 0 && parent == entry; j--) {
            if (touches(mines.get(j), seg.from())) {
                // This id matches the index passed to finishExtra for segment j below, so parents
                // refer to formed mine units.
                parent = units.size() + j;
            }
        }

        RockFamily family = RockFamily.STONE;
        // Without a mine entry room the segment is built in stone; with several, the last one
        // listed decides.
        for (var room : plan.rooms()) {
            if (RoomType.byName(room.type()) == RoomType.MINE_ENTRY) {
                family = room.family();
            }
        }
        var w = new OpWriter(frame, plan.seed(), outside, unsealable);
        // The segment's turn is its own rotation relative to the nest frame's, so kit coordinates
        // line up with the nest.
        var turn = LocalFrame.quarter(LocalFrame.rotationOf(seg.dir()).ordinal()
            - frame.rotation().ordinal());
        var u = w.unit(BuildUnit.UnitKind.MINE, RoomType.MINE, 3, false,
            parent, k, new LocalFrame(frame.toLocal(seg.from()), turn), family);
        MineKit.segment(u, seg.len(), seg.dy());
        // Cells carved by the layout or by earlier segments are reported as taken, so this segment
        // does not claim them again.
        var out = w.finishExtra(before, units.size() + k);
        return new MineUnit(out.units().get(0), out.ops(), out.carves());
    }

    /** Whether any cell of {@code seg} lies within Manhattan distance 1 of {@code pos}. */
    private static boolean touches(MineSegment seg, net.minecraft.core.BlockPos pos) {
        for (var cell : MineKit.cells(seg)) {
            if (cell.m_123333_(pos) <= 1) {
                return true;
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------------------
    // Extras
    // -------------------------------------------------------------------------------------

    /** One formed extra: its unit, its ops and its carves. */
    public record ExtraUnit(BuildUnit unit, OpList ops, LongSet carves) {
    }

    /**
     * Forms an extra: its cells become carves and its fill becomes place ops, rotated into
     * the nest frame. Cave extras also get a seal shell. Returns {@code null} for an extra
     * without cells.
     */
    @javax.annotation.Nullable
    public ExtraUnit extraUnit(Extra e) {
        // An extra with no cells has no mouth at cells[0], so it yields nothing.
        if (e.cells.length == 0) {
            return null;
        }
        // Extras without a face are treated as facing south here and in caveShell, which must
        // agree.
        var face = e.face != null ? e.face : Direction.SOUTH;
        var mouth = BlockPos.m_122022_(e.cells[0]);
        var world = LocalFrame.of(mouth, face);
        var turn = LocalFrame.quarter(LocalFrame.rotationOf(face).ordinal() - frame.rotation().ordinal());
        // back undoes the face rotation so fill states stored in world orientation end up in the
        // extra's local orientation.
        var back = LocalFrame.quarter(4 - LocalFrame.rotationOf(face).ordinal());
        // Extras pass an always-true unsealable test, unlike the layout and mine writers.
        var w = new OpWriter(frame, plan.seed(), outside, (x, y, z) -> true);
        var u = w.unit(BuildUnit.UnitKind.EXTRA, RoomType.EXTRA, 4, false,
            -1, e.slot, new LocalFrame(frame.toLocal(mouth), turn), RockFamily.STONE);
        for (long cell : e.cells) {
            var c = world.toLocal(BlockPos.m_122022_(cell));
            u.carve(c.m_123341_(), c.m_123342_(), c.m_123343_());
        }
        // A form of 1 from either yard check marks a free-standing build whose slabs need no
        // support.
        boolean free = LumberYard.form(e) == 1 || StableAlways.form(e) == 1;
        for (var f : e.fill) {
            var c = world.toLocal(BlockPos.m_122022_(f.pos()));
            boolean hangs = f.state().m_61138_(LanternBlock.f_153459_)
                && f.state().m_61143_(LanternBlock.f_153459_);
            // Slabs of free-standing forms need no support; hanging lanterns need it above.
            boolean roof = free && f.state().m_60734_() instanceof SlabBlock;
            u.place(c.m_123341_(), c.m_123342_(), c.m_123343_(), f.state().m_60717_(back),
                roof ? 0 : hangs ? Op.SUPPORT_ABOVE : Op.SUPPORT_BELOW);
        }
        var carved = localCarves();
        // Extras use ids from 1048576 plus their slot, keeping them apart from layout and mine
        // unit ids.
        var out = w.finishExtra((java.util.function.LongPredicate) carved::contains, 1048576 + e.slot);
        return e.cave ? caveShell(e, world, out) : new ExtraUnit(out.units().get(0), out.ops(), out.carves());
    }

    /**
     * Puts seal ops on every neighbour of the cave's cells that is not one of them, not in
     * front of the mouth and not carved by the layout, ahead of the extra's own ops, and
     * widens the unit's box and chunks to match.
     */
    private ExtraUnit caveShell(Extra e, LocalFrame world, OpWriter.Extra out) {
        var unit = out.units().get(0);
        // The seal takes the family of the room behind the mouth.
        var in = (e.face != null ? e.face : Direction.SOUTH).m_122424_();
        var seal = Palette.get(hostFamily(BlockPos.m_122022_(e.cells[0]).m_121945_(in)), Palette.Role.SEAL);
        var cells = new LongOpenHashSet(e.cells);
        var seen = new LongOpenHashSet();
        var chunks = new LongOpenHashSet(unit.chunks());
        var ops = new OpList.Builder();
        var bounds = unit.box();
        int x0 = bounds.m_162395_();
        int y0 = bounds.m_162396_();
        int z0 = bounds.m_162398_();
        int x1 = bounds.m_162399_();
        int y1 = bounds.m_162400_();
        int z1 = bounds.m_162401_();
        for (long cell : e.cells) {
            var c = BlockPos.m_122022_(cell);
            for (var d : Direction.values()) {
                var next = c.m_121945_(d);
                long key = next.m_121878_();
                // Skips the cave's own cells, anything in front of the mouth, layout carves, and
                // neighbours already sealed, so each shell cell gets one seal op.
                if (cells.contains(key) || world.toLocal(next).m_123343_() < 0
                    || carveCells.contains(key) || !seen.add(key)) {
                    continue;
                }
                // Seals placed above a cave cell are flagged ABOVE; annex caves flag every seal
                // WET.
                ops.add(key, seal, Op.SEAL, (d == Direction.UP ? Op.ABOVE : 0) | (e.annex ? Op.WET : 0));
                chunks.add(ChunkPos.m_45589_(next.m_123341_() >> 4, next.m_123343_() >> 4));
                x0 = Math.min(x0, next.m_123341_());
                y0 = Math.min(y0, next.m_123342_());
                z0 = Math.min(z0, next.m_123343_());
                x1 = Math.max(x1, next.m_123341_());
                y1 = Math.max(y1, next.m_123342_());
                z1 = Math.max(z1, next.m_123343_());
            }
        }
        // The extra's own ops follow the seals, so the new unit's end is start plus the combined
        // count, and the seals go in before the carves they enclose.
        var own = out.ops();
        for (int i = 0; i < own.size(); i++) {
            ops.add(own.pos(i), own.state(i), own.kind(i), own.flags(i));
        }
        var u = new BuildUnit(unit.index(), unit.kind(), unit.type(), unit.stage(),
            unit.start(), unit.start() + ops.size(), new BoundingBox(x0, y0, z0, x1, y1, z1),
            chunks.toLongArray(), unit.required(), unit.parent(), unit.source());
        return new ExtraUnit(u, ops.build(), out.carves());
    }

    /** The family of the room holding world {@code pos}; otherwise the mine entry's, or stone. */
    private RockFamily hostFamily(BlockPos pos) {
        RockFamily family = RockFamily.STONE;
        for (var room : plan.rooms()) {
            // The first room whose world box holds the position wins; the mine entry family is
            // only a fallback.
            if (frame.toWorld(room.box()).m_71051_(pos)) {
                return room.family();
            }
            if (RoomType.byName(room.type()) == RoomType.MINE_ENTRY) {
                family = room.family();
            }
        }
        return family;
    }

    /** The state of the first line op at {@code pos}, or {@code null}. */
    @javax.annotation.Nullable
    public BlockState lineAt(long pos) {
        // A linear scan over all ops, with no cached index like sealAt.
        for (int i = 0; i < ops.size(); i++) {
            if (ops.pos(i) == pos && ops.kindId(i) == Op.LINE) {
                return ops.state(i);
            }
        }
        return null;
    }

    /** Owning unit of {@code op}, or {@code -1} (unit op ranges are sorted). */
    public int unitOf(int op) {
        // Binary search over units, valid only while their op ranges are sorted and do not
        // overlap; ops between ranges return -1.
        int lo = 0;
        int hi = units.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            BuildUnit u = units.get(mid);
            if (op < u.start()) {
                hi = mid - 1;
            } else if (op >= u.end()) {
                lo = mid + 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("NestLayout ").append(frame)
            .append(", ").append(ops.size()).append(" ops, stageEnd ")
            .append(java.util.Arrays.toString(stageEnd)).append('\n');
        for (BuildUnit u : units) {
            // Six counters for kinds 0 to 5; a kind id above 5 would overflow this array.
            int[] kinds = new int[6];
            for (int i = u.start(); i < u.end(); i++) {
                kinds[ops.kindId(i)]++;
            }
            sb.append("  ").append(u).append(": ");
            for (int k = 0; k < kinds.length; k++) {
                if (kinds[k] > 0) {
                    sb.append(Op.kindName(k)).append(' ').append(kinds[k]).append(' ');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    // =====================================================================================
    // Version 1
    // =====================================================================================

    /** Local cells more than six in front of the frame, or in front of it above the gate, are outside. */
    static boolean outsideV1(int x, int y, int z) {
        // Everything past six blocks in front is outside; in the zone between, only cells above
        // the gate's footprint top are outside.
        return z < -6 || (z < 0 && y > GateKit.FOOTPRINT.m_162400_());
    }

    private static NestLayout v1(NestPlan plan) {
        var frame = LocalFrame.of(plan.origin(), plan.facing());
        var w = new OpWriter(frame, plan.seed(), NestLayout::outsideV1, (x, y, z) -> false);
        List<PlannedRoom> rooms = plan.rooms();
        int[] unitOfRoom = new int[rooms.size()];
        java.util.Arrays.fill(unitOfRoom, -1);

        // Units come out grouped by stage, then by room type order, then by room order, which
        // keeps op ranges sorted for unitOf.
        for (int stage = 1; stage <= 4; stage++) {
            for (RoomType type : RoomType.values()) {
                for (int i = 0; i < rooms.size(); i++) {
                    PlannedRoom room = rooms.get(i);
                    if (RoomType.byName(room.type()) != type
                        || Math.max(1, Math.min(4, room.stage())) != stage) {
                        continue;
                    }
                    // An out-of-range parent, or one whose room has not been emitted yet, leaves
                    // the unit without a parent (-1).
                    int parent = room.parent() >= 0 && room.parent() < rooms.size()
                        ? unitOfRoom[room.parent()] : -1;

                    // Corridors leading into this room come first, each parented to the previous.
                    for (int c = 0; c < plan.corridors().size(); c++) {
                        Corridor corridor = plan.corridors().get(c);
                        if (corridor.to() != i) {
                            continue;
                        }
                        // A corridor from the gate hall into the great hall is typed SPINE; the
                        // rest take the target room's type.
                        boolean spine = type == RoomType.GREAT_HALL
                            && corridor.from() >= 0 && corridor.from() < rooms.size()
                            && RoomType.byName(rooms.get(corridor.from()).type()) == RoomType.GATE_HALL;
                        var cu = w.unit(BuildUnit.UnitKind.CORRIDOR,
                            spine ? RoomType.SPINE : type, stage, type.required, parent, c,
                            CorridorKit.frame(corridor), room.family());
                        CorridorKit.emit(cu, corridor);
                        parent = cu.index;
                    }

                    var u = w.unit(BuildUnit.UnitKind.ROOM, type, stage, type.required, parent, i,
                        roomFrame(room, type), room.family());
                    int index = i;
                    emitRoom(u, type, room,
                        plan.corridors().stream().anyMatch(c -> c.from() == index && c.port() == 0));
                    unitOfRoom[i] = u.index;
                }
            }
        }
        return w.finish(plan);
    }

    /** The frame mapping a room's kit coordinates into the nest frame. */
    public static LocalFrame roomFrame(PlannedRoom room, RoomType type) {
        return switch (type) {
            // The gate always sits at the frame origin unrotated, ignoring its planned box.
            case GATE -> new LocalFrame(BlockPos.f_121853_, LocalFrame.quarter(0));
            case APPROACH -> LocalFrame.fit(room.box(), ApproachKit.localBox(approachRise(room)),
                LocalFrame.quarter(room.rot()));
            default -> LocalFrame.fit(room.box(), type.footprint(room.variant()),
                LocalFrame.quarter(room.rot()));
        };
    }

    /** An approach rises by its box's Z span (one step per block; the Y span adds the headroom). */
    public static int approachRise(PlannedRoom room) {
        return room.box().m_71058_();
    }

    private static void emitRoom(OpWriter.Unit u, RoomType type, PlannedRoom room, boolean firstPortUsed) {
        // Only rooms with a reduced form take a variant, clamped to 0..1.
        int v = type.hasReduced() ? Math.max(0, Math.min(1, room.variant())) : 0;
        switch (type) {
            case GATE -> GateKit.emit(u);
            case APPROACH -> ApproachKit.emit(u, approachRise(room));
            case GATE_HALL -> GateHallKit.emit(u, v);
            case BURROWS, BURROWS_2 -> BurrowsKit.emit(u, v);
            case SHRINE -> ShrineKit.emit(u);
            case CRYPT -> CryptKit.emit(u, v);
            case GREAT_HALL -> GreatHallKit.emit(u, v);
            case TREASURY -> TreasuryKit.emit(u);
            case WORKSHOP -> WorkshopKit.emit(u);
            case MINE_ENTRY -> MineKit.entry(u);
            case PENS -> PensKit.emit(u, firstPortUsed);
            case THRONE -> ThroneKit.emit(u, v);
            default -> { }
        }
    }
}
