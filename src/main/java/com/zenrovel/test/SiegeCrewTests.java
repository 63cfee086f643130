/*
 * Game tests for the siege crew mercenaries and for the files shipped with them, all run in the
 * "arena" template. Each test calls setup, then does its work inside the callback passed to
 * ZenroVelTests.whenLoaded. The behaviour tests hire mercs through MercTestKit, build ballistas,
 * zombies and walls through SiegeTestKit, and run a chain of steps on the helper. They read static
 * counters as evidence: EngineerGoal.shots, holds and refills, Standards.raised, and the Sappers
 * test fields. Some also change SZConfig's test overrides. The last tests read jar resources: PNG
 * headers, item model JSON, sounds.json and both language maps, using the private helpers at the
 * end.
 */
package com.zenrovel.test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrovel.SZConfig;
import com.zenrovel.command.HelpCommands;
import com.zenrovel.defence.WallBrace;
import com.zenrovel.fort.block.BearTrapBlockEntity;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.SightMarks;
import com.zenrovel.merc.ContractItem;
import com.zenrovel.merc.Hiring;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.MercRegistry;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.Sappers;
import com.zenrovel.merc.Standards;
import com.zenrovel.merc.goal.EngineerGoal;
import com.zenrovel.merc.goal.SapperGoal;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the siege crews: the engineer, the standard bearer and the sapper, the switches
 * for the new kinds, and the textures and texts that ship with them.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class SiegeCrewTests {
    private static final String ARENA = "arena";
    /**
     * Starts with a slash so Class.getResourceAsStream resolves it from the classpath root rather
     * than relative to this package.
     */
    private static final String TEXTURES = "/assets/zenrovel/textures/";

    /**
     * Every test calls this first: the shared ZenroVelTests setup, then SiegeTestKit.on198, in
     * that order.
     */
    static void setup(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        SiegeTestKit.on198(helper);
    }

    /**
     * Used to show a target took no damage. It passes when the zombie passes its first check and
     * its health is still at least the given value, e.g. 60 for the near zombie that was spawned
     * with 60.
     */
    private static boolean full(Zombie zombie, float health) {
        return zombie.m_6084_() && zombie.m_21223_() >= health;
    }

    /**
     * A medic's contract turns into an engineer's; the engineer mans a free ballista, gets up when
     * the fight is over, and crews the ballista the player sits on.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_crew_engineer", m_177042_ = 1500)
    public static void engineerMansAFreeBallista(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            MercTestKit.on();
            MercTestKit.night(helper);
            ServerLevel level = helper.m_177100_();
            ServerPlayer owner = MercTestKit.owner(helper, 13, 2, 8, 8);

            // Using a medic's contract while sneaking turns it into the engineer's.
            owner.m_21008_(InteractionHand.MAIN_HAND, MercTestKit.contract(MercKind.MEDIC));
            // Sneaking is turned on only around the single use call and turned off right after, so
            // nothing later in the test runs while the owner sneaks.
            owner.m_20260_(true);
            owner.m_21205_().m_41682_(level, owner, InteractionHand.MAIN_HAND);
            owner.m_20260_(false);
            // Read again from the hand rather than kept from before the use, so the check sees
            // whatever stack the hand holds after the use.
            ItemStack turned = owner.m_21205_();
            // Both the kind and the display name must match; the name has to be a translatable
            // component with the engineer contract key, one of the keys KEYS_198 requires in both
            // languages.
            helper.m_246336_(
                    ContractItem.kind(turned) == MercKind.ENGINEER
                            && turned.m_41786_().m_214077_() instanceof TranslatableContents t
                            && t.m_237508_().equals("item.zenrovel.mercenary_contract.kind.3"),
                    "The contract after the medic: " + ContractItem.kind(turned));
            // Empties the main hand before hiring, so the contract is no longer held.
            owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);

            Mercenary engineer = MercTestKit.hire(
                    helper, owner, MercKind.ENGINEER, MercTestKit.bed(helper, 2, 12));
            helper.m_246336_(engineer.m_21205_().m_150930_(Items.f_42386_),
                    "The engineer's kit: " + engineer.m_21205_());
            MercTestKit.place(helper, engineer, 2, 2, 7, MercMode.PATROL);

            // A free ballista with a rack of heavy bolts, and a zombie in its range.
            Ballista ballista = SiegeTestKit.ballista(helper, ModEntities.BALLISTA.get(), 8, 2, 6, 0F);
            // Rack 0 starts with exactly 16 heavy bolts; the hit step later proves a bolt of his
            // was spent by seeing fewer than 16.
            ballista.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 16));
            // A standing zombie with 200 health; the first hit is detected as health dropping
            // below 200.
            Zombie zombie = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(8.5, 2, 13.5), 200F);
            // The lambdas below may only capture effectively final locals, so the mutable ticks
            // live in array slots: at[0] is the start tick and at[1] the tick of the latest
            // milestone.
            long[] at = {helper.m_177436_(), 0};
            Zombie[] again = new Zombie[1];
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(engineer.m_20202_() == ballista,
                            "The engineer did not sit on the ballista"))
                    .m_177562_(() -> {
                        // Sitting down must come within 220 ticks of the start.
                        helper.m_246336_(helper.m_177436_() - at[0] <= 220,
                                "He sat only after " + (helper.m_177436_() - at[0]) + " ticks");
                        at[1] = helper.m_177436_();
                    })
                    .m_177552_(() -> helper.m_246336_(zombie.m_21223_() < 200,
                            "The zombie was not hit yet (shots " + EngineerGoal.shots + ")"))
                    .m_177562_(() -> {
                        // Measured from the start (at[0]), not from sitting down, so the whole
                        // walk and aim must fit in 420 ticks.
                        helper.m_246336_(helper.m_177436_() - at[0] <= 420,
                                "The first hit came after " + (helper.m_177436_() - at[0]) + " ticks");
                        // Needs both the goal's shot counter and a bolt gone from rack 0, so a hit
                        // from something else does not pass.
                        helper.m_246336_(EngineerGoal.shots >= 1 && ballista.rack(0).m_41613_() < 16,
                                "No bolt of his");
                        // The zombie is gone; after a calm spell he should get up.
                        zombie.m_146870_();
                        // The calm period is counted from the zombie's removal; the next step uses
                        // this tick.
                        at[1] = helper.m_177436_();
                    })
                    .m_177552_(() -> helper.m_246336_(!engineer.m_20159_(),
                            "He still sits there after the fight"))
                    .m_177562_(() -> {
                        // Getting up fewer than 150 ticks after the zombie was removed fails, so
                        // he must wait out a calm spell rather than rise at once.
                        helper.m_246336_(helper.m_177436_() - at[1] >= 150,
                                "He got up after " + (helper.m_177436_() - at[1]) + " calm ticks");
                        // The player takes the seat; the engineer should crew it from the ground.
                        SiegeTestKit.seat(helper, owner, ballista);
                        // The player's own shot must return a result and leave a reload count
                        // above zero.
                        helper.m_246336_(ballista.fire(owner) != null && ballista.reload() > 0,
                                "The player's shot");
                        // A fresh target with 400 health, so the ballista has something to shoot
                        // while the crewing is watched.
                        again[0] = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(2.5, 2, 2.5), 400F);
                    })
                    .m_177552_(() -> {
                        // On each retry of this check the player fires again whenever the reload
                        // is done and bolts remain. This keeps reloads coming until crew() reports
                        // the engineer.
                        if (ballista.reload() == 0 && ballista.rack(0).m_41613_() > 0) {
                            ballista.fire(owner);
                        }
                        // crew() is compared with the engineer's id value, not with the entity
                        // object.
                        helper.m_246336_(ballista.crew() == engineer.m_19879_(),
                                "He does not turn the crank of the player's ballista: crew " + ballista.crew());
                    })
                    .m_177562_(() -> {
                        // The engineer must be crewing from the ground while the owner keeps the
                        // seat.
                        helper.m_246336_(!engineer.m_20159_() && owner.m_20202_() == ballista,
                                "The seat is not the player's");
                        again[0].m_146870_();
                    })
                    .m_177543_();
        });
    }

    /** The engineer holds fire over a villager, shoots the marked zombie first, and refills an empty rack from the chest. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_crew_refill", m_177042_ = 2000)
    public static void engineerShootsTheMarkedFirstAndRefills(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            MercTestKit.on();
            MercTestKit.night(helper);
            ServerLevel level = helper.m_177100_();
            ServerPlayer owner = MercTestKit.owner(helper, 2, 2, 8, 8);
            Mercenary engineer = MercTestKit.hire(helper, owner, MercKind.ENGINEER,
                    MercTestKit.bed(helper, 2, 12));
            // The bolts for the refill come from this chest.
            BlockPos store = MercTestKit.chest(helper, 4, 13);
            // Placed at (7, 2, 8) in patrol mode, with the ballista at (8, 2, 6) close by.
            MercTestKit.place(helper, engineer, 7, 2, 8, MercMode.PATROL);
            Ballista ballista = SiegeTestKit.ballista(helper, ModEntities.BALLISTA.get(), 8, 2, 6, 0F);
            ballista.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 16));

            // Spawned with 60 health; any hit is seen as health below 60.
            Zombie near = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(8.5, 2, 13.5), 60F);
            Villager villager = MercTestKit.villager(helper, 8, 10, VillagerProfession.f_35590_, 1);
            Zombie[] far = new Zombie[1];
            Zombie[] first = new Zombie[1];
            // Runs every tick and records the first zombie to drop below 60. Once first[0] is set
            // it never changes. If both zombies drop in the same tick the near one wins, since it
            // is tested first.
            helper.m_177423_(() -> {
                if (first[0] == null && near.m_21223_() < 60F) {
                    first[0] = near;
                } else if (first[0] == null && far[0] != null && far[0].m_21223_() < 60F) {
                    first[0] = far[0];
                }
            });

            helper.m_177425_()
                    // Seated, he holds fire while the villager stands in the line.
                    .m_177552_(() -> helper.m_246336_(engineer.m_20202_() == ballista
                                    && EngineerGoal.holds > 0,
                            "He never held fire over the villager (seated "
                                    + (engineer.m_20202_() == ballista) + ")"))
                    .m_177559_(40, () -> {})
                    .m_177562_(() -> {
                        // After the 40-tick wait nothing may have been shot: the shot counter is
                        // still 0, the near zombie is untouched and the villager is at full
                        // health.
                        helper.m_246336_(EngineerGoal.shots == 0 && full(near, 60F)
                                && villager.m_21223_() >= villager.m_21233_(),
                                "He shot over the villager: shots " + EngineerGoal.shots);
                        // A far zombie, marked by the player.
                        far[0] = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(14.5, 2, 11.5), 60F);
                        // The mark lasts until the level's current game time plus 600 ticks; mark
                        // must return true for the rest of the test to mean anything.
                        helper.m_246336_(SightMarks.mark(far[0], owner, level.m_46467_() + 600L, null),
                                "The far zombie was not marked");
                    })
                    .m_177552_(() -> helper.m_246336_(first[0] != null,
                            "No zombie hit yet (shots " + EngineerGoal.shots + ")"))
                    .m_177562_(() -> {
                        // The marked zombie is shot before the nearer one.
                        helper.m_246336_(first[0] == far[0],
                                "His first bolt hit the near zombie, not the marked one");
                        // All three are removed so no target is left, and the engineer can turn to
                        // the empty rack.
                        near.m_146870_();
                        far[0].m_146870_();
                        villager.m_146870_();
                        // The first rack empty, the second full of fire bolts, heavy bolts in the chest.
                        ballista.setRack(0, ItemStack.f_41583_);
                        // Rack 1 is filled to rackSize, so the final check can show the refill
                        // went only into the empty rack 0.
                        ballista.setRack(1, new ItemStack(ModItems.FIRE_BOLT.get(), ballista.rackSize()));
                        // If the block at store is not a chest nothing is put in, and the refill
                        // check below fails.
                        BlockEntity be = helper.m_177100_().m_7702_(store);
                        if (be instanceof ChestBlockEntity chest) {
                            chest.m_6836_(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 20));
                        }
                    })
                    .m_177552_(() -> helper.m_246336_(ballista.rack(0).m_41613_() == 16,
                            "The empty rack has " + ballista.rack(0)
                                    + " (seated " + engineer.m_20159_()
                                    + ", refills " + EngineerGoal.refills + ")"))
                    .m_177562_(() -> {
                        Container chest = (Container) helper.m_177100_().m_7702_(store);
                        // 20 bolts in, 4 left means exactly 16 were taken, the same 16 that rack 0
                        // must now hold.
                        helper.m_246336_(chest != null && chest.m_8020_(0).m_41613_() == 4,
                                "The chest keeps " + (chest != null ? chest.m_8020_(0) : null));
                        // Rack 0 must hold heavy bolts (not fire bolts moved over), and rack 1
                        // must still be full.
                        helper.m_246336_(ballista.rack(0).m_150930_(ModItems.HEAVY_BOLT.get())
                                        && ballista.rack(1).m_41613_() == ballista.rackSize(),
                                "The racks: " + ballista.rack(0) + " / " + ballista.rack(1));
                    })
                    .m_177543_();
        });
    }

    /**
     * The standard bearer raises his banner in a fight; those in its range stand fast and their
     * bolts hit harder, the crossbowman out of its range backs off and gets no bonus.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_crew_banner", m_177042_ = 900)
    public static void standardBearerRaisesTheBanner(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            MercTestKit.on();
            MercTestKit.night(helper);
            helper.m_177100_();
            ServerPlayer owner = MercTestKit.owner(helper, 14, 2, 8, 8);

            // Four hires on beds spaced three blocks apart along z = 12.
            Mercenary bearer = MercTestKit.hire(helper, owner, MercKind.STANDARD_BEARER,
                    MercTestKit.bed(helper, 2, 12));
            Mercenary nearCrossbowman = MercTestKit.hire(helper, owner, MercKind.CROSSBOWMAN,
                    MercTestKit.bed(helper, 5, 12));
            Mercenary farCrossbowman = MercTestKit.hire(helper, owner, MercKind.CROSSBOWMAN,
                    MercTestKit.bed(helper, 8, 12));
            Mercenary medic = MercTestKit.hire(helper, owner, MercKind.MEDIC,
                    MercTestKit.bed(helper, 11, 12));
            // Checks the bearer's off hand and main hand items.
            helper.m_246336_(bearer.m_21206_().m_150930_(Items.f_42660_)
                            && bearer.m_21205_().m_150930_(Items.f_42383_),
                    "The bearer's kit: " + bearer.m_21205_() + " / " + bearer.m_21206_());
            // The near crossbowman and the medic stand by the bearer; the far crossbowman does not.
            MercTestKit.place(helper, bearer, 3, 2, 3, MercMode.STAND);
            MercTestKit.place(helper, nearCrossbowman, 6, 2, 4, MercMode.PATROL);
            MercTestKit.place(helper, farCrossbowman, 13, 2, 13, MercMode.PATROL);
            MercTestKit.place(helper, medic, 4, 2, 7, MercMode.STAND);

            // A zombie by the bearer starts the fight.
            Zombie approaching = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(1.5, 2, 1.5), 200F);
            // Array slots for the lambdas: from holds start positions (near, far, medic), moved
            // the largest distance seen for each, and foes the two zombies.
            Vec3[] from = new Vec3[3];
            double[] moved = new double[3];
            Zombie[] foes = new Zombie[2];
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(bearer.flag(64),
                            "The banner is not raised in the fight"))
                    .m_177562_(() -> {
                        // The banner being raised must also be counted in Standards.raised, not
                        // only shown by the flag.
                        helper.m_246336_(Standards.raised >= 1, "No banner counted");
                        approaching.m_146870_();
                        // Each crossbowman gets a zombie two blocks from him.
                        BlockPos origin = helper.m_177449_(BlockPos.f_121853_);
                        foes[0] = SiegeTestKit.still(helper, EntityType.f_20501_,
                                new Vec3(nearCrossbowman.m_20185_() - origin.m_123341_(), 2,
                                        nearCrossbowman.m_20189_() - origin.m_123343_() + 2), 300F);
                        foes[1] = SiegeTestKit.still(helper, EntityType.f_20501_,
                                new Vec3(farCrossbowman.m_20185_() - origin.m_123341_(), 2,
                                        farCrossbowman.m_20189_() - origin.m_123343_() - 2), 300F);
                        // Each crossbowman is given his own zombie as target.
                        nearCrossbowman.m_6710_(foes[0]);
                        farCrossbowman.m_6710_(foes[1]);
                        // Start positions are taken after the targets are set, so movement caused
                        // by the targets is what gets measured.
                        from[0] = nearCrossbowman.m_20182_();
                        from[1] = farCrossbowman.m_20182_();
                        from[2] = medic.m_20182_();
                    })
                    .m_177559_(100, () -> {
                        // The farthest each one got from where he stood.
                        moved[0] = Math.max(moved[0], nearCrossbowman.m_20182_().m_82554_(from[0]));
                        moved[1] = Math.max(moved[1], farCrossbowman.m_20182_().m_82554_(from[1]));
                        moved[2] = Math.max(moved[2], medic.m_20182_().m_82554_(from[2]));
                    })
                    .m_177562_(() -> {
                        helper.m_246336_(bearer.flag(64),
                                "The banner came down in the fight");
                        // Under the banner no one backs off; out of its range the crossbowman does.
                        helper.m_246336_(moved[0] <= 0.5,
                                "The crossbowman under the banner stepped back " + moved[0]);
                        helper.m_246336_(moved[1] >= 1.0,
                                "The far crossbowman did not step back: " + moved[1]);
                        helper.m_246336_(moved[2] <= 1.0,
                                "The medic under the banner fled " + moved[2]);

                        // Back in and out of the banner's range: the damage factors.
                        BlockPos origin = helper.m_177449_(BlockPos.f_121853_);
                        // Puts both back at the centres of the blocks they were first placed on,
                        // (13, 13) and (6, 4), with +0.5 on x and z, so range is judged from known
                        // spots.
                        farCrossbowman.m_7678_(origin.m_123341_() + 13.5, origin.m_123342_() + 2,
                                origin.m_123343_() + 13.5, 0, 0);
                        nearCrossbowman.m_7678_(origin.m_123341_() + 6.5, origin.m_123342_() + 2,
                                origin.m_123343_() + 4.5, 0, 0);
                        // A long-past look time for both.
                        nearCrossbowman.bannerLookAt = -2305843009213693952L;
                        farCrossbowman.bannerLookAt = -2305843009213693952L;
                        // The near factor is compared within 0.0001 because it is a float. The 1.2
                        // here and the 12 from a bolt of 10 below both fit a 20 percent bonus, the
                        // MERCS_BANNER_BONUS default checked in newKindsCanBeSwitchedOff.
                        helper.m_246336_(Math.abs(Standards.factor(nearCrossbowman) - 1.2F) < 0.0001
                                        && Standards.factor(farCrossbowman) == 1F,
                                "The factors: near " + Standards.factor(nearCrossbowman)
                                        + ", far " + Standards.factor(farCrossbowman));

                        // The bolt: the same bolt of 10, +2 on the one under the banner.
                        helper.m_246336_(Math.abs(shot(helper, nearCrossbowman, 3) - 12F) < 0.01F,
                                "The near crossbowman's bolt of 10 did " + shot(helper, nearCrossbowman, 5));
                        helper.m_246336_(Math.abs(shot(helper, farCrossbowman, 7) - 10F) < 0.01F,
                                "The far crossbowman's bolt of 10 did " + shot(helper, farCrossbowman, 9));

                        // bannerBonus 0: no one is helped.
                        SZConfig.testBannerBonus = 0;
                        helper.m_246336_(Math.abs(shot(helper, nearCrossbowman, 11) - 10F) < 0.01F,
                                "bannerBonus 0: his bolt of 10 did " + shot(helper, nearCrossbowman, 13));
                    })
                    .m_177543_();
        });
    }

    /** The damage an arrow hit of 10 from the merc does to a fresh zombie without a helmet. */
    private static float shot(GameTestHelper helper, Mercenary merc, int x) {
        // Spawned with 100 health, so the damage taken is 100 minus what is left.
        Zombie zombie = MastersTestKit.idleZombie(helper, x + 0.5, 1.5, 100F);
        // Clears the head slot so a helmet cannot lower the damage.
        zombie.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        // The arrow is owned by the merc, so the damage source names him and the banner factor for
        // him can apply.
        Arrow arrow = new Arrow(helper.m_177100_(), merc);
        zombie.m_6469_(merc.m_269291_().m_269418_(arrow, merc), 10F);
        // With a 20 percent factor, 100 − 88 = 12; without one, 100 − 90 = 10.
        float took = 100F - zombie.m_21223_();
        // Removed so later shot calls and tests do not meet this zombie.
        zombie.m_146870_();
        return took;
    }

    /**
     * Before a raid the sapper sets his braces inside the walls and his traps outside them on the
     * north-west, empties his satchel, and in the morning takes everything back up.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_crew_sapper", m_177042_ = 3000)
    public static void sapperSetsTrapsAndBracesBeforeARaid(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            MercTestKit.on();
            MercTestKit.night(helper);
            ServerLevel level = helper.m_177100_();
            // Walls around the square from 4 to 12, with a gap in the south wall.
            for (int i = 4; i <= 12; i++) {
                for (int y = 2; y <= 4; y++) {
                    for (BlockPos p : new BlockPos[]{
                            new BlockPos(i, y, 4), new BlockPos(i, y, 12),
                            new BlockPos(4, y, i), new BlockPos(12, y, i)}) {
                        // Leaves a gap two blocks high at x = 8 in the south wall; the block at y
                        // = 4 is still placed over it.
                        if (p.m_123343_() == 12 && p.m_123341_() == 8 && y <= 3) {
                            continue; // the open south gate
                        }
                        helper.m_177245_(p, Blocks.f_50222_);
                    }
                }
            }
            ServerPlayer owner = MercTestKit.owner(helper, 10, 6, 8, 8);
            // The centre of the walled square in world coordinates, passed to the raid as the
            // base.
            BlockPos base = helper.m_177449_(new BlockPos(8, 2, 8));
            Mercenary sapper = MercTestKit.hire(helper, owner, MercKind.SAPPER,
                    MercTestKit.bed(helper, 10, 9));
            helper.m_246336_(sapper.m_21205_().m_150930_(Items.f_42384_),
                    "The sapper's kit: " + sapper.m_21205_());
            // Three traps and two braces; the set-up check below expects exactly these counts back
            // from Sappers.
            sapper.intoSatchel(new ItemStack(ModItems.BEAR_TRAP.get(), 3));
            sapper.intoSatchel(new ItemStack(ModItems.WALL_BRACE.get(), 2));
            helper.m_246336_(sapper.inSatchel(Sappers.TRAP) == 3 && sapper.inSatchel(Sappers.BRACE) == 2,
                    "The satchel was not filled");

            // The raid's nest lies far off to the north-west.
            BlockPos nest = base.m_7918_(-30, 0, -30);
            Sappers.raidMustered(level, base, nest, List.of(owner.m_20148_()));
            // The job must exist at once, the owner's line must be the set key, and the announced
            // counts must equal what the satchel holds.
            helper.m_246336_(sapper.sapperJob != null
                            && "zenrovel.merc.sapper.set".equals(Sappers.testLine)
                            && Sappers.testTraps == 3 && Sappers.testBraces == 2,
                    "His owner heard " + Sappers.testLine
                            + " (" + Sappers.testTraps + " traps, " + Sappers.testBraces + " braces)");

            // Box around the arena used to find braces, which are searched as entities rather than
            // blocks.
            AABB arena = new AABB(helper.m_177449_(BlockPos.f_121853_)).m_82363_(16, 8, 16);
            // Done only when the job has cleared and at least five works are set (3 traps + 2
            // braces). The long failure message reports the step, his relative position, his
            // current target cell, the goal's tick counter and the path state.
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(
                            sapper.sapperJob == null && Sappers.testSet >= 5,
                            "Not set yet: " + Sappers.testSet
                                    + " (step " + (sapper.sapperJob != null ? sapper.sapperJob.at : -1)
                                    + ", at " + sapper.m_20183_().m_121996_(helper.m_177449_(BlockPos.f_121853_))
                                    + ", to " + (sapper.sapperJob != null && sapper.sapperJob.current() != null
                                    ? sapper.sapperJob.current().cell().m_121996_(helper.m_177449_(BlockPos.f_121853_)) : null)
                                    + ", ticks " + SapperGoal.testTicks
                                    + ", path " + sapper.m_21573_().m_26570_() + ")"))
                    .m_177562_(() -> {
                        // Five works, in the proper places and for their proper owner.
                        List<WallBrace> braces = level.m_6443_(WallBrace.class, arena,
                                e -> Sappers.his(e, sapper.m_20148_()));
                        // Only traps Sappers.his credits to this sapper's UUID count.
                        List<BearTrapBlockEntity> traps = FortTestKit.traps(helper).stream()
                                .filter(t -> Sappers.his(t, sapper.m_20148_())).toList();
                        helper.m_246336_(braces.size() == 2 && traps.size() == 3,
                                braces.size() + " braces, " + traps.size() + " traps");

                        // The braces stand inside the walls, facing north or west.
                        for (WallBrace w : braces) {
                            BlockPos c = w.cell().m_121996_(helper.m_177449_(BlockPos.f_121853_));
                            // Strict bounds, 4 < x < 12 and 4 < z < 12, so a brace on the wall
                            // line itself fails. The brace must also belong to the player, not the
                            // sapper, and mason() must be false.
                            helper.m_246336_(c.m_123341_() > 4 && c.m_123341_() < 12
                                            && c.m_123343_() > 4 && c.m_123343_() < 12
                                            && (w.facing() == Direction.NORTH || w.facing() == Direction.WEST)
                                            && w.owner() != null && w.owner().equals(owner.m_20148_())
                                            && !w.mason(),
                                    "A brace not inside on the north-west: " + c + " " + w.facing());
                        }
                        // The traps lie outside the walls on the north-west, at least 3 apart.
                        List<BlockPos> cells = new ArrayList<>();
                        for (BearTrapBlockEntity t : traps) {
                            BlockPos c = t.m_58899_().m_121996_(helper.m_177449_(BlockPos.f_121853_));
                            // x < 4 or z < 4 puts a trap outside the west or north wall, and x < 8
                            // and z < 8 keeps it in the north-west quarter. For example, (2, 6)
                            // and (6, 2) pass, and (10, 2) fails.
                            helper.m_246336_((c.m_123341_() < 4 || c.m_123343_() < 4)
                                            && c.m_123341_() < 8 && c.m_123343_() < 8
                                            && t.armed() && owner.m_20148_().equals(t.owner()),
                                    "A trap not outside on the north-west: " + c);
                            // Each trap is compared with every earlier one, so every pair is
                            // checked once.
                            for (BlockPos o : cells) {
                                helper.m_246336_(o.m_123331_(c) >= 9, "Two traps closer than 3: " + o + " " + c);
                            }
                            cells.add(c);
                        }
                        // Counts satchel stacks that are not empty; zero means every trap and
                        // brace left the satchel.
                        helper.m_246336_(sapper.inSatchel(s -> !s.m_41619_()) == 0, "The satchel is not empty");
                        // Morning: he takes up what he set.
                        level.m_8615_(48500L);
                    })
                    .m_177552_(() -> helper.m_246336_(sapper.inSatchel(Sappers.TRAP) == 3
                                    && sapper.inSatchel(Sappers.BRACE) == 2,
                            "Back in the satchel: " + sapper.inSatchel(Sappers.TRAP)
                                    + " traps, " + sapper.inSatchel(Sappers.BRACE) + " braces"))
                    .m_177562_(() -> helper.m_246336_(FortTestKit.traps(helper).isEmpty()
                                    && level.m_6443_(WallBrace.class, arena, e -> true).isEmpty(),
                            "Something of his was left out"))
                    .m_177543_();
        });
    }

    /**
     * The new kinds can be switched off: the contract skips them and hiring refuses them, while
     * those already hired serve on. The old three kinds stay on. By default everything is on.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_crew_off", m_177042_ = 200)
    public static void newKindsCanBeSwitchedOff(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            MercTestKit.on();
            MercTestKit.night(helper);
            ServerPlayer owner = MercTestKit.owner(helper, 13, 2, 8, 8);

            // The six config defaults are checked before any override is changed.
            helper.m_246336_(SZConfig.MERCS_SAPPER.getDefault() && SZConfig.MERCS_ENGINEER.getDefault()
                            && SZConfig.MERCS_STANDARD_BEARER.getDefault()
                            && (int) SZConfig.MERCS_BANNER_BONUS.getDefault() == 20
                            && (int) SZConfig.MERCS_BANNER_RANGE.getDefault() == 12
                            && (int) SZConfig.MERCS_SAPPER_TRAPS.getDefault() == 4
                            && (int) SZConfig.MERCS_SAPPER_BRACES.getDefault() == 4,
                    "The defaults");

            // The sapper is hired while everything is still on.
            Mercenary sapper = MercTestKit.hire(helper, owner, MercKind.SAPPER, MercTestKit.bed(helper, 2, 12));

            // Turn the sapper kind off.
            SZConfig.testMercKindsOff.add(MercKind.SAPPER);

            // The contract skips him, and hiring one is refused.
            helper.m_246336_(ContractItem.next(MercKind.STANDARD_BEARER) == MercKind.CROSSBOWMAN
                            && ContractItem.next(MercKind.MEDIC) == MercKind.ENGINEER,
                    "The contract does not skip the sapper: " + ContractItem.next(MercKind.STANDARD_BEARER));
            BlockPos bed = MercTestKit.bed(helper, 5, 12);
            // The refusal must return no merc and the reason "kind_off", which pairs with the
            // zenrovel.merc.hire.kind_off text key.
            Hiring.Result refused = Hiring.hire(owner, bed, MercKind.SAPPER);
            helper.m_246336_(refused.merc() == null && "kind_off".equals(refused.reason()),
                    "A sapper's contract: " + refused.reason());

            // The old three kinds cannot be switched off.
            SZConfig.testMercKindsOff.add(MercKind.CROSSBOWMAN);
            for (MercKind old : new MercKind[]{MercKind.CROSSBOWMAN, MercKind.MAN_AT_ARMS, MercKind.MEDIC}) {
                helper.m_246336_(SZConfig.mercsKindOn(old), old + " is off");
            }
            // A crossbowman can still be hired.
            helper.m_246336_(MercTestKit.hire(helper, owner, MercKind.CROSSBOWMAN, bed).kind()
                            == MercKind.CROSSBOWMAN,
                    "No crossbowman");
            SZConfig.testMercKindsOff.addAll(List.of(MercKind.ENGINEER, MercKind.STANDARD_BEARER));
            // With engineer, standard bearer and sapper all off, the contract must cycle through
            // the old three alone.
            helper.m_246336_(ContractItem.next(MercKind.MAN_AT_ARMS) == MercKind.MEDIC
                            && ContractItem.next(MercKind.MEDIC) == MercKind.CROSSBOWMAN,
                    "With the three off the contract cycles 1.9.7's three");

            // The hired sapper keeps serving — turning a kind off does not fire the men of it.
            helper.m_177425_()
                    .m_177559_(60, () -> {})
                    .m_177562_(() -> helper.m_246336_(sapper.m_6084_() && !sapper.leaving()
                                    && MercRegistry.of(helper.m_177100_()).get(sapper.m_20148_()) != null,
                            "The hired sapper does not serve on"))
                    .m_177543_();
        });
    }

    /** The new models, items and icons are in the jar, and are the proper sizes. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_crew_looks", m_177042_ = 100)
    public static void siegeLooksAreShipped(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            // A LinkedHashMap keeps the insertion order, so the files are checked, and fail, in
            // the order listed.
            Map<String, int[]> want = new LinkedHashMap<>();
            want.put("entity/netherite_ballista.png", new int[]{128, 128});
            want.put("entity/soul_brazier.png", new int[]{128, 128});
            want.put("gui/soul_brazier.png", new int[]{256, 256});
            want.put("gui/mercenary.png", new int[]{256, 256});
            // Each of the six mercenary skins must be 128 by 64.
            for (String kind : new String[]{"crossbowman", "man_at_arms", "medic", "engineer",
                    "standard_bearer", "sapper"}) {
                want.put("entity/mercenary/" + kind + ".png", new int[]{128, 64});
            }
            // Each of the six item icons must be 16 by 16 and must also have an item model JSON.
            for (String icon : new String[]{"gunner_sight", "netherite_ballista", "crystal_bolt",
                    "frost_bolt", "soul_burner", "soul_brazier"}) {
                want.put("item/" + icon + ".png", new int[]{16, 16});
                helper.m_246336_(resource("/assets/zenrovel/models/item/" + icon + ".json") != null,
                        "No item model " + icon);
            }
            for (Map.Entry<String, int[]> e : want.entrySet()) {
                // png gives null for a missing file or one that fails its header and end checks.
                int[] size = png(TEXTURES + e.getKey());
                helper.m_246336_(size != null, e.getKey() + " is not a whole PNG in the jar");
                // Reads size only after the null check above, which stops the test when size is
                // null.
                helper.m_246336_(size[0] == e.getValue()[0] && size[1] == e.getValue()[1],
                        e.getKey() + " is " + size[0] + "x" + size[1]
                                + ", not " + e.getValue()[0] + "x" + e.getValue()[1]);
            }
            helper.m_177412_();
        });
    }

    /** The new text keys; each must be in both languages with the same placeholders. */
    static final List<String> KEYS_198 = List.of(
            "item.zenrovel.gunner_sight", "item.zenrovel.gunner_sight.desc",
            "item.zenrovel.netherite_ballista", "item.zenrovel.netherite_ballista.desc",
            "item.zenrovel.crystal_bolt", "item.zenrovel.crystal_bolt.desc",
            "entity.zenrovel.netherite_ballista", "container.zenrovel.netherite_ballista",
            "zenrovel.ballista.netherite_only", "zenrovel.ballista.hud.crystal_bolt",
            "subtitles.zenrovel.ballista.deflect",
            "zenrovel.ballista.hud.sight", "zenrovel.ballista.hud.crew",
            "zenrovel.sight.range",
            "zenrovel.sight.headshot", "subtitles.zenrovel.sight.mark",
            "subtitles.zenrovel.sight.headshot",
            "item.zenrovel.frost_bolt", "item.zenrovel.frost_bolt.desc",
            "item.zenrovel.soul_burner", "item.zenrovel.soul_burner.desc",
            "item.zenrovel.soul_brazier", "item.zenrovel.soul_brazier.desc",
            "entity.zenrovel.soul_brazier", "container.zenrovel.soul_brazier",
            "container.zenrovel.soul_brazier.fuel",
            "zenrovel.ballista.hud.frost_bolt", "zenrovel.brazier.hud.fuel",
            "zenrovel.brazier.hud.last",
            "zenrovel.brazier.hud.empty", "zenrovel.brazier.hud.hint",
            "zenrovel.brazier.fuel_only",
            "zenrovel.brazier.other", "death.attack.zenrovel.soul_fire",
            "death.attack.zenrovel.soul_fire.player",
            "subtitles.zenrovel.crystal_bolt.blast", "subtitles.zenrovel.frost_bolt.shatter",
            "subtitles.zenrovel.brazier.roar",
            "subtitles.zenrovel.brazier.sputter",
            "item.zenrovel.mercenary_contract.kind.3", "item.zenrovel.mercenary_contract.kind.4",
            "item.zenrovel.mercenary_contract.kind.5", "zenrovel.merc.kind.engineer",
            "zenrovel.merc.kind.standard_bearer", "zenrovel.merc.kind.sapper",
            "zenrovel.merc.kind.engineer.desc", "zenrovel.merc.kind.standard_bearer.desc",
            "zenrovel.merc.kind.sapper.desc", "zenrovel.merc.hire.kind_off",
            "zenrovel.merc.sapper.set", "zenrovel.merc.sapper.empty",
            "container.zenrovel.satchel", "container.zenrovel.mercenary.slot.banner",
            "zenrovel.dossier.mercs.engineer", "zenrovel.dossier.mercs.standard_bearer",
            "zenrovel.dossier.mercs.sapper",
            "subtitles.zenrovel.merc.banner",
            "zenrovel.help.tip.ballista.more", "zenrovel.help.tip.mercs.more");

    /** The new sounds; each needs a subtitle in both languages. */
    static final List<String> SOUNDS_198 = List.of(
            "ballista.deflect", "sight.mark", "sight.headshot",
            "crystal_bolt.blast", "frost_bolt.shatter", "brazier.roar", "brazier.sputter",
            "merc.banner");

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_crew_texts", m_177042_ = 100)
    public static void everyNew198TextHasBothLanguages(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            Map<String, String> en = SecretTestKit.lang("en_us");
            Map<String, String> ru = SecretTestKit.lang("ru_ru");
            List<String> problems = new ArrayList<>();

            // Problems are collected rather than failing at the first one, so a single message
            // lists them all.
            for (String key : KEYS_198) {
                String e = en.get(key), r = ru.get(key);
                // A blank text counts as missing; continue skips the placeholder comparison, which
                // would mean nothing there.
                if (e == null || r == null || e.isBlank() || r.isBlank()) {
                    problems.add("missing " + key);
                    continue;
                }
                // Sorted lists are compared, so a translation may reorder arguments. "%s of %s"
                // and "%2$s — %1$s" both give [1, 2], but "%s" against "%s %s" does not match.
                if (!placeholders(e).equals(placeholders(r))) {
                    problems.add("placeholders of " + key + ": " + placeholders(e) + " / " + placeholders(r));
                }
            }

            // If sounds.json is missing, json returns null and every listed sound is reported.
            JsonObject sounds = json("/assets/zenrovel/sounds.json");
            for (String s : SOUNDS_198) {
                JsonObject o = sounds != null && sounds.has(s) ? sounds.getAsJsonObject(s) : null;
                String sub = o != null && o.has("subtitle") ? o.get("subtitle").getAsString() : null;
                // The subtitle key only needs to be present in both maps; unlike the text keys, a
                // blank value passes here.
                if (sub == null || !en.containsKey(sub) || !ru.containsKey(sub)) {
                    problems.add("sound " + s + " (" + sub + ")");
                }
            }

            // The tips name the sight, the sculk sensor and the new kinds.
            for (Map<String, String> lang : List.of(en, ru)) {
                // getOrDefault gives an empty string, so a missing tip counts as not naming
                // anything.
                String ballista = lang.getOrDefault("zenrovel.help.tip.ballista.more", "");
                String mercs = lang.getOrDefault("zenrovel.help.tip.mercs.more", "");
                boolean isRu = lang == ru;
                // The Russian tip is checked for its own word stems, the English one for "sight"
                // and "sculk".
                if ((isRu ? !ballista.contains("прицел") || !ballista.contains("скалк")
                        : !ballista.contains("sight") || !ballista.contains("sculk"))) {
                    problems.add("the ballista tip does not name the sight and the sculk sensor ("
                            + (isRu ? "ru" : "en") + ")");
                }
                for (String kind : new String[]{"engineer", "standard_bearer", "sapper"}) {
                    String word = lang.get("zenrovel.merc.kind." + kind);
                    // Compared in lower case with Locale.ROOT, so the result does not depend on
                    // the server's default locale. A missing kind name fails and is reported as
                    // null.
                    if (word == null || !mercs.toLowerCase(Locale.ROOT)
                            .contains(word.toLowerCase(Locale.ROOT))) {
                        problems.add("the mercs tip does not name " + word);
                    }
                }
            }
            // A single assertion carries the whole problem list.
            helper.m_246336_(problems.isEmpty(), "Text problems: " + problems);
            helper.m_246336_(HelpCommands.TIPS.size() >= 22 && HelpCommands.SHARED.contains("newspaper"),
                    "The tips are " + HelpCommands.TIPS.size());

            helper.m_177412_();
        });
    }

    /** The placeholder numbers of a format line, sorted ("%1$s" and "%s" alike). */
    private static List<String> placeholders(String text) {
        // Turns a format string into its argument numbers. Positional ones give their number;
        // plain ones take a counter that starts at 1 and is not moved by positional ones. For
        // example, "%s and %2$s and %s" gives 1, 2 and then 2 again.
        List<String> out = new ArrayList<>();
        // Group 1 is the optional position before '$', group 2 the conversion: s, d or '%'.
        Matcher m = Pattern.compile("%(?:(\\d+)\\$)?([sd%])").matcher(text);
        int next = 1;
        while (m.find()) {
            // "%%" is a literal percent sign: it is skipped and does not move the counter.
            if (m.group(2).equals("%")) {
                continue;
            }
            out.add(m.group(1) != null ? m.group(1) : String.valueOf(next++));
        }
        // Sorted as strings, so "10" comes before "2"; both sides are sorted the same way, so
        // equality still holds.
        Collections.sort(out);
        return out;
    }

    private static byte[] resource(String path) {
        // try-with-resources accepts a null resource and skips close, so a missing file reaches
        // the null return below.
        try (InputStream in = SiegeCrewTests.class.getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            // A read failure is treated like a missing file.
            return null;
        }
    }

    private static JsonObject json(String path) {
        // Decoded as UTF-8; getAsJsonObject throws if the top level is not a JSON object.
        byte[] b = resource(path);
        return b == null ? null : JsonParser.parseReader(
                        new InputStreamReader(new ByteArrayInputStream(b), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /** Width and height out of a PNG's IHDR, or null: it is neither a PNG nor whole. */
    private static int[] png(String path) {
        byte[] b = resource(path);
        // 33 bytes is the least for a PNG with a header: the 8-byte signature plus the IHDR chunk
        // of 4 length, 4 type, 13 data and 4 CRC bytes. Only bytes 1 to 3 of the signature are
        // compared.
        if (b == null || b.length < 33 || b[1] != 'P' || b[2] != 'N' || b[3] != 'G') {
            return null;
        }
        // The first chunk's type sits at offset 12, after the 8-byte signature and the 4-byte
        // chunk length.
        String ihdr = new String(b, 12, 4, StandardCharsets.US_ASCII);
        // The last chunk is IEND with no data, 12 bytes long, so its type starts 8 bytes before
        // the end.
        String iend = new String(b, b.length - 8, 4, StandardCharsets.US_ASCII);
        if (!ihdr.equals("IHDR") || !iend.equals("IEND")) {
            return null; // no IHDR up front or no IEND at the end
        }
        // Width is bytes 16 to 19 and height bytes 20 to 23, both big-endian. The & 0xff stops
        // sign extension, so bytes 00 00 00 80 give 128 rather than a negative value.
        return new int[]{
                (b[16] & 0xff) << 24 | (b[17] & 0xff) << 16 | (b[18] & 0xff) << 8 | (b[19] & 0xff),
                (b[20] & 0xff) << 24 | (b[21] & 0xff) << 16 | (b[22] & 0xff) << 8 | (b[23] & 0xff)};
    }
}
