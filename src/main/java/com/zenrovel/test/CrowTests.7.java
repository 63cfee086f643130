package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.raid.RaidScouting;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CrowTests {

    // ---- C3. A roost ----

    /**
     * Roosting crows have bodies only while a player is near: they sit on their perches by day,
     * circle over the tree at night, vanish when the player leaves and come back when the player
     * returns; a sortie takes off from the roost.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c3_roost", m_177042_ = 1600)
    public static void roostShowsOnlyNearPlayers(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // 6000 is daytime and 18000 night within a 24000-tick day; the roost pose depends on
            // which one is set.
            NestTestKit.time(h, 6000L);
            Nest n = CrowTestKit.treeNest(h, 4, NestTemp.COLD);
            CrowFlock.Tree tree = n.crows.tree;

            // The tree is grown before the flock is added, since the flock needs perches to roost
            // on.
            CrowTestKit.grow(h, n, 40);
            CrowTestKit.flock(n, 12);
            Vec3 near = CrowTestKit.at(h, 8.5, 2.0, 14.5);
            ServerPlayer player = CrowTestKit.player(h, near, false);
            // Of the 12 crows only 10 get roosting bodies, so two crows stay without a perch body
            // while home still counts all 12.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(CrowDirector.roosting(n).size() == 10,
                            "Roosting: " + CrowDirector.roosting(n).size()))
                    .m_177552_(() -> {
                        for (CrowEntity crow : CrowDirector.roosting(n)) {
                            Vec3 seat = CrowTree.stand(level, n, crow.perch());
                            // Each roosting crow must be within 0.3 blocks of its perch seat, in
                            // pose 3 and hushed; a null seat means the perch has no standing spot
                            // and fails the check.
                            h.m_246336_(seat != null && crow.m_20182_().m_82554_(seat) < 0.3
                                            && crow.crowPose() == 3 && crow.hushed(),
                                    "A crow is not sitting on its perch: " + crow.m_20182_() + " / " + seat
                                            + ", pose " + crow.crowPose());
                        }
                    })
                    .m_177562_(() -> h.m_246336_(n.crows.home == 12 && CrowBodies.liveTotal() == 10,
                            "Home " + n.crows.home + ", bodies " + CrowBodies.liveTotal()))
                    .m_177562_(() -> NestTestKit.time(h, 18000L))
                    .m_177552_(() -> {
                        // At night the roosting crows circle high over the tree.
                        for (CrowEntity crow : CrowDirector.roosting(n)) {
                            // At night every roosting crow must be flying in pose 0 or 1 and more
                            // than 8.5 blocks above the tree's base; a crow still perched in pose
                            // 3 fails here.
                            h.m_246336_((crow.crowPose() == 1
                                            || crow.crowPose() == 0)
                                            && crow.m_20186_() > tree.pos.m_123342_() + 8.5,
                                    "A crow is not circling at night: pose " + crow.crowPose() + ", y "
                                            + crow.m_20186_());
                        }
                    })
                    .m_177562_(() -> {
                        h.m_246336_(CrowDirector.roosting(n).size() == 10, "Crows left the roost at night");
                        // Moving the player 100 blocks along x is meant to be far enough that no
                        // player is near the roost and its bodies are removed.
                        player.m_6027_(near.f_82479_ + 100.0, near.f_82480_, near.f_82481_);
                    })
                    .m_177552_(() -> h.m_246336_(CrowBodies.liveTotal() == 0,
                            "Bodies left with the player 100 away: " + CrowBodies.liveTotal()))
                    .m_177562_(() -> {
                        // With the player gone, the roosting bodies are banked back into the
                        // nest's count: all 12 are home, nothing is out and nothing counts as
                        // lost, so removing bodies is not a death.
                        h.m_246336_(n.crows.home == 12 && n.crows.outs.isEmpty() && n.crows.stats.lost == 0,
                                "Home " + n.crows.home + " after banking");
                        NestTestKit.time(h, 6000L);
                        player.m_6027_(near.f_82479_, near.f_82480_, near.f_82481_);
                    })
                    .m_177552_(() -> h.m_246336_(CrowDirector.roosting(n).size() == 10,
                            "The roost did not come back"))

                    // A sortie takes off from the roost.
                    .m_177562_(() -> {
                        CrowOuting o = CrowDirector.send(level, n, player, level.m_46467_());
                        // The sortie leaves with all 6 alive and a counter of 0, so it took off
                        // from the roost rather than spawning new bodies elsewhere.
                        h.m_246336_(o != null && o.size == 6 && o.live == 6 && o.n == 0,
                                "The sortie did not take off from the roost: "
                                        + (o == null ? "none" : "N " + o.n + ", Live " + o.live));
                        // The sortie of 6 is drawn from the 12: home drops from 12 to 6 and the
                        // roost from 10 bodies to 4, while the nest's total stays 12 because crows
                        // on an outing still count.
                        h.m_246336_(n.crows.home == 6 && CrowDirector.roosting(n).size() == 4
                                        && CrowTestKit.total(n) == 12,
                                "After the take-off: home " + n.crows.home
                                        + ", roosting " + CrowDirector.roosting(n).size());

                        // Bodies of every outing of this nest are discarded and the tree cleared
                        // so later tests in the shared arena start without leftover crows; the -1
                        // outing id is taken here to select all of them.
                        CrowBodies.bodiesOf(n.id, -1).forEach(Entity::m_146870_);
                        CrowTestKit.clearTree(h, tree.pos, tree.turn);
                    })
                    .m_177543_();
        });
    }

    // ---- C4. Errands ----

    /** Enables crow errands together with crow scouts, raids and raid scouting. */
    private static void errandsOn() {
        CrowTestKit.errands();
        SZConfig.testCrowScouts = true;
        SZConfig.testRaids = true;
        SZConfig.testRaidScouting = true;
    }

    /**
     * A scout circles over the owner's base; the nest learns the base only once the scout
     * is back home.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_scout", m_177042_ = 1200)
    public static void scoutReportsOnlyIfItGetsHome(GameTestHelper h) {
        setup(h);
        errandsOn();
        // A short circling time of 80 ticks lets the scout return well within the 1200-tick limit;
        // the shot test uses 400 so the scout is still circling when killed.
        SZConfig.testCrowScoutTicks = 80;
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            ServerPlayer owner = CrowTestKit.owner(h, sky, 8, 8);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);
            long day = level.m_46468_() / 24000L;

            RaidScouting.survey(level, owner, false);
            CrowOuting o = CrowTestKit.errand(n, CrowJob.SCOUT);
            // One of the 4 crows leaves as the scout, so home is 3, and the scout day is stamped
            // with today so no second scout sets out the same day.
            h.m_246336_(o != null && o.n == 1 && n.crows.home == 3
                            && n.crows.scoutDay == day && n.memory.targets.isEmpty(),
                    "No scout set out: outings " + n.crows.outs.size() + ", home "
                            + n.crows.home + ", targets " + n.memory.targets.size());

            h.m_177425_().m_177552_(() -> {
                List<CrowEntity> bodies = CrowBodies.bodiesOf(n.id, o.id);
                // A body with a report means the scout has reached the base and is circling it.
                h.m_246336_(!bodies.isEmpty() && bodies.get(0).report() != null,
                        "The scout is not circling over the base: bodies " + bodies.size());
            }).m_177562_(() -> h.m_246336_(n.memory.targets.isEmpty(),
                    "The nest knew the base while its scout still circled"))
              .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty() && n.crows.home == 4,
                      "The scout is not home: outings " + n.crows.outs.size()
                              + ", bodies " + CrowBodies.liveTotal()))
              .m_177562_(() -> {
                NestMemory.TargetMemory t = n.memory.targets.isEmpty() ? null : n.memory.targets.get(0);
                // The learned target must come from a crow, list the owner and lie within 48
                // blocks horizontally of him, compared as squares: 48 * 48 = 2304.
                h.m_246336_(t != null && "crow".equals(t.src)
                                && t.owners.contains(owner.m_20148_())
                                && HomeRegistry.horizontalSq(owner.m_20185_(), owner.m_20189_(), t.pos) <= 48.0 * 48.0,
                        "The nest did not learn the base: "
                                + (t == null ? "nothing" : t.src + " at " + t.pos + ", owners " + t.owners));
                // Once delivered, the report is consumed: scouted goes to 1 and the pending report
                // list is empty.
                h.m_246336_(n.crows.stats.scouted == 1 && n.crows.stats.lost == 0
                                && n.crows.reports.isEmpty(),
                        "Scouted " + n.crows.stats.scouted + ", lost " + n.crows.stats.lost
                                + ", reports " + n.crows.reports.size());
                sky.clear();
            }).m_177543_();
        });
    }

    /** A scout killed while circling teaches the nest nothing and counts as lost. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_shot", m_177042_ = 1200)
    public static void shotScoutTeachesNothing(GameTestHelper h) {
        setup(h);
        errandsOn();
        SZConfig.testCrowScoutTicks = 400;
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            ServerPlayer owner = CrowTestKit.owner(h, sky, 8, 8);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);

            RaidScouting.survey(level, owner, false);
            CrowOuting o = CrowTestKit.errand(n, CrowJob.SCOUT);
            h.m_246336_(o != null, "No scout set out");
            // A one-element array lets the later steps reuse the scout found in the first step.
            final CrowEntity[] scout = {null};

            h.m_177425_().m_177552_(() -> {
                List<CrowEntity> bodies = CrowBodies.bodiesOf(n.id, o.id);
                scout[0] = bodies.isEmpty() ? null : bodies.get(0);
                h.m_246336_(scout[0] != null && scout[0].report() != null,
                        "The scout is not circling over the base");
            }).m_177562_(() -> scout[0].m_6469_(level.m_269111_().m_269264_(), 20.0F))
              .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty(), "The dead scout's outing is still out"))
              .m_177544_(40)
              .m_177562_(() -> {
                // A killed scout adds no target and no report and scouted stays 0; the death
                // counts as lost and the nest keeps only its 3 home crows.
                h.m_246336_(scout[0].m_21224_() && n.memory.targets.isEmpty()
                                && n.crows.reports.isEmpty() && n.crows.stats.scouted == 0,
                        "The nest learned from a dead scout: targets " + n.memory.targets.size()
                                + ", reports " + n.crows.reports.size());
                h.m_246336_(n.crows.stats.lost == 1 && n.crows.home == 3 && CrowBodies.liveTotal() == 0,
                        "Lost " + n.crows.stats.lost + ", home " + n.crows.home);
                sky.clear();
            }).m_177543_();
        });
    }

    /**
     * No scout sets out at night, for a base whose owner is away, or for a base the nest
     * saw only yesterday.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_noscout", m_177042_ = 400)
    public static void noScoutAtNightOrForAnAbsentOwner(GameTestHelper h) {
        setup(h);
        errandsOn();
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            ServerPlayer a = CrowTestKit.owner(h, sky, 4, 4);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);

            RaidScouting.survey(level, a, false);
            // The count is already 1 after the daytime survey; every later check expects it to
            // stay 1 until the stale base case.
            h.m_246336_(CrowTestKit.started(CrowJob.SCOUT) == 1,
                    "By day at his base: no scout (the setup does not act)");

            // Night: no scout.
            CrowTestKit.calm(h, n, 4);
            NestTestKit.time(h, 18000L);
            RaidScouting.survey(level, a, false);
            h.m_246336_(CrowTestKit.started(CrowJob.SCOUT) == 1 && n.crows.outs.isEmpty(),
                    "A scout set out at night");

            // Day, but the owner has logged out: no scout for his base.
            NestTestKit.time(h, 6000L);
            RaidTestKit.logout(h, a);
            ServerPlayer b = CrowTestKit.player(h, sky.stand(14.5, 1, 4.5), false);
            for (int i = 0; i < 3; i++) {
                RaidScouting.survey(level, b, false);
                // offerScout must refuse every time for b while a is logged out; three rounds show
                // that repeated surveys do not eventually produce a scout for the absent owner's
                // base.
                h.m_246336_(!CrowDirector.offerScout(level, b, RaidScouting.census(level, b),
                                level.m_46468_() / 24000L),
                        "A scout was offered at the absent owner's base");
            }
            h.m_246336_(CrowTestKit.started(CrowJob.SCOUT) == 1, "A scout set out for the absent owner's base");

            // A base the nest saw yesterday is not scouted again; one seen 3 days ago is.
            ServerPlayer c = CrowTestKit.owner(h, sky, 16, 16);
            // The day index is the world's day time divided by 24000, e.g. 30000 gives day 1.
            long day = level.m_46468_() / 24000L;
            // The base is recorded as already known, owned by c, so the scouting rule can be
            // tested on how long ago it was seen.
            NestMemory.TargetMemory seen = RaidTestKit.target(h, n, c.m_20183_(), new UUID[]{c.m_20148_()});
            // Seen one day ago: too recent, so the scout count stays at 1.
            seen.seenDay = day - 1;
            RaidScouting.survey(level, c, false);
            h.m_246336_(CrowTestKit.started(CrowJob.SCOUT) == 1, "A scout set out for a base the nest saw yesterday");
            // Seen three days ago: old enough, so a second scout starts and the count becomes 2.
            seen.seenDay = day - 3;
            RaidScouting.survey(level, c, false);
            h.m_246336_(CrowTestKit.started(CrowJob.SCOUT) == 2, "No scout for a base the nest last saw 3 days ago");

            CrowTestKit.calm(h, n, 4);
            sky.clear();
            h.m_177412_();
        });
    }

    /** Dropped diamonds older than 2 s are snatched and end up in the nest bank's inbox. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_shiny", m_177042_ = 1000)
    public static void shiniesGoToTheTreasury(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            CrowTestKit.owner(h, sky, 8, 8);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);
            NestBank bank = NestManager.bank(level, n);

            ItemEntity diamonds = CrowTestKit.drop(h, sky.stand(10.5, 1, 8.5),
                    new ItemStack(Items.f_42415_, 5), null);
            // 35 ticks is below 2 s (40 ticks), so no snatcher may start yet; the next step waits
            // for exactly one.
            h.m_177425_().m_177544_(35)
              .m_177562_(() -> h.m_246336_(CrowTestKit.started(CrowJob.SNATCH) == 0,
                      "A snatcher set out for a drop younger than 2 s"))
              .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.SNATCH) == 1,
                      "No snatcher set out"))
              .m_177552_(() -> h.m_246336_(!diamonds.m_6084_(), "The diamonds were not taken"))
              .m_177562_(() -> {
                  CrowOuting o = n.crows.outs.isEmpty() ? null : n.crows.outs.get(0);
                  // While flying, the outing carries all 5 diamonds and none lie on the platform,
                  // so the items moved into the outing instead of being dropped.
                  h.m_246336_(o != null && o.carrying() == 5 && CrowTestKit.lyingOnSky(h, sky, Items.f_42415_) == 0,
                          "The carry mirror holds " + (o == null ? "-" : o.carrying()));
              })
              .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty() && n.crows.home == 4,
                      "The snatcher is not home: " + CrowTestKit.where(h, sky, n)))
              .m_177562_(() -> {
                  // Diamonds are summed over all inbox entries because the 5 may arrive split
                  // across several stacks.
                  int inbox = 0;
                  for (NestBank.InboxEntry e : bank.inbox) {
                      if (e.item().m_150930_(Items.f_42415_)) inbox += e.item().m_41613_();
                  }
                  h.m_246336_(inbox == 5 && CrowTestKit.lyingOnSky(h, sky, Items.f_42415_) == 0
                                  && n.crows.stats.stolen == 5,
                          "The inbox holds " + inbox + " diamonds, stolen " + n.crows.stats.stolen);
                  sky.clear();
              })
              .m_177543_();
        });
    }

    /** Snatched raw beef goes to the nest's larder, not to the inbox. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_meat", m_177042_ = 1000)
    public static void meatGoesToTheLarder(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        SZConfig.testForge = true;
        SZConfig.testLarder = true;
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            CrowTestKit.owner(h, sky, 8, 8);
            Nest n = CrowTestKit.larderNest(h, 250);
            CrowTestKit.flock(n, 4);
            NestBank bank = NestManager.bank(level, n);
            // The larder must be ready before the drop, otherwise the beef would fall back to the
            // inbox and the test would check the wrong path.
            h.m_246336_(NestLarder.ready(n, null), "The nest's larder is not ready");
            int before = bank.larder.count();

            ItemEntity beef = CrowTestKit.drop(h, sky.stand(10.5, 1, 8.5),
                    new ItemStack(Items.f_42579_, 3), null);
            h.m_177425_()
              .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.SNATCH) == 1 && !beef.m_6084_(),
                      "The beef was not taken"))
              .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty() && n.crows.home == 4,
                      "The snatcher is not home"))
              .m_177562_(() -> {
                  boolean inInbox = bank.inbox.stream().anyMatch(e -> e.item().m_150930_(Items.f_42579_));
                  // All 3 beef go to the larder on top of the prior count, none reach the inbox,
                  // and they are tallied as meat.
                  h.m_246336_(bank.larder.count() == before + 3 && !inInbox
                                  && n.crows.stats.meat == 3 && CrowTestKit.lyingOnSky(h, sky, Items.f_42579_) == 0,
                          "The larder holds " + bank.larder.count() + " (was " + before + "), inbox " + inInbox
                                  + ", meat " + n.crows.stats.meat);
                  sky.clear();
              })
              .m_177543_();
        });
    }

    /**
     * Snatchers leave alone items lying in an absent player's yard, items on land players
     * lived in and items the absent player threw; they take items on wild land and in the
     * yard of an owner who is present.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_absent", m_177042_ = 2400)
    public static void snatchSparesAnAbsentPlayersBase(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        // A house extent of 4 makes the yard around A's house at (2, 2) reach the ingot dropped at
        // 4.5, 4.5.
        SZConfig.testRaidHouseExtent = 4;
        whenSky(h, () -> {
            h.m_177100_();
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            UUID a = UUID.randomUUID();
            BlockPos house = sky.at(2, 1, 2);
            CrowTestKit.lives(h, a, house);   // A's house, while A is away
            ServerPlayer b = CrowTestKit.player(h, sky.stand(12.5, 1, 4.5), false);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);
            // An ingot in A's yard.
            ItemEntity[] ingot = {CrowTestKit.drop(h, sky.stand(4.5, 1, 4.5),
                    new ItemStack(Items.f_42416_), null)};

            // 400 ticks is long enough for a snatcher to start if the ingot were allowed; none
            // must.
            h.m_177425_().m_177544_(400)
              .m_177562_(() -> {
                  h.m_246336_(CrowTestKit.started(CrowJob.SNATCH) == 0 && ingot[0].m_6084_(),
                          "A snatcher came for the ingot in the absent owner's yard");
                  // Move the ingot to wild land, but mark the land as lived in.
                  Vec3 wild = sky.stand(20.5, 1, 20.5);
                  ingot[0].m_6034_(wild.f_82479_, wild.f_82480_, wild.f_82481_);
                  Vec3 by = sky.stand(12.5, 1, 20.5);
                  b.m_6027_(by.f_82479_, by.f_82480_, by.f_82481_);
                  // Lived-in land is forced on while b stays near, so the ingot on otherwise wild
                  // land must still be spared.
                  SZConfig.testLivedIn = true;
              }).m_177544_(200).m_177562_(() -> {
                  h.m_246336_(CrowTestKit.started(CrowJob.SNATCH) == 0 && ingot[0].m_6084_(),
                          "A snatcher came for an ingot on land players lived in");
                  // Clearing the lived-in flag turns the same spot back into wild land, and the
                  // ingot must now be taken.
                  SZConfig.testLivedIn = false;
              })
              .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.SNATCH) == 1 && !ingot[0].m_6084_(),
                      "The ingot on wild land was not taken"))
              .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty(), "The snatcher is not home"))
              .m_177562_(() -> {
                  // Same place, but the ingot was thrown by the absent player A.
                  ingot[0] = CrowTestKit.drop(h, sky.stand(20.5, 1, 20.5), new ItemStack(Items.f_42416_), a);
                  // The snatch cooldown for b is reset to 0 so the next drop is judged at once
                  // rather than waiting out the rest period.
                  CrowDirector.snatchRest(b.m_20148_(), 0L);
              })
              .m_177544_(200)
              .m_177562_(() -> {
                  // An item thrown by the absent A is spared even on wild land, so the snatch
                  // count stays 1.
                  h.m_246336_(CrowTestKit.started(CrowJob.SNATCH) == 1 && ingot[0].m_6084_(),
                          "A snatcher came for what the absent player threw");
                  // A is back: a fresh ingot in A's yard.
                  ingot[0].m_146870_();
                  // With A present again, a fresh ingot in A's own yard is fair game and the count
                  // rises to 2.
                  CrowTestKit.playerAs(h, a, Vec3.m_82539_(house));
                  ingot[0] = CrowTestKit.drop(h, sky.stand(4.5, 1, 4.5), new ItemStack(Items.f_42416_), null);
                  CrowDirector.snatchRest(b.m_20148_(), 0L);
              })
              .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.SNATCH) == 2 && !ingot[0].m_6084_(),
                      "The present owner's yard ingot was not taken"))
              .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty() && n.crows.home == 4,
                      "The snatcher is not home"))
              .m_177562_(() -> {
                  h.m_246336_(n.crows.stats.stolen == 2, "Stolen " + n.crows.stats.stolen);
                  sky.clear();
              })
              .m_177543_();
        });
    }

}
