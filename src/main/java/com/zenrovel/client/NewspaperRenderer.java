/*
 * Draws the newspaper zombie with a NewspaperModel baked from its main layer, a 0.5 shadow, one
 * fixed texture, an armor layer and a rage-eye layer. The constructor adds the layers in that
 * order, so the eyes draw after the armor. RageEyes redraws the whole parent model with an eyes
 * render type once the entity stops reading. It checks the entity directly rather than the model's
 * copied fields.
 */
package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.entity.NewspaperZombie;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the Newspaper zombie with its armor and its rage eyes.
 */
public class NewspaperRenderer extends HumanoidMobRenderer<NewspaperZombie, NewspaperModel> {

    public static final ResourceLocation TEXTURE = new ResourceLocation("zenrovel", "textures/entity/newspaper.png");

    /** Fullbright eyes shown once the zombie stops reading. */
    private static final RenderType EYES = RenderType.m_110488_(
            new ResourceLocation("zenrovel", "textures/entity/newspaper_eyes.png"));

    public NewspaperRenderer(EntityRendererProvider.Context context) {
        // The model is baked from NewspaperModel.LAYER, so the root contains the page children its
        // constructor looks up.
        super(context, new NewspaperModel(context.m_174023_(NewspaperModel.LAYER)), 0.5F);
        this.m_115326_(new HumanoidArmorLayer<>(this, new HumanoidModel(context.m_174023_(ModelLayers.f_171226_)),
                new HumanoidModel(context.m_174023_(ModelLayers.f_171227_)), context.m_266367_()));
        this.m_115326_(new RageEyes(this));
    }

    @Override
    public ResourceLocation m_5478_(NewspaperZombie entity) {
        // Every zombie uses the same texture whatever its state; only the eyes layer reacts to
        // reading.
        return TEXTURE;
    }

    /**
     * Draws the fullbright eyes while the zombie is not reading and not invisible.
     */
    static final class RageEyes extends RenderLayer<NewspaperZombie, NewspaperModel> {

        RageEyes(RenderLayerParent<NewspaperZombie, NewspaperModel> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light, NewspaperZombie entity,
                           float limbSwing, float limbSwingAmount, float partialTick,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            if (entity.reading() || entity.m_20145_()) return;
            // 15728640 is the packed full block and sky light value, so the eyes ignore the light
            // passed in; the parent model is drawn again with the eyes texture, white and at full
            // alpha.
            this.m_117386_().m_7695_(stack, buffers.m_6299_(EYES), 15728640,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}
