/*
 * Game tests in the arena for the bear trap, for barrels a zombie must leave alone, and for the
 * archer bracers. Each test first runs the shared setup and then does its work once the arena has
 * loaded. The trap tests set a trap and then follow a zombie, other creatures or a blast tick by
 * tick. The barrel tests check the rules in KeptBarrels, RaidRules, RaidScouting, CollectGoal,
 * Scavenging and CrowRules against a named barrel and a plain one that hold the same items. The
 * bracers tests fit bracers to a chestplate by a smithing recipe and then time a bow and crossbows
 * with and without them. Some tests override static SZConfig fields, and those fields stay set for
 * any test that runs later.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.ai.Scavenging;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.SapperZombie;
import com.zenrovel.entity.goal.CollectGoal;
import com.zenrovel.entity.goal.MarauderRaidGoal;
import com.zenrovel.fort.block.BearTrapBlock;
import com.zenrovel.fort.block.BearTrapBlockEntity;
import com.zenrovel.hunter.Bracers;
import com.zenrovel.hunter.FitRecipe;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.hunter.KeptBarrels;
import com.zenrovel.hunter.RapidCrossbow;
import com.zenrovel.nest.crow.CrowRules;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidScouting;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests in the arena for the bear trap, the named barrels and the archer bracers.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class TrapTests {

    /**
     * Template structure name that every test in this class builds on.
     */
    private static final String ARENA = "arena";

    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /**
     * Sets a trap the way a player would: it puts a bear trap item in the main hand and uses it on
     * the top face of the floor block at relative (x, 1, z), with the hit point half a block above
     * the block's centre. It returns null when the use does not consume the action, for example on
     * a cell that already holds a trap. Otherwise it returns the first trap in the arena, which is
     * the one just set while the arena holds one trap.
     */
    private static BearTrapBlockEntity set(GameTestHelper h, ServerPlayer player, int x, int z) {
        BlockPos floor = h.m_177449_(new BlockPos(x, 1, z));
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BEAR_TRAP.get()));
        BlockHitResult hit = new BlockHitResult(
                Vec3.m_82512_(floor).m_231075_(Direction.UP, 0.5), Direction.UP, floor, false);
        if (!player.m_21205_().m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)).m_19077_()) {
            return null;
        }
        List<BearTrapBlockEntity> traps = traps(h);
        return traps.isEmpty() ? null : traps.get(0);
    }

    private static List<BearTrapBlockEntity> traps(GameTestHelper h) {
        return FortTestKit.traps(h);
    }

    /**
     * Delegates to FortTestKit.flat, so what "distance" means here is decided there; the tests
     * compare it with 0.3 while the zombie is held and with 1.2 once it has walked on.
     */
    private static double flat(BearTrapBlockEntity trap, Zombie zombie) {
        return FortTestKit.flat(zombie, trap.m_58899_());
    }

    /**
     * A zombie counts as held exactly while its speed attribute carries a modifier under
     * BearTrapBlock.HOLD_ID. This is why the release check later can also compare the speed value
     * with the value taken before the catch.
     */
    private static boolean held(Zombie zombie) {
        return zombie.m_21051_(Attributes.f_22279_).m_22111_(BearTrapBlock.HOLD_ID) != null;
    }

    /**
     * Timeout of 500 ticks, to cover the walk in, the hold of at least 90 ticks, the walk out and
     * the recovery.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_trap_catch", m_177042_ = 500)
    public static void bearTrapHoldsAZombie(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // A real player sets the trap.
            ServerPlayer player = ZenroVelTests.realPlayer(h, 8, 14);
            // The player stands at z = 14 and the trap is set at z = 7. The zombie spawns at z = 1
            // and targets the player, so its path crosses the trap.
            BearTrapBlockEntity trap = set(h, player, 8, 7);
            // A trap that was set must be armed and have an owner, and setting it must have used
            // up the stack of one, leaving the hand empty.
            h.m_246336_(trap != null && trap.armed() && trap.owner() != null && player.m_21205_().m_41619_(),
                    "The trap was not set: " + trap);
            // The same cell again must refuse a second trap. The hand is empty by now, and the
            // inventory is cleared next so that the recovery count at the end starts from zero.
            h.m_246336_(set(h, player, 8, 7) == null, "A second trap went on the first one");
            player.m_150109_().m_6211_();

            Zombie zombie = HunterTestKit.zombie(h, 8, 1);
            zombie.m_6710_(player);
            // The zombie's speed before any hold; after release it must be back within 1e-6 of
            // this value.
            double speed = zombie.m_21051_(Attributes.f_22279_).m_22135_();

            // Single-element arrays serve as mutable cells, because the tick lambda and the
            // sequence steps can only capture effectively final locals.
            long[] caughtAt = {-1};
            float[] before = {zombie.m_21223_()};
            double[] worst = {0}; // the farthest the held zombie got off the plate

            boolean[] done = {false};
            // Runs every tick. Until the catch it records health and renews the target. At the
            // catch it stamps the tick. After the catch it samples the hold.
            h.m_177423_(() -> {
                // Set at the last step, after the zombie is discarded, so that this callback stops
                // reading it.
                if (done[0]) {
                    return;
                }
                long now = h.m_177100_().m_46467_();
                if (caughtAt[0] < 0) {
                    if (trap.caught() == null) {
                        // Health is refreshed every tick before the catch, so the difference taken
                        // at the catch tick is the bite alone. For example, 20 before and 14 after
                        // gives 6, which passes the 5.5 floor.
                        before[0] = zombie.m_21223_(); // the health just before the bite
                        zombie.m_6710_(player);
                        return;
                    }
                    caughtAt[0] = now;
                    h.m_246336_(zombie.m_20148_().equals(trap.caught()) && !trap.armed(),
                            "The trap caught something else");
                    h.m_246336_(before[0] - zombie.m_21223_() >= 5.5F,
                            "The bite took only " + (before[0] - zombie.m_21223_()));
                    return;
                }
                long held = now - caughtAt[0];
                // The hold is sampled only through tick 76 of the hold. The release is judged at
                // tick 90 or later, so ticks 77 to 89 carry no check either way.
                if (held <= 76) {
                    worst[0] = Math.max(worst[0], flat(trap, zombie));
                    h.m_246336_(held(zombie), "The zombie's speed is back at hold tick " + held);
                }
            });
            // The sequence waits for a catch, then for 90 ticks of hold, checks the release, waits
            // until the zombie has walked more than 1.2 away, and ends with the player recovering
            // the trap.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(caughtAt[0] >= 0,
                            "The zombie never stepped into the trap: "
                                    + zombie.m_20182_()))
                    .m_177552_(() -> h.m_246336_(h.m_177100_().m_46467_() - caughtAt[0] >= 90,
                            "holding"))
                    .m_177562_(() -> {
                        h.m_246336_(worst[0] <= 0.3,
                                String.format("The zombie got %.2f off the plate while held", worst[0]));
                        h.m_246336_(trap.caught() == null && !held(zombie)
                                        && Math.abs(zombie.m_21051_(Attributes.f_22279_).m_22135_() - speed) < 1.0E-6,
                                "The zombie was not let go: caught " + trap.caught()
                                        + ", speed " + zombie.m_21051_(Attributes.f_22279_).m_22135_());
                        h.m_246336_(!trap.armed(), "The trap armed itself");
                        // Renewing the target sends the freed zombie on. The trap must stay
                        // disarmed, so the zombie walks over it without being caught again.
                        zombie.m_6710_(player); // walks on past the disarmed trap
                    })
                    .m_177552_(() -> h.m_246336_(flat(trap, zombie) > 1.2,
                            "The zombie did not walk on: " + flat(trap, zombie)))
                    .m_177562_(() -> {
                        done[0] = true;
                        zombie.m_146870_();
                        // Back with the player, who recovers it by hand.
                        player.m_20260_(false);
                        h.m_246336_(FortTestKit.useBlock(player, trap.m_58899_(),
                                            ItemStack.f_41583_).m_19077_() && trap.armed(),
                                "A right-click did not arm it");
                        // Sneak-use on the armed trap must remove the block entity and leave no
                        // trap in the arena. The one trap item must come back to the inventory
                        // that was cleared earlier.
                        h.m_246336_(FortTestKit.sneakUse(player, trap.m_58899_()).m_19077_(),
                                "Sneak + right-click did nothing");
                        h.m_246336_(trap.m_58901_() && traps(h).isEmpty(),
                                "The trap is still there after sneak + right-click");
                        h.m_246336_(player.m_150109_().m_18947_(ModItems.BEAR_TRAP.get()) == 1,
                                "The trap is not back in the inventory");
                        // Takes the real player out of the level before the test succeeds.
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_trap_spare", m_177042_ = 120)
    public static void bearTrapSparesTheRest(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = ZenroVelTests.realPlayer(h, 4, 4);
            // The player starts at (4, 4), away from the trap at (8, 8). A villager, a cow, the
            // player (teleported) and a crow just above the plate all share the trap's cell.
            BearTrapBlockEntity trap = set(h, player, 8, 8);
            h.m_246336_(trap != null, "The trap was not set");

            Vec3 on = Vec3.m_82539_(trap.m_58899_());
            Villager villager = h.m_177173_(EntityType.f_20492_, h.m_247203_(on));
            Cow cow = h.m_177173_(EntityType.f_20557_, h.m_247203_(on));
            player.m_6027_(on.f_82479_, on.f_82480_, on.f_82481_);
            CrowEntity crow = ModEntities.CROW.get().m_20615_(level);
            crow.m_7678_(on.f_82479_, on.f_82480_ + 0.05, on.f_82481_, 0f, 0f);
            level.m_7967_(crow);
            // A zombie away from the trap, which must not be held.
            Zombie zombie = HunterTestKit.zombie(h, 2, 13);

            // After 30 ticks nothing on the plate may have sprung the trap. It must still be armed
            // with nothing caught, and no creature on the plate may have lost health.
            h.m_177306_(30, () -> {
                h.m_246336_(trap.armed() && trap.caught() == null,
                        "The trap snapped on " + trap.caught());
                BlockPos cell = trap.m_58899_();
                h.m_246336_(!BearTrapBlock.catchable(villager, cell)
                                && !BearTrapBlock.catchable(cow, cell)
                                && !BearTrapBlock.catchable(crow, cell),
                        "A villager, a cow or a crow is catchable");
                h.m_246336_(villager.m_21223_() == villager.m_21233_()
                                && cow.m_21223_() == cow.m_21233_()
                                && player.m_21223_() == player.m_21233_(),
                        "Somebody was bitten");
                // The zombie far from the trap serves as a control. It must count as a foe and
                // stand on the ground, so that it is not held only because it stands far away.
                h.m_246336_(HunterRules.foe(zombie) && zombie.m_20096_()
                                && !held(zombie),
                        "A zombie on the ground is not catchable");
                ZenroVelTests.leave(h, player);
                h.m_177412_();
            });
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_trap_break", m_177042_ = 120)
    public static void bearTrapDropsWithoutItsBlock(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A block to stand the trap on, so the block can be taken out from under it.
            BlockPos stone = h.m_177449_(new BlockPos(7, 2, 7));
            level.m_46597_(stone, Blocks.f_50069_.m_49966_());
            BlockPos onStone = stone.m_7494_();
            level.m_7731_(onStone, ModBlocks.BEAR_TRAP.get().m_49966_(), 3);
            HunterTestKit.zombie(h, 2, 2);

            // A blast that breaks no blocks must leave the trap where it is.
            level.m_254849_(null, onStone.m_123341_() + 0.5, onStone.m_123342_() + 0.3,
                    onStone.m_123343_() + 0.5, 4.0F, Level.ExplosionInteraction.NONE);
            h.m_177306_(25, () -> {
                h.m_246336_(level.m_8055_(onStone).m_60734_() instanceof BearTrapBlock
                                && level.m_8055_(onStone).m_61143_(BearTrapBlock.ARMED),
                        "The blast took the trap");
                h.m_246336_(HunterTestKit.dropped(h, ModItems.BEAR_TRAP.get()) == 0,
                        "A trap item lies about already");
                // Now break the block out from under it.
                level.m_46597_(stone, Blocks.f_50016_.m_49966_());
                h.m_177306_(25, () -> {
                    h.m_246336_(!(level.m_8055_(onStone).m_60734_() instanceof BearTrapBlock),
                            "The trap stays with no block under it");
                    h.m_246336_(HunterTestKit.dropped(h, ModItems.BEAR_TRAP.get()) == 1,
                            "The trap did not drop as an item");
                    h.m_177412_();
                });
            });
        });
    }

    // ---- the barrels a zombie will not touch -------------------------------------

    /** A barrel with things in it, with a name or without; at block coords, y=2 on the floor. */
    private static BarrelBlockEntity barrel(GameTestHelper h, int x, int z, String name, ItemStack... items) {
        // Places a barrel at relative (x, 2, z) and fills slots from 0 upward with copies of the
        // given stacks, so the caller's stacks are never placed in the barrel. The barrel gets a
        // custom name only when name is non-null.
        BlockPos pos = h.m_177449_(new BlockPos(x, 2, z));
        h.m_177100_().m_46597_(pos, Blocks.f_50618_.m_49966_());
        BarrelBlockEntity barrel = (BarrelBlockEntity) h.m_177100_().m_7702_(pos);
        for (int i = 0; i < items.length; i++) {
            barrel.m_6836_(i, items[i].m_41777_());
        }
        if (name != null) {
            barrel.m_58638_(Component.m_237113_(name));
        }
        return barrel;
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_barrel_loot", m_177042_ = 100)
    public static void namedBarrelIsNeverLooted(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Both barrels hold the same 32 diamonds, so the only difference between them is the
            // name.
            BarrelBlockEntity named = barrel(h, 5, 7, "Запас", new ItemStack(Items.f_42415_, 32));
            BarrelBlockEntity plain = barrel(h, 10, 7, null, new ItemStack(Items.f_42415_, 32));
            Zombie zombie = HunterTestKit.zombie(h, 7, 3);
            BlockPos n = named.m_58899_();
            BlockPos p = plain.m_58899_();

            // The one rule behind all the checks that follow.
            h.m_246336_(KeptBarrels.kept(named) && !KeptBarrels.kept(plain),
                    "The rule does not tell the named barrel from the plain one");
            // The raid.
            h.m_246336_(!RaidRules.mayLoot(zombie, n) && RaidRules.mayLoot(zombie, p),
                    "mayLoot: named " + RaidRules.mayLoot(zombie, n) + ", plain " + RaidRules.mayLoot(zombie, p));
            h.m_246336_(!MarauderRaidGoal.lootable(level, level.m_8055_(n), n)
                            && MarauderRaidGoal.lootable(level, level.m_8055_(p), p),
                    "The Marauder's lootable does not leave the named barrel alone");
            // The reconnaissance: the named barrel is no bounty to count and no wealth.
            BlockPos centre = h.m_177449_(new BlockPos(7, 2, 7));
            // Three censuses around the centre. The first has both barrels. The second has the
            // plain barrel removed, which must lower the wealth. The third has the named barrel's
            // name cleared, which must raise it again. Together they show that the named barrel
            // adds nothing to the wealth while it is named.
            int withNamed = RaidScouting.census(level, centre).wealth();
            level.m_46597_(p, Blocks.f_50016_.m_49966_());
            int namedOnly = RaidScouting.census(level, centre).wealth();
            named.m_58638_(null);
            int unnamed = RaidScouting.census(level, centre).wealth();
            h.m_246336_(withNamed > namedOnly && unnamed > namedOnly,
                    "The scouting's wealth: plain + named " + withNamed + ", named only " + namedOnly
                            + ", the same barrel unnamed " + unnamed);
            // The name goes back on, so the config check below tests the switch and not a barrel
            // that has lost its name.
            named.m_58638_(Component.m_237113_("Запас"));

            // And the config is a real switch, not a hard-coded rule.
            SZConfig.testHunters = false;
            h.m_246336_(RaidRules.mayLoot(zombie, n)
                            && RaidScouting.census(level, centre).wealth() == unnamed,
                    "With hunters.namedBarrels off the named barrel is still kept");
            // Cleared only after the checks have passed. The field is static, so if an assertion
            // fails first the override stays set for later tests.
            SZConfig.testHunters = null;
            h.m_177412_();
        });
    }

    /** Things on the floor around a block, of the given items. */
    private static java.util.List<ItemEntity> around(GameTestHelper h, BlockPos pos, Item... items) {
        // Living item entities within 1.5 blocks of the block's box whose stack is any of the
        // given items.
        return h.m_177100_().m_6443_(ItemEntity.class, new AABB(pos).m_82400_(1.5),
                e -> e.m_6084_() && Arrays.stream(items).anyMatch(e.m_32055_()::m_150930_));
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_barrel_collect", m_177042_ = 100)
    public static void namedBarrelItemsAreNeverCollected(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Zombie zombie = HunterTestKit.zombie(h, 2, 2);
            CollectorZombie collector = h.m_177168_(ModEntities.COLLECTOR.get(), 2, 2, 13);
            ServerPlayer player = ZenroVelTests.realPlayer(h, 13, 13);

            // Two barrels side by side with the same spilt loot: one named, one not.
            for (boolean named : new boolean[] {true, false}) {
                // Named at x = 5 and plain at x = 10. Five blocks apart, the two 1.5-block search
                // boxes do not overlap, so each round counts only its own barrel's drops.
                BarrelBlockEntity b = barrel(h, named ? 5 : 10, 8, named ? "Запас" : null,
                        new ItemStack(Items.f_42383_), new ItemStack(Items.f_42415_, 5));
                BlockPos pos = b.m_58899_();
                // The zombie breaks the barrel through BlockBreaker. The cell must end as air with
                // exactly two item entities nearby, one sword and one stack of five diamonds.
                BlockBreaker.breakBlock(level, pos, level.m_8055_(pos), zombie);
                h.m_246336_(level.m_8055_(pos).m_60795_(), "The zombie did not break the barrel");
                java.util.List<ItemEntity> out = level.m_6443_(ItemEntity.class, new AABB(pos).m_82400_(1.5),
                        e -> e.m_32055_().m_150930_(Items.f_42383_) || e.m_32055_().m_150930_(Items.f_42415_));
                h.m_246336_(out.size() == 2, (named ? "Named" : "Plain") + " barrel: things on the floor " + out.size());
                for (ItemEntity e : out) {
                    // The pick-up delay is cleared so that no rule can pass only because the item
                    // cannot be picked up yet.
                    e.m_32061_();
                    // Both rules read the same item by where it came from, not by where it stands.
                    h.m_246336_(KeptBarrels.keptItem(e) == named,
                            (named ? "Named" : "Plain") + " barrel's " + e.m_32055_() + ": kept "
                                    + KeptBarrels.keptItem(e));
                    h.m_246336_(CollectGoal.takeable(collector, null, e) != named,
                            "The Collector's takeable for a " + (named ? "kept" : "plain") + " thing");
                }

                // And no zombie takes a kept thing.
                ItemEntity sword = out.stream()
                        .filter(e -> e.m_32055_().m_150930_(Items.f_42383_)).findFirst().orElseThrow();
                // Empties the zombie's hand so that Scavenging.take has room. It must take the
                // plain sword and refuse the kept one.
                zombie.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                h.m_246336_(Scavenging.take(zombie, sword) != named,
                        "Scavenging.take of a " + (named ? "kept" : "plain") + " sword");
                if (named) {
                    h.m_246336_(!CollectGoal.pickUp(collector, sword),
                            "The Collector picked up a kept sword");
                    // But a player may.
                    ItemEntity diamonds = out.stream()
                            .filter(e -> e.m_32055_().m_150930_(Items.f_42415_)).findFirst().orElseThrow();
                    // A player touching the kept diamonds must still take all five, which removes
                    // the entity.
                    diamonds.m_6123_(player);
                    h.m_246336_(!diamonds.m_6084_()
                                    && player.m_150109_().m_18947_(Items.f_42415_) == 5,
                            "A player could not pick up the kept diamonds");
                    sword.m_146870_();
                }
            }
            ZenroVelTests.leave(h, player);
            h.m_177412_();
        });
    }

    /** Things a blast spills from a named barrel stay kept from zombies, collectors and crows,
     *  and a player can still pick them up. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_barrel_blast", m_177042_ = 200)
    public static void namedBarrelThingsSurviveABlast(GameTestHelper h) {
        setup(h);
        // The two config overrides are set before the arena loads and are never cleared in this
        // test.
        SZConfig.testDropBlocks = false;
        SZConfig.testBreakBlockEntities = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            CollectorZombie collector = h.m_177321_(ModEntities.COLLECTOR.get(), 14, 2, 8);
            // A named and a plain barrel with the same things, and a Sapper between them.
            BlockPos n = barrel(h, 6, 4, "Запас", new ItemStack(Items.f_42383_), new ItemStack(Items.f_42417_, 5)).m_58899_();
            BlockPos p = barrel(h, 10, 4, null, new ItemStack(Items.f_42383_), new ItemStack(Items.f_42417_, 5)).m_58899_();
            SapperZombie sapper = h.m_177321_(ModEntities.SAPPER.get(), 8, 2, 4);

            // The Sapper's blast.
            sapper.m_6469_(level.m_269111_().m_269264_(), 100.0F);
            h.m_246336_(sapper.m_21224_() && level.m_8055_(n).m_60795_() && level.m_8055_(p).m_60795_(),
                    "The Sapper's blast did not break both barrels: named " + level.m_8055_(n)
                            + ", plain " + level.m_8055_(p));

            // And a TNT blast at a second named barrel.
            BlockPos t = barrel(h, 7, 12, "Клад", new ItemStack(Items.f_42417_, 3)).m_58899_();
            // A power-2 TNT-mode blast at (8.5, 2.5, 12.5) relative, a block to the east of the
            // centre of the barrel at x = 7, must break that barrel too.
            Vec3 at = h.m_177227_(new Vec3(8.5, 2.5, 12.5));
            level.m_254849_(null, at.f_82479_, at.f_82480_, at.f_82481_, 2.0F, Level.ExplosionInteraction.TNT);
            h.m_246336_(level.m_8055_(t).m_60795_(),
                    "The TNT blast did not break the named barrel");

            // Every barrel's things on the floor, the kept ones and the plain ones.
            java.util.List<ItemEntity> kept = new java.util.ArrayList<>(around(h, n, Items.f_42383_, Items.f_42417_));
            java.util.List<ItemEntity> keptTnt = around(h, t, Items.f_42417_);
            java.util.List<ItemEntity> plain = around(h, p, Items.f_42383_, Items.f_42417_);
            // The expected counts are two stacks from each barrel with two stacks, and one from
            // the barrel of three diamonds. The TNT barrel's list is then merged into kept, giving
            // three kept entities.
            h.m_246336_(kept.size() == 2 && keptTnt.size() == 1 && plain.size() == 2,
                    "Things on the floor: named " + kept.size() + ", TNT's named " + keptTnt.size()
                            + ", plain " + plain.size());
            kept.addAll(keptTnt);
            for (ItemEntity e : kept) {
                e.m_32061_();
                h.m_246336_(KeptBarrels.keptItem(e),
                        "The blast's " + e.m_32055_() + " from a named barrel is not kept");
                h.m_246336_(!CollectGoal.takeable(collector, null, e),
                        "The Collector may take the blast's kept " + e.m_32055_());
                h.m_246336_(!CrowRules.maySnatch(level, e, null),
                        "A crow may snatch the blast's kept " + e.m_32055_());
                // Only 2 ticks of pick-up delay are set here, yet after 30 idle ticks the kept
                // items must still have a delay. The delay therefore has to be renewed while the
                // items are watched, which matches the check of at least 3 watched items below.
                e.m_32010_(2);
            }
            for (ItemEntity e : plain) {
                e.m_32061_();
                h.m_246336_(!KeptBarrels.keptItem(e) && CollectGoal.takeable(collector, null, e),
                        "The plain barrel's " + e.m_32055_() + ": kept " + KeptBarrels.keptItem(e)
                                + ", takeable " + CollectGoal.takeable(collector, null, e));
            }
            h.m_246336_(KeptBarrels.watched(level) >= 3,
                    "Kept things watched: " + KeptBarrels.watched(level));
            // Any other items near the barrels are cleared away.
            for (ItemEntity e : level.m_6443_(ItemEntity.class, new AABB(n).m_82400_(5),
                    e -> !kept.contains(e) && !plain.contains(e))) {
                e.m_146870_();
            }

            // Two zombies that may pick up loot: one by the kept things, one by the plain ones.
            Zombie greedy = h.m_177321_(EntityType.f_20501_, 6, 2, 4);
            Zombie control = h.m_177321_(EntityType.f_20501_, 10, 2, 4);
            for (Zombie z : java.util.List.of(greedy, control)) {
                z.m_21553_(true);
                z.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            }
            h.m_177425_().m_177544_(30).m_177562_(() -> {
                // If the control zombie picks up nothing, the greedy zombie's empty hand proves
                // nothing, so the test fails here.
                h.m_246336_(!control.m_21205_().m_41619_(),
                        "The control zombie picked up no plain thing: nothing tested");
                h.m_246336_(greedy.m_21205_().m_41619_()
                                && kept.stream().allMatch(e -> e.m_6084_() && e.m_32063_()),
                        "A zombie picked up a kept thing: holds " + greedy.m_21205_());
                greedy.m_146870_();
            }).m_177562_(() -> {
                // A real player can still pick the kept sword up.
                ItemEntity sword = kept.stream()
                        .filter(e -> e.m_32055_().m_150930_(Items.f_42383_)).findFirst().orElseThrow();
                ServerPlayer player = ZenroVelTests.realPlayer(h, 6, 4);
                // The player is moved onto the sword. Within 4 ticks the kept sword's pick-up
                // delay must lift for a player standing next to it.
                player.m_7678_(sword.m_20185_(), sword.m_20186_(), sword.m_20189_(), 0f, 0f);
                h.m_177306_(4, () -> {
                    h.m_246336_(!sword.m_32063_(), "The kept sword still has a pick-up delay with a "
                            + "player " + String.format("%.2f", sword.m_20270_(player))
                            + " blocks from it");
                    sword.m_6123_(player);
                    boolean picked = !sword.m_6084_()
                            && player.m_150109_().m_18947_(Items.f_42383_) == 1;
                    // The player leaves before the final assertion, so it is removed even when the
                    // pick-up failed.
                    ZenroVelTests.leave(h, player);
                    h.m_246336_(picked, "The player could not pick up the kept sword");
                    h.m_177412_();
                });
            });
        });
    }

    // ---- the bracers ------------------------------------------------------------

    private static ItemStack fitted(ServerLevel level, ItemStack chest) {
        // Slots in smithing order: template, base, addition. The bracers are the template, a copy
        // of the chestplate is the base and leather is the addition. Only a match that is a
        // FitRecipe counts, and anything else returns the empty stack.
        SimpleContainer slots = new SimpleContainer(
                new ItemStack(ModItems.ARCHER_BRACERS.get()), chest.m_41777_(), new ItemStack(Items.f_42454_));
        Optional<SmithingRecipe> recipe = level.m_7465_()
                .m_44015_(RecipeType.f_44113_, slots, level);
        return recipe.filter(r -> r instanceof FitRecipe)
                .map(r -> r.m_5874_(slots, level.m_9598_()))
                .orElse(ItemStack.f_41583_);
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_bracers_fit", m_177042_ = 60)
    public static void bracersFitAnyChestplate(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();

            // An iron chestplate with a level-3 enchantment, a trim compound and 17 damage. Every
            // one of these must survive the fit unchanged.
            ItemStack iron = new ItemStack(Items.f_42469_);
            iron.m_41663_(Enchantments.f_44965_, 3);
            CompoundTag trim = new CompoundTag();
            trim.m_128359_("material", "minecraft:gold");
            trim.m_128359_("pattern", "minecraft:coast");
            iron.m_41784_().m_128365_("Trim", trim);
            iron.m_41721_(17);

            ItemStack out = fitted(level, iron);
            h.m_246336_(out.m_150930_(Items.f_42469_) && Bracers.on(out),
                    "Bracers + an iron chestplate + leather gave " + out + " " + out.m_41783_());
            h.m_246336_(EnchantmentHelper.m_44843_(Enchantments.f_44965_, out) == 3
                            && out.m_41783_().m_128441_("Trim") && out.m_41773_() == 17,
                    "The chestplate lost its enchantment, trim or wear: " + out.m_41783_());
            // The chest-slot attribute modifiers of the result must equal those of the input, so
            // fitting changes no armour values.
            h.m_246336_(out.m_41638_(EquipmentSlot.CHEST).equals(iron.m_41638_(EquipmentSlot.CHEST)),
                    "The armour changed");

            // Any chestplate is fine, a netherite one as well.
            h.m_246336_(Bracers.on(fitted(level, new ItemStack(Items.f_42481_))),
                    "A netherite chestplate takes no bracers");
            // Once.
            h.m_246336_(fitted(level, out).m_41619_(), "A chestplate took the bracers twice");
            // Not for the leggings.
            h.m_246336_(fitted(level, new ItemStack(Items.f_42470_)).m_41619_(),
                    "Leggings took the bracers");
            // No leather, no fit.
            SimpleContainer noLeather = new SimpleContainer(
                    new ItemStack(ModItems.ARCHER_BRACERS.get()), new ItemStack(Items.f_42469_),
                    ItemStack.f_41583_);
            h.m_246336_(level.m_7465_().m_44015_(RecipeType.f_44113_, noLeather, level).isEmpty(),
                    "The bracers fit without leather");

            // And they have to exist by the recipe the mod itself ships.
            h.m_246336_(level.m_7465_().m_44043_(new ResourceLocation("zenrovel", "archer_bracers"))
                            .map(r -> r.m_8043_(level.m_9598_()).m_150930_(ModItems.ARCHER_BRACERS.get()))
                            .orElse(false)
                            && level.m_7465_().m_44043_(new ResourceLocation("zenrovel", "bear_trap"))
                                    .map(r -> r.m_8043_(level.m_9598_()).m_150930_(ModItems.BEAR_TRAP.get()))
                                    .orElse(false),
                    "No bracers or trap recipe");
            h.m_177412_();
        });
    }

    /** The ticks of use it takes to reach {@code needed}, through Forge's use-tick event; at most 200. */
    private static int ticksTo(ServerPlayer player, ItemStack stack, int needed) {
        // Starts from the stack's full use duration. Each tick, remaining goes through Forge's
        // use-tick event, which may change it, and then loses one tick. The loop stops once
        // duration minus remaining reaches needed or after 200 ticks, which caps a listener that
        // never advances. With no listener, needing 20 takes 20 ticks. A listener that took one
        // extra tick off each time would give 2 per tick, so 20 would take 10.
        int duration = stack.m_41779_();
        int remaining = duration;
        int ticks = 0;
        while (duration - remaining < needed && ticks < 200) {
            remaining = ForgeEventFactory.onItemUseTick(player, stack, remaining);
            remaining--;
            ticks++;
        }
        return ticks;
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_bracers_speed", m_177042_ = 60)
    public static void bracersSpeedTheShooting(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = ZenroVelTests.realPlayer(h, 7, 7);
            ItemStack crossbow = new ItemStack(Items.f_42717_);
            ItemStack bow = new ItemStack(Items.f_42411_);
            ItemStack rapid = new ItemStack(ModItems.RAPID_CROSSBOW.get());

            // The crossbow's own charge time is the baseline. Without bracers the simulated charge
            // must take exactly that many ticks.
            int charge = CrossbowItem.m_40939_(crossbow);
            int[] plain = {ticksTo(player, crossbow, charge), ticksTo(player, bow, 20),
                    RapidCrossbow.reloadTicks(rapid, player)};

            player.m_8061_(EquipmentSlot.CHEST,
                    fitted(level, new ItemStack(Items.f_42469_)));
            h.m_246336_(Bracers.has(player), "The fitted chestplate gives no bracers");

            int[] with = {ticksTo(player, crossbow, charge), ticksTo(player, bow, 20),
                    RapidCrossbow.reloadTicks(rapid, player)};
            // The expected values are, without bracers, the crossbow at its charge time, the bow
            // at 20 and the rapid crossbow reloading in 60. With bracers the crossbow must charge
            // in at most 17, the bow in exactly 16 and the rapid crossbow must reload in 40.
            h.m_246336_(plain[0] == charge && plain[1] == 20 && plain[2] == 60,
                    "Without bracers: crossbow " + plain[0] + ", bow " + plain[1]
                            + ", «Скорострел» " + plain[2]);
            h.m_246336_(with[0] <= 17 && with[1] == 16 && with[2] == 40,
                    "With bracers: crossbow " + with[0] + " (want <= 17), bow " + with[1]
                            + " (want 16), «Скорострел» " + with[2] + " (want 40)");

            // A plain chestplate takes none of it.
            player.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
            h.m_246336_(ticksTo(player, crossbow, charge) == charge,
                    "A plain chestplate speeds the crossbow");
            ZenroVelTests.leave(h, player);
            h.m_177412_();
        });
    }
}
