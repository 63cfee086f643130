/*
 * Runs in-world game tests for three fort defences: a door bar that keeps a door shut, stakes that
 * slow and hurt foes, and a wall shield that stops arrows from the front. Each test calls setup
 * and then does its work inside ZenroVelTests.whenLoaded. It builds its scene with the shared kits
 * (FortTestKit, HordeTestKit, SiegeTestKit, MastersTestKit) and chains timed steps on the helper's
 * sequence, so later checks see what earlier ticks did. Many checks read static test* values on
 * DoorBars, StakesBlock and WallShieldBlock, comparing them either to exact totals or to a
 * snapshot taken earlier in the same test.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.SapperZombie;
import com.zenrovel.fort.DoorBar;
import com.zenrovel.fort.DoorBars;
import com.zenrovel.fort.FortWear;
import com.zenrovel.fort.WallShieldItem;
import com.zenrovel.fort.block.StakesBlock;
import com.zenrovel.fort.block.WallShieldBlock;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the barricades: the door bar, the stakes and the wall shield.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class BarricadeTests {

    /**
     * Every test in this class names this as its structure template, so all relative coordinates
     * below refer to the same arena.
     */
    private static final String ARENA = "arena";

    /**
     * Only delegates to ZenroVelTests.setup; every test calls it first, before waiting for the
     * arena to load.
     */
    static void setup(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
    }

    /** A closed hut: a floor at y = 1, walls on x = 9..13 and z = 6..10, and a roof at y = 4. */
    private static void hut(GameTestHelper helper) {
        // The floor covers x = 8..14 and z = 5..11, one block wider than the walls on every side,
        // so each wall block stands on it.
        ServerLevel level = helper.m_177100_();
        for (int x = 8; x <= 14; x++) {
            for (int z = 5; z <= 11; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 1, z)), Blocks.f_50080_.m_49966_(), 2);
            }
        }
        for (int x = 9; x <= 13; x++) {
            for (int z = 6; z <= 10; z++) {
                for (int y = 2; y <= 4; y++) {
                    // The condition keeps only the shell. A cell is set when it lies on any of the
                    // four walls or on the roof layer, which leaves the inside at x = 10..12, z =
                    // 7..9, y = 2..3 empty. The door the tests place at x = 9, z = 8 sits in the
                    // west wall, so its east side faces the inside.
                    if (x == 9 || x == 13 || z == 6 || z == 10 || y == 4) {
                        level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)), Blocks.f_50080_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    /**
     * A bar is crafted, put on the hut's door, holds it against a zombie, shuts it again
     * after a lever opened it, and comes off to a sneaking click.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_bar_hold", m_177042_ = 800)
    public static void doorBarHoldsTheDoor(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // The player stands inside the hut at x 10, z 8, the cell just east of where the door
            // goes.
            ServerPlayer player = ZenroVelTests.realPlayer(helper, 10, 8);

            // The recipe: three logs over two ingots.
            ItemStack l = new ItemStack(Items.f_41837_);
            ItemStack i = new ItemStack(Items.f_42416_);
            // SiegeTestKit.craft takes nine stacks read as a three-by-three grid, row by row, with
            // the empty stack for each blank slot.
            ItemStack made = SiegeTestKit.craft(level, player, List.of(
                    l, l, l,
                    i, ItemStack.f_41583_, i,
                    ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_));
            // The result must be a door bar, a stack of one, and its second count must be exactly
            // 16.
            helper.m_246336_(made.m_150930_(ModItems.DOOR_BAR.get()) && made.m_41613_() == 1
                            && made.m_41741_() == 16,
                    "Three logs over two ingots make " + made);

            hut(helper);
            // The door goes at x 9, z 8 in the hut's west wall, facing east with its hinge on the
            // left. The position from door.m_7494_() is treated as the door's other half by every
            // check that follows.
            BlockPos door = FortTestKit.door(helper, 9, 8, Direction.EAST, DoorHingeSide.LEFT);
            // Clicking the door while holding a door bar is how a bar is put on; the first value
            // of the click's result must be true.
            helper.m_246336_(FortTestKit.click(player, door, new ItemStack(ModItems.DOOR_BAR.get())).m_19077_(),
                    "The bar did not go on");
            List<DoorBar> bars = FortTestKit.bars(helper);
            helper.m_246336_(bars.size() == 1 && bars.get(0).side() == Direction.EAST
                            && bars.get(0).door().equals(door) && bars.get(0).door2() == null
                            // On the east, within half a block of the door.
                            && bars.get(0).m_20185_() > door.m_123341_()
                            && bars.get(0).m_20185_() < door.m_123341_() + 0.5
                            // The bar was taken from the hand.
                            && player.m_21205_().m_41619_()
                            // Both halves held, and the door stays shut.
                            && DoorBars.holds(level, door) && DoorBars.holds(level, door.m_7494_())
                            && !FortTestKit.open(helper, door),
                    "Bars: " + bars + (bars.isEmpty() ? "" : " side " + bars.get(0).side()
                            + " at " + HordeTestKit.at(helper, bars.get(0))));
            // Kept for the timed steps, which check that it stays alive and later take it off by
            // hand.
            DoorBar bar = bars.get(0);

            // A door-breaking zombie gets its vanilla door goal wrapped, and the bar holds it.
            Zombie breaker = EntityType.f_20501_.m_20615_(level);
            // Door breaking is turned on before the zombie joins the level, so the check right
            // after can see whether its door goal was wrapped.
            breaker.m_34336_(true);
            Vec3 by = Vec3.m_82539_(door.m_122024_());
            // The zombie is set at the centre of a cell beside the door, taken from
            // door.m_122024_().
            breaker.m_7678_(by.f_82479_, by.f_82480_, by.f_82481_, 0f, 0f);
            breaker.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            level.m_7967_(breaker);
            breaker.m_21557_(true);
            helper.m_246336_(DoorBars.wrapped(breaker) && DoorBars.BarredDoorGoal.held(breaker),
                    "The vanilla goal: wrapped " + DoorBars.wrapped(breaker)
                            + ", held " + DoorBars.BarredDoorGoal.held(breaker));
            // Removed right after its check, so only the second zombie attacks the hut during the
            // timed steps.
            breaker.m_146870_();

            // A villager inside the hut, and a zombie outside targeting it.
            int refused = DoorBars.testRefused;
            // DoorBars.testRefused is read before the attacking zombie exists, so the later
            // greater-than check counts only refusals made during this test's wait.
            Villager villager = helper.m_177321_(EntityType.f_20492_, 11, 2, 8);
            // The attacker spawns at x 4, outside the west wall and five blocks from the door; it
            // is then given the villager inside as its target, so its path leads to the barred
            // door.
            Zombie zombie = helper.m_177168_(EntityType.f_20501_, 4, 2, 8);
            zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            zombie.m_6710_(villager);

            // A lever inside the hut, placed after the first wait.
            BlockPos lever = new BlockPos(10, 2, 8);

            // The first step waits 400 ticks for the zombie to reach and work at the door. The
            // second runs six ticks after the lever has been pulled.
            helper.m_177425_()
                    .m_177546_(400, () -> {
                        // Both door cells must still hold Blocks.f_50154_, the block every door
                        // check in this file compares against. The bar must also be alive and the
                        // door closed.
                        helper.m_246336_(level.m_8055_(door).m_60713_(Blocks.f_50154_)
                                        && level.m_8055_(door.m_7494_()).m_60713_(Blocks.f_50154_)
                                        && bar.m_6084_() && !FortTestKit.open(helper, door),
                                "After 400 ticks: door " + level.m_8055_(door) + ", bar " + bar.m_6084_()
                                        + ", zombie at " + HordeTestKit.at(helper, zombie));
                        // Full health on the villager shows that nothing reached it through the
                        // barred door.
                        helper.m_246336_(villager.m_6084_() && villager.m_21223_() == villager.m_21233_(),
                                "The villager was hurt");
                        helper.m_246336_(DoorBars.testRefused > refused,
                                "No zombie ever tried the door (refused " + DoorBars.testRefused + ")");
                        // An empty-handed click at a barred door does not open it.
                        int lines = DoorBars.testLines;
                        // DoorBars.testLines must rise by exactly one from the value read just
                        // before this click, while the door stays closed.
                        FortTestKit.click(player, door, ItemStack.f_41583_);
                        helper.m_246336_(DoorBars.testLines == lines + 1 && !FortTestKit.open(helper, door),
                                "The click: lines " + DoorBars.testLines + ", open "
                                        + FortTestKit.open(helper, door));
                        // A lever does open it.
                        level.m_46597_(helper.m_177449_(lever),
                                Blocks.f_50164_.m_49966_().m_61124_(LeverBlock.f_53179_,
                                        AttachFace.FLOOR));
                        // The lever is placed on the floor just inside the door. Its position goes
                        // through m_177449_ for the level call, while the helper's pull takes the
                        // relative position. Pulling it must open the door even with the bar still
                        // on.
                        helper.m_177421_(lever);
                        helper.m_246336_(FortTestKit.open(helper, door), "The lever did not open the door");
                    }).m_177546_(6, () -> {
                        // The barred door has shut again.
                        helper.m_246336_(!FortTestKit.open(helper, door) && DoorBars.testShut >= 1,
                                "Not shut again: " + level.m_8055_(door));
                        // The lever is pulled a second time once the shut check has passed, and
                        // before the bar is taken off.
                        helper.m_177421_(lever);
                        // Sneak + click with an empty inventory takes the bar back.
                        player.m_150109_().m_6211_();
                        // Sneaking is turned on only around the interaction with the bar and
                        // cleared right after, so the later empty-handed click on the door is a
                        // plain one.
                        player.m_20260_(true);
                        // This interacts with the bar entity itself, not the door. Because the
                        // inventory was cleared just before, a count of exactly one door bar
                        // proves the bar came back to the player.
                        boolean took = bar.m_6096_(player, InteractionHand.MAIN_HAND).m_19077_();
                        player.m_20260_(false);
                        helper.m_246336_(took && bar.m_213877_()
                                        && player.m_150109_().m_18947_(ModItems.DOOR_BAR.get()) == 1
                                        && !DoorBars.holds(level, door),
                                "Sneak + click: " + took + ", removed " + bar.m_213877_() + ", items "
                                        + player.m_150109_().m_18947_(ModItems.DOOR_BAR.get()));
                        // Unbarred, it opens to a click like any other door.
                        FortTestKit.click(player, door, ItemStack.f_41583_);
                        // The door opens to the same empty-handed click that it refused while
                        // barred, so that refusal came from the bar.
                        helper.m_246336_(FortTestKit.open(helper, door),
                                "Unbarred, the door does not open to a click");
                        ZenroVelTests.leave(helper, player);
                    })
                    .m_177543_();
        });
    }

    /**
     * A Brute knocks a bar out with the configured number of blows, by ram and by hammer;
     * one bar holds a double door, and a Mutant knocks it out at once.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_bar_brute", m_177042_ = 200)
    public static void bruteKnocksTheBarOut(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // The player stands at x 5, z 4, one block east of door A, on the side where the bar
            // goes.
            ServerPlayer player = ZenroVelTests.realPlayer(helper, 5, 4);
            // The Brute is held still at x 2, z 8 with 80 health. It only serves as the striker
            // passed to ram, hammer and breakBlock and never walks to the doors.
            BruteZombie brute = FortTestKit.still(helper, ModEntities.BRUTE.get(), 2, 8, 80f);

            // Bar A, on a single door facing east.
            BlockPos a = FortTestKit.door(helper, 4, 4, Direction.EAST, DoorHingeSide.LEFT);
            helper.m_246336_(FortTestKit.click(player, a, new ItemStack(ModItems.DOOR_BAR.get())).m_19077_(),
                    "Bar A did not go on");
            // DoorBars.bar looks up the bar on a door cell and gives null when there is none; the
            // null check follows.
            DoorBar barA = DoorBars.bar(level, a);
            helper.m_246336_(barA != null, "No bar A");
            // Both cells of the door are passed to ram, since the first test showed that the bar
            // holds both halves.
            List<BlockPos> cells = List.of(a, a.m_7494_());

            // Every blow but the last lands on the bar and leaves it on.
            int blows = SZConfig.fortDoorBarBruteBlows();
            // With blows taken from the config, the loop makes blows - 1 rams. For example, a
            // value of 4 gives three rams and leaves barA.blows() at 3. Each ram must return two
            // positions for its blow to count as landing on the bar.
            for (int i = 1; i < blows; i++) {
                helper.m_246336_(DoorBars.ram(level, cells, brute).size() == 2,
                        "Blow " + i + " did not land on the bar");
            }
            helper.m_246336_(barA.m_6084_() && barA.blows() == blows - 1
                            && level.m_8055_(a).m_60713_(Blocks.f_50154_),
                    "After " + (blows - 1) + " blows: bar " + barA.m_6084_()
                            + ", blows " + barA.blows());

            // The bar's position is read before the last blow, because once the bar is removed its
            // drop is searched for around where it stood.
            Vec3 at = barA.m_20182_();
            // The last blow knocks the bar out and leaves the door standing.
            helper.m_246336_(DoorBars.ram(level, cells, brute).size() == 2
                            && barA.m_213877_() && level.m_8055_(a).m_60713_(Blocks.f_50154_)
                            && DoorBars.testKnocked == 1,
                    "Blow " + blows + ": bar removed " + barA.m_213877_()
                            + ", knocked " + DoorBars.testKnocked);
            // The search finds item entities holding a door bar within 1.5 blocks of the bar's old
            // spot. Exactly one must be found, and its x must be past the middle of the door
            // block, a.x + 0.5.
            List<ItemEntity> dropped = level.m_6443_(ItemEntity.class, new AABB(at, at).m_82400_(1.5),
                    e -> e.m_32055_().m_150930_(ModItems.DOOR_BAR.get()));
            // The bar drops as an item on the inner side of the door.
            helper.m_246336_(dropped.size() == 1 && dropped.get(0).m_20185_() > a.m_123341_() + 0.5,
                    "The bar's item inside: " + dropped);
            // With the bar gone, ram returns an empty list and BlockBreaker.hit on the door must
            // return true, so the unbarred door now takes ordinary hits.
            helper.m_246336_(DoorBars.ram(level, cells, brute).isEmpty()
                            && BlockBreaker.hit(level, a, 1f),
                    "The door is still held");
            // breakBlock then takes door A out completely before the test moves on to bar B.
            BlockBreaker.breakBlock(level, a, level.m_8055_(a), brute);
            helper.m_246336_(!level.m_8055_(a).m_60713_(Blocks.f_50154_), "The door did not break");

            // The player moves beside door B at z 12 before its bar is placed.
            player.m_20219_(Vec3.m_82539_(helper.m_177449_(new BlockPos(5, 2, 12))));

            // Bar B, worn down through the block breaker's hammer.
            BlockPos b = FortTestKit.door(helper, 4, 12, Direction.EAST, DoorHingeSide.LEFT);
            helper.m_246336_(FortTestKit.click(player, b, new ItemStack(ModItems.DOOR_BAR.get())).m_19077_(),
                    "Bar B did not go on");
            // A single SwingTimer is passed to every hammer call in the loop, rather than a new
            // one per call.
            BlockBreaker.SwingTimer timer = new BlockBreaker.SwingTimer();
            boolean broke = false;
            int calls = 0;
            // hammer is called at most 300 times, each with 0.5f, and the loop stops at the first
            // call that returns true.
            while (calls < 300 && !broke) {
                broke = BlockBreaker.hammer(brute, level, b, level.m_8055_(b), 0.5f, timer);
                calls++;
            }
            // The totals cover both bars: bar A took blows and bar B took blows more. So testBlows
            // must equal 2 * blows (8 with a config of 4), testKnocked must be two, broke must be
            // true and door B must no longer be held.
            helper.m_246336_(broke && DoorBars.testBlows == 2 * blows && DoorBars.testKnocked == 2
                            && !DoorBars.holds(level, b),
                    "The hammer: broke " + broke + " after " + calls
                            + ", blows " + DoorBars.testBlows + ", knocked " + DoorBars.testKnocked);

            // A double door: one bar holds both doors.
            player.m_20219_(Vec3.m_82539_(helper.m_177449_(new BlockPos(11, 2, 8))));
            // Two doors side by side at z 8 and z 9, with hinges on opposite sides, form the
            // double door; only c1 gets clicked.
            BlockPos c1 = FortTestKit.door(helper, 10, 8, Direction.EAST, DoorHingeSide.LEFT);
            BlockPos c2 = FortTestKit.door(helper, 10, 9, Direction.EAST, DoorHingeSide.RIGHT);
            helper.m_246336_(FortTestKit.click(player, c1, new ItemStack(ModItems.DOOR_BAR.get())).m_19077_(),
                    "Bar C did not go on");
            // The bar is looked up from c2's upper cell, not from c1, so finding it there proves
            // the single bar placed through c1 also covers c2.
            DoorBar barC = DoorBars.bar(level, c2.m_7494_());
            helper.m_246336_(barC != null && c2.equals(barC.door2())
                            // Centred on the seam between the two doors.
                            && Math.abs(barC.m_20189_() - (c1.m_123343_() + 1.0)) < 0.01
                            && FortTestKit.bars(helper).size() == 1,
                    "The double door: " + barC
                            + (barC == null ? "" : " door2 " + barC.door2()));
            // A second bar clicked onto c2 must be refused, and the arena must still hold only one
            // bar.
            helper.m_246336_(!FortTestKit.click(player, c2, new ItemStack(ModItems.DOOR_BAR.get())).m_19077_()
                    && FortTestKit.bars(helper).size() == 1,
                    "A second bar went on a barred door");
            // A Mutant's smash knocks the bar out in one go.
            MutantZombie mutant = HordeTestKit.mutant(helper, 13, 13, true);
            mutant.m_21557_(true);
            // The smash is given both cells of c2 only. The bar still has to come off, because it
            // covers both doors.
            DoorBars.smash(level, List.of(c2, c2.m_7494_()), mutant);
            // blows() stays 0, so the smash removes the bar without counting blows. testKnocked
            // reaches three over the whole test, and holds on c1 being false shows the other door
            // is freed too.
            helper.m_246336_(barC.m_213877_() && barC.blows() == 0
                            && DoorBars.testKnocked == 3
                            && !DoorBars.holds(level, c1),
                    "The mutant: bar removed " + barC.m_213877_()
                            + ", knocked " + DoorBars.testKnocked);
            ZenroVelTests.leave(helper, player);
            helper.m_177412_();
        });
    }

    /**
     * A converted zombie villager gets its door goal wrapped once; a Sapper's blast knocks
     * the bar out and leaves the door, and a second blast takes the unbarred door.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_bar_blast", m_177042_ = 600)
    public static void barTakesASappersBlast(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // The player stands inside the hut, beside the door's inner side, to put the bar on.
            ServerPlayer player = ZenroVelTests.realPlayer(helper, 10, 8);
            hut(helper);
            BlockPos door = FortTestKit.door(helper, 9, 8, Direction.EAST, DoorHingeSide.LEFT);
            helper.m_246336_(FortTestKit.click(player, door, new ItemStack(ModItems.DOOR_BAR.get())).m_19077_(),
                    "The bar did not go on");
            DoorBar bar = DoorBars.bar(level, door);
            helper.m_246336_(bar != null, "No bar");
            // Once the bar is on, the player moves further inside to x 12.
            player.m_20219_(Vec3.m_82539_(helper.m_177449_(new BlockPos(12, 2, 8))));

            // A villager converted into a zombie villager: the wrap comes with the conversion event.
            Villager killed = helper.m_177321_(EntityType.f_20492_, 2, 2, 2);
            // The conversion result is checked for null before use.
            ZombieVillager convert = killed.m_21406_(EntityType.f_20530_, false);
            helper.m_246336_(convert != null, "No convert");
            // Door breaking is given before the conversion event fires, so the check that follows
            // shows that this setting alone does not wrap the goal.
            convert.m_34336_(true);
            helper.m_246336_(!DoorBars.wrapped(convert),
                    "The convert's door breaking is wrapped before the conversion event");
            // Forge's living-convert event is fired by hand with the villager and its convert, and
            // the check after it expects the goal to be wrapped.
            ForgeEventFactory.onLivingConvert(killed, convert);
            helper.m_246336_(DoorBars.wrapped(convert),
                    "The convert's door breaking was not wrapped at its conversion");
            // Given door breaking again, it is unwrapped at first and wrapped once later.
            convert.m_34336_(false);
            // Door breaking is turned off and on again. Straight afterwards the goal must not be
            // wrapped yet; the step 102 ticks later checks that it has been.
            convert.m_34336_(true);
            helper.m_246336_(!DoorBars.wrapped(convert), "Given again, it is not raw");

            // A one-element array lets the step lambdas swap in the second Sapper.
            SapperZombie[] sapper = new SapperZombie[1];
            helper.m_177425_()
                    .m_177546_(102, () -> {
                        // This counts the entries in the convert's goal set whose held goal is a
                        // DoorBars.BarredDoorGoal. Exactly one shows that re-granted door breaking
                        // was wrapped once, not once per grant.
                        long wrappers = convert.f_21345_.m_148105_().stream()
                                .filter(w -> w.m_26015_() instanceof DoorBars.BarredDoorGoal).count();
                        helper.m_246336_(DoorBars.wrapped(convert) && wrappers == 1,
                                "Given again: wrapped " + DoorBars.wrapped(convert)
                                        + ", wrappers " + wrappers);
                        // The convert is removed before the Sapper spawns, so it takes no part in
                        // the blasts.
                        convert.m_146870_();
                        // The Sapper spawns at x 8, one block west of the door and outside the
                        // hut, and lightFuse starts its countdown.
                        sapper[0] = helper.m_177321_(ModEntities.SAPPER.get(), 8, 2, 8);
                        sapper[0].lightFuse();
                    })
                    .m_177552_(() -> helper.m_246336_(sapper[0].m_213877_(), "The Sapper has not gone off"))
                    .m_177562_(() -> {
                        // This runs after the previous step sees the Sapper removed, and searches
                        // three blocks around the door for door bar items.
                        List<ItemEntity> dropped = level.m_6443_(ItemEntity.class, new AABB(door).m_82400_(3),
                                e -> e.m_32055_().m_150930_(ModItems.DOOR_BAR.get()));
                        // Both door cells must still be doors while the bar is gone. testBlasts
                        // and testKnocked must each be exactly one, for this blast and this knock.
                        helper.m_246336_(level.m_8055_(door).m_60713_(Blocks.f_50154_)
                                        && level.m_8055_(door.m_7494_()).m_60713_(Blocks.f_50154_)
                                        && bar.m_213877_()
                                        && DoorBars.testBlasts == 1 && DoorBars.testKnocked == 1
                                        // The bar's item lies on the inner side of the door.
                                        && dropped.size() == 1
                                        && dropped.get(0).m_20185_() > door.m_123341_() + 0.5,
                                "After the blast: door " + level.m_8055_(door) + " / "
                                        + level.m_8055_(door.m_7494_()) + ", bar removed "
                                        + bar.m_213877_() + ", blasts " + DoorBars.testBlasts
                                        + ", knocked " + DoorBars.testKnocked + ", items " + dropped);
                        // A second Sapper at the same spot now faces an unbarred door. The check
                        // after it wants both door cells gone while testBlasts stays at one, so a
                        // blast on an unbarred door adds nothing to it.
                        sapper[0] = helper.m_177321_(ModEntities.SAPPER.get(), 8, 2, 8);
                        sapper[0].lightFuse();
                    })
                    .m_177552_(() -> helper.m_246336_(sapper[0].m_213877_(), "The second Sapper has not gone off"))
                    .m_177562_(() -> {
                        // Unbarred, the door goes with the blast.
                        helper.m_246336_(!level.m_8055_(door).m_60713_(Blocks.f_50154_)
                                        && !level.m_8055_(door.m_7494_()).m_60713_(Blocks.f_50154_)
                                        && DoorBars.testBlasts == 1,
                                "The second blast: door " + level.m_8055_(door)
                                        + ", blasts " + DoorBars.testBlasts);
                        ZenroVelTests.leave(helper, player);
                    })
                    .m_177543_();
        });
    }

    /** A husk with no goals and no attack damage, for driving by hand. */
    private static Husk walker(GameTestHelper helper, int x, int z) {
        // The husk spawns at the centre of the cell at x, z, at height 2.
        Husk husk = helper.m_177173_(EntityType.f_20458_, new Vec3(x + 0.5, 2, z + 0.5));
        // Both goal sets are emptied with an always-true filter, so the husk moves only when a
        // test drives it.
        husk.f_21345_.m_262460_(goal -> true);
        husk.f_21346_.m_262460_(goal -> true);
        husk.m_21051_(Attributes.f_22284_).m_22100_(0);
        return husk;
    }

    /**
     * Stakes spare the player and a villager, slow and hurt a husk walking through them,
     * and break into sticks once worn out.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_stakes_hurt", m_177042_ = 900)
    public static void stakesHoldAndHurtFoes(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // This test reads the player's health and expects it to stay unchanged.
            ServerPlayer player = ZenroVelTests.vulnerablePlayer(helper, 3, 2);

            // The recipe: two sticks over three logs.
            ItemStack s = new ItemStack(Items.f_42398_);
            ItemStack l = new ItemStack(Items.f_41837_);
            ItemStack e = ItemStack.f_41583_;
            // The nine stacks read as stick, blank, stick over three logs, with a blank bottom
            // row; the result must be a stack of three stakes.
            ItemStack made = SiegeTestKit.craft(level, player, List.of(s, e, s, l, l, l, e, e, e));
            helper.m_246336_(made.m_150930_(ModItems.STAKES.get()) && made.m_41613_() == 3,
                    "Two sticks over three logs make " + made);

            // Stakes under the player and under a villager: neither is hurt.
            FortTestKit.stakes(helper, 3, 2, Direction.NORTH);
            // The stakes at x 6, z 2 lie under the villager spawned right after at the same cell.
            FortTestKit.stakes(helper, 6, 2, Direction.NORTH);

            Villager villager = helper.m_177321_(EntityType.f_20492_, 6, 2, 2);
            // The health is stored before the wait and must match exactly 50 ticks later.
            float playerHealth = player.m_21223_();
            // Everything after this runs inside the 50-tick step, so the husk part begins only
            // once the friendly check has passed.
            helper.m_177425_().m_177546_(50, () -> {
                helper.m_246336_(player.m_21223_() == playerHealth
                                && villager.m_21223_() == villager.m_21233_()
                                && StakesBlock.testHurts == 0,
                        "Friends hurt: player " + player.m_21223_()
                                + ", villager " + villager.m_21223_()
                                + ", hurts " + StakesBlock.testHurts);
                ZenroVelTests.leave(helper, player);
                // The player leaves and the villager is removed before the husks spawn.
                villager.m_146870_();

                // A row of stakes across the lane at z = 8.
                for (int x = 6; x <= 8; x++) {
                    // Stakes at x 6, 7 and 8 of row z 8, all facing west, put three blocks of
                    // stakes across the husk's lane at z 8. The lane at z 13 has none.
                    FortTestKit.stakes(helper, x, 8, Direction.WEST);
                }

                // Two husks walk east, one through the stakes and one down an open lane;
                // each records the tick it passes x = 4.5 and x = 10.5.
                Husk staked = walker(helper, 2, 8);
                Husk open = walker(helper, 2, 13);
                // Both arrays start at -1, meaning that crossing has not been seen yet; index 0
                // belongs to the staked husk and index 1 to the open one.
                long[] in = { -1, -1 };
                long[] out = { -1, -1 };
                // x0 is the arena origin's x, so rx below is a husk's x relative to the template.
                double x0 = helper.m_177449_(BlockPos.f_121853_).m_123341_();
                // This runs on each tick until the test ends and both drives the husks and records
                // their crossings.
                helper.m_177423_(() -> {
                    long now = level.m_46467_();
                    Husk[] both = { staked, open };
                    for (int i = 0; i < both.length; i++) {
                        Husk w = both[i];
                        // A dead husk is skipped, so it is neither driven nor timed.
                        if (!w.m_6084_()) {
                            continue;
                        }
                        // Driven east every tick.
                        w.m_21566_().m_6849_(x0 + 15, w.m_20186_(), w.m_20189_(), 1.0);
                        double rx = w.m_20185_() - x0;
                        // The marks sit at rx 4.5 and 10.5, each 1.5 blocks outside the stakes,
                        // which span rx 6 to 9. The timed stretch is therefore six blocks with
                        // three of stakes in the middle. Only the first tick past each mark is
                        // kept, since a value is written only while it is still negative.
                        if (in[i] < 0 && rx >= 2.5 + 2.0) {
                            in[i] = now;
                        }
                        if (out[i] < 0 && rx >= 8.5 + 2.0) {
                            out[i] = now;
                        }
                    }
                });

                // Stakes three hits from worn out, with an idle husk standing in them.
                BlockPos worn = FortTestKit.stakes(helper, 12, 3, Direction.NORTH);
                // The hits are set to three below fortStakesHits, so with 12 configured they start
                // at 9. The idle husk standing in them then wears them out during the crossing.
                StakesBlock.setHits(level, worn, SZConfig.fortStakesHits() - 3);
                // An idle husk with 40 health stands in the worn stakes; it must still be alive
                // when they break.
                LivingEntity still = FortTestKit.idle(helper, EntityType.f_20458_, 12, 3, 40.0F);
                // The centre is stored now, because at check time the stakes are gone and the
                // sticks are searched for around this point.
                Vec3 wornAt = Vec3.m_82539_(worn);
                // The next step waits until both husks have passed the second mark.
                helper.m_177425_()
                        .m_177552_(() -> helper.m_246336_(out[0] > 0 && out[1] > 0,
                                "(still crossing: in " + in[0] + "/" + in[1]
                                        + ", out " + out[0] + "/" + out[1]
                                        + ", staked at " + HordeTestKit.at(helper, staked) + ")"))
                        .m_177562_(() -> {
                            // Each time is the out tick minus the in tick. The staked crossing
                            // must take at least 2.5 times the open one, so an open crossing of 40
                            // ticks needs at least 100 through the stakes.
                            long tStaked = out[0] - in[0];
                            long tOpen = out[1] - in[1];
                            helper.m_246336_(tStaked >= 2.5 * tOpen,
                                    "Through the stakes " + tStaked + " ticks, open " + tOpen);
                            float lost = staked.m_21233_() - staked.m_21223_();
                            // Lost health divided by fortStakesDamage and rounded gives the hurt
                            // count. For example, damage 2.0 and loss 6.0 give 3, and the loss
                            // must lie within 0.01 of 3 × 2.0, so only whole stake hurts fit. With
                            // tStaked at 100, the cap allows at most 7 hurts.
                            int hurts = Math.round(lost / SZConfig.fortStakesDamage());
                            helper.m_246336_(staked.m_6084_() && hurts >= 2
                                            && Math.abs(lost - hurts * SZConfig.fortStakesDamage()) < 0.01
                                            // At most one hurt per twenty ticks, plus two.
                                            && hurts <= tStaked / 20 + 2,
                                    "The staked husk lost " + lost + " in " + tStaked + " ticks");
                            helper.m_246336_(open.m_21223_() == open.m_21233_(),
                                    "The open lane's husk was hurt");
                            // The worn stakes must be gone, StakesBlock.testBroken at least one,
                            // the idle husk alive, and exactly two sticks within two blocks of
                            // where the stakes stood.
                            helper.m_246336_(!FortTestKit.stakesAt(helper, worn)
                                            && StakesBlock.testBroken >= 1
                                            && still.m_6084_()
                                            && FortTestKit.itemsNear(helper, wornAt, 2.0, Items.f_42398_) == 2,
                                    "Worn out: removed " + !FortTestKit.stakesAt(helper, worn)
                                            + ", hits " + StakesBlock.hits(level, worn)
                                            + ", sticks " + FortTestKit.itemsNear(helper, wornAt, 2.0, Items.f_42398_));
                        })
                        .m_177543_();
            });
        });
    }

    /**
     * A Brute standing in stakes wears three hits off them per hurt; a Mutant smashes
     * them without being hurt.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_stakes_brute", m_177042_ = 200)
    public static void bruteWearsTheStakesFast(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            BlockPos stakes = FortTestKit.stakes(helper, 4, 4, Direction.NORTH);
            // An idle Brute with 80 health stands on the stakes at x 4, z 4.
            LivingEntity brute = FortTestKit.idle(helper, ModEntities.BRUTE.get(), 4, 4, 80.0F);

            // This holds the tick of the first hurt and is written once, on the first pass that
            // sees hits above zero.
            long[] first = { -1 };
            // This step repeats until the stakes show any hits; the next one then wants exactly
            // three hits and a Brute below 80 health.
            helper.m_177425_().m_177552_(() -> {
                helper.m_246336_(StakesBlock.hits(helper.m_177100_(), stakes) > 0, "(no hurt yet)");
                if (first[0] < 0) {
                    first[0] = helper.m_177100_().m_46467_();
                }
            })
                    .m_177562_(() -> helper.m_246336_(StakesBlock.hits(helper.m_177100_(), stakes) == 3
                            && brute.m_21223_() < 80.0F,
                            "The Brute's first hurt wore " + StakesBlock.hits(helper.m_177100_(), stakes)))
                    .m_177546_(21, () -> {
                        // Twenty-one ticks after the first hurt the count must be exactly six,
                        // meaning one more Brute hurt wore three more hits.
                        helper.m_246336_(StakesBlock.hits(helper.m_177100_(), stakes) == 6,
                                "A second later: " + StakesBlock.hits(helper.m_177100_(), stakes));
                    })
                    .m_177562_(() -> {
                        // Fresh stakes at x 11, z 11 are placed for the Mutant, away from the
                        // Brute's.
                        BlockPos smashed = FortTestKit.stakes(helper, 11, 11, Direction.NORTH);
                        Vec3 at = Vec3.m_82539_(smashed);
                        // The Mutant spawns on the new stakes and is held still there by
                        // MastersTestKit.still.
                        MutantZombie mutant = MastersTestKit.still(HordeTestKit.mutant(helper, 11, 11, true));
                        // Its health is stored and must be unchanged six ticks later.
                        float health = mutant.m_21223_();
                        helper.m_177425_().m_177546_(6, () -> {
                            // The stakes must be gone, the Mutant unhurt, and exactly two sticks
                            // lying within two blocks.
                            helper.m_246336_(!FortTestKit.stakesAt(helper, smashed)
                                            && mutant.m_21223_() == health
                                            && FortTestKit.itemsNear(helper, at, 2.0, Items.f_42398_) == 2,
                                    "The mutant: smashed " + !FortTestKit.stakesAt(helper, smashed)
                                            + ", his health " + mutant.m_21223_() + " of " + health);
                        }).m_177543_();
                    });
        });
    }

    /**
     * A wall shield covers the player against arrows from the front, single and volley,
     * but not from behind, and lets the player's own arrows through.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_shield_front", m_177042_ = 200)
    public static void wallShieldStopsTheFront(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // The player stands at x 7, z 7, one block south of the merlon.
            ServerPlayer player = ZenroVelTests.vulnerablePlayer(helper, 7, 7);

            BlockPos merlon = FortTestKit.merlon(helper, 7, 6);
            // The shield is placed with 180f. It must land at merlon.m_122012_() facing NORTH,
            // with zero hits, and be the arena's only shield.
            helper.m_246336_(FortTestKit.placeShield(player, merlon, 180f,
                            new ItemStack(ModItems.WALL_SHIELD.get())),
                    "The shield did not go on");
            List<BlockPos> set = FortTestKit.shields(helper);
            helper.m_246336_(set.size() == 1
                            && level.m_8055_(set.get(0)).m_61143_(WallShieldBlock.FACING) == Direction.NORTH
                            && set.get(0).equals(merlon.m_122012_())
                            && WallShieldBlock.hits(level, set.get(0)) == 0,
                    "Placed: " + set);
            BlockPos shield = set.get(0);

            // Which incoming directions the shield covers: 70° down yes, 80° no, from behind
            // no, and sideways at 55° yes but at 65° no.
            player.m_20219_(Vec3.m_82539_(helper.m_177449_(new BlockPos(7, 2, 7)))
                    .m_82520_(0, 0, 0.5));
            // covering takes the player and an arrow's travel direction, and gives the covering
            // shield's position or null. dropping(70) is about (0, -0.94, 0.34) and must be
            // covered, while dropping(80), about (0, -0.98, 0.17), must not be. The side vectors
            // are not normalised: 55° gives (0.82, -0.30, 0.57) and must be covered, while 65°
            // gives (0.91, -0.30, 0.42) and must not.
            helper.m_246336_(shield.equals(WallShieldBlock.covering(level, player, dropping(70)))
                            && WallShieldBlock.covering(level, player, dropping(80)) == null
                            && WallShieldBlock.covering(level, player, new Vec3(0, 0, -1)) == null
                            && shield.equals(WallShieldBlock.covering(level, player,
                                    new Vec3(Math.sin(Math.toRadians(55)), -0.30,
                                            Math.cos(Math.toRadians(55)))))
                            && WallShieldBlock.covering(level, player,
                                    new Vec3(Math.sin(Math.toRadians(65)), -0.30,
                                            Math.cos(Math.toRadians(65)))) == null,
                    "covering: 70° " + WallShieldBlock.covering(level, player, dropping(70))
                            + ", 80° " + WallShieldBlock.covering(level, player, dropping(80)));

            // The archer at x 1, z 1 is only the owner given to volley arrows.
            ArcherZombie archer = HordeTestKit.archer(helper, 1, 1, true);
            archer.m_21557_(true);
            // The player's health must stay at this value for every arrow the shield stops.
            float max = player.m_21233_();
            // Shoots an arrow at the player along dir from five blocks off; a volley arrow is
            // owned by the archer and tagged.
            BiFunction<Vec3, Boolean, Arrow> shoot = (dir, volley) -> {
                // Single arrows aim at the point from player.m_146892_(), and volley arrows at 1.2
                // above the player's position.
                Vec3 aim = volley ? player.m_20182_().m_82520_(0, 1.2, 0) : player.m_146892_();
                // The start lies five blocks back along the normalised direction. For dir (0, 0,
                // 1) that is five blocks toward lower z from the aim, on the merlon's side of the
                // player.
                Vec3 from = aim.m_82546_(dir.m_82541_().m_82490_(5));
                Arrow arrow = volley ? new Arrow(level, archer)
                        : new Arrow(level, from.f_82479_, from.f_82480_, from.f_82481_);
                // The position is set for both kinds, because the archer-owned arrow is built
                // without one.
                arrow.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
                if (volley) {
                    // Only volley arrows carry this tag; single arrows are left untagged.
                    arrow.m_20049_("SzVolley");
                }
                // The arrow is launched along dir as given, not normalised, with 2.0 and 0.0.
                arrow.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 2.0F, 0.0F);
                level.m_7967_(arrow);
                return arrow;
            };

            // A one-element array carries the player's own arrow from the step that shoots it to
            // the step that checks it.
            Arrow[] own = new Arrow[1];
            // One arrow, and a volley, from the front: a hit apiece, and no damage.
            helper.m_177425_().m_177544_(3)
                    .m_177562_(() -> shoot.apply(new Vec3(0, 0, 1), false))
                    .m_177546_(10, () -> {
                        // After one front arrow, health is full, and the shield's hits and
                        // WallShieldBlock.testStopped are both exactly one.
                        helper.m_246336_(player.m_21223_() == max
                                        && WallShieldBlock.hits(level, shield) == 1
                                        && WallShieldBlock.testStopped == 1,
                                "A front arrow: health " + player.m_21223_()
                                        + ", hits " + WallShieldBlock.hits(level, shield)
                                        + ", stopped " + WallShieldBlock.testStopped);
                        // Three volley arrows come down at 50, 60 and 72 degrees, and each must be
                        // stopped, bringing hits and testStopped to four.
                        for (double deg : new double[] { 50, 60, 72 }) {
                            shoot.apply(dropping(deg), true);
                        }
                    })
                    .m_177546_(12, () -> {
                        helper.m_246336_(player.m_21223_() == max
                                        && WallShieldBlock.hits(level, shield) == 4
                                        && WallShieldBlock.testStopped == 4,
                                "A front volley: health " + player.m_21223_()
                                        + ", hits " + WallShieldBlock.hits(level, shield)
                                        + ", stopped " + WallShieldBlock.testStopped);
                        // From behind: the shield does not stop it.
                        shoot.apply(new Vec3(0, 0, -1), false);
                    })
                    .m_177546_(10, () -> {
                        // The arrow from behind travels along (0, 0, -1), toward the shield from
                        // the player's side. Health must fall while the shield's hits stay at
                        // four.
                        helper.m_246336_(player.m_21223_() < max
                                        && WallShieldBlock.hits(level, shield) == 4,
                                "An arrow from behind: health " + player.m_21223_()
                                        + ", hits " + WallShieldBlock.hits(level, shield));
                        // The player's own arrow, shot out through the shield.
                        Arrow arrow = new Arrow(level, player);
                        // This arrow belongs to the player and is shot along (0, 0, -1), out
                        // through the shield.
                        arrow.m_6686_(0, 0, -1, 2.0F, 0.0F);
                        level.m_7967_(arrow);
                        own[0] = arrow;
                    })
                    .m_177546_(4, () -> {
                        // It flew on past the shield, unstopped.
                        double rz = own[0].m_20189_() - helper.m_177449_(BlockPos.f_121853_).m_123343_();
                        // rz is the arrow's z relative to the origin, so a value below 5.5 puts it
                        // north of the merlon row at z 6. Being alive with hits and testStopped
                        // still at four shows the shield let it pass.
                        helper.m_246336_(own[0].m_6084_() && rz < 5.5
                                        && WallShieldBlock.hits(level, shield) == 4
                                        && WallShieldBlock.testStopped == 4,
                                "His own arrow: at z " + rz + ", alive " + own[0].m_6084_()
                                        + ", hits " + WallShieldBlock.hits(level, shield));
                        ZenroVelTests.leave(helper, player);
                    })
                    .m_177543_();
        });
    }

    /** A direction going south and down at the given angle below the horizontal. */
    private static Vec3 dropping(double deg) {
        // The result always has length one: 0° gives (0, 0, 1), heading straight south, and 90°
        // gives (0, -1, 0), straight down.
        return new Vec3(0, -Math.sin(Math.toRadians(deg)), Math.cos(Math.toRadians(deg)));
    }

    /**
     * A wall shield is crafted, worn by a Brute's blow, arrows and a blast, breaks without
     * a drop when worn out, and keeps its wear as an item when broken by hand.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_shield_break", m_177042_ = 100)
    public static void wallShieldBreaks(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // The player stands at x 4, z 6, the same distance from merlon A as in the front test.
            ServerPlayer player = ZenroVelTests.realPlayer(helper, 4, 6);

            // The recipe.
            ItemStack p = new ItemStack(Items.f_42647_);
            ItemStack i = new ItemStack(Items.f_42416_);
            ItemStack s = new ItemStack(Items.f_42398_);
            ItemStack e = ItemStack.f_41583_;
            // The grid is three p in the top row, then p, i, p, then s, blank, s.
            ItemStack made = SiegeTestKit.craft(level, player, List.of(
                    p, p, p,
                    p, i, p,
                    s, e, s));
            // The result must be one wall shield, and its second count must be exactly 4.
            helper.m_246336_(made.m_150930_(ModItems.WALL_SHIELD.get()) && made.m_41613_() == 1
                            && made.m_41741_() == 4,
                    "The shield's recipe makes " + made);

            // max is the configured hit count at which a shield breaks, and all the wear checks
            // below count against it.
            int max = SZConfig.fortWallShieldHits();
            helper.m_246336_(FortTestKit.placeShield(player, FortTestKit.merlon(helper, 4, 4), 180f,
                    new ItemStack(ModItems.WALL_SHIELD.get())), "Shield A");
            // This is the arena's only shield at this point, so index 0 is A.
            BlockPos a = FortTestKit.shields(helper).get(0);
            // A still Brute is placed beside shield A; it is only passed to struck as the
            // attacker.
            LivingEntity brute = FortTestKit.still(helper, ModEntities.BRUTE.get(), 4, 1, 80.0F);
            // A Brute's blow costs ten hits.
            BlockState aState = level.m_8055_(a);
            // struck is called directly with the Brute; it must return true and take the hits from
            // zero to exactly ten.
            helper.m_246336_(((WallShieldBlock) aState.m_60734_()).struck(level, a, aState, (Mob) brute)
                            && WallShieldBlock.hits(level, a) == 10,
                    "A Brute's blow: " + WallShieldBlock.hits(level, a));

            // Worn one hit at a time to one short of breaking.
            Arrow arrow = new Arrow(level, 0, 0, 0);
            // Wear is added one hit at a time, with an arrow at the origin as its source, until
            // hits reach max - 1. For example, with max 40 the loop adds 29 to the Brute's 10.
            while (WallShieldBlock.hits(level, a) < max - 1) {
                WallShieldBlock.wear(level, a, 1, arrow);
            }
            // At one hit short, the block is still a WallShieldBlock and its WEAR property reads
            // 3.
            helper.m_246336_(level.m_8055_(a).m_60734_() instanceof WallShieldBlock
                            && level.m_8055_(a).m_61143_(WallShieldBlock.WEAR) == 3,
                    "One hit short: " + level.m_8055_(a));
            // The last hit breaks it, and it drops nothing.
            WallShieldBlock.wear(level, a, 1, arrow);
            // The last hit must leave air, set WallShieldBlock.testBroken to one, and leave no
            // shield item within three blocks of A's centre.
            helper.m_246336_(level.m_8055_(a).m_60795_() && WallShieldBlock.testBroken == 1
                            && FortTestKit.itemsNear(helper, Vec3.m_82512_(a), 3.0, ModItems.WALL_SHIELD.get()) == 0,
                    "After " + max + " hits: " + level.m_8055_(a));

            // A blast costs twenty hits.
            helper.m_246336_(FortTestKit.placeShield(player, FortTestKit.merlon(helper, 8, 4), 180f,
                    new ItemStack(ModItems.WALL_SHIELD.get())), "Shield B");
            // Shield A is gone, so the first entry is now B.
            BlockPos b = FortTestKit.shields(helper).get(0);
            Vec3 boom = Vec3.m_82512_(b);
            // An explosion of power 1.5 at B's centre, with no source and
            // ExplosionInteraction.NONE, must give exactly 20 hits. Its WEAR must match
            // FortWear.stage(20, max).
            level.m_254849_(null, boom.f_82479_, boom.f_82480_, boom.f_82481_, 1.5F,
                    Level.ExplosionInteraction.NONE);
            helper.m_246336_(WallShieldBlock.hits(level, b) == 20
                            && level.m_8055_(b).m_61143_(WallShieldBlock.WEAR) == FortWear.stage(20, max),
                    "A blast: " + WallShieldBlock.hits(level, b));

            // A worn item places a worn shield, and breaking it by hand gives the wear back.
            ItemStack worn = new ItemStack(ModItems.WALL_SHIELD.get());
            // The item carries a Hits tag of 5, and the block placed from it must start at five
            // hits.
            worn.m_41784_().m_128405_("Hits", 5);
            BlockPos merlonC = FortTestKit.merlon(helper, 12, 4);
            helper.m_246336_(FortTestKit.placeShield(player, merlonC, 180f, worn), "Shield C");
            // The shield is expected at merlonC.m_122012_(), the same offset as shield A's
            // placement check.
            BlockPos c = merlonC.m_122012_();
            helper.m_246336_(WallShieldBlock.hits(level, c) == 5,
                    "The item's wear: " + WallShieldBlock.hits(level, c));
            // The block is broken with true and the player as breaker.
            level.m_46953_(c, true, player);
            // The first wall shield item within two blocks is taken, or the empty stack if there
            // is none, so the check below fails on count instead of throwing.
            ItemStack back = level.m_6443_(ItemEntity.class, new AABB(c).m_82400_(2),
                            it -> it.m_32055_().m_150930_(ModItems.WALL_SHIELD.get())).stream()
                    .map(ItemEntity::m_32055_).findFirst().orElse(ItemStack.f_41583_);
            // The block must be air, one item must have dropped, and WallShieldItem.hits must read
            // back the same five.
            helper.m_246336_(level.m_8055_(c).m_60795_() && back.m_41613_() == 1
                            && WallShieldItem.hits(back) == 5,
                    "Broken by hand: " + level.m_8055_(c) + ", item " + back + " " + back.m_41783_());

            ZenroVelTests.leave(helper, player);
            helper.m_177412_();
        });
    }
}
