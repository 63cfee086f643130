package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.MineSurveyor;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.MineKit;
import com.zenrovel.nest.forge.ForgePlanner;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.NestPlan;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the nest mines and the diamond forging.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ForgeTests {

    // ═══════════════════════════════════════════════════════════════════════════
    //  The mine allowance grows night by night while a miner lives in the nest,
    //  up to its cap. A COLD nest with a sleeping miner still earns it; no miner,
    //  a cap of zero or `mines.endless = false` earn nothing.
    // ═══════════════════════════════════════════════════════════════════════════

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mines_endless", m_177042_ = 200)
    public static void minesKeepGrowingSlowly(final GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            SZConfig.testMinesEndless = null;
            SZConfig.testMineBlocksPerDay = 4;
            final long g = 9_000_000L;
            final long day = 400L;
            final String miner = ResidentKind.key(EntityType.f_20501_, Role.MINER, Roles.Tier.STONE);

            // One miner: four blocks of allowance a night, up to the cap of 36.
            final NestBank bank = new NestBank();
            final Nest n = ForgeTestKit.dataNest(9_700, 3, g, day);
            crowd(n);
            n.virtual.put(miner, 1);
            plannedMines(n, 24);
            final SimEnv env = ForgeTestKit.quiet(helper, bank);
            ForgeTestKit.night(n, env, g, day, 1);
            helper.m_246336_(n.mineExtend == 4, "One night with a miner: " + n.mineExtend);
            for (int k = 2; k <= 12; k++) ForgeTestKit.night(n, env, g, day, k);
            // The cap stops the allowance: twelve nights at 4 would give 48, but it stays at 36.
            // The planned segments stay at 24.
            helper.m_246336_(n.mineExtend == 36 && n.mines.size() == 24,
                    "Twelve nights: " + n.mineExtend + " (the cap 36)");

            // A COLD nest whose miner sleeps in the bank.
            final NestBank coldBank = new NestBank();
            final Nest cold = ForgeTestKit.dataNest(9_701, 3, g, day);
            crowd(cold);
            cold.virtual.put("minecraft:zombie#normal", 1);
            // The miner sleeps in the bank with a worker job and a pickaxe, not in virtual. The
            // nest must still count it as a miner.
            coldBank.sleepers.add(ForgeTestKit.sleeper(helper, cold, EntityType.f_20501_, Job.WORKER,
                    new ItemStack(Items.f_42427_)));
            plannedMines(cold, 24);
            cold.temp = NestTemp.COLD;
            for (int k = 1; k <= 3; k++) {
                ForgeTestKit.night(cold, ForgeTestKit.quiet(helper, coldBank), g, day, k);
            }
            // Three nights at 4 blocks each give 12, the same rate as a warm nest.
            helper.m_246336_(cold.mineExtend == 12, "A COLD nest with a sleeping miner: " + cold.mineExtend);

            // No miner: no allowance.
            final NestBank plainBank = new NestBank();
            final Nest plain = ForgeTestKit.dataNest(9_702, 3, g, day);
            crowd(plain);
            plain.virtual.put("minecraft:zombie#normal", 1);
            plannedMines(plain, 24);
            for (int k = 1; k <= 3; k++) {
                ForgeTestKit.night(plain, ForgeTestKit.quiet(helper, plainBank), g, day, k);
            }
            helper.m_246336_(plain.mineExtend == 0, "No miner, yet an allowance: " + plain.mineExtend);

            // A cap of zero: no allowance, even with a miner.
            SZConfig.testMineCap = 0;
            final Nest none = ForgeTestKit.dataNest(9_703, 3, g, day);
            crowd(none);
            none.virtual.put(miner, 1);
            final NestBank noneBank = new NestBank();
            for (int k = 1; k <= 3; k++) {
                ForgeTestKit.night(none, ForgeTestKit.quiet(helper, noneBank), g, day, k);
            }
            helper.m_246336_(none.mineExtend == 0, "nest.maxMineSegments = 0, yet an allowance: " + none.mineExtend);
            // The cap goes back to -1, the default the other cases expect. After this, endless
            // mines are turned off for the last case.
            SZConfig.testMineCap = -1;
            SZConfig.testMinesEndless = false;

            // mines.endless off: nothing past the planned segments.
            final Nest old = ForgeTestKit.dataNest(9_704, 3, g, day);
            crowd(old);
            old.virtual.put(miner, 1);
            plannedMines(old, 24);
            // The allowance is cleared by hand so that any allowance found afterwards was earned
            // during these nights.
            old.mineExtend = 0;
            final NestBank oldBank = new NestBank();
            for (int k = 1; k <= 3; k++) {
                ForgeTestKit.night(old, ForgeTestKit.quiet(helper, oldBank), g, day, k);
            }
            helper.m_246336_(old.mineExtend == 0 && old.mines.size() == 24 && !MineSurveyor.extending(old),
                    "mines.endless = false: allowance " + old.mineExtend + ", segments " + old.mines.size());
            helper.m_177412_();
        });
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  Galleries past the planned mines: level, inside the claim, and drawn
    //  toward the ore in the rock.
    // ═══════════════════════════════════════════════════════════════════════════

    /** A mini nest in solid stone, warm, whose one planned segment is already surveyed downward. */
    private static Nest rockMini(GameTestHelper helper, List<BoundingBox> filled) {
        final ServerLevel level = helper.m_177100_();

        SZConfig.testMinesEndless = true;
        SZConfig.testMineCap = 1;
        // Loaded structures are ignored only while these tests run. Every caller resets this flag
        // in its finally block.
        MineSurveyor.testIgnoreLoadedStructures = true;

        final BlockPos origin = helper.m_177449_(new BlockPos(4, 40, 12));
        final LocalFrame frame = LocalFrame.of(origin, Direction.EAST);
        // Solid stone around the nest; restored by the caller through `filled`.
        final BoundingBox rock = frame.toWorld(new BoundingBox(-8, -8, -14, 24, 8, 14));
        NestTestKit.fill(level, rock, Blocks.f_50069_.m_49966_());
        filled.add(rock);

        // The mini plan with a wider claim.
        final NestPlan mini = MiniPlan.at(origin, Direction.EAST, 42L);
        // The claim reaches past the stone block to local x = 40 and z = 30, so galleries and the
        // dead segments of the branch test have room inside it.
        final BoundingBox claim = frame.toWorld(new BoundingBox(-8, -8, -14, 40, 7, 30));
        final NestPlan plan = new NestPlan(mini.origin(), mini.facing(), mini.site(), mini.seed(),
                mini.layout(), mini.rooms(), mini.corridors(), claim, mini.structs(), mini.biome(),
                new CompoundTag());

        final Nest n = NestManager.found(level, plan, FoundReason.TEST);
        NestTestKit.forceTemp(n, NestTemp.WARM);
        NestTestKit.plannedTo(n, 3);
        NestMaterializer.flush(level, n, true);

        // The first survey must plan exactly the one segment, going down.
        final NestLayout layout = NestManager.layout(n);
        // The credits are set high enough that the first survey is limited by rock and claim, not
        // by credits.
        n.mineCredits = 70.0;
        // Later checks use mines.get(0) as a segment that is dug and going down. If that does not
        // hold, the test stops here instead of failing later with a misleading message.
        if (!MineSurveyor.survey(level, n, layout) || n.mines.size() != 1 || n.minesDone != 1
                || n.mines.get(0).dy() >= 0) {
            throw new IllegalStateException("The planned segment was not surveyed into the stone: " + n.mines);
        }
        return n;
    }

    /** Fill stone three blocks around every given try. */
    private static void rockAround(ServerLevel level, List<MineSegment> tries, List<BoundingBox> filled) {
        for (final MineSegment t : tries) {
            if (t == null) continue;
            // A box grown by 3 around each try's cells keeps the fit checks in stone whatever the
            // arena holds. Each box is kept in `filled` so the caller can restore it.
            final BoundingBox box = BoundingBox.m_162378_(MineKit.cells(t)).orElseThrow().m_191961_(3);
            NestTestKit.fill(level, box, Blocks.f_50069_.m_49966_());
            filled.add(box);
        }
    }

    /** The cells only this try has, in reverse order. */
    private static List<BlockPos> ownCells(final MineSegment seg, final List<MineSegment> tries) {
        final List<BlockPos> own = new java.util.ArrayList<>(MineKit.cells(seg));
        for (final MineSegment t : tries) {
            // Dropping the cells shared with other tries leaves the cells only this try has. This
            // removes every equal position, not just one.
            if (t != null && t != seg) own.removeAll(MineKit.cells(t));
        }
        java.util.Collections.reverse(own);
        return own;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mines_gallery", m_177042_ = 300)
    public static void galleriesAreLevelAndFollowOre(final GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            final ServerLevel level = helper.m_177100_();
            final List<BoundingBox> filled = new java.util.ArrayList<>();
            try {
                final Nest n = rockMini(helper, filled);
                final NestLayout layout = NestManager.layout(n);

                helper.m_277053_(MineSurveyor.extending(n), "A gallery with no allowance");

                n.mineExtend = 12;
                helper.m_246336_(MineSurveyor.extending(n),
                        "No gallery wanted with the planned mines done and an allowance of 12");
                final List<MineSegment> tries = MineSurveyor.frontierTries(level, n, layout);
                rockAround(level, tries, filled);
                NestMaterializer.flush(level, n, true);
                helper.m_246336_(level.m_8055_(n.mines.get(0).from()).m_60795_(),
                        "The planned segment was not dug");

                // Diamond ore in the last three own cells of try 0, coal ore in those of try 2.
                for (final BlockPos p : ownCells(tries.get(0), tries).subList(0, 3)) {
                    level.m_7731_(p, Blocks.f_50089_.m_49966_(), 2);
                }
                for (final BlockPos p : ownCells(tries.get(2), tries).subList(0, 3)) {
                    level.m_7731_(p, Blocks.f_49997_.m_49966_(), 2);
                }

                final int[] ore = new int[4];
                for (int t = 0; t < 4; t++) {
                    final MineSegment seg = tries.get(t);
                    helper.m_246336_(seg != null && seg.dy() == 0 && seg.len() <= 12,
                            "Try " + t + " is not a level gallery: " + seg);
                    ore[t] = MineSurveyor.fitAtFrontier(level, n, layout, seg,
                            MineSurveyor.reach(n, true));
                }
                // The fit score is the distance to the nearest ore in the try's own cells. The
                // diamond try scores 0 and the coal try 3, so the survey should choose the coal
                // try, as checked below.
                helper.m_246336_(Arrays.stream(ore).allMatch(o -> o >= 0)
                                && ore[0] == 0 && ore[2] == 3,
                        "The 4 tries should fit, the diamonds score 0 and the coal 3: "
                                + Arrays.toString(ore) + " " + tries);

                // A reach cut short two blocks before the end of the straight try refuses it.
                final MineSegment straight = tries.get(0);
                final BoundingBox box = BoundingBox.m_162378_(MineKit.cells(straight)).orElseThrow();
                final BoundingBox c = n.claim();
                final Direction d = straight.dir();
                // The cut reach is the claim, shortened only on the side the try heads toward, to
                // 2 blocks short of the try's far end. Going east from x = 10 to 21, the reach's
                // max x becomes 19 and every other face stays the claim's.
                final BoundingBox cut = new BoundingBox(
                        d.m_122429_() < 0 ? box.m_162395_() + 2 : c.m_162395_(), c.m_162396_(),
                        d.m_122431_() < 0 ? box.m_162398_() + 2 : c.m_162398_(),
                        d.m_122429_() > 0 ? box.m_162399_() - 2 : c.m_162399_(), c.m_162400_(),
                        d.m_122431_() > 0 ? box.m_162401_() - 2 : c.m_162401_());
                // The strict reach refuses the try, but the same cut box grown by 16 takes it.
                // This ties the refusal to the reach edge, not to the rock. Reach(n, true) must
                // equal the claim and reach(n, false) the claim grown by 16.
                helper.m_246336_(MineSurveyor.fitAtFrontier(level, n, layout, straight, cut) < 0
                                && MineSurveyor.fitAtFrontier(level, n, layout, straight, cut.m_191961_(16)) >= 0
                                && MineSurveyor.reach(n, true).equals(n.claim())
                                && MineSurveyor.reach(n, false).equals(n.claim().m_191961_(16)),
                        "A gallery leaving the claim (inside claim + 16) should be refused");

                final int chunks = level.m_7726_().m_8482_();
                helper.m_246336_(MineSurveyor.survey(level, n, layout) && n.mines.size() == 2,
                        "No gallery was planned: " + n.mines + " misses " + n.mineMiss);
                // The gallery survey must work only from chunks already loaded, so the loaded
                // chunk count is the same before and after.
                helper.m_246336_(level.m_7726_().m_8482_() == chunks, "The gallery survey loaded a chunk");

                final MineSegment gallery = n.mines.get(1);
                helper.m_246336_(gallery.equals(tries.get(2)),
                        "The try through the coal should win: " + gallery + ", tries " + tries);
                // It stays inside the claim.
                for (final BlockPos cell : MineKit.cells(gallery)) {
                    helper.m_246336_(n.claim().m_71051_(cell), "The gallery leaves the claim at " + cell);
                }
                // A gallery uses up allowance equal to its length, so an allowance of 12 drops to
                // 12 minus len. The planned segment stays as the base, and the done count goes to
                // 2.
                helper.m_246336_(n.mineExtend == 12 - gallery.len()
                                && n.minesDone == 2 && n.mineBase == 1 && n.mineMiss == 0,
                        "After the gallery: allowance " + n.mineExtend + ", done " + n.minesDone
                                + ", base " + n.mineBase);

                helper.m_277053_(MineSurveyor.extending(n), "Another gallery with an allowance of "
                        + n.mineExtend);
            } finally {
                MineSurveyor.testIgnoreLoadedStructures = false;
                filled.forEach(b -> NestTestKit.fill(level, b, Blocks.f_50069_.m_49966_()));
            }
            helper.m_177412_();
        });
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  nest.maxMineSegments is a limit: at the cap a survey plans nothing and
    //  counts no miss. Below it, a gallery that does not fit is a miss, with the
    //  next survey 6000 ticks later, a whole day later from the sixth miss on.
    //  A gallery that fits resets the misses.
    // ═══════════════════════════════════════════════════════════════════════════

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mines_cap", m_177042_ = 300)
    public static void minesStopAtTheCap(final GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            final ServerLevel level = helper.m_177100_();
            final List<BoundingBox> filled = new java.util.ArrayList<>();
            final Map<BlockPos, BlockState> planks = new HashMap<>();
            try {
                final Nest n = rockMini(helper, filled);
                final NestLayout layout = NestManager.layout(n);
                SZConfig.testMinesMaxSegments = 3;
                n.mineExtend = 12;
                rockAround(level, MineSurveyor.frontierTries(level, n, layout), filled);
                NestMaterializer.flush(level, n, true);

                // Two more segments fill the cap of 3.
                final MineSegment first = n.mines.get(0);
                n.mines.add(new MineSegment(first.from().m_7918_(0, -40, 0), first.dir(), 6, 0));
                n.mines.add(new MineSegment(first.from().m_7918_(0, -40, 12), first.dir(), 6, 0));
                n.minesDone = 3;
                final long now = level.m_46467_();
                // At the cap the survey returns false without counting a miss or setting a retry
                // time. Long.MAX_VALUE as the time rules out a refusal caused by waiting.
                helper.m_246336_(!MineSurveyor.extending(n)
                                && !MineSurveyor.survey(level, n, layout, Long.MAX_VALUE)
                                && n.mineMiss == 0 && n.mineRetryAt == 0L,
                        "A survey at mines.maxSegments");

                // Back below the cap, with oak planks in the stone around the planned segment.
                n.mines.subList(1, 3).clear();
                n.minesDone = 1;
                final BoundingBox around = BoundingBox.m_162378_(MineKit.cells(first))
                        .orElseThrow().m_191961_(2);
                final List<BlockPos> mine = MineKit.cells(first);
                BlockPos.m_121919_(around).forEach(p -> {
                    // Only stone around the planned segment, not its own cells, becomes oak
                    // planks. The old states are kept under immutable keys so they can be restored
                    // even if a check fails.
                    if (!mine.contains(p) && level.m_8055_(p).m_60713_(Blocks.f_50069_)) {
                        planks.put(p.m_7949_(), level.m_8055_(p));
                        level.m_7731_(p, Blocks.f_50705_.m_49966_(), 2);
                    }
                });
                for (int i = 1; i <= 6; i++) {
                    n.mineRetryAt = 0L;
                    helper.m_277053_(MineSurveyor.survey(level, n, layout), "A gallery through the planks");
                    // The first five misses delay the next survey by 6000 ticks, and the sixth by
                    // a whole day of 24000. Both are counted from the time read before the misses.
                    final long wait = i >= 6 ? 24000L : 6000L;
                    helper.m_246336_(n.mineMiss == i && n.mineRetryAt == now + wait,
                            "Miss " + i + ": counted " + n.mineMiss + ", next survey in "
                                    + (n.mineRetryAt - now) + " (" + wait + ")");
                }
                // After the sixth miss the retry time is not cleared, so the survey must refuse
                // and the miss count must stay at 6.
                helper.m_277053_(MineSurveyor.survey(level, n, layout) || n.mineMiss != 6,
                        "A survey before the day was out");
                for (final Map.Entry<BlockPos, BlockState> e : planks.entrySet()) {
                    level.m_7731_(e.getKey(), e.getValue(), 2);
                }
                planks.clear();

                // The planks have been replaced with stone again, so the next gallery fits and the
                // miss count must go back to zero.
                n.mineRetryAt = 0L;
                helper.m_246336_(MineSurveyor.survey(level, n, layout) && n.mines.size() == 2 && n.mineMiss == 0,
                        "A gallery that fits should reset the misses: " + n.mines.size()
                                + " segments, misses " + n.mineMiss);
            } finally {
                planks.forEach((p, s) -> level.m_7731_(p, s, 2));
                MineSurveyor.testIgnoreLoadedStructures = false;
                filled.forEach(b -> NestTestKit.fill(level, b, Blocks.f_50069_.m_49966_()));
            }
            helper.m_177412_();
        });
    }

    // ─── Past a dead branch: after a miss, the gallery branches off the planned segment ───────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mines_branch", m_177042_ = 300)
    public static void galleriesBranchPastADeadEnd(final GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            final ServerLevel level = helper.m_177100_();
            final List<BoundingBox> filled = new java.util.ArrayList<>();
            try {
                final Nest n = rockMini(helper, filled);
                final NestLayout layout = NestManager.layout(n);
                n.mineExtend = 12;

                final MineSegment first = n.mines.get(0);
                helper.m_246336_(n.claim().m_71051_(MineSurveyor.middle(first)),
                        "The planned segment's middle is outside the claim: " + first);
                // Air in the far part of the claim, where the dead segments lie.
                final LocalFrame f2 = LocalFrame.of(helper.m_177449_(new BlockPos(4, 40, 12)), Direction.EAST);
                NestTestKit.fill(level, f2.toWorld(new BoundingBox(26, -8, -14, 40, 7, 30)),
                        Blocks.f_50016_.m_49966_());

                final List<MineSegment> branch = MineSurveyor.branchTries(level, n, 0);
                // Stone around every branch try, three blocks higher on top.
                for (final MineSegment t : branch) {
                    if (t == null) continue;
                    final BoundingBox b = BoundingBox.m_162378_(MineKit.cells(t)).orElseThrow().m_191961_(3);
                    final BoundingBox box = new BoundingBox(b.m_162395_(), b.m_162396_(), b.m_162398_(),
                            b.m_162399_(), b.m_162400_() + 3, b.m_162401_());
                    NestTestKit.fill(level, box, Blocks.f_50069_.m_49966_());
                    filled.add(box);
                }
                NestMaterializer.flush(level, n, true);

                // The number of dead segments comes from the nest's seed.
                int dead = 3;
                while (RandomSource.m_216335_(n.plan.seed() ^ dead + 1).m_188503_(dead + 1) == 0) dead++;
                for (int i = 0; i < dead; i++) {
                    // Dead segments lie in three columns 3 blocks apart, one row of three per 8
                    // blocks. With i = 4 the segment starts at local (33, -2, -2) and runs south
                    // for 6 blocks, inside the air filled above.
                    n.mines.add(new MineSegment(f2.toWorld(30 + 3 * (i % 3), -2, -10 + 8 * (i / 3)),
                            f2.toWorld(Direction.SOUTH), 6, 0));
                }
                n.minesDone = n.mines.size();
                final int size = n.mines.size();
                int misses = 0;
                helper.m_246336_(MineSurveyor.extending(n), "No gallery wanted");

                // Survey until a gallery is planned; each dead branch costs a miss.
                boolean planned = false;
                // A dead branch is met at most once per segment, so size + 1 surveys are enough to
                // reach a branch that fits. A longer run means the survey keeps choosing the same
                // dead branch.
                for (int s = 0; s <= size && !planned; s++) {
                    // The retry time is cleared before each survey, so the delay after a miss does
                    // not turn the next survey into a no-op.
                    n.mineRetryAt = 0L;
                    planned = MineSurveyor.survey(level, n, layout);
                    misses += planned ? 0 : 1;
                }
                helper.m_246336_(planned,
                        "No gallery after " + misses + " surveys: the same dead branch every time (" + size
                                + " segments)");
                final MineSegment gallery = n.mines.get(size);
                helper.m_246336_(misses >= 1 && branch.contains(gallery),
                        "The gallery should branch off the planned segment after a dead branch: " + gallery
                                + " after " + misses + " misses, branches " + branch);
                helper.m_246336_(n.mineMiss == 0, "The misses were not reset: " + n.mineMiss);
            } finally {
                MineSurveyor.testIgnoreLoadedStructures = false;
                filled.forEach(b -> NestTestKit.fill(level, b, Blocks.f_50069_.m_49966_()));
            }
            helper.m_177412_();
        });
    }

    // ─── Bench: the forge over 30 days, and how rare its diamond pieces stay ─────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_diamond_month", m_177042_ = 300)
    public static void diamondsStayRare(final GameTestHelper helper) {
        setup(helper);
        forgeOn();
        whenLoaded(helper, () -> {
            final long g = 9_000_000L;
            final long day = 400L;
            final NestBank bank = new NestBank();
            final Nest n = ForgeTestKit.dataNest(9_710, 4, g, day);
            n.virtual.put("zenrovel:blacksmith#-", 1);
            crowd(n);
            for (int i = 0; i < 20; i++) {
                bank.sleepers.add(ForgeTestKit.sleeper(helper, n, EntityType.f_20501_, Job.GUARD, null));
            }
            ForgeTestKit.pending(bank, Blocks.f_50322_);
            final SimEnv env = ForgeTestKit.quiet(helper, bank);

            int made = 0;
            int peak = 0;
            int lost = 0;
            for (int k = 1; k <= 30; k++) {
                // Two diamonds and at least 10 coal each night mean that only the forge's own
                // limits keep the number of pieces down.
                bank.forge.diamond += 2;                              // two diamonds every night
                bank.forge.coal = Math.max(bank.forge.coal, 10);      // at least 10 coal
                ForgeTestKit.night(n, env, g, day, k);
                // A piece counts as made only when the forge's diamond day equals this night's
                // day.
                made += n.forge.diamondDay == day + k ? 1 : 0;
                final int now = ForgeTestKit.diamonds(bank);
                peak = Math.max(peak, now);
                // Never more than two diamond pieces in the nest at once.
                helper.m_246336_(now <= 2,
                        "Day " + k + ": " + now + " diamond pieces in the nest: " + ForgeTestKit.gear(bank));
                // At two, one sleeper loses a diamond piece.
                if (now >= 2) {
                    for (final NestBank.Sleeper s : bank.sleepers) {
                        if (loseDiamond(s)) {
                            lost++;
                            break;
                        }
                    }
                }
            }
            helper.m_246336_(made >= 1 && made <= 5,
                    "Diamond pieces made in 30 days: " + made + " (at most 5)");
            ZenroVel.LOGGER.info("[bench] diamonds over 30 days: {} made, {} lost, at most {} in the nest at once", made, lost, peak);
            helper.m_177412_();
        });
    }

    // Takes the first diamond piece off the sleeper and refreshes its kind.
    private static boolean loseDiamond(final NestBank.Sleeper s) {
        for (final EquipmentSlot slot : EquipmentSlot.values()) {
            final ItemStack piece = SleeperGear.get(s.nbt, slot);
            // Rank 4 is treated as diamond here. The sleeper's kind is worked out again from its
            // saved data so that it matches the gear with the piece removed.
            if (!piece.m_41619_() && ForgePlanner.rank(piece) == 4) {
                SleeperGear.set(s.nbt, slot, net.minecraft.world.item.ItemStack.f_41583_, 0.085F);
                s.kind = ResidentKind.ofSaved(s.nbt, s.job);
                return true;
            }
        }
        return false;
    }
}
