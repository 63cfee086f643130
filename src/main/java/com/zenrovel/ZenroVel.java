/*
 * Forge instantiates this entry class for the mod id "zenrovel". Its constructor attaches every
 * deferred register to the mod event bus and registers the recipe condition serializer. It then
 * registers the common and client config specs, sets up networking and finally calls init on
 * WarMaps and Lessons. All of this happens in the constructor because deferred registers must be
 * attached before the registry events fire.
 */
package com.zenrovel;

import com.mojang.logging.LogUtils;
import com.zenrovel.hunter.HuntersCondition;
import com.zenrovel.nest.hq.WarMaps;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.registry.ModBlockEntities;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModCreativeTab;
import com.zenrovel.registry.ModEffects;
import com.zenrovel.registry.ModEnchantments;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModMenus;
import com.zenrovel.registry.ModRecipes;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.world.SpecialZombieSpawns;

import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(ZenroVel.MODID)
public class ZenroVel {
    public static final String MODID = "zenrovel";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ZenroVel() {
        // Deferred registers listen on this mod event bus for registry events.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModBlocks.BLOCKS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModCreativeTab.TABS.register(modBus);
        ModEntities.ENTITY_TYPES.register(modBus);
        ModEffects.EFFECTS.register(modBus);
        ModSounds.SOUNDS.register(modBus);
        ModEnchantments.ENCHANTMENTS.register(modBus);
        ModRecipes.TYPES.register(modBus);
        ModRecipes.SERIALIZERS.register(modBus);
        ModMenus.MENUS.register(modBus);
        // The condition serializer is registered through CraftingHelper and not the mod bus, so
        // recipe JSON can refer to the condition when recipes are loaded.
        CraftingHelper.register(HuntersCondition.Serializer.INSTANCE);
        SpecialZombieSpawns.SERIALIZERS.register(modBus);

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SZConfig.SPEC);
        // SZConfig.onConfigLoading is added as a mod bus listener, so it runs on config loading
        // events.
        modBus.addListener(SZConfig::onConfigLoading);

        // The client spec gets no loading listener here.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, SZClientConfig.SPEC);

        ModNetwork.register();

        // These init calls come last, after the registries, configs and network have been set up.
        WarMaps.init();
        Lessons.init();
    }
}
