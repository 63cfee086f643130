/*
 * Game tests for the captain's volley: each test places a captain with archers or a spitter
 * hunting a test player, then checks the outcome through the static counters and landing records
 * in Volley. Every test first calls setup, which switches the volley on for tests through
 * SZConfig.testVolley. The tests then build the scene with the captain, archers and player helpers
 * and keep asserting until the wanted state appears or the time limit ends. Volley's fields and
 * the SZConfig test flags are static, so one test's changes to them can be seen by any code that
 * reads them later.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.entity.SpitterZombie;
import com.zenrovel.horde.HordeArrows;
import com.zenrovel.horde.Volley;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.warrior.CaptainOrders;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.WarriorKind;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for the captain's volley. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class VolleyTests {

    /**
     * Structure template that every test here runs in.
     */
    private static final String ARENA = "arena";
    /**
     * Player spawn column: the captain stands at x 7 as well, so the player is straight ahead of
     * him down the z axis.
     */
    private static final int PX = 7, PZ = 10;

    /**
     * Shared start of every test; SZConfig.testVolley is set last, after the base and warrior
     * setup.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        WarriorTestKit.on();
        SZConfig.testVolley = true;
    }

    /**
     * Captain at (7, 1), held still so he cannot wander off the spot the tests measure from, and
     * set to hunt the player.
     */
    private static Zombie captain(GameTestHelper h, ServerPlayer player) {
        Zombie captain = WarriorTestKit.warrior(h, WarriorKind.CAPTAIN, 7, 1);
        WarriorTestKit.still(h, captain);
        HordeTestKit.hunt(h, captain, player);
        return captain;
    }

    /**
     * Two archers, one each side of the captain at x 5 and x 9, both hunting the player. The
     * volley test expects six arrows from this pair.
     */
    private static ArcherZombie[] archers(GameTestHelper h, ServerPlayer player) {
        ArcherZombie[] out = {HordeTestKit.archer(h, 5, 1, true), HordeTestKit.archer(h, 9, 1, true)};
        for (ArcherZombie archer : out) {
            archer.nextShot = 2305843009213693951L; // the volley, not their own turn, is what we watch
            HordeTestKit.hunt(h, archer, player);
        }
        return out;
    }

    /** The test player; unless hurtable, kept on their feet every tick. */
    private static ServerPlayer player(GameTestHelper h, boolean hurtable) {
        // The player spawns at (PX, PZ) and can be hurt; when hurtable is false, keepUp runs on
        // each tick.
        var player = WarriorTestKit.vulnerable(h, PX, PZ);
        if (!hurtable) h.m_177423_(() -> ZenroVelTests.keepUp(player));
        return player;
    }

    /**
     * One-line dump of the volley counters, appended to failure messages so a timeout shows how
     * far the volley got.
     */
    private static String state() {
        return "orders " + Volley.orders + ", arrows " + Volley.arrows + ", globs " + Volley.globs
                + ", landings " + Volley.testLandings.size() + ", hits " + Volley.testHits
                + ", gestures " + CaptainOrders.gestures;
    }

    private static List<Vec3> landings(Entity... shooters) {
        // Landings are matched by owner UUID, so a test can count only the shots of its own
        // archers or spitter.
        Set<UUID> ids = Stream.of(shooters).map(Entity::m_20148_).collect(Collectors.toSet());
        // Landings with no owner are skipped, because only the shooters passed in count.
        return Volley.testLandings.stream().filter(l -> l.owner() != null && ids.contains(l.owner()))
                .map(Volley.Landing::at).toList();
    }

    /**
     * True when the point lies over the five by five cells centred on feet. In x the cells run
     * from feet-2 to feet+2 and cover up to feet+3 in coordinates. With feet x 7 and slack 1.0 the
     * accepted x runs from 4.0 to 11.0, and z is checked the same way.
     */
    private static boolean inArea(BlockPos feet, Vec3 at, double slack) {
        return at.f_82479_ >= feet.m_123341_() - 2 - slack && at.f_82479_ <= feet.m_123341_() + 3 + slack
                && at.f_82481_ >= feet.m_123343_() - 2 - slack && at.f_82481_ <= feet.m_123343_() + 3 + slack;
    }

    // ---- the order, and no arrow before its warning is over ---------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_volley_order", m_177042_ = 300)
    public static void captainOrdersAVolleyWithAWarning(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            var player = player(h, false);
            captain(h, player);
            archers(h, player);

            // Arrays let the tick lambda write results. The -1 in takers means no order has been
            // seen yet.
            int[] takers = {-1};
            boolean[] early = {false};
            // Checked each tick, so the first tick with an order records how many archers took it.
            h.m_177423_(() -> {
                long now = h.m_177100_().m_46467_();
                // Taken only once, on the first tick after the order, so later orders cannot
                // overwrite the count.
                if (Volley.orders > 0 && takers[0] < 0) takers[0] = CaptainOrders.lastTakers;
                early[0] |= Volley.orders > 0
                        && now < Volley.lastOrder + SZConfig.warriorVolleyWarnTicks() && Volley.arrows > 0;
            });
            h.m_177361_(() -> {
                // Its message is in parentheses because it is a wait condition: the check fails
                // until six arrows exist, and only the asserts below judge the result.
                h.m_246336_(Volley.arrows >= 6, "(not all arrows yet: " + state() + ")");
                // Exactly one order and exactly six arrows: a second order or an extra shot fails
                // here.
                h.m_246336_(Volley.orders == 1 && Volley.arrows == 6,
                        "Not one order of 6 arrows: " + state());
                h.m_246336_(!early[0], "An arrow came before \u00ab\u0426\u0435\u043b\u044c\u0441\u044f!\u00bb was over");
                // The gesture must name both archers from archers(), so takers has to be 2.
                h.m_246336_(takers[0] == 2, "His gesture did not name the two archers: " + takers[0]);
                ZenroVelTests.leave(h, player);
            });
        });
    }

    // ---- the arrows come down in the five by five around where the player stood -------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_volley_area", m_177042_ = 300)
    public static void volleyArrowsFallInTheFiveByFive(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            var player = player(h, false);
            captain(h, player);
            var archers = archers(h, player);
            // The feet position is taken before any order, so the area is judged by where the
            // player stood when the volley was called.
            BlockPos feet = player.m_20183_();

            // Moved away once the order is given; the arrows still fall where he stood.
            boolean[] stepped = {false};
            h.m_177423_(() -> {
                // The stepped flag makes the move happen once, on the first tick after the order,
                // not on every tick.
                if (Volley.orders > 0 && !stepped[0]) {
                    stepped[0] = true;
                    // x 13 is six blocks east of PX, so the player stands outside the five by five
                    // around the old feet.
                    Vec3 out = Vec3.m_82539_(h.m_177449_(new BlockPos(13, 2, PZ)));
                    player.m_7678_(out.f_82479_, out.f_82480_, out.f_82481_, 180f, 0f);
                }
            });
            h.m_177361_(() -> {
                var down = landings(archers);
                h.m_246336_(down.size() >= 6, "(not all down yet: " + state() + ")");
                // Slack 1.0 allows arrows to come down up to one block past the edge cells.
                for (Vec3 at : down) {
                    h.m_246336_(inArea(feet, at, 1.0), "An arrow came down at "
                            + at.m_82546_(Vec3.m_82528_(feet)) + " from the area's centre cell");
                }
                // The player has left the area, so any recorded hit means an arrow struck outside
                // it.
                h.m_246336_(Volley.testHits.isEmpty(), "An arrow hit someone out of the area: " + state());
                ZenroVelTests.leave(h, player);
            });
        });
    }

    // ---- a roof -----------------------------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_volley_roof", m_177042_ = 300)
    public static void aRoofStopsTheVolley(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A 7 by 7 roof at y 5, from PX-3 to PX+3 and PZ-3 to PZ+3, covering the player's five
            // by five with a block to spare on every side.
            for (int x = PX - 3; x <= PX + 3; x++)
                for (int z = PZ - 3; z <= PZ + 3; z++)
                    level.m_7731_(h.m_177449_(new BlockPos(x, 5, z)), Blocks.f_50069_.m_49966_(), 2);

            var player = player(h, true);
            // Maximum and current health are raised to 60 so a single arrow cannot kill, and any
            // loss shows as health below 60.
            player.m_21051_(Attributes.f_22276_).m_22100_(60.0);
            player.m_21153_(60f);
            captain(h, player);
            var archers = archers(h, player);
            // The top face of a block at y 5 is y 6. Arrows stopped on the roof land no lower than
            // about one block under this, which the 1.05 margin below allows for.
            double roofTop = h.m_177449_(new BlockPos(PX, 6, PZ)).m_123342_();

            h.m_177361_(() -> {
                var down = landings(archers);
                // Waits until the six arrows have been fired and all six have come down.
                h.m_246336_(Volley.arrows == 6 && down.size() >= 6, "(not all down yet: " + state() + ")");
                // Nobody was hit under the roof.
                h.m_246336_(Volley.testHits.isEmpty() && player.m_21223_() == 60f,
                        "Hurt under the roof: " + player.m_21223_() + ", " + state());
                // Every arrow stopped on the roof.
                for (Vec3 at : down) h.m_246336_(at.f_82480_ >= roofTop - 1.05,
                        "An arrow came down under the roof, at y " + (at.f_82480_ - roofTop) + " from its top");
                // The roof is still whole.
                for (int x = PX - 3; x <= PX + 3; x++)
                    for (int z = PZ - 3; z <= PZ + 3; z++) {
                        // Each of the 49 roof cells must still hold the roof block after the
                        // volley.
                        h.m_246336_(level.m_8055_(h.m_177449_(new BlockPos(x, 5, z)))
                                .m_60713_(Blocks.f_50069_), "The roof lost a block");
                    }
                ZenroVelTests.leave(h, player);
            });
        });
    }

    // ---- the shield takes half --------------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_volley_shield", m_177042_ = 100)
    public static void aShieldTakesHalfAVolleyArrow(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // An archer that never shoots on its own; it only owns the test arrows.
            var archer = HordeTestKit.archer(h, PX, 1, true);
            // Same value as in archers(), so this archer fires no arrows of its own.
            archer.nextShot = 2305843009213693951L;

            // Two players four blocks apart, on either side of the archer's column; only the first
            // gets a shield.
            var shielded = WarriorTestKit.vulnerable(h, PX - 2, PZ);
            var bare = WarriorTestKit.vulnerable(h, PX + 2, PZ);
            // Both get 60 health and face yaw 180, so the front and back of hit() are the same for
            // each.
            for (ServerPlayer p : new ServerPlayer[]{shielded, bare}) {
                p.m_21051_(Attributes.f_22276_).m_22100_(60.0);
                p.m_21153_(60f);
                p.m_7678_(p.m_20185_(), p.m_20186_(), p.m_20189_(), 180, 0);
                p.m_5616_(180f);
            }
            // The shield goes in the off hand and its use is started, so it counts as raised.
            shielded.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
            shielded.m_6672_(InteractionHand.OFF_HAND);
            // Keep the shield raised and the player facing the same way.
            h.m_177423_(() -> {
                shielded.m_9240_();
                shielded.m_146922_(180f);
                shielded.m_5616_(180f);
            });
            // The checks run once, 10 ticks in, instead of waiting for a condition. The three hits
            // run one after another within the same tick.
            h.m_177306_(10, () -> {
                h.m_246336_(shielded.m_21254_(), "The test player is not holding the shield up");
                // Health lost per hit: front into the shield, the bare player, and the shielded
                // player hit from behind.
                float[] lost = new float[3];
                lost[0] = hit(level, archer, shielded, 1.0);   // into the shield
                lost[1] = hit(level, archer, bare, 1.0);       // one with nothing to raise
                lost[2] = hit(level, archer, shielded, -1.0);  // into its back

                // Expected losses: half the configured volley damage through the raised shield,
                // the full damage in the other two cases. With a damage of 4, the shielded front
                // hit must lose 2.
                float d = SZConfig.warriorVolleyDamage();
                h.m_246336_(Math.abs(lost[0] - d / 2.0F) < 0.01f,
                        "Through the raised shield: " + lost[0] + ", not " + d / 2.0F);
                h.m_246336_(Math.abs(lost[1] - d) < 0.01f, "With no shield: " + lost[1] + ", not " + d);
                h.m_246336_(Math.abs(lost[2] - d) < 0.01f, "From behind the shield: " + lost[2] + ", not " + d);

                // shieldFaces, checked both ways.
                h.m_246336_(HordeArrows.shieldFaces(shielded, new Vec3(0, -1, 0.4))
                        && !HordeArrows.shieldFaces(bare, new Vec3(0, -1, 0.4)), "shieldFaces");
                ZenroVelTests.leave(h, shielded);
                ZenroVelTests.leave(h, bare);
                h.m_177412_();
            });
        });
    }

    /** Hurts the player with a volley arrow from in front (from 1) or behind (from -1); returns the health lost. */
    private static float hit(ServerLevel level, ArcherZombie archer, ServerPlayer player, double from) {
        // The archer owns the arrow, which gives the damage source its owner.
        var arrow = new Arrow(level, archer);
        // The SzVolley tag marks this as a volley arrow. The test expects the loss to match
        // warriorVolleyDamage, not the 5.0 passed below.
        arrow.m_20049_("SzVolley");
        // Two blocks above the player, offset 0.4 in z against from: with from 1 the arrow starts
        // at z-0.4, with from -1 at z+0.4.
        arrow.m_6034_(player.m_20185_(), player.m_20186_() + 2.0, player.m_20189_() - 0.4 * from);
        // It falls at 1.2 and moves toward the player in z, so its path comes from the side chosen
        // by from.
        arrow.m_20334_(0.0, -1.2, 0.45 * from);
        // This field is reset before and after the hit, so each of the three calls starts from the
        // same state.
        player.f_19802_ = 0;
        float before = player.m_21223_();
        player.m_6469_(level.m_269111_().m_269418_(arrow, archer), 5.0F);
        player.f_19802_ = 0;
        // Health before minus health after; health is then put back to 60, so the next call
        // measures from the same start.
        float lost = before - player.m_21223_();
        player.m_21153_(60f);
        arrow.m_146870_();
        return lost;
    }

    // ---- what joins, what waits, what is called off -----------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_volley_spitter", m_177042_ = 760)
    public static void spittersJoinTheVolleyAndTheCaptainWaits(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            var player = player(h, false);
            Zombie captain = captain(h, player);
            // A spitter at (5, 2, 1) beside the captain, with no archers, so the order can bring
            // only globs.
            SpitterZombie spitter = h.m_177168_(ModEntities.SPITTER.get(), 5, 2, 1);
            spitter.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            WarriorTestKit.still(h, spitter);
            HordeTestKit.hunt(h, spitter, player);
            BlockPos feet = player.m_20183_();
            // Holds the tick count at which each timed wait starts, written by the execute steps
            // and read by the waits after them.
            long[] off = new long[1];
            h.m_177425_()
                    // the spitter joins the volley with a glob
                    .m_177552_(() -> h.m_246336_(Volley.globs > 0 && !landings(spitter).isEmpty(),
                            "(no glob down yet: " + state() + ")"))
                    .m_177562_(() -> {
                        // With no archers the order must bring globs and no arrows.
                        h.m_246336_(Volley.orders == 1 && Volley.arrows == 0,
                                "Not one order with no arrow: " + state());
                        // The glob is allowed slack 1.5, half a block more than the arrows get.
                        for (Vec3 at : landings(spitter)) {
                            h.m_246336_(inArea(feet, at, 1.5),
                                    "The glob came down at " + at.m_82546_(Vec3.m_82528_(feet)));
                        }
                    })
                    // no second order before his volley time is up
                    .m_177552_(() -> h.m_246336_(h.m_177100_().m_46467_()
                            >= Volley.lastOrder + SZConfig.warriorVolleyEveryTicks() - 20,
                            "(waiting out his volley time)"))
                    .m_177562_(() -> {
                        // This assert runs only after the wait has reached 20 ticks short of
                        // lastOrder plus the volley interval, so it checks that no second order
                        // came within that time.
                        h.m_246336_(Volley.orders == 1,
                                "A second order within warriors.volleyEverySeconds: " + state());
                        // The volley is switched off and testVolleyEvery is set to 0 together; off
                        // then marks the start of the 60-tick wait.
                        SZConfig.testVolley = false;
                        SZConfig.testVolleyEvery = 0;
                        off[0] = h.m_177100_().m_46467_();
                    })
                    // no order with the volley switched off
                    .m_177552_(() -> h.m_246336_(h.m_177100_().m_46467_() >= off[0] + 60,
                            "(60 ticks with the volley off)"))
                    .m_177562_(() -> {
                        // Sixty ticks with the volley off must add no order.
                        h.m_246336_(Volley.orders == 1,
                                "An order with warriors.captainVolley off: " + state());
                        // Nor in his rage, once the volley is back on.
                        SZConfig.testCaptainRage = true;
                        // With executes off and rage on, hurting the captain to 0.4 should bring
                        // on his rage and nothing more.
                        SZConfig.testCaptainExecutes = false;
                        WarriorTestKit.hurtTo(h, captain, 0.4f);
                    })
                    .m_177552_(() -> h.m_246336_(CaptainRage.is(captain), "(not raging yet)"))
                    .m_177562_(() -> {
                        // The volley is switched back on only once he rages, so the next 60 ticks
                        // test the rage alone.
                        SZConfig.testVolley = true;
                        off[0] = h.m_177100_().m_46467_();
                    })
                    .m_177552_(() -> h.m_246336_(h.m_177100_().m_46467_() >= off[0] + 60,
                            "(60 ticks of his rage)"))
                    .m_177562_(() -> {
                        // After 60 ticks of rage with the volley on, the order count must still be
                        // 1 and the captain must still be raging.
                        h.m_246336_(Volley.orders == 1 && CaptainRage.is(captain),
                                "An order in his rage: " + state());
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }
}
