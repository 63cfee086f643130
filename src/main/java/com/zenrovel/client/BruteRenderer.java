/*
 * Draws the Brute with its own model and texture, enlarged uniformly, and adds a layer that draws
 * a small vanilla zombie riding on it. The layer reads the parent model's body part each frame, so
 * the imp inherits whatever pose the body has. The layer skips the imp when the brute has none or
 * is at least 20 ticks into a throw.
 */
package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.entity.BruteZombie;

import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

/** Renders the Brute, scaled up, with its imp riding on its body. */
public class BruteRenderer extends MobRenderer<BruteZombie, BruteModel> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/brute.png");

    private static final float SCALE = 1.18F;

    public BruteRenderer(EntityRendererProvider.Context context) {
        // The 1.25 argument is the shadow radius.
        super(context, new BruteModel(context.m_174023_(BruteModel.LAYER)), 1.25F);
        m_115326_(new ImpLayer(this, context));
    }

    @Override
    public ResourceLocation m_5478_(BruteZombie entity) {
        return TEXTURE;
    }

    @Override
    protected void m_7546_(BruteZombie entity, PoseStack poseStack, float partialTick) {
        // The layers render on this same pose stack, so the imp is enlarged along with the brute.
        poseStack.m_85841_(SCALE, SCALE, SCALE);
    }

    /** A stunned brute shakes. */
    @Override
    protected boolean m_5936_(BruteZombie entity) {
        return super.m_5936_(entity) || entity.isStunned();
    }

    /**
     * A small vanilla zombie drawn in the brute's body coordinates, so it follows the
     * body's hunch and animations.
     */
    private static class ImpLayer extends RenderLayer<BruteZombie, BruteModel> {

        private static final ResourceLocation ZOMBIE_TEXTURE =
                new ResourceLocation("textures/entity/zombie/zombie.png");

        private final ZombieModel<BruteZombie> imp;

        ImpLayer(RenderLayerParent<BruteZombie, BruteModel> parent, EntityRendererProvider.Context context) {
            super(parent);
            this.imp = new ZombieModel<>(context.m_174023_(ModelLayers.f_171223_));
            // Child proportions plus the riding pose make the zombie small and seated.
            this.imp.f_102610_ = true;
            this.imp.f_102609_ = true;
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                            BruteZombie brute, float limbSwing, float limbSwingAmount,
                            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // Hidden once the throw has released the imp.
            if (!brute.hasImp() || brute.getState() == BruteZombie.State.THROWING
                    && brute.stateTicks >= 20) return;
            // Push and pop are paired so the body transform and offset do not reach later layers.
            poseStack.m_85836_();
            m_117386_().body().m_104299_(poseStack);
            // Applied after the body's rotation, so this offset, in blocks, runs along the hunched
            // body axis.
            poseStack.m_252880_(0.0F, -2.42F, 0.45F);
            // Zero limb swing and head angles keep the imp still apart from motion driven by
            // ageInTicks.
            imp.m_6973_(brute, 0.0F, 0.0F, ageInTicks, 0.0F, 0.0F);
            // Overlay coordinates come from the brute, so the imp flashes red whenever the brute
            // is hurt.
            imp.m_7695_(poseStack, bufferSource.m_6299_(RenderType.m_110458_(ZOMBIE_TEXTURE)),
                    packedLight, LivingEntityRenderer.m_115338_(brute, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
            poseStack.m_85849_();
        }
    }
}
