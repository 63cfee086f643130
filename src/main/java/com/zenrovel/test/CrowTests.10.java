package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.event.TowerWatch;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.nest.crow.CrowSettings;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidScouting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The crows of a Nest, in full-server scenes.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CrowTests {

    /**
     * A paper raid on the owner's tower base that took six crows: a snatcher carrying 5 gold is put at
     * {@code carrierAt}, and the raid outing carries 3 wheat.
     */
    private static CrowOuting goingNest(GameTestHelper h, Nest n, ServerPlayer owner, Vec3 carrierAt,
            CrowEntity[] carrier) {
        // The raid targets the owner's tower base; the outing is only used when the raid took
        // exactly six crows, otherwise the scene fails.
        Raid r = RaidTestKit.paperRaid(h, n, towerBase(h, n, h.m_177449_(new BlockPos(3, 2, 7)), owner.m_20148_()));
        CrowOuting raid = CrowDirector.raidOuting(n, r.id);
        if (raid != null && r.crows == 6) {
            carrier[0] = CrowTestKit.body(h, n, CrowJob.SNATCH, carrierAt, null);
            // The carrier is made still so it stays at carrierAt and its drop is counted there.
            carrier[0].m_21557_(true);
            CrowBodies.give(h.m_177100_(), carrier[0], new ItemStack(Items.f_42417_, 5));
            CrowTestKit.carry(raid, new ItemStack(Items.f_42616_, 3));
            return raid;
        }
        throw new GameTestAssertException("The raid took no crows");
    }

    /**
     * A nest that is abandoned or dissolved lets its crows go: its raid outing ends, its carrier drops
     * what it holds, and the nest itself stays until its inbox is empty.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c5_gone", m_177042_ = 2000)
    public static void goneNestLetsItsCrowsGo(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 18000L);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            // Two raiding nests, each with a crow carrying gold: one is abandoned, the other dissolved.
            Nest a = raidingNest(h, 150, 7);
            Nest d = raidingNest(h, 170, 7);
            CrowEntity[] ca = {null}, cd = {null};
            // The two carriers stand seven blocks apart, so each drop count at radius 3 picks up
            // only its own nest's gold.
            Vec3 atA = CrowTestKit.at(h, 10.5, 4, 4.5), atD = CrowTestKit.at(h, 10.5, 4, 11.5);
            CrowOuting ra = goingNest(h, a, owner, atA, ca);
            CrowOuting rd = goingNest(h, d, owner, atD, cd);
            NestBank ba = NestManager.bank(level, a), bd = NestManager.bank(level, d);
            // Eight carried per nest is the snatcher's 5 gold plus the raid outing's 3 wheat, so
            // both carries are in place before the nests go.
            h.m_246336_(a.crows.carrying() == 8 && d.crows.carrying() == 8,
                    "The carries: " + a.crows.carrying() + ", " + d.crows.carrying());
            // The ids are kept here because the nests are looked up by id later, after they may
            // have been removed.
            int ida = a.id, idd = d.id;
            NestManager.abandon(level, a, AbandonCause.COMMAND, null);
            NestManager.dissolve(level, d);
            // The same three checks run for each nest, so abandon and dissolve are held to one set
            // of rules; which picks the nest's own bank, outing, carrier and spot.
            for (Nest n : List.of(a, d)) {
                NestBank bank = n == a ? ba : bd;
                CrowOuting raid = n == a ? ra : rd;
                CrowEntity carrier = n == a ? ca[0] : cd[0];
                Vec3 at = n == a ? atA : atD;
                String which = n == a ? "abandoned" : "dissolved";
                // Checked right away, not some ticks later.
                h.m_246336_(bank.raid == null && raid.done && raid.n == 0 && raid.live == 0
                        && n.crows.outs.isEmpty() && n.crows.home == 0, "The " + which + " nest's RAID outing: done "
                        + raid.done + ", N " + raid.n + ", outings " + n.crows.outs.size());
                // Its carrier leaves and drops its gold where it was.
                h.m_246336_(carrier.m_21205_().m_41619_() && carrier.job() == CrowJob.LEAVE && carrier.nestId() == 0
                        && CrowTestKit.lying(h, Items.f_42417_, at, 3) == 5, "The " + which + " nest's carrier did not "
                        + "drop its gold: lying " + CrowTestKit.lying(h, Items.f_42417_, at, 3));
                // ...and what it brought home is in the inbox, no longer counted as carried.
                h.m_246336_(inbox(bank, Items.f_42616_) == 3 && n.crows.carrying() == 0,
                        "The " + which + " nest's stale carry: inbox " + inbox(bank, Items.f_42616_) + ", carrying "
                        + n.crows.carrying());
            }
            // The carriers go once out of view; the nests stay until their inboxes are emptied.
            SZConfig.testCrowViewRange = 2;
            // The steps run in order: carriers discarded, then nests still present while inboxes
            // hold wheat, then inboxes emptied and the nests removed.
            h.m_177425_()
             .m_177552_(() -> {
                 h.m_246336_(ca[0].m_213877_() && cd[0].m_213877_() && CrowBodies.liveTotal() == 0,
                         "The carriers were not discarded");
             })
             .m_177562_(() -> {
                 // A nest with a full inbox must outlive its crows; removing it here would lose
                 // the wheat.
                 h.m_246336_(NestManager.byId(level, idd) != null && NestManager.byId(level, ida) != null,
                         "A nest went with its inbox full");
                 // The gold stays on the ground after its crow is discarded, so dropped items are
                 // not tied to the body.
                 h.m_246336_(CrowTestKit.lying(h, Items.f_42417_, atA, 3) == 5
                         && CrowTestKit.lying(h, Items.f_42417_, atD, 3) == 5, "The dropped gold went with its crow");
                 // Emptying both inboxes is what lets the next step see the nests removed.
                 ba.inbox.clear();
                 bd.inbox.clear();
             })
             .m_177552_(() -> h.m_246336_(NestManager.byId(level, ida) == null && NestManager.byId(level, idd) == null,
                     "The nests were not removed: abandoned " + (NestManager.byId(level, ida) != null) + ", dissolved "
                     + (NestManager.byId(level, idd) != null)))
             .m_177562_(() -> RaidTestKit.clearItems(h))
             .m_177543_();
        });
    }

    /** The crows on their default settings: they arrive, sortie, peck, scout, and the command lists them. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c6_smoke", m_177042_ = 3000)
    public static void crowsDefaultsSmoke(GameTestHelper h) {
        setup(h);
        // The crows setting left at its default.
        SZConfig.testCrows = null;
        SZConfig.testCrowArrive = 6;
        SZConfig.testRaids = true;
        SZConfig.testRaidScouting = true;
        // The check holds both the live setting and the declared default, so a default of off
        // fails here even with testCrows cleared.
        h.m_246336_(SZConfig.crowsEnabled() && (Boolean) SZConfig.CROWS_ENABLED.getDefault(),
                "Crows are off by default");
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            // The sky fixture, with a pillar for the player to stand on.
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            // A fresh nest has no crows; seven days fill it.
            Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            h.m_246336_(n.crows.home == 0, "A new nest has crows: " + n.crows.home);
            NestTestKit.days(h, n, 7);
            // Seven days bring seven crows home and the nest to stage 3 or more; a new nest starts
            // with none.
            h.m_246336_(n.crows.home == 7 && n.stage >= 3, "7 nights: " + n.crows.home + " crows, not 7 (stage "
                        + n.stage + ")");
            ServerPlayer player = CrowTestKit.player(h, sky.top(7), true);
            List<Zombie> horde = CrowTestKit.horde(h, sky, player, 3);
            NestTestKit.time(h, 18000L);
            final CrowOuting[] sortie = {null};
            h.m_177425_()
             .m_177552_(() -> {
                 sortie[0] = CrowDirector.sortieOf(n, player.m_20148_());
                 h.m_246336_(sortie[0] != null, "No sortie yet: out of reach "
                             + TowerWatch.outOfReach(player));
             })
             .m_177562_(() -> h.m_246336_(sortie[0].size == 6 && n.crows.home == 1,
                     "The sortie: size " + sortie[0].size + ", home " + n.crows.home))
             .m_177552_(() -> h.m_246336_(TowerWatch.lastPeck(player)[1] == 1,
                     "No peck has hit yet: pecks " + TowerWatch.lastPeck(player)[3] + ", Live " + sortie[0].live
                     + ", done " + sortie[0].done + ", out of reach " + TowerWatch.outOfReach(player) + ", sky "
                     + TowerWatch.openSky(level, player) + ", bodies " + CrowBodies.bodiesOf(n.id, -1).stream()
                     .map(c -> c.job() + "@" + String.format(Locale.ROOT, "%.0f/%.0f%s", c.m_20270_(player),
                             c.m_20186_() - player.m_20186_(), level.m_143340_(c.m_20183_()) ? "" : " frozen"))
                     .toList()))
             .m_177562_(() -> {
                 horde.forEach(Entity::m_146870_);
                 // The next morning: the scout goes out for the player's base.
                 long day = level.m_46468_() / 24000L + 1;
                 level.m_8615_(day * 24000L + 6000L);
                 level.m_46465_();
                 CrowTestKit.lives(h, player.m_20148_(), player.m_20183_());
                 RaidTestKit.livesHere(player, player.m_20183_());
                 RaidScouting.survey(level, player, false);
                 CrowOuting scout = CrowTestKit.errand(n, CrowJob.SCOUT);
                 // scoutDay must match the day just set, so one scout per day is recorded against
                 // the nest.
                 h.m_246336_(scout != null && scout.n == 1 && n.crows.scoutDay == day, "No scout for his base: outings "
                             + n.crows.outs.size() + ", home " + n.crows.home);
                 // The command lists the nest's crows and their outings.
                 NestTestKit.CommandRun info = NestTestKit.command(h, "zenrovel nest crows " + n.id);
                 h.m_246336_(info.result() == 1 && info.has("zenrovel.command.crows.line")
                             && info.has("zenrovel.crow.job.scout")
                             && info.has("zenrovel.command.crows.stats"), "nest crows: " + info.said());
                 // The bodies and sky are cleared so nothing carries into other tests.
                 CrowBodies.bodiesOf(n.id, -1).forEach(Entity::m_146870_);
                 sky.clear();
             })
             .m_177543_();
        });
    }

    /** Every crows sub-command and the tower command do what they say. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c6_commands", m_177042_ = 400)
    public static void crowCommandsWork(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        SZConfig.testCrowArrive = 6;
        // A short tower time, so the player counts as out of reach soon.
        SZConfig.testTowerSeconds = 3;
        whenSky(h, () -> {
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            ServerPlayer player = CrowTestKit.player(h, sky.top(7), false);
            List<Zombie> horde = CrowTestKit.horde(h, sky, player, 3);
            String cmd = "zenrovel nest crows " + n.id;
            // No crows yet: the line is said all the same...
            NestTestKit.CommandRun empty = NestTestKit.command(h, cmd);
            h.m_246336_(empty.result() == 1 && empty.has("zenrovel.command.crows.line"),
                    "nest crows: " + empty.said());
            // ...and send finds none to send.
            NestTestKit.CommandRun none = NestTestKit.command(h, cmd + " send @s", player);
            // send with no crows returns 0 and its own line, so a caller can tell the failure from
            // success.
            h.m_246336_(none.result() == 0 && none.has("zenrovel.command.crows.send.none"),
                    "send with no crows: " + none.said());
            // add, up to the cap.
            NestTestKit.CommandRun added = NestTestKit.command(h, cmd + " add 5");
            // add returns how many crows it added, here 5.
            h.m_246336_(added.result() == 5 && n.crows.home == 5 && added.has("zenrovel.command.crows.add"),
                    "add 5: home " + n.crows.home + ", " + added.said());
            NestTestKit.CommandRun capped = NestTestKit.command(h, cmd + " add 20");
            // Adding 20 on top of 5 stops at the flock cap for stage 3 under the current settings.
            h.m_246336_(n.crows.home == CrowFlock.cap(3, CrowSettings.get()), "add 20: home " + n.crows.home + ", "
                        + capped.said());
            NestTestKit.CommandRun full = NestTestKit.command(h, cmd);
            // The listing must change once the flock has crows, or the count is not shown.
            h.m_246336_(!full.said().equals(empty.said()), "nest crows says the same with " + n.crows.home
                        + " crows: " + full.said());
            // The orders, at the player.
            NestTestKit.CommandRun sent = NestTestKit.command(h, cmd + " send @s", player);
            h.m_246336_(sent.result() == 1 && sent.has("zenrovel.command.crows.send")
                        && CrowDirector.sortieOf(n, player.m_20148_()) != null, "send: " + sent.said());
            NestTestKit.CommandRun scouted = NestTestKit.command(h, cmd + " scout @s", player);
            h.m_246336_(scouted.result() == 1 && scouted.has("zenrovel.command.crows.scout")
                        && CrowTestKit.errand(n, CrowJob.SCOUT) != null, "scout: " + scouted.said());
            NestTestKit.CommandRun out = NestTestKit.command(h, cmd);
            h.m_246336_(out.has("zenrovel.crow.job.sortie") && out.has("zenrovel.crow.job.scout"),
                        "nest crows does not list the outings: " + out.said());
            NestTestKit.CommandRun tree = NestTestKit.command(h, cmd + " tree", player);
            h.m_246336_(tree.result() == 1 && tree.has("zenrovel.command.crows.tree.found"),
                    "tree: " + tree.said());
            // tower, for himself and by selector, says the same line while he is out of reach.
            final NestTestKit.CommandRun[] towers = {null};
            h.m_177425_()
             .m_177552_(() -> h.m_246336_(TowerWatch.outOfReach(player),
                     "Not out of reach yet"))
             .m_177562_(() -> {
                 NestTestKit.CommandRun mine = NestTestKit.command(h, "zenrovel tower", player);
                 // The selector only reaches the player within 2 blocks, and must give the same
                 // line as the plain command.
                 NestTestKit.CommandRun his = NestTestKit.command(h, "zenrovel tower @p[distance=..2]", player);
                 h.m_246336_(mine.result() == 1 && mine.has("zenrovel.command.tower.line") && his.result() == 1
                             && his.said().equals(mine.said()), "tower: " + mine.said() + " / " + his.said());
                 towers[0] = mine;
                 // The horde gone, the player is put down on the floor.
                 horde.forEach(Entity::m_146870_);
                 // Putting the player down on the floor, after 45 ticks, must change the tower
                 // line and clear out of reach.
                 Vec3 down = sky.stand(16.5, 1, 16.5);
                 player.m_6027_(down.f_82479_, down.f_82480_, down.f_82481_);
             })
             .m_177544_(45)
             .m_177562_(() -> {
                 NestTestKit.CommandRun later = NestTestKit.command(h, "zenrovel tower", player);
                 h.m_246336_(later.result() == 1 && !later.said().equals(towers[0].said()) && !TowerWatch.outOfReach(player),
                         "tower says the same down on the floor: " + later.said());
                 // reset: the outings, bodies and tree go, and the home count is back at the cap.
                 NestTestKit.CommandRun reset = NestTestKit.command(h, cmd + " reset");
                 h.m_246336_(reset.result() == 1 && reset.has("zenrovel.command.crows.reset")
                             && n.crows.outs.isEmpty() && n.crows.home == CrowFlock.cap(3, CrowSettings.get())
                             && n.crows.tree.pos == null && CrowBodies.bodiesOf(n.id, -1).isEmpty(),
                             "reset: outings " + n.crows.outs.size() + ", home " + n.crows.home + ", tree "
                             + n.crows.tree.pos);
                 NestTestKit.CommandRun after = NestTestKit.command(h, cmd);
                 h.m_246336_(!after.has("zenrovel.crow.job.sortie")
                             && after.has("zenrovel.command.crows.tree.none"), "nest crows after reset: "
                             + after.said());
                 sky.clear();
             })
             .m_177543_();
        });
    }

    /**
     * A scout's census that throws does not throw out of the scout's tick: it gives no report and backs
     * the player off, and once the back-off is cleared the census is taken.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_rv_census", m_177042_ = 200)
    public static void scoutCensusThatThrowsTeachesNothing(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = NestTestKit.player(h, 2, 2);
            Nest n = CrowTestKit.coldNest(h, 300);
            CrowEntity crow = CrowTestKit.body(h, n, CrowJob.SCOUT, CrowTestKit.at(h, 8.5, 6, 8.5), player.m_20148_());
            crow.m_21557_(true);
            crow.setErrandAt(player.m_20183_());
            crow.setSent(true);
            // The census fault is switched on only for the first tick; the exception must be
            // caught inside scoutCircling.
            SZConfig.testCensusFault = true;
            try {
                CrowDirector.scoutCircling(level, crow);
            } catch (RuntimeException e) {
                throw new GameTestAssertException("The scout's census threw out of its tick: " + e);
            }
            long now = level.m_46467_();
            h.m_246336_(crow.report() == null && RaidScouting.backedOff(player.m_20148_(), now),
                        "A census that threw: report " + crow.report() + ", backed off "
                        + RaidScouting.backedOff(player.m_20148_(), now));
            SZConfig.testCensusFault = false;
            // With the fault gone, the back-off still holds, so no report is made.
            CrowDirector.scoutCircling(level, crow);
            h.m_246336_(crow.report() == null, "The scout took a census while his was backed off");
            // Clearing the scouting state ends the back-off, and the census then takes the player
            // as an owner.
            RaidScouting.clear();
            CrowDirector.scoutCircling(level, crow);
            h.m_246336_(crow.report() != null && crow.report().owners.contains(player.m_20148_()),
                        "No census once the back-off is over");
            h.m_177412_();
        });
    }

    /**
     * A crow that throws while being banked does not stop the banking: every body is still removed,
     * by bankAll and by the sweep alike.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_rv_bank", m_177042_ = 200)
    public static void bankingThatThrowsGoesOn(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = NestTestKit.player(h, 2, 2);
            Nest n = CrowTestKit.coldNest(h, 300);
            // Pass 0 banks through bankAll, pass 1 through the sweep.
            for (int pass = 0; pass < 2; pass++) {
                List<CrowEntity> bodies = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    CrowEntity crow = CrowTestKit.body(h, n, CrowJob.SNATCH, CrowTestKit.at(h, 4.5 + 3 * i, 5, 12.5),
                                                       player.m_20148_());
                    crow.m_21557_(true);
                    bodies.add(crow);
                }
                String what = pass == 0 ? "bankAll" : "the sweep";
                // leaveThrows makes a body throw as it leaves; the finally resets it and the view
                // range so pass 1 and later tests start plain.
                CrowTestKit.leaveThrows();
                try {
                    if (pass == 0) CrowBodies.bankAll(level);
                    else {
                        // A view range of 1 puts all three bodies, three blocks apart, out of view
                        // so the sweep banks them all.
                        SZConfig.testCrowViewRange = 1;
                        CrowBodies.sweep(level, level.m_46467_());
                    }
                } catch (RuntimeException e) {
                    throw new GameTestAssertException(what + " threw at a body: " + e);
                } finally {
                    CrowTestKit.throwOnLeave = false;
                    SZConfig.testCrowViewRange = -1;
                }
                // All three bodies must be removed and the live total be 0 even though one threw.
                h.m_246336_(CrowBodies.liveTotal() == 0 && bodies.stream().allMatch(Entity::m_213877_),
                            what + ": live " + CrowBodies.liveTotal() + ", removed "
                            + bodies.stream().filter(Entity::m_213877_).count() + " of 3");
            }
            h.m_177412_();
        });
    }

    /**
     * cropsPerVisit is the cap on a visit's take: it is shared among the gleaners, and at 0 no
     * gleaners set out.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_rv_crops", m_177042_ = 3000)
    public static void cropsPerVisitIsTheVisitsCap(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        whenSky(h, () -> {
            NestTestKit.time(h, 9500);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            CrowTestKit.owner(h, sky, 6, 6);
            List<BlockPos> crops = CrowTestKit.field(sky, 9, 9, 4);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);
            // cropsPerVisit, and what each gleaner may peck of it.
            int[][] shares = {{12, 4}, {30, 10}, {64, 22}, {1, 1}, {2, 1}};
            for (int[] s : shares) {
                SZConfig.testCrowCropsPerVisit = s[0];
                int each = CrowDirector.perGleaner(CrowSettings.get());
                h.m_246336_(each == s[1], "cropsPerVisit " + s[0] + ": a gleaner pecks " + each + ", not " + s[1]);
            }
            // 0: no visit is started.
            SZConfig.testCrowCropsPerVisit = 0;
            h.m_177425_()
             .m_177544_(200)
             .m_177562_(() -> {
                 h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 0 && CrowTestKit.wheat(h, crops) == 16,
                             "Gleaners set out with cropsPerVisit 0: " + CrowTestKit.started(CrowJob.GLEAN));
                 // -1 puts cropsPerVisit back on its default, 12, under which one gleaner sets
                 // out.
                 SZConfig.testCrowCropsPerVisit = -1;
             })
             // ...and back on the default, one sets out.
             .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1,
                        "No gleaners set out with cropsPerVisit 12"))
             .m_177562_(sky::clear)
             .m_177543_();
        });
    }

    /**
     * The crows commands say why nothing comes: a tree too far from the nest, crows.dive off, and
     * crows.scouts off each get their own line, and leave the flock's state alone.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_rv_commands", m_177042_ = 200)
    public static void crowCommandsSayWhyNothingComes(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerPlayer player = NestTestKit.player(h, 2, 2);
            Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            CrowTestKit.flock(n, 4);
            String cmd = "zenrovel nest crows " + n.id;
            // treeNest set a tree; clear it and put the only tree far from the nest.
            CrowFlock.Tree tree = n.crows.tree;
            // Clearing the tree and its retry day lets the tree command search again.
            tree.pos = null;
            tree.retryDay = 0;
            // A tree 4000 blocks off is in unloaded ground; the command must fail with its own
            // line and leave the tree and retry day untouched.
            SZConfig.testCrowTreeAt = h.m_177449_(CrowTestKit.TREE).m_7918_(0, 0, 4000);
            NestTestKit.CommandRun away = NestTestKit.command(h, cmd + " tree", player);
            h.m_246336_(away.result() == 0 && away.has("zenrovel.command.crows.tree.unloaded")
                        && tree.pos == null && tree.retryDay == 0,
                        "tree away from the nest: retry day " + tree.retryDay + ", " + away.said());
            // Near the nest the tree is found.
            SZConfig.testCrowTreeAt = h.m_177449_(CrowTestKit.TREE);
            NestTestKit.CommandRun near = NestTestKit.command(h, cmd + " tree", player);
            h.m_246336_(near.result() == 1 && near.has("zenrovel.command.crows.tree.found") && tree.pos != null,
                        "tree near: " + near.said());
            // Switched off, send and scout say so and start nothing.
            SZConfig.testCrowDive = false;
            NestTestKit.CommandRun sent = NestTestKit.command(h, cmd + " send @s", player);
            h.m_246336_(sent.result() == 0 && sent.has("zenrovel.command.crows.dive.off")
                        && n.crows.outs.isEmpty() && n.crows.home == 4,
                        "send with crows.dive off: " + sent.said());
            // With scouts off, scout must fail with its own line and start no outing.
            SZConfig.testCrowScouts = false;
            NestTestKit.CommandRun scouted = NestTestKit.command(h, cmd + " scout @s", player);
            h.m_246336_(scouted.result() == 0 && scouted.has("zenrovel.command.crows.scouts.off")
                        && n.crows.outs.isEmpty(), "scout with crows.scouts off: " + scouted.said());
            h.m_177412_();
        });
    }

}
