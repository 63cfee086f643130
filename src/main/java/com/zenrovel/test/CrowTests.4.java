package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.event.TowerWatch;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.nest.crow.DiveTurns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/*
 * Game tests for diving crows: the shove toward the tower edge, one diver
 * per player at a time, no dives under a roof, the scarecrow, the shield,
 * and how a flock grows on paper.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
@SuppressWarnings("null")
public class CrowTests {

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_shove", m_177042_ = 1400)
    public static void diveShovesTowardTheEdge(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        SZConfig.testCrowApproach = Direction.NORTH;
        whenSky(h, () -> {
            var level = h.m_177100_();
            NestTestKit.time(h, 18000L);
            var sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            var player = CrowTestKit.player(h, sky.stand(9.5, 8, 8.5), true);
            CrowTestKit.force(player, true);

            Nest n = CrowTestKit.coldNest(h, 300);
            var crow = CrowTestKit.body(h, n, CrowJob.SORTIE, sky.stand(8.5, 16, 8.5), player.m_20148_());
            float max = player.m_21233_();

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(TowerWatch.lastPeck(player)[3] >= 1, "No peck yet"))
                    .m_177562_(() -> {
                        long[] peck = TowerWatch.lastPeck(player);
                        Vec3 v = player.m_20184_();

                        // the first peck hurt exactly 1.5
                        h.m_246336_(peck[1] == 1 && Math.abs(player.m_21223_() - (max - 1.5f)) < 0.01f,
                                "The peck did not hurt 1.5: hit "
                                        + peck[1] + ", health " + player.m_21223_());
                        // the shove pushed him toward the edge side
                        h.m_246336_(TowerWatch.edge(level, player) == Direction.EAST,
                                "The edge is " + TowerWatch.edge(level, player));
                        h.m_246336_(v.f_82479_ > 0.3 && Math.abs(v.f_82481_) < 0.1, "Not shoved east (the edge): " + v);
                        // turn the shove off and reset him for the next peck
                        SZConfig.testCrowShove = 0.0;
                        // Velocity, invulnerability ticks and health are reset so the next peck
                        // starts from a clean state and its effect can be read on its own.
                        player.m_20256_(Vec3.f_82478_);
                        player.f_19802_ = 0;
                        player.m_21153_(max);
                    })
                    // SZConfig.testCrowShove=0 set above — from here he must not be pushed at all
                    .m_177552_(() -> h.m_246336_(TowerWatch.lastPeck(player)[3] >= 2, "No second peck yet"))
                    .m_177562_(() -> {
                        long[] peck = TowerWatch.lastPeck(player);
                        Vec3 v = player.m_20184_();
                        h.m_246336_(peck[1] == 1 && player.m_21223_() < max,
                                "With shove 0 the peck did not hurt: health " + player.m_21223_());
                        h.m_246336_(Math.abs(v.f_82479_) < 1.0e-6 && Math.abs(v.f_82481_) < 1.0e-6, "With shove 0 he was pushed: " + v);
                        // -1 puts the shove setting back as it was, so the third peck is tested
                        // with the shove on again. Any push there would have to come from a peck
                        // that hurt.
                        SZConfig.testCrowShove = -1.0;
                        player.m_20256_(Vec3.f_82478_);
                        // 20 invulnerability ticks make the next peck land while he cannot be
                        // hurt. It must then give hit 0, leave health unchanged and not push him.
                        player.f_19802_ = 20; // this peck lands in the protection time
                    })
                    // and now a peck that does NOT hurt — the crow must not push (shove belongs to the hurt)
                    .m_177552_(() -> h.m_246336_(TowerWatch.lastPeck(player)[3] >= 3, "No third peck yet"))
                    .m_177562_(() -> {
                        long[] peck = TowerWatch.lastPeck(player);
                        Vec3 v = player.m_20184_();
                        // Health still shows the first peck's 1.5 loss. max was restored after the
                        // second peck, so a match here means the third peck did nothing.
                        h.m_246336_(peck[1] == 0 && Math.abs(player.m_21223_() - (max - 1.5f)) < 0.01f,
                                "A peck in the protection time hurt: hit " + peck[1]
                                        + ", health " + player.m_21223_());
                        h.m_246336_(Math.abs(v.f_82479_) < 1.0e-6 && Math.abs(v.f_82481_) < 1.0e-6, "A peck that did not hurt pushed him: " + v);

                        // and the flock saw it: 2 hits among >= 3 dives
                        h.m_246336_(n.crows.stats.hits == 2 && n.crows.stats.dives >= 3,
                                "Stats: hits " + n.crows.stats.hits + ", dives " + n.crows.stats.dives);
                        crow.m_146870_();
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // ---- dive turns ----

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_turns", m_177042_ = 1000)
    public static void oneDiverAtATime(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenSky(h, () -> {
            var level = h.m_177100_();
            NestTestKit.time(h, 18000L);
            var sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            var player = CrowTestKit.player(h, sky.top(7), false);
            CrowTestKit.force(player, true);
            Nest n = CrowTestKit.coldNest(h, 300);
            // four crows circling the one tower — they must take turns diving
            List<CrowEntity> crows = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                crows.add(CrowTestKit.body(h, n, CrowJob.SORTIE, sky.stand(4.5 + 3 * i, 16, 4.5),
                        player.m_20148_()));
            }
            Map<UUID, Byte> poses = new HashMap<>();
            Map<UUID, Long> started = new HashMap<>();
            // Starting at Long.MIN_VALUE / 2 keeps now - lastStart from overflowing, so the first
            // dive never trips the 40-tick spacing check.
            long[] lastStart = { Long.MIN_VALUE / 2 };
            int[] starts = { 0 };
            int[] claims = { 0 }; // holder changes only
            String[] bad = { null };
            UUID[] claimer = { null };
            long[] claimedAt = { 0 };
            h.m_177423_(() -> {
                long now = level.m_46467_();
                int diving = 0;
                for (CrowEntity crow : crows) {
                    if (!crow.m_6084_())
                        continue;
                    byte pose = crow.crowPose();
                    var before = poses.put(crow.m_20148_(), pose);
                    if (pose != 2)
                        continue;
                    diving++;
                    // A crow that was already in pose 2 on the previous tick is still in the same
                    // dive. Only the tick it enters pose 2 counts as a start.
                    if (before != null && before == 2)
                        continue; // mid-dive, not a new start
                    var mine = started.put(crow.m_20148_(), now);
                    // Any two dive starts, from different crows or the same one, must be at least
                    // 40 ticks apart.
                    if (now - lastStart[0] < 40L && bad[0] == null)
                        bad[0] = "two dives started " + (now - lastStart[0]) + " ticks apart";
                    // the same crow must not start another dive too soon after its last one
                    if (mine != null && now - mine < 100L && bad[0] == null)
                        bad[0] = "a crow dived again after " + (now - mine) + " ticks";
                    lastStart[0] = now;
                    starts[0]++;
                }
                if (diving > 1 && bad[0] == null)
                    bad[0] = diving + " crows dived at once";

                // Each tick compares the turn holder with the one seen the tick before. claims
                // counts only changes to a new holder, not each tick the same crow holds it.
                UUID holder = DiveTurns.holder(player.m_20148_(), now);
                if (holder != null && !holder.equals(claimer[0])) {
                    claims[0]++;
                    claimedAt[0] = now;
                }
                // a holder that lapses long after its claim, without having been
                // replaced, is a turn nobody let go of
                else if (holder == null && claimer[0] != null
                        && now - claimedAt[0] >= 60L && bad[0] == null) {
                    bad[0] = "a claim lapsed after " + (now - claimedAt[0]) + " ticks instead of being let go";
                }
                // This is stored on every tick, even when null, so a later claim by the same crow
                // after a gap counts as a new turn.
                claimer[0] = holder;
            });
            h.m_177425_()
                    .m_177544_(400)
                    .m_177562_(() -> {
                        h.m_246336_(bad[0] == null, "The dive turns broke: " + bad[0]);
                        h.m_246336_(starts[0] >= 3 && claims[0] >= 3,
                                "Only " + starts[0] + " dives (" + claims[0]
                                        + " turns) in 400 ticks");
                    })
                    .m_177552_(() -> h.m_246336_(crows.stream().anyMatch(c -> c.m_6084_() && c.crowPose() == 2),
                            "Nobody dives"))
                    .m_177562_(() -> {
                        // the turn goes with the diver — a dead one may not block it
                        long now = level.m_46467_();
                        var diver = crows.stream().filter(c -> c.m_6084_() && c.crowPose() == 2)
                                .findFirst().orElseThrow();
                        // The same tick value is used before and after the kill. The turn must be
                        // freed at once by the death, not by time running out.
                        h.m_246336_(diver.m_20148_().equals(DiveTurns.holder(player.m_20148_(), now)),
                                "The diver does not hold the turn");
                        // 100 damage is far above a crow's health, so the diver dies before the
                        // next check.
                        diver.m_6469_(level.m_269111_().m_269075_(player), 100.0F);

                        h.m_246336_(DiveTurns.holder(player.m_20148_(), now) == null, "The dead diver still holds the turn");
                        crows.forEach(Entity::m_146870_);
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // ---- no dive under a roof ----

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_roof", m_177042_ = 1400)
    public static void noDiveUnderARoof(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        SZConfig.testTowerSeconds = 3;
        SZConfig.testCrowArrive = 6;
        // A short tower time, an arrival value of 6 and zero flight ticks let the crows reach him
        // well within the test's time limit.
        SZConfig.testCrowFlightTicks = 0;
        whenSky(h, () -> {
            var level = h.m_177100_();
            NestTestKit.time(h, 18000L);
            var sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            var player = CrowTestKit.player(h, sky.top(7), false);
            CrowTestKit.horde(h, sky, player, 3);
            Nest n = CrowTestKit.coldNest(h, 300);
            CrowTestKit.flock(n, 4);

            double[] closest = { Double.MAX_VALUE };
            long[] roofAt = { -1 };
            long[] doneAt = { -1 };
            CrowOuting[] sortie = { null };
            h.m_177423_(() -> {
                // Nothing is measured until the roof is placed. Before that the crows are meant to
                // come close, and sortie[0] is still null.
                if (roofAt[0] < 0)
                    return;
                for (var crow : CrowBodies.bodiesOf(n.id, -1))
                    closest[0] = Math.min(closest[0], crow.m_20270_(player));
                // the sortie notices the cover itself and ends
                if (doneAt[0] < 0 && sortie[0].done)
                    doneAt[0] = level.m_46467_();
            });
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(CrowBodies.bodiesOf(n.id, -1).stream()
                            .filter(c -> c.m_20270_(player) <= 12.0).count() >= 2,
                            "No crows circling him yet: " + n.crows.outs.size()
                                    + " outings, "
                                    + CrowBodies.liveTotal() + " bodies"))
                    // now the roof: a glass layer over the whole tower
                    .m_177562_(() -> {
                        sortie[0] = CrowDirector.sortieOf(n, player.m_20148_());
                        h.m_246336_(sortie[0] != null, "No sortie out for him");
                        for (int x = 6; x <= 10; x++)
                            for (int z = 6; z <= 10; z++)
                                sky.set(x, 10, z, Blocks.f_50058_.m_49966_());
                        roofAt[0] = level.m_46467_();
                    })
                    // 15s: no crow comes close, and the sortie ends in time
                    .m_177544_(300)
                    .m_177562_(() -> {
                        h.m_246336_(closest[0] > 1.5, "A crow came within " + closest[0] + " of him under the glass roof");
                        // The sortie must end within 260 ticks of the roof going up, which is
                        // inside the 300-tick wait.
                        h.m_246336_(doneAt[0] >= 0 && doneAt[0] - roofAt[0] <= 260L,
                                "The sortie was not done in time: " + (doneAt[0] < 0 ? "never" : (doneAt[0] - roofAt[0]) + " ticks"));
                        CrowBodies.bodiesOf(n.id, -1).forEach(Entity::m_146870_);
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // ---- the scarecrow ----

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_scarecrow", m_177042_ = 1600)
    public static void scarecrowStopsDives(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenSky(h, () -> {
            var level = h.m_177100_();
            NestTestKit.time(h, 18000L);
            var sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            var player = CrowTestKit.player(h, sky.top(7), true);
            CrowTestKit.force(player, true);
            Nest n = CrowTestKit.coldNest(h, 300);

            // the scarecrow: an armor stand with an item on its head
            var stand = EntityType.f_20529_.m_20615_(level);
            h.m_246336_(stand != null, "No armor stand");
            Vec3 at = sky.stand(18.5, 1, 8.5);
            stand.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
            stand.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42047_));
            level.m_7967_(stand);

            // two crows already out for him above the tower
            List<CrowEntity> crows = List.of(
                    CrowTestKit.body(h, n, CrowJob.SORTIE, sky.stand(6.5, 16, 6.5), player.m_20148_()),
                    CrowTestKit.body(h, n, CrowJob.SORTIE, sky.stand(10.5, 16, 10.5), player.m_20148_()));

            h.m_177423_(() -> {
                // This ticks down his invulnerability and heals him each tick. Any damage is then
                // seen only through the peck and hit counters, never through health.
                if (player.f_19802_ > 0)
                    player.f_19802_--;
                player.m_21153_(player.m_21233_()); // keep him at full health
            });

            h.m_177425_()
                    // 15s next to the scarecrow: nobody dives in, nobody is hurt
                    .m_177544_(300)
                    .m_177562_(() -> {
                        h.m_246336_(TowerWatch.lastPeck(player)[3] == 0 && n.crows.stats.hits == 0,
                                "A crow dived at him next to the scarecrow: "
                                        + TowerWatch.lastPeck(player)[3] + " pecks");
                        // With the head item gone, the same two crows must land at least one hit.
                        // That shows the head item alone blocked the dives.
                        stand.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_); // the head item comes off
                    })
                    // …and now the same crows go at him
                    .m_177552_(() -> h.m_246336_(n.crows.stats.hits >= 1,
                            "No hit next to the bare-headed stand"))
                    .m_177562_(() -> {
                        crows.forEach(Entity::m_146870_);
                        stand.m_146870_();
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // ---- the shield ----

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_shield", m_177042_ = 800)
    public static void shieldBlocksThePeck(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        SZConfig.testCrowApproach = Direction.NORTH;
        whenSky(h, () -> {
            h.m_177100_();
            NestTestKit.time(h, 18000L);
            var sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            var player = CrowTestKit.player(h, sky.top(7), true);
            CrowTestKit.force(player, true);

            player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
            // raise the shield
            player.m_6672_(InteractionHand.OFF_HAND);
            // A yaw of 180 faces north, the direction of the approach set above. The shield only
            // counts if he faces the incoming dive.
            CrowTestKit.face(player, 180.0F); // facing north, toward the coming dive

            Nest n = CrowTestKit.coldNest(h, 300);
            var crow = CrowTestKit.body(h, n, CrowJob.SORTIE,
                    sky.stand(8.5, 16, 2.5), player.m_20148_());
            float max = player.m_21233_();
            Object[] seen = { null };

            h.m_177423_(() -> {
                long[] peck = TowerWatch.lastPeck(player);
                // Only the first peck is snapshotted: motion, health, stun, hit, shield hit and
                // blocking. Later ticks refresh him and would hide what happened.
                if (seen[0] == null && peck[3] >= 1)
                    seen[0] = new Object[] {
                            player.m_20184_(),
                            player.m_21223_(),
                            crow.stunned(),
                            peck[1],
                            peck[2],
                            player.m_21254_()
                    };
                // refresh him and keep him facing north every tick
                player.m_9240_();
                CrowTestKit.face(player, 180.0F);
            });

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(seen[0] != null, "No peck yet"))
                    .m_177562_(() -> {
                        var s = (Object[]) seen[0];
                        Vec3 v = (Vec3) s[0];
                        // Index 4 is peck[2], the shield flag, and index 5 is whether he was
                        // blocking. The peck must have been taken by the raised shield.
                        h.m_246336_((boolean) s[5] && (long) s[4] == 1,
                                "The shield was not up, or did not take the peck: blocking "
                                        + s[5] + ", shield " + s[4]);
                        h.m_246336_((long) s[3] == 0 && (float) s[1] >= max,
                                "The peck hurt through the shield: health " + s[1]);
                        h.m_246336_(Math.abs(v.f_82479_) < 0.01 && Math.abs(v.f_82481_) < 0.01, "The peck on the shield pushed him: " + v);
                        h.m_246336_((boolean) s[2], "The crow was not stunned");
                        crow.m_146870_();
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // ---- flock growth on paper ----

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_grow", m_177042_ = 200)
    public static void flockGrowsOnPaper(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            var level = h.m_177100_();
            long g = level.m_46467_();
            long day = level.m_46468_() / 24000;
            // want[stage - 1] is the flock size after 10 nights at that stage: 0 at stage 1, then
            // 4, 7 and 10.
            int[] want = { 0, 4, 7, 10 };

            for (int stage = 1; stage <= 4; stage++) {
                Nest n = growing(9600 + stage, stage, g, day);
                // Each nest gets its own quiet environment with a new bank, so results from one
                // stage cannot carry into the next.
                SimEnv env = ForgeTestKit.quiet(h, new NestBank());
                for (int k = 1; k <= 10; k++)
                    ForgeTestKit.night(n, env, g, day, k);
                // tree.pos must stay null. Growth on paper must not plant a tree.
                h.m_246336_(n.stage == stage && n.crows.home == want[stage - 1] && n.crows.tree.pos == null,
                        "Stage " + stage + " (stage now " + n.stage + "): "
                                + n.crows.home
                                + " crows after 10 nights, not " + want[stage - 1]);
            }

            // a scattered flock does NOT grow back on paper
            Nest scattered = growing(9610, 3, g, day);
            // Marking the flock as scattered today blocks growth for nights 1 to 4. Night 5 is the
            // first allowed, and it adds exactly one crow.
            scattered.crows.scattered = day;
            SimEnv env = ForgeTestKit.quiet(h, new NestBank());
            for (int k = 1; k <= 4; k++)
                ForgeTestKit.night(scattered, env, g, day, k);
            h.m_246336_(scattered.crows.home == 0, "A scattered flock grew: " + scattered.crows.home);
            // five days later it is allowed to — and grows by one
            ForgeTestKit.night(scattered, env, g, day, 5);
            h.m_246336_(scattered.crows.home == 1, "The flock did not grow again after 5 days: "
                    + scattered.crows.home);

            // a flock whose tree has only 14 of its 29 cells does not grow
            Nest felled = growing(9611, 3, g, day);
            felled.crows.tree.pos = h.m_177449_(new BlockPos(3, 2, 3));
            felled.crows.tree.complete = true;
            // 0x3FFF sets bits 0..13, so the tree counts 14 placed cells, one short of the 15 the
            // next step shows is enough to count. 0x7FFF below adds bit 14 for the fifteenth cell.
            felled.crows.tree.placed = 0x3FFF; // bits 0..13 = 14 cells
            SimEnv felledEnv = ForgeTestKit.quiet(h, new NestBank());
            for (int k = 1; k <= 3; k++)
                ForgeTestKit.night(felled, felledEnv, g, day, k);
            h.m_246336_(felled.crows.home == 0, "A flock whose tree has 14 of 29 cells grew: " + felled.crows.home);
            // the fifteenth cell is grown — now it counts
            felled.crows.tree.placed = 0x7FFF;
            ForgeTestKit.night(felled, felledEnv, g, day, 4);
            h.m_246336_(felled.crows.home == 1, "A flock whose tree has 15 of 29 cells did not grow: "
                    + felled.crows.home);
            h.m_177412_();
        });
    }

    private static Nest growing(int id, int stage, long g, long day) {
        Nest n = ForgeTestKit.dataNest(id, stage, g, day);
        // With stage 2 this gives planned = 1,500,000; every stage gets a value halfway between
        // stage * 1,000,000 and the step below it.
        n.planned = stage * 1_000_000 - 500_000;
        return n;
    }

}
