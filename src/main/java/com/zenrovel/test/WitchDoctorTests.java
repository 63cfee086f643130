/*
 * Game tests for the witch doctor zombie, each run in the "arena" structure after a shared setup
 * that turns the feature on and removes wolves. The live tests place a doctor and zombies with
 * small spawn helpers, kill zombies through one helper so every death comes from the player, then
 * wait tick by tick on the static counters that the doctor, the fallen bodies, the mower and holy
 * water keep. The wave, raid and biome checks are different: they call the composers directly with
 * fixed seeds and finish in the same tick. Failure messages build on body(), which prints a
 * zombie's alive, lying, health, raised and pose state.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.WitchDoctorZombie;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.horde.Fallen;
import com.zenrovel.hunter.HolyWater;
import com.zenrovel.hunter.Lawnmower;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the witch doctor: his potion throws, raising fallen zombies,
 * what stops a body, his place in waves and raids, his egg and his loot.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class WitchDoctorTests {

    /**
     * Template name for every test here; each test body is set up inside it and positions are
     * relative to it.
     */
    private static final String ARENA = "arena";

    /** The common test setup, with the witch doctor on and no wolves. */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        SZConfig.test199Off = false;
        SZConfig.testWolvesPerPlayer = 0;
    }

    /** A witch doctor with a helmet and a splash potion in hand;
     *  {@code walk} spawns him free to move instead of standing. */
    private static WitchDoctorZombie doctor(GameTestHelper h, int x, int z, boolean walk) {
        // With walk set he is spawned at the block centre two up so he can move towards targets;
        // otherwise the standing helper places him so he stays where he is put.
        WitchDoctorZombie d = walk
                ? h.m_177173_(ModEntities.WITCH_DOCTOR.get(), new Vec3(x + 0.5, 2, z + 0.5))
                : FortTestKit.standing(h, ModEntities.WITCH_DOCTOR.get(), x, z);
        // The helmet and the potion are set after spawning, so either spawn path ends with the
        // same gear; the egg test later expects this same potion in an egg-hatched doctor's hand.
        d.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        d.m_8061_(EquipmentSlot.MAINHAND,
                PotionUtils.m_43549_(new ItemStack(Items.f_42736_), Potions.f_43582_));
        return d;
    }

    /** A still zombie at full health, holding a sword it always drops. */
    private static Zombie victim(GameTestHelper h, int x, int z) {
        Zombie z1 = FortTestKit.still(h, EntityType.f_20501_, x, z, 20f);
        z1.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42425_));
        // A drop chance of 2 is above any random roll in the 0 to 1 range, so every real death
        // leaves exactly one sword for swordsNear to count.
        z1.m_21409_(EquipmentSlot.MAINHAND, 2f);
        return z1;
    }

    /** Kill the mob outright with the player's attack. */
    private static void kill(GameTestHelper h, LivingEntity e, Player player) {
        // The cooldown counter is zeroed before the blow, as it is before the holy-water check, so
        // a recent hit cannot absorb this one.
        e.f_19802_ = 0;
        // The damage source is a player attack, so the death counts as the player's kill; 1000
        // damage goes far past the 20 health of the victims.
        e.m_6469_(h.m_177100_().m_269111_().m_269075_(player), 1000f);
    }

    /** Swords a kill left on the ground nearby. */
    private static int swordsNear(GameTestHelper h, Vec3 at) {
        // Looks 1.5 blocks around the given point, so a count of 0 while a body lies and 1 once it
        // dies shows when its loot was released.
        return FortTestKit.itemsNear(h, at, 1.5, Items.f_42425_);
    }

    /** One body's state, for the failure line. */
    private static String body(Zombie z) {
        // Only reads state, so it can be called in any failure message without changing what the
        // test checks.
        return "alive " + z.m_6084_() + ", lying " + Fallen.lying(z)
                + ", health " + z.m_21223_() + ", raised " + Fallen.raised(z)
                + ", pose " + z.m_20089_();
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_doc_heal", m_177042_ = 260)
    public static void harmingHealsHisZombies(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            WitchDoctorZombie doc = doctor(h, 3, 8, false);
            Zombie patient = FortTestKit.still(h, EntityType.f_20501_, 9, 8, 20f);

            // Game time at placement; the first wait measures 60 ticks from here, the "3 s" in its
            // message.
            long start = h.m_177100_().m_46467_();
            // A one-slot array, because the lambdas below can only capture effectively final
            // locals yet must record the tick of the hurt.
            long[] hurtAt = new long[1];
            // Each wait step below is retried every tick until its assertion passes; the
            // parenthesised messages are only the retry reasons, and an explicit
            // GameTestAssertException turns a late result into a failure with details.
            h.m_177425_()
                    // A zombie at full health gets nothing thrown.
                    .m_177552_(() -> h.m_246336_(
                            h.m_177100_().m_46467_() - start >= 60, "(a full zombie for 3 s)"))
                    .m_177562_(() -> {
                        // Checked only after 60 ticks, so a doctor that healed a full zombie would
                        // show here as a throw counted or as health changed from 20.
                        h.m_246336_(WitchDoctorZombie.testHeals == 0
                                        && patient.m_21223_() == 20f,
                                "He threw at a zombie at full health: "
                                        + WitchDoctorZombie.testHeals);
                        // Dropping the patient to 10 of 20 gives him a hurt zombie to heal; the
                        // time is stored so the next step can allow 100 ticks from this point.
                        patient.m_21153_(10f);
                        hurtAt[0] = h.m_177100_().m_46467_();
                    })
                    .m_177552_(() -> {
                        long after = h.m_177100_().m_46467_() - hurtAt[0];
                        // For example, hurt at tick 500 and still at 10 health at tick 601 fails
                        // here with the throw count and the doctor's position.
                        if (after > 100) throw new GameTestAssertException(
                                "Not healed within 100 ticks: health " + patient.m_21223_()
                                        + ", throws " + WitchDoctorZombie.testHeals
                                        + ", doctor at " + HordeTestKit.at(h, doc));
                        // Any rise above 10 is taken as the heal arriving; the final step then
                        // requires at least one counted heal and no throw at a player.
                        h.m_246336_(patient.m_21223_() > 10f, "(waiting for the potion)");
                    })
                    .m_177562_(() -> h.m_246336_(
                            WitchDoctorZombie.testHeals >= 1
                                    && WitchDoctorZombie.testPlayerThrows == 0,
                            "Throws: heals " + WitchDoctorZombie.testHeals
                                    + ", at players " + WitchDoctorZombie.testPlayerThrows))
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_doc_player", m_177042_ = 260)
    public static void harmingHurtsPlayers(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            WitchDoctorZombie doc = doctor(h, 3, 8, false);
            ServerPlayer player = ZenroVelTests.vulnerablePlayer(h, 11, 8);
            // The player's maximum health, so any lower value after a throw counts as a hit.
            float full = player.m_21233_();

            long start = h.m_177100_().m_46467_();
            h.m_177425_()
                    .m_177552_(() -> {
                        // The doctor stands at x 3 and the player at x 11, 8 blocks apart; 120
                        // ticks from the start is the limit for the hit.
                        long after = h.m_177100_().m_46467_() - start;
                        if (after > 120) throw new GameTestAssertException(
                                "The player 8 off was not hurt within 120 ticks: throws "
                                        + WitchDoctorZombie.testPlayerThrows
                                        + ", doctor at " + HordeTestKit.at(h, doc));
                        h.m_246336_(player.m_21223_() < full, "(waiting for the potion)");
                    })
                    .m_177562_(() -> {
                        // A distance over 6 confirms the potion was thrown from range and did not
                        // reach the player by the doctor walking up to him.
                        h.m_246336_(WitchDoctorZombie.testPlayerThrows >= 1
                                        && doc.m_20270_(player) > 6,
                                "Throws at players " + WitchDoctorZombie.testPlayerThrows
                                        + ", distance " + doc.m_20270_(player));
                        // The player is taken out of the test once the checks are done.
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_doc_raise", m_177042_ = 400)
    public static void raisesThreeThenRests(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();

            // The later waits and counts rely on these defaults: three raises, a five-second body
            // time, a thirty-second rest and a twelve-block range.
            h.m_246336_(SZConfig.WITCH_DOCTOR_RAISE_MAX.getDefault() == 3
                            && SZConfig.WITCH_DOCTOR_BODY_SECONDS.getDefault() == 5
                            && SZConfig.WITCH_DOCTOR_REST_SECONDS.getDefault() == 30
                            && SZConfig.WITCH_DOCTOR_RAISE_RANGE.getDefault() == 12,
                    "The [witchDoctor] raise defaults");

            // This doctor can walk, because the bodies lie about five blocks away and may have to
            // be reached within the raise range.
            WitchDoctorZombie doc = doctor(h, 2, 8, true);
            Player killer = h.m_177368_();
            // Four zombies killed by the player lie down as bodies, loot and experience held back.
            List<Zombie> four = List.of(
                    victim(h, 7, 7), victim(h, 8, 7), victim(h, 7, 8), victim(h, 8, 8));
            // All four are killed in the same tick, so they share one body deadline measured from
            // killed below.
            for (Zombie z : four) kill(h, z, killer);
            for (Zombie z : four) {
                // A body is held at 1 health in the sleeping pose, is still alive, and has not
                // dropped its sword.
                h.m_246336_(Fallen.lying(z) && z.m_21223_() == 1f && z.m_21525_()
                                && z.m_20089_() == Pose.SLEEPING,
                        "Not a body: " + body(z));
                h.m_246336_(swordsNear(h, z.m_20182_()) == 0, "A body dropped its loot");
            }
            // The count of 4 shows each kill was laid down once; an empty arena search shows no
            // experience orbs came from the four kills.
            h.m_246336_(Fallen.testLaid == 4
                            && level.m_45976_(ExperienceOrb.class,
                                    FortTestKit.arena(h)).isEmpty(),
                    "Laid " + Fallen.testLaid + ", or experience dropped");

            // Three rise, the fourth waits; then he rests with his charges spent.
            long killed = level.m_46467_();
            // Holds the one zombie not raised, written from inside a lambda in the same way as
            // hurtAt above.
            Zombie[] left = new Zombie[1];
            h.m_177425_()
                    .m_177552_(() -> {
                        // Raising must reach 3 within 140 ticks of the kills; the failure lists
                        // the doctor's position and every body.
                        long after = level.m_46467_() - killed;
                        if (after > 140) {
                            throw new GameTestAssertException(
                                    "Raised " + Fallen.testRaised + " within 140"
                                            + " ticks; doctor at " + HordeTestKit.at(h, doc)
                                            + ", " + four.stream().map(WitchDoctorTests::body).toList());
                        }
                        // Waits for exactly 3, the raise maximum, so a fourth raise would keep
                        // this step from passing until it timed out.
                        h.m_246336_(Fallen.testRaised == 3, "(waiting for the raise)");
                    })
                    .m_177562_(() -> {
                        // Counts the raised ones among the four and checks each: alive, standing
                        // and at least 10 health, with 0.01 of slack for float rounding.
                        int up = 0;
                        for (Zombie z : four) {
                            if (Fallen.raised(z)) {
                                up++;
                                h.m_246336_(z.m_6084_() && !Fallen.lying(z)
                                                && z.m_21223_() >= Fallen.raisedHealth(z) - 0.01f
                                                && Fallen.raisedHealth(z) == 10f
                                                && z.m_20089_() == Pose.STANDING
                                                && z.m_21525_(),
                                        "A raised one: " + body(z));
                            } else {
                                // The one zombie not raised is kept for the timing checks on its
                                // body deadline that follow.
                                left[0] = z;
                            }
                        }
                        // Requires three up and the fourth still lying as a body at the moment the
                        // third rose.
                        h.m_246336_(up == 3 && left[0] != null && Fallen.lying(left[0]),
                                "Raised " + up + ", the fourth "
                                        + (left[0] == null ? "none" : body(left[0])));
                        // With his charges equal to the raise maximum he has used all three and
                        // must be resting.
                        h.m_246336_(doc.resting()
                                        && doc.charges() == SZConfig.witchDoctorRaiseMax(),
                                "He does not rest: charges " + doc.charges());

                        // While he rests, a fifth killed zombie does not lie down.
                        Zombie fifth = victim(h, 4, 11);
                        kill(h, fifth, killer);
                        // While he rests a new kill dies normally: it is dead, not lying, and the
                        // laid count stays at 4.
                        h.m_246336_(!Fallen.lying(fifth) && fifth.m_21224_()
                                        && Fallen.testLaid == 4,
                                "The fifth: " + body(fifth));
                    })
                    // When its body time runs out, the fourth dies with its loot and experience.
                    .m_177552_(() -> {
                        long after = level.m_46467_() - killed;
                        // While the fourth is still alive it may lie for at most the body time
                        // plus 5 ticks of slack, and must not yet have dropped its sword.
                        if (left[0].m_6084_()) {
                            h.m_246336_(after < SZConfig.witchDoctorBodyTicks() + 5,
                                    "The fourth still lies after " + after);
                            h.m_246336_(swordsNear(h, left[0].m_20182_()) == 0,
                                    "The fourth dropped its loot while lying");
                        }
                        h.m_246336_(!left[0].m_6084_(), "(the fourth waits)");
                    })
                    .m_177562_(() -> {
                        long after = level.m_46467_() - killed;
                        // The death must not come before the body time, with 1 tick of slack;
                        // together with the check above this gives a window from bodyTicks minus 1
                        // up to bodyTicks plus 5.
                        h.m_246336_(after >= SZConfig.witchDoctorBodyTicks() - 1,
                                "The fourth died after " + after);
                        // It dies without rising and releases the sword it held back, so exactly
                        // one sword lies at its position.
                        h.m_246336_(!Fallen.raised(left[0])
                                        && swordsNear(h, left[0].m_20182_()) == 1,
                                "The fourth's loot: " + swordsNear(h, left[0].m_20182_()));
                        // Experience within 2 blocks of its block shows the late death was still
                        // credited to the player's kill.
                        h.m_246336_(!level.m_45976_(ExperienceOrb.class,
                                        new AABB(left[0].m_20183_()).m_82400_(2)).isEmpty(),
                                "No experience from the fourth: the kill was not the player's");
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_doc_stop", m_177042_ = 400)
    public static void fireAndHolyWaterStopIt(GameTestHelper h) {
        setup(h);
        // The body time is set to 1000 ticks, well past this test's 400-tick limit, so the bodies
        // below are ended by holy water, fire or his death and not by their own deadline.
        SZConfig.testBodyTicks = 1000;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A still doctor with 24 health, placed away from the bodies so that only his death,
            // not his raising, affects them here.
            WitchDoctorZombie doc = FortTestKit.still(
                    h, ModEntities.WITCH_DOCTOR.get(), 2, 13, 24f);
            Player killer = h.m_177368_();

            Zombie burnt = victim(h, 5, 3);
            Zombie holy = victim(h, 5, 8);
            Zombie a = victim(h, 11, 12);
            Zombie b = victim(h, 12, 13);
            for (Zombie z : List.of(burnt, holy, a, b)) {
                kill(h, z, killer);
                h.m_246336_(Fallen.lying(z), "Not a body: " + body(z));
            }

            // A body takes no further blows, but holy water ends it, and only it.
            holy.f_19802_ = 0;
            // The hurt call returns false for a body: the 5-damage player blow is refused and it
            // stays lying at 1 health.
            h.m_246336_(!holy.m_6469_(level.m_269111_().m_269075_(killer), 5f)
                            && Fallen.lying(holy) && holy.m_21223_() == 1f,
                    "A body took a blow: " + body(holy));
            // Splashed at the body's own position; the check below requires it to end this body,
            // counted as purified, with its sword dropped.
            HolyWater.splash(level, holy.m_20182_(), null, killer);
            h.m_246336_(holy.m_21224_() && !Fallen.raised(holy)
                            && swordsNear(h, holy.m_20182_()) == 1
                            && Fallen.testPurified == 1,
                    "Holy water: " + body(holy) + ", swords " + swordsNear(h, holy.m_20182_()));
            // The other three bodies lie 5 or more blocks away and must still be lying after the
            // splash.
            h.m_246336_(Fallen.lying(burnt) && Fallen.lying(a) && Fallen.lying(b),
                    "Holy water reached another body");

            // Fire ends a burning body within 30 ticks.
            burnt.m_20254_(4);
            // Fire is set for 4 seconds here; the body must be dead within 30 ticks of this time.
            long lit = level.m_46467_();
            h.m_177425_()
                    .m_177552_(() -> {
                        // Checked before the death test, so a body still lying after 30 ticks
                        // fails here instead of being retried.
                        h.m_246336_(level.m_46467_() - lit <= 30,
                                "The burning body still lies: " + body(burnt));
                        h.m_246336_(burnt.m_21224_(), "(burning)");
                    })
                    .m_177562_(() -> {
                        // A purified count of 2 includes the holy-water body; fire must also
                        // release the sword and keep the body from rising.
                        h.m_246336_(!Fallen.raised(burnt) && Fallen.testPurified == 2
                                        && swordsNear(h, burnt.m_20182_()) == 1,
                                "Fire: purified " + Fallen.testPurified
                                        + ", swords " + swordsNear(h, burnt.m_20182_()));
                        h.m_246336_(Fallen.lying(a) && Fallen.lying(b),
                                "Before his death: " + body(a) + "; " + body(b));
                        // His death ends the bodies that still lie.
                        kill(h, doc, killer);
                        // Killing the doctor ends the two bodies still lying, a and b, and neither
                        // rises.
                        h.m_246336_(doc.m_21224_() && a.m_21224_()
                                        && b.m_21224_() && !Fallen.raised(a)
                                        && !Fallen.raised(b),
                                "His death: " + body(a) + "; " + body(b));
                        // A new doctor can raise at once.
                        WitchDoctorZombie second = FortTestKit.still(
                                h, ModEntities.WITCH_DOCTOR.get(), 3, 5, 24f);
                        // The second doctor's canRaise is asked at the current tick, just after
                        // the first died.
                        h.m_246336_(second.canRaise(level.m_46467_()),
                                "The second cannot raise");

                        // A zombie killed by the mower does not lie down.
                        Zombie mowed = victim(h, 6, 1);
                        // The mower starts one block from the arena's west edge and runs east
                        // towards the victim at x 6.
                        Lawnmower mower = FortTestKit.mower(
                                h, 1, 2, 1, Direction.EAST, null);
                        mower.start();
                        // The laid count before the mower runs; it must be unchanged once the
                        // mowed zombie is dead.
                        int laid = Fallen.testLaid;
                        h.m_177425_()
                                .m_177552_(() -> {
                                    // Each retry also checks that the mowed zombie never lies as a
                                    // body while the mower comes.
                                    h.m_246336_(!Fallen.lying(mowed),
                                            "The mowed zombie lies as a body");
                                    h.m_246336_(!mowed.m_6084_(), "(the mower comes)");
                                })
                                .m_177562_(() -> h.m_246336_(
                                        Fallen.testLaid == laid
                                                && Lawnmower.testKills >= 1
                                                && second.m_6084_(),
                                        "Laid " + Fallen.testLaid + ", mowed "
                                                + Lawnmower.testKills))
                                .m_177543_();
                    });
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_doc_spawn", m_177042_ = 100)
    public static void doctorInWavesAndRaids(GameTestHelper h) {
        setup(h);
        // The config defaults are read through casts before comparing: the feature is on by
        // default, the doctor appears from wave 3 and raid stage 3, and has 24 health.
        h.m_246336_((boolean) SZConfig.WITCH_DOCTOR_ENABLED.getDefault()
                        && (int) SZConfig.WITCH_DOCTOR_FIRST_WAVE.getDefault() == 3
                        && (int) SZConfig.WITCH_DOCTOR_RAID_STAGE.getDefault() == 3
                        && (double) SZConfig.WITCH_DOCTOR_HEALTH.getDefault() == 24,
                "The [witchDoctor] defaults");

        // Waves: one doctor from wave 3 on, none earlier; with the feature off
        // the waves are the same size and differ only in his place.
        SZConfig.testArchersInWaves = true;
        SZConfig.testNewspaperInWaves = true;
        // Ten seeds times six moon and wave pairs; for example moon 1 wave 2 must give no doctor
        // and moon 3 wave 5 exactly one.
        for (long seed = 1; seed <= 10; seed++) {
            for (int[] mw : new int[][]{{1, 2}, {1, 3}, {2, 2}, {2, 3}, {3, 5}, {6, 6}}) {
                int moon = mw[0];
                int wave = mw[1];

                // Both lists are composed from a random source with the same seed, so with the
                // feature on or off they match index by index and can be compared spawn by spawn.
                List<BloodMoonWaves.Spawn> on = BloodMoonWaves.compose(
                        moon, wave, RandomSource.m_216335_(seed), 1);
                // The flag is set only around the second compose and cleared straight after, so
                // the next pair starts with the feature on.
                SZConfig.test199Off = true;
                List<BloodMoonWaves.Spawn> off = BloodMoonWaves.compose(
                        moon, wave, RandomSource.m_216335_(seed), 1);
                SZConfig.test199Off = false;

                long doctors = on.stream().filter(BloodMoonWaves.Spawn::doctor).count();
                // A wave from 3 up must hold exactly one doctor, and an earlier one none, whatever
                // the moon or the seed.
                h.m_246336_(doctors == (wave >= 3 ? 1 : 0),
                        "Moon " + moon + " wave " + wave + " seed " + seed
                                + ": " + doctors + " doctors");
                h.m_246336_(off.stream().noneMatch(BloodMoonWaves.Spawn::doctor)
                                && on.size() == off.size(),
                        "test199Off: " + off);
                // Where he came in, the spawn he replaced had a role, no warrior
                // and no carrier; every other spawn is unchanged.
                for (int i = 0; i < on.size(); i++) {
                    // At the doctor's index the spawn in the feature-off list is the one he
                    // replaced, so it must have a role, no warrior and no carrier, and his own
                    // spawn must not be special.
                    if (on.get(i).doctor()) {
                        h.m_246336_(off.get(i).role() != null && off.get(i).warrior() == null
                                        && !off.get(i).carrier() && !on.get(i).special(),
                                "He came in the place of " + off.get(i));
                    } else {
                        // Every other index must be equal in both lists, so adding him changed
                        // nothing else in the wave.
                        h.m_246336_(on.get(i).equals(off.get(i)),
                                "Moon " + moon + " wave " + wave + ": " + on.get(i) + " instead of " + off.get(i));
                    }
                }
                // Fitting the wave into a tight room keeps him.
                if (wave >= 3) {
                    // Fitting the wave into a smaller room may drop spawns, but the doctor must
                    // remain among them.
                    List<BloodMoonWaves.Spawn> cut = BloodMoonWaves.fit(on, 5, 60);
                    h.m_246336_(cut.stream().anyMatch(BloodMoonWaves.Spawn::doctor),
                            "A tight room cut him: " + cut);
                }
            }
        }

        // Raids: one doctor from stage 3 on, in a fighter's place; none in a
        // probe, none with the feature off.
        RaidSettings s = RaidSettings.DEFAULTS;
        // Ten plain zombie candidates, with no doctor of their own, for the raid checks.
        List<RaidPlanner.Candidate> plains = new ArrayList<>(
                RaidTestKit.virtual("minecraft:zombie#normal", 10));
        // Stages 1 to 4 with the same candidates: 6 picks each time, no doctor at stages 1 and 2,
        // one at stages 3 and 4.
        for (int stage = 1; stage <= 4; stage++) {
            List<RaidPlanner.Pick> picks = RaidPlanner.compose(
                    plains, 6, 0, false, true, true, 1, stage, false, s);
            // Doctor picks are matched by their kind string, so a pick only re-kinded to a doctor
            // is not counted here.
            long doctors = picks.stream().filter(
                    p -> "zenrovel:witch_doctor#-".equals(p.kind())).count();
            // The doctor's pick must be a fighter taken from a plain zombie candidate.
            h.m_246336_(picks.size() == 6 && doctors == (stage >= 3 ? 1 : 0),
                    "Stage " + stage + ": " + picks);
            picks.stream().filter(p -> "zenrovel:witch_doctor#-".equals(p.kind()))
                    .forEach(p -> h.m_246336_(p.role() == RaidRole.FIGHTER
                                    && "minecraft:zombie#normal".equals(p.who().kind()),
                            "His pick: " + p));
            // Exactly one pick still becomes a brute or a sapper.
            h.m_246336_(picks.stream().filter(p -> "zenrovel:brute#-".equals(p.becomes())
                                    || "zenrovel:sapper#-".equals(p.becomes())).count() == 1,
                    "Stage " + stage + ": the heavy's re-kind changed: " + picks);
        }
        // The probe composition, asked for 3 picks at stage 3, must not include him.
        List<RaidPlanner.Pick> probe = RaidPlanner.compose(
                plains, 3, 0, true, false, false, 1, 3, false, s);
        h.m_246336_(probe.stream().noneMatch(p -> "zenrovel:witch_doctor#-".equals(p.kind())),
                "A probe took him: " + probe);
        // With the feature off even a stage 3 party has no doctor; the flag is cleared again right
        // after.
        SZConfig.test199Off = true;
        h.m_246336_(RaidPlanner.compose(plains, 6, 0, false, true, true, 1, 3, false, s)
                        .stream().noneMatch(p -> "zenrovel:witch_doctor#-".equals(p.kind())),
                "test199Off: a party took him");
        SZConfig.test199Off = false;
        // A nest with its own doctor sends him and makes no other.
        List<RaidPlanner.Candidate> own = new ArrayList<>(plains);
        // A doctor candidate added to the ten plain zombies stands for a nest that has its own
        // doctor.
        own.add(RaidPlanner.Candidate.virtual("zenrovel:witch_doctor#-"));
        List<RaidPlanner.Pick> mine = RaidPlanner.compose(own, 6, 0, false, true, true, 1, 3, false, s);
        // Exactly one pick is a doctor and no pick becomes one, so the nest's own doctor is sent
        // instead of a made one.
        h.m_246336_(mine.stream().filter(p -> RaidPlanner.Kind.of(p.kind()).is("witch_doctor")).count() == 1
                        && mine.stream().noneMatch(p -> "zenrovel:witch_doctor#-".equals(p.becomes())),
                "The nest's own: " + mine);

        // No biome spawns him naturally.
        Registry<Biome> biomes = h.m_177100_()
                .m_9598_().m_175515_(Registries.f_256952_);
        // Each biome's natural monster spawn list is checked for the doctor's entity type; a hit
        // names the biome.
        for (var biome : biomes) {
            h.m_246336_(biome.m_47518_().m_151798_(MobCategory.MONSTER).m_146338_().stream()
                            .noneMatch(e -> e.f_48404_ == ModEntities.WITCH_DOCTOR.get()),
                    "A biome spawns him: " + biomes.m_7981_(biome));
        }
        // All checks above run within this tick, so the test passes straight away.
        h.m_177412_();
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_doc_egg", m_177042_ = 200)
    public static void doctorLootAndEgg(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Player user = h.m_177368_();

            // The egg.
            BlockPos floor = h.m_177449_(new BlockPos(4, 1, 4));
            // A click on the top face of the floor block's centre, as a player would use the egg
            // on the ground.
            BlockHitResult hit = new BlockHitResult(
                    Vec3.m_82512_(floor).m_82520_(0, 0.5, 0), Direction.UP, floor, false);
            ModItems.WITCH_DOCTOR_SPAWN_EGG.get()
                    .m_6225_(new UseOnContext(user, InteractionHand.MAIN_HAND, hit));
            // Searches the block above the floor, grown by 0.9, for doctors hatched there; exactly
            // one must be found.
            List<WitchDoctorZombie> hatched = level.m_45976_(
                    WitchDoctorZombie.class, new AABB(floor.m_7494_()).m_82400_(0.9));
            h.m_246336_(hatched.size() == 1, "The egg made " + hatched.size());
            WitchDoctorZombie egg = hatched.get(0);
            // An egg-hatched doctor has the configured health, is at full health, and holds the
            // same splash potion as the doctor() helper gives.
            h.m_246336_(egg.m_21233_() == (float) SZConfig.witchDoctorHealth()
                            && egg.m_21223_() == egg.m_21233_()
                            && PotionUtils.m_43579_(egg.m_21205_()) == Potions.f_43582_
                            && egg.m_21205_().m_150930_(Items.f_42736_),
                    "The egg's Знахарь: health " + egg.m_21223_() + "/" + egg.m_21233_()
                            + ", hand " + egg.m_21205_());

            // His loot: only two kinds of item, at most two of each, both common over 200 rolls.
            egg.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            // The loot table is looked up from the doctor's own table id, after a helmet is added
            // to his gear.
            LootTable table = level.m_7654_().m_278653_().m_278676_(egg.m_5743_());
            Map<Item, Integer> seen = new HashMap<>();
            // Each roll gets the doctor as the entity, his position as the origin and a generic
            // damage source.
            for (int i = 0; i < 200; i++) {
                LootParams params = new LootParams.Builder(level)
                        .m_287286_(LootContextParams.f_81455_, egg)
                        .m_287286_(LootContextParams.f_81460_, egg.m_20182_())
                        .m_287286_(LootContextParams.f_81457_,
                                level.m_269111_().m_269264_())
                        .m_287235_(LootContextParamSets.f_81415_);
                Map<Item, Integer> roll = new HashMap<>();
                // Stacks of the same item in one roll are summed, so the limit of 2 applies to the
                // item's total in that roll.
                for (ItemStack st : table.m_287195_(params)) {
                    // Empty stacks are skipped so they are not counted as an item kind.
                    if (st.m_41619_()) continue;
                    roll.merge(st.m_41720_(), st.m_41613_(), Integer::sum);
                }
                for (var e : roll.entrySet()) {
                    // Each roll may contain only the two allowed items, each at most 2 in total.
                    h.m_246336_((e.getKey() == Items.f_42583_ || e.getKey() == Items.f_42590_)
                            && e.getValue() <= 2, "His loot: " + roll);
                    // seen counts rolls in which an item appeared, not how many: a roll with two
                    // of an item adds 1.
                    seen.merge(e.getKey(), 1, Integer::sum);
                }
            }
            // Each allowed item must appear in more than 20 of the 200 rolls, more than one roll
            // in ten.
            h.m_246336_(seen.getOrDefault(Items.f_42583_, 0) > 20
                            && seen.getOrDefault(Items.f_42590_, 0) > 20,
                    "His loot over 200: " + seen);

            // A zombie raised once does not lie down again.
            Zombie once = victim(h, 7, 4);
            // The raised flag is set by hand before the kill, so this zombie counts as raised once
            // already.
            once.getPersistentData().m_128379_("SzRaised", true);
            kill(h, once, user);
            h.m_246336_(once.m_21224_() && !Fallen.lying(once),
                    "A raised one lay down again: " + body(once));

            // The rules: who may lie down.
            DamageSource blow = level.m_269111_().m_269075_(user);
            // Some entity types are never laid down; one other type may be, and a plain zombie is
            // refused under two sources that are not a player's attack.
            h.m_246336_(!Fallen.raisable(ModEntities.MUTANT.get().m_20615_(level), blow)
                            && !Fallen.raisable(ModEntities.WITCH_DOCTOR.get().m_20615_(level), blow)
                            && !Fallen.raisable(EntityType.f_20524_.m_20615_(level), blow)
                            && Fallen.raisable(EntityType.f_20458_.m_20615_(level), blow)
                            && !Fallen.raisable(EntityType.f_20501_.m_20615_(level),
                                    level.m_269111_().m_269549_())
                            && !Fallen.raisable(EntityType.f_20501_.m_20615_(level),
                                    level.m_269111_().m_287172_()),
                    "Who may lie down");

            // Saved bodies keep their deadline: after loading, one whose time
            // has passed dies at once, the other lies until its time and then dies.
            long now = level.m_46467_();
            Zombie late = victim(h, 10, 10);
            Zombie early = victim(h, 12, 10);
            for (Zombie z : List.of(late, early)) {
                // The late body's deadline is one tick before now, the early one's 40 ticks after
                // now.
                z.getPersistentData().m_128356_("SzFallen",
                        z == late ? now - 1 : now + 40);
                z.getPersistentData().m_128362_("SzFallenBy", UUID.randomUUID());
                z.getPersistentData().m_128362_("SzFallenKiller", user.m_20148_());
                z.m_21153_(1f);
                // Saving after the keys and the 1 health are set puts them all into the saved
                // data, which is all the reloaded copy starts from.
                CompoundTag data = z.m_20240_(new CompoundTag());
                // The original is removed so only the reloaded copy remains with these keys.
                z.m_146870_();
                // Re-inject them as though freshly chunk-loaded.
                data.m_128359_("id", "minecraft:zombie");
                // A fresh UUID keeps the copy from clashing with the removed original's id in the
                // level.
                data.m_128362_("UUID", UUID.randomUUID());
                // The entity is rebuilt from the saved data and added back to the level; its
                // fallen keys come only from that data.
                level.m_7967_(EntityType.m_20645_(
                        data, level, loaded -> loaded));
            }
            // Only living zombies that carry the deadline key are collected, which is the two
            // copies.
            List<Zombie> loaded = level.m_6443_(Zombie.class, FortTestKit.arena(h),
                    z -> z.getPersistentData().m_128441_("SzFallen") && z.m_6084_());
            h.m_246336_(loaded.size() == 2 && loaded.stream().allMatch(Zombie::m_21525_),
                    "The loaded bodies: " + loaded.size());
            // The two are told apart by their deadline: the late one's is below now, the early
            // one's above.
            Zombie lateBody = loaded.stream().filter(
                    z -> z.getPersistentData().m_128454_("SzFallen") < now).findFirst().orElseThrow();
            Zombie earlyBody = loaded.stream().filter(
                    z -> z.getPersistentData().m_128454_("SzFallen") > now).findFirst().orElseThrow();
            // By the first check the late body, whose deadline had already passed, must be dead,
            // while the early one still lies in the sleeping pose.
            h.m_177306_(3, () -> h.m_246336_(lateBody.m_21224_()
                            && Fallen.lying(earlyBody) && earlyBody.m_20089_() == Pose.SLEEPING,
                    "After 3 ticks: late " + body(lateBody) + "; early " + body(earlyBody)));
            // The early body must still be lying at the second check, before its 40-tick deadline.
            h.m_177306_(30, () -> h.m_246336_(Fallen.lying(earlyBody),
                    "The early one died before its time: " + body(earlyBody)));
            // By the third check the early body's deadline has passed, so it must be dead without
            // having risen; the test passes here.
            h.m_177306_(50, () -> {
                h.m_246336_(earlyBody.m_21224_() && !Fallen.raised(earlyBody),
                        "The early one after its time: " + body(earlyBody));
                h.m_177412_();
            });
        });
    }
}
