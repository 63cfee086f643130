/*
 * Game tests for the captain warrior's charge and his defences against blows and projectiles.
 * Every test calls setup first, spawns a captain held still and a player, and keeps the captain
 * targeting that player each tick. Each test then asserts on the static counters in CaptainDash,
 * CaptainDefence and Parry, plus health, position and stun state. Those counters and the SZConfig
 * test switches are shared statics, so the longer tests change switches between steps in a fixed
 * order. Failure messages carry state(), a snapshot of the captain and every counter.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.BoltKind;
import com.zenrovel.warrior.CaptainDash;
import com.zenrovel.warrior.CaptainDefence;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.Parry;
import com.zenrovel.warrior.WarriorKind;
import com.zenrovel.warrior.goal.CaptainDashGoal;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The captain fight: the bash, the charge into a shield, the lava it refuses, and the
 * defences against blows and projectiles.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CaptainDashTests {

    private static final String ARENA = "arena";

    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        WarriorTestKit.on();
        SZConfig.testCaptainRage = null; // a straight fight
        SZConfig.testCaptainDash = true; // the bash...
        SZConfig.testCaptainDefence = true; // ...and its defences; each test opens one
        SZConfig.testWarriorDifficulty = Difficulty.NORMAL;
    }

    /** The captain at (x, z), held still. */
    private static Zombie captain(GameTestHelper h, int x, int z) {
        // The kit spawns him, then he is moved onto the centre of block (x, 2, z) of the test area
        // with yaw and pitch 0, so each test knows exactly where he starts.
        Zombie captain = WarriorTestKit.warrior(h, WarriorKind.CAPTAIN, x, z);
        Vec3 at = Vec3.m_82539_(h.m_177449_(new BlockPos(x, 2, z)));
        captain.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
        WarriorTestKit.still(h, captain);
        return captain;
    }

    /** A deliberately tough player, so he never dies while we watch. */
    private static ServerPlayer tough(GameTestHelper h, int x, int z, float yaw) {
        ServerPlayer player = WarriorTestKit.vulnerable(h, x, z);
        // The maximum is raised before health is set, since the tests measure damage taken as 60
        // minus current health.
        player.m_21051_(Attributes.f_22276_).m_22100_(60.0);
        player.m_21153_(60.0F);
        Vec3 at = Vec3.m_82539_(h.m_177449_(new BlockPos(x, 2, z)));
        // Body and head yaw are both set; 180 faces toward lower z, where the captain stands in
        // the charge tests.
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        player.m_5616_(yaw);
        return player;
    }

    /** Point him at the player and keep him on that target every tick. */
    private static void hunt(GameTestHelper h, Mob captain, ServerPlayer player) {
        captain.m_6710_(player);
        h.m_177423_(() -> {
            // Retargets only when something else took his target, and stops once the player is
            // dead.
            if (captain.m_5448_() != player && player.m_6084_()) captain.m_6710_(player);
        });
    }

    /** Where he stands and what is driving him, for a failure message. */
    private static String state(GameTestHelper h, Mob captain) {
        // Finds the dash goal among his goals and prints its own text, or "-" when he has none.
        String dash = captain.f_21345_.m_148105_().stream()
            .filter(g -> g.m_26015_() instanceof CaptainDashGoal)
            .map(g -> g.m_26015_().toString()).findFirst().orElse("-");
        // The structure's origin, so the printed position is relative to the test area rather than
        // the world.
        Vec3 o = h.m_177227_(Vec3.f_82478_);
        return String.format("at %.2f %.2f %.2f, ", captain.m_20185_() - o.f_82479_,
            captain.m_20186_() - o.f_82480_, captain.m_20189_() - o.f_82481_)
            + dash + ", dashes " + CaptainDash.dashes + " hits " + CaptainDash.hits
            + " blocked " + CaptainDash.blocked
            + ", parries " + CaptainDefence.parries + " dodges " + CaptainDefence.dodges
            + " arrows " + CaptainDefence.arrows
            + ", stunned " + StunnedEffect.isStunned(captain)
            + ", rage " + CaptainRage.is(captain);
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_dash_hit", m_177042_ = 200)
    public static void captainDashesAndShouldersAPlayer(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            Zombie captain = captain(h, 7, 3);
            ServerPlayer player = tough(h, 7, 8, 180f); // facing him, no shield
            hunt(h, captain, player);
            // Taken once both entities exist, so the wind-up check below measures from spawn.
            long start = h.m_177100_().m_46467_();
            h.m_177361_(() -> {
                // Until a bash lands this check fails and the block is tried again; the
                // parenthesised message marks a wait, the later ones real failures.
                h.m_246336_(CaptainDash.hits > 0, "(no bash yet: " + state(h, captain) + ")");
                // The player started at 60, so health 55 gives lost 5, inside the 3.4 to 7.6 band
                // around the expected 5.
                float lost = 60f - player.m_21223_();
                Vec3 push = CaptainDash.lastKnock;
                h.m_246336_(CaptainDash.dashes == 1 && lost >= 3.4f && lost <= 7.6f,
                    "The bash did not take 5: lost " + lost + ", " + state(h, captain));
                // The captain starts at z 3 and the player at z 8, so a shove away from him is a
                // positive z push, required above 0.8.
                h.m_246336_(push != null && push.f_82481_ > 0.8,
                    "The bash did not push the player back hard: " + push);
                // At least 8 ticks must pass between spawn and the passing check, or he charged
                // with no wind-up.
                h.m_246336_(h.m_177100_().m_46467_() - start >= 8,
                    "No wind-up before the charge");
                ZenroVelTests.leave(h, player);
            });
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_dash_shield", m_177042_ = 200)
    public static void captainDashStopsAtARaisedShield(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            Zombie captain = captain(h, 7, 3);
            ServerPlayer player = tough(h, 7, 8, 180f);
            // The shield goes in the off hand and is raised at once, before the captain is set on
            // him.
            player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
            player.m_6672_(InteractionHand.OFF_HAND);
            hunt(h, captain, player);

            // A one-element array so the per-tick lambda can write it; the stun is sampled every
            // tick because it may wear off before the final check passes.
            boolean[] stunned = { false };
            h.m_177423_(() -> {
                // Keep the player still and facing the captain with the shield up.
                player.m_9240_();
                player.m_146922_(180f);
                player.m_5616_(180f);
                if (CaptainDash.blocked > 0 && StunnedEffect.isStunned(captain)) stunned[0] = true;
            });
            h.m_177361_(() -> {
                h.m_246336_(CaptainDash.blocked > 0, "(no dash into the shield yet: "
                    + state(h, captain) + ", blocking " + player.m_21254_() + ")");
                // No hit may be counted and health must still be exactly 60.
                h.m_246336_(CaptainDash.hits == 0 && player.m_21223_() == 60f,
                    "The shield did not stop the bash: " + player.m_21223_());
                h.m_246336_(stunned[0],
                    "The captain was not stunned by the shield: " + state(h, captain));
                ZenroVelTests.leave(h, player);
            });
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_dash_lava", m_177042_ = 140)
    public static void captainNeverDashesAcrossLava(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Lava fills x 4 to 10 at z 5 and 6 on the floor layer below where they stand,
            // squarely between the captain at z 3 and the player at z 8.
            for (int x = 4; x <= 10; x++) {
                for (int z = 5; z <= 6; z++) {
                    h.m_177245_(new BlockPos(x, 1, z), Blocks.f_49991_);
                }
            }
            Zombie captain = captain(h, 7, 3);
            ServerPlayer player = tough(h, 7, 8, 180f);
            hunt(h, captain, player);

            // One check after 120 ticks instead of polling: he must have made no dash and no hit,
            // and be neither in lava nor dead.
            h.m_177306_(120, () -> {
                h.m_246336_(CaptainDash.dashes == 0 && CaptainDash.hits == 0
                        && !captain.m_20077_() && captain.m_6084_(),
                    "The captain dashed over lava: " + state(h, captain));
                // The strip is replaced with another block before the test passes.
                for (int x = 4; x <= 10; x++) {
                    for (int z = 5; z <= 6; z++) {
                        h.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
                    }
                }
                ZenroVelTests.leave(h, player);
                // This path is a single delayed check, so success is declared explicitly.
                h.m_177412_();
            });
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_dash_defence", m_177042_ = 600)
    public static void captainParriesAndDodgesFromTheFront(GameTestHelper h) {
        setup(h);
        SZConfig.testCaptainDash = false;  // do not bash him apart mid-defence
        // Parry is set to 100 and dodge, trip and disarm to 0, so the first blows can only be
        // parried.
        SZConfig.testCaptainParry = 100;
        SZConfig.testCaptainDodge = 0;
        SZConfig.testTripChance = 0;
        SZConfig.testDisarmChance = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            Zombie captain = captain(h, 7, 6);
            ServerPlayer player = WarriorTestKit.vulnerable(h, 7, 8);
            // The player stands 2 blocks south of the captain.
            WarriorTestKit.southOf(player, captain, 2.0);
            hunt(h, captain, player);
            // Below, hurts[0] is read as whether the player has been hurt and hurts[1] as the tick
            // of that hurt.
            long[] hurts = WarriorTestKit.hurts(h, player);
            long[] at = { -1 };
            Vec3[] before = { null };
            // Steps run in order; each wait with a parenthesised message holds the sequence until
            // its condition holds.
            h.m_177425_()
                .m_177552_(() -> h.m_246336_(Parry.facing(captain, player) >= 0.9,
                    "(not facing the player yet: " + state(h, captain) + ")"))
                .m_177562_(() -> {
                    // hit is false when the blow is turned aside, and exactly one parry must be
                    // counted.
                    h.m_246336_(!WarriorTestKit.hit(player, captain) && CaptainDefence.parries == 1,
                        "A blow from the front was not parried: " + state(h, captain));
                    // The parry tick, used by the counter timing and the later waits.
                    at[0] = h.m_177100_().m_46467_();
                })

                // The counter must land within 2 ticks of the parry.
                .m_177552_(() -> h.m_246336_(hurts[0] > 0, "(no counter yet: " + state(h, captain) + ")"))
                .m_177562_(() -> {
                    // With the parry at tick 100, a counter hurting at 102 passes and one at 103
                    // fails.
                    h.m_246336_(hurts[1] - at[0] <= 2 && Parry.counters == 1,
                        "The counter came " + (hurts[1] - at[0]) + " ticks after the parry");
                    // A second blow inside the 3 s window lands, and the parry count stays at 1.
                    h.m_246336_(WarriorTestKit.hit(player, captain) && CaptainDefence.parries == 1,
                        "A second parry within 3 s");
                })

                // After the wait, a blow from behind lands.
                .m_177552_(() -> h.m_246336_(h.m_177100_().m_46467_() > at[0] + 60 + 5,
                    "(waiting)"))
                .m_177562_(() -> {
                    // The player moves 2 blocks to lower z, behind a captain who was facing him to
                    // the south.
                    player.m_7678_(captain.m_20185_(), captain.m_20186_(),
                        captain.m_20189_() - 2.0, 0f, 0f);
                    h.m_246336_(WarriorTestKit.hit(player, captain)
                            && CaptainDefence.parries == 1 && CaptainDefence.dodges == 0,
                        "A blow from behind was turned aside: " + state(h, captain));
                    // He is put back in front before the dodge step, with parry off and dodge on.
                    WarriorTestKit.southOf(player, captain, 2.0);
                    SZConfig.testCaptainParry = 0;   // dodges only for the next blow
                    SZConfig.testCaptainDodge = 100;
                })

                // Facing again with dodges on: the blow is dodged.
                .m_177552_(() -> h.m_246336_(Parry.facing(captain, player) >= 0.9
                        && !captain.f_20911_ && h.m_177100_().m_46467_() > at[0] + 120,
                    "(not facing the player again: " + state(h, captain) + ")"))
                .m_177562_(() -> {
                    // His position before the blow, to measure the dodge step.
                    before[0] = captain.m_20182_();
                    h.m_246336_(!WarriorTestKit.hit(player, captain) && CaptainDefence.dodges == 1,
                        "The blow was not dodged: " + state(h, captain));
                    at[0] = h.m_177100_().m_46467_();
                })
                .m_177546_(12, () -> {
                    // Horizontal distance only. From a start 2.0 away, he must move at least 1.2
                    // and end more than 2.3 from the player.
                    double moved = captain.m_20182_().m_82546_(before[0]).m_165924_();
                    h.m_246336_(moved >= 1.2 && captain.m_20270_(player) > 2.3,
                        String.format("The dodge did not step him back aside: moved %.2f,"
                            + " %.2f from the player; ", moved, captain.m_20270_(player))
                            + state(h, captain));
                    SZConfig.testCaptainParry = 100;
                    SZConfig.testCaptainDodge = 0;
                    // Back to full health, then hurt into rage: a raging captain must not parry.
                    captain.m_21051_(Attributes.f_22276_).m_22100_(60);
                    captain.m_21153_(60f);
                    WarriorTestKit.hurtTo(h, captain, 0.4f);
                    WarriorTestKit.southOf(player, captain, 2.0);
                })
                .m_177552_(() -> h.m_246336_(CaptainRage.is(captain) && Parry.facing(captain, player) >= 0.9
                        && !captain.f_20911_ && h.m_177100_().m_46467_() > at[0] + 60 + 5,
                    "(not raging and facing yet: " + state(h, captain) + ")"))
                .m_177562_(() -> {
                    captain.f_19802_ = 0;
                    float health = captain.m_21223_();
                    // A direct attack outside the kit. His health must drop and the parry count
                    // stay at the single parry from the first step.
                    player.m_5706_(captain);
                    h.m_246336_(captain.m_21223_() < health && CaptainDefence.parries == 1,
                        "The raging captain parried: " + state(h, captain));
                    ZenroVelTests.leave(h, player);
                })
            .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_dash_arrow", m_177042_ = 300)
    public static void captainSidestepsAnArrowNotABolt(GameTestHelper h) {
        setup(h);
        SZConfig.testCaptainDash = false;
        // Arrow dodging is set to 100, with the dash off so he stays put while shot at.
        SZConfig.testCaptainArrowDodge = 100;
        ZenroVelTests.whenLoaded(h, () -> {
            Zombie captain = captain(h, 7, 6);
            captain.m_21051_(Attributes.f_22276_).m_22100_(100);
            captain.m_21153_(100f);
            SZConfig.testCaptainRageHealth = 10; // keep him out of rage
            // The player stands 6 blocks south at z 12, so the captain faces along z.
            ServerPlayer player = WarriorTestKit.vulnerable(h, 7, 12);
            hunt(h, captain, player);
            Vec3[] before = { null };
            long[] at = { -1 };
            h.m_177425_()
                .m_177552_(() -> h.m_246336_(Parry.facing(captain, player) >= 0.9,
                    "(not facing the player yet: " + state(h, captain) + ")"))
                .m_177562_(() -> {
                    before[0] = captain.m_20182_();
                    // Spawned 4 blocks south at chest height, owned by the player and moving at
                    // 2.5 per tick toward lower z, so it reaches him in under 2 ticks.
                    Arrow arrow = new Arrow(h.m_177100_(), captain.m_20185_(), captain.m_20186_() + 1.2,
                        captain.m_20189_() + 4.0);
                    arrow.m_5602_(player);
                    arrow.m_20334_(0.0, 0.0, -2.5);
                    h.m_177100_().m_7967_(arrow);
                    at[0] = h.m_177100_().m_46467_();
                })
                .m_177546_(12, () -> {
                    // The arrow is sidestepped: he moved aside and took no damage.
                    double side = Math.abs(captain.m_20185_() - before[0].f_82479_);
                    // The arrow travels along z, so only the x shift counts as sidestepping; he
                    // must shift at least 0.8, take no damage and count one arrow.
                    h.m_246336_(CaptainDefence.arrows == 1 && captain.m_21223_() == 100f
                            && side >= 0.8,
                        String.format("The arrow was not sidestepped: side %.2f, health %.1f; ",
                            side, captain.m_21223_()) + state(h, captain));
                })
                .m_177552_(() -> h.m_246336_(Parry.facing(captain, player) >= 0.9
                        && h.m_177100_().m_46467_() > at[0] + 60 + 5,
                    "(waiting: " + state(h, captain) + ")"))
                .m_177562_(() -> {
                    // A heavy ballista bolt must not be sidestepped.
                    Vec3 from = new Vec3(captain.m_20185_(), captain.m_20186_() + 1.0,
                        captain.m_20189_() + 4.0);
                    // A heavy bolt from the same spot 4 blocks south, aimed straight toward lower
                    // z.
                    h.m_177100_().m_7967_(BallistaBolt.shot(h.m_177100_(), player, BoltKind.HEAVY,
                        from, new Vec3(0.0, 0.0, -1.0)));
                })
                .m_177546_(10, () -> {
                    // Lost health proves the bolt struck, and the arrow count must still be 1.
                    h.m_246336_(captain.m_21223_() < 100f && CaptainDefence.arrows == 1,
                        "He stepped aside from a ballista bolt: " + state(h, captain));
                    ZenroVelTests.leave(h, player);
                })
            .m_177543_();
        });
    }
}
