package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.CartDriver;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestWorldData;
import com.zenrovel.nest.ai.HaulGoal;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.Wagon;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    /**
     * The train is minted once, at the camp, not at the muster; the next raid takes it
     * from the stable rather than a new one. A lost wagon is laid down again some nights on.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_wagon", m_177042_ = 800)
    public static void wagonIsMintedOnceAndRebuilt(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        // A rebuild period of three nights, matching the clock jump further down.
        SZConfig.testRaidCartRebuildNights = 3;

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()});
            List<String> made = new ArrayList<>();
            Consumer<MobSpawnEvent.FinalizeSpawn> listener = e -> {
                if (e.getEntity() instanceof CartHorse || e.getEntity() instanceof CartDriver) {
                    // Each record is the entity type plus " NOT TICKING" when it spawned where
                    // entities do not tick. The camp check looks for the "NOT" in that text.
                    made.add(e.getEntity().m_6095_().m_20675_()
                            + (NestAccess.entityTicking(level, net.minecraft.core.BlockPos.m_274561_(
                            e.getX(), e.getY(), e.getZ())) ? "" : " NOT TICKING"));
                }
            };
            // Registered at HIGHEST priority with cancelled events skipped. Every driver and horse
            // spawn that goes ahead is recorded before any other handler acts on it.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false,
                    MobSpawnEvent.FinalizeSpawn.class, listener);

            Raid r = RaidTestKit.paperRaid(h, n, t);
            // A paper raid must hold no NBT, must have spawned no driver or horse, and must have
            // no train in the world. The train may only come into being at the camp.
            h.m_246336_(r.cart.state == Raid.CartState.PAPER && r.cart.nbt == null && made.isEmpty()
                    && RaidTestKit.trains(h).isEmpty(), "The muster made a train: " + r.cart.state + " " + made);

            r.depart = level.m_46467_();
            RaidTestKit.step(h, n, r.depart);
            RaidTestKit.holdCamp(r);
            // The second raid is stored in an array because the later steps are lambdas. They
            // cannot assign to a local variable.
            Raid[] second = new Raid[1];
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(r.campSet && RaidBodies.train(level, r) != null,
                    "(the train has not come out at the camp yet)")).m_177562_(() -> {
                // Minted once, at the camp: driver and horse.
                h.m_246336_(made.size() == 2 && made.stream().noneMatch(s -> s.contains("NOT"))
                                && r.cart.nbt == null && r.cart.state == Raid.CartState.OUT,
                        "Minted at the camp: " + made);
                RaidDirector.home(level, n);
                // Going home stores the train in the stable wagon as NBT and removes it from the
                // world.
                h.m_246336_(bank.wagon != null && bank.wagon.has && bank.wagon.nbt != null
                                && RaidTestKit.trains(h).isEmpty(),
                        "The train is not in the stable");

                // The next raid takes the stable's train.
                made.clear();
                second[0] = RaidTestKit.paperRaid(h, n, t);
                // Taking the stable's train moves its NBT into the raid and clears has. A third
                // raid could not take the same train.
                h.m_246336_(second[0].cart.nbt != null && !bank.wagon.has,
                        "The next raid did not take the stable's train");
                second[0].depart = level.m_46467_();
                RaidTestKit.step(h, n, second[0].depart);
                RaidTestKit.holdCamp(second[0]);
            }).m_177552_(() -> h.m_246336_(second[0].campSet && RaidBodies.train(level, second[0]) != null,
                    "(the train is not out again)")).m_177562_(() -> {
                // Out again from the stable: nothing new is made.
                h.m_246336_(made.isEmpty(), "The stable's train was made anew: " + made);
                RaidDirector.home(level, n);

                // Another nest has no wagon of its own, and a raid that never camped
                // makes no train either.
                Nest other = bodiesNestAt(h, -150, 0);
                Raid p = RaidTestKit.paperRaid(h, other,
                        RaidTestKit.target(h, other, 3, 7, new UUID[]{owner.m_20148_()}));
                h.m_246336_(p.cart.state == Raid.CartState.PAPER,
                        "The other nest takes no wagon: " + p.cart.state);
                RaidDirector.home(level, other);
                Wagon w = NestManager.bank(level, other).wagon;
                // The other nest may have no wagon at all, or one with no NBT. Either is accepted,
                // as long as nothing spawned.
                h.m_246336_(made.isEmpty() && (w == null || w.nbt == null),
                        "A raid that never camped made a train: " + made);

                // The night the wagon is lost, a raid goes out without one.
                long day = level.m_46468_() / 24_000L;
                // Three fields are cleared together: lostDay, has and nbt. Clearing only some of
                // them could still leave the nest holding a wagon, and the raid below would not
                // come out NONE.
                bank.wagon.lostDay = day;
                bank.wagon.has = false;
                bank.wagon.nbt = null;
                Raid none = RaidTestKit.paperRaid(h, n, t);
                h.m_246336_(none.cart.state == Raid.CartState.NONE,
                        "A wagon the night it was lost: " + none.cart.state);
                RaidDirector.home(level, n);

                // Three nights on, a new wagon is laid down on paper.
                level.m_8615_(level.m_46468_() + 72_000L);
                try {
                    Raid again = RaidTestKit.paperRaid(h, n, t);
                    h.m_246336_(again.cart.state == Raid.CartState.PAPER && again.cart.nbt == null,
                            "No new wagon 3 nights on: " + again.cart.state);
                    RaidDirector.home(level, n);
                } finally {
                    // Put the clock back and drop the spawn listener.
                    level.m_8615_(level.m_46468_() - 72_000L);
                    MinecraftForge.EVENT_BUS.unregister(listener);
                }
            }).m_177543_();
        });
    }

    /**
     * A train stuck where the owner can see it is abandoned and its raid's cart is lost.
     * Stuck with nobody near, the train goes back on paper.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_stuck", m_177042_ = 500)
    public static void aStuckCartInSightIsAbandoned(GameTestHelper h) {
        setup(h);
        collectorScale();
        // 100 ticks without progress counts as stuck, well inside the 500-tick limit.
        SZConfig.testRaidCartStuck = 100;   // ticks

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            // Two walls, three blocks high, along x 10 and z 10.
            for (int x = 10; x <= 14; x++) {
                for (int z = 10; z <= 14; z++) {
                    if (x == 10 || z == 10) {
                        for (int y = 2; y <= 4; y++) {
                            level.m_7731_(h.m_177449_(new net.minecraft.core.BlockPos(x, y, z)),
                                    Blocks.f_50058_.m_49966_(), 2);
                        }
                    }
                }
            }
            Nest n = bodiesNest(h);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 12, 12);
            RaidTestKit.holdCamp(r);
            CartHorse horse = RaidTestKit.trainOut(h, n, r, 6, 4, RaidTestKit.WEST);
            RaidCart cart = horse.cart();

            // A second nest, far off, for the train that nobody sees.
            Nest m = bodiesNestAt(h, -150, 0);
            Raid q = RaidTestKit.inCamp(h, m, RaidTestKit.target(h, m, 2, 2, new UUID[]{owner.m_20148_()}));

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(cart.isAbandoned(),
                    "(not abandoned yet: at " + RaidTestKit.rel(h, horse.m_20183_()) + ")")).m_177562_(() -> {
                // Stuck in sight: the cart is lost and the driver is off it.
                h.m_246336_(r.cart.state == Raid.CartState.LOST && cart.driver() == null,
                        "Stuck in sight: " + r.cart.state);

                // The other train, with the owner moved away, goes back on paper.
                RaidTestKit.campAt(h, m, q, 12, 12);
                RaidTestKit.holdCamp(q);
                CartHorse unseen = RaidTestKit.trainOut(h, m, q, 6, 9, RaidTestKit.WEST);
                // Moving the owner 40 blocks along z puts nobody near the second train.
                owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() + 40.0);
                RaidTestKit.step(h, m, level.m_46467_());
                // Going back on paper removes the horse and unlinks it from its cart.
                h.m_246336_(q.cart.state == Raid.CartState.PAPER
                                && !unseen.m_6084_() && unseen.cart() == null,
                        "Stuck with nobody near: " + q.cart.state);
            }).m_177543_();
        });
    }

    /**
     * A train at the edge of the ticking area waits there rather than being taken as stuck,
     * and drives on, still its raid's, once the ground ahead ticks again.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_edge", m_177042_ = 800)
    public static void aTrainWaitsAtTheTickingEdge(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        // No live nest bodies or raiders, so only the train moves in this test.
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        // Out-of-sight range 64 blocks; the owner stands nearby, so the train counts as seen.
        SZConfig.testOutOfSight = 64;
        // A train that stands still for 100 ticks counts as stuck. The 300-tick wait is well past
        // that, so waiting must not be taken as stuck.
        SZConfig.testRaidCartStuck = 100;

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The train starts here, heading south; the edge is 8 blocks ahead.
            Vec3 at = Vec3.m_82539_(h.m_177449_(new net.minecraft.core.BlockPos(8, 2, 9)));
            // Plus z is south, so this is the block 8 ahead of the train along its heading.
            BlockPos ahead = BlockPos.m_274561_(at.f_82479_, at.f_82480_, at.f_82481_ + 8.0);
            // The chunk that holds the test's origin block. The load checks are centred on it.
            ChunkPos origin = new ChunkPos(h.m_177449_(net.minecraft.core.BlockPos.f_121853_));
            Nest[] n = new Nest[1];
            Raid[] r = new Raid[1];
            CartHorse[] horse = new CartHorse[1];
            List<ChunkPos> edge = new ArrayList<>();
            double[] startZ = new double[1];
            long[] from = new long[1];

            h.m_177425_().m_177552_(() -> {
                // The window runs from chunk −3 to +5 on both axes around the origin, covering the
                // test area. Until every chunk in it exists, the setup would act on missing
                // ground.
                for (int x = origin.f_45578_ - 3; x <= origin.f_45578_ + 5; x++) {
                    for (int z = origin.f_45579_ - 3; z <= origin.f_45579_ + 5; z++) {
                        h.m_246336_(level.m_7726_().m_7131_(x, z) != null,
                                "(the batch's chunks are still loading)");
                    }
                }
                // The 3×3 chunks around the point ahead must be entity-ticking before the train is
                // placed. That way, only the row hidden later is what stops the train.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        h.m_246336_(level.m_143340_(ahead.m_7918_(dx * 16, 0, dz * 16)),
                                "(the ground 8 blocks ahead does not tick yet)");
                    }
                }
            }).m_177562_(() -> {
                n[0] = bodiesNest(h);
                ServerPlayer owner = RaidTestKit.owner(h, 12, 13);
                r[0] = RaidTestKit.inCamp(h, n[0],
                        RaidTestKit.target(h, n[0], 12, 13, new UUID[]{owner.m_20148_()}));
                RaidTestKit.campAt(h, n[0], r[0], 8, 9);
                RaidTestKit.holdCamp(r[0]);
                horse[0] = RaidTestKit.trainOut(h, n[0], r[0], 8, 9, RaidTestKit.SOUTH);
                RaidCart cart = horse[0].cart();
                long now = level.m_46467_();
                // On the way home.
                r[0].stage = RaidStage.RETURN;
                r[0].since = now;
                // The raid's from point lies far south, so the way home runs through the hidden
                // row.
                r[0].from = h.m_177449_(new net.minecraft.core.BlockPos(8, 2, 150));
                r[0].back = now;
                r[0].backFrom = horse[0].m_20183_();
                // Copies the edited raid fields into what the nest's director uses.
                RaidTestKit.sync(n[0], r[0]);

                // The chunk row 8 blocks ahead, 28 blocks to either side, is to stop ticking.
                int row = SectionPos.m_123171_(ahead.m_123343_());
                // The chunks covering 28 blocks either side of the train on x all stop ticking.
                // The train cannot find ticking ground ahead by turning aside.
                for (int cx = SectionPos.m_123171_(Mth.m_14107_(at.f_82479_ - 28.0));
                     cx <= SectionPos.m_123171_(Mth.m_14107_(at.f_82479_ + 28.0)); cx++) {
                    edge.add(new ChunkPos(cx, row));
                }
                // The row must hold neither the owner nor the train.
                h.m_246336_(owner.m_146902_().f_45579_ != row && horse[0].m_146902_().f_45579_ != row
                                && cart.m_146902_().f_45579_ != row,
                        "The row to let go of holds the owner or the train");
                edge.forEach(c -> RaidTestKit.hideChunk(level, c));

                startZ[0] = horse[0].m_20189_();
                from[0] = level.m_46467_();
            }).m_177559_(300, () -> {
                // 300 ticks at the edge, and still the raid's train.
                RaidCart cart = horse[0].cart();
                h.m_246336_(r[0].cart.state == Raid.CartState.OUT && cart != null && cart.isRaids()
                                && horse[0].m_6084_(),
                        "The train waiting at the edge of what ticks was taken as stuck: "
                                + r[0].cart.state
                                + ", abandoned " + (cart != null && cart.isAbandoned()));
                // The haul goal is only required once at least 5 ticks have passed since the row
                // was hidden.
                h.m_246336_(level.m_46467_() - from[0] < 5L
                                || horse[0].f_21345_.m_25386_()
                                .anyMatch(g -> g.m_26015_() instanceof HaulGoal),
                        "The horse does not haul");
            }).m_177562_(() -> {
                // With no ground ahead ticking, it has not gone on.
                h.m_246336_(Math.abs(horse[0].m_20189_() - startZ[0]) < 2.0,
                        "It went on with no ground ahead ticking: " + (horse[0].m_20189_() - startZ[0])
                                + " blocks");
                // Let the row tick again.
                edge.forEach(c -> RaidTestKit.showChunk(level, c));
            }).m_177552_(() -> h.m_246336_(horse[0].m_20189_() > startZ[0] + 2.0,
                    "(the ground ahead ticks again, and it does not go on: "
                            + (horse[0].m_20189_() - startZ[0]) + " blocks)")).m_177562_(() -> {
                // Driving on, it is still its raid's train.
                h.m_246336_(r[0].cart.state == Raid.CartState.OUT && horse[0].cart() != null
                                && horse[0].cart().isRaids(),
                        "Driving on, it is not its raid's: " + r[0].cart.state);
                // Sends the train home, so it is not left in the world for later tests.
                RaidDirector.home(level, n[0]);
            }).m_177543_();
        });
    }

    /**
     * A train driving home loads no chunks on the way, and once nobody is near it goes
     * back on paper.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_walk_chunks", m_177042_ = 500)
    public static void cartDrivesHomeWithoutLoadingChunks(GameTestHelper h) {
        setup(h);
        SZConfig.testRaidAnyTime = true;
        SZConfig.testRaidOwnersHome = true;

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            Raid r = RaidTestKit.paperRaid(h, n,
                    RaidTestKit.target(h, n, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)}));
            // Keep the nest faulted while the train drives; cleared at the end.
            n.faultUntil = Long.MAX_VALUE / 4;
            r.stage = RaidStage.RETURN;
            r.back = level.m_46467_();
            r.backFrom = h.m_177449_(new net.minecraft.core.BlockPos(4, 2, 7));
            RaidTestKit.sync(n, r);
            CartHorse horse = RaidTestKit.trainOut(h, n, r, 4, 7, RaidTestKit.EAST);

            // The haul goal must walk without loading chunks.
            for (var w : horse.f_21345_.m_148105_()) {
                if (w.m_26015_() instanceof HaulGoal goal) {
                    // The haul goal's trek must be in no-load mode. Otherwise driving home would
                    // pull chunks in.
                    h.m_246336_(goal.trek().noLoad(), "HaulGoal walks in the default (loading) mode");
                }
            }
            double fromX = horse.m_20185_();
            List<String> loads = new ArrayList<>();
            Consumer<ChunkEvent.Load> listener = e -> {
                // Only loads in this level are recorded; other dimensions do not count.
                if (e.getLevel() == level) loads.add(e.getChunk().m_7697_().toString());
            };
            // Wait for the test area's own chunks before listening for loads.
            ChunkPos origin = new ChunkPos(h.m_177449_(net.minecraft.core.BlockPos.f_121853_));
            // The test area's own chunks must finish loading before the listener is added, so
            // their loading is not counted as the train's.
            h.m_177425_().m_177552_(() -> {
                for (int x = origin.f_45578_ - 3; x <= origin.f_45578_ + 5; x++) {
                    for (int z = origin.f_45579_ - 3; z <= origin.f_45579_ + 5; z++) {
                        h.m_246336_(level.m_7726_().m_7131_(x, z) != null,
                                "(the batch's chunks are still loading)");
                    }
                }
            }).m_177562_(() -> MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false,
                    ChunkEvent.Load.class, listener))
                    .m_177559_(300, () -> {
                // 300 ticks of driving home, still in the ticking area.
                h.m_246336_(NestAccess.entityTicking(level, horse.m_20183_()),
                        "The train left the ticking area");
            }).m_177562_(() -> {
                // The listener is dropped before the assertions, so a failure does not leave it
                // registered.
                MinecraftForge.EVENT_BUS.unregister(listener);
                n.faultUntil = 0L;
                h.m_246336_(loads.isEmpty(), "A chunk was loaded while the train drove: " + loads);
                // It drove toward the nest, hauling.
                h.m_246336_(horse.m_20185_() > fromX + 3.0
                                && horse.f_21345_.m_25386_()
                                .anyMatch(g -> g.m_26015_() instanceof HaulGoal),
                        "The train did not drive toward the nest: " + (horse.m_20185_() - fromX) + " blocks");

                // With nobody near, a step puts the train back on paper.
                RaidTestKit.step(h, n, level.m_46467_());
                // Only the cart goes back on paper; the raid stays in RETURN.
                h.m_246336_(r.cart.state == Raid.CartState.PAPER && !horse.m_6084_()
                                && r.stage == RaidStage.RETURN,
                        "Unseen, the train is not on paper: " + r.cart.state + " " + r.stage);
            }).m_177543_();
        });
    }

    /**
     * When its nest is abandoned, the train's cart becomes the player's with its load in it,
     * while the raid's load and the stable wagon's go to the nest's inbox.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_abandon", m_177042_ = 300)
    public static void abandonedNestDeliversItsCartLoad(GameTestHelper h) {
        setup(h);
        collectorScale();

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestWorldData data = NestManager.data(level);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Nest n = bodiesNestAt(h, 0, 0);
            NestBank bank = NestManager.bank(level, n);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 10, 10);
            RaidTestKit.holdCamp(r);
            CartHorse horse = RaidTestKit.trainOut(h, n, r, 10, 10, RaidTestKit.WEST);
            RaidCart cart = horse.cart();
            CartDriver driver = cart.driver();
            // The cart holds one of one item and ten of another, and the assertions below check
            // both counts.
            RaidTestKit.load(cart, new ItemStack(Items.f_42415_), new ItemStack(Items.f_42417_, 10));
            r.addLoad(new ItemStack(Items.f_42616_, 5));
            // A stable wagon with a load of its own.
            bank.wagon = new Wagon();
            bank.wagon.add(new ItemStack(Items.f_42416_, 30), 0L);

            // Abandonment is run with a null final argument, straight from the test.
            NestManager.abandon(level, n, AbandonCause.HEART_BROKEN, null);
            // The driver must exist but no longer be riding. The cart keeps exactly the load put
            // in it.
            h.m_246336_(cart.isAbandoned() && driver != null && !driver.m_20159_()
                            && RaidTestKit.inCart(cart, Items.f_42415_) == 1
                            && RaidTestKit.inCart(cart, Items.f_42417_) == 10,
                    "The abandoned nest's train is not the player's: abandoned "
                            + cart.isAbandoned());
            h.m_246336_(bank.raid == null, "The raid is not over");
            // The raid's load and the wagon's end up in the inbox.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(inInbox(bank, Items.f_42616_) == 5
                            && inInbox(bank, Items.f_42416_) == 30 && bank.wagon.load.isEmpty(),
                    "(not in the inbox yet: emerald " + inInbox(bank, Items.f_42616_)
                            + ", iron " + inInbox(bank, Items.f_42416_) + ")")).m_177544_(40).m_177562_(() -> {
                // 40 ticks on, the nest is still there and the players' cart keeps its load.
                h.m_246336_(data.nests.contains(n), "The nest went with loot in its inbox");
                h.m_246336_(cart.m_6084_() && RaidTestKit.inCart(cart, Items.f_42415_) == 1,
                        "The players' cart was taken away");
            }).m_177543_();
        });
    }

    /**
     * Sums the stack counts of every inbox entry of this item; an empty inbox gives 0.
     */
    private static int inInbox(NestBank bank, Item item) {
        return bank.inbox.stream().filter(e -> e.item().m_150930_(item)).mapToInt(e -> e.item().m_41613_()).sum();
    }

}
