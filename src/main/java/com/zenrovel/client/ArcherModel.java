package com.zenrovel.client;

import com.zenrovel.entity.ArcherZombie;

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
import net.minecraft.world.item.BowItem;

/**
 * The archer's dress, stowed quiver and bow arms, all posed by code for the
 * idle, drawing and raised-aim states.
 */
public class ArcherModel extends HumanoidModel<ArcherZombie> {
    /**
     * Layer key for this model's mesh; the renderer bakes the model from it, so it must match the
     * layer registered with createBodyLayer.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "archer"), "main");

    /** The dress sheet's resolution, so the UV helpers land on the painted patches. */
    public static final int TEX_W = 128;
    /**
     * Dress texel origins must fit inside these bounds, and the vanilla humanoid cubes sit in the
     * left half below x 64.
     */
    public static final int TEX_H = 64;

    /* Texel origins of the dress cubes on the archer texture sheet. */
    static final int[] T_CAPE = {64, 0};
    /**
     * Each origin is {u, v}; at() reads index 0 as u and index 1 as v, so the two must never be
     * swapped.
     */
    static final int[] T_CLOAK = {92, 0};
    static final int[] T_TAIL = {112, 0};
    static final int[] T_POUCH = {120, 0};
    static final int[] T_LIP = {64, 10};
    static final int[] T_BELT = {86, 10};
    static final int[] T_RIM = {110, 10};
    static final int[] T_QUIVER = {64, 16};
    static final int[] T_BRACER = {76, 16};
    static final int[] T_WRAP = {92, 16};
    static final int[] T_STRAP = {108, 16};
    static final int[] T_FLETCH = {112, 16};
    static final int[] T_FLETCH_RED = {116, 16};
    static final int[] T_FLETCH_DARK = {120, 16};

    /** Steady forward lean while standing about. */
    private static final float STOOP = 0.14F;
    /** Lean and arm angles while aiming (arms raised to the bow). */
    private static final float UP_RIGHT = -2.15F;
    private static final float UP_LEFT = -2.0F;
    private static final float UP_HEAD = -0.7F;
    private static final float UP_LEAN = -0.06F;
    /** Sideways tilt of the stowed quiver. */
    private static final float QUIVER_SLANT = 0.38F;
    /** Rest angle of the cloak behind the back, and of the tail. */
    private static final float CLOAK_HANG = 0.08F;
    private static final float TAIL_HANG = 0.55F;

    /**
     * Looked up by name in the constructor, so these names must match the children added in
     * createBodyLayer or baking fails.
     */
    private final ModelPart cloak;
    private final ModelPart tail;
    private final ModelPart quiver;

    /**
     * Per-frame state copied from the entity in m_6839_ and read later in m_6973_; aim 1 means
     * drawing and aim 2 means raised.
     */
    public byte aim;
    /**
     * Draw progress interpolated with the partial tick, used to scale how far the string arm pulls
     * back.
     */
    public float drawn;
    public boolean leftHanded;

    public ArcherModel(ModelPart root) {
        super(root);
        // The cloak and quiver hang off the body and the tail off the head, so each follows its
        // parent's rotation.
        this.cloak = f_102810_.m_171324_("cloak");
        this.tail = f_102808_.m_171324_("tail");
        this.quiver = f_102810_.m_171324_("quiver");
    }

    /* ---- dress-painting helpers (the dress sheet lives at TEX_W x TEX_H) ---- */

    private static CubeListBuilder at(int[] t) {
        return CubeListBuilder.m_171558_().m_171514_(t[0], t[1]);
    }

    private static CubeListBuilder at(CubeListBuilder b, int[] t) {
        return b.m_171514_(t[0], t[1]);
    }

    public static LayerDefinition createBodyLayer() {
        // Starts from the plain humanoid mesh; the parts added below replace the defaults with the
        // same names.
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
        PartDefinition root = mesh.m_171576_();

        // Head with a lip jutting out over the brow, and a tail hanging at the back.
        CubeListBuilder h = CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4, -8, -4, 8, 8, 8);
        // The lip reaches 1.5 units past the head front (z -5.5 against -4) so it juts out over
        // the brow.
        at(h, T_LIP).m_171481_(-4.5F, -8.7F, -5.5F, 9.0F, 2.0F, 2.0F);
        PartDefinition head = root.m_171599_("head", h, PartPose.f_171404_);
        head.m_171599_("tail", at(T_TAIL).m_171481_(-1, 0, -1, 2, 5, 2),
                PartPose.m_171423_(0.0F, -2.5F, 4.3F, TAIL_HANG, 0.0F, 0.0F));
        // Hat overlay, slightly inflated over the head.
        root.m_171599_("hat", CubeListBuilder.m_171558_()
                        .m_171514_(32, 0)
                        .m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.6F)),
                PartPose.f_171404_);

        CubeListBuilder b = CubeListBuilder.m_171558_()
                .m_171514_(16, 16).m_171481_(-4, 0, -2, 8, 12, 4);
        at(b, T_CAPE).m_171488_(-4.5F, -0.5F, -2.5F, 9.0F, 5.0F, 5.0F, new CubeDeformation(0.35F));
        at(b, T_BELT).m_171488_(-4.0F, 8.0F, -2.0F, 8.0F, 2.0F, 4.0F, new CubeDeformation(0.30F));
        PartDefinition body = root.m_171599_("body", b, PartPose.f_171404_);
        // Cloak panel hanging at the back (posed each frame, so it sways).
        body.m_171599_("cloak", at(T_CLOAK).m_171481_(-4.5F, 0, -0.5F, 9, 6, 1),
                PartPose.m_171423_(0.0F, 3.2F, 2.75F, CLOAK_HANG, 0.0F, 0.0F));
        // The quiver's straps running diagonally across front and back.
        float yaw = 0.69F;
        // The two straps tilt opposite ways, mirrored front to back, so they read as one band
        // crossing the torso.
        body.m_171599_("strap_front", at(T_STRAP).m_171481_(-0.5F, 0, -0.5F, 1, 11, 1),
                PartPose.m_171423_(-3.4F, 0.6F, -2.45F, 0.0F, 0.0F, -yaw));
        body.m_171599_("strap_back", at(T_STRAP).m_171481_(-0.5F, 0, -0.5F, 1, 11, 1),
                PartPose.m_171423_(3.4F, 0.6F, 2.45F, 0.0F, 0.0F, yaw));
        body.m_171599_("pouch", at(T_POUCH).m_171481_(-1, 0, -1, 2, 3, 2),
                PartPose.m_171419_(-2.6F, 8.4F, -2.8F));
        // Stowed quiver on the back, tilted to one side.
        PartDefinition quiver = body.m_171599_("quiver", at(T_QUIVER).m_171481_(-1.5F, 0, -1.5F, 3, 10, 3)
                .m_171514_(T_RIM[0], T_RIM[1]).m_171481_(-2, -0.4F, -2, 4, 1, 4), PartPose.m_171423_(2.4F, -0.6F, 4.4F, 0.0F, 0.0F, QUIVER_SLANT));
        // Small flat fletchings poking out above the quiver rim.
        float[][] fletch = {
                {-0.8F, -0.6F, 0.0F, +0.10F}, {0.6F, -0.5F, 1.5708F, -0.12F},
                {0.0F, 0.6F, 0.4F, 0.0F}, {-0.6F, 0.7F, 1.9F, 0.15F}, {0.8F, 0.4F, 0.9F, -0.20F}};
        // One texture origin per fletching row; this must stay as long as fletch or the loop runs
        // past its end.
        int[][] tex = {T_FLETCH, T_FLETCH, T_FLETCH_RED, T_FLETCH_DARK, T_FLETCH};
        for (int i = 0; i < fletch.length; i++) {
            float[] f = fletch[i];
            // Odd-numbered fletchings sit 0.6 higher, so neighbouring feathers stagger instead of
            // lining up.
            quiver.m_171599_("fletch" + i, at(tex[i])
                            .m_171481_(-1.0F, -3.0F - (i % 2) * 0.6F, 0.0F, 2.0F, 3.0F, 0.0F),
                    PartPose.m_171423_(f[0], -0.2F, f[1], f[3], f[2], 0.0F));
        }

        // Arms (bracer on the right) and legs with wraps.
        root.m_171599_("right_arm", at(CubeListBuilder.m_171558_()
                        .m_171514_(40, 16).m_171481_(-3, -2, -2, 4, 12, 4), T_BRACER)
                        .m_171488_(-3.0F, 4.0F, -2.0F, 4.0F, 4.0F, 4.0F, new CubeDeformation(0.30F)),
                PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        // The left arm and left leg mirror the right-hand UVs instead of using their own patch;
        // only the right arm gets the bracer.
        root.m_171599_("left_arm", CubeListBuilder.m_171558_()
                        .m_171514_(40, 16).m_171480_().m_171481_(-1, -2, -2, 4, 12, 4),
                PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        root.m_171599_("right_leg", at(CubeListBuilder.m_171558_()
                        .m_171514_(0, 16).m_171481_(-2, 0, -2, 4, 12, 4), T_WRAP)
                        .m_171488_(-2.0F, 5.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.25F)),
                PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_()
                        .m_171514_(0, 16).m_171480_().m_171481_(-2, 0, -2, 4, 12, 4)
                        .m_171514_(T_WRAP[0], T_WRAP[1]).m_171488_(-2.0F, 5.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.25F)),
                PartPose.m_171419_(1.9F, 12.0F, 0.0F));
        return LayerDefinition.m_171565_(mesh, TEX_W, TEX_H);
    }

    @Override
    public void m_6839_(ArcherZombie archer, float limbSwing, float amount, float partialTick) {
        // Aim state and handedness must be copied before super so the arm poses below are set for
        // this frame.
        this.aim = archer.aim();
        this.drawn = archer.drawn(partialTick);
        this.leftHanded = archer.m_5737_() == HumanoidArm.LEFT;
        boolean bow = archer.m_21205_().m_41720_() instanceof BowItem;
        // The bow pose only applies while drawing with a real bow; otherwise it is EMPTY or ITEM
        // depending on whether the main hand holds anything.
        HumanoidModel.ArmPose main = (aim == 1 && bow)
                ? HumanoidModel.ArmPose.BOW_AND_ARROW
                : (archer.m_21205_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM);
        // Only the main hand takes the item pose; the other arm stays empty.
        this.f_102816_ = leftHanded ? HumanoidModel.ArmPose.EMPTY : main;
        this.f_102815_ = leftHanded ? main : HumanoidModel.ArmPose.EMPTY;
        // Called last so the base class sees the arm poses chosen above.
        super.m_6839_(archer, limbSwing, amount, partialTick);
    }

    @Override
    public void m_6973_(ArcherZombie archer, float limbSwing, float amount, float age,
                        float headYaw, float headPitch) {
        super.m_6973_(archer, limbSwing, amount, age, headYaw, headPitch);
        // Runs after the base humanoid pose so these angles overwrite it instead of being
        // overwritten.
        pose(aim, drawn, archer.m_5912_(), amount, age);
    }

    /** Applies the archer's stance on top of the base humanoid animation. */
    public void pose(byte aim, float drawn, boolean aggressive, float amount, float t) {
        float lean = STOOP;
        // Raised aim sets both arms absolutely; any walk swing from super is dropped.
        if (aim == 2) {
            lean = UP_LEAN;
            f_102811_.f_104203_ = UP_RIGHT;
            f_102811_.f_104204_ = -0.12F;
            f_102811_.f_104205_ = 0.0F;
            f_102812_.f_104203_ = UP_LEFT;
            f_102812_.f_104204_ = 0.5F;
            f_102812_.f_104205_ = 0.0F;
            f_102808_.f_104203_ = UP_HEAD;
            // Head yaw is clamped to ±0.3 rad so the head cannot twist away from the raised bow.
            f_102808_.f_104204_ = Mth.m_14036_(f_102808_.f_104204_, -0.3F, 0.3F);
            // For left-handers the arm pitches trade places and the yaws flip sign, giving an
            // exact mirror of the right-handed pose.
            if (leftHanded) {
                float x = f_102811_.f_104203_;
                float y = f_102811_.f_104204_;
                f_102811_.f_104203_ = f_102812_.f_104203_;
                f_102811_.f_104204_ = -f_102812_.f_104204_;
                f_102812_.f_104203_ = x;
                f_102812_.f_104204_ = -y;
            }
        } else if (aim == 1) {
            // The string arm is the off hand; its yaw and pitch grow with drawn, so at drawn 1 the
            // yaw turns by 0.2 and the pitch by -0.05.
            ModelPart string = leftHanded ? f_102811_ : f_102812_;
            string.f_104204_ += (leftHanded ? -0.2F : 0.2F) * drawn;
            string.f_104203_ -= 0.05F * drawn;
        } else if (aggressive) {
            // Arms are passed left first, mirroring the usual zombie raised-arms swing.
            AnimationUtils.m_102102_(f_102812_, f_102811_, true, f_102608_, t);
        } else {
            // Off arm held out a little to the side and raised a touch.
            ModelPart free = leftHanded ? f_102811_ : f_102812_;
            // This eases the swing to 80% and adds 0.05, so a pitch of 0.5 becomes 0.45.
            free.f_104203_ = free.f_104203_ * 0.8F + 0.05F;
            free.f_104205_ = leftHanded ? 0.05F : -0.05F;
        }
        // Lean the body and move legs and head so they stay attached to it.
        if (!f_102817_) {
            f_102810_.f_104203_ = lean;
            float sin = Mth.m_14031_(lean);
            float cos = Mth.m_14089_(lean);
            // Legs hang 12 units below the pivot; turning that by the lean keeps the hips under
            // the tilted torso. At lean 0.14, z is about 1.67 and y about 11.88.
            f_102813_.f_104202_ = f_102814_.f_104202_ = 12.0F * sin;
            f_102813_.f_104201_ = f_102814_.f_104201_ = 12.0F * cos;
            boolean up = aim == 2;
            // The head moves forward and down only while stooping; when aiming it sits back at the
            // neck.
            f_102808_.f_104202_ = up ? 0.0F : -0.6F;
            f_102808_.f_104201_ = up ? 0.0F : 0.3F;
        } else {
            // While crouching the base crouch pose controls the body and legs, and only the head's
            // forward offset is reset here.
            f_102808_.f_104202_ = 0.0F;
        }

        // Hanging bits: settle with lean + movement, sway a little at all times.
        cloak.f_104203_ = CLOAK_HANG + 0.45F * amount + 0.03F * Mth.m_14031_(t * 0.11F) - f_102810_.f_104203_ * 0.5F;
        // Slightly different sway speeds and a phase offset stop the tail and cloak from moving in
        // step.
        tail.f_104203_ = TAIL_HANG + 0.1F * amount + 0.04F * Mth.m_14031_(t * 0.09F + 1.0F) - f_102808_.f_104203_ * 0.6F;
        quiver.f_104205_ = QUIVER_SLANT + 0.03F * Mth.m_14031_(t * 0.07F);

        // The hat follows the head.
        f_102809_.m_104315_(f_102808_);
    }
}
