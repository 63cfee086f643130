/*
 * Five game tests drive lawnmowers in an arena with the ride-jump option on or off and check hops,
 * step climbing, mowing, unmanned runs and hop packets. Each test calls setup, then does its work
 * inside ZenroVelTests.whenLoaded: it lays blocks with stone, places mowers through
 * FortTestKit.mower, mounts real players through rider a few ticks later, and steers each tick
 * with driveStep. A later scheduled callback checks the results and releases the players. The
 * tests set and read static state (SZConfig.testMowerRideJump, Lawnmower.jumpInput, and the
 * testKills, testHops and testLastRun counters), so the order of setting and checking it inside
 * each test matters.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.hunter.Lawnmower;
import com.zenrovel.network.ModNetwork;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Jumping while driving a ridden mower: with testMowerRideJump on the
 * mower hops, still mows and gets up a one-block step; unmanned runs
 * never hop, and hop packets only count from the rider of a hopping
 * mower.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MowerJumpTests {

    /**
     * Template name passed to the annotation of all five tests, so they share one arena layout.
     */
    private static final String ARENA = "arena";

    /**
     * Every test calls this first, before whenLoaded, so the shared ZenroVelTests preparation runs
     * ahead of any mower code.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /**
     * Fills an inclusive box of positions, each passed through the helper's m_177449_ first; for
     * example (6, 10, 2, 2, 2, 4) sets 5 × 1 × 3 = 15 blocks.
     */
    private static void stone(GameTestHelper h, int x0, int x1, int y0, int y1, int z0, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    h.m_177100_().m_46597_(h.m_177449_(new BlockPos(x, y, z)), Blocks.f_50069_.m_49966_());
    }

    /** Mounts a player through the mower's interaction, as a right-click
     *  does, and fails the test if the player is not riding it. */
    private static ServerPlayer rider(GameTestHelper h, Lawnmower mower, int x, int z) {
        // The player is made at x, z beside the mower and mounted by calling the mower's own
        // m_6096_ with the main hand, not by forcing a vehicle.
        ServerPlayer player = ZenroVelTests.realPlayer(h, x, z);
        // All three must hold together: the interaction result, the player's vehicle being this
        // mower, and the RIDDEN state; the message shows the vehicle and state for diagnosis.
        h.m_246336_(mower.m_6096_(player, InteractionHand.MAIN_HAND).m_19077_()
                        && player.m_20202_() == mower
                        && mower.state() == Lawnmower.State.RIDDEN,
                "Not riding: " + player.m_20202_() + ", " + mower.state());
        return player;
    }

    /** A ridden mower hops once from the ground, peaking between 1.15
     *  and 1.35 blocks up, does not hop again in the air, and comes back
     *  down to the floor. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_jump_hop", m_177042_ = 120)
    public static void riddenMowerHopsOnJump(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            SZConfig.testMowerRideJump = true;
            Lawnmower mower = FortTestKit.mower(h, 6, 2, 8, Direction.EAST, null);
            // Reference height of y = 2 in arena coordinates; every height check in this test is
            // the mower's y minus this value.
            double floor = h.m_177449_(new BlockPos(0, 2, 0)).m_123342_();
            // One-element arrays let the tick lambdas update values, since Java lambdas can
            // capture only effectively final locals.
            ServerPlayer[] player = {null};
            int[] tick = {0};
            double[] peak = {0.0};
            boolean[] hopped = {false};
            boolean[] airHop = {false};
            boolean[] landed = {false};
            // The mower stands at x = 6 and the player is made one block west at x = 5 before
            // mounting.
            h.m_177306_(4L, () -> player[0] = rider(h, mower, 5, 8));
            h.m_177423_(() -> {
                // Nothing counts until the mount has happened and while the mower stays RIDDEN, so
                // tick 1 is the first ridden tick.
                if (player[0] == null || mower.state() != Lawnmower.State.RIDDEN) return;
                int t = ++tick[0];
                // Jump on the ground at tick 4, then again mid-hop at tick 8.
                boolean jump = t == 4 || t == 8;
                // Zero forward and side input keeps the mower in place, so any height change comes
                // from the hop; the return value reports whether a hop began.
                boolean hop = mower.driveStep(0.0f, 0.0f, jump);
                if (t == 4) hopped[0] = hop;
                else if (t == 8) airHop[0] = hop;
                // The peak is the highest offset above the floor seen on any ridden tick.
                peak[0] = Math.max(peak[0], mower.m_20186_() - floor);
                // Landing is only recorded after tick 6, so the mower standing on the ground
                // before its hop at tick 4 does not count as landing.
                if (t > 6 && mower.m_20096_()) landed[0] = true;
            });
            h.m_177306_(40L, () -> {
                h.m_246336_(mower.jumps() && hopped[0],
                        "No hop on the ground: jumps " + mower.jumps() + ", hopped " + hopped[0]);
                h.m_246336_(!airHop[0], "It hopped again in the air");
                // A peak of at least 1.15 is more than one block up.
                h.m_246336_(peak[0] >= 1.15 && peak[0] <= 1.35,
                        "The hop's peak " + String.format("%.3f", peak[0]));
                // The mower must have landed and end within 0.01 of the floor height.
                h.m_246336_(landed[0] && Math.abs(mower.m_20186_() - floor) < 0.01,
                        "Not back on the floor: " + String.format("%.3f", mower.m_20186_() - floor));
                ZenroVelTests.leave(h, player[0]);
                h.m_177412_();
            });
        });
    }

    /** A ridden mower drives up a one-block step within 20 ticks, and a
     *  two-block wall still stops another one. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_jump_step", m_177042_ = 120)
    public static void riddenMowerDrivesUpAStep(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            SZConfig.testMowerRideJump = true;
            // A one-block step ahead of the first mower, a two-block wall
            // ahead of the second.
            stone(h, 6, 10, 2, 2, 2, 4);
            // A wall two blocks high (y 2 to 3) and one block thick at x = 6 across the second
            // mower's lane at z = 10.
            stone(h, 6, 6, 2, 3, 9, 11);
            // This mower's lane z = 3 lies inside the one-block step laid at z 2 to 4, which
            // starts at x = 6.
            Lawnmower up = FortTestKit.mower(h, 2, 2, 3, Direction.EAST, null);
            Lawnmower wall = FortTestKit.mower(h, 2, 2, 10, Direction.EAST, null);
            double floor = h.m_177449_(new BlockPos(0, 2, 0)).m_123342_();
            // The x of column 6, where both the step and the wall begin; the position checks below
            // are measured against it.
            double stepX = h.m_177449_(new BlockPos(6, 2, 0)).m_123341_();
            ServerPlayer[] riders = {null, null};
            int[] tick = {0};
            // Stays -1 until the tick on which the first mower is seen on top of the step.
            int[] onTop = {-1};
            h.m_177306_(4L, () -> {
                riders[0] = rider(h, up, 1, 3);
                riders[1] = rider(h, wall, 1, 10);
                // Riding with the option on gives a full-block step height.
                h.m_246336_(up.m_274421_() == 1.0f,
                        "The ride's step: " + up.m_274421_());
            });
            h.m_177423_(() -> {
                if (riders[0] == null) return;
                int t = ++tick[0];
                // Driving stops after 30 ticks so both mowers have settled before the checks at
                // tick 40.
                if (t > 30) return;
                // Each mower is driven at full forward input only while still ridden, with no
                // jump, so the climb must come from step height alone.
                if (up.state() == Lawnmower.State.RIDDEN) up.driveStep(1.0f, 0.0f, false);
                if (wall.state() == Lawnmower.State.RIDDEN) wall.driveStep(1.0f, 0.0f, false);
                // On top means at least 0.99 above the floor and more than half a block past the
                // step's start.
                if (onTop[0] < 0 && up.m_20186_() - floor > 0.99 && up.m_20185_() > stepX + 0.5)
                    onTop[0] = t;
            });
            h.m_177306_(40L, () -> {
                // A value of 1 to 20 means the climb happened within 20 ridden ticks; -1 fails.
                h.m_246336_(onTop[0] > 0 && onTop[0] <= 20,
                        "Not up the step in 20 ticks: " + onTop[0]
                                + ", at " + HordeTestKit.at(h, up) + " "
                                + String.format("%.2f", up.m_20186_() - floor));
                // The wall mower must stay more than 0.45 short of column 6 and at floor height.
                h.m_246336_(wall.m_20185_() < stepX - 0.45
                                && Math.abs(wall.m_20186_() - floor) < 0.01,
                        "The 2-block wall did not stop it: " + HordeTestKit.at(h, wall)
                                + " " + String.format("%.2f", wall.m_20186_() - floor));
                ZenroVelTests.leave(h, riders[0]);
                ZenroVelTests.leave(h, riders[1]);
                h.m_177412_();
            });
        });
    }

    /** A ridden mower that hops onto a step still mows the zombie
     *  standing on it. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_jump_mow", m_177042_ = 120)
    public static void hopStillMows(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            SZConfig.testMowerRideJump = true;
            // A one-block step from x = 6 to 11 across the mower's lane at z = 6.
            stone(h, 6, 11, 2, 2, 5, 7);
            // The zombie is placed at y = 3.0, one block up, in the second column of the step at x
            // = 7.5.
            Zombie zombie = SiegeTestKit.still(h, EntityType.f_20501_, new Vec3(7.5, 3.0, 6.5), 20f);
            Lawnmower mower = FortTestKit.mower(h, 2, 2, 6, Direction.EAST, null);
            double stepX = h.m_177449_(new BlockPos(6, 2, 0)).m_123341_();
            ServerPlayer[] player = {null};
            boolean[] hopped = {false};
            h.m_177306_(4L, () -> player[0] = rider(h, mower, 1, 6));
            h.m_177423_(() -> {
                // Driving stops once the zombie is dead, as well as before the mount or when the
                // mower is no longer ridden.
                if (player[0] == null || mower.state() != Lawnmower.State.RIDDEN || !zombie.m_6084_()) return;
                // Jump once, shortly before reaching the step.
                boolean jump = !hopped[0] && mower.m_20185_() > stepX - 1.7;
                // Jump input turns on once the mower is within 1.7 of the step; after driveStep
                // reports a hop, hopped turns it off, so only one hop is requested.
                if (mower.driveStep(1.0f, 0.0f, jump))
                    hopped[0] = true;
            });
            h.m_177306_(50L, () -> {
                h.m_246336_(hopped[0], "It never hopped");
                // The kill has to come from mowing: the zombie is dead, carries the SzMowed flag,
                // and exactly one kill is counted.
                h.m_246336_(!zombie.m_6084_()
                                && zombie.getPersistentData().m_128471_("SzMowed")
                                && Lawnmower.testKills == 1,
                        "The zombie on the step: alive " + zombie.m_6084_()
                                + ", mowed " + Lawnmower.testKills
                                + ", the mower at " + HordeTestKit.at(h, mower));
                ZenroVelTests.leave(h, player[0]);
                h.m_177412_();
            });
        });
    }

    /** An unmanned run ignores the jump input even when it is held every
     *  tick: it never rises, keeps a 0.6 step height and stops at the
     *  step after three blocks. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_jump_run", m_177042_ = 120)
    public static void unmannedRunIsUnchanged(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            SZConfig.testMowerRideJump = true;
            // The jump supplier is static, so it is saved here and put back at the end to keep it
            // from leaking into other tests.
            BooleanSupplier was = Lawnmower.jumpInput;
            // Reports jump held on every tick of the run.
            Lawnmower.jumpInput = () -> true;
            // A one-block step from x = 6 across the mower's lane at z = 8, with the mower
            // starting at x = 2.
            stone(h, 6, 9, 2, 2, 7, 9);
            Lawnmower mower = FortTestKit.mower(h, 2, 2, 8, Direction.EAST, null);
            double floor = h.m_177449_(new BlockPos(0, 2, 0)).m_123342_();
            double[] top = {0};
            float[] step = {-1};
            // The run is started directly at tick 3 with no rider.
            h.m_177306_(3L, mower::start);
            h.m_177423_(() -> {
                // Height and step height are only sampled while the state is RUNNING; step keeps
                // the last sampled value.
                if (mower.state() == Lawnmower.State.RUNNING) {
                    top[0] = Math.max(top[0], mower.m_20186_() - floor);
                    step[0] = mower.m_274421_();
                }
            });
            h.m_177306_(50L, () -> {
                // Restored before the checks, so a failing check does not leave the always-true
                // supplier in place.
                Lawnmower.jumpInput = was;
                // The run counts as over if the state is BROKEN or the mower's m_213877_ check
                // holds.
                h.m_246336_(mower.state() == Lawnmower.State.BROKEN || mower.m_213877_(),
                        "The run goes on: " + mower.state());
                // A count of 3 means the run ended at the step.
                h.m_246336_(Lawnmower.testLastRun == 3, "It stopped after "
                        + Lawnmower.testLastRun + " blocks, not at the step");
                // The step height is compared exactly to 0.6f, the value the packet test expects
                // with the option off.
                h.m_246336_(top[0] < 0.01 && step[0] == 0.6f,
                        "The run went up: " + String.format("%.2f", top[0])
                                + ", step " + step[0]);
                h.m_177412_();
            });
        });
    }

    /** Hop packets count only from the rider of a hopping mower, not
     *  twice at once, and never move the mower themselves. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_jump_packet", m_177042_ = 100)
    public static void hopPacketChecksItsRider(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            Lawnmower hops = FortTestKit.mower(h, 3, 2, 3, Direction.EAST, null);
            Lawnmower plain = FortTestKit.mower(h, 3, 2, 10, Direction.EAST, null);
            ServerPlayer[] p = {null, null, null};
            Vec3[] at = {null};
            h.m_177306_(4L, () -> {
                // The option is read when the mower is mounted, so it is switched on before the
                // first mount and off before the second; the checks below show that jumps() and
                // step height differ between the two mowers.
                SZConfig.testMowerRideJump = true;
                p[0] = rider(h, hops, 2, 3);
                // The second mower is mounted with the option off.
                SZConfig.testMowerRideJump = false;
                p[1] = rider(h, plain, 2, 10);
                // A third player standing at x = 8, z = 6 who rides nothing, used as the sender of
                // a packet from a non-rider.
                p[2] = ZenroVelTests.realPlayer(h, 8, 6);
                // Step height is 1.0 with the option on, 0.6 with it off.
                h.m_246336_(hops.jumps() && hops.m_274421_() == 1.0f,
                        "The hopping ride: jumps " + hops.jumps() + ", step " + hops.m_274421_());
                h.m_246336_(!plain.jumps() && plain.m_274421_() == 0.6f,
                        "The 1.9.9.3 ride: jumps " + plain.jumps() + ", step " + plain.m_274421_());
                // Position before any packet, so the checks can show that packets never move the
                // mower.
                at[0] = hops.m_20182_();
                // Byte 7 sent through BallistaPacket.act by the non-rider; testHops must stay 0.
                ModNetwork.BallistaPacket.act(p[2], (byte) 7);
                h.m_246336_(Lawnmower.testHops == 0, "A hop from a player who rides nothing: " + Lawnmower.testHops);
                // From the rider of the mower mounted with the option off: still 0.
                ModNetwork.BallistaPacket.act(p[1], (byte) 7);
                h.m_246336_(Lawnmower.testHops == 0, "A hop with mowerRideJump off: " + Lawnmower.testHops);
                // driveStep with jump held must also report no hop for that mower.
                h.m_246336_(!plain.driveStep(0f, 0f, true), "The 1.9.9.3 ride hopped");
                ModNetwork.BallistaPacket.act(p[0], (byte) 7);
                h.m_246336_(Lawnmower.testHops == 1, "Its rider's hop not heard: " + Lawnmower.testHops);
                // A second packet in the same tick from the same rider must not raise the count
                // past 1.
                ModNetwork.BallistaPacket.act(p[0], (byte) 7);
                h.m_246336_(Lawnmower.testHops == 1, "A second hop at once: " + Lawnmower.testHops);
                h.m_246336_(hops.m_20182_().equals(at[0]),
                        "The packet moved it: " + at[0] + " -> " + hops.m_20182_());
            });
            // By tick 20 a fresh packet from the same rider counts again, raising testHops to 2.
            h.m_177306_(20L, () -> {
                ModNetwork.BallistaPacket.act(p[0], (byte) 7);
                h.m_246336_(Lawnmower.testHops == 2, "The next hop not heard: " + Lawnmower.testHops);
                h.m_246336_(hops.m_20182_().equals(at[0]),
                        "The packet moved it: " + at[0] + " -> " + hops.m_20182_());
                // All three players are released, including the one who never rode.
                for (ServerPlayer player : p) ZenroVelTests.leave(h, player);
                h.m_177412_();
            });
        });
    }
}
