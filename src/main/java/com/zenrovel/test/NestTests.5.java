package com.zenrovel.test;

import com.zenrovel.ZenroVel;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.MineSurveyor;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.MineKit;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.nest.plan.RoomType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests {

    /** -- far nests grow on paper and never load a chunk -- */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_no_chunk_loading", m_177042_ = 600)
    public static void nestsNeverLoadChunks(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        // This count is the baseline. The final check allows the number to fall but never to rise
        // above it.
        int before = level.m_7726_().m_8482_();

        // Far-away nests grown on paper must not load their chunks.
        List<Nest> far = new ArrayList<>();
        Direction[] facings = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        for (int i = 0; i < 16; i++) {
            int sx = (i & 1) == 0 ? +1 : -1;
            int sz = (i & 2) == 0 ? +1 : -1;
            // Mirrors the sixteen gates into the four quadrants using bits 0 and 1 of i, and
            // pushes each group of four 200 blocks further out in x and 100 in z. For example, i =
            // 5 gives (-10200, 64, 10100), so no two gates share a chunk.
            BlockPos gate = new BlockPos(sx * (10_000 + 200 * (i / 4)), 64, sz * (10_000 + 100 * (i / 4)));
            // Each nest gets its own seed (42 + i), so the sixteen plans differ and paper growth
            // is exercised on varied layouts.
            Nest n = NestManager.found(level, MiniPlan.at(gate, facings[i % 4], 42L + i), FoundReason.TEST);
            NestManager.grow(level, n, 20);
            far.add(n);
        }

        // A far nest forced WARM must still not be materialised, mined or judged.
        Nest warm = NestManager.found(level, MiniPlan.at(new BlockPos(-12_000, 64, 12_000), Direction.NORTH, 7L), FoundReason.TEST);
        // Planned through stage 4, with credits for mining and a forced WARM state: everything
        // that would normally trigger building, mining and judging. Only distance should hold it
        // back.
        NestTestKit.plannedTo(warm, 4);
        warm.mineCredits = 210;
        NestTestKit.forceTemp(warm, NestTemp.WARM);

        // A one-slot array, because the value is set in one sequence step and read in a later one,
        // and a lambda can only capture effectively final locals.
        NestTestKit.Straddle[] straddle = {null};
        h.m_177425_()
            .m_177544_(40)
            .m_177562_(() -> straddle[0] = NestTestKit.straddle(h))
            .m_177544_(360)
            .m_177562_(() -> {
                NestTestKit.Straddle edge = straddle[0];
                int after = level.m_7726_().m_8482_();
                h.m_246336_(after <= before, "Chunks were loaded: " + before + " -> " + after);
                h.m_246336_(warm.temp == NestTemp.WARM && Arrays.stream(warm.unitPlaced).allMatch(p -> p == 0)
                        && warm.mines.isEmpty() && !warm.heartPlaced && warm.isAlive(),
                    "The far WARM nest was materialised, mined or judged: " + Arrays.toString(warm.unitPlaced));
                // The edge case needs an unloaded chunk beside the arena. Without one it is only
                // logged, so the test still passes.
                if (edge != null) {                       // skipped only if the arena has no unloaded chunk next to it
                    String what = edge.check();
                    // Restores before asserting, so a failed check does not leave the arena edge
                    // changed for later tests.
                    edge.restore();
                    h.m_246336_(what == null, what);
                } else {
                    ZenroVel.LOGGER.info("nestsNeverLoadChunks: no unloaded chunk next to the arena; the edge case was not tried");
                }
                for (Nest n : far) {
                    BlockPos gate = n.gate();
                    // Shifting by 4 turns block x and z into chunk coordinates. A non-null result
                    // here means the gate's chunk was loaded.
                    h.m_246336_(level.m_7726_().m_7131_(gate.m_123341_() >> 4, gate.m_123343_() >> 4) == null,
                        "A far nest's gate chunk is loaded: " + gate);
                    h.m_246336_(n.temp == NestTemp.COLD && Arrays.stream(n.unitPlaced).allMatch(p -> p == 0)
                            && n.mines.isEmpty(),
                        "A far nest was materialised or mined: " + Arrays.toString(n.unitPlaced));
                    // The growth must still have happened. Without this check, a nest that never
                    // grew would pass the no-chunk checks trivially.
                    h.m_246336_(n.planned > 0, "A far nest did not grow on paper");
                }
            })
            .m_177543_();
    }

    /**
     * A nest saved under other stage ends keeps its progress: Planned is scaled stage by
     * stage, every unit is reset, and replaying the already built plan changes no block.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_migrate", m_177042_ = 300)
    public static void layoutVersionMigrationReplays(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestTestKit.foundMini(h, 4);
        NestLayout layout = NestManager.layout(n);
        int[] s = layout.stageEnd();
        h.m_246336_(NestTestKit.allUnits(n, 0, layout.units().size(), (byte) 2) && n.heartFrom == null,
            "The MINI is not built through stage 4");

        // 1) Planned is scaled stage by stage from the old stage ends to the new ones
        int[] old = {2 * s[0], 2 * s[1], 2 * s[2], 2 * s[3]};
        // Midpoint of the old stage-2 span. Scaled, it must land within one block of the midpoint
        // of the new span, because the integer halving can round differently on each side.
        int mid = old[1] + (old[2] - old[1]) / 2;
        h.m_246336_(Math.abs(NestManager.scale(mid, old, s) - (s[1] + (s[2] - s[1]) / 2)) <= 1
                && NestManager.scale(old[3], old, s) == s[3] && NestManager.scale(0, old, s) == 0,
            "Planned is not scaled stage by stage: " + NestManager.scale(mid, old, s));

        // 2) a nest that still carries the old stage ends
        n.stageEnd = old.clone();
        n.planned = old[3];
        // Clearing the checked plan makes the next layout call re-examine the stored stage ends,
        // which is what triggers the migration.
        n.checkedPlan = null;
        NestManager.layout(n);
        h.m_246336_(n.planned == s[3] && Arrays.equals(n.stageEnd, s)
                && Arrays.stream(n.unitPlaced).allMatch(p -> p == 0),
            "The migration did not scale Planned and reset the units: " + n.planned + " " + Arrays.toString(n.unitPlaced));

        // 3) replaying the already built units changes, skips and flags nothing
        int changed = NestMaterializer.flush(level, n, true);
        int skips = 0, hazards = 0;
        for (int u = 0; u < n.unitSkips.length; u++) {
            skips += n.unitSkips[u];
            hazards += n.unitHazards[u];
        }
        h.m_246336_(changed == 0 && skips == 0 && hazards == 0
                && NestTestKit.allUnits(n, 0, layout.units().size(), (byte) 2),
            "Replaying the built MINI changed " + changed + " blocks (" + skips + " skips, " + hazards + " hazards)");
        h.m_177412_();
    }

    /** -- mine segments are planned only into loaded rock -- */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_mines_plan", m_177042_ = 300)
    public static void minesArePlannedOnlyInLoadedRock(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        BlockPos origin = h.m_177449_(new BlockPos(4, 40, 12));
        LocalFrame frame = LocalFrame.of(origin, Direction.EAST);
        BoundingBox rock = frame.toWorld(new BoundingBox(-8, -8, -14, 24, 8, 14));
        NestTestKit.fill(level, rock, Blocks.f_50069_.m_49966_());
        // Must be cleared in the finally block, or later tests would survey with loaded structures
        // ignored.
        MineSurveyor.testIgnoreLoadedStructures = true;
        try {
            Nest n = NestManager.found(level, MiniPlan.at(origin, Direction.EAST, 42L), FoundReason.TEST);
            NestTestKit.plannedTo(n, 3);
            NestMaterializer.flush(level, n, true);
            NestLayout layout = NestManager.layout(n);
            n.mineCredits = 140;
            h.m_246336_(MineSurveyor.survey(level, n, layout) && n.mines.size() == 1 && n.minesDone == 1,
                "No mine segment was planned into the stone: " + n.mines + " (retry at " + n.mineRetryAt + ")");
            MineSegment first = n.mines.get(0);
            h.m_246336_(first.dir() == layout.anchors().mineDir && first.len() >= 6 && first.len() <= 12,
                "The first segment should go straight on from the mine head: " + first);
            for (BlockPos cell : MineKit.cells(first)) {
                // Shrinking the rock box by one keeps a shell of stone around every cell, so the
                // segment never opens onto the box's faces.
                h.m_246336_(rock.m_191961_(-1).m_71051_(cell), "The segment leaves the stone: " + cell);
            }

            // lava ahead of the first segment's end must make the next segment turn
            BlockPos lava = MineKit.end(first).m_5484_(first.dir(), 3).m_7494_();
            level.m_7731_(lava, Blocks.f_49991_.m_49966_(), 2);
            h.m_246336_(MineSurveyor.survey(level, n, layout) && n.mines.size() == 2
                    && n.mines.get(1).dir() != first.dir(),
                "With lava ahead the next segment should turn: " + n.mines);

            // flushing digs the planned segment
            NestMaterializer.flush(level, n, true);
            int main = layout.units().size();
            // Mine segments are appended after the main units. Two were planned, giving main + 2,
            // and the first of them, at index main, must be built (state 2).
            h.m_246336_(n.unitPlaced.length == main + 2 && n.unitState[main] == 2
                    && level.m_8055_(first.from()).m_60795_(),
                "The planned segment was not dug: " + Arrays.toString(n.unitState));

            // a far nest in unloaded terrain plans no segment
            Nest far = NestManager.found(level, MiniPlan.at(new BlockPos(20_000, 64, 20_000), Direction.EAST, 7L), FoundReason.TEST);
            NestTestKit.plannedTo(far, 3);
            far.mineCredits = 140;
            // Unloaded terrain must fail the survey and leave the mine list empty. Either one
            // happening counts as a failure.
            h.m_277053_(MineSurveyor.survey(level, far, NestManager.layout(far)) || !far.mines.isEmpty(),
                "A segment was planned for a far nest");
        } finally {
            MineSurveyor.testIgnoreLoadedStructures = false;
            // Refills the rock so the dug segment and the lava do not carry over into the next
            // test run in this arena.
            NestTestKit.fill(level, rock, Blocks.f_50069_.m_49966_());
        }
        h.m_177412_();
    }

    /** -- gravel and sand over the hall's ceiling are dug out and shored up instead of falling in -- */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_gravel_ceiling", m_177042_ = 400)
    public static void looseGroundThroughTheCeilingIsShoredUp(GameTestHelper h) {
        setup(h);
        // The site is set up only once its chunks are loaded, otherwise the placed gravel and sand
        // could be lost.
        whenLoaded(h, () -> {
            NestTestKit.stoneSite(h);
            ServerLevel level = h.m_177100_();
            Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
            // COLD while the loose blocks are placed, so the nest does not start building before
            // they are in position.
            NestTestKit.forceTemp(n, NestTemp.COLD);
            // two gravel columns over the hall's ceiling
            for (int y = 2; y <= 4; y++) {
                level.m_7731_(NestTestKit.mini(h, -2, y, 7), Blocks.f_49994_.m_49966_(), 3);
                level.m_7731_(NestTestKit.mini(h, -1, y, 7), Blocks.f_49994_.m_49966_(), 3);
            }
            // two sand columns over the hall's front
            for (int y = 3; y <= 5; y++) {
                level.m_7731_(NestTestKit.mini(h, 0, y, 2), Blocks.f_49992_.m_49966_(), 3);
                level.m_7731_(NestTestKit.mini(h, 1, y, 2), Blocks.f_49992_.m_49966_(), 3);
            }
            NestTestKit.plannedTo(n, 1);
            NestTestKit.forceTemp(n, NestTemp.WARM);
            NestLayout layout = NestManager.layout(n);
            int hall = layout.roomUnit(RoomType.GATE_HALL);
            int shrine = layout.roomUnit(RoomType.SHRINE);
            int units = (int) layout.units().stream().filter(u -> u.stage() == 1).count();
            boolean[] fell = {false};
            BoundingBox arena = NestTestKit.arena(h);
            // Checked on every tick over the arena grown by 4 blocks. Any falling block seen at
            // any moment marks a failure, even if it has settled by the end.
            h.m_177423_(() -> fell[0] |= !level.m_45976_(FallingBlockEntity.class, AABB.m_82321_(arena).m_82400_(4.0)).isEmpty());
            h.m_177425_()
                .m_177552_(() -> h.m_246336_(NestTestKit.allUnits(n, 0, units, (byte) 2, (byte) 3) || n.dissolved,
                    "Stage 1 is not built yet: " + Arrays.toString(n.unitState)))
                .m_177562_(() -> {
                    h.m_277053_(fell[0], "Gravel or sand fell into the hall");
                    h.m_246336_(n.unitState[hall] == 2 && n.unitHazards[hall] == 0
                            && n.unitState[shrine] == 2 && n.heartPlaced,
                        "Loose ground over the ceiling blocked the hall: " + Arrays.toString(n.unitState)
                            + ", hazards " + n.unitHazards[hall]);
                    for (int x : new int[]{ -2, -1 }) {
                        // Expected result: the two lower gravel blocks are dug out to air, and the
                        // top one is replaced with cobblestone to hold up the ground above.
                        h.m_246336_(level.m_8055_(NestTestKit.mini(h, x, 2, 7)).m_60795_()
                                && level.m_8055_(NestTestKit.mini(h, x, 3, 7)).m_60795_()
                                && level.m_8055_(NestTestKit.mini(h, x, 4, 7)).m_60713_(Blocks.f_50652_),
                            "The gravel column at x " + x + " was not dug out and shored up: "
                                + level.m_8055_(NestTestKit.mini(h, x, 4, 7)));
                    }
                    // the sand over the front is dug out below, shored up with cobblestone, and left above
                    for (int x : new int[]{ 0, 1 }) {
                        h.m_246336_(level.m_8055_(NestTestKit.mini(h, x, 3, 2)).m_60795_()
                                && level.m_8055_(NestTestKit.mini(h, x, 4, 2)).m_60713_(Blocks.f_50652_)
                                && level.m_8055_(NestTestKit.mini(h, x, 5, 2)).m_60713_(Blocks.f_49992_),
                            "The sand over the hall's front at x " + x + " was not shored up: "
                                + level.m_8055_(NestTestKit.mini(h, x, 4, 2)));
                    }
                })
                .m_177543_();
        });
    }

    /** -- a chest in the hall keeps the heart from ever being placed: the nest dissolves without a ruin -- */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_shrine_blocked", m_177042_ = 300)
    public static void aNestThatCanNeverGetItsHeartDissolves(GameTestHelper h) {
        setup(h);
        NestTestKit.stoneSite(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        // Kept COLD while the chest is placed, so building cannot start before the obstacle is in
        // place.
        NestTestKit.forceTemp(n, NestTemp.COLD);
        BlockPos chest = NestTestKit.mini(h, 0, 0, 5);
        level.m_7731_(chest, Blocks.f_50087_.m_49966_(), 3);

        NestTestKit.plannedTo(n, 1);
        // Planning alone makes the nest ACTIVE. The heart only comes later, with building, so this
        // checks the starting point.
        h.m_246336_(n.state == NestState.ACTIVE && !n.heartPlaced,
            "The nest should be ACTIVE on paper, its heart not yet placed");
        NestTestKit.forceTemp(n, NestTemp.WARM);
        NestLayout layout = NestManager.layout(n);
        int hall = layout.roomUnit(RoomType.GATE_HALL);
        // Captured by id because the nest is expected to be removed. The wait ends when the lookup
        // returns null.
        int id = n.id;
        h.m_177425_()
            .m_177552_(() -> h.m_246336_(NestManager.byId(level, id) == null,
                "The nest with a blocked shrine is still there: " + n.state + " " + Arrays.toString(n.unitState)))
            .m_177562_(() -> {
                h.m_246336_(n.unitState[hall] == 3,
                    "The hall with the chest in it is not BLOCKED: " + Arrays.toString(n.unitState));
                for (BuildUnit u : layout.units()) {
                    if (u.parent() == hall) {
                        // Units built off a blocked unit must be blocked too, since they can never
                        // be reached.
                        h.m_246336_(n.unitState[u.index()] == 3,
                            "A unit that hangs off the hall is not BLOCKED: " + u);
                    }
                }
                // A nest that never placed its heart dissolves without leaving a ruin, unlike the
                // abandonment in the heart-spot test.
                h.m_246336_(n.dissolved && NestManager.data(level).ruins.isEmpty(),
                    "A nest that never had a heart left a ruin");
                h.m_246336_(level.m_8055_(chest).m_60713_(Blocks.f_50087_)
                        && NestTestKit.activeHearts(level, NestTestKit.arena(h)) == 0,
                    "The player's chest is gone, or a heart was placed");
            })
            .m_177543_();
    }

    /**
     * -- a block on the heart's spot kills the nest --
     * The heart can never be placed, so validating it abandons the nest with a MISSING
     * ruin, and the block on the spot stays.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_heart_spot", m_177042_ = 300)
    public static void somebodysBlockOnTheHeartsSpotKillsTheNest(GameTestHelper h) {
        setup(h);
        NestTestKit.stoneSite(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        NestTestKit.forceTemp(n, NestTemp.COLD);
        BlockPos spot = NestTestKit.mini(h, -1, 1, 9);
        level.m_7731_(spot, Blocks.f_50652_.m_49966_(), 3);

        NestTestKit.plannedTo(n, 1);
        NestTestKit.forceTemp(n, NestTemp.WARM);
        int shrine = NestManager.layout(n).roomUnit(RoomType.SHRINE);
        h.m_177425_()
            .m_177552_(() -> h.m_246336_(n.unitState[shrine] == 2,
                "The shrine is not built yet: " + Arrays.toString(n.unitState)))
            .m_177562_(() -> {
                h.m_246336_(n.state == NestState.ACTIVE && !n.heartPlaced, "The heart was placed over the cobblestone");
                // Called directly, because the shrine is built but the heart spot is occupied.
                // Abandonment must record cause MISSING and exactly one ruin.
                NestManager.validateHeart(level, n);
                h.m_246336_(n.state == NestState.ABANDONED && n.cause == AbandonCause.MISSING
                        && NestManager.data(level).ruins.size() == 1,
                    "A nest whose heart can never be placed should be abandoned (MISSING): "
                        + n.state + " " + n.cause);
                h.m_246336_(level.m_8055_(spot).m_60713_(Blocks.f_50652_), "The player's cobblestone is gone");
            })
            .m_177543_();
    }

    /** -- worked stone is not natural rock, and the nest does not dig it out -- */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_crafted", m_177042_ = 300)
    public static void craftedStoneIsNotRock(GameTestHelper h) {
        setup(h);
        NestTestKit.stoneSite(h);
        ServerLevel level = h.m_177100_();
        // worked stone is neither natural nor classified as rock
        for (Block made : new Block[]{ Blocks.f_50387_, Blocks.f_50281_, Blocks.f_50175_, Blocks.f_152555_,
                Blocks.f_50064_, Blocks.f_50063_, Blocks.f_50471_, Blocks.f_50396_, Blocks.f_50395_, Blocks.f_50473_,
                Blocks.f_50652_, Blocks.f_50222_ }) {
            BlockState state = made.m_49966_();
            // Class 5 is what RockGrid returns for worked stone. The position passed is a fixed
            // one, since only the block state is being judged.
            h.m_246336_(!OpSafety.natural(level, BlockPos.f_121853_, state)
                    && RockGrid.classify(state, false) == 5,
                "Worked stone counts as natural rock: " + made);
        }
        // ...while natural rock stays natural
        for (Block rock : new Block[]{ Blocks.f_50069_, Blocks.f_50334_, Blocks.f_50228_, Blocks.f_50122_,
                Blocks.f_152550_, Blocks.f_152496_, Blocks.f_50062_, Blocks.f_50394_, Blocks.f_49994_, Blocks.f_49992_,
                Blocks.f_50493_ }) {
            h.m_246336_(OpSafety.natural(level, BlockPos.f_121853_, rock.m_49966_()),
                "Natural rock is not natural: " + rock);
        }
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        NestTestKit.forceTemp(n, NestTemp.COLD);
        // Three worked blocks inside the hall's volume. Whether the hall ends built or blocked,
        // they must survive untouched.
        BlockPos a = NestTestKit.mini(h, 0, 1, 5);
        BlockPos b = NestTestKit.mini(h, 1, 1, 5);
        BlockPos c = NestTestKit.mini(h, -1, 1, 5);
        level.m_7731_(a, Blocks.f_50387_.m_49966_(), 3);
        level.m_7731_(b, Blocks.f_50471_.m_49966_(), 3);
        level.m_7731_(c, Blocks.f_152555_.m_49966_(), 3);

        NestTestKit.plannedTo(n, 1);
        NestTestKit.forceTemp(n, NestTemp.WARM);
        int hall = NestManager.layout(n).roomUnit(RoomType.GATE_HALL);
        h.m_177425_()
            .m_177552_(() -> h.m_246336_(n.unitState[hall] == 2
                    || n.unitState[hall] == 3, "The hall is not built yet"))
            .m_177562_(() -> h.m_246336_(level.m_8055_(a).m_60713_(Blocks.f_50387_)
                    && level.m_8055_(b).m_60713_(Blocks.f_50471_)
                    && level.m_8055_(c).m_60713_(Blocks.f_152555_),
                "The nest dug out a player's worked stone"))
            .m_177543_();
    }

    /** -- air pockets where the gate's seals go are filled with its pillar blocks, not skipped -- */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_line_seal", m_177042_ = 300)
    public static void masonryGoesOverTheNestsOwnSeals(GameTestHelper h) {
        setup(h);
        NestTestKit.stoneSite(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        NestTestKit.forceTemp(n, NestTemp.COLD);
        List<BlockPos> pockets = new ArrayList<>();
        // Air is cut where the gate's seals sit on both sides. The gate must fill these with its
        // pillar blocks and record no skips.
        for (int y = 0; y <= 2; y++) pockets.add(NestTestKit.mini(h, -2, y, 0));
        pockets.add(NestTestKit.mini(h, 2, 0, 0));
        pockets.add(NestTestKit.mini(h, 2, 1, 0));
        pockets.forEach(p -> level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3));

        NestTestKit.plannedTo(n, 1);
        NestTestKit.forceTemp(n, NestTemp.WARM);
        NestLayout layout = NestManager.layout(n);
        int gate = layout.roomUnit(RoomType.GATE);
        int units = (int) layout.units().stream().filter(u -> u.stage() == 1).count();
        h.m_177425_()
            .m_177552_(() -> h.m_246336_(NestTestKit.allUnits(n, 0, units, (byte) 2, (byte) 3) || n.dissolved,
                "Stage 1 is not built yet: " + Arrays.toString(n.unitState)))
            .m_177562_(() -> {
                h.m_246336_(n.unitSkips[gate] == 0 && n.unitState[gate] == 2 && n.heartPlaced,
                    "The gate skipped its own seals: " + n.unitSkips[gate] + " skips, "
                        + Arrays.toString(n.unitState));
                for (BlockPos p : pockets) {
                    h.m_246336_(level.m_8055_(p).m_60713_(Blocks.f_50222_),
                        "A pillar block did not go over the seal: " + level.m_8055_(p));
                }
            })
            .m_177543_();
    }

}
