/*
 * Eight game tests, each calling setup first and then building its scene inside
 * ZenroVelTests.whenLoaded, mostly with SiegeTestKit helpers that place ballistas, wall blocks,
 * levers, comparators and motionless mobs at positions inside the test area. The timed tests chain
 * waits of a set number of ticks with steps that act and then check, so each check sees the world
 * a known number of ticks after the action before it. The two tests of the inventory alone run
 * their checks at once and finish on the spot. Shared state lives in static fields: SZConfig test
 * overrides shorten reloads or switch features, and NetheriteBallista.testAutoShots and
 * testAutoDir record automatic shots for the checks to read. Values that one step writes for a
 * later step sit in small arrays, because a lambda can only capture locals that are effectively
 * final.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.BallistaMenu;
import com.zenrovel.hunter.NetheriteBallista;
import com.zenrovel.hunter.SightMarks;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for how the ballistas connect to the world around them: a lever,
 * a button or a sculk sensor fires the netherite ballista, hoppers and chests
 * feed its racks, comparators read them, two windows share them, and a second
 * player at the crank speeds up the reload. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class WiringTests {
    /**
     * The name passed in the annotation of every test below, so all of them share the same
     * setting.
     */
    private static final String ARENA = "arena";

    /**
     * Called first by every test, before any ballista is built: the shared mod setup, then the
     * extra preparation from SiegeTestKit that these tests rely on.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        SiegeTestKit.on198(h);
    }

    /**
     * A null direction, which means no automatic shot has been recorded, never matches. Otherwise
     * both vectors are scaled before they are compared, so only their directions count, and the
     * result must pass 0.9995, which allows only a very small angle between them.
     */
    private static boolean along(net.minecraft.world.phys.Vec3 dir, net.minecraft.world.phys.Vec3 want) {
        return dir != null && dir.m_82541_().m_82526_(want.m_82541_()) > 0.9995;
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_wire_fire", m_177042_ = 300)
    public static void redstoneFiresStraightAhead(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // A short reload of 20 ticks, which the netherite ballista halves to 10, lets the later
            // checks, 25 ticks after a shot, and the button, some 17 after one, find it ready. Only
            // then can "it did not fire again" show that a held signal gives no new shot rather
            // than a reload still running.
            SZConfig.testBallistaReload = 20;
            // The netherite ballista stands at (4, 3, 2) with ten heavy bolts in rack 0. Its count
            // is the second witness of each shot, next to testAutoShots.
            NetheriteBallista b = SiegeTestKit.ballista(h, ModEntities.NETHERITE_BALLISTA.get(), 4, 3, 2, 0);
            b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 10));
            var lever = SiegeTestKit.onWall(h, Blocks.f_50164_, 4, 3, 2, Direction.EAST);
            var button = SiegeTestKit.onWall(h, Blocks.f_50124_, 4, 3, 2, Direction.WEST);
            // Beside it stands an ordinary ballista with its own lever, which
            // must not make it shoot
            Ballista o = SiegeTestKit.ballista(h, ModEntities.BALLISTA.get(), 10, 3, 2, 0);
            o.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 10));
            var otherLever = SiegeTestKit.onWall(h, Blocks.f_50164_, 10, 3, 2, Direction.EAST);

            // Trace of the expected counts: the lever is turned on (shot 1, rack 9), left on past
            // the reload, turned off and on again (shot 2, rack 8), turned off, and the button is
            // pressed (shot 3, rack 7). Then the other lever is used, and the first lever is
            // turned on with the feature off.
            h.m_177425_()
                .m_177544_(3).m_177562_(() -> {
                    // No signal, no shot
                    h.m_246336_(NetheriteBallista.testAutoShots == 0, "It fired with no signal: " + NetheriteBallista.testAutoShots);
                    // This first toggle turns the lever on, giving the rising edge that the next
                    // step expects to have fired once.
                    h.m_177421_(lever);
                })
                .m_177544_(2).m_177562_(() -> {
                    // One shot takes exactly one bolt, so ten becomes nine.
                    h.m_246336_(NetheriteBallista.testAutoShots == 1 && b.rack(0).m_41613_() == 9,
                        "A lever on its wall: shots " + NetheriteBallista.testAutoShots + ", rack " + b.rack(0));
                    // With no target the shot goes straight ahead
                    h.m_246336_(along(NetheriteBallista.testAutoDir, new net.minecraft.world.phys.Vec3(0, 0, 1)),
                        "Not straight ahead: " + NetheriteBallista.testAutoDir);
                })
                .m_177544_(25).m_177562_(() -> {
                    // Held on, it does not fire again once reloaded: only a
                    // new signal fires
                    h.m_246336_(NetheriteBallista.testAutoShots == 1 && b.reload() == 0,
                        "The lever held on fired again: " + NetheriteBallista.testAutoShots + " (reload " + b.reload() + ")");
                    // Turns the lever off. The next step turns it on two ticks later, and that
                    // rising edge is what counts as a new signal.
                    h.m_177421_(lever);
                })
                .m_177544_(2).m_177562_(() -> h.m_177421_(lever))
                .m_177544_(2).m_177562_(() -> {
                    // Off and on again is a new signal
                    h.m_246336_(NetheriteBallista.testAutoShots == 2, "Off and on again: " + NetheriteBallista.testAutoShots);
                    // Leaves the lever off. The button press then stands alone, and the lever is
                    // off again before the later step that turns it on with the config switched
                    // off.
                    h.m_177421_(lever);
                })
                .m_177544_(15).m_177562_(() -> {
                    // A button press fires once
                    h.m_177385_(button);
                })
                .m_177544_(2).m_177562_(() -> {
                    h.m_246336_(NetheriteBallista.testAutoShots == 3, "A button: " + NetheriteBallista.testAutoShots);
                    // The check five ticks later needs this lever to have been powered for long
                    // enough to have fired, had the ordinary ballista reacted to redstone.
                    h.m_177421_(otherLever);
                })
                .m_177544_(5).m_177562_(() -> {
                    // The ordinary ballista ignores its lever
                    h.m_246336_(o.rack(0).m_41613_() == 10 && o.reload() == 0 && NetheriteBallista.testAutoShots == 3,
                        "The ordinary ballista fired on a lever: rack " + o.rack(0));

                    // With the config off, the lever does nothing
                    SZConfig.testHunters = false;
                    // The lever was left off earlier, so this toggle is a fresh rising edge that
                    // would fire if the feature were still on.
                    h.m_177421_(lever);
                })
                .m_177544_(5).m_177562_(() -> {
                    // Seven is ten bolts minus the three shots counted so far, so a fourth shot
                    // would have shown here as six.
                    h.m_246336_(NetheriteBallista.testAutoShots == 3 && b.rack(0).m_41613_() == 7,
                        "It fired with ballistaRedstone off: " + NetheriteBallista.testAutoShots);
                    // Sets the field back to null once the check has run. The false value was only
                    // needed for the last lever toggle.
                    SZConfig.testHunters = null;
                })
                .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_wire_mark", m_177042_ = 300)
    public static void redstoneAimsAtTheMarkedFoe(GameTestHelper h) {
        // The netherite ballista fires on a lever while a foe is marked, and must turn to that foe
        // past a villager standing in the line of fire. Once the mark is removed, it fires along
        // its current aim.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            SZConfig.testBallistaReload = 20;
            NetheriteBallista b = SiegeTestKit.ballista(h, ModEntities.NETHERITE_BALLISTA.get(), 2, 3, 2, 0);
            b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 10));
            var lever = SiegeTestKit.onWall(h, Blocks.f_50164_, 2, 3, 2, Direction.WEST);
            // The marked zombie stands off to the side, with a villager between
            Zombie zombie = SiegeTestKit.still(h, EntityType.f_20501_, new net.minecraft.world.phys.Vec3(9.5, 2, 9.5), 300);
            // At (6, 6) the villager lies on the diagonal between the ballista and the zombie, so
            // a shot that did not clear it would show as lost health.
            Villager villager = SiegeTestKit.still(h, EntityType.f_20492_, new net.minecraft.world.phys.Vec3(6.0, 2, 6.0), 20);
            // The mark ends 400 ticks past the current level time. It cannot lapse on its own
            // during the steps below, so removing its persistent entry later is the only thing
            // that ends it.
            SightMarks.mark(zombie, b, level.m_46467_() + 400, null);
            b.setMarked(zombie.m_20148_());

            // The lever is turned on after 2 ticks, and the hit is checked 40 ticks later, which
            // leaves time for the ballista to turn and for its bolt to fly.
            h.m_177425_()
                .m_177544_(2).m_177562_(() -> h.m_177421_(lever))
                .m_177544_(40).m_177562_(() -> {
                    // The marked zombie must be struck, and nothing else
                    h.m_246336_(zombie.m_21223_() < 300.0F && NetheriteBallista.testAutoShots == 1,
                        "The marked zombie was not hit: health " + zombie.m_21223_()
                            + ", shots " + NetheriteBallista.testAutoShots + ", aim " + b.m_146908_() + "/" + b.m_146909_());
                    // It turned toward the zombie
                    h.m_246336_(Math.abs(net.minecraft.util.Mth.m_14177_(b.m_146908_() + 45)) < 3,
                        "It did not turn to the zombie: yaw " + b.m_146908_());
                    h.m_246336_(villager.m_21223_() == 20.0F, "The villager on the way was hurt: " + villager.m_21223_());
                    // Removing the SzMarkUntil entry from the zombie is what the following steps
                    // treat as the mark having lapsed.
                    zombie.getPersistentData().m_128473_("SzMarkUntil");
                    // Turns the lever off. It is turned on again two ticks later, so the second
                    // shot comes from a new signal and not from the one still held.
                    h.m_177421_(lever);
                })
                .m_177544_(2).m_177562_(() -> h.m_177421_(lever))
                .m_177544_(3).m_177562_(() -> {
                    // The mark has lapsed: it shoots where it points
                    h.m_246336_(NetheriteBallista.testAutoShots == 2
                            && along(NetheriteBallista.testAutoDir, b.aim()),
                        "With the mark gone it did not shoot along its aim: shots "
                            + NetheriteBallista.testAutoShots + ", " + NetheriteBallista.testAutoDir + " vs " + b.aim());
                    // The villager is checked again because the second shot also goes along the
                    // aim, which still points at the zombie past it.
                    h.m_246336_(villager.m_21223_() == 20.0F, "The villager was hurt: " + villager.m_21223_());
                })
                .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_wire_sculk", m_177042_ = 200)
    public static void sculkSensorFiresTheBallista(GameTestHelper h) {
        // A sculk sensor beside the netherite ballista should fire it once for a single step that
        // the sensor hears.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NetheriteBallista b = SiegeTestKit.ballista(h, ModEntities.NETHERITE_BALLISTA.get(), 4, 3, 4, 0);
            b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 10));
            // The ballista is at x 4 and this block is at x 5, so the sensor placed above it sits
            // right next to the ballista.
            SiegeTestKit.wall(h, 5, 3, 4); // the block under the sensor
            // The walker stands at x 10.5 on the row of the sensor, which the step comment below
            // calls five blocks from it. It stays in place, so the only vibration is the event
            // raised on purpose.
            Zombie walker = SiegeTestKit.still(h, EntityType.f_20501_, new net.minecraft.world.phys.Vec3(10.5, 2, 4.5), 20);

            h.m_177425_()
                .m_177544_(3).m_177562_(() -> {
                    // The sensor is placed three ticks into the sequence, after everything else in
                    // the scene is already in place.
                    level.m_46597_(h.m_177449_(new BlockPos(5, 4, 4)), Blocks.f_152500_.m_49966_());
                })
                .m_177544_(5).m_177562_(() -> {
                    // Nothing has stirred yet
                    h.m_246336_(NetheriteBallista.testAutoShots == 0, "It fired before anything stirred: " + NetheriteBallista.testAutoShots);
                    // A step, five blocks from the sensor
                    level.m_220400_(walker, net.minecraft.world.level.gameevent.GameEvent.f_157785_, walker.m_20182_());
                })
                .m_177544_(20).m_177562_(() -> {
                    // The sensor's vibration has had 20 ticks to reach the ballista and turn into
                    // a shot.
                    h.m_246336_(NetheriteBallista.testAutoShots == 1, "A step 5 off the sensor: shots " + NetheriteBallista.testAutoShots);
                })
                .m_177544_(50).m_177562_(() -> {
                    // One step is one pulse: it fires once
                    h.m_246336_(NetheriteBallista.testAutoShots == 1,
                        "One step fired more than once: " + NetheriteBallista.testAutoShots);
                })
                .m_177543_();
        });
    }

    // --- feeding by hopper and by chest ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_wire_feed", m_177042_ = 400)
    public static void hopperAndChestFeedTheRacks(GameTestHelper h) {
        // Hoppers feed the racks over time, and a chest placed later at the other side is emptied
        // of bolts while its other items are left in place. The ordinary ballista next to it must
        // refuse its hopper.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NetheriteBallista b = SiegeTestKit.ballista(h, ModEntities.NETHERITE_BALLISTA.get(), 4, 3, 4, 0);
            Ballista o = SiegeTestKit.ballista(h, ModEntities.BALLISTA.get(), 10, 3, 4, 0);

            // Each hopper sits on a block beside a ballista and points at it
            HopperBlockEntity[] hoppers = new HopperBlockEntity[2];
            // Each hopper goes one block east of its ballista (5 for the one at 4, 11 for the one
            // at 10), on a wall block, facing west into it.
            int[] xs = {5, 11};
            for (int i = 0; i < 2; i++) {
                SiegeTestKit.wall(h, xs[i], 3, 4);
                BlockPos at = h.m_177449_(new BlockPos(xs[i], 4, 4));
                level.m_46597_(at, Blocks.f_50332_.m_49966_().m_61124_(HopperBlock.f_54021_, Direction.WEST));
                hoppers[i] = (HopperBlockEntity) level.m_7702_(at);
            }
            // 20 heavies in two stacks for the netherite ballista
            hoppers[0].m_6836_(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 16));
            // The 16 and the 4 sit in two separate slots, so the ballista has to take from both
            // before the wait below can finish.
            hoppers[0].m_6836_(1, new ItemStack(ModItems.HEAVY_BOLT.get(), 4));
            hoppers[1].m_6836_(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 5));   // aimed at a plain ballista

            // The tick at which feeding began. taken is measured against it.
            int start = (int) h.m_177436_();
            int[] chestAt = new int[1];
            h.m_177425_()
                .m_177552_(() -> h.m_246336_(b.rack(0).m_41613_() + b.rack(1).m_41613_() == 20,
                    "The hopper's bolts are not all in: " + b.rack(0) + " / " + b.rack(1)))
                .m_177562_(() -> {
                    // 200 ticks for 20 bolts allows an average of 10 ticks per bolt.
                    int taken = (int) h.m_177436_() - start;
                    h.m_246336_(taken <= 200, "The hopper's 20 bolts took " + taken + " ticks");
                    // All 20 heavies must end up stacked in rack 0, with rack 1 still empty and
                    // the hopper empty.
                    h.m_246336_(b.rack(0).m_150930_(ModItems.HEAVY_BOLT.get()) && b.rack(0).m_41613_() == 20
                            && b.rack(1).m_41619_() && hoppers[0].m_7983_(),
                        "The hopper filled: " + b.rack(0) + " / " + b.rack(1));
                    // The plain ballista's hopper must still hold all 5 bolts, so nothing left it
                    // even as far as a rack.
                    h.m_246336_(o.rack(0).m_41619_() && o.rack(1).m_41619_()
                            && hoppers[1].m_8020_(0).m_41613_() == 5,
                        "The ordinary ballista took bolts from a hopper: " + o.rack(0));

                    // A chest of bolts and dirt at once: the bolts are taken,
                    // the dirt stays
                    SiegeTestKit.wall(h, 3, 3, 4);
                    // The chest stands at x 3, on the west side of the netherite ballista at x 4,
                    // facing the hopper on its other side.
                    BlockPos at1 = h.m_177449_(new BlockPos(3, 4, 4));
                    level.m_46597_(at1, Blocks.f_50087_.m_49966_());
                    ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(at1);
                    // Frost bolts in slot 3 and dirt in slot 5, so draining has to skip the items
                    // it cannot take.
                    chest.m_6836_(3, new ItemStack(ModItems.FROST_BOLT.get(), 10));
                    chest.m_6836_(5, new ItemStack(Items.f_42329_, 7));
                    // The tick at which the chest appeared, kept in an array so the next step can
                    // measure its 45-tick budget.
                    chestAt[0] = (int) h.m_177436_();
                })
                .m_177552_(() -> h.m_246336_(b.rack(1).m_41613_() == 10,
                    "The chest's frost bolts are not in: " + b.rack(1)))
                .m_177562_(() -> {
                    // The chest is drained within 45 ticks
                    h.m_246336_(h.m_177436_() - chestAt[0] <= 45,
                        "The chest's 10 bolts took " + (h.m_177436_() - chestAt[0]) + " ticks");
                    // The block entity is looked up again, because the chest reference from the
                    // earlier step is local to that lambda.
                    ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(h.m_177449_(new BlockPos(3, 4, 4)));
                    // Frost bolts must fill rack 1 alone: the chest keeps no frost and all 7 dirt,
                    // and rack 0 keeps its 20 heavies.
                    h.m_246336_(b.rack(1).m_150930_(ModItems.FROST_BOLT.get())
                            && chest.m_18947_(ModItems.FROST_BOLT.get()) == 0
                            && chest.m_18947_(Items.f_42329_) == 7 && b.rack(0).m_41613_() == 20,
                        "The chest: rack " + b.rack(1) + ", dirt left " + chest.m_18947_(Items.f_42329_));
                    // No slot is over its limit, and none can be pulled out
                    // from below
                    for (int i = 0; i < b.m_6643_(); i++) {
                        // Every slot of the ballista's container must hold no more than its stack
                        // limit, and none may be taken out from below, the side a hopper
                        // underneath would pull from.
                        h.m_246336_(b.m_8020_(i).m_41613_() <= b.m_8020_(i).m_41741_()
                                && !b.m_7157_(i, b.m_8020_(i), Direction.DOWN),
                            "Slot " + i + ": " + b.m_8020_(i));
                    }
                })
                .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_wire_stale", m_177042_ = 200)
    public static void feedNeverWritesBackAnOldRack(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // No timed steps here: each insertion is made directly and checked at once, and the
            // test passes at the end.
            NetheriteBallista b = SiegeTestKit.ballista(h, ModEntities.NETHERITE_BALLISTA.get(), 4, 3, 4, 0);
            // Feed the left rack while the right one holds a load put in by hand
            b.setRack(1, new ItemStack(ModItems.FROST_BOLT.get(), 16));

            // The hopper insertion call gets no source hopper, and the stack it hands back is what
            // the ballista did not take, which the check expects to be nothing.
            ItemStack rest = HopperBlockEntity.m_59326_(null, b, new ItemStack(ModItems.HEAVY_BOLT.get()), Direction.WEST);
            h.m_246336_(rest.m_41619_() && b.rack(0).m_150930_(ModItems.HEAVY_BOLT.get()) && b.rack(0).m_41613_() == 1,
                "The fed bolt is not in the left rack: " + b.rack(0));
            h.m_246336_(b.rack(1).m_150930_(ModItems.FROST_BOLT.get()) && b.rack(1).m_41613_() == 16,
                "Feeding the left rack changed the right one loaded by hand: " + b.rack(1));

            // A frost bolt goes to the right rack and leaves the left alone
            b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 32));
            rest = HopperBlockEntity.m_59326_(null, b, new ItemStack(ModItems.FROST_BOLT.get()), Direction.WEST);
            // The frost bolt joins the 16 frosts already in rack 1, making 17, and rack 0 keeps
            // the 32 set just before.
            h.m_246336_(rest.m_41619_() && b.rack(1).m_41613_() == 17 && b.rack(0).m_41613_() == 32,
                "The frost bolt did not go right: " + b.rack(0) + " / " + b.rack(1));

            // Rack 1 is cut to 7 to stand for bolts that have been shot. If feeding rack 0 wrote
            // back an earlier copy of both racks, rack 1 would show 17 again instead of 7.
            b.setRack(1, new ItemStack(ModItems.FROST_BOLT.get(), 7));
            b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 31));
            rest = HopperBlockEntity.m_59326_(null, b, new ItemStack(ModItems.HEAVY_BOLT.get()), Direction.WEST);
            // 31 heavies plus the fed bolt make 32.
            h.m_246336_(rest.m_41619_() && b.rack(0).m_41613_() == 32,
                "The heavy bolt did not go into the left rack: " + b.rack(0));
            h.m_246336_(b.rack(1).m_150930_(ModItems.FROST_BOLT.get()) && b.rack(1).m_41613_() == 7,
                "Bolts shot from the right rack came back with a feed of the left: " + b.rack(1));
            // Finishes the test as passed, since no timed steps follow.
            h.m_177412_();
        });
    }

    // --- the inventory shown to two windows at once ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_wire_windows", m_177042_ = 200)
    public static void twoWindowsKeepTheBoltCount(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // 32 heavies and 16 frosts make the 48 bolts that every check below expects to find,
            // either in a rack or held by a window.
            NetheriteBallista b = SiegeTestKit.ballista(h, ModEntities.NETHERITE_BALLISTA.get(), 4, 3, 4, 0);
            b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 32));
            b.setRack(1, new ItemStack(ModItems.FROST_BOLT.get(), 16));

            Player pa = h.m_177368_();
            Player pb = h.m_177368_();
            // Two windows open on the same magazines
            BallistaMenu a = new BallistaMenu(1, pa.m_150109_(), b);
            BallistaMenu c = new BallistaMenu(2, pb.m_150109_(), b);
            // The netherite ballista's window is expected to show four rack slots.
            h.m_246336_(a.rackSlots() == 4 && c.rackSlots() == 4, "The netherite ballista's window has no four rack slots");
            a.m_38946_();
            c.m_38946_();

            // Slot 0 is read from rack 0 and slot 2 from rack 1, going by the checks that follow.
            a.m_150399_(0, 0, net.minecraft.world.inventory.ClickType.PICKUP, pa); // half the heavies
            c.m_150399_(2, 0, net.minecraft.world.inventory.ClickType.PICKUP, pb); // the frosts

            int left = b.rack(0).m_41613_();
            int right = b.rack(1).m_41613_();
            int held = a.m_142621_().m_41613_() + c.m_142621_().m_41613_();
            h.m_246336_(a.m_142621_().m_150930_(ModItems.HEAVY_BOLT.get()) && a.m_142621_().m_41613_() == 16
                    && c.m_142621_().m_150930_(ModItems.FROST_BOLT.get()) && c.m_142621_().m_41613_() == 16,
                "The two takes: " + a.m_142621_() + " / " + c.m_142621_());
            // 16 left in rack 0, plus 0 in rack 1, plus 32 held, makes the 48 that were put in.
            h.m_246336_(left == 16 && right == 0 && left + right + held == 48,
                "Bolts made or lost by two windows: racks " + left + " + " + right + ", held " + held);

            // And back again: neither window may write its view of a rack
            // back over what the other has put there in between
            c.m_150399_(2, 0, net.minecraft.world.inventory.ClickType.PICKUP, pb);
            // The second window drops its 16 heavies into slot 1, and the check expects them in
            // rack 0, which brings it back to 32.
            a.m_150399_(1, 0, net.minecraft.world.inventory.ClickType.PICKUP, pa);
            left = b.rack(0).m_41613_();
            right = b.rack(1).m_41613_();
            held = a.m_142621_().m_41613_() + c.m_142621_().m_41613_();
            // Back to the starting 32 and 16 with nothing held. A window writing back its older
            // view would show up here as a wrong count.
            h.m_246336_(left == 32 && right == 16 && held == 0,
                "After the second round: racks " + left + " + " + right + ", held " + held);
            // Finishes as passed. Every click above runs immediately, so no wait is needed.
            h.m_177412_();
        });
    }

    // --- comparator output ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_wire_comparator", m_177042_ = 200)
    public static void comparatorReadsTheMagazines(GameTestHelper h) {
        // Two comparators on opposite sides read the racks' fill level and drop to zero once the
        // ballista is gone.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            h.m_177100_();
            // Two comparators facing opposite ways, one on each side
            BlockPos near = SiegeTestKit.comparator(h, new BlockPos(5, 4, 4), Direction.WEST);
            BlockPos far = SiegeTestKit.comparator(h, new BlockPos(2, 4, 4), Direction.EAST);
            SiegeTestKit.wall(h, 3, 4, 4);
            NetheriteBallista b = SiegeTestKit.ballista(h, ModEntities.NETHERITE_BALLISTA.get(), 4, 3, 4, 0);
            int[] out = new int[2];
            // Both readings are taken together and stored in out for the checks of the next step.
            Runnable read = () -> {
                out[0] = SiegeTestKit.comparatorOut(h, near);
                out[1] = SiegeTestKit.comparatorOut(h, far);
            };

            h.m_177425_()
                .m_177544_(4).m_177562_(() -> {
                    read.run();
                    h.m_246336_(out[0] == 0 && out[1] == 0, "Empty racks read " + out[0] + " / " + out[1]);
                    // The expected readings fit 1 plus the floor of 14 times the fill fraction: 16
                    // of 64 gives 1 + 3 = 4, 63 of 64 gives 1 + 13 = 14, and 64 of 64 gives 15.
                    b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 16)); // 16 of 64
                })
                .m_177544_(4).m_177562_(() -> {
                    read.run();
                    // Empty reads 0 and any load reads something
                    h.m_246336_(out[0] == 4 && out[1] == 4, "16 of 64 read " + out[0] + " / " + out[1]);
                    b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 32));
                    // The two racks of 32 make the 64 that count as full, and holding different
                    // kinds of bolt does not change the reading.
                    b.setRack(1, new ItemStack(ModItems.FIRE_BOLT.get(), 32));
                })
                .m_177544_(4).m_177562_(() -> {
                    read.run();
                    h.m_246336_(out[0] == 15 && out[1] == 15, "Full racks read " + out[0] + " / " + out[1]);
                    // A shot with no rider takes one bolt, leaving 63 of 64 for the next reading.
                    h.m_246336_(b.fire(null) != null, "It did not fire");
                })
                .m_177544_(4).m_177562_(() -> {
                    // 63 of 64 is still 14: the floor division is worth testing
                    read.run();
                    h.m_246336_(out[0] == 14 && out[1] == 14, "After a shot (63 of 64) read " + out[0] + " / " + out[1]);
                    // Takes the ballista out of the world, so the next reading has nothing to
                    // measure.
                    b.m_146870_();
                })
                .m_177544_(4).m_177562_(() -> {
                    read.run();
                    h.m_246336_(out[0] == 0 && out[1] == 0, "With the ballista gone they read " + out[0] + " / " + out[1]);
                })
                .m_177543_();
        });
    }

    // --- the second crew ---

    /** A second player clicking the ballista cranks it, speeding up the
     * reload while he keeps at it and only within reach. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_wire_crew", m_177042_ = 300)
    public static void secondCrewCranksThreeTimesFaster(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // A 90-tick reload and a crank factor of 3 mean a reload that is cranked all the way
            // through should take about 30 ticks.
            SZConfig.testBallistaReload = 90;
            SZConfig.testCrewReload = 3.0;
            // Unlike the others, this ballista stands at y 2. The rider is seated on it, and the
            // second player stands one block off in x.
            Ballista b = SiegeTestKit.ballista(h, ModEntities.BALLISTA.get(), 4, 2, 4, 0);
            b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 10));
            // Two players: one seated, one at the crank
            var rider = ZenroVelTests.realPlayer(h, 4, 3);
            var crew = ZenroVelTests.realPlayer(h, 5, 4);
            SiegeTestKit.seat(h, rider, b);

            int[] mark = new int[2];
            // The same main-hand interaction that the first check makes by hand, reused by the
            // repeating steps.
            Runnable crank = () -> b.m_6096_(crew, net.minecraft.world.InteractionHand.MAIN_HAND);

            h.m_177425_()
                .m_177544_(2).m_177562_(() -> {
                    // The seated rider's shot starts the full 90-tick reload.
                    h.m_246336_(b.fire(rider) != null && b.reload() == 90, "The first shot: reload " + b.reload());
                    // A click by the second player is a crank
                    h.m_246336_(b.m_6096_(crew, net.minecraft.world.InteractionHand.MAIN_HAND).m_19077_()
                            && b.crew() == crew.m_19879_(),
                        "The second player's click did not crank: crew " + b.crew());
                    // The tick of the first crank. The repeating step clicks whenever the ticks
                    // since then are a multiple of 4, so about 8 more clicks keep the crank going.
                    // At three times the pace, 90 ticks of reload need 30 ticks, within the 34.
                    mark[0] = (int) h.m_177436_();
                })
                // A click every four ticks for 34 ticks must finish a reload of 90
                .m_177559_(34, () -> { if ((h.m_177436_() - mark[0]) % 4 == 0) crank.run(); })
                .m_177562_(() -> {
                    h.m_246336_(b.reload() == 0, "Cranked for 34 ticks the reload of 90 still has " + b.reload());
                    // Finishing the reload ends the crank: crew goes back to -1.
                    h.m_246336_(b.crew() == -1, "The crew stays after the reload: " + b.crew());
                    h.m_246336_(b.fire(rider) != null, "The second shot");
                    crank.run();
                    // Starts a short spell of cranking: a click now, then clicks at 4 and 8 ticks
                    // inside the 9-tick repeat, then none.
                    mark[0] = (int) h.m_177436_();
                })
                // Cranking briefly, then stopping
                .m_177559_(9, () -> { if ((h.m_177436_() - mark[0]) % 4 == 0) crank.run(); })
                .m_177544_(10).m_177562_(() -> {
                    // Ten ticks without a click are enough for the crank to lapse.
                    h.m_246336_(b.crew() == -1, "He stopped but is still the crew");
                    // The reload left when the crank has lapsed, so the next step can measure how
                    // much of it ten ticks use up.
                    mark[1] = b.reload();
                })
                .m_177544_(10).m_177562_(() -> {
                    // With nobody at the crank the reload runs at its normal pace
                    h.m_246336_(mark[1] - b.reload() == 10,
                        "With nobody at the crank 10 ticks took " + (mark[1] - b.reload()));
                    // The rider gets off, so the next shot and the cranking after it happen with
                    // nobody seated.
                    rider.m_8127_();
                })
                .m_177552_(() -> h.m_246336_(b.reload() == 0, "Not reloaded"))
                .m_177562_(() -> {
                    // Fired and cranked with nobody seated
                    h.m_246336_(b.fire(null) != null && !b.m_20160_(), "A shot with nobody seated");
                    crank.run();
                    mark[0] = (int) h.m_177436_();
                    // The reload at the start of ten ticks of cranking with nobody seated.
                    mark[1] = b.reload();
                })
                .m_177559_(10, () -> { if ((h.m_177436_() - mark[0]) % 4 == 0) crank.run(); })
                .m_177562_(() -> {
                    // Ten ticks at three times the pace should use up about 30 ticks of reload.
                    // The range of 27 to 33 leaves room for where the clicks fall.
                    int done = mark[1] - b.reload();
                    h.m_246336_(done >= 27 && done <= 33 && b.crew() == crew.m_19879_(),
                        "Cranked 10 ticks with nobody seated: " + done + ", crew " + b.crew());
                    // A crank click must not seat the player who makes it.
                    h.m_246336_(!b.m_20160_(), "The crank seated him");
                })
                .m_177552_(() -> h.m_246336_(b.reload() == 0, "Not reloaded"))
                .m_177562_(() -> {
                    SiegeTestKit.seat(h, rider, b);
                    // Moves the crew player 4 blocks along x, out to the distance that the message
                    // below calls 5 blocks off.
                    crew.m_6027_(crew.m_20185_() + 4, crew.m_20186_(), crew.m_20189_());
                    h.m_246336_(b.fire(rider) != null, "A shot");
                    // A click from five blocks off must not crank
                    h.m_246336_(!b.m_6096_(crew, net.minecraft.world.InteractionHand.MAIN_HAND).m_19077_()
                            && b.crew() == -1,
                        "A click from 5 blocks off cranked: crew " + b.crew());
                    // The reload at the start of ten ticks with only a click from out of reach.
                    mark[1] = b.reload();
                })
                .m_177544_(10).m_177562_(() -> {
                    int leaked = mark[1] - b.reload();
                    // Exactly 10 ticks of reload in 10 ticks means the distant click gave no
                    // speed-up at all.
                    h.m_246336_(leaked == 10, "From 5 off 10 ticks took " + leaked);
                    ZenroVelTests.leave(h, rider);
                    // Both players made by realPlayer are taken out again at the end of the test.
                    ZenroVelTests.leave(h, crew);
                })
                .m_177543_();
        });
    }
}
