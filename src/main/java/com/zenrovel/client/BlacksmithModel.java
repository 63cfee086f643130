/*
 * Builds the textured mesh for the blacksmith zombie and animates it each frame. createBodyLayer
 * creates the part tree against a 128x64 texture. The constructor then looks up the skirt, cape
 * and handle children by name, so those names must match the ones created there. m_6973_ runs the
 * inherited humanoid animation first and then pose. pose overwrites the arm and handle angles,
 * adds a strike through blow while one is playing, and finally tilts the torso chain through lean.
 * pose reads the rotations the parent just wrote, so it must run after super.
 */
package com.zenrovel.client;

import com.zenrovel.entity.BlacksmithZombie;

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

/** Textured blacksmith zombie model — zombie silhouette + apron, cap, iron patches, tongs. */
public class BlacksmithModel extends HumanoidModel<BlacksmithZombie> {

    /**
     * Key under which this model's layer definition is looked up; BlacksmithRenderer bakes its
     * model from it.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new net.minecraft.resources.ResourceLocation("zenrovel", "blacksmith"), "main");

    /**
     * Texture size handed to LayerDefinition; every UV offset below must fit inside it. For
     * example, the 1x1x11 handle at 96,30 spans 2*(11+1)=24 pixels wide and 11+1=12 high, ending
     * at 120,42.
     */
    public static final int TEX_W = 128;
    public static final int TEX_H = 64;

    private final ModelPart skirt;
    private final ModelPart cape;
    private final ModelPart handle;

    public BlacksmithModel(ModelPart root) {
        super(root);
        // These names must match the children created in createBodyLayer: skirt and cape hang from
        // f_102810_, and handle hangs from f_102811_.
        this.skirt = this.f_102810_.m_171324_("skirt");
        this.cape = this.f_102810_.m_171324_("cape");
        this.handle = this.f_102811_.m_171324_("handle");
    }

    // Single-handed hammer swing
    private static final float ARM_REST = -0.25F;
    private static final float HANDLE_REST = 0.85F;
    /**
     * X rotations in radians for the strike: ARM_UP is the raised peak and ARM_STRIKE is where the
     * downswing stops.
     */
    public static final float ARM_UP = -2.7F;
    public static final float ARM_STRIKE = -0.8F;
    private static final float HANDLE_UP = 0.30F;
    private static final float HANDLE_STRIKE = 0.45F;
    /**
     * Phase boundaries on the attack fraction: 0 to 0.40 raises, 0.40 to 0.55 strikes and 0.55 to
     * 1 recovers, so the downswing takes only 15% of the animation.
     */
    private static final float UP_END = 0.40F;
    private static final float STRIKE_END = 0.55F;
    private static final float LEAN = 0.06F;
    private static final float WALK_LEAN = 0.06F;
    /**
     * Extra torso lean at the moment of contact, added on top of LEAN and WALK_LEAN.
     */
    private static final float STRIKE_LEAN = 0.25F;
    private static final float ARM_COCKED = -2.3F;   // hammer up & back while aggressive
    private static final float HANDLE_COCKED = 0.35F;

    /**
     * Fixed pose for f_102812_ during a strike, set by blow.
     */
    private static final float HOLD = -0.85F;        // object carried at side
    private static final float HOLD_IN = 0.30F;

    public static LayerDefinition createBodyLayer() {
        // Starts from the stock humanoid mesh with no inflation and no y offset; each standard
        // part is then re-added under the same name with extra cubes.
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
        PartDefinition root = mesh.m_171576_();

        root.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F)
                .m_171514_(64, 0).m_171481_(-4.0F, -5.0F, -5.0F, 8.0F, 1.0F, 1.0F)
                .m_171514_(84, 0).m_171481_(-1.0F, -3.0F, -5.0F, 2.0F, 2.0F, 1.0F), PartPose.f_171404_);

        // Inflated by 0.6 so it encloses the 8x8x8 head cube at the same origin.
        root.m_171599_("hat", CubeListBuilder.m_171558_()
                .m_171514_(32, 0).m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F,
                        new CubeDeformation(0.6F)), PartPose.f_171404_);

        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(16, 16).m_171481_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F)
                .m_171514_(92, 0).m_171481_(-3.0F, 1.0F, -3.0F, 6.0F, 6.0F, 1.0F) // leather chest pad
                .m_171514_(64, 4).m_171488_(-4.0F, 10.0F, -2.0F, 8.0F, 1.0F, 4.0F, new CubeDeformation(0.3F)),
                PartPose.f_171404_);

        // Pivot at y 12 and z -2 puts the apron's hinge at the front bottom edge of the 12-high
        // torso.
        body.m_171599_("skirt", CubeListBuilder.m_171558_()
                .m_171514_(64, 10).m_171481_(-4.0F, 0.0F, -1.0F, 8.0F, 8.0F, 1.0F),
                PartPose.m_171419_(0.0F, 12.0F, -2.0F));

        body.m_171599_("cape", CubeListBuilder.m_171558_()
                .m_171514_(84, 10).m_171481_(-4.5F, 0.0F, 0.0F, 9.0F, 9.0F, 1.0F),
                PartPose.m_171419_(0.0F, -0.5F, 2.1F));

        // strapped smithing object
        body.m_171599_("tongs", CubeListBuilder.m_171558_() // smithing tongs hanging
                .m_171514_(84, 36).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 6.0F, 1.0F),
                PartPose.m_171423_(3.4F, 10.6F, -2.0F, 0.0F, 0.0F, -0.12F));

        PartDefinition rightArm = root.m_171599_("right_arm", CubeListBuilder.m_171558_()
                .m_171514_(40, 16).m_171481_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                .m_171514_(104, 10).m_171481_(-3.5F, -2.5F, -2.5F, 5.0F, 3.0F, 5.0F) // leather shoulder pad
                .m_171514_(64, 20).m_171488_(-3.0F, 3.0F, -2.0F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.4F)),
                PartPose.m_171419_(-5.0F, 2.0F, 0.0F));

        // The base box shares the right arm's UVs in mirrored form; mirroring is switched back off
        // before the pads, so they use their own UVs as drawn.
        root.m_171599_("left_arm", CubeListBuilder.m_171558_()
                .m_171480_()
                .m_171514_(40, 16).m_171481_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                .m_171555_(false)
                .m_171514_(80, 20).m_171488_(-1.0F, 3.0F, -2.0F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.4F))
                .m_171514_(96, 20).m_171488_(-1.0F, 6.0F, -2.0F, 4.0F, 4.0F, 4.0F, new CubeDeformation(0.3F)),
                PartPose.m_171419_(5.0F, 2.0F, 0.0F));

        root.m_171599_("right_leg", CubeListBuilder.m_171558_()
                .m_171514_(0, 16).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                .m_171514_(64, 28).m_171488_(-2.0F, 9.0F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.3F)),
                PartPose.m_171419_(-1.9F, 12.0F, 0.0F));

        root.m_171599_("left_leg", CubeListBuilder.m_171558_()
                .m_171480_()
                .m_171514_(0, 16).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                .m_171555_(false)
                .m_171514_(80, 28).m_171488_(-2.0F, 9.0F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.3F)),
                PartPose.m_171419_(1.9F, 12.0F, 0.0F));

        // attaches under right_arm so the swing rotation carries the object
        PartDefinition handle = rightArm.m_171599_("handle", CubeListBuilder.m_171558_() // smithing object
                .m_171514_(96, 30).m_171481_(-0.5F, -0.5F, -9.0F, 1.0F, 1.0F, 11.0F), // 11-long handle
                PartPose.m_171419_(-1.0F, 9.0F, 0.0F));

        // Hammer head perpendicular at the handle tip
        handle.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(64, 36).m_171481_(-1.5F, -1.0F, -1.5F, 3.0F, 4.0F, 3.0F)
                .m_171514_(76, 36).m_171481_(-1.0F, -3.0F, -1.0F, 2.0F, 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, 0.0F, -9.0F));

        // Registers the mesh with the 128x64 texture size above.
        return LayerDefinition.m_171565_(mesh, TEX_W, TEX_H);
    }

    @Override
    public void m_6973_(BlacksmithZombie e, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Runs first so that pose can read and rescale the walk swing it writes.
        super.m_6973_(e, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        pose(limbSwingAmount, ageInTicks, e.m_5912_());
    }

    /**
     * Procedural pose. {@code walk} 0..1 ; {@code time} = ageInTicks.
     */
    public void pose(float walk, float time, boolean aggressive) {
        // ── Substrate: relaxed zombie stance ──
        float lean = LEAN + WALK_LEAN * Mth.m_14036_(walk, 0F, 1F);
        // Keeps half of the parent's swing and centres it on ARM_REST; for example, a swing of
        // -0.4 becomes -0.25 + (-0.2) = -0.45.
        this.f_102811_.f_104203_ = ARM_REST + 0.5F * this.f_102811_.f_104203_; // dampen the walk swing
        this.f_102811_.f_104205_ = 0F;
        this.handle.f_104203_ = HANDLE_REST;
        // Keeps 60% of the parent's swing, offset by -0.1; for example, -0.5 becomes -0.4.
        this.f_102812_.f_104203_ = -0.1F + 0.6F * this.f_102812_.f_104203_; // guard arm loosely up
        this.f_102812_.f_104205_ = 0F;

        if (aggressive) { // hammer cocked, left arm held out
            // Small bob of 0.08 rad around ARM_COCKED, repeating every 2π/0.2 ≈ 31 ticks.
            this.f_102811_.f_104203_ = ARM_COCKED + 0.08F * Mth.m_14031_(time * 0.2F);
            this.f_102811_.f_104205_ = -0.15F;
            this.handle.f_104203_ = HANDLE_COCKED;
            this.f_102812_.f_104203_ = -0.85F;
            this.f_102812_.f_104204_ = 0.30F;
        }

        // The strike plays only while f_102608_ is above zero. blow takes the arm angles set above
        // as its rest pose, so a strike from the aggressive stance returns to the cocked position.
        if (this.f_102608_ > 0.0F) { // one-hand object strike
            lean += blow(this.f_102608_);
        }

        // Applied after blow so that the strike lean is included in the torso tilt.
        lean(lean);
        // the apron follows the forward-swinging leg
        this.skirt.f_104203_ = Math.min(0.0F, Math.min(this.f_102813_.f_104203_, this.f_102814_.f_104203_))
                - this.f_102810_.f_104203_;
        // Cape angle runs from 0.05 rad when standing to 0.45 rad at full walk.
        this.cape.f_104203_ = 0.05F + 0.40F * Mth.m_14036_(walk, 0F, 1F);
        // Copies f_102808_'s pose after lean has moved it, so f_102809_ stays with it.
        this.f_102809_.m_104315_(this.f_102808_);
    }

    /** Object strike; returns the torso lean for this frame. */
    private float blow(float t) {
        // Captured before being overwritten, so the raise starts from, and the recovery returns
        // to, whatever pose pose() set.
        float armRest = this.f_102811_.f_104203_; // walking swing at contact
        float handleRest = this.handle.f_104203_;
        float lean = 0F;
        float arm;
        float obj;
        if (t < UP_END) { // cocked -> raised
            // For example, t=0.2 gives u=smooth(0.5)=0.5, so the arm is halfway between rest and
            // ARM_UP.
            float u = smooth(t / UP_END);
            arm = Mth.m_14179_(u, armRest, ARM_UP);
            obj = Mth.m_14179_(u, handleRest, HANDLE_UP);
        } else if (t < STRIKE_END) { // the whack
            // For example, t=0.475 gives u=0.5. Squaring gives 0.25, so the arm is at -2.7 +
            // 0.25*1.9 = -2.225, and the lean is 0.125.
            float u = (t - UP_END) / (STRIKE_END - UP_END);
            arm = Mth.m_14179_(u * u, ARM_UP, ARM_STRIKE); // ease-in = fast
            obj = Mth.m_14179_(u, HANDLE_UP, HANDLE_STRIKE);
            lean = STRIKE_LEAN * u;
        } else { // recover
            // At t=0.55 the lean is 0.25, which matches the end of the strike; at t=1 the arm,
            // handle and lean are all back at rest.
            float u = smooth((t - STRIKE_END) / (1F - STRIKE_END));
            arm = Mth.m_14179_(u, ARM_STRIKE, armRest);
            obj = Mth.m_14179_(u, HANDLE_STRIKE, handleRest);
            lean = STRIKE_LEAN * (1F - u);
        }
        this.f_102811_.f_104203_ = arm;
        this.f_102811_.f_104205_ = -0.05F;
        this.handle.f_104203_ = obj;
        // tongs on left
        this.f_102812_.f_104203_ = HOLD;
        this.f_102812_.f_104204_ = HOLD_IN;
        this.f_102812_.f_104205_ = 0F;
        return lean;
    }

    /** Rotate the whole torso-chain about the hips for a level / rocked stance. */
    private void lean(float lean) {
        // shift the parts in proportion to the lean so they stay attached to the tilted torso
        float t = lean / 0.5F;
        // Positions scale with t = lean/0.5. For example, lean 0.12 gives t=0.24, which puts the
        // body at y 0.768, f_102808_ at 1.008 and both arms at 2.768.
        this.f_102810_.f_104203_ = lean;
        this.f_102810_.f_104201_ = 3.2F * t;
        this.f_102808_.f_104201_ = 4.2F * t;
        this.f_102811_.f_104201_ = 2.0F + 3.2F * t;
        this.f_102812_.f_104201_ = 2.0F + 3.2F * t;
        for (ModelPart leg : new ModelPart[]{ this.f_102813_, this.f_102814_ }) {
            // Legs move back along z, for example to 1.036 at t=0.24, so the hips stay under the
            // tilted torso.
            leg.f_104202_ = 0.1F + 3.9F * t;
            leg.f_104201_ = 12.0F + 0.2F * t;
        }
    }

    /**
     * Smoothstep on a clamped input, for example 0.25 maps to 0.0625*2.5 = 0.15625. The clamp
     * keeps the phase fractions in blow within 0..1.
     */
    private static float smooth(float u) {
        u = Mth.m_14036_(u, 0F, 1F);
        return u * u * (3.0F - 2.0F * u);
    }

}
