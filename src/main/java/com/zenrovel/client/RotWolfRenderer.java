/*
 * Renders the wolf mob with this pose-driven model, baked from the standard wolf model layer, and
 * a shadow radius of 0.5. An eyes layer draws a separate eyes texture on top of the base texture.
 */
package com.zenrovel.client;

import com.zenrovel.entity.RotWolf;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

public class RotWolfRenderer extends MobRenderer<RotWolf, RotWolfModel> {
    public static final ResourceLocation TEXTURE = new ResourceLocation("zenrovel", "textures/entity/rot_wolf.png");
    public static final ResourceLocation EYES = new ResourceLocation("zenrovel", "textures/entity/rot_wolf_eyes.png");

    public RotWolfRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new RotWolfModel(ctx.m_174023_(ModelLayers.f_171221_)), 0.5f);
        this.m_115326_(new EyesLayer<RotWolf, RotWolfModel>(this) {
            // The render type is built once per layer and reused every frame.
            private final RenderType type = RenderType.m_110488_(RotWolfRenderer.EYES);

            @Override
            public RenderType m_5708_() {
                return this.type;
            }
        });
    }

    @Override
    public ResourceLocation m_5478_(RotWolf entity) {
        return TEXTURE;
    }
}
