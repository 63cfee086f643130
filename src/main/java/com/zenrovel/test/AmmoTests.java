/*
 * Game tests that check how ballistas, the mortar and engineer mercenaries handle ammo. Each test
 * builds a scene in the arena template inside ZenroVelTests.whenLoaded, then runs a chain of steps
 * in order that assert on it. Every test calls setup first, and the tests with mercs also call on
 * to switch mercs and siege on and make it night. Weapons are spawned through floorBallista or the
 * shared test kits, and loaded sums both racks, so one number says how much a weapon holds. Many
 * checks read static counters on EngineerGoal, and some tests set static test flags on SZConfig or
 * MercPatrolGoal before building the scene.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.Mortar;
import com.zenrovel.hunter.NetheriteBallista;
import com.zenrovel.merc.EngineerPosts;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.goal.EngineerGoal;
import com.zenrovel.merc.goal.MercPatrolGoal;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for how ballistas, mortars and engineers deal with ammo.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class AmmoTests {

    /**
     * Template name shared by every test annotation in this class, so all scenes are built in the
     * same arena.
     */
    private static final String ARENA = "arena";
    /**
     * Largest distance in blocks an engineer may stand from his ballista and still count as
     * holding his post in engineerHoldsHisPostWithNoFoe.
     */
    private static final double HOLD_NEAR = 5.5;

    /**
     * Delegates to the shared suite setup so these tests start from the same state as the other
     * suites.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /** Shared start for the tests with mercs: mercs and siege on, and night. */
    private static void on(GameTestHelper h) {
        // The order matches the comment above: mercs on, then siege on the helper's level, then
        // night, all before any merc is spawned.
        MercTestKit.on();
        SiegeTestKit.on198(h);
        MercTestKit.night(h);
    }

    /** Spawns a ballista of the given type on the floor at x, z, facing yaw. */
    private static <T extends Ballista> T floorBallista(GameTestHelper h, EntityType<T> type,
                                                       int x, int z, float yaw) {
        // A null result means no entity was made, so the test fails here with a clear message
        // instead of failing later on a null ballista.
        T b = type.m_20615_(h.m_177100_());
        if (b == null) throw new GameTestAssertException("No ballista was made");
        // MastersTestKit.at turns the local x, z into a block position, and adding 0.5 centres the
        // ballista on that block, so a call with (13, 10) puts it at the middle of local block 13,
        // 10 at that block's height.
        BlockPos at = MastersTestKit.at(h, x, z);
        b.place(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, null);
        // The ballista is handed to the level only after place has set its position and facing.
        h.m_177100_().m_7967_(b);
        return b;
    }

    /**
     * Sums the counts in racks 0 and 1, so one bolt in rack 0 and an empty rack 1 gives 1, and 0
     * means the weapon is empty.
     */
    private static int loaded(Ballista b) {
        return b.rack(0).m_41613_() + b.rack(1).m_41613_();
    }

    /**
     * Heavy bolts in one stack of n, used both to fill chests and to set racks.
     */
    private static ItemStack bolts(int n) {
        return new ItemStack(ModItems.HEAVY_BOLT.get(), n);
    }

    /** An engineer near an empty ballista refills it from a nearby chest;
     *  the chest loses exactly what the racks now hold. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_ammo_round", m_177042_ = 900)
    public static void engineerTakesBoltsNearHisBallista(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerPlayer owner = MercTestKit.owner(h, 7, 7, 7, 7);
            Mercenary e = MastersTestKit.merc(h, owner, MercKind.ENGINEER, 2, 12, 3, 10, MercMode.PATROL);
            Ballista b = floorBallista(h, ModEntities.BALLISTA.get(), 13, 10, 0f);
            // The chest starts with 20 bolts, and the second check below relies on that figure.
            BlockPos chest = MercTestKit.chest(h, 13, 5, bolts(20));
            // The first step waits until EngineerGoal reports a refill and the racks hold
            // something; the next step checks that nothing was lost, so if the racks hold 12 the
            // chest must hold exactly 8.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(
                            EngineerGoal.refills >= 1 && loaded(b) > 0,
                            "No refill: refills " + EngineerGoal.refills + ", the racks " + b.rack(0)
                                    + " / " + b.rack(1) + ", the engineer at " + h.m_247203_(e.m_20182_())))
                    .m_177562_(() -> h.m_246336_(
                            MercTestKit.count(h.m_177100_(), chest, ModItems.HEAVY_BOLT.get()) == 20 - loaded(b),
                            "The chest " + MercTestKit.count(h.m_177100_(), chest, ModItems.HEAVY_BOLT.get())
                                    + ", the racks " + loaded(b)))
                    .m_177543_();
        });
    }

    /** One bolt loaded and a chest nearby: during a fight he fetches bolts
     *  from the chest and climbs back on the ballista. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_ammo_fight", m_177042_ = 1200)
    public static void engineerReloadsDuringAFight(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            // Clears the static test flag SZConfig.testChestFeed before the scene is built, so the
            // later check that the chest lost bolts depends on what the engineer takes.
            SZConfig.testChestFeed = false;
            ServerPlayer owner = MercTestKit.owner(h, 12, 2, 7, 7);
            Mercenary e = MastersTestKit.merc(h, owner, MercKind.ENGINEER, 2, 12, 4, 4, MercMode.PATROL);
            Ballista b = floorBallista(h, ModEntities.BALLISTA.get(), 4, 6, 0f);
            // With one bolt in rack 0 and rack 1 empty, the ballista can shoot once and then has
            // nothing left, which is what forces the engineer to fetch from the chest.
            b.setRack(0, bolts(1));
            b.setRack(1, ItemStack.f_41583_);
            BlockPos chest = MercTestKit.chest(h, 7, 6, bolts(20));
            // The zombie is placed some distance from the ballista and the engineer to start a
            // fight.
            Zombie z = MastersTestKit.idleZombie(h, 4.5, 13.5, 400f);
            // The three steps wait for a fetch, then check that the chest dropped below 20 while
            // the zombie check still holds, then wait for the engineer to be riding the ballista
            // again.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(
                            EngineerGoal.fetches >= 1,
                            "No fetch: shots " + EngineerGoal.shots
                                    + ", the racks " + b.rack(0) + " / " + b.rack(1)
                                    + ", the engineer at " + h.m_247203_(e.m_20182_())
                                    + " on " + e.m_20202_()
                                    + ", target " + e.m_5448_()
                                    + ", the chest " + MercTestKit.count(
                                    h.m_177100_(), chest, ModItems.HEAVY_BOLT.get())))
                    .m_177562_(() -> h.m_246336_(
                            MercTestKit.count(h.m_177100_(), chest, ModItems.HEAVY_BOLT.get()) < 20 && z.m_6084_(),
                            "The chest " + MercTestKit.count(h.m_177100_(), chest, ModItems.HEAVY_BOLT.get())))
                    .m_177552_(() -> h.m_246336_(
                            e.m_20202_() == b,
                            "Not back on the ballista: on " + e.m_20202_() + ", at " + h.m_247203_(e.m_20182_())))
                    .m_177543_();
        });
    }

    /** The plain ballista, the Netherite one and the mortar each load from
     *  a filled chest next to them. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_ammo_feed", m_177042_ = 200)
    public static void everyBallistaPullsFromATouchingChest(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Clears the static flag SZConfig.testBallistaRedstone before the weapons are placed.
            SZConfig.testBallistaRedstone = false;
            Ballista plain = floorBallista(h, ModEntities.BALLISTA.get(), 3, 4, 0f);
            NetheriteBallista netherite = floorBallista(h, ModEntities.NETHERITE_BALLISTA.get(), 8, 4, 0f);
            Mortar mortar = FortTestKit.mortar(h, 12, 4, 0f);
            // Both mortar racks are emptied, so any load it shows later must come from its chest.
            mortar.setRack(0, ItemStack.f_41583_);
            mortar.setRack(1, ItemStack.f_41583_);
            // Each chest sits one block east of its weapon on the same row: x 3 to 4, 8 to 9 and
            // 12 to 13, all at z 4.
            MercTestKit.chest(h, 4, 4, bolts(10));
            MercTestKit.chest(h, 9, 4, bolts(10));
            // The mortar's chest holds mortar shells rather than heavy bolts.
            MercTestKit.chest(h, 13, 4, new ItemStack(ModItems.MORTAR_SHELL.get(), 10));
            // One step checks all three weapons together, so the test fails if any one of them is
            // still empty.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(
                            loaded(plain) > 0 && loaded(netherite) > 0 && loaded(mortar) > 0,
                            "Not fed: the plain " + loaded(plain) + ", the netherite " + loaded(netherite)
                                    + ", the mortar " + loaded(mortar)))
                    .m_177543_();
        });
    }

    /** No bolts: he stays by his empty ballista, tells his owner once, and
     *  strikes a zombie that comes right next to him. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_ammo_none", m_177042_ = 600)
    public static void engineerHoldsTheWallWithNoBolts(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerPlayer owner = MercTestKit.owner(h, 12, 12, 7, 7);
            Mercenary e = MastersTestKit.merc(h, owner, MercKind.ENGINEER, 2, 12, 7, 9, MercMode.PATROL);
            Ballista b = floorBallista(h, ModEntities.BALLISTA.get(), 7, 7, 180f);
            // Posts the engineer to this ballista, which starts with empty racks, so he has
            // nothing to shoot.
            EngineerPosts.post(e, b, null);
            Zombie far = MastersTestKit.idleZombie(h, 7.5, 3.5, 200f);
            // His position when the scene is built; both distance checks below measure from it.
            Vec3 start = e.m_20182_();
            // The far zombie must not draw him off his spot; the near one,
            // spawned later, must be struck.
            final Zombie[] near = new Zombie[]{null};
            // After a delay of 120 he must still be within 2.5 blocks of his start, even though
            // the far zombie is in sight.
            h.m_177425_()
                    .m_177559_(120, () -> h.m_246336_(
                            e.m_20182_().m_82554_(start) <= 2.5,
                            "He left his spot for the zombie: at " + h.m_247203_(e.m_20182_())
                                    + ", target " + e.m_5448_()))
                    .m_177562_(() -> {
                        // He must have made the far zombie his target without walking to it, which
                        // shows he saw the foe and chose to stay.
                        h.m_246336_(e.m_5448_() == far,
                                "He never took the zombie for his target: " + e.m_5448_());
                        // Exactly one notice to the owner, so repeated checks of the empty
                        // ballista must not send it again.
                        h.m_246336_(EngineerGoal.noAmmoTold == 1,
                                "His owner heard of the empty ballista " + EngineerGoal.noAmmoTold + " times");
                        // Swap the far zombie for one right next to him.
                        far.m_146870_();
                        // Subtracting the template's absolute origin turns his absolute position
                        // into local coordinates, so with the engineer at absolute x 107.5 and the
                        // origin at 100 the zombie goes to local x 8.7, 1.2 blocks east of him at
                        // his own z.
                        near[0] = MastersTestKit.idleZombie(h,
                                e.m_20185_() - h.m_177449_(net.minecraft.core.BlockPos.f_121853_).m_123341_() + 1.2,
                                e.m_20189_() - h.m_177449_(net.minecraft.core.BlockPos.f_121853_).m_123343_(), 200f);
                    })
                    .m_177552_(() -> h.m_246336_(
                            near[0].m_21223_() < 200f,
                            "He did not strike the zombie next to him: target " + e.m_5448_()
                                    + ", " + e.m_20270_(near[0]) + " off"))
                    .m_177562_(() -> h.m_246336_(
                            EngineerGoal.noAmmoTold == 1 && e.m_20182_().m_82554_(start) <= 2.5,
                            "Told " + EngineerGoal.noAmmoTold + ", at " + h.m_247203_(e.m_20182_())))
                    .m_177543_();
        });
    }

    /** Two engineers at empty ballistas with no foe around hold their posts,
     *  and their owner is told once for each. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_ammo_hold", m_177042_ = 700)
    public static void engineerHoldsHisPostWithNoFoe(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            // Sets the static test flag MercPatrolGoal.testQuick before the mercs are spawned.
            MercPatrolGoal.testQuick = true;
            ServerPlayer owner = MercTestKit.owner(h, 12, 12, 7, 7);
            Mercenary p = MastersTestKit.merc(h, owner, MercKind.ENGINEER, 2, 12, 4, 9, MercMode.PATROL);
            // One engineer is spawned in PATROL mode and the other in STAND mode, so holding the
            // post is checked for both modes.
            Mercenary s = MastersTestKit.merc(h, owner, MercKind.ENGINEER, 3, 12, 11, 13, MercMode.STAND);
            Ballista a = floorBallista(h, ModEntities.BALLISTA.get(), 4, 7, 180f);
            Ballista b = floorBallista(h, ModEntities.BALLISTA.get(), 11, 5, 180f);
            EngineerPosts.post(p, a, null);
            EngineerPosts.post(s, b, null);
            // Notes a fight at the base at the current game time.
            net.minecraft.core.BlockPos base = p.base();
            // Notes a fight at that base using the level's current game time, so each run of it
            // marks the fight as fresh.
            Runnable fight = () -> Mercenary.noteBaseFight(base, h.m_177100_().m_46467_());
            // Fights are noted at 200 and at 240, and the second check runs right after the second
            // note, so a recent fight is on record when the engineers are checked.
            h.m_177425_()
                    .m_177559_(200, fight)
                    .m_177559_(240, () -> {
                        fight.run();
                        // No target, and both still near their empty ballistas.
                        h.m_246336_(p.m_5448_() == null && s.m_5448_() == null,
                                "A target: " + p.m_5448_() + ", " + s.m_5448_());
                        // Each engineer is measured against his own ballista: the patrolling one
                        // against a and the standing one against b.
                        h.m_246336_(p.m_20270_(a) <= HOLD_NEAR
                                        && s.m_20270_(b) <= HOLD_NEAR,
                                "Off their empty posts: the patrolling one at " + h.m_247203_(p.m_20182_())
                                        + ", the standing one at " + h.m_247203_(s.m_20182_())
                                        + ", HOLDs " + EngineerGoal.holdsBegun);
                    })
                    .m_177562_(() -> h.m_246336_(
                            EngineerGoal.holdsBegun >= 2 && EngineerGoal.noAmmoTold == 2,
                            "HOLDs " + EngineerGoal.holdsBegun + ", told " + EngineerGoal.noAmmoTold))
                    .m_177543_();
        });
    }

    /** A chest walled in by glass can't be reached: he gives the fetch up
     *  once, shoots the bolts left from the seat, and when killed drops
     *  what he carries. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_ammo_glass", m_177042_ = 900)
    public static void engineerPassesAChestOutOfReach(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            SZConfig.testChestFeed = false;
            ServerPlayer owner = MercTestKit.owner(h, 12, 2, 7, 7);
            Mercenary e = MastersTestKit.merc(h, owner, MercKind.ENGINEER, 2, 12, 4, 4, MercMode.PATROL);
            Ballista b = floorBallista(h, ModEntities.BALLISTA.get(), 4, 6, 0f);
            b.setRack(0, ItemStack.f_41583_);
            // Two bolts left in rack 1 give him shots from the seat without any fetch.
            b.setRack(1, bolts(2));
            BlockPos chest = MercTestKit.chest(h, 8, 6, bolts(20));
            // Wall the chest in with glass on all sides and on top.
            for (int x = 7; x <= 9; x++) {
                for (int z = 5; z <= 7; z++) {
                    if (x != 8 || z != 6) h.m_177245_(new net.minecraft.core.BlockPos(x, 2, z), net.minecraft.world.level.block.Blocks.f_50058_);
                    h.m_177245_(new net.minecraft.core.BlockPos(x, 3, z), net.minecraft.world.level.block.Blocks.f_50058_);
                }
            }
            final Zombie z = MastersTestKit.idleZombie(h, 4.5, 13.5, 400f);
            // The steps wait for one failed fetch, then wait for both racks to be empty while he
            // is still riding the ballista, which shows he shot the two bolts from the seat.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(
                            EngineerGoal.fetchFails >= 1,
                            "Never gave the chest up: fetches " + EngineerGoal.fetches
                                    + ", on " + e.m_20202_() + ", at " + h.m_247203_(e.m_20182_())
                                    + ", the racks " + loaded(b)))
                    .m_177552_(() -> h.m_246336_(
                            loaded(b) == 0 && e.m_20202_() == b,
                            "The bolts left not shot from the seat: the racks " + loaded(b)
                                    + ", on " + e.m_20202_() + ", shots " + EngineerGoal.shots))
                    .m_177562_(() -> {
                        // Exactly one failed fetch and no fetch, the zombie check still holds, and
                        // the chest still has all 20 bolts, since he never reached it.
                        h.m_246336_(EngineerGoal.fetchFails == 1 && EngineerGoal.fetches == 0
                                        && z.m_6084_()
                                        && MercTestKit.count(h.m_177100_(), chest, ModItems.HEAVY_BOLT.get()) == 20,
                                "Fails " + EngineerGoal.fetchFails + ", fetches " + EngineerGoal.fetches
                                        + ", the chest " + MercTestKit.count(h.m_177100_(), chest, ModItems.HEAVY_BOLT.get()));
                        // Kill him with three bolts in his carry; they should drop.
                        e.carry().m_19173_(bolts(3));
                        e.m_6074_();
                    })
                    .m_177562_(() -> {
                        // Adds up the heavy bolts in item entities within 4 blocks of his block
                        // position; any other bolt items lying in that box would count too.
                        int dropped = 0;
                        for (net.minecraft.world.entity.item.ItemEntity item : h.m_177100_().m_45976_(
                                net.minecraft.world.entity.item.ItemEntity.class,
                                new net.minecraft.world.phys.AABB(e.m_20183_()).m_82400_(4))) {
                            if (item.m_32055_().m_150930_(ModItems.HEAVY_BOLT.get())) dropped += item.m_32055_().m_41613_();
                        }
                        h.m_246336_(dropped == 3, "His carry dropped " + dropped);
                    })
                    .m_177543_();
        });
    }


}
