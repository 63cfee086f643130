/*
 * Renders the jailer zombie as a humanoid mob with JailerModel, one fixed texture, a 0.5 shadow
 * radius and an armor layer.
 */
package com.zenrovel.client;

import com.zenrovel.entity.JailerZombie;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Jailer zombie renderer with an armor layer.
 * */
public class JailerRenderer extends HumanoidMobRenderer<JailerZombie, JailerModel> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/jailer.png");

    public JailerRenderer(EntityRendererProvider.Context context) {
        super(context, new JailerModel(context.m_174023_(JailerModel.LAYER)), 0.5F);
        // The armor layer gets two HumanoidModel instances baked from different armor layer
        // locations, plus a third value from the renderer context.
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171226_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171227_)),
                context.m_266367_()));
    }

    @Override
    public ResourceLocation m_5478_(JailerZombie entity) {
        // The entity argument is ignored, so every jailer shares the same texture.
        return TEXTURE;
    }
}
