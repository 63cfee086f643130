/*
 * During common setup on the mod bus, this registers dispenser throws for every hunter arrow kind
 * and for the splash and lingering holy water, then adds the holy-water brewing recipes.
 */
package com.zenrovel.hunter;

import com.zenrovel.registry.ModItems;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** Registers the hunter dispenser behaviours and the holy-water brewing recipes. */
@Mod.EventBusSubscriber(modid = "zenrovel", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HunterSetup {

    private HunterSetup() {}

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs these registrations later on the main thread instead of the parallel
        // setup threads.
        event.enqueueWork(() -> {
            HunterArrowItem.registerDispensers();
            HolyWaterItem.registerDispensers(ModItems.SPLASH_HOLY_WATER.get(), ModItems.LINGERING_HOLY_WATER.get());
            HolyWaterBrewing.register();
        });
    }
}
