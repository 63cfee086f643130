/*
 * Builds and poses one humanoid mesh for all mercenary kinds, with kit pieces attached as child
 * parts of the head, body, arm and leg parts so they follow those parts' animation.
 * createBodyLayer defines the part tree, and the constructor looks up each kit child by the same
 * name under the same parent. Each frame, m_6839_ reads the entity and passes its state into this
 * model: look() first, then asleep() when sleeping, then acts(), work(), friends(), nbhevMove()
 * and cord(). It then chooses the two arm poses. m_6973_ runs the vanilla animation, and pose()
 * then overwrites rotations using that stored state, so the state is per model instance and holds
 * whatever the last prepared entity left in it.
 */
package com.zenrovel.client.merc;

import com.zenrovel.hunter.RapidCrossbow;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercLook;
import com.zenrovel.merc.MercRank;
import com.zenrovel.merc.Mercenary;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;

/**
 * One humanoid mesh for every mercenary kind; kit parts are children of the vanilla parts and are
 * shown or hidden per kind, rank and worn gear.
 */
@SuppressWarnings("checkstyle:MagicNumber")
public class MercenaryModel extends HumanoidModel<Mercenary> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "mercenary"), "main");

    // Texture size; every UV below is in these coordinates.
    public static final int TEX_W = 128;
    public static final int TEX_H = 64;

    // UVs as named corner positions (texture-map px).
    private static final int[] T_JACKET   = {0, 32};
    private static final int[] T_CAPE     = {42, 48};
    private static final int[] T_SKIRT_B  = {0, 48};
    private static final int[] T_SLEEVE   = {24, 32};
    private static final int[] T_BELT     = {80, 40};
    private static final int[] T_CUFF     = {64, 40};
    private static final int[] T_BOOT     = {20, 48};
    private static final int[] T_SKIRT_F  = {52, 32};
    private static final int[] T_SASH     = {40, 32};
    private static final int[] T_SCABBARD = {46, 32};
    private static final int[] T_NOSE     = {104, 40};
    private static final int[] T_PLUME_A  = {36, 48};
    private static final int[] T_PLUME_B  = {112, 40};
    private static final int[] T_TOE      = {4, 57};
    private static final int[] T_GUARD    = {118, 40};
    private static final int[] T_BUCKLE   = {14, 57};
    private static final int[] T_BADGE    = {20, 57};
    private static final int[] T_HILT     = {0, 57};
    private static final int[] T_POMMEL   = {26, 57};
    /**
     * Several groups reuse the same corner: (64, 0) serves the kettle brim, bascinet crown, medic
     * hood, engineer cap, arming cap, coif, knot and back cap. look() shows each of the headgear
     * pieces among these only for its own kind, so at most one of them is visible at a time.
     */
    private static final int[] T_X_BRIM   = {64, 0};
    private static final int[] T_X_CROWN  = {64, 13};
    private static final int[] T_X_DOME   = {96, 13};
    private static final int[] T_X_RIDGE  = {64, 24};
    private static final int[] T_X_STOCK  = {112, 0};
    private static final int[] T_X_QUIVER = {120, 0};
    private static final int[] T_X_STRING = {108, 24};
    private static final int[] T_X_CRANEQUIN = {120, 13};
    private static final int[] T_X_LIMB   = {88, 24};
    private static final int[] T_X_CRANK  = {96, 24};
    private static final int[] T_X_FLETCH_B = {80, 24};
    private static final int[] T_X_NUT    = {84, 24};
    private static final int[] T_X_FLETCH_A = {104, 24};
    private static final int[] T_M_AVENTAIL = {64, 14};
    private static final int[] T_M_CROWN  = {64, 0};
    private static final int[] T_M_CONE   = {96, 0};
    private static final int[] T_M_PAULDRON = {100, 14};
    private static final int[] T_M_CONE2  = {64, 26};
    private static final int[] T_M_TIP    = {120, 0};
    private static final int[] T_D_HOOD   = {64, 0};
    private static final int[] T_D_COWL   = {100, 0};
    private static final int[] T_D_PEAK   = {70, 16};
    private static final int[] T_D_ROLL   = {98, 16};
    private static final int[] T_D_SATCHEL = {86, 16};
    private static final int[] T_D_STRAP  = {96, 0};
    private static final int[] T_D_SPRIG  = {64, 16};
    private static final int[] T_D_ROLLS  = {112, 16};
    private static final int[] T_D_VIAL_R = {118, 16};
    private static final int[] T_D_VIAL_G = {122, 16};
    private static final int[] T_D_VIAL_A = {64, 23};
    private static final int[] T_E_CAP    = {64, 0};
    private static final int[] T_E_PEAK   = {96, 0};
    private static final int[] T_E_BAND   = {64, 12};
    private static final int[] T_E_LENS   = {96, 4};
    private static final int[] T_E_HANDLE = {104, 4};
    private static final int[] T_E_HEAD   = {108, 4};
    private static final int[] T_E_POUCH  = {96, 8};
    private static final int[] T_B_CAP    = {64, 0};
    private static final int[] T_S_COIF   = {64, 0};
    private static final int[] T_S_MANTLE = {96, 0};
    /**
     * A box's UV footprint is 2*(depth+width) wide and depth+height tall. The 1 by 10 by 1 band
     * strip therefore takes 4 by 11 px, so u 124 reaches exactly the 128 px texture edge.
     */
    private static final int[] T_S_BAND   = {124, 0};
    private static final int[] T_S_POUCHES = {100, 8};
    private static final int[] T_S_SATCHEL = {104, 8};
    private static final int[] T_N_KNOT   = {64, 0};
    private static final int[] T_N_TAIL   = {72, 0};
    private static final int[] T_Y_CAP    = {64, 0};
    private static final int[] T_Y_BILL   = {96, 0};
    private static final int[] T_Y_MEDAL  = {110, 0};
    private static final int[] T_Y_MIC    = {118, 0};
    private static final int[] T_Y_MIC_HEAD = {96, 4};
    private static final int[] T_Y_HOOD   = {64, 16};

    /**
     * How far torso parts move outward over a worn chestplate, in look().
     */
    private static final float OVER_PLATE = 0.7F;

    // Hat-plume pose per headgear: {x, y, z, xRot, zRot}.
    private static final float[] PLUME_KETTLE  = {3.6F, -9.6F, 1.2F, -0.45F, 0.3F};
    private static final float[] PLUME_BASCINET = {0.0F, -12.2F, 1.6F, -0.6F, 0.0F};
    private static final float[] PLUME_HOOD    = {-3.9F, -7.6F, 1.0F, -0.35F, -0.3F};
    private static final float[] PLUME_HELMET  = {0.0F, -9.0F, 1.6F, -0.6F, 0.0F};
    private static final float[] PLUME_CAP     = {2.6F, -9.0F, 1.2F, -0.4F, 0.25F};
    private static final float[] PLUME_ARMING  = {0.0F, -9.0F, 1.8F, -0.6F, 0.0F};
    private static final float[] PLUME_COIF    = {-3.9F, -8.2F, 1.0F, -0.35F, -0.3F};
    private static final float[] PLUME_BACKCAP = {-2.4F, -8.9F, -1.0F, -0.3F, -0.25F};

    // Pose angles for the squad actions.
    private static final float BANDAGE_ARMS = -1.15F;
    private static final float BANDAGE_IN = 0.3F;
    private static final float BANDAGE_LOOK = 0.35F;
    private static final float BASH_ARM = -1.6F;
    private static final float BASH_IN = 0.15F;
    private static final float SHOUT_ARMS = -2.7F;
    private static final float SHOUT_OUT = 0.3F;
    private static final float SHOUT_LOOK = -0.5F;
    private static final float GUARD_ARMS = -1.2F;
    private static final float GUARD_IN = 0.3F;
    private static final float SPIN_LEG = 1.3F;
    private static final float NOD = 0.16F;
    private static final float BEAT = 0.55F;
    private static final float WAVE_ARM = -2.7F;
    private static final float WAVE_OUT = 0.35F;
    private static final float RAP_ARM = -1.75F;
    private static final float RAP_IN = 0.35F;
    /**
     * Peak arm pitch of the NBHEV punch. nbhevPose blends from the guard pitch -1.2 toward this
     * value, so at the punch's peak the swing adds -0.4.
     */
    private static final float PUNCH = -1.6F;
    private static final float PUNCH_IN = 0.15F;
    private static final float PUNCH_TWIST = 0.25F;
    private static final float CROUCH_ARMS = -0.35F;
    private static final float CROUCH_IN = 0.25F;
    private static final float WHIRL_ARMS = 1.45F;
    private static final float WHIRL_LEG = 1.2F;
    private static final float WHIRL_TUCK = -0.6F;
    private static final float COCK = 0.9F;
    private static final float LEAN = -0.2F;
    private static final float FLY_KICK = -1.55F;
    private static final float FLY_TUCK = 0.8F;
    private static final float FLY_ARM = -1.4F;
    private static final float FLY_BACK = 0.9F;
    private static final float PARRY_ARM = -1.9F;
    private static final float PARRY_IN = 0.6F;
    private static final float PARRY_LOOK = 0.2F;
    private static final float CRY_ARM = -2.9F;
    private static final float CRY_LOOK = -0.3F;
    private static final float FOLD = -0.9F;
    private static final float FOLD_IN = 0.8F;
    private static final float SHAKE = 0.5F;
    private static final float SHAKE_LOOK = 0.15F;
    /**
     * Resting z of the medal, used both in createBodyLayer and in look(). look() subtracts the
     * chestplate offset from it, so -2.6 becomes -3.3 over a chestplate.
     */
    private static final float MEDAL_Z = -2.6F;
    private static final float WHIP_OUT = 1.3F;
    private static final float WHIP_UP = -0.3F;
    private static final float WHIP_BALANCE = 1.0F;
    /**
     * Spacing between cord links. Each link box is 3 tall and shrunk by 0.25 on each side, leaving
     * 2.5 visible, so links offset by 2.5 meet end to end.
     */
    private static final float CORD_LINK = 2.5F;
    /**
     * How far cord() shifts the mic part's y offset during the whip act; look() puts it back to 0
     * on each call.
     */
    private static final float CORD_DROP = 10.5F;
    private static final float THRUST = -1.5F;
    private static final float SONIC_LOOK = 0.2F;
    private static final float SONIC_BACK = 0.6F;

    // Kit parts carried as fields so flags can toggle them.
    private final ModelPart nose;
    private final ModelPart kettle;
    private final ModelPart bascinet;
    private final ModelPart hood;
    private final ModelPart sprig;
    private final ModelPart plume;
    private final ModelPart skirtRight;
    private final ModelPart skirtLeft;
    private final ModelPart skirtBack;
    private final ModelPart buckle;
    private final ModelPart badge;
    private final ModelPart sashFront;
    private final ModelPart sashBack;
    private final ModelPart cape;
    private final ModelPart scabbard;
    private final ModelPart quiver;
    private final ModelPart cranequin;
    private final ModelPart backBow;
    private final ModelPart cowl;
    private final ModelPart strapFront;
    private final ModelPart strapBack;
    private final ModelPart satchel;
    private final ModelPart vials;
    private final ModelPart pauldronRight;
    private final ModelPart pauldronLeft;
    private final ModelPart roll;
    private final ModelPart toeRight;
    private final ModelPart toeLeft;
    // Specialty gear: only the matching kind's piece draws, so the rest may overlap freely.
    private final ModelPart engCap;
    private final ModelPart engGoggles;
    private final ModelPart engHammer;
    private final ModelPart engPouch;
    private final ModelPart armingCap;
    private final ModelPart coif;
    private final ModelPart mantle;
    private final ModelPart bandFront;
    private final ModelPart bandBack;
    private final ModelPart sapSatchel;
    private final ModelPart knot;
    private final ModelPart tailLeft;
    private final ModelPart tailRight;
    private final ModelPart backCap;
    private final ModelPart hoodDown;
    private final ModelPart medal;
    private final ModelPart mic;
    /**
     * Cord links in chain order: cord[0] hangs from the right arm, and each later link hangs from
     * the one before it. The length 4 matches the four links createBodyLayer builds, and the
     * constructor fills every slot.
     */
    private final ModelPart[] cord = new ModelPart[4];

    // Per-frame pose state, set from the rendered entity before each pose.
    private boolean bandaging;
    /**
     * Kept for overPlate(). m_6839_ sets it true only when the chest slot holds something other
     * than an elytra.
     */
    private boolean chestplate;
    private boolean bashing;
    private boolean shouting;

    private boolean guarding;
    private boolean spinning;
    private boolean hyped;
    private boolean micShown;
    /**
     * Drives the punch curve sin(pi * kickTime) and, when above 0, also forces the guard stance.
     * m_6839_ passes 0 for every kind but NBHEV.
     */
    private float kickTime;

    // The entity's current act, how far into it, and its phase.
    private int move = 0;
    /**
     * Compared against tick counts: under 10 the model crouches in act 2, under 8 it winds up in
     * act 3, and under 6 it raises the mic in act 7.
     */
    private float moveTime;
    private boolean movePhase;
    /**
     * Chooses which arm part nbhevPose swings for the punch; m_6839_ sets it from the arm of the
     * swinging hand.
     */
    private boolean punchRight = true;
    /**
     * Read by pose(), blimeyPose and cord(); it stays CROSSBOWMAN until the first look() call.
     */
    private MercKind kind = MercKind.CROSSBOWMAN;

    // The engineer's work act: 8 or 9, else 0.
    private int work = 0;
    /**
     * In the wheel act (8) both arms pitch around -1.25, varying by up to 0.35 on a sine of
     * t*0.45. In the carry act (9) the arms hold -1.05 and turn inward by 0.42.
     */
    private static final float WHEEL_ARMS = -1.25F;
    private static final float WHEEL_CIRCLE = 0.35F;
    private static final float WHEEL_PACE = 0.45F;
    private static final float CARRY_ARMS = -1.05F;
    private static final float CARRY_IN = 0.42F;

    /**
     * Passes the root to HumanoidModel, then caches each kit part by looking it up by name under
     * the part it was added to in createBodyLayer. Every name and parent here must match that
     * layer definition.
     */
    public MercenaryModel(ModelPart root) {
        super(root);
        // As the lookups below show, f_102808_ holds the head's children, f_102810_ the body's,
        // f_102811_ and f_102812_ the right and left arms', and f_102813_ and f_102814_ the two
        // legs'.
        nose = f_102808_.m_171324_("nose");
        kettle = f_102808_.m_171324_("kettle");
        bascinet = f_102808_.m_171324_("bascinet");
        hood = f_102808_.m_171324_("hood");
        sprig = f_102808_.m_171324_("sprig");
        plume = f_102808_.m_171324_("plume");
        skirtRight = f_102810_.m_171324_("skirt_right");
        skirtLeft = f_102810_.m_171324_("skirt_left");
        skirtBack = f_102810_.m_171324_("skirt_back");
        buckle = f_102810_.m_171324_("buckle");
        badge = f_102810_.m_171324_("badge");
        sashFront = f_102810_.m_171324_("sash_front");
        sashBack = f_102810_.m_171324_("sash_back");
        cape = f_102810_.m_171324_("cape");
        scabbard = f_102810_.m_171324_("scabbard");
        quiver = f_102810_.m_171324_("quiver");
        cranequin = f_102810_.m_171324_("cranequin");
        backBow = f_102810_.m_171324_("back_bow");
        cowl = f_102810_.m_171324_("cowl");
        strapFront = f_102810_.m_171324_("strap_front");
        strapBack = f_102810_.m_171324_("strap_back");
        satchel = f_102810_.m_171324_("satchel");
        vials = f_102810_.m_171324_("vials");
        // Both arms carry a child named pauldron; the parent part decides which of the two is
        // found.
        pauldronRight = f_102811_.m_171324_("pauldron");
        pauldronLeft = f_102812_.m_171324_("pauldron");
        roll = f_102811_.m_171324_("roll");
        toeRight = f_102813_.m_171324_("toe");
        toeLeft = f_102814_.m_171324_("toe");
        engCap = f_102808_.m_171324_("e_cap");
        engGoggles = f_102808_.m_171324_("e_goggles");
        engHammer = f_102810_.m_171324_("e_hammer");
        engPouch = f_102810_.m_171324_("e_pouch");
        armingCap = f_102808_.m_171324_("b_cap");
        coif = f_102808_.m_171324_("s_coif");
        mantle = f_102810_.m_171324_("s_mantle");
        bandFront = f_102810_.m_171324_("s_band_front");
        bandBack = f_102810_.m_171324_("s_band_back");
        sapSatchel = f_102810_.m_171324_("s_satchel");
        knot = f_102810_.m_171324_("n_knot");
        tailLeft = f_102810_.m_171324_("n_tail_l");
        tailRight = f_102810_.m_171324_("n_tail_r");
        backCap = f_102808_.m_171324_("y_cap");
        hoodDown = f_102810_.m_171324_("y_hood");
        medal = f_102810_.m_171324_("y_medal");
        mic = f_102811_.m_171324_("y_mic");
        // Walks the chain built in createBodyLayer. y_cord_0 hangs from the right arm and each
        // later link from the link before it, so each lookup starts from the previous link rather
        // than from the arm.
        ModelPart link = f_102811_;
        for (int i = 0; i < cord.length; i++) {
            link = link.m_171324_("y_cord_" + i);
            cord[i] = link;
        }
    }

    /**
     * Continues an existing builder at the {u, v} corner in t; used to add extra boxes to a part
     * that already has a box.
     */
    private static CubeListBuilder at(CubeListBuilder b, int[] t) {
        return b.m_171514_(t[0], t[1]);
    }

    /**
     * Starts a new builder at the {u, v} corner in t; every kit part's first box begins this way.
     */
    private static CubeListBuilder at(int[] t) {
        return CubeListBuilder.m_171558_().m_171514_(t[0], t[1]);
    }

    /**
     * Describes the full part tree. The vanilla humanoid parts are added again with the outfit's
     * extra boxes, and each kit part is added as a child of the part it must follow. That way a
     * kit part moves with its parent's rotation without any code in pose(), and look() decides
     * each frame which parts show.
     */
    public static LayerDefinition createBodyLayer() {
        // Starts from the vanilla humanoid mesh with no inflation. Head, hat, body, arms and legs
        // are then added again under the same names so kit children can be attached to them.
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
        PartDefinition root = mesh.m_171576_();
        // Plain 8 px head cube at UV (0, 0). Kit children below use coordinates relative to this
        // pivot, so y -8 is the top of the head.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F), PartPose.f_171404_);
        head.m_171599_("nose", at(T_NOSE).m_171481_(-1.0F, -3.0F, -6.0F, 2.0F, 4.0F, 2.0F),
                PartPose.f_171404_);
        // The hat is inflated by 0.5 and added at root level as a sibling of the head, so the part
        // tree does not pass the head's rotation on to it.
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0)
                .m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.5F)),
                PartPose.f_171404_);
        // Kettle hat: crown, dome, ridge and a wide brim.
        head.m_171599_("kettle", at(T_X_CROWN)
                        .m_171488_(-4.0F, -10.0F, -4.0F, 8.0F, 3.0F, 8.0F, new CubeDeformation(0.75F))
                        .m_171514_(T_X_DOME[0], T_X_DOME[1])
                        .m_171488_(-3.0F, -12.2F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(0.35F))
                        .m_171514_(T_X_RIDGE[0], T_X_RIDGE[1]).m_171481_(-0.5F, -13.0F, -3.5F, 1.0F, 1.0F, 7.0F)
                        .m_171514_(T_X_BRIM[0], T_X_BRIM[1]).m_171481_(-6.0F, -7.2F, -6.0F, 12.0F, 1.0F, 12.0F),
                PartPose.f_171404_);
        // Bascinet: stepped blocks up to a pointed tip, with an aventail at the neck.
        head.m_171599_("bascinet", at(T_M_CROWN)
                        .m_171488_(-4.0F, -9.0F, -4.0F, 8.0F, 6.0F, 8.0F, new CubeDeformation(0.6F))
                        .m_171514_(T_M_CONE[0], T_M_CONE[1])
                        .m_171488_(-3.0F, -11.0F, -2.7F, 6.0F, 2.0F, 6.0F, new CubeDeformation(0.3F))
                        .m_171514_(T_M_CONE2[0], T_M_CONE2[1])
                        .m_171488_(-2.0F, -13.0F, -1.2F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.1F))
                        .m_171514_(T_M_TIP[0], T_M_TIP[1])
                        .m_171488_(-1.0F, -14.6F, -0.2F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.25F))
                        .m_171514_(T_M_AVENTAIL[0], T_M_AVENTAIL[1]).m_171481_(-4.5F, -2.6F, -4.5F, 9.0F, 3.0F, 9.0F),
                PartPose.f_171404_);
        // Medic hood with a peak tilted back over the crown.
        PartDefinition hood = head.m_171599_("hood", at(T_D_HOOD)
                        .m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.55F)),
                PartPose.f_171404_);
        // The peak's pivot sits 8.2 above the hood origin and 1.4 back, tilted by -0.42 around x.
        // The box is centred on that pivot, so the tilt turns it in place.
        hood.m_171599_("peak", at(T_D_PEAK).m_171488_(-2.0F, -2.0F, -2.0F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.2F)),
                PartPose.m_171423_(0.0F, -8.2F, 1.4F, -0.42F, 0.0F, 0.0F));
        // A zero-width box: a flat card 4 tall and 3 deep. At x 4.65 it sits on the same side as
        // the left arm, whose pivot is at x 5.
        head.m_171599_("sprig", at(T_D_SPRIG).m_171481_(0.0F, -4.0F, -1.5F, 0.0F, 4.0F, 3.0F),
                PartPose.m_171423_(4.65F, -5.6F, 0.8F, -0.2F, 0.0F, 0.3F));
        // Engineer's cap with a peak, and a goggle band with two lenses.
        head.m_171599_("e_cap",
                        at(T_E_CAP).m_171488_(-4.0F, -8.6F, -4.0F, 8.0F, 4.0F, 8.0F, new CubeDeformation(0.6F))
                                .m_171514_(T_E_PEAK[0], T_E_PEAK[1]).m_171481_(-4.0F, -5.0F, -6.2F, 8.0F, 1.0F, 2.0F),
                PartPose.f_171404_);
        // The band is inflated by 0.75, more than the cap's 0.6, so when both show it wraps
        // outside the cap. The two lenses reuse one UV corner.
        head.m_171599_("e_goggles",
                        at(T_E_BAND).m_171488_(-4.0F, -7.2F, -4.0F, 8.0F, 1.0F, 8.0F, new CubeDeformation(0.75F))
                                .m_171514_(T_E_LENS[0], T_E_LENS[1]).m_171481_(-3.4F, -7.9F, -5.4F, 2.0F, 2.0F, 1.0F)
                                .m_171514_(T_E_LENS[0], T_E_LENS[1]).m_171481_(1.4F, -7.9F, -5.4F, 2.0F, 2.0F, 1.0F),
                PartPose.f_171404_);
        // look() hides f_102809_ whenever this cap shows for the standard bearer.
        head.m_171599_("b_cap",
                at(T_B_CAP).m_171488_(-4.0F, -8.5F, -4.0F, 8.0F, 6.0F, 8.0F, new CubeDeformation(0.55F)),
                PartPose.f_171404_);
        // Mail coif reaching down past the jaw.
        head.m_171599_("s_coif",
                at(T_S_COIF).m_171488_(-4.0F, -8.4F, -4.0F, 8.0F, 9.0F, 8.0F, new CubeDeformation(0.6F)),
                PartPose.f_171404_);
        // Cap with its bill to the back.
        head.m_171599_("y_cap",
                        at(T_Y_CAP).m_171488_(-4.0F, -8.7F, -4.0F, 8.0F, 3.0F, 8.0F, new CubeDeformation(0.6F))
                                .m_171514_(T_Y_BILL[0], T_Y_BILL[1]).m_171481_(-2.0F, -6.4F, 4.3F, 4.0F, 1.0F, 3.0F),
                PartPose.f_171404_);
        // Two crossed flat planes; posed per headgear in look().
        head.m_171599_("plume", at(T_PLUME_A)
                        .m_171481_(0.0F, -6.0F, -1.5F, 0.0F, 6.0F, 3.0F).m_171514_(T_PLUME_B[0], T_PLUME_B[1])
                        .m_171481_(-1.5F, -6.0F, 0.0F, 3.0F, 6.0F, 0.0F),
                PartPose.f_171404_);

        // This body builder carries three boxes. First comes the vanilla 8x12x4 torso at (16, 16),
        // then a jacket inflated by 0.35 and a belt band inflated by 0.55, both added through
        // at(b, ...). The larger inflation keeps the belt at y 8 to 10 outside the jacket.
        CubeListBuilder b = CubeListBuilder.m_171558_().m_171514_(16, 16).m_171481_(-4.0F, 0.0F, -2.0F, 8.0F,
                12.0F, 4.0F);
        at(b, T_JACKET).m_171488_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.35F));
        at(b, T_BELT).m_171488_(-4.0F, 8.0F, -2.0F, 8.0F, 2.0F, 4.0F, new CubeDeformation(0.55F));
        // All three boxes form one part, so jacket and belt always rotate with the torso; every
        // body kit part below is its child.
        PartDefinition body = root.m_171599_("body", b, PartPose.f_171404_);
        // z -2.7 puts the buckle just in front of the belt face, which lies at -2 minus the 0.55
        // inflation, or -2.55.
        body.m_171599_("buckle", at(T_BUCKLE).m_171481_(-1.0F, 0.0F, -0.5F, 2.0F, 2.0F, 1.0F),
                PartPose.m_171419_(0.0F, 8.0F, -2.7F));
        // Skirt panels hung from the belt: two in front, one behind.
        body.m_171599_("skirt_right", at(T_SKIRT_F).m_171481_(-4.45F, 0.0F, -0.5F, 4.0F, 8.0F, 1.0F),
                PartPose.m_171419_(0.0F, 10.0F, -2.42F));
        // The left panel reuses the front UV mirrored, so both front panels show the same art
        // reversed. Their inner edges at -0.45 and 0.45 leave a 0.9 px slit at the centre.
        body.m_171599_("skirt_left", at(T_SKIRT_F).m_171480_().m_171481_(0.45F, 0.0F, -0.5F, 4.0F, 8.0F, 1.0F),
                PartPose.m_171419_(0.0F, 10.0F, -2.42F));
        // The back panel hangs at z +2.42, opposite the front panels' -2.42; pose() rotates it
        // from whichever leg trails.
        body.m_171599_("skirt_back", at(T_SKIRT_B).m_171481_(-4.5F, 0.0F, -0.5F, 9.0F, 8.0F, 1.0F),
                PartPose.m_171419_(0.0F, 10.0F, 2.42F));
        // This z of -2.45 matches the value look() gives the badge when no chestplate is worn.
        body.m_171599_("badge", at(T_BADGE).m_171481_(0.0F, 0.0F, -0.5F, 2.0F, 2.0F, 1.0F),
                PartPose.m_171419_(1.2F, 2.4F, -2.45F));
        // Diagonal sash, front and back strips.
        body.m_171599_("sash_front", at(T_SASH).m_171481_(-1.0F, 0.0F, -0.5F, 2.0F, 10.0F, 1.0F),
                PartPose.m_171423_(-2.7F, 0.3F, -2.55F, 0.0F, 0.0F, -0.62F));
        // Same strip and same -0.62 roll as the front sash, only at z +2.55, so front and back
        // line up across the torso.
        body.m_171599_("sash_back", at(T_SASH).m_171481_(-1.0F, 0.0F, -0.5F, 2.0F, 10.0F, 1.0F),
                PartPose.m_171423_(-2.7F, 0.3F, 2.55F, 0.0F, 0.0F, -0.62F));
        // The pivot is at the cape's top edge (y 0.1), so pose()'s x rotation swings the cape out
        // from the shoulders.
        body.m_171599_("cape", at(T_CAPE).m_171481_(-4.5F, 0.0F, 0.0F, 9.0F, 7.0F, 1.0F),
                PartPose.m_171419_(0.0F, 0.1F, 2.45F));
        // Sheath, guard, hilt and pommel share one pivot at x 3.3, y 9, z 2.8. The guard, hilt and
        // pommel stack above it at negative y, and the 0.45 pitch tips them.
        body.m_171599_("scabbard", at(T_SCABBARD).m_171481_(-0.5F, 0.0F, -1.0F, 1.0F, 8.0F, 2.0F)
                        .m_171514_(T_GUARD[0], T_GUARD[1]).m_171481_(-0.5F, -1.0F, -1.5F, 1.0F, 1.0F, 3.0F)
                        .m_171514_(T_HILT[0], T_HILT[1]).m_171481_(-0.5F, -4.0F, -0.5F, 1.0F, 3.0F, 1.0F)
                        .m_171514_(T_POMMEL[0], T_POMMEL[1]).m_171488_(-0.5F, -5.0F, -0.5F, 1.0F, 1.0F, 1.0F,
                                new CubeDeformation(0.15F)),
                PartPose.m_171423_(3.3F, 9.0F, 2.8F, 0.45F, 0.0F, -0.3F));
        // Quiver with two crossed fletching planes on top.
        body.m_171599_("quiver", at(T_X_QUIVER).m_171481_(-1.0F, 0.0F, -1.0F, 2.0F, 6.0F, 2.0F)
                        .m_171514_(T_X_FLETCH_A[0], T_X_FLETCH_A[1]).m_171481_(-1.0F, -2.0F, 0.0F, 2.0F, 2.0F, 0.0F)
                        .m_171514_(T_X_FLETCH_B[0], T_X_FLETCH_B[1]).m_171481_(0.0F, -2.0F, -1.0F, 0.0F, 2.0F, 2.0F),
                PartPose.m_171423_(-3.2F, 8.4F, 3.3F, 0.25F, 0.0F, 0.32F));
        // Two small boxes, shrunk slightly by -0.05 and -0.1, hang at the front of the belt;
        // look() shows them only for the crossbowman.
        body.m_171599_("cranequin", at(T_X_CRANEQUIN).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F,
                        new CubeDeformation(-0.05F)).m_171514_(T_X_CRANK[0], T_X_CRANK[1])
                        .m_171488_(-0.5F, -0.5F, -1.9F, 3.0F, 1.0F, 1.0F, new CubeDeformation(-0.1F)),
                PartPose.m_171423_(2.3F, 10.6F, -3.0F, 0.0F, 0.0F, 0.5F));
        // Crossbow slung on the back: stock, two limbs, string and nut.
        body.m_171599_("back_bow", at(T_X_STOCK).m_171481_(-1.0F, 0.0F, -1.0F, 2.0F, 8.0F, 2.0F)
                        .m_171514_(T_X_LIMB[0], T_X_LIMB[1]).m_171481_(-3.5F, 0.5F, -0.5F, 3.0F, 1.0F, 1.0F)
                        .m_171514_(T_X_LIMB[0], T_X_LIMB[1]).m_171480_().m_171481_(0.5F, 0.5F, -0.5F, 3.0F, 1.0F, 1.0F)
                        .m_171555_(false).m_171514_(T_X_STRING[0], T_X_STRING[1])
                        .m_171481_(-3.5F, 0.5F, 0.75F, 7.0F, 1.0F, 0.0F).m_171514_(T_X_NUT[0], T_X_NUT[1])
                        .m_171481_(-0.5F, 5.0F, 1.0F, 1.0F, 2.0F, 1.0F),
                PartPose.m_171419_(0.0F, 3.0F, 4.6F));
        // Shoulder collar inflated by 0.4; look() shows it only for a medic without a chestplate.
        body.m_171599_("cowl", at(T_D_COWL).m_171488_(-4.5F, -0.5F, -2.5F, 9.0F, 3.0F, 5.0F,
                new CubeDeformation(0.4F)), PartPose.f_171404_);
        // Front and back straps both pivot at x 2.9 with a +0.6 roll, a diagonal that mirrors the
        // sapper bands at x -2.9 with -0.6.
        body.m_171599_("strap_front", at(T_D_STRAP).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 10.0F, 1.0F),
                PartPose.m_171423_(2.9F, 0.6F, -2.62F, 0.0F, 0.0F, 0.6F));
        body.m_171599_("strap_back", at(T_D_STRAP).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 10.0F, 1.0F),
                PartPose.m_171423_(2.9F, 0.6F, 2.62F, 0.0F, 0.0F, 0.6F));
        // Medic satchel on the back with two rolls on top.
        body.m_171599_("satchel", at(T_D_SATCHEL).m_171481_(-2.0F, 0.0F, 0.0F, 4.0F, 3.0F, 2.0F)
                        .m_171514_(T_D_ROLLS[0], T_D_ROLLS[1]).m_171488_(-1.7F, -1.0F, 0.0F, 1.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.1F))
                        .m_171514_(T_D_ROLLS[0], T_D_ROLLS[1]).m_171488_(0.2F, -1.0F, 0.0F, 1.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.1F)),
                PartPose.m_171419_(-2.6F, 8.6F, 2.5F));
        // Three vials on the front of the belt.
        body.m_171599_("vials", at(T_D_VIAL_R).m_171481_(-3.6F, 0.0F, -0.5F, 1.0F, 2.0F, 1.0F)
                        .m_171514_(T_D_VIAL_G[0], T_D_VIAL_G[1]).m_171481_(-2.3F, 0.0F, -0.5F, 1.0F, 2.0F, 1.0F)
                        .m_171514_(T_D_VIAL_A[0], T_D_VIAL_A[1]).m_171481_(-1.0F, 0.0F, -0.5F, 1.0F, 2.0F, 1.0F),
                PartPose.m_171419_(0.0F, 9.3F, -2.9F));
        // Engineer's belt: a hammer and a pouch.
        body.m_171599_("e_hammer", at(T_E_HANDLE).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F)
                        .m_171514_(T_E_HEAD[0], T_E_HEAD[1]).m_171481_(-1.5F, -1.0F, -0.5F, 3.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-3.0F, 9.0F, -2.7F, 0.0F, 0.0F, 0.15F));
        // The pouch sits on the belt front at x 2.4, opposite the hammer at x -3.0.
        body.m_171599_("e_pouch", at(T_E_POUCH).m_171481_(-1.5F, 0.0F, -0.5F, 3.0F, 3.0F, 1.0F),
                PartPose.m_171419_(2.4F, 9.8F, -2.7F));
        // Sapper's mantle, bandolier with pouches, and satchel.
        body.m_171599_("s_mantle", at(T_S_MANTLE).m_171488_(-4.5F, -0.5F, -2.5F, 9.0F, 3.0F, 5.0F,
                new CubeDeformation(0.42F)), PartPose.f_171404_);
        // The front band carries two 1 px pouches at y 3 and 6, inflated by 0.2; the back band is
        // a bare strip.
        body.m_171599_("s_band_front", at(T_S_BAND).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 10.0F, 1.0F)
                        .m_171514_(T_S_POUCHES[0], T_S_POUCHES[1]).m_171488_(-1.0F, 3.0F, -1.2F, 1.0F, 1.0F, 1.0F,
                                new CubeDeformation(0.2F))
                        .m_171514_(T_S_POUCHES[0], T_S_POUCHES[1]).m_171488_(-1.0F, 6.0F, -1.2F, 1.0F, 1.0F, 1.0F,
                                new CubeDeformation(0.2F)),
                PartPose.m_171423_(-2.9F, 0.6F, -2.62F, 0.0F, 0.0F, -0.6F));
        body.m_171599_("s_band_back", at(T_S_BAND).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 10.0F, 1.0F),
                PartPose.m_171423_(-2.9F, 0.6F, 2.62F, 0.0F, 0.0F, -0.6F));
        // Sits at x 1.8 on the back. The medic satchel sits at -2.6, but only one of the two kinds
        // shows at a time.
        body.m_171599_("s_satchel", at(T_S_SATCHEL).m_171481_(-2.0F, 0.0F, 0.0F, 4.0F, 4.0F, 2.0F),
                PartPose.m_171419_(1.8F, 8.2F, 2.5F));
        // Belt knot with two hanging tails.
        body.m_171599_("n_knot", at(T_N_KNOT).m_171481_(-1.5F, 0.0F, -0.5F, 3.0F, 2.0F, 1.0F),
                PartPose.m_171419_(0.0F, 8.0F, -2.95F));
        // The two tails mirror each other in x and roll (±0.14), and both tilt forward by -0.08.
        body.m_171599_("n_tail_l", at(T_N_TAIL).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F),
                PartPose.m_171423_(0.8F, 9.6F, -2.95F, -0.08F, 0.0F, -0.14F));
        body.m_171599_("n_tail_r", at(T_N_TAIL).m_171480_().m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F),
                PartPose.m_171423_(-0.8F, 9.6F, -2.95F, -0.08F, 0.0F, 0.14F));
        // Hood lying down around the shoulders.
        body.m_171599_("y_hood", at(T_Y_HOOD).m_171488_(-4.5F, -0.6F, -2.5F, 9.0F, 3.0F, 5.0F,
                new CubeDeformation(0.42F)), PartPose.f_171404_);
        // Placed at MEDAL_Z so that look()'s chestplate offset starts from the same value.
        body.m_171599_("y_medal", at(T_Y_MEDAL).m_171481_(-1.5F, 0.0F, -0.5F, 3.0F, 5.0F, 1.0F),
                PartPose.m_171419_(-0.3F, 3.0F, MEDAL_Z));

        // Arms: vanilla arm plus a sleeve and a cuff.
        PartDefinition rightArm = root.m_171599_("right_arm",
                CubeListBuilder.m_171558_().m_171514_(40, 16).m_171481_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                        .m_171514_(T_SLEEVE[0], T_SLEEVE[1]).m_171488_(-3.0F, -2.0F, -2.0F, 4.0F, 7.0F, 4.0F,
                                new CubeDeformation(0.3F))
                        .m_171514_(T_CUFF[0], T_CUFF[1]).m_171488_(-3.0F, 5.5F, -2.0F, 4.0F, 4.0F, 4.0F,
                                new CubeDeformation(0.35F)),
                PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        // Two-layer pauldron over the shoulder.
        rightArm.m_171599_("pauldron", at(T_M_PAULDRON).m_171481_(-3.5F, -2.6F, -2.5F, 5.0F, 3.0F, 5.0F)
                .m_171514_(T_M_PAULDRON[0], T_M_PAULDRON[1]).m_171488_(-3.4F, 0.1F, -2.4F, 5.0F, 3.0F, 5.0F,
                        new CubeDeformation(-0.3F)), PartPose.f_171404_);
        // A bandage roll at the right hand; look() shows it only while a medic is bandaging.
        rightArm.m_171599_("roll", at(T_D_ROLL).m_171481_(-3.5F, 8.4F, -1.0F, 5.0F, 2.0F, 2.0F), PartPose.f_171404_);
        // Microphone in the right hand; cord() drops it by CORD_DROP while the whip act runs.
        rightArm.m_171599_("y_mic", at(T_Y_MIC).m_171481_(-1.5F, 9.0F, -0.5F, 1.0F, 3.0F, 1.0F)
                .m_171514_(T_Y_MIC_HEAD[0], T_Y_MIC_HEAD[1]).m_171481_(-2.0F, 11.6F, -1.0F, 2.0F, 2.0F, 2.0F),
                PartPose.f_171404_);
        // Cord as a chain of four links, each nested in the previous one.
        PartDefinition link = rightArm.m_171599_("y_cord_0", at(T_Y_MIC).m_171488_(-0.5F, 0.0F, -0.5F, 1.0F,
                3.0F, 1.0F, new CubeDeformation(-0.25F)), PartPose.m_171419_(-1.0F, 10.0F, 0.0F));
        // Links 1 to 3 are each a child of the previous link, offset CORD_LINK down. Rotating an
        // upper link would therefore carry every link below it.
        for (int i = 1; i < 4; i++) {
            link = link.m_171599_("y_cord_" + i, at(T_Y_MIC).m_171488_(-0.5F, 0.0F, -0.5F, 1.0F, 3.0F, 1.0F,
                    new CubeDeformation(-0.25F)), PartPose.m_171419_(0.0F, CORD_LINK, 0.0F));
        }

        // Mirrored arm texture. The mirror set before the first box also applies to the sleeve and
        // cuff.
        PartDefinition leftArm = root.m_171599_("left_arm",
                CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_().m_171481_(-1.0F, -2.0F, -2.0F,
                        4.0F, 12.0F, 4.0F)
                        .m_171514_(T_SLEEVE[0], T_SLEEVE[1]).m_171488_(-1.0F, -2.0F, -2.0F, 4.0F, 7.0F, 4.0F,
                                new CubeDeformation(0.3F))
                        .m_171514_(T_CUFF[0], T_CUFF[1]).m_171488_(-1.0F, 5.5F, -2.0F, 4.0F, 4.0F, 4.0F,
                                new CubeDeformation(0.35F)).m_171555_(false),
                PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        // Mirror of the right pauldron.
        leftArm.m_171599_("pauldron", at(T_M_PAULDRON).m_171480_().m_171481_(-1.5F, -2.6F, -2.5F, 5.0F, 3.0F, 5.0F)
                .m_171514_(T_M_PAULDRON[0], T_M_PAULDRON[1]).m_171488_(-1.6F, 0.1F, -2.4F, 5.0F, 3.0F, 5.0F,
                        new CubeDeformation(-0.3F)), PartPose.f_171404_);

        // Both legs are built in one loop. The left flag mirrors the left leg's texture and places
        // it at x +1.9 instead of -1.9.
        for (String side : new String[]{"right_leg", "left_leg"}) {
            boolean left = side.startsWith("left");
            CubeListBuilder leg = CubeListBuilder.m_171558_().m_171514_(0, 16).m_171555_(left).m_171481_(-2.0F,
                    0.0F, -2.0F, 4.0F, 12.0F, 4.0F).m_171514_(T_BOOT[0], T_BOOT[1]).m_171488_(-2.0F, 7.0F, -2.0F,
                    4.0F, 5.0F, 4.0F, new CubeDeformation(0.3F)).m_171555_(false);
            PartDefinition l = root.m_171599_(side, leg, PartPose.m_171419_(left ? 1.9F : -1.9F, 12.0F, 0.0F));
            // Toe cap in front of the boot.
            l.m_171599_("toe", at(T_TOE).m_171555_(left).m_171481_(-2.0F, 10.3F, -3.2F, 4.0F, 2.0F, 1.0F),
                    PartPose.f_171404_);
        }
        // The texture size given here is the space every UV corner above was laid out in.
        return LayerDefinition.m_171565_(mesh, TEX_W, TEX_H);
    }

    /** True for vanilla crossbows and the rapid crossbow. */
    public static boolean crossbow(ItemStack stack) {
        // Checks only the item's class, so an empty stack counts as a crossbow only if its item is
        // one of these two classes.
        return stack.m_41720_() instanceof CrossbowItem || stack.m_41720_() instanceof RapidCrossbow;
    }

    /**
     * Runs each frame before m_6973_. It gathers everything the pose depends on from the entity
     * and stores it in this model, so the order of the setter calls below matters.
     */
    @Override
    public void m_6839_(Mercenary merc, float limbSwing, float amount, float partialTick) {
        ItemStack main = merc.m_21205_();
        ItemStack off = merc.m_21206_();
        boolean sleeping = merc.m_5803_();
        boolean xbow = crossbow(main);
        // The main-hand item counts as shown only if it is not empty and MercLook.inHand agrees
        // for this kind, weapon type, state and sleep. Its negation is passed on as handsEmpty, so
        // look() and the mic treat an item MercLook keeps out of the hand like an empty hand.
        boolean shown = !main.m_41619_()
                && MercLook.inHand(merc.kind(), xbow, merc.m_5912_() || merc.isChargingCrossbow(),
                        sleeping);
        // Flag 4 drives bandaging, which is suppressed while asleep. An elytra in the chest slot
        // counts as no chestplate, so torso parts do not move outward for it.
        look(merc.kind(), merc.rank(), !merc.m_6844_(EquipmentSlot.HEAD).m_41619_(),
                !merc.m_6844_(EquipmentSlot.CHEST).m_41619_()
                        && !(merc.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof ElytraItem),
                merc.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof ElytraItem,
                !merc.m_6844_(EquipmentSlot.FEET).m_41619_(), !shown,
                merc.flag(4) && !sleeping);
        // Runs after look(), so it overrides the headgear look() just turned on.
        if (sleeping) {
            asleep();
        }
        // Flag 16 is the bash and flag 32 the shout; both are forced off while asleep.
        acts(merc.flag(16) && !sleeping,
                merc.flag(32) && !sleeping);
        // Only kinds whose secret() is true pass their act to the pose. The engineer's act goes
        // separately through work(), which keeps only 8 and 9.
        int act = merc.kind().secret() && !sleeping ? merc.act() : 0;
        work(merc.kind() == MercKind.ENGINEER && !sleeping ? merc.act() : 0);
        // MercLook decides mic visibility from the kind, the empty hand, sleep and the act; the
        // same value goes to both friends() and cord().
        boolean micShown = MercLook.mic(merc.kind(), !shown, sleeping, act);
        // Guarding and kick time apply only to NBHEV. Flag 128 sets spin and flag 64 sets hype for
        // any kind, though nbhevPose reads only spinning and blimeyPose reads only hyped.
        friends(merc.kind() == MercKind.NBHEV && merc.m_5912_() && !sleeping,
                merc.flag(128) && !sleeping,
                merc.kind() == MercKind.NBHEV && !sleeping ? merc.m_21324_(partialTick) : 0,
                merc.flag(64) && !sleeping, micShown);
        // The punching arm is the main arm, or the opposite arm when the swinging hand is the off
        // hand.
        HumanoidArm fist = merc.f_20912_ == InteractionHand.OFF_HAND
                ? merc.m_5737_().m_20828_() : merc.m_5737_();
        nbhevMove(act, merc.actTime(partialTick), merc.actPhase(), fist == HumanoidArm.RIGHT);
        // Must follow nbhevMove, since cord() reads the stored act to decide whether the whip
        // drops the mic.
        cord(micShown);
        // Uses the time and phase nbhevMove just stored: act 2 at time 4 crouches, while act 2 at
        // time 12 does not.
        f_102817_ = crouches(act, moveTime, movePhase);
        // Checked in order: no shown item gives EMPTY, a charging crossbow gives CROSSBOW_CHARGE,
        // a crossbow while m_5912_ holds gives CROSSBOW_HOLD, and anything else gives ITEM.
        HumanoidModel.ArmPose right = !shown ? HumanoidModel.ArmPose.EMPTY
                : xbow && merc.isChargingCrossbow() ? HumanoidModel.ArmPose.CROSSBOW_CHARGE
                : xbow && merc.m_5912_() ? HumanoidModel.ArmPose.CROSSBOW_HOLD
                : HumanoidModel.ArmPose.ITEM;
        // A banner on the back leaves the left arm EMPTY whatever the off hand holds.
        boolean bannerOnBack = !MercBannerLayer.banner(merc).m_41619_();
        HumanoidModel.ArmPose left = off.m_41619_() || sleeping || bannerOnBack ? HumanoidModel.ArmPose.EMPTY
                // An off-hand item blocks while used from the off hand or while the blocking flag is set.
                : (merc.m_6117_() && merc.m_7655_() == InteractionHand.OFF_HAND) || merc.flag(8)
                ? HumanoidModel.ArmPose.BLOCK : HumanoidModel.ArmPose.ITEM;
        // Both arm poses must be set before super.m_6839_ runs.
        f_102816_ = right;
        f_102815_ = left;
        super.m_6839_(merc, limbSwing, amount, partialTick);
    }

    /** Shows and places the kit parts for the given kind, rank and worn gear. */
    public void look(MercKind kind, MercRank rank, boolean helmet, boolean chestplate, boolean elytra,
                     boolean boots, boolean handsEmpty, boolean bandaging) {
        // Stores kind, bandaging and chestplate for pose() and overPlate(). Every cached kit
        // part's visibility is then set again on each call, so no part keeps the previous entity's
        // setting.
        this.kind = kind;
        this.bandaging = bandaging;
        this.chestplate = chestplate;
        // MercLook.hat decides from kind, helmet and rank whether the kind's own headgear shows;
        // each headgear part below needs both that result and its own kind.
        boolean hat = MercLook.hat(kind, helmet, rank);
        boolean xbow = kind == MercKind.CROSSBOWMAN;
        boolean maa = kind == MercKind.MAN_AT_ARMS;
        boolean medic = kind == MercKind.MEDIC;
        boolean eng = kind == MercKind.ENGINEER;
        boolean bearer = kind == MercKind.STANDARD_BEARER;
        boolean sapper = kind == MercKind.SAPPER;
        boolean nbhev = kind == MercKind.NBHEV;
        boolean blimey = kind == MercKind.BLIMEY;
        kettle.f_104207_ = hat && xbow;
        bascinet.f_104207_ = hat && maa;
        hood.f_104207_ = sprig.f_104207_ = hat && medic;
        engCap.f_104207_ = engGoggles.f_104207_ = hat && eng;
        armingCap.f_104207_ = hat && bearer;
        coif.f_104207_ = hat && sapper;
        backCap.f_104207_ = hat && blimey;
        // f_102809_ stays visible unless a hat is shown for the man-at-arms, medic, standard
        // bearer or sapper; the other kinds keep it under any hat.
        f_102809_.f_104207_ = !hat || (!maa && !medic && !bearer && !sapper);
        nose.f_104207_ = true;
        plume.f_104207_ = MercLook.plume(rank);
        // The pose follows the kind's own headgear. A worn helmet, and the NBHEV in every case,
        // use PLUME_HELMET; kinds not listed, such as the medic, fall through to PLUME_HOOD.
        float[] p = !helmet && !nbhev ? xbow ? PLUME_KETTLE : maa ? PLUME_BASCINET
                : eng ? PLUME_CAP : bearer ? PLUME_ARMING
                : sapper ? PLUME_COIF : blimey ? PLUME_BACKCAP : PLUME_HOOD : PLUME_HELMET;
        // Entries 0 to 2 are the position and entries 3 and 4 the x and z rotations, with y
        // rotation left at 0. For the kettle that gives position (3.6, -9.6, 1.2) with tilts of
        // -0.45 and 0.3.
        plume.m_104227_(p[0], p[1], p[2]);
        plume.m_171327_(p[3], 0, p[4]);
        boolean badged = MercLook.badge(rank);
        badge.f_104207_ = sashFront.f_104207_ = sashBack.f_104207_ = badged;
        // Torso parts move outward to clear a worn chestplate.
        float out = chestplate ? OVER_PLATE : 0;
        // Over a chestplate the badge moves from -2.45 to -3.15 and the back sash from 2.55 to
        // 3.25. Front parts become more negative and back parts more positive.
        badge.f_104202_ = -2.45F - out;
        sashFront.f_104202_ = -2.55F - out;
        sashBack.f_104202_ = 2.55F + out;
        cape.f_104207_ = MercLook.cape(kind, rank, elytra);
        cape.f_104202_ = 2.45F + out;
        // The buckle is hidden under a chestplate and for NBHEV and blimey, whose belts carry the
        // knot and the medal.
        buckle.f_104207_ = !chestplate && !nbhev && !blimey;
        scabbard.f_104207_ = xbow || maa || bearer;
        engHammer.f_104207_ = engPouch.f_104207_ = eng;
        mantle.f_104207_ = sapper && !chestplate;
        bandFront.f_104207_ = bandBack.f_104207_ = sapSatchel.f_104207_ = sapper;
        quiver.f_104207_ = cranequin.f_104207_ = xbow;
        backBow.f_104207_ = MercLook.backCrossbow(kind, handsEmpty);
        // Like the cape, the slung crossbow moves back by the chestplate offset, from 4.6 to 5.3.
        backBow.f_104202_ = 4.6F + out;
        strapFront.f_104207_ = strapBack.f_104207_ = satchel.f_104207_ = vials.f_104207_ = medic;
        cowl.f_104207_ = medic && !chestplate;
        pauldronRight.f_104207_ = pauldronLeft.f_104207_ = maa && !chestplate;
        // Needs both the medic kind and the bandaging flag, so other kinds bandage with empty
        // hands.
        roll.f_104207_ = medic && bandaging;
        toeRight.f_104207_ = toeLeft.f_104207_ = MercLook.toeCaps(kind, boots);
        // The skirt hangs from the waistband; the legs swing freely inside the ring.
        skirtRight.f_104207_ = skirtLeft.f_104207_ = skirtBack.f_104207_ = MercLook.skirt(kind);
        knot.f_104207_ = tailRight.f_104207_ = tailLeft.f_104207_ = nbhev;
        hoodDown.f_104207_ = blimey && !chestplate;
        medal.f_104207_ = blimey;
        // -2.6 without a chestplate, -3.3 with one.
        medal.f_104202_ = MEDAL_Z - out;
        // Set here only for the blimey with an empty hand; friends() and cord() run later in the
        // same frame and revise it.
        mic.f_104207_ = blimey && handsEmpty;
        // Clears the whip drop on every call; cord() applies it again while the whip act runs.
        mic.f_104201_ = 0;
        // The cord links start hidden; cord() shows them only during the whip act.
        for (ModelPart l : cord) {
            l.f_104207_ = false;
        }
    }

    /** Per-frame state for guarding, spinning, kicking, hype and the microphone. */
    public void friends(boolean guard, boolean spin, float kick, boolean hype, boolean micShown) {
        // Called after asleep() in m_6839_. The mic can stay on here only if look() turned it on
        // and micShown is true.
        guarding = guard;
        spinning = spin;
        kickTime = kick;
        hyped = hype;
        this.micShown = micShown;
        mic.f_104207_ = mic.f_104207_ && micShown;
    }

    /** The current act, its time and phase, and which hand punches. */
    public void nbhevMove(int act, float time, boolean phase, boolean punchRight) {
        // Stores the act for any kind; m_6839_ passes act 0 for kinds that are not secret() and
        // while asleep. Time and phase are read by nbhevPose, blimeyPose and m_6839_'s crouch
        // check.
        move = act;
        moveTime = time;
        movePhase = phase;
        this.punchRight = punchRight;
    }

    /** Shows the mic; during the whip act (6) it drops and the cord links show. */
    public void cord(boolean micShown) {
        // Overwrites the mic's visibility with micShown outright, so this must run after
        // friends(). For a blimey with the mic shown and move 6, the mic drops to y 10.5 and all
        // four links show; any other act gives y 0 and hidden links.
        mic.f_104207_ = micShown;
        boolean whip = kind == MercKind.BLIMEY && micShown && move == 6;
        mic.f_104201_ = whip ? CORD_DROP : 0;
        for (ModelPart l : cord) {
            l.f_104207_ = whip;
        }
    }

    /** Whether the act crouches: act 2 for its first 10 ticks, act 3 in its second phase. */
    public static boolean crouches(int act, float time, boolean phase) {
        // Static so that m_6839_ can set the crouch state from the same values nbhevPose uses for
        // its crouch arms; both test time < 10 for act 2. Act 3 crouches only in its second phase,
        // because the first phase is the wind-up and kick.
        return (act == 2 && time < 10) || (act == 3 && phase);
    }

    /**
     * Set from flags 16 and 32. For kinds other than NBHEV and blimey, pose() gives shouting
     * precedence over bashing; blimeyPose uses shouting only with the mic shown.
     */
    public void acts(boolean bash, boolean shout) {
        bashing = bash;
        shouting = shout;
    }

    /** Hides all headgear and the mic while asleep and shows the hat layer. */
    public void asleep() {
        // Runs after look(), so it cancels the headgear, plume and mic look() chose; cord() later
        // sets the mic from micShown again.
        plume.f_104207_ = sprig.f_104207_ = hood.f_104207_ = bascinet.f_104207_ = kettle.f_104207_ = engCap.f_104207_
                = engGoggles.f_104207_ = armingCap.f_104207_ = coif.f_104207_ = backCap.f_104207_ = mic.f_104207_ = false;
        f_102809_.f_104207_ = true;
    }

    @Override
    public void m_6973_(Mercenary merc, float limbSwing, float amount, float age, float headYaw,
                        float headPitch) {
        // The vanilla animation must run first. pose() then overwrites selected rotations, and the
        // skirt and cape read the leg and body pitch that results.
        super.m_6973_(merc, limbSwing, amount, age, headYaw, headPitch);
        pose(amount, age);
    }

    /** Applies the action poses over the vanilla animation; runs after super.setupAnim. */
    public void pose(float amount, float t) {
        if (bandaging) {
            // A sine of amplitude 0.08 at 0.45 per tick offsets the two arms in opposite
            // directions. When the sine is 1, the right arm is at -1.07 and the left at -1.23.
            float work = Mth.m_14031_(t * 0.45F) * 0.08F;
            f_102811_.f_104203_ = BANDAGE_ARMS + work;
            f_102812_.f_104203_ = BANDAGE_ARMS - work;
            f_102811_.f_104204_ = -BANDAGE_IN;
            f_102812_.f_104204_ = BANDAGE_IN;
            f_102811_.f_104205_ = 0;
            f_102812_.f_104205_ = 0;
            // A head pitch already above 0.35 is kept rather than replaced.
            f_102808_.f_104203_ = Math.max(f_102808_.f_104203_, BANDAGE_LOOK);
        }
        // Kind poses exclude each other. Shouting and bashing apply here only to kinds other than
        // NBHEV and blimey, whose own methods handle the rest.
        if (kind == MercKind.NBHEV) {
            nbhevPose(t);
        } else if (kind == MercKind.BLIMEY) {
            blimeyPose(t);
        } else if (shouting) {
            // Both arms up, head back.
            f_102811_.f_104203_ = SHOUT_ARMS;
            f_102812_.f_104203_ = SHOUT_ARMS;
            f_102811_.f_104204_ = 0;
            f_102812_.f_104204_ = 0;
            f_102811_.f_104205_ = SHOUT_OUT;
            f_102812_.f_104205_ = -SHOUT_OUT;
            f_102808_.f_104203_ = SHOUT_LOOK;
        } else if (bashing) {
            // The left arm drives forward.
            f_102812_.f_104203_ = BASH_ARM;
            f_102812_.f_104204_ = BASH_IN;
            f_102812_.f_104205_ = 0;
        }
        // Engineer work: 8 circles both arms, 9 holds them forward as if carrying.
        if (this.work == 8) {
            f_102811_.f_104203_ = WHEEL_ARMS + WHEEL_CIRCLE * Mth.m_14031_(t * WHEEL_PACE);
            // The left arm's phase is offset by 0.6 radians, so the two arms circle out of step.
            f_102812_.f_104203_ = WHEEL_ARMS + WHEEL_CIRCLE * Mth.m_14031_(t * WHEEL_PACE + 0.6F);
            f_102811_.f_104204_ = -0.15F;
            f_102812_.f_104204_ = 0.15F;
            f_102811_.f_104205_ = 0.12F * Mth.m_14089_(t * WHEEL_PACE);
            f_102812_.f_104205_ = -0.12F * Mth.m_14089_(t * WHEEL_PACE + 0.6F);
        } else if (this.work == 9) {
            f_102811_.f_104203_ = CARRY_ARMS;
            f_102812_.f_104203_ = CARRY_ARMS;
            f_102811_.f_104204_ = -CARRY_IN;
            f_102812_.f_104204_ = CARRY_IN;
            f_102811_.f_104205_ = 0;
            f_102812_.f_104205_ = 0;
        }
        // Front panels follow a leg stepping forward, the back panel a leg stepping back; all
        // stay plumb against the body's pitch.
        float hang = -f_102810_.f_104203_;
        // Only a forward (negative) leg pitch moves a front panel. With the right leg at -0.5 and
        // no body pitch, the right panel goes to -0.5.
        skirtRight.f_104203_ = Math.min(0, f_102813_.f_104203_) + hang;
        skirtLeft.f_104203_ = Math.min(0, f_102814_.f_104203_) + hang;
        // The back panel follows whichever leg has the larger positive pitch. With legs at -0.5
        // and 0.5 it goes to 0.5, and with neither leg back it stays at 0.
        skirtBack.f_104203_ = Math.max(0, Math.max(f_102813_.f_104203_, f_102814_.f_104203_)) + hang;
        // Base tilt at standstill, lifting with walk speed plus a slow sway.
        cape.f_104203_ = 0.06F + 0.45F * Math.min(1, amount) + 0.03F * Mth.m_14031_(t * 0.09F) + hang;
        // Runs last, so f_102809_ takes the head's pose after every change above, including the
        // bandage and shout head pitches.
        f_102809_.m_104315_(f_102808_);
    }

    /**
     * The guard stance comes first and the act may then override it. Acts 2, 3 and 5 return early
     * and skip the spin and punch below, while acts 1 and 4 and no act fall through to them.
     */
    private void nbhevPose(float t) {
        // Guard stance for both arms while guarding, kicking, spinning or in acts 1-3.
        if (guarding || kickTime > 0 || spinning || move == 2
                || move == 3 || move == 1) {
            f_102811_.f_104203_ = GUARD_ARMS;
            f_102812_.f_104203_ = GUARD_ARMS;
            f_102811_.f_104204_ = -GUARD_IN;
            f_102812_.f_104204_ = GUARD_IN;
            f_102811_.f_104205_ = 0;
            f_102812_.f_104205_ = 0;
        }
        switch (move) {
            case 1 -> { // parry with one arm, by phase
                if (movePhase) {
                    f_102812_.f_104203_ = PARRY_ARM;
                    f_102812_.f_104204_ = PARRY_IN;
                } else {
                    f_102811_.f_104203_ = PARRY_ARM;
                    f_102811_.f_104204_ = -PARRY_IN;
                }
                // Added to the head pitch rather than set, so the parry look tilts whatever pitch
                // the vanilla animation or bandaging left.
                f_102808_.f_104203_ += PARRY_LOOK;
            }
            case 2 -> {
                // The threshold 10 matches crouches(), so the crouch arms show exactly while the
                // model crouches.
                if (moveTime < 10) { // crouched
                    arms(CROUCH_ARMS, -CROUCH_IN, CROUCH_ARMS, CROUCH_IN);
                    f_102811_.f_104205_ = -CROUCH_IN;
                    f_102812_.f_104205_ = CROUCH_IN;
                } else { // whirl: arms spread, right leg out
                    arms(0, 0, 0, 0);
                    f_102811_.f_104205_ = WHIRL_ARMS;
                    f_102812_.f_104205_ = -WHIRL_ARMS;
                    // Zeroing the right leg's pitch before the roll makes it swing straight out
                    // sideways, whatever the walk cycle was doing.
                    f_102813_.f_104203_ = 0;
                    f_102813_.f_104205_ = WHIRL_LEG;
                    f_102814_.f_104203_ = WHIRL_TUCK;
                    f_102814_.f_104205_ = 0;
                }
                return;
            }
            case 3 -> {
                if (movePhase) {
                    // The second phase keeps the guard stance and the crouch from crouches(), with
                    // no change to the legs.
                    return;
                }
                // The wind-up lasts 8 ticks before the kick. Its body lean is what the skirts and
                // cape cancel through hang in pose().
                if (moveTime < 8) { // wind-up: right leg back, body leaning
                    f_102813_.f_104203_ = COCK;
                    f_102813_.f_104205_ = 0;
                    f_102810_.f_104203_ = LEAN;
                } else { // flying kick
                    f_102813_.f_104203_ = FLY_KICK;
                    f_102814_.f_104203_ = FLY_TUCK;
                    f_102813_.f_104205_ = 0;
                    f_102814_.f_104205_ = 0;
                    // The right arm swings back to 0.9 while the left reaches forward to -1.4 and
                    // turns by 0.2.
                    arms(FLY_BACK, 0, FLY_ARM, 0.2F);
                }
                return;
            }
            case 4 -> { // Cry
                // Only the right arm and head change, so the left arm keeps the vanilla pose.
                f_102811_.f_104203_ = CRY_ARM;
                f_102811_.f_104204_ = 0;
                f_102811_.f_104205_ = 0.1F;
                f_102808_.f_104203_ = CRY_LOOK;
            }
            case 5 -> { // arms folded, head shaking
                arms(FOLD, -FOLD_IN, FOLD, FOLD_IN);
                f_102811_.f_104205_ = 0;
                f_102812_.f_104205_ = 0;
                // Head yaw shakes by up to 0.5 either way at 1.2 radians per tick, on top of the
                // yaw the head already had.
                f_102808_.f_104204_ += SHAKE * Mth.m_14031_(t * 1.2F);
                f_102808_.f_104203_ = SHAKE_LOOK;
                return;
            }
            default -> {
            }
        }
        // Spin takes precedence over the punch: with both active, only the leg goes out and the
        // arms keep the guard stance.
        if (spinning) {
            f_102813_.f_104203_ = 0.0f;
            f_102813_.f_104205_ = SPIN_LEG;
        } else if (kickTime > 0 && move != 4) {
            // Punch: the swinging arm goes from guard to punch and back while the torso twists.
            float p = Mth.m_14031_(3.1415927F * kickTime);
            ModelPart arm = punchRight ? f_102811_ : f_102812_;
            // The sign mirrors yaw between arms: -1 turns the right arm inward, and +1 the left.
            float in = punchRight ? -1 : 1;
            arm.f_104203_ = -1.2f + (PUNCH - GUARD_ARMS) * p;
            arm.f_104204_ = in * (0.3f + (PUNCH_IN - GUARD_IN) * p);
            arm.f_104205_ = 0;
            // The torso yaws toward the side opposite the punching arm's sign, by up to 0.25 at
            // the peak.
            f_102810_.f_104204_ = -in * PUNCH_TWIST * p;
            // Both shoulders move onto a circle of radius 5 around the body pivot so they follow
            // the twisted torso. At zero twist this gives x -5 and +5 with z 0, the arm pivots
            // from createBodyLayer.
            f_102811_.f_104202_ = Mth.m_14031_(f_102810_.f_104204_) * 5;
            f_102811_.f_104200_ = -Mth.m_14089_(f_102810_.f_104204_) * 5;
            f_102812_.f_104202_ = -Mth.m_14031_(f_102810_.f_104204_) * 5;
            f_102812_.f_104200_ = Mth.m_14089_(f_102810_.f_104204_) * 5;
        }
    }

    /**
     * Sets only pitch and yaw; each caller sets roll itself where it matters.
     */
    private void arms(float rightX, float rightY, float leftX, float leftY) {
        f_102811_.f_104203_ = rightX;
        f_102811_.f_104204_ = rightY;
        f_102812_.f_104203_ = leftX;
        f_102812_.f_104204_ = leftY;
    }

    /**
     * The whip and rap acts need the mic shown and return early, so they override hype and shout.
     * Hype and shout can both apply at once: hype moves the left arm and head, shout the right
     * arm.
     */
    private void blimeyPose(float t) {
        if (move == 6 && micShown) {
            // Whip: right arm swung out, left arm out for balance.
            f_102811_.f_104203_ = WHIP_UP;
            f_102811_.f_104204_ = 0;
            f_102811_.f_104205_ = WHIP_OUT;
            f_102812_.f_104203_ = 0;
            f_102812_.f_104204_ = 0;
            f_102812_.f_104205_ = -WHIP_BALANCE;
            return;
        }
        if (move == 7 && micShown) {
            f_102811_.f_104205_ = 0;
            // For its first 6 ticks the rap act holds the mic to the mouth; after that it thrusts
            // the mic forward.
            if (moveTime < 6) { // mic raised to the mouth
                f_102811_.f_104203_ = RAP_ARM;
                f_102811_.f_104204_ = -RAP_IN;
                f_102808_.f_104203_ = LEAN;
            } else { // mic thrust forward, left arm back
                f_102811_.f_104203_ = THRUST;
                f_102811_.f_104204_ = 0;
                f_102808_.f_104203_ = SONIC_LOOK;
                f_102812_.f_104203_ = SONIC_BACK;
                f_102812_.f_104204_ = 0;
                f_102812_.f_104205_ = -0.1F;
            }
            return;
        }
        if (hyped) {
            // Head nods and the left arm waves on the beat.
            float beat = Math.max(0, Mth.m_14031_(t * BEAT));
            f_102808_.f_104203_ += NOD * beat;
            // Uses the unclamped sine, so the left arm waves ±0.25 around SHOUT_ARMS through the
            // whole beat.
            f_102812_.f_104203_ = SHOUT_ARMS + 0.25F * Mth.m_14031_(t * BEAT);
            f_102812_.f_104204_ = 0;
            f_102812_.f_104205_ = -WAVE_OUT - 0.2F * beat;
        }
        if (shouting && micShown) {
            // Mic raised to the mouth.
            f_102811_.f_104203_ = RAP_ARM;
            f_102811_.f_104204_ = -RAP_IN;
            f_102811_.f_104205_ = 0;
        }
    }

    /** Keeps only the engineer work acts 8 and 9; anything else clears it. */
    public void work(int act) {
        // m_6839_ passes the act only for the engineer and passes 0 while asleep; any other value,
        // such as act 7, clears it.
        work = act == 8 || act == 9 ? act : 0;
    }

    public MercKind kind() {
        // The kind from the last look() call, or CROSSBOWMAN before the first one.
        return kind;
    }

    /** Whether the last look() was given a worn chestplate. */
    public boolean overPlate() {
        // Tells callers whether the last prepared entity wore a real chestplate, with an elytra
        // not counting.
        return chestplate;
    }
}
