package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.entity.SapperZombie;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

// Player-shape zombie model carrying a fused keg strapped to its back, with a head lamp.
//   * Once the fuse is lit, both arms blend into a raised hug pose and the body leans
//     forward; the legs splay a little and the hips drop to keep the feet planted.
//   * Torso, head, arms and keg tremble at their own frequencies, harder as the fuse
//     burns down.
//   * The keg bounces with each step and rolls a touch with the stride.
//   * The fuse shrinks as it burns, its tip flickers, and the whole fuse is hidden once
//     the sapper is defused.
// The lamp and the fuse tip are drawn in a second, full-bright pass.
public class SapperModel extends HumanoidModel<SapperZombie> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "sapper"), "main");

    private static final float LEAN       = 0.08f;
    private static final float LEAN_WALK  = 0.12f;   // extra forward lean at full walk effort
    private static final float HIP_Y      = 12f;     // hip pivot height
    private static final float TORSO      = 12f;
    private static final float HIP_BACK   = 2f;      // hip pivot sits this far back in body space
    private static final float SHOULDER_X = 5f, SHOULDER_Y = 2f;
    private static final float LEG_X      = 1.9f, LEG_LEN = 12f, LEG_HALF = 2f;
    private static final float HEAD_SINK  = 0.5f;    // head tucks in slightly

    // ---- head pitch range ----
    private static final float LOOK_UP   = -0.7f;   // head pitch clamps inside this slope
    private static final float LOOK_DOWN =  0.7f;
    // ---- keg: on the back of the torso ----
    private static final float KEG_Y     = 7f;
    private static final float KEG_Z     = 5.9f;
    private static final float KEG_BOUNCE  = 0.4f;   // keg rides each step
    private static final float KEG_LAG     = 0.7f;   // keg yaw counter to the body yaw
    // ---- fuse: on the keg bung ----
    private static final float FUSE_X    = -6f;
    private static final float FUSE_Y    = -4.5f;
    private static final float FUSE_LEN  = 8f;
    private static final float FUSE_TILT_X = -0.25f, FUSE_TILT_Z = -0.3f;
    private static final float FUSE_MIN  = 0.1f;    // length left when fully burnt down
    private static final float FLICKER   = 0.35f;

    // ---- tremble: amplitude grows with the square of the fuse progress ----
    // Each part vibrates at its own frequency so the rig does not shake in lockstep.
    private static final float TREMBLE_MIN = 0.02f;  // tremble from the instant it lights
    private static final float TREMBLE_MAX = 0.13f;  // peak once the fuse has nearly run out
    // ---- hug pose ----
    private static final float HUG_IN     = 0.2f;   // fuse progress at which the hug is complete
    private static final float HUG_LEAN   = 0.45f;  // body lean at full hug
    private static final float HUG_HEAD   = -0.15f;
    private static final float HUG_SINK   = 0.3f;
    private static final float HUG_ARM_X  = -1.05f; // arms raised forward
    private static final float HUG_ARM_Y  = 0.5f;
    private static final float HUG_ARM_Z  = 0f;
    private static final float HUG_LEG_Z  = 0.12f;  // legs splay sideways
    private static final float HUG_STILL  = 0.7f;   // how much the leg swing is damped

    private final ModelPart lamp;
    private final ModelPart keg, fuse, fuseTip;

    private float px, py, pz;          // scratch: body-space point resolved to model space
    private float partialTick;

    /**
     * The part names must match the children defined in createBodyLayer, or the lookup fails.
     */
    public SapperModel(ModelPart root) {
        super(root);
        this.lamp     = f_102809_.m_171324_("lamp");
        this.keg      = f_102810_.m_171324_("keg");
        this.fuse     = keg.m_171324_("fuse");
        this.fuseTip  = fuse.m_171324_("fuse_tip");
    }

    /**
     * Gives direct access to the spark part, for example its visibility.
     */
    public ModelPart fuseTip() { return fuseTip; }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4f, -8f, -4f, 8f, 8f, 8f),
                PartPose.f_171404_);

        // ---- hat with visor + lamp ----
        PartDefinition hat = root.m_171599_("hat",
                CubeListBuilder.m_171558_().m_171514_(32, 0)
                        .m_171488_(-4f, -8f, -4f, 8f, 3f, 8f, new CubeDeformation(0.5f))
                        .m_171514_(32, 11)
                        .m_171481_(-4f, -5f, -6f, 8f, 1f, 2f),
                PartPose.f_171404_);

        hat.m_171599_("lamp",
                CubeListBuilder.m_171558_().m_171514_(52, 11)
                        .m_171481_(-1.5f, -8f, -5.5f, 3f, 3f, 1f),
                PartPose.f_171404_);

        // ---- body + keg ----
        PartDefinition body = root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(16, 16)
                        .m_171481_(-4f, 0f, -2f, 8f, 12f, 4f),
                PartPose.f_171404_);

        // ---- the keg: a 20x7x6 barrel lying across the back ----
        PartDefinition keg = body.m_171599_("keg",
                CubeListBuilder.m_171558_().m_171514_(0, 32)
                        .m_171481_(-10, -3.5f, -3, 20, 7, 6)          // barrel body
                        .m_171514_(0, 45)
                        .m_171481_(-9, -2.5f, -4, 18, 5, 8)           // reinforcement band
                        .m_171514_(56, 20)
                        .m_171481_(-7, -4.5f, -1, 2, 1, 2),           // bung
                PartPose.m_171419_(0, KEG_Y, KEG_Z));

        // ---- fuse: rises from the bung up to the glowing tip ----
        PartDefinition fuse = keg.m_171599_("fuse",
                CubeListBuilder.m_171558_().m_171514_(56, 23)
                        .m_171481_(-0.5f, -8f, -0.5f, 1f, 8f, 1f),
                PartPose.m_171423_(FUSE_X, FUSE_Y, 0f, FUSE_TILT_X, 0f, FUSE_TILT_Z));

        fuse.m_171599_("fuse_tip",
                CubeListBuilder.m_171558_().m_171514_(56, 16)
                        .m_171481_(-1f, -1f, -1f, 2f, 2f, 2f),
                PartPose.m_171419_(0f, -8f, 0f));

        // ---- arms (right=-5, left=+5) ----
        root.m_171599_("right_arm",
                CubeListBuilder.m_171558_().m_171514_(40, 16)
                        .m_171481_(-3f, -2f, -2f, 4f, 12f, 4f),
                PartPose.m_171419_(-SHOULDER_X, SHOULDER_Y, 0f));

        root.m_171599_("left_arm",
                CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_()
                        .m_171481_(-1f, -2f, -2f, 4f, 12f, 4f),
                PartPose.m_171419_(SHOULDER_X, SHOULDER_Y, 0f));

        // ---- legs (right=-1.9, left=+1.9) ----
        root.m_171599_("right_leg",
                CubeListBuilder.m_171558_().m_171514_(0, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171419_(-LEG_X, HIP_Y, 0f));

        root.m_171599_("left_leg",
                CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_()
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171419_(LEG_X, HIP_Y, 0f));

        // The texture is 64×64. Every texture offset above must fit inside it.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    // Keeps the partial tick so the fuse progress can be interpolated in the animation.
    @Override
    public void m_6839_(SapperZombie sapper, float limbSwing, float limbSwingAmount, float partialTick) {
        super.m_6839_(sapper, limbSwing, limbSwingAmount, partialTick);
        // Stored because the animation method gets no partial tick but needs it for the fuse
        // progress.
        this.partialTick = partialTick;
    }

    @Override
    public void m_6973_(SapperZombie sapper, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(sapper, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        AnimationUtils.m_102102_(f_102812_, f_102811_, sapper.m_5912_(), f_102608_, ageInTicks);

        // The fuse progress, 0..1; the tremble grows with its square.
        float progress  = Mth.m_14036_(sapper.getFuseProgress(partialTick), 0f, 1f);
        // The lit flag counts on its own, so the tip shows even while progress still reads zero.
        boolean fused = sapper.isFuseLit() || progress > 0f;
        // The hug pose builds over the first HUG_IN of the fuse.
        float hug   = smooth(progress / HUG_IN);
        // Tremble is scaled by hug, so it is zero until the fuse makes progress and ramps in
        // with the hug. Example: at progress 1 it reaches 0.02 + 0.11 = 0.13.
        float tremble = hug * (TREMBLE_MIN + 0.11f * progress * progress);
        float shake   = tremble * Mth.m_14031_(ageInTicks * 2.9f);

        float step  = Mth.m_14031_(limbSwing * 0.6662F) * limbSwingAmount;

        // ---- Legs splay sideways with the hug; the hip drops so the feet stay down. ----
        float bendX  = hug * HUG_LEG_Z + tremble * 0.3f * Mth.m_14031_(ageInTicks * 4.7f);
        // Hip height that keeps a leg tilted by bendX reaching as low as a straight leg: its
        // length projected by cos plus half its width by |sin|. Example: bendX = 0.12 gives
        // 12·0.9928 + 2·0.1197 − 12 ≈ 0.153, so bodyY ≈ 11.85.
        float bodyY  = HIP_Y - (LEG_LEN * Mth.m_14089_(bendX) + LEG_HALF * Mth.m_14154_(Mth.m_14031_(bendX)) - LEG_LEN);

        // Both hips sit at bodyY, so the legs rise or drop together with the splay.
        f_102813_.f_104200_ = -LEG_X;   f_102813_.f_104201_ = bodyY;   f_102813_.f_104202_ = 0f;
        f_102814_.f_104200_ =  LEG_X;   f_102814_.f_104201_ = bodyY;   f_102814_.f_104202_ = 0f;
        f_102813_.f_104203_ *= (1f - HUG_STILL * hug);
        f_102814_.f_104203_ *= (1f - HUG_STILL * hug);
        f_102813_.f_104205_ += bendX;
        f_102814_.f_104205_ -= bendX;

        // ---- Body lean: walk lean blends into the hug lean. ----
        float leanX = Mth.m_14179_(hug, LEAN + LEAN_WALK * limbSwingAmount,   HUG_LEAN);
        f_102810_.f_104203_ = leanX + tremble * 0.5f * Mth.m_14031_(ageInTicks * 3.7f);
        f_102810_.f_104205_ = shake;
        // The offset is zeroed first so the hip point below is resolved through rotation alone.
        f_102810_.f_104200_ = 0f; f_102810_.f_104201_ = 0f; f_102810_.f_104202_ = 0f;
        // Shift the rotated body so its hip point lands on the hip line.
        bodyPoint(0f, HIP_Y, HIP_BACK);
        // Puts the rotated hip point at (0, bodyY, HIP_BACK), so the torso pivots about the hip
        // instead of its top edge.
        f_102810_.f_104200_ = -px;  f_102810_.f_104201_ = (bodyY - py);  f_102810_.f_104202_ = HIP_BACK - pz;
        // Resolved after the offset is set, so the neck follows both the lean and the hip shift.
        bodyPoint(0f,  0f, 0f);  // neck point for the head

        // Head follows the neck; its look is clamped and blends toward a fixed hunch with the hug.
        f_102808_.f_104200_ = px; f_102808_.f_104201_ = py + HEAD_SINK + HUG_SINK * hug; f_102808_.f_104202_ = pz;
        // The look clamp is taken relative to leanX, so the head keeps its range as the body
        // pitches.
        f_102808_.f_104203_ = Mth.m_14179_(hug, Mth.m_14036_(f_102808_.f_104203_, leanX + LOOK_UP, LOOK_DOWN), leanX + HUG_HEAD);
        f_102808_.f_104204_ = Mth.m_14179_(hug, f_102808_.f_104204_, 0f) + tremble * Mth.m_14031_(ageInTicks * 3.3f);
        f_102808_.f_104205_ = -shake * 1.5f;
        // The hat copies the head's final pose, so it must follow every head change above.
        f_102809_.m_104315_(f_102808_);

        // Arms blend into the raised hug pose; tremble adds a jitter.
        f_102811_.f_104203_ = Mth.m_14179_(hug, f_102811_.f_104203_, leanX + HUG_ARM_X) + tremble * 0.6f * Mth.m_14031_(ageInTicks * 4.1f);
        f_102811_.f_104204_ = Mth.m_14179_(hug, f_102811_.f_104204_, -HUG_ARM_Y);
        f_102811_.f_104205_ = Mth.m_14179_(hug, f_102811_.f_104205_, HUG_ARM_Z);
        f_102812_.f_104203_ = Mth.m_14179_(hug, f_102812_.f_104203_, leanX + HUG_ARM_X) + tremble * 0.6f * Mth.m_14031_(ageInTicks * 3.9f);
        f_102812_.f_104204_ = Mth.m_14179_(hug, f_102812_.f_104204_, HUG_ARM_Y);
        f_102812_.f_104205_ = Mth.m_14179_(hug, f_102812_.f_104205_, -HUG_ARM_Z);

        // Anchor both shoulders in body space.
        bodyPoint(-SHOULDER_X, SHOULDER_Y, 0f); f_102811_.f_104200_ = px; f_102811_.f_104201_ = py; f_102811_.f_104202_ = pz;
        bodyPoint( SHOULDER_X, SHOULDER_Y, 0f); f_102812_.f_104200_ = px; f_102812_.f_104201_ = py; f_102812_.f_104202_ = pz;

        // ---- the keg bounces with each step and rolls a touch with the stride ----
        keg.f_104200_ = 0f;
        // Uses |step|, so the keg rides once per footfall, twice per stride cycle.
        keg.f_104201_ = KEG_Y - KEG_BOUNCE * Mth.m_14154_(step) * (1f - hug);   // bounce fades with the hug
        keg.f_104202_ = KEG_Z;
        keg.f_104203_ = 0.05f * limbSwingAmount + tremble * 0.3f * Mth.m_14031_(ageInTicks * 5.3f);
        // Counter-yaws against the yaw of f_102810_, so it must run after that rotation is final.
        keg.f_104204_ = -KEG_LAG * f_102810_.f_104204_;
        keg.f_104205_ = 0.06f * step + tremble * 0.3f * Mth.m_14031_(ageInTicks * 4.4f);   // stride roll + tremor

        // Fuse burns down to FUSE_MIN of its length once lit.
        float burn = fused ? (1f - 0.9f * progress) : (1f);
        fuse.f_104200_ = FUSE_X; fuse.f_104201_ = FUSE_Y; fuse.f_104202_ = 0f;
        fuse.f_104203_ = FUSE_TILT_X - 0.1f * limbSwingAmount;
        fuse.f_104204_ = 0f;
        fuse.f_104205_ = FUSE_TILT_Z + 0.15f * step;   // sways with the stride
        fuse.f_233553_ = 1f;
        fuse.f_233554_ = burn;
        fuse.f_233555_ = 1f;

        // Spark flicker from two detuned sines.
        float flicker = 1f + FLICKER * Mth.m_14031_(ageInTicks * 2.3f) * Mth.m_14031_(ageInTicks * 1.7f + 1f);
        // The tip shows only while fused. It is still hidden whenever the fuse is hidden.
        fuseTip.f_104207_   = fused;
        // The whole fuse vanishes once defused.
        fuse.f_104207_      = !sapper.isDefused();
        fuseTip.f_104200_ = 0f; fuseTip.f_104201_ = -8f; fuseTip.f_104202_ = 0f;
        // The spark spins slowly around the fuse axis.
        fuseTip.f_104203_ = 0f; fuseTip.f_104204_ = ageInTicks * 0.90f % 6.2831855f;
        fuseTip.f_104205_ = 0f;
        // Tip scale flickers; the y scale undoes the fuse's burn-down squash.
        fuseTip.f_233553_ = flicker; fuseTip.f_233554_ = flicker / burn; fuseTip.f_233555_ = flicker;

    }

    // Resolve a body-space point through the body's rotation and offset into px,py,pz
    // (model space). Pure recompute; no allocation.
    private void bodyPoint(float bx, float by, float bz) {
        // Works from the current pitch, yaw and roll and the offset of f_102810_. Callers must set
        // those before calling.
        float cx = Mth.m_14089_(f_102810_.f_104203_), sx = Mth.m_14031_(f_102810_.f_104203_);
        float cy = Mth.m_14089_(f_102810_.f_104204_), sy = Mth.m_14031_(f_102810_.f_104204_);
        float cz = Mth.m_14089_(f_102810_.f_104205_), sz = Mth.m_14031_(f_102810_.f_104205_);
        // Rotations apply in X, then Y, then Z order.
        float y1 = by * cx - bz * sx, z1 = by * sx + bz * cx;   // pitch  (X)
        float x2 = bx * cy + z1 * sy, z2 = -bx * sy + z1 * cy;  // yaw    (Y)
        px = f_102810_.f_104200_ + (x2 * cz - y1 * sz);          // roll   (Z)
        py = f_102810_.f_104201_ + (x2 * sz + y1 * cz);
        pz = f_102810_.f_104202_ + z2;
    }

    // Smoothstep over [0, 1]; input is clamped first.
    private static float smooth(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    // Draws the model with the lamp and spark hidden, then a second full-bright pass
    // with every other part skipped so only the lamp and spark glow.
    @Override
    public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay,
                               float r, float g, float b, float a) {
        // Records the visibility chosen during animation, so the first pass can hide the tip and
        // still restore it afterwards.
        boolean flameOn = fuseTip.f_104207_;
        lamp.f_104207_ = false;
        fuseTip.f_104207_ = false;
        // Normal-lit pass draws every part except the lamp and the tip.
        super.m_7695_(pose, consumer, light, overlay, r, g, b, a);
        lamp.f_104207_ = true;
        fuseTip.f_104207_ = flameOn;
        // Skipping leaves a part's cubes undrawn but still visits its children. The lamp under the
        // hat and the tip under the fuse are still drawn this way.
        skipDrawing(true);
        // 0xF000F0 packs maximum block light and sky light, so the second pass ignores world
        // lighting.
        super.m_7695_(pose, consumer, 0xF000F0, overlay, r, g, b, a);
        // Must be cleared again, or the next frame's first pass would draw nothing.
        skipDrawing(false);
    }

    private void skipDrawing(boolean skip) {
        // The lamp and fuseTip are left out, so they are the only parts that draw in the
        // full-bright pass.
        f_102808_.f_233556_ = skip; f_102809_.f_233556_ = skip; f_102810_.f_233556_ = skip;
        keg.f_233556_ = skip;  fuse.f_233556_ = skip;
        f_102811_.f_233556_ = skip; f_102812_.f_233556_ = skip;
        f_102813_.f_233556_ = skip; f_102814_.f_233556_ = skip;
    }
}
