/*
 * Draws the Collector's sack when the early check passes. Each frame it works out how long ago the
 * fill changed, poses the shared sack model for the current fill, and renders it in the body's
 * transformed frame with the sack texture, restoring the pose stack afterwards.
 */
package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.entity.CollectorZombie;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

/** Draws the Collector's sack, attached to its body. */
public class CollectorSackLayer extends RenderLayer<CollectorZombie, CollectorModel> {

    public static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/collector_sack.png");

    /**
     * This model instance is shared with the loot layer, which reads the stage posed here.
     */
    private final CollectorSackModel sack;

    public CollectorSackLayer(RenderLayerParent<CollectorZombie, CollectorModel> renderer,
                              CollectorSackModel sack) {
        super(renderer);
        this.sack = sack;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int light,
                        CollectorZombie collector, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (collector.m_20145_()) {
            return;
        }

        // Ticks since the fill last changed, for the stage-change animation.
        float sinceChange = collector.f_19797_ - collector.fillChangedTick + partialTick;
        // This must run before render. The renderer adds this layer before the loot layer, so the
        // stage is set before the loot uses it.
        sack.pose(collector.getFill(), collector.fillBefore, sinceChange,
                limbSwing, limbSwingAmount, ageInTicks);

        poseStack.m_85836_();
        // This applies the body part's pose from CollectorModel.pose, so the sack follows the
        // hunched, tilted torso.
        m_117386_().f_102810_.m_104299_(poseStack);
        sack.render(poseStack, buffer.m_6299_(RenderType.m_110458_(TEXTURE)), light,
                LivingEntityRenderer.m_115338_(collector, 0.0F));
        poseStack.m_85849_();
    }
}
