/*
 * Game tests for fletching: the table's gate and menu, the fletching recipes, the four special
 * arrows in flight and a dispenser firing one. Each test calls setup and then runs its body inside
 * ZenroVelTests.whenLoaded. A test either asserts at once or runs a sequence in which waiting
 * steps repeat until their assertion passes, followed by steps that check the outcome. The helpers
 * check, inputs and count only build values and messages for those assertions. NestManagerHomes
 * wipes the level's claimed homes so that the fire and torch tests create the only home they test
 * against.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.hunter.ArrowKind;
import com.zenrovel.hunter.Fletching;
import com.zenrovel.hunter.FletchingMenu;
import com.zenrovel.hunter.HunterArrow;
import com.zenrovel.nest.NestManager;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModRecipes;
import com.zenrovel.warrior.WarriorKind;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Fletching from raw materials: the table's window and recipes,
 *  the special arrows in flight, and the dispenser. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class FletchTests {
    /**
     * Template name shared by all six tests here, so every test runs in the same arena structure.
     */
    private static final String ARENA = "arena";

    /**
     * Every test calls this first so the shared ZenroVelTests preparation happens before any scene
     * is built.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_fletch_window", m_177042_ = 100)
    public static void fletchingTableMakesArrows(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The player stands at relative (7, 7), two cells from the table placed at z 9 below,
            // so the menu can be checked as valid from there.
            ServerPlayer player = ZenroVelTests.realPlayer(h, 7, 7);
            // Positions in these tests are relative to the arena and are converted by the helper
            // before being passed to the level.
            BlockPos tablePos = h.m_177449_(new BlockPos(7, 2, 9));
            level.m_46597_(tablePos, Blocks.f_50622_.m_49966_());
            BlockState table = level.m_8055_(tablePos);

            // Fletching.opens is checked against four cases in turn: the table itself, a different
            // block, a sneaking player and hunters turned off by config.
            h.m_246336_(Fletching.opens(player, table), "The fletching table does not open its window");
            h.m_246336_(!Fletching.opens(player,
                            Blocks.f_50091_.m_49966_()), "A crafting table opens the window");
            // Sneaking is switched off again right after its check so it cannot affect the config
            // check that follows.
            player.m_20260_(true);
            h.m_246336_(!Fletching.opens(player, table), "The window opens while sneaking");
            player.m_20260_(false);
            // SZConfig.testHunters forces the setting for the test; it is set back to null
            // straight after, before the menu checks depend on it.
            SZConfig.testHunters = false;
            h.m_246336_(!Fletching.opens(player, table), "The window opens with hunters.fletching off");
            SZConfig.testHunters = null;
            // Clearing the inventory makes every later count start from zero.
            player.m_150109_().m_6211_();

            // The menu itself: slots, the result, taking it, shift-click, closing.
            FletchingMenu menu = new FletchingMenu(1, player.m_150109_(),
                    ContainerLevelAccess.m_39289_(level, tablePos));
            // The menu is built directly with ContainerLevelAccess at the table, so this validity
            // check relies on the player being near tablePos.
            h.m_246336_(menu.m_6875_(player), "The window is not valid next to its table");
            // Slots 0, 1 and 2 take the tip, the shaft and the fletching in that order, which the
            // recipe test shows to be significant.
            menu.f_38839_.get(0).m_5852_(new ItemStack(Items.f_42484_));
            menu.f_38839_.get(1).m_5852_(new ItemStack(Items.f_42398_));
            menu.f_38839_.get(2).m_5852_(new ItemStack(Items.f_42402_));
            // One of each input yields a result stack of 4 arrows.
            h.m_246336_(menu.resultStack().m_150930_(Items.f_42412_) && menu.resultStack().m_41613_() == 4,
                    "Flint, a stick and a feather make " + menu.resultStack());

            // Slot 3 is the result slot; picking it up consumes one of each input, so 1 + 1 + 1
            // becomes 0 and the result empties.
            menu.m_150399_(3, 0, ClickType.PICKUP, player);
            h.m_246336_(menu.m_142621_().m_150930_(Items.f_42412_) && menu.m_142621_().m_41613_() == 4
                            && inputs(menu) == 0 && menu.resultStack().m_41619_(),
                    "Taking the result: carried " + menu.m_142621_()
                            + ", inputs left " + inputs(menu));
            // The carried stack is cleared so the 4 arrows do not leak into the inventory counts
            // below.
            menu.m_142503_(ItemStack.f_41583_);

            // Shift-click, as many times as the materials last.
            menu.f_38839_.get(0).m_5852_(new ItemStack(Items.f_42484_, 3));
            // With 3 of each, one shift-click crafts repeatedly: 3 crafts times 4 arrows gives the
            // expected 12, and the inputs drop from 9 to 0.
            menu.f_38839_.get(1).m_5852_(new ItemStack(Items.f_42398_, 3));
            menu.f_38839_.get(2).m_5852_(new ItemStack(Items.f_42402_, 3));
            menu.m_150399_(3, 0, ClickType.QUICK_MOVE, player);
            h.m_246336_(count(player, Items.f_42412_) == 12 && inputs(menu) == 0
                            && menu.resultStack().m_41619_(),
                    "A shift-click with 3 of each: arrows " + count(player, Items.f_42412_)
                            + ", inputs left " + inputs(menu));

            // A full inventory: the rest waits in the input slots.
            player.m_150109_().m_6211_();
            // All 36 main inventory slots get full stacks of another item, leaving no room for
            // arrows.
            for (int i = 0; i < 36; i++) {
                player.m_150109_().m_6836_(i, new ItemStack(Items.f_42329_, 64));
            }
            menu.f_38839_.get(0).m_5852_(new ItemStack(Items.f_42484_, 2));
            menu.f_38839_.get(1).m_5852_(new ItemStack(Items.f_42398_, 2));
            menu.f_38839_.get(2).m_5852_(new ItemStack(Items.f_42402_, 2));
            // With 2 of each and nowhere to put arrows, nothing is crafted: inputs stay at 2 + 2 +
            // 2 = 6, the result still shows 4 and the player holds 0 arrows.
            menu.m_150399_(3, 0, ClickType.QUICK_MOVE, player);
            h.m_246336_(inputs(menu) == 6 && menu.resultStack().m_41613_() == 4
                            && count(player, Items.f_42412_) == 0,
                    "With a full inventory a shift-click used " + (6 - inputs(menu)) + " inputs");

            // Closing: everything that stayed comes back to the player.
            player.m_150109_().m_6211_();
            // Only the stick slot is replaced; slots 0 and 2 still hold the 2 flint and 2 feathers
            // left from the full-inventory step, so closing should return 2, 5 and 2.
            menu.f_38839_.get(1).m_5852_(new ItemStack(Items.f_42398_, 5));
            menu.m_6877_(player);
            h.m_246336_(count(player, Items.f_42484_) == 2 && count(player, Items.f_42398_) == 5
                            && count(player, Items.f_42402_) == 2 && inputs(menu) == 0,
                    "Closing gave back flint " + count(player, Items.f_42484_)
                            + ", sticks " + count(player, Items.f_42398_)
                            + ", feathers " + count(player, Items.f_42402_));
            // Zero dropped items confirms that closing put the inputs into the emptied inventory
            // rather than throwing them on the ground.
            h.m_246336_(HunterTestKit.dropped(h, Items.f_42484_) == 0
                            && HunterTestKit.dropped(h, Items.f_42412_) == 0,
                    "Something was dropped instead");

            // The player is removed through ZenroVelTests.leave before the test's final call.
            ZenroVelTests.leave(h, player);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_fletch_recipes", m_177042_ = 100)
    public static void fletchingRecipesGiveTheFourArrows(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Each case is one tip with one stick and one feather, except the torch case, which
            // needs 4 tips; two different tips both give FIRE_ARROW.
            check(h, Items.f_42484_, 1, Items.f_42412_, 4);
            check(h, Items.f_41859_, 1, ModItems.DECOY_ARROW.get(), 4);
            check(h, Items.f_42416_, 1, ModItems.PIERCING_ARROW.get(), 4);
            check(h, Items.f_42413_, 1, ModItems.FIRE_ARROW.get(), 4);
            check(h, Items.f_42414_, 1, ModItems.FIRE_ARROW.get(), 4);
            check(h, Items.f_42000_, 4, ModItems.TORCH_ARROW.get(), 4);

            // Three torches are not enough, and any other tip is not a recipe.
            check(h, Items.f_42000_, 3, null, 0);
            check(h, Items.f_42329_, 1, null, 0);

            // The slots' order matters.
            SimpleContainer swapped = new SimpleContainer(
                    new ItemStack(Items.f_42402_), new ItemStack(Items.f_42398_), new ItemStack(Items.f_42484_));
            h.m_246336_(h.m_177100_().m_7465_()
                    .m_44015_(ModRecipes.FLETCHING.get(), swapped, h.m_177100_()).isEmpty(),
                    "The slots' order does not matter");
            h.m_177412_();
        });
    }

    /**
     * Builds a three-slot container of count tips, one stick and one feather, asks the recipe
     * manager for a FLETCHING match and assembles it, falling back to the empty stack when there
     * is none. With result null the assertion wants that empty stack; otherwise it wants exactly n
     * of result, so flint with count 1 must give 4 arrows.
     */
    private static void check(GameTestHelper h, Item tip, int count,
                              Item result, int n) {
        SimpleContainer c = new SimpleContainer(
                new ItemStack(tip, count), new ItemStack(Items.f_42398_), new ItemStack(Items.f_42402_));
        ItemStack made = h.m_177100_().m_7465_()
                .m_44015_(ModRecipes.FLETCHING.get(), c, h.m_177100_())
                .map(r -> r.m_5874_(c, h.m_177100_().m_9598_()))
                .orElse(ItemStack.f_41583_);
        h.m_246336_(result == null ? made.m_41619_()
                        : made.m_150930_(result) && made.m_41613_() == n,
                count + " " + tip + " make " + made + " (wanted " + n + " " + result + ")");
    }

    /**
     * Sums the counts in the menu's three input slots, so 2 flint, 2 sticks and 2 feathers give 6.
     */
    private static int inputs(FletchingMenu menu) {
        return menu.input.m_8020_(0).m_41613_() + menu.input.m_8020_(1).m_41613_()
                + menu.input.m_8020_(2).m_41613_();
    }

    private static int count(ServerPlayer player, Item item) {
        // Counts the item across the whole player inventory, which is what the menu tests compare
        // against.
        return player.m_150109_().m_18947_(item);
    }

    // ===== arrows in flight ==================================================

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_decoy", m_177042_ = 260)
    public static void decoyArrowCallsZombies(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // The zombie starts at relative x 1, across the arena from the spot where the decoy
            // lands near x 14.
            Zombie zombie = HunterTestKit.zombie(h, 1, 8);
            h.m_246336_(ZombieMind.get(zombie) != null, "The zombie is not a smart one");
            Vec3 spot = h.m_177227_(new Vec3(14.5, 2, 8.5));
            // The starting distance to the landing spot is the baseline the zombie must close by
            // at least 4 blocks.
            double before = zombie.m_20182_().m_82554_(spot);

            // Launched straight down from 2.5 above the spot with no owner, so it lands at the
            // spot almost at once.
            HunterArrow decoy = HunterTestKit.launch(h, ArrowKind.DECOY,
                    new Vec3(14.5, 4.5, 8.5), new Vec3(0, -1, 0), 1.0, null);
            // The start tick lets the check measure how long the zombie took.
            long start = h.m_177436_();
            // This block is retried until every assertion in it passes, or the 260-tick limit ends
            // the test.
            h.m_177361_(() -> {
                // The decoy must have made exactly 3 calls, and the static HunterArrow.testCalls
                // counter must agree with it.
                h.m_246336_(decoy.calls() == 3, "(calls so far " + decoy.calls() + ")");
                h.m_246336_(decoy.f_36705_ == AbstractArrow.Pickup.DISALLOWED,
                        "A spent decoy can be picked up");
                double now = zombie.m_20182_().m_82554_(spot);
                h.m_246336_(now <= before - 4.0,
                        "(the zombie is " + String.format("%.1f", now)
                                + " from the spot, was " + String.format("%.1f", before)
                                + "; tick " + (h.m_177436_() - start) + ")");
                // Once more than 130 ticks have passed without the other checks succeeding, this
                // check keeps failing, so a late zombie ends in a timeout.
                h.m_246336_(h.m_177436_() - start <= 130,
                        "The zombie came only after " + (h.m_177436_() - start) + " ticks");
                h.m_246336_(HunterArrow.testCalls == 3, "Calls counted " + HunterArrow.testCalls);
            });
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_ap_shield", m_177042_ = 200)
    public static void piercingArrowGoesThroughARaisedShield(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerPlayer player = WarriorTestKit.player(h, 7, 12);
            // The shieldbearer at z 4 is held still and targets the player at z 12, so the arrows
            // spawned at z + 2 come from its front.
            Zombie bearer = WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 7, 4);
            WarriorTestKit.still(h, bearer);
            bearer.m_6710_(player);

            // The first step repeats until the shield is raised; only then are both hits made in
            // one step.
            h.m_177425_().m_177552_(() -> h.m_246336_(bearer.m_21254_(), "(the shield is not up yet)"))
                    .m_177562_(() -> {
                        float before = bearer.m_21223_();

                        // A plain arrow from the front is caught by the shield.
                        bearer.f_19802_ = 0;
                        // A plain arrow's damage source from the kit, 2 blocks ahead, must leave
                        // health exactly unchanged.
                        bearer.m_6469_(h.m_177100_().m_269111_().m_269418_(
                                WarriorTestKit.arrowAt(h, bearer, 2.0, player), player), 4.0f);
                        h.m_246336_(bearer.m_21223_() == before,
                                "A plain arrow from the front hurt: "
                                        + bearer.m_21223_() + " of " + before);

                        // An armour-piercing one goes through it.
                        HunterArrow ap = HunterArrow.at(h.m_177100_(), bearer.m_20185_(),
                                bearer.m_20186_() + 1.2, bearer.m_20189_() + 2.0, ArrowKind.PIERCING);
                        ap.m_5602_(player);
                        // Pierce level of at least 1 and base damage 2.5, compared with a small
                        // tolerance because the damage is a double.
                        h.m_246336_(ap.m_36796_() >= 1 && Math.abs(ap.m_36789_() - 2.5) < 1e-6,
                                "The armour-piercing arrow: pierce " + ap.m_36796_()
                                        + ", damage " + ap.m_36789_());
                        bearer.f_19802_ = 0;
                        bearer.m_6469_(h.m_177100_().m_269111_().m_269418_(ap, player), 4.0f);
                        // The same 4.0 damage through the piercing arrow must now lower health
                        // below the value read before either hit.
                        h.m_246336_(bearer.m_21223_() < before,
                                "The armour-piercing arrow was blocked by the raised shield");
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_fire_arrow", m_177042_ = 200)
    public static void fireArrowBurnsTheZombieAndTheCell(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Homes are wiped first, so the only home during this test is the one created in the
            // second step.
            NestManagerHomes.clear(h);
            ServerPlayer player = ZenroVelTests.realPlayer(h, 1, 14);

            // The zombie is held still and shot.
            Zombie zombie = HunterTestKit.zombie(h, 4, 4);
            // The zombie is held still so that the arrow fired 3 blocks away along the negative z
            // axis at speed 1.5 reaches it.
            zombie.m_21557_(true);
            HunterArrow atZombie = HunterTestKit.launch(h, ArrowKind.FIRE,
                    new Vec3(4.5, 3.2, 7.5), new Vec3(0, 0, -1), 1.5, player);
            // The arrow is expected to be burning from the moment it is launched.
            h.m_246336_(atZombie.m_6060_(), "A fire arrow does not burn");

            // And one in an open cell, which lights the floor.
            HunterArrow atFloor = HunterTestKit.launch(h, ArrowKind.FIRE,
                    new Vec3(10.5, 4.5, 10.5), new Vec3(0, -1, 0), 1.0, player);
            BlockPos floorCell = h.m_177449_(new BlockPos(10, 2, 10));

            // And one in the middle of a home: set fire to nobody's.
            BlockPos homeCell = h.m_177449_(new BlockPos(12, 2, 4));
            // One-element arrays let the later lambdas fill in the home and the third arrow, which
            // only exist after the first step.
            UUID[] home = new UUID[1];
            HunterArrow[] inHome = new HunterArrow[1];

            // Waits until the zombie has at least 120 ticks of burning and the floor cell below
            // the second arrow holds fire.
            h.m_177425_().m_177552_(() -> {
                        h.m_246336_(zombie.m_20094_() >= 120,
                                "(the zombie burns " + zombie.m_20094_() + " ticks)");
                        h.m_246336_(level.m_8055_(floorCell).m_60713_(Blocks.f_50083_),
                                "(no fire on the floor yet; arrow removed "
                                        + atFloor.m_213877_() + ")");
                    })
                    .m_177562_(() -> {
                        // Both arrows must be gone after landing, and the zombie's own cell must
                        // have no fire even though it was hit.
                        h.m_246336_(atZombie.m_213877_() && atFloor.m_213877_(),
                                "A fire arrow is not spent");
                        h.m_246336_(!level.m_8055_(zombie.m_20183_()).m_60713_(Blocks.f_50083_),
                                "A fire under the zombie");

                        // The third shot waits until the first arrows have landed.
                        home[0] = HunterTestKit.home(h, 8, 8);
                        inHome[0] = HunterTestKit.launch(h, ArrowKind.FIRE,
                                new Vec3(12.5, 4.5, 4.5), new Vec3(0, -1, 0), 1.0, player);
                    })
                    .m_177552_(() -> h.m_246336_(inHome[0].m_213877_(),
                            "(the arrow in the home has not landed)"))
                    .m_177562_(() -> {
                        // The home is removed before the assertion, so a failing check does not
                        // leave it behind.
                        HunterTestKit.unhome(h, home[0]);
                        // The arrow landing inside the home must leave its cell free of fire.
                        h.m_246336_(!level.m_8055_(homeCell).m_60713_(Blocks.f_50083_),
                                "A fire in another player's home");
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_torch", m_177042_ = 200)
    public static void torchArrowPlacesATorch(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestManagerHomes.clear(h);
            ServerPlayer player = ZenroVelTests.realPlayer(h, 1, 14);

            // Three surfaces for the three kinds of shot.
            BlockPos pillar = h.m_177449_(new BlockPos(8, 3, 8));
            BlockPos ceiling = h.m_177449_(new BlockPos(12, 4, 4));
            level.m_46597_(pillar, Blocks.f_50069_.m_49966_());
            level.m_46597_(ceiling, Blocks.f_50069_.m_49966_());

            HunterArrow floor = HunterTestKit.launch(h, ArrowKind.TORCH,
                    new Vec3(3.5, 4.5, 3.5), new Vec3(0, -1, 0), 1.0, player);
            // At the pillar's south side.
            HunterArrow wall = HunterTestKit.launch(h, ArrowKind.TORCH,
                    new Vec3(8.5, 3.5, 12.5), new Vec3(0, 0, -1), 1.5, player);
            // Fired up from y 2.3 into the block at y 4; a torch cannot hang under it, so the cell
            // below must stay empty.
            HunterArrow up = HunterTestKit.launch(h, ArrowKind.TORCH,
                    new Vec3(12.5, 2.3, 4.5), new Vec3(0, 1, 0), 1.0, player);

            BlockPos floorCell = h.m_177449_(new BlockPos(3, 2, 3));
            BlockPos wallCell = h.m_177449_(new BlockPos(8, 3, 9));

            // And one in a home again.
            BlockPos homeCell = h.m_177449_(new BlockPos(5, 2, 12));
            UUID[] home = new UUID[1];
            HunterArrow[] inHome = new HunterArrow[1];

            // The first step waits until all three arrows have been removed.
            h.m_177425_().m_177552_(() -> h.m_246336_(floor.m_213877_() && wall.m_213877_()
                            && up.m_213877_(), "(the arrows are still flying)"))
                    .m_177562_(() -> {
                // A torch on the floor, one on the wall facing out, none under the ceiling: that one is dropped.
                h.m_246336_(level.m_8055_(floorCell).m_60713_(Blocks.f_50081_),
                        "No torch on the floor: " + level.m_8055_(floorCell));
                BlockState onWall = level.m_8055_(wallCell);
                h.m_246336_(onWall.m_60713_(Blocks.f_50082_)
                                && onWall.m_61143_(WallTorchBlock.f_58119_) == Direction.SOUTH,
                        "No wall torch facing out: " + onWall);
                // Exactly one dropped torch at this point is the ceiling shot's.
                h.m_246336_(HunterTestKit.dropped(h, Items.f_42000_) == 1,
                        "The ceiling shot dropped " + HunterTestKit.dropped(h, Items.f_42000_)
                                + " torches");
                h.m_246336_(level.m_8055_(ceiling.m_7495_()).m_60795_(),
                        "A torch under the ceiling");

                // Third shot, at a home again: the torch is dropped, not placed.
                home[0] = HunterTestKit.home(h, 8, 8);
                inHome[0] = HunterTestKit.launch(h, ArrowKind.TORCH,
                        new Vec3(5.5, 4.5, 12.5), new Vec3(0, -1, 0), 1.0, player);
                    })
                    .m_177552_(() -> h.m_246336_(inHome[0].m_213877_(),
                            "(the arrow in the home has not landed)"))
                    .m_177562_(() -> {
                        HunterTestKit.unhome(h, home[0]);
                        h.m_246336_(level.m_8055_(homeCell).m_60795_(),
                                "A torch in another player's home: " + level.m_8055_(homeCell));
                        // The drop count is cumulative: the ceiling torch plus the home shot's
                        // torch makes 2, and no torch arrow item may be dropped alongside.
                        h.m_246336_(HunterTestKit.dropped(h, Items.f_42000_) == 2,
                                "The home shot dropped no torch: " + HunterTestKit.dropped(h, Items.f_42000_));
                        h.m_246336_(HunterTestKit.dropped(h, ModItems.TORCH_ARROW.get()) == 0,
                                "A torch arrow was dropped too");
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_dispense", m_177042_ = 200)
    public static void dispenserShootsSpecialArrows(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            BlockPos at = h.m_177449_(new BlockPos(7, 2, 7));
            // The dispenser faces up, so an arrow it fires flies straight up into the tall search
            // box below.
            level.m_46597_(at, Blocks.f_50061_.m_49966_()
                    .m_61124_(DispenserBlock.f_52659_, Direction.UP));
            // The pattern check skips filling the dispenser if the block entity is of another
            // type.
            if (level.m_7702_(at) instanceof DispenserBlockEntity dispenser) {
                dispenser.m_6836_(0, new ItemStack(ModItems.TORCH_ARROW.get()));
            }
            // A block beside the dispenser powers it.
            level.m_46597_(at.m_122029_(), Blocks.f_50330_.m_49966_());

            // The box spans 16 by 30 by 16 from the arena's origin, tall enough to catch an arrow
            // rising from the dispenser.
            AABB arena = new AABB(
                    h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 30, 16)));
            // Retried until a HunterArrow of kind TORCH is found in the box and the dispenser's
            // inventory is empty.
            h.m_177361_(() -> {
                List<HunterArrow> flying = level.m_45976_(
                        HunterArrow.class, arena);
                h.m_246336_(!flying.isEmpty() && flying.get(0).kind() == ArrowKind.TORCH,
                        "(no torch arrow out of the dispenser yet)");
                h.m_246336_(level.m_7702_(at) instanceof DispenserBlockEntity d && d.m_7983_(),
                        "The dispenser still holds it");
            });
        });
    }

    private static final class NestManagerHomes {
        /**
         * Used by the fire and torch tests before they set up their scenes.
         */
        static void clear(GameTestHelper h) {
            // A clean claimed set, so a missing home is nobody's.
            NestManager.data(h.m_177100_()).homes.clear();
        }
    }
}
