package com.zenrovel.client.defence;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.SZConfig;
import com.zenrovel.defence.WallBrace;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the defence wall brace: the {@link WallBraceModel}, turned to the brace's facing
 * ({@code YP(180 - yaw)}) and mirrored with {@code scale(-1,-1,1)}.
 */
public class WallBraceRenderer extends EntityRenderer<WallBrace> {
    public static final ResourceLocation TEXTURE =
        new ResourceLocation("zenrovel", "textures/entity/wall_brace.png");
    /** Worn texture — swapped in once wear reaches half of {@code defenceBraceHits}. */
    public static final ResourceLocation WORN =
        new ResourceLocation("zenrovel", "textures/entity/wall_brace_worn.png");

    private final WallBraceModel model;

    public WallBraceRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new WallBraceModel(ctx.m_174023_(WallBraceModel.LAYER));
        // small shadow footprint
        this.f_114477_ = 0.3f;
        // Shadow values are set here because this renderer has no MobRenderer constructor to pass
        // them through.
        this.f_114478_ = 0.5f;
    }

    @Override
    public void m_7392_(WallBrace entity, float yaw, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // rotate to the brace's facing
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0f - entity.facing().m_122435_()));
        // flip the model upright (model space is Y-down) and mirror X
        pose.m_85841_(-1.0f, -1.0f, 1.0f);
        // shift the model down onto the ground
        pose.m_252880_(0.0f, -1.501f, 0.0f);
        model.m_7695_(pose, buffers.m_6299_(model.m_103119_(m_5478_(entity))),
            light, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
        // Popped before the superclass call so anything it draws uses the unrotated, unflipped
        // pose.
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public boolean m_5523_(WallBrace entity, Frustum camera, double cx, double cy, double cz) {
        // cull against the bounding box grown to cover the brace's overhang.
        return entity.m_6000_(cx, cy, cz) && camera.m_113029_(entity.m_20191_().m_82377_(0.8, 0.1, 0.8));
    }

    @Override
    public ResourceLocation m_5478_(WallBrace entity) {
        // durability cue: the WORN skin once wear reaches half of defenceBraceHits.
        return entity.wear() * 2 >= SZConfig.defenceBraceHits() ? WORN : TEXTURE;
    }
}
