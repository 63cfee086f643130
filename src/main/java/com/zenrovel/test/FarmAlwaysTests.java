package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.MineSurveyor;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.OpResult;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.Op;
import com.zenrovel.nest.build.kits.GateKit;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.nest.farm.FarmSurveyor;
import com.zenrovel.nest.farm.Farmstead;
import com.zenrovel.nest.farm.Garden;
import com.zenrovel.nest.farm.LumberAlways;
import com.zenrovel.nest.farm.LumberYard;
import com.zenrovel.nest.farm.WildTrees;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.StudySurveyor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for gardens and woodyards that find a place on any land: a raised bed on a
 * slope, a plot on lived land, an underground garden room, a freestanding shed beside the
 * apron, saplings planted at night and felled, and the old behaviour with the switches off.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class FarmAlwaysTests {
    private static final String ARENA = "arena";

    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ForgeTestKit.clearPlaced();
    }

    private static void whenLoaded(GameTestHelper h, Runnable body) {
        ZenroVelTests.whenLoaded(h, body);
    }

    private static void alwaysOn() {
        HarvestTestKit.gardenOn();
        // SZConfig fields are static and outlive a single test. They are set here so that nothing
        // another test left behind carries over.
        SZConfig.testGardenAlways = null;
        SZConfig.testLumberPlants = -1;
        SZConfig.testLumberGrove = -1;
    }

    // ---------- gardens ----------

    /** The flat pad cut into the slope: its x and z bounds and the height of its grass. */
    private static final int PAD_X0 = 8;
    private static final int PAD_X1 = 17;
    private static final int PAD_Z0 = 8;
    private static final int PAD_Z1 = 16;
    private static final int PAD = 11;

    private static int slope(int x) {
        // At x = -6 the ground is at 2, and it rises one block for each two steps east. x = 8
        // gives 9 and x = 22 gives 16. The pad at height 11 is therefore cut into the slope on its
        // west side and raised above it on its east side.
        return 2 + Math.floorDiv(x - -6, 2);
    }

    /**
     * A grass slope rising one block every two towards the east, with a flat pad cut
     * into it.
     */
    private static CrowTestKit.Sky slopeSky(GameTestHelper h) {
        CrowTestKit.Sky sky = CrowTestKit.sky(h);
        for (int x = -6; x <= 22; x++) {
            for (int z = -6; z <= 22; z++) {
                // Inside the pad bounds the grass lies at the flat height PAD. Everywhere else it
                // follows slope(x).
                boolean pad = x >= PAD_X0 && x <= PAD_X1 && z >= PAD_Z0 && z <= PAD_Z1;
                int top = pad ? PAD : slope(x);
                // The column is filled up to just under its top, which is then set on its own.
                for (int y = 1; y < top; y++) sky.set(x, y, z, Blocks.f_50493_.m_49966_());
                sky.set(x, top, z, Blocks.f_50440_.m_49966_());
            }
        }
        return sky;
    }

    private static Nest skyNest(GameTestHelper h, CrowTestKit.Sky sky, BlockPos gate, BlockPos tree) {
        ServerLevel level = h.m_177100_();
        BoundingBox claim = BoundingBox.m_162375_(sky.at(-4, -12, -4), sky.at(20, 30, 20));
        Nest n = NestManager.found(level, NestPlan.of(gate, Direction.WEST, SiteKind.HILLSIDE, 42L, claim),
                FoundReason.TEST);
        n.state = NestState.ACTIVE;
        n.stage = 3;
        NestTestKit.forceTemp(n, NestTemp.COLD);
        NestManager.layout(n);
        // The crow tree stands where the test puts it.
        SZConfig.testCrowTreeAt = tree;
        if (!CrowTree.survey(level, n, Long.MAX_VALUE) || n.crows.tree.pos == null)
            throw new GameTestAssertException("The tree's spot does not fit: " + CrowTree.lastMisfit);
        CrowTestKit.grow(h, n, 40);
        if (!n.crows.tree.complete) throw new GameTestAssertException("The tree did not grow");
        return n;
    }

    /** Counts why each garden candidate fails, and names the first player-block refusal. */
    private static String gardenWhy(GameTestHelper h, Nest n, NestLayout layout) {
        Map<String, Integer> why = new TreeMap<>();
        String first = null;
        for (BlockPos c : Garden.candidatesAlways(n, layout)) {
            Garden.Spot spot = Garden.fitsAlways(h.m_177100_(), n, layout, c);
            // The tally key is the first word of the misfit text, so misfits that differ only in
            // their detail are counted together.
            String w = spot != null ? "FITS" : Garden.lastMisfit.split(" ")[0];
            why.merge(w, 1, Integer::sum);
            // Only the first player-block misfit is kept whole, as a sample for the failure
            // message.
            if (first == null && w.equals("player")) first = Garden.lastMisfit;
        }
        return " " + why + (first != null ? " first player block: " + first : "");
    }

    private static int flushGarden(GameTestHelper h, Nest n) {
        Mob phantom = NestManager.phantom(h.m_177100_());
        int set = 0;
        for (int i = 0; i < 400; i++) {
            int got = Garden.flush(h.m_177100_(), n, List.of(), phantom);
            // The loop ends once a flush sets nothing and every one of the 17 plot cells is either
            // placed or skipped. 131071 is 2^17 - 1, so all bits 0..16 are set. The 400 rounds put
            // a cap on it if that never happens.
            if (got == 0 && (n.garden.placed | n.garden.skipped) == 131071) break;
            set += got;
        }
        return set;
    }

    /** Asserts that every cell of the plot holds what it should. */
    private static void plotStands(GameTestHelper h, BlockPos mid, String what) {
        ServerLevel level = h.m_177100_();
        for (int bit = 0; bit < 17; bit++) {
            BlockState s = level.m_8055_(Garden.cell(mid, bit));
            h.m_246336_(Garden.stands(bit, s), what + ": cell " + bit + " at " + Garden.cell(mid, bit)
                    + " holds " + s);
        }
    }

    /**
     * On a slope the garden becomes a raised bed: a frame of logs around the plot, with
     * dirt under it.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_bed", m_177042_ = 300)
    public static void gardenRaisedBedOnASlope(GameTestHelper h) {
        setup(h);
        alwaysOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            CrowTestKit.Sky sky = slopeSky(h);
            Nest n = skyNest(h, sky, sky.at(-4, 12, 8), sky.at(12, 12, 12));
            NestLayout layout = NestManager.layout(n);

            // The search must not load chunks.
            int chunks = level.m_7726_().m_8482_();
            h.m_246336_(Garden.survey(level, n, layout, Long.MAX_VALUE) && n.garden.pos != null,
                    "No garden on the slope:" + gardenWhy(h, n, layout));
            h.m_246336_(level.m_7726_().m_8482_() == chunks, "The search loaded chunks");

            BlockPos mid = n.garden.pos;
            // Kind 1 is the raised bed. Its log frame needs at least 16 cells, which is the ring
            // of a 5 by 5 square, and it needs some dirt.
            h.m_246336_(n.garden.kind == 1 && n.garden.bedLogs.length >= 16
                    && n.garden.bedDirt.length > 0, "Not a raised bed: kind " + n.garden.kind
                    + ", " + n.garden.bedLogs.length + " logs, " + n.garden.bedDirt.length + " dirt");
            h.m_246336_(Garden.where(n).toString().contains("zenrovel.garden.kind.bed"),
                    "where: " + Garden.where(n));

            h.m_177425_().m_177546_(5, () -> {
                // The same chunk count is taken again around the flush. Placing the bed must not
                // load chunks either.
                int before = level.m_7726_().m_8482_();
                flushGarden(h, n);
                h.m_246336_(level.m_7726_().m_8482_() == before,
                        "The bed's flush loaded chunks");
                // The frame, and the dirt under the plot.
                for (long c : n.garden.bedLogs) {
                    h.m_246336_(level.m_8055_(BlockPos.m_122022_(c)).m_204336_(BlockTags.f_13106_),
                            "No log in the frame at " + BlockPos.m_122022_(c));
                }
                for (long c : n.garden.bedDirt) {
                    h.m_246336_(level.m_8055_(BlockPos.m_122022_(c)).m_60713_(Blocks.f_50493_),
                            "No dirt under the plot at " + BlockPos.m_122022_(c));
                }
                plotStands(h, mid, "The raised bed");
                // The plot counts as planted only with all 17 bits set, and with the harvest day
                // set to today.
                h.m_246336_(n.garden.placed == 131071
                        && n.garden.harvest == HarvestTestKit.today(level),
                        "Not planted: " + Integer.toBinaryString(n.garden.placed));

                // The frame's ring stands at the plot's height.
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockPos top = mid.m_7918_(dx, 0, dz);
                        boolean frame = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                        h.m_246336_(!frame || level.m_8055_(top).m_204336_(BlockTags.f_13106_),
                                "The frame's top at " + top);
                    }
                }

                // The record survives a save and load.
                Nest back = Nest.load(n.save());
                // The record must reload to the same kind and log count, and saving it again must
                // give equal data.
                h.m_246336_(back.garden.kind == 1
                        && back.garden.bedLogs.length == n.garden.bedLogs.length
                        && back.save().equals(n.save()), "The bed's record did not round-trip");
                sky.clear();
            }).m_177543_();
        });
    }

    /**
     * Lived-in land still gets a plot inside the claim, and a player's plank beside it
     * refuses the spot.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_lived", m_177042_ = 200)
    public static void gardenOnLivedLand(GameTestHelper h) {
        setup(h);
        alwaysOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            CrowTestKit.Sky sky = HarvestTestKit.gardenSky(h);
            Nest n = HarvestTestKit.gardenNest(h, sky, NestTemp.COLD, true, HarvestTestKit.skyClaim(sky));
            NestLayout layout = NestManager.layout(n);
            BlockPos mid = HarvestTestKit.mid(sky);

            // With the switch off, fits() still refuses lived land.
            SZConfig.testLivedIn = true;
            SZConfig.testGardenAlways = false;
            BlockPos old = Garden.fits(level, n, layout, mid, true);
            h.m_246336_(old == null && Garden.lastMisfit.startsWith("lived"),
                    "1.8.9 did not refuse the lived land: " + Garden.lastMisfit);
            SZConfig.testGardenAlways = null;
            SZConfig.testGardenAt = null;

            h.m_246336_(Garden.survey(level, n, layout, Long.MAX_VALUE) && n.garden.pos != null
                    && n.garden.kind == 0,
                    "No garden on the lived pad (" + (n.garden.pos == null ? "none"
                    : "kind " + n.garden.kind + " at " + n.garden.pos) + "):" + gardenWhy(h, n, layout));
            BlockPos got = n.garden.pos;
            BoundingBox claim = n.claim();
            h.m_246336_(claim.m_260866_(got.m_123341_(), claim.m_162396_(), got.m_123343_())
                    && level.m_8055_(got).m_60713_(Blocks.f_50440_), "The spot is not grass inside the claim: " + got);

            // The spot fits again from the column under the tree's height.
            BlockPos column = new BlockPos(got.m_123341_(), n.crows.tree.pos.m_123342_() - 1, got.m_123343_());
            h.m_246336_(Garden.fitsAlways(level, n, layout, column) != null,
                    "The spot does not fit again: " + Garden.lastMisfit);
            // A player's plank beside the plot refuses it.
            BlockPos plank = got.m_7918_(3, 1, 0);
            // The plank goes three blocks east of the spot and one up, beside the plot. Flag 2
            // sends the change to clients without a neighbour update.
            level.m_7731_(plank, Blocks.f_50705_.m_49966_(), 2);
            h.m_246336_(Garden.fitsAlways(level, n, layout, column) == null
                    && Garden.lastMisfit.startsWith("player block"), "Not refused by a plank: " + Garden.lastMisfit);
            // The plank is taken away again so that it cannot spoil the flush and the plot check
            // that follow.
            level.m_7731_(plank, Blocks.f_50016_.m_49966_(), 2);

            h.m_177425_().m_177546_(5, () -> {
                flushGarden(h, n);
                plotStands(h, got, "The plot on lived land");
                // 'nest secrets' says where the plot is.
                NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest secrets " + n.id);
                h.m_246336_(run.result() > 0 && run.has("zenrovel.command.secrets.garden.where")
                        && run.said().stream().anyMatch(s -> s.contains("zenrovel.garden.kind.plot")),
                        "nest secrets: " + run.said());
                sky.clear();
            }).m_177543_();
        });
    }

    /**
     * With no spot above ground the garden takes a room dug underground, lit well enough
     * for its crops to grow.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_room", m_177042_ = 300)
    public static void undergroundGardenGrows(GameTestHelper h) {
        setup(h);
        HarvestTestKit.on();
        CrowTestKit.on();
        SZConfig.testGardenAlways = null;
        SZConfig.testGardenCold = false;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            Nest n = FarmTestKit.miniWithRoom(h, "garden", 3);
            NestLayout layout = NestManager.layout(n);
            long today = HarvestTestKit.today(level);

            // A tree far above and a garden spot out of reach: the survey falls back to a room.
            n.crows.tree.pos = n.gate().m_6630_(40);
            n.crows.tree.complete = true;
            SZConfig.testGardenAt = n.gate().m_6630_(150);
            boolean found = Garden.survey(level, n, layout, Long.MAX_VALUE);
            n.crows.tree.pos = null;
            n.crows.tree.complete = false;
            Extra room = NestExtras.of(n, "garden");
            // On falling back to a room, the survey still reports success. It records no garden
            // position and marks today as a failed day.
            h.m_246336_(found && room != null && n.garden.pos == null && n.garden.failed == today,
                    "No garden room: " + Garden.lastMisfit + ", failed " + n.garden.failed
                            + FarmTestKit.explain(h, n, layout, "garden"));

            // Until the room is dug, the reason given is the room.
            h.m_246336_(Garden.line(n, today).toString().contains("zenrovel.secret.why.garden_room"),
                    "line: " + Garden.line(n, today));

            NestMaterializer.flush(level, n, true);
            NestTestKit.clearItems(h);
            // A dug room is state 2, with exactly 79 cells and 12 fill entries.
            h.m_246336_(room.state == 2 && room.cells.length == 79 && room.fill.size() == 12,
                    "The room was not dug: " + room.state + ", " + room.cells.length + " cells, "
                            + room.fill.size() + " fill");

            // Once dug, the room is the garden.
            h.m_246336_(Garden.survey(level, n, layout, Long.MAX_VALUE) && n.garden.kind == 2
                    && FarmTestKit.cell(room, 0, 0, 4).equals(n.garden.pos),
                    "The room is not the garden: " + n.garden.pos);

            BlockPos mid = n.garden.pos;
            h.m_177425_().m_177546_(10, () -> {
                flushGarden(h, n);
                plotStands(h, mid, "The underground garden");

                // Each crop has enough block light and grows under random ticks; then the
                // farm step looks at every crop cell.
                for (int bit = 9; bit < 17; bit++) {
                    BlockPos crop = Garden.cell(mid, bit);
                    // Each crop needs a block light level of at least 9 at its cell.
                    h.m_246336_(level.m_45517_(LightLayer.BLOCK, crop) >= 9,
                            "Too dark for a crop at " + crop + ": "
                                    + level.m_45517_(LightLayer.BLOCK, crop));
                    // Each crop gets 400 random ticks straight away instead of waiting for the
                    // world to tick it. The check after the loop only needs the age to be above
                    // zero.
                    for (int k = 0; k < 400; k++) {
                        BlockState s = level.m_8055_(crop);
                        s.m_222972_(level, crop, level.f_46441_);
                    }
                    BlockState s = level.m_8055_(crop);
                    h.m_246336_(s.m_60734_() instanceof CropBlock c && c.m_52305_(s) > 0,
                            "The crop did not grow: " + s);
                }
                // Seen is cleared first, so only marks made by this one farm step count.
                n.garden.seen = 0;
                Farmstead.tick(level, n, layout, level.m_46467_());
                // 0x1fe00 keeps bits 9..16, the eight crop cells, and equals 130560. So every crop
                // cell must be marked seen, and the marks of the other cells are ignored.
                h.m_246336_((n.garden.seen & 0x1fe00) == 130560,
                        "The farm step did not look at the crops: " + Integer.toBinaryString(n.garden.seen));

                // 'nest secrets' names the room.
                NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest secrets " + n.id);
                h.m_246336_(run.result() > 0 && run.said().stream()
                                .anyMatch(s -> s.contains("zenrovel.garden.kind.room")),
                        "nest secrets does not say the room: " + run.said());
            }).m_177543_();
        });
    }

    // ---------- the woodyard always has a place ----------

    /**
     * A nest with an open apron before its gate, its claim widened over the sky, and all
     * its main units marked as built.
     */
    static Nest openApron(GameTestHelper h, CrowTestKit.Sky sky) {
        ServerLevel level = h.m_177100_();
        NestPlan full = NestTestKit.fullPlan(sky.at(8, 3, 8), Direction.NORTH);
        BoundingBox claim = BoundingBox.m_162375_(sky.at(-6, -20, -6), sky.at(22, 30, 22));
        NestPlan plan = new NestPlan(full.origin(), full.facing(), full.site(), full.seed(), full.layout(),
                full.rooms(), full.corridors(), claim, List.of(), full.biome(), new CompoundTag());
        Nest n = NestManager.found(level, plan, FoundReason.TEST);
        n.state = NestState.ACTIVE;
        n.stage = 3;
        NestTestKit.forceTemp(n, NestTemp.COLD);
        NestLayout layout = NestManager.layout(n);

        // Mark every main unit as built.
        int main = layout.units().size();
        n.ensureUnits(main);
        for (int u = 0; u < main; u++) {
            n.unitPlaced[u] = NestManager.unit(n, u).size();
            n.unitState[u] = 2;
        }
        // This static switch stays set after the method returns, for the rest of the test.
        MineSurveyor.testIgnoreLoadedStructures = true;
        return n;
    }

    /** Applies every op of one extra three times with a phantom, recording the first pass's results. */
    static void dig(GameTestHelper h, Nest n, Extra e) {
        // lastDig is static and shared. It is cleared so that no text from an earlier dig leaks
        // in.
        lastDig = "";
        ServerLevel level = h.m_177100_();
        NestLayout layout = NestManager.layout(n);
        NestExtras.Built built = NestExtras.built(n, layout);
        NestLayout.ExtraUnit unit = built.units[n.extras.indexOf(e)];
        Mob phantom = NestManager.phantom(level);
        Map<String, Integer> results = new TreeMap<>();
        // Every op is applied three times, but only the first pass's results are tallied and
        // reported.
        for (int pass = 0; pass < 3; pass++) {
            for (int k = 0; k < unit.ops().size(); k++) {
                Op op = unit.ops().get(k);
                BlockPos pos = op.blockPos();
                // The phantom is put at the centre of the op's block before each apply.
                phantom.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
                OpResult r = OpSafety.apply(level, n, layout, op, phantom);
                if (pass == 0) {
                    results.merge(op.kindId() + ":" + r, 1, Integer::sum);
                    // The first op that is neither APPLIED nor ALREADY is noted, along with what
                    // the block holds.
                    if (lastDig.isEmpty() && r != OpResult.APPLIED && r != OpResult.ALREADY)
                        lastDig = pos + " " + op.state() + " " + r + " at " + level.m_8055_(pos);
                }
            }
        }
        lastDig = results + " first: " + lastDig;
        // The extra is marked placed at its full unit size, whatever the ops returned.
        e.placed = unit.unit().size();
        NestExtras.state(n, e, e.placed);
    }

    /** The number of ops in the extra's unit. */
    private static int unitSize(GameTestHelper h, Nest n, Extra e) {
        return NestExtras.built(n, NestManager.layout(n)).units[n.extras.indexOf(e)].ops().size();
    }
    private static String lastDig = "";

    /**
     * A woodyard with no rock to dig into gets a freestanding shed on the ground beside
     * the apron: log posts, a slab roof, and the yard's saw, lantern and woodpile.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_shed", m_177042_ = 200)
    public static void freestandingShedBesideTheApron(GameTestHelper h) {
        setup(h);
        HarvestTestKit.lumberOn();
        SZConfig.testLumberPlants = -1;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            CrowTestKit.Sky sky = HarvestTestKit.lumberSky(h);
            Nest n = openApron(h, sky);
            NestLayout layout = NestManager.layout(n);
            int i = Farmstead.index("lumber");

            h.m_246336_(FarmSurveyor.survey(level, n, layout, "lumber", Long.MAX_VALUE), "No survey");
            Extra e = NestExtras.of(n, "lumber");
            // With no yard extra, every freestanding candidate is tallied by its reason, and the
            // test fails with that tally.
            if (e == null) {
                Map<String, Integer> why = new TreeMap<>();
                String first = null;
                for (StudySurveyor.Candidate c
                        : LumberAlways.freeCandidates(n, layout)) {
                    String w = LumberAlways.free(level, n, layout, c) != null ? "FITS"
                            : LumberAlways.lastMisfit.split(" ")[0];
                    why.merge(w, 1, Integer::sum);
                    // Claim misfits are left out of the sample, so the first other reason is the
                    // one shown.
                    if (first == null && !w.equals("claim"))
                        first = c.doorway().m_121996_(sky.at(0, 0, 0)).m_123344_() + " " + c.out()
                                + " " + LumberAlways.lastMisfit;
                }
                h.m_177284_("No freestanding shed: " + n.secrets.farmWhy[i] + " " + why
                        + " first: " + first);
            }

            h.m_246336_(LumberYard.form(e) == 1
                    && n.secrets.farmWhy[i] == null, "Not freestanding: " + LumberYard.form(e));
            // The freestanding shed's record has 68 cells, 39 fill entries, one spot and doorway
            // 0.
            h.m_246336_(e.cells.length == 68 && e.fill.size() == 39 && e.spots.length == 1
                            && NestExtras.doorway(e) == 0,
                    "The shed's record: " + e.cells.length + " cells, " + e.fill.size() + " fill");

            // The mouth is on the grass beside the apron, not in the gate's footprint.
            BoundingBox gate = layout.frame.toWorld(GateKit.FOOTPRINT);
            BlockPos mouth = BlockPos.m_122022_(e.cells[0]);
            // The gate footprint is widened by one block. The mouth must lie outside it and sit on
            // grass.
            h.m_246336_(!gate.m_191961_(1).m_260866_(mouth.m_123341_(),
                            gate.m_162396_(), mouth.m_123343_())
                    && level.m_8055_(mouth.m_7495_()).m_60713_(Blocks.f_50440_),
                    "The shed's mouth " + mouth + " is not on the ground beside the apron");

            dig(h, n, e);
            h.m_246336_(e.state == 2 && LumberYard.room(n) == e,
                    "The shed is not done: " + e.state);

            int posts = 0;
            int slabs = 0;
            // Posts stand at x = ±2 and z = 0 or 3, three blocks high each: 4 × 3 = 12 upright
            // logs.
            for (int x : new int[]{-2, 2})
                for (int z : new int[]{0, 3})
                    for (int y = 0; y <= 2; y++) {
                        BlockState s = level.m_8055_(FarmTestKit.cell(e, x, y, z));
                        posts += s.m_60713_(Blocks.f_50000_)
                                && s.m_61143_(RotatedPillarBlock.f_55923_) == Direction.Axis.Y ? 1 : 0;
                    }
            // The roof at y = 3 covers x from -2 to 2 and z from 0 to 3: 5 × 4 = 20 slabs.
            for (int x = -2; x <= 2; x++)
                for (int z = 0; z <= 3; z++)
                    slabs += level.m_8055_(FarmTestKit.cell(e, x, 3, z)).m_60734_()
                            instanceof SlabBlock ? 1 : 0;
            h.m_246336_(posts == 12 && slabs == 20, "The shed's posts or roof: "
                    + posts + " posts, " + slabs + " slabs; ops "
                    + unitSize(h, n, e) + " " + lastDig);
            // The saw, the lantern and the woodpile in place, and the feller's spot clear.
            h.m_246336_(level.m_8055_(FarmTestKit.cell(e, 1, 0, 1)).m_60713_(Blocks.f_50679_)
                    && level.m_8055_(FarmTestKit.cell(e, 1, 1, 3)).m_60713_(Blocks.f_50681_)
                    && level.m_8055_(FarmTestKit.cell(e, 0, 0, 3)).m_60713_(Blocks.f_50000_)
                    && level.m_8055_(FarmTestKit.cell(e, 0, 0, 1)).m_60795_(),
                    "The saw, the lantern or the woodpile");
            // The feller's home cell is (0, 0, 1), the same cell that must be air above.
            h.m_246336_(LumberYard.home(e).equals(FarmTestKit.cell(e, 0, 0, 1)),
                    "The feller's spot");

            // The shed's record survives a save and load.
            Nest back = Nest.load(n.save());
            Extra b = NestExtras.of(back, "lumber");
            h.m_246336_(b != null && LumberYard.form(b) == 1
                    && b.fill.size() == 39, "The shed's record did not round-trip");

            h.m_246336_(!LumberAlways.hallCandidates(layout).isEmpty(),
                    "No candidate off the gate hall");
            sky.clear();
            h.m_177412_();
        });
    }

    /**
     * At night two saplings are planted on open nest land; a plank, farmland, the keep,
     * a claim and a lived-in house refuse a spot, and nothing is planted by day.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_plant", m_177042_ = 2400)
    public static void saplingsPlantedAtNight(GameTestHelper h) {
        setup(h);
        HarvestTestKit.lumberOn();
        SZConfig.testLumberPlants = -1;
        SZConfig.testLumberGrove = -1;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            CrowTestKit.Sky sky = HarvestTestKit.lumberSky(h);
            Nest n = HarvestTestKit.lumberNest(h, sky, NestTemp.WARM);
            NestLayout layout = NestManager.layout(n);
            Extra e = HarvestTestKit.yard(n);
            // Start with no homes known.
            NestManager.data(level).homes.clear();

            // A player's plank refuses the spots around it.
            sky.set(14, 3, 14, Blocks.f_50705_.m_49966_());
            h.m_246336_(!LumberAlways.plantFits(level, n, layout, e, sky.at(13, 3, 15))
                    && LumberAlways.lastMisfit.startsWith("player block"),
                    "Not refused by the plank: " + LumberAlways.lastMisfit);
            // Farmland is not ground for a sapling.
            sky.set(3, 2, 14, Blocks.f_50093_.m_49966_());
            h.m_246336_(!LumberAlways.plantFits(level, n, layout, e, sky.at(3, 3, 14))
                    && LumberAlways.lastMisfit.equals("ground"),
                    "Not refused on farmland: " + LumberAlways.lastMisfit);
            // Inside the keep.
            h.m_246336_(!LumberAlways.plantFits(level, n, layout, e, sky.at(8, 3, 6))
                    && LumberAlways.lastMisfit.equals("keep"),
                    "Not refused by the shed: " + LumberAlways.lastMisfit);
            // A claimed cell.
            SZConfig.testClaimedCells.add(sky.at(17, 3, 2).m_121878_());
            h.m_246336_(!LumberAlways.plantFits(level, n, layout, e, sky.at(17, 3, 2))
                    && LumberAlways.lastMisfit.equals("claimed"),
                    "Not refused in a claim: " + LumberAlways.lastMisfit);
            // A house's yard on the nest's land, while someone lives there.
            CrowTestKit.lives(h, UUID.randomUUID(), sky.at(17, 3, 12));
            h.m_246336_(LumberAlways.nestLand(n, sky.at(17, 3, 4))
                            && !LumberAlways.plantFits(level, n, layout, e, sky.at(17, 3, 4))
                            && LumberAlways.lastMisfit.equals("house"),
                    "Not refused in a house's yard on the nest's land: " + LumberAlways.lastMisfit);
            // Homes are cleared so that the same spot can be shown to fit with no one living
            // there.
            NestManager.data(level).homes.clear();
            // With no homes the same spot fits.
            h.m_246336_(LumberAlways.plantFits(level, n, layout, e, sky.at(17, 3, 4)),
                    "Refused in the open: " + LumberAlways.lastMisfit);

            // By day no spot is picked.
            LumberYard.tick(level, n, layout, 650L - n.id + 1L);
            h.m_246336_(!e.room.m_128441_("PlantAt"), "A spot picked by day");

            // A creative player far off, and two residents to do the planting.
            ServerPlayer far = CrowTestKit.player(h, sky.stand(20.5, 3, 20.5), false);
            far.m_143403_(GameType.CREATIVE);
            Zombie a = HarvestTestKit.resident(h, sky, n, 6, 10);
            Zombie b = HarvestTestKit.resident(h, sky, n, 10, 10);

            // The time is moved to 14000 for the night. The assertion after it waits until at
            // least two saplings stand.
            NestTestKit.time(h, 14000);
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(LumberYard.grove(e).length >= 2,
                    "Planted " + LumberYard.grove(e).length + ", spot "
                            + (e.room.m_128441_("PlantAt")
                            ? BlockPos.m_122022_(e.room.m_128454_("PlantAt")) : "none")
                            + ", " + plantWhy(h, n, e) + ", tasks " + task(a) + " / " + task(b)))
                    .m_177562_(() -> {
                long[] grove = LumberYard.grove(e);
                // Exactly two saplings stand, and both count as planted tonight.
                h.m_246336_(grove.length == 2 && LumberYard.plantedTonight(level, e) == 2,
                        "Not two tonight: " + grove.length);
                BlockPos plank = sky.at(14, 3, 14);
                for (long g : grove) {
                    BlockPos p = BlockPos.m_122022_(g);
                    h.m_246336_(level.m_8055_(p).m_204336_(BlockTags.f_13104_)
                            && level.m_8055_(p.m_7495_()).m_60713_(Blocks.f_50440_),
                            "No sapling on grass at " + p + ": " + level.m_8055_(p));
                    // Each sapling must be more than three blocks from the plank on x or on z.
                    h.m_246336_(Math.abs(p.m_123341_() - plank.m_123341_()) > 3
                            || Math.abs(p.m_123343_() - plank.m_123343_()) > 3, "A sapling by the plank at " + p);
                }
                // No third sapling is wanted tonight.
                h.m_246336_(LumberYard.plantWanted(level, n) == null, "A third sapling is wanted tonight");
            })
                    .m_177559_(150, () -> h.m_246336_(LumberYard.grove(e).length == 2,
                    "A third sapling the same night"))
                    .m_177562_(() -> {
                // 'nest secrets' tells the grove.
                NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest secrets " + n.id);
                h.m_246336_(run.has("zenrovel.command.secrets.grove"),
                        "nest secrets does not tell the grove: " + run.said());
                a.m_146870_();
                b.m_146870_();
                sky.clear();
            }).m_177543_();
        });
    }

    /** Counts why each spot on a grid around the yard's mouth fails for a sapling. */
    private static String plantWhy(GameTestHelper h, Nest n, Extra e) {
        Map<String, Integer> why = new TreeMap<>();
        String first = null;
        BlockPos m = LumberYard.mouth(e);
        // The grid runs from -14 to 14 in steps of 2 on both axes, 15 × 15 = 225 spots at
        // heightmap top.
        for (int x = -14; x <= 14; x += 2)
            for (int z = -14; z <= 14; z += 2) {
                BlockPos top = h.m_177100_().m_5452_(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        m.m_7918_(x, 0, z));
                String w = LumberAlways.plantFits(h.m_177100_(), n, NestManager.layout(n), e, top)
                        ? "FITS" : LumberAlways.lastMisfit.split(" ")[0];
                why.merge(w, 1, Integer::sum);
                // The first "room" misfit is kept along with the blocks at and above its spot.
                if (first == null && w.equals("room"))
                    first = top + " " + h.m_177100_().m_8055_(top) + " / "
                            + h.m_177100_().m_8055_(top.m_7494_());
            }
        return why + " first room: " + first;
    }

    private static ZombieMind.Activity task(Zombie z) {
        ZombieMind m = ZombieMind.get(z);
        return m != null ? m.task : null;
    }

    /**
     * A sapling planted in the grove grows into a tree that the scan finds and the feller
     * cuts down, replanting the sapling and leaving the wild tree alone.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_fell", m_177042_ = 200)
    public static void plantedTreeIsFelled(GameTestHelper h) {
        setup(h);
        HarvestTestKit.lumberOn();
        SZConfig.testLumberPlants = -1;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            CrowTestKit.Sky sky = HarvestTestKit.lumberSky(h);
            Nest n = HarvestTestKit.lumberNest(h, sky, NestTemp.COLD);
            Extra e = HarvestTestKit.yard(n);
            Mob phantom = NestManager.phantom(level);
            BlockPos mouth = LumberYard.mouth(e);
            NestManager.data(level).homes.clear();

            BlockPos base = sky.at(3, 3, 9);
            h.m_246336_(LumberAlways.plant(level, n, phantom, base) && LumberYard.inGrove(e, base)
                    && level.m_8055_(base).m_204336_(BlockTags.f_13104_),
                    "Not planted: " + LumberAlways.lastMisfit);

            // The planted sapling's spot gets a five-log tree, and a second five-log tree stands
            // outside the grove.
            HarvestTestKit.tree(sky, 3, 9, 5, Blocks.f_49999_, Blocks.f_50050_, false);
            // A wild tree outside the grove.
            BlockPos wild = HarvestTestKit.tree(sky, 14, 15, 5, Blocks.f_49999_, Blocks.f_50050_, false);
            // On lived land the wild tree is refused; the planted one is not.
            SZConfig.testLivedIn = true;
            h.m_246336_(WildTrees.check(level, n, mouth, wild, phantom) == null
                            && WildTrees.lastMisfit.equals("lived"),
                    "The wild tree: " + WildTrees.lastMisfit);
            h.m_246336_(WildTrees.check(level, n, mouth, base, phantom) != null,
                    "The planted tree is refused: " + WildTrees.lastMisfit);
            // In a lived-in house's yard even the planted tree is refused.
            CrowTestKit.lives(h, UUID.randomUUID(), base.m_7918_(0, 0, 6));
            h.m_246336_(WildTrees.check(level, n, mouth, base, phantom) == null
                            && WildTrees.lastMisfit.equals("house"),
                    "The planted tree in a house's yard: " + WildTrees.lastMisfit);
            NestManager.data(level).homes.clear();
            // The scan finds only the planted tree.
            HarvestTestKit.scanRound(h, n);
            long[] trees = LumberYard.trees(e);
            // The scan must list only the grove tree, keyed by its packed base position.
            h.m_246336_(trees.length == 1 && trees[0] == base.m_121878_(),
                    "The scan's trees: " + Arrays.toString(trees));

            // Felling the five-log trunk leaves no logs and puts all 5 on the pile.
            h.m_246336_(LumberYard.fell(level, n, phantom, base) && HarvestTestKit.trunk(h, base, 5) == 0
                            && LumberYard.logs(e) == 5,
                    "Not felled: " + HarvestTestKit.trunk(h, base, 5) + " logs left, pile " + LumberYard.logs(e));
            // A sapling is replanted where the tree stood.
            h.m_246336_(level.m_8055_(base).m_60713_(Blocks.f_50746_) && LumberYard.inGrove(e, base),
                    "No sapling back in the grove");
            h.m_246336_(HarvestTestKit.trunk(h, wild, 5) == 5, "The wild tree was touched");

            // Two paper days leave no trees and add one day's logs to the pile.
            SimEnv env = SimEnv.of(level);
            long day = HarvestTestKit.today(level);
            // Two paper days with no tree left add one day's logs only: 5 + lumberLogsPerDay().
            LumberYard.daily(n, day + 1L, env);
            LumberYard.daily(n, day + 2L, env);
            h.m_246336_(LumberYard.trees(e).length == 0 && LumberYard.logs(e) == 5
                    + SZConfig.lumberLogsPerDay(), "Paper logs: " + LumberYard.logs(e));
            sky.clear();
            h.m_177412_();
        });
    }

    /**
     * With the switches off the old behaviour holds: no garden on lived land, none with
     * the crows off, no freestanding woodyard, and no paper logs with no tree known.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_off", m_177042_ = 200)
    public static void oldKeysAreOneEightNine(GameTestHelper h) {
        setup(h);
        HarvestTestKit.gardenOn();
        SZConfig.testGardenAlways = false;
        SZConfig.testLumberPlants = 0;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            CrowTestKit.Sky sky = HarvestTestKit.gardenSky(h);
            // Lived land refuses the garden and sets a retry.
            Nest g = HarvestTestKit.gardenNest(h, sky, NestTemp.COLD, true);
            NestLayout gl = NestManager.layout(g);
            long day = HarvestTestKit.today(level);
            SZConfig.testLivedIn = true;
            // A refused survey sets the retry to three days on and leaves failed at -1.
            h.m_246336_(!Garden.survey(level, g, gl, Long.MAX_VALUE) && g.garden.pos == null
                    && g.garden.retry == day + 3L && g.garden.failed == -1L
                    && Garden.lastMisfit.startsWith("lived"), "1.8.9's garden: " + Garden.lastMisfit);
            // With the crows off the garden is off, and no garden extra is made.
            SZConfig.testCrows = false;
            h.m_246336_(!Garden.on() && !Garden.survey(level, g, gl, Long.MAX_VALUE)
                    && NestExtras.of(g, "garden") == null, "A garden with the crows off");
            SZConfig.testCrows = true;
            SZConfig.testLivedIn = false;
            g.dissolved = true;

            // The open apron, with the farm not stable: no woodyard, for want of rock.
            Nest n = openApron(h, sky);
            NestLayout layout = NestManager.layout(n);
            // With the farm not stable there is no rock to dig, so the yard is refused as
            // "no_rock".
            SZConfig.testFarmStable = false;
            FarmSurveyor.survey(level, n, layout, "lumber", Long.MAX_VALUE);
            h.m_246336_(NestExtras.of(n, "lumber") == null
                    && "no_rock".equals(n.secrets.farmWhy[Farmstead.index("lumber")]),
                    "1.8.9's yard: " + n.secrets.farmWhy[Farmstead.index("lumber")]);

            // A nest with a yard and no tree known earns no paper logs.
            Nest paper = ForgeTestKit.dataNest(9890, 3, 9_000_000L, 700L);
            Extra yard = HarvestTestKit.paperYard(paper, (byte) 2, 0);
            LumberYard.daily(paper, 701L, SimEnv.of(level));
            // A yard with no tree known earns 0 logs on its daily step while always() is off.
            h.m_246336_(LumberYard.logs(yard) == 0 && !LumberYard.always(),
                    "Paper logs with no tree known: " + LumberYard.logs(yard));
            sky.clear();
            h.m_177412_();
        });
    }
}
