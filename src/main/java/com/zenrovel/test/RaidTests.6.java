package com.zenrovel.test;

import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests that check raid musters, scouting, reserves, and owner and base
 * locks for nests.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    /**
     * The raid scout, targets and forget commands: scouting tells a nest about a
     * base, targets lists what a nest knows, and forget drops one base by index,
     * all of them, or the only one. A flying player's scout neither moves his
     * place nor tells a nest, and scouting switched off is refused.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_cmd_scout", m_177042_ = 100)
    public static void raidScoutTargetsForgetCommands(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        bedlessBase(h);
        Nest n = RaidTestKit.dataNest(h, 150);
        ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
        String scout = "zenrovel raid scout @p[distance=..128]";
        NestTestKit.CommandRun run = NestTestKit.command(h, scout);
        h.m_246336_(run.has("zenrovel.command.raid.scout")
                && n.memory.targets.size() == 1,
                "raid scout: " + run.said() + ", targets " + n.memory.targets.size());
        run = NestTestKit.command(h, "zenrovel raid targets " + n.id);
        h.m_246336_(run.result() == 1 && run.has("zenrovel.command.raid.targets.line")
                && run.has("zenrovel.command.raid.targets.home"),
                "raid targets: " + run.said());
        h.m_246336_(NestTestKit.command(h, "zenrovel raid targets 99999")
                .has("zenrovel.command.nest.unknown"), "raid targets of no nest");
        // Index 5 is past the single known base, so the forget is refused and the target stays.
        run = NestTestKit.command(h, "zenrovel raid forget " + n.id + " 5");
        h.m_246336_(run.has("zenrovel.command.raid.forget.index")
                && n.memory.targets.size() == 1,
                "raid forget of no such base: " + run.said());
        run = NestTestKit.command(h, "zenrovel raid forget " + n.id + " 1");
        h.m_246336_(run.has("zenrovel.command.raid.forget")
                && n.memory.targets.isEmpty(),
                "raid forget 1: " + run.said());
        h.m_246336_(NestTestKit.command(h, "zenrovel raid targets " + n.id)
                .has("zenrovel.command.raid.targets.none"), "raid targets of none");
        NestTestKit.command(h, scout);
        run = NestTestKit.command(h, "zenrovel raid forget " + n.id + " all");
        h.m_246336_(run.has("zenrovel.command.raid.forget")
                && n.memory.targets.isEmpty(),
                "raid forget all: " + run.said());
        // Done without naming a base, where there is only one.
        NestTestKit.command(h, scout);
        // With no index the command forgets the only base; this relies on exactly one target after
        // the scout above.
        run = NestTestKit.command(h, "zenrovel raid forget " + n.id);
        h.m_246336_(run.has("zenrovel.command.raid.forget")
                && n.memory.targets.isEmpty(),
                "raid forget: " + run.said());
        // The owner gets a home place; a scout of him while flying must leave that
        // place unscored and tell no nest.
        SZConfig.testCensusInhabited = 0;
        RaidTestKit.dwell(h, owner.m_20148_(), 7, 7, 10);
        HomeRegistry.Cluster place = NestManager.data(level).homes.get(owner.m_20148_()).clusters.get(0);
        owner.m_150110_().f_35935_ = true;
        run = NestTestKit.command(h, scout);
        // Integer.MIN_VALUE height and score day -1 mark a place never scored; a flying scout must
        // leave both as they are.
        h.m_246336_(run.has("zenrovel.command.raid.scout")
                && place.y == Integer.MIN_VALUE && place.scoreDay == -1 && n.memory.targets.isEmpty(),
                "raid scout of a flying player changed his place (height " + place.y
                        + ", score day " + place.scoreDay + ") or told a nest (" + n.memory.targets.size() + ")");
        owner.m_150110_().f_35935_ = false;
        NestTestKit.command(h, scout);
        // On foot the scout records the owner's block height and a score day, and tells the nest.
        h.m_246336_(place.y == owner.m_146904_() && place.scoreDay >= 0
                && n.memory.targets.size() == 1,
                "raid scout on foot: height " + place.y + ", score day " + place.scoreDay
                        + ", targets " + n.memory.targets.size());
        // Scouting switched off.
        SZConfig.testRaidScouting = false;
        h.m_246336_(NestTestKit.command(h, scout)
                .has("zenrovel.command.raid.scout.off"), "raid scout with scouting off");
        h.m_177412_();
    }

    /** The muster's knobs off: it happens any time of day, and on paper. */
    private static void paper() {
        SZConfig.testRaidAnyTime = true;
        SZConfig.testRaidTicksPerBlock = 0;
    }

    /**
     * A raid musters on paper: the sleepers join the party as raiders, the
     * reserved kinds come off the virtual counts, the nest's and the target's
     * records are written, and nothing is made, the population is unchanged and
     * nobody is told, up to the camp.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_muster", m_177042_ = 100)
    public static void raidMustersOnPaperInSilence(GameTestHelper h) {
        setup(h);
        paper();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(h, n, Items.f_42425_, Job.FORAGER, -1);
            RaidTestKit.Ear owner = RaidTestKit.ear(h, 7, 7);
            RaidTestKit.Ear neighbour = RaidTestKit.ear(h, 3, 12, false);
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 7, 7, new UUID[]{owner.m_20148_()});
            int population = NestManager.population(level, n);
            int simPopulation = NestSim.population(n, SimEnv.of(level));
            int sleepers = bank.sleepers.size();
            Object2IntOpenHashMap<String> virtual = new Object2IntOpenHashMap<>(n.virtual);
            // A game day is 24000 ticks, so this is the day number the nest and target records
            // must hold after the muster.
            long day = level.m_46468_() / 24000L;

            Raid r = RaidDirector.check(level, n, level.m_46467_());
            h.m_246336_(r != null && bank.raid == r, "No muster: " + n.raidWhy);
            // The sleepers joined the party: raiders without a burrow, held until
            // the raid's hold, tagged with the raid.
            List<NestBank.Sleeper> out = RaidTestKit.members(level, n, r.id);
            h.m_246336_(out.size() == 2
                    && out.stream().allMatch(s -> s.job == Job.RAIDER && s.burrow == -1
                            && s.availableAt == r.hold
                            && ("raider/" + r.id).equals(RaidTestKit.tagOf(s)))
                    && r.hold > level.m_46467_(),
                    "The sleepers out: " + out.stream()
                            .map(s -> s.job + " burrow " + s.burrow + " due " + s.availableAt
                                    + " tag " + RaidTestKit.tagOf(s)).toList()
                            + ", hold " + r.hold);
            // Size is sleepers plus reserves, so two banked sleepers and two reserved virtual
            // kinds give 4.
            h.m_246336_(r.members.size() == 2 && r.reserve.size() == 2 && r.size == 4,
                    "The party: " + r.members.size() + " sleepers, " + r.reserve
                            + " reserved, size " + r.size);
            // The reserved kinds are taken off the virtual counts.
            Object2IntOpenHashMap<String> expected = new Object2IntOpenHashMap<>(virtual);
            // Each reserved raider takes one off its home kind; for example a virtual count of 3
            // normal zombies with 2 reserved of that kind leaves 1.
            r.reserve.forEach(k -> expected.addTo(k.homeKind(), -1));
            // Counts that reach zero or below are dropped, since the nest's map holds only
            // positive counts; without this the equals check would fail on a zero entry the nest
            // leaves out.
            expected.object2IntEntrySet().removeIf(e -> e.getIntValue() <= 0);
            h.m_246336_(n.virtual.equals(expected),
                    "The reserved kinds are still virtual: " + virtual
                            + " -> " + n.virtual + ", reserve " + r.reserve);
            // Nothing was made: no sleeper, no resident, and the population is
            // unchanged.
            h.m_246336_(bank.sleepers.size() == sleepers && level.m_6443_(Mob.class,
                            new AABB(h.m_177449_(BlockPos.f_121853_)).m_82400_(64),
                            m -> NestPopulation.linkOf(m, n.id) != null).isEmpty(),
                    "A sleeper or a resident was made for the raid");
            h.m_246336_(NestManager.population(level, n) == population
                            && NestSim.population(n, SimEnv.of(level)) == simPopulation,
                    "The population changed: " + population + " -> " + NestManager.population(level, n)
                            + ", sim " + simPopulation + " -> " + NestSim.population(n, SimEnv.of(level)));
            // The nest's and the target's raid records.
            h.m_246336_(n.memory.decided == day && n.memory.lastRaidDay == day
                            && t.raids == 1 && t.lastRaid == day,
                    "The books: decided " + n.memory.decided + ", last raid " + n.memory.lastRaidDay
                            + ", the base's raids " + t.raids);
            // Stepping to the departure puts the raid in camp, and nobody is told.
            RaidTestKit.step(h, n, r.depart);
            h.m_246336_(r.stage == RaidStage.CAMP && bank.raid == r, "Not in camp: " + r.stage);
            h.m_246336_(owner.said.isEmpty() && neighbour.said.isEmpty(),
                    "Somebody was told: " + owner.said + " " + neighbour.said);
            h.m_177412_();
        });
    }

    /**
     * Raid members asleep at home never come out, never stay queued to wake and
     * never take a burrow, however often the burrows are woken and the alarms
     * sound; a member queued by hand is dropped from the queue and stays a raider.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_no_hatch", m_177042_ = 600)
    public static void raidMembersNeverHatchAtHome(GameTestHelper h) {
        setup(h);
        paper();
        Nest n = NestTestKit.hotMini(h, 2);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestLayout layout = NestManager.layout(n);
            NestBank bank = NestManager.bank(level, n);
            UUID a = NestTestKit.sleeper(h, n, null, Job.FORAGER, 0);
            UUID b = NestTestKit.sleeper(h, n, null, Job.FORAGER, 1);
            // Virtual zombies on the books besides the two sleepers.
            n.virtual.put("minecraft:zombie#normal", 3);
            BlockPos burrow = layout.anchors().burrows.get(0).pos();
            ServerPlayer owner = NestTestKit.player(h, 2, 2);
            owner.m_6027_(burrow.m_123341_() + 0.5, burrow.m_123342_() + 1.0, burrow.m_123343_() + 0.5);
            NestManager.data(level).homes.respawn(owner.m_20148_(), owner.m_20183_(), level.m_46468_() / 24000L);
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, owner.m_20183_(), new UUID[]{owner.m_20148_()});
            // Wake the burrows and sound the heart alarm, so both sleepers are queued.
            NestPopulation.wakeNear(level, n, Vec3.m_82512_(burrow), 16, 8);
            NestPopulation.alarm(level, n, NestPopulation.Alarm.HEART,
                    Vec3.m_82512_(n.heart != null ? n.heart : n.gate()), null);
            h.m_246336_(n.wakeQueue.contains(a) && n.wakeQueue.contains(b) && !n.wakeBurrows.isEmpty(),
                    "Nobody was queued before the muster: " + n.wakeQueue + " " + n.wakeBurrows);
            Raid r = RaidTestKit.paperRaid(h, n, t);
            // Depart far past the run, so the members stay asleep at home through
            // every check.
            r.depart = level.m_46467_() + 100_000;
            Set<UUID> members = new HashSet<>();
            r.members.forEach(m -> members.add(m.uuid()));
            h.m_246336_(members.contains(a) && members.contains(b) && !r.reserve.isEmpty(),
                    "The party: " + r.members + " " + r.reserve);
            // Set once a member has been queued by hand.
            boolean[] queued = {false};
            // Runs every tick until the test ends, so a member waking or taking a burrow at any
            // moment fails the test, not just at the end.
            h.m_177423_(() -> {
                h.m_246336_(bank.raid == r, "The raid ended: " + NestTestKit.describe(h, n));
                for (Mob mob : NestTestKit.residents(level, n)) {
                    NestLink link = NestTestKit.link(mob);
                    // A resident that is a member or carries the raider job means a raid member
                    // hatched at home.
                    h.m_277053_(members.contains(mob.m_20148_())
                                    || (link != null && link.job == Job.RAIDER),
                            "A raider came out at home: " + NestTestKit.describe(h, n));
                }
                for (UUID m : members) {
                    h.m_246336_(level.m_8791_(m) == null
                                    && (!n.wakeQueue.contains(m) || (queued[0] && m.equals(a))),
                            "A member is out, or queued: " + NestTestKit.describe(h, n));
                }
                for (NestBank.Sleeper s : bank.sleepers) {
                    // A banked member must keep burrow -1 and the raid's id; losing either means
                    // it was released back to the nest.
                    h.m_277053_(members.contains(s.uuid)
                                    && (s.burrow != -1 || s.raid != r.id),
                            "A member took a burrow: " + NestTestKit.describe(h, n));
                }
                // No virtual count goes below zero.
                for (int v : n.virtual.values()) h.m_246336_(v >= 0,
                        "A virtual count went below 0: " + n.virtual);
            });
            // Every 20 ticks, wake every burrow and sound every alarm.
            for (int k = 20; k <= 400; k += 20)
                h.m_177306_(k, () -> {
                    for (Anchors.Burrow each : layout.anchors().burrows)
                        NestPopulation.wakeNear(level, n, Vec3.m_82512_(each.pos()), 4, 4);
                    Vec3 heart = Vec3.m_82512_(n.heart != null ? n.heart : n.gate());
                    for (NestPopulation.Alarm alarm : NestPopulation.Alarm.values())
                        NestPopulation.alarm(level, n, alarm, heart, null);
                });
            // A member queued by hand once its hold is over is dropped from the
            // queue and stays a raider.
            h.m_177306_(410, () -> {
                // Ends the hold now so the hand-queued member is otherwise eligible to wake; only
                // its raid membership should keep it asleep.
                sleeper(bank, a).availableAt = level.m_46467_();
                n.wakeQueue.add(a);
                queued[0] = true;
            });
            // Ninety ticks after the hand queueing, enough for the wake queue to be processed at
            // least once.
            h.m_177306_(500, () -> {
                NestBank.Sleeper s = sleeper(bank, a);
                h.m_246336_(!n.wakeQueue.contains(a) && s.raid == r.id
                                && s.job == Job.RAIDER && s.burrow == -1,
                        "The member queued by hand: still queued " + n.wakeQueue.contains(a)
                                + ", raid " + s.raid + ", " + s.job);
                h.m_177412_();
            });
        });
    }

    /**
     * On paper a raid of reserves only finalises no spawn and loads no chunk; it
     * goes to camp, ends at dawn, and its reserved kinds are back in the virtual
     * counts.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_no_finalise", m_177042_ = 100)
    public static void raidReservesAreNeverFinalisedOnPaper(GameTestHelper h) {
        setup(h);
        paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Far enough away that the nest's gate chunk is not loaded.
            Nest n = RaidTestKit.raidNest(h, 0, 300, NestTemp.COLD);
            // The check on an unloaded gate is the point of the test: a raid that needed the
            // gate's chunk would have to load it, and the chunk count below would change.
            h.m_277053_(NestAccess.loaded(level, n.gate()), "The far nest's gate chunk is loaded");
            // The target's owner is absent.
            RaidTestKit.target(h, n, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)});
            Object2IntOpenHashMap<String> virtual = new Object2IntOpenHashMap<>(n.virtual);
            List<BlockPos> finalised = new ArrayList<>();
            // Records every spawn finalised while the raid runs; on paper this list must stay
            // empty, so any entry shows a mob was really made.
            Consumer<MobSpawnEvent.FinalizeSpawn> listener = e -> finalised
                    .add(BlockPos.m_274561_(e.getX(), e.getY(), e.getZ()));
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, MobSpawnEvent.FinalizeSpawn.class,
                    listener);
            // Taken before the muster so any chunk the raid loads, even one unloaded again before
            // the end, shows as a changed count only if it is still held; the comparison is
            // against this snapshot.
            int chunks = RaidTestKit.loadedChunks(level);
            Raid r;
            try {
                r = RaidDirector.check(level, n, level.m_46467_());
                h.m_246336_(r != null && r.reserve.size() == 4 && r.members.isEmpty(),
                        "The founders did not go: " + (r != null ? r.reserve : n.raidWhy));
                // Step to the departure, into the camp.
                RaidTestKit.step(h, n, r.depart);
                h.m_246336_(r.stage == RaidStage.CAMP, "Not in camp: " + r.stage);
                // Move the clock on towards dawn and step the raid to its end.
                NestTestKit.time(h, 21800);
                RaidTestKit.step(h, n, level.m_46467_());
            } finally {
                // Unregistered in finally so a failed assertion inside the try does not leave the
                // listener on the global event bus, where it would record spawns from later tests.
                MinecraftForge.EVENT_BUS.unregister(listener);
                NestTestKit.time(h, 18000);
            }
            NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
            h.m_246336_(NestManager.bank(level, n).raid == null && last.id() == r.id
                            && last.end() == RaidEnd.DAWN && last.outcome() == RaidOutcome.ABORTED,
                    "The raid did not end at dawn: " + last);
            // Not one thing was made on paper.
            h.m_246336_(finalised.isEmpty(),
                    "Something was made and finalised on paper at " + finalised);
            h.m_246336_(RaidTestKit.loadedChunks(level) == chunks,
                    "A chunk was loaded: " + chunks + " -> " + RaidTestKit.loadedChunks(level));
            // The reserved kinds are back in the virtual counts.
            h.m_246336_(n.virtual.equals(virtual),
                    "The reserved kinds are not back: " + virtual + " -> " + n.virtual);
            h.m_177412_();
        });
    }

    /**
     * A raid musters only while its owner is home: in survival, near his base, in
     * the overworld and online. A visitor at the base does not stand in for him.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_owner", m_177042_ = 100)
    public static void raidNeedsItsOwnerHome(GameTestHelper h) {
        setup(h);
        paper();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
            GameProfile profile = owner.m_36316_();
            BlockPos home = owner.m_20183_();
            RaidTestKit.target(h, n, 7, 7, new UUID[]{owner.m_20148_()});

            BiConsumer<String, String> none = (what, why) -> {
                Raid r1 = RaidDirector.check(level, n, level.m_46467_());
                h.m_246336_(r1 == null && bank.raid == null && why.equals(n.raidWhy),
                        what + ": " + (r1 != null ? "a muster" : n.raidWhy));
            };
            // An owner in creative or spectator mode does not count.
            owner.m_143403_(GameType.CREATIVE);
            none.accept("The owner in creative", "owner");
            owner.m_143403_(GameType.SPECTATOR);
            none.accept("The owner a spectator", "owner");
            owner.m_143403_(GameType.SURVIVAL);

            // Too far from his base.
            owner.m_6027_(home.m_123341_() + 70.5, home.m_123342_(), home.m_123343_() + 0.5);
            none.accept("The owner 70 blocks away", "owner");

            // A visitor at the base does not stand in for the owner.
            NestTestKit.player(h, 7, 7);
            none.accept("A visitor at the base", "owner");

            // Nor does the owner in the Nether, or logged out.
            ServerPlayer nether = RaidTestKit.toNether(h, owner);
            none.accept("The owner in the Nether", "owner");
            RaidTestKit.logout(h, nether);
            none.accept("The owner logged out", "owner");
            // Rejoins with the saved profile so the same UUID is the owner again, and the muster
            // must now go.
            RaidTestKit.rejoin(h, profile, 7, 7);

            Raid r = RaidDirector.check(level, n, level.m_46467_());
            // The raid's owners are exactly the one target owner, not the visitor also at the
            // base.
            h.m_246336_(r != null && bank.raid == r && r.owners.equals(List.of(profile.getId())),
                    "The owner home: no muster (" + n.raidWhy + ")");
            h.m_177412_();
        });
    }

    /**
     * One owner is raided by one nest at a time, and the raids at once are capped
     * by testRaidMaxConcurrent; an owner's logout ends only his own raid and
     * leaves the other raid's zone as it was.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_locks", m_177042_ = 300)
    public static void raidLocksOneBaseOneOwner(GameTestHelper h) {
        setup(h);
        paper();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest west = RaidTestKit.raidNest(h, -150, 0, NestTemp.COLD);
            Nest east = RaidTestKit.raidNest(h, 200, 0, NestTemp.COLD);
            Nest young = RaidTestKit.raidNest(h, -100, 0, NestTemp.COLD);
            // A nest at stage 1 sits between the other two; it is not expected to muster and must
            // not take either owner's raid.
            young.stage = 1;
            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
            BlockPos middle = h.m_177449_(new BlockPos(7, 2, 7));
            RaidTestKit.target(h, west, middle, new UUID[]{owner.m_20148_()});
            // The east target is 50 blocks from the west one but has the same owner, so the owner
            // lock, not the base, refuses it.
            RaidTestKit.target(h, east, middle.m_7918_(50, 0, 0), new UUID[]{owner.m_20148_()});

            Raid first = RaidDirector.check(level, west, level.m_46467_());
            h.m_246336_(first != null, "The first raid did not muster: " + west.raidWhy);
            // A second nest may not raid the same owner.
            h.m_246336_(RaidDirector.check(level, east, level.m_46467_()) == null
                            && "locked".equals(east.raidWhy),
                    "A second raid on the same owner: " + east.raidWhy);

            // The cap on raids at once, with a second owner for the east nest.
            SZConfig.testRaidMaxConcurrent = 1;
            BlockPos far = middle.m_7918_(150, 0, 100);
            ServerPlayer other = RaidTestKit.playerAt(h, far);
            NestManager.data(level).homes.respawn(other.m_20148_(), far, level.m_46468_() / 24000L);
            RaidTestKit.target(h, east, far, new UUID[]{other.m_20148_()});
            // Wait for the other base's chunk to load, so the check is about the
            // cap alone.
            h.m_177425_().m_177552_(() -> h.m_246336_(NestAccess.loaded(level, far),
                            "The other base's chunk is not loaded yet"))
                    .m_177562_(() -> {
                        h.m_246336_(RaidDirector.check(level, east, level.m_46467_()) == null
                                        && "concurrent".equals(east.raidWhy),
                                "maxConcurrent 1: the second owner's raid went (" + east.raidWhy + ")");
                        // Raising the cap to 2 lets the same check succeed, showing that the cap
                        // was the only bar.
                        SZConfig.testRaidMaxConcurrent = 2;
                        Raid second = RaidDirector.check(level, east, level.m_46467_());
                        h.m_246336_(second != null && second.owners.equals(List.of(other.m_20148_()))
                                        && RaidDirector.active() == 2,
                                "maxConcurrent 2: " + (second != null ? second.owners : east.raidWhy));
                        // Both raids reach their camps with a zone.
                        RaidTestKit.step(h, west, first.depart);
                        RaidTestKit.step(h, east, second.depart);
                        RaidView mine = RaidDirector.view(west.id, first.id);
                        RaidView theirs = RaidDirector.view(east.id, second.id);
                        h.m_246336_(first.stage == RaidStage.CAMP && second.stage == RaidStage.CAMP
                                        && mine != null && mine.zone != null
                                        && theirs != null && theirs.zone != null,
                                "Not both at their camps with a zone: " + first.stage + " " + second.stage);
                        RaidPlanner.Zone before = mine.zone;
                        // One owner's logout ends only his raid, and leaves the other
                        // raid's zone as it was.
                        RaidTestKit.logout(h, other);
                        h.m_246336_(NestManager.bank(level, east).raid == null
                                        && second.end == RaidEnd.OWNER_OFFLINE,
                                "The second owner's logout: " + second.stage + " " + second.end);
                        // The same zone object, not an equal one, shows the first raid's zone was
                        // not reworked by the other logout.
                        h.m_246336_(NestManager.bank(level, west).raid == first
                                        && mine.zone == before && mine.homeNow,
                                "Another player's logout re-worked the first raid's zone, or ended it: "
                                        + first.stage + ", the same zone " + (mine.zone == before));
                        // The first owner's logout ends his own raid.
                        RaidTestKit.logout(h, owner);
                        h.m_246336_(NestManager.bank(level, west).raid == null
                                        && first.end == RaidEnd.OWNER_OFFLINE,
                                "The first owner's logout: " + first.stage + " " + first.end);
                    })
                    .m_177543_();
        });
    }

}
