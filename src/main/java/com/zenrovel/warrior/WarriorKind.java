package com.zenrovel.warrior;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ToolActions;

/**
 * A warrior's role, read from its gear: swordsman, shieldbearer or captain.
 */
public enum WarriorKind {
    SWORDSMAN(""),
    SHIELDBEARER("+shield"),
    CAPTAIN("+captain");

    private final String suffix;

    WarriorKind(String suffix) {
        this.suffix = suffix;
    }

    /** The suffix this role adds to a resident kind key; empty for the swordsman. */
    public String suffix() {
        return suffix;
    }

    /**
     * Anything other than the shield or captain suffix, null included, gives SWORDSMAN.
     */
    public static WarriorKind fromSuffix(@Nullable String suffix) {
        if (SHIELDBEARER.suffix.equals(suffix)) return SHIELDBEARER;
        return CAPTAIN.suffix.equals(suffix) ? CAPTAIN : SWORDSMAN;
    }

    /** Translation key of the role. */
    public String langKey() {
        return "zenrovel.role." + name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Any item that can block like a shield. */
    public static boolean isShield(ItemStack stack) {
        return !stack.m_41619_() && stack.canPerformAction(ToolActions.SHIELD_BLOCK);
    }

    public static boolean isBanner(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof net.minecraft.world.item.BannerItem;
    }

    /** The role for this gear; null unless the main hand holds a warrior's weapon. A banner on the chest makes a captain. */
    @Nullable
    public static WarriorKind ofGear(ItemStack main, ItemStack off, ItemStack chest) {
        // A warrior weapon in the main hand is needed first; a banner without one gives no role.
        if (Role.ofItem(main) != Role.WARRIOR) return null;
        // The banner check comes before the shield, so a captain holding a shield is still a
        // captain.
        if (isBanner(chest)) return CAPTAIN;
        return isShield(off) ? SHIELDBEARER : SWORDSMAN;
    }

    /** The role of a live mob; null for special zombies, non-warriors, or when warriors are turned off. */
    @Nullable
    public static WarriorKind of(@Nullable Mob mob) {
        if (mob == null || mob instanceof com.zenrovel.entity.SpecialZombie || !SZConfig.warriors()) return null;
        return ofGear(mob.m_21205_(), mob.m_21206_(), mob.m_6844_(EquipmentSlot.CHEST));
    }
}
