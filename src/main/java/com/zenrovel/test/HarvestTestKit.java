package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.MineKit;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.nest.farm.FarmSurveyor;
import com.zenrovel.nest.farm.Garden;
import com.zenrovel.nest.farm.MushroomFarm;
import com.zenrovel.nest.farm.TimberProps;
import com.zenrovel.nest.farm.WildTrees;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.registry.ModTags;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Shared fixtures for the harvest test suites: the garden pad and its nest, the lumber grove, and the
 *  timber-prop mine. */
final class HarvestTestKit {

    private HarvestTestKit() { }

    /** Resets the farm test config and clears the harvest switch. */
    static void on() {
        FarmTestKit.on();
        SZConfig.testHarvest = null;
    }

    /** The garden pad's bounds in sim coordinates. */
    static final int PAD_X0 = -2;
    static final int PAD_X1 = 14;
    static final int PAD_Z0 = 3;
    static final int PAD_Z1 = 13;

    /** A mushroom farm record placed under the nest without a real survey, carrying the given state and
     *  "Seen" stamp.
     *  @param seen the value stored under "Seen"
     *  @param state the record's state
     *  @returns the added record */
    static Extra paperFarm(Nest n, int seen, byte state) {
        // The record's room sits 20 blocks under the plan origin, out of the way of the nest's own
        // build, since no survey places it.
        Extra e = FarmSurveyor.record("mushroom",
            new StudySurveyor.Candidate(n.plan.origin().m_7918_(0, -20, 0),
                net.minecraft.core.Direction.SOUTH, -1));

        e.state = state;
        // The stamp is stored as a byte, so a seen value above 127 or below -128 wraps.
        e.room.m_128344_("Seen", (byte)seen);

        NestExtras.add(n, e);

        return e;
    }

    /** The current day number (day time / 24000).
     *  @returns the current day */
    static long today(ServerLevel level) {
        // Day time keeps counting across days, so dividing by 24000 gives the day number; for
        // example day time 50000 is day 2.
        return level.m_7654_().m_129783_().m_46468_() / 24000L;
    }

    /** The first tick at or after [from] that falls on the nest's step (offset 50 of every 100, shifted by the
     *  nest id) and whose {@link MushroomFarm#countDue} matches [wantDue].
     *  @param from the first tick to test
     *  @param wantDue the value countDue must return
     *  @returns the tick */
    static long step(Nest n, long from, boolean wantDue) {
        long t = from;

        // A nest steps only on ticks where (t + id) mod 100 is 50, so from a tick the wanted step
        // is at most 99 ticks away when countDue agrees; if countDue never returns wantDue on a
        // step tick this loop does not end.
        while(!(Math.floorMod(t + n.id, 100L) == 50L
                && MushroomFarm.countDue(n, t) == wantDue)) {
            t++;
        }

        return t;
    }

    /** The world cell of a record-local position.
     *  @param local the position relative to the record
     *  @returns the cell */
    static BlockPos cell(Extra e, BlockPos local) {
        return FarmTestKit.cell(e, local.m_123341_(), local.m_123342_(), local.m_123343_());
    }

    // ----- THE GARDEN --------------------------------------

    /** The garden sim's config: the harvest and crow test config, no village chunks, and the garden not cold. */
    static void gardenOn() {
        on();

        CrowTestKit.on();
        SZConfig.testCrowVillageChunks = new java.util.HashSet<>();
        SZConfig.testGardenCold = false;
    }

    /** The crow sky with a two-layer floor: the pad area gets a different top block from the ground around it.
     *  @returns the sky with the floor laid */
    static CrowTestKit.Sky gardenSky(GameTestHelper h) {
        CrowTestKit.Sky sky = CrowTestKit.sky(h);

        // The floor spans sim -6 to 22 on both axes, wider than the pad (x -2 to 14, z 3 to 13) so
        // the ground around the pad has the other top block.
        for(int x = -6; x <= 22; x++) for(int z = -6; z <= 22; z++) {
            boolean plot = x >= PAD_X0 && x <= PAD_X1 && z >= PAD_Z0 && z <= PAD_Z1;

            sky.set(x, 1, z, net.minecraft.world.level.block.Blocks.f_50493_.m_49966_());
            sky.set(x, 2, z, (plot ? net.minecraft.world.level.block.Blocks.f_50440_
                                   : net.minecraft.world.level.block.Blocks.f_50141_).m_49966_());
        }

        return sky;
    }

    /** A claim box covering the sky's floor area from y -9 to 15. */
    static BoundingBox skyClaim(CrowTestKit.Sky sky) {
        // The box reaches 9 below the floor and 15 above it so the claim holds everything the
        // tests place on the sky.
        return BoundingBox.m_162375_(sky.at(-6, -9, -6), sky.at(22, 15, 22));
    }

    /** The garden's centre in sim coordinates. */
    static BlockPos mid(CrowTestKit.Sky sky) {
        return sky.at(10, 2, 8);
    }

    /** An active stage-3 nest with its crow tree surveyed beside the garden.
     *  @param grow true grows the tree and checks that it finished */
    static Nest gardenNest(GameTestHelper h, CrowTestKit.Sky sky, NestTemp temp, boolean grow) {
        return gardenNest(h, sky, temp, grow, null);
    }

    /** As above, over an explicit [claim] when it is not null. */
    static Nest gardenNest(GameTestHelper h, CrowTestKit.Sky sky, NestTemp temp, boolean grow,
                           @Nullable BoundingBox claim) {
        ServerLevel level = h.m_177100_();

        // The tree and garden spots are fixed through the test config so the survey finds them at
        // known cells instead of searching.
        SZConfig.testCrowTreeAt = sky.at(2, 3, 8);
        SZConfig.testGardenAt = mid(sky);

        BlockPos gate = sky.at(-4, 3, 8);
        Nest n = NestManager.found(level,
            claim != null ? NestTestKit.dataPlan(gate, net.minecraft.core.Direction.EAST, claim)
                          : NestTestKit.dataPlan(gate, net.minecraft.core.Direction.EAST, 24),
            FoundReason.TEST);

        n.state = NestState.ACTIVE;
        n.stage = 3;
        NestTestKit.forceTemp(n, temp);
        NestManager.layout(n);

        // Surveying with Long.MAX_VALUE gives it all the time it needs; a failed fit also names
        // the last misfit so the test reports why.
        if(!CrowTree.survey(level, n, Long.MAX_VALUE) || n.crows.tree.pos == null) {
            throw new GameTestAssertException("The tree's spot does not fit: " + CrowTree.lastMisfit);
        }

        if(grow) {
            // Forty grow calls are expected to finish the tree; the check after fails the test if
            // they do not.
            CrowTestKit.grow(h, n, 40);

            if(!n.crows.tree.complete) {
                throw new GameTestAssertException("The tree did not grow");
            }
        }

        return n;
    }

    /** Places all 17 garden cells around [mid] and records the garden as fully placed and seen, harvested today.
     *  @param ripen a bit mask of cells whose crops are placed at their max age */
    static void plant(GameTestHelper h, Nest n, BlockPos mid, int ripen) {
        ServerLevel level = h.m_177100_();

        for(int bit = 0; bit < 17; bit++) {
            BlockState s = Garden.state(bit);

            // Only crop cells can ripen; a set bit on a non-crop cell leaves the cell's normal
            // state.
            if((ripen & (1 << bit)) != 0 && s.m_60734_() instanceof CropBlock crop) {
                s = crop.m_52289_(crop.m_7419_());
            }

            // Flag 2 sends the change to clients without block updates, so neighbours do not react
            // while the garden is laid.
            level.m_7731_(Garden.cell(mid, bit), s, 2);
        }

        n.garden.pos = mid;
        // 131071 is 2^17 - 1, one bit for each of the 17 cells.
        n.garden.placed = 131071;                                   // all 17 bits
        n.garden.skipped = 0;
        n.garden.seen = 131071;
        // Stamping the harvest as today keeps the garden from counting as due for harvest at once.
        n.garden.harvest = today(level);
    }

    /** The number of ripe crops among garden cells 9 to 16. */
    static int ripe(GameTestHelper h, BlockPos mid) {
        int n = 0;

        // Only cells 9 to 16 are counted, so ripe crops among cells 0 to 8 do not change the
        // result.
        for(int bit = 9; bit < 17; bit++) {
            BlockState s = h.m_177100_().m_8055_(Garden.cell(mid, bit));

            if(s.m_60734_() instanceof CropBlock crop && crop.m_52307_(s)) {
                n++;
            }
        }

        return n;
    }

    /** Spawns a persistent zombie with a helmet at sim (x, z) and links it to the nest as a forager. */
    static Zombie resident(GameTestHelper h, CrowTestKit.Sky sky, Nest n, int x, int z) {
        Zombie z2 = net.minecraft.world.entity.EntityType.f_20501_.m_20615_(h.m_177100_());

        if(z2 == null) {
            throw new GameTestAssertException("No zombie was made");
        }

        net.minecraft.world.phys.Vec3 v = sky.stand(x + 0.5, 3, z + 0.5);

        z2.m_7678_(v.f_82479_, v.f_82480_, v.f_82481_, 0, 0);
        z2.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD,
            new ItemStack(net.minecraft.world.item.Items.f_42407_));
        // The zombie is made persistent so it does not despawn during the test.
        z2.m_21530_();
        h.m_177100_().m_7967_(z2);
        // The zombie must be in the level before it is linked, so the nest links a live entity.
        NestPopulation.link(h.m_177100_(), n, z2, Job.FORAGER, true);

        return z2;
    }

    // ----- THE FOREST --------------------------------------

    /** The lumber sim's config: the harvest test config, farm stability off, no village chunks. */
    static void lumberOn() {
        on();

        SZConfig.testFarmStable = false;
        SZConfig.testCrowVillageChunks = new java.util.HashSet<>();
    }

    /** The sim x and z columns whose crossings get a block at y=3 in {@link #lumberSky}. */
    static final int[] LIGHTS = { -4, 6, 16 };

    /** The lumber yard's sim position. */
    static final int MOUTH_X = 8;

    static final int MOUTH_Z = 8;

    /** The lumber radius the lumber tests use. */
    static final int SKY_RADIUS = 14;

    /** The crow sky with a uniform two-layer floor and a block at every {@link #LIGHTS} crossing. */
    static CrowTestKit.Sky lumberSky(GameTestHelper h) {
        CrowTestKit.Sky sky = CrowTestKit.sky(h);

        for(int x = -6; x <= 22; x++) for(int z = -6; z <= 22; z++) {
            sky.set(x, 1, z, net.minecraft.world.level.block.Blocks.f_50493_.m_49966_());
            sky.set(x, 2, z, net.minecraft.world.level.block.Blocks.f_50440_.m_49966_());
        }

        // Every pairing of LIGHTS values gets a block, so three values give nine blocks.
        for(int x : LIGHTS) for(int z : LIGHTS) {
            sky.set(x, 3, z, net.minecraft.world.level.block.Blocks.f_152480_.m_49966_());
        }

        return sky;
    }

    /** Builds a tree at sim (x, 3, z): a [log] trunk of [height] and a rounded three-layer canopy of [leaves]
     *  (distance 1) on top.
     *  @param persistent the leaves' persistent flag
     *  @returns the trunk's base (sim y=3) */
    static BlockPos tree(CrowTestKit.Sky sky, int x, int z, int height, Block log, Block leaves,
            boolean persistent) {
        for(int y = 3; y < 3 + height; y++) {
            sky.set(x, y, z, log.m_49966_());
        }

        // Distance 1 marks each leaf as next to a log, so non-persistent leaves do not decay on
        // the next tick.
        BlockState leaf = leaves.m_49966_().m_61124_(net.minecraft.world.level.block.LeavesBlock.f_54419_,
            persistent).m_61124_(net.minecraft.world.level.block.LeavesBlock.f_54418_, 1);
        int top = 3 + height;

        // The canopy covers the top two trunk layers and one layer above the trunk: radius 2 on
        // the lower two, radius 1 on the top.
        for(int y = top - 2; y <= top; y++) {
            int r = y == top ? 1 : 2;

            for(int dx = -r; dx <= r; dx++) for(int dz = -r; dz <= r; dz++) {
                if(Math.abs(dx) == r && Math.abs(dz) == r) {
                    continue;                                     // round the corners
                }

                if(dx == 0 && dz == 0 && y < top) {
                    continue;                                     // the core column stays log
                }

                sky.set(x + dx, y, z + dz, leaf);
            }
        }

        return sky.at(x, 3, z);
    }

    /** Counts the wild logs in the [height] blocks from [base] upward. */
    static int trunk(GameTestHelper h, BlockPos base, int height) {
        int logs = 0;

        for(int y = 0; y < height; y++) {
            // Only blocks in the wild-log tag count, so a log of another kind reads as missing.
            logs += h.m_177100_().m_8055_(base.m_6630_(y)).m_204336_(ModTags.WILD_LOGS) ? 1 : 0;
        }

        return logs;
    }

    /** An active stage-3 nest with a lumber yard at the mouth, and the test lumber radius set. */
    static Nest lumberNest(GameTestHelper h, CrowTestKit.Sky sky, NestTemp temp) {
        Nest n = NestManager.found(h.m_177100_(),
            NestTestKit.dataPlan(sky.at(-4, 3, 8), net.minecraft.core.Direction.EAST, 24),
            FoundReason.TEST);

        n.state = NestState.ACTIVE;
        n.stage = 3;
        NestTestKit.forceTemp(n, temp);
        NestManager.layout(n);

        Extra e = FarmSurveyor.record("lumber",
            new StudySurveyor.Candidate(sky.at(MOUTH_X, 3, MOUTH_Z), net.minecraft.core.Direction.NORTH, -1));

        e.state = 2;
        NestExtras.add(n, e);

        // The lumber radius is set after the nest is founded, so only the later scans use it.
        SZConfig.testLumberRadius = SKY_RADIUS;
        return n;
    }

    /** The nest's lumber yard record; fails the test when there is none. */
    static Extra yard(Nest n) {
        Extra e = NestExtras.of(n, "lumber");

        if(e == null) {
            throw new GameTestAssertException("The nest has no lumber yard");
        }

        return e;
    }

    /** Runs the wild tree scan until it reports a finished round, failing after 500 calls. */
    static void scanRound(GameTestHelper h, Nest n) {
        Extra e = yard(n);

        // Each scan call does one slice of the round and returns true when the round ends; 500
        // calls bound a round that never ends.
        for(int i = 0; i < 500; i++) {
            if(WildTrees.scan(h.m_177100_(), n, e, Long.MAX_VALUE)) {
                return;
            }
        }

        throw new GameTestAssertException("The scan round did not finish");
    }

    // ----- THE TIMBER PROPS --------------------------------------

    /** A lumber yard record placed under the nest without a real survey.
     *  @param n the nest
     *  @param state the record's state
     *  @param logs the value stored under "Logs"
     *  @param trees the values stored under "Trees"; nothing is stored when empty
     *  @returns the added record */
    static Extra paperYard(Nest n, byte state, int logs, long... trees) {
        Extra e = FarmSurveyor.record("lumber",
            new StudySurveyor.Candidate(n.plan.origin().m_7918_(0, -20, 0),
                net.minecraft.core.Direction.SOUTH, -1));

        e.state = state;
        e.room.m_128405_("Logs", logs);

        // With no trees, "Trees" is left out of the room rather than stored as an empty array.
        if(trees.length > 0) {
            e.room.m_128388_("Trees", trees);
        }

        NestExtras.add(n, e);
        return e;
    }

    /** The props sim: the nest, its layout, its lumber yard, two dug mine segments and the next one. */
    record PropsMine(Nest n, NestLayout layout, Extra yard, MineSegment a, MineSegment b, MineSegment next) { }

    /** Builds a nest in stone with two mine segments dug past the mine head and a lumber yard, failing the
     *  test when the mine head moves or the segments are not dug. */
    static PropsMine propsMine(GameTestHelper h) {
        ServerLevel level = h.m_177100_();

        // Mines are capped at 2 and not endless, so the nest does not add segments past the two
        // set up here.
        SZConfig.testMinesEndless = false;
        SZConfig.testMineCap = 2;
        // Loaded structures are ignored so the mine survey works in the bare test world.
        com.zenrovel.nest.MineSurveyor.testIgnoreLoadedStructures = true;

        BlockPos origin = h.m_177449_(new BlockPos(4, 40, 12));
        LocalFrame frame = LocalFrame.of(origin, net.minecraft.core.Direction.EAST);
        NestPlan mini = MiniPlan.at(origin, net.minecraft.core.Direction.EAST, 42);
        // The pure layout is worked out from the plan alone, before the nest exists, to get the
        // mine head and direction.
        NestLayout pure = NestLayout.generate(mini);
        BlockPos head = pure.anchors().mineHead;
        net.minecraft.core.Direction dir = pure.anchors().mineDir;
        // Each segment starts one step past the end of the last, so a, b and next run end to end
        // from the mine head.
        MineSegment a = new MineSegment(head.m_121945_(dir), dir, 12, 0);
        MineSegment b = new MineSegment(MineKit.end(a).m_121945_(dir), dir, 6, 0);
        MineSegment next = new MineSegment(MineKit.end(b).m_121945_(dir), dir, 6, 0);
        List<BlockPos> cells = new java.util.ArrayList<>(MineKit.cells(a));
        cells.addAll(MineKit.cells(b));
        cells.addAll(MineKit.cells(next));

        BoundingBox mines = BoundingBox.m_162378_(cells).orElseThrow();

        NestTestKit.fill(level, frame.toWorld(new BoundingBox(-8, -8, -14, 24, 8, 14)),
            net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());   // the ground around the nest
        // Stone is filled 6 blocks around the mine cells so the segments are dug into solid rock
        // on every side.
        NestTestKit.fill(level, mines.m_191961_(6), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());

        // The claim widens the mini plan's claim to take in the mines plus 4 blocks, so digging
        // and props there are inside the nest.
        BoundingBox claim = BoundingBox.m_162388_(List.of(mini.claim(), mines.m_191961_(4))).orElseThrow();

        // The plan copies the mini plan but with the wider claim and an empty tag.
        NestPlan plan = new NestPlan(mini.origin(), mini.facing(), mini.site(), mini.seed(), mini.layout(),
            mini.rooms(), mini.corridors(), claim, mini.structs(), mini.biome(), new CompoundTag());
        Nest n = NestManager.found(level, plan, FoundReason.TEST);

        NestTestKit.forceTemp(n, NestTemp.WARM);
        NestTestKit.plannedTo(n, 3);
        NestMaterializer.flush(level, n, true);
        // After the flush places the build, the virtual blocks are cleared so later steps work on
        // real blocks only.
        n.virtual.clear();

        NestLayout layout = NestManager.layout(n);
        // The segments were placed from the pure layout's mine head, so if the founded nest's head
        // differs they are not joined to the mine.
        if(!head.equals(layout.anchors().mineHead)) throw new GameTestAssertException("The mine head moved: "
            + layout.anchors().mineHead + " vs " + head);

        n.mines.add(a);
        n.mines.add(b);
        // minesDone is set to 2 so both added segments count as done.
        n.minesDone = 2;

        // The segment units follow the layout's own units, so the first segment is at index main
        // and the second at main + 1.
        int main = layout.units().size();
        n.ensureUnits(main + 2);
        NestMaterializer.flush(level, n, true);

        // State 2 is what a dug unit must show here; anything else fails the test.
        if(n.unitState[main] != 2 || n.unitState[main + 1] != 2) {
            throw new GameTestAssertException("The segments were not dug: " + n.unitState[main] + ", " + n.unitState[main + 1]);
        }

        // Items dropped while digging are cleared so they do not disturb the prop tests.
        NestTestKit.clearItems(h);

        Extra yard = FarmSurveyor.record("lumber",
            new StudySurveyor.Candidate(origin.m_7918_(0, -30, 0), net.minecraft.core.Direction.NORTH, -1));

        yard.state = 2;
        NestExtras.add(n, yard);

        return new PropsMine(n, layout, yard, a, b, next);
    }

    /** Ticks the timber props [steps] times. */
    static void propSteps(GameTestHelper h, PropsMine m, int steps) {
        for(int i = 0; i < steps; i++) {
            // Every call passes the same game time, since the level does not tick between calls.
            TimberProps.tick(h.m_177100_(), m.n(), m.layout(), h.m_177100_().m_46467_());
        }
    }

    /** Whether every cell of [seg]'s row-[row] frame is a wild log: the first six on the Y axis, the rest on
     *  the segment's cross axis. */
    static boolean framed(GameTestHelper h, MineSegment seg, int row) {
        List<BlockPos> cells = TimberProps.frame(seg, row);
        // The cross axis is the segment frame's local east turned to world axes.
        net.minecraft.core.Direction.Axis across = MineKit.frame(seg).toWorld(net.minecraft.core.Direction.EAST).m_122434_();

        for(int i = 0; i < cells.size(); i++) {
            BlockState s = h.m_177100_().m_8055_(cells.get(i));

            if(!s.m_204336_(ModTags.WILD_LOGS)
                    || s.m_61143_(net.minecraft.world.level.block.RotatedPillarBlock.f_55923_)
                        != (i < 6 ? net.minecraft.core.Direction.Axis.Y : across)) {
                return false;
            }
        }

        return true;
    }
}
