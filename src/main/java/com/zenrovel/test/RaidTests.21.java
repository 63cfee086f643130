package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidSpots;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.Wagon;
import com.zenrovel.registry.ModEntities;
import java.util.ArrayList;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Raid game tests. Each one runs against the "arena" template and sets its SZConfig test values
 * first, through setup and arenaScale or paper.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    /** With raids.cart off, a raid goes out and brings its loot home without a wagon. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_off", m_177042_ = 700)
    public static void cartOffRaidsWithoutACart(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testRaidCart = false;
        ZenroVelTests.whenLoaded(h, () -> {
            var level = h.m_177100_();
            var n = bodiesNest(h);
            var bank = NestManager.bank(level, n);
            var owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            var r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            // With the cart off, there is no wagon in the raid or the bank, and no GUARD role
            // among the members or the reserve.
            h.m_246336_(r.cart.state == Raid.CartState.NONE && bank.wagon == null
                    && r.members.stream().noneMatch(m -> m.role() == RaidRole.GUARD)
                    && r.reserve.stream().noneMatch(k -> k.role() == RaidRole.GUARD),
                    "raids.cart off: a wagon or cart guards went: " + r.cart.state);
            BlockPos home = owner.m_20183_();
            GrieferZombie[] thief = new GrieferZombie[1];
            // The test waits until all four of the party are live in the world before the assault
            // starts.
            h.m_177425_().m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 4,
                        "(waiting for the party)"))
                    .m_177562_(() -> {
                h.m_246336_(RaidTestKit.trains(h).isEmpty(),
                        "A train came out with raids.cart off");
                RaidTestKit.assault(h, n, r);
                thief[0] = RaidTestKit.member(h, n, r,
                        h.m_177168_(ModEntities.GRIEFER.get(), 13, 2, 3),
                        RaidRole.THIEF);
                thief[0].m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_));
            }).m_177552_(() -> h.m_246336_(
                    thief[0].m_20182_().m_82554_(Vec3.m_82539_(r.camp)) <= 3.0,
                    "(the thief is not at the camp yet)")).m_177562_(() -> {
                RaidDirector.stop(level, n);
                // Puts the owner 40 blocks away along z from the spot where the owner started.
                owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 40.5);
                // Two steps at the current tick let the stopped raid gather its bodies back.
                RaidTestKit.step(h, n, level.m_46467_());
                RaidTestKit.step(h, n, level.m_46467_());
                // The thief's body must be gone from the level, and its one diamond must now be in
                // the raid's load.
                h.m_246336_(level.m_8791_(thief[0].m_20148_()) == null
                        && RaidTestKit.inLoad(r, Items.f_42415_) == 1,
                        "The diamond did not go home in the Load: " + r.load);
                // After coming home there must still be no wagon and no train, because no cart
                // ever went out.
                RaidDirector.home(level, n);
                h.m_246336_(bank.raid == null && bank.wagon == null
                        && RaidTestKit.trains(h).isEmpty(),
                        "A wagon after a raid with raids.cart off");
            }).m_177543_();
        });
    }

    // ==== The whole-raid end-to-end at arena scale ============================

    private static final Item[] E2E_LOOT = {
            Items.f_42415_, Items.f_42416_, Items.f_42417_, Items.f_42616_};
    /**
     * These counts line up by index with E2E_LOOT, for 31 items in all.
     */
    private static final int[] E2E_COUNTS = {2, 16, 8, 5};

    /** One raid from the start command to the loot in the inbox, with the loot counted at every step. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_e2e", m_177042_ = 3000)
    public static void aWholeRaidNightAtArenaScale(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        // The owner is later moved 40 blocks away. That is beyond this out-of-sight value of 20,
        // and the test then expects the return to run as paper.
        SZConfig.testOutOfSight = 20;
        SZConfig.testRaidMinParty = 6;
        // The stall limit lets the raid end by itself. The check further down expects
        // RaidEnd.STALL.
        SZConfig.testRaidStall = 600;
        // With chest breaking off, the chest stays in place and the loot has to be taken out of
        // it, so e2eInChest can count it down to 0.
        SZConfig.testGrieferBreaksChests = false;

        ZenroVelTests.whenLoaded(h, () -> {
            var level = h.m_177100_();

            // The hut, two blocks beside it cleared, and the loot in its chest.
            RaidTestKit.hut(h, 3, 3);
            // Clears two blocks beside the hut. Flag 2 sends the change to clients without
            // neighbour updates.
            level.m_7731_(h.m_177449_(new BlockPos(4, 2, 3)), Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(h.m_177449_(new BlockPos(4, 3, 3)), Blocks.f_50016_.m_49966_(), 2);
            var chest = RaidTestKit.chest(h, 3, 3, ItemStack.f_41583_);
            if (level.m_7702_(chest) instanceof ChestBlockEntity box) {
                for (int i = 0; i < E2E_LOOT.length; i++) {
                    box.m_6836_(i, new ItemStack(E2E_LOOT[i], E2E_COUNTS[i]));
                }
            }
            // A stone wall along z 9.
            for (int x = 5; x <= 14; x++) {
                for (int y = 2; y <= 4; y++) {
                    level.m_7731_(h.m_177449_(new BlockPos(x, y, 9)),
                            Blocks.f_50069_.m_49966_(), 2);
                }
            }
            var owner = RaidTestKit.owner(h, 3, 13);

            // The owner's respawn point is the hut, and the nest is founded far to the east.
            var hut = h.m_177449_(new BlockPos(3, 2, 3));
            NestManager.data(level).homes.respawn(
                    owner.m_20148_(), hut, level.m_46468_() / 24000L);
            RaidTestKit.livesHere(owner, hut);
            var n = NestManager.found(level, MiniPlan.at(
                    h.m_177449_(new BlockPos(154, 2, 7)), Direction.EAST, 42L), FoundReason.TEST);
            NestTestKit.plannedTo(n, 2);
            n.state = NestState.ACTIVE;
            NestTestKit.forceTemp(n, NestTemp.COLD);
            n.virtual.clear();
            // One Collector in the virtual reserve.
            n.virtual.put("zenrovel:collector#-", 1);
            var bank = NestManager.bank(level, n);

            // Four sleeping foragers and a banked Griefer.
            for (int i = 0; i < 4; i++) {
                NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            }
            // This Griefer is linked as THIEF and banked, so the raid has to take it back out of
            // the bank.
            var sleepy = h.m_177168_(ModEntities.GRIEFER.get(), 9, 2, 12);
            NestPopulation.link(level, n, sleepy, Job.THIEF, true);
            h.m_246336_(NestPopulation.bank(level, n, sleepy, -1, level.m_46467_()),
                    "The Griefer could not be banked");

            // A train saved into the stable's wagon.
            var train = new CompoundTag();
            RaidTestKit.trainTree(h, 12, 12, RaidTestKit.WEST, n.id, 0, 0L).m_20086_(train);
            // The bank may have no wagon yet. The stable is created here so that the saved train
            // has somewhere to sit.
            if (bank.wagon == null) bank.wagon = new Wagon();
            var stable = bank.wagon;
            stable.has = true;
            stable.nbt = train;

            var t = RaidTestKit.target(h, n, 3, 3, new UUID[]{owner.m_20148_()});
            // The horn count is read before the raid, so the retreat check can require at least
            // two new horns.
            int horns = RaidDirector.hornsPlayed;
            int population = NestManager.population(level, n);
            Raid[] raid = {null};

            h.m_177425_().m_177562_(() -> {
                var run = RaidTestKit.commandAs(
                        h, owner, "zenrovel raid start " + n.id + " @s fast");
                var r = bank.raid;
                h.m_246336_(run.has("zenrovel.command.raid.start.ok")
                                && r != null && r.forced && r.loot && r.target.equals(t.pos),
                        "raid start: " + run.said());
                raid[0] = r;
                // Six in the party: the Griefer as thief and four fighters; the Collector in reserve.
                long fighters = r.members.stream()
                        .filter(m -> m.role() == RaidRole.FIGHTER || m.role() == RaidRole.GUARD).count();
                // A minimum party of 6 is met by the Griefer as THIEF, four FIGHTER or GUARD
                // members, and the one Collector, which waits in the reserve.
                h.m_246336_(r.size == 6 && fighters == 4
                                && r.members.stream().anyMatch(m -> m.uuid().equals(sleepy.m_20148_())
                                        && m.role() == RaidRole.THIEF)
                                && r.reserve.size() == 1 && r.reserve.get(0).role() == RaidRole.COLLECTOR,
                        "The party is not the Griefer, the Collector and four fighters: "
                                + r.members + " " + r.reserve);
                // The muster takes the train out of the stable as PAPER. This leaves stable.has
                // false until the raid comes home.
                h.m_246336_(r.cart.state == Raid.CartState.PAPER && r.cart.nbt != null
                                && !stable.has,
                        "The stable's wagon did not go: " + r.cart.state);
                // Mustering sleepers and the banked Griefer into the party must leave the
                // population unchanged.
                h.m_246336_(NestManager.population(level, n) == population,
                        "The muster changed the population: " + population
                                + " -> " + NestManager.population(level, n));
                // The loot is counted against E2E_COUNTS at every stage, so nothing is lost or
                // duplicated between the chest, the cart, the load and the inbox.
                e2eConserved(h, n, chest, "at the muster");
            }).m_177552_(() -> h.m_246336_(
                    raid[0].stage == RaidStage.ASSAULT,
                    "(no assault yet: " + raid[0].stage + ", camp set " + raid[0].campSet
                            + ", out " + RaidBodies.live(level, raid[0]).size() + ")")).m_177562_(() -> {
                var r = raid[0];
                double camp = flat(r.camp, r.target);
                // The camp must lie 5 to 8 flat blocks from the target. The small margins absorb
                // floating-point error on the bounds. It must also be unseen, and the first member
                // must have gone out (firstOut >= 0).
                h.m_246336_(r.campSet && camp >= 4.999999 && camp <= 8.000001
                                && !RaidSpots.seen(level, r.camp) && r.firstOut >= 0,
                        "The camp: set " + r.campSet + " at " + RaidTestKit.rel(h, r.camp)
                                + ", " + camp + " from the base, seen " + RaidSpots.seen(level, r.camp));
                h.m_246336_(RaidBodies.train(level, r) != null
                                && r.cart.state == Raid.CartState.OUT,
                        "The wagon is not out at the camp: " + r.cart.state);
            }).m_177552_(() ->
                    h.m_246336_(e2eInChest(level, chest) == 0,
                            "(the chest is not robbed yet: " + e2eInChest(level, chest)
                                    + " left, " + raid[0].stage + ")"))
                    .m_177552_(() ->
                    h.m_246336_(raid[0].stage != RaidStage.ASSAULT
                                    && RaidDirector.hornsPlayed >= horns + 2,
                            "(no retreat yet: " + raid[0].stage
                                    + ", horns " + (RaidDirector.hornsPlayed - horns) + ")"))
                    // The raid ends itself by stalling.
                    .m_177562_(() ->
                    h.m_246336_(raid[0].end == RaidEnd.STALL && raid[0].stage == RaidStage.RETREAT,
                            "The raid did not turn back by itself: " + raid[0].stage + " " + raid[0].end))
                    // All the loot ends up in the cart.
                    .m_177552_(() -> {
                var train2 = RaidBodies.train(level, raid[0]);
                var cart = train2 != null ? train2.cart() : null;
                for (int j = 0; j < E2E_LOOT.length; j++) {
                    int in = cart != null ? RaidTestKit.inCart(cart, E2E_LOOT[j]) : -1;
                    h.m_246336_(in == E2E_COUNTS[j],
                            "(not all in the cart yet: " + E2E_LOOT[j] + " " + in + " of "
                                    + E2E_COUNTS[j]
                                    + ", lying " + RaidTestKit.lyingAround(h, E2E_LOOT[j])
                                    + ", " + raid[0].stage + ")");
                }
            }).m_177562_(() -> {
                e2eConserved(h, n, chest, "with the loot in the cart");
                h.m_246336_(raid[0].taken >= 10, "Taken: " + raid[0].taken);
                // Moves the owner 40 blocks back along z. The next wait expects the train to be
                // gone and the raid to be on its paper road.
                owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() - 40);
            })
                    // The return goes on as paper.
                    .m_177552_(() -> h.m_246336_(
                    raid[0].stage == RaidStage.RETURN && raid[0].cart.state == Raid.CartState.PAPER
                            && RaidTestKit.trains(h).isEmpty() && RaidBodies.live(level, raid[0]).isEmpty(),
                    "(not on its paper road home yet: " + raid[0].stage
                            + ", cart " + raid[0].cart.state
                            + ", trains " + RaidTestKit.trains(h).size()
                            + ", out " + RaidBodies.live(level, raid[0]).size() + ")")).m_177562_(() -> {
                var r = raid[0];
                // The cart is carried as a passenger in the train's saved tag, so an empty
                // "Passengers" list would mean the loot had no cart.
                h.m_246336_(r.cart.nbt != null && !r.cart.nbt.m_128437_("Passengers", 10).isEmpty(),
                        "The paper train lost its cart");
                for (int j = 0; j < E2E_LOOT.length; j++) {
                    h.m_246336_(RaidTestKit.inLoad(r, E2E_LOOT[j]) == E2E_COUNTS[j],
                            "Not in the paper load: " + E2E_LOOT[j] + " " + r.load);
                }
                e2eConserved(h, n, chest, "on the road home");

                // The arrival: not before the ETA, everything at it.
                long eta = r.back + Math.min(24000L, Math.round(flat(r.backFrom, r.from) * 16.0));
                // One tick before the ETA the raid must still be on its RETURN with the bank. This
                // shows the arrival is not early.
                RaidTestKit.step(h, n, eta - 1);
                h.m_246336_(bank.raid == r && r.stage == RaidStage.RETURN,
                        "Home before its ETA: " + r.stage);
                // At the ETA itself the bank's raid must be cleared. Together with the step
                // before, this pins the arrival to this exact tick.
                RaidTestKit.step(h, n, eta);
                h.m_246336_(bank.raid == null,
                        "Not home at its ETA (" + eta + "): " + r.stage);
                for (int j = 0; j < E2E_LOOT.length; j++) {
                    var item = E2E_LOOT[j];
                    h.m_246336_(inInbox(bank, item) == E2E_COUNTS[j],
                            "Not in the inbox: " + item + " " + inInbox(bank, item));
                    // Every inbox entry for this item must become available at the ETA, not before
                    // it and not after it.
                    h.m_246336_(bank.inbox.stream().filter(e -> e.item().m_150930_(item))
                                    .allMatch(e -> e.availableAt() == eta),
                            "Not due at the cart's ETA " + eta + ": " + item + " " + bank.inbox);
                }
                e2eConserved(h, n, chest, "home");

                // The raid log and the next raid day.
                var log = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
                var s = RaidSettings.current();
                // The last raid log entry must be this raid, counted as WON.
                h.m_246336_(log.id() == r.id && log.outcome() == RaidOutcome.WON
                                && r.delivered >= 10 && n.memory.raidsWon == 1,
                        "The raid was not won: " + log + ", delivered " + r.delivered);
                // The next raid day has to fall within the settings' window of min to max nights
                // after this raid's day.
                h.m_246336_(n.memory.nextRaidDay >= r.day + s.minNights()
                                && n.memory.nextRaidDay <= r.day + s.maxNights(),
                        "NextRaidDay " + n.memory.nextRaidDay + " for a raid of day " + r.day);
                // The wagon is back in the stable and the party back among the sleepers.
                h.m_246336_(stable.has && stable.nbt != null
                                && n.virtual.getInt("zenrovel:collector#-") == 0
                                && bank.sleepers.stream().filter(x -> x.raid == 0
                                        && x.job != Job.RAIDER).count() == 6
                                && bank.sleepers.stream().anyMatch(x -> x.kind.equals("zenrovel:collector#-")),
                        "The wagon or the party is not home: stable " + stable.has
                                + ", collectors in reserve " + n.virtual.getInt("zenrovel:collector#-")
                                + ", sleepers " + bank.sleepers.stream().map(x -> x.kind + "/" + x.job + "/" + x.raid).toList());
                h.m_246336_(NestManager.population(level, n) == population,
                        "The raid changed the population: " + population
                                + " -> " + NestManager.population(level, n));
            }).m_177543_();
        });
    }

    // ==== Party composition: the real numbers, and the real lists ==============

    /** Party sizes and roles from a pool of seventy, and a paper raid out of a nest of seventy and home again. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_party70", m_177042_ = 100)
    public static void raidPartiesFromANestOfSeventy(GameTestHelper h) {
        setup(h);
        paper();
        SZConfig.testRaidOwnersHome = true;

        // ---- The composition ----
        // A pool of seventy of many kinds.
        var s = RaidSettings.DEFAULTS;
        var pool = new ArrayList<RaidPlanner.Candidate>(
                RaidTestKit.virtual("minecraft:zombie#warrior:iron", 30));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#miner:iron", 12));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 12));
        pool.addAll(RaidTestKit.virtual("zenrovel:griefer#-", 4));
        pool.addAll(RaidTestKit.virtual("zenrovel:marauder#-", 2));
        pool.addAll(RaidTestKit.virtual("zenrovel:collector#-", 3));
        pool.addAll(RaidTestKit.virtual("zenrovel:brute#-", 3));
        pool.addAll(RaidTestKit.virtual("zenrovel:sapper#-", 3));
        pool.addAll(RaidTestKit.virtual("zenrovel:screamer#-", 1));

        int normal = RaidPlanner.partySize(pool.size(), false, 0, 0, false, s);
        int moon = RaidPlanner.partySize(pool.size(), true, 0, 0, false, s);
        int probe = RaidPlanner.partySize(pool.size(), false, 0, 0, true, s);
        int moonProbe = RaidPlanner.partySize(pool.size(), true, 0, 0, true, s);
        // With danger and the walls lesson.
        int dangerous = RaidPlanner.partySize(pool.size(), true, 30, Lesson.WALLS.bit, false, s);
        // From a pool of 70, a normal party is 20 and a moon party is 32. A probe is 10 whether or
        // not there is a moon. Danger 30 with the walls lesson still gives 32, the same as a plain
        // moon party.
        h.m_246336_(pool.size() == 70 && normal == 20 && moon == 32 && probe == 10
                        && moonProbe == 10 && dangerous == 32,
                "Party sizes from 70: " + normal + ", moon " + moon + ", probe " + probe
                        + ", moon probe " + moonProbe + ", danger and walls " + dangerous);
        // The roles in a normal and in a moon party.
        for (int size : new int[]{normal, moon}) {
            var picks = RaidPlanner.compose(pool, size, 0, false, true, s);
            h.m_246336_(picks.size() == size
                            && RaidTestKit.count(picks, RaidRole.COLLECTOR) <= 3
                            && RaidTestKit.count(picks, RaidRole.GUARD) == 1
                            && RaidTestKit.count(picks, RaidRole.THIEF) == Math.min(6, (size + 3) / 4)
                            && RaidTestKit.count(picks, RaidRole.SCOUT) == 1,
                    "A party of " + size + " from 70: " + picks);
        }

        // ---- The live half: a paper raid out, and all of it home ----
        ZenroVelTests.whenLoaded(h, () -> {
            var level = h.m_177100_();
            var n = RaidTestKit.raidNest(h, 0, 300, NestTemp.COLD);
            n.stage = 4;
            n.virtual.clear();
            n.virtual.put("minecraft:zombie#warrior:iron", 50);
            n.virtual.put("minecraft:zombie#miner:iron", 14);
            n.virtual.put("zenrovel:griefer#-", 3);
            n.virtual.put("zenrovel:collector#-", 3);
            var t = RaidTestKit.target(h, n, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)});
            t.raids = 1;
            var bank = NestManager.bank(level, n);
            // The virtual counts set above add up to 70: 50 + 14 + 3 + 3.
            h.m_246336_(NestManager.population(level, n) == 70
                            && NestSim.population(n, SimEnv.of(level)) == 70,
                    "Not a nest of 70: " + NestManager.population(level, n));

            var r = RaidTestKit.paperRaid(h, n, t);
            // The paper raid takes 20 of the 70 into the reserve. That leaves 50 in the virtual
            // counts, and all 3 Collectors go along.
            h.m_246336_(r.size == 20 && r.reserve.size() == 20
                            && bank.raidReserved() == 20 && n.virtualTotal() == 50
                            && r.reserve.stream().filter(k -> k.role() == RaidRole.COLLECTOR).count() == 3,
                    "The party of a nest of 70: size " + r.size + ", reserved " + r.reserve);
            // Moving bodies into the raid reserve must not change the population, either in the
            // manager's count or in the simulated count.
            h.m_246336_(NestManager.population(level, n) == 70
                            && NestSim.population(n, SimEnv.of(level)) == 70,
                    "The raid out changed the population: " + NestManager.population(level, n));

            RaidDirector.home(level, n);
            // Coming home puts all 70 back into the virtual counts, including the 3 Collectors.
            h.m_246336_(bank.raid == null
                            && n.virtualTotal() == 70 && n.virtual.getInt("zenrovel:collector#-") == 3
                            && NestManager.population(level, n) == 70,
                    "Not all home: " + n.virtual);
            h.m_177412_();
        });
    }

    /**
     * Counts only the E2E_LOOT items across every slot of the chest. Returns 0 if the block at the
     * given position is not a chest.
     */
    private static int e2eInChest(ServerLevel level, BlockPos chest) {
        int count = 0;
        if (level.m_7702_(chest) instanceof ChestBlockEntity box) {
            for (int slot = 0; slot < box.m_6643_(); slot++) {
                for (var item : E2E_LOOT) {
                    // A slot adds its stack count only when it holds one of the loot items. Any
                    // other item adds 0.
                    count += box.m_8020_(slot).m_150930_(item) ? box.m_8020_(slot).m_41613_() : 0;
                }
            }
        }
        return count;
    }

}
