/*
 * Draws the blacksmith zombie with a BlacksmithModel baked from BlacksmithModel.LAYER, a 0.5
 * shadow radius and one fixed texture. Two layers are added in order: humanoid armour, then
 * BlacksmithEyesLayer.
 */
package com.zenrovel.client;

import com.zenrovel.entity.BlacksmithZombie;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

/** Textured renderer for the {@link BlacksmithZombie}. */
public class BlacksmithRenderer extends HumanoidMobRenderer<BlacksmithZombie, BlacksmithModel> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/blacksmith.png");

    public BlacksmithRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new BlacksmithModel(ctx.m_174023_(BlacksmithModel.LAYER)), 0.5F);
        // Armour uses two plain HumanoidModel meshes baked from ModelLayers.f_171226_ and
        // f_171227_, separate from BlacksmithModel's own parts.
        this.m_115326_(new HumanoidArmorLayer<>(this, new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171226_)),
                new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171227_)), ctx.m_266367_()));
        this.m_115326_(new BlacksmithEyesLayer(this));
    }

    @Override
    public ResourceLocation m_5478_(BlacksmithZombie entity) {
        // The same texture is returned for every entity, regardless of its state.
        return TEXTURE;
    }
}
