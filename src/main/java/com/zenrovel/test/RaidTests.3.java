package com.zenrovel.test;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidSettings;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_party", m_177042_ = 100)
    public static void raidPartyScalesAndKeepsTheNestGuarded(GameTestHelper h) {
        // Every test calls setup(h) before it builds anything, so each check runs against the same
        // prepared arena.
        setup(h);
        RaidSettings s = RaidSettings.DEFAULTS;
        List<RaidPlanner.Candidate> all = new ArrayList<>();
        for (Job j : new Job[]{Job.GUARD, Job.LOOKOUT, Job.RECRUIT, Job.KEEPER, Job.RAIDER})
            all.add(RaidPlanner.Candidate.sleeper(UUID.randomUUID(), "minecraft:zombie#normal", j, true, 5));
        all.add(RaidPlanner.Candidate.sleeper(UUID.randomUUID(), "minecraft:zombie#normal", Job.FORAGER, false, 5));
        RaidPlanner.Candidate forager = RaidPlanner.Candidate.sleeper(UUID.randomUUID(), "minecraft:zombie#normal", Job.FORAGER, true, 5);
        RaidPlanner.Candidate thief   = RaidPlanner.Candidate.sleeper(UUID.randomUUID(), "zenrovel:griefer#-", Job.THIEF, true, 5);
        RaidPlanner.Candidate worker  = RaidPlanner.Candidate.sleeper(UUID.randomUUID(), "minecraft:zombie#miner:iron", Job.WORKER, true, 5);
        RaidPlanner.Candidate plain   = RaidPlanner.Candidate.virtual("minecraft:zombie#normal");
        RaidPlanner.Candidate screamer = RaidPlanner.Candidate.virtual("zenrovel:screamer#-");
        all.addAll(List.of(forager, thief, worker, plain, screamer,
            RaidPlanner.Candidate.virtual("zenrovel:brute#keeper")));

        // The two flags to pool are hot and wide. The pool must equal the list in order, which
        // shows that pool keeps the input order. The sleeper built with false, the guard, lookout,
        // recruit, keeper and raider, and the virtual brute#keeper all stay home.
        List<RaidPlanner.Candidate> coldPool = RaidPlanner.pool(all, false, false);
        h.m_246336_(coldPool.equals(List.of(forager, thief, worker, plain)),
            "The pool of a COLD nest with no lookout: " + coldPool);
        List<RaidPlanner.Candidate> hotPool = RaidPlanner.pool(all, true, false);
        // The only change from the cold pool is the worker, so heat pulls back nothing but the
        // worker.
        h.m_246336_(hotPool.equals(List.of(forager, thief, plain)), "A HOT nest sent its workers");

        // The spare Screamer joins the pool and goes with the party as its scout.
        List<RaidPlanner.Candidate> wideCold = RaidPlanner.pool(all, false, true);
        h.m_246336_(wideCold.equals(List.of(forager, thief, worker, plain, screamer)),
            "A spare Screamer did not join the pool");
        // compose is called with a size of 5, no lessons, no probe and a cart, so a spare Screamer
        // and a Griefer are each given a role of their own.
        List<RaidPlanner.Pick> withScout = RaidPlanner.compose(wideCold, 5, 0, false, true, s);
        h.m_246336_(withScout.stream().anyMatch(p -> p.who() == screamer && p.role() == RaidRole.SCOUT)
                && withScout.stream().anyMatch(p -> p.who() == thief && p.role() == RaidRole.THIEF),
            "The spare Screamer did not go as the scout (or the Griefer as the thief): " + withScout);

        // Party sizes by pool size, with and without a Blood Moon.
        h.m_246336_(RaidPlanner.partySize(10, false, 0, 0, false, s) == 6
                && RaidPlanner.partySize(30, false, 0, 0, false, s) == 18
                && RaidPlanner.partySize(30, true, 0, 0, false, s) == 23
                && RaidPlanner.partySize(3, false, 0, 0, false, s) == 0,
            "Party sizes: 10 -> " + RaidPlanner.partySize(10, false, 0, 0, false, s)
                + ", 30 -> " + RaidPlanner.partySize(30, false, 0, 0, false, s)
                + ", 30 moon -> " + RaidPlanner.partySize(30, true, 0, 0, false, s)
                + ", 3 -> " + RaidPlanner.partySize(3, false, 0, 0, false, s));
        // Neither danger nor the WALLS lesson adds members.
        h.m_246336_(RaidPlanner.partySize(20, false, 6, 0, false, s) == 14
                && RaidPlanner.partySize(20, false, 0, Lesson.WALLS.bit, false, s) == 14,
            "Danger and the WALLS lesson do not add members");

        // The first raid on a base is a probe: 10 members, also on a Blood Moon, with one Brute
        // and no Sapper. On the second raid the probe is over.
        NestMemory.TargetMemory fresh = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 0L, 0L);
        // The target is fresh, with raids = 0, so isProbe should be true. On the second raid the
        // probe is over, and that is checked further down by setting raids to 1.
        boolean probe = RaidPlanner.isProbe(fresh, s);
        List<RaidPlanner.Candidate> big = new ArrayList<>(RaidTestKit.virtual("zenrovel:brute#-", 2));
        big.addAll(RaidTestKit.virtual("zenrovel:sapper#-", 2));
        big.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 26));
        // With 30 candidates the plain size would be 18, and the probe caps it at 10. The moon
        // check that follows shows the cap also holds on a Blood Moon.
        int probeSize = RaidPlanner.partySize(big.size(), false, 0, 0, probe, s);
        List<RaidPlanner.Pick> probeParty = RaidPlanner.compose(big, probeSize, 0, probe, true, s);
        h.m_246336_(probe && probeSize == 10
                && RaidPlanner.partySize(big.size(), true, 0, 0, true, s) == 10
                && probeParty.size() == 10
                && RaidTestKit.count(probeParty, "zenrovel:brute#-") == 1L
                && RaidTestKit.count(probeParty, "zenrovel:sapper#-") == 0L,
            "The probe: " + probeSize + " " + probeParty);
        // probeFirst = false turns the probe off.
        RaidSettings noProbe = s.with(b -> b.probeFirst = false);
        // When probeFirst is off, the first raid is not a probe, and 30 candidates give the normal
        // 18 members.
        h.m_246336_(!RaidPlanner.isProbe(fresh, noProbe)
                && RaidPlanner.partySize(big.size(), false, 0, 0, RaidPlanner.isProbe(fresh, noProbe), noProbe) == 18,
            "probeFirst = false still capped the first raid");
        fresh.raids = 1;
        h.m_277053_(RaidPlanner.isProbe(fresh, s), "A second raid is still a probe");

        // A minParty above the probe cap or maxParty wins over the cap, but a pool smaller than
        // minParty sends no party.
        RaidSettings min11 = s.with(b -> b.minParty = 11);
        RaidSettings min12 = s.with(b -> b.minParty = 12);
        RaidSettings min24 = s.with(b -> b.minParty = 24);
        // minParty takes priority over both the probe cap of 10 and maxParty. For example,
        // minParty 24 with a pool of 30 gives 24 members. The exception is a pool smaller than
        // minParty: a pool of 23 against 24 gives 0.
        h.m_246336_(RaidPlanner.partySize(30, false, 0, 0, true, min11) == 11
                && RaidPlanner.partySize(30, true, 0, 0, true, min12) == 12
                && RaidPlanner.partySize(30, false, 0, 0, true, min12) == 12
                && RaidPlanner.partySize(30, false, 0, 0, false, min24) == 24
                && RaidPlanner.partySize(23, false, 0, 0, false, min24) == 0,
            "minParty above a cap: probe 11 -> " + RaidPlanner.partySize(30, false, 0, 0, true, min11)
                + ", moon probe 12 -> " + RaidPlanner.partySize(30, true, 0, 0, true, min12)
                + ", 24 over maxParty 20 -> " + RaidPlanner.partySize(30, false, 0, 0, false, min24)
                + ", pool 23 < 24 -> " + RaidPlanner.partySize(23, false, 0, 0, false, min24));
        h.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_lessons", m_177042_ = 100)
    public static void raidLessonsShapeTheParty(GameTestHelper h) {
        setup(h);
        RaidSettings s = RaidSettings.DEFAULTS;
        List<RaidPlanner.Candidate> pool = lessonPool();
        // The same pool is composed at sizes 8 and 10, so the effect of each lesson can be
        // compared against a baseline with no lesson.
        List<RaidPlanner.Pick> plain8  = RaidPlanner.compose(pool, 8, 0, false, true, s);
        List<RaidPlanner.Pick> plain10 = RaidPlanner.compose(pool, 10, 0, false, true, s);
        h.m_246336_(plain8.size() == 8
                && RaidTestKit.count(plain8, RaidRole.THIEF) == 2L
                && RaidTestKit.count(plain8, RaidRole.COLLECTOR) == 1L
                && RaidTestKit.count(plain8, RaidRole.BREAKER) == 2L
                && RaidTestKit.count(plain8, RaidRole.GUARD) == 1L
                && RaidTestKit.count(plain8, "zenrovel:bloater#-") == 0L
                && RaidTestKit.count(plain8, "zenrovel:marauder#-") == 0L,
            "The party of 8 with no lesson: " + plain8);

        // WALLS: more breakers, and the first is a Sapper.
        List<RaidPlanner.Pick> walls = RaidPlanner.compose(pool, 10, Lesson.WALLS.bit, false, true, s);
        // orElseThrow fails the test at once if a party has no breaker, rather than letting a null
        // slip through.
        RaidPlanner.Pick firstBreaker = walls.stream().filter(p -> p.role() == RaidRole.BREAKER).findFirst().orElseThrow();
        RaidPlanner.Pick plainBreaker = plain10.stream().filter(p -> p.role() == RaidRole.BREAKER).findFirst().orElseThrow();
        // At size 10 the party has 3 breakers without WALLS and 4 with it. With WALLS the first
        // breaker is a Sapper rather than a Brute, so the order of the breakers matters and not
        // only their number.
        h.m_246336_(RaidTestKit.count(walls, RaidRole.BREAKER) == 4L
                && firstBreaker.who().kind().equals("zenrovel:sapper#-")
                && RaidTestKit.count(plain10, RaidRole.BREAKER) == 3L
                && plainBreaker.who().kind().equals("zenrovel:brute#-"),
            "WALLS: breakers " + RaidTestKit.count(walls, RaidRole.BREAKER)
                + ", first " + firstBreaker + "; without: "
                + RaidTestKit.count(plain10, RaidRole.BREAKER) + ", first " + plainBreaker);

        // RANGED: +1 Bloater.
        List<RaidPlanner.Pick> ranged = RaidPlanner.compose(pool, 8, Lesson.RANGED.bit, false, true, s);
        h.m_246336_(RaidTestKit.count(ranged, "zenrovel:bloater#-") == 1L,
            "RANGED brought no Bloater: " + ranged);

        // GOLEMS: party +2, warriors +2.
        int base = RaidPlanner.partySize(20, false, 0, 0, false, s);
        // GOLEMS adds 2 to the party size. The extra two are warriors, and the thief and breaker
        // counts stay the same.
        int withG = RaidPlanner.partySize(20, false, 0, Lesson.GOLEMS.bit, false, s);
        List<RaidPlanner.Pick> golems = RaidPlanner.compose(pool, withG, Lesson.GOLEMS.bit, false, true, s);
        List<RaidPlanner.Pick> before = RaidPlanner.compose(pool, base, 0, false, true, s);
        h.m_246336_(withG == base + 2
                && RaidTestKit.count(golems, "minecraft:zombie#warrior:iron")
                    == RaidTestKit.count(before, "minecraft:zombie#warrior:iron") + 2L
                && RaidTestKit.count(golems, RaidRole.THIEF) == RaidTestKit.count(before, RaidRole.THIEF)
                && RaidTestKit.count(golems, RaidRole.BREAKER) == RaidTestKit.count(before, RaidRole.BREAKER),
            "GOLEMS: sizes " + base + " -> " + withG
                + ", warriors " + RaidTestKit.count(before, "minecraft:zombie#warrior:iron")
                + " -> " + RaidTestKit.count(golems, "minecraft:zombie#warrior:iron"));

        // CART: 2 cart guards; no cart, no guards.
        h.m_246336_(RaidTestKit.count(RaidPlanner.compose(pool, 8, Lesson.CART.bit, false, true, s), RaidRole.GUARD) == 2L
                && RaidTestKit.count(RaidPlanner.compose(pool, 8, 0, false, false, s), RaidRole.GUARD) == 0L,
            "CART did not bring 2 cart guards");

        // LIGHT: one Marauder more, and 3 thieves.
        List<RaidPlanner.Pick> light = RaidPlanner.compose(pool, 8, Lesson.LIGHT.bit, false, true, s);
        h.m_246336_(RaidTestKit.count(light, "zenrovel:marauder#-")
                    == RaidTestKit.count(plain8, "zenrovel:marauder#-") + 1L
                && RaidTestKit.count(light, RaidRole.THIEF) == 3L,
            "LIGHT did not bring a Marauder more: " + light);

        // collectors = false takes no collector but still fills the party.
        List<RaidPlanner.Pick> noCollectors = RaidPlanner.compose(pool, 30, 0, false, true, s.with(b -> b.collectors = false));
        // When collectors are turned off, the party still fills all 30 places from the rest of the
        // pool.
        h.m_246336_(RaidTestKit.count(noCollectors, "zenrovel:collector#-") == 0L && noCollectors.size() == 30,
            "collectors = false still took a collector: " + noCollectors);

        // Learning: NO_CAMP -> LIGHT; a lost cart -> CART; a won raid clears the older lessons.
        Raid lesson = finished(0, 3, true);
        lesson.broke = 0;
        lesson.deaths.ranged = 2;
        lesson.deaths.golem = 1;
        int bits = RaidPlanner.lessonsOf(lesson);
        h.m_246336_(Lesson.WALLS.in(bits) && Lesson.RANGED.in(bits) && Lesson.GOLEMS.in(bits),
            "The lessons of a beaten raid: " + bits);
        NestMemory memory = new NestMemory();
        NestMemory.TargetMemory target = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 0L, 0L);
        Raid noCamp = finished(0, 0, false);
        noCamp.end = RaidEnd.NO_CAMP;
        // A fixed seed keeps learn repeatable, in case it draws from the random source.
        RaidPlanner.learn(memory, target, noCamp, RaidOutcome.ABORTED, 10L, RandomSource.m_216335_(1L), s);
        // A camp that was never set up teaches LIGHT, and that is the only lesson the target then
        // holds.
        h.m_246336_(target.lessons == Lesson.LIGHT.bit, "No camp did not teach LIGHT: " + target.lessons);
        Raid cartLost = finished(20, 0, true);
        cartLost.cart.state = Raid.CartState.LOST;
        // After a win, target.lessons holds only CART. The earlier LIGHT is cleared, and the lost
        // cart's lesson is added, so the clearing happens before the new lesson is set.
        RaidPlanner.learn(memory, target, cartLost, RaidOutcome.WON, 12L, RandomSource.m_216335_(1L), s);
        h.m_246336_(target.lessons == Lesson.CART.bit && target.won == 1,
            "A won raid did not clear the lessons, or a lost cart did not teach CART: " + target.lessons);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_feasible", m_177042_ = 100)
    public static void raidTargetScoreAndFeasibility(GameTestHelper h) {
        setup(h);
        RaidSettings s = RaidSettings.DEFAULTS;

        // Feasibility by time of day and distance.
        h.m_246336_(RaidPlanner.feasible(14300L, 320.0, s) && !RaidPlanner.feasible(14400L, 320.0, s)
                && RaidPlanner.feasible(15900L, 150.0, s),
            "Feasibility: 320 blocks at 14300 and 14400, 150 blocks at 15900");

        // The camp ring follows the base's radius and the lessons.
        h.m_246336_(RaidPlanner.campMid(0, 0, s) == 35.0
                && RaidPlanner.campMin(30, 0, s) == 46 && RaidPlanner.campMax(30, 0, s) == 56
                && RaidPlanner.campMin(0, Lesson.CART.bit, s) == 38
                && RaidPlanner.campMax(0, Lesson.LIGHT.bit, s) == 56,
            "The camp ring does not follow the base's radius or the lessons");

        // Value: wealth wins, danger lowers 6 a point, and a lesson lowers 3.
        long day = 40L;
        NestMemory.TargetMemory rich   = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 1000, 0, day, 0L);
        NestMemory.TargetMemory poorer = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 100, 0, day, 0L);
        NestMemory.TargetMemory feared = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 1000, 3, day, 0L);
        NestMemory.TargetMemory taught = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 1000, 0, day, 0L);
        taught.lessons = Lesson.WALLS.bit;
        double r = RaidPlanner.score(rich, day);
        h.m_246336_(r > RaidPlanner.score(poorer, day), "A richer base does not win");
        // Danger 3 lowers the score by 18, which is 3 times 6. One lesson, WALLS, lowers it by 3.
        // Both are compared with a tolerance because score returns a double.
        h.m_246336_(Math.abs(r - RaidPlanner.score(feared, day) - 18.0) < 1e-6
                && Math.abs(r - RaidPlanner.score(taught, day) - 3.0) < 1e-6,
            "Danger (6 a point) and lessons (3) do not lower the score: "
                + r + " " + RaidPlanner.score(feared, day) + " " + RaidPlanner.score(taught, day));
        // The danger fades 1 per 3 days.
        h.m_246336_(feared.dangerEff(day + 3L) == 2 && feared.dangerEff(day + 9L) == 0
                && feared.dangerEff(day + 2L) == 3, "The danger does not fade 1 per 3 days");
        // A base raided 2 days ago is 8 points less wanted.
        rich.lastRaid = day - 2L;
        // Being raided 2 days ago lowers the score by 8, which points to 4 points per day since
        // the last raid.
        h.m_246336_(Math.abs(r - RaidPlanner.score(rich, day) - 8.0) < 1e-6, "A base raided 2 days ago is not 8 points less wanted");

        // Below minWealth a base is off-limits, except on a Blood Moon.
        NestMemory.TargetMemory mean = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 59, 0, day, 0L);
        // A wealth of 59 is below the minimum, and a wealth of 100 is not. The minimum wealth is
        // ignored on a Blood Moon.
        h.m_246336_(!RaidPlanner.open(mean, day, false, s) && RaidPlanner.open(mean, day, true, s)
                && RaidPlanner.open(poorer, day, false, s),
            "Below minWealth only on a Blood Moon");

        // The march itself: linear progress at 16 ticks a block.
        Vec3 from = new Vec3(0.5, 64.0, 0.5);
        Vec3 camp = new Vec3(300.5, 64.0, 0.5);
        // 1600 ticks at 16 ticks a block is 100 blocks.
        h.m_246336_(RaidPlanner.marchPos(from, camp, 1000L, 2600L, 16).m_82554_(new Vec3(100.5, 64.0, 0.5)) < 1e-6
                && RaidPlanner.marchPos(from, camp, 1000L, 500L, 16).equals(from)
                && RaidPlanner.marchPos(from, camp, 1000L, 999999L, 16).m_82554_(camp) < 1e-6
                && RaidPlanner.arrived(from, camp, 1000L, 5800L, 16)
                && !RaidPlanner.arrived(from, camp, 1000L, 5784L, 16) && RaidPlanner.arrived(from, camp, 1000L, 1000L, 0),
            "The paper march is not 16 ticks a block");

        // The camp point is on the nest's side.
        h.m_246336_(RaidPlanner.campPoint(new BlockPos(400, 70, 0), new BlockPos(0, 64, 0), 35.0)
                .equals(new BlockPos(35, 64, 0))
                && RaidPlanner.campPoint(new BlockPos(20, 70, 0), new BlockPos(0, 64, 0), 35.0)
                .equals(new BlockPos(20, 70, 0)),
            "The camp point is not 35 blocks out on the nest's side (or the nest itself, for a base that close)");

        // Retreat reasons.
        RaidPlanner.OwnerState home = RaidPlanner.OwnerState.HOME;
        // Dawn comes at 21800. With 24 cart slots, 10 taken counts as full and 5 does not. AWAY
        // triggers at 200 ticks and not at 199. DEAD allows more time: it does not trigger at 200
        // but does at 600. A stall triggers at 3600 ticks without progress, a timeout after 12001
        // ticks since departure, and admin forces the end.
        h.m_246336_(RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, home, 0L, 0L, 0L, false)) == null
                && RaidPlanner.retreatReason(facts(21800L, 0, -1, 0, home, 0L, 0L, 0L, false)) == RaidEnd.DAWN
                && RaidPlanner.retreatReason(facts(15000L, 10, 24, 0, home, 0L, 0L, 0L, false)) == RaidEnd.CART_FULL
                && RaidPlanner.retreatReason(facts(15000L, 5, 24, 0, home, 0L, 0L, 0L, false)) == null
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 4, home, 0L, 0L, 0L, false)) == RaidEnd.HALF_LOST
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, RaidPlanner.OwnerState.OFFLINE, 0L, 0L, 0L, false)) == RaidEnd.OWNER_OFFLINE
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, RaidPlanner.OwnerState.AWAY, 199L, 0L, 0L, false)) == null
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, RaidPlanner.OwnerState.AWAY, 200L, 0L, 0L, false)) == RaidEnd.OWNER_AWAY
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, RaidPlanner.OwnerState.DEAD, 200L, 0L, 0L, false)) == null
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, RaidPlanner.OwnerState.DEAD, 600L, 0L, 0L, false)) == RaidEnd.OWNER_AWAY
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, home, 0L, 3600L, 0L, false)) == RaidEnd.STALL
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, home, 0L, 0L, 12001L, false)) == RaidEnd.TIMEOUT
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, home, 0L, 0L, 0L, true)) == RaidEnd.ADMIN,
            "The retreat rules are wrong");
        h.m_177412_();
    }

    // Raid facts for the retreat rules, with the fields these tests do not vary held fixed.
    private static RaidPlanner.RaidFacts facts(long tod, int taken, int cartSlots, int lost,
            RaidPlanner.OwnerState owners, long away, long sinceProgress, long sinceDepart, boolean admin) {
        // Only the arguments these tests vary are passed through. The rest stay fixed so that no
        // other retreat rule can fire by accident: a cart that is not full, no flag raised, a
        // party of 8 and a stall limit of 3600 ticks. With a party of 8, losing 4 members is
        // exactly half, which is the HALF_LOST case below.
        return new RaidPlanner.RaidFacts(tod, false, taken, cartSlots, false, 0, true, lost, 8, owners, false, away,
                sinceProgress, sinceDepart, admin, 3600);
    }
}
