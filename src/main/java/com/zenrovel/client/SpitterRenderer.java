/*
 * Draws SpitterZombie with a SpitterModel built from the part registered under LAYER, using one
 * fixed texture for all entities; 0.5 is the shadow radius given to MobRenderer.
 */
package com.zenrovel.client;

import com.zenrovel.entity.SpitterZombie;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class SpitterRenderer extends MobRenderer<SpitterZombie, SpitterModel> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/spitter.png");

    public SpitterRenderer(EntityRendererProvider.Context context) {
        super(context, new SpitterModel(context.m_174023_(SpitterModel.LAYER)), 0.5f);
    }

    @Override
    public ResourceLocation m_5478_(SpitterZombie entity) {
        return TEXTURE;
    }
}
