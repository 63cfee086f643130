package com.zenrovel.test;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.ai.goal.InvestigateGoal;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.registry.ModEntities;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    // ─────────────────────────────────────────────────────────────────────
    //  A collector only takes what lies outside the protection circles of
    //  other players, even when those players are offline.
    // ─────────────────────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_circle", m_177042_ = 500)
    public static void collectorRespectsProtectionCircles(GameTestHelper h) {
        // Every test begins with the shared setup and the collector tuning before the structure
        // loads.
        setup(h);
        collectorScale();

        // Everything runs only after the test area is loaded.
        ZenroVelTests.whenLoaded(h, () -> {
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 7);          // our raider
            ServerPlayer neighbour = RaidTestKit.owner(h, 12, 7);     // absent
            // The neighbour is logged out before the raid starts, so the circle has to hold for an
            // absent player.
            RaidTestKit.logout(h, neighbour);

            Raid r = collectingRaid(h, n, owner);

            // the sword lies in the neighbour's circle, the gold in the yard
            ItemEntity sword = lying(h, 11, 11, new ItemStack(Items.f_42383_), 0);
            ItemEntity yard = lying(h, 3, 11, new ItemStack(Items.f_42417_, 2), 0);

            CollectorZombie collector = collector(h, n, r, 4, 13);

            // Checked once before any tick, so a failure shows the raid zone.
            h.m_246336_(!RaidRules.mayCollect(collector, sword) && RaidRules.mayCollect(collector, yard),
                    "The circle: the sword " + RaidRules.mayCollect(collector, sword)
                            + ", the yard " + RaidRules.mayCollect(collector, yard) + " "
                            + RaidDirector.view(n.id, r.id).zone);

            // on every tick: the sword stays where it lies
            h.m_177423_(() -> h.m_246336_(sword.m_6084_() && inSack(collector, Items.f_42383_) == 0,
                    "The sword in the absent neighbour's circle was taken" + doing(h, collector)));

            // the gold is picked up, and 200 ticks later the raid is still on
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(inSack(collector, Items.f_42417_) == 2,
                            "(the yard's gold is not taken yet)" + doing(h, collector)))
                    .m_177559_(200, () -> {})
                    .m_177562_(() -> h.m_246336_(!yard.m_6084_() && r.stage == RaidStage.ASSAULT,
                            "The raid ended: " + r.stage + " " + r.end))
                    .m_177543_();
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    //  A retreating collector still picks things up on its way, but not
    //  once its owner has logged out.
    // ─────────────────────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_retreat", m_177042_ = 700)
    public static void collectorPicksUpDuringTheRetreat(GameTestHelper h) {
        setup(h);
        collectorScale();

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest a = bodiesNest(h);
            Nest b = RaidTestKit.raidNest(h, -150, 0, NestTemp.COLD);
            NestTestKit.sleeper(h, b, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(h, b, Items.f_42383_, Job.FORAGER, -1);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 7);
            RaidTestKit.playerAt(h, h.m_177449_(new BlockPos(8, 2, 1)));

            Raid ra = collectingRaid(h, a, owner);
            Raid rb = collectingRaid(h, b, owner);
            CollectorZombie first = collector(h, a, ra, 10, 9);
            final CollectorZombie[] second = new CollectorZombie[1];
            final ItemEntity[] late = new ItemEntity[2];

            h.m_177425_().m_177562_(() -> {
                // no progress for 3600 ticks: the first raid stalls and retreats
                ra.lastProgress = level.m_46467_() - 3600L;
                // The step runs at once, so the stage can be checked in this same tick.
                RaidTestKit.step(h, a, level.m_46467_());
                h.m_246336_(ra.stage == RaidStage.RETREAT && ra.end == RaidEnd.STALL,
                        "Not a STALL retreat: " + ra.stage + " " + ra.end);
                // The diamond is dropped only after the retreat begins, so picking it up shows
                // collecting on the way back.
                late[0] = lying(h, 12, 11, new ItemStack(Items.f_42415_), 0);
            }).m_177552_(() -> h.m_246336_(inSack(first, Items.f_42415_) == 1,
                    "(the retreating collector did not pick the diamond up on its way)"
                            + doing(h, first)))
                    .m_177562_(() -> {
                        // the owner logs out: the second raid retreats for that
                        second[0] = collector(h, b, rb, 6, 12);
                        // Logging the owner out has to end the second raid at once with
                        // OWNER_OFFLINE; its collector must stay alive and not be removed.
                        RaidTestKit.logout(h, owner);

                        h.m_246336_(rb.stage == RaidStage.RETREAT && rb.end == RaidEnd.OWNER_OFFLINE,
                                "Not an OWNER_OFFLINE retreat: " + rb.stage + " " + rb.end);
                        h.m_246336_(second[0].m_6084_() && !second[0].m_213877_(),
                                "The second collector went to paper in front of the friend");
                        // Laid down after the logout; 100 ticks later it still has to lie there
                        // whole, all 3 items.
                        late[1] = lying(h, 5, 9, new ItemStack(Items.f_42616_, 3), 0);
                    }).m_177559_(100,
                            () -> h.m_246336_(late[1].m_6084_() && late[1].m_32055_().m_41613_() == 3,
                                    "Something was picked up after the owners logged out"
                                            + doing(h, second[0]) + doing(h, first)))
                    .m_177562_(() -> h.m_246336_(!RaidRules.mayCollect(second[0], late[1])
                            && !RaidRules.mayCollect(first, late[1]),
                            "Collecting is still allowed with the owner gone"))
                    .m_177543_();
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    //  mobGriefing off and a name tag stop a collector from taking things.
    // ─────────────────────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_griefing", m_177042_ = 600)
    public static void collectorTakesNothingWithoutGriefing(GameTestHelper h) {
        setup(h);
        collectorScale();

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 7);
            Raid r = collectingRaid(h, n, owner);
            CollectorZombie collector = collector(h, n, r, 10, 8);
            ItemEntity diamond = lying(h, 12, 4, new ItemStack(Items.f_42415_), 0);
            final ItemEntity[] emerald = new ItemEntity[1];

            // With mobGriefing off, the collector must neither want nor be allowed the diamond for
            // 100 ticks.
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, level.m_7654_());

            h.m_177425_()
                    .m_177559_(100,
                            () -> h.m_246336_(diamond.m_6084_() && collector.wanted() == null
                                            && !RaidRules.mayCollect(collector, diamond),
                                    "It goes for things with mobGriefing off" + doing(h, collector)))
                    .m_177562_(() -> level.m_46469_().m_46170_(GameRules.f_46132_)
                            .m_46246_(true, level.m_7654_()))
                    .m_177552_(() -> h.m_246336_(inSack(collector, Items.f_42415_) == 1,
                            "(mobGriefing on: the diamond is not taken)" + doing(h, collector)))
                    .m_177562_(() -> {
                        // a name tag
                        collector.m_6593_(Component.m_237113_("Pet"));
                        // The emerald is laid only after naming, so the name tag alone has to stop
                        // the pickup.
                        emerald[0] = lying(h, 11, 10, new ItemStack(Items.f_42616_), 0);
                        h.m_246336_(!SiegeRules.baseGriefAllowed(collector, ZombieMind.get(collector))
                                        && !RaidRules.mayCollect(collector, emerald[0]),
                                "A name-tagged collector may pick things up");
                    }).m_177559_(100,
                            () -> h.m_246336_(emerald[0].m_6084_() && inSack(collector, Items.f_42616_) == 0,
                                    "A name-tagged collector took the emerald" + doing(h, collector)))
                    .m_177543_();
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    //  A collector attacks no one. Hit, it squeals, calls its party onto the
    //  attacker and runs.
    // ─────────────────────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_harmless", m_177042_ = 500)
    public static void collectorNeverHurtsAnyone(GameTestHelper h) {
        setup(h);
        collectorScale();

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 3);
            Raid r = collectingRaid(h, n, owner);
            CollectorZombie collector = collector(h, n, r, 5, 4);
            Villager villager = (Villager) h.m_177168_(EntityType.f_20492_, 6, 2, 4);
            // Villager and fighter get no AI, so neither moves nor strikes during the check.
            villager.m_21557_(true);

            // a fighter of the same raid, to be called on the hit
            Zombie fighter = RaidTestKit.member(h, n, r, (Zombie) h.m_177168_(EntityType.f_20501_, 11, 2, 12),
                    RaidRole.FIGHTER);
            // Without AI the fighter stands still; the test reads only the interest set on its
            // mind.
            fighter.m_21557_(true);

            List<String> attacks = new ArrayList<>();
            List<Float> squeals = new ArrayList<>();
            Consumer<LivingAttackEvent> blows = e -> {
                if (e.getSource().m_7639_() == collector) attacks.add(e.getEntity().m_6095_().m_147048_());
            };
            Consumer<PlayLevelSoundEvent.AtPosition> sounds = e -> {
                if (e.getSound() != null && e.getSound().m_203334_() == SoundEvents.f_12608_
                        && e.getPosition().m_82557_(collector.m_20182_()) < 1.0) {
                    squeals.add(e.getNewPitch());
                }
            };
            // LOWEST priority, and cancelled events are skipped, so only blows and sounds that
            // actually go through are recorded.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                    false, LivingAttackEvent.class, blows);
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                    false, PlayLevelSoundEvent.AtPosition.class, sounds);

            final Vec3[] hitAt = new Vec3[1];
            final double[] hitFrom = new double[1];

            h.m_177425_().m_177559_(200, () -> {
                // The target is forced onto the owner; the collector must drop it or never take it
                // up.
                collector.m_6710_(owner);
                h.m_246336_(collector.m_5448_() == null && !collector.m_6779_(owner) && !collector.m_6779_(villager),
                        "The collector has a target");
                h.m_246336_(attacks.isEmpty() && villager.m_21223_() >= villager.m_21233_(),
                        "The collector attacked: " + attacks);
                h.m_246336_(collector.f_21345_.m_25386_()
                                .noneMatch(g -> g.m_26015_() instanceof InvestigateGoal),
                        "The collector went to see a call or a noise");
            }).m_177562_(() -> {
                h.m_246336_(!collector.answersCalls() && !collector.callsHorde(),
                        "The collector answers calls or calls the horde");
                // the owner hits the collector from close by
                ZombieMind.get(fighter).clearInterest();
                // Placed 1.5 and 1 blocks off the owner, so the escape is measured from a close
                // start.
                collector.m_6021_(owner.m_20185_() + 1.5D, owner.m_20186_(), owner.m_20189_() + 1.0D);
                hitAt[0] = owner.m_20182_();
                // The start distance is kept, so the collector must end 4 or more blocks further
                // from the hit than it started.
                hitFrom[0] = collector.m_20182_().m_82554_(hitAt[0]);
                // One point of damage from the owner is enough to start the squeal, call and
                // escape.
                collector.m_6469_(level.m_269111_().m_269075_(owner), 1.0F);

                ZombieMind mind = ZombieMind.get(fighter);
                h.m_246336_(mind.interest() == ZombieMind.Interest.HELP
                                && mind.interestPos() != null && mind.interestPos().m_82554_(hitAt[0]) < 0.5D,
                        "The party was not called onto the attacker: " + mind.interest());
                // The squeal is told apart by its pitch, 1.7 within 0.1, among hurt sounds within
                // 1 block.
                h.m_246336_(squeals.stream().anyMatch(p -> Math.abs(p - 1.7F) < 0.1), "No squeal: " + squeals);
            }).m_177552_(() -> h.m_246336_(collector.m_20182_().m_82554_(hitAt[0]) >= hitFrom[0] + 4.0D
                            && collector.isEscaping(),
                    "(it does not run: " + collector.m_20182_().m_82554_(hitAt[0]) + " blocks, hit at "
                            + hitFrom[0] + ")" + doing(h, collector))).m_177562_(() -> {
                // The listeners are removed again, so they do not outlive the test on the shared
                // bus.
                MinecraftForge.EVENT_BUS.unregister(blows);
                MinecraftForge.EVENT_BUS.unregister(sounds);
                h.m_246336_(attacks.isEmpty(), "The collector attacked: " + attacks);
            }).m_177543_();
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    //  A collector never moves faster than a sprinting player, also not
    //  while it runs from a blow.
    // ─────────────────────────────────────────────────────────────────────

    // Blocks per second that a movement speed works out to on the ground
    private static double groundSpeed(double moveSpeed) {
        // Ground speed grows with the square of the move speed, scaled to 20 ticks a second; for
        // example 0.3 gives 0.09 / 0.454 * 20, about 4.0 blocks a second, under the 5.6 of a
        // sprinting player.
        return moveSpeed * moveSpeed / 0.45399999999999996 * 20.0D;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_speed", m_177042_ = 700)
    public static void collectorIsCaughtBySprinting(GameTestHelper h) {
        setup(h);
        collectorScale();

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid r = collectingRaid(h, n, owner);
            CollectorZombie collector = collector(h, n, r, 4, 4);

            lying(h, 13, 5, new ItemStack(Items.f_42415_), 0);
            // The base movement attribute is read once; the wanted speed per tick is this times
            // the move control's modifier.
            double attribute = collector.m_21133_(Attributes.f_22279_);
            // the fastest speed it was asked to walk at, per task
            Map<String, Double> fastest = new TreeMap<>();
            double[] covered = {0.0};
            long[] hitAt = {-1L};
            Vec3[] last = {collector.m_20182_()};
            h.m_177423_(() -> {
                // Only ticks with a path are counted, so standing still records no task speed.
                if (!collector.m_21573_().m_26571_()) {
                    ZombieMind mind = ZombieMind.get(collector);
                    // Keyed by task name; a missing mind is recorded under "null" rather than
                    // skipped, and the key set must include ESCAPE once it runs.
                    fastest.merge(String.valueOf(mind != null ? mind.task : null),
                            collector.m_21566_().m_24999_() * attribute, Math::max);
                }
                // Stays -1 until the blow is struck, so nothing is summed before it.
                long since = hitAt[0] < 0L ? -1L : level.m_46467_() - hitAt[0];
                // the horizontal distance covered from 10 to 70 ticks after the blow
                if (since > 10L && since <= 70L) {
                    covered[0] += horizontal(collector.m_20182_(), last[0]);
                }
                last[0] = collector.m_20182_();
            });

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(inSack(collector, Items.f_42415_) == 1,
                            "(the diamond is not in its sack yet)" + doing(h, collector)))
                    .m_177562_(() -> {
                        collector.m_6021_(owner.m_20185_() + 1.5D, owner.m_20186_(), owner.m_20189_() + 1.0D);
                        collector.m_6469_(level.m_269111_().m_269075_(owner), 1.0F);
                        hitAt[0] = level.m_46467_();
                    })
                    .m_177552_(() -> h.m_246336_(level.m_46467_() - hitAt[0] > 80L, "(still running)"))
                    .m_177562_(() -> {
                        h.m_246336_(fastest.containsKey(String.valueOf(ZombieMind.Activity.ESCAPE))
                                        && covered[0] >= 3.0D,
                                "It did not run from the blow: " + fastest + ", " + covered[0] + " blocks"
                                        + doing(h, collector));
                        // 16.8 is 5.6 blocks a second over the 3 seconds that the 60 counted ticks
                        // make up.
                        h.m_246336_(covered[0] < 16.799999999999997,
                                "Running from a blow it covered " + String.format("%.1f", covered[0])
                                        + " blocks in 3 seconds: a sprinting player covers 16.799999999999997");

                        // fill the sack, so that it goes back to the camp
                        Item[] sack = {Items.f_42416_, Items.f_42417_, Items.f_42616_, Items.f_42534_,
                                Items.f_42451_, Items.f_42413_};
                        // Six kinds at two each fill the sack, which sends the collector back to
                        // the camp; the next step waits until it is within 3.5 blocks of it.
                        for (Item item : sack) {
                            collector.m_35311_().m_19173_(new ItemStack(item, 2));
                        }
                    })
                    .m_177552_(() -> h.m_246336_(collector.m_20182_().m_82554_(Vec3.m_82539_(r.camp)) <= 3.5,
                            "(not at the camp with its full sack yet)" + doing(h, collector)))
                    .m_177562_(() -> {
                        // Every task seen, not only the escape, has to stay under sprinting speed.
                        for (Map.Entry<String, Double> e : fastest.entrySet()) {
                            h.m_246336_(groundSpeed(e.getValue()) < 5.6,
                                    "Doing " + e.getKey() + " it was asked to walk at "
                                            + String.format("%.3f", e.getValue())
                                            + " (" + String.format("%.1f", groundSpeed(e.getValue()))
                                            + " blocks/s): faster than a sprinting player 5.6 - all: " + fastest);
                        }
                    })
                    .m_177543_();
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    //  However a collector goes - killed with doMobLoot off, by /kill or
    //  removed on peaceful - its sack drops whole.
    // ─────────────────────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_drops", m_177042_ = 200)
    public static void collectorDropsItsWholeSack(GameTestHelper h) {
        setup(h);

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Difficulty before = level.m_46791_();

            CollectorZombie killed = (CollectorZombie) h.m_177168_((EntityType) ModEntities.COLLECTOR.get(), 3, 2, 3);
            killed.m_35311_().m_19173_(new ItemStack(Items.f_42415_, 2));
            killed.m_35311_().m_19173_(new ItemStack(Items.f_42416_, 30));
            killed.m_35311_().m_19173_(new ItemStack(Items.f_42594_, 64));

            // The rule is set back in finally, so an exception in the kill cannot leave doMobLoot
            // off for later tests.
            GameRules.BooleanValue loot = level.m_46469_().m_46170_(GameRules.f_46135_);
            loot.m_46246_(false, level.m_7654_());
            try {
                // 1000 damage kills outright; the sack has to drop even with doMobLoot off.
                killed.m_6469_(level.m_269111_().m_287172_(), 1000.0F);
            } finally {
                loot.m_46246_(true, level.m_7654_());
            }
            h.m_246336_(!killed.m_6084_() && lyingAbout(h, Items.f_42415_) == 2
                            && lyingAbout(h, Items.f_42416_) == 30 && lyingAbout(h, Items.f_42594_) == 64,
                    "Killed with doMobLoot off, the sack did not drop whole");

            CollectorZombie commanded = (CollectorZombie) h.m_177168_((EntityType) ModEntities.COLLECTOR.get(), 12, 2,
                    3);
            commanded.m_35311_().m_19173_(new ItemStack(Items.f_42616_, 5));
            commanded.m_35311_().m_19173_(new ItemStack(Items.f_42417_, 3));
            // The entity is killed by its UUID; a result above 0 means the command hit something.
            NestTestKit.CommandRun run = NestTestKit.command(h, "kill " + commanded.m_20149_());
            h.m_246336_(run.result() > 0 && !commanded.m_6084_() && lyingAbout(h, Items.f_42616_) == 5
                            && lyingAbout(h, Items.f_42417_) == 3,
                    "/kill: the sack did not drop whole (" + run.result() + ")");

            // peaceful removes the collector
            CollectorZombie peaceful = (CollectorZombie) h.m_177168_((EntityType) ModEntities.COLLECTOR.get(), 7, 2,
                    12);
            peaceful.m_35311_().m_19173_(new ItemStack(Items.f_42534_, 9));
            peaceful.m_35311_().m_19173_(new ItemStack(Items.f_42419_));
            // Peaceful removes the collector; 10 ticks later the sack items have to be lying
            // about.
            level.m_7654_().m_129827_(Difficulty.PEACEFUL, true);
            h.m_177306_(10L, () -> {
                // The old difficulty is restored, but NORMAL is used when it was already peaceful,
                // so later tests still have hostile mobs.
                level.m_7654_().m_129827_(before == Difficulty.PEACEFUL ? Difficulty.NORMAL : before, true);
                h.m_246336_(peaceful.m_213877_() && lyingAbout(h, Items.f_42534_) == 9
                        && lyingAbout(h, Items.f_42419_) == 1, "Peaceful: the sack vanished with the collector");
                // The test passes here explicitly, since it does not use a sequence.
                h.m_177412_();
            });
        });
    }
}
