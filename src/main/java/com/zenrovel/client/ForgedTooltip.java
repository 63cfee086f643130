/*
 * Adds a gray, translated line to an item's tooltip on the client whenever Forged.isForged accepts
 * the hovered stack. No other tooltip lines are touched.
 */
package com.zenrovel.client;

import com.zenrovel.nest.forge.Forged;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds a line to the tooltip of forged items.
 * */
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class ForgedTooltip {

    private ForgedTooltip() {
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        if (Forged.isForged(event.getItemStack())) {
            // The line goes at the end of whatever the tooltip list already holds when this
            // handler runs.
            event.getToolTip().add(Component.m_237115_("item.zenrovel.forged")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }
}
