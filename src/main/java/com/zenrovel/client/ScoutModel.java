package com.zenrovel.client;

import com.zenrovel.entity.ScoutZombie;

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
 * The Scout: a hooded biped that carries a parchment in its left hand and a stick of charcoal in
 * its right. It stands or walks holding the page in front of it, writes on it, or flees with the
 * page rolled up, glancing back at the nearest player.
 *
 * <p>The hood tip is parented to the head so it turns with the look; the skirt flaps hang off the
 * body and follow the legs.</p>
 */
public class ScoutModel extends HumanoidModel<ScoutZombie> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "scout"), "main");

    public static final int TEX_W = 128;
    public static final int TEX_H = 64;

    // Texture origins of the extra pieces.
    private static final int[] T_MASK = {64, 0};
    private static final int[] T_BRIM = {96, 0};
    private static final int[] T_RIM = {116, 0};
    private static final int[] T_NOSE = {120, 0};
    private static final int[] T_TIP = {96, 3};
    private static final int[] T_WART = {110, 3};
    private static final int[] T_CLASP = {110, 5};
    private static final int[] T_CHARCOAL = {120, 5};
    private static final int[] T_STRAP = {124, 5};
    private static final int[] T_ROLL = {96, 9};
    private static final int[] T_CAP = {112, 9};
    private static final int[] T_MANTLE = {64, 12};
    private static final int[] T_BELT = {92, 12};
    private static final int[] T_TUBE = {116, 12};
    private static final int[] T_POUCH = {92, 17};
    private static final int[] T_SHEET = {102, 17};
    private static final int[] T_CLOAK = {64, 20};
    private static final int[] T_SLEEVE = {88, 25};
    private static final int[] T_CUFF = {104, 25};
    private static final int[] T_BOOT = {104, 31};
    private static final int[] T_SKIRT_B = {64, 36};
    private static final int[] T_SKIRT_F = {84, 38};
    private static final int[] T_SCROLL = {94, 38};

    /**
     * Sets the texture origin from a {u, v} pair, as in the T_* tables.
     */
    private static CubeListBuilder at(CubeListBuilder cubes, int[] origin) {
        return cubes.m_171514_(origin[0], origin[1]);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
        PartDefinition root = mesh.m_171576_();
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F)
                        .m_171514_(T_MASK[0], T_MASK[1])
                        .m_171488_(-4.0F, -4.0F, -4.0F, 8.0F, 4.0F, 8.0F, new CubeDeformation(0.3F))
                        .m_171514_(T_BRIM[0], T_BRIM[1])
                        .m_171481_(-4.5F, -8.8F, -5.4F, 9.0F, 2.0F, 1.0F)
                        .m_171514_(T_RIM[0], T_RIM[1])
                        .m_171481_(-4.7F, -6.8F, -5.3F, 1.0F, 6.0F, 1.0F)
                        .m_171480_().m_171514_(T_RIM[0], T_RIM[1])
                        .m_171481_(3.7F, -6.8F, -5.3F, 1.0F, 6.0F, 1.0F).m_171555_(false),
                PartPose.f_171404_);
        head.m_171599_("nose",
                at(CubeListBuilder.m_171558_(), T_NOSE)
                        .m_171481_(-1.0F, 0.0F, -2.0F, 2.0F, 3.0F, 2.0F)
                        // a wart on the side of the nose
                        .m_171514_(T_WART[0], T_WART[1])
                        .m_171481_(0.5F, 1.5F, -1.8F, 1.0F, 1.0F, 1.0F),
                PartPose.m_171423_(0.0F, -4.7F, -4.1F, -0.12F, 0.0F, 0.14F));
        // A child of the head, so it turns with the look. Its pitch is reset every frame from
        // TIP_REST.
        head.m_171599_("hood_tip",
                at(CubeListBuilder.m_171558_(), T_TIP)
                        .m_171481_(-2.5F, 0.0F, -1.0F, 5.0F, 4.0F, 2.0F),
                PartPose.m_171423_(0.0F, -6.5F, 4.9F, 0.35F, 0.0F, 0.0F));

        root.m_171599_("hat",
                CubeListBuilder.m_171558_()
                        .m_171514_(32, 0).m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F,
                                new CubeDeformation(0.6F)),
                PartPose.f_171404_);

        PartDefinition body = root.m_171599_("body",
                at(CubeListBuilder.m_171558_()
                        .m_171514_(16, 16).m_171481_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F)
                        .m_171514_(T_CLOAK[0], T_CLOAK[1])
                        .m_171488_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F,
                                new CubeDeformation(0.3F)), T_MANTLE)
                        .m_171481_(-4.5F, -0.5F, -2.5F, 9.0F, 3.0F, 5.0F)
                        .m_171514_(T_CLASP[0], T_CLASP[1])
                        .m_171481_(-1.0F, 0.5F, -3.1F, 2.0F, 2.0F, 1.0F)
                        .m_171514_(T_BELT[0], T_BELT[1])
                        .m_171488_(-4.0F, 7.0F, -2.0F, 8.0F, 1.0F, 4.0F, new CubeDeformation(0.45F)),
                PartPose.f_171404_);
        body.m_171599_("strap",
                at(CubeListBuilder.m_171558_(), T_STRAP)
                        .m_171481_(-0.5F, -7.0F, -0.5F, 1.0F, 14.0F, 1.0F),
                PartPose.m_171423_(0.0F, 6.0F, -2.6F, 0.0F, 0.0F, 0.55F));
        body.m_171599_("tube",
                at(CubeListBuilder.m_171558_(), T_TUBE)
                        .m_171481_(-1.0F, -4.0F, -1.0F, 2.0F, 8.0F, 2.0F)
                        .m_171514_(T_CAP[0], T_CAP[1])
                        .m_171488_(-1.0F, -5.0F, -1.0F, 2.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.25F)),
                PartPose.m_171423_(0.5F, 5.5F, 3.6F, 0.0F, 0.0F, 0.55F));
        body.m_171599_("pouch",
                at(CubeListBuilder.m_171558_(), T_POUCH)
                        .m_171481_(-1.5F, 0.0F, 0.0F, 3.0F, 3.0F, 2.0F),
                PartPose.m_171419_(2.6F, 7.6F, 2.5F));
        body.m_171599_("skirt_right",
                at(CubeListBuilder.m_171558_(), T_SKIRT_F)
                        .m_171481_(-4.5F, 0.0F, -1.0F, 4.0F, 8.0F, 1.0F),
                PartPose.m_171419_(0.0F, 12.0F, -2.0F));
        body.m_171599_("skirt_left",
                at(CubeListBuilder.m_171558_(), T_SKIRT_F)
                        .m_171480_().m_171481_(0.5F, 0.0F, -1.0F, 4.0F, 8.0F, 1.0F),
                PartPose.m_171419_(0.0F, 12.0F, -2.0F));
        body.m_171599_("skirt_back",
                at(CubeListBuilder.m_171558_(), T_SKIRT_B)
                        .m_171481_(-4.5F, 0.0F, 0.0F, 9.0F, 9.0F, 1.0F),
                PartPose.m_171419_(0.0F, 12.0F, 2.0F));

        // "right" at -5 is the wearer's own right (as in HumanoidModel) — the writing hand, since the
        // sheet is held with the left.
        PartDefinition rightArm = root.m_171599_("right_arm",
                at(CubeListBuilder.m_171558_()
                        .m_171514_(40, 16).m_171481_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F), T_SLEEVE)
                        .m_171488_(-3.0F, -2.0F, -2.0F, 4.0F, 9.0F, 4.0F, new CubeDeformation(0.35F))
                        .m_171514_(T_CUFF[0], T_CUFF[1])
                        .m_171488_(-3.0F, 5.0F, -2.0F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.6F)),
                PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        rightArm.m_171599_("charcoal",
                at(CubeListBuilder.m_171558_(), T_CHARCOAL)
                        .m_171481_(-0.5F, -1.0F, -0.5F, 1.0F, 6.0F, 1.0F),
                PartPose.m_171423_(-1.0F, 9.5F, -1.0F, -1.2F, 0.0F, 0.0F));

        PartDefinition leftArm = root.m_171599_("left_arm",
                at(CubeListBuilder.m_171558_()
                        .m_171514_(40, 16).m_171480_()
                        .m_171481_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F), T_SLEEVE)
                        .m_171488_(-1.0F, -2.0F, -2.0F, 4.0F, 9.0F, 4.0F, new CubeDeformation(0.35F))
                        .m_171514_(T_CUFF[0], T_CUFF[1])
                        .m_171488_(-1.0F, 5.0F, -2.0F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.6F)),
                PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        leftArm.m_171599_("parchment",
                at(CubeListBuilder.m_171558_(), T_SHEET)
                        .m_171481_(-3.0F, -4.0F, 0.0F, 6.0F, 8.0F, 0.0F)
                        .m_171514_(T_ROLL[0], T_ROLL[1])
                        .m_171481_(-3.5F, -5.0F, -0.5F, 7.0F, 1.0F, 1.0F)
                        .m_171514_(T_ROLL[0], T_ROLL[1])
                        .m_171481_(-3.5F, 4.0F, -0.5F, 7.0F, 1.0F, 1.0F),
                PartPose.m_171419_(1.0F, 9.5F, -3.0F));
        leftArm.m_171599_("scroll",
                at(CubeListBuilder.m_171558_(), T_SCROLL)
                        .m_171481_(-1.0F, -3.5F, -1.0F, 2.0F, 7.0F, 2.0F),
                PartPose.m_171423_(1.0F, 9.5F, -0.5F, (float) Math.PI / 2.0F, 0.0F, 0.0F));

        root.m_171599_("right_leg",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 16).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                        .m_171514_(T_BOOT[0], T_BOOT[1])
                        .m_171488_(-2.0F, 9.0F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.3F)),
                PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
        root.m_171599_("left_leg",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 16).m_171480_()
                        .m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                        .m_171514_(T_BOOT[0], T_BOOT[1])
                        .m_171488_(-2.0F, 9.0F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.3F)),
                PartPose.m_171419_(1.9F, 12.0F, 0.0F));

        return LayerDefinition.m_171565_(mesh, TEX_W, TEX_H);
    }

    private static final double WARY_RANGE = 16.0;           // blocks

    private static final float TIP_REST = 0.35F;             // hood_tip rest pitch
    private static final float STAND_LEAN = 0.05F;
    private static final float WALK_LEAN = 0.2F;
    private static final float WRITE_LEAN = 0.1F;
    private static final float FLEE_LEAN = 0.38F;            // forward lean while fleeing

    // Where both hands meet in front of the body while standing or walking.
    private static final float[] HOLD_AT = {0.0F, 9.5F, -6.6F};
    private static final float HOLD_TILT = 0.45F;            // pitch of the held page

    private static final float[] WRITE_ARM = {-0.92F, 0.42F}; // left shoulder pitch and yaw while holding the page
    private static final float[] WRITE_SHEET = {-2.9F, 0.0F, -0.3F};  // page offset from the left hand
    private static final float WRITE_TILT = 0.95F;           // the page tips up toward the writing hand
    private static final float CHARCOAL_TIP = 5.0F;          // distance from the stick's pivot to its tip
    /**
     * Equals the length of (1, 10, 0): the hand point used by hand() and aim() with |lx| = 1. It
     * must change if that point changes.
     */
    private static final float REACH = (float) Math.sqrt(101.0); // shoulder-to-hand distance
    private static final float WRITE_PITCH = 0.5F;           // head pitch while looking down at the page
    private static final float GLANCE_PITCH = 0.35F;         // how far the head may tilt up when glancing away

    private static final float LOOK_BACK = 1.25F;            // max head yaw when looking back while fleeing

    private static final float FLEE_PITCH = 0.3F;

    private final ModelPart hoodTip;
    private final ModelPart skirtRight;
    private final ModelPart skirtLeft;
    private final ModelPart skirtBack;
    private final ModelPart parchment;
    private final ModelPart scroll;
    private final ModelPart charcoal;

    // Scratch buffers — posed every frame, reused to avoid allocation.
    private final Quaternionf q = new Quaternionf();
    private final Quaternionf r = new Quaternionf();
    private final Quaternionf face = new Quaternionf();
    private final Vector3f v = new Vector3f();
    private final Vector3f ex = new Vector3f();
    private final Vector3f ey = new Vector3f();
    private final Vector3f ez = new Vector3f();
    private final Vector3f at = new Vector3f();
    private final Vector3f tip = new Vector3f();
    private final Vector3f fist = new Vector3f();
    private final Vector3f dir = new Vector3f();

    public ScoutModel(ModelPart root) {
        super(root);
        this.hoodTip = f_102808_.m_171324_("hood_tip");
        this.skirtRight = f_102810_.m_171324_("skirt_right");
        this.skirtLeft = f_102810_.m_171324_("skirt_left");
        this.skirtBack = f_102810_.m_171324_("skirt_back");
        this.parchment = f_102812_.m_171324_("parchment");
        this.scroll = f_102812_.m_171324_("scroll");
        this.charcoal = f_102811_.m_171324_("charcoal");
    }

    @Override
    public void m_6973_(ScoutZombie scout, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        super.m_6973_(scout, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // NaN = no player nearby; otherwise the yaw toward the nearest player relative to the body, in radians.
        float look = Float.NaN;
        Player near = scout.m_9236_().m_45930_(scout, WARY_RANGE);
        if (near != null) {
            // The fraction of a tick since the last tick, used to interpolate the body yaw.
            // Example: ageInTicks 120.4 with a tick count of 120 gives 0.4.
            float partial = ageInTicks - scout.f_19797_;
            // atan2(dz, dx) in degrees, minus 90, turns the direction to the player into the
            // entity yaw convention. The difference from the body yaw is then wrapped to [-180,
            // 180] before converting to radians.
            float yaw = (float) (Mth.m_14136_(near.m_20189_() - scout.m_20189_(),
                    near.m_20185_() - scout.m_20185_()) * (180F / (float) Math.PI)) - 90.0F;
            float bodyYaw = Mth.m_14189_(partial, scout.f_20884_, scout.f_20883_);
            look = Mth.m_14177_(yaw - bodyYaw) * ((float) Math.PI / 180F);
        }
        // The page and the charcoal are shown only when the matching hand holds an item.
        pose(scout.act(), limbSwingAmount, ageInTicks, look,
                !scout.m_21205_().m_41619_(), !scout.m_21206_().m_41619_());
    }

    /**
     * Poses the model for the given activity: {@code act} 1 writes on the page, 2 flees with the
     * page rolled up, anything else stands or walks holding the page in front.
     */
    public void pose(byte act, float limbSwingAmount, float ageInTicks, float look, boolean paper, boolean coal) {
        float t = ageInTicks;
        // Dividing by 1.4 scales the leg pitch into about [-1, 1]. Negating it makes a forward
        // swing positive.
        float swingR = -f_102813_.f_104203_ / 1.4F;   // forward leg swing in [-1, 1]
        float swingL = -f_102814_.f_104203_ / 1.4F;   // [-1, 1]
        // run ramps from 0 at limbSwingAmount 0.15 to 1 at 0.5. Tiny foot shuffles count as
        // standing.
        float run = Mth.m_14036_((limbSwingAmount - 0.15F) / 0.35F, 0.0F, 1.0F);
        // The page is rolled up while fleeing, or while moving unless writing.
        boolean rolled = act == 2 || (act != 1 && run > 0.0F);

        // These angles are set only in some branches. Clearing them here keeps one activity's yaw
        // or roll from persisting into the next frame.
        f_102810_.f_104204_ = 0.0F;
        f_102810_.f_104205_ = 0.0F;
        f_102808_.f_104205_ = 0.0F;
        f_102812_.f_104204_ = 0.0F;
        f_102811_.f_104204_ = 0.0F;
        f_102812_.f_104205_ = 0.0F;
        f_102811_.f_104205_ = 0.0F;

        parchment.f_104207_ = paper && !rolled;
        scroll.f_104207_ = paper && rolled;
        charcoal.f_104207_ = coal;
        // Resets the charcoal's pose every frame. Only the writing branch places it with hold();
        // otherwise it returns to its defined rest pose.
        charcoal.m_233569_();

        float tipLift = 0.0F;
        float flutter = 0.0F;
        if (act == 2) {
            lean(FLEE_LEAN);
            f_102811_.f_104203_ = Mth.m_14036_(1.15F * swingR, -1.2F, 1.2F) - 0.2F;
            f_102812_.f_104203_ = Mth.m_14036_(1.15F * swingL, -1.2F, 1.2F) - 0.2F;
            f_102811_.f_104205_ = 0.12F;
            f_102812_.f_104205_ = -0.12F;
            if (!Float.isNaN(look)) {
                // Without a player in range, the head keeps the yaw set by super.
                f_102808_.f_104204_ = Mth.m_14036_(look, -LOOK_BACK, LOOK_BACK);
            }
            // Tips the head down a little from its look pitch, clamped to a narrow range while
            // running.
            f_102808_.f_104203_ = Mth.m_14036_(f_102808_.f_104203_ - 0.2F, -FLEE_PITCH, FLEE_PITCH);
            tipLift = 0.7F + 0.25F * Mth.m_14031_(t * 1.4F);
            flutter = 0.45F + 0.15F * Mth.m_14031_(t * 1.2F + 1.0F);
        } else if (act == 1) {
            lean(WRITE_LEAN);
            float stroke = Mth.m_14031_(t * 0.45F);

            // the page is held out in the left hand, tipped up toward the writing hand
            f_102812_.f_104203_ = WRITE_ARM[0] + 0.03F * Mth.m_14031_(t * 0.3F);
            f_102812_.f_104204_ = WRITE_ARM[1];
            hand(f_102812_, 1.0F, fist);
            face.rotationX(WRITE_TILT);
            at.set(fist).add(WRITE_SHEET[0], WRITE_SHEET[1], WRITE_SHEET[2]);
            hold(f_102812_, parchment, at, face);

            // the charcoal's tip moves across the page surface
            face.transform(tip.set(2.0F * stroke, 2.2F * Mth.m_14031_(t * 0.13F), 0.3F)).add(at);

            // two-segment IK: shoulder to hand (REACH), hand to tip (5), bending away from the page
            face.transform(dir.set(0.0F, 0.0F, 1.0F));     // page normal
            // at becomes the unit direction from the right shoulder to the tip, with d as the
            // distance.
            at.set(tip).sub(f_102811_.f_104200_, f_102811_.f_104201_, f_102811_.f_104202_);
            // Floored at 1 so the divide and the cosine formula below stay finite when the tip
            // sits on the shoulder pivot.
            float d = Math.max(at.length(), 1.0F);
            at.div(d);
            float a = Mth.m_14036_((REACH * REACH - 25.0F + d * d) / (2.0F * d), -REACH, REACH);
            // Law of cosines: a is the distance from the shoulder along the shoulder-to-tip line
            // to the elbow's foot. With REACH² = 101, stick length 5 and d = 8, a = (101 - 25 +
            // 64) / 16 = 8.75. It is clamped to ±REACH so the square root below never goes
            // negative when the tip is out of reach.
            dir.fma(-dir.dot(at), at).normalize(Mth.m_14116_(REACH * REACH - a * a));   // bend direction
            // The component of the page normal perpendicular to the reach line, scaled to the bend
            // height, bends the hand away from the page rather than through it.
            fist.set(at).mul(a).add(f_102811_.f_104200_, f_102811_.f_104201_, f_102811_.f_104202_).add(dir);
            aim(f_102811_, -1.0F, fist);
            hand(f_102811_, -1.0F, fist);
            // The stick is aimed from the fist through the tip, then set back by CHARCOAL_TIP
            // along that line so its far end lands on the tip.
            dir.set(tip).sub(fist).normalize();            // the stick's direction past the fist
            face.rotationTo(0.0F, 1.0F, 0.0F, dir.x, dir.y, dir.z);
            hold(f_102811_, charcoal, at.set(tip).sub(dir.x * CHARCOAL_TIP, dir.y * CHARCOAL_TIP, dir.z * CHARCOAL_TIP), face);

            // now and then the head glances up from the page toward its free look
            float glance = Mth.m_14036_((Mth.m_14031_(t * 0.07F) - 0.6F) / 0.25F, 0.0F, 1.0F);
            // Smoothstep eases the glance in and out. The sine must exceed 0.6 before the head
            // starts to rise and reaches full glance at 0.85, so glances are brief and infrequent.
            glance = glance * glance * (3.0F - 2.0F * glance);
            // The head's own look yaw and pitch from super are used only as the glance target.
            // Otherwise the head follows the stroke and looks down at the page.
            f_102808_.f_104204_ = Mth.m_14179_(glance, 0.12F * stroke,
                    Mth.m_14036_(f_102808_.f_104204_, -0.6F, 0.6F));
            f_102808_.f_104203_ = Mth.m_14179_(glance, WRITE_PITCH + 0.05F * Mth.m_14031_(t * 0.9F),
                    Mth.m_14036_(f_102808_.f_104203_, -GLANCE_PITCH, 0.0F));
        } else {
            lean(Mth.m_14179_(run, STAND_LEAN, WALK_LEAN));

            // both hands meet in front of the body; when moving, the arms blend into the leg swing
            face.rotationX(HOLD_TILT);
            at.set(HOLD_AT[0], HOLD_AT[1], HOLD_AT[2]);
            // The two hands are 6.8 apart along the tilted page's width, centred on HOLD_AT.
            face.transform(dir.set(-3.4F, 0.0F, 0.0F)).add(at);
            aim(f_102811_, -1.0F, dir);
            face.transform(dir.set(3.4F, 0.0F, 0.0F)).add(at);
            aim(f_102812_, 1.0F, dir);
            if (!rolled) {
                hold(f_102812_, parchment, at, face);
            }

            // The arms leave the hold yaw 2.5 times faster than the pitch blends into the swing,
            // so by run = 0.4 they no longer cross inward.
            float open = Math.min(1.0F, 2.5F * run);
            f_102811_.f_104203_ = Mth.m_14179_(run, f_102811_.f_104203_, swingR);
            f_102811_.f_104204_ = Mth.m_14179_(open, f_102811_.f_104204_, 0.0F);
            f_102812_.f_104203_ = Mth.m_14179_(run, f_102812_.f_104203_, swingL);
            f_102812_.f_104204_ = Mth.m_14179_(open, f_102812_.f_104204_, 0.0F);
            if (!Float.isNaN(look)) {
                // the faster it moves, the more it looks toward the nearest player
                f_102808_.f_104204_ = Mth.m_14179_(run, f_102808_.f_104204_,
                        Mth.m_14036_(look, -1.2F, 1.2F));
            }
            f_102808_.f_104203_ = Mth.m_14036_(f_102808_.f_104203_, -0.6F, 0.6F);
            tipLift = 0.2F * run + 0.05F * run * Mth.m_14031_(t * 0.9F);
        }

        // Half the head pitch is subtracted so the tip keeps hanging roughly the same way as the
        // head tilts.
        hoodTip.f_104203_ = TIP_REST + tipLift - f_102808_.f_104203_ * 0.5F;
        // the skirt flaps hang straight down regardless of the body's lean
        float hang = -f_102810_.f_104203_;
        // the front flaps follow a leg swinging forward, the back flap a leg swinging back
        skirtRight.f_104203_ = Math.min(0.0F, f_102813_.f_104203_) + hang;
        skirtLeft.f_104203_ = Math.min(0.0F, f_102814_.f_104203_) + hang;
        // flutter is nonzero only while fleeing.
        skirtBack.f_104203_ =
                Math.max(0.0F, Math.max(f_102813_.f_104203_, f_102814_.f_104203_)) + hang + flutter;
        // The hat layer copies the head's final pose, so it must come after every head change
        // above.
        f_102809_.m_104315_(f_102808_);
    }

    /** Model-space position of the point (lx, 10, 0) in the arm's own frame. */
    private void hand(ModelPart arm, float lx, Vector3f out) {
        q.rotationZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_)
                .transform(out.set(lx, 10.0F, 0.0F)).add(arm.f_104200_, arm.f_104201_, arm.f_104202_);
    }

    /**
     * Points the arm so its hand at (lx, 10, 0) lies along the direction of {@code target}: pitch
     * from the target's height, yaw from its bearing, no roll.
     */
    private void aim(ModelPart arm, float lx, Vector3f target) {
        v.set(target).sub(arm.f_104200_, arm.f_104201_, arm.f_104202_).normalize();
        float reach = Mth.m_14116_(lx * lx + 100.0F);    // shoulder pivot -> hand distance
        // The hand lies at (lx, 10, 0), so its vertical reach depends on both 10 and lx. Dividing
        // by 10 gives the cosine of the pitch that puts the hand at the target's height. The clamp
        // keeps acos defined when the target is nearly straight up or down.
        float a = -(float) Math.acos(Mth.m_14036_(v.y * reach / 10.0F, -1.0F, 1.0F));
        arm.f_104203_ = a;
        // The bearing of the hand point, as seen from the shoulder after pitching, is subtracted
        // so that the hand, not the arm's own axis, faces the target.
        arm.f_104204_ = (float) (Mth.m_14136_(v.x, v.z) - Mth.m_14136_(lx, 10.0F * Mth.m_14031_(a)));
        arm.f_104205_ = 0.0F;
    }

    /**
     * Places {@code part}, a child of {@code arm}, at model-space position {@code pos} with
     * model-space rotation {@code turn}, by reading both back through the arm's inverse rotation.
     */
    private void hold(ModelPart arm, ModelPart part, Vector3f pos, Quaternionf turn) {
        // The conjugate is the inverse of the arm's rotation. It maps model-space offsets and
        // rotations into the arm's local frame, where its children are posed.
        q.rotationZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_).conjugate();
        q.transform(v.set(pos).sub(arm.f_104200_, arm.f_104201_, arm.f_104202_));
        part.m_104227_(v.x, v.y, v.z);
        // extract ZYX Euler angles from the rotation's basis vectors
        r.set(q).mul(turn);
        r.transform(ex.set(1.0F, 0.0F, 0.0F));
        r.transform(ey.set(0.0F, 1.0F, 0.0F));
        r.transform(ez.set(0.0F, 0.0F, 1.0F));
        // The basis vectors of a ZYX rotation give -sin(yaw) in ex.z. The clamp keeps asin defined
        // despite float drift.
        float sinY = Mth.m_14036_(-ex.z, -1.0F, 1.0F);
        float yRot = (float) Math.asin(sinY);
        // Near ±90° yaw, the X and Z angles can no longer be told apart. 0.9999 leaves a margin
        // before atan2 gets two near-zero arguments.
        if (Math.abs(sinY) < 0.9999F) {
            part.m_171327_((float) Mth.m_14136_(ey.z, ez.z), yRot, (float) Mth.m_14136_(ex.y, ex.x));
        } else {
            // gimbal lock: put the remaining rotation into the pitch
            part.m_171327_((float) Mth.m_14136_(-ez.y, ey.y), yRot, 0.0F);
        }
    }

    /**
     * Tilts the body forward about the hips, moving the head and shoulders along with it.
     */
    private void lean(float lean) {
        float s = Mth.m_14031_(lean);
        float c = Mth.m_14089_(lean);

        f_102810_.f_104203_ = lean;
        // The body pivots at its top (the neck), so lifting and pushing that pivot by the lean
        // keeps the hips, 12px below, fixed. At a lean of 0.38, y = 12 * (1 - cos 0.38) ≈ 0.86 and
        // z = -12 * sin 0.38 ≈ -4.45.
        f_102810_.f_104201_ = 12.0F * (1.0F - c);        // keep the hips in place...
        f_102810_.f_104202_ = -12.0F * s;                // ...while the top moves forward (-Z)
        f_102808_.f_104201_ = f_102810_.f_104201_;
        f_102808_.f_104202_ = f_102810_.f_104202_;

        // The shoulder pivots sit 10px above the hips, so they travel along the same circle with
        // radius 10 instead of 12.
        f_102811_.f_104201_ = f_102812_.f_104201_ = 12.0F - 10.0F * c;   // shoulders, 10px above the hips
        f_102811_.f_104202_ = f_102812_.f_104202_ = -10.0F * s;
    }
}
