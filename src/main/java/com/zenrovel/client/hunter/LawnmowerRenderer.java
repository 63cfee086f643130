/*
 * Draws a Lawnmower entity each frame. It reads the interpolated wheel and blade angles from the
 * mower and passes them to LawnmowerModel.pose, because the model's own m_6973_ leaves every part
 * untouched. Then, inside a pushed pose, it adds a shake that depends on the mower's state,
 * applies transform with the interpolated yaw, renders the model with the single texture, and pops
 * the pose before the base renderer runs.
 */
package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zenrovel.hunter.Lawnmower;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

// Renders the lawnmower entity. Wheel and blade spin come from the mower, and
// the whole machine shakes while broken or vibrates gently while running.
public class LawnmowerRenderer extends EntityRenderer<Lawnmower> {

    public static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/lawnmower.png");

    private final LawnmowerModel model;

    public LawnmowerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new LawnmowerModel(context.m_174023_(LawnmowerModel.LAYER));
        this.f_114477_ = 0.5f;
        this.f_114478_ = 0.7f;
    }

    @Override
    public void m_7392_(Lawnmower mower, float yaw, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        float frames = mower.wheel(partialTicks);
        float blades = mower.blade(partialTicks);
        // This must run before m_7695_ below; otherwise the wheels and blade keep whatever angles
        // the previous render left on this shared model.
        this.model.pose(frames, blades);

        pose.m_85836_();

        // Adding partialTicks to the tick count keeps the shake smooth between game ticks. The
        // broken shake moves at most 0.04 along x and z, and the Math.abs keeps the vertical part
        // at 0 to 0.03, so the mower only lifts and never sinks.
        float tick = mower.f_19797_ + partialTicks;
        Lawnmower.State state = mower.state();
        if (state == Lawnmower.State.BROKEN) {
            // Broken: shudders in place.
            pose.m_252880_(Mth.m_14031_(tick * 3.1f) * 0.04f,
                    Math.abs(Mth.m_14031_(tick * 2.3f)) * 0.03f,
                    Mth.m_14089_(tick * 2.7f) * 0.04f);
        } else if (state == Lawnmower.State.RUNNING || state == Lawnmower.State.RIDDEN) {
            // Engine on: a light vertical vibration.
            pose.m_252880_(0.0f, Math.abs(Mth.m_14031_(tick * 2.9f)) * 0.012f, 0.0f);
        }

        // Yaw is blended from the previous tick's value f_19859_ toward the current one by
        // partialTicks, so turning looks smooth at high frame rates.
        transform(pose, Mth.m_14189_(partialTicks, mower.f_19859_, mower.m_146908_()));

        VertexConsumer builder = buffers.m_6299_(this.model.m_103119_(TEXTURE));
        this.model.m_7695_(pose, builder, packedLight, OverlayTexture.f_118083_,
                1.0f, 1.0f, 1.0f, 1.0f);
        // Popping before super means the base renderer starts from the caller's pose, without the
        // shake, rotation or flip.
        pose.m_85849_();

        super.m_7392_(mower, yaw, partialTicks, pose, buffers, packedLight);
    }

    // Turns the y-down model space into world orientation for the given yaw.
    public static void transform(PoseStack pose, float yaw) {
        // Order matters: rotate, then flip x and y, then shift in the flipped space. A model point
        // at 24 units (1.5 blocks), such as the wheel bottoms at 21.5 plus a 2.5 radius, shifts to
        // -0.001 and flips to 0.001, which sits just above the entity origin.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0f - yaw));
        pose.m_85841_(-1.0f, -1.0f, 1.0f);
        pose.m_252880_(0.0f, -1.501f, 0.0f);
    }

    // Culls against the bounding box grown by 0.6 so protruding parts stay visible.
    @Override
    public boolean m_5523_(Lawnmower mower, Frustum frustum, double x, double y, double z) {
        // Both checks must pass. The box grown by 0.6 on each side keeps the handle and other
        // protruding parts from being culled at the screen edge.
        return mower.m_6000_(x, y, z) && frustum.m_113029_(mower.m_20191_().m_82377_(0.6, 0.6, 0.6));
    }

    @Override
    public ResourceLocation m_5478_(Lawnmower entity) {
        return TEXTURE;
    }
}
