package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.entity.ZombieMortar;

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
 * Small mortar cart: a plank bed with rails, axle, shafts and a box
 * ({@code cart}), two rolling wheels ({@code wheels}), a turning mount with
 * the elevating, recoiling {@code tube} ({@code top}) and two spare rounds
 * ({@code shells}) shown only while loaded.
 */
public class ZombieMortarModel extends EntityModel<ZombieMortar> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
        new ResourceLocation("zenrovel", "zombie_mortar"), "main");

    /**
     * All the texture rects below must fit in 128 by 64. T_BAR at y 56 leaves room for only 8
     * rows.
     */
    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 64;

    /** Height of the tube's pivot inside the top part. */
    public static final float PIVOT_Y = 7f;
    /** Height of the wheel pivots. */
    public static final float AXLE_Y = 18f;
    /** Rearward tube travel at full kick. */
    public static final float KICK = 2f;

    // ---- texture atlas rects (x, y) ----

    private static final int[] T_RAIL = {0, 0};
    private static final int[] T_TUBE = {50, 0};
    private static final int[] T_WHEEL = {92, 0};
    private static final int[] T_WHEEL_H = {0, 27};
    private static final int[] T_WHEEL_V = {28, 27};
    private static final int[] T_SHAFT = {44, 27};
    private static final int[] T_MOUNT = {76, 27};
    private static final int[] T_BOX = {0, 45};
    private static final int[] T_BOARD = {24, 45};
    private static final int[] T_MUZZLE = {108, 27};
    private static final int[] T_BAND = {80, 45};
    private static final int[] T_LASH = {116, 0};
    private static final int[] T_BALL = {96, 45};
    private static final int[] T_HUB = {108, 45};
    private static final int[] T_AXLE = {0, 56};
    private static final int[] T_BAR = {52, 56};

    private final ModelPart root;
    private final ModelPart cart;
    private final ModelPart wheels;
    private final ModelPart wheelL;
    private final ModelPart wheelR;
    private final ModelPart top;
    private final ModelPart tube;
    private final ModelPart shells;

    public ZombieMortarModel(ModelPart root) {
        this.root = root;
        this.cart = root.m_171324_("cart");
        this.wheels = root.m_171324_("wheels");
        this.wheelL = wheels.m_171324_("wheel_l");
        this.wheelR = wheels.m_171324_("wheel_r");
        this.top = root.m_171324_("top");
        this.tube = top.m_171324_("tube");
        this.shells = root.m_171324_("shells");
    }

    private static CubeListBuilder at(int[] t) {
        return CubeListBuilder.m_171558_().m_171514_(t[0], t[1]);
    }

    private static CubeListBuilder at(CubeListBuilder b, int[] t) {
        return b.m_171514_(t[0], t[1]);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition md = new MeshDefinition();
        PartDefinition root = md.m_171576_();

        // ---- cart: three bed planks, side rails, axle, shafts, crossbar, box ----
        CubeListBuilder c = at(T_BOARD)
            .m_171481_(-10, 12, -12, 20, 2, 8);
        at(c, T_BOARD).m_171481_(-10, 12, -4, 20, 2, 8);
        at(c, T_BOARD).m_171481_(-10, 12, 4, 20, 2, 8);
        at(c, T_RAIL).m_171481_(10, 9, -12, 1, 3, 24);                               // right rail
        // The mirror flag is turned off again so that the following axle and shaft cuboids are not
        // mirrored.
        at(c, T_RAIL).m_171480_().m_171481_(-11, 9, -12, 1, 3, 24).m_171555_(false);  // left rail, mirrored
        at(c, T_AXLE).m_171481_(-12, 14, -1, 24, 2, 2);                              // axle
        at(c, T_SHAFT).m_171481_(6, 12, -26, 2, 2, 14);                              // right shaft
        at(c, T_SHAFT).m_171480_().m_171481_(-8, 12, -26, 2, 2, 14).m_171555_(false); // left shaft, mirrored
        at(c, T_BAR).m_171481_(-8, 12, -27, 16, 2, 2);                               // crossbar joining the shafts
        at(c, T_BOX).m_171481_(3, 7, 5, 6, 5, 6);                                    // box on the bed
        root.m_171599_("cart", c, PartPose.f_171404_);
        // The wheels group has no cuboids of its own and only holds the two wheels.
        PartDefinition wheels = root.m_171599_("wheels", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        // ---- the two wheels, each three crossed boxes plus a hub ----
        for (int side = 0; side < 2; side++) {
            boolean left = side == 0;
            // The left wheel spans x 12..14 and the right -14..-12, just outside the ends of the
            // axle (-12..12). Each hub sits on the outer side.
            float x0 = left ? 12f : -14f;
            float hub = left ? 14f : -17f;
            CubeListBuilder w = at(T_WHEEL)
                .m_171481_(x0, -5, -5, 2, 10, 10);
            at(w, T_WHEEL_H).m_171481_(x0, -3, -6, 2, 6, 12);
            at(w, T_WHEEL_V).m_171481_(x0, -6, -3, 2, 12, 6);
            at(w, T_HUB).m_171481_(hub, -1.5f, -1.5f, 3, 3, 3);
            wheels.m_171599_(left ? "wheel_l" : "wheel_r", w,
                PartPose.m_171419_(0, AXLE_Y, 0));
        }

        // ---- top: mount with lashings, the tube ----
        CubeListBuilder t = at(T_MOUNT)
            .m_171481_(-4, 8, -4, 8, 4, 8);
        // Lashings at z -3 and 2 run down both sides of the mount, at x 4 and -5.
        for (float z : new float[] {-3f, 2f}) {
            at(t, T_LASH).m_171481_(4, 5, z, 1, 6, 1);
            at(t, T_LASH).m_171480_().m_171481_(-5, 5, z, 1, 6, 1).m_171555_(false);
        }
        PartDefinition top = root.m_171599_("top", t, PartPose.f_171404_);
        CubeListBuilder tb = at(T_TUBE)
            .m_171481_(-3, -3, -10, 6, 6, 15);
        at(tb, T_MUZZLE).m_171481_(-4, -4, -12, 8, 8, 2);
        for (float z : new float[] {-6f, 1f}) {
            at(tb, T_BAND).m_171481_(-3.5f, -3.5f, z, 7, 7, 1);
        }
        // The tube hangs under top, so it turns with the mount yaw and pivots PIVOT_Y (7) down for
        // elevation.
        top.m_171599_("tube", tb, PartPose.m_171419_(0, PIVOT_Y, 0));

        // ---- two spare rounds on the bed ----
        CubeListBuilder balls = at(T_BALL).m_171481_(3.5f, 5.5f, 5.5f, 3, 3, 3);
        at(balls, T_BALL).m_171481_(5.5f, 5, 7.5f, 3, 3, 3);
        root.m_171599_("shells", balls, PartPose.f_171404_);

        return LayerDefinition.m_171565_(md, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /** No built-in animation — the renderer drives the pose each frame. */
    @Override
    public void m_6973_(ZombieMortar cart, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
    }

    /**
     * Mount yaw and tube elevation in radians, kick fraction, wheel roll in
     * radians, and whether the spare rounds show.
     */
    public void pose(float turn, float elevation, float kick, float roll, boolean full) {
        // The mount yaw is applied to top, which carries the tube with it.
        this.top.f_104204_ = turn;
        // Elevation is negated, so callers pass a positive elevation.
        this.tube.f_104203_ = -elevation;
        // A kick of 0..1 gives 0..2 units of travel. The muzzle is at -z, so a positive z offset
        // moves the tube aft.
        this.tube.f_104202_ = kick * KICK;          // tube slides aft along the barrel axis
        // Both wheels take the same roll, so the cart never turns on its wheels.
        this.wheelL.f_104203_ = roll;
        this.wheelR.f_104203_ = roll;
        // The two spare rounds are drawn only while full is true.
        this.shells.f_104207_ = full;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                        float r, float g, float b, float a) {
        // Everything is drawn under one pose, including the cart, wheels, top and shells.
        root.m_104306_(pose, buffer, light, overlay, r, g, b, a);
    }
}
