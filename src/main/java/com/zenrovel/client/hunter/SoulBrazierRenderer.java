/*
 * Draws the soul brazier each frame. It first poses the shared model from the interpolated aim
 * pitch and lantern swing, then draws the base under its own yaw and the turret under the
 * interpolated aim yaw. The turret is drawn twice with one transform: solid with the entity
 * texture, then in the eyes render type with only the glow parts, and the fire parts show only
 * while the brazier burns. Culling widens the entity box by fixed margins.
 */
package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.hunter.SoulBrazier;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * Renders the soul brazier: the base at its own yaw, the turret at the aim
 * yaw, and a glow pass for the lanterns and fire.
 */
public class SoulBrazierRenderer extends EntityRenderer<SoulBrazier> {
    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "zenrovel", "textures/entity/soul_brazier.png");

    /** Margins added to the entity's bounding box for frustum culling. */
    private static final double CULL_SIDE = 1.7;
    /**
     * For example, a box 1 wide grows to 4.4 wide (1.7 on each side), and a box 1 tall grows to
     * 3.6 (1.2 up, 1.4 down).
     */
    private static final double CULL_UP = 1.2;
    private static final double CULL_DOWN = 1.4;

    /**
     * One model serves every brazier this renderer draws, so its pose is overwritten on each
     * render call.
     */
    private final SoulBrazierModel model;

    public SoulBrazierRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new SoulBrazierModel(
                context.m_174023_(SoulBrazierModel.LAYER));
        // Shadow radius.
        this.f_114477_ = 0.8F;
    }

    @Override
    public void m_7392_(SoulBrazier brazier, float yaw, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        // Yaw and pitch are blended between the previous and current tick values by partialTick.
        float aimYaw = Mth.m_14189_(partialTick, brazier.f_19859_,
                brazier.m_146908_());
        float pitch = Mth.m_14179_(partialTick, brazier.f_19860_,
                brazier.m_146909_());
        // hurtTime minus partialTick, passed to both transforms below.
        float hurt = brazier.hurtTime() - partialTick;

        // Must run before drawing, because the rotations live on the shared model.
        model.pose(pitch,
                Mth.m_14179_(partialTick, brazier.swingO, brazier.swing));

        // The base is drawn at its own yaw, independent of the turret's aim.
        pose.m_85836_();
        // The base and turret transforms are pushed and popped separately, so the base yaw does
        // not add to the turret's.
        BallistaRenderer.transform(pose, brazier.baseYaw(), hurt);
        model.renderBase(pose,
                buffers.m_6299_(model.m_103119_(TEXTURE)), light,
                OverlayTexture.f_118083_);
        pose.m_85849_();

        pose.m_85836_();
        BallistaRenderer.transform(pose, aimYaw, hurt);
        model.renderTurret(pose,
                buffers.m_6299_(model.m_103119_(TEXTURE)), light,
                OverlayTexture.f_118083_);
        // Glowing parts through the eyes render type.
        model.renderGlow(pose,
                buffers.m_6299_(RenderType.m_110488_(TEXTURE)), light,
                OverlayTexture.f_118083_, brazier.burning());
        // Popped only after the glow pass, which needs the same turret transform as the solid
        // pass.
        pose.m_85849_();

        // Called after both pops, so it receives the pose stack as the caller passed it.
        super.m_7392_(brazier, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public boolean m_5523_(SoulBrazier brazier, Frustum frustum,
                           double cx, double cy, double cz) {
        // Widens the bounding box by the three margins before it is tested.
        AABB box = brazier.m_20191_()
                .m_82377_(CULL_SIDE, 0.0, CULL_SIDE)
                .m_82363_(0.0, CULL_UP, 0.0)
                .m_82363_(0.0, -CULL_DOWN, 0.0);
        // Drawn only when the entity's own check at the camera position passes and the widened box
        // meets the frustum.
        return brazier.m_6000_(cx, cy, cz) && frustum.m_113029_(box);
    }

    @Override
    public ResourceLocation m_5478_(SoulBrazier entity) {
        return TEXTURE;
    }
}
