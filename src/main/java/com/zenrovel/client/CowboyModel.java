package com.zenrovel.client;

import com.zenrovel.entity.CowboyZombie;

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

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Cowboy zombie.
 *
 * <p>A humanoid model with hat, gambeson, skirt, a crossbow slung on the back,
 * a whip in the right hand and a lead in the left.</p>
 *
 * <p>The whip and the lead are aimed in model space and then converted back into
 * their arm's local rotation ({@link #hold}).</p>
 */
public class CowboyModel extends HumanoidModel<CowboyZombie> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "cowboy"), "main");

    public static final int TEX_W = 128;
    public static final int TEX_H = 64;

    // == Texture offsets =====================

    private static final int[] T_BRIM      = {64, 0};
    private static final int[] T_GAMB      = {64, 15};
    private static final int[] T_CROWN     = {88, 15};
    private static final int[] T_CAPE      = {88, 26};
    private static final int[] T_CROWN_TOP = {64, 31};
    private static final int[] T_BOOT      = {88, 35};
    private static final int[] T_SLEEVE    = {104, 35};
    private static final int[] T_BELT      = {64, 39};
    private static final int[] T_BRACER    = {64, 45};
    private static final int[] T_SKIRT_B   = {104, 45};
    private static final int[] T_CUFF      = {80, 46};
    private static final int[] T_STOCK     = {96, 46};
    private static final int[] T_FEATHER   = {104, 51};
    private static final int[] T_SKIRT_F   = {110, 51};
    private static final int[] T_ROPE      = {120, 51};
    private static final int[] T_COIL      = {80, 52};
    private static final int[] T_HANDLE    = {90, 52};
    private static final int[] T_POUCH     = {64, 53};
    private static final int[] T_LEAD      = {72, 53};
    private static final int[] T_LASH      = {76, 53};
    private static final int[] T_BUCKLE    = {94, 56};
    private static final int[] T_NUT       = {100, 56};
    private static final int[] T_LIMB      = {80, 57};
    private static final int[] T_POPPER    = {110, 57};
    private static final int[] T_STRING    = {64, 59};

    // == Pose tuning ======================================

    /** Wind-up: right arm raised overhead and rolled outward. */
    private static final float WHIP_UP  = -2.8f;
    private static final float WHIP_OUT = -0.75f;

    /** Lash shape during the wind-up. */
    private static final float LASH_BEND  =  0.75f;   // first segment
    private static final float LASH_CURL  =  0.05f;   // pitch of the other segments
    private static final float LASH_TRAIL =  0.15f;   // roll of the other segments

    /** Spin rate of the whip about its axis during the wind-up. */
    private static final float LASH_SPIN = 0.9f;

    /** Direction the whip handle points during the wind-up, in model space. */
    private static final Vector3f WHIP_AXIS = new Vector3f(-0.25f, -1f, -0.15f).normalize();

    /** Right arm pitch and roll at the end of the crack, reached over {@link #CRACK_TICKS} ticks. */
    private static final float ARM_CRACK  = -1.45f;
    private static final float CRACK_OUT  = -0.08f;
    private static final float CRACK_TICKS = 3f;

    /** Head limits while whipping. */
    private static final float WHIP_YAW        =  0.35f;   // yaw, either side
    private static final float WHIP_PITCH_UP   = -0.4f;    // lowest pitch
    private static final float WHIP_PITCH_DOWN =  0.15f;   // highest pitch
    private static final float REINS           = -0.55f;   // arm pitch while riding
    private static final float REINS_IN        =  0.15f;   // arm yaw inward while riding

    /** Left arm pose while leading. */
    private static final float LEAD_BACK = 0.4f;
    private static final float LEAD_OUT  = -0.3f;
    private static final float LOOK_BACK = -1.1f;   // head yaw when glancing back

    /** Direction the lead hangs from the hand, in model space. */
    private static final Vector3f LEAD_DIR = new Vector3f(0.15f, 0.55f, 0.82f).normalize();

    /** Resting pitch of the hat feather. */
    private static final float FEATHER_TILT = -1.15f;

    /** Back skirt pitch while riding. */
    private static final float RUMP = 0.95f;

    // == Cached parts ===================

    private final ModelPart feather;
    private final ModelPart coil;
    private final ModelPart backBow;
    private final ModelPart ropeFront;
    private final ModelPart ropeBack;
    private final ModelPart skirtRight;
    private final ModelPart skirtLeft;
    private final ModelPart skirtBack;
    private final ModelPart whip;
    private final ModelPart lead;
    /**
     * lash[0] is the child of the whip, and each following entry is the child of the one before.
     * The chain order has to match createBodyLayer.
     */
    private final ModelPart[] lash     = new ModelPart[4];
    /**
     * leadRope[0] is the lead itself. Entries 1 and 2 are the nested "lead2" and "lead3".
     */
    private final ModelPart[] leadRope = new ModelPart[3];

    // == Scratch space so that pose() does not allocate =================

    private final Quaternionf rotation = new Quaternionf();
    private final Quaternionf combined = new Quaternionf();
    private final Quaternionf face     = new Quaternionf();
    private final Vector3f scratch = new Vector3f();
    private final Vector3f axisX = new Vector3f(), axisY = new Vector3f(), axisZ = new Vector3f();
    private final Vector3f handOffset = new Vector3f();

    public CowboyModel(ModelPart root) {
        super(root);
        feather    = f_102808_.m_171324_("feather");
        coil       = f_102810_.m_171324_("coil");
        backBow    = f_102810_.m_171324_("back_bow");
        ropeFront    = f_102810_.m_171324_("rope_front");
        ropeBack = f_102810_.m_171324_("rope_back");
        skirtRight = f_102810_.m_171324_("skirt_right");
        skirtLeft  = f_102810_.m_171324_("skirt_left");
        skirtBack  = f_102810_.m_171324_("skirt_back");
        whip       = f_102811_.m_171324_("whip");
        ModelPart p = whip;
        for (int i = 0; i < lash.length; i++) {
            // The names lash1 to lash4 must match the names created in createBodyLayer, or lookup
            // fails.
            p = lash[i] = p.m_171324_("lash" + (i + 1));
        }
        lead = f_102812_.m_171324_("lead");
        p = lead;
        leadRope[0] = lead;
        for (int i = 1; i < leadRope.length; i++) {
            p = leadRope[i] = p.m_171324_("lead" + (i + 1));
        }
    }

    // == Builder helpers (set texture offset) ===========

    private static CubeListBuilder at(CubeListBuilder b, int[] t) { return b.m_171514_(t[0], t[1]); }
    private static CubeListBuilder at(int[] t) { return CubeListBuilder.m_171558_().m_171514_(t[0], t[1]); }

    // == Layer definition ======================

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0f);
        PartDefinition root = mesh.m_171576_();

        // == Head ====================================================

        // Hat crown and brim are cubes of the head itself.
        CubeListBuilder headCubes = CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4f, -8f, -4f, 8f, 8f, 8f);
        // The positive deformation puffs the crown out past the head so that it does not z-fight
        // with the face.
        at(headCubes, T_CROWN).m_171488_(-4f, -11f, -4f, 8f, 3f, 8f, new CubeDeformation(0.9f));
        at(headCubes, T_CROWN_TOP).m_171488_(-3f, -13f, -3f, 6f, 2f, 6f, new CubeDeformation(0.5f));
        at(headCubes, T_BRIM).m_171481_(-7f, -7.6f, -7f, 14f, 1f, 14f);
        PartDefinition head = root.m_171599_("head", headCubes, PartPose.f_171404_);
        head.m_171599_("feather", at(T_FEATHER)
                        .m_171481_(0f, -10f, -1.5f, 0f, 10f, 3f),
                PartPose.m_171423_(4.95f, -9.2f, 1.5f, FEATHER_TILT, 0f, 0.22f));

        // Outer head layer.
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0)
                        .m_171488_(-4f, -8f, -4f, 8f, 8f, 8f, new CubeDeformation(0.5f)),
                PartPose.f_171404_);

        // == Body ======================================================

        CubeListBuilder bodyCubes = CubeListBuilder.m_171558_()
                .m_171514_(16, 16).m_171481_(-4f, 0f, -2f, 8f, 12f, 4f);
        at(bodyCubes, T_GAMB).m_171488_(-4f, 0f, -2f, 8f, 12f, 4f, new CubeDeformation(0.35f));
        at(bodyCubes, T_CAPE).m_171488_(-4.5f, -0.5f, -2.5f, 9f, 4f, 5f, new CubeDeformation(0.4f));
        at(bodyCubes, T_BELT).m_171488_(-4f, 7.5f, -2f, 8f, 2f, 4f, new CubeDeformation(0.55f));
        at(bodyCubes, T_BUCKLE).m_171481_(-1f, 7.5f, -3.25f, 2f, 2f, 1f);
        PartDefinition body = root.m_171599_("body", bodyCubes, PartPose.f_171404_);

        // Lead rope slung across the body, shown when not leading.
        body.m_171599_("rope_front", at(T_ROPE)
                        .m_171481_(-1f, 0f, -0.5f, 2f, 7f, 1f),
                PartPose.m_171423_(2.2f, 3f, -2.85f, 0f, 0f, 0.85f));
        body.m_171599_("rope_back", at(T_ROPE)
                        .m_171481_(-1f, 0f, -0.5f, 2f, 7f, 1f),
                PartPose.m_171423_(2.2f, 3f, 2.85f, 0f, 0f, 0.85f));
        body.m_171599_("coil", at(T_COIL).m_171481_(-2f, -2f, -0.5f, 4f, 4f, 1f),
                PartPose.m_171419_(1.55f, 8f, -3.15f));
        body.m_171599_("pouch", at(T_POUCH).m_171481_(-1f, 0f, 0f, 2f, 3f, 2f),
                PartPose.m_171419_(2.3f, 7.4f, 2.45f));

        // Crossbow slung on the back, hidden while one is held.
        body.m_171599_("back_bow", at(T_STOCK)
                        .m_171481_(-1f, 0f, -1f, 2f, 8f, 2f)
                        .m_171514_(T_LIMB[0], T_LIMB[1]).m_171481_(-3.5f, 0.5f, -0.5f, 3f, 1f, 1f)
                        .m_171514_(T_LIMB[0], T_LIMB[1]).m_171480_().m_171481_(0.5f, 0.5f, -0.5f, 3f, 1f, 1f).m_171555_(false)
                        .m_171514_(T_STRING[0], T_STRING[1]).m_171481_(-3.5f, 0.5f, 0.75f, 7f, 1f, 0f)
                        .m_171514_(T_NUT[0], T_NUT[1]).m_171481_(-0.5f, 5f, 1f, 1f, 2f, 1f),
                PartPose.m_171419_(0f, 3.6f, 4.4f));

        // Split leather skirt
        body.m_171599_("skirt_right", at(T_SKIRT_F).m_171481_(-4.45f, 0f, -0.5f, 4f, 5f, 1f),
                PartPose.m_171419_(0f, 9.6f, -2.45f));
        body.m_171599_("skirt_left", at(T_SKIRT_F).m_171480_().m_171481_(0.45f, 0f, -0.5f, 4f, 5f, 1f),
                PartPose.m_171419_(0f, 9.6f, -2.45f));
        body.m_171599_("skirt_back", at(T_SKIRT_B).m_171481_(-4.5f, 0f, -0.5f, 9f, 5f, 1f),
                PartPose.m_171419_(0f, 9.6f, 2.45f));

        // == Right arm (sleeve, bracer, whip handle + 4 lash segments)

        PartDefinition rightArm = root.m_171599_("right_arm",
                at(CubeListBuilder.m_171558_()
                                .m_171514_(40, 16).m_171481_(-3f, -2f, -2f, 4f, 12f, 4f), T_SLEEVE)
                        .m_171488_(-3f, -2f, -2f, 4f, 6f, 4f, new CubeDeformation(0.3f))
                        .m_171514_(T_BRACER[0], T_BRACER[1]).m_171488_(-3f, 4f, -2f, 4f, 4f, 4f, new CubeDeformation(0.35f)),
                PartPose.m_171419_(-5f, 2f, 0f));

        // Whip handle pivots at the hand.
        PartDefinition p = rightArm.m_171599_("whip",
                at(T_HANDLE).m_171488_(-0.5f, -1.5f, -0.5f, 1f, 6f, 1f, new CubeDeformation(0.12f)),
                PartPose.m_171419_(-1f, 9f, 0f));

        // Each lash segment hangs from the previous one and gets thinner towards the tip.
        float[] taper = {-0.05f, -0.13f, -0.2f, -0.26f};
        // The loop count must equal lash.length (4), and taper must supply one value for each
        // segment.
        for (int i = 0; i < 4; i++) {
            CubeListBuilder sec = at(T_LASH)
                    .m_171488_(-0.5f, 0f, -0.5f, 1f, 4f, 1f, new CubeDeformation(taper[i]));
            // The popper goes only on the last segment, extending it from y = 4 to y = 6.
            if (i == 3) {
                at(sec, T_POPPER).m_171488_(-0.5f, 4f, -0.5f, 1f, 2f, 1f, new CubeDeformation(-0.18f));
            }
            p = p.m_171599_("lash" + (i + 1), sec,
                    PartPose.m_171419_(0f, i == 0 ? 4.5f : 4f, 0f));
        }

        // == Left arm (sleeve, bracer, 3 lead segments)

        PartDefinition leftArm = root.m_171599_("left_arm",
                at(CubeListBuilder.m_171558_()
                                .m_171514_(40, 16).m_171480_().m_171481_(-1f, -2f, -2f, 4f, 12f, 4f), T_SLEEVE)
                        .m_171488_(-1f, -2f, -2f, 4f, 6f, 4f, new CubeDeformation(0.3f))
                        .m_171514_(T_BRACER[0], T_BRACER[1]).m_171488_(-1f, 4f, -2f, 4f, 4f, 4f, new CubeDeformation(0.35f))
                        .m_171555_(false),
                PartPose.m_171419_(5f, 2f, 0f));
        p = leftArm.m_171599_("lead", at(T_LEAD)
                        .m_171481_(-0.5f, 0f, -0.5f, 1f, 5f, 1f),
                PartPose.m_171419_(1f, 9f, 0f));
        // Creates lead2 and lead3. Together with "lead" this gives the 3 parts cached in leadRope.
        for (int i = 2; i <= 3; i++) {
            p = p.m_171599_("lead" + i, at(T_LEAD)
                            .m_171488_(-0.5f, 0f, -0.5f, 1f, 5f, 1f, new CubeDeformation(-0.05f)),
                    PartPose.m_171419_(0f, 5f, 0f));
        }

        // == Legs (boots with cuffs)

        root.m_171599_("right_leg",
                CubeListBuilder.m_171558_().m_171514_(0, 16).m_171481_(-2f, 0f, -2f, 4f, 12f, 4f)
                        .m_171514_(T_BOOT[0], T_BOOT[1]).m_171488_(-2f, 5f, -2f, 4f, 7f, 4f, new CubeDeformation(0.3f))
                        .m_171514_(T_CUFF[0], T_CUFF[1]).m_171488_(-2f, 4.5f, -2f, 4f, 2f, 4f, new CubeDeformation(0.55f)),
                PartPose.m_171419_(-1.9f, 12f, 0f));
        root.m_171599_("left_leg",
                CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_().m_171481_(-2f, 0f, -2f, 4f, 12f, 4f)
                        .m_171514_(T_BOOT[0], T_BOOT[1]).m_171488_(-2f, 5f, -2f, 4f, 7f, 4f, new CubeDeformation(0.3f))
                        .m_171514_(T_CUFF[0], T_CUFF[1]).m_171488_(-2f, 4.5f, -2f, 4f, 2f, 4f, new CubeDeformation(0.55f)),
                PartPose.m_171419_(1.9f, 12f, 0f));

        // TEX_W and TEX_H (128x64) must cover every T_ offset plus the cube's UV span.
        return LayerDefinition.m_171565_(mesh, TEX_W, TEX_H);
    }

    // == Pose =============================================

    @Override
    public void m_6839_(CowboyZombie cowboy, float limbSwing, float amount, float partialTick) {
        byte pose = cowboy.cowboyPose();

        // Crossbow poses (4 and 5) use the vanilla crossbow arms; all other arm posing happens in pose().
        f_102816_ = pose == 4 && cowboy.m_6117_()
                ? ArmPose.CROSSBOW_CHARGE
                : (pose == 4 || pose == 5)
                ? ArmPose.CROSSBOW_HOLD : ArmPose.EMPTY;
        // The left arm is always EMPTY. The left arm's lead pose is applied in pose() after the
        // vanilla animation.
        f_102815_ = ArmPose.EMPTY;
        super.m_6839_(cowboy, limbSwing, amount, partialTick);
    }

    /** Applies the cowboy's own posing after the vanilla animation. */
    @Override
    public void m_6973_(CowboyZombie cowboy, float limbSwing, float amount,
                        float age, float headYaw, float headPitch) {
        super.m_6973_(cowboy, limbSwing, amount, age, headYaw, headPitch);
        // since = age - poseTick. This assumes poseTick is on the same tick clock as age, so a
        // newly started pose begins near 0.
        pose(cowboy.cowboyPose(),
                age - cowboy.poseTick,
                amount, age, cowboy.m_5912_());
    }

    /** Poses the parts for the given cowboy pose; {@code since} is the time in ticks since that pose started. */
    public void pose(byte act, float since, float amount, float t, boolean aggressive) {
        boolean crossbow  = act == 4 || act == 5;
        boolean whipping  = act == 2 || act == 3;
        boolean leading   = act == 6;

        // No head roll.
        f_102808_.f_104205_ = 0f;

        // Crossbow and whip poses own the arms; otherwise riding or aggressive arms are applied here.
        if (!crossbow && !whipping) {
            // The riding pose overrides the aggressive arms. Neither applies during the crossbow
            // or whip poses.
            if (f_102609_) {
                // Holding the reins while riding.
                f_102811_.f_104203_ = REINS;
                f_102812_.f_104203_ = REINS;
                f_102811_.f_104204_ = -REINS_IN;
                f_102812_.f_104204_ =  REINS_IN;
                f_102811_.f_104205_ = 0f;
                f_102812_.f_104205_ = 0f;
            } else if (aggressive) {
                // Zombie arms.
                AnimationUtils.m_102102_(f_102812_, f_102811_, true, f_102608_, t);
            }
            // Otherwise the vanilla walk swing stays as it is.
        }
        // The whip and lash segments are reset to their initial pose every frame, so that wind-up
        // and crack angles do not carry over into other poses.
        whip.m_233569_();
        for (ModelPart seg : lash) {
            seg.m_233569_();
        }

        // == WIND-UP: arm raised overhead, whip spinning about its axis.
        if (act == 2) {
            f_102811_.f_104203_ = WHIP_UP;
            f_102811_.f_104204_ = 0f;
            f_102811_.f_104205_ = WHIP_OUT;
            // (-1, 9) is the whip pivot offset from createBodyLayer. It must move together with
            // the "whip" PartPose there.
            hand(f_102811_, -1f, 9f, handOffset);
            // The handle's local +Y is first turned onto WHIP_AXIS and then spun about that axis.
            // At LASH_SPIN 0.9 rad per tick, one full turn takes about 7 ticks.
            face.rotationTo(0f, 1f, 0f, WHIP_AXIS.x, WHIP_AXIS.y, WHIP_AXIS.z).rotateY(since * LASH_SPIN);
            hold(f_102811_, whip, handOffset, face);
            lash[0].f_104203_ = LASH_BEND;
            for (int i = 1; i < lash.length; i++) {
                lash[i].f_104203_ = LASH_CURL;
                lash[i].f_104205_ = LASH_TRAIL;
            }
            // The head is clamped only after the arm is posed, and only during whip poses.
            steady();
        }
        // == CRACK ==========================================================
        // The arm swings down from the wind-up over CRACK_TICKS ticks, eased.
        else if (act == 3) {
            // u runs from 0 to 1 over CRACK_TICKS and then holds at 1. For example, since = 1.5
            // gives u = 0.5.
            float u    = Mth.m_14036_(since / CRACK_TICKS, 0f, 1f);
            // Smoothstep easing, so u = 0.5 gives e = 0.5 and u = 0.25 gives e ≈ 0.156. It has
            // zero slope at both ends.
            float e    = u * u * (3f - 2f * u);
            f_102811_.f_104203_ = Mth.m_14179_(e, WHIP_UP, ARM_CRACK);
            f_102811_.f_104204_ = 0f;
            // Because the roll uses e², it settles later than the pitch. At e = 0.5 the roll has
            // covered only a quarter of the way to CRACK_OUT.
            f_102811_.f_104205_ = Mth.m_14179_(e * e, WHIP_OUT, CRACK_OUT);
            hand(f_102811_, -1f, 9f, handOffset);

            // The whip turns from the wind-up axis towards the arm's own direction.
            rotation.rotationZYX(f_102811_.f_104205_, f_102811_.f_104204_, f_102811_.f_104203_)
                    .transform(scratch.set(0f, 1f, 0f));
            // When e = 0 the direction is WHIP_AXIS. When e = 1 it is the arm direction. The
            // vector is renormalised because a linear blend of two unit vectors is shorter than
            // unit length.
            scratch.lerp(WHIP_AXIS, 1f - e).normalize();
            face.rotationTo(0f, 1f, 0f, scratch.x, scratch.y, scratch.z);
            hold(f_102811_, whip, handOffset, face);

            // The lash straightens and ripples; the ripple fades out over 5 ticks after the crack.
            float flap = Math.max(0f, 1f - Math.max(0f, since - CRACK_TICKS) / 5f);
            lash[0].f_104203_ = LASH_BEND * (1f - e);
            for (int i = 1; i < lash.length; i++) {
                lash[i].f_104203_ = LASH_CURL * (1f - e)
                        + 0.12f * e * flap * Mth.m_14031_(since * 2.5f - i * 1.3f);
            }
            steady();
        }

        // == LEAD held out behind in the left hand
        if (leading) {
            f_102812_.f_104203_ = LEAD_BACK;
            f_102812_.f_104204_ = 0f;
            f_102812_.f_104205_ = LEAD_OUT;
            // (1, 9) matches the "lead" pivot on the left arm in createBodyLayer.
            hand(f_102812_, 1f, 9f, handOffset);
            face.rotationTo(0f, 1f, 0f, LEAD_DIR.x, LEAD_DIR.y, LEAD_DIR.z);
            hold(f_102812_, lead, handOffset, face);

            // The two lower segments sway slightly out of phase.
            leadRope[1].f_104203_ = 0.30f + 0.05f * Mth.m_14031_(t * 0.21f);
            leadRope[2].f_104203_ = 0.30f + 0.05f * Mth.m_14031_(t * 0.21f + 1f);

            // Now and then the head glances back, eased in and out.
            float glance = Mth.m_14036_((Mth.m_14031_(t * 0.05f) - 0.55f) / 0.3f, 0f, 1f);
            // Smoothstep again, so the glance starts and ends without a jolt.
            glance = glance * glance * (3f - 2f * glance);
            // Blending from the current value keeps the vanilla head tracking when glance is 0.
            f_102808_.f_104204_ = Mth.m_14179_(glance, f_102808_.f_104204_, LOOK_BACK);

            // ...and looks down a little.
            f_102808_.f_104203_ = Mth.m_14179_(glance, f_102808_.f_104203_, 0.25f);
        }

        // == Pose swaps =============================
        whip.f_104207_ = whipping;
        // The belt coil stands in for the whip whenever the whip is not held.
        coil.f_104207_ = !whipping;
        backBow.f_104207_ = !crossbow;

        // The slung rope is replaced by the held lead.
        ropeFront.f_104207_  = ropeBack.f_104207_ = !leading;
        lead.f_104207_ = leading;

        // HAT FEATHER: droops with movement and sways a little.

        feather.f_104203_ = FEATHER_TILT - 0.30f * amount + 0.05f * Mth.m_14031_(t * 0.13f);

        // SKIRT: follows the legs, compensated for body pitch.
        float hang = -f_102810_.f_104203_;
        // Only a backward leg pitch (negative values) moves the front flaps, so the forward stride
        // does not push them into the leg.
        skirtRight.f_104203_ = Math.min(0f, f_102813_.f_104203_) + hang;
        skirtLeft.f_104203_ =  Math.min(0f, f_102814_.f_104203_) + hang;
        skirtBack.f_104203_  = f_102609_
                ? RUMP
                : Math.max(0f, Math.max(f_102813_.f_104203_, f_102814_.f_104203_)) + hang;

        // The outer head layer copies the final head pose, including the glance and the whipping
        // clamps. For that reason it must come last.
        f_102809_.m_104315_(f_102808_);
    }

    /** Keeps the head within a small yaw and pitch range while whipping. */
    private void steady() {
        f_102808_.f_104204_ = Mth.m_14036_(f_102808_.f_104204_, -WHIP_YAW, WHIP_YAW);
        f_102808_.f_104203_ = Mth.m_14036_(f_102808_.f_104203_, WHIP_PITCH_UP, WHIP_PITCH_DOWN);
    }

    /** Put local point {@code (lx, ly, 0)} of an arm into model space. */
    private void hand(ModelPart arm, float lx, float ly, Vector3f out) {
        rotation.rotationZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_)
                .transform(out.set(lx, ly, 0f))
                .add(arm.f_104200_, arm.f_104201_, arm.f_104202_);
    }

    /** Places a child of the arm at model-space {@code pos} with model-space orientation {@code turn}. */
    private void hold(ModelPart arm, ModelPart part, Vector3f pos, Quaternionf turn) {
        // Inverse of the arm's rotation. For a unit quaternion the conjugate is the inverse, so it
        // maps model-space vectors back into the arm's local frame.
        rotation.rotationZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_).conjugate();
        // The hand position is taken relative to the arm pivot and then unrotated, which gives the
        // child's pivot in arm-local coordinates.
        rotation.transform(scratch.set(pos).sub(arm.f_104200_, arm.f_104201_, arm.f_104202_));
        part.m_104227_(scratch.x, scratch.y, scratch.z);

        // The part's local axes expressed in arm space, decomposed into Z-Y-X Euler angles.
        combined.set(rotation).mul(turn);
        combined.transform(axisX.set(1f, 0f, 0f));
        combined.transform(axisY.set(0f, 1f, 0f));
        combined.transform(axisZ.set(0f, 0f, 1f));
        // The Z-Y-X decomposition gives sin(yRot) = -axisX.z. The value is clamped because
        // rounding can push it just past ±1, and asin would then return NaN.
        float sinY = Mth.m_14036_(-axisX.z, -1f, 1f);
        float yRot = (float) Math.asin(sinY);
        // Below about 0.9999 (|yRot| under roughly 89.2 degrees), x and z rotation can be
        // recovered separately from the axis components.
        if (Math.abs(sinY) < 0.9999f) {
            part.m_171327_(
                    (float) Mth.m_14136_(axisY.z, axisZ.z),
                    yRot,
                    (float) Mth.m_14136_(axisX.y, axisX.x));
        } else {
            // Gimbal lock: roll and x rotation coincide, so roll is set to zero.
            part.m_171327_((float) Mth.m_14136_(-axisZ.y, axisY.y), yRot, 0f);
        }
    }
}
