package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CartDriver;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidSpots;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    /** Only the cart the raid's record claims (or a player's) keeps its load;
     *  every stale train is emptied at its joining and goes. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_record", m_177042_ = 100)
    public static void cartRecordWins(GameTestHelper h) {
        setup(h);
        collectorScale();
        ZenroVelTests.whenLoaded(h, () -> {
            var level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid r = RaidTestKit.inCamp(h, n,
                    RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            // The raid's train is out, at gen 5.
            r.cart.state = Raid.CartState.OUT;
            r.cart.gen = 5;

            // Records what each cart looks like at its joining, after every other listener.
            Map<UUID, String> atJoin = new HashMap<>();
            // Runs at LOWEST with receiveCanceled true, so it sees each cart after every other
            // listener has acted, cancelled joins included; the string it stores is what the later
            // checks compare against.
            Consumer<EntityJoinLevelEvent> listener = e -> {
                if (e.getEntity() instanceof RaidCart c) {
                    atJoin.put(c.m_20148_(), (c.isStale() ? "stale" : "kept")
                            + " " + c.used() + " slots of " + c.m_6643_()
                            + (e.isCanceled() ? " CANCELLED" : ""));
                }
            };
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, EntityJoinLevelEvent.class, listener);
            CartHorse old, kept, over, mine, paper;
            try {
                old = RaidTestKit.trainTree(h, 6, 3, RaidTestKit.WEST, n.id, r.id, 4);    // an old gen
                kept = RaidTestKit.trainTree(h, 6, 6, RaidTestKit.WEST, n.id, r.id, 5);   // the train of this raid
                over = RaidTestKit.trainTree(h, 6, 9, RaidTestKit.WEST, n.id, r.id + 1, 5); // another raid's
                mine = RaidTestKit.trainTree(h, 6, 12, RaidTestKit.WEST, n.id, r.id, 1);  // the players'
                // Set before the train joins, so the cart is already abandoned at the moment it is
                // checked, even though its gen of 1 would otherwise make it stale.
                mine.cart().setAbandoned(true); // an abandoned cart belongs to the players
                // Pointing the record at this horse is what makes it the raid's one kept train;
                // the other trains of the same raid and gen are judged against this UUID.
                r.cart.horse = kept.m_20148_();
                for (CartHorse t : List.of(old, kept, over, mine)) {
                    RaidTestKit.load(t.cart(), new ItemStack(Items.f_42415_), new ItemStack(Items.f_42416_, 4));
                    level.m_47205_(t);
                    // The train must really be in the level, not cancelled. Otherwise an empty
                    // stale record could come from a cancelled join rather than from the emptying.
                    h.m_246336_(level.m_8791_(t.cart().m_20148_()) == t.cart(), "A train's joining was cancelled");
                }
                // And one put out while the raid's cart is still on paper.
                r.cart.state = Raid.CartState.PAPER;
                paper = RaidTestKit.trainTree(h, 11, 3, RaidTestKit.WEST, n.id, r.id, 5);
                RaidTestKit.load(paper.cart(), new ItemStack(Items.f_42415_));
                level.m_47205_(paper);
                r.cart.state = Raid.CartState.OUT;
            } finally {
                // Unregistered in finally so that a failing join cannot leave the listener on the
                // global bus, where it would go on recording carts for later tests.
                MinecraftForge.EVENT_BUS.unregister(listener);
            }

            // At its joining a stale cart is emptied and can be neither opened nor drained.
            for (CartHorse t : List.of(old, over, paper)) {
                // An emptied stale cart reports 0 used slots of 0; a kept cart keeps its full 27
                // slots and the 2 loaded stacks.
                h.m_246336_("stale 0 slots of 0".equals(atJoin.get(t.cart().m_20148_())),
                        "A stale cart, at its joining: " + atJoin.get(t.cart().m_20148_()));
                h.m_246336_(t.cart().m_7208_(1, owner.m_150109_(), owner) == null
                                && !t.cart().getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent(),
                        "A stale cart can still be opened or drained");
            }
            for (CartHorse t : List.of(kept, mine)) {
                h.m_246336_("kept 2 slots of 27".equals(atJoin.get(t.cart().m_20148_())),
                        "A cart the record claims (or a player's): " + atJoin.get(t.cart().m_20148_()));
            }

            // Waits 2 ticks so that stale trains, emptied at their joining, have had time to be
            // removed before the checks run.
            h.m_177306_(2L, () -> {
                for (CartHorse t : List.of(old, over, paper)) {
                    h.m_246336_(t.m_213877_(), "A stale train is still there");
                }
                // Only the two kept carts are left in the arena.
                h.m_246336_(level.m_6443_(RaidCart.class,
                            new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 8, 16))),
                            Entity::m_6084_).size() == 2
                                && kept.m_6084_() && mine.m_6084_(),
                        "The kept trains are gone, or a stale one is left");
                // A stale train drops nothing.
                h.m_246336_(RaidTestKit.lyingAround(h, Items.f_42415_) == 0
                                && RaidTestKit.lyingAround(h, Items.f_42416_) == 0,
                        "A stale train dropped its load");
                h.m_246336_(RaidTestKit.inCart(kept.cart(), Items.f_42415_) == 1
                                && RaidTestKit.inCart(mine.cart(), Items.f_42415_) == 1,
                        "A kept cart lost its load");

                // Unloaded with its chunk, the kept train strands its raid; loaded back
                // while the raid waits, it is the raid's train again.
                CompoundTag saved = new CompoundTag();
                // The kept train is saved before it is unloaded, so the same entity, with the same
                // UUID and load, can be loaded back twice later.
                kept.m_20086_(saved);
                unload(level, kept);
                // Unloading stamps since with the current game time, so the stranded time matches
                // the tick of the unload.
                h.m_246336_(r.cart.state == Raid.CartState.STRANDED && r.cart.since == level.m_46467_(),
                        "Unloaded with its chunk: " + r.cart.state);
                Entity back = EntityType.m_20645_(saved.m_6426_(), level, e -> e);
                level.m_47205_(back);
                h.m_246336_(r.cart.state == Raid.CartState.OUT
                                && back.m_20148_().equals(r.cart.horse)
                                && RaidBodies.train(level, r) == back,
                        "Back while its raid waits: " + r.cart.state);
                // The train is unloaded a second time before home, so the raid finishes while its
                // train is stranded and not while it is out.
                unload(level, (CartHorse) back);
                RaidDirector.home(level, n);
                var w = NestManager.bank(level, n).wagon;
                // The raid went home without its train: the wagon is lost and the train remembered.
                h.m_246336_(w != null && !w.has && w.everLost() && w.stranded.size() == 1,
                        "Finished without its stranded train: the wagon "
                                + (w != null ? w.has + ", stranded " + w.stranded.size() : null));
                // This is a second copy made from the same save. The nest now remembers this UUID
                // as stranded, so on joining it turns into an abandoned treasure cart and stranded
                // is cleared.
                Entity found = EntityType.m_20645_(saved.m_6426_(), level, e -> e);
                level.m_47205_(found);
                RaidCart treasure = ((CartHorse) found).cart();
                h.m_246336_(treasure.isAbandoned() && !treasure.isStale()
                                && RaidTestKit.inCart(treasure, Items.f_42415_) == 1
                                && w.stranded.isEmpty(),
                        "The stranded train found later is not a treasure cart: abandoned "
                                + treasure.isAbandoned() + ", stale " + treasure.isStale());

                // A train that does not come out leaves its raid as it was.
                Nest m = bodiesNestAt(h, -150, 0); // far from the first nest
                Raid q = RaidTestKit.paperRaid(h, m, RaidTestKit.target(h, m, 2, 2, new UUID[]{owner.m_20148_()}));
                q.addLoad(new ItemStack(Items.f_42616_, 7));
                long gen = q.cart.gen;
                int trains = RaidTestKit.trains(h).size();
                // The refuse listener is removed again in finally, because later steps in this
                // test need carts to be able to join.
                Consumer<EntityJoinLevelEvent> refuse = RaidTestKit.turnAway(e -> e instanceof RaidCart);
                try {
                    h.m_277053_(RaidBodies.cartOut(level, m, q,
                            RaidTestKit.trainSpot(h, 11, 2, 9, RaidTestKit.WEST)),
                            "A train turned away came out");
                } finally {
                    RaidTestKit.welcome(refuse);
                }
                // Another mod throwing at the joining counts the same.
                Consumer<EntityJoinLevelEvent> bug = e -> {
                    if (e.getEntity() instanceof CartDriver) {
                        throw new IllegalStateException("another mod's bug (a test)");
                    }
                };
                // receiveCanceled is false here; the throw is not caught by the bus, so it comes
                // out of cartOut as a RuntimeException.
                MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, EntityJoinLevelEvent.class, bug);
                boolean thrown = false;
                try {
                    RaidBodies.cartOut(level, m, q, RaidTestKit.trainSpot(h, 11, 2, 12, RaidTestKit.WEST));
                } catch (RuntimeException e) {
                    thrown = true;
                } finally {
                    MinecraftForge.EVENT_BUS.unregister(bug);
                }
                // A failed cartOut must leave no trace: still PAPER, no saved nbt, the gen
                // unchanged, all 7 emeralds still in the load, no extra train, and nothing
                // dropped.
                h.m_246336_(thrown
                                && q.cart.state == Raid.CartState.PAPER
                                && q.cart.nbt == null
                                && q.cart.gen == gen
                                && RaidTestKit.inLoad(q, Items.f_42616_) == 7
                                && RaidTestKit.trains(h).size() == trains
                                && RaidTestKit.lyingAround(h, Items.f_42616_) == 0,
                        "A train that did not come out left something: " + q.cart.state
                                + ", gen " + q.cart.gen + " (was " + gen + "), emeralds "
                                + RaidTestKit.inLoad(q, Items.f_42616_) + ", trains "
                                + RaidTestKit.trains(h).size() + " (were " + trains + ")"
                                + ", thrown " + thrown);
                RaidDirector.home(level, m);
                // Checked again 2 ticks after the second nest goes home, so that its cleanup did
                // not remove the treasure cart from the first nest.
                h.m_177306_(2L, () -> {
                    h.m_246336_(found.m_6084_() && treasure.m_6084_()
                                    && RaidTestKit.inCart(treasure, Items.f_42415_) == 1,
                            "The treasure cart went");
                    h.m_177412_();
                });
            });
        });
    }

    // Unloads a train as its chunk would: leave events for the whole tree, then the removal.
    private static void unload(ServerLevel level, CartHorse horse) {
        // The tree is copied to a list first, because removal detaches passengers and would change
        // the stream while it is being walked.
        List<Entity> tree = horse.m_20199_().toList();
        // All leave events are posted before any removal, as a chunk unload does, so the listeners
        // still see the whole train intact.
        for (Entity e : tree) {
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, level));
        }
        for (Entity e : tree) {
            e.m_142467_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        }
    }

    // Removes every cart, horse and driver in the chunk's whole column.
    private static void clearTrains(ServerLevel level, ChunkPos chunk) {
        // The box spans the chunk's full 16 by 16 area and the whole build height; the maximum
        // corners get +1 because the chunk's max block coordinate is inclusive.
        AABB column = new AABB(chunk.m_45604_(), level.m_141937_(), chunk.m_45605_(),
                chunk.m_45608_() + 1, level.m_151558_(), chunk.m_45609_() + 1);
        for (Entity e : level.m_6443_(Entity.class, column,
                e -> e instanceof RaidCart || e instanceof CartHorse || e instanceof CartDriver)) {
            if (e instanceof RaidCart cart) {
                // The cart is marked as leaving before it is discarded, so its removal is not
                // handled as a train that was lost or stranded.
                cart.markLeaving();
            }
            e.m_146870_();
        }
    }

    /** A train unloaded with its chunk strands its raid and, found again, is the
     *  players' treasure cart; so is the train of a nest abandoned meanwhile. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_stranded", m_177042_ = 800)
    public static void aStrandedTrainIsLeftToThePlayers(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        // With no live nest bodies or raiders, only the train's own entities load or unload with
        // the chunk.
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        // A small out-of-sight distance keeps the owner, who stands outside the chunk, from
        // counting as watching the train there.
        SZConfig.testOutOfSight = 64;
        ZenroVelTests.whenLoaded(h, () -> {
            var level = h.m_177100_();
            // A chunk south of the arena, with a floor high in the sky for the train.
            int south = Math.max(h.m_177449_(BlockPos.f_121853_).m_123343_(), h.m_177449_(new BlockPos(15, 0, 15)).m_123343_());
            ChunkPos chunk = new ChunkPos(
                    SectionPos.m_123171_(h.m_177449_(new BlockPos(8, 0, 8)).m_123341_()),
                    SectionPos.m_123171_(south) + 1);
            // The floor sits 16 blocks below the build limit, high in the sky, so nothing on the
            // ground gets in the train's way.
            int y = level.m_151558_() - 16;
            // Entities from an earlier run would stay in this same chunk, since it is always at
            // the same offset from the arena.
            clearTrains(level, chunk); // whatever a previous test left behind
            for (int x = 1; x <= 14; x++) {
                for (int z = 1; z <= 14; z++) {
                    level.m_7731_(new BlockPos(chunk.m_45604_() + x, y, chunk.m_45605_() + z),
                            Blocks.f_50069_.m_49966_(), 2);
                }
            }
            // The spot is placed in the middle of the floor, at 8.5 and 5.5 within the chunk, so
            // the train faces north and stays on the 1 to 14 floor.
            Vec3 at = new Vec3(chunk.m_45604_() + 8.5, y + 1, chunk.m_45605_() + 5.5);
            RaidSpots.TrainSpot spot = RaidTestKit.trainSpotAt(at, RaidTestKit.NORTH);
            Nest n = bodiesNest(h);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 8, 13);
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 8, 13, new UUID[]{owner.m_20148_()});
            Raid r = RaidTestKit.inCamp(h, n, t);
            skyCamp(h, n, r, at);
            // A second nest, for the train of an abandoned nest.
            Nest m = bodiesNestAt(h, -150, 0);
            Raid[] q = new Raid[1];
            CartHorse[] horse = new CartHorse[2];
            RaidCart[] cart = new RaidCart[2];
            long[] since = new long[1];

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(
                            level.m_143340_(BlockPos.m_274446_(at)) && level.m_143319_(chunk.m_45588_()),
                            "(the chunk in the sky does not tick entities yet)"))
                    .m_177562_(() -> {
                        // The owner stands outside the train's chunk.
                        h.m_246336_(owner.m_146902_().f_45579_ != chunk.f_45579_,
                                "The owner stands in the train's chunk");
                        // cartOut expects the raid's cart at least on paper, so a raid with no
                        // cart yet is promoted to PAPER first.
                        if (r.cart.state == Raid.CartState.NONE) {
                            r.cart.state = Raid.CartState.PAPER;
                        }
                        h.m_246336_(RaidBodies.cartOut(level, n, r, spot),
                                "The train did not come out in the sky: " + r.cart.state);
                        horse[0] = RaidBodies.train(level, r);
                        cart[0] = horse[0].cart();
                        RaidTestKit.load(cart[0], new ItemStack(Items.f_42415_));
                        // Hide and then show in the same tick lets the chunk drop the entity
                        // without any removal reason; this path is checked separately from a real
                        // unload.
                        RaidTestKit.hideChunk(level, chunk);
                        RaidTestKit.showChunk(level, chunk);
                        // Its chunk let go of it, with no removal reason: the raid's train is stranded.
                        h.m_246336_(
                                r.cart.state == Raid.CartState.STRANDED
                                        && horse[0].m_20148_().equals(r.cart.horse),
                                "Its chunk let go of it (no removal reason): " + r.cart.state);
                        // Tracked again, a raid step makes it the raid's train again.
                        RaidTestKit.step(h, n, level.m_46467_());
                        h.m_246336_(r.cart.state == Raid.CartState.OUT
                                        && RaidBodies.train(level, r) == horse[0],
                                "Tracked again, the train is not its raid's again: " + r.cart.state);
                        RaidTestKit.hideChunk(level, chunk);
                        // The tick of this hide becomes the since that is expected once the real
                        // unload is seen.
                        since[0] = level.m_46467_();
                    })
                    .m_177552_(() -> h.m_246336_(
                            horse[0].m_213877_() && cart[0].m_213877_(),
                            "(the train is not unloaded yet)"))
                    .m_177562_(() -> {
                        h.m_246336_(horse[0].m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK
                                        && level.m_8791_(horse[0].m_20148_()) == null,
                                "Not unloaded with its chunk: " + horse[0].m_146911_());
                        // A raid step leaves the unloaded train stranded.
                        RaidTestKit.step(h, n, level.m_46467_());
                        h.m_246336_(
                                r.cart.state == Raid.CartState.STRANDED && r.cart.since == since[0]
                                        && horse[0].m_20148_().equals(r.cart.horse),
                                "Unloaded with its chunk, a raid step made the train "
                                        + r.cart.state + " (since " + r.cart.since + ", was " + since[0] + ")");
                        RaidDirector.home(level, n);
                        var w = bank.wagon;
                        // lostDay is the in-game day count, game time divided by 24000.
                        h.m_246336_(w != null && !w.has && w.lostDay == level.m_46468_() / 24000
                                        && w.stranded.size() == 1
                                        // No cart lesson yet.
                                        && !Lesson.CART.in(t.lessons),
                                "The raid ended without its stranded train: the wagon "
                                        + (w != null ? w.has + ", stranded " + w.stranded.size() : null)
                                        + ", lessons " + t.lessons);
                        RaidTestKit.showChunk(level, chunk);
                    })
                    .m_177552_(() -> h.m_246336_(
                            level.m_8791_(cart[0].m_20148_()) instanceof RaidCart,
                            "(the chunk's train is not back yet)"))
                    .m_177546_(3, () -> {
                        // Found again, it is the players' treasure cart, and the nest forgets it.
                        RaidCart found = (RaidCart) level.m_8791_(cart[0].m_20148_());
                        h.m_246336_(found != null && found.m_6084_()
                                        && found.isAbandoned() && !found.isStale()
                                        && RaidTestKit.inCart(found, Items.f_42415_) == 1
                                        && bank.wagon.stranded.isEmpty(),
                                "The stranded train is not the player's treasure cart: "
                                        + (found == null ? null
                                        : "abandoned " + found.isAbandoned() + ", stale " + found.isStale()
                                        + ", diamonds " + RaidTestKit.inCart(found, Items.f_42415_)));
                        // The first treasure cart is cleared so that the second train can come out
                        // at the same spot.
                        clearTrains(level, chunk);
                        // The second nest's train, unloaded with the chunk the same way.
                        q[0] = RaidTestKit.inCamp(h, m, RaidTestKit.target(h, m, 8, 13, new UUID[]{owner.m_20148_()}));
                        skyCamp(h, m, q[0], at);
                        if (q[0].cart.state == Raid.CartState.NONE) {
                            q[0].cart.state = Raid.CartState.PAPER;
                        }
                        h.m_246336_(RaidBodies.cartOut(level, m, q[0], spot),
                                "The second train did not come out: " + q[0].cart.state);
                        horse[1] = RaidBodies.train(level, q[0]);
                        cart[1] = horse[1].cart();
                        RaidTestKit.load(cart[1], new ItemStack(Items.f_42616_, 3));
                        RaidTestKit.hideChunk(level, chunk);
                    })
                    .m_177552_(() -> h.m_246336_(
                            horse[1].m_213877_(), "(the second train is not unloaded yet)"))
                    .m_177562_(() -> {
                        // The nest is abandoned while its train is unloaded, and still remembers it.
                        NestManager.abandon(level, m, AbandonCause.HEART_BROKEN, null);
                        var w = NestManager.bank(level, m).wagon;
                        h.m_246336_(w != null && w.stranded.size() == 1,
                                "The dead nest does not remember its train out with its chunk: "
                                        + (w != null ? w.stranded.size() : null));
                        RaidTestKit.showChunk(level, chunk);
                    })
                    .m_177552_(() -> h.m_246336_(
                            level.m_8791_(cart[1].m_20148_()) instanceof RaidCart,
                            "(the second train is not back yet)"))
                    .m_177546_(3, () -> {
                        RaidCart found = (RaidCart) level.m_8791_(cart[1].m_20148_());
                        h.m_246336_(found != null && found.m_6084_()
                                        && found.isAbandoned()
                                        && RaidTestKit.inCart(found, Items.f_42616_) == 3,
                                "The abandoned nest's train out with its chunk is not a treasure cart: "
                                        + (found == null ? null
                                        : "abandoned " + found.isAbandoned() + ", stale " + found.isStale()
                                        + ", emeralds " + RaidTestKit.inCart(found, Items.f_42616_)));
                        // Trains and the floor are removed so that the next test in the same chunk
                        // starts clean.
                        clearTrains(level, chunk);
                        // Take the floor in the sky away again.
                        for (int x = 1; x <= 14; x++) {
                            for (int z = 1; z <= 14; z++) {
                                level.m_7731_(new BlockPos(chunk.m_45604_() + x, y, chunk.m_45605_() + z),
                                        Blocks.f_50016_.m_49966_(), 2);
                            }
                        }
                    })
                    .m_177543_();
        });
    }

    // Sets the raid's camp at the given spot, held there and synced with its nest.
    private static void skyCamp(GameTestHelper h, Nest n, Raid r, Vec3 at) {
        // The camp is put at the train spot so the train can come out in the sky chunk, and campAt
        // marks it as set this tick.
        r.camp = BlockPos.m_274446_(at);
        r.campSet = true;
        r.campAt = h.m_177100_().m_46467_();
        RaidTestKit.holdCamp(r);
        RaidTestKit.sync(n, r);
    }
}
