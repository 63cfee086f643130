/*
 * Draws a door bar entity with DoorBarModel. Each frame it works out a tilt from the bar's blow
 * count plus a fading shake. The model picks the single or double beam by whether a second door is
 * set. The renderer then rotates, flips and shifts the pose stack, draws the model, and hands on
 * to the base renderer. Culling uses a bounding box widened to fit the beam.
 */
package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zenrovel.fort.DoorBar;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class DoorBarRenderer extends EntityRenderer<DoorBar> {

    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "zenrovel", "textures/entity/door_bar.png");

    private final DoorBarModel model;

    public DoorBarRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new DoorBarModel(ctx.m_174023_(DoorBarModel.LAYER));
        // Zero shadow radius, so no shadow is drawn under the bar.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(DoorBar bar, float yaw, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        // A shake that fades with the shake timer, on top of a tilt that grows
        // with each blow up to 12 degrees.
        float wobble = bar.shake > 0
                ? Mth.m_14031_((bar.f_19797_ + partialTick) * 2.6F)
                        * (bar.shake - partialTick) * 0.5F
                : 0.0F;
        // The tilt is 2.5 degrees per blow, capped at 12 before the shake is added: 3 blows give
        // 7.5, and 5 blows would give 12.5 but are held at 12. A shake of 4 at partial tick 0 then
        // adds up to ±2 degrees on top.
        this.model.pose(bar.door2() != null, Math.min(12.0F, bar.blows() * 2.5F) + wobble);

        pose.m_85836_();
        // Face the door it spans.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bar.m_146908_()));
        // Model space has +Y pointing down; flip it.
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        // A vertex at the 21.5-unit beam height lands at 21.5/16 − 1.501 ≈ −0.157 before the flip,
        // so the beam centre sits about 0.157 blocks above the entity's position.
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        VertexConsumer v = buffers.m_6299_(this.model.m_103119_(TEXTURE));
        this.model.m_7695_(pose, v, light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        // Must pair with the push above, so the rotation and flip don't carry into the base render
        // call.
        pose.m_85849_();

        super.m_7392_(bar, yaw, partialTick, pose, buffers, light);
    }

    /** Culls against the bounding box grown by 1 sideways and 0.3 vertically. */
    @Override
    public boolean m_5523_(DoorBar bar, Frustum frustum, double camX, double camY, double camZ) {
        // The double beam spans 30 model units, 1.875 blocks, which can reach past the entity's
        // own box.
        return bar.m_6000_(camX, camY, camZ)
                && frustum.m_113029_(bar.m_20191_().m_82377_(1.0, 0.3, 1.0));
    }

    @Override
    public ResourceLocation m_5478_(DoorBar bar) {
        return TEXTURE;
    }
}
