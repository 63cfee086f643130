package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.hunter.Lawnmower;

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

// 3D model for the walk-behind lawnmower: deck, skirt, engine, foot board,
// discharge chute, four wheels, cutting blade and the rear push handle.
// Wheel and blade spin are set through pose() by the renderer.
public class LawnmowerModel extends EntityModel<Lawnmower> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "lawnmower"), "main");

    /**
     * Must match the texture image size; createBodyLayer() passes these values to the layer
     * definition.
     */
    public static final int TEXTURE_WIDTH = 64;
    public static final int TEXTURE_HEIGHT = 64;

    // Wheel hub positions in model units (y down).
    private static final float WHEEL_X = 6.0f;
    /**
     * y grows downward here; 21.5 plus the wheel half-height of 2.5 puts the wheel bottoms at 24,
     * the model's ground line.
     */
    private static final float WHEEL_Y = 21.5f;
    private static final float WHEEL_FRONT = -5.5f;
    private static final float WHEEL_BACK = 3.5f;
    // Backward tilt of the push handle (radians).
    private static final float HANDLE_LEAN = -0.25f;

    // Texture offsets of each cube group.
    private static final int[] T_DECK = {0, 0};
    private static final int[] T_BAR = {52, 0};
    private static final int[] T_HUB = {56, 0};
    private static final int[] T_CAP = {56, 4};
    private static final int[] T_CORD = {56, 7};
    private static final int[] T_EXHAUST = {56, 9};
    private static final int[] T_GRIP = {56, 11};

    private static final int[] T_FOOTBOARD = {0, 16};
    private static final int[] T_WHEEL = {42, 16};
    private static final int[] T_SKIRT_LR = {0, 28};
    private static final int[] T_ENGINE = {26, 28};
    private static final int[] T_SKIRT_FB = {0, 43};
    private static final int[] T_CROSSBAR = {22, 43};
    private static final int[] T_BLADE = {22, 45};
    private static final int[] T_CHUTE = {44, 43};

    // Front pair first, then the back pair; even indices are the left-hand wheels.
    private static final String[] WHEELS = {
            "wheel_front_left", "wheel_front_right",
            "wheel_back_left", "wheel_back_right"
    };

    private final ModelPart root;
    private final ModelPart blade;
    /**
     * Indexed in the same order as WHEELS, so wheels[i] is the part named WHEELS[i] and even
     * indices stay left-hand.
     */
    private final ModelPart[] wheels = new ModelPart[WHEELS.length];

    /**
     * Expects a root baked from createBodyLayer(); the blade and every name in WHEELS must exist
     * as direct children of it.
     */
    public LawnmowerModel(ModelPart root) {
        this.root = root;
        this.blade = root.m_171324_("blade");
        for (int i = 0; i < WHEELS.length; i++) {
            this.wheels[i] = root.m_171324_(WHEELS[i]);
        }
    }

    private static CubeListBuilder at(int[] texture) {
        return CubeListBuilder.m_171558_().m_171514_(texture[0], texture[1]);
    }

    private static CubeListBuilder at(CubeListBuilder part, int[] texture) {
        return part.m_171514_(texture[0], texture[1]);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Everything that stands still lives in the body part.
        CubeListBuilder body = at(T_DECK).m_171481_(-5.5f, 17.0f, -8.5f, 11, 1, 15);
        // Skirt around the underside of the deck.
        at(body, T_SKIRT_FB).m_171481_(-5.0f, 18.0f, -8.0f, 10, 3, 1);
        at(body, T_SKIRT_FB).m_171481_(-5.0f, 18.0f, 5.0f, 10, 3, 1);
        at(body, T_SKIRT_LR).m_171481_(-5.0f, 18.0f, -7.0f, 1, 3, 12);
        // Mirrored so the right skirt reuses the left texture flipped; the trailing call turns
        // mirroring back off for later cubes.
        at(body, T_SKIRT_LR).m_171480_().m_171481_(4.0f, 18.0f, -7.0f, 1, 3, 12).m_171555_(false);
        at(body, T_ENGINE).m_171481_(-3.0f, 11.0f, -4.0f, 6, 6, 7);
        // Engine top details.
        at(body, T_CAP).m_171481_(-1.0f, 10.0f, -3.0f, 2, 1, 2);
        at(body, T_CORD).m_171481_(-1.0f, 10.0f, 1.0f, 2, 1, 1);
        at(body, T_EXHAUST).m_171481_(3.0f, 13.0f, -2.0f, 2, 1, 1);
        at(body, T_FOOTBOARD).m_171481_(-5.0f, 21.0f, 6.0f, 10, 1, 11);

        // Identity pose: body cubes are placed in absolute model coordinates, so the part itself
        // needs no offset.
        PartDefinition bodyPart = root.m_171599_("body", body, PartPose.f_171404_);
        // Discharge chute on the right side, tilted slightly.
        bodyPart.m_171599_("chute",
                at(T_CHUTE).m_171481_(0.0f, 0.0f, -2.0f, 3, 2, 4),
                PartPose.m_171423_(5.0f, 18.5f, -1.0f, 0, 0, 0.35f));

        // Four wheels at the corners, each with a hub on its outer face.
        for (int i = 0; i < WHEELS.length; i++) {
            // Even index means left, matching the order of WHEELS; the left wheels sit at +WHEEL_X
            // and the right ones at -WHEEL_X.
            boolean left = i % 2 == 0;
            // The wheel cube is centred on its pivot (from -2.5 to +2.5 in y and z), so an x-axis
            // rotation turns it in place about the hub.
            CubeListBuilder spoke = at(T_WHEEL).m_171481_(-1.0f, -2.5f, -2.5f, 2, 5, 5);
            // The hub goes on the outer face: x 1..2 for left wheels at +6, x -2..-1 for right
            // wheels at -6.
            at(spoke, T_HUB).m_171481_(left ? 1.0f : -2.0f, -1.0f, -1.0f, 1, 2, 2);
            // Wheels are children of the root rather than body so pose() can rotate each one on
            // its own pivot.
            root.m_171599_(WHEELS[i], spoke,
                    PartPose.m_171419_(left ? WHEEL_X : -WHEEL_X, WHEEL_Y, i < 2 ? WHEEL_FRONT : WHEEL_BACK));
        }

        // The cutting blade under the deck, spun about y via pose().
        root.m_171599_("blade",
                at(T_BLADE).m_171481_(-4.5f, -0.5f, -1.0f, 9, 1, 2),
                PartPose.m_171419_(0.0f, 20.5f, -1.0f));

        // The push handle: two bars, a crossbar and two grips, rising from the deck's rear.
        CubeListBuilder handle = at(T_BAR).m_171481_(-5.0f, -12.0f, -0.5f, 1, 12, 1);
        // Mirrored copy of the left bar at x 4; mirroring is switched off again so it does not
        // leak into the crossbar and grips.
        at(handle, T_BAR).m_171480_().m_171481_(4.0f, -12.0f, -0.5f, 1, 12, 1).m_171555_(false);
        at(handle, T_CROSSBAR).m_171481_(-5.0f, -13.0f, -0.5f, 10, 1, 1);
        // Grips are inflated by 0.25 so they read as thicker sleeves over the crossbar they
        // overlap.
        at(handle, T_GRIP).m_171488_(-5.0f, -13.0f, -0.5f, 3, 1, 1, new CubeDeformation(0.25f));
        at(handle, T_GRIP).m_171480_().m_171488_(2.0f, -13.0f, -0.5f, 3, 1, 1, new CubeDeformation(0.25f)).m_171555_(false);
        root.m_171599_("handle", handle,
                PartPose.m_171423_(0.0f, 17.5f, 6.0f, HANDLE_LEAN, 0.0f, 0.0f));

        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Left empty on purpose, since the renderer drives animation through pose() rather than entity
     * limb values.
     */
    @Override
    public void m_6973_(Lawnmower mower, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Wheel and blade spin are applied through pose() by the renderer.
    }

    // Animation state applied by the renderer before it renders the root part.
    public void pose(float wheelSpin, float bladeSpin) {
        // Same angle on all four wheels, applied as x rotation, the axle direction.
        for (ModelPart wheel : this.wheels) {
            wheel.f_104203_ = wheelSpin;
        }
        // Blade spins about y, flat under the deck.
        this.blade.f_104204_ = bladeSpin;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int packedLight,
                               int packedOverlay, float red, float green, float blue, float alpha) {
        this.root.m_104306_(pose, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
