package com.zenrovel.hunter;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bracers: a tag on the chest piece that speeds up drawing bows and
 * loading crossbows for whoever wears it.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Bracers {

    public static final String TAG = "SzBracers";
    /** Reload time multiplier while wearing the bracers. */
    public static final float RELOAD_FACTOR = 0.67f;

    private Bracers() {}

    public static boolean on(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41783_() != null
            && stack.m_41783_().m_128471_(TAG);
    }

    public static boolean has(@Nullable LivingEntity who) {
        return who != null && on(who.m_6844_(EquipmentSlot.CHEST));
    }

    public static float reloadFactor(@Nullable LivingEntity who) {
        return has(who) ? RELOAD_FACTOR : 1.0f;
    }

    /**
     * Whether this tick of use skips one more: every third tick while a
     * crossbow is still loading, every fifth while a bow is drawn.
     */
    public static boolean extraTick(ItemStack stack, int elapsed) {
        if (stack.m_41720_() instanceof CrossbowItem) {
            // Only while not yet charged; once loaded, the crossbow's use timer is left alone.
            return !CrossbowItem.m_40932_(stack) && elapsed % 3 == 1;
        }
        if (stack.m_41720_() instanceof BowItem) {
            // Every fifth tick off a bow's draw is a smaller speed-up than the crossbow's every
            // third.
            return elapsed % 5 == 3;
        }
        return false;
    }

    /**
     * Shortens the use timer of bows and crossbows for a wearer of the
     * bracers, never below one tick left.
     */
    @SubscribeEvent
    public static void onUseTick(LivingEntityUseItemEvent.Tick event) {
        ItemStack stack = event.getItem();
        int remaining = event.getDuration();
        // Leaves at least one tick so the item's own finish on the last tick still runs.
        if (remaining <= 1
                || !(stack.m_41720_() instanceof CrossbowItem
                || stack.m_41720_() instanceof BowItem)
                || !has(event.getEntity())) {
            return;
        }
        // Elapsed ticks are the item's full use duration minus what remains.
        if (extraTick(stack, stack.m_41779_() - remaining)) {
            event.setDuration(remaining - 1);
        }
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        if (on(event.getItemStack())) {
            event.getToolTip().add(
                Component.m_237115_("tooltip.zenrovel.bracers")
                    .m_130940_(ChatFormatting.DARK_GREEN));
        }
    }
}
