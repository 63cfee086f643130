/*
 * Draws the water carrier zombie with its barrel model and one fixed texture.
 */
package com.zenrovel.client;

import com.zenrovel.entity.WaterCarrierZombie;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Water carrier renderer; the humanoid renderer's held-item layer draws its bucket. */
public class WaterCarrierRenderer extends HumanoidMobRenderer<WaterCarrierZombie, WaterCarrierModel> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/water_carrier.png");

    public WaterCarrierRenderer(EntityRendererProvider.Context context) {
        // The model is baked from the layer under WaterCarrierModel.LAYER, so that layer needs a
        // registered definition before this renderer is built; 0.5 is the shadow radius.
        super(context, new WaterCarrierModel(context.m_174023_(WaterCarrierModel.LAYER)), 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(WaterCarrierZombie entity) {
        // Every carrier gets this texture whatever its state; the barrel appears and disappears
        // through the model, not through a texture swap.
        return TEXTURE;
    }
}
