/*
 * Game tests that put the mutant zombie through lava, fire and leap scenarios inside a structure
 * template and check the results through static counters and test hooks. Each test calls setup
 * first, which turns on static test switches on MutantZombie and SZConfig. Once the level is
 * loaded it builds terrain with fill, spawns a player and a mutant through the kit and sets the
 * hunt. A sequence then waits on conditions such as a landing count and runs assertions, with
 * state rendering the mutant's status into every waiting or failure message. The fire and
 * great-leap overrides go back to null after use, and clear plus leave tidy the arena at the end.
 */
package com.zenrovel.test;

import com.zenrovel.SZClientConfig;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.goal.MutantLeapGoal;
import com.zenrovel.fort.PitchPools;
import com.zenrovel.horde.MutantLeap;
import com.zenrovel.horde.WarnRing;
import com.zenrovel.hunter.MortarBlast;
import com.zenrovel.hunter.SoulBurn;
import com.zenrovel.network.ShakePacket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the mutant: wading through lava, the soul fire, the leap on
 * a player he cannot walk to, no room for a leap, the leap's limits, and
 * stepping out of the mark.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MutantLeapTests {

    private static final String ARENA = "arena";

    /**
     * Shared start for every test here: runs the common setup, then sets static switches that hold
     * for every mutant in the level until something changes them. Tests that need a different set
     * of acts replace testSpecials after calling this, as the lava test does.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        SZConfig.testMutant = true;
        MutantZombie.testLeap = true;
        // Only the leap's crouch among the special acts.
        MutantZombie.testSpecials = EnumSet.of(MutantZombie.Act.LEAP_CROUCH);
    }

    /**
     * Places one block's default state at every position in the inclusive box from (x0,y0,z0) to
     * (x1,y1,z1), given relative to the test structure and turned into world positions. For
     * example fill(h, 1, 2, 7, 14, 2, 7, ...) covers x 1 to 14 in one row at y 2 and z 7, which is
     * fourteen blocks. A later fill overwrites an earlier one wherever the boxes overlap.
     */
    private static void fill(GameTestHelper h, int x0, int y0, int z0,
                             int x1, int y1, int z1, Block block) {
        ServerLevel s = h.m_177100_();
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    s.m_7731_(h.m_177449_(new BlockPos(x, y, z)),
                            block.m_49966_(), 2);
    }

    /** A player with 200 health, to live through a leap's blow. */
    private static ServerPlayer tough(GameTestHelper h, Vec3 rel) {
        ServerPlayer p = HordeTestKit.player(h, rel, true);
        // The max health attribute is raised before current health is set, so the 200 is not held
        // down by the old maximum.
        p.m_21051_(Attributes.f_22276_).m_22100_(200);
        p.m_21153_(200);
        p.m_6853_(true);
        return p;
    }

    private static Vec3 rel(GameTestHelper h, Vec3 world) {
        // Subtracts the world position of the structure's relative origin, so a world point three
        // blocks past that origin on every axis comes back as (3,3,3).
        return world.m_82546_(h.m_177227_(Vec3.f_82478_));
    }

    private static double flat(Vec3 a, Vec3 b) {
        // Height is ignored: points (0,5,0) and (3,70,4) are 5 apart.
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static String state(GameTestHelper h, MutantZombie m) {
        // The one-line status shown in every waiting and failure message: act and its tick count,
        // position, ground contact, whether there is a target, the static leap counters and the
        // goal's last reason.
        return "act " + m.act() + " (" + m.actTicks + "), at "
                + HordeTestKit.at(h, m) + ", ground " + m.m_20096_()
                + ", target " + (m.m_5448_() != null)
                + ", leaps " + MutantLeap.leaps
                + ", landings " + MutantLeap.landings
                + ", no room " + MutantLeap.noRoom
                + ", rings " + WarnRing.testRings
                + ", why: " + MutantLeapGoal.testWhy;
    }

    private static void clear(GameTestHelper h) {
        // The box runs from one block outside the structure's corner and two below its floor up to
        // (16,48,16), wide and tall enough to catch a mutant that leapt onto a tower.
        AABB box = new AABB(h.m_177449_(new BlockPos(-1, -2, -1)))
                .m_82367_(new AABB(h.m_177449_(new BlockPos(16, 48, 16))));
        // Discards every mob in that box, so mutants from this test do not live on into later
        // ones.
        h.m_177100_().m_45976_(Mob.class, box)
                .forEach(Entity::m_146870_);
    }

    /**
     * Records block states for x and z 0 to 15 and y 0 to top in a fixed order, so two snapshots
     * are equal as lists only if every position holds the same state. With top 20 that is 16 × 21
     * × 16 = 5376 states.
     */
    private static List<BlockState> snapshot(GameTestHelper h, int top) {
        List<BlockState> all = new ArrayList<>();
        for (int x = 0; x <= 15; x++)
            for (int y = 0; y <= top; y++)
                for (int z = 0; z <= 15; z++)
                    all.add(h.m_177100_().m_8055_(
                            h.m_177449_(new BlockPos(x, y, z))));
        return all;
    }

    private static net.minecraft.world.damagesource.DamageSource source(
            ServerLevel level, net.minecraft.resources.ResourceKey<
                    net.minecraft.world.damagesource.DamageType> key) {
        // Looks up the damage type for key in the level's registry access and wraps it in a source
        // with no entity, for the mod's own fire kinds that have no ready-made source.
        return new net.minecraft.world.damagesource.DamageSource(
                level.m_9598_().m_175515_(
                        Registries.f_268580_).m_246971_(key));
    }

    /** The health a blow takes, with the hurt cooldown cleared first. */
    private static float lost(MutantZombie m,
                              net.minecraft.world.damagesource.DamageSource s,
                              float amount) {
        // Clearing the hurt cooldown lets back-to-back calls each land; without it a second call
        // would report 0 lost even from a fire that does hurt.
        m.f_19802_ = 0;
        float before = m.m_21223_();
        m.m_6469_(s, amount);
        // A result of 0 means the blow did nothing, which is how the fire checks below read
        // immunity.
        return before - m.m_21223_();
    }

    // ===== mutant lava =====

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1997_s3_lava", m_177042_ = 1100)
    public static void mutantWadesThroughLava(GameTestHelper h) {
        setup(h);
        // no special acts, only the walk
        MutantZombie.testSpecials = EnumSet.noneOf(MutantZombie.Act.class);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel s = h.m_177100_();
            // a stone bed with a lava pool between the mutant and the player
            fill(h, 0, -1, 5, 15, 0, 9, Blocks.f_50069_);
            // The lava box overlaps the stone's y 0 layer, so the pool sits sunk into the bed with
            // stone under it at y -1 and a stone rim at x 0, x 15, z 5 and z 9.
            fill(h, 1, 0, 6, 14, 1, 8, Blocks.f_49991_);
            ServerPlayer p = HordeTestKit.player(h, new Vec3(7.5, 2, 13.5), false);
            MutantZombie m = HordeTestKit.mutant(h, 7, 2, false);
            HordeTestKit.hunt(h, m, p);
            // Health is taken before any lava contact, so the final equality shows the lava took
            // nothing at all.
            float hp0 = m.m_21223_();
            // read every tick
            boolean[] seen = new boolean[2];
            // The flags are ORed, so one tick in lava or alight is enough to set them; ticks after
            // he has died or been removed are skipped.
            h.m_177423_(() -> {
                if (!m.m_6084_()) return;
                seen[0] |= m.m_20077_();   // isInLava
                seen[1] |= m.m_6060_();    // alight
            });

            // The wait ends once his relative z is at least 10 and he stands on ground, past the
            // pool's far edge at z 8 and the rim at z 9; seen[0] then proves the way led through
            // lava rather than around it.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(
                            rel(h, m.m_20182_()).f_82481_ >= 10
                                    && m.m_20096_(),
                            "(not across yet: " + state(h, m) + ")"))
                    .m_177562_(() -> {
                        h.m_246336_(seen[0], "He never waded through the lava: "
                                + state(h, m));
                        h.m_246336_(!seen[1] && m.m_5825_(),
                                "He was alight in the lava");
                        h.m_246336_(m.m_21223_() == hp0,
                                "The lava hurt him: " + m.m_21223_()
                                        + " of " + hp0);
                        // his path costs for lava and fire
                        h.m_246336_(m.m_21439_(BlockPathTypes.LAVA) == 8
                                        && m.m_21439_(
                                                BlockPathTypes.DAMAGE_FIRE) == 0,
                                "His lava cost "
                                        + m.m_21439_(BlockPathTypes.LAVA));
                        // with the key off he is no longer fireproof, keeps
                        // out of lava and is hurt by it
                        MutantZombie.testFireImmune = false;
                        // Switching the static override off takes effect at once on the same
                        // mutant: a negative lava cost stands for keeping out of lava here.
                        h.m_246336_(!m.m_5825_()
                                        && m.m_21439_(BlockPathTypes.LAVA) < 0,
                                "The legacy key: still fireproof");
                        // A lava blow of 4 through lost must take more than 0 once he is no longer
                        // fireproof.
                        h.m_246336_(lost(m, s.m_269111_().m_269233_(),
                                        4) > 0,
                                "The legacy key: lava does not hurt him");
                        // The override is static, so it goes back to null before the test ends
                        // rather than carrying into later tests.
                        MutantZombie.testFireImmune = null;
                        m.m_146870_();
                        ZenroVelTests.leave(h, p);
                    })
                    .m_177543_();
        });
    }

    // ===== the soul fire still burns the mutant's share =====

    /**
     * The soul fire still hurts a mutant, at his share; every other fire does
     * not. With the {@code mutantFireImmune} key off, the soul fire takes its
     * whole amount and lava hurts him.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1997_s3_soul", m_177042_ = 100)
    public static void soulFireStillBurnsHim(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel s = h.m_177100_();
            MutantZombie m = HordeTestKit.mutant(h, 7, 7, true);
            m.m_21557_(true);
            // No AI, no armor and a deep health pool, so each blow is
            // measured whole.
            m.m_21051_(Attributes.f_22284_).m_22100_(0);
            m.m_21051_(Attributes.f_22276_).m_22100_(1000);
            m.m_21153_(1000);

            // The amounts below assume a share of 0.5; checking it first makes a changed config
            // fail here with its own message instead of as a wrong soul-fire amount.
            h.m_246336_(SZConfig.mutantSoulFireShare() == 0.5f,
                    "soulFireShare " + SZConfig.mutantSoulFireShare());

            // A blow of 6 at a share of 0.5 should take 6 × 0.5 = 3, compared within 0.01 since
            // health is a float.
            float soul = lost(m, SoulBurn.source(s, null, null), 6);
            h.m_246336_(Math.abs(soul - 3) < 0.01f,
                    "The soul fire took " + soul + ", not 3");

            // Every other fire takes nothing.
            String[] names = {"in fire", "on fire", "lava", "magma",
                    "pitch", "the mortar's fire"};
            // The names and fires arrays pair up by index, so both must keep the same order and
            // length.
            net.minecraft.world.damagesource.DamageSource[] fires = {
                    s.m_269111_().m_269387_(), s.m_269111_().m_269549_(),
                    s.m_269111_().m_269233_(), s.m_269111_().m_269047_(),
                    source(s, PitchPools.DAMAGE),
                    source(s, MortarBlast.PATCH)};
            // Each fire hits for 6 through lost, which clears the hurt cooldown first, so every
            // fire is judged on its own.
            for (int i = 0; i < fires.length; i++) {
                float took = lost(m, fires[i], 6);
                h.m_246336_(took == 0,
                        names[i] + " took " + took);
            }

            // Ordinary fire does not catch on him; the soul fire does.
            m.m_20254_(5);
            h.m_246336_(!m.m_6060_(), "Set alight");
            // The soul fire is set for 40 ticks and must report time left, then is removed so it
            // does not keep burning through the key-off checks that follow.
            SoulBurn.set(m, 40);
            h.m_246336_(SoulBurn.ticks(m) > 0,
                    "He does not burn blue");
            SoulBurn.remove(m);

            // With the key off, the soul fire takes its whole amount and
            // lava hurts.
            MutantZombie.testFireImmune = false;
            // With the override off, the soul fire takes the whole 6 with no share applied, and
            // the same 6 of lava must take more than 0.
            float full = lost(m, SoulBurn.source(s, null, null), 6);
            float lava = lost(m, s.m_269111_().m_269233_(), 6);
            h.m_246336_(Math.abs(full - 6) < 0.01f && lava > 0,
                    "The legacy key: the soul fire " + full + ", lava " + lava);

            MutantZombie.testFireImmune = null;
            m.m_20095_();
            m.m_146870_();
            h.m_177412_();
        });
    }

    // ===== the leap on a player it cannot walk to =====

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1997_s3_leap", m_177042_ = 500)
    public static void leapWhenStuckOnATower(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel s = h.m_177100_();
            // a stone tower with the player on top, out of his walking reach
            fill(h, 7, 2, 9, 9, 13, 11, Blocks.f_50069_);
            ServerPlayer p = tough(h, new Vec3(8.5, 14, 9.5));
            MutantZombie m = HordeTestKit.mutant(h, 8, 3, false);
            HordeTestKit.hunt(h, m, p);
            // The snapshot reaches y 20, above the tower's top, and is taken before any leap so
            // the final check covers the whole flight and landing.
            List<BlockState> before = snapshot(h, 20);
            // The crouch's delay is measured from this game time, taken right after the hunt is
            // set.
            long t0 = s.m_46467_();
            // One-element arrays let the tick lambda write them; -1 means not seen yet, and only
            // the first tick of each act is kept.
            long[] crouchAt = {-1}, leapAt = {-1};
            h.m_177423_(() -> {
                if (crouchAt[0] < 0 && m.act() == MutantZombie.Act.LEAP_CROUCH)
                    crouchAt[0] = s.m_46467_();
                if (leapAt[0] < 0 && m.act() == MutantZombie.Act.LEAP)
                    leapAt[0] = s.m_46467_();
            });

            // Waits for exactly one landing; a second landing would keep it waiting until the test
            // times out.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(MutantLeap.landings == 1,
                            "(no landing yet: " + state(h, m) + ")"))
                    .m_177562_(() -> {
                        // he crouched only after being stuck long enough,
                        // and leapt only after the warning
                        long stuck = crouchAt[0] - t0;
                        // crouchAt above 0 also proves a crouch was seen. The delay must be at
                        // least the configured stuck time and at most 260: with a stuck time of
                        // 100, a crouch at t0 + 120 passes, one at t0 + 300 fails.
                        h.m_246336_(crouchAt[0] > 0
                                        && stuck >= SZConfig.mutantLeapStuckTicks()
                                        && stuck <= 260,
                                "The crouch " + stuck + " ticks in");
                        // The leap may start only once the warning has run its full length after
                        // the crouch.
                        h.m_246336_(leapAt[0] - crouchAt[0]
                                        >= SZConfig.mutantLeapWarnTicks(),
                                "Airborne " + (leapAt[0] - crouchAt[0])
                                        + " ticks after the crouch");
                        // on the player's own top
                        Vec3 mark = WarnRing.testLast;
                        Vec3 land = MutantLeap.testLastLanding;
                        // Vec3 equality is exact, so the landing must be the very point that was
                        // marked, not merely a nearby one.
                        h.m_246336_(mark != null && land != null
                                        && mark.equals(land),
                                "The mark " + mark + ", the landing " + land);
                        Vec3 r = rel(h, mark);
                        // The mark must lie on the tower's top face at relative y 14, within 1e-6,
                        // and within 1.5 blocks of the player across the ground.
                        h.m_246336_(Math.abs(r.f_82480_ - 14) < 1e-6
                                        && flat(mark, p.m_20182_()) <= 1.5,
                                "The mark is not on the top by the player: " + r);
                        // He must end within 1.5 blocks of the mark across the ground and within
                        // 0.6 of its height.
                        h.m_246336_(flat(m.m_20182_(), mark) <= 1.5
                                        && Math.abs(m.m_20186_() - mark.f_82480_) < 0.6,
                                "He landed off the mark: " + state(h, m));
                        // the landing's blow on the player: hurt, thrown up
                        // and away
                        MutantLeap.Hit hit = MutantLeap.testHits.stream()
                                .filter(x -> x.victim().equals(p.m_20148_()))
                                .findFirst().orElse(null);
                        // The recorded blow on this player must do 12, the default leap damage
                        // checked in mutantKeysAreNew, with an away part over 0.5 and an upward
                        // part over 0.1.
                        h.m_246336_(hit != null && hit.damage() == 12
                                        && hit.thrown().m_165924_() > 0.5
                                        && hit.thrown().f_82480_ > 0.1,
                                "The landing's blow on the player: " + hit);
                        h.m_246336_(p.m_21223_() < 200,
                                "The player is unhurt: " + p.m_21223_());
                        h.m_246336_(ShakePacket.testSent >= 1, "No shake sent");
                        // The next leap is held back until at least the leap's start tick plus the
                        // cooldown.
                        h.m_246336_(m.leapReadyAt >= leapAt[0]
                                        + SZConfig.mutantLeapCooldownTicks(),
                                "The cooldown: ready at " + m.leapReadyAt);
                        // and no block changed
                        h.m_246336_(snapshot(h, 20).equals(before),
                                "A block changed");
                        // Mobs are discarded before leave, so nothing from this test carries on.
                        clear(h);
                        ZenroVelTests.leave(h, p);
                    })
                    .m_177543_();
        });
    }

    // ===== no room for a leap: stand beside it =====

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1997_s3_noroom", m_177042_ = 500)
    public static void leapNoRoomGoesBeside(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            h.m_177100_();
            // a fence across the arena, and a pillar behind it
            fill(h, 1, 2, 7, 14, 2, 7, Blocks.f_50132_);
            fill(h, 8, 2, 11, 8, 7, 11, Blocks.f_50069_);
            // the player on the pillar
            ServerPlayer p = tough(h, new Vec3(8.5, 8, 11.5));
            MutantZombie m = HordeTestKit.mutant(h, 8, 3, false);
            HordeTestKit.hunt(h, m, p);
            List<BlockState> before = snapshot(h, 12);

            // Waits for the leap to start rather than land, so the mark is read while it is still
            // the current one.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(MutantLeap.leaps == 1,
                            "(no leap yet: " + state(h, m) + ")"))
                    .m_177562_(() -> {
                        // a mark on the ground beside the pillar
                        Vec3 mark = WarnRing.testLast;
                        h.m_246336_(mark != null, "No mark");
                        Vec3 r = rel(h, mark);
                        // The mark must be on the ground at relative y 2, within 6 blocks of the
                        // player across the ground, and past the fence with z over 8.
                        h.m_246336_(Math.abs(r.f_82480_ - 2) < 1e-6
                                        && flat(mark, p.m_20182_()) <= 6
                                        && r.f_82481_ > 8,
                                "Not a mark on the ground beside the pillar: " + r);
                        // and not on the pillar's own cell
                        int gx = (int) Math.round(r.f_82479_) - 1;
                        int gz = (int) Math.round(r.f_82481_) - 1;
                        h.m_246336_(!(gx <= 8 && 8 <= gx + 1
                                        && gz <= 11 && 11 <= gz + 1),
                                "The mark takes the pillar's cell: " + r);
                    })
                    .m_177552_(() -> h.m_246336_(MutantLeap.landings == 1,
                            "(not landed yet: " + state(h, m) + ")"))
                    .m_177562_(() -> {
                        // After the landing no block may have changed and the player on the pillar
                        // must not be among the recorded hits.
                        h.m_246336_(snapshot(h, 12).equals(before),
                                "A block changed");
                        h.m_246336_(!MutantLeap.testHits.stream()
                                        .anyMatch(x -> x.victim()
                                                .equals(p.m_20148_())),
                                "The player on the pillar was hit");
                        clear(h);
                        ZenroVelTests.leave(h, p);
                    })
                    .m_177543_();
        });
    }

    // ===== the limits =====

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1997_s3_limits", m_177042_ = 900)
    public static void leapLimits(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            h.m_177100_();
            // Reach is checked at its edges and one step past: the pairs with 32, 40 and -40 pass,
            // while 45, 36 and -41 fail.
            h.m_246336_(MutantLeap.inReach(32, 40) && MutantLeap.inReach(0, -40)
                            && !MutantLeap.inReach(0, 45)
                            && !MutantLeap.inReach(36, 0)
                            && !MutantLeap.inReach(10, -41),
                    "His reach");

            // (a) a player he can walk to: no leap, even with the stuck time
            // cut short.
            SZConfig.testLeapStuckTicks = 20;
            // No blocks are placed before this part, so nothing stands between the walker and this
            // player.
            ServerPlayer near = HordeTestKit.player(h, new Vec3(12.5, 2, 3.5), false);
            MutantZombie walker = HordeTestKit.mutant(h, 2, 3, true);
            HordeTestKit.hunt(h, walker, near);
            boolean[] crouched = {false};
            // Records whether the walker ever crouched for a leap while alive.
            h.m_177423_(() -> crouched[0] |= walker.m_6084_()
                    && walker.act() == MutantZombie.Act.LEAP_CROUCH);

            MutantZombie[] m = {null};
            ServerPlayer[] p = {null};
            h.m_177425_()
                    .m_177546_(80, () -> {
                        // read before he is removed
                        String why = state(h, walker);
                        walker.m_146870_();
                        h.m_246336_(!crouched[0] && MutantLeap.leaps == 0,
                                "A leap at a player he can walk to: " + why);
                        walker.m_146870_();
                        ZenroVelTests.leave(h, near);
                        // (b) behind a fence, the first leap
                        fill(h, 1, 2, 7, 14, 2, 7, Blocks.f_50132_);
                        p[0] = HordeTestKit.player(h, new Vec3(8.5, 2, 11.5), false);
                        m[0] = HordeTestKit.mutant(h, 8, 3, false);
                        HordeTestKit.hunt(h, m[0], p[0]);
                    })
                    .m_177552_(() -> h.m_246336_(m[0] != null && MutantLeap.landings == 1,
                            "(no first landing yet: " + (m[0] == null
                                    ? "-" : state(h, m[0])) + ")"))
                    .m_177562_(() -> {
                        // Moves the player to z 2.5, the other side of the fence at z 7, so
                        // reaching him again would take a second leap.
                        if (p[0] != null)
                            p[0].m_20219_(h.m_177227_(new Vec3(8.5, 2, 2.5)));
                    })
                    .m_177546_(100, () -> {
                        // the player is back across the fence; within the
                        // cooldown no second leap may start
                        h.m_246336_(MutantLeap.leaps == 1
                                        && m[0].act() != MutantZombie.Act.LEAP_CROUCH,
                                "A second leap within the cooldown: " + state(h, m[0]));
                        // His relative z must stay above 7.5, north of the fence row.
                        h.m_246336_(rel(h, m[0].m_20182_()).f_82481_ > 7.5,
                                "He is not stuck south of the fence: " + state(h, m[0]));
                        // re-arm it and switch the key off (c).
                        SZConfig.testLeapCooldownTicks = 0;
                        m[0].leapReadyAt = 0;
                        SZConfig.testGreatLeap = false;
                    })
                    .m_177546_(60, () -> {
                        // Sixty ticks with the key off must bring no new leap and no crouch.
                        h.m_246336_(MutantLeap.leaps == 1
                                        && m[0].act() != MutantZombie.Act.LEAP_CROUCH,
                                "A leap with greatLeap false: " + state(h, m[0]));
                        // Once the key is back, the wait for a second leap shows the key alone
                        // held it back.
                        SZConfig.testGreatLeap = null;
                    })
                    // and the leap comes back on
                    .m_177552_(() -> h.m_246336_(MutantLeap.leaps == 2,
                            "(no second leap with the key on again: "
                                    + state(h, m[0]) + ")"))
                    .m_177562_(() -> {
                        clear(h);
                        ZenroVelTests.leave(h, p[0]);
                    })
                    .m_177543_();
        });
    }

    // ===== stepping out of the mark =====

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1997_s3_dodge", m_177042_ = 500)
    public static void stepOutOfTheMark(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // the player steps six blocks out of the ring once it is marked;
            // the leap still lands on the mark and misses him
            h.m_177100_();
            fill(h, 1, 2, 7, 14, 2, 7, Blocks.f_50132_);
            ServerPlayer p = tough(h, new Vec3(8.5, 2, 11.5));
            MutantZombie m = HordeTestKit.mutant(h, 8, 3, false);
            HordeTestKit.hunt(h, m, p);
            float[] hp0 = {0};
            Vec3[] mark = {null};

            // Waits for the crouch, so the mark is read at the warning, before he is airborne.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(
                            m.act() == MutantZombie.Act.LEAP_CROUCH,
                            "(no crouch yet: " + state(h, m) + ")"))
                    .m_177562_(() -> {
                        // The mark is kept to compare with the landing after the player has moved
                        // away.
                        mark[0] = WarnRing.testLast;
                        h.m_246336_(mark[0] != null
                                        && flat(mark[0], p.m_20182_()) <= 1.5,
                                "The mark is not at the player: " + mark[0]);
                        // out of the ring
                        p.m_6027_(p.m_20185_() - 6, p.m_20186_(),
                                p.m_20189_());
                        // Health is read after the move, so any later loss comes from the landing.
                        hp0[0] = p.m_21223_();
                    })
                    .m_177552_(() -> h.m_246336_(MutantLeap.landings == 1,
                            "(not landed yet: " + state(h, m) + ")"))
                    .m_177562_(() -> {
                        // The landing must equal the mark read at the crouch, so the leap does not
                        // follow the player once the warning is out.
                        h.m_246336_(MutantLeap.testLastLanding != null
                                        && MutantLeap.testLastLanding
                                                .equals(mark[0]),
                                "He landed off the first mark: "
                                        + MutantLeap.testLastLanding
                                        + " (the mark " + mark[0] + ")");
                        // The player six blocks away, more than the default radius of 4, must not
                        // be among the hits and must keep his health.
                        h.m_246336_(!MutantLeap.testHits.stream().anyMatch(
                                        x -> x.victim().equals(p.m_20148_()))
                                        && p.m_21223_() == hp0[0],
                                "The player out of the ring was hit: "
                                        + p.m_21223_() + " of " + hp0[0]);
                        clear(h);
                        ZenroVelTests.leave(h, p);
                    })
                    .m_177543_();
        });
    }

    // ===== blocks placed on the mark move the landing =====

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1997_s3_blocked", m_177042_ = 500)
    public static void blocksOnTheMarkMoveTheLanding(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel s = h.m_177100_();
            fill(h, 1, 2, 7, 14, 2, 7, Blocks.f_50132_);
            ServerPlayer p = tough(h, new Vec3(8.5, 2, 11.5));
            MutantZombie m = HordeTestKit.mutant(h, 8, 3, false);
            HordeTestKit.hunt(h, m, p);
            Vec3[] mark = {null};
            float[] hp0 = {0};

            // Waits until he is airborne, so the mark is fixed and the blocks go in during the
            // flight.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(
                            m.act() == MutantZombie.Act.LEAP,
                            "(not in the air yet: " + state(h, m) + ")"))
                    .m_177562_(() -> {
                        mark[0] = WarnRing.testLast;
                        h.m_246336_(mark[0] != null, "No mark");
                        // step out of the ring, and fill the mark's cell
                        // with solid blocks
                        p.m_6027_(p.m_20185_() + 4, p.m_20186_(),
                                p.m_20189_());
                        Vec3 r = rel(h, mark[0]);
                        // The cell is found as in the no-room test; the small nudge before
                        // flooring keeps a height just under a whole number on the right layer, so
                        // 1.9999 gives 2.
                        int gx = (int) Math.round(r.f_82479_) - 1;
                        int gz = (int) Math.round(r.f_82481_) - 1;
                        int y = (int) Math.floor(r.f_82480_ + 1e-3);
                        // The fill is a 2 by 2 by 2 cube from (gx, y, gz) to (gx+1, y+1, gz+1),
                        // covering the mark's cell.
                        fill(h, gx, y, gz, gx + 1, y + 1, gz + 1,
                                Blocks.f_50652_);
                    })
                    // wait until the flight is over and the landing was moved
                    .m_177552_(() -> h.m_246336_(m.act() != MutantZombie.Act.LEAP
                                    && MutantLeap.moved == 1,
                            "(still flying: " + state(h, m) + ")"))
                    .m_177562_(() -> hp0[0] = m.m_21223_())
                    .m_177544_(20)
                    .m_177562_(() -> {
                        // He must not be inside a block, and the level check on his box grown by
                        // 0.05 on every side must pass.
                        h.m_246336_(!m.m_5830_() && s.m_45756_(m,
                                        m.m_20191_().m_82406_(0.05)),
                                "He landed in the blocks: " + state(h, m));
                        // The landing is either unset or anywhere but the blocked mark.
                        h.m_246336_(MutantLeap.testLastLanding == null
                                        || !MutantLeap.testLastLanding
                                                .equals(mark[0]),
                                "He landed on the blocked mark");
                        // Any health lost in those 20 ticks fails the test.
                        h.m_246336_(m.m_21223_() >= hp0[0],
                                "He took damage after the landing: "
                                        + m.m_21223_() + " of " + hp0[0]);
                        clear(h);
                        ZenroVelTests.leave(h, p);
                    })
                    .m_177543_();
        });
    }

    // ===== the new keys =====

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1997_s3_keys", m_177042_ = 100)
    public static void mutantKeysAreNew(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // The shipped default of every new key, and the config version
            h.m_246336_(SZConfig.MUTANT_FIRE_IMMUNE.getDefault()
                            && SZConfig.MUTANT_SOUL_FIRE_SHARE
                            .getDefault() == 0.5
                            && SZConfig.MUTANT_GREAT_LEAP
                            .getDefault()
                            && SZConfig.MUTANT_LEAP_STUCK_SECONDS
                            .getDefault() == 5
                            && SZConfig.MUTANT_LEAP_WARN_SECONDS
                            .getDefault() == 1.5
                            && SZConfig.MUTANT_LEAP_UP.getDefault() == 40
                            && SZConfig.MUTANT_LEAP_ACROSS.getDefault() == 32
                            && SZConfig.MUTANT_LEAP_DAMAGE.getDefault() == 12
                            && SZConfig.MUTANT_LEAP_RADIUS.getDefault() == 4
                            && SZConfig.MUTANT_LEAP_COOLDOWN.getDefault() == 25
                            // the client's impact shake, on by default
                            && SZClientConfig.IMPACT_SHAKE.getDefault(),
                    "The new keys' defaults");
            h.m_246336_(SZConfig.CONFIG_VERSION_NOW == 11,
                    "CONFIG_VERSION_NOW " + SZConfig.CONFIG_VERSION_NOW);
            // MIGRATION_KEYS is private, so it is read by reflection; none of
            // the new keys may be in it.
            List<?> keys;
            // A failed reflective read is turned into an IllegalStateException naming the field,
            // so the test errors with a clear cause.
            try {
                Field f = SZConfig.class.getDeclaredField("MIGRATION_KEYS");
                f.setAccessible(true);
                keys = (List<?>) f.get(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No MIGRATION_KEYS: " + e);
            }
            // Each name is matched as a substring of a migration key's text, so a key such as
            // "mutant.leapUp" counts as holding "leapUp".
            List<String> fresh = List.of("fireImmune", "soulFireShare",
                    "greatLeap", "leapStuckSeconds", "leapWarnSeconds",
                    "leapUp", "leapAcross", "leapDamage", "leapRadius",
                    "leapCooldownSeconds");
            // The list must not be empty, so an empty read cannot pass the check trivially.
            h.m_246336_(!keys.isEmpty()
                            && keys.stream().map(String::valueOf).noneMatch(
                            k -> fresh.stream().anyMatch(k::contains)),
                    "A new key is a migration key: " + keys);

            h.m_177412_();
        });
    }
}
