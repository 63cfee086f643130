package com.zenrovel.client.defence;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.defence.WallBrace;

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
 * The defence wall brace as a lean-to shore: one diagonal beam of {@link #LENGTH} units, leaning
 * {@link #LEAN} degrees, with its bottom on a foot plate. Two clamps ring the beam; a chock sits on
 * the foot, and a pad rests against the wall.
 *
 * Rendering rotates about Y ({@code YP(180 - yaw)}) and then mirrors with {@code scale(-1,-1,1)}
 * ({@link WallBraceRenderer}).
 */
public class WallBraceModel extends EntityModel<WallBrace> {
    public static final ModelLayerLocation LAYER =
        new ModelLayerLocation(new ResourceLocation("zenrovel", "wall_brace"), "main");
    public static final int TEXTURE_WIDTH = 64;
    public static final int TEXTURE_HEIGHT = 64;

    // ── the lean-to geometry ──
    /** The wall pin's z and the foot pin's z. */
    public static final float WALL_Z = -8.8f, FOOT_Z = 8.8f;
    /** Foot height, beam lean in degrees, and beam length. */
    public static final float FOOT_Y = 23f, LEAN = 28f, LENGTH = 30f;

    // ── texture offsets ──
    private static final int[] T_BEAM  = {0, 0};      // the diagonal beam
    /**
     * Both clamps share one texture patch, as the second m_171514_ call reuses these offsets.
     */
    private static final int[] T_CLAMP = {16, 0};     // the two clamps
    private static final int[] T_PAD   = {36, 0};     // the wall pad
    private static final int[] T_FOOT  = {16, 16};    // the ground foot plate
    private static final int[] T_CHOCK = {16, 26};    // the foot's chock

    /**
     * Clamps and chock are not held here; they render through their parent parts.
     */
    private final ModelPart beam, foot, pad;

    public WallBraceModel(ModelPart root) {
        this.beam = root.m_171324_("beam");
        this.foot = root.m_171324_("foot");
        this.pad = root.m_171324_("pad");
    }

    private static CubeListBuilder at(int[] t) {
        return CubeListBuilder.m_171558_().m_171514_(t[0], t[1]);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // beam — pivots at its foot end and extends LENGTH units up its local -Y, tilted by LEAN.
        PartDefinition b = root.m_171599_("beam",
            at(T_BEAM).m_171481_(-2f, -LENGTH, -2f, 4f, LENGTH, 4f),
            PartPose.m_171423_(0f, FOOT_Y, 8.8f, 0.4886922f, 0f, 0f)); // 28°, rad
        // The two clamps ring the beam, 10 and 22 units up from the pivot.
        b.m_171599_("clamps",
            at(T_CLAMP).m_171481_(-2.5f, -10f, -2.5f, 5f, 2f, 5f)
                .m_171514_(T_CLAMP[0], T_CLAMP[1]).m_171481_(-2.5f, -22f, -2.5f, 5f, 2f, 5f),
            PartPose.f_171404_);

        // foot (ground plate) with the chock on top of its far end.
        root.m_171599_("foot",
            at(T_FOOT).m_171481_(-4f, FOOT_Y, 4.8f, 8f, 1f, 8f)          // plate
                .m_171514_(T_CHOCK[0], T_CHOCK[1]).m_171481_(-2f, FOOT_Y - 2f, 10.8f, 4f, 2f, 2f),   // chock
            PartPose.f_171404_);
        // wall pad
        root.m_171599_("pad",
            at(T_PAD).m_171481_(-3.5f, -9f, -8.75f, 7f, 10f, 2f),
            PartPose.f_171404_);

        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    @Override
    public void m_6973_(WallBrace brace, float ls, float lsa, float age, float headY, float headX) {
        // Static — no animation in the brace model.
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                        float r, float g, float b, float a) {
        // Draw order has no effect on the result; all three use the same pose and colour.
        beam.m_104306_(pose, buffer, light, overlay, r, g, b, a);
        foot.m_104306_(pose, buffer, light, overlay, r, g, b, a);
        pad.m_104306_(pose, buffer, light, overlay, r, g, b, a);
    }
}
