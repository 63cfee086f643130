package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.goal.MarauderRaidGoal;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestJobs;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.NestThieves;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.LayoutCache;
import com.zenrovel.nest.forge.ForgePlanner;
import com.zenrovel.nest.forge.Forged;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.forge.Station;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidLoot;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ForgeTests {

    /** With the larder off, the forge's nest behaves as in 1.8.2. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_off", m_177042_ = 400)
    public static void larderOffIsOneEightTwo(GameTestHelper h) {
        setup(h);
        forgeOn();
        SZConfig.testLivedIn = true;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            ForgeTestKit.setUp(h, n);
            NestTestKit.time(h, 14000L);
            NestBank bank = NestManager.bank(level, n);

            // Only the forge pieces are built, the larder cells stay air, a larder Butcher
            // becomes a forager and the Butchers do not hunt.
            h.m_246336_((n.forge.furniture & 0xf) == 0xf
                    && (n.forge.furniture & 0x1f0) == 0
                    && level.m_8055_(ForgeTestKit.cell(n, 4)).m_60795_()
                    && level.m_8055_(ForgeTestKit.cell(n, 5)).m_60795_(),
                    "Larder pieces with the larder off: " + Integer.toBinaryString(n.forge.furniture));
            NestBank.Sleeper sleeping = ForgeTestKit.sleeper(h, n, ModEntities.BUTCHER.get(), Job.BUTCHER, null);
            bank.sleepers.add(sleeping);
            NestJobs.assign(level, n);
            h.m_246336_(sleeping.job == Job.FORAGER,
                    "A larder Butcher with the larder off: " + sleeping.job);
            Cow cow = still(h, 1, 12);
            ButcherZombie forager = butcher(h, n, 1, 4, Job.FORAGER);
            NestLarder.survey(level, n);
            h.m_246336_(forager.isPrey(cow) && !NestLarder.mayHunt(level, n, cow),
                    "The Butchers do not hunt as in 1.8.2");

            // A simulated night neither feeds a wounded sleeper nor eats the paper meat.
            long g = 9500000L;
            long day = 900L;
            NestBank paperBank = new NestBank();
            Nest paper = ForgeTestKit.dataNest(9560, 3, g, day);
            paper.virtual.put("zenrovel:butcher#-", 1);
            paper.larder.herd = 5;
            NestBank.Sleeper sore = wounded(h, paper, paperBank, 6.0F);
            paperBank.larder.absorb(new ItemStack(Items.f_42579_, 5));
            ForgeTestKit.night(paper, ForgeTestKit.quiet(h, paperBank), g, day, 1);
            // Health is compared within 0.001 rather than exactly, since it is a float read back
            // from the sleeper's data.
            h.m_246336_(Math.abs(SleeperGear.health(sore.nbt) - 6.0F) < 0.001
                    && paperBank.larder.count() == 5, "A meal or paper meat with the larder off");
            ForgeTestKit.pending(bank, Blocks.f_50619_);
            bank.larder.absorb(new ItemStack(Items.f_42579_, 10));
            Raid probe = new Raid();
            probe.size = 4;
            h.m_246336_(!NestLarder.stew(level, n, bank, probe) && bank.larder.count() == 10,
                    "A stew with the larder off");
            // The meat is cleared so that the larder is empty before the deposit check below
            // asserts isEmpty.
            bank.larder.meat.clear();

            // Deposited meat goes to the treasury, not to the larder.
            int before = inTreasury(level, n, Items.f_42579_);
            ItemStack rest = Treasury.deposit(level, n, new ItemStack(Items.f_42579_, 3), level.m_46467_());
            h.m_246336_(rest.m_41619_() && inTreasury(level, n, Items.f_42579_) == before + 3
                    && bank.larder.isEmpty(), "Meat did not go to the treasury");

            // The larder subcommand names the switch that turned the larder off.
            NestTestKit.CommandRun info = NestTestKit.command(h, "zenrovel nest larder " + n.id);
            h.m_246336_(info.result() == 1 && info.has("zenrovel.command.larder.none")
                    && info.has("zenrovel.forge.why.off"), "nest larder said " + info.said());
            // The larder is switched on and the forge off, so the command must now name the forge
            // switch as the reason instead.
            SZConfig.testLarder = true;
            SZConfig.testForge = false;
            info = NestTestKit.command(h, "zenrovel nest larder " + n.id);
            h.m_246336_(info.result() == 1 && info.has("zenrovel.command.larder.none")
                    && info.has("zenrovel.larder.why.forge_off"),
                    "nest larder with the forge off said " + info.said());
            h.m_177412_();
        });
    }

    /** The iron in a forged piece: its cost at its tier, 0 for unforged or non-metal pieces. */
    private static int ironIn(ItemStack piece) {
        ForgePlanner.Piece p = ForgePlanner.Piece.of(piece);
        if (p == null || !Forged.isForged(piece)) return 0;
        return ForgePlanner.isIron(piece) ? ForgePlanner.cost(p, ForgePlanner.Tier.IRON)
                : ForgePlanner.isChain(piece) ? ForgePlanner.cost(p, ForgePlanner.Tier.CHAIN) : 0;
    }

    /** With every switch at its default, the forge and the larder are built and forge stone tools. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_defaults", m_177042_ = 600)
    public static void forgeDefaultsSmoke(GameTestHelper h) {
        setup(h);
        // Every switch at its default.
        SZConfig.testForge = null;
        SZConfig.testLarder = null;
        SZConfig.testMinesEndless = null;
        SZConfig.testStealsBells = null;
        SZConfig.testLivedIn = null;
        SZConfig.testFarm = null;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            long start = level.m_46467_();
            // 511 is nine bits set (0x1ff), covering the four forge pieces in bits 0 to 3 and the
            // five larder pieces in bits 4 to 8.
            int all = 511;
            h.m_177425_().m_177552_(() -> h.m_246336_((n.forge.furniture & all) == all,
                    "The forge and the larder are not set up: " + Integer.toBinaryString(n.forge.furniture)))
             .m_177562_(() -> {
                // Success is polled, so this bounds how long the setup took: at most 400 ticks
                // from the start.
                h.m_246336_(level.m_46467_() - start <= 400L,
                        "The forge and the larder took " + (level.m_46467_() - start) + " ticks");
                h.m_246336_(n.forge.skipped == 0
                        && NestForge.ready(n, NestManager.layout(n))
                        && NestLarder.ready(n, NestManager.layout(n)),
                        "Not ready, or a piece skipped: " + Integer.toBinaryString(n.forge.skipped));
                // The simulated nights must not load any chunk.
                int chunks = level.m_7726_().m_8482_();
                NestBank bank = NestManager.bank(level, n);
                long g = level.m_46467_();
                // The day index is the day time divided by 24000 ticks, so lastDay matches the day
                // the simulation sees as the current one.
                long day = level.m_46468_() / 24000L;
                // Setting lastSim and lastDay to now means the nights run from this point and do
                // not catch up on earlier time.
                n.lastSim = g;
                n.lastDay = day;
                SimEnv world = SimEnv.of(level);

                // Night 1 fills the nest up to its cap, with one Blacksmith and one Butcher.
                int cap = NestSim.cap(n, world);
                // Two places are left under the cap, so night 1 can reach it only by adding
                // exactly one Blacksmith and one Butcher; with a cap of 20 and 6 residents, 12
                // zombies go in.
                n.virtual.put("minecraft:zombie#normal", cap - 2 - NestSim.population(n, world));
                ForgeTestKit.night(n, world, g, day, 1);
                h.m_246336_(n.virtual.getInt("zenrovel:blacksmith#-") == 1
                        && n.virtual.getInt("zenrovel:butcher#-") == 1
                        && NestSim.population(n, world) == cap, "Night 1: " + n.virtual
                        + ", population " + NestSim.population(n, world) + " of " + cap);
                // Everything but the two craft residents is dropped, so the tool counts that
                // follow see only residents placed from here on.
                n.virtual.keySet().removeIf(k -> !k.equals("zenrovel:blacksmith#-")
                        && !k.equals("zenrovel:butcher#-"));
                n.virtual.put("minecraft:zombie#normal", 8);
                // An iron Miner and an empty rack: every tool counted afterwards is forged.
                n.virtual.put(ResidentKind.key(EntityType.f_20501_, Role.MINER, Roles.Tier.IRON), 1);
                bank.forge.rack.clear();
                int made = n.forge.made;
                int extend = n.mineExtend;
                SimEnv quiet = ForgeTestKit.quiet(h, bank);
                ForgeTestKit.night(n, quiet, g, day, 2);
                ForgeTestKit.night(n, quiet, g, day, 3);
                int swords = stoneTools(n, bank, "warrior", Items.f_42425_);
                int axes = stoneTools(n, bank, "breaker", Items.f_42428_);
                int picks = stoneTools(n, bank, "miner", Items.f_42427_)
                        + ForgeTestKit.count(bank, Items.f_42385_);
                // Four pieces in two nights must be exactly three swords and one axe, so made
                // rising by 4 accounts for every tool counted.
                h.m_246336_(swords == 3 && axes == 1 && picks == 0 && n.forge.made - made == 4,
                        "Two nights made " + (n.forge.made - made) + ": swords " + swords
                                + ", axes " + axes + ", pickaxes " + picks + " " + n.virtual);
                h.m_246336_(n.mineExtend > extend, "The mine allowance did not accrue: "
                        + extend + " -> " + n.mineExtend);
                h.m_246336_(level.m_7726_().m_8482_() == chunks,
                        "The nights loaded a chunk");
                // A village's bell is wanted, but not lootable with the defaults.
                BlockPos bell = h.m_177449_(new BlockPos(5, 2, 12));
                level.m_7731_(bell, Blocks.f_50680_.m_49966_(), 3);
                h.m_177321_(EntityType.f_20492_, 5, 2, 10);
                h.m_246336_(MarauderRaidGoal.wanted(level.m_8055_(bell))
                        && !MarauderRaidGoal.lootable(level, level.m_8055_(bell), bell),
                        "A village's bell is a Marauder's loot with the defaults");
            }).m_177543_();
        });
    }

    /** Counts a role's stone tools among the nest's virtual residents, plus the matching items on the rack. */
    private static int stoneTools(Nest n, NestBank bank, String role, Item item) {
        int total = 0;
        for (String k : n.virtual.keySet()) {
            // Resident keys carry the role and tier after '#', so only keys containing
            // "#role:stone" are counted.
            if (k.contains("#" + role + ":stone")) total += n.virtual.getInt(k);
        }
        for (ItemStack piece : bank.forge.rack) {
            total += piece.m_150930_(item) ? piece.m_41613_() : 0;
        }
        return total;
    }

    /** A week of forging in one nest: deliveries, gear, iron conservation, a raid and the flush on abandon. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_e2e", m_177042_ = 300)
    public static void aForgeWeekAtArenaScale(GameTestHelper h) {
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 14000L);
            Nest n = NestManager.found(level,
                    MiniPlan.at(h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(160, 0, 0), Direction.EAST, 42L),
                    FoundReason.TEST);
            n.state = NestState.ACTIVE;
            n.stage = 3;
            n.forge.ready = true;
            NestTestKit.forceTemp(n, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            // Sleepers that start with no gear.
            Set<UUID> plain = new HashSet<>();
            for (Job job : new Job[]{Job.GUARD, Job.GUARD, Job.WORKER, Job.WORKER, Job.WORKER, Job.FORAGER,
                    Job.FORAGER, Job.FORAGER}) {
                plain.add(NestTestKit.sleeper(h, n, null, job, -1));
            }
            n.virtual.put("zenrovel:blacksmith#-", 1);
            n.virtual.put("zenrovel:butcher#-", 1);
            MarauderZombie thief = (MarauderZombie) h.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 3);
            thief.take(Blocks.f_50322_.m_49966_(), new ItemStack(Items.f_42146_));
            h.m_246336_(NestThieves.deliverOutOfSight(level, n, thief), "The Marauder could not deliver its anvil");
            List<ItemStack> load = new ArrayList<>(List.of(new ItemStack(Items.f_42416_, 20),
                    new ItemStack(Items.f_42413_, 8), new ItemStack(Items.f_42769_), new ItemStack(Items.f_42579_, 6)));
            RaidLoot.unload(level, n, load, level.m_46467_());
            int stations = NestForge.stations(n, bank);
            h.m_246336_(bank.forge.iron == 20 && bank.forge.coal == 8 && bank.larder.count() == 6
                    && Station.ANVIL.in(stations) && Station.SMOKER.in(stations),
                    "The deliveries: iron " + bank.forge.iron + ", coal " + bank.forge.coal + ", meat "
                            + bank.larder.count() + ", stations " + stations);
            long g = level.m_46467_();
            long day = level.m_46468_() / 24000L;
            n.lastSim = g;
            n.lastDay = day;
            SimEnv env = ForgeTestKit.quiet(h, bank);
            for (int k = 1; k <= 7; k++) {
                ForgeTestKit.night(n, env, g, day, k);
            }
            // The iron in stock, in the sleepers' gear and on the rack must add up to what was delivered.
            int iron = bank.forge.iron;
            int metal = 0;
            for (NestBank.Sleeper s : bank.sleepers) {
                boolean wears = false;
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack piece = SleeperGear.get(s.nbt, slot);
                    // ironIn counts a piece at its tier's cost only when it is forged, so iron or
                    // chain gear a sleeper may have had from elsewhere adds nothing to the sum.
                    iron += ironIn(piece);
                    wears |= slot.m_20743_() == EquipmentSlot.Type.ARMOR
                            && (ForgePlanner.isIron(piece) || ForgePlanner.isChain(piece));
                }
                // Only sleepers from the plain set count, so a sleeper that started with metal
                // armour cannot satisfy the check that the forge dressed at least two.
                metal += wears && plain.contains(s.uuid) ? 1 : 0;
            }
            for (ItemStack piece : bank.forge.rack) {
                iron += ironIn(piece);
            }
            h.m_246336_(n.forge.made > 0 && metal >= 2,
                    "A week: made " + n.forge.made + ", " + metal + " sleepers in chainmail or iron: "
                            + ForgeTestKit.gear(bank));
            h.m_246336_(bank.forge.rack.size() <= 12, "The Rack holds " + bank.forge.rack.size());
            // Iron is conserved only if every bar delivered sits either in stock or in a forged
            // piece: 20 arrived through RaidLoot, so stock plus the iron cost of every worn and
            // racked piece must still come to exactly 20.
            h.m_246336_(iron == 20,
                    "Iron is not conserved: " + bank.forge.iron + " in stock, " + (iron - bank.forge.iron)
                            + " in pieces, 20 delivered: " + ForgeTestKit.gear(bank));
            SZConfig.testRaidAnyTime = true;
            SZConfig.testRaidTicksPerBlock = 0;
            SZConfig.testRaidOwnersHome = true;
            Raid r = RaidTestKit.paperRaid(h, n,
                    RaidTestKit.target(h, n, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)}));
            h.m_246336_(r.stew && n.virtual.getInt("zenrovel:blacksmith#-") == 1
                    && n.virtual.getInt("zenrovel:butcher#-") == 1,
                    "The raid: stew " + r.stew + ", party " + r.size + ", meat " + bank.larder.count() + ", home "
                            + n.virtual);
            // On abandon, the whole stock is flushed to the inbox.
            Map<Item, Integer> stock = new HashMap<>();
            // merge adds into each count, so an item that is both in stock and on the rack is
            // counted once, as the sum of both.
            stock.merge(Items.f_42416_, bank.forge.iron, Integer::sum);
            stock.merge(Items.f_42413_, bank.forge.coal, Integer::sum);
            stock.merge(Items.f_42579_, bank.larder.count(), Integer::sum);
            for (ItemStack piece : bank.forge.rack) {
                stock.merge(piece.m_41720_(), piece.m_41613_(), Integer::sum);
            }
            // Inbox counts are taken before the abandon, so each check sees only what the flush
            // added and ignores what was already there.
            Map<Item, Integer> before = new HashMap<>();
            stock.keySet().forEach(item -> before.put(item, inboxCount(bank, item)));
            NestManager.abandon(level, n, AbandonCause.COMMAND, null);
            // The flush is repeated six times so that a stock that takes several passes still ends
            // up in the inbox within this tick.
            for (int i = 0; i < 6; i++) {
                Treasury.flushAbandoned(level, n);
            }
            h.m_246336_(bank.forge.isEmpty() && bank.larder.isEmpty(),
                    "The stock was not flushed: " + bank.forge.items() + " + " + bank.larder.count());
            for (Map.Entry<Item, Integer> e : stock.entrySet()) {
                int got = inboxCount(bank, e.getKey()) - before.get(e.getKey());
                h.m_246336_(got == e.getValue(),
                        "The inbox got " + got + " " + e.getKey() + ", not " + e.getValue());
            }
            h.m_177412_();
        });
    }

    /** An error in a stale check faults only its own nest and does not escape the tick. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_stale_fault", m_177042_ = 100)
    public static void staleCheckFaultsOnlyItsNest(GameTestHelper h) {
        setup(h);
        SZConfig.testForge = true;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            BlockPos pos = h.m_177449_(new BlockPos(2, 2, 2));
            level.m_7731_(pos, Blocks.f_50618_.m_49966_(), 3);
            BarrelBlockEntity barrel = (BarrelBlockEntity) level.m_7702_(pos);
            barrel.getPersistentData().m_128379_("zenrovel_stock", true);
            barrel.getPersistentData().m_128405_("zenrovel_nest", n.id);
            NestForge.onChunkLoad(level.m_46745_(pos));
            h.m_246336_(NestForge.staleQueued(n.id), "The marked barrel was not queued");
            long t = level.m_46467_();
            // The throw hook is reset straight after the call, so a thrown error cannot leave it
            // set for later tests.
            RuntimeException escaped = null;
            NestForge.testStaleThrows = true;
            try {
                NestForge.runStale(level);
            } catch (RuntimeException e) {
                escaped = e;
            }
            NestForge.testStaleThrows = false;
            // The marked barrel is removed so that it is not queued again after this test.
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            // runStale has to catch the injected error itself; if it escaped here it would escape
            // the server tick.
            h.m_246336_(escaped == null, "A stale check's error escaped the tick (the server would crash): " + escaped);
            // The nest is dequeued and faulted into the future, so a fault affects only the nest
            // that owns the marked barrel.
            h.m_246336_(!NestForge.staleQueued(n.id) && n.faultUntil > t,
                    "The nest was not faulted: until " + n.faultUntil + ", now " + t);
            h.m_177412_();
        });
    }

    /** Hiding or counting a shown stock does not start a cold nest's layout. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_cold_layout", m_177042_ = 100)
    public static void shownStockStartsNoLayout(GameTestHelper h) {
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            bank.forge.shown(true);
            bank.larder.shown(true);
            // lastDay is set one day back, so beforeDay sees a new day and runs the daily hide of
            // shown stocks.
            n.lastDay = level.m_7654_().m_129783_().m_46468_() / 24000L - 1L;
            // The cache is evicted before each step, so a pending or cached layout afterwards can
            // only have been started by that step.
            LayoutCache.evict(n.id);
            NestForge.beforeDay(level, n);
            boolean day = LayoutCache.pending(n.id) || LayoutCache.peek(n) != null;
            LayoutCache.evict(n.id);
            NestLarder.meat(level, n, bank);
            boolean meat1 = LayoutCache.pending(n.id) || LayoutCache.peek(n) != null;
            // The stocks are hidden again before asserting, so a failed check does not leave them
            // shown.
            bank.forge.shown(false);
            bank.larder.shown(false);
            h.m_246336_(!day, "The day's hide of a shown stock started the COLD nest's layout");
            h.m_246336_(!meat1, "Counting the shown larder's meat (a raid's stew) started the COLD nest's layout");
            h.m_177412_();
        });
    }

    /** The larder's Butcher goes for a penned cow but never breaks the fence or kills it. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_pen", m_177042_ = 700)
    public static void larderButcherNeverBreaksIntoAPen(GameTestHelper h) {
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestTestKit.time(h, 14000L);
            List<BlockPos> fence = new ArrayList<>();
            // Fence posts go along z 4 and z 10 for x from 1 to 3; the cow stands at 2, 7 between
            // those two rows.
            for (int x = 1; x <= 3; x++) {
                for (int z : new int[]{4, 10}) {
                    h.m_177107_(x, 2, z, Blocks.f_50132_);
                    fence.add(h.m_177449_(new BlockPos(x, 2, z)));
                }
            }
            Cow cow = still(h, 2, 7);
            ButcherZombie keeper = butcher(h, n, 2, 2, Job.BUTCHER);
            NestTestKit.watcher(h, 3, 1);
            NestLarder.survey(level, n);
            // The test is only meaningful if the penned cow counts as prey; otherwise never
            // breaking in would pass trivially.
            h.m_246336_(NestLarder.mayHunt(level, n, cow) && keeper.isPrey(cow),
                    "The cow in the middle of the pen is not prey (the test needs it)");
            boolean[] chased = {false};
            boolean[] broken = {false};
            // Every tick: did the Butcher target the cow, and is the pen still whole.
            h.m_177423_(() -> {
                chased[0] |= keeper.m_5448_() == cow;
                for (BlockPos p : fence) {
                    broken[0] |= !level.m_8055_(p).m_60713_(Blocks.f_50132_);
                }
                broken[0] |= !cow.m_6084_();
            });
            // 500 ticks of watching, inside the 700-tick limit, give the Butcher time to reach the
            // pen before the checks run.
            h.m_177425_().m_177544_(500).m_177562_(() -> {
                // The keeper must still be alive and not removed, so a Butcher that despawned
                // cannot pass as one that held back.
                h.m_246336_(chased[0] && keeper.m_6084_() && !keeper.m_213877_(),
                        "The larder's Butcher never went for the cow, or left");
                h.m_246336_(!broken[0], "The larder's Butcher broke into the pen (a fence gone or the cow killed)");
            }).m_177543_();
        });
    }
}
