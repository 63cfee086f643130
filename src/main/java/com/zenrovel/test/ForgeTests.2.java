package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.forge.ForgeStock;
import com.zenrovel.nest.forge.Forged;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestFurniture;
import com.zenrovel.nest.forge.Stockpile;
import com.zenrovel.nest.plan.RoomType;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// Tests for the forge.
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ForgeTests {

    // The stockpile shows the stock in a barrel and hides it again without
    // adding or losing anything.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_a0_stock", m_177042_ = 400)
    public static void stockpileLosesNothing(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestBank bank = NestManager.bank(level, n);
            ForgeStock s = bank.forge;
            BlockPos barrel = NestTestKit.mini(h, -2, 0, 6);
            BarrelBlockEntity be = ForgeTestKit.stockBarrel(h, n, barrel, "forge");

            s.iron = 20;
            s.coal = 5;
            s.raw = 3;
            s.rack.add(Forged.mark(new ItemStack(Items.f_42383_), n.id));
            int items = s.items();

            int shown = Stockpile.show(level, n, barrel, s);
            // Four stacks are shown: iron, coal, raw and the one rack item. The stamp written into
            // the barrel must match the paper generation so a later show can tell when the barrel
            // is stale.
            h.m_246336_(shown == 4 && s.items() == 0 && s.shown()
                            && ForgeTestKit.items(be) == items
                            && ForgeTestKit.count(be, new ItemStack(Items.f_42416_)) == 20
                            && Stockpile.stampOf(be) == s.gen(),
                    "The show moved " + shown + " stacks; paper " + s.items()
                            + ", barrel " + ForgeTestKit.items(be));

            // The player takes the iron and puts dirt in the barrel.
            int taken = 0;
            for (int i = 0; i < be.m_6643_(); i++)
                if (be.m_8020_(i).m_150930_(Items.f_42416_)) {
                    taken += be.m_8020_(i).m_41613_();
                    be.m_6836_(i, ItemStack.f_41583_);
                }
            be.m_6836_(20, new ItemStack(Items.f_42329_, 5));
            // Taken iron counts as moved out and the five dirt as moved in, so paper + barrel +
            // taken must equal the start plus 5.
            h.m_246336_(s.items() + ForgeTestKit.items(be) + taken == items + 5,
                    "Items appeared or vanished while shown");

            // Dirt is counted across every chest and the bank inbox, so it does not matter which
            // of the two the hide sends it to.
            int before = NestTestKit.inChests(level, NestTestKit.allChests(NestManager.layout(n)), Items.f_42329_)
                    + inboxCount(bank, Items.f_42329_);
            Stockpile.hide(level, n, barrel, s);
            int after = NestTestKit.inChests(level, NestTestKit.allChests(NestManager.layout(n)), Items.f_42329_)
                    + inboxCount(bank, Items.f_42329_);
            // The hide takes back only what the barrel still holds: the iron is gone, so on paper
            // it is 0, and the five dirt go to the nest's chests or inbox rather than into the
            // stock.
            h.m_246336_(s.iron == 0 && s.coal == 5 && s.raw == 3 && s.rack.size() == 1
                            && !s.shown() && ForgeTestKit.items(be) == 0 && after - before == 5,
                    "The hide: iron " + s.iron + ", coal " + s.coal + ", raw " + s.raw
                            + ", rack " + s.rack.size() + ", shown " + s.shown()
                            + ", barrel " + ForgeTestKit.items(be)
                            + ", dirt in the treasury " + (after - before));
            h.m_246336_(s.items() + taken == items, "Items were lost or made by the hide");

            // A barrel with a free slot takes what it can.
            for (int i = 1; i < be.m_6643_(); i++)
                be.m_6836_(i, new ItemStack(Items.f_42594_, 64));
            int onPaper = s.items();
            shown = Stockpile.show(level, n, barrel, s);
            // Of the 27 slots, 26 are filled with 64 each, since slot 0 is left empty; 26 x 64 =
            // 1664 items that are not part of the stock, so only one stack can go in.
            h.m_246336_(shown == 1 && s.items() + ForgeTestKit.items(be) - 1664 == onPaper,
                    "A barrel with one free slot took " + shown + " stacks; paper " + s.items());
            for (int i = 1; i < be.m_6643_(); i++) be.m_6836_(i, ItemStack.f_41583_);
            Stockpile.hide(level, n, barrel, s);
            h.m_246336_(s.items() == onPaper && ForgeTestKit.items(be) == 0,
                    "The hide after the full barrel lost items: " + s.items());

            // A barrel in an unloaded chunk is not read and not loaded.
            int chunks = level.m_7726_().m_8482_();
            // 40,000 blocks away lies far outside the test area, so the chunk there is not loaded;
            // the loaded-chunk count must stay unchanged to show that nothing forced a load.
            BlockPos far = barrel.m_7918_(40_000, 0, 40_000);
            h.m_246336_(Stockpile.show(level, n, far, s) == 0
                            && Stockpile.hide(level, n, far, s) == 0
                            && !Stockpile.checkStale(level, n, far, s)
                            && level.m_7726_().m_8482_() == chunks,
                    "A barrel in an unloaded chunk was read");

            // Crash scene: the stock on paper is one generation behind the barrel
            // and marked hidden, while the barrel still holds the shown stock.
            int whole = s.items();
            Stockpile.show(level, n, barrel, s);
            int f = s.gen();
            s.coal = 5;
            s.raw = 3;
            s.rack.clear();
            s.rack.add(Forged.mark(new ItemStack(Items.f_42383_), n.id));
            // Setting the paper generation one below the barrel's stamp, and marking it hidden,
            // rebuilds the state a crash between the show and the save would leave.
            s.gen(f - 1);
            s.shown(false);
            // Two extra dirt sit only in the stale barrel, so the barrel holds whole + 2 while the
            // paper holds whole.
            be.m_6836_(25, new ItemStack(Items.f_42329_, 2));
            h.m_246336_(s.items() == whole && ForgeTestKit.items(be) == whole + 2,
                    "The crash scene is wrong");

            Stockpile.show(level, n, barrel, s);
            int inBarrel = ForgeTestKit.items(be);
            int inHand = s.items();
            // A second show over a stale barrel must not add the paper stock to what the barrel
            // still holds; together they must come to exactly whole, and the stray dirt must be
            // gone from the barrel.
            h.m_246336_(inBarrel + inHand == whole && ForgeTestKit.count(be, new ItemStack(Items.f_42329_)) == 0,
                    "A stale barrel doubled the stock: barrel " + inBarrel
                            + ", paper " + inHand + " (the stock is " + whole + ")");

            Stockpile.hide(level, n, barrel, s);
            h.m_246336_(s.items() == whole && ForgeTestKit.items(be) == 0,
                    "After the crash the stock is " + s.items() + " of " + whole);
            h.m_177412_();
        });
    }

    /**
     * Adds up the stack sizes of one item across the bank inbox; an empty inbox gives 0.
     */
    private static int inboxCount(NestBank bank, Item item) {
        int n = 0;
        for (NestBank.InboxEntry e : bank.inbox)
            if (e.item().m_150930_(item)) n += e.item().m_41613_();
        return n;
    }

    // No piece is set next to a player or with mobGriefing off, a player's block
    // is never replaced, and 20 refusals give the piece up.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_a0_furniture", m_177042_ = 400)
    public static void furnitureNeverReplacesABlock(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            Mob phantom = NestManager.phantom(level);
            BlockPos free = NestTestKit.mini(h, -2, 0, 4);
            BlockPos mine = NestTestKit.mini(h, -2, 0, 5);
            BlockPos yours = NestTestKit.mini(h, -2, 0, 6);

            level.m_7731_(mine, Blocks.f_50705_.m_49966_(), 3);
            List<NestFurniture.Piece> pieces = List.of(
                    new NestFurniture.Piece(0, free, NestFurniture.state(0, Direction.EAST), null),
                    new NestFurniture.Piece(1, mine, NestFurniture.state(1, Direction.EAST), null),
                    new NestFurniture.Piece(3, yours, NestFurniture.state(3, Direction.EAST), "forge"));

            WaterTestKit.Claims.denyPlace(yours);
            ServerPlayer player = NestTestKit.player(h, 7, 7);
            // A player standing nearby blocks every piece, so the flush sets nothing and the air
            // cell stays empty.
            h.m_246336_(NestFurniture.flush(level, n, pieces, List.of(player), phantom) == 0
                            && level.m_8055_(free).m_60795_(),
                    "A piece appeared next to a player");
            ZenroVelTests.leave(h, player);

            // With mobGriefing off nothing is set.
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, level.m_7654_());
            // Long.MIN_VALUE clears the cached griefing time, so the next flush reads the game
            // rule again instead of using the cached value.
            n.griefingAt = Long.MIN_VALUE;
            h.m_246336_(NestFurniture.flush(level, n, pieces, List.of(), phantom) == 0
                            && level.m_8055_(free).m_60795_(),
                    "A piece was set with mobGriefing off");
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(true, level.m_7654_());
            // The cache is cleared a second time so the rule, now back on, is read fresh.
            n.griefingAt = Long.MIN_VALUE;

            // The furnace was set into the air cell, not the player's.
            h.m_246336_(NestFurniture.flush(level, n, pieces, List.of(), phantom) == 1
                            && level.m_8055_(free).m_60713_(Blocks.f_50094_)
                            && ForgeTestKit.PLACED.contains(free)
                            && (n.forge.furniture & 1) != 0,
                    "The furnace was not set into the air cell");
            NestFurniture.flush(level, n, pieces, List.of(), phantom);
            // Skipped bit 2 marks piece 1 as given up, and the block already in its cell stays.
            h.m_246336_(level.m_8055_(mine).m_60713_(Blocks.f_50705_)
                            && (n.forge.skipped & 2) != 0,
                    "A player's block was replaced, or the piece not skipped: " + level.m_8055_(mine));

            // After one refusal the barrel cell stays air, and bit 8 for piece 3 is not yet
            // skipped.
            h.m_246336_(level.m_8055_(yours).m_60795_() && (n.forge.skipped & 8) == 0,
                    "A refused piece stands");
            // Together with the first flush, this makes 20 refused tries for piece 3.
            for (int i = 1; i < 20; i++) {
                NestFurniture.flush(level, n, pieces, List.of(), phantom);
                h.m_246336_(level.m_8055_(yours).m_60795_(), "A refused piece stands");
            }
            // After 20 refusals the piece is marked skipped and never as placed.
            h.m_246336_((n.forge.skipped & 8) != 0
                            && (n.forge.furniture & 8) == 0,
                    "20 refusals did not give the piece up: skipped "
                            + Integer.toBinaryString(n.forge.skipped));
            // Once every piece is set or skipped, a flush does nothing more.
            h.m_246336_(NestFurniture.flush(level, n, pieces, List.of(), phantom) == 0,
                    "flush set a piece after all were done");

            // The denied claim would otherwise carry over into other tests.
            WaterTestKit.Claims.clear();
            h.m_177412_();
        });
    }

    // Turns the forge on for the tests.
    private static void forgeOn() { SZConfig.testForge = true; }

    // A nest gets its forge at stage 3, and the forge latches once ready.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_ready", m_177042_ = 200)
    public static void forgeIsReadyAtStageThree(GameTestHelper h) {
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            long g = 9_000_000L, day = 400;
            Nest n2 = ForgeTestKit.dataNest(9500, 2, g, day);
            h.m_246336_(!NestForge.ready(n2, null) && !n2.forge.ready, "A stage-2 nest has a forge");

            Nest n = ForgeTestKit.dataNest(9501, 3, g, day);
            n.forge.ready = false;

            // Without a layout the stage is judged on paper.
            h.m_246336_(!NestForge.ready(n, null), "A forge before stage 3 is built on paper");
            // A planned count past the stage end puts stage 3 as reached on paper.
            n.planned = 3_000_000;
            h.m_246336_(NestForge.ready(n, null) && n.forge.ready,
                    "A stage-3 nest past its stage on paper has no forge");

            // Once ready, the latch holds.
            n.planned = 0;
            h.m_246336_(NestForge.ready(n, null), "The latch did not hold");

            NestLayout layout = NestLayout.generate(n.plan);
            int w = layout.roomUnit(RoomType.WORKSHOP);

            // With a layout, the forge waits for the workshop to be built.
            n.ensureUnits(layout.units().size());
            Nest built = ForgeTestKit.dataNest(9502, 3, g, day);
            built.forge.ready = false;
            built.ensureUnits(layout.units().size());
            h.m_246336_(!NestForge.ready(built, layout), "A forge before the workshop is built");
            // A unit state of 2 means the unit is finished in the world.
            built.unitState[w] = 2;                                     // DONE in the world.
            h.m_246336_(NestForge.ready(built, layout) && built.forge.ready,
                    "The workshop DONE in the world did not make the forge");

            // A unit state of 3 means the workshop is blocked; this clears the latch as well.
            n.unitState[w] = 3;                                         // BLOCKED.
            h.m_246336_(!NestForge.ready(n, layout) && !n.forge.ready, "A BLOCKED workshop has a forge, or kept the latch");
            n.planned = 3_000_000;
            // A blocked workshop stays forge-less even on paper, though forge.unit still points at
            // it.
            h.m_246336_(!NestForge.ready(n, null) && !n.forge.ready && n.forge.unit == w,
                    "A BLOCKED workshop got its forge back on paper");

            // A plan with no workshop has no forge.
            Nest none = new Nest(9503, NestTestKit.dataPlan(NestTestKit.FAR_ORIGIN, Direction.EAST, 24));
            none.state = NestState.ACTIVE;
            none.stage = 3;
            none.stageEnd = new int[] { 1, 2, 3, 4 };
            none.planned = 10;
            h.m_246336_(!NestForge.ready(none, null), "A nest whose plan has no workshop has a forge");

            // With the forge switched off no nest has one.
            SZConfig.testForge = false;
            h.m_246336_(!NestForge.ready(ForgeTestKit.dataNest(9504, 3, g, day), null),
                    "forge.enabled = false has a forge");
            h.m_177412_();
        });
    }

    // The forge is set up only once no player is watching: a player stands by first
    // and sees nothing, then leaves and the forge appears.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_built", m_177042_ = 600)
    public static void crudeForgeAppearsUnwatched(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            forgeOn();
            NestLayout layout = NestManager.layout(n);

            ServerPlayer player = NestTestKit.player(h, 3, 7);
            long start = level.m_46467_();
            // The player stays near the forge for 100 ticks before the first check.
            h.m_177425_().m_177552_(() -> h.m_246336_(level.m_46467_() - start >= 100, "waiting"))
                    .m_177562_(() -> {
                        // The nest is warm, but a player is watching: no forge yet.
                        h.m_246336_(n.forge.furniture == 0
                                        && level.m_8055_(ForgeTestKit.cell(n, 0)).m_60795_(),
                                "A piece appeared next to a player: "
                                        + Integer.toBinaryString(n.forge.furniture));
                        ZenroVelTests.leave(h, player);            // The world is left unwatched.
                    })
                    .m_177552_(() -> h.m_246336_((n.forge.furniture & 0xf) == 15,
                            "The forge is not set up: " + Integer.toBinaryString(n.forge.furniture)))
                    .m_177562_(() -> {
                        // Each piece stands in its cell.
                        BlockState furnace = level.m_8055_(ForgeTestKit.cell(n, 0));
                        Direction expect = layout.anchors().forgeCells.get(0).facing();
                        h.m_246336_(furnace.m_60713_(Blocks.f_50094_)
                                        && furnace.m_61143_(FurnaceBlock.f_48683_) == expect
                                        && !furnace.m_61143_(FurnaceBlock.f_48684_),
                                "The furnace is " + furnace + ", not facing the aisle " + expect);
                        h.m_246336_(level.m_8055_(ForgeTestKit.cell(n, 1)).m_60713_(Blocks.f_50005_)
                                        && level.m_8055_(ForgeTestKit.cell(n, 2)).m_60713_(Blocks.f_50405_),
                                "The stone anvil is not there");
                        BlockPos barrel = ForgeTestKit.cell(n, 3);
                        h.m_246336_(Stockpile.isStockBarrel(level.m_7702_(barrel), n.id, "forge"),
                                "The barrel is not the nest's forge barrel");
                        // Cell 5 belongs to the larder, which a forge must never set up.
                        h.m_246336_(n.forge.skipped == 0
                                        && level.m_8055_(NestFurniture.cell(n, layout, 5)).m_60795_(),
                                "The larder was set up, or a piece skipped");
                    })
                    .m_177543_();
        });
    }

}
