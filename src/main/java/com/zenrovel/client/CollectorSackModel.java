package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Collector's sack: one body per load stage, and only the current stage is
 * drawn. All four share an origin.
 */
public class CollectorSackModel {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "collector"), "sack");

    public static final int EMPTY = 0;
    public static final int SOME = 1;
    public static final int HALF = 2;
    public static final int FULL = 3;
    /**
     * The order must match the stage constants: NAMES[EMPTY] is "empty", and so on.
     */
    private static final String[] NAMES = {"empty", "some", "half", "full"};

    private static final float ROOT_Y = 2.0F;
    private static final float ROOT_Z = 2.0F;
    private static final float TILT = -0.3F;

    // Relative size of each stage.
    private static final float[] SIZE = {0.5F, 0.64F, 0.8F, 1.0F};
    // Cap on the starting size ratio when easing into a new stage.
    private static final float SHRINK_PUFF = 1.15F;

    // Where the mouth of each stage sits, relative to the stage's origin.
    private static final float[] MOUTH_Y = {-2.0F, -3.5F, -3.5F, -3.5F};
    private static final float[] MOUTH_Z = {0.8F, 1.3F, 2.3F, 3.0F};
    /** Ticks a stage change takes to read as a swallow or a burst. */
    public static final float GULP_TICKS = 9.0F;
    private static final float GULP = 0.14F;

    private final ModelPart sack;
    private final ModelPart[] stages = new ModelPart[NAMES.length];
    /**
     * Written only by pose(). Until the first pose() call, the mouth is taken from the empty
     * stage.
     */
    private int shown = EMPTY;

    public CollectorSackModel(ModelPart root) {
        sack = root.m_171324_("sack");
        for (int i = 0; i < stages.length; i++) {
            stages[i] = sack.m_171324_(NAMES[i]);
        }
    }

    public static LayerDefinition createSackLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_().m_171599_("sack",
                CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, ROOT_Y, ROOT_Z));

        // One child part per stage; pose() shows only the current one.
        root.m_171599_("empty", CubeListBuilder.m_171558_()
                        .m_171514_(66, 31).m_171481_(-3.0F, 0.0F, -0.2F, 6.0F, 8.0F, 1.0F)
                        .m_171514_(46, 32).m_171481_(-3.5F, 6.0F, -0.2F, 7.0F, 3.0F, 2.0F)
                        .m_171514_(66, 25).m_171481_(-1.5F, -2.0F, -0.2F, 3.0F, 2.0F, 2.0F),
                PartPose.f_171404_);

        root.m_171599_("some", CubeListBuilder.m_171558_()
                        .m_171514_(102, 15).m_171481_(-3.5F, -0.5F, -0.2F, 7.0F, 9.0F, 3.0F)
                        .m_171514_(0, 31).m_171481_(-5.0F, 3.5F, -0.2F, 10.0F, 5.0F, 4.0F)
                        .m_171514_(66, 21).m_171481_(-1.5F, -2.5F, 0.3F, 3.0F, 2.0F, 2.0F)
                        .m_171514_(42, 37).m_171481_(-2.0F, -3.5F, -0.2F, 4.0F, 1.0F, 3.0F),
                PartPose.f_171404_);

        root.m_171599_("half", CubeListBuilder.m_171558_()
                        .m_171514_(76, 15).m_171481_(-4.0F, -0.5F, -0.2F, 8.0F, 11.0F, 5.0F)
                        .m_171514_(32, 21).m_171481_(-6.0F, 3.0F, -0.2F, 12.0F, 6.0F, 5.0F)
                        .m_171514_(0, 18).m_171481_(-4.5F, 3.0F, -0.2F, 9.0F, 6.0F, 7.0F)
                        .m_171514_(28, 37).m_171481_(-2.0F, -2.5F, 0.8F, 4.0F, 2.0F, 3.0F)
                        .m_171514_(28, 32).m_171481_(-2.5F, -3.5F, 0.3F, 5.0F, 1.0F, 4.0F),
                PartPose.f_171404_);

        root.m_171599_("full", CubeListBuilder.m_171558_()
                        .m_171514_(42, 0).m_171481_(-5.0F, -0.5F, -0.2F, 10.0F, 14.0F, 7.0F)
                        .m_171514_(76, 0).m_171481_(-7.5F, 4.0F, -0.2F, 15.0F, 8.0F, 7.0F)
                        .m_171514_(0, 0).m_171481_(-6.0F, 4.0F, -0.2F, 12.0F, 9.0F, 9.0F)
                        .m_171514_(98, 33).m_171481_(6.5F, 5.5F, 2.0F, 3.0F, 4.0F, 3.0F)
                        .m_171514_(110, 33).m_171481_(-4.0F, 9.5F, 7.0F, 3.0F, 3.0F, 3.0F)
                        .m_171514_(80, 31).m_171481_(-2.5F, -2.5F, 1.0F, 5.0F, 2.0F, 4.0F)
                        .m_171514_(102, 27).m_171481_(-3.0F, -3.5F, 0.5F, 6.0F, 1.0F, 5.0F),
                PartPose.f_171404_);

        return LayerDefinition.m_171565_(mesh, 128, 64);
    }

    /** Load stage for a fill: 0 empty, 1 some (1-2), 2 half (3-4), 3 full (5 and up). */
    public static int stage(int fill) {
        // Negative fills count as empty. Example: a fill of 2 is SOME, and a fill of 9 is FULL.
        return fill <= 0 ? EMPTY : fill <= 2 ? SOME : fill <= 4 ? HALF : FULL;
    }

    /**
     * Extra swell within a stage: 0.96 at the stage's first fill, growing by 0.04
     * per fill after it, for at most two steps.
     */
    static float swell(int fill) {
        int stage = stage(fill);
        // The fill at which each stage begins.
        int first = stage == EMPTY ? 0 : stage == SOME ? 1 : stage == HALF ? 3 : 5;
        // The swell is capped at 1.04. Example: a fill of 4 gives 0.96 + 0.04·1 = 1.00, and a fill
        // of 7 gives 1.04. A fill of 0 or less gives 0.96.
        return 0.96F + 0.04F * Math.min(fill - first, 2);
    }

    /**
     * Poses the right stage and scale: the sack swells with the current fill and,
     * on a stage change, eases from the previous stage's size into the new one
     * rather than swapping shapes. Only the shown stage is drawn.
     *
     * @param sinceChange ticks since the fill last changed, fractional; a change
     *                    reads as a swallow or a burst for {@link #GULP_TICKS}.
     *                    Negative suppresses the effect.
     */
    public void pose(int fill, int fillBefore, float sinceChange,
                     float limbSwing, float limbSwingAmount, float ageInTicks) {
        int stage = stage(fill);
        shown = stage;
        for (int i = 0; i < stages.length; i++) {
            // Hide every other stage, so that render() draws only the current one.
            stages[i].f_104207_ = i == stage;
        }

        float scale = swell(fill);
        float gulp = 0.0F;
        if (sinceChange >= 0.0F && sinceChange < GULP_TICKS) {
            float k = sinceChange / GULP_TICKS;

            int from = stage(fillBefore);
            if (from != stage) {
                // Ease out from the previous stage's size, capped, to the new one.
                float t = Math.min(k / 0.45F, 1.0F);
                t = 1.0F - (1.0F - t) * (1.0F - t);
                // The ratio of the old drawn size to the new one. Example: going from fill 4 to
                // fill 5 (HALF to FULL) gives 0.8·1.0/(1.0·0.96) ≈ 0.83, so the sack grows into
                // place. Shrinking is capped at a 1.15× start.
                float start = Math.min(SIZE[from] * swell(fillBefore) / (SIZE[stage] * scale), SHRINK_PUFF);
                scale *= Mth.m_14179_(t, start, 1.0F);
            }
            // One damped sine cycle over the gulp, which is zero at both ends. Its sign is
            // positive when filling, which stretches the sack tall, and negative when emptying.
            gulp = GULP * Mth.m_14031_(k * 2.0F * (float) Math.PI) * (1.0F - k)
                    * (fill >= fillBefore ? 1.0F : -1.0F);
        }

        // Squash and stretch around the current size.
        ModelPart part = stages[stage];
        // The sideways axes shrink by half of the vertical stretch, which roughly keeps the
        // volume.
        part.f_233553_ = scale * (1.0F - 0.5F * gulp);
        part.f_233554_ = scale * (1.0F + gulp);
        part.f_233555_ = scale * (1.0F - 0.5F * gulp);

        // Sway with the walk and a slight idle bob; fuller sacks swing more.
        float heavy = 0.6F + 0.2F * stage;
        // The absolute value makes the pitch bounce twice per stride, one dip per step. The roll
        // uses cosine, so it swings side to side once per stride.
        float stride = Mth.m_14154_(Mth.m_14031_(limbSwing * 0.6662F)) * limbSwingAmount;
        sack.f_104203_ = TILT - 0.09F * heavy * stride + 0.015F * Mth.m_14031_(ageInTicks * 0.08F);
        sack.f_104204_ = 0.0F;
        sack.f_104205_ = 0.07F * heavy * Mth.m_14089_(limbSwing * 0.6662F) * limbSwingAmount;
    }

    /** The stage last posed, so the loot can be nudged to stay inside it. */
    public int shownStage() {
        return shown;
    }

    /** Draws the stage {@link #pose} left visible; only that stage renders. */
    public void render(PoseStack poseStack, VertexConsumer vertex, int light, int overlay) {
        sack.m_104301_(poseStack, vertex, light, overlay);
    }

    /** Moves the pose to the mouth of the shown stage. */
    public void translateToMouth(PoseStack poseStack) {
        sack.m_104299_(poseStack);
        // Uses the same transforms that render() applies, so loot placed here moves with the
        // sack's tilt, squash and swell.
        stages[shown].m_104299_(poseStack);
        poseStack.m_252880_(0.0F, MOUTH_Y[shown] / 16.0F, MOUTH_Z[shown] / 16.0F);
    }
}
