/*
 * Checks in three game tests whether ballista bolts can be collected: a heavy bolt fired by a
 * hired engineer, heavy bolts fired by a player's and a zombies' redstone-triggered engine, and
 * fire and heavy bolts fired from unmanned, survival-manned and creative-manned machines. Each
 * test calls setup, then runs its body inside ZenroVelTests.whenLoaded, places machines and a
 * backstop wall, and drives a timed sequence that checks each bolt's pickup state, waits until the
 * bolts land, idles ten ticks and has players touch them. Bolts found in one sequence step reach
 * later steps through one-element arrays. Each test adds up rack counts, bolts still in the world
 * and inventory counts, so that a bolt is neither lost nor duplicated.
 */
package com.zenrovel.test;

import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.BoltKind;
import com.zenrovel.hunter.NetheriteBallista;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.goal.EngineerGoal;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Every ballista bolt kind keeps its pickup rule.
 *
 * <ul>
 *   <li>An engineer's heavy bolt lands and can be picked up into the inventory;</li>
 *   <li>a fire bolt cannot be picked up;</li>
 *   <li>a heavy bolt from the player's redstone engine can be picked up, the
 *       one from a zombies' engine cannot;</li>
 *   <li>a heavy bolt fired by a creative player can only be taken by a
 *       creative player.</li>
 * </ul>
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class BoltPickupTests {

    private static final String ARENA = "arena";

    /**
     * Runs the general ZenroVelTests setup and then the siege kit's on198 step; every test calls
     * it first.
     */
    static void setup(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        SiegeTestKit.on198(helper);
    }

    /**
     * Lists ballista bolts in the arena's box grown by 4 blocks on every side and skips removed
     * ones, so a bolt that was picked up or has burned away no longer counts toward the totals
     * below.
     */
    private static List<BallistaBolt> bolts(GameTestHelper helper) {
        return helper.m_177100_().m_6443_(BallistaBolt.class,
                FortTestKit.arena(helper).m_82400_(4.0), bolt -> !bolt.m_213877_());
    }

    /** A solid plate in [x0..x1] at [z], {@code top} high. */
    private static void backstop(GameTestHelper helper, int x0, int x1, int z, int top) {
        // Places one wall column per x from x0 to x1 inclusive, so backstop(helper, 5, 11, 15, 6)
        // places seven columns for the bolts to hit and stick in.
        for (int x = x0; x <= x1; x++) SiegeTestKit.wall(helper, x, top, z);
    }

    /**
     * Counts the given item across the player's whole inventory; the tests compare it before and
     * after a pickup to see whether a bolt arrived.
     */
    private static int count(ServerPlayer player, Item item) {
        return player.m_150109_().m_18947_(item);
    }

    // -----------------------------------------------------------------------
    // An engineer's heavy bolt can be picked up
    // -----------------------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_bolt_engineer", m_177042_ = 1500)
    public static void anEngineersHeavyBoltIsPickedUp(GameTestHelper helper) {
        setup(helper);
        // Everything below runs inside this callback rather than directly in the test method.
        ZenroVelTests.whenLoaded(helper, () -> {
            // Mercenary behaviour is switched on and the time set to night before the engineer is
            // hired.
            MercTestKit.on();
            MercTestKit.night(helper);
            // This player hires the engineer, and later also picks up the bolt, so their inventory
            // is the one counted.
            ServerPlayer player = MercTestKit.owner(helper, 13, 2, 8, 8);
            Mercenary merc = MercTestKit.hire(helper, player, MercKind.ENGINEER,
                    MercTestKit.bed(helper, 2, 12));
            // The engineer starts in patrol mode with a bed at 2, 12; if no bolt appears, the
            // first wait step reports whether it is riding the ballista.
            MercTestKit.place(helper, merc, 2, 2, 7, MercMode.PATROL);

            Ballista ballista = SiegeTestKit.ballista(helper, ModEntities.BALLISTA.get(), 8, 2, 6, 0f);
            // Exactly one heavy bolt is loaded in slot 0, so one shot empties the rack and the
            // final total must be 1.
            ballista.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 1));
            backstop(helper, 5, 11, 15, 6);
            // The zombie stands between the ballista at z 6 and the backstop at z 15, giving the
            // engineer a target in line with the wall.
            Zombie zombie = SiegeTestKit.still(helper, EntityType.f_20501_,
                    new Vec3(8.5, 2, 13.5), 200);

            var heavy = ModItems.HEAVY_BOLT.get();
            // Later sequence steps are lambdas that can only capture effectively final locals, so
            // the bolt found in the first step is shared through this one-slot array.
            BallistaBolt[] shot = new BallistaBolt[1];

            helper.m_177425_()
                    .m_177552_(() -> {
                        List<BallistaBolt> flying = bolts(helper);
                        // Retried until it passes: the engineer has fired at least once and
                        // exactly one bolt is in flight. The message shows the shot counter, the
                        // bolt count and whether the engineer is seated, which tells a missing
                        // shot apart from a missing bolt.
                        helper.m_246336_(EngineerGoal.shots >= 1 && flying.size() == 1,
                                "No bolt of the engineer yet (shots " + EngineerGoal.shots
                                        + ", bolts " + flying.size()
                                        + ", seated " + (merc.m_20202_() == ballista) + ")");
                        shot[0] = flying.get(0);
                    })
                    .m_177562_(() -> {
                        BallistaBolt bolt = shot[0];
                        // The bolt must be owned by the engineer, flagged auto and of the heavy
                        // kind, or its pickup state would say nothing about the engineer's shot.
                        helper.m_246336_(bolt.m_19749_() == merc && bolt.auto()
                                        && bolt.kind() == BoltKind.HEAVY,
                                "Not the engineer's heavy bolt: owner " + bolt.m_19749_()
                                        + ", auto " + bolt.auto() + ", " + bolt.kind());
                        // An owned heavy bolt allows ordinary pickup even though it was fired
                        // automatically.
                        helper.m_246336_(bolt.f_36705_ == AbstractArrow.Pickup.ALLOWED,
                                "The engineer's bolt cannot be picked up: " + bolt.f_36705_);
                        // The only loaded bolt must have left the rack, not been fired and kept.
                        helper.m_246336_(ballista.rack(0).m_41619_(),
                                "The rack kept its bolt: " + ballista.rack(0));
                    })
                    .m_177552_(() -> helper.m_246336_(shot[0].stuck(),
                            "The engineer's bolt has not landed yet"))
                    .m_177544_(10)
                    .m_177562_(() -> {
                        zombie.m_146870_();
                        // The inventory starts without heavy bolts, so a count of 1 afterwards can
                        // only come from this touch.
                        helper.m_246336_(count(player, heavy) == 0,
                                "The player had bolts already: " + count(player, heavy));

                        // The player takes the landed bolt straight into his inventory.
                        shot[0].m_6123_(player);
                        // The touch must both remove the bolt from the world and add exactly one
                        // item.
                        helper.m_246336_(shot[0].m_213877_() && count(player, heavy) == 1,
                                "The landed bolt was not picked up: removed " + shot[0].m_213877_()
                                        + ", in the inventory " + count(player, heavy));

                        // Exactly one bolt is left across the racks, the world and the inventory.
                        int total = ballista.rack(0).m_41613_() + ballista.rack(1).m_41613_()
                                + bolts(helper).size() + count(player, heavy);
                        // The sum covers both rack slots, bolts still in the world and the
                        // inventory, so a value of 1 means the bolt moved rather than being copied
                        // or lost; for example, racks 0 + 0, world 0 and inventory 1 give 1.
                        helper.m_246336_(total == 1, "One bolt went in, " + total + " are about now");
                    })
                    .m_177543_();
        });
    }

    // -----------------------------------------------------------------------
    // Redstone: the player's autofire picks up, the zombies' autofire does not
    // -----------------------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_bolt_redstone", m_177042_ = 300)
    public static void aRedstoneHeavyBoltIsPickedUpButNotAZombieEngines(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            // The player's engine.
            NetheriteBallista playerBallista = SiegeTestKit.ballista(helper,
                    ModEntities.NETHERITE_BALLISTA.get(), 4, 3, 2, 0f);
            // Each engine gets one heavy bolt, so exactly two bolts enter this test.
            playerBallista.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 1));
            // The lever at each engine's spot, facing east, is the redstone input that the
            // sequence uses later.
            BlockPos lever = SiegeTestKit.onWall(helper, Blocks.f_50164_, 4, 3, 2, Direction.EAST);

            // The zombies' engine.
            NetheriteBallista zombieBallista = SiegeTestKit.ballista(helper,
                    ModEntities.NETHERITE_BALLISTA.get(), 11, 3, 2, 0f);
            // Marks this engine as the zombies' one; playersEngine must then be false for it and
            // true for the unmarked engine.
            zombieBallista.setZombiesEngine(true);
            zombieBallista.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 1));
            BlockPos zLever = SiegeTestKit.onWall(helper, Blocks.f_50164_, 11, 3, 2, Direction.EAST);

            // One wall from x 1 to 14 at z 9 catches the bolts of both engines.
            backstop(helper, 1, 14, 9, 7);

            // A real player to pick the bolts up.
            ServerPlayer player = ZenroVelTests.realPlayer(helper, 8, 13);
            var heavy = ModItems.HEAVY_BOLT.get();

            helper.m_246336_(playerBallista.playersEngine() && !zombieBallista.playersEngine(),
                    "Whose engines: " + playerBallista.playersEngine() + ", "
                            + zombieBallista.playersEngine());

            // The zombies' mark survives saving and loading.
            CompoundTag saved = new CompoundTag();
            // Writes the zombies' engine into a tag and reads the tag into a fresh entity of the
            // same type; the Zombies key must be true and the copy must still not count as a
            // player's engine.
            zombieBallista.m_20240_(saved);
            NetheriteBallista loaded = ModEntities.NETHERITE_BALLISTA.get()
                    .m_20615_(helper.m_177100_());
            loaded.m_20258_(saved);
            helper.m_246336_(saved.m_128471_("Zombies") && !loaded.playersEngine(),
                    "The zombies' mark was not saved: " + saved.m_128471_("Zombies"));

            // Slot 0 gets the bolt of the player's engine and slot 1 the bolt of the zombies'
            // engine.
            BallistaBolt[] shot = new BallistaBolt[2];

            // After three idle ticks both levers are used in the same step, so both engines are
            // triggered together.
            helper.m_177425_()
                    .m_177544_(3)
                    .m_177562_(() -> {
                        helper.m_177421_(lever);
                        helper.m_177421_(zLever);
                    })
                    .m_177552_(() -> {
                        List<BallistaBolt> flying = bolts(helper);
                        // Retried until exactly two bolts are in flight; the message includes
                        // NetheriteBallista.testAutoShots, which separates a shot that did not
                        // happen from a bolt that was not found.
                        helper.m_246336_(flying.size() == 2, "Not two redstone bolts: "
                                + flying.size() + " (shots " + NetheriteBallista.testAutoShots + ")");
                        for (BallistaBolt bolt : flying) {
                            // Sorts the bolts by side against the world x of the test-relative
                            // point 8: the player's engine stands at x 4 and the zombies' engine
                            // at x 11, so a bolt near relative x 4 goes into slot 0.
                            shot[bolt.m_20185_() < helper.m_177227_(new Vec3(8, 0, 0)).f_82479_
                                    ? 0 : 1] = bolt;
                        }
                        // If both bolts fell on one side, one slot stays null, and this check
                        // fails before the later steps dereference it.
                        helper.m_246336_(shot[0] != null && shot[1] != null,
                                "Both bolts on one side");
                    })
                    .m_177562_(() -> {
                        // The player's engine's autofire bolt has no owner but can be picked up.
                        helper.m_246336_(shot[0].auto() && shot[0].m_19749_() == null
                                        && shot[0].f_36705_ == AbstractArrow.Pickup.ALLOWED,
                                "The redstone bolt of the player's engine: auto " + shot[0].auto()
                                        + ", pickup " + shot[0].f_36705_);
                        // The same heavy bolt fired automatically from the zombies' engine must
                        // refuse pickup.
                        helper.m_246336_(shot[1].f_36705_ == AbstractArrow.Pickup.DISALLOWED,
                                "The zombies' engine's bolt could be picked up: " + shot[1].f_36705_);
                        // Both racks must have spent their single bolt.
                        helper.m_246336_(playerBallista.rack(0).m_41619_()
                                        && zombieBallista.rack(0).m_41619_(),
                                "A rack kept its bolt");
                    })
                    .m_177552_(() -> helper.m_246336_(shot[0].stuck() && shot[1].stuck(),
                            "The bolts have not landed yet"))
                    .m_177544_(10)
                    .m_177562_(() -> {
                        // Touching the bolt from the player's engine removes it and raises the
                        // count from 0 to 1.
                        shot[0].m_6123_(player);
                        helper.m_246336_(shot[0].m_213877_() && count(player, heavy) == 1,
                                "The redstone bolt was not picked up: removed " + shot[0].m_213877_()
                                        + ", in the inventory " + count(player, heavy));
                        shot[1].m_6123_(player);
                        // Touching the zombies' bolt must leave it in the world and leave the
                        // count at 1.
                        helper.m_246336_(!shot[1].m_213877_() && count(player, heavy) == 1,
                                "The zombies' engine's bolt was picked up: removed " + shot[1].m_213877_()
                                        + ", in the inventory " + count(player, heavy));

                        int total = playerBallista.rack(0).m_41613_() + playerBallista.rack(1).m_41613_()
                                + zombieBallista.rack(0).m_41613_() + zombieBallista.rack(1).m_41613_()
                                + bolts(helper).size() + count(player, heavy);
                        // With two bolts loaded, the racks give 0, the zombies' bolt still in the
                        // world gives 1 and the inventory gives 1, so 2 means nothing was copied
                        // or lost.
                        helper.m_246336_(total == 2, "Two bolts went in, " + total + " are about now");

                        // Clear away the zombies' bolt that stays behind.
                        shot[1].m_146870_();
                    })
                    .m_177543_();
        });
    }

    // -----------------------------------------------------------------------
    // Special and creative bolts keep their rule
    // -----------------------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_bolt_special", m_177042_ = 300)
    public static void specialAndCreativeBoltsKeepTheirRule(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerPlayer survivor = ZenroVelTests.realPlayer(helper, 2, 13);
            ServerPlayer creative = ZenroVelTests.realPlayer(helper, 14, 13);
            // This abilities flag is what makes the second player the creative shooter that
            // pickupOf and the rack check below expect.
            creative.m_150110_().f_35937_ = true;

            // The rule itself, for every kind of bolt and every kind of shooter.
            for (BoltKind kind : BoltKind.values()) {
                boolean heavy = kind == BoltKind.HEAVY;
                helper.m_246336_(
                        BallistaBolt.pickupOf(kind, null, true)
                                        == (heavy ? AbstractArrow.Pickup.ALLOWED : AbstractArrow.Pickup.DISALLOWED)
                                && BallistaBolt.pickupOf(kind, survivor, true)
                                        == (heavy ? AbstractArrow.Pickup.ALLOWED : AbstractArrow.Pickup.DISALLOWED)
                                && BallistaBolt.pickupOf(kind, creative, true)
                                        == (heavy ? AbstractArrow.Pickup.CREATIVE_ONLY : AbstractArrow.Pickup.DISALLOWED)
                                // without a shooter and without the flag, no bolt can be picked up
                                && BallistaBolt.pickupOf(kind, null, false) == AbstractArrow.Pickup.DISALLOWED
                                // a survival shooter still gets a heavy bolt back
                                && BallistaBolt.pickupOf(kind, survivor, false)
                                        == (heavy ? AbstractArrow.Pickup.ALLOWED : AbstractArrow.Pickup.DISALLOWED),
                        "The pickup rule of a " + kind + " bolt");
            }

            // One machine firing with nobody in the seat, one with a survival player in the seat,
            // one with a creative player in the seat.
            Ballista engine = SiegeTestKit.ballista(helper, ModEntities.BALLISTA.get(), 3, 3, 2, 0f);
            // The unmanned and survival-manned machines load fire bolts, so both of their shots
            // must come out DISALLOWED.
            engine.setRack(0, new ItemStack(ModItems.FIRE_BOLT.get(), 1));

            Ballista seated = SiegeTestKit.ballista(helper, ModEntities.BALLISTA.get(), 8, 3, 2, 0f);
            seated.setRack(0, new ItemStack(ModItems.FIRE_BOLT.get(), 1));

            Ballista god = SiegeTestKit.ballista(helper, ModEntities.BALLISTA.get(), 13, 3, 2, 0f);
            // Two heavy bolts are loaded; the rack must still hold 2 after the creative shot, so a
            // creative shot spends no bolt.
            god.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 2));

            backstop(helper, 1, 15, 9, 7);

            // The players are seated before firing, and fire receives each seated player as the
            // shooter, while the unmanned engine fires with null.
            SiegeTestKit.seat(helper, survivor, seated);
            SiegeTestKit.seat(helper, creative, god);

            BallistaBolt engineBolt = engine.fire(null);
            BallistaBolt seatedBolt = seated.fire(survivor);
            BallistaBolt godBolt = god.fire(creative);
            // Each fire call hands back the launched bolt; a null would mean no shot left that
            // machine.
            helper.m_246336_(engineBolt != null && seatedBolt != null && godBolt != null,
                    "A shot did not leave: " + engineBolt + ", " + seatedBolt + ", " + godBolt);
            helper.m_246336_(engineBolt.f_36705_ == AbstractArrow.Pickup.DISALLOWED
                            && seatedBolt.f_36705_ == AbstractArrow.Pickup.DISALLOWED,
                    "A fire bolt could be picked up: the engine's " + engineBolt.f_36705_
                            + ", the seated player's " + seatedBolt.f_36705_);
            // The creative shot must be CREATIVE_ONLY while the rack keeps both bolts.
            helper.m_246336_(godBolt.f_36705_ == AbstractArrow.Pickup.CREATIVE_ONLY
                            && god.rack(0).m_41613_() == 2,
                    "The creative player's bolt: " + godBolt.f_36705_ + ", his rack " + god.rack(0));

            var heavy = ModItems.HEAVY_BOLT.get();
            var fire = ModItems.FIRE_BOLT.get();

            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(engineBolt.m_213877_() && seatedBolt.m_213877_()
                                    && godBolt.stuck(),
                            "Not landed yet: the fire bolts gone " + engineBolt.m_213877_()
                                    + ", " + seatedBolt.m_213877_()
                                    + ", the heavy one stuck " + godBolt.stuck()))
                    .m_177544_(10)
                    .m_177562_(() -> {
                        // Fire bolts neither return to a rack nor reach an inventory.
                        helper.m_246336_(engine.rack(0).m_41619_() && seated.rack(0).m_41619_()
                                        && count(survivor, fire) == 0 && count(creative, fire) == 0,
                                "A fire bolt came back: racks " + engine.rack(0) + ", "
                                        + seated.rack(0) + ", inventories " + count(survivor, fire)
                                        + ", " + count(creative, fire));

                        // A survival player cannot take a bolt only a creative one
                        // may hold, and the bolt stays put.
                        survivor.m_8127_();
                        // The survivor touches the creative-only bolt, which must stay in the
                        // world while the survivor's heavy count stays 0.
                        godBolt.m_6123_(survivor);
                        helper.m_246336_(!godBolt.m_213877_() && count(survivor, heavy) == 0,
                                "A survival player took the creative player's bolt");

                        // The creative player takes it without the rack spending one.
                        creative.m_8127_();
                        // The creative player touches the same bolt, which must now be removed.
                        godBolt.m_6123_(creative);
                        // The rack's 2 already make up the required total of 2, so the creative
                        // pickup may not add a bolt to either inventory; for example, rack 2 +
                        // world 0 + inventories 0 gives 2.
                        int total = god.rack(0).m_41613_() + bolts(helper).size()
                                + count(creative, heavy) + count(survivor, heavy);
                        helper.m_246336_(godBolt.m_213877_() && total == 2,
                                "The creative player's bolt: removed " + godBolt.m_213877_()
                                        + ", bolts about " + total + " (his rack kept 2)");
                    })
                    .m_177543_();
        });
    }
}
