package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowSettings;
import com.zenrovel.nest.crow.CrowTree;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CrowTests {

    /**
     * Cells the server refuses are given up after 20 refusals; the flush sets nothing next to a
     * player or with mobGriefing off. The materialiser then finishes the tree, and the commands
     * show it, fill the flock to its cap and reset the tree.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c3_place", m_177042_ = 200)
    public static void treeIsPlacedUnwatched(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            final Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            final CrowFlock.Tree t = n.crows.tree;
            final Mob phantom = NestManager.phantom(level);

            // an anti-grief claim over the first cell: the server refuses to set it, every time.
            final BlockPos first = CrowTree.cell(t, 0);
            WaterTestKit.Claims.denyPlace(first);
            // it gives up on the 20th refusal, not before, and leaves the cell clean.
            for (int i = 1; i < 20; i++) {
                final int call = i;
                // Each of the first 19 flushes must set nothing, leave the cell as air and keep
                // its skip bit clear; the 20th flush, below, is the one that sets the bit.
                h.m_246336_(CrowTree.flush(level, n, List.of(), phantom) == 0
                                && level.m_8055_(first).m_60795_() && (t.skipped & 1) == 0,
                        "A refused cell was set or given up early (call " + call + ")");
            }
            // This is the 20th refusal: the skip bit for cell 0 must now be set, and the cell must
            // still be air.
            h.m_246336_(CrowTree.flush(level, n, List.of(), phantom) == 0 && (t.skipped & 1) != 0
                            && level.m_8055_(first).m_60795_(),
                    "20 refusals did not give the cell up: skipped "
                    + Integer.toBinaryString(t.skipped));
            // The claim is lifted here so the later flushes in this test can set cells.
            WaterTestKit.Claims.clear();

            // a watched tree: no placement while a player is around.
            final ServerPlayer near = NestTestKit.player(h, 3, 3);
            final List<ServerPlayer> watchers = NestManager.watchers(level, n);
            // The watcher list must not be empty, or this check would pass without testing
            // anything.
            h.m_246336_(!watchers.isEmpty() && CrowTree.flush(level, n, watchers, phantom) == 0
                            && t.placed == 0, "A cell appeared next to a player");
            ZenroVelTests.leave(h, near);

            // a level where mobGriefing is off: the flush must not set anything here.
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, level.m_7654_());
            // griefingAt is reset so the flush reads the game rule again, instead of reusing a
            // result from an earlier call.
            n.griefingAt = Long.MIN_VALUE;
            h.m_246336_(CrowTree.flush(level, n, List.of(), phantom) == 0 && t.placed == 0,
                    "A cell was set with mobGriefing off");
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(true, level.m_7654_());
            // Reset again after the rule is turned back on, for the same reason.
            n.griefingAt = Long.MIN_VALUE;

            // five calls, one cell each: bits 1 to 5. Cell 4 is the torn bark.
            for (int i = 1; i <= 5; i++) {
                final int call = i;
                // Call i must add exactly one bit, and that bit must be bit i, because bit 0 was
                // given up.
                h.m_246336_(CrowTree.flush(level, n, List.of(), phantom) == 1
                                && Integer.bitCount(t.placed) == call
                                && (t.placed & (1 << call)) != 0,
                        "Call " + call + ": placed " + Integer.toBinaryString(t.placed));
            }
            h.m_246336_(level.m_8055_(CrowTree.cell(t, 4)).m_60713_(Blocks.f_50009_),
                    "The torn bark is not there");

            // one materialiser flush finishes the tree.
            NestMaterializer.flush(level, n, true);
            // 536870910 is 2^29 - 2, so bits 1 to 28 are set and bit 0 is clear; the refused cell
            // stays skipped, and the other 28 cells plus the given-up one make the 29 cells.
            h.m_246336_(t.complete && t.placed == 536870910
                            && CrowTestKit.standing(h, n) == 28,
                    "The materialiser did not finish the tree: placed "
                    + Integer.bitCount(t.placed) + ", standing " + CrowTestKit.standing(h, n));
            // Cell 28 is the top twig and must count as tree; cell 0 was skipped and must not.
            h.m_246336_(CrowTree.isTree(n, CrowTree.cell(t, 28).m_121878_())
                            && !CrowTree.isTree(n, first.m_121878_()),
                    "isTree is wrong about the top twig or the skipped cell");

            // the commands show the tree, grow the flock to the cap, and reset the tree.
            final BlockPos origin = t.pos;
            final int turn = t.turn;
            final NestTestKit.CommandRun tree =
                    NestTestKit.command(h, "zenrovel nest crows " + n.id + " tree");
            h.m_246336_(tree.result() == 1 && tree.has("zenrovel.command.crows.tree.found"),
                    "nest crows tree: " + tree.said());
            final NestTestKit.CommandRun add =
                    NestTestKit.command(h, "zenrovel nest crows " + n.id + " add 20");
            // "add 20" asks for more crows than the cap allows, so home must stop at the cap for
            // size 3.
            h.m_246336_(n.crows.home == CrowFlock.cap(3, CrowSettings.get())
                            && add.has("zenrovel.command.crows.add"),
                    "nest crows add: home " + n.crows.home + ", " + add.said());
            final NestTestKit.CommandRun reset =
                    NestTestKit.command(h, "zenrovel nest crows " + n.id + " reset");
            // The reset clears the tree but must leave the flock at the cap.
            h.m_246336_(reset.result() == 1 && t.pos == null
                            && n.crows.home == CrowFlock.cap(3, CrowSettings.get())
                            && !CrowTree.isTree(n, origin.m_121878_()),
                    "nest crows reset: tree " + t.pos + ", home " + n.crows.home);
            CrowTestKit.clearTree(h, origin, turn);
            h.m_177412_();
        });
    }

    /**
     * A fire next to a complete tree scatters the flock and every roosting crow flies off. The
     * scattered flock does not grow, the tree does not grow back until the flock is back, and the
     * flock then grows again from zero.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c3_fire", m_177042_ = 1000)
    public static void treeBurnsAndTheFlockScatters(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            // The fire-tick rule is saved before it is turned off so it can be put back at the
            // end; with fire tick off, the test fire cannot spread to the tree.
            final boolean wasBurn = level.m_46469_().m_46207_(GameRules.f_46131_);
            level.m_46469_().m_46170_(GameRules.f_46131_).m_46246_(false, level.m_7654_());

            final Nest n = CrowTestKit.treeNest(h, 3, NestTemp.WARM);
            final CrowFlock.Tree t = n.crows.tree;
            CrowTestKit.grow(h, n, 40);
            h.m_246336_(t.complete && CrowTestKit.standing(h, n) == 29,
                    "The tree did not grow");
            CrowTestKit.flock(n, 7);
            CrowTestKit.player(h, CrowTestKit.at(h, 8.5, 2.0, 27.5), false);
            // The game day is the day time divided by 24000 ticks; the scatter and loss fields
            // below are compared to this value.
            final long day = level.m_46468_() / 24000L;
            // a free cell beside the tree; with the fire tick off the fire cannot spread.
            final BlockPos fire = CrowTree.world(t.pos, t.turn, -1, 4, 0);
            // A one-element array is used because the value is written inside a lambda and read in
            // a later step.
            final long[] lit = {0L};
            final List<CrowEntity> roost = new ArrayList<>();
            final CrowSettings s = CrowSettings.get();

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(CrowDirector.roosting(n).size() == 7,
                            "The roost is not shown: " + CrowDirector.roosting(n).size()))
                    .m_177562_(() -> {
                        // The roosting crows are copied before the fire, because after the scatter
                        // the director no longer lists them.
                        roost.addAll(CrowDirector.roosting(n));
                        h.m_246336_(level.m_8055_(fire).m_60795_(), "The fire's cell is not free");
                        level.m_7731_(fire, Blocks.f_50083_.m_49966_(), 2);
                        lit[0] = level.m_46467_();
                    })
                    .m_177552_(() -> h.m_246336_(n.crows.scattered == day,
                            "The flock did not scatter"))
                    .m_177562_(() -> {
                        final long took = level.m_46467_() - lit[0];
                        // The fire must be noticed within 41 ticks of being set.
                        h.m_246336_(took <= 41L,
                                "The fire was seen after " + took + " ticks");
                        // The fire is put out at once so it cannot burn anything before the later
                        // checks.
                        level.m_7731_(fire, Blocks.f_50016_.m_49966_(), 2);
                        h.m_246336_(n.crows.home == 0 && n.crows.stats.scattered == 1 && !t.complete,
                                "Not scattered: home " + n.crows.home);
                        h.m_246336_(roost.stream().allMatch(c ->
                                        c.m_213877_() || (c.job() == CrowJob.LEAVE && c.nestId() == 0)),
                                "A roosting crow did not fly off");
                        // it stays scattered for the scatter days.
                        for (int d = 1; d < s.scatterDays(); d++) {
                            CrowFlock.daily(n, day + d, s);
                        }
                        h.m_246336_(n.crows.home == 0, "A scattered flock grew: " + n.crows.home);
                        // three cells are removed and the check sees them lost.
                        for (final int bit : new int[] {16, 27, 28}) {
                            level.m_7731_(CrowTree.cell(t, bit), Blocks.f_50016_.m_49966_(), 2);
                        }
                        CrowTree.check(level, n, level.m_46467_());
                        h.m_246336_(Integer.bitCount(t.placed) == 26 && t.lostDay == day,
                                "The lost cells were not seen: " + Integer.bitCount(t.placed));
                        // regrowth is refused until the flock is back.
                        h.m_246336_(CrowTestKit.grow(h, n, 10) == 0,
                                "The tree grew back while the flock is scattered");
                        // Both dates are moved back by the scatter days, which ends the scatter
                        // and the regrowth wait; regrowth is then allowed again.
                        n.crows.scattered = day - s.scatterDays();
                        t.lostDay = day - s.scatterDays();
                        // Exactly the three removed cells grow back, bringing the tree to 29
                        // standing again.
                        h.m_246336_(CrowTestKit.grow(h, n, 10) == 3
                                        && CrowTestKit.standing(h, n) == 29 && t.complete,
                                "The tree did not grow back: standing " + CrowTestKit.standing(h, n));
                        // the day after, the flock grows again from zero.
                        CrowFlock.daily(n, day + 1L, s);
                        h.m_246336_(n.crows.home == 1, "The flock did not grow from 0: " + n.crows.home);
                        level.m_46469_().m_46170_(GameRules.f_46131_)
                                .m_46246_(wasBurn, level.m_7654_());
                        // The crows that flew off are removed so they do not leak into other
                        // tests.
                        roost.forEach(Entity::m_146870_);
                        CrowTestKit.clearTree(h, t.pos, t.turn);
                    })
                    .m_177543_();
        });
    }

    /**
     * Breaking three cells of a complete tree is seen but does not scatter the flock; felling 15
     * of its 29 cells does.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c3_fell", m_177042_ = 400)
    public static void fellingHalfScatters(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            final Nest n = CrowTestKit.treeNest(h, 3, NestTemp.WARM);
            final CrowFlock.Tree t = n.crows.tree;
            CrowTestKit.grow(h, n, 40);
            CrowTestKit.flock(n, 4);
            // The player is placed within reach, so the cell breaks below can succeed.
            final ServerPlayer me = CrowTestKit.player(h, CrowTestKit.at(h, 8.5, 2.0, 13.5), false);
            final long day = level.m_46468_() / 24000L;
            final CrowSettings s = CrowSettings.get();

            h.m_177425_()
                    .m_177562_(() -> {
                        h.m_246336_(t.complete, "The tree is not complete");
                        for (final int bit : new int[] {16, 27, 28}) {
                            h.m_246336_(me.f_8941_.m_9280_(CrowTree.cell(t, bit)),
                                    "The player could not break cell " + bit);
                        }
                    })
                    .m_177544_(2)
                    .m_177562_(() -> {
                        // Three broken cells out of 29 must not scatter: scattered stays at -1 and
                        // home stays at 4.
                        h.m_246336_(n.crows.scattered == -1L && n.crows.home == 4,
                                "Three broken cells scattered the flock");
                        // The tree still counts as complete with 26 of 29 cells placed; only
                        // lostDay records the loss.
                        h.m_246336_(t.lostDay == day && Integer.bitCount(t.placed) == 26
                                        && t.complete,
                                "The loss was not seen: lost day " + t.lostDay
                                + ", placed " + Integer.bitCount(t.placed));
                        // the roost took off.
                        h.m_246336_(level.m_46467_() < n.crowAlarmUntil,
                                "The roost did not take off");
                        // no regrowth on the day of the loss.
                        h.m_246336_(CrowTestKit.grow(h, n, 10) == 0,
                                "The tree grew back at once");
                        // Only lostDay is moved back here, since the flock never scattered and
                        // regrowth waits only on the loss.
                        t.lostDay = day - s.scatterDays();
                        h.m_246336_(CrowTestKit.grow(h, n, 10) == 3
                                        && CrowTestKit.standing(h, n) == 29,
                                "The three cells did not come back");
                        // The items dropped by the broken cells are cleared before the larger
                        // felling.
                        NestTestKit.clearItems(h);
                        // now fell cells 14 to 28, 15 of the 29.
                        for (int bit = 14; bit < 29; bit++) {
                            h.m_246336_(me.f_8941_.m_9280_(CrowTree.cell(t, bit)),
                                    "The player could not break cell " + bit);
                        }
                    })
                    .m_177544_(2)
                    .m_177562_(() -> {
                        h.m_246336_(n.crows.scattered == day && n.crows.home == 0
                                        && n.crows.stats.scattered == 1,
                                "Felling 15 of 29 did not scatter: scattered "
                                + n.crows.scattered + ", home " + n.crows.home);
                        CrowTestKit.clearTree(h, t.pos, t.turn);
                    })
                    .m_177543_();
        });
    }

    /**
     * A half-built tree does not scatter the flock when a player comes near, and its flock still
     * grows. Breaking one cell of a complete 15-cell tree is seen but does not scatter; a fire at
     * a half-built tree does.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c3_half", m_177042_ = 800)
    public static void halfBuiltTreeDoesNotScatter(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            final boolean wasBurn = level.m_46469_().m_46207_(GameRules.f_46131_);
            level.m_46469_().m_46170_(GameRules.f_46131_).m_46246_(false, level.m_7654_());

            final Nest n = CrowTestKit.treeNest(h, 3, NestTemp.WARM);
            final CrowFlock.Tree t = n.crows.tree;
            final CrowSettings s = CrowSettings.get();
            final long day = level.m_46468_() / 24000L;
            h.m_246336_(CrowTestKit.grow(h, n, 6) == 6, "The tree did not grow 6 cells");

            // push the next check far off; a player's arrival must bring it forward.
            n.crowCheckAt = 4611686018427387903L;
            final ServerPlayer me = CrowTestKit.player(h, CrowTestKit.at(h, 8.5, 2.0, 13.5), false);
            final long[] arrived = {level.m_46467_()};

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(n.crowCheckAt <= arrived[0] + 80L,
                            "No check since the player arrived"))
                    .m_177544_(45)
                    .m_177562_(() -> {
                        // A player near a half-built tree must not scatter the flock or mark its
                        // cells as lost.
                        h.m_246336_(n.crows.scattered == -1L && Integer.bitCount(t.placed) == 6 && !t.complete,
                                "A half-built tree scattered the flock, or lost cells: placed "
                                + Integer.bitCount(t.placed));
                        CrowFlock.daily(n, day + 1L, s);
                        h.m_246336_(n.crows.home == 1, "The flock of a half-built tree did not grow");
                        // a new tree with cells 15 to 28 skipped: 15 cells make it complete.
                        CrowTestKit.newTree(h, n);
                        // Cells 15 to 28 are skipped, leaving 15 cells (bits 0 to 14), which is
                        // enough to count as complete.
                        t.skipped = CrowTestKit.bits(15, 28);
                        h.m_246336_(CrowTestKit.grow(h, n, 20) == 15 && t.complete,
                                "The 15 cells did not make a complete tree");
                        h.m_246336_(me.f_8941_.m_9280_(CrowTree.cell(t, 3)),
                                "The player could not break the log");
                    })
                    .m_177544_(2)
                    .m_177562_(() -> {
                        // With 14 of 15 cells standing, the loss is recorded but the flock does
                        // not scatter.
                        h.m_246336_(n.crows.scattered == -1L && t.lostDay == day
                                        && Integer.bitCount(t.placed) == 14,
                                "14 of 15 standing scattered the flock (or the loss was not seen): placed "
                                + Integer.bitCount(t.placed));
                        CrowTestKit.newTree(h, n);
                        h.m_246336_(CrowTestKit.grow(h, n, 6) == 6 && !t.complete,
                                "The tree did not grow 6 cells again");
                        // a fire beside the half-built tree, and a check at once.
                        final BlockPos fire = CrowTree.world(t.pos, t.turn, -1, 0, 0);
                        level.m_7731_(fire, Blocks.f_50083_.m_49966_(), 2);
                        // Setting crowCheckAt to 0 makes the next check run at once, instead of
                        // waiting for the schedule.
                        n.crowCheckAt = 0L;
                    })
                    .m_177552_(() -> h.m_246336_(n.crows.scattered == day,
                            "Fire at a half-built tree did not scatter"))
                    .m_177562_(() -> {
                        // The fire is put out and the fire-tick rule restored before cleanup.
                        level.m_7731_(CrowTree.world(t.pos, t.turn, -1, 0, 0),
                                Blocks.f_50016_.m_49966_(), 2);
                        level.m_46469_().m_46170_(GameRules.f_46131_)
                                .m_46246_(wasBurn, level.m_7654_());
                        CrowTestKit.clearTree(h, t.pos, t.turn);
                    })
                    .m_177543_();
        });
    }

    /**
     * Regrowth sets no cell in the disc of a house that came after the tree; the spot is dropped
     * and retried three days later.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c3_house", m_177042_ = 200)
    public static void treeRegrowthRespectsNewHouses(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            final Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            final CrowFlock.Tree t = n.crows.tree;
            final CrowSettings s = CrowSettings.get();
            final long day = level.m_46468_() / 24000L;
            CrowTestKit.grow(h, n, 40);
            // scatter the flock and remove three cells.
            CrowDirector.scatter(level, n, day, "test");
            for (final int bit : new int[] {16, 27, 28}) {
                level.m_7731_(CrowTree.cell(t, bit), Blocks.f_50016_.m_49966_(), 2);
            }
            CrowTree.check(level, n, level.m_46467_());
            n.crows.scattered = day - s.scatterDays();
            t.lostDay = day - s.scatterDays();
            final BlockPos origin = t.pos;
            final int turn = t.turn;
            // The first regrowth, with no house near, must set one cell; this shows regrowth works
            // before the house is added.
            h.m_246336_(CrowTestKit.grow(h, n, 1) == 1, "Regrowth set nothing with no house near");
            // A house extent of 4 gives the new house a disc large enough to cover the tree's
            // cells.
            SZConfig.testRaidHouseExtent = 4;
            // The house is added after the tree, so its disc must block further regrowth.
            NestManager.data(level).homes.respawn(UUID.randomUUID(), h.m_177449_(new BlockPos(7, 2, 20)),
                    day);
            // not one cell is set inside the new house's disc, and the spot is dropped for three days.
            h.m_246336_(CrowTestKit.grow(h, n, 5) == 0, "Regrowth set a cell in a new house's disc");
            // The spot is dropped, and a retry is set for three days later.
            h.m_246336_(t.pos == null && t.retryDay == day + 3L,
                    "The spot was not dropped: " + t.pos);
            // 27 standing means only the one cell set before the house came: 26 + 1.
            h.m_246336_(CrowTestKit.standing(h, origin, turn) == 27,
                    "Cells were set after the house came");
            CrowTestKit.clearTree(h, origin, turn);
            h.m_177412_();
        });
    }

    /**
     * A zombie may not break a cell of the tree and an explosion beside it spares the tree, while
     * a block next to the tree can still be broken.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c3_protect", m_177042_ = 200)
    public static void treeIsSafeFromZombies(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            final Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            final CrowFlock.Tree t = n.crows.tree;
            CrowTestKit.grow(h, n, 40);

            final Zombie zombie = EntityType.f_20501_.m_20615_(level);
            final Vec3 spot = CrowTestKit.at(h, 12.5, 2.0, 12.5);
            zombie.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0.0F, 0.0F);
            // The zombie has no AI, so it stays still and only the block-break event is tested.
            zombie.m_21557_(true);
            level.m_7967_(zombie);

            // the direct break of a tree cell is denied.
            final BlockPos branch = CrowTree.cell(t, 18);
            // The event must deny the break of a tree cell.
            h.m_277053_(ForgeEventFactory.onEntityDestroyBlock(zombie, branch,
                            level.m_8055_(branch)),
                    "A zombie may break the crow tree");
            // a block next to the tree may still be broken, otherwise the test proves nothing.
            final BlockPos dirt = CrowTree.world(t.pos, t.turn, -2, 0, 1);
            // The dirt control shows that a denial comes from the tree check, not from a blanket
            // rule against all breaks.
            level.m_7731_(dirt, Blocks.f_50493_.m_49966_(), 3);
            h.m_246336_(ForgeEventFactory.onEntityDestroyBlock(zombie, dirt, level.m_8055_(dirt)),
                    "A zombie may not break a block next to the tree (the test proves nothing)");
            // an explosion beside the tree breaks the dirt but no cell of the tree.
            final Vec3 blast = Vec3.m_82512_(CrowTree.world(t.pos, t.turn, -1, 0, 0));
            // A power of 2.5 beside the tree must break the dirt while all 29 cells survive.
            level.m_254849_(zombie, blast.f_82479_, blast.f_82480_, blast.f_82481_, 2.5F,
                    Level.ExplosionInteraction.MOB);
            h.m_246336_(CrowTestKit.standing(h, n) == 29,
                    "The blast broke the tree: " + CrowTestKit.standing(h, n) + " stand");
            h.m_246336_(level.m_8055_(dirt).m_60795_(),
                    "The blast broke nothing (the test proves nothing)");

            zombie.m_146870_();
            CrowTestKit.clearTree(h, t.pos, t.turn);
            h.m_177412_();
        });
    }
}
