package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.block.ZombieMoundBlockEntity;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.SapperZombie;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.ai.NestWorkGoal;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModEntities;
import java.util.Arrays;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The nest automation contract, tested like the zombies themselves are: in a world.
 *
 * <p>The structures and crew are placed, the time of day set, and then the assertions are
 * about <em>what the zombies do</em>.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests {

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_protect", m_177042_ = 700)
    public static void zombiesNeverBreakNestStructures(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            var level = h.m_177100_();
            // Block entities are made breakable for this test, so only the nest's own protection
            // can keep the chest standing.
            SZConfig.testBreakBlockEntities = true;
            var nest = NestTestKit.hotMini(h, 2);
            NestTestKit.forceTemp(nest, NestTemp.WARM);
            var layout = NestManager.layout(nest);

            // A villager walled in obsidian right by the burrow and the stash chest.
            BlockState obsidian = Blocks.f_50080_.m_49966_();
            for (BlockPos f : List.of(new BlockPos(13, 2, 12), new BlockPos(13, 3, 12),
                    new BlockPos(14, 2, 11), new BlockPos(14, 3, 11), new BlockPos(13, 4, 11),
                    new BlockPos(13, 1, 11), new BlockPos(12, 3, 11), new BlockPos(12, 4, 11),
                    new BlockPos(13, 3, 10))) {
                h.m_177252_(f, obsidian);
            }
            // The two cells above the floor are cleared after the obsidian goes in, so the
            // villager stands in a pocket two blocks high.
            h.m_177107_(13, 2, 11, Blocks.f_50016_);
            h.m_177107_(13, 3, 11, Blocks.f_50016_);
            Villager villager = h.m_177321_(EntityType.f_20492_, 13, 2, 11);

            // The burrow and the stash chest are in place and protected.
            BlockPos burrow = h.m_177449_(new BlockPos(12, 2, 11));
            BlockPos chest = h.m_177449_(new BlockPos(13, 2, 10));
            h.m_246336_(level.m_8055_(burrow).m_60713_(ModBlocks.NEST_BURROW.get())
                    && level.m_8055_(chest).m_60713_(Blocks.f_50087_),
                    "The MINI's burrow 3 and stash chest should be there");
            h.m_246336_(NestManager.isProtected(level, chest) && NestManager.isProtected(level, burrow),
                    "The nest's chest and burrow are not protected");

            // A pickaxe miner hunting the villager may not break through the chest or the burrow.
            Zombie miner = h.m_177168_(EntityType.f_20501_, 9, 2, 9);
            miner.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            miner.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42385_));
            miner.m_6710_(villager);
            // The quick-break check and both destroy events must refuse before any time passes, so
            // the later checks test the goal logic and not just these rules.
            h.m_277053_(BlockBreaker.canBreakQuick(miner, level, chest, level.m_8055_(chest)),
                    "A zombie may break the stash chest");
            h.m_277053_(ForgeEventFactory.onEntityDestroyBlock(miner, chest, level.m_8055_(chest)),
                    "The destroy event let a zombie break the stash chest");
            h.m_277053_(ForgeEventFactory.onEntityDestroyBlock(miner, burrow, level.m_8055_(burrow)),
                    "The destroy event let a zombie break the burrow");

            // The hall's torch is a protected cell too.
            BlockPos torch = NestTestKit.mini(h, -2, 2, 2);
            h.m_246336_(level.m_8055_(torch).m_60713_(Blocks.f_50140_)
                    && layout.protectedCells().contains(torch.m_121878_()),
                    "The hall's torch should be there");

            // A Marauder trying to break the nest's own torch is stopped cold.
            MarauderZombie marauder = h.m_177321_(ModEntities.MARAUDER.get(), 7, 2, 9);

            // Then a lit Sapper beside the chest: its blast must spare the nest as well.
            SapperZombie[] sapperRef = new SapperZombie[1];
            // The miner and marauder get 600 ticks to try; then they are removed, so the Sapper's
            // blast is the only thing that could break the chest or burrow.
            h.m_177425_().m_177544_(600).m_177562_(() -> {
                h.m_246336_(level.m_8055_(burrow).m_60713_(ModBlocks.NEST_BURROW.get()),
                        "A zombie broke the burrow");
                h.m_246336_(level.m_8055_(chest).m_60713_(Blocks.f_50087_),
                        "A zombie broke the stash chest");
                h.m_246336_(level.m_8055_(torch).m_60713_(Blocks.f_50140_),
                        "The Marauder put out the nest's torch");
                miner.m_146870_();
                marauder.m_146870_();
                sapperRef[0] = h.m_177321_(ModEntities.SAPPER.get(), 12, 2, 10);
                sapperRef[0].lightFuse();
            }).m_177552_(() -> h.m_246336_(sapperRef[0].m_213877_(), "The Sapper has not gone off")).m_177562_(() -> {
                h.m_246336_(level.m_8055_(chest).m_60713_(Blocks.f_50087_),
                        "The Sapper's blast broke the stash chest");
                h.m_246336_(level.m_8055_(burrow).m_60713_(ModBlocks.NEST_BURROW.get()),
                        "The Sapper's blast broke the burrow");
                // The villager and loose items are removed so nothing is left for the next test in
                // the arena.
                villager.m_146870_();
                NestTestKit.clearItems(h);
            }).m_177543_();
        });
    }

    /**
     * The ruin: break a heart and <em>actually watch</em> what happens. The residents are
     * unlinked and scatter, the banked sleepers come back out into the world - one of them
     * still holding its keepsake pickaxe - and the stash chest keeps its contents.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_heart_break", m_177042_ = 200)
    public static void breakingTheHeartScattersTheNest(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            var level = h.m_177100_();
            var nest = NestTestKit.hotMini(h, 2);
            NestTestKit.watcher(h, 2, 2);
            NestTestKit.time(h, 6000L);
            var layout = NestManager.layout(nest);

            // Keepsake: a resident holding the keepsake pickaxe, sure to drop it, banked
            // into the nest.
            Zombie guard = NestTestKit.resident(h, nest, 9, 7, Items.f_42390_, Job.FORAGER);
            // A drop chance of 2.0 is above 1, so the pickaxe is always dropped, and the test can
            // look for it on the zombie that comes out of the bank.
            guard.m_21409_(EquipmentSlot.MAINHAND, 2.0F);
            // Banking takes the guard out of the world; the pickaxe must come back out with it.
            NestPopulation.bank(level, nest, guard, 2, level.m_46467_());

            // One more sleeper in the bank.
            NestTestKit.sleeper(h, nest, Items.f_42385_, Job.FORAGER, 3);

            // Two residents out in the world.
            Zombie a = NestTestKit.resident(h, nest, 8, 6, Items.f_42385_, Job.FORAGER);
            Zombie b = NestTestKit.resident(h, nest, 10, 8, Items.f_42385_, Job.FORAGER);

            // The stash chest holds something - it must survive too.
            BlockPos stash = layout.anchors().stashChests.get(0);
            if (level.m_7702_(stash) instanceof ChestBlockEntity chest) {
                chest.m_6836_(0, new ItemStack(Items.f_42415_, 3));
            }

            NestBank bank = NestManager.bank(level, nest);

            var breaker = NestTestKit.player(h, 12, 8);
            breaker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
            h.m_246336_(breaker.f_8941_.m_9280_(nest.heart), "The player could not break the heart");

            // The fact of the ruin: the nest is gone, with its cause of death.
            h.m_246336_(nest.state == NestState.ABANDONED && nest.cause == AbandonCause.HEART_BROKEN,
                    "Breaking the heart did not abandon the nest");

            for (Zombie z : List.of(a, b)) {
                ZombieMind mind = ZombieMind.get(z);
                h.m_246336_(mind.home == null && NestLink.tag(z) == null,
                        "A resident is still linked to the dead nest");
                h.m_246336_(mind.task == ZombieMind.Activity.SCATTER && mind.scatterFrom != null,
                        "A resident does not scatter: " + mind.task);
            }
            // The sleepers were stranded, not deleted: they sit in the bank, flagged as
            // orphans, and must come out within a few ticks.
            h.m_246336_(bank.orphans && bank.sleepers.size() == 2 && nest.virtual.isEmpty(),
                    "The sleepers should be waiting to come out");
            long start = level.m_46467_();
            h.m_177361_(() -> {
                h.m_246336_(bank.sleepers.isEmpty() && !bank.orphans,
                        "Sleepers are still in the dead nest's bank: " + bank.sleepers.size());
                // Sleepers must be released within 40 ticks of the break, whichever tick the
                // success check first passes on.
                h.m_246336_(level.m_46467_() - start <= 40L,
                        "Letting the sleepers out took " + (level.m_46467_() - start) + " ticks");
                List<Zombie> out = level.m_6443_(Zombie.class,
                        AABB.m_82321_(NestTestKit.arena(h)).m_82400_(16.0),
                        z -> z.m_21205_().m_150930_(Items.f_42390_));
                // Exactly one zombie may hold the keepsake: a second one would mean the pickaxe
                // was copied.
                h.m_246336_(out.size() == 1 && NestLink.tag(out.get(0)) == null
                        && ZombieMind.get(out.get(0)).task == ZombieMind.Activity.SCATTER,
                        "The keepsake pickaxe is not back in the world on a scattering zombie");
                h.m_246336_(level.m_7702_(stash) instanceof ChestBlockEntity stashChest
                        && stashChest.m_8020_(0).m_150930_(Items.f_42415_),
                        "The stash chest lost its contents");
            });
        });
    }

    /**
     * A resident caught under the open sky by day digs itself into a mound in the grass,
     * and at night climbs back out and heads home.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_mound", m_177042_ = 200)
    public static void aResidentCaughtByTheSunDigsIn(GameTestHelper h) {
        setup(h);
        whenLoaded(h, new BoundingBox(28, 0, 28, 36, 0, 36), () -> {
            var level = h.m_177100_();
            var nest = NestTestKit.hotMini(h, 1);
            SZConfig.testOutOfSight = 16;

            // A grass floor on the surface, relative to the test's origin.
            int ry = NestTestKit.surface(h, 28, 28, 36, 36) + 1 - h.m_177449_(BlockPos.f_121853_).m_123342_();
            BoundingBox grass = BoundingBox.m_162375_(h.m_177449_(new BlockPos(28, ry, 28)),
                    h.m_177449_(new BlockPos(36, ry, 36)));
            NestTestKit.fill(level, grass, Blocks.f_50440_.m_49966_());
            NestTestKit.time(h, 6000L);

            Zombie resident = h.m_177176_(EntityType.f_20501_, new BlockPos(32, ry + 1, 32));
            NestPopulation.link(level, nest, resident, Job.FORAGER, true);
            var watcher = NestTestKit.watcher(h, 32, 32);
            // The watcher is kept 4 blocks away on the same row, so the nest is live but the
            // resident is not in close view of it.
            watcher.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(32, ry + 1, 36))));
            BlockPos spot = h.m_177449_(new BlockPos(32, ry + 1, 32));

            h.m_177425_().m_177552_(() -> {
                h.m_246336_(resident.m_213877_() && level.m_8055_(spot).m_60713_(ModBlocks.ZOMBIE_MOUND.get()),
                        "The resident has not dug in");
                BlockEntity be = level.m_7702_(spot);
                var buried = be instanceof ZombieMoundBlockEntity mound ? mound.buried() : null;
                // The mound must store the whole zombie, with the link data that names this nest's
                // id.
                h.m_246336_(buried != null && buried.m_128469_("ForgeData")
                                .m_128469_("zenrovel_nest").m_128451_("Nest") == nest.id,
                        "The mound does not hold a resident of the nest");
            }).m_177562_(() -> NestTestKit.time(h, 18000L)).m_177552_(() -> {
                List<Zombie> back = level.m_6443_(Zombie.class,
                        new AABB(spot).m_82400_(4.0), z -> NestPopulation.linkOf(z, nest.id) != null);
                h.m_246336_(back.size() == 1, "The resident has not climbed out at night");
                NestLink link = NestTestKit.link(back.get(0));
                h.m_246336_(link.phase == NestLink.Phase.RETURNING,
                        "Out of its mound it is not going home: " + link.phase);
            }).m_177562_(() -> {
                // Zombies, grass and the mound cell are cleared, so the shared arena starts empty
                // for other tests.
                level.m_45976_(Zombie.class, new AABB(spot).m_82400_(8.0)).forEach(Entity::m_146870_);
                NestTestKit.fill(level, grass, Blocks.f_50016_.m_49966_());
                NestTestKit.fill(level,
                        new BoundingBox(spot.m_123341_() - 1, spot.m_123342_(), spot.m_123343_() - 1,
                                spot.m_123341_() + 1, spot.m_123342_() + 1, spot.m_123343_() + 1),
                        Blocks.f_50016_.m_49966_());
            }).m_177543_();
        });
    }

    /**
     * The only source of new rooms: residents swing real mining picks. A frontier is read
     * off the plan's own queue, and a mining worker must carve every one of those cells in
     * the world - then the plan's progress follows the blocks, and nothing drops.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_dig", m_177042_ = 900)
    public static void workersDigPlannedCellsWithoutDrops(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            SZConfig.testRoles = true;
            var level = h.m_177100_();
            var nest = NestTestKit.miniUpTo(h, RoomType.GATE_HALL);
            var layout = NestManager.layout(nest);

            // A small frontier read off the queue - the test never decides which cells
            // come next.
            int start = nest.planned;
            final int count = 6;
            int[] carves = NestTestKit.carves(layout, start, count);
            // Carves come back in queue order, so the last entry plus one is the first index past
            // the frontier; if carves 40 to 45 are returned, end is 46.
            int end = carves[carves.length - 1] + 1;
            // Capping the first stage right after the last carve keeps the worker from moving past
            // this frontier, so planned can be checked against an exact end.
            nest.stageEnd[0] = end;
            List<BlockPos> cells = Arrays.stream(carves)
                    .mapToObj(i -> BlockPos.m_122022_(layout.ops().pos(i)))
                    .toList();
            h.m_246336_(cells.stream().allMatch(c -> level.m_8055_(c).m_60713_(Blocks.f_50069_)),
                    "The frontier's cells should be rock");

            // A watcher makes the nest live; a lone pickaxe worker does the digging.
            NestTestKit.watcher(h, 2, 2);
            NestTestKit.crew(h, nest, 1);
            Zombie miner = NestTestKit.resident(h, nest, 2, 7, Items.f_42385_, Job.WORKER);

            // The work is felt while it happens: at least one cell must show damage partway
            // through progress, not only a sudden vanish.
            boolean[] cracked = {false};
            h.m_177423_(() -> {
                for (BlockPos c : cells) {
                    if (BlockBreaker.crack(level, c) > 0F) {
                        cracked[0] = true;
                        break;
                    }
                }
            });

            h.m_177361_(() -> {
                h.m_246336_(cells.stream().allMatch(c -> level.m_8055_(c).m_60795_()),
                        "Not every frontier cell is dug: "
                                + cells.stream().filter(c -> !level.m_8055_(c).m_60795_()).count()
                                + " left" + NestTestKit.describe(h, nest));
                // Planned must land exactly on end, not past it, because the stage cap stops
                // further progress.
                h.m_246336_(nest.planned == end, "Planned did not follow the work: "
                        + (nest.planned - start) + " of " + (end - start));
                int applied = nest.site != null ? nest.site.applied : -1;
                // applied counts blocks the worker changed; -1 stands for no site at all, which
                // can never equal count.
                h.m_246336_(applied == count, "The worker changed " + applied
                        + " blocks, not the " + count + " carves");
                h.m_246336_(cracked[0], "No crack was ever seen on the rock");
                h.m_246336_(miner.m_21205_().m_150930_(Items.f_42385_)
                        && miner.m_21205_().m_41773_() > 0,
                        "The pickaxe did not wear");
                // And nothing rolled out.
                List<ItemEntity> drops = level.m_45976_(ItemEntity.class,
                        AABB.m_82321_(NestTestKit.arena(h)).m_82400_(4.0));
                // Items are searched in the whole arena grown by 4 blocks, so a drop that rolled a
                // little past the edge still fails the test.
                h.m_246336_(drops.isEmpty(), "Digging dropped items: "
                        + drops.stream().map(e -> e.m_32055_() + " at "
                                + e.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_()
                                + " age " + e.m_32059_()).toList());
            });
        });
    }

    /**
     * The other half of the labour promise: without a pickaxe the crew still scratches at
     * the rock by hand. It is slower - at least three times an iron miner's pace on the same
     * block - and the crack on the stone shows the work going on.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_dig_hands", m_177042_ = 1400)
    public static void withoutPickaxesWorkersScratchRockByHand(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            SZConfig.testRoles = true;
            var level = h.m_177100_();
            var nest = NestTestKit.miniUpTo(h, RoomType.GATE_HALL);
            var layout = NestManager.layout(nest);

            // One carve: the bar is measured against an iron miner breaking the very
            // same block, in the same world.
            int first = NestTestKit.carves(layout, nest.planned, 1)[0];
            nest.stageEnd[0] = first + 1;
            BlockPos cell = BlockPos.m_122022_(layout.ops().pos(first));
            var stone = level.m_8055_(cell);

            // A watcher makes the nest live; the lone worker is EMPTY-HANDED.
            NestTestKit.watcher(h, 2, 2);
            // The sleepers are armed guards: no spare pickaxes.
            NestTestKit.sleeper(h, nest, Items.f_42383_, Job.GUARD, 0);
            NestTestKit.sleeper(h, nest, Items.f_42383_, Job.GUARD, 1);
            NestTestKit.crew(h, nest, 1);
            Zombie worker = NestTestKit.resident(h, nest, 2, 7, null, Job.WORKER);
            // The live count is set to one to match the single resident.
            nest.liveLoaded = 1;

            // Reference pace: what this very world hands out for swinging iron at the same
            // stone.
            var miner = EntityType.f_20501_.m_20615_(level);
            miner.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42385_));
            // progressPerTick is a fraction of a block per tick, so its reciprocal is the tick
            // count for one block: at 0.25 per tick an iron miner needs 4 ticks.
            float ironTicks = 1f / NestWorkGoal.progressPerTick(miner, level, cell, stone);

            // Minus one marks a tick not yet seen; world time is never negative, so the first real
            // reading always replaces it.
            long[] cracked = {-1L};
            long[] broken = {-1L};
            h.m_177423_(() -> {
                long now = level.m_46467_();
                if (cracked[0] < 0L && BlockBreaker.crack(level, cell) > 0F) cracked[0] = now;
                if (broken[0] < 0L && level.m_8055_(cell).m_60795_()) broken[0] = now;
            });

            h.m_177361_(() -> {
                h.m_246336_(broken[0] >= 0L, "The bare-handed worker has not broken the rock"
                        + NestTestKit.describe(h, nest));
                h.m_246336_(cracked[0] >= 0L, "The rock broke without a crack");
                // The count is inclusive of both the first cracked tick and the tick the cell
                // turned to air, so a crack and a break on the same tick give 1.
                long took = broken[0] - cracked[0] + 1L;
                // At least three times the iron pace, with two ticks of slack.
                h.m_246336_(took >= 3f * ironTicks - 2f, "By hand it took " + took
                        + " ticks, an iron miner takes " + ironTicks);
                h.m_246336_(worker.m_21205_().m_41619_()
                        && NestTestKit.link(worker).job == Job.WORKER,
                        "The worker is not a bare-handed worker");
            });
        });
    }
}
