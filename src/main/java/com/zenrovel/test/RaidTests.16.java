package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.registry.ModEntities;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_save", m_177042_ = 300)
    public static void collectorSackIsNeverBankedWithLoot(GameTestHelper h) {
        setup(h);
        collectorScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();

            // One stack in the sack: it is the one shown.
            CollectorZombie z = h.m_177168_(ModEntities.COLLECTOR.get(), 3, 2, 12);
            z.m_35311_().m_19173_(new ItemStack(Items.f_42416_, 4));
            h.m_246336_(z.getFill() == 1 && z.getShown().m_150930_(Items.f_42416_)
                    && z.m_21532_(), "One stack: " + z.getFill()
                    + " " + z.getShown());
            // The most valuable is the one shown.
            ItemStack blade = new ItemStack(Items.f_42388_);
            // The enchanted blade outranks the larger iron stack, so the most valuable item wins
            // over the item count.
            blade.m_41663_(Enchantments.f_44977_, 3);
            z.m_35311_().m_19173_(blade);
            z.m_35311_().m_19173_(new ItemStack(Items.f_42594_, 20));
            h.m_246336_(z.getFill() == 3 && z.getShown().m_150930_(Items.f_42388_)
                    && z.getShown().m_41613_() == 1 && z.getShown().m_41793_(),
                    "The most valuable is not shown: " + z.getShown());

            // A save loads it whole: every stack, and the one shown again.
            CompoundTag tag = z.m_20240_(new CompoundTag());
            CollectorZombie again = (CollectorZombie) ModEntities.COLLECTOR
                    .get().m_20615_(level);
            // A fresh collector loaded from the saved tag must rebuild both the stacks and the
            // choice of which one is shown.
            again.m_20258_(tag);
            h.m_246336_(again.m_35311_().m_18947_(Items.f_42416_) == 4
                            && again.m_35311_().m_18947_(Items.f_42388_) == 1
                            && again.m_35311_().m_18947_(Items.f_42594_) == 20
                            && again.getFill() == 3
                            && again.getShown().m_150930_(Items.f_42388_),
                    "The sack did not survive a save: " + again.m_35311_()
                    + " fill " + again.getFill());

            // Without the most valuable, the next one is shown.
            z.m_35311_().m_19170_(Items.f_42388_, 1);
            h.m_246336_(z.getFill() == 2
                    && z.getShown().m_150930_(Items.f_42416_), "Without the sword "
                    + "it shows " + z.getShown());
            // Empty, nothing is shown.
            z.m_35311_().m_6211_();
            h.m_246336_(z.getFill() == 0 && z.getShown().m_41619_(),
                    "Empty, it still shows " + z.getShown());
            // Junk only: nothing is shown.
            z.m_35311_().m_19173_(new ItemStack(Items.f_42594_, 5));
            // Junk counts toward fill but is never shown: fill is 1 here while the shown stack is
            // empty.
            h.m_246336_(z.getFill() == 1 && z.getShown().m_41619_(),
                    "Junk only, it shows " + z.getShown());
            z.m_146870_();

            // Banking moves the sack into the inbox, due when the collector is home.
            Nest home = RaidTestKit.raidNest(h, 0, 300, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, home);
            // 62 full stacks already sit in the inbox before banking. Part of the collector's sack
            // will therefore not fit, and the check below looks at where the rest goes.
            for (int i = 0; i < 62; i++) {
                bank.inbox.add(new NestBank.InboxEntry(
                        new ItemStack(Items.f_42329_, 64), 0));
            }
            CollectorZombie in = h.m_177168_(ModEntities.COLLECTOR.get(), 12, 2, 12);
            NestPopulation.link(level, home, in, Job.FORAGER, true);
            in.m_35311_().m_19173_(new ItemStack(Items.f_42415_));
            in.m_35311_().m_19173_(new ItemStack(Items.f_42416_, 5));
            in.m_35311_().m_19173_(new ItemStack(Items.f_42616_, 2));
            // Banked stacks become due 4000 ticks from now, when the collector is home, and not at
            // once.
            long home_at = level.m_46467_() + 4000;
            h.m_246336_(NestPopulation.bank(level, home, in, -2, home_at),
                    "The collector could not be banked");
            h.m_246336_(bank.inbox.stream().anyMatch(e -> e.item()
                            .m_150930_(Items.f_42415_)
                            && e.availableAt() == home_at)
                            && bank.inbox.stream().anyMatch(e -> e.item()
                            .m_150930_(Items.f_42416_) && e.item().m_41613_() == 5
                            && e.availableAt() == home_at),
                    "The sack did not go to the inbox, due when it is home: "
                            + bank.inbox.subList(62,
                            bank.inbox.size()));
            // What did not fit stays in the sleeper's sack, read back from its
            // Inventory tag.
            NestBank.Sleeper sleeper = sleeper(bank, in.m_20148_());
            // Tag type 10 is a compound, so this reads the list of stacks saved in the sleeper's
            // Inventory.
            ListTag sacked = sleeper.nbt.m_128437_("Inventory", 10);
            h.m_246336_(sacked.size() == 1 && ItemStack.m_41712_(sacked
                                    .m_128728_(0)).m_150930_(Items.f_42616_)
                            && ItemStack.m_41712_(sacked.m_128728_(0)).m_41613_()
                            == 2,
                    "What did not fit is not kept in the sack: " + sacked);

            // Gone to paper in a raid, the sack goes whole into the raid's load.
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 7);
            Raid r = collectingRaid(h, n, owner);
            CollectorZombie col = collector(h, n, r, 9, 10);
            col.m_35311_().m_19173_(new ItemStack(Items.f_42417_, 6));
            col.m_35311_().m_19173_(new ItemStack(Items.f_42594_, 64));
            // The count of taken items is kept from before, so the check below can see that going
            // to paper added the sack to it.
            int trophies = r.taken;
            h.m_246336_(RaidBodies.in(level, n, r, col),
                    "The collector could not go to paper");
            h.m_246336_(r.load.stream().anyMatch(s ->
                            s.m_150930_(Items.f_42417_) && s.m_41613_() == 6)
                    && r.load.stream().anyMatch(s -> s.m_150930_(Items.f_42594_)
                    && s.m_41613_() == 64) && r.taken > trophies,
                    "The sack is not in the raid's Load: " + r.load
                            + ", taken " + r.taken);
            // The paper collector holds nothing.
            NestBank.Sleeper body = sleeper(NestManager.bank(level, n), col.m_20148_());
            h.m_246336_(body.raid == r.id
                    && body.nbt.m_128437_("Inventory", 10).isEmpty(),
                    "The paper collector holds loot: " + body.nbt
                    .m_128437_("Inventory", 10));
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_nightly", m_177042_ = 100)
    public static void nestRaisesCollectors(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        long g = 7_000_000L;
        long d = 300L;
        Nest[] pair = new Nest[2];
        NestBank[] banks = new NestBank[] { new NestBank(), new NestBank() };
        for (int i = 0; i < 2; i++) {
            pair[i] = simNest(h, 9300 + i, g, d);
        }
        Nest off = pair[0];
        Nest on = pair[1];
        // Two nights at stage 2, the third at stage 3; one nest without
        // collectors, one with them.
        SimEnv base = SimEnv.of(level).withNights(2, 0, false);
        SimEnv envOff = base.withCollectors(0).withBanks(nest -> banks[0]);
        SimEnv envOn = base.withCollectors(2).withBanks(nest -> banks[1]);
        for (int night = 1; night <= 3; night++) {
            // The stage is raised on both nests at once, so the night-3 comparison still holds
            // everything but collectors equal.
            if (night == 3) {
                off.stage = 3;
                on.stage = 3;
            }
            // Each night's day index moves on by one, and the sim time is set 1000 ticks into that
            // day. Night 1 is day 301, at 301 * 24000 + 1000 = 7,225,000.
            long dd = d + night;
            NestSim.advance(off, envOff.at(g + 24000L * night, dd * 24000L + 1000L));
            NestSim.advance(on, envOn.at(g + 24000L * night, dd * 24000L + 1000L));
            // Collectors added, everything else exactly the same.
            Object2IntOpenHashMap<String> rest =
                    new Object2IntOpenHashMap<>(on.virtual);
            // The collector key is taken out of a copy so the rest of the roster can be compared
            // key for key with the nest that raised none; the two sims must differ only in
            // collectors.
            rest.removeInt("zenrovel:collector#-");
            // Nights 1 and 2 run at stage 2, where one is wanted; night 3 runs at stage 3, where
            // two are wanted. The count grows by at most the wanted number and never past it.
            int collectors = night < 3 ? 1 : 2;
            h.m_246336_(on.virtual.getInt("zenrovel:collector#-") == collectors
                            && NestSim.collectors(on, banks[1]) == collectors,
                    "Night " + night + ": " + on.virtual.getInt(
                            "zenrovel:collector#-") + " collectors, not " + collectors
                            + ": " + on.virtual);
            h.m_246336_(rest.equals(off.virtual)
                            && off.virtual.getInt("zenrovel:collector#-") == 0,
                    "Night " + night + ": without collectors the night is not "
                            + "the same (" + off.virtual + " vs "
                            + on.virtual + ")");
        }
        // Wanted collectors by stage.
        h.m_246336_(NestSim.collectorsWanted(2) == 1
                        && NestSim.collectorsWanted(3) == 2
                        && NestSim.collectorsWanted(4) == 3,
                "1, 2, 3 by stage");

        // A reserved collector is out raiding: the next raise does not make a
        // second one.
        Nest out = simNest(h, 9310, g, d);
        NestBank inRaid = new NestBank();
        inRaid.raid = new Raid();
        inRaid.raid.reserve.add(new Raid.Reserved("zenrovel:collector#-",
                RaidRole.COLLECTOR));
        NestSim.advance(out, base.withCollectors(2)
                .withBanks(nest -> inRaid).at(g + 24000L, (d + 1L) * 24000L + 1000L));
        // A full nest raises none.
        Nest routine = simNest(h, 9311, g, d);
        NestBank home = new NestBank();
        SimEnv full = base.withNights(0, 0, false).withCollectors(2)
                .withBanks(nest -> home);
        // The normal zombies are filled to the nest's cap first, so a full nest has no room left
        // to raise a collector.
        routine.virtual.put("minecraft:zombie#normal",
                NestSim.cap(routine, full));
        NestSim.advance(routine, full.at(g + 24000L, (d + 1L) * 24000L + 1000L));
        h.m_246336_(out.virtual.getInt("zenrovel:collector#-") == 0
                        && routine.virtual.getInt("zenrovel:collector#-") == 0,
                "The reserved collector was not counted, or a full nest "
                        + "raised one: " + out.virtual + " / " + routine.virtual);

        // collectorsFrom follows the collectors key and the raids key; with
        // collectors off, the planner takes none.
        SZConfig.testRaidCollectors = false;
        // With collectors off, none are available at any stage, and the planner below must fill
        // its eight places with others.
        boolean byFlag = SimEnv.of(level).collectorsFrom() == 0;
        List<RaidPlanner.Candidate> cands =
                new ArrayList<>(RaidTestKit.virtual("zenrovel:collector#-", 3));
        cands.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 8));
        List<RaidPlanner.Pick> offParty = RaidPlanner.compose(cands, 8,
                0, false, true, RaidSettings.current());
        SZConfig.testRaidCollectors = true;
        // With collectors on, they become available from the stage where raids begin.
        boolean onByFlag = SimEnv.of(level).collectorsFrom() ==
                SZConfig.RAIDS_MIN_STAGE.get();
        SZConfig.testRaids = false;
        boolean noRaids = SimEnv.of(level).collectorsFrom() == 0;
        // The test flags are put back to null after use, so later tests read the real config and
        // not these settings.
        SZConfig.testRaids = null;
        SZConfig.testRaidCollectors = null;
        h.m_246336_(byFlag && onByFlag && noRaids,
                "collectorsFrom: off " + byFlag + ", on " + onByFlag
                        + ", raids off " + noRaids);
        h.m_246336_(RaidTestKit.count(offParty, RaidRole.COLLECTOR) == 0
                        && RaidTestKit.count(offParty, "zenrovel:collector#-") == 0
                        && offParty.size() == 8,
                "collectors = false: the party took a collector: " + offParty);
        h.m_177412_();
    }

    private static Nest simNest(GameTestHelper h, int id, long g, long d) {
        Nest n = new Nest(id, NestTestKit.dataPlan(
                h.m_177449_(new BlockPos(7, 2, 7)), Direction.EAST, 24));
        // The stage ends are far past the sim times used here, so no stage change happens on its
        // own during the sims; only the explicit stage = 3 moves it.
        n.stageEnd = new int[] { 1_000_000, 2_000_000, 3_000_000, 4_000_000 };
        n.state = NestState.ACTIVE;
        n.stage = 2;
        n.virtual.put("minecraft:zombie#normal", 6);
        n.lastSim = g;
        n.lastDay = d;
        // The nest was founded ten days before the last simulated day, so the sims run against a
        // nest that is already settled, not a new one.
        n.founded = d - 10;
        return n;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_raid", m_177042_ = 600)
    public static void collectorsGoRaiding(GameTestHelper h) {
        setup(h);
        collectorScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Three collectors go in a party of twelve, two in a party of six.
            List<RaidPlanner.Candidate> cands =
                    new ArrayList<>(
                            RaidTestKit.virtual("zenrovel:collector#-", 4));
            cands.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 8));
            cands.addAll(RaidTestKit.virtual("zenrovel:griefer#-", 2));
            List<RaidPlanner.Pick> party = RaidPlanner.compose(cands,
                    12, 0, false, true, RaidSettings.DEFAULTS);
            List<RaidPlanner.Pick> small = RaidPlanner.compose(cands,
                    6, 0, false, true, RaidSettings.DEFAULTS);
            h.m_246336_(RaidTestKit.count(party, RaidRole.COLLECTOR) == 3
                            && RaidTestKit.count(small, RaidRole.COLLECTOR) == 2,
                    "Collectors in the party: "
                            + RaidTestKit.count(party, RaidRole.COLLECTOR) + " of 12, "
                            + RaidTestKit.count(small, RaidRole.COLLECTOR) + " of 6");

            // The nest's collector goes: reserved for the raid, taken off the
            // roster.
            Nest n = bodiesNest(h);
            // The nest gets one collector of its own. Making the raid must reserve it and bring
            // the roster back to 0.
            n.virtual.addTo("zenrovel:collector#-", 1);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 7);
            Raid r = collectingRaid(h, n, owner);
            h.m_246336_(
                    r.reserve.stream().anyMatch(k -> k.kind()
                            .equals("zenrovel:collector#-")
                            && k.role() == RaidRole.COLLECTOR)
                            && n.virtual.getInt("zenrovel:collector#-") == 0,
                    "The nest's collector did not go: " + r.reserve);

            // No cart: the party marches.
            r.cart.state = Raid.CartState.NONE;
            CollectorZombie col = collector(h, n, r, 8, 10);
            // Seven stacks fill the sack.
            Item[] all = { Items.f_42416_, Items.f_42417_, Items.f_42616_,
                    Items.f_42415_, Items.f_42534_, Items.f_42451_,
                    Items.f_42413_ };
            for (Item item : all) {
                // One stack of each of seven items fills all seven slots. The sack is then full
                // and hands in its load during the assault.
                col.m_35311_().m_19173_(new ItemStack(item, 3));
            }
            h.m_246336_(col.full() && col.handsIn(RaidStage.ASSAULT),
                    "Seven slots: not full");

            Vec3 camp = Vec3.m_82539_(r.camp);
            // At the camp it waits with its sack.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(col.m_20182_()
                            .m_82554_(camp) <= 3.0,
                            "(not at the camp yet)" + doing(h, col)))
                    .m_177559_(60, () -> h.m_246336_(col.m_20182_()
                            .m_82554_(camp) <= 3.5 && col.used()
                            == all.length, "It did not wait at the camp with its sack"
                            + doing(h, col)))
                    .m_177562_(() -> {
                        // The raid stops and the owner walks off: the
                        // collector leaves the world with the party.
                        RaidDirector.stop(level, n);
                        // The owner steps 40 blocks away, so once the raid stops, the party is no
                        // longer held in the world by the owner.
                        owner.m_6027_(owner.m_20185_(), owner.m_20186_(),
                                owner.m_20189_() - 40);
                        long t0 = level.m_46467_();
                        RaidTestKit.step(h, n, t0);
                        h.m_246336_(level.m_8791_(col.m_20148_())
                                        == null,
                                "The collector is still in the world"
                                        + doing(h, col));
                        // Emptied into Load, whole.
                        for (Item item : all) {
                            // Each item must come back as a stack of exactly 3. The sack moves
                            // into the load whole, not split up or merged.
                            h.m_246336_(r.load.stream().anyMatch(s -> s.m_150930_(
                                            item) && s.m_41613_() == 3),
                                    "Not in the raid's Load: " + item
                                            + " " + r.load);
                        }
                        // The paper collector holds nothing.
                        NestBank.Sleeper s = sleeper(NestManager.bank(level, n),
                                col.m_20148_());
                        h.m_246336_(s.raid == r.id && s.nbt.m_128437_(
                                        "Inventory", 10).isEmpty(),
                                "The paper collector holds loot");
                    })
                    .m_177543_();
        });
    }

    // --- raid carts: the cart follows its horse ---

    /**
     * Horizontal distance from the cart to the hitch point, 0.95 behind the
     * horse along its body yaw.
     */
    private static double shafts(CartHorse horse, RaidCart cart) {
        // Degrees to radians; the hitch sits 0.95 blocks behind the horse, so in yaw terms it is x
        // + sin(yaw)*0.95 and z - cos(yaw)*0.95. At yaw 0 that puts it 0.95 toward -z from the
        // horse.
        float yaw = horse.f_20883_ * 0.017453292F;
        double hx = horse.m_20185_() + Mth.m_14031_(yaw) * 0.95;
        double hz = horse.m_20189_() - Mth.m_14089_(yaw) * 0.95;
        // Height is left out on purpose, so the gap stays comparable while the cart climbs or
        // comes down the one-block step.
        return Math.sqrt((hx - cart.m_20185_()) * (hx - cart.m_20185_())
                + (hz - cart.m_20189_()) * (hz - cart.m_20189_()));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_follow", m_177042_ = 600)
    public static void cartFollowsItsHorse(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A raised strip at x = 8..9 across the arena: a one-block step
            // for the cart to climb and come down.
            for (int hx = 8; hx <= 9; hx++) {
                for (int hz = 1; hz <= 14; hz++) {
                    level.m_7731_(h.m_177449_(new BlockPos(hx, 2, hz)),
                            Blocks.f_50069_.m_49966_(), 2);
                }
            }
            CartHorse horse = RaidTestKit.looseTrain(h, 4, 4,
                    new Vec3(1, 0, 1).m_82541_());
            RaidCart cart = horse.cart();
            double lowest = cart.m_20186_();
            // One-element arrays let the tick lambda update these extremes over the whole run.
            double[] shortest = { Double.MAX_VALUE };
            double[] longest = { 0.0 };
            double[] highest = { lowest };
            Vec3 goal = Vec3.m_82539_(h.m_177449_(new BlockPos(13, 2, 13)));
            Vec3 home = Vec3.m_82539_(h.m_177449_(new BlockPos(2, 2, 2)));
            Vec3[] target = { goal };
            h.m_177423_(() -> {
                h.m_246336_(horse.cart() == cart && cart.m_20202_() == horse
                                && cart.driver() != null,
                        "The train came apart");
                double gap = shafts(horse, cart);
                shortest[0] = Math.min(shortest[0], gap);
                longest[0] = Math.max(longest[0], gap);
                highest[0] = Math.max(highest[0], cart.m_20186_());
                // Always behind the horse, on every tick.
                double[] bearing = RaidTestKit.behindTheHorse(horse, cart);
                h.m_246336_(bearing[1] < 0,
                        "The cart is not behind its horse: "
                                + String.format("%.2f", bearing[1])
                                + " ahead of the hitch, "
                                + String.format("%.0f", bearing[0])
                                + " degrees off straight behind ("
                                + (target[0] == home ? "on the way back"
                                : "on the way there") + ")");
                // Walk there, then walk back.
                if (target[0] == goal && horizontal(horse.m_20182_(), goal) <= 1.5) {
                    target[0] = home;
                    horse.m_21573_().m_26573_();
                }
                // A new path is only set once the last one is done and the horse is still more
                // than a block from the target, so paths are not replaced on every tick.
                if (horse.m_21573_().m_26571_()
                        && horizontal(horse.m_20182_(), target[0]) > 1.0) {
                    horse.m_21573_().m_26519_(target[0].f_82479_,
                            target[0].f_82480_, target[0].f_82481_, 1.0);
                }
            });
            h.m_177361_(() -> {
                // Through: there and back again.
                h.m_246336_(target[0] == home && horizontal(horse.m_20182_(), home) <= 3.0,
                        "(not there and back yet: "
                                + RaidTestKit.rel(h, horse.m_20183_()) + ")");
                // 2.2 +- 0.5 behind the hitch at every tick.
                h.m_246336_(shortest[0] >= 2.2 - 0.5
                                && longest[0] <= 2.2 + 0.5,
                        "The cart was not 2.2 +- 0.5 behind the hitch: "
                                + shortest[0] + " .. " + longest[0]);
                // Up the step: the cart climbed it, and came down off it.
                h.m_246336_(highest[0] >= lowest + 0.9,
                        "The cart never climbed the step: up "
                                + (highest[0] - lowest));
                // By the end the cart must be back within 0.1 of its starting height, so it came
                // down off the strip as well as going up it.
                h.m_246336_(Math.abs(cart.m_20186_() - lowest) < 0.1,
                        "The cart did not come down the step: "
                                + (cart.m_20186_() - lowest));
            });
        });
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        return Math.sqrt((a.f_82479_ - b.f_82479_)
                * (a.f_82479_ - b.f_82479_)
                + (a.f_82481_ - b.f_82481_) * (a.f_82481_ - b.f_82481_));
    }

    /**
     * A hitched train parked out in a camp: the horse never grazes or rears,
     * the train never comes apart, and the cart stays behind its horse on
     * every tick, also after the horse is hit.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_hitched", m_177042_ = 800)
    public static void cartHorseNeverThrowsItsCart(GameTestHelper h) {
        setup(h);
        collectorScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A raid in camp, with the camp held where the train stands.
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid r = RaidTestKit.inCamp(h, n,
                    RaidTestKit.target(h, n, 2, 2, new UUID[] { owner.m_20148_() }));
            RaidTestKit.campAt(h, n, r, 10, 10);
            // The camp is held in place so the train stays parked where it stands, and the raid
            // does not move it on.
            RaidTestKit.holdCamp(r);
            // Relay the ground under the camp.
            for (int x = 5; x <= 14; x++) {
                for (int z = 8; z <= 12; z++) {
                    level.m_7731_(h.m_177449_(new BlockPos(x, 1, z)),
                            Blocks.f_50440_.m_49966_(), 2);
                }
            }
            CartHorse horse = RaidTestKit.trainOut(h, n, r, 10, 10, RaidTestKit.EAST);
            RaidCart cart = horse.cart();
            // The start tick is kept so the hit below lands exactly 100 ticks in, once.
            long moved[] = new long[1];
            moved[0] = level.m_46467_();
            h.m_177423_(() -> {
                h.m_246336_(horse.m_6084_()
                        && horse.cart() == cart && cart.m_20202_() == horse
                        && cart.driver() != null, "The train came apart");
                // Grazing or rearing would shake the hitch, so either one fails on any tick.
                h.m_277053_(horse.m_30617_()
                        || horse.m_30622_(), "The cart horse grazes or rears");
                // Always behind the horse, on every tick.
                double[] bearing = RaidTestKit.behindTheHorse(horse, cart);
                h.m_246336_(bearing[1] < 0,
                        "The parked cart is not behind its horse: "
                                + String.format("%.2f", bearing[1])
                                + " ahead of the hitch, "
                                + String.format("%.0f", bearing[0])
                                + " degrees off straight behind");
                // 100 ticks in, one hit from the owner on the horse.
                if (level.m_46467_() == moved[0] + 100) {
                    // One point of damage from the owner, to check that a hurt horse still keeps
                    // its cart behind it and does not throw it.
                    horse.m_6469_(level.m_269111_().m_269075_(owner), 1f);
                }
            });
            h.m_177306_(600, () -> {
                h.m_246336_(r.cart.state == Raid.CartState.OUT && cart
                                .isRaids() && RaidBodies.train(level, r) == horse,
                        "The train is not out with its raid: " + r.cart.state);
                // Standing still, the cart is straight behind its horse.
                double[] bearing = RaidTestKit.behindTheHorse(horse, cart);
                // After 600 ticks standing still, the cart must sit within 15 degrees of straight
                // behind the horse, not just somewhere behind it.
                h.m_246336_(bearing[0] <= 15.0, "The parked cart stands askew: "
                        + String.format("%.0f", bearing[0])
                        + " degrees off straight behind its horse");
                h.m_177412_();
            });
        });
    }

}
