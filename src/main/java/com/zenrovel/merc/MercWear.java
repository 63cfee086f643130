package com.zenrovel.merc;

import com.zenrovel.SZConfig;
import com.zenrovel.hunter.RapidCrossbow;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.common.ToolActions;

/**
 * How a mercenary's given gear wears out in duty. Wear always stops short of breaking the item.
 */
public final class MercWear {
    private MercWear() {
    }

    /** The durability a piece is never worn below: a tenth of its maximum, never less than one. */
    public static int floor(ItemStack stack) {
        // For a 250-durability item the floor is 25; for a maximum below 20 it is 1.
        return Math.max(1, stack.m_41776_() / 10);
    }

    /** Wears {@code slot} by {@code amount} durability, stopping at the floor. Returns the damage actually dealt. */
    public static int wear(Mercenary merc, EquipmentSlot slot, int amount) {
        // Wear happens only on the server, only on gear that was given to the hire, and only while
        // the config allows it.
        if (amount <= 0 || merc.m_9236_().f_46443_ || !merc.given(slot) || !SZConfig.mercsGearWears()) {
            return 0;
        }
        ItemStack stack = merc.m_6844_(slot);
        if (stack.m_41619_() || !stack.m_41763_()) {
            return 0;
        }
        // Room left before the floor: at max 250, damage 200 and floor 25 this is 25, so a request
        // for 40 deals 25.
        int room = stack.m_41776_() - stack.m_41773_() - floor(stack);
        if (room <= 0) {
            return 0;
        }
        int before = stack.m_41773_();
        // No player is passed, as a hire is not one.
        stack.m_220157_(Math.min(amount, room), merc.m_217043_(), null);
        // Returns the measured change, because Unbreaking can make the actual damage smaller than
        // the amount requested.
        return stack.m_41773_() - before;
    }

    // --- The weapon, in duty. ------------------------------------------------------------------

    /** A melee blow: wears the main hand by one, unless it holds a crossbow. */
    public static void blow(Mercenary merc) {
        ItemStack hand = merc.m_21205_();
        // Crossbows wear per shot through shot(), so a melee swing with one costs nothing.
        if (!(hand.m_41720_() instanceof CrossbowItem) && !(hand.m_41720_() instanceof RapidCrossbow)) {
            wear(merc, EquipmentSlot.MAINHAND, 1);
        }
    }

    /** One shot: wears the weapon by one, or by three for a crossbow with Multishot. */
    public static void shot(Mercenary merc, ItemStack weapon) {
        boolean multi = weapon.m_41720_() instanceof CrossbowItem
                && EnchantmentHelper.m_44843_(Enchantments.f_44959_, weapon) > 0;
        wear(merc, EquipmentSlot.MAINHAND, multi ? 3 : 1);
    }

    // --- The shield, in duty. ------------------------------------------------------------------

    /** Wears the shield that took a blow of {@code amount}, in proportion to the blow. */
    public static void shield(Mercenary merc, float amount) {
        if (amount < 3.0F) {
            return; // too light to wear the shield
        }
        // The shield in the hand being used, otherwise the off-hand.
        EquipmentSlot slot = merc.m_6117_() && merc.m_7655_() == InteractionHand.MAIN_HAND
                ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
        if (merc.m_6844_(slot).canPerformAction(ToolActions.SHIELD_BLOCK)) {
            // A 5.7 blow wears the shield by 6.
            wear(merc, slot, 1 + Mth.m_14143_(amount));
        }
    }

    // --- The armour, in duty. ------------------------------------------------------------------

    /** Wears the armour (or only the helmet) that took a hit of {@code amount}. */
    public static void armor(Mercenary merc, DamageSource source, float amount, boolean helmetOnly) {
        if (amount <= 0) {
            return;
        }
        // Larger blows wear more; every piece takes at least one.
        int each = (int) Math.max(1.0F, amount / 4.0F);
        for (EquipmentSlot slot : helmetOnly ? new EquipmentSlot[] {EquipmentSlot.HEAD} : MercGear.ARMOR) {
            ItemStack stack = merc.m_6844_(slot);
            // Fire damage does not wear fire-resistant armour.
            if (stack.m_41720_() instanceof ArmorItem && !(source.m_269533_(DamageTypeTags.f_268745_) && stack.m_41720_().m_41475_())) {
                wear(merc, slot, each);
            }
        }
    }
}
