package com.zenrovel.nest.crow;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.raid.RaidPlanner;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The crow tree a nest grows: its shape, where it can stand, laying it
 * block by block, and noticing when it is damaged.
 *
 * <p>Everything here is a coordinate and a block list. The shape is the
 * single {@link #STAMP} array, which placing (survey, flush) and
 * checking (check) both walk.
 *
 * <p>None of these methods create a crow.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class CrowTree {

    private CrowTree() {}

    /** Salt for the candidate shuffle. */
    public static final long SALT = 0x5472656573L;

    /** Cells in the tree without the hollow. */
    public static final int CELLS = 29;

    /** Bit of the hollow's barrel cell. */
    public static final int HOLLOW = 29;

    public static final int PERCHES = 10;
    public static final int RETRY_DAYS = 3;
    public static final int REFUSALS = 20;
    public static final int MAX_SKIPPED = 14;
    public static final double SHOW = 64.0;
    public static final int CHECK_NEAR = 40;
    public static final int CHECK_FAR = 600;
    public static final int RISE = 12;
    public static final int DEEP_RISE = 24;

    private static final BlockState LOG_Y = Blocks.f_50004_.m_49966_();
    private static final BlockState LOG_X = LOG_Y.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X);
    private static final BlockState LOG_Z = LOG_Y.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z);
    private static final BlockState BARK = Blocks.f_50009_.m_49966_();
    private static final BlockState TWIG = Blocks.f_50483_.m_49966_();
    private static final BlockState BARREL = Blocks.f_50618_.m_49966_()
        .m_61124_(BarrelBlock.f_49042_, Direction.NORTH);

    /**
     * The tree's cells in local coordinates, {@code y} up from the base.
     * A cell's index here is its bit in the tree's placed and skipped
     * masks; the last cell is the hollow's barrel.
     */
    private static final Cell[] STAMP = {
        // trunk base
        new Cell(0, 0, 0, LOG_Y), new Cell(1, 0, 0, LOG_Y),
        new Cell(0, 0, 1, LOG_Y), new Cell(1, 0, 1, LOG_Y),
        // trunk
        new Cell(0, 1, 0, BARK),  new Cell(1, 1, 0, LOG_Y),
        new Cell(0, 1, 1, LOG_Y), new Cell(1, 1, 1, LOG_Y),
        new Cell(0, 2, 0, LOG_Y), new Cell(1, 2, 0, LOG_Y),
        new Cell(0, 2, 1, LOG_Y), new Cell(1, 2, 1, LOG_Y),
        new Cell(0, 3, 0, LOG_Y), new Cell(1, 3, 1, LOG_Y),
        // upper trunk
        new Cell(1, 4, 1, LOG_Y), new Cell(1, 5, 1, BARK),
        // branches: logs laid along their own branch
        new Cell(-1, 3, 0, LOG_X), new Cell(-2, 4, 0, LOG_X),
        new Cell(2, 4, 1, LOG_X),  new Cell(3, 5, 1, LOG_X),
        new Cell(0, 4, -1, LOG_Z), new Cell(0, 5, -2, LOG_Z),
        new Cell(1, 5, 2, LOG_Z),
        // branch tips
        new Cell(-3, 5, 0, TWIG),  new Cell(4, 6, 1, TWIG),
        new Cell(0, 6, -3, TWIG),  new Cell(1, 6, 3, TWIG),
        // top
        new Cell(1, 6, 1, LOG_Y),  new Cell(1, 7, 1, TWIG),
        // the hollow's barrel
        new Cell(1, 3, 0, BARREL),
    };

    private record Cell(int x, int y, int z, net.minecraft.world.level.block.state.BlockState state) {}

    /** Cells a crow can perch on top of. */
    private static final int[] PERCH_ON = {17, 23, 19, 24, 21, 25, 22, 26, 28, 12};

    private static final int MIN_X = -3;
    private static final int MAX_X =  4;
    private static final int MIN_Z = -3;
    private static final int MAX_Z =  3;
    /** One above the top cell. */
    private static final int MAX_Y =  8;

    /** (x,y,z) to cell index, or -1. For {@link #isTree}. */
    private static final int[][][] BIT_AT =
        new int[MAX_X - MIN_X + 1][MAX_Y + 1][MAX_Z - MIN_Z + 1];
    static {
        for (var plane : BIT_AT) for (var row : plane) Arrays.fill(row, -1);
        for (int i = 0; i < STAMP.length; i++) {
            var c = STAMP[i];
            // Stamp x runs -3..4, y 0..7 and z -3..3, so subtracting MIN_X and MIN_Z keeps every
            // index non-negative. For example, the twig at (-3,5,0) lands in BIT_AT[0][5][3].
            BIT_AT[c.x - MIN_X][c.y][c.z - MIN_Z] = i;
        }
    }

    /**
     * Every cell and its six neighbours, each position once, with the
     * mask of cells that touch it. {@link #check} looks here for fire.
     */
    private static final int[][] LOOK;
    private static final int[] LOOK_TOUCHES;
    static {
        var look = new ArrayList<int[]>(128);
        var touches = new IntArrayList(128);
        int[][] around = {
            {0,0,0}, {1,0,0}, {-1,0,0}, {0,1,0}, {0,-1,0}, {0,0,1}, {0,0,-1},
        };
        for (int i = 0; i < STAMP.length; i++) {
            for (int[] d : around) {
                int x = STAMP[i].x + d[0], y = STAMP[i].y + d[1], z = STAMP[i].z + d[2];
                int found = -1;
                // This is a linear search over at most seven positions per cell, and it runs only
                // once, at class load.
                for (int k = 0; k < look.size(); k++) {
                    int[] o = look.get(k);
                    if (o[0] == x && o[1] == y && o[2] == z) { found = k; break; }
                }
                // Each position is stored once, and every cell whose neighbourhood includes it
                // adds its bit. Cell indices stop at 29, so every mask fits in an int.
                if (found < 0) { look.add(new int[]{x, y, z}); touches.add(1 << i); }
                else touches.set(found, touches.getInt(found) | (1 << i));
            }
        }
        LOOK = look.toArray(new int[0][]);
        LOOK_TOUCHES = touches.toIntArray();
    }

    /** Bumped on a failed place; after 20 the cell is skipped. */
    private static final Long2IntOpenHashMap FAILS = new Long2IntOpenHashMap();

    /** Nests whose tree {@link #broken} has flagged for a fresh {@link #check}. */
    private static final IntOpenHashSet RECHECK = new IntOpenHashSet();

    // ======================================================== geometry

    /** A local cell's world position: the offset turned by {@code turn} quarters, added to the origin. */
    public static BlockPos world(BlockPos origin, int turn, int x, int y, int z) {
        return origin.m_121955_(new BlockPos(x, y, z).m_7954_(LocalFrame.quarter(turn)));
    }

    public static BlockPos cell(CrowFlock.Tree tree, int bit) {
        var c = STAMP[bit];
        return world(tree.pos, tree.turn, c.x, c.y, c.z);
    }

    public static BlockPos cell(BlockPos origin, int turn, int bit) {
        var c = STAMP[bit];
        return world(origin, turn, c.x, c.y, c.z);
    }

    /** The cell's block, rotated with the tree: log axes swap under turn 1 or 3. */
    public static BlockState state(CrowFlock.Tree tree, int bit) {
        return STAMP[bit].state.m_60717_(LocalFrame.quarter(tree.turn));
    }

    /** The box around every cell, up to one above the top. */
    public static BoundingBox box(BlockPos origin, int turn) {
        return BoundingBox.m_162375_(
            world(origin, turn, MIN_X, 0, MIN_Z),
            world(origin, turn, MAX_X, MAX_Y, MAX_Z));
    }

    /** Centre of the 2x2 trunk base. */
    public static net.minecraft.world.phys.Vec3 centre(CrowFlock.Tree tree) {
        var a = world(tree.pos, tree.turn, 0, 0, 0);
        var b = world(tree.pos, tree.turn, 1, 0, 1);
        // With turn 0 the two corners are (x,y,z) and (x+1,y,z+1), which gives a centre of (x+1.0,
        // y, z+1.0) on the shared corner of the four trunk blocks.
        return new net.minecraft.world.phys.Vec3(
            (a.m_123341_() + b.m_123341_()) / 2.0 + 0.5,
            a.m_123342_(),
            (a.m_123343_() + b.m_123343_()) / 2.0 + 0.5);
    }

    /** Whether the block at {@code key} is a placed cell of this nest's tree. */
    public static boolean isTree(Nest n, long key) {
        var tree = n.crows.tree;
        if (tree.pos == null || tree.placed == 0 || !SZConfig.crowsEnabled()) return false;
        int dx = BlockPos.m_121983_(key) - tree.pos.m_123341_();
        int dy = BlockPos.m_122008_(key) - tree.pos.m_123342_();
        int dz = BlockPos.m_122015_(key) - tree.pos.m_123343_();
        // The stamp reaches at most 4 from the origin on either horizontal axis, whatever the
        // turn. A sideways offset beyond 4 can never be a cell, so this rejects it before any
        // rotation.
        if (dy < 0 || dy > MAX_Y || Math.abs(dx) > 4 || Math.abs(dz) > 4) return false;
        // Undo the tree's turn to get back to stamp coordinates.
        var local = new BlockPos(dx, dy, dz).m_7954_(LocalFrame.quarter(4 - tree.turn));
        int x = local.m_123341_() - MIN_X;
        int z = local.m_123343_() - MIN_Z;
        // After undoing the turn, a position inside the ±4 square can still fall outside the
        // stamp's range, such as local x = -4 or z = 4.
        if (x < 0 || x >= BIT_AT.length || z < 0 || z >= BIT_AT[0][0].length) return false;
        int bit = BIT_AT[x][dy][z];
        // A cell that was skipped or lost has its placed bit cleared, so it does not count as tree
        // here.
        return bit >= 0 && (tree.placed & (1 << bit)) != 0;
    }

    /** Whether {@code pos} is a placed cell of the tree of the overworld nest owning its column. */
    public static boolean treeAt(ServerLevel level, BlockPos pos) {
        if (level.m_46472_() != Level.f_46428_) return false;
        var n = NestManager.data(level).index().nestAtColumn(pos);
        return n != null && isTree(n, pos.m_121878_());
    }

    /** Whether the nest's tree is standing, with the hollow as configured. */
    public static boolean standing(Nest n) {
        return n.crows.tree.standing(SZConfig.crowsHollow());
    }

    /** Cells in the tree: with the hollow, the barrel too. */
    public static int cells(boolean hollow) {
        return hollow ? STAMP.length : CELLS;
    }

    // ============================================================ read out

    /** Spots above the placed perch cells, where crows can sit; empty with no tree. */
    public static List<BlockPos> perches(Nest n) {
        var tree = n.crows.tree;
        var out = new ArrayList<BlockPos>(PERCH_ON.length);
        if (tree.pos == null) return out;
        for (int s : PERCH_ON) {
            if ((tree.placed & (1 << s)) != 0) out.add(cell(tree, s).m_7494_());
        }
        return out;
    }

    @Nullable
    public static BlockPos perch(Nest n, int i) {
        var tree = n.crows.tree;
        if (tree.pos == null || i < 0 || i >= PERCH_ON.length
                || (tree.placed & (1 << PERCH_ON[i])) == 0) return null;
        return cell(tree, PERCH_ON[i]).m_7494_();
    }

    /**
     * Where a crow on perch {@code slot} stands: on top of the collision
     * shape of the block below the perch, or null when the perch is
     * missing, not air, or has nothing to stand on.
     */
    @Nullable
    public static net.minecraft.world.phys.Vec3 stand(ServerLevel level, Nest n, int slot) {
        var base = perch(n, slot);
        if (base == null) return null;
        var st = NestAccess.state(level, base);
        var below = NestAccess.state(level, base.m_7495_());
        if (st == null || below == null) return null;
        if (!OpSafety.airLike(st)) return null;
        var shape = below.m_60812_(level, base.m_7495_());
        if (shape.m_83281_()) return null;
        double floor = shape.m_83297_(net.minecraft.core.Direction.Axis.Y);
        // The stand height is the base plus how far the block below rises above one block, never
        // less than the base. For example, a collision top of 1.5 gives base + 0.5, and a slab top
        // of 0.5 gives the base itself.
        return new net.minecraft.world.phys.Vec3(
            base.m_123341_() + 0.5, base.m_123342_() + Math.max(0, floor - 1), base.m_123343_() + 0.5);
    }

    // ==================================================== place and check

    public record Spot(BlockPos pos, int turn) {}

    /** Whether this nest should look for a spot for its tree today. */
    public static boolean wanted(Nest n, long day, CrowSettings s) {
        return s.enabled()
            && n.state == NestState.ACTIVE && n.isAlive() && !n.dissolved
            && n.stage >= 2
            && n.crows.tree.pos == null && day >= n.crows.tree.retryDay;
    }

    /**
     * Where the tree could go: a band beside and behind the gate in the
     * nest's own frame, 6 to 12 out sideways from 8 to 16 back, and 9 to
     * 12 out closer in. The order is shuffled deterministically from the
     * plan seed.
     */
    public static List<Spot> candidates(Nest n) {
        var gate = n.gate();
        var out = new ArrayList<Spot>(160);
        if (SZConfig.testCrowTreeAt != null) {
            // Test override: always the fixed spot, never the band.
            out.add(new Spot(SZConfig.testCrowTreeAt, turnFor(gate, SZConfig.testCrowTreeAt)));
            return out;
        }
        var frame = LocalFrame.of(gate, n.plan.facing());
        for (int z = -16; z <= -4; z++) {
            // From 8 to 16 back, sideways offsets run 6..12, and from 4 to 7 back they run 9..12.
            // Each is mirrored to both sides. That gives 9*7*2 + 4*4*2 = 158 spots, within the 160
            // reserved.
            int from = z <= -8 ? 6 : 9;
            for (int ax = from; ax <= 12; ax++) {
                for (int sign = -1; sign <= 1; sign += 2) {
                    var pos = frame.toWorld(sign * ax, 0, z);
                    out.add(new Spot(pos, turnFor(gate, pos)));
                }
            }
        }
        var r = RandomSource.m_216335_(n.plan.seed() ^ SALT);
        // This is a Fisher–Yates shuffle seeded from the plan seed, so every call yields the same
        // order. survey depends on that, because n.crowTry indexes into this list across calls.
        for (int i = out.size() - 1; i > 0; i--) {
            int j = r.m_188503_(i + 1);
            var t = out.get(i); out.set(i, out.get(j)); out.set(j, t);
        }
        return out;
    }

    /**
     * Whether every chunk reached by any candidate's {@link #box}, grown
     * by 2, is loaded. Touches no block state and forces nothing.
     */
    public static boolean candidatesLoaded(ServerLevel level, Nest n) {
        var seen = new LongOpenHashSet();
        for (var s : candidates(n)) {
            var b = box(s.pos(), s.turn()).m_191961_(2);
            for (int cx = b.m_162395_() >> 4; cx <= b.m_162399_() >> 4; cx++) {
                for (int cz = b.m_162398_() >> 4; cz <= b.m_162401_() >> 4; cz++) {
                    if (!seen.add(net.minecraft.world.level.ChunkPos.m_45589_(cx, cz))) continue;
                    if (level.m_7726_().m_7131_(cx, cz) == null) return false;
                }
            }
        }
        return true;
    }

    /** The quarter turn for a spot, by which side of the gate it lies on. */
    static int turnFor(BlockPos gate, BlockPos spot) {
        int dx = spot.m_123341_() - gate.m_123341_(), dz = spot.m_123343_() - gate.m_123343_();
        // A tie, where |dx| equals |dz|, takes the x axis, giving turn 0 or 2.
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? 0 : 2;
        return dz >= 0 ? 1 : 3;
    }

    /**
     * Look for a spot for the tree and claim the first that fits.
     *
     * <p>Walks forward from {@code n.crowTry} and stops when the clock
     * passes {@code deadline}, leaving the cursor where it stopped. When
     * nothing fits, tries again in three days, unless a chunk was
     * unloaded and fixes are on.
     */
    public static boolean survey(ServerLevel level, Nest n, long deadline) {
        var s = CrowSettings.get();
        long day = ModDays.day(level);
        if (!wanted(n, day, s)) return false;

        var spots = candidates(n);
        boolean fixed = SZConfig.testCrowTreeAt != null;
        // The clamp keeps a stale cursor valid if the list has shrunk, for example after the test
        // override was set.
        int from = Math.max(0, Math.min(n.crowTry, spots.size()));
        // The unloaded flag is reset only at the start of a pass, so it records any unloaded chunk
        // seen across all the time slices of that pass.
        if (from == 0) n.crowUnloaded = false;
        for (int i = from; i < spots.size(); i++) {
            // Out of time: park the cursor and resume on a later call.
            if (i > from && System.nanoTime() > deadline) { n.crowTry = i; return false; }

            var spot = spots.get(i);
            var pos = fits(level, n, spot, fixed, cells(s.hollow()));
            // lastMisfit is a shared static, so it must be read straight after this fits call,
            // before any other fits call overwrites it.
            if (pos == null && "chunk".equals(lastMisfit)) n.crowUnloaded = true;
            if (pos == null) continue;
            var tree = n.crows.tree;
            tree.pos = pos;
            tree.turn = spot.turn();
            tree.placed = 0;
            tree.skipped = 0;
            tree.complete = false;
            tree.lostDay = -1;
            tree.hollow = false;
            n.crowTry = 0;
            NestManager.data(level).m_77762_();
            return true;
        }

        n.crowTry = 0;
        // No retry day is set here, so the next call starts a fresh pass from 0 rather than
        // waiting three days.
        if (s.fixes() && n.crowUnloaded) return false;
        n.crows.tree.retryDay = day + RETRY_DAYS;
        NestManager.data(level).m_77762_();
        return false;
    }

    /** Why the last {@link #fits} came back null. */
    public static String lastMisfit = "";

    /**
     * The tree's origin at {@code spot}, or null with the reason in
     * {@link #lastMisfit}.
     */
    @Nullable
    static BlockPos fits(ServerLevel level, Nest n, Spot spot, boolean fixed, int cells) {
        var gate = n.gate();
        int turn = spot.turn();
        var origin = spot.pos();

        // Every chunk the footprint reaches must be loaded.
        var b = box(origin, turn).m_191961_(2);
        for (int cx = b.m_162395_() >> 4; cx <= b.m_162399_() >> 4; cx++)
        for (int cz = b.m_162398_() >> 4; cz <= b.m_162401_() >> 4; cz++) {
            if (level.m_7726_().m_7131_(cx, cz) == null) return misfit("chunk");
        }

        // Base on the surface, unless the spot is pinned.
        BlockPos at;
        if (fixed) {
            at = origin;
        } else {
            var chunk = level.m_7726_().m_7131_(origin.m_123341_() >> 4, origin.m_123343_() >> 4);
            if (chunk == null) return misfit("chunk");
            at = new BlockPos(origin.m_123341_(),
                chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                              origin.m_123341_() & 15, origin.m_123343_() & 15) + 1,
                origin.m_123343_());
        }
        int rise = at.m_123342_() - gate.m_123342_();
        // Ravines and cave mouths sit deeper below their surroundings,
        // so they allow twice the rise.
        var site = n.plan.site();
        int deep = site == com.zenrovel.nest.SiteKind.RAVINE
                || site == com.zenrovel.nest.SiteKind.CAVE_MOUTH ? RISE * 2 : RISE;
        // With RISE 12, the base may sit between 12 below and 12 above the gate. Ravines and cave
        // mouths allow up to 24 above.
        if (rise < -RISE || rise > deep) return misfit("rise");

        for (int x = 0; x <= 1; x++)
        for (int z = 0; z <= 1; z++) {
            var ground = world(at, turn, x, -1, z);
            var g = NestAccess.state(level, ground);
            // Natural ground or dirt, with a sturdy top face, under the trunk.
            if (g == null || (!OpSafety.natural(level, ground, g) && !g.m_204336_(BlockTags.f_144274_))
                    || !g.m_60783_(level, ground, net.minecraft.core.Direction.UP)) return misfit("ground " + g + " at " + ground);
        }
        for (int s = 0; s < cells; s++) {
            if (!free(level, world(at, turn, STAMP[s].x, STAMP[s].y, STAMP[s].z))) return misfit("cell");
        }
        // Room above every perch.
        for (int s : PERCH_ON) {
            if (!free(level, world(at, turn, STAMP[s].x, STAMP[s].y + 1, STAMP[s].z))) return misfit("perch");
        }
        var lay = box(at, turn);
        var plot = n.claim();
        // Containment is checked on x and z only; the height of the claim plays no part.
        if (lay.m_162395_() < plot.m_162395_() || lay.m_162399_() > plot.m_162399_()
                || lay.m_162398_() < plot.m_162398_() || lay.m_162401_() > plot.m_162401_()) return misfit("claim");

        for (var other : NestManager.nests(level)) {
            var claim = other.claim();
            // This is an inclusive box overlap on x and z. Touching the edge of another live
            // nest's claim counts as a clash.
            if (other != n && other.isAlive() && !other.dissolved
                    && lay.m_162395_() <= claim.m_162399_() && lay.m_162399_() >= claim.m_162395_()
                    && lay.m_162398_() <= claim.m_162401_() && lay.m_162401_() >= claim.m_162398_()) return misfit("other nest");
        }

        if (houseReaches(level, lay)) return misfit("house");

        return at;
    }

    @Nullable
    private static BlockPos misfit(String why) { lastMisfit = why; return null; }

    /** Air-like, no block entity, and no block entity in the state. */
    private static boolean free(ServerLevel level, BlockPos pos) {
        var s = NestAccess.state(level, pos);
        return s != null && OpSafety.airLike(s)
            && !s.m_155947_() && NestAccess.blockEntity(level, pos) == null;
    }

    /** Whether any nearby house, by its extent plus 8, reaches the box sideways. */
    public static boolean houseReaches(ServerLevel level, BoundingBox box) {
        var near = new ArrayList<RaidPlanner.House>(2);
        NestManager.data(level).homes.housesNear(
            new BlockPos(box.m_162394_()), 160.0, near);
        for (var h : near) {
            double r = h.extent() + 8;
            // This is the horizontal gap from the house centre to the nearest face of the box, and
            // it is 0 when the centre lies inside. The +1 reaches the far edge of the last block.
            double dx = Math.max(Math.max(box.m_162395_() - (h.pos().m_123341_() + 0.5), 0),
                                 h.pos().m_123341_() + 0.5 - (box.m_162399_() + 1));
            double dz = Math.max(Math.max(box.m_162398_() - (h.pos().m_123343_() + 0.5), 0),
                                 h.pos().m_123343_() + 0.5 - (box.m_162401_() + 1));
            if (dx * dx + dz * dz <= r * r) return true;
        }
        return false;
    }

    /**
     * Lay one missing cell that no watcher can see, as {@code actor}.
     *
     * <p>Returns 1 when a block was placed, otherwise 0.
     */
    public static int flush(ServerLevel level, Nest n, List<ServerPlayer> watchers, Mob actor) {
        var f = n.crows;
        var tree = f.tree;
        if (tree.pos == null || n.state != NestState.ACTIVE || !n.isAlive() || n.dissolved) return 0;

        boolean hollow = SZConfig.crowsHollow();
        int all = CrowFlock.Tree.all(hollow);
        // Skipped cells are never missing, so a tree whose remaining cells are all skipped still
        // completes.
        int missing = all & ~(tree.placed | tree.skipped);
        if (missing == 0 && tree.complete) return 0;
        var s = CrowSettings.get();
        long day = ModDays.day(level);
        if (!s.enabled() || f.scattered(day, s)) return 0;

        // After a loss the tree waits scatterDays before regrowing; only a
        // missing hollow may still be laid meanwhile.
        if (tree.lostDay != -1 && day - tree.lostDay < s.scatterDays()) {
            // During the wait only the hollow's bit may be laid, and only when the hollow is
            // enabled and not yet placed. All other missing cells stay as they are.
            if (!(hollow && !tree.hollow && (missing & (1 << CELLS)) != 0)) return 0;
            missing = 1 << CELLS;
        }
        if (missing == 0) { tree.complete = true; NestManager.data(level).m_77762_(); return 0; }
        if (!NestManager.griefing(level, n)) return 0;

        for (int bit = 0; bit < STAMP.length; bit++) {
            if ((missing & (1 << bit)) == 0) continue;
            var pos = cell(tree, bit);
            if (!NestAccess.loadedAround(level, pos)) continue;
            if (NestMaterializer.watched(watchers, new BoundingBox(pos))) continue;

            var at = NestAccess.state(level, pos);
            if (at == null) continue;
            // Occupied cells are skipped, not retried.
            if (!OpSafety.airLike(at) || NestAccess.blockEntity(level, pos) != null) {
                skip(level, n, bit, day, all);
                // skip can call drop, which clears pos. Carrying on would then address cells of a
                // tree that no longer exists.
                if (tree.pos == null) return 0;   // the skip dropped the tree
                continue;
            }

            var state = state(tree, bit);
            if (!level.m_45752_(state, pos, net.minecraft.world.phys.shapes.CollisionContext.m_82749_())) continue;
            if (houseReaches(level, box(tree.pos, tree.turn))) {
                drop(level, n, day, "a house");
                return 0;
            }
            // The actor is moved onto the cell before placing, so the place event and the game
            // event come from that spot.
            actor.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
            // The key packs the nest id above an 8-bit cell index. Indices go no higher than 29,
            // so they never overlap the id bits.
            long key = ((long) n.id << 8) | bit;
            if (!OpSafety.placeWithEvent(level, pos, state, actor)) {
                int fails = FAILS.addTo(key, 1) + 1;
                if (fails >= REFUSALS) { FAILS.remove(key); skip(level, n, bit, day, all); }
                // A failed place uses up this call. After 20 failures in a row on the same cell,
                // that cell is skipped.
                return 0;   // one attempt a tick
            }
            FAILS.remove(key);
            tree.placed |= 1 << bit;
            if (bit == HOLLOW) {
                CrowHollow.mark(NestAccess.blockEntity(level, pos), n.id);
                tree.hollow = true;
            }
            if (((tree.placed | tree.skipped) & all) == all) tree.complete = true;
            level.m_5594_(null, pos, state.getSoundType(level, pos, actor).m_56777_(),
                SoundSource.BLOCKS, 1, 0.8f);
            level.m_142346_(actor, GameEvent.f_157797_, pos);
            NestManager.data(level).m_77762_();
            return 1;
        }
        return 0;
    }

    /**
     * Give a cell up for good; with more than {@link #MAX_SKIPPED}
     * skipped cells the whole spot is dropped.
     */
    private static void skip(ServerLevel level, Nest n, int bit, long day, int all) {
        var tree = n.crows.tree;
        tree.skipped |= 1 << bit;
        // Clearing placed keeps each cell in at most one of the two masks.
        tree.placed &= ~(1 << bit);
        // With MAX_SKIPPED at 14, the fifteenth skipped cell drops the whole spot.
        if (Integer.bitCount(tree.skipped) > MAX_SKIPPED) {
            drop(level, n, day, "blocked");
        } else if (((tree.placed | tree.skipped) & all) == all) {
            tree.complete = true;
        }
        NestManager.data(level).m_77762_();
    }

    /**
     * The spot is gone: forget it, move the hollow's hold to the
     * treasury, and try again in three days.
     */
    public static void drop(ServerLevel level, Nest n, long day, String why) {
        var tree = n.crows.tree;
        tree.pos = null;
        tree.turn = 0;
        tree.placed = 0;
        tree.skipped = 0;
        tree.complete = false;
        tree.lostDay = -1;
        // drop also resets crowTry and the fail counters, so the next survey starts from the first
        // candidate with no leftover state.
        tree.retryDay = day + RETRY_DAYS;
        tree.hollow = false;
        CrowHollow.holdToTreasury(level, n);
        n.crowTry = 0;
        // Forget this nest's place failures.
        for (int s = 0; s < STAMP.length; s++) FAILS.remove(((long) n.id << 8) | s);
        NestManager.data(level).m_77762_();

        ZenroVel.LOGGER.debug("Nest {}: its crow tree's spot was dropped ({})", n.id, why);
    }

    // ====================================================== damage

    /**
     * A block of the tree was broken: check it at the end of the tick and
     * keep the crows alarmed for the next 100 ticks.
     */
    public static void broken(ServerLevel level, Nest n) {
        RECHECK.add(n.id);
        n.crowAlarmUntil = Math.max(n.crowAlarmUntil, level.m_46467_() + 100);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || RECHECK.isEmpty() || event.getServer() == null) return;
        var level = event.getServer().m_129783_();
        // The set is copied and cleared before any check runs. A break reported during a check is
        // therefore queued for the next tick instead of being lost or seen twice.
        var ids = RECHECK.toIntArray();
        RECHECK.clear();
        if (level == null) return;
        for (int id : ids) {
            var n = NestManager.byId(level, id);
            if (n != null && n.isAlive() && !n.dissolved) check(level, n, level.m_46467_());
        }
    }

    /**
     * Note lost cells, and scatter the flock for fire next to the tree or
     * for a complete tree that no longer stands. Returns whether anything
     * changed.
     */
    public static boolean check(ServerLevel level, Nest n, long t) {
        var f = n.crows;
        var tree = f.tree;
        var s = CrowSettings.get();
        if (tree.pos == null || !s.enabled()) return false;
        // Only the cells in the configured set count. The barrel bit is ignored when the hollow is
        // off.
        int was = tree.placed & CrowFlock.Tree.all(s.hollow());

        int standing = 0;
        for (int bit = 0; bit < cells(s.hollow()); bit++) {
            var pos = cell(tree, bit);
            var state = NestAccess.state(level, pos);
            // An unreadable cell aborts the whole check with nothing changed, so a partly loaded
            // tree is never marked as lost.
            if (state == null) return false;
            if (state.m_60713_(STAMP[bit].state.m_60734_())
                    && (bit != HOLLOW
                        || CrowHollow.isHollow(NestAccess.blockEntity(level, pos), n.id))) {
                // The hollow counts as standing only while its block entity still carries this
                // nest's mark, not just any barrel in that place.
                standing |= 1 << bit;
            }
        }
        boolean fire = false;
        // Fire on or next to any placed cell.
        for (int i = 0; i < LOOK.length && !fire; i++) {
            // Fire is looked for only around cells that were placed, so unbuilt branches do not
            // trigger a scatter.
            if ((LOOK_TOUCHES[i] & was) == 0) continue;
            var state = NestAccess.state(level, world(tree.pos, tree.turn, LOOK[i][0], LOOK[i][1], LOOK[i][2]));
            // Here too, an unreadable neighbour aborts with nothing changed.
            if (state == null) return false;
            fire = state.m_204336_(BlockTags.f_13076_);
        }

        // Days are counted on the overworld clock.
        var overworld = level.m_7654_().m_129783_();
        long day = ModDays.day(overworld);
        boolean dirty = false;

        int lost = was & ~standing;
        if (lost != 0) {
            tree.placed &= ~lost;
            // Setting lostDay starts the scatterDays wait in flush, during which only the hollow
            // may be regrown.
            tree.lostDay = day;
            dirty = true;
        }

        if (!f.scattered(day, s)) {
            if (fire) { CrowDirector.scatter(level, n, day, "fire"); dirty = true; }
            // Only a complete tree counts as felled; one still being built
            // does not stand yet.
            else if (tree.complete && !tree.standing(s.hollow())) {
                CrowDirector.scatter(level, n, day, "felled");
                dirty = true;
            }
        }
        // The hold is flushed on every check, even when nothing else changed, and its result feeds
        // into the dirty flag.
        if (!f.hollowHold.isEmpty()) dirty |= CrowHollow.flushHold(overworld, n, s, overworld.m_46467_());
        if (dirty) NestManager.data(overworld).m_77762_();
        return dirty;
    }

    public static void clear() {
        FAILS.clear(); RECHECK.clear(); CrowHollow.clear();
    }

    @SubscribeEvent public static void onServerStarting(ServerStartingEvent event) { clear(); }
    @SubscribeEvent public static void onServerStopped(ServerStoppedEvent event) { clear(); }

    // ================================================================ read-only access

    public static Block block(int bit) { return STAMP[bit].state.m_60734_(); }
    public static int perchOn(int i) { return PERCH_ON[i]; }

    /** World positions of the tree's cells, with the hollow as configured; empty with no tree. */
    public static List<BlockPos> cells(CrowFlock.Tree tree) {
        int n = cells(SZConfig.crowsHollow());
        var out = new ArrayList<BlockPos>(n);
        if (tree.pos != null) for (int s = 0; s < n; s++) out.add(cell(tree, s));
        return out;
    }
}
