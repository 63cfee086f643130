package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestClock;
import com.zenrovel.nest.NestConstruction;
import com.zenrovel.nest.NestJobs;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.RepairSweep;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.WorkOrder;
import com.zenrovel.nest.ai.KeeperSleepGoal;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests {

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_build", m_177042_ = 400)
    public static void workersPlaceMasonry(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            NestLayout layout = NestManager.layout(n);
            int gate = layout.roomUnit(RoomType.GATE);
            int crypt = layout.roomUnit(RoomType.CRYPT);
            BlockPos pillar = NestTestKit.mini(h, 2, 1, 0);
            BlockPos stoneWall = NestTestKit.mini(h, 5, 1, 2);
            BlockPos candle = NestTestKit.mini(h, 5, 2, 2);
            int pillarOp = NestTestKit.opAt(layout, gate, 2, pillar);
            int wallOp = NestTestKit.opAt(layout, crypt, 4, stoneWall);
            BlockState bricks = layout.ops().state(pillarOp);
            BlockState headstone = layout.ops().state(wallOp);
            h.m_246336_(level.m_8055_(pillar).m_60713_(bricks.m_60734_()) && level.m_8055_(stoneWall).m_60713_(headstone.m_60734_()),
                    "The MINI's gate pillar and grave should be built");
            // The pillar is replaced with a different block and the grave and candle are cleared.
            // Then the matching ops are marked unbuilt, so the layout and the world agree that
            // this work is still to do.
            level.m_7731_(pillar, Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(candle, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(stoneWall, Blocks.f_50016_.m_49966_(), 2);
            NestTestKit.unbuild(n, layout, gate, pillarOp);
            NestTestKit.unbuild(n, layout, crypt, wallOp);
            // The invulnerable villager stands on the grave cell. The headstone must wait for it
            // to leave, which the step after 40 ticks checks.
            Villager villager = h.m_177321_(EntityType.f_20492_, 6, 3, 2);
            villager.m_20331_(true);
            NestTestKit.watcher(h, 2, 2);
            NestTestKit.crew(h, n, 1);
            NestTestKit.resident(h, n, 9, 7, ModItems.ROTTEN_SCAFFOLD.get(), Job.WORKER);
            List<String> heard = new ArrayList<>();
            Consumer<PlayLevelSoundEvent.AtPosition> listener = e -> {
                if (e.getLevel() == level && e.getSound() != null)
                    heard.add(BlockPos.m_274446_(e.getPosition()).m_121878_() + " " + e.getSound().m_203334_().m_11660_());
            };
            // Sounds are recorded as "packed position + sound id". A placement counts only if it
            // played the block's own place sound at that exact cell.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayLevelSoundEvent.AtPosition.class, listener);
            String pillarSound = pillar.m_121878_() + " " + bricks.m_60827_().m_56777_().m_11660_();
            String wallSound = stoneWall.m_121878_() + " " + headstone.m_60827_().m_56777_().m_11660_();
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(level.m_8055_(pillar).m_60713_(bricks.m_60734_()), "The worker has not lined the pillar" + NestTestKit.describe(h, n)))
                    .m_177544_(40)
                    .m_177562_(() -> {
                        h.m_246336_(heard.contains(pillarSound), "The pillar went in without its place sound");
                        h.m_246336_(level.m_8055_(stoneWall).m_60795_() && villager.m_6084_(), "The headstone went in where the villager stands");
                        villager.m_146870_();
                    })
                    .m_177552_(() -> h.m_246336_(level.m_8055_(stoneWall).m_60713_(headstone.m_60734_()) && !level.m_8055_(candle).m_60795_(),
                            "The headstone and its candle were not put in once the villager left" + NestTestKit.describe(h, n)))
                    .m_177562_(() -> {
                        // The listener is removed once done, so it does not keep collecting sounds
                        // into later tests on the shared event bus.
                        MinecraftForge.EVENT_BUS.unregister(listener);
                        h.m_246336_(heard.contains(wallSound), "The headstone went in without its place sound");
                        // Unit state 2 is what both units must reach once their ops are built
                        // again.
                        h.m_246336_(n.unitState[gate] == 2 && n.unitState[crypt] == 2,
                                "The units do not show their work: " + n.unitState[gate] + " " + n.unitState[crypt]);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_work_fight", m_177042_ = 900)
    public static void workersFightAPlayerThenGoBackToWork(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            SZConfig.testRoles = true;
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.miniUpTo(h, RoomType.GATE_HALL);
            NestLayout layout = NestManager.layout(n);
            int[] carves = NestTestKit.carves(layout, n.planned, 6);
            // Ending stage 0 one op past the last carve of the first six units gives the miner
            // carve orders to take. Without it there might be no order in progress when the
            // villager appears.
            n.stageEnd[0] = carves[carves.length - 1] + 1;
            NestTestKit.watcher(h, 2, 2);
            NestTestKit.crew(h, n, 1);
            Zombie miner = NestTestKit.resident(h, n, 2, 7, Items.f_42385_, Job.WORKER);
            // These are one-element arrays so the sequence lambdas can share the order and the
            // villager across steps.
            WorkOrder[] held = {null};
            Villager[] prey = {null};
            h.m_177425_()
                    .m_177552_(() -> {
                        WorkOrder o = NestConstruction.orderOf(n, miner.m_20148_());
                        // A crack value above zero means the miner is partway through breaking the
                        // ordered block when the fight starts.
                        h.m_246336_(o != null && BlockBreaker.crack(level, o.pos()) > 0f, "The miner is not in the middle of an order yet" + NestTestKit.describe(h, n));
                        held[0] = o;
                    })
                    .m_177562_(() -> {
                        prey[0] = h.m_177321_(EntityType.f_20492_, 2, 2, 11);
                        miner.m_6710_(prey[0]);
                    })
                    .m_177552_(() -> h.m_246336_(NestConstruction.orderOf(n, miner.m_20148_()) == null
                                    && !NestConstruction.orders(n).contains(held[0]),
                            "The miner still holds its order while it fights"))
                    .m_177552_(() -> h.m_246336_(prey[0].m_21223_() < prey[0].m_21233_(), "The miner has not gone for the villager"))
                    .m_177562_(() -> prey[0].m_6074_())
                    .m_177552_(() -> h.m_246336_(level.m_8055_(held[0].pos()).m_60795_(),
                            "The order was not finished after the fight" + NestTestKit.describe(h, n)))
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_work_frontier", m_177042_ = 1200)
    public static void hotNestGrowsOnlyByItsWorkers(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            SZConfig.testRoles = true;
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.miniUpTo(h, RoomType.CRYPT);
            NestLayout layout = NestManager.layout(n);
            int gate = layout.roomUnit(RoomType.GATE);
            int crypt = layout.roomUnit(RoomType.CRYPT);
            BlockPos pillar = NestTestKit.mini(h, 2, 1, 0);
            int pillarOp = NestTestKit.opAt(layout, gate, 2, pillar);
            BlockState bricks = layout.ops().state(pillarOp);
            level.m_7731_(pillar, Blocks.f_50069_.m_49966_(), 2);
            NestTestKit.unbuild(n, layout, gate, pillarOp);
            List<BlockPos> cryptCells = NestTestKit.carveCells(layout, crypt);
            NestTestKit.watcher(h, 2, 2);
            NestTestKit.time(h, 6000L);
            int before = n.planned;
            // Advancing the simulation by 2000 ticks must not change `planned`. A HOT nest grows
            // only through the work of loaded workers, not through virtual growth.
            NestSim.advance(n, SimEnv.of(level).at(level.m_46467_() + 2000L, level.m_46468_() + 2000L));
            h.m_246336_(n.planned == before, "A HOT nest grew virtually: " + (n.planned - before));
            List<String> wrong = new ArrayList<>();
            // By day, every order taken must be an op under cover
            h.m_177423_(() -> {
                // The monitor only looks at orders taken before time of day 13000. The test
                // switches to night (18000) later, and facade ops are allowed then.
                if (NestClock.tod(level) < 13000L) {
                    for (WorkOrder o : NestConstruction.orders(n)) {
                        // Flag 32 on an op is what this test treats as under cover. A day order
                        // without it is recorded with its position.
                        if (!NestConstruction.op(n, layout, o).has(32))
                            wrong.add(o.pos().m_123344_());
                    }
                }
            });
            Zombie[] crew = new Zombie[2];
            int[] applied = {0};
            h.m_177425_()
                    .m_177544_(100)
                    .m_177562_(() -> {
                        h.m_246336_(n.planned == before
                                        && cryptCells.stream().allMatch(c -> level.m_8055_(c).m_60713_(Blocks.f_50069_))
                                        && level.m_8055_(pillar).m_60713_(Blocks.f_50069_),
                                "Something was built with no worker there");
                        NestTestKit.crew(h, n, 2);
                        crew[0] = NestTestKit.resident(h, n, 9, 7, Items.f_42385_, Job.WORKER);
                        crew[1] = NestTestKit.resident(h, n, 10, 8, Items.f_42385_, Job.WORKER);
                    })
                    .m_177552_(() -> h.m_246336_(n.unitState[crypt] == 2 && n.planned == NestSim.stageEnd(n, 1),
                            "The day crew has not dug the crypt" + NestTestKit.describe(h, n)))
                    .m_177562_(() -> {
                        h.m_246336_(wrong.isEmpty(), "By day the crew took ops that are not under cover: " + wrong);
                        h.m_246336_(level.m_8055_(pillar).m_60713_(Blocks.f_50069_), "The facade was worked by day");
                        h.m_246336_(level.m_8055_(NestTestKit.mini(h, 4, 0, 2)).m_60713_(Blocks.f_50599_)
                                        && level.m_8055_(NestTestKit.mini(h, 5, 0, 2)).m_60713_(Blocks.f_50599_)
                                        && level.m_8055_(NestTestKit.mini(h, 5, 1, 2)).m_60734_() instanceof WallBlock
                                        && level.m_8055_(NestTestKit.mini(h, 5, 2, 2)).m_204336_(BlockTags.f_144265_),
                                "The crypt's grave is not complete");
                        h.m_246336_(n.unitSkips[crypt] == 0, "The crew skipped " + n.unitSkips[crypt] + " of the crypt's ops");
                        h.m_246336_(level.m_45976_(ItemEntity.class, AABB.m_82321_(NestTestKit.arena(h)).m_82400_(4.0)).isEmpty(), "The crew dropped items");
                        // The applied count is noted before night falls, so the final check can
                        // prove the pillar came back through a worker applying an op.
                        applied[0] = n.site.applied;
                        NestTestKit.time(h, 18000L);
                    })
                    .m_177552_(() -> h.m_246336_(level.m_8055_(pillar).m_60713_(bricks.m_60734_()), "The facade was not worked at night" + NestTestKit.describe(h, n)))
                    .m_177562_(() -> h.m_246336_(n.site.applied > applied[0], "The watched pillar was not the workers' work"))
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_repair", m_177042_ = 600)
    public static void repairsRestoreBrokenNestBlocks(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The repair-op budget is raised so the sweep is not limited by it during this test.
            SZConfig.testNestRepairOps = 1024;
            Nest n = NestTestKit.hotMini(h, 1);
            NestLayout layout = NestManager.layout(n);
            int gate = layout.roomUnit(RoomType.GATE);
            int hall = layout.roomUnit(RoomType.GATE_HALL);
            BlockPos pillar = NestTestKit.mini(h, 2, 1, 0);
            BlockPos torch = NestTestKit.mini(h, 3, 2, 6);
            BlockState bricks = level.m_8055_(pillar);
            BlockState light = level.m_8055_(torch);
            h.m_246336_(bricks.m_60713_(Blocks.f_50222_) && light.m_60713_(Blocks.f_50140_),
                    "The MINI's pillar and hall torch should be there");
            // The repair queue is keyed by the op's index inside its unit, so the unit's start is
            // subtracted from the global op index.
            int pillarK = NestTestKit.opAt(layout, gate, 2, pillar) - layout.units().get(gate).start();
            int torchK = NestTestKit.opAt(layout, hall, 4, torch) - layout.units().get(hall).start();
            ServerPlayer player = NestTestKit.watcher(h, 2, 2);
            NestTestKit.crew(h, n, 1);
            Zombie builder = NestTestKit.resident(h, n, 9, 7, ModItems.ROTTEN_SCAFFOLD.get(), Job.WORKER);
            h.m_246336_(player.f_8941_.m_9280_(pillar) && player.f_8941_.m_9280_(torch),
                    "The player could not break them");
            h.m_246336_(level.m_8055_(pillar).m_60795_() && level.m_8055_(torch).m_60795_(),
                    "The pillar and the torch should be gone");
            // The torch is a fitting and is not meant to be repaired. The pillar is structure and
            // is meant to be repaired. The later checks rely on this split.
            h.m_246336_(RepairSweep.fitting(light) && !RepairSweep.fitting(bricks),
                    "The torch should be a fitting, the pillar not");
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(level.m_8055_(pillar) == bricks,
                            "The worker has not put the pillar back" + NestTestKit.describe(h, n)))
                    .m_177562_(() -> {
                        h.m_246336_(n.site.applied >= 1, "It was not put back by the worker: " + n.site.applied);
                        h.m_246336_(level.m_8055_(torch).m_60795_() && !n.site.repairQueued(hall, torchK),
                                "The torch was put back (or queued)");
                        builder.m_146870_();
                        // The virtual queue is cleared after removing the worker, so the second
                        // repair can only come from the sweep queueing it again.
                        n.virtual.clear();
                        player.f_8941_.m_9280_(pillar);
                    })
                    .m_177552_(() -> h.m_246336_(n.site.repairQueued(gate, pillarK), "The sweep has not queued the pillar again"))
                    .m_177562_(() -> {
                        // While the player is still nearby, the queued pillar must stay broken.
                        h.m_246336_(level.m_8055_(pillar).m_60795_(), "The pillar came back next to the player");
                        h.m_277053_(n.site.repairQueued(hall, torchK), "The sweep queued the torch");
                        // The nest is made WARM and the player is removed, so the materialiser is
                        // what puts the queued pillar back.
                        NestTestKit.forceTemp(n, NestTemp.WARM);
                        player.m_284548_().m_143261_(player, Entity.RemovalReason.DISCARDED);
                    })
                    .m_177552_(() -> h.m_246336_(level.m_8055_(pillar) == bricks, "The materialiser has not put the pillar back"))
                    .m_177562_(() -> h.m_246336_(n.site.repairs() == 0 && level.m_8055_(torch).m_60795_(),
                            "Repairs are still queued (" + n.site.repairs() + "), or the torch came back"))
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_keeper_back", m_177042_ = 700)
    public static void theKeeperWalksBackToItsHoardAfterAChase(GameTestHelper h) {
        setup(h);
        BoundingBox arena = new BoundingBox(2, 0, 20, 34, 0, 34);
        whenLoaded(h, arena, () -> {
            ServerLevel level = h.m_177100_();
            // This is the surface height over the arena's far corner, relative to the test origin.
            // The terrace sits one block above it, so the layer y = ry is free for the nest and
            // the path back.
            int ry = NestTestKit.surface(h, 2, 20, 34, 34) + 1 - h.m_177449_(BlockPos.f_121853_).m_123342_();
            BoundingBox terrace = NestTestKit.sky(h, new BoundingBox(2, ry, 20, 34, ry, 34));
            BoundingBox rock = NestTestKit.sky(h, new BoundingBox(24, ry + 1, 20, 34, ry + 8, 34));
            // The nest is founded facing east at the rock's west edge with a fixed seed (42), so
            // the hoard and the layout come out the same on every run.
            Nest n = NestManager.found(level, MiniPlan.at(h.m_177449_(new BlockPos(24, ry + 1, 27)), Direction.EAST, 42L), FoundReason.TEST);
            NestTestKit.plannedTo(n, 2);
            // The nest is flushed into real blocks, then the virtual queue is cleared, so nothing
            // placed later by the materialiser can be mistaken for the keeper's own return.
            NestMaterializer.flush(level, n, true);
            n.virtual.clear();
            NestTestKit.forceTemp(n, NestTemp.HOT);
            BlockPos hoard = NestManager.layout(n).anchors().hoard;
            ServerPlayer watcher = NestTestKit.watcher(h, 10, 31);
            watcher.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(10, ry + 1, 31))));
            BruteZombie keeper = h.m_177176_(ModEntities.BRUTE.get(), new BlockPos(6, ry + 1, 27));
            NestPopulation.link(level, n, keeper, Job.KEEPER, true);
            // This is a squared distance: 400 is 20 blocks squared, which matches the message.
            h.m_246336_(keeper.m_20238_(Vec3.m_82539_(hoard)) > 400.0, "The keeper should start more than 20 blocks from its hoard");
            Vec3[] last = {keeper.m_20182_()};
            double[] closest = {Double.MAX_VALUE};
            List<String> jumps = new ArrayList<>();
            // While awake, the keeper must walk (no jumps) and come near the hoard
            h.m_177423_(() -> {
                NestLink link = NestTestKit.link(keeper);
                if (link != null && !link.keeperAsleep) {
                    // More than 3 blocks between two ticks counts as a jump. The last position is
                    // still updated while asleep, so waking up does not show up as a false jump.
                    if (keeper.m_20182_().m_82554_(last[0]) > 3.0)
                        jumps.add(last[0] + " -> " + keeper.m_20182_());
                    // Only awake ticks count toward the closest approach, so the 16-block check at
                    // the end shows the keeper walked there and did not just wake up beside the
                    // hoard.
                    closest[0] = Math.min(closest[0], keeper.m_20182_().m_82554_(Vec3.m_82539_(hoard)));
                }
                last[0] = keeper.m_20182_();
            });
            h.m_177361_(() -> {
                NestLink link = NestTestKit.link(keeper);
                h.m_246336_(link != null && link.keeperAsleep && keeper.m_5803_(),
                        "The keeper has not gone back to its hoard: "
                                + keeper.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_()
                                + NestTestKit.describe(h, n));
                h.m_246336_(jumps.isEmpty() && closest[0] <= 16.0, "It did not walk back: " + jumps + ", closest " + closest[0]);
                h.m_246336_(keeper.m_21257_().orElseThrow().equals(hoard), "It lay down somewhere else than the hoard");
                keeper.m_146870_();
                // The rock and the terrace are filled with air so the blocks placed outside the
                // template do not remain in the world for later tests.
                NestTestKit.fill(level, rock, Blocks.f_50016_.m_49966_());
                NestTestKit.fill(level, terrace, Blocks.f_50016_.m_49966_());
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_keeper_job", m_177042_ = 100)
    public static void aKeeperThatLosesItsJobGetsUp(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 2);
            NestTestKit.watcher(h, 2, 2);
            NestTestKit.time(h, 6000L);
            BlockPos hoard = NestManager.layout(n).anchors().hoard;
            BruteZombie brute = h.m_177168_(ModEntities.BRUTE.get(), 9, 2, 6);
            NestPopulation.link(level, n, brute, Job.KEEPER, true);
            NestLink link = NestTestKit.link(brute);
            brute.m_20219_(Vec3.m_82539_(hoard));
            KeeperSleepGoal.sleep(brute, link);
            h.m_246336_(brute.m_5803_() && link.keeperAsleep && link.targetsOff, "The keeper should be asleep on its hoard");
            // Changing the treasury unit's state takes the keeper's job away
            n.unitState[n.marks.treasuryUnit()] = 3;
            NestJobs.assign(level, n);
            h.m_246336_(link.job != Job.KEEPER, "It is still the keeper: " + link.job);
            h.m_246336_(!link.keeperAsleep && !link.targetsOff && !brute.m_5803_(),
                    "The keeper that lost its job still lies on the hoard, deaf");
            // A second later it must still be up
            h.m_177306_(20L, () -> {
                h.m_246336_(!link.keeperAsleep && !link.targetsOff && !brute.m_5803_(),
                        "It lay down on the hoard again");
                brute.m_146870_();
                h.m_177412_();
            });
        });
    }
}
