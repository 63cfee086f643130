package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.entity.MutantHeadEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the mutant's severed head entity, gaping and shaking while it roars
 * and showing its plaque when hung on a wall.
 */
public class MutantHeadRenderer extends EntityRenderer<MutantHeadEntity> {
    private final MutantHeadModel model;

    public MutantHeadRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new MutantHeadModel(ctx.m_174023_(MutantHeadModel.LAYER));
        // Shadow radius for the head.
        this.f_114477_ = 0.30f;
    }

    @Override
    public void m_7392_(MutantHeadEntity head, float yaw, float pt, PoseStack pose, MultiBufferSource buf, int light) {
        pose.m_85836_();
        // Roar progress from 1 down to 0, turned into a jaw gape that opens and closes once.
        float anim = head.roarTicks > 0 ? (head.roarTicks - pt) / 30f : 0f;
        // Gape rises fast then falls: e.g. at anim 0.5, min(1, 0.8)·π gives sin ≈ 0.59; once
        // (1−anim)·1.6 reaches 1 the sine hits 0, so the jaw shuts for the last part of the roar.
        float jaw = anim > 0 ? Mth.m_14031_(Math.min(1f, (1f - anim) * 1.6f) * 3.1415927f) : 0f;
        // Face the head's yaw (model rests facing the other way).
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - head.yaw()));
        // While roaring, shake the head side to side in proportion to the gape.
        if (jaw > 0) {
            // Shake amplitude is at most 2.5 degrees and scales with the gape, so it fades as the
            // jaw closes.
            pose.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_((head.f_19797_ + pt) * 2.2f) * 2.5f * jaw));
        }
        draw(model, pose, buf, light, jaw, head.onWall());
        pose.m_85849_();
        // Called after the pose pop so the base renderer works in the untransformed entity frame.
        super.m_7392_(head, yaw, pt, pose, buf, light);
    }

    /** Shared draw: flip the model upright, scale and place it, set the jaw
     *  gape and plaque. Rotation is applied by the caller before calling. */
    static void draw(MutantHeadModel model, PoseStack pose, MultiBufferSource buf, int light, float jawOpen, boolean hang) {
        final float S = MutantHeadModel.SCALE;
        pose.m_85836_();
        // Negative X and Y flip the model-space axes (Y grows downward there) so the model draws
        // upright.
        pose.m_85841_(-S, -S, S);
        // Shift the model-space origin down onto the entity position.
        pose.m_252880_(0f, -1.5f, 0f);
        model.setupAnim(jawOpen, hang);
        model.m_7695_(pose, buf.m_6299_(model.m_103119_(MutantHeadModel.TEXTURE)), light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        pose.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(MutantHeadEntity head) { return MutantHeadModel.TEXTURE; }
}
