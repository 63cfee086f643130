/*
 * Game tests for how the siege engines aim and fire. They cover the ballista's crosshair point and
 * its compensated aim against a straight aim, the converge switch, the fire key waiting for the
 * barrel to settle, and led shots at a walking zombie by an Engineer and by a lever. Helpers build
 * stone walls, find bolts near the arena, fly a bolt on paper and pace a zombie along a lane. Each
 * test runs setup, then whenLoaded, then a timed sequence of steps. Static test overrides such as
 * testBoltSpeed, testBallistaConverge and testBallistaReload are set in the test body, and some
 * are cleared again in later steps.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.BoltPath;
import com.zenrovel.hunter.Mortar;
import com.zenrovel.hunter.NetheriteBallista;
import com.zenrovel.hunter.SightMarks;
import com.zenrovel.hunter.SoulBrazier;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.goal.EngineerGoal;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are collected under the zenrovel namespace and use template names without a class prefix,
 * so ARENA names the structure directly.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class AimTests {
    private static final String ARENA = "arena";

    /**
     * Runs the common test setup, then the siege kit's on198 step; every test calls this first.
     */
    static void setup(GameTestHelper h) { ZenroVelTests.setup(h); SiegeTestKit.on198(h); }

    /**
     * Gives the angle in degrees between two directions. Both are normalised, and the dot product
     * is clamped to [-1, 1] so a rounding just past 1 cannot make acos return NaN. For example,
     * (1,0,0) and (0,0,1) give a dot product of 0 and an angle of 90.
     */
    private static double degrees(final Vec3 a, final Vec3 b)
    { return Math.toDegrees(Math.acos(Mth.m_14008_(a.m_82541_().m_82526_(b.m_82541_()), -1, 1))); }

    /**
     * Fills stone from y 2 up to top inclusive and from x0 to x1 inclusive, in the single row z,
     * using test-relative coordinates. It returns the absolute z of that row's block corner, which
     * is the wall's low-z face the tests aim at. For example, wall(h, 0, 7, 15, 12) places 8 by 11
     * blocks.
     */
    private static double wall(final GameTestHelper h, final int x0, final int x1, final int z, final int top) {
        for (int y = 2; y <= top; y++)
            for (int x = x0; x <= x1; x++)
                h.m_177100_().m_46597_(h.m_177449_(new BlockPos(x, y, z)), Blocks.f_50069_.m_49966_());
        return h.m_177449_(new BlockPos(0, 0, z)).m_123343_();
    }

    /**
     * Returns every ballista bolt within the arena box grown by 4 blocks on each side, so bolts
     * stuck in or just past the walls are still found. The tests that expect exactly one bolt
     * discard earlier bolts first.
     */
    private static List<BallistaBolt> bolts(final GameTestHelper h)
    { return h.m_177100_().m_45976_(BallistaBolt.class, FortTestKit.arena(h).m_82400_(4)); }

    // Closest approach to the target of a bolt flown on paper for 60 ticks
    // (drag 0.99 and gravity 0.05 per tick)
    private static double paperMiss(final Vec3 start, final Vec3 aim, final double speed, final Vec3 target) {
        // Velocity starts as the unit aim times speed. Each tick moves p by v, then drag scales v
        // and gravity is taken off, so the drop grows with distance.
        Vec3 p = start, v = aim.m_82541_().m_82490_(speed);
        // The start point counts as well, so a target at the muzzle gives a miss of 0.
        double best = p.m_82554_(target);
        for (int t = 0; t < 60; t++) {
            final Vec3 next = p.m_82549_(v), seg = next.m_82546_(p);
            // share is the target's projection onto this tick's segment, as a fraction of the
            // segment's length clamped to 0..1, so the closest point between two ticks is found.
            // With p at the origin, a segment of (2,0,0) and a target at (1,0.1,0), share is 0.5
            // and the miss is 0.1. The 1e-9 floor keeps a stalled bolt from dividing by zero.
            final double share = Mth.m_14008_(target.m_82546_(p).m_82526_(seg) / Math.max(1.0e-9, seg.m_82556_()), 0, 1);
            best = Math.min(best, p.m_82549_(seg.m_82490_(share)).m_82554_(target));
            p = next; v = v.m_82490_(0.99).m_82492_(0, 0.05, 0);
        }
        return best;
    }

    // Walks the zombie back and forth along the lane at z; it only turns
    // around while no fresh bolt is in flight
    private static void pace(final GameTestHelper h, final Zombie zombie, final double z) {
        // Lane positions are measured from the corner of the test's origin block; z is added as an
        // offset.
        final Vec3 origin = Vec3.m_82528_(h.m_177449_(BlockPos.f_121853_));
        final double[] dir = {1};
        h.m_177423_(() -> {
            if (!zombie.m_6084_()) return;
            final double x = zombie.m_20185_() - origin.f_82479_;
            // A bolt counts as fresh while it is not stuck and is less than 30 ticks old.
            final boolean flying = bolts(h).stream().anyMatch(b -> !b.stuck() && b.f_19797_ < 30);
            // The turn points 13 and 3 lie inside the walk targets 15.2 and 0.8, so the zombie
            // turns before reaching its goal. At x 13.4, heading +x with no fresh bolt, it turns
            // and heads for 0.8; with a bolt in flight it keeps going toward 15.2.
            if (!flying && ((x > 13 && dir[0] > 0) || (x < 3 && dir[0] < 0))) dir[0] = -dir[0];
            // The wanted position is set again every tick at speed factor 1, at the zombie's own
            // height.
            zombie.m_21566_().m_6849_(origin.f_82479_ + (dir[0] > 0 ? 15.2 : 0.8), zombie.m_20186_(), origin.f_82481_ + z, 1);
        });
    }

    // The netherite ballista's bolt lands on the crosshair's point, where a
    // straight aim at that point would miss; also checked on paper at 48 blocks
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_aim_netherite", m_177042_ = 300)
    public static void netheriteBoltLandsInTheCrosshair(final GameTestHelper h) {
        setup(h); ZenroVelTests.whenLoaded(h, () -> {
        final ServerLevel level = h.m_177100_();
        // Overrides the bolt speed for the shot fired here; it is set back to 0 after the hit
        // check.
        Ballista.testBoltSpeed = 2;
        final NetheriteBallista b = SiegeTestKit.ballista(h, ModEntities.NETHERITE_BALLISTA.get(), 3, 3, 3, 0);
        // The wall's face at z 15 is the surface the crosshair lands on.
        final double face = wall(h, 0, 7, 15, 12);
        b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 4));
        final ServerPlayer player = ZenroVelTests.realPlayer(h, 1, 1);
        SiegeTestKit.seat(h, player, b);
        // Aims 0.6 along +x and 1.5 above the eye, on the wall face.
        final Vec3 eye = player.m_146892_(), aimAt = new Vec3(eye.f_82479_ + 0.6, eye.f_82480_ + 1.5, face);
        FortTestKit.look(player, aimAt);
        final Vec3[] point = new Vec3[1];
        final BallistaBolt[] shot = new BallistaBolt[1];
        // The 20 idle ticks let the barrel swing onto the look before anything is measured.
        h.m_177425_().m_177559_(20, () -> {}).m_177562_(() -> {
            // The crosshair's point is on the wall, and the simulated path lands on it
            point[0] = Ballista.crosshair(level, player, b, b.crosshairRange());
            h.m_246336_(point[0].m_82554_(aimAt) < 0.2, "The crosshair's point " + point[0] + ", not " + aimAt);
            // The rail sits 0.7 above the engine, and the muzzle sits 0.9 along the aim; the
            // straight-aim and paper checks use the same offsets.
            final Vec3 rail = b.m_20182_().m_82520_(0, 0.7, 0);
            final Vec3 muzzle = rail.m_82549_(b.aim().m_82490_(0.9));
            // Simulates up to 60 ticks of flight; the check needs the path to end on a block
            // within 0.5 of the point.
            final BoltPath.Path path = BoltPath.simulate(level, muzzle, b.aim(), b.boltSpeed(), 60);
            h.m_246336_(path.block() && path.end().m_82554_(point[0]) < 0.5,
                "The path lands at " + path.end() + ", not at " + point[0]);
            // A straight aim at the point would not land on it
            final Vec3 straight = point[0].m_82546_(rail).m_82541_();
            // Aims straight from the rail at the point. This path must end more than 0.6 from it,
            // which shows the engine's aim differs from the straight line.
            final BoltPath.Path old = BoltPath.simulate(level, rail.m_82549_(straight.m_82490_(0.9)), straight, b.boltSpeed(), 60);
            h.m_246336_(old.end().m_82554_(point[0]) > 0.6, "The straight aim would land there too: " + old.end());
            // Byte 0 is sent as the fire key. The check expects one bolt, a recorded shot and a
            // fire-key wait count of 0, since the barrel had already settled.
            ModNetwork.BallistaPacket.act(player, (byte) 0);
            final List<BallistaBolt> out = bolts(h);
            h.m_246336_(out.size() == 1 && Ballista.testLastShot != null && Ballista.testFireKeys == 0,
                "The settled barrel did not fire at once: bolts " + out.size() + ", waited " + Ballista.testFireKeys);
            shot[0] = out.get(0);
        }).m_177559_(30, () -> {}).m_177562_(() -> {
            final double miss = shot[0].m_20182_().m_82554_(point[0]);
            h.m_246336_(miss < 0.6, "The bolt stuck " + miss + " from the crosshair's point " + point[0]
                + " (at " + shot[0].m_20182_() + ")");
            // Discards the bolt and clears the speed override before the paper check, so that
            // check uses boltSpeed without the override.
            shot[0].m_146870_(); Ballista.testBoltSpeed = 0;
            // On paper at 48 blocks: the computed aim hits the far point, the straight one misses
            final Vec3 rail = b.m_20182_().m_82520_(0, 0.7, 0);
            // The far point lies 48 blocks from the rail along pitch 4 and yaw 20.
            final Vec3 far = rail.m_82549_(Vec3.m_82498_(4, 20).m_82490_(48));
            final Vec3 dir = b.aimAt(far);
            // Both shots fly 60 ticks on paper. The direction from aimAt must pass within 0.5 of
            // the far point, and the straight line must miss it by more than 1.
            final double miss48 = paperMiss(rail.m_82549_(dir.m_82490_(0.9)), dir, b.boltSpeed(), far);
            final Vec3 straight = far.m_82546_(rail).m_82541_();
            final double old48 = paperMiss(rail.m_82549_(straight.m_82490_(0.9)), straight, b.boltSpeed(), far);
            h.m_246336_(miss48 < 0.5 && old48 > 1, "48 off on paper: the new aim misses by " + miss48
                + ", the straight one by " + old48);
            ZenroVelTests.leave(h, player);
        }).m_177543_();
    }); }

    // The ordinary ballista converges by default; with the key off it aims
    // along the look instead
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_aim_ordinary", m_177042_ = 300)
    public static void ordinaryBallistaConverges(final GameTestHelper h) {
        setup(h); ZenroVelTests.whenLoaded(h, () -> {
        final ServerLevel level = h.m_177100_();
        final Ballista b = SiegeTestKit.ballista(h, ModEntities.BALLISTA.get(), 8, 2, 3, 0);
        // Builds a wall at z 14, from x 2 to 14 and from y 2 to 9.
        final double face = wall(h, 2, 14, 14, 9);
        b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 4));
        final ServerPlayer player = ZenroVelTests.realPlayer(h, 1, 1);
        SiegeTestKit.seat(h, player, b);
        // Aims one block toward -x and one block up from the eye, on the wall face.
        final Vec3 eye = player.m_146892_(), aimAt = new Vec3(eye.f_82479_ - 1, eye.f_82480_ + 1, face);
        FortTestKit.look(player, aimAt);
        final Vec3[] point = new Vec3[1];
        final BallistaBolt[] shot = new BallistaBolt[1];
        h.m_177425_().m_177559_(20, () -> {}).m_177562_(() -> {
            // Checks the config default and the engine's own answer together.
            h.m_246336_(SZConfig.huntersBallistaConverge() && b.converges(), "The ordinary ballista does not converge by default");
            point[0] = Ballista.crosshair(level, player, b, b.crosshairRange());
            h.m_246336_(point[0].m_82554_(aimAt) < 0.2, "The crosshair's point " + point[0] + ", not " + aimAt);
            final Vec3 muzzle = b.m_20182_().m_82520_(0, 0.7, 0).m_82549_(b.aim().m_82490_(0.9));
            final BoltPath.Path path = BoltPath.simulate(level, muzzle, b.aim(), b.boltSpeed(), 60);
            h.m_246336_(path.block() && path.end().m_82554_(point[0]) < 0.5,
                "The path lands at " + path.end() + ", not at " + point[0]);
            ModNetwork.BallistaPacket.act(player, (byte) 0);
            final List<BallistaBolt> out = bolts(h);
            h.m_246336_(out.size() == 1, "No bolt from the fire key: " + out.size());
            shot[0] = out.get(0);
        }).m_177559_(20, () -> {}).m_177562_(() -> {
            final double miss = shot[0].m_20182_().m_82554_(point[0]);
            h.m_246336_(miss < 0.6, "The bolt stuck " + miss + " from the crosshair's point " + point[0]
                + " (at " + shot[0].m_20182_() + ")");
            // Turns the converge override off; the following 10-tick wait gives the barrel time to
            // move to the plain look.
            shot[0].m_146870_(); SZConfig.testBallistaConverge = false;
        }).m_177559_(10, () -> {}).m_177562_(() -> {
            // With converging off the barrel follows the look line
            final Vec3 look = Vec3.m_82498_(player.m_146909_(), player.m_146908_());
            // The aim must lie within 0.3 degrees of the look direction built from the player's
            // pitch and yaw.
            h.m_246336_(!b.converges() && degrees(b.aim(), look) < 0.3,
                "With the key off it aims " + degrees(b.aim(), look) + "\u00b0 off his look");
            final Vec3 muzzle = b.m_20182_().m_82520_(0, 0.7, 0).m_82549_(b.aim().m_82490_(0.9));
            final BoltPath.Path path = BoltPath.simulate(level, muzzle, b.aim(), b.boltSpeed(), 60);
            // Along the plain look, the path must end more than 0.8 from the earlier point.
            h.m_246336_(path.end().m_82554_(point[0]) > 0.8,
                "Along the look it lands at the point too: " + path.end());
            ZenroVelTests.leave(h, player);
        }).m_177543_();
    }); }

    // Only the netherite ballista shows the path; both ballistas converge,
    // the mortar and the brazier do not
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_aim_nopath", m_177042_ = 100)
    public static void ordinaryBallistaShowsNoPath(final GameTestHelper h) {
        setup(h); ZenroVelTests.whenLoaded(h, () -> {
        final ServerLevel level = h.m_177100_();
        // The engines are created but never added to the level, so only their own getters are
        // checked.
        final Ballista ordinary = ModEntities.BALLISTA.get().m_20615_(level);
        final NetheriteBallista netherite = ModEntities.NETHERITE_BALLISTA.get().m_20615_(level);
        final Mortar mortar = ModEntities.MORTAR.get().m_20615_(level);
        final SoulBrazier brazier = ModEntities.SOUL_BRAZIER.get().m_20615_(level);
        h.m_246336_(ordinary != null && netherite != null && mortar != null && brazier != null, "An engine was not made");
        h.m_246336_(!ordinary.showsPath() && netherite.showsPath(),
            "The path: ordinary " + ordinary.showsPath() + ", netherite " + netherite.showsPath());
        h.m_246336_(ordinary.converges() && netherite.converges() && !mortar.converges() && !brazier.converges(),
            "Converging: ordinary " + ordinary.converges() + ", netherite " + netherite.converges()
            + ", mortar " + mortar.converges() + ", brazier " + brazier.converges());
        // The netherite crosshair reaches as far as its sight range; the ordinary one reaches 64.
        h.m_246336_(netherite.crosshairRange() == netherite.sightRange()
            && ordinary.crosshairRange() == 64,
            "The crosshair's reach: " + ordinary.crosshairRange() + " / " + netherite.crosshairRange());
        // Turning the key off affects only the ordinary ballista
        SZConfig.testBallistaConverge = false;
        h.m_246336_(!ordinary.converges() && netherite.converges(), "The ordinary key turned the netherite one off too");
        // Succeeds at once, since no ticks are needed.
        h.m_177412_();
    }); }

    // The fire key waits for the barrel to settle on the new aim, then fires;
    // on a settled barrel it fires at once
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_aim_wait", m_177042_ = 200)
    public static void fireWaitsForTheBarrel(final GameTestHelper h) {
        setup(h); ZenroVelTests.whenLoaded(h, () -> {
        // With converging off the wanted aim is the look itself, and the reload is set to 20
        // ticks.
        SZConfig.testBallistaConverge = false;
        SZConfig.testBallistaReload = 20;
        final Ballista b = SiegeTestKit.ballista(h, ModEntities.BALLISTA.get(), 8, 2, 4, 0);
        b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 4));
        final ServerPlayer player = ZenroVelTests.realPlayer(h, 1, 1);
        SiegeTestKit.seat(h, player, b);
        final float turn = 32; // converging off: the barrel follows the look
        final long[] keyAt = {0};
        h.m_177425_().m_177559_(5, () -> {}).m_177562_(() -> {
            // After 5 ticks the barrel must have settled on the starting look, with offAim under
            // 0.1.
            h.m_246336_(b.offAim() < 0.1, "Not settled: " + b.offAim());
            // Sets both the yaw and the previous-tick yaw to 32, and the pitch to 0, so the wanted
            // aim jumps 32 degrees away from the settled one.
            player.m_146922_(turn); player.f_19859_ = turn; player.m_146926_(0);
            ModNetwork.BallistaPacket.act(player, (byte) 0);
            // A second key while the barrel still turns is not counted again
            ModNetwork.BallistaPacket.act(player, (byte) 0);
            // The two keys together must leave one waiting fire key, no shot and no bolt.
            h.m_246336_(Ballista.testFireKeys == 1 && Ballista.testLastShot == null && bolts(h).isEmpty(),
                "It did not wait for the barrel: waited " + Ballista.testFireKeys
                + ", shot " + Ballista.testLastShot);
            // Records the tick of the key press so the delayed shot can be timed.
            keyAt[0] = h.m_177436_();
        }).m_177552_(() -> h.m_246336_(Ballista.testLastShot != null, "No shot yet"))
          .m_177562_(() -> {
            // The shot must come within 5 ticks of the key and within 1.05 degrees of yaw 32,
            // pitch 0.
            final long took = h.m_177436_() - keyAt[0];
            final Vec3 want = Vec3.m_82498_(0, turn);
            h.m_246336_(took <= 5, "The shot came " + took + " ticks after the key");
            h.m_246336_(degrees(Ballista.testLastShot, want) <= 1.05,
                "The shot went " + degrees(Ballista.testLastShot, want) + "\u00b0 off the wanted aim");
            // Expects one bolt, the rack down from 4 to 3, and the reload running.
            h.m_246336_(bolts(h).size() == 1 && b.rack(0).m_41613_() == 3 && b.reload() > 0,
                "Shots: " + bolts(h).size() + ", rack " + b.rack(0) + ", reload " + b.reload());
            for (final BallistaBolt bolt : bolts(h)) bolt.m_146870_();
        })
          .m_177552_(() -> h.m_246336_(b.reload() == 0, "Still reloading: " + b.reload()))
          .m_177562_(() -> {
            // Once settled and reloaded, the key fires at once
            Ballista.testLastShot = null;
            // testLastShot was just cleared, so only this key can set it. The check expects an
            // immediate shot, with testFireKeys still at 1.
            ModNetwork.BallistaPacket.act(player, (byte) 0);
            h.m_246336_(Ballista.testLastShot != null && Ballista.testFireKeys == 1,
                "A key on the aim did not fire at once");
            for (final BallistaBolt bolt : bolts(h)) bolt.m_146870_();
            ZenroVelTests.leave(h, player);
        }).m_177543_();
    }); }

    // An Engineer on the ballista hits a walking zombie within his first two bolts
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_aim_engineer", m_177042_ = 1400)
    public static void engineerLeadsAWalkingZombie(final GameTestHelper h) {
        setup(h); ZenroVelTests.whenLoaded(h, () -> {
        // Turns mercenaries on and makes it night before the Engineer is hired.
        MercTestKit.on(); MercTestKit.night(h);
        // The bolt speed override of 1 and the 40-tick reload apply to his shots.
        Ballista.testBoltSpeed = 1;
        SZConfig.testBallistaReload = 40;
        final ServerPlayer player = MercTestKit.owner(h, 2, 2, 8, 8);
        final Mercenary merc = MercTestKit.hire(h, player, MercKind.ENGINEER, MercTestKit.bed(h, 14, 4));
        MercTestKit.place(h, merc, 11, 2, 1, MercMode.PATROL);
        // Places the ballista at z 1, three blocks from where he stands; the zombie's lane is at z
        // 14.5.
        final Ballista b = SiegeTestKit.ballista(h, ModEntities.BALLISTA.get(), 8, 2, 1, 0);
        b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 16));
        // The zombie starts at x 3.5 on the lane with 200, the value the hit checks compare its
        // health against.
        final Zombie zombie = MastersTestKit.idleZombie(h, 3.5, 14.5, 200);
        pace(h, zombie, 14.5);
        // Records which of his shots first hurt the zombie, and how fast it walked then
        final int[] hitAt = {-1}; double[] step = {0};
        // On the first tick the health is below 200, this records the Engineer's shot counter and
        // the zombie's speed at that moment.
        h.m_177423_(() -> { if (hitAt[0] < 0 && zombie.m_21223_() < 200) { hitAt[0] = EngineerGoal.shots;
            step[0] = BoltPath.velocity(zombie).m_82553_(); } });
        // Waits, up to the 1400-tick limit, for the first hit; the message reports his shots and
        // whether he sits on the ballista.
        h.m_177425_().m_177552_(() -> h.m_246336_(hitAt[0] >= 0, "The walking zombie was not hit yet (shots "
            + EngineerGoal.shots + ", seated " + (merc.m_20202_() == b) + ")"))
            .m_177562_(() -> {
            // The first hit must come from his shot 1 or 2, and the zombie must have been moving
            // faster than 0.05 per tick.
            h.m_246336_(hitAt[0] >= 1 && hitAt[0] <= 2, "It took his bolt number " + hitAt[0] + " to hit it");
            h.m_246336_(step[0] > 0.05, "The zombie was not walking when hit: step " + step[0]);
            zombie.m_146870_(); ZenroVelTests.leave(h, player);
        }).m_177543_();
    }); }

    // A lever-fired shot of the netherite ballista hits a marked walking zombie
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_aim_redstone", m_177042_ = 300)
    public static void redstoneShotLeads(final GameTestHelper h) {
        setup(h); ZenroVelTests.whenLoaded(h, () -> {
        final ServerLevel level = h.m_177100_();
        Ballista.testBoltSpeed = 1;
        final NetheriteBallista b = SiegeTestKit.ballista(h, ModEntities.NETHERITE_BALLISTA.get(), 8, 2, 1, 0);
        b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 10));
        // Puts a lever on the west side at the ballista's position; it is pulled later to fire.
        final BlockPos lever = SiegeTestKit.onWall(h, Blocks.f_50164_, 8, 2, 1, Direction.WEST);
        // The mark is put on directly
        final net.minecraft.world.entity.monster.Zombie zombie = MastersTestKit.idleZombie(h, 2.5, 14.5, 300);
        pace(h, zombie, 14.5);
        // Marks the zombie for this ballista until 400 ticks from now and sets it as the
        // ballista's marked target.
        SightMarks.mark(zombie, b, level.m_46467_() + 400, null); b.setMarked(zombie.m_20148_());
        // After 25 ticks the zombie must be walking before the lever is pulled.
        h.m_177425_().m_177544_(25).m_177562_(() -> { h.m_246336_(BoltPath.velocity(zombie).m_82553_() > 0.05, "The zombie does not walk: " + BoltPath.velocity(zombie)); h.m_177421_(lever); })
            .m_177552_(() -> h.m_246336_(NetheriteBallista.testAutoShots == 1, "No redstone shot yet"))
            // The hit is checked while only the first shot has been fired
            .m_177559_(30, () -> {}).m_177562_(() -> {
            // Health below 300, with the auto-shot count still at 1, means the first lever shot
            // hit.
            h.m_246336_(zombie.m_21223_() < 300 && NetheriteBallista.testAutoShots == 1,
                "The redstone shot missed the walking zombie: health " + zombie.m_21223_() + ", shots " + NetheriteBallista.testAutoShots);
            zombie.m_146870_();
        }).m_177543_();
    }); }
}
