package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.BoltKind;

import net.minecraft.client.model.EntityModel;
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
import net.minecraft.world.item.ItemStack;

/**
 * The ballista: a fixed base, a turret that traverses about y, and an aim tree that pitches, with a
 * bolt rack on each side, a string drawn back by a nut, and a winding wheel.
 */
public class BallistaModel extends EntityModel<Ballista> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "ballista"), "main");

    /** Texture size in pixels. */
    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 64;

    /**
     * The aim tree pivots at this height, where the trunnion axle sits.
     */
    public static final float PIVOT_Y = 12.0f;

    private static final float ARM_X = 4.0f;         // arm root x in the aim tree
    private static final float ARM_Y = -1.5f;        // arm root height in the aim tree
    private static final float ARM_Z = -15.5f;       // arm root z in the aim tree

    // Length of each arm segment.
    private static final float SEG_LEN = 4.0f;

    // Yaw, in degrees, of each arm segment relative to the one before.
    private static final float[] SEG_SWEEP = {10.0f, 10.0f, 12.0f};
    private static final float CAP_AT = 4.0f;

    /**
     * The draw ends here, at the rear of the stock.
     */
    private static final float NUT_DRAWN = 1.0f;      // the nut's z at full draw

    private static final float RACK_X = 9.0f;     // rack offset from the centre line
    private static final float RACK_Y = 17.0f;    // the ledge's top face
    private static final float RACK_Z = -3.0f;

    // How far a rack leans over at full lean: 12 degrees.
    private static final float LEAN = (float) Math.toRadians(12.0);

    /** Bolt parts per rack. */
    public static final int RACK_BOLTS = 4;

    /** The rider's look pitch, in degrees, past which the aim tree is hidden. */
    public static final float RIDER_BOW_PITCH = 30.0f;


    // Tip part keys, in texture order.
    private static final String[] KIND =
            {"h", "f", "e", "i"};

    /** The key of a loaded bolt's part, for the {@link BoltKind} it is. */
    public static String tipOf(BoltKind kind) {
        return switch (kind) {
            case HEAVY -> "h";
            case FIRE -> "f";
            case EXPLOSIVE -> "e";
            case CRYSTAL -> "c";
            case FROST -> "i";
        };
    }

        /**
         * TIPS is the same array as KIND, so the default tip keys are exactly the baked ones.
         */
        protected static final String[] TIPS = KIND;


    /**
     * This is used to turn a second copy of a box by 45 degrees, so the pair reads as an octagon.
     */
    private static final float EIGHTH = (float) (Math.PI / 4); // an eighth of a turn, in radians

private static final float TIP_X; // the string's anchor at the end of the arm, in the aim tree's frame
static {
    // The arm segments in closed form: the anchor sits at the end of the last one.
    float x = ARM_X, z = ARM_Z;
    float a = 0;
    // The sweep is accumulated, so each segment's heading is the sum of all the sweeps so far: 10,
    // 20 and then 32 degrees. This repeats the chained segment poses in closed form, and its root
    // and lengths must stay equal to ARM_X, ARM_Z and SEG_LEN in the arm build.
    for (int i = 0; i < SEG_SWEEP.length; i++) {
        a += SEG_SWEEP[i] * ((float) Math.PI / 180);
        float l = i < SEG_SWEEP.length - 1 ? SEG_LEN : CAP_AT;
        x += l * Mth.m_14089_(a);
        z += l * Mth.m_14031_(a);
    }
    TIP_X = x;
    TIP_Z = z;

}

// ==== Texture map ====================================================================
    private static final int[] T_STOCK = {0, 0};
    private static final int[] T_LBOLT = {52, 0};
    private static final int[] T_BEAM = {92, 0};
    private static final int[] T_VANE_H = {92, 17};
    private static final int[] T_CHEEK = {108, 17};
    private static final int[] T_SPOKE = {124, 17};
    private static final int[] T_BASE = {52, 20};
    private static final int[] T_BASE_TOP = {0, 25};
    private static final int[] T_RIVET = {124, 27};
    private static final int[] T_STRING = {124, 29};
    private static final int[] T_CAP = {110, 31};
    private static final int[] T_RBOLT = {52, 37};
    private static final int[] T_LEDGE = {80, 37};
    private static final int[] T_PLATE = {0, 39};
    private static final int[] T_BRACKET = {40, 39};
    private static final int[] T_BACKREST = {110, 39};
    private static final int[] T_ARM = {114, 45};
    private static final int[] T_DRUM = {40, 47};
    private static final int[] T_TABLE = {0, 50};
    private static final int[] T_SEAT = {80, 50};
    private static final int[] T_PROD = {32, 51};
    private static final int[] T_CHEEK_TOP = {54, 51};
    private static final int[] T_LTIP_E = {66, 51};
    private static final int[] T_LTIP_F = {114, 51};
    private static final int[] T_LTIP_H = {54, 56};
    private static final int[] T_POST = {64, 56};
    private static final int[] T_STRAP = {72, 56};
    private static final int[] T_VANE_V = {114, 56};
    private static final int[] T_HUB = {120, 56};
    private static final int[] T_BAND = {32, 57};
    private static final int[] T_NUT = {42, 57};
    private static final int[] T_RIM = {80, 58};
    private static final int[] T_RTIP_E = {88, 58};
    private static final int[] T_RTIP_F = {96, 58};
    private static final int[] T_RTIP_H = {104, 58};
    private static final int[] T_AXLE = {0, 59};
    private static final int[] T_HANDLE = {26, 59};
    private static final int[] T_HANGER = {0, 61};
    private static final int[] T_RTIP_I = {10, 0};
    private static final int[] T_LTIP_I = {0, 0};
    private static final int[][] T_RTIP =
            {T_RTIP_H, T_RTIP_F, T_RTIP_E, T_RTIP_I};
    private static final int[][] T_LTIP =
            {T_LTIP_H, T_LTIP_F, T_LTIP_E, T_LTIP_I};


    private static final float TIP_Z;       // the string's anchor z, in the aim tree's frame

    private final ModelPart base;
    private final ModelPart turret;
    private final ModelPart aim;
    private final ModelPart rackLeft;
    private final ModelPart rackRight;
    // [rack][bolt] — every bolt is its own part, so which ones are drawn is set
    // where the contents are known, rather than being passed down on every render call.
    private final ModelPart[][] rackBolts = new ModelPart[2][RACK_BOLTS];
    /** [rack][bolt][tip]: one cube per {@link #tips} entry, only the matching {@link #tipOf kind} drawn. */
    private final ModelPart[][][] rackTips;
    private final ModelPart stringLeft;
    private final ModelPart stringRight;
    private final ModelPart nut;
    private final ModelPart loaded;
    private final ModelPart[] loadedTips;
    private final ModelPart wheel;
    /** The tip keys this model was built with: {@code pose()}'s kind loops iterate it, so a held kind with no matching tip shows no tip. The default is {@link #TIPS}. */
    private final String[] tips;

    /** The string ends' rest z, where the draw starts. */
    private final float tipZ;

    public BallistaModel(ModelPart root) { this(root, TIPS); }

    /** Build the model over an explicit {@code tips} set instead of the default {@link #TIPS}. {@code pose()} only ever shows a kind whose tip exists here. */
    protected BallistaModel(ModelPart root, String[] tips) {
        this.tips = tips;
        // Both tip arrays are sized from tips, not from KIND, so the pose() loops and the
        // constructor lookups stay the same length.
        this.rackTips = new ModelPart[2][RACK_BOLTS][tips.length];
        this.loadedTips = new ModelPart[tips.length];
        this.base = root.m_171324_("base");
        this.turret = root.m_171324_("turret");
        this.aim = turret.m_171324_("aim");
        this.rackLeft = turret.m_171324_("rack_left");
        this.rackRight = turret.m_171324_("rack_right");
        ModelPart[] racks = {rackLeft, rackRight};
        for (int rack = 0; rack < 2; rack++) {
            for (int i = 0; i < RACK_BOLTS; i++) {
                rackBolts[rack][i] = racks[rack].m_171324_("bolt" + i);
                for (int k = 0; k < tips.length; k++) {
                    // rackTips[..][..][k] and loadedTips[k] follow tips order. Each key must name
                    // a "tip_" child that createBodyLayer baked from KIND.
                    rackTips[rack][i][k] = rackBolts[rack][i].m_171324_("tip_" + tips[k]);
                }
            }
        }
        this.stringLeft = aim.m_171324_("string_left");
        this.stringRight = aim.m_171324_("string_right");
        this.nut = aim.m_171324_("nut");
        this.loaded = aim.m_171324_("loaded");
        for (int k = 0; k < tips.length; k++) {
            loadedTips[k] = loaded.m_171324_("tip_" + tips[k]);
        }
        this.wheel = aim.m_171324_("wheel");
        // The rest z is read back from the baked string part, so it always matches the anchor that
        // createBodyLayer placed. pose() must therefore not be what sets this value.
        this.tipZ = stringLeft.f_104202_;
    }


    /** Hooks for subclasses: the aim pivot and turret that {@code pose()} drives. */
    protected ModelPart aimPart() { return aim; }
    protected ModelPart turretPart() { return turret; }

    private boolean isTip(int k, BoltKind kind) {
        // A null kind matches no key, so no tip is shown.
        return kind != null && tips[k].equals(tipOf(kind));
    }

    // ---- Baking -------------------------------------------------------------------------

    private static CubeListBuilder at(int[] t) {
        return CubeListBuilder.m_171558_().m_171514_(t[0], t[1]);
    }

    private static CubeListBuilder at(CubeListBuilder b, int[] t) {
        return b.m_171514_(t[0], t[1]);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // ---- base: fixed, at the origin. ----
        CubeListBuilder base = at(T_BASE).m_171481_(-7f, 21f, -7f, 14f, 3f, 14f);
        at(base, T_BASE_TOP).m_171481_(-6.5f, 20f, -6.5f, 13f, 1f, 13f);
        for (int sx = 0; sx < 2; sx++) {
            for (int sz = 0; sz < 2; sz++) {
                float x = sx == 0 ? -7.5f : 4.5f, z = sz == 0 ? -7.5f : 4.5f;
                // Mirroring is turned on only for the far-x brackets and then reset, so the cubes
                // added after them are not mirrored.
                at(base, T_BRACKET).m_171555_(sx == 1).m_171481_(x, 19.5f, z, 3f, 5f, 3f).m_171555_(false);
                float ox = sx == 0 ? x : x + 3, oz = sz == 0 ? z : z + 3;
                for (float y : new float[] {21f, 23f}) {
                    at(base, T_RIVET).m_171488_(ox - 0.5f, y - 0.5f, z + 1f, 1f, 1f, 1f, new CubeDeformation(-0.25f));
                    at(base, T_RIVET).m_171488_(x + 1f, y - 0.5f, oz - 0.5f, 1f, 1f, 1f, new CubeDeformation(-0.25f));
                }
            }
        }
        at(base, T_PLATE).m_171481_(-5f, 19f, -5f, 10f, 1f, 10f);
        root.m_171599_("base", base, PartPose.f_171404_);

        // ---- turret: traverses about y. ----
        CubeListBuilder tb = at(T_TABLE).m_171481_(-4f, 18f, -4f, 8f, 1f, 8f);
        for (int s = 0; s < 2; s++) {
            // Mirroring carries over to the cheek top and is only reset after it. The right
            // cheek's cube and top are therefore both mirrored.
            at(tb, T_CHEEK).m_171555_(s == 1).m_171481_(s == 0 ? 3f : -5f, 10f, -3f, 2f, 8f, 6f);
            at(tb, T_CHEEK_TOP).m_171481_(s == 0 ? 3f : -5f, 9f, -2f, 2f, 1f, 4f).m_171555_(false);
        }
        at(tb, T_AXLE).m_171488_(-6f, 11.5f, -0.5f, 12f, 1f, 1f, new CubeDeformation(0.25f));
        at(tb, T_BEAM).m_171481_(3f, 14f, 3f, 2f, 2f, 15f);
        at(tb, T_BEAM).m_171480_().m_171481_(-5f, 14f, 3f, 2f, 2f, 15f).m_171555_(false);
        at(tb, T_SEAT).m_171481_(-5f, 13f, 11f, 10f, 1f, 7f);
        at(tb, T_BACKREST).m_171481_(-4f, 8f, 17f, 8f, 5f, 1f);
        PartDefinition turret = root.m_171599_("turret", tb, PartPose.f_171404_);

        // The table again, turned an eighth, to round its outline.
        turret.m_171599_("table_oct",
                at(T_TABLE).m_171488_(-4f, 18f, -4f, 8f, 1f, 8f, new CubeDeformation(-0.05f)),
                PartPose.m_171430_(0f, EIGHTH, 0f));
        // The trunnion axle, turned an eighth.
        turret.m_171599_("axle_oct",
                at(T_AXLE).m_171488_(-6f, -0.5f, -0.5f, 12f, 1f, 1f, new CubeDeformation(0.2f, 0.25f, 0.25f)),
                PartPose.m_171423_(0f, 12f, 0f, EIGHTH, 0f, 0f));

        // ---- rack (pivot ±9,17,-3): one each side, leaning out in pose(). ----
        // A ledge with posts, hangers and straps.
        for (int s = 0; s < 2; s++) {
            boolean left = s == 0;
            // A sign of +1 is the left side and -1 is the right, applied to every x offset on the
            // rack.
            float side = left ? 1f : -1.0f;
            CubeListBuilder ledge = at(T_LEDGE).m_171555_(!left)
                    .m_171481_(left ? 0f : -3f, 0f, -6f, 3f, 1f, 12f);
            for (float z : new float[] {-6f, 5f}) {
                at(ledge, T_POST).m_171481_(left ? 0f : -3f, -4f, z, 3f, 4f, 1f);
                at(ledge, T_HANGER).m_171481_(left ? -4f : 0f, -4f, z, 4f, 1f, 1f);
            }
            for (float z : new float[] {-3f, 2f}) {
                at(ledge, T_STRAP).m_171488_(left ? 0f : -3f, -4f, z, 3f, 4f, 1f, new CubeDeformation(0.15f));
            }
            // The reset keeps the ledge's mirroring from leaking into cubes built from this
            // builder later.
            ledge.m_171555_(false);
            PartDefinition rack = turret.m_171599_(left ? "rack_left" : "rack_right",
                    ledge, PartPose.m_171419_(side * RACK_X, RACK_Y, RACK_Z));
            // Four bolt parts per rack; pose() shows as many as the count calls for.
            for (int i = 0; i < RACK_BOLTS; i++) {
                // Two abreast, two rows high.
                float bx = 0.5f + 2.0f * (i % 2);
                // Bolt offsets give (0.5, -1.5), (2.5, -1.5), (0.5, -3) and (2.5, -3), with x
                // flipped by side on the right rack.
                float by = -1.5f - 1.5f * (i / 2);
                PartDefinition bolt = rack.m_171599_("bolt" + i,
                        at(T_RBOLT).m_171481_(-0.5f, -0.5f, -6.5f, 1f, 1f, 13f),
                        PartPose.m_171419_(side * bx, by, 0f));
                // Drawn only for the kind actually on the rack.
                for (int k = 0; k < KIND.length; k++) {
                    // Tip names come from KIND in texture order, matching T_RTIP and T_LTIP index
                    // by index.
                    bolt.m_171599_("tip_" + KIND[k],
                            at(T_RTIP[k]).m_171481_(-1.0f, -1.0f, -8.5f, 2f, 2f, 2f),
                            PartPose.f_171404_);
                }
            }
        }

        // ---- aim (pivot y=12): its X rotation pitches the whole weapon. ----
        CubeListBuilder ab = at(T_STOCK).m_171481_(-2f, -1f, -17f, 4f, 3f, 22f);
        // Iron collars around the stock.
        for (float z : new float[] {-12f, -5f, 2f}) {
            at(ab, T_BAND).m_171488_(-2f, -1f, z, 4f, 3f, 1f, new CubeDeformation(0.3f));
        }
        at(ab, T_PROD).m_171481_(-4f, -3f, -17f, 8f, 3f, 3f);
        at(ab, T_DRUM).m_171481_(-6f, -0.5f, -2f, 4f, 2f, 2f);
        PartDefinition aim = turret.m_171599_("aim", ab, PartPose.m_171419_(0f, PIVOT_Y, 0f));

        aim.m_171599_("drum_oct",
                at(T_DRUM).m_171488_(-6f, -1f, -1f, 4f, 2f, 2f, new CubeDeformation(-0.05f, 0f, 0f)),
                PartPose.m_171423_(0f, 0.5f, -1.0f, EIGHTH, 0f, 0f));

        for (int s = 0; s < 2; s++) {
            boolean left = s == 0;
            float sign = left ? 1f : -1.0f;
            float x0 = left ? 0f : -4f;
            PartDefinition prev = aim;
            for (int i = 0; i < SEG_SWEEP.length; i++) {
                // Each segment thinner than the last, so the arm tapers.
                float t = 0.3f * i;
                CubeListBuilder b = at(T_ARM).m_171555_(!left)
                        .m_171488_(x0, -1.5f, -1.5f, 4f, 3f, 3f, new CubeDeformation(0.1f, -t, -t));
                if (i == SEG_SWEEP.length - 1) {
                    // The cap the string is tied to.
                    at(b, T_CAP).m_171488_(left ? 2.5f : -5.5f, -2f, -2f, 3f, 4f, 4f,
                            new CubeDeformation(-0.25f));
                }
                b.m_171555_(false);
                // The first segment sits at the arm root, mirrored in x by sign, and each later
                // segment hangs SEG_LEN along its parent's x. TIP_X and TIP_Z depend on both of
                // these.
                PartPose pose = i == 0
                        ? PartPose.m_171423_(sign * 4f, ARM_Y, -15.5f, 0f,
                                -sign * SEG_SWEEP[0] * ((float) Math.PI / 180), 0f)
                        // Later segments hang off the end of the one before.
                        : PartPose.m_171423_(sign * SEG_LEN, 0, 0, 0f,
                                -sign * SEG_SWEEP[i] * ((float) Math.PI / 180), 0f);
                prev = prev.m_171599_(i == 0 ? (left ? "arm_left" : "arm_right") : "seg" + i, b, pose);
            }
        }

        // The left and right anchors are the same computed point, mirrored in x, and they share
        // the arm root height.
        aim.m_171599_("string_left", at(T_STRING).m_171481_(0f, -0.5f, -0.5f, 1f, 1f, 1f),
                PartPose.m_171419_(TIP_X, ARM_Y, TIP_Z));
        aim.m_171599_("string_right", at(T_STRING).m_171481_(0f, -0.5f, -0.5f, 1f, 1f, 1f),
                PartPose.m_171419_(-TIP_X, ARM_Y, TIP_Z));

        // The nut that holds the string; pose() slides it back with the draw.
        aim.m_171599_("nut", at(T_NUT).m_171481_(-1f, -1f, -1f, 2f, 2f, 2f),
                PartPose.m_171419_(0f, ARM_Y, 1.0f));

        // The bolt on the rail, with its vanes.
        PartDefinition loaded = aim.m_171599_("loaded",
                at(T_LBOLT).m_171481_(-0.5f, -2f, -19f, 1f, 1f, 19f)
                        .m_171514_(T_VANE_V[0], T_VANE_V[1]).m_171481_(0f, -4f, -3f, 0f, 2f, 3f)
                        .m_171514_(T_VANE_H[0], T_VANE_H[1]).m_171481_(-2.5f, -1.5f, -3f, 5f, 0f, 3f),
                PartPose.f_171404_);
        // Drawn only for the kind actually being carried.
        for (int k = 0; k < KIND.length; k++) {
            loaded.m_171599_("tip_" + KIND[k],
                    at(T_LTIP[k]).m_171481_(-1.0f, -2.5f, -22f, 2f, 2f, 3f),
                    PartPose.f_171404_);
        }

        // ---- wheel (pivot -6.5,0.5,-1): winds the string. ----
        PartDefinition wheel = aim.m_171599_("wheel", at(T_HUB).m_171481_(-1f, -1f, -1f, 2f, 2f, 2f),
                PartPose.m_171419_(-6.5f, 0.5f, -1.0f));
        // Two spokes crossed at 90 degrees.
        for (int sp = 0; sp < 2; sp++) {
            wheel.m_171599_("spoke" + sp,
                    at(T_SPOKE).m_171481_(-0.5f, -4.5f, -0.5f, 1f, 9f, 1f)
                            // Grips at the rim.
                            .m_171514_(T_HANDLE[0], T_HANDLE[1]).m_171481_(-2f, -5f, -0.5f, 2f, 1f, 1f)
                            .m_171514_(T_HANDLE[0], T_HANDLE[1]).m_171481_(-2f, 4f, -0.5f, 2f, 1f, 1f),
                    PartPose.m_171430_(sp * (float) (Math.PI / 2), 0f, 0f));
        }
        for (int p = 0; p < 8; p++) {
            wheel.m_171599_("rim" + p,
                    at(T_RIM).m_171488_(-0.5f, -4.5f, -1.5f, 1f, 1f, 3f, new CubeDeformation(0f, 0f, 0.16f)),
                    PartPose.m_171430_(p * (float) (Math.PI / 4) + (float) (Math.PI / 8), 0f, 0f));
        }

        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    // ==== Posing ========================================================================

    @Override
    public void m_6973_(Ballista b, float limbSwing, float limbSwingAmount, float ageInTicks,
            float headYaw, float headPitch) {
        // Everything is posed in pose().
    }

    /**
     * Pose the animated parts from entity state.
     *
     * @param elevation aim pitch in degrees
     * @param drawPhase fraction of the draw (0 … 1); 1 is fully drawn
     * @param onRack what each side carries, as returned by {@link #kinds}
     * @param counts how many each side holds, in the same order
     * @param nocked which side the loaded bolt comes off
     * @param leanLeft the left rack's lean, {@code 0 … 1}
     * @param leanRight the right rack's lean, {@code 0 … 1}
     */
    public void pose(float elevation, float drawPhase, BoltKind[] onRack,
            int[] counts, int nocked, float leanLeft, float leanRight) {
        // The aim pitch is converted from degrees to radians and applied about x at the aim pivot.
        aim.f_104203_ = elevation * ((float) Math.PI / 180);
        // The nut slides from the string's rest z to its drawn z, and both strings follow it.
        float nz = Mth.m_14179_(drawPhase, tipZ, NUT_DRAWN);
        nut.f_104202_ = nz;
        aimString(stringLeft, nz);
        aimString(stringRight, nz);
        // Two full turns of the wheel over the draw.
        wheel.f_104203_ = -drawPhase * (float) (Math.PI * 2) * 2f;

        // The racks are mirror images, so the two sides take opposite roll signs to lean the same
        // way relative to each side. A lean of 1 gives 12 degrees.
        rackLeft.f_104205_ = -LEAN * leanLeft;
        rackRight.f_104205_ = LEAN * leanRight;

        for (int s = 0; s < 2; s++) {
            // One bolt part shown per four bolts held, rounded up.
            int n = onRack[s] == null ? 0 : Math.min(RACK_BOLTS, (counts[s] + 4 - 1) / 4);
            for (int i = 0; i < RACK_BOLTS; i++) {
                rackBolts[s][i].f_104207_ = i < n;
                for (int k = 0; k < tips.length; k++) {
                    // Tip visibility is set even on hidden bolts. A hidden bolt part hides its tip
                    // children with it.
                    rackTips[s][i][k].f_104207_ = isTip(k, onRack[s]);
                }
            }
        }
        // The loaded bolt shows only at full draw; the tip shows which kind.
        BoltKind held = onRack[nocked];
        // The loaded bolt shows only once drawPhase reaches 1, and never when the nocked side
        // carries nothing.
        loaded.f_104207_ = held != null && drawPhase >= 1.0f;
        for (int k = 0; k < tips.length; k++) {
            loadedTips[k].f_104207_ = isTip(k, held);
        }
    }

    /**
     * Lay a string from the nut to a stave's grab point.
     */
    private static void aimString(ModelPart s, float nz) {
        // The nut sits on the centre line at x = 0, so the string's reach in x is just the negated
        // anchor x.
        float dx = -s.f_104200_;
        float dz = nz - s.f_104202_;
        float len = Mth.m_14116_(dx * dx + dz * dz);
        // The cube runs along +x: yaw it to point at the nut and stretch it to reach.
        s.f_104204_ = (float) Mth.m_14136_(-dz, dx);
        // The scale is clamped above zero so the string never collapses when the nut lies on the
        // anchor.
        s.f_233553_ = Math.max(0.01f, len);
        // The y and z scales are halved, so the 1x1 string cube draws half a pixel thick.
        s.f_233554_ = 0.5f;
        s.f_233555_ = 0.5f;
    }

    /**
     * What each side carries, and how many of it.
     *
     * @param into receives the counts; must be length 2
     */
    public static BoltKind[] kinds(Ballista b, int[] into) {
        // Index 0 is the left side and 1 is the right, the same order pose() uses for racks.
        BoltKind[] carried = new BoltKind[2];
        for (int s = 0; s < 2; s++) {
            ItemStack st = b.rack(s);
            carried[s] = BoltKind.of(st);
            // The count is the raw stack size. pose() converts it into visible parts.
            into[s] = st.m_41613_();
        }
        return carried;
    }

    /**
     * Hide the aim tree for a seated rider whose look pitch is past {@link #RIDER_BOW_PITCH}.
     */
    public void riderView(boolean riding, float elevation) {
        // The aim tree is hidden only when riding and the pitch is above the limit. At exactly
        // RIDER_BOW_PITCH it stays visible.
        aim.f_104207_ = !riding || elevation <= RIDER_BOW_PITCH;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer vc, int light, int overlay,
            float r, float g, float b, float a) {
        // The aim and rack parts are children of the turret, so drawing the base and turret draws
        // the whole model.
        base.m_104306_(pose, vc, light, overlay, r, g, b, a);
        turret.m_104306_(pose, vc, light, overlay, r, g, b, a);
    }

    /** The fixed base only. */
    public void renderBase(PoseStack pose, VertexConsumer vc, int light, int overlay) {
        base.m_104306_(pose, vc, light, overlay, 1f, 1f, 1f, 1f);
    }

    /** Everything above the base. */
    public void renderTurret(PoseStack pose, VertexConsumer vc, int light, int overlay) {
        turret.m_104306_(pose, vc, light, overlay, 1f, 1f, 1f, 1f);
    }
}
