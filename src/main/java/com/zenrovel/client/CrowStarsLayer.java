/*
 * Draws star sprites that circle above a crow in pose 6, using a RenderType built from
 * crow_stars.png. Each star is two crossing quads written straight to the vertex consumer, with
 * white colour, the fixed light value 15728880 and a constant normal. The quads are placed
 * relative to the entity's origin, not to any model part.
 */
package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.entity.CrowEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** In pose 6 the crow has three full-bright star quads circling above its head. */
public class CrowStarsLayer extends RenderLayer<CrowEntity, CrowModel> {
    private static final RenderType STARS =
        RenderType.m_110458_(new ResourceLocation("zenrovel", "textures/entity/crow_stars.png"));
    public static final float TURN = 30.0F;
    public static final float RADIUS = 0.22F;
    public static final float HEIGHT = 0.7F;
    public static final float SIZE = 0.16F;

    public CrowStarsLayer(RenderLayerParent<CrowEntity, CrowModel> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, CrowEntity crow,
                       float limbSwing, float limbSwingAmount, float partialTick, float age,
                       float netHeadYaw, float headPitch) {
        // Nothing is drawn in any other pose, or when crow.m_20145_() is true.
        if (crow.crowPose() != 6 || crow.m_20145_()) return;
        VertexConsumer vc = buffers.m_6299_(STARS);
        pose.m_85836_();
        pose.m_252880_(0.0F, 0.8F, -0.15F);     // just above the head
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        for (int i = 0; i < 3; i++) {
            // The ring makes one full turn every TURN age units, with the three stars 120 degrees
            // apart; at age 15 star 0 sits at angle pi and star 1 at pi plus 2pi/3.
            float a = age / TURN * 6.2831855F + i * 6.2831855F / 3.0F;
            float x = Mth.m_14089_(a) * RADIUS;
            float z = Mth.m_14031_(a) * RADIUS;
            float y = 0.04F * Mth.m_14031_(age * 0.3F + i * 2.0F);   // gentle bob
            quad(vc, m, n, x, y, z, true);
            quad(vc, m, n, x, y, z, false);     // second plane, crossing the first
        }
        pose.m_85849_();
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f n,
                              float x, float y, float z, boolean alongX) {
        // This is the half-size of each quad, so a star is 0.16 across. alongX picks whether the
        // quad spans x or z, which gives the two crossing planes.
        float h = 0.08F;
        float dx = alongX ? h : 0.0F;
        float dz = alongX ? 0.0F : h;
        vertex(vc, m, n, x - dx, y + h, z - dz, 0.0F, 1.0F);
        vertex(vc, m, n, x + dx, y + h, z + dz, 1.0F, 1.0F);
        vertex(vc, m, n, x + dx, y - h, z + dz, 1.0F, 0.0F);
        vertex(vc, m, n, x - dx, y - h, z - dz, 0.0F, 0.0F);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n,
                               float x, float y, float z, float u, float v) {
        // Brightness comes from the constant, not from the light argument passed to m_6494_, so
        // the stars do not follow the surrounding light.
        vc.m_252986_(m, x, y, z).m_6122_(255, 255, 255, 255)
            .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880).m_252939_(n, 0.0F, -1.0F, 0.0F).m_5752_();
    }
}
