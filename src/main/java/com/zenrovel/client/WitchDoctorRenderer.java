/*
 * Draws the witch doctor zombie with the model baked from its own layer, adds an armor layer built
 * from the standard inner and outer armor models, and gives every instance one fixed texture.
 */
package com.zenrovel.client;

import com.zenrovel.entity.WitchDoctorZombie;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

public class WitchDoctorRenderer extends HumanoidMobRenderer<WitchDoctorZombie, WitchDoctorModel> {
    /**
     * The image should be 128 by 64 pixels to match the texture size the model layer declares.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/witch_doctor.png");

    public WitchDoctorRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new WitchDoctorModel(context.m_174023_(WitchDoctorModel.LAYER)), 0.5F);
        // Worn armor, drawn with the standard inner and outer armor models.
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171226_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171227_)),
                context.m_266367_()));
    }

    @Override
    public ResourceLocation m_5478_(WitchDoctorZombie entity) {
        // The texture never varies with the entity's state.
        return TEXTURE;
    }
}
