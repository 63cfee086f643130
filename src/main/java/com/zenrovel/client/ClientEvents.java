/*
 * Registers this mod's client-side rendering with Forge: the model layer definitions, the entity
 * and block entity renderers, extra render layers on three existing entity types and a horse-model
 * renderer, and the tint handlers for four items. The handlers are static and run on the mod event
 * bus on the client only. Layer definitions and renderer factories are registered first; AddLayers
 * fires once the renderers have been built, so that handler can fetch and extend them.
 */
package com.zenrovel.client;

import com.zenrovel.ZenroVel;
import com.zenrovel.client.defence.ShepherdDogRenderer;
import com.zenrovel.client.defence.TrowelModel;
import com.zenrovel.client.defence.WallBraceModel;
import com.zenrovel.client.defence.WallBraceRenderer;
import com.zenrovel.client.fort.LegacyFortRenderer;
import com.zenrovel.client.liza.LizaModel;
import com.zenrovel.client.liza.LizaRenderer;
import com.zenrovel.client.merc.SapperMineModel;
import com.zenrovel.client.merc.SapperMineRenderer;
import com.zenrovel.hunter.HolyWaterItem;
import com.zenrovel.item.CaptainEggItem;
import com.zenrovel.registry.ModBlockEntities;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.List;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Client-only wiring: layer definitions, renderers, extra layer stacks and
 * item colours.
 */
@Mod.EventBusSubscriber(modid = "zenrovel", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientEvents {

    /**
     * Only the static handlers are used, so no instance is ever made.
     */
    private ClientEvents() {
    }

    @SubscribeEvent
    public static void onLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each model layer location is paired with the factory that builds its mesh. A renderer
        // that bakes a location with no definition here has nothing to bake, so every new model's
        // LAYER must be added to this list. NewspaperModel registers two locations, one from each
        // of its factories.
        event.registerLayerDefinition(BruteModel.LAYER, BruteModel::createBodyLayer);
        event.registerLayerDefinition(SapperMineModel.LAYER, SapperMineModel::createBodyLayer);
        event.registerLayerDefinition(GrieferModel.LAYER, GrieferModel::createBodyLayer);
        event.registerLayerDefinition(ButcherModel.LAYER, ButcherModel::createBodyLayer);
        event.registerLayerDefinition(BloaterModel.LAYER, BloaterModel::createBodyLayer);
        event.registerLayerDefinition(ScreamerModel.LAYER, ScreamerModel::createBodyLayer);
        event.registerLayerDefinition(MarauderModel.LAYER, MarauderModel::createBodyLayer);
        event.registerLayerDefinition(SapperModel.LAYER, SapperModel::createBodyLayer);
        event.registerLayerDefinition(SpitterModel.LAYER, SpitterModel::createBodyLayer);
        event.registerLayerDefinition(CollectorModel.LAYER, CollectorModel::createBodyLayer);
        event.registerLayerDefinition(CollectorSackModel.LAYER, CollectorSackModel::createSackLayer);
        event.registerLayerDefinition(RaidCartModel.LAYER, RaidCartModel::createBodyLayer);
        event.registerLayerDefinition(WaterCarrierModel.LAYER, WaterCarrierModel::createBodyLayer);
        event.registerLayerDefinition(BlacksmithModel.LAYER, BlacksmithModel::createBodyLayer);
        event.registerLayerDefinition(GramoteyModel.LAYER, GramoteyModel::createBodyLayer);
        event.registerLayerDefinition(CowboyModel.LAYER, CowboyModel::createBodyLayer);
        event.registerLayerDefinition(JailerModel.LAYER, JailerModel::createBodyLayer);
        event.registerLayerDefinition(ScoutModel.LAYER, ScoutModel::createBodyLayer);
        event.registerLayerDefinition(ArcherModel.LAYER, ArcherModel::createBodyLayer);
        event.registerLayerDefinition(NewspaperModel.LAYER, NewspaperModel::createBodyLayer);
        event.registerLayerDefinition(NewspaperModel.TORN_LAYER, NewspaperModel::createTornLayer);
        event.registerLayerDefinition(WitchDoctorModel.LAYER, WitchDoctorModel::createBodyLayer);
        event.registerLayerDefinition(MutantModel.LAYER, MutantModel::createBodyLayer);
        event.registerLayerDefinition(MutantHeadModel.LAYER, MutantHeadModel::createLayer);
        event.registerLayerDefinition(CrowModel.LAYER, CrowModel::createBodyLayer);
        event.registerLayerDefinition(WarriorLookModel.LAYER, WarriorLookModel::createBodyLayer);
        event.registerLayerDefinition(WallBraceModel.LAYER, WallBraceModel::createLayer);
        event.registerLayerDefinition(TrowelModel.LAYER, TrowelModel::createLayer);
        event.registerLayerDefinition(CowboyClothLayer.LAYER, CowboyClothLayer::createLayer);
        event.registerLayerDefinition(LizaModel.LAYER, LizaModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // The warrior-look layers are offered to these three entity types; any type whose renderer
        // is missing or not humanoid is skipped inside addWarriorLooks.
        addWarriorLooks(event, EntityType.f_20501_);
        addWarriorLooks(event, EntityType.f_20458_);
        addWarriorLooks(event, EntityType.f_20530_);
        // The cloth layer only fits a horse model.
        addCowboyCloth(event);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addCowboyCloth(EntityRenderersEvent.AddLayers event) {
        // getRenderer gives null when no living renderer exists for the type, and the null check
        // then skips the whole step.
        LivingEntityRenderer cowboy = event.getRenderer(EntityType.f_20502_);
        if (cowboy != null && cowboy.m_7200_() instanceof HorseModel) {
            cowboy.m_115326_(new CowboyClothLayer(cowboy, event.getEntityModels()));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addWarriorLooks(EntityRenderersEvent.AddLayers event, EntityType<?> type) {
        // The raw EntityType cast lets a wildcard type be passed to the generic getRenderer.
        LivingEntityRenderer<?, ?> renderer = event.getRenderer((EntityType) type);
        if (renderer == null
                || !(renderer.m_7200_() instanceof HumanoidModel)) {
            return;
        }
        // Raw cast — the compiler can't prove the model is a
        // HumanoidModel<M> for the renderer's M here; the runtime check
        // above is the proof.
        LivingEntityRenderer raw = renderer;
        // Both layers are appended, so they draw after the renderer's own layers, in this order.
        raw.m_115326_(new WarriorLookLayer<>(raw, event.getEntityModels()));
        raw.m_115326_(new RageEyesLayer<>(raw));
        // Captains point — the pose layer must run before every other layer,
        // so it is inserted first into LivingEntityRenderer's private layer list.
        try {
            // The layer list is private and is reached by its field name. If that lookup fails,
            // the RuntimeException is caught below and only the pose layer is lost; the two layers
            // added above stay.
            List layers = (List) ObfuscationReflectionHelper
                    .getPrivateValue(LivingEntityRenderer.class, raw, "f_115291_");
            if (layers != null) {
                // Index 0 places the pose layer ahead of the two layers just appended and every
                // earlier one.
                layers.add(0, new CommandPoseLayer(raw));
                // The renderer is recorded only once the insertion has succeeded, so a renderer
                // whose lookup failed or gave a null list is never added.
                CommandClient.LAYERED.add(raw);
            }
        } catch (RuntimeException e) {
            // The failure is logged as a warning and loading goes on, so one unreadable renderer
            // does not stop the other entity types from getting their layers.
            ZenroVel.LOGGER.warn("No captain's pointing pose for {}: {}",
                    type, e.toString());
        }
    }

    @SubscribeEvent
    public static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.BRUTE.get(), BruteRenderer::new);
        event.registerEntityRenderer(ModEntities.GRIEFER.get(), GrieferRenderer::new);
        event.registerEntityRenderer(ModEntities.BUTCHER.get(), ButcherRenderer::new);
        event.registerEntityRenderer(ModEntities.BLOATER.get(), BloaterRenderer::new);
        event.registerEntityRenderer(ModEntities.SCREAMER.get(), ScreamerRenderer::new);
        event.registerEntityRenderer(ModEntities.MARAUDER.get(), MarauderRenderer::new);
        event.registerEntityRenderer(ModEntities.SAPPER.get(), SapperRenderer::new);
        event.registerEntityRenderer(ModEntities.SPITTER.get(), SpitterRenderer::new);
        event.registerEntityRenderer(ModEntities.ARCHER.get(), ArcherRenderer::new);
        event.registerEntityRenderer(ModEntities.NEWSPAPER.get(), NewspaperRenderer::new);
        event.registerEntityRenderer(ModEntities.TORN_NEWSPAPER.get(), TornNewspaperRenderer::new);
        event.registerEntityRenderer(ModEntities.WITCH_DOCTOR.get(), WitchDoctorRenderer::new);
        event.registerEntityRenderer(ModEntities.ROT_WOLF.get(), RotWolfRenderer::new);
        event.registerEntityRenderer(ModEntities.MUTANT.get(), MutantRenderer::new);
        event.registerEntityRenderer(ModEntities.MUTANT_ROCK.get(), MutantRockRenderer::new);
        event.registerEntityRenderer(ModEntities.MUTANT_HEAD.get(), MutantHeadRenderer::new);
        event.registerEntityRenderer(ModEntities.COLLECTOR.get(), CollectorRenderer::new);
        event.registerEntityRenderer(ModEntities.RAID_CART.get(), RaidCartRenderer::new);
        event.registerEntityRenderer(ModEntities.CART_HORSE.get(), CartHorseRenderer::new);
        // The cart driver reuses the standard zombie renderer rather than a model of its own.
        event.registerEntityRenderer(ModEntities.CART_DRIVER.get(), ZombieRenderer::new);
        // ThrownItemRenderer draws the entity as its item, so each entity type given it here and
        // below must supply an item to draw.
        event.registerEntityRenderer(ModEntities.FIRE_BOTTLE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.ACID_GLOB.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.MEAT_HOOK.get(), MeatHookRenderer::new);
        event.registerEntityRenderer(ModEntities.WATER_CARRIER.get(), WaterCarrierRenderer::new);
        event.registerEntityRenderer(ModEntities.BLACKSMITH.get(), BlacksmithRenderer::new);
        event.registerEntityRenderer(ModEntities.GRAMOTEY.get(), GramoteyRenderer::new);
        event.registerEntityRenderer(ModEntities.COWBOY.get(), CowboyRenderer::new);
        event.registerEntityRenderer(ModEntities.JAILER.get(), JailerRenderer::new);
        event.registerEntityRenderer(ModEntities.SCOUT.get(), ScoutRenderer::new);
        event.registerEntityRenderer(ModEntities.CROW.get(), CrowRenderer::new);
        event.registerEntityRenderer(ModEntities.THROWN_BUCKET.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.WAR_MAP.get(), WarMapRenderer::new);
        event.registerEntityRenderer(ModEntities.WALL_BRACE.get(), WallBraceRenderer::new);
        event.registerEntityRenderer(ModEntities.SHEPHERD_DOG.get(), ShepherdDogRenderer::new);
        event.registerEntityRenderer(ModEntities.LIZA.get(), LizaRenderer::new);
        // The mine and barricade entities share one renderer class, and each gets its own
        // instance.
        event.registerEntityRenderer(ModEntities.SAPPER_MINE.get(), LegacyFortRenderer::new);
        event.registerEntityRenderer(ModEntities.SAPPER_BARRICADE.get(), LegacyFortRenderer::new);
        // This registration is for the block entity type named SAPPER_MINE, which is separate from
        // the entity type of the same name above, so both registrations hold at once.
        event.registerBlockEntityRenderer(ModBlockEntities.SAPPER_MINE.get(), SapperMineRenderer::new);
        event.registerEntityRenderer(ModEntities.SAPPER_FLASK.get(), ThrownItemRenderer::new);
    }

    @SubscribeEvent
    public static void onItemColors(RegisterColorHandlersEvent.Item event) {
        // The lambda ignores the stack, so every stack of the item takes its colour from the tint
        // layer index alone.
        event.register((stack, layer) -> CaptainEggItem.color(layer), ModItems.CAPTAIN_SPAWN_EGG.get());
        // One handler covers the plain, splash and lingering forms, so all three share the same
        // per-layer colours.
        event.register((stack, layer) -> HolyWaterItem.color(layer),
                ModItems.HOLY_WATER.get(), ModItems.SPLASH_HOLY_WATER.get(), ModItems.LINGERING_HOLY_WATER.get());
    }
}
