package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.hunter.BearTrap;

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

/**
 * Bear trap model: a base (plate, two rails and the pressure pan), two jaws hinged
 * on the rails, two springs with a leaf each, and an anchor stake with two crossed
 * link planes. All posing is done through {@link #pose(float, float, float)}.
 */
public class BearTrapModel extends EntityModel<BearTrap> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "bear_trap"), "main");
    public static final int TEXTURE_WIDTH = 64;
    public static final int TEXTURE_HEIGHT = 32;

    // Hinge line (part origin), shut jaws and sprung tongs.
    private static final float HINGE_Y = 23.5F;
    private static final float HINGE_Z = 1.5F;
    private static final float SHUT = -88.0F;
    private static final float SPRING_X = 11.0F;    // der Abstand der Federn
    private static final float SPRING_Y = 23.5F;
    private static final float LEAF_ARMED = -3.0F;  // leicht gesenkt beim Stellen
    private static final float LEAF_SPRUNG = 16.0F;
    private static final float CHAIN_YAW = 70.0F;   // resting yaw of the chain, in degrees

    // Skin origins.
    private static final int[] T_PLATE = {0, 0};
    private static final int[] T_STAKE = {24, 0};
    private static final int[] T_JAW_SIDE = {32, 0};
    private static final int[] T_BEND = {42, 0};
    private static final int[] T_PAN_B = {48, 0};
    private static final int[] T_TOOTH = {58, 0};
    private static final int[] T_LEAF = {50, 4};
    private static final int[] T_CHAIN_A = {32, 5};
    private static final int[] T_CHAIN_B = {0, 7};
    private static final int[] T_PAN_A = {18, 7};
    private static final int[] T_BAR = {28, 8};
    private static final int[] T_JAW = {0, 10};

    private final ModelPart base;
    private final ModelPart jawFront;
    private final ModelPart jawBack;
    private final ModelPart springLeft;
    private final ModelPart springRight;
    private final ModelPart leafLeft;
    private final ModelPart leafRight;
    private final ModelPart chain;

    public BearTrapModel(ModelPart root) {
        // Part names must match the ones given in createBodyLayer; an unknown name fails here,
        // when the model is built.
        base = root.m_171324_("base");
        jawFront = root.m_171324_("jaw_front");
        jawBack = root.m_171324_("jaw_back");
        springLeft = root.m_171324_("spring_left");
        springRight = root.m_171324_("spring_right");
        // Each leaf is a child of its spring, so it inherits the spring's position and 180° turn
        // and is drawn whenever the spring is drawn.
        leafLeft = springLeft.m_171324_("leaf");
        leafRight = springRight.m_171324_("leaf");
        chain = root.m_171324_("chain");
    }

    /**
     * Starts a new cube list with its texture offset set to the given {u, v} pair.
     */
    private static CubeListBuilder at(int[] t) {
        return CubeListBuilder.m_171558_().m_171514_(t[0], t[1]);
    }

    /**
     * Moves the texture offset of an existing list, so the cubes added next take their faces from
     * this origin.
     */
    private static CubeListBuilder at(CubeListBuilder b, int[] t) {
        return b.m_171514_(t[0], t[1]);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // BASE — plate, two rails and the pressure pan in one part.
        CubeListBuilder b = at(T_PLATE).m_171481_(-3, 23, -3, 6, 1, 6);       // Grundplatte
        // The 0.02 vertical inflation makes the rails stand slightly proud of the plate, which
        // shares their top face at y 24.
        at(b, T_BAR).m_171488_(-6, 23, -2, 12, 1, 1, new CubeDeformation(0, 0.02F, 0)); // Schiene vorn
        at(b, T_BAR).m_171488_(-6, 23, 1, 12, 1, 1, new CubeDeformation(0, 0.02F, 0));  // Schiene hinten
        at(b, T_PAN_A).m_171481_(-1.5F, 22, -1, 3, 1, 2);                    // Druckplatte, bündig
        // The negative inflation sets this cross piece a little below the flush pan, so the two
        // overlapping cubes do not fight over one face.
        at(b, T_PAN_B).m_171488_(-1, 22, -1.5F, 2, 1, 3, new CubeDeformation(0, -0.05F, 0)); // zurückgesetzt
        root.m_171599_("base", b, PartPose.f_171404_);

        // JAW_FRONT / JAW_BACK — identical, the back one rotated 180° about y.
        for (int side = 0; side < 2; side++) {
            // Jaw cubes are given relative to the hinge at the part origin, so pitching the part
            // swings the whole jaw about the hinge line.
            CubeListBuilder j = at(T_JAW).m_171481_(-5, -0.5F, -5, 10, 1, 1);       // Zangenbogen
            at(j, T_JAW_SIDE).m_171481_(-5, -0.5F, -4, 1, 1, 4);                   // Flanken
            // Mirrored texture for the right flank only; mirroring is switched off again so the
            // teeth added next are not mirrored.
            at(j, T_JAW_SIDE).m_171480_().m_171481_(4, -0.5F, -4, 1, 1, 4).m_171555_(false);
            // Teeth at x -4, -2, 0 and 2 hang one unit below the bow, which spans x -5 to 5.
            for (float tx : new float[]{-4, -2, 0, 2}) { // vier Stifte je Seite
                at(j, T_TOOTH).m_171481_(tx, -1.5F, -5, 1, 1, 1);
            }
            // The back jaw sits at +HINGE_Z turned by π, so one shared pitch closes both jaws
            // toward the middle.
            root.m_171599_(side == 0 ? "jaw_front" : "jaw_back", j,
                    PartPose.m_171423_(0, HINGE_Y, side == 0 ? -HINGE_Z : HINGE_Z,
                            0, side == 0 ? 0 : (float) Math.PI, 0));
        }

        // SPRING_LEFT / SPRING_RIGHT — lower bar and bend, with the leaf as a child part;
        // the left one is turned 180° about y.
        for (int side = 0; side < 2; side++) {
            CubeListBuilder s = at(T_LEAF).m_171481_(-5, -0.5F, -1, 5, 1, 2);           // unterer Riegel
            at(s, T_BEND).m_171481_(0, -2.5F, -1, 1, 3, 2);                             // Drehknick
            // The left spring is turned by π, so a leaf roll that lifts the right leaf lifts the
            // left one too.
            PartDefinition spring = root.m_171599_(side == 0 ? "spring_left" : "spring_right", s,
                    PartPose.m_171423_(side == 0 ? -SPRING_X : SPRING_X, SPRING_Y, 0,
                            0, side == 0 ? (float) Math.PI : 0, 0));
            // The leaf sits 2 units above the lower bar; its z shrink of 0.1 keeps its faces off
            // the bar's.
            spring.m_171599_("leaf",                                         // Federblatt obendrauf
                    at(T_LEAF).m_171488_(-5, -0.5F, -1, 5, 1, 2, new CubeDeformation(0, 0, -0.1F)),
                    PartPose.m_171419_(0, -2.0F, 0));
        }

        // CHAIN — anchor stake plus two crossed link planes.
        PartDefinition c = root.m_171599_("chain",
                at(T_STAKE).m_171481_(-11, -3.5F, -1, 2, 4, 2),
                PartPose.m_171423_(-SPRING_X - 1, HINGE_Y, 0,
                        0, CHAIN_YAW * 0.017453292F, 0));
        // The two link planes have zero depth and are tilted ±45° about x, so the chain reads as
        // crossed links from any side.
        c.m_171599_("links_a", at(T_CHAIN_A).m_171481_(-9, -1.5F, 0, 9, 3, 0),
                PartPose.m_171423_(0, -0.6F, 0, 0.7853982F, 0, 0));
        c.m_171599_("links_b", at(T_CHAIN_B).m_171481_(-9, -1.5F, 0, 9, 3, 0),
                PartPose.m_171423_(0, -0.6F, 0, -0.7853982F, 0, 0));

        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Left empty: all posing comes from pose(), which the renderer calls before each draw.
     */
    @Override
    public void m_6973_(BearTrap trap, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
    }

    /**
     * The one pose the renderer drives. {@code closing} runs from 0 (armed) to 1 (shut),
     * {@code rage} (0..1) scales the rattling of jaws and chain, and {@code chatterPhase}
     * is the age used for the rattle sines.
     */
    public void pose(float closing, float rage, float chatterPhase) {
        // With rage 0 the chatter is 0, so an armed or still trap shows no rattle.
        float chatter = rage * Mth.m_14031_(chatterPhase * 1.9F);
        // Both jaws share the same pitch; the back jaw's 180° yaw mirrors the motion.
        float jaw = (SHUT * closing + 2.5F * chatter) * 0.017453292F;
        jawFront.f_104203_ = jaw;
        jawBack.f_104203_ = jaw;

        // The leaves swing from the armed to the sprung angle as the trap closes.
        float leaf = Mth.m_14179_(closing, LEAF_ARMED, LEAF_SPRUNG) * 0.017453292F;
        leafLeft.f_104205_ = leaf;
        leafRight.f_104205_ = leaf;

        // The chain sways and hops while rattling.
        chain.f_104204_ = (CHAIN_YAW + 9.0F * rage * Mth.m_14031_(chatterPhase * 2.3F + 1.0F)) * 0.017453292F;
        // Only the positive half of the sine lifts the chain, by up to 0.4 units (smaller y is
        // higher in model space), so it hops and never sinks below the hinge height.
        chain.f_104201_ = HINGE_Y - 0.4F * rage * Math.max(0.0F, Mth.m_14031_(chatterPhase * 2.3F));
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light,
                        int overlay, float red, float green, float blue, float alpha) {
        // The leaves are not drawn on their own; they come with their parent springs.
        base.m_104306_(pose, buffer, light, overlay, red, green, blue, alpha);
        jawFront.m_104306_(pose, buffer, light, overlay, red, green, blue, alpha);
        jawBack.m_104306_(pose, buffer, light, overlay, red, green, blue, alpha);
        springLeft.m_104306_(pose, buffer, light, overlay, red, green, blue, alpha);
        springRight.m_104306_(pose, buffer, light, overlay, red, green, blue, alpha);
        chain.m_104306_(pose, buffer, light, overlay, red, green, blue, alpha);
    }
}
