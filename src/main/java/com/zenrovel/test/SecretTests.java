/*
 * Game tests for a nest's mine allowance, ore store, config migration, extras (the study and its
 * chronicle lectern), the Gramotey scribe and his diary, the pit and gravel traps, and the crow
 * hollow. Each test calls setup first, which resets the shared kits and clears OreStore, and most
 * then run their body through whenLoaded so the arena exists before a nest is founded or built.
 * Behaviour is steered through static SZConfig test fields: a test sets one to a value to force a
 * case and sets it back to null to return to the configured default. Live nests come from
 * NestTestKit and SecretTestKit, data-only nests from ForgeTestKit, and the assertions read nest
 * records, bank counts, block states and static counters such as OreStore.alarms and
 * TrapControl.warnings.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.GramoteyZombie;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.ScreamerZombie;
import com.zenrovel.entity.goal.GramoteyGoal;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestConstruction;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestProtection;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.OreStore;
import com.zenrovel.nest.RepairSweep;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.OpList;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.build.kits.MineKit;
import com.zenrovel.nest.build.kits.MiniKit;
import com.zenrovel.nest.build.kits.WorkshopKit;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowHollow;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.nest.forge.ForgeSettings;
import com.zenrovel.nest.forge.Station;
import com.zenrovel.nest.forge.Stockpile;
import com.zenrovel.nest.plan.Corridor;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.NestPlanner;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Diary;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.NestScribe;
import com.zenrovel.nest.secret.Secrets;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.nest.secret.TrapControl;
import com.zenrovel.nest.secret.TrapSurveyor;
import com.zenrovel.nest.site.SiteCandidate;
import com.zenrovel.registry.ModEntities;

import com.mojang.authlib.GameProfile;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Game tests for nest mines, ore storage and workshop store cells.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class SecretTests {
    /**
     * The structure template shared by every test here; the later tests spell the same name out as
     * a literal string, so renaming the template means changing both the constant and those
     * literals.
     */
    private static final String ARENA = "arena";
    /** A stone miner's resident key. */
    private static final String MINER =
            ResidentKind.key(EntityType.f_20501_, Role.MINER, Roles.Tier.STONE);

    /**
     * Must run before any nest is made: it resets the shared test state, forgets the blocks
     * ForgeTestKit recorded as placed, and clears OreStore, so counts from an earlier test cannot
     * leak into this one's assertions. Tests that set SZConfig fields do so after this call.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ForgeTestKit.clearPlaced();
        OreStore.clear();
    }

    /**
     * Thin wrapper so the tests here read the same as ZenroVelTests; the body runs once the arena
     * is loaded, which the tests that found or build a nest in the level need.
     */
    private static void whenLoaded(GameTestHelper h, Runnable body) {
        ZenroVelTests.whenLoaded(h, body);
    }

    /**
     * A data-only nest for the mine-pace tests, holding three virtual screamers plus the given
     * number of virtual stone miners. With miners of 0 no MINER key is written at all, so the
     * miner count comes only from sleepers in whatever bank the test passes to NestSim.
     */
    private static Nest minerNest(int id, int miners, long g, long day) {
        Nest n = ForgeTestKit.dataNest(id, 3, g, day);
        n.virtual.put("zenrovel:screamer#-", 3);
        // Only positive counts are stored; a zero entry is left out rather than written as 0,
        // which keeps the nest's virtual map the same as one that never had miners.
        if (miners > 0) n.virtual.put(MINER, miners);
        return n;
    }

    /** The mine allowance grows per miner each day, and is zero without a miner. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s185_mine_pace", m_177042_ = 200)
    public static void minesGrowPerMiner(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            // Null puts the endless-mines switch back to its configured value, so the paced
            // allowance is what gets measured here.
            SZConfig.testMinesEndless = null;
            long g = 9_000_000L;
            long day = 400L;
            NestBank bank = new NestBank();
            Nest five = minerNest(9800, 5, g, day);
            NestSim.accrueMines(five, bank, ForgeTestKit.quiet(h, bank));
            // One accrual with five miners: at the default of 12 blocks per miner (the
            // MINES_BLOCKS_PER_MINER default checked in the config test) that is 5 × 12 = 60, and
            // NestSim.miners must report the same five it was paced on.
            h.m_246336_(five.mineExtend == 60 && NestSim.miners(five, bank) == 5,
                    "5 miners, one day: " + five.mineExtend);
            // A second accrual adds another 60, giving 120; this is well under the week's cap of 7
            // × 60 = 420, so no ceiling interferes.
            NestSim.accrueMines(five, bank, ForgeTestKit.quiet(h, bank));
            h.m_246336_(five.mineExtend == 120, "5 miners, two days: " + five.mineExtend);

            // A sleeper counts alongside the virtual miner.
            NestBank twoBank = new NestBank();
            Nest two = minerNest(9801, 1, g, day);
            // A live worker sleeper in the bank holding an item counts as a miner next to the one
            // virtual miner: 2 × 12 = 24 for one day, and miners() must count both.
            twoBank.sleepers.add(ForgeTestKit.sleeper(h, two, EntityType.f_20501_,
                    Job.WORKER, new ItemStack(Items.f_42427_)));
            NestSim.accrueMines(two, twoBank, ForgeTestKit.quiet(h, twoBank));
            h.m_246336_(two.mineExtend == 24 && NestSim.miners(two, twoBank) == 2,
                    "2 miners: " + two.mineExtend + ", counted "
                            + NestSim.miners(two, twoBank));

            // No miner: no allowance.
            NestBank noneBank = new NestBank();
            Nest none = minerNest(9802, 0, g, day);
            // With no MINER key and an empty bank the per-miner pace gives nothing, not a minimum
            // allowance.
            NestSim.accrueMines(none, noneBank, ForgeTestKit.quiet(h, noneBank));
            h.m_246336_(none.mineExtend == 0,
                    "No miner, yet an allowance: " + none.mineExtend);

            // ...up to the ceiling.
            NestBank manyBank = new NestBank();
            Nest many = minerNest(9803, 20, g, day);
            // Twenty miners would give 20 × 12 = 240 in a day, but the test expects 192, so one
            // day's accrual is capped there regardless of how many more miners there are.
            NestSim.accrueMines(many, manyBank, ForgeTestKit.quiet(h, manyBank));
            h.m_246336_(many.mineExtend == 192,
                    "20 miners: " + many.mineExtend);

            // 0 per miner: the flat per-day pace.
            SZConfig.testMinesBlocksPerMiner = 0;
            NestBank oldBank = new NestBank();
            Nest old = minerNest(9804, 5, g, day);
            // With blocksPerMiner set to 0 the miner count is ignored and one accrual adds the
            // flat per-day pace, which must both match minesBlocksPerDay() and equal 12 even with
            // five miners present.
            NestSim.accrueMines(old, oldBank, ForgeTestKit.quiet(h, oldBank));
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
            // The nights below run with the nest held COLD, so the accrual is measured without the
            // temperature changing between nights.
            n.temp = NestTemp.COLD;
            SimEnv env = ForgeTestKit.quiet(h, bank);
            // seen[k - 1] records the allowance after night k, so seen[5] is night six and seen[9]
            // night ten.
            int[] seen = new int[10];
            for (int k = 1; k <= 10; k++) {
                // Runs night k of the simulation for this nest, including its daily mine accrual;
                // nothing is mined out of the allowance in between, so it only grows or stays
                // capped.
                ForgeTestKit.night(n, env, g, day, k);
                seen[k - 1] = n.mineExtend;
            }
            // Trace at 60 a night: night 1 gives 60, night 6 gives 360, night 7 reaches 420 = 7 ×
            // 60, and nights 8 to 10 stay at 420 because the allowance is saved for a week at
            // most.
            h.m_246336_(seen[0] == 60 && seen[5] == 360 && seen[6] == 420 && seen[9] == 420,
                    "Ten COLD days with 5 miners: " + Arrays.toString(seen));
            // The saved allowance survives a save and a load.
            Nest back = Nest.load(n.save());
            h.m_246336_(back.mineExtend == 420,
                    "The saved week did not survive a save and load: "
                            + back.mineExtend);

            // With saveDays set to 0 the test expects 36 after three nights, that is 12 a night,
            // not the 60 a night the same five miners earned above.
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
            // Prepares a stone site for the MINI plan to be founded on, so carving the gate hall
            // digs real rock.
            NestTestKit.stoneSite(h);
            Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
            NestLayout layout = NestManager.layout(n);

            // Forty ore blocks along the gate hall.
            List<BlockPos> hall = NestTestKit.carveCells(layout, layout.roomUnit(RoomType.GATE_HALL));
            for (int i = 0; i < 40; i++) {
                // Flag 2 sends the block change to clients without neighbour updates, so placing
                // ore does not disturb the surrounding cells before the build digs them.
                level.m_7731_(hall.get(i * 3), Blocks.f_49996_.m_49966_(), 2);
            }
            // Moves the nest's build plan forward so the flush below carves the gate hall, digging
            // through the planted ore.
            NestTestKit.plannedTo(n, 1);
            // The loaded chunk count before building and storing; the last assertion compares
            // against it to show the ore store never loads a chunk on its own.
            int chunks = level.m_7726_().m_8482_();
            // Builds the planned cells now; carving an ore cell is what routes the dug ore into
            // the ore store.
            NestMaterializer.flush(level, n, true);
            n.virtual.clear();
            // Removes loose item entities so the counts below can only come from the store, the
            // chests, the inbox and the forge.
            NestTestKit.clearItems(h);

            NestBank bank = NestManager.bank(level, n);
            int stored = SecretTestKit.stored(level, n, layout, bank, Items.f_151050_);
            int treasury = NestTestKit.inChests(level, NestTestKit.allChests(layout),
                    Items.f_151050_);
            // Every one of the forty planted blocks must have been dug out; a leftover would mean
            // the carve skipped ore.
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
            // The store's work must have happened without loading a single extra chunk.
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
            // The MINI layout has two ore store anchors, matching MiniKit.ORE_STORE, which the
            // cell test further down relies on as well.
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
            // The nest's phantom mob is passed into flush, which sets the chests as the nest
            // rather than as a player.
            Mob phantom = NestManager.phantom(level);
            // Caps the store at one chest for this part; it is raised to -1 further down to allow
            // one chest per cell.
            SZConfig.testOreStoreChests = 1;

            // Ore goes on paper; no chest is set while a player watches.
            ServerPlayer watcher = NestTestKit.watcher(h, 2, 7);
            // Thirty full stacks go onto paper as a single entry: 30 × 64 = 1920, held under one
            // key rather than thirty.
            for (int i = 0; i < 30; i++) OreStore.put(level, n, new ItemStack(Items.f_151050_, 64));
            h.m_246336_(SecretTestKit.paper(bank, Items.f_151050_) == 1920 && bank.orePaper.size() == 1,
                    "30 stacks on paper: " + bank.orePaper);
            // flush returns how many chests it set; with a watcher present it must set none and
            // leave the placed mask at 0.
            h.m_246336_(OreStore.flush(level, n, layout, NestManager.watchers(level, n), phantom) == 0
                            && n.oreStore.placed == 0,
                    "A chest was set next to a player");

            // Left unwatched the first chest goes up, still empty.
            ZenroVelTests.leave(h, watcher);
            // Once no player watches, the first chest is set and flush reports 1, with bit 0 of
            // placed now on.
            h.m_246336_(OreStore.flush(level, n, layout, NestManager.watchers(level, n), phantom) == 1
                            && n.oreStore.placed == 1,
                    "The first chest was not set unwatched");
            // No second chest comes while the first is still empty, even before the cap of 1 would
            // stop it.
            h.m_246336_(OreStore.flush(level, n, layout, NestManager.watchers(level, n), phantom) == 0,
                    "A second chest while the first is empty");
            BlockState state = level.m_8055_(first);
            // The new chest must be a single chest facing the anchor's facing and carry the nest's
            // mark, so it is told apart from a player's chest.
            h.m_246336_(state.m_60713_(Blocks.f_50087_)
                            && state.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE
                            && state.m_61143_(ChestBlock.f_51478_) == cells.get(0).facing()
                            && OreStore.isStoreChest(level.m_7702_(first), n.id),
                    "The first chest: " + state);

            // The store fills it, and now it is full.
            Container chest = (Container) level.m_7702_(first);
            // One tick moves 512 items, eight stacks of 64, from paper into the chest.
            OreStore.tick(level, n, layout);
            h.m_246336_(SecretTestKit.inStore(level, layout, Items.f_151050_) == 512,
                    "One step moved " + SecretTestKit.inStore(level, layout, Items.f_151050_));
            // Three more ticks would move up to 1536 more, but a single chest holds 27 stacks, so
            // it stops at 27 × 64 = 1728 and 1920 − 1728 = 192 stays on paper.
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
            // The next tick refills the two slots from paper: the chest is back at 1728 and paper
            // drops from 192 to 64.
            OreStore.tick(level, n, layout);
            h.m_246336_(SecretTestKit.inStore(level, layout, Items.f_151050_) == 1728
                            && SecretTestKit.paper(bank, Items.f_151050_) == 64,
                    "Freed: chest " + SecretTestKit.inStore(level, layout, Items.f_151050_)
                            + ", paper " + SecretTestKit.paper(bank, Items.f_151050_));

            // -1: one chest per store cell.
            SZConfig.testOreStoreChests = -1;
            // With -1 the cap is one chest per store cell, so flush now sets the second chest,
            // placed becomes binary 11 (3), and the new chest carries the nest's mark.
            h.m_246336_(OreStore.flush(level, n, layout, NestManager.watchers(level, n), phantom) == 1
                            && n.oreStore.placed == 3
                            && OreStore.isStoreChest(level.m_7702_(second), n.id),
                    "The second chest: " + Integer.toBinaryString(n.oreStore.placed));
            // The last 64 on paper move into the second chest: 1728 + 64 = 1792, with no paper
            // left.
            OreStore.tick(level, n, layout);
            h.m_246336_(SecretTestKit.inStore(level, layout, Items.f_151050_) == 1792
                            && bank.orePaper.isEmpty(),
                    "The paper did not flush into the second chest: "
                            + SecretTestKit.inStore(level, layout, Items.f_151050_)
                            + ", paper " + bank.orePaper);

            // A broken chest stops counting.
            level.m_46961_(second, true);
            NestTestKit.clearItems(h);   // clear the drops
            // The tick rechecks the chests and clears bit 1, so a broken chest stops counting and
            // placed is back to 1.
            OreStore.tick(level, n, layout);
            h.m_246336_(n.oreStore.placed == 1,
                    "The broken chest still counts: "
                            + Integer.toBinaryString(n.oreStore.placed));

            // A player's block at the cell is not overwritten; the cell is skipped.
            level.m_7731_(second, Blocks.f_50705_.m_49966_(), 3);   // planks
            // Two stacks, 128 items, go onto paper so there is something a second chest could
            // take.
            OreStore.put(level, n, new ItemStack(Items.f_151050_, 64));
            OreStore.put(level, n, new ItemStack(Items.f_151050_, 64));
            // With planks in the second cell flush sets nothing, records the cell in the skipped
            // mask (bit 1 gives 2), leaves the planks in place and keeps all 128 on paper.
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
            // A right-click on the first chest from a survival player, posted on the Forge bus the
            // same way a real click is.
            PlayerInteractEvent.RightClickBlock click =
                    new PlayerInteractEvent.RightClickBlock(opener, InteractionHand.MAIN_HAND,
                            first, new BlockHitResult(Vec3.m_82512_(first), Direction.UP,
                            first, false));
            MinecraftForge.EVENT_BUS.post(click);
            // Opening a store chest counts one alarm but must not cancel the event, so the player
            // still opens the chest.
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
        // Runs straight away with no whenLoaded: every check here is on static kit tables and
        // generated layouts, and nothing is placed in the level.
        setup(h);
        // Each workshop store cell must avoid local x of 0, 1 and ±3, sit at y 0, and not coincide
        // with any WORKSHOP_FURNITURE cell; the furniture match compares whole {x, y, z} triples.
        for (int[] c : WorkshopKit.ORE_STORE) {
            boolean furniture = Arrays.stream(WORKSHOP_FURNITURE)
                    .anyMatch(f -> Arrays.equals(f, c));
            h.m_246336_(c[0] != 0 && c[0] != 1 && Math.abs(c[0]) != 3 && !furniture && c[1] == 0,
                    "A workshop store cell in the way: " + Arrays.toString(c));
        }
        // MINI store cells must stay out of the trap area, the box |x| ≤ 1 with z from 4 to 6; a
        // cell passes if it is outside any one of those bounds.
        for (int[] c : MiniKit.ORE_STORE) {
            h.m_246336_(Math.abs(c[0]) > 1 || c[2] < 4 || c[2] > 6,
                    "A MINI store cell in the trap area: " + Arrays.toString(c));
        }

        // The layouts did not change.
        NestLayout mini = NestLayout.generate(MiniPlan.at(NestTestKit.FAR_ORIGIN, Direction.EAST, 42L));
        NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
        // Fixed checksums of the MINI and full layouts' op lists; any change to layout generation
        // changes them, so the store cells can be added without moving a single existing op.
        h.m_246336_(mini.ops().crc32() == 1420352086L && full.ops().crc32() == 1062385184L,
                "The layout changed: MINI crc " + mini.ops().crc32()
                        + ", full crc " + full.ops().crc32());
        // The store cells are only checked against the workshop's one size, so this must stay
        // false; if the workshop gained a reduced size its cells would need checking there too.
        h.m_277053_(RoomType.WORKSHOP.hasReduced(),
                "The workshop has a reduced size now: check its store cells in it");

        // Every plan with a workshop: full plans on three facings and planned
        // hillsides with several seeds.
        List<NestPlan> plans = new ArrayList<>();
        // Three facings of the full plan each yield one plan with a workshop.
        for (Direction facing : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH}) {
            plans.add(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, facing));
        }
        // Each hill is {base, slope, cap}: height is base + slope × z clamped at cap, and −1 where
        // z < 0. For {10, 2, 24} the height is 16 at z = 3 and reaches the cap of 24 at z = 7.
        int[][] hills = {{10, 2, 24}, {6, 1, 14}, {5, 1, 12}, {8, 1, 16}};
        for (int[] hill : hills) {
            RockGrid grid = RockGrid.synthetic((x, z) -> z < 0 ? -1
                            : Math.min(hill[2], hill[0] + hill[1] * z),
                    List.of(), List.of());
            // Four hills times three seeds adds twelve hillside plans to the three full ones,
            // fifteen in all.
            for (long seed : new long[]{7, 42, 1234}) {
                plans.add(NestPlanner.plan(grid, SiteCandidate.of(
                        NestTestKit.FAR_ORIGIN, Direction.WEST, SiteKind.HILLSIDE), seed));
            }
        }
        int checked = 0;
        for (NestPlan plan : plans) {
            // A planner may return null or a plan without a workshop; such plans are skipped and
            // do not count toward the checked total.
            if (plan == null || plan.rooms().stream()
                    .noneMatch(r -> RoomType.WORKSHOP.name().equals(r.type()))) continue;
            NestLayout layout = NestLayout.generate(plan);
            // Workshop cells must stand on a lining op, hence lined is true; the MINI gate hall
            // check below passes false.
            String why = cellsWhy(layout, RoomType.WORKSHOP, true);
            h.m_246336_(why == null, "A store cell of a plan ("
                    + plan.facing() + ", seed " + plan.seed() + "): " + why);
            checked++;
        }
        // At least six plans with a workshop must have been checked, so a planner that stopped
        // placing workshops cannot pass by skipping them all.
        h.m_246336_(checked >= 6, "Plans with a workshop checked: " + checked);
        String why = cellsWhy(mini, RoomType.GATE_HALL, false);
        h.m_246336_(why == null, "A store cell of the MINI: " + why);
        h.m_177412_();
    }

	/**
	 * Checks every ore store anchor of the given room against the layout's ops and returns the
	 * first reason it is out of place, or null when every cell passes. Ops are grouped by cell so
	 * each test reads the ops at, under, in front of and beside the anchor; kind 0 is a carve, and
	 * an op's unit of −1 or more marks which build unit owns it.
	 */
	private static String cellsWhy(NestLayout layout, RoomType room, boolean lined) {
		Anchors a = layout.anchors();
		int unit = layout.roomUnit(room);
		// The expected anchor count comes from the kit table for that room, so a layout that
		// dropped or added a store cell fails here before any cell is looked at.
		int want = room == RoomType.WORKSHOP ? WorkshopKit.ORE_STORE.length : MiniKit.ORE_STORE.length;
		// A room missing from the layout has unit −1 and fails at once, as does an anchor count
		// that does not match the kit.
		if (unit < 0 || a.oreStore.size() != want) return "unit " + unit + ", " + a.oreStore.size() + " anchors";
		OpList ops = layout.ops();
		Long2ObjectOpenHashMap<List<int[]>> at = new Long2ObjectOpenHashMap<>();
		// Indexes every op by its packed position as {kind id, unit}; a cell can hold several ops,
		// hence a list per key sized for the usual single op.
		for (int i = 0; i < ops.size(); i++)
			at.computeIfAbsent(ops.pos(i), k -> new ArrayList<>(1)).add(new int[]{ops.kindId(i), layout.unitOf(i)});
		// Positions of every other kind of anchor, so a store cell that doubles as, say, a stash
		// or furniture anchor is caught.
		Set<BlockPos> others = SecretTestKit.otherAnchors(a);
		Set<BlockPos> seen = new HashSet<>();
		for (int i = 0; i < a.oreStore.size(); i++) {
			Anchors.Furniture f = a.oreStore.get(i);
			BlockPos p = f.pos();
			List<int[]> here = at.get(p.m_121878_());
			List<int[]> under = at.get(p.m_7495_().m_121878_());
			List<int[]> front = at.get(p.m_121945_(f.facing()).m_121878_());
			// The i-th anchor must record piece i, and no two anchors may share a position;
			// seen.add returns false on a duplicate.
			if (f.piece() != i || !seen.add(p)) return p + ": piece " + f.piece() + " at " + i;
			if (a.unitOf(p) != unit) return p + " is marked to unit " + a.unitOf(p) + ", not " + unit;
			// The store cell itself must be carved and only carved, by the room's own unit; any
			// other kind, or a carve from a different unit, fails.
			if (here == null || here.stream().anyMatch(op -> op[0] != 0 || op[1] != unit))
				return p + " is not a CARVE of unit " + unit + " alone: " + describe(here);
			// For lined rooms the cell below must hold a kind 2 op; for the MINI the cell below
			// must have no op at all.
			if (lined ? under == null || under.stream().noneMatch(op -> op[0] == 2) : under != null)
				return p + ": under it " + describe(under);
			if (others.contains(p)) return p + " is another anchor too";
			// The cell in front of the chest must be carved so the chest opens onto open space and
			// the miners' spot is reachable.
			if (front == null || front.stream().noneMatch(op -> op[0] == 0))
				return p + " faces " + f.facing() + " into " + describe(front);
			// A horizontal neighbour carved by a different unit (unit ≥ 0) would put the chest in
			// a doorway between units; negative units are not counted here.
			for (var d : Direction.Plane.HORIZONTAL) {
				var next = at.get(p.m_121945_(d).m_121878_());
				if (next != null && next.stream().anyMatch(op -> op[0] == 0 && op[1] != unit && op[1] >= 0))
					return p + " touches the carve of unit " + describe(next) + " (a doorway) to the " + d;
			}
			// The cell's centre must lie inside one of the room's bounding boxes, so a cell carved
			// into the wall behind the room is rejected.
			boolean inRoom = a.rooms.getOrDefault(room, List.of()).stream()
					.anyMatch(b -> b.m_82393_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5));
			if (!inRoom) return p + " is not in the " + room + "'s volume";
		}
		return null;
	}

	/**
	 * Formats the {kind, unit} ops at a cell for failure messages, as "[kind 0 unit 4]" per op, or
	 * "no op" for an empty cell.
	 */
	private static String describe(List<int[]> ops) {
		if (ops == null) return "no op";
		StringBuilder sb = new StringBuilder();
		ops.forEach(op -> sb.append("[kind ").append(op[0]).append(" unit ").append(op[1]).append("]"));
		return sb.toString();
	}

	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_ore_fetch", m_177042_ = 300)
	public static void smithLeavesHalf(GameTestHelper h) {
		setup(h);
		SecretTestKit.on185();
		// Forge settings for this test: diamonds may be worked, a diamond fetch is allowed once
		// every 7 days, and at most 2 diamond pieces may be held.
		SZConfig.testForgeMaxTier = "diamond";
		SZConfig.testForgeDiamondEveryDays = 7;
		SZConfig.testForgeMaxDiamondPieces = 2;
		whenLoaded(h, () -> {
			var level = h.m_177100_();
			Nest n = NestTestKit.foundMini(h, 1);
			n.virtual.clear();
			NestLayout layout = NestManager.layout(n);
			NestBank bank = NestManager.bank(level, n);
			// Marking one block dug lets flush set the first store chest; with an empty watcher
			// list it is set straight away.
			n.oreStore.dug = 1;
			h.m_246336_(OreStore.flush(level, n, layout, List.of(), NestManager.phantom(level)) == 1,
					"The store's first chest was not set");
			var chest = (Container) level.m_7702_(layout.anchors().oreStore.get(0).pos());
			// The chest and the paper each hold 20 of the ore, 10 of the coal and 3 diamonds, so
			// the store counts 40, 20 and 6 in all.
			chest.m_6836_(0, new ItemStack(Items.f_151050_, 20));
			chest.m_6836_(1, new ItemStack(Items.f_42413_, 10));
			chest.m_6836_(2, new ItemStack(Items.f_42415_, 3));
			bank.orePaper.put("minecraft:raw_iron", 20);
			bank.orePaper.put("minecraft:coal", 10);
			bank.orePaper.put("minecraft:diamond", 3);
			ForgeSettings s = ForgeSettings.get();
			long day = 1000;
			// The last diamond fetch was one day ago, inside the 7-day gap, so this fetch takes no
			// diamonds.
			n.forge.diamondDay = day - 1;
			int taken = OreStore.fetch(level, n, layout, day, s);
			// The first fetch takes half of each allowed kind: 20 of the 40 ore and 10 of the 20
			// coal, 30 in all, leaving 20 and 10 in the store and all 6 diamonds.
			h.m_246336_(taken == 30 && bank.forge.raw == 20 && bank.forge.coal == 10 && bank.forge.diamond == 0,
					"The first fetch: took " + taken + ", raw " + bank.forge.raw
							+ ", coal " + bank.forge.coal + ", diamonds " + bank.forge.diamond);
			h.m_246336_(stored(level, n, layout, bank, Items.f_151050_) == 20
							&& stored(level, n, layout, bank, Items.f_42413_) == 10
							&& stored(level, n, layout, bank, Items.f_42415_) == 6,
					"The store after the first fetch: raw " + stored(level, n, layout, bank, Items.f_151050_)
							+ ", coal " + stored(level, n, layout, bank, Items.f_42413_)
							+ ", diamonds " + stored(level, n, layout, bank, Items.f_42415_));
			// A second fetch on the same day returns −1 and takes nothing more.
			h.m_246336_(OreStore.fetch(level, n, layout, day, s) == -1
							&& bank.forge.raw == 20 && bank.forge.coal == 10,
					"A second fetch the same day took more: raw " + bank.forge.raw);
			bank.forge.raw = 0;
			bank.forge.coal = 0;
			n.forge.diamondsHeld = 1;
			// Seven days after the last diamond fetch (day − 1 to day + 6), with 1 of 2 pieces
			// held: half of each again, 10 ore, 5 coal and 3 of the 6 diamonds, 18 in all.
			taken = OreStore.fetch(level, n, layout, day + 6, s);
			h.m_246336_(taken == 18 && bank.forge.raw == 10 && bank.forge.coal == 5 && bank.forge.diamond == 3,
					"A week later: took " + taken + ", raw " + bank.forge.raw
							+ ", coal " + bank.forge.coal + ", diamonds " + bank.forge.diamond);
			n.forge.diamondsHeld = 2;
			// With 2 pieces held, at maxDiamondPieces, no diamonds are taken and 3 stay stored;
			// half of the remaining 10 ore and 5 coal brings the forge to 15 and 7 (5 → 2 rounds
			// down).
			taken = OreStore.fetch(level, n, layout, day + 13, s);
			h.m_246336_(bank.forge.diamond == 3 && bank.forge.raw == 15 && bank.forge.coal == 7
							&& stored(level, n, layout, bank, Items.f_42415_) == 3,
					"At maxDiamondPieces: took " + taken + ", diamonds " + bank.forge.diamond
							+ ", raw " + bank.forge.raw + ", coal " + bank.forge.coal);
			// With the forge at 63 ore, half of the 5 stored would be 2, but the forge stops at
			// 64, so only one is taken and 4 stay in the store.
			bank.forge.raw = 63;
			taken = OreStore.fetch(level, n, layout, day + 14, s);
			h.m_246336_(bank.forge.raw == 64
							&& stored(level, n, layout, bank, Items.f_151050_) == 4,
					"At the cap: raw " + bank.forge.raw + ", the store "
							+ stored(level, n, layout, bank, Items.f_151050_));
			h.m_177412_();
		});
	}

	/**
	 * Short form of SecretTestKit.stored; the diamond counts above (6 from 3 in the chest plus 3
	 * on paper) show it counts the chest and the paper together.
	 */
	private static int stored(ServerLevel level, Nest n, NestLayout layout, NestBank bank, Item item) {
		return SecretTestKit.stored(level, n, layout, bank, item);
	}

	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_config", m_177042_ = 100)
	public static void configMigratesTheMinesBoostOnce(GameTestHelper h) {
		setup(h);
		// The defaults the code ships with; a change to any of them must be matched here and in
		// the migration below.
		h.m_246336_(SZConfig.MINES_MIN_MINERS.getDefault() == 5
						&& SZConfig.MINES_MAX_SEGMENTS.getDefault() == 400
						&& SZConfig.FORGE_PAPER_ORE.getDefault() == 5
						&& SZConfig.MINES_BLOCKS_PER_MINER.getDefault() == 12
						&& SZConfig.MINES_SAVE_DAYS.getDefault() == 7
						&& SZConfig.MINES_ORE_STORE.getDefault()
						&& SZConfig.MINES_ORE_STORE_CHESTS.getDefault() == 6,
				"The 1.8.5 defaults: version 11, minMiners " + SZConfig.MINES_MIN_MINERS.getDefault());
		// The live server config must already be at version 11 with the new mines and forge
		// values, that is, migrated when it was loaded.
		h.m_246336_(SZConfig.CONFIG_VERSION.get() == 11
						&& SZConfig.MINES_MIN_MINERS.get() == 5
						&& SZConfig.MINES_MAX_SEGMENTS.get() == 400
						&& SZConfig.FORGE_PAPER_ORE.get() == 5,
				"The server's config: version " + SZConfig.CONFIG_VERSION.get()
						+ ", " + SZConfig.MINES_MIN_MINERS.get()
						+ " / " + SZConfig.MINES_MAX_SEGMENTS.get()
						+ " / " + SZConfig.FORGE_PAPER_ORE.get());
		java.nio.file.Path dir = null;
		try {
			// Each case writes its own TOML file in a temporary directory, which the finally block
			// deletes even when a check throws.
			dir = java.nio.file.Files.createTempDirectory("sz-config-185");
			var v4 = SecretTestKit.cfgFile(dir.resolve("v4.toml"), """
					[mines]
					\tminMiners = 2
					\tmaxSegments = 160
					\tblocksPerDay = 12
					[forge]
					\tpaperOre = 2
					[internal]
					\tconfigVersion = 4
					""");
			List<String> changed = new ArrayList<>();
			// migrate returns the version it migrated from and records each changed key with its
			// new value. A version 4 file holding the old defaults 2, 160 and 2 gets 5, 400 and 5,
			// and its version becomes 11, while blocksPerDay, already 12, is left alone.
			int from = SZConfig.migrate(v4, changed);
			h.m_246336_(from == 4 && number(v4, "mines.minMiners") == 5
							&& number(v4, "mines.maxSegments") == 400
							&& number(v4, "forge.paperOre") == 5
							&& number(v4, "internal.configVersion") == 11
							&& number(v4, "mines.blocksPerDay") == 12
							&& changed.equals(List.of("mines.minMiners 5", "mines.maxSegments 400", "forge.paperOre 5")),
					"1.8.4's file: from " + from + ", changed " + changed);
			// Run again on the migrated file, migrate returns −1: the version is current and
			// nothing is touched.
			h.m_246336_(SZConfig.migrate(v4) == -1,
					"The migration ran twice");
			v4.set("mines.minMiners", 2);
			// An admin who sets minMiners back to 2 after the update keeps that value; the old
			// default is only replaced on a file that has not yet been migrated.
			h.m_246336_(SZConfig.migrate(v4) == -1 && number(v4, "mines.minMiners") == 2,
					"The admin's 2 after the update was changed");
			v4.close();
			var own = SecretTestKit.cfgFile(dir.resolve("own.toml"), """
					[mines]
					\tminMiners = 3
					\tmaxSegments = 900
					[forge]
					\tpaperOre = 4
					[internal]
					\tconfigVersion = 4
					""");
			List<String> ownChanged = new ArrayList<>();
			// Values that are not the old defaults (3, 900, 4) are the admin's own and are kept;
			// only the version moves to 11 and the changed list stays empty.
			h.m_246336_(SZConfig.migrate(own, ownChanged) == 4
							&& number(own, "mines.minMiners") == 3
							&& number(own, "mines.maxSegments") == 900
							&& number(own, "forge.paperOre") == 4
							&& number(own, "internal.configVersion") == 11
							&& ownChanged.isEmpty(),
					"The admin's 3 / 900 / 4: " + number(own, "mines.minMiners")
							+ " / " + number(own, "mines.maxSegments")
							+ " / " + number(own, "forge.paperOre")
							+ ", changed " + ownChanged);
			own.close();
			var torn = SecretTestKit.cfgFile(dir.resolve("torn.toml"), """
					[mines]
					\tminMiners = 2
					\tmaxSegments = 160
					[forge]
					\tpaperOre = 2
					[internal]
					\tconfigVersion = 4
					""");
			// A file missing forge.paperOre does not have the full old set, so migrate returns −2
			// and leaves every value, the version 4 included, as it was.
			torn.remove("forge.paperOre");
			h.m_246336_(SZConfig.migrate(torn) == -2
							&& number(torn, "mines.minMiners") == 2
							&& number(torn, "mines.maxSegments") == 160
							&& number(torn, "internal.configVersion") == 4,
					"A torn file was migrated");
			torn.close();
			var v3 = SecretTestKit.cfgFile(dir.resolve("v3.toml"), """
					[mines]
					\tblocksPerDay = 4
					\tmaxSegments = 160
					[internal]
					\tconfigVersion = 3
					""");
			List<String> v3Changed = new ArrayList<>();
			// A version 3 file: blocksPerDay goes from 4 to 12 and maxSegments from 160 to 400,
			// the two listed changes; the absent minMiners and paperOre read 5 afterwards but do
			// not appear in the changed list.
			h.m_246336_(SZConfig.migrate(v3, v3Changed) == 3
							&& number(v3, "mines.blocksPerDay") == 12
							&& number(v3, "mines.maxSegments") == 400
							&& number(v3, "mines.minMiners") == 5
							&& number(v3, "forge.paperOre") == 5
							&& number(v3, "internal.configVersion") == 11
							&& v3Changed.equals(List.of("mines.blocksPerDay 12", "mines.maxSegments 400")),
					"1.8.3's file: changed " + v3Changed);
			v3.close();
		} catch (IOException e) {
			// Turns the checked IOException from the temp directory or file into an unchecked one
			// so the test fails with it.
			throw new UncheckedIOException(e);
		} finally {
			SecretTestKit.deleteDir(dir);
		}
		h.m_177412_();
	}

	/**
	 * Reads a numeric config value at a dotted path as a double, so integer and floating values
	 * compare the same way.
	 */
	private static double number(com.electronwill.nightconfig.core.Config c, String path) {
		return SecretTestKit.number(c, path);
	}

	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_ore_off", m_177042_ = 300)
	public static void oreStoreOffIsOneEightFour(GameTestHelper h) {
		setup(h);
		SecretTestKit.on185();
		whenLoaded(h, () -> {
			var level = h.m_177100_();
			// With the ore store off the nest uses the stash and treasury path instead.
			SZConfig.testOreStore = false;
			NestTestKit.stoneSite(h);
			Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
			NestLayout layout = NestManager.layout(n);
			List<BlockPos> hall = NestTestKit.carveCells(layout, layout.roomUnit(RoomType.GATE_HALL));
			// Twenty ore blocks along the gate hall this time, every third carve cell as before.
			for (int i = 0; i < 20; i++) level.m_7731_(hall.get(i * 3), Blocks.f_49996_.m_49966_(), 2);
			NestTestKit.plannedTo(n, 1);
			NestMaterializer.flush(level, n, true);
			n.virtual.clear();
			NestTestKit.clearItems(h);
			NestBank bank = NestManager.bank(level, n);
			// The 1.8.4 stash: the raw iron lands in the stash chests, the ore store stays empty.
			int iron = NestTestKit.inChests(level, layout.anchors().stashChests, Items.f_151050_);
			h.m_246336_(iron == 16 && n.ore.carry == 0 && bank.orePaper.isEmpty()
							&& n.oreStore.placed == 0 && n.oreStore.dug == 0
							&& SecretTestKit.inStore(level, layout, Items.f_151050_) == 0,
					"oreStore off: the stash got " + iron + ", left " + n.ore.carry
							+ ", paper " + bank.orePaper + ", chests " + n.oreStore.placed);
			// The 1.8.4 treasury: ten days saved up.
			long day = 100;
			// The treasury's ore day is set ten days back with nothing carried, and ten days saved
			// up allow 64.
			n.ore.day = day - 10;
			n.ore.carry = 0;
			h.m_246336_(Treasury.oreLeft(n, day) == 64, "Ten days saved up: " + Treasury.oreLeft(n, day));
			// And the whole 1.8.5 off at once: a 1.8.4 server, miners and all.
			SZConfig.testOreStore = null;
			// Turning the whole fix set off reverts every switch at once: no store, no per-miner
			// pace, no saving days, and the old 2, 160 and 2 for minMiners, maxSegments and
			// paperOre.
			SZConfig.testFixes185 = false;
			h.m_246336_(!OreStore.on() && SZConfig.minesBlocksPerMiner() == 0
							&& SZConfig.minesSaveDays() == 0 && SZConfig.minesMinMiners() == 2
							&& SZConfig.minesMaxSegments() == 160 && SZConfig.forgePaperOre() == 2,
					"1.8.5 off: store " + OreStore.on() + ", "
							+ SZConfig.minesMinMiners() + " / " + SZConfig.minesMaxSegments() + " / " + SZConfig.forgePaperOre());
			SZConfig.testMinesEndless = null;
			long g = 9_000_000L;
			NestBank oldBank = new NestBank();
			Nest old = minerNest(9830, 5, g, 400);
			// With the switches off, five miners earn the flat 12 on the first accrual; six
			// accruals would be 72, but the test expects 36, so the allowance stops growing there.
			NestSim.accrueMines(old, oldBank, ForgeTestKit.quiet(h, oldBank));
			int one = old.mineExtend;
			for (int k = 0; k < 5; k++) NestSim.accrueMines(old, oldBank, ForgeTestKit.quiet(h, oldBank));
			h.m_246336_(one == 12 && old.mineExtend == 36,
					"1.8.5 off, 5 miners: one day " + one + ", six days " + old.mineExtend);
			// Null gives the switches back their defaults, which must bring the store and the new
			// values back on.
			SZConfig.testFixes185 = null;
			h.m_246336_(OreStore.on() && SZConfig.minesMinMiners() == 5
							&& SZConfig.minesMaxSegments() == 400 && SZConfig.forgePaperOre() == 5,
					"1.8.5 on: " + SZConfig.minesMinMiners() + " / " + SZConfig.minesMaxSegments() + " / " + SZConfig.forgePaperOre());
			h.m_177412_();
		});
	}

    /**
     * The records: a used nest saves and loads back as it was; an unused one saves none of the
     * 1.8.5 records and loads as it was.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_extra_data", m_177042_ = 100)
    public static void extrasRoundTrip(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();

        // An unused nest: no record is written, and the nest loads as it was.
        var plain = ForgeTestKit.dataNest(9840, 3, 9_000_000L, 400L);
        // A nest that never used any of the new records must save none of their keys, so its tag
        // reads the same as one written before they existed.
        var old = plain.save();
        h.m_246336_(!old.m_128441_("Extras") && !old.m_128441_("Secrets") && !old.m_128441_("Chronicle")
                        && !old.m_128441_("OreStore"),
            "An unused nest saves 1.8.5 records: " + old.m_128431_());
        var back = Nest.load(old);
        // Loading that tag gives empty records, and saving again gives an equal tag, so the round
        // trip adds nothing.
        h.m_246336_(back.extras.isEmpty() && !back.secrets.saved() && !back.chronicle.saved()
                        && !back.oreStore.saved() && back.save().equals(old),
            "A 1.8.4.1 nest does not load as it was");

        // A used nest with every record filled.
        var n = ForgeTestKit.dataNest(9841, 3, 9_000_000L, 400L);
        // A study extra with every field filled: three cells, a fill holding a lectern facing
        // east, and seat and lectern pointing at cells 13 and 12.
        var e = new Extra("study", 0, new long[] {11L, 12L, 13L});
        e.fill.add(new Extra.Fill(12L, Blocks.f_50624_.m_49966_()
            .m_61124_(LecternBlock.f_54465_, Direction.EAST)));
        e.face = Direction.WEST;
        e.placed = 7;
        e.state = 1;
        e.skips = 2;
        e.hazards = 1;
        e.built = 1;
        e.seat = 13L;
        e.lectern = 12L;
        e.bait = 99L;
        n.extras.add(e);
        // An extra of a kind this code does not know must be kept and saved back as it was, not
        // dropped.
        n.extras.add(new Extra("future_trap", 3, new long[] {14L}));   // an unknown kind of extra
        n.secrets.studyAt = 123L;
        n.secrets.pitAt = 456L;
        n.secrets.gravelAt = 789L;
        // Day 40 gets a raid line; days 41 and 42 end with nothing noted, so they form an open
        // quiet run from 41 to 42, and day 43's note waits in today until its day ends.
        Chronicle.note(n, 40L, "raid", 12, 1, "Steve");
        Chronicle.dayEnd(n, 40L);
        Chronicle.dayEnd(n, 41L);
        Chronicle.dayEnd(n, 42L);
        Chronicle.note(n, 43L, "moon", 0, 0, "");
        n.chronicle.vol = 3;
        n.chronicle.bookPut = true;
        n.chronicle.bookRev = 2;
        n.chronicle.bookMissing = 77L;
        n.oreStore.placed = 3;
        n.oreStore.skipped = 4;
        n.oreStore.dug = 99L;
        n.oreStore.day = 43L;
        n.oreStore.dayDug = 5;
        n.oreStore.fetchDay = 42L;
        var tag = n.save();
        h.m_246336_(tag.m_128441_("Extras") && tag.m_128441_("Secrets")
                        && tag.m_128441_("Chronicle") && tag.m_128441_("OreStore"),
            "A used nest does not save its 1.8.5 records: " + tag.m_128431_());

        // Plant an unknown key in each record; it must survive the round trip.
        tag.m_128437_("Extras", 10).m_128728_(0).m_128359_("FutureKey", "x");
        tag.m_128469_("Secrets").m_128359_("FutureKey", "x");
        tag.m_128469_("Chronicle").m_128359_("FutureKey", "x");
        tag.m_128469_("OreStore").m_128359_("FutureKey", "x");

        var m = Nest.load(tag);
        var again = m.save();
        // The whole tag, unknown keys included, must save back equal to what was loaded.
        h.m_246336_(again.equals(tag), "save -> load -> save changed the records:\n" + tag + "\n" + again);

        var e2 = m.extras.get(0);
        // The unknown extra loads as not known; the study keeps its facing, lectern cell and fill
        // state; the chronicle keeps one line, one event today, the quiet run 41 to 42 and volume
        // 3.
        h.m_246336_(m.extras.size() == 2 && !m.extras.get(1).known()
                        && e2.known() && e2.face == Direction.WEST
                        && e2.lectern == 12L
                        && e2.fill.get(0).state().m_61143_(LecternBlock.f_54465_) == Direction.EAST
                        && m.chronicle.lines.size() == 1 && m.chronicle.today.size() == 1
                        && m.chronicle.quietFrom == 41L && m.chronicle.quietTo == 42L
                        && m.chronicle.vol == 3,
            "The loaded records lost a field: " + again);
        // A second round trip must be stable as well, so nothing drifts on repeated saves.
        h.m_246336_(Nest.load(again).save().equals(again), "A second round trip changed the records");
        h.m_177412_();
    }

    /**
     * Adding a mine segment after an extra is half built moves no cursor: neither the main
     * units' nor the extra's.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_extra_index", m_177042_ = 300)
    public static void extrasNeverShiftUnits(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            var n = NestTestKit.foundMini(h, 1);
            n.virtual.clear();
            // Fixes where the study may be surveyed for this arena.
            SecretTestKit.studyAt(h);
            SZConfig.testSecretsStudy = true;
            var layout = NestManager.layout(n);
            // The number of main build units before any mine segment is added; extra and mine
            // units are counted against it below.
            int main = layout.units().size();

            // Two mine segments, one after the other from the mine head.
            BlockPos head = layout.anchors().mineHead;
            Direction dir = layout.anchors().mineDir;
            // Segment a starts one block past the mine head and runs 6 along the mine direction; b
            // starts one block past a's end, so the two join end to end.
            var a = new MineSegment(head.m_121945_(dir), dir, 6, 0);
            var b = new MineSegment(MineKit.end(a).m_121945_(dir), dir, 6, 0);
            n.mines.add(a);
            n.mines.add(b);
            // Registers the second mine unit and grows the nest's per-unit arrays to main + 2
            // entries, so both segments have cursors.
            NestMaterializer.unitOf(n, layout, main + 1);
            n.ensureUnits(main + 2);

            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            var study = NestExtras.of(n, "study");
            h.m_246336_(study != null, "No study was surveyed: " + n.secrets.studyWhy);

            // Build the study halfway.
            NestTestKit.forceTemp(n, NestTemp.WARM);
            var built = NestExtras.built(n, layout);
            int size = built.units[0].unit().size();
            // Steps the materializer until the study is half placed, with 200 steps as a bound so
            // a stalled build fails the assertion instead of looping forever.
            for (int k = 0; k < 200 && study.placed < size / 2; k++)
                NestMaterializer.step(level, new NestMaterializer.Budget(4.0, Long.MAX_VALUE));
            h.m_246336_(study.placed >= size / 2 && study.placed < size
                    && study.state == 1,
                "Not half built: " + study.placed + " of " + size);

            // Copies of every unit cursor and state, and the study's own cursor and op checksum,
            // taken before the third segment is added.
            var placed = n.unitPlaced.clone();
            var states = n.unitState.clone();
            int extraPlaced = study.placed;
            long crc = built.units[0].ops().crc32();

            // A third segment adds one unit at the end; no earlier cursor may change.
            n.mines.add(new MineSegment(MineKit.end(b).m_121945_(dir), dir, 6, 0));
            NestMaterializer.unitOf(n, layout, main + 2);
            n.ensureUnits(main + 3);
            // After a third segment the arrays grow by one, but the first main + 2 entries and the
            // study's cursor must be exactly as before.
            h.m_246336_(n.unitPlaced.length == main + 3
                    && Arrays.equals(Arrays.copyOf(n.unitPlaced, main + 2), placed)
                    && Arrays.equals(Arrays.copyOf(n.unitState, main + 2), states)
                    && study.placed == extraPlaced,
                "A new segment moved a cursor: " + Arrays.toString(placed) + " -> "
                    + Arrays.toString(n.unitPlaced) + ", extra " + extraPlaced + " -> " + study.placed);

            // The extra's unit keeps its index (extras start at 1048576) and its ops.
            var unit2 = NestExtras.built(n, layout).units[0];
            // The extra's unit index is 1048576 plus its slot, above any main or mine unit index,
            // so adding units never shifts it, and its ops checksum is unchanged.
            h.m_246336_(unit2.unit().index() == 1048576 + study.slot && unit2.unit().index() >= 1048576
                            && unit2.ops().crc32() == crc,
                "The extra's unit: index " + unit2.unit().index() + ", ops changed "
                    + (unit2.ops().crc32() != crc));

            // Block the next carve (kind 0) with a chest: the extra is blocked, the main units are not.
            var ops = unit2.ops();
            // The first carve (kind 0) at or after the study's cursor, the next block the study
            // would dig.
            int next = -1;
            for (int i = study.placed; i < ops.size() && next < 0; i++)
                if (ops.kindId(i) == 0) next = i;
            h.m_246336_(next >= 0, "No carve left");
            // A chest in that cell blocks the study's next carve.
            level.m_7731_(BlockPos.m_122022_(ops.pos(next)), Blocks.f_50087_.m_49966_(), 3);
            var before = n.unitState.clone();
            NestMaterializer.flush(level, n, true);
            // The flush marks the study blocked (state 3) and runs its cursor to the end, so it
            // does not retry the same cell.
            h.m_246336_(study.state == 3 && study.placed == size,
                "The chest did not block the extra: " + study.state + ", " + study.placed);
            // The blocked extra must not spread to the main units: their states stay as they were,
            // with unit 0 still in state 2.
            h.m_246336_(Arrays.equals(n.unitState, before) && n.unitState[0] == 2,
                "The extra's BLOCKED reached a main unit: " + Arrays.toString(before)
                    + " -> " + Arrays.toString(n.unitState));
            h.m_177412_();
        });
    }

    /**
     * An extra is not part of the layout: the golden layouts stay unchanged, EXTRA is last of its
     * enums, and the study's ops touch no cell of the layout.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_extra_layout", m_177042_ = 100)
    public static void extrasAreNotTheLayout(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();

        var mini = NestLayout.generate(MiniPlan.at(NestTestKit.FAR_ORIGIN, Direction.EAST, 42L));
        var full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
        // The same fixed checksums as the cell test; adding extras must not change a single op of
        // either layout.
        h.m_246336_(mini.ops().crc32() == 1420352086L && full.ops().crc32() == 1062385184L,
            "The golden layouts changed: " + mini.ops().crc32() + ", " + full.ops().crc32());
        // EXTRA must be the last constant of both enums, so adding it left every earlier ordinal,
        // and anything stored by ordinal, unchanged.
        h.m_246336_(RoomType.EXTRA.ordinal() == RoomType.values().length - 1
                && BuildUnit.UnitKind.EXTRA.ordinal() == BuildUnit.UnitKind.values().length - 1,
            "EXTRA is not last of its enums");

        // A bare nest on the MINI plan at the far origin, never placed in the level; only its
        // extras record is used.
        var n = new Nest(9842, MiniPlan.at(NestTestKit.FAR_ORIGIN, Direction.EAST, 42L));
        int ops = mini.ops().size();
        // The study door in world space, from the fixed local door position in the MINI frame.
        var door = mini.frame.toWorld(SecretTestKit.STUDY_DOOR[0], SecretTestKit.STUDY_DOOR[1],
            SecretTestKit.STUDY_DOOR[2]);
        // A study built from one candidate whose outward facing is the frame's WEST in world
        // terms.
        var e = StudySurveyor.study(new StudySurveyor.Candidate(door, mini.frame.toWorld(Direction.WEST), 1));
        h.m_246336_(NestExtras.add(n, e), "The study was not added");

        // Count carves (kind 0) and places (kind 4), and check no op lies in or beside the layout.
        var unit = NestExtras.built(n, mini).units[0];
        int carves = 0;
        int places = 0;
        int first = -1;
        // Counts carves and places in the study's unit and checks every op lies outside the
        // layout's carve cells and outside any cell the layout touches.
        for (int i = 0; i < unit.ops().size(); i++) {
            int kind = unit.ops().kindId(i);
            carves += kind == 0 ? 1 : 0;
            places += kind == 4 ? 1 : 0;
            if (kind == 0 && first < 0) first = i;
            h.m_246336_(!mini.carveCells().contains(unit.ops().pos(i))
                    && !mini.touches(unit.ops().pos(i)),
                "An extra's op in a cell of the layout's");
        }
        // The study is 40 carves and 8 places, 48 ops, while the MINI layout keeps its op count
        // and checksum.
        h.m_246336_(carves == 40 && places == 8 && unit.ops().size() == 48
                && mini.ops().size() == ops && mini.ops().crc32() == 1420352086L,
            "The study's unit: " + carves + " carves, " + places + " places, " + unit.ops().size()
                + " ops; the layout " + mini.ops().size());
        // The first op is a carve at one of the two doorway cells, so the study is dug from its
        // door inward.
        h.m_246336_(first == 0 && (unit.ops().pos(0) == e.cells[0] || unit.ops().pos(0) == e.cells[1]),
            "The study is not dug from its doorway");
        h.m_246336_(unit.unit().kind() == BuildUnit.UnitKind.EXTRA
                && unit.unit().type() == RoomType.EXTRA
                && unit.unit().index() == 1048576,
            "The study's unit: " + unit.unit());
        // The mine survey's taken-cells test must include every study cell, so a mine segment
        // cannot be routed through it.
        var taken = NestMaterializer.nestCarves(n, mini);
        h.m_246336_(taken != null && Arrays.stream(e.cells).allMatch(taken::test),
            "The mine survey does not see the study's cells as taken");
        h.m_177412_();
    }

    /**
     * An extra is not built while a player watches, and its ops never go to the live workers;
     * once the player leaves, it is dug.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_extra_unwatched", m_177042_ = 300)
    public static void extrasBuiltOnlyUnwatched(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            var n = NestTestKit.foundMini(h, 1);
            n.virtual.clear();
            SecretTestKit.studyAt(h);
            SZConfig.testSecretsStudy = true;
            var layout = NestManager.layout(n);

            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            var study = NestExtras.of(n, "study");
            h.m_246336_(study != null, "No study was surveyed: " + n.secrets.studyWhy);
            BlockPos door = BlockPos.m_122022_(study.cells[0]);

            // Watched: nothing is dug, and no order for the extra is given out.
            ServerPlayer watcher = NestTestKit.watcher(h, 9, 14);
            NestTestKit.forceTemp(n, NestTemp.HOT);
            // A flush that obeys watchers: with the player present the study's cursor stays at 0
            // and the door cell keeps its block.
            NestMaterializer.flush(level, n, false);
            h.m_246336_(study.placed == 0 && level.m_8055_(door).m_60713_(Blocks.f_50069_),
                "The study was dug next to a player: " + study.placed);
            NestConstruction.survey(level, n, layout, level.m_46467_());
            // The construction survey hands out no order for a unit at or above 1048576, so live
            // workers never dig the study.
            h.m_246336_(!NestConstruction.hasWork(n, false)
                    && NestConstruction.orders(n).stream().noneMatch(o -> o.unit() >= 1048576),
                "The study's ops went to the live workers");

            // Unwatched: the study is dug.
            ZenroVelTests.leave(h, watcher);
            // The same flush with the player gone digs the whole study: state 2 (built) and air at
            // the door.
            NestMaterializer.flush(level, n, false);
            NestTestKit.clearItems(h);
            h.m_246336_(study.state == 2 && level.m_8055_(door).m_60795_(),
                "The study was not dug unwatched: " + study.state + ", " + study.placed);
            h.m_177412_();
        });
    }

    /**
     * The study: dug beside the great hall, with a lectern holding volume 1, owned against
     * repairs, clear of other rooms and lit on its floor.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_study_dig", m_177042_ = 300)
    public static void studyIsDugBesideTheHall(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            var n = NestTestKit.foundMini(h, 1);
            n.virtual.clear();
            SecretTestKit.studyAt(h);
            SZConfig.testSecretsStudy = true;
            var layout = NestManager.layout(n);
            int chunks = level.m_7726_().m_8482_();

            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            var study = NestExtras.of(n, "study");
            // The surveyed study has 40 cells, 8 of them with a fill block, and is still unbuilt
            // (state 0).
            h.m_246336_(study != null && study.cells.length == 40 && study.fill.size() == 8
                    && study.state == 0,
                "No study was surveyed: " + n.secrets.studyWhy);

            // This flush ignores watchers and builds the study at once.
            NestMaterializer.flush(level, n, true);
            NestTestKit.clearItems(h);
            h.m_246336_(study.state == 2, "The study was not dug: " + study.state + ", " + study.placed);

            // Each cell holds its fill block, or air where there is none.
            for (long cell : study.cells) {
                // fillAt gives the block for a cell, or null for a cell that should be air.
                BlockState want = study.fillAt(cell);
                var at = level.m_8055_(BlockPos.m_122022_(cell));
                h.m_246336_(want != null ? at.m_60713_(want.m_60734_()) : at.m_60795_(),
                    "The study's cell " + BlockPos.m_122022_(cell) + " holds " + at);
            }
            BlockPos lectern = study.lecternPos();

            // The lectern gets volume 1, and no chunk is loaded for it.
            Secrets.tick(level, n, layout, level.m_46467_());
            var blockEntity = level.m_7702_(lectern);
            // The lectern must hold a book that Chronicle recognises as this nest's volume 1, with
            // the lectern's block state showing a book.
            h.m_246336_(blockEntity instanceof LecternBlockEntity be
                    && be.m_59567_() && Chronicle.isVolume(be.m_59566_(), n, 1)
                    && level.m_8055_(lectern).m_61143_(LecternBlock.f_54467_),
                "The lectern does not hold volume 1");
            h.m_246336_(level.m_7726_().m_8482_() == chunks, "The study loaded a chunk");

            // A cell owned by a built extra is not repaired; once the owner is blocked, it is.
            BlockPos wall = NestTestKit.mini(h, 5, 1, 2);
            level.m_7731_(wall, Blocks.f_50016_.m_49966_(), 3);
            NestTestKit.clearItems(h);
            // A built extra (state 2) owning one wall cell of the nest; while it is built, repairs
            // must leave that cell alone.
            var owner = new Extra("owned_test", 3, new long[] {wall.m_121878_()});
            owner.state = 2;
            NestExtras.add(n, owner);
            // Twenty sweeps so the repair sweep passes over the broken wall cell.
            for (int k = 0; k < 20; k++)
                RepairSweep.sweep(level, n);
            h.m_246336_(NestExtras.owns(n, study.cells[0]) && !NestConstruction.repairQueuedAt(n, wall),
                "A repair was queued in an owned cell");
            // Blocked (state 3) and marked changed, the owner no longer shields the cell, so the
            // sweep must queue its repair; this is the control case.
            owner.state = 3;
            NestExtras.changed(n);
            for (int k = 0; k < 20; k++)
                RepairSweep.sweep(level, n);
            h.m_246336_(NestConstruction.repairQueuedAt(n, wall),
                "The control: the broken wall block was not queued");

            // Survey the full plan for a study site.
            var full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
            var list = StudySurveyor.candidates(full);
            // Survey context for the full layout: its carve cells count as taken and no unit
            // blocks; the rock reader comes from the layout and the block getter is empty.
            var ctx = new StudySurveyor.Context(full, full.carveCells()::contains, u -> false,
                full.plan.claim(), SecretTestKit.rockReader(full), EmptyBlockGetter.INSTANCE, null);
            var found = StudySurveyor.find(list, ctx);
            var why = new StringBuilder();
            // Builds a line per candidate with the surveyor's verdict and any nearby rooms, used
            // only when no study is found.
            list.forEach(c -> why.append("\n ").append(StudySurveyor.check(c, ctx)).append(' ')
                .append(blockers(full, c)));
            h.m_246336_(list.size() >= 4 && found != null, "No study in the synthetic hill:" + why);

            // The doorway lies one block past the hall's side wall, at floor level, and beside no port.
            var hall = full.plan.rooms().get(found.host());
            // The hall's variant clamped to 0 or 1, the sizes GREAT_HALL has here.
            int var = Math.max(0, Math.min(1, hall.variant()));
            var size = RoomType.GREAT_HALL.size(var);
            var local = full.frame.child(NestLayout.roomFrame(hall, RoomType.GREAT_HALL)).toLocal(found.doorway());
            var side = local.m_123341_() < 0 ? RoomType.Side.A : RoomType.Side.B;
            // The doorway must be one block past a side wall at floor level: for a hall width w
            // its local |x| is (w − 1) / 2 + 1, so a width of 11 gives 6. It must also not be near
            // a port on that side.
            h.m_246336_(RoomType.byName(hall.type()) == RoomType.GREAT_HALL
                    && Math.abs(local.m_123341_()) == (size.w() - 1) / 2 + 1         // one block past an edge
                    && local.m_123342_() == 0 && !StudySurveyor.nearPort(var, side, local.m_123343_()),
                "The study's doorway is not in the hall's free wall span: " + local);
            // The study's cells lie in no room but its host.
            var cells = StudySurveyor.cells(found);
            // No study cell may lie in any room box but its host's.
            for (int i = 0; i < full.plan.rooms().size(); i++) {
                var box = full.frame.toWorld(full.plan.rooms().get(i).box());
                for (var c : cells)
                    h.m_246336_(i == found.host() || !box.m_71051_(c),
                        "The study cuts into " + full.plan.rooms().get(i).type());
            }

            // Every air cell standing on a floor of the study has block light.
            var own = new LongOpenHashSet(study.cells);
            h.m_177361_(() -> {
                for (long cell : study.cells) {
                    BlockPos p = BlockPos.m_122022_(cell);
                    // Only air cells whose block below is not a study cell are checked, so the
                    // check covers the floor level the lighting is for.
                    if (level.m_8055_(p).m_60795_() && !own.contains(p.m_7495_().m_121878_()))
                        h.m_246336_(level.m_45517_(LightLayer.BLOCK, p) > 0,
                            "A dark floor cell in the study: " + p);
                }
            });
        });
    }

    /** The doorway's local position and every other room or corridor within two blocks of the
        candidate's cells. */
    private static String blockers(NestLayout layout, StudySurveyor.Candidate c) {
        // Failure detail for a study candidate: the doorway's local position in the host hall's
        // frame, then each room or corridor whose box, grown by up to two blocks, reaches a
        // candidate cell, with the smallest growth that reaches it.
        var sb = new StringBuilder();
        var cells = StudySurveyor.cells(c);
        var local = layout.frame.child(NestLayout.roomFrame(
            layout.plan.rooms().get(c.host()), RoomType.GREAT_HALL)).toLocal(c.doorway());
        sb.append("door ").append(local.m_123344_());
        for (int i = 0; i < layout.plan.rooms().size(); i++) {
            var box = layout.frame.toWorld(layout.plan.rooms().get(i).box());
            // 9 means not within two blocks; any k from 0 to 2 that reaches a cell lowers it.
            int near = 9;
            for (var p : cells)
                for (int k = 0; k <= 2; k++)
                    if (box.m_191961_(k).m_71051_(p)) near = Math.min(near, k);
            // The host room is left out, since the study is meant to touch it; corridors are all
            // reported.
            if (near <= 2 && i != c.host())
                sb.append(", ").append(layout.plan.rooms().get(i).type())
                    .append(" +").append(near);
        }
        for (int i = 0; i < layout.plan.corridors().size(); i++) {
            var box = layout.frame.toWorld(layout.plan.corridors().get(i).box());
            int near = 9;
            for (var p : cells)
                for (int k = 0; k <= 2; k++)
                    if (box.m_191961_(k).m_71051_(p)) near = Math.min(near, k);
            if (near <= 2) sb.append(", corridor ").append(i).append(" +").append(near);
        }
        return sb.toString();
    }

	// the study is not surveyed next to a cave, and the retry waits a day
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_study_none", m_177042_ = 300)
	public static void studyNeedsRock(GameTestHelper h) {
		setup(h);
		SecretTestKit.on185();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = NestTestKit.foundMini(h, 1);
			n.virtual.clear();
			SecretTestKit.studyAt(h);
			SZConfig.testSecretsStudy = true;
			NestLayout l = NestManager.layout(n);
			// A cell inside the study's frame at local (2, 1, 3) turned to air: a cave next to the
			// study's cells.
			BlockPos cave = ExtraKit.frame(SZConfig.testStudyAt, SZConfig.testStudyOut).toWorld(2, 1, 3);
			level.m_7731_(cave, Blocks.f_50016_.m_49966_(), 2);
			long now = level.m_46467_();
			Secrets.survey(level, n, l, Long.MAX_VALUE);
			// With the cave the survey adds nothing, records no_rock, and sets the next try a full
			// day (24000 ticks) later.
			h.m_246336_(n.extras.isEmpty() && n.secrets.studyAt == now + 24000L
					&& "no_rock".equals(n.secrets.studyWhy),
					"A study by a cave: extras " + n.extras.size() + ", retry at " + n.secrets.studyAt
					+ " (now " + now + "), why "
					+ n.secrets.studyWhy);
			// rock now, but the retry day has not come yet
			level.m_7731_(cave, Blocks.f_50069_.m_49966_(), 2);
			// The cave is filled again, but the retry day has not come, so the survey still adds
			// nothing.
			Secrets.survey(level, n, l, Long.MAX_VALUE);
			h.m_246336_(n.extras.isEmpty(), "The study was surveyed again before its day was up");
			// the command says why
			NestTestKit.CommandRun r = NestTestKit.command(h, "zenrovel nest secrets " + n.id);
			// The secrets command succeeds and its output holds the no_rock reason key.
			h.m_246336_(r.result() > 0
					&& r.said().stream().anyMatch(s -> s.contains("zenrovel.secret.why.no_rock")),
					"nest secrets does not say why: " + r.said());
			// the chronicle writes the day's line
			Chronicle.note(n, 50L, "moon", 0, 0, "");
			// Ending day 50 turns the moon note into the nest's one chronicle line.
			Chronicle.dayEnd(n, 50L);
			h.m_246336_(n.chronicle.lines.size() == 1
					&& n.chronicle.lines.get(0).events().get(0).code().equals("moon"),
					"The chronicle did not record: " + n.chronicle.lines);
			// /zenrovel nest chronicle gives it
			ServerPlayer op = NestTestKit.player(h, 2, 7);
			NestTestKit.CommandRun give = NestTestKit.command(h, "zenrovel nest chronicle " + n.id, op);
			boolean has = false;
			// Looks through every slot of the player's inventory for volume 1 of this nest.
			for (int i = 0; i < op.m_150109_().m_6643_(); i++) {
				has |= Chronicle.isVolume(op.m_150109_().m_8020_(i), n, 1);
			}
			h.m_246336_(give.result() > 0 && has, "nest chronicle gave no copy: " + give.said());
			ZenroVelTests.leave(h, op);
			h.m_177412_();
		});
	}

	// the chronicle keeps a line per eventful day and folds quiet days into runs
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_chron_days", m_177042_ = 100)
	public static void chronicleWritesEventfulDays(GameTestHelper h) {
		setup(h);
		SecretTestKit.on185();
		Nest n = ForgeTestKit.dataNest(9843, 3, 9000000L, 400L);
		// day 40 has a raid, the days after are mined quietly, day 46 has a death
		Chronicle.note(n, 40L, "raid", 12, 1, "Steve");
		Chronicle.dayEnd(n, 40L);
		// Days 41 to 45 each end with 7 blocks dug and no note, so they fold into one quiet line
		// from 41 to 45 whose count is 5 × 7 = 35.
		for (long d = 41; d <= 45; d++) {
			OreStore.dug(n, d, 7);
			Chronicle.dayEnd(n, d);
		}
		Chronicle.note(n, 46L, "smith_died", 0, 0, "Steve");
		Chronicle.dayEnd(n, 46L);
		// the run
		List<Chronicle.Line> lines = n.chronicle.lines;
		// Three lines: the raid on day 40, the quiet run 41 to 45, and the death on day 46.
		h.m_246336_(lines.size() == 3
				&& lines.get(0).from() == 40 && lines.get(0).events().get(0)
					.equals(new Chronicle.Event("raid", 12, 1, "Steve"))
				&& lines.get(1).from() == 41 && lines.get(1).to() == 45
					&& lines.get(1).events().get(0).equals(new Chronicle.Event("quiet", 35, 0, ""))
				&& lines.get(2).from() == 46 && lines.get(2).events().get(0).code().equals("smith_died"),
				"Days 40-46: " + lines);
		// the events of one day do not collapse into one
		for (String code : new String[] {"raid", "forged", "diamond_dug", "diamond_forged",
				"diamond_crow", "smith_died", "moon"}) {
			// Seven notes on one day; the test expects six events in that day's line, so the notes
			// stay separate events rather than collapsing into one.
			Chronicle.note(n, 47L, code, 3, 1, "Steve");
		}
		Chronicle.dayEnd(n, 47L);
		h.m_246336_(lines.size() == 4 && lines.get(3).events().size() == 6,
				"Day 47: " + lines.get(lines.size() - 1));
		// both lang files hold every key the pages use
		Map<String, String> ru = SecretTestKit.lang("ru_ru");
		Map<String, String> en = SecretTestKit.lang("en_us");
		h.m_246336_(!ru.isEmpty() && !en.isEmpty(), "The lang files were not found");
		// Keys every page may use; the loop adds one key per event code, and keys found in the
		// pages are added below.
		Set<String> keys = new HashSet<>(List.of("item.zenrovel.chronicle",
				"zenrovel.chronicle.someone"));
		for (String code : new String[] {"raid", "raid_none", "forged", "diamond_dug",
				"diamond_forged", "diamond_crow", "smith_died", "butcher_died", "stage", "moon",
				"rich", "volume"}) {
			keys.add("zenrovel.chronicle.e." + code);
		}
		List<Component> pages = Chronicle.pages(n);
		// One page per line plus one more.
		h.m_246336_(pages.size() == lines.size() + 1, "Pages: " + pages.size());
		for (Component page : pages) {
			// each page is a tree of translatable components
			boolean tree = page.m_214077_() instanceof TranslatableContents
					|| (page.m_214077_() instanceof LiteralContents l && l.f_237368_().isEmpty());
			for (Component part : page.m_7360_()) {
				tree &= part.m_214077_() instanceof TranslatableContents
						|| (part.m_214077_() instanceof LiteralContents l
							&& l.f_237368_().equals("\n"));
			}
			h.m_246336_(tree, "A page is not a tree of translate components: " + page);
			SecretTestKit.keys(page, keys);
			String text = SecretTestKit.text(page, ru);
			// Rendered with the Russian lang file, a page must stay at 256 characters or fewer.
			h.m_246336_(text.length() <= 256, "A Russian page of " + text.length() + " characters: "
					+ text);
		}
		for (String key : keys) {
			h.m_246336_(ru.containsKey(key) && en.containsKey(key),
					"A key missing in a lang file: " + key);
		}
		// the chronicle as a written book
		ItemStack book = Chronicle.book(n);
		// The book is a written book with one page per line plus one, generation 3, and marked as
		// this nest's volume 1 and not volume 2.
		h.m_246336_(book.m_150930_(Items.f_42615_)
				&& book.m_41783_().m_128437_("pages", 8).size() == lines.size() + 1
				&& book.m_41783_().m_128451_("generation") == 3
				&& Chronicle.isVolume(book, n, 1) && !Chronicle.isVolume(book, n, 2),
				"The book: " + book.m_41783_());
		// after 130 days only the last 99 lines are kept
		for (long d = 100; d < 230; d++) {
			Chronicle.note(n, d, "forged", 1, 0, "");
			Chronicle.dayEnd(n, d);
		}
		h.m_246336_(lines.size() == 99 && lines.get(0).from() == 131
				&& lines.get(lines.size() - 1).from() == 229,
				"130 days: " + lines.size() + " lines from day " + lines.get(0).from());
		// a rich day says so
		OreStore.dug(n, 230L, 70);
		Chronicle.dayEnd(n, 230L);
		h.m_246336_(lines.get(lines.size() - 1).events().equals(
				List.of(new Chronicle.Event("rich", 70, 0, ""))),
				"A rich day: " + lines.get(lines.size() - 1));
		// 30 quiet days are one line
		for (long d = 231; d <= 260; d++) {
			Chronicle.dayEnd(n, d);
		}
		Chronicle.Line run = lines.get(lines.size() - 1);
		h.m_246336_(run.from() == 231 && run.to() == 260 && n.chronicle.quietFrom < 0,
				"30 quiet days: " + run);
		// secrets.chronicle = false does not write
		SZConfig.testChronicle = false;
		// With the chronicle switched off, neither the revision counter nor today's events may
		// change.
		int rev = n.chronicle.rev;
		Chronicle.note(n, 261L, "moon", 0, 0, "");
		Chronicle.dayEnd(n, 261L);
		h.m_246336_(n.chronicle.rev == rev && n.chronicle.today.isEmpty(),
				"secrets.chronicle = false still noted");
		h.m_177412_();
	}

	// a taken volume is followed by a new one on the lectern; a player's own book is left alone
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_chron_take", m_177042_ = 600)
	public static void chronicleNewVolumeWhenTaken(GameTestHelper h) {
		setup(h);
		SecretTestKit.on185();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			// A nest whose study is already built, with a lectern to hold the book.
			Nest n = SecretTestKit.builtStudy(h);
			NestLayout l = NestManager.layout(n);
			Extra study = NestExtras.of(n, "study");
			h.m_246336_(study != null && study.state == 2, "No study: " + n.secrets.studyWhy);
			BlockPos at = study.lecternPos();
			// the book is there, written, and sealed
			Chronicle.note(n, 40L, "raid", 3, 0, "Steve");
			Chronicle.dayEnd(n, 40L);
			// The tick writes the day-40 line into volume 1 and puts it on the lectern.
			Secrets.tick(level, n, l, level.m_46467_());
			LecternBlockEntity lectern = (LecternBlockEntity) level.m_7702_(at);
			h.m_246336_(lectern != null && lectern.m_59567_()
					&& Chronicle.isVolume(lectern.m_59566_(), n, 1), "Volume 1 is not on the lectern");
			// the player takes it
			lectern.m_6211_();
			// Sets the lectern block's book state to false, matching the emptied block entity.
			LecternBlock.m_269306_(null, level, at, level.m_8055_(at), false);
			// the nest is kept warm
			NestTestKit.forceTemp(n, NestTemp.WARM);
			// wait until volume 2 is on the lectern
			long from = level.m_46467_();
			h.m_177425_().m_177552_(() -> h.m_246336_(lectern.m_59567_()
						&& Chronicle.isVolume(lectern.m_59566_(), n, 2), "No volume 2 yet"))
					.m_177562_(() -> {
				h.m_246336_(level.m_46467_() - from <= 200,
						"Volume 2 took " + (level.m_46467_() - from) + " ticks");
				List<Chronicle.Line> lines = n.chronicle.lines;
				// Volume 2 starts with a single volume line, so its book has two pages, one per
				// line plus one.
				h.m_246336_(n.chronicle.vol == 2 && lines.size() == 1
						&& lines.get(0).events().get(0).code().equals("volume")
						&& WrittenBookItem.m_43477_(lectern.m_59566_()) == 2,
						"Volume 2 does not start with its line: " + lines);
				// a player's own book on the lectern
				lectern.m_6211_();
				// A player's own book on the lectern must not be replaced by the nest.
				lectern.m_59536_(new ItemStack(Items.f_42614_));
				LecternBlock.m_269306_(null, level, at, level.m_8055_(at), true);
				Secrets.tick(level, n, l, level.m_46467_());
				Secrets.tick(level, n, l, level.m_46467_());
				h.m_246336_(lectern.m_59566_().m_150930_(Items.f_42614_),
						"A player's book was replaced");
				// the volume is back on the lectern and a new line is written
				lectern.m_59536_(Chronicle.book(n));
				n.chronicle.bookRev = n.chronicle.rev;
				Chronicle.note(n, 60L, "moon", 0, 0, "");
				Chronicle.dayEnd(n, 60L);
				// Page count before the new line is written into the book.
				int pages = WrittenBookItem.m_43477_(lectern.m_59566_());
				// a player reads it : the book must not be swapped under their nose
				BlockPos rel = at.m_121996_(h.m_177449_(BlockPos.f_121853_));
				ServerPlayer reader = NestTestKit.player(h, rel.m_123341_(), rel.m_123343_() - 2);
				// While a player is near, the book is not rewritten, so its page count stays the
				// same.
				Secrets.tick(level, n, l, level.m_46467_());
				h.m_246336_(WrittenBookItem.m_43477_(lectern.m_59566_()) == pages,
						"The book was swapped under a reader's nose");
				ZenroVelTests.leave(h, reader);
				// With the reader gone the book is rewritten with one more page and is still
				// volume 2.
				Secrets.tick(level, n, l, level.m_46467_());
				h.m_246336_(WrittenBookItem.m_43477_(lectern.m_59566_()) == pages + 1
						&& Chronicle.isVolume(lectern.m_59566_(), n, 2),
						"The book was not brought up to date: "
						+ WrittenBookItem.m_43477_(lectern.m_59566_())
						+ " pages");
			}).m_177543_();
		});
	}

	// the study and the chronicle off : nothing surveyed, nothing dug,
	// nothing written down, nothing saved
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_extra_off", m_177042_ = 300)
	public static void secretsOffIsOneEightFour(GameTestHelper h) {
		setup(h);
		SecretTestKit.on185();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			SZConfig.testSecretsStudy = false;
			SZConfig.testChronicle = false;
			Nest n = NestTestKit.foundMini(h, 1);
			n.virtual.clear();
			SecretTestKit.studyAt(h);
			NestLayout l = NestManager.layout(n);
			BlockPos door = SZConfig.testStudyAt;
			// Surveys and builds with both switches off.
			Secrets.survey(level, n, l, Long.MAX_VALUE);
			NestMaterializer.flush(level, n, true);
			// Nothing was surveyed or dug: no extras, no saved secrets, the door cell keeps its
			// block, and no cell is owned.
			h.m_246336_(n.extras.isEmpty() && !n.secrets.saved()
					&& level.m_8055_(door).m_60713_(Blocks.f_50069_)
					&& NestExtras.owned(n).isEmpty() && NestExtras.cells(n, l).isEmpty(),
					"study = false still surveyed or dug: " + n.extras.size());
			// a broken wall block is still queued and put back
			BlockPos wall = NestTestKit.mini(h, 5, 1, 2);
			BlockState was = level.m_8055_(wall);
			level.m_7731_(wall, Blocks.f_50016_.m_49966_(), 3);
			NestTestKit.clearItems(h);
			// With no extras owning anything, the ordinary repair sweep still queues the broken
			// wall block, and the flush puts it back.
			for (int k = 0; k < 20; k++) {
				RepairSweep.sweep(level, n);
			}
			h.m_246336_(NestConstruction.repairQueuedAt(n, wall),
					"The broken wall block was not queued");
			NestMaterializer.flush(level, n, true);
			h.m_246336_(level.m_8055_(wall).m_60713_(was.m_60734_()),
					"The broken wall block was not put back: " + level.m_8055_(wall));
			// the chronicle writes nothing and is not saved
			Chronicle.note(n, 40L, "moon", 0, 0, "");
			Chronicle.dayEnd(n, 40L);
			// Even the lectern pass must not write a book or mark the chronicle saved.
			Chronicle.lectern(level, n, l, level.m_46467_());
			CompoundTag tag = n.save();
			h.m_246336_(!n.chronicle.saved() && !tag.m_128441_("Chronicle")
					&& !tag.m_128441_("Extras") && !tag.m_128441_("Secrets"),
					"The secrets off still saved: " + tag.m_128431_());
			// both are on by default, and off when the 1.8.5 fixes are off
			SZConfig.testSecretsStudy = null;
			SZConfig.testChronicle = null;
			// Both default to on, and turning off the fix set turns both off.
			h.m_246336_(SZConfig.secretsStudy() && SZConfig.secretsChronicle(),
					"secrets.study and secrets.chronicle are not on by default");
			SZConfig.testFixes185 = false;
			h.m_246336_(!SZConfig.secretsStudy() && !SZConfig.secretsChronicle(),
					"The 1.8.5 switches off leave the secrets on");
			h.m_177412_();
		});
	}

	// ---- the Gramotey -------------------------------------------

	private static void gramoteyOn() {
		// Turns on the fix set first, then forces the Gramotey on for the test.
		SecretTestKit.on185();
		SZConfig.testGramotey = true;
	}

	// never violent : he walks, giggles, and does no harm
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_gram_peace", m_177042_ = 600)
	public static void gramoteyNeverAttacks(GameTestHelper h) {
		setup(h);
		gramoteyOn();
		whenLoaded(h, () -> {
			// Sets the time of day; 6000 ticks is daytime, when he must also not burn.
			NestTestKit.time(h, 6000L);
			ServerPlayer player = NestTestKit.player(h, 7, 7);
			float health = player.m_21223_();
			GramoteyZombie g = (GramoteyZombie) h.m_177168_((EntityType) ModEntities.GRAMOTEY.get(), 9, 2, 7);
			// He must be a baby with a width under 0.4 and a height under 1.
			h.m_246336_(g.m_6162_() && g.m_20205_() < 0.4F && g.m_20206_() < 1.0F,
					"Not baby-sized: " + g.m_20205_() + " x " + g.m_20206_());
			// Single-element arrays so the lambdas below can update the tick count and the closest
			// distance.
			int[] tick = {0};
			double[] nearest = {Double.MAX_VALUE};
			h.m_177425_().m_177559_(400, () -> {
				// never violent : not at tick 1, not ever
				tick[0]++;
				h.m_246336_(g.m_6084_() && g.m_5448_() == null,
						"He took a target: " + g.m_5448_());
				h.m_246336_(player.m_21223_() >= health && !g.m_6060_(),
						"He hurt the player (" + player.m_21223_() + ") or burns: " + g.m_6060_());
				// He spawns about two blocks from the player, so the first 60 ticks are left out
				// of the closest distance to give him time to walk away.
				if (tick[0] > 60) {
					nearest[0] = Math.min(nearest[0], g.m_20270_(player));
				}
			}).m_177562_(() -> {
				// he keeps his distance from the player
				h.m_246336_(nearest[0] >= 5.0,
						"He came within 5 of the player after the first 60 ticks: " + nearest[0]);
				// but he does giggle
				h.m_246336_(SZConfig.testGiggles > 0, "He never giggled");
				// and he could never hit anybody
				h.m_246336_(!g.canHit(player) && !g.m_7327_(player), "He could hit somebody");
			}).m_177543_();
		});
	}

	// he comes only to a nest that raids, one at most; after his death the slot is held
	// until returnDays are up; at the cap he takes a plain zombie's place
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_gram_arrive", m_177042_ = 100)
	public static void gramoteyArrivesAndReturns(GameTestHelper h) {
		setup(h);
		gramoteyOn();
		whenLoaded(h, () -> {
			long g = 9000000L, day = 400;
			// The virtual key counting Gramoteys in a nest.
			String kind = "zenrovel:gramotey#-";
			// a nest that does not raid gets none
			Nest first = ForgeTestKit.dataNest(9850, 1, g, day);
			// A nest made with 1 in place of 3 does not raid, and after a night it still has no
			// Gramotey.
			ForgeTestKit.night(first, ForgeTestKit.quiet(h, new NestBank()), g, day, 1);
			// Kind "zenrovel:gramotey#-" is the virtual count of Gramoteys; a nest of this
			// kind, here in its data form, must not get one.
			h.m_246336_(first.virtual.getInt(kind) == 0,
					"A Gramotey came before the nest raids");
			NestBank bank = new NestBank();
			Nest n = ForgeTestKit.dataNest(9851, 3, g, day);
			n.forge.ready = false;
			SimEnv env = ForgeTestKit.quiet(h, bank);
			// the first night brings one, and the chronicle notes it
			ForgeTestKit.night(n, env, g, day, 1);
			h.m_246336_(n.virtual.getInt(kind) == 1,
					"No Gramotey on the first night: " + n.virtual);
			h.m_246336_(n.chronicle.lines.stream().anyMatch(l -> l.events().stream()
					.anyMatch(e -> e.code().equals("scribe_new")))
					|| n.chronicle.today.stream().anyMatch(e -> e.code().equals("scribe_new")),
					"The chronicle missed his arrival");
			// Three more nights must not bring a second one.
			for (int k = 2; k <= 4; k++) {
				ForgeTestKit.night(n, env, g, day, k);
			}
			h.m_246336_(n.virtual.getInt(kind) == 1,
					"Never two: " + n.virtual.getInt(kind));
			// after his death the slot is held for him until returnDays are up
			n.virtual.removeInt(kind);
			// His death is recorded as day + 4; with returnDays at 3, nights 5 and 6 keep his slot
			// held and he is not due.
			n.scribe.died = day + 4;
			for (int k = 5; k <= 6; k++) {
				ForgeTestKit.night(n, env, g, day, k);
				h.m_246336_(n.virtual.getInt(kind) == 0
					&& NestScribe.held(n, bank) && !NestScribe.due(n, bank, day + k),
					"Back too soon, or the slot not held, on day " + (day + k));
			}
			// Night 7 is three days after his death, so he comes back and the slot is no longer
			// held.
			ForgeTestKit.night(n, env, g, day, 7);
			h.m_246336_(n.virtual.getInt(kind) == 1
				&& !NestScribe.held(n, bank),
				"Not back after returnDays: " + n.virtual);
			// the death day survives a save and load
			Nest back = Nest.load(n.save());
			// The death day is saved under a Scribe key and loads back as day + 4.
			h.m_246336_(back.scribe.died == day + 4 && back.save().m_128441_("Scribe"),
					"The death day did not survive a save and load");
			// at the cap he takes a plain zombie's place
			NestBank cap = new NestBank();
			Nest full = ForgeTestKit.dataNest(9852, 3, g, day);
			full.forge.ready = false;
			// 500 plain zombies put the nest at its cap, so the Gramotey takes one plain zombie's
			// place: 1 Gramotey and 499 plain.
			full.virtual.put("minecraft:zombie#normal", 500);
			ForgeTestKit.night(full, ForgeTestKit.quiet(h, cap), g, day, 1);
			h.m_246336_(full.virtual.getInt(kind) == 1
					&& full.virtual.getInt("minecraft:zombie#normal") == 499,
					"At the cap: " + full.virtual.getInt(kind) + " Gramotey, "
					+ full.virtual.getInt("minecraft:zombie#normal") + " plain");
			h.m_177412_();
		});
	}

    /** Every raid: the Gramotey joins it as the SCRIBE. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_gram_raid", m_177042_ = 100)
    public static void gramoteyGoesWithEveryRaid(GameTestHelper h) {
        setup(h);
        gramoteyOn();
        whenLoaded(h, () -> {
            // The raid settings now in force, used for every party composed below.
            RaidSettings s = RaidSettings.current();
            List<RaidPlanner.Candidate> base = new ArrayList<RaidPlanner.Candidate>();
            base.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 9));
            base.addAll(RaidTestKit.virtual("minecraft:zombie#warrior", 2));
            base.addAll(RaidTestKit.virtual("zenrovel:screamer#-", 1));
            base.addAll(RaidTestKit.virtual("zenrovel:griefer#-", 2));
            base.addAll(RaidTestKit.virtual("zenrovel:brute#-", 1));
            List<RaidPlanner.Candidate> with = new ArrayList<RaidPlanner.Candidate>(base);
            // The Gramotey is inserted at index 3, in the middle of the pool, so his position
            // cannot explain the result.
            with.add(3, RaidPlanner.Candidate.virtual("zenrovel:gramotey#-"));
            // sized must not count him: the pool's size is the same as without him.
            h.m_246336_(RaidPlanner.sized(with) == base.size(),
                    "The Gramotey makes the pool bigger: " + RaidPlanner.sized(with));

            // His sleeper with the SCRIBE job passes the eligibility check.
            h.m_246336_(RaidPlanner.eligible(RaidPlanner.Candidate.sleeper(UUID.randomUUID(),
                            "zenrovel:gramotey#-", Job.SCRIBE, true, 0), false, true),
                    "His sleeper may not go");

            int target = 8;
            for (int t = 0; t < 3; t++) {
                // Three raids: t = 0 by day, t = 1 by night, t = 2 against a castle.
                boolean night = t == 1, castle = t == 2;
                List<RaidPlanner.Pick> plain = RaidPlanner.compose(base, target, 0, night, true, true, 1, 3, false,
                        castle, s);
                List<RaidPlanner.Pick> got = RaidPlanner.compose(with, target, 0, night, true, true, 1, 3, false,
                        castle, s);
                // The party without its scribe must equal the party composed without him, so he is
                // added on top and takes nobody's place.
                List<RaidPlanner.Pick> rest = got.stream().filter(p -> p.role() != RaidRole.SCRIBE).toList();

                h.m_246336_(RaidTestKit.count(got, RaidRole.SCRIBE) == 1
                                && RaidTestKit.count(got, "zenrovel:gramotey#-") == 1,
                        "Raid " + t + ": the Gramotey is not in the party as its SCRIBE: " + got);
                // With him removed, the SAME party goes: he is an addition, not a swap.
                h.m_246336_(rest.equals(plain), "Raid " + t + ": the others are not the party without him:\n"
                        + rest + "\n" + plain);
            }

            // The config switch keeps him home and leaves the party as it was.
            SZConfig.testGramoteyWithRaids = false;
            // With withRaids off he is left out and the party equals the one composed without him.
            List<RaidPlanner.Pick> off = RaidPlanner.compose(with, target, 0, false, true, true, 1, 3, false, false, s);
            h.m_246336_(RaidTestKit.count(off, "zenrovel:gramotey#-") == 0
                            && off.equals(RaidPlanner.compose(base, target, 0, false, true, true, 1, 3, false, false, s)),
                    "withRaids = false: he went, or the party changed: " + off);
            SZConfig.testGramoteyWithRaids = true;

            // End to end: in a player's sight the live Gramotey stays out of the party;
            // out of sight he goes with it on paper.
            RaidTestKit.arenaScale();
            // Out-of-sight distance set to 6 so moving the owner 300 blocks puts the raid well out
            // of sight.
            SZConfig.testOutOfSight = 6;
            NestTestKit.time(h, 18000L);
            ServerLevel lvl = h.m_177100_();
            Nest nest = RaidTestKit.raidNest(h, 150, 0, NestTemp.HOT);
            NestTestKit.sleeper(h, nest, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(h, nest, Items.f_42383_, Job.FORAGER, -1);
            GramoteyZombie gram = h.m_177168_(ModEntities.GRAMOTEY.get(), 7, 2, 7);
            NestPopulation.link(lvl, nest, gram, Job.SCRIBE, true);
            UUID gid = gram.m_20148_();
            ServerPlayer owner = RaidTestKit.owner(h, 4, 4);
            Raid raid = RaidTestKit.paperRaid(h, nest,
                    RaidTestKit.target(h, nest, 4, 4, new UUID[]{owner.m_20148_()}));
            // The raid size on paper before the Gramotey joins.
            int paper = raid.size;

            h.m_246336_(raid.members.stream().noneMatch(m -> m.role() == RaidRole.SCRIBE)
                            && gram.m_6084_(), "The live Gramotey was picked at the muster");
            // A step while the owner is close: the live Gramotey must stay in the world and out of
            // the party.
            RaidTestKit.step(h, nest, lvl.m_46467_());
            h.m_246336_(raid.stage == RaidStage.MUSTER && gram.m_6084_() && !gram.m_213877_()
                            && raid.members.stream().noneMatch(m -> m.role() == RaidRole.SCRIBE),
                    "He went to paper before a player's eyes: stage " + raid.stage + ", alive " + gram.m_6084_());
            // Out of sight, he goes with the party: removed from the level, folded into the paper.
            owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() - 300);
            RaidTestKit.step(h, nest, lvl.m_46467_());
            NestBank bank = NestManager.bank(lvl, nest);
            NestBank.Sleeper gone = bank.sleepers.stream().filter(x -> x.uuid.equals(gid)).findFirst().orElse(null);
            // Out of sight he is removed from the level, banked as a sleeper tagged with this
            // raid, listed as the SCRIBE member, and the raid size grows by one.
            h.m_246336_(gram.m_213877_() && gone != null && gone.raid == raid.id
                            && raid.members.contains(new Raid.Member(gid, RaidRole.SCRIBE))
                            && raid.size == paper + 1,
                    "Unseen, he did not go with the raid: removed " + gram.m_213877_()
                            + ", on paper " + (gone != null ? gone.raid : -1)
                            + ", size " + paper + " -> " + raid.size + ", members " + raid.members);
            // And only one of him: the director may not take a second live one.
            h.m_277053_(RaidDirector.takeLiveScribe(lvl, nest, NestManager.bank(lvl, nest), raid),
                    "A second Gramotey went");
            h.m_177412_();
        });
    }

    /** A cold raid nest with two forager sleepers in its bank. */
    private static Nest scribeRaidNest(GameTestHelper h, int x, int z) {
        // A cold raid nest with two forager sleepers, so raids have members besides the scribe.
        Nest n = RaidTestKit.raidNest(h, x, z, NestTemp.COLD);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        return n;
    }

    /**
     * At the camp the Gramotey keeps a ring of 7 to 13 blocks around the player, takes no target,
     * gets away when the player steps up to him, and neither takes nor breaks anything. The camp
     * is not spotted through him.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_gram_circle", m_177042_ = 800)
    public static void gramoteyCirclesTheRaid(GameTestHelper h) {
        setup(h);
        gramoteyOn();
        RaidTestKit.arenaScale();
        // Zero for both limits; the exact effect of zero is set by the config code, and the test
        // only needs the Gramotey spawned below.
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        SZConfig.testOutOfSight = 40;
        whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest n = scribeRaidNest(h, 150, 0);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid raid = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            // The camp sits at (13, 13) and is held there so the raid stays in the camp stage for
            // the whole test.
            RaidTestKit.campAt(h, n, raid, 13, 13);
            RaidTestKit.holdCamp(raid);
            EntityType<?> gt = ModEntities.GRAMOTEY.get();
            // The Gramotey spawned at (13, 9) and added to the raid as its SCRIBE member.
            GramoteyZombie gram = RaidTestKit.member(h, n, raid,
                    (GramoteyZombie) h.m_177168_(gt, 13, 2, 9), RaidRole.SCRIBE);
            // A chest holding three items and a planks block near the camp; both must be untouched
            // at the end.
            BlockPos chest = RaidTestKit.chest(h, 12, 2, new ItemStack(Items.f_42416_, 3));
            BlockPos stock = h.m_177449_(new BlockPos(6, 2, 12));
            lvl.m_7731_(stock, Blocks.f_50705_.m_49966_(), 3);
            double[] farthest = {0};
            h.m_177425_()
                    .m_177552_(() -> {
                        double d = gram.m_20270_(owner);
                        h.m_246336_(d >= 7.0 && d <= 13.0,
                                "Not in his ring yet: " + d + " at " + RaidTestKit.rel(h, gram.m_20183_()));
                    })
                    // For eight seconds he keeps his ring and takes no target.
                    .m_177559_(160, () -> {
                        // Once a second (every 20 ticks) the ring is checked; the no-target check
                        // runs on every tick.
                        if (lvl.m_46467_() % 20 == 0L) {
                            double d = gram.m_20270_(owner);
                            h.m_246336_(d >= 7.0 && d <= 13.0,
                                    "Out of his ring: " + d + " at " + RaidTestKit.rel(h, gram.m_20183_())
                                            + ", stage " + raid.stage);
                        }
                        h.m_246336_(gram.m_5448_() == null, "He took a target");
                    })
                    // The player steps up to two blocks from him.
                    .m_177562_(() -> {
                        // A point 2 blocks from him toward the owner's side; with him at (0, 0)
                        // and the owner at (10, 0) it is (2, 0), where the owner is moved.
                        Vec3 away = gram.m_20182_().m_82549_(owner.m_20182_().m_82546_(gram.m_20182_())
                                .m_82541_().m_82490_(2.0));
                        owner.m_6027_(away.f_82479_, owner.m_20186_(), away.f_82481_);
                    })
                    .m_177559_(40, () -> farthest[0] = Math.max(farthest[0], gram.m_20270_(owner)))
                    .m_177562_(() -> {
                        // Over the following 40 ticks he got at least 5 blocks away from the owner
                        // at some point.
                        h.m_246336_(farthest[0] >= 5.0,
                                "He did not get away from the player: " + farthest[0]);
                        Container box = (Container) lvl.m_7702_(chest);
                        h.m_246336_(box != null && box.m_8020_(0).m_150930_(Items.f_42416_)
                                        && box.m_8020_(0).m_41613_() == 3
                                        && lvl.m_8055_(stock).m_60713_(Blocks.f_50705_),
                                "He took or broke something");
                        // The raid is still camped, so his presence did not get the camp spotted.
                        h.m_246336_(raid.stage == RaidStage.CAMP,
                                "The camp was spotted through him: " + raid.stage);
                    })
                    .m_177543_();
        });
    }

    /**
     * In the retreat the Gramotey heads home by a way that loads no chunks, stays in the party,
     * and is banked once he is out of sight.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_gram_dawn", m_177042_ = 900)
    public static void gramoteyRunsHomeAtDawn(GameTestHelper h) {
        setup(h);
        gramoteyOn();
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        SZConfig.testOutOfSight = 32;
        whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            // A raid nest 200 blocks along z, far enough that its gate chunk is not loaded.
            Nest n = scribeRaidNest(h, 0, 200);
            ServerPlayer owner = RaidTestKit.owner(h, 7, 2);
            Raid raid = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 7, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, raid, 7, 12);
            EntityType<?> gt = ModEntities.GRAMOTEY.get();
            GramoteyZombie gram = RaidTestKit.member(h, n, raid,
                    (GramoteyZombie) h.m_177168_(gt, 7, 2, 4), RaidRole.SCRIBE);
            // The assault runs and the director is then stopped, which puts the raid into its
            // retreat.
            RaidTestKit.assault(h, n, raid);
            RaidDirector.stop(lvl, n);
            h.m_246336_(raid.stage == RaidStage.RETREAT, "Not in the retreat: " + raid.stage);

            BlockPos home = n.gate();
            // Horizontal distance from him to the nest gate at the start of the retreat.
            double start = Math.sqrt(HomeRegistry.horizontalSq(gram.m_20185_(), gram.m_20189_(), home));
            h.m_277053_(NestAccess.loaded(lvl, home), "The far nest's gate chunk is loaded");
            // His way home must not load chunks.
            GramoteyGoal gg = (GramoteyGoal)
                    gram.f_21345_.m_148105_().stream().map(w -> w.m_26015_())
                            .filter(g -> g instanceof GramoteyGoal).findFirst().orElseThrow();
            // The run home must be set never to load chunks.
            h.m_246336_(gg.run().noLoad(), "His way home may load chunks");

            UUID gid = gram.m_20148_();
            h.m_177425_()
                    .m_177546_(200, () -> {
                        // After ten seconds he is over five blocks nearer home, still in sight and in the party.
                        double now = Math.sqrt(HomeRegistry.horizontalSq(gram.m_20185_(), gram.m_20189_(), home));
                        h.m_246336_(gram.m_6084_() && now < start - 5.0,
                                "He did not run home: " + start + " -> " + now
                                        + " at " + RaidTestKit.rel(h, gram.m_20183_()));
                        h.m_246336_(gram.m_20270_(owner) <= 32.0,
                                "The player lost him: " + gram.m_20270_(owner));
                        h.m_246336_(raid.members.stream().anyMatch(m -> m.uuid().equals(gid)),
                                "Not a member of the party any more");
                        // And nobody loads his home for him.
                        h.m_277053_(NestAccess.loaded(lvl, home), "His way home loaded his gate's chunk");
                        // The player goes far away, so that he can be banked.
                        owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() - 300);
                    })
                    .m_177552_(() -> h.m_246336_(
                            gram.m_213877_()
                                    && NestManager.bank(lvl, n).sleepers.stream()
                                    .anyMatch(s -> s.uuid.equals(gid)),
                            "Not banked out of sight: alive " + gram.m_6084_()
                                    + ", stage " + raid.stage))
                    .m_177543_();
        });
    }

    /**
     * In a built study the Gramotey walks to his seat and writes there; a player beside the seat
     * makes him flee, and he comes back once the player leaves.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_gram_desk", m_177042_ = 900)
    public static void gramoteyWritesAtHisDesk(GameTestHelper h) {
        setup(h);
        gramoteyOn();
        whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest n = SecretTestKit.builtStudy(h);
            NestTestKit.forceTemp(n, NestTemp.HOT);
            Extra study = NestExtras.of(n, "study");
            h.m_246336_(study != null && study.state == 2
                    && study.seatPos() != null && study.face != null, "No study");

            // He starts in the nest's great hall, linked to the nest as its scribe.
            NestLayout layout = NestManager.layout(n);
            BlockPos hall = layout.anchors().greatHall;
            // A Gramotey made and placed at the great hall anchor, then linked to the nest as its
            // scribe.
            GramoteyZombie g = ModEntities.GRAMOTEY.get().m_20615_(lvl);
            g.m_6027_(hall.m_123341_() + 0.5, hall.m_123342_(), hall.m_123343_() + 0.5);
            lvl.m_7967_(g);
            NestPopulation.link(lvl, n, g, Job.SCRIBE, true);

            BlockPos seat = study.seatPos();
            // Centre of the seat block, the point his distance is measured from.
            Vec3 seatAt = Vec3.m_82539_(seat);
            ServerPlayer[] player = {null};
            h.m_177425_()
                    // He walks there on his own, and holds the seat.
                    .m_177552_(() -> h.m_246336_(g.m_20182_().m_82554_(seatAt) <= 1.5,
                            "Not at his seat: " + g.m_20182_().m_82554_(seatAt)
                                    + " at " + g.m_20183_().m_121996_(seat).m_123344_()
                                    + " from it, phase " + NestTestKit.link(g).phase
                                    + ", post " + NestTestKit.link(g).post))
                    .m_177559_(40, () -> h.m_246336_(g.m_20182_().m_82554_(seatAt) <= 1.5 && g.m_6084_(),
                            "He left his seat on his own"))
                    .m_177552_(() -> h.m_246336_(g.act() == 1,
                            "Not writing at his seat: act " + g.act()))
                    // A player stands beside the seat: he flees.
                    .m_177562_(() -> {
                        // The cell beside the seat, turned from the study's facing, where a player
                        // is put.
                        BlockPos after = seat.m_121945_(study.face.m_122427_());
                        player[0] = NestTestKit.player(h, 0, 0);
                        player[0].m_6027_(after.m_123341_() + 0.5, after.m_123342_(), after.m_123343_() + 0.5);
                    })
                    .m_177552_(() -> h.m_246336_(g.act() == 2,
                            "Not fleeing from the player: act " + g.act()))
                    .m_177552_(() -> h.m_246336_(g.m_20182_().m_82554_(seatAt) > 2.5,
                            "He stays at his seat with a player beside him: " + g.m_20182_().m_82554_(seatAt)))
                    // And goes back once they leave.
                    .m_177562_(() -> ZenroVelTests.leave(h, player[0]))
                    .m_177552_(() -> h.m_246336_(g.m_6084_() && g.m_20182_().m_82554_(seatAt) <= 1.5,
                            "Not back at his seat: " + g.m_20182_().m_82554_(seatAt)))
                    .m_177543_();
        });
    }

    /**
     * Only a real player's kill drops a diary: a mob, a fall or a fake player leaves none. The
     * death is noted in the nest's chronicle.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_diary_drop", m_177042_ = 100)
    public static void diaryDropsOnlyForAPlayer(GameTestHelper h) {
        setup(h);
        gramoteyOn();
        whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            // A data nest for linking the Gramoteys below as its scribe.
            Nest n = RaidTestKit.dataNest(h, 120);
            ServerPlayer player = NestTestKit.player(h, 3, 3);
            // A helmeted zombie to deal the mob kill.
            Zombie attacker = h.m_177168_(EntityType.f_20501_, 3, 2, 12);
            attacker.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            // Spawns a Gramotey at x, kills him with the source, and counts (and clears) the diaries he drops.
            BiFunction<Integer, DamageSource, Long> harm = (x, source) -> {
                GramoteyZombie g = h.m_177168_(ModEntities.GRAMOTEY.get(), x, 2, 7);
                NestPopulation.link(lvl, n, g, Job.SCRIBE, true);
                g.m_6469_(source, 100f);
                h.m_246336_(!g.m_6084_(), "He did not die");
                List<ItemEntity> drop = lvl.m_6443_(ItemEntity.class,
                        new AABB(g.m_20183_()).m_82400_(3.0),
                        e -> Diary.isDiary(e.m_32055_()));
                drop.forEach(Entity::m_146870_);
                return (long) drop.size();
            };

            // A player's kill: one diary.
            long byPlayer = harm.apply(3, lvl.m_269111_().m_269075_(player));
            h.m_246336_(byPlayer == 1, "Killed by a player: " + byPlayer + " diaries");
            h.m_246336_(n.scribe.died == Chronicle.day(lvl)
                            && n.chronicle.today.stream().anyMatch(e -> e.code().equals("scribe_died")),
                    "His death was not noted: " + n.scribe.died);

            // A mob or a fall leaves none.
            long byZombie = harm.apply(6, lvl.m_269111_().m_269333_(attacker));
            long byFall = harm.apply(9, lvl.m_269111_().m_268989_());
            // With testNestFakePlayers false, the same player's kill gives no diary; the test
            // labels this the fake-player case.
            SZConfig.testNestFakePlayers = false;
            long byFake = harm.apply(12, lvl.m_269111_().m_269075_(player));
            h.m_246336_(byZombie == 0 && byFall == 0 && byFake == 0,
                    "Diaries without a real player: zombie " + byZombie
                            + ", fall " + byFall + ", fake player " + byFake);

            h.m_177412_();
        });
    }
    /**
     * The diary pages are translatable: three or four distinct notes and a closing hint, every key a line in both lang files,
     * and no coordinate in the hint: the direction and the ground are in words.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_diary_pages", m_177042_ = 100)
    public static void diaryPagesAreTranslatable(final GameTestHelper h) {
        setup(h);
        gramoteyOn();
        whenLoaded(h, () -> {
            final Nest n = ForgeTestKit.dataNest(9860, 3, 9000000L, 400L);
            final BlockPos gate = n.gate();
            // The drop point 120 blocks along +x and 10 below the gate, so the gate lies to the
            // west.
            final BlockPos drop = gate.m_7918_(120, -10, 0);
            final Map<String, String> en = SecretTestKit.lang("en_us");
            final Map<String, String> ru = SecretTestKit.lang("ru_ru");
            final Set<String> keys = new HashSet<>();
            // The gate's and the drop's coordinates as strings; no hint argument may equal any of
            // them.
            final Set<String> coords = new HashSet<>(List.of(String.valueOf(gate.m_123341_()), String.valueOf(gate.m_123342_()),
                    String.valueOf(gate.m_123343_()), String.valueOf(drop.m_123341_()), String.valueOf(drop.m_123342_()),
                    String.valueOf(drop.m_123343_())));

            // Forty seeds each build a page list, so the note count and distinct-key rules hold
            // across different random choices.
            for (long seed = 0; seed < 40; seed++) {
                final List<Component> pages = Diary.pages(n, drop, seed);
                final long notes = pages.stream().filter(p -> p.m_214077_() instanceof TranslatableContents t
                        && t.m_237508_().startsWith("zenrovel.diary.note.")).count();
                final Set<String> distinct = new HashSet<>();
                for (final Component page : pages) {
                    h.m_246336_(page.m_214077_() instanceof TranslatableContents, "A page that is not translatable: " + page);
                    distinct.add(((TranslatableContents) page.m_214077_()).m_237508_());
                    SecretTestKit.keys(page, keys);
                }
                // Three or four notes, every page key distinct, and exactly one page beyond the
                // notes.
                h.m_246336_(notes >= 3 && notes <= 4 && distinct.size() == pages.size() && pages.size() == notes + 1,
                        "Seed " + seed + ": " + notes + " notes in " + pages.size() + " pages");
                // The last page is the hint and gives the way only in words.
                final Component hint = pages.get(pages.size() - 1);
                final TranslatableContents hintText = (TranslatableContents) hint.m_214077_();
                h.m_246336_(hintText.m_237508_().equals("zenrovel.diary.hint")
                        && hintText.m_237523_().length == 3, "The last page is not the hint: " + hint);
                // The hint's three arguments: the west direction key, "100" for the distance, and
                // the where key for this nest. Trace: the gate lies 120 west of the drop, and 120
                // rounds to 100.
                h.m_246336_(((TranslatableContents) ((Component) hintText.m_237523_()[0]).m_214077_()).m_237508_()
                        .equals("zenrovel.diary.dir.w") && "100".equals(hintText.m_237523_()[1])
                        && ((TranslatableContents) ((Component) hintText.m_237523_()[2]).m_214077_()).m_237508_()
                        .equals("zenrovel.diary.where." + Diary.where(n)), "The hint: " + hint);
                for (final Object arg : hintText.m_237523_())
                    h.m_246336_(!coords.contains(String.valueOf(arg)), "A coordinate in the hint: " + arg);
            }

            // A chronicle line adds a chronicle page just before the hint.
            Chronicle.note(n, 40, "moon", 0, 0, "");
            Chronicle.dayEnd(n, 40);
            // A chronicle line adds one page, which must sit just before the hint.
            final List<Component> withLines = Diary.pages(n, drop, 7);
            final Component chroniclePage = withLines.get(withLines.size() - 2);
            h.m_246336_(chroniclePage.m_214077_() instanceof TranslatableContents t
                    && t.m_237508_().equals("zenrovel.diary.chronicle"), "No chronicle page: " + withLines);
            SecretTestKit.keys(chroniclePage, keys);

            // The distances are rounded to coarse steps.
            h.m_246336_(Diary.distance(7) == 10 && Diary.distance(54) == 50 && Diary.distance(96) == 100
                    && Diary.distance(120) == 100 && Diary.distance(130) == 150 && Diary.distance(1000) == 1000,
                    "The distances are not rounded as planned");
            // Compass words: north is -z, east is +x.
            h.m_246336_(Diary.direction(0, -50).equals("n") && Diary.direction(50, -50).equals("ne")
                    && Diary.direction(50, 0).equals("e") && Diary.direction(0, 50).equals("s")
                    && Diary.direction(-50, 50).equals("sw"), "The directions are wrong");
            // The ground word from the site kind and height.
            final BoundingBox claim = new BoundingBox(0, 0, 0, 1, 1, 1);
            // The ground word comes from the site kind and the height: a hillside at y 110 is a
            // mountain and at y 80 a hill; ravine, cave mouth and sunken give ravine, cave and
            // plain.
            h.m_246336_(Diary.where(new Nest(9861, NestPlan.of(new BlockPos(0, 110, 0), Direction.EAST, SiteKind.HILLSIDE, 1, claim))).equals("mountain")
                    && Diary.where(new Nest(9862, NestPlan.of(new BlockPos(0, 80, 0), Direction.EAST, SiteKind.HILLSIDE, 1, claim))).equals("hill")
                    && Diary.where(new Nest(9863, NestPlan.of(new BlockPos(0, 40, 0), Direction.EAST, SiteKind.RAVINE, 1, claim))).equals("ravine")
                    && Diary.where(new Nest(9864, NestPlan.of(new BlockPos(0, 50, 0), Direction.EAST, SiteKind.CAVE_MOUTH, 1, claim))).equals("cave")
                    && Diary.where(new Nest(9865, NestPlan.of(new BlockPos(0, 60, 0), Direction.EAST, SiteKind.SUNKEN, 1, claim))).equals("plain"),
                    "The ground words are wrong");

            // Every key is in both lang files, and the notes stay short.
            for (int i = 1; i <= 26; i++) keys.add("zenrovel.diary.note." + i);
            for (final String d : Diary.DIRS) keys.add("zenrovel.diary.dir." + d);
            for (final String w : new String[]{"hill", "mountain", "ravine", "cave", "plain"})
                keys.add("zenrovel.diary.where." + w);
            keys.addAll(List.of("item.zenrovel.diary", "entity.zenrovel.gramotey",
                    "item.zenrovel.gramotey_spawn_egg", "zenrovel.job.scribe", "zenrovel.raid.role.scribe",
                    "zenrovel.state.scribe_write", "zenrovel.chronicle.e.scribe_died",
                    "zenrovel.chronicle.e.scribe_new", "zenrovel.command.diary.given",
                    "zenrovel.command.diary.player"));
            for (final String key : keys)
                h.m_246336_(en.containsKey(key) && ru.containsKey(key), "A key missing in a lang file: " + key);
            for (int i = 1; i <= 26; i++) {
                final String key = "zenrovel.diary.note." + i;
                // Each note stays at 200 characters or fewer in both languages.
                h.m_246336_(en.get(key).length() <= 200 && ru.get(key).length() <= 200, "Note " + i + " is too long");
            }

            // The book: a written book of the same pages, marked as this nest's diary.
            final ItemStack book = Diary.make(n, drop, 3);
            // The diary is a written book of generation 3, tagged with the nest's id under
            // zenrovel_diary, with as many pages as Diary.pages gives for the same seed.
            h.m_246336_(book.m_150930_(Items.f_42615_) && book.m_41783_().m_128451_("generation") == 3
                    && book.m_41783_().m_128451_("zenrovel_diary") == n.id
                    && WrittenBookItem.m_43477_(book)
                    == Diary.pages(n, drop, 3).size() && Diary.isDiary(book), "The book: " + book.m_41783_());
            h.m_177412_();
        });
    }

    /** With the Gramotey disabled, no Gramotey comes to a nest, the raid party is unchanged and no diary drops. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_gram_off", m_177042_ = 100)
    public static void gramoteyOffIsOneEightFour(final GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        SZConfig.testGramotey = false;
        whenLoaded(h, () -> {
            final ServerLevel level = h.m_177100_();
            final long g = 9000000L;
            final long day = 400L;
            final NestBank bank = new NestBank();

            // Three nights: no Gramotey arrives and his slot is not held.
            final Nest n = ForgeTestKit.dataNest(9870, 3, g, day);
            // Three nights with the Gramotey off: none arrives, his slot is not held, and no
            // Scribe key is saved.
            for (int k = 1; k <= 3; k++)
                ForgeTestKit.night(n, ForgeTestKit.quiet(h, bank), g, day, k);
            h.m_246336_(n.virtual.getInt("zenrovel:gramotey#-") == 0 && !NestScribe.held(n, bank)
                            && !n.save().m_128441_("Scribe"),
                    "enabled = false: a Gramotey came, or his slot is held");

            // The raid party is the same as with the Gramotey on, with or without a Gramotey candidate.
            final RaidSettings s = RaidSettings.current();
            final List<RaidPlanner.Candidate> without = new ArrayList<>(RaidTestKit.virtual(
                    "minecraft:zombie#normal", 8));
            without.addAll(RaidTestKit.virtual("zenrovel:griefer#-", 2));
            final List<RaidPlanner.Candidate> with = new ArrayList<>(without);
            with.add(RaidPlanner.Candidate.virtual("zenrovel:gramotey#-"));
            // Parties composed with the switch off, with and without a Gramotey candidate, must
            // both equal the party composed with it on.
            final List<RaidPlanner.Pick> off = RaidPlanner.compose(without, 6, 0, false, true, true, 1, 3, false, false, s);
            final List<RaidPlanner.Pick> offWith = RaidPlanner.compose(with, 6, 0, false, true, true, 1, 3, false, false, s);
            SZConfig.testGramotey = true;
            final List<RaidPlanner.Pick> on = RaidPlanner.compose(without, 6, 0, false, true, true, 1, 3, false, false, s);
            h.m_246336_(off.equals(on) && offWith.equals(off), "enabled = false changed the party: " + offWith + " / " + off);
            SZConfig.testGramotey = false;

            // A Gramotey killed by a player drops no diary.
            final ServerPlayer player = NestTestKit.player(h, 3, 3);
            final GramoteyZombie gram = h.m_177168_(ModEntities.GRAMOTEY.get(), 7, 2, 7);
            NestPopulation.link(level, RaidTestKit.dataNest(h, 120), gram, Job.SCRIBE, true);
            // With the switch off, a player's kill of a linked Gramotey drops no diary.
            gram.m_6469_(level.m_269111_().m_269075_(player), 100);
            h.m_246336_(level.m_6443_(ItemEntity.class,
                    new AABB(gram.m_20183_()).m_82400_(3),
                    e -> Diary.isDiary(e.m_32055_())).isEmpty(),
                    "enabled = false: a diary dropped");

            SZConfig.testGramotey = null;
            // Defaults: enabled, goes with raids, and 3 return days; turning off the fix set turns
            // him off.
            h.m_246336_(SZConfig.gramoteyEnabled() && SZConfig.gramoteyWithRaids()
                    && SZConfig.gramoteyReturnDays() == 3, "The [gramotey] defaults are not enabled, withRaids, 3 days");
            SZConfig.testFixes185 = false;
            h.m_246336_(!SZConfig.gramoteyEnabled(), "The 1.8.5 switches off leave the Gramotey on");
            h.m_177412_();
        });
    }

    /**
     * The pit is dug under the floor: with pitSpikes off its fill is four bottom slabs, otherwise the cells hold the stone cover,
     * dripstone tips, a stone stair and air. Digging loads no chunk, the closed pit has no spawning space, and the gate hall's
     * trap slots are its layout's trap anchors.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_pit_dig", m_177042_ = 300)
    public static void pitIsDugUnderTheFloor(final GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            final ServerLevel level = h.m_177100_();
            // A MINI raised with a pit slot.
            final Nest n = SecretTestKit.raisedMini(h, "pit", 1);
            final NestLayout layout = NestManager.layout(n);
            final TrapSurveyor.Slot s = SecretTestKit.slot(h, layout, "pit");
            final int chunks = level.m_7726_().m_8482_();

            // pitSpikes off: the four fill cells are bottom slabs.
            SZConfig.testPitSpikes = false;
            // With pitSpikes off the surveyed pit's four fill cells hold bottom slabs.
            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            final Extra slabs = TrapControl.trap(n, "pit");
            h.m_246336_(slabs != null && slabs.fill.size() == 4 && slabs.fill.stream().allMatch(f ->
                            f.state().m_60713_(Blocks.f_50404_) && f.state().m_61143_(SlabBlock.f_56353_) == SlabType.BOTTOM),
                    "pitSpikes off: not 4 bottom slabs: " + (slabs != null ? slabs.fill : n.secrets.pitWhy));
            // The slab pit is removed and marked changed so the armed trap below is surveyed
            // afresh with spikes on.
            n.extras.remove(slabs);
            NestExtras.changed(n);
            SZConfig.testPitSpikes = null;

            final Extra pit = SecretTestKit.armedTrap(h, n, "pit");
            // The spiked pit: 12 cells, 4 fill and 6 cover.
            h.m_246336_(pit.cells.length == 12 && pit.fill.size() == 4 && pit.cover.length == 6, "The pit's record: "
                    + pit.cells.length + " cells, " + pit.fill.size() + " fill, " + pit.cover.length + " cover");

            // The cells: the stone cover on top, dripstone tips pointing up, stone for the stair, air in the rest.
            for (int x = -1; x <= 1; x++) {
                for (int y = -4; y <= -1; y++) {
                    for (int z = 0; z <= 1; z++) {
                        final BlockState at = level.m_8055_(s.at(x, y, z));
                        // Tips sit on the bottom row at z = 0 and on the x = −1 stair step.
                        final boolean tip = (y == -4 && z == 0) || (x == -1 && y == -3 && z == 1);
                        final boolean open = z == 0 || (x == -1 && y >= -3) || (x == 0 && y == -2);
                        final String want = y == -1 ? "stone (the cover)" : tip ? "a dripstone tip"
                                : open ? "air" : "stone (the stair)";
                        final boolean ok = y == -1 ? at.m_60713_(Blocks.f_50069_)
                                : tip ? at.m_60713_(Blocks.f_152588_) && at.m_61143_(PointedDripstoneBlock.f_154009_) == Direction.UP
                                && at.m_61143_(PointedDripstoneBlock.f_154010_) == DripstoneThickness.TIP
                                : open ? at.m_60795_() : at.m_60713_(Blocks.f_50069_);
                        h.m_246336_(ok, "Pit cell (" + x + ", " + y + ", " + z + "): " + at + ", want " + want);
                    }
                }
            }
            // Digging loads no chunk.
            h.m_246336_(level.m_7726_().m_8482_() == chunks, "The pit loaded a chunk");
            // No spawning space in the closed pit.
            h.m_246336_(spawnSpaces(level, s).isEmpty(), "Spawning spaces in the closed pit: " + spawnSpaces(level, s));
            // Nor with slabs in the fill cells.
            for (final Extra.Fill f : pit.fill)
                level.m_7731_(BlockPos.m_122022_(f.pos()), Blocks.f_50404_.m_49966_(), 2);
            h.m_246336_(spawnSpaces(level, s).isEmpty(), "Spawning spaces in the closed pit with slabs: "
                    + spawnSpaces(level, s));

            // The gate hall's trap slots are its layout's trap anchors.
            final NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
            // The full layout's gate hall has two slots, pit then gravel, each at its trap anchor;
            // the pit's height is 6.
            final List<TrapSurveyor.Slot> slots = TrapSurveyor.slots(full);
            h.m_246336_(slots.size() == 2 && slots.get(0).kind().equals("pit") && slots.get(1).kind().equals("gravel")
                            && slots.get(0).at(0, 0, 0).equals(full.anchors().trapSlots.get(0))
                            && slots.get(1).at(0, 0, 0).equals(full.anchors().trapSlots.get(1))
                            && slots.get(0).height() == 6, "The gate hall's slots are not its trap anchors: "
                            + slots + " / " + full.anchors().trapSlots);
            h.m_177412_();
        });
    }

    /** The pit cells with a sturdy top face and no collision in the two blocks above. */
    private static List<BlockPos> spawnSpaces(final ServerLevel level, final TrapSurveyor.Slot s) {
        // Collects pit cells from y −5 to −2 with a sturdy top face and empty collision in both
        // cells above, the shape a mob needs to spawn on.
        final List<BlockPos> out = new ArrayList<>();
        for (int x = -1; x <= 1; x++) {
            for (int y = -5; y <= -2; y++) {
                for (int z = 0; z <= 1; z++) {
                    final BlockPos p = s.at(x, y, z);
                    if (level.m_8055_(p).m_60783_(level, p, Direction.UP)
                            && level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_()
                            && level.m_8055_(p.m_6630_(2)).m_60812_(level, p.m_6630_(2)).m_83281_())
                        out.add(p);
                }
            }
        }
        return out;
    }

    /** Once sprung, the pit can be climbed out of from every floor cell, with dripstone tips and with slabs in the fill cells. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_pit_exit", m_177042_ = 300)
    public static void pitHasAWayOut(final GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            final ServerLevel level = h.m_177100_();
            final Nest n = SecretTestKit.raisedMini(h, "pit", 1);
            final NestLayout layout = NestManager.layout(n);
            final TrapSurveyor.Slot s = SecretTestKit.slot(h, layout, "pit");
            final Extra pit = SecretTestKit.armedTrap(h, n, "pit");

            // Springing with no player and no hold opens all 6 cover cells and reports 6 taken.
            final int taken = TrapControl.spring(level, n, layout, pit, null, level.m_46467_(), false);
            h.m_246336_(taken == 6 && SecretTestKit.coverOpen(level, pit) == 6 && pit.trap.is("sprung"),
                    "The pit did not open: " + taken);

            // The climb is checked twice: first with the dripstone tips, then with slabs in the
            // fill cells.
            for (final boolean spikes : new boolean[]{true, false}) {
                if (!spikes)
                    for (final Extra.Fill f : pit.fill)
                        level.m_7731_(BlockPos.m_122022_(f.pos()), Blocks.f_50404_.m_49966_(), 2);
                for (int x = -1; x <= 1; x++)
                    for (int z = 0; z <= 1; z++) {
                        if (x == 1 && z == 1) continue; // the upper cell itself
                        final String path = climb(level, s, x, z);
                        h.m_246336_(path.startsWith("out"), "No way out of the pit from (" + x + ", " + z + ") with "
                                + (spikes ? "tips" : "slabs") + ": " + path);
                    }
            }
            h.m_177412_();
        });
    }

    /** The standing height in a column: the top of the highest collision shape from y = 0 down to y = -5. */
    private static double stand(final ServerLevel level, final TrapSurveyor.Slot s, final int x, final int z) {
        // Top of the first collision shape found scanning down from y 0 to −5. A bottom slab at y
        // −3 gives −3 + 0.5 = −2.5; a column with no shape gives NaN.
        for (int y = 0; y >= -5; y--) {
            final BlockPos p = s.at(x, y, z);
            final VoxelShape shape
                    = level.m_8055_(p).m_60812_(level, p);
            if (!shape.m_83281_()) return y + shape.m_83297_(Direction.Axis.Y);
        }
        return Double.NaN; // nothing to stand on
    }

    /** The free height above a floor up to the bottom of the next collision shape, at most 4 blocks. */
    private static double headroom(final ServerLevel level, final TrapSurveyor.Slot s, final int x, final int z,
                                   final double from) {
        // Scans from the floor's block up to four blocks above and returns the distance to the
        // first shape bottom above the floor. With a floor at −2.5 the scan starts at block −3,
        // whose slab bottom at −3 is below the floor and is skipped; with nothing above, the
        // answer is 4.
        for (int y = (int) Math.floor(from + 0.001); y <= (int) Math.floor(from) + 4; y++) {
            final BlockPos p = s.at(x, y, z);
            final VoxelShape shape = level.m_8055_(p).m_60812_(level, p);
            if (!shape.m_83281_() && y + shape.m_83288_(Direction.Axis.Y) > from + 0.001) return y
                    + shape.m_83288_(Direction.Axis.Y) - from;
        }
        return 4.0;
    }

    /**
     * A breadth-first walk from one pit cell: steps of at most one block up, with at least 1.8 blocks of headroom. Returns
     * "out" and the path once a cell outside the pit stands at floor level, otherwise every path walked.
     */
    private static String climb(final ServerLevel level, final TrapSurveyor.Slot s, final int x0, final int z0) {
        // Breadth-first over columns; seen maps each packed (x, 0, z) column to the path that
        // reached it, so the first arrival wins.
        final ArrayDeque<int[]> queue = new ArrayDeque<>();
        final Map<Long, String> seen = new HashMap<>();
        queue.add(new int[]{x0, z0});
        seen.put(BlockPos.m_121882_(x0, 0, z0), "(" + x0 + "," + z0 + ")");
        while (!queue.isEmpty()) {
            final int[] c = queue.poll();
            final String path = seen.get(BlockPos.m_121882_(c[0], 0, c[1]));
            final double h0 = stand(level, s, c[0], c[1]);
            // A cell outside the pit is the way out when it stands at floor level; the walk does not go on from it.
            if (c[0] < -1 || c[0] > 1 || c[1] < 0 || c[1] > 1) {
                if (Math.abs(h0) < 0.01) return "out " + path;
                continue;
            }
            for (final int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                final int x = c[0] + d[0], z = c[1] + d[1];
                final long key = BlockPos.m_121882_(x, 0, z);
                final double h1 = stand(level, s, x, z);
                // A step is allowed into an unvisited column with a floor, at most 1 block higher
                // (with a small tolerance), and with at least 1.8 blocks of headroom.
                if (!seen.containsKey(key) && !Double.isNaN(h1) && !(h1 - h0 > 1.0 + 1e-6)
                        && headroom(level, s, x, z, h1) >= 1.8) {
                    seen.put(key, path + " -> (" + x + "," + z + ") " + String.format("%.2f", h1));
                    queue.add(new int[]{x, z});
                }
            }
        }
        // Reached when no column outside the pit could be stepped onto; lists every path walked
        // and the start column's standing height.
        return "stuck at " + String.join(" | ", seen.values()) + ", standing " + stand(level, s, x0, z0);
    }
    /** Only a survival player springs the pit; residents and creative players do not. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_pit_spring", m_177042_ = 300)
    public static void pitSpringsOnlyForPlayers(GameTestHelper helper) {
        setup(helper);
        SecretTestKit.on185();
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = SecretTestKit.raisedMini(helper, "pit", 1);
            NestLayout layout = NestManager.layout(nest);
            TrapSurveyor.Slot trap = SecretTestKit.slot(helper, layout, "pit");
            Extra pit = SecretTestKit.armedTrap(helper, nest, "pit");
            long now = level.m_46467_();
            // A resident standing on the trap does not spring it.
            Zombie foreman = NestTestKit.resident(helper, nest, 9, 7, null, Job.FORAGER);
            SecretTestKit.moveTo(foreman, trap.at(0, 0, 0));
            TrapControl.tick(level, nest, layout, now);
            helper.m_246336_(pit.trap.is("armed") && TrapControl.warnings == 0, "A resident sprang the pit");
            foreman.m_146870_();
            // Nor does a creative player.
            ServerPlayer guard = NestTestKit.watcher(helper, 3, 3);
            SecretTestKit.onTrap(guard, trap);
            TrapControl.tick(level, nest, layout, now);
            helper.m_246336_(pit.trap.is("armed") && TrapControl.warnings == 0, "A creative player sprang the pit");
            ZenroVelTests.leave(helper, guard);
            ServerPlayer player = NestTestKit.player(helper, 3, 3);
            SecretTestKit.onTrap(player, trap);
            TrapControl.tick(level, nest, layout, now);
            // A warning first: the cover holds until it is over.
            helper.m_246336_(pit.trap.is("warned") && TrapControl.warnings == 1
                    && SecretTestKit.coverOpen(level, pit) == 0,
                    "No warning first: " + pit.trap.state + ", warnings " + TrapControl.warnings);
            // One tick before its time is up.
            TrapControl.tick(level, nest, layout, now + 10L - 1L);
            helper.m_246336_(pit.trap.is("warned") && SecretTestKit.coverOpen(level, pit) == 0,
                    "It sprang before its warning was over");
            // At now + 10 the pit springs.
            TrapControl.tick(level, nest, layout, now + 10L);
            NestTestKit.clearItems(helper);
            // The cover is open, and the nest raises an alarm at the trap.
            helper.m_246336_(pit.trap.is("sprung")
                    && SecretTestKit.coverOpen(level, pit) == 6,
                    "It did not spring: " + pit.trap.state + ", open " + SecretTestKit.coverOpen(level, pit));
            // The nest raises one alarm, and its position lies within the pit's box grown by 1.
            helper.m_246336_(TrapControl.alarms == 1 && TrapControl.lastAlarm != null
                            && TrapControl.box(pit).m_82400_(1.0).m_82390_(TrapControl.lastAlarm),
                    "No GATE alarm at the trap: " + TrapControl.alarms + " at " + TrapControl.lastAlarm);
            // Opening the cover drops no items.
            helper.m_246336_(level.m_45976_(ItemEntity.class, TrapControl.box(pit).m_82400_(2.0)).isEmpty(),
                    "The cover dropped items");
            ZenroVelTests.leave(helper, player);
            helper.m_177412_();
        });
    }

    /**
     * The lid does not close over a player in the pit, nor while a player who logged out inside
     * still holds it; once he is out of the pit, it closes.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_pit_lid", m_177042_ = 300)
    public static void pitNeverClosesOverAPlayer(GameTestHelper helper) {
        setup(helper);
        SecretTestKit.on185();
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = SecretTestKit.raisedMini(helper, "pit", 1);
            NestLayout layout = NestManager.layout(nest);
            TrapSurveyor.Slot trap = SecretTestKit.slot(helper, layout, "pit");
            Extra pit = SecretTestKit.armedTrap(helper, nest, "pit");
            // A long reset, so that it is the player holding the lid and not the clock.
            SZConfig.testTrapResetTicks = 24 * 50;
            long now = level.m_46467_();
            ServerPlayer player = NestTestKit.player(helper, 3, 3);
            SecretTestKit.onTrap(player, trap);
            TrapControl.spring(level, nest, layout, pit, player, now, true);
            SecretTestKit.moveTo(player, trap.at(0, -4, 0));
            // While he is in the pit the cover stays open and no repair is queued in it.
            for (int i = 1; i <= 30; i++) {
                TrapControl.tick(level, nest, layout, now + i * 100L);
                RepairSweep.sweep(level, nest);
            }
            helper.m_246336_(pit.trap.is("sprung")
                    && SecretTestKit.coverOpen(level, pit) == 6,
                    "The pit closed over the player");
            // Every cover cell is owned by the pit while open, and no repair is queued in it.
            for (long cell : pit.cover) {
                helper.m_246336_(!NestConstruction.repairQueuedAt(nest, BlockPos.m_122022_(cell))
                                && NestExtras.owns(nest, cell),
                        "A repair was queued in the open cover");
            }
            ZenroVelTests.leave(helper, player);
            // With the player gone the next tick closes the cover, re-arms the pit, and the cover
            // is no longer owned.
            TrapControl.tick(level, nest, layout, now + 3010L);
            helper.m_246336_(pit.trap.is("armed")
                    && SecretTestKit.coverOpen(level, pit) == 0
                    && !NestExtras.owns(nest, pit.cover[0]),
                    "The cover did not come back: " + pit.trap.state
                            + ", open " + SecretTestKit.coverOpen(level, pit));
            // A player who logs out inside the pit keeps a hold on it.
            long after = now + 4000L;
            ServerPlayer walker = NestTestKit.player(helper, 3, 3);
            SecretTestKit.onTrap(walker, trap);
            TrapControl.spring(level, nest, layout, pit, walker, after, true);
            SecretTestKit.moveTo(walker, trap.at(0, -4, 0));
            UUID walkerId = walker.m_20148_();
            // A player who logs out inside the pit leaves his UUID as the trap's hold.
            RaidTestKit.logout(helper, walker);
            helper.m_246336_(walkerId.equals(pit.trap.hold),
                    "No hold for the player who logged out inside: " + pit.trap.hold);
            // Thirty ticks past the reset time do not close the pit while the hold stands.
            for (int i = 1; i <= 30; i++) {
                TrapControl.tick(level, nest, layout, after + i * 100L);
            }
            helper.m_246336_(pit.trap.is("sprung")
                    && SecretTestKit.coverOpen(level, pit) == 6,
                    "The pit closed over a logged-out player");
            // He comes back standing in the hole: still held.
            FakePlayer returned = new FakePlayer(level, new GameProfile(walkerId, "sz-test-player"));
            SecretTestKit.moveTo(returned, trap.at(0, -4, 0));
            level.m_8834_(returned);
            ZenroVelTests.track(returned);
            // Still in the pit, the hold stays and the pit stays sprung.
            TrapControl.tick(level, nest, layout, after + 3100L);
            helper.m_246336_(walkerId.equals(pit.trap.hold) && pit.trap.is("sprung"),
                    "The hold went while he was still in the pit");
            // Out of it: the lids come back not long after.
            SecretTestKit.moveTo(returned, trap.at(3, 0, 1));
            // Out of the pit, the hold is cleared but the pit stays sprung until a later tick.
            TrapControl.tick(level, nest, layout, after + 3110L);
            helper.m_246336_(pit.trap.hold == null && pit.trap.is("sprung"),
                    "Out of the pit: hold " + pit.trap.hold + ", " + pit.trap.state);
            ZenroVelTests.leave(helper, returned);
            // The next tick closes the cover and re-arms it.
            TrapControl.tick(level, nest, layout, after + 3120L);
            helper.m_246336_(pit.trap.is("armed")
                    && SecretTestKit.coverOpen(level, pit) == 0,
                    "The cover did not come back after the hold");
            helper.m_177412_();
        });
    }

    /** A reset banks the residents trapped in the pit, and waits while a wild zombie is in it. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_pit_bank", m_177042_ = 300)
    public static void pitResetBanksTrappedResidents(GameTestHelper helper) {
        setup(helper);
        SecretTestKit.on185();
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = SecretTestKit.raisedMini(helper, "pit", 1);
            NestLayout layout = NestManager.layout(nest);
            TrapSurveyor.Slot trap = SecretTestKit.slot(helper, layout, "pit");
            Extra pit = SecretTestKit.armedTrap(helper, nest, "pit");
            // A short 200-tick reset, so the tick at now + 300 is past it.
            SZConfig.testTrapResetTicks = 200;
            long now = level.m_46467_();
            ServerPlayer player = NestTestKit.player(helper, 3, 3);
            SecretTestKit.onTrap(player, trap);
            TrapControl.spring(level, nest, layout, pit, player, now, true);
            SecretTestKit.moveTo(player, trap.at(-1, -4, 0));
            Zombie resident = NestTestKit.resident(helper, nest, 9, 7, null, Job.FORAGER);
            SecretTestKit.moveTo(resident, trap.at(1, -4, 0));
            UUID residentId = resident.m_20148_();
            // With the player in the pit the cover stays open and the resident is left alive.
            TrapControl.tick(level, nest, layout, now + 300L);
            helper.m_246336_(pit.trap.is("sprung") && resident.m_6084_(),
                    "The pit closed with the player in it");
            // Once the player is gone, the cover shuts and the resident below is banked.
            ZenroVelTests.leave(helper, player);
            // With the player gone the cover closes and the resident inside is banked as a sleeper
            // rather than left in the shut pit.
            TrapControl.tick(level, nest, layout, now + 310L);
            helper.m_246336_(!resident.m_6084_()
                            && com.zenrovel.nest.NestManager.bank(level, nest).sleepers.stream()
                            .anyMatch(s -> s.uuid.equals(residentId)),
                    "The resident in the pit was not banked");
            helper.m_246336_(pit.trap.is("armed") && SecretTestKit.coverOpen(level, pit) == 0,
                    "The cover did not come back: " + pit.trap.state);
            // A wild zombie in the pit keeps the cover open until it is gone.
            long later = now + 1000L;
            TrapControl.spring(level, nest, layout, pit, null, later, false);
            // A plain zombie not linked to the nest, moved into the pit.
            Zombie wanderer = helper.m_177168_(EntityType.f_20501_, 9, 7, 7);
            SecretTestKit.moveTo(wanderer, trap.at(0, -4, 0));
            // A wild zombie in the pit keeps the cover open past the reset time.
            TrapControl.tick(level, nest, layout, later + 300L);
            helper.m_246336_(pit.trap.is("sprung")
                            && SecretTestKit.coverOpen(level, pit) == 6
                            && wanderer.m_6084_(),
                    "The pit closed over a wild zombie");
            wanderer.m_146870_();
            // Once it is removed the next tick closes the pit.
            TrapControl.tick(level, nest, layout, later + 310L);
            helper.m_246336_(pit.trap.is("armed"),
                    "The cover did not come back once the zombie was gone");
            helper.m_177412_();
        });
    }

    /** The gravel trap warns for 20 ticks, then drops its chamber on the player. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_gravel", m_177042_ = 300)
    public static void gravelTrapWarnsThenDrops(GameTestHelper helper) {
        setup(helper);
        SecretTestKit.on185();
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = SecretTestKit.raisedMini(helper, "gravel", 1);
            NestLayout layout = NestManager.layout(nest);
            TrapSurveyor.Slot trap = SecretTestKit.slot(helper, layout, "gravel");
            Extra gravel = SecretTestKit.armedTrap(helper, nest, "gravel");
            // A two-row chamber of twelve gravel, held up by stone supports.
            helper.m_246336_(gravel.cells.length == 12 && gravel.fill.size() == 12,
                    "Not a two-row chamber: " + gravel.cells.length);
            for (long cell : gravel.cells) {
                helper.m_246336_(level.m_8055_(BlockPos.m_122022_(cell)).m_60713_(Blocks.f_49994_),
                        "A chamber cell holds " + level.m_8055_(BlockPos.m_122022_(cell)));
            }
            for (long cell : gravel.cover) {
                helper.m_246336_(level.m_8055_(BlockPos.m_122022_(cell)).m_60713_(Blocks.f_50069_),
                        "A support cell holds " + level.m_8055_(BlockPos.m_122022_(cell)));
            }
            long now = level.m_46467_();
            ServerPlayer player = NestTestKit.player(helper, 3, 3);
            SecretTestKit.onTrap(player, trap);
            // Two ticks, at now and now + 10, with the player on the trap: still warned, warnings
            // at 2, nothing dropped.
            TrapControl.tick(level, nest, layout, now);
            TrapControl.tick(level, nest, layout, now + 10L);
            // Halfway through the warning nothing has dropped yet.
            helper.m_246336_(gravel.trap.is("warned") && TrapControl.warnings == 2
                            && SecretTestKit.coverOpen(level, gravel) == 0,
                    "No 20 ticks of dust first: " + gravel.trap.state
                            + ", warnings " + TrapControl.warnings);
            // At now + 20 the 20-tick warning is over: the supports go (6 open), and one alarm is
            // raised.
            TrapControl.tick(level, nest, layout, now + 20L);
            helper.m_246336_(gravel.trap.is("sprung")
                            && SecretTestKit.coverOpen(level, gravel) == 6
                            && TrapControl.alarms == 1,
                    "The support did not go: " + gravel.trap.state
                            + ", open " + SecretTestKit.coverOpen(level, gravel));
            // The player's block position before the gravel falls, checked for gravel at his feet
            // and head.
            BlockPos underAttic = player.m_20183_();
            // Once the gravel has fallen: the aisle is full, the player buried, the chamber empty.
            helper.m_177361_(() -> {
                // The aisle under the chamber, 3 × 2 × 2 = 12 cells, must be full of gravel,
                // matching the chamber's twelve.
                for (int x = -1; x <= 1; x++) {
                    for (int y = 0; y <= 1; y++) {
                        for (int z = 0; z <= 1; z++) {
                            helper.m_246336_(level.m_8055_(trap.at(x, y, z)).m_60713_(Blocks.f_49994_),
                                    "No gravel at (" + x + ", " + y + ", " + z + ") yet");
                        }
                    }
                }
                BlockState head = level.m_8055_(underAttic.m_7494_());
                // The block at the player's head must be gravel with a destroy time under 1, so he
                // can dig out.
                helper.m_246336_(level.m_8055_(underAttic).m_60713_(Blocks.f_49994_)
                                && head.m_60713_(Blocks.f_49994_)
                                && head.m_60800_(level, underAttic.m_7494_()) < 1.0F,
                        "The player is not buried in gravel he can dig");
                for (long cell : gravel.cells) {
                    helper.m_246336_(level.m_8055_(BlockPos.m_122022_(cell)).m_60795_(),
                            "Gravel left in the chamber");
                }
                ZenroVelTests.leave(helper, player);
                // The repair sweep queues the gravel in the aisle.
                for (int i = 0; i < 20; i++) {
                    RepairSweep.sweep(level, nest);
                }
                helper.m_246336_(NestConstruction.repairQueuedAt(nest, trap.at(0, 0, 0))
                                || NestConstruction.repairQueuedAt(nest, trap.at(0, 1, 0)),
                        "No repair queued for the gravel in the aisle");
            });
        });
    }

    /**
     * A sprung chamber re-arms once a day, not next to a player, and not while its support
     * block has been replaced.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_gravel_rearm", m_177042_ = 300)
    public static void gravelReArmsOnceADay(GameTestHelper helper) {
        setup(helper);
        SecretTestKit.on185();
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = SecretTestKit.raisedMini(helper, "gravel", 1);
            NestLayout layout = NestManager.layout(nest);
            TrapSurveyor.Slot trap = SecretTestKit.slot(helper, layout, "gravel");
            Extra gravel = SecretTestKit.armedTrap(helper, nest, "gravel");
            long now = level.m_46467_();
            // Springs the chamber with no player involved, so the re-arm below has something to
            // refill.
            TrapControl.spring(level, nest, layout, gravel, null, now, false);
            // Left to settle.
            helper.m_177425_().m_177544_(40).m_177562_(() -> {
                SecretTestKit.clearAisle(level, trap);
                for (long cell : gravel.cells) {
                    helper.m_246336_(level.m_8055_(BlockPos.m_122022_(cell)).m_60795_(),
                            "The chamber's gravel did not fall");
                }
                // Ten ticks short of a day: still sprung.
                TrapControl.tick(level, nest, layout, now + 24000L - 10L);
                helper.m_246336_(gravel.trap.is("sprung"), "Re-armed before a day");
                // And not with a player nearby.
                ServerPlayer walker = NestTestKit.watcher(helper, 3, 3);
                SecretTestKit.moveTo(walker, trap.at(0, 0, -2));
                // A full day later but with a watcher near, it still stays sprung.
                TrapControl.tick(level, nest, layout, now + 24000L);
                helper.m_246336_(gravel.trap.is("sprung"), "Re-armed next to a player");
                ZenroVelTests.leave(helper, walker);
                // A day on, with nobody near, the chamber fills again.
                TrapControl.tick(level, nest, layout, now + 24000L);
                helper.m_246336_(gravel.trap.is("armed")
                                && SecretTestKit.coverOpen(level, gravel) == 0
                                && gravel.trap.used == 12,
                        "Not re-armed a day later: " + gravel.trap.state
                                + ", used " + gravel.trap.used);
                for (long cell : gravel.cells) {
                    helper.m_246336_(level.m_8055_(BlockPos.m_122022_(cell)).m_60713_(Blocks.f_49994_),
                            "The chamber was not filled again");
                }
                SZConfig.testGravelRearmDays = 0;
                // With rearmDays at 0 the chamber is sprung again on the same day.
                TrapControl.spring(level, nest, layout, gravel, null, now + 24010L, false);
            }).m_177544_(40).m_177562_(() -> {
                SecretTestKit.clearAisle(level, trap);
                // The same day it stays sprung: twelve gravel a day at most.
                TrapControl.tick(level, nest, layout, now + 24100L);
                helper.m_246336_(gravel.trap.is("sprung") && gravel.trap.used == 12,
                        "More than 12 gravel in a day: " + gravel.trap.used);
                // The next day it re-arms.
                gravel.trap.day -= 1;
                TrapControl.tick(level, nest, layout, now + 24110L);
                helper.m_246336_(gravel.trap.is("armed") && gravel.trap.used == 12,
                        "Not re-armed the next day: " + gravel.trap.state);
                TrapControl.spring(level, nest, layout, gravel, null, now + 24120L, false);
            }).m_177544_(40).m_177562_(() -> {
                SecretTestKit.clearAisle(level, trap);
                // Planks in place of a support break the trap.
                BlockPos cell = BlockPos.m_122022_(gravel.cover[0]);
                // Planks in the first support cell: the tick must mark the trap broken and leave
                // the planks in place.
                level.m_7731_(cell, Blocks.f_50705_.m_49966_(), 3);
                gravel.trap.day -= 1;
                TrapControl.tick(level, nest, layout, now + 24200L);
                helper.m_246336_(gravel.trap.is("broken") && level.m_8055_(cell).m_60713_(Blocks.f_50705_),
                        "Not BROKEN: " + gravel.trap.state);
                // It stays broken while the planks are there.
                TrapControl.tick(level, nest, layout, now + 24210L + 600L);
                helper.m_246336_(gravel.trap.is("broken"), "BROKEN went while the planks were there");
                level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
                // Once the cell is air, two ticks re-arm the chamber with its cover shut.
                TrapControl.tick(level, nest, layout, now + 24220L + 1200L);
                TrapControl.tick(level, nest, layout, now + 24230L + 1200L);
                helper.m_246336_(gravel.trap.is("armed")
                                && SecretTestKit.coverOpen(level, gravel) == 0,
                        "Not re-armed once the planks were gone: " + gravel.trap.state);
                helper.m_177412_();
            });
        });
    }

    /** A lookout that sees the player springs the trap at once, with no warning. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_lookout", m_177042_ = 300)
    public static void lookoutSpringsTrapsAtOnce(GameTestHelper helper) {
        setup(helper);
        SecretTestKit.on185();
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = SecretTestKit.raisedMini(helper, "pit", 1);
            NestLayout layout = NestManager.layout(nest);
            TrapSurveyor.Slot trap = SecretTestKit.slot(helper, layout, "pit");
            Extra pit = SecretTestKit.armedTrap(helper, nest, "pit");
            // A lookout posted at the nest's lookout anchor.
            ScreamerZombie eyes = ModEntities.SCREAMER.get().m_20615_(level);
            // A screamer set at the lookout anchor, added to the level and linked as the lookout
            // in its post phase.
            SecretTestKit.moveTo(eyes, layout.anchors().lookout);
            eyes.m_21557_(true);
            level.m_7967_(eyes);
            NestPopulation.link(level, nest, eyes, Job.LOOKOUT, true);
            NestPopulation.linkOf(eyes, nest.id).phase = NestLink.Phase.LOOKOUT_POST;
            ServerPlayer player = NestTestKit.player(helper, 3, 3);
            SecretTestKit.onTrap(player, trap);
            // The lookout must see the player on the trap for this case to apply.
            helper.m_246336_(eyes.m_142582_(player), "The lookout does not see the trap");
            long now = level.m_46467_();
            // Seen by a lookout, the pit springs at once: no warning, and lookoutSprang counts 1.
            TrapControl.tick(level, nest, layout, now);
            helper.m_246336_(pit.trap.is("sprung")
                            && SecretTestKit.coverOpen(level, pit) == 6
                            && TrapControl.warnings == 0
                            && TrapControl.lookoutSprang == 1,
                    "The lookout did not spring it at once: " + pit.trap.state
                            + ", warnings " + TrapControl.warnings);
            eyes.m_146870_();
            // With trapsNeedLookout set, the traps do not fire without a lookout.
            SZConfig.testTrapsNeedLookout = true;
            ZenroVelTests.leave(helper, player);
            // reset returns true and re-arms the pit.
            helper.m_246336_(TrapControl.reset(level, nest, layout, pit, now + 10L, true) && pit.trap.is("armed"),
                    "The pit was not reset");
            ServerPlayer second = NestTestKit.player(helper, 3, 3);
            SecretTestKit.onTrap(second, trap);
            // Five ticks, 10 apart, with a survival player on the trap and no lookout: with
            // trapsNeedLookout on the pit stays armed and gives no warning.
            for (int i = 1; i <= 5; i++) {
                TrapControl.tick(level, nest, layout, now + 10L * i + 20L);
            }
            helper.m_246336_(pit.trap.is("armed") && TrapControl.warnings == 0,
                    "trapsNeedLookout without a lookout: " + pit.trap.state);
            ZenroVelTests.leave(helper, second);
            helper.m_177412_();
        });
    }

    /** A trap does nothing while mobGriefing is off, takes nothing a claim refuses, and leaves
     *  the blocks a player set on or over its cover where they are. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_rules", m_177042_ = 300)
    public static void trapsRespectGriefingAndClaims(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = SecretTestKit.raisedMini(h, "pit", 1);
            NestLayout layout = NestManager.layout(n);
            TrapSurveyor.Slot s = SecretTestKit.slot(h, layout, "pit");
            Extra pit = SecretTestKit.armedTrap(h, n, "pit");
            ServerPlayer joe = NestTestKit.player(h, 3, 3);
            SecretTestKit.onTrap(joe, s);
            long t = level.m_46467_();

            // mobGriefing off: the trap stays armed and gives no warning.
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, level.m_7654_());
            n.griefingAt = Long.MIN_VALUE;
            for (int k = 0; k <= 3; k++) TrapControl.tick(level, n, layout, t + 10L * k);
            // Read before the rule is turned back on, so the check covers only the ticks with
            // griefing off.
            boolean inert = pit.trap.is("armed") && TrapControl.warnings == 0;

            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(true, level.m_7654_());
            n.griefingAt = Long.MIN_VALUE;
            h.m_246336_(inert, "mobGriefing off: the trap worked");

            // mobGriefing on, but a claim refuses the block: nothing is taken and the cover stays shut.
            Consumer<LivingDestroyBlockEvent> claim = e -> { if (NestManager.isPhantom(e.getEntity())) e.setCanceled(true); };
            MinecraftForge.EVENT_BUS.addListener(claim);
            int taken;
            // The listener is unregistered in finally so it cannot affect the steps after this
            // one, even if spring throws.
            try {
                taken = TrapControl.spring(level, n, layout, pit, joe, t + 100L, false);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(claim);
            }
            // With every cover block refused, nothing is taken and the cover stays shut.
            h.m_246336_(taken == 0 && SecretTestKit.coverOpen(level, pit) == 0, "A claim's refusal was not respected: " + taken);
            h.m_246336_(TrapControl.reset(level, n, layout, pit, t + 110L, true), "Not reset");
            // Blocks a player set on the cover, and a carpet over it.
            level.m_7731_(BlockPos.m_122022_(pit.cover[0]), Blocks.f_50705_.m_49966_(), 3);
            level.m_7731_(BlockPos.m_122022_(pit.cover[1]), Blocks.f_50741_.m_49966_(), 3);
            BlockPos carpet = BlockPos.m_122022_(pit.cover[2]).m_7494_();
            level.m_7731_(carpet, Blocks.f_50350_.m_49966_(), 3);

            // mobGriefing ON: defences placed by a PLAYER on the very tiles hold, untouched.
            taken = TrapControl.spring(level, n, layout, pit, joe, t + 200L, false);
            // Only the three untouched cover cells open: 6 − 3 = 3 taken; the planks, the other
            // block, the carpet and the stone under the carpet all stay.
            h.m_246336_(taken == 3 && level.m_8055_(BlockPos.m_122022_(pit.cover[0])).m_60713_(Blocks.f_50705_)
                    && level.m_8055_(BlockPos.m_122022_(pit.cover[1])).m_60713_(Blocks.f_50741_)
                    && level.m_8055_(carpet).m_60713_(Blocks.f_50350_)
                    && level.m_8055_(BlockPos.m_122022_(pit.cover[2])).m_60713_(Blocks.f_50069_),
                    "A player's block was taken: " + taken);

            ZenroVelTests.leave(h, joe);
            h.m_177412_();
        });
    }

    /** The trap record round-trips, and with the traps or the pits switched off no trap is
     *  surveyed or worked; a pit sprung while switched off still closes after the reset time. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_off", m_177042_ = 300)
    public static void trapsOffIsOneEightFour(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = SecretTestKit.raisedMini(h, "pit", 1);
            NestLayout layout = NestManager.layout(n);
            TrapSurveyor.Slot s = SecretTestKit.slot(h, layout, "pit");

            // Round-trip: a key the record does not know is kept.
            Extra saved = new Extra("pit", 1, new long[]{ s.at(0, -2, 0).m_121878_() });
            saved.cover = new long[]{ s.at(0, -1, 0).m_121878_(), s.at(1, -1, 0).m_121878_() };
            saved.trap = new Extra.Trap();
            saved.trap.state = "sprung";
            saved.trap.at = 1234L;
            saved.trap.mask = 3;
            saved.trap.was[1] = Blocks.f_50069_.m_49966_();
            saved.trap.hold = UUID.randomUUID();
            saved.trap.day = 7L;
            saved.trap.used = 12;
            CompoundTag tag = saved.save();
            tag.m_128469_("Trap").m_128359_("FutureKey", "kept");
            Extra loaded = Extra.load(tag);
            // The loaded record saves back equal, keeps the unknown key, the hold UUID, the saved
            // block and both cover cells.
            h.m_246336_(loaded.save().equals(tag) && loaded.trap.hold.equals(saved.trap.hold)
                            && loaded.trap.was[1] == saved.trap.was[1] && loaded.cover.length == 2,
                    "The trap record did not round-trip: " + tag + " / " + loaded.save());
            // A WARNED trap loads back as ARMED.
            tag.m_128469_("Trap").m_128359_("State", "warned");
            // A trap saved mid-warning loads as armed.
            h.m_246336_(Extra.load(tag).trap.is("armed"), "A WARNED trap did not load as ARMED");

            // traps off: the survey finds nothing.
            SZConfig.testSecretsTraps = false;
            // With traps off the survey adds no extra, owns no cell and sets no pit time.
            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            h.m_246336_(n.extras.isEmpty() && NestExtras.owned(n).isEmpty() && n.secrets.pitAt == 0L,
                    "traps off: a trap was surveyed");
            SZConfig.testSecretsTraps = null;

            // With the 1.8.5 fixes off the traps are off too; then the defaults.
            SZConfig.testFixes185 = false;
            h.m_246336_(!SZConfig.secretsTraps(), "The 1.8.5 switches off leave the traps on");
            SZConfig.testFixes185 = null;
            // Defaults: traps, pits, gravel, spikes and bait chests on, no lookout needed, a
            // 1200-tick reset and one re-arm day.
            h.m_246336_(SZConfig.secretsTraps() && SZConfig.secretsPits() && SZConfig.secretsGravel()
                            && SZConfig.secretsPitSpikes() && SZConfig.secretsBaitChest()
                            && !SZConfig.secretsTrapsNeedLookout() && SZConfig.secretsTrapResetTicks() == 1200
                            && SZConfig.secretsGravelRearmDays() == 1,
                    "The [secrets] trap defaults");

            // traps off: an armed pit neither warns nor opens.
            SZConfig.testSecretsTraps = true;
            // The pit is armed while traps are on, then traps are switched off.
            Extra pit = SecretTestKit.armedTrap(h, n, "pit");
            SZConfig.testSecretsTraps = false;
            ServerPlayer joe = NestTestKit.player(h, 3, 3);
            SecretTestKit.onTrap(joe, s);
            long t = level.m_46467_();
            // Four ticks with a player on it: no warning, the cover shut and unowned.
            for (int k = 0; k <= 3; k++) TrapControl.tick(level, n, layout, t + 10L * k);
            h.m_246336_(pit.trap.is("armed") && TrapControl.warnings == 0
                    && SecretTestKit.coverOpen(level, pit) == 0 && !NestExtras.owns(n, pit.cover[0]),
                    "traps off: the pit worked");

            // pits off: the pit stays armed.
            SZConfig.testSecretsTraps = true;
            SZConfig.testSecretsPits = false;
            // With traps on but pits off, the pit still stays armed and gives no warning.
            for (int k = 4; k <= 6; k++) TrapControl.tick(level, n, layout, t + 10L * k);
            h.m_246336_(pit.trap.is("armed") && TrapControl.warnings == 0,
                    "pits off: the pit worked");
            ZenroVelTests.leave(h, joe);

            // A pit sprung while switched off closes once the reset time has passed.
            TrapControl.spring(level, n, layout, pit, null, t + 100L, false);
            // A pit sprung while switched off still closes once the reset ticks have passed.
            TrapControl.tick(level, n, layout, t + 100L + SZConfig.secretsTrapResetTicks());
            h.m_246336_(pit.trap.is("armed") && SecretTestKit.coverOpen(level, pit) == 0,
                    "An open pit switched off never closed");
            h.m_177412_();
        });
    }

    /** A gravel trap's bait chest is stocked with iron paid from the forge. A creative player
     *  trips nothing; anyone else opening it raises the gate alarm, rings the bell and brings the
     *  gravel down at once. Re-arming refills the chest from the forge, and with
     *  [secrets.baitChest] off no chest is set. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_bait", m_177042_ = 300)
    public static void baitChestRingsAndDrops(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A MINI with a gravel slot; the forge starts with 5 iron to stock the bait.
            Nest n = SecretTestKit.raisedMini(h, "gravel", 3);
            NestLayout layout = NestManager.layout(n);
            TrapSurveyor.Slot s = SecretTestKit.slot(h, layout, "gravel");
            NestBank bank = NestManager.bank(level, n);
            bank.forge.iron = 5;
            Extra gravel = SecretTestKit.armedTrap(h, n, "gravel");

            // The bait chest is set in its cell with three iron taken from the forge.
            BlockPos cell = s.at(ExtraKit.BAIT);
            // The bait chest sits at the kit's BAIT cell, carries the nest's mark, and holds 3
            // iron taken from the forge, leaving 2.
            boolean placed = gravel.bait == cell.m_121878_() && level.m_7702_(cell) instanceof Container c
                    && TrapControl.isBait(level.m_7702_(cell), n.id)
                    && c.m_18947_(Items.f_42416_) == 3
                    && bank.forge.iron == 2;
            h.m_246336_(placed, "The bait chest: " + level.m_8055_(cell) + ", forge iron " + bank.forge.iron);
            Container chest = (Container) level.m_7702_(cell);

            // A creative player opening it trips nothing.
            ServerPlayer joe = NestTestKit.watcher(h, 3, 3);
            // A creative player's right-click trips nothing: no alarm and the trap stays armed.
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(
                    joe, InteractionHand.MAIN_HAND, cell, new BlockHitResult(
                    Vec3.m_82512_(cell), Direction.UP, cell, false)));
            h.m_246336_(TrapControl.alarms == 0 && gravel.trap.is("armed"),
                    "A creative player sprang the bait");
            ZenroVelTests.leave(h, joe);
            SZConfig.testForge = true;
            // Turns on the bell station bit so the bait can ring a bell.
            n.forge.stations |= Station.BELL.bit;
            // A bell in the first trophy alcove.
            Anchors.TrophySlot alcove = layout.anchors().trophySlots.get(0);
            // A bell in the first trophy alcove, facing the alcove's facing.
            level.m_7731_(alcove.pos(),
                    Blocks.f_50680_.m_49966_().m_61124_(BellBlock.f_49679_, alcove.facing()), 3);
            n.bellAt = -2305843009213693952L;
            ServerPlayer mort = NestTestKit.player(h, 3, 3);
            SecretTestKit.moveTo(mort, s.at(-1, 0, 1));
            // A survival player opening the bait raises one alarm at the chest's centre.
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(
                    mort, InteractionHand.MAIN_HAND, cell, new BlockHitResult(
                    Vec3.m_82512_(cell), Direction.UP, cell, false)));
            h.m_246336_(TrapControl.alarms == 1 && Vec3.m_82512_(cell).equals(TrapControl.lastAlarm),
                    "No GATE alarm at the chest: " + TrapControl.lastAlarm);
            // The bell rang, and the gravel came down at once, without a warning.
            BlockEntity bell = level.m_7702_(alcove.pos());
            // The bell's block entity reports it rang, and the gravel came down at once with no
            // warning.
            h.m_246336_(bell instanceof BellBlockEntity rung && rung.f_58814_,
                    "The bell did not ring");
            h.m_246336_(gravel.trap.is("sprung") && SecretTestKit.coverOpen(level, gravel) == 6
                            && TrapControl.warnings == 0,
                    "The gravel did not come down at once: " + gravel.trap.state + ", warnings " + TrapControl.warnings);
            SZConfig.testForge = false;
            ZenroVelTests.leave(h, mort);

            // Empty the chest and the forge.
            chest.m_6211_();
            bank.forge.iron = 0;

            long t = level.m_46467_();
            h.m_177425_().m_177544_(40).m_177562_(() -> {
                // Re-armed with no iron in the forge: the chest stays empty.
                SecretTestKit.clearAisle(level, s);
                // Two ticks a day on: re-armed, no bait due, the chest still empty and still
                // marked.
                TrapControl.tick(level, n, layout, t + 24000L);
                TrapControl.tick(level, n, layout, t + 24005L);
                h.m_246336_(gravel.trap.is("armed") && !gravel.trap.baitDue && chest.m_7983_()
                                && bank.forge.iron == 0
                                && TrapControl.isBait(level.m_7702_(cell), n.id),
                        "Re-armed: " + gravel.trap.state + ", the chest empty " + chest.m_7983_());
                bank.forge.iron = 5;
                // The forge gets 5 iron before the next spring.
                TrapControl.spring(level, n, layout, gravel, null, t + 24010L, false);
            }).m_177544_(40).m_177562_(() -> {
                // A day on, re-armed again: the chest is refilled from the forge.
                SecretTestKit.clearAisle(level, s);
                // A day back, then two ticks: re-armed, and the chest refilled with 3 from the
                // forge, leaving 2.
                gravel.trap.day -= 1L;
                TrapControl.tick(level, n, layout, t + 48020L);
                TrapControl.tick(level, n, layout, t + 48025L);
                h.m_246336_(gravel.trap.is("armed") && chest.m_18947_(Items.f_42416_) == 3
                                && bank.forge.iron == 2,
                        "Not refilled from the forge: " + chest.m_18947_(Items.f_42416_) + ", forge " + bank.forge.iron);
                // The chest is removed and [secrets.baitChest] switched off.
                level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
                NestTestKit.clearItems(h);
                SZConfig.testBaitChest = false;
                // The chest is removed and baitChest turned off before springing again.
                TrapControl.spring(level, n, layout, gravel, null, t + 48030L, false);
            }).m_177544_(40).m_177562_(() -> {
                // Re-armed with baitChest off: no chest is set.
                SecretTestKit.clearAisle(level, s);
                gravel.trap.day -= 1L;
                TrapControl.tick(level, n, layout, t + 72040L);
                TrapControl.tick(level, n, layout, t + 72045L);
                // Re-armed with baitChest off: the bait cell stays air.
                h.m_246336_(gravel.trap.is("armed") && level.m_8055_(cell).m_60795_(),
                        "baitChest off: a chest was set");
                h.m_177412_();
            });
        });
    }

    /**
     * Puts a container at (gx, 2, gz) in the test structure with the given stack in slot 0; the
     * cell must be air first, so a placement over existing blocks fails the test.
     */
    private static BlockPos container(GameTestHelper h, int gx, int gz, Block type, ItemStack inside) {
        BlockPos pos = h.m_177449_(new BlockPos(gx, 2, gz));
        h.m_246336_(h.m_177100_().m_8055_(pos).m_60795_(),
                "Not free in the hall: " + gx + ", " + gz + ": " + h.m_177100_().m_8055_(pos));
        h.m_177100_().m_7731_(pos, type.m_49966_(), 3);
        ((Container) h.m_177100_().m_7702_(pos)).m_6836_(0, inside);
        return pos;
    }

    /** How many of the item the container at pos holds, or 0 where there is no container. */
    private static int count(GameTestHelper h, BlockPos pos, Item item) {
        // The container's count of the item, 0 when the block there has no container.
        return h.m_177100_().m_7702_(pos) instanceof Container c ? c.m_18947_(item) : 0;
    }

    /** A Griefer robs a player's chest but leaves the containers marked as the nest's own. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_griefer_marks", m_177042_ = 600)
    public static void griefersLeaveTheNestsContainers(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            NestTestKit.watcher(h, 2, 13);
            NestTestKit.time(h, 18000L);

            // Four containers marked as the nest's own, and a plain one.
            BlockPos store = container(h, 10, 9, Blocks.f_50087_, new ItemStack(Items.f_151050_, 16));
            BlockPos bait = container(h, 12, 9, Blocks.f_50087_, new ItemStack(Items.f_42416_, 3));
            BlockPos hollow = container(h, 11, 7, Blocks.f_50618_, new ItemStack(Items.f_42417_, 2));
            BlockPos stock = container(h, 9, 8, Blocks.f_50618_, new ItemStack(Items.f_42416_, 5));
            BlockPos plain = container(h, 8, 5, Blocks.f_50087_, new ItemStack(Items.f_42415_, 2));
            // The store, bait, hollow and stockpile containers each get their own nest mark.
            OreStore.mark(level.m_7702_(store), n.id);
            TrapControl.mark(level.m_7702_(bait), n.id);
            CrowHollow.mark(level.m_7702_(hollow), n.id);
            Stockpile.mark(level.m_7702_(stock), n.id, "forge");
            for (BlockPos p : List.of(store, bait, hollow, stock)) {
                h.m_246336_(NestProtection.isNestContainer(level, level.m_7702_(p)), "Not the nest's own: " + p);
            }
            h.m_277053_(NestProtection.isNestContainer(level, level.m_7702_(plain)),
                    "A player's chest counts as the nest's");
            // A mark naming no living nest does not count.
            level.m_7702_(plain).getPersistentData().m_128405_("zenrovel_ore", n.id + 7777);
            h.m_277053_(NestProtection.isNestContainer(level, level.m_7702_(plain)),
                    "A mark of no living nest counts");
            level.m_7702_(plain).getPersistentData().m_128473_("zenrovel_ore");
            // A Griefer linked to the nest as its thief, left to act for 400 ticks.
            GrieferZombie thief = h.m_177168_(ModEntities.GRIEFER.get(), 11, 2, 9);
            NestPopulation.link(level, n, thief, Job.THIEF, true);
            h.m_177306_(400L, () -> {
                // The four marked containers keep every item, while the plain chest is emptied.
                h.m_246336_(count(h, store, Items.f_151050_) == 16
                                && count(h, bait, Items.f_42416_) == 3
                                && count(h, hollow, Items.f_42417_) == 2
                                && count(h, stock, Items.f_42416_) == 5,
                        "The Griefer robbed the nest: store " + count(h, store, Items.f_151050_)
                                + ", bait " + count(h, bait, Items.f_42416_)
                                + ", hollow " + count(h, hollow, Items.f_42417_)
                                + ", stock " + count(h, stock, Items.f_42416_));
                h.m_246336_(count(h, plain, Items.f_42415_) == 0,
                        "The Griefer never robbed the player's chest (it looked for none): " + count(h, plain, Items.f_42415_)
                                + ", it holds " + thief.m_21205_());
                thief.m_146870_();
                h.m_177412_();
            });
        });
    }

    /**
     * The hollow's lid direction: NORTH turned by the tree's quarter turn.
     */
    private static Direction lid(CrowFlock.Tree tree) {
        return LocalFrame.quarter(tree.turn).m_55954_(Direction.NORTH);
    }

    /*
     * ---- The crow hollow ----
     */

    /**
     * The hollow is the tree's last cell, at a turned (1, 3, 0): it is not placed while a player
     * watches, becomes a marked empty barrel with its lid facing out, and zombies may not break
     * it. With the switch off the tree grows without it and saves no hollow keys; switched back
     * on, the tree gets its hollow at once.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_hollow_grow", m_177042_ = 200)
    public static void hollowGrowsWithTheTree(GameTestHelper h) {
        setup(h);
        SecretTestKit.hollowOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            CrowFlock.Tree tree = n.crows.tree;
            // The hollow cell: local (1, 3, 0) turned by the tree's turn into world space.
            BlockPos hollow = CrowTree.world(tree.pos, tree.turn, 1, 3, 0);
            h.m_246336_(hollow.equals(CrowHollow.cell(tree)), "The hollow is not at the turned (1, 3, 0): "
                    + CrowHollow.cell(tree) + " / " + hollow);
            // Growing 29 cells leaves the hollow cell air and the tree incomplete, so the hollow
            // is the last cell.
            h.m_246336_(CrowTestKit.grow(h, n, 29) == 29 && level.m_8055_(hollow).m_60795_() && !tree.complete,
                    "The hollow was not the last cell: " + level.m_8055_(hollow));

            // The hollow is not placed while a player watches
            ServerPlayer watcher = NestTestKit.player(h, 3, 3);
            java.util.List<ServerPlayer> watchers = NestManager.watchers(level, n);
            // With a player near the flush places nothing and the hollow stays air.
            h.m_246336_(!watchers.isEmpty() && CrowTree.flush(level, n, watchers, NestManager.phantom(level)) == 0
                    && level.m_8055_(hollow).m_60795_(), "The hollow appeared next to a player");
            ZenroVelTests.leave(h, watcher);

            // Unwatched, one more cell grows: the tree is complete with placed at 2^30 − 1 (bits 0
            // to 29), bit 29 being the hollow.
            h.m_246336_(CrowTestKit.grow(h, n, 5) == 1 && tree.complete
                    && tree.placed == 1073741823 && tree.hollow, "The hollow was not set: placed "
                    + Integer.toBinaryString(tree.placed) + ", complete " + tree.complete);
            BlockState state = level.m_8055_(hollow);
            Direction lid = lid(tree);
            // A barrel facing the lid, with air in front and that front cell not part of the tree.
            h.m_246336_(state.m_60713_(Blocks.f_50618_) && state.m_61143_(BarrelBlock.f_49042_) == lid
                            && level.m_8055_(hollow.m_121945_(lid)).m_60795_()
                            && !CrowTree.isTree(n, hollow.m_121945_(lid).m_121878_()),
                    "Not a barrel with its lid out: " + state + ", lid " + lid);
            BlockEntity blockEntity = level.m_7702_(hollow);
            h.m_246336_(blockEntity instanceof Container && ((Container) blockEntity).m_7983_()
                    && CrowHollow.isHollow(level.m_7702_(hollow), n.id), "The hollow is not marked or not empty");

            // A zombie may not break the hollow
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            h.m_246336_(zombie != null, "No zombie was made");
            zombie.m_6027_(hollow.m_123341_() + 0.5, hollow.m_123342_() - 3, hollow.m_123343_() - 1.5);
            // A zombie's destroy event on the hollow must be cancelled, and the cell is still
            // tree.
            LivingDestroyBlockEvent breaking = new LivingDestroyBlockEvent(zombie, hollow, state);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(breaking);
            h.m_246336_(breaking.isCanceled() && CrowTree.isTree(n, hollow.m_121878_()),
                    "A zombie may break the hollow");

            // With the switch off the tree grows without a hollow and saves no hollow keys
            SZConfig.testCrowHollow = false;
            CrowTestKit.newTree(h, n);
            // With the switch off a new tree grows 29 cells: placed is 2^29 − 1, the hollow cell
            // stays air.
            h.m_246336_(CrowTestKit.grow(h, n, 40) == 29 && tree.complete && tree.placed == 536870911
                            && level.m_8055_(hollow).m_60795_() && !tree.hollow,
                    "The 1.8.4.1 tree: placed " + Integer.toBinaryString(tree.placed));
            CompoundTag saved = n.crows.save();
            // The saved tree has no Hollow key and the flock no HollowHold key.
            h.m_246336_(!saved.m_128469_("Tree").m_128441_("Hollow") && !saved.m_128441_("HollowHold"),
                    "A 1.8.4.1 tree saved hollow keys: " + saved);
            n.crows.load(saved);

            // A lost twig is noted; switched back on, the hollow comes at once and the twig waits
            BlockPos twig = CrowTree.cell(tree, 25);
            // Removing cell 25 and running check: bit 25 cleared, lostDay set to today, the tree
            // still counted complete.
            level.m_7731_(twig, Blocks.f_50016_.m_49966_(), 3);
            CrowTree.check(level, n, level.m_46467_());
            long day = level.m_46468_() / 24000;
            h.m_246336_(tree.lostDay == day && (tree.placed & 1 << 25) == 0 && tree.complete,
                    "The lost twig was not seen: lost day " + tree.lostDay);
            SZConfig.testCrowHollow = null;
            // Switched back on, one grow step sets the hollow at once as a marked barrel.
            h.m_246336_(CrowTestKit.grow(h, n, 1) == 1 && level.m_8055_(hollow).m_60713_(Blocks.f_50618_)
                            && tree.hollow && CrowHollow.isHollow(level.m_7702_(hollow), n.id),
                    "The old tree did not get its hollow at once");
            // The lost twig must wait its regrowth: five grow steps place nothing.
            h.m_246336_(CrowTestKit.grow(h, n, 5) == 0 && level.m_8055_(twig).m_60795_(),
                    "The twig did not wait its regrowth");
            h.m_246336_(n.crows.save().m_128469_("Tree").m_128471_("Hollow"), "The Hollow key was not saved");
            CrowTestKit.clearTree(h, tree.pos, tree.turn);
            h.m_177412_();
        });
    }

    /**
     * Crow deliveries go into the hollow barrel and what does not fit into the treasury; while
     * the hollow is unloaded they wait in the hold, which is saved and later flushed.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_hollow_loot", m_177042_ = 200)
    public static void crowLootGoesIntoTheHollow(GameTestHelper h) {
        setup(h);
        SecretTestKit.hollowOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            CrowFlock.Tree tree = n.crows.tree;
            CrowTestKit.grow(h, n, 40);
            BlockPos hollow = CrowHollow.cell(tree);
            h.m_246336_(tree.complete && level.m_7702_(hollow) instanceof Container,
                    "No hollow: " + level.m_8055_(hollow));
            Container barrel = (Container) level.m_7702_(hollow);
            NestBank bank = NestManager.bank(level, n);
            long now = level.m_46467_();

            // Deliveries go into the barrel, not the treasury
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42417_, 10), now);
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42579_, 5), now);
            h.m_246336_(barrel.m_18947_(Items.f_42417_) == 10 && barrel.m_18947_(Items.f_42579_) == 5
                            && bank.inbox.isEmpty(), "Not in the hollow: gold "
                            + barrel.m_18947_(Items.f_42417_) + ", beef " + barrel.m_18947_(Items.f_42579_)
                            + ", inbox " + bank.inbox.size());

            // A full barrel still tops up its stacks; what does not fit goes to the treasury
            for (int i = 0; i < barrel.m_6643_(); i++) {
                if (barrel.m_8020_(i).m_41619_()) {
                    barrel.m_6836_(i, new ItemStack(Items.f_41905_, 64));
                }
            }
            // 54 more tops that stack up to 64, and the 7 of the new item, with no room left, go
            // to the treasury.
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42417_, 54), now);
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42616_, 7), now);
            h.m_246336_(barrel.m_18947_(Items.f_42417_) == 64 && barrel.m_18947_(Items.f_42616_) == 0
                            && SecretTestKit.inbox(bank, Items.f_42616_) == 7,
                    "A full barrel: gold " + barrel.m_18947_(Items.f_42417_) + ", emeralds in the treasury "
                            + SecretTestKit.inbox(bank, Items.f_42616_));

            // With the hollow unloaded, deliveries wait in the hold
            barrel.m_6211_();
            barrel.m_6836_(0, new ItemStack(Items.f_41905_, 64));
            SZConfig.testHollowUnloaded = true;
            // Once the hold's 27 stacks are full, the rest goes to the treasury
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42415_, 3), now);
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42415_, 2), now);
            // 27 stacks of 64: the hold has 26 slots left after the diamonds, so 26 × 64 = 1664 =
            // 13 × 128 are held and one stack (64) goes to the treasury.
            for (int i = 0; i < 27; i++) {
                CrowBodies.deliver(level, n, new ItemStack(Items.f_42594_, 64), now);
            }
            h.m_246336_(n.crows.hollowHold.size() == 27
                            && SecretTestKit.held(n, Items.f_42415_) == 5
                            && SecretTestKit.held(n, Items.f_42594_) == 13 * 128
                            && SecretTestKit.inbox(bank, Items.f_42594_) == 64
                            && barrel.m_18947_(Items.f_42415_) == 0, "The hold: " + n.crows.hollowHold.size()
                            + " stacks, diamonds " + SecretTestKit.held(n, Items.f_42415_)
                            + ", cobblestone in the treasury "
                            + SecretTestKit.inbox(bank, Items.f_42594_));

            // The hold survives a save and load
            n.crows.load(n.crows.save());
            h.m_246336_(n.crows.hollowHold.size() == 27
                            && SecretTestKit.held(n, Items.f_42415_) == 5, "The hold was not saved");

            // Loaded again: the hold flushes into the barrel, the overflow into the treasury
            SZConfig.testHollowUnloaded = false;
            // Loaded again, check flushes the hold: the barrel has 26 free slots, taking the
            // diamonds and 25 stacks, 1600 = 200 × 8; the last stack joins the inbox for 128.
            // Together 1600 + 128 = 1728 = 27 × 64.
            CrowTree.check(level, n, level.m_46467_());
            int cobble = barrel.m_18947_(Items.f_42594_) + SecretTestKit.inbox(bank, Items.f_42594_)
                    + SecretTestKit.held(n, Items.f_42594_);
            h.m_246336_(n.crows.hollowHold.isEmpty() && barrel.m_18947_(Items.f_42415_) == 5
                            && barrel.m_18947_(Items.f_42594_) == 200 * 8
                            && SecretTestKit.inbox(bank, Items.f_42594_) == 128
                            && cobble == 27 * 64, "After the flush: hold " + n.crows.hollowHold.size()
                            + ", diamonds " + barrel.m_18947_(Items.f_42415_) + ", cobblestone "
                            + barrel.m_18947_(Items.f_42594_) + " + "
                            + SecretTestKit.inbox(bank, Items.f_42594_));

            // Nothing was counted twice
            h.m_246336_(barrel.m_18947_(Items.f_42417_) + SecretTestKit.inbox(bank, Items.f_42417_) == 0
                            && SecretTestKit.inbox(bank, Items.f_42616_) == 7
                            && SecretTestKit.inbox(bank, Items.f_42415_) == 0,
                    "An item was counted twice");
            barrel.m_6211_();
            CrowTestKit.clearTree(h, tree.pos, tree.turn);
            h.m_177412_();
        });
    }

    /*
     * ---- the lid ----
     *
     * Opening the hollow sends the roosting crows at the player, raises the crow alarm and is
     * noted in the chronicle; a creative player and a second opening send nobody.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_hollow_open", m_177042_ = 600)
    public static void openingTheHollowSendsTheFlock(GameTestHelper h) {
        setup(h);
        SecretTestKit.hollowOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            Nest n = CrowTestKit.treeNest(h, 4, NestTemp.COLD);
            CrowFlock.Tree tree = n.crows.tree;
            CrowTestKit.grow(h, n, 40);
            BlockPos hollow = CrowHollow.cell(tree);
            h.m_246336_(tree.complete && level.m_8055_(hollow).m_60713_(Blocks.f_50618_), "No hollow");

            // Eight crows roosting, shown as the roost.
            CrowTestKit.flock(n, 8);
            // A point three blocks below the cell in front of the lid, where both players stand.
            Vec3 front = Vec3.m_82539_(hollow.m_121945_(lid(tree)).m_6625_(3));
            ServerPlayer player = CrowTestKit.player(h, front, false);
            ServerPlayer creative = CrowTestKit.player(h, front.m_82520_(1, 0, -1), false);
            creative.m_143403_(GameType.CREATIVE);
            final long[] opened = { 0 };

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(CrowDirector.roosting(n).size() == 8,
                            "The roost is not shown: " + CrowDirector.roosting(n).size()))
                    .m_177562_(() -> {
                        long before = n.crowAlarmUntil;
                        // A creative player opening the hollow sends no crows and raises no alarm.
                        SecretTestKit.rightClick(creative, hollow);
                        h.m_246336_(n.crows.outs.isEmpty() && n.crowAlarmUntil == before
                                        && CrowDirector.roosting(n).size() == 8,
                                "A creative player sent the flock");

                        opened[0] = level.m_46467_();
                        // A survival player's opening sends a sortie of 6 at him, leaving 2 at
                        // home and 2 roosting.
                        SecretTestKit.rightClick(player, hollow);
                        CrowOuting o = n.crows.outs.isEmpty() ? null : n.crows.outs.get(0);
                        h.m_246336_(o != null && o.hollow && o.job == CrowJob.SORTIE
                                        && player.m_20148_().equals(o.target) && o.live == 6 && o.n == 0
                                        && n.crows.home == 2 && CrowDirector.roosting(n).size() == 2,
                                "The flock did not go: " + (o == null ? "no outing" : "Live " + o.live
                                        + ", N " + o.n) + ", home " + n.crows.home);
                        // The alarm is raised and the chronicle notes the opening
                        h.m_246336_(n.crowAlarmUntil >= opened[0] + 100, "No alarm at the tree");
                        h.m_246336_(n.chronicle.today.stream().anyMatch(
                                        e -> e.code().equals("hollow") && e.s().equals(player.m_6302_())),
                                "The chronicle did not note it");

                        // A second opening sends no more crows and is not noted again
                        SecretTestKit.rightClick(player, hollow);
                        h.m_246336_(n.crows.outs.size() == 1 && CrowDirector.roosting(n).size() == 2
                                        && n.chronicle.today.stream().filter(e -> e.code().equals("hollow"))
                                                .count() == 1,
                                "A second opening sent more crows");
                    })
                    .m_177546_(40, () -> {
                        // After 40 ticks the outing's six bodies target the player in the sortie
                        // job, and none is perched.
                        List<CrowEntity> bodies = outingBodies(n);
                        h.m_246336_(bodies.size() == 6, "Bodies of the outing: " + bodies.size());
                        for (CrowEntity crow : bodies) {
                            h.m_246336_(player.m_20148_().equals(crow.target())
                                            && crow.job() == CrowJob.SORTIE && crow.crowPose() != 3
                                            && crow.perch() < 0, "A crow does not go at him: job "
                                            + crow.job() + ", pose " + crow.crowPose());
                        }
                        CrowBodies.bodiesOf(n.id, -1).forEach(Entity::m_146870_);
                        CrowTestKit.clearTree(h, tree.pos, tree.turn);
                    })
                    .m_177543_();
        });
    }

    /** The crow bodies of the nest's first outing. */
    private static List<CrowEntity> outingBodies(Nest n) {
        // Bodies of the first outing, or an empty list when there is none.
        return n.crows.outs.isEmpty() ? List.of() : CrowBodies.bodiesOf(n.id, n.crows.outs.get(0).id);
    }

    /**
     * A broken hollow drops its items, deliveries then go to the treasury, and after the scatter
     * days, with no player watching, it grows back as an empty marked barrel.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_hollow_regrow", m_177042_ = 200)
    public static void brokenHollowRegrowsEmpty(GameTestHelper h) {
        setup(h);
        SecretTestKit.hollowOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            CrowFlock.Tree tree = n.crows.tree;
            CrowTestKit.grow(h, n, 40);
            BlockPos hollow = CrowHollow.cell(tree);
            NestBank bank = NestManager.bank(level, n);
            long now = level.m_46467_();

            // Loot in the barrel, then the barrel is broken
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42417_, 10), now);
            BlockEntity box = level.m_7702_(hollow);
            h.m_246336_(box instanceof Container && ((Container) box).m_18947_(Items.f_42417_) == 10,
                    "Not in the hollow");
            // Breaking the hollow drops its 10 items within 6 blocks.
            level.m_46961_(hollow, false);
            h.m_246336_(CrowTestKit.lying(h, Items.f_42417_, Vec3.m_82512_(hollow), 6) == 10,
                    "Its items did not drop: " + CrowTestKit.lying(h, Items.f_42417_, Vec3.m_82512_(hollow), 6));

            // Without the barrel the loss is noted and deliveries go to the treasury
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42616_, 2), now);
            // check sees the broken hollow: bit 29 cleared, lostDay set to today, and scattered at
            // −1.
            CrowTree.check(level, n, level.m_46467_());
            long day = level.m_46468_() / 24_000;
            h.m_246336_((tree.placed & 1 << 29) == 0 && tree.lostDay == day && tree.complete
                            && n.crows.scattered == -1, "The broken hollow was not seen: placed "
                            + Integer.toBinaryString(tree.placed) + ", lost day " + tree.lostDay);
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42616_, 2), now);
            // Both deliveries of 2, before and after the check, reach the treasury: 4, with
            // nothing held.
            h.m_246336_(SecretTestKit.inbox(bank, Items.f_42616_) == 4 && n.crows.hollowHold.isEmpty(),
                    "Not into the treasury: " + SecretTestKit.inbox(bank, Items.f_42616_));

            // The hollow waits its scatter days, and does not grow back next to a player
            h.m_246336_(CrowTestKit.grow(h, n, 5) == 0 && level.m_8055_(hollow).m_60795_(),
                    "The hollow grew back before its days");
            // Moving lostDay back by the scatter days lets the hollow grow, but not while a player
            // watches.
            tree.lostDay -= com.zenrovel.nest.crow.CrowSettings.get().scatterDays();
            ServerPlayer watcher = NestTestKit.player(h, 3, 3);
            java.util.List<ServerPlayer> watchers = NestManager.watchers(level, n);
            h.m_246336_(CrowTree.flush(level, n, watchers, NestManager.phantom(level)) == 0
                            && level.m_8055_(hollow).m_60795_(),
                    "The hollow grew back next to a player");
            ZenroVelTests.leave(h, watcher);

            // Then it grows back empty and takes deliveries again
            NestTestKit.clearItems(h);
            BlockEntity box2;
            // Unwatched it grows back as an empty marked barrel with bit 29 set again.
            h.m_246336_(CrowTestKit.grow(h, n, 5) == 1 && (box2 = level.m_7702_(hollow)) instanceof Container
                            && ((Container) box2).m_7983_() && CrowHollow.isHollow(level.m_7702_(hollow), n.id)
                            && (tree.placed & 1 << 29) != 0,
                    "No empty hollow again: " + level.m_8055_(hollow));
            // The new hollow takes deliveries again; none reach the treasury.
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42417_, 3), now);
            h.m_246336_(((Container) level.m_7702_(hollow)).m_18947_(Items.f_42417_) == 3
                            && SecretTestKit.inbox(bank, Items.f_42417_) == 0,
                    "The new hollow takes nothing");
            ((Container) level.m_7702_(hollow)).m_6211_();
            CrowTestKit.clearTree(h, tree.pos, tree.turn);
            h.m_177412_();
        });
    }

    /**
     * With the switch off the tree grows without a hollow, deliveries go to the treasury, no
     * hollow keys are saved, and an existing marked barrel neither takes loot nor sends the flock.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_hollow_off", m_177042_ = 200)
    public static void hollowOffIsOneEightFourOne(GameTestHelper h) {
        setup(h);
        SecretTestKit.hollowOn();
        SZConfig.testCrowHollow = false;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            CrowFlock.Tree tree = n.crows.tree;
            BlockPos hollow = CrowHollow.cell(tree);
            // With the switch off 29 cells grow: placed is 2^29 − 1 and the hollow cell stays air.
            h.m_246336_(CrowTestKit.grow(h, n, 40) == 29 && tree.complete && tree.placed == 536870911
                            && !tree.hollow && level.m_8055_(hollow).m_60795_(),
                    "Off: placed " + Integer.toBinaryString(tree.placed) + ", " + level.m_8055_(hollow));

            // Off, deliveries go to the treasury and no hollow keys are saved
            NestBank bank = NestManager.bank(level, n);
            long now = level.m_46467_();
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42417_, 5), now);
            h.m_246336_(SecretTestKit.inbox(bank, Items.f_42417_) == 5 && n.crows.hollowHold.isEmpty(),
                    "Off: not into the treasury");
            CompoundTag saved = n.crows.save();
            h.m_246336_(!saved.m_128441_("HollowHold") && !saved.m_128469_("Tree").m_128441_("Hollow"),
                    "Off: hollow keys saved");

            // An existing marked barrel takes no deliveries, is not checked, and opening it sends nobody
            level.m_7731_(hollow, Blocks.f_50618_.m_49966_(), 3);
            CrowHollow.mark(level.m_7702_(hollow), n.id);
            Container barrel = (Container) level.m_7702_(hollow);
            barrel.m_6836_(0, new ItemStack(Items.f_42417_, 1));
            tree.placed |= 1 << 29;
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42616_, 3), now);
            CrowTree.check(level, n, level.m_46467_());
            // The old barrel takes no delivery, check does not look at it (lostDay stays −1), and
            // the treasury gets the 3.
            h.m_246336_(SecretTestKit.inbox(bank, Items.f_42616_) == 3
                            && barrel.m_18947_(Items.f_42616_) == 0 && barrel.m_18947_(Items.f_42417_) == 1
                            && tree.lostDay == -1, "Off: the old barrel took something, or was looked at");
            CrowTestKit.flock(n, 4);
            ServerPlayer player = CrowTestKit.player(h, Vec3.m_82539_(hollow.m_121945_(lid(tree)).m_6625_(3)),
                    false);
            long before = n.crowAlarmUntil;
            // Opening the old barrel sends no crows and raises no alarm.
            SecretTestKit.rightClick(player, hollow);
            h.m_246336_(n.crows.outs.isEmpty() && n.crowAlarmUntil == before,
                    "Off: opening the old barrel sent the flock");
            barrel.m_6211_();
            CrowTestKit.clearTree(h, tree.pos, tree.turn);
            h.m_177412_();
        });
    }
}
