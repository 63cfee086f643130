package com.zenrovel.nest.farm;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.crow.CrowRules;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.registry.ModTags;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Which trees the lumber yard may fell: natural ones on no man's land within the yard's radius,
 * or the yard's own planted grove. The scan walks the radius a slice of rows at a time and
 * leaves the trees it found, nearest first, in the yard's record; it never loads a chunk.
 */
public final class WildTrees {

    /** Most logs a tree may have; a bigger one is a player's build or too much for the pile. */
    public static final int MAX_LOGS = 24;
    /** How far a tree's logs may reach sideways from its base. */
    public static final int REACH = 6;
    /** How far leaves are followed from the logs. */
    private static final int LEAF_STEPS = 4;
    /** Rows of the scan square looked at per call. */
    public static final int SLICE = 8;

    /** Why the last {@link #check} came back null. */
    public static String lastMisfit = "";

    /** A tree that may be felled: its base log, every log, the wood, and whether it stands on one trunk. */
    public record Tree(BlockPos base, List<BlockPos> logs, Block wood, boolean thin) {}

    /** One scan round in progress. */
    private static final class Scan {
        final BlockPos mouth;
        final int radius;
        int row;
        /**
         * Packed positions of every base checked so far and of every log of an accepted tree, so a
         * tree reached from many columns is checked once.
         */
        final LongOpenHashSet seen = new LongOpenHashSet();
        final List<BlockPos> found = new ArrayList<>();

        Scan(BlockPos mouth, int radius) {
            this.mouth = mouth;
            this.radius = radius;
        }
    }

    /**
     * Weak keys: a nest nobody else holds drops its unfinished round with it.
     */
    private static final Map<Nest, Scan> SCANS = new WeakHashMap<>();

    private WildTrees() {}

    /** Whether a scan round is under way for the nest. */
    public static boolean scanning(Nest n) {
        return SCANS.containsKey(n);
    }

    static void clear() {
        SCANS.clear();
    }

    /**
     * One slice of the scan round; true when the round is over and the yard's tree list has been
     * replaced by what it found.
     */
    public static boolean scan(ServerLevel level, Nest n, Extra e, long deadline) {
        // Mouth and radius are fixed when the round starts, so a changed radius only counts from
        // the next round.
        Scan s = SCANS.computeIfAbsent(n, k -> new Scan(LumberYard.mouth(e), LumberYard.radius()));
        Mob actor = NestManager.phantom(level);
        int rows = 2 * s.radius + 1;
        // At most SLICE rows per call. With radius 16 the square has 33 rows, so a round takes at
        // least five calls.
        int end = Math.min(rows, s.row + SLICE);
        boolean looked = false;
        // s.row lives on between calls. A return at the deadline leaves it on the row not yet
        // scanned, and the next call starts there.
        for (; s.row < end; s.row++) {
            // One row is always done, so every call moves the round on.
            if (looked && System.nanoTime() >= deadline) return false;
            looked = true;
            int x = s.mouth.m_123341_() - s.radius + s.row;
            for (int z = s.mouth.m_123343_() - s.radius; z <= s.mouth.m_123343_() + s.radius; z++) {
                column(level, n, s, x, z, actor);
            }
        }
        if (s.row < rows) return false;
        SCANS.remove(n);
        BlockPos m = s.mouth;
        // Nearest first by distance across the ground from the mouth; height plays no part.
        s.found.sort(Comparator.comparingDouble(p -> sq(p, m)));
        if (s.found.isEmpty()) {
            // An empty round removes the key instead of storing an empty array.
            e.room.m_128473_("Trees");
        } else {
            e.room.m_128388_("Trees", s.found.stream().mapToLong(BlockPos::m_121878_).toArray());
        }
        return true;
    }

    /** A tree's base under the column's top log, checked once per tree. */
    private static void column(ServerLevel level, Nest n, Scan s, int x, int z, Mob actor) {
        int dx = x - s.mouth.m_123341_(), dz = z - s.mouth.m_123343_();
        // Columns outside the circle are skipped, so the corners of the square are never looked
        // at.
        if (dx * dx + dz * dz > s.radius * s.radius) return;
        LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
        // A column with no chunk here is skipped.
        if (chunk == null) return;
        // Leaves are not in this height map, so the top block of a tree column is its top log.
        int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, y, z);
        // A top block that is not a wild log means there is no tree in this column.
        if (!chunk.m_8055_(p).m_204336_(ModTags.WILD_LOGS)) return;
        int logs = 0;
        // This walks down the trunk. It stops on the first block below that is not a log, or after
        // MAX_LOGS + 1 steps on a taller column.
        while (logs++ <= MAX_LOGS && chunk.m_8055_(p.m_122173_(Direction.DOWN))
                .m_204336_(ModTags.WILD_LOGS)) { }
        BlockPos base = p.m_7494_().m_7949_();
        // A base already in the set is not checked again, even when its earlier check failed.
        if (s.seen.contains(base.m_121878_())) return;
        s.seen.add(base.m_121878_());
        Tree t = check(level, n, s.mouth, base, actor);
        if (t == null) return;
        s.found.add(base);
        // The accepted tree's logs go in as well, so a column that leads down to one of them is
        // not checked again.
        t.logs().forEach(l -> s.seen.add(l.m_121878_()));
    }

    /**
     * The tree standing on {@code base} if the yard at {@code mouth} may fell it as {@code mob},
     * else null with the reason in {@link #lastMisfit}. Reads only loaded blocks.
     */
    @Nullable
    public static Tree check(ServerLevel level, Nest n, BlockPos mouth, BlockPos base, Mob mob) {
        BlockState at = NestAccess.state(level, base);
        if (at == null) return misfit("unloaded");
        if (!at.m_204336_(ModTags.WILD_LOGS)) return misfit("gone");
        BlockState ground = NestAccess.state(level, base.m_7495_());
        // Ground must carry BlockTags.f_144274_.
        if (ground == null || !ground.m_204336_(BlockTags.f_144274_)) return misfit("ground");
        int r = LumberYard.radius();
        // Distance is taken from the base, as the scan's circle is, so a tree whose base stands
        // outside the radius is "far" even if its crown reaches in.
        if (sq(base, mouth) > (double) r * r) return misfit("far");

        // The logs, joined on any side or corner, never below the base.
        List<BlockPos> logs = new ArrayList<>();
        LongOpenHashSet tree = new LongOpenHashSet();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(base.m_7949_());
        tree.add(base.m_121878_());
        while (!queue.isEmpty()) {
            BlockPos log = queue.poll();
            logs.add(log);
            // The limit is tested as each log is taken, so a tree of exactly MAX_LOGS (24) logs
            // passes and the 25th log fails it.
            if (logs.size() > MAX_LOGS) return misfit("big");
            // Neighbours on the same level or one up, corners included. The walk never steps down,
            // so a branch that dips below the log it grows from is not followed.
            for (int x = -1; x <= 1; x++) for (int y = 0; y <= 1; y++) for (int z = -1; z <= 1; z++) {
                BlockPos q = log.m_7918_(x, y, z);
                if (q.m_123342_() < base.m_123342_() || tree.contains(q.m_121878_())) continue;
                BlockState st = NestAccess.state(level, q);
                // Any unloaded neighbour fails the whole tree, rather than letting part of it be
                // taken.
                if (st == null) return misfit("unloaded");
                if (!st.m_204336_(ModTags.WILD_LOGS)) continue;
                // Reach is counted on each axis: a log may stand anywhere in a 13 by 13 square
                // around the base.
                if (Math.abs(q.m_123341_() - base.m_123341_()) > REACH
                        || Math.abs(q.m_123343_() - base.m_123343_()) > REACH) return misfit("big");
                tree.add(q.m_121878_());
                queue.add(q);
            }
        }

        // The crown: leaves reached from the logs. A player's leaves are persistent.
        LongOpenHashSet leaves = new LongOpenHashSet();
        List<BlockPos> front = new ArrayList<>(logs);
        // Leaves are followed face to face, at most LEAF_STEPS (4) blocks from any log.
        for (int step = 0; step < LEAF_STEPS && !front.isEmpty(); step++) {
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos b : front) {
                for (Direction d : Direction.values()) {
                    BlockPos q = b.m_121945_(d);
                    long k = q.m_121878_();
                    if (tree.contains(k) || leaves.contains(k)) continue;
                    BlockState st = NestAccess.state(level, q);
                    if (st == null || !(st.m_60734_() instanceof LeavesBlock)) continue;
                    // A single such leaf anywhere within reach rejects the whole tree.
                    if (st.m_61143_(LeavesBlock.f_54419_)) return misfit("persistent");
                    leaves.add(k);
                    next.add(q);
                }
            }
            front = next;
        }
        // Logs with no leaves within four steps are not a tree.
        if (leaves.isEmpty()) return misfit("bare");

        // Nothing a player placed around it.
        BoundingBox box = BoundingBox.m_162378_(logs).orElseThrow();
        for (long k : leaves) box.m_162371_(BlockPos.m_122022_(k));
        // The box grows by one block on every side and on top, but its floor stays at the base's
        // level, so the ground is not inspected.
        box = new BoundingBox(box.m_162395_() - 1, base.m_123342_(), box.m_162398_() - 1,
                box.m_162399_() + 1, box.m_162400_() + 1, box.m_162401_() + 1);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = box.m_162395_(); x <= box.m_162399_(); x++)
            for (int y = box.m_162396_(); y <= box.m_162400_(); y++)
                for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
                    long k = BlockPos.m_121882_(x, y, z);
                    if (tree.contains(k) || leaves.contains(k)) continue;
                    BlockState st = NestAccess.state(level, p.m_122178_(x, y, z));
                    // Blocks that are not loaded pass here; any loaded block that is not wild
                    // rejects the tree and names itself in the reason.
                    if (st != null && !wild(level, p, st)) return misfit("player block " + st.m_60734_().m_7705_());
                }

        // No man's land: no home, no lived-in chunk, no village, no other nest; the grove is the yard's own.
        if (CrowTree.houseReaches(level, box)) return misfit("house");
        Extra yard = NestExtras.of(n, Extra.LUMBER);
        // The lived-in test is waived only for a base inside this yard's own grove.
        if ((yard == null || !LumberYard.inGrove(yard, base)) && HomeRegistry.livedIn(level, base)) return misfit("lived");
        if (CrowRules.villageKey(level, base) != null) return misfit("village");
        for (Nest other : NestManager.nests(level)) {
            BoundingBox c = other.claim();
            // Only another nest that is alive and not dissolved counts, and only the base's x and
            // z are tested against its claim.
            if (other != n && other.isAlive() && !other.dissolved
                    && base.m_123341_() >= c.m_162395_() && base.m_123341_() <= c.m_162399_()
                    && base.m_123343_() >= c.m_162398_() && base.m_123343_() <= c.m_162401_()) return misfit("other nest");
        }
        for (BlockPos log : logs) {
            if (CrowTree.isTree(n, log.m_121878_()) || CrowTree.treeAt(level, log)) return misfit("crow tree");
        }
        // The claim is asked last and for the base only; from scan the mob is the level's phantom.
        if (!mayDestroy(level, mob, base, at)) return misfit("claimed");

        int atBase = 0;
        for (BlockPos log : logs) atBase += log.m_123342_() == base.m_123342_() ? 1 : 0;
        // Thin when exactly one log shares the base's height; a trunk two wide has several.
        return new Tree(base.m_7949_(), logs, at.m_60734_(), atBase == 1);
    }

    /** Whether {@code mob} may take the block away: no claim stands on it. */
    public static boolean mayDestroy(ServerLevel level, Mob mob, BlockPos pos, BlockState state) {
        // Cells in the test set count as claimed before the Forge event is asked.
        return !SZConfig.testClaimedCells.contains(pos.m_121878_())
                && ForgeEventFactory.onEntityDestroyBlock(mob, pos, state);
    }

    /** A block that grows or lies there by itself. */
    static boolean wild(ServerLevel level, BlockPos pos, BlockState st) {
        var b = st.m_60734_();
        // These are air-like blocks, wild logs, leaves, plants, vines, snow, liquids,
        // ground-tagged blocks, or whatever OpSafety.natural accepts.
        return OpSafety.airLike(st) || st.m_204336_(ModTags.WILD_LOGS) || b instanceof LeavesBlock
                || b instanceof BushBlock || b instanceof VineBlock || b instanceof SnowLayerBlock
                || b instanceof LiquidBlock || st.m_204336_(BlockTags.f_144274_)
                || OpSafety.natural(level, pos, st);
    }

    private static double sq(BlockPos p, BlockPos m) {
        double dx = p.m_123341_() - m.m_123341_(), dz = p.m_123343_() - m.m_123343_();
        return dx * dx + dz * dz;
    }

    @Nullable
    private static Tree misfit(String why) {
        lastMisfit = why;
        return null;
    }
}
