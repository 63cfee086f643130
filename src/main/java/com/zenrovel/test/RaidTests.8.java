package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.NestWorldData;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.Wagon;
import com.zenrovel.registry.ModEntities;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the raid system.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    // --- junk never stops the raids -----------------------------------------------------

    /**
     * Feeds the nest junk over twenty nights: the raids must keep coming every two or three
     * nights, and the stable must never hold more than 352 stacks. Then the treasury gate is
     * checked at 63 and 64 stacks of value.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_junk", m_177042_ = 100)
    public static void junkNeverStopsTheRaids(GameTestHelper helper) {
        setup(helper); paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = RaidTestKit.raidNest(helper, 150, 0, NestTemp.COLD);

            NestBank bank = NestManager.bank(level, n);
            RaidTestKit.target(helper, n, 7, 7, new UUID[]{RaidTestKit.absent(helper, 7, 7)});
            long day0 = level.m_46468_() / 24000L;
            List<Long>raids = new ArrayList<>();
            // Set the clock back whatever happens below.
            try {
            for (int d = 0; d < 20; d++) {
                long day = day0 + d;
                // Each night the director is asked at tick 14000 of that day.
                level.m_8615_(day * 24000L + 14000L);
                long now = level.m_46467_();
                Raid r = RaidDirector.check(level, n, now);
                // The treasury gate must not be what refuses the raid.
                helper.m_277053_(r == null && "treasury".equals(n.raidWhy),
                    "The treasury gate refused on night " + d);
                if (r != null) {
                    raids.add(day);
                    r.stage = RaidStage.ASSAULT;
                    r.assaultAt = now;
                    // Bring junk home whenever the planner would take it.
                    if (RaidPlanner.takeJunk(false, 9, bank.wagon != null ? bank.wagon.junkStacks() : 0)) {
                        for (int i = 0; i < 20; i++) r.addLoad(new ItemStack(Items.f_42594_, 64));
                    }
                    r.addLoad(new ItemStack(Items.f_42416_));
                    RaidDirector.finish(level, n, r, RaidEnd.DAWN, now);
                    int held = bank.wagon != null ? bank.wagon.load.size() : 0;
                    // The stable must stay at 352 stacks or fewer however much junk comes home.
                    helper.m_246336_(held <= 352,
                        "The stable holds " + held + " stacks on night " + d);
                }
            }
            } finally { level.m_8615_(day0 * 24000L + 18000L); }
            // The cadence: junk must leave the gaps between raids alone.
            helper.m_246336_(raids.size() >= 6, "Too few raids in 20 nights: " + raids);
            for (int i = 1; i < raids.size(); i++) {
                long gap = raids.get(i) - raids.get(i - 1);
                helper.m_246336_(gap == 2 || gap == 3,
                    "A gap of " + gap + " nights between raids: " + raids);
            }

            // The gate as the raid info command reports it: not at 63 stacks of value, but at 64.
            if (bank.wagon == null) bank.wagon = new Wagon();
            while (bank.wagon.valuableStacks() < 63) bank.wagon.add(new ItemStack(Items.f_42415_, 64), 0L);
            String info = "zenrovel raid info " + n.id;
            helper.m_277053_(NestTestKit.command(helper, info)
                .has("zenrovel.command.raid.why.treasury"), "The treasury is full at 63 stacks of value");
            bank.wagon.add(new ItemStack(Items.f_42415_, 64), 0L);
            helper.m_246336_(NestTestKit.command(helper, info)
                .has("zenrovel.command.raid.why.treasury"), "The treasury is not full at 64 stacks of value");
            helper.m_177412_();
        });
    }

    // --- the memory ---------------------------------------------------------------------

    /**
     * What the nest's memory makes of each outcome: a beaten raid, a won raid, a called-off
     * raid, and the raid log's size limit.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_learn", m_177042_ = 100)
    public static void raidLearnsFromItsOutcome(GameTestHelper helper) {
        setup(helper); paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = RaidTestKit.raidNest(helper, 150, 0, NestTemp.COLD);
            NestMemory m = n.memory;
            NestMemory.TargetMemory t = RaidTestKit.target(helper, n, 7, 7, new UUID[]{RaidTestKit.absent(helper, 7, 7)});
            long now = level.m_46467_();

            // Beaten three times running: the target is avoided longer each time, the streak
            // grows, and the walls are learnt.
            for (int k = 1; k <= 3; k++) {
                Raid r = RaidTestKit.paperRaid(helper, n, t);
                r.stage = RaidStage.ASSAULT; r.assaultAt = now;
                // Losing at least half the party, rounded up, is what makes this a beaten raid; a
                // party of 5 loses 3 and a party of 4 loses 2.
                r.lost = (r.size + 1) / 2;
                RaidDirector.finish(level, n, r, RaidEnd.HALF_LOST, now);
                long gap = m.nextRaidDay - r.day;
                // The avoid window grows by five days per beat: r.day + 5, then + 10, then + 15
                // for streaks of 1, 2 and 3.
                helper.m_246336_(gap >= 2 && gap <= 4 && t.avoidUntil == r.day + 5L * k
                    && t.streak == k && m.raidsLost == k && Lesson.WALLS.in(t.lessons)
                    && m.raidLog.get(m.raidLog.size() - 1).outcome() == RaidOutcome.BEATEN,
                    "Beaten " + k + ": next in " + gap + ", avoided until " + t.avoidUntil
                        + ", streak " + t.streak + ", lessons " + t.lessons);
            }

            // Won: the streak and the lessons are cleared.
            Raid won = RaidTestKit.paperRaid(helper, n, t);
            won.stage = RaidStage.ASSAULT; won.assaultAt = now;
            won.addLoad(new ItemStack(Items.f_42415_));
            RaidDirector.finish(level, n, won, RaidEnd.DAWN, now);
            long gap = m.nextRaidDay - won.day;
            // A win clears the streak and lessons, and the next raid comes two or three days
            // later.
            helper.m_246336_(gap >= 2 && gap <= 3 && t.streak == 0 && t.lessons == 0 && t.won == 1
                    && m.raidsWon == 1
                    && m.raidLog.get(m.raidLog.size() - 1).outcome() == RaidOutcome.WON,
                "Won: next in " + gap + ", streak " + t.streak + ", lessons " + t.lessons);

            // Called off: the next raid comes the next day.
            Raid aborted = RaidTestKit.paperRaid(helper, n, t);
            RaidDirector.finish(level, n, aborted, RaidEnd.ADMIN, now);
            // A called-off raid sets the next raid for the very next day, with no cooldown.
            helper.m_246336_(m.nextRaidDay == aborted.day + 1
                    && m.raidLog.get(m.raidLog.size() - 1).outcome() == RaidOutcome.ABORTED,
                "Called off: next on day " + m.nextRaidDay);

            // The raid log keeps only the last eight entries.
            int lastId = 0;
            for (int k = 0; k < 5; k++) {
                Raid r = RaidTestKit.paperRaid(helper, n, t);
                lastId = r.id;
                RaidDirector.finish(level, n, r, RaidEnd.ADMIN, now);
            }
            // Ten entries have been logged by now (three beaten, one won, one called off, then
            // five more), so the first two are dropped. With consecutive ids, the oldest entry
            // kept is lastId - 7.
            helper.m_246336_(m.raidLog.size() == 8
                    && m.raidLog.get(7).id() == lastId
                    && m.raidLog.get(0).id() == lastId - 8 + 1,
                "The RaidLog: " + m.raidLog.size() + " entries");
            helper.m_177412_();
        });
    }

    // --- a raid abandoned on the march loses nothing ------------------------------------

    /**
     * A raid abandoned mid-march, carrying far more than the chests hold: the reserved kinds
     * come back, the members come home as foragers, and the load goes into the inbox and the
     * stable. Then the nest itself is abandoned: its loot must reach the chests, and the nest
     * must stay while loot is still in the inbox.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_abandon", m_177042_ = 1600)
    public static void raidAbandonedMidRaidLosesNothing(GameTestHelper helper) {
        setup(helper);
        SZConfig.testRaidAnyTime = true;
        SZConfig.testRaidOwnersHome = true;
        Nest n = NestTestKit.hotMini(helper, 2);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            NestBank bank = NestManager.bank(level, n);
            NestLayout layout = NestManager.layout(n);
            NestWorldData data = NestManager.data(level);

            NestTestKit.sleeper(helper, n, null, Job.FORAGER, 0);
            NestTestKit.sleeper(helper, n, null, Job.FORAGER, 1);
            n.virtual.put("minecraft:zombie#normal", 2);
            Raid r = RaidTestKit.paperRaid(helper, n,
                RaidTestKit.target(helper, n, helper.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 200),
                    new UUID[]{RaidTestKit.absent(helper, helper.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 200))}));
            // The departure is set 16 ticks in the past so the first step already finds the raid
            // marching.
            r.depart = level.m_46467_() - 16L;
            RaidTestKit.step(helper, n, level.m_46467_());
            helper.m_246336_(r.stage == RaidStage.MARCH, "Not marching: " + r.stage);
            r.addLoad(new ItemStack(Items.f_42415_));
            // Far more than the chests can hold.
            for (int i = 0; i < 70; i++) r.addLoad(new ItemStack(Items.f_42594_, 64));
            List<UUID> members = r.members.stream().map(Raid.Member::uuid).toList();
            int reserved = r.reserve.size();
            int virtual = n.virtualTotal();

            // Fill every chest slot but ten.
            int free = 10;
            for (BlockPos chest : NestTestKit.allChests(layout)) {
                BlockEntity blockEntity = level.m_7702_(chest);
                if (blockEntity instanceof ChestBlockEntity c) {
                    for (int s = 0; s < c.m_6643_(); s++) {
                        if (free > 0) free--;
                        else c.m_6836_(s, new ItemStack(Items.f_41905_, 64));
                    }
                }
            }
            helper.m_246336_(members.size() == 2 && reserved == 2,
                "The party: " + members + " " + r.reserve);

            // ---- the raid is abandoned on the march --------------------------------------
            RaidDirector.onAbandon(level, n);

            // Abandoning gives back each reserved kind to the virtual count, so the total goes up
            // by exactly the reserve size.
            helper.m_246336_(bank.raid == null && n.virtualTotal() == virtual + reserved,
                "The raid is not over, or its reserved kinds are not back: " + n.virtual);
            for (UUID m : members) {
                NestBank.Sleeper s = sleeper(bank, m);
                helper.m_246336_(s.raid == 0 && s.job == Job.FORAGER,
                    "A member is still out: " + s.job + " raid " + s.raid);
            }
            // The inbox is expected to take exactly 64 stacks, and whatever is over goes to the
            // stable wagon. The 4480 and the single extra item must still add up across chests,
            // inbox and stable.
            helper.m_246336_(bank.inbox.size() == 64 && bank.wagon != null
                    && !bank.wagon.load.isEmpty()
                    && somewhere(level, n, layout, Items.f_42594_) == 4480
                    && somewhere(level, n, layout, Items.f_42415_) == 1,
                "The load did not go into the inbox and the stable: inbox " + bank.inbox.size()
                    + ", stable " + (bank.wagon != null ? bank.wagon.load.size() : -1));

            // ---- the nest is abandoned ---------------------------------------------------
            NestManager.abandon(level, n, AbandonCause.HEART_BROKEN, null);
            Set<UUID> out = new HashSet<>();
            // Record which members turn up in the world.
            helper.m_177423_(() -> members.forEach(m -> {
                if (level.m_8791_(m) != null) out.add(m);
            }));
            long[] waitFrom = new long[1];
            helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(bank.sleepers.isEmpty() && out.size() == 2
                        && (bank.wagon == null || bank.wagon.load.isEmpty()) && !bank.inbox.isEmpty(),
                    "Not all out yet: sleepers " + bank.sleepers.size() + ", out " + out.size()
                        + ", stable " + (bank.wagon != null ? bank.wagon.load.size() : 0)
                        + ", inbox " + bank.inbox.size()))
                .m_177562_(() -> {
                    helper.m_246336_(somewhere(level, n, layout, Items.f_42594_) == 4480
                            && somewhere(level, n, layout, Items.f_42415_) == 1,
                        "Loot lost on the way into the chests");
                    // Wait out a pruning pass.
                    waitFrom[0] = level.m_46467_();
                })
                .m_177552_(() -> helper.m_246336_(level.m_46467_() - waitFrom[0] > 610,
                    "(a pruning pass)"))
                .m_177562_(() -> {
                    helper.m_246336_(data.nests.contains(n),
                        "The nest went with its loot still in the inbox");
                    // A creative player stands at the stash.
                    BlockPos stash = Treasury.front(level, layout.anchors().stashChests.get(0));
                    ServerPlayer watcher = NestTestKit.player(helper, 2, 2);
                    watcher.m_143403_(GameType.CREATIVE);
                    watcher.m_6027_(stash.m_123341_() + 0.5, stash.m_123342_(), stash.m_123343_() + 0.5);
                })
                .m_177552_(() -> helper.m_277053_(data.nests.contains(n),
                        "The nest is still there: inbox " + bank.inbox.size()))
                .m_177543_();
        });
    }

    // --- a record that outlived its day --------------------------------------------------

    /**
     * A raid record left over from an earlier day is finished as stale, and its members come
     * home. A raid is only stale once 36000 ticks have passed since it departed.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_stale", m_177042_ = 100)
    public static void raidStaleRecordIsFinished(GameTestHelper helper) {
        setup(helper);
        paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = RaidTestKit.raidNest(helper, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            NestTestKit.sleeper(helper, n, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(helper, n, Items.f_42383_, Job.FORAGER, -1);
            NestMemory.TargetMemory t = RaidTestKit.target(helper, n, 7, 7, new UUID[]{RaidTestKit.absent(helper, 7, 7)});
            Object2IntOpenHashMap<String> virtual = new Object2IntOpenHashMap<>(n.virtual);

            // ---- a raid from yesterday -----------------------------------------------------
            Raid old = RaidTestKit.paperRaid(helper, n, t);
            // Moving the day back by one makes this a record from yesterday. The reset and the
            // single tick below are expected to finish it without any time passing.
            old.day -= 1;
            n.jobsDirty = false;
            RaidDirector.testReset();
            RaidDirector.tick(level, n, level.m_46467_(), false);
            stale(helper, n, bank, old, virtual);

            // ---- and only once it has been out long enough -----------------------------------
            long now = level.m_46467_();
            // The members of the first stale raid are made available right away, so the second
            // raid can take them.
            bank.sleepers.forEach(s -> s.availableAt = now);
            n.jobsDirty = false;
            Raid late = RaidTestKit.paperRaid(helper, n, t);
            // Twenty ticks before the 36000-tick limit the raid must still be running. Twenty
            // ticks after it, the raid must be finished as stale.
            RaidTestKit.step(helper, n, late.depart + 36000L - 20L);
            helper.m_246336_(bank.raid == late, "Finished before it was stale");
            RaidTestKit.step(helper, n, late.depart + 36000L + 20L);
            stale(helper, n, bank, late, virtual);
            helper.m_177412_();
        });
    }

    /** Asserts that the raid was logged as stale and that its members are home as foragers. */
    private static void stale(GameTestHelper h, Nest n, NestBank bank, Raid r,
                              Object2IntOpenHashMap<String> virtual) {
        NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
        h.m_246336_(bank.raid == null && last.id() == r.id && last.end() == RaidEnd.STALE,
            "Raid " + r.id + " was not finished as stale: " + last);
        // A stale finish must hand both sleepers back as foragers with no raid. The virtual counts
        // must match the snapshot taken before the raid.
        h.m_246336_(bank.sleepers.size() == 2 && bank.sleepers.stream()
                .allMatch(s -> s.raid == 0 && s.job == Job.FORAGER) && n.jobsDirty
                && n.virtual.equals(virtual),
            "Raid " + r.id + "'s members are not home: "
                + bank.sleepers.stream().map(s -> s.job + "/" + s.raid).toList()
                + ", jobs dirty " + n.jobsDirty + ", " + virtual + " -> " + n.virtual);
    }

    // --- midnight ------------------------------------------------------------------------

    /**
     * A cart on its way home when the day turns over stays on its way, and arrives exactly
     * at its ETA.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_midnight", m_177042_ = 100)
    public static void raidReturnCrossesMidnight(GameTestHelper helper) {
        setup(helper);
        paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = RaidTestKit.raidNest(helper, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            NestMemory.TargetMemory t = RaidTestKit.target(helper, n, 7, 7, new UUID[]{RaidTestKit.absent(helper, 7, 7)});
            long day = level.m_46468_() / 24000L;
            // Set the clock back whatever the assertions do.
            try {
            NestTestKit.time(helper, 22000L);
            Raid r = RaidTestKit.paperRaid(helper, n, t);
            long now = level.m_46467_();
            r.stage = RaidStage.RETURN;
            r.assaultAt = now - 2000L;
            r.end = RaidEnd.DAWN;
            r.cart.state = Raid.CartState.PAPER;
            r.back = now;
            r.backFrom = r.from.m_7918_(320, 0, 0);
            // The cart heads home from 320 blocks away, and its ETA is 5120 ticks after r.back.
            // The test steps to one tick before that and then to the exact tick.
            long eta = now + 5120L;
            // The clock is set into the next day while the cart is still on its way home. Turning
            // over the day must not end the return.
            level.m_8615_((day + 1) * 24000L + 100L);
            RaidTestKit.step(helper, n, now + 2100L);
            helper.m_246336_(bank.raid == r && r.stage == RaidStage.RETURN,
                "The cart's way home ended when the day turned over");
            // The first pass after a reset must not end the cart either.
            RaidDirector.testReset();
            RaidDirector.tick(level, n, now + 2200L, false);
            helper.m_246336_(bank.raid == r && r.stage == RaidStage.RETURN,
                "The first pass after a load ended yesterday's cart");
            RaidTestKit.step(helper, n, eta - 1L);
            helper.m_246336_(bank.raid == r, "Home before its ETA");
            RaidTestKit.step(helper, n, eta);
            NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
            helper.m_246336_(bank.raid == null && last.id() == r.id && last.end() == RaidEnd.DAWN,
                "Not home at its ETA: " + last);
            } finally { level.m_8615_(day * 24000L + 18000L); }
            helper.m_177412_();
        });
    }

    // --- the sweep -----------------------------------------------------------------------

    /**
     * The sweep turns raiders of no raid, or of another raid, back into their home jobs, and
     * leaves the running raid's own members alone.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_sweep", m_177042_ = 100)
    public static void staleRaiderJobsAreSwept(GameTestHelper helper) {
        setup(helper);
        paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = RaidTestKit.raidNest(helper, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            Raid r = RaidTestKit.paperRaid(helper, n,
                RaidTestKit.target(helper, n, 7, 7, new UUID[]{RaidTestKit.absent(helper, 7, 7)}));
            long now = level.m_46467_();

            // A raider of no raid.
            Zombie lost = NestTestKit.resident(helper, n, 5, 5, null, Job.RAIDER);
            UUID lostId = lost.m_20148_();
            helper.m_246336_(NestPopulation.bank(level, n, lost, -1, now), "The raider of no raid could not be banked");

            // A Griefer banked as a raider of another raid.
            GrieferZombie griefer = (GrieferZombie) helper.m_177168_((EntityType) ModEntities.GRIEFER.get(), 6, 2, 6);
            NestLink gl = NestPopulation.link(level, n, griefer, Job.RAIDER, true);
            // An id that is not the running raid's makes this Griefer a raider of another raid.
            gl.raid = r.id + 5;
            gl.write(griefer);
            CompoundTag saved = new CompoundTag();
            griefer.m_20086_(saved);
            griefer.m_146870_();
            NestBank.Sleeper other = new NestBank.Sleeper(griefer.m_20148_(), saved, "zenrovel:griefer#-",
                Job.RAIDER, -1, now);
            other.raid = r.id + 5;
            bank.sleepers.add(other);

            // A member of the running raid.
            Zombie member = NestTestKit.resident(helper, n, 7, 5, null, Job.RAIDER);
            NestLink ml = NestTestKit.link(member);
            ml.raid = r.id;
            ml.write(member);
            UUID memberId = member.m_20148_();
            helper.m_246336_(NestPopulation.bank(level, n, member, -2, now), "The raid's member could not be banked");
            NestBank.Sleeper paper = sleeper(bank, memberId);
            // A member banked during a raid keeps its raid id and its raider job. It stays away
            // until at least the raid's hold and has no burrow.
            helper.m_246336_(paper.raid == r.id && paper.job == Job.RAIDER && paper.availableAt >= r.hold
                    && paper.burrow == -1,
                "The member banked by bank(): raid " + paper.raid + ", " + paper.job + ", due " + paper.availableAt
                    + " (hold " + r.hold + ")");

            // The flag is cleared so the assertion below can show that the sweep set it again.
            n.jobsDirty = false;
            helper.m_246336_(RaidDirector.sweep(level, n), "The sweep changed nothing");
            NestBank.Sleeper swept = sleeper(bank, lostId);
            helper.m_246336_(swept.job == Job.FORAGER && swept.raid == 0 && "forager/0".equals(RaidTestKit.tagOf(swept)),
                "The raider of no raid: " + swept.job + " " + RaidTestKit.tagOf(swept));
            // A Griefer that is swept goes back to thief, its home job, and not to forager.
            helper.m_246336_(other.job == Job.THIEF && other.raid == 0 && "thief/0".equals(RaidTestKit.tagOf(other)),
                "The Griefer of another raid: " + other.job + " " + RaidTestKit.tagOf(other));
            // The running raid's own member is left alone, while the sweep still marks the jobs to
            // be handed out again.
            helper.m_246336_(paper.job == Job.RAIDER && paper.raid == r.id && n.jobsDirty,
                "The raid's own member was swept, or the jobs not handed out again");
            helper.m_177412_();
        });
    }

}
