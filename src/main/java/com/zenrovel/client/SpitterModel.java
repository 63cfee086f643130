/*
 * Poses a hunched humanoid for the spitter each frame, turning the entity's spit charge and
 * spitTick into smooth envelopes that drive the arms, body, head and the head's child parts.
 * createBodyLayer builds the mesh with default poses equal to the solve's rest output at HUNCH, so
 * the built model and the animated one agree. m_6973_ runs the superclass pose first and then
 * overwrites values in a fixed order: arm rotations, body rotation, a body offset that pins the
 * torso at the hips, then the head, shoulders and legs placed through bodyPoint, and last the
 * cheek, throat, spout and drool sizing. bodyPoint writes into the px/py/pz scratch fields, and
 * each caller reads them right after the call.
 */
package com.zenrovel.client;

import com.zenrovel.entity.SpitterZombie;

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
 * Hunched humanoid model for the spitter, with cheeks, throat, spout and a
 * drool strand that swell and snap as the spit charges and fires.
 */
public class SpitterModel extends HumanoidModel<SpitterZombie> {

    /**
     * Key that SpitterRenderer looks up to get the ModelPart passed to the constructor.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "spitter"), "main");

    /**
     * Body pitch in radians: HUNCH at rest, LEAN_CHARGE as full rises, LEAN_SPIT during spew;
     * BREATH is the amplitude of the idle sine added to HUNCH.
     */
    private static final float HUNCH       = 0.55f;
    private static final float LEAN_CHARGE = 0.53f;
    private static final float LEAN_SPIT   = 0.70f;
    private static final float BREATH      = 0.02f;

    /**
     * Hip pivot, leg spacing, torso length and neck offset in body space; the solve keeps the
     * torso's lower end at (0, HIP_Y, HIP_Z), where the legs are placed.
     */
    private static final float HIP_Y  = 13f;
    private static final float HIP_Z  = 2.5f;
    private static final float LEG_X  = 1.9f;
    private static final float TORSO  = 11f;
    private static final float NECK   = 0.8f;
    private static final float NECK_Z = -1.0f;

    /**
     * Shoulder joints in body space, mirrored in x.
     */
    private static final float SHOULDER_X = 5f;
    private static final float SHOULDER_Y = 2.5f;

    /**
     * Head limits in radians: pitch is clamped between a lift that slides from LOOK_UP to
     * LOOK_UP_AIM with load, and LOOK_DOWN; the side range slides from LOOK_SIDE to
     * LOOK_SIDE_FULL, so at full load all turning comes from body twist.
     */
    private static final float LOOK_UP   = -0.3f;
    private static final float LOOK_DOWN = 0.25f;
    private static final float LOOK_SIDE      = 0.45f;
    private static final float LOOK_SIDE_FULL = 0f;
    private static final float TWIST     = 1.0f;
    private static final float STRIDE    = 2.5f;
    private static final float LOOK_UP_AIM   = -0.6f;
    /**
     * When pitch goes below CRANE_FROM, CRANE times the excess is added to the body's lean;
     * HEAD_TILT dips the pitch as full rises.
     */
    private static final float CRANE         = 0.8f;
    private static final float CRANE_FROM    = -0.2f;
    private static final float HEAD_BACK     = 4.0f;
    private static final float HEAD_TILT     = -0.2f;

    /**
     * DRAW_BACK scales full and THRUST scales spew in the head's travel along its facing; HEAD_NOD
     * adds pitch during spew.
     */
    private static final float DRAW_BACK  = 0.8f;
    private static final float THRUST     = 1.5f;
    private static final float HEAD_NOD   = 0.35f;

    /**
     * Arm targets: the superclass pose is blended toward the ARM_IN_* pose by pull, then toward
     * the ARM_SPIT_* pose by spew, with y and z mirrored between the arms.
     */
    private static final float ARM_SPREAD   = 0.3f;
    private static final float ARM_AGGRO    = 0.1f;
    private static final float ARM_IN_X     = -0.45f;
    private static final float ARM_IN_Y     =  0.1f;
    private static final float ARM_IN_Z     =  0.2f;
    private static final float ARM_SPIT_X   =  0.3f;
    private static final float ARM_SPIT_Z   =  0.3f;

    /**
     * Cheek and throat size factors at full charge; each *_EMPTY value is the multiplier applied
     * while spewing.
     */
    private static final float CHEEK_FULL_X = 1.8f;
    private static final float CHEEK_FULL_Y = 1.5f;
    private static final float CHEEK_FULL_Z = 1.5f;
    private static final float CHEEK_EMPTY  = 0.7f;
    private static final float THROAT_FULL_X = 1.5f;
    private static final float THROAT_FULL_Y = 1.6f;
    private static final float THROAT_FULL_Z = 1.15f;
    private static final float THROAT_EMPTY  = 0.75f;
    /**
     * These reshape charge so the arms are fully drawn by 0.5, the throat is full by 2/3, and the
     * cheeks start filling only above 0.2.
     */
    private static final float THROAT_LEAD = 1.5f;
    private static final float CHEEK_LAG = 0.2f;
    private static final float ARM_LEAD  = 2.0f;
    /**
     * GULP is the amplitude of the throat's two-cycle wobble across charge; QUIVER is that of the
     * cheek and head-roll tremble above charge 0.8.
     */
    private static final float GULP      = 0.1f;
    private static final float QUIVER    = 0.05f;

    /**
     * Spout values: rest z offset, how far full and spew push it out, how much full narrows it,
     * and how much spew lengthens it.
     */
    private static final float SPOUT_Z  = -4.0f;
    private static final float PUCKER   = 1.0f;
    private static final float PINCH    = 0.15f;
    private static final float JET = 1.0f;
    private static final float JET_STRETCH = 0.6f;

    /**
     * Spit timeline in ticks of t: the burst eases to its peak by SPIT_SNAP, holds until SPIT_HOLD
     * and fades out by SPIT_END; drain reaches 1 by SPIT_LAG and refills from DRAIN_FROM.
     */
    private static final float SPIT_LAG   = 1.0f;
    private static final float SPIT_SNAP  = 1.5f;
    private static final float SPIT_HOLD  = 2.0f;
    private static final float SPIT_END   = 7.0f;
    private static final float DRAIN_FROM = 5.0f;

    /**
     * Drool length is a rest value plus a growing drip and a charge bonus, and it shrinks to
     * DROOL_MIN after a spit; the drip repeats every DRIP_TICKS, regrowth takes DROOL_REGROW
     * ticks, and DRAPE is the share of upward head pitch the strand keeps.
     */
    private static final float DROOL_REST   = 0.6f;
    private static final float DROOL_DRIP   = 0.45f;
    private static final float DROOL_CHARGE = 0.1f;
    private static final float DROOL_MIN    = 0.25f;
    private static final float DRIP_TICKS   = 50f;
    private static final float DROOL_REGROW = 30f;
    private static final float DRAPE        = 0.4f;

    /**
     * Drool anchor relative to the spout before scaling; SPOUT_Y is the spout's fixed height.
     */
    private static final float DROOL_X = 0.5f;
    private static final float DROOL_Y = 1.5f;
    private static final float DROOL_Z = -2.0f;
    private static final float SPOUT_Y = -2.0f;

    /**
     * Children of f_102808_, found by the names createBodyLayer gives them; only their size
     * factors and offsets, plus the drool's rotations, are driven here.
     */
    private final ModelPart rightCheek;
    private final ModelPart leftCheek;
    private final ModelPart throat;
    private final ModelPart spout;
    private final ModelPart drool;

    /**
     * Output of bodyPoint; each call overwrites all three, so callers copy them before the next
     * call.
     */
    private float px;
    private float py;
    private float pz;

    /**
     * Expects a part built from createBodyLayer, because the five named children are looked up
     * under f_102808_.
     */
    public SpitterModel(ModelPart part) {
        super(part);
        this.rightCheek = this.f_102808_.m_171324_("right_cheek");
        this.leftCheek  = this.f_102808_.m_171324_("left_cheek");
        this.throat     = this.f_102808_.m_171324_("throat");
        this.spout      = this.f_102808_.m_171324_("spout");
        this.drool      = this.f_102808_.m_171324_("drool");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-4f, -8f, -4f, 8f, 8f, 8f),
                PartPose.m_171419_(0f, 3.46f, -4.52f));

        head.m_171599_("right_cheek",
                CubeListBuilder.m_171558_()
                        .m_171514_(38, 32).m_171481_(-1.5f, -1.5f, -2.0f, 3f, 3f, 4f)
                        .m_171514_(56, 24).m_171481_(-2.5f, -1.0f, -1.5f, 1f, 2f, 2f),
                PartPose.m_171419_(-3.5f, -2f, -2.5f));

        head.m_171599_("left_cheek",
                CubeListBuilder.m_171558_()
                        .m_171514_(38, 32).m_171480_().m_171481_(-1.5f, -1.5f, -2.0f, 3f, 3f, 4f)
                        .m_171514_(56, 24).m_171481_(1.5f, -1.0f, -1.5f, 1f, 2f, 2f),
                PartPose.m_171419_(3.5f, -2f, -2.5f));

        head.m_171599_("throat",
                CubeListBuilder.m_171558_()
                        .m_171514_(20, 32).m_171481_(-2.5f, 0.0f, -4.0f, 5f, 3f, 4f)
                        .m_171514_(16, 40).m_171481_(-3.0f, 0.5f, -3.5f, 6f, 2f, 3f)
                        .m_171514_(34, 40).m_171481_(-1.5f, 0.5f, -4.5f, 3f, 2f, 1f),
                PartPose.m_171419_(0f, -1f, -1f));

        head.m_171599_("spout",
                CubeListBuilder.m_171558_()
                        .m_171514_(42, 40).m_171481_(-1.5f, -1.5f, -2.0f, 3f, 3f, 4f),
                PartPose.m_171419_(0f, SPOUT_Y, -4f));

        // At rest, m_6973_ puts the drool at z = SPOUT_Z + DROOL_Z - 0.5 = -6.5 and y = SPOUT_Y +
        // DROOL_Y = -0.5, which matches this pose.
        head.m_171599_("drool",
                CubeListBuilder.m_171558_()
                        .m_171514_(56, 16).m_171481_(-0.5f, -0.25f, -0.5f, 1f, 4f, 1f),
                PartPose.m_171419_(DROOL_X, DROOL_Y - 2f, -6.5f));

        // Uses the same pose as head, with the cube inflated by 0.5.
        root.m_171599_("hat",
                CubeListBuilder.m_171558_()
                        .m_171514_(32, 0).m_171488_(-4f, -8f, -4f, 8f, 8f, 8f, new CubeDeformation(0.5f)),
                PartPose.m_171419_(0f, 3.46f, -4.52f));

        // The pivot (0, 3.62, -3.25) at HUNCH is the hip solve's rest result, worked through at
        // the bodyPoint call for TORSO.
        root.m_171599_("body",
                CubeListBuilder.m_171558_()
                        .m_171514_(16, 16).m_171481_(-4f, 0f, -1.5f, 8f, 11f, 3f)
                        .m_171514_(0, 48).m_171481_(-3.5f, 3f, 0.5f, 7f, 5f, 4f)
                        .m_171514_(0, 40).m_171481_(-2f, -1.5f, -3f, 4f, 3f, 4f),
                PartPose.m_171423_(0f, 3.62f, -3.25f, HUNCH, 0f, 0f));

        root.m_171599_("right_arm",
                CubeListBuilder.m_171558_()
                        .m_171514_(40, 16).m_171481_(-3f, -2f, -2f, 4f, 12f, 4f),
                PartPose.m_171419_(-5f, 5.75f, -1.94f));
        root.m_171599_("left_arm",
                CubeListBuilder.m_171558_()
                        .m_171514_(40, 16).m_171480_().m_171481_(-1f, -2f, -2f, 4f, 12f, 4f),
                PartPose.m_171419_(5f, 5.75f, -1.94f));

        root.m_171599_("right_leg",
                CubeListBuilder.m_171558_().m_171514_(0, 16).m_171481_(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.m_171419_(-LEG_X, HIP_Y, HIP_Z));
        root.m_171599_("left_leg",
                CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_().m_171481_(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.m_171419_(LEG_X, HIP_Y, HIP_Z));

        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    // Transforms a point given in body space by the body's rotation and offset; result goes to px/py/pz.
    private void bodyPoint(float lx, float ly, float lz) {
        float cx = Mth.m_14089_(this.f_102810_.f_104203_), sx = Mth.m_14031_(this.f_102810_.f_104203_);
        float cy = Mth.m_14089_(this.f_102810_.f_104204_), sy = Mth.m_14031_(this.f_102810_.f_104204_);
        float cz = Mth.m_14089_(this.f_102810_.f_104205_), sz = Mth.m_14031_(this.f_102810_.f_104205_);
        // Rotates about x, then y, then z, then adds the pivot; f_102810_'s rotations must already
        // be set, and for a model-space result, its offsets too.
        float y1 = ly * cx - lz * sx,  z1 = ly * sx + lz * cx;
        float x2 = lx * cy + z1 * sy,  z2 = z1 * cy - lx * sy;
        this.px = this.f_102810_.f_104200_ + x2 * cz - y1 * sz;
        this.py = this.f_102810_.f_104201_ + x2 * sz + y1 * cz;
        this.pz = this.f_102810_.f_104202_ + z2;
    }

    // Composes an extra yaw on top of the part's current rotation and writes back the resulting angles.
    private static void turn(ModelPart part, float yaw) {
        float cx = Mth.m_14089_(part.f_104203_), sx = Mth.m_14031_(part.f_104203_);
        float cy = Mth.m_14089_(part.f_104204_), sy = Mth.m_14031_(part.f_104204_);
        float cz = Mth.m_14089_(part.f_104205_), sz = Mth.m_14031_(part.f_104205_);
        float cw = Mth.m_14089_(yaw),            sw = Mth.m_14031_(yaw);

        // Only the matrix entries needed to recover the angles are built: m21 and m22 give x, m20
        // gives y, and m10 and m00 give z.
        float m00 = cw * cz * cy - sw * sy;
        float m10 = sz * cy;
        float m20 = -sw * cz * cy - cw * sy;
        float m21 = cw * cy * sx - sw * (cz * sy * sx - sz * cx);
        float m22 = cw * cy * cx - sw * (cz * sy * cx + sz * sx);

        part.f_104203_ = (float) Mth.m_14136_(m21, m22);
        // Clamping stops float rounding from pushing the asin argument past ±1, which would give
        // NaN.
        part.f_104204_ = (float) Math.asin(Mth.m_14036_(-m20, -1f, 1f));
        part.f_104205_ = (float) Mth.m_14136_(m10, m00);
    }

    @Override
    public void m_6973_(SpitterZombie spitter, float limbSwing, float limbSwingAmount,
                         float ageInTicks, float netHeadYaw, float headPitch) {
        // Must run first, because yaw, pitch and the arm rotations below start from what it leaves
        // on the parts.
        super.m_6973_(spitter, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        // ageInTicks minus f_19797_, clamped to 0..1, is the fraction of the current tick passed
        // to getSpitCharge; the envelopes below clamp charge through smooth.
        float charge = spitter.getSpitCharge(Mth.m_14036_(ageInTicks - spitter.f_19797_, 0f, 1f));

        // t is negative before one tick after spitTick, and spitting holds for t in [0, SPIT_END).
        float t = ageInTicks - spitter.spitTick - 1f;
        boolean spitting = t >= 0f && t < SPIT_END;

        // At t = 0.75, pulse = easeOut(0.5) = 0.875 and hang = 1, so spew = 0.875; at t = 4.5,
        // pulse = 1 and hang = 1 - smooth(0.5) = 0.5. Outside the window hang stays 1 or 0, so
        // load uses it only while spitting.
        float pulse = spitting ? easeOut(t / SPIT_SNAP) : 0f;
        float hang  = 1f - smooth((t - SPIT_HOLD) / (SPIT_END - SPIT_HOLD));
        float spew  = pulse * hang;
        // drain rises to 1 by SPIT_LAG, stays there, then falls to 0 between DRAIN_FROM and
        // SPIT_END. At t = 3, fill = 0 gives full = 0, but load = hang ≈ 0.896 keeps the aim.
        float drain = spitting ? Math.min(t, SPIT_LAG) * (1f - smooth((t - DRAIN_FROM) / (SPIT_END - DRAIN_FROM))) : 0f;
        float fill  = 1f - drain;
        float full  = smooth(charge) * fill;
        float load = spitting ? Math.max(full, hang) : full;
        // gorge is full at charge 2/3; crop is 0 up to charge 0.2 and 0.5 at 0.6; pull is full at
        // 0.5.
        float gorge = smooth(charge * THROAT_LEAD) * fill;
        float crop  = smooth((charge - CHEEK_LAG) / (1f - CHEEK_LAG)) * fill;
        float pull  = smooth(charge * ARM_LEAD) * fill;
        float quiv  = QUIVER * smooth((charge - 0.8f) / 0.2f) * fill * Mth.m_14031_(ageInTicks * 2.3f);
        float shake = GULP * Mth.m_14031_(charge * (float) Math.PI * 4f) * (1f - charge) * fill;

        // Twist turns the body toward the head yaw (clamped to ±1), scaled by load, and vanishes
        // once limbSwingAmount reaches 1/STRIDE = 0.4. With load 1, standing and yaw 0.6, twist =
        // yaw = 0.6; with load 0, twist is 0 and yaw is clamped to ±0.45.
        float twist = load * Math.max(1f - STRIDE * limbSwingAmount, 0f) * Mth.m_14036_(this.f_102808_.f_104204_, -1f, 1f);
        float yawR  = Mth.m_14179_(load, LOOK_SIDE, LOOK_SIDE_FULL);
        float yaw   = twist + Mth.m_14036_(this.f_102808_.f_104204_ - twist, -yawR, yawR);
        float lift  = Mth.m_14179_(load, LOOK_UP, LOOK_UP_AIM);
        float tilt  = Mth.m_14036_(this.f_102808_.f_104203_, lift, LOOK_DOWN);
        // Tilting by full never lifts the pitch above lift. crane is 0.8 × 0.4 = 0.32 at pitch
        // -0.6.
        float pitch = Math.max(tilt + HEAD_TILT * full, lift) + HEAD_NOD * spew;
        float crane = CRANE * Math.max(CRANE_FROM - pitch, 0f);

        AnimationUtils.m_102102_(this.f_102812_, this.f_102811_, false, this.f_102608_, ageInTicks);
        if (spitter.m_5912_()) {
            this.f_102812_.f_104203_ -= ARM_AGGRO;
            this.f_102811_.f_104203_ -= ARM_AGGRO;
        }
        this.f_102811_.f_104204_ += ARM_SPREAD;
        this.f_102812_.f_104204_ -= ARM_SPREAD;
        // Arm spread and aggro offsets applied earlier are overridden gradually by pull and spew,
        // not replaced outright.
        this.f_102812_.f_104203_ = Mth.m_14179_(spew, Mth.m_14179_(pull, this.f_102812_.f_104203_, ARM_IN_X), ARM_SPIT_X);
        this.f_102811_.f_104203_ = Mth.m_14179_(spew, Mth.m_14179_(pull, this.f_102811_.f_104203_, ARM_IN_X), ARM_SPIT_X);
        this.f_102812_.f_104204_ = Mth.m_14179_(spew, Mth.m_14179_(pull, this.f_102812_.f_104204_,  ARM_IN_Y), 0f);
        this.f_102811_.f_104204_ = Mth.m_14179_(spew, Mth.m_14179_(pull, this.f_102811_.f_104204_, -ARM_IN_Y), 0f);
        this.f_102812_.f_104205_ = Mth.m_14179_(spew, Mth.m_14179_(pull, this.f_102812_.f_104205_, -ARM_IN_Z), -ARM_SPIT_Z);
        this.f_102811_.f_104205_ = Mth.m_14179_(spew, Mth.m_14179_(pull, this.f_102811_.f_104205_,  ARM_IN_Z), ARM_SPIT_Z);
        // Composed after the blends so the arms turn with the torso's twist.
        turn(this.f_102812_, twist);
        turn(this.f_102811_, twist);

        // Idle breath around HUNCH, blended toward LEAN_CHARGE by full and toward LEAN_SPIT by
        // spew, plus crane.
        float bent = HUNCH + BREATH * Mth.m_14031_(ageInTicks * 0.1f);
        bent = Mth.m_14179_(spew, Mth.m_14179_(full, bent, LEAN_CHARGE), LEAN_SPIT) + crane;
        this.f_102810_.f_104203_ = bent;
        this.f_102810_.f_104204_ = twist;
        this.f_102810_.f_104205_ = 0f;
        // Offsets are zeroed so the next bodyPoint returns the torso's lower point relative to the
        // pivot only.
        this.f_102810_.f_104200_ = this.f_102810_.f_104201_ = this.f_102810_.f_104202_ = 0f;

        // pivot = hip - rotated (0, TORSO, 0). At bent 0.55 and twist 0, the rotated point is (0,
        // 9.38, 5.75), so the pivot is (0, 3.62, -3.25).
        bodyPoint(0f, TORSO, 0f);
        this.f_102810_.f_104200_ = -this.px;
        this.f_102810_.f_104201_ = HIP_Y - this.py;
        this.f_102810_.f_104202_ = HIP_Z - this.pz;

        float sway = Math.min(pitch, 0f);
        // Lead moves the head forward or back along its facing; looking up pulls it back by
        // HEAD_BACK times (1 - cos), charging draws it back, and the spit thrusts it forward by
        // THRUST.
        float lead = HEAD_BACK * (1f - Mth.m_14089_(sway)) + DRAW_BACK * full - THRUST * spew;
        // With the pivot set, this returns the neck in model space; at rest it is (0, 3.46,
        // -4.52), the layer's head position.
        bodyPoint(0f, -NECK, NECK_Z);
        this.f_102808_.f_104200_ = this.px + lead * Mth.m_14031_(yaw);
        this.f_102808_.f_104201_ = this.py + HEAD_BACK * Mth.m_14031_(sway);
        this.f_102808_.f_104202_ = this.pz + lead * Mth.m_14089_(yaw);
        this.f_102808_.f_104203_ = pitch;
        this.f_102808_.f_104204_ = yaw;
        this.f_102808_.f_104205_ = quiv * 0.5f;
        // f_102809_ takes its pose from f_102808_, so this must follow every head assignment.
        this.f_102809_.m_104315_(this.f_102808_);

        // At rest the shoulders land at (±5, 5.75, -1.94), the layer's arm positions.
        bodyPoint(-SHOULDER_X, SHOULDER_Y, 0f);
        this.f_102811_.f_104200_ = this.px;
        this.f_102811_.f_104201_ = this.py;
        this.f_102811_.f_104202_ = this.pz;

        bodyPoint(SHOULDER_X, SHOULDER_Y, 0f);
        this.f_102812_.f_104200_ = this.px;
        this.f_102812_.f_104201_ = this.py;
        this.f_102812_.f_104202_ = this.pz;

        // Legs are reset to the hip points that the torso solve pins to.
        this.f_102813_.f_104200_ = -LEG_X;
        this.f_102813_.f_104201_ = HIP_Y;
        this.f_102813_.f_104202_ = HIP_Z;
        this.f_102814_.f_104200_ = LEG_X;
        this.f_102814_.f_104201_ = HIP_Y;
        this.f_102814_.f_104202_ = HIP_Z;

        // With crop 1 and spew 0 the cheeks are 1.8, 1.5, 1.5, plus quiv on x and y; spew 1
        // multiplies by CHEEK_EMPTY, so 1.8 becomes 1.26. Both cheeks share one set.
        float wob = 0.03f * Mth.m_14031_(ageInTicks * 0.12f);
        float tight = Mth.m_14179_(spew, 1f, CHEEK_EMPTY);
        float plumpX = (Mth.m_14179_(crop, 1f + wob, CHEEK_FULL_X) + quiv) * tight;
        float plumpY = (Mth.m_14179_(crop, 1f + wob, CHEEK_FULL_Y) + quiv) * tight;
        float plumpZ = Mth.m_14179_(crop, 1f + wob, CHEEK_FULL_Z) * tight;
        this.rightCheek.f_233553_ = plumpX;
        this.rightCheek.f_233554_ = plumpY;
        this.rightCheek.f_233555_ = plumpZ;
        this.leftCheek.f_233553_  = plumpX;
        this.leftCheek.f_233554_  = plumpY;
        this.leftCheek.f_233555_  = plumpZ;

        float swell = 1f + 0.04f * Mth.m_14031_(ageInTicks * 0.12f + 1.5f);
        float thin = Mth.m_14179_(spew, 1f, THROAT_EMPTY);
        this.throat.f_233553_ = (Mth.m_14179_(gorge, swell, THROAT_FULL_X) + shake) * thin;
        this.throat.f_233554_ = (Mth.m_14179_(gorge, swell, THROAT_FULL_Y) + shake) * thin;
        this.throat.f_233555_ = (Mth.m_14179_(gorge, swell, THROAT_FULL_Z) + shake) * thin;

        // With full 1 and spew 0, z is -5 and width and height are 0.85; spew 1 moves z a further
        // 1 out and stretches the length to 1.6.
        this.spout.f_104202_ = SPOUT_Z - PUCKER * full - JET * spew;
        this.spout.f_233553_ = 1f - PINCH * full;
        this.spout.f_233554_ = 1f - PINCH * full;
        this.spout.f_233555_ = 1f + JET_STRETCH * spew;

        // A 0..1 ramp that restarts every DRIP_TICKS; squaring it makes the drip lengthen slowly,
        // then faster, before it resets.
        float tip = ageInTicks / DRIP_TICKS - Mth.m_14143_(ageInTicks / DRIP_TICKS);
        // fade reaches 1 by SPIT_SNAP and falls back to 0 over DROOL_REGROW ticks after SPIT_HOLD,
        // collapsing the strand and then letting it regrow.
        float fade = (t >= 0f && t < SPIT_HOLD + DROOL_REGROW)
                ? easeOut(t / SPIT_SNAP) * (1f - smooth((t - SPIT_HOLD) / DROOL_REGROW)) : 0f;
        // Follows the spout's offset and size so the strand stays at its tip; at rest it is (0.5,
        // -0.5, -6.5).
        this.drool.f_104200_ = DROOL_X * this.spout.f_233553_;
        this.drool.f_104201_ = SPOUT_Y + DROOL_Y * this.spout.f_233554_;
        this.drool.f_104202_ = this.spout.f_104202_ + DROOL_Z * this.spout.f_233555_ - 0.5f;
        // Cancelling the head's pitch keeps the strand hanging, while DRAPE keeps part of any
        // upward pitch; an idle sway and a walking swing are added.
        this.drool.f_104203_ = -this.f_102808_.f_104203_ + DRAPE * Math.min(this.f_102808_.f_104203_, 0f)
                + 0.12f * Mth.m_14031_(ageInTicks * 0.11f)
                + 0.2f * Mth.m_14089_(limbSwing * 0.6662f) * limbSwingAmount;
        this.drool.f_104204_ = 0f;
        this.drool.f_104205_ = -this.f_102808_.f_104205_ + 0.08f * Mth.m_14031_(ageInTicks * 0.07f);
        // Unfaded length runs from 0.6 up to 1.15 (tip 1, full 1); fade blends it to DROOL_MIN.
        this.drool.f_233554_ = Mth.m_14179_(fade, DROOL_REST + DROOL_DRIP * tip * tip + DROOL_CHARGE * full, DROOL_MIN);
    }



    /**
     * Smoothstep of k clamped to 0..1: smooth(0.5) = 0.5 and smooth(0.25) ≈ 0.156.
     */
    private static float smooth(float k) {
        k = Mth.m_14036_(k, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /**
     * Cubic ease-out of clamped k, rising fast and then flattening at 1: easeOut(0.5) = 0.875.
     */
    private static float easeOut(float k) {
        k = 1f - Mth.m_14036_(k, 0f, 1f);
        return 1f - k * k * k;
    }
}
