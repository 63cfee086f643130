package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.CrowWatch;
import com.zenrovel.event.TowerWatch;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidStage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)
@GameTestHolder("zenrovel")
public class CrowTests {
    /** What raids teach about TOWER, and whether a raid takes crows to a base with TOWER. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c5_learn", m_177042_ = 200)
    public static void towerLessonIsLearned(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            RaidSettings s = RaidSettings.DEFAULTS;
            NestMemory memory = new NestMemory();
            NestMemory.TargetMemory t = new NestMemory.TargetMemory(BlockPos.f_121853_,
                    UUID.randomUUID(), 500, 0, 0L, 0L);
            // Check that the helper raid really is EMPTY before learning from it, so the TOWER
            // assertions below test the EMPTY path.
            h.m_246336_(RaidPlanner.outcome(CrowTests.towerRaid(1200, 0)) == RaidOutcome.EMPTY,
                    "The test raid is not EMPTY");
            RaidPlanner.learn(memory, t, CrowTests.towerRaid(1200, 0),
                    RaidOutcome.EMPTY, 10L, RandomSource.m_216335_(1L), s);
            h.m_246336_(Lesson.TOWER.in(t.lessons),
                    "1200 ticks on a tower taught no TOWER: " + t.lessons);

            // just under the bar: no TOWER
            t.lessons = 0;
            // The TOWER threshold lies between 1180 and 1200 tower ticks; 1180 must fall short.
            RaidPlanner.learn(memory, t, CrowTests.towerRaid(1180, 0),
                    RaidOutcome.EMPTY, 12L, RandomSource.m_216335_(1L), s);
            h.m_277053_(Lesson.TOWER.in(t.lessons),
                    "1180 ticks taught TOWER: " + t.lessons);

            // a beaten raid teaches TOWER too
            Raid beaten = CrowTests.towerRaid(1500, 0);
            beaten.lost = 3;
            RaidPlanner.learn(memory, t, beaten,
                    RaidOutcome.BEATEN, 14L, RandomSource.m_216335_(1L), s);
            h.m_246336_(Lesson.TOWER.in(t.lessons),
                    "A beaten raid taught no TOWER: " + t.lessons);

            // a won raid whose crows hit keeps TOWER and drops WALLS...
            t.lessons = Lesson.TOWER.bit | Lesson.WALLS.bit;
            // In a WON raid where the crows hit (the helper's second argument), TOWER stays and
            // WALLS is cleared.
            RaidPlanner.learn(memory, t, CrowTests.towerRaid(0, 2), RaidOutcome.WON,
                    16L, RandomSource.m_216335_(1L), s);
            h.m_246336_(t.lessons == Lesson.TOWER.bit,
                    "A won raid whose crows hit: lessons " + t.lessons);

            // ...and a won raid whose crows never hit drops both
            t.lessons = Lesson.TOWER.bit | Lesson.WALLS.bit;
            RaidPlanner.learn(memory, t, CrowTests.towerRaid(1500, 0), RaidOutcome.WON,
                    18L, RandomSource.m_216335_(1L), s);
            h.m_246336_(t.lessons == 0,
                    "A won raid whose crows never hit kept " + t.lessons);

            // ABORTED is not EMPTY
            t.lessons = 0;
            Raid aborted = CrowTests.towerRaid(1500, 0);
            // A negative assaultAt marks a raid that never reached its assault, which outcome()
            // counts as ABORTED.
            aborted.assaultAt = -1L;
            h.m_246336_(RaidPlanner.outcome(aborted) == RaidOutcome.ABORTED,
                    "The test raid is not ABORTED");
            RaidPlanner.learn(memory, t, aborted, RaidOutcome.ABORTED, 20L,
                    RandomSource.m_216335_(1L), s);
            h.m_277053_(Lesson.TOWER.in(t.lessons), "An aborted raid taught TOWER");

            // crows join a raid only on a base with TOWER, and come home once the raid is gone
            Nest n = CrowTestKit.coldNest(h, 300);
            NestBank bank = NestManager.bank(level, n);
            CrowTestKit.flock(n, 7);
            long now = level.m_46467_();
            Raid r = new Raid();
            r.id = 41;
            r.day = level.m_46468_() / 24000L;
            r.since = now;
            r.target = h.m_177449_(new BlockPos(7, 2, 7));
            NestMemory.TargetMemory base = new NestMemory.TargetMemory(r.target,
                    UUID.randomUUID(), 500, 0, 0L, 0L);
            CrowDirector.joinRaid(n, r, base);
            // With no TOWER lesson on the base, joinRaid must leave all seven crows at home and
            // open no outing.
            h.m_246336_(r.crows == 0 && n.crows.home == 7 && n.crows.outs.isEmpty(),
                    "Crows went with a raid on a base with no TOWER");
            base.lessons = Lesson.TOWER.bit;
            CrowDirector.joinRaid(n, r, base);
            CrowOuting o = CrowDirector.raidOuting(n, r.id);
            // Of a flock of seven, six go with the raid and one stays home; the outing starts not
            // done and with no due-home time (-1).
            h.m_246336_(o != null && r.crows == 6 && o.n == 6 && o.size == 6 && n.crows.home == 1
                            && !o.done && o.back == -1L,
                    "The raid did not take its crows: Crows " + r.crows + ", home " + n.crows.home);
            bank.raid = r;
            // While the bank still holds this raid, a tick must not end its outing.
            CrowDirector.tick(level, n, now);
            h.m_277053_(o.done, "The RAID outing of the raid out ended");
            Raid other = new Raid();
            other.id = 42;
            bank.raid = other;
            // Once the bank holds a different raid, the outing for raid 41 ends, and it is due
            // home no earlier than this tick.
            CrowDirector.tick(level, n, now + 20L);
            h.m_246336_(o.done && o.back >= now + 20L,
                    "The RAID outing of a raid that is gone did not end: done " + o.done);
            bank.raid = null;
            // Ticking at the due-home time brings all seven home and loses none.
            CrowDirector.tick(level, n, o.back);
            h.m_246336_(n.crows.home == 7 && n.crows.outs.isEmpty() && n.crows.stats.lost == 0,
                    "Not home: " + n.crows.home);
            h.m_177412_();
        });
    }

    /** A cold nest ready to raid, with six virtual zombies and a flock of crows at home. */
    private static Nest raidingNest(GameTestHelper h, int dx, int home) {
        Nest n = RaidTestKit.raidNest(h, dx, 0, NestTemp.COLD);
        n.virtual.put("minecraft:zombie#normal", 6);
        CrowTestKit.flock(n, home);
        return n;
    }

    /** A target owned by one player that has already taught TOWER. */
    private static NestMemory.TargetMemory towerBase(GameTestHelper h, Nest n, BlockPos pos, UUID owner) {
        NestMemory.TargetMemory t = RaidTestKit.target(h, n, pos, new UUID[]{owner});
        t.lessons = Lesson.TOWER.bit;
        return t;
    }

    /** The raid's party as kind/role strings, with the suffix after the variant cut off. */
    private static List<String> party(Raid r) {
        List<String> list = new ArrayList<>();
        // Cut the part after the colon that follows the #variant, so the parties compare by kind
        // and role alone.
        r.reserve.forEach(x -> list.add(x.kind().replaceAll("(#[a-z_]+):[a-z_]+$", "$1") + "/" + x.role()));
        r.members.forEach(m -> list.add("member/" + m.role()));
        return list;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c5_muster", m_177042_ = 300)
    public static void towerRaidTakesCrows(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        RaidTestKit.arenaScale();
        // Zero live caps so the paper raids below do not depend on spawned mobs.
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 18000L);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            BlockPos at = h.m_177449_(new BlockPos(3, 2, 7));

            // one nest raids with crow raids off, one with them on
            Nest plain = CrowTests.raidingNest(h, 150, 7);
            Nest crows = CrowTests.raidingNest(h, 160, 7);

            // with crow raids off no crows go
            SZConfig.testCrowRaids = false;
            Raid without = RaidTestKit.paperRaid(h, plain, CrowTests.towerBase(h, plain, at, owner.m_20148_()));
            h.m_246336_(without.crows == 0 && plain.crows.home == 7 && plain.crows.outs.isEmpty(),
                    "Crows went with crows.raids off");

            SZConfig.testCrowRaids = true;
            Raid r = RaidTestKit.paperRaid(h, crows, CrowTests.towerBase(h, crows, at, owner.m_20148_()));
            CrowOuting o = CrowDirector.raidOuting(crows, r.id);
            h.m_246336_(r.crows == 6 && crows.crows.home == 1 && o != null && o.n == 6
                            && o.live == 0 && o.raid == r.id && !o.done && o.back == -1L,
                    "The muster took " + r.crows + " crows, home " + crows.crows.home);
            // the crows do not change the party
            h.m_246336_(r.size == without.size && CrowTests.party(r).equals(CrowTests.party(without))
                            && r.lessons == without.lessons,
                    "The crows changed the party: " + CrowTests.party(r) + " / " + CrowTests.party(without));
            // the crow count survives a save
            h.m_246336_(Raid.load(r.save()).crows == 6, "Raid.Crows was not saved");

            // finishing the raid ends the outing and brings the crows home
            RaidDirector.home(level, crows);
            h.m_246336_(o.done && o.back >= level.m_46467_(),
                    "The finish did not bring the crows home: done " + o.done);
            CrowDirector.tick(level, crows, o.back);
            h.m_246336_(crows.crows.home == 7 && crows.crows.outs.isEmpty(),
                    "Not home after the raid: " + crows.crows.home);

            RaidDirector.home(level, plain);
            // an empty roost sends no crows
            crows.crows.home = 0;
            Raid none = RaidTestKit.paperRaid(h, crows, CrowTests.towerBase(h, crows, at, owner.m_20148_()));
            h.m_246336_(none.crows == 0 && crows.crows.outs.isEmpty(), "Crows went from an empty roost");
            RaidDirector.home(level, crows);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c5_raid", m_177042_ = 1600)
    public static void raidCrowsDiveAtTheTowerOwner(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        // Arrive at six blocks with zero flight ticks so the crows reach the owner within the test
        // time.
        SZConfig.testCrowArrive = 6;
        SZConfig.testCrowFlightTicks = 0;
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 18000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            ServerPlayer owner = CrowTestKit.player(h, sky.top(7), true);
            CrowTestKit.lives(h, owner.m_20148_(), owner.m_20183_());
            RaidTestKit.livesHere(owner, owner.m_20183_());
            CrowTestKit.force(owner, true);
            // Rest the tower watch for the owner until a far future tick, so tower pecks come only
            // from the raid crows.
            TowerWatch.rest(owner.m_20148_(), 2305843009213693951L);

            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            CrowTestKit.flock(n, 7);
            NestBank bank = NestManager.bank(level, n);
            Raid r = RaidTestKit.inCamp(h, n, CrowTests.towerBase(h, n,
                    BlockPos.m_274446_(sky.stand(8.5, 1, 8.5)), owner.m_20148_()));

            // the raid launches and takes its crows from the roost
            RaidTestKit.campAt(h, n, r, 21, 8);
            CrowOuting o = CrowDirector.raidOuting(n, r.id);
            h.m_246336_(o != null && r.crows == 6 && n.crows.home == 1 && o.live == 0,
                    "The raid took no crows: " + r.crows);
            // Crows stay banked as a count until the assault starts, so no crow body exists yet.
            h.m_246336_(CrowBodies.liveTotal() == 0, "Crows came before the assault");

            // a raid member standing still near the tower
            Zombie member = EntityType.f_20501_.m_20615_(level);
            Vec3 foot = sky.stand(5.5, 1, 8.5);
            member.m_7678_(foot.f_82479_, foot.f_82480_, foot.f_82481_, 0.0F, 0.0F);
            // The member stands still with no AI and never despawns, so it stays near the tower as
            // a fixed raid member.
            member.m_21557_(true);
            member.m_21530_();
            level.m_7967_(member);
            RaidTestKit.member(h, n, r, member, RaidRole.FIGHTER);

            RaidTestKit.assault(h, n, r);
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(r.dives >= 1,
                            "No raid crow hit him yet: Live " + o.live + ", N " + o.n
                                    + ", pecks " + TowerWatch.lastPeck(owner)[3] + ", stage " + r.stage))
                    .m_177562_(() -> {
                h.m_246336_(r.stage == RaidStage.ASSAULT
                                && TowerWatch.lastPeck(owner)[1] == 1L
                                && owner.m_21223_() < owner.m_21233_(),
                        "The hit did not hurt: health " + owner.m_21223_());
                // A tower score of at least 20 is required on top of live crows aimed at the
                // owner.
                h.m_246336_(o.live >= 1 && owner.m_20148_().equals(o.target)
                                && r.tower >= 20,
                        "The raid's crows: Live " + o.live + ", tower " + r.tower);
                h.m_246336_(CrowBodies.bodiesOf(n.id, -1).stream().allMatch(c ->
                                c.job() == CrowJob.RAID && owner.m_20148_().equals(c.target())),
                        "A raid crow is not after the owner");
                h.m_246336_(n.crows.stats.hits >= 1 && n.crows.stats.lost == 0,
                        "Stats: hits " + n.crows.stats.hits);

                // the finish recalls the crows: they are due home at the members' time
                RaidDirector.home(level, n);
                h.m_246336_(bank.raid == null && o.done,
                        "The finish left the crows out");
                // Sleepers hold the raid members on their way back, so the first sleeper's
                // availableAt is the members' time home; -1 fails the check below when no sleeper
                // exists.
                long home = bank.sleepers.isEmpty() ? -1L : bank.sleepers.get(0).availableAt;
                h.m_246336_(home > level.m_46467_() && o.back == home,
                        "The crows are not home at the members' time: back " + o.back
                                + ", members " + home);
                h.m_246336_(CrowBodies.bodiesOf(n.id, -1).stream()
                                .allMatch(c -> c.job() == CrowJob.HOME),
                        "A raid crow is not going home");
                // Shrink the view range so the crows drop out of view and get banked in the next
                // step.
                SZConfig.testCrowViewRange = 2;
                member.m_146870_();
            })
                    .m_177552_(() -> h.m_246336_(o.live == 0 && CrowBodies.liveTotal() == 0,
                            "Not banked: Live " + o.live))
                    .m_177562_(() -> {
                // Discarding the last raid crow banks the outing, and banking must leave the
                // due-home time unchanged.
                h.m_246336_(o.back == bank.sleepers.get(0).availableAt,
                        "Banking moved the crows' time home: " + o.back);
                CrowDirector.tick(level, n, o.back);
                h.m_246336_(n.crows.home == 7 && n.crows.outs.isEmpty()
                                && n.crows.stats.lost == 0,
                        "Not home again: " + n.crows.home + ", lost " + n.crows.stats.lost);
                sky.clear();
            }).m_177543_();
        });
    }

    /** In a Blood Moon the second wave sends moon crows at the player up a tower, not at the one below. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c5_moon", m_177042_ = 600)
    public static void moonCrowsComeForATowerPlayer(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        SZConfig.testCrowArrive = 6;
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            ServerPlayer up = CrowTestKit.player(h, sky.top(7), false);
            ServerPlayer down = CrowTestKit.player(h, sky.stand(18.5, 1, 18.5), false);
            CrowTestKit.force(up, true);
            CrowTestKit.force(down, false);

            // the first wave brings none
            h.m_246336_(BloodMoon.forceStart(level), "The Blood Moon would not rise");
            BloodMoonData data = BloodMoonData.get(level);
            // Push the next automatic wave out of reach so that only the waves called below run.
            data.nextWaveAt = 2305843009213693951L;   // only the waves called here
            int mobs = data.mobs.size();
            int size = data.waveSize;
            int waveMobs = data.waveMobs.size();
            List<ServerPlayer> players = List.of(up, down);
            CrowWatch.wave(level, data, players, 1);
            h.m_246336_(CrowBodies.liveTotal() == 0, "The first wave brought crows");

            // wave two: moon crows come for him and are not counted in the wave
            CrowWatch.wave(level, data, players, 2);
            // Moon crows come one more than the moon number, capped at six.
            int want = Math.min(1 + data.moonNumber(), 6);
            List<CrowEntity> crows = CrowBodies.bodiesOf(0, -1);
            h.m_246336_(crows.size() == want, "Moon crows: " + crows.size() + ", not " + want
                    + " (moon " + data.moonNumber() + ")");
            for (CrowEntity crow : crows) {
                h.m_246336_(crow.job() == CrowJob.MOON && up.m_20148_().equals(crow.target())
                                && crow.m_20270_(up) < 32.0F,
                        "A moon crow is " + crow.job() + " at " + crow.m_20270_(up) + " from him");
            }
            // Moon crows sit outside the wave bookkeeping, so the mob list, wave size and wave mob
            // list keep their sizes.
            h.m_246336_(data.mobs.size() == mobs && data.waveSize == size
                            && data.waveMobs.size() == waveMobs,
                    "The crows went into the wave: mobs " + data.mobs.size()
                            + ", size " + data.waveSize);

            // the same wave again sends no more
            CrowWatch.wave(level, data, players, 2);
            h.m_246336_(CrowBodies.liveTotal() == want,
                    "The same wave sent more: " + CrowBodies.liveTotal());

            // Wait 120 ticks, then check that the crows are still on MOON while he stays up the
            // tower.
            h.m_177425_().m_177544_(120).m_177562_(() -> {
                h.m_246336_(CrowBodies.bodiesOf(0, -1).stream()
                                .allMatch(c -> c.job() == CrowJob.MOON),
                        "A moon crow left while he stays up there");
                // nothing came for the player on the ground
                h.m_246336_(CrowBodies.liveNear(down.m_20182_(), 6.0) == 0
                                && TowerWatch.lastPeck(down)[3] == 0L,
                        "Crows came for the player on the ground");
                BloodMoon.forceStop(level);
                CrowBodies.bodiesOf(0, -1).forEach(Entity::m_146870_);
                NestTestKit.time(h, 6000L);
                sky.clear();
            }).m_177543_();
        });
    }

    /** Moon crows leave when the Blood Moon ends, and none is banked into a nest. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c5_dawn", m_177042_ = 800)
    public static void moonCrowsLeaveAtDawn(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        SZConfig.testCrowArrive = 6;
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            ServerPlayer up = CrowTestKit.player(h, sky.top(7), false);
            CrowTestKit.force(up, true);
            Nest n = CrowTestKit.coldNest(h, 300);
            CrowTestKit.flock(n, 4);
            // As above, this rest keeps the tower watch from sending crows of its own, so only the
            // wave's moon crows are counted.
            TowerWatch.rest(up.m_20148_(), 2305843009213693951L);

            h.m_246336_(BloodMoon.forceStart(level), "The Blood Moon would not rise");
            BloodMoonData data = BloodMoonData.get(level);
            data.nextWaveAt = 2305843009213693951L;
            CrowWatch.wave(level, data, List.of(up), 2);
            int want = Math.min(1 + data.moonNumber(), 6);
            h.m_246336_(CrowBodies.liveTotal() == want, "Moon crows: " + CrowBodies.liveTotal());
            // hold the moon crows still
            CrowBodies.bodiesOf(0, -1).forEach(c -> c.m_21557_(true));
            // find a chunk next to his, over the sky floor, with no crow in it
            ChunkPos his = up.m_146902_();
            Vec3 at = null;
            for (int[] d : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                ChunkPos c = new ChunkPos(his.f_45578_ + d[0], his.f_45579_ + d[1]);
                // Clamp the player's block coordinates into the neighbour chunk to get the block
                // of that chunk nearest him, so the spawned crow lands just across the chunk
                // border.
                int bx = Math.max(c.m_45604_(), Math.min(c.m_45608_(), up.m_146903_()));
                int bz = Math.max(c.m_45605_(), Math.min(c.m_45609_(), up.m_146907_()));
                // Only the first chunk that lies over the sky floor (the platform's x0/z0 span
                // widened by six blocks) and holds no moon crow is taken, so freezing it cannot
                // also freeze one of the counted crows.
                if (at == null &&
                        bx >= sky.x0 - 6 && bx <= sky.x0 + 22
                        && bz >= sky.z0 - 6 && bz <= sky.z0 + 22
                        && CrowBodies.bodiesOf(0, -1).stream()
                                .noneMatch(b -> new ChunkPos(b.m_20183_()).equals(c))) {
                    at = new Vec3(bx + 0.5, sky.floor + 12.0, bz + 0.5);
                }
            }
            h.m_246336_(at != null, "No free chunk next to his");
            CrowEntity frozen = CrowBodies.spawn(level, at, CrowJob.MOON, 0, 0, up.m_20148_());
            h.m_246336_(frozen != null, "No moon crow in the next chunk");
            frozen.m_21557_(true);
            ChunkPos chunk = new ChunkPos(frozen.m_20183_());
            RaidTestKit.freezeChunk(level, chunk);
            // The frozen crow must be outside the entity-ticking area yet still counted live; the
            // later step then shows that the sweep discards it even though it never ticks.
            h.m_246336_(!level.m_143340_(frozen.m_20183_())
                            && CrowBodies.isLive(frozen),
                    "The chunk still ticks entities");
            List<CrowEntity> crows = new ArrayList<CrowEntity>();
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(frozen.m_213877_(),
                            "The crow in the frozen chunk was not discarded"))
                    .m_177562_(() -> {
                RaidTestKit.showChunk(level, chunk);
                // After the chunk is shown again only the counted moon crows may be live, and the
                // frozen one must stay gone; the message counts how many the sweep took out of
                // want + 1.
                h.m_246336_(CrowBodies.liveTotal() == want && !CrowBodies.isLive(frozen),
                        "The sweep took " + (want + 1 - CrowBodies.liveTotal()));
                crows.addAll(CrowBodies.bodiesOf(0, -1));
                BloodMoon.forceStop(level);

                // at dawn every moon crow leaves
                h.m_246336_(crows.stream().allMatch(c -> c.job() == CrowJob.LEAVE),
                        "A moon crow stays after dawn");
                SZConfig.testCrowViewRange = 2;
            })
                    .m_177552_(() -> h.m_246336_(CrowBodies.liveTotal() == 0
                                    && crows.stream().allMatch(Entity::m_213877_),
                            "Moon crows left: " + CrowBodies.liveTotal()))
                    .m_177562_(() -> {
                // Moon crows belong to no nest, so leaving must change neither this nest's flock
                // nor its inbox.
                h.m_246336_(n.crows.home == 4 && n.crows.outs.isEmpty()
                                && n.crows.stats.lost == 0
                                && NestManager.bank(level, n).inbox.isEmpty(),
                        "A moon crow was banked into a nest: home " + n.crows.home);
                // leave the level at day for the tests that follow
                NestTestKit.time(h, 6000L);
                sky.clear();
            }).m_177543_();
        });
    }
}
