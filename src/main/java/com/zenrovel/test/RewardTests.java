/*
 * Game tests for three reward paths: where a freed villager ends up, how much XP captains and nest
 * hearts drop, and the announcement and chronicle line written when a heart is broken. Most tests
 * call ZenroVelTests.setup, run their body once the area is loaded, switch the rewards on with
 * RewardTestKit.on192, and build their scene with the HqTestKit, VillageTestKit, NestTestKit,
 * WarriorTestKit and RewardTestKit helpers. Settling tests read static counters on Settlers
 * (testPapered, testSettled, testArrived). Tests that switch on ticking with HqTestKit.tickAround
 * switch it off with HqTestKit.untick in their final step, so the next test starts without it.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.nest.village.Freed;
import com.zenrovel.nest.village.Grace;
import com.zenrovel.nest.village.Settlers;
import com.zenrovel.nest.village.VillageDefence;
import com.zenrovel.nest.village.VillageRegistry;
import com.zenrovel.nest.village.VillageRules;
import com.zenrovel.reward.Sides;
import com.zenrovel.warrior.WarriorKind;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for the captains' rewards, the nest heart and the freed strangers' way home. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RewardTests {

    /**
     * Structure template name shared by every test in the class; each test names its own batch.
     */
    private static final String ARENA = "arena";

    /**
     * Whether a settler record on paper holds this UUID, found by a linear scan of the nest data's
     * settlers list. The given uuid must not be null, because equals is called on it; a record
     * whose uuid is null never matches. An empty list returns false.
     */
    private static boolean onPaper(ServerLevel level, UUID uuid) {
        for (Settlers.Record r : NestManager.data(level).settlers) {
            if (uuid.equals(r.uuid())) return true;
        }
        return false;
    }

    // --- 192: settling ---------------------------------------------------------

    /** A freed stranger walks to the freer's base and settles there, keeping his trade. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_settle_home", m_177042_ = 1500)
    public static void settleStrangerWalksToTheFreersBase(GameTestHelper helper) {
        // Ticking is switched on in a 32-block radius, so the villager keeps moving during his
        // long walk; the last step switches it off.
        ZenroVelTests.setup(helper);
        HqTestKit.tickAround(helper, 32);

        // The box runs from z = -2 to 46 so it covers all three spots on the line: captive at z =
        // 2, freer at z = 24 and base at z = 44.
        ZenroVelTests.whenLoaded(helper, new BoundingBox(4, 0, -2, 12, 6, 46), () -> {
            ServerLevel level = helper.m_177100_();
            RewardTestKit.on192();
            // Height of the open floor the walk happens on; every spot below is placed one block
            // above it, and the same value is given to clearSky at the end.
            int y = VillageTestKit.skyFloor(helper, 4, -2, 12, 46);
            BlockPos base = helper.m_177449_(new BlockPos(8, y + 1, 44));
            // The freer's base sits 20 blocks past him, so the freed villager must walk about 42
            // blocks, from z = 2 to z = 44.
            ServerPlayer freer = RewardTestKit.freer(helper, helper.m_177449_(new BlockPos(8, y + 1, 24)), base);
            Villager villager = RewardTestKit.captive(helper, helper.m_177449_(new BlockPos(8, y + 1, 2)), 0L, true);
            // Trade count before freeing; the final check compares against it to prove the walk
            // and settling keep his offers.
            int trades = villager.m_6616_().size();

            // Freeing must pick the base, because the freer has one, and start the walk straight
            // away; the checks that follow run in the same tick.
            Freed.free(villager, freer);
            UUID id = villager.m_20148_();

            // Homes are compared as packed longs, so the base's packed position must match
            // exactly, not just be near.
            helper.m_246336_(!Captives.isCaptive(villager)
                            && Freed.kindOf(id) == Settlers.Kind.BASE && Freed.homeOf(id) == base.m_121878_()
                            && Freed.settling(id),
                    "The stranger does not go to the freer's base: " + Freed.kindOf(id) + " "
                            + BlockPos.m_122022_(Freed.homeOf(id)));
            helper.m_246336_(Grace.on(villager) && Grace.stranger(villager), "The freed stranger has no day of grace");

            // This check is retried until it passes or the 1500-tick limit runs out, so the "not
            // there yet" message only fails the test at timeout. testPapered must stay 0
            // throughout: the freer stands between villager and base, so the villager must never
            // be stored on paper while in a player's sight.
            helper.m_177361_(() -> {
                helper.m_246336_(Settlers.testPapered == 0 && villager.m_6084_() && !villager.m_213877_(),
                        "He went on paper in sight");
                double d = villager.m_20182_().m_82554_(Vec3.m_82539_(base));
                // He counts as arrived once he is within 12 blocks of the base's centre and Freed
                // no longer reports him walking.
                helper.m_246336_(d <= 12 && !Freed.walking(id), "(not there yet: " + (int) d + " blocks)");
                helper.m_246336_(Settlers.testSettled == 1, "He did not settle on arrival");
                // Three brain memories must be erased once he settles, so nothing still ties him
                // to the village he came from.
                helper.m_246336_(!villager.m_6274_().m_21874_(MemoryModuleType.f_26362_)
                                && !villager.m_6274_().m_21874_(MemoryModuleType.f_26360_)
                                && !villager.m_6274_().m_21874_(MemoryModuleType.f_26359_),
                        "He still remembers his old village");
                // Profession, level 2 and the same number of offers must all survive settling.
                helper.m_246336_(villager.m_7141_().m_35571_() == VillagerProfession.f_35594_
                                && villager.m_7141_().m_35576_() == 2
                                && villager.m_6616_().size() == trades,
                        "He lost his trade");
                // Clean-up runs inside the passing branch, after all checks have passed.
                VillageTestKit.clearSky(helper, 4, -2, 12, 46, y);
                HqTestKit.untick(level);
            });
        });
    }

    /** A stranger whose freer has no base goes to the village with a player's home beside it. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_settle_village", m_177042_ = 100)
    public static void settleStrangerGoesToAPlayersVillage(GameTestHelper helper) {
        // No ticking here: the test only checks the choice of target, not the walk.
        ZenroVelTests.setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            RewardTestKit.on192();
            // Two villages, one near at z = 13 and one far at z = 300. Only the far one gets a
            // player's respawn home beside it, 10 blocks east and 5 south of its centre, so a
            // target chosen by distance alone would be the wrong one.
            BlockPos plain = helper.m_177449_(new BlockPos(2, 2, 13));
            BlockPos owned = helper.m_177449_(new BlockPos(8, 2, 300));
            VillageTestKit.village(helper, plain, 4, 2, 0, 16);
            VillageTestKit.village(helper, owned, 4, 2, 0, 16);
            NestManager.data(level).homes.respawn(UUID.randomUUID(), owned.m_7918_(10, 0, 5), 0L);

            // A null base: the freer owns nothing, which the next check confirms, so BASE cannot
            // be chosen.
            ServerPlayer freer = RewardTestKit.freer(helper, helper.m_177449_(new BlockPos(4, 2, 4)), null);
            helper.m_246336_(NestManager.data(level).homes.basesOf(freer.m_20148_()).isEmpty(), "(the freer has a base)");
            Villager villager = RewardTestKit.captive(helper, helper.m_177449_(new BlockPos(3, 2, 3)), 0L, false);

            // Target chosen for this freer from the villager's position; the expected result is
            // the owned village far off, not the closer plain one.
            Settlers.Target to = Settlers.target(level, freer.m_20148_(), villager.m_20183_());
            helper.m_246336_(to != null && to.kind() == Settlers.Kind.VILLAGE && to.pos() == owned.m_121878_(),
                    "Not the players' village: " + to);

            // Freeing must agree with the target computed just above: same kind, same packed
            // position, walk started.
            Freed.free(villager, freer);
            helper.m_246336_(Freed.kindOf(villager.m_20148_()) == Settlers.Kind.VILLAGE
                            && Freed.homeOf(villager.m_20148_()) == owned.m_121878_() && Freed.settling(villager.m_20148_()),
                    "The stranger walks to " + BlockPos.m_122022_(Freed.homeOf(villager.m_20148_())));
            // The villager is removed before succeeding so he does not linger in the shared arena.
            villager.m_146870_();
            helper.m_177412_();
        });
    }

    /** With nowhere to go, the stranger stays free where he was freed. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_settle_none", m_177042_ = 200)
    public static void settleStrangerWithNowhereStaysFree(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            RewardTestKit.on192();
            // A village with no player's home anywhere and a freer with no base leaves no valid
            // target.
            VillageTestKit.village(helper, helper.m_177449_(new BlockPos(2, 2, 13)), 4, 2, 0, 16);

            ServerPlayer freer = RewardTestKit.freer(helper, helper.m_177449_(new BlockPos(4, 2, 4)), null);
            Villager villager = RewardTestKit.captive(helper, helper.m_177449_(new BlockPos(8, 2, 8)), 0L, false);
            // Spot where he is freed, kept for the later check that he has barely moved.
            Vec3 at = villager.m_20182_();

            Freed.free(villager, freer);
            helper.m_246336_(!Captives.isCaptive(villager) && !Freed.walking(villager.m_20148_()),
                    "A stranger with nowhere to go has a way: "
                            + BlockPos.m_122022_(Freed.homeOf(villager.m_20148_())));
            helper.m_246336_(Grace.on(villager), "The freed stranger has no day of grace");

            // After 60 ticks he must still be the same loaded entity within one block of where he
            // was freed. He must also not be on paper: no settler record and no returning record
            // in any village.
            helper.m_177306_(60L, () -> {
                helper.m_246336_(villager.m_6084_() && !villager.m_213877_()
                        && level.m_8791_(villager.m_20148_()) == villager
                        && villager.m_20182_().m_82554_(at) < 1, "He did not stay where he was freed");
                helper.m_246336_(NestManager.data(level).settlers.isEmpty()
                        && VillageTestKit.returning(level, villager.m_20148_()) == 0, "He went on paper somewhere");
                villager.m_146870_();
                helper.m_177412_();
            });
        });
    }

    /** A far-off stranger goes on paper and comes out near the base once a player is about. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_settle_paper", m_177042_ = 1000)
    public static void settleStrangerOnPaperComesOutNearTheBase(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        // Ticking around the scene lets the paper record be checked and released while the test
        // runs.
        HqTestKit.tickAround(helper, 32);

        ZenroVelTests.whenLoaded(helper, new BoundingBox(2, 0, -2, 14, 6, 46), () -> {
            ServerLevel level = helper.m_177100_();
            RewardTestKit.on192();
            int y = VillageTestKit.skyFloor(helper, 2, -2, 14, 46);
            BlockPos base = helper.m_177449_(new BlockPos(8, y + 1, 2));
            // The freer is placed away from the base, so no player is near the far-off villager
            // and he can go on paper.
            ServerPlayer freer = RewardTestKit.away(helper, base);
            // Captive at z = 44 and base at z = 2: he starts 42 blocks south of the base, which is
            // the side he must later come out on.
            Villager villager = RewardTestKit.captive(helper, helper.m_177449_(new BlockPos(8, y + 1, 44)), 0L, true);
            UUID id = villager.m_20148_();

            Freed.free(villager, freer);
            helper.m_246336_(Freed.kindOf(id) == Settlers.Kind.BASE && Freed.homeOf(id) == base.m_121878_(),
                    "The stranger does not go to the base");

            // Four steps in order: wait until he is gone from the world and on paper; check the
            // record and place a player near the base; wait until he is live again; check where he
            // came out.
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(level.m_8791_(id) == null && onPaper(level, id),
                            "(not on paper yet)"))
                    .m_177562_(() -> {
                        List<Settlers.Record> list = NestManager.data(level).settlers;
                        // Exactly one record and one trip to paper, and the walk state is cleared
                        // while he is stored.
                        helper.m_246336_(list.size() == 1 && Settlers.testPapered == 1 && !Freed.walking(id),
                                "Not one record on paper: " + list.size());
                        Settlers.Record r = list.get(0);
                        // His freed mark lives in the saved entity's Forge data, so the day of
                        // grace travels with the record.
                        CompoundTag mark = r.nbt().m_128469_("ForgeData").m_128469_("zenrovel_freed");
                        // The record's time must lie in the future, so he is not released at once;
                        // base and player must name this freer and base.
                        helper.m_246336_(r.at() > level.m_46467_() && r.base() == base.m_121878_()
                                        && freer.m_20148_().equals(r.player()),
                                "The record is wrong: at " + r.at() + ", base " + BlockPos.m_122022_(r.base()));
                        // Until must still be ahead of now and Stranger set, while the captive
                        // mark has been dropped from the saved data.
                        helper.m_246336_(mark.m_128454_("Until") > level.m_46467_() && mark.m_128471_("Stranger")
                                        && !r.nbt().m_128469_("ForgeData").m_128441_("zenrovel_captive"),
                                "His day of grace is not on paper, or he is still marked");

                        // A player near the base
                        RewardTestKit.freer(helper, base.m_7918_(30, 0, 0), null);
                    })
                    .m_177552_(() -> {
                        // This step checks the two states never overlap: he is either absent or no
                        // longer on paper.
                        Entity e = level.m_8791_(id);
                        helper.m_246336_(e == null || !onPaper(level, id), "He is live and on paper at once");
                        helper.m_246336_(e instanceof Villager, "(not out yet)");
                    })
                    .m_177562_(() -> {
                        Villager back = (Villager) level.m_8791_(id);
                        // Horizontal distance from the base: the square root of HomeRegistry's
                        // squared horizontal distance.
                        double d = Math.sqrt(HomeRegistry.horizontalSq(back.m_20185_(), back.m_20189_(), base));
                        helper.m_246336_(NestManager.data(level).settlers.isEmpty() && Settlers.testArrived == 1,
                                "His record is kept beside him");
                        // He must come out between 14.5 and 25.5 blocks from the base on the south
                        // side, the side he came from. For example, a spot 20 blocks south of the
                        // base gives d = 20 and a z above the base's, so it passes.
                        helper.m_246336_(d >= 14.5 && d <= 25.5 && back.m_20189_() > base.m_123343_(),
                                "He came out " + (int) d + " blocks from the base, not on his side");
                        // The player placed 30 blocks east of the base must not be within 12
                        // blocks of where he comes out.
                        helper.m_246336_(!NestManager.playerWithin(level, back.m_20182_(), 12, true),
                                "He came out at a player");
                        // After leaving paper he still walks the last leg as the same freed
                        // stranger: kind BASE, same home, grace on, profession kept.
                        helper.m_246336_(Freed.kindOf(id) == Settlers.Kind.BASE && Freed.homeOf(id) == base.m_121878_()
                                        && Grace.on(back) && back.m_7141_().m_35571_() == VillagerProfession.f_35594_,
                                "He does not walk the last leg as himself");
                        VillageTestKit.clearSky(helper, 2, -2, 14, 46, y);
                        HqTestKit.untick(level);
                    })
                    .m_177543_();
        });
    }

    // --- 192: settling from paper ----------------------------------------------

    /** A base deep underground: the stranger settles on the surface above it. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_settle_bunker", m_177042_ = 1600)
    public static void settleStrangerFindsABunkerBaseFromPaper(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        HqTestKit.tickAround(helper, 32);

        ZenroVelTests.whenLoaded(helper, new BoundingBox(2, 0, -2, 14, 6, 46), () -> {
            ServerLevel level = helper.m_177100_();
            RewardTestKit.on192();
            int y = VillageTestKit.skyFloor(helper, 2, -2, 14, 46);
            // The base sits 39 blocks below the villager's floor level, a buried base he cannot
            // reach by walking.
            BlockPos base = helper.m_177449_(new BlockPos(8, y - 39, 2));
            ServerPlayer freer = RewardTestKit.away(helper, base);
            Villager villager = RewardTestKit.captive(helper, helper.m_177449_(new BlockPos(8, y + 1, 44)), 0L, true);
            UUID id = villager.m_20148_();

            Freed.free(villager, freer);
            helper.m_246336_(Freed.kindOf(id) == Settlers.Kind.BASE && Freed.homeOf(id) == base.m_121878_(),
                    "The stranger does not go to the bunker");

            // Waits in order for: on paper, live again, settled. The final step then checks where
            // he ended up.
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(level.m_8791_(id) == null && onPaper(level, id),
                            "(not on paper yet)"))
                    .m_177552_(() -> helper.m_246336_(level.m_8791_(id) instanceof Villager, "(not out yet)"))
                    .m_177552_(() -> {
                        // Only one trip to paper is allowed, so settling over the bunker must not
                        // send him back to paper.
                        helper.m_246336_(Settlers.testPapered == 1,
                                "He went back on paper: " + Settlers.testPapered + " times");
                        helper.m_246336_(Settlers.testSettled == 1 && !Freed.walking(id), "(not settled yet)");
                    })
                    .m_177562_(() -> {
                        Entity back = level.m_8791_(id);
                        // He must settle more than 30 blocks above the base and within 12 blocks
                        // of it horizontally, compared as squared distances (at most 144), which
                        // puts him on the surface above it.
                        helper.m_246336_(back instanceof Villager && back.m_20186_() > base.m_123342_() + 30
                                        && HomeRegistry.horizontalSq(back.m_20185_(), back.m_20189_(), base) <= 12 * 12,
                                "He settled away from the bunker: "
                                        + (back == null ? "gone" : back.m_20183_()));
                        VillageTestKit.clearSky(helper, 2, -2, 14, 46, y);
                        HqTestKit.untick(level);
                    })
                    .m_177543_();
        });
    }

    /** Another player's base 3 blocks off: the stranger from paper still comes out on his side
     *  of the freer's base. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_settle_shared", m_177042_ = 1000)
    public static void settleStrangerComesOutAtASharedBase(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        HqTestKit.tickAround(helper, 32);

        ZenroVelTests.whenLoaded(helper, new BoundingBox(2, 0, -2, 14, 6, 46), () -> {
            ServerLevel level = helper.m_177100_();
            RewardTestKit.on192();
            int y = VillageTestKit.skyFloor(helper, 2, -2, 14, 46);
            BlockPos base = helper.m_177449_(new BlockPos(8, y + 1, 2));
            // The freer is away, so the record is released with no player nearby.
            ServerPlayer freer = RewardTestKit.away(helper, base);
            // A second player's base beside it.
            NestManager.data(level).homes.respawn(UUID.randomUUID(), base.m_7918_(3, 0, 0),
                    ModDays.day(level));
            // House extent is raised to 30 for the test, so the neighbouring base 3 blocks east
            // falls within range of the freer's base.
            SZConfig.testRaidHouseExtent = 30;

            // A villager saved to a tag and discarded, then released from paper.
            Villager made = EntityType.f_20492_.m_20615_(level);
            BlockPos from = helper.m_177449_(new BlockPos(8, y + 1, 40));
            made.m_7678_(from.m_123341_() + 0.5, from.m_123342_(), from.m_123343_() + 0.5, 0.0F, 0.0F);
            CompoundTag saved = new CompoundTag();
            helper.m_246336_(made.m_20086_(saved), "(the villager could not be saved)");
            UUID id = made.m_20148_();
            made.m_146870_();
            // Release with no home (0L), his old spot 38 blocks south of the base, and the freer's
            // UUID must create a settler record straight away.
            helper.m_246336_(Freed.release(level, id, saved, 0L, from, freer.m_20148_()) && onPaper(level, id),
                    "The stranger on paper has no record");

            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(level.m_8791_(id) instanceof Villager, "(not out yet)"))
                    .m_177562_(() -> {
                        Entity back = level.m_8791_(id);
                        double d = Math.sqrt(HomeRegistry.horizontalSq(back.m_20185_(), back.m_20189_(), base));
                        helper.m_246336_(Settlers.testArrived == 1 && !onPaper(level, id),
                                "His record is kept beside him");
                        // Same 14.5 to 25.5 block window on his own, south side: the neighbouring
                        // base must not pull where he comes out.
                        helper.m_246336_(d >= 14.5 && d <= 25.5 && back.m_20189_() > base.m_123343_(),
                                "He came out " + (int) d + " blocks from the base, not on his side");
                        VillageTestKit.clearSky(helper, 2, -2, 14, 46, y);
                        HqTestKit.untick(level);
                    })
                    .m_177543_();
        });
    }

    // --- 192: the real village path --------------------------------------------

    /** A real village's captive goes back to his own bell, graced but not a stranger. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_settle_real", m_177042_ = 100)
    public static void settleRealVillagersStillGoHome(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            helper.m_177100_();
            RewardTestKit.on192();
            BlockPos bell = helper.m_177449_(new BlockPos(8, 2, 200));
            // The bell is 197 blocks south of the freer's base, so a result that follows the
            // freer's base would not match the bell.
            VillageTestKit.village(helper, bell, 4, 2, 0, 16);
            BlockPos base = helper.m_177449_(new BlockPos(12, 2, 12));
            ServerPlayer freer = RewardTestKit.freer(helper, helper.m_177449_(new BlockPos(4, 2, 4)), base);

            // The captive's home is his bell's packed position, which marks him as belonging to a
            // real village rather than a stranger.
            Villager villager = RewardTestKit.captive(helper, helper.m_177449_(new BlockPos(3, 2, 3)),
                    bell.m_121878_(), false);
            Freed.free(villager, freer);
            // A real village's captive goes home as VILLAGE to his bell, even though the freer has
            // a base, and does not count as settling.
            helper.m_246336_(Freed.homeOf(villager.m_20148_()) == bell.m_121878_()
                            && Freed.kindOf(villager.m_20148_()) == Settlers.Kind.VILLAGE && !Freed.settling(villager.m_20148_()),
                    "A real village's captive does not go to his own bell: "
                            + BlockPos.m_122022_(Freed.homeOf(villager.m_20148_())));
            // He still gets a day of grace but without the stranger flag.
            helper.m_246336_(Grace.on(villager) && !Grace.stranger(villager),
                    "A real village's freed captive has no day of grace, or is a stranger");
            villager.m_146870_();
            helper.m_177412_();
        });
    }

    // --- 192: the day of grace -------------------------------------------------

    /** A freed villager's day of grace keeps every zombie off him until it ends. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_settle_grace_live", m_177042_ = 300)
    public static void settleGraceKeepsEveryZombieOff(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            RewardTestKit.on192();
            // Nest at the origin; its guard below is linked to it, so grace is tested against a
            // nest zombie as well as wild ones.
            Nest nest = VillageTestKit.nest(helper, 0, 0, 0);

            // A held captive, then freed.
            Villager villager = EntityType.f_20492_.m_20615_(level);
            BlockPos at = helper.m_177449_(new BlockPos(8, 2, 8));
            villager.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            villager.m_21557_(true);
            villager.m_21530_();
            level.m_7967_(villager);
            // He is held as a captive and then freed without a freer, the single-argument form,
            // which still grants grace.
            Captives.testHold(villager, 9921, level.m_46467_());
            Freed.free(villager);
            // Grace must be seen by both VillageDefence and VillageRules: spared, and not
            // takeable.
            helper.m_246336_(Grace.on(villager) && VillageDefence.spared(villager) && !VillageRules.takeablePerson(villager),
                    "The freed villager is not graced");

            // A plain zombie, a husk and a nest's guard meet him.
            Zombie plain = helper.m_177168_(EntityType.f_20501_, 5, 2, 8);
            Husk husk = helper.m_177168_(EntityType.f_20458_, 11, 2, 8);
            // Three kinds of attacker: a plain zombie, a husk and a zombie linked as a nest guard.
            Zombie resident = helper.m_177168_(EntityType.f_20501_, 8, 2, 5);
            NestPopulation.link(level, nest, resident, Job.GUARD, true);
            List<Mob> zombies = List.of(plain, husk, resident);

            // Health before the attacks; the 100-tick check requires it not to have dropped.
            float health = villager.m_21223_();
            for (Mob zombie : zombies) {
                zombie.m_21530_();
                zombie.m_6710_(villager);                                       // even a forced one must not stick
                helper.m_246336_(zombie.m_5448_() != villager, "A zombie took a graced villager as its target: " + zombie);
                // A direct 4-point hit from each zombie's own attack damage source must be
                // refused, not just softened.
                helper.m_246336_(!villager.m_6469_(zombie.m_269291_().m_269333_(zombie), 4.0F),
                        "A zombie hurt a graced villager: " + zombie);
            }

            // One-element array, so the lambdas below can store the end time they compute.
            long[] end = {0L};
            helper.m_177425_()
                    .m_177559_(100, () -> {                       // 5 seconds
                        for (Mob zombie : zombies) {
                            helper.m_246336_(zombie.m_5448_() != villager,
                                    "A zombie went for a graced villager: " + zombie);
                        }
                        helper.m_246336_(villager.m_6084_() && villager.m_21223_() >= health,
                                "The graced villager was hurt");
                    })
                    .m_177562_(() -> {
                        // Grace is cut to end 20 ticks from now; the next step waits until world
                        // time has passed that end.
                        end[0] = level.m_46467_() + 20;           // a trimmed-for-the-test day of grace
                        Grace.testUntil(villager, end[0]);
                    })
                    .m_177552_(() -> helper.m_246336_(level.m_46467_() > end[0], "(grace not over)"))
                    .m_177562_(() -> {
                        // Once grace ends, the freed mark must be gone from persistent data, not
                        // only reported as off.
                        helper.m_246336_(!Grace.on(villager)
                                        && !villager.getPersistentData().m_128441_("zenrovel_freed"),
                                "The day of grace does not end");
                        helper.m_246336_(!VillageDefence.spared(villager) && VillageRules.takeablePerson(villager),
                                "The villager is still spared after his day");
                        // Forcing a target again must now stick, proving the earlier refusals came
                        // from grace.
                        plain.m_6710_(villager);
                        helper.m_246336_(plain.m_5448_() == villager, "A zombie may not go for him after his day of grace");
                        for (Mob zombie : zombies) zombie.m_146870_();
                        villager.m_146870_();
                    })
                    .m_177543_();
        });
    }

    /** A captive let go on paper keeps his day of grace on the way home. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_settle_grace_paper", m_177042_ = 600)
    public static void settleGraceSurvivesThePaperWayHome(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            RewardTestKit.on192();
            // A smaller ticking radius of 8 covers this scene, which spans only the village and
            // the release spot.
            HqTestKit.tickAround(helper, 8);

            BlockPos bell = VillageTestKit.bell(helper, 12, 12);
            // The village object is kept so its returning list can be read straight after release.
            VillageRegistry.Village village = VillageTestKit.village(helper, bell, 4, 2, 0, 16);

            // A villager saved to a tag and discarded, then released from paper.
            Villager made = EntityType.f_20492_.m_20615_(level);
            BlockPos from = helper.m_177449_(new BlockPos(3, 2, 3));
            made.m_7678_(from.m_123341_() + 0.5, from.m_123342_(), from.m_123343_() + 0.5, 0.0F, 0.0F);
            CompoundTag saved = new CompoundTag();
            helper.m_246336_(made.m_20086_(saved), "(the villager could not be saved)");
            UUID id = made.m_20148_();
            made.m_146870_();

            // Release with the bell as home and no freer puts him on his village's returning list,
            // not in the settlers list.
            helper.m_246336_(Freed.release(level, id, saved, bell.m_121878_(), from, null),
                    "The captive on paper was not let go");
            helper.m_246336_(VillageTestKit.returning(level, id) == 1 && village.returning.size() == 1,
                    "He is not on his way home on paper");
            // The copy on the returning list must carry Until in the future and no Stranger flag,
            // so grace survives the time on paper.
            CompoundTag mark = village.returning.get(0).nbt().m_128469_("ForgeData")
                    .m_128469_("zenrovel_freed");
            helper.m_246336_(mark.m_128454_("Until") > level.m_46467_()
                            && !mark.m_128471_("Stranger"),
                    "His day of grace is not on paper");

            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(level.m_8791_(id) instanceof Villager,
                            "(not back yet)"))
                    .m_177562_(() -> {
                        Villager back = (Villager) level.m_8791_(id);
                        // Once he is back in the world, his returning record must be gone.
                        helper.m_246336_(VillageTestKit.returning(level, id) == 0,
                                "His paper copy is kept beside him");
                        helper.m_246336_(Grace.on(back) && VillageDefence.spared(back) && !VillageRules.takeablePerson(back),
                                "The villager home from paper is not graced");
                        back.m_146870_();
                        HqTestKit.untick(level);
                    })
                    .m_177543_();
        });
    }

    // --- 192: warrior rewards --------------------------------------------------

    /** A captain drops the configured 30 XP; a shieldbearer drops vanilla's. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_xp_captain", m_177042_ = 100)
    public static void xpACaptainDropsThirty(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            RewardTestKit.on192();
            // Warriors are switched on in addition to rewards, so the captain and shieldbearer get
            // their kinds.
            WarriorTestKit.on();
            ServerPlayer player = WarriorTestKit.player(helper, 2, 2);
            // A nest built for the warriors to belong to; the Blood Moon test below passes null
            // instead.
            Nest nest = WarriorTestKit.forgeNest(9961, level.m_46467_(), ModDays.day(level));

            Zombie captain = RewardTestKit.warrior(helper, WarriorKind.CAPTAIN, nest, 6, 6);
            Zombie shield = RewardTestKit.warrior(helper, WarriorKind.SHIELDBEARER, nest, 14, 14);
            // Guard check: if a kind was not applied, the XP checks below would not test anything.
            helper.m_246336_(WarriorKind.of(captain) == WarriorKind.CAPTAIN
                            && WarriorKind.of(shield) == WarriorKind.SHIELDBEARER,
                    "(not a captain and a shieldbearer: "
                            + WarriorKind.of(captain) + ", " + WarriorKind.of(shield) + ")");

            // The kills happen in order in this tick; each returns the XP that kill dropped.
            int xp = RewardTestKit.kill(helper, player, captain);
            int plain = RewardTestKit.kill(helper, player, shield);

            // Checked against both the config value and a literal 30, so a changed default also
            // fails the test.
            helper.m_246336_(xp == SZConfig.REWARDS_CAPTAIN_XP.get() && xp == 30,
                    "The captain dropped " + xp + " XP, not 30");
            // Any XP from 1 to 29 counts as vanilla's amount, which is not a fixed number.
            helper.m_246336_(plain > 0 && plain < 30,
                    "The shieldbearer did not drop vanilla's XP: " + plain);
            helper.m_177412_();
        });
    }

    /** On a Blood Moon a captain still drops 30; a swordsman drops the moon's double. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_xp_moon_captain", m_177042_ = 100)
    public static void xpABloodMoonCaptainDropsThirtyToo(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            RewardTestKit.on192();
            WarriorTestKit.on();
            ServerPlayer player = WarriorTestKit.player(helper, 2, 2);
            Zombie captain = RewardTestKit.warrior(helper, WarriorKind.CAPTAIN, null, 6, 6);
            Zombie sword = RewardTestKit.warrior(helper, WarriorKind.SWORDSMAN, null, 14, 14);
            helper.m_246336_(WarriorKind.of(captain) == WarriorKind.CAPTAIN,
                    "(not a captain: " + WarriorKind.of(captain) + ")");

            BloodMoonData data = BloodMoonData.get(level);
            // The old Blood Moon flag is kept and restored in finally, so a failed kill cannot
            // leave the moon on for later tests.
            boolean was = data.active;
            data.active = true;
            int xp, plain;
            try {
                xp = RewardTestKit.kill(helper, player, captain);
                plain = RewardTestKit.kill(helper, player, sword);
            } finally {
                data.active = was;
            }

            // The swordsman's XP must be even and in 10 to 28, the range a doubled vanilla drop is
            // expected to fall in.
            helper.m_246336_(plain >= 10 && plain < 30 && plain % 2 == 0,
                    "The swordsman's XP is not the moon's double: " + plain);
            // The captain's 30 must not be doubled by the moon.
            helper.m_246336_(xp == 30, "The Blood Moon captain dropped " + xp + " XP, not 30");
            helper.m_177412_();
        });
    }

    // --- 192: the Heart --------------------------------------------------------

    /** Breaking a heart of the given stage abandons the nest and gives its XP, once. */
    private static void heartXp(GameTestHelper helper, int stage, int want) {
        ZenroVelTests.setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            RewardTestKit.on192();
            // A small nest whose stage is then forced to the value under test.
            Nest nest = NestTestKit.hotMini(helper, 2);
            nest.stage = stage;
            ServerPlayer breaker = NestTestKit.player(helper, 12, 8);
            // The breaker holds a tool in his main hand before the heart is broken through his
            // game mode.
            breaker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));

            BlockPos heart = nest.heart;
            // Orbs are counted in a box 3 blocks out from the heart, and it is emptied first so
            // only orbs from this break count.
            AABB box = new AABB(heart).m_82400_(3.0);
            RewardTestKit.clearOrbs(level, box);

            helper.m_246336_(breaker.f_8941_.m_9280_(heart), "The player could not break the heart");
            helper.m_246336_(nest.state == NestState.ABANDONED && nest.cause == AbandonCause.HEART_BROKEN,
                    "Breaking the heart did not abandon the nest");

            // Total XP from the orbs in the box must equal both the expected number and SZConfig's
            // value for this stage.
            int xp = RewardTestKit.orbs(level, box);
            helper.m_246336_(xp == want && xp == SZConfig.rewardsHeartXp(stage),
                    "A stage " + stage + " heart gave " + xp + " XP, not " + want);

            // A second removal and abandon give no more XP.
            NestManager.onHeartRemoved(level, heart, nest.id, breaker);
            NestManager.abandon(level, nest, AbandonCause.COMMAND, breaker);
            helper.m_246336_(RewardTestKit.orbs(level, box) == want,
                    "The dead nest gave XP again");

            // Orbs are cleared so they cannot be counted by a later test in the same area.
            RewardTestKit.clearOrbs(level, box);
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_xp_heart_1", m_177042_ = 100)
    public static void xpAStageOneHeartGivesFifty(GameTestHelper helper) {
        // Stage 1 must give 50 XP.
        heartXp(helper, 1, 50);
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_xp_heart_4", m_177042_ = 100)
    public static void xpAStageFourHeartGivesThreeHundred(GameTestHelper helper) {
        // Stage 4 must give 300 XP.
        heartXp(helper, 4, 300);
    }

    // --- 192: the announcement -------------------------------------------------

    /** The translation key of a translatable component, or an empty string. */
    private static String key(Object o) {
        // Returning an empty string instead of null for other values lets callers compare with
        // equals without a null check.
        return o instanceof Component component && component.m_214077_() instanceof TranslatableContents text
                ? text.m_237508_() : "";
    }

    /** Every player hears who did it, what stage, and where from. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_xp_announce", m_177042_ = 100)
    public static void xpEveryoneReadsWhoDestroyedTheNestAndWhere(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            RewardTestKit.on192();
            // The chronicle is switched on so breaking the heart also writes a chronicle line,
            // which is checked at the end.
            SZConfig.testChronicle = true;
            Nest nest = NestTestKit.hotMini(helper, 2);
            ServerPlayer breaker = NestTestKit.player(helper, 12, 8);
            breaker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));

            // One near the heart, one 300 blocks off.
            RewardTestKit.Listener near = RewardTestKit.listener(helper, 2, 2);
            RewardTestKit.Listener far = RewardTestKit.listener(helper, 3, 3);
            BlockPos heart = nest.heart;
            // The far listener is moved 300 blocks east of the heart, so the heart lies to his
            // west at a distance of 300.
            far.m_7678_(heart.m_123341_() + 300.5, heart.m_123342_(), heart.m_123343_() + 0.5, 0.0F, 0.0F);

            helper.m_246336_(breaker.f_8941_.m_9280_(heart), "The player could not break the heart");

            // Each hears the message once.
            List<TranslatableContents> nearLines = near.read("zenrovel.nest.destroyed");
            List<TranslatableContents> farLines = far.read("zenrovel.nest.destroyed");
            helper.m_246336_(nearLines.size() == 1 && farLines.size() == 1,
                    "Not one message each: " + near.said + " / " + far.said);

            String name = breaker.m_6302_();
            for (TranslatableContents text : List.of(nearLines.get(0), farLines.get(0))) {
                // The message takes three arguments: breaker's name, the stage as text ("2", the
                // stage hotMini was given), and where the player stands relative to the heart.
                helper.m_246336_(text.m_237523_().length == 3 && name.equals(text.m_237523_()[0])
                                && "2".equals(text.m_237523_()[1]),
                        "The message does not name the breaker and stage 2: " + List.of(text.m_237523_()));
            }
            // The near player's third argument must equal what Sides.of works out for his own
            // position.
            helper.m_246336_(nearLines.get(0).m_237523_()[2].equals(Sides.of(near.m_20182_(), heart)),
                    "The near player's side is not his own");
            // The far player reads a direction and a rounded distance.
            Object side = farLines.get(0).m_237523_()[2];
            // The far argument is itself translatable, with two arguments: a direction component
            // and a distance string.
            Object[] farParts = side instanceof Component component
                    && component.m_214077_() instanceof TranslatableContents text ? text.m_237523_() : new Object[0];
            // For the far player: key "zenrovel.side.far", direction key "zenrovel.side.w", and
            // distance "300".
            helper.m_246336_(key(side).equals("zenrovel.side.far") && farParts.length == 2
                            && key(farParts[0]).equals("zenrovel.side.w")
                            && "300".equals(farParts[1]),
                    "The far player does not read «к западу, ~300 блоков»: " + side);

            // The sides' words and the distance rounding.
            helper.m_246336_(key(Sides.of(far, Level.f_46429_, heart)).equals("zenrovel.side.elsewhere.nether")
                            && Sides.distance(1234.0) == 1200 && Sides.distance(437.0) == 450
                            && Sides.distance(64.0) == 60,
                    "The sides' words");

            // The chronicle's last line names the breaker.
            Chronicle.State chronicle = nest.chronicle;
            // The last event of the last chronicle line must be "destroyed" with the breaker's
            // name. today must be empty, meaning the event was written straight into the lines.
            Chronicle.Line line = chronicle.lines.isEmpty() ? null : chronicle.lines.get(chronicle.lines.size() - 1);
            Chronicle.Event last = line == null || line.events().isEmpty()
                    ? null : line.events().get(line.events().size() - 1);
            helper.m_246336_(last != null && last.code().equals("destroyed") && last.s().equals(name)
                            && chronicle.today.isEmpty(),
                    "The chronicle's last line is not the broken heart: " + last);

            // A second removal and abandon say nothing more.
            NestManager.onHeartRemoved(level, heart, nest.id, breaker);
            NestManager.abandon(level, nest, AbandonCause.COMMAND, breaker);
            helper.m_246336_(near.read("zenrovel.nest.destroyed").size() == 1
                            && near.read("zenrovel.nest.destroyed.someone").isEmpty(),
                    "The message came again");

            // Orbs dropped by the break are cleared before success, so they cannot be counted by
            // the heart XP tests.
            RewardTestKit.clearOrbs(level, new AABB(heart).m_82400_(3.0));
            helper.m_177412_();
        });
    }
}
