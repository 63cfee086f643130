/*
 * Renders CrowEntity with a CrowModel baked from CrowModel.LAYER and a fixed crow texture, and
 * adds the eyes, carried-item and stars layers.
 */
package com.zenrovel.client;

import com.zenrovel.entity.CrowEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class CrowRenderer extends MobRenderer<CrowEntity, CrowModel> {
    private static final ResourceLocation TEXTURE =
        new ResourceLocation("zenrovel", "textures/entity/crow.png");

    public CrowRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new CrowModel(ctx.m_174023_(CrowModel.LAYER)), 0.25F);
        // The layers run in the order added, so the stars are drawn last.
        this.m_115326_(new CrowEyesLayer(this));
        this.m_115326_(new CrowCarryLayer(this, ctx.m_234598_()));
        this.m_115326_(new CrowStarsLayer(this));
    }

    @Override
    public ResourceLocation m_5478_(CrowEntity crow) {
        return TEXTURE;
    }
}
