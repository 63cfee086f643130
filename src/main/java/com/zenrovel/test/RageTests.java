/*
 * Game tests that drive a captain zombie into rage and check each rage move through the static
 * counters on CaptainRage and CaptainOrders, plus snapshots taken in per-tick callbacks. Each test
 * calls setup first, builds its scene inside whenLoaded, hurts the captain to 40% of his health to
 * set off the rage, and then polls until the expected counter moves. The per-tick lambdas record
 * positions, health drops and targets into one-element arrays or lists, and the final checks read
 * those. Assertion messages in parentheses describe a state not reached yet, which the polling
 * retries, rather than a real fault. The state helper packs the captain's position, goals and
 * every rage counter into one string for failure messages.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.warrior.Berserk;
import com.zenrovel.warrior.CaptainOrders;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.WarriorKind;
import com.zenrovel.warrior.goal.CaptainGoal;
import com.zenrovel.warrior.goal.RageGoal;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the captain's rage below half health: the execution, no orders
 * in rage, the heavy blow, the grab, the combo and the leap.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RageTests {
    /**
     * Structure template that every test here runs in. The prefix annotation is off, so this name
     * is used without the class name in front of it.
     */
    private static final String ARENA = "arena";

    /**
     * Must run first in each test. It sets SZConfig.testCaptainRage back to null, so the false
     * left by the rage-off test does not carry over into the next test. The rage-off test
     * therefore sets its own override after calling this.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        WarriorTestKit.on();
        SZConfig.testCaptainRage = null;
    }

    /**
     * Delegates to the shared helper; each test builds its scene only inside the body given here.
     */
    private static void whenLoaded(GameTestHelper h, Runnable body) {
        ZenroVelTests.whenLoaded(h, body);
    }

    /** A captain that holds still. */
    private static Zombie captain(GameTestHelper h, int x, int z) {
        Zombie captain = WarriorTestKit.warrior(h, WarriorKind.CAPTAIN, x, z);
        // Holding the captain still keeps him on his spawn column, so the distances the tests
        // expect from him hold until the rage moves him.
        WarriorTestKit.still(h, captain);
        return captain;
    }

    private static ServerPlayer tough(GameTestHelper h, int x, int z) {
        ServerPlayer player = WarriorTestKit.vulnerable(h, x, z);
        // Raises the attribute's base to 60 before setting health to 60, because setting health
        // alone is clamped to the maximum. The extra health lets the player survive several rage
        // blows while they are measured.
        player.m_21051_(Attributes.f_22276_).m_22100_(60.0D);
        player.m_21153_(60.0F);
        return player;
    }

    /** Turns the player to the given yaw, looking level. */
    private static void face(ServerPlayer player, float yaw) {
        // Yaw is written to three separate rotation fields so none keeps an older angle, and pitch
        // is set to 0. A yaw of 180 faces negative z, which is where the captain stands in the
        // heavy-blow test.
        player.m_146922_(yaw);
        player.m_5616_(yaw);
        player.f_20886_ = yaw;
        player.m_146926_(0.0F);
    }

    private static double flat(Vec3 v) {
        // Horizontal length of a vector, ignoring y, so the upward part of a knockback or throw
        // does not count; for example (3, 1, 4) gives 5.
        return Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
    }

    private static double flat(Mob mob, ServerPlayer p) {
        // Horizontal distance between the mob and the player; for example dx 1.5 and dz 2 give
        // 2.5, which is the landing reach checked in the leap test.
        double dx = mob.m_20185_() - p.m_20185_();
        double dz = mob.m_20189_() - p.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static String state(GameTestHelper h, Mob captain) {
        // Simple class names of the goals that are running right now.
        String goals = captain.f_21345_.m_25386_().map(g -> g.m_26015_().getClass()
                .getSimpleName()).toList().toString();
        // Looks in the full goal set, running or not, so RageGoal's own text appears even while it
        // is idle; "-" when the captain has no such goal.
        String rage = captain.f_21345_.m_148105_().stream()
                .filter(g -> g.m_26015_() instanceof RageGoal).map(g -> g.m_26015_().toString())
                .findFirst().orElse("-");
        // Position relative to the structure, height above the structure origin to two decimals,
        // health, rage text, target name, running goals and every rage counter. One failure
        // message then shows how far the rage got.
        return RaidTestKit.rel(h, captain.m_20183_())
                + " y " + String.format("%.2f", captain.m_20186_()
                        - h.m_177227_(Vec3.f_82478_).f_82480_)
                + ", health " + captain.m_21223_()
                + ", " + rage
                + ", target " + (captain.m_5448_() != null ? captain.m_5448_()
                        .m_7755_().getString() : null)
                + ", running " + goals
                + ", counts: rages " + CaptainRage.rages + " executions "
                + CaptainRage.executions + " heavy " + CaptainRage.heavyBlows
                + " grabs " + CaptainRage.grabs + " slams " + CaptainRage.slams
                + " throws " + CaptainRage.throwsDone
                + " combos " + CaptainRage.combos + "/" + CaptainRage.comboHits
                + " leaps " + CaptainRage.leaps + " landings " + CaptainRage.landings;
    }

    @Nullable
    private static CaptainGoal captainGoal(Mob captain) {
        // Searches every registered goal, not only the running ones, so commanding() can be read
        // while the goal is idle. Returns null when the captain has no CaptainGoal.
        return captain.f_21345_.m_148105_().stream()
                .filter(g -> g.m_26015_() instanceof CaptainGoal)
                .map(g -> (CaptainGoal) g.m_26015_())
                .findFirst().orElse(null);
    }

    // --- execution ------------------------------------------------------------

    /**
     * In rage the captain executes a plain zombie: its head drops, its own loot
     * does not, and what it held does. A special, a warrior, a named, a leashed,
     * a curing and a walled-off zombie are all spared.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_rage_execute", m_177042_ = 300)
    public static void captainExecutesAPlainZombie(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerPlayer player = WarriorTestKit.vulnerable(h, 7, 14);
            WarriorTestKit.hurts(h, player);
            Zombie captain = WarriorTestKit.warrior(h, WarriorKind.CAPTAIN, 7, 3);
            // An empty main hand, so the only held item that matters is the one put in the off
            // hand next.
            Zombie plain = WarriorTestKit.holding(h, ItemStack.f_41583_, 7, 7);
            // The player's diamonds, which must drop with it.
            plain.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42415_, 4));
            // A drop chance of 2.0 marks the off-hand item as a guaranteed drop, as with items a
            // mob has picked up. That is why these diamonds must survive the execution while the
            // zombie's own loot does not.
            plain.m_21409_(EquipmentSlot.OFFHAND, 2.0F);
            // Everything he does NOT execute.
            Mob special = h.m_177168_(ModEntities.BRUTE.get(), 6, 2, 4);
            Zombie sword = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, 8, 4);
            Zombie named = WarriorTestKit.holding(h, ItemStack.f_41583_, 5, 3);
            named.m_6593_(Component.m_237113_("Bob"));
            // A post for the leashed one.
            Pig post = h.m_177168_(EntityType.f_20510_, 7, 2, 1);
            post.m_21557_(true);
            Zombie leashed = WarriorTestKit.holding(h, ItemStack.f_41583_, 6, 1);
            leashed.m_21463_(post, true);
            // A zombie villager being cured.
            ZombieVillager curing = h.m_177168_(EntityType.f_20530_, 8, 2, 1);
            // The mob is saved to a tag, ConversionTime is set to 6000 and the tag is loaded back,
            // which puts the villager into curing. The check below confirms that the curing took.
            CompoundTag cure = new CompoundTag();
            curing.m_7380_(cure);
            cure.m_128405_("ConversionTime", 6000);
            curing.m_7378_(cure);
            // A wall between him and the last one.
            for (int y = 2; y <= 4; y++) {
                for (int z = 2; z <= 4; z++) {
                    h.m_177245_(new BlockPos(9, y, z), Blocks.f_50069_);
                }
            }
            Zombie walled = WarriorTestKit.holding(h, ItemStack.f_41583_, 10, 3);

            // All six must stay alive with AI on. The plain zombie is left out because it is the
            // one to be executed.
            List<Mob> spared = List.of(special, sword, named, leashed, curing, walled);
            for (Mob m : spared) {
                WarriorTestKit.still(h, m);
            }
            WarriorTestKit.still(h, plain);
            // Guards the scene itself. If curing or leashing had failed, the checks on the spared
            // mobs would prove nothing.
            h.m_246336_(curing.m_34408_() && leashed.m_21523_(),
                    "(the test's captives are not set up)");

            // 40% is below the half-health threshold. The check straight after expects the rage to
            // have started within this call, not on a later tick.
            WarriorTestKit.hurtTo(h, captain, 0.40F);
            h.m_246336_(CaptainRage.is(captain), "No rage below half health: "
                    + state(h, captain));

            // A one-slot array, because the tick lambda cannot assign a local; on any tick, any
            // spared mob that is seized (its AI switched off) or dead sets it, and it is never
            // cleared.
            boolean[] wrong = {false};
            h.m_177423_(() -> {
                for (Mob m : spared) {
                    wrong[0] |= m.m_21525_() || !m.m_6084_();
                }
            });

            // Retried every tick until all its assertions hold or the 300-tick timeout ends. The
            // wrong flag is sticky, so a spared mob that was seized early and later let go still
            // fails the test.
            h.m_177361_(() -> {
                h.m_277053_(wrong[0], "A special, a warrior, a captive or one "
                        + "behind a wall was seized or killed: " + state(h, captain));
                // Exactly one execution counted: the plain zombie is the only mob here that may be
                // executed.
                h.m_246336_(!plain.m_6084_() && CaptainRage.executions == 1,
                        "(the plain zombie is not executed yet: " + state(h, captain) + ")");
                // The head rolls.
                h.m_246336_(WarriorTestKit.dropped(captain, Items.f_42681_, 8.0).size() == 1,
                        "No zombie head dropped: " + state(h, captain));
                // Its own loot does not drop.
                h.m_246336_(WarriorTestKit.dropped(captain, Items.f_42583_, 8.0).isEmpty()
                                && WarriorTestKit.dropped(captain, Items.f_42407_, 8.0)
                                        .isEmpty(),
                        "The executed zombie dropped something");
                // Stack sizes are summed, so four diamonds pass whether they land as one stack or
                // several.
                h.m_246336_(WarriorTestKit.dropped(captain, Items.f_42415_, 8.0)
                        .stream().mapToInt(e -> e.m_32055_().m_41613_()).sum() == 4,
                        "The player's diamonds it held were lost with it");
                // A null move means the execution move is over. While a move is still set the
                // captain is mid-animation, and the retry waits.
                CaptainRage.State s = CaptainRage.state(captain);
                h.m_246336_(s != null && s.move == null, "(still roaring: "
                        + state(h, captain) + ")");
                ZenroVelTests.leave(h, player);
            });
        });
    }

    // --- in rage ----------------------------------------------------------------

    /**
     * In rage the captain gives no orders - not one mark, not one gesture - the
     * shieldbearers lose theirs, and he stays on the player who struck him, even
     * when another one hits him.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_rage_prey", m_177042_ = 300)
    public static void inRageNoOrdersAndTheSamePrey(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // Tough: this is about the prey, not about being erased.
            ServerPlayer a = tough(h, 7, 13);
            // b stands off to the side as a second attacker, who must not draw the rage away from
            // a.
            ServerPlayer b = tough(h, 3, 6);
            Zombie captain = captain(h, 7, 2);
            // Two shieldbearers for him to command before the rage.
            Zombie bearer1 = WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 5, 4);
            Zombie bearer2 = WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 9, 4);
            WarriorTestKit.still(h, bearer1);
            WarriorTestKit.still(h, bearer2);

            a.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42411_));
            captain.m_6710_(a);

            ServerLevel level = h.m_177100_();
            // Game time at which the rage began, -1 until then. The per-tick checks do nothing
            // while it is negative.
            long[] raged = {-1};
            // Marks and gestures counters taken at the start of the rage. Any later difference is
            // an order given during the rage.
            int[] counts = {0, 0};
            // Capped at three entries, so a long run of bad ticks keeps the message short.
            List<String> wrong = new ArrayList<>();
            h.m_177423_(() -> {
                ZenroVelTests.keepUp(a);
                ZenroVelTests.keepUp(b);
                // Checks start only more than one tick after the rage began, which gives it a tick
                // to settle on its prey.
                if (raged[0] >= 0 && level.m_46467_() > raged[0] + 1) {
                    // He stays on his prey.
                    if (captain.m_5448_() != a && wrong.size() < 3) {
                        wrong.add("target " + (captain.m_5448_() != null ? captain.m_5448_()
                                .m_7755_().getString() : null)
                                + " at " + (level.m_46467_() - raged[0]));
                    }
                    // Not one build mark, not one gesture.
                    if ((CaptainOrders.marks != counts[0] || CaptainOrders.gestures != counts[1])
                            && wrong.size() < 3) {
                        wrong.add("an order (marks " + CaptainOrders.marks
                                + ", gestures " + CaptainOrders.gestures
                                + ") at " + (level.m_46467_() - raged[0]));
                    }
                }
            });

            // First waits until the captain commands and has made at least one mark. The later "no
            // orders" check then compares against real orders given before the rage.
            h.m_177425_().m_177552_(() -> {
                CaptainGoal goal = captainGoal(captain);
                h.m_246336_(goal != null && goal.commanding() && CaptainOrders.marks > 0,
                        "(he does not command yet: " + goal + ")");
            }).m_177562_(() -> {
                // One real blow from the player brings him below half health.
                captain.f_19802_ = 0;
                // Damage of current health minus 8 from player a aims to leave him at 8 points.
                // For example, 30 health takes 22. The next assertion requires that this starts
                // the rage.
                captain.m_6469_(level.m_269111_().m_269075_(a),
                        captain.m_21223_() - 8.0F);
                h.m_246336_(CaptainRage.is(captain), "No rage: " + state(h, captain));
                // A blow from the other player must not turn him.
                WarriorTestKit.hit(b, captain);
                // The order counts at the start of the rage.
                counts[0] = CaptainOrders.marks;
                counts[1] = CaptainOrders.gestures;
                // The time is recorded last, so the per-tick checks start only after both blows
                // and the counter snapshot.
                raged[0] = level.m_46467_();
            }).m_177544_(100).m_177562_(() -> {
                h.m_246336_(wrong.isEmpty(), "In rage: " + wrong + "; " + state(h, captain));
                CaptainGoal goal = captainGoal(captain);
                h.m_246336_(goal != null && !goal.commanding(),
                        "He still commands in rage: " + goal);
                for (Zombie bearer : List.of(bearer1, bearer2)) {
                    // Each shieldbearer must have lost its wall slot, and any flank order must
                    // have run out by now.
                    ZombieMind mind = ZombieMind.get(bearer);
                    h.m_246336_(mind != null && mind.wallSlot == null
                                    && mind.flankOrderUntil <= level.m_46467_(),
                            "A shieldbearer still has an order: slot "
                            + (mind != null ? mind.wallSlot : null));
                }
                ZenroVelTests.leave(h, a);
                ZenroVelTests.leave(h, b);
            }).m_177543_();
        });
    }

    // --- the heavy blow ---------------------------------------------------------

    /**
     * The rage's first move is the heavy blow: it hurts more than half again as
     * much as his plain blow, pushes more than twice as far, and disables a
     * raised shield.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_rage_heavy", m_177042_ = 300)
    public static void heavyBlowHitsHarderAndDisablesTheShield(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            Zombie captain = captain(h, 7, 3);
            // His plain blow first, to measure the heavy one against.
            ServerPlayer b = tough(h, 12, 5);
            b.m_20256_(Vec3.f_82478_);
            float before = b.m_21223_();
            // A direct melee blow before the rage, giving the baseline damage and push for the
            // comparison.
            captain.m_7327_(b);
            float normal = before - b.m_21223_();
            double normalPush = flat(b.m_20184_());
            // b leaves before a is placed, so it cannot draw the rage.
            ZenroVelTests.leave(h, b);

            // Facing the captain with a raised shield.
            ServerPlayer a = tough(h, 7, 5);
            // Moved 0.3 toward positive z and turned to yaw 180, so a faces the captain about 2.3
            // blocks away along z.
            a.m_7678_(a.m_20185_(), a.m_20186_(), a.m_20189_() + 0.3, 180.0F, 0.0F);
            // The shield goes into the off hand and its use is started, so it is raised when the
            // heavy blow arrives.
            a.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
            a.m_6672_(InteractionHand.OFF_HAND);
            face(a, 180.0F);
            // Health on the previous tick, so the loss on the tick of the heavy blow can be worked
            // out.
            float[] last = {a.m_21223_()};
            // Damage and horizontal push of the heavy blow, both -1 until the blow is seen.
            double[] seen = {-1.0, -1.0};
            boolean[] disabled = {false};
            h.m_177423_(() -> {
                // The damage, push and shield state on the tick of the heavy blow.
                if (seen[0] < 0.0 && CaptainRage.heavyBlows > 0) {
                    seen[0] = last[0] - a.m_21223_();
                    seen[1] = flat(a.m_20184_());
                    disabled[0] = a.m_36335_().m_41519_(Items.f_42740_) && !a.m_6117_();
                }
                last[0] = a.m_21223_();
                a.m_9240_();
                // Turning a back to 180 every tick keeps the shield pointed at the captain, even
                // if a blow turned the player.
                face(a, 180.0F);
            });
            WarriorTestKit.hurtTo(h, captain, 0.40F);
            h.m_177361_(() -> {
                h.m_246336_(seen[0] >= 0.0, "(no heavy blow yet: " + state(h, captain)
                        + ", the player blocking " + a.m_21254_() + ")");
                String numbers = String.format("heavy %.1f vs %.1f, push %.2f vs %.2f",
                        seen[0], normal, seen[1], normalPush);
                // The heavy blow must exceed 1.5 times the plain damage; for example, a plain 3.0
                // needs more than 4.5. The normal > 0 part rejects a baseline that did nothing.
                h.m_246336_(normal > 0.0F && seen[0] > normal * 1.5,
                        "The heavy blow did not out-damage his plain blow: " + numbers);
                // More than twice the plain blow's horizontal speed right after the hit.
                h.m_246336_(seen[1] > normalPush * 2.0,
                        "The heavy blow did not push further: " + numbers);
                h.m_246336_(disabled[0], "The raised shield was not disabled: " + numbers);
                // No grab and no combo may have happened yet, which shows the heavy blow came
                // first.
                h.m_246336_(CaptainRage.grabs == 0 && CaptainRage.combos == 0,
                        "Not the heavy blow first: " + state(h, captain));
                ZenroVelTests.leave(h, a);
            });
        });
    }

    // --- the grab ---------------------------------------------------------------

    /** The grab lifts the player, slams it twice and throws it. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_rage_grab", m_177042_ = 300)
    public static void grabLiftsSlamsTwiceAndThrows(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            Zombie captain = captain(h, 7, 4);
            ServerPlayer a = tough(h, 7, 5);
            // Feet height before the grab; every lift is measured from it.
            double ground = a.m_20186_();
            double[] top = {0};
            int[] drops = {0};
            float[] last = {a.m_21223_()};
            Vec3[] thrownAt = {null};
            h.m_177423_(() -> {
                // Height is tracked only while a is held, so the arc of the throw does not count
                // as lift.
                if (CaptainRage.held(a)) {
                    top[0] = Math.max(top[0], a.m_20186_() - ground);
                }
                // Counts the ticks on which health fell. Two slams should give at least two.
                if (a.m_21223_() < last[0]) drops[0]++;
                last[0] = a.m_21223_();
            });

            WarriorTestKit.hurtTo(h, captain, 0.40F);
            // Waits until a throw is counted, then runs the checks once.
            h.m_177425_().m_177552_(() -> h.m_246336_(CaptainRage.throwsDone > 0, "(not thrown yet: "
                    + state(h, captain) + String.format(", lifted %.2f", top[0]) + ")"))
                    .m_177562_(() -> {
                h.m_277053_(CaptainRage.held(a), "Thrown but still held");
                // Both slams hurt.
                h.m_246336_(CaptainRage.slams == 2 && drops[0] >= 2,
                        "Not slammed twice: slams " + CaptainRage.slams
                        + ", hurt " + drops[0]);
                // Lifted at least 1.2 blocks above the starting height at some point while held.
                h.m_246336_(top[0] >= 1.2, String.format("Not lifted: %.2f", top[0]));
                // Thrown, not dropped.
                h.m_246336_(flat(a.m_20184_()) >= 0.5,
                        "Not thrown: " + a.m_20184_());
                thrownAt[0] = a.m_20182_();
                // Let the throw play out, then measure how far it carried.
                WarriorTestKit.fly(a, 40);
                double far = flat(a.m_20182_().m_82546_(thrownAt[0]));
                h.m_246336_(far >= 4.0, String.format("Thrown only %.1f blocks", far));
                ZenroVelTests.leave(h, a);
            }).m_177543_();
        });
    }

    /** Under a low ceiling the grab lifts the player only as far as there is room. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_rage_grab_low", m_177042_ = 300)
    public static void grabNeverLiftsIntoTheCeiling(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // A stone ceiling at y 5.
            for (int x = 2; x <= 12; x++) {
                for (int z = 0; z <= 10; z++) {
                    h.m_177245_(new BlockPos(x, 5, z), Blocks.f_50069_);
                }
            }
            Zombie captain = captain(h, 7, 4);
            ServerPlayer a = tough(h, 7, 5);
            double ground = a.m_20186_();
            double[] top = {0};
            // Whether the held player's box ever overlapped a block.
            boolean[] inside = {false};
            h.m_177423_(() -> {
                if (CaptainRage.held(a)) {
                    top[0] = Math.max(top[0], a.m_20186_() - ground);
                    // The box is shrunk by 0.001 on each side, so merely touching the ceiling does
                    // not count. The flag records any held tick on which the box had no free
                    // space.
                    inside[0] |= !h.m_177100_().m_45756_(a, a.m_20191_().m_82406_(0.001));
                }
            });
            WarriorTestKit.hurtTo(h, captain, 0.40F);
            h.m_177425_().m_177552_(() -> h.m_246336_(CaptainRage.throwsDone > 0, "(not thrown yet: "
                    + state(h, captain) + String.format(", lifted %.2f", top[0]) + ")"))
                    .m_177562_(() -> {
                h.m_277053_(inside[0], "The held player was put into the ceiling"
                        + String.format(" (lifted %.2f)", top[0]));
                // The lift must fall between 0.9 and 1.0. The tiny margin above 1 absorbs
                // floating-point error.
                h.m_246336_(top[0] >= 0.9 && top[0] <= 1.000001,
                        String.format("Lifted %.2f under 1.2 of headroom", top[0]));
                h.m_246336_(CaptainRage.slams == 2, "Not slammed twice: "
                        + state(h, captain));
                ZenroVelTests.leave(h, a);
            }).m_177543_();
        });
    }

    /** Two captains, one prey: never held by both at once, and only one grab. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_rage_grab_two", m_177042_ = 300)
    public static void twoCaptainsNeverShareAGrab(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            Zombie one = captain(h, 6, 4);
            Zombie two = captain(h, 8, 4);
            ServerPlayer a = tough(h, 7, 5);
            // Largest number of captains holding a on the same tick.
            int[] most = {0};
            h.m_177423_(() -> {
                CaptainRage.State s1 = CaptainRage.state(one);
                CaptainRage.State s2 = CaptainRage.state(two);
                // Each captain adds 1 when its state holds a.
                most[0] = Math.max(most[0], (s1 != null && s1.held == a ? 1 : 0)
                        + (s2 != null && s2.held == a ? 1 : 0));
            });
            // Both are raged on the same tick, so both are free to try to grab the same player.
            WarriorTestKit.hurtTo(h, one, 0.40F);
            WarriorTestKit.hurtTo(h, two, 0.40F);
            h.m_177425_().m_177552_(() -> h.m_246336_(CaptainRage.throwsDone > 0,
                    "(not thrown yet: " + state(h, one) + " / " + state(h, two) + ")"))
                    .m_177562_(() -> {
                h.m_246336_(most[0] == 1, "Held by " + most[0] + " captains at once");
                // Exactly one grab and two slams. A second grab by the other captain would raise
                // both counts.
                h.m_246336_(CaptainRage.grabs == 1 && CaptainRage.slams == 2,
                        "Not one grab: " + state(h, one) + " / " + state(h, two));
                h.m_277053_(CaptainRage.held(a), "Thrown but still held");
                ZenroVelTests.leave(h, a);
            }).m_177543_();
        });
    }

    /** The grab lets go when the captain dies. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_rage_grab_death", m_177042_ = 300)
    public static void grabLetsGoWhenTheCaptainDies(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            Zombie captain = captain(h, 7, 4);
            ServerPlayer a = tough(h, 7, 5);
            double ground = a.m_20186_();
            // Position once a is back down, used to check that nothing moves it later.
            Vec3[] after = {null};
            WarriorTestKit.hurtTo(h, captain, 0.40F);
            // Waits until a is held and lifted at least 0.5. The captain is then killed mid-lift,
            // and 2 ticks later the hold must be gone.
            h.m_177425_().m_177552_(() -> h.m_246336_(CaptainRage.held(a)
                    && a.m_20186_() - ground >= 0.5, "(not lifted yet: " + state(h, captain) + ")"))
                    .m_177562_(() -> captain.m_6074_()).m_177544_(2).m_177562_(() -> {
                h.m_277053_(CaptainRage.held(a), "Still held by a dead captain");
                WarriorTestKit.fly(a, 30);
                // After 30 ticks of flight, a must be within 0.1 of its starting height.
                h.m_246336_(Math.abs(a.m_20186_() - ground) < 0.1,
                        String.format("Not down after the captain died: %.2f", a.m_20186_() - ground));
                after[0] = a.m_20182_();
            }).m_177544_(10).m_177562_(() -> {
                // And nothing moves it afterwards.
                h.m_246336_(a.m_20182_().m_82554_(after[0]) < 1.0E-6,
                        "Moved after the captain died: " + a.m_20182_() + " vs " + after[0]);
                ZenroVelTests.leave(h, a);
            }).m_177543_();
        });
    }

    /** A player in creative mode is never grabbed. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_rage_grab_creative", m_177042_ = 300)
    public static void creativeIsNeverGrabbed(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            Zombie captain = captain(h, 7, 4);
            ServerPlayer a = tough(h, 7, 5);
            double ground = a.m_20186_();
            double[] top = {0};
            // Tracks the highest point over the whole test, not only while held, so any lift at
            // all would show.
            h.m_177423_(() -> top[0] = Math.max(top[0], a.m_20186_() - ground));
            WarriorTestKit.hurtTo(h, captain, 0.40F);
            // Waits until the grab move has begun and only then switches to creative, so the grab
            // must be refused partway through, not only at its start.
            h.m_177425_().m_177552_(() -> {
                CaptainRage.State s = CaptainRage.state(captain);
                h.m_246336_(s != null && s.move == CaptainRage.Move.GRAB,
                        "(no grab begun yet: " + state(h, captain) + ")");
            }).m_177562_(() -> a.m_143403_(GameType.CREATIVE)).m_177544_(80).m_177562_(() -> {
                // No grab counted, not held, and never lifted as much as 0.1.
                h.m_246336_(CaptainRage.grabs == 0 && !CaptainRage.held(a)
                                && top[0] < 0.1,
                        "A creative player was grabbed: " + state(h, captain)
                        + String.format(", lifted %.2f", top[0]));
                ZenroVelTests.leave(h, a);
            }).m_177543_();
        });
    }

    // --- the combo --------------------------------------------------------------

    /** The combo lands three hits within a second, each one hurting. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_rage_combo", m_177042_ = 300)
    public static void comboLandsThreeHitsInASecond(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            Zombie captain = captain(h, 7, 3);
            ServerPlayer a = tough(h, 7, 5);
            // The same 0.3 nudge and yaw 180 as in the heavy-blow test, which puts a in front of
            // the captain.
            a.m_7678_(a.m_20185_(), a.m_20186_(), a.m_20189_() + 0.3, 180.0F, 0.0F);
            ServerLevel level = h.m_177100_();
            List<Long> hits = new ArrayList<>();
            List<Long> hurt = new ArrayList<>();
            int[] seen = {0};
            float[] last = {a.m_21223_()};
            h.m_177423_(() -> {
                long now = level.m_46467_();
                // The counter may rise by more than one in a tick. Each new hit is stamped with
                // the current time, so the list holds one time per combo hit.
                while (seen[0] < CaptainRage.comboHits) {
                    seen[0]++;
                    hits.add(now);
                }
                // At most one entry per tick, so three hurts need three different ticks.
                if (a.m_21223_() < last[0]) hurt.add(now);
                last[0] = a.m_21223_();
            });
            WarriorTestKit.hurtTo(h, captain, 0.40F);
            h.m_177361_(() -> {
                h.m_246336_(hits.size() >= 3, "(not 3 blows yet: " + hits
                        + ", " + state(h, captain) + ")");
                long first = hits.get(0);
                long third = hits.get(2);
                // 20 ticks is one second; for example, hits at 100, 108 and 116 span 16.
                h.m_246336_(third - first <= 20, "The combo's 3 blows took "
                        + (third - first) + " ticks: " + hits);
                // Counts hurt ticks from the first to the third hit, inclusive. At least three
                // means each blow did damage on its own tick.
                long inside = hurt.stream().filter(t -> t >= first && t <= third).count();
                h.m_246336_(inside >= 3, "Not 3 hurts in the combo: blows " + hits
                        + ", hurt " + hurt);
                ZenroVelTests.leave(h, a);
            });
        });
    }

    // --- the leap ---------------------------------------------------------------

    /**
     * The leap lands by the player and hurts only players within reach - not a
     * farther player and not the mobs beside the landing.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_rage_leap", m_177042_ = 300)
    public static void leapLandsAtAPlayerAndHurtsOnlyPlayers(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            Zombie captain = captain(h, 7, 3);
            // a is 8 blocks from the captain along z, and b stands 5 blocks to the side of a along
            // x.
            ServerPlayer a = tough(h, 7, 11);
            ServerPlayer b = tough(h, 12, 11);
            // Mobs next to the prey that the landing must not hurt.
            Pig pig = h.m_177168_(EntityType.f_20510_, 8, 2, 11);
            pig.m_21557_(true);
            Zombie zombie = WarriorTestKit.holding(h, ItemStack.f_41583_, 6, 12);
            zombie.m_21557_(true);

            Vec3[] landed = {null};
            double[] near = {0, 0};
            h.m_177423_(() -> {
                // Distances are taken on the first tick a landing is counted, before anything
                // moves again.
                if (landed[0] == null && CaptainRage.landings > 0) {
                    landed[0] = captain.m_20182_();
                    near[0] = pig.m_20270_(captain);
                    near[1] = zombie.m_20270_(captain);
                }
            });

            WarriorTestKit.hurtTo(h, captain, 0.40F);
            h.m_177361_(() -> {
                h.m_246336_(landed[0] != null, "(no leap landed yet: "
                        + state(h, captain) + ")");
                String where = String.format(
                        "landed %.1f from a (flat), the pig %.1f off, the zombie %.1f off",
                        flat(captain, a), near[0], near[1]);
                // One leap that lands within 2 blocks of a, measured horizontally.
                h.m_246336_(CaptainRage.leaps == 1 && flat(captain, a) <= 2.0,
                        "Not at the player: " + where + "; " + state(h, captain));
                // lastLandingHurt holds the ids of the players the landing hurt. a must be in it,
                // b must not be, and b must still have full health.
                h.m_246336_(CaptainRage.lastLandingHurt.contains(a.m_20148_()) && !CaptainRage.lastLandingHurt.contains(b.m_20148_()) && b.m_21223_() == b.m_21233_(),
                        "The landing did not hurt just the player within 2.5: " + where);
                // Guards the setup. If the pig had been out of reach, its full health would prove
                // nothing.
                h.m_246336_(near[0] <= 2.5,
                        "(the pig was not within the landing's reach: " + where + ")");
                h.m_246336_(pig.m_21223_() == pig.m_21233_() && zombie.m_21223_() == zombie.m_21233_(),
                        "The landing hurt a mob: " + where);
                ZenroVelTests.leave(h, a);
                ZenroVelTests.leave(h, b);
            });
        });
    }

    /** The leap lands on top of the wall the player stands on. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_rage_leap_wall", m_177042_ = 300)
    public static void leapLandsOnAWallTop(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // A 3x3 stone block, its top at y 7.
            for (int x = 6; x <= 8; x++) {
                for (int z = 9; z <= 11; z++) {
                    for (int y = 2; y <= 6; y++) h.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
                }
            }
            Zombie captain = captain(h, 7, 3);
            ServerPlayer a = tough(h, 7, 10);
            // a is moved 5 blocks up, onto the top of the stone.
            a.m_7678_(a.m_20185_(), a.m_20186_() + 5.0, a.m_20189_(), 0.0F, 0.0F);
            // Absolute height of the top surface: the structure origin's y plus 7.
            double top = h.m_177227_(Vec3.f_82478_).f_82480_ + 7.0;

            h.m_177423_(() -> ZenroVelTests.keepUp(a));
            WarriorTestKit.hurtTo(h, captain, 0.40F);
            h.m_177361_(() -> {
                h.m_246336_(CaptainRage.landings > 0 && captain.m_20096_(),
                        "(no leap landed yet: " + state(h, captain) + ")");
                // Anything no more than 0.01 below the top counts, to allow for rounding. He must
                // also be within 2.5 blocks of a horizontally.
                h.m_246336_(captain.m_20186_() >= top - 0.01
                                && flat(captain, a) <= 2.5,
                        String.format("Not on the wall top by the player: y %.2f"
                                + " (top %.2f), %.1f off", captain.m_20186_(), top,
                                flat(captain, a)) + "; " + state(h, captain));
                ZenroVelTests.leave(h, a);
            });
        });
    }

    /**
     * With the rage off the captain keeps commanding below half health and still
     * goes berserk at a quarter of his health.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_rage_off", m_177042_ = 300)
    public static void captainRageOffIsOneEightNine(GameTestHelper h) {
        setup(h);
        // Set after setup, which clears it back to null; false turns the rage off until the next
        // test's setup.
        SZConfig.testCaptainRage = false;
        whenLoaded(h, () -> {
            ServerPlayer a = tough(h, 7, 14);
            h.m_177423_(() -> ZenroVelTests.keepUp(a));
            Zombie captain = captain(h, 7, 3);
            Zombie plain = WarriorTestKit.holding(h, ItemStack.f_41583_, 7, 6);
            WarriorTestKit.still(h, plain);

            captain.m_6710_(a);
            // The hurt runs inside the sequence, then 60 idle ticks give any rage time to start
            // before the checks.
            h.m_177425_().m_177562_(() -> WarriorTestKit.hurtTo(h, captain, 0.40F)).m_177544_(60).m_177562_(() -> {
                // No rage on him, no rage counted, the plain zombie alive and no execution.
                h.m_246336_(!CaptainRage.is(captain) && CaptainRage.rages == 0 && plain.m_6084_() && CaptainRage.executions == 0,
                        "A rage with captainRage off: " + state(h, captain));
                // He still commands below half health.
                CaptainGoal goal = captainGoal(captain);
                h.m_246336_(goal != null && goal.commanding(),
                        "He does not command below half health with the rage off: " + goal);
                // Berserk still comes at a quarter of his health.
                WarriorTestKit.hurtTo(h, captain, 0.25F);
                h.m_246336_(Berserk.is(captain),
                        "Not berserk at a quarter of his health (1.8.9): " + state(h, captain));
                ZenroVelTests.leave(h, a);
            }).m_177543_();
        });
    }
}
