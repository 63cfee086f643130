/*
 * Registers the mercenary's client pieces on the mod event bus. During client setup it binds the
 * menu type to its screen and adds a "kind" item property to the contract. Two renderer events
 * supply the model's layer definition and the entity renderer.
 */
package com.zenrovel.client.merc;

import com.zenrovel.merc.ContractItem;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModMenus;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-side wiring for the mercenary: the menu screen, the contract's "kind" item
 * property, the model layer and the renderer.
 */
@Mod.EventBusSubscriber(modid = "zenrovel", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MercClient {
    private MercClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Queued to run on the main thread after Forge's parallel setup stage, since the screen
        // and property registrations go into shared maps. The property is the contract kind's
        // ordinal halved, so an ordinal of 3 yields 1.5 for the item model's override thresholds.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(ModMenus.MERCENARY.get(), MercScreen::new);
            // The contract's model follows the kind of mercenary it hires.
            ItemProperties.register(
                    ModItems.MERCENARY_CONTRACT.get(),
                    new ResourceLocation("zenrovel", "kind"),
                    (stack, level, entity, seed) -> ContractItem.kind(stack).ordinal() / 2.0F);
        });
    }

    @SubscribeEvent
    public static void onLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(MercenaryModel.LAYER, MercenaryModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.MERCENARY.get(), MercenaryRenderer::new);
    }
}
