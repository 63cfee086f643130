/*
 * Draws a powder keg entity with no per-frame pose state. Each frame it turns the stack by the
 * entity's yaw and maps the model's pixel space onto the world. It then draws the whole model once
 * in the solid texture with full colour and no overlay, and restores the stack before handing off
 * to the base renderer.
 */
package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zenrovel.fort.PowderKeg;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Renders the {@link PowderKeg}, turned by its yaw only. */
public class PowderKegRenderer extends EntityRenderer<PowderKeg> {
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/powder_keg.png");

    private final PowderKegModel model;

    public PowderKegRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Built once from the baked layer and reused for every keg this renderer draws.
        this.model = new PowderKegModel(ctx.m_174023_(PowderKegModel.LAYER));
        this.f_114477_ = 0.45f;
    }

    @Override
    public void m_7392_(PowderKeg keg, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // Same transform as the brazier and pitch pot: a yaw turn, a mirror on x and y so the
        // y-down pixel space points up, then the 1.501-block shift from model ground at y = 24 to
        // the entity's feet.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - keg.m_146908_()));
        poseStack.m_85841_(-1.0f, -1.0f, 1.0f);
        poseStack.m_252880_(0.0f, -1.501f, 0.0f);
        VertexConsumer solid = buffer.m_6299_(this.model.m_103119_(TEXTURE));
        this.model.m_7695_(poseStack, solid, packedLight,
                OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
        // Popped before the base call so the base renderer sees the stack as it was passed in.
        poseStack.m_85849_();
        super.m_7392_(keg, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * Unlike the brazier and pitch pot, the margin here is the same 0.3 blocks on every axis.
     */
    @Override
    public boolean m_5523_(PowderKeg keg, Frustum camera, double camX, double camY, double camZ) {
        // Distance check plus a frustum test on a slightly inflated box.
        return keg.m_6000_(camX, camY, camZ)
                && camera.m_113029_(keg.m_20191_().m_82400_(0.3));
    }

    @Override
    public ResourceLocation m_5478_(PowderKeg keg) {
        return TEXTURE;
    }
}
