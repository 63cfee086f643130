package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.entity.BloaterZombie;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The Bloater's cube-based geometry. A round, bloated torso with a big belly and short limbs; the belly
 * squashes and stretches as the whole blob jiggles with every step.
 *
 * <p>Hierarchy (model units are pixels, 1/16 block): root &gt; {@code body} &gt; {@code belly} / {@code head}
 * / {@code right_arm} / {@code left_arm}, plus the two legs attached to the root. Arrows are stuck into the belly,
 * the torso, the head and the arms.
 */
public class BloaterModel extends HierarchicalModel<BloaterZombie> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "bloater"), "main");

    private static final float ARM_REST = -1.3962635f;
    private static final float ARM_AGGRESSIVE = -2.0943952f;
    private static final float ARM_RAISED = -2.9f;
    private static final float ARM_SLAM = -1.2f;
    private static final float WALK_RATE = 0.8f * 1.0f;
    private static final float WALK_AMOUNT_SCALE = 3.0f;
    private static final float ARROW_DEPTH = 1f;

    /**
     * Arrow-stick zones, as boxes in pixels. Columns: lo corner (x, y, z), hi corner (x, y, z), surface normal
     * (x, y, z), then the zone's weight. One zone is picked by weight and the arrow goes in at a uniform spot
     * inside it. Along a set normal axis the arrow sinks in by ARROW_DEPTH and points straight out; along
     * the other axes it leans at random so no two stand the same way.
     */
    private static final float[][] BELLY_SPOTS = {
            {-5, -3, -9.0f, 5, 4, -9.0f, 0, 0, -1, 3},      // front lump
            {-8, -5, -8, 8, 6, -8, 0, 0, -1, 3},            // front, belly centre
            {-10, -6, -7, 10, 7, -7, 0, 0, -1, 1.5f},       // front, main belly face
            {-11, -3, -5, -11, 4, 5, -1, 0, 0, 1},          // side bulge, right
            {11, -3, -5, 11, 4, 5, 1, 0, 0, 1},             // side bulge, left
            {-10, -6, -7, -10, 7, 3, -1, 0, 0, 0.75f},      // side of main belly, right
            {10, -6, -7, 10, 7, 3, 1, 0, 0, 0.75f},         // side of main belly, left
    };
    private static final float[][] BODY_SPOTS = {
            {-8, -19, 5, 8, 2, 5, 0, 0, 1, 3},              // back of the torso
            {-7, -6, 7, 7, -2, 7, 0, 0, 1, 1},              // back hump
            {-8, -19, -6, -8, -12, 5, -1, 0, 0, 1},         // torso side, right
            {8, -19, -6, 8, -12, 5, 1, 0, 0, 1},            // torso side, left
            {-8, -19, -7, -5, -14, -7, 0, 0, -1, 0.5f},     // front shoulder, right
            {5, -19, -7, 8, -14, -7, 0, 0, -1, 0.5f},       // front shoulder, left
            {-8, -19, -7, 8, -19, 5, 0, -1, 0, 1},          // top of the torso, flat zone sinking straight down
    };
    private static final float[][] HEAD_SPOTS = {
            {-4, -8, -4, 4, -3, -4, 0, 0, -1, 1},           // front face (upper)
            {-5, -3, -5, 5, 1, -5, 0, 0, -1, 0.6f},         // chin
            {-4, -8, -4, -4, -3, 4, -1, 0, 0, 0.5f},        // side, right
            {4, -8, -4, 4, -3, 4, 1, 0, 0, 0.5f},           // side, left
            {-4, -8, -4, 4, -8, 4, 0, -1, 0, 0.8f},         // top of the skull, flat zone sinking straight down
            {-4, -8, 4, 4, -2, 4, 0, 0, 1, 0.6f},           // back of head
    };
    private static final float[][] ARM_SPOTS = {
            {-2.5f, 0, -2.5f, -2.5f, 9, 2.5f, -1, 0, 0, 1}, // outer side
            {-2.5f, 0, -2.5f, 2.5f, 9, -2.5f, 0, 0, -1, 1}, // front
            {-2.5f, 0, 2.5f, 2.5f, 9, 2.5f, 0, 0, 1, 1},    // back
    };

    private final ModelPart root;
    private final ModelPart body, belly, head, rightArm, leftArm, rightLeg, leftLeg;

    public BloaterModel(ModelPart root) {
        this.root = root;
        this.body = root.m_171324_("body");
        this.belly = this.body.m_171324_("belly");
        this.head = this.body.m_171324_("head");
        this.rightArm = this.body.m_171324_("right_arm");
        this.leftArm = this.body.m_171324_("left_arm");
        this.rightLeg = root.m_171324_("right_leg");
        this.leftLeg = root.m_171324_("left_leg");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition root = meshdefinition.m_171576_();

        PartDefinition body = root.m_171599_("body",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-8.0f, -19.0f, -7.0f, 16.0f, 21.0f, 12.0f)
                        .m_171514_(0, 86)
                        .m_171481_(-7.0f, -6.0f, 4.0f, 14.0f, 4.0f, 3.0f),
                PartPose.m_171419_(0.0f, 15.0f, 1.0f));

        body.m_171599_("belly",
                CubeListBuilder.m_171558_()
                        .m_171514_(56, 0)
                        .m_171481_(-10.0f, -6.0f, -7.0f, 20.0f, 13.0f, 14.0f)
                        .m_171514_(56, 27)
                        .m_171481_(-11.0f, -3.0f, -5.0f, 22.0f, 7.0f, 10.0f)
                        .m_171514_(58, 44)
                        .m_171481_(-8.0f, -5.0f, -8.0f, 16.0f, 11.0f, 3.0f)
                        .m_171514_(96, 44)
                        .m_171481_(-5.0f, -3.0f, -9.0f, 10.0f, 7.0f, 2.0f)
                        .m_171514_(0, 64)
                        .m_171481_(-7.0f, -8.0f, -6.0f, 14.0f, 3.0f, 8.0f)
                        .m_171514_(0, 75)
                        .m_171481_(-7.0f, 7.0f, -6.0f, 14.0f, 2.0f, 7.0f),
                PartPose.m_171419_(0.0f, -6.0f, -3.0f));

        body.m_171599_("head",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 33)
                        .m_171481_(-4.0f, -8.0f, -4.0f, 8.0f, 8.0f, 8.0f)
                        .m_171514_(0, 50)
                        .m_171481_(-5.0f, -3.0f, -5.0f, 10.0f, 4.0f, 7.0f),
                PartPose.m_171419_(0.0f, -17.0f, -4.0f));

        body.m_171599_("right_arm",
                CubeListBuilder.m_171558_()
                        .m_171514_(32, 33)
                        .m_171481_(-2.5f, -2.5f, -2.5f, 5.0f, 13.0f, 5.0f),
                PartPose.m_171419_(-10.0f, -17.0f, 0.0f));

        body.m_171599_("left_arm",
                CubeListBuilder.m_171558_()
                        .m_171514_(32, 33)
                        .m_171480_()
                        .m_171481_(-2.5f, -2.5f, -2.5f, 5.0f, 13.0f, 5.0f),
                PartPose.m_171419_(10.0f, -17.0f, 0.0f));

        root.m_171599_("right_leg",
                CubeListBuilder.m_171558_()
                        .m_171514_(34, 51)
                        .m_171481_(-3.0f, 0.0f, -3.0f, 6.0f, 7.0f, 6.0f)
                        .m_171514_(58, 58)
                        .m_171481_(-3.5f, 6.0f, -5.0f, 7.0f, 3.0f, 9.0f),
                PartPose.m_171419_(-4.5f, 15.0f, 0.0f));

        root.m_171599_("left_leg",
                CubeListBuilder.m_171558_()
                        .m_171514_(34, 51)
                        .m_171480_()
                        .m_171481_(-3.0f, 0.0f, -3.0f, 6.0f, 7.0f, 6.0f)
                        .m_171514_(58, 58)
                        .m_171480_()
                        .m_171481_(-3.5f, 6.0f, -5.0f, 7.0f, 3.0f, 9.0f),
                PartPose.m_171419_(4.5f, 15.0f, 0.0f));

        return LayerDefinition.m_171565_(meshdefinition, 128, 128);
    }

    @Override
    public ModelPart m_142109_() {
        return this.root;
    }

    public ModelPart body() {
        return this.body;
    }

    public ModelPart belly() {
        return this.belly;
    }

    /**
     * Picks which part one arrow attaches to, weighted toward the belly: belly 60%, torso 20%, head 8%,
     * arms 12%. With an equally seeded random the same parts come out every time.
     */
    public ModelPart randomArrowPart(RandomSource random) {
        // The first draw from random picks the part; randomArrowSpot then takes further draws from
        // the same source, so the call order per arrow fixes every arrow after it.
        float part = random.m_188501_();
        if (part < 0.60f) return this.belly;
        if (part < 0.80f) return this.body;
        if (part < 0.88f) return this.head;
        // This uses one more draw only on the arm branch, so changing the split points shifts the
        // sequence for all arrows that follow.
        return random.m_188499_() ? this.rightArm : this.leftArm;
    }

    /**
     * One arrow's state, packed into a float[6]: where the arrow sits (local model units relative to the
     * part's pivot, so divide by 16 under {@link #translateToPart}) followed by its direction in the part's frame.
     */
    public float[] randomArrowSpot(ModelPart part, RandomSource random) {
        // Parts are matched by reference to this model's own fields, so a part from another model
        // instance falls through to the default.
        float[][] spots = part == this.belly ? BELLY_SPOTS
                : part == this.body ? BODY_SPOTS
                : part == this.head ? HEAD_SPOTS
                : (part == this.rightArm || part == this.leftArm) ? ARM_SPOTS : null;
        // A part with no zone table, such as a leg or the root, gets the pivot itself with a +z
        // direction, so a caller never receives null.
        if (spots == null) {
            return new float[]{0, 0, 0, 0, 0, 1};
        }

        // Each zone's weight sits in column 9; the draw is a running subtraction over the summed
        // weights, so weights need not add up to 1 and a zone of weight 0 is never picked.
        float total = 0;
        for (float[] s : spots) total += s[9];
        float pick = random.m_188501_() * total;
        // Starting from the last zone covers float rounding when pick lands exactly on the total
        // and never drops below zero in the loop.
        float[] spot = spots[spots.length - 1];
        for (float[] s : spots) {
            pick -= s[9];
            if (pick < 0) {
                spot = s;
                break;
            }
        }

        float[] out = new float[6];
        for (int i = 0; i < 3; i++) {
            float axis = spot[6 + i];
            // The position goes from lo to hi on each axis and is then pushed against the normal
            // by ARROW_DEPTH. Example: the front lump has z -9 with normal z -1, so the arrow sits
            // at z -8, one pixel inside the surface.
            out[i] = Mth.m_14179_(random.m_188501_(), spot[i], spot[3 + i]) - axis * ARROW_DEPTH;
            // On the normal axis the direction is minus the normal, so the arrow's own direction
            // points into the part. On the other axes it gets a lean in the range -0.45 to 0.45.
            out[3 + i] = axis != 0 ? -axis : (random.m_188501_() - 0.5f) * 0.9f;
        }
        if (part == this.leftArm) {
            // The spots are laid out for the right arm; mirror position and direction in x for the left arm.
            out[0] = -out[0];
            out[3] = -out[3];
        }
        return out;
    }

    /** Points the pose stack into the local frame of {@code part}, whatever part the arrow landed on. */
    public void translateToPart(ModelPart part, PoseStack poseStack) {
        // The root transform is always applied first, so each result is in root space however deep
        // the part is.
        this.root.m_104299_(poseStack);
        if (part == this.root) return;

        // The legs hang directly under the root, sibling to the body, so the body transform must not apply.
        // Every other part is the body or nested one deep via root > body > part.
        if (part == this.rightLeg || part == this.leftLeg) {
            part.m_104299_(poseStack);
        } else {
            this.body.m_104299_(poseStack);
            if (part != this.body) {
                part.m_104299_(poseStack);
            }
        }
    }

    @Override
    public void m_6973_(BloaterZombie bloater, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Every part is reset to its default pose each frame. That is why the later += on body and
        // belly offsets add to the rest pose instead of piling up frame after frame.
        this.m_142109_().m_171331_().forEach(ModelPart::m_233569_);
        // The belly scale is reset separately and then set again at the end of this method.
        this.belly.f_233553_ = 1.0f;
        this.belly.f_233554_ = 1.0f;
        this.belly.f_233555_ = 1.0f;

        // --- Locomotion: sway the body and swing the legs ---
        float cyc = limbSwing * WALK_RATE;
        // limbSwingAmount is scaled by 3 and clamped, so walking reaches the full swing at 0.33
        // and no faster walk makes it wider.
        float amt = Mth.m_14036_(limbSwingAmount * WALK_AMOUNT_SCALE, 0.0f, 1.0f);
        float cosAmt = Mth.m_14089_(cyc) * amt;
        float sinAmt = Mth.m_14031_(cyc) * amt;
        this.rightLeg.f_104203_ = cosAmt * 0.6f;
        this.leftLeg.f_104203_ = -cosAmt * 0.6f;
        this.body.f_104205_ = sinAmt * 0.16f;
        this.body.f_104204_ = cosAmt * 0.08f;
        // The absolute value makes the body dip twice per stride, once on each foot, instead of
        // rocking up and down once.
        this.body.f_104201_ += Mth.m_14154_(cosAmt) * 0.8f;
        this.head.f_104204_ = netHeadYaw * ((float) Math.PI / 180f);
        this.head.f_104203_ = headPitch * ((float) Math.PI / 180f);
        // The head turns against 60% of the body's roll, which keeps it steadier than the torso.
        this.head.f_104205_ = -this.body.f_104205_ * 0.6f;

        // --- Attack: wind-up, slam, impact, recovery ---
        float idle = bloater.m_5912_() ? ARM_AGGRESSIVE : ARM_REST;
        float armX = idle;
        float armOut = 0;
        float lean = 0;
        float shockwave = 0;

        // Attack progress, running from 0 to 1 over one swing.
        float attack = this.f_102608_;
        if (attack > 0) {
            if (attack < 0.25f) {
                // Wind-up: both arms swing up to ARM_RAISED while the body leans back.
                float p = attack / 0.25f;
                // Ease-out: fast start, slow into the raised pose.
                p = 1 - (1 - p) * (1 - p);
                armX = Mth.m_14179_(p, idle, ARM_RAISED);
                armOut = 0.15f * p;
                lean = -0.12f * p;
            } else if (attack < 0.45f) {
                // The slam down: arms come down to ARM_SLAM while the body leans forward
                float p = (attack - 0.25f) / 0.2f;
                // Ease-in: the slam speeds up into impact.
                p = p * p;
                armX = Mth.m_14179_(p, ARM_RAISED, ARM_SLAM);
                armOut = Mth.m_14179_(p, 0.15f, 0.25f);
                lean = Mth.m_14179_(p, -0.12f, 0.3f);
            } else if (attack < 0.60f) {
                // Impact: hold the slam pose while the belly shockwave fades
                float ease = (attack - 0.45f) / 0.15f;
                armX = ARM_SLAM;
                armOut = 0.25f;
                lean = 0.3f;
                // Example: at attack 0.45 the shockwave is 1, and at 0.525 it is 0.5; it reaches 0
                // as the recovery starts.
                shockwave = 1 - ease;
            } else {
                // Recovery: ease back to the idle pose
                float p = (attack - 0.60f) / 0.40f;
                // Smoothstep goes from 0 to 1 with zero slope at both ends.
                p = p * p * (3 - 2 * p);
                armX = Mth.m_14179_(p, ARM_SLAM, idle);
                armOut = 0.25f * (1 - p);
                lean = 0.3f * (1 - p);
            }
        }

        this.body.f_104203_ += lean;

        // --- Idle hand sway: continuous, layered on top ---
        float swayOut = 0.05f + 0.05f * Mth.m_14089_(ageInTicks * 0.09f);
        float swayX = Mth.m_14031_(ageInTicks * 0.067f) * 0.05f;
        // Both hands share the sway, composed with locomotion on top, mirrored so they hang together
        this.rightArm.f_104203_ = armX - cosAmt * 0.2f + swayX;
        this.leftArm.f_104203_ = armX + cosAmt * 0.2f - swayX;
        this.rightArm.f_104204_ = 0.1f;
        this.leftArm.f_104204_ = -0.1f;
        this.rightArm.f_104205_ = armOut + swayOut;
        this.leftArm.f_104205_ = -armOut - swayOut;

        // --- Belly jiggle: blob physics ---
        float wave = 0.5f + 0.5f * Mth.m_14031_(ageInTicks * 0.1f);
        // This runs at twice the stride frequency with a phase lag, so the belly bounces once per
        // footfall, a little behind the step.
        float jiggle = Mth.m_14031_(cyc * 2f - 0.7f) * amt;
        this.belly.f_233553_ = 1.0f + 0.03f * wave + 0.03f * shockwave; // breathes + balloons on impact
        this.belly.f_233555_ = 1.0f + 0.03f * wave + 0.03f * shockwave; // same in depth
        // On impact the width and depth swell by 3% while the height shrinks by 4%, so the belly
        // squashes flat.
        this.belly.f_233554_ = 1.0f + 0.015f * wave - 0.025f * jiggle - 0.04f * shockwave; // shudders on each step
        this.belly.f_104201_ += jiggle * 0.8f; // bounces with each step
        this.belly.f_104205_ = -this.body.f_104205_ * 0.5f; // smears sideways into the lean
    }
}
