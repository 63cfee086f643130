/*
 * Builds the netherite ballista's layer geometry and wraps the baked parts for drawing.
 * createBodyLayer assembles a part tree. Base and turret sit under the root, racks and the aim
 * part under the turret, and arms, string ends, nut, loaded bolt, wheel, mantlet and sight under
 * aim. The constructor hands the baked root and the tip names to BallistaModel, then looks up the
 * mantlet, sight and lens below the aim part. The lens is kept out of the normal turret pass and
 * drawn by renderLens, and riderView hides mantlet and sight while seated.
 */
package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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

/**
 * Netherite ballista model: a base, a rotating turret with side bolt racks,
 * and an aiming stock carrying segmented arms, the bowstring, a loaded bolt,
 * a winding wheel, a mantlet and a scoped sight.
 */
public class NetheriteBallistaModel extends BallistaModel {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation(
                    "zenrovel", "netherite_ballista"), "main");

    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 128;

    /**
     * Names for the tip_ children on every rack bolt and on the loaded bolt, also passed to the
     * base class; T_RTIP and T_LTIP are indexed by the same position, so all three arrays must
     * keep the same length and order.
     */
    static final String[] NETHERITE_TIPS = { "h", "f", "e", "c", "i" };

    // ---------------------------------------------------------------- arms ----
    private static final float ARM_X = 5.0F;
    private static final float ARM_Y = -1.5F;
    /**
     * The arm pivot (ARM_X, ARM_Y, ARM_Z) is used both for the first segment's pose and as the
     * start of the tip computation below.
     */
    private static final float ARM_Z = -15.5F;
    private static final float SEG_LEN = 4.0F;
    /**
     * Length of the last step in the tip computation; it equals SEG_LEN here, so all three steps
     * are 4 units.
     */
    private static final float CAP_AT = 4.0F;
    /**
     * Z of the nut on the aim part, far behind the arm pivot at ARM_Z.
     */
    private static final float NUT_DRAWN = 1.0F;
    // Yaw added per arm segment, in degrees.
    private static final float[] SEG_SWEEP = { 10, 10, 12 };
    // End point of the left arm chain; the bowstring ends are placed here.
    private static final float TIP_X;
    private static final float TIP_Z;
    static {
        // Walks the left arm chain in the aim part's frame: the angle accumulates each sweep
        // converted to radians (0.017453292 is pi/180), so the three steps point at 10, 20 and 32
        // degrees, and each step moves x and z by its length projected through that angle,
        // starting from (5, -15.5).
        float x = ARM_X, z = ARM_Z, a = 0.0F;
        for (int i = 0; i < SEG_SWEEP.length; i++) {
            a += SEG_SWEEP[i] * 0.017453292F;
            // Every step but the last uses SEG_LEN; the last uses CAP_AT.
            float l = i < SEG_SWEEP.length - 1 ? SEG_LEN : CAP_AT;
            x += l * Mth.m_14089_(a);
            z += l * Mth.m_14031_(a);
        }
        TIP_X = x; TIP_Z = z;
    }

    // ---------------------------------------------------------------- rack ----
    private static final float RACK_X = 10.0F;
    private static final float RACK_Y = 17.0F;
    private static final float RACK_Z = -3.0F;

    /**
     * 45 degrees in radians, used for the octagon copies and the rim spacing.
     */
    private static final float EIGHTH = 0.7853982F;

    // ------------------------------------------------------------ uv map ----
    private static final int[] T_BASE = {0, 25}, T_BASE_TOP = {0, 44},
        T_STOCK = {0, 0}, T_PLATE = {0, 60},
        T_LBOLT = {52, 0}, T_BEAM = {64, 25}, T_CHEEK = {60, 44},
        T_TABLE = {78, 60},
        T_RBOLT = {80, 44}, T_LEDGE = {48, 60}, T_MANTLET = {0, 73},
        T_CAP = {26, 73}, T_SPOKE = {44, 73}, T_CORNER = {66, 73},
        T_TUBE = {48, 73}, T_ARM = {0, 83},
        T_SEAT = {82, 73},
        T_PROD = {16, 83},
        T_BACKREST = {42, 83}, T_CHEEK_TOP = {60, 83},
        T_PROD2 = {76, 83},
        T_MOUNT = {102, 83}, T_LTIP_H = {20, 91},
        T_LTIP_F = {10, 91}, T_LTIP_E = {0, 91},
        T_LTIP_C = {114, 83},
        T_POST = {48, 91}, T_CHAIN = {40, 91}, T_VANE_V = {56, 91},
        T_BAND = {74, 91}, T_DRUM = {62, 91}, T_RTIP_H = {24, 96},
        T_RTIP_F = {16, 96}, T_RTIP_E = {8, 96},
        T_RTIP_C = {0, 96},
        T_EYEPIECE = {84, 91},
        T_OBJECTIVE = {108, 91}, T_HUB = {92, 91},
        T_NUT = {100, 91}, T_RIM = {116, 91},
        T_VANE_H = {40, 96}, T_AXLE = {56, 96}, T_HANGER = {86, 96},
        T_HANDLE = {98, 96}, T_RIVET = {108, 96}, T_STRING = {112, 96},
        T_LENS = {104, 96};
    private static final int[] T_LTIP_I = {30, 91}, T_RTIP_I = {32, 96};
    // Tip UVs indexed like NETHERITE_TIPS.
    private static final int[][] T_RTIP = {T_RTIP_H, T_RTIP_F, T_RTIP_E, T_RTIP_C, T_RTIP_I},
        T_LTIP = {T_LTIP_H, T_LTIP_F, T_LTIP_E, T_LTIP_C, T_LTIP_I};

    /**
     * Starts a new cube list with its texture offset at the given pair.
     */
    private static CubeListBuilder at(int[] t) {
        return CubeListBuilder.m_171558_().m_171514_(t[0], t[1]);
    }

    /**
     * Moves an existing list's texture offset so the next box is cut from a new region; boxes
     * added earlier keep theirs.
     */
    private static CubeListBuilder at(CubeListBuilder b, int[] t) {
        return b.m_171514_(t[0], t[1]);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        CubeListBuilder base = at(T_BASE).m_171481_(-8.0F, 21.0F, -8.0F, 16.0F, 3.0F, 16.0F);
        at(base, T_BASE_TOP).m_171481_(-7.5F, 20.0F, -7.5F, 15.0F, 1.0F, 15.0F);
        // Corner blocks, each with rivets on its two outer faces.
        for (int sx = 0; sx < 2; sx++) for (int sz = 0; sz < 2; sz++) {
                // x0 and z0 put each 4x4 block over a corner of the 16x16 base, half a unit past
                // its edge (-8.5 to -4.5 or 4.5 to 8.5).
                float x0 = sx == 0 ? -8.5F : 4.5F, z0 = sz == 0 ? -8.5F : 4.5F;
                // Mirroring is switched on for the second-column blocks and reset at once, since
                // the builder keeps the flag for every later box.
                at(base, T_CORNER).m_171555_(sx == 1).m_171481_(x0, 19.5F, z0, 4.0F, 5.0F, 4.0F).m_171555_(false);
                // fx and fz are the block's outer x and z faces, e.g. x0 = 4.5 gives fx = 8.5.
                float fx = sx == 0 ? x0 : x0 + 4.0F, fz = sz == 0 ? z0 : z0 + 4.0F;
                for (float y : new float[] { 21.0F, 23.0F }) {
                    // Each rivet is a unit box centred on the face and shrunk by 0.25 on every
                    // side; one goes on the x face and one on the z face at each of the two
                    // heights, 16 in all.
                    at(base, T_RIVET).m_171488_(fx - 0.5F, y - 0.5F, z0 + 1.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(-0.25F));
                    at(base, T_RIVET).m_171488_(x0 + 1.5F, y - 0.5F, fz - 0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(-0.25F));
                }
            }
        at(base, T_PLATE).m_171481_(-6.0F, 19.0F, -6.0F, 12.0F, 1.0F, 12.0F);
        root.m_171599_("base", base, PartPose.f_171404_);

        CubeListBuilder table = at(T_TABLE).m_171481_(-5.0F, 18.0F, -5.0F, 10.0F, 1.0F, 10.0F);
        for (int side = 0; side < 2; side++) {
            // The second cheek is mirrored; the flag stays on for the cheek top below and is
            // cleared after it.
            at(table, T_CHEEK).m_171555_(side == 1).m_171481_(side == 0 ? 3.0F : -6.0F, 10.0F, -3.5F, 3.0F, 8.0F, 7.0F);
            at(table, T_CHEEK_TOP).m_171481_(side == 0 ? 3.0F : -6.0F, 9.0F, -2.5F, 3.0F, 1.0F, 5.0F).m_171555_(false);
        }
        at(table, T_AXLE).m_171488_(-7.0F, 11.5F, -0.5F, 14.0F, 1.0F, 1.0F, new CubeDeformation(0.25F));
        at(table, T_BEAM).m_171481_(3.0F, 14.0F, 3.5F, 2.0F, 2.0F, 15.0F);
        // The second beam uses the no-argument mirror call and is reset the same way.
        at(table, T_BEAM).m_171480_().m_171481_(-5.0F, 14.0F, 3.5F, 2.0F, 2.0F, 15.0F).m_171555_(false);
        at(table, T_SEAT).m_171481_(-5.0F, 13.0F, 11.0F, 10.0F, 1.0F, 7.0F);
        at(table, T_BACKREST).m_171481_(-4.0F, 8.0F, 17.0F, 8.0F, 5.0F, 1.0F);

        // The turret pose is zero, so its boxes share the base's coordinates.
        PartDefinition turret = root.m_171599_("turret", table, PartPose.f_171404_);
        // Copies of the table and axle turned by 45 degrees so both read as octagons.
        turret.m_171599_("table_oct", at(T_TABLE).m_171488_(
                -5.0F, 18.0F, -5.0F, 10.0F, 1.0F, 10.0F, new CubeDeformation(-0.05F)),
                PartPose.m_171430_(0.0F, EIGHTH, 0.0F));
        // The box moves to y -0.5 and the pose to y 12, so it covers the same span as the axle
        // above (11.5 to 12.5) but turns about its own centre line; the smaller x inflation keeps
        // its ends inside the original's.
        turret.m_171599_("axle_oct", at(T_AXLE).m_171488_(
                -7.0F, -0.5F, -0.5F, 14.0F, 1.0F, 1.0F, new CubeDeformation(0.2F, 0.25F, 0.25F)),
                PartPose.m_171423_(0.0F, 12.0F, 0.0F, EIGHTH, 0.0F, 0.0F));

        // Side racks, each holding four spare bolts with every tip variant.
        for (int side = 0; side < 2; side++) {
            boolean lf = side == 0;
            // inward is +1 for the left rack and -1 for the right; x0 keeps the rail on the outer
            // side of the rack pivot, reaching out to x 13 or -13.
            float inward = lf ? 1.0F : -1.0F, x0 = lf ? 0.0F : -3.0F;
            CubeListBuilder rail = at(T_LEDGE).m_171555_(!lf).m_171481_(x0, 0.0F, -6.0F, 3.0F, 1.0F, 12.0F);
            for (float z : new float[] { -6.0F, 5.0F }) {
                // ix matches x0, while ux runs each hanger five units toward the turret centre.
                float ix = lf ? 0.0F : -3.0F, ux = lf ? -5.0F : 0.0F;
                at(rail, T_POST).m_171481_(ix, -4.0F, z, 3.0F, 4.0F, 1.0F);
                at(rail, T_HANGER).m_171481_(ux, -4.0F, z, 5.0F, 1.0F, 1.0F);
            }
            for (float z : new float[] { -3.0F, 2.0F })
                at(rail, T_CHAIN).m_171488_(lf ? 0.0F : -3.0F, -4.0F, z, 3.0F, 4.0F, 1.0F, new CubeDeformation(0.15F));
            // Clears the mirror flag set when the rail was started.
            rail.m_171555_(false);
            PartDefinition rk = turret.m_171599_(lf ? "rack_left" : "rack_right", rail,
                    PartPose.m_171419_(inward * RACK_X, RACK_Y, RACK_Z));
            for (int i = 0; i < 4; i++) {
                // Two columns and two rows: i%2 picks x 0.5 or 2.5 (times inward) and i/2 picks y
                // -1.5 or -3, so i = 3 gives x 2.5*inward, y -3.
                float row = 0.5F + 2.0F * (i % 2), up = -1.5F - 1.5F * (i / 2);
                PartDefinition cell = rk.m_171599_("bolt" + i,
                    at(T_RBOLT).m_171481_(-0.5F, -0.5F, -6.5F, 1.0F, 1.0F, 13.0F),
                    PartPose.m_171419_(inward * row, up, 0.0F));
                // Every tip variant is added to each bolt at the same spot, just ahead of the
                // bolt's -6.5 end.
                for (int k = 0; k < NETHERITE_TIPS.length; k++)
                    cell.m_171599_("tip_" + NETHERITE_TIPS[k],
                        at(T_RTIP[k]).m_171481_(-1.0F, -1.0F, -8.5F, 2.0F, 2.0F, 2.0F), PartPose.f_171404_);
            }
        }

        // Stock boxes are in the aim frame, whose pivot is at y 12, the axle's centre.
        CubeListBuilder stock = at(T_STOCK).m_171481_(-2.0F, -1.0F, -17.0F, 4.0F, 3.0F, 22.0F);
        // Three bands slightly inflated around the stock at z -12, -5 and 2.
        for (float z : new float[] { -12.0F, -5.0F, 2.0F })
            at(stock, T_BAND).m_171488_(-2.0F, -1.0F, z, 4.0F, 3.0F, 1.0F, new CubeDeformation(0.3F));
        at(stock, T_PROD).m_171481_(-5.0F, -3.0F, -17.0F, 10.0F, 3.0F, 3.0F);
        at(stock, T_PROD2).m_171481_(-5.0F, 2.0F, -17.0F, 10.0F, 2.0F, 3.0F);
        at(stock, T_DRUM).m_171481_(-6.0F, -0.5F, -2.0F, 4.0F, 2.0F, 2.0F);
        PartDefinition aim = turret.m_171599_("aim",
            stock, PartPose.m_171419_(0.0F, 12.0F, 0.0F));

        // Drum copy pivoted at the drum's centre (y 0.5, z -1) and turned 45 degrees about x; the
        // -0.05 on x keeps its ends inside the drum.
        aim.m_171599_("drum_oct", at(T_DRUM).m_171488_(
                -6.0F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(-0.05F, 0.0F, 0.0F)),
                PartPose.m_171423_(0.0F, 0.5F, -1.0F, EIGHTH, 0.0F, 0.0F));

        // Each arm is a chain of segments, each turned by its SEG_SWEEP angle
        // relative to the previous one; the last segment carries the cap.
        for (int side = 0; side < 2; side++) {
            boolean lf = side == 0;
            float sign = lf ? 1.0F : -1.0F, x0 = lf ? 0.0F : -4.0F;
            // seg starts at aim and is replaced by each new segment, so each segment is a child of
            // the one before and inherits its offset and yaw.
            PartDefinition seg = aim;
            for (int i = 0; i < SEG_SWEEP.length; i++) {
                // Later segments are thinned in y and z by 0, 0.35 and 0.7 per side.
                float extra = 0.35F * i;
                // x0 puts the cube on the outer side of its pivot: 0 to 4 on the left, -4 to 0 on
                // the right.
                CubeListBuilder c = at(T_ARM).m_171555_(!lf)
                        .m_171488_(x0, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, new CubeDeformation(0.1F, -extra, -extra));
                // Only the last segment (i = 2) gets the cap, which reaches 2 units further out.
                if (i == SEG_SWEEP.length - 1)
                    at(c, T_CAP).m_171488_(lf ? 2.0F : -6.0F, -2.5F, -2.5F, 4.0F, 5.0F, 5.0F, new CubeDeformation(-0.25F));
                c.m_171555_(false);
                // The first segment is named per side and sits at the arm pivot; later ones are
                // seg1 and seg2, unique because each has a different parent, and each is offset
                // SEG_LEN along its parent's x and yawed by -sign times its sweep.
                seg = seg.m_171599_(i == 0 ? (lf ? "arm_left" : "arm_right") : "seg" + i, c,
                    i == 0 ? PartPose.m_171423_(sign * ARM_X, ARM_Y, ARM_Z, 0, -sign * SEG_SWEEP[0] * 0.017453292F, 0)
                    : PartPose.m_171423_(sign * SEG_LEN, 0, 0, 0, -sign * SEG_SWEEP[i] * 0.017453292F, 0));
            }
        }

        // The string ends sit at the precomputed tip, mirrored in x for the right; they are direct
        // children of aim, not of the arm chain.
        aim.m_171599_("string_left", at(T_STRING).m_171481_(0, -0.5F, -0.5F, 1, 1, 1), PartPose.m_171419_(TIP_X, ARM_Y, TIP_Z));
        aim.m_171599_("string_right", at(T_STRING).m_171481_(0, -0.5F, -0.5F, 1, 1, 1), PartPose.m_171419_(-TIP_X, ARM_Y, TIP_Z));
        aim.m_171599_("nut", at(T_NUT).m_171481_(-1, -1, -1, 2, 2, 2), PartPose.m_171419_(0, ARM_Y, NUT_DRAWN));

        // Loaded bolt with its tail vanes and one child per tip variant.
        PartDefinition bolt = aim.m_171599_("loaded",
            at(T_LBOLT).m_171481_(-0.5F, -2.0F, -19.0F, 1.0F, 1.0F, 19.0F)
                .m_171514_(T_VANE_V[0], T_VANE_V[1]).m_171481_(0.0F, -4.0F, -3.0F, 0.0F, 2.0F, 3.0F)
                .m_171514_(T_VANE_H[0], T_VANE_H[1]).m_171481_(-2.5F, -1.5F, -3.0F, 5.0F, 0.0F, 3.0F),
            PartPose.f_171404_);
        // All tip variants go on the loaded bolt, sharing the box just ahead of its -19 end.
        for (int k = 0; k < NETHERITE_TIPS.length; k++) {
            bolt.m_171599_("tip_" + NETHERITE_TIPS[k],
                at(T_LTIP[k]).m_171481_(-1.0F, -2.5F, -22.0F, 2.0F, 2.0F, 3.0F), PartPose.f_171404_);
        }
        // Winding wheel: hub, two crossed spokes with handles, eight rim pieces.
        PartDefinition wind = aim.m_171599_("wheel",
            at(T_HUB).m_171481_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F), PartPose.m_171419_(-6.5F, 0.5F, -1.0F));
        // Two spokes at 0 and 90 degrees about x, each with a handle past both ends.
        for (int s = 0; s < 2; s++) {
            wind.m_171599_("spoke" + s,
                at(T_SPOKE).m_171481_(-0.5F, -4.5F, -0.5F, 1, 9, 1)
                  .m_171514_(T_HANDLE[0], T_HANDLE[1]).m_171481_(-2, -5, -0.5F, 2, 1, 1)
                  .m_171514_(T_HANDLE[0], T_HANDLE[1]).m_171481_(-2, 4, -0.5F, 2, 1, 1),
                PartPose.m_171430_(s * 1.5707964F, 0.0F, 0.0F));
        }
        // Rim pieces sit 4.5 units out, each turned k*45 + 22.5 degrees: k = 0 at 22.5, k = 7 at
        // 337.5.
        for (int k = 0; k < 8; k++) {
            wind.m_171599_("rim" + k,
                at(T_RIM).m_171488_(-0.5F, -4.5F, -1.5F, 1, 1, 3, new CubeDeformation(0, 0, 0.16F)),
                PartPose.m_171430_(k * EIGHTH + EIGHTH * 0.5F, 0.0F, 0.0F));
        }

        aim.m_171599_("mantlet",
            at(T_MANTLET).m_171481_(-6.0F, -11.0F, -10.0F, 12.0F, 9.0F, 1.0F),
            PartPose.f_171404_);
        PartDefinition mnt = aim.m_171599_("sight",
            at(T_MOUNT).m_171481_(2.5F, -13.0F, -11.0F, 3.0F, 2.0F, 3.0F)
                .m_171514_(T_TUBE[0], T_TUBE[1]).m_171481_(3.0F, -15.0F, -13.0F, 2.0F, 2.0F, 7.0F)
                .m_171514_(T_EYEPIECE[0], T_EYEPIECE[1]).m_171481_(2.5F, -15.5F, -6.0F, 3.0F, 3.0F, 1.0F)
                .m_171514_(T_OBJECTIVE[0], T_OBJECTIVE[1]).m_171481_(2.5F, -15.5F, -14.0F, 3.0F, 3.0F, 1.0F),
            PartPose.f_171404_);
        // A zero-depth plane 0.05 in front of the objective face at z -14, kept as its own child
        // so it can be hidden and drawn apart.
        mnt.m_171599_("lens", at(T_LENS).m_171481_(3.0F, -15.0F, -14.05F, 2.0F, 2.0F, 0), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    public NetheriteBallistaModel(ModelPart root) {
        // The near and sight initializers run after super returns and before the next line, so
        // sight is ready for the lens lookup; aimPart must already work when super finishes.
        super(root, NETHERITE_TIPS);
        lens = sight.m_171324_("lens");
    }

    /**
     * near is the mantlet; all three parts belong to the aim subtree.
     */
    private final ModelPart lens, near = aimPart().m_171324_("mantlet"), sight = aimPart().m_171324_("sight");

    @Override
    public void renderTurret(PoseStack pose, VertexConsumer vc, int light, int overlay) {
        lens.f_104207_ = false; // drawn separately by renderLens
        super.renderTurret(pose, vc, light, overlay);
        // Visibility is restored so the flag is true outside this call.
        lens.f_104207_ = true;
    }

    /** Draws only the sight's lens, following the turret, aim and sight transforms. */
    public void renderLens(PoseStack pose, VertexConsumer vc, int light, int overlay) {
        // Nothing is drawn while the sight or the aim part is hidden, as while seated.
        if (!sight.f_104207_ || !aimPart().f_104207_) return;
        pose.m_85836_();
        // Applies the parent transforms in tree order, so the lens lands where the turret pass
        // would place it; the push before and pop after leave the caller's stack unchanged.
        turretPart().m_104299_(pose);
        aimPart().m_104299_(pose);
        sight.m_104299_(pose);
        // Drawn at full colour and alpha through the caller's consumer.
        lens.m_104306_(pose, vc, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        pose.m_85849_();
    }

    @Override
    public void riderView(boolean seated, float lookPitch) {
        // The base call runs first, so these two flags override anything it set.
        super.riderView(seated, lookPitch);
        // Mantlet and sight are hidden while seated.
        near.f_104207_ = !seated;
        sight.f_104207_ = !seated;
    }
}
