package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.block.NestBurrowBlock;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.OpResult;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.ai.ArmFromTreasuryGoal;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.Op;
import com.zenrovel.nest.build.kits.MineKit;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.site.LevelSiteProbe;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests {

    /** A nest nobody watched fills its burrows with virtual sleepers by day; a noise at a burrow
     *  wakes the ones there, and the heart's alarm brings everybody out. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_r3_day", m_177042_ = 400)
    public static void aNestNobodyWatchedIsFullByDay(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            NestTestKit.time(helper, 6000L);
            NestLayout layout = NestManager.layout(nest);
            List<Anchors.Burrow> burrows = layout.anchors().burrows;
            nest.virtual.put("minecraft:zombie#normal", 5);
            Zombie late = NestTestKit.resident(helper, nest, 9, 7, Items.f_42385_, Job.FORAGER);
            helper.m_246336_(NestPopulation.bank(level, nest, late, -2, level.m_46467_()),
                    "The resident could not be banked");
            NestBank bank = NestManager.bank(level, nest);
            int mine = bank.sleepers.get(0).burrow;
            helper.m_246336_(mine >= 0, "A resident banked out of sight got no burrow");
            NestPopulation.syncBurrows(level, nest, layout);
            int occupied = 0;
            // The first occupied burrow that isn't the banked resident's holds virtual sleepers.
            int virtualBurrow = -1;
            for (int b = 0; b < burrows.size(); b++) {
                if (level.m_8055_(burrows.get(b).pos()).m_61143_(NestBurrowBlock.OCCUPIED)) {
                    occupied++;
                    // Only the first occupied burrow other than the banked resident's is kept;
                    // later matches leave virtualBurrow as it was.
                    virtualBurrow = virtualBurrow < 0 && b != mine ? b : virtualBurrow;
                }
            }
            // Five virtual sleepers are put in before syncing, so at least three burrows are
            // expected to show as occupied, and one of them must not be the banked resident's.
            helper.m_246336_(occupied >= 3 && virtualBurrow >= 0,
                    "The burrows don't show the virtual sleepers: " + occupied + " occupied");
            BlockPos at = burrows.get(virtualBurrow).pos();
            BlockPos front = burrows.get(virtualBurrow).front();
            // The noise is centred on the burrow block itself with a radius of 3.0, so only the
            // sleepers there should wake, not the whole nest.
            NestManager.onNoise(level, Vec3.m_82512_(at), 3.0, null);
            helper.m_246336_(!nest.wakeBurrows.isEmpty(), "A noise at an occupied burrow woke nobody");
            // The count is read now, because wakeBurrows can change once the woken residents come
            // out; later checks rely on this number.
            int woken = nest.wakeBurrows.size();
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(nest.virtualTotal() == 5 - woken
                    && NestTestKit.residents(level, nest).size() == woken,
                    "The virtual residents woken at the burrow did not come out: " + nest.virtualTotal()
                    + NestTestKit.describe(helper, nest))).m_177562_(() -> {
                for (Mob m : NestTestKit.residents(level, nest)) {
                    // 16.0 is a squared distance, so a woken resident must stand within 4 blocks
                    // of its burrow's front.
                    helper.m_246336_(m.m_20238_(Vec3.m_82539_(front)) < 16.0,
                            "A woken virtual resident came out far from its burrow: " + m.m_20183_());
                }
                // The heart's alarm must empty both the virtual count and the bank: five virtual
                // plus the one banked resident makes the six loaded residents checked next.
                NestPopulation.alarm(level, nest, NestPopulation.Alarm.HEART, Vec3.m_82512_(nest.heart), null);
            }).m_177552_(() -> helper.m_246336_(nest.virtualTotal() == 0 && bank.sleepers.isEmpty()
                    && NestTestKit.residents(level, nest).size() == 6,
                    "The heart's alarm did not bring everybody out: " + nest.virtualTotal() + " virtual, "
                    + bank.sleepers.size() + " asleep" + NestTestKit.describe(helper, nest)))
                    .m_177562_(() -> NestTestKit.residents(level, nest).forEach(Entity::m_146870_)).m_177543_();
        });
    }

    /** By day only the day crew comes out of the virtual residents: the miner, not the others. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_r3_crew", m_177042_ = 300)
    public static void theDayCrewComesOutOfTheVirtualOnes(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            // testRoles is set before any resident is made, so the miner's role is in force when
            // it comes out.
            SZConfig.testRoles = true;
            ServerLevel level = helper.m_177100_();
            Nest nest = NestTestKit.miniUpTo(helper, RoomType.CRYPT);
            NestTestKit.watcher(helper, 2, 2);
            NestTestKit.time(helper, 6000L);
            // One miner and two ordinary zombies are virtual; by day exactly one should come out,
            // and it must be the miner, leaving the two ordinary ones counted.
            nest.virtual.put("minecraft:zombie#miner:iron", 1);
            nest.virtual.put("minecraft:zombie#normal", 2);
            helper.m_177361_(() -> {
                List<Mob> up = NestTestKit.residents(level, nest);
                helper.m_246336_(up.size() == 1,
                        "The day crew did not come out of the virtual residents (or too many did): " + up.size()
                        + NestTestKit.describe(helper, nest));
                NestLink link = NestTestKit.link(up.get(0));
                helper.m_246336_(link != null && link.job == Job.WORKER && link.dayCrew
                        && Role.of(up.get(0)) == Role.MINER,
                        "The one out is not a miner on the day crew" + NestTestKit.describe(helper, nest));
                helper.m_246336_(nest.virtual.getInt("minecraft:zombie#miner:iron") == 0
                        && nest.virtual.getInt("minecraft:zombie#normal") == 2,
                        "The wrong virtual resident came out: " + nest.virtual);
                up.forEach(Entity::m_146870_);
            });
        });
    }

    /** Breaking the heart leaves the virtual sleepers as orphans; they come out as ordinary
     *  zombies and scatter. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_r3_scatter", m_177042_ = 200)
    public static void whenTheHeartBreaksTheVirtualSleepersScatterToo(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            NestTestKit.time(helper, 6000L);
            nest.virtual.put("minecraft:zombie#miner:iron", 3);
            NestBank bank = NestManager.bank(level, nest);
            ServerPlayer breaker = NestTestKit.player(helper, 12, 8);
            breaker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
            // The player breaks the heart with a held item, so the bank is left with orphans while
            // all three virtual miners are still counted.
            helper.m_246336_(breaker.f_8941_.m_9280_(nest.heart), "The player could not break the heart");
            helper.m_246336_(nest.state == NestState.ABANDONED && bank.orphans
                    && nest.virtual.getInt("minecraft:zombie#miner:iron") == 3,
                    "The virtual ones in the burrows should be waiting to come out: " + nest.virtual);
            helper.m_177361_(() -> {
                helper.m_246336_(nest.virtual.isEmpty() && !bank.orphans,
                        "The virtual sleepers have not all come out: " + nest.virtual);
                List<Zombie> out = level.m_6443_(Zombie.class,
                        AABB.m_82321_(NestTestKit.arena(helper)).m_82400_(16.0),
                        z -> z.m_21205_().m_150930_(Items.f_42385_) && NestLink.tag(z) == null);
                helper.m_246336_(out.size() == 3
                        && out.stream().allMatch(z -> ZombieMind.get(z).task == ZombieMind.Activity.SCATTER),
                        "Three ordinary miners should be scattering: " + out.size());
                out.forEach(Entity::m_146870_);
            });
        });
    }

    /** A HOT nest grows on paper only while it has no burrow for its workers to come out of and
     *  no worker out. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_r3_frozen", m_177042_ = 40)
    public static void aHotNestWithoutBurrowsGrowsOnPaper(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            NestTestKit.stoneSite(helper);
            Nest nest = NestManager.found(level, NestTestKit.miniPlan(helper), FoundReason.TEST);
            NestLayout layout = NestManager.layout(nest);
            NestTestKit.forceTemp(nest, NestTemp.HOT);
            // The first check is made before burrowsBuilt is forced, so it tests the layout itself
            // rather than the flag.
            helper.m_277053_(NestPopulation.anyBurrowBuilt(nest, layout), "A nest just founded has no burrow");
            nest.burrowsBuilt = true;
            // Each advance is given twelve thousand ticks since the last sim, so any growth on
            // paper would show in planned.
            nest.lastSim = level.m_46467_() - 12000L;
            NestSim.advance(nest, NestTestKit.quietEnv(helper));
            helper.m_246336_(nest.planned == 0,
                    "A HOT nest whose workers can come out grew on paper: " + nest.planned);
            // With no burrow and no worker out the same span must give planned > 0; this is the
            // only case that grows.
            nest.burrowsBuilt = false;
            nest.lastSim = level.m_46467_() - 12000L;
            NestSim.advance(nest, NestTestKit.quietEnv(helper));
            helper.m_246336_(nest.planned > 0, "A HOT nest with nowhere for its workers to come out stayed frozen");
            Zombie worker = NestTestKit.resident(helper, nest, 2, 7, null, Job.WORKER);
            // workersOut must see the loaded worker before the flag is forced, so the flag set
            // next matches what the world shows.
            helper.m_246336_(NestPopulation.workersOut(level, nest), "A loaded worker of the nest is not seen as out");
            nest.workersOut = true;
            int planned = nest.planned;
            nest.lastSim = level.m_46467_() - 12000L;
            NestSim.advance(nest, NestTestKit.quietEnv(helper));
            helper.m_246336_(nest.planned == planned,
                    "A HOT nest with a worker out grew on paper as well: " + (nest.planned - planned) + " ops");
            worker.m_146870_();
            helper.m_177412_();
        });
    }

    /** The site probe sees water under ice, and under any block set right on it. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_r3_ice", m_177042_ = 20)
    public static void frozenWaterIsStillWater(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        // All three columns share one surface height, so each probe looks at the same y.
        int top = NestTestKit.surface(helper, 3, 3, 5, 3);
        BlockPos ice = helper.m_177449_(new BlockPos(3, 0, 3)).m_175288_(top);
        BlockPos packed = helper.m_177449_(new BlockPos(4, 0, 3)).m_175288_(top);
        BlockPos stone = helper.m_177449_(new BlockPos(5, 0, 3)).m_175288_(top);
        // Every block placed here is listed so the finally block can turn it back to air even if a
        // check fails.
        List<BlockPos> set = List.of(ice, ice.m_7494_(), packed, packed.m_7494_(), stone, stone.m_7494_());
        level.m_7731_(ice, Blocks.f_49990_.m_49966_(), 2);
        level.m_7731_(ice.m_7494_(), Blocks.f_50126_.m_49966_(), 2);
        level.m_7731_(packed, Blocks.f_49990_.m_49966_(), 2);
        level.m_7731_(packed.m_7494_(), Blocks.f_50354_.m_49966_(), 2);
        level.m_7731_(stone, Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(stone.m_7494_(), Blocks.f_50069_.m_49966_(), 2);
        LevelSiteProbe probe = new LevelSiteProbe(level);
        try {
            helper.m_246336_(probe.wet(ice.m_123341_(), ice.m_123343_()), "Ice on water should count as water");
            helper.m_246336_(probe.wet(packed.m_123341_(), packed.m_123343_()),
                    "A block right on water should count as water");
            // Stone on stone is the case that must not count as water, so wet does not just look
            // at any block under a surface.
            helper.m_277053_(probe.wet(stone.m_123341_(), stone.m_123343_()), "Stone counted as water");
        } finally {
            set.forEach(p -> level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2));
        }
        helper.m_177412_();
    }

    /** On Peaceful, vanilla discards monsters, gear and all. Going Peaceful puts the nest's
     *  residents to bed instead. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_r3_peaceful", m_177042_ = 100)
    public static void peacefulPutsTheResidentsToBed(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = NestTestKit.hotMini(helper, 1);
            Zombie resident = NestTestKit.resident(helper, nest, 9, 7, Items.f_42385_, Job.FORAGER);
            UUID uuid = resident.m_20148_();
            Difficulty before = level.m_46791_();
            // Switching to Peaceful is what banks the resident; the test relies on this happening
            // at once, within the call.
            level.m_7654_().m_129827_(Difficulty.PEACEFUL, true);
            try {
                helper.m_246336_(resident.m_213877_() && NestManager.bank(level, nest).sleepers.stream()
                        .anyMatch(s -> s.uuid.equals(uuid)),
                    "Going Peaceful did not put the resident to bed (vanilla discards it, gear and all)");
            } finally {
                // The difficulty is put back even on failure; if it was already Peaceful, Normal
                // is used instead so later tests can spawn monsters.
                level.m_7654_().m_129827_(before == Difficulty.PEACEFUL ? Difficulty.NORMAL : before, true);
            }
            helper.m_177412_();
        });
    }

    /** Carving the bare rock must not pop off a player's torch or drop a player's item frame
     *  hanging on it, and asking must not change the world. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_r3_torch", m_177042_ = 100)
    public static void carvingLeavesPlayersThingsOnTheRock(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            NestTestKit.stoneSite(helper);
            Nest nest = NestManager.found(level, NestTestKit.miniPlan(helper), FoundReason.TEST);
            NestLayout layout = NestManager.layout(nest);
            int gate = layout.roomUnit(RoomType.GATE);

            BlockPos rock = NestTestKit.mini(helper, 0, 1, 0);
            BlockPos front = NestTestKit.mini(helper, 0, 1, -1);
            // toRock is null unless front and rock are neighbours on one axis; the setup check
            // below relies on that.
            Direction toRock = Direction.m_122378_(
                rock.m_123341_() - front.m_123341_(), rock.m_123342_() - front.m_123342_(),
                rock.m_123343_() - front.m_123343_());
            Op carve = layout.ops().get(NestTestKit.opAt(layout, gate, 0, rock));
            helper.m_246336_(level.m_8055_(front).m_60795_()
                    && level.m_8055_(rock).m_60713_(Blocks.f_50069_) && toRock != null, "The setup is wrong");

            // The bare rock must give APPLIED first, so the SKIP results after can only come from
            // the torch or the frame.
            helper.m_246336_(OpSafety.check(level, nest, layout, carve) == OpResult.APPLIED,
                "The bare rock should be dug");

            // A player's torch on the rock: don't take it down.
            level.m_7731_(front, Blocks.f_50082_.m_49966_()
                .m_61124_(WallTorchBlock.f_58119_, toRock.m_122424_()), 3);
            helper.m_246336_(level.m_8055_(front).m_60713_(Blocks.f_50082_), "The torch should hang on the rock");
            helper.m_246336_(OpSafety.check(level, nest, layout, carve) == OpResult.SKIP,
                "Carving would pop a player's torch off the rock");
            // check only decides: the rock and the torch must both still be there after it answers
            // SKIP.
            helper.m_246336_(level.m_8055_(rock).m_60713_(Blocks.f_50069_)
                && level.m_8055_(front).m_60713_(Blocks.f_50082_), "Asking changed the world");

            // And an item frame — it isn't a block at all: breaking the wall would drop it.
            level.m_7731_(front, Blocks.f_50016_.m_49966_(), 3);
            ItemFrame frame = new ItemFrame(level, front, toRock.m_122424_());
            level.m_7967_(frame);
            helper.m_246336_(OpSafety.check(level, nest, layout, carve) == OpResult.SKIP,
                "Carving would drop a player's item frame");
            frame.m_146870_();
            // Once the frame is gone the same op is APPLIED again, so the SKIP came from the frame
            // alone.
            helper.m_246336_(OpSafety.check(level, nest, layout, carve) == OpResult.APPLIED,
                "With nothing on it the rock should be dug again");
            helper.m_177412_();
        });
    }

    /** A chest counts as the nest's treasury only if the nest set it there; a player's chest in
     *  its place counts as nothing. A trophy that can't be set back up goes into the stash. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_r3_chests", m_177042_ = 200)
    public static void onlyTheNestsOwnChestsAreItsTreasury(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        Nest nest = NestTestKit.hotMini(helper, 1);
        NestTestKit.forceTemp(nest, NestTemp.WARM);
        NestLayout layout = NestManager.layout(nest);
        List<BlockPos> stash = layout.anchors().stashChests;
        helper.m_246336_(stash.stream().allMatch(p -> Treasury.isNestChest(level.m_7702_(p), nest.id)),
            "The nest did not mark the chests it set down");

        // A trophy with nothing to set back up.
        NestBank bank = NestManager.bank(level, nest);
        // An air block state gives the trophy nothing to set back up, so it has to end up in the
        // stash as its item.
        bank.trophies.add(new NestBank.Trophy(Blocks.f_50016_.m_49966_(),
            new ItemStack(Items.f_41962_), level.m_46467_()));
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(bank.trophies.isEmpty()
                && NestTestKit.inChests(level, stash, Items.f_41962_) == 1,
            "The trophy that can't be set up is still waiting: " + bank.trophies.size())).m_177562_(() -> {
            // Now the stash is gone and a player's chest stands in its place.
            stash.forEach(p -> level.m_7731_(p, Blocks.f_50016_.m_49966_(), 18));
            BlockPos mine = stash.get(0);
            level.m_7731_(mine, Blocks.f_50087_.m_49966_(), 3);
            helper.m_277053_(NestManager.isTreasury(level, mine), "A player's chest in the stash's place counts as the nest's treasury");

            // Loot must NOT follow them in.
            ItemStack rest = Treasury.deposit(level, nest, new ItemStack(Items.f_42415_), level.m_46467_());
            // deposit returns an empty stack, yet the loot must be in the bank's inbox, not in the
            // player's chest.
            helper.m_246336_(rest.m_41619_() && NestTestKit.inChests(level, List.of(mine), Items.f_42415_) == 0
                    && bank.inbox.stream().anyMatch(e -> e.item().m_150930_(Items.f_42415_)),
                "Loot went into a player's chest");

            // The shrine's op at the chest is skipped, never claimed as the treasury.
            int shrine = layout.roomUnit(RoomType.SHRINE);
            int op = NestTestKit.opAt(layout, shrine, 5, mine);
            // The shrine's op at that spot must be SKIP, so the nest never claims a chest it did
            // not mark.
            helper.m_246336_(OpSafety.check(level, nest, layout, layout.ops().get(op)) == OpResult.SKIP,
                "The nest would take the player's chest over");
            level.m_7731_(mine, Blocks.f_50016_.m_49966_(), 18);
        }).m_177543_();
    }

    /** A zombie holding a hoe must not keep swapping it for what the stash chest has. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_r3_hoe", m_177042_ = 100)
    public static void aZombieWithAHoeDoesNotSwapItForever(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            NestTestKit.time(helper, 14000L);
            NestLayout layout = NestManager.layout(nest);

            BlockPos stash = layout.anchors().stashChests.get(0);
            helper.m_246336_(level.m_7702_(stash) instanceof ChestBlockEntity,
                "The stash chest should be there");
            ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(stash);
            // The chest offers another item next to a hoe, so a farmer holding a hoe has something
            // it could swap for.
            chest.m_6836_(0, new ItemStack(Items.f_42387_));
            chest.m_6836_(1, new ItemStack(Items.f_42421_));

            Zombie farmer = NestTestKit.resident(helper, nest, 9, 7, Items.f_42387_, Job.FORAGER);
            NestLink link = NestTestKit.link(farmer);
            // The farmer is marked inside so worthArming looks at the stash at all; it must still
            // say no.
            link.inside = true;
            helper.m_277053_(ArmFromTreasuryGoal.worthArming(level, nest, layout, farmer, link, level.m_46467_()),
                "A zombie holding a hoe wants to swap it for what the chest has");
            // After eighty ticks the hoe and both chest slots must be as they were, so no swap
            // happened even once.
            helper.m_177306_(80L, () -> {
                helper.m_246336_(farmer.m_21205_().m_150930_(Items.f_42387_)
                        && chest.m_8020_(0).m_150930_(Items.f_42387_) && chest.m_8020_(1).m_150930_(Items.f_42421_),
                    "The hoe was swapped: " + farmer.m_21205_() + ", chest "
                        + chest.m_8020_(0) + " / " + chest.m_8020_(1));
                farmer.m_146870_();
                helper.m_177412_();
            });
        });
    }

    /** When the mines change, their units are made again off the server thread: not ready right
     *  away, and once ready the same as before. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_r3_mines", m_177042_ = 100)
    public static void mineUnitsAreMadeAgainOffTheServerThread(GameTestHelper helper) {
        setup(helper);
        Nest nest = NestTestKit.foundMini(helper, 1);
        NestLayout layout = NestManager.layout(nest);
        // The mine units come after the main units, so their indices start at main.
        int main = layout.units().size();
        // Two mine segments, one after the other.
        Direction dir = layout.anchors().mineDir;
        MineSegment first = new MineSegment(layout.anchors().mineHead.m_121945_(dir), dir, 6, -2);
        // The second segment starts one block past the end of the first, so the two join into one
        // run.
        MineSegment second = new MineSegment(MineKit.end(first).m_121945_(dir), dir, 6, -2);
        nest.mines.add(first);
        nest.mines.add(second);

        // These units are read before minesChanged so the rebuilt ones can be compared with them.
        BuildUnit firstUnit = NestManager.unit(nest, main);
        BuildUnit secondUnit = NestManager.unit(nest, main + 1);
        // Right after the change the units are not ready: they are not made on the server thread.
        NestMaterializer.minesChanged(nest);
        helper.m_277053_(NestMaterializer.minesReady(nest, layout), "The mine units were made again on the server thread");

        helper.m_177361_(() -> {
            helper.m_246336_(NestMaterializer.minesReady(nest, layout), "The mine units were never made again");
            BuildUnit firstAgain = NestManager.unit(nest, main);
            BuildUnit secondAgain = NestManager.unit(nest, main + 1);
            // Box, size and parent must match, so rebuilding off the server thread gives the same
            // units as before.
            helper.m_246336_(firstAgain.box().equals(firstUnit.box()) && firstAgain.size() == firstUnit.size()
                    && secondAgain.box().equals(secondUnit.box()) && secondAgain.size() == secondUnit.size()
                    && secondAgain.parent() == secondUnit.parent(),
                "The mine units made again differ: " + firstAgain + " " + secondAgain + " vs "
                    + firstUnit + " " + secondUnit);
        });
    }
}
