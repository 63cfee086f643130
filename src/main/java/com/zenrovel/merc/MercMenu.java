package com.zenrovel.merc;

import com.zenrovel.registry.ModMenus;

import java.util.Collections;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The mercenary inventory: seven gear slots, the player's inventory and
 * hotbar, and the sapper's satchel (only a sapper takes anything into it).
 * Button 0 dismisses the mercenary after a second, confirming click.
 * Shift-clicking moves stacks between the gear, the satchel and the player.
 */
public class MercMenu extends AbstractContainerMenu {

    /** Seven gear slots. */
    public static final int GEAR = 7;
    /**
     * The quiver is slot 6, the last of the gear slots 0 to 6.
     */
    public static final int QUIVER = GEAR - 1;     // the last gear slot holds the quiver
    /**
     * Player slots run from 7 up to, but not including, 43: 27 grid slots, then 9 hotbar slots.
     */
    public static final int INV_START = GEAR, INV_END = GEAR + 36;
    /**
     * The hotbar starts at index 34, because it is added after the 27 grid slots.
     */
    public static final int HOTBAR_START = INV_START + 27;
    /** The sapper's satchel slots, and where they are drawn. */
    public static final int SATCHEL_START = INV_END, SATCHEL_END = INV_END + 9;
    /**
     * The satchel is drawn as a 3x3 grid of 18-pixel cells, starting at this corner.
     */
    public static final int SATCHEL_X = 186, SATCHEL_Y = 18;

    /**
     * This is the button id the client sends for dismissal. It is checked in m_6366_.
     */
    public static final int DISMISS = 0;
    /** How long a second click is waited for before a dismissal is forgotten. */
    public static final int CONFIRM_TICKS = 60;

    /**
     * All positions are in pixels. Slots are spaced 18 apart.
     */
    public static final int ARMOR_X = 8, ARMOR_Y = 18;
    public static final int HANDS_X = 82, HANDS_Y = 54;
    public static final int INV_Y = 102, HOTBAR_Y = 160;

    /**
     * This is compared against the squared distance, so the limit works out to 64.
     */
    public static final double REACH = 8.0;

    /** Server side the live entity; client side the entity looked up by id, or null. */
    @Nullable
    private final Mercenary merc;
    /**
     * Index 0 is merit, 1 is the merit for the next rank, and 2 is hunger.
     */
    private final ContainerData data;
    /** Game time until which a second click on dismiss confirms it; -1 when none is pending. */
    private long confirmUntil = -1;

    /** Client side: opened with the mercenary's entity id in the buffer. */
    public MercMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        // The containers start empty and are filled by the menu's sync. The mercenary is null if
        // the id does not resolve to one on this client.
        this(id, inventory,
                inventory.f_35978_.m_9236_().m_6815_(buf.m_130242_()) instanceof Mercenary m ? m : null,
                new SimpleContainer(GEAR), new SimpleContainer(9),
                new SimpleContainerData(3));
    }

    /** Server side: the containers and data read straight from the entity. */
    public MercMenu(int id, Inventory inventory, Mercenary merc) {
        // Values are read from the entity on every call, so the synced data always reflects the
        // live mercenary.
        this(id, inventory, merc, new Gear(merc), new Satchel(merc), new ContainerData() {
            public int m_6413_(int datum) {
                return switch (datum) {
                    case 0 -> merc.merit();
                    case 1 -> MercRank.next(merc.kind(), merc.rank());
                    default -> merc.hungry();
                };
            }
            // Writes are ignored. The client's copy is set by the sync, not by this object.
            public void m_8050_(int datum, int value) {}
            public int m_6499_() { return 3; }
        });
    }

    /**
     * Slots must be added in this order: gear, grid, hotbar, satchel. Each index constant above
     * depends on that order.
     */
    private MercMenu(int id, Inventory inventory, @Nullable Mercenary merc,
            Container gear, Container satchel, ContainerData data) {
        super(ModMenus.MERCENARY.get(), id);
        this.merc = merc;
        this.data = data;

        // The four armor pieces form a column, with the index rising downward.
        for (int i = 0; i < 4; i++)
            m_38897_(new GearSlot(gear, i, ARMOR_X, ARMOR_Y + i * 18));
        m_38897_(new GearSlot(gear, 4, HANDS_X, HANDS_Y));
        m_38897_(new GearSlot(gear, 5, HANDS_X + 18, HANDS_Y));
        // This shares slot 5's position. m_6659_ shows slot 5 only for a man-at-arms or standard
        // bearer and slot 6 only for a crossbowman, so the two are never both visible.
        m_38897_(new GearSlot(gear, QUIVER, HANDS_X + 18, HANDS_Y));

        // Inventory indices 9 to 35 form the main grid. Player slot 0 lands at 9 + 0 = 9.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, INV_Y + row * 18));
        // Inventory indices 0 to 8 are the hotbar, drawn below the grid.
        for (int col = 0; col < 9; col++)
            m_38897_(new Slot(inventory, col, 8 + col * 18, HOTBAR_Y));

        for (int i = 0; i < 9; i++)
            m_38897_(new SatchelSlot(satchel, i,
                    SATCHEL_X + (i % 3) * 18, SATCHEL_Y + (i / 3) * 18));

        // This registers the three data values so they sync to the client.
        m_38884_(data);
    }

    @Nullable
    public Mercenary merc() { return merc; }

    public int merit() { return data.m_6413_(0); }

    /** The merit the next rank costs; -1 at the top. */
    public int nextMerit() { return data.m_6413_(1); }

    public int hungry() { return data.m_6413_(2); }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes if the mercenary is gone, dead, leaving, not owned by this player, or
        // too far away.
        return merc != null && merc.m_6084_() && !merc.leaving()
                && merc.isOwner(player) && player.m_20280_(merc) <= REACH * REACH;
    }

    @Override
    public boolean m_6366_(Player player, int button) {
        // Any other button, or an invalid menu, is rejected without arming anything.
        if (button != DISMISS || merc == null || !m_6875_(player)) return false;
        long now = player.m_9236_().m_46467_();
        // Once the window has passed, a click only re-arms it. For example, a click at tick 100
        // arms the window until tick 160.
        if (now > confirmUntil) {      // the first click only arms the confirmation
            confirmUntil = now + CONFIRM_TICKS;
            return true;
        }
        // The pending confirmation is cleared so the next dismissal starts over.
        confirmUntil = -1;
        merc.dismiss();
        player.m_6915_();
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        // An empty or missing slot moves nothing.
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // This branch handles slots from the player's inventory. The else branch handles gear and
        // satchel slots.
        if (index >= INV_START && index < INV_END) {
            // From the player: into the gear or the satchel, else between grid and hotbar.
            if (!moveToGear(stack) && !moveToSatchel(stack)) {
                // Stacks from the grid go to the hotbar, and stacks from the hotbar go to the
                // grid.
                if (index < HOTBAR_START) {
                    if (!m_38903_(stack, HOTBAR_START, INV_END, false)) return ItemStack.f_41583_;
                } else if (!m_38903_(stack, INV_START, HOTBAR_START, false)) return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stack, INV_START, INV_END, true)) return ItemStack.f_41583_; // gear or satchel: back to the player, hotbar first
        // An emptied slot is set to empty. Otherwise the remaining count is marked changed.
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        // If nothing moved, this returns empty so the caller's shift-click loop stops.
        if (stack.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        return copy;
    }

    /** Into the gear slot it fits, if that slot is shown and free (the quiver may top up). */
    private boolean moveToGear(ItemStack stack) {
        for (int i = 0; i < GEAR; i++) {
            Slot s = f_38839_.get(i);
            // Hidden or rejecting slots are skipped. Occupied slots are skipped too, except the
            // quiver, which can merge more arrows.
            if (!s.m_6659_() || !s.m_5857_(stack) || (s.m_6657_() && i != QUIVER)) continue;
            if (m_38903_(stack, i, i + 1, false)) return true;
        }
        return false;
    }

    /** Into the satchel, if the mercenary is a sapper and the satchel takes the stack. */
    private boolean moveToSatchel(ItemStack stack) {
        // The satchel is only tried for a sapper, and only with items it accepts.
        return merc != null && merc.kind() == MercKind.SAPPER && MercGear.satchelTakes(stack)
                && m_38903_(stack, SATCHEL_START, SATCHEL_END, false);
    }

    /** The satchel, which only a sapper has and only holds what a sapper carries. */
    private final class SatchelSlot extends Slot {

        SatchelSlot(Container satchel, int index, int x, int y) { super(satchel, index, x, y); }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // A hidden satchel slot never accepts items.
            return m_6659_() && MercGear.satchelTakes(stack);
        }

        @Override
        public boolean m_6659_() {
            // The satchel is hidden when there is no mercenary on the client.
            return merc != null && merc.kind() == MercKind.SAPPER;
        }
    }

    /** The satchel container, backed by the mercenary's satchel list. */
    private static final class Satchel implements Container {

        private final Mercenary merc;

        Satchel(Mercenary merc) { this.merc = merc; }

        public int m_6643_() { return 9; }
        /**
         * The container counts as empty only when every satchel stack is empty.
         */
        public boolean m_7983_() { return merc.satchel().stream().allMatch(ItemStack::m_41619_); }
        public ItemStack m_8020_(int slot) { return merc.satchel().get(slot); }
        public ItemStack m_7407_(int slot, int n) { return ContainerHelper.m_18969_(merc.satchel(), slot, n); }
        public ItemStack m_8016_(int slot) { return ContainerHelper.m_18966_(merc.satchel(), slot); }
        public void m_6836_(int slot, ItemStack stack) { merc.satchel().set(slot, stack); }
        /**
         * Satchel changes do not trigger a record write, unlike Gear.m_6596_.
         */
        public void m_6596_() {}

        @Override
        public boolean m_6542_(Player player) {
            return merc.m_6084_() && !merc.leaving() && player.m_20280_(merc) <= REACH * REACH;
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            return merc.kind() == MercKind.SAPPER && MercGear.satchelTakes(stack);
        }

        @Override
        public void m_6211_() { Collections.fill(merc.satchel(), ItemStack.f_41583_); }
    }

    /** One of the seven gear slots. */
    private final class GearSlot extends Slot {

        GearSlot(Container gear, int index, int x, int y) { super(gear, index, x, y); }

        @Override
        public boolean m_5857_(ItemStack stack) {
            if (merc == null) return false;
            // The quiver holds only what quiverTakes allows, and only for a crossbowman.
            if (m_150661_() == QUIVER)
                return merc.kind() == MercKind.CROSSBOWMAN && MercGear.quiverTakes(stack);
            return MercGear.accepts(merc.kind(), MercGear.SLOTS[m_150661_()], stack);
        }

        @Override
        public int m_6641_() { return m_150661_() == QUIVER ? 64 : 1; }

        /** Only the slots this kind of mercenary uses are shown; with no
         *  mercenary, those of a medic. */
        @Override
        public boolean m_6659_() {
            // Without a mercenary, the medic layout is used.
            MercKind kind = merc != null ? merc.kind() : MercKind.MEDIC;
            return switch (m_150661_()) {
                // The main hand is shown for every kind except medics and NBHEVs.
                case 4 -> kind != MercKind.MEDIC && kind != MercKind.NBHEV;
                case 5 -> kind == MercKind.MAN_AT_ARMS || kind == MercKind.STANDARD_BEARER;
                case 6 -> kind == MercKind.CROSSBOWMAN;
                default -> true;
            };
        }
    }

    private static final class Gear implements Container {

        private final Mercenary merc;

        Gear(Mercenary merc) { this.merc = merc; }

        public int m_6643_() { return GEAR; }

        /**
         * The gear counts as empty only if nothing has been given and the quiver is empty.
         */
        public boolean m_7983_() { return merc.givenBits() == 0 && merc.quiver().m_41619_(); }

        public ItemStack m_8020_(int slot) {
            if (slot == QUIVER) return merc.quiver();
            EquipmentSlot s = MercGear.SLOTS[slot];
            // Equipment the mercenary was not given reads as empty, so it cannot be taken out.
            return merc.given(s) ? merc.m_6844_(s) : ItemStack.f_41583_;
        }

        /** The quiver gives out part of its stack; other pieces come out whole. */
        public ItemStack m_7407_(int slot, int n) {
            if (slot == QUIVER) {
                ItemStack q = merc.quiver();
                // An empty quiver or a non-positive count yields nothing.
                if (q.m_41619_() || n <= 0) return ItemStack.f_41583_;
                ItemStack out = q.m_41620_(n);
                // An emptied quiver is reset to the shared empty stack.
                if (q.m_41619_()) merc.setQuiver(ItemStack.f_41583_);
                return out;
            }
            // Single pieces come out whole whatever the count, as long as it is at least 1.
            return n > 0 ? m_8016_(slot) : ItemStack.f_41583_;
        }

        public ItemStack m_8016_(int slot) {
            if (slot == QUIVER) {
                ItemStack q = merc.quiver();
                // The quiver is cleared before its old stack is returned.
                merc.setQuiver(ItemStack.f_41583_);
                return q;
            }
            EquipmentSlot s = MercGear.SLOTS[slot];
            // Ungiven equipment stays on the mercenary.
            if (!merc.given(s)) return ItemStack.f_41583_;
            ItemStack out = merc.m_6844_(s);
            // Taking out the piece also hands it back, via takeBack.
            merc.takeBack(s);
            return out;
        }

        public void m_6836_(int slot, ItemStack stack) {
            if (slot == QUIVER) merc.setQuiver(stack);
            else merc.wear(MercGear.SLOTS[slot], stack);
        }

        /** Arrows stack in the quiver; the slots cap every other piece at one. */
        @Override
        public int m_6893_() { return 64; }

        public void m_6596_() {
            // Every change to the kit is saved to the mercenary's record.
            merc.writeRecord();
        }

        @Override
        public boolean m_6542_(Player player) {
            return merc.m_6084_() && !merc.leaving() && player.m_20280_(merc) <= REACH * REACH;
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            return slot == QUIVER ? merc.kind() == MercKind.CROSSBOWMAN && MercGear.quiverTakes(stack)
                    : MercGear.accepts(merc.kind(), MercGear.SLOTS[slot], stack);
        }

        @Override
        public void m_6211_() {
            // Clearing takes out every slot, including the quiver.
            for (int i = 0; i < GEAR; i++) m_8016_(i);
        }
    }
}
