package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.block.NestHeartBlock;
import com.zenrovel.block.NestHeartBlockEntity;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestWorldData;
import com.zenrovel.nest.Ruin;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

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
                        && "GREAT_HALL".equals(((PlannedRoom) n.plan.rooms().get(1)).type())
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
}
