package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.warrior.WarriorKind;
import com.zenrovel.warrior.goal.ShieldGoal;
import com.zenrovel.warrior.goal.SwordGoal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests of the shieldbearer's pace, hits and wall, and of the
 * swordsman's lunge over obstacles.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ShieldFixTests {

    private static final String ARENA = "arena";

    static void setup(GameTestHelper h) { ZenroVelTests.setup(h); }

    private static void whenLoaded(GameTestHelper h, Runnable body) {
        ZenroVelTests.whenLoaded(h, body);
    }

    /** One-line state of a fighter: position, goal, task, pace and what runs. */
    private static String state(GameTestHelper h, Mob m, ServerPlayer p) {
        ZombieMind mind = ZombieMind.get(m);
        String warriorGoal = m.f_21345_.m_148105_().stream()
                .filter(g -> g.m_26015_() instanceof ShieldGoal
                        || g.m_26015_() instanceof SwordGoal)
                .map(g -> g.m_26015_() + (g.m_7620_() ? " running" : " idle"))
                .findFirst().orElse("-");
        return RaidTestKit.rel(h, m.m_20183_())
                + String.format(" %.1f off, ", m.m_20270_(p)) + warriorGoal
                + ", task " + (mind != null ? mind.task : null)
                + ", pace " + m.m_21566_().m_24999_()
                + ", running " + m.f_21345_.m_25386_()
                        .map(g -> g.m_26015_().getClass().getSimpleName()).toList();
    }

    /**
     * A shieldbearer pursues its player at a plain zombie's pace and reaches
     * it about as soon.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_shield_pace", m_177042_ = 400)
    public static void shieldbearerReachesLikeAZombie(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        whenLoaded(h, () -> race(h, false));
    }

    /**
     * With {@code testShieldSpeed} 0.75 the bearer walks at 1.8.8's pace 0.75
     * and arrives clearly later than a plain zombie.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_shield_old_pace", m_177042_ = 500)
    public static void shieldSpeedOldPaceIsOneEightEight(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        SZConfig.testShieldSpeed = 0.75;
        whenLoaded(h, () -> race(h, true));
    }

    /**
     * One race for both speed tests: the tick of the first hit on each player
     * (both must be hit), and the bearer's move pace while its shield goal
     * runs and it walks toward its player from more than 3 blocks off. By
     * default the pace is 1.0 and the bearer is at most 1.2x + 10 ticks late;
     * old, the pace is 0.75 and it arrives at least 1.4x later.
     */
    private static void race(GameTestHelper h, boolean old) {
        var bearerPlayer = WarriorTestKit.vulnerable(h, 3, 14);
        var plainPlayer = WarriorTestKit.vulnerable(h, 12, 14);
        var bearer = WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 3, 2);
        var plain = WarriorTestKit.holding(h, ItemStack.f_41583_, 12, 2);
        bearer.m_6710_(bearerPlayer);
        plain.m_6710_(plainPlayer);
        ServerLevel level = h.m_177100_();
        long start = level.m_46467_();
        // Index 0 is the tick of the first hit on the bearer's player and index 1 that of the
        // plain zombie's player, both counted from start; -1 means not hit yet.
        long[] bearerHit = {-1, -1}; // first hit on the bearer's / plain's player
        // Running minimum and maximum of the bearer's pace; they start reversed so that the first
        // sample sets both.
        double[] bearerPace = {Double.MAX_VALUE, 0};

        h.m_177423_(() -> {
            long t = level.m_46467_();
            if (bearerHit[0] < 0 && bearerPlayer.m_21223_() < bearerPlayer.m_21233_()) {
                bearerHit[0] = t - start;
            }
            if (bearerHit[1] < 0 && plainPlayer.m_21223_() < plainPlayer.m_21233_()) {
                bearerHit[1] = t - start;
            }
            // Pace is sampled only while the shield goal runs, a path is in progress and the
            // player is more than 3 blocks off, so the slower steps of the last approach and any
            // other goal do not count.
            boolean approaching = bearer.f_21345_.m_25386_()
                    .anyMatch(g -> g.m_26015_() instanceof ShieldGoal)
                    && bearer.m_21573_().m_26572_()
                    && bearer.m_20270_(bearerPlayer) > 3.0;
            if (approaching) {
                double pace = bearer.m_21566_().m_24999_();
                bearerPace[0] = Math.min(bearerPace[0], pace);
                bearerPace[1] = Math.max(bearerPace[1], pace);
            }
            // The players are healed every tick so that a later hit cannot kill them before both
            // first hits are recorded.
            ZenroVelTests.keepUp(bearerPlayer);
            ZenroVelTests.keepUp(plainPlayer);
        });
        // Checked every tick until it passes or the 400-tick timeout fails the test; the first
        // check holds the failure back until both players have been hit at least once.
        h.m_177361_(() -> {
            h.m_246336_(bearerHit[0] >= 0 && bearerHit[1] >= 0, "(not both hit yet: bearer "
                    + state(h, bearer, bearerPlayer) + "; plain " + state(h, plain, plainPlayer) + ")");
            String times = "the bearer hit at tick " + bearerHit[0] + ", the plain zombie at "
                    + bearerHit[1] + ", the bearer's pace " + bearerPace[0] + ".." + bearerPace[1];
            if (old) {
                // Both ends of the range must lie within 1e-6 of 0.75, so a single approach tick
                // at another pace fails the test.
                h.m_246336_(Math.abs(bearerPace[0] - 0.75) < 1e-6
                                && Math.abs(bearerPace[1] - 0.75) < 1e-6,
                        "Not 1.8.8's pace 0.75: " + times);
                // Example: if the plain zombie hits at tick 100, the bearer must hit at tick 140
                // or later.
                h.m_246336_(bearerHit[0] >= bearerHit[1] * 1.4,
                        "With shieldSpeed 0.75 the bearer was not slower: " + times);
            } else {
                h.m_246336_(Math.abs(bearerPace[0] - 1.0) < 1e-6
                                && Math.abs(bearerPace[1] - 1.0) < 1e-6,
                        "Not a plain zombie's pace: " + times);
                // Example: if the plain zombie hits at tick 100, the bearer may hit at tick 130 at
                // the latest, since 100 * 1.2 + 10 = 130; the 10 ticks give room for a short race.
                h.m_246336_(bearerHit[0] <= bearerHit[1] * 1.2 + 10,
                        "The bearer came too late: " + times);
            }
            ZenroVelTests.leave(h, bearerPlayer);
            ZenroVelTests.leave(h, plainPlayer);
        });
    }

    /**
     * Without parries, a shieldbearer deals at least nine tenths of what a
     * swordsman deals to its player over the first twelve seconds.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_shield_hits", m_177042_ = 400)
    public static void shieldbearerHitsLikeASwordsman(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        SZConfig.testParryChance = 0;
        whenLoaded(h, () -> {
            var bearerPlayer = WarriorTestKit.vulnerable(h, 3, 8);
            var swordPlayer = WarriorTestKit.vulnerable(h, 12, 8);
            var bearer = WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 3, 7);
            var swordsman = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, 12, 7);
            bearer.m_6710_(bearerPlayer);
            swordsman.m_6710_(swordPlayer);
            ServerLevel level = h.m_177100_();
            long start = level.m_46467_();
            float[] bearerDealt = {0}, swordDealt = {0};

            // Missing health is summed every tick for the first 240 ticks;
            // keepUp heals the players again in between.
            h.m_177423_(() -> {
                // Only the first 240 ticks, twelve seconds, are counted, so both fighters are
                // measured over the same window however long the test runs.
                if (level.m_46467_() - start <= 240) {
                    // Health is restored every tick, so the missing health on a tick is what was
                    // dealt since the last heal; a player that is not healed would add the same
                    // loss on every tick.
                    bearerDealt[0] += bearerPlayer.m_21233_() - bearerPlayer.m_21223_();
                    swordDealt[0] += swordPlayer.m_21233_() - swordPlayer.m_21223_();
                }
                ZenroVelTests.keepUp(bearerPlayer);
                ZenroVelTests.keepUp(swordPlayer);
            });
            h.m_177361_(() -> {
                h.m_246336_(level.m_46467_() - start > 240, "(still counting: bearer "
                        + bearerDealt[0] + ", swordsman " + swordDealt[0] + ")");
                // A swordsman that dealt nothing would let a bearer that also dealt nothing pass,
                // which is why swordDealt must be above 0.
                h.m_246336_(swordDealt[0] > 0 && bearerDealt[0] >= swordDealt[0] * 0.9f,
                        "In 12 s the bearer dealt " + bearerDealt[0] + ", the swordsman "
                        + swordDealt[0] + " (" + state(h, bearer, bearerPlayer) + ")");
                ZenroVelTests.leave(h, bearerPlayer);
                ZenroVelTests.leave(h, swordPlayer);
            });
        });
    }

    /** The combined distance of the bearers to the player, in blocks. */
    private static double sum(List<Zombie> bearers, ServerPlayer player) {
        return bearers.stream().mapToDouble(b -> b.m_20270_(player)).sum();
    }

    /**
     * Three shieldbearers before a captain form a wall, close on the player
     * steadily, and reach and hurt the player within 260 ticks. No outer
     * bearer may be sent to a wall slot across the player's x.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_shield_wall", m_177042_ = 400)
    public static void shieldWallAdvancesAndCharges(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        SZConfig.testParryChance = 0;
        whenLoaded(h, () -> {
            var player = WarriorTestKit.vulnerable(h, 7, 14);
            var captain = WarriorTestKit.warrior(h, WarriorKind.CAPTAIN, 7, 1);
            var bearers = List.of(
                    WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 4, 3),
                    WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 7, 3),
                    WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 10, 3));
            captain.m_6710_(player);
            bearers.forEach(b -> b.m_6710_(player));
            ServerLevel level = h.m_177100_();
            long start = level.m_46467_();
            boolean[] walled = new boolean[3];
            // Until all have arrived, the summed distance must shrink by more
            // than a block every 40 ticks, or the test records why it stalled.
            double[] lastSum = {sum(bearers, player)};
            long[] lastAt = {start};
            long[] reachedAt = {-1};
            long[] hurt = {0};
            List<String> sums = new ArrayList<>();
            String[] stuck = {null};

            h.m_177423_(() -> {
                long t = level.m_46467_();
                for (int i = 0; i < 3; i++) {
                    ZombieMind mind = ZombieMind.get(bearers.get(i));
                    // The flag only ever rises; a bearer that stood in the wall for one tick
                    // counts even if it left the wall later.
                    walled[i] |= mind != null && mind.task == ZombieMind.Activity.SHIELD_WALL;
                    // The left bearer must not get a slot right of the player's x,
                    // nor the right bearer one left of it.
                    Vec3 slot = mind != null ? mind.wallSlot : null;
                    // Only the first crossing is recorded; stuck then holds that reason and the
                    // test fails on it.
                    if (slot != null && stuck[0] == null
                            && (i == 0 && slot.f_82479_ > player.m_20185_()
                                    || i == 2 && slot.f_82479_ < player.m_20185_())) {
                        stuck[0] = "Bearer " + i + " was sent across the line to " + slot
                                + " at tick " + (t - start);
                    }
                }
                if (player.m_21223_() < player.m_21233_()) hurt[0]++;
                ZenroVelTests.keepUp(player);
                // Reached means all three bearers stand within 2.5 blocks of the player on the
                // same tick; from then on no more progress checks run.
                boolean gathered = bearers.stream().allMatch(b -> b.m_20270_(player) <= 2.5);
                if (gathered && reachedAt[0] < 0) reachedAt[0] = t - start;
                // Sampled every 40 ticks. Example: sums 30.0 then 29.5 stall, because 29.5 is not
                // below 30.0 - 1.0.
                if (reachedAt[0] < 0 && t - lastAt[0] >= 40) {
                    double s = sum(bearers, player);
                    sums.add(String.format("%d:%.1f", t - start, s));
                    if (s > lastSum[0] - 1.0 && stuck[0] == null) {
                        stuck[0] = "No progress in 2 s at tick " + (t - start) + ": sums "
                                + sums + "; "
                                + bearers.stream().map(b -> state(h, b, player)).toList();
                    }
                    // The new sum becomes the base even after a stall, but stuck keeps the first
                    // reason.
                    lastSum[0] = s;
                    lastAt[0] = t;
                }
            });
            h.m_177361_(() -> {
                // The sequence of checks matters: a recorded stall or crossing fails at once, even
                // though the wall may still reach the player later.
                h.m_246336_(stuck[0] == null, stuck[0]);
                // All bearers must have gathered within 2.5 blocks and the
                // player must have been hurt.
                h.m_246336_(reachedAt[0] >= 0 && hurt[0] > 0, "(not all at the player yet: sums "
                        + sums + ", hurt " + hurt[0] + "; "
                        + bearers.stream().map(b -> state(h, b, player)).toList() + ")");
                // The wall must have gathered by tick 260 even when the 400-tick timeout is
                // longer.
                h.m_246336_(reachedAt[0] <= 260,
                        "The wall reached the player only at tick " + reachedAt[0] + ": sums " + sums);
                for (int i = 0; i < 3; i++) {
                    h.m_246336_(walled[i], "Bearer " + i + " never stood in the wall: sums " + sums);
                }
                ZenroVelTests.leave(h, player);
            });
        });
    }

    // ---- the lunge tests ---------------------------------------------------

    /** Raises the floor: rows {@code zFrom} to {@code zTo} at height 2 become stone. */
    private static void raised(GameTestHelper h, int zFrom, int zTo) {
        // Height 2 here is the row that row() fills, which lifts the walking surface of these rows
        // by one block.
        for (int z = zFrom; z <= zTo; z++) row(h, 2, z, Blocks.f_50069_);
    }

    /** Sets x 1 to 14 of row {@code z} at height {@code y} to the block. */
    private static void row(GameTestHelper h, int y, int z, Block b) {
        // Only x 1 to 14 is filled, so the rest of the arena at that height stays as it was.
        for (int x = 1; x <= 14; x++) h.m_177245_(new BlockPos(x, y, z), b);
    }

    /**
     * Places a swordsman at {@code swordZ} and its player at {@code playerZ},
     * both at x 7 and raised by {@code rise - 2} when {@code rise} is not 2.
     * The swordsman is held still and targets the player; the player is
     * stored in {@code holder[0]} and the swordsman returned.
     */
    private static Zombie duel(GameTestHelper h, ServerPlayer[] holder,
                               int swordZ, int playerZ, int rise) {
        var player = WarriorTestKit.vulnerable(h, 7, playerZ);
        var swordsman = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, 7, swordZ);
        // At rise 2 both stay on the plain floor; at rise 3 both are lifted one block onto the
        // raised rows.
        if (rise != 2) {
            // onto the raised floor; the swordsman is turned round
            player.m_7678_(player.m_20185_(), player.m_20186_() + (rise - 2), player.m_20189_(), 0.0F, 0.0F);
            swordsman.m_7678_(swordsman.m_20185_(), swordsman.m_20186_() + (rise - 2), swordsman.m_20189_(),
                    180.0F, 0.0F);
        }
        // The swordsman is held still before it is given a target, so it cannot start toward the
        // player before the obstacle is in place.
        WarriorTestKit.still(h, swordsman);
        swordsman.m_6710_(player);
        holder[0] = player;
        return swordsman;
    }

    /** The swordsman's state plus its relative z and y, ground contact and the lunge count. */
    private static String sword(GameTestHelper h, Zombie s, ServerPlayer p) {
        return state(h, s, p) + String.format(", at z %.2f y %.2f",
                        s.m_20189_() - h.m_177227_(Vec3.f_82478_).f_82481_,
                        s.m_20186_() - h.m_177227_(Vec3.f_82478_).f_82480_)
                + ", on ground " + s.m_20096_() + ", lunges " + SwordGoal.lunges;
    }

    /** A swordsman lunges over a one-block fence, lands beyond it and hurts its player. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_lunge_fence", m_177042_ = 300)
    public static void swordsmanLungesOverAFence(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        SZConfig.testParryChance = 0;
        whenLoaded(h, () -> {
            // A fence in row 7 between the swordsman at z 4 and the player at z 10.
            row(h, 2, 7, Blocks.f_50132_);
            ServerPlayer[] p = new ServerPlayer[1];
            Zombie sword = duel(h, p, 4, 10, 2);
            ServerPlayer player = p[0];
            long[] hurt = WarriorTestKit.hurts(h, player);
            h.m_177361_(() -> {
                double z = sword.m_20189_() - h.m_177227_(Vec3.f_82478_).f_82481_;
                // z above 7.7 puts the swordsman past the fence row; ground contact rules out a
                // swordsman still in the air.
                h.m_246336_(SwordGoal.lunges >= 1 && sword.m_20096_() && z > 7.7 && hurt[0] > 0,
                        "(not over the fence yet: " + sword(h, sword, p[0]) + ", hurt " + hurt[0] + ")");
                ZenroVelTests.leave(h, player);
            });
        });
    }

    /**
     * A swordsman lunges over a two-block water channel between raised
     * floors, lands dry beyond it and hurts its player.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_lunge_moat", m_177042_ = 300)
    public static void swordsmanLungesOverAMoat(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        SZConfig.testParryChance = 0;
        whenLoaded(h, () -> {
            // Raised floor on both sides, water in rows 6 and 7 between.
            raised(h, 1, 5);
            row(h, 2, 6, Blocks.f_49990_);
            row(h, 2, 7, Blocks.f_49990_);
            raised(h, 8, 14);
            ServerPlayer[] p = new ServerPlayer[1];
            Zombie sword = duel(h, p, 4, 10, 3);
            ServerPlayer player = p[0];
            long[] hurt = WarriorTestKit.hurts(h, player);
            h.m_177361_(() -> {
                double z = sword.m_20189_() - h.m_177227_(Vec3.f_82478_).f_82481_;
                // Not in water and past z 8.0 means it landed on the far raised floor and not in
                // the channel.
                h.m_246336_(SwordGoal.lunges >= 1 && sword.m_20096_() && !sword.m_20069_()
                                && z > 8.0 && hurt[0] > 0,
                        "(not over the moat yet: " + sword(h, sword, p[0]) + ", hurt " + hurt[0] + ")");
                ZenroVelTests.leave(h, player);
            });
        });
    }

    /**
     * A four-block gap is too wide: no lunge. Once it is narrowed to three
     * blocks, the swordsman lunges across.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_lunge_gap", m_177042_ = 400)
    public static void noLungeOverAWideGap(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        SZConfig.testParryChance = 0;
        whenLoaded(h, () -> {
            // Raised rows 1 to 4 and 9 to 14 leave rows 5 to 8 low, a gap four blocks wide.
            raised(h, 1, 4);
            raised(h, 9, 14);
            ServerPlayer[] p = new ServerPlayer[1];
            Zombie sword = duel(h, p, 3, 10, 3);
            ServerPlayer player = p[0];
            WarriorTestKit.hurts(h, player);

            // After 80 ticks without a lunge the gap is narrowed, and the
            // swordsman must then cross it.
            h.m_177425_().m_177544_(80).m_177562_(() -> {
                h.m_246336_(SwordGoal.lunges == 0,
                        "A lunge over a gap 4 wide: " + sword(h, sword, player));
                // Raising row 8 narrows the gap to rows 5 to 7, three blocks.
                row(h, 2, 8, Blocks.f_50069_);
            }).m_177552_(() -> h.m_246336_(SwordGoal.lunges >= 1 && sword.m_20096_()
                                    && sword.m_20189_() - h.m_177227_(Vec3.f_82478_).f_82481_ > 8.0,
                            "(no lunge over 3 yet: " + sword(h, sword, player) + ")"))
                    .m_177562_(() -> ZenroVelTests.leave(h, player)).m_177543_();
        });
    }

    /**
     * No lunge over lava, and the swordsman does not burn. Once the lava is
     * water, the swordsman lunges over it.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_lunge_lava", m_177042_ = 400)
    public static void noLungeOntoLava(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        SZConfig.testParryChance = 0;
        whenLoaded(h, () -> {
            // Lava lies in rows 8 and 9 between the raised floors; the swordsman stands at z 4.
            raised(h, 1, 7);
            row(h, 2, 8, Blocks.f_49991_);
            row(h, 2, 9, Blocks.f_49991_);
            raised(h, 10, 14);
            ServerPlayer[] p = new ServerPlayer[1];
            Zombie sword = duel(h, p, 4, 10, 3);
            ServerPlayer player = p[0];
            WarriorTestKit.hurts(h, player);

            // The lunge over water afterwards shows the swordsman does lunge
            // when it is safe.
            h.m_177425_().m_177544_(80).m_177562_(() -> {
                // Not burning shows the swordsman neither fell nor walked into the lava in the
                // first 80 ticks.
                h.m_246336_(SwordGoal.lunges == 0 && !sword.m_6060_(),
                        "A lunge onto lava: " + sword(h, sword, player));
                row(h, 2, 8, Blocks.f_49990_);
                row(h, 2, 9, Blocks.f_49990_);
            }).m_177552_(() -> h.m_246336_(SwordGoal.lunges >= 1 && sword.m_20096_()
                                    && sword.m_20189_() - h.m_177227_(Vec3.f_82478_).f_82481_ > 9.5,
                            "(no lunge over the water yet: " + sword(h, sword, player) + ")"))
                    .m_177562_(() -> ZenroVelTests.leave(h, player)).m_177543_();
        });
    }

    /**
     * With {@code lungeOverObstacles} off there is no lunge over the fence;
     * once the key is turned on, the swordsman lunges.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_lunge_off", m_177042_ = 400)
    public static void lungeOverObstaclesOffIsOneEightEight(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        SZConfig.testParryChance = 0;
        SZConfig.testLungeOver = false;
        whenLoaded(h, () -> {
            row(h, 2, 7, Blocks.f_50132_);
            ServerPlayer[] p = new ServerPlayer[1];
            Zombie sword = duel(h, p, 4, 10, 2);
            ServerPlayer player = p[0];
            WarriorTestKit.hurts(h, player);
            // The lunge with the key on keeps the negative check from passing
            // on a swordsman that never lunges at all.
            h.m_177425_().m_177544_(80).m_177562_(() -> {
                h.m_246336_(SwordGoal.lunges == 0,
                        "A lunge over a fence with lungeOverObstacles off: " + sword(h, sword, player));
                // The key is switched while the test runs, so the lunge goal has to read it during
                // the fight and not only when the swordsman is made.
                SZConfig.testLungeOver = true;
            }).m_177552_(() -> h.m_246336_(SwordGoal.lunges >= 1,
                            "(no lunge with the key on: " + sword(h, sword, player) + ")"))
                    .m_177562_(() -> ZenroVelTests.leave(h, player)).m_177543_();
        });
    }
}
