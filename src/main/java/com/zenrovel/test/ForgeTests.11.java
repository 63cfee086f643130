package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidPlanner;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ForgeTests {

    /** The Butcher's paper hunt, the meals it feeds the wounded, and nothing while the larder is off. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_paper", m_177042_ = 200)
    public static void paperHuntAndMeals(GameTestHelper h) {
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            // g and day are fixed, so the nightly rolls stay the same from run to run.
            long g = 9300000L, day = 700;
            // A Butcher with a herd of five: up to 2 meat a night; three wounded sleepers eat.
            NestBank bank = new NestBank();
            SimEnv env = ForgeTestKit.quiet(h, bank);
            Nest n = ForgeTestKit.dataNest(9540, 3, g, day);
            // The nest starts with one virtual Butcher, so the paper hunt runs.
            n.virtual.put("zenrovel:butcher#-", 1);
            n.larder.herd = 5;
            List<NestBank.Sleeper> hurt = new ArrayList<>();
            for (int i = 0; i < 3; i++) hurt.add(wounded(h, n, bank, 6f));
            bank.larder.absorb(new ItemStack(Items.f_42579_, 10));
            ForgeTestKit.night(n, env, g, day, 1);
            int meat = rolled(n, day + 1, 2);
            // Each of the three meals takes one meat, so the larder should hold the 10 stocked
            // plus the night's roll minus 3. rolled() gives that roll, capped at 2 for a herd of
            // five.
            h.m_246336_(meat <= 2 && bank.larder.count() == 10 + meat - 3,
                    "Night 1: " + bank.larder.count() + " meat, not 10 + " + meat + " - 3");
            for (NestBank.Sleeper s : hurt)
                h.m_246336_(Math.abs(SleeperGear.health(s.nbt) - 14f) < 0.001,
                        "A wounded sleeper has " + SleeperGear.health(s.nbt));
            h.m_246336_(n.larder.meals == 3, "Meals: " + n.larder.meals);
            // The hunt's day and meat must match the roll checked above.
            h.m_246336_(n.larder.paperDay == day + 1 && n.larder.paperMeat == meat,
                    "The paper hunt not recorded: day " + n.larder.paperDay
                            + ", meat " + n.larder.paperMeat + " (rolled " + meat + ")");

            // Badly wounded sleepers are fed before the merely hurt ones.
            List<NestBank.Sleeper> worse = new ArrayList<>();
            for (int i = 0; i < 7; i++) worse.add(wounded(h, n, bank, 2f));
            bank.larder.absorb(new ItemStack(Items.f_42579_, 20));
            ForgeTestKit.night(n, env, g, day, 2);
            // Three meals on night 1 plus eight on night 2 makes 11. That is all seven badly
            // wounded sleepers and one of the hurt ones.
            h.m_246336_(n.larder.meals == 11, "Meals after night 2: " + n.larder.meals);
            for (NestBank.Sleeper s : worse)
                h.m_246336_(Math.abs(SleeperGear.health(s.nbt) - 10f) < 0.001,
                        "A badly wounded sleeper did not eat first: " + SleeperGear.health(s.nbt));
            // The eighth meal went to one of the hurt sleepers.
            long full = hurt.stream().filter(s -> Math.abs(SleeperGear.health(s.nbt) - 20f) < 0.001).count();
            // One hurt sleeper goes from 14 past 20 with its second meal. The allMatch check
            // confirms health is capped at 20 and not left at 22.
            h.m_246336_(full == 1 && hurt.stream().allMatch(s -> SleeperGear.health(s.nbt) <= 20f),
                    "The eighth meal: " + full + " at full health");

            // A herd of one: at most one meat a night.
            NestBank oneBank = new NestBank();
            Nest one = ForgeTestKit.dataNest(9541, 3, g, day);
            one.virtual.put("zenrovel:butcher#-", 1);
            one.larder.herd = 1;
            int expected = 0;
            for (int k = 1; k <= 6; k++) {
                int before = oneBank.larder.count();
                ForgeTestKit.night(one, ForgeTestKit.quiet(h, oneBank), g, day, k);
                // The roll is read for the same day the night just ran.
                expected += rolled(one, day + k, 1);
                // With a herd of one, each night adds at most one meat, and the total matches the
                // sum of the rolls.
                h.m_246336_(oneBank.larder.count() - before <= 1
                                && oneBank.larder.count() == expected,
                        "Herd 1, night " + k + ": " + oneBank.larder.count());
            }

            // A herd of zero or less: no meat at all.
            for (int herd : new int[]{0, -1}) {
                NestBank noneBank = new NestBank();
                // Seeds 9547 and 9546 give each herd value its own nest.
                Nest none = ForgeTestKit.dataNest(9547 + herd, 3, g, day);
                none.virtual.put("zenrovel:butcher#-", 1);
                // A herd of zero or less yields no meat, not a negative amount.
                none.larder.herd = herd;
                for (int k = 1; k <= 4; k++) ForgeTestKit.night(none, ForgeTestKit.quiet(h, noneBank), g, day, k);
                h.m_246336_(noneBank.larder.isEmpty(),
                        "Herd " + herd + ": " + noneBank.larder.count() + " meat");
            }

            // With the larder off: no meal, no meat and no Butcher.
            SZConfig.testLarder = false;
            NestBank offBank = new NestBank();
            Nest off = ForgeTestKit.dataNest(9545, 3, g, day);
            off.larder.herd = 5;
            NestBank.Sleeper sore = wounded(h, off, offBank, 6f);
            offBank.larder.absorb(new ItemStack(Items.f_42579_, 5));
            ForgeTestKit.night(off, ForgeTestKit.quiet(h, offBank), g, day, 1);
            h.m_246336_(Math.abs(SleeperGear.health(sore.nbt) - 6f) < 0.001
                            && offBank.larder.count() == 5
                            && off.virtual.getInt("zenrovel:butcher#-") == 0,
                    "No larder, yet a meal or a Butcher: " + SleeperGear.health(sore.nbt)
                            + " " + off.virtual);
            h.m_177412_();
        });
    }

    /** With a smoker and meat, a raid party gets stew: Health Boost and the stew's pace until dawn. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_stew", m_177042_ = 300)
    public static void stewForTheRaidParty(GameTestHelper h) {
        setup(h);
        larderOn();
        SZConfig.testRaidAnyTime = true;
        SZConfig.testRaidTicksPerBlock = 0;
        SZConfig.testRaidOwnersHome = true;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 14000L);
            Nest n = NestManager.found(level, MiniPlan.at(
                    h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(160, 0, 0), Direction.EAST, 42L), FoundReason.TEST);
            n.state = NestState.ACTIVE;
            n.stage = 3;
            n.forge.ready = true;
            NestTestKit.forceTemp(n, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            for (int i = 0; i < 3; i++) NestTestKit.sleeper(h, n, Items.f_42425_, Job.FORAGER, -1);
            n.virtual.put("minecraft:zombie#normal", 8);
            n.virtual.put("zenrovel:butcher#-", 1);
            ForgeTestKit.pending(bank, Blocks.f_50619_);
            bank.larder.absorb(new ItemStack(Items.f_42579_, 10));

            Raid r = RaidTestKit.paperRaid(h, n,
                    RaidTestKit.target(h, n, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)}));
            // Each party member takes one meat, limited to the 10 in stock.
            int used = Math.min(10, r.size); // one meat a head
            h.m_246336_(r.stew && bank.larder.count() == 10 - used,
                    "Stew " + r.stew + ", meat " + bank.larder.count() + " (party " + r.size + ")");
            // The larder's virtual Butcher still counts 1, so it was not taken for the raid party.
            h.m_246336_(n.virtual.getInt("zenrovel:butcher#-") == 1, "The larder's Butcher went raiding");

            // A sleeping member and a reserved one come out stewed.
            List<NestBank.Sleeper> members = RaidTestKit.members(level, n, r.id);
            h.m_246336_(!members.isEmpty() && !r.reserve.isEmpty(),
                    "Members: " + members.size() + " asleep, " + r.reserve.size() + " reserved");
            Vec3 a = Vec3.m_82539_(h.m_177449_(new BlockPos(1, 2, 3)));
            Vec3 b = Vec3.m_82539_(h.m_177449_(new BlockPos(1, 2, 12)));
            UUID sleeperId = members.get(0).uuid;
            h.m_246336_(RaidBodies.out(level, n, r, members.get(0), a), "The sleeper member did not come out");
            Mob sleeper = (Mob) level.m_8791_(sleeperId);
            Set<UUID> before = new HashSet<>();
            r.members.forEach(m -> before.add(m.uuid()));
            h.m_246336_(RaidBodies.outReserved(level, n, r, r.reserve.get(0), b),
                    "The reserved member did not come out");
            UUID reservedId = r.members.stream().map(Raid.Member::uuid)
                    .filter(u -> !before.contains(u)).findFirst().orElseThrow();
            Mob reserved = (Mob) level.m_8791_(reservedId);
            long left = NestLarder.stewLeft(level, r);
            // The stew was served at time 14000, so more than 8000 ticks should remain until dawn.
            h.m_246336_(left > 8000, "Stew left: " + left);
            stewed(h, sleeper, left, "The sleeper member");
            stewed(h, reserved, left, "The reserved member");
            float max = sleeper.m_21233_();

            // Back inside and out again, the stew is not stacked; dawn takes it back.
            h.m_246336_(RaidBodies.in(level, n, r, sleeper), "The member was not banked");
            NestBank.Sleeper again = bank.sleepers.stream().filter(s -> s.uuid.equals(sleeperId))
                    .findFirst().orElseThrow();
            h.m_246336_(RaidBodies.out(level, n, r, again, a), "The member did not come out again");
            Mob back = (Mob) level.m_8791_(sleeperId);
            stewed(h, back, left, "The member out again");
            // After going in and out again, max health must match the first outing. A second
            // Health Boost on top would raise it.
            h.m_246336_(Math.abs(back.m_21233_() - max) < 0.001,
                    "The stew stacked: " + back.m_21233_() + " vs " + max);
            // Time 23100 is past dawn here. memberTick must strip the pace from both the
            // re-emerged sleeper and the reserved member.
            NestTestKit.time(h, 23100L);
            // Both members are ticked, so the pace is checked on each of them.
            for (Mob m : java.util.List.<Mob>of(back, reserved)) {
                RaidDirector.memberTick(level, n, m, ZombieMind.get(m), NestTestKit.link(m), level.m_46467_());
                h.m_246336_(m.m_21051_(Attributes.f_22279_).m_22111_(NestLarder.STEW_PACE) == null,
                        "The stew's pace outlived the night");
            }

            // No smoker, no stew; too little meat, no stew.
            Raid probe = new Raid();
            probe.size = 8;
            probe.day = r.day;
            // Clearing the trophies also removes the smoker that pending() added. The stew must
            // then fail and leave the meat untouched.
            bank.trophies.clear();
            int meat = bank.larder.count();
            h.m_246336_(!NestLarder.stew(level, n, bank, probe) && !probe.stew
                            && bank.larder.count() == meat, "A stew with no smoker");
            // The smoker goes back in, so in the next check only the meat is short.
            ForgeTestKit.pending(bank, Blocks.f_50619_);
            bank.larder.meat.clear();
            // Three meat for a probe party of 8 is less than one a head, so no stew is made and
            // the 3 stay.
            bank.larder.absorb(new ItemStack(Items.f_42579_, 3));
            h.m_246336_(!NestLarder.stew(level, n, bank, probe) && !probe.stew
                            && bank.larder.count() == 3, "A stew of 3 meat for 8");
            h.m_177412_();
        });
    }

    private static void stewed(GameTestHelper h, Mob m, long left, String who) {
        MobEffectInstance boost = m.m_21124_(MobEffects.f_19616_);
        AttributeModifier pace = m.m_21051_(Attributes.f_22279_).m_22111_(NestLarder.STEW_PACE);
        h.m_246336_(boost != null && boost.m_19564_() == 0
                        && Math.abs(boost.m_19557_() - left) <= 2,
                who + ": Health Boost " + boost + ", " + left + " ticks of stew left");
        // The stew gives its pace through the modifier, never through the Speed effect.
        h.m_246336_(!m.m_21023_(MobEffects.f_19596_), who + " got Speed");
        h.m_246336_(pace != null
                        && Math.abs(pace.m_22218_() - (Math.sqrt(1.1) - 1)) < 0.000001
                        && pace.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL,
                who + ": the stew's pace is " + pace);
        // The extra hearts from Health Boost must be filled, not left empty.
        h.m_246336_(m.m_21223_() >= m.m_21233_() - 0.001,
                who + ": the new hearts are empty (" + m.m_21223_() + " of " + m.m_21233_() + ")");
    }

    /** Blacksmiths and the larder's Butcher stay home from raids. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_raid", m_177042_ = 200)
    public static void smithAndLarderButcherStayHome(GameTestHelper h) {
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            RaidPlanner.Candidate smith = RaidPlanner.Candidate.sleeper(
                    UUID.randomUUID(), "zenrovel:blacksmith#-", Job.SMITH, true, 0);
            RaidPlanner.Candidate eggSmith = RaidPlanner.Candidate.sleeper(
                    UUID.randomUUID(), "zenrovel:blacksmith#-", Job.FORAGER, true, 0);
            RaidPlanner.Candidate virtualSmith = RaidPlanner.Candidate.virtual("zenrovel:blacksmith#-");
            RaidPlanner.Candidate keeper = RaidPlanner.Candidate.sleeper(
                    UUID.randomUUID(), "zenrovel:butcher#-", Job.BUTCHER, true, 0);
            RaidPlanner.Candidate forager = RaidPlanner.Candidate.sleeper(
                    UUID.randomUUID(), "zenrovel:butcher#-", Job.FORAGER, true, 0);
            RaidPlanner.Candidate plain = RaidPlanner.Candidate.virtual("minecraft:zombie#normal");
            List<RaidPlanner.Candidate> all = List.of(smith, eggSmith, virtualSmith, keeper,
                    RaidPlanner.Candidate.virtual("zenrovel:butcher#-"), forager,
                    RaidPlanner.Candidate.virtual("zenrovel:butcher#-"), plain);
            // No Smith goes and the Butcher with the job stays; when held, one virtual Butcher stays too.
            for (boolean hold : new boolean[]{true, false}) {
                // The pool is built twice: once with the larder held and once without.
                List<RaidPlanner.Candidate> pool = RaidPlanner.pool(all, false, true, hold);
                long butchers = pool.stream()
                        .filter(c -> !c.isSleeper() && "zenrovel:butcher#-".equals(c.kind())).count();
                // eggSmith has the FORAGER job but the blacksmith kind. It must still stay home,
                // so the check is by kind, not by job.
                h.m_246336_(pool.stream().noneMatch(c -> NestForge.isSmith(c.kind())),
                        "A Blacksmith may go: " + pool);
                // The Butcher with the BUTCHER job always stays. The Butcher working as a forager
                // and the plain zombie may go.
                h.m_246336_(!pool.contains(keeper) && pool.contains(forager) && pool.contains(plain),
                        "The pool: " + pool);
                // Two virtual Butchers are in the pool. Holding keeps one of them home, so 1 goes;
                // without holding, both go.
                h.m_246336_(butchers == (hold ? 1 : 2),
                        "Virtual Butchers in the pool (held " + hold + "): " + butchers);
            }

            // A sleeping Butcher with the job holds the larder.
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestBank bank = NestManager.bank(h.m_177100_(), n);
            // The larder starts ready but unheld. Only the sleeping Butcher added below makes it
            // held.
            h.m_246336_(NestLarder.ready(n, null) && !NestLarder.held(n, bank),
                    "The larder is not ready, or held by nobody");
            bank.sleepers.add(ForgeTestKit.sleeper(h, n, ModEntities.BUTCHER.get(), Job.BUTCHER, null));
            h.m_246336_(NestLarder.held(n, bank), "A Butcher asleep with the job does not hold it");
            h.m_177412_();
        });
    }

    /** A Butcher joins a nest with room; after one dies, the next comes only days later. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_return", m_177042_ = 200)
    public static void butcherComesBackAfterDeath(GameTestHelper h) {
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            // A Smith and zombies, leaving one free slot.
            long g = 9400000L, day = 800;
            NestBank bank = new NestBank();
            SimEnv recruiting = SimEnv.of(h.m_177100_()).withNights(2, 0, false)
                    .withCollectors(0).withCarriers(0).withBanks(n -> bank);
            Nest n = ForgeTestKit.dataNest(9550, 3, g, day);
            int cap = NestSim.cap(n, recruiting);
            n.virtual.put("zenrovel:blacksmith#-", 1);
            // One Smith plus cap - 2 zombies gives cap - 1, leaving exactly one free slot for the
            // Butcher.
            n.virtual.put("minecraft:zombie#normal", cap - 2);
            ForgeTestKit.night(n, recruiting, g, day, 1);
            h.m_246336_(n.virtual.getInt("zenrovel:butcher#-") == 1
                            && NestSim.population(n, recruiting) == cap,
                    "Night 1 with one free slot: " + n.virtual);
            // A second night with the Butcher present must not bring another one.
            ForgeTestKit.night(n, recruiting, g, day, 2);
            h.m_246336_(n.virtual.getInt("zenrovel:butcher#-") == 1,
                    "A second Butcher came: " + n.virtual);

            // The Butcher dies: no new one for the next four days.
            long d = day + 2;
            n.virtual.removeInt("zenrovel:butcher#-");
            // The death is recorded on day d = day + 2. Nights 3 to 6 are days d+1 to d+4, all
            // inside the wait.
            n.larder.butcherDied = d;
            for (int k = 3; k <= 6; k++) {
                ForgeTestKit.night(n, recruiting, g, day, k);
                // With no Butcher, the population stays one below the cap on each of those nights.
                h.m_246336_(n.virtual.getInt("zenrovel:butcher#-") == 0
                                && NestSim.population(n, recruiting) == cap - 1,
                        "Day " + (day + k) + " (the Butcher died on " + d + "): " + n.virtual
                                + ", population " + NestSim.population(n, recruiting));
            }

            // Five days after: a Butcher comes again.
            ForgeTestKit.night(n, recruiting, g, day, 7);
            h.m_246336_(n.virtual.getInt("zenrovel:butcher#-") == 1
                            && NestSim.population(n, recruiting) == cap,
                    "Day d+5: no Butcher: " + n.virtual);

            // At the cap, a Butcher still comes and the population stays at the cap.
            NestBank fullBank = new NestBank();
            SimEnv quietFull = ForgeTestKit.quiet(h, fullBank);
            Nest full = ForgeTestKit.dataNest(9551, 3, g, day);
            full.virtual.put("zenrovel:blacksmith#-", 1);
            // One Smith plus cap - 1 zombies fills the nest to exactly the cap before the night.
            full.virtual.put("minecraft:zombie#normal", NestSim.cap(full, quietFull) - 1);
            ForgeTestKit.night(full, quietFull, g, day, 1);
            // The Butcher still arrives, yet the population must not go over the cap.
            h.m_246336_(full.virtual.getInt("zenrovel:butcher#-") == 1
                            && NestSim.population(full, quietFull) == NestSim.cap(full, quietFull),
                    "At the cap: " + full.virtual);

            // With the larder off, no Butcher comes.
            SZConfig.testLarder = false;
            NestBank offBank = new NestBank();
            Nest off = ForgeTestKit.dataNest(9552, 3, g, day);
            off.virtual.put("zenrovel:blacksmith#-", 1);
            ForgeTestKit.night(off, ForgeTestKit.quiet(h, offBank), g, day, 1);
            h.m_246336_(off.virtual.getInt("zenrovel:butcher#-") == 0,
                    "A Butcher came with the larder off: " + off.virtual);
            h.m_177412_();
        });
    }

    /** The Butcher takes meat from the larder and feeds a wounded resident. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_feed", m_177042_ = 1200)
    public static void butcherRestocksAndFeeds(GameTestHelper h) {
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
            ForgeTestKit.setUp(h, n);
            NestTestKit.time(h, 14000L);
            NestTestKit.watcher(h, 1, 3);
            NestBank bank = NestManager.bank(level, n);
            bank.larder.absorb(new ItemStack(Items.f_42579_, 5));
            // A wounded resident, held in place.
            Zombie patient = NestTestKit.resident(h, n, 12, 9, null, Job.FORAGER);
            // Slowness at amplifier 255 holds the patient in place for 4000 ticks, so the Butcher
            // can reach it.
            patient.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 4000, 255));
            // Health is set to 10 so a meal can be seen; a value of 13 or more later means it ate.
            patient.m_21153_(10f);
            ButcherZombie keeper = butcher(h, n, 6, 9, Job.BUTCHER);
            // The taken count is kept in a one-slot array so the sequence lambdas can write to it.
            int[] taken = new int[1];
            h.m_177425_()
                    // The Butcher takes meat from the larder...
                    .m_177552_(() -> h.m_246336_(keeper.hasMeat(),
                            "The Butcher did not take meat from the larder" + NestTestKit.describe(h, n)))
                    .m_177562_(() -> {
                        // The Butcher's take is what left the larder. It must be 1 to 4 and match
                        // the stack in its off hand.
                        taken[0] = 5 - NestLarder.meat(level, n, bank);
                        h.m_246336_(taken[0] >= 1 && taken[0] <= 4 && keeper.m_21206_().m_41613_() == taken[0],
                                "Took " + taken[0] + ", holds " + keeper.m_21206_());
                    })
                    // ...and feeds the wounded resident.
                    .m_177552_(() -> h.m_246336_(patient.m_21223_() >= 13f,
                            "The wounded resident did not eat: " + patient.m_21223_()
                                    + ", off hand " + patient.m_21206_()
                                    + ", the Butcher holds " + keeper.m_21206_()))
                    .m_177562_(() -> {
                        // Some meat was eaten, and none is lying on the ground.
                        int left = NestLarder.meat(level, n, bank);
                        int held = keeper.m_21206_().m_41613_() + patient.m_21206_().m_41613_();
                        // Less than 5 meat in the larder and in hands together means some was
                        // eaten. None may be lying on the ground.
                        h.m_246336_(left <= 5 - taken[0] && left + held < 5
                                        && lying(h, Items.f_42579_) == 0,
                                "Meat: larder " + left + ", in hands " + held
                                        + ", lying " + lying(h, Items.f_42579_));
                    })
                    .m_177543_();
        });
    }

}
