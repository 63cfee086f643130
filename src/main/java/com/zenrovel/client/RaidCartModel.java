package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.entity.RaidCart;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The raid cart: a covered wagon with a swivelling fore-carriage, shafts,
 * a load that grows with the fill level and an anchor for a shown item.
 */
public class RaidCartModel extends EntityModel<RaidCart> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "raid_cart"), "main");

    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 128;

    /** Rear wheel radius, in pixels. */
    public static final float REAR_RADIUS = 8.0F;
    /** Front wheel radius, in pixels. */
    public static final float FRONT_RADIUS = 6.0F;
    /** How far ahead of the body the fore-carriage swivels. */
    public static final float KING_PIN_AHEAD = 11.0F;
    /** Largest fore-carriage swing, in radians. */
    public static final float MAX_STEER = 0.3F;
    /** Shaft pitch while not hitched. */
    public static final float SHAFT_DROP = 0.29F;

    /** Number of load props. */
    public static final int LOAD_PROPS = 6;

    /** Where the shown item sits, indexed by the number of props shown minus one. */
    private static final float[][] SHOW_AT = {
            { -4.5F, 5.0F, 13.0F }, { -4.5F, 5.0F, 13.0F }, { -4.5F, 5.0F, 13.0F },
            { -4.5F, 5.0F, 13.0F },
            {  0.0F, -0.5F, 13.0F },
            {  1.5F, -3.0F, 10.5F },
    };

    private final ModelPart root;
    private final ModelPart rearLeftWheel;
    private final ModelPart rearRightWheel;
    private final ModelPart fore;
    private final ModelPart shafts;
    private final ModelPart frontLeftWheel;
    private final ModelPart frontRightWheel;
    private final ModelPart loadGroup;
    private final ModelPart[] load = new ModelPart[LOAD_PROPS];
    private final ModelPart show;

    public static final int REIN_U = 110;
    public static final int REIN_V = 79;

    public RaidCartModel(ModelPart root) {
        this.root = root;
        this.rearLeftWheel = root.m_171324_("rear_left_wheel");
        this.rearRightWheel = root.m_171324_("rear_right_wheel");
        this.fore = root.m_171324_("fore");
        // The front wheels and shafts are children of fore, so the swing set on fore also carries
        // them.
        this.frontLeftWheel = fore.m_171324_("front_left_wheel");
        this.shafts = fore.m_171324_("shafts");
        this.frontRightWheel = fore.m_171324_("front_right_wheel");
        this.loadGroup = root.m_171324_("load");
        for (int i = 0; i < LOAD_PROPS; i++) {
            // Part names are numbered from 1 while the array starts at 0, so load[i] holds "load_"
            // + (i + 1).
            load[i] = loadGroup.m_171324_("load_" + (i + 1));
        }
        this.show = loadGroup.m_171324_("show");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // The side boards and cloth walls turn by -PI / 2 about x and PI / 2 about z, so their
        // long 38 or 27 edge runs along the cart.
        box(body, "floor",            6, 0,    0, -38, -2, 22, 38,  2, -11, 15, -19, -(float)Math.PI / 2, 0, 0);
        box(body, "side_left",       54, 0,   -5, -38, -1,  5, 38,  1,  10, 13, -19, -(float)Math.PI / 2, 0,  (float)Math.PI / 2);
        box(body, "side_right",      54, 0,   -5, -38, -1,  5, 38,  1, -11, 13, -19, -(float)Math.PI / 2, 0,  (float)Math.PI / 2);
        box(body, "front_board",      0, 103,   0, -1,  0, 20,  1,  1, -10, 13, -19,  0,  0, 0);
        box(body, "tail_board",      54,  99,   0, -2,  0, 20,  2,  1, -10, 13,  18,  0,  0, 0);
        box(body, "bench",           14,  92,   0, -4, -2, 18,  4,  2,  -9, 13, -17, -(float)Math.PI / 2, 0, 0);
        box(body, "footboard",       58, 79,   0, -8, -1, 16,  8,  1,  -8, 15, -27, -(float)Math.PI / 2, 0, 0);
        box(body, "rear_axle",        0, 99,   0, -2,  0, 25,  2,  2, -12.5F, 17, 8, 0, 0, 0);

        wheel(root, "rear_left_wheel",   12.5F,  16, 9, 8, 7, 92, 79,  94, 51,  94, 92);
        wheel(root, "rear_right_wheel",  -12.5F, 16, 9, 8, 7, 92, 79,  94, 51,  94, 92);

        // The fore-carriage swivels as one group: axle, bolster, shafts and front wheels.
        PartDefinition fore = root.m_171599_("fore", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0, 16, -11));
        box(fore, "front_axle",       0, 99,   0, -2,  0, 25,  2,  2, -12.5F,  3, -1, 0, 0, 0);
        box(fore, "bolster",         54, 92,   0, -4, -2, 18,  4,  2,  -9,  1, -2, -(float)Math.PI / 2, 0, 0);
        PartDefinition shafts = fore.m_171599_("shafts", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0, 0, 1.5F));
        box(shafts, "shaft_left",     0,  0,  -1, -50, -0.5F, 2, 50, 1, 7, 0, 0,
                (float)Math.PI / 2, 0.16023068F,  (float)Math.PI / 2);
        // The tips tilt by the opposite of the shaft's 0.16023068 so that they finish level with
        // it.
        box(shafts, "shaft_tip_left",  120, 92,  -1, -1.5F, -50, 2, 3, 2, 7, 0, 0, -0.16023068F, 0, 0);
        box(shafts, "shaft_right",    0,  0,  -1, -50, -0.5F, 2, 50, 1, -7, 0, 0,
                (float)Math.PI / 2, 0.16023068F,  (float)Math.PI / 2);
        box(shafts, "shaft_tip_right", 120, 92,  -1, -1.5F, -50, 2, 3, 2, -7, 0, 0, -0.16023068F, 0, 0);
        box(shafts, "crossbar",      96, 99,   0, -1,  0, 14,  1,  1, -7, -1.44F, -12.5F, 0, 0, 0);

        wheel(fore, "front_left_wheel",   12.5F,  2, 0, 6, 5, 0, 92,  54, 79,  94, 92);
        wheel(fore, "front_right_wheel",  -12.5F, 2, 0, 6, 5, 0, 92,  54, 79,  94, 92);

        // Load props, shown one after another as the fill rises.
        PartDefinition load = root.m_171599_("load", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        load.m_171599_("load_1",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 51).m_171481_(-4, -4, -3.5F, 8, 8, 7)
                        .m_171514_(108, 92).m_171481_(-1.5F, -5.5F, -1.5F, 3, 2, 3),
                PartPose.m_171423_(-4.5F, 9.0F, 13, 0, 0.250F, 0));
        box(load, "load_2",     98, 51, -3.5F, -3.5F, -3.5F, 7, 7, 7,  4.5F,  9.5F, 13.5F, 0, -0.120F, 0);
        box(load, "load_3",     98, 51, -3.5F, -3.5F, -3.5F, 7, 7, 7, -5.5F,  9.5F,  3.5F, 0,  0.100F, 0);
        load.m_171599_("load_4",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 51).m_171481_(-4, -4, -3.5F, 8, 8, 7)
                        .m_171514_(108, 92).m_171481_(-1.5F, -5.5F, -1.5F, 3, 2, 3),
                PartPose.m_171423_(5, 9, 2.5F, 0, -0.300F, 0));
        load.m_171599_("load_5",
                CubeListBuilder.m_171558_()
                        .m_171514_(28, 79).m_171481_(-3.5F, -3, -3, 7, 6, 6)
                        .m_171514_(108, 92).m_171481_(-1.5F, -4.5F, -1.5F, 3, 2, 3),
                PartPose.m_171423_(0, 2.5F, 13, -0.065306075F, 0.49607554F,
                         -0.13654445F));
        load.m_171599_("load_6",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 79).m_171481_(-4.5F, -4, -2.5F, 9, 8, 5)
                        .m_171514_(118, 79).m_171481_(-1.5F, -1.5F, 2, 3, 3, 2),
                PartPose.m_171423_(1.5F, -0.5F, 10.5F, 1.5416335F,
                        -0.3488328F,  0.08513905F));
        // Empty anchor for the shown item; moved per frame in pose().
        load.m_171599_("show", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        // Canopy: per side a wall, two shoulder slopes, then the roof, each with three hoops.
        box(body, "cloth_wall_left",      66,  0, -10, -27, 0, 10, 27, 1, 11,  8, -20, -(float)Math.PI / 2, 0, (float)Math.PI / 2);
        box(body, "hoop_0_wall_left",     60, 51,   0, -10, 0, 1, 15, 1, 11,  8, -19, 0, 0, 0);
        box(body, "hoop_1_wall_left",     60, 51,   0, -10, 0, 1, 15, 1, 11,  8,  -7, 0, 0, 0);
        box(body, "hoop_2_wall_left",     60, 51,   0, -10, 0, 1, 15, 1, 11,  8,   5, 0, 0, 0);
        box(body, "cloth_shoulder1_left",   0, 51,  -7, -27, 0, 7, 27, 1, 11, -2, -20, -(float)Math.PI / 2, 0,  1.2566371F);
        // PI / 2 / -5 is -PI / 10, about -0.314, which tilts these hoops to follow the first
        // shoulder slope.
        box(body, "hoop_0_shoulder1_left",114, 79,  0, -7, 0, 1, 7, 1, 11, -2, -19, 0, 0,  (float)Math.PI / 2 / -5);
        box(body, "hoop_1_shoulder1_left",114, 79,  0, -7, 0, 1, 7, 1, 11, -2,  -7, 0, 0,  (float)Math.PI / 2 / -5);
        box(body, "hoop_2_shoulder1_left",114, 79,  0, -7, 0, 1, 7, 1, 11, -2,   5, 0, 0,  (float)Math.PI / 2 / -5);
        box(body, "cloth_shoulder2_left",  32, 51, -6, -27, 0, 6, 27, 1, 8.836881F, -8.657395F, -20, -(float)Math.PI / 2, 0,  0.6632251F);
        box(body, "hoop_0_shoulder2_left", 64, 103, -6, -1, 0, 6, 1, 1, 8.836881F, -8.657395F, -19, 0, 0, 0.6632251F);
        box(body, "hoop_1_shoulder2_left", 64, 103, -6, -1, 0, 6, 1, 1, 8.836881F, -8.657395F,  -7, 0, 0, 0.6632251F);
        box(body, "hoop_2_shoulder2_left", 64, 103, -6, -1, 0, 6, 1, 1, 8.836881F, -8.657395F,   5, 0, 0, 0.6632251F);
        box(body, "cloth_wall_right",      88,  0, -10, -27, -1, 10, 27, 1, -11,  8, -20, -(float)Math.PI / 2, 0, (float)Math.PI / 2);
        box(body, "hoop_0_wall_right",    60, 51,  -1, -10, 0, 1, 15, 1, -11,  8, -19, 0, 0, 0);
        box(body, "hoop_1_wall_right",    60, 51,  -1, -10, 0, 1, 15, 1, -11,  8,  -7, 0, 0, 0);
        box(body, "hoop_2_wall_right",    60, 51,  -1, -10, 0, 1, 15, 1, -11,  8,   5, 0, 0, 0);
        box(body, "cloth_shoulder1_right",  16, 51,   0, -27, 0, 7, 27, 1, -11, -2, -20, -(float)Math.PI / 2, 0,
                -1.2566371F);
        // The right hoops mirror the left ones with the angle negated.
        box(body, "hoop_0_shoulder1_right",114, 79, -1, -7, 0, 1, 7, 1, -11, -2, -19, 0, 0, -((float)Math.PI / 2 / -5));
        box(body, "hoop_1_shoulder1_right",114, 79, -1, -7, 0, 1, 7, 1, -11, -2,  -7, 0, 0, -((float)Math.PI / 2 / -5));
        box(body, "hoop_2_shoulder1_right",114, 79, -1, -7, 0, 1, 7, 1, -11, -2,   5, 0, 0, -((float)Math.PI / 2 / -5));
        box(body, "cloth_shoulder2_right",  46, 51,  0, -27, 0, 6, 27, 1, -8.836881F, -8.657395F, -20, -(float)Math.PI / 2, 0, -0.6632251F);
        box(body, "hoop_0_shoulder2_right", 64, 103, 0, -1, 0, 6, 1, 1, -8.836881F, -8.657395F, -19, 0, 0, -0.6632251F);
        box(body, "hoop_1_shoulder2_right", 64, 103, 0, -1, 0, 6, 1, 1, -8.836881F, -8.657395F,  -7, 0, 0, -0.6632251F);
        box(body, "hoop_2_shoulder2_right", 64, 103, 0, -1, 0, 6, 1, 1, -8.836881F, -8.657395F,   5, 0, 0, -0.6632251F);
        box(body, "cloth_roof",           110, 0,   0, -27, -1, 8, 27, 1,  -4, -11.5F, -20, -(float)Math.PI / 2, 0, 0);
        box(body, "hoop_0_roof",          42, 103,  0, -1, 0, 10, 1, 1, -5, -12.5F, -19, 0, 0, 0);
        box(body, "hoop_1_roof",          42, 103,  0, -1, 0, 10, 1, 1, -5, -12.5F, -7, 0, 0, 0);
        box(body, "hoop_2_roof",          42, 103,  0, -1, 0, 10, 1, 1, -5, -12.5F,  5, 0, 0, 0);

        // Texture offsets above must fit within 128 by 128.
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /** Adds a single-cube part with the given texture offset, cube and pose. */
    private static void box(PartDefinition parent, String name, int u, int v,
                            float x, float y, float z, int dx, int dy, int dz,
                            float px, float py, float pz, float rx, float ry, float rz) {
        parent.m_171599_(name,
                CubeListBuilder.m_171558_().m_171514_(u, v)
                        .m_171481_(x, y, z, dx, dy, dz),
                PartPose.m_171423_(px, py, pz, rx, ry, rz));
    }

    /** One wheel: eight rim segments, four spokes across the hub and a hub,
     *  all under a group placed at the wheel's centre so it spins on its axle. */
    private static void wheel(PartDefinition parent, String name, float x, float y, float z,
                              int r, int f, int rU, int rV, int spU, int spV, int hU, int hV) {
        PartDefinition wheel = parent.m_171599_(name, CubeListBuilder.m_171558_(),
                PartPose.m_171419_(x, y, z));
        final int n = 8;
        for (int i = 0; i < n; i++) {
            // Eight segments spaced by PI / 4 go once around; each cube sits at radius r and the
            // wheel group's rotation spins them about the axle.
            final float a = (float) Math.PI * i / (n / 2F);
            wheel.m_171599_("rim_" + i,
                    CubeListBuilder.m_171558_().m_171514_(rU, rV)
                            .m_171481_(-1, -r, -f / 2.0F, 2, 2, f),
                    PartPose.m_171430_(a, 0, 0));
        }
        for (int i = 0; i < 4; i++) {
            // Four spokes spaced by PI / 4 span the full diameter, so together they form eight
            // half-spokes that line up with the rim segments.
            final float a = (float) Math.PI * i / 4.0F;
            // Spokes stop one pixel short of the rim on both ends.
            wheel.m_171599_("spoke_" + i,
                    CubeListBuilder.m_171558_().m_171514_(spU, spV)
                            .m_171481_(-0.5F, 1 - r, -0.5F, 1, 2 * r - 2, 1),
                    PartPose.m_171430_(a, 0, 0));
        }
        wheel.m_171599_("hub",
                CubeListBuilder.m_171558_().m_171514_(hU, hV)
                        .m_171481_(-2, -1.5F, -1.5F, 4, 3, 3),
                PartPose.f_171404_);
    }

    /** Does nothing; the cart is posed through pose(). */
    @Override
    public void m_6973_(RaidCart entity, float limbSwing, float limbSwingAmount,
                    float ageInTicks, float netHeadYaw, float headPitch) {}

    /**
     * Poses wheel roll, fore-carriage swing, shaft tilt, the visible load
     * props and the shown item's anchor.
     *
     * @param wheelRot   rear axle angle, radians
     * @param steer      fore-carriage swing, radians
     * @param loadFill   fill level of the load
     * @param hitched    whether the shafts are held level
     */
    public void pose(float wheelRot, float steer, int loadFill, boolean hitched) {
        // The rear wheels take the axle angle unchanged; only the front wheels are scaled.
        rearLeftWheel.f_104203_ = wheelRot;
        rearRightWheel.f_104203_ = wheelRot;
        // The smaller front wheels turn faster over the same distance.
        final float foreSpin = wheelRot * (REAR_RADIUS / FRONT_RADIUS);
        frontLeftWheel.f_104203_ = foreSpin;
        frontRightWheel.f_104203_ = foreSpin;
        // Steer is clamped here as well as in steerFor, so any value passed in stays within plus
        // or minus MAX_STEER.
        fore.f_104204_ = Mth.m_14036_(steer, -MAX_STEER, MAX_STEER);
        // Hitched, the shafts are level; loose, they drop.
        shafts.f_104203_ = hitched ? 0.0F : SHAFT_DROP;

        final int shown = loadProps(loadFill);
        for (int i = 0; i < LOAD_PROPS; i++) {
            // Props become visible in index order, so a higher fill only ever adds props and never
            // swaps one for another.
            load[i].f_104207_ = i < shown;
        }
        // With no props shown, the item uses the first anchor.
        final float[] at = SHOW_AT[Math.max(shown, 1) - 1];
        show.m_104227_(at[0], at[1], at[2]);
    }

    /** Props shown for a fill level: one per four units of fill, up to LOAD_PROPS. */
    public static int loadProps(int loadFill) {
        // Fill 0 or below shows nothing; otherwise fills 1 to 4 give one prop, 5 to 8 give two,
        // and 21 or more give all six, e.g. fill 9 gives 1 + 8 / 4 = 3.
        return loadFill <= 0 ? 0 : Math.min(LOAD_PROPS, 1 + (loadFill - 1) / 4);
    }

    /** Fore-carriage swing that points the shafts toward a puller at the given relative yaw, in degrees. */
    public static float steerFor(float relativeYaw) {
        // Wrapping first keeps the angle within -180 to 180 degrees, so yaws such as 350 and -10
        // give the same swing; 0.017453292 converts degrees to radians.
        float a = Mth.m_14177_(relativeYaw) * 0.017453292F;
        double pinToHitch = 1.5125000000000002;
        // The hitch point sits pinToHitch ahead of the pivot and the puller 0.95 from it at angle
        // a, so atan2 gives the swing toward the puller; at a relative yaw of 90 degrees this is
        // atan2(0.95, 1.5125), about 0.56, which is then clamped to 0.3.
        float steer = (float) Math.atan2(0.95 * Mth.m_14031_(a), pinToHitch + 0.95 * Mth.m_14089_(a));
        return Mth.m_14036_(steer, -MAX_STEER, MAX_STEER);
    }

    /** A copy of the shown item's anchor for a fill level. */
    public static float[] shownAnchor(int loadFill) {
        // The clone keeps callers from changing the shared anchor table that pose() reads each
        // frame.
        return SHOW_AT[Math.max(loadProps(loadFill), 1) - 1].clone();
    }

    /** Applies the transforms down to the shown item's anchor. */
    public void translateToShown(PoseStack pose) {
        root.m_104299_(pose);
        loadGroup.m_104299_(pose);
        show.m_104299_(pose);
    }

    public ModelPart root() {
        return root;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float red, float green,
            float blue, float alpha) {
        root.m_104306_(pose, buffer, light, overlay, red, green, blue, alpha);
    }
}
