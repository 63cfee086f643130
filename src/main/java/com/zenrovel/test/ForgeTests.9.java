package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestConstruction;
import com.zenrovel.nest.NestJobs;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.RepairSweep;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.WorkOrder;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.LayoutCache;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.MineKit;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.forge.Stockpile;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ForgeTests {

    /** The repair sweep visits the galleries only on every eighth round, and still finds their rubble. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mines_sweep", m_177042_ = 300)
    public static void gallerySweepIsSparse(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            int main = NestManager.layout(n).units().size();
            // 39 far-off galleries, the first 24 of them the base ones
            BlockPos far = NestTestKit.FAR_ORIGIN.m_6625_(30);
            for (int i = 0; i < 39; i++) {
                // Each gallery is 4 blocks further along z; the first 24 are built with the -2
                // argument, matching mineBase 24 below.
                n.mines.add(new MineSegment(far.m_7918_(0, 0, 4 * i), Direction.EAST, 6, i < 24 ? -2 : 0));
            }
            // The last gallery lies in the arena, cleared out
            MineSegment last = new MineSegment(h.m_177449_(new BlockPos(2, 14, 2)), Direction.EAST, 6, 0);
            n.mines.add(last);
            List<BlockPos> lastCells = MineKit.cells(last);
            lastCells.forEach(p -> lvl.m_7731_(p, Blocks.f_50016_.m_49966_(), 2));
            // All 40 segments count as dug, and every mine unit is marked fully placed with state
            // 2, so the only repairs queued come from the rubble set below.
            n.minesDone = 40;
            n.mineBase = 24;
            n.ensureUnits(main + 40);
            for (int u = main; u < main + 40; u++) {
                n.unitPlaced[u] = NestManager.unit(n, u).size();
                n.unitState[u] = 2;
            }
            SZConfig.testNestRepairOps = 64;

            var s = NestConstruction.site(n);
            int start = s.sweepCycle();
            int galleries = main + n.mineBase;
            BlockPos rubble = NestTestKit.mini(h, 0, 1, 3);
            BlockPos fill = lastCells.get(lastCells.size() - 1);
            int rounds = 11;
            int[] sweeps = new int[rounds];
            boolean[] visited = new boolean[rounds];
            int placedAt = -1, roomAt = -1, roomSweeps = -1, galleryAt = -1;

            try {
                for (int i = 0; i < 8000; i++) {
                    int before = s.sweepCycle() - start;
                    RepairSweep.sweep(lvl, n);
                    // Rounds counted from the sweep's own cycle
                    int c = s.sweepCycle() - start;
                    // Cycles are counted relative to start, so sweeps and visited hold rounds 0 to
                    // 10; the loop stops as soon as the sweep enters round 11, and 8000 is only an
                    // upper bound on sweeps.
                    if (c >= rounds) break;
                    sweeps[c]++;
                    // A unit index above main plus mineBase lies past the base galleries, so this
                    // marks a round on which the sweep reached the extra galleries.
                    visited[c] |= s.sweepUnit() > galleries;
                    // The rubble goes in at the first sweep of round 1, and `continue` skips the
                    // checks for that sweep, so any queueing seen later comes from a sweep that
                    // ran after the blocks were set.
                    if (placedAt < 0 && c == 1) {
                        // Rubble dropped in the room and the gallery once the first round begins
                        lvl.m_7731_(rubble, Blocks.f_50069_.m_49966_(), 2);
                        lvl.m_7731_(fill, Blocks.f_50069_.m_49966_(), 2);
                        placedAt = i;
                        continue;
                    }
                    if (placedAt >= 0 && roomAt < 0 && NestConstruction.repairQueuedAt(n, rubble)) {
                        // `before` is the round the sweep started in, which credits the find to
                        // the round that did the work even if that sweep carried the cycle over.
                        roomAt = before;
                        roomSweeps = i - placedAt;
                    }
                    if (placedAt >= 0 && galleryAt < 0 && NestConstruction.repairQueuedAt(n, fill)) {
                        galleryAt = before;
                    }
                    // Capping queued repairs below 128 holds on every sweep, so a sweep at 64 ops
                    // must never flood the queue, even with 40 galleries registered.
                    h.m_246336_(s.repairs() < 128, "The sweep queued " + s.repairs() + " repairs");
                }

                // The first round on which the galleries are due
                int g = 1;
                while ((start + g) % 8 != 0) g++;
                String detail = " (sweeps a round " + Arrays.toString(sweeps) + ", galleries seen "
                        + Arrays.toString(visited) + ")";
                // The room is swept every round, so its rubble must be found on round 1 or 2, and
                // within about one full round's worth of sweeps after it was placed.
                h.m_246336_(roomAt >= 1 && roomAt <= 2 && roomSweeps <= sweeps[2] + 1,
                        "The room's rubble was queued on round " + roomAt + " after " + roomSweeps + " sweeps" + detail);
                for (int c = 1; c < g; c++) {
                    h.m_277053_(visited[c], "The galleries were swept on round " + c + detail);
                }
                // The gallery's rubble may only be found on the galleries' own round, and that
                // round must have taken more sweeps than an ordinary one, which shows the
                // galleries are visited only then.
                h.m_246336_(visited[g] && galleryAt == g && sweeps[2] < sweeps[g],
                        "The gallery's rubble was queued on round " + galleryAt + ", the galleries' round is " + g + detail);
            } finally {
                lvl.m_7731_(rubble, Blocks.f_50016_.m_49966_(), 2);
                lastCells.forEach(p -> lvl.m_7731_(p, Blocks.f_50016_.m_49966_(), 2));
            }
            h.m_177412_();
        });
    }

    /**
     * A HOT nest does not dig its gallery on paper: the live worker digs it, and the coal carved in it
     * reaches the forge.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mines_hot", m_177042_ = 1600)
    public static void hotNestDigsItsGallery(GameTestHelper h) {
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            SZConfig.testRoles = true;
            SZConfig.testMinesEndless = true;
            SZConfig.testMineCap = 1;
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
            NestLayout layout = NestManager.layout(n);
            int main = layout.units().size();
            NestBank bank = NestManager.bank(lvl, n);
            Direction dir = layout.anchors().mineDir;
            MineSegment planned = new MineSegment(layout.anchors().mineHead.m_121945_(dir), dir, 2, 0);
            MineSegment gallery = new MineSegment(MineKit.end(planned).m_121945_(dir), dir, 2, 0);
            BlockPos arenaMin = h.m_177449_(BlockPos.f_121853_);

            // Rock around both segments, taken away again at the end
            List<BlockPos> rock = new ArrayList<>();
            List<BlockPos> both = new ArrayList<>(MineKit.cells(planned));
            both.addAll(MineKit.cells(gallery));
            // The box around both segments is grown by 1 to make a shell of rock; only cells below
            // arenaMin's z + 1 are set, and rock records their immutable copies so they can be
            // cleared again.
            BlockPos.m_121919_(BoundingBox.m_162378_(both).orElseThrow().m_191961_(1)).forEach(p -> {
                if (p.m_123343_() < arenaMin.m_123343_() + 1) {
                    lvl.m_7731_(p, Blocks.f_50069_.m_49966_(), 2);
                    rock.add(p.m_7949_());
                }
            });

            n.mines.add(planned);
            n.minesDone = 1;
            // The planned segment stands for mine work already done, and flushing it must carve it
            // in the world before the gallery itself is tested.
            NestMaterializer.flush(lvl, n, true);
            h.m_246336_(lvl.m_8055_(planned.from()).m_60795_(), "The planned segment was not dug");

            // Coal at the far end of the gallery
            List<BlockPos> cells = MineKit.cells(gallery);
            BlockPos coal = cells.get(cells.size() - 1);
            lvl.m_7731_(coal, Blocks.f_49997_.m_49966_(), 2);
            n.mines.add(gallery);
            n.minesDone = 2;
            n.mineBase = 1;
            n.ensureUnits(main + 2);

            // The simulation alone must not dig a HOT nest's gallery
            int plannedOps = n.planned;
            double credits = n.mineCredits;
            NestTestKit.time(h, 18000L);
            // Time is pushed to 18000 and 2000 ticks are simulated with burrows marked built, so
            // the simulation has every chance to dig; the gallery must still be solid afterwards.
            n.burrowsBuilt = true;
            NestSim.advance(n, SimEnv.of(lvl).at(lvl.m_46467_() + 2000L, lvl.m_46468_() + 2000L));
            h.m_246336_(n.planned == plannedOps && n.mineCredits == credits && n.minesDone == 2
                            && !lvl.m_8055_(gallery.from()).m_60795_(),
                    "A HOT nest worked on paper: planned " + (n.planned - plannedOps) + ", credits "
                            + (n.mineCredits - credits));

            NestTestKit.watcher(h, 2, 2);
            NestTestKit.crew(h, n, 1);
            Zombie worker = NestTestKit.resident(h, n, 9, 7, Items.f_42385_, Job.WORKER);
            int coalBefore = bank.forge.coal;
            // Set once the worker holds an order inside the gallery
            boolean[] held = {false};
            // This runs every tick, so `held` latches if at any point the worker's order sits on a
            // gallery cell; a gallery dug by some other path leaves it false.
            h.m_177423_(() -> {
                WorkOrder o = NestConstruction.orderOf(n, worker.m_20148_());
                held[0] |= o != null && cells.contains(o.pos());
            });
            h.m_177361_(() -> {
                for (BlockPos cell : cells) {
                    h.m_246336_(lvl.m_8055_(cell).m_60795_(),
                            "The gallery is not dug at " + rel(h, cell) + NestTestKit.describe(h, n));
                }
                h.m_246336_(held[0], "The gallery was dug, but not by the live worker");
                h.m_246336_(bank.forge.coal > coalBefore,
                        "The coal carved in the gallery did not reach the forge: " + bank.forge.coal);
                // The worker and the rock are removed only after all the assertions have passed.
                worker.m_146870_();
                rock.forEach(p -> lvl.m_7731_(p, Blocks.f_50016_.m_49966_(), 2));
            });
        });
    }

    /** Mine segments and the mine units' cursors survive a save, and the mine units are made again the same. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mines_reload", m_177042_ = 400)
    public static void galleryUnitsSurviveAReload(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            Nest n = NestTestKit.foundMini(h, 1);
            NestLayout layout = NestManager.layout(n);
            int main = layout.units().size();
            Direction dir = layout.anchors().mineDir;
            BlockPos at = layout.anchors().mineHead.m_121945_(dir);
            for (int i = 0; i < 30; i++) {
                // 24 base segments of length 6 and 6 extensions of length 9 are laid end to end,
                // each starting one block past the previous end.
                MineSegment seg = new MineSegment(at, dir, i < 24 ? 6 : 9, i < 24 ? -2 : 0);
                n.mines.add(seg);
                at = MineKit.end(seg).m_121945_(dir);
            }
            n.minesDone = 30;
            n.mineBase = 24;
            n.mineExtend = 7;
            n.mineMiss = 2;
            n.ensureUnits(main + 30);
            java.util.List<BuildUnit> units = new java.util.ArrayList<>();
            for (int u = main; u < main + 30; u++) {
                BuildUnit b = NestManager.unit(n, u);
                units.add(b);
                // This spreads cursor values between 0 and the unit size; a unit whose cursor
                // equals its size counts as finished (state 2) and any other as in progress (1),
                // so the save has a mix of both to round-trip.
                n.unitPlaced[u] = u * 7 % (b.size() + 1);
                n.unitState[u] = n.unitPlaced[u] == b.size() ? (byte) 2 : (byte) 1;
            }

            Nest r = Nest.load(n.save());
            h.m_246336_(r.mines.equals(n.mines) && r.minesDone == 30 && r.mineBase == 24
                            && r.mineExtend == 7 && r.mineMiss == 2,
                    "The segments did not survive a save: " + r.mines.size() + " segments, done " + r.minesDone
                            + ", base " + r.mineBase);
            h.m_246336_(java.util.Arrays.equals(java.util.Arrays.copyOfRange(r.unitPlaced, main, main + 30),
                            java.util.Arrays.copyOfRange(n.unitPlaced, main, main + 30))
                            && java.util.Arrays.equals(java.util.Arrays.copyOfRange(r.unitState, main, main + 30),
                            java.util.Arrays.copyOfRange(n.unitState, main, main + 30)),
                    "The mine units' cursors did not survive a save");

            // Drop the cached layout and wait for it and the mine units to be made again
            LayoutCache.evict(n.id);
            NestMaterializer.minesChanged(n);
            h.m_177361_(() -> {
                NestLayout fresh = NestManager.layoutIfReady(n);
                h.m_246336_(fresh != null && fresh != layout && NestMaterializer.minesReady(n, fresh),
                        "The layout and mine units were never made again");
                for (int i2 = 0; i2 < 30; i2++) {
                    BuildUnit a = units.get(i2), b = NestManager.unit(n, main + i2);
                    h.m_246336_(a.box().equals(b.box()) && a.size() == b.size()
                                    && a.parent() == b.parent() && a.start() == b.start(),
                            "Mine unit " + i2 + " differs after the rebuild: " + b + " vs " + a);
                }
            });
        });
    }

    // -------------------------------------------------------------------------
    //  The forge - a butcher becomes the larder's keeper
    // -------------------------------------------------------------------------

    private static void larderOn() {
        SZConfig.testForge = true;
        SZConfig.testLarder = true;
        SZConfig.testLivedIn = false;
    }

    private static ButcherZombie butcher(GameTestHelper h, Nest n, int x, int z, Job job) {
        ButcherZombie b = h.m_177168_(ModEntities.BUTCHER.get(), x, 2, z);
        NestPopulation.link(h.m_177100_(), n, b, job, true);
        return b;
    }

    private static Cow still(GameTestHelper h, int x, int z) {
        return h.m_177321_(EntityType.f_20557_, x, 2, z);
    }

    /** How many of the item lie on the ground in and around the arena. */
    private static int lying(GameTestHelper h, Item item) {
        int total = 0;
        for (ItemEntity it : h.m_177100_().m_6443_(ItemEntity.class,
                AABB.m_82321_(NestTestKit.arena(h)).m_82400_(4.0),
                e -> e.m_32055_().m_150930_(item))) total += it.m_32055_().m_41613_();
        return total;
    }

    private static NestBank.Sleeper wounded(GameTestHelper h, Nest n, NestBank bank, float health) {
        var s = ForgeTestKit.sleeper(h, n, EntityType.f_20501_, Job.FORAGER, null);
        SleeperGear.setHealth(s.nbt, health);
        bank.sleepers.add(s);
        return s;
    }

    /** A roll from 0 to max for day d, seeded from the nest's plan. */
    private static int rolled(Nest n, long d, int max) {
        // A zero or negative max always gives 0. Otherwise the seed mixes the plan seed, the day
        // times a constant and a fixed salt, and the result runs from 0 to max inclusive.
        return max > 0 ? RandomSource.m_216335_(n.plan.seed()
                ^ d * 0x9E3779B97F4A7C15L ^ 0x4C6172646572L).m_188503_(max + 1) : 0;
    }

    /**
     * The first butcher in the bank becomes the larder keeper, keeps the job through another assignment and a
     * save, and loses it without the forge or the larder.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_job", m_177042_ = 200)
    public static void butcherBecomesTheLarderKeeper(GameTestHelper h) {
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestBank bank = NestManager.bank(lvl, n);

            var first = ForgeTestKit.sleeper(h, n, ModEntities.BUTCHER.get(), Job.FORAGER, null);
            var second = ForgeTestKit.sleeper(h, n, ModEntities.BUTCHER.get(), Job.FORAGER, null);
            bank.sleepers.add(first);
            bank.sleepers.add(second);

            NestJobs.assign(lvl, n);
            h.m_246336_(first.job == Job.BUTCHER && second.job == Job.FORAGER, "Jobs: " + first.job + ", " + second.job);
            // Assigning again leaves the job where it is
            NestJobs.assign(lvl, n);
            h.m_246336_(first.job == Job.BUTCHER && second.job == Job.FORAGER,
                    "The job moved: " + first.job + ", " + second.job);

            // "butcher" survives a save
            CompoundTag saved = bank.m_7176_(new CompoundTag());
            NestBank re = NestBank.load(saved);
            // This checks both the stored text and that exactly one sleeper comes back as the
            // butcher after loading.
            h.m_246336_(saved.toString().contains("J:\"butcher\"")
                            && re.sleepers.stream().filter(s -> s.job == Job.BUTCHER).count() == 1,
                    "The job is not saved as \"butcher\": " + saved);

            // The larder command reports the larder
            var say = NestTestKit.command(h, "zenrovel nest larder " + n.id);
            h.m_246336_(say.result() == 1 && say.has("zenrovel.command.larder.line")
                            && say.has("zenrovel.command.larder.stock")
                            && say.has("zenrovel.forge.smith.asleep")
                            && say.has("zenrovel.larder.herd.unknown"), "nest larder said " + say.said());

            // No forge, no larder keeper
            SZConfig.testForge = false;
            NestJobs.assign(lvl, n);
            h.m_246336_(first.job == Job.FORAGER && second.job == Job.FORAGER, "No larder: " + first.job + ", " + second.job);
            SZConfig.testForge = true;

            // The larder switch alone turns the job off
            SZConfig.testLarder = false;
            NestJobs.assign(lvl, n);
            h.m_246336_(first.job == Job.FORAGER && second.job == Job.FORAGER,
                    "larder.enabled false: " + first.job + ", " + second.job);
            h.m_177412_();
        });
    }

    /**
     * The larder's chains, carcasses and barrel are set up in the workshop; breaking them is noticed, and once
     * the forge's rebuild days have passed the barrel comes back empty while the chain stays taken.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_built", m_177042_ = 1500)
    public static void larderAppearsInTheWorkshop(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            // larderOn runs after the nest is made but before the sequence starts, so the larder
            // switches are already set on the first tick checked.
            larderOn();

            BlockPos chain = ForgeTestKit.cell(n, 5);
            BlockPos barrel = ForgeTestKit.cell(n, 4);
            int chainBit = 32;
            int barrelBit = 16;

            // Game time at which the chain and the barrel were broken
            final long[] since = new long[1];
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_((n.forge.furniture & 0x1F0) == 0x1F0,
                            "The larder is not set up: " + Integer.toBinaryString(n.forge.furniture)))
                    .m_177562_(() -> {
                        // Two chains and two carcasses hanging
                        h.m_246336_(lvl.m_8055_(chain).m_60713_(Blocks.f_50184_)
                                        && lvl.m_8055_(ForgeTestKit.cell(n, 7)).m_60713_(Blocks.f_50184_)
                                        && lvl.m_8055_(ForgeTestKit.cell(n, 6)).m_60713_(Blocks.f_50451_)
                                        && lvl.m_8055_(ForgeTestKit.cell(n, 8)).m_60713_(Blocks.f_50451_),
                                "The chains and carcasses are not hanging");
                        h.m_246336_(Stockpile.isStockBarrel(lvl.m_7702_(barrel), n.id, "larder"),
                                "The larder barrel is not the nest's");
                        // The chain is taken, the barrel broken with meat inside
                        lvl.m_7471_(chain, false);
                        ((BarrelBlockEntity) lvl.m_7702_(barrel)).m_6836_(0, new ItemStack(Items.f_42579_, 5));
                        // Breaking the barrel with drops must leave exactly the 5 pieces of meat
                        // lying around, and sets brokenDay to the current day.
                        lvl.m_46961_(barrel, true);
                        since[0] = lvl.m_46467_();
                    })
                    .m_177552_(() -> h.m_246336_((n.forge.taken & chainBit) != 0 && (n.forge.furniture & barrelBit) == 0,
                            "The chain and the barrel were not noticed: taken " + Integer.toBinaryString(n.forge.taken)))
                    .m_177562_(() -> h.m_246336_(lying(h, Items.f_42579_) == 5
                                    && n.forge.brokenDay == lvl.m_46468_() / 24000L,
                            "The barrel's meat: " + lying(h, Items.f_42579_) + " lying, broken day " + n.forge.brokenDay))
                    .m_177552_(() -> h.m_246336_(lvl.m_46467_() - since[0] >= 300L, "waiting"))
                    .m_177562_(() -> {
                        h.m_246336_(lvl.m_8055_(chain).m_60795_() && lvl.m_8055_(barrel).m_60795_()
                                        && (n.forge.furniture & barrelBit) == 0,
                                "Put back before forge.rebuildDays");
                        // Two days back, so the rebuild days have passed
                        n.forge.brokenDay -= 2L;
                    })
                    .m_177552_(() -> h.m_246336_((n.forge.furniture & barrelBit) != 0, "The barrel did not come back"))
                    .m_177562_(() -> {
                        var e = (BarrelBlockEntity) lvl.m_7702_(barrel);
                        h.m_246336_(Stockpile.isStockBarrel(e, n.id, "larder") && ForgeTestKit.items(e) == 0,
                                "The new barrel is not empty");
                        // The taken chain is not put back
                        h.m_246336_(lvl.m_8055_(chain).m_60795_() && (n.forge.taken & chainBit) != 0,
                                "The chain was put back");
                    })
                    .m_177552_(() -> h.m_246336_(n.forge.brokenDay < 0L, "The forge stays broken: " + n.forge.brokenDay))
                    .m_177543_();
        });
    }

}
