package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CartDriver;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;
import com.zenrovel.nest.raid.Wagon;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    // ---- the cart, the paper and back ----

    /** A loaded train goes to paper when its owner moves away, with its load back in the Load, and comes out again, one generation on, when the owner returns. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_paper", m_177042_ = 600)
    public static void trainToPaperAndBack(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            Item[] load = {Items.f_41905_, Items.f_42329_, Items.f_42594_, Items.f_42647_, Items.f_41830_,
                    Items.f_41832_, Items.f_41904_, Items.f_42460_, Items.f_42461_, Items.f_42413_, Items.f_42416_,
                    Items.f_42417_, Items.f_42451_, Items.f_42534_, Items.f_42616_, Items.f_42415_, Items.f_42398_,
                    Items.f_42401_, Items.f_42402_, Items.f_42454_, Items.f_42516_, Items.f_42517_, Items.f_42500_,
                    Items.f_42412_, Items.f_42484_, Items.f_42405_, Items.f_42406_, Items.f_42410_, Items.f_42619_,
                    Items.f_42620_};
            // Thirty item kinds at 2 each make 30 stacks. A cart holds 27 of them, so 27 ride out
            // and 3 stay in the Load. On paper all 30 must be back in the Load.
            for (Item item : load) r.addLoad(new ItemStack(item, 2));
            BlockPos home = owner.m_20183_();
            final long[] gen = {0L};
            // Filled in the first step so the later steps can check that the horse, cart and
            // driver ids are all gone from the world once the train is on paper.
            final UUID[] ids = new UUID[3];   // horse, cart, driver
            h.m_177425_().m_177552_(() -> h.m_246336_(RaidBodies.train(level, r) != null, "(the train is not out yet)"))
                    .m_177562_(() -> {
                CartHorse horse = RaidBodies.train(level, r);
                RaidCart cart = horse.cart();
                h.m_246336_(cart.used() == 27 && r.load.size() == load.length - 27 && cart.driver() != null,
                        "Out: " + cart.used() + " slots in the cart, " + r.load.size() + " stacks left in the Load");
                // The generation is recorded before the train goes to paper, so the return can be
                // checked to be exactly one generation on (gen + 1) and not a stale copy.
                gen[0] = r.cart.gen;
                ids[0] = horse.m_20148_();
                ids[1] = cart.m_20148_();
                ids[2] = cart.driver().m_20148_();
                // Thirty blocks south of home puts the owner out of range, and that is what sends
                // the train to paper. The 0.5 offsets centre the owner on the block.
                owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 30.5);   // the owner away: the train goes to paper
            }).m_177552_(() -> h.m_246336_(r.cart.state == Raid.CartState.PAPER,
                    "(the train is not on paper yet: " + r.cart.state + ")")).m_177562_(() -> {
                for (UUID id : ids) h.m_246336_(level.m_8791_(id) == null, "A part of the train is still in the world");
                h.m_246336_(r.load.size() == load.length, "Its load is not back in the Load: " + r.load.size() + " stacks");
                // The saved tree is the horse, with the cart as its first passenger. The cart's
                // "Items" list must be empty because its load was moved back into the Load instead
                // of being saved with the body.
                ListTag items = r.cart.nbt.m_128437_("Passengers", 10)
                        .m_128728_(0).m_128437_("Items", 10);
                h.m_246336_(r.cart.nbt.m_128461_("id").equals("zenrovel:cart_horse") && items.isEmpty(),
                        "The paper train holds items: " + items.size());
                // Diamonds are one of the load items, so a loose diamond means the load was
                // dropped instead of being returned to the Load.
                h.m_246336_(RaidTestKit.lyingAround(h, Items.f_42415_) == 0, "Something dropped");
                owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
            }).m_177552_(() -> h.m_246336_(RaidBodies.train(level, r) != null, "(the train is not out again)"))
                    .m_177562_(() -> {
                RaidCart cart = RaidBodies.train(level, r).cart();
                h.m_246336_(cart.used() == 27 && r.load.size() == load.length - 27,
                        "Out again: " + cart.used() + " in the cart, " + r.load.size() + " in the Load");
                // The driver must be riding the new cart itself. A driver that is merely present
                // but not seated would fail this check.
                h.m_246336_(r.cart.gen == gen[0] + 1L && cart.gen == r.cart.gen && cart.driver() != null && cart.driver().m_20202_() == cart,
                        "Generation " + r.cart.gen + " (was " + gen[0] + "), the cart's " + cart.gen + ", driver " + cart.driver());
            }).m_177543_();
        });
    }

    /** A train whose horse or driver is killed, or that is led away on a lead, is lost to its nest and stays in the world; a new wagon comes 3 nights later. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_capture", m_177042_ = 400)
    public static void aCapturedTrainStays(GameTestHelper h) {
        setup(h);
        collectorScale();
        // A lost wagon is rebuilt after 3 nights.
        SZConfig.testRaidCartRebuildNights = 3;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            ServerPlayer leader = NestTestKit.player(h, 5, 13);
            // The nests are 150 blocks apart on different axes so their raids and trains do not
            // share an area.
            Nest[] nests = {bodiesNestAt(h, 150, 0), bodiesNestAt(h, -150, 0), bodiesNestAt(h, 0, 150)};
            Raid[] raids = new Raid[3];
            NestMemory.TargetMemory[] targets = new NestMemory.TargetMemory[3];
            CartHorse[] trains = new CartHorse[3];
            for (int i = 0; i < 3; i++) {
                targets[i] = RaidTestKit.target(h, nests[i], 2, 2, new UUID[]{owner.m_20148_()});
                raids[i] = RaidTestKit.inCamp(h, nests[i], targets[i]);
                RaidTestKit.campAt(h, nests[i], raids[i], 10, 4 + 4 * i);
                RaidTestKit.holdCamp(raids[i]);
                // Each train is placed 4 blocks further along z (4, 8, 12) so that the three
                // trains do not overlap.
                trains[i] = RaidTestKit.trainOut(h, nests[i], raids[i], 9, 4 + 4 * i, RaidTestKit.WEST);
            }
            RaidCart killedHorse = trains[0].cart();
            RaidCart killedDriver = trains[1].cart();
            RaidCart led = trains[2].cart();
            // The driver is kept before the horse is killed, because after that the cart may no
            // longer point to it. The driver must then be alive and no longer riding.
            CartDriver jumped = killedHorse.driver();
            trains[0].m_6469_(level.m_269111_().m_269075_(owner), 100.0F);
            killedDriver.driver().m_6469_(level.m_269111_().m_269075_(owner), 100.0F);
            h.m_246336_(killedHorse.isAbandoned() && raids[0].cart.state == Raid.CartState.LOST
                    && jumped != null && jumped.m_6084_() && !jumped.m_20159_(),
                    "The horse killed: abandoned " + killedHorse.isAbandoned() + ", "
                            + raids[0].cart.state + ", driver off " + (jumped != null && !jumped.m_20159_()));
            h.m_246336_(killedDriver.isAbandoned() && raids[1].cart.state == Raid.CartState.LOST,
                    "The driver killed: " + raids[1].cart.state);
            // A train on a lead when its raid ends is abandoned with its load, and the raid's cart is lost with a lesson.
            Nest ending = bodiesNestAt(h, 0, -150);
            NestMemory.TargetMemory endingTarget = RaidTestKit.target(h, ending, 2, 2, new UUID[]{owner.m_20148_()});
            Raid endingRaid = RaidTestKit.inCamp(h, ending, endingTarget);
            RaidTestKit.campAt(h, ending, endingRaid, 3, 9);
            RaidTestKit.holdCamp(endingRaid);
            CartHorse onLead = RaidTestKit.trainOut(h, ending, endingRaid, 3, 6, RaidTestKit.NORTH);
            RaidCart held = onLead.cart();
            RaidTestKit.load(held, new ItemStack(Items.f_42415_, 2));
            onLead.m_21463_(leader, true);
            // The raid is ended while the train is still on the lead. The cart must stay in the
            // world with its 2 diamonds and belong to nobody. The wagon must be lost with no
            // stranded entries, and the target must learn the CART lesson.
            RaidDirector.home(level, ending);
            Wagon endingWagon = NestManager.bank(level, ending).wagon;
            h.m_246336_(NestManager.bank(level, ending).raid == null && held.isAbandoned() && !held.isRaids()
                    && onLead.cart() == held && RaidTestKit.inCart(held, Items.f_42415_) == 2
                    && endingRaid.cart.state == Raid.CartState.LOST,
                    "A train on a lead when its raid ended is not the player's: abandoned " + held.isAbandoned()
                            + ", " + endingRaid.cart.state + ", diamonds in it " + RaidTestKit.inCart(held, Items.f_42415_));
            h.m_246336_(endingWagon != null && endingWagon.stranded.isEmpty() && !endingWagon.has
                    && Lesson.CART.in(endingTarget.lessons),
                    "A train on a lead when its raid ended: stranded " + (endingWagon != null ? endingWagon.stranded.size() : -1)
                            + ", the wagon " + (endingWagon != null && endingWagon.has) + ", lessons " + endingTarget.lessons);
            trains[2].m_21463_(leader, true);
            // The train on the lead is still the raid's after 50 ticks, then it is captured.
            h.m_177425_().m_177544_(50)
                    .m_177562_(() -> h.m_246336_(led.isRaids() && raids[2].cart.state == Raid.CartState.OUT
                    && trains[2].m_21523_(), "Captured too soon, or the lead broke: " + raids[2].cart.state))
                    .m_177552_(() -> h.m_246336_(led.isAbandoned(), "(not captured yet)")).m_177562_(() -> {
                h.m_246336_(raids[2].cart.state == Raid.CartState.LOST && led.driver() == null && trains[2].cart() == led,
                        "Led away: " + raids[2].cart.state + ", the driver " + led.driver()
                                + ", the cart on the horse " + (trains[2].cart() == led));
                // Both players move 40 blocks away so that, when the nests are stepped, a train
                // that is still tied to a raid would go to paper. The check that follows requires
                // the captured carts to stay alive.
                owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() + 40.0);
                leader.m_6027_(leader.m_20185_(), leader.m_20186_(), leader.m_20189_() + 40.0);
                for (int i = 0; i < 3; i++) RaidTestKit.step(h, nests[i], level.m_46467_());
                h.m_246336_(killedHorse.m_6084_() && killedDriver.m_6084_() && led.m_6084_(),
                        "A captured cart went to paper");
                // The day number is the game time divided by 24000. Each lost wagon must record
                // this same day.
                long day = level.m_46468_() / 24000L;
                // Each nest's wagon is lost on the day of the capture.
                for (int i = 0; i < 3; i++) {
                    RaidDirector.home(level, nests[i]);
                    Wagon w = NestManager.bank(level, nests[i]).wagon;
                    h.m_246336_(w != null && !w.has && w.nbt == null && w.lostDay == day && Lesson.CART.in(targets[i].lessons),
                            "Nest " + i + "'s wagon is not lost: " + (w != null ? w.has + " day " + w.lostDay : null) + ", lessons " + targets[i].lessons);
                }
                owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() - 40.0);
                // The next raid right away gets no cart.
                Raid next = RaidTestKit.paperRaid(h, nests[0], targets[0]);
                h.m_246336_(next.cart.state == Raid.CartState.NONE,
                        "A cart the night after it was lost: " + next.cart.state);
                RaidDirector.home(level, nests[0]);
                // Three nights on, a raid gets a new wagon.
                level.m_8615_(level.m_46468_() + 72000L);
                try {
                    Raid later = RaidTestKit.paperRaid(h, nests[0], targets[0]);
                    // A rebuilt wagon starts on paper with no saved body, so a fresh train is
                    // built for it.
                    h.m_246336_(later.cart.state == Raid.CartState.PAPER && later.cart.nbt == null,
                            "No new wagon 3 nights later: " + later.cart.state);
                    RaidDirector.home(level, nests[0]);
                } finally {
                    level.m_8615_(level.m_46468_() - 72000L);
                }
            }).m_177543_();
        });
    }

    /** A cold raid nest at an offset, with two sleeping foragers. */
    private static Nest bodiesNestAt(GameTestHelper h, int dx, int dz) {
        Nest n = RaidTestKit.raidNest(h, dx, dz, NestTemp.COLD);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        return n;
    }

    /**
     * Home again: the cart is emptied into the treasury one stack every 10 ticks with a chest sound for each,
     * what does not fit goes into the stable, and once no player is near the train goes into the stable too.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_unload", m_177042_ = 600)
    public static void cartUnloadsIntoTheTreasury(GameTestHelper h) {
        setup(h);
        paper();
        SZConfig.testRaidOwnersHome = true;
        Nest mini = NestTestKit.hotMini(h, 3);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A paper train coming home to a cold nest.
            Nest cold = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank coldBank = NestManager.bank(level, cold);
            Raid p = RaidTestKit.paperRaid(h, cold, RaidTestKit.target(h, cold,
                    h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 200),
                    new UUID[]{RaidTestKit.absent(h, h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 200))}));
            CompoundTag train = new CompoundTag();
            RaidTestKit.trainTree(h, 7, 7, RaidTestKit.WEST, cold.id, p.id, 1L)
                    .m_20086_(train);
            long now = level.m_46467_();
            p.stage = RaidStage.RETURN;
            p.cart.state = Raid.CartState.PAPER;
            p.cart.nbt = train;
            // The return is backdated by 10000 ticks so that a single step finds the paper train
            // already home.
            p.back = now - 10000L;
            p.backFrom = p.camp;
            RaidTestKit.sync(cold, p);
            p.addLoad(new ItemStack(Items.f_42415_));
            // One diamond plus 70 full stacks is more than the cart holds. The step must put part
            // of it into the inbox, made available immediately, and the rest into the stable's
            // wagon load.
            for (int i = 0; i < 70; i++) p.addLoad(new ItemStack(Items.f_42594_, 64));
            RaidTestKit.step(h, cold, now);
            h.m_246336_(coldBank.raid == null && !coldBank.inbox.isEmpty()
                    && coldBank.inbox.stream().allMatch(e -> e.availableAt() == now)
                    && coldBank.wagon != null && !coldBank.wagon.load.isEmpty()
                    && coldBank.wagon.has && coldBank.wagon.nbt != null,
                    "Home on paper: the raid " + coldBank.raid + ", inbox " + coldBank.inbox.size()
                            + ", stable " + (coldBank.wagon != null ? coldBank.wagon.load.size() : -1));
            NestBank bank = NestManager.bank(level, mini);
            NestLayout layout = NestManager.layout(mini);
            // The mini nest is given zombies so that it has bodies to carry out the unloading.
            mini.virtual.put("minecraft:zombie#normal", 4);   // the nest's bodies
            ServerPlayer watcher = NestTestKit.player(h, 2, 13);
            Raid r = RaidTestKit.paperRaid(h, mini, RaidTestKit.target(h, mini,
                    h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 200),
                    new UUID[]{RaidTestKit.absent(h, h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 200))}));
            r.stage = RaidStage.RETURN;
            r.from = h.m_177449_(new BlockPos(2, 2, 8));
            r.back = level.m_46467_();
            r.backFrom = r.from;
            RaidTestKit.sync(mini, r);
            CartHorse horse = RaidTestKit.trainOut(h, mini, r, 2, 8, RaidTestKit.SOUTH);
            RaidCart cart = horse.cart();
            ItemStack[] sent = {new ItemStack(Items.f_42415_), new ItemStack(Items.f_42416_, 20),
                    new ItemStack(Items.f_42417_, 10), new ItemStack(Items.f_42616_, 5),
                    new ItemStack(Items.f_42594_, 64), new ItemStack(Items.f_42406_, 16)};
            RaidTestKit.load(cart, sent);
            // The inbox filled to 62 stacks and only 2 free slots left in the treasury's chests.
            while (bank.inbox.size() < 62) Treasury.intoInbox(level, mini, new ItemStack(Items.f_41905_, 64), 0L);
            int free = 2;
            for (BlockPos chest : NestTestKit.allChests(layout)) {
                if (level.m_7702_(chest) instanceof ChestBlockEntity c)
                    for (int i = 0; i < c.m_6643_(); i++)
                        if (free > 0) free--;
                        else c.m_6836_(i, new ItemStack(Items.f_41905_, 64));
            }
            // Watched every tick: the moment each stack left the cart, and each chest sound at the cart.
            List<Long> unloadedAt = new ArrayList<>();
            // The cart's slot count is tracked tick by tick. Each drop in the count is logged as
            // one stack leaving at that tick, so several slots emptied at once would show up as
            // repeated times and break the 10-tick spacing check.
            final int[] used = {cart.used()};
            List<Long> sounds = new ArrayList<>();
            Consumer<PlayLevelSoundEvent.AtPosition> listener = e -> {
                // Only chest sounds within 1 block of the cart are counted, since the squared
                // distance must be under 1.0. Chest sounds elsewhere in the nest are ignored.
                if (e.getSound() != null && e.getSound().m_203334_() == SoundEvents.f_11747_
                        && e.getPosition().m_82557_(cart.m_20182_()) < 1.0) sounds.add(level.m_46467_());
            };
            // The listener is registered at the lowest priority and does not receive cancelled
            // events. It is removed once unloading ends, so it does not keep counting into later
            // tests.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, PlayLevelSoundEvent.AtPosition.class, listener);
            h.m_177423_(() -> {
                if (cart.m_6084_() && cart.used() < used[0]) {
                    for (int i = cart.used(); i < used[0]; i++) unloadedAt.add(level.m_46467_());
                    used[0] = cart.used();
                }
            });
            RaidView view = RaidDirector.view(mini.id, r.id);
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(view != null && view.unloaded,
                    "(not unloaded yet: " + cart.used() + " slots left)")).m_177562_(() -> {
                MinecraftForge.EVENT_BUS.unregister(listener);
                h.m_246336_(unloadedAt.size() == sent.length && cart.m_7983_(),
                        "Unloaded " + unloadedAt.size() + " of " + sent.length);
                // Neighbouring unload times must differ by exactly 10 ticks. For example, times of
                // 100, 110 and 120 pass, but 100, 110 and 125 fail.
                for (int i = 1; i < unloadedAt.size(); i++)
                    h.m_246336_(unloadedAt.get(i) - unloadedAt.get(i - 1) == 10L,
                            "Not one stack every 10 ticks: " + unloadedAt);
                h.m_246336_(sounds.size() == sent.length, "Chest sounds: " + sounds.size());
                for (ItemStack s : sent) {
                    // Each kind must be found in full across the treasury, inbox and stable, so no
                    // part of a stack is lost, whichever of them it ended up in.
                    int found = somewhere(level, mini, layout, s.m_41720_());
                    h.m_246336_(found == s.m_41613_(),
                            s.m_41720_() + ": " + s.m_41613_() + " sent, " + found + " arrived");
                }
                // The raid must still be open here, because the watcher is within 32 blocks and
                // the train is not allowed into the stable while a player is near.
                h.m_246336_(bank.wagon != null && !bank.wagon.load.isEmpty() && bank.raid != null,
                        "Nothing went into the stable, or the raid ended with a player within 32");
                // The watcher leaves, so the train can go into the stable.
                watcher.m_6027_(watcher.m_20185_(), watcher.m_20186_(), watcher.m_20189_() + 40.0);
            }).m_177552_(() -> h.m_246336_(bank.raid == null, "(the train is not in the stable yet)"))
                    .m_177562_(() -> h.m_246336_(!horse.m_6084_() && bank.wagon.has && bank.wagon.nbt != null,
                    "The train is not in the stable")).m_177543_();
        });
    }
}
