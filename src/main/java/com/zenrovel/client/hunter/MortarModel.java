/*
 * Defines the mortar's three-part mesh and lets the renderer pose it each frame before drawing.
 * createBodyLayer nests a tube part inside a barrel part, beside a fixed bed, all on one root. The
 * constructor takes the baked root and keeps handles to the barrel and tube. Before each draw,
 * pose writes the barrel's pitch and the tube's slide into those parts, and the draw call then
 * renders the whole root.
 */
package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.hunter.Mortar;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * The mortar model: a static {@code bed} and a {@code barrel} that pitches on
 * its pivot, carrying a {@code tube} that slides back on recoil.
 */
public class MortarModel extends EntityModel<Mortar> {
    /**
     * MortarRenderer passes this key to its context to get the root part that it hands to the
     * constructor.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "mortar"), "main");

    /** 64×64 mortar atlas. */
    public static final int TEXTURE_WIDTH = 64;
    public static final int TEXTURE_HEIGHT = 64;

    /**
     * The barrel part's pose is built from (0, PIVOT_Y, 0). Its trunnions, which span -1.5..1.5 on
     * y, therefore sit at 13.5..16.5 in model space.
     */
    public static final float PIVOT_Y = 15.0F;
    /**
     * Scale for the tube's slide: a recoil value of 1 moves the tube 2 units, and 0.25 moves it
     * 0.5.
     */
    public static final float RECOIL = 2.0F;

    // Sheet regions (column, row) — all inside the 64×64 atlas.
    private static final int[] T_CHEEK_LOW = {0, 0};
    private static final int[] T_CHEEK_UP = {38, 0};
    private static final int[] T_BOLT = {60, 0};
    private static final int[] T_GRIP = {60, 2};
    private static final int[] T_ARM = {60, 4};
    private static final int[] T_KNOB = {38, 15};
    private static final int[] T_QUOIN = {44, 15};
    private static final int[] T_TUBE = {0, 20};
    private static final int[] T_LIP = {36, 21};
    private static final int[] T_HOOP = {36, 33};
    private static final int[] T_BREECH = {0, 38};
    private static final int[] T_TRUNNION = {22, 38};
    private static final int[] T_TRANSOM = {22, 44};
    private static final int[] T_HUB = {44, 44};
    private static final int[] T_CAP = {0, 49};
    private static final int[] T_STRAP = {16, 50};
    private static final int[] T_CASCABEL = {26, 50};

    private final ModelPart root;
    /**
     * Only barrel and tube are kept, because they are the only parts pose changes. The bed is
     * reached solely through root.
     */
    private final ModelPart barrel;
    private final ModelPart tube;

    public MortarModel(ModelPart root) {
        this.root = root;
        // The names and nesting looked up here must match createBodyLayer: barrel under root, and
        // tube under barrel.
        this.barrel = root.m_171324_("barrel");
        this.tube = barrel.m_171324_("tube");
    }

    /** Builder opened at an atlas region. */
    private static CubeListBuilder at(int[] tex) {
        // Starts a fresh builder, so each part begins its own cube list. The array is read as
        // column, then row.
        return CubeListBuilder.m_171558_().m_171514_(tex[0], tex[1]);
    }

    /** Add a cuboid to {@code b} at another atlas region. */
    private static CubeListBuilder at(CubeListBuilder b, int[] tex) {
        return b.m_171514_(tex[0], tex[1]);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // ---- bed: the cheeks, transoms, straps, bolts and the handspike arm ----
        CubeListBuilder b = at(T_CHEEK_LOW).m_171481_(-7.0F, 20.0F, -8.0F, 3.0F, 4.0F, 16.0F);
        at(b, T_CHEEK_UP).m_171481_(-7.0F, 13.0F, -4.0F, 3.0F, 7.0F, 8.0F);
        // The right-hand cheeks repeat the left ones at x = 4 instead of -7, so each 3-wide piece
        // spans 4..7 against -7..-4. The setting chained here is reset with false after the upper
        // cheek, so later cuboids do not carry it.
        at(b, T_CHEEK_LOW).m_171480_().m_171481_(4.0F, 20.0F, -8.0F, 3.0F, 4.0F, 16.0F);
        at(b, T_CHEEK_UP).m_171481_(4.0F, 13.0F, -4.0F, 3.0F, 7.0F, 8.0F).m_171555_(false);
        at(b, T_TRANSOM).m_171481_(-4.0F, 21.0F, -7.0F, 8.0F, 3.0F, 3.0F);   // near transom
        at(b, T_TRANSOM).m_171481_(-4.0F, 21.0F, 4.0F, 8.0F, 3.0F, 3.0F);    // far transom
        at(b, T_QUOIN).m_171481_(-2.0F, 20.0F, 1.0F, 4.0F, 1.0F, 5.0F);      // quoin
        // With width 4, the straps span -7.5..-3.5 and 3.5..7.5, overlapping each 3-wide cheek by
        // half a unit on both sides. At z -8.5 and 7.5 they sit just past the cheek ends at -8 and
        // 8. The caps span y 12.5..13.5, on top of the upper cheeks at 13.
        for (float x : new float[]{-7.5F, 3.5F}) {                           // axle straps + caps
            at(b, T_STRAP).m_171481_(x, 19.0F, -8.5F, 4.0F, 5.0F, 1.0F);
            at(b, T_STRAP).m_171481_(x, 19.0F, 7.5F, 4.0F, 5.0F, 1.0F);
            at(b, T_CAP).m_171481_(x, 12.5F, -2.0F, 4.0F, 1.0F, 4.0F);
        }
        // Bolts at x -7.5 and 6.5 stand half a unit proud of the cheeks' outer faces at -7 and 7.
        // Each pass adds five bolts: three low and two high.
        for (float x : new float[]{-7.5F, 6.5F}) {                           // iron bolts
            for (float z : new float[]{-6.5F, -0.5F, 5.5F})
                at(b, T_BOLT).m_171481_(x, 21.5F, z, 1.0F, 1.0F, 1.0F);
            at(b, T_BOLT).m_171481_(x, 15.0F, -3.5F, 1.0F, 1.0F, 1.0F);
            at(b, T_BOLT).m_171481_(x, 15.0F, 2.5F, 1.0F, 1.0F, 1.0F);
        }
        // The hub spans x 7..8, the arm 8..9 and the grip 9..10, stacking outward on the right
        // side only.
        at(b, T_HUB).m_171481_(7.0F, 20.5F, 2.5F, 1.0F, 2.0F, 2.0F);          // axle hub
        at(b, T_ARM).m_171481_(8.0F, 17.5F, 3.0F, 1.0F, 4.0F, 1.0F);          // handspike arm
        at(b, T_GRIP).m_171481_(9.0F, 17.5F, 3.0F, 1.0F, 1.0F, 1.0F);         // grip knob
        root.m_171599_("bed", b, PartPose.f_171404_);

        // ---- barrel: trunnions at the pivot, and the recoil tube ----
        PartDefinition barrel = root.m_171599_("barrel",
                at(T_TRUNNION).m_171481_(-8.0F, -1.5F, -1.5F, 4.0F, 3.0F, 3.0F).m_171480_()
                        .m_171481_(4.0F, -1.5F, -1.5F, 4.0F, 3.0F, 3.0F).m_171555_(false),
                PartPose.m_171419_(0.0F, PIVOT_Y, 0.0F));

        // Along z, the tube pieces run from -8 to 8 without gaps: lip -8..-6, tube -6..4, breech
        // 4..6, cascabel 6..7, knob 7..8. The hoops and breech are 9 wide against the tube's 8.
        CubeListBuilder t = at(T_TUBE).m_171481_(-4.0F, -4.0F, -6.0F, 8.0F, 8.0F, 10.0F);  // tube
        at(t, T_LIP).m_171481_(-5.0F, -5.0F, -8.0F, 10.0F, 10.0F, 2.0F);                   // muzzle lip
        for (float z : new float[]{-5.0F, -2.0F, 2.0F})                                      // band hoops
            at(t, T_HOOP).m_171481_(-4.5F, -4.5F, z, 9.0F, 9.0F, 1.0F);
        at(t, T_BREECH).m_171481_(-4.5F, -4.5F, 4.0F, 9.0F, 9.0F, 2.0F);                     // breech block
        at(t, T_CASCABEL).m_171481_(-2.5F, -2.5F, 6.0F, 5.0F, 5.0F, 1.0F);                   // cascabel
        at(t, T_KNOB).m_171481_(-1.0F, -1.0F, 7.0F, 2.0F, 2.0F, 1.0F);                       // cascabel knob
        // The tube is a child of the barrel, so it follows the barrel's pitch, and its own slide
        // adds on top.
        barrel.m_171599_("tube", t, PartPose.f_171404_);

        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Left empty because posing comes only from pose, which MortarRenderer calls before every
     * draw.
     */
    @Override
    public void m_6973_(Mortar mortar, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) { }

    /** Apply the per-frame rig pose before drawing: barrel pitch, plus recoil slide of the tube. */
    public void pose(float pitchRad, float recoil) {
        // MortarRenderer passes -elev × 0.017453292, so the negation here stores elev in radians.
        // For example, 30 degrees gives -0.5236 in and 0.5236 stored.
        barrel.f_104203_ = -pitchRad;
        tube.f_104202_ = recoil * RECOIL;
    }

    @Override
    public void m_7695_(PoseStack ps, VertexConsumer vc, int light, int overlay,
                        float r, float g, float b, float a) {
        // Drawing root covers the bed, barrel and tube in one call, using whatever pose was last
        // set.
        root.m_104306_(ps, vc, light, overlay, r, g, b, a);
    }
}
