package com.zenrovel.warrior;

import com.zenrovel.ai.Role;

import net.minecraft.world.item.ItemStack;

/**
 * Bit flags for the cosmetic layers a warrior shows, derived from its gear.
 */
public final class WarriorLook {
    private WarriorLook() {}

    public static final int BANDANA = 1;
    public static final int HAT = 2;
    public static final int TRICORN = 4;
    public static final int BACK_BANNER = 8;

    /** The look flags for this gear; 0 when not a warrior or when a head item is worn by a non-captain. */
    public static int of(ItemStack main, ItemStack off, ItemStack head, ItemStack chest) {
        if (Role.ofItem(main) != Role.WARRIOR) return 0;
        // A captain always shows the back banner, and also the tricorn when his head slot is
        // empty.
        if (WarriorKind.isBanner(chest)) return head.m_41619_() ? BACK_BANNER + TRICORN : BACK_BANNER;
        // A head item hides the bandana and hat of non-captains.
        if (!head.m_41619_()) return 0;
        return WarriorKind.isShield(off) ? HAT : BANDANA;
    }
}
