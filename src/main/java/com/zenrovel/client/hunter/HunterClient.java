/*
 * Registers the Hunter's client pieces, with each handler reacting to one Forge client event. Key
 * registration, screen setup, renderer and layer-definition registration, extra layers on existing
 * mob renderers, and HUD overlays each happen in their own handler. Forge fires these events in
 * its own order. The handlers share no state apart from the SIGNAL key field and the Lawnmower
 * jump hook set during setup.
 */
package com.zenrovel.client.hunter;

import com.mojang.blaze3d.platform.InputConstants;
import com.zenrovel.client.fort.CopperPlatesLayer;
import com.zenrovel.client.fort.DecoyDummyModel;
import com.zenrovel.client.fort.DecoyDummyRenderer;
import com.zenrovel.client.fort.DoorBarModel;
import com.zenrovel.client.fort.DoorBarRenderer;
import com.zenrovel.client.fort.IceGolemLayer;
import com.zenrovel.client.fort.LegacyFortRenderer;
import com.zenrovel.client.fort.PitchCauldronRenderer;
import com.zenrovel.client.fort.PitchPotModel;
import com.zenrovel.client.fort.ResonatorModel;
import com.zenrovel.client.fort.ResonatorRenderer;
import com.zenrovel.hunter.Lawnmower;
import com.zenrovel.registry.ModBlockEntities;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModMenus;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.IronGolemModel;
import net.minecraft.client.model.SnowGolemModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.lwjgl.glfw.GLFW;

/** Client-wiring for the Hunter: key mapping, screens, renderers, layers and overlays. */
@Mod.EventBusSubscriber(modid = "zenrovel", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HunterClient {

    /**
     * Defaults to the R key under the mod's own key category. It only becomes a working binding
     * once onKeys registers it.
     */
    public static final KeyMapping SIGNAL = new KeyMapping("key.zenrovel.signal",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, "key.categories.zenrovel");

    private HunterClient() {}

    @SubscribeEvent
    public static void onKeys(RegisterKeyMappingsEvent e) {
        e.register(SIGNAL);
    }

    /**
     * Two kinds of work happen here: the jump hook is assigned at once, while the screen
     * registrations are queued.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent e) {
        // The lawnmower reads the local player's jump input.
        Lawnmower.jumpInput = () -> {
            Minecraft mc = Minecraft.m_91087_();
            // Answers false instead of throwing when there is no local player, as on the title
            // screen, or when the player's input object is still null.
            return mc.f_91074_ != null && mc.f_91074_.f_108618_ != null && mc.f_91074_.f_108618_.f_108572_;
        };
        // Client setup runs in parallel with other mods, so the menu-to-screen bindings go through
        // enqueueWork, which runs them on the main thread.
        e.enqueueWork(() -> {
            MenuScreens.m_96206_(ModMenus.FLETCHING.get(), FletchingScreen::new);
            MenuScreens.m_96206_(ModMenus.BALLISTA.get(), BallistaScreen::new);
        });
    }

    /**
     * Binds each entity type to a renderer factory, and two block-entity types to block-entity
     * renderer factories.
     */
    @SubscribeEvent
    public static void onRenderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(ModEntities.HUNTER_ARROW.get(), HunterArrowRenderer::new);
        e.registerEntityRenderer(ModEntities.BALLISTA.get(), BallistaRenderer::new);
        e.registerEntityRenderer(ModEntities.NETHERITE_BALLISTA.get(), NetheriteBallistaRenderer::new);
        e.registerEntityRenderer(ModEntities.SOUL_BRAZIER.get(), SoulBrazierRenderer::new);
        e.registerEntityRenderer(ModEntities.BALLISTA_BOLT.get(), BallistaBoltRenderer::new);
        // Rendered as a plain thrown item.
        e.registerEntityRenderer(ModEntities.HOLY_WATER_BOTTLE.get(), ThrownItemRenderer::new);
        // The bear trap, stakes, wall shield, pitch pot, brazier, powder keg and resonator
        // entities all register this same factory.
        e.registerEntityRenderer(ModEntities.BEAR_TRAP.get(), LegacyFortRenderer::new);
        e.registerEntityRenderer(ModEntities.LAWNMOWER.get(), LawnmowerRenderer::new);
        e.registerEntityRenderer(ModEntities.MORTAR.get(), MortarRenderer::new);
        e.registerEntityRenderer(ModEntities.TSAR_MORTAR.get(), TsarMortarRenderer::new);
        e.registerEntityRenderer(ModEntities.ZOMBIE_MORTAR.get(), ZombieMortarRenderer::new);
        e.registerEntityRenderer(ModEntities.DOOR_BAR.get(), DoorBarRenderer::new);
        e.registerEntityRenderer(ModEntities.STAKES.get(), LegacyFortRenderer::new);
        e.registerEntityRenderer(ModEntities.WALL_SHIELD.get(), LegacyFortRenderer::new);
        e.registerEntityRenderer(ModEntities.PITCH_POT.get(), LegacyFortRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.PITCH_CAULDRON.get(), PitchCauldronRenderer::new);
        e.registerEntityRenderer(ModEntities.BRAZIER.get(), LegacyFortRenderer::new);
        e.registerEntityRenderer(ModEntities.POWDER_KEG.get(), LegacyFortRenderer::new);
        e.registerEntityRenderer(ModEntities.RESONATOR.get(), LegacyFortRenderer::new);
        // The resonator has both an entity renderer and a block-entity renderer registered.
        e.registerBlockEntityRenderer(ModBlockEntities.RESONATOR.get(), ResonatorRenderer::new);
        e.registerEntityRenderer(ModEntities.DECOY_DUMMY.get(), DecoyDummyRenderer::new);
        e.registerEntityRenderer(ModEntities.MORTAR_SHELL.get(), MortarShellRenderer::new);
    }

    /**
     * Pairs each LAYER location with the method that builds its mesh. A model or layer that bakes
     * from one of these locations depends on its pair being registered here.
     */
    @SubscribeEvent
    public static void onLayers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        e.registerLayerDefinition(BallistaModel.LAYER, BallistaModel::createBodyLayer);
        e.registerLayerDefinition(NetheriteBallistaModel.LAYER, NetheriteBallistaModel::createBodyLayer);
        e.registerLayerDefinition(SoulBrazierModel.LAYER, SoulBrazierModel::createBodyLayer);
        e.registerLayerDefinition(BallistaBoltRenderer.LAYER, BallistaBoltRenderer::createLayer);
        e.registerLayerDefinition(LawnmowerModel.LAYER, LawnmowerModel::createBodyLayer);
        e.registerLayerDefinition(MortarModel.LAYER, MortarModel::createBodyLayer);
        e.registerLayerDefinition(TsarMortarModel.LAYER, TsarMortarModel::createBodyLayer);
        e.registerLayerDefinition(ZombieMortarModel.LAYER, ZombieMortarModel::createBodyLayer);
        e.registerLayerDefinition(DoorBarModel.LAYER, DoorBarModel::createBodyLayer);
        e.registerLayerDefinition(PitchPotModel.LAYER, PitchPotModel::createBodyLayer);
        e.registerLayerDefinition(ResonatorModel.LAYER, ResonatorModel::createBodyLayer);
        e.registerLayerDefinition(DecoyDummyModel.LAYER, DecoyDummyModel::createBodyLayer);
        e.registerLayerDefinition(CopperPlatesLayer.LAYER, CopperPlatesLayer::createLayer);
        e.registerLayerDefinition(IceGolemLayer.LAYER, IceGolemLayer::createLayer);
        e.registerLayerDefinition(MortarShellRenderer.LAYER, MortarShellRenderer::createLayer);
        e.registerLayerDefinition(BracersLayer.LAYER, BracersLayer::createLayer);
    }

    /** Adds the bracers layer to every player skin and every humanoid mob renderer, and the
     * copper-plates and ice layers to the iron and snow golems. */
    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers e) {
        // Player skins form a renderer set separate from entity types, so they get their own loop.
        // Only skins whose model is humanoid get bracers.
        for (String skin : e.getSkins()) {
            LivingEntityRenderer r = e.getSkin(skin);
            // The null check covers a skin name with no renderer.
            if (r != null && r.m_7200_() instanceof HumanoidModel<?>)
                r.m_115326_(new BracersLayer<>(r, e.getEntityModels()));
        }
        // Non-living entity types throw ClassCastException here and are skipped.
        for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues()) {
            // The raw EntityType cast lets one generic call cover every registered type.
            LivingEntityRenderer r;
            // A type without a renderer comes back null, and the check below skips it.
            try { r = e.getRenderer((EntityType) type); } catch (ClassCastException notLiving) { continue; }
            if (r != null && r.m_7200_() instanceof HumanoidModel<?>)
                r.m_115326_(new BracersLayer<>(r, e.getEntityModels()));
        }
        // Each golem layer is added only while the renderer still uses the expected model class,
        // so a renderer whose model has been replaced is left alone.
        LivingEntityRenderer iron = e.getRenderer(EntityType.f_20460_);
        if (iron != null && iron.m_7200_() instanceof IronGolemModel)
            iron.m_115326_(new CopperPlatesLayer(iron, e.getEntityModels()));
        // The snow golem gets the same check against SnowGolemModel before the ice layer is added.
        LivingEntityRenderer snow = e.getRenderer(EntityType.f_20528_);
        if (snow != null && snow.m_7200_() instanceof SnowGolemModel)
            snow.m_115326_(new IceGolemLayer(snow, e.getEntityModels()));
    }

    /**
     * Overlay placement is relative to vanilla overlays, so the draw order follows Forge's overlay
     * list rather than registration order.
     */
    @SubscribeEvent
    public static void onOverlays(RegisterGuiOverlaysEvent e) {
        // The ballista HUD draws just above the hotbar. The sight is drawn before the vanilla
        // spyglass overlay.
        e.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "ballista", BallistaHud::render);
        e.registerBelow(VanillaGuiOverlay.SPYGLASS.id(), "ballista_sight", SightClient::renderScope);
    }
}
