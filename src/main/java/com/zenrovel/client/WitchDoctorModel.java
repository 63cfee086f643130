package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.entity.WitchDoctorZombie;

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
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Witch Doctor: a stooped, hump-backed zombie with a staff. A single {@link #raise}
 * value blends between the resting crouch and an upright pose with both arms raised.
 */
public class WitchDoctorModel extends HumanoidModel<WitchDoctorZombie> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "witch_doctor"), "main");

    /** Texture size of the witch doctor's skin. */
    public static final int TEX_W = 128;
    public static final int TEX_H = 64;

    /* ---- Texture origins of the extra parts. ---- */
    // Hat / head gear.
    static final int[] T_CROWN = {32, 0};
    static final int[] T_BRIM  = {64, 0};
    static final int[] T_STAFF = {120, 0};
    // Robe, belt kit and limbs.
    static final int[] T_SHAWL   = {64, 16};
    static final int[] T_SLEEVE  = {92, 16};
    static final int[] T_CROOK   = {92, 24};
    static final int[] T_NOSE    = {108, 16};
    static final int[] T_BEARD   = {64, 25};
    static final int[] T_SKIRT   = {0, 32};
    static final int[] T_BELT    = {30, 32};
    static final int[] T_BOTTLE  = {60, 32};
    static final int[] T_NECK    = {68, 32};
    static final int[] T_HERBS   = {60, 38};
    static final int[] T_LACE    = {30, 40};
    static final int[] T_HUMP    = {72, 32};
    static final int[] T_BAG     = {96, 32};
    static final int[] T_CHARM   = {110, 32};
    static final int[] T_CREST   = {110, 40};
    static final int[] T_LOWBACK = {0, 50};

    /* Body pitch (radians) of the resting crouch. */
    private static final float STOOP = 0.62F;
    /* Body pitch once fully raised. */
    private static final float RAISE_STOOP = 0.25F;
    /* Depth of the hip pivot. */
    private static final float HIP_Z = 5.0F;
    /* How far the head hangs below the body origin while crouched, and how far forward it sits. */
    private static final float HEAD_DROP = 7.0F;
    private static final float HEAD_FORWARD = 3.0F;
    /* The resting staff arm: pitch, roll, and the staff's lean in the hand. */
    private static final float STAFF_ARM = -0.30F;
    private static final float STAFF_OUT = -0.30F;
    private static final float STAFF_LEAN = 0.05F;
    /* Share of the body pitch the skirt undoes so it hangs straight. */
    private static final float SKIRT_UNDO = 1.0F;
    /* The raised pose: arm pitch, arm spread, head pitch and staff roll. */
    private static final float UP_ARM = -2.75F;
    private static final float UP_SPREAD = 0.58F;
    private static final float UP_HEAD = -0.55F;
    private static final float UP_STAFF = -0.20F;
    // How far the staff slides along the grip as the arms rise.
    private static final float UP_SLIDE = 5.0F;
    /* Resting tilt of the hat brim. */
    private static final float BRIM_DROOP = 0.10F;
    /* Resting tilt of the herb bundles. */
    private static final float HERB_HANG = 0.08F;
    /* How far a swinging right arm turns outward. */
    private static final float THROW_OUT = 0.90F;
    private static final float BOTTLE_ARM_OUT = 0.20F;

    private static final float HAND = 0.625F; // from the shoulder pivot to the hand
    /* Hand distance and turn while the right hand holds its item up. */
    private static final float BOTTLE_AT = 0.84F;
    private static final float BOTTLE_TURN = -0.50F;

    /**
     * These field initializers run after super(root) has set the head and body parts, so the
     * lookups can use them. Each name must match a child made in createBodyLayer.
     */
    private final ModelPart brim = f_102808_.m_171324_("brim");
    private final ModelPart skirt = f_102810_.m_171324_("skirt");
    private final ModelPart staff;
    private final ModelPart charm;
    private final ModelPart herbLeft = skirt.m_171324_("herb_left");
    private final ModelPart herbRight = skirt.m_171324_("herb_right");
    /** 0 = fully the stooped doctor, 1 = fully upright with the arms raised. */
    public float raise;

    public WitchDoctorModel(ModelPart root) {
        super(root);
        // The staff is a child of the left arm, so it moves with that arm and the pose code
        // cancels the arm's rotation on it.
        staff = f_102812_.m_171324_("staff");
        charm = staff.m_171324_("crook").m_171324_("charm");
    }

    /* ---- Builders ---- */

    private static CubeListBuilder at(int[] tex) {
        return CubeListBuilder.m_171558_().m_171514_(tex[0], tex[1]);
    }

    private static CubeListBuilder at(CubeListBuilder b, int[] tex) {
        return b.m_171514_(tex[0], tex[1]);
    }

    /** A bottle: a body plus a neck. */
    private static CubeListBuilder bottle() {
        return at(T_BOTTLE).m_171481_(-1, 0, -1, 2, 3, 2)
                .m_171514_(T_NECK[0], T_NECK[1]).m_171481_(-0.5F, -1, -0.5F, 1, 1, 1);
    }

    /** Builds the model layer. */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
        PartDefinition root = mesh.m_171576_();

        // --- Head: a nose, a beard and a hat. ---
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4, -8, -4, 8, 8, 8),
                PartPose.f_171404_);
        head.m_171599_("nose",
                at(T_NOSE).m_171481_(-1, 0, -2, 2, 4, 2),
                PartPose.m_171419_(0, -5, -4));
        head.m_171599_("beard",
                at(T_BEARD).m_171481_(-3, 0, -0.5F, 6, 3, 1),
                PartPose.m_171423_(0, 0, -3.6F, 0.15F, 0, 0));

        // The hat's crown and brim are separate parts so the brim can sway.
        head.m_171599_("crown",
                at(T_CROWN).m_171488_(-4, -3, -4, 8, 3, 8, new CubeDeformation(0.3F)),
                PartPose.m_171419_(0, -8, 0));
        head.m_171599_("brim",
                at(T_BRIM).m_171481_(-6, 0, -6, 12, 1, 12),
                PartPose.m_171423_(0, -8.6F, -0.5F, 0.10F, 0, 0));

        // The vanilla hat layer is left empty.
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        // --- Body with a shawl over the shoulders. ---
        PartDefinition body = root.m_171599_("body",
                at(CubeListBuilder.m_171558_().m_171514_(16, 16).m_171481_(-4, 0, -2, 8, 12, 4), T_SHAWL)
                        .m_171488_(-4.5F, -0.5F, -2.5F, 9, 4, 5, new CubeDeformation(0.3F)),
                PartPose.f_171404_);
        // The hump on the back, with its crest and the lower back.
        body.m_171599_("hump",
                at(T_HUMP).m_171481_(-4, 0, 0, 8, 7, 4)
                        .m_171514_(T_CREST[0], T_CREST[1]).m_171481_(-3, 1, 4, 6, 4, 1)
                        .m_171514_(T_LOWBACK[0], T_LOWBACK[1]).m_171481_(-4, 6, 0, 8, 5, 2),
                PartPose.m_171419_(0, 0, 1.5F));
        // A flat necklace on the chest.
        body.m_171599_("necklace",
                at(T_LACE).m_171481_(-3.5F, 0, 0, 7, 3, 0),
                PartPose.m_171419_(0, 3, -2.6F));

        // The skirt hangs from the body's bottom edge at y 12; pose() undoes the body pitch on it.
        PartDefinition skirt = body.m_171599_("skirt",
                at(T_SKIRT).m_171481_(-4.5F, -2, -3, 9, 11, 6)
                        .m_171514_(T_BELT[0], T_BELT[1]).m_171488_(-4.5F, -2, -3, 9, 2, 6, new CubeDeformation(0.25F)),
                PartPose.m_171419_(0, 12, 0));
        // A bottle at the front of the belt.
        skirt.m_171599_("bottle_front", bottle(),
                PartPose.m_171423_(2.6F, 0.6F, -3.6F, 0, 0, -0.1F));

        // A small bundle of herbs at the front of the belt.
        skirt.m_171599_("herb_right",
                at(T_HERBS).m_171481_(-1, 0, -1, 2, 4, 2),
                PartPose.m_171423_(-1.0F, 0.2F, -3.6F, HERB_HANG, 0, 0.12F));
        // And another at the back.
        skirt.m_171599_("herb_left",
                at(T_HERBS).m_171481_(-1, 0, -1, 2, 4, 2),
                PartPose.m_171423_(1.5F, 0.2F, 3.6F, -HERB_HANG, 0.4F, 0));

        PartDefinition bag = skirt.m_171599_("bag",
                at(T_BAG).m_171481_(-3, 0, -2, 3, 4, 4),
                PartPose.m_171423_(-4.6F, 0.4F, 0.3F, 0, 0, 0.08F));
        bag.m_171599_("bottle_a", bottle(),
                PartPose.m_171423_(-1.5F, -1.6F, -0.8F, 0.10F, 0, 0.12F));
        bag.m_171599_("bottle_b", bottle(),
                PartPose.m_171423_(-1.4F, -1.0F, 1.0F, -0.15F, 0, -0.10F));

        // --- Arms with sleeves. ---
        root.m_171599_("right_arm",
                at(CubeListBuilder.m_171558_().m_171514_(40, 16).m_171481_(-3, -2, -2, 4, 12, 4), T_SLEEVE)
                        .m_171488_(-3, 2, -2, 4, 4, 4, new CubeDeformation(0.4F)),
                PartPose.m_171419_(-5, 2, 0));
        // Mirrored so the left arm and sleeve reuse the right-arm texture flipped.
        PartDefinition leftArm = root.m_171599_("left_arm",
                at(CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_().m_171481_(-1, -2, -2, 4, 12, 4), T_SLEEVE)
                        .m_171480_()
                        .m_171488_(-1, 2, -2, 4, 4, 4, new CubeDeformation(0.4F)),
                PartPose.m_171419_(5, 2, 0));

        // --- The staff in the left hand, with a charm hanging from the crook. ---
        PartDefinition staff = leftArm.m_171599_("staff",
                CubeListBuilder.m_171558_().m_171514_(T_STAFF[0], T_STAFF[1]).m_171481_(-1, -14.5F, -1, 2, 24, 2),
                PartPose.m_171419_(1, 9, 0));
        PartDefinition crook = staff.m_171599_("crook",
                at(T_CROOK).m_171481_(-1, -2, -5, 2, 2, 5),
                PartPose.m_171423_(0, -14.5F, 1, -0.25F, 0, 0));
        // The charm dangles off the crook, with a bone hanging beneath it.
        PartDefinition charm = crook.m_171599_("charm",
                at(T_HERBS).m_171481_(-1, 0, -1, 2, 4, 2),
                PartPose.m_171419_(0, -0.4F, -4));
        charm.m_171599_("bone",
                CubeListBuilder.m_171558_().m_171514_(T_CHARM[0], T_CHARM[1]).m_171481_(-0.5F, 0, -0.5F, 1, 3, 1),
                PartPose.m_171423_(0, 4, 0, 0, 0, -0.10F));

        // --- Legs. ---
        root.m_171599_("right_leg",
                CubeListBuilder.m_171558_().m_171514_(0, 16).m_171481_(-2, 0, -2, 4, 12, 4), PartPose.m_171419_(-1.9F, 12, 0));
        root.m_171599_("left_leg",
                CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_().m_171481_(-2, 0, -2, 4, 12, 4),
                PartPose.m_171419_(1.9F, 12, 0));

        // The size must match the skin image, which is 128 by 64.
        return LayerDefinition.m_171565_(mesh, TEX_W, TEX_H);
    }

    /** Reads the raise progress and lets only the right hand hold its item; the left carries the staff. */
    @Override
    public void m_6839_(WitchDoctorZombie doctor, float limbSwing, float limbSwingAmount, float partialTick) {
        // raise must be read before the parent runs, because m_6973_ uses it from the field.
        raise = doctor.raising(partialTick);
        // Only the right hand shows an item pose; forcing the left to EMPTY keeps a held item from
        // bending the staff arm.
        f_102816_ = doctor.m_21205_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        f_102815_ = HumanoidModel.ArmPose.EMPTY;
        super.m_6839_(doctor, limbSwing, limbSwingAmount, partialTick);
    }

    @Override
    public void m_6973_(WitchDoctorZombie doctor, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(doctor, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // The staff-arm pose only applies when aggressive and not yet raising; once raise is above
        // zero the raised blend takes over the arms instead of the reaching pose.
        pose(raise, doctor.m_5912_() && raise <= 0.0F,
                Mth.m_14089_(limbSwing * 0.6662F) * limbSwingAmount, ageInTicks);
    }

    /**
     * Applies the stooped pose, blending on {@code raise} toward an upright body with
     * both arms raised and the staff turned over.
     */
    public void pose(float raise, boolean aggressive, float swing, float t) {
        // The crouch branch leaves every other part as the parent placed it and skips all staff
        // and charm animation.
        if (f_102817_) {
            // While crouching, only reset the head and body depth.
            this.f_102808_.f_104202_ = 0.0F;
            this.f_102810_.f_104202_ = 0.0F;
            return;
        }

        // raise is expected in 0..1; outside that range lerp extrapolates past both poses.
        float tilt = Mth.m_14179_(raise, STOOP, RAISE_STOOP);
        float s = Mth.m_14031_(tilt), c = Mth.m_14089_(tilt);
        // The legs stay at the hip pivot.
        this.f_102813_.f_104201_ = 12.0F;
        this.f_102814_.f_104201_ = 12.0F;
        this.f_102813_.f_104202_ = HIP_Z;
        this.f_102814_.f_104202_ = HIP_Z;

        // Pitch the body and place it so it pivots about the hip rather than its own origin.
        this.f_102810_.f_104203_ = tilt;
        // The yaw copied from the parent is damped so the stooped torso turns less than the head.
        this.f_102810_.f_104204_ *= 0.35F;
        // The body is 12 units tall, so pitching it by tilt moves its top to 12 - 12*cos(tilt) and
        // back by 12*sin(tilt), keeping the hip end fixed at y 12, z HIP_Z. At STOOP 0.62 this is
        // about y 2.2, z -2.0.
        this.f_102810_.f_104201_ = 12.0F - 12.0F * c;
        this.f_102810_.f_104202_ = HIP_Z - 12.0F * s;
        // The head hangs low and forward, lifting as the doctor rises.
        float headY = HEAD_DROP * (1.0F - 0.7F * raise);
        this.f_102808_.f_104201_ = this.f_102810_.f_104201_ + headY;
        this.f_102808_.f_104202_ = this.f_102810_.f_104202_ - HEAD_FORWARD;

        // The shoulders track the bent chest.
        float shoulderY = this.f_102810_.f_104201_ + 2.0F * c;
        float shoulderZ = this.f_102810_.f_104202_ + 2.0F * s;
        this.f_102811_.f_104201_ = shoulderY;
        this.f_102812_.f_104201_ = shoulderY;
        // These add to the position set by the parent's setup rather than replacing it, so the
        // parent must already have run for this frame.
        this.f_102811_.f_104202_ += shoulderZ;
        this.f_102812_.f_104202_ += shoulderZ;

        if (aggressive) {
            // Attacking: zombie-style reaching arms.
            AnimationUtils.m_102102_(this.f_102812_, this.f_102811_, true, this.f_102608_, t);
        } else {
            // The staff arm rests forward and swings with the walk.
            this.f_102812_.f_104203_ = STAFF_ARM + 0.25F * swing;
            this.f_102812_.f_104204_ = -0.1F;
            this.f_102812_.f_104205_ = STAFF_OUT;
            if (this.f_102608_ <= 0.0F) {
                // At rest the right arm keeps 60% of its walking swing, biased forward, and is
                // rolled slightly outward.
                this.f_102811_.f_104203_ = this.f_102811_.f_104203_ * 0.6F - 0.2F;
                this.f_102811_.f_104205_ += BOTTLE_ARM_OUT;
            } else {
                // A swing turns the right arm outward.
                float out = THROW_OUT * Mth.m_14031_(this.f_102608_ * 3.1415927F);
                // The outward turn is split between yaw and roll by the arm's pitch so it moves
                // sideways relative to where the arm points; it peaks halfway through the swing.
                this.f_102811_.f_104204_ -= out * Mth.m_14031_(this.f_102811_.f_104203_);
                this.f_102811_.f_104205_ += out * Mth.m_14089_(this.f_102811_.f_104203_);
            }
        }

        // At raise 0 this block is skipped, so the rest pose is exact rather than a zero-weight
        // lerp.
        if (raise > 0.0F) {
            // Blend toward both arms raised, with a slight shake.
            float shake = 0.04F * Mth.m_14031_(t * 1.3F);
            // The shake is added on one arm and subtracted on the other, so the raised arms
            // tremble in opposite directions.
            this.f_102811_.f_104203_ = Mth.m_14179_(raise, this.f_102811_.f_104203_, UP_ARM + shake);
            this.f_102812_.f_104203_ = Mth.m_14179_(raise, this.f_102812_.f_104203_, UP_ARM - shake);
            // Clear the arm yaw and spread the arms symmetrically.
            this.f_102811_.f_104204_ = Mth.m_14179_(raise, this.f_102811_.f_104204_, 0.0F);
            this.f_102812_.f_104204_ = Mth.m_14179_(raise, this.f_102812_.f_104204_, 0.0F);
            this.f_102811_.f_104205_ = Mth.m_14179_(raise, this.f_102811_.f_104205_, -UP_SPREAD);
            this.f_102812_.f_104205_ = Mth.m_14179_(raise, this.f_102812_.f_104205_, UP_SPREAD);
            // The chin lifts.
            this.f_102808_.f_104203_ = Mth.m_14179_(raise, this.f_102808_.f_104203_, UP_HEAD);
        }

        // The skirt undoes the body pitch so it hangs straight.
        this.skirt.f_104203_ = -tilt * SKIRT_UNDO;
        // The staff stays upright in the hand, then turns over and slides along the grip
        // as the arms rise.
        this.staff.f_104203_ = Mth.m_14179_(raise, STAFF_LEAN - this.f_102812_.f_104203_, 3.1415927F);
        // Likewise cancels the arm roll at rest so the staff stays vertical.
        this.staff.f_104205_ = Mth.m_14179_(raise, -this.f_102812_.f_104205_, UP_STAFF);
        this.staff.f_104201_ = 9.0F + UP_SLIDE * raise;
        // The charm hangs down regardless of staff and arm pitch, swaying with the walk.
        this.charm.f_104203_ = 0.25F - this.staff.f_104203_ - this.f_102812_.f_104203_ - 0.12F * swing;
        // The brim sways slowly.
        this.brim.f_104203_ = BRIM_DROOP + 0.02F * Mth.m_14031_(t * 0.08F);
        // The herb bundles swing with the walk.
        this.herbRight.f_104203_ = HERB_HANG + 0.3F * swing;
        this.herbLeft.f_104203_ = -HERB_HANG - 0.25F * swing;

        // Keep the hat on the head.
        this.f_102809_.m_104315_(this.f_102808_);
    }

    /** While resting and not swinging, turns the right hand to hold its item up. */
    @Override
    public void m_6002_(HumanoidArm arm, PoseStack poseStack) {
        ModelPart part = m_102851_(arm);
        // The hold fades out as raise nears 1 and over the first quarter of a swing: at f_102608_
        // 0.125 the factor is 0.5, and from 0.25 on it is 0, which falls back to the default
        // transform.
        float raise = arm == HumanoidArm.RIGHT && !this.f_102817_
                ? (1.0F - this.raise) * Mth.m_14036_(1.0F - this.f_102608_ * 4.0F, 0.0F, 1.0F) : 0.0F;
        if (raise <= 0.0F) {
            super.m_6002_(arm, poseStack);
            return;
        }
        // Re-derive where the hand sits after rotating about the shoulder pivot, using the
        // same ZYX composition ModelPart applies to the arm.
        Quaternionf orig = new Quaternionf().rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_);
        Quaternionf blend = new Quaternionf(orig)
                .slerp(new Quaternionf().rotationZYX(0.0F, BOTTLE_TURN, -1.5707964F), raise);
        Vector3f hand = new Vector3f(0, Mth.m_14179_(raise, HAND, BOTTLE_AT), 0);
        // The shift is the old hand point minus the new one, so after rotating by blend the hand
        // lands back where the arm drew it. At raise 0 the two rotations and lengths match and the
        // shift is zero.
        Vector3f shift = orig.transform(hand).sub(blend.transform(new Vector3f(0, HAND, 0)));
        poseStack.m_252880_(part.f_104200_ / 16.0F + shift.x,
                part.f_104201_ / 16.0F + shift.y,
                part.f_104202_ / 16.0F + shift.z);
        poseStack.m_252781_(blend);
    }
}
