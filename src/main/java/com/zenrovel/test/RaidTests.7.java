package com.zenrovel.test;

import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.Loot;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.NestWorldData;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidLoot;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;
import com.zenrovel.nest.raid.Wagon;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.DifficultyChangeEvent;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    // -------- a raid decided before a restart --------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_decided", m_177042_ = 100)
    public static void raidDecisionSurvivesARestart(GameTestHelper h) {
        setup(h);
        paper();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
            RaidTestKit.target(h, n, 7, 7, new UUID[] { owner.m_20148_() });
            long now = level.m_46467_();
            long day = level.m_46468_() / 24000L;
            Raid r = RaidDirector.check(level, n, now);
            h.m_246336_(r != null, "No muster: " + n.raidWhy);

            NestWorldData data = NestManager.data(level);
            // A save and load round trip of the nest and its bank stands in for a server restart,
            // and the loaded copies replace the live ones in the world data.
            Nest back = Nest.load(n.save());
            data.nests.set(data.nests.indexOf(n), back);
            data.changed();
            NestBank bank = NestBank.load(NestManager.bank(level, n).m_7176_(new CompoundTag()));
            level.m_8895_().m_164855_(NestBank.fileName(n.id), bank);
            NestTestKit.forceTemp(back, NestTemp.COLD);

            // The reset drops the director's in-memory views, so anything seen after it has to
            // come from the saved record.
            RaidDirector.testReset();
            h.m_246336_(RaidDirector.view(back.id, r.id) == null && !back.raidOut,
                "The raid's view outlived the reset");

            RaidDirector.tick(level, back, now, false);
            RaidView v = RaidDirector.view(back.id, r.id);
            // Rebuilding from the saved bank record must restore the same raid id, stage and
            // target, and must mark the nest as having a raid out again.
            h.m_246336_(v != null && bank.raid != null && bank.raid.id == r.id && back.raidOut
                    && v.stage == bank.raid.stage && v.target.equals(r.target),
                "The view was not rebuilt from the record: " + v);
            // The decided day and the next raid id live in the nest's memory, so they must come
            // back from Nest.load unchanged.
            h.m_246336_(back.memory.decided == day && back.memory.nextRaidId == r.id + 1,
                "Decided was not kept: " + back.memory.decided);

            // While a raid is out, check must not muster another one or use up a raid id.
            h.m_246336_(RaidDirector.check(level, back, now) == null && back.memory.nextRaidId == r.id + 1,
                "A second muster while one is out");
            RaidDirector.home(level, back);
            // Clearing nextRaidDay leaves only the decided day to stop a second muster on the same
            // night.
            back.memory.nextRaidDay = -1;
            h.m_246336_(bank.raid == null && RaidDirector.check(level, back, now) == null
                    && back.memory.nextRaidId == r.id + 1,
                "A second muster on a decided night");
            h.m_177412_();
        });
    }

    // -------- paper march and arrival --------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_march", m_177042_ = 100)
    public static void raidPaperMarchIsArithmetic(GameTestHelper h) {
        setup(h);
        // The march position is pure arithmetic of the time since Depart
        Vec3 s = new Vec3(0.5, 64.0, 0.5);
        Vec3 k = new Vec3(300.5, 64.0, 400.5);
        long depart = 10000L;
        for (int step = 0; step <= 500; step += 25) {
            Vec3 at = RaidPlanner.marchPos(s, k, depart, depart + step * 16L, 16);
            // At 16 ticks per block, 25 * 16 ticks of marching puts the march exactly 25 blocks
            // from S, and the same inputs give the same point every time.
            h.m_246336_(Math.abs(at.m_82554_(s) - step) < 1.0e-6
                    && at.equals(RaidPlanner.marchPos(s, k, depart, depart + step * 16L, 16)),
                "After " + (step * 16) + " ticks the march is at " + at);
            // Re-basing Depart at the current position must not move the march
            long rebased = RaidPlanner.rebase(s, k, at, 50000L, 16);
            h.m_246336_(RaidPlanner.marchPos(s, k, rebased, 50000L, 16).m_82554_(at) < 1.0e-6,
                "Re-basing Depart moved the march: " + at);
        }
        // S to K is 500 blocks, so with 16 ticks per block the march arrives at 8000 ticks and not
        // one tick sooner.
        h.m_246336_(!RaidPlanner.arrived(s, k, depart, depart + 8000L - 1, 16)
                && RaidPlanner.arrived(s, k, depart, depart + 8000L, 16),
            "The march does not arrive after 500 blocks");

        SZConfig.testRaidAnyTime = true;
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(h, () -> {
            h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            Raid r = RaidTestKit.paperRaid(h, n,
                RaidTestKit.target(h, n, 7, 7, new UUID[] { RaidTestKit.absent(h, 7, 7) }));
            RaidSettings rs = RaidSettings.current();
            double leg = RaidPlanner.leg(Vec3.m_82539_(r.from), Vec3.m_82539_(r.camp));
            double campMid = RaidPlanner.campMid(r.extent, r.lessons, rs);
            // The camp K sits campMid short of the target, on the nest's side, so the leg from S
            // to K is the flat distance to the target minus campMid, within 1.5 blocks.
            h.m_246336_(Math.abs(leg - (flat(r.from, r.target) - campMid)) < 1.5,
                "K is not " + campMid + " from the base on the nest's side: leg " + leg + " of " + flat(r.from, r.target));

            // Arrival is the first whole tick at or after leg * 16, matching arrived().
            long arrive = r.depart + (long) Math.ceil(leg * 16);
            RaidTestKit.step(h, n, r.depart - 1);
            h.m_246336_(r.stage == RaidStage.MUSTER, "Not mustering before Depart: " + r.stage);
            RaidTestKit.step(h, n, r.depart);
            h.m_246336_(r.stage == RaidStage.MARCH, "Not marching at Depart: " + r.stage);

            // 640 ticks after Depart the march is 40 blocks from S, the same on every call
            long mid = r.depart + 640;
            BlockPos a = RaidDirector.paperPos(r, mid, rs);
            BlockPos b = RaidDirector.paperPos(r, mid, rs);
            h.m_246336_(a.equals(b) && Math.abs(flat(a, r.from) - 40.0) < 1.5,
                "40 blocks on: " + a + ", " + flat(a, r.from) + " from S");

            RaidTestKit.step(h, n, arrive - 1);
            h.m_246336_(r.stage == RaidStage.MARCH, "At the camp too early: " + r.stage);
            RaidTestKit.step(h, n, arrive);
            // since records the tick at which the CAMP stage began, which must be the arrival tick
            // itself.
            h.m_246336_(r.stage == RaidStage.CAMP && r.since == arrive,
                "Not at the camp at " + arrive + ": " + r.stage);
            h.m_177412_();
        });
    }

    // -------- a paper raid loads no chunk --------

    /** A real muster at a nest 300 blocks away, walked on paper until dawn */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_no_chunks", m_177042_ = 100)
    public static void raidPaperRaidLoadsNoChunk(GameTestHelper h) {
        setup(h);
        SZConfig.testRaidAnyTime = true;
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The far chunk is not loaded before the raid
            Nest n = RaidTestKit.raidNest(h, 0, 300, NestTemp.COLD);
            RaidTestKit.target(h, n, 7, 7, new UUID[] { RaidTestKit.absent(h, 7, 7) });
            // The nest is 300 blocks away, so its gate chunk must start out unloaded, or the chunk
            // count below would prove nothing.
            h.m_277053_(NestAccess.loaded(level, n.gate()), "The far nest's gate chunk is loaded");
            int chunks = RaidTestKit.loadedChunks(level);

            Raid r;
            try {
                // Time 13500 is early night, so the check can muster at once.
                NestTestKit.time(h, 13500L);
                r = RaidDirector.check(level, n, level.m_46467_());
                h.m_246336_(r != null, "No muster: " + n.raidWhy);
                RaidTestKit.step(h, n, r.depart);
                h.m_246336_(r.stage == RaidStage.MARCH, "Not marching: " + r.stage);

                long arrive = r.depart + (long) Math.ceil(
                    RaidPlanner.leg(Vec3.m_82539_(r.from), Vec3.m_82539_(r.camp)) * 16);
                RaidTestKit.step(h, n, (r.depart + arrive) / 2);
                h.m_246336_(r.stage == RaidStage.MARCH, "Not marching halfway: " + r.stage);

                // At the camp, then on past dawn
                RaidTestKit.step(h, n, arrive);
                h.m_246336_(r.stage == RaidStage.CAMP, "Not in camp: " + r.stage);
                // Time 21800 is past dawn, so the next step has to end the raid with RaidEnd.DAWN.
                NestTestKit.time(h, 21800L);
                RaidTestKit.step(h, n, arrive + 20);
            } finally {
                // Back to midnight for the rest of the batch
                NestTestKit.time(h, 18000L);
            }

            NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
            h.m_246336_(NestManager.bank(level, n).raid == null && last.id() == r.id
                    && last.end() == RaidEnd.DAWN,
                "Not finished at dawn: " + last);
            // A paper raid is simulated from positions and times alone, so the number of loaded
            // chunks must not change.
            h.m_246336_(RaidTestKit.loadedChunks(level) == chunks,
                "A chunk was loaded: " + chunks + " -> " + RaidTestKit.loadedChunks(level));
            h.m_177412_();
        });
    }

    // -------- an owner who logs off ends the raid --------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_logout", m_177042_ = 100)
    public static void raidOwnerLogoutEndsItAtOnce(GameTestHelper h) {
        setup(h);
        paper();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
            GameProfile profile = owner.m_36316_();
            RaidTestKit.target(h, n, 7, 7, new UUID[] { owner.m_20148_() });
            Raid r = RaidDirector.check(level, n, level.m_46467_());
            h.m_246336_(r != null, "No muster: " + n.raidWhy);
            RaidTestKit.step(h, n, r.depart);
            h.m_246336_(r.stage == RaidStage.CAMP, "Not in camp: " + r.stage);

            // A logout while the server is stopping does not end the raid
            RaidDirector.stopping = true;
            RaidTestKit.logout(h, owner);
            RaidDirector.stopping = false;
            h.m_246336_(bank.raid == r && r.stage == RaidStage.CAMP,
                "A logout during the stop ended the raid");
            ServerPlayer back = RaidTestKit.rejoin(h, profile, 7, 7);
            // After rejoining, the owner has to count as home again, so the second logout is a
            // real one that calls the raid off.
            h.m_246336_(RaidRules.ownersHome(level, r.owners, r.target, 96.0, null) == RaidPlanner.OwnerState.HOME,
                "The owner is not home again");

            RaidTestKit.logout(h, back);
            NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
            h.m_246336_(bank.raid == null && last.id() == r.id
                    && last.end() == RaidEnd.OWNER_OFFLINE && last.outcome() == RaidOutcome.ABORTED,
                "The logout did not call it off: " + (bank.raid != null ? bank.raid.stage : last));
            h.m_177412_();
        });
    }

    // -------- sleep and peaceful: nothing is discarded --------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_sleep_peaceful", m_177042_ = 100)
    public static void raidSleepAndPeacefulFinishOnPaper(GameTestHelper h) {
        setup(h);
        SZConfig.testRaidAnyTime = true;
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Two foragers to go along on the raid
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 7, 7, new UUID[] { RaidTestKit.absent(h, 7, 7) });

            // Once ended by a night slept through, once by a switch to peaceful
            for (boolean sleep : new boolean[] { true, false }) {
                String what = sleep ? "A night slept through" : "Peaceful";
                long now = level.m_46467_();
                // Making every sleeper available now lets both of them join the raid on each pass
                // of the loop.
                bank.sleepers.forEach(s -> s.availableAt = now);
                // A copy of the virtual counts, taken before the raid reserves any, to check that
                // every reserved kind comes back.
                Object2IntOpenHashMap<String> virtual = new Object2IntOpenHashMap<>(n.virtual);
                int sleepers = bank.sleepers.size();

                Raid r = RaidTestKit.paperRaid(h, n, t);
                // Setting Depart 640 ticks back puts the march 40 blocks out, so there is a walk
                // home to check.
                r.depart = now - 640;
                RaidTestKit.step(h, n, now);
                h.m_246336_(r.stage == RaidStage.MARCH, what + ": not marching (" + r.stage + ")");
                // Ticks needed to walk back to S from where the march is now
                long walk = Math.round(flat(RaidDirector.paperPos(r, now, RaidSettings.current()), r.from) * 16);
                List<UUID> members = r.members.stream().map(Raid.Member::uuid).toList();
                h.m_246336_(members.size() == 2, what + ": the sleepers did not go");

                // The sleep event jumps to the start of the next day, which is the next multiple
                // of 24000 ticks of day time.
                if (sleep) MinecraftForge.EVENT_BUS.post(new SleepFinishedTimeEvent(level,
                        (level.m_46468_() / 24000L + 1L) * 24000L, level.m_46468_()));
                else MinecraftForge.EVENT_BUS.post(new DifficultyChangeEvent(
                    Difficulty.PEACEFUL, level.m_46791_()));

                NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
                // An aborted raid moves the next raid to the following day, not to a later one.
                h.m_246336_(bank.raid == null && last.id() == r.id
                        && last.end() == (sleep ? RaidEnd.SLEEP : RaidEnd.PEACEFUL)
                        && last.outcome() == RaidOutcome.ABORTED && n.memory.nextRaidDay == r.day + 1,
                    what + ": not called off (" + last + ", next " + n.memory.nextRaidDay + ")");
                // The members are home again as foragers, due after the walk back
                for (UUID m : members) {
                    NestBank.Sleeper s = sleeper(bank, m);
                    // Rounding in walk allows a member to be due up to one tick off.
                    h.m_246336_(s.raid == 0 && s.job == Job.FORAGER
                            && "forager/0".equals(RaidTestKit.tagOf(s))
                            && Math.abs(s.availableAt - (now + walk)) <= 1L,
                        what + ": a member is not home as a traveller: " + s.job + " raid " + s.raid
                            + " due " + (s.availableAt - now) + " (" + walk + ")");
                }
                h.m_246336_(bank.sleepers.size() == sleepers && n.virtual.equals(virtual),
                    what + ": something was discarded, or a reserved kind is not back: " + sleepers
                        + " -> " + bank.sleepers.size() + ", " + virtual + " -> " + n.virtual);
            }
            h.m_177412_();
        });
    }

    // -------- finish: the load is delivered --------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_deliver", m_177042_ = 100)
    public static void raidFinishDeliversTheLoad(GameTestHelper h) {
        setup(h);
        paper();
        SZConfig.testRaidOwnersHome = true;
        Nest mini = NestTestKit.hotMini(h, 3);
        ZenroVelTests.whenLoaded(h, () -> {
            deliver(h, mini, true);
            deliver(h, RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD), false);
            h.m_177412_();
        });
    }

    private static void deliver(GameTestHelper h, Nest n, boolean hot) {
        ServerLevel level = h.m_177100_();
        String which = (hot ? "HOT: " : "COLD: ");
        NestBank bank = NestManager.bank(level, n);
        NestLayout layout = NestManager.layout(n);
        // A nest without virtual members gets some zombies to raid with
        if (n.virtual.isEmpty()) n.virtual.put("minecraft:zombie#normal", 4);

        Raid r = RaidTestKit.paperRaid(h, n, RaidTestKit.target(h, n, 7, 7, new UUID[] { RaidTestKit.absent(h, 7, 7) }));
        BlockPos k = r.camp;
        RaidTestKit.step(h, n, r.depart);
        h.m_246336_(r.stage == RaidStage.CAMP, which + "not in camp: " + r.stage);
        // The camp is put back and campSet cleared after the step, so the finish uses the camp
        // that was planned.
        r.camp = k;
        r.campSet = false;

        r.addLoad(new ItemStack(Items.f_42415_));
        r.addLoad(new ItemStack(Items.f_41962_));
        for (int i = 0; i < 70; i++) r.addLoad(new ItemStack(Items.f_42594_, 64));
        r.addLoad(new ItemStack(Items.f_42416_, 32));
        r.addLoad(new ItemStack(Items.f_42416_, 32));
        // There are 1 + 1 + 70 + 1 stacks, because the two 32-iron stacks merge into one full
        // stack.
        h.m_246336_(r.load.size() == 73,
            which + "the two half stacks of iron did not merge: " + r.load.size() + " stacks");

        long now = level.m_46467_();
        // The inbox ETA is the walk from the camp to S at 16 ticks per block, and it never runs
        // past one day (24000 ticks).
        long eta = now + Math.min(24000L, Math.round(flat(r.camp, r.from) * 16));

        // What was loaded, by item
        Map<Item, Integer> sent = Map.of(
            Items.f_42415_, 1,
            Items.f_41962_, 1,
            Items.f_42594_, 70 * 64,
            Items.f_42416_, 64);

        // Sending the raid home delivers its load and writes a log entry whose value covers at
        // least the diamond.
        RaidDirector.home(level, n);
        NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
        h.m_246336_(bank.raid == null && last.value() >= Loot.value(new ItemStack(Items.f_42415_)),
            which + "Delivered: " + last);

        for (Map.Entry<Item, Integer> e : sent.entrySet()) {
            int found = somewhere(level, n, layout, e.getKey());
            h.m_246336_(found == e.getValue(),
                which + e.getKey() + ": " + e.getValue() + " sent, " + found + " arrived");
        }

        // A hot nest's load goes into the chests, while a cold nest's goes to the inbox and the
        // overflow goes to the stable wagon.
        if (hot) {
            h.m_246336_(NestTestKit.inChests(level, NestTestKit.allChests(layout), Items.f_42415_) == 1,
                which + "the diamond is not in the chests");
            return;
        }
        h.m_246336_(!bank.inbox.isEmpty() && bank.inbox.stream().allMatch(e -> e.availableAt() == eta),
            which + "the inbox is not due at the ETA " + (eta - now) + ": "
                + bank.inbox.stream().map(e -> e.availableAt() - now).distinct().toList());
        Wagon stable = bank.wagon;
        h.m_246336_(stable != null && !stable.load.isEmpty(),
            which + "nothing went into the stable (the inbox holds " + bank.inbox.size() + ")");
        // No two stacks of the same item in the stable may both be short of full
        for (int i = 0; i < stable.load.size(); i++) for (int j = i + 1; j < stable.load.size(); j++) {
            ItemStack x = stable.load.get(i).stack, y = stable.load.get(j).stack;
            h.m_277053_(ItemStack.m_150942_(x, y)
                    && x.m_41613_() < x.m_41741_() && y.m_41613_() < y.m_41741_(),
                which + "two equal stacks in the stable are not merged: " + x + ", " + y);
        }

        // Free eight inbox entries and retry the overflow from the stable
        int inStable = stable.load.size();
        int took = 0;
        for (int i = 0; i < 8; i++) took += bank.inbox.remove(bank.inbox.size() - 1).item().m_41613_();
        int moved = RaidLoot.retryOverflow(level, n);
        h.m_246336_(moved == Math.min(8, inStable) && stable.load.size() == inStable - moved,
            which + "the overflow was not retried: " + moved + " moved of " + inStable);
        // The items taken out with the removed entries are added back, so the total cobblestone
        // still comes to 70 * 64.
        h.m_246336_(somewhere(level, n, layout, Items.f_42594_) + took == 70 * 64,
            which + "cobblestone lost in the retry");
    }

    /** Counts an item in the nest's chests, inbox, trophies and wagon */
    private static int somewhere(ServerLevel level, Nest n, NestLayout layout, Item item) {
        NestBank bank = NestManager.bank(level, n);
        int count = NestTestKit.inChests(level, NestTestKit.allChests(layout), item);
        for (NestBank.InboxEntry e : bank.inbox) count += e.item().m_150930_(item) ? e.item().m_41613_() : 0;
        for (NestBank.Trophy trophy : bank.trophies) count += trophy.item().m_150930_(item) ? trophy.item().m_41613_() : 0;
        if (bank.wagon != null) for (Wagon.Entry e : bank.wagon.load) {
            count += e.stack.m_150930_(item) ? e.stack.m_41613_() : 0;
        }
        return count;
    }
}
