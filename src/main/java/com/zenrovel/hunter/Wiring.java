package com.zenrovel.hunter;

import com.zenrovel.nest.NestAccess;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/**
 * Feeding a ballista from nearby containers and reading redstone signals
 * at an entity's position.
 */
public final class Wiring {

    /** How many bolts one feeding carries up. */
    static final int FEED_MAX = 8;

    private Wiring() {}

    /** Whether the entity's cell or the one below it receives a redstone signal.
     * Answers false off the server or when the surroundings are not loaded. */
    public static boolean signal(Entity e) {
        BlockPos cell = e.m_20183_();
        // Both cells are read only when the surroundings are loaded, so no chunk is loaded to
        // answer.
        if (e.m_9236_() instanceof ServerLevel server && NestAccess.loadedAround(server, cell)) {
            return server.m_276867_(cell) || server.m_276867_(cell.m_7495_());
        }
        return false;
    }

    /** Top the racks up from any container beside the ballista's feed cells. */
    static void feed(Ballista b) {
        feed(b, false);
    }

    /**
     * Top the racks up from containers beside the ballista's feed cells, at most
     * {@link #FEED_MAX} bolts. A stocked rack takes more of what it holds; an
     * empty rack prefers a kind the other rack does not hold.
     *
     * @param chestsOnly only chests and barrels may feed the racks
     */
    static void feed(Ballista b, boolean chestsOnly) {
        if (!(b.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        List<Container> containers = new ArrayList<>();
        List<Direction> faces = new ArrayList<>();
        List<BlockPos> centres = b.feedCells();
        // A cell that is itself a feed cell is skipped so the ballista never feeds from its own
        // footprint.
        Set<BlockPos> seen = new HashSet<>(); // a cell beside two feed cells is checked once
        for (BlockPos centre : centres) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos at = centre.m_121945_(d);
                if (!centres.contains(at) && seen.add(at)
                        && NestAccess.loaded(server, at)) {
                    BlockEntity be = server.m_7702_(at);
                    if (be instanceof Container container && !KeptBarrels.kept(be)
                            && (!chestsOnly || be instanceof ChestBlockEntity
                            || be instanceof BarrelBlockEntity)) {
                        containers.add(container);
                        // The container is reached from the feed cell's side, so the opposite
                        // direction is the face asked for slots.
                        faces.add(d.m_122424_());
                    }
                }
            }
        }
        if (containers.isEmpty()) {
            return;
        }
        int budget = FEED_MAX;
        // The current side is served first, then the other one.
        int[] order = { b.side(), 1 - b.side() };
        for (int side : order) {
            if (!b.rack(side).m_41619_()) {
                // Stocked racks are topped up first, each drawing from what remains of the shared
                // budget.
                budget -= take(b, containers, faces, side, b.rack(side), budget);
            }
        }
        for (int side : order) {
            // Empty racks are filled only if budget remains after topping up.
            if (budget <= 0 || !b.rack(side).m_41619_()) {
                continue;
            }
            ItemStack kind = first(b, containers, faces, side, b.rack(1 - side));
            if (!kind.m_41619_()) {
                budget -= take(b, containers, faces, side, kind, budget);
            }
        }
    }

    /**
     * Refill the racks from one chest, up to budget bolts. Stocked racks are
     * topped up first; an empty rack takes heavy bolts when it accepts them and
     * the chest has some. Returns the number of bolts moved.
     */
    static int refill(Ballista b, Container chest, int budget) {
        List<Container> containers = List.of(chest);
        // A single chest is read from its top face.
        List<Direction> faces = List.of(Direction.UP);
        int took = 0;
        int[] order = { b.side(), 1 - b.side() };
        for (int side : order) {
            // Sides at or past the rack count are skipped, so a one-rack ballista never touches
            // side 1.
            if (side < b.racks() && !b.rack(side).m_41619_() && took < budget) {
                took += take(b, containers, faces, side, b.rack(side), budget - took);
            }
        }
        ItemStack heavy = new ItemStack(ModItems.HEAVY_BOLT.get());
        for (int side : order) {
            if (side < b.racks() && b.rack(side).m_41619_() && took < budget) {
                // Heavy bolts are preferred only if this rack accepts them and the chest holds at
                // least one.
                ItemStack kind = b.accepts(heavy, side) && has(chest, heavy)
                        ? heavy : first(b, containers, faces, side, b.rack(1 - side));
                if (!kind.m_41619_()) {
                    took += take(b, containers, faces, side, kind, budget - took);
                }
            }
        }
        return took;
    }

    private static boolean has(Container c, ItemStack kind) {
        for (int i = 0; i < c.m_6643_(); i++) {
            if (ItemStack.m_150942_(c.m_8020_(i), kind)) {
                return true;
            }
        }
        return false;
    }

    /** Move up to budget bolts of this kind from the containers to a rack, as far as the rack has room. */
    private static int take(Ballista b, List<Container> containers, List<Direction> faces,
                            int side, ItemStack kind, int budget) {
        // The amount is bounded both by the budget and by the room left in the rack; a full rack
        // gives zero and the loop never runs.
        int want = Math.min(budget, b.rackSize() - b.rack(side).m_41613_());
        int took = 0;
        for (int c = 0; c < containers.size() && took < want; c++) {
            Container container = containers.get(c);
            for (int slot : slotsOf(container, faces.get(c))) {
                ItemStack stack = container.m_8020_(slot);
                if (took < want && !stack.m_41619_()
                        && ItemStack.m_150942_(stack, kind)
                        && takeable(container, slot, stack, faces.get(c))) {
                    // The removed stack may hold fewer than asked, so the count added comes from
                    // what came out.
                    int n = Math.min(want - took, stack.m_41613_());
                    ItemStack out = container.m_7407_(slot, n);
                    if (!out.m_41619_()) {
                        ItemStack rack = b.rack(side);
                        // An empty rack takes the removed stack itself; a stocked one is resized
                        // to the sum.
                        b.setRack(side, rack.m_41619_() ? out
                                : rack.m_255036_(rack.m_41613_() + out.m_41613_()));
                        took += out.m_41613_();
                        container.m_6596_();
                    }
                }
            }
        }
        if (took > 0) {
            // The load sound plays once per call, and only if something moved.
            b.m_5496_(b.loadSound(), 0.6F, 0.8F);
        }
        return took;
    }

    /** The first bolt in the containers the rack accepts, as a single-item stack.
     * The first pass skips the kind the other rack holds; the second takes any. */
    private static ItemStack first(Ballista b, List<Container> containers, List<Direction> faces,
                                   int side, ItemStack other) {
        for (int pass = 0; pass < 2; pass++) {
            for (int c = 0; c < containers.size(); c++) {
                Container container = containers.get(c);
                for (int slot : slotsOf(container, faces.get(c))) {
                    ItemStack stack = container.m_8020_(slot);
                    if (!stack.m_41619_() && b.accepts(stack, side)
                            && (pass == 1 || other.m_41619_()
                            || !ItemStack.m_150942_(stack, other))
                            && takeable(container, slot, stack, faces.get(c))) {
                        // Only the kind is returned, one item, without taking anything from the
                        // container.
                        return stack.m_255036_(1);
                    }
                }
            }
        }
        return ItemStack.f_41583_;
    }

    private static int[] slotsOf(Container container, Direction face) {
        if (container instanceof WorldlyContainer worldly) {
            // Sided containers expose only the slots open on that face.
            return worldly.m_7071_(face);
        }
        int[] all = new int[container.m_6643_()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        return all;
    }

    private static boolean takeable(Container container, int slot, ItemStack stack, Direction face) {
        // Sided containers must also allow extraction from that face.
        return container.m_271862_(container, slot, stack)
                && (!(container instanceof WorldlyContainer worldly)
                || worldly.m_7157_(slot, stack, face));
    }
}
