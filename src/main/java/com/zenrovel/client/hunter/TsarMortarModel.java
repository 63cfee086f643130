package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.hunter.TsarMortar;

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
 * Artillery carriage in three separately rendered parts: {@code base} (runners,
 * deck, ammo crate and the spinning {@code wheel}), {@code top} (plate, cheeks
 * and the elevating {@code barrel} with its recoiling {@code tube}) and the
 * loose {@code shell} the renderer places on its own.
 */
public class TsarMortarModel extends EntityModel<TsarMortar> {
    /**
     * The renderer bakes its model from this key, so createBodyLayer must be registered under this
     * same LAYER.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
        new ResourceLocation("zenrovel", "tsar_mortar"), "main");

    /**
     * Every texture rect below, plus the size of its cuboid, has to fit inside this 128 by 128
     * sheet.
     */
    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 128;

    /** Height of the barrel's trunnion pivot inside the top part. */
    public static final float PIVOT_Y = 8f;
    /** Rearward tube travel at full recoil. */
    public static final float RECOIL = 2f;

    /** Wheel pivot position inside the base part. */
    public static final float WHEEL_X = 13f;
    public static final float WHEEL_Y = 11.5f;

    // ---- texture atlas rects (x, y) ----

    private static final int[] T_RUNNER = {0, 0};
    private static final int[] T_TUBE = {0, 36};
    private static final int[] T_CHEEK = {70, 0};
    private static final int[] T_RING = {60, 36};

    private static final int[] T_MUZZLE = {0, 66};
    private static final int[] T_PLATE = {34, 66};
    private static final int[] T_BREECH = {90, 66};
    private static final int[] T_SPOKE_H = {0, 83};
    private static final int[] T_SPOKE_V = {100, 0};
    private static final int[] T_BAND = {30, 83};
    private static final int[] T_CRATE = {104, 0};
    private static final int[] T_POST = {120, 66};
    private static final int[] T_BOARD = {58, 83};
    private static final int[] T_BALL = {0, 98};
    private static final int[] T_BEAM = {20, 98};
    private static final int[] T_CRATE_BAND = {76, 98};
    private static final int[] T_CASCABEL = {104, 98};
    private static final int[] T_RIM_H = {0, 108};
    private static final int[] T_TRUNNION = {16, 108};
    private static final int[] T_RIM_V = {124, 36};
    private static final int[] T_DOLPHIN = {28, 108};
    private static final int[] T_HUB = {42, 108};
    private static final int[] T_STRAP = {54, 108};
    private static final int[] T_CAP = {66, 108};
    private static final int[] T_KNOB = {120, 98};
    private static final int[] T_BOLT = {122, 83};

    private final ModelPart root;
    private final ModelPart base;
    private final ModelPart top;
    private final ModelPart barrel;
    private final ModelPart tube;
    private final ModelPart wheel;
    private final ModelPart crateShell;
    private final ModelPart shell;

    /**
     * These lookups must match the part names in createBodyLayer. Wheel and crate_shell hang under
     * base and tube under barrel, so each one follows its parent's transform.
     */
    public TsarMortarModel(ModelPart root) {
        this.root = root;
        this.base = root.m_171324_("base");              // runners, deck, straps, crate
        this.wheel = base.m_171324_("wheel");            // the spinning wheel
        this.crateShell = base.m_171324_("crate_shell"); // ball sitting on the crate
        this.top = root.m_171324_("top");                // plate, cheeks, barrel
        this.barrel = top.m_171324_("barrel");           // trunnion arm, elevates
        this.tube = barrel.m_171324_("tube");            // tube, bands, breech, dolphins; recoils
        this.shell = root.m_171324_("shell");            // carried shell
    }

    // ---- texture-offset helpers (explicit UVs on every cuboid) ----

    private static CubeListBuilder at(int[] t) {
        return CubeListBuilder.m_171558_().m_171514_(t[0], t[1]);
    }

    private static CubeListBuilder at(CubeListBuilder b, int[] t) {
        return b.m_171514_(t[0], t[1]);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition md = new MeshDefinition();
        PartDefinition root = md.m_171576_();

        // ---- base: runners, deck, bearing ring, straps, rivets, crate ----
        CubeListBuilder deck = at(T_RUNNER)
            .m_171481_(13, 20, -16, 3, 4, 32);             // right runner
        // The mirror flag is switched off again on the same builder so that the cuboids added
        // later are not mirrored too.
        at(deck, T_RUNNER).m_171480_()
            .m_171481_(-16, 20, -16, 3, 4, 32).m_171555_(false); // left runner, mirrored
        at(deck, T_BEAM).m_171481_(-12, 20, -15, 24, 4, 4);
        at(deck, T_BEAM).m_171481_(-12, 20, 11, 24, 4, 4);
        // Planks at z -12, -4 and 4, each 8 deep, cover -12 to 12. That fills the gap between the
        // beams at -15..-11 and 11..15.
        for (float z : new float[] {-12, -4, 4}) {         // three deck planks
            at(deck, T_BOARD).m_171481_(-12, 18, z, 24, 2, 8);
        }
        // bearing ring under the top part
        at(deck, T_RING).m_171481_(-8, 17, -8, 16, 1, 16);
        // At x 11.5 the 5-wide plate spans 11.5..16.5, which overlaps the right runner (13..16) by
        // half a unit on each side.
        for (float x : new float[] {11.5f, -16.5f}) {      // strap plates at both runner ends
            at(deck, T_STRAP).m_171481_(x, 19.5f, -16.5f, 5, 5, 1);
            at(deck, T_STRAP).m_171481_(x, 19.5f, 15.5f, 5, 5, 1);
        }
        // Bolt rows at x 15.5 and -16.5 sit on the outer faces of the two runners.
        for (float x : new float[] {15.5f, -16.5f}) {
            for (float z : new float[] {-10.5f, -0.5f, 9.5f}) {
                at(deck, T_BOLT).m_171481_(x, 21.5f, z, 1, 1, 1);
            }
        }
        at(deck, T_CRATE)
            .m_171481_(-15, 11, 9, 6, 7, 6);               // ammo crate
        at(deck, T_CRATE_BAND)
            .m_171481_(-15.5f, 11.5f, 8.5f, 7, 1, 7);      // iron band, upper
        at(deck, T_CRATE_BAND)
            .m_171481_(-15.5f, 16, 8.5f, 7, 1, 7);         // iron band, lower
        at(deck, T_POST)
            .m_171481_(14, 11, -1, 2, 9, 2);               // post
        PartDefinition baseP = root.m_171599_("base", deck, PartPose.f_171404_);
        baseP.m_171599_("crate_shell",
            at(T_BALL).m_171481_(-14.5f, 8.5f, 9.5f, 5, 5, 5), PartPose.f_171404_);
        // The hub and spokes are centred on the wheel pivot (WHEEL_X, WHEEL_Y), so setting the
        // wheel rotation spins it in place.
        PartDefinition wheelP = baseP.m_171599_("wheel",
            at(T_HUB).m_171481_(-1.5f, -1.5f, -1.5f, 3, 3, 3),  // hub
            PartPose.m_171419_(WHEEL_X, WHEEL_Y, 0));
        // two spoke-and-rim crosses, the second turned 45° about X
        for (int side = 0; side < 2; side++) {
            CubeListBuilder spokes = at(T_SPOKE_V)
                .m_171481_(-0.5f, -7, -0.5f, 1, 14, 1);
            at(spokes, T_SPOKE_H)
                .m_171481_(-0.5f, -0.5f, -7, 1, 1, 14);
            at(spokes, T_RIM_H)
                .m_171481_(-0.5f, -7.5f, -3.5f, 1, 1, 7);
            at(spokes, T_RIM_H)
                .m_171481_(-0.5f, 6.5f, -3.5f, 1, 1, 7);
            at(spokes, T_RIM_V)
                .m_171481_(-0.5f, -3.5f, -7.5f, 1, 7, 1);
            at(spokes, T_RIM_V)
                .m_171481_(-0.5f, -3.5f, 6.5f, 1, 7, 1);
            wheelP.m_171599_("ring" + side, spokes,
                PartPose.m_171430_(side * (float) Math.PI / 4f, 0, 0));
        }

        // ---- top: plate, twin cheeks, trunnion caps, the barrel ----

        CubeListBuilder top = at(T_PLATE)
            .m_171481_(-7, 16, -7, 14, 1, 14);             // plate resting on the base ring
        at(top, T_CHEEK).m_171481_(7, 3, -6, 3, 13, 12);  // right cheek
        at(top, T_CHEEK).m_171480_()
            .m_171481_(-10, 3, -6, 3, 13, 12).m_171555_(false); // left cheek, mirrored
        // The caps sit one unit below each cheek's top edge (cheeks start at y 3) to cover the
        // trunnion seats.
        at(top, T_CAP).m_171481_(6.5f, 2, -2, 4, 1, 4);   // trunnion caps, each cheek
        at(top, T_CAP).m_171481_(-10.5f, 2, -2, 4, 1, 4);
        PartDefinition topP = root.m_171599_("top", top, PartPose.f_171404_);

        // Barrel arm: pivots at the trunnions, PIVOT_Y up inside the top part.
        CubeListBuilder arm = at(T_TRUNNION)
            .m_171481_(6, -2, -2, 2, 4, 4)                 // right trunnion
            .m_171480_().m_171481_(-8, -2, -2, 2, 4, 4).m_171555_(false); // left trunnion, mirrored
        // The arm pivots PIVOT_Y (8) down into the top part. The trunnions span -2..2 around that
        // point, so elevation turns the barrel about them.
        PartDefinition armP = topP.m_171599_("barrel", arm, PartPose.m_171419_(0, PIVOT_Y, 0));
        CubeListBuilder tube = at(T_TUBE)
            .m_171481_(-6, -6, -14, 12, 12, 18);           // the tube
        at(tube, T_MUZZLE)
            .m_171481_(-7, -7, -17, 14, 14, 3);            // muzzle collar
        for (float z : new float[] {-11, -5, 1}) {         // three tube bands
            at(tube, T_BAND).m_171481_(-6.5f, -6.5f, z, 13, 13, 1);
        }
        at(tube, T_BREECH).m_171481_(-6.5f, -6.5f, 4, 13, 13, 2); // breech cap
        at(tube, T_CASCABEL)
            .m_171481_(-3.5f, -3.5f, 6, 7, 7, 1);          // cascabel plate
        at(tube, T_KNOB)
            .m_171481_(-1.5f, -1.5f, 7, 3, 3, 1);          // knob
        at(tube, T_DOLPHIN)                                // two handling dolphins on top
            .m_171481_(2, -8, -6, 2, 2, 5);
        at(tube, T_DOLPHIN)
            .m_171480_().m_171481_(-4, -8, -6, 2, 2, 5).m_171555_(false);
        // The tube rests at zero offset under the arm. pose() moves it along z for recoil.
        armP.m_171599_("tube", tube, PartPose.f_171404_);

        // ---- loose shell ----
        root.m_171599_("shell",
            at(T_BALL).m_171481_(-2.5f, -2.5f, -2.5f, 5, 5, 5), PartPose.f_171404_);

        return LayerDefinition.m_171565_(md, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /** No built-in animation — the renderer drives the pose per frame. */
    @Override
    public void m_6973_(TsarMortar entity, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
    }

    /** Barrel elevation in radians, recoil fraction, wheel roll in radians, crate shell visibility. */
    public void pose(float barrelPitch, float recoilFrac, float wheelRoll,
                     boolean crateFull) {
        // The sign is flipped, so callers pass the elevation itself.
        this.barrel.f_104203_ = -barrelPitch;
        // A recoilFrac of 0..1 gives 0..2 units of travel. The muzzle points toward -z, so a
        // positive z offset moves the tube aft.
        this.tube.f_104202_ = recoilFrac * RECOIL;         // tube slides aft along the barrel axis
        this.wheel.f_104203_ = wheelRoll;
        // The shell on the crate is drawn only while crateFull is true.
        this.crateShell.f_104207_ = crateFull;
    }

    /**
     * Base, top and shell are drawn separately so that the renderer can give each its own
     * transform. The wheel and crate shell come along with base.
     */
    public void renderBase(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        base.m_104301_(pose, buffer, light, overlay);
    }

    public void renderTop(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        top.m_104301_(pose, buffer, light, overlay);
    }

    public void renderShell(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        shell.m_104301_(pose, buffer, light, overlay);
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                        float r, float g, float b, float a) {
        // This draws all three parts under a single pose. TsarMortarRenderer uses the per-part
        // methods instead.
        root.m_104306_(pose, buffer, light, overlay, r, g, b, a);
    }
}
