package com.zenrovel.client;

import com.zenrovel.entity.CollectorZombie;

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

/**
 * Body model for the Collector: a humanoid hunched forward. The leg pivots stay
 * at the hips and the tilted torso is placed so its lower end sits on them; the
 * head and the shoulders follow the torso's tilt.
 */
public class CollectorModel extends HumanoidModel<CollectorZombie> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "collector"), "main");

    /** Body and limbs are drawn on this scale (matching the renderer). */
    public static final float SCALE = 0.7F;
    /** Resting hunch: roughly 24 degrees of forward lean. */
    public static final float HUNCH = 0.42F;

    private static final float HUNCH_RUN = 0.2F;
    // Leg attachments, in model pixels.
    private static final float HIP_Y = 14.0F;
    private static final float HIP_Z = 1.0F;
    private static final float LEG_X = 2.0F;

    private static final float TORSO = 10.0F;   // spine length
    private static final float HEAD_SINK = 1.5F;
    private static final float HEAD_FORWARD = 1.0F;
    // Limits of the head's pitch.
    private static final float LOOK_UP = -0.9F;
    private static final float LOOK_DOWN = 0.5F;

    // Shoulder pivots, in the body's frame.
    private static final float SHOULDER_X = 5.5F;
    private static final float SHOULDER_Y = 1.5F;
    // Arm pose while walking: reaching forward, slightly spread and turned out.
    private static final float ARM_REACH = -1.05F;
    private static final float ARM_SPREAD = 0.1F;
    private static final float ARM_OUT = 0.08F;
    // Walk speed range over which the run pose blends in.
    private static final float RUN_FROM = 0.55F;
    private static final float RUN_FULL = 0.85F;
    // Arm pitch while running.
    private static final float FLAIL = -0.75F;
    // Right-arm pitch targets during the toss attack.
    public static final float TOSS_DOWN = -0.3F;
    public static final float TOSS_OVER = -3.7F;

    /** Result of the last {@link #bodyPoint} call. */
    private float px;
    private float py;
    private float pz;

    public CollectorModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        root.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F)
                        .m_171514_(24, 0).m_171481_(-1.0F, -4.0F, -5.0F, 2.0F, 3.0F, 1.0F),
                PartPose.f_171404_);

        root.m_171599_("hat", CubeListBuilder.m_171558_()
                        .m_171514_(32, 0).m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.4F)),
                PartPose.f_171404_);

        // The body starts hunched; pose() moves its pivot onto the hips.
        root.m_171599_("body", CubeListBuilder.m_171558_()
                        .m_171514_(16, 16).m_171481_(-4.0F, 0.0F, -2.0F, 8.0F, TORSO, 4.0F),
                PartPose.m_171423_(0.0F, 4.6F, -2.4F, HUNCH, 0.0F, 0.0F));

        // The arm swing is set in pose().
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16)
                        .m_171481_(-1.5F, -1.5F, -1.5F, 3.0F, 11.0F, 3.0F),
                PartPose.m_171419_(-SHOULDER_X, SHOULDER_Y + 4.5F, -2.0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(52, 16)
                        .m_171481_(-1.5F, -1.5F, -1.5F, 3.0F, 11.0F, 3.0F),
                PartPose.m_171419_(SHOULDER_X, SHOULDER_Y + 4.5F, -2.0F));

        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16)
                        .m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 10.0F, 4.0F),
                PartPose.m_171419_(-LEG_X, HIP_Y, HIP_Z));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 32)
                        .m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 10.0F, 4.0F),
                PartPose.m_171419_(LEG_X, HIP_Y, HIP_Z));

        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_6973_(CollectorZombie collector, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(collector, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        pose(limbSwing, limbSwingAmount, ageInTicks);
    }

    /** Poses the hunched body from the walk animation. */
    public void pose(float limbSwing, float limbSwingAmount, float ageInTicks) {
        // How far the run pose is blended in with speed, and the per-stride swing.
        float run = smooth((limbSwingAmount - RUN_FROM) / (RUN_FULL - RUN_FROM));
        // Period of the walk cycle; the 0.6662 multiplier is the one the vanilla humanoid leg
        // swing uses, so the sway stays in step with the legs.
        float stride = Mth.m_14089_(limbSwing * 0.6662F) * limbSwingAmount;

        // The pitch is set before bodyPoint runs, because the pivot placement below reads this
        // rotation. A full run adds 0.2 to the 0.42 hunch, and the idle breath adds at most 0.02.
        f_102810_.f_104203_ = HUNCH + HUNCH_RUN * run + 0.02F * Mth.m_14031_(ageInTicks * 0.09F);
        f_102810_.f_104204_ = 0.0F;
        f_102810_.f_104205_ = 0.05F * stride;
        // Zero the pivot first so that bodyPoint(0, TORSO, 0) gives only the rotated spine offset.
        // With a pitch of 0.42 and no roll, that is y = 10·cos 0.42 ≈ 9.13 and z = 10·sin 0.42 ≈
        // 4.08, so the pivot lands near (0, 4.87, -3.08).
        f_102810_.f_104200_ = f_102810_.f_104201_ = f_102810_.f_104202_ = 0.0F;

        // Place the body pivot so the lower end of the tilted torso sits on the hips.
        bodyPoint(0.0F, TORSO, 0.0F);
        // Negate the offset so that the rotated lower end of the torso lands exactly at (0, HIP_Y,
        // HIP_Z).
        f_102810_.f_104200_ = -px;
        f_102810_.f_104201_ = HIP_Y - py;
        f_102810_.f_104202_ = HIP_Z - pz;

        // The head sits at the top of the torso, with its pitch limited.
        f_102808_.f_104200_ = f_102810_.f_104200_;
        f_102808_.f_104201_ = f_102810_.f_104201_ + HEAD_SINK;
        f_102808_.f_104202_ = f_102810_.f_104202_ - HEAD_FORWARD;
        // Clamp after super has copied headPitch, so looking up stops at -0.9 and looking down
        // stops at 0.5.
        f_102808_.f_104203_ = Mth.m_14036_(f_102808_.f_104203_, LOOK_UP, LOOK_DOWN);
        // The head rolls back at half the torso's roll, which keeps it steadier than the body.
        f_102808_.f_104205_ = -0.5F * f_102810_.f_104205_;

        // The shoulder pivots follow the tilted torso.
        bodyPoint(-SHOULDER_X, SHOULDER_Y, 0.0F);
        f_102811_.f_104200_ = px;
        f_102811_.f_104201_ = py;
        f_102811_.f_104202_ = pz;
        bodyPoint(SHOULDER_X, SHOULDER_Y, 0.0F);
        f_102812_.f_104200_ = px;
        f_102812_.f_104201_ = py;
        f_102812_.f_104202_ = pz;

        float prone = ARM_REACH + 0.3F * stride;
        float swing = ARM_REACH - 0.3F * stride;
        // The arms swing in opposite phase. The run blend moves them from a forward reach of -1.05
        // to a flail of -0.75, with a swing twice as wide.
        f_102811_.f_104203_ = Mth.m_14179_(run, prone, FLAIL - 0.6F * stride);
        f_102812_.f_104203_ = Mth.m_14179_(run, swing, FLAIL + 0.6F * stride);
        f_102811_.f_104204_ = Mth.m_14179_(run, ARM_SPREAD, 0.0F);
        // The left arm mirrors the right arm's yaw and roll.
        f_102812_.f_104204_ = -f_102811_.f_104204_;
        f_102811_.f_104205_ = Mth.m_14179_(run, ARM_OUT, 0.3F);
        f_102812_.f_104205_ = -f_102811_.f_104205_;

        // The idle bob is applied after the base pose and before the toss, so a toss overrides the
        // bob on the right arm.
        AnimationUtils.m_170341_(f_102811_, ageInTicks, 1.0F);
        AnimationUtils.m_170341_(f_102812_, ageInTicks, -1.0F);

        // An attack overrides the right arm's swing.
        if (f_102608_ > 0.0F) {
            toss(f_102608_);
        }

        // The legs are reset to the fixed hip pivots, which the torso placement above assumes.
        f_102813_.f_104200_ = -LEG_X;
        f_102813_.f_104201_ = HIP_Y;
        f_102813_.f_104202_ = HIP_Z;
        f_102814_.f_104200_ = LEG_X;
        f_102814_.f_104201_ = HIP_Y;
        f_102814_.f_104202_ = HIP_Z;
        // Copied last, so the hat follows the head's final pivot and its clamped pitch.
        f_102809_.m_104315_(f_102808_);
    }

    /**
     * Toss attack on the right arm: lower it, swing it up over the head, then
     * return it to rest.
     */
    private void toss(float attack) {
        // The walk pose computed just before is the start and end point of the toss.
        float rest = f_102811_.f_104203_;
        float forward;
        // Three phases over attack in [0,1): an ease-out dip until 0.35, a smoothstep swing
        // overhead until 0.7, then a smoothstep back to rest.
        if (attack < 0.35F) {
            float t = attack / 0.35F;
            forward = Mth.m_14179_(1.0F - (1.0F - t) * (1.0F - t), rest, TOSS_DOWN);
        } else if (attack < 0.7F) {
            float t = (attack - 0.35F) / 0.35F;
            forward = Mth.m_14179_(t * t * (3.0F - 2.0F * t), TOSS_DOWN, TOSS_OVER);
        } else {
            float t = (attack - 0.7F) / 0.3F;
            forward = Mth.m_14179_(t * t * (3.0F - 2.0F * t), TOSS_OVER, rest);
        }
        f_102811_.f_104203_ = forward;
        f_102811_.f_104204_ = 0.0F;
        f_102811_.f_104205_ = 0.1F;
    }

    /** Transforms a point in the body's frame by the body's rotation and pivot into px, py, pz. */
    private void bodyPoint(float x, float y, float z) {
        float cx = Mth.m_14089_(f_102810_.f_104203_);
        float sx = Mth.m_14031_(f_102810_.f_104203_);
        float cy = Mth.m_14089_(f_102810_.f_104204_);
        float sy = Mth.m_14031_(f_102810_.f_104204_);
        float cz = Mth.m_14089_(f_102810_.f_104205_);
        float sz = Mth.m_14031_(f_102810_.f_104205_);

        // Rotations are applied in the order X, then Y, then Z, and then the pivot is added.
        float y1 = y * cx - z * sx;
        float z1 = y * sx + z * cx;
        float x2 = x * cy + z1 * sy;
        float z2 = z1 * cy - x * sy;
        px = f_102810_.f_104200_ + x2 * cz - y1 * sz;
        py = f_102810_.f_104201_ + x2 * sz + y1 * cz;
        pz = f_102810_.f_104202_ + z2;
    }

    /**
     * Clamped smoothstep: 0 at or below 0, 1 at or above 1, and 0.5 at 0.5.
     */
    private static float smooth(float t) {
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
