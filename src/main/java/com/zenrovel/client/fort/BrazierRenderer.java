/*
 * Draws a brazier entity in two passes over one shared model: a solid pass for the bowl, spill and
 * coals, then a glow pass over the coal heap only while the brazier is lit and upright. Each frame
 * first sets the model's pose from the tipped flag, because both render calls read the coal
 * visibility that pose sets. A blessing above zero picks the blue heap, and an unlit upright
 * brazier draws its heap dimmed to 0.35.
 */
package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zenrovel.fort.Brazier;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the {@link Brazier}, with a glow pass over the coals while it burns upright.
 */
public class BrazierRenderer extends EntityRenderer<Brazier> {
    public static final ResourceLocation TEXTURE = new ResourceLocation("zenrovel", "textures/entity/brazier.png");

    private final BrazierModel model;

    public BrazierRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new BrazierModel(ctx.m_174023_(BrazierModel.LAYER));
        this.f_114477_ = 0.45f;
    }

    @Override
    public void m_7392_(Brazier brazier, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // Tipped wins over lit: a lit but tipped brazier counts as unlit, and since pose then
        // hides the coals, neither the heap nor its glow is drawn.
        final boolean fireLit = brazier.lit() && !brazier.tipped();   // a tipped brazier shows no fire
        this.model.pose(brazier.tipped());

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - brazier.m_146908_()));
        poseStack.m_85841_(-1.0f, -1.0f, 1.0f);
        // The model is built in y-down pixels with its ground at y = 24, which is 1.5 blocks; the
        // mirror and the 1.501 shift bring that ground to the entity's feet.
        poseStack.m_252880_(0.0f, -1.501f, 0.0f);

        VertexConsumer solid = buffer.m_6299_(this.model.m_103119_(TEXTURE));
        this.model.render(poseStack, solid, packedLight, OverlayTexture.f_118083_,
                fireLit ? 1.0f : 0.35f, brazier.blessing() > 0);
        if (fireLit) {
            this.model.renderGlow(poseStack, buffer.m_6299_(RenderType.m_110488_(TEXTURE)),
                    packedLight, OverlayTexture.f_118083_, brazier.blessing() > 0);
        }

        poseStack.m_85849_();
        super.m_7392_(brazier, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * The box grows 0.8 sideways but only 0.3 vertically, so geometry reaching past the hitbox,
     * such as the spilled coals, is less likely to be culled while still on screen.
     */
    @Override
    public boolean m_5523_(Brazier brazier, Frustum camera, double camX, double camY, double camZ) {
        // Distance check plus a frustum test on a slightly inflated box.
        return brazier.m_6000_(camX, camY, camZ) && camera.m_113029_(brazier.m_20191_().m_82377_(0.8, 0.3, 0.8));
    }

    @Override
    public ResourceLocation m_5478_(Brazier brazier) {
        return TEXTURE;
    }
}
