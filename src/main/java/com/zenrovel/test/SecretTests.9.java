package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowHollow;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.nest.crow.CrowTree;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class SecretTests {

    /*
     * ---- The crow hollow ----
     */

    /**
     * The hollow is the tree's last cell, at a turned (1, 3, 0): it is not placed while a player
     * watches, becomes a marked empty barrel with its lid facing out, and zombies may not break
     * it. With the switch off the tree grows without it and saves no hollow keys; switched back
     * on, the tree gets its hollow at once.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_hollow_grow", m_177042_ = 200)
    public static void hollowGrowsWithTheTree(GameTestHelper h) {
        setup(h);
        SecretTestKit.hollowOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            CrowFlock.Tree tree = n.crows.tree;
            BlockPos hollow = CrowTree.world(tree.pos, tree.turn, 1, 3, 0);
            h.m_246336_(hollow.equals(CrowHollow.cell(tree)), "The hollow is not at the turned (1, 3, 0): "
                    + CrowHollow.cell(tree) + " / " + hollow);
            // Growing 29 cells must leave the tree incomplete with the hollow cell still air,
            // which proves the hollow is grown last.
            h.m_246336_(CrowTestKit.grow(h, n, 29) == 29 && level.m_8055_(hollow).m_60795_() && !tree.complete,
                    "The hollow was not the last cell: " + level.m_8055_(hollow));

            // The hollow is not placed while a player watches
            ServerPlayer watcher = NestTestKit.player(h, 3, 3);
            java.util.List<ServerPlayer> watchers = NestManager.watchers(level, n);
            // A watcher is required in the list, or a flush returning 0 would prove nothing about
            // hiding from players.
            h.m_246336_(!watchers.isEmpty() && CrowTree.flush(level, n, watchers, NestManager.phantom(level)) == 0
                    && level.m_8055_(hollow).m_60795_(), "The hollow appeared next to a player");
            ZenroVelTests.leave(h, watcher);

            // 1073741823 is 2^30 - 1: bits 0 to 29 all set, so all 30 cells are placed, the hollow
            // being cell 29.
            h.m_246336_(CrowTestKit.grow(h, n, 5) == 1 && tree.complete
                    && tree.placed == 1073741823 && tree.hollow, "The hollow was not set: placed "
                    + Integer.toBinaryString(tree.placed) + ", complete " + tree.complete);
            BlockState state = level.m_8055_(hollow);
            Direction lid = lid(tree);
            h.m_246336_(state.m_60713_(Blocks.f_50618_) && state.m_61143_(BarrelBlock.f_49042_) == lid
                            && level.m_8055_(hollow.m_121945_(lid)).m_60795_()
                            && !CrowTree.isTree(n, hollow.m_121945_(lid).m_121878_()),
                    "Not a barrel with its lid out: " + state + ", lid " + lid);
            BlockEntity blockEntity = level.m_7702_(hollow);
            h.m_246336_(blockEntity instanceof Container && ((Container) blockEntity).m_7983_()
                    && CrowHollow.isHollow(level.m_7702_(hollow), n.id), "The hollow is not marked or not empty");

            // A zombie may not break the hollow
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            h.m_246336_(zombie != null, "No zombie was made");
            zombie.m_6027_(hollow.m_123341_() + 0.5, hollow.m_123342_() - 3, hollow.m_123343_() - 1.5);
            LivingDestroyBlockEvent breaking = new LivingDestroyBlockEvent(zombie, hollow, state);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(breaking);
            h.m_246336_(breaking.isCanceled() && CrowTree.isTree(n, hollow.m_121878_()),
                    "A zombie may break the hollow");

            // With the switch off the tree grows without a hollow and saves no hollow keys
            SZConfig.testCrowHollow = false;
            CrowTestKit.newTree(h, n);
            // 536870911 is 2^29 - 1: only the 29 cells 0 to 28 are placed, bit 29 for the hollow
            // stays clear, and 40 tries still place just 29 cells.
            h.m_246336_(CrowTestKit.grow(h, n, 40) == 29 && tree.complete && tree.placed == 536870911
                            && level.m_8055_(hollow).m_60795_() && !tree.hollow,
                    "The 1.8.4.1 tree: placed " + Integer.toBinaryString(tree.placed));
            CompoundTag saved = n.crows.save();
            h.m_246336_(!saved.m_128469_("Tree").m_128441_("Hollow") && !saved.m_128441_("HollowHold"),
                    "A 1.8.4.1 tree saved hollow keys: " + saved);
            n.crows.load(saved);

            // A lost twig is noted; switched back on, the hollow comes at once and the twig waits
            BlockPos twig = CrowTree.cell(tree, 25);
            level.m_7731_(twig, Blocks.f_50016_.m_49966_(), 3);
            CrowTree.check(level, n, level.m_46467_());
            long day = level.m_46468_() / 24000;
            // The lost day is the world's day time divided by 24000 ticks, and bit 25 of placed
            // must clear while the tree still counts as complete.
            h.m_246336_(tree.lostDay == day && (tree.placed & 1 << 25) == 0 && tree.complete,
                    "The lost twig was not seen: lost day " + tree.lostDay);
            SZConfig.testCrowHollow = null;
            // Turning the switch back on must add the hollow in a single grow step even though a
            // twig is missing, so the hollow does not wait behind the twig's regrowth.
            h.m_246336_(CrowTestKit.grow(h, n, 1) == 1 && level.m_8055_(hollow).m_60713_(Blocks.f_50618_)
                            && tree.hollow && CrowHollow.isHollow(level.m_7702_(hollow), n.id),
                    "The old tree did not get its hollow at once");
            // The twig stays air for these 5 steps because its lost day is today.
            h.m_246336_(CrowTestKit.grow(h, n, 5) == 0 && level.m_8055_(twig).m_60795_(),
                    "The twig did not wait its regrowth");
            h.m_246336_(n.crows.save().m_128469_("Tree").m_128471_("Hollow"), "The Hollow key was not saved");
            CrowTestKit.clearTree(h, tree.pos, tree.turn);
            h.m_177412_();
        });
    }

    /**
     * Crow deliveries go into the hollow barrel and what does not fit into the treasury; while
     * the hollow is unloaded they wait in the hold, which is saved and later flushed.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_hollow_loot", m_177042_ = 200)
    public static void crowLootGoesIntoTheHollow(GameTestHelper h) {
        setup(h);
        SecretTestKit.hollowOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            CrowFlock.Tree tree = n.crows.tree;
            CrowTestKit.grow(h, n, 40);
            BlockPos hollow = CrowHollow.cell(tree);
            h.m_246336_(tree.complete && level.m_7702_(hollow) instanceof Container,
                    "No hollow: " + level.m_8055_(hollow));
            Container barrel = (Container) level.m_7702_(hollow);
            NestBank bank = NestManager.bank(level, n);
            long now = level.m_46467_();

            // Deliveries go into the barrel, not the treasury
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42417_, 10), now);
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42579_, 5), now);
            h.m_246336_(barrel.m_18947_(Items.f_42417_) == 10 && barrel.m_18947_(Items.f_42579_) == 5
                            && bank.inbox.isEmpty(), "Not in the hollow: gold "
                            + barrel.m_18947_(Items.f_42417_) + ", beef " + barrel.m_18947_(Items.f_42579_)
                            + ", inbox " + bank.inbox.size());

            // A full barrel still tops up its stacks; what does not fit goes to the treasury
            for (int i = 0; i < barrel.m_6643_(); i++) {
                if (barrel.m_8020_(i).m_41619_()) {
                    barrel.m_6836_(i, new ItemStack(Items.f_41905_, 64));
                }
            }
            // The 10 gold already there plus 54 fills that stack to 64, so gold tops up a full
            // barrel while the emeralds, with no free slot, all go to the treasury.
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42417_, 54), now);
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42616_, 7), now);
            h.m_246336_(barrel.m_18947_(Items.f_42417_) == 64 && barrel.m_18947_(Items.f_42616_) == 0
                            && SecretTestKit.inbox(bank, Items.f_42616_) == 7,
                    "A full barrel: gold " + barrel.m_18947_(Items.f_42417_) + ", emeralds in the treasury "
                            + SecretTestKit.inbox(bank, Items.f_42616_));

            // With the hollow unloaded, deliveries wait in the hold
            barrel.m_6211_();
            // The barrel is left with one filled slot so that a delivery wrongly made into it
            // would still show in its counts.
            barrel.m_6836_(0, new ItemStack(Items.f_41905_, 64));
            SZConfig.testHollowUnloaded = true;
            // Once the hold's 27 stacks are full, the rest goes to the treasury
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42415_, 3), now);
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42415_, 2), now);
            // 27 full stacks of 64 go in after the diamonds, so the hold is sure to overflow: the
            // 3 + 2 diamonds share one stack and the other 26 stacks hold 26 × 64 = 1664
            // cobblestone (13 × 128), so exactly one stack of 64 goes to the treasury.
            for (int i = 0; i < 27; i++) {
                CrowBodies.deliver(level, n, new ItemStack(Items.f_42594_, 64), now);
            }
            h.m_246336_(n.crows.hollowHold.size() == 27
                            && SecretTestKit.held(n, Items.f_42415_) == 5
                            && SecretTestKit.held(n, Items.f_42594_) == 13 * 128
                            && SecretTestKit.inbox(bank, Items.f_42594_) == 64
                            && barrel.m_18947_(Items.f_42415_) == 0, "The hold: " + n.crows.hollowHold.size()
                            + " stacks, diamonds " + SecretTestKit.held(n, Items.f_42415_)
                            + ", cobblestone in the treasury "
                            + SecretTestKit.inbox(bank, Items.f_42594_));

            // The hold survives a save and load
            n.crows.load(n.crows.save());
            h.m_246336_(n.crows.hollowHold.size() == 27
                            && SecretTestKit.held(n, Items.f_42415_) == 5, "The hold was not saved");

            // Loaded again: the hold flushes into the barrel, the overflow into the treasury
            SZConfig.testHollowUnloaded = false;
            CrowTree.check(level, n, level.m_46467_());
            // Barrel, treasury and hold are summed so that a stack lost or copied during the flush
            // shows up as a total other than 27 × 64.
            int cobble = barrel.m_18947_(Items.f_42594_) + SecretTestKit.inbox(bank, Items.f_42594_)
                    + SecretTestKit.held(n, Items.f_42594_);
            // The barrel has slot 0 taken by the filler stack and one slot by the 5 diamonds, so
            // 25 slots take 25 × 64 = 1600 cobblestone. The other 64 of the hold join the 64
            // already in the treasury for 128, and the total is still the 27 × 64 = 1728
            // delivered.
            h.m_246336_(n.crows.hollowHold.isEmpty() && barrel.m_18947_(Items.f_42415_) == 5
                            && barrel.m_18947_(Items.f_42594_) == 200 * 8
                            && SecretTestKit.inbox(bank, Items.f_42594_) == 128
                            && cobble == 27 * 64, "After the flush: hold " + n.crows.hollowHold.size()
                            + ", diamonds " + barrel.m_18947_(Items.f_42415_) + ", cobblestone "
                            + barrel.m_18947_(Items.f_42594_) + " + "
                            + SecretTestKit.inbox(bank, Items.f_42594_));

            // Nothing was counted twice
            h.m_246336_(barrel.m_18947_(Items.f_42417_) + SecretTestKit.inbox(bank, Items.f_42417_) == 0
                            && SecretTestKit.inbox(bank, Items.f_42616_) == 7
                            && SecretTestKit.inbox(bank, Items.f_42415_) == 0,
                    "An item was counted twice");
            barrel.m_6211_();
            CrowTestKit.clearTree(h, tree.pos, tree.turn);
            h.m_177412_();
        });
    }

    /*
     * ---- the lid ----
     *
     * Opening the hollow sends the roosting crows at the player, raises the crow alarm and is
     * noted in the chronicle; a creative player and a second opening send nobody.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_hollow_open", m_177042_ = 600)
    public static void openingTheHollowSendsTheFlock(GameTestHelper h) {
        setup(h);
        SecretTestKit.hollowOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            Nest n = CrowTestKit.treeNest(h, 4, NestTemp.COLD);
            CrowFlock.Tree tree = n.crows.tree;
            CrowTestKit.grow(h, n, 40);
            BlockPos hollow = CrowHollow.cell(tree);
            h.m_246336_(tree.complete && level.m_8055_(hollow).m_60713_(Blocks.f_50618_), "No hollow");

            CrowTestKit.flock(n, 8);
            Vec3 front = Vec3.m_82539_(hollow.m_121945_(lid(tree)).m_6625_(3));
            ServerPlayer player = CrowTestKit.player(h, front, false);
            ServerPlayer creative = CrowTestKit.player(h, front.m_82520_(1, 0, -1), false);
            creative.m_143403_(GameType.CREATIVE);
            // An array holds the tick so the sequence lambdas can write it.
            final long[] opened = { 0 };

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(CrowDirector.roosting(n).size() == 8,
                            "The roost is not shown: " + CrowDirector.roosting(n).size()))
                    .m_177562_(() -> {
                        long before = n.crowAlarmUntil;
                        // The creative player opens first, so a later outing can only come from
                        // the survival player.
                        SecretTestKit.rightClick(creative, hollow);
                        h.m_246336_(n.crows.outs.isEmpty() && n.crowAlarmUntil == before
                                        && CrowDirector.roosting(n).size() == 8,
                                "A creative player sent the flock");

                        opened[0] = level.m_46467_();
                        SecretTestKit.rightClick(player, hollow);
                        CrowOuting o = n.crows.outs.isEmpty() ? null : n.crows.outs.get(0);
                        // Of 8 roosting crows, 6 go out on the sortie and 2 stay home, and the
                        // outing counts as sent from the hollow.
                        h.m_246336_(o != null && o.hollow && o.job == CrowJob.SORTIE
                                        && player.m_20148_().equals(o.target) && o.live == 6 && o.n == 0
                                        && n.crows.home == 2 && CrowDirector.roosting(n).size() == 2,
                                "The flock did not go: " + (o == null ? "no outing" : "Live " + o.live
                                        + ", N " + o.n) + ", home " + n.crows.home);
                        // The alarm is raised and the chronicle notes the opening
                        h.m_246336_(n.crowAlarmUntil >= opened[0] + 100, "No alarm at the tree");
                        h.m_246336_(n.chronicle.today.stream().anyMatch(
                                        e -> e.code().equals("hollow") && e.s().equals(player.m_6302_())),
                                "The chronicle did not note it");

                        // A second opening sends no more crows and is not noted again
                        SecretTestKit.rightClick(player, hollow);
                        h.m_246336_(n.crows.outs.size() == 1 && CrowDirector.roosting(n).size() == 2
                                        && n.chronicle.today.stream().filter(e -> e.code().equals("hollow"))
                                                .count() == 1,
                                "A second opening sent more crows");
                    })
                    .m_177546_(40, () -> {
                        // After 40 ticks the outing's crows must be in the world, aimed at the
                        // player, and off their perches.
                        List<CrowEntity> bodies = outingBodies(n);
                        h.m_246336_(bodies.size() == 6, "Bodies of the outing: " + bodies.size());
                        for (CrowEntity crow : bodies) {
                            h.m_246336_(player.m_20148_().equals(crow.target())
                                            && crow.job() == CrowJob.SORTIE && crow.crowPose() != 3
                                            && crow.perch() < 0, "A crow does not go at him: job "
                                            + crow.job() + ", pose " + crow.crowPose());
                        }
                        // Every body of the nest is removed, not only the outing's, so no crow
                        // outlives the test.
                        CrowBodies.bodiesOf(n.id, -1).forEach(Entity::m_146870_);
                        CrowTestKit.clearTree(h, tree.pos, tree.turn);
                    })
                    .m_177543_();
        });
    }

    /** The crow bodies of the nest's first outing. */
    private static List<CrowEntity> outingBodies(Nest n) {
        // Empty list when there is no outing, so callers can check the size without a null test.
        return n.crows.outs.isEmpty() ? List.of() : CrowBodies.bodiesOf(n.id, n.crows.outs.get(0).id);
    }

    /**
     * A broken hollow drops its items, deliveries then go to the treasury, and after the scatter
     * days, with no player watching, it grows back as an empty marked barrel.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_hollow_regrow", m_177042_ = 200)
    public static void brokenHollowRegrowsEmpty(GameTestHelper h) {
        setup(h);
        SecretTestKit.hollowOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            CrowFlock.Tree tree = n.crows.tree;
            CrowTestKit.grow(h, n, 40);
            BlockPos hollow = CrowHollow.cell(tree);
            NestBank bank = NestManager.bank(level, n);
            long now = level.m_46467_();

            // Loot in the barrel, then the barrel is broken
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42417_, 10), now);
            BlockEntity box = level.m_7702_(hollow);
            h.m_246336_(box instanceof Container && ((Container) box).m_18947_(Items.f_42417_) == 10,
                    "Not in the hollow");
            // The barrel is broken without drops from the block itself, so the 10 gold found lying
            // can only come from its contents.
            level.m_46961_(hollow, false);
            h.m_246336_(CrowTestKit.lying(h, Items.f_42417_, Vec3.m_82512_(hollow), 6) == 10,
                    "Its items did not drop: " + CrowTestKit.lying(h, Items.f_42417_, Vec3.m_82512_(hollow), 6));

            // Without the barrel the loss is noted and deliveries go to the treasury
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42616_, 2), now);
            CrowTree.check(level, n, level.m_46467_());
            long day = level.m_46468_() / 24_000;
            // Bit 29 is the hollow cell, and the tree keeps counting as complete while the hollow
            // is lost.
            h.m_246336_((tree.placed & 1 << 29) == 0 && tree.lostDay == day && tree.complete
                            && n.crows.scattered == -1, "The broken hollow was not seen: placed "
                            + Integer.toBinaryString(tree.placed) + ", lost day " + tree.lostDay);
            // Deliveries after the loss go to the treasury: 2 + 2 = 4 emeralds there, and nothing
            // in the hold.
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42616_, 2), now);
            h.m_246336_(SecretTestKit.inbox(bank, Items.f_42616_) == 4 && n.crows.hollowHold.isEmpty(),
                    "Not into the treasury: " + SecretTestKit.inbox(bank, Items.f_42616_));

            // The hollow waits its scatter days, and does not grow back next to a player
            h.m_246336_(CrowTestKit.grow(h, n, 5) == 0 && level.m_8055_(hollow).m_60795_(),
                    "The hollow grew back before its days");
            // Moving the lost day back by the scatter days makes the hollow due to regrow now.
            tree.lostDay -= com.zenrovel.nest.crow.CrowSettings.get().scatterDays();
            ServerPlayer watcher = NestTestKit.player(h, 3, 3);
            java.util.List<ServerPlayer> watchers = NestManager.watchers(level, n);
            h.m_246336_(CrowTree.flush(level, n, watchers, NestManager.phantom(level)) == 0
                            && level.m_8055_(hollow).m_60795_(),
                    "The hollow grew back next to a player");
            ZenroVelTests.leave(h, watcher);

            // Then it grows back empty and takes deliveries again
            NestTestKit.clearItems(h);
            BlockEntity box2;
            // The regrown hollow must be empty, marked for this nest, and have bit 29 set again.
            h.m_246336_(CrowTestKit.grow(h, n, 5) == 1 && (box2 = level.m_7702_(hollow)) instanceof Container
                            && ((Container) box2).m_7983_() && CrowHollow.isHollow(level.m_7702_(hollow), n.id)
                            && (tree.placed & 1 << 29) != 0,
                    "No empty hollow again: " + level.m_8055_(hollow));
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42417_, 3), now);
            h.m_246336_(((Container) level.m_7702_(hollow)).m_18947_(Items.f_42417_) == 3
                            && SecretTestKit.inbox(bank, Items.f_42417_) == 0,
                    "The new hollow takes nothing");
            ((Container) level.m_7702_(hollow)).m_6211_();
            CrowTestKit.clearTree(h, tree.pos, tree.turn);
            h.m_177412_();
        });
    }

    /**
     * With the switch off the tree grows without a hollow, deliveries go to the treasury, no
     * hollow keys are saved, and an existing marked barrel neither takes loot nor sends the flock.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_hollow_off", m_177042_ = 200)
    public static void hollowOffIsOneEightFourOne(GameTestHelper h) {
        setup(h);
        SecretTestKit.hollowOn();
        // The switch is off before the nest is built, so the tree never had a hollow.
        SZConfig.testCrowHollow = false;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            CrowFlock.Tree tree = n.crows.tree;
            BlockPos hollow = CrowHollow.cell(tree);
            h.m_246336_(CrowTestKit.grow(h, n, 40) == 29 && tree.complete && tree.placed == 536870911
                            && !tree.hollow && level.m_8055_(hollow).m_60795_(),
                    "Off: placed " + Integer.toBinaryString(tree.placed) + ", " + level.m_8055_(hollow));

            // Off, deliveries go to the treasury and no hollow keys are saved
            NestBank bank = NestManager.bank(level, n);
            long now = level.m_46467_();
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42417_, 5), now);
            h.m_246336_(SecretTestKit.inbox(bank, Items.f_42417_) == 5 && n.crows.hollowHold.isEmpty(),
                    "Off: not into the treasury");
            CompoundTag saved = n.crows.save();
            h.m_246336_(!saved.m_128441_("HollowHold") && !saved.m_128469_("Tree").m_128441_("Hollow"),
                    "Off: hollow keys saved");

            // An existing marked barrel takes no deliveries, is not checked, and opening it sends nobody
            level.m_7731_(hollow, Blocks.f_50618_.m_49966_(), 3);
            CrowHollow.mark(level.m_7702_(hollow), n.id);
            Container barrel = (Container) level.m_7702_(hollow);
            barrel.m_6836_(0, new ItemStack(Items.f_42417_, 1));
            tree.placed |= 1 << 29;
            CrowBodies.deliver(level, n, new ItemStack(Items.f_42616_, 3), now);
            CrowTree.check(level, n, level.m_46467_());
            // A lost day of -1 shows that check did not treat the barrel as a tree cell.
            h.m_246336_(SecretTestKit.inbox(bank, Items.f_42616_) == 3
                            && barrel.m_18947_(Items.f_42616_) == 0 && barrel.m_18947_(Items.f_42417_) == 1
                            && tree.lostDay == -1, "Off: the old barrel took something, or was looked at");
            CrowTestKit.flock(n, 4);
            ServerPlayer player = CrowTestKit.player(h, Vec3.m_82539_(hollow.m_121945_(lid(tree)).m_6625_(3)),
                    false);
            // The alarm time is kept so that an opening that raised the alarm without sending
            // crows would also fail.
            long before = n.crowAlarmUntil;
            SecretTestKit.rightClick(player, hollow);
            h.m_246336_(n.crows.outs.isEmpty() && n.crowAlarmUntil == before,
                    "Off: opening the old barrel sent the flock");
            barrel.m_6211_();
            CrowTestKit.clearTree(h, tree.pos, tree.turn);
            h.m_177412_();
        });
    }
}
