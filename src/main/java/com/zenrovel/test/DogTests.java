package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.BaseAlarm;
import com.zenrovel.defence.Defence;
import com.zenrovel.defence.ShepherdDog;
import com.zenrovel.defence.Shepherds;
import com.zenrovel.defence.dog.DogFetchGoal;
import com.zenrovel.defence.dog.DogPatrolGoal;
import com.zenrovel.defence.dog.DogWakeGoal;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.ScoutZombie;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.MercRules;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the shepherd's dog:
 * <ul>
 *   <li>a shepherd gets a dog tamed to the player, and once it dies a new
 *       one comes only after the configured return days;</li>
 *   <li>the dog patrols the base and does not follow a player who walks
 *       off;</li>
 *   <li>it bites a zombie that attacks a villager, and leaves an idle
 *       zombie and the Collector alone;</li>
 *   <li>a near scout is sniffed out, made to glow and told to the owner
 *       once; a far one is not;</li>
 *   <li>after a fight it fetches arrows to its crossbowman's chest, but not
 *       an arrow nobody may pick up;</li>
 *   <li>after a bell it wakes sleeping mercenaries.</li>
 * </ul>
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class DogTests {

    private static final String ARENA = "arena";

    static void setup(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
    }

    private static List<ShepherdDog> dogs(GameTestHelper helper) {
        return helper.m_177100_().m_6443_(ShepherdDog.class,
                new AABB(MastersTestKit.at(helper, 8, 8)).m_82400_(40.0),
                Entity::m_6084_);
    }

    /** Horizontal distance from the entity to the middle of the given block. */
    private static double flat(Entity entity, BlockPos at) {
        double dx = entity.m_20185_() - at.m_123341_() - 0.5;
        double dz = entity.m_20189_() - at.m_123343_() - 0.5;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Spawns a mob with no AI, wearing a helmet it never drops. */
    private static <T extends Mob> T still(GameTestHelper helper, EntityType<T> type, int x, int z) {
        T mob = helper.m_177168_(type, x, 2, z);
        mob.m_21557_(true);
        // A helmet against the sun.
        mob.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        mob.m_21409_(EquipmentSlot.HEAD, 0.0f);
        return mob;
    }

    /** Removes every hostile mob around the plot. */
    private static void clearStrays(GameTestHelper helper) {
        helper.m_177100_().m_6443_(Mob.class, new AABB(MastersTestKit.at(helper, 8, 8)).m_82400_(40.0),
                m -> m instanceof Enemy).forEach(Entity::m_146870_);
    }

    /**
     * A shepherd gets one dog, tamed to the player, bound to the base and
     * knowing its shepherd; once it dies, no new dog comes until the
     * configured return days have passed.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_dog_comes", m_177042_ = 1200)
    public static void shepherdGetsADog(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            MastersTestKit.on197(helper, 2000L);
            // Patrol off keeps the new dog by the shepherd, so the 3-block check is about where it
            // is delivered.
            DogPatrolGoal.testPatrol = 0; // no patrol: this test is about the delivery
            ServerLevel world = helper.m_177100_();
            ServerPlayer player = MercTestKit.owner(helper, 13, 13, 8, 8);
            BlockPos base = MastersTestKit.at(helper, 8, 8);
            clearStrays(helper);
            Villager shepherd = MercTestKit.villager(helper, 4, 8, VillagerProfession.f_35597_, 1);
            ShepherdDog[] dog = new ShepherdDog[1];
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(Shepherds.dogs == 1 && dogs(helper).size() == 1,
                            "Dogs " + Shepherds.dogs + ", live " + dogs(helper).size()))
                    .m_177562_(() -> {
                        dog[0] = dogs(helper).get(0);
                        helper.m_246336_(dog[0].m_20270_(shepherd) <= 3.0, "The dog came " + dog[0].m_20270_(shepherd) + " off the shepherd");
                        helper.m_246336_(dog[0].m_21824_() && player.m_20148_().equals(dog[0].m_21805_()),
                                "Not the player's: tame " + dog[0].m_21824_() + ", owner " + dog[0].m_21805_());
                        helper.m_246336_(base.equals(dog[0].base()), "Its base " + dog[0].base() + ", not " + base);
                        helper.m_246336_(shepherd.m_20148_().equals(dog[0].shepherd()), "Its shepherd " + dog[0].shepherd());
                    })
                    // Still one dog; then it dies.
                    .m_177546_(100, () -> {
                        helper.m_246336_(Shepherds.dogs == 1 && dogs(helper).size() == 1,
                                "A second dog: dogs " + Shepherds.dogs + ", live " + dogs(helper).size());
                        dog[0].m_6074_();
                    })
                    // No dog comes at once; jump to the day before the return.
                    .m_177546_(100, () -> {
                        helper.m_246336_(Shepherds.dogs == 1 && dogs(helper).isEmpty(),
                                "A dog came at once: dogs " + Shepherds.dogs);
                        // One day before the return: the death came on day 1 at tick 2000, so day
                        // 1 + return days - 1 at the same time of day must still find no dog. With
                        // a return of 3 days this sets the time to 24000 * 3 + 2000 = 74000.
                        world.m_8615_(24000L * (1 + SZConfig.defenceDogReturnDays() - 1) + 2000L);
                    })
                    // Still none; jump to the return day, which brings the second.
                    .m_177546_(100, () -> {
                        helper.m_246336_(Shepherds.dogs == 1 && dogs(helper).isEmpty(),
                                "A dog came a day early: dogs " + Shepherds.dogs);
                        // Exactly the return day at the same time of day as the start, 24000 * (1
                        // + return days) + 2000; with 3 days that is 98000, and the second dog
                        // must come by then.
                        world.m_8615_(24000L * (1 + SZConfig.defenceDogReturnDays()) + 2000L);
                    })
                    .m_177552_(() -> helper.m_246336_(Shepherds.dogs == 2 && dogs(helper).size() == 1,
                            "No new dog: dogs " + Shepherds.dogs))
                    .m_177543_();
        });
    }

    /**
     * The dog patrols the base: it stands at several spots, never goes more
     * than 8 blocks from the base's middle, and does not follow the player
     * who walks away.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_dog_patrol", m_177042_ = 900)
    public static void dogPatrolsTheBase(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            MastersTestKit.on197(helper, 2000L);
            DogPatrolGoal.testPatrol = 6;
            ServerPlayer player = MercTestKit.owner(helper, 13, 13, 8, 8);
            BlockPos base = MastersTestKit.at(helper, 8, 8);
            clearStrays(helper);
            ShepherdDog dog = MastersTestKit.dog(helper, player, base, 3, 8);
            // Spots it has stood at, and how far from the middle it ever got.
            List<Vec3> spots = new ArrayList<>();
            double[] farthest = {0.0};
            String[] where = {""};
            helper.m_177423_(() -> {
                // The farthest distance is kept with where and when it happened, so a failure
                // shows the moment the dog left the 8-block ring, not only the end state.
                if (flat(dog, base) > farthest[0]) {
                    farthest[0] = flat(dog, base);
                    where[0] = " at " + helper.m_247203_(dog.m_20182_()) + " (tick " + helper.m_177436_()
                            + ", target " + dog.m_5448_() + ", walks " + DogPatrolGoal.walks + ")";
                }
                // A spot counts as new only when it lies more than 2 blocks from every spot kept
                // so far, since 4.0 is a squared distance; sampling once a second keeps one walk
                // from adding many spots.
                if (helper.m_177436_() % 20 == 0 && spots.stream().noneMatch(s -> s.m_82557_(dog.m_20182_()) < 4.0)) {
                    spots.add(dog.m_20182_());
                }
            });
            helper.m_177425_()
                    // The player walks 30 blocks off.
                    .m_177546_(40, () -> player.m_7678_(base.m_123341_() + 30.5, base.m_123342_(), base.m_123343_() + 0.5, 0.0f, 0.0f))
                    .m_177546_(600, () -> {
                        helper.m_246336_(spots.size() >= 3, "It stood at " + spots.size() + " spots: " + spots + "; walks " + DogPatrolGoal.walks);
                        helper.m_246336_(farthest[0] <= 8.0, "It went " + farthest[0] + " off the base's middle" + where[0]);
                        helper.m_246336_(flat(dog, base) <= 8.0 && dog.m_20270_(player) > 20.0,
                                "It followed the player: " + dog.m_20270_(player));
                    })
                    .m_177543_();
        });
    }

    /**
     * A zombie hurts a villager: the dog bites it, leaves an idle zombie and
     * the Collector alone, and both villagers live.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_dog_guard", m_177042_ = 600)
    public static void dogBitesAZombieThatAttacksAVillager(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            MastersTestKit.on197(helper, 6000L);
            DogPatrolGoal.testPatrol = 0; // no patrol: the test is about the bite, not the walk
            ServerLevel world = helper.m_177100_();
            ServerPlayer player = MercTestKit.owner(helper, 14, 14, 8, 8);
            BlockPos base = MastersTestKit.at(helper, 8, 8);
            clearStrays(helper);
            ShepherdDog dog = MastersTestKit.dog(helper, player, base, 2, 8);
            Villager farmer = MercTestKit.villager(helper, 11, 8, VillagerProfession.f_35590_, 1);
            Zombie biter = still(helper, EntityType.f_20501_, 12, 8);
            // Mobs the dog must not go for: an idle zombie, and the
            // Collector, which keeps hurting the mason.
            Zombie idle = still(helper, EntityType.f_20501_, 5, 14);
            Villager mason = MercTestKit.villager(helper, 9, 2, VillagerProfession.f_35595_, 1);
            CollectorZombie collector = still(helper, ModEntities.COLLECTOR.get(), 8, 2);
            boolean[] wrong = {false};
            helper.m_177423_(() -> {
                Entity t = dog.m_5448_();
                // Once set, the flag stays set: a glance at the idle zombie or the Collector at
                // any tick fails the test, even if the dog turns away later.
                wrong[0] |= t == idle || t == collector || idle.m_21188_() == dog || collector.m_21188_() == dog;
                // Every two seconds the Collector hurts the mason, whose
                // health is then restored.
                if (helper.m_177436_() % 40 == 0) {
                    // Clearing the hurt cooldown lets each hit land, so the Collector keeps being
                    // the mason's last attacker; the health is restored so the mason never dies of
                    // it.
                    mason.f_19802_ = 0;
                    mason.m_6469_(world.m_269111_().m_269333_(collector), 0.5f);
                    mason.m_21153_(mason.m_21233_());
                }
            });
            // The zombie hurts the farmer.
            farmer.m_6469_(world.m_269111_().m_269333_(biter), 1.0f);
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(biter.m_21188_() == dog,
                            "The biter is not bitten: the dog's target " + dog.m_5448_() + ", the dog at " + dog.m_20183_()))
                    .m_177546_(100, () -> {
                        helper.m_277053_(wrong[0], "The dog went for the idle zombie or the Collector");
                        helper.m_246336_(farmer.m_6084_() && mason.m_6084_(), "A villager died");
                    })
                    .m_177543_();
        });
    }

    /**
     * A far scout is not sniffed; a near one glows, becomes the dog's target
     * and a foe of the mercenaries, and the owner is told once.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_dog_scout", m_177042_ = 400)
    public static void dogSniffsOutTheScout(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            MastersTestKit.on197(helper, 6000L);
            DogPatrolGoal.testPatrol = 0; // no patrol: the dog stays where it is put
            ServerPlayer player = MercTestKit.owner(helper, 14, 8, 8, 8);
            BlockPos base = MastersTestKit.at(helper, 8, 8);
            clearStrays(helper);
            // The dog sits in the back corner, away from the far scout.
            ShepherdDog dog = MastersTestKit.dog(helper, player, base, 3, 3);
            BlockPos corner = MastersTestKit.at(helper, 1, 1);
            // The dog is placed in the corner and made to sit, so distances to the scouts stay
            // fixed: the far scout at 14,14 is well away, the near one at 11,1 is 10 blocks off.
            dog.m_7678_(corner.m_123341_() + 0.5, corner.m_123342_(), corner.m_123343_() + 0.5, 0.0f, 0.0f);
            dog.m_21839_(true);
            ScoutZombie far = still(helper, ModEntities.SCOUT.get(), 14, 14);
            ScoutZombie[] near = new ScoutZombie[1];
            helper.m_177425_()
                    // The far scout is not sniffed.
                    .m_177546_(60, () -> {
                        // All four must hold together: no glow, not a foe, no target and no sniff
                        // counted, so a sniff that only half took effect still fails.
                        helper.m_246336_(!far.m_21023_(MobEffects.f_19619_) && !MercRules.foe(far)
                                        && dog.m_5448_() == null && Shepherds.sniffs == 0,
                                "The scout " + dog.m_20270_(far) + " off was sniffed: glowing "
                                        + far.m_21023_(MobEffects.f_19619_) + ", target " + dog.m_5448_());
                        // Now near enough to smell.
                        near[0] = still(helper, ModEntities.SCOUT.get(), 11, 1);
                    })
                    .m_177546_(40, () -> {
                        helper.m_246336_(near[0].m_21023_(MobEffects.f_19619_),
                                "The scout 10 off does not glow: sniffs " + Shepherds.sniffs);
                        helper.m_246336_(dog.m_5448_() == near[0], "Its target: " + dog.m_5448_());
                        helper.m_246336_(MercRules.foe(near[0]), "The sniffed scout is no foe of the mercenaries");
                        helper.m_246336_(Shepherds.told == 1, "The owner was told " + Shepherds.told + " times");
                    })
                    // The owner is told only once, and the glow lasts.
                    .m_177546_(60, () -> {
                        // One sniff and one message after 100 more ticks shows a scout already
                        // sniffed is not sniffed and told again.
                        helper.m_246336_(Shepherds.told == 1 && Shepherds.sniffs == 1,
                                "Told again: told " + Shepherds.told + ", sniffs " + Shepherds.sniffs);
                        helper.m_246336_(near[0].m_21023_(MobEffects.f_19619_),
                                "The glow went while he is near");
                        helper.m_246336_(!far.m_21023_(MobEffects.f_19619_) && !MercRules.foe(far),
                                "The far scout glows");
                    })
                    .m_177543_();
        });
    }

    /**
     * After a fight, the dog fetches the arrows to its crossbowman's chest,
     * but leaves the arrow nobody may pick up.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_dog_fetch", m_177042_ = 1600)
    public static void dogFetchesArrowsAfterAFight(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            MastersTestKit.on197(helper, 2000L);
            DogPatrolGoal.testPatrol = 0; // no patrol
            ServerLevel world = helper.m_177100_();
            ServerPlayer player = MercTestKit.owner(helper, 14, 14, 8, 8);
            BlockPos base = MastersTestKit.at(helper, 8, 8);
            clearStrays(helper);
            Mercenary crossbowman = MastersTestKit.merc(helper, player, MercKind.CROSSBOWMAN, 2, 12, 3, 12, MercMode.STAND);
            crossbowman.m_21557_(true);
            BlockPos chest = MercTestKit.chest(helper, 4, 14);
            ShepherdDog dog = MastersTestKit.dog(helper, player, base, 12, 3);
            // Loose arrows lying on the ground.
            for (int[] at : new int[][]{ { 6, 5 }, { 9, 6 }, { 5, 9 } }) {
                BlockPos p = MastersTestKit.at(helper, at[0], at[1]);
                ItemEntity item = new ItemEntity(world, p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5,
                        new ItemStack(Items.f_42412_));
                // Zero motion keeps each arrow item on its block, so the positions the dog must
                // reach stay known.
                item.m_20256_(Vec3.f_82478_);
                world.m_7967_(item);
            }
            // Arrows shot into the ground.
            List<Arrow> stuck = new ArrayList<>();
            for (int[] at : new int[][]{ { 10, 10 }, { 12, 8 }, { 7, 11 } }) {
                BlockPos p = MastersTestKit.at(helper, at[0], at[1]);
                // Spawned 0.6 above the block and driven straight down at 0.8 per tick, the arrow
                // sticks into the ground on the next ticks.
                Arrow arrow = new Arrow(world, p.m_123341_() + 0.5, p.m_123342_() + 0.6, p.m_123343_() + 0.5);
                arrow.m_20334_(0, -0.8, 0);
                // Pickup must be allowed here, or the dog would treat every stuck arrow as one it
                // may not take.
                arrow.f_36705_ = AbstractArrow.Pickup.ALLOWED;
                world.m_7967_(arrow);
                stuck.add(arrow);
            }
            // One arrow nobody may pick up.
            Arrow kept = stuck.get(2);
            // Only the third stuck arrow is barred, so 3 loose plus 2 stuck give the 5 the chest
            // must hold.
            kept.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
            boolean[] carried = {false};
            // Checked every tick: the dog may drop an arrow in the very tick
            // it reaches the chest.
            helper.m_177423_(() -> carried[0] |= dog.m_21205_().m_150930_(Items.f_42412_));
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(stuck.stream().allMatch(DogFetchGoal::inGround),
                            "The arrows are not in the ground yet"))
                    .m_177562_(() -> Defence.noteBaseFight(world, base, world.m_46467_() - 700L))
                    .m_177552_(() -> helper.m_246336_(MercTestKit.count(world, chest, Items.f_42412_) == 5,
                            "The chest holds " + MercTestKit.count(world, chest, Items.f_42412_) + " arrows; trips "
                                    + DogFetchGoal.trips + ", the mouth " + dog.m_21205_() + ", the dog at " + dog.m_20183_()
                                    + ", its chest " + Shepherds.crossbowChest(world, dog) + " (" + chest + "), the fight "
                                    + Shepherds.lastFight(world, dog) + " at " + world.m_46467_() + ", a foe near "
                                    + Shepherds.foeNear(world, base, 24.0) + ", sitting "
                                    + dog.m_21827_() + ", target " + dog.m_5448_()))
                    .m_177562_(() -> {
                        helper.m_246336_(kept.m_6084_(), "The arrow nobody may pick up was taken");
                        helper.m_246336_(carried[0], "The arrows were never in its mouth");
                        // Three trips at most for five arrows means the dog carries more than one
                        // arrow a trip.
                        helper.m_246336_(dog.m_21205_().m_41619_() && DogFetchGoal.trips <= 3,
                                "The mouth " + dog.m_21205_() + ", trips " + DogFetchGoal.trips);
                    })
                    .m_177543_();
        });
    }

    /**
     * After the bell rings, the dog wakes both sleeping mercenaries, and
     * they stay awake.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_dog_wake", m_177042_ = 2400)
    public static void dogWakesSleepingMercenaries(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            MastersTestKit.on197(helper, 6500L);
            DogPatrolGoal.testPatrol = 0; // no patrol
            ServerLevel world = helper.m_177100_();
            ServerPlayer player = MercTestKit.owner(helper, 14, 8, 8, 8);
            BlockPos base = MastersTestKit.at(helper, 8, 8);
            clearStrays(helper);
            Mercenary a = MastersTestKit.merc(helper, player, MercKind.CROSSBOWMAN, 3, 3, 3, 6, MercMode.STAND);
            Mercenary b = MastersTestKit.merc(helper, player, MercKind.MAN_AT_ARMS, 12, 3, 12, 6, MercMode.STAND);
            ShepherdDog dog = MastersTestKit.dog(helper, player, base, 8, 13);
            helper.m_177425_()
                    // Both fall asleep.
                    .m_177552_(() -> helper.m_246336_(a.m_5803_() && b.m_5803_(),
                            "Not asleep: A " + a.m_5803_() + " (may rest " + a.mayRest()
                            + "), B " + b.m_5803_() + " (may rest " + b.mayRest() + ")"))
                    // The bell rings.
                    .m_177562_(() -> {
                        // Strays are cleared again right before the bell, so no hostile mob wakes
                        // the sleepers in place of the dog.
                        clearStrays(helper);
                        BaseAlarm.rang(world, base);
                    })
                    .m_177546_(1, () -> helper.m_246336_(a.m_5803_() && b.m_5803_(), "The bell itself woke them"))
                    .m_177552_(() -> helper.m_246336_(!a.m_5803_() && !b.m_5803_() && DogWakeGoal.woken == 2,
                            "Still asleep: A " + a.m_5803_() + ", B " + b.m_5803_() + "; woken " + DogWakeGoal.woken
                            + ", the dog at " + dog.m_20183_()))
                    // They stay awake.
                    .m_177559_(1000, () -> helper.m_246336_(!a.m_5803_() && !b.m_5803_(),
                            "One lay down again: A " + a.m_5803_() + ", B " + b.m_5803_()))
                    .m_177543_();
        });
    }
}
