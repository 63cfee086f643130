/*
 * Defines and animates a humanoid zombie mesh with extra head, body and hand pieces, including a
 * two-half book on the left arm and a quill on the right. createBodyLayer builds the parts with
 * their atlas offsets, and the constructor finds the book, its halves, the quill and both skirts
 * by the names given there, so the two must stay in step. Each animation call runs the superclass
 * pose, works out the giggle progress and a bounded head yaw toward a nearby player, then hands
 * these to pose, which picks a branch by act. After the branch, pose applies the body lean and the
 * skirt correction; pose and place share one set of scratch quaternions and vectors.
 */
package com.zenrovel.client;

import com.zenrovel.entity.GramoteyZombie;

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
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Gramotey: a scribe zombie with hat, spectacles, satchel, ink pot,
 * an ear quill, a book in the left hand and a writing quill in the right.
 *
 * The book and the quill are separate parts posed per act: flapping arms
 * while fleeing, writing into the open book, or clutching the book while
 * walking/running, blended into a short giggle.
 */
public class GramoteyModel extends HumanoidModel<GramoteyZombie> {
    /**
     * Namespace "zenrovel", path "gramotey", layer name "main".
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "gramotey"), "main");
    /** Texture size the atlas offsets below assume. */
    public static final int TEX_W = 128, TEX_H = 64;

    // -- atlas offsets ----
    private static final int[] T_BRIM = {64, 0},      T_CROWN = {100, 0};
    /**
     * Each pair is a column and row in the 128 by 64 atlas, applied through at().
     */
    private static final int[] T_JACKET = {64, 11},   T_COLLAR = {88, 11};
    private static final int[] T_TUFT = {116, 11},    T_NOSE_TIP = {124, 11};
    private static final int[] T_BRIDGE = {124, 13},  T_NOSE = {116, 15};
    private static final int[] T_BAG_SCROLL = {124, 15};
    private static final int[] T_BELT = {88, 18},     T_INK = {112, 19};
    private static final int[] T_BELT_SCROLL = {120, 19},
                               T_STRAP = {124, 20};
    private static final int[] T_SATCHEL = {88, 23};
    private static final int[] T_LENS_R = {104, 23},  T_LENS_L = {112, 23};
    private static final int[] T_BROW = {104, 27},    T_TEMPLE = {64, 27};
    private static final int[] T_SKIRT_F = {96, 30};
    private static final int[] T_SLEEVE = {64, 32},   T_CUFF = {80, 32};
    private static final int[] T_EAR_SHAFT = {116, 35},T_EAR_VANE = {120, 35};
    private static final int[] T_SKIRT_B = {96, 38},  T_BOOT = {80, 38};
    private static final int[] T_COVER_F = {64, 45},  T_COVER_B = {80, 45};
    private static final int[] T_PAGES = {96, 46},    T_SPINE = {110, 46};
    private static final int[] T_QUILL = {120, 46},   T_VANE = {120, 54};

    /**
     * Length of one giggle in ticks; elapsed ticks divided by this gives the 0 to 1 progress that
     * pose receives.
     */
    public static final float GIGGLE_TICKS = 30f;

    // -- named poses -----------------------------

    /** How close a player has to be before he looks at them. */
    private static final double CHEEKY_RANGE = 16.0;
    /** How far the book halves open while writing. */
    private static final float OPEN = 1.3f;
    /** Book orientation while clutched (the giggle). */
    private static final org.joml.Quaternionf CLUTCHED =
            new org.joml.Quaternionf().rotationY((float) Math.PI / 2f);
    /** Forward lean at full run (radians). */
    private static final float RUN_LEAN = 0.25f;
    /**
     * The clutched book turned a quarter turn about Y, then tipped forward by RUN_LEAN, the same
     * angle lean() gives the body at full run.
     */
    private static final org.joml.Quaternionf CLUTCHED_RUNNING =
            new org.joml.Quaternionf().rotationX(RUN_LEAN).mul(CLUTCHED);
    /** Book orientation while writing: pages turned up. */
    private static final org.joml.Quaternionf PAGES_UP =
            new org.joml.Quaternionf().rotationX(-1.3207964f);

    @SuppressWarnings("unused")
    private static final float STAND_PITCH = 0.5f;
    /** Head pitch limits at full run {up, down}. */
    private static final float[] RUN_PITCH = {0.1f, 0.1f};
    @SuppressWarnings("unused")
    private static final float FLEE_PITCH = 0.3f;

    /** Quill rotation during the giggle. */
    private static final float[] QUILL_GIGGLE = {-0.25f, 0.3f, -1f};
    /** Quill rotation while writing. */
    private static final float[] QUILL_WRITE = {-0.25f, 0f, -1.75f};
    /** Quill rotation while fleeing. */
    private static final float[] QUILL_FLEE = {2.6f, 0f, 0f};
    /** Quill rotation at full run. */
    private static final float[] QUILL_RUN = {-1f, 0.6f, -2f};
    /** Quill position during the giggle. */
    private static final float[] QUILL_GIGGLE_AT = {-3.5f, 9f, 1f};

    /**
     * Looked up under body in the constructor; pose sets their pitch after every lean so they
     * track the legs.
     */
    private final ModelPart skirtFront, skirtBack;
    /**
     * halfA and halfB are children of book, so opening them adds to whatever orientation place
     * gives the book.
     */
    private final ModelPart book, halfA, halfB, quill;

    /**
     * Scratch objects reused on every frame so nothing is allocated. place overwrites q, r, v, ex,
     * ey and ez before it reads face, so the face argument must be w or a constant, never q or r.
     */
    private final org.joml.Quaternionf q = new org.joml.Quaternionf(),
            w = new org.joml.Quaternionf(), r = new org.joml.Quaternionf();
    private final org.joml.Vector3f v = new org.joml.Vector3f(),
            ex = new org.joml.Vector3f(), ey = new org.joml.Vector3f(), ez = new org.joml.Vector3f();

    /**
     * Every name looked up here must match a name used in createBodyLayer: skirts under body, book
     * under the left arm, halves under book, quill under the right arm.
     */
    public GramoteyModel(ModelPart root) {
        super(root);
        skirtFront = f_102810_.m_171324_("skirt_front");
        skirtBack = f_102810_.m_171324_("skirt_back");
        book = f_102812_.m_171324_("book");
        halfA = book.m_171324_("half_a");
        halfB = book.m_171324_("half_b");
        quill = f_102811_.m_171324_("quill");
    }

    /**
     * Sets the builder's atlas offset from a {column, row} pair and returns the same builder, so
     * box calls can chain after it.
     */
    private static CubeListBuilder at(CubeListBuilder b, int[] t) {
        return b.m_171514_(t[0], t[1]);
    }

    public static LayerDefinition createBodyLayer() {
        // Starts from HumanoidModel's base mesh; the root parts below reuse its part names.
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0f);
        PartDefinition root = mesh.m_171576_();

        // Base 8 by 8 by 8 head at atlas 0,0; the hat pieces, brow, lenses, bridge and temples
        // below are appended to this same builder.
        CubeListBuilder h = CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4f, -8f, -4f, 8f, 8f, 8f);
        at(h, T_BRIM).m_171481_(-4.5f, -9f, -4.5f, 9f, 2f, 9f);
        at(h, T_BROW).m_171481_(-4f, -7f, -5f, 8f, 1f, 1f);
        // The lenses span x -3.5 to -0.5 and 0.5 to 3.5 with the bridge filling -0.5 to 0.5, all
        // at z -5, one unit in front of the face at z -4.
        at(h, T_LENS_R).m_171481_(-3.5f, -6f, -5f, 3f, 3f, 1f);
        at(h, T_LENS_L).m_171481_(0.5f, -6f, -5f, 3f, 3f, 1f);
        at(h, T_BRIDGE).m_171481_(-0.5f, -5f, -5f, 1f, 1f, 1f);
        // The two temples, x -4.5 to -3.5 and 3.5 to 4.5, mirror each other about the head centre.
        at(h, T_TEMPLE).m_171481_(-4.5f, -5f, -4f, 1f, 1f, 4f);
        at(h, T_TEMPLE).m_171480_().m_171481_(3.5f, -5f, -4f, 1f, 1f, 4f).m_171555_(false);
        PartDefinition head = root.m_171599_("head", h, PartPose.f_171404_);
        head.m_171599_("nose",
                at(CubeListBuilder.m_171558_(), T_NOSE).m_171481_(-1f, -0.5f, -2f, 2f, 2f, 2f)
                        .m_171514_(T_NOSE_TIP[0], T_NOSE_TIP[1]).m_171481_(-0.6f, 0.6f, -2.8f, 1f, 1f, 1f),
                PartPose.m_171423_(0f, -3f, -4f, 0.3f, 0f, 0.18f));
        // The crown sits on top of the brim, shifted and tilted for a skewed hat; the tuft is its
        // child, so it moves with the crown.
        PartDefinition crown = head.m_171599_("crown",
                at(CubeListBuilder.m_171558_(), T_CROWN).m_171481_(-3.5f, -3f, -3.5f, 7f, 3f, 7f),
                PartPose.m_171423_(0.6f, -8.6f, 0.3f, -0.08f, 0f, 0.24f));
        crown.m_171599_("tuft",
                at(CubeListBuilder.m_171558_(), T_TUFT).m_171481_(-1f, -2f, -1f, 2f, 2f, 2f),
                PartPose.m_171423_(1.2f, -2.8f, 0.4f, 0f, 0.3f, 0.3f));
        head.m_171599_("ear_quill",
                at(CubeListBuilder.m_171558_(), T_EAR_SHAFT).m_171481_(-0.5f, -5f, -0.5f, 1f, 5f, 1f)
                        .m_171514_(T_EAR_VANE[0], T_EAR_VANE[1]).m_171481_(0f, -6.5f, -0.5f, 0f, 4f, 3f),
                PartPose.m_171423_(-4.5f, -4.5f, 0.5f, -0.45f, 0f, -0.35f));
        // Same 8 by 8 by 8 box as the head, inflated by 0.5.
        root.m_171599_("hat", CubeListBuilder.m_171558_()
                        .m_171514_(32, 0).m_171488_(-4f, -8f, -4f, 8f, 8f, 8f, new CubeDeformation(0.5f)),
                PartPose.f_171404_);

        CubeListBuilder b = CubeListBuilder.m_171558_().m_171514_(16, 16).m_171481_(-4f, 0f, -2f, 8f, 12f, 4f);
        // The jacket repeats the body box inflated by 0.25; the belt is inflated further, 0.45, so
        // it shows over the jacket at y 7.
        at(b, T_JACKET).m_171488_(-4f, 0f, -2f, 8f, 12f, 4f, new CubeDeformation(0.25f));
        at(b, T_COLLAR).m_171481_(-4.5f, -0.5f, -2.5f, 9f, 2f, 5f);
        at(b, T_BELT).m_171488_(-4f, 7f, -2f, 8f, 1f, 4f, new CubeDeformation(0.45f));
        PartDefinition body = root.m_171599_("body", b, PartPose.f_171404_);
        body.m_171599_("strap",
                at(CubeListBuilder.m_171558_(), T_STRAP).m_171481_(-0.5f, -7f, -0.5f, 1f, 14f, 1f),
                PartPose.m_171423_(0f, 5f, -2.55f, 0f, 0f, -0.6f));
        PartDefinition satchel = body.m_171599_("satchel",
                at(CubeListBuilder.m_171558_(), T_SATCHEL).m_171481_(-3f, -2f, 0f, 6f, 5f, 2f),
                PartPose.m_171423_(0.8f, 6f, 2.3f, 0f, 0f, 0.08f));
        satchel.m_171599_("scroll_a",
                at(CubeListBuilder.m_171558_(), T_BAG_SCROLL).m_171481_(-0.5f, -4f, -0.5f, 1f, 4f, 1f),
                PartPose.m_171423_(-1.4f, -1f, 1f, 0.25f, 0f, -0.3f));
        satchel.m_171599_("scroll_b",
                at(CubeListBuilder.m_171558_(), T_BAG_SCROLL).m_171481_(-0.5f, -4f, -0.5f, 1f, 4f, 1f),
                PartPose.m_171423_(1.2f, -1f, 0.9f, -0.15f, 0f, 0.25f));
        body.m_171599_("ink_pot",
                at(CubeListBuilder.m_171558_(), T_INK).m_171481_(-1f, 0f, -1f, 2f, 2f, 2f),
                PartPose.m_171419_(-2.6f, 8.3f, -2.8f));
        body.m_171599_("belt_scroll",
                at(CubeListBuilder.m_171558_(), T_BELT_SCROLL).m_171481_(-0.5f, 0f, -0.5f, 1f, 4f, 1f),
                PartPose.m_171423_(2.7f, 8.3f, -2.7f, 0f, 0f, 0.15f));
        // Both skirts pivot at y 12, the bottom of the 12-high body, one just in front (z -1.5)
        // and one just behind (z 1.5), so changing their pitch swings them about the hem.
        body.m_171599_("skirt_front",
                at(CubeListBuilder.m_171558_(), T_SKIRT_F).m_171481_(-4.5f, 0f, -1f, 9f, 7f, 1f),
                PartPose.m_171419_(0f, 12f, -1.5f));
        body.m_171599_("skirt_back",
                at(CubeListBuilder.m_171558_(), T_SKIRT_B).m_171481_(-4.5f, 0f, 0f, 9f, 7f, 1f),
                PartPose.m_171419_(0f, 12f, 1.5f));

        PartDefinition rightArm = root.m_171599_("right_arm",
                at(CubeListBuilder.m_171558_().m_171514_(40, 16).m_171481_(-3f, -2f, -2f, 4f, 12f, 4f),
                        T_SLEEVE).m_171488_(-3f, -2f, -2f, 4f, 9f, 4f, new CubeDeformation(0.35f))
                        .m_171514_(T_CUFF[0], T_CUFF[1]).m_171488_(-3f, 5f, -2f, 4f, 2f, 4f, new CubeDeformation(0.7f)),
                PartPose.m_171419_(-5f, 2f, 0f));
        // Pivot x -1 is the centre of the right arm box (x -3 to 1), and y 10.5 is just past its
        // lower end at y 10.
        rightArm.m_171599_("quill",
                at(CubeListBuilder.m_171558_(), T_QUILL).m_171481_(-0.5f, -7f, -0.5f, 1f, 7f, 1f)
                        .m_171514_(T_VANE[0], T_VANE[1]).m_171481_(0f, -8f, -0.5f, 0f, 6f, 3f),
                // Held at the hand, tipped forward.
                PartPose.m_171423_(-1f, 10.5f, -1.2f, 0.9f, 0f, 0f));

        PartDefinition leftArm = root.m_171599_("left_arm",
                at(CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_().m_171481_(-1f, -2f, -2f, 4f, 12f, 4f),
                        T_SLEEVE).m_171488_(-1f, -2f, -2f, 4f, 9f, 4f, new CubeDeformation(0.35f))
                        .m_171514_(T_CUFF[0], T_CUFF[1]).m_171488_(-1f, 5f, -2f, 4f, 2f, 4f, new CubeDeformation(0.7f)),
                PartPose.m_171419_(5f, 2f, 0f));
        // Book hangs off the left arm; its halves open about the spine.
        PartDefinition book = leftArm.m_171599_("book",
                at(CubeListBuilder.m_171558_(), T_SPINE).m_171481_(-2f, -5f, 0f, 4f, 10f, 1f),
                PartPose.m_171419_(1f, 9.5f, -2.5f));
        // The halves sit either side of x 0 (cover -2 to -1 and 1 to 2, pages in between) and
        // reach from z 0 to -7, so a yaw on each swings it about the spine's front face.
        book.m_171599_("half_a",
                at(CubeListBuilder.m_171558_(), T_COVER_F).m_171481_(-2f, -5f, -7f, 1f, 10f, 7f)
                        .m_171514_(T_PAGES[0], T_PAGES[1]).m_171481_(-1f, -4.5f, -6.5f, 1f, 9f, 6f),
                PartPose.f_171404_);
        book.m_171599_("half_b",
                at(CubeListBuilder.m_171558_(), T_COVER_B).m_171480_().m_171481_(1f, -5f, -7f, 1f, 10f, 7f)
                        .m_171514_(T_PAGES[0], T_PAGES[1]).m_171481_(0f, -4.5f, -6.5f, 1f, 9f, 6f),
                PartPose.f_171404_);

        // Boots cover the bottom three units of each leg (y 9 to 12), inflated by 0.3 over the
        // leg.
        root.m_171599_("right_leg",
                at(CubeListBuilder.m_171558_().m_171514_(0, 16).m_171481_(-2f, 0f, -2f, 4f, 12f, 4f), T_BOOT)
                        .m_171488_(-2f, 9f, -2f, 4f, 3f, 4f, new CubeDeformation(0.3f)),
                PartPose.m_171419_(-1.9f, 12f, 0f));
        root.m_171599_("left_leg",
                at(CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_().m_171481_(-2f, 0f, -2f, 4f, 12f, 4f), T_BOOT)
                        .m_171488_(-2f, 9f, -2f, 4f, 3f, 4f, new CubeDeformation(0.3f)),
                PartPose.m_171419_(1.9f, 12f, 0f));
        // 128 by 64, the size TEX_W and TEX_H give for the atlas.
        return LayerDefinition.m_171565_(mesh, 128, 64);
    }

    @Override
    public void m_6973_(GramoteyZombie scribe, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        // The superclass pose runs first; pose later reads its arm pitches for the walking swing
        // and its head pitch for clamping.
        super.m_6973_(scribe, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // The fraction of ageInTicks beyond scribe.f_19797_, used to smooth the giggle timer and
        // body yaw between ticks.
        float partial = ageInTicks - scribe.f_19797_;
        // Ticks since scribe.giggleTick over GIGGLE_TICKS; for example 15 ticks in with partial 0
        // gives 15 / 30 = 0.5.
        float giggle = (scribe.f_19797_ - scribe.giggleTick + partial) / GIGGLE_TICKS;
        // NaN marks "no player in range"; pose checks for it before touching the head yaw.
        float look = Float.NaN;
        Player near = scribe.m_9236_().m_45930_(scribe, CHEEKY_RANGE);
        if (near != null) {
            // Yaw towards the nearest player, relative to the body and clamped.
            float yaw = (float) (Mth.m_14136_(near.m_20189_() - scribe.m_20189_(),
                    near.m_20185_() - scribe.m_20185_()) * (180f / (float) Math.PI)) - 90f;
            float bodyYaw = Mth.m_14189_(partial, scribe.f_20884_, scribe.f_20883_);
            // Result in radians within plus or minus 75 degrees of the body yaw blended for this
            // frame.
            look = Mth.m_14036_(Mth.m_14177_(yaw - bodyYaw), -75f, 75f) * ((float) Math.PI / 180f);
        }
        // Book and quill are shown only while the stacks from m_21205_ and m_21206_ are non-empty
        // by m_41619_.
        book.f_104207_ = !scribe.m_21205_().m_41619_();
        quill.f_104207_ = !scribe.m_21206_().m_41619_();
        // Only progress in [0, 1) counts as a giggle; anything else becomes -1, which every giggle
        // >= 0 test in pose treats as no giggle.
        pose(scribe.act(), limbSwingAmount, ageInTicks, giggle >= 0 && giggle < 1f ? giggle : -1f, look);
    }

    /**
     * Act-driven pose: 2 flees flapping his arms, 1 writes into the open book,
     * anything else walks or runs with the book, blended into the giggle.
     */
    public void pose(byte act, float limbSwingAmount, float ageInTicks, float giggle, float look) {
        final float t = ageInTicks;
        // The superclass arm pitches, taken before any branch overwrites them; only the walk
        // branch uses them.
        final float swingR = f_102811_.f_104203_, swingL = f_102812_.f_104203_;
        // Yaw and roll of body, head and arms are zeroed each frame because each branch sets only
        // some of them, and stale values would otherwise carry over.
        f_102810_.f_104204_ = f_102810_.f_104205_ = f_102808_.f_104205_ = 0f;
        f_102812_.f_104204_ = f_102811_.f_104204_ = 0f;
        f_102812_.f_104205_ = f_102811_.f_104205_ = 0f;
        // The quill is reset before every branch; the walk branch reads the quill's current
        // fields, so it blends from whatever this reset leaves.
        quill.m_233569_();
        float bookOpen = 0f;
        float lean;
        if (act == 2) {
            // p drives both arms in opposite pitch; pR is added to both rolls, so the ±2.2 raised
            // arms wobble together.
            float p = Mth.m_14031_(t * 1.1f), pR = 0.12f * Mth.m_14031_(t * 1.7f);
            f_102811_.f_104203_ = 0.3f * p;
            f_102811_.f_104205_ = 2.2f + pR;
            f_102812_.f_104203_ = -0.3f * p;
            f_102812_.f_104205_ = -2.2f + pR;
            lean = 0.18f;
            bookOpen = 0.45f + 0.25f * Mth.m_14031_(t * 0.8f);
            w.rotationZ(0.3f + 0.15f * p).rotateY(-(float) Math.PI / 2f);
            // Book held from the arm's base position (1, 10, 0), moved (3, -3, 0) in the arm's
            // parent space and set to w, half open by bookOpen.
            place(f_102812_, book, 1f, 10f, 0f, 3f, -3f, 0f, w);
            quill.m_171327_(QUILL_FLEE[0], QUILL_FLEE[1], QUILL_FLEE[2]);
            if (!Float.isNaN(look)) { f_102808_.f_104204_ = look; }
            // Head pitch from the superclass is held within plus or minus FLEE_PITCH.
            f_102808_.f_104203_ = Mth.m_14036_(f_102808_.f_104203_, -FLEE_PITCH, FLEE_PITCH);
        } else if (act == 1) {
            // Writing: book held open in the left hand, quill stroking with the right.
            float flourish = Mth.m_14031_(t * 0.45f);
            f_102812_.f_104203_ = -0.95f; f_102812_.f_104204_ = 0.45f;
            // A slow wobble plus a stroke term driven by f_102608_ lowers and raises the writing
            // arm.
            f_102811_.f_104203_ = -1.05f + 0.06f * Mth.m_14031_(t * 0.9f)
                    - 0.35f * Mth.m_14031_(f_102608_ * (float) Math.PI);
            f_102811_.f_104204_ = -0.3f + 0.2f * flourish;
            f_102808_.f_104203_ = 0.45f + 0.07f * Mth.m_14031_(t * 0.9f); // head down
            f_102808_.f_104204_ = 0.1f * flourish;
            lean = 0.12f; bookOpen = OPEN;
            // Book shifted (-1.6, 0.5, -1) from (1, 10, 0) and turned pages up, with both halves
            // opened to OPEN.
            place(f_102812_, book, 1f, 10f, 0f, -1.6f, 0.5f, -1f, PAGES_UP);
            quill.m_171327_(QUILL_WRITE[0], QUILL_WRITE[1], QUILL_WRITE[2]);
        } else {
            // 0 at walking speed, 1 at full run.
            float runBlend = Mth.m_14036_((limbSwingAmount - 0.15f) / 0.35f, 0f, 1f);
            // Giggle weight ramps in over the first sixth and out over the last sixth: progress
            // 0.05 gives 0.3, progress 0.5 gives 3, held to 1.
            float k = giggle >= 0f ? Math.min(1f, Math.min(giggle, 1f - giggle) * 6f) : 0f;
            // Shake that fades to zero at both ends of the giggle; with no giggle it is 0, so the
            // rolls below are 0.
            float tremor = giggle >= 0f ? Mth.m_14031_(t * 2.6f) * Mth.m_14031_(giggle * (float) Math.PI) : 0f;
            // Arm bob only while running; 0 at walking speed.
            float bob = 0.05f * Mth.m_14031_(t * 0.9f) * runBlend;
            // Swinging arms while walking, book held forward while running, giggle pose over both.
            final float rightPitch = Mth.m_14179_(runBlend, 0.5f * swingR, -1.06f + bob);
            final float leftPitch = Mth.m_14179_(runBlend, 0.5f * swingL - 0.2f, -1.06f + bob);
            // k blends each arm from its walk or run angle to the fixed giggle pose; at k = 0 the
            // giggle values have no effect.
            this.f_102811_.f_104203_ = Mth.m_14179_(k, rightPitch, -2.14f);
            this.f_102811_.f_104204_ = Mth.m_14179_(k, -0.29f * runBlend, -0.69f);
            this.f_102811_.f_104205_ = 0.06f * tremor;
            f_102812_.f_104203_ = Mth.m_14179_(k, leftPitch, -0.7f);
            f_102812_.f_104204_ = Mth.m_14179_(k, 0.29f * runBlend, 0.6f);
            f_102812_.f_104205_ = -0.06f * tremor;
            f_102810_.f_104205_ = 0.05f * tremor;
            // No lean during a full giggle; at full run without a giggle it is RUN_LEAN, 0.25.
            lean = (1f - k) * RUN_LEAN * runBlend;
            // Book orientation: follows the arm, blended to the run and giggle clutches.
            w.rotationZYX(f_102812_.f_104205_, f_102812_.f_104204_, f_102812_.f_104203_)
                    .slerp(CLUTCHED_RUNNING, runBlend).slerp(CLUTCHED, k);
            // Base (1, 9.5, -2.5) is the book's layer pivot. Offsets are zero when walking, (0.5,
            // 3, 5.2) at full run and (0.5, -1, 1) during a full giggle.
            place(f_102812_, book, 1f, 9.5f, -2.5f, Mth.m_14179_(k, 0.5f * runBlend, 0.5f),
                    Mth.m_14179_(k, 3f * runBlend, -1f), Mth.m_14179_(k, 5.2f * runBlend, 1f), w);
            // Run angles are scaled in by runBlend, and the giggle position and angles then
            // override them by k, so a full giggle ignores the running quill.
            quill.m_171327_(Mth.m_14179_(runBlend, quill.f_104203_, QUILL_RUN[0]),
                    QUILL_RUN[1] * runBlend, QUILL_RUN[2] * runBlend);
            quill.m_104227_(Mth.m_14179_(k, quill.f_104200_, QUILL_GIGGLE_AT[0]),
                    Mth.m_14179_(k, quill.f_104201_, QUILL_GIGGLE_AT[1]),
                    Mth.m_14179_(k, quill.f_104202_, QUILL_GIGGLE_AT[2]));
            quill.m_171327_(Mth.m_14179_(k, quill.f_104203_, QUILL_GIGGLE[0]),
                    Mth.m_14179_(k, quill.f_104204_, QUILL_GIGGLE[1]), Mth.m_14179_(k, quill.f_104205_, QUILL_GIGGLE[2]));
            // Head turns toward the player only as he speeds up: at walking pace the superclass
            // yaw is kept.
            if (!Float.isNaN(look)) {
                f_102808_.f_104204_ = Mth.m_14179_(runBlend, f_102808_.f_104204_, look);
                f_102808_.f_104205_ = 0.12f * runBlend;
            }
            // Head pitch range narrows as he speeds up.
            float headBrace = Math.min(1f, 4f * runBlend);
            f_102808_.f_104203_ = Mth.m_14036_(f_102808_.f_104203_,
                    Mth.m_14179_(headBrace, -STAND_PITCH, -RUN_PITCH[1]), Mth.m_14179_(headBrace, STAND_PITCH, RUN_PITCH[0]));
            // Face turned forward during the giggle.
            float face = Math.min(1f, 4f * k);
            f_102808_.f_104203_ = Mth.m_14179_(face, f_102808_.f_104203_, -0.15f);
            f_102808_.f_104204_ = Mth.m_14179_(face, f_102808_.f_104204_, 0f);
            // Roll from the run tilt fades out as k grows, and the head shakes with the giggle.
            f_102808_.f_104205_ = (1f - k) * f_102808_.f_104205_ + 0.08f * tremor;
        }

        // Halves turn by equal and opposite yaw about the spine; 0 leaves the book shut.
        halfA.f_104204_ = bookOpen; halfB.f_104204_ = -bookOpen;
        // Runs after the branches because it sets the body pitch that the skirt lines below
        // subtract.
        lean(lean);
        // Skirts follow the legs so they don't clip through them.
        skirtFront.f_104203_ = Math.min(0f, Math.min(f_102813_.f_104203_, f_102814_.f_104203_)) - f_102810_.f_104203_;
        skirtBack.f_104203_ = Math.max(0f, Math.max(f_102813_.f_104203_, f_102814_.f_104203_)) - f_102810_.f_104203_;
        // Done last, after every change to f_102808_ above, so m_104315_ sees its final values.
        f_102809_.m_104315_(f_102808_);
    }

    /**
     * Places a child of the arm at an offset given in the arm's parent space and
     * gives it the orientation {@code face}, undoing the arm's own rotation.
     */
    private void place(ModelPart arm, ModelPart part, float lx, float ly, float lz,
                       float dx, float dy, float dz, org.joml.Quaternionf face) {
        // q is the inverse of the arm's Z, Y, X rotation; it maps a direction in the arm's parent
        // space into the arm's own space.
        q.rotationZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_).conjugate();
        q.transform(v.set(dx, dy, dz));
        // The offset is given in parent space but applied in arm space, so the part lands at the
        // same place whatever the arm's angle.
        part.m_104227_(lx + v.x, ly + v.y, lz + v.z);
        // Orientation relative to the arm such that the arm's rotation followed by r gives face
        // overall.
        r.set(q).mul(face);
        // Rotated unit axes; their components are the rotation matrix entries the angles are read
        // from.
        r.transform(ex.set(1f, 0f, 0f));
        r.transform(ey.set(0f, 1f, 0f));
        r.transform(ez.set(0f, 0f, 1f));
        // Bounded to [-1, 1] so rounding cannot push asin outside its range.
        float sinY = Mth.m_14036_(-ex.z, -1f, 1f);
        float yRot = (float) Math.asin(sinY);
        // Gimbal lock: near +-90 degrees yaw, roll is folded into pitch.
        if (Math.abs(sinY) < 0.9999f) {
            // Pitch and roll read from the rotated axes in the same Z, Y, X order the arm uses.
            part.m_171327_((float) Mth.m_14136_(ey.z, ez.z), yRot, (float) Mth.m_14136_(ex.y, ex.x));
        } else {
            // When the yaw is close to ±90 degrees the two remaining angles cannot be separated,
            // so roll is set to 0 and all of the rest goes into pitch.
            part.m_171327_((float) Mth.m_14136_(-ez.y, ey.y), yRot, 0f);
        }
    }

    /**
     * The hunch: tilts the body forward about the hip line and moves the head
     * and arms along with it.
     */
    private void lean(float lean) {
        // s and c, taken from the lean angle, move every pivot below.
        float s = Mth.m_14031_(lean), c = Mth.m_14089_(lean);
        f_102810_.f_104203_ = lean;
        // The body pivot shifts by 12 times these factors, the body's height, which the body's
        // hinge comment puts at the hip line.
        f_102810_.f_104201_ = 12f * (1f - c);
        f_102810_.f_104202_ = -12f * s;
        // Head pivot travels two thirds as far as the body pivot.
        f_102808_.f_104201_ = f_102810_.f_104201_ / 1.5f;
        f_102808_.f_104202_ = f_102810_.f_104202_ / 1.5f;
        // Arm pivots use the same factors scaled by 10 instead of 12, and 12 - 10c in y, so they
        // follow the shoulders along with the body.
        f_102811_.f_104201_ = f_102812_.f_104201_ = 12f - 10f * c;
        f_102811_.f_104202_ = f_102812_.f_104202_ = -10f * s;
    }
}
