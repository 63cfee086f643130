/*
 * Draws a WallShield with one WallShieldModel and picks one of three textures by the entity's wear
 * stage through m_5478_, which the draw uses too. The pose-stack handling matches the stakes
 * renderer: a yaw rotation, a flip, and a shift that seats model y = 24 at the entity's base, all
 * undone before the base renderer runs. Culling widens the entity's box before the frustum test.
 */
package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zenrovel.fort.WallShield;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public class WallShieldRenderer extends EntityRenderer<WallShield> {

    /** One texture per wear stage; stages past the end use the last one. */
    public static final ResourceLocation[] TEXTURES = {
            new ResourceLocation("zenrovel", "textures/entity/wall_shield.png"),
            new ResourceLocation("zenrovel", "textures/entity/wall_shield_cracked.png"),
            new ResourceLocation("zenrovel", "textures/entity/wall_shield_split.png"),
    };

    private final WallShieldModel model;

    public WallShieldRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new WallShieldModel(context.m_174023_(WallShieldModel.LAYER));
        this.f_114477_ = 0.45F;
        this.f_114478_ = 0.6F;
    }

    @Override
    public void m_7392_(WallShield shield, float yaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        float yawRot = shield.m_146908_();

        poseStack.m_85836_();
        // With the flip and the 1.501 shift, model y px maps to world height 1.501 - y/16, so the
        // panel spans from 0.001 (y = 24) up to the ear tops at 1.251 (y = 4).
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180 - yawRot));
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        poseStack.m_252880_(0, -1.501F, 0);

        // The texture comes through m_5478_, so the draw uses the same wear-clamped choice as any
        // other caller of that method.
        RenderType renderType = model.m_103119_(m_5478_(shield));
        VertexConsumer vertexConsumer = buffer.m_6299_(renderType);

        model.m_7695_(poseStack, vertexConsumer, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);

        // Restored before the base call, which then works from the entity's origin.
        poseStack.m_85849_();
        super.m_7392_(shield, yaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public boolean m_5523_(WallShield shield, Frustum frustum,
                                double camX, double camY, double camZ) {
        if (!shield.m_6000_(camX, camY, camZ)) return false;
        // The box is grown by 0.6 on each horizontal side but only 0.2 vertically before the
        // frustum test.
        AABB bb = shield.m_20191_().m_82377_(0.6, 0.2, 0.6);
        return frustum.m_113029_(bb);
    }

    @Override
    public ResourceLocation m_5478_(WallShield shield) {
        // Clamps wear into 0..2: -1 gives the plain texture, 1 the cracked one, and 7 the split
        // one.
        int stage = Math.max(0, Math.min(TEXTURES.length - 1, shield.wearStage()));
        return TEXTURES[stage];
    }
}
