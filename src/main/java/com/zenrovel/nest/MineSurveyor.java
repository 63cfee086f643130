/*
 * Plans the next mine tunnel segment for a nest and appends it to the nest's mine list. The next
 * segment either continues from the current frontier (the end of the last segment, or the mine
 * head) or branches off an existing segment. survey checks the gates, builds up to four candidates
 * with tries, and tests each with fit. fit checks reach, keeps clear of structures, and inspects
 * the cells plus two surrounding shells, returning an ore count or -1. Progress that spans calls
 * lives on the Nest: mineTry resumes after a deadline, mineBest and mineBestOre hold the best ore
 * match, and mineMiss and mineRetryAt schedule retries after a miss.
 */
package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.MineKit;
import com.zenrovel.nest.farm.TimberProps;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.site.LevelSiteProbe;
import com.zenrovel.registry.ModTags;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Arrays;
import java.util.List;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.common.Tags;

/**
 * Finds and validates the next mine segment of a nest, either from the current frontier or as a branch
 * off an existing segment, and appends it to the nest's mine list.
 */
public final class MineSurveyor {

    /**
     * Candidates per tries call. Survey may run a frontier array and a branch array, so the shared
     * resume index runs from 0 to 7.
     */
    public static final int TRIES = 4;
    public static final int MIN_LEN = 6;
    /**
     * Non-gallery lengths are drawn from 6 to 12 inclusive.
     */
    public static final int MAX_LEN = 12;
    public static final int RETRY_TICKS = 6000;
    public static final int MIN_COVER = 4;
    /**
     * Three misses let endless mining start galleries before the planned segment count is reached.
     */
    public static final int GALLERY_AFTER_MISSES = 3;
    /**
     * In endless mode the sixth consecutive miss switches the retry delay from 6000 to 24000
     * ticks.
     */
    public static final int BACKOFF_AFTER_MISSES = 6;
    public static final int BACKOFF_TICKS = 24000;
    /** Test hook: skips the loaded-structure and forbidden-position checks in {@link #fit}. */
    public static boolean testIgnoreLoadedStructures;

    private MineSurveyor() {}

    /** Whether the nest may plan its next planned mine segment. */
    public static boolean wanted(Nest n) {
        // The count check means no appended segment is still outstanding, and credits must reach
        // at least 70.
        return n.isAlive()
                && n.stage >= 3
                && n.mines.size() == n.minesDone
                && n.mineCredits >= 70.0
                && n.mines.size() < SZConfig.nestMaxMineSegments();
    }

    /** Whether endless mining may extend past the planned segments, up to the configured cap. */
    public static boolean extending(Nest n) {
        int planned = SZConfig.nestMaxMineSegments();
        int cap = SZConfig.minesMaxSegments();
        // mineExtend must be at least MIN_LEN, so the full gallery length min(12, mineExtend) is
        // never below 6.
        return SZConfig.minesEndless()
                && planned > 0
                && cap > planned
                && n.isAlive()
                && n.stage >= 3
                && n.mines.size() == n.minesDone
                && n.mines.size() < cap
                && n.mineExtend >= MIN_LEN
                && (n.mines.size() >= planned || n.mineMiss >= GALLERY_AFTER_MISSES);
    }

    /** Non-gallery segments may reach 16 blocks past the claim; gallery segments stay inside it. */
    public static BoundingBox reach(Nest n, boolean gallery) {
        return gallery ? n.claim() : n.claim().m_191961_(16);
    }

    /** Refreshes the mine materialization, then surveys without a deadline. */
    public static boolean survey(ServerLevel level, Nest n, NestLayout layout) {
        NestMaterializer.mines(n, layout);
        return survey(level, n, layout, Long.MAX_VALUE);
    }

    /**
     * Tries frontier candidates, then a branch off an existing segment, and appends the first one that fits
     * (or the best ore match when following ore). A miss schedules a retry; running past the deadline keeps
     * the resume index and returns false.
     */
    public static boolean survey(ServerLevel level, Nest n, NestLayout layout, long deadline) {
        // When a gallery is due, wanted is not consulted at all.
        boolean gallery = extending(n);
        if (!(gallery || wanted(n)) || level.m_46467_() < n.mineRetryAt) return false;
        // A non-zero mineTry in gallery mode means an earlier call stopped at the deadline, so its
        // best ore match is kept.
        if (!gallery || n.mineTry == 0) {
            n.mineBest = null;
            n.mineBestOre = -1;
        }
        BlockPos head = layout.anchors().mineHead;
        Direction headDir = layout.anchors().mineDir;
        int entry = layout.roomUnit(RoomType.MINE_ENTRY);
        // A layout without a mine-entry room gives entry -1 and stops the survey; so does an entry
        // unit whose state is 3.
        if (head == null || headDir == null || entry < 0
                || (entry < n.unitState.length && n.unitState[entry] == 3)) return false;

        // The seed depends only on the plan seed and the segment count, so repeated calls rebuild
        // the same candidates and a saved mineTry points at the same segment.
        RandomSource random = random(n);
        LongPredicate taken = NestMaterializer.nestCarves(n, layout);
        if (taken == null) return false;
        BlockPos end = head;
        Direction dir = headDir;
        // Cells of the connecting room or segment are exempt from the inner-shell check in fit.
        LongSet from = NestMaterializer.unitCells(layout, entry);
        if (!n.mines.isEmpty()) {
            MineSegment last = n.mines.get(n.mines.size() - 1);
            end = MineKit.end(last);
            dir = last.dir();
            from = cells(last);
        }

        // Slot 0 is the running candidate index across both passes and becomes -1 when the
        // deadline stops work. Slot 1 counts fits evaluated in this call.
        int[] tried = {0, 0};
        MineSegment seg = tryFrom(level, n, layout, tries(level, n, end, dir, random, gallery),
                from, taken, tried, deadline, gallery);
        // Branching is only tried when the frontier gave nothing and the deadline did not
        // interrupt.
        if (seg == null && !n.mines.isEmpty() && tried[0] >= 0) {
            // The branch base is fixed for a given seed and segment count, in the range 0 to
            // size-1.
            int i = RandomSource.m_216335_(n.plan.seed() ^ n.mines.size()).m_188503_(n.mines.size());
            if (gallery) i = galleryBranch(n, i);
            MineSegment base = n.mines.get(i);
            seg = tryFrom(level, n, layout, tries(level, n, middle(base), base.dir(), random, gallery),
                    cells(base), taken, tried, deadline, gallery);
        }
        // Stopping at the deadline leaves mineTry and the best match in place for the next call.
        if (seg == null && tried[0] < 0) return false;

        // A full pass finished, so the resume state is cleared whether or not a segment was found.
        n.mineTry = 0;
        n.mineBest = null;
        n.mineBestOre = -1;
        if (seg == null) {
            n.mineMiss++;
            boolean backoff = SZConfig.minesEndless() && n.mineMiss >= BACKOFF_AFTER_MISSES;
            // Example: the sixth miss in endless mode sets the retry to now + 24000, otherwise now
            // + 6000.
            n.mineRetryAt = level.m_46467_() + (backoff ? BACKOFF_TICKS : RETRY_TICKS);
            return false;
        }
        n.mineMiss = 0;
        n.mines.add(seg);
        // Each segment takes a unit slot after the layout's own units.
        n.ensureUnits(layout.units().size() + n.mines.size());
        if (gallery) {
            // Gallery segments count as done at once. Example: mineExtend 20 and length 12 leave
            // 8, so the next gallery is 8 long.
            n.minesDone = n.mines.size();
            n.mineExtend = Math.max(0, n.mineExtend - seg.len());
            // Records the index of the first gallery segment only once.
            if (n.mineBase < 0) n.mineBase = n.mines.size() - 1;
        } else {
            NestSim.settleMines(n);
        }
        return true;
    }

    /** Picks a segment whose middle lies inside the claim, rotating by the miss count; falls back to {@code start}. */
    static int galleryBranch(Nest n, int start) {
        // Scans from start and wraps, keeping segments whose middle lies in the claim. Example:
        // size 5 and start 3 could collect [3, 0, 2]; with mineMiss 4, 4 mod 3 = 1 picks segment
        // 0.
        int size = n.mines.size();
        BoundingBox claim = n.claim();
        int[] inside = new int[size];
        int count = 0;
        for (int i = 0; i < size; i++) {
            int k = (start + i) % size;
            if (claim.m_71051_(middle(n.mines.get(k)))) inside[count++] = k;
        }
        return count == 0 ? start : inside[Math.floorMod(n.mineMiss, count)];
    }

    private static RandomSource random(Nest n) {
        // Adding one and multiplying by an odd constant keeps this seed apart from the
        // branch-index seed in survey.
        return RandomSource.m_216335_(n.plan.seed() ^ ((long) (n.mines.size() + 1) * 2685821657736338717L));
    }

    /** Candidate segments from the current mine end. */
    public static List<MineSegment> frontierTries(ServerLevel level, Nest n, NestLayout layout) {
        BlockPos end = layout.anchors().mineHead;
        Direction dir = layout.anchors().mineDir;
        if (!n.mines.isEmpty()) {
            MineSegment last = n.mines.get(n.mines.size() - 1);
            end = MineKit.end(last);
            dir = last.dir();
        }
        // Builds the same frontier candidates survey would, without survey's gates.
        return Arrays.asList(tries(level, n, end, dir, random(n), extending(n)));
    }

    /** Candidate segments branching from the middle of segment {@code j}. */
    public static List<MineSegment> branchTries(ServerLevel level, Nest n, int j) {
        MineSegment base = n.mines.get(j);
        // Uses a fresh generator, so the result can differ from survey's branch candidates, which
        // are drawn after the frontier ones have used up random values.
        return Arrays.asList(tries(level, n, middle(base), base.dir(), random(n), extending(n)));
    }

    public static BlockPos middle(MineSegment seg) {
        // Takes the floor point halfway along the segment in its own frame. Example: length 11
        // gives distance 5.
        return MineKit.frame(seg).toWorld(0, MineKit.floor(seg.len() / 2, seg.len(), seg.dy()), seg.len() / 2);
    }

    public static int fitAtFrontier(ServerLevel level, Nest n, NestLayout layout, MineSegment seg, BoundingBox reach) {
        NestMaterializer.mines(n, layout);
        LongPredicate taken = NestMaterializer.nestCarves(n, layout);
        LongSet from = n.mines.isEmpty()
                ? NestMaterializer.unitCells(layout, layout.roomUnit(RoomType.MINE_ENTRY))
                : cells(n.mines.get(n.mines.size() - 1));
        // Uses the same connecting cells as the frontier case in survey, but the caller supplies
        // the reach box.
        return taken == null ? -1 : fit(level, n, layout, seg, from, taken, reach);
    }

    private static MineSegment[] tries(ServerLevel level, Nest n, BlockPos end, Direction dir,
                                       RandomSource random, boolean gallery) {
        boolean leftFirst = random.m_188499_();
        // The order is straight ahead, then the two turns in random order, then straight ahead
        // again.
        Direction[] dirs = {dir,
                leftFirst ? dir.m_122428_() : dir.m_122427_(),
                leftFirst ? dir.m_122427_() : dir.m_122428_(),
                dir};
        // Only gallery tries use this cap.
        int full = Math.min(MAX_LEN, n.mineExtend);
        MineSegment[] tries = new MineSegment[TRIES];
        for (int t = 0; t < TRIES; t++) {
            Direction d = dirs[t];
            int len = MIN_LEN + random.m_188503_(MAX_LEN - MIN_LEN + 1);
            // Non-gallery segments descend by a third of their length, as whole blocks. Example:
            // length 12 gives dy -4 and length 6 gives -2.
            int dy = -(len / 3);
            if (gallery) {
                // Tries 0 to 2 use the full length, and try 3 uses the midpoint. Example: full 12
                // gives 9, and full 6 gives 6, which is skipped.
                len = t < 3 ? full : MIN_LEN + (full - MIN_LEN) / 2;
                dy = 0;
                // The shortened last try would only repeat the first one.
                if (t == 3 && len == full) continue;
            }
            // Straight tries start one block ahead. The turn chosen by m_122428_ starts two blocks
            // out and the other turn one block.
            BlockPos start = d == dir ? end.m_121945_(dir)
                    : d == dir.m_122428_() ? end.m_5484_(d, 2)
                    : end.m_121945_(d);
            // A descent that would come within 8 blocks of the level's minimum height is
            // flattened. fit still rejects boxes that go that low.
            if (start.m_123342_() + dy - 1 < level.m_141937_() + 8) dy = 0;
            tries[t] = new MineSegment(start, d, len, dy);
        }
        return tries;
    }

    private static @Nullable MineSegment tryFrom(ServerLevel level, Nest n, NestLayout layout, MineSegment[] tries,
                                           LongSet from, LongPredicate taken, int[] tried, long deadline, boolean gallery) {
        // Without ore following, the first candidate that fits wins.
        boolean best = gallery && SZConfig.minesFollowOre();
        BoundingBox reach = reach(n, gallery);
        for (MineSegment seg : tries) {
            int index = tried[0]++;
            // Indices below the saved resume point are skipped, but they still advance the
            // counter.
            if (index < n.mineTry) continue;
            // At least one fit runs per call before the deadline is checked, so every call makes
            // progress.
            if (tried[1] > 0 && System.nanoTime() >= deadline) {
                n.mineTry = index;
                tried[0] = -1;
                return null;
            }
            tried[1]++;
            // Skipped slots still count toward the resume index.
            int ore = seg == null ? -1 : fit(level, n, layout, seg, from, taken, reach);
            if (ore >= 0) {
                if (!best) return seg;
                // A strict comparison keeps the earlier candidate on ties. Since mineBestOre
                // starts at -1, any fit beats it.
                if (ore > n.mineBestOre) {
                    n.mineBest = seg;
                    n.mineBestOre = ore;
                }
            }
        }
        // When every slot was below the resume point, nothing new was tested, so a stored best is
        // left for the branch pass.
        if (tried[0] <= n.mineTry) return null;
        MineSegment found = n.mineBest;
        n.mineBest = null;
        n.mineBestOre = -1;
        return found;
    }

    public static LongSet cells(MineSegment seg) {
        LongOpenHashSet set = new LongOpenHashSet();
        // Cells are stored as packed longs to match the taken predicate and the layout lookups.
        MineKit.cells(seg).forEach(cell -> set.add(cell.m_121878_()));
        return set;
    }

    public static int fit(ServerLevel level, Nest n, NestLayout layout, MineSegment seg, LongSet from, LongPredicate taken, BoundingBox reach) {
        List<BlockPos> list = MineKit.cells(seg);
        BoundingBox box = BoundingBox.m_162378_(list).orElseThrow();
        // Both corners of the cell box must lie inside reach, and the box floor must stay 8 or
        // more blocks above the level minimum.
        if (!reach.m_260866_(box.m_162395_(), box.m_162396_(), box.m_162398_())
                || !reach.m_260866_(box.m_162399_(), box.m_162400_(), box.m_162401_()) 
                || box.m_162396_() < level.m_141937_() + 8) return -1;
        int margin = RockGrid.structureMargin();
        for (BoundingBox struct : n.plan.structs()) {
            // Structure boxes grown by the margin must not touch the segment box grown by one
            // block.
            if (struct.m_191961_(margin).m_71049_(box.m_191961_(1))) return -1;
        }

        LevelSiteProbe probe = new LevelSiteProbe(level);
        BoundingBox near = box.m_191961_(margin + 1);
        // Scans every chunk overlapping the box grown by margin+1. The test flag skips the loop.
        for (int cx = near.m_162395_() >> 4; cx <= near.m_162399_() >> 4 && !testIgnoreLoadedStructures; cx++) {
            for (int cz = near.m_162398_() >> 4; cz <= near.m_162401_() >> 4; cz++) {
                for (BoundingBox struct : probe.structures(new ChunkPos(cx, cz))) {
                    if (struct.m_191961_(margin).m_71049_(box.m_191961_(1))) return -1;
                }
            }
        }

        LongOpenHashSet cells = new LongOpenHashSet();
        LongOpenHashSet inner = new LongOpenHashSet();
        LongOpenHashSet outer = new LongOpenHashSet();
        list.forEach(c -> cells.add(c.m_121878_()));
        for (BlockPos cell : list) {
            // inner gets cells at Chebyshev distance 1 from the tunnel, and outer gets distance 2.
            for (int dx = -2; dx <= 2; dx++) for (int dy = -2; dy <= 2; dy++) for (int dz = -2; dz <= 2; dz++) {
                long key = BlockPos.m_121882_(cell.m_123341_() + dx, cell.m_123342_() + dy, cell.m_123343_() + dz);
                if (cells.contains(key)) continue;
                (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) <= 1 ? inner : outer).add(key);
            }
        }
        // A key that is near one cell at distance 1 and another at distance 2 counts only as
        // inner.
        outer.removeAll(inner);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int ore = 0;
        for (long key : cells) {
            // An unloaded cell rejects the candidate.
            BlockState state = NestAccess.state(level, pos.m_122188_(key));
            if (state == null || taken.test(key) || layout.touches(key)
                    || !OpSafety.natural(level, pos, state)
                    || !testIgnoreLoadedStructures && probe.forbidden(pos)) return -1;
            // Every tunnel cell needs at least 4 blocks between it and the surface height at its
            // column.
            if (probe.surface(pos.m_123341_(), pos.m_123343_()) - pos.m_123342_() < MIN_COVER) return -1;
            ore += oreScore(state);
        }
        for (long key : inner) {
            // Cells shared with the connecting room or segment may already be carved.
            if (from.contains(key)) continue;
            BlockState state = NestAccess.state(level, pos.m_122188_(key));
            if (state == null || taken.test(key) || layout.touches(key)
                    || (!OpSafety.natural(level, pos, state)
                    && !TimberProps.rockLike(taken, pos, state))) return -1;
        }
        for (long key : outer) {
            BlockState state = NestAccess.state(level, pos.m_122188_(key));
            if (state == null) return -1;
            // Cells owned by the nest pass whatever their state.
            boolean nest = taken.test(key) || layout.touches(key);
            // Other outer cells must pass the fluid-state check, be air-like, natural or
            // rock-like, and must not be air-like with sky light above 0.
            if (!nest && (!state.m_60819_().m_76178_()
                    || !(OpSafety.airLike(state) || OpSafety.natural(level, pos, state) || TimberProps.rockLike(taken, pos, state))
                    || OpSafety.airLike(state) && probe.skyLight(pos) > 0)) return -1;
        }
        return ore;
    }

    public static int oreScore(BlockState state) {
        if (!state.m_204336_(Tags.Blocks.ORES)
                && !state.m_204336_(ModTags.COMMON_ORES)) return 0;
        // Blocks in either ore tag score 1, unless they also match one of the three tags in this
        // check, which score 0.
        return state.m_204336_(Tags.Blocks.ORES_DIAMOND)
                || state.m_204336_(BlockTags.f_144259_)
                || state.m_204336_(ModTags.COMMON_DIAMOND_ORES) ? 0 : 1;
    }
}
