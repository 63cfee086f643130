package com.zenrovel.test;

import com.zenrovel.entity.CartDriver;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.Loot;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidLoot;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.registry.ModEntities;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_drops", m_177042_ = 300)
    public static void cartDropRules(GameTestHelper h) {
        setup(h);
        collectorScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);

            ItemStack diamond = new ItemStack(Items.f_42415_);
            ItemStack iron    = new ItemStack(Items.f_42416_, 5);

            // Broken by a player, with doEntityDrops on: the cart's own drops appear.
            RaidCart a = RaidTestKit.looseTrain(h, 10, 4, RaidTestKit.WEST).cart();
            RaidTestKit.load(a, diamond, iron);
            CartDriver driver = a.driver();
            a.m_6469_(level.m_269111_().m_269075_(owner), 40F);
            // A player break yields the load (one diamond, five iron) plus the cart's own drops:
            // three planks, two sticks and one wool.
            h.m_246336_(!a.m_6084_()
                    && RaidTestKit.lyingAround(h, Items.f_42415_) == 1
                    && RaidTestKit.lyingAround(h, Items.f_42416_) == 5
                    && RaidTestKit.lyingAround(h, Items.f_42647_) == 3
                    && RaidTestKit.lyingAround(h, Items.f_42398_) == 2
                    && RaidTestKit.lyingAround(h, Items.f_41870_) == 1,
                    "Broken by a player: diamond " + RaidTestKit.lyingAround(h, Items.f_42415_)
                            + ", iron "  + RaidTestKit.lyingAround(h, Items.f_42416_)
                            + ", planks " + RaidTestKit.lyingAround(h, Items.f_42647_)
                            + ", sticks " + RaidTestKit.lyingAround(h, Items.f_42398_)
                            + ", wool "   + RaidTestKit.lyingAround(h, Items.f_41870_));
            // The driver must survive the break and be off the cart, not removed with it.
            h.m_246336_(driver != null && driver.m_6084_() && !driver.m_20159_(),
                    "The driver did not jump off the broken cart");

            RaidTestKit.clearItems(h);

            // doEntityDrops off: the load still comes out, the cart's own drops do not.
            GameRules.BooleanValue entityDrops =
                    level.m_46469_().m_46170_(GameRules.f_46137_);
            boolean was = entityDrops.m_46223_();
            // The rule is switched off for this case only and restored in finally, so a failing
            // check cannot leave entity drops off for other tests on the server.
            entityDrops.m_46246_(false, level.m_7654_());
            try {
                RaidCart b = RaidTestKit.looseTrain(h, 10, 8, RaidTestKit.WEST).cart();
                RaidTestKit.load(b, diamond, iron);
                b.m_6469_(level.m_269111_().m_269075_(owner), 40F);
                // With entity drops off, the load still drops in full while the planks and wool
                // from the cart itself do not.
                h.m_246336_(!b.m_6084_()
                        && RaidTestKit.lyingAround(h, Items.f_42415_) == 1
                        && RaidTestKit.lyingAround(h, Items.f_42416_) == 5   // the loot is not the cart's drop table
                        && RaidTestKit.lyingAround(h, Items.f_42647_) == 0
                        && RaidTestKit.lyingAround(h, Items.f_41870_) == 0,
                        "doEntityDrops off: diamond " + RaidTestKit.lyingAround(h, Items.f_42415_)
                                + ", planks " + RaidTestKit.lyingAround(h, Items.f_42647_));
            } finally {
                entityDrops.m_46246_(was, level.m_7654_());
            }

            RaidTestKit.clearItems(h);

            // Killed: the load still comes out, the cart's own drops do not.
            CartHorse c = RaidTestKit.looseTrain(h, 10, 12, RaidTestKit.WEST);
            RaidTestKit.load(c.cart(), diamond, iron);
            // A kill, unlike a player break, drops the load but none of the cart's own items.
            c.cart().m_6074_();
            h.m_246336_(RaidTestKit.lyingAround(h, Items.f_42415_) == 1
                    && RaidTestKit.lyingAround(h, Items.f_42416_) == 5
                    && RaidTestKit.lyingAround(h, Items.f_42647_) == 0,
                    "/kill: diamond " + RaidTestKit.lyingAround(h, Items.f_42415_));

            RaidTestKit.clearItems(h);

            // Discarded, it drops nothing.
            CartHorse d = RaidTestKit.looseTrain(h, 10, 6, RaidTestKit.WEST);
            RaidTestKit.load(d.cart(), diamond, iron);
            // A discard removes the cart without any drops, load included.
            d.cart().m_146870_();
            h.m_246336_(RaidTestKit.lyingAround(h, Items.f_42415_) == 0
                    && RaidTestKit.lyingAround(h, Items.f_42416_) == 0,
                    "Discarded, it dropped its load");

            // Out of every player's sight, a raid's train goes to paper and its load comes home whole.
            Nest n = bodiesNest(h);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 10, 10);
            RaidTestKit.holdCamp(r);

            CartHorse e = RaidTestKit.trainOut(h, n, r, 10, 10, RaidTestKit.WEST);
            RaidTestKit.load(e.cart(), diamond, iron);
            UUID horseId = e.m_20148_();
            UUID cartId  = e.cart().m_20148_();

            // The owner moves forty blocks away: nobody sees the train any more.
            owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() + 40.0);
            RaidTestKit.step(h, n, level.m_46467_());

            // On paper both entities are gone from the level, so lookups by their UUIDs return
            // null.
            h.m_246336_(r.cart.state == Raid.CartState.PAPER
                            && level.m_8791_(horseId) == null && level.m_8791_(cartId) == null,
                    "Unseen, the train is not on paper: " + r.cart.state);
            // The load must be held once in the raid's Load, not also lying around as dropped
            // items.
            h.m_246336_(RaidTestKit.inLoad(r, Items.f_42415_)     == 1
                    && RaidTestKit.inLoad(r, Items.f_42416_)   == 5
                    && RaidTestKit.lyingAround(h, Items.f_42415_) == 0
                    && RaidTestKit.lyingAround(h, Items.f_42416_) == 0,
                    "To paper, the load is not in the Load once: " + r.load);

            RaidDirector.home(level, n);
            NestBank bank = NestManager.bank(level, n);
            int inbox = bank.inbox.stream().filter(x -> x.item().m_150930_(Items.f_42415_))
                    .mapToInt(x -> x.item().m_41613_()).sum();
            // After going home the raid is cleared, the diamond is in the inbox once, and the
            // wagon is stored with saved data.
            h.m_246336_(bank.raid == null
                            && inbox == 1
                            && RaidTestKit.lyingAround(h, Items.f_42415_) == 0
                            && bank.wagon != null && bank.wagon.has && bank.wagon.nbt != null,
                    "Into the stable: the diamond in the inbox " + inbox
                            + ", the wagon " + (bank.wagon != null ? bank.wagon.has : null));

            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_hurt", m_177042_ = 100)
    public static void cartOnlyPlayersHurtIt(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = NestTestKit.player(h, 2, 2);
            DamageSources sources = level.m_269111_();

            CartHorse a = RaidTestKit.looseTrain(h, 10, 4, RaidTestKit.WEST);
            RaidCart cart = a.cart();

            // Nothing but a player hurts it: plain sources, a mob's blow and a mob's blast all miss.
            Mob brute  = h.m_177321_(ModEntities.BRUTE.get(), 13, 2, 13);
            Mob sapper = h.m_177321_(ModEntities.SAPPER.get(), 13, 2, 9);
            // Each of these calls must return false; one true from any source other than a player
            // fails the test.
            h.m_277053_(cart.m_6469_(sources.m_269387_(), 5F)
                    || cart.m_6469_(sources.m_269233_(), 5F)
                    || cart.m_6469_(sources.m_269549_(), 5F)
                    || cart.m_6469_(sources.m_269325_(), 5F)
                    || cart.m_6469_(sources.m_268989_(), 5F)
                    || cart.m_6469_(sources.m_269333_(brute), 20F)
                    || cart.m_6469_(sources.m_269036_(sapper, sapper), 20F), // explosion credited to a mob
                    "The cart took damage from something that is no player");
            h.m_246336_(cart.m_6084_() && cart.getDamage() == 0F,
                    "Its damage: " + cart.getDamage());

            // A player hurts it: three iron-axe blows leave it standing, the fourth breaks it.
            for (int i = 1; i <= 3; i++) {
                // Three blows of 9 must each register and leave the cart standing, so the break
                // point lies above 27 damage.
                h.m_246336_(cart.m_6469_(sources.m_269075_(player), 9F) && cart.m_6084_(),
                        "Broken by blow " + i + " (" + cart.getDamage() + ")");
            }
            cart.m_6469_(sources.m_269075_(player), 9F);
            // The fourth blow of 9, for 36 in all, must break it.
            h.m_277053_(cart.m_6084_(),
                    "Four iron-axe blows did not break it: " + cart.getDamage());

            // A creative player breaks it with a single blow.
            ServerPlayer creative = NestTestKit.watcher(h, 2, 12);
            RaidCart b = RaidTestKit.looseTrain(h, 10, 9, RaidTestKit.WEST).cart();
            // A creative player breaks it with a single blow of 1, whatever its damage.
            b.m_6469_(sources.m_269075_(creative), 1F);
            h.m_277053_(b.m_6084_(), "A creative player's blow did not break it");

            // A blast with no entity behind it does hurt it.
            CartHorse c = RaidTestKit.looseTrain(h, 10, 13, RaidTestKit.WEST);
            // A blast with no entity behind it lands; hurt by 5, the cart's damage reads 10.
            h.m_246336_(c.cart().m_6469_(sources.m_269036_(null, null), 5F)
                    && c.cart().getDamage() == 10F,
                    "A plain blast: " + c.cart().getDamage());

            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_save", m_177042_ = 100)
    public static void cartTrainSavesAsOne(GameTestHelper h) {
        setup(h);
        collectorScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 10, 10);
            RaidTestKit.holdCamp(r);

            CartHorse horse = RaidTestKit.trainOut(h, n, r, 10, 10, RaidTestKit.WEST);
            RaidCart cart = horse.cart();
            RaidTestKit.load(cart, new ItemStack(Items.f_42388_), new ItemStack(Items.f_42416_, 10));
            cart.setDamage(12F);
            UUID cartId   = cart.m_20148_();
            UUID driverId = cart.driver().m_20148_();

            // Saved from the horse: the cart with its driver come along.
            CompoundTag saved = new CompoundTag();
            // Saving from the horse must take the cart and its driver along as passengers.
            h.m_246336_(horse.m_20086_(saved), "The train would not save");

            // Loads the whole train back from the horse's tag alone.
            Entity loaded = EntityType.m_20645_(saved, level, e -> e);
            h.m_246336_(loaded instanceof CartHorse,
                    "The train does not load from its root: " + loaded);
            CartHorse back = (CartHorse) loaded;
            RaidCart again = back.cart();
            h.m_246336_(again != null && again.driver() != null
                            && again.driver().m_20202_() == again,
                    "The cart or its driver is not on the train");
            // The UUIDs must stay the same, or nest and raid links to the train would break.
            h.m_246336_(back.m_20148_().equals(horse.m_20148_())
                            && again.m_20148_().equals(cartId)
                            && again.driver().m_20148_().equals(driverId),
                    "The train's UUIDs changed");
            // The cart's load, damage, nest, raid and generation survive, and it is not marked
            // abandoned.
            h.m_246336_(RaidTestKit.inCart(again, Items.f_42388_)    == 1
                            && RaidTestKit.inCart(again, Items.f_42416_) == 10
                            && again.getDamage()  == 12F
                            && again.nestId == n.id
                            && again.raidId == r.id
                            && again.gen    == r.cart.gen
                            && !again.isAbandoned(),
                    "The cart's own data did not survive: damage " + again.getDamage()
                            + ", nest " + again.nestId + ", raid " + again.raidId + ", gen " + again.gen);

            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_sun", m_177042_ = 500)
    public static void cartDriverSunRule(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        // Pins the clock at noon so the sun check below has full daylight to test against.
        level.m_8615_(6000L); // noon
        level.m_46465_();

        // Sixteen blocks below the top of the world, relative to the test's origin.
        int y = level.m_151558_() - 16 - h.m_177449_(BlockPos.f_121853_).m_123342_();
        ZenroVelTests.whenLoaded(h, () -> {
            // A floor up there with a low rim around it, open to the sky.
            for (int x = 1; x <= 14; x++) {
                for (int z = 4; z <= 10; z++) {
                    h.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
                    if (x == 1 || x == 14 || z == 4 || z == 10) {
                        h.m_177245_(new BlockPos(x, y + 1, z), Blocks.f_50058_);
                        h.m_177245_(new BlockPos(x, y + 2, z), Blocks.f_50058_);
                    }
                }
            }
            CartHorse horse = RaidTestKit.looseTrain(h, 9, y + 1, 7, RaidTestKit.WEST);
            CartDriver driver = horse.cart().driver();
            // Kept from despawning so it is still there for the later checks.
            driver.m_21530_(); // keep it from despawning

            AABB sky = new AABB(
                    h.m_177449_(new BlockPos(0, y - 1, 3)),
                    h.m_177449_(new BlockPos(15, y + 4, 11)));

            h.m_177425_()
                    // On the cart, under its awning, the driver does not burn at noon.
                    .m_177559_(100, () -> h.m_277053_(driver.m_6060_(),
                            "Under the awning at noon, the driver burns"))
                    // Off the cart, in full sun, it burns.
                    .m_177562_(() -> {
                        driver.m_8127_();
                        h.m_277053_(driver.m_20159_(), "The driver is still on the cart");
                    })
                    .m_177552_(() -> h.m_246336_(driver.m_6060_() || !driver.m_6084_(),
                            "(off the cart, it does not burn yet)"))
                    .m_177562_(() -> {
                        // Clean up: remove everything but players, then the floor and its rim.
                        level.m_6443_(Entity.class, sky,
                                e -> !(e instanceof Player))
                                .forEach(Entity::m_146870_);
                        for (int x = 1; x <= 14; x++) for (int z = 4; z <= 10; z++) for (int dy = 0; dy <= 2; dy++) {
                            h.m_177245_(new BlockPos(x, y + dy, z), Blocks.f_50016_);
                        }
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_open", m_177042_ = 400)
    public static void cartOpensAndAHopperDrainsIt(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = NestTestKit.player(h, 6, 13);

            // Right-click opens it as a chest.
            CartHorse open = RaidTestKit.looseTrain(h, 6, 11, RaidTestKit.WEST);
            RaidTestKit.load(open.cart(), new ItemStack(Items.f_42415_, 2));
            // The interaction must succeed and leave the player with a chest menu open.
            h.m_246336_(open.cart().m_6096_(player, InteractionHand.MAIN_HAND).m_19077_()
                            && player.f_36096_ instanceof ChestMenu,
                    "The cart did not open as a chest: " + player.f_36096_);
            ChestMenu menu = (ChestMenu) player.f_36096_;
            // The menu must be backed by this cart's own container and still usable by the player.
            h.m_246336_(menu.m_39261_() == open.cart() && menu.m_6875_(player),
                    "Not the cart's own chest");
            menu.m_7648_(player, 0); // quick-take slot 0
            h.m_246336_(player.m_150109_().m_18947_(Items.f_42415_) == 2
                            && RaidTestKit.inCart(open.cart(), Items.f_42415_) == 0,
                    "The player could not take the diamonds: "
                            + player.m_150109_().m_18947_(Items.f_42415_));
            // Closes the menu so the open container does not carry into the hopper part of the
            // test.
            player.m_6915_();

            // A hopper near the parked cart drains it.
            BlockPos hopper = h.m_177449_(new BlockPos(10, 1, 4));
            // Flag 3 updates the block and notifies clients, so the hopper is created with its
            // block entity.
            level.m_7731_(hopper, Blocks.f_50332_.m_49966_(), 3);
            CartHorse parked = RaidTestKit.looseTrain(h, 7, 4, RaidTestKit.WEST);
            RaidTestKit.load(parked.cart(), new ItemStack(Items.f_42416_, 3),
                    new ItemStack(Items.f_42417_, 2));
            h.m_177361_(() -> {
                BlockEntity blockEntity = level.m_7702_(hopper);
                // A missing hopper block entity reports -1, so a check on it never passes by
                // chance.
                int pulled = blockEntity instanceof HopperBlockEntity hb
                        ? hb.m_18947_(Items.f_42416_) + hb.m_18947_(Items.f_42417_) : -1;
                // Passes only once all five items, three iron and two gold, are in the hopper and
                // the cart is empty.
                h.m_246336_(pulled == 5 && parked.cart().m_7983_(),
                        "(the hopper has " + pulled + " of 5)");
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_handin", m_177042_ = 800)
    public static void carriersHandIntoTheCart(GameTestHelper h) {
        setup(h);
        collectorScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid r = collectingRaid(h, n, owner);

            CartHorse horse = RaidTestKit.trainOut(h, n, r, 10, 12, RaidTestKit.WEST);
            RaidCart cart = horse.cart();
            int taken = r.taken;

            // Two thieves carry loot: the griefer in its hand, the Marauder a block it took.
            GrieferZombie griefer = RaidTestKit.member(h, n, r,
                    h.m_177168_(ModEntities.GRIEFER.get(), 13, 2, 3), RaidRole.THIEF);
            griefer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_));
            MarauderZombie marauder = RaidTestKit.member(h, n, r,
                    h.m_177168_(ModEntities.MARAUDER.get(), 5, 2, 13), RaidRole.THIEF);
            marauder.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));

            // The collector's sack holds three of each of these.
            CollectorZombie collector = collector(h, n, r, 9, 6);
            Item[] sack = {
                    Items.f_42416_, Items.f_42417_, Items.f_42616_, Items.f_42534_,
                    Items.f_42451_, Items.f_42413_, Items.f_151049_,
            };
            // Worth starts from the two thieves' items and adds each sack stack below as it goes
            // in.
            int worth = Loot.value(new ItemStack(Items.f_42415_))
                    + Loot.value(new ItemStack(Items.f_41962_));
            for (Item item : sack) {
                collector.m_35311_().m_19173_(new ItemStack(item, 3));
                worth += Loot.value(new ItemStack(item, 3));
            }
            int sent = worth;

            // Waits until none of the three carriers holds loot, then checks where it went.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(
                            !griefer.carriesLoot() && !marauder.carriesLoot() && !collector.carriesLoot(),
                            "(not all handed in: griefer " + griefer.m_21205_() + ", marauder " + marauder.carried()
                                    + ", collector " + collector.used() + doing(h, collector) + ")"))
                    .m_177562_(() -> {
                        h.m_246336_(RaidTestKit.inCart(cart, Items.f_42415_)      == 1
                                        && RaidTestKit.inCart(cart, Items.f_41962_) == 1,
                                "The thieves' loot is not in the cart");
                        for (Item item : sack) {
                            h.m_246336_(RaidTestKit.inCart(cart, item) == 3,
                                    "Not in the cart: " + item);
                        }

                        // "Taken" grows by the worth of what went into the cart.
                        h.m_246336_(r.taken - taken == sent,
                                "Taken grew by " + (r.taken - taken) + ", not " + sent);

                        // 24 full slots: the cart is full and the raid retreats.
                        for (int i = 0; i < 27 && cart.used() < 24; i++) {
                            if (cart.m_8020_(i).m_41619_()) {
                                cart.m_6836_(i, new ItemStack(Items.f_42594_, 64));
                            }
                        }
                        // The horn sounds once, at the cart.
                        List<Vec3> horns = new ArrayList<>();
                        Consumer<PlayLevelSoundEvent.AtPosition> horn = e -> {
                            if (e.getSound() != null
                                    && e.getSound().m_203334_() == SoundEvents.f_215702_.get(6).m_203334_()) {
                                horns.add(e.getPosition());
                            }
                        };
                        // The listener runs at the lowest priority and skips cancelled events, so
                        // it only records horns that actually play; it is unregistered in finally
                        // so a failed step cannot leave it on the shared bus for later tests.
                        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                                false, PlayLevelSoundEvent.AtPosition.class, horn);
                        try {
                            RaidTestKit.step(h, n, level.m_46467_());
                        } finally {
                            MinecraftForge.EVENT_BUS.unregister(horn);
                        }
                        h.m_246336_(r.stage == RaidStage.RETREAT && r.end == RaidEnd.CART_FULL,
                                "24 of 27 slots: " + r.stage + " " + r.end);
                        // Exactly one horn, within 1.5 blocks of the cart: a second sound or a
                        // horn played at the nest or camp instead fails this.
                        h.m_246336_(horns.size() == 1
                                        && horns.get(0).m_82554_(cart.m_20182_()) < 1.5,
                                "The horn: " + horns + ", the cart at " + cart.m_20182_());
                        // The train leaves the camp.
                        h.m_246336_(RaidDirector.view(n.id, r.id).trainGo,
                                "The train waits at the camp with nobody to wait for");

                        // Every slot full: a late Marauder's block does not fit and stays with it.
                        for (int i = 0; i < 27; i++) {
                            if (cart.m_8020_(i).m_41619_()) {
                                cart.m_6836_(i, new ItemStack(Items.f_42594_, 64));
                            }
                        }
                        MarauderZombie late = RaidTestKit.member(h, n, r,
                                h.m_177168_(ModEntities.MARAUDER.get(), 5, 2, 9), RaidRole.THIEF);
                        late.take(Blocks.f_50087_.m_49966_(), new ItemStack(Items.f_42009_));
                        boolean[] failed = new boolean[1];
                        // intoCart reports through the one-element array whether a hand-in failed;
                        // a return of 0 with failed set and the block still carried means the load
                        // was refused, not dropped.
                        h.m_246336_(RaidLoot.intoCart(late, cart, failed) == 0
                                        && failed[0] && late.carriesLoot()
                                        && RaidTestKit.inCart(cart, Items.f_42009_) == 0,
                                "A Marauder's block went into a full cart, or was lost");
                    })
                    .m_177543_();
        });
    }

}
