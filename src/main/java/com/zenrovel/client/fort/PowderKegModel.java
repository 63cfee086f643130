/*
 * Builds and draws a fixed powder keg mesh. It has a 12-pixel cube body with two hoops, a stepped
 * powder heap on the lid, powder spilling over the front edge, a pile on the ground and a
 * two-segment fuse. Every box hangs off one root part: the fuse is its child and the fuse tip is
 * the fuse's child. One render call on the root therefore draws everything, and the tip inherits
 * the fuse's lean. Nothing is posed per frame.
 */
package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.fort.PowderKeg;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/** An upright keg with two hoops, a powder heap on top, a bent fuse and spilled powder at its foot. */
public class PowderKegModel extends EntityModel<PowderKeg> {

    /**
     * Key the renderer uses to fetch this model's baked root part.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "powder_keg"), "main");
    /**
     * Texture size in pixels; a box of w by h by d takes 2(w+d) by d+h texels from its offset, so
     * the 12x12x12 body uses 48 by 24 starting at (0,0), which is why the hoops start at row 24.
     */
    public static final int TEXTURE_WIDTH = 64;
    public static final int TEXTURE_HEIGHT = 64;

    /**
     * Texture offsets as {u, v} pairs, one per box; moving one means checking that its unwrapped
     * area still misses the others, for example the 13x2x13 hoops fill rows 24 to 38 and the heap
     * starts at 40.
     */
    private static final int[] T_BODY = {0, 0};
    private static final int[] T_HOOP = {0, 24};
    private static final int[] T_HEAP = {0, 40};
    private static final int[] T_HEAP_BACK = {24, 40};
    private static final int[] T_HEAP_MID = {0, 46};
    private static final int[] T_HEAP_BUMP = {16, 46};
    private static final int[] T_HEAP_PEAK = {48, 0};
    private static final int[] T_FUSE = {48, 4};
    private static final int[] T_FUSE_END = {56, 0};
    private static final int[] T_SPILL = {52, 4};
    private static final int[] T_SPILL_LIP = {48, 8};
    private static final int[] T_PILE = {32, 52};
    private static final int[] T_PILE_TAIL = {48, 12};

    // Fuse rotations in radians: the base leans, the tip bends further.
    private static final float FUSE_LEAN_X = -0.2f;
    /**
     * Tip values go on top of the base lean because the tip is a child of the fuse: 0.2 rad is
     * about 11.5 degrees, and the tip's 0.6 adds about 34 degrees more around z.
     */
    private static final float FUSE_LEAN_Z = 0.2f;
    private static final float FUSE_BEND_X = -0.2f;
    private static final float FUSE_BEND_Z = 0.6f;

    /**
     * Root of every keg box and parent of the fuse, so drawing it draws the whole model.
     */
    private final ModelPart keg;

    public PowderKegModel(ModelPart root) {
        this.keg = root.m_171324_("keg");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition model = mesh.m_171576_();
        // Model y grows downward with the ground at 24, so the body spans y 12 to 24, each heap
        // layer sits one pixel higher and narrower at 11, 10, then the peak at 9, and the pile
        // lies on the ground at 23.
        PartDefinition keg = model.m_171599_("keg", CubeListBuilder.m_171558_()
                .m_171514_(T_BODY[0], T_BODY[1]).m_171481_(-6.0f, 12.0f, -6.0f, 12.0f, 12.0f, 12.0f)
                // Hoops stick out 0.5 px past the body.
                .m_171514_(T_HOOP[0], T_HOOP[1]).m_171481_(-6.5f, 14.0f, -6.5f, 13.0f, 2.0f, 13.0f)
                .m_171514_(T_HOOP[0], T_HOOP[1]).m_171481_(-6.5f, 21.0f, -6.5f, 13.0f, 2.0f, 13.0f)
                // Powder heap on the lid.
                .m_171514_(T_HEAP[0], T_HEAP[1]).m_171481_(-4.0f, 11.0f, -3.0f, 7.0f, 1.0f, 4.0f)
                .m_171514_(T_HEAP_BACK[0], T_HEAP_BACK[1]).m_171481_(-4.0f, 11.0f, 1.0f, 5.0f, 1.0f, 2.0f)
                .m_171514_(T_HEAP_MID[0], T_HEAP_MID[1]).m_171481_(-3.0f, 10.0f, -3.0f, 5.0f, 1.0f, 3.0f)
                .m_171514_(T_HEAP_BUMP[0], T_HEAP_BUMP[1]).m_171481_(-3.0f, 10.0f, 0.0f, 2.0f, 1.0f, 1.0f)
                .m_171514_(T_HEAP_PEAK[0], T_HEAP_PEAK[1]).m_171481_(-2.0f, 9.0f, -2.0f, 2.0f, 1.0f, 2.0f)
                // Powder spilling over the lid edge.
                .m_171514_(T_SPILL[0], T_SPILL[1]).m_171481_(-3.0f, 11.0f, -7.0f, 3.0f, 1.0f, 2.0f)
                .m_171514_(T_SPILL_LIP[0], T_SPILL_LIP[1]).m_171481_(-3.0f, 12.0f, -7.0f, 2.0f, 1.0f, 1.0f)
                // Pile on the ground in front of the keg.
                .m_171514_(T_PILE[0], T_PILE[1]).m_171481_(-5.0f, 23.0f, -8.0f, 4.0f, 1.0f, 2.0f)
                .m_171514_(T_PILE_TAIL[0], T_PILE_TAIL[1]).m_171481_(-2.0f, 23.0f, -9.0f, 3.0f, 1.0f, 1.0f),
                PartPose.f_171404_);
        // The pivot at (-1, 9.5, -1) sits just above the heap peak, and the box runs 3 pixels up
        // (negative y) from it, so the lean swings the fuse about its foot.
        PartDefinition fuse = keg.m_171599_("fuse", CubeListBuilder.m_171558_()
                .m_171514_(T_FUSE[0], T_FUSE[1]).m_171481_(-0.5f, -3.0f, -0.5f, 1.0f, 3.0f, 1.0f),
                PartPose.m_171423_(-1.0f, 9.5f, -1.0f, FUSE_LEAN_X, 0.0f, FUSE_LEAN_Z));
        // The tip's pivot is 2.6 pixels up the 3-pixel fuse, so the two segments overlap by 0.4
        // and the bend leaves no visible gap.
        fuse.m_171599_("fuse_end", CubeListBuilder.m_171558_().m_171514_(T_FUSE_END[0], T_FUSE_END[1])
                        .m_171481_(-0.5f, -2.0f, -0.5f, 1.0f, 2.0f, 1.0f),
                PartPose.m_171423_(0.0f, -2.6f, 0.0f, FUSE_BEND_X, 0.0f, FUSE_BEND_Z));
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Left empty, so the pose built in createBodyLayer stays as it is for every keg.
     */
    @Override
    public void m_6973_(PowderKeg entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Static model; nothing animates.
    }

    /**
     * Colour and alpha go to the root part only; the fuse and its tip are children and draw with
     * the same values.
     */
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                               int packedOverlay, float red, float green, float blue, float alpha) {
        this.keg.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
