/*
 * Game tests for the Captain's leap, each building a small arena from blocks, placing a Captain
 * zombie and one or more 60-health players, then checking the static counters in CaptainLeap and
 * CaptainRage against his position and their health. setup must run first in every test: it zeroes
 * shared state through the kits and turns the leap on, and a test that wants it off changes the
 * flag afterwards. Most tests keep him targeted on a player every tick with hunt. They assert a
 * parenthesised gate first (a landing has been counted) before the real expectation, and each
 * failure message carries the state summary.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.warrior.CaptainLeap;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.WarriorKind;
import com.zenrovel.warrior.goal.CaptainLeapGoal;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The Captain's leap: he leaps at a player, over a fence, wall or moat, never into lava or a ceiling, keeps his
 * cooldown, and raging takes only his predator leap. Only players take the landing's hurt
 * ({@link CaptainLeap#lastLandingHurt}); mobs by the spot do not.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CaptainLeapTests {

    /**
     * Structure name shared by every test here; the batch name differs per test.
     */
    private static final String ARENA = "arena";

    /**
     * Called first in every test, before whenLoaded, so counters and config overrides from an
     * earlier test do not carry over.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        WarriorTestKit.on();
        // Null clears any forced rage setting, so rage comes only from his own state; the leap
        // flag is forced on and must be overridden after this call to test it off.
        SZConfig.testCaptainRage = null;
        SZConfig.testCaptainLeap = true;
    }

    /**
     * WarriorTestKit.warrior takes only x and z, so the exact relative y given here is applied
     * afterwards, with yaw and pitch zeroed.
     */
    private static Zombie captain(GameTestHelper h, int x, int y, int z) {
        Zombie captain = WarriorTestKit.warrior(h, WarriorKind.CAPTAIN, x, z);
        Vec3 at = Vec3.m_82539_(h.m_177449_(new BlockPos(x, y, z)));
        captain.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
        WarriorTestKit.still(h, captain);
        return captain;
    }

    /** A player with 60 health, so the landing's hurt is a number rather than a death. */
    private static ServerPlayer tough(GameTestHelper h, int x, int y, int z) {
        ServerPlayer player = WarriorTestKit.vulnerable(h, x, z);
        player.m_21051_(Attributes.f_22276_).m_22100_(60.0);
        player.m_21153_(60.0F);
        Vec3 at = Vec3.m_82539_(h.m_177449_(new BlockPos(x, y, z)));
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
        return player;
    }

    /** Set on him, and keep him on it every tick while the player lives. */
    private static void hunt(GameTestHelper h, Mob captain, ServerPlayer player) {
        captain.m_6710_(player);
        h.m_177423_(() -> {
            if (captain.m_5448_() != player && player.m_6084_()) captain.m_6710_(player);
        });
    }

    /**
     * Horizontal distance only, so a landing at a different height still counts as near; e.g. dx
     * 1.2 and dz 1.6 give 2.0, which just passes the 2.0 limit.
     */
    private static double flat(Mob mob, ServerPlayer p) {
        double dx = mob.m_20185_() - p.m_20185_();
        double dz = mob.m_20189_() - p.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Where he is along the route (blocks), from the test's origin. */
    private static double relZ(GameTestHelper h, Mob mob) {
        // Subtracting the absolute origin gives a relative z; a Captain placed on block z 3 reads
        // about 3.5 if he stands at the block's centre.
        return mob.m_20189_() - h.m_177227_(Vec3.f_82478_).f_82481_;
    }

    /**
     * Both corners are inclusive, so (1,2,7)–(14,8,7) places a wall 14 wide, 7 high (y 2 to 8) and
     * 1 thick.
     */
    private static void fill(GameTestHelper h, int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) h.m_177245_(new BlockPos(x, y, z), block);
    }

    /**
     * Builds the diagnostic text used in failure messages: relative block and exact offsets, the
     * leap goal's own description, current target, running goal classes and every leap counter.
     */
    private static String state(GameTestHelper h, Mob captain) {
        String goals = captain.f_21345_.m_25386_()
                .map(g -> g.m_26015_().getClass().getSimpleName()).toList().toString();
        // Picks the first CaptainLeapGoal among his registered goals and prints "-" when he has
        // none.
        String leap = captain.f_21345_.m_148105_().stream()
                .filter(g -> g.m_26015_() instanceof CaptainLeapGoal)
                .map(g -> g.m_26015_().toString()).findFirst().orElse("-");
        return RaidTestKit.rel(h, captain.m_20183_())
                + String.format(" (x %.2f y %.2f z %.2f)", captain.m_20185_()
                        - h.m_177227_(Vec3.f_82478_).f_82479_, captain.m_20186_()
                        - h.m_177227_(Vec3.f_82478_).f_82480_, relZ(h, captain))
                + ", " + leap
                + ", target " + (captain.m_5448_() != null
                        ? captain.m_5448_().m_7755_().getString() : null)
                + ", running " + goals
                + ", leaps " + CaptainLeap.leaps
                + " (over " + CaptainLeap.overLeaps + ")"
                + " landings " + CaptainLeap.landings
                + " takeoffs " + CaptainLeap.takeoffs
                + ", rage leaps " + CaptainRage.leaps;
    }

    // Plain ground: he springs at the player, and the landing hurts only players.
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_leap_enemy", m_177042_ = 300)
    public static void captainLeapsAtAPlayerAndHurtsOnlyPlayers(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            Zombie captain = captain(h, 7, 2, 3);
            ServerPlayer a = tough(h, 7, 2, 10);
            ServerPlayer b = tough(h, 12, 2, 12);   // farther off: must not take it
            // Placed at x 6 beside player a at x 7, z 10, so it is one block from where he should
            // land.
            Pig pig = h.m_177168_(EntityType.f_20510_, 6, 2, 10);   // 1 from the spot
            pig.m_21557_(true);
            Zombie zombie = WarriorTestKit.holding(h, ItemStack.f_41583_, 8, 9);
            zombie.m_21557_(true);
            hunt(h, captain, a);

            // Minus one marks "not measured yet"; the tick callback below fills both slots once,
            // on the first tick that sees a landing, so the distances are those at landing rather
            // than at the end.
            double[] near = {-1, -1};
            h.m_177423_(() -> {
                if (near[0] < 0 && CaptainLeap.landings > 0) {
                    near[0] = pig.m_20270_(captain);
                    near[1] = zombie.m_20270_(captain);
                }
            });   // measured at the landing
            h.m_177361_(() -> {
                h.m_246336_(CaptainLeap.landings > 0,
                        "(no leap landed yet: " + state(h, captain) + ")");
                String where = String.format(
                        "landed %.1f from a (flat), the pig %.1f off, the zombie %.1f off",
                        flat(captain, a), near[0], near[1]);
                // Exactly one calm leap, ending within 2 flat blocks of a, with no rage and no
                // predator leaps.
                h.m_246336_(CaptainLeap.leaps == 1 && flat(captain, a) <= 2.0
                        && !CaptainRage.is(captain) && CaptainRage.leaps == 0,
                        "Not a calm leap to the player: " + where + "; " + state(h, captain));
                // The player within reach must be listed in lastLandingHurt and have lost health;
                // b, placed five blocks across and two along from a, must be neither.
                h.m_246336_(CaptainLeap.lastLandingHurt.contains(a.m_20148_())
                        && a.m_21223_() < a.m_21233_()
                        && !CaptainLeap.lastLandingHurt.contains(b.m_20148_())
                        && b.m_21223_() == b.m_21233_(),
                        "The landing did not hurt just the player within 2: " + where
                                + ", a " + a.m_21223_() + ", b " + b.m_21223_());
                // Without this, the mob check below could pass only because the pig or zombie was
                // out of reach, not because mobs are spared.
                h.m_246336_(near[0] <= 2.0 && near[1] <= 2.0,
                        "(the pig and the zombie were not within the landing's reach: " + where + ")");
                h.m_246336_(pig.m_21223_() == pig.m_21233_()
                        && zombie.m_21223_() == zombie.m_21233_(),
                        "The landing hurt a mob: " + where);
                ZenroVelTests.leave(h, a);
                ZenroVelTests.leave(h, b);
            });
        });
    }

    // A fence line between them: he leaps it, and the landing hurts the player behind it.
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_leap_fence", m_177042_ = 300)
    public static void captainLeapsOverAFenceToAPlayerBehindIt(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Fence across x 1 to 14 at z 6, between him at z 4 and the player at z 7, with two
            // connection properties set to true so the line joins up.
            for (int x = 1; x <= 14; x++) {   // a fence across the arena
                h.m_177252_(new BlockPos(x, 2, 6), Blocks.f_50132_.m_49966_()
                        .m_61124_(FenceBlock.f_52310_, true)
                        .m_61124_(FenceBlock.f_52312_, true));
            }
            Zombie captain = captain(h, 7, 2, 4);
            ServerPlayer a = tough(h, 7, 2, 7);

            hunt(h, captain, a);
            h.m_177361_(() -> {
                h.m_246336_(CaptainLeap.landings > 0,
                        "(no leap landed yet: " + state(h, captain) + ")");
                // One over-leap, and a relative z above 6.7 puts him past the fence row at block z
                // 6 on the player's side.
                h.m_246336_(CaptainLeap.overLeaps == 1 && relZ(h, captain) > 6.7
                        && flat(captain, a) <= 2.0,
                        "Not over the fence by the player: " + state(h, captain));
                h.m_246336_(CaptainLeap.lastLandingHurt.contains(a.m_20148_()),
                        "The landing behind the fence did not hurt the player");
                ZenroVelTests.leave(h, a);
            });
        });
    }

    // A seven-high stone wall: he leaps over it and lands unhurt by the player.
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_leap_wall", m_177042_ = 300)
    public static void captainLeapsOverAWallSevenHigh(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Stone from y 2 to y 8 at z 7, seven blocks high, across the arena.
            fill(h, 1, 2, 7, 14, 8, 7, Blocks.f_50069_);
            Zombie captain = captain(h, 7, 2, 3);
            ServerPlayer a = tough(h, 7, 2, 11);

            hunt(h, captain, a);
            h.m_177361_(() -> {
                h.m_246336_(CaptainLeap.landings > 0,
                        "(no leap landed yet: " + state(h, captain) + ")");
                // The wall block spans relative z 7 to 8, so above 8.0 means he is past its far
                // face; he must also be alive at full health after coming down.
                h.m_246336_(CaptainLeap.overLeaps == 1 && relZ(h, captain) > 8.0
                        && flat(captain, a) <= 2.0
                        && captain.m_6084_() && captain.m_21223_() == captain.m_21233_(),
                        "Not over the wall by the player (unhurt): health "
                                + captain.m_21223_() + ", " + state(h, captain));
                ZenroVelTests.leave(h, a);
            });
        });
    }

    // A moat of water seven blocks wide: one arc, and he comes down by the player, out of the water.
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_leap_moat", m_177042_ = 300)
    public static void captainLeapsOverAMoatSevenWide(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Both cliffs are stone from y 2 to 4, so their tops are stood on at y 5, where the
            // Captain and the player are placed.
            fill(h, 1, 2, 1, 14, 4, 4, Blocks.f_50069_);    // the cliff he is on, three up
            fill(h, 1, 2, 12, 14, 4, 14, Blocks.f_50069_);  // the cliff the player is on
            // Water fills z 5 to 11, seven blocks, at y 2 and 3, below the cliff tops.
            fill(h, 1, 2, 5, 14, 3, 11, Blocks.f_49990_);   // between them: seven of water
            Zombie captain = captain(h, 7, 5, 3);   // on the top
            ServerPlayer a = tough(h, 7, 5, 13);

            hunt(h, captain, a);
            h.m_177361_(() -> {
                h.m_246336_(CaptainLeap.landings > 0,
                        "(no leap landed yet: " + state(h, captain) + ")");
                // Above 12.0 puts him on the player's cliff, which starts at z 12; he also must
                // not end up in the water.
                h.m_246336_(CaptainLeap.overLeaps == 1 && relZ(h, captain) > 12.0
                        && flat(captain, a) <= 2.0 && !captain.m_20069_(),
                        "Not over the moat by the player: " + state(h, captain));
                ZenroVelTests.leave(h, a);
            });
        });
    }

    // With nothing to land in but lava, he does not leap; once the lava is stone, he does.
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_leap_lava", m_177042_ = 400)
    public static void captainNeverLeapsIntoLava(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            fill(h, 1, 2, 1, 14, 2, 14, Blocks.f_50069_);
            // A 5×5 lava square from x 5 to 9, z 9 to 13, centred on the player's block (7, 11),
            // which is then set back to stone so only the player has footing there.
            fill(h, 5, 2, 9, 9, 2, 13, Blocks.f_49991_);    // lava around the player, and a block in it to stand on
            h.m_177245_(new BlockPos(7, 2, 11), Blocks.f_50069_);
            Zombie captain = captain(h, 7, 3, 4);
            ServerPlayer a = tough(h, 7, 3, 11);
            // keepUp runs on the player every tick for the whole test, including the 100-tick
            // wait.
            h.m_177423_(() -> ZenroVelTests.keepUp(a));

            hunt(h, captain, a);
            boolean[] burnt = {false};
            // The or-assignment latches: one tick in lava or on fire fails the later checks even
            // if he is out of it again.
            h.m_177423_(() -> burnt[0] |= captain.m_20077_() || captain.m_6060_());
            // A sequence: the first step runs after the 100-tick wait it is given, checks no leap
            // happened, then covers the lava; the next step waits for a landing, and the last
            // checks the result.
            h.m_177425_().m_177544_(100).m_177562_(() -> {
                h.m_246336_(CaptainLeap.leaps == 0 && !burnt[0],
                        "He leapt with only lava to land in: " + state(h, captain));
                // Same bounds as the lava fill, so every lava block becomes stone and the whole
                // square can be landed on.
                fill(h, 5, 2, 9, 9, 2, 13, Blocks.f_50069_);    // the lava skinned over with stone
            }).m_177552_(() -> {
                h.m_246336_(CaptainLeap.landings > 0,
                        "(no leap once the lava was gone: " + state(h, captain) + ")");
            }).m_177562_(() -> {
                // burnt still covers the whole test, so touching lava before or during the allowed
                // leap also fails.
                h.m_246336_(!burnt[0] && flat(captain, a) <= 2.0,
                        "Burnt, or not by the player: " + state(h, captain));
                ZenroVelTests.leave(h, a);
            }).m_177543_();
        });
    }

    // A ceiling two blocks up: he does not leap into it; with the roof off, he does.
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_leap_ceiling", m_177042_ = 400)
    public static void captainNeverLeapsThroughACeiling(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // With the floor at y 2, a ceiling at y 4 leaves only y 2 and 3 free, two blocks.
            fill(h, 1, 4, 1, 14, 4, 14, Blocks.f_50058_);   // a ceiling two blocks up
            Zombie captain = captain(h, 7, 2, 3);
            ServerPlayer a = tough(h, 7, 2, 10);
            h.m_177423_(() -> ZenroVelTests.keepUp(a));

            hunt(h, captain, a);
            boolean[] inWall = {false};
            // Latches true if the world reports his box, narrowed by 0.001, as not free of
            // collision, so faces only touching a block do not count.
            h.m_177423_(() -> inWall[0] |=
                    !captain.m_9236_().m_45756_(captain, captain.m_20191_().m_82406_(0.001)));
            h.m_177425_().m_177544_(100).m_177562_(() -> {
                h.m_246336_(CaptainLeap.leaps == 0 && !inWall[0],
                        "He leapt under a roof two blocks up: " + state(h, captain));
                // The same layer replaced, so the space above him is open for the second half of
                // the sequence.
                fill(h, 1, 4, 1, 14, 4, 14, Blocks.f_50016_);   // the roof off
            }).m_177552_(() -> {
                h.m_246336_(CaptainLeap.landings > 0,
                        "(no leap once the roof was off: " + state(h, captain) + ")");
            }).m_177562_(() -> {
                // inWall covers both phases, so a leap into the ceiling during the wait fails here
                // even if the earlier check was passed.
                h.m_246336_(!inWall[0], "He was in a block: " + state(h, captain));
                ZenroVelTests.leave(h, a);
            }).m_177543_();
        });
    }

    // A ceiling three blocks up: his hop stays under it and lands him by the player.
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_leap_low", m_177042_ = 300)
    public static void captainHopsUnderALowCeiling(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // A roof at y 5 leaves y 2 to 4 free, one block more than the ceiling test, enough for
            // a lower hop to be expected.
            fill(h, 1, 5, 1, 14, 5, 14, Blocks.f_50069_);
            Zombie captain = captain(h, 7, 2, 3);
            ServerPlayer a = tough(h, 7, 2, 10);
            h.m_177423_(() -> ZenroVelTests.keepUp(a));

            hunt(h, captain, a);
            boolean[] inWall = {false};
            h.m_177423_(() -> inWall[0] |=
                    !captain.m_9236_().m_45756_(captain, captain.m_20191_().m_82406_(0.001)));
            h.m_177361_(() -> {
                h.m_246336_(CaptainLeap.landings > 0,
                        "(no hop landed yet: " + state(h, captain) + ")");
                h.m_246336_(!inWall[0] && flat(captain, a) <= 2.0,
                        "Not by the player, or in the ceiling: " + state(h, captain));
                ZenroVelTests.leave(h, a);
            });
        });
    }

    // Two leaps, at least his 160-tick cooldown apart.
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_leap_cooldown", m_177042_ = 500)
    public static void captainLeapCooldownHolds(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            Zombie captain = captain(h, 7, 2, 3);
            ServerPlayer a = tough(h, 7, 2, 10);
            h.m_177423_(() -> ZenroVelTests.keepUp(a));

            hunt(h, captain, a);
            boolean[] moved = {false};
            // Moving the player right after the first landing keeps a target in leap range, so the
            // only thing delaying the second leap is the cooldown.
            h.m_177423_(() -> {   // the player moves seven blocks off the moment the first leap lands
                if (!moved[0] && CaptainLeap.landings == 1) {
                    moved[0] = true;
                    // Moves the player seven blocks back towards the far side from where he
                    // landed; e.g. a landing at relative z 9.6 puts the player at 2.6, one at 6.0
                    // puts them at 13.0.
                    double z = relZ(h, captain) > 7.5 ? relZ(h, captain) - 7.0 : relZ(h, captain) + 7.0;
                    Vec3 base = h.m_177227_(Vec3.f_82478_);
                    // Clamped to 1.5–13.5 so the player stays inside the arena: a landing at 7.0
                    // would give 14.0 and is held at 13.5.
                    a.m_7678_(captain.m_20185_(), captain.m_20186_(), base.f_82481_ + Math.max(1.5,
                            Math.min(13.5, z)), 0.0F, 0.0F);
                }
            });
            h.m_177361_(() -> {
                h.m_246336_(CaptainLeap.takeoffs.size() >= 2,
                        "(no second leap yet: " + state(h, captain) + ")");
                // takeoffs holds one entry per leap start; the first two are subtracted for the
                // tick gap, which is why size ≥ 2 is checked first.
                long gap = CaptainLeap.takeoffs.get(1) - CaptainLeap.takeoffs.get(0);
                h.m_246336_(gap >= 160,
                        "The second leap came " + gap + " ticks after the first (cooldown 160): "
                                + state(h, captain));
                ZenroVelTests.leave(h, a);
            });
        });
    }

    // Raging, he takes only his predator leap, ready again 120 ticks after the first.
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_leap_rage", m_177042_ = 300)
    public static void ragingCaptainLeapsAsAPredatorMoreOften(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            Zombie captain = captain(h, 7, 2, 3);
            ServerPlayer a = tough(h, 7, 2, 11);
            h.m_177423_(() -> ZenroVelTests.keepUp(a));

            // Minus one until the per-tick check first sees a predator leap; the value stored is
            // the game time of that tick.
            long[] leapt = {-1};
            h.m_177423_(() -> {   // the game time of his first predator leap
                if (leapt[0] < 0 && CaptainRage.leaps > 0) leapt[0] = h.m_177100_().m_46467_();
            });
            // No hunt call here; his health is lowered with hurtTo, and the test then expects
            // predator leaps counted by CaptainRage, not calm ones.
            WarriorTestKit.hurtTo(h, captain, 0.4F);
            h.m_177361_(() -> {
                h.m_246336_(CaptainRage.landings > 0,
                        "(no predator leap landed yet: " + state(h, captain) + ")");
                CaptainRage.State s = CaptainRage.state(captain);
                // With no rage state, wait is −1, which is far from 120 and fails the next check.
                long wait = s != null ? s.leapReady - leapt[0] : -1;
                // Allows two ticks either way between the recorded leap tick and leapReady; e.g.
                // leapt at 1000 with leapReady at 1121 gives 121 and passes, 1123 would fail.
                h.m_246336_(CaptainLeap.leaps == 0 && Math.abs(wait - 120) <= 2,
                        "Raging, not his predator leap every 120 ticks (next in " + wait + "): "
                                + state(h, captain));
                ZenroVelTests.leave(h, a);
            });
        });
    }

    // With captainLeap off he makes no leap, calm or raging, and stays near where he started.
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_leap_off", m_177042_ = 300)
    public static void captainLeapOffIsOneNineTwo(GameTestHelper h) {
        setup(h);
        // Set after setup, which forces the flag back on.
        SZConfig.testCaptainLeap = false;
        ZenroVelTests.whenLoaded(h, () -> {
            Zombie captain = captain(h, 7, 2, 3);
            ServerPlayer a = tough(h, 7, 2, 10);
            h.m_177423_(() -> ZenroVelTests.keepUp(a));
            hunt(h, captain, a);

            h.m_177425_().m_177544_(100).m_177562_(() -> {
                // He starts on block z 3 (relative z about 3.5), so below 4.0 allows under half a
                // block of drift towards the player and rules out any leap.
                h.m_246336_(CaptainLeap.leaps == 0 && CaptainRage.leaps == 0 && relZ(h, captain) < 4.0,
                        "A leap with captainLeap off: " + state(h, captain));
                ZenroVelTests.leave(h, a);
            }).m_177543_();
        });
    }
}
