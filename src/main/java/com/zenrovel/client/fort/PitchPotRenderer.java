/*
 * Draws a pitch pot entity, tipping its model along a sine arc while it pours. Each frame turns
 * the pot's pour age into a tip amount from 0 to 1 and hands it to the model's pose together with
 * the pot's loads and the configured load count. It then draws the model once with the solid
 * texture. The pose has to be set before drawing because this renderer keeps one model instance
 * for every pot it draws.
 */
package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zenrovel.SZConfig;
import com.zenrovel.fort.PitchPot;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the {@link PitchPot}, tipping it while it pours.
 */
public class PitchPotRenderer extends EntityRenderer<PitchPot> {
    public static final ResourceLocation TEXTURE = new ResourceLocation("zenrovel", "textures/entity/pitch_pot.png");

    private final PitchPotModel model;

    public PitchPotRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new PitchPotModel(ctx.m_174023_(PitchPotModel.LAYER));
        this.f_114477_ = 0.45f;
    }

    @Override
    public void m_7392_(PitchPot pot, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // Capping at 24 makes any pot whose pour has finished, however long ago, land on the
        // upright case below.
        float pourAge = Math.min(24.0f, pot.pourAge + partialTicks);   // partial ticks smooth the motion
        // Tip rises and falls over the 24-tick pour.
        float pourCurve = pourAge >= 24.0f ? 0.0f
                : Mth.m_14031_(pourAge / 24.0f * 3.1415927f);
        // Example: at age 12 the curve is sin(12/24 · pi) = sin(pi/2) = 1, the full tip; at age 6
        // it is sin(pi/4) ≈ 0.71; at 0 and from 24 on it is 0, upright.
        this.model.pose(pourCurve, pot.loads(), SZConfig.fortPitchLoads());

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - pot.m_146908_()));
        poseStack.m_85841_(-1.0f, -1.0f, 1.0f);
        poseStack.m_252880_(0.0f, -1.501f, 0.0f);

        VertexConsumer solid = buffer.m_6299_(this.model.m_103119_(TEXTURE));
        this.model.m_7695_(poseStack, solid, packedLight, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);

        poseStack.m_85849_();
        super.m_7392_(pot, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public boolean m_5523_(PitchPot pot, Frustum camera, double camX, double camY, double camZ) {
        // The margin is 0.6 sideways and 0.4 vertically, so parts drawn outside the hitbox while
        // the pot leans are less likely to be culled early.
        return pot.m_6000_(camX, camY, camZ) && camera.m_113029_(pot.m_20191_().m_82377_(0.6, 0.4, 0.6));
    }

    @Override
    public ResourceLocation m_5478_(PitchPot pot) {
        return TEXTURE;
    }
}
