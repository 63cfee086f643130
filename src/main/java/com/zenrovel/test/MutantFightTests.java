/*
 * Game tests for the mutant boss fight and its placeable head, all built on the shared "arena"
 * template. Each test calls setup, which switches on the test mutant and limits his special acts
 * to the ones passed in. It then waits on ZenroVelTests.whenLoaded before spawning the mutant,
 * players and zombies through HordeTestKit. Checks read static counters on the goal classes,
 * MutantZombie and MutantHeadEntity, so an exact count such as one devour or two roars holds only
 * if those counters start each test at zero. Values seen mid-run go into one-element arrays, since
 * lambdas may capture only effectively final locals.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantHeadEntity;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.goal.MutantBoneRipGoal;
import com.zenrovel.entity.goal.MutantDevourGoal;
import com.zenrovel.entity.goal.MutantGrabGoal;
import com.zenrovel.entity.goal.MutantMeleeGoal;
import com.zenrovel.entity.goal.MutantRoarGoal;
import com.zenrovel.entity.goal.MutantThrowGoal;
import com.zenrovel.registry.ModItems;
import com.zenrovel.reward.ModAdvancements;
import com.zenrovel.warrior.CaptainRage;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The mutant's acts, each test enabling only the specials it checks. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MutantFightTests {
    /**
     * Template name shared by every test here; with prefixing turned off on the class, this name
     * is used as it stands.
     */
    private static final String ARENA = "arena";

    /**
     * Every test must call this before spawning anything, since the mutant's allowed acts are read
     * from the static testSpecials. With no arguments the set is empty, so no special act is
     * enabled. EnumSet.of(first, rest) also gets the first act again inside the varargs array, but
     * the set drops the duplicate: setup(h, ROAR) gives {ROAR}.
     */
    private static void setup(GameTestHelper h, MutantZombie.Act... only) {
        ZenroVelTests.setup(h);
        SZConfig.testMutant = true;
        MutantZombie.testSpecials = only.length == 0 ? EnumSet.noneOf(MutantZombie.Act.class)
                : EnumSet.of(only[0], only);
    }

    /**
     * Builds the failure text from the mutant's act, its tick count, phase, health, position and
     * target, plus the static counters of every goal. A stalled wait therefore shows what the
     * fight was doing.
     */
    private static String state(GameTestHelper h, MutantZombie m) {
        return "act " + m.act() + " (" + m.actTicks + "), phase " + m.phase()
                + ", health " + m.m_21223_() + ", at " + HordeTestKit.at(h, m) + ", target " + m.m_5448_()
                + ", roars " + MutantRoarGoal.roars + ", devours " + MutantDevourGoal.devours
                + "/" + MutantDevourGoal.spared + ", grabs " + MutantGrabGoal.grabs
                + "/" + MutantGrabGoal.throwsDone + ", thrown " + MutantThrowGoal.throwsDone
                + ", rips " + MutantBoneRipGoal.rips;
    }

    /** A zombie in a helmet that stands still. */
    private static Zombie standing(GameTestHelper h, int x, int z) {
        // Spawned at y 2, the floor height that every spawn in these tests uses.
        Zombie zombie = h.m_177168_(EntityType.f_20501_, x, 2, z);
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        // The helper's effect isn't shown; the roar and devour tests rely on this zombie staying
        // near where it was placed.
        WarriorTestKit.still(h, zombie);
        return zombie;
    }

    /**
     * Distance in the horizontal plane only, so y is ignored. For a at (0, 0, 0) and b at (3, 10,
     * 4) it gives sqrt(9 + 16) = 5.
     */
    private static double flat(Vec3 a, Vec3 b) {
        return Math.sqrt((a.f_82479_ - b.f_82479_) * (a.f_82479_ - b.f_82479_)
                + (a.f_82481_ - b.f_82481_) * (a.f_82481_ - b.f_82481_));
    }

    /** The roar: a shield raised at that moment goes down, the player is slowed, and zombies are left alone. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_fight_roar", m_177042_ = 300)
    public static void roarKnocksShieldsDown(GameTestHelper h) {
        // Only ROAR is enabled, so no other special can lower the shield or slow the player first.
        setup(h, MutantZombie.Act.ROAR);
        ZenroVelTests.whenLoaded(h, () -> {
            MutantZombie m = HordeTestKit.mutant(h, 7, 4, true);
            ServerPlayer p = HordeTestKit.player(h, new Vec3(7.5, 2, 10.5), true);
            p.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
            // The shield in the off hand is used at once, so it is up when the roar comes.
            p.m_6672_(InteractionHand.OFF_HAND);

            Zombie z = standing(h, 10, 4);
            HordeTestKit.hunt(h, m, p);

            // Index 0 means a roar was seen, index 1 holds the shield state at that moment and
            // index 2 holds the slow effect. Index 1 starts true, so if it is never overwritten
            // the "shield up" check fails instead of passing by default.
            boolean[] sawOn = new boolean[] {false, true, false};
            float[] cooldown = new float[] {0};
            h.m_177423_(() -> {
                // Runs every tick but records only the first tick on which the roar counter is
                // above zero; later ticks skip this block.
                if (MutantRoarGoal.roars > 0 && !sawOn[0]) {
                    sawOn[0] = true;
                    sawOn[1] = p.m_6117_();
                    sawOn[2] = p.m_21023_(MobEffects.f_19597_);
                    // Read the moment it happens: the cooldown ticks down from here.
                    cooldown[0] = p.m_36335_().m_41521_(Items.f_42740_, 0) * 60;
                }
                // Repeated every tick, after the roar check. Both angles are set to 180 again so
                // the player keeps facing toward negative z, where the mutant stands.
                p.m_9240_();
                p.m_146922_(180);
                p.m_5616_(180);
            });
            h.m_177361_(() -> {
                // The first check fails until a roar has been recorded. The message reports how
                // long the shield has been up.
                h.m_246336_(sawOn[0], "(no roar yet: the shield up " + p.m_21252_()
                        + " ticks, " + state(h, m) + ")");
                h.m_246336_(!sawOn[1], "The roar left the shield up");
                // The raw value is multiplied by 60, so passing needs a value of at least 50/60,
                // about 0.83, read on the tick of the roar.
                h.m_246336_(cooldown[0] >= 50, "The shield's cooldown after the roar: " + cooldown[0]);
                h.m_246336_(sawOn[2], "The roar did not slow the player");
                // The zombie stood within the roar's reach, and its effect map must stay empty.
                h.m_246336_(z.m_21220_().isEmpty(), "The roar did something to a zombie: " + z.m_21220_());
                ZenroVelTests.leave(h, p);
            });
        });
    }

    /** Devour: only once hurt does he eat a zombie; it is gone, he is healed, nothing drops, and a captive villager is untouched. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_fight_devour", m_177042_ = 300)
    public static void devourKillsAZombieAndHeals(GameTestHelper h) {
        // Only DEVOUR is enabled, and the mutant is spawned with false as its last argument,
        // unlike the roar test.
        setup(h, MutantZombie.Act.DEVOUR);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            MutantZombie m = HordeTestKit.mutant(h, 7, 7, false);

            Zombie z = standing(h, 7, 10);
            // A captive villager: he must not be touched.
            Villager captive = h.m_177168_(EntityType.f_20492_, 5, 2, 7);
            // Both calls mark the villager as the captive that devour must skip: the boolean
            // setter is called with true, and the "zenrovel_captive" tag is stored in its
            // persistent data.
            captive.m_21557_(true);
            captive.getPersistentData().m_128365_("zenrovel_captive", new CompoundTag());

            h.m_177425_()
                    .m_177544_(40).m_177562_(() -> {
                        // At tick 40, still at full health, he must not have eaten. Health is then
                        // set to 90, which makes him hurt enough to devour.
                        h.m_246336_(z.m_6084_() && MutantDevourGoal.devours == 0,
                                "He ate at full health: " + state(h, m));
                        m.m_21153_(90);
                    })
                    .m_177552_(() -> h.m_246336_(!z.m_6084_(), "(not devoured yet: " + state(h, m) + ")"))
                    .m_177544_(5).m_177562_(() -> {
                        // Both the global counter and the mutant's own count must read exactly
                        // one.
                        h.m_246336_(MutantDevourGoal.devours == 1 && m.devoured() == 1,
                                "Not one devoured: " + state(h, m));
                        // From 90 he must end at 110, so one devour heals exactly 20. The 0.01
                        // tolerance absorbs float rounding.
                        h.m_246336_(Math.abs(m.m_21223_() - 110) < 0.01f, "Healed to " + m.m_21223_() + ", not 110");
                        // Item entities within 6 blocks of his bounding box would be drops from
                        // the eaten zombie.
                        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, m.m_20191_().m_82400_(6));
                        h.m_246336_(drops.isEmpty(), "Something dropped: " + drops);
                        // The villager must be alive, at full health, and not in the state that
                        // the spare test uses for a zombie held in his hands.
                        h.m_246336_(captive.m_6084_() && captive.m_21223_() == captive.m_21233_()
                                && !captive.m_20159_(), "The captive villager was touched");
                    })
                    .m_177543_();
        });
    }

    /** Hurt while devouring, he lets the zombie go alive, with its AI back on and no longer seized. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_fight_spare", m_177042_ = 300)
    public static void devourStopsWhenHurt(GameTestHelper h) {
        setup(h, MutantZombie.Act.DEVOUR);
        ZenroVelTests.whenLoaded(h, () -> {
            MutantZombie m = HordeTestKit.mutant(h, 7, 7, false);
            // Health is set to 90 before anything else, so he is hurt from the start and may begin
            // devouring at once.
            m.m_21153_(90);
            Zombie z = standing(h, 7, 10);

            // The first wait holds until he is in DEVOUR holding this zombie for at least 5 act
            // ticks; only then does the 25 damage land. The f_19802_ field is zeroed just before
            // that hit.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(m.act() == MutantZombie.Act.DEVOUR
                            && m.heldZombie() == z && m.actTicks >= 5,
                            "(not devouring yet: " + state(h, m) + ")"))
                    .m_177562_(() -> { m.f_19802_ = 0; m.m_6469_(h.m_177100_().m_269111_().m_269264_(), 25); })
                    .m_177552_(() -> h.m_246336_(!z.m_20159_(), "(still in his hands: " + state(h, m) + ")"))
                    .m_177544_(20).m_177562_(() -> {
                        // Letting the zombie go means it is alive, its boolean flag (the one that
                        // reads true while devoured) is back off, and the "zenrovel_seized" tag is
                        // no longer set.
                        h.m_246336_(z.m_6084_() && !z.m_21525_()
                                        && !z.getPersistentData().m_128471_("zenrovel_seized"),
                                "The zombie was not let go alive: alive " + z.m_6084_()
                                        + ", no AI " + z.m_21525_());
                        // The interrupted meal must count as spared, not as a devour.
                        h.m_246336_(MutantDevourGoal.devours == 0 && MutantDevourGoal.spared == 1,
                                "Not spared: " + state(h, m));
                    })
                    .m_177543_();
        });
    }

    /** Phase two at a third of his health: the bone torn out, the bar red and renamed, a stronger attack that healing keeps. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_fight_phase", m_177042_ = 300)
    public static void secondPhaseAtAThird(GameTestHelper h) {
        // Only BONE_RIP is enabled, and the tick callback below latches true once he is seen in
        // that act.
        setup(h, MutantZombie.Act.BONE_RIP);
        ZenroVelTests.whenLoaded(h, () -> {
            MutantZombie m = HordeTestKit.mutant(h, 7, 7, true);
            boolean[] ripped = new boolean[] {false};
            h.m_177423_(() -> ripped[0] |= m.act() == MutantZombie.Act.BONE_RIP);

            h.m_177425_()
                    .m_177544_(5).m_177562_(() -> {
                        // After 5 ticks at full health he must still be in phase 1. The 140 damage
                        // that follows is what pushes him into phase two.
                        h.m_246336_(m.phase() == 1, "Phase two at full health");
                        m.m_6469_(h.m_177100_().m_269111_().m_269425_(), 140);
                    })
                    .m_177552_(() -> h.m_246336_(m.phase() == 2,
                            "(no club yet at " + m.m_21223_() + ": " + state(h, m) + ")"))
                    .m_177562_(() -> {
                        // The act may already have ended: the flag is what it leaves behind.
                        h.m_246336_(ripped[0] && MutantBoneRipGoal.rips == 1,
                                "He did not tear the bone out: " + state(h, m));
                        // The bar changes in two ways: its colour turns RED and its name becomes
                        // the translation key "zenrovel.mutant.bar2".
                        h.m_246336_(m.bar().m_18862_() == BossEvent.BossBarColor.RED,
                                "The bar: " + m.bar().m_18862_());
                        ComponentContents name = m.bar().m_18861_().m_214077_();
                        h.m_246336_(name instanceof TranslatableContents t
                                        && t.m_237508_().equals("zenrovel.mutant.bar2"),
                                "The bar's name: " + m.bar().m_18861_());
                        // Attack must read exactly 16 in phase two. The last step checks that this
                        // value survives healing.
                        h.m_246336_(m.m_21133_(Attributes.f_22281_) == 16, "Attack " + m.m_21133_(Attributes.f_22281_));
                        // Healing keeps him in phase two.
                        m.m_5634_(60);
                    })
                    .m_177544_(30).m_177562_(() -> h.m_246336_(m.phase() == 2 && m.m_21223_() >= 119
                            && m.m_21133_(Attributes.f_22281_) == 16,
                            "Healed to " + m.m_21223_() + ": phase " + m.phase()
                                    + ", attack " + m.m_21133_(Attributes.f_22281_)))
                    .m_177543_();
        });
    }

    /** The club sweeps an arc: everyone before him is hit, the one behind is not. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_fight_club", m_177042_ = 200)
    public static void boneClubHitsEveryoneInTheArc(GameTestHelper h) {
        // No acts are enabled. The club is handed over directly with takeClub, so the sweep comes
        // from the plain melee goal, which records hit players in testClubbed.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MutantZombie m = HordeTestKit.mutant(h, 7, 7, true);
            m.takeClub();

            // Two before him, roughly one way, and one behind his back.
            ServerPlayer front = HordeTestKit.player(h, new Vec3(7.5, 2, 10), true);
            // Taking the cell centre as 7.5, 7.5, the front player is 2.5 along +z and this one
            // about 1.7 east and 1.8 along +z, some 43 degrees off that line. The one behind is
            // 2.5 along −z.
            ServerPlayer side = HordeTestKit.player(h, new Vec3(9.2, 2, 9.3), true);
            ServerPlayer behind = HordeTestKit.player(h, new Vec3(7.5, 2, 5), true);
            // Health is read before the fight, so any later loss shows the one behind was hit even
            // without a record in testClubbed.
            float behindHp = behind.m_21223_();
            HordeTestKit.hunt(h, m, front);

            h.m_177361_(() -> {
                h.m_246336_(MutantMeleeGoal.testClubbed.contains(front.m_20148_())
                                && MutantMeleeGoal.testClubbed.contains(side.m_20148_()),
                        "(the sweep has not hit both before him: " + MutantMeleeGoal.testClubbed.size()
                                + ", " + state(h, m) + ")");
                // Being in the set isn't enough on its own; both players must also be below full
                // health.
                h.m_246336_(front.m_21223_() < front.m_21233_() && side.m_21223_() < side.m_21233_(),
                        "Not hurt: " + front.m_21223_() + ", " + side.m_21223_());
                h.m_246336_(!MutantMeleeGoal.testClubbed.contains(behind.m_20148_())
                                && behind.m_21223_() == behindHp,
                        "The one behind was hit");
                ZenroVelTests.leave(h, front);
                ZenroVelTests.leave(h, side);
                ZenroVelTests.leave(h, behind);
            });
        });
    }

    /** The grab takes only a player right next to him, and throws that one at least five blocks off. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_fight_grab", m_177042_ = 500)
    public static void grabThrowsOnlyAPlayerRightNextToHim(GameTestHelper h) {
        // Only GRAB is enabled. The stone pillar built next is what raises the first player out of
        // reach.
        setup(h, MutantZombie.Act.GRAB);
        ZenroVelTests.whenLoaded(h, () -> {
            HordeTestKit.wall(h, 7, 7, 2, 4, 9, Blocks.f_50069_);
            MutantZombie m = HordeTestKit.mutant(h, 7, 7, true);
            // Up on the pillar: out of arm's reach, so he must not grab.
            ServerPlayer up = HordeTestKit.player(h, new Vec3(7.5, 5, 9.5), true);
            // Both players get the same boolean flag set to true before being hunted.
            up.m_6853_(true);
            HordeTestKit.hunt(h, m, up);
            final ServerPlayer[] near = new ServerPlayer[] {null};
            // Where the thrown player was last held, for the failure message.
            final String[] heldAt = new String[] {""};
            h.m_177423_(() -> {
                // Every tick while the near player is held, his position is written down, so the
                // message shows where he was last held before the throw.
                if (near[0] != null && CaptainRage.held(near[0])) heldAt[0] = HordeTestKit.at(h, near[0]);
            });

            h.m_177425_()
                    .m_177544_(200).m_177562_(() -> {
                        // After 200 ticks of hunting the player on the pillar there must be no
                        // grab at all. That player then leaves and a second one appears at z 5.5,
                        // within reach of the mutant at z 7.
                        h.m_246336_(MutantGrabGoal.grabs == 0 && !CaptainRage.held(up),
                                "He grabbed the player up on the pillar: " + state(h, m));
                        // The one in arm's reach.
                        ZenroVelTests.leave(h, up);
                        near[0] = HordeTestKit.player(h, new Vec3(7.5, 2, 5.5), true);
                        near[0].m_6853_(true);
                        HordeTestKit.hunt(h, m, near[0]);
                    })
                    .m_177552_(() -> h.m_246336_(MutantGrabGoal.grabs > 0,
                            "(not grabbed yet: " + state(h, m) + ")"))
                    .m_177562_(() -> h.m_246336_(CaptainRage.held(near[0])
                            && near[0].m_21223_() < near[0].m_21233_(),
                            "Grabbed but not held and hurt: " + near[0].m_21223_()))
                    .m_177552_(() -> h.m_246336_(MutantGrabGoal.throwsDone > 0,
                            "(not thrown yet: " + state(h, m) + ")"))
                    .m_177562_(() -> {
                        // After the throw the player must no longer be held. He then gets 40 ticks
                        // of WarriorTestKit.fly so he can come down before the distance is
                        // measured.
                        h.m_246336_(!CaptainRage.held(near[0]), "Thrown but still held");
                        WarriorTestKit.fly(near[0], 40);
                        double far = flat(near[0].m_20182_(), m.m_20182_());
                        // The landing must be at least 5 blocks away, measured horizontally by
                        // flat. The fling and sides values from the grab goal are printed to help
                        // judge a short throw.
                        h.m_246336_(far >= 5, String.format(
                                "Thrown only %.1f off him (flung %s, sides %s, held at %s)",
                                far, MutantGrabGoal.lastFling, MutantGrabGoal.lastSides, heldAt[0]));
                        ZenroVelTests.leave(h, near[0]);
                    })
                    .m_177543_();
        });
    }

    /** The zombie throw is aimed: the zombie lands unhurt on the wall top, near the player standing there. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_fight_throw", m_177042_ = 400)
    public static void zombieThrowLandsAZombieOnTheWall(GameTestHelper h) {
        // Only LIFT_ZOMBIE is enabled, so the throw tracked here is the zombie throw.
        setup(h, MutantZombie.Act.LIFT_ZOMBIE);
        ZenroVelTests.whenLoaded(h, () -> {
            // A wall to throw onto.
            for (int z = 12; z <= 15; z++) HordeTestKit.wall(h, 3, 11, 2, 5, z, Blocks.f_50069_);
            MutantZombie m = HordeTestKit.mutant(h, 7, 3, false);
            Zombie z = standing(h, 7, 6);
            // The player on the wall.
            ServerPlayer p = HordeTestKit.player(h, new Vec3(7.5, 6, 13.5), false);
            HordeTestKit.hunt(h, m, p);

            // The test's y 6 turned into world coordinates; the landing check compares the
            // zombie's height against this.
            double top = h.m_177227_(new Vec3(0, 6, 0)).f_82480_;
            // The thrown zombie's flight, for the failure message.
            StringBuilder flight = new StringBuilder();
            h.m_177423_(() -> {
                // The zombie is logged only after it has become lastThrown and only on even values
                // of its f_19797_ counter. The log stops at 900 characters so the failure text
                // stays bounded; "P" marks ticks on which the zombie's m_20159_ flag is set.
                if (MutantThrowGoal.lastThrown == z && flight.length() < 900 && z.f_19797_ % 2 == 0)
                    flight.append(HordeTestKit.at(h, z)).append(z.m_20159_() ? "P" : "").append(" | ");
            });
            h.m_177361_(() -> {
                h.m_246336_(MutantThrowGoal.throwsDone > 0 && MutantThrowGoal.lastThrown == z,
                        "(not thrown yet: " + state(h, m) + ")");
                // On the wall's top surface, near the player.
                h.m_246336_(z.m_20096_() && z.m_20186_() >= top - 0.01
                                && flat(z.m_20182_(), p.m_20182_()) <= 3,
                        "(not landed by him on the wall top: " + HordeTestKit.at(h, z)
                                + ", mutant " + HordeTestKit.at(h, m) + "; flight " + flight + ")");
                // Full health after landing shows the zombie took no fall damage.
                h.m_246336_(z.m_21223_() == z.m_21233_(), "Hurt by the fall: " + z.m_21223_());
                ZenroVelTests.leave(h, p);
            });
        });
    }

    /** A player's kill leaves his head; a kill by lava does not. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_fight_head", m_177042_ = 200)
    public static void mutantDropsHisHeadForAPlayersKill(GameTestHelper h) {
        setup(h);
        // Advancements are switched on for this test so the slayer's grant can be checked.
        SZConfig.testAdvancements = true;
        // Not fire immune, so the lava damage can kill him.
        MutantZombie.testFireImmune = false;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            MutantZombie slain = HordeTestKit.mutant(h, 4, 8, true);
            MutantZombie burnt = HordeTestKit.mutant(h, 12, 8, true);
            // No AI: both stay where they were spawned.
            slain.m_21557_(true);
            burnt.m_21557_(true);
            ServerPlayer p = HordeTestKit.player(h, new Vec3(4.5, 2, 2.5), false);
            // Both positions are kept now, because after death the heads and orbs are searched for
            // around where each mutant stood.
            Vec3 a = slain.m_20182_();
            Vec3 b = burnt.m_20182_();

            h.m_177425_()
                    .m_177562_(() -> {
                        // 1000 damage kills each mutant in one hit. One hit has the player as its
                        // source and the other uses a source with no player, the lava damage the
                        // note above names.
                        slain.m_6469_(level.m_269111_().m_269075_(p), 1000);
                        burnt.m_6469_(level.m_269111_().m_269233_(), 1000);
                    })
                    .m_177552_(() -> h.m_246336_(slain.m_213877_() && burnt.m_213877_(), "(not gone yet)"))
                    .m_177544_(5).m_177562_(() -> {
                        java.util.function.Predicate<ItemEntity> isHead = i -> i.m_32055_().m_150930_(ModItems.MUTANT_HEAD.get());
                        // Searches within 5 blocks of each death spot, counting only item entities
                        // holding the mutant head item.
                        List<ItemEntity> heads = level.m_6443_(ItemEntity.class, new AABB(a, a).m_82400_(5), isHead);
                        List<ItemEntity> none = level.m_6443_(ItemEntity.class, new AABB(b, b).m_82400_(5), isHead);
                        // One head, not a stack.
                        h.m_246336_(heads.size() == 1 && heads.get(0).m_32055_().m_41613_() == 1,
                                "Heads for the player's kill: " + heads.size());
                        h.m_246336_(none.isEmpty(), "A head for the lava's kill");
                        // Orbs within 8 blocks of the player's kill show that experience dropped.
                        h.m_246336_(!level.m_45976_(ExperienceOrb.class, new AABB(a, a).m_82400_(8)).isEmpty(),
                                "No XP for the kill");
                        // Two mutants died, yet the slain counter must read 1, so only the
                        // player's kill counts as slain and drops a head.
                        h.m_246336_(MutantZombie.slain == 1 && MutantZombie.heads == 1,
                                "Slain " + MutantZombie.slain + ", heads " + MutantZombie.heads);
                        h.m_246336_(ModAdvancements.done(p, "mutant_slain"), "No «Мутант повержен» for the slayer");
                        ZenroVelTests.leave(h, p);
                    })
                    .m_177543_();
        });
    }

    /** A click with the head item on a block face, straight into the item's placement logic. */
    private static InteractionResult use(GameTestHelper h, ServerPlayer player, BlockPos on, Direction face) {
        // The hit point is placed on the clicked face by scaling each face component by 0.5. For
        // UP (0, 1, 0) only y moves, by half a block.
        BlockPos abs = h.m_177449_(on);
        Vec3 hit = Vec3.m_82512_(abs).m_82520_(0.5 * face.m_122429_(), 0.5 * face.m_122430_(), 0.5 * face.m_122431_());
        return ModItems.MUTANT_HEAD.get()
                .m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, abs, false)));
    }

    private static List<MutantHeadEntity> headsIn(GameTestHelper h, BlockPos cell) {
        ServerLevel level = h.m_177100_();
        // The cell's own box, grown by 0.01, also catches a head whose position lies exactly on
        // the cell's edge.
        return level.m_45976_(MutantHeadEntity.class, new AABB(h.m_177449_(cell)).m_82406_(0.01));
    }

    /** A top click stands the head on the block; a side click hangs it on the wall, facing out; under a block it is refused. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_fight_place", m_177042_ = 100)
    public static void headStandsAndHangs(GameTestHelper h) {
        // No acts are enabled and no mutant is spawned; only the head item and its entity are
        // tested.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A pedestal, and a block to click under.
            HordeTestKit.wall(h, 7, 7, 2, 2, 7, Blocks.f_50069_);
            HordeTestKit.wall(h, 3, 3, 4, 4, 7, Blocks.f_50069_);
            ServerPlayer p = HordeTestKit.player(h, new Vec3(7.5, 2, 2.5), false);
            // Three heads go into the hand. Two placements succeed and one is refused, so exactly
            // one must remain.
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MUTANT_HEAD.get(), 3));
            p.m_146922_(10);

            // Top face: standing on the pedestal.
            h.m_246336_(use(h, p, new BlockPos(7, 2, 7), Direction.UP).m_19077_(), "Not set on the top face");
            List<MutantHeadEntity> standing = headsIn(h, new BlockPos(7, 3, 7));
            // A top click on the pedestal at y 2 must put one head in the cell above, not marked
            // as on a wall.
            h.m_246336_(standing.size() == 1 && !standing.get(0).onWall(), "Not one standing head on the pedestal: " + standing.size());
            // The yaw snaps to sixteenths of a turn.
            float yaw = standing.get(0).yaw();
            // A sixteenth of a turn is 22.5 degrees, so yaw / 22.5 must be a whole number: a yaw
            // of 45 gives 2.0 and passes, while 10 gives 0.44 and fails.
            h.m_246336_(Math.abs(yaw / 22.5f - Math.round(yaw / 22.5f)) < 0.001, "Its yaw " + yaw);
            h.m_246336_(Math.abs(standing.get(0).m_20186_() - h.m_177449_(new BlockPos(7, 3, 7)).m_123342_()) < 0.001,
                    "Not on the top face");

            // Side face: hung on the wall, facing out.
            h.m_246336_(use(h, p, new BlockPos(7, 2, 7), Direction.EAST).m_19077_(), "Not hung on the side");
            List<MutantHeadEntity> hung = headsIn(h, new BlockPos(8, 2, 7));
            // An EAST click puts the head in the cell east of the pedestal. Its yaw must equal
            // EAST's yaw after Mth wrapping, and its support must be the pedestal's position.
            h.m_246336_(hung.size() == 1 && hung.get(0).onWall() && hung.get(0).yaw() == Mth.m_14177_(Direction.EAST.m_122435_())
                            && hung.get(0).support().equals(h.m_177449_(new BlockPos(7, 2, 7))),
                    "Not one head on the wall facing out: " + hung.size() + (hung.isEmpty() ? "" : " yaw " + hung.get(0).yaw()));

            // Under a block: refused, and the item stays in the hand.
            h.m_246336_(use(h, p, new BlockPos(3, 4, 7), Direction.DOWN) == InteractionResult.FAIL
                    && headsIn(h, new BlockPos(3, 3, 7)).isEmpty(), "Set under a block");
            h.m_246336_(p.m_21205_().m_41613_() == 1, "Items left: " + p.m_21205_().m_41613_());

            // Every head entity within 20 blocks of the origin is removed so none is left in the
            // arena after the test.
            level.m_45976_(MutantHeadEntity.class, new AABB(h.m_177449_(BlockPos.f_121853_)).m_82400_(20))
                    .forEach(e -> e.m_146870_());
            ZenroVelTests.leave(h, p);
            h.m_177412_();
        });
    }

    /** The head roars once per redstone pulse, not again on a held signal, and drops as its item when its support is gone. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_fight_redstone", m_177042_ = 300)
    public static void headRoarsOnARedstonePulse(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The one-block pedestal at (7, 2, 7) is the head's support; removing it later tests
            // the drop.
            HordeTestKit.wall(h, 7, 7, 2, 2, 7, Blocks.f_50069_);
            // A lever on the pedestal's east side.
            BlockPos switchPos = h.m_177449_(new BlockPos(8, 2, 7));
            // A lever attached to a wall and facing east, placed on the pedestal's east side, with
            // update flags 3.
            level.m_7731_(switchPos, Blocks.f_50164_.m_49966_()
                            .m_61124_(LeverBlock.f_53179_, AttachFace.WALL)
                            .m_61124_(LeverBlock.f_54117_, Direction.EAST), 3);
            ServerPlayer p = HordeTestKit.player(h, new Vec3(7.5, 2, 2.5), false);
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MUTANT_HEAD.get()));
            h.m_246336_(use(h, p, new BlockPos(7, 2, 7), Direction.UP).m_19077_(), "Not set");
            MutantHeadEntity head = headsIn(h, new BlockPos(7, 3, 7)).get(0);

            // The game time of the first pull is kept so the roar's delay can be checked.
            long[] toggledAt = new long[] {0};
            h.m_177425_()
                    .m_177544_(10).m_177562_(() -> { h.m_246336_(MutantHeadEntity.roars == 0, "It roared with no signal"); pull(level, switchPos); toggledAt[0] = level.m_46467_(); })
                    .m_177552_(() -> h.m_246336_(MutantHeadEntity.roars == 1, "(no roar yet)"))
                    .m_177562_(() -> h.m_246336_(level.m_46467_() - toggledAt[0] <= 8, "Roared " + (level.m_46467_() - toggledAt[0]) + " ticks late"))
                    // Held on: no second roar.
                    .m_177544_(60).m_177562_(() -> { h.m_246336_(MutantHeadEntity.roars == 1, "A held signal roared again: " + MutantHeadEntity.roars); pull(level, switchPos); })
                    .m_177544_(10).m_177562_(() -> pull(level, switchPos))
                    .m_177552_(() -> h.m_246336_(MutantHeadEntity.roars == 2, "(no roar for the second pulse: " + MutantHeadEntity.roars + ")"))
                    // Nothing left to stand on: the head drops as its item.
                    .m_177562_(() -> level.m_7731_(h.m_177449_(new BlockPos(7, 2, 7)), Blocks.f_50016_.m_49966_(), 3))
                    .m_177552_(() -> h.m_246336_(head.m_213877_(), "(the head stays with no support)"))
                    .m_177562_(() -> {
                        // Exactly one head item must be found within 3 blocks of the head's last
                        // bounding box.
                        List<ItemEntity> items = level.m_6443_(ItemEntity.class, head.m_20191_().m_82400_(3),
                                i -> i.m_32055_().m_150930_(ModItems.MUTANT_HEAD.get()));
                        h.m_246336_(items.size() == 1, "The head did not drop as its item: " + items.size());
                        // The dropped items are removed so they don't linger in the arena.
                        items.forEach(e -> e.m_146870_());
                        ZenroVelTests.leave(h, p);
                    })
                    .m_177543_();
        });
    }

    /**
     * Flips the lever through its own method. A block that isn't a lever is left unchanged and
     * nothing happens.
     */
    private static void pull(ServerLevel level, BlockPos pos) {
        BlockState s = level.m_8055_(pos);
        if (s.m_60734_() instanceof LeverBlock lever) {
            lever.m_54676_(s, level, pos);
        }
    }
}
