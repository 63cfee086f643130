package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.ai.HordeCall;
import com.zenrovel.ai.Keepsakes;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.ZombieBrains;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.block.NestBurrowBlock;
import com.zenrovel.block.NestHeartBlock;
import com.zenrovel.block.NestHeartBlockEntity;
import com.zenrovel.block.ZombieMoundBlockEntity;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.SapperZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.GateControl;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.MineSurveyor;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestClock;
import com.zenrovel.nest.NestConstruction;
import com.zenrovel.nest.NestJobs;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestRecruiting;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.NestThieves;
import com.zenrovel.nest.NestWorldData;
import com.zenrovel.nest.OpResult;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.RepairSweep;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.Ruin;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.WorkOrder;
import com.zenrovel.nest.ai.ArmFromTreasuryGoal;
import com.zenrovel.nest.ai.KeeperSleepGoal;
import com.zenrovel.nest.ai.NestWorkGoal;
import com.zenrovel.nest.ai.PostGoal;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.LayoutCache;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.Op;
import com.zenrovel.nest.build.OpList;
import com.zenrovel.nest.build.kits.MineKit;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.NestPlanner;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.site.BiomeRules;
import com.zenrovel.nest.site.HillScorer;
import com.zenrovel.nest.site.LevelSiteProbe;
import com.zenrovel.nest.site.SiteCandidate;
import com.zenrovel.nest.site.SiteFinder;
import com.zenrovel.nest.site.SiteRules;
import com.zenrovel.nest.site.StructureGuard;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModTags;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.IntBinaryOperator;
import java.util.stream.Stream;
import javax.annotation.Nullable;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

/**
 * Game tests for the nests.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests {
    private static final String ARENA = "arena";

    // Pinned golden values.
    static final long GOLDEN_MINI = 1_420_352_086L;
    static final long GOLDEN_FULL = 1_062_385_184L;

    /** Far from anything else in the arena. */
    private static final int SITE_X = 100_000;
    private static final int SITE_Z = 100_000;

    private static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    private static void whenLoaded(GameTestHelper h, Runnable body) {
        ZenroVelTests.whenLoaded(h, body);
    }

    private static void whenLoaded(GameTestHelper h, BoundingBox rel, Runnable body) {
        ZenroVelTests.whenLoaded(h, rel, body);
    }

    // ================================================================================================
    //  1. Data: save, reload, save again
    // ================================================================================================

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_nest_data")
    public static void nestDataRoundTrip(GameTestHelper h) {
        setup(h);

        // Two full nests and a ruin.
        BlockPos gate = h.m_177449_(new BlockPos(7, 2, 7));
        // The counters are set to non-default values so that a loader which fell back to its
        // defaults would fail the equality check.
        NestWorldData original = new NestWorldData();
        original.nextId = 3;
        original.foundTurn = 5;
        original.foundedDay = 12L;
        original.foundedCount = 1;
        original.nests.add(NestTestKit.filledNest(1, gate));
        original.nests.add(NestTestKit.filledNest(2, gate.m_7918_(1000, 0, -300)));
        original.ruins.add(new Ruin(gate.m_7918_(-700, 0, 40), 3L));

        // Keys from a future version, planted at the root and in a nest.
        CompoundTag saved = original.m_7176_(new CompoundTag());
        saved.m_128359_("FutureKey", "root");
        // Type 10 is the compound tag type, so the list read here holds the nest compounds.
        saved.m_128437_("Nests", 10).m_128728_(0).m_128359_("FutureKey", "nest");

        NestWorldData loaded = NestWorldData.load(saved);
        CompoundTag again = loaded.m_7176_(new CompoundTag());

        h.m_246336_(saved.equals(again),
                "save -> load -> save changed the nests:\n" + saved + "\n" + again);
        h.m_246336_("root".equals(again.m_128461_("FutureKey"))
                        && "nest".equals(again.m_128437_("Nests", 10)
                        .m_128728_(0).m_128461_("FutureKey")),
                "Unknown keys were lost: " + again);

        // Field by field.
        Nest n = loaded.byId(1);
        Nest o = original.byId(1);
        // Comparing whole tags cannot show a field read into the wrong place when it is written
        // back the same way. So the key fields are checked one by one against what the kit filled
        // in.
        h.m_246336_(n != null && o != null
                        && n.state == NestState.ACTIVE && n.stage == 3
                        && gate.m_7918_(-20, 0, 12).equals(n.heartFrom)
                        && n.virtual.getInt("zenrovel:brute#keeper") == 1
                        && n.live.size() == 2 && n.live.get(0).uuid.equals(o.live.get(0).uuid)
                        && n.plan.rooms().size() == 2
                        && "GREAT_HALL".equals(n.plan.rooms().get(1).type())
                        && n.plan.facing() == Direction.WEST
                        && n.mines.size() == 2 && n.unitSkips[2] == 300
                        && n.memory.targets.size() == 1
                        && o.stats.lastKiller.equals(n.stats.lastKiller)
                        && n.foundersBack == 1,
                "The loaded nest is not the one saved: " + n.save());
        h.m_246336_(loaded.nextId == 3 && loaded.ruins.size() == 1
                        && loaded.index().nestAt(gate) == n,
                "The loaded data lost its bookkeeping or its index");

        // The bank on its own as well.
        NestBank bank = NestTestKit.filledBank(h);
        CompoundTag bankSaved = bank.m_7176_(new CompoundTag());
        bankSaved.m_128359_("FutureKey", "bank");

        NestBank bankLoaded = NestBank.load(bankSaved);
        CompoundTag bankAgain = bankLoaded.m_7176_(new CompoundTag());

        h.m_246336_(bankSaved.equals(bankAgain),
                "save -> load -> save changed the bank:\n" + bankSaved + "\n" + bankAgain);
        h.m_246336_("bank".equals(bankAgain.m_128461_("FutureKey")),
                "The bank lost an unknown key");

        NestBank.Sleeper s = bankLoaded.sleepers.get(0);
        ItemStack gear = bankLoaded.inbox.get(0).item();
        BlockState world = bankLoaded.trophies.get(0).state();
        // The sleeper's tag is compared with the source bank's, not with the saved tag, so a
        // change made on load would show up here.
        h.m_246336_(s.nbt.equals(bank.sleepers.get(0).nbt) && s.burrow == 3
                        && s.availableAt == 123_456L && bankLoaded.orphans,
                "The sleeper did not come back as it was");
        h.m_246336_(EnchantmentHelper.m_44843_(Enchantments.f_44977_, gear) == 3
                        && bankLoaded.inbox.get(1).item().m_41613_() == 7,
                "The inbox lost its items' data");
        h.m_246336_(world.m_60713_(Blocks.f_50094_) && world.m_61143_(FurnaceBlock.f_48683_)
                        == Direction.EAST,
                "The trophy's block state was lost: " + world);

        // Empty tags load with every default.
        NestWorldData fresh = NestWorldData.load(new CompoundTag());
        Nest blank = Nest.load(new CompoundTag());
        NestBank freshBank = NestBank.load(new CompoundTag());
        h.m_246336_(fresh.nextId == 1 && fresh.nests.isEmpty() && fresh.ruins.isEmpty()
                        && fresh.foundedDay == -1L,
                "An empty tag did not load as no nests");
        h.m_246336_(blank.state == NestState.FOUNDING && blank.stage == 1
                        && blank.stageEnd.length == 4 && blank.heart == null
                        && blank.keeperDied == -1L && blank.virtual.isEmpty()
                        && blank.plan.facing() == Direction.SOUTH
                        && blank.tonight.day == -1L,
                "An empty nest tag did not load with the defaults");
        h.m_246336_(freshBank.sleepers.isEmpty() && freshBank.inbox.isEmpty()
                        && freshBank.trophies.isEmpty() && !freshBank.orphans,
                "An empty bank tag did not load empty");
        h.m_177412_();
    }

    // ================================================================================================
    //  2. Indexing: where is the nest?
    // ================================================================================================

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_nest_index")
    public static void nestIndexFindsTheNest(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        BlockPos gate = h.m_177449_(new BlockPos(7, 2, 7));

        // A new nest starts FOUNDING with four virtual founders, all plain zombies, and at least
        // one of them has the miner role.
        Nest nest = NestManager.found(level, NestTestKit.dataPlan(gate, Direction.EAST, 24),
                FoundReason.TEST);
        BoundingBox claim = nest.claim();

        h.m_246336_(nest.state == NestState.FOUNDING && nest.stage == 1
                        && nest.virtualTotal() == 4
                        && nest.virtual.keySet().stream()
                        .allMatch(k -> k.startsWith("minecraft:zombie#"))
                        && nest.virtual.keySet().stream()
                        .anyMatch(k -> k.startsWith("minecraft:zombie#miner:")),
                "A new nest should be founding, at stage 1, with 4 founders: " + nest.virtual);
        h.m_246336_(NestManager.nestAt(level, gate) == nest, "The gate is not in the nest");
        // Both claim corners are inclusive: the min corner and the max corner must each resolve to
        // the nest.
        h.m_246336_(NestManager.nestAt(level, new BlockPos(
                        claim.m_162395_(), claim.m_162396_(), claim.m_162398_())) == nest
                        && NestManager.nestAt(level, new BlockPos(
                        claim.m_162399_(), claim.m_162400_(), claim.m_162401_())) == nest,
                "The corners of the claim are not in the nest");

        // These six are one block outside the claim.
        for (BlockPos p : List.of(
                new BlockPos(claim.m_162399_() + 1, gate.m_123342_(), gate.m_123343_()),
                new BlockPos(claim.m_162395_() - 1, gate.m_123342_(), gate.m_123343_()),
                new BlockPos(gate.m_123341_(), gate.m_123342_(), claim.m_162401_() + 1),
                new BlockPos(gate.m_123341_(), gate.m_123342_(), claim.m_162398_() - 1),
                new BlockPos(gate.m_123341_(), claim.m_162400_() + 1, gate.m_123343_()),
                new BlockPos(gate.m_123341_(), claim.m_162396_() - 1, gate.m_123343_()))) {
            h.m_246336_(NestManager.nestAt(level, p) == null,
                    "One block outside the claim is still in the nest: " + p);
        }

        // A founding nest has no heart yet.
        h.m_246336_(NestManager.nearestActive(level, gate, 64.0) == null,
                "A founding nest (no heart yet) counts as active");
        nest.state = NestState.ACTIVE;
        h.m_246336_(NestManager.nearestActive(level, gate.m_7918_(30, 0, 0), 64.0) == nest,
                "The active nest 30 blocks away was not found");
        h.m_246336_(NestManager.nearestActive(level, gate.m_7918_(100, 0, 0), 64.0) == null,
                "A nest 100 blocks away was found within 64");

        // Two nests: which one is closest?
        BlockPos farGate = gate.m_7918_(600, 0, 0);
        Nest far = NestManager.found(level, NestTestKit.dataPlan(farGate, Direction.NORTH, 24),
                FoundReason.TEST);
        far.state = NestState.ACTIVE;

        h.m_246336_(NestManager.nearestActive(level, gate.m_7918_(400, 0, 0), 1000.0) == far
                        && NestManager.nearestActive(level, gate.m_7918_(200, 0, 0), 1000.0) == nest,
                "nearestActive did not pick the nearer nest");
        h.m_246336_(NestManager.nestAt(level, farGate) == far
                        && NestManager.nestAt(level, gate.m_7918_(300, 0, 0)) == null,
                "The second nest is not indexed (or the gap between them is)");

        // Abandon: gone from the index.
        NestManager.abandon(level, nest, AbandonCause.COMMAND, null);
        h.m_246336_(nest.state == NestState.ABANDONED
                        && NestManager.nestAt(level, gate) == null
                        && NestManager.nearestActive(level, gate, 64.0) == null
                        && !NestManager.data(level).index().claims(ChunkPos.m_45589_(
                        gate.m_123341_() >> 4, gate.m_123343_() >> 4)),
                "An abandoned nest is still indexed");
        h.m_246336_(NestManager.nestAt(level, farGate) == far,
                "Abandoning one nest dropped the other from the index");
        h.m_177412_();
    }

    // ================================================================================================
    //  3. Spacing and ruins
    // ================================================================================================

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_nest_spacing")
    public static void oneNestPerAreaAndRuins(GameTestHelper h) {
        setup(h);
        // Two nests at most, so a third is refused.
        SZConfig.testMaxNests = 2;

        ServerLevel level = h.m_177100_();
        int spacing = SZConfig.NEST_SPACING.get();
        BlockPos gate = h.m_177449_(new BlockPos(7, 2, 7));

        NestManager.found(level, NestTestKit.dataPlan(gate, Direction.EAST, 24), FoundReason.TEST);

        // The rule is measured between gates, and it is Chebyshev.
        h.m_277053_(NestManager.canFoundAt(level, gate.m_7918_(spacing - 1, 0, 0)),
                "A nest was allowed 499 blocks from another");
        h.m_246336_(NestManager.canFoundAt(level, gate.m_7918_(spacing + 1, 0, 0)),
                "A nest was refused 501 blocks from another");
        h.m_277053_(NestManager.canFoundAt(level, gate.m_7918_(spacing - 1, 30, spacing - 1)),
                "A nest was allowed at Chebyshev 499 (diagonally, 706 in a straight line)");
        h.m_277053_(NestManager.canFoundAt(level, gate.m_7918_(0, 0, -(spacing - 1))),
                "A nest was allowed 499 blocks away along z");
        h.m_246336_(NestManager.canFoundAt(level, gate.m_7918_(-(spacing + 1), 0, spacing - 1)),
                "A nest was refused at Chebyshev 501");

        // Two nests reach the limit.
        BlockPos farGate = gate.m_7918_(4 * spacing, 0, 0);
        Nest far = NestManager.found(level, NestTestKit.dataPlan(farGate, Direction.EAST, 24),
                FoundReason.TEST);
        BlockPos third = gate.m_7918_(0, 0, 8 * spacing);
        h.m_277053_(NestManager.canFoundAt(level, third), "maxNests = 2 let a third nest in");

        // Abandoning leaves a ruin behind. The ruin blocks the area: at distance, then close.
        NestManager.abandon(level, far, AbandonCause.COMMAND, null);
        List<Ruin> ruins = NestManager.data(level).ruins;
        // One game day is 24000 ticks, so the ruin's day is the whole number of days on the day
        // clock.
        long today = level.m_46468_() / 24000L;
        h.m_246336_(ruins.size() == 1 && ruins.get(0).gate().equals(farGate)
                        && ruins.get(0).day() == today,
                "Abandoning left no ruin (or the wrong one): " + ruins);
        // Abandoning frees a slot under maxNests even though the ruin stays behind.
        h.m_246336_(NestManager.canFoundAt(level, third),
                "An abandoned nest still counts towards maxNests");
        int cooldown = SZConfig.NEST_REFOUND_COOLDOWN.get();
        if (cooldown > 0) {
            // The 300-block check only applies while the ruin is still inside its cooldown. A
            // cooldown of 0 makes the ruin old from the start, so the far check is skipped.
            h.m_277053_(NestManager.canFoundAt(level, farGate.m_7918_(300, 0, 0)),
                    "A nest was allowed 300 blocks from a fresh ruin");
        }
        h.m_277053_(NestManager.canFoundAt(level, farGate.m_7918_(149, 0, 0)),
                "A nest was allowed 149 blocks from a fresh ruin");

        // Past its cooldown the ruin only keeps nests away within 150 blocks.
        ruins.set(0, new Ruin(farGate, today - cooldown));
        h.m_246336_(NestManager.canFoundAt(level, farGate.m_7918_(300, 0, 0)),
                "The ruin still keeps nests away after its cooldown");
        // Both points sit within 150 by the larger axis (149, and max(100, 149)), so the old
        // ruin's radius is Chebyshev like the nest spacing.
        h.m_277053_(NestManager.canFoundAt(level, farGate.m_7918_(149, 0, 0))
                        || NestManager.canFoundAt(level, farGate.m_7918_(-100, 0, -149)),
                "An old ruin let a nest in within 150 blocks");
        h.m_246336_(NestManager.canFoundAt(level, farGate.m_7918_(151, 0, 0)),
                "An old ruin keeps nests away beyond 150 blocks");
        h.m_177412_();
    }

    // ================================================================================================
    //  4. The heart block: light, blast resistance, nobody but a player
    // ================================================================================================

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_nest_heart_block", m_177042_ = 100)
    public static void heartBlockAbandonsItsNest(GameTestHelper h) {
        setup(h);
        // The block entities need the template's chunks loaded.
        whenLoaded(h, () -> {
        ServerLevel level = h.m_177100_();
        BlockPos heart = h.m_177449_(new BlockPos(7, 2, 7));
        // The gate sits five blocks west of the heart, so the ruin is later matched by gate, not
        // by the heart's position.
        Nest nest = NestManager.found(level,
                NestTestKit.dataPlan(h.m_177449_(new BlockPos(2, 2, 7)), Direction.EAST, 24),
                FoundReason.TEST);
        nest.state = NestState.ACTIVE;
        nest.heart = heart;
        nest.heartPlaced = true;
        NestTestKit.placeHeart(h, heart, nest.id, true);

        // Lit, the heart gives light 13; unlit, 10.
        BlockState lit = level.m_8055_(heart);
        // The lit and unlit light levels are read from the same position. Blast resistance of at
        // least 1200 keeps explosions from breaking the heart.
        h.m_246336_(lit.getLightEmission(level, heart) == 13
                        && lit.m_60734_().m_7325_() >= 1200.0F
                        && ModBlocks.NEST_HEART.get().m_49966_()
                        .m_61124_(NestHeartBlock.ACTIVE, false)
                        .getLightEmission(level, heart) == 10,
                "The heart's light or blast resistance is wrong");

        // Nobody but a player breaks the heart: not a zombie, with roles or without.
        Zombie zombie = h.m_177168_(EntityType.f_20501_, 5, 2, 7);
        zombie.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42395_));
        SZConfig.testRoles = true;
        boolean withRoles = BlockBreaker.canBreakQuick(zombie, level, heart, lit);
        // The flag is reset before the second check, so the zombie is tested once with roles and
        // once without; if either call allows the break, the test fails.
        SZConfig.testRoles = false;
        h.m_277053_(withRoles || BlockBreaker.canBreakQuick(zombie, level, heart, lit),
                "A zombie may break the heart");
        zombie.m_146870_();

        // Moving the heart, or removing a stray copy, abandons nothing.
        NestManager.movingHeart = nest.id;
        level.m_7731_(heart, Blocks.f_50016_.m_49966_(), 3);
        NestManager.movingHeart = 0;
        // The stray copy carries the same nest id but sits away from nest.heart. Removing it must
        // not abandon the nest either.
        BlockPos stray = h.m_177449_(new BlockPos(9, 2, 7));
        NestTestKit.placeHeart(h, stray, nest.id, true);
        level.m_7731_(stray, Blocks.f_50016_.m_49966_(), 3);
        h.m_246336_(nest.state == NestState.ACTIVE
                        && NestManager.data(level).ruins.isEmpty(),
                "Moving the heart (or removing a stray copy) abandoned the nest");

        // A player breaking an unlit heart abandons nothing.
        ServerPlayer player = NestTestKit.player(h, 5, 7);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        // Re-placing the heart unlit replaces the lit state, so the player's break below hits an
        // inactive heart.
        NestTestKit.placeHeart(h, heart, nest.id, false);
        player.f_8941_.m_9280_(heart);
        h.m_246336_(level.m_8055_(heart).m_60795_()
                        && nest.state == NestState.ACTIVE,
                "Breaking an unlit heart abandoned the nest");

        // A lit heart abandons its nest.
        level.m_45976_(ItemEntity.class, new AABB(heart).m_82400_(3.0))
                .forEach(Entity::m_146870_);
        NestTestKit.placeHeart(h, heart, nest.id, true);
        // The break is the test's own assertion; if the player cannot break the heart, the abandon
        // checks below have no meaning.
        h.m_246336_(player.f_8941_.m_9280_(heart),
                "The player could not break the heart");
        List<Ruin> ruins = NestManager.data(level).ruins;
        h.m_246336_(nest.state == NestState.ABANDONED && ruins.size() == 1
                        && ruins.get(0).gate().equals(nest.gate()),
                "Breaking the heart did not abandon the nest: " + nest.state + " " + ruins);

        // The broken heart drops a heart-stone.
        List<ItemEntity> drops = level.m_6443_(ItemEntity.class,
                new AABB(heart).m_82400_(3.0),
                i -> i.m_32055_().m_150930_(ModItems.NEST_HEART.get()));
        h.m_246336_(drops.size() == 1, "The broken heart dropped no heart-stone");
        // The stack is copied before its entity is discarded, so the player holds a stack that no
        // removed entity still owns.
        ItemStack stone = drops.get(0).m_32055_().m_41777_();
        drops.forEach(Entity::m_146870_);

        // Placed again, the stone is an unlit heart bound to no nest.
        player.m_21008_(InteractionHand.MAIN_HAND, stone);

        BlockPos floor = heart.m_7495_();
        // The click targets the top face of the block under the old heart, so the stone lands in
        // the heart's own cell.
        stone.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(floor).m_82520_(0.0, 0.5, 0.0), Direction.UP,
                        floor, false)));

        BlockState placed = level.m_8055_(heart);
        // A placed stone has nest id 0, meaning it is bound to no nest and starts unlit.
        h.m_246336_(placed.m_60713_(ModBlocks.NEST_HEART.get())
                        && !placed.m_61143_(NestHeartBlock.ACTIVE)
                        && level.m_7702_(heart) instanceof NestHeartBlockEntity be
                        && be.nestId() == 0,
                "The dropped heart-stone did not place as an unlit stone: " + placed);
        h.m_177412_();
        });
    }

    /** The burrow's shape, occupancy, rotation, zombie-proofing, drops, and the parsing of resident kinds. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_burrow_block")
    public static void burrowBlockShowsOccupancy(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            BlockPos pos = h.m_177449_(new BlockPos(7, 2, 7));
            Block burrow = ModBlocks.NEST_BURROW.get();
            // The burrow's state space is four facings times the two OCCUPIED values, so 8 states;
            // it has no block item.
            h.m_246336_(burrow.m_49965_().m_61056_().size() == 8 && burrow.m_5456_() == Items.f_41852_,
                    "The burrow should have 4 facings x occupied, and no item");
            BlockState empty = burrow.m_49966_().m_61124_(NestBurrowBlock.f_54117_, Direction.EAST);
            h.m_277053_(empty.m_61143_(NestBurrowBlock.OCCUPIED), "A new burrow is occupied");
            level.m_7731_(pos, empty, 3);
            double emptyTop = level.m_8055_(pos).m_60808_(level, pos).m_83297_(Direction.Axis.Y);
            // 0.125 of a block is 2 of 16 pixels; the tolerance absorbs floating-point error in
            // the shape's bounds.
            h.m_246336_(Math.abs(emptyTop - 0.125) < 1e-06,
                    "An empty burrow should be 2 px high, not " + emptyTop * 16.0);
            level.m_7731_(pos, empty.m_61124_(NestBurrowBlock.OCCUPIED, true), 3);
            BlockState occupied = level.m_8055_(pos);
            // 0.5625 of a block is 9 of 16 pixels, the height of the mound drawn when a resident
            // is inside.
            double occupiedTop = occupied.m_60808_(level, pos).m_83297_(Direction.Axis.Y);
            h.m_246336_(occupied.m_61143_(NestBurrowBlock.OCCUPIED)
                    && occupied.m_61143_(NestBurrowBlock.f_54117_) == Direction.EAST
                    && Math.abs(occupiedTop - 0.5625) < 1e-06,
                    "An occupied burrow should be the mound's 9 px, not " + occupiedTop * 16.0);
            // Turning an EAST-facing state clockwise by 90 degrees must give SOUTH, so structures
            // rotated with the layout keep burrows facing their rooms.
            h.m_246336_(occupied.m_60717_(Rotation.CLOCKWISE_90).m_61143_(NestBurrowBlock.f_54117_) == Direction.SOUTH,
                    "The burrow does not turn with the layout");
            h.m_246336_(occupied.m_204336_(ModTags.ZOMBIE_PROOF) && empty.m_204336_(ModTags.ZOMBIE_PROOF)
                    && ModBlocks.NEST_HEART.get().m_49966_().m_204336_(ModTags.ZOMBIE_PROOF),
                    "Burrows and hearts must be zombie-proof");
            // The check is run against the zombie entity type, the mob that would otherwise appear
            // on top of a burrow.
            h.m_277053_(occupied.m_60643_(level, pos, EntityType.f_20501_), "Mobs may spawn on a burrow");
            Zombie zombie = h.m_177168_(EntityType.f_20501_, 5, 2, 7);
            zombie.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42389_));
            // The zombie holds an item in its main hand so the check covers an armed breaker as
            // well as a bare-handed one.
            h.m_277053_(BlockBreaker.canBreakQuick(zombie, level, pos, occupied), "A zombie may break a burrow");
            // The zombie is removed straight away so it cannot wander or break blocks during the
            // checks that follow.
            zombie.m_146870_();
            // Passing a null block entity is enough because the burrow's loot is computed from its
            // state alone.
            h.m_246336_(Block.m_49869_(occupied, level, pos, null).isEmpty(), "A burrow has drops");
            // The block is broken with drops enabled; the area search below then proves that
            // nothing spawned within 3 blocks.
            level.m_46961_(pos, true);
            h.m_246336_(level.m_8055_(pos).m_60795_()
                    && level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(3.0)).isEmpty(),
                    "Breaking a burrow dropped something");
            // An unknown entity id falls back to "minecraft:zombie#normal", and a drowned keeps
            // its role suffix while its id becomes the plain zombie.
            h.m_246336_(ResidentKind.parse("nosuchmod:ghoul#miner:iron").key().equals("minecraft:zombie#normal")
                    && ResidentKind.parse("minecraft:drowned#digger:wood").key().equals("minecraft:zombie#digger:wood")
                    && Math.abs(ResidentKind.parse("minecraft:zombie#miner:diamond").workerWeight(true) - 1.3) < 1e-09
                    && ResidentKind.parse("zenrovel:screamer#-").workerWeight(true) == 0.0
                    && ResidentKind.parse("zenrovel:brute#keeper").isKeeper(),
                    "Resident kind keys are parsed wrong");
            h.m_177412_();
        });
    }

    /** The same plan always gives the same ops, also after an NBT round trip. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_layout_det")
    public static void layoutIsDeterministic(GameTestHelper h) {
        setup(h);
        NestPlan plan = NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH);
        h.m_246336_(plan != null, "The planner found no room for a fortress in the synthetic hill");
        NestLayout first = NestLayout.generate(plan);
        NestLayout second = NestLayout.generate(plan);
        // Equality is checked on the op list, on the stage boundaries and on the unit count, so a
        // reordering between stages would also fail.
        h.m_246336_(first.ops().sameAs(second.ops()) && Arrays.equals(first.stageEnd(), second.stageEnd())
                && first.units().size() == second.units().size(), "Generating the same plan twice gave different ops");
        NestPlan again = NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH);
        // Two plans are compared by their saved NBT rather than by object identity.
        h.m_246336_(again != null && again.save().equals(plan.save()),
                "Planning the same site twice gave different plans");
        NestPlan loaded = NestPlan.load(plan.save());
        // Regenerating from loaded NBT must reproduce the ops exactly, so a saved nest resumes
        // building onto the same blocks.
        h.m_246336_(loaded.save().equals(plan.save()) && NestLayout.generate(loaded).ops().sameAs(first.ops()),
                "The plan's NBT round trip does not regenerate the same ops");
        NestPlan mini = NestTestKit.miniPlan(h);
        // The MINI goes through the same NBT round trip as the full plan.
        h.m_246336_(NestLayout.generate(mini).ops().sameAs(NestLayout.generate(NestPlan.load(mini.save())).ops()),
                "The MINI does not regenerate the same ops from its NBT");
        h.m_177412_();
    }

    /** Pins the CRC of the MINI and the full layout to known values. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_layout_golden")
    public static void layoutGoldenHash(GameTestHelper h) {
        setup(h);
        // The MINI uses a fixed seed of 42, so its CRC can only change when generation itself
        // changes.
        NestLayout miniLayout = NestLayout.generate(MiniPlan.at(NestTestKit.FAR_ORIGIN, Direction.EAST, 42L));
        long mini = miniLayout.ops().crc32();
        NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
        long fullCrc = full.ops().crc32();
        // These CRCs are pinned; any change to the generator's output fails here, and the message
        // prints both layouts to help track down the difference.
        h.m_246336_(mini == 1420352086L && fullCrc == 1062385184L,
                "The layout changed: MINI crc " + mini + ", full crc " + fullCrc
                + " (a released layout never changes: bump the layout version, PLAN_180 \u00a72.3)\n" + miniLayout
                + full);
        h.m_177412_();
    }

    /** Every facing gives the same number of ops, a frame that round-trips, and statues, throne and chests turned right. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_rotation")
    public static void layoutFacesTheRightWay(GameTestHelper h) {
        setup(h);
        int count = -1;
        // A fixed seed of 7 makes the sampled round-trip positions the same on every run.
        RandomSource random = RandomSource.m_216335_(7L);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Each facing gets an origin 1000 blocks away in that direction, so the four plans
            // never overlap.
            BlockPos origin = NestTestKit.FAR_ORIGIN.m_5484_(facing, 1000);
            NestPlan plan = NestTestKit.fullPlan(origin, facing);
            NestLayout layout = NestLayout.generate(plan);
            // The first facing sets the op count that the other three must match; a rotation may
            // move ops but must not add or drop any.
            h.m_246336_(count < 0 || layout.ops().size() == count,
                    "Facing " + facing + " gives " + layout.ops().size() + " ops, not " + count);
            count = layout.ops().size();
            LocalFrame frame = layout.frame;
            // Local SOUTH maps to the world facing, and the local origin maps to the plan origin.
            h.m_246336_(frame.facing() == facing && frame.toWorld(Direction.SOUTH) == facing
                    && frame.toLocal(facing) == Direction.SOUTH && frame.toWorld(0, 0, 0).equals(origin),
                    "The frame of " + facing + " is wrong: " + frame);
            for (int i = 0; i < 50; i++) {
                // The samples cover x from -40 to 40, y from -32 to 24 and z from -12 to 90 in
                // local coordinates.
                BlockPos local = new BlockPos(random.m_188503_(81) - 40, random.m_188503_(57) - 32,
                        random.m_188503_(103) - 12);
                h.m_246336_(frame.toLocal(frame.toWorld(local)).equals(local),
                        "LocalFrame does not round-trip " + local + " facing " + facing);
            }
            // The statue arm roots sit at local x of plus or minus 4 and 6 at height 4 on the
            // facade plane, z = 0.
            for (int x : new int[]{-6, -4, 4, 6}) {
                BlockState root = placedAt(layout, frame.toWorld(x, 4, 0));
                h.m_246336_(root.m_60734_() instanceof StairBlock
                        && root.m_61143_(StairBlock.f_56841_) == facing
                        && root.m_61143_(StairBlock.f_56842_) == Half.TOP,
                        "A statue's arm root is turned wrong facing " + facing + ": " + root);
                // The two forearm slabs at local z = -1 and -2 must lie 1 and 2 blocks back along
                // the world facing; the projection below checks that sign.
                for (int z = -1; z >= -2; z--) {
                    BlockPos slab = frame.toWorld(x, 4, z);
                    // distance along the facing, measured in world coordinates
                    int along = (slab.m_123341_() - origin.m_123341_()) * facing.m_122429_()
                            + (slab.m_123343_() - origin.m_123343_()) * facing.m_122431_();
                    BlockState state = placedAt(layout, slab);
                    h.m_246336_(state.m_60734_() instanceof SlabBlock
                            && state.m_61143_(SlabBlock.f_56353_) == SlabType.TOP && along == z,
                            "A statue's forearm does not stick out of the facade facing " + facing + ": " + state
                            + " at " + along);
                }
            }
            PlannedRoom throne = plan.rooms().stream()
                    .filter(r -> RoomType.THRONE.name().equals(r.type())).findFirst().orElseThrow();
            // The throne room's frame is composed with the layout frame to get the room's
            // world-space inward direction.
            Direction inward = frame.child(NestLayout.roomFrame(throne, RoomType.THRONE)).facing();
            BlockState seat = placedAt(layout, layout.anchors().throneSeat);
            h.m_246336_(seat.m_60734_() instanceof StairBlock && seat.m_61143_(StairBlock.f_56841_) == inward,
                    "The throne seat does not face out of its room (facing " + facing + "): " + seat + ", room inward "
                    + inward);
            int chests = 0;
            for (int i = 0; i < layout.ops().size(); i++) {
                BlockState state = layout.ops().state(i);
                if (state.m_60734_() instanceof ChestBlock) {
                    chests++;
                    // The block in front of each chest must lie inside a room, otherwise the chest
                    // would open against rock.
                    BlockPos front = BlockPos.m_122022_(layout.ops().pos(i))
                            .m_121945_(state.m_61143_(ChestBlock.f_51478_));
                    h.m_246336_(layout.anchors().inRoom(front),
                            "A chest faces a wall, not its room (facing " + facing + "): " + layout.ops().get(i));
                }
            }
            // Every facing must yield exactly 10 chest halves.
            h.m_246336_(chests == 10, "Expected 10 chest halves, found " + chests);
        }
        h.m_177412_();
    }

    /** Each carve touches something dug before it, seals come before their carves, and ops stay in their unit and the claim. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_dig_order")
    public static void digOrderGoesFromTheEntranceInward(GameTestHelper h) {
        setup(h);
        for (NestLayout layout : List.of(NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN,
                Direction.NORTH)), NestLayout.generate(NestTestKit.miniPlan(h)))) {
            OpList ops = layout.ops();
            // The default of -1 means "no seal here", which the seal-order check below always
            // accepts.
            Long2IntOpenHashMap sealAt = new Long2IntOpenHashMap();
            sealAt.defaultReturnValue(-1);
            for (int i = 0; i < ops.size(); i++) {
                // Kind 1 is taken to be a seal and kind 0 a carve; only the last seal written at a
                // position is recorded.
                if (ops.kindId(i) == 1) {
                    sealAt.put(ops.pos(i), i);
                }
            }
            LongOpenHashSet carved = new LongOpenHashSet();
            BoundingBox claim = layout.plan.claim();
            for (BuildUnit unit : layout.units()) {
                // A unit's ops may reach one block past its box.
                BoundingBox box = unit.box().m_191961_(1);
                for (int i = unit.start(); i < unit.end(); i++) {
                    BlockPos p = BlockPos.m_122022_(ops.pos(i));
                    h.m_246336_(box.m_71051_(p) && claim.m_71051_(p),
                            "Op " + ops.get(i) + " is outside its unit's box or the claim: " + unit);
                    if (ops.kindId(i) == 0) {
                        boolean open = false;
                        for (Direction d : Direction.values()) {
                            BlockPos n = p.m_121945_(d);
                            // A carve counts as reachable if any of its six neighbours was carved
                            // earlier or lies outside the layout, so digging spreads out from open
                            // air.
                            open |= carved.contains(n.m_121878_()) || layout.outside(n);
                            int seal = sealAt.get(n.m_121878_());
                            // Every seal on a neighbour of a carve must come before that carve in
                            // the op order.
                            h.m_246336_(seal < i,
                                    "A seal comes after the carve it shores up: "
                                    + (seal >= 0 ? ops.get(seal) : null) + " after " + ops.get(i));
                        }
                        h.m_246336_(open,
                                "Carve " + i + " (" + ops.get(i) + ", " + unit + ") touches nothing dug before it");
                        // A carve is marked as dug only after its own checks, so it cannot count
                        // as its own open neighbour.
                        carved.add(p.m_121878_());
                    }
                }
            }
        }
        h.m_177412_();
    }

    /** Builds the fortress in a voxel world and checks that mobs can walk it, rooms are covered and floors are lit. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_voxel")
    public static void wholeFortressIsWalkableAndLit(GameTestHelper h) {
        setup(h);
        NestLayout layout = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
        NestTestKit.Voxel voxel = new NestTestKit.Voxel(layout);
        String outside = voxel.apply();
        h.m_246336_(outside == null, "An op fell outside the voxel world: " + outside);
        Anchors anchors = layout.anchors();
        LocalFrame frame = layout.frame;
        BlockPos start = frame.toLocal(anchors.gateOutside);
        // The two reach calls use sizes 2, 3 for a Brute and 1, 2 for a zombie; the wider reach
        // search is the Brute's.
        LongOpenHashSet brute = voxel.reach(start, 2, 3);
        // Reaching to within 2 blocks of an anchor counts as reaching it.
        h.m_246336_(NestTestKit.Voxel.near(brute, frame.toLocal(anchors.hoard), 2),
                "A Brute cannot walk from the gate to the hoard: it reaches " + reachedRooms(layout, brute) + "\n"
                + layout);
        for (Anchors.Burrow burrow : anchors.burrows) {
            h.m_246336_(NestTestKit.Voxel.near(brute, frame.toLocal(burrow.front()), 2),
                    "A Brute cannot reach the burrow at " + burrow);
        }
        h.m_246336_(NestTestKit.Voxel.near(brute, frame.toLocal(anchors.throneSeat), 2), "A Brute cannot reach the throne seat");
        boolean shrine = false;
        for (long cell : brute) {
            BlockPos worldPos = frame.toWorld(BlockPos.m_122022_(cell));
            for (AABB box : anchors.rooms.get(RoomType.SHRINE)) {
                // The shrine counts as reached when the centre of any cell the Brute reaches lies
                // inside one of the shrine boxes.
                shrine |= box.m_82390_(Vec3.m_82512_(worldPos));
            }
        }
        h.m_246336_(shrine, "A Brute cannot reach the shrine");
        LongOpenHashSet zombie = voxel.reach(start, 1, 2);
        for (Anchors.TrophySlot slot : anchors.trophySlots) {
            h.m_246336_(zombie.contains(frame.toLocal(slot.pos()).m_121878_()),
                    "A zombie cannot reach the trophy slot " + slot);
        }
        for (BlockPos grave : anchors.graves) {
            h.m_246336_(zombie.contains(frame.toLocal(grave).m_121878_()), "A zombie cannot reach the grave " + grave);
        }
        int[] light = voxel.light();
        List<BlockPos> dark = new ArrayList<>();
        int floors = 0;
        for (long cell : voxel.innerCarves) {
            BlockPos p = BlockPos.m_122022_(cell);
            // Only carved cells that are still air after the layout is applied are checked for
            // cover and light.
            if (!voxel.get(p).m_60795_()) {
                continue;
            }
            // look up the column for a solid block above the cell
            boolean covered = false;
            // The column is searched up to local y 32, which is the top of the voxel world scanned
            // for cover.
            for (int y = p.m_123342_() + 1; y <= 32 && !covered; y++) {
                covered = !voxel.get(p.m_123341_(), y, p.m_123343_()).m_60795_();
            }
            h.m_246336_(covered, "A room cell sees the sky: local " + p);
            // Only cells standing on a full block are treated as floors, and those must have light
            // of at least 1.
            if (NestTestKit.Voxel.full(voxel.get(p.m_7495_()))) {
                floors++;
                if (light[NestTestKit.Voxel.index(p.m_123341_(), p.m_123342_(), p.m_123343_())] < 1) {
                    dark.add(p);
                }
            }
        }
        // Requiring more than 800 cells guards against the checks passing vacuously on a nearly
        // empty build.
        h.m_246336_(floors > 800 && brute.size() > 800,
                "The walk and the light checked too little: " + floors + " floor cells, " + brute.size()
                + " cells a Brute reaches");
        h.m_246336_(dark.isEmpty(),
                dark.size() + " floor cells are dark (monsters would spawn there), e.g. local "
                + dark.subList(0, Math.min(8, dark.size())));
        h.m_177412_();
    }

    /** The planner places every required room, keeps rock between rooms, cover above them, the throne deepest and all inside the claim. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_plan")
    public static void plannerLaysOutAWholeFortress(GameTestHelper h) {
        setup(h);
        NestPlan plan = NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH);
        h.m_246336_(plan != null, "The planner found no room for a fortress in the synthetic hill");
        EnumMap<RoomType, PlannedRoom> byType = new EnumMap<>(RoomType.class);
        plan.rooms().forEach(room -> byType.put(RoomType.byName(room.type()), room));
        for (RoomType type : RoomType.values()) {
            // SPINE is skipped because it is a corridor, checked below, rather than a room.
            if (type.required && type != RoomType.SPINE) {
                h.m_246336_(byType.containsKey(type), "The plan has no " + type + ": " + byType.keySet());
            }
        }
        h.m_246336_(plan.corridors().stream()
                .anyMatch(c -> c.to() == plan.rooms().indexOf(byType.get(RoomType.GREAT_HALL))
                && c.from() == plan.rooms().indexOf(byType.get(RoomType.GATE_HALL))),
                "No spine leads from the gate hall to the Great Hall");
        List<PlannedRoom> rooms = plan.rooms();
        for (int i = 0; i < rooms.size(); i++) {
            for (int j = i + 1; j < rooms.size(); j++) {
                // Only the pair with the gate first and the gate hall second is exempt, since the
                // plan joins these two directly.
                boolean gate = RoomType.byName(rooms.get(i).type()) == RoomType.GATE
                        && RoomType.byName(rooms.get(j).type()) == RoomType.GATE_HALL;
                // Each box is grown by 2 before the intersection test, which enforces at least 2
                // blocks of rock between rooms.
                h.m_246336_(gate || !rooms.get(i).box().m_191961_(2).m_71049_(rooms.get(j).box()),
                        "Less than 2 blocks of rock between " + rooms.get(i).type() + " and " + rooms.get(j).type());
            }
        }
        for (PlannedRoom room : rooms) {
            RoomType type = RoomType.byName(room.type());
            if (type != RoomType.GATE && type != RoomType.APPROACH) {
                BoundingBox box = room.box();
                // Cover is sampled on a 2-block grid, which keeps the test cheap while still
                // covering every room.
                for (int x = box.m_162395_(); x <= box.m_162399_(); x += 2) {
                    for (int z = box.m_162398_(); z <= box.m_162401_(); z += 2) {
                        int cover = NestTestKit.hill(x, z) - box.m_162400_();
                        // The gate hall needs only 2 blocks of cover where local z is below 6,
                        // near the entrance; everywhere else needs 4.
                        h.m_246336_(cover >= (type == RoomType.GATE_HALL && z < 6 ? 2 : 4),
                                room.type() + " has only " + cover + " blocks of cover at " + x + ", " + z);
                    }
                }
            }
        }
        int throne = floor(byType.get(RoomType.THRONE));
        int hall = floor(byType.get(RoomType.GREAT_HALL));
        for (PlannedRoom room : rooms) {
            // Every other room's floor must lie strictly above the throne's, so ties also fail.
            h.m_246336_(room == byType.get(RoomType.THRONE) || floor(room) > throne,
                    "The throne room is not the deepest: " + room.type() + " is at " + floor(room));
        }
        h.m_246336_(floor(byType.get(RoomType.TREASURY)) <= hall - 8, "The treasury is not 8 below the Great Hall");
        LocalFrame frame = LocalFrame.of(plan.origin(), plan.facing());
        List<BoundingBox> boxes = new ArrayList<>();
        rooms.forEach(room -> boxes.add(room.box()));
        plan.corridors().forEach(c -> boxes.add(c.box()));
        for (BoundingBox box : boxes) {
            BoundingBox world = frame.toWorld(box);
            // Checking the two corners of the world box is enough, because a box is inside the
            // claim when both its corners are.
            h.m_246336_(plan.claim().m_260866_(world.m_162395_(), world.m_162396_(), world.m_162398_())
                    && plan.claim().m_260866_(world.m_162399_(), world.m_162400_(), world.m_162401_()),
                    "A room or corridor sticks out of the claim: " + box);
        }
        h.m_177412_();
    }

    /** Lava and a structure where the hall would go make the planner move
     *  the fortress; no part comes within 2 blocks of the lava or into the
     *  structure's margin, and flat ground gets no fortress at all. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_plan_avoid")
    public static void plannerReroutesAroundLavaAndStructures(GameTestHelper h) {
        setup(h);

        // Clean fortress, facing north: where does its hall sit?
        NestPlan clean = NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH);
        BoundingBox hall0 = room(clean, RoomType.GREAT_HALL).box();
        // Lava placed 12 to 14 blocks past the hall's min z, close enough to fall within 3 blocks
        // of the hall.
        BoundingBox lava = new BoundingBox(-1, hall0.m_162400_() - 1, hall0.m_162398_() + 12,
                1, hall0.m_162400_() + 1, hall0.m_162398_() + 14);
        // A small structure whose margin reaches into the hall.
        BoundingBox struct = new BoundingBox(-3, hall0.m_162400_() + 9, hall0.m_162398_() + 6,
                3, hall0.m_162400_() + 11, hall0.m_162398_() + 10);
        int margin = RockGrid.structureMargin();
        // Guard: the fixtures must actually collide with the clean hall, or the rerouting checks
        // below would pass trivially.
        h.m_246336_(hall0.m_191961_(3).m_71049_(lava)
                        && hall0.m_191961_(1).m_71049_(struct.m_191961_(margin)),
                "The test's lava and structure do not stand where the hall goes");

        RockGrid grid = RockGrid.synthetic(NestTestKit::hill, List.of(lava), List.of(struct));
        NestPlan plan = NestPlanner.plan(grid,
                SiteCandidate.of(NestTestKit.FAR_ORIGIN, Direction.NORTH, SiteKind.HILLSIDE), 42L);
        h.m_246336_(plan != null, "No fortress fits around the lava and the structure");

        // The hall moved, and no part comes within 2 blocks of the lava nor
        // into the structure's margin.
        h.m_277053_(room(plan, RoomType.GREAT_HALL).box().equals(hall0), "The Great Hall was not moved");
        List<BoundingBox> boxes = new ArrayList<>();
        plan.rooms().forEach(r -> boxes.add(r.box()));
        plan.corridors().forEach(c -> boxes.add(c.box()));
        for (BoundingBox box : boxes) {
            // Grow each box by 2 before testing, so a part merely adjacent to the lava counts as
            // too close.
            h.m_277053_(box.m_191961_(2).m_71049_(lava),
                    "A room or corridor comes within 2 blocks of the lava: " + box);
            h.m_277053_(box.m_191961_(margin).m_71049_(struct),
                    "A room or corridor comes within the structure margin: " + box);
        }
        h.m_246336_(plan.structs().size() == 1,
                "The structure's box is not kept in the plan: " + plan.structs());

        // On flat ground no fortress fits: the planner returns null.
        NestPlan flat = NestPlanner.plan(RockGrid.synthetic((x, z) -> -1, List.of(), List.of()),
                SiteCandidate.of(NestTestKit.FAR_ORIGIN, Direction.NORTH, SiteKind.HILLSIDE), 42L);
        h.m_246336_(flat == null, "A fortress was planned into flat ground");

        h.m_177412_();
    }

    /** The layout's stage boundaries, the work of each stage, the role
     *  anchors and the stage each lies in, the protected cells, and the
     *  same checks for the MINI. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_layout_anchors")
    public static void stagesAndAnchorsAreComplete(GameTestHelper h) {
        setup(h);
        NestLayout layout = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));

        // Stage boundaries that make the four stages.
        int[] end = layout.stageEnd();
        h.m_246336_(0 < end[0] && end[0] < end[1] && end[1] < end[2] && end[2] < end[3],
                "stageEnd is not strictly increasing: " + Arrays.toString(end));
        // Working ops per stage: kind 1 ops and the gate's apron (kind 0 in
        // front of the frame) are not work.
        int[] expected = {1900, 3850, 1300, 1800};
        int[] work = new int[4];
        for (BuildUnit u : layout.units()) {
            for (int i = u.start(); i < u.end(); i++) {
                int kind = layout.ops().kindId(i);
                // The gate's apron is the kind-0 ops in front of the frame (local z below 0),
                // counted as not being work.
                boolean apron = u.type() == RoomType.GATE && kind == 0
                        && layout.frame.toLocal(BlockPos.m_122022_(layout.ops().pos(i))).m_123343_() < 0;
                if (kind != 1 && !apron) {
                    work[u.stage() - 1]++;
                }
            }
        }
        for (int s = 0; s < 4; s++) {
            // Each stage may stray up to 30% from its expected count, so layout tweaks need not
            // retune these numbers.
            h.m_246336_(Math.abs(work[s] - expected[s]) <= expected[s] * 0.3,
                    "Stage " + (s + 1) + " has " + work[s] + " working ops, not about " + expected[s]
                            + ": " + Arrays.toString(work) + "\n" + layout);
        }
        // stageWork is cumulative: each entry is the sum of working ops up to and including that
        // stage.
        int[] cumulative = {work[0], work[0] + work[1], work[0] + work[1] + work[2],
                work[0] + work[1] + work[2] + work[3]};
        h.m_246336_(Arrays.equals(layout.stageWork(), cumulative),
                "The layout's stage work " + Arrays.toString(layout.stageWork())
                        + " is not the working ops " + Arrays.toString(cumulative));

        // Anchors: seal cells + 4 guard posts + lookout + stage-1 burrows in
        // stage 1; treasury chest cells + the hoard's and delivery's marks
        // with stage 2; trophy slots, the mine head and its burrows with
        // stage 3; the throne + the heart's place above it last.
        Anchors a = layout.anchors();
        h.m_246336_(a.sealCells.size() == 12
                        && stages(layout, a.sealCells).equals(Set.of(1)),
                "Stage 1 should have 12 seal cells");
        h.m_246336_(a.guardPosts.size() == 4
                        && stages(layout, a.guardPosts).equals(Set.of(1)),
                "Stage 1 should have 4 guard posts");
        h.m_246336_(a.lookout != null && stage(layout, a.lookout) == 1
                        && a.heartShrine != null && stage(layout, a.heartShrine) == 1,
                "Stage 1 should have the lookout and the shrine's heart");
        List<BlockPos> burrows1 = new ArrayList<>();
        List<BlockPos> burrows3 = new ArrayList<>();
        int gateHall = 0;
        // Burrows are split by the stage their cell falls in; any not in stage 1 are expected in
        // stage 3.
        for (Anchors.Burrow burrow : a.burrows) {
            (stage(layout, burrow.pos()) == 1 ? burrows1 : burrows3).add(burrow.pos());
            gateHall += burrow.gateHall() ? 1 : 0;
        }
        // The two gate-hall burrows must be the first two in the list, not just present.
        h.m_246336_(burrows1.size() == 10 && gateHall == 2
                        && a.burrows.get(0).gateHall() && a.burrows.get(1).gateHall(),
                "Stage 1 should have 10 burrows, the 2 gate-hall ones first: "
                        + burrows1.size() + ", " + gateHall);
        h.m_246336_(a.stashChests.size() == 2
                        && stages(layout, a.stashChests).equals(Set.of(1))
                        && a.graves.size() == 4
                        && stages(layout, a.graves).equals(Set.of(1)),
                "Stage 1 should have 2 stash chest cells and 4 graves");
        h.m_246336_(a.treasuryChests.size() == 8
                        && stages(layout, a.treasuryChests).equals(Set.of(2))
                        && a.hoard != null && stage(layout, a.hoard) == 2
                        && a.delivery != null && stage(layout, a.delivery) == 2,
                "Stage 2 should have 8 treasury chest cells, the hoard and the delivery spot");
        List<BlockPos> trophies = a.trophySlots.stream().map(Anchors.TrophySlot::pos).toList();
        h.m_246336_(trophies.size() == 6
                        && stages(layout, trophies).equals(Set.of(3))
                        && a.mineHead != null && stage(layout, a.mineHead) == 3
                        && burrows3.size() == 8
                        && stages(layout, burrows3).equals(Set.of(3)),
                "Stage 3 should have 6 trophy slots, the mine head and 8 more burrows");
        h.m_246336_(a.throneSeat != null && stage(layout, a.throneSeat) == 4
                        && a.heartThrone != null && stage(layout, a.heartThrone) == 4,
                "Stage 4 should have the throne seat and the heart's place above it");

        // The hearts' places, burrows, chests and light-giving blocks must be protected.
        LongSet safe = layout.protectedCells();
        // The two frame-local cells are fixed positions that must be protected along with the
        // hearts.
        List<BlockPos> mustBeSafe = new ArrayList<>(List.of(
                a.heartShrine, a.heartThrone, layout.frame.toWorld(-5, 3, 0), layout.frame.toWorld(5, 5, 0)));
        a.burrows.forEach(burrow -> mustBeSafe.add(burrow.pos()));
        mustBeSafe.addAll(a.stashChests);
        mustBeSafe.addAll(a.treasuryChests);
        for (int i = 0; i < layout.ops().size(); i++) {
            // Any op placing a block with light emission above 0 is a light source and must be
            // protected.
            if (layout.ops().state(i).m_60791_() > 0) {
                mustBeSafe.add(BlockPos.m_122022_(layout.ops().pos(i)));
            }
        }
        for (BlockPos pos : mustBeSafe) {
            h.m_246336_(safe.contains(pos.m_121878_()), "Not protected from zombies: " + pos);
        }
        // 2 stash plus 8 treasury chest cells give 10 treasury cells.
        h.m_246336_(layout.treasuryCells().size() == 10,
                "The stash and treasury chest cells are not all treasury cells");

        // The MINI has anchors of every kind.
        NestLayout mini = NestLayout.generate(NestTestKit.miniPlan(h));
        Anchors m = mini.anchors();
        h.m_246336_(m.sealCells.size() == 9 && m.guardPosts.size() == 4 && m.lookout != null
                        && m.burrows.size() == 4 && m.burrows.stream().filter(Anchors.Burrow::gateHall).count() == 2
                        && m.heartShrine != null && m.heartThrone != null
                        && m.stashChests.size() == 2 && m.treasuryChests.size() == 2
                        && m.hoard != null && m.delivery != null
                        && m.trophySlots.size() == 1 && m.graves.size() == 1
                        && m.greatHall != null && m.wagonYard != null
                        && m.trapSlots.size() == 1 && m.backDoor != null
                        && m.penCells.size() == 1 && m.throneSeat != null && m.mineHead != null,
                "The MINI lacks an anchor kind");
        // The MINI's stages increase, the heart's op falls in stage 1, and
        // every op stays inside the arena's stone.
        int[] miniEnd = mini.stageEnd();
        h.m_246336_(miniEnd[0] < miniEnd[1] && miniEnd[1] < miniEnd[2] && miniEnd[2] < miniEnd[3]
                        && mini.heartOp() > 0 && mini.heartOp() < miniEnd[0],
                "The MINI's stages are wrong: " + Arrays.toString(miniEnd) + "\n" + mini);
        for (int i = 0; i < mini.ops().size(); i++) {
            // Convert to arena-relative coordinates so the bounds below describe the arena's stone
            // block.
            BlockPos rel = BlockPos.m_122022_(mini.ops().pos(i))
                    .m_121996_(h.m_177449_(BlockPos.f_121853_));
            h.m_246336_(rel.m_123341_() >= 4 && rel.m_123341_() <= 14
                            && rel.m_123342_() >= 2 && rel.m_123342_() <= 8
                            && rel.m_123343_() >= 1 && rel.m_123343_() <= 14,
                    "A MINI op leaves the arena's stone: " + mini.ops().get(i) + " at " + rel);
        }

        h.m_177412_();
    }

    /** One day's work follows the swarm's points, 200 more days build the
     *  MINI within its population and mine caps, and a COLD nest never
     *  touches the world. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_sim", m_177042_ = 100)
    public static void virtualGrowthFollowsTheClock(GameTestHelper h) {
        setup(h);
        SZConfig.testRoles = true;
        NestTestKit.stoneSite(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        NestTestKit.forceTemp(n, NestTemp.COLD);
        // Clear the founded swarm so the points come only from the hand-set 2 zombies.
        n.virtual.clear();
        n.virtual.put("minecraft:zombie#normal", 2); // a hand-set swarm: 2 zombies
        long g = n.lastSim;
        // Rounds up to the next whole day and adds 1000 ticks: the result falls in daytime, so the
        // first advance runs a day's work without crossing a night.
        long d = (level.m_46468_() / 24000L + 1L) * 24000L + 1000L; // a daytime tick: no night

        n.lastDay = d / 24000L;
        n.founded = n.lastDay;
        n.stageDay = n.lastDay;
        SimEnv env = NestTestKit.quietEnv(h);

        // One day of the swarm: its points give floor(300 × points × work
        // speed) work, by the marks and in working ops.
        NestSim.advance(n, env.at(g + 24000L, d + 24000L));
        double points = NestSim.points(n, env);
        NestLayout miniLayout = NestManager.layout(n);
        int working = 0;
        // Count ops up to planned that the layout marks as work, to compare with the work total by
        // the marks.
        for (int i = 0; i < n.planned; i++) {
            working += miniLayout.isWork(i) ? 1 : 0;
        }
        // Worked example: 0.5 points × 300 × work speed 1.0 gives floor(150) = 150 work, and the
        // assertions allow ±1 by the marks and ±15% in counted working ops.
        double expectedWork = Math.floor(points * 300.0 * env.workSpeed());
        h.m_246336_(points == 0.5
                        && Math.abs(NestSim.workAt(n, n.planned) - expectedWork) <= 1
                        && n.planned > expectedWork + 10
                        && Math.abs(working - expectedWork) <= expectedWork * 0.15,
                "One day of " + points + " points should do " + expectedWork
                        + " work: planned " + n.planned + " ops, " + NestSim.workAt(n, n.planned)
                        + " work by the marks, " + working + " working ops");
        BlockPos first = NestTestKit.firstCarve(miniLayout);
        // A COLD nest stays virtual: the first carve cell must still be the original stone.
        h.m_246336_(level.m_8055_(first).m_60713_(Blocks.f_50069_),
                "A COLD nest changed the world: " + first);

        // 200 more days build the MINI to its last op.
        SimEnv full = SimEnv.of(level);
        long gt = g + 24000L;
        long dt = d + 24000L;
        // 40 steps of 120,000 ticks (5 days each) make 200 days, each step within the catch-up
        // limit.
        for (int i = 0; i < 40; i++) {
            gt += 120000L;
            dt += 120000L;
            NestSim.advance(n, full.at(gt, dt));
        }
        int total = NestManager.layout(n).stageEnd()[3];
        h.m_246336_(n.planned == total && n.stage == 4,
                "After 200 days the MINI should be built: " + n.planned + " of " + total
                        + ", stage " + n.stage + ", population " + NestSim.population(n, full));
        h.m_246336_(NestSim.population(n, full) <= NestSim.cap(n, full),
                "The population passed its cap: " + NestSim.population(n, full));
        // The mines stay within their caps.
        h.m_246336_(n.minesDone <= n.mines.size()
                        && n.mines.size() <= (int) SZConfig.NEST_MAX_MINE_SEGMENTS.get()
                        && n.mineCredits <= 210.0,
                "The mines passed their caps: " + n.minesDone + "/" + n.mines.size()
                        + ", " + n.mineCredits);

        // The grown MINI is ACTIVE with its heart bound for the throne.
        h.m_246336_(n.state == NestState.ACTIVE && n.marks.throne() != null
                        && n.marks.throne().equals(n.heart),
                "The grown MINI should be ACTIVE with its heart bound for the throne: "
                        + n.state + " " + n.heart);

        // 40 ticks later the nest pinned COLD has still placed nothing in the world.
        h.m_177306_(40L, () -> {
            // After 40 ticks the world is still unchanged and unit 0 has placed no blocks.
            h.m_246336_(level.m_8055_(first).m_60713_(Blocks.f_50069_)
                            && n.unitPlaced.length > 0 && n.unitPlaced[0] == 0,
                    "A nest pinned COLD was materialised");
            h.m_177412_();
        });
    }

    /** Setting the time back runs no nights, the next day after it runs one,
     *  a 1000-day jump runs only 30 nights and 30 days' work, a skipped night
     *  is one night and no work, and a day passing with the day-time held
     *  still digs a day's work and runs no night. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_sim_time")
    public static void simSurvivesTimeTricks(GameTestHelper h) {
        setup(h);
        SZConfig.testRoles = true;
        Nest n = new Nest(9001, NestTestKit.dataPlan(
                h.m_177449_(new BlockPos(7, 2, 7)), Direction.EAST, 24));
        // Stage ends far off, so the nest never runs out of ops.
        n.stageEnd = new int[]{1000000, 2000000, 3000000, 4000000};
        n.virtual.put("minecraft:zombie#miner:iron", 2);
        NestBank bank = new NestBank();
        SimEnv env = NestTestKit.quietEnv(h).withBanks(nest -> bank);

        long g = 5_000_000L;
        long day = 100L;
        n.lastSim = g;
        n.lastDay = day;
        n.founded = day;
        // Same game tick as lastSim, so this call only syncs the day-time and should do nothing.
        NestSim.advance(n, env.at(g, day * 24000L + 6000L)); // same tick

        // Time set back by 3 days: nothing runs and the nest's day follows
        // the clock.
        int nights = n.nights;
        int planned = n.planned;
        // Only the day-time moves back; the game time stays at g, so no elapsed time means no
        // nights and no work, and the nest's day follows the clock down.
        NestSim.advance(n, env.at(g, (day - 3) * 24000L + 6000L));
        h.m_246336_(n.nights == nights && n.lastDay == day - 3 && n.planned == planned,
                "Setting the time back ran nights: " + (n.nights - nights));

        // The next day after that runs one night.
        NestSim.advance(n, env.at(g, (day - 2) * 24000L + 6000L));
        h.m_246336_(n.nights == nights + 1,
                "The next day after the time was set back should be one night, not "
                        + (n.nights - nights));

        // A 1000-day jump runs only 30 nights and 30 days' work.
        nights = n.nights;
        // A jump of 1000 days (24,000,000 ticks) is far past any catch-up limit, so at most 30
        // nights and 30 days' work may run; expected work is 600 × work speed × 30.
        long jump = 24000000L; // 1000 days
        NestSim.advance(n, env.at(g + jump, (day - 2) * 24000L + 6000L + jump));
        h.m_246336_(n.nights - nights == 30,
                "A 1000-day jump should run 30 nights, not " + (n.nights - nights));
        int expected = (int) (600.0 * env.workSpeed() * 30.0);
        h.m_246336_(Math.abs(n.planned - planned - expected) <= 1,
                "A 1000-day jump should dig 30 days' worth (" + expected + "), not "
                        + (n.planned - planned));

        // Skipping the night is one night and no work.
        nights = n.nights;
        planned = n.planned;
        long gNow = g + jump;
        long dNow = (day - 2) * 24000L + 6000L + jump;
        // Truncating to the day and adding 18000 gives tonight's dusk; adding 12000 more reaches
        // the next morning, so the whole night is skipped with no game-time passing.
        long evening = dNow / 24000L * 24000L + 18000L; // tonight's dusk
        NestSim.advance(n, env.at(gNow, evening)); // up to dusk
        nights = n.nights;
        planned = n.planned;
        NestSim.advance(n, env.at(gNow, evening + 12000L)); // the next morning
        h.m_246336_(n.nights == nights + 1 && n.planned == planned,
                "A skipped night should be one night and no work: "
                        + (n.nights - nights) + " nights, " + (n.planned - planned) + " ops");

        // A day passing with the day-time held still digs a day's work and
        // runs no night.
        nights = n.nights;
        planned = n.planned;
        // The game time moves a full day while the day-time stays put, so no night boundary is
        // crossed but a day's work still runs.
        NestSim.advance(n, env.at(gNow + 24000L, evening + 12000L));
        long day1 = Math.round(600.0 * env.workSpeed());
        h.m_246336_(n.nights == nights && Math.abs(n.planned - planned - day1) <= 1,
                "A frozen day should dig " + day1 + " ops and run no night: "
                        + (n.planned - planned) + " ops, " + (n.nights - nights) + " nights");

        h.m_177412_();
    }

    /** Passing the heart op makes the nest ACTIVE with its heart in the
     *  shrine; stage 2 needs 8 residents and 3 days; reaching the end of
     *  stage 4 makes the heart's move to the throne pending. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_stages")
    public static void stagesNeedResidentsAndDays(GameTestHelper h) {
        setup(h);
        NestTestKit.stoneSite(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        NestTestKit.forceTemp(n, NestTemp.COLD);
        SimEnv env = NestTestKit.quietEnv(h);
        long g = level.m_46467_();
        long day0 = level.m_46468_() / 24000L;
        n.founded = day0;
        n.lastDay = day0;
        n.lastSim = g;

        // Plan up to the end of stage 1, past the heart op.
        n.planned = NestSim.stageEnd(n, 1);
        NestSim.onCrossedOps(n);
        h.m_246336_(n.state == NestState.ACTIVE && n.marks.shrine() != null
                        && n.marks.shrine().equals(n.heart) && !n.heartPlaced,
                "Passing the heart op should make the nest ACTIVE with its heart in the shrine: "
                        + n.state + " " + n.heart);

        // One day later with too few residents: still stage 1.
        NestSim.advance(n, env.at(g + 24000L, (day0 + 1) * 24000L + 1000L));
        // Only 4 residents after one day; stage 2 needs 8.
        h.m_246336_(n.stage == 1, "Stage 2 started with 4 residents");

        // More residents, but only 1 day since founding.
        n.virtual.addTo("minecraft:zombie#normal", 4);
        NestSim.advance(n, env.at(g + 24000L + 200, (day0 + 1) * 24000L + 1200L));
        h.m_246336_(n.stage == 1, "Stage 2 started 1 day after founding");

        // 3 days with 7 residents: still stage 1; with 8, stage 2 starts.
        n.virtual.addTo("minecraft:zombie#normal", -1);
        NestSim.advance(n, env.at(g + 3 * 24000L, (day0 + 3) * 24000L + 1000L));
        h.m_246336_(n.stage == 1, "Stage 2 started with 7 residents");
        n.virtual.addTo("minecraft:zombie#normal", 1);
        NestSim.advance(n, env.at(g + 3 * 24000L + 200, (day0 + 3) * 24000L + 1200L));
        // stageDay records the day stage 2 began.
        h.m_246336_(n.stage == 2 && n.stageDay == day0 + 3,
                "Stage 2 should start with 8 residents after 3 days: stage " + n.stage);
        // Reaching the end of stage 4 makes the heart's move from the shrine
        // to the throne pending.
        n.stage = 4;
        n.planned = NestSim.stageEnd(n, 4);
        NestSim.onCrossedOps(n);
        // The heart's move stays pending: heartFrom is the shrine, heart the throne, and nothing
        // is placed yet.
        h.m_246336_(n.marks.shrine().equals(n.heartFrom)
                        && n.marks.throne() != null && n.marks.throne().equals(n.heart)
                        && !n.heartPlaced,
                "The throne done should make the heart's move pending: from "
                        + n.heartFrom + " to " + n.heart);

        h.m_177412_();
    }

    // ── Materialisation ──────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_materialize", m_177042_ = 600)
    public static void materializesWithinTheBudget(GameTestHelper h) {
        setup(h);
        // The body is deferred until the test area is loaded, so the site, the nest and the tick
        // hooks all see a populated arena.
        whenLoaded(h, () -> {
            NestTestKit.stoneSite(h);
            ServerLevel level = h.m_177100_();

            // The budget is set before the nest is founded and must match the 16 asserted later,
            // or a tick that legally changes more blocks would fail the check.
            SZConfig.testNestMaterializeOps = 16;
            Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
            // Planning through stage 4 puts the throne in the layout, which is where the final
            // heart check expects the heart to stand.
            NestTestKit.plannedTo(n, 4);

            NestLayout layout = NestManager.layout(n);
            int units = layout.units().size();
            int[] worst = {0};
            // The counter is sampled once here, so the first tick's delta covers only changes made
            // after this point.
            long[] last = {NestAccess.changes};
            List<ItemEntity> items = new ArrayList<>();

            BoundingBox arena = NestTestKit.arena(h);
            NestTestKit.clearItems(h);

            // Every tick: record the most blocks changed in one tick, and
            // collect (and remove) the items dropped around the claim.
            h.m_177423_(() -> {
                // This is the delta since the previous tick. For example, a counter of 40 read
                // after 28 gives 12 blocks for that tick, well under the budget of 16.
                worst[0] = Math.max(worst[0], (int) (NestAccess.changes - last[0]));
                last[0] = NestAccess.changes;
                level.m_45976_(ItemEntity.class,
                        AABB.m_82321_(n.claim()).m_82400_(1.0)).forEach(item -> {
                    items.add(item);
                    // Each item is discarded as soon as it is recorded, so the next tick cannot
                    // collect it again and count it twice.
                    item.m_146870_();
                });
            });

            // The wait ends only when every unit reports state 2, no heart move is pending and the
            // heart is placed.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(NestTestKit.allUnits(n, 0, units, (byte) 2)
                                && n.heartFrom == null && n.heartPlaced,
                            "The MINI is not built yet: " + Arrays.toString(n.unitPlaced)))
                    .m_177562_(() -> {
                        h.m_246336_(worst[0] <= 16,
                                "A tick changed " + worst[0] + " blocks with a budget of 16");
                        for (int i = 0; i < layout.ops().size(); i++) {
                            Op op = layout.ops().get(i);
                            BlockState world = level.m_8055_(op.blockPos());
                            switch (op.kindId()) {
                                // A carve passes if the cell is air or anything other than stone.
                                // Water or gravel handled by the routine would not count as a
                                // leftover.
                                case 0 -> h.m_246336_(world.m_60795_()
                                                || !world.m_60713_(Blocks.f_50069_),
                                        "A carve is still stone: " + op);
                                // Kind 1 ops are not checked against the world at all.
                                case 1 -> { }
                                // Ops flagged special 1 are exempt from matching the world block;
                                // every other op must show its block.
                                default -> h.m_246336_(op.special() == 1
                                                || world.m_60713_(op.state().m_60734_()),
                                        "The world does not show op " + i + " "
                                                + op + ": " + world);
                            }
                        }
                        // Exactly one active heart in the arena also rules out a stale heart left
                        // at an earlier position.
                        h.m_246336_(NestTestKit.activeHearts(level, arena) == 1
                                        && OpSafety.isHeartOf(level, n.heart,
                                        level.m_8055_(n.heart), n.id),
                                "The built MINI should have exactly one heart, above the throne");

                        List<String> dropped = new ArrayList<>();
                        for (ItemEntity item : items) {
                            Block block = Block.m_49814_(
                                    item.m_32055_().m_41720_());
                            // Ours if the routine places it and still stands.
                            boolean ours = false;
                            boolean allStand = true;
                            for (int i = 0; i < layout.ops().size(); i++) {
                                // Only non-carve ops whose block matches the dropped item are
                                // considered, so an item counts as placed by the routine only if
                                // it has such an op.
                                if (layout.ops().kindId(i) != 0
                                        && layout.ops().state(i).m_60713_(block)) {
                                    ours = true;
                                    // The item is excused only if every op placing that block
                                    // still stands, so one broken placement is enough to report
                                    // the drop.
                                    allStand &= level.m_8055_(BlockPos.m_122022_(
                                            layout.ops().pos(i))).m_60713_(block);
                                }
                            }
                            if (!ours || !allStand) {
                                // The drop position is reported relative to the test origin so it
                                // reads in the same coordinates as the structure.
                                dropped.add(item.m_32055_() + " at "
                                        + item.m_20183_().m_121996_(
                                        h.m_177449_(BlockPos.f_121853_)).m_123344_());
                            }
                        }
                        h.m_246336_(dropped.isEmpty(),
                                "Materialising dropped items: " + dropped);

                        // "Revisits do nothing": a replay against the built
                        // state writes nothing at all.
                        Arrays.fill(n.unitPlaced, 0);
                        Arrays.fill(n.unitState, (byte) 0);
                        // Clearing the progress arrays forces a full replay against the finished
                        // world. Since every block already matches, the flush must write nothing
                        // and mark every unit done again.
                        int changed = NestMaterializer.flush(level, n, true);
                        h.m_246336_(changed == 0
                                        && NestTestKit.allUnits(n, 0, units, (byte) 2),
                                "Replaying a built MINI changed "
                                        + changed + " blocks: "
                                        + Arrays.toString(n.unitState));
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_player_build", m_177042_ = 400)
    public static void nestLeavesPlayerBlocksAlone(GameTestHelper h) {
        setup(h);
        NestTestKit.stoneSite(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        // The nest is held cold so nothing is built while the player's blocks are placed.
        NestTestKit.forceTemp(n, NestTemp.COLD);

        // The player builds into the site before the MINI stirs: a chest with
        // a diamond (inside the hall, so the hall must stand around it), a
        // torch on the hall floor (claimed air), planks inside the crypt.
        BlockPos chest = NestTestKit.mini(h, 4, 1, 2);
        BlockPos planks = NestTestKit.mini(h, -2, 1, 6);
        BlockPos torch = NestTestKit.mini(h, 2, 0, 4);
        // Flag 3 sends a block update and syncs to clients, so the nest sees the blocks exactly as
        // a player placement would leave them.
        level.m_7731_(chest, Blocks.f_50087_.m_49966_(), 3);
        if (level.m_7702_(chest) instanceof ChestBlockEntity box) {
            box.m_6836_(0, new ItemStack(Items.f_42415_));
        }
        level.m_7731_(planks, Blocks.f_50705_.m_49966_(), 3);
        level.m_7731_(torch, Blocks.f_50081_.m_49966_(), 3);

        NestTestKit.plannedTo(n, 1);
        NestTestKit.forceTemp(n, NestTemp.WARM);
        NestLayout layout = NestManager.layout(n);
        int stage1 = 0;
        // This count of units marked stage 1 assumes they sit at the head of the unit list.
        while (stage1 < layout.units().size() && layout.units().get(stage1).stage() == 1) {
            stage1++;
        }
        int hall = layout.roomUnit(RoomType.GATE_HALL);
        int gate = layout.roomUnit(RoomType.GATE);
        int crypt = layout.roomUnit(RoomType.CRYPT);
        int units = stage1;
        h.m_177425_()
                .m_177552_(() -> h.m_246336_(NestTestKit.allUnits(n, 0, units, (byte) 2, (byte) 3),
                        "Stage 1 is still being built"))
                .m_177562_(() -> {
                    h.m_246336_(level.m_8055_(chest).m_60713_(Blocks.f_50087_)
                                    && level.m_7702_(chest) instanceof ChestBlockEntity box
                                    && box.m_8020_(0).m_150930_(Items.f_42415_),
                            "The player's chest (or its diamond) is gone");
                    h.m_246336_(level.m_8055_(planks).m_60713_(Blocks.f_50705_)
                                    && level.m_8055_(torch).m_60713_(Blocks.f_50081_),
                            "The player's planks or torch are gone");
                    // Hall and gate stood around the chest and the torch...
                    h.m_246336_(n.unitState[crypt] == 3
                                    && n.unitState[hall] == 2
                                    && n.unitState[gate] == 2
                                    && n.unitSkips[hall] >= 2
                                    && n.heartPlaced,
                            "The crypt should be BLOCKED, the hall built around the planks "
                                    + "and the torch: " + Arrays.toString(n.unitState));
                    // ...and stage 1 still completes around the player's build.
                    n.virtual.addTo("minecraft:zombie#normal", 4);
                    n.founded -= 3L;
                    NestSim.advance(n, NestTestKit.quietEnv(h)
                            .at(level.m_46467_() + 2400L, level.m_46468_()));
                    h.m_246336_(n.stage == 2, "Stage 1 did not complete around the player's build: stage "
                            + n.stage);
                })
                .m_177543_();
    }

    // ── Technical soundness ──────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_water", m_177042_ = 400)
    public static void nestNeverDigsIntoWater(GameTestHelper h) {
        setup(h);
        NestTestKit.stoneSite(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        // The nest is held cold while the water is placed so that no carving starts before the
        // source exists.
        NestTestKit.forceTemp(n, NestTemp.COLD);

        // A water source right above a block of the hall's ceiling that would
        // otherwise be carved.
        BlockPos water = NestTestKit.mini(h, 0, 4, 5);
        BlockPos ceiling = NestTestKit.mini(h, 0, 3, 5);
        level.m_7731_(water, Blocks.f_49990_.m_49966_(), 3);
        BoundingBox around = NestTestKit.arena(h).m_191961_(2);
        // The count is taken over the arena widened by 2, so water that spreads just past the site
        // still shows up.
        int before = countWater(level, around);

        NestTestKit.plannedTo(n, 1);
        NestTestKit.forceTemp(n, NestTemp.WARM);
        int hall = NestManager.layout(n).roomUnit(RoomType.GATE_HALL);
        h.m_177425_()
                .m_177552_(() -> h.m_246336_(n.unitState[hall] == 2
                                || n.unitState[hall] == 3,
                        "The hall is not built yet"))
                .m_177544_(100) // give water a run at the ceiling
                .m_177562_(() -> {
                    h.m_246336_(level.m_8055_(ceiling).m_60713_(Blocks.f_50069_)
                                    && n.unitHazards[hall] >= 1,
                            "The carve under the water was not skipped as a hazard: "
                                    + level.m_8055_(ceiling) + ", hazards " + n.unitHazards[hall]);
                    int after = countWater(level, around);
                    // The check requires exactly one water block before and after, so the single
                    // source placed above must neither spread nor disappear.
                    h.m_246336_(before == 1 && after == before,
                            "Water spread: " + before + " -> " + after + " water blocks");
                })
                .m_177543_();
    }

    private static int countWater(ServerLevel level, BoundingBox box) {
        int count = 0;
        for (BlockPos pos : BlockPos.m_121976_(box.m_162395_(), box.m_162396_(), box.m_162398_(),
                box.m_162399_(), box.m_162400_(), box.m_162401_())) {
            // The check is by fluid tag, so flowing water counts as well as source blocks.
            if (level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) {
                count++;
            }
        }
        return count;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_gravel_cave", m_177042_ = 400)
    public static void nestShoresGravelAndSealsCaves(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            NestTestKit.stoneSite(h);
            ServerLevel level = h.m_177100_();
            Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
            NestTestKit.forceTemp(n, NestTemp.COLD);

            // Gravel over the ceiling and inside the hall: the gravel overhead
            // must be shored up, the gravel inside dug out. A cave mouth with
            // an air pocket behind it: the mouth gets sealed.
            BlockPos gravel = NestTestKit.mini(h, 1, 4, 6);
            BlockPos mouth = NestTestKit.mini(h, -4, 1, 3);
            BlockPos pocket = NestTestKit.mini(h, -5, 1, 3);
            BlockPos vein = NestTestKit.mini(h, -2, 2, 7);
            level.m_7731_(gravel, Blocks.f_49994_.m_49966_(), 3);
            level.m_7731_(vein, Blocks.f_49994_.m_49966_(), 3);
            // Placing air at the mouth and behind it creates a cave opening into the hall, with a
            // pocket behind it.
            level.m_7731_(mouth, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(pocket, Blocks.f_50016_.m_49966_(), 3);

            NestTestKit.plannedTo(n, 1);
            NestTestKit.forceTemp(n, NestTemp.WARM);
            NestLayout layout = NestManager.layout(n);
            int hall = layout.roomUnit(RoomType.GATE_HALL);

            boolean[] fell = {false};
            BoundingBox arena = NestTestKit.arena(h);
            // The flag only ever turns on. A falling block seen in any tick fails the test, even
            // if it has landed by the end.
            h.m_177423_(() -> fell[0] |= !level.m_45976_(FallingBlockEntity.class,
                    AABB.m_82321_(arena).m_82400_(4.0)).isEmpty());

            // The wait ends on the hall's state alone, so a failing check below means the hall
            // finished while the earlier condition still held.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(n.unitState[hall] == 2,
                            "The hall is not built yet: " + n.unitState[hall]))
                    .m_177562_(() -> {
                        h.m_277053_(fell[0], "Gravel fell into the hall");
                        h.m_246336_(level.m_8055_(gravel).m_60713_(Blocks.f_50652_),
                                "The gravel over the ceiling was not shored up: "
                                        + level.m_8055_(gravel));
                        h.m_246336_(level.m_8055_(vein).m_60795_()
                                        && n.unitHazards[hall] == 0,
                                "The gravel inside the hall was not dug out from the top: "
                                        + level.m_8055_(vein) + ", hazards "
                                        + n.unitHazards[hall]);
                        h.m_246336_(level.m_8055_(mouth).m_60713_(Blocks.f_50652_),
                                "The cave's mouth was not sealed: " + level.m_8055_(mouth));
                        // Flood the air from outside the gate: it must reach the
                        // hall, but not the pocket.
                        LongOpenHashSet seen = new LongOpenHashSet();
                        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
                        // The fill is bounded by the arena widened by 1, so it cannot wander into
                        // open terrain beyond the site.
                        BoundingBox fillBox = arena.m_191961_(1);
                        queue.add(layout.anchors().gateOutside);
                        seen.add(layout.anchors().gateOutside.m_121878_());
                        while (!queue.isEmpty()) {
                            BlockPos p = queue.poll();
                            for (Direction d : Direction.values()) {
                                BlockPos next = p.m_121945_(d);
                                if (fillBox.m_71051_(next)
                                        && level.m_8055_(next).m_60795_()
                                        && seen.add(next.m_121878_())) {
                                    queue.add(next);
                                }
                            }
                        }
                        h.m_246336_(seen.contains(NestTestKit.mini(h, 0, 0, 5).m_121878_()),
                                "The flood fill never got into the hall (" + seen.size() + " cells)");
                        // If the pocket is reachable from outside the gate, the sealed mouth did
                        // not actually close the cave.
                        h.m_277053_(seen.contains(pocket.m_121878_()),
                                "The air pocket is still open to the hall");
                    })
                    .m_177543_();
        });
    }

    // ── Visibility ───────────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_watched", m_177042_ = 600)
    public static void nothingAppearsNextToAPlayer(GameTestHelper h) {
        setup(h);
        NestTestKit.stoneSite(h);
        ServerLevel level = h.m_177100_();
        // A small watch radius makes the player at 9, 7 cover the hall, while the other stage 1
        // units stay outside that radius.
        SZConfig.testNestWatchRadius = 2.5;
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        NestTestKit.forceTemp(n, NestTemp.COLD);

        NestTestKit.plannedTo(n, 1);
        NestLayout layout = NestManager.layout(n);
        int hall = layout.roomUnit(RoomType.GATE_HALL);
        List<Integer> others = new ArrayList<>();
        for (BuildUnit u : layout.units()) {
            if (u.stage() == 1 && u.index() != hall) {
                others.add(u.index());
            }
        }

        ServerPlayer player = NestTestKit.player(h, 9, 7);
        // Stop forcing the temperature: let it warm, build the rest of the
        // stage, and require that the hall did not materialise next to the
        // player.
        SZConfig.testNestForceTemp.remove(Integer.valueOf(n.id));

        h.m_177425_()
                .m_177552_(() -> h.m_246336_(n.temp == NestTemp.HOT
                                && others.stream().allMatch(
                                        unit -> n.unitState[unit] == 2),
                        "The other units are not built yet: "
                                + Arrays.toString(n.unitState) + " " + n.temp))
                .m_177562_(() -> {
                    h.m_246336_(n.unitPlaced[hall] == 0
                                    && level.m_8055_(NestTestKit.mini(h, 0, 1, 5))
                                    .m_60713_(Blocks.f_50069_),
                            "The hall materialised next to the player: " + n.unitPlaced[hall]);
                    // Removing the player ends the watch, and the next wait then requires the hall
                    // to be built.
                    player.m_284548_().m_143261_(player,
                            Entity.RemovalReason.DISCARDED);
                })
                .m_177552_(() -> h.m_246336_(n.unitState[hall] == 2,
                        "The hall did not materialise after the player left"))
                .m_177543_();
    }

    // ── The heart ────────────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_heart_move", m_177042_ = 400)
    public static void heartMovesWithoutAbandoning(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestTestKit.foundMini(h, 3);
        BlockPos shrine = n.marks.shrine();
        BlockPos throne = n.marks.throne();
        h.m_246336_(n.state == NestState.ACTIVE && n.heartPlaced
                        && OpSafety.isHeartOf(level, shrine, level.m_8055_(shrine), n.id),
                "The MINI built through stage 3 should have its heart in the shrine");

        BoundingBox arena = NestTestKit.arena(h);
        // The maximum starts at 1 because the shrine heart is already lit before any tick is
        // sampled.
        int[] most = {1};
        h.m_177423_(() -> most[0] = Math.max(most[0], NestTestKit.activeHearts(level, arena)));

        // Planning through stage 4 makes the move from the shrine to the
        // throne pending.
        NestTestKit.plannedTo(n, 4);
        // The pending move is checked synchronously, right after planning and before any tick has
        // run.
        h.m_246336_(shrine.equals(n.heartFrom) && throne.equals(n.heart),
                "The throne done should make the move pending");

        h.m_177425_()
                .m_177552_(() -> h.m_246336_(n.heartFrom == null && n.heartPlaced,
                        "The heart has not moved yet"))
                .m_177562_(() -> {
                    h.m_246336_(OpSafety.isHeartOf(level, throne, level.m_8055_(throne), n.id)
                                    && level.m_8055_(shrine).m_60795_()
                                    && n.state == NestState.ACTIVE
                                    && throne.equals(n.heart),
                            "The heart should stand above the throne, the shrine's pedestal bare");
                    // Never two lit hearts in the arena at once.
                    h.m_246336_(most[0] == 1, "There were " + most[0] + " lit hearts at once");

                    // A heart removed without being broken abandons nothing at
                    // once; only validation, finding it gone, may abandon.
                    if (level.m_7702_(throne)
                            instanceof NestHeartBlockEntity be) {
                        // The block entity's nest id is cleared before the block is removed, so
                        // the removal is not treated as breaking this nest's heart.
                        be.setNestId(0);
                    }
                    // The heart must survive this removal; only the explicit validation afterwards
                    // may abandon the nest.
                    level.m_7731_(throne, Blocks.f_50016_.m_49966_(), 3);
                    h.m_246336_(n.state == NestState.ACTIVE,
                            "Removing the heart without breaking it abandoned the nest at once");
                    NestManager.validateHeart(level, n);
                    h.m_246336_(n.state == NestState.ABANDONED
                                    && n.cause == AbandonCause.MISSING,
                            "Validation should abandon a nest whose heart is missing: "
                                    + n.state + " " + n.cause);
                })
                .m_177543_();
    }

    // ── Gate behaviour ───────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_gate_silent", m_177042_ = 600)
    public static void gateSealsSilentlyByDay(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.foundMini(h, 1);
            // Start without loose items, so only drops from the gate count.
            NestTestKit.clearItems(h);

            NestLayout layout = NestManager.layout(n);
            List<BlockPos> cells = layout.anchors().sealCells;
            Villager villager = h.m_177168_(EntityType.f_20492_, 5, 2, 7);
            // The villager's AI is disabled so it stays in the gate cells and the seal has to work
            // around it.
            villager.m_21557_(true); // no AI stepping out while we watch
            BlockPos feet = NestTestKit.mini(h, 0, 0, 1);
            // The villager occupies two cells, feet and head, which the seal must leave as air.
            BlockPos head = NestTestKit.mini(h, 0, 1, 1);
            // The player's own placements at the gate: obsidian above and
            // cobblestone inside the frame; opening the gate must leave both.
            BlockPos top = NestTestKit.mini(h, -1, 2, 1);
            BlockPos side = NestTestKit.mini(h, 1, 0, 1);
            // Jump to noon of the next day.
            long day = level.m_46468_() / 24000L + 1L;
            level.m_8615_(day * 24000L + 6000L);

            BlockState seal = Blocks.f_50652_.m_49966_();
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(cells.stream()
                                    .filter(c -> !c.equals(feet) && !c.equals(head))
                                    .allMatch(c -> level.m_8055_(c) == seal),
                            "The gate is not sealed by day"))
                    .m_177562_(() -> {
                        h.m_246336_(level.m_8055_(feet).m_60795_()
                                        && level.m_8055_(head).m_60795_()
                                        && villager.m_6084_(),
                                "The seal went into the villager's cells");
                        level.m_7731_(top, Blocks.f_50080_.m_49966_(), 3);
                        // The obsidian is placed into a gate cell while the gate is still sealed,
                        // so opening it must leave a block it never placed.
                        level.m_8615_(day * 24000L + 18000L);
                    })
                    .m_177552_(() -> h.m_246336_(cells.stream()
                                    .filter(c -> !c.equals(top))
                                    .allMatch(c -> level.m_8055_(c).m_60795_()),
                            "The gate is not open at night"))
                    .m_177562_(() -> {
                        h.m_246336_(level.m_8055_(top).m_60713_(Blocks.f_50080_),
                                "Opening the gate removed the player's obsidian");
                        h.m_246336_(level.m_45976_(ItemEntity.class,
                                        AABB.m_82321_(NestTestKit.arena(h)).m_82400_(4.0)).isEmpty(),
                                "Opening the gate dropped items");
                        villager.m_146870_();
                        // The side cell is filled by the player with the same state as the seal,
                        // which the next opening must not take as its own.
                        level.m_7731_(side, seal, 3);
                        // Each later jump is 12000 ticks past the last: the next day's noon at
                        // 30000, then its midnight at 42000.
                        level.m_8615_(day * 24000L + 30000L); // next day
                    })
                    .m_177552_(() -> h.m_246336_(cells.stream()
                                    .filter(c -> !c.equals(top))
                                    .allMatch(c -> level.m_8055_(c) == seal),
                            "The gate is not sealed the next day"))
                    .m_177562_(() -> level.m_8615_(day * 24000L + 42000L)) // next night
                    .m_177552_(() -> h.m_246336_(cells.stream()
                                    .filter(c -> !c.equals(top) && !c.equals(side))
                                    .allMatch(c -> level.m_8055_(c).m_60795_()),
                            "The gate is not open the next night"))
                    .m_177562_(() -> h.m_246336_(level.m_8055_(side) == seal
                                    && level.m_8055_(top).m_60713_(Blocks.f_50080_),
                            "Opening the gate took the player's cobblestone: "
                                    + level.m_8055_(side)))
                    .m_177543_();
        });
    }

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

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_blocked_rooms")
    public static void blockedRoomsRaiseNoGravesAndNoKeeper(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        Nest nest = NestManager.found(level, NestTestKit.miniPlan(helper), FoundReason.TEST);
        NestTestKit.forceTemp(nest, NestTemp.COLD);
        NestTestKit.plannedTo(nest, 2);
        NestLayout layout = NestManager.layout(nest);
        int crypt = layout.roomUnit(RoomType.CRYPT);
        int treasury = layout.roomUnit(RoomType.TREASURY);

        SimEnv base = SimEnv.of(level);
        // This copies the level's environment with a few fields pinned, so the daily simulation
        // step runs under fixed settings instead of the world's.
        SimEnv env = new SimEnv(base.gameTime(), base.dayTime(), base.growthSpeed(), base.workSpeed(),
                base.populationMultiplier(), base.maxResidents(), base.griefing(),
                false, base.roles(), 0, 2, true, 0, base.screamerMinDay(),
                base.maxMineSegments(), base.difficulty(), base.diamonds(), base.banks(), base.dissolve());
        long now = level.m_46467_();
        // 24_006_000 / 24_000 is 1000.25, which long division cuts to day 1000. Advancing to
        // dayStart + 24_000 then crosses exactly one day boundary (day 1001), and the second
        // advance crosses one more (day 1002).
        long dayStart = 24_006_000L;
        nest.lastSim = now;
        nest.lastDay = dayStart / 24_000L;
        // 3 = blocked
        nest.unitState[crypt] = 3;
        nest.unitState[treasury] = 3;
        // The count is taken after the units are forced, so any difference comes only from the
        // advances below.
        int before = nest.virtualTotal();

        NestSim.advance(nest, env.at(now, dayStart + 24_000L));
        helper.m_246336_(nest.virtualTotal() == before,
            "A BLOCKED crypt raised graves, or a BLOCKED treasury got a keeper: " + nest.virtual);

        // 2 = built
        nest.unitState[crypt] = 2;
        nest.unitState[treasury] = 2;
        NestSim.advance(nest, env.at(now, dayStart + 2 * 24_000L));
        // Once both rooms are built, one day adds exactly two virtual residents: one grave raised
        // by the crypt and the keeper, keyed "zenrovel:brute#keeper".
        helper.m_246336_(nest.virtualTotal() == before + 2
            && nest.virtual.getInt("zenrovel:brute#keeper") == 1,
            "With the rooms built one grave and the keeper should come: " + nest.virtual);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_once", m_177042_ = 300)
    public static void aTakenStatueHeadStaysTaken(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
        int heads = 0;
        // Every block op in a full layout that places this head block must carry flag 128. That
        // flag is what lets a replay skip a head the player has taken.
        for (int i = 0; i < full.ops().size(); i++) {
            if (full.ops().state(i).m_60713_(Blocks.f_50314_)) {
                heads++;
                helper.m_246336_(full.ops().get(i).has(128),
                    "A statue's head would be put back: " + full.ops().get(i));
            }
        }
        // The count must reach at least 2, or the flag check above would pass with no statues at
        // all.
        helper.m_246336_(heads >= 2, "The statues have no heads");

        Nest nest = NestTestKit.foundMini(helper, 1);
        BlockPos head = NestTestKit.mini(helper, 2, 3, 0);
        helper.m_246336_(level.m_8055_(head).m_60713_(Blocks.f_50314_),
            "The MINI's pillar has no head: " + level.m_8055_(head));
        level.m_7731_(head, Blocks.f_50016_.m_49966_(), 3); // take the head

        // Resetting every unit makes the flush replay the whole layout, head op included.
        nest.resetUnits(nest.unitPlaced.length); // replay the nest from the start
        int changed = NestMaterializer.flush(level, nest, true);
        // The head must stay air, and the replay must change no block at all. A changed count
        // above zero means the replay still rewrote blocks that were already in place.
        helper.m_246336_(level.m_8055_(head).m_60795_() && changed == 0,
            "The replay put the taken head back (" + changed + " blocks changed)");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_orphan_heart")
    public static void aHeartWithoutItsNestGoesOut(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        Nest nest = NestManager.found(level,
            NestTestKit.dataPlan(helper.m_177449_(new BlockPos(2, 2, 7)), Direction.EAST, 24), FoundReason.TEST);
        nest.state = NestState.ACTIVE;
        BlockPos alive = helper.m_177449_(new BlockPos(7, 2, 7));
        // This heart carries the nest's id but not the nest's recorded heart position. It must go
        // out just like the orphan, whose id 987654 belongs to no nest.
        BlockPos copy = helper.m_177449_(new BlockPos(9, 2, 7));
        BlockPos orphan = helper.m_177449_(new BlockPos(11, 2, 7));
        nest.heart = alive;
        nest.heartPlaced = true;
        NestTestKit.placeHeart(helper, alive, nest.id, true);
        NestTestKit.placeHeart(helper, copy, nest.id, true);
        NestTestKit.placeHeart(helper, orphan, 987654, true);

        for (BlockPos pos : List.of(alive, copy, orphan)) {
            BlockState state = level.m_8055_(pos);
            helper.m_246336_(state.m_60823_(), "A lit heart does not tick");
            // Each heart gets one random tick directly, so the result does not wait on the world's
            // random ticking.
            state.m_222972_(level, pos, level.m_213780_());
        }
        helper.m_246336_(level.m_8055_(alive).m_61143_(NestHeartBlock.ACTIVE), "The living nest's heart went out");
        helper.m_277053_(level.m_8055_(copy).m_61143_(NestHeartBlock.ACTIVE)
                || level.m_8055_(orphan).m_61143_(NestHeartBlock.ACTIVE),
            "A heart with no living nest stays lit");
        // Putting out a stray heart must leave the living nest ACTIVE.
        helper.m_246336_(nest.state == NestState.ACTIVE, "Putting out a stray heart abandoned the nest");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_bad_data", m_177042_ = 200)
    public static void damagedDataNeverCrashes(GameTestHelper helper) {
        setup(helper);
        NestTestKit.stoneSite(helper);
        ServerLevel level = helper.m_177100_();
        Nest nest = NestManager.found(level, NestTestKit.miniPlan(helper), FoundReason.TEST);
        NestTestKit.forceTemp(nest, NestTemp.COLD);
        NestTestKit.plannedTo(nest, 1);

        CompoundTag tag = nest.save();
        // Each field here is damaged on purpose: negative placed counts, unit states outside 0..3,
        // an unknown state name, a NaN mine credit, a zero-length mine and a MinesDone larger than
        // the number of mines.
        tag.m_128385_("UnitPlaced", new int[] { -5, -1, 3 });
        tag.m_128382_("UnitState", new byte[] { 7, -2, 1 });
        tag.m_128359_("State", "hibernating");
        tag.m_128347_("MineCredits", Double.NaN);
        ListTag mines = new ListTag();
        CompoundTag seg = new MineSegment(NestTestKit.mini(helper, 5, 0, 5), Direction.EAST, 6, -2).save();
        seg.m_128344_("Len", (byte) 0);
        seg.m_128344_("Dy", (byte) 0);
        mines.add(seg);
        tag.m_128365_("Mines", mines);
        tag.m_128405_("MinesDone", 5);

        Nest loaded = Nest.load(tag);
        helper.m_246336_(loaded.state == NestState.ACTIVE && loaded.heart != null,
            "An unknown state of a nest with a heart should load ACTIVE: " + loaded.state);
        // Loading must clamp each damaged value. Placed counts become non-negative, Len 0 becomes
        // 1, MinesDone 5 becomes 1 (there is one mine), and NaN credits become a number.
        helper.m_246336_(Arrays.stream(loaded.unitPlaced).allMatch(p -> p >= 0)
                && loaded.mines.get(0).len() == 1 && loaded.minesDone == 1 && !Double.isNaN(loaded.mineCredits),
            "Damaged counters were not clamped: "
                + Arrays.toString(loaded.unitPlaced) + " " + loaded.mines);
        for (byte state : loaded.unitState) {
            helper.m_246336_(state >= 0 && state <= 3,
                "A unit state is out of range: " + state);
        }
        // This flush returns nothing to check. The test fails only if the flush throws on the
        // clamped data.
        NestMaterializer.flush(level, loaded, true); // no crash on the bad data
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_async_layout", m_177042_ = 200)
    public static void layoutsAreMadeOffTheServerThread(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        Nest nest = NestManager.found(level, NestTestKit.miniPlan(helper), FoundReason.TEST);
        NestTestKit.forceTemp(nest, NestTemp.COLD);

        // The layout is built inline once here, so the background result can be compared against
        // it.
        NestLayout made = NestManager.layout(nest); // generated inline this time
        // The cache must hold at least nestMaxNests() + 4 layouts. With less room, live nests
        // would evict each other.
        helper.m_246336_(LayoutCache.max() >= SZConfig.nestMaxNests() + 4,
            "The cache has no room for every nest: " + LayoutCache.max());
        // After eviction, a null from layoutIfReady shows the call queued the work instead of
        // building the layout on the calling thread.
        LayoutCache.evict(nest.id);
        helper.m_246336_(NestManager.layoutIfReady(nest) == null,
            "The tick's layout was made on the server thread");

        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(NestManager.layoutIfReady(nest) != null,
                "The layout was never made"))
            .m_177562_(() -> helper.m_246336_(NestManager.layoutIfReady(nest).ops().sameAs(made.ops()),
                "The background layout differs"))
            .m_177543_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_bedtime", m_177042_ = 500)
    public static void residentsGoToBedAtDawn(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            NestBank bank = NestManager.bank(level, nest);
            for (int i = 0; i < 3; i++) {
                // The three residents stand on different cells (8,6), (9,7) and (10,8). They all
                // carry the same item and job, so the sleeper check below can expect FORAGER.
                NestTestKit.resident(helper, nest, 8 + i, 6 + i, Items.f_42385_, Job.FORAGER);
            }
            helper.m_246336_(NestTestKit.live(helper, nest).size() == 3 && bank.sleepers.isEmpty(),
                "Three residents should be up at 18000");

            NestLayout layout = NestManager.layout(nest);
            // Jumping to 22000 is the dawn trigger. Everyone must be banked as a sleeper within
            // 400 ticks.
            NestTestKit.time(helper, 22_000L);
            long start = level.m_46467_();
            helper.m_177361_(() -> {
                helper.m_246336_(NestTestKit.live(helper, nest).isEmpty() && bank.sleepers.size() == 3,
                    "Not everybody is in bed: " + NestTestKit.live(helper, nest).size()
                        + " up, " + bank.sleepers.size() + " asleep" + NestTestKit.describe(helper, nest));
                helper.m_246336_(level.m_46467_() - start <= 400,
                    "Going to bed took " + (level.m_46467_() - start) + " ticks");
                for (NestBank.Sleeper s : bank.sleepers) {
                    helper.m_246336_(s.burrow >= 0 && s.job == Job.FORAGER,
                        "A sleeper has no burrow: " + s.burrow);
                    // Each sleeper's burrow index must point at a burrow block whose OCCUPIED
                    // property is set.
                    BlockState burrow = level.m_8055_(layout.anchors().burrows.get(s.burrow).pos());
                    helper.m_246336_(burrow.m_60713_(ModBlocks.NEST_BURROW.get())
                            && burrow.m_61143_(NestBurrowBlock.OCCUPIED),
                        "Burrow " + s.burrow + " does not show its sleeper: " + burrow);
                }
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_dusk", m_177042_ = 120)
    public static void sleepersWakeAtDusk(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            NestTestKit.time(helper, 6_000L);
            // Burrow 2 is given twice, so two sleepers share one burrow and waking must handle
            // that.
            for (int burrow : new int[] { 2, 2, 3 }) {
                NestTestKit.sleeper(helper, nest, Items.f_42385_, Job.FORAGER, burrow);
            }
            NestBank bank = NestManager.bank(level, nest);
            helper.m_246336_(bank.sleepers.size() == 3 && NestTestKit.live(helper, nest).isEmpty(),
                "Three residents should be asleep");

            NestTestKit.time(helper, 13_000L);
            long start = level.m_46467_();
            Set<UUID> seen = new HashSet<>();
            List<Long> woke = new ArrayList<>();
            List<String> wrong = new ArrayList<>();
            helper.m_177423_(() -> {
                for (Mob mob : NestTestKit.live(helper, nest)) {
                    // Only the first sighting of each UUID counts, so woke records when each mob
                    // first appears.
                    if (seen.add(mob.m_20148_())) {
                        woke.add(level.m_46467_());
                        if (!mob.m_21023_(MobEffects.f_19597_)) {
                            wrong.add("a sleeper climbed out without being slowed");
                        }
                    }
                }
            });
            helper.m_177361_(() -> {
                helper.m_246336_(wrong.isEmpty(), String.join(", ", wrong));
                helper.m_246336_(woke.size() == 3 && bank.sleepers.isEmpty(),
                    "Only " + woke.size() + " of 3 woke at dusk");
                // woke.get(2) is the third and last waker. All three must be out within 60 ticks
                // of dusk.
                helper.m_246336_(woke.get(2) - start <= 60,
                    "Waking them took " + (woke.get(2) - start) + " ticks");
                // Consecutive wakes must be at least 10 ticks apart, so the sleepers come out one
                // at a time.
                for (int i = 1; i < woke.size(); i++) {
                    helper.m_246336_(woke.get(i) - woke.get(i - 1) >= 10,
                        "Two woke within 10 ticks: " + woke);
                }
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_quiet", m_177042_ = 60)
    public static void sneakingPastSleepersDoesNotWakeThem(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = NestTestKit.hotMini(helper, 2);
            NestTestKit.time(helper, 6_000L);
            NestTestKit.sleeper(helper, nest, Items.f_42385_, Job.FORAGER, 0);
            NestTestKit.sleeper(helper, nest, Items.f_42385_, Job.FORAGER, 3);
            NestBank bank = NestManager.bank(level, nest);

            // A sneaking player steps past both burrows.
            ServerPlayer sneaker = NestTestKit.watcher(helper, 6, 8);
            // The sneaking flag is set before the step event is posted, so the event sees a
            // sneaking player.
            sneaker.m_20260_(true);
            MinecraftForge.EVENT_BUS.post(new VanillaGameEvent(level, GameEvent.f_157785_,
                    sneaker.m_20182_(), GameEvent.Context.m_223717_(sneaker)));
            helper.m_177306_(20, () -> {
                // After 20 ticks, the sneaking step must have queued no wake and left both
                // sleepers banked.
                helper.m_246336_(bank.sleepers.size() == 2 && nest.wakeQueue.isEmpty(),
                    "A sneaking step woke a sleeper");

                // Now a step right here wakes the near sleeper and only that one.
                ServerPlayer walker = NestTestKit.watcher(helper, 12, 7);
                MinecraftForge.EVENT_BUS.post(new VanillaGameEvent(level, GameEvent.f_157785_,
                        walker.m_20182_(), GameEvent.Context.m_223717_(walker)));
                // The step at (12,7) is about 4 blocks from one burrow only. Exactly one wake must
                // be queued.
                helper.m_246336_(nest.wakeQueue.size() == 1,
                    "A step 4 blocks away should wake exactly one sleeper: " + nest.wakeQueue.size());
            });
            helper.m_177361_(() -> helper.m_246336_(
                bank.sleepers.size() == 1 && nest.wakeQueue.isEmpty()
                    && NestTestKit.live(helper, nest).size() == 1,
                "The sleeper next to the step has not woken: " + bank.sleepers.size() + " asleep"));
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_seal", m_177042_ = 400)
    public static void guardsSealTheGateAtDawn(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            NestLayout layout = NestManager.layout(nest);
            List<BlockPos> cells = layout.anchors().sealCells;
            helper.m_246336_(cells.stream().allMatch(c -> level.m_8055_(c).m_60795_()),
                "The gate should be open at night");

            NestTestKit.resident(helper, nest, 2, 9, null, Job.GUARD);
            NestTestKit.resident(helper, nest, 2, 5, null, Job.GUARD);
            // A villager stands in the gate: the seal must leave its cells free.
            Villager villager = helper.m_177168_(EntityType.f_20492_, 5, 2, 7);
            // The villager is kept from moving and made invulnerable, so it stays in the gate
            // cells and survives the seal.
            villager.m_21557_(true);
            villager.m_20331_(true);
            BlockPos feet = NestTestKit.mini(helper, 0, 0, 1);
            BlockPos head = NestTestKit.mini(helper, 0, 1, 1);
            NestBank bank = NestManager.bank(level, nest);

            NestTestKit.time(helper, 23_000L);
            long start = level.m_46467_();
            // A one-element array lets the per-tick lambda record the first sealed tick.
            long[] sealedAt = { -1 };
            helper.m_177423_(() -> {
                // The villager's two cells, feet and head, are left out of the check. The seal
                // counts as done when every other cell is stone.
                if (sealedAt[0] < 0 && cells.stream()
                        .filter(c -> !c.equals(feet) && !c.equals(head))
                        .allMatch(c -> level.m_8055_(c).m_60713_(Blocks.f_50652_))) {
                    sealedAt[0] = level.m_46467_();
                }
            });
            helper.m_177361_(() -> {
                helper.m_246336_(sealedAt[0] >= 0, "The guards have not walled the gate up: "
                        + cells.stream().map(c -> level.m_8055_(c).m_60734_().m_49954_().getString()).toList()
                        + NestTestKit.describe(helper, nest));
                helper.m_246336_(sealedAt[0] - start <= 200,
                    "Walling the gate up took " + (sealedAt[0] - start) + " ticks");
                helper.m_246336_(level.m_8055_(feet).m_60795_() && level.m_8055_(head).m_60795_()
                        && villager.m_6084_(),
                    "The seal went into the villager's cells");
                helper.m_246336_(NestTestKit.live(helper, nest).isEmpty() && bank.sleepers.size() == 2
                        && bank.sleepers.stream().allMatch(s -> layout.anchors().burrows.get(s.burrow).gateHall()),
                    "The guards are not asleep in the gate hall: "
                        + NestTestKit.live(helper, nest).size() + " up, "
                        + bank.sleepers.stream().map(s -> s.burrow).toList());
                // The villager is removed so it does not outlive the test in the shared arena.
                villager.m_146870_();
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_unseal", m_177042_ = 400)
    public static void guardsOpenTheGateAtDusk(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            NestTestKit.time(helper, 6_000L);
            NestLayout layout = NestManager.layout(nest);
            // forceSeal walls the gate up directly, so the test starts from a sealed gate without
            // running the dawn logic.
            GateControl.forceSeal(level, nest, layout, NestManager.phantom(level));
            List<BlockPos> cells = layout.anchors().sealCells;
            helper.m_246336_(cells.stream().allMatch(c -> level.m_8055_(c).m_60713_(Blocks.f_50652_)),
                "The gate should be walled up by day");

            NestTestKit.sleeper(helper, nest, null, Job.GUARD, 0);
            NestTestKit.sleeper(helper, nest, null, Job.GUARD, 1);
            // Loose items are cleared before dusk, so the item check below counts only drops from
            // opening the gate.
            NestTestKit.clearItems(helper);

            NestTestKit.time(helper, 13_000L);
            long start = level.m_46467_();
            int[] guardsUp = { 0 };
            // The test keeps the highest number of guards seen up at once. The guards may go back
            // to bed before the end, so this check needs the peak.
            helper.m_177423_(() -> guardsUp[0] = Math.max(guardsUp[0], NestTestKit.live(helper, nest).size()));
            helper.m_177361_(() -> {
                helper.m_246336_(cells.stream().allMatch(c -> level.m_8055_(c).m_60795_()),
                    "The gate is still walled up: "
                        + cells.stream().filter(c -> !level.m_8055_(c).m_60795_()).count()
                            + " stones left" + NestTestKit.describe(helper, nest));
                helper.m_246336_(level.m_46467_() - start <= 300,
                    "Opening the gate took " + (level.m_46467_() - start) + " ticks");
                helper.m_246336_(guardsUp[0] >= 1, "No guard came out to open it");
                // The search box is the arena inflated by 4 blocks, so items that bounce just
                // outside the arena still count.
                helper.m_246336_(level.m_45976_(ItemEntity.class,
                        AABB.m_82321_(NestTestKit.arena(helper)).m_82400_(4)).isEmpty(),
                    "Opening the gate dropped items");
            });
        });
    }

    // Breaking one seal cell wakes the whole gate hall.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_seal_broken", m_177042_ = 60)
    public static void breakingTheSealWakesTheGateHall(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 2);
            // Tick 6000 of a 24000-tick day is midday.
            NestTestKit.time(h, 6000); // midday, so the sleepers really are asleep
            NestLayout layout = NestManager.layout(n);
            // The seal must be closed before the guards are banked, so breaking a cell below
            // really opens a sealed gate.
            GateControl.forceSeal(level, n, layout, NestManager.phantom(level));
            NestTestKit.sleeper(h, n, null, Job.GUARD, 0);
            NestTestKit.sleeper(h, n, null, Job.GUARD, 1);
            NestBank bank = NestManager.bank(level, n);
            h.m_246336_(bank.sleepers.size() == 2, "Two guards should be asleep in the gate hall");

            ServerPlayer breaker = NestTestKit.player(h, 3, 7);
            BlockPos cell = layout.anchors().sealCells.get(1);
            // The break is posted straight to the event bus, so only the mod's handler runs and no
            // block is actually removed.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.BlockEvent.BreakEvent(
                    level, cell, level.m_8055_(cell), breaker));

            // Waking can span several ticks, so this check is retried until the test times out.
            h.m_177361_(() -> h.m_246336_(bank.sleepers.isEmpty() && NestTestKit.live(h, n).size() == 2,
                    "Breaking the seal did not wake the gate hall: " + bank.sleepers.size() + " still asleep"));
        });
    }

    // A COLD nest nobody is near banks its residents; once it turns HOT they hatch
    // again, at least 10 ticks apart.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_rule_u", m_177042_ = 300)
    public static void hotNestHatchesColdNestBanks(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 2);
            NestTestKit.forceTemp(n, NestTemp.COLD);
            // Lowering the out-of-sight delay lets the COLD nest bank its residents within the
            // test's time limit.
            SZConfig.testOutOfSight = 6;
            for (int i = 0; i < 3; i++) {
                NestTestKit.resident(h, n, 8 + i, 6 + i, Items.f_42385_, Job.FORAGER);
            }
            NestBank bank = NestManager.bank(level, n);

            // Phase 1: nobody near, so they go to bed.
            long start = level.m_46467_();
            // This flag lives in a one-element array because the lambdas below cannot assign a
            // local variable directly.
            boolean[] hot = {false};
            Set<UUID> seen = new HashSet<>();
            List<Long> woke = new ArrayList<>();
            h.m_177423_(() -> {
                // Mobs seen before the nest turns HOT are not recorded, so the hatch gaps measure
                // only phase 2.
                if (!hot[0]) return;
                for (Mob mob : NestTestKit.live(h, n)) {
                    // Only the tick of a mob's first appearance is logged; with 3 residents this
                    // gives 3 timestamps and 2 gaps to check.
                    if (seen.add(mob.m_20148_())) woke.add(level.m_46467_());
                }
            });
            h.m_177425_()
                .m_177552_(() -> h.m_246336_(bank.sleepers.size() == 3 && NestTestKit.live(h, n).isEmpty(),
                        "A nest nobody is near did not send its residents to bed: "
                        + NestTestKit.live(h, n).size() + " up"))
                .m_177562_(() -> {
                    // Banking has to finish within 80 ticks of the start, with the out-of-sight
                    // delay lowered to 6 above.
                    h.m_246336_(level.m_46467_() - start <= 80,
                            "Rule U took " + (level.m_46467_() - start) + " ticks");
                    // Phase 2: it turns HOT; they hatch one by one.
                    NestTestKit.forceTemp(n, NestTemp.HOT);
                    hot[0] = true;
                })
                .m_177552_(() -> h.m_246336_(seen.size() == 3,
                        "The HOT nest hatched only " + seen.size() + " of 3"))
                .m_177562_(() -> {
                    // The gaps are checked between neighbouring hatches; for example, hatches at
                    // ticks 100, 110 and 125 pass, while 100 and 105 fail.
                    for (int i = 1; i < woke.size(); i++) {
                        h.m_246336_(woke.get(i) - woke.get(i - 1) >= 10,
                                "Two hatched within 10 ticks: " + woke);
                    }
                })
                .m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_caps", m_177042_ = 400)
    public static void liveCapsHold(GameTestHelper h) {
        setup(h);
        // Two nests: one on the ground, one raised on a platform, both stocked well
        // past the caps.
        whenLoaded(h, new BoundingBox(20, 0, 20, 34, 0, 34), () -> {
            ServerLevel level = h.m_177100_();
            Nest ground = NestTestKit.hotMini(h, 2);
            // This turns the world-space surface height into a test-relative y, so the raised
            // platform sits one block above the highest ground in that column range.
            int ry = NestTestKit.surface(h, 20, 20, 34, 34) + 1
                    - h.m_177449_(BlockPos.f_121853_).m_123342_();
            BoundingBox sky = NestTestKit.sky(h, new BoundingBox(20, ry, 20, 34, ry, 34));
            BoundingBox rock = NestTestKit.sky(h, new BoundingBox(24, ry + 1, 20, 34, ry + 8, 34));
            Nest high = NestManager.found(level,
                    MiniPlan.at(h.m_177449_(new BlockPos(24, ry + 1, 27)), Direction.EAST, 42L), FoundReason.TEST);
            NestTestKit.plannedTo(high, 2);
            NestMaterializer.flush(level, high, true);
            // The materializer flush may leave virtual stock behind; clearing it here makes the 40
            // put in below the only supply.
            high.virtual.clear();
            NestTestKit.forceTemp(high, NestTemp.HOT);
            ground.virtual.put("minecraft:zombie#normal", 40);
            high.virtual.put("minecraft:zombie#normal", 40);
            // The per-nest cap of 24 is lower than the total of 32, so each nest's count and the
            // sum are checked as separate limits.
            SZConfig.testNestMaxLive = 24;
            SZConfig.testNestMaxLiveTotal = 32;
            NestTestKit.time(h, 13000);

            // Each slot keeps the highest value seen on any tick, not the last value, so a cap
            // broken for a single tick still fails the run.
            int[] most = {0, 0, 0, 0}; // both nests, the ground one, the high one, most new in one tick
            Set<UUID> seen = new HashSet<>();
            h.m_177423_(() -> {
                List<Mob> groundMobs = NestTestKit.residents(level, ground);
                List<Mob> highMobs = NestTestKit.residents(level, high);
                most[0] = Math.max(most[0], groundMobs.size() + highMobs.size());
                most[1] = Math.max(most[1], groundMobs.size());
                most[2] = Math.max(most[2], highMobs.size());
                int fresh = 0;
                // A mob counts as fresh only the first time its UUID is seen, so residents that
                // stay alive across ticks are not counted again.
                for (Mob mob : groundMobs) fresh += seen.add(mob.m_20148_()) ? 1 : 0;
                for (Mob mob : highMobs) fresh += seen.add(mob.m_20148_()) ? 1 : 0;
                most[3] = Math.max(most[3], fresh);
            });
            h.m_177127_(300, () -> {
                List<Mob> all = new ArrayList<>(NestTestKit.residents(level, ground));
                all.addAll(NestTestKit.residents(level, high));
                all.forEach(e -> e.m_146870_());
                NestTestKit.fill(level, rock, Blocks.f_50016_.m_49966_());
                NestTestKit.fill(level, sky, Blocks.f_50016_.m_49966_());
                // Each cap is checked on its own, not only the sum.
                h.m_246336_(most[0] <= 32 && most[1] <= 24 && most[2] <= 24,
                        "The live caps did not hold: " + most[0] + " in all, " + most[1] + " + " + most[2]);
                // More than two new residents in one tick means the nests released their bank in a
                // burst instead of one at a time.
                h.m_246336_(most[3] <= 2, most[3] + " residents appeared in one tick");
                // This lower bound guards against passing trivially: caps that hold because nobody
                // woke would prove nothing.
                h.m_246336_(most[0] >= 24, "The nests hardly woke at dusk: " + most[0] + " at most");
                h.m_177412_();
            });
        });
    }

    // A resident outlives the distance despawn that takes a plain zombie, and a zombie
    // carrying the link of an unknown nest loses it when it joins the level.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_despawn", m_177042_ = 100)
    public static void residentsDoNotDespawnStraysAreReleased(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            // A player 150 blocks away puts both zombies in range of the distance despawn while no
            // player stands near them.
            NestTestKit.player(h, 150, 7); // one player, far from the only nest

            Zombie resident = EntityType.f_20501_.m_20615_(level);
            resident.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(8, 2, 7))));
            level.m_7967_(resident);
            // The zombie is linked only after it has been added to the level, so the link is
            // written onto a live entity.
            NestPopulation.link(level, n, resident, Job.FORAGER, true);
            Zombie plain = EntityType.f_20501_.m_20615_(level);
            plain.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(9, 2, 8))));
            level.m_7967_(plain);
            // If either zombie were persistent, the despawn check below would pass or fail for the
            // wrong reason.
            h.m_277053_(resident.m_21532_() || plain.m_21532_(),
                    "The zombies should not be persistent");

            // Calling the despawn check directly makes the outcome immediate instead of depending
            // on random despawn timing.
            resident.m_6043_();
            plain.m_6043_();
            h.m_246336_(!resident.m_213877_(), "A resident despawned");
            h.m_246336_(plain.m_213877_(),
                    "A plain zombie 150 blocks from the nearest player did not despawn");

            // A stray wearing a link to a nest that does not exist must lose it.
            Zombie stray = h.m_177168_(EntityType.f_20501_, 10, 2, 8);
            // Nest id 9999 is meant to belong to no nest in this test world.
            new NestLink(9999, Job.GUARD, true, 0L).write(stray);
            // The join event is fired by hand so the stray is checked as soon as the link is
            // written.
            com.zenrovel.ai.ZombieBrains.onJoinLevel(
                    new net.minecraftforge.event.entity.EntityJoinLevelEvent(stray, level, true));
            h.m_246336_(NestLink.tag(stray) == null && NestTestKit.link(stray) == null,
                    "The stray kept its nest tag");
            resident.m_146870_();
            stray.m_146870_();
            h.m_177412_();
        });
    }

    // Sleeping through the night banks the residents still outside and closes the gate.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_sleep_skip", m_177042_ = 100)
    public static void sleepingThroughTheNightSendsResidentsHome(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 2);
            NestLayout layout = NestManager.layout(n);
            for (int z : new int[]{3, 10, 13}) {
                NestTestKit.resident(h, n, 2, z, Items.f_42385_, Job.FORAGER);
            }
            NestBank bank = NestManager.bank(level, n);
            h.m_246336_(layout.anchors().sealCells.stream().allMatch(c -> level.m_8055_(c).m_60795_()),
                    "The gate should be open at night");

            // Integer division gives the current day index; for example, day time 30000 gives day
            // 1, so the wake time is set to 48000.
            long day = level.m_46468_() / 24000;
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.level.SleepFinishedTimeEvent(level,
                            (day + 1) * 24000, level.m_46468_()));

            h.m_246336_(bank.sleepers.size() == 3 && NestTestKit.live(h, n).isEmpty(),
                    "A night slept through left residents out: " + NestTestKit.live(h, n).size()
                            + " up, " + bank.sleepers.size() + " asleep");
            // Residents banked while outside get a later availability time, based on the walk
            // home, rather than being home at once.
            h.m_246336_(bank.sleepers.stream().allMatch(s -> s.availableAt > level.m_46467_()),
                    "Residents banked outside are home at once "
                            + "(they should get there when they could have walked it)");
            h.m_246336_(layout.anchors().sealCells.stream()
                            .allMatch(c -> level.m_8055_(c).m_60713_(net.minecraft.world.level.block.Blocks.f_50652_)),
                    "A night slept through left the gate open");
            h.m_177412_();
        });
    }

    // A resident on its way home takes up neither a noise nor a horde call.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_deaf", m_177042_ = 100)
    public static void residentsGoingHomeIgnoreNoisesAndCalls(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 2);
            NestTestKit.watcher(h, 2, 2);
            // This time is chosen so the recall that sends residents home falls inside the 12-tick
            // wait below.
            NestTestKit.time(h, 21810);
            Zombie resident = NestTestKit.resident(h, n, 2, 13, Items.f_42385_, Job.FORAGER);
            h.m_177306_(12, () -> {
                NestLink link = NestTestKit.link(resident);
                ZombieMind mind = ZombieMind.get(resident);
                h.m_246336_(link != null && link.phase == NestLink.Phase.RETURNING,
                        "At recall a forager outside should be going home: "
                                + (link != null ? link.phase : "no link"));
                long now = level.m_46467_();
                Vec3 noise = resident.m_20182_().m_82520_(0, 0, 12);
                com.zenrovel.ai.Hearing.emit(level, noise, 16, null);
                Zombie caller = EntityType.f_20501_.m_20615_(level);
                caller.m_20219_(resident.m_20182_().m_82520_(0, 0, 20));
                Villager prey = EntityType.f_20492_.m_20615_(level);
                prey.m_20219_(caller.m_20182_());
                HordeCall.call(caller, prey);

                // Each offer is evaluated for its return value, and either one being accepted
                // fails the test.
                h.m_277053_(
                        mind.offerInterest(ZombieMind.Interest.NOISE, noise, 10f, true, now)
                                || mind.offerInterest(ZombieMind.Interest.HORDE_CALL,
                                caller.m_20182_(), 10f, true, now),
                        "It took up a noise or a call");
                h.m_246336_(mind.interest() == null,
                        "It is going to see about something: " + mind.interest());
                // deafNow is checked together with the RETURNING phase, because deafness is
                // expected only while the resident is heading home.
                h.m_246336_(link.phase == NestLink.Phase.RETURNING && link.deafNow(),
                        "It is not going home any more: " + link.phase);
                resident.m_146870_();
                h.m_177412_();
            });
        });
    }

    // The keeper sleeps on the hoard by day; a sneaking player does not wake it, a
    // closer one does, and so does opening a treasury chest.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_keeper", m_177042_ = 200)
    public static void theKeeperSleepsOnTheHoardUntilDisturbed(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 2);
            NestTestKit.time(h, 6000);
            NestLayout layout = NestManager.layout(n);
            BlockPos hoard = layout.anchors().hoard;
            BruteZombie brute = h.m_177168_(ModEntities.BRUTE.get(), 9, 2, 6);
            NestPopulation.link(level, n, brute, Job.KEEPER, true);
            // Banking the keeper straight away lets the test observe it coming out of the bank and
            // lying down on the hoard.
            NestPopulation.bank(level, n, brute, -1, level.m_46467_());
            NestBank keeperBank = NestManager.bank(level, n);
            h.m_246336_(keeperBank.sleepers.size() == 1, "The keeper should be banked");

            BruteZombie[] keeper = {null};
            ServerPlayer[] players = {null, null};
            h.m_177425_()
                    .m_177552_(() -> {
                        // Once out of the bank it should be asleep on the hoard.
                        List<BruteZombie> brutes = level.m_6443_(BruteZombie.class,
                                net.minecraft.world.phys.AABB.m_82321_(NestTestKit.arena(h)),
                                found -> NestPopulation.linkOf(found, n.id) != null);
                        h.m_246336_(brutes.size() == 1 && brutes.get(0).m_5803_(),
                                "The keeper is not asleep on the hoard yet");
                        // This runs after the assertion, so the keeper is stored only once exactly
                        // one brute has been found asleep.
                        keeper[0] = brutes.get(0);
                    })
                    .m_177562_(() -> {
                        BruteZombie k = keeper[0];
                        NestLink keeperLink = NestTestKit.link(k);
                        h.m_246336_(k.m_20183_().m_123314_(hoard, 1.5)
                                        && k.m_21257_().orElseThrow().equals(hoard),
                                "The keeper is not on the hoard: " + k.m_20183_() + " vs " + hoard);
                        h.m_246336_(keeperLink != null && keeperLink.keeperAsleep && keeperLink.targetsOff,
                                "The sleeping keeper still hunts");
                        // A sleeping Brute's hitbox is wide and flat: more than 2 blocks wide and
                        // less than 1 block tall.
                        h.m_246336_(k.m_20205_() > 2.0f && k.m_20206_() < 1.0f,
                                "The sleeping Brute's body is "
                                        + k.m_20205_() + " x " + k.m_20206_());
                        // A sneaking player nearby must not wake it.
                        players[0] = NestTestKit.player(h, 11, 10);
                        // Sneaking is set right after the player is spawned, before the 20-tick
                        // wait starts.
                        players[0].m_20260_(true);
                    })
                    .m_177544_(20)
                    .m_177562_(() -> {
                        h.m_246336_(keeper[0].m_5803_(), "A player sneaking 6 blocks away woke the keeper");
                        // The sneaking player is removed first, so that only the closer player can
                        // be the one that wakes the keeper.
                        level.m_143261_(players[0], net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
                        players[1] = NestTestKit.player(h, 6, 10);
                    })
                    .m_177552_(() -> h.m_246336_(!keeper[0].m_5803_() && keeper[0].m_5448_() == players[1],
                            "A player 8 blocks away did not wake the keeper"))
                    .m_177562_(() -> {
                        level.m_143261_(players[1], net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
                        // Put it back on the hoard and let it lie down again.
                        BruteZombie k = keeper[0];
                        NestLink keeperLink = NestTestKit.link(k);
                        // The target is cleared before lying down again, because the keeper is
                        // still targeting the second player.
                        k.m_6710_(null);
                        k.m_20219_(Vec3.m_82539_(hoard));
                        com.zenrovel.nest.ai.KeeperSleepGoal.sleep(k, keeperLink);
                        h.m_246336_(k.m_5803_(), "The keeper did not lie down again");
                        // Opening a treasury chest wakes it.
                        ServerPlayer opener = NestTestKit.watcher(h, 2, 13);
                        BlockPos chest = layout.anchors().treasuryChests.get(0);
                        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                                new net.minecraftforge.event.entity.player.PlayerInteractEvent
                                        .RightClickBlock(opener,
                                        net.minecraft.world.InteractionHand.MAIN_HAND, chest,
                                        new net.minecraft.world.phys.BlockHitResult(
                                                net.minecraft.world.phys.Vec3.m_82512_(chest),
                                                Direction.UP, chest, false)));
                        // Both the entity's sleep state and the link flag have to clear, since
                        // each one drives separate behaviour.
                        h.m_246336_(!k.m_5803_() && !keeperLink.keeperAsleep,
                                "Opening a treasury chest did not wake the keeper");
                        k.m_146870_();
                    })
                    .m_177543_();
        });
    }

    // Punching the Heart calls the awake residents to it and wakes the sleepers.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_heart_alarm", m_177042_ = 100)
    public static void punchingTheHeartWakesTheNest(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 2);
            NestTestKit.time(h, 6000);
            NestTestKit.sleeper(h, n, Items.f_42385_, Job.FORAGER, 2);
            NestTestKit.sleeper(h, n, Items.f_42385_, Job.FORAGER, 3);
            Zombie forager = NestTestKit.resident(h, n, 9, 7, Items.f_42385_, Job.FORAGER);
            NestBank bank = NestManager.bank(level, n);
            BlockPos heart = n.heart;
            h.m_246336_(heart != null && OpSafety.isHeartOf(level, heart, level.m_8055_(heart), n.id),
                    "The MINI's heart should stand in the shrine");

            ServerPlayer puncher = NestTestKit.player(h, 12, 8);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.player.PlayerInteractEvent
                            .LeftClickBlock(puncher, heart, Direction.EAST,
                            net.minecraftforge.event.entity.player.PlayerInteractEvent
                                    .LeftClickBlock.Action.START));

            ZombieMind mind = ZombieMind.get(forager);
            h.m_246336_(mind.interest() == ZombieMind.Interest.HORDE_CALL
                            && mind.interestPos().m_82554_(net.minecraft.world.phys.Vec3.m_82512_(heart)) < 1,
                    "The awake forager was not called to the heart: " + mind.interest());
            // The sleepers go into the wake queue right away; they actually come out on later
            // ticks, which the retried check below waits for.
            h.m_246336_(n.wakeQueue.size() == 2,
                    "Punching the heart did not wake the sleepers: " + n.wakeQueue.size());
            // Three live residents means the two sleepers plus the forager that was already awake.
            h.m_177361_(() -> h.m_246336_(bank.sleepers.isEmpty() && NestTestKit.live(h, n).size() == 3,
                    "The sleepers have not come out: " + bank.sleepers.size() + " still asleep"));
        });
    }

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

    /**
     * Residents whose entries stand far away do not count toward the live caps: the
     * guards in the bank come out, and the far entries give up the guards' jobs.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_caps_loaded", m_177042_ = 200)
    public static void residentsFarAwayDoNotFillTheCaps(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            // One Minecraft day is 24000 ticks, so this is the current day number; 30000 ticks in,
            // it is day 1.
            long day = level.m_46468_() / 24000L;
            List<Nest.LiveEntry> away = List.of(
                    new Nest.LiveEntry(UUID.randomUUID(), "minecraft:zombie#normal", Job.GUARD, day),
                    new Nest.LiveEntry(UUID.randomUUID(), "minecraft:zombie#normal", Job.GUARD, day));
            // These entries have no entity in the level, so they stand for residents that are far
            // away and unloaded.
            n.live.addAll(away);
            NestTestKit.sleeper(helper, n, null, Job.GUARD, 0);
            NestTestKit.sleeper(helper, n, null, Job.GUARD, 1);
            // Both caps at 2 leave just enough room for the two guards in the bank, so the two far
            // entries must not be counted or nobody could come out.
            SZConfig.testNestMaxLive = 2;
            SZConfig.testNestMaxLiveTotal = 2;
            // 13000 ticks is past dusk in the day cycle, so the wake in this test happens at
            // night.
            NestTestKit.time(helper, 13000L);
            NestBank bank = NestManager.bank(level, n);
            helper.m_177361_(() -> {
                List<Mob> up = NestTestKit.live(helper, n);
                helper.m_246336_(up.size() == 2 && bank.sleepers.isEmpty(),
                        "The residents far away kept the sleepers in: " + up.size() + " up, "
                                + bank.sleepers.size() + " asleep" + NestTestKit.describe(helper, n));
                helper.m_246336_(up.stream().allMatch(m -> NestTestKit.link(m).job == Job.GUARD),
                        "The sleepers that came out are not the guards");
                helper.m_246336_(away.stream().allMatch(e -> e.job == Job.FORAGER),
                        "The residents far away still hold the guards' jobs: "
                                + away.stream().map(e -> e.job).toList());
                up.forEach(Entity::m_146870_);
            });
        });
    }

    /** Rule U: the guards at the outside posts stay up on guard and are never banked. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_rule_u_posts", m_177042_ = 300)
    public static void guardsAtTheOutsidePostsStayUp(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = NestTestKit.hotMini(helper, 2);
            // A short out-of-sight distance makes the guards easy to bank if Rule U did not hold
            // them, so an empty bank means something.
            SZConfig.testOutOfSight = 6;
            NestTestKit.watcher(helper, 12, 7);
            Zombie a = NestTestKit.resident(helper, n, 2, 9, null, Job.GUARD);
            Zombie b = NestTestKit.resident(helper, n, 2, 5, null, Job.GUARD);
            NestBank bank = NestManager.bank(level, n);
            int[] banked = {0};
            // The largest count seen across every tick is kept, so a guard banked and woken again
            // between checks still fails the test.
            helper.m_177423_(() -> banked[0] = Math.max(banked[0], bank.sleepers.size()
                    + NestPopulation.queuedBanks()));
            helper.m_177127_(240L, () -> {
                helper.m_246336_(banked[0] == 0 && !a.m_213877_() && !b.m_213877_(),
                        "Rule U sent the guards at the outside posts to bed: " + banked[0]
                                + NestTestKit.describe(helper, n));
                for (Zombie z : List.of(a, b)) {
                    NestLink link = NestTestKit.link(z);
                    helper.m_246336_(link != null && link.phase == NestLink.Phase.GUARD_POST,
                            "A guard is not on guard: " + (link != null ? link.phase : null));
                }
                // Only one of the two posts needs to lie outside; the check fails just when both
                // guards stand inside.
                helper.m_246336_(!NestTestKit.link(a).inside || !NestTestKit.link(b).inside,
                        "Neither guard stands outside the nest" + NestTestKit.describe(helper, n));
                a.m_146870_();
                b.m_146870_();
                helper.m_177412_();
            });
        });
    }

    /**
     * The orphans of an abandoned nest stay in the bank while the difficulty is
     * Peaceful, and come out once it is not.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_peaceful", m_177042_ = 100)
    public static void orphansWaitOutPeaceful(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = NestTestKit.hotMini(helper, 2);
            NestTestKit.time(helper, 6000L);
            NestTestKit.sleeper(helper, n, Items.f_42385_, Job.FORAGER, 2);
            NestTestKit.sleeper(helper, n, Items.f_42385_, Job.FORAGER, 3);
            NestBank bank = NestManager.bank(level, n);
            NestManager.abandon(level, n, AbandonCause.COMMAND, null);
            helper.m_246336_(bank.orphans && bank.sleepers.size() == 2,
                    "The sleepers should be waiting to come out");
            Difficulty before = level.m_46791_();
            // On Peaceful the server removes hostile mobs, so an orphan let out now would be
            // discarded with its gear; holding them in the bank is what this step checks.
            level.m_7654_().m_129827_(Difficulty.PEACEFUL, true);
            try {
                // Six release steps give the bank repeated chances to let the two orphans out, so
                // a single step that happened to skip them does not hide a release.
                for (int i = 0; i < 6; i++) NestPopulation.releaseStep(level, n);
                helper.m_246336_(bank.sleepers.size() == 2 && bank.orphans, "On Peaceful the orphans were let out (vanilla discards them, gear and all): "
                                + bank.sleepers.size() + " left");
            } finally {
                // restore the difficulty, leaving Peaceful if that is what it was
                level.m_7654_().m_129827_(before == Difficulty.PEACEFUL
                        ? Difficulty.NORMAL : before, true);
            }
            helper.m_177361_(() -> {
                helper.m_246336_(bank.sleepers.isEmpty() && !bank.orphans,
                        "Off Peaceful, the orphans did not come out: " + bank.sleepers.size());
                level.m_45976_(Zombie.class,
                        AABB.m_82321_(NestTestKit.arena(helper)).m_82400_(16.0))
                        .forEach(Entity::m_146870_);
            });
        });
    }

    /**
     * A resident whose live entry was dropped is let go when it joins the level; one
     * that still has its entry is kept and takes the job the nest gave it meanwhile.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_long_gone", m_177042_ = 100)
    public static void aResidentLongGoneIsLetGoWhenItLoads(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            Zombie kept = NestTestKit.resident(helper, n, 8, 6, Items.f_42385_, Job.FORAGER);
            Zombie gone = NestTestKit.resident(helper, n, 10, 8, Items.f_42385_, Job.FORAGER);
            // Dropping the live entry while the entity lives stands for a resident that was
            // unloaded so long its entry was given up.
            n.live.removeIf(e -> e.uuid.equals(gone.m_20148_()));
            // the job handed on while the resident was away
            NestPopulation.liveEntry(n, kept.m_20148_()).job = Job.THIEF;
            // The join handler is called by hand with a fresh event, so the order of the two calls
            // is fixed and the test needs no real reload.
            ZombieBrains.onJoinLevel(new EntityJoinLevelEvent(kept, level, true));
            ZombieBrains.onJoinLevel(new EntityJoinLevelEvent(gone, level, true));
            helper.m_246336_(NestLink.tag(gone) == null && NestTestKit.link(gone) == null
                    && NestPopulation.liveEntry(n, gone.m_20148_()) == null,
                    "A resident whose entry was dropped long ago was taken in again");
            NestLink link = NestTestKit.link(kept);
            helper.m_246336_(link != null && NestPopulation.liveEntry(n, kept.m_20148_()) != null,
                    "A resident with its entry was let go");
            helper.m_246336_(link.job == Job.THIEF
                            && NestLink.read(NestLink.tag(kept)).job == Job.THIEF,
                    "The job the nest handed on while it was away was not taken: " + link.job);
            kept.m_146870_();
            gone.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * A sleeper whose join the world cancels stays in the bank and wakes later; a
     * sleeper whose entity kind no longer exists wakes as a plain zombie with its gear.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_refused", m_177042_ = 200)
    public static void sleepersSurviveARefusedWakeAndAKindThatIsGone(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            NestTestKit.time(helper, 6000L);
            NestBank bank = NestManager.bank(level, n);

            // The world turns this sleeper away by cancelling its join.
            UUID refused = NestTestKit.sleeper(helper, n, Items.f_42385_, Job.FORAGER, 2);
            Consumer<EntityJoinLevelEvent> turnAway =
                    e -> { if (e.getEntity().m_20148_().equals(refused)) e.setCanceled(true); };
            // The listener is added at the lowest priority so it runs after the mod's own join
            // handling and its cancel is what the world finally decides.
            MinecraftForge.EVENT_BUS.addListener(
                    EventPriority.LOWEST, false,
                    EntityJoinLevelEvent.class, turnAway);

            // A sleeper saved under an entity id that does not exist, holding a named sword.
            Zombie model = EntityType.f_20501_.m_20615_(level);
            model.m_20219_(Vec3.m_82539_(
                    helper.m_177449_(new BlockPos(9, 2, 7))));
            ItemStack keepsake = new ItemStack(Items.f_42390_);
            keepsake.m_41714_(Component.m_237113_("Keepsake"));
            model.m_8061_(EquipmentSlot.MAINHAND, keepsake);
            new NestLink(n.id, Job.FORAGER, true, 0L).write(model);
            CompoundTag nbt = new CompoundTag();
            model.m_20086_(nbt);
            // Only the saved id is changed after saving, so the sleeper keeps the vanilla zombie's
            // data and gear but names a kind that cannot be made.
            nbt.m_128359_("id", "zenrovel:no_such_zombie");
            UUID lost = model.m_20148_();
            // The sleeper is given the plain zombie kind key, which is what it should fall back to
            // when its own id is unknown.
            bank.sleepers.add(new NestBank.Sleeper(lost, nbt, "minecraft:zombie#normal",
                    Job.FORAGER, 3, 0L));

            n.wakeQueue.add(refused);
            n.wakeQueue.add(lost);
            // The sequence first waits until both are taken from the wake queue and the lost
            // sleeper has left the bank, then idles five ticks before checking.
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(
                            n.wakeQueue.isEmpty() && bank.sleepers.stream().noneMatch(s -> s.uuid.equals(lost)),
                            "The two were not woken" + NestTestKit.describe(helper, n)))
                    .m_177544_(5)
                    .m_177562_(() -> {
                        // The listener is unregistered before the asserts, so a failed check
                        // cannot leave it cancelling joins for later tests.
                        MinecraftForge.EVENT_BUS.unregister(turnAway);
                        // the refused sleeper is still in the bank, waiting for a later wake
                        NestBank.Sleeper s = bank.sleepers.stream().filter(x -> x.uuid.equals(refused)).findFirst().orElse(null);
                        // A refused wake must push the sleeper's available time into the future
                        // rather than dropping it, or it would be lost.
                        helper.m_246336_(s != null && s.availableAt > level.m_46467_(),
                                "The sleeper the world turned away was lost");
                        // A refused sleeper leaves no live entry and no entity; only its bank
                        // record remains.
                        helper.m_246336_(NestPopulation.liveEntry(n, refused) == null
                                && level.m_8791_(refused) == null, "The turned-away sleeper left a trace");
                        // the lost kind rose as a plain zombie holding its keepsake, linked to the nest
                        List<Zombie> out = level.m_6443_(Zombie.class,
                                AABB.m_82321_(NestTestKit.arena(helper)),
                                z -> z.m_21205_().m_150930_(Items.f_42390_));
                        helper.m_246336_(out.size() == 1
                                        && out.get(0).m_6095_() == EntityType.f_20501_
                                        && out.get(0).m_21205_().m_41786_().getString().equals("Keepsake")
                                        && NestPopulation.linkOf(out.get(0), n.id) != null,
                                "The sleeper of a kind that is gone did not wake as a plain zombie with its keepsake: "
                                        + out.size());
                        out.forEach(Entity::m_146870_);

                        // with the listener gone, the refused sleeper is woken again
                        n.wakeQueue.add(refused);
                    })
                    .m_177552_(() -> {
                        Entity revived = level.m_8791_(refused);
                        helper.m_246336_(revived instanceof Zombie z
                                        && NestPopulation.linkOf(z, n.id) != null,
                                "The sleeper turned away once never came out");
                    })
                    .m_177562_(() -> level.m_8791_(refused).m_146870_())
                    .m_177543_();
        });
    }

    /**
     * A repair never lays a lining cell in the open air, but one broken out of sound
     * rock goes back; a broken gate pillar is queued for repair by the sweep.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_repair_lined", m_177042_ = 100)
    public static void repairsNeverBuildLiningUpOutOfTheAir(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        // A high repair op budget keeps the checks below from being limited by how many ops one
        // pass may apply.
        SZConfig.testNestRepairOps = 4096;
        Nest n = NestTestKit.foundMini(helper, 1);
        // The nest is forced warm before the layout and repair checks so they all see the same
        // nest temperature.
        NestTestKit.forceTemp(n, NestTemp.WARM);
        NestLayout layout = NestManager.layout(n);
        int gate = layout.roomUnit(RoomType.GATE);
        BlockPos pillar = NestTestKit.mini(helper, 2, 1, 0);
        int pillarOp = NestTestKit.opAt(layout, gate, 2, pillar);
        BlockState bricks = layout.ops().state(pillarOp);
        helper.m_246336_(level.m_8055_(pillar).m_60713_(bricks.m_60734_()),
                "The MINI's gate pillar should be built");

        // A lining op placed in the open air in front of the pillar.
        BlockPos open = NestTestKit.mini(helper, 2, 1, -1);
        helper.m_246336_(level.m_8055_(open).m_60795_() && !layout.touches(open.m_121878_())
                        && layout.sealAt(open.m_121878_()) == null,
                "The cell in front of the pillar should be open air, and no cell of the nest");
        // ALREADY here means the repair is treated as done and nothing is placed; a lining cell
        // never grows out of empty air.
        Op inTheAir = new Op(open.m_121878_(), bricks, (byte) 2, (byte) 0);
        helper.m_246336_(OpSafety.checkRepair(level, n, layout, inTheAir) == OpResult.ALREADY,
                "A repair would build a lining up out of the open air");

        // A stone cell outside the nest, enclosed by stone on every side.
        BlockPos solid = null;
        // The scan runs top down and back to front, taking the first stone cell outside the nest
        // with stone on all six faces.
        for (int y = 8; y >= 6 && solid == null; y--) {
            for (int z = 13; z >= 2 && solid == null; z--) {
                BlockPos p = helper.m_177449_(new BlockPos(5, y, z));
                boolean rock = level.m_8055_(p).m_60713_(Blocks.f_50069_)
                        && !layout.touches(p.m_121878_())
                        && layout.sealAt(p.m_121878_()) == null
                        && Arrays.stream(Direction.values()).allMatch(d ->
                        level.m_8055_(p.m_121945_(d)).m_60713_(Blocks.f_50069_));
                if (rock) solid = p;
            }
        }
        helper.m_246336_(solid != null, "No cell of sound rock above the MINI");
        // Flag 2 sends the change to clients without a block update to neighbours, so the
        // surrounding rock stays as it was.
        level.m_7731_(solid, Blocks.f_50016_.m_49966_(), 2);
        Op inTheRock = new Op(solid.m_121878_(), bricks, (byte) 2, (byte) 0);
        helper.m_246336_(OpSafety.checkRepair(level, n, layout, inTheRock) == OpResult.APPLIED,
                "A lining broken out of sound rock would not go back");
        // The stone is put back so the arena matches the layout again before the sweep runs.
        level.m_7731_(solid, Blocks.f_50069_.m_49966_(), 2);

        helper.m_246336_(layout.sealAt(pillar.m_121878_()) != null,
                "The nest should have sealed the pillar's cell before it dug the gate");
        level.m_7731_(pillar, Blocks.f_50016_.m_49966_(), 2);
        // The site is cleared so the sweep must build it afresh and queue the broken pillar
        // itself.
        n.site = null;
        RepairSweep.sweep(level, n);
        // The queue is indexed by the op's offset within its unit, so the unit's start is taken
        // off the layout-wide op index.
        helper.m_246336_(n.site.repairQueued(gate, pillarOp - layout.units().get(gate).start()),
                "The broken pillar was not queued for repair");
        helper.m_177412_();
    }

    /**
     * By day the crew's miners are woken from the bank, and nobody else comes out.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_day_crew_wake", m_177042_ = 400)
    public static void theDayCrewIsWokenFromTheBank(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            SZConfig.testRoles = true;
            ServerLevel level = helper.m_177100_();
            Nest n = NestTestKit.miniUpTo(helper, RoomType.CRYPT);
            NestTestKit.watcher(helper, 2, 2);
            NestTestKit.time(helper, 6000L);
            NestTestKit.crew(helper, n, 2);
            UUID[] miners = {
                    NestTestKit.sleeper(helper, n, Items.f_42385_, Job.WORKER, 2),
                    NestTestKit.sleeper(helper, n, Items.f_42385_, Job.WORKER, 3)};
            UUID other = NestTestKit.sleeper(helper, n, Items.f_42383_, Job.FORAGER, 1);
            NestBank bank = NestManager.bank(level, n);
            helper.m_177361_(() -> {
                for (UUID u : miners) {
                    Entity found = level.m_8791_(u);
                    NestLink link = found instanceof Mob m ? NestTestKit.link(m) : null;
                    helper.m_246336_(link != null && link.job == Job.WORKER && link.dayCrew,
                            "A sleeping miner was not woken for the day crew" + NestTestKit.describe(helper, n));
                }
                helper.m_246336_(bank.sleepers.size() == 1 && bank.sleepers.get(0).uuid.equals(other),
                        "By day somebody besides the crew came out");
                helper.m_246336_(!n.hatchNight,
                        "It is not night");
                for (UUID u : miners) level.m_8791_(u).m_146870_();
            });
        });
    }

    /**
     * A worker may keep an order out in the open at night, but after the morning
     * recall it drops it, and by day it is handed none in the open.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_work_uncovered", m_177042_ = 100)
    public static void byDayNobodyKeepsAnOrderInTheOpen(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = NestTestKit.miniUpTo(helper, RoomType.CRYPT);
            NestLayout layout = NestManager.layout(n);
            int gate = layout.roomUnit(RoomType.GATE);
            BlockPos pillar = NestTestKit.mini(helper, 2, 1, 0);
            int pillarOp = NestTestKit.opAt(layout, gate, 2, pillar);
            // put stone back in the pillar's cell and mark its op as not built
            level.m_7731_(pillar, Blocks.f_50069_.m_49966_(), 2);
            NestTestKit.unbuild(n, layout, gate, pillarOp);
            NestTestKit.watcher(helper, 2, 2);
            NestTestKit.crew(helper, n, 1);
            Zombie worker = NestTestKit.resident(helper, n, 2, 7, Items.f_42385_, Job.WORKER);
            // No AI lets the worker stand still, so only the order logic under test moves its
            // claim.
            worker.m_21557_(true);

            long now = level.m_46467_();
            NestConstruction.survey(level, n, layout, now);
            WorkOrder o = NestConstruction.claim(n, worker, now);
            helper.m_246336_(o != null && o.pos().equals(pillar),
                    "At night the worker should be given the watched pillar: " + o);
            // Flag 32 on an op is read here as the cell being out in the open.
            helper.m_277053_(NestConstruction.op(n, layout, o).has(32),
                    "The pillar should be out in the open");
            helper.m_246336_(NestConstruction.keep(n, o, worker, now + 1L),
                    "At night it may keep the pillar");

            // the morning recall
            NestTestKit.time(helper, 21810L);
            helper.m_277053_(NestConstruction.keep(n, o, worker, now + 2L),
                    "After recall the worker kept an order out in the open");
            helper.m_246336_(NestConstruction.orderOf(n, worker.m_20148_()) == null
                            && NestConstruction.orders(n).isEmpty(), "Its claim was not let go");
            WorkOrder next = NestConstruction.claim(n, worker, now + 3L);
            // By day the worker may be given nothing, or an order that is not in the open; either
            // passes.
            helper.m_246336_(next == null
                            || NestConstruction.op(n, layout, next).has(32),
                    "By day it was handed an order in the open: " + next);

            worker.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * A Griefer holding a diamond next to the gate at night takes it to the nest's
     * stash chest and joins the nest as its thief.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_griefer", m_177042_ = 900)
    public static void aGrieferBringsItsLootToTheTreasury(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = NestTestKit.hotMini(helper, 1);
            NestTestKit.watcher(helper, 2, 13);
            NestLayout layout = NestManager.layout(n);
            List<BlockPos> stash = layout.anchors().stashChests;
            GrieferZombie griefer = helper.m_177168_(ModEntities.GRIEFER.get(), 2, 2, 7);
            // The Griefer is given the diamond as its best item, which is what makes it look for a
            // home at night.
            griefer.keepBest(new ItemStack(Items.f_42415_));
            // homeFor must pick this nest before the wait, or the delivery the test then waits for
            // would have no destination.
            helper.m_246336_(NestThieves.homeFor(griefer) == n,
                    "At night, next to its gate, the Griefer should take its diamond to the nest");
            helper.m_177361_(() -> {
                helper.m_246336_(NestTestKit.inChests(level, stash, Items.f_42415_) == 1,
                        "The diamond is not in the stash chest: " + griefer.m_21205_() + " at "
                                + griefer.m_20183_().m_121996_(helper.m_177449_(BlockPos.f_121853_)).m_123344_()
                                + " doing " + ZombieMind.get(griefer).task + " goals "
                                + griefer.f_21345_.m_25386_()
                                .map(g -> g.m_26015_().getClass().getSimpleName()).toList());
                helper.m_246336_(griefer.m_21205_().m_41619_(),
                        "The Griefer still holds " + griefer.m_21205_());
                NestLink link = NestTestKit.link(griefer);
                helper.m_246336_(link != null && link.job == Job.THIEF && link.admitted && NestLink.tag(griefer) != null,
                        "The Griefer did not join the nest as its thief: "
                                + (link != null ? link.job : null));
                // Exactly one delivery is counted, so a deposit counted twice also fails.
                helper.m_246336_(n.stats.delivered == 1, "The delivery was not counted: " + n.stats.delivered);
                griefer.m_146870_();
            });
        });
    }

    /** A Marauder's furnace is set up in the workshop alcove, facing the room; a nest
     *  without a workshop gets it as an item in one of its chests. */
@GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_marauder", m_177042_ = 1800)
public static void aMarauderPutsTheFurnaceInTheWorkshop(GameTestHelper h) {
    setup(h);
    whenLoaded(h, () -> {
        ServerLevel l = h.m_177100_();
        Nest n = NestTestKit.hotMini(h, 3);
        NestTestKit.watcher(h, 2, 13);
        NestLayout lay = NestManager.layout(n);
        Anchors.TrophySlot slot = lay.anchors().trophySlots.get(0);
        // The trophy slot has to be empty first, otherwise a furnace found there later would not
        // prove the Marauder placed it.
        h.m_246336_(l.m_8055_(slot.pos()).m_60795_()
                && n.unitState[lay.roomUnit(RoomType.WORKSHOP)] == 2,
                "The MINI's workshop alcove should be built and empty");

        // Held in a one-element array, so the lambdas of later steps can swap in a new Marauder.
        MarauderZombie[] m = new MarauderZombie[]{
                h.m_177168_(ModEntities.MARAUDER.get(), 2, 2, 7)};
        m[0].take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));
        Nest[] mini2 = new Nest[1];

        h.m_177425_().m_177552_(() -> {
            BlockState at = l.m_8055_(slot.pos());
            h.m_246336_(at.m_60713_(Blocks.f_50094_) && m[0].carried().m_41619_()
                            && m[0].getCarriedBlock() == null,
                    "The furnace is not in the workshop: " + at + ", carried " + m[0].carried()
                            + " at " + m[0].m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_()
                            + " goals " + m[0].f_21345_.m_25386_().map(g -> g.m_26015_().getClass().getSimpleName()).toList());
            // The furnace has to be turned so it faces the room, following the slot's facing.
            h.m_246336_(at.m_61143_(FurnaceBlock.f_48683_) == slot.facing(),
                    "The furnace does not face the room: " + at);
            h.m_246336_(NestTestKit.link(m[0]) != null && NestTestKit.link(m[0]).job == Job.THIEF,
                    "The Marauder did not join the nest");
            // and the nest's own place is off limits to its own thieves
            h.m_246336_(NestManager.isProtected(l, slot.pos()),
                    "The nest's trophy is not safe from its own thieves");
        }).m_177562_(() -> {
            // A nest WITHOUT a workshop: the furnace becomes an item the Marauder
            // carries in, and nobody sets up a workshop alcove where none is wanted.
            m[0].m_146870_();
            // Clears the nests between steps, so the MINI with two workshops is gone before the
            // second, workshop-free nest is founded.
            NestManager.testReset(l);
            Nest mini = NestTestKit.hotMini(h, 2);
            mini2[0] = mini;
            // A fresh Marauder is spawned with the same furnace, so the second step starts from
            // the same load as the first.
            m[0] = h.m_177168_(ModEntities.MARAUDER.get(), 2, 2, 7);
            m[0].take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));
        }).m_177552_(() -> {
            NestLayout lay2 = NestManager.layout(mini2[0]);
            h.m_246336_(NestTestKit.inChests(l, NestTestKit.allChests(lay2), Items.f_41962_) == 1
                            && m[0].carried().m_41619_(),
                    "The furnace item is not in a chest of the nest without a workshop: "
                            + "carried " + m[0].carried()
                            + " at " + m[0].m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_());
            // The old workshop slot must still be air here: a nest without a workshop puts no
            // furnace block there.
            h.m_246336_(l.m_8055_(slot.pos()).m_60713_(Blocks.f_50069_),
                    "A furnace was set up where no workshop is");
            m[0].m_146870_();
        }).m_177543_();
    });
}

/** A thief that cannot be back at its nest before dawn makes off with its loot as before. */
@GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_too_late", m_177042_ = 100)
public static void aThiefThatCannotMakeItBeforeDawnHidesAsBefore(GameTestHelper h) {
    setup(h);
    whenLoaded(h, () -> {
        ServerLevel l = h.m_177100_();

        // The MINI is founded 200 blocks east of the test area, so the distance to it decides
        // whether the thief can get home before dawn.
        Nest n = NestManager.found(
                l, MiniPlan.at(h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(200, 0, 0),
                        Direction.EAST, 42L), FoundReason.TEST);
        NestTestKit.plannedTo(n, 1);
        // Its virtual entries are cleared, so no banked residents play a part in this nest's
        // state.
        n.virtual.clear();
        // A second nest is founded 300 blocks south and set ACTIVE, so it exists as another
        // possible home, farther away than the first.
        Nest bare = NestManager.found(
                l, NestTestKit.dataPlan(h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 300),
                        Direction.NORTH, 8), FoundReason.TEST);
        bare.state = NestState.ACTIVE;

        MarauderZombie marauder = h.m_177168_(
                ModEntities.MARAUDER.get(), 7, 2, 7);
        marauder.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));

        // At 14000 there is still enough night to cover the 200 blocks to the nest.
        NestTestKit.time(h, 14000L);
        h.m_246336_(n.state == NestState.ACTIVE
                        && NestThieves.homeFor(marauder) == n,
                "At 14000 a Marauder 200 blocks from an ACTIVE nest should take its loot there: "
                        + NestThieves.homeFor(marauder));

        // At 22900 there is too little night left to travel 200 blocks, so homeFor must give no
        // nest even though the nest is still ACTIVE.
        NestTestKit.time(h, 22900L);
        h.m_246336_(NestThieves.homeFor(marauder) == null,
                "At 22900 it can't get 200 blocks before dawn, but still goes home");

        h.m_177306_(60L, () -> {
            List<String> running = marauder.f_21345_.m_25386_()
                    .map(g -> g.m_26015_().getClass().getSimpleName()).toList();
            // Taking the loot home at this hour would be too late, so that goal must not be
            // running.
            h.m_277053_(running.contains("DeliverLootGoal"),
                    "The Marauder is taking its loot home, too late: " + running);
            // The Marauder has to be fleeing with the loot still in hand, not dropping it.
            h.m_246336_(running.contains("MarauderGetawayGoal") && !marauder.carried().m_41619_(),
                    "The Marauder is not making off as before: " + running);
            marauder.m_146870_();
            h.m_177412_();
        });
    });
}

    /** A Griefer never robs its nest's stash. */
@GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_no_rob", m_177042_ = 500)
public static void griefersNeverRobTheTreasury(GameTestHelper h) {
    setup(h);
    whenLoaded(h, () -> {
        ServerLevel l = h.m_177100_();
        Nest n = NestTestKit.hotMini(h, 1);
        NestTestKit.forceTemp(n, NestTemp.WARM);
        NestLayout lay = NestManager.layout(n);
        BlockPos stash = lay.anchors().stashChests.get(0);
        BlockEntity be = l.m_7702_(stash);
        // The diamonds are set in the stash, so the test can check after 400 ticks that all three
        // are still there.
        if (be instanceof ChestBlockEntity c) c.m_6836_(0, new ItemStack(Items.f_42415_, 3));

        h.m_246336_(NestManager.isTreasury(l, stash),
                "The stash chest should count as the nest's treasury");
        GrieferZombie g = h.m_177168_(ModEntities.GRIEFER.get(), 11, 2, 9);

        h.m_177306_(400L, () -> {
            h.m_246336_(NestTestKit.inChests(l, lay.anchors().stashChests, Items.f_42415_) == 3,
                    "The Griefer robbed the nest's stash");
            // The Griefer must not be holding a diamond, and the stash chest block must still be
            // in place.
            h.m_246336_(!g.m_21205_().m_150930_(Items.f_42415_)
                    && l.m_8055_(stash).m_60713_(Blocks.f_50087_), "The Griefer took the diamonds");
            g.m_146870_();
            h.m_177412_();
        });
    });
}

    /** An unobserved thief is banked and its loot reaches the chest only when it is due;
     *  a full inbox takes no loot. */
@GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_thief_virtual", m_177042_ = 700)
public static void unobservedThiefIsBankedAndItsLootArrivesLater(GameTestHelper h) {
    setup(h);
    whenLoaded(h, () -> {
        // Set for the test, so the Griefer counts as out of sight soon enough to be banked within
        // the test's time limit.
        SZConfig.testOutOfSight = 6;

        ServerLevel l = h.m_177100_();
        Nest n = NestTestKit.foundMini(h, 1);
        n.virtual.clear();
        NestTestKit.clearItems(h);
        NestLayout lay = NestManager.layout(n);
        List<BlockPos> stash = lay.anchors().stashChests;
        NestBank bank = NestManager.bank(l, n);
    GrieferZombie g = h.m_177168_(
            ModEntities.GRIEFER.get(), 2, 2, 7);
    g.keepBest(new ItemStack(Items.f_42415_));
    UUID id = g.m_20148_();

    // Stays at -1 until the first step records the sleeper's due tick, so the per-tick check below
    // cannot fire before the loot has been banked.
    long[] due = new long[]{-1};
    List<String> wrong = new ArrayList<>();
    // This runs on every tick, not just at the end, so the diamond reaching the chest even a
    // single tick early gets caught.
    h.m_177423_(() -> {
        if (due[0] >= 0 && l.m_46467_() < due[0]
                && NestTestKit.inChests(l, stash, Items.f_42415_) > 0) {
            wrong.add("the diamond was in the chest at " + l.m_46467_()
                            + ", before it was due at " + due[0]);
        }
    });
    GrieferZombie[] orphan = new GrieferZombie[1];

    h.m_177425_().m_177552_(() -> {
            NestBank.Sleeper s = bank.sleepers.stream()
                    .filter(x -> x.uuid.equals(id)).findFirst().orElse(null);
            h.m_246336_(s != null && g.m_213877_(), "The unobserved Griefer was not banked");
            // A traveller thief is due at a later tick, and this check relies on s being non-null,
            // which the check just before it asserts.
            h.m_246336_(s.job == Job.THIEF && s.availableAt > l.m_46467_(),
                    "Not a traveller thief: " + s.job + " due " + s.availableAt);
            // The loot has to wait in the inbox with exactly the same due tick as the sleeper that
            // carried it.
            h.m_246336_(bank.inbox.size() == 1
                    && bank.inbox.get(0).item().m_150930_(Items.f_42415_)
                    && bank.inbox.get(0).availableAt() == s.availableAt,
                    "Its loot is not in the inbox, due when it is: " + bank.inbox.size());
            h.m_246336_(NestTestKit.inChests(l, stash, Items.f_42415_) == 0,
                    "The loot was put straight into the chest");
            due[0] = s.availableAt;
    }).m_177552_(() -> {
            h.m_246336_(wrong.isEmpty(), String.join(", ", wrong));
            h.m_246336_(NestTestKit.inChests(l, stash, Items.f_42415_) == 1
                    && bank.inbox.isEmpty(),
                    "The loot never got into the chest after it was due");
    }).m_177562_(() -> {
            // A full inbox keeps the loot.
            int i = 0;
            // Tops the inbox up to 64 entries with named junk, so the nest's inbox counts as full
            // when the next thief tries to hand in its loot.
            while (bank.inbox.size() < 64) {
                ItemStack junk = new ItemStack(Items.f_42398_);
                // Each junk stack gets its own name, so no two of them can be merged into one
                // entry.
                junk.m_41714_(Component.m_237113_("junk " + (i++)));
                // The due tick is pushed so far into the future that the junk never becomes due
                // and never drains into a chest while the step runs.
                bank.inbox.add(new NestBank.InboxEntry(junk, 4611686018427387903L));
            }
            orphan[0] = h.m_177168_(
                    ModEntities.GRIEFER.get(), 2, 2, 7);
            orphan[0].keepBest(new ItemStack(Items.f_42616_));
            // With the inbox full, handing in the emerald out of sight has to fail, which leaves
            // the thief in the world still holding it.
            h.m_277053_(NestThieves.deliverOutOfSight(l, n, orphan[0]),
                    "A thief handed its loot to a full inbox");
            h.m_246336_(NestThieves.homeFor(orphan[0]) == null,
                    "A thief takes loot to a nest whose inbox is full");
    }).m_177544_(60).m_177562_(() -> {
            // Checked 60 ticks after the refusal: by then the thief must not have been banked and
            // must still be holding the emerald.
            h.m_246336_(!orphan[0].m_213877_()
                            && orphan[0].m_21205_().m_150930_(Items.f_42616_)
                            && bank.sleepers.stream().noneMatch(s -> s.uuid.equals(orphan[0].m_20148_())),
                    "With a full inbox the thief was banked or lost its loot");
            orphan[0].m_146870_();
            // Empties the inbox, so the never-due junk does not stay behind in the nest's bank.
            bank.inbox.clear();
    }).m_177543_();
    });
}

    /** Residents arm themselves from the stash: a recruit takes a pickaxe and mines,
     *  another takes a sword and fights. */
@GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_arm", m_177042_ = 900)
public static void recruitsTakeAPickaxeFromTheTreasury(GameTestHelper h) {
    setup(h);
    whenLoaded(h, () -> {
        ServerLevel l = h.m_177100_();
        Nest n = NestTestKit.hotMini(h, 1);
        NestTestKit.watcher(h, 2, 13);
        NestLayout lay = NestManager.layout(n);
        BlockPos stash = lay.anchors().stashChests.get(0);
        BlockEntity be = l.m_7702_(stash);
        if (be instanceof ChestBlockEntity c) {
            c.m_6836_(0, new ItemStack(Items.f_42385_));
            c.m_6836_(1, new ItemStack(Items.f_42476_));
        }

        // Two armed guards fill the guard slots, so the next zombie comes in as a recruit who arms
        // himself from the stash.
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.GUARD, 0);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.GUARD, 1);
        Zombie z = h.m_177168_(EntityType.f_20501_, 9, 2, 7);
        NestLink link = NestPopulation.link(l, n, z, Job.RECRUIT, false);
        NestPopulation.admit(l, n, z, link);

        Zombie[] later = new Zombie[1];

        h.m_177425_().m_177552_(() -> {
            h.m_246336_(z.m_21205_().m_150930_(Items.f_42385_),
                    "The recruit did not take the pickaxe" + NestTestKit.describe(h, n));
            h.m_246336_(Keepsakes.isKeepsake(z, EquipmentSlot.MAINHAND),
                    "The pickaxe is not a keepsake");
            h.m_246336_(Role.of(z) == Role.MINER
                            && NestPopulation.liveEntry(n, z.m_20148_()).kind.contains("miner"),
                    "The recruit is not a miner now: " + NestPopulation.liveEntry(n, z.m_20148_()).kind);
            h.m_246336_(NestTestKit.inChests(l, lay.anchors().stashChests, Items.f_42385_) == 0
                            && NestTestKit.inChests(l, lay.anchors().stashChests, Items.f_42476_) == 1,
                    "The chest's contents are wrong");
            // A zombie that burns by day must not take a helmet from the stash.
            h.m_246336_(z.m_6844_(EquipmentSlot.HEAD).m_41619_(),
                    "A zombie that burns by day took a helmet");
        }).m_177562_(() -> {
            // a forager takes the sword from the stash and becomes a warrior
            BlockEntity b = l.m_7702_(stash);
            // A sword goes in the stash here, for the forager who joins next.
            if (b instanceof ChestBlockEntity c) c.m_6836_(2, new ItemStack(Items.f_42383_));

            later[0] = h.m_177168_(EntityType.f_20501_, 8, 2, 5);
            NestPopulation.link(l, n, later[0], Job.FORAGER, true);
        }).m_177552_(() -> h.m_246336_(
                    later[0].m_21205_().m_150930_(Items.f_42383_) && Role.of(later[0]) == Role.WARRIOR,
                    "The second resident did not take the sword" + NestTestKit.describe(h, n)))
                // A killed miner drops its pickaxe.
                .m_177562_(z::m_6074_)
                .m_177552_(() -> h.m_246336_(!l.m_6443_(
                        ItemEntity.class, AABB.m_82321_(NestTestKit.arena(h)).m_82400_(4.0),
                        i -> i.m_32055_().m_150930_(Items.f_42385_)).isEmpty(),
                "The killed miner did not drop the pickaxe")).m_177562_(() -> {
            NestTestKit.clearItems(h);
            NestTestKit.live(h, n).forEach(Entity::m_146870_);
        }).m_177543_();
    });
}

    /** A bare-handed guard leaves its post for a sword in the stash and goes back armed. */
@GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_arm_guard", m_177042_ = 700)
public static void aGuardLeavesItsPostToArmItself(GameTestHelper h) {
    setup(h);
    whenLoaded(h, () -> {
        ServerLevel l = h.m_177100_();
        Nest n = NestTestKit.hotMini(h, 3);
        NestTestKit.watcher(h, 2, 13);
        NestLayout lay = NestManager.layout(n);
        // Two armed guards take the first posts, which puts the bare-handed guard at the third
        // post.
        NestTestKit.resident(h, n, 7, 6, Items.f_42383_, Job.GUARD);
        NestTestKit.resident(h, n, 7, 8, Items.f_42383_, Job.GUARD);
        Zombie bare = NestTestKit.resident(h, n, 8, 8, null, Job.GUARD);
        BlockPos post = lay.anchors().guardPosts.get(2);

        h.m_177425_().m_177552_(() -> {
            NestLink link = NestTestKit.link(bare);
            // The guard has to be standing within 2 blocks of its post, inside, with PostGoal
            // running, before the sword shows up.
            h.m_246336_(link != null && link.job == Job.GUARD && link.inside
                            && bare.m_20183_().m_123314_(post, 2.0)
                            && bare.f_21345_.m_25386_().anyMatch(g -> g.m_26015_() instanceof PostGoal),
                    "The bare-handed guard is not at its post inside" + NestTestKit.describe(h, n));
        }).m_177562_(() -> {
            // A sword is put in the stash.
            BlockEntity b = l.m_7702_(lay.anchors().stashChests.get(0));
            if (b instanceof ChestBlockEntity c) c.m_6836_(0, new ItemStack(Items.f_42383_));
        }).m_177552_(() -> h.m_246336_(
                        bare.m_21205_().m_150930_(Items.f_42383_) && Role.of(bare) == Role.WARRIOR,
                    "The guard never left its post for the sword" + NestTestKit.describe(h, n)))
                .m_177552_(() -> h.m_246336_(
                        bare.f_21345_.m_25386_().anyMatch(g -> g.m_26015_() instanceof PostGoal),
                    "The armed guard did not go back to its post"))
                .m_177562_(() -> NestTestKit.live(h, n).forEach(Entity::m_146870_)).m_177543_();
    });
}

    //  NestRecruiting — natural zombies near a nest
    /**
     * Natural zombies near a nest join it at night, at most four a night, and are admitted inside.
     */
@GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_recruit", m_177042_ = 500)
public static void naturalZombiesNearTheNestJoinIt(GameTestHelper h) {
    setup(h);
    whenLoaded(h, () -> {
        // A recruit chance of 1.0 removes chance from the test, so every joining check that should
        // pass does pass.
        SZConfig.testRecruitChance = 1.0;

        ServerLevel l = h.m_177100_();
        Nest n = NestTestKit.hotMini(h, 1);
        NestTestKit.watcher(h, 2, 13);
        BlockPos gate = n.gate();

    // One close by, at night: he joins.
        Zombie z = h.m_177168_(EntityType.f_20501_, 2, 2, 7);
        // The helmets stop these natural zombies burning in daylight, so they live until the test
        // is done.
        z.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
    // This zombie is 60 blocks from the gate at night, which is inside the range where it may
    // join.
    h.m_246336_(NestRecruiting.considerNatural(
            l, z, MobSpawnType.NATURAL, gate.m_7918_(-60, 0, 0)),
            "A natural zombie 60 blocks off did not join");
        NestLink link = NestTestKit.link(z);
        h.m_246336_(link != null && link.job == Job.RECRUIT && !link.admitted
                        && link.phase == NestLink.Phase.JOINING,
                "The recruit is not joining: " + (link != null ? link.job + "/" + link.phase : null));

        // One 150 blocks away does not.
        Zombie far = h.m_177168_(EntityType.f_20501_, 2, 2, 3);
    // At 150 blocks the zombie is too far to join.
    h.m_277053_(NestRecruiting.considerNatural(
            l, far, MobSpawnType.NATURAL, gate.m_7918_(-150, 0, 0)),
            "A zombie 150 blocks off joined");

        // By day nothing joins.
        NestTestKit.time(h, 6000L);
    h.m_277053_(NestRecruiting.considerNatural(
            l, far, MobSpawnType.NATURAL, gate.m_7918_(-60, 0, 0)),
            "A zombie joined by day");

        // Four join in one night; a fifth does not.
        NestTestKit.time(h, 18000L);
        List<Zombie> more = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Zombie z2 = h.m_177168_(EntityType.f_20501_, 2, 2, 9 + i);
            z2.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            more.add(z2);
            h.m_246336_(NestRecruiting.considerNatural(
                    l, z2, MobSpawnType.NATURAL, gate.m_7918_(-60, 0, 0)),
                    "Recruit " + (i + 2) + " did not join");
        }
        h.m_277053_(NestRecruiting.considerNatural(
                    l, far, MobSpawnType.NATURAL, gate.m_7918_(-60, 0, 0)),
                "A fifth recruit joined in one night");
        // The refused zombie must carry no nest tag, and both tonight's count and the total count
        // stop at four.
        h.m_246336_(NestLink.tag(far) == null
                        && n.tonight.recruits == 4
                        && n.stats.recruits == 4,
                "Tonight's recruits: " + n.tonight.recruits);
        far.m_146870_();

        // He goes home into the nest and is admitted as a resident.
        h.m_177361_(() -> {
            NestLink l2 = NestTestKit.link(z);
            h.m_246336_(l2 != null && l2.admitted && l2.job != Job.RECRUIT && l2.inside,
                            "The first recruit was not admitted inside the gate" + NestTestKit.describe(h, n));
                    z.m_146870_();
                    more.forEach(Entity::m_146870_);
        });
    });
}

    // ------------------------------------------------------------------
    // recruiting

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_no_farm", m_177042_ = 100)
    public static void spawnerAndNamedZombiesNeverJoin(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // A recruit chance of 1.0 makes joining certain, so each refusal below can come only
            // from the spawn reason, the name or the type, never from a failed roll.
            SZConfig.testRecruitChance = 1.0;
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);

            Zombie farmed = h.m_177168_(EntityType.f_20501_, 2, 2, 3);
            Zombie named = h.m_177168_(EntityType.f_20501_, 2, 2, 5);
            named.m_6593_(Component.m_237113_("Bob"));
            Drowned drowned = h.m_177168_(EntityType.f_20562_, 2, 2, 9);

            // None of these may join.
            h.m_277053_(NestRecruiting.considerNatural(level, farmed, MobSpawnType.SPAWNER),
                    "A spawner's zombie joined the nest");
            h.m_277053_(NestRecruiting.considerNatural(level, named, MobSpawnType.NATURAL),
                    "A named zombie joined the nest");
            h.m_277053_(NestRecruiting.considerNatural(level, drowned, MobSpawnType.NATURAL),
                    "A Drowned joined the nest");
            h.m_246336_(NestLink.tag(farmed) == null && NestLink.tag(named) == null
                            && NestLink.tag(drowned) == null && n.tonight.recruits == 0,
                    "Somebody was linked");

            // The positive control: the plain zombie at the same spot still joins.
            Zombie normal = h.m_177168_(EntityType.f_20501_, 2, 2, 11);
            // Without this control the three refusals would pass just as well for a nest that
            // refuses everyone; it stands in the same column as the others.
            h.m_246336_(NestRecruiting.considerNatural(level, normal, MobSpawnType.NATURAL),
                    "A natural zombie in the same spot did not join (the test proves nothing)");

            // Removes every zombie in the arena, the positive control included, so no linked
            // zombie is left behind for later tests.
            level.m_45976_(Zombie.class, AABB.m_82321_(NestTestKit.arena(h))).forEach(Entity::m_146870_);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_graves", m_177042_ = 300)
    public static void gravesRaiseZombiesAtDusk(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            SZConfig.testNestRises = null;
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            // 18 of the cap 20: at the cap nothing rises, and the heart's call
            // must not hide a grave that rose.
            NestTestKit.watcher(h, 2, 13);
            // 18 residents under a cap of 20 leave room for exactly one grave rise, and later one
            // more far resident brings the nest to the cap.
            NestTestKit.farResidents(h, n, 18);

            NestLayout layout = NestManager.layout(n);
            BlockPos grave = layout.anchors().graves.get(0);
            // The grave checks below rely on the crypt's room unit being in state 2, so a wrong
            // state fails here rather than later as a missing rise.
            h.m_246336_(NestManager.population(level, n) == 18 && NestRecruiting.cap(n) == 20
                            && n.unitState[layout.roomUnit(RoomType.CRYPT)] == 2,
                    "The nest should have 18 of 20 residents and its crypt");

            // Before 13500 nothing may rise yet.
            NestTestKit.time(h, 13000L);
            // The time is set to 13000 and the test waits 40 ticks; nobody rising in that window
            // shows the rise waits for 13500.
            h.m_177425_().m_177544_(40).m_177562_(() -> {
                h.m_246336_(NestTestKit.live(h, n).isEmpty(), "Somebody rose before 13500");
                NestTestKit.time(h, 13500L);
            }).m_177552_(() -> {
                List<Mob> risen = NestTestKit.live(h, n);
                h.m_246336_(risen.size() == 1, "Nobody rose from the graves at 13500" + NestTestKit.describe(h, n));
                NestLink link = NestTestKit.link(risen.get(0));
                h.m_246336_(link != null && link.admitted
                                && risen.get(0).m_20183_().m_123314_(grave, 2.5),
                        "The risen zombie is not an admitted resident at the grave: "
                                + risen.get(0).m_20183_() + " vs " + grave);
                h.m_246336_(NestManager.population(level, n) == 19 && n.tonight.graves == 1,
                        "The rise was not counted");
            }).m_177562_(() -> {
                // At the cap a grave raises nobody.
                NestTestKit.farResidents(h, n, 1);
                n.tonight.graves = 0;
            }).m_177544_(60).m_177562_(() -> {
                h.m_246336_(NestTestKit.live(h, n).size() == 1 && n.tonight.graves == 0,
                        "A grave raised a zombie with the nest at its cap");
                // Drops live entries whose entity is gone, then restores tonight's count of one
                // grave rise before the heart's call is checked.
                n.live.removeIf(e -> level.m_8791_(e.uuid) == null);
                n.tonight.graves = 1;
            }).m_177552_(() -> {
                List<Mob> up = NestTestKit.live(h, n);
                // Two live zombies are expected: the one from the grave and the one the heart
                // called, with heartCall at 1.
                h.m_246336_(up.size() == 2 && n.tonight.heartCall == 1,
                        "The heart did not call anybody in a nest of 1" + NestTestKit.describe(h, n));
                h.m_246336_(up.stream().anyMatch(m -> m.m_20183_().m_123314_(n.heart, 3.0)),
                        "Nobody rose beside the heart");
            }).m_177562_(() -> NestTestKit.live(h, n).forEach(Entity::m_146870_)).m_177543_();
        });
    }

    // ------------------------------------------------------------------
    // cold nights, both variants

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_heart_call", m_177042_ = 60)
    public static void anEmptyNestRisesAgain(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        NestTestKit.forceTemp(n, NestTemp.COLD);
        NestTestKit.plannedTo(n, 1);
        // Clearing virtual leaves the nest with a population of 0.
        n.virtual.clear();
        NestLayout layout = NestManager.layout(n);
        // Put the crypt in state 3.
        n.unitState[layout.roomUnit(RoomType.CRYPT)] = 3;
        SimEnv env = NestTestKit.quietEnv(h);
        // Day index is game time divided by 24000; for example 50000 gives day 2. lastDay and
        // lastSim are set to now so each advance below simulates exactly one jump.
        long day = level.m_46468_() / 24000L;
        long t = level.m_46467_();
        n.lastDay = day;
        n.lastSim = t;
        h.m_246336_(n.state == NestState.ACTIVE && NestManager.population(level, n) == 0,
                "The nest should be ACTIVE and empty");

        // Active: two nights of the heart's call, one zombie per night.
        NestSim.advance(n, env.at(t + 24000L, (day + 1) * 24000L + 1000L));
        NestSim.advance(n, env.at(t + 48000L, (day + 2) * 24000L + 1000L));
        h.m_246336_(n.isAlive() && !n.dissolved && NestManager.population(level, n) == 2,
                "Two nights of the heart's call should bring 2 residents: "
                        + NestManager.population(level, n) + " " + n.virtual);
        int ruins = NestManager.data(level).ruins.size();

        // Founding & empty: two founders back by morning, no ruin.
        Nest founding = NestManager.found(level,
                NestTestKit.dataPlan(h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 2000), Direction.NORTH, 8),
                FoundReason.TEST);
        founding.virtual.clear();
        founding.lastDay = day;
        founding.lastSim = t;
        NestSim.advance(founding, env.at(t + 24000L, (day + 1) * 24000L + 1000L));
        // An empty FOUNDING nest must get founders back instead of dissolving: one return brings
        // two residents, and the ruin count stays the same.
        h.m_246336_(founding.state == NestState.FOUNDING && !founding.dissolved
                        && founding.foundersBack == 1 && NestManager.population(level, founding) == 2
                        && NestManager.data(level).ruins.size() == ruins,
                "An empty FOUNDING nest should get two founders back: dissolved "
                        + founding.dissolved + ", returns " + founding.foundersBack + ", " + founding.virtual);
        h.m_177412_();
    }

    // ------------------------------------------------------------------
    // the Blood Moon

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_bm_dawn", m_177042_ = 300)
    public static void bloodMoonSurvivorsGoHomeAtDawn(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // With an out-of-sight distance of 6, the zombie at (3,13) beside the watcher counts
            // as seen, and the four far ones count as unseen.
            SZConfig.testOutOfSight = 6;
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            ServerPlayer player = NestTestKit.watcher(h, 2, 13);

            h.m_246336_(BloodMoon.forceStart(level), "The Blood Moon would not rise");
            BloodMoonData data = BloodMoonData.get(level);

            // One wave zombie beside the watcher, four elsewhere in the arena.
            Zombie near = NestTestKit.waveZombie(h, 3, 13, player);
            List<Zombie> far = new ArrayList<>();
            for (int[] at : new int[][]{{1, 1}, {14, 1}, {14, 14}, {7, 2}})
                far.add(NestTestKit.waveZombie(h, at[0], at[1], player));
            // Five tracked zombies that were never loaded.
            List<UUID> away = new ArrayList<>();
            // These ids are tracked but have no entity in the world, so none of them may end up
            // banked.
            for (int i = 0; i < 5; i++) {
                UUID id = UUID.randomUUID();
                data.track(id, player.m_20148_());
                away.add(id);
            }

            // Dawn at 23000.
            NestTestKit.time(h, 23000L);
            long dawn = level.m_46467_();
            BloodMoon.tick(level);
            h.m_277053_(data.active, "The Blood Moon did not end at dawn");
            NestBank bank = NestManager.bank(level, n);
            // A one-element array lets the lambdas of later steps set and read the late zombie.
            Zombie[] late = {null};

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(NestRecruiting.survivorsQueued() == 0,
                    "The survivors were not looked at")).m_177562_(() -> {
                // 5 survivors are the near zombie plus the four far ones; the five never-loaded
                // ids do not count.
                h.m_246336_(n.moon.survivors == 5 && n.moon.survivors <= SZConfig.NEST_SURVIVORS_PER_MOON.get(),
                        "Survivors enlisted: " + n.moon.survivors);
                NestLink link = NestTestKit.link(near);
                h.m_246336_(link != null && !link.admitted && link.phase == NestLink.Phase.JOINING
                                && !near.m_213877_(),
                        "The survivor a player sees is not walking home: "
                                + (link != null ? link.phase : null));
                h.m_277053_(near.getPersistentData().m_128441_("zenrovel_bloodmoon")
                                || near.getPersistentData().m_128441_("zenrovel_bloodmoon_player"),
                        "The survivor still carries the wave's tags");
                for (Zombie z : far) {
                    // Unseen survivors are banked as travellers.
                    NestBank.Sleeper s = bank.sleepers.stream()
                            .filter(x -> x.uuid.equals(z.m_20148_())).findFirst().orElse(null);
                    // A banked traveller must be removed from the world and only become available
                    // after dawn.
                    h.m_246336_(z.m_213877_() && s != null && s.availableAt > dawn,
                            "An unseen survivor was not banked as a traveller");
                }
                h.m_246336_(bank.sleepers.stream().noneMatch(s -> away.contains(s.uuid)),
                        "A survivor that was never loaded was enlisted");

                // A Blood Moon stopped by force sends nobody home.
                h.m_246336_(BloodMoon.forceStart(level), "The second Blood Moon would not rise");
                late[0] = NestTestKit.waveZombie(h, 3, 12, player);
                BloodMoon.forceStop(level);
            }).m_177544_(5).m_177562_(() -> {
                // the forced stop sent no zombie home, and nobody new enlisted
                h.m_246336_(NestLink.tag(late[0]) == null && n.moon.survivors == 5
                                && NestRecruiting.survivorsQueued() == 0,
                        "A Blood Moon stopped by force sent its zombies home");
                near.m_146870_();
                late[0].m_146870_();
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_bm_room", m_177042_ = 100)
    public static void bloodMoonRoomCountsLiveResidents(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            ServerPlayer player = NestTestKit.watcher(h, 2, 13);

            // Ten live residents.
            for (int i = 0; i < 10; i++)
                NestTestKit.resident(h, n, 7 + i % 5, 5 + i / 5 * 3, null, Job.FORAGER);
            // A zombie that is no resident.
            Zombie stranger = h.m_177168_(EntityType.f_20501_, 3, 2, 3);

            BloodMoon.forceStart(level);
            BloodMoonData data = BloodMoonData.get(level);
            int cap = SZConfig.BLOOD_MOON_MAX_ZOMBIES.get();
            // Only live residents within 48 blocks of the player are counted; the stranger is not
            // a resident and must not count.
            int residents = NestManager.liveResidentsNear(player, 48.0);
            int room = BloodMoon.room(data, player, cap);
            BloodMoon.forceStop(level);
            h.m_246336_(residents == 10, "Live residents near the player: " + residents);
            // The wave's room is the cap minus the live residents nearby; with the default cap of
            // 50 that is 40.
            h.m_246336_(room == cap - 10 && (cap != 50 || room == 40),
                    "The wave's share for the player next to the nest: " + room + " of " + cap);

            stranger.m_146870_();
            NestTestKit.live(h, n).forEach(Entity::m_146870_);
            h.m_177412_();
        });
    }

    // ------------------------------------------------------------------
    // ore and infection

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_ore_infect", m_177042_ = 300)
    public static void oreAndInfectionFeedTheNest(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Stone around the site.
            NestTestKit.stoneSite(h);
            Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
            NestLayout layout = NestManager.layout(n);

            // Twenty iron ore blocks, every third cell of the gate hall.
            List<BlockPos> hall = NestTestKit.carveCells(layout, layout.roomUnit(RoomType.GATE_HALL));
            for (int i = 0; i < 20; i++)
                level.m_7731_(hall.get(i * 3), Blocks.f_49996_.m_49966_(), 2);
            NestTestKit.plannedTo(n, 1);
            NestMaterializer.flush(level, n, true);
            n.virtual.clear();
            NestTestKit.clearItems(h);

            NestBank bank = NestManager.bank(level, n);
            int iron = NestTestKit.inChests(level, layout.anchors().stashChests, Items.f_151050_);
            // The 20 ore blocks must credit exactly 16 raw iron straight into the stash chests,
            // with nothing left in the inbox or the carry.
            h.m_246336_(iron == 16 && bank.inbox.isEmpty() && n.ore.carry == 0,
                    "Carved ore should credit exactly 16 raw iron to the stash today: "
                            + iron + ", inbox " + bank.inbox.size() + ", left " + n.ore.carry);
            h.m_246336_(hall.stream().noneMatch(c -> level.m_8055_(c).m_60713_(Blocks.f_49996_)),
                    "The ore was not dug out");

            // A villager killed by a resident on Hard rises as the nest's recruit.
            NestTestKit.forceTemp(n, NestTemp.HOT);
            Difficulty before = level.m_46791_();
            // On Hard a villager killed by a zombie always turns into a zombie villager, so the
            // single infection check below is deterministic.
            level.m_7654_().m_129827_(Difficulty.HARD, true);
            try {
                Zombie resident = NestTestKit.resident(h, n, 8, 7, null, Job.FORAGER);
                Villager villager = h.m_177321_(EntityType.f_20492_, 9, 2, 7);
                villager.m_6469_(level.m_269111_().m_269333_(resident), 1000.0F);
                List<ZombieVillager> risen = level.m_45976_(ZombieVillager.class,
                        AABB.m_82321_(NestTestKit.arena(h)).m_82400_(2.0));
                h.m_246336_(risen.size() == 1,
                        "The villager did not rise as a zombie villager: " + risen.size());
                NestLink link = NestTestKit.link(risen.get(0));
                h.m_246336_(link != null && link.nestId == n.id && link.job == Job.RECRUIT && !link.admitted
                                && n.tonight.recruits == 1,
                        "The infected villager is not the nest's recruit: "
                                + (link != null ? link.job : null));
                risen.forEach(Entity::m_146870_);
                resident.m_146870_();
            } finally {
                // The earlier difficulty is restored even if an assertion throws; Peaceful is
                // swapped for Normal so monsters are not removed in later tests.
                level.m_7654_().m_129827_(before == Difficulty.PEACEFUL ? Difficulty.NORMAL : before, true);
            }
            h.m_177412_();
        });
    }

    // ------------------------------------------------------------------
    // the sunken fortress

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_r3_sunken", m_177042_ = 100)
    public static void flatGroundGetsASunkenNest(GameTestHelper h) {
        setup(h);
        // Flat ground with the gate nine blocks below it.
        RockGrid flat = RockGrid.synthetic((x, z) -> 9, List.of(), List.of());
        NestPlan plan = NestPlanner.plan(flat,
                SiteCandidate.of(NestTestKit.FAR_ORIGIN, Direction.NORTH, SiteKind.SUNKEN), 42L);
        h.m_246336_(plan != null, "No fortress fits flat ground with its gate 9 below it");

        PlannedRoom approach = room(plan, RoomType.APPROACH);
        // The approach's minimum z must lie between -36 and -12, in front of the rest of the grid.
        h.m_246336_(approach.box().m_162398_() < -12 && approach.box().m_162398_() >= -36,
                "The approach stair should climb out beyond the old grid's front: " + approach.box());
        // Every room is planned
        for (RoomType type : new RoomType[]{RoomType.GATE_HALL, RoomType.BURROWS, RoomType.SHRINE,
                RoomType.CRYPT, RoomType.GREAT_HALL, RoomType.TREASURY, RoomType.WORKSHOP, RoomType.THRONE})
            h.m_246336_(plan.rooms().stream().anyMatch(r -> type.name().equals(r.type())),
                    "The sunken fortress has no " + type);
        NestLayout layout = NestLayout.generate(plan);
        h.m_246336_(layout.roomUnit(RoomType.APPROACH) >= 0 && layout.heartOp() >= 0,
                "The sunken fortress's layout has no approach or no heart");

        // Scoring: flat ground gives a covered sunken gate nine down.
        HillScorer scorer = new HillScorer(heights((x, z) -> 70, (x, z) -> false), 63, null, null);
        HillScorer.Score sunken = scorer.sunken(100000, 100000);
        // With the surface at 70, a gate at 61 lies 9 below it; the next check shows that 8 below,
        // at 62, is not enough cover.
        h.m_246336_(sunken != null && sunken.gate().m_123342_() == 61
                        && scorer.covered(sunken.gate(), sunken.facing()),
                "Flat ground should give a covered SUNKEN gate 9 down: " + sunken);
        h.m_277053_(scorer.covered(new BlockPos(100000, 62, 100000), sunken.facing()),
                "8 below flat ground should be too little cover");
        // A slope too low to cover the gate hall is refused.
        HillScorer low = new HillScorer(heights((x, z) -> z < 100000 ? 69 : 69 + Math.min(8, z - 100000 + 2),
                (x, z) -> false), 63, null, null);
        HillScorer.Score shallow = low.hillside(100000, 99998, Direction.SOUTH);
        // The slope must be refused as "shallow" even though its score reaches at least 4.0.
        h.m_246336_("shallow".equals(shallow.reject()) && shallow.score() >= 4.0,
                "A slope too low over the gate hall should be rejected as shallow: " + shallow);
        h.m_177412_();
    }

    // ------------------------------------------------------------------
    // a dissolved nest stays dissolved across a save and load

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_r3_dissolved", m_177042_ = 40)
    public static void aDissolvedNestStaysDissolved(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        BlockPos gate = n.gate();
        // A point 100 blocks east still lies inside the claimed area, so founding there must be
        // refused.
        h.m_246336_(NestManager.nestAt(level, gate) == n && !NestManager.canFoundAt(level, gate.m_7918_(100, 0, 0)),
                "The founded nest should hold its claim and its area");
        NestManager.dissolve(level, n);
        h.m_246336_(n.dissolved && NestManager.nestAt(level, gate) == null,
                "A dissolved nest still holds its claim");
        // Its area is free for other nests again.
        h.m_246336_(NestManager.canFoundAt(level, gate.m_7918_(100, 0, 0)),
                "A dissolved nest still keeps other nests away");
        // Across a reload nothing revives it.
        NestWorldData loaded = NestWorldData.load(NestManager.data(level).m_7176_(new CompoundTag()));
        Nest back = loaded.byId(n.id);
        h.m_246336_(back != null && back.dissolved && loaded.index().nestAt(gate) == null,
                "After a reload the dissolved nest came back to life: "
                        + (back != null ? back.save() : "gone"));
        h.m_177412_();
    }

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

    // Synthetic terrain for the hill scorer, from a height function and a wetness test.
    private static HillScorer.Heights heights(IntBinaryOperator h,
                                              BiPredicate<Integer, Integer> wet) {
        // The scorer reads terrain only through surface and wet, so a lambda pair stands in for a
        // real level and the tests never touch world blocks.
        return new HillScorer.Heights() {
            @Override public int surface(int x, int z) { return h.applyAsInt(x, z); }
            @Override public boolean wet(int x, int z) { return wet.test(x, z); }
        };
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_site_hill")
    public static void hillScorerFindsTheSlope(GameTestHelper h) {
        setup(h);
        // The hill is shifted to be centred on x = 100000, z = 100000, so the synthetic terrain
        // sits far from the arena's real chunks. The third argument, a position north of the hill,
        // is the one other thing this scorer gets that the later ones do not.
        HillScorer south = new HillScorer(
                heights((x, z) -> 70 + NestTestKit.hill(x - 100_000, z - 100_000), (x, z) -> false), 63,
                new BlockPos(100_000, 70, 99_800), null);
        // The list is read best first: the checks below take the head as the best site.
        List<HillScorer.Score> found = south.window(100_000, 99_994);
        // Checked before get(0), so an empty list fails with a message and not an index error.
        h.m_277053_(found.isEmpty(), "No hillside found in front of a slope");
        HillScorer.Score best = found.get(0);
        h.m_246336_(best.kind() == SiteKind.HILLSIDE && best.facing() == Direction.SOUTH
                        && best.score() >= 4.0,
                "The best site should be a hillside facing into the hill (south), score 4+: " + best);
        // The foot of the face is the hill's edge at z = 100000 on the 70 baseline, so the gate
        // sits on flat ground and not up the slope.
        h.m_246336_(best.gate().m_123343_() == 100_000 && best.gate().m_123342_() == 70,
                "The gate is not at the foot of the face: " + best.gate());
        // Every site in the window must face south. A single gate facing away from the hill fails
        // the test, even if the best site is right.
        for (HillScorer.Score s : found) {
            h.m_246336_(s.facing() == Direction.SOUTH, "A gate facing away from the hill: " + s);
        }
        // The hillside formula, checked directly at one gate.
        HillScorer.Score direct = south.hillside(100_000, 99_998, Direction.SOUTH);
        // The expected 9.5 is exact for this hill at this one gate. Any change to the hillside
        // formula or to NestTestKit.hill will move it, and the 1e-6 tolerance only absorbs
        // floating-point noise.
        h.m_246336_(direct.ok() && Math.abs(direct.score() - 9.5) < 1e-6,
                "The hillside formula: " + direct);
        // Facing east runs along the contour, so no face rises ahead of the gate. The reject code
        // is compared as the string "no_face".
        h.m_246336_("no_face".equals(south.hillside(100_000, 99_998, Direction.EAST).reject()),
                "Facing along the slope should find no face: "
                        + south.hillside(100_000, 99_998, Direction.EAST));
        // A slope rising to the west: the gate faces west at its foot.
        HillScorer west = new HillScorer(
                heights((x, z) -> 90 + NestTestKit.hill(z - 100_000, 100_000 - x), (x, z) -> false), 63, null, null);
        // The same hill is turned so it rises to the west, on a 90 baseline. This checks that
        // facing and gate placement follow the slope's direction and do not assume south.
        HillScorer.Score w = west.window(100_008, 100_000).get(0);
        h.m_246336_(w.kind() == SiteKind.HILLSIDE && w.facing() == Direction.WEST
                        && w.score() >= 4.0 && w.gate().m_123341_() == 100_000,
                "A slope rising to the west should give a gate facing west at its foot: " + w);
        h.m_177412_();
    }

    // — on flat ground no window yields a hillside, a wet apron or a ledge over a drop
    //   rejects one, and a trench gives a ravine —

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_site_reject")
    public static void hillScorerRejectsFlatWetAndCliffs(GameTestHelper h) {
        setup(h);
        // Sea level 63 lies below the flat 70 surface, so nothing here is wet and only the
        // flatness is tested.
        HillScorer flat = new HillScorer(heights((x, z) -> 70, (x, z) -> false), 63, null, null);
        List<HillScorer.Score> found = flat.window(100_000, 100_000);
        h.m_246336_(!found.isEmpty() && found.stream()
                        .noneMatch(s -> s.kind() == SiteKind.HILLSIDE),
                "Flat ground gave a hillside: " + found);
        // This relies on the emptiness check above. If found were empty, that assertion fails
        // before this get runs.
        HillScorer.Score sunken = found.get(0);
        // Flat ground falls back to a sunken site 8 down.
        h.m_246336_(sunken.kind() == SiteKind.SUNKEN && sunken.gate().m_123342_() == 61
                        && sunken.score() == 1.0,
                "Flat ground should give a SUNKEN site 8 down: " + sunken);

        // A hill with water in front of it: the wet apron disqualifies the hillside.
        HillScorer wet = new HillScorer(
                heights((x, z) -> 70 + NestTestKit.hill(x - 100_000, z - 100_000), (x, z) -> z < 100_000), 63, null, null);
        // The wet test covers all of z < 100000, the apron in front of the south-facing gate. The
        // scoring itself is the same as in the hill test, so only the wetness differs.
        h.m_246336_("wet".equals(wet.hillside(100_000, 99_998, Direction.SOUTH).reject()),
                "A wet apron was not rejected: " + wet.hillside(100_000, 99_998, Direction.SOUTH));
        h.m_246336_(wet.window(100_000, 99_994).stream()
                        .noneMatch(s -> s.kind() == SiteKind.HILLSIDE),
                "A hillside behind water was accepted");

        // A gate on a ledge over a drop.
        HillScorer cliff = new HillScorer(
                heights((x, z) -> z < 99_998 ? 50 : 70 + NestTestKit.hill(x - 100_000, z - 100_000) + 1, (x, z) -> false),
                63, null, null);
        // The ground drops to 50 for z < 99998, so the gate at 99999 stands on a ledge. The hill
        // is raised by 1 so the ledge edge is not level with the plain.
        HillScorer.Score onLedge = cliff.hillside(100_000, 99_999, Direction.SOUTH);
        h.m_246336_("cliff".equals(onLedge.reject()),
                "A gate on a ledge over a drop was not rejected: " + onLedge);
        // A narrow trench gives a ravine facing one of its walls.
        HillScorer trench = new HillScorer(
                heights((x, z) -> Math.abs(x - 100_000) <= 2 ? 70 : 90, (x, z) -> false), 63, null, null);
        // The trench is 5 wide (|x - 100000| <= 2) with walls 20 high. The gate is expected one
        // above the floor at 71, facing a wall along the X axis.
        List<HillScorer.Score> inTrench = trench.window(100_000, 100_000);
        h.m_246336_(!inTrench.isEmpty() && inTrench.get(0).kind() == SiteKind.RAVINE
                        && inTrench.get(0).score() == 3.0
                        && inTrench.get(0).facing().m_122434_() == Direction.Axis.X
                        && inTrench.get(0).gate().m_123342_() == 71,
                "A trench should be a RAVINE facing a wall: "
                        + (inTrench.isEmpty() ? "nothing" : inTrench.get(0)));
        h.m_246336_(inTrench.stream().noneMatch(s -> s.kind() == SiteKind.HILLSIDE),
                "A trench gave a hillside");
        h.m_177412_();
    }

    // — the rules: each refusal in turn, then that a good site passes —

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_site_rules", m_177042_ = 100)
    public static void siteRulesKeepTheirDistance(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        NestWorldData data = NestManager.data(level);
        // Day number from the game time, at 24000 ticks per day. The home and ruin ages below are
        // measured in these days.
        long day = level.m_46468_() / 24000L;
        BlockPos spawn = level.m_220360_();
        // Placed 3000 blocks from spawn on both axes so the spawn rule cannot fire for this gate.
        BlockPos gate = new BlockPos(spawn.m_123341_() + 3000, 64, spawn.m_123343_() + 3000);
        BoundingBox claim = new BoundingBox(gate).m_191961_(40);

        // A respawn point 200 blocks away leaves the site good
        UUID owner = UUID.randomUUID();
        // Homes are recorded in the shared world data and persist for the rest of the test. The
        // later cases clear or override each one they add.
        data.homes.respawn(owner, gate.m_7918_(200, 0, 0), day);
        h.m_246336_(SiteRules.distances(level, gate, claim, true).isEmpty(),
                "A good site broke rules: " + SiteRules.distances(level, gate, claim, true));

        // 100 blocks away from their respawn — too close
        UUID other = UUID.randomUUID();
        data.homes.respawn(other, gate.m_7918_(100, 0, 0), day);
        h.m_246336_(SiteRules.distances(level, gate, claim, true).contains("base_near"),
                "A respawn point 100 blocks away was allowed");
        // Clearing the respawn with null undoes the too-close home, so the dwelling case below
        // starts from a site that is good again.
        data.homes.respawn(other, null, day);

        // 120 blocks away, found by dwelling: the 30th sample makes it a home
        UUID dweller = UUID.randomUUID();
        // Exactly 29 samples, one short of the 30 that make a dwelling spot a home. The boundary
        // is checked on both sides.
        for (int i = 0; i < 29; i++) {
            data.homes.sample(dweller, gate.m_123341_() + 0.5, gate.m_123343_() + 120.5, day);
        }
        h.m_246336_(SiteRules.distances(level, gate, claim, true).isEmpty(),
                "29 samples already made a home");
        data.homes.sample(dweller, gate.m_123341_() + 0.5, gate.m_123343_() + 120.5, day);
        h.m_246336_(SiteRules.distances(level, gate, claim, true).contains("base_near"),
                "A dwell home 120 blocks away was allowed");
        // The dweller's entry is removed directly so its home does not leak into the later
        // distance checks.
        data.homes.players().remove(dweller);

        // Too far from every base
        BlockPos lonely = gate.m_7918_(1000, 0, 0);
        h.m_246336_(SiteRules.distances(level, lonely, new BoundingBox(lonely), true)
                        .contains("base_far"),
                "A site 800 blocks from every base was allowed");

        // Near the world spawn
        h.m_246336_(SiteRules.distances(level, spawn.m_7918_(100, 0, 0),
                        new BoundingBox(spawn.m_7918_(100, 0, 0)), true).contains("spawn"),
                "A site 100 blocks from the world spawn was allowed");
        // At 280 blocks from spawn the site must pass both the spawn rule and the far-from-base
        // rule. This assumes the homes set up earlier still count as bases within range.
        List<String> atSpawn =
                SiteRules.distances(level, spawn.m_7918_(280, 0, 0), new BoundingBox(spawn.m_7918_(280, 0, 0)), true);
        h.m_246336_(!atSpawn.contains("spawn") && !atSpawn.contains("base_far"),
                "280 blocks from the spawn: " + atSpawn);

        // Another nest nearby — too close; one further off is fine
        Nest near = NestManager.found(level,
                NestTestKit.dataPlan(gate.m_7918_(300, 0, -300), Direction.NORTH, 20), FoundReason.TEST);
        h.m_246336_(SiteRules.distances(level, gate, claim, true).contains("nest"),
                "Another nest 300 blocks away was allowed");
        // The nest is abandoned, then dropped from nests, and the ruin it left is cleared. Without
        // all three the nearby-nest or ruin rule would still hold the site out in the 600-block
        // check. changed() marks the data dirty.
        NestManager.abandon(level, near, AbandonCause.COMMAND, null);
        data.nests.remove(near);
        data.ruins.clear();
        data.changed();
        NestManager.found(level, NestTestKit.dataPlan(gate.m_7918_(600, 0, 0), Direction.NORTH, 20), FoundReason.TEST);
        h.m_246336_(SiteRules.distances(level, gate, claim, true).isEmpty(),
                "A nest 600 blocks away kept the site out");

        // Ruins: a fresh one 300 blocks away keeps the site out, one older than the
        // refound cooldown does not; one 100 blocks away always does
        int cooldown = SZConfig.NEST_REFOUND_COOLDOWN.get();
        // One day past the refound cooldown ages the ruin out of ruin_recent, but a ruin at 100
        // blocks is refused at any age.
        data.addRuin(new Ruin(gate.m_7918_(-300, 0, 0), day));
        h.m_246336_(SiteRules.distances(level, gate, claim, true).contains("ruin_recent"),
                "A fresh ruin 300 blocks away was allowed");
        data.ruins.clear();
        data.addRuin(new Ruin(gate.m_7918_(-300, 0, 0), day - cooldown - 1));
        h.m_246336_(SiteRules.distances(level, gate, claim, true).isEmpty(),
                "An old ruin 300 blocks away still keeps the site out");
        data.addRuin(new Ruin(gate.m_7918_(-100, 0, 0), day - 1000));
        h.m_246336_(SiteRules.distances(level, gate, claim, true).contains("ruin"),
                "A ruin 100 blocks away was allowed, however old");
        data.ruins.clear();

        // The world border
        double edge = level.m_6857_().m_61957_();
        // The world border's edge is read at run time. A 20-block inflate around a point 30 inside
        // the edge brings the claim to 10 from the border.
        BlockPos border = new BlockPos((int) edge - 30, 64, 0);
        h.m_246336_(SiteRules.distances(level, border, new BoundingBox(border).m_191961_(20),
                        true).contains("border"),
                "A claim 10 blocks from the world border was allowed");

        // A player near the site
        ServerPlayer player = NestTestKit.player(h, 7, 7);
        BlockPos underFoot = player.m_20183_().m_7918_(20, 0, 0);
        h.m_246336_(SiteRules.distances(level, underFoot, new BoundingBox(underFoot), true)
                        .contains("player"),
                "A site 20 blocks from a player was allowed");

        // The inhabited time of the claim's chunk, restored afterwards
        BoundingBox arena = NestTestKit.arena(h);
        BlockPos middle = h.m_177449_(new BlockPos(7, 2, 7));
        // The chunk holding the arena centre (block coordinates >> 4). Its inhabited time is
        // changed below and put back in finally, even when an assertion throws, so other tests see
        // the original value.
        LevelChunk chunk = level.m_7726_().m_7131_(middle.m_123341_() >> 4, middle.m_123343_() >> 4);
        long before = chunk.m_6319_();
        try {
            // The box is inset 2 blocks inside the chunk so the claim touches only this one loaded
            // chunk.
            BoundingBox inChunk = new BoundingBox(
                    chunk.m_7697_().m_45604_() + 2, arena.m_162396_(), chunk.m_7697_().m_45605_() + 2,
                    chunk.m_7697_().m_45608_() - 2, arena.m_162400_(), chunk.m_7697_().m_45609_() - 2);
            chunk.m_6141_(0L);
            List<String> clean = SiteRules.claim(level, inChunk,
                    SiteRules.probes(inChunk, h.m_177449_(new BlockPos(7, 2, 7)), List.of()), true);
            h.m_246336_(clean.isEmpty(), "A loaded, uninhabited claim broke rules: " + clean);
            // Past the inhabited limit
            chunk.m_6141_(SiteRules.inhabitedLimit() + 1200L);
            h.m_246336_(SiteRules.claim(level, inChunk, List.of(), true).contains("inhabited"),
                    "A chunk players lived in for 61 minutes was allowed");
        } finally {
            chunk.m_6141_(before);
        }

        // Unloaded chunks
        BoundingBox far = new BoundingBox(gate).m_191961_(8);
        h.m_246336_(SiteRules.claim(level, far, List.of(), true).contains("unloaded"),
                "A claim in unloaded chunks was allowed");
        h.m_177412_();
    }

    // — structure piece boxes are read from the chunk data and marked in the rock grid,
    //   and a chunk column with a missing start counts as foreign —

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_structs")
    public static void structureGuardReadsPieceBoxes(GameTestHelper h) {
        setup(h);
        // A chunk tag with one mineshaft start of one piece
        LocalFrame frame = LocalFrame.of(NestTestKit.FAR_ORIGIN, Direction.SOUTH);
        // The piece is given in frame-local coordinates and converted to world coordinates. The
        // assertions on the grid below check it in local terms again.
        BoundingBox pieceLocal = new BoundingBox(10, -10, 30, 14, -6, 34);
        BoundingBox piece = frame.toWorld(pieceLocal);
        CompoundTag chunk = new CompoundTag();
        CompoundTag structures = new CompoundTag();
        CompoundTag starts = new CompoundTag();
        CompoundTag start = new CompoundTag();
        start.m_128359_("id", "minecraft:mineshaft");
        ListTag children = new ListTag();
        CompoundTag child = new CompoundTag();
        // "BB" holds the six ints min x, y, z, then max x, y, z, matching BoundingBox's corner
        // order.
        child.m_128385_("BB", new int[]{
                piece.m_162395_(), piece.m_162396_(), piece.m_162398_(),
                piece.m_162399_(), piece.m_162400_(), piece.m_162401_()});
        children.add(child);
        start.m_128365_("Children", children);
        starts.m_128365_("minecraft:mineshaft", start);
        // An INVALID start
        CompoundTag invalid = new CompoundTag();
        invalid.m_128359_("id", "INVALID");
        starts.m_128365_("minecraft:desert_pyramid", invalid);
        structures.m_128365_("starts", starts);
        chunk.m_128365_("structures", structures);

        // The contract shown here: a list of boxes for a start that is present, an empty list for
        // an INVALID start, and null for a start or chunk tag that is missing.
        List<BoundingBox> boxes = StructureGuard.piecesFromNbt(chunk, "minecraft:mineshaft");
        h.m_246336_(boxes != null && boxes.size() == 1 && boxes.get(0).equals(piece),
                "The piece box was not read: " + boxes);
        h.m_246336_(StructureGuard.piecesFromNbt(chunk, "minecraft:stronghold") == null
                        && StructureGuard.piecesFromNbt(null, "minecraft:mineshaft") == null,
                "A start that isn't there must read as missing (null)");
        h.m_246336_(StructureGuard.piecesFromNbt(chunk, "minecraft:desert_pyramid").isEmpty(),
                "An INVALID start has no pieces");
        // Into the grid: the piece plus a margin is bad, and so is the column of a
        // chunk marked foreign
        RockGrid grid = NestTestKit.hillGrid();
        RockGrid fresh = RockGrid.synthetic(NestTestKit::hill, List.of(), List.of());
        BoundingBox gridWorld = frame.toWorld(new BoundingBox(-40, -32, -36, 40, 24, 90));
        ChunkPos column = new ChunkPos(frame.toWorld(-20, 0, 60));
        LongSet foreign = new LongOpenHashSet();
        foreign.add(column.m_45588_());
        // The margin 8 and the world's y range of -64 to 320 are passed explicitly. The foreign
        // chunk marks its whole column bad, from top to bottom.
        StructureGuard.mark(fresh, frame, gridWorld, boxes, foreign, 8, -64, 320);
        fresh.build();
        int margin = RockGrid.structureMargin();
        h.m_246336_(margin == 8, "structureMargin is not the default 8: " + margin);
        // The piece's local x runs 10 to 14, so x = 2 is exactly 8 out and bad, while x = 1 is 9
        // out and good. Its z runs 30 to 34, so z = 43 is 9 past 34 and good.
        h.m_246336_(fresh.bad(new BoundingBox(2, -8, 32, 2, -8, 32)) == 1
                        && fresh.bad(new BoundingBox(12, 2, 32, 12, 2, 32)) == 1,
                "The margin around the piece is not bad");
        h.m_246336_(fresh.bad(new BoundingBox(1, -8, 32, 1, -8, 32)) == 0
                        && fresh.bad(new BoundingBox(12, -8, 43, 12, -8, 43)) == 0,
                "Beyond the margin the rock should be good");
        h.m_246336_(fresh.structs().contains(pieceLocal), "The raw piece is not kept for the mines: " + fresh.structs());
        // Local x of -32 and -17 lie in the foreign column; -16 is across the 16-block chunk edge,
        // in the next column, and is good.
        h.m_246336_(fresh.bad(new BoundingBox(-32, -30, 60, -32, -30, 60)) == 1
                        && fresh.bad(new BoundingBox(-17, 20, 50, -17, 20, 50)) == 1,
                "The column of a missing start is not foreign");
        h.m_246336_(fresh.bad(new BoundingBox(-16, -20, 60, -16, -20, 60)) == 0,
                "The next chunk column should be good");
        h.m_246336_(grid.bad(new BoundingBox(12, -8, 32, 12, -8, 32)) == 0,
                "The plain hill has no structure in it");
        h.m_177412_();
    }

    // — biomes: the config's pattern, the override tag, and the quarts in the mask —

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_biomes")
    public static void biomePatternsMatch(GameTestHelper h) {
        setup(h);
        // The patterns in isolation…
        List<String> patterns = List.of("alexscaves:*", "minecraft:deep_dark");
        h.m_246336_(BiomeRules.matches("alexscaves:primordial_caves", patterns)
                        && BiomeRules.matches("minecraft:deep_dark", patterns),
                "A mod's wildcard or an exact id did not match");
        h.m_277053_(BiomeRules.matches("alexscavesplus:caves", patterns)
                        || BiomeRules.matches("minecraft:deep_darkness", patterns)
                        || BiomeRules.matches("minecraft:plains", patterns),
                "A pattern matched too much");

        // …and against the registry's biomes
        Registry<Biome> biomes = h.m_177100_().m_9598_().m_175515_(Registries.f_256952_);
        Holder.Reference<Biome> deepDark = biomes.m_246971_(Biomes.f_220594_);
        Holder.Reference<Biome> plains = biomes.m_246971_(Biomes.f_48202_);
        // the tag
        h.m_246336_(deepDark.m_203656_(ModTags.NEST_FORBIDDEN) && BiomeRules.forbidden(deepDark),
                "The deep dark is not forbidden (tag)");
        // mushroom fields carry no tag and are forbidden by the config's pattern
        Holder.Reference<Biome> mushrooms = biomes.m_246971_(Biomes.f_48215_);
        h.m_246336_(BiomeRules.forbidden(mushrooms)
                        && !mushrooms.m_203656_(ModTags.NEST_FORBIDDEN),
                "Mushroom fields are not forbidden by the config's pattern");
        h.m_277053_(BiomeRules.forbidden(plains), "Plains are forbidden");

        // In the mask: the forbidden quart and a margin around it are bad
        LocalFrame frame = LocalFrame.of(NestTestKit.FAR_ORIGIN, Direction.SOUTH);
        RockGrid grid = RockGrid.synthetic(NestTestKit::hill, List.of(), List.of());
        // Block coordinates >> 2 give biome quarts, the 4×4×4 cells of biome storage. The + binds
        // before >>, so the offset is added first.
        int qx = NestTestKit.FAR_ORIGIN.m_123341_() + 20 >> 2, qy = NestTestKit.FAR_ORIGIN.m_123342_() >> 2,
                qz = NestTestKit.FAR_ORIGIN.m_123343_() + 40 >> 2;
        BiomeRules.mask(grid, frame, qx, qy, qz);
        grid.build();
        // A 4×4×4 box that exactly covers the quart gives 64 bad cells.
        h.m_246336_(grid.bad(new BoundingBox(20, 0, 40, 23, 3, 43)) == 64,
                "The forbidden quart is not bad");
        // 8 blocks around it are bad, 9 blocks off the rock is good again
        h.m_246336_(grid.bad(new BoundingBox(12, 1, 41, 12, 1, 41)) == 1
                        && grid.bad(new BoundingBox(21, 11, 41, 21, 11, 41)) == 1
                        && grid.bad(new BoundingBox(21, 1, 51, 21, 1, 51)) == 1,
                "8 blocks around the quart are not bad");
        h.m_246336_(grid.bad(new BoundingBox(11, 1, 41, 11, 1, 41)) == 0
                        && grid.bad(new BoundingBox(21, 12, 41, 21, 12, 41)) == 0
                        && grid.bad(new BoundingBox(21, 1, 52, 21, 1, 52)) == 0,
                "9 blocks from the quart the rock should be good");
        h.m_177412_();
    }

    // ====================================================================================
    // Helpers
    // ====================================================================================

    record SkyHill(int y0, BoundingBox plate, BoundingBox hill, BoundingBox all) {}

    /**
     * Builds the boxes for a hill raised above the arena. y0 is 12 above the highest surface in
     * the -16 to 47 square, relative to the test origin, so the hill and its plate clear the real
     * terrain.
     */
    static SkyHill skyHill(GameTestHelper h) {
        int top = NestTestKit.surface(h, -16, -16, 47, 47);
        int y0 = top + 12 - h.m_177449_(BlockPos.f_121853_).m_123342_();
        BoundingBox plate = BoundingBox.m_162375_(h.m_177449_(new BlockPos(21, y0 - 2, 12)),
                h.m_177449_(new BlockPos(29, y0 - 1, 46)));
        BoundingBox hill = BoundingBox.m_162375_(h.m_177449_(new BlockPos(30, y0 - 2, 12)),
                h.m_177449_(new BlockPos(47, y0 + 11, 46)));
        BoundingBox all = BoundingBox.m_162375_(h.m_177449_(new BlockPos(17, y0 - 3, 8)),
                h.m_177449_(new BlockPos(47, y0 + 16, 47)));
        return new SkyHill(y0, plate, hill, all);
    }

    /**
     * Diagnostics for the failure messages: the arena's surfaces and, for the first failed site,
     * how its cells were classed and which rooms were found bad or under open sky.
     */
    static String siteDebug(GameTestHelper h, SkyHill sky, @Nullable SiteFinder.Result r) {
        ServerLevel level = h.m_177100_();
        LevelSiteProbe probe = new LevelSiteProbe(level);
        BlockPos plate = h.m_177449_(new BlockPos(25, 0, 30));
        BlockPos hill = h.m_177449_(new BlockPos(35, 0, 30));
        StringBuilder sb = new StringBuilder("; origin ").append(h.m_177449_(BlockPos.f_121853_).m_123344_())
                .append(", y0 (abs) ").append(h.m_177449_(new BlockPos(0, sky.y0(), 0)).m_123342_())
                .append(", plate surface ").append(probe.surface(plate.m_123341_(), plate.m_123343_()))
                .append(" wet ").append(probe.wet(plate.m_123341_(), plate.m_123343_()))
                .append(", hill surface ").append(probe.surface(hill.m_123341_(), hill.m_123343_()));
        if (r != null && !r.failures().isEmpty() && r.failures().get(0).site() != null) {
            com.zenrovel.nest.site.SiteCandidate site = r.failures().get(0).site();
            RockGrid.Scan scan = new RockGrid.Scan(probe, site, MiniPlan.CLAIM.m_191961_(3));
            scan.step(Long.MAX_VALUE);
            com.zenrovel.nest.plan.RockGrid grid = scan.grid();
            int[] counts = new int[6];
            for (int x = -10; x <= 9; x++) for (int y = -4; y <= 10; y++) for (int z = -6; z <= 13; z++) {
                counts[grid.cls(x, y, z)]++;
            }
            // unknown, sky, air, fluid, rock, foreign
            sb.append("; first site's cells unknown/sky/air/fluid/rock/foreign ").append(java.util.Arrays.toString(counts));
            grid.build();
            for (com.zenrovel.nest.plan.PlannedRoom room : MiniPlan.at(site.gate(), site.facing(), 1L).rooms()) {
                sb.append(' ').append(room.type()).append(" bad ").append(grid.bad(room.box().m_191961_(1)))
                        .append(" sky ").append(grid.sky(room.box().m_191961_(1)));
            }
        }
        return sb.toString();
    }

    /**
     * A search founds a hillside nest facing into the hill without loading chunks or spending long
     * ticks, blocks a second founding that day, and with chests in the way finds no fit and leaves
     * a cooldown.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_site", m_177042_ = 1600)
    public static void siteFinderFoundsANestInASkyHill(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        NestWorldData data = NestManager.data(level);
        SkyHill sky = skyHill(h);
        long dayTime = level.m_46468_();
        com.zenrovel.SZConfig.testNestLayout = "MINI";
        com.zenrovel.SZConfig.testNestSpawnDistance = 0;
        com.zenrovel.SZConfig.testNestVillageDistance = 0;
        net.minecraft.world.level.levelgen.structure.BoundingBox area =
                net.minecraft.world.level.levelgen.structure.BoundingBox.m_162375_(
                        h.m_177449_(new BlockPos(22, 0, 13)), h.m_177449_(new BlockPos(46, 0, 45)));
        com.zenrovel.SZConfig.testNestSiteArea = new net.minecraft.world.level.levelgen.structure.BoundingBox(
                area.m_162395_(), -64, area.m_162398_(),
                area.m_162399_(), 320, area.m_162401_());
        NestTestKit.fill(level, sky.all(), Blocks.f_50016_.m_49966_());
        NestTestKit.fill(level, sky.plate(), Blocks.f_50069_.m_49966_());
        NestTestKit.fill(level, sky.hill(), Blocks.f_50069_.m_49966_());
        // Zero the inhabited time of every loaded chunk around the arena, remembering it for the cleanup.
        Map<Long, Long> inhabited = new HashMap<>();
        BlockPos from = h.m_177449_(new BlockPos(-16, 0, -16));
        BlockPos to = h.m_177449_(new BlockPos(63, 0, 63));
        // Chunk coordinates are block coordinates shifted right by 4, so the box from -16 to 63
        // relative to the arena covers one chunk of margin on each side beyond the 0..47 area.
        for (int cx = from.m_123341_() >> 4; cx <= to.m_123341_() >> 4; cx++)
            for (int cz = from.m_123343_() >> 4; cz <= to.m_123343_() >> 4; cz++) {
                // Only chunks already loaded are touched; a null chunk is skipped, so the sweep
                // itself loads nothing and leaves the chunk count that the search is later
                // measured against unchanged.
                LevelChunk c = level.m_7726_().m_7131_(cx, cz);
                // The old inhabited time is kept by packed chunk position so the cleanup can put
                // back exactly what was there.
                if (c != null) { inhabited.put(c.m_7697_().m_45588_(), c.m_6319_()); c.m_6141_(0L); }
            }
        ServerPlayer player = NestTestKit.player(h, -15, -15);
        // The respawn point is set 200 blocks away so the player counts as roaming and can anchor
        // a search; the day passed is the game day, day time divided by 24000.
        data.homes.respawn(player.m_20148_(), player.m_20183_().m_7918_(-200, 0, 30), level.m_46468_() / 24000L);
        // Founding is refused before the configured first day, so the clock is moved to that day
        // plus 6000 ticks, the same time of day the other tests use.
        if (level.m_46468_() / 24000L < com.zenrovel.SZConfig.NEST_FIRST_DAY.get()) {
            level.m_8615_(com.zenrovel.SZConfig.NEST_FIRST_DAY.get() * 24000L + 6000L);
        }
        NestTestKit.time(h, 6000L);

        // Restores the arena, the chunks' inhabited time, the config and the clock; the last step
        // runs it before reporting any failure recorded by an earlier step.
        int[] chunks = {0};
        // The cleanup runs as the last step even after a failure, because guarded steps record
        // failures instead of throwing; reporting first would leave the arena, chunks, config and
        // clock altered.
        Runnable cleanup = () -> {
            NestTestKit.fill(level, sky.all(), Blocks.f_50016_.m_49966_());
            inhabited.forEach((key, time) -> {
                // The packed key is split back into its x and z chunk coordinates; chunks unloaded
                // since then are skipped.
                LevelChunk c = level.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
                if (c != null) c.m_6141_(time);
            });
            com.zenrovel.SZConfig.testNestFounding = false;
            level.m_8615_(dayTime);
        };
        // One-element arrays let the step lambdas share state: error holds the first failure,
        // chunks the loaded-chunk count before the measured search.
        String[] error = {null};
        h.m_177425_().m_177544_(60)
                .m_177562_(guarded(error, () -> {
                    SiteFinder.clear();
                    com.zenrovel.SZConfig.testNestFounding = true;
                    h.m_246336_(NestManager.foundingBlocked(level, false) == null,
                            "Founding is blocked: " + NestManager.foundingBlocked(level, false));
                    h.m_246336_(NestManager.nextAnchor(level) == player, "The roaming player is not the anchor");
                    h.m_246336_(NestManager.tryFounding(level) && SiteFinder.busy(), "No site search started");
                }))
                .m_177552_(() -> h.m_277053_(SiteFinder.busy(), "Still searching"))
                .m_177562_(guarded(error, () -> {
                    SiteFinder.Result warm = SiteFinder.last;
                    h.m_246336_(warm != null && warm.founded(), "No nest was founded: " + (warm == null ? "no result" : warm.failures() + " (gates seen: " + warm.sitesSeen() + ")") + siteDebug(h, sky, warm));

                    // The first search warms up; the nest is reset and a second search is measured.
                    NestManager.testReset(level);
                    data.homes.respawn(player.m_20148_(), player.m_20183_().m_7918_(-200, 0, 30), level.m_46468_() / 24000L);
                    // The loaded-chunk count is taken just before the measured search starts, so
                    // any chunk it loads shows up as a higher count afterwards.
                    chunks[0] = level.m_7726_().m_8482_();
                    h.m_246336_(NestManager.tryFounding(level) && SiteFinder.busy(), "No site search started");
                }))
                .m_177552_(() -> h.m_277053_(SiteFinder.busy(), "Still searching"))
                .m_177562_(guarded(error, () -> {
                    SiteFinder.Result r = SiteFinder.last;
                    h.m_246336_(r != null && r.founded(), "No nest was founded: " + (r == null ? "no result" : r.failures() + " (gates seen: " + r.sitesSeen() + ")") + siteDebug(h, sky, r));
                    Nest n = NestManager.byId(level, r.nestId());
                    // The gate is made relative to the arena origin so it can be compared with the
                    // hill's arena coordinates: x 30 is the foot of the hill face and z 12 to 46
                    // its span.
                    BlockPos gate = n.gate().m_121996_(h.m_177449_(BlockPos.f_121853_));
                    h.m_246336_(n.plan.facing() == Direction.EAST && gate.m_123341_() == 30
                        && gate.m_123342_() == sky.y0() && gate.m_123343_() >= 12 && gate.m_123343_() <= 46,
                        "The nest should face into the hill (east) with its gate at the foot of the face: " + gate + " " + n.plan.facing());
                    h.m_246336_(n.plan.site() == SiteKind.HILLSIDE && n.state == NestState.FOUNDING, "Not a founding hillside nest");

                    // The search must not have loaded any chunks.
                    int after = level.m_7726_().m_8482_();
                    h.m_246336_(after <= chunks[0], "The search loaded chunks: " + chunks[0] + " -> " + after);

                    // No tick of the search may take longer than 3 ms.
                    h.m_246336_(r.worstNanos() <= 3_000_000L,
                            "The search's longest tick: " + r.worstNanos() / 1e6 + " ms (" + r.worstPhase() + ", " + r.ticks() + " ticks)");

                    // One nest a day.
                    h.m_246336_("today".equals(NestManager.foundingBlocked(level, false)), "A second nest could be founded today");

                    // With chests placed along the hill's foot, a second search must find no fit.
                    NestManager.testReset(level);
                    data.homes.respawn(player.m_20148_(), player.m_20183_().m_7918_(-200, 0, 30), level.m_46468_() / 24000L);
                    // A chest every 4 blocks along the foot, z 12 to 46, one block above the base,
                    // leaves no stretch of face wide enough for the plan.
                    for (int z = 12; z <= 46; z += 4)
                        level.m_7731_(h.m_177449_(new BlockPos(34, sky.y0() + 1, z)), Blocks.f_50087_.m_49966_(), 2);
                    h.m_246336_(NestManager.tryFounding(level), "No second search started");
                }))
                .m_177552_(() -> h.m_277053_(SiteFinder.busy(), "Still searching"))
                .m_177562_(guarded(error, () -> {
                    SiteFinder.Result r = SiteFinder.last;
                    h.m_246336_(r != null && !r.founded() && NestManager.nests(level).isEmpty(),
                            "A nest was founded around the chests: " + (r == null ? "no result" : r.founded() + " " + r.failures()) + " nests " + NestManager.nests(level).stream().map(n -> n.id + "@" + n.gate().m_123344_() + " " + n.state).toList());
                    h.m_246336_(r.failures().stream().anyMatch(f -> f.rule().equals("no_fit")), "The chests should leave no fit: " + r.failures());
                    // A search that found nothing puts its anchor on cooldown.
                    h.m_246336_(SiteFinder.onCooldown(player.m_20148_(), level.m_46467_()), "A search that found nothing leaves no cooldown");
                }))
                .m_177562_(() -> { cleanup.run(); if (error[0] != null) h.m_177284_(error[0]); })
                .m_177543_();
    }

    /** Runs the body only while no earlier step failed, recording an assertion failure instead of throwing it. */
    static Runnable guarded(String[] error, Runnable body) {
        return () -> {
            // Once a step has failed, later steps do nothing, so only the first failure is
            // reported and no step runs on a broken state.
            if (error[0] != null) return;
            try {
                body.run();
            } catch (net.minecraft.gametest.framework.GameTestAssertException e) {
                error[0] = e.getMessage();
            }
        };
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_homes", m_177042_ = 100)
    public static void homesKnowWhoIsHome(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        NestWorldData data = NestManager.data(level);
        long day = level.m_46468_() / 24000L;

        // An online player is at home near the respawn point, and not far from it.
        ServerPlayer player = NestTestKit.player(h, 7, 7);
        // The respawn point is set 40 blocks east, inside the home radius, and the later 100-block
        // move is outside it.
        BlockPos home = player.m_20183_().m_7918_(40, 0, 0);
        player.m_9158_(Level.f_46428_, home, 0.0f, true, false);
        h.m_246336_(data.homes.get(player.m_20148_()) != null
                && home.equals(data.homes.get(player.m_20148_()).respawn), "The respawn point was not stored: " + data.homes.basesOf(player.m_20148_()));
        h.m_246336_(data.homes.isHome(level, player.m_20148_()), "40 blocks from home should be at home");
        player.m_9158_(Level.f_46428_, player.m_20183_().m_7918_(100, 0, 0), 0.0f, true, false);
        h.m_277053_(data.homes.isHome(level, player.m_20148_()), "100 blocks from home should not be at home");
        player.m_9158_(Level.f_46428_, home, 0.0f, true, false);

        // A stored respawn point is a base.
        UUID traveller = UUID.randomUUID();
        data.homes.respawn(traveller, home, day);
        h.m_246336_(data.homes.basesOf(traveller).size() == 1, "A respawn point is a base");

        // One sampling tick counts the online player.
        HomeRegistry.tick(level, 1200L);
        HomeRegistry.Entry entry = data.homes.get(player.m_20148_());
        h.m_246336_(entry.clusters.size() == 1 && entry.clusters.get(0).weight == 1.0,
                "The sampling did not count the player: " + entry.clusters.size());

        // 29 samples at one spot are not yet a home.
        UUID dweller = UUID.randomUUID();
        // 29 samples at one spot stay one below the 30 needed for a home.
        for (int i = 0; i < 29; i++) data.homes.sample(dweller, 500.5, 500.5, day);
        h.m_246336_(data.homes.basesOf(dweller).isEmpty(), "29 samples made a home");
        // A thirtieth sample ten blocks off still counts for the same spot.
        data.homes.sample(dweller, 510.5, 500.5, day);
        List<BlockPos> dwell = data.homes.basesOf(dweller);
        h.m_246336_(dwell.size() == 1 && Math.abs(dwell.get(0).m_123341_() - 500) <= 1,
                "30 samples at one spot should make a home: " + dwell);
        // Ten more samples at the first spot make it outweigh the single samples that follow.
        for (int i = 0; i < 10; i++)
            data.homes.sample(dweller, 500.5, 500.5, day);

        // Single samples 200 blocks apart each seed a cluster but make no new home.
        for (int i = 1; i <= 6; i++)
            data.homes.sample(dweller, 500.5 + 200 * i, 500.5, day);
        h.m_246336_(data.homes.get(dweller).clusters.size() == 6
                && data.homes.basesOf(dweller).size() == 1, "Clusters: " + data.homes.get(dweller).clusters.size());

        // Homes survive a save.
        HomeRegistry copy = HomeRegistry.load(data.homes.save());
        h.m_246336_(copy.basesOf(dweller).equals(data.homes.basesOf(dweller))
                && copy.basesOf(player.m_20148_()).equals(data.homes.basesOf(player.m_20148_())),
                "The homes did not survive saving");

        // After logging out the home stays known, but the player is no longer at home.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS
                .post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
        // The logout event alone does not take the player out of the level; discarding the entity
        // makes the player offline for isHome.
        level.m_143261_(player, Entity.RemovalReason.DISCARDED);
        h.m_246336_(home.equals(data.homes.get(player.m_20148_()).respawn), "The home was forgotten at logout");
        h.m_277053_(data.homes.isHome(level, player.m_20148_()), "An offline player is at home");

        // Players not seen for 31 days are pruned.
        data.homes.prune(day + 30L + 1L);
        h.m_246336_(data.homes.players().isEmpty(), "Players not seen for 31 days were kept");
        h.m_177412_();
    }


    /**
     * Founding needs a roaming player to anchor a search, and is blocked, without starting a
     * search, by each of mob griefing off, peaceful difficulty, the config switch, the first day,
     * the nest cap and the day's founding; with every condition restored it is open again.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_found_rules", m_177042_ = 100)
    public static void foundingRespectsTheRules(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        NestWorldData data = NestManager.data(level);
        long dayTime = level.m_46468_();
        net.minecraft.world.Difficulty difficulty = level.m_46791_();
        boolean griefing = level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46132_);
        int firstDay = com.zenrovel.SZConfig.NEST_FIRST_DAY.get();
        // The finally block puts back the game rule, difficulty, clock and config overrides, so a
        // failure here does not block founding in later tests.
        try {
            com.zenrovel.SZConfig.testNestFounding = true;
            level.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46132_).m_46246_(true, level.m_7654_());
            // Peaceful difficulty is itself a blocking rule, so it is lifted to normal for the
            // open-founding checks.
            if (difficulty == net.minecraft.world.Difficulty.PEACEFUL) level.m_7654_().m_129827_(net.minecraft.world.Difficulty.NORMAL, true);
            // Move to the first day on which nests may be founded.
            if (level.m_46468_() / 24000L < firstDay) level.m_8615_(firstDay * 24000L + 6000L);
            long day = level.m_46468_() / 24000L;

            h.m_246336_(NestManager.foundingBlocked(level, false) == null, "Founding is blocked: " + NestManager.foundingBlocked(level, false));

            // Without a roaming player no search starts.
            h.m_277053_(NestManager.tryFounding(level) || SiteFinder.busy(), "A search started with nobody about");
            ServerPlayer player = NestTestKit.player(h, 7, 7);
            // A respawn 50 blocks away counts as home, so the player anchors nothing; at 150
            // blocks the player is roaming.
            data.homes.respawn(player.m_20148_(), player.m_20183_().m_7918_(50, 0, 0), day);
            h.m_246336_(NestManager.nextAnchor(level) == null, "A player 50 blocks from home anchored a search");
            data.homes.respawn(player.m_20148_(), player.m_20183_().m_7918_(150, 0, 0), day);
            h.m_246336_(NestManager.nextAnchor(level) == player, "A roaming player did not anchor a search");

            level.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46132_).m_46246_(false, level.m_7654_());
            expectBlocked(h, "mob_griefing");
            level.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46132_).m_46246_(true, level.m_7654_());

            level.m_7654_().m_129827_(net.minecraft.world.Difficulty.PEACEFUL, true);
            expectBlocked(h, "peaceful");
            // If the saved difficulty was peaceful, normal is restored instead so the later rules
            // are tested with founding otherwise open; the finally block puts the saved difficulty
            // back.
            level.m_7654_().m_129827_(difficulty == net.minecraft.world.Difficulty.PEACEFUL ? net.minecraft.world.Difficulty.NORMAL : difficulty, true);

            com.zenrovel.SZConfig.testNestFounding = false;
            expectBlocked(h, "disabled");
            com.zenrovel.SZConfig.testNestFounding = true;

            long now = level.m_46468_();
            // The day before the first day blocks founding; the time is put back at once so the
            // later checks run on an allowed day.
            level.m_8615_((firstDay - 1) * 24000L + 6000L);
            expectBlocked(h, "first_day");
            level.m_8615_(now);

            // A cap of 0 blocks any founding; -1 turns the override off again.
            com.zenrovel.SZConfig.testMaxNests = 0;
            expectBlocked(h, "max_nests");
            com.zenrovel.SZConfig.testMaxNests = -1;

            // One nest counted on today's day is what makes foundingBlocked answer "today"; -1 and
            // 0 clear it.
            data.foundedDay = day;
            data.foundedCount = 1;
            expectBlocked(h, "today");
            data.foundedDay = -1;
            data.foundedCount = 0;

            // With every condition restored, founding is open again.
            h.m_246336_(NestManager.foundingBlocked(level, false) == null, "Founding is still blocked: " + NestManager.foundingBlocked(level, false));
        } finally {
            com.zenrovel.SZConfig.testNestFounding = false;
            com.zenrovel.SZConfig.testMaxNests = -1;
            SiteFinder.clear();
            level.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46132_).m_46246_(griefing, level.m_7654_());
            level.m_7654_().m_129827_(difficulty, true);
            level.m_8615_(dayTime);
        }
        h.m_177412_();
    }

    /**
     * Checks both that foundingBlocked names this exact reason and that tryFounding refuses
     * without starting a search.
     */
    private static void expectBlocked(GameTestHelper h, String why) {
        ServerLevel level = h.m_177100_();
        String blocked = NestManager.foundingBlocked(level, false);
        h.m_246336_(why.equals(blocked), "Founding should be blocked by " + why + ", not " + blocked);
        h.m_277053_(NestManager.tryFounding(level) || SiteFinder.busy(), "A search started although founding is blocked (" + why + ")");
    }


    /** {@code /zenrovel nest add} brings the new residents out at once: admitted, holding iron
     *  pickaxes, at a burrow's front and alerted. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_cmd_add", m_177042_ = 200)
    public static void nestAddBringsNewResidentsOut(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            NestTestKit.watcher(h, 2, 13);
            com.zenrovel.nest.build.NestLayout layout = NestManager.layout(n);

            // The command's result is the number of residents added, so 3 means all three miners
            // were taken.
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest add " + n.id + " 3 miner_iron");
            h.m_246336_(run.result() == 3 && run.has("zenrovel.command.nest.add.done"),
                    "nest add did not add 3 miners: " + run);

            long now = level.m_46467_();
            List<Mob> out = NestTestKit.residents(level, n);
            h.m_246336_(out.size() == 3, "3 new residents should have come out at once, not " + out.size()
                    + " (" + run + ")" + NestTestKit.describe(h, n));
            for (Mob mob : out) {
                NestLink link = NestTestKit.link(mob);
                boolean atBurrow = layout.anchors().burrows.stream()
                        .anyMatch(b -> mob.m_20182_().m_82554_(net.minecraft.world.phys.Vec3.m_82539_(b.front())) <= 2.5);
                h.m_246336_(link != null && link.admitted && mob.m_21205_().m_150930_(net.minecraft.world.item.Items.f_42385_)
                        && atBurrow, "A new resident is not an admitted iron miner at a burrow's front: "
                        + mob.m_21205_() + " at " + mob.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_());
                // New residents are woken as by a noise.
                h.m_246336_(link.alertUntil > now, "A new resident was not woken as by a noise");
            }
            // Residents brought out at once leave no virtual reserve and are all counted in the
            // population.
            h.m_246336_(n.virtual.isEmpty() && NestManager.population(level, n) == 3,
                    "The nest should have its 3 residents, none in reserve: "
                            + NestManager.population(level, n) + " " + n.virtual);

            // Remove the new residents.
            out.forEach(net.minecraft.world.entity.Entity::m_146870_);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_cmd_add_cold", m_177042_ = 100)
    public static void nestAddWaitsInReserveAndKeepsToTheCap(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            // COLD sends every added resident to the reserve, so none are spawned where they could
            // be counted or seen.
            NestTestKit.forceTemp(n, NestTemp.COLD); // cold: everybody queues in the reserve
            int max = SZConfig.NEST_MAX_RESIDENTS.get();

            // Five by hand: they wait in reserve
            NestTestKit.CommandRun five = NestTestKit.command(h, "zenrovel nest add " + n.id + " 5");
            h.m_246336_(five.result() == 5 && n.virtualTotal() == 5
                    && five.has("zenrovel.command.nest.add.away")
                    && !five.has("zenrovel.command.nest.add.over_cap"),
                    "5 new residents should wait in reserve: " + five + " " + n.virtual);
            // Nobody comes out of a nest nobody is near
            h.m_246336_(NestTestKit.live(h, n).isEmpty(), "Somebody came out of a nest nobody is near");
            // And on paper they dig with the rest
            h.m_246336_(NestSim.points(n, SimEnv.of(level)) > 0.0,
                    "The residents in reserve do not dig on paper");

            // 64 more: the cap holds, and the rest are said to be over it
            NestTestKit.CommandRun many = NestTestKit.command(h, "zenrovel nest add " + n.id + " 64");
            // 5 residents are already there, so 64 more fill only max - 5 places and the rest are
            // reported as over the cap.
            h.m_246336_(many.result() == max - 5
                    && many.has("zenrovel.command.nest.add.room")
                    && many.has("zenrovel.command.nest.add.over_cap")
                    && NestManager.population(level, n) == max,
                    "nest add 64 should fill the nest up to maxResidents (" + max + "): " + many
                            + ", population " + NestManager.population(level, n));

            // A full nest and an unknown kind are both said
            NestTestKit.CommandRun full = NestTestKit.command(h, "zenrovel nest add " + n.id + " 1");
            h.m_246336_(full.result() == 0 && full.has("zenrovel.command.nest.add.full")
                    && NestManager.population(level, n) == max,
                    "A full nest took one more: " + full);
            NestTestKit.CommandRun dragon = NestTestKit.command(h, "zenrovel nest add " + n.id + " 1 dragon");
            h.m_246336_(dragon.result() == 0 && dragon.has("zenrovel.command.nest.add.kind"),
                    "An unknown kind was not refused: " + dragon);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_cmd_revive", m_177042_ = 60)
    public static void nestAddRevivesANestThatDiedOut(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.stoneSite(h);
            Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
            NestTestKit.forceTemp(n, NestTemp.COLD);
            // The reserve is emptied so the nest dies out with no residents; the bank entry added
            // next is the only thing it still holds.
            n.virtual.clear();
            // Something in the bank's inbox before the nest dies out
            NestBank bank = NestManager.bank(level, n);
            bank.inbox.add(new NestBank.InboxEntry(new ItemStack(Items.f_42583_, 3), level.m_46467_()));
            NestManager.dissolve(level, n);
            int id = n.id;

            // Nest info tells it died out, and nest wake refuses it
            h.m_246336_(NestTestKit.command(h, "zenrovel nest info " + id)
                    .has("zenrovel.nest.state.dissolved"),
                    "nest info does not say that the nest died out");
            NestTestKit.CommandRun wake = NestTestKit.command(h, "zenrovel nest wake " + id);
            h.m_246336_(wake.has("zenrovel.command.nest.dissolved"),
                    "nest wake did not refuse a nest that died out");

            // A save without FoundersBack loads dissolved with no returns used
            CompoundTag saved = n.save();
            saved.m_128473_("FoundersBack");
            Nest old = Nest.load(saved);
            h.m_246336_(old.dissolved && old.foundersBack == 0,
                    "A 1.8.0 nest did not load dissolved with its founders' returns left");

            // Clocks three days old, then nest add 2 brings it back
            n.lastSim = level.m_46467_() - 72000;
            n.lastDay = level.m_46468_() / 24000 - 3;
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest add " + id
                    + " 2 digger");
            long today = level.m_46468_() / 24000;
            long g = level.m_46467_();
            h.m_246336_(run.result() == 2 && run.has("zenrovel.command.nest.add.revived")
                    && run.has("zenrovel.command.nest.add.done"),
                    "nest add did not bring the nest back: " + run);
            h.m_246336_(!n.dissolved && !n.letGo && NestManager.nestAt(level, n.gate()) == n,
                    "The nest is not alive and back in the index");
            // The clocks must equal the game time and day of the revive itself; with the old
            // clocks kept, the next advance would run the three dead days.
            h.m_246336_(NestManager.population(level, n) == 2
                            && n.lastDay == today && n.lastSim == g,
                    "The nest should have 2 residents and its clocks from now: "
                            + NestManager.population(level, n) + ", day " + n.lastDay + " of "
                            + today + ", last worked " + (g - n.lastSim) + " ticks ago");
            // The clock is current: the days it was dead do not make it dig
            int planned = n.planned;
            // With the clocks current, an advance at the same moment has no time to work through,
            // so the planned count must not change.
            NestSim.advance(n, NestTestKit.quietEnv(h));
            h.m_246336_(n.planned == planned,
                    "The nest brought back dug the days it was dead at once: "
                            + (n.planned - planned) + " ops");
            // Nest info tells a young nest's founders' returns
            h.m_246336_(NestTestKit.command(h, "zenrovel nest info " + id)
                    .has("message.zenrovel.nest.info.founders"),
                    "nest info does not tell a young nest's founders' returns");
            // And once none are left, nest info says so instead
            n.foundersBack = 2;
            NestTestKit.CommandRun noneLeft = NestTestKit.command(h, "zenrovel nest info " + id);
            h.m_246336_(noneLeft.has("message.zenrovel.nest.info.founders.none")
                    && !noneLeft.has("message.zenrovel.nest.info.founders"),
                    "nest info should say that no founders are left to come back: " + noneLeft);
            n.foundersBack = 0;
            // It survives the next dawn
            NestSim.advance(n, NestTestKit.quietEnv(h).at(g + 24000L, (today + 1) * 24000L + 1000L));
            h.m_246336_(!n.dissolved && n.isAlive(),
                    "The nest brought back died out again at the next dawn");

            // Later: the revived nest stays in the data, a nest that died out empty is removed,
            // and nest add on it is refused
            int[] gone = {-1};
            // The dissolve of an empty nest is checked on later ticks, and the command after that;
            // the steps of the sequence run in order.
            h.m_177425_().m_177544_(20).m_177562_(() -> {
                h.m_246336_(NestManager.byId(level, id) == n,
                        "The nest brought back was taken out of the data");
                Nest empty = NestManager.found(level,
                        NestTestKit.dataPlan(h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 2000),
                                Direction.NORTH, 8), FoundReason.TEST);
                gone[0] = empty.id;
                NestManager.dissolve(level, empty);
            }).m_177552_(() -> h.m_246336_(NestManager.byId(level, gone[0]) == null,
                    "A nest that died out empty is still in the data"))
              .m_177562_(() -> {
                NestTestKit.CommandRun none = NestTestKit.command(h, "zenrovel nest add " + gone[0] + " 1");
                h.m_246336_(none.result() == 0 && none.has("zenrovel.command.nest.add.unknown"),
                        "nest add on a nest that is gone: " + none);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_entry", m_177042_ = 120)
    public static void aNestWithoutBurrowsLetsItsResidentsOutAtItsGate(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.miniUpTo(h, RoomType.GATE_HALL);
            NestTestKit.watcher(h, 2, 13);
            NestLayout layout = NestManager.layout(n);
            h.m_277053_(NestPopulation.anyBurrowBuilt(n, layout),
                    "The young nest should have no burrow built yet");
            BlockPos outside = layout.anchors().gateOutside;
            BlockPos inside = layout.anchors().gateInside;

            // One resident in reserve; note where and who comes out first
            n.virtual.put("minecraft:zombie#normal", 1);
            Vec3[] first = {null};
            UUID[] firstId = {null};
            // The watcher stores only the first resident seen, and its place and id. Once first[0]
            // is set, later ticks skip the search.
            h.m_177423_(() -> {
                List<Mob> up = first[0] == null ? NestTestKit.residents(level, n) : List.of();
                if (!up.isEmpty()) { first[0] = up.get(0).m_20182_(); firstId[0] = up.get(0).m_20148_(); }
            });
            h.m_177425_().m_177552_(() -> h.m_246336_(first[0] != null,
                    "Nobody came out of the nest with no burrow at night"
                            + NestTestKit.describe(h, n)))
                    .m_177562_(() -> {
                h.m_246336_(atGate(first[0], outside, inside),
                        "The resident did not come out at the gate but at "
                                + BlockPos.m_274446_(first[0]).m_121996_(h.m_177449_(BlockPos.f_121853_))
                                .m_123344_());
                // A resident added by command comes out at the gate too
                NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest add " + n.id + " 1 digger_stone");
                List<Mob> up = NestTestKit.residents(level, n);
                // The new resident is the one whose id differs from the first resident's.
                Mob added = up.stream().filter(m -> !m.m_20148_().equals(firstId[0])).findFirst().orElse(null);
                h.m_246336_(run.result() == 1 && up.size() == 2 && added != null,
                        "nest add brought nobody out at the gate: " + run + NestTestKit.describe(h, n));
                h.m_246336_(atGate(added.m_20182_(), outside, inside),
                        "The new resident did not come out at the gate but at "
                                + added.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_());
                // The residents are removed so they do not stay in the arena after the test.
                up.forEach(Entity::m_146870_);
            }).m_177543_();
        });
    }

    /** Within 2.5 blocks of either end of the gate. */
    private static boolean atGate(Vec3 pos, BlockPos outside, BlockPos inside) {
        // 2.5 blocks is measured from the block centre of either end of the gate.
        return pos.m_82554_(Vec3.m_82539_(outside)) <= 2.5 || pos.m_82554_(Vec3.m_82539_(inside)) <= 2.5;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_cmd_adopt", m_177042_ = 400)
    public static void nestAdoptTakesZombiesInAndSaysWhoNot(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            NestTestKit.watcher(h, 2, 13);
            // A plain zombie in a helmet, a named one, a drowned, a skeleton, and one that
            // already lives here
            Zombie plain = h.m_177168_(EntityType.f_20501_, 2, 2, 3);
            plain.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            Zombie named = h.m_177168_(EntityType.f_20501_, 2, 2, 5);
            named.m_6593_(Component.m_237113_("Bob"));
            Drowned drowned = h.m_177168_(EntityType.f_20562_, 2, 2, 9);
            Mob skeleton = h.m_177168_(EntityType.f_20524_, 2, 2, 11);
            Zombie resident = NestTestKit.resident(h, n, 9, 7, null, Job.FORAGER);

            List<Mob> all = List.of(plain, named, drowned, skeleton, resident);
            all.forEach(m -> m.m_20049_("sz_adopt"));
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest adopt " + n.id + " @e[tag=sz_adopt]");
            // Only the plain one: everybody else is said
            h.m_246336_(run.result() == 1 && run.has("zenrovel.command.nest.adopt.done"),
                    "nest adopt should take the plain zombie only: " + run);
            // Each refused zombie must be reported with its own reason key.
            for (String reason : List.of("named", "drowned", "not_smart", "here"))
                h.m_246336_(run.has("zenrovel.command.nest.adopt.reason." + reason),
                        "nest adopt did not say who was not taken for " + reason + ": " + run);
            NestLink link = NestTestKit.link(plain);
            h.m_246336_(link != null && link.job == Job.RECRUIT && link.phase == NestLink.Phase.JOINING
                            && !link.admitted,
                    "The adopted zombie is not a recruit walking in: "
                            + (link != null ? link.job + "/" + link.phase + " " + link.admitted : null));
            // Adopting counts in the nest's recruit total but leaves tonight's quota untouched.
            h.m_246336_(n.stats.recruits == 1 && n.tonight.recruits == 0,
                    "An adopted zombie should count as a recruit, not against tonight's quota: "
                            + n.stats.recruits + " / " + n.tonight.recruits);
            h.m_246336_(NestLink.tag(named) == null && NestLink.tag(drowned) == null && NestLink.tag(skeleton) == null,
                    "Somebody refused was linked");

            // The walk in: it is admitted inside the gate with a job of its own
            h.m_177361_(() -> {
                NestLink l = NestTestKit.link(plain);
                h.m_246336_(l != null && l.admitted && l.job != Job.RECRUIT && l.inside,
                        "The adopted zombie was not admitted inside the gate"
                                + NestTestKit.describe(h, n));
                // All spawned mobs are removed once the last check has run.
                all.forEach(Entity::m_146870_);
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_founding_recruit", m_177042_ = 100)
    public static void aFoundingNestTakesRecruitsToo(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // Recruiting always succeeds in this test
            SZConfig.testRecruitChance = 1.0;
            ServerLevel level = h.m_177100_();
            // Built up to the burrows: still founding, without a heart
            Nest n = NestTestKit.miniUpTo(h, RoomType.BURROWS);
            BlockPos gate = n.gate();
            h.m_246336_(n.state == NestState.FOUNDING,
                    "The young nest should have no heart yet: " + n.state);
            Zombie first = h.m_177168_(EntityType.f_20501_, 2, 2, 7);
            first.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            // The spawn point is 60 blocks west of the gate; the same offset is used after the
            // dissolve, so only the nest's state differs.
            boolean joined = NestRecruiting.considerNatural(level, first, MobSpawnType.NATURAL,
                    gate.m_7918_(-60, 0, 0));
            h.m_246336_(joined, "A natural zombie did not join a young nest");
            NestLink link = NestTestKit.link(first);
            h.m_246336_(link != null && link.job == Job.RECRUIT && n.state == NestState.FOUNDING,
                    "The young nest's recruit is not joining: "
                            + (link != null ? link.job : null) + " " + n.state);
            // A nest that died out takes no recruits
            NestManager.dissolve(level, n);
            Zombie second = h.m_177168_(EntityType.f_20501_, 2, 2, 9);
            h.m_277053_(NestRecruiting.considerNatural(level, second, MobSpawnType.NATURAL,
                            gate.m_7918_(-60, 0, 0)),
                    "A zombie joined a nest that died out");
            h.m_246336_(NestLink.tag(second) == null, "A zombie was tagged for a nest that died out");
            level.m_45976_(Zombie.class, AABB.m_82321_(NestTestKit.arena(h)))
                    .forEach(Entity::m_146870_);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_founders_back", m_177042_ = 20)
    public static void anEmptyFoundingNestGetsItsFoundersBackTwice(GameTestHelper h) {
        setup(h);
        // The days are simulated by direct calls, so this test needs no wait for loading or ticks.
        ServerLevel level = h.m_177100_(); // nothing here waits for ticks: the days are simulated
        SimEnv env = NestTestKit.quietEnv(h);
        long day = level.m_46468_() / 24000L;
        long t = level.m_46467_();
        int ruins = NestManager.data(level).ruins.size();
        // Far from the arena, so no other nest is near
        BlockPos far = h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 2000);
        Nest n = NestManager.found(level, NestTestKit.dataPlan(far, Direction.NORTH, 8), FoundReason.TEST);
        n.virtual.clear(); // no residents

        // The first empty dawn brings back a digger and a miner
        n.lastDay = day;
        n.lastSim = t;
        // Each advance goes one day further and 1000 ticks past that day's start, so each call
        // runs exactly one dawn.
        NestSim.advance(n, env.at(t + 24000L, (day + 1L) * 24000L + 1000L));
        int diggers = 0, miners = 0;
        // Resident keys hold the job after '#', so the counts are summed by substring.
        for (Object2IntMap.Entry<String> e : n.virtual.object2IntEntrySet()) {
            diggers += e.getKey().contains("#digger") ? e.getIntValue() : 0;
            miners += e.getKey().contains("#miner") ? e.getIntValue() : 0;
        }
        h.m_246336_(!n.dissolved && n.foundersBack == 1 && NestManager.population(level, n) == 2
                        && diggers == 1 && miners == 1,
                "The first empty dawn should bring a digger and a miner back: dissolved "
                        + n.dissolved + ", returns " + n.foundersBack + ", " + n.virtual);

        // The second empty dawn brings two founders back again
        n.virtual.clear();
        NestSim.advance(n, env.at(t + 48000L, (day + 2L) * 24000L + 1000L));
        h.m_246336_(!n.dissolved && n.foundersBack == 2 && NestManager.population(level, n) == 2,
                "The second empty dawn should bring two founders back: dissolved "
                        + n.dissolved + ", returns " + n.foundersBack + ", " + n.virtual);

        // The third empty dawn ends the nest quietly, with no ruin left behind
        n.virtual.clear();
        NestSim.advance(n, env.at(t + 72000L, (day + 3L) * 24000L + 1000L));
        // A nest that dies out while still FOUNDING must leave the ruin count as it was before the
        // test.
        h.m_246336_(n.dissolved && n.state == NestState.FOUNDING && NestManager.data(level).ruins.size() == ruins,
                "The third empty dawn should end the nest quietly (no ruin): dissolved "
                        + n.dissolved + ", " + n.state);

        // With a night's recruit, the founders and the recruit make three
        Nest other = NestManager.found(level, NestTestKit.dataPlan(far.m_7918_(0, 0, 1000), Direction.NORTH, 8), FoundReason.TEST);
        other.virtual.clear();
        other.lastDay = day;
        other.lastSim = t;
        // One night's recruit on top of the two founders gives the population of 3 checked below.
        NestSim.advance(other, env.withNights(1, 0, false).at(t + 24000L, (day + 1L) * 24000L + 1000L));
        h.m_246336_(!other.dissolved && other.foundersBack == 1 && NestManager.population(level, other) == 3,
                "The founders and the night's recruit should make 3: " + other.virtual);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_work_speed", m_177042_ = 20)
    public static void workSpeedSpeedsUpTheWork(GameTestHelper h) {
        setup(h);
        SZConfig.testRoles = true;
        ServerLevel level = h.m_177100_();
        // The test reads the configured default, not any override, so a change to the default
        // shows up here.
        h.m_246336_(SZConfig.NEST_WORK_SPEED.getDefault() == 1.5,
                "workSpeed should be 1.5 by default: " + SZConfig.NEST_WORK_SPEED.getDefault());
        try {
            // Digging stone: workSpeed 2 digs twice as fast as 1
            BlockPos cell = h.m_177449_(new BlockPos(7, 1, 7));
            BlockState stone = Blocks.f_50069_.m_49966_();
            Zombie miner = EntityType.f_20501_.m_20615_(level);
            miner.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42385_));
            // The override replaces the configured work speed; the same miner, block and position
            // are used for both readings, so their ratio shows the speed alone.
            SZConfig.testNestWorkSpeed = 1.0;
            float slow = NestWorkGoal.progressPerTick(miner, level, cell, stone);
            SZConfig.testNestWorkSpeed = 2.0;
            float fast = NestWorkGoal.progressPerTick(miner, level, cell, stone);
            h.m_246336_(slow > 0.0f && Math.abs(fast / slow - 2.0f) <= 0.01f,
                    "workSpeed 2 should dig twice as fast as 1: " + slow + " -> " + fast);
            // Placing a block: at 1.5 a block goes in every 10 ticks
            SZConfig.testNestWorkSpeed = 1.5;
            // At 1.5 one block goes in every 10 ticks; this pins the work speed to a fixed place
            // interval.
            h.m_246336_(NestWorkGoal.placeTicks(miner) == 10,
                    "At workSpeed 1.5 a block should go in every 10 ticks, not " + NestWorkGoal.placeTicks(miner));
            // And on paper the same: two simulated days dig twice as many ops at 2.0 as at 1.0
            double[] speeds = {1.0, 2.0};
            int[] dug = new int[2];
            for (int i = 0; i < 2; i++) {
                SZConfig.testNestWorkSpeed = speeds[i];
                Nest n = new Nest(9100 + i, NestTestKit.dataPlan(h.m_177449_(new BlockPos(7, 2, 7)), Direction.EAST, 24));
                // Stage ends far beyond any op count, so neither run stops at a stage boundary and
                // the two dig counts can be compared.
                n.stageEnd = new int[]{1_000_000, 2_000_000, 3_000_000, 4_000_000};
                n.virtual.put("minecraft:zombie#miner:iron", 2);
                NestBank bank = new NestBank();
                SimEnv env = SimEnv.of(level).withNights(0, 0, false).withBanks(nest -> bank);
                // Fixed clocks rather than the level's clocks make both runs simulate the same
                // span from the same start, so only the work speed differs.
                long g = 5_000_000L;
                long day = 100;
                n.lastSim = g;
                n.lastDay = day;
                n.founded = day;
                NestSim.advance(n, env.at(g, day * 24000L + 6000L));
                NestSim.advance(n, env.at(g + 24000L, (day + 1) * 24000L + 6000L)); // a second day
                dug[i] = n.planned;
            }
            // Allows one op of rounding, since an op only counts once it is whole: 2 * 37 must
            // come within 1 of the fast run's count.
            h.m_246336_(dug[0] > 0 && Math.abs(dug[1] - 2 * dug[0]) <= 1,
                    "workSpeed 2 should dig twice the ops of 1 on paper: " + Arrays.toString(dug));
        } finally {
            // The finally block puts the override back to -1 even when a check throws, so later
            // tests never run at a work speed set here.
            SZConfig.testNestWorkSpeed = -1.0;
        }
        h.m_177412_();
    }

    // A recruit adopted at a nest whose gate is not dug yet slips in: it joins the
    // sleepers, leaves the recruit job and gets no burrow.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_slip_in", m_177042_ = 700)
    public static void aRecruitAtAnUndugGateSlipsIn(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.miniUpTo(h, RoomType.GATE);
            NestTestKit.watcher(h, 2, 13);
            NestTestKit.time(h, 6000L);
            // The helmet is put on before adoption, in the same way as the resident in the ground
            // test.
            Zombie recruit = h.m_177168_(EntityType.f_20501_, 2, 2, 3);
            recruit.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            // The recruit is adopted while the gate is still undug, which is the case under test.
            NestRecruiting.adoptByCommand(level, n, recruit);
            UUID id = recruit.m_20148_();
            h.m_177361_(() -> {
                // The recruit counts as slipped in only if it has left the world and a sleeper
                // with its UUID is in the bank.
                NestBank.Sleeper s = NestManager.bank(level, n).sleepers.stream()
                        .filter(sl -> sl.uuid.equals(id)).findFirst().orElse(null);
                h.m_246336_(recruit.m_213877_() && s != null,
                        "The recruit at the gate of rock did not slip in: it is at "
                                + recruit.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_()
                                + NestTestKit.describe(h, n));
                // A slipped-in sleeper must have left the recruit job and have burrow -1. This
                // line runs only once the check above has passed, so s is not null here.
                h.m_246336_(s.job != Job.RECRUIT && s.burrow == -1,
                        "The recruit that slipped in was not admitted (or got a burrow): "
                                + s.job + " " + s.burrow);
            });
        });
    }

    // nest add brings some newcomers out at the gate and keeps the rest as a reserve. It
    // also says why the rest wait, and says so when the live cap is full.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_cmd_add_spread", m_177042_ = 100)
    public static void nestAddSpreadsItsNewcomersAndSaysWhyTheRestWait(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.miniUpTo(h, RoomType.GATE_HALL);
            NestTestKit.watcher(h, 2, 13);
            NestLayout layout = NestManager.layout(n);
            BlockPos outside = layout.anchors().gateOutside;
            BlockPos inside = layout.anchors().gateInside;
            NestTestKit.CommandRun ten = NestTestKit.command(h,
                    "zenrovel nest add " + n.id + " 10 normal");
            List<Mob> out = NestTestKit.residents(level, n);
            // Of 10 newcomers, 2 come out at this young nest and the other 8 go into the reserve
            // as a count. So virtualTotal must equal 10 minus those out.
            h.m_246336_(ten.result() == 10 && out.size() == 2
                            // The rest stay as a number in the reserve.
                            && n.virtualTotal() == 10 - out.size(),
                    "nest add 10 at a young nest should bring 2 out at its gate and keep 8 in"
                            + " reserve: " + ten + ", out " + out.size() + NestTestKit.describe(h, n));
            h.m_246336_(out.stream().allMatch(m -> atGate(m.m_20182_(), outside, inside)),
                    "The newcomers did not come out at the gate");
            // The watcher is near, so the message about the rest coming out later must appear and
            // the message for a nest with nobody near must not.
            h.m_246336_(ten.has("zenrovel.command.nest.add.later")
                            && !ten.has("zenrovel.command.nest.add.away"),
                    "nest add should say that the rest come out later (a player is near): " + ten);

            // With the live cap at what is already out, nothing more spawns, and the command says so.
            SZConfig.testNestMaxLive = n.liveLoaded;
            NestTestKit.CommandRun capped = NestTestKit.command(h,
                    "zenrovel nest add " + n.id + " 2 normal");
            h.m_246336_(capped.result() == 2
                            && NestTestKit.residents(level, n).size() == out.size()
                            && capped.has("zenrovel.command.nest.add.capped")
                            && !capped.has("zenrovel.command.nest.add.away"),
                    "With the live cap full nest add should say so: " + capped);
            // The residents are removed before the test succeeds so that they do not stay in the
            // arena.
            NestTestKit.residents(level, n).forEach(Entity::m_146870_);
            h.m_177412_();
        });
    }

    // A nest of one or two residents still digs: a lone resident becomes the worker, and of
    // two residents exactly one does.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_small_crew", m_177042_ = 100)
    public static void aNestOfOneOrTwoStillDigs(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.miniUpTo(h, RoomType.GATE_HALL);
            NestTestKit.watcher(h, 2, 13);
            NestLayout layout = NestManager.layout(n);
            Zombie first = NestTestKit.resident(h, n, 2, 5, null, Job.FORAGER);
            // An array, because the second resident is created inside a later step's lambda.
            Zombie[] second = new Zombie[1];
            h.m_177425_().m_177552_(() -> {
                // The survey must find work first, or assign would have nothing to hand out.
                NestConstruction.survey(level, n, layout, level.m_46467_());
                h.m_246336_(NestJobs.workAvailable(n),
                        "The young nest has no work while a player watches" + NestTestKit.describe(h, n));
            }).m_177562_(() -> {
                NestJobs.assign(level, n);
                h.m_246336_(NestTestKit.link(first).job == Job.WORKER,
                    "A nest's only resident should dig: " + NestTestKit.link(first).job);

            // Two residents: one of them works.
                second[0] = NestTestKit.resident(h, n, 2, 9, null, Job.FORAGER);
                NestJobs.assign(level, n);
            // Exactly one of the two residents may be a worker after assign runs again.
            long workers = List.of(first, second[0]).stream()
                    .filter(z -> NestTestKit.link(z).job == Job.WORKER).count();
            h.m_246336_(workers == 1L,
                    "Two residents should give one worker, not " + workers + ": "
                            + NestTestKit.link(first).job + " " + NestTestKit.link(second[0]).job);
                first.m_146870_();
                second[0].m_146870_();
            }).m_177543_();
        });
    }

    // A resident that comes out on the ground above a nest whose gate is not dug yet (on top
    // of a block of stone 16 high) still gets home.
    @GameTest(m_177046_ = "arena", m_177042_ = 900, m_177043_ = "sz_nest_entry_ground")
    public static void aResidentOnTheGroundAboveAnUndugPitGetsHome(GameTestHelper h) {
        setup(h);
        whenLoaded(h, new BoundingBox(2, 0, 20, 34, 0, 34), () -> {
            ServerLevel level = h.m_177100_();
            // The first layer above the ground, relative to the test.
            int ry = NestTestKit.surface(h, 2, 20, 34, 34) + 1 - h.m_177449_(BlockPos.f_121853_).m_123342_();
            // A floor over the site.
            BoundingBox floor = NestTestKit.sky(h, new BoundingBox(2, ry, 20, 34, ry, 34));
            // A block of stone 16 high over the east part of the site, where the nest lies.
            BoundingBox rock = NestTestKit.sky(h, new BoundingBox(16, ry + 1, 20, 34, ry + 16, 34));
            Nest n = NestManager.found(level, MiniPlan.at(
                            h.m_177449_(new BlockPos(24, ry + 1, 27)), Direction.EAST, 42L),
                    FoundReason.TEST);
            NestLayout layout = NestManager.layout(n);
            // Exactly one resident is held in reserve, so at most one can come out, and up[0]
            // names it.
            n.virtual.clear();
            n.virtual.put("minecraft:zombie#normal", 1);
            NestTestKit.forceTemp(n, NestTemp.HOT);

            BlockPos outside = layout.anchors().gateOutside;
            // The gate must sit at y ry+1 in world space, which is the foot of the stone. With no
            // burrow built, the resident has no dug way in.
            h.m_246336_(outside.m_123342_() == h.m_177449_(new BlockPos(0, ry + 1, 0)).m_123342_()
                            && !NestPopulation.anyBurrowBuilt(n, layout),
                    "The gate should lie at the foot of the stone, with no burrow built");

            // A watcher beside the site.
            ServerPlayer watcher = NestTestKit.watcher(h, 10, 31);
            watcher.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(10, ry + 1, 31))));

            // Holders of length one, because the lambdas can only capture effectively final
            // locals.
            Mob[] up = new Mob[1];
            Vec3[] first = new Vec3[1];
            h.m_177423_(() -> {
                // Only the first resident seen is recorded. Once up[0] is set, the list stays
                // empty and first[0] keeps the spot where it came out.
                List<Mob> out = up[0] == null ? NestTestKit.residents(level, n) : List.of();
                if (!out.isEmpty()) {
                    up[0] = out.get(0);
                    first[0] = up[0].m_20182_();
                    // The helmet is put on at once so the resident can stay outside long enough to
                    // be watched heading home.
                    up[0].m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
                }
            });
            // The first step only asserts that someone came out. The position check follows in a
            // later step, once first[0] is known to be set.
            h.m_177425_().m_177552_(() -> h.m_246336_(up[0] != null,
                    "Nobody came out of the young nest at night" + NestTestKit.describe(h, n))
            ).m_177562_(() -> {
            // It came out on top of the stone, above the gate's spot.
                double across = Math.hypot(first[0].f_82479_ - (outside.m_123341_() + 0.5),
                    first[0].f_82481_ - (outside.m_123343_() + 0.5));
                // The stone fills ry+1 through ry+16, so its top face is 16 above the gate's y of
                // ry+1. The resident must stand within 0.6 of the gate block's centre horizontally
                // and within 0.1 of that height.
                h.m_246336_(across <= 0.6
                            && Math.abs(first[0].f_82480_ - (outside.m_123342_() + 16)) < 0.1,
                    "The resident should have come out on the stone 16 above the gate's spot, not at "
                        + BlockPos.m_274446_(first[0]).m_121996_(outside).m_123344_());
                NestTestKit.time(h, 21800L);
            }).m_177552_(() -> {
            UUID id = up[0].m_20148_();
                h.m_246336_(up[0].m_213877_() && NestManager.bank(level, n).sleepers.stream()
                                .anyMatch(s -> s.uuid.equals(id)),
                        "The resident on the ground above the pit did not get home: it is "
                            + up[0].m_20183_().m_121996_(outside).m_123344_() + " from the gate's spot"
                            + NestTestKit.describe(h, n));
            }).m_177562_(() -> {
                // The stone and the floor are cleared again so that later tests in the same arena
                // do not start on them.
                NestTestKit.fill(level, rock, Blocks.f_50016_.m_49966_());
                NestTestKit.fill(level, floor, Blocks.f_50016_.m_49966_());
            }).m_177543_();
        });
    }

    // A config file that still holds the old default of 36 residents is migrated to 70,
    // once; a value the admin chose and a later version's file are left alone. The test
    // works on files in a temporary directory.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_pop_config", m_177042_ = 100)
    public static void configMigratesTheOldPopulationOnce(GameTestHelper h) {
        setup(h);
        // The default population caps per stage.
        h.m_246336_(SZConfig.NEST_MAX_RESIDENTS.getDefault() == 70
                        && Nest.basePopulationCap(1) == 20 && Nest.basePopulationCap(2) == 35
                        && Nest.basePopulationCap(3) == 50 && Nest.basePopulationCap(4) == 70
                        && Nest.baseStagePopulation(2) == 8 && Nest.baseStagePopulation(3) == 14
                        && Nest.baseStagePopulation(4) == 20,
                "The population defaults: maxResidents " + SZConfig.NEST_MAX_RESIDENTS.getDefault()
                        + ", caps " + Nest.basePopulationCap(1) + " / " + Nest.basePopulationCap(2)
                        + " / " + Nest.basePopulationCap(3) + " / " + Nest.basePopulationCap(4));
        // The server's own config file is at the current version.
        h.m_246336_(SZConfig.CONFIG_VERSION.get() == 11
                        && SZConfig.SPEC.getSpec().contains("internal.configVersion"),
                "The server's config file was not migrated: version " + SZConfig.CONFIG_VERSION.get());

        Path dir = null;
        try {
            dir = Files.createTempDirectory("sz-config");

            // A file without the version key: correcting it against the spec sets version 0.
            Path oldFile = dir.resolve("old.toml");
            CommentedFileConfig old = configFile(oldFile,
                    "[nest]\n\tmaxResidents = 36\n\tpopulationMultiplier = 1.0\n");
            h.m_246336_(intAt(old, "internal.configVersion") == 0
                            && intAt(old, "nest.maxResidents") == 36,
                    "Forge's own correction of a 1.8.1 file: " + intAt(old, "internal.configVersion")
                            + ", " + intAt(old, "nest.maxResidents"));
            // migrate returns the version it migrated from, and -1 when it changed nothing. Here
            // the corrected file has version 0, so 0 comes back.
            int from = SZConfig.migrate(old);
            h.m_246336_(from == 0 && intAt(old, "nest.maxResidents") == 70
                            && intAt(old, "internal.configVersion") == 11,
                    "An untouched 36 did not become 70: from " + from + ", "
                            + intAt(old, "nest.maxResidents"));

            // Written back, it stays migrated, and the admin's later choices are left alone.
            old.save();
            old.close();
            CommentedFileConfig again = configFile(oldFile, null);
            h.m_246336_(intAt(again, "nest.maxResidents") == 70
                            && intAt(again, "internal.configVersion") == 11,
                    "The migrated file did not keep it: " + intAt(again, "nest.maxResidents"));
            // A second run on a file already at version 11 must return -1, so an admin who sets 36
            // again afterwards keeps it.
            h.m_246336_(SZConfig.migrate(again) == -1
                            && intAt(again, "nest.maxResidents") == 70,
                    "The migration ran twice");
            again.set("nest.maxResidents", 36);
            h.m_246336_(SZConfig.migrate(again) == -1
                            && intAt(again, "nest.maxResidents") == 36,
                    "The admin's 36 after the update was changed");
            again.close();

            // A value other than the old default stays.
            CommentedFileConfig own = configFile(dir.resolve("own.toml"),
                    "[nest]\n\tmaxResidents = 50\n");
            // The file has no version key, so it counts as version 0 and migrate runs. Only the
            // exact old default of 36 is replaced, so 50 stays while the version still moves to
            // 11.
            h.m_246336_(SZConfig.migrate(own) == 0
                            && intAt(own, "nest.maxResidents") == 50
                            && intAt(own, "internal.configVersion") == 11,
                    "The admin's 50 was changed: " + intAt(own, "nest.maxResidents"));
            own.close();

            // An empty file gets the new default and is migrated once.
            CommentedFileConfig fresh = configFile(dir.resolve("fresh.toml"), "");
            // An empty file is filled from the spec with 70 before migrate runs. The first call
            // returns 0 and the second returns -1.
            h.m_246336_(intAt(fresh, "nest.maxResidents") == 70 && SZConfig.migrate(fresh) == 0
                            && intAt(fresh, "nest.maxResidents") == 70
                            && SZConfig.migrate(fresh) == -1,
                    "A new file: " + intAt(fresh, "nest.maxResidents"));
            fresh.close();

            // A later version's file is left alone.
            CommentedFileConfig later = configFile(dir.resolve("later.toml"),
                    "[nest]\n\tmaxResidents = 36\n[internal]\n\tconfigVersion = 12\n");
            // Version 12 is newer than 11, so migrate must return -1 and leave even the old 36
            // untouched.
            h.m_246336_(SZConfig.migrate(later) == -1
                            && intAt(later, "nest.maxResidents") == 36,
                    "A later version's file was changed");
            later.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (dir != null) {
                // Only the files directly in the directory are deleted, which is all configFile
                // ever writes. A failure to delete is swallowed so that it cannot hide the outcome
                // of the assertions above.
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : files.toList()) Files.deleteIfExists(f);
                    Files.deleteIfExists(dir);
                } catch (IOException ignored) {}
            }
        }
        h.m_177412_();
    }

    // A config file loaded from path (written first when toml is given) and corrected
    // against the spec.
    private static CommentedFileConfig configFile(Path path, @Nullable String toml)
            throws IOException {
        // With toml null, the file on disk is reused as it is. This is how the test reads back
        // what save() wrote.
        if (toml != null) Files.writeString(path, toml);
        CommentedFileConfig config = CommentedFileConfig.builder(path,
                TomlFormat.instance()).sync().build();
        config.load();
        // Correcting against the spec adds missing keys with their defaults. That is how a file
        // without a version key ends up with version 0.
        SZConfig.SPEC.correct(config);
        return config;
    }

    private static int intAt(Config config, String path) {
        // A key that is absent or holds no number reads as -1. That makes a missing value fail
        // every equality check in the config test instead of throwing.
        return config.get(path) instanceof Number n ? n.intValue() : -1;
    }

    // The same environment with another population multiplier and resident cap.
    private static SimEnv residents(SimEnv base, double multiplier, int max) {
        // Every field is copied from base except the population multiplier and the resident cap,
        // which take their values from the arguments.
        return new SimEnv(base.gameTime(), base.dayTime(), base.growthSpeed(), base.workSpeed(),
                multiplier, max, base.griefing(), base.peaceful(), base.roles(), base.coldRecruits(),
                base.graveyard(), base.keeper(), base.bruteMinDay(), base.screamerMinDay(),
                base.maxMineSegments(), base.difficulty(), base.diamonds(), base.banks(),
                base.dissolve(), base.collectorsFrom());
    }

    // The population caps grow with the stage, scale with the multiplier and stay under the
    // resident cap; a nest near its cap grows to it and no further, and a nest of 69 gets
    // one keeper and stays at 70.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_pop_sim", m_177042_ = 100)
    public static void aNestOfSeventyGrowsWithinItsCaps(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        SimEnv base = SimEnv.of(level);

        // The caps across the four stages.
        Nest n = new Nest(9400, NestTestKit.dataPlan(h.m_177449_(new BlockPos(7, 2, 7)),
                Direction.EAST, 24));
        // The stage is set by hand in the loop below. These ends only give the nest stage
        // boundaries to read.
        n.stageEnd = new int[]{1_000_000, 2_000_000, 3_000_000, 4_000_000};
        n.state = NestState.ACTIVE;
        int[] caps = new int[4];
        int[] doubled = new int[4];
        int[] half = new int[4];
        int[] bounded = new int[4];
        for (int i = 1; i <= 4; i++) {
            n.stage = i;
            // Worked caps at multiplier 1 and cap 70 are 20, 35, 50 and 70. At x2 these become 40,
            // 70, 100, and 140 cut to 128. At x0.5, 35 gives 17.5, which rounds down to 17. With
            // x2 and cap 70, every stage from 2 on is held at 70.
            caps[i - 1] = NestSim.cap(n, residents(base, 1.0, 70));
            doubled[i - 1] = NestSim.cap(n, residents(base, 2.0, 128));
            half[i - 1] = NestSim.cap(n, residents(base, 0.5, 70));
            bounded[i - 1] = NestSim.cap(n, residents(base, 2.0, 70));
        }
        h.m_246336_(Arrays.equals(caps, new int[]{20, 35, 50, 70})
                        && Arrays.equals(doubled, new int[]{40, 70, 100, 128})
                        && Arrays.equals(half, new int[]{10, 17, 25, 35})
                        // ...and the resident cap stays the ceiling under any multiplier.
                        && Arrays.equals(bounded, new int[]{40, 70, 70, 70}),
                "Caps " + Arrays.toString(caps) + ", x2 " + Arrays.toString(doubled)
                        + ", x0.5 " + Arrays.toString(half)
                        + ", x2 at most 70 " + Arrays.toString(bounded));

        // A stage 4 nest with 60 in reserve, two live residents and two away on a raid.
        NestBank bank = new NestBank();
        // Two fighters away on a raid are kept in the bank's raid reserve. The bank is handed to
        // the simulation through withBanks, so they are part of the nest's count.
        bank.raid = new Raid();
        bank.raid.reserve.add(new Raid.Reserved("minecraft:zombie#normal", RaidRole.FIGHTER));
        bank.raid.reserve.add(new Raid.Reserved("minecraft:zombie#normal", RaidRole.FIGHTER));
        long g = 8_000_000L;
        long day = 400;
        n.stage = 4;
        // lastSim and lastDay anchor the simulation, so each advance below covers exactly one
        // day's step: g plus 24000 per night, at tick 1000 of day day+i.
        n.lastSim = g;
        n.lastDay = day;
        n.founded = day - 30;
        n.stageDay = day - 20;
        n.virtual.put("minecraft:zombie#normal", 60);
        n.live.add(new Nest.LiveEntry(java.util.UUID.randomUUID(), "minecraft:zombie#normal",
                Job.FORAGER, day));
        n.live.add(new Nest.LiveEntry(java.util.UUID.randomUUID(), "minecraft:zombie#normal",
                Job.FORAGER, day));
        // Four nights at a resident cap of 70: 68 after the first, then 70.
        SimEnv env = residents(base, 1.0, 70).withNights(4, 2, false).withCollectors(0)
                .withBanks(kf -> bank);
        int[] nights = new int[4];
        for (int i = 1; i <= 4; i++) {
            // One advance per night.
            NestSim.advance(n, env.at(g + 24_000L * i, (day + i) * 24_000L + 1000));
            nights[i - 1] = NestSim.population(n, env);
        }
        // The count rises to 68 after the first night and then stops at the resident cap of 70,
        // never above it.
        h.m_246336_(Arrays.equals(nights, new int[]{68, 70, 70, 70}),
                "Night by night: " + Arrays.toString(nights) + " " + n.virtual);

        // The keeper: a cold nest of 69 gets one keeper and stays at 70.
        Nest mini = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        NestTestKit.forceTemp(mini, NestTemp.COLD);
        NestTestKit.plannedTo(mini, 4);
        mini.state = NestState.ACTIVE;
        mini.virtual.clear();
        mini.virtual.put("minecraft:zombie#normal", 69);
        mini.lastSim = g;
        mini.lastDay = day;
        // Cold, planned to stage 4 and at 69 in reserve, the nest gains exactly one keeper on the
        // first night and reaches 70. The second advance must not add another keeper or any
        // residents.
        SimEnv keeperEnv = residents(base, 1.0, 70).withNights(0, 0, true).withCollectors(0);
        NestSim.advance(mini, keeperEnv.at(g + 24_000L, (day + 1) * 24_000L + 1000));
        int first = NestSim.population(mini, keeperEnv);
        int keeper = mini.virtual.getInt("zenrovel:brute#keeper");
        NestSim.advance(mini, keeperEnv.at(g + 48_000L, (day + 2) * 24_000L + 1000));
        h.m_246336_(first == 70 && keeper == 1
                        && NestSim.population(mini, keeperEnv) == 70
                        && mini.virtual.getInt("zenrovel:brute#keeper") == 1,
                "The keeper of a nest of 69: " + first + " residents, " + keeper
                        + " keeper, then " + NestSim.population(mini, keeperEnv));
        h.m_177412_();
    }
    /**
     * A nest of seventy: the population counts them all, the burrows hold no more than two each,
     * the wake keeps to its caps and sending everyone home brings all seventy back.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_pop_hatch", m_177042_ = 600)
    public static void aNestOfSeventySleepsAndWakesWithinItsCaps(GameTestHelper h)
    {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 4);
            NestLayout layout = NestManager.layout(n);
            NestBank bank = NestManager.bank(level, n);
            List<Anchors.Burrow> burrows = layout.anchors().burrows;
            // Each burrow sleeps at most two, so places is twice the burrow count; with four
            // burrows that is 8, which check 2 expects every non-deeper sleeper to fill exactly.
            int places = burrows.size() * 2;

            // thirty banked sleepers and forty virtual ones make seventy
            for (int i = 0; i < 30; i++)
            {
                NestTestKit.sleeper(h, n, null, Job.FORAGER, -2);
            }
            n.virtual.put("minecraft:zombie#normal", 40);

            Set<UUID> deeper = new HashSet<>();
            // Sleepers with a negative burrow index have no burrow place; they are collected so
            // check 4 can prove that at least one of them was woken as well.
            bank.sleepers.stream().filter(s -> s.burrow < 0).forEach(s -> deeper.add(s.uuid));

            // 1. The population counts the seventy exactly
            h.m_246336_(NestManager.population(level, n) == 70
                    && NestSim.cap(n, residents(SimEnv.of(level), 1.0, 70)) == 70, "Not a full nest of 70: " + NestManager.population(level, n));

            // 2. The burrows: two places to a burrow, all taken, no burrow holding a third
            h.m_246336_(places == 8 && bank.sleepers.size() - deeper.size() == places
                    && burrowsHold(bank, burrows.size())
                    && NestPopulation.pickBurrow(level, n, layout, Vec3.m_82512_(layout.anchors().gateInside), Job.FORAGER) == -1,
                    "The burrows: " + (bank.sleepers.size() - deeper.size()) + " in " + places + " places");

            // 3. A full fortress has 36 burrow places
            NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
            h.m_246336_(full.anchors().burrows.size() * 2 == 36,
                    "The fortress's burrow places: " + full.anchors().burrows.size() * 2);

            // 4. The caps: at most twelve out at once, at most two new ones in a tick, each
            // coming out at a burrow and none lost from the count
            SZConfig.testNestMaxLive = 12;
            NestTestKit.watcher(h, 2, 13);
            NestTestKit.time(h, 13000L);
            // sampled on every tick while the sequence runs
            int[] most = {0, 0};
            boolean[] lost = {false};
            Set<UUID> seen = new HashSet<>();
            List<String> far = new ArrayList<>();
            h.m_177423_(() -> {
                List<Mob> out = NestTestKit.residents(level, n);
                most[0] = Math.max(most[0], out.size());
                int fresh = 0;
                for (Mob mob : out)
                {
                    // Only a mob's first appearance counts as fresh, so most[1] measures new
                    // arrivals in one tick, not how many are out.
                    if (seen.add(mob.m_20148_()))
                    {
                        fresh++;
                        double nearest = burrows.stream().mapToDouble(b -> mob.m_20182_().m_82554_(Vec3.m_82539_(b.front()))).min().orElse(99.0);
                        // A mob first seen more than 2.5 blocks from every burrow front counts as
                        // coming out away from the burrows; with no burrows at all the 99.0
                        // fallback always counts it.
                        if (nearest > 2.5)
                        {
                            // Recorded relative to the test's origin so the failure message shows
                            // structure-local positions.
                            far.add(mob.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_());
                        }
                    }
                }
                most[1] = Math.max(most[1], fresh);
                // Sticky flag: one tick with a population other than 70 fails the test, even if
                // the count recovers later.
                lost[0] |= NestManager.population(level, n) != 70;
            });
            // First waits until at least twelve are out, then lets 40 more ticks pass so the caps
            // are sampled while the cap is held full.
            h.m_177425_()
            .m_177552_(() -> h.m_246336_(NestTestKit.residents(level, n).size() >= 12,
                    "(only " + NestTestKit.residents(level, n).size() + " out)" + NestTestKit.describe(h, n)))
            .m_177544_(40).m_177562_(() -> {
                long now = level.m_46467_();
                h.m_246336_(most[0] <= 12 && most[1] <= 2,
                        "The caps did not hold: " + most[0] + " out, " + most[1] + " in one tick");
                // faultUntil at or before now means the nest is not in a fault window at the end
                // of the sequence.
                h.m_246336_(!lost[0] && far.isEmpty() && n.faultUntil <= now && seen.stream().anyMatch(deeper::contains),
                        "Lost one " + lost[0] + ", came out away from the burrows " + far
                        + ", faulted " + (n.faultUntil > now) + ", a deeper sleeper out " + seen.stream().anyMatch(deeper::contains));

                // 5. Sent home: nobody left out, all seventy counted and the burrows still hold
                NestPopulation.sendHome(level, n, layout, -1, now);
                h.m_246336_(NestTestKit.residents(level, n).isEmpty() && NestManager.population(level, n) == 70
                        && bank.sleepers.stream().filter(s -> s.burrow >= 0).count() <= places && burrowsHold(bank, burrows.size()),
                        "Home again: " + NestTestKit.residents(level, n).size() + " out, population " + NestManager.population(level, n));
            }).m_177543_();
        });
    }

    private static boolean burrowsHold(NestBank bank, int burrows)
    {
        int[] in = new int[burrows];
        for (NestBank.Sleeper s : bank.sleepers)
        {
            // Indices outside 0 to burrows - 1 are ignored rather than counted, so only real
            // burrows are checked for a third sleeper.
            if (s.burrow >= 0 && s.burrow < burrows && ++in[s.burrow] > 2)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Opt-in export: builds a hill, founds a fortress on it, grows it day by day, materialises it
     * and dumps the blocks, the layout meta and a report. Runs only when nest_export.txt exists in
     * the working directory; its trimmed content is the output directory.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_export", m_177042_ = 2400, m_177045_ = false)
    public static void exportAGrownFortress(GameTestHelper h)
    {
        setup(h);
        Path flag = Path.of("nest_export.txt");
        // Without the flag file the test passes at once and does nothing, so ordinary runs never
        // export.
        if (!Files.isRegularFile(flag))
        {
            h.m_177412_();
            return;
        }
        Path out;
        try
        {
            // The output directory is the trimmed file content, so a trailing newline in the file
            // does no harm; a relative path resolves against the working directory.
            out = Path.of(Files.readString(flag).trim());
            Files.createDirectories(out);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        ServerLevel level = h.m_177100_();
        BlockPos gate = h.m_177449_(new BlockPos(8, 120, 8));
        LocalFrame frame = LocalFrame.of(gate, Direction.NORTH);
        BoundingBox grid = frame.toWorld(new BoundingBox(-40, -32, -36, 40, 24, 90));
        // Inflating the grid by 24 blocks gives the margin of chunks that is forced loaded and
        // cleared; >> 4 turns block coordinates into chunk coordinates.
        BoundingBox loaded = grid.m_191961_(24);

        // the chunks around the grid are kept loaded while the test runs
        List<ChunkPos> forced = new ArrayList<>();
        for (int cx = loaded.m_162395_() >> 4; cx <= loaded.m_162399_() >> 4; cx++)
        {
            for (int cz = loaded.m_162398_() >> 4; cz <= loaded.m_162401_() >> 4; cz++)
            {
                forced.add(new ChunkPos(cx, cz));
            }
        }

        Nest[] nest = {null};
        StringBuilder report = new StringBuilder();
        // Chunks are forced first and given five ticks to load before any block is set.
        h.m_177425_().m_177562_(() -> forced.forEach(c -> level.m_8602_(c.f_45578_, c.f_45579_, true))).m_177544_(5)
        .m_177562_(() -> {

            // clear every block left around the hill, outside the grid
            BoundingBox around = new BoundingBox(loaded.m_162395_(), grid.m_162396_(), loaded.m_162398_(),
                    loaded.m_162399_(), grid.m_162400_(), loaded.m_162401_());
            int left = 0;
            for (BlockPos p : BlockPos.m_121976_(around.m_162395_(), around.m_162396_(), around.m_162398_(),
                    around.m_162399_(), around.m_162400_(), around.m_162401_()))
            {
                if (!grid.m_71051_(p) && !level.m_8055_(p).m_60795_())
                {
                    left++;
                    // Flag 18 is 2 | 16: clients are told of the change but neighbours are not
                    // updated, so clearing and building cause no block physics.
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 18);
                }
            }
            report.append("cleared ").append(left).append(" blocks left around the hill\n");
        }).m_177562_(() -> {
            // the hill: a top layer, three layers below it, then stone and deeper down another rock
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int x = -40; x <= 40; x++)
            {
                for (int z = -36; z <= 90; z++)
                {
                    // The same hill function decides the surface in the dump, so building and
                    // dumping stay consistent.
                    int top = NestTestKit.hill(x, z);
                    for (int y = -32; y <= 24; y++)
                    {
                        BlockState state = y > top ? Blocks.f_50016_.m_49966_()
                         : y == top ? Blocks.f_50440_.m_49966_()
                         : y >= top - 3 ? Blocks.f_50493_.m_49966_()
                         : y < -16 ? Blocks.f_152550_.m_49966_() : Blocks.f_50069_.m_49966_();
                        level.m_7731_(pos.m_122190_(frame.toWorld(x, y, z)), state, 18);
                    }
                }
            }
        }).m_177544_(20).m_177562_(() -> {
            long start = System.nanoTime();
            SiteCandidate site = new SiteCandidate(gate, Direction.NORTH, SiteKind.HILLSIDE, 0.0, "minecraft:plains");
            // A fixed seed of 42 keeps the plan repeatable from run to run on the same hill.
            NestPlan plan = NestPlanner.plan(RockGrid.fromLevel(new LevelSiteProbe(level), site), site, 42L);
            // If the assertion fails the sequence stops here, so the plan.rooms() call below is
            // never reached with null.
            h.m_246336_(plan != null, "No fortress fits the hill");
            report.append("planned in ").append((System.nanoTime() - start) / 1_000_000).append(" ms, ")
            .append(plan.rooms().size()).append(" rooms\n");
            Nest n = NestManager.found(level, plan, FoundReason.COMMAND);
            nest[0] = n;
            // grow a day at a time until the fourth stage is fully planned, for at most 200 days
            SZConfig.testRoles = true;
            int days = 0;
            StringBuilder stages = new StringBuilder();
            int stage = n.stage;
            boolean alive = false;
            // Grows until stage 4 is reached and all of its planned work up to stageEnd[3] is
            // done, capped at 200 days so a stalled nest cannot loop forever.
            while (days < 200 && (n.stage < 4 || n.planned < n.stageEnd[3]))
            {
                NestManager.grow(level, n, 1);
                if (!alive && n.state == NestState.ACTIVE)
                {
                    alive = true;
                    stages.append(" heart (ACTIVE) on day ").append(days + 1).append(';');
                }
                if (n.stage != stage)
                {
                    stage = n.stage;
                    stages.append(" stage ").append(stage).append(" on day ").append(days + 1).append(';');
                }
                days++;
            }
            SZConfig.testRoles = false;
            report.append("timeline:").append(stages).append('\n');
            report.append("grown in ").append(days).append(" days: stage ").append(n.stage)
            .append(", planned ").append(n.planned).append(" of ").append(n.stageEnd[3])
            .append(", population ").append(NestManager.population(level, n))
            .append(", ").append(n.virtual).append('\n');
        }).m_177562_(() -> {

            // place the grown fortress, survey up to three mines, place again and report each unit
            Nest n = nest[0];
            long start = System.nanoTime();
            int changed = NestMaterializer.flush(level, n, true);
            // Credits are set before surveying so that up to three mine segments can be afforded.
            n.mineCredits = 210;
            NestLayout layout = NestManager.layout(n);
            MineSegment seg;
            for (int i = 0; i < 3 && MineSurveyor.survey(level, n, layout); i++)
            {
                // The retry time is cleared so the next survey in the loop is not held back by the
                // one just done.
                n.mineRetryAt = 0;
                seg = n.mines.get(n.mines.size() - 1);
                long rock = MineKit.cells(seg).stream().filter(c -> OpSafety.natural(level, c, level.m_8055_(c))).count();
                report.append("mine ").append(seg).append(" local from ").append(frame.toLocal(seg.from()))
                .append(": ").append(rock).append(" of ").append(MineKit.cells(seg).size()).append(" cells natural rock\n");
            }
            // A second flush places the mines surveyed after the first flush; both counts are
            // summed.
            changed += NestMaterializer.flush(level, n, true);
            report.append("materialised ").append(changed).append(" blocks in ")
            .append((System.nanoTime() - start) / 1_000_000).append(" ms; mines ").append(n.mines)
            .append("\nheart ").append(n.heart != null ? frame.toLocal(n.heart) : null)
            .append(" placed ").append(n.heartPlaced).append(" pending ").append(n.heartFrom).append('\n');
            for (int u = 0; u < n.unitState.length; u++)
            {
                BuildUnit unit = NestManager.unit(n, u);
                // Unit states index this table, 0 pending to 3 BLOCKED; any other value would
                // throw.
                report.append("  ").append(unit).append(": ").append((new String[] {"pending", "building", "done", "BLOCKED"})[n.unitState[u]])
                .append(" placed ").append(n.unitPlaced[u]).append('/').append(unit.size())
                .append(" skips ").append(n.unitSkips[u]).append(" hazards ").append(n.unitHazards[u]);
                // Only units that belong to the layout's own list are looked up for a waiting op;
                // units past that list are only reported by their counts.
                if (u < layout.units().size() && n.unitPlaced[u] < unit.size())
                {
                    // The next op of a unit is at its start offset plus the number it has placed
                    // so far.
                    Op waiting = layout.ops().get(unit.start() + n.unitPlaced[u]);
                    report.append(" waiting on ").append(waiting)
                    .append(" (the world has ").append(level.m_8055_(waiting.blockPos()))
                    .append(", below ").append(level.m_8055_(waiting.blockPos().m_7495_()))
                    .append(", above ").append(level.m_8055_(waiting.blockPos().m_7494_())).append(')');
                }
                report.append('\n');
            }
        }).m_177562_(() -> {
            try
            {
                dump(level, nest[0], frame, grid, out, report);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }).m_177562_(() -> {
            // clear the arena and release the chunks
            NestTestKit.fill(level, new BoundingBox(loaded.m_162395_(), grid.m_162396_() - 8, loaded.m_162398_(),
                    loaded.m_162399_(), grid.m_162400_(), loaded.m_162401_()), Blocks.f_50016_.m_49966_());
            forced.forEach(c -> level.m_8602_(c.f_45578_, c.f_45579_, false));
            ZenroVel.LOGGER.info("Nest export:\n{}", report);
        }).m_177543_();
    }

    /**
     * Writes nest_blocks.csv, nest_meta.json and nest_report.txt into out; the report file gets
     * the text gathered so far plus the block count, and the same count is then appended to report
     * for the log.
     */
    private static void dump(ServerLevel level, Nest n, LocalFrame frame, BoundingBox grid, Path out, StringBuilder report) throws IOException
    {

        // The blocks in frame-local coordinates: air only below the hill's surface, and the
        // hill's own ground only where it touches air.
        StringBuilder csv = new StringBuilder("x,y,z,block\n");
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int cells = 0;
        for (BlockPos p : BlockPos.m_121976_(grid.m_162395_(), grid.m_162396_(), grid.m_162398_(),
                grid.m_162399_(), grid.m_162400_(), grid.m_162401_()))
        {
            BlockState state = level.m_8055_(p);

            if (state.m_60795_())
            {
                BlockPos l = frame.toLocal(p);
                // Air is kept only at or below the hill's surface for its column, so the sky above
                // the hill is left out of the dump and only dug-out cells appear.
                if (l.m_123342_() <= NestTestKit.hill(l.m_123341_(), l.m_123343_()))
                {
                    csv.append(l.m_123341_()).append(',').append(l.m_123342_()).append(',').append(l.m_123343_()).append(",air\n");
                }
                continue;
            }
            // Only the four blocks the hill was built from count as ground; any other block is
            // always written out, buried or not.
            boolean ground = state.m_60713_(Blocks.f_50069_) || state.m_60713_(Blocks.f_152550_)
             || state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50440_);
            if (ground)
            {
                boolean open = false;
                for (Direction d : Direction.values())
                {
                    // The result is open if any of the six neighbours is air; the mutable pos is
                    // reused, so each neighbour is read before the next one overwrites it.
                    open |= level.m_8055_(pos.m_122159_(p, d)).m_60795_();
                }
                if (!open)
                {
                    continue;
                }
            }
            BlockPos l = frame.toLocal(p);
            csv.append(l.m_123341_()).append(',').append(l.m_123342_()).append(',').append(l.m_123343_()).append(',')
            .append(BlockStateParser.m_116769_(state)).append('\n');
            cells++;
        }
        Files.writeString(out.resolve("nest_blocks.csv"), csv.toString());

        // The layout and its anchors, in frame-local coordinates.
        NestLayout layout = NestManager.layout(n);
        StringBuilder json = new StringBuilder("{\n");
        json.append("  \"facing\": \"").append(n.plan.facing().m_122433_()).append("\",\n");
        json.append("  \"stageEnd\": ").append(Arrays.toString(n.stageEnd)).append(",\n");
        json.append("  \"planned\": ").append(n.planned).append(",\n");
        json.append("  \"heart\": ").append(local(frame, n.heart)).append(",\n");
        json.append("  \"rooms\": [\n");
        List<String> rooms = new ArrayList<>();
        layout.anchors().rooms.forEach((type, boxes) -> boxes.forEach(roomBox -> {
            BlockPos lo = frame.toLocal(BlockPos.m_274561_(roomBox.f_82288_, roomBox.f_82289_, roomBox.f_82290_));
            // Room boxes have exclusive maxima, hence the minus one; the local frame may flip
            // axes, so min and max are taken per axis afterwards.
            BlockPos hi = frame.toLocal(BlockPos.m_274561_(roomBox.f_82291_ - 1, roomBox.f_82292_ - 1, roomBox.f_82293_ - 1));
            rooms.add("    {\"type\": \"" + type + "\", \"min\": ["
             + Math.min(lo.m_123341_(), hi.m_123341_()) + ", " + Math.min(lo.m_123342_(), hi.m_123342_()) + ", " + Math.min(lo.m_123343_(), hi.m_123343_())
             + "], \"max\": ["
             + Math.max(lo.m_123341_(), hi.m_123341_()) + ", " + Math.max(lo.m_123342_(), hi.m_123342_()) + ", " + Math.max(lo.m_123343_(), hi.m_123343_()) + "]}");
        }));
        json.append(String.join(",\n", rooms)).append("\n  ],\n");
        Anchors a = layout.anchors();
        json.append("  \"anchors\": {")
        .append("\"gateOutside\": ").append(local(frame, a.gateOutside))
        .append(", \"gateInside\": ").append(local(frame, a.gateInside))
        .append(", \"heartShrine\": ").append(local(frame, a.heartShrine))
        .append(", \"heartThrone\": ").append(local(frame, a.heartThrone))
        .append(", \"hoard\": ").append(local(frame, a.hoard))
        .append(", \"throneSeat\": ").append(local(frame, a.throneSeat))
        .append(", \"mineHead\": ").append(local(frame, a.mineHead))
        .append(", \"lookout\": ").append(local(frame, a.lookout))
        .append(", \"greatHall\": ").append(local(frame, a.greatHall)).append("},\n");
        List<String> units = new ArrayList<>();
        for (int u = 0; u < n.unitState.length; u++)
        {
            BuildUnit unit = NestManager.unit(n, u);
            BoundingBox box = frame.toLocal(unit.box());
            units.add("    {\"index\": " + u + ", \"type\": \"" + unit.type() + "\", \"kind\": \"" + unit.kind()
            + "\", \"stage\": " + unit.stage() + ", \"state\": " + n.unitState[u] + ", \"placed\": " + n.unitPlaced[u]
            + ", \"size\": " + unit.size() + ", \"min\": [" + box.m_162395_() + ", " + box.m_162396_() + ", " + box.m_162398_()
            + "], \"max\": [" + box.m_162399_() + ", " + box.m_162400_() + ", " + box.m_162401_() + "]}");
        }
        json.append("  \"units\": [\n").append(String.join(",\n", units)).append("\n  ]\n}\n");
        Files.writeString(out.resolve("nest_meta.json"), json.toString());
        Files.writeString(out.resolve("nest_report.txt"), report + "dumped " + cells + " blocks\n");
        report.append("dumped ").append(cells).append(" blocks to ").append(out).append('\n');
    }

    private static String local(LocalFrame frame, @Nullable BlockPos pos)
    {
        if (pos == null)
        {
            return "null";
        }
        BlockPos l = frame.toLocal(pos);
        return "[" + l.m_123341_() + ", " + l.m_123342_() + ", " + l.m_123343_() + "]";
    }

    /**
     * The state the layout's last op at a position places there, ops of kinds 0 and 1 left out;
     * air if there is none.
     */
    private static BlockState placedAt(NestLayout layout, BlockPos pos)
    {
        // Later ops at the same position overwrite earlier ones, so the result is the last
        // matching state.
        BlockState state = Blocks.f_50016_.m_49966_();
        for (int i = 0; i < layout.ops().size(); i++)
        {
            int kind = layout.ops().kindId(i);
            if (layout.ops().pos(i) == pos.m_121878_() && kind != 0 && kind != 1)
            {
                state = layout.ops().state(i);
            }
        }
        return state;
    }

    /**
     * Per unit, how many of the reached cells lie in its box, with one example each.
     */
    private static String reachedRooms(NestLayout layout, LongOpenHashSet reached)
    {
        StringBuilder sb = new StringBuilder();
        for (BuildUnit u : layout.units())
        {
            int n = 0;
            BlockPos last = null;
            for (LongIterator i = reached.iterator(); i.hasNext();)
            {
                long cell = i.nextLong();
                // Reached cells are stored in frame-local packed form and are turned to world
                // positions to test against the unit's world box; the example is printed in local
                // coordinates.
                BlockPos w = layout.frame.toWorld(BlockPos.m_122022_(cell));
                if (u.box().m_71051_(w))
                {
                    n++;
                    last = BlockPos.m_122022_(cell);
                }
            }
            sb.append(u.index()).append(' ').append(u.type()).append(':').append(n)
            .append(last != null ? " e.g. " + last.m_123344_() : "").append("; ");
        }
        return sb.toString();
    }

    private static PlannedRoom room(NestPlan plan, RoomType type)
    {
        // Throws if the plan has no room of this type.
        return plan.rooms().stream().filter(r -> type.name().equals(r.type())).findFirst().orElseThrow();
    }

    private static int floor(PlannedRoom room)
    {
        RoomType type = RoomType.byName(room.type());
        // A room with an unknown type name gets floor 0 instead of failing.
        return type == null ? 0 : NestLayout.roomFrame(room, type).origin().m_123342_();
    }

    private static int stage(NestLayout layout, BlockPos anchor)
    {
        int unit = layout.anchors().unitOf(anchor);
        // -1 marks an anchor that lies in no unit.
        return unit < 0 ? -1 : layout.units().get(unit).stage();
    }

    private static Set<Integer> stages(NestLayout layout, List<BlockPos> anchors)
    {
        Set<Integer> set = new HashSet<>();
        anchors.forEach(anchor -> set.add(stage(layout, anchor)));
        return set;
    }
}
