/*
 * Renders the ScreamerZombie with a ScreamerModel baked from ScreamerModel.LAYER, a shadow radius
 * of 0.45, and one texture that is returned for every entity. It does not change the base layers
 * and applies no scaling.
 */
package com.zenrovel.client;

import com.zenrovel.entity.ScreamerZombie;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class ScreamerRenderer extends MobRenderer<ScreamerZombie, ScreamerModel> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/screamer.png");

    public ScreamerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ScreamerModel(ctx.m_174023_(ScreamerModel.LAYER)), 0.45f);
    }

    @Override
    public ResourceLocation m_5478_(ScreamerZombie entity) {
        return TEXTURE;
    }
}
