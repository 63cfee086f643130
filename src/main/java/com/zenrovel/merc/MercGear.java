package com.zenrovel.merc;

import javax.annotation.Nullable;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

/** MercGear — what fits on a mercenary, and in his quiver and satchel. */
public final class MercGear {

    /** Every slot a mercenary fills, in the order {@link #slotFor} tries them. */
    public static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};
    /** The worn armour slots. */
    public static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** Quiver stack cap. */
    public static final int QUIVER_MAX = 64;
    /** Satchel size. */
    public static final int SATCHEL = 9;

    private MercGear() { }

    /** Whether {@code stack} may be worn or held in {@code slot} on an {@code kind} mercenary. */
    public static boolean accepts(MercKind kind, EquipmentSlot slot, ItemStack stack) {
        if (stack.m_41619_()) return false;
        // Any armour piece goes in its own armour slot whatever the kind; the kind only rules the
        // hands.
        if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
            return stack.m_41720_() instanceof ArmorItem armor && armor.m_40402_() == slot;
        }
        return switch (kind) {
            case CROSSBOWMAN -> slot == EquipmentSlot.MAINHAND
                    && (stack.m_41720_() instanceof CrossbowItem
                        || stack.m_41720_() instanceof com.zenrovel.hunter.RapidCrossbow);
            case MAN_AT_ARMS -> slot == EquipmentSlot.MAINHAND
                    ? (stack.m_41720_() instanceof SwordItem || stack.m_41720_() instanceof AxeItem)
                    : stack.m_41720_() instanceof net.minecraft.world.item.ShieldItem;
            case MEDIC -> false;
            // Engineer holds a blade in the main hand and nothing in the off-hand.
            case ENGINEER -> slot == EquipmentSlot.MAINHAND && blade(stack);
            case STANDARD_BEARER -> slot == EquipmentSlot.MAINHAND ? blade(stack)
                    : stack.m_41720_() instanceof net.minecraft.world.item.BannerItem;
            case SAPPER -> slot == EquipmentSlot.MAINHAND
                    && (blade(stack) || stack.m_41720_() instanceof net.minecraft.world.item.ShovelItem);
            case NBHEV -> false;
            // Only the main hand is accepted, so no off-hand item ever fits.
            case BLIMEY -> slot == EquipmentSlot.MAINHAND && blade(stack); // never a shield
        };
    }

    private static boolean blade(ItemStack stack) {
        return stack.m_41720_() instanceof SwordItem || stack.m_41720_() instanceof AxeItem;
    }

    /** Traps and braces live in the satchel, never the quiver. */
    public static boolean satchelTakes(ItemStack stack) {
        return stack.m_150930_(com.zenrovel.registry.ModItems.BEAR_TRAP.get())
                || stack.m_150930_(com.zenrovel.registry.ModItems.WALL_BRACE.get());
    }

    /** The first slot {@code stack} fits, or null. The mainhand is checked before the offhand. */
    @Nullable
    public static EquipmentSlot slotFor(MercKind kind, ItemStack stack) {
        // SLOTS order decides: armour first, then main hand before off-hand, so a sword on a
        // Man-at-Arms goes to the main hand.
        for (EquipmentSlot slot : SLOTS) {
            if (accepts(kind, slot, stack)) return slot;
        }
        return null;
    }

    /** Whether {@code stack} is ammunition a man may carry in his quiver. */
    public static boolean quiverTakes(ItemStack stack) {
        if (stack.m_150930_(net.minecraft.world.item.Items.f_42412_)
                || stack.m_150930_(net.minecraft.world.item.Items.f_42738_)
                || stack.m_150930_(net.minecraft.world.item.Items.f_42737_)) return true;
        return stack.m_41720_() instanceof com.zenrovel.hunter.HunterArrowItem arrow
                && (arrow.kind == com.zenrovel.hunter.ArrowKind.PIERCING
                    || arrow.kind == com.zenrovel.hunter.ArrowKind.FIRE);
    }

    /**
     * Moves quiverable stacks from {@code c} into the quiver up to {@link #QUIVER_MAX};
     * returns the count moved.
     */
    public static int fillQuiver(Mercenary merc, Container c) {
        // Works on a copy and sets it back only if something moved, so a failed fill leaves the
        // quiver unchanged.
        ItemStack quiver = merc.quiver().m_41777_();
        int taken = 0;
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack stack = c.m_8020_(i);
            if (stack.m_41619_() || !quiverTakes(stack)) continue;
            // The quiver holds one kind of stack; stacks that differ in item or tags are skipped.
            if (quiver.m_41619_() || ItemStack.m_150942_(quiver, stack)) {
                // Capped by both QUIVER_MAX and the item's own stack size; e.g. a quiver of 60
                // arrows takes 4 more.
                int room = Math.min(QUIVER_MAX, stack.m_41741_()) - quiver.m_41613_();
                if (room <= 0) {
                    // Once the cap is reached no later slot can add more, so the scan stops.
                    break; // full
                }
                int n = Math.min(room, stack.m_41613_());
                if (quiver.m_41619_()) quiver = stack.m_255036_(n); else quiver.m_41769_(n);
                stack.m_41774_(n);
                if (stack.m_41619_()) c.m_6836_(i, ItemStack.f_41583_);
                taken += n;
            }
        }
        if (taken > 0) {
            merc.setQuiver(quiver);
            c.m_6596_();
        }
        return taken;
    }
}
