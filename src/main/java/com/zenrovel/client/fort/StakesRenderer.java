/*
 * Draws a Stakes entity with one StakesModel baked from StakesModel.LAYER and a single fixed
 * texture. On each draw it feeds the entity's wear stage into the model, applies the entity's yaw
 * and a flip-and-shift that seats the model's y = 24 plane at the entity's base, and draws. It
 * then restores the pose stack before calling the base renderer. Culling tests the entity's box
 * widened by fixed margins.
 */
package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zenrovel.fort.Stakes;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public class StakesRenderer extends EntityRenderer<Stakes> {

    public static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/stakes.png");

    private final StakesModel model;

    public StakesRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new StakesModel(context.m_174023_(StakesModel.LAYER));
        this.f_114477_ = 0.4F;
        this.f_114478_ = 0.5F;
    }

    /**
     * One model instance serves every stakes entity this renderer draws, so pose runs first each
     * time to overwrite the previous entity's wear.
     */
    @Override
    public void m_7392_(Stakes stakes, float yaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // Sync pose visibility to the wear stage before drawing.
        model.pose(stakes.wearStage());

        float yawRot = stakes.m_146908_();

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180 - yawRot));
        // The scale flips x and y; with the shift below, a model point at y px lands at world
        // height 1.501 - y/16, so the log spans from 0.001 (y = 24) to 0.251 (y = 20) above the
        // entity's origin.
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        poseStack.m_252880_(0, -1.501F, 0);

        RenderType renderType = model.m_103119_(TEXTURE);
        VertexConsumer vertexConsumer = buffer.m_6299_(renderType);

        model.m_7695_(poseStack, vertexConsumer, packedLight,
                OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);

        // Popped before the base call so that call works from the entity's origin, not from the
        // flipped model space.
        poseStack.m_85849_();
        super.m_7392_(stakes, yaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public boolean m_5523_(Stakes stakes, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The entity's own camera check must pass first. The box is then grown by 0.4 on each
        // horizontal side and 0.3 vertically, so a part reaching that far outside it can keep the
        // entity drawn.
        if (!stakes.m_6000_(camX, camY, camZ)) return false;
        AABB bb = stakes.m_20191_().m_82377_(0.4, 0.3, 0.4);
        return frustum.m_113029_(bb);
    }

    @Override
    public ResourceLocation m_5478_(Stakes stakes) {
        return TEXTURE;
    }
}
