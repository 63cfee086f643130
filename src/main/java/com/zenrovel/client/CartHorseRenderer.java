package com.zenrovel.client;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.UndeadHorseRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/**
 * Renders the cart horse with the zombie horse model and always with the
 * vanilla zombie horse texture.
 */
public class CartHorseRenderer extends UndeadHorseRenderer {

    public static final String TEXTURE_PATH = "textures/entity/horse/horse_zombie.png";
    /**
     * A single-argument location resolves in the vanilla namespace, so this points at the vanilla
     * zombie horse texture, not a mod asset.
     */
    public static final ResourceLocation TEXTURE = new ResourceLocation(TEXTURE_PATH);

    public CartHorseRenderer(EntityRendererProvider.Context context) {
        super(context, ModelLayers.f_171225_);
    }

    @Override
    public ResourceLocation m_5478_(AbstractHorse horse) {
        // Returns the same texture for every horse, ignoring any variant the entity carries.
        return TEXTURE;
    }
}
