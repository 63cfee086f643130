/*
 * Game tests for the mortar, its crew and its sculk link, all built in the same arena template and
 * run by the Forge game-test holder. Each test first runs the shared setup and usually hands its
 * body to ZenroVelTests.whenLoaded. The body places players, mortars and zombies through the test
 * kits, shortens reloads and shell flight through SZConfig's test overrides, and then either
 * asserts at once or drives a timed sequence of waits and steps. Per-tick hooks keep looks and
 * clicks going and record what they see into one-element arrays, which the later steps read.
 * Static counters and last values on Mortar, MortarBlast and SculkLink serve as the evidence of
 * shots, bursts, stuns and sent marks, and the players made for a test are taken away with
 * ZenroVelTests.leave before it ends.
 */
package com.zenrovel.test;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.zenrovel.SZConfig;
import com.zenrovel.defence.MortarCrews;
import com.zenrovel.hunter.BoltPath;
import com.zenrovel.hunter.Mortar;
import com.zenrovel.hunter.MortarBlast;
import com.zenrovel.hunter.MortarShell;
import com.zenrovel.hunter.NetheriteBallista;
import com.zenrovel.hunter.SculkLink;
import com.zenrovel.hunter.ShellKind;
import com.zenrovel.merc.EngineerPosts;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.registry.ModEffects;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The 1.9.9.4 mortar fixes: seating while reloading, the cranker never seated, the shells-in-the-hand click, crank reach from the eyes, magazine switching, the toolsmith crew, the posted engineer on the gun, aiming over cover by look height, leading with the real step, the sculk link without sensors, a mark that lives until death or time, the shell's knock and fire, and the config migration. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MortarFixTests {
    /**
     * The structure template that every test here uses, so all positions passed to the kits are
     * relative to one arena.
     */
    private static final String ARENA = "arena";

    /**
     * Each test calls this before anything else, so the shared preparation in ZenroVelTests runs
     * once per test, before the body that waits for the load.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /**
     * A stack of n mortar shells, used both to fill a mortar's magazines and to put shells in a
     * player's hand.
     */
    private static ItemStack shells(int n) {
        return new ItemStack(ModItems.MORTAR_SHELL.get(), n);
    }

    /**
     * Horizontal distance that ignores height, so a landing point on the floor can be compared
     * with a zombie's feet. For example, points at (0, 5, 0) and (3, 0, 4) give 5.
     */
    private static double flat(Vec3 a, Vec3 b) {
        return Math.sqrt((a.f_82479_ - b.f_82479_) * (a.f_82479_ - b.f_82479_)
                + (a.f_82481_ - b.f_82481_) * (a.f_82481_ - b.f_82481_));
    }

    /**
     * A 100-tick limit is enough because every check here runs in one go inside the load callback.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_mortar_seat", m_177042_ = 100)
    public static void freshClickSeatsWhileReloading(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // The mortar stands at (4, 8) and the two players are next to it at (5, 8) and (4, 9).
            Mortar mortar = FortTestKit.mortar(h, 4, 8, -90f);
            ServerPlayer first = ZenroVelTests.realPlayer(h, 5, 8);
            ServerPlayer second = ZenroVelTests.realPlayer(h, 4, 9);
            // The test only means something if the mortar is reloading when it is clicked, and a
            // newly placed one is expected to start in that state.
            h.m_246336_(mortar.reload() > 0, "A new mortar is loaded already");
            // The click has to be accepted, and the first player's vehicle has to be the mortar,
            // even though the reload is still running.
            h.m_246336_(mortar.m_6096_(first, InteractionHand.MAIN_HAND).m_19077_()
                            && first.m_20202_() == mortar,
                    "A fresh click did not seat him on the reloading mortar: vehicle "
                            + first.m_20202_());
            // Somebody to crank is still wanted; the click that reaches him turns it.
            mortar.m_6096_(second, InteractionHand.MAIN_HAND);
            // The seat is already taken, so the second click must turn the crank instead. He stays
            // on foot, and his entity id becomes both the mortar's crew and its loader.
            h.m_246336_(second.m_20202_() == null && mortar.crew() == second.m_19879_()
                            && mortar.loader() == second,
                    "The second player's click did not turn the crank: crew " + mortar.crew()
                            + ", seated " + second.m_20202_());
            // Both players are taken away before the test succeeds, so they do not stay behind in
            // the level.
            ZenroVelTests.leave(h, first);
            ZenroVelTests.leave(h, second);
            h.m_177412_();
        });
    }

    /**
     * The 400-tick limit covers a 20-tick reload, the 40-tick watch and the 30-tick grace, with
     * room to spare.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_mortar_cranker", m_177042_ = 400)
    public static void crankerNeverGetsSeated(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // A 20-tick reload, so the loader's cranking finishes well inside the limit.
            SZConfig.testMortarReload = 20;
            ServerPlayer gunner = ZenroVelTests.realPlayer(h, 3, 8);
            ServerPlayer loader = ZenroVelTests.realPlayer(h, 4, 9);
            ServerPlayer third = ZenroVelTests.realPlayer(h, 5, 8);
            Mortar mortar = FortTestKit.mortar(h, 4, 8, -90f);
            // The left magazine gets four shells before the gunner sits down, so the mortar has
            // something to load while the loader cranks.
            mortar.setRack(0, shells(4));
            SiegeTestKit.seat(h, gunner, mortar);
            // A one-element array, because the per-tick lambda can only capture locals that never
            // change, yet a later step has to switch the clicking off.
            boolean[] cranking = {true};
            // The loader keeps clicking every fourth tick while cranking.
            h.m_177423_(() -> {
                // The helper's tick count modulo 4 makes the clicks fall on ticks 0, 4, 8 and so
                // on. Once cranking[0] is false, no more clicks come.
                if (cranking[0] && h.m_177436_() % 4 == 0) {
                    mortar.m_6096_(loader, InteractionHand.MAIN_HAND);
                }
            });
            // The sequence waits for the reload to end and lets the gunner off. For 40 ticks the
            // loader must stay on foot even though the seat is free, then the clicking stops, and
            // 30 ticks later his click is treated as fresh.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(mortar.reload() == 0,
                            "Not loaded yet: " + mortar.reload()))
                    // The gunner steps off the seat.
                    .m_177562_(gunner::m_8127_)
                    .m_177559_(40, () -> h.m_246336_(
                            loader.m_20202_() == null && mortar.loader() == loader,
                            "The cranker was seated (or lost): vehicle " + loader.m_20202_()
                                    + ", loader " + mortar.loader()))
                    .m_177562_(() -> cranking[0] = false)
                    // Past the grace, a fresh click seats him.
                    .m_177546_(30, () -> {
                        // The click comes 30 ticks after his last cranking click, and the seat has
                        // been empty since the gunner stepped off.
                        mortar.m_6096_(loader, InteractionHand.MAIN_HAND);
                        h.m_246336_(loader.m_20202_() == mortar,
                                "A fresh click after the grace did not seat him");
                        // And someone else's hand is still welcome on the crank: a click on the
                        // rider turns it.
                        third.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                        // The interaction targets the seated loader rather than the mortar. The
                        // mortar still has to count it as a crank.
                        third.m_36157_(loader, InteractionHand.MAIN_HAND);
                        // A crank is shown by the crew id becoming the third player's, and he must
                        // not end up seated anywhere.
                        h.m_246336_(mortar.crew() == third.m_19879_() && third.m_20202_() == null,
                                "A click on the gunner did not crank: crew " + mortar.crew()
                                        + ", seated " + third.m_20202_());
                        ZenroVelTests.leave(h, gunner);
                        ZenroVelTests.leave(h, loader);
                        ZenroVelTests.leave(h, third);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_mortar_full", m_177042_ = 100)
    public static void shellsInHandCrankWhenFull(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerPlayer gunner = ZenroVelTests.realPlayer(h, 3, 8);
            ServerPlayer p = ZenroVelTests.realPlayer(h, 4, 9);
            Mortar mortar = FortTestKit.mortar(h, 4, 8, -90f);
            // Both magazines hold 16 shells, which is the state the test calls full.
            mortar.setRack(0, shells(16));
            mortar.setRack(1, shells(16));
            SiegeTestKit.seat(h, gunner, mortar);
            // Shells in hand on a full mortar turn the crank instead of loading.
            p.m_21008_(InteractionHand.MAIN_HAND, shells(5));
            // A click half a block up on the mortar with five shells in hand. The stack must stay
            // at five, which shows the mortar took nothing from the hand.
            mortar.m_7111_(p, new Vec3(0, 0.5, 0), InteractionHand.MAIN_HAND);
            h.m_246336_(mortar.crew() == p.m_19879_()
                            && p.m_21205_().m_41613_() == 5,
                    "Shells on a full mortar did not crank: crew " + mortar.crew()
                            + ", in hand " + p.m_21205_());
            // With the right magazine emptied, the same click loads the shells into it.
            mortar.setRack(1, ItemStack.f_41583_);
            mortar.m_7111_(p, new Vec3(0, 0.5, 0), InteractionHand.MAIN_HAND);
            // With the right magazine empty, all five shells move across and the hand is left
            // empty.
            h.m_246336_(mortar.rack(1).m_41613_() == 5 && p.m_21205_().m_41619_(),
                    "The other magazine was not filled: " + mortar.rack(1));
            ZenroVelTests.leave(h, gunner);
            ZenroVelTests.leave(h, p);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_mortar_reach", m_177042_ = 100)
    public static void crankReachesFromTheEyes(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The mortar stands on a block, a step above the players.
            BlockPos step = h.m_177449_(new BlockPos(8, 2, 8));
            // The block under the mortar's spot is set to stone, so the mortar stands one block
            // above the floor the players stand on.
            level.m_46597_(step, Blocks.f_50069_.m_49966_());
            // The mortar is created and placed by hand, centred on the step block and one block
            // higher, instead of through FortTestKit.mortar, so it can stand on the step.
            Mortar mortar = ModEntities.MORTAR.get().m_20615_(level);
            mortar.place(step.m_123341_() + 0.5, step.m_123342_() + 1, step.m_123343_() + 0.5,
                    0f, null);
            // Placing the mortar does not put it into the level; this call does.
            level.m_7967_(mortar);
            // The near player is over 3 off feet to feet, yet within reach from the eyes.
            ServerPlayer near = ZenroVelTests.realPlayer(h, 8, 4);
            // The far player stands at (8, 1), seven blocks from the mortar's column, which must
            // be out of reach.
            ServerPlayer far = ZenroVelTests.realPlayer(h, 8, 1);
            // Distance from foot to foot, as the square root of the squared entity distance. It
            // must exceed 3, or the test would pass on the old feet-based reach and prove nothing.
            double feet = Math.sqrt(near.m_20280_(mortar));
            h.m_246336_(feet > 3.0,
                    "The test player is within the old reach: " + feet);
            // Thanks to the short circuit, crank runs only when mayCrank allowed it, and the
            // mortar must then name the near player as its loader.
            h.m_246336_(mortar.mayCrank(near) && mortar.crank(near)
                            && mortar.loader() == near,
                    "A player 4 off on a step below (" + feet + " feet to feet) cannot crank");
            // Only the permission is checked for the far player, so the crank is never turned
            // here.
            h.m_246336_(!mortar.mayCrank(far), "A player 7 off cranks it");
            ZenroVelTests.leave(h, near);
            ZenroVelTests.leave(h, far);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_mortar_magazines", m_177042_ = 400)
    public static void emptyMagazineSwitchesAndTellsReloading(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // A short reload and fast shells, so the test finishes in time.
            SZConfig.testMortarReload = 20;
            // Fast shells, although in this test no shot is ever allowed to fly.
            SZConfig.testShellSpeed = 0.8;
            ServerPlayer gunner = ZenroVelTests.realPlayer(h, 1, 8);
            ServerPlayer loader = ZenroVelTests.realPlayer(h, 2, 10);
            Mortar mortar = FortTestKit.mortar(h, 2, 8, -90f);
            // Only the right magazine has shells.
            mortar.setRack(1, shells(3));
            SiegeTestKit.seat(h, gunner, mortar);
            // The floor point at (10, 8) that the gunner keeps looking at.
            Vec3 target = FortTestKit.floor(h, 10, 8);

            // The gunner is kept looking at the target and the loader cranks every fourth tick.
            h.m_177423_(() -> {
                if (gunner.m_20202_() == mortar) FortTestKit.look(gunner, target);
                if (h.m_177436_() % 4 == 0) mortar.crank(loader);
            });
            // The first check comes two ticks in, while the new mortar is still reloading. Later
            // steps wait for each reload to finish before firing.
            h.m_177425_().m_177546_(2, () -> {
                // Side 0 is the left magazine, the one with no shells, so the right magazine is
                // not yet in use.
                h.m_246336_(mortar.reload() > 0 && mortar.side() == 0,
                        "Not reloading on its left: " + mortar.reload());
                // Firing during the reload must be refused: no shot is counted, and the reloading
                // line is the last message shown.
                mortar.fire(gunner);
                h.m_246336_(Mortar.testShots == 0 && "zenrovel.mortar.reloading"
                                .equals(Mortar.testLine),
                        "A shot while it reloads: shots " + Mortar.testShots + ", line "
                                + Mortar.testLine);
            }).m_177552_(() -> h.m_246336_(mortar.reload() == 0,
                            "Not loaded: " + mortar.reload()))
                    .m_177562_(() -> {
                        // The left is empty: the shot switches to the right magazine.
                        mortar.fire(gunner);
                        // The shot is counted, the side moves to 1, and the right magazine drops
                        // from three shells to two.
                        h.m_246336_(Mortar.testShots == 1 && mortar.side() == 1
                                        && mortar.rack(1).m_41613_() == 2,
                                "The empty magazine did not switch: shots " + Mortar.testShots
                                        + ", side " + mortar.side() + ", line "
                                        + Mortar.testLine);
                        // Empty the right magazine too.
                        mortar.setRack(1, ItemStack.f_41583_);
                        // The line is cleared, so the last check can only pass on a message set by
                        // the next fire and not on this one's leftover.
                        Mortar.testLine = null;
                    })
                    // Both are empty now; wait for the reload before trying again.
                    .m_177552_(() -> h.m_246336_(mortar.reload() == 0,
                            "Not loaded again: " + mortar.reload()))
                    .m_177562_(() -> {
                        // After the reload both magazines are empty. The fire must not add a shot,
                        // so the count stays at 1 and the no-shells line is shown.
                        mortar.fire(gunner);
                        h.m_246336_(Mortar.testShots == 1 && "zenrovel.mortar.no_shells"
                                        .equals(Mortar.testLine),
                                "Both empty: shots " + Mortar.testShots + ", line "
                                        + Mortar.testLine);
                        ZenroVelTests.leave(h, gunner);
                        ZenroVelTests.leave(h, loader);
                    })
                    .m_177543_();
        });
    }

    /**
     * The limit of 1600 ticks gives the crew time to walk over, crank, aim and land a shell.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_mortar_crewfire", m_177042_ = 1600)
    public static void toolsmithCrewFiresAtTheDensestGroup(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 7000L);
            SiegeTestKit.on198(h);
            // A short reload and fast shells, so a shot comes down inside the time limit.
            SZConfig.testMortarReload = 20;
            SZConfig.testShellSpeed = 0.8;
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 14, 2, 8, 8);
            // The mortar stands at (2, 3) facing 0 with eight shells in its left magazine, for the
            // crew to fire.
            Mortar mortar = FortTestKit.mortar(h, 2, 3, 0f);
            mortar.setRack(0, shells(8));
            // The villager that the later check expects to be the one loading, through
            // MortarCrews.loading.
            Villager smith = MercTestKit.walker(h, 4, 2,
                    VillagerProfession.f_35598_, 2);
            // A clump of five zombies and one lone zombie apart from it. The shell has to come
            // down on the clump.
            List<Zombie> clump = new ArrayList<>();
            // The four corners of a unit square around (3, 13) plus its centre, so the clump's
            // middle is exactly (3, 13).
            for (double[] at : new double[][]{{2.5, 12.5}, {3.5, 12.5}, {2.5, 13.5}, {3.5, 13.5},
                    {3.0, 13.0}}) {
                clump.add(SiegeTestKit.still(h, EntityType.f_20501_,
                        new Vec3(at[0], 2, at[1]), 200f));
            }
            // The lone zombie stands at (9.5, 6.5), about 9.2 blocks across the ground from the
            // clump's middle, far enough to tell the two targets apart.
            Zombie lone = SiegeTestKit.still(h, EntityType.f_20501_, new Vec3(9.5, 2, 6.5), 200f);
            // The clump's middle as an absolute level position (test origin plus (3, 2, 13)), so
            // it can be compared with MortarBlast.testLast, which is absolute.
            Vec3 middle = Vec3.m_82528_(h.m_177449_(BlockPos.f_121853_))
                    .m_82520_(3, 2, 13);

            // Waits until at least one crew shot and one burst have been counted. The failure
            // message lists the loader, target, errands and reload to show where the chain
            // stopped.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(Mortar.testCrewShots >= 1
                                    && MortarBlast.testBursts >= 1,
                            "The crew has not fired: crew shots " + Mortar.testCrewShots
                                    + ", loader " + mortar.loader() + ", crew target "
                                    + mortar.crewFoe() + ", errands " + MortarCrews.errands
                                    + ", reload " + mortar.reload()))
                    .m_177562_(() -> {
                        // The toolsmith must be the one loading, and nobody may be riding the
                        // mortar, so the shot is the crew's and not a seated player's.
                        h.m_246336_(MortarCrews.loading(smith) && !mortar.m_20160_(),
                                "Not the toolsmith's crank: loader " + mortar.loader());
                        Vec3 landed = MortarBlast.testLast;
                        // The nearest distance starts at the maximum. If nothing landed it stays
                        // there, and the check below fails on landed being null anyway.
                        double nearest = Double.MAX_VALUE;
                        for (Zombie z : clump) {
                            nearest = landed == null
                                    ? nearest : Math.min(nearest, flat(landed, z.m_20182_()));
                        }
                        // The landing must fall within 2.5 of the clump's middle and within 1.6 of
                        // some zombie. A landing at (3.0, 13.8), for example, is 0.8 from the
                        // middle and about 0.58 from the zombie at (3.5, 13.5).
                        h.m_246336_(landed != null && flat(landed, middle) <= 2.5
                                        && nearest <= 1.6,
                                "The shell came down " + (landed == null ? "nowhere"
                                        : flat(landed, middle) + " off the clump, " + nearest
                                        + " off its nearest") + " (aimed at "
                                        + Mortar.testCrewAim + ")");
                        // With a villager beside the clump, the crew turns to the lone zombie.
                        SiegeTestKit.still(h, EntityType.f_20492_,
                                new Vec3(3.0, 2, 11.5), 20f);
                        // The target is asked for directly, without waiting for another shot, so
                        // the check sees the choice right after the villager is added.
                        LivingEntity next = mortar.crewTarget(level);
                        h.m_246336_(next == lone,
                                "With a villager beside the clump the target is " + next);
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    /**
     * 2000 ticks, so the engineer has time to walk from patrol to the mortar and fire it.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_mortar_posted", m_177042_ = 2000)
    public static void postedEngineerFiresTheMortar(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            SiegeTestKit.on198(h);
            SZConfig.testMortarReload = 20;
            SZConfig.testShellSpeed = 0.8;
            ServerLevel level = h.m_177100_();
            level.m_8615_(37100L);
            ServerPlayer player = MercTestKit.owner(h, 14, 14, 8, 8);
            // The engineer is hired for this player with a bed at (13, 2), then parked on patrol
            // some way from the mortar.
            Mercenary merc = MercTestKit.hire(h, player, MercKind.ENGINEER,
                    MercTestKit.bed(h, 13, 2));
            // Parked on patrol away from the mortar.
            MercTestKit.place(h, merc, 8, 2, 4, MercMode.PATROL);
            Mortar mortar = FortTestKit.mortar(h, 3, 3, 0f);
            mortar.setRack(0, shells(6));

            // The click on the merc starts the pick, the click on the mortar posts him.
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // A click with an empty hand on the engineer has to start a pick for this player.
            merc.m_6096_(player, InteractionHand.MAIN_HAND);
            h.m_246336_(EngineerPosts.picking(player), "The click on him started no pick");
            // The next click, on the mortar, posts him there. The mortar's UUID becomes his engine
            // id, and the player must not be seated by this click.
            mortar.m_6096_(player, InteractionHand.MAIN_HAND);
            h.m_246336_(mortar.m_20148_().equals(merc.engineId()) && !player.m_20159_(),
                    "Not posted at the mortar by the clicks: post "
                            + merc.engineId() + ", seated " + player.m_20159_());

            Zombie foe = SiegeTestKit.still(h, EntityType.f_20501_,
                    new Vec3(3.5, 2, 12.5), 200f);
            // Sampled every tick: riding and cranking can be over before a later check sees them.
            boolean[] sat = {false};
            boolean[] cranked = {false};
            // Each flag is OR-ed every tick, so once riding or cranking is seen it stays recorded
            // even if it has ended by the time the steps look.
            h.m_177423_(() -> {
                sat[0] |= merc.m_20159_();
                cranked[0] |= mortar.crew() == merc.m_19879_();
            });
            // Waits for a crew shot. The failure message includes the engineer's offset from the
            // test origin, the reload and the crew's foe.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(Mortar.testCrewShots >= 1,
                            "The posted engineer's mortar has not fired: cranked " + cranked[0]
                                    + ", at " + merc.m_20183_().m_121996_(h.m_177449_(
                                    BlockPos.f_121853_)) + ", reload "
                                    + mortar.reload() + ", target " + mortar.crewFoe()))
                    .m_177562_(() -> {
                        // The engineer must have cranked and never have sat on the mortar.
                        h.m_246336_(cranked[0] && !sat[0],
                                "The engineer: cranked " + cranked[0] + ", sat " + sat[0]);
                        // Confirms the zombie placed as a foe still exists at the end, so the shot
                        // had something to aim at.
                        h.m_246336_(foe.m_6084_(), "(the foe is there)");
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_mortar_overwall", m_177042_ = 200)
    public static void aimOverAWallByLookHeight(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The tube's pivot over the floor at (8, 2).
            Vec3 pivot = FortTestKit.floor(h, 8, 2).m_82520_(0, 0.5625, 0);
            // The range is read off the look's pitch; past 45 degrees it reaches no farther.
            double r0 = Mortar.overWallRange(pivot, 0, 1.78f);
            double r22 = Mortar.overWallRange(pivot, 22.5, 1.78f);
            double r45 = Mortar.overWallRange(pivot, 45, 1.78f);
            double r60 = Mortar.overWallRange(pivot, 60, 1.78f);
            // The expected ranges rise in a straight line with pitch: 16 plus 32/45 per degree
            // gives 16 at 0, 32 at 22.5 and 48 at 45. At 60 the result must equal the 45-degree
            // range exactly, and the tolerance widens with range.
            h.m_246336_(Math.abs(r0 - 16.0) <= 1.0 && Math.abs(r22 - 32.0) <= 1.5
                            && Math.abs(r45 - 48.0) <= 2.0 && r60 == r45,
                    "The look's ranges: " + r0 + ", " + r22 + ", " + r45 + ", " + r60);
            // Fast shells for the solve that the seated mortar makes below.
            SZConfig.testShellSpeed = 0.8;
            // A stone wall four blocks ahead of the mortar.
            for (int x = 5; x <= 11; x++) {
                for (int y = 2; y <= 5; y++) {
                    level.m_46597_(h.m_177449_(new BlockPos(x, y, 6)), Blocks.f_50069_.m_49966_());
                }
            }
            // The gunner looks up 22.5 degrees first, then 60.
            ServerPlayer gunner = ZenroVelTests.realPlayer(h, 8, 1);
            // The mortar stands at the same (8, 2) whose pivot was measured above.
            Mortar mortar = FortTestKit.mortar(h, 8, 2, 0f);
            SiegeTestKit.seat(h, gunner, mortar);
            // A one-element array, so the per-tick hook picks up the switch to 60 degrees made by
            // the first step.
            float[] up = {22.5f};
            // The look is held every tick, the way a seated player holds it.
            h.m_177423_(() -> {
                // Yaw 0, and a negative pitch to look upward. The previous-tick rotations are set
                // to the same values, so the look is identical whichever of the two is read.
                gunner.m_146922_(0);
                gunner.m_146926_(-up[0]);
                gunner.f_19859_ = 0;
                gunner.f_19860_ = -up[0];
            });
            // The wanted range comes from the mortar's own pivot at shell speed 0.8, which is the
            // speed set for this test.
            double want = Mortar.overWallRange(mortar.pivot(), 22.5, 0.8);
            // The wall lies 3.5 along z from the mortar. A point counts as past it only if it is
            // more than wall + 1 = 4.5 beyond the mortar's z.
            double wall = 3.5;

            h.m_177425_().m_177546_(25, () -> {
                Vec3 eye = gunner.m_146892_();
                Vec3 look = Vec3.m_82498_(gunner.m_146909_(), gunner.m_146908_());
                // The look ray from the eyes, 64 blocks long, must hit the wall. The aim point
                // therefore cannot come from where the look lands and has to come from the pitch.
                h.m_246336_(BoltPath.clip(level, eye, eye.m_82549_(look.m_82490_(64)), false).block(),
                        "The gunner sees over the wall");
                // The aim point lies past the wall at the look's range, and the solve holds.
                Vec3 at = mortar.aimPoint();
                // The solve must exist and report ok for the point behind the wall.
                Mortar.Solution sol = mortar.solution();
                h.m_246336_(at != null && Math.abs(flat(at, mortar.pivot()) - want) <= 1.5
                                && at.f_82481_ - mortar.m_20189_() > wall + 1
                                && sol != null && sol.ok(),
                        "Over the wall: the point "
                                + (at == null ? "none" : flat(at, mortar.pivot()) + " off")
                                + " (want " + want + "), solve "
                                + (sol == null ? "none" : sol.status()));
                // The next step runs with the gunner looking up 60 degrees.
                up[0] = 60;
            }).m_177546_(25, () -> {
                // Looking steeper than 45 degrees aims no farther than 45 does.
                Vec3 at = mortar.aimPoint();
                // The 45-degree range is the cap that a 60-degree look must match.
                double far = Mortar.overWallRange(mortar.pivot(), 45, 0.8);
                h.m_246336_(at != null && Math.abs(flat(at, mortar.pivot()) - far) <= 1.5,
                        "Looking at the sky: " + (at == null ? "none"
                                : flat(at, mortar.pivot()) + " off") + " (want " + far + ")");
                ZenroVelTests.leave(h, gunner);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_mortar_lead", m_177042_ = 300)
    public static void leadUsesTheRealStep(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The zombie is walked toward a goal and its real step is measured from its
            // positions, since its delta movement reads less than the walk.
            Zombie zombie = MastersTestKit.idleZombie(h, 10.5, 2.5, 40f);
            // The goal lies at floor (10, 15), so the zombie walks toward larger z, which the last
            // check calls "up the map".
            Vec3 goal = FortTestKit.floor(h, 10, 15);
            // Only a pivot point is needed here. Mortar.led is called statically, and no mortar is
            // placed.
            Vec3 pivot = FortTestKit.floor(h, 2, 8).m_82520_(0, 0.5625, 0);
            double[] real = {0};
            Vec3[] last = new Vec3[1];

            // Each tick the move control is aimed at the goal again at speed 1.0, and the step is
            // measured as the horizontal distance between this tick's position and the last
            // tick's.
            h.m_177423_(() -> {
                zombie.m_21566_().m_6849_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1.0);
                Vec3 now = zombie.m_20182_();
                // On the first tick there is no earlier position, so only the current one is
                // stored.
                if (last[0] != null) real[0] = flat(now, last[0]);
                last[0] = now;
            });
            h.m_177425_().m_177546_(30, () -> {
                Vec3 step = BoltPath.velocity(zombie);
                double slow = zombie.m_20184_().m_165924_();
                // Three conditions: the zombie is really moving (over 0.05 a tick),
                // BoltPath.velocity is within 0.02 of the measured step, and that velocity is more
                // than 1.5 times the horizontal delta movement.
                h.m_246336_(real[0] > 0.05
                                && Math.abs(step.m_82553_() - real[0]) <= 0.02
                                && step.m_82553_() > slow * 1.5,
                        "The step: real " + real[0] + ", velocity " + step.m_82553_()
                                + ", delta movement " + slow);
                // The lead solve for the walking zombie from the pivot at shell speed 0.8.
                Mortar.Solution led = Mortar.led(level, pivot, zombie, 0.8);
                h.m_246336_(led.ok(), "No solve for the walking zombie: " + led.status());
                double lead = flat(led.point(), zombie.m_20182_());
                // The expected lead is the measured step times the flight ticks, capped at 6. For
                // example, 0.1 a tick over 40 ticks gives 4, while 0.2 over 40 gives 8, which is
                // capped to 6.
                double want = Math.min(6.0, real[0] * led.ticks());
                h.m_246336_(Math.abs(lead - want) <= 0.6,
                        "The lead " + lead + ", its real way in " + led.ticks()
                                + " ticks " + want);
                // And it is ahead, not at the feet: toward its goal, up the map.
                h.m_246336_(led.point().f_82481_ > zombie.m_20189_(),
                        "Not led ahead of it: " + led.point() + " for " + zombie.m_20182_());
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_mortar_link_base", m_177042_ = 400)
    public static void linkWithoutSensors(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // A base range of 8. In test coordinates the near mortar is 6 from the ballista and
            // the far one about 12.5 (11 across, 6 along), one on each side of 8.
            SculkLink.testBaseRange = 8.0;
            ServerLevel level = h.m_177100_();
            ServerPlayer rider = ZenroVelTests.realPlayer(h, 2, 4);
            NetheriteBallista ballista = SiegeTestKit.ballista(h,
                    ModEntities.NETHERITE_BALLISTA.get(), 2, 2, 2, 0f);
            SiegeTestKit.seat(h, rider, ballista);
            // The rider's scope is switched on before any signal is sent.
            ballista.scope(rider, true);
            Mortar near = FortTestKit.mortar(h, 2, 8, 0f);
            Mortar far = FortTestKit.mortar(h, 13, 8, 0f);
            Zombie zombie = SiegeTestKit.still(h, EntityType.f_20501_,
                    new Vec3(8.5, 2, 13.5), 60f);
            // Each tick the rider is turned to the zombie's mid-height, so the ballista stays on
            // it for every signal.
            h.m_177423_(() -> FortTestKit.look(rider, zombie.m_20182_()
                    .m_82520_(0, zombie.m_20206_() * 0.5, 0)));
            long[] sent = {0L};

            h.m_177425_().m_177546_(10, () -> {
                // With no sensor, only the mortar within the base range hears the ballista.
                h.m_246336_(SculkLink.count(level, ballista) == 1,
                        "The mortars that hear it with no sensor: "
                                + SculkLink.count(level, ballista));
                // The game time just before the signal, used to measure how long the mortars' mark
                // lasts.
                sent[0] = level.m_46467_();
                ballista.signal(rider);
                // Exactly one send: the near mortar is marked and the far one is not.
                h.m_246336_(SculkLink.testSent == 1 && near.linked() && !far.linked(),
                        "With no sensor: sent " + SculkLink.testSent + ", near "
                                + near.linked() + ", far " + far.linked());
                // The mark's end has to be the send tick plus huntersLinkMarkTicks, within one
                // tick.
                h.m_246336_(Math.abs(near.linkUntil() - sent[0]
                                - SZConfig.huntersLinkMarkTicks()) <= 1,
                        "The mortars' mark lasts "
                                + (near.linkUntil() - sent[0]) + " ticks");
                // Two sensors are placed, one near the ballista at (4, 2) and one near the far
                // mortar at (13, 10). After that the count must cover both mortars.
                FortTestKit.sensor(h, 4, 2, Direction.NORTH, 2);
                FortTestKit.sensor(h, 13, 10, Direction.NORTH, 2);
            }).m_177546_(25, () -> {
                // 25 ticks after the sensors went down, the ballista counts both mortars.
                h.m_246336_(SculkLink.count(level, ballista) == 2,
                        "With the sensors: " + SculkLink.count(level, ballista));
                ballista.signal(rider);
                // The second signal must be counted as the second send.
                h.m_246336_(SculkLink.testSent == 2, "No second mark sent");
            }).m_177552_(() -> h.m_246336_(far.linked(),
                            "The far mortar did not hear the sensors"))
                    .m_177562_(() -> {
                        // With the no-sensor option off, the base path adds nothing, so
                        // baseMortars must be empty while the sensors still give a count of one.
                        SZConfig.testLinkWithoutSensors = false;
                        h.m_246336_(SculkLink.count(level, ballista) == 1
                                        && SculkLink.baseMortars(level, ballista).isEmpty(),
                                "linkWithoutSensors off: "
                                        + SculkLink.count(level, ballista));
                        ZenroVelTests.leave(h, rider);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_mortar_link_life", m_177042_ = 400)
    public static void linkMarkLivesUntilDeath(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // The shipped default is checked before the test override replaces it.
            h.m_246336_(SZConfig.HUNTERS_LINK_MARK_SECONDS.getDefault() == 30,
                    "linkMarkSeconds' default: "
                            + SZConfig.HUNTERS_LINK_MARK_SECONDS.getDefault());
            // Three seconds, which is 60 ticks at 20 ticks a second, as the next steps expect.
            SZConfig.testLinkMarkSeconds = 3;
            ServerLevel level = h.m_177100_();
            ServerPlayer rider = ZenroVelTests.realPlayer(h, 2, 4);
            NetheriteBallista ballista = SiegeTestKit.ballista(h,
                    ModEntities.NETHERITE_BALLISTA.get(), 2, 2, 2, 0f);
            SiegeTestKit.seat(h, rider, ballista);
            ballista.scope(rider, true);
            Mortar mortar = FortTestKit.mortar(h, 3, 8, 0f);
            Zombie zombie = SiegeTestKit.still(h, EntityType.f_20501_,
                    new Vec3(8.5, 2, 13.5), 60f);
            h.m_177423_(() -> FortTestKit.look(rider, zombie.m_20182_()
                    .m_82520_(0, zombie.m_20206_() * 0.5, 0)));
            long[] sent = {0L};

            // The mark lasts three seconds (60 ticks) and ends early when its foe dies.
            h.m_177425_().m_177546_(5, () -> {
                // The mark is sent about 5 ticks in and should last to the sending tick plus 60.
                // The checks follow 50 ticks later (still alive) and 15 ticks after that, 65 ticks
                // in, when it must have ended.
                sent[0] = level.m_46467_();
                ballista.signal(rider);
                // The mark's end must be exactly 60 ticks after the send.
                h.m_246336_(mortar.linked()
                                && mortar.linkUntil() - sent[0] == 60,
                        "The mark: linked " + mortar.linked() + ", lasts "
                                + (mortar.linkUntil() - sent[0]));
                // The sight's glow on the foe lasts the sight mark's time.
                long glow = zombie.getPersistentData().m_128454_("SzMarkUntil") - sent[0];
                // The glow's end is read from the zombie's persistent data under SzMarkUntil.
                // Minus the send tick, it must match the sight mark's ticks within one.
                h.m_246336_(Math.abs(glow - SZConfig.huntersSightMarkTicks()) <= 1,
                        "The sight's glow lasts " + glow);
            }).m_177546_(50, () -> h.m_246336_(mortar.linked(),
                            "The mark ended while the foe lives, 2.5 s in"))
                    .m_177546_(15, () -> h.m_246336_(!mortar.linked(),
                            "The mark outlived its time"))
                    .m_177562_(() -> {
                        // A new signal marks it again, and the foe's death ends the mark.
                        ballista.signal(rider);
                        h.m_246336_(mortar.linked(), "No new mark");
                        // The zombie is killed while the new mark still has about 60 ticks to run.
                        zombie.m_6074_();
                    })
                    .m_177546_(2, () -> {
                        // Two ticks after the death the mark must be gone, although its time is
                        // far from over.
                        h.m_246336_(!mortar.linked(), "The mark outlived its foe");
                        ZenroVelTests.leave(h, rider);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_mortar_shell", m_177042_ = 400)
    public static void strongerShellsStunAndFirePatch(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The live config values must equal the new shell numbers: 24 damage, radius 4,
            // falloff 0.4 and a 10-tick stun.
            h.m_246336_(SZConfig.huntersMortarDamage() == 24.0f
                            && SZConfig.huntersMortarRadius() == 4.0
                            && Math.abs(SZConfig.huntersMortarFalloff() - 0.4) < 1e-9
                            && SZConfig.huntersMortarStunTicks() == 10,
                    "The shell's numbers: " + SZConfig.huntersMortarDamage() + " / "
                            + SZConfig.huntersMortarRadius() + ", falloff "
                            + SZConfig.huntersMortarFalloff() + ", stun "
                            + SZConfig.huntersMortarStunTicks());
            // The blast itself: zombies at its centre, 2 off and 4 off.
            Vec3 at = FortTestKit.floor(h, 4, 4);
            // Each zombie starts at 60 health, and they stand 0, 2 and 4 blocks from mid along x.
            Zombie mid = MastersTestKit.idleZombie(h, 4.5, 4.5, 60f);
            Zombie two = MastersTestKit.idleZombie(h, 6.5, 4.5, 60f);
            Zombie four = MastersTestKit.idleZombie(h, 8.5, 4.5, 60f);
            // Glass near the blast, which must not break.
            BlockPos glass = h.m_177449_(new BlockPos(4, 2, 6));
            level.m_46597_(glass, Blocks.f_50058_.m_49966_());
            // The shell is made but not placed in the level. It is only handed to MortarBlast.at
            // as the source of a blast at the floor point.
            MortarShell round = MortarShell
                    .shot(level, null, ShellKind.ROUND, at,
                            new Vec3(0, -1, 0), 0.1f, true);
            MortarBlast.at(level, at, round);
            // The damage each zombie took is its starting 60 minus its health now.
            float lostMid = 60 - mid.m_21223_();
            float lostTwo = 60 - two.m_21223_();
            float lostFour = 60 - four.m_21223_();
            // The expected damage fits a straight drop across the radius: 24 × (1 − 0.4 × d / 4)
            // gives 24 at d = 0, 19.2 at 2 and 14.4 at 4.
            h.m_246336_(Math.abs(lostMid - 24.0f) <= 0.5f && Math.abs(lostTwo - 19.2f) <= 0.5f
                            && Math.abs(lostFour - 14.4f) <= 0.5f,
                    "The blast took " + lostMid + ", " + lostTwo + ", " + lostFour
                            + " (want 24, 19.2, 14.4)");
            MobEffectInstance stun = mid.m_21124_(ModEffects.STUNNED.get());
            // One stun per zombie, three in all, and the centre zombie's stun lasts no longer than
            // 10 ticks.
            h.m_246336_(MortarBlast.testStuns == 3 && stun != null
                            && stun.m_19557_() <= 10,
                    "The stun: " + MortarBlast.testStuns + ", " + stun);
            // The blast breaks no blocks: the glass and the stone under the blast stand.
            h.m_246336_(level.m_8055_(glass).m_60713_(Blocks.f_50058_)
                            && level.m_8055_(BlockPos.m_274446_(at).m_7495_())
                            .m_60713_(Blocks.f_50069_),
                    "A block was broken");

            // The fire shell: a burning patch on the ground, and a foe in it burns.
            Vec3 fireAt = FortTestKit.floor(h, 12, 12);
            // The zombie at 13.5 stands inside the patch's expected spread. The one at 9.0 stands
            // outside it and serves to compare health.
            Zombie inPatch = MastersTestKit.idleZombie(h, 13.5, 12.5, 200f);
            Zombie outside = MastersTestKit.idleZombie(h, 9.0, 12.5, 200f);
            // The fire shell starts 1.5 above the floor and moves straight down. Unlike the round
            // shell, it is put into the level, so it flies and lands by itself.
            MortarShell fire = MortarShell
                    .shot(level, null, ShellKind.FIRE,
                            fireAt.m_82520_(0, 1.5, 0), new Vec3(0, -1, 0), 0.5f, true);
            level.m_7967_(fire);
            // One-element arrays, so the per-tick hook can record the burst tick and the hit count
            // at that moment for the later steps.
            int[] patchHurts = {0};
            long[] burst = {-1L};
            h.m_177423_(() -> {
                // The burst[0] < 0 test makes only the first spent tick count, so the starting hit
                // count is not overwritten later.
                if (burst[0] < 0 && fire.spent()) {
                    // Note the tick the shell bursts and the patch's hit count at that point.
                    burst[0] = level.m_46467_();
                    patchHurts[0] = MortarBlast.testPatchHurts;
                }
            });
            // Waits for the burst. 80 ticks later the patch must still be alive, have struck at
            // least 7 times since the burst, and have set the zombie inside it on fire.
            h.m_177425_().m_177552_(() -> h.m_246336_(burst[0] >= 0,
                            "The fire shell has not come down"))
                    .m_177546_(80, () -> {
                        h.m_246336_(fire.m_6084_() && MortarBlast.testPatchHurts
                                        - patchHurts[0] >= 7,
                                "The patch: alive " + fire.m_6084_() + ", its blows "
                                        + (MortarBlast.testPatchHurts - patchHurts[0]));
                        h.m_246336_(inPatch.m_6060_(),
                                "The zombie in the patch does not burn");
                    })
                    .m_177546_(30, () -> {
                        // The patch is gone after its 5 s and left no fire blocks.
                        h.m_246336_(!fire.m_6084_(), "The patch burns past its 5 s");
                        // The zombie outside lost less than 24, and the one in the patch has less
                        // health than the one outside.
                        h.m_246336_(outside.m_21223_() > 200 - 24
                                        && inPatch.m_21223_() < outside.m_21223_(),
                                "In the patch " + inPatch.m_21223_() + ", out of it "
                                        + outside.m_21223_());
                        // A 9 by 5 by 9 box around the landing spot (one block below to three
                        // above) is scanned, and none of it may be a fire block.
                        BlockPos c = BlockPos.m_274446_(fireAt);
                        for (BlockPos p : BlockPos
                                .m_121940_(c.m_7918_(-4, -1, -4), c.m_7918_(4, 3, 4))) {
                            h.m_277053_(level.m_8055_(p).m_60713_(Blocks.f_50083_),
                                    "A fire block at " + p);
                        }
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_mortar_config", m_177042_ = 100)
    public static void configMigratesTheMortarOnce(GameTestHelper h) {
        // No load wait is needed: this test only reads config and works on temporary files.
        setup(h);
        // The defaults and the running server's config carry the new numbers.
        h.m_246336_(SZConfig.HUNTERS_MORTAR_DAMAGE.getDefault() == 24.0
                        && SZConfig.HUNTERS_MORTAR_RADIUS.getDefault() == 4.0,
                "The 1.9.9.4 version and defaults: 11, "
                        + SZConfig.HUNTERS_MORTAR_DAMAGE.getDefault() + " / "
                        + SZConfig.HUNTERS_MORTAR_RADIUS.getDefault());
        // The running server has to be on version 11 with the new damage and radius.
        h.m_246336_(SZConfig.CONFIG_VERSION.get() == 11
                        && SZConfig.HUNTERS_MORTAR_DAMAGE.get() == 24.0
                        && SZConfig.HUNTERS_MORTAR_RADIUS.get() == 4.0,
                "The server's config: version " + SZConfig.CONFIG_VERSION.get() + ", "
                        + SZConfig.HUNTERS_MORTAR_DAMAGE.get() + " / "
                        + SZConfig.HUNTERS_MORTAR_RADIUS.get());

        // It starts as null, so the finally block deletes only when the temp directory was really
        // created.
        Path dir = null;
        try {
            dir = Files.createTempDirectory("sz-config-1994");
            // A version-10 file holding the shipped values 15 and 3.
            String shipped = "[hunters]\n\tmortarDamage = 15.0\n\tmortarRadius = 3.0\n"
                    + "[internal]\n\tconfigVersion = 10\n";
            CommentedFileConfig v10 =
                    SecretTestKit.cfgFile(dir.resolve("v10.toml"), shipped);
            // From version 10, both shipped values move and the file becomes version 11.
            List<String> changed = new ArrayList<>();
            // The migration returns the version it started from and adds a "key value" entry to
            // changed for each value it moved.
            int from = SZConfig.migrate(v10, changed);
            h.m_246336_(from == 10 && SecretTestKit.number(v10, "hunters.mortarDamage") == 24.0
                            && SecretTestKit.number(v10, "hunters.mortarRadius") == 4.0
                            && SecretTestKit.number(v10, "internal.configVersion") == 11.0
                            && changed.contains("hunters.mortarDamage 24.0")
                            && changed.contains("hunters.mortarRadius 4.0"),
                    "1.9.9.3's file: from " + from + ", "
                            + SecretTestKit.number(v10, "hunters.mortarDamage") + " / "
                            + SecretTestKit.number(v10, "hunters.mortarRadius")
                            + ", changed " + changed);
            // -1: the file is already at version 11, so nothing runs again.
            h.m_246336_(SZConfig.migrate(v10) == -1
                            && SecretTestKit.number(v10, "hunters.mortarDamage") == 24.0,
                    "The migration ran twice");

            // A value an admin sets after the update is kept.
            v10.set("hunters.mortarDamage", 15.0);
            // After the update, an admin's 15 is left alone: the file is already at 11, so the
            // migration returns -1 and leaves the value.
            h.m_246336_(SZConfig.migrate(v10) == -1
                            && SecretTestKit.number(v10, "hunters.mortarDamage") == 15.0,
                    "The admin's 15 after the update was changed");
            // Each file is closed once its checks are done.
            v10.close();

            // Values an admin changed from the shipped ones are kept; only the version moves.
            String mine = "[hunters]\n\tmortarDamage = 20.0\n\tmortarRadius = 3.5\n"
                    + "[internal]\n\tconfigVersion = 10\n";
            CommentedFileConfig own =
                    SecretTestKit.cfgFile(dir.resolve("own.toml"), mine);
            // Values that differ from the shipped 15 and 3 are kept, yet the file still counts as
            // migrated from 10 and moves to version 11.
            h.m_246336_(SZConfig.migrate(own) == 10
                            && SecretTestKit.number(own, "hunters.mortarDamage") == 20.0
                            && SecretTestKit.number(own, "hunters.mortarRadius") == 3.5
                            && SecretTestKit.number(own, "internal.configVersion") == 11.0,
                    "The admin's 20 / 3.5: "
                            + SecretTestKit.number(own, "hunters.mortarDamage") + " / "
                            + SecretTestKit.number(own, "hunters.mortarRadius"));
            own.close();

            // A file missing a key is left alone and reports -2.
            CommentedFileConfig torn =
                    SecretTestKit.cfgFile(dir.resolve("torn.toml"), shipped);
            // Taking out one of the two keys the migration needs.
            torn.remove("hunters.mortarRadius");
            // A file missing a key returns -2 and is left untouched: still version 10, damage
            // still 15.
            h.m_246336_(SZConfig.migrate(torn) == -2
                            && SecretTestKit.number(torn, "internal.configVersion") == 10.0
                            && SecretTestKit.number(torn, "hunters.mortarDamage") == 15.0,
                    "A file without hunters.mortarRadius was migrated");
            torn.close();
        } catch (IOException e) {
            // Rethrown unchecked, so an IO failure fails the test instead of being lost.
            throw new UncheckedIOException(e);
        } finally {
            if (dir != null) {
                // Reverse order puts every child path before its parent, so files are deleted
                // before their directory. Failed deletes and walk errors are ignored.
                try (Stream<Path> walk = Files.walk(dir)) {
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (IOException ignored) {
                }
            }
        }
        // Succeeds only if every assertion above has passed.
        h.m_177412_();
    }
}
