package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.OreStore;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.MiniKit;
import com.zenrovel.nest.build.kits.WorkshopKit;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.NestPlanner;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.site.SiteCandidate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for nest mines, ore storage and workshop store cells.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class SecretTests {
    private static final String ARENA = "arena";
    /** A stone miner's resident key. */
    private static final String MINER =
            ResidentKind.key(EntityType.f_20501_, Role.MINER, Roles.Tier.STONE);

    /**
     * Clears the placed blocks and the static ore store before each test, so counts such as alarms
     * and dug ore start from zero.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ForgeTestKit.clearPlaced();
        OreStore.clear();
    }

    private static void whenLoaded(GameTestHelper h, Runnable body) {
        ZenroVelTests.whenLoaded(h, body);
    }

    /**
     * The screamer residents are always added, so a nest with zero miners still has residents and
     * only the miner count differs between cases.
     */
    private static Nest minerNest(int id, int miners, long g, long day) {
        Nest n = ForgeTestKit.dataNest(id, 3, g, day);
        n.virtual.put("zenrovel:screamer#-", 3);
        if (miners > 0) n.virtual.put(MINER, miners);
        return n;
    }

    /** The mine allowance grows per miner each day, and is zero without a miner. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s185_mine_pace", m_177042_ = 200)
    public static void minesGrowPerMiner(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            // Cleared so the allowance follows the per-miner pace and the save cap instead of an
            // endless mine.
            SZConfig.testMinesEndless = null;
            long g = 9_000_000L;
            long day = 400L;
            NestBank bank = new NestBank();
            Nest five = minerNest(9800, 5, g, day);
            NestSim.accrueMines(five, bank, ForgeTestKit.quiet(h, bank));
            // 60 for five miners in one day is 12 per miner per day.
            h.m_246336_(five.mineExtend == 60 && NestSim.miners(five, bank) == 5,
                    "5 miners, one day: " + five.mineExtend);
            NestSim.accrueMines(five, bank, ForgeTestKit.quiet(h, bank));
            // A second accrual adds another 60, so the allowance keeps adding up instead of being
            // reset each call.
            h.m_246336_(five.mineExtend == 120, "5 miners, two days: " + five.mineExtend);

            // A sleeper counts alongside the virtual miner.
            NestBank twoBank = new NestBank();
            Nest two = minerNest(9801, 1, g, day);
            twoBank.sleepers.add(ForgeTestKit.sleeper(h, two, EntityType.f_20501_,
                    Job.WORKER, new ItemStack(Items.f_42427_)));
            NestSim.accrueMines(two, twoBank, ForgeTestKit.quiet(h, twoBank));
            // One virtual miner plus one sleeper makes two miners, and two at 12 each gives 24.
            h.m_246336_(two.mineExtend == 24 && NestSim.miners(two, twoBank) == 2,
                    "2 miners: " + two.mineExtend + ", counted "
                            + NestSim.miners(two, twoBank));

            // No miner: no allowance.
            NestBank noneBank = new NestBank();
            Nest none = minerNest(9802, 0, g, day);
            NestSim.accrueMines(none, noneBank, ForgeTestKit.quiet(h, noneBank));
            h.m_246336_(none.mineExtend == 0,
                    "No miner, yet an allowance: " + none.mineExtend);

            // ...up to the ceiling.
            NestBank manyBank = new NestBank();
            // Twenty miners at 12 each would be 240, so 192 shows the daily ceiling is in force.
            Nest many = minerNest(9803, 20, g, day);
            NestSim.accrueMines(many, manyBank, ForgeTestKit.quiet(h, manyBank));
            h.m_246336_(many.mineExtend == 192,
                    "20 miners: " + many.mineExtend);

            // 0 per miner: the flat per-day pace.
            SZConfig.testMinesBlocksPerMiner = 0;
            NestBank oldBank = new NestBank();
            Nest old = minerNest(9804, 5, g, day);
            NestSim.accrueMines(old, oldBank, ForgeTestKit.quiet(h, oldBank));
            // With five miners the result is still 12, the flat daily amount, so the miner count
            // no longer scales it.
            h.m_246336_(old.mineExtend == SZConfig.minesBlocksPerDay()
                            && old.mineExtend == 12,
                    "blocksPerMiner = 0, 5 miners: " + old.mineExtend);
            h.m_177412_();
        });
    }

    /** The allowance saves up for a week at most and survives a save and load. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s185_mine_save", m_177042_ = 200)
    public static void minesSaveAWeek(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            SZConfig.testMinesEndless = null;
            long g = 9_000_000L;
            long day = 400L;

            // Ten COLD days with five miners: capped at a week's worth.
            NestBank bank = new NestBank();
            Nest n = minerNest(9810, 5, g, day);
            // A cold nest, so the test checks the allowance for the COLD temperature.
            n.temp = NestTemp.COLD;
            SimEnv env = ForgeTestKit.quiet(h, bank);
            int[] seen = new int[10];
            for (int k = 1; k <= 10; k++) {
                ForgeTestKit.night(n, env, g, day, k);
                seen[k - 1] = n.mineExtend;
            }
            // At 60 a day, day one gives 60, day six 360 and day seven 420; days eight to ten stay
            // at 420, so seven days is the cap.
            h.m_246336_(seen[0] == 60 && seen[5] == 360 && seen[6] == 420 && seen[9] == 420,
                    "Ten COLD days with 5 miners: " + Arrays.toString(seen));
            // The saved allowance survives a save and a load.
            Nest back = Nest.load(n.save());
            h.m_246336_(back.mineExtend == 420,
                    "The saved week did not survive a save and load: "
                            + back.mineExtend);

            // With the save limit at zero, three nights at 12 each still reach 36.
            SZConfig.testMinesSaveDays = 0;
            NestBank smallBank = new NestBank();
            Nest small = minerNest(9811, 5, g, day);
            for (int k = 1; k <= 3; k++) {
                ForgeTestKit.night(small, ForgeTestKit.quiet(h, smallBank), g, day, k);
            }
            h.m_246336_(small.mineExtend == 36,
                    "saveDays = 0: " + small.mineExtend + " (36)");
            h.m_177412_();
        });
    }

    // ------------------------------------------------------------ ores

    /** Carved ore all goes to the store without a limit, and the paper then
     *  moves into its chest. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s185_ore_all", m_177042_ = 300)
    public static void oreCountsWithoutALimit(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.stoneSite(h);
            Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
            NestLayout layout = NestManager.layout(n);

            // Forty ore blocks along the gate hall.
            List<BlockPos> hall = NestTestKit.carveCells(layout, layout.roomUnit(RoomType.GATE_HALL));
            for (int i = 0; i < 40; i++) {
                // Every third hall cell gets ore, so 40 ores need at least 118 hall cells.
                level.m_7731_(hall.get(i * 3), Blocks.f_49996_.m_49966_(), 2);
            }
            NestTestKit.plannedTo(n, 1);
            // The loaded chunk count is taken before the flush and compared at the end to show the
            // store loaded no new chunk.
            int chunks = level.m_7726_().m_8482_();
            NestMaterializer.flush(level, n, true);
            // The residents are cleared so no simulated digging adds ore after the flush.
            n.virtual.clear();
            // Dropped items are removed so they do not get counted with the stored ore.
            NestTestKit.clearItems(h);

            NestBank bank = NestManager.bank(level, n);
            int stored = SecretTestKit.stored(level, n, layout, bank, Items.f_151050_);
            int treasury = NestTestKit.inChests(level, NestTestKit.allChests(layout),
                    Items.f_151050_);
            h.m_246336_(hall.stream().noneMatch(
                            c -> level.m_8055_(c).m_60713_(Blocks.f_49996_)),
                    "The ore was not dug out");
            // All forty reach the store, and nothing else.
            h.m_246336_(stored == 40 && treasury == 0 && bank.inbox.isEmpty()
                            && bank.forge.raw == 0
                            && n.oreStore.dug == 40L && n.oreStore.dayDug == 40,
                    "40 ore carved: the store holds " + stored + ", the treasury "
                            + treasury + ", inbox " + bank.inbox.size() + ", the forge "
                            + bank.forge.raw + ", dug " + n.oreStore.dug + " (today "
                            + n.oreStore.dayDug + ")");
            // The first chest is set once ore is dug.
            h.m_246336_(n.oreStore.placed == 1,
                    "The store's first chest was not set once ore was dug: "
                            + Integer.toBinaryString(n.oreStore.placed));

            // The paper goes into the chest, no player watching.
            OreStore.tick(level, n, layout);
            h.m_246336_(SecretTestKit.inStore(level, layout, Items.f_151050_) == 40
                            && SecretTestKit.paper(bank, Items.f_151050_) == 0,
                    "The paper did not go into the chest: chest "
                            + SecretTestKit.inStore(level, layout, Items.f_151050_)
                            + ", paper " + SecretTestKit.paper(bank, Items.f_151050_));
            // The same chunk count as before the flush shows the store did its work without
            // loading a chunk.
            h.m_246336_(level.m_7726_().m_8482_() == chunks, "The store loaded a chunk");
            h.m_177412_();
        });
    }

    /** Store chests are set only unwatched, up to mines.oreStoreChests. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s185_ore_chests", m_177042_ = 300)
    public static void oreStoreGrowsChests(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.foundMini(h, 1);
            n.virtual.clear();
            NestLayout layout = NestManager.layout(n);

            // The MINI makes room for two.
            List<Anchors.Furniture> cells = layout.anchors().oreStore;
            h.m_246336_(cells.size() == 2,
                    "The MINI's store anchors: " + cells.size());
            BlockPos first = cells.get(0).pos();
            BlockPos second = cells.get(1).pos();
            // The clear cell the miners are routed to is in front of the chest.
            h.m_246336_(first.m_121945_(cells.get(0).facing())
                            .equals(OreStore.spot(n)),
                    "The miners' spot is not in front of the first chest: "
                            + OreStore.spot(n));

            NestBank bank = NestManager.bank(level, n);
            Mob phantom = NestManager.phantom(level);
            // A cap of one store chest for the rest of this test, until it is set to -1 below.
            SZConfig.testOreStoreChests = 1;

            // Ore goes on paper; no chest is set while a player watches.
            ServerPlayer watcher = NestTestKit.watcher(h, 2, 7);
            // Thirty stacks of 64 make 1920 ore, held as a single paper entry.
            for (int i = 0; i < 30; i++) OreStore.put(level, n, new ItemStack(Items.f_151050_, 64));
            h.m_246336_(SecretTestKit.paper(bank, Items.f_151050_) == 1920 && bank.orePaper.size() == 1,
                    "30 stacks on paper: " + bank.orePaper);
            // No chest may be set while the watcher is nearby, so the flush places nothing.
            h.m_246336_(OreStore.flush(level, n, layout, NestManager.watchers(level, n), phantom) == 0
                            && n.oreStore.placed == 0,
                    "A chest was set next to a player");

            // Left unwatched the first chest goes up, still empty.
            ZenroVelTests.leave(h, watcher);
            h.m_246336_(OreStore.flush(level, n, layout, NestManager.watchers(level, n), phantom) == 1
                            && n.oreStore.placed == 1,
                    "The first chest was not set unwatched");
            // A second chest is not set while the first is still empty.
            h.m_246336_(OreStore.flush(level, n, layout, NestManager.watchers(level, n), phantom) == 0,
                    "A second chest while the first is empty");
            BlockState state = level.m_8055_(first);
            h.m_246336_(state.m_60713_(Blocks.f_50087_)
                            && state.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE
                            && state.m_61143_(ChestBlock.f_51478_) == cells.get(0).facing()
                            && OreStore.isStoreChest(level.m_7702_(first), n.id),
                    "The first chest: " + state);

            // The store fills it, and now it is full.
            Container chest = (Container) level.m_7702_(first);
            // One tick moves 512 ore from paper into the chest.
            OreStore.tick(level, n, layout);
            h.m_246336_(SecretTestKit.inStore(level, layout, Items.f_151050_) == 512,
                    "One step moved " + SecretTestKit.inStore(level, layout, Items.f_151050_));
            // Three more ticks bring the chest to 1728, leaving 192 of the 1920 on paper.
            for (int i = 0; i < 3; i++) OreStore.tick(level, n, layout);
            h.m_246336_(SecretTestKit.inStore(level, layout, Items.f_151050_) == 1728
                            && SecretTestKit.paper(bank, Items.f_151050_) == 192,
                    "Full: chest " + SecretTestKit.inStore(level, layout, Items.f_151050_)
                            + ", paper " + SecretTestKit.paper(bank, Items.f_151050_));

            // A full first chest is not a reason to add a second; 1 is the cap.
            h.m_246336_(OreStore.flush(level, n, layout, NestManager.watchers(level, n), phantom) == 0
                            && n.oreStore.placed == 1,
                    "A chest past mines.oreStoreChests");

            // It gives room back, and the paper finds it again.
            chest.m_6836_(0, ItemStack.f_41583_);
            chest.m_6836_(1, ItemStack.f_41583_);
            OreStore.tick(level, n, layout);
            h.m_246336_(SecretTestKit.inStore(level, layout, Items.f_151050_) == 1728
                            && SecretTestKit.paper(bank, Items.f_151050_) == 64,
                    "Freed: chest " + SecretTestKit.inStore(level, layout, Items.f_151050_)
                            + ", paper " + SecretTestKit.paper(bank, Items.f_151050_));

            // -1: one chest per store cell.
            SZConfig.testOreStoreChests = -1;
            h.m_246336_(OreStore.flush(level, n, layout, NestManager.watchers(level, n), phantom) == 1
                            && n.oreStore.placed == 3
                            && OreStore.isStoreChest(level.m_7702_(second), n.id),
                    "The second chest: " + Integer.toBinaryString(n.oreStore.placed));
            // The last 64 on paper go into the second chest, giving 1728 plus 64 for 1792, and the
            // paper is left empty.
            OreStore.tick(level, n, layout);
            h.m_246336_(SecretTestKit.inStore(level, layout, Items.f_151050_) == 1792
                            && bank.orePaper.isEmpty(),
                    "The paper did not flush into the second chest: "
                            + SecretTestKit.inStore(level, layout, Items.f_151050_)
                            + ", paper " + bank.orePaper);

            // A broken chest stops counting.
            level.m_46961_(second, true);
            // The chest's drops are removed so they are not picked up as ore.
            NestTestKit.clearItems(h);   // clear the drops
            OreStore.tick(level, n, layout);
            h.m_246336_(n.oreStore.placed == 1,
                    "The broken chest still counts: "
                            + Integer.toBinaryString(n.oreStore.placed));

            // A player's block at the cell is not overwritten; the cell is skipped.
            level.m_7731_(second, Blocks.f_50705_.m_49966_(), 3);   // planks
            // Two stacks of 64 go on paper, so 128 are left over when no chest can be set.
            OreStore.put(level, n, new ItemStack(Items.f_151050_, 64));
            OreStore.put(level, n, new ItemStack(Items.f_151050_, 64));
            h.m_246336_(OreStore.flush(level, n, layout, NestManager.watchers(level, n), phantom) == 0
                            && n.oreStore.skipped == 2
                            && level.m_8055_(second).m_60713_(Blocks.f_50705_)
                            && SecretTestKit.paper(bank, Items.f_151050_) == 128,
                    "The player's planks: skipped "
                            + Integer.toBinaryString(n.oreStore.skipped) + ", at the cell "
                            + level.m_8055_(second) + ", paper "
                            + SecretTestKit.paper(bank, Items.f_151050_));

            // Opening a store chest raises an alarm without cancelling the click.
            ServerPlayer opener = NestTestKit.player(h, 3, 7);
            PlayerInteractEvent.RightClickBlock click =
                    new PlayerInteractEvent.RightClickBlock(opener, InteractionHand.MAIN_HAND,
                            first, new BlockHitResult(Vec3.m_82512_(first), Direction.UP,
                            first, false));
            // Posted on the Forge event bus so that the store's handler sees the click like a real
            // one.
            MinecraftForge.EVENT_BUS.post(click);
            // The alarm count goes up, but the click is left uncancelled, so the player can still
            // open the chest.
            h.m_246336_(OreStore.alarms == 1 && !click.isCanceled(),
                    "Opening a store chest: alarms " + OreStore.alarms);
            ZenroVelTests.leave(h, opener);
            h.m_177412_();
        });
    }

    // ------------------------------------------------------------ workshop cells

    /** Workshop cells taken by furniture. */
    private static final int[][] WORKSHOP_FURNITURE = {
            {-2, 0, 3},
            {-2, 0, 5}, {-2, 1, 5},
            {-2, 0, 6},
            {-1, 0, 4},
            {2, 0, 3}, {2, 3, 1}, {2, 2, 1}, {2, 3, 6}, {2, 2, 6},
            {1, 0, 3}};

    // ------------------------------------------------------------ cells

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s185_ore_cells", m_177042_ = 400)
    public static void oreStoreCellsAreFree(GameTestHelper h) {
        setup(h);
        for (int[] c : WorkshopKit.ORE_STORE) {
            boolean furniture = Arrays.stream(WORKSHOP_FURNITURE)
                    .anyMatch(f -> Arrays.equals(f, c));
            // Workshop store cells must be on floor level, off the columns with x of 0, 1 and 3 or
            // -3, and not on a furniture cell.
            h.m_246336_(c[0] != 0 && c[0] != 1 && Math.abs(c[0]) != 3 && !furniture && c[1] == 0,
                    "A workshop store cell in the way: " + Arrays.toString(c));
        }
        for (int[] c : MiniKit.ORE_STORE) {
            // MINI store cells must stay outside the area with x from -1 to 1 and z from 4 to 6.
            h.m_246336_(Math.abs(c[0]) > 1 || c[2] < 4 || c[2] > 6,
                    "A MINI store cell in the trap area: " + Arrays.toString(c));
        }

        // The layouts did not change.
        NestLayout mini = NestLayout.generate(MiniPlan.at(NestTestKit.FAR_ORIGIN, Direction.EAST, 42L));
        NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
        // The checksums pin both generated layouts, so any change to the layout code fails here
        // until the cell rules above are checked again.
        h.m_246336_(mini.ops().crc32() == 1420352086L && full.ops().crc32() == 1062385184L,
                "The layout changed: MINI crc " + mini.ops().crc32()
                        + ", full crc " + full.ops().crc32());
        // If the workshop gains a reduced size, its store cells have to be checked against that
        // size too.
        h.m_277053_(RoomType.WORKSHOP.hasReduced(),
                "The workshop has a reduced size now: check its store cells in it");

        // Every plan with a workshop: full plans on three facings and planned
        // hillsides with several seeds.
        List<NestPlan> plans = new ArrayList<>();
        for (Direction facing : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH}) {
            plans.add(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, facing));
        }
        // Each row is base height, rise per block of z and cap; for example {10, 2, 24} gives
        // height 10 at z 0, rising 2 per block up to 24. Cells with negative z get -1.
        int[][] hills = {{10, 2, 24}, {6, 1, 14}, {5, 1, 12}, {8, 1, 16}};
        for (int[] hill : hills) {
            RockGrid grid = RockGrid.synthetic((x, z) -> z < 0 ? -1
                            : Math.min(hill[2], hill[0] + hill[1] * z),
                    List.of(), List.of());
            // Three seeds per hillside give different plans from the same ground.
            for (long seed : new long[]{7, 42, 1234}) {
                plans.add(NestPlanner.plan(grid, SiteCandidate.of(
                        NestTestKit.FAR_ORIGIN, Direction.WEST, SiteKind.HILLSIDE), seed));
            }
        }
        int checked = 0;
        for (NestPlan plan : plans) {
            // The planner may return null or a plan without a workshop; those plans are skipped
            // and not counted.
            if (plan == null || plan.rooms().stream()
                    .noneMatch(r -> RoomType.WORKSHOP.name().equals(r.type()))) continue;
            NestLayout layout = NestLayout.generate(plan);
            String why = cellsWhy(layout, RoomType.WORKSHOP, true);
            h.m_246336_(why == null, "A store cell of a plan ("
                    + plan.facing() + ", seed " + plan.seed() + "): " + why);
            checked++;
        }
        // At least six plans with a workshop must have been checked, so skipped plans cannot leave
        // this check almost empty.
        h.m_246336_(checked >= 6, "Plans with a workshop checked: " + checked);
        String why = cellsWhy(mini, RoomType.GATE_HALL, false);
        h.m_246336_(why == null, "A store cell of the MINI: " + why);
        h.m_177412_();
    }

}
