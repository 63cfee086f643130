/*
 * Game tests for heavy ballista bolts and the mutant's grab, each built in the shared arena
 * template and run once the area is loaded. The stone and bolt helpers work in test-relative
 * coordinates and turn them into world positions; solid checks the block containing a world point.
 * The bolt tests check how stuck bolts settle and what launch a bolt reports. The grab tests first
 * switch the mutant to grab only, then watch the player on every tick and check counters that
 * MutantGrabGoal keeps in static fields.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.goal.MutantGrabGoal;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.BoltKind;
import com.zenrovel.warrior.CaptainRage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Checks for stuck ballista bolts, bolt launch syncing and the mutant's grab.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class SiegeFixTests {

    private static final String ARENA = "arena";

    /**
     * Fills the inclusive box x0..x1, y0..y1, z0..z1 with stone, turning each relative position
     * into a world one. For example, (2,13,2,5,13,13) places 12 by 4 by 1, which is 48 blocks.
     */
    private static void stone(GameTestHelper h, int x0, int x1, int y0, int y1, int z0, int z1) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
            h.m_177100_().m_46597_(h.m_177449_(new BlockPos(x, y, z)), Blocks.f_50069_.m_49966_());
    }

    private static BallistaBolt bolt(GameTestHelper h, Vec3 from, Vec3 dir, float speed) {
        // The start point is made absolute and the direction is normalized, so only speed sets how
        // fast the bolt leaves. The shooter argument is passed as null.
        BallistaBolt b = BallistaBolt.shot(h.m_177100_(), null, BoltKind.HEAVY, h.m_177227_(from),
                dir.m_82541_(), speed, 1f);
        h.m_177100_().m_7967_(b);
        return b;
    }

    private static boolean solid(ServerLevel level, Vec3 at) {
        // The world point is floored to the block that contains it.
        BlockPos c = BlockPos.m_274446_(at);
        return level.m_8055_(c).m_60804_(level, c);
    }

    // ---------- Bolts stuck in the floor, a wall and the ceiling ----------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_fix_bolt", m_177042_ = 200)
    public static void stuckBoltSitsStillAndIsLitFromOutside(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // A wall across the far end and a low ceiling over one side.
            stone(h, 2, 13, 2, 5, 13, 13);
            // This ceiling sits at y=5 over x 1..6 and z 2..12, so the ceiling bolt starting at
            // x=3.5, y=2.5 and rising 0.45 per block forward hits its underside.
            stone(h, 1, 6, 5, 5, 2, 12);
            ServerLevel level = h.m_177100_();

            // One bolt each into the floor, the wall and the ceiling.
            BallistaBolt floor = bolt(h, new Vec3(1.5 + 10, 4, 2.5), new Vec3(0, -0.3, 1), 3.5f);
            BallistaBolt wall = bolt(h, new Vec3(9, 3.5, 4.5), new Vec3(0, 0, 1), 3.5f);
            BallistaBolt ceiling = bolt(h, new Vec3(3.5, 2.5, 2.5), new Vec3(0, 0.45, 1), 3.5f);
            // The three arrays that follow are parallel and indexed by i, so names[i], at[i] and
            // turn[i] belong to all[i].
            BallistaBolt[] all = {floor, wall, ceiling};
            String[] names = {"floor", "wall", "ceiling"};
            Vec3[] at = new Vec3[3];
            // Holds the yaw and pitch of each bolt, taken at the moment all three are stuck.
            float[][] turn = new float[3][];

            // The sequence keeps retrying until every bolt is alive, stuck on the server and has
            // its stuck state synced. The message in brackets only explains why it is still
            // waiting.
            h.m_177425_().m_177552_(() -> {
                for (int i = 0; i < all.length; i++)
                    h.m_246336_(all[i].m_6084_() && all[i].stuck() && all[i].stuckSynced(),
                            "(the " + names[i] + " bolt not stuck yet)");
            }).m_177562_(() -> {
                for (int i = 0; i < all.length; i++) {
                    at[i] = all[i].m_20182_();
                    turn[i] = new float[]{all[i].m_146908_(), all[i].m_146909_()};
                }
            }).m_177544_(40).m_177562_(() -> {
                for (int i = 0; i < all.length; i++) {
                    BallistaBolt b = all[i];
                    h.m_246336_(b.m_6084_() && b.stuck() && b.stuckSynced(),
                            "The " + names[i] + " bolt is not stuck any more");
                    // Position and rotation are compared exactly, so any change at all fails, even
                    // a small rounding step.
                    h.m_246336_(b.m_20182_().equals(at[i])
                                    && b.m_146908_() == turn[i][0] && b.m_146909_() == turn[i][1],
                            "The " + names[i] + " bolt moved: " + at[i] + " -> " + b.m_20182_());

                    // The light point out along the shaft must not be inside a block.
                    Vec3 lit = BallistaBolt.shaftPoint(b.m_20182_(), b.m_146908_(), b.m_146909_(),
                            BallistaBolt.LIGHT_BACK[0]);
                    // Only the first LIGHT_BACK offset is tested.
                    h.m_246336_(!solid(level, lit),
                            "The " + names[i] + " bolt's light is read inside a block at " + lit);
                }
                // The ceiling bolt's eye position is in the ceiling, while the bolt stays below it.
                h.m_246336_(solid(level, ceiling.m_146892_()),
                        "The ceiling bolt's vanilla probe is not in the ceiling: "
                                + ceiling.m_146892_());
                // The ceiling's underside is the relative height 5 made absolute. The bolt's own y
                // must stay below it even though its eye point is in the block.
                h.m_246336_(ceiling.m_20186_() < h.m_177227_(new Vec3(0, 5, 0)).f_82480_,
                        "The ceiling bolt went into the ceiling");
                // The bolts are removed so they do not outlast the test.
                for (BallistaBolt b : all) b.m_146870_();
            }).m_177543_();
        });
    }

    // ---------- The fast bolt's launch ----------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_fix_launch", m_177042_ = 100)
    public static void fastBoltGivesItsExactLaunchAndRoundingKeepsStill(GameTestHelper h) {
        ZenroVelTests.setup(h);

        // These pure checks run before the world loads. -190 and 168.75 are 1.25 apart modulo 360,
        // and 30 and 28.6 are 1.4 apart; both pairs must count as the same turn. 10 and 12, which
        // are 2 apart, must not.
        h.m_246336_(BallistaBolt.sameTurn(-190, 168.75f) && BallistaBolt.sameTurn(30, 28.6f)
                        && !BallistaBolt.sameTurn(10, 12),
                "The turn rule is wrong");
        // A shorter vector pointing the same way counts as clamped. An identical vector does not,
        // and neither does an opposite one such as -5 against 3.9.
        h.m_246336_(BallistaBolt.clampedOf(new Vec3(5, -0.2, 0), new Vec3(3.9, -0.2, 0))
                        && !BallistaBolt.clampedOf(new Vec3(3, 0, 0), new Vec3(3, 0, 0))
                        && !BallistaBolt.clampedOf(new Vec3(-5, 0, 0), new Vec3(3.9, 0, 0)),
                "The clamp rule is wrong");

        ZenroVelTests.whenLoaded(h, () -> {
            // The wall at z=14 stands ahead of both bolts so they have something to stop against.
            stone(h, 2, 13, 2, 5, 14, 14);
            BallistaBolt fast = bolt(h, new Vec3(8.5, 3.5, 2.5), new Vec3(0, 0, 1), 5f);
            BallistaBolt plain = bolt(h, new Vec3(6.5, 3.5, 2.5), new Vec3(0, 0, 1), 3.5f);

            // Straight after spawning, the speed-5 bolt must report a launch within 1.0E-3 of
            // (0,0,5). The speed-3.5 bolt must report a zero vector.
            h.m_246336_(fast.launch().m_82554_(new Vec3(0, 0, 5)) < 1.0E-3,
                    "The netherite bolt's launch is not its exact speed: " + fast.launch());
            h.m_246336_(plain.launch().m_82556_() == 0,
                    "An ordinary bolt sends a launch it does not need: " + plain.launch());

            // Three ticks later the fast bolt's launch must be zero again.
            h.m_177425_().m_177544_(3).m_177562_(() -> {
                h.m_246336_(fast.launch().m_82556_() == 0,
                        "The launch is still sent while it flies: " + fast.launch());
                fast.m_146870_();
                plain.m_146870_();
            }).m_177543_();
        });
    }

    // ---------- The mutant's grab ----------

    private static void grabOnly(GameTestHelper h) {
        ZenroVelTests.setup(h);
        // The two static switches that follow make the mutant act for the test and leave GRAB as
        // its only special act.
        SZConfig.testMutant = true;
        MutantZombie.testSpecials = EnumSet.of(MutantZombie.Act.GRAB);
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_fix_grab", m_177042_ = 400)
    public static void grabHoldsThePlayerAtTheHand(GameTestHelper h) {
        grabOnly(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // The mutant stands at 7,7 and the player about 1.5 blocks from it along z, close
            // enough to be grabbed.
            MutantZombie m = HordeTestKit.mutant(h, 7, 7, true);
            ServerPlayer p = HordeTestKit.player(h, new Vec3(7.5, 2, 5.5), true);
            p.m_6853_(true);
            HordeTestKit.hunt(h, m, p);

            List<Vec3> path = new ArrayList<>();
            // The two flags stick once set: side[0] records that the mutant ever named this player
            // as held, and side[1] that gripFling ever left 1000.
            boolean[] side = new boolean[]{false, false};
            // Runs every tick but records only while the player is held, so path holds only the
            // held positions.
            h.m_177423_(() -> {
                if (CaptainRage.held(p)) {
                    path.add(p.m_20182_());
                    side[0] |= m.heldId() == p.m_19879_();
                    side[1] |= m.gripFling() != 1000;
                }
            });

            // The sequence waits until a throw has been counted, and the waiting message reports
            // the grab count, the current act and where the player is.
            h.m_177425_().m_177552_(() -> h.m_246336_(MutantGrabGoal.throwsDone > 0,
                    "(not thrown yet: grabs " + MutantGrabGoal.grabs + ", act " + m.act()
                            + ", at " + HordeTestKit.at(h, p) + ")"))
                .m_177562_(() -> {
                    // At least 18 held ticks must have been recorded.
                    h.m_246336_(path.size() >= 18, "Held only " + path.size() + " ticks");
                    h.m_246336_(MutantGrabGoal.offHand < 0.01,
                            "Not at his hand: " + MutantGrabGoal.offHand + " off it");
                    h.m_246336_(MutantGrabGoal.lastLift == 1.0F,
                            "Not lifted fully in the open: " + MutantGrabGoal.lastLift);
                    h.m_246336_(side[0] && side[1], "The hold was not synced: held " + side[0]
                            + ", side " + side[1]);

                    // How high the player was lifted, how far he was carried and the longest single step.
                    double low = path.get(0).f_82480_, high = low, moved = 0, step = 0;
                    // The loop walks consecutive samples to find the highest y, the total distance
                    // moved and the largest single step. For example, three samples each 0.5 apart
                    // give moved 1.0 and step 0.5.
                    for (int i = 1; i < path.size(); i++) {
                        high = Math.max(high, path.get(i).f_82480_);
                        double d = path.get(i).m_82554_(path.get(i - 1));
                        moved += d;
                        step = Math.max(step, d);
                    }
                    h.m_246336_(high - low >= 1.0, String.format("Lifted only %.2f", high - low));
                    h.m_246336_(moved >= 1.2 && step <= 0.7,
                            String.format("Not moved with the arm: %.2f in all, %.2f at most a tick",
                                    moved, step));
                    // Finds the highest held sample and measures its horizontal distance to the
                    // mutant's current position, which must fall between 2.0 and 3.4.
                    Vec3 top = path.stream().max((a, b) -> Double.compare(a.f_82480_, b.f_82480_)).orElseThrow();
                    double flat = Math.sqrt((top.f_82479_ - m.m_20185_()) * (top.f_82479_ - m.m_20185_())
                            + (top.f_82481_ - m.m_20189_()) * (top.f_82481_ - m.m_20189_()));
                    h.m_246336_(flat > 2.0 && flat < 3.4,
                            String.format("Held up %.2f off him", flat));
                    // After the throw, neither side may still record the hold.
                    h.m_246336_(!CaptainRage.held(p) && m.heldId() < 0, "Still held after the throw");
                    ZenroVelTests.leave(h, p);
                }).m_177543_();
        });
    }

    /** Under a low ceiling the grab must not lift fully, nor hold the player inside a block. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_fix_grab_low", m_177042_ = 400)
    public static void grabNeverLiftsThePlayerIntoALowCeiling(GameTestHelper h) {
        grabOnly(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // A low stone ceiling over the player's side of the arena.
            stone(h, 3, 11, 4, 4, 1, 4);
            // The mutant and player are placed as in the open test, so only the ceiling differs.
            MutantZombie m = HordeTestKit.mutant(h, 7, 7, true);
            ServerPlayer p = HordeTestKit.player(h, new Vec3(7.5, 2, 5.5), true);
            p.m_6853_(true);
            HordeTestKit.hunt(h, m, p);

            // Single-element arrays let the per-tick lambda change the counts.
            int[] held = {0};
            int[] inside = {0};
            h.m_177423_(() -> {
                if (CaptainRage.held(p)) {
                    held[0]++;
                    // A held tick counts as inside when the level check on the player's box,
                    // adjusted by 0.01, fails.
                    if (!h.m_177100_().m_45756_(p, p.m_20191_().m_82406_(0.01))) inside[0]++;
                }
            });

            // The wait ends on a throw or on a broken grab, since under the ceiling either one can
            // end the hold.
            h.m_177425_().m_177552_(() -> h.m_246336_(
                    MutantGrabGoal.throwsDone > 0 || MutantGrabGoal.broken > 0,
                    "(not thrown yet: grabs " + MutantGrabGoal.grabs + ", act " + m.act() + ")"))
                .m_177562_(() -> {
                    h.m_246336_(held[0] > 0, "Never held");
                    // Unlike the open test, which requires a lift of exactly 1.0, the lift here
                    // must stay below 1.0.
                    h.m_246336_(MutantGrabGoal.lastLift < 1.0F,
                            "Lifted fully under a low ceiling: " + MutantGrabGoal.lastLift);
                    h.m_246336_(inside[0] == 0, "Held in a block " + inside[0] + " ticks of "
                            + held[0]);
                    ZenroVelTests.leave(h, p);
                }).m_177543_();
        });
    }
}
