package com.zenrovel.nest.farm;

import com.zenrovel.nest.forge.Forged;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/**
 * Which loot counts as a trophy, and where the trophy room shows it: armour on the stands, rare
 * or named things in the frames, a bed on the floor and a patterned banner on the wall. What the
 * nest forged itself is never a trophy, and neither is plain stuff like cobblestone.
 */
public final class TrophyRules {

    private TrophyRules() {}

    /** A bed: in the trophy room, and as a stolen bed in the dossiers. */
    public static boolean bed(ItemStack stack) {
        return !stack.m_41619_() && stack.m_204117_(ItemTags.f_13146_);
    }

    /** The stand slot an armour trophy goes to, or null for anything else. */
    @Nullable
    public static EquipmentSlot armour(ItemStack stack) {
        // Forged stacks never go on a stand, and only an ArmorItem gets as far as the slot test.
        if (stack.m_41619_() || Forged.isForged(stack) || !(stack.m_41720_() instanceof ArmorItem armour)) return null;
        EquipmentSlot slot = armour.m_40402_();
        // A slot whose type is not ARMOR gives null, so such an item is neither a stand trophy
        // nor, being an ArmorItem, a frame one.
        return slot.m_20743_() == EquipmentSlot.Type.ARMOR ? slot : null;
    }

    /** A banner worth showing: one with patterns on it. */
    public static boolean banner(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof BannerItem)) return false;
        CompoundTag data = BlockItem.m_186336_(stack);
        // A banner with no stored data, or with an empty pattern list, is not shown.
        return data != null && !data.m_128437_("Patterns", 10).isEmpty();
    }

    /** A thing for a frame: named or rare, and neither armour, a bed nor a banner. */
    public static boolean framed(ItemStack stack) {
        // These exclusions give each trophy one place only: a rare banner, bed or piece of armour
        // never also lands in a frame.
        if (stack.m_41619_() || Forged.isForged(stack) || stack.m_41720_() instanceof ArmorItem
                || bed(stack) || stack.m_41720_() instanceof BannerItem) return false;
        // Either test alone is enough, and any rarity but COMMON passes.
        return stack.m_41788_() || stack.m_41791_() != Rarity.COMMON;
    }
}
