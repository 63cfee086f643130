/*
 * Builds the wall shield mesh as four parts: a panel with ears, two bands, and two identical legs.
 * All four are drawn on every call. Nothing is hidden or moved after baking, and the animation
 * hook is empty, so the parts stay at their baked poses. Wear is shown only by the texture the
 * renderer binds.
 */
package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.fort.WallShield;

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
 * A wall shield: face panel with two top ears, two horizontal bands, and two legs
 * angled back behind the panel.
 */
public class WallShieldModel extends EntityModel<WallShield> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "wall_shield"), "main");

    public static final int TEXTURE_WIDTH = 64;
    public static final int TEXTURE_HEIGHT = 64;

    /** Leg tilt, degrees. */
    private static final float LEG_DEG = 36.0F;

    /**
     * The panel (14x18x2) fills 32x20 px from the corner, both ears read the same 6x2x2 region at
     * row 20 with the right ear mirrored, the bands (15x2x3) take 36x5 at row 24, and the 2x16x2
     * legs take 8x18 at x = 36, beside the panel.
     */
    private static final int[] T_PANEL = {0, 0};
    private static final int[] T_TOP = {0, 20};
    private static final int[] T_BAND = {0, 24};
    private static final int[] T_LEG = {36, 0};

    private final ModelPart panel;
    private final ModelPart bands;
    private final ModelPart legLeft;
    private final ModelPart legRight;

    public WallShieldModel(ModelPart root) {
        this.panel = root.m_171324_("panel");
        this.bands = root.m_171324_("bands");
        this.legLeft = root.m_171324_("leg_left");
        this.legRight = root.m_171324_("leg_right");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Panel from y=6 to y=24, with two mirrored ears on top.
        root.m_171599_("panel", CubeListBuilder.m_171558_()
                        .m_171514_(T_PANEL[0], T_PANEL[1]).m_171481_(-7, 6, -1, 14, 18, 2)
                        .m_171514_(T_TOP[0], T_TOP[1]).m_171481_(-7, 4, -1, 6, 2, 2)
                        .m_171514_(T_TOP[0], T_TOP[1]).m_171480_().m_171481_(1, 4, -1, 6, 2, 2).m_171555_(false),
                PartPose.f_171404_);

        // Bands at y=9 and y=18, set 0.5px outward of the panel faces.
        root.m_171599_("bands", CubeListBuilder.m_171558_()
                        .m_171514_(T_BAND[0], T_BAND[1]).m_171481_(-7.5F, 9, -1.5F, 15, 2, 3)
                        .m_171514_(T_BAND[0], T_BAND[1]).m_171481_(-7.5F, 18, -1.5F, 15, 2, 3),
                PartPose.f_171404_);

        // Both legs are built from this one builder, so they are identical boxes that differ only
        // in pivot x.
        CubeListBuilder leg = CubeListBuilder.m_171558_().m_171514_(T_LEG[0], T_LEG[1])
                .m_171481_(-1, 0, -1, 2, 16, 2);
        // The pivot at z = 2 sits 1 px behind the panel's back face (z = 1). Tilted 36°, the 16 px
        // leg's centre line ends about 12.9 px lower in model y and 9.4 px further toward +z, at y
        // ≈ 23.9, just short of the panel's bottom at 24.
        root.m_171599_("leg_left", leg, PartPose.m_171423_(
                -5, 11, 2, LEG_DEG * 0.017453292F, 0, 0));
        root.m_171599_("leg_right", leg, PartPose.m_171423_(
                5, 11, 2, LEG_DEG * 0.017453292F, 0, 0));

        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Wear is expressed through the renderer's texture choice, not here.
     */
    @Override
    public void m_6973_(WallShield shield, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // No animations here
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Draws all four parts on each call; no part is ever hidden.
        panel.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        bands.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        legLeft.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        legRight.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
