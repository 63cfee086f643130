package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.fort.DoorBar;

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

/**
 * A bar across a doorway with a bracket near each end. Single door — one beam;
 * double door — two mirrored half-beams meeting in the middle. 64x32 atlas.
 */
public class DoorBarModel extends EntityModel<DoorBar> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "door_bar"), "main");

    public static final int TEXTURE_WIDTH = 64;

    public static final int TEXTURE_HEIGHT = 32;

    /** Bar centre height in model units. */
    private static final float BEAM_Y = 21.5F;

    /** Atlas cell bases. */
    private static final int[] T_BEAM = {0, 0};

    private static final int[] T_HALF = {0, 6};

    private static final int[] T_STRAP = {36, 0}; // 2x1x4 band, top and bottom

    private static final int[] T_FRONT = {48, 0}; // 2x5x1 strap face

    private static final int[] T_PLATE = {36, 6}; // 4x7x1 back plate

    private final ModelPart single;

    private final ModelPart twin;

    public DoorBarModel(ModelPart root) {
        this.single = root.m_171324_("single");
        this.twin = root.m_171324_("double");
    }

    /**
     * Starts a new builder at the given cell.
     */
    private static CubeListBuilder at(int[] uv) {
        return CubeListBuilder.m_171558_().m_171514_(uv[0], uv[1]);
    }

    /**
     * Moves an existing builder to a cell so later cubes use it.
     */
    private static CubeListBuilder at(CubeListBuilder b, int[] uv) {
        return b.m_171514_(uv[0], uv[1]);
    }

    private static void bracket(CubeListBuilder b, float x) {
        // Back plate sits behind the beam, at z 1 to 2.
        at(b, T_PLATE).m_171481_(x - 2, -3.5F, 1.0F, 4, 7, 1);
        at(b, T_STRAP).m_171481_(x - 1, -2.5F, -2.5F, 2, 1, 4);
        // Top and bottom straps, at y -2.5 and 1.5, wrap the 3-tall beam.
        at(b, T_STRAP).m_171481_(x - 1, 1.5F, -2.5F, 2, 1, 4);
        // Front face of the strap, slightly inflated so it doesn't z-fight.
        at(b, T_FRONT).m_171488_(x - 1, -2.5F, -2.5F, 2, 5, 1, new CubeDeformation(0.01F));
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Single door: one beam with a bracket either side of the centre.
        CubeListBuilder s = at(T_BEAM).m_171481_(-7, -1.5F, -1.5F, 14, 3, 3);
        bracket(s, -5);
        bracket(s, 5);
        root.m_171599_("single", s, PartPose.m_171419_(0, BEAM_Y, 0));

        // Double door: two half-beams, the second mirrored, meeting at x = 0.
        CubeListBuilder dL = at(T_HALF).m_171481_(-15, -1.5F, -1.5F, 15, 3, 3);
        // Mirrored right half; the trailing call resets mirroring so the brackets aren't mirrored.
        at(dL, T_HALF).m_171480_().m_171481_(0, -1.5F, -1.5F, 15, 3, 3).m_171555_(false);
        // Brackets at 12 units from the centre on the 30-wide bar.
        bracket(dL, -12);
        bracket(dL, 12);
        root.m_171599_("double", dL, PartPose.m_171419_(0, BEAM_Y, 0));

        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /** Selects the config and tilts the visible beam for the blow wobble. */
    public void pose(boolean twoPiece, float tiltDegrees) {
        // Exactly one part is visible, so drawing both in the render call shows one bar.
        this.single.f_104207_ = !twoPiece;
        this.twin.f_104207_ = twoPiece;
        // Degrees to radians.
        float rad = tiltDegrees * 0.017453292F;
        this.single.f_104205_ = rad;
        this.twin.f_104205_ = rad;
    }

    @Override
    public void m_6973_(DoorBar bar, float swing, float swingAmount, float ageInTicks,
                        float headYaw, float headPitch) {
        // Fixed pose — tilt is driven through pose().
    }

    /** Both configurations go in one call; only one part is ever visible. */
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                        float r, float g, float b, float a) {
        // Order doesn't matter; the hidden part draws nothing.
        this.single.m_104306_(pose, buffer, light, overlay, r, g, b, a);
        this.twin.m_104306_(pose, buffer, light, overlay, r, g, b, a);
    }
}
