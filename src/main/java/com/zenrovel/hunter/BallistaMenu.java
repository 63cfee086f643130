package com.zenrovel.hunter;

import com.zenrovel.registry.ModMenus;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

/**
 * Menu for loading a ballista's racks. Large racks are shown as four slots, each rack
 * split over two of them.
 */
public class BallistaMenu extends AbstractContainerMenu {
    public static final int RACKS = 2;
    public static final int INV_START = RACKS;
    public static final int INV_END = RACKS + 36;
    public static final int HOTBAR_START = INV_START + 27;
    // Rack slot positions either side of the display.
    public static final int LEFT_X = 35;
    public static final int RIGHT_X = 125;
    public static final int RACK_Y = 35;
    /** Offset to the extra slot beside each rack slot on the 4-slot screen. */
    public static final int HALF_STEP = 18;

    private final @Nullable Ballista ballista;
    private final Container racks;

    /** Distance within which the player may use the screen. */
    public static final double REACH = 8.0;

    /** Number of rack slots shown. */
    private final int rackSlots;

    private final int invStart, invEnd, hotbarStart;

    /** Opens the screen, sending the entity id, slot count and per-slot limit to the client. */
    public static void open(ServerPlayer player, Ballista ballista, Component title) {
        int slots = slotsFor(ballista);
        // Four-slot screens limit each slot to half a rack.
        int max = slots > RACKS ? halfOf(ballista) : ballista.rackSize();
        NetworkHooks.openScreen(player,
                new SimpleMenuProvider((id, inv, p) -> new BallistaMenu(id, inv, ballista), title),
                buf -> {
                    buf.m_130130_(ballista.m_19879_());
                    buf.m_130130_(slots);
                    buf.m_130130_(max);
                });
    }

    /** Per-slot limit when each rack is split over two slots. */
    static int halfOf(Ballista ballista) {
        // Half a rack, clamped to between 1 and 16 per slot; a rack of 1 still yields a limit of
        // 1, and a rack of 40 gives 16.
        return Math.min(16, Math.max(1, ballista.rackSize() / 2));
    }

    /** One slot for a single rack, four when racks hold more than 16, otherwise two. */
    public static int slotsFor(Ballista ballista) {
        if (ballista.racks() == 1) return 1;
        // Racks above 16 are split over four slots, so a rack of 32 shows as two slots of 16 per
        // side.
        return ballista.rackSize() > 16 ? 4 : RACKS;
    }

    /** Client side: reads the entity id, then the rack slot count, then the per-slot limit. */
    public BallistaMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Reads must follow the write order in open: entity id, slot count, limit. A missing or
        // non-ballista entity leaves the menu without an entity.
        this(id, inv, inv.f_35978_.m_9236_().m_6815_(buf.m_130242_()) instanceof Ballista b ? b : null,
                buf.m_130242_(), buf.m_130242_());
    }

    /** Client only: the rack slots mirrored in a plain container. */
    private BallistaMenu(int id, Inventory inv, @Nullable Ballista ballista, int slots, int maxStack) {
        // Clamped to at least 1 so a zero limit from the buffer still lets slots hold something.
        this(id, inv, ballista, new Mirror(slots, Math.max(1, maxStack)));
    }

    public BallistaMenu(int id, Inventory inv, Ballista ballista) {
        // Server side chooses the container by the same rule the client receives, so slot counts
        // match on both ends.
        this(id, inv, ballista, slotsFor(ballista) > RACKS
                ? new Halves(ballista) : new Racks(ballista, slotsFor(ballista)));
    }

    private BallistaMenu(int id, Inventory inv, @Nullable Ballista ballista, Container racks) {
        super(ModMenus.BALLISTA.get(), id);
        this.ballista = ballista;
        this.racks = racks;
        rackSlots = racks.m_6643_();
        // Inventory indexes shift with the rack slot count (1, 2 or 4), so they are kept per
        // instance rather than using the constants.
        invStart = rackSlots;
        invEnd = invStart + 36;
        hotbarStart = invStart + 27;
        if (rackSlots > RACKS) {
            // Two slots on each side of the display.
            m_38897_(new RackSlot(racks, 0, LEFT_X - HALF_STEP, RACK_Y));
            m_38897_(new RackSlot(racks, 1, LEFT_X, RACK_Y));
            m_38897_(new RackSlot(racks, 2, RIGHT_X, RACK_Y));
            m_38897_(new RackSlot(racks, 3, RIGHT_X + HALF_STEP, RACK_Y));
        } else if (rackSlots == 1) {
            m_38897_(new RackSlot(racks, 0, 35, RACK_Y));
        } else {
            m_38897_(new RackSlot(racks, 0, LEFT_X, RACK_Y));
            m_38897_(new RackSlot(racks, 1, RIGHT_X, RACK_Y));
        }
        // Player inventory, the vanilla grid.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++)
            m_38897_(new Slot(inv, col, 8 + col * 18, 142));
    }

    public @Nullable Ballista ballista() {
        return ballista;
    }

    public int rackSlots() {
        return rackSlots;
    }

    /** Rack side owning a slot; four-slot screens pair consecutive slots per side. */
    public int sideOf(int rackSlot) {
        // On four-slot screens slots 0 and 1 belong to side 0 and slots 2 and 3 to side 1.
        return rackSlots > RACKS ? rackSlot / 2 : rackSlot;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The screen closes once the entity is gone or the player moves beyond REACH.
        return ballista != null && ballista.m_6084_()
                && player.m_20280_(ballista) <= REACH * REACH;
    }

    /** Whether a side takes the stack; without the entity, any bolt is taken. */
    private static boolean takes(@Nullable Ballista ballista, int side, ItemStack stack) {
        // On the client without an entity, any bolt is allowed and the server decides the real
        // placement.
        return ballista == null
                ? BoltKind.of(stack) != null : ballista.accepts(stack, side);
    }

    /** Rack slot that refuses anything its side cannot take. */
    private final class RackSlot extends Slot {
        RackSlot(Container racks, int index, int x, int y) {
            super(racks, index, x, y);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return takes(ballista, sideOf(m_150661_()), stack)
                    && f_40218_.m_7013_(m_150661_(), stack);
        }

        @Override
        public int m_6641_() {
            return f_40218_.m_6893_();
        }
    }

    /** Client-side stand-in that reports the server's per-slot limit. */
    private static final class Mirror extends SimpleContainer {
        private final int max;
        Mirror(int slots, int max) {
            super(slots);
            this.max = max;
        }

        @Override
        public int m_6893_() {
            return max;
        }
    }

    /** Four-slot view: each of the two racks split across two slots. */
    static final class Halves implements Container {
        private final Ballista ballista;
        private final ItemStack[] halves = {ItemStack.f_41583_, ItemStack.f_41583_,
                ItemStack.f_41583_, ItemStack.f_41583_};
        /** Last rack stack seen per side, to notice writes made straight through {@link Ballista#setRack}. */
        private final ItemStack[] seen = new ItemStack[RACKS];

        Halves(Ballista ballista) {
            this.ballista = ballista;
        }

        /**
         * Re-splits a rack into its two halves only when the entity holds a different stack
         * instance than last seen; identity, not contents, is compared.
         */
        private void sync(int side) {
            ItemStack stack = ballista.rack(side);
            if (seen[side] == stack) return;
            seen[side] = stack;
            // The first half takes up to the per-slot limit and the rest goes to the second; a
            // 20-bolt rack with a limit of 16 splits 16 and 4.
            int max = stack.m_41619_()
                    ? 0 : Math.min(stack.m_41741_(), m_6893_());
            int first = Math.min(max, stack.m_41613_());
            halves[2 * side] = first > 0 ? stack.m_255036_(first) : ItemStack.f_41583_;
            halves[2 * side + 1] = stack.m_41613_() > first
                    ? stack.m_255036_(stack.m_41613_() - first) : ItemStack.f_41583_;
        }

        /**
         * Merges both halves back into one rack stack and writes it to the entity; clearing seen
         * forces the following sync to re-split from what the entity now holds.
         */
        private void join(int side) {
            ItemStack a = halves[2 * side], b = halves[2 * side + 1];
            ItemStack rack;
            if (a.m_41619_()) rack = b.m_41777_();
            else if (b.m_41619_() || ItemStack.m_150942_(a, b)) rack = a.m_255036_(a.m_41613_() + b.m_41613_());
            else rack = a.m_41777_(); // mismatched halves: only the first is kept
            ballista.setRack(side, rack);
            seen[side] = null;
            sync(side);
        }

        @Override
        public int m_6643_() {
            return RACKS * RACKS;
        }

        @Override
        public boolean m_7983_() {
            return ballista.rack(0).m_41619_() && ballista.rack(1).m_41619_();
        }

        @Override
        public ItemStack m_8020_(int slot) {
            // Slots 0 and 1 map to side 0 and slots 2 and 3 to side 1.
            sync(slot / RACKS);
            return halves[slot];
        }

        @Override
        public ItemStack m_7407_(int slot, int amount) {
            sync(slot / RACKS);
            ItemStack half = halves[slot];
            if (half.m_41619_() || amount <= 0) return ItemStack.f_41583_;
            // The half is shrunk in place before join so the removed amount leaves the rack.
            ItemStack taken = half.m_41620_(amount);
            join(slot / RACKS);
            return taken;
        }

        @Override
        public ItemStack m_8016_(int slot) {
            sync(slot / RACKS);
            ItemStack half = halves[slot];
            halves[slot] = ItemStack.f_41583_;
            join(slot / RACKS);
            return half;
        }

        @Override
        public void m_6836_(int slot, ItemStack stack) {
            sync(slot / RACKS);
            halves[slot] = stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
            join(slot / RACKS);
        }

        @Override
        public int m_6893_() {
            return halfOf(ballista);
        }

        @Override
        public void m_6596_() {
            for (int side = 0; side < RACKS; side++) {
                // Unchanged rack: write the halves back; changed rack: split it again.
                if (seen[side] == ballista.rack(side)) join(side);
                else sync(side);
            }
        }

        @Override
        public boolean m_6542_(Player player) {
            return ballista.m_6084_() && player.m_20280_(ballista) <= REACH * REACH;
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            int side = slot / RACKS;
            if (!takes(ballista, side, stack)) return false;
            // One bolt type per side.
            sync(side);
            // slot ^ 1 is the other half of the same side, which must hold the same item so join
            // does not drop one half.
            ItemStack other = halves[slot ^ 1];
            return other.m_41619_() || ItemStack.m_150942_(other, stack);
        }

        @Override
        public void m_6211_() {
            ballista.setRack(0, ItemStack.f_41583_);
            ballista.setRack(1, ItemStack.f_41583_);
        }
    }

    /** The racks presented directly as a Container for the screen. */
    private static final class Racks implements Container {
        private final Ballista ballista;
        private final int size;
        Racks(Ballista ballista, int size) { this.ballista = ballista; this.size = size; }

        @Override public int m_6643_() { return size; }
        @Override public boolean m_7983_() {
            return ballista.rack(0).m_41619_() && (size < RACKS || ballista.rack(1).m_41619_());
        }
        @Override public ItemStack m_8020_(int slot) { return ballista.rack(slot); }
        @Override public ItemStack m_7407_(int slot, int amount) {
            ItemStack stack = ballista.rack(slot);
            if (stack.m_41619_() || amount <= 0) return ItemStack.f_41583_;
            // The rest is written back before the taken part is returned, so the entity never
            // holds both.
            int split = Math.min(amount, stack.m_41613_());
            ballista.setRack(slot, stack.m_255036_(stack.m_41613_() - split));
            return stack.m_255036_(split);
        }
        @Override public ItemStack m_8016_(int slot) {
            ItemStack stack = ballista.rack(slot);
            ballista.setRack(slot, ItemStack.f_41583_);
            // A copy is returned so the caller's stack is separate from the one the entity held.
            return stack.m_41777_();
        }
        @Override public void m_6836_(int slot, ItemStack stack) { ballista.setRack(slot, stack); }
        @Override public int m_6893_() { return ballista.rackSize(); }
        @Override public void m_6596_() {
            // Set each rack again so the entity registers the change.
            for (int side = 0; side < size; side++) ballista.setRack(side, ballista.rack(side));
        }
        @Override public boolean m_6542_(Player player) {
            return ballista.m_6084_() && player.m_20280_(ballista) <= REACH * REACH;
        }
        @Override public boolean m_7013_(int slot, ItemStack stack) {
            return takes(ballista, slot, stack);
        }
        @Override public void m_6211_() {
            for (int side = 0; side < size; side++) ballista.setRack(side, ItemStack.f_41583_);
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // Rack slots come first, so any index below rackSlots is a rack; those move to the player
        // inventory, filling from the end.
        if (index < rackSlots) {
            if (!m_38903_(stack, invStart, invEnd, true)) return ItemStack.f_41583_;
        } else if (takes(ballista, 0, stack)
                || (rackSlots > 1 && takes(ballista, 1, stack))) {
            // Bolts go to the racks.
            if (!m_38903_(stack, 0, rackSlots, false)) return ItemStack.f_41583_;
        } else if (index < hotbarStart) {
            // Other items move between the main inventory and the hotbar.
            if (!m_38903_(stack, hotbarStart, invEnd, false)) return ItemStack.f_41583_;
        } else if (!m_38903_(stack, invStart, hotbarStart, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_); else slot.m_6654_();
        // Nothing moved, so an empty stack is returned to stop the shift-click loop.
        if (stack.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        return copy;
    }
}
