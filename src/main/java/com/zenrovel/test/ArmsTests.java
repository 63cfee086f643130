/*
 * Game tests for the man-at-arms and crossbowman mercenary skills, and for the cleric villager who
 * heals hurt mercenaries after a fight. Each test calls setup, defers its body to
 * ZenroVelTests.whenLoaded and calls MastersTestKit.on197, then places an owner player,
 * mercenaries and foes. It then chains timed steps on the helper's sequence: waits that retry a
 * check with a failure message, one-off actions, and fixed tick delays. Results are read from
 * static counters on ArmsSkills, ClericCare and GuardMeleeGoal. Some checks compare a counter to a
 * fixed value, and others to a copy taken just before the action. Behaviour is switched through
 * SZConfig test fields. Values written inside the lambdas live in one-element arrays, because a
 * lambda cannot assign a captured local.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.ClericCare;
import com.zenrovel.defence.Defence;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.merc.ArmsSkills;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMerit;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.MercRules;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.goal.GuardMeleeGoal;
import com.zenrovel.registry.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Mercenary Skills: man-at-arms and crossbowman skills.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ArmsTests {

    /**
     * Template name shared by every test here; with template prefixing turned off on the class, it
     * is used without the class-name prefix.
     */
    private static final String ARENA = "arena";

    /**
     * Every test calls this first, before whenLoaded, so the shared preparation in ZenroVelTests
     * runs before any mercenary is placed.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /**
     * True only when the effect is present at exactly this amplifier, and false when it is absent.
     * Amplifiers count from zero, so 1 is the Regeneration II the cleric gives mercenaries and 0
     * is Regeneration I.
     */
    private static boolean regen(Mercenary m, int amplifier) {
        MobEffectInstance e = m.m_21124_(MobEffects.f_19605_);
        return e != null && e.m_19564_() == amplifier;
    }

    // --- The cleric ---

    /** Clears the cleric's mark and all effects, and hurts each one to half health. */
    private static void hurtAgain(Mercenary... mercs) {
        // Dropping the ClericAt mark is needed for a new round, since a visit leaves that mark on
        // each healed mercenary. Half health gives a max of 40 a health of 20, so each one again
        // counts as hurt.
        for (Mercenary m : mercs) {
            m.getPersistentData().m_128473_("ClericAt");
            m.m_21219_();
            m.m_21153_(m.m_21233_() / 2.0f);
        }
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_arms_cleric", m_177042_ = 3600)
    public static void clericVisitsEveryHurtMercenary(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 3000L);
            ServerLevel level = h.m_177100_();
            ClericCare.testMercsNear = 4.0;
            ServerPlayer player = MercTestKit.owner(h, 1, 1, 8, 8);
            // Hurting the player makes the expected heal count four: the three mercenaries plus
            // the owner.
            player.m_21153_(10.0f); // the player is hurt too
            Mercenary a = MastersTestKit.merc(h, player, MercKind.MAN_AT_ARMS, 6, 5, 14, 14, MercMode.STAND);
            Mercenary b = MastersTestKit.merc(h, player, MercKind.CROSSBOWMAN, 8, 5, 14, 2, MercMode.STAND);
            Mercenary c = MastersTestKit.merc(h, player, MercKind.MEDIC, 10, 5, 2, 14, MercMode.STAND);
            List<Mercenary> all = List.of(a, b, c);
            for (Mercenary m : all) {
                // Each one is set at a different spot in the arena, so the cleric has to walk to
                // each in turn.
                m.m_21557_(true); // no AI: they stay where they are
            }
            hurtAgain(a, b, c);
            Villager cleric = MercTestKit.walker(h, 3, 3, VillagerProfession.f_35589_, 2);
            // A fight at the base a while ago sends the cleric out
            Defence.noteBaseFight(level, a.m_20183_(), level.m_46467_() - 300L);

            // Minus one means not yet seen. On the first sighting, the slot holds the effect's
            // remaining duration if it is level II, and 0 otherwise. A wrong level therefore still
            // ends the wait and fails the later duration check with its number.
            int[] ticks = {-1, -1, -1};
            Skeleton[] foe = new Skeleton[1];
            // Waits until all three mercenaries and the player have some Regeneration; the message
            // reports the counters and the cleric's position for a timeout.
            h.m_177425_().m_177552_(() -> {
                // Note how long each one's Regeneration II lasts when first seen
                for (int i = 0; i < 3; i++) {
                    MobEffectInstance e = all.get(i).m_21124_(MobEffects.f_19605_);
                    if (ticks[i] < 0 && e != null) ticks[i] = e.m_19564_() == 1 ? e.m_19557_() : 0;
                }
                // All of them, the player included
                h.m_246336_(ticks[0] >= 0 && ticks[1] >= 0 && ticks[2] >= 0
                        && player.m_21023_(MobEffects.f_19605_),
                    "Healed: " + ticks[0] + "/" + ticks[1] + "/" + ticks[2] + ", the player "
                    + player.m_21023_(MobEffects.f_19605_) + "; visits " + ClericCare.visits
                    + ", healed " + ClericCare.healed + ", the cleric at " + cleric.m_20183_());
            }).m_177562_(() -> {
                // One visit healed four: three mercenaries and the player.
                h.m_246336_(ClericCare.visits == 1 && ClericCare.healed == 4,
                    "Visits " + ClericCare.visits + ", healed " + ClericCare.healed);
                for (int i = 0; i < 3; i++) {
                    // At least 250 ticks of level II, taken when each was first seen healed.
                    h.m_246336_(ticks[i] >= 250, "Mercenary " + i + ": Regeneration II for "
                        + ticks[i] + " ticks");
                    h.m_246336_(all.get(i).getPersistentData().m_128441_("ClericAt"),
                            "No mark on mercenary " + i);
                }
                // The player's heal is level I, while mercenaries get level II.
                h.m_246336_(player.m_21124_(MobEffects.f_19605_).m_19564_() == 0,
                        "The player's Regeneration is not I");
                // A second fight within the cooldown brings no second visit
                Defence.noteBaseFight(level, b.m_20183_(), level.m_46467_() - 300L);
            }).m_177546_(80, () -> {
                // Eighty ticks after the second fight was noted, the visit count must still be
                // one.
                h.m_246336_(ClericCare.visits == 1, "A second round within the cooldown: "
                        + ClericCare.visits);
                // Resets for the next round: cleric state, wounds and effects, and a fully healed
                // player who no longer needs a visit. The cleric is moved back to its start cell.
                Defence.clear();
                hurtAgain(a, b, c);
                player.m_21219_();
                player.m_21153_(player.m_21233_());
                BlockPos start = h.m_177449_(new BlockPos(3, 2, 3));
                cleric.m_6021_(start.m_123341_() + 0.5, start.m_123342_(), start.m_123343_() + 0.5);
                // A skeleton next to a
                foe[0] = h.m_177168_(EntityType.f_20524_, 14, 2, 12);
                foe[0].m_21557_(true);
                foe[0].m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
                foe[0].m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                Defence.noteBaseFight(level, a.m_20183_(), level.m_46467_() - 300L);
            }).m_177552_(() ->
                h.m_246336_(regen(b, 1) && regen(c, 1),
                    "The two away from the foe: " + regen(b, 1) + "/" + regen(c, 1)
                    + "; visits " + ClericCare.visits + ", the cleric at " + cleric.m_20183_())
            ).m_177562_(() -> {
                // The check expects the heal count to restart after Defence.clear(): two now (b
                // and c), and three once a is reached.
                h.m_246336_(!a.m_21023_(MobEffects.f_19605_) && ClericCare.healed == 2,
                    "The one by the foe was healed before the others: healed " + ClericCare.healed);
                // Removing the skeleton lets the cleric go on to a.
                foe[0].m_146870_();
            }).m_177552_(() ->
                h.m_246336_(regen(a, 1),
                    "The one by the foe after it went: the cleric at " + cleric.m_20183_())
            ).m_177562_(() -> {
                h.m_246336_(ClericCare.visits == 1 && ClericCare.healed == 3,
                    "Visits " + ClericCare.visits + ", healed " + ClericCare.healed);
                // With clericHealsAllMercs off, only the mercenary by the player is healed
                SZConfig.testDefenceOff.add("clericHealsAllMercs");
                Defence.clear();
                ClericCare.testMercsNear = 4.0;
                hurtAgain(a, b, c);
                MercTestKit.place(h, b, 3, 2, 1, MercMode.STAND);
                Defence.noteFight(player.m_20148_(), level.m_46467_() - 300L);
            }).m_177552_(() ->
                h.m_246336_(b.m_21023_(MobEffects.f_19605_),
                    "1.9.6: the mercenary by the player; visits " + ClericCare.visits
                    + ", the cleric at " + cleric.m_20183_())
            ).m_177546_(60, () -> {
                // Sixty ticks on, b has only level I, and a and c, away from the player, have
                // nothing, so exactly one was healed.
                h.m_246336_(regen(b, 0), "1.9.6's Regeneration is I");
                h.m_246336_(!a.m_21023_(MobEffects.f_19605_) && !c.m_21023_(MobEffects.f_19605_)
                        && ClericCare.healed == 1,
                    "1.9.6 healed the far ones too: healed " + ClericCare.healed);
            }).m_177543_();
        });
    }

    // --- Man-at-arms: toughness ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_arms_sturdy", m_177042_ = 200)
    public static void manAtArmsIsSturdier(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 14000L);
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 1, 1, 8, 8);
            // With merit thresholds of 1 and 2, one MercMerit.add step makes a veteran and a
            // second makes a hero.
            SZConfig.testVeteranMerit = 1;
            SZConfig.testHeroMerit = 2;

            Mercenary arms = MastersTestKit.merc(h, player, MercKind.MAN_AT_ARMS, 3, 5, 4, 9, MercMode.STAND);
            // Novice man-at-arms numbers: 40 health, 10 armour and 0.9 knockback resistance. Each
            // merit rank adds 10 health and 2 armour, giving 50/12 and then 60/14.
            h.m_246336_(arms.m_21233_() == 40.0f && arms.m_21223_() == 40.0f,
                "A novice: " + arms.m_21223_() + "/" + arms.m_21233_());
            h.m_246336_(arms.m_21133_(Attributes.f_22284_) == 10.0
                    && arms.m_21133_(Attributes.f_22278_) == 0.9,
                "A novice's armour " + arms.m_21133_(Attributes.f_22284_) + ", knockback "
                + arms.m_21133_(Attributes.f_22278_));
            // Merit raises health and armour
            MercMerit.add(arms, 1);
            h.m_246336_(arms.m_21233_() == 50.0f && arms.m_21133_(Attributes.f_22284_) == 12.0,
                "A veteran: " + arms.m_21233_() + ", armour " + arms.m_21133_(Attributes.f_22284_));
            MercMerit.add(arms, 1);
            h.m_246336_(arms.m_21233_() == 60.0f && arms.m_21133_(Attributes.f_22284_) == 14.0,
                "A hero: " + arms.m_21233_() + ", armour " + arms.m_21133_(Attributes.f_22284_));

            // One saved with the old numbers gets the new ones on load, keeping its health
            Mercenary old = MastersTestKit.merc(h, player, MercKind.MAN_AT_ARMS, 5, 5, 6, 9, MercMode.STAND);
            // Sets the plain man-at-arms numbers, 30 health, 6 armour and 0.5 knockback, the same
            // ones the check without the skills expects. It then lowers health to 25 and saves the
            // entity to a tag.
            old.m_21051_(Attributes.f_22276_).m_22100_(30.0);
            old.m_21051_(Attributes.f_22284_).m_22100_(6.0);
            old.m_21051_(Attributes.f_22278_).m_22100_(0.5);
            old.m_21153_(25.0f);
            CompoundTag tag = old.m_20240_(new CompoundTag());
            // A fresh mercenary from the registered type reads that tag. It must come out with the
            // new base of 40 and armour 10 while keeping the saved 25 health, which fits under
            // both maxima.
            Mercenary loaded = ModEntities.MERCENARY.get().m_20615_(level);
            h.m_246336_(loaded != null, "No mercenary made");
            loaded.m_20258_(tag);
            h.m_246336_(loaded.m_21051_(Attributes.f_22276_).m_22115_() == 40.0
                    && loaded.m_21223_() == 25.0f
                    && loaded.m_21133_(Attributes.f_22284_) == 10.0,
                "A 1.9.6 one loaded: " + loaded.m_21223_() + "/"
                + loaded.m_21051_(Attributes.f_22276_).m_22115_()
                + ", armour " + loaded.m_21133_(Attributes.f_22284_));

            // A crossbowman has his own numbers
            Mercenary xbow = MastersTestKit.merc(h, player, MercKind.CROSSBOWMAN, 7, 5, 8, 9, MercMode.STAND);
            h.m_246336_(xbow.m_21233_() == 30.0f && xbow.m_21133_(Attributes.f_22284_) == 2.0,
                "A crossbowman: " + xbow.m_21233_() + ", armour " + xbow.m_21133_(Attributes.f_22284_));

            // Without the man-at-arms skills, the plain numbers
            SZConfig.testManAtArms = false;
            Mercenary plain = MastersTestKit.merc(h, player, MercKind.MAN_AT_ARMS, 9, 5, 10, 9, MercMode.STAND);
            h.m_246336_(plain.m_21233_() == 30.0f && plain.m_21133_(Attributes.f_22284_) == 6.0
                    && plain.m_21133_(Attributes.f_22278_) == 0.5,
                "Without the skills: " + plain.m_21233_() + ", armour "
                + plain.m_21133_(Attributes.f_22284_) + ", knockback "
                + plain.m_21133_(Attributes.f_22278_));
            // The entity built only to read the tag is discarded before the test ends.
            loaded.m_146870_();
            h.m_177412_();
        });
    }

    // --- Man-at-arms: parry and riposte ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_arms_riposte", m_177042_ = 300)
    public static void parryAndRiposte(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 14000L);
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 1, 1, 8, 8);
            Mercenary merc = MastersTestKit.merc(h, player, MercKind.MAN_AT_ARMS, 3, 5, 8, 8, MercMode.STAND);
            // Without AI he keeps his facing and raised shield, so only the blocking and riposte
            // code acts.
            merc.m_21557_(true);
            MastersTestKit.face(merc, 0.0f); // facing south (+Z), toward the zombie
            merc.m_6672_(InteractionHand.OFF_HAND); // the shield is up
            // The zombie is one cell south, straight in front of him. With its helmet and armour
            // removed, the health it loses equals the riposte's damage.
            Zombie zombie = MastersTestKit.zombie(h, 8, 9); // defenceless: isolate the riposte
            zombie.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            zombie.m_21051_(Attributes.f_22284_).m_22100_(0.0);

            // The riposte lands within two ticks of the parried blow
            float[] before = new float[1];
            float[] expected = new float[1];
            // After eight ticks, the shield must be up. The expected riposte is his attack value
            // times 1.5; for example, an attack of 6 gives 9, the least the check accepts.
            h.m_177425_().m_177546_(8, () -> {
                h.m_246336_(merc.m_21254_(), "His shield is not up");
                before[0] = zombie.m_21223_();
                expected[0] = (float) merc.m_21133_(Attributes.f_22281_) * 1.5f;
                // The zombie strikes him; the shield must leave his health full.
                zombie.m_7327_(merc); // defended: no hurt
                h.m_246336_(merc.m_21223_() == merc.m_21233_(),
                    "Hurt through his shield: " + merc.m_21223_());
            }).m_177546_(2, () -> {
                // The riposte must have landed within these two ticks, matching the expected
                // damage to within 0.01.
                float lost = before[0] - zombie.m_21223_();
                h.m_246336_(ArmsSkills.ripostes == 1 && expected[0] >= 9.0f
                        && Math.abs(lost - expected[0]) < 0.01f,
                    "The riposte: " + ArmsSkills.ripostes + ", the zombie lost " + lost
                    + " (expected " + expected[0] + ")");
                // A second blow soon after brings no second riposte
                zombie.m_7327_(merc);
            }).m_177546_(4, () ->
                h.m_246336_(ArmsSkills.ripostes == 1, "A second riposte within 10 ticks: "
                    + ArmsSkills.ripostes)
            ).m_177546_(20, () -> {
                // The skeleton stands south, in front of him. The arrow is placed 1.2 blocks south
                // of him and 1.2 up, so it comes from the shielded side.
                Skeleton skeleton = h.m_177168_(EntityType.f_20524_, 8, 2, 13); // south of him
                skeleton.m_21557_(true);
                Arrow arrow = new Arrow(level, skeleton);
                arrow.m_6034_(merc.m_20185_(), merc.m_20186_() + 1.2, merc.m_20189_() + 1.2);
                merc.f_19802_ = 0; // the blows above may have left him invulnerable
                int blocks = GuardMeleeGoal.blocks;
                // Four damage from an arrow fired by the skeleton. It must add one block and leave
                // his health full, and four ticks later the riposte count must not have moved,
                // because an arrow is not answered.
                merc.m_6469_(merc.m_269291_().m_269418_(arrow, skeleton), 4.0f);
                h.m_246336_(GuardMeleeGoal.blocks == blocks + 1 && merc.m_21223_() == merc.m_21233_(),
                    "The arrow was not blocked: blocks " + GuardMeleeGoal.blocks
                    + ", health " + merc.m_21223_());
            }).m_177546_(4, () ->
                h.m_246336_(ArmsSkills.ripostes == 1, "An arrow was answered: " + ArmsSkills.ripostes)
            ).m_177543_();
        });
    }

    // --- Man-at-arms: shield bash ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_arms_bash", m_177042_ = 900)
    public static void shieldBashShovesAndStuns(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 14000L);
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 1, 1, 8, 8);
            // In PATROL his AI runs, so the first bash comes from his own goals, not from a direct
            // call.
            Mercenary merc = MastersTestKit.merc(h, player, MercKind.MAN_AT_ARMS, 2, 12, 8, 6, MercMode.PATROL);
            MastersTestKit.face(merc, 0.0f); // facing south (+Z), toward the zombie

            // An idle zombie in front of him
            Zombie one = MastersTestKit.idleZombie(h, 8.5, 8.0, 200.0f);

            // The first slot takes the game tick of the first bash, and the position array his
            // spot at that moment; shoves are measured from that spot.
            long[] first = {-1L, -1L};
            Vec3[] at = new Vec3[1];
            Zombie[] ring = new Zombie[3];
            Villager[] friend = new Villager[1];
            // Waits for the first bash; why() adds his goals, targets and zone to the message if
            // it never comes.
            h.m_177425_().m_177552_(() ->
                h.m_246336_(ArmsSkills.bashes >= 1, "No bash yet: the merc at " + merc.m_20182_()
                    + ", target " + merc.m_5448_() + ", blocking " + merc.m_21254_()
                    + why(merc, one))
            ).m_177562_(() -> {
                first[0] = level.m_46467_();
                at[0] = merc.m_20182_();
                // Right after the first bash, the target must carry the stunned effect.
                h.m_246336_(StunnedEffect.isStunned(one), "The bashed zombie is not stunned");
            }).m_177552_(() ->
                h.m_246336_(flat(one.m_20182_(), at[0]) >= 2.5,
                    "Shoved only " + flat(one.m_20182_(), at[0]))
            ).m_177562_(() ->
                h.m_246336_(level.m_46467_() - first[0] <= 30L, "Shoved too slowly")
            ).m_177552_(() ->
                h.m_246336_(ArmsSkills.bashes >= 2, "No second bash yet")
            ).m_177562_(() -> {
                // The bash has a cooldown
                h.m_246336_(level.m_46467_() - first[0] >= 118L,
                    "The second bash came " + (level.m_46467_() - first[0]) + " ticks after the first");

                // A ring of three zombies south of him, and a villager behind him
                one.m_146870_();
                // With AI off and navigation stopped, he stays on the centre cell while the ring
                // is built.
                merc.m_21557_(true); // no AI: he holds still for the ring
                BlockPos c = h.m_177449_(new BlockPos(8, 2, 8));
                merc.m_6021_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5);
                merc.m_21573_().m_26573_();
                // Shield up for the ring
                if (!merc.m_21254_()) merc.m_6672_(InteractionHand.OFF_HAND);
            }).m_177546_(2, () -> {
                // Three zombies stand south, south-east and south-west of him; the villager stands
                // one cell north, behind him.
                ring[0] = MastersTestKit.idleZombie(h, 8.5, 10.3, 200.0f);
                ring[1] = MastersTestKit.idleZombie(h, 10.1, 9.4, 200.0f);
                ring[2] = MastersTestKit.idleZombie(h, 6.9, 9.4, 200.0f);
                friend[0] = MercTestKit.villager(h, 8, 7, VillagerProfession.f_35585_, 1);
            }).m_177546_(12, () -> {
                h.m_246336_(merc.m_21254_(), "His shield is not up for the ring");
                // Clear the bash cooldown
                merc.arms.bashAt = Long.MIN_VALUE >> 2;
                at[0] = merc.m_20182_();
                int bashes = ArmsSkills.bashes;
                // Calls the fight step directly on the first ring zombie; it must report true and
                // add exactly one bash.
                h.m_246336_(ArmsSkills.fight(merc, ring[0], true) && ArmsSkills.bashes == bashes + 1,
                    "No bash of the ring");
                for (Zombie z : ring) {
                    h.m_246336_(StunnedEffect.isStunned(z), "A zombie of the ring is not stunned");
                }
                // The bash hits every foe around him, not the villager
                h.m_246336_(!StunnedEffect.isStunned(friend[0])
                        && friend[0].m_20184_().m_165924_() < 0.001D,
                    "The friend was bashed: " + friend[0].m_20184_());
            }).m_177546_(20, () -> {
                // Twenty ticks later, every ring zombie must be at least 2.5 blocks from his spot
                // at the bash.
                for (Zombie z : ring) {
                    h.m_246336_(flat(z.m_20182_(), at[0]) >= 2.5,
                        "A zombie of the ring was shoved only " + flat(z.m_20182_(), at[0]));
                }
            }).m_177543_();
        });
    }

    /** Describes the merc's state for a failure message. */
    private static String why(Mercenary merc, Zombie z) {
        // Collects his fight state, goal and target classes, AI and zone data, and the zombie's
        // state into one string, so a timed-out wait shows why no bash or dodge happened.
        return "; fights " + merc.fights() + ", goals " + merc.f_21345_.m_25386_()
            .map(g -> g.m_26015_().getClass().getSimpleName()).toList() + ", targets "
            + merc.f_21346_.m_25386_()
            .map(g -> g.m_26015_().getClass().getSimpleName()).toList()
            + ", noAI " + merc.m_21525_() + ", sleeping " + merc.m_5803_()
            + ", leaving " + merc.leaving() + "; the zombie at " + z.m_20182_() + " removed "
            + z.m_213877_() + " foe " + MercRules.foe(z) + " inZone " + merc.inZone(z)
            + " seen " + merc.m_142582_(z) + ", zone " + merc.zoneCenter() + " r "
            + merc.zoneRadius();
    }

    /**
     * Horizontal distance that ignores height; for example, (0,5,0) to (3,0,4) gives 5.
     */
    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // --- Man-at-arms: dodging out of a ring ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_arms_dodge", m_177042_ = 700)
    public static void dodgesOutOfARing(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 14000L);
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 1, 1, 8, 8);
            Mercenary merc = MastersTestKit.merc(h, player, MercKind.MAN_AT_ARMS, 2, 12, 8, 8, MercMode.PATROL);
            Zombie[][] ring = new Zombie[1][];
            Vec3[] from = new Vec3[1];
            Vec3[] farAt = new Vec3[1];
            double[] far = new double[1];
            double[] lowest = {Double.MAX_VALUE};
            int[] dodges = new int[1];
            BlockPos centre = h.m_177449_(new BlockPos(8, 2, 8));

            // Sets up one round. It removes the old ring and puts him back on the centre cell
            // facing south. It puts the bash on cooldown so only a dodge can answer the ring, and
            // clears the dodge cooldown. It spawns three zombies just south of him, then records
            // the start point and baselines.
            Runnable round = () -> {
                if (ring[0] != null) for (Zombie z : ring[0]) z.m_146870_();
                merc.m_6021_(centre.m_123341_() + 0.5, centre.m_123342_(), centre.m_123343_() + 0.5);
                merc.m_21573_().m_26573_();
                MastersTestKit.face(merc, 0.0f); // facing the ring to the south
                merc.arms.bashAt = level.m_46467_(); // a bash just now: it is on cooldown
                merc.arms.dodgeAt = Long.MIN_VALUE >> 2; // clear the dodge cooldown
                ring[0] = new Zombie[]{
                    MastersTestKit.idleZombie(h, 8.5, 9.8, 400.0f),
                    MastersTestKit.idleZombie(h, 7.4, 9.4, 400.0f),
                    MastersTestKit.idleZombie(h, 9.6, 9.4, 400.0f)};
                // The zombies are not knocked back
                for (Zombie z : ring[0]) z.m_21051_(Attributes.f_22278_).m_22100_(1.0);
                from[0] = merc.m_20182_();
                far[0] = 0;
                lowest[0] = Double.MAX_VALUE;
                dodges[0] = ArmsSkills.dodges;
            };
            // The first round runs before the sequence starts, so the wait below sees its dodge.
            round.run();
            h.m_177425_().m_177552_(() ->
                h.m_246336_(ArmsSkills.dodges == 1, "No dodge yet: target " + merc.m_5448_()
                    + ", at " + merc.m_20182_() + why(merc, ring[0][0]))
            ).m_177559_(12, () -> { // follow the hop to its farthest point
                double d = flat(merc.m_20182_(), from[0]);
                if (d > far[0]) { far[0] = d; farAt[0] = merc.m_20182_(); }
            }).m_177562_(() -> {
                // The hop must cover at least 1.5 blocks and end more than a block north of the
                // start, away from the zombies at +z.
                h.m_246336_(far[0] >= 1.5, "He hopped only " + far[0]);
                h.m_246336_(farAt[0].f_82481_ < from[0].f_82481_ - 1.0,
                    "Not away from them (they stand at +z): from " + from[0] + " to " + farAt[0]);
                // A pit behind him, where he would hop
                for (int z = 5; z <= 7; z++) {
                    for (int y = -1; y <= 1; y++) {
                        h.m_177245_(new BlockPos(8, y, z), Blocks.f_50016_);
                    }
                }
                round.run();
            }).m_177559_(40, () -> lowest[0] = Math.min(lowest[0], merc.m_20186_())
            ).m_177562_(() -> {
                // Over the next 40 ticks, he must never go below the centre cell's height. He may
                // dodge once more, to a safe side, but no more than once.
                h.m_246336_(lowest[0] >= centre.m_123342_() - 0.01, "He fell into the pit: " + lowest[0]);
                h.m_246336_(ArmsSkills.dodges <= dodges[0] + 1, "Dodges " + ArmsSkills.dodges);
                // A wider pit behind him
                for (int x = 6; x <= 10; x++) {
                    for (int z = 5; z <= 7; z++) {
                        for (int y = -1; y <= 1; y++) {
                            h.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
                        }
                    }
                }
                round.run();
                // STAND is set after round.run(), so the baseline dodge count is taken before the
                // mode change.
                merc.setMode(MercMode.STAND);
            }).m_177559_(60, () -> lowest[0] = Math.min(lowest[0], merc.m_20186_())
            ).m_177562_(() -> {
                // In STAND with nowhere safe to go, he does not dodge
                h.m_246336_(ArmsSkills.dodges == dodges[0] && lowest[0] >= centre.m_123342_() - 0.01,
                    "In STAND with nowhere safe: dodges " + ArmsSkills.dodges + " (before "
                    + dodges[0] + "), lowest " + lowest[0]);
            }).m_177543_();
        });
    }

    // --- Man-at-arms: second wind ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_arms_wind", m_177042_ = 1000)
    public static void secondWindOnceAFight(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 14000L);
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 1, 1, 8, 8);
            SZConfig.testVeteranMerit = 1;
            SZConfig.testHeroMerit = 2;
            // A hero: 60 health, a third is 20
            Mercenary merc = MastersTestKit.merc(h, player, MercKind.MAN_AT_ARMS, 2, 12, 8, 8, MercMode.STAND);
            merc.m_21557_(true); // no AI
            MercMerit.add(merc, 2);
            h.m_246336_(merc.m_21233_() == 60.0f, "Not a hero: " + merc.m_21233_());
            merc.m_21153_(17.0f);

            long[] wind = {-1L};
            h.m_177425_().m_177552_(() ->
                h.m_246336_(ArmsSkills.winds == 1, "No second wind at " + merc.m_21223_())
            ).m_177562_(() -> {
                wind[0] = level.m_46467_();
                // The second wind must tell the owner exactly once and set flag 32, which the
                // message names the shout.
                h.m_246336_(ArmsSkills.windTold == 1 && merc.flag(32),
                    "The owner told " + ArmsSkills.windTold + ", the shout " + merc.flag(32));
            }).m_177552_(() -> h.m_246336_(merc.m_21223_() >= 32.0f, "Health " + merc.m_21223_())
            ).m_177562_(() ->
                h.m_246336_(level.m_46467_() - wind[0] <= 110L,
                    "Healed too slowly: " + (level.m_46467_() - wind[0]))
            ).m_177552_(() ->
                h.m_246336_(merc.arms.windTicks == 0, "Still healing")
            ).m_177562_(() -> {
                // Once the heal stops, the shout flag is off and health is at least 36.9, about 20
                // above the 17 it started from.
                h.m_246336_(!merc.flag(32) && merc.m_21223_() >= 36.9f,
                    "Still shouting, or healed only to " + merc.m_21223_());
                merc.m_21153_(17.0f); // hurt again within the same fight
            }).m_177546_(60, () -> {
                // After being hurt to 17 again in the same fight, sixty ticks pass with no new
                // second wind. Health stays under 18.
                h.m_246336_(ArmsSkills.winds == 1 && merc.m_21223_() < 18.0f,
                    "A second wind twice in a fight: " + ArmsSkills.winds
                    + ", health " + merc.m_21223_());
            }).m_177552_(() ->
                h.m_246336_(ArmsSkills.winds == 2, "Not ready again")
            ).m_177562_(() ->
                h.m_246336_(level.m_46467_() - wind[0] >= 598L,
                    "Ready again after only " + (level.m_46467_() - wind[0]) + " ticks")
            ).m_177543_();
        });
    }

    // --- Man-at-arms: the standing shield covers the sides ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_arms_sides", m_177042_ = 200)
    public static void standingShieldCoversTheSides(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 14000L);
            ServerPlayer player = MercTestKit.owner(h, 1, 1, 8, 8);
            Mercenary merc = MastersTestKit.merc(h, player, MercKind.MAN_AT_ARMS, 2, 12, 8, 8, MercMode.STAND);
            // On guard, shield up and facing south (+Z)
            merc.m_21557_(true);
            MastersTestKit.face(merc, 0.0f);
            merc.m_6672_(InteractionHand.OFF_HAND);
            // Facing south, the zombie one cell east is at his flank and the one one cell north is
            // behind him.
            Zombie side = MastersTestKit.zombie(h, 9, 8);    // due east: his flank
            Zombie back = MastersTestKit.zombie(h, 8, 7);    // due north: behind him

            h.m_177425_().m_177546_(8, () -> {
                h.m_246336_(merc.m_21254_(), "His shield is not up");

                side.m_7327_(merc); // defended: no hurt
                h.m_246336_(merc.m_21223_() == merc.m_21233_(),
                    "STAND: hurt from his side " + merc.m_21223_());

                // Clears the hurt timer left by the blocked blow, so the hit from behind can land.
                merc.f_19802_ = 0;
                back.m_7327_(merc); // from behind: hurt
                h.m_246336_(merc.m_21223_() < merc.m_21233_(), "STAND: not hurt from behind");

                // In PATROL the shield does not cover his side
                merc.m_21153_(merc.m_21233_());
                merc.f_19802_ = 0;
                merc.setMode(MercMode.PATROL);
                side.m_7327_(merc);
                h.m_246336_(merc.m_21223_() < merc.m_21233_(),
                    "PATROL: not hurt from his side");

                // Without the man-at-arms skills, neither does it in STAND
                merc.m_21153_(merc.m_21233_());
                merc.f_19802_ = 0;
                merc.setMode(MercMode.STAND);
                // The switch is flipped while he is back in STAND, so the flank hit that lands can
                // only come from the missing skills.
                SZConfig.testManAtArms = false;
                side.m_7327_(merc);
                h.m_246336_(merc.m_21223_() < merc.m_21233_(),
                    "Without the skills: not hurt from his side");
            }).m_177543_();
        });
    }
}
