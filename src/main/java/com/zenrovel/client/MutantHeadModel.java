package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The severed head: a jaw-forward skull on a neck stump wrapped in a cloth
 * that ties with a visible knot, plus a plaque behind it. {@link #setupAnim}
 * opens the jaw and shows the plaque only when the head hangs on a wall.
 */
public class MutantHeadModel extends Model {
    /**
     * Layer key that renderers use to bake this model; it must match the registered layer
     * definition.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "mutant_head"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/mutant_head.png");

    // Texture sheet size.
    public static final int TEX_W = 64, TEX_H = 64;

    // Uniform scale applied to the whole model when drawn.
    public static final float SCALE = 0.85f;
    /**
     * Not read by this model's own code; the plaque's depth offset is set directly in createLayer.
     */
    public static final float PLAQUE_BACK = 5.0f;

    // UV offsets (x,y) for each box.
    static final int[]
            T_SKULL = {0, 0}, T_JAW = {0, 19}, T_BROW = {0, 30}, T_NECK = {0, 36}, T_ROPE = {32, 36},
            T_PLAQUE = {30, 46},
            T_EAR = {40, 0}, T_TUSK = {48, 0}, T_SPUR = {52, 0}, T_STRAND = {60, 0},
            T_TEETH = {40, 8}, T_KNOT = {40, 12}, T_EAR_TORN = {40, 16};

    /**
     * Only the jaw and plaque are animated; every other part keeps its baked pose.
     */
    private final ModelPart root, jaw, plaque;

    /**
     * The skull and plaque must be direct children of the root and the jaw a child of the skull;
     * renaming any of them in createLayer breaks these lookups.
     */
    public MutantHeadModel(ModelPart root) {
        super(RenderType::m_110458_);
        this.root = root;
        this.jaw = root.m_171324_("skull").m_171324_("jaw");
        this.plaque = root.m_171324_("plaque");
    }

    /**
     * Starts a cube list at the given UV offset; t must hold at least two entries.
     */
    private static CubeListBuilder at(int[] t) { return CubeListBuilder.m_171558_().m_171514_(t[0], t[1]); }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Neck stump with its cloth wrap, knot and tails.
        PartDefinition neck = root.m_171599_("neck", at(T_NECK).m_171481_(-4, 0, -2, 8, 7, 6),
                PartPose.m_171419_(0, 17, 0));
        // Cloth band around the neck, slightly inflated so it sits over the stump.
        neck.m_171599_("rope", at(T_ROPE).m_171488_(-4, 0, -2, 8, 2, 6, new CubeDeformation(0.45f)),
                PartPose.m_171419_(0, 3.5f, 0));
        // A small knot at the front corner of the cloth.
        neck.m_171599_("knot", at(T_KNOT).m_171481_(-1, -1, -1, 2, 2, 2), PartPose.m_171419_(3.2f, 4.5f, -2.6f));
        // Two short tails hanging from the knot.
        neck.m_171599_("strand_a", at(T_STRAND).m_171481_(-0.5f, 0, -0.5f, 1, 2, 1),
                PartPose.m_171423_(3, 5.1f, -2.8f, -0.25f, 0, -0.2f));
        neck.m_171599_("strand_b", at(T_STRAND).m_171481_(-0.5f, 0, -0.5f, 1, 2, 1),
                PartPose.m_171423_(4, 5.1f, -2, 0.1f, 0, -0.45f));

        // Cranium, with a low brow lip over the eyes.
        PartDefinition skull = root.m_171599_("skull", at(T_SKULL).m_171481_(-5, -8, -6, 10, 9, 10), PartPose.m_171419_(0, 17, 0));
        skull.m_171599_("brow", at(T_BROW).m_171481_(-5.5f, 0, -1.5f, 11, 3, 3), PartPose.m_171423_(0, -8.2f, -5.6f, 0.12f, 0, 0));
        // Ears; the left one uses the torn texture.
        skull.m_171599_("ear_r", at(T_EAR).m_171481_(-1, -2, -1.5f, 1, 4, 3), PartPose.m_171423_(-5, -4.5f, -0.5f, 0, 0.25f, 0.15f));
        skull.m_171599_("ear_l", at(T_EAR_TORN).m_171481_(0, -2, -1.5f, 1, 4, 3), PartPose.m_171423_(5, -4, -0.5f, 0.2f, -0.3f, -0.35f));
        // Upper teeth row just behind the front of the skull.
        skull.m_171599_("teeth", at(T_TEETH).m_171481_(-4, 0, -0.5f, 8, 1, 1), PartPose.m_171419_(0, 0.6f, -5.3f));
        // Spur on the back of the skull, pitched backwards.
        skull.m_171599_("spur", at(T_SPUR).m_171481_(-1, -4, -1, 2, 4, 2), PartPose.m_171423_(0, -6, 3.4f, -0.95f, 0, 0));

        // The jaw hangs under the skull so it follows skull movement and pivots near the back of
        // the skull when opened.
        PartDefinition jaw = skull.m_171599_("jaw", at(T_JAW).m_171481_(-4.5f, 0, -6.5f, 9, 3, 8), PartPose.m_171419_(0, 0.8f, 0.4f));
        // Two small tusks rising from the front of the lower jaw, angled slightly outward.
        jaw.m_171599_("tusk_r", at(T_TUSK).m_171481_(-0.5f, -2, -0.5f, 1, 2, 1), PartPose.m_171423_(-3.4f, 0.2f, -6.3f, 0, 0, 0.15f));
        // This tusk's box starts 0.7 lower than its pair, so the two tusks sit at different
        // heights.
        jaw.m_171599_("tusk_l", at(T_TUSK).m_171481_(-0.5f, -1.3f, -0.5f, 1, 2, 1), PartPose.m_171423_(3.4f, 0.2f, -6.3f, 0, 0, -0.2f));

        // Wall plaque behind the head; only visible when wall-hung (see setupAnim).
        root.m_171599_("plaque", at(T_PLAQUE).m_171481_(-8, -8.5f, 0, 16, 17, 1), PartPose.m_171419_(0, 15, 4));

        // UV offsets above must fit inside the 64x64 sheet declared here.
        return LayerDefinition.m_171565_(mesh, TEX_W, TEX_H);
    }

    public void setupAnim(float jawOpen, boolean hanging) {
        // jawOpen: 0..1 mouth gape on top of a slight rest opening; the plaque
        // is shown only while the head hangs on a wall.
        jaw.f_104203_ = 0.06f + jawOpen * 0.75f;
        plaque.f_104207_ = hanging;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float a) {
        // Renders the whole tree from the root, so the plaque is drawn only when setupAnim has
        // made it visible.
        root.m_104306_(pose, buffer, light, overlay, r, g, b, a);
    }

    /** Root part of the model, unscaled; see {@link #SCALE}. */
    public ModelPart root() { return root; }
}
