/*
 * Game tests that put a captain into his rage with one player hit dropping him to 30% of his
 * maximum health, then check each way the rage is undone: a full heal, the fight ending while he
 * is at home, being put to bed, and being brought back out. Shared static counters drive every
 * check: CaptainRage.rages, calms and executions, and CaptainOrders.marks. Each test asserts exact
 * values of them at each step. Each test builds one chain of steps on the helper that run in the
 * order written. Every step reads the same captain, and failure messages come from state(), which
 * prints his position, health, running rage goal, rage flag, target and the counters.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.warrior.CaptainOrders;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.WarriorKind;
import com.zenrovel.warrior.goal.CaptainGoal;
import com.zenrovel.warrior.goal.RageGoal;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The captain's rage ends.
 *
 * Each case puts him into the rage through the real path — one hit taken below
 * half his health — and then checks each way the rage is undone.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RageEndTests {

    private static final String ARENA = "arena";

    /**
     * Both tests call this first. SZConfig.testCaptainRage is a static field, so it is put back to
     * null here rather than left at whatever value another test gave it.
     */
    static void setup(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        WarriorTestKit.on();
        SZConfig.testCaptainRage = null;
    }

    /** A vulnerable player with 60 health, so he lasts the fight. */
    private static ServerPlayer tough(GameTestHelper helper, int x, int z) {
        // The attribute base is raised to 60 before the current value is set to 60, so the second
        // call is not held under the old maximum.
        ServerPlayer player = WarriorTestKit.vulnerable(helper, x, z);
        player.m_21051_(Attributes.f_22276_).m_22100_(60.0D);
        player.m_21153_(60.0F);
        return player;
    }

    /** One fresh player hit that leaves him at 30% of his maximum health. */
    private static void hurtBelowHalf(GameTestHelper helper, Mob captain, ServerPlayer by) {
        // The amount is current health minus 30% of maximum, so he is left at exactly 30%. For
        // example, at full health with a maximum of 20, he takes 20 - 6 = 14 and ends at 6. If he
        // is already at or below 30%, the amount is zero or negative.
        captain.f_19802_ = 0;
        captain.m_6469_(helper.m_177100_().m_269111_().m_269075_(by),
                captain.m_21223_() - captain.m_21233_() * 0.3F);
    }

    /** His captain goal, or null if he has none. */
    @Nullable
    private static CaptainGoal captainGoal(Mob captain) {
        // Scans the entries of f_21345_ and unwraps each one's inner goal. It returns the first
        // inner goal that is a CaptainGoal.
        return captain.f_21345_.m_148105_().stream()
                .filter(goal -> goal.m_26015_() instanceof CaptainGoal)
                .map(goal -> (CaptainGoal) goal.m_26015_())
                .findFirst()
                .orElse(null);
    }

    /**
     * Calm means all four marks of the rage are gone: CaptainRage.is is false, the persistent
     * "zenrovel_captain_rage" flag is false, and neither the SPEED_ID nor the FOOTING_ID modifier
     * remains. Any one of these left behind keeps this false.
     */
    private static boolean calm(Mob captain) {
        return !CaptainRage.is(captain)
                && !captain.getPersistentData().m_128471_("zenrovel_captain_rage")
                && captain.m_21051_(Attributes.f_22279_)
                        .m_22111_(CaptainRage.SPEED_ID) == null
                && captain.m_21051_(Attributes.f_22278_)
                        .m_22111_(CaptainRage.FOOTING_ID) == null;
    }

    private static String state(GameTestHelper helper, Mob captain) {
        // Shows the running RageGoal through its toString, or "-" when none is running.
        String goal = captain.f_21345_.m_148105_().stream()
                .filter(running -> running.m_26015_() instanceof RageGoal)
                .map(running -> running.m_26015_().toString())
                .findFirst()
                .orElse("-");
        // Builds the text used in failure messages. A missing target is printed as the word null.
        return RaidTestKit.rel(helper, captain.m_20183_()) + ", health " + captain.m_21223_()
                + "/" + captain.m_21233_() + ", " + goal + ", flag "
                + captain.getPersistentData().m_128471_("zenrovel_captain_rage")
                + ", target " + (captain.m_5448_() == null ? null : captain.m_5448_().m_7755_().getString())
                + ", rages " + CaptainRage.rages + " calms " + CaptainRage.calms
                + " executions " + CaptainRage.executions
                + ", marks " + CaptainOrders.marks;
    }

    /** Rage, hold, calm after a heal, then a second rage and a second execution. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_rage_heal", m_177042_ = 500)
    public static void rageEndsWhenHeIsHealed(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            // The player stands in front of the captain. The two zombies at x 5 and x 9 flank him,
            // holding ItemStack.f_41583_, and they are the ones the second execution must kill.
            ServerPlayer player = tough(helper, 7, 6);
            Zombie captain = WarriorTestKit.warrior(helper, WarriorKind.CAPTAIN, 7, 2);
            WarriorTestKit.still(helper, captain);
            Zombie first = WarriorTestKit.holding(helper, ItemStack.f_41583_, 5, 2);
            Zombie second = WarriorTestKit.holding(helper, ItemStack.f_41583_, 9, 2);
            WarriorTestKit.still(helper, first);
            WarriorTestKit.still(helper, second);
            captain.m_6710_(player);
            // Runs ZenroVelTests.keepUp on the player through m_177423_ alongside the sequence, so
            // the 60-health player lasts the whole fight.
            helper.m_177423_(() -> ZenroVelTests.keepUp(player));

            // A one-element array, because the lambdas below can only capture effectively final
            // locals. It holds the order count taken right after the calm.
            int[] marksBefore = {0};

            helper.m_177425_()
                    // He has commanded before the rage.
                    .m_177552_(() -> {
                        // Commanding and marks above zero are required before any hit, so the
                        // later check that he does not command while raging means something.
                        CaptainGoal goal = captainGoal(captain);
                        helper.m_246336_(goal != null && goal.commanding()
                                        && CaptainOrders.marks > 0,
                                "(he does not command yet: " + state(helper, captain) + ")");
                    })
                    .m_177562_(() -> {
                        hurtBelowHalf(helper, captain, player);
                        // The rage must come from this hit alone, so rages is exactly 1.
                        helper.m_246336_(CaptainRage.is(captain) && CaptainRage.rages == 1,
                                "No rage below half: " + state(helper, captain));
                    })
                    // The first execution finishes.
                    .m_177552_(() -> {
                        CaptainRage.State rage = CaptainRage.state(captain);
                        // The first execution counts as finished once executions is 1 and the rage
                        // state's move has been cleared.
                        helper.m_246336_(CaptainRage.executions == 1 && rage != null && rage.move == null,
                                "(the first execution is not over: " + state(helper, captain) + ")");
                    })
                    .m_177544_(20)
                    // Still raging, and no commands while he rages.
                    .m_177562_(() -> {
                        helper.m_246336_(CaptainRage.is(captain) && CaptainRage.calms == 0,
                                "The rage ended in the fight: " + state(helper, captain));
                        CaptainGoal goal = captainGoal(captain);
                        helper.m_246336_(goal != null && !goal.commanding(),
                                "He commands in his rage");
                        // Heals by his full maximum, which lifts him well past the calm threshold
                        // checked next.
                        captain.m_5634_(captain.m_21233_());
                    })
                    // The heal calms him.
                    .m_177552_(() -> helper.m_246336_(calm(captain),
                            "(still raging after the heal: " + state(helper, captain) + ")"))
                    .m_177562_(() -> {
                        // The calm must happen once, and his health must be at or above
                        // warriorCaptainRageHealth() percent of maximum. For example, at 50 with a
                        // maximum of 40, he needs at least 20.
                        helper.m_246336_(CaptainRage.calms == 1
                                        && captain.m_21223_() >= captain.m_21233_()
                                                * SZConfig.warriorCaptainRageHealth() / 100.0F,
                                "Not one calm: " + state(helper, captain));
                        // Takes the order count here, so the next step needs a new mark given
                        // after the calm, not one left over from before the rage.
                        marksBefore[0] = CaptainOrders.marks;
                    })
                    // After the calm he commands again.
                    .m_177552_(() -> {
                        CaptainGoal goal = captainGoal(captain);
                        helper.m_246336_(goal != null && goal.commanding()
                                        && CaptainOrders.marks > marksBefore[0],
                                "(no order since the calm: " + state(helper, captain) + ")");
                    })
                    // A second hit below half starts a second rage.
                    .m_177562_(() -> {
                        // After the heal he is at full health again, so the same helper once more
                        // leaves him at 30% and starts rage number 2.
                        hurtBelowHalf(helper, captain, player);
                        helper.m_246336_(CaptainRage.is(captain) && CaptainRage.rages == 2,
                                "No second rage: " + state(helper, captain));
                    })
                    // The second execution kills both zombies beside him.
                    .m_177552_(() -> helper.m_246336_(
                            CaptainRage.executions == 2 && !first.m_6084_() && !second.m_6084_(),
                            "(the second execution is not over: " + state(helper, captain) + ")"))
                    .m_177562_(() -> ZenroVelTests.leave(helper, player))
                    .m_177543_();
        });
    }

    /** The rage ends at home once his fight is over, and when he is put to bed. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_rage_home", m_177042_ = 600)
    public static void rageEndsWhenHisFightIsOver(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // Sets the time through NestTestKit.time before the nest is built, so the nest and the
            // captain start under that time.
            NestTestKit.time(helper, 18_000L);

            // The hall at (9, 7) is inside the nest, the strip at (1, 7) outside it.
            Nest nest = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            NestLayout layout = NestManager.layout(nest);
            // Home is the hall at (9, 2, 7), and out is the strip at (1, 2, 7). This check
            // protects every later step: if the layout places either spot wrongly, or out or the
            // block above it fails m_60795_, the test stops here with this message.
            BlockPos home = helper.m_177449_(new BlockPos(9, 2, 7));
            BlockPos out = helper.m_177449_(new BlockPos(1, 2, 7));
            helper.m_246336_(NestPopulation.inside(nest, layout, home)
                            && !NestPopulation.inside(nest, layout, out)
                            && level.m_8055_(out).m_60795_()
                            && level.m_8055_(out.m_7494_()).m_60795_(),
                    "(the hall is not inside, or the strip is, or it is no open ground)");

            Zombie captain = WarriorTestKit.warrior(helper, WarriorKind.CAPTAIN, 9, 7);
            // Linking the captain to the nest as a FORAGER gives him the NestLink whose raid field
            // is changed below.
            NestPopulation.link(level, nest, captain, Job.FORAGER, true);
            WarriorTestKit.still(helper, captain);

            // Two slots, because a second player is added later for the second rage. The callback
            // skips slots that are still null and players for whom m_213877_ is true, so the same
            // callback covers both players.
            ServerPlayer[] players = new ServerPlayer[2];
            players[0] = tough(helper, 12, 10);
            helper.m_177423_(() -> {
                for (ServerPlayer player : players) {
                    if (player != null && !player.m_213877_()) {
                        ZenroVelTests.keepUp(player);
                    }
                }
            });

            helper.m_177425_()
                    .m_177562_(() -> {
                        hurtBelowHalf(helper, captain, players[0]);
                        helper.m_246336_(CaptainRage.is(captain),
                                "No rage below half: " + state(helper, captain));
                    })
                    .m_177544_(40)
                    // With his player near, the rage holds.
                    .m_177562_(() -> {
                        // After the pause, the player is still near and the rage must hold, with
                        // no calm yet.
                        helper.m_246336_(CaptainRage.is(captain) && CaptainRage.calms == 0,
                                "The rage ended with his player near: " + state(helper, captain));
                        ZenroVelTests.leave(helper, players[0]);
                        // The player leaves and the target is cleared, so only the nest rules can
                        // still keep him raging.
                        captain.m_6710_(null);
                        NestLink link = NestTestKit.link(captain);
                        // On a raid his fight is not over at home; after it, it is.
                        link.raid = 99;
                        boolean overOnRaid = CaptainRage.overAtHome(level, captain);
                        link.raid = 0;
                        helper.m_246336_(!overOnRaid && CaptainRage.overAtHome(level, captain),
                                "Over at home: on a raid " + overOnRaid + ", after it "
                                        + CaptainRage.overAtHome(level, captain));
                        // Step outside the nest.
                        captain.m_6021_(out.m_123341_() + 0.5D, out.m_123342_(), out.m_123343_() + 0.5D);
                    })
                    .m_177544_(40)
                    // Away from home the rage holds; then home under a Blood Moon.
                    .m_177562_(() -> {
                        helper.m_246336_(CaptainRage.is(captain) && CaptainRage.calms == 0,
                                "The rage ended away from home: " + state(helper, captain));
                        // The Blood Moon is forced on before he returns home, so his first tick at
                        // home already falls under it.
                        helper.m_246336_(BloodMoon.forceStart(level),
                                "(the Blood Moon cannot start here)");
                        captain.m_6021_(home.m_123341_() + 0.5D, home.m_123342_(), home.m_123343_() + 0.5D);
                    })
                    .m_177544_(40)
                    .m_177562_(() -> {
                        helper.m_246336_(CaptainRage.is(captain) && CaptainRage.calms == 0,
                                "The rage ended under the Blood Moon: " + state(helper, captain));
                        // Stopping the Blood Moon is the last thing keeping the rage, so the next
                        // step waits for calm().
                        BloodMoon.forceStop(level);
                    })
                    // Home with the Blood Moon over, he calms.
                    .m_177552_(() -> helper.m_246336_(calm(captain),
                            "(still raging at home after the fight: " + state(helper, captain) + ")"))
                    // He can rage again after the calm.
                    .m_177562_(() -> {
                        // Exactly one calm so far, and he must still pass m_6084_ before he is
                        // made to rage again.
                        helper.m_246336_(CaptainRage.calms == 1 && captain.m_6084_(),
                                "Not one calm: " + state(helper, captain));
                        // The second player takes the same spot and fills players[1], so the
                        // keep-up callback now covers him.
                        players[1] = tough(helper, 12, 10);
                        hurtBelowHalf(helper, captain, players[1]);
                        helper.m_246336_(CaptainRage.is(captain) && CaptainRage.rages == 2,
                                "No second rage: " + state(helper, captain));

                        // Putting him to bed ends the rage and takes off its speed.
                        helper.m_246336_(NestPopulation.bank(level, nest, captain, -2,
                                level.m_46467_()), "He could not be put to bed");
                        NestBank bank = NestManager.bank(level, nest);
                        // Finds the banked copy by matching the captain's m_20148_ value. The
                        // result is null if none matches.
                        NestBank.Sleeper sleeper = bank.sleepers.stream()
                                .filter(s -> s.uuid.equals(captain.m_20148_())).findFirst().orElse(null);
                        // The saved ForgeData must have no rage flag. Banking must count as the
                        // second calm, and the speed modifier must be gone from the live captain.
                        helper.m_246336_(sleeper != null
                                        && !sleeper.nbt.m_128469_("ForgeData").m_128471_("zenrovel_captain_rage")
                                        && CaptainRage.calms == 2
                                        && captain.m_21051_(Attributes.f_22279_)
                                                .m_22111_(CaptainRage.SPEED_ID) == null,
                                "Saved asleep, he rages on: "
                                        + (sleeper == null ? null : sleeper.nbt.m_128469_("ForgeData"))
                                        + ", calms " + CaptainRage.calms);

                        // A rage flag saved with him does not wake with him.
                        CompoundTag waking = sleeper.nbt.m_128469_("ForgeData");
                        // The rage flag is set to true in the saved data on purpose. Bringing him
                        // out must clear it again, and the clearing counts as calm number 3.
                        waking.m_128379_("zenrovel_captain_rage", true);
                        sleeper.nbt.m_128365_("ForgeData", waking);
                        // raid is set to 0 before bringOut, which places him at home.
                        sleeper.raid = 0;
                        Mob woke = NestPopulation.bringOut(level, nest, sleeper,
                                Vec3.m_82539_(home));
                        helper.m_246336_(woke != null && !CaptainRage.is(woke)
                                        && !woke.getPersistentData().m_128471_("zenrovel_captain_rage")
                                        && CaptainRage.calms == 3,
                                "He wakes raging: " + (woke == null ? null : state(helper, woke)));
                        // The woken copy is removed through m_146870_ and the second player
                        // leaves, so nothing remains after this last step.
                        woke.m_146870_();
                        ZenroVelTests.leave(helper, players[1]);
                    })
                    .m_177543_();
        });
    }
}
