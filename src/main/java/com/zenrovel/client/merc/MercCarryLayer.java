package com.zenrovel.client.merc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.client.hunter.TsarMortarModel;
import com.zenrovel.client.hunter.TsarMortarRenderer;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.Mercenary;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * The Engineer's mortar shell, held in front of his chest while he carries it.
 * It only mirrors the synced act, so it cannot go stale.
 */
public class MercCarryLayer extends RenderLayer<Mercenary, MercenaryModel> {
    /**
     * The model is built once, when the layer is made, and reused every frame.
     */
    private final TsarMortarModel model;

    /** How far forward of the body pivot the shell sits, in model pixels. */
    public static final float FORWARD = -9.0F;
    /** Shell scale. */
    public static final float SCALE = 1.3F;
    /** How far below the body pivot the shell sits, in model pixels. */
    public static final float DOWN = 8.5F;

    public MercCarryLayer(RenderLayerParent<Mercenary, MercenaryModel> parent, EntityModelSet models) {
        super(parent);
        this.model = new TsarMortarModel(models.m_171103_(TsarMortarModel.LAYER));
    }

    /**
     * Act code 9 means carrying, but only for an Engineer who is not sleeping.
     */
    public static boolean carrying(Mercenary merc) {
        return merc.kind() == MercKind.ENGINEER
                && merc.act() == 9
                && !merc.m_5803_();
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, Mercenary merc,
            float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch) {
        // An invisible mercenary also hides the shell.
        if (!carrying(merc) || merc.m_20145_()) {
            return;
        }
        poseStack.m_85836_();
        // Follow the body's pose.
        this.m_117386_().f_102810_.m_104299_(poseStack);
        // Down and forward of the body pivot.
        poseStack.m_252880_(0.0F, DOWN / 16.0F, FORWARD / 16.0F);
        // The scale is applied after the translate, so the offsets are not scaled.
        poseStack.m_85841_(SCALE, SCALE, SCALE);
        this.model.renderShell(poseStack,
                buffer.m_6299_(RenderType.m_110458_(TsarMortarRenderer.TEXTURE)),
                packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }
}
