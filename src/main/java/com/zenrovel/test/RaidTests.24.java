package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidSettings;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Tests for the night the dead come raiding. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    /** Number of picks that are a Brute or a Sapper. */
    private static long heavies(List<RaidPlanner.Pick> picks) {
        // Heavies are matched by exact kind string, variant suffix included, so a Brute or Sapper
        // written with any other suffix is not counted.
        return picks.stream().filter(p -> "zenrovel:brute#-".equals(p.kind())
                || "zenrovel:sapper#-".equals(p.kind())).count();
    }

    /** Number of picks re-kinded into the given kind. */
    private static long rekinded(List<RaidPlanner.Pick> picks, String kind) {
        // becomes is null for a pick that keeps its own kind; kind.equals(null) is false, so such
        // picks are never counted here.
        return picks.stream().filter(p -> kind.equals(p.becomes())).count();
    }

    /** On a normal night only the nearer nest raids; under the blood moon each base gets a raid of its own. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_moon_nests", m_177042_ = 1200)
    public static void bloodMoonFindsANestForEveryBase(GameTestHelper helper) {
        setup(helper);
        paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            long day = level.m_46468_() / 24000L;
            BlockPos baseA = helper.m_177449_(new BlockPos(7, 2, 7));
            BlockPos baseB = baseA.m_7918_(0, 0, 100);
            RaidTestKit.playerAt(helper, baseB);
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(NestAccess.loaded(level, baseB),
                            "(the base 100 south is not loaded yet)"))
                    .m_177562_(() -> {
                Nest x = RaidTestKit.raidNest(helper, -100, 0, NestTemp.COLD);
                Nest y = RaidTestKit.raidNest(helper, 250, 0, NestTemp.COLD);
                UUID ownerA = RaidTestKit.absent(helper, baseA);
                UUID ownerB = RaidTestKit.absent(helper, baseB);
                for (Nest n : new Nest[]{x, y}) {
                    RaidTestKit.target(helper, n, baseA, new UUID[]{ownerA});
                    RaidTestKit.target(helper, n, baseB, new UUID[]{ownerB});
                }
                // Sends any raid home and forgets the night's decision, so both nests can decide again.
                Runnable newNight = () -> {
                    for (Nest nest : new Nest[]{x, y}) {
                        if (NestManager.bank(level, nest).raid != null) {
                            // A nest still holding a raid from the last phase is sent home first,
                            // so its bank's raid slot is free before the next decision.
                            RaidDirector.home(level, nest);
                        }
                        // Clearing decided, nextRaidDay and every target's avoidUntil to -1 lets
                        // the next check treat the night as undecided; without it a nest that
                        // already decided today would answer from memory and the later asserts
                        // would test nothing.
                        nest.memory.decided = -1L;
                        nest.memory.nextRaidDay = -1L;
                        nest.memory.targets.forEach(t -> t.avoidUntil = -1L);
                    }
                };
                Raid one = RaidDirector.check(level, x, level.m_46467_());
                helper.m_246336_(one != null, "No raid from X on a normal night: " + x.raidWhy);
                helper.m_246336_(RaidDirector.check(level, y, level.m_46467_()) == null && "target".equals(y.raidWhy),
                        "Y raided a base nearer X on a normal night: " + y.raidWhy);
                newNight.run();
                SZConfig.testRaidMoon = true;
                // Under the moon Y must still decline while X, the nearer nest, has not yet
                // checked, and it must not mark its own day as decided, or it could never raid
                // later that night.
                helper.m_246336_(RaidDirector.check(level, y, level.m_46467_()) == null && "target".equals(y.raidWhy)
                        && y.memory.decided != day, "Y did not wait for the nearer X: " + y.raidWhy);
                // X is checked first so that Y's following check sees X already committed to one
                // base and is free to take the other.
                Raid rx = RaidDirector.check(level, x, level.m_46467_());
                Raid ry = RaidDirector.check(level, y, level.m_46467_());
                // Distinct targets and distinct owner sets show the moon gave each base its own
                // raid rather than two raids on one base.
                helper.m_246336_(rx != null && ry != null && !rx.target.equals(ry.target)
                                && !rx.owners.equals(ry.owners),
                        "Under the moon, not one raid on each base: X "
                                + (rx != null ? RaidTestKit.rel(helper, rx.target) : x.raidWhy) + ", Y "
                                + (ry != null ? RaidTestKit.rel(helper, ry.target) : y.raidWhy));
                // With Y at stage 1, X alone raids.
                newNight.run();
                // Stage 1 is below what a nest needs to raid, so Y must refuse with the reason
                // "stage" while X raids alone.
                y.stage = 1;
                Raid only = RaidDirector.check(level, x, level.m_46467_());
                // A second check by X on the same night must return null: a nest that has launched
                // does not launch twice.
                helper.m_246336_(only != null && RaidDirector.check(level, x, level.m_46467_()) == null
                                && RaidDirector.check(level, y, level.m_46467_()) == null && "stage".equals(y.raidWhy),
                        "One nest only: " + (only != null ? "one raid" : x.raidWhy) + ", Y " + y.raidWhy);
                // Y goes back to stage 2 before the reset so the out-of-reach case below isolates
                // distance, not stage.
                y.stage = 2;
                newNight.run();
                // A base 400 blocks off is out of reach for both nests.
                BlockPos far = baseA.m_7918_(0, 0, 400);
                UUID ownerFar = RaidTestKit.absent(helper, far);
                for (Nest n : new Nest[]{x, y}) {
                    // Targets are cleared so the only known base is the far one; otherwise a
                    // nearer remembered base would be picked.
                    n.memory.targets.clear();
                    RaidTestKit.target(helper, n, far, new UUID[]{ownerFar});
                    // At 400 blocks both nests must refuse with "target", showing the reach limit
                    // holds even with the moon on.
                    helper.m_246336_(RaidDirector.check(level, n, level.m_46467_()) == null
                                    && "target".equals(n.raidWhy),
                            "A base 400 off was raided: " + n.raidWhy);
                }
            }).m_177543_();
        });
    }

    /** Under the moon a small nest waits, and a bigger one takes the base from it. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_moon_small", m_177042_ = 100)
    public static void aSmallNestLeavesTheBaseToABiggerOne(GameTestHelper helper) {
        setup(helper);
        paper();
        SZConfig.testRaidMoon = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            long now = level.m_46467_();
            long day = level.m_46468_() / 24000L;
            Nest x = RaidTestKit.raidNest(helper, -100, 0, NestTemp.COLD);
            Nest y = RaidTestKit.raidNest(helper, 250, 0, NestTemp.COLD);
            x.virtual.clear();
            x.virtual.put("minecraft:zombie#normal", 2);
            y.virtual.clear();
            y.virtual.put("minecraft:zombie#warrior:iron", 20);
            ServerPlayer owner = RaidTestKit.owner(helper, 7, 7);
            RaidTestKit.target(helper, x, 7, 7, new UUID[]{owner.m_20148_()});
            RaidTestKit.target(helper, y, 7, 7, new UUID[]{owner.m_20148_()});
            // Y waits for the nearer X without deciding its day, so it can still act after X's own
            // check.
            helper.m_246336_(RaidDirector.check(level, y, now) == null && "target".equals(y.raidWhy)
                    && y.memory.decided != day, "Y did not wait for the nearer X: " + y.raidWhy);
            // X, with only two zombies, declines with "party" on its first check and stays
            // undecided, leaving the base open.
            helper.m_246336_(RaidDirector.check(level, x, now) == null && "party".equals(x.raidWhy)
                            && x.memory.decided != day && NestManager.bank(level, x).raid == null,
                    "X's first check: " + x.raidWhy);
            // One tick later the bigger Y takes the base; its raid size of 15 comes from twenty
            // iron warriors under the moon rules.
            Raid ry = RaidDirector.check(level, y, now + 1L);
            helper.m_246336_(ry != null && ry.size == 15,
                    "Y did not take the base from the small X: " + (ry != null ? ry.size : y.raidWhy));
            // With Y holding the base, X is refused as "locked" and still undecided, since the
            // night's window has not closed.
            helper.m_246336_(RaidDirector.check(level, x, now + 200L) == null && "locked".equals(x.raidWhy)
                    && x.memory.decided != day, "X's second check: " + x.raidWhy);
            // At the close of the raid window X's night gets decided.
            SZConfig.testRaidAnyTime = false;
            // Time is moved to 16000 and the finally block always restores 18000 and any-time
            // raiding, so a failed assert cannot leak these settings into later checks.
            NestTestKit.time(helper, 16000L);
            try {
                // The tick at the window's close is what settles an undecided nest's night to
                // today.
                RaidDirector.tick(level, x, level.m_46467_(), false);
                helper.m_246336_(x.memory.decided == day, "X's night not decided at the window's close");
            } finally {
                NestTestKit.time(helper, 18000L);
                SZConfig.testRaidAnyTime = true;
            }
            // Without Y, X goes at its second check with a re-kinded Sapper.
            RaidDirector.home(level, y);
            y.stage = 1;
            x.memory.decided = -1L;
            // Resetting the director's shared state clears Y's lock on the base, so X is judged as
            // if alone.
            RaidDirector.testReset();
            long later = level.m_46467_();
            // X's second chance comes exactly 200 ticks after its first check; at 199 ticks it
            // must still refuse.
            helper.m_246336_(RaidDirector.check(level, x, later) == null && "party".equals(x.raidWhy)
                            && RaidDirector.check(level, x, later + 200L - 1L) == null,
                    "Without Y, X went at its first check");
            // At the 200th tick X goes with both of its zombies, one of them re-kinded from a
            // normal zombie into a Sapper breaker.
            Raid rx = RaidDirector.check(level, x, later + 200L);
            helper.m_246336_(rx != null && rx.size == 2 && rx.reserve.size() == 2 && rx.reserve.stream()
                            .filter(k -> "zenrovel:sapper#-".equals(k.kind())
                                    && "minecraft:zombie#normal".equals(k.was()))
                            .count() == 1L,
                    "Without Y, X's second check: " + (rx != null ? rx.size + " " + rx.reserve : x.raidWhy));
            // With onBloodMoon off, a nest of 2 decides its night at once.
            RaidDirector.home(level, x);
            // With onBloodMoon off a small nest does not wait for a second check: its "party"
            // refusal also settles the day.
            SZConfig.testRaidOnBloodMoon = false;
            x.memory.decided = -1L;
            x.memory.nextRaidDay = -1L;
            RaidDirector.testReset();
            helper.m_246336_(RaidDirector.check(level, x, later) == null && "party".equals(x.raidWhy)
                            && x.memory.decided == day,
                    "onBloodMoon off, a nest of 2: " + x.raidWhy + ", decided " + (x.memory.decided == day));
            helper.m_177412_();
        });
    }

    /** Every composed party gets a breaker: a heavy when there is one, otherwise a re-kinded plain zombie. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_breaker", m_177042_ = 100)
    public static void everyPartyHasABreaker(GameTestHelper helper) {
        setup(helper);
        RaidSettings s = RaidSettings.DEFAULTS;
        // The Brute goes along as the breaker.
        List<RaidPlanner.Candidate> heavyPool = new ArrayList<>(RaidTestKit.virtual("zenrovel:brute#-", 1));
        heavyPool.addAll(RaidTestKit.virtual("zenrovel:sapper#-", 2));
        heavyPool.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 10));
        // The plain compose call takes pool, party size, lesson bits, probe flag, guard flag and
        // settings; the longer form below also passes wing and stage values.
        List<RaidPlanner.Pick> plain = RaidPlanner.compose(heavyPool, 8, 0, false, true, s);
        helper.m_246336_(plain.stream().anyMatch(p -> p.role() == RaidRole.BREAKER
                        && "zenrovel:brute#-".equals(p.kind())),
                "The Brute stayed home: " + plain);
        // With the WALLS lesson the first breaker is a Sapper.
        RaidPlanner.Pick firstWalls = RaidPlanner.compose(heavyPool, 8, Lesson.WALLS.bit, false, true, s).stream()
                .filter(p -> p.role() == RaidRole.BREAKER).findFirst().orElseThrow();
        helper.m_246336_("zenrovel:sapper#-".equals(firstWalls.kind()),
                "WALLS: the first breaker is no Sapper: " + firstWalls);

        // A probe takes one heavy, the Brute, and re-kinds nobody.
        List<RaidPlanner.Candidate> big = new ArrayList<>(RaidTestKit.virtual("zenrovel:brute#-", 2));
        big.addAll(RaidTestKit.virtual("zenrovel:sapper#-", 2));
        big.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 26));
        // A probe of 10 from 30 takes exactly one heavy, the Brute, and never re-kinds, even with
        // a second Brute and two Sappers to spare.
        List<RaidPlanner.Pick> probe = RaidPlanner.compose(big, 10, 0, true, true, s);
        helper.m_246336_(probe.size() == 10 && heavies(probe) == 1
                        && RaidTestKit.count(probe, "zenrovel:brute#-") == 1
                        && probe.stream().noneMatch(p -> p.becomes() != null),
                "A probe: " + probe);

        // A LIGHT party of four: a scout, the Brute as breaker and two thieves, no Collector.
        List<RaidPlanner.Candidate> five = new ArrayList<>();
        for (String k : new String[]{"zenrovel:screamer#-", "zenrovel:griefer#-", "zenrovel:marauder#-",
                "zenrovel:collector#-", "zenrovel:brute#-"}) five.add(RaidPlanner.Candidate.virtual(k));
        // Under the LIGHT lesson the order is fixed: scout first, breaker second, then thieves,
        // and the Collector is left out.
        List<RaidPlanner.Pick> four = RaidPlanner.compose(five, 4, Lesson.LIGHT.bit, false, true, s);
        helper.m_246336_(four.size() == 4
                        && four.get(0).role() == RaidRole.SCOUT
                        && four.get(1).role() == RaidRole.BREAKER
                        && "zenrovel:brute#-".equals(four.get(1).kind())
                        && four.get(2).role() == RaidRole.THIEF
                        && four.get(3).role() == RaidRole.THIEF
                        && RaidTestKit.count(four, "zenrovel:collector#-") == 0,
                "A LIGHT party of 4: " + four);

        // Two wings with one Brute: the other wing gets a re-kinded Sapper.
        List<RaidPlanner.Candidate> oneBrute = new ArrayList<>(RaidTestKit.virtual("zenrovel:brute#-", 1));
        oneBrute.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 12));
        // Two wings each need a breaker; with a single Brute, the second wing's breaker is one
        // normal zombie re-kinded a Sapper.
        List<RaidPlanner.Pick> wings = RaidPlanner.compose(oneBrute, 10, 0, false, true, true, 2, 2, false, s);
        helper.m_246336_(wings.size() == 10 && RaidTestKit.count(wings, "zenrovel:brute#-") == 1
                        && rekinded(wings, "zenrovel:sapper#-") == 1,
                "Two wings with one Brute: " + wings);

        // With the moon's help on, no plain zombie is re-kinded.
        List<RaidPlanner.Candidate> plains = new ArrayList<>(RaidTestKit.virtual("minecraft:zombie#normal", 8));
        plains.addAll(RaidTestKit.virtual("minecraft:zombie#miner:iron", 2));
        // With the moon's help on, the last argument true, the party keeps every zombie's own
        // kind.
        helper.m_246336_(RaidPlanner.compose(plains, 10, 0, false, true, true, 2, 2, true, s).stream()
                        .noneMatch(p -> p.becomes() != null),
                "A plain zombie re-kinded with the moon's help on");

        // A loot party with no fighter still gets a re-kinded Sapper.
        List<RaidPlanner.Candidate> thieves = new ArrayList<>();
        for (String k : new String[]{"zenrovel:screamer#-", "zenrovel:griefer#-", "zenrovel:griefer#-",
                "zenrovel:collector#-"}) thieves.add(RaidPlanner.Candidate.virtual(k));
        thieves.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 4));
        // partySize on this pool of 8 gives 5: a Screamer, two Griefers and the Collector, plus
        // one normal zombie re-kinded a Sapper, with no fighter role.
        List<RaidPlanner.Pick> noFighter = RaidPlanner.compose(thieves,
                RaidPlanner.partySize(thieves.size(), false, 0, 0, false, s), 0, false, true, s);
        helper.m_246336_(noFighter.size() == 5 && rekinded(noFighter, "zenrovel:sapper#-") == 1
                        && RaidTestKit.count(noFighter, "zenrovel:griefer#-") == 2
                        && RaidTestKit.count(noFighter, "zenrovel:collector#-") == 1
                        && noFighter.stream().noneMatch(p -> p.role() == RaidRole.FIGHTER),
                "A loot party of 5 with no fighter: " + noFighter);

        // No fighter, no guard: a plain zombie is re-kinded and the Iron Miner stays home.
        List<RaidPlanner.Candidate> tool = new ArrayList<>();
        for (String k : new String[]{"zenrovel:screamer#-", "zenrovel:griefer#-",
                "zenrovel:collector#-", "minecraft:zombie#miner:iron"}) tool.add(RaidPlanner.Candidate.virtual(k));
        tool.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 2));
        // With guard off and no fighter, a normal zombie is re-kinded as the breaker and the Iron
        // Miner is not taken at all.
        List<RaidPlanner.Pick> noGuard = RaidPlanner.compose(tool, 4, 0, false, false, s);
        helper.m_246336_(noGuard.size() == 4
                        && rekinded(noGuard, "zenrovel:sapper#-") == 1
                        && RaidTestKit.count(noGuard, "minecraft:zombie#miner:iron") == 0
                        && noGuard.stream().filter(p -> p.role() == RaidRole.BREAKER).count() == 1,
                "No fighter, no guard: " + noGuard);

        // With no heavy, a plain zombie becomes the breaker: a Sapper at stage 2, a Brute at stage 3.
        for (int stage : new int[]{2, 3}) {
            // The stage sets what a normal zombie turns into: a Sapper at stage 2, a Brute from
            // stage 3 up.
            String as = stage >= 3 ? "zenrovel:brute#-" : "zenrovel:sapper#-";
            List<RaidPlanner.Pick> picks = RaidPlanner.compose(plains, 6, 0, false, true, true, 1, stage, false, s);
            RaidPlanner.Pick made = picks.stream().filter(p -> p.becomes() != null).findFirst().orElse(null);
            helper.m_246336_(picks.size() == 6 && rekinded(picks, as) == 1
                            && made != null && made.role() == RaidRole.BREAKER
                            && "minecraft:zombie#normal".equals(made.who().kind()) && as.equals(made.kind()),
                    "Stage " + stage + ", no heavy: " + picks);
        }

        // Warriors stay fighters; the one plain zombie is re-kinded a Sapper.
        List<RaidPlanner.Candidate> warriors = new ArrayList<>(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 6));
        warriors.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 1));
        // The one normal zombie becomes the Sapper and three iron warriors fill the rest as
        // fighters.
        List<RaidPlanner.Pick> swapped = RaidPlanner.compose(warriors, 4, 0, false, false, false, 1, 2, false, s);
        helper.m_246336_(swapped.size() == 4 && rekinded(swapped, "zenrovel:sapper#-") == 1
                        && RaidTestKit.count(swapped, "minecraft:zombie#warrior:iron") == 3,
                "No plain fighter: " + swapped);

        // Sleepers are never re-kinded: the Iron Miners break.
        List<RaidPlanner.Candidate> sleepers = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            sleepers.add(RaidPlanner.Candidate.sleeper(UUID.randomUUID(), "minecraft:zombie#normal",
                    Job.FORAGER, true, 0));
        }
        for (int i = 0; i < 2; i++) {
            sleepers.add(RaidPlanner.Candidate.sleeper(UUID.randomUUID(), "minecraft:zombie#miner:iron",
                    Job.WORKER, true, 0));
        }
        // Sleepers are never re-kinded, so with no heavy present the Iron Miners serve as
        // breakers.
        List<RaidPlanner.Pick> tools = RaidPlanner.compose(sleepers, 6, 0, false, true, s);
        helper.m_246336_(tools.size() == 6
                        && tools.stream().noneMatch(p -> p.becomes() != null)
                        && heavies(tools) == 0
                        && tools.stream().filter(p -> p.role() == RaidRole.BREAKER)
                        .allMatch(p -> "minecraft:zombie#miner:iron".equals(p.kind())),
                "All sleepers: " + tools);

        // On a real nest: the re-kinded Sapper is mustered, sent home, and brought out.
        paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = RaidTestKit.raidNest(helper, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            n.virtual.clear();
            n.virtual.put("minecraft:zombie#normal", 6);
            NestMemory.TargetMemory t = RaidTestKit.target(helper, n, 7, 7,
                    new UUID[]{RaidTestKit.absent(helper, 7, 7)});
            t.raids = 1;
            int population = NestManager.population(level, n);
            // A copy of the virtual counts is taken to prove a raid sent home before anyone came
            // out leaves them unchanged.
            Object2IntOpenHashMap<String> before = new Object2IntOpenHashMap<>(n.virtual);
            Raid r = RaidTestKit.paperRaid(helper, n, t);
            // One plain zombie is mustered as a Sapper breaker; the population stays the same.
            List<Raid.Reserved> made = r.reserve.stream().filter(k -> k.was() != null).toList();
            // The muster moves r.size normal zombies out of the virtual count; re-kinding one into
            // a Sapper leaves the population the same.
            helper.m_246336_(made.size() == 1 && "zenrovel:sapper#-".equals(made.get(0).kind())
                            && "minecraft:zombie#normal".equals(made.get(0).was())
                            && made.get(0).role() == RaidRole.BREAKER
                            && n.virtual.getInt("minecraft:zombie#normal") == 6 - r.size
                            && NestManager.population(level, n) == population,
                    "The muster: " + r.reserve + ", virtual " + n.virtual
                            + ", population " + NestManager.population(level, n) + " of " + population);
            // Sent home before anyone came out, the nest is as it was.
            RaidDirector.home(level, n);
            helper.m_246336_(n.virtual.equals(before) && NestManager.population(level, n) == population,
                    "Home before it came out: " + n.virtual);
            // The night is cleared so inCamp can start a fresh raid on the same nest.
            n.memory.decided = -1;
            n.memory.nextRaidDay = -1;
            // Once it has come out, the Sapper stays a Sapper at home.
            Raid again = RaidTestKit.inCamp(helper, n, t);
            Raid.Reserved key = again.reserve.stream()
                    .filter(k -> k.was() != null).findFirst().orElseThrow();
            // Bringing the Sapper out makes its change of kind stick.
            helper.m_246336_(RaidBodies.outReserved(level, n, again, key,
                            Vec3.m_82539_(helper.m_177449_(new BlockPos(7, 2, 7)))),
                    "The Sapper did not come out");
            RaidDirector.home(level, n);
            long sappers = bank.sleepers.stream().filter(x -> "zenrovel:sapper#-".equals(x.kind)).count()
                    + n.live.stream().filter(e -> "zenrovel:sapper#-".equals(e.kind)).count();
            // After coming out the Sapper returns home as a Sapper, as a sleeper or a live one, so
            // only 5 normal zombies remain and the population is unchanged.
            helper.m_246336_(sappers == 1 && n.virtual.getInt("minecraft:zombie#normal") == 5
                            && NestManager.population(level, n) == population,
                    "Home after it came out: Sappers " + sappers
                            + ", virtual " + n.virtual
                            + ", population " + NestManager.population(level, n));
            // A moon raid with no heavy re-kinds a single Sapper as its breaker.
            Nest plainNest = RaidTestKit.raidNest(helper, 250, 0, NestTemp.COLD);
            plainNest.virtual.clear();
            plainNest.virtual.put("minecraft:zombie#normal", 20);
            plainNest.virtual.put("minecraft:zombie#miner:iron", 2);
            SZConfig.testRaidMoon = true;
            Raid moon = RaidTestKit.paperRaid(helper, plainNest, RaidTestKit.target(helper, plainNest,
                    7, 9, new UUID[]{RaidTestKit.absent(helper, 7, 9)}));
            List<Raid.Reserved> moonMade = moon.reserve.stream().filter(k -> k.was() != null).toList();
            // A moon raid of 8 or more with no heavy re-kinds exactly one zombie, and that one is
            // a Sapper breaker.
            helper.m_246336_(moon.moon && moon.size >= 8
                            && moonMade.size() == 1 && "zenrovel:sapper#-".equals(moonMade.get(0).kind())
                            && moonMade.get(0).role() == RaidRole.BREAKER,
                    "A moon raid of " + moon.size + " with no heavy: "
                            + moonMade.size() + " re-kinded, " + moon.reserve);
            RaidDirector.home(level, plainNest);
            helper.m_177412_();
        });
    }
}
