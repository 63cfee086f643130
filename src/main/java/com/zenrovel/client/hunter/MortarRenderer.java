package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.hunter.Mortar;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws the {@link Mortar}. The carriage turns with yaw only; the barrel
 * pitches on its pivot; the tube slides back on recoil.
 */
public class MortarRenderer extends EntityRenderer<Mortar> {
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/mortar.png");

    private final MortarModel model;

    public MortarRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new MortarModel(ctx.m_174023_(MortarModel.LAYER));
        // Shadow radius is 0.6 blocks and shadow strength is 0.8.
        this.f_114477_ = 0.6F;
        this.f_114478_ = 0.8F;
    }

    @Override
    public void m_7392_(Mortar mortar, float entityYaw, float partialTick,
                        PoseStack ps, MultiBufferSource bufferSource, int packedLight) {
        // Barrel elevation: the smoothed client pitch.
        float elev = Mth.m_14179_(partialTick, mortar.f_19860_, mortar.m_146909_());
        // Recoil, interpolated between the previous and current tick.
        float recoil = Mth.m_14179_(partialTick, mortar.recoilO, mortar.recoil);
        // 0.017453292 converts degrees to radians, so 45° becomes 0.785.
        model.pose(-elev * 0.017453292F, recoil);

        // The push is matched by the pop below, so the shake and yaw do not leak into the name tag
        // drawn by super.
        ps.m_85836_();
        // Taking-damage shake, fading out with hurtTime.
        if (mortar.hurtTime() > 0) {
            // This scale runs from about 1 down to 0 as hurtTime counts down, assuming it starts
            // near 10.
            float shake = (mortar.hurtTime() - partialTick) / 10.0F;
            // A side-to-side sway of at most 0.03 blocks along x.
            float s = Mth.m_14031_((mortar.f_19797_ + partialTick) * 2.1F) * 0.03F * shake;
            ps.m_252880_(s, 0.0F, 0.0F);
        }
        // Yaw goes through the angle-aware lerp so a turn across ±180° does not spin the long way
        // round. Pitch above uses a plain lerp.
        LawnmowerRenderer.transform(ps, Mth.m_14189_(partialTick, mortar.f_19859_, mortar.m_146908_()));
        int overlay = OverlayTexture.m_118090_(0.0F, mortar.hurtTime() > 0);
        model.m_7695_(ps, bufferSource.m_6299_(model.m_103119_(TEXTURE)),
                packedLight, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        ps.m_85849_();
        super.m_7392_(mortar, entityYaw, partialTick, ps, bufferSource, packedLight);
    }

    // Cull against a widened copy of the bounding box so the carriage
    // does not pop out of view.
    @Override
    public boolean m_5523_(Mortar mortar, Frustum frustum,
                           double camX, double camY, double camZ) {
        // Widens the box by 0.5 blocks horizontally and 0.6 vertically, which covers the carriage
        // and the raised barrel.
        return mortar.m_6000_(camX, camY, camZ)
                && frustum.m_113029_(mortar.m_20191_().m_82377_(0.5D, 0.6D, 0.5D));
    }

    @Override
    public ResourceLocation m_5478_(Mortar mortar) {
        return TEXTURE;
    }
}
