package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.HordeCall;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.GateControl;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.registry.ModEntities;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Each test rebuilds its nest from scratch and reads positions relative to the test origin, so no
 * test relies on another test's state.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests {

    // Breaking one seal cell wakes the whole gate hall.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_seal_broken", m_177042_ = 60)
    public static void breakingTheSealWakesTheGateHall(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 2);
            // Tick 6000 of a 24000-tick day is midday.
            NestTestKit.time(h, 6000); // midday, so the sleepers really are asleep
            NestLayout layout = NestManager.layout(n);
            // The seal must be closed before the guards are banked, so breaking a cell below
            // really opens a sealed gate.
            GateControl.forceSeal(level, n, layout, NestManager.phantom(level));
            NestTestKit.sleeper(h, n, null, Job.GUARD, 0);
            NestTestKit.sleeper(h, n, null, Job.GUARD, 1);
            NestBank bank = NestManager.bank(level, n);
            h.m_246336_(bank.sleepers.size() == 2, "Two guards should be asleep in the gate hall");

            ServerPlayer breaker = NestTestKit.player(h, 3, 7);
            BlockPos cell = layout.anchors().sealCells.get(1);
            // The break is posted straight to the event bus, so only the mod's handler runs and no
            // block is actually removed.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.BlockEvent.BreakEvent(
                    level, cell, level.m_8055_(cell), breaker));

            // Waking can span several ticks, so this check is retried until the test times out.
            h.m_177361_(() -> h.m_246336_(bank.sleepers.isEmpty() && NestTestKit.live(h, n).size() == 2,
                    "Breaking the seal did not wake the gate hall: " + bank.sleepers.size() + " still asleep"));
        });
    }

    // A COLD nest nobody is near banks its residents; once it turns HOT they hatch
    // again, at least 10 ticks apart.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_rule_u", m_177042_ = 300)
    public static void hotNestHatchesColdNestBanks(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 2);
            NestTestKit.forceTemp(n, NestTemp.COLD);
            // Lowering the out-of-sight delay lets the COLD nest bank its residents within the
            // test's time limit.
            SZConfig.testOutOfSight = 6;
            for (int i = 0; i < 3; i++) {
                NestTestKit.resident(h, n, 8 + i, 6 + i, Items.f_42385_, Job.FORAGER);
            }
            NestBank bank = NestManager.bank(level, n);

            // Phase 1: nobody near, so they go to bed.
            long start = level.m_46467_();
            // This flag lives in a one-element array because the lambdas below cannot assign a
            // local variable directly.
            boolean[] hot = {false};
            Set<UUID> seen = new HashSet<>();
            List<Long> woke = new ArrayList<>();
            h.m_177423_(() -> {
                // Mobs seen before the nest turns HOT are not recorded, so the hatch gaps measure
                // only phase 2.
                if (!hot[0]) return;
                for (Mob mob : NestTestKit.live(h, n)) {
                    // Only the tick of a mob's first appearance is logged; with 3 residents this
                    // gives 3 timestamps and 2 gaps to check.
                    if (seen.add(mob.m_20148_())) woke.add(level.m_46467_());
                }
            });
            h.m_177425_()
                .m_177552_(() -> h.m_246336_(bank.sleepers.size() == 3 && NestTestKit.live(h, n).isEmpty(),
                        "A nest nobody is near did not send its residents to bed: "
                        + NestTestKit.live(h, n).size() + " up"))
                .m_177562_(() -> {
                    // Banking has to finish within 80 ticks of the start, with the out-of-sight
                    // delay lowered to 6 above.
                    h.m_246336_(level.m_46467_() - start <= 80,
                            "Rule U took " + (level.m_46467_() - start) + " ticks");
                    // Phase 2: it turns HOT; they hatch one by one.
                    NestTestKit.forceTemp(n, NestTemp.HOT);
                    hot[0] = true;
                })
                .m_177552_(() -> h.m_246336_(seen.size() == 3,
                        "The HOT nest hatched only " + seen.size() + " of 3"))
                .m_177562_(() -> {
                    // The gaps are checked between neighbouring hatches; for example, hatches at
                    // ticks 100, 110 and 125 pass, while 100 and 105 fail.
                    for (int i = 1; i < woke.size(); i++) {
                        h.m_246336_(woke.get(i) - woke.get(i - 1) >= 10,
                                "Two hatched within 10 ticks: " + woke);
                    }
                })
                .m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_caps", m_177042_ = 400)
    public static void liveCapsHold(GameTestHelper h) {
        setup(h);
        // Two nests: one on the ground, one raised on a platform, both stocked well
        // past the caps.
        whenLoaded(h, new BoundingBox(20, 0, 20, 34, 0, 34), () -> {
            ServerLevel level = h.m_177100_();
            Nest ground = NestTestKit.hotMini(h, 2);
            // This turns the world-space surface height into a test-relative y, so the raised
            // platform sits one block above the highest ground in that column range.
            int ry = NestTestKit.surface(h, 20, 20, 34, 34) + 1
                    - h.m_177449_(BlockPos.f_121853_).m_123342_();
            BoundingBox sky = NestTestKit.sky(h, new BoundingBox(20, ry, 20, 34, ry, 34));
            BoundingBox rock = NestTestKit.sky(h, new BoundingBox(24, ry + 1, 20, 34, ry + 8, 34));
            Nest high = NestManager.found(level,
                    MiniPlan.at(h.m_177449_(new BlockPos(24, ry + 1, 27)), Direction.EAST, 42L), FoundReason.TEST);
            NestTestKit.plannedTo(high, 2);
            NestMaterializer.flush(level, high, true);
            // The materializer flush may leave virtual stock behind; clearing it here makes the 40
            // put in below the only supply.
            high.virtual.clear();
            NestTestKit.forceTemp(high, NestTemp.HOT);
            ground.virtual.put("minecraft:zombie#normal", 40);
            high.virtual.put("minecraft:zombie#normal", 40);
            // The per-nest cap of 24 is lower than the total of 32, so each nest's count and the
            // sum are checked as separate limits.
            SZConfig.testNestMaxLive = 24;
            SZConfig.testNestMaxLiveTotal = 32;
            NestTestKit.time(h, 13000);

            // Each slot keeps the highest value seen on any tick, not the last value, so a cap
            // broken for a single tick still fails the run.
            int[] most = {0, 0, 0, 0}; // both nests, the ground one, the high one, most new in one tick
            Set<UUID> seen = new HashSet<>();
            h.m_177423_(() -> {
                List<Mob> groundMobs = NestTestKit.residents(level, ground);
                List<Mob> highMobs = NestTestKit.residents(level, high);
                most[0] = Math.max(most[0], groundMobs.size() + highMobs.size());
                most[1] = Math.max(most[1], groundMobs.size());
                most[2] = Math.max(most[2], highMobs.size());
                int fresh = 0;
                // A mob counts as fresh only the first time its UUID is seen, so residents that
                // stay alive across ticks are not counted again.
                for (Mob mob : groundMobs) fresh += seen.add(mob.m_20148_()) ? 1 : 0;
                for (Mob mob : highMobs) fresh += seen.add(mob.m_20148_()) ? 1 : 0;
                most[3] = Math.max(most[3], fresh);
            });
            h.m_177127_(300, () -> {
                List<Mob> all = new ArrayList<>(NestTestKit.residents(level, ground));
                all.addAll(NestTestKit.residents(level, high));
                all.forEach(e -> e.m_146870_());
                NestTestKit.fill(level, rock, Blocks.f_50016_.m_49966_());
                NestTestKit.fill(level, sky, Blocks.f_50016_.m_49966_());
                // Each cap is checked on its own, not only the sum.
                h.m_246336_(most[0] <= 32 && most[1] <= 24 && most[2] <= 24,
                        "The live caps did not hold: " + most[0] + " in all, " + most[1] + " + " + most[2]);
                // More than two new residents in one tick means the nests released their bank in a
                // burst instead of one at a time.
                h.m_246336_(most[3] <= 2, most[3] + " residents appeared in one tick");
                // This lower bound guards against passing trivially: caps that hold because nobody
                // woke would prove nothing.
                h.m_246336_(most[0] >= 24, "The nests hardly woke at dusk: " + most[0] + " at most");
                h.m_177412_();
            });
        });
    }

    // A resident outlives the distance despawn that takes a plain zombie, and a zombie
    // carrying the link of an unknown nest loses it when it joins the level.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_despawn", m_177042_ = 100)
    public static void residentsDoNotDespawnStraysAreReleased(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            // A player 150 blocks away puts both zombies in range of the distance despawn while no
            // player stands near them.
            NestTestKit.player(h, 150, 7); // one player, far from the only nest

            Zombie resident = (Zombie) EntityType.f_20501_.m_20615_(level);
            resident.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(8, 2, 7))));
            level.m_7967_(resident);
            // The zombie is linked only after it has been added to the level, so the link is
            // written onto a live entity.
            NestPopulation.link(level, n, resident, Job.FORAGER, true);
            Zombie plain = (Zombie) EntityType.f_20501_.m_20615_(level);
            plain.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(9, 2, 8))));
            level.m_7967_(plain);
            // If either zombie were persistent, the despawn check below would pass or fail for the
            // wrong reason.
            h.m_277053_(resident.m_21532_() || plain.m_21532_(),
                    "The zombies should not be persistent");

            // Calling the despawn check directly makes the outcome immediate instead of depending
            // on random despawn timing.
            resident.m_6043_();
            plain.m_6043_();
            h.m_246336_(!resident.m_213877_(), "A resident despawned");
            h.m_246336_(plain.m_213877_(),
                    "A plain zombie 150 blocks from the nearest player did not despawn");

            // A stray wearing a link to a nest that does not exist must lose it.
            Zombie stray = (Zombie) h.m_177168_(EntityType.f_20501_, 10, 2, 8);
            // Nest id 9999 is meant to belong to no nest in this test world.
            new NestLink(9999, Job.GUARD, true, 0L).write(stray);
            // The join event is fired by hand so the stray is checked as soon as the link is
            // written.
            com.zenrovel.ai.ZombieBrains.onJoinLevel(
                    new net.minecraftforge.event.entity.EntityJoinLevelEvent(stray, level, true));
            h.m_246336_(NestLink.tag(stray) == null && NestTestKit.link(stray) == null,
                    "The stray kept its nest tag");
            resident.m_146870_();
            stray.m_146870_();
            h.m_177412_();
        });
    }

    // Sleeping through the night banks the residents still outside and closes the gate.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_sleep_skip", m_177042_ = 100)
    public static void sleepingThroughTheNightSendsResidentsHome(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 2);
            NestLayout layout = NestManager.layout(n);
            for (int z : new int[]{3, 10, 13}) {
                NestTestKit.resident(h, n, 2, z, Items.f_42385_, Job.FORAGER);
            }
            NestBank bank = NestManager.bank(level, n);
            h.m_246336_(layout.anchors().sealCells.stream().allMatch(c -> level.m_8055_(c).m_60795_()),
                    "The gate should be open at night");

            // Integer division gives the current day index; for example, day time 30000 gives day
            // 1, so the wake time is set to 48000.
            long day = level.m_46468_() / 24000;
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.level.SleepFinishedTimeEvent(level,
                            (day + 1) * 24000, level.m_46468_()));

            h.m_246336_(bank.sleepers.size() == 3 && NestTestKit.live(h, n).isEmpty(),
                    "A night slept through left residents out: " + NestTestKit.live(h, n).size()
                            + " up, " + bank.sleepers.size() + " asleep");
            // Residents banked while outside get a later availability time, based on the walk
            // home, rather than being home at once.
            h.m_246336_(bank.sleepers.stream().allMatch(s -> s.availableAt > level.m_46467_()),
                    "Residents banked outside are home at once "
                            + "(they should get there when they could have walked it)");
            h.m_246336_(layout.anchors().sealCells.stream()
                            .allMatch(c -> level.m_8055_(c).m_60713_(net.minecraft.world.level.block.Blocks.f_50652_)),
                    "A night slept through left the gate open");
            h.m_177412_();
        });
    }

    // A resident on its way home takes up neither a noise nor a horde call.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_deaf", m_177042_ = 100)
    public static void residentsGoingHomeIgnoreNoisesAndCalls(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 2);
            NestTestKit.watcher(h, 2, 2);
            // This time is chosen so the recall that sends residents home falls inside the 12-tick
            // wait below.
            NestTestKit.time(h, 21810);
            Zombie resident = NestTestKit.resident(h, n, 2, 13, Items.f_42385_, Job.FORAGER);
            h.m_177306_(12, () -> {
                NestLink link = NestTestKit.link(resident);
                ZombieMind mind = ZombieMind.get(resident);
                h.m_246336_(link != null && link.phase == NestLink.Phase.RETURNING,
                        "At recall a forager outside should be going home: "
                                + (link != null ? link.phase : "no link"));
                long now = level.m_46467_();
                Vec3 noise = resident.m_20182_().m_82520_(0, 0, 12);
                com.zenrovel.ai.Hearing.emit(level, noise, 16, null);
                Zombie caller = (Zombie) EntityType.f_20501_.m_20615_(level);
                caller.m_20219_(resident.m_20182_().m_82520_(0, 0, 20));
                Villager prey = (Villager) EntityType.f_20492_.m_20615_(level);
                prey.m_20219_(caller.m_20182_());
                HordeCall.call(caller, prey);

                // Each offer is evaluated for its return value, and either one being accepted
                // fails the test.
                h.m_277053_(
                        mind.offerInterest(ZombieMind.Interest.NOISE, noise, 10f, true, now)
                                || mind.offerInterest(ZombieMind.Interest.HORDE_CALL,
                                caller.m_20182_(), 10f, true, now),
                        "It took up a noise or a call");
                h.m_246336_(mind.interest() == null,
                        "It is going to see about something: " + mind.interest());
                // deafNow is checked together with the RETURNING phase, because deafness is
                // expected only while the resident is heading home.
                h.m_246336_(link.phase == NestLink.Phase.RETURNING && link.deafNow(),
                        "It is not going home any more: " + link.phase);
                resident.m_146870_();
                h.m_177412_();
            });
        });
    }

    // The keeper sleeps on the hoard by day; a sneaking player does not wake it, a
    // closer one does, and so does opening a treasury chest.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_keeper", m_177042_ = 200)
    public static void theKeeperSleepsOnTheHoardUntilDisturbed(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 2);
            NestTestKit.time(h, 6000);
            NestLayout layout = NestManager.layout(n);
            BlockPos hoard = layout.anchors().hoard;
            BruteZombie brute = (BruteZombie) h.m_177168_(ModEntities.BRUTE.get(), 9, 2, 6);
            NestPopulation.link(level, n, brute, Job.KEEPER, true);
            // Banking the keeper straight away lets the test observe it coming out of the bank and
            // lying down on the hoard.
            NestPopulation.bank(level, n, brute, -1, level.m_46467_());
            NestBank keeperBank = NestManager.bank(level, n);
            h.m_246336_(keeperBank.sleepers.size() == 1, "The keeper should be banked");

            BruteZombie[] keeper = {null};
            ServerPlayer[] players = {null, null};
            h.m_177425_()
                    .m_177552_(() -> {
                        // Once out of the bank it should be asleep on the hoard.
                        List<BruteZombie> brutes = level.m_6443_(BruteZombie.class,
                                net.minecraft.world.phys.AABB.m_82321_(NestTestKit.arena(h)),
                                found -> NestPopulation.linkOf(found, n.id) != null);
                        h.m_246336_(brutes.size() == 1 && brutes.get(0).m_5803_(),
                                "The keeper is not asleep on the hoard yet");
                        // This runs after the assertion, so the keeper is stored only once exactly
                        // one brute has been found asleep.
                        keeper[0] = brutes.get(0);
                    })
                    .m_177562_(() -> {
                        BruteZombie k = keeper[0];
                        NestLink keeperLink = NestTestKit.link(k);
                        h.m_246336_(k.m_20183_().m_123314_(hoard, 1.5)
                                        && k.m_21257_().orElseThrow().equals(hoard),
                                "The keeper is not on the hoard: " + k.m_20183_() + " vs " + hoard);
                        h.m_246336_(keeperLink != null && keeperLink.keeperAsleep && keeperLink.targetsOff,
                                "The sleeping keeper still hunts");
                        // A sleeping Brute's hitbox is wide and flat: more than 2 blocks wide and
                        // less than 1 block tall.
                        h.m_246336_(k.m_20205_() > 2.0f && k.m_20206_() < 1.0f,
                                "The sleeping Brute's body is "
                                        + k.m_20205_() + " x " + k.m_20206_());
                        // A sneaking player nearby must not wake it.
                        players[0] = NestTestKit.player(h, 11, 10);
                        // Sneaking is set right after the player is spawned, before the 20-tick
                        // wait starts.
                        players[0].m_20260_(true);
                    })
                    .m_177544_(20)
                    .m_177562_(() -> {
                        h.m_246336_(keeper[0].m_5803_(), "A player sneaking 6 blocks away woke the keeper");
                        // The sneaking player is removed first, so that only the closer player can
                        // be the one that wakes the keeper.
                        level.m_143261_(players[0], net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
                        players[1] = NestTestKit.player(h, 6, 10);
                    })
                    .m_177552_(() -> h.m_246336_(!keeper[0].m_5803_() && keeper[0].m_5448_() == players[1],
                            "A player 8 blocks away did not wake the keeper"))
                    .m_177562_(() -> {
                        level.m_143261_(players[1], net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
                        // Put it back on the hoard and let it lie down again.
                        BruteZombie k = keeper[0];
                        NestLink keeperLink = NestTestKit.link(k);
                        // The target is cleared before lying down again, because the keeper is
                        // still targeting the second player.
                        k.m_6710_(null);
                        k.m_20219_(Vec3.m_82539_(hoard));
                        com.zenrovel.nest.ai.KeeperSleepGoal.sleep(k, keeperLink);
                        h.m_246336_(k.m_5803_(), "The keeper did not lie down again");
                        // Opening a treasury chest wakes it.
                        ServerPlayer opener = NestTestKit.watcher(h, 2, 13);
                        BlockPos chest = layout.anchors().treasuryChests.get(0);
                        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                                new net.minecraftforge.event.entity.player.PlayerInteractEvent
                                        .RightClickBlock(opener,
                                        net.minecraft.world.InteractionHand.MAIN_HAND, chest,
                                        new net.minecraft.world.phys.BlockHitResult(
                                                net.minecraft.world.phys.Vec3.m_82512_(chest),
                                                Direction.UP, chest, false)));
                        // Both the entity's sleep state and the link flag have to clear, since
                        // each one drives separate behaviour.
                        h.m_246336_(!k.m_5803_() && !keeperLink.keeperAsleep,
                                "Opening a treasury chest did not wake the keeper");
                        k.m_146870_();
                    })
                    .m_177543_();
        });
    }

    // Punching the Heart calls the awake residents to it and wakes the sleepers.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_heart_alarm", m_177042_ = 100)
    public static void punchingTheHeartWakesTheNest(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 2);
            NestTestKit.time(h, 6000);
            NestTestKit.sleeper(h, n, Items.f_42385_, Job.FORAGER, 2);
            NestTestKit.sleeper(h, n, Items.f_42385_, Job.FORAGER, 3);
            Zombie forager = NestTestKit.resident(h, n, 9, 7, Items.f_42385_, Job.FORAGER);
            NestBank bank = NestManager.bank(level, n);
            BlockPos heart = n.heart;
            h.m_246336_(heart != null && OpSafety.isHeartOf(level, heart, level.m_8055_(heart), n.id),
                    "The MINI's heart should stand in the shrine");

            ServerPlayer puncher = NestTestKit.player(h, 12, 8);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.player.PlayerInteractEvent
                            .LeftClickBlock(puncher, heart, Direction.EAST,
                            net.minecraftforge.event.entity.player.PlayerInteractEvent
                                    .LeftClickBlock.Action.START));

            ZombieMind mind = ZombieMind.get(forager);
            h.m_246336_(mind.interest() == ZombieMind.Interest.HORDE_CALL
                            && mind.interestPos().m_82554_(net.minecraft.world.phys.Vec3.m_82512_(heart)) < 1,
                    "The awake forager was not called to the heart: " + mind.interest());
            // The sleepers go into the wake queue right away; they actually come out on later
            // ticks, which the retried check below waits for.
            h.m_246336_(n.wakeQueue.size() == 2,
                    "Punching the heart did not wake the sleepers: " + n.wakeQueue.size());
            // Three live residents means the two sleepers plus the forager that was already awake.
            h.m_177361_(() -> h.m_246336_(bank.sleepers.isEmpty() && NestTestKit.live(h, n).size() == 3,
                    "The sleepers have not come out: " + bank.sleepers.size() + " still asleep"));
        });
    }

}
