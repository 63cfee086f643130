package com.zenrovel.warrior;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.ZombieBrains;
import com.zenrovel.nest.forge.ForgePlanner;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Decides which picked-up gear a warrior zombie equips: only good items
 * (rank 3 and up, or enchanted) that beat what the slot already holds.
 */
public final class Trophies {
    private Trophies() {}

    public static boolean wants(Mob mob) {
        return SZConfig.warriorTrophies() && WarriorKind.of(mob) != null;
    }

    /** The slot this item would go into, or null if the warrior should not equip it. */
    @Nullable
    public static EquipmentSlot slotFor(Mob mob, ItemStack item) {
        // Also checked in wants(), but repeated so callers may use this alone.
        if (item.m_41619_() || !SZConfig.warriorTrophies()) return null;
        WarriorKind kind = WarriorKind.of(mob);
        if (kind == null) return null;
        EquipmentSlot slot;
        // Armor uses its own slot; warrior weapons the main hand; shields the off hand.
        if (item.m_41720_() instanceof ArmorItem armor) slot = armor.m_40402_();
        else if (Role.ofItem(item) == Role.WARRIOR) slot = EquipmentSlot.MAINHAND;
        else if (WarriorKind.isShield(item)) slot = EquipmentSlot.OFFHAND;
        else return null;
        // No helmets for zombies that burn in daylight.
        if (slot == EquipmentSlot.HEAD && ZombieBrains.burnsInDaylight(mob)) return null;
        // Captains take no chestplate.
        if (kind == WarriorKind.CAPTAIN && slot == EquipmentSlot.CHEST) return null;
        // Shields only for non-captains with a free off hand that are not berserk.
        if (slot == EquipmentSlot.OFFHAND && (kind == WarriorKind.CAPTAIN
            || !mob.m_21206_().m_41619_() || Berserk.is(mob))) return null;
        // An empty slot takes any good item; a filled one only a strictly better one.
        return good(item) && better(item, mob.m_6844_(slot)) ? slot : null;
    }

    /** Rank 3 and up, or enchanted. */
    public static boolean good(ItemStack item) {
        return ForgePlanner.rank(item) >= 3 || item.m_41793_();
    }

    public static boolean better(ItemStack picked, ItemStack worn) {
        if (worn.m_41619_()) return true;
        int rank = ForgePlanner.rank(picked);
        int was = ForgePlanner.rank(worn);
        // Equal rank is decided by total enchantment levels; a full tie keeps the worn item.
        return rank > was || rank == was && levels(picked) > levels(worn);
    }

    private static int levels(ItemStack item) {
        int sum = 0;
        // Sums levels over all enchantments, so Sharpness 2 plus Unbreaking 1 counts as 3.
        for (int level : EnchantmentHelper.m_44831_(item).values()) sum += level;
        return sum;
    }
}
