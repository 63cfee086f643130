package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.nest.crow.CrowRules;
import com.zenrovel.nest.raid.Raid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the crows' gleaning errands: which farms they may peck, what keeps them off, and
 * that they never load a chunk. Each test rebuilds the field after a phase and checks the next
 * rule against a fresh sixteen-crop field.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CrowTests {

    // --- the farm ----------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_crops", m_177042_ = 3000)
      public static void cropsPeckedBareAtAHomeOwnersFarm(GameTestHelper h) {
        // setup must run before the errand switch and before any world work, since every test
        // below relies on it first.
        setup(h);
        CrowTestKit.errands();
        // Everything in the body waits on whenSky, so the sky area exists before the owner, field
        // and nest are placed in it.
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            // All tests in this file start at the same time of day, 9500, so the glean clock is
            // the same for each.
            NestTestKit.time(h, 9500L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            ServerPlayer owner = CrowTestKit.owner(h, sky, 6, 6);
            // The assertions below count 16 crops and 16 farmland blocks, so this field call is
            // expected to plant sixteen positions.
            List<BlockPos> crops = CrowTestKit.field(sky, 9, 9, 4);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);
            // Holder array so the sequence lambdas can set and later read the second nest; a plain
            // local would have to be effectively final.
            Nest[] other = {null};

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1,
                            "No gleaners set out"))
                    .m_177562_(() -> {
                        CrowOuting o = CrowTestKit.errand(n, CrowJob.GLEAN);
                        // With a flock of 4, three go out and one stays home, and the visit is
                        // recorded once in gleaned.
                        h.m_246336_(o != null && o.size == 3 && n.crows.home == 1
                                        && n.crows.gleaned.size() == 1,
                                "The gleaners: " + (o == null ? "none" : o.size)
                                        + ", home " + n.crows.home);
                    })
                    // the ripe heads gone, the soil standing
                    .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty()
                                    && n.crows.home == 4,
                            "The gleaners are not home: bodies " + CrowBodies.liveTotal()
                                    + ", wheat " + CrowTestKit.wheat(h, crops)))
                    .m_177562_(() -> {
                        // Gleaners take some but not all of the wheat: at least one crop pecked,
                        // at least four left standing. With 16 crops and 5 left, pecked must be
                        // 11.
                        int left = CrowTestKit.wheat(h, crops);
                        h.m_246336_(left < 16 && left >= 4
                                        && CrowTestKit.farmland(h, crops) == 16,
                                "Wheat left " + left + ", farmland " + CrowTestKit.farmland(h, crops));
                        // Pecking removes the ripe heads only, so neither wheat item may be lying
                        // on the sky afterwards.
                        h.m_246336_(CrowTestKit.lyingOnSky(h, sky, Items.f_42405_) == 0
                                        && CrowTestKit.lyingOnSky(h, sky, Items.f_42404_) == 0,
                                "The pecked wheat dropped something");
                        // Every missing crop must be accounted for as pecked; none may vanish any
                        // other way, and no crow may be lost.
                        h.m_246336_(n.crows.stats.pecked == 16 - left && n.crows.stats.lost == 0,
                                "Pecked " + n.crows.stats.pecked);

                        // replant, move the owner off the field and add a second flock
                        CrowTestKit.replant(h, crops);
                        // The owner moves to the far corner of the sky, off the field but still on
                        // it, so the farm is still his base.
                        Vec3 across = sky.stand(16.5, 1, 16.5);
                        owner.m_6027_(across.f_82479_, across.f_82480_, across.f_82481_);
                        // Resetting both glean markers allows another glean today; only the day's
                        // record in gleaned should still hold the crows off.
                        n.crowGleanDay = -1L;
                        n.crowGleanAt = 0L;
                        // A second nest with its own flock tests that a base already visited today
                        // is barred to every nest, not only to the one that came.
                        other[0] = CrowTestKit.coldNest(h, 230);
                        CrowTestKit.flock(other[0], 4);
                    })
                    .m_177544_(100)
                    // his base, not just his own presence, keeps the gleaners off
                    .m_177562_(() -> {
                        // The started count stays at 1: neither nest went out again, and the whole
                        // field stands.
                        h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1
                                        && CrowTestKit.wheat(h, crops) == 16,
                                "A second visit to his base the same day (the other nest's gleaned "
                                        + other[0].crows.gleaned.size() + ")");

                        // now every peck is refused
                        CrowTestKit.flock(other[0], 0);
                        // From here every peck is refused, so gleaners go out but take nothing.
                        CrowTestKit.refusePecks = true;
                        // Clearing the record and both markers lets the first nest glean again on
                        // the same day.
                        n.crows.gleaned.clear();
                        n.crowGleanAt = 0L;
                        n.crowGleanDay = -1L;
                    })
                    .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 2,
                            "No gleaners set out the second time"))
                    .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty()
                                    && n.crows.home == 4,
                            "The refused gleaners are not home"))
                    .m_177562_(() -> {
                        // At least one refusal must be counted, and refused pecks must leave all
                        // sixteen crops standing.
                        h.m_246336_(CrowTestKit.refused >= 1 && CrowTestKit.wheat(h, crops) == 16,
                                "Refused pecks " + CrowTestKit.refused + ", wheat " + CrowTestKit.wheat(h, crops)
                                        + ", farmland " + CrowTestKit.farmland(h, crops) + ", pecked "
                                        + n.crows.stats.pecked);

                        // with mobGriefing off no gleaners set out
                        CrowTestKit.refusePecks = false;
                        // The mobGriefing rule is turned off here and back on below; a failure
                        // between the two leaves it off for later tests in the level.
                        level.m_46469_().m_46170_(GameRules.f_46132_)
                                .m_46246_(false, level.m_7654_());
                        n.crows.gleaned.clear();
                        n.crowGleanAt = 0L;
                        n.crowGleanDay = -1L;
                    })
                    .m_177544_(100)
                    .m_177562_(() -> {
                        // With mobGriefing off the started count stays at 2, no new errand.
                        h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 2 && CrowTestKit.wheat(h, crops) == 16,
                                "Gleaners set out with mobGriefing off");
                        level.m_46469_().m_46170_(GameRules.f_46132_)
                                .m_46246_(true, level.m_7654_());
                        // Clearing the sky area at the end of each test leaves the shared arena
                        // empty for the next one.
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // --- the owner is away -------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_away", m_177042_ = 1200)
      public static void cropsSparedWhenTheOwnerIsAway(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        whenSky(h, () -> {
            h.m_177100_();
            NestTestKit.time(h, 9500L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            ServerPlayer farmer = CrowTestKit.owner(h, sky, 6, 6);
            BlockPos house = farmer.m_20183_();
            List<BlockPos> crops = CrowTestKit.field(sky, 9, 9, 4);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1,
                            "No gleaners with the owner home (the setup does not act)"))
                    .m_177562_(() -> {
                        // calm with 4 brings the whole flock back home before the next phase, so
                        // started counts only new errands.
                        CrowTestKit.calm(h, n, 4);
                        CrowTestKit.replant(h, crops);
                        // With the owner logged out, a stranger standing on the field must not
                        // count as someone at home.
                        RaidTestKit.logout(h, farmer);
                        // another player stands in the clearing
                        CrowTestKit.player(h, sky.stand(10.5, 1, 15.5), false);
                    })
                    .m_177544_(100)
                    .m_177562_(() -> {
                        h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1
                                        && CrowTestKit.wheat(h, crops) == 16,
                                "Gleaners came to the absent owner's farm");

                        // the owner returns in creative
                        ServerPlayer back = CrowTestKit.playerAs(h,
                                farmer.m_20148_(), Vec3.m_82539_(house));
                        // A returning owner in creative mode still does not make the farm fair
                        // game.
                        back.m_143403_(GameType.CREATIVE);
                        CrowTestKit.calm(h, n, 4);
                    })
                    .m_177544_(100)
                    .m_177562_(() -> {
                        h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1
                                        && CrowTestKit.wheat(h, crops) == 16,
                                "Gleaners came while the owner is in creative");
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // --- the village -------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_village", m_177042_ = 2000)
      public static void villageFarmIsFairGame(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        whenSky(h, () -> {
            h.m_177100_();
            NestTestKit.time(h, 9500L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            CrowTestKit.player(h, sky.stand(8.5, 1, 8.5), false);
            List<BlockPos> crops = CrowTestKit.field(sky, 9, 9, 4);
            // Marking the sky chunks as village chunks makes the field a village farm regardless
            // of owner.
            SZConfig.testCrowVillageChunks = CrowTestKit.skyChunks(h);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);

            h.m_177425_()
                    // the village is fair game, whoever is nearby
                    .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1,
                            "No gleaners on the village farm"))
                    .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty()
                            && n.crows.home == 4, "The gleaners are not home"))
                    .m_177562_(() -> {
                        // As on the home farm, some but not all wheat is taken: between four and
                        // fifteen crops remain.
                        int left = CrowTestKit.wheat(h, crops);
                        h.m_246336_(left < 16 && left >= 4,
                                "Village wheat left " + left);
                        CrowTestKit.replant(h, crops);
                        CrowTestKit.calm(h, n, 4);

                        // and a village players lived in
                        SZConfig.testLivedIn = true;
                    })
                    .m_177544_(100)
                    .m_177562_(() -> {
                        h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1
                                        && CrowTestKit.wheat(h, crops) == 16,
                                "Gleaners on a village farm players lived in");

                        // Both switches are reset here so later tests start with defaults;
                        // crows.villages is then tested off.
                        SZConfig.testLivedIn = false;
                        SZConfig.testCrowVillages = false;
                        CrowTestKit.calm(h, n, 4);
                    })
                    .m_177544_(100)
                    .m_177562_(() -> {
                        h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1
                                        && CrowTestKit.wheat(h, crops) == 16,
                                "Gleaners on a village farm with crows.villages off");
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    /**
     * Villagers standing by a field do not make it a village: a registered home elsewhere plus
     * villagers is a breeder's farm.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_breeder", m_177042_ = 1200)
      public static void breederIsNoVillage(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 9500L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            // A home registered outside the field under a fresh UUID stands for someone living
            // nearby.
            CrowTestKit.lives(h, UUID.randomUUID(), sky.at(-32, 1, 10));
            CrowTestKit.player(h, sky.stand(9.5, 1, 8.5), false);
            List<BlockPos> crops = CrowTestKit.field(sky, 8, 9, 4);

            // a few villagers standing by the field
            List<Villager> villagers = new ArrayList<>();
            // Three villagers in a row by the field; AI off and persistent so they stay put and
            // are not despawned.
            for (int i = 0; i < 3; i++) {
                Villager v = EntityType.f_20492_.m_20615_(level);
                Vec3 at = sky.stand(8.5 + i, 2, 12.5);
                v.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
                v.m_21557_(true);
                v.m_21530_();
                level.m_7967_(v);
                villagers.add(v);
            }
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);
            // Set after the nest so the first glean sees a village; cleared below to leave only
            // the villagers.
            SZConfig.testCrowVillageChunks = CrowTestKit.skyChunks(h);

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1,
                            "No gleaners even on a village farm"))
                    .m_177562_(() -> {
                        CrowTestKit.calm(h, n, 4);
                        CrowTestKit.replant(h, crops);
                        SZConfig.testCrowVillageChunks = null;
                    })
                    .m_177544_(100)
                    .m_177562_(() -> {
                        h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1
                                        && CrowTestKit.wheat(h, crops) == 16,
                                "Gleaners on a breeder's farm");
                        // The villagers are removed here because sky.clear is only known to cover
                        // the sky area.
                        villagers.forEach(Entity::m_146870_);
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // --- guards ------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_guard", m_177042_ = 1600)
      public static void catAndScarecrowGuardTheField(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 9500L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            CrowTestKit.owner(h, sky, 6, 6);
            List<BlockPos> crops = CrowTestKit.field(sky, 9, 9, 4);

            // a cat in the middle of the field
            Cat cat = EntityType.f_20553_.m_20615_(level);
            // Cat in the middle of the field, AI off so it stays where the crows must see it.
            Vec3 middle = sky.stand(11, 2, 11);
            cat.m_7678_(middle.f_82479_, middle.f_82480_, middle.f_82481_, 0, 0);
            cat.m_21557_(true);
            cat.m_21530_();
            level.m_7967_(cat);

            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);
            ArmorStand[] scarecrow = {null};

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1,
                            "No gleaners set out (the setup does not act)"))
                    .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty()
                                    && n.crows.home == 4,
                            "The gleaners did not flee home: bodies " + CrowBodies.liveTotal()
                                    + ", wheat " + CrowTestKit.wheat(h, crops)))
                    .m_177562_(() -> {
                        // At most one crop may go before the cat scares the gleaners off, and none
                        // of them may be lost.
                        h.m_246336_(CrowTestKit.wheat(h, crops) >= 15 && n.crows.stats.lost == 0,
                                "The cat did not guard the field: wheat " + CrowTestKit.wheat(h, crops));
                        cat.m_146870_();
                        CrowTestKit.replant(h, crops);
                        CrowTestKit.calm(h, n, 4);

                        // a scarecrow standing watch over the field
                        ArmorStand stand = EntityType.f_20529_.m_20615_(level);
                        Vec3 at = sky.stand(2.5, 1, 18.5);
                        stand.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
                        stand.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42047_));
                        level.m_7967_(stand);
                        scarecrow[0] = stand;
                        // Rules are cleared so a cached decision from the cat phase does not hide
                        // the scarecrow's effect.
                        CrowRules.clear();
                    })
                    .m_177544_(100)
                    .m_177562_(() -> {
                        h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1
                                        && CrowTestKit.wheat(h, crops) == 16,
                                "Gleaners came by the scarecrow");
                        scarecrow[0].m_146870_();
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // --- the no-preload discipline -----------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_noload", m_177042_ = 200)
      public static void gleanerNeverLoadsAChunk(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // a crop position in a chunk far from the test area that is not loaded
            BlockPos far = h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(4096, 0, 4096);
            ChunkPos chunk = new ChunkPos(far);
            // If the chunk happens to be loaded the checks below prove nothing, so the test fails
            // early.
            h.m_246336_(level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null,
                    "The far chunk is loaded (the test proves nothing)");

            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);
            CrowEntity crow = CrowTestKit.body(h, n, CrowJob.GLEAN,
                    CrowTestKit.at(h, 7.5, 3.0, 7.5), null);
            // hand the gleaner a visit whose only crop lies in the unloaded chunk
            CrowRules.Visit v = new CrowRules.Visit(far.m_121878_(), far,
                    List.of(), new ArrayList<>(List.of(far)));
            // The visit is handed directly to the director, bypassing the usual glean planning.
            CrowDirector.testVisit(n, CrowTestKit.outingOf(n, crow), v);

            // every decision the gleaner asks of the world on this chunk
            boolean may = CrowRules.mayPeck(level, far, v, crow);
            // Loaded state is checked after each call so a failure names the call that loaded the
            // chunk.
            h.m_246336_(level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null,
                    "mayPeck loaded the crop's chunk");
            BlockPos next = CrowDirector.nextCrop(level, crow);
            h.m_246336_(level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null,
                    "nextCrop loaded the crop's chunk");
            // A crop in an unloaded chunk is neither pecked nor chosen nor claimed, yet stays
            // listed for later.
            h.m_246336_(!may && next == null && v.crops.contains(far) && v.claimed.isEmpty(),
                    "The crop in an unloaded chunk: may peck " + may + ", next " + next
                            + ", still listed " + v.crops.contains(far));
            crow.m_146870_();
            // This test has no tick sequence, so it succeeds directly once all checks pass.
            h.m_177412_();
        });
    }

    // --- the crows on the tree ---------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_roostout", m_177042_ = 1200)
      public static void errandTakesItsRoostingCrows(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Time is 6000 here, not 9500, because this test starts a scout rather than a glean.
            NestTestKit.time(h, 6000L);
            Nest n = CrowTestKit.treeNest(h, 4, NestTemp.COLD);
            CrowFlock.Tree tree = n.crows.tree;
            CrowTestKit.grow(h, n, 40);
            CrowTestKit.flock(n, 3);

            ServerPlayer player = CrowTestKit.player(h, CrowTestKit.at(h, 8.5, 2.0, 14.5), false);

            h.m_177425_()
                    // the tree holds the whole flock
                    .m_177552_(() -> h.m_246336_(CrowDirector.roosting(n).size() == 3,
                            "Roosting: " + CrowDirector.roosting(n).size()))
                    .m_177562_(() -> {
                        // A scout sent from the roost leaves 2 of 3 crows home, yet all three
                        // bodies exist.
                        CrowOuting o = CrowDirector.scout(level, n, player, level.m_46467_());
                        h.m_246336_(o != null && n.crows.home == 2,
                                "The scout did not set out: home " + n.crows.home);
                        List<CrowEntity> bodies = CrowBodies.bodiesOf(n.id, -1);
                        h.m_246336_(bodies.size() == 3, "Bodies " + bodies.size());
                        for (CrowEntity crow : bodies) {
                            // Killing every body must take all three out of the flock, including
                            // the two still counted as home.
                            crow.m_6469_(level.m_269111_().m_269075_(player), 100);
                        }
                        h.m_246336_(n.crows.stats.lost == 3 && CrowTestKit.total(n) == 0,
                                "Three crows of three killed: lost " + n.crows.stats.lost
                                        + ", still in the flock " + CrowTestKit.total(n)
                                        + " (home " + n.crows.home + ", the scout's N "
                                        + o.n + ", Live " + o.live + ")");
                        CrowBodies.bodiesOf(n.id, -1).forEach(Entity::m_146870_);
                        // Clearing the tree by position and turn restores the arena around the
                        // nest.
                        CrowTestKit.clearTree(h, tree.pos, tree.turn);
                    })
                    .m_177543_();
        });
    }

    /**
     * Builds a raid of six, out at 900 and assaulting at 1000, with the tower and dive counts
     * given.
     */
    private static Raid towerRaid(int tower, int dives) {
        Raid r = new Raid();
        r.size = 6;
        r.assaultAt = 1000L;
        r.firstOut = 900L;
        r.broke = 1;
        r.tower = tower;
        r.dives = dives;
        return r;
    }

}
