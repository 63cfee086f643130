package com.zenrovel.nest.build;

import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.RockFamily;
import com.zenrovel.nest.plan.RoomType;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/**
 * Assembles the op stream. Piece builders write unit by unit in room-local coordinates; each
 * unit's carved cells go out as air, and the earth around them (the ring) is sealed with the
 * unit's seal block. finish() finalizes a fresh nest; finishExtra() finalizes units added later
 * against the cells earlier carves left.
 */
public final class OpWriter {
    private final LocalFrame nest;
    private final long seed;
    /** Cells outside the nest; the ring never seals them. */
    private final Outside outside;
    /** Cells the ring must never seal. */
    private final Outside unsealable;
    private final Anchors.Builder anchors = new Anchors.Builder();
    private final List<Unit> units = new ArrayList<>();
    /** Support value of a pending op that needs no support cell. */
    private static final long NO_SUPPORT = Long.MIN_VALUE;

    /** Cell test by nest-frame coordinates. */
    public interface Outside {
        boolean test(int x, int y, int z);
    }

    public OpWriter(LocalFrame nest, long seed, Outside outside, Outside unsealable) {
        this.nest = nest;
        this.seed = seed;
        this.outside = outside;
        this.unsealable = unsealable;
        anchors.facing = nest.facing();
    }

    public LocalFrame nestFrame() {
        return nest;
    }

    public Anchors.Builder anchors() {
        return anchors;
    }

    /** Opens a unit; units must be added in stage order. */
    public Unit unit(BuildUnit.UnitKind kind, RoomType type, int stage, boolean required,
        int parent, int source, LocalFrame room, RockFamily family) {
        // Stages may repeat but never decrease; a lower stage after a higher one is rejected.
        if (!units.isEmpty() && units.get(units.size() - 1).stage > stage) {
            throw new IllegalStateException(
                "Units out of stage order: " + type + " after stage " + units.get(units.size() - 1).stage);
        }
        Unit unit = new Unit(units.size(), kind, type, stage, required, parent, source, room, family);
        units.add(unit);
        return unit;
    }

    /** Assembles the finished nest. */
    public NestLayout finish(NestPlan plan) {
        LongOpenHashSet carveAll = new LongOpenHashSet();
        for (Unit u : units) carveAll.addAll(u.carve);
        // A fresh nest has nothing carved before it, so the before-test is always false and
        // indices start at 0.
        Written out = write(carveAll::contains, new Cells(cell -> false), 0);
        // stageEnd[s - 1] becomes the end of the last unit at stage s or lower, so a stage with no
        // units inherits the previous stage's end. Units at stage 5 or more would overflow this
        // array.
        int[] stageEnd = new int[4];
        for (BuildUnit b : out.built) {
            // Example: a stage-2 unit ending at 40 sets stageEnd[1..3] to 40; a later stage-3 unit
            // ending at 55 overwrites stageEnd[2..3].
            for (int s = b.stage(); s <= 4; s++) {
                stageEnd[s - 1] = b.end();
            }
        }
        return new NestLayout(
            plan,
            nest,
            out.ops.build(),
            List.copyOf(out.built),
            stageEnd,
            anchors.build(),
            out.protectedCells,
            out.treasuryCells,
            out.carveWorld,
            out.heartOp,
            outside,
            unsealable);
    }

    /** Ops, units and world carves of units finalized after the main layout. */
    public record Extra(OpList ops, List<BuildUnit> units, LongSet carves) {
    }

    /**
     * Assembles units added after the main layout: cells carved before count as open space for
     * the ring and the carve order.
     *
     * @param carvedBefore cells the main layout carved
     * @param firstIndex index given to the first unit written here
     */
    public Extra finishExtra(LongSet carvedBefore, int firstIndex) {
        return finishExtra((LongPredicate) carvedBefore::contains, firstIndex);
    }

    /** LongPredicate form, for carve sets with no LongSet. */
    public Extra finishExtra(LongPredicate carvedBefore, int firstIndex) {
        LongOpenHashSet own = new LongOpenHashSet();
        for (Unit u : units) own.addAll(u.carve);
        // Cells the main layout carved count as carved for this batch, so the ring never seals
        // them and the walk can start from them.
        Written out = write(cell -> own.contains(cell) || carvedBefore.test(cell), new Cells(carvedBefore), firstIndex);
        return new Extra(out.ops.build(), List.copyOf(out.built), out.carveWorld);
    }

    /** Carved-cell lookup: the carves before this batch plus its own. */
    private static final class Cells {
        final LongPredicate before;
        final LongOpenHashSet added = new LongOpenHashSet();

        Cells(LongPredicate before) {
            this.before = before;
        }

        boolean contains(long cell) {
            return added.contains(cell) || before.test(cell);
        }

        void add(long cell) {
            added.add(cell);
        }
    }

    /** Result of one write pass. */
    private record Written(
        OpList.Builder ops,
        List<BuildUnit> built,
        LongOpenHashSet protectedCells,
        LongOpenHashSet treasuryCells,
        LongOpenHashSet carveWorld,
        int heartOp) {
    }

    private Written write(LongPredicate carveAll, Cells carvedSoFar, int firstIndex) {
        // sealed is shared across all units of the pass, so a cell is walled at most once even
        // when it borders several units.
        LongOpenHashSet sealed = new LongOpenHashSet();
        // claimed lets only the first line, fill or placement win a cell; later ones at the same
        // cell are dropped.
        LongOpenHashSet claimed = new LongOpenHashSet();
        LongOpenHashSet protectedCells = new LongOpenHashSet();
        LongOpenHashSet treasuryCells = new LongOpenHashSet();
        LongOpenHashSet carveWorld = new LongOpenHashSet();
        OpList.Builder ops = new OpList.Builder();
        List<BuildUnit> built = new ArrayList<>();
        int heartOp = -1;
        for (Unit u : units) {
            int start = ops.size();
            BoxAcc box = new BoxAcc();
            LongOpenHashSet chunks = new LongOpenHashSet();
            BlockState seal = Palette.get(u.family, Palette.Role.SEAL);
            // One carve op per cell in walk order, ring seal emitted inline.
            for (long cell : order(u, carvedSoFar, carveAll)) {
                BlockPos c = BlockPos.m_122022_(cell);
                boolean exposed = u.exposed.test(c);
                for (Direction d : Direction.values()) {
                    BlockPos n = c.m_121945_(d);
                    long nl = n.m_121878_();
                    // Cells any unit of the batch carves, or that earlier carves opened, are never
                    // sealed.
                    if (carveAll.test(nl) || sealed.contains(nl)) continue;
                    if (outside.test(n.m_123341_(), n.m_123342_(), n.m_123343_())) continue;
                    // Unsealable cells are never walled.
                    if (unsealable.test(n.m_123341_(), n.m_123342_(), n.m_123343_())) continue;
                    // Marked sealed even when no block is emitted below, so no later unit walls
                    // this face.
                    sealed.add(nl);
                    // Exposed cells only get a seal block below them; their other faces are
                    // marked sealed without one.
                    if (exposed && d != Direction.DOWN) continue;
                    // The seal op is emitted before the air op of its cell; the UP direction sets
                    // flag 1 on the ceiling seal.
                    emit(ops, chunks, null, u, n, seal, 1, 0, d == Direction.UP ? 1 : 0);
                }
                // Seal ops pass no box, so a unit's bounds cover only its carved, lined and placed
                // cells.
                emit(ops, chunks, box, u, c, Blocks.f_50016_.m_49966_(), 0, 0, 0);
                // Recorded after emission so later placement checks and later units see this cell
                // as carved.
                carvedSoFar.add(cell);
                carveWorld.add(nest.toWorld(c).m_121878_());
            }
            // Lined and filled cells outside the carve, written once the ring is final.
            for (Pending p : u.lines) {
                // Lines and fills never overwrite a cell carved anywhere in the batch.
                if (carveAll.test(p.cell) || !claimed.add(p.cell)) continue;
                emit(ops, chunks, box, u, BlockPos.m_122022_(p.cell), p.state, p.kind, 0, p.flags);
                if (p.protect) protectedCells.add(nest.toWorld(BlockPos.m_122022_(p.cell)).m_121878_());
            }
            // Placements go bottom-up, then in call order; each needs a carved cell, an
            // uncarved support and a cell no earlier op claimed.
            List<Pending> places = new java.util.ArrayList<>(u.places);
            // Sorting by world Y puts lower blocks first so upper ones have their support; seq
            // keeps call order within a height.
            places.sort(Comparator.<Pending>comparingInt(p -> BlockPos.m_122008_(p.cell)).thenComparingInt(p -> p.seq));
            // Phase order is fixed: placements, then lights, then specials, so a light loses a
            // cell a placement already claimed.
            for (List<Pending> phase : List.of(places, u.lights, u.specials)) {
                for (Pending p : phase) {
                    // A placement needs its cell carved by this or an earlier unit; otherwise it
                    // is dropped.
                    if (!carvedSoFar.contains(p.cell)) continue;
                    // A hanging block is dropped when the cell it hangs from is carved away.
                    if (p.support != NO_SUPPORT && carveAll.test(p.support)) continue;
                    if (!claimed.add(p.cell)) continue;
                    // Records the op index of the special-1 op; if several qualify, the last one
                    // wins, and -1 means none.
                    if (p.kind == 5 && p.special == 1) {
                        heartOp = ops.size();
                    }
                    emit(ops, chunks, box, u, BlockPos.m_122022_(p.cell), p.state, p.kind, p.special, p.flags);
                    if (p.protect) protectedCells.add(nest.toWorld(BlockPos.m_122022_(p.cell)).m_121878_());
                }
            }
            for (long cell : u.protect) protectedCells.add(nest.toWorld(BlockPos.m_122022_(cell)).m_121878_());
            for (long cell : u.treasury) treasuryCells.add(nest.toWorld(BlockPos.m_122022_(cell)).m_121878_());
            // Sorted so the unit's chunk list comes out in a fixed order regardless of hash
            // iteration.
            long[] chunkArray = chunks.toLongArray();
            Arrays.sort(chunkArray);
            built.add(new BuildUnit(
                u.index + firstIndex,
                u.kind,
                u.type,
                u.stage,
                start,
                ops.size(),
                box.box(),
                chunkArray,
                u.required,
                u.parent,
                u.source));
        }
        return new Written(ops, built, protectedCells, treasuryCells, carveWorld, heartOp);
    }

    /** Emits one op at a nest-local cell, recording its chunk and, if given, the unit's bounds. */
    private void emit(
        OpList.Builder ops, LongOpenHashSet chunks, BoxAcc box, Unit u, BlockPos local, BlockState state, int kind, int special, int flags
    ) {
        BlockPos world = nest.toWorld(local);
        // Roofed defaults to true except for GATE and APPROACH rooms.
        if (u.roofed.test(local)) flags |= 0x20; // roofed
        ops.add(world.m_121878_(), nest.toWorld(state), Op.pack(kind, special), flags);
        // Chunk coordinates from world block coordinates by shifting off the low 4 bits.
        chunks.add(ChunkPos.m_45589_(world.m_123341_() >> 4, world.m_123343_() >> 4));
        if (box != null) box.add(world);
    }

    /** Walk order of the unit's carve: flood from cells that meet open space, lowest key first. */
    private long[] order(Unit u, Cells carvedSoFar, LongPredicate carveAll) {
        long[] cells = u.carve.toLongArray();
        int n = cells.length;
        Long2IntOpenHashMap indexOf = new Long2IntOpenHashMap(n);
        indexOf.defaultReturnValue(-1);
        for (int i = 0; i < n; i++) indexOf.put(cells[i], i);
        Long2IntOpenHashMap low = new Long2IntOpenHashMap();
        low.defaultReturnValue(Integer.MAX_VALUE);
        BlockPos[] room = new BlockPos[n];
        int minY = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            room[i] = u.room.toLocal(BlockPos.m_122022_(cells[i]));
            long column = BlockPos.m_121882_(room[i].m_123341_(), 0, room[i].m_123343_());
            // Lowest room-local Y per column, giving each cell's height above that column's floor.
            low.put(column, Math.min(low.get(column), room[i].m_123342_()));
            minY = Math.min(minY, BlockPos.m_122008_(cells[i]));
        }
        int[] key = new int[n];
        BlockPos entrance = u.room.toWorld(u.entrance);
        for (int i = 0; i < n; i++) {
            BlockPos r = room[i];
            BlockPos c = BlockPos.m_122022_(cells[i]);
            int above = r.m_123342_() - low.get(BlockPos.m_121882_(r.m_123341_(), 0, r.m_123343_()));
            // Phase 0 is the floor on room-local x 0, phase 1 the rest of the floor, and phase 2
            // cells more than one above their column floor.
            int phase = above > 1 ? 2 : (r.m_123341_() == 0 ? 0 : 1); // centre line, rest of the floor, higher up
            // Manhattan distance to the entrance, capped to fit its 12-bit field.
            int dist = Math.min(4095, c.m_123333_(entrance));
            int layer = Math.min(63, c.m_123342_() - minY);
            int lateral = Math.min(63, Math.abs(r.m_123341_()));
            // Fields: phase from bit 24, distance bits 12 to 23, layer bits 6 to 11, lateral bits
            // 0 to 5. Example: phase 1, dist 5, layer 2, lateral 3 gives 16798339.
            key[i] = (phase << 24) | (dist << 12) | (layer << 6) | lateral;
        }
        // Ties on key break by packed cell value so the order is deterministic.
        PriorityQueue<Integer> queue = new PriorityQueue<>((a, b) -> key[a] != key[b]
            ? Integer.compare(key[a], key[b])
            : Long.compare(cells[a], cells[b]));
        boolean[] queued = new boolean[n];
        for (int i = 0; i < n; i++) {
            BlockPos c = BlockPos.m_122022_(cells[i]);
            boolean seed = u.open.contains(cells[i]);
            for (Direction d : Direction.values()) {
                BlockPos nb = c.m_121945_(d);
                long nl = nb.m_121878_();
                // A cell seeds the walk if marked open, touches an earlier carve, or touches
                // outside space not carved by the batch.
                if (seed
                    || carvedSoFar.contains(nl)
                    || (!carveAll.test(nl) && outside.test(nb.m_123341_(), nb.m_123342_(), nb.m_123343_()))) {
                    seed = true;
                    break;
                }
            }
            if (seed) {
                queue.add(i);
                queued[i] = true;
            }
        }
        long[] out = new long[n];
        boolean[] done = new boolean[n];
        int count = 0;
        while (count < n) {
            // A component with no seed starts at its lowest-key cell, so every cell is emitted
            // exactly once.
            if (queue.isEmpty()) {
                int best = -1;
                for (int i = 0; i < n; i++) {
                    if (!done[i] && (best < 0 || key[i] < key[best])) best = i;
                }
                queue.add(best);
                queued[best] = true;
            }
            int i = queue.poll();
            // Defensive against duplicate queue entries; queued already prevents most.
            if (done[i]) continue;
            done[i] = true;
            out[count++] = cells[i];
            BlockPos c = BlockPos.m_122022_(cells[i]);
            for (Direction d : Direction.values()) {
                int j = indexOf.get(c.m_121945_(d).m_121878_());
                // A neighbour is pushed once; its key decides when it comes out, not when it was
                // found.
                if (j >= 0 && !done[j] && !queued[j]) {
                    queued[j] = true;
                    queue.add(j);
                }
            }
        }
        return out;
    }

    /** A non-carve op waiting for the unit's ring to be final before it goes out. */
    private record Pending(long cell, BlockState state, int kind, int special, int flags, boolean protect, long support, int seq) {
    }

    /** Running world-space bounds of a unit's ops. */
    private static final class BoxAcc {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        void add(BlockPos p) {
            minX = Math.min(minX, p.m_123341_());
            minY = Math.min(minY, p.m_123342_());
            minZ = Math.min(minZ, p.m_123343_());
            maxX = Math.max(maxX, p.m_123341_());
            maxY = Math.max(maxY, p.m_123342_());
            maxZ = Math.max(maxZ, p.m_123343_());
        }

        BoundingBox box() {
            // An empty unit yields a zero box at the origin rather than inverted bounds.
            return minX == Integer.MAX_VALUE
                ? new BoundingBox(0, 0, 0, 0, 0, 0)
                : new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }

    /** One room/stage of the stream under construction. */
    public final class Unit {
        public final int index;
        public final BuildUnit.UnitKind kind;
        public final RoomType type;
        public final int stage;
        public final boolean required;
        public final int parent;
        public final int source;
        public final LocalFrame room;
        public final RockFamily family;
        private final LongLinkedOpenHashSet carve = new LongLinkedOpenHashSet();
        private final LongOpenHashSet open = new LongOpenHashSet();
        private final LongOpenHashSet protect = new LongOpenHashSet();
        private final LongOpenHashSet treasury = new LongOpenHashSet();
        private final List<Pending> lines = new ArrayList<>();
        private final List<Pending> places = new ArrayList<>();
        private final List<Pending> lights = new ArrayList<>();
        private final List<Pending> specials = new ArrayList<>();
        private BlockPos entrance = BlockPos.f_121853_;
        private Predicate<BlockPos> exposed = p -> false;
        private Predicate<BlockPos> roofed;
        private int seq;

        private Unit(int index, BuildUnit.UnitKind kind, RoomType type, int stage, boolean required, int parent, int source, LocalFrame room, RockFamily family) {
            this.index = index;
            this.kind = kind;
            this.type = type;
            this.stage = stage;
            this.required = required;
            this.parent = parent;
            this.source = source;
            this.room = room;
            this.family = family;
            // Gate and approach rooms default to unroofed; roofed() overrides either default.
            this.roofed = (type == RoomType.GATE || type == RoomType.APPROACH) ? p -> false : p -> true;
        }

        private long cell(int x, int y, int z) {
            return room.toWorld(x, y, z).m_121878_();
        }

        /** Per-unit seed for rolls. */
        public long seed() {
            // Index plus one keeps unit 0 from getting the bare nest seed.
            return seed ^ ((index + 1) * 7146057691288625177L);
        }

        public int roll(int x, int y, int z, int bound) {
            return Palette.roll(seed(), cell(x, y, z), bound);
        }

        public void carve(int x, int y, int z) {
            carve.add(cell(x, y, z));
        }

        public void carveBox(int x0, int y0, int z0, int x1, int y1, int z1) {
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
                for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                    for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) carve(x, y, z);
        }

        public void keep(int x, int y, int z) {
            // Removes a cell from the carve; only affects cells carved earlier in this unit.
            carve.remove(cell(x, y, z));
        }

        public boolean carves(int x, int y, int z) {
            return carve.contains(cell(x, y, z));
        }

        /** Room-local entrance cell; the carve order is keyed on distance from it. */
        public void entrance(int x, int y, int z) {
            this.entrance = new BlockPos(x, y, z);
        }

        public void open(int x, int y, int z) {
            open.add(cell(x, y, z));
        }

        /** Room-local cells whose only sealed face is the one below them. */
        public void exposed(Predicate<BlockPos> roomCells) {
            this.exposed = p -> roomCells.test(room.toLocal(p));
        }

        /** Room-local cells whose ops carry the roofed flag. */
        public void roofed(Predicate<BlockPos> roomCells) {
            this.roofed = p -> roomCells.test(room.toLocal(p));
        }

        public BlockState palette(Palette.Role role) {
            return Palette.get(family, role);
        }

        public BlockState lining(int x, int y, int z) {
            return Palette.lining(family, seed, cell(x, y, z));
        }

        public BlockState den(int x, int y, int z) {
            return Palette.den(seed, cell(x, y, z));
        }

        public BlockState stairs(Direction back, Half half) {
            return Palette.stairs(family, back, half);
        }

        public BlockState slab(SlabType type) {
            return Palette.slab(family, type);
        }

        public BlockState wall() {
            return Palette.wall(family);
        }

        /** Lines a cell outside the carve with a block. */
        public void line(int x, int y, int z, BlockState state) {
            line(x, y, z, state, 0, false);
        }

        /** Lines a cell outside the carve, with flags and an optional protected-cell claim. */
        public void line(int x, int y, int z, BlockState state, int flags, boolean protect) {
            // Kind 2 for lines and 3 for fills; neither has a support check.
            lines.add(new Pending(cell(x, y, z), room.toWorld(state), 2, 0, flags, protect, NO_SUPPORT, seq++));
        }

        /** Fills a cell outside the carve. */
        public void fill(int x, int y, int z, BlockState state, boolean protect) {
            lines.add(new Pending(cell(x, y, z), room.toWorld(state), 3, 0, 0, protect, NO_SUPPORT, seq++));
        }

        /** Places a block in a carved cell. */
        public void place(int x, int y, int z, BlockState state, int flags) {
            // Kind 4; placements always claim their cell as protected when emitted.
            places.add(new Pending(cell(x, y, z), room.toWorld(state), 4, 0, flags, true, support(x, y, z, state, flags), seq++));
        }

        /** Places a light in a carved cell, after the unit's other placements. */
        public void light(int x, int y, int z, BlockState state, int flags) {
            lights.add(new Pending(cell(x, y, z), room.toWorld(state), 4, 0, flags, true, support(x, y, z, state, flags), seq++));
        }

        /** A wall torch facing away from the wall behind it. */
        public void wallTorch(int x, int y, int z, Direction away) {
            light(x, y, z, Palette.wallTorch(away), 8);
        }

        /** Places an op carrying a special nibble in a carved cell. */
        public void special(int x, int y, int z, BlockState state, int special) {
            // Kind 5 with flag 2 and the special nibble packed into the kind byte.
            specials.add(new Pending(cell(x, y, z), room.toWorld(state), 5, special, 2, true, NO_SUPPORT, seq++));
        }

        public void protect(int x, int y, int z) {
            protect.add(cell(x, y, z));
        }

        public void treasury(int x, int y, int z) {
            treasury.add(cell(x, y, z));
        }

        /** Cell behind a hanging block with a facing, which must stay uncarved; NO_SUPPORT otherwise. */
        private long support(int x, int y, int z, BlockState roomState, int flags) {
            // Only flag 8 ops with a horizontal facing hang; the support is the cell opposite
            // their facing, in the same layer.
            if ((flags & 8) != 0 && roomState.m_61138_(HorizontalDirectionalBlock.f_54117_)) {
                Direction back = roomState.m_61143_(HorizontalDirectionalBlock.f_54117_).m_122424_();
                return cell(x + back.m_122429_(), y, z + back.m_122431_());
            }
            return NO_SUPPORT;
        }

        public BlockPos world(int x, int y, int z) {
            return nest.toWorld(room.toWorld(x, y, z));
        }

        public Direction world(Direction roomDir) {
            return nest.toWorld(room.toWorld(roomDir));
        }

        /** Registers an anchor at a room-local position; returns the world position. */
        public BlockPos anchor(int x, int y, int z) {
            return anchors.mark(world(x, y, z), index);
        }

        public Anchors.Builder anchors() {
            return anchors;
        }

        /** Adds a room-local box to the room type's volumes. */
        public void volume(int x0, int y0, int z0, int x1, int y1, int z1) {
            BlockPos a = world(x0, y0, z0);
            BlockPos b = world(x1, y1, z1);
            AABB box = new AABB(
                Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()),
                Math.max(a.m_123341_(), b.m_123341_()) + 1, Math.max(a.m_123342_(), b.m_123342_()) + 1, Math.max(a.m_123343_(), b.m_123343_()) + 1);
            anchors.rooms.computeIfAbsent(type, t -> new ArrayList<>()).add(box);
        }
    }
}
