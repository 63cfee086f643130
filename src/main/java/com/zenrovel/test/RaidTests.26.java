package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidSpots;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    /**
     * Reinforcements from the reserve come out in groups, never over the cap,
     * never while the camp is watched, and not before the next group's time.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_reinforce", m_177042_ = 1200)
    public static void reinforcementsComeInWaves(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testOutOfSight = 20;
        SZConfig.testRaidCart = false; // the raid walks
        // At most six out at once.
        SZConfig.testRaidMaxAlive = 6;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());

            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, owner.m_20148_()));
            RaidTestKit.holdCamp(r);
            // Twelve kind-and-role pairs packed flat, 24 slots in all, because reserve() reads its
            // arguments two at a time.
            Object[] twelve = new Object[24];
            for (int i = 0; i < 12; i++) {
                twelve[2 * i] = "minecraft:zombie#normal";
                twelve[2 * i + 1] = RaidRole.FIGHTER;
            }
            reserve(r, twelve);

            Vec3 camp = Vec3.m_82539_(r.camp);
            List<Long> out = new ArrayList<>();
            Set<UUID> seen = new HashSet<>();
            // Starts at -100 so the first one out passes the 5-tick gap check whatever the current
            // tick is.
            long[] lastOut = new long[] {-100L};
            boolean[] watched = new boolean[] {false};

            // Checked every tick: at most two come out in a tick, at most six
            // are out, and each new one comes out at the camp, unwatched, at
            // least 5 ticks after the last and away from every player.
            h.m_177423_(() -> {
                long now = level.m_46467_();
                h.m_246336_(NestPopulation.lastTickHatches <= 2, "More than 2 out in a tick");
                List<Mob> live = RaidBodies.live(level, r);
                h.m_246336_(live.size() <= 6, live.size() + " out, over the cap of 6");
                for (Mob m : live) {
                    m.m_21557_(true);
                    // Only a first sighting is checked and timed; those already seen are counted
                    // once and then skipped on later ticks.
                    if (!seen.add(m.m_20148_())) continue; // one that has come out before
                    h.m_246336_(now - lastOut[0] >= 5, "Two out " + (now - lastOut[0]) + " ticks apart");
                    lastOut[0] = now;
                    h.m_277053_(watched[0], "One came out while a player saw the camp");
                    h.m_246336_(m.m_20182_().m_82554_(camp) <= 7.5, "One came out away from the camp: " + RaidTestKit.rel(h, m.m_20183_()));
                    for (ServerPlayer p : level.m_6907_())
                        h.m_246336_(m.m_20270_(p) > 4, "One came out within the watch radius of a player");
                    out.add(now);
                }
            });

            long[] killed = new long[] {0L};
            long[] group = new long[] {0L};
            ServerPlayer[] watcher = new ServerPlayer[] {null};

            h.m_177425_()
                .m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 6, "(the first wave: " + RaidBodies.live(level, r).size() + ")"))
                .m_177544_(20).m_177562_(() -> {
                    // Twelve were reserved and six came out, so six must remain and the raid must
                    // report itself capped.
                    h.m_246336_(RaidBodies.live(level, r).size() == 6 && r.reserve.size() == 6
                        && RaidDirector.view(n.id, r.id).capped,
                        "The first wave: " + RaidBodies.live(level, r).size() + " out, reserve " + r.reserve.size());
                    RaidTestKit.assault(h, n, r);
                    // Clears the first wave's times so the next step sees only what comes out
                    // after the assault starts.
                    out.clear();
                })
                .m_177544_(40).m_177562_(() -> {
                    h.m_246336_(out.isEmpty(), "One came out with nobody fallen: " + out);
                    // Three fall in the same tick, so their replacements form one group whose
                    // timing the next steps measure.
                    RaidBodies.live(level, r).subList(0, 3).forEach(LivingEntity::m_6074_);
                    killed[0] = level.m_46467_();
                })
                .m_177552_(() -> h.m_246336_(out.size() == 3, "(the group: " + out + ")"))
                .m_177562_(() -> {
                    // Three fell at once; all three are back within 200 ticks.
                    h.m_246336_(out.get(2) - killed[0] <= 200 && RaidBodies.live(level, r).size() == 6,
                        "The group of three: out at " + out + " (killed at " + killed[0] + ")");
                    // The first of the three sets the group's time; no new group may start before
                    // 200 ticks after it.
                    group[0] = out.get(0);
                    out.clear();
                    RaidBodies.live(level, r).get(0).m_6074_();
                })
                .m_177552_(() -> h.m_246336_(level.m_46467_() >= group[0] + 200 - 10, "(the next group's time)"))
                .m_177562_(() -> {
                    // ...and not before that time has come.
                    h.m_246336_(out.isEmpty(), "One came out before the next group's time: " + out + " (the group at " + group[0] + ")");
                    // Now a player watches the camp: not one more comes out.
                    BlockPos c = r.camp.m_121996_(h.m_177449_(BlockPos.f_121853_));
                    // Puts the watcher five blocks to one side of the camp in z, flipping to the
                    // other side when +5 would pass 14, so it stays in the arena.
                    watcher[0] = NestTestKit.watcher(h, c.m_123341_(), c.m_123343_() + 5 <= 14 ? c.m_123343_() + 5 : c.m_123343_() - 5);
                    // From here the per-tick check fails if anything at all comes out.
                    watched[0] = true;
                    // Checked at once: if the camp were not seen, the quiet 80 ticks that follow
                    // would prove nothing.
                    h.m_246336_(RaidSpots.seen(level, r.camp), "The watcher does not see the camp");
                })
                .m_177544_(80).m_177562_(() -> {
                    h.m_246336_(out.isEmpty(), "One came out while the camp was seen: " + out);
                    ZenroVelTests.leave(h, watcher[0]);
                    watched[0] = false;
                })
                .m_177552_(() -> h.m_246336_(out.size() == 1, "(the next group)"))
                .m_177544_(20).m_177562_(() -> h.m_246336_(
                        out.size() == 1 && out.get(0) >= group[0] + 200 && RaidBodies.live(level, r).size() == 6 && r.reserve.size() == 2,
                        "The next group: out at " + out + " (the last group at " + group[0] + "), "
                            + RaidBodies.live(level, r).size() + " out, reserve " + r.reserve.size()))
                .m_177543_();
        });
    }

    /**
     * The nest's own cap at home holds while the raid's six are out, as do
     * nest.maxLiveTotal and a full Live list.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_home_slots", m_177042_ = 900)
    public static void raidersDoNotTakeTheNestsHomeSlots(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testOutOfSight = 48;
        SZConfig.testRaidOwnersHome = true;
        SZConfig.testRaidCart = false; // they walk
        // Zero here, and -1 later, change the raid's own cap between steps, so the count at home
        // is checked against the nest's caps as they change.
        SZConfig.testRaidMaxAlive = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 2);
            n.state = NestState.ACTIVE;
            NestBank bank = NestManager.bank(level, n);
            NestTestKit.watcher(h, 2, 5);
            n.virtual.put("minecraft:zombie#normal", 4);
            // The target sits 200 blocks off in z, so the raid stays at its camp and does not
            // reach it.
            BlockPos base = h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 200);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, base, RaidTestKit.absent(h, base)));
            RaidTestKit.campAt(h, n, r, 2, 13);
            RaidTestKit.holdCamp(r);
            reserve(r, "minecraft:zombie#normal", RaidRole.FIGHTER);
            for (int i = 0; i < 6; i++)
                RaidTestKit.member(h, n, r, h.m_177168_(EntityType.f_20501_, 1 + i % 3, 2, 11 + i / 3), RaidRole.FIGHTER);
            // Set by hand because the members were added after reserve() worked out the size.
            r.size = 7; // six members and one in reserve
            // Runs the nest's update once so the next assertion sees the six members counted in
            // both liveLoaded and raidLive.
            NestPopulation.ruleU(level, n, level.m_46467_());
            RaidTestKit.step(h, n, level.m_46467_());
            h.m_246336_(n.liveLoaded == 6 && n.raidLive == 6,
                    "The raid's six: loaded " + n.liveLoaded + ", the raid's " + n.raidLive);
            NestTestKit.sleeper(h, n, null, Job.GUARD, 0);
            NestTestKit.sleeper(h, n, null, Job.GUARD, 0);
            NestTestKit.sleeper(h, n, null, Job.GUARD, 1);
            // Lowered only after the six are out, so the home cap of 2 is tested with raid members
            // already in the nest's counts.
            SZConfig.testNestMaxLive = 2; // the nest's own cap at home
            // Night.
            NestTestKit.time(h, 13000L);

            // MAX_VALUE turns the total-cap check off until a step sets a real cap.
            int[] cap = new int[] {Integer.MAX_VALUE};
            int[] homeCap = new int[] {2};
            Set<UUID> seenHome = new HashSet<>();
            int[] cameOutHome = new int[] {0};
            h.m_177423_(() -> {
                // Home slots are the nest's own, not the nest's minus whoever
                // is out, so those at home never exceed the cap.
                h.m_246336_(home(h, n).size() <= homeCap[0],
                        home(h, n).size() + " at home, over the nest's own cap of " + homeCap[0]);
                // The cap on every body of the nest's about.
                h.m_246336_(NestTestKit.live(h, n).size() <= cap[0],
                        NestTestKit.live(h, n).size() + " of the nest's about, over nest.maxLiveTotal " + cap[0]);
                // Count each one that comes out at home.
                for (Mob m : home(h, n)) if (seenHome.add(m.m_20148_())) cameOutHome[0]++;
            });

            h.m_177425_()
                .m_177552_(() -> h.m_246336_(home(h, n).size() == 2, "(the guards at home: " + home(h, n).size() + NestTestKit.describe(h, n) + ")"))
                .m_177544_(60).m_177562_(() -> {
                    h.m_246336_(home(h, n).size() == 2 && asleepAtHome(bank) == 1
                        && RaidBodies.live(level, r).size() == 6 && n.raidLive == 6,
                        "The nest's own cap 2 with the raid's six out: " + home(h, n).size() + " at home, "
                            + asleepAtHome(bank) + " asleep, " + RaidBodies.live(level, r).size() + " of the raid out");
                    // With two at home, nothing more is added.
                    NestPopulation.Added full = NestPopulation.addResidents(level, n, List.of("minecraft:zombie#normal"));
                    // Two at home fill the cap of 2, so the add is refused as CAPPED even though
                    // the raid's six are out.
                    h.m_246336_(full.out() == 0 && full.held() == NestPopulation.Held.CAPPED,
                            "nest add with 2 at home: " + full);
                    // One at home goes; now one more fits.
                    home(h, n).get(0).m_146870_();
                    NestPopulation.ruleU(level, n, level.m_46467_());
                    NestPopulation.Added one = NestPopulation.addResidents(level, n, List.of("minecraft:zombie#normal"));
                    // With one at home there is one free slot; the six out on the raid do not take
                    // it.
                    h.m_246336_(one.out() == 1 && one.held() == NestPopulation.Held.NONE && home(h, n).size() == 2,
                            "nest add with 1 at home and the raid's six out: " + one + ", " + home(h, n).size() + " at home");
                    // The total cap goes down to seven.
                    SZConfig.testNestMaxLiveTotal = 7;
                    // Kept in step with the config so the per-tick check uses the same limit.
                    cap[0] = 7;
                    home(h, n).get(0).m_146870_();
                    NestPopulation.ruleU(level, n, level.m_46467_());
                    // One more at home is removed and the raid's own cap is lifted, leaving only
                    // the total of 7 to limit how many come out.
                    SZConfig.testRaidMaxAlive = -1;
                })
                .m_177544_(100).m_177562_(() -> {
                    // Seven in all: the six raiders plus one at home, with the one reserved raider
                    // still waiting.
                    h.m_246336_(NestTestKit.live(h, n).size() == 7 && home(h, n).size() == 1 && r.reserve.size() == 1,
                        "nest.maxLiveTotal 7: " + NestTestKit.live(h, n).size() + " about, " + home(h, n).size()
                            + " at home, reserve " + r.reserve);
                    // Raising the cap to 8 should let exactly one more out, which the next step
                    // waits for.
                    cap[0] = 8;
                    SZConfig.testNestMaxLiveTotal = 8;
                })
                .m_177552_(() -> h.m_246336_(NestTestKit.live(h, n).size() == 8, "(the 8th: " + NestTestKit.live(h, n).size() + ")"))
                .m_177544_(40).m_177562_(() -> {
                    h.m_246336_(NestTestKit.live(h, n).size() == 8,
                        "Over nest.maxLiveTotal 8: " + NestTestKit.live(h, n).size());
                    // One more guard asleep at home.
                    NestTestKit.sleeper(h, n, null, Job.GUARD, 0);
                    // Open every cap and fill the Live list to 64.
                    SZConfig.testNestMaxLive = 24;
                    homeCap[0] = 24;
                    SZConfig.testNestMaxLiveTotal = -1;
                    cap[0] = Integer.MAX_VALUE;
                    // Tops the Live list up to exactly 64, whatever its size was before.
                    RaidTestKit.fillLive(h, n, 64 - n.live.size());
                    // Count afresh from here.
                    cameOutHome[0] = 0;
                    NestPopulation.Added full = NestPopulation.addResidents(level, n, List.of("minecraft:zombie#normal"));
                    // A refusal must leave nothing queued for banking; the add is simply held
                    // back.
                    h.m_246336_(full.out() == 0 && full.held() == NestPopulation.Held.CAPPED
                            && NestPopulation.queuedBanks() == 0,
                            "nest add with a full Live list: " + full + ", banks queued " + NestPopulation.queuedBanks());
                })
                .m_177559_(100, () -> h.m_246336_(NestPopulation.queuedBanks() == 0 && cameOutHome[0] == 0
                        && n.live.size() == 64,
                    "A full Live list: " + cameOutHome[0] + " came out at home, banks queued "
                        + NestPopulation.queuedBanks() + ", Live " + n.live.size()))
                // A guard is still asleep at home.
                .m_177562_(() -> {
                    // The sleeper added above must still be banked after 100 ticks with a full
                    // Live list.
                    h.m_246336_(asleepAtHome(bank) >= 1, "The guard asleep at home is gone: " + asleepAtHome(bank));
                    NestTestKit.time(h, 18000L);
                })
                .m_177543_();
        });
    }

    /** The nest's live ones that are not in a raid. */
    private static List<Mob> home(GameTestHelper h, Nest n) {
        // A mob with no link is left out, so only linked members outside a raid (raid 0) count as
        // home.
        return NestTestKit.live(h, n).stream()
            .filter(m -> NestTestKit.link(m) != null && NestTestKit.link(m).raid == 0).toList();
    }

    /** Sleepers in the bank that are not in a raid. */
    private static long asleepAtHome(NestBank bank) {
        // Raid 0 marks a sleeper that belongs to the nest and not to a raid.
        return bank.sleepers.stream().filter(s -> s.raid == 0).count();
    }

    /**
     * With the nest's Live list four short of 64, the raid brings out only
     * four and waits at the camp; when one falls, exactly one more comes out.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_live_list", m_177042_ = 1000)
    public static void raidStopsAtAFullLiveList(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testOutOfSight = 20;
        SZConfig.testRaidCart = false; // the raid walks
        // Set well above the ten reserved, so only the Live list can be what stops the raid.
        SZConfig.testRaidMaxAlive = 25; // the cap under test is the Live list's, not the raid's
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());

            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, owner.m_20148_()));
            RaidTestKit.holdCamp(r);
            Object[] ten = new Object[20];
            for (int i = 0; i < 10; i++) {
                ten[2 * i] = "minecraft:zombie#normal";
                ten[2 * i + 1] = RaidRole.FIGHTER;
            }
            reserve(r, ten);
            // Sixty plus the four places left makes the Live list's limit of 64.
            RaidTestKit.fillLive(h, n, 60); // four free places left in the Live list

            int[] bringOuts = new int[] {0};
            Set<UUID> before = new HashSet<>();
            boolean[] exact = new boolean[] {true};
            h.m_177423_(() -> {
                List<Mob> live = RaidBodies.live(level, r);
                // Counts a bring-out for each body not present on the previous tick, so a
                // replacement is counted even when the number out stays the same.
                for (Mob m : live) if (!before.contains(m.m_20148_())) bringOuts[0]++;
                before.clear();
                live.forEach(m -> before.add(m.m_20148_()));
                // At most four out and the Live list at most 64; none waits to
                // be banked, and while exact the counts match those out.
                h.m_246336_(live.size() <= 4 && n.live.size() <= 64,
                    live.size() + " out, the Live list " + n.live.size());
                h.m_246336_(NestPopulation.queuedBanks() == 0, "A raider waits to be banked (its Live list refused it)");
                if (exact[0]) h.m_246336_(n.raidLive == live.size() && n.liveLoaded == live.size(),
                    "The counts: the raid's " + n.raidLive + ", loaded " + n.liveLoaded + ", out " + live.size());
            });

            h.m_177425_()
                .m_177544_(600).m_177562_(() -> {
                    List<Mob> live = RaidBodies.live(level, r);
                    // Ten were reserved and four came out, so six remain and the raid must report
                    // itself capped.
                    h.m_246336_(bringOuts[0] == 4 && live.size() == 4 && r.reserve.size() == 6
                        && n.live.size() == 64 && RaidDirector.view(n.id, r.id).capped,
                        "A full Live list: " + bringOuts[0] + " brought out, " + live.size()
                            + " out, reserve " + r.reserve.size() + ", Live " + n.live.size()
                            + ", capped " + RaidDirector.view(n.id, r.id).capped);
                    // Turned off before the kill, because the raid's counts and the bodies out may
                    // differ while the fallen one is being removed.
                    exact[0] = false;
                    // One falls; one more comes out in its place.
                    live.get(0).m_6074_();
                })
                .m_177552_(() -> h.m_246336_(bringOuts[0] == 5, "(the next one: " + bringOuts[0] + ")"))
                .m_177544_(40).m_177562_(() -> h.m_246336_(
                    bringOuts[0] == 5 && RaidBodies.live(level, r).size() == 4
                        && r.reserve.size() == 5 && n.live.size() == 64,
                    "After one fell: " + bringOuts[0] + " brought out, " + RaidBodies.live(level, r).size()
                        + " out, reserve " + r.reserve.size() + ", Live " + n.live.size()))
                .m_177543_();
        });
    }

    /**
     * Arguments come in kind-and-role pairs. A lone trailing kind runs past the end of the array,
     * and a value of the wrong type fails its cast.
     */
    private static void reserve(Raid r, Object... kindsAndRoles) {
        // Any previous reserve is thrown away, so each call sets the whole reserve.
        r.reserve.clear();
        for (int i = 0; i < kindsAndRoles.length; i += 2)
            r.reserve.add(new Raid.Reserved((String) kindsAndRoles[i], (RaidRole) kindsAndRoles[i + 1]));
        // The raid's size is its members plus its reserve.
        r.size = r.members.size() + r.reserve.size();
    }

    @Nullable
    private static RaidRole roleOf(Raid r, Mob m) {
        // Gives null when the mob is not one of the raid's members.
        return r.members.stream().filter(x -> x.uuid().equals(m.m_20148_())).map(Raid.Member::role).findFirst().orElse(null);
    }
}
