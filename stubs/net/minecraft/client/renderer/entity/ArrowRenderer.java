// Stand-in for Minecraft's ArrowRenderer: an arrow as crossed quads plus its back, turned to its flight.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.AbstractArrow;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public abstract class ArrowRenderer<T extends AbstractArrow> extends EntityRenderer<T> {
    public ArrowRenderer(EntityRendererProvider.Context context) { super(context); }
    public void m_7392_(T arrow, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14179_(pt, arrow.f_19859_, arrow.m_146908_()) - 90F));
        pose.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14179_(pt, arrow.f_19860_, arrow.m_146909_())));
        // Unlike Minecraft, this stub adds no wobble from the arrow's shake time before this roll.
        pose.m_252781_(Axis.f_252529_.m_252977_(45F));
        pose.m_85841_(0.05625F, 0.05625F, 0.05625F);
        pose.m_252880_(-4F, 0F, 0F);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(m_5478_(arrow)));
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        for (int s = -1; s <= 1; s += 2) {
            v(m, n, out, -7, -2 * s, -2 * s, 0F, 0.15625F, s, 0, 0, light); v(m, n, out, -7, -2 * s, 2 * s, 0.15625F, 0.15625F, s, 0, 0, light);
            v(m, n, out, -7, 2 * s, 2 * s, 0.15625F, 0.3125F, s, 0, 0, light); v(m, n, out, -7, 2 * s, -2 * s, 0F, 0.3125F, s, 0, 0, light);
        }
        for (int i = 0; i < 4; i++) {
            pose.m_252781_(Axis.f_252529_.m_252977_(90F));
            m = pose.m_85850_().m_252922_(); n = pose.m_85850_().m_252943_();
            v(m, n, out, -8, -2, 0, 0F, 0F, 0, 1, 0, light); v(m, n, out, 8, -2, 0, 0.5F, 0F, 0, 1, 0, light);
            v(m, n, out, 8, 2, 0, 0.5F, 0.15625F, 0, 1, 0, light); v(m, n, out, -8, 2, 0, 0F, 0.15625F, 0, 1, 0, light);
        }
        pose.m_85849_();
        super.m_7392_(arrow, yaw, pt, pose, buffers, light);
    }
    private static void v(Matrix4f m, Matrix3f n, VertexConsumer out, int x, int y, int z, float u, float v, int nx, int ny, int nz, int light) {
        out.m_252986_(m, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
    }
}
