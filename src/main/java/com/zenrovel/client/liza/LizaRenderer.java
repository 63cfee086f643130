/*
 * Draws Liza as a humanoid mob at three-quarter size with her own texture, then adds a
 * camera-facing order icon above her head. The vanilla render call draws the body first. The
 * override then calls the mark routine on the same pose stack, passing whether the name tag shows
 * so the icon can sit higher. The icon is one cell of the mercenary mark sheet, picked by mapping
 * her mode onto a mercenary mode, and is drawn as a single quad at a fixed light.
 */
package com.zenrovel.client.liza;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.client.merc.MercMarksLayer;
import com.zenrovel.liza.Liza;
import com.zenrovel.liza.LizaMode;
import com.zenrovel.merc.MercMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Renders Liza with vanilla {@link HumanoidMobRenderer}: her own skin on the humanoid
 * model, drawn at scale, with an order mark floating over her head.
 */
public class LizaRenderer extends HumanoidMobRenderer<Liza, LizaModel> {
    public static final ResourceLocation TEXTURE = new ResourceLocation("zenrovel", "textures/entity/liza.png");
    public static final float SCALE = 0.75F;
    // The order mark: a small sign floating over her head, taken from the mercenary's mark sheet.
    private static final float ABOVE = 0.45F;
    private static final float ABOVE_NAME = 0.75F;
    private static final float ICON = 0.30F;
    /**
     * One sheet cell is a quarter of the width and half the height, so column n starts at u = n *
     * 0.25.
     */
    private static final float CELL_U = 0.25F;
    private static final float CELL_V = 0.5F;

    public LizaRenderer(EntityRendererProvider.Context context) {
        // 0.3 is the shadow radius handed to the vanilla renderer.
        super(context, new LizaModel(context.m_174023_(LizaModel.LAYER)), 0.3F);
    }

    @Override
    protected void m_7546_(Liza entity, PoseStack poseStack, float partialTicks) {
        // A uniform 0.75 scale on the pose before the model draws shrinks her body to three
        // quarters of the model's size.
        poseStack.m_85841_(SCALE, SCALE, SCALE);
    }

    @Override
    public void m_7392_(Liza entity, float entityYaw, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        mark(entity, poseStack, buffer, m_6512_(entity));
    }

    /**
     * The order mark floating over her: {@link LizaMode#FOLLOW} reuses the mercenary's
     * Follow sign, any other mode the Patrol one. Drawn only while she is owned, not
     * crouching, visible to the player and within 16 blocks.
     */
    private void mark(Liza liza, PoseStack poseStack, MultiBufferSource buffer, boolean nameShown) {
        Minecraft mc = Minecraft.m_91087_();
        if (!liza.owned() || liza.m_20163_() || mc.f_91074_ == null || liza.m_20177_(mc.f_91074_)) {
            return;
        }
        // 256 is 16 squared, so a squared distance above it means more than 16 blocks, with no
        // square root needed.
        if (mc.m_91290_().m_114471_(liza) > 256.0D) {
            return;
        }

        // The mercenary mode's ordinal is the sheet column; an ordinal of 2 would select u from
        // 0.5 to 0.75.
        int flag = (liza.mode() == LizaMode.FOLLOW ? MercMode.FOLLOW : MercMode.PATROL).ordinal();
        float bob = Mth.m_14031_((liza.f_19797_ + mc.m_91296_()) * 0.1F) * 0.015F;
        poseStack.m_85836_();
        // Adding half the icon lifts the quad so its bottom edge sits at the offset: with no name
        // tag, the bottom edge is at her height plus 0.45 plus the bob.
        poseStack.m_252880_(0.0F, liza.m_20206_() + (nameShown ? ABOVE_NAME : ABOVE) + bob + (ICON / 2.0F),
                0.0F);
        // Rotating by the camera orientation turns the quad to face the viewer from any angle.
        poseStack.m_252781_(mc.m_91290_().m_253208_());

        VertexConsumer out = buffer.m_6299_(RenderType.m_110458_(MercMarksLayer.MARKS));
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();

        float half = ICON / 2.0F;
        float u = flag * CELL_U;
        float v = 0.0F;
        // The left vertices take the cell's right u and the right vertices its left u, the same
        // order the mercenary marks use, on the top row from v 0 to 0.5.
        vertex(out, pose, matrix, -half, -half, u + CELL_U, v + CELL_V);
        vertex(out, pose, matrix, -half, half, u + CELL_U, v);
        vertex(out, pose, matrix, half, half, u, v);
        vertex(out, pose, matrix, half, -half, u, v + CELL_V);

        poseStack.m_85849_();
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Matrix4f matrix,
            float x, float y, float u, float v) {
        // Uses a fixed packed light instead of the entity's light, so the mark stays bright in the
        // dark.
        out.m_252986_(matrix, x, y, 0.0F)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(Liza entity) {
        return TEXTURE;
    }
}
