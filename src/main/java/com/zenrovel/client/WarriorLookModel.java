package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Model for the ZenroVel warrior's extra looks: optional head gear selected by
 * bit flags (1 = bandana, 2 = bucket hat, 4 = tricorn) and a banner pole on the back.
 */
public class WarriorLookModel {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "warrior_looks"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/warrior_looks.png");

    /** Banner flag placement (model px) and scale. */
    public static final float FLAG_Y = -15F;
    /**
     * Places the flag just behind the pole, which sits at z 4.5 to 5.5.
     */
    public static final float FLAG_Z = 5.7F;
    public static final float FLAG_SCALE = 0.5F;
    /** Bandana tails: fixed hang angle plus swing while walking. */
    private static final float TAIL_TILT = 0.25F;
    private static final float TAIL_SWING = 0.45F;
    /** Tricorn brim: offset of each side from the hat centre and the z offset of that centre. */
    public static final float BRIM_IN = 4.8F;
    public static final float BRIM_MID_Z = -0.7F;
    /** Brim y-position. */
    public static final float BRIM_Y = -7F;
    /** Tricorn brim geometry (model px). */
    public static final float OUTER_LENGTH = 15F, OUTER_DEPTH = 1.5F;
    public static final float INNER_LENGTH = 11F;
    /** Brim wall geometry — length, height, and backward lean. */
    public static final float WALL_LENGTH = 17.6F, WALL_HEIGHT = 4F;
    public static final float WALL_LEAN = 0.15F, WALL_CURL = 0.16F;

    public final ModelPart bandana;
    public final ModelPart tailLeft, tailRight;
    public final ModelPart hat;
    public final ModelPart tricorn;
    public final ModelPart pole;

    /**
     * Child names must match those built in createBodyLayer; the tails are looked up under the
     * bandana because they are defined as its children.
     */
    public WarriorLookModel(ModelPart root) {
        // The pole is stored but renderHead never draws it; it has to be rendered separately.
        this.bandana = root.m_171324_("bandana");
        this.tailLeft = bandana.m_171324_("tail_left");
        this.tailRight = bandana.m_171324_("tail_right");
        this.hat = root.m_171324_("hat");
        this.tricorn = root.m_171324_("tricorn");
        this.pole = root.m_171324_("pole");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Bandana: a headband around the head with a knot at the back and two hanging tails.
        PartDefinition bandanaPart = root.m_171599_("bandana", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171488_(-4F, -6F, -4F, 8F, 2F, 8F, new CubeDeformation(0.55F, 0.05F, 0.55F))
                        .m_171514_(32, 0).m_171481_(-1F, -6F, 4.3F, 2F, 2F, 1F),
                PartPose.f_171404_);
        // The tails are children of the bandana, so they render only together with it and follow
        // its pose.
        bandanaPart.m_171599_("tail_left", CubeListBuilder.m_171558_()
                        .m_171514_(40, 0).m_171481_(-0.5F, 0F, -0.5F, 1F, 5F, 1F),
                PartPose.m_171423_(0.6F, -4.6F, 5F, TAIL_TILT, 0F, -0.2F));
        bandanaPart.m_171599_("tail_right", CubeListBuilder.m_171558_()
                        .m_171514_(40, 0).m_171481_(-0.5F, 0F, -0.5F, 1F, 5F, 1F),
                PartPose.m_171423_(-0.6F, -4.6F, 5F, TAIL_TILT, 0F, 0.2F));

        // Bucket hat: wide brim plate, a crown on the head and a small top plate.
        root.m_171599_("hat", CubeListBuilder.m_171558_()
                        .m_171514_(0, 10).m_171481_(-5.5F, -6.5F, -5.5F, 11F, 1F, 11F)
                        .m_171514_(0, 22).m_171488_(-4F, -9F, -4F, 8F, 3F, 8F, new CubeDeformation(0.6F))
                        .m_171514_(32, 22).m_171481_(-3F, -10.6F, -3F, 6F, 1F, 6F),
                PartPose.f_171404_);

        // Tricorn: a crown plus three brim sides (back, left, right) and a small feather.
        PartDefinition tricornPart = root.m_171599_("tricorn", CubeListBuilder.m_171558_()
                .m_171514_(0, 45).m_171488_(-4F, -12F, -4F, 8F, 4.5F, 8F, new CubeDeformation(0.1F)),
                PartPose.f_171404_);
        // Each brim side is an outer strip plus a deeper inner strip, placed out from the
        // crown centre along (sx, sz) and yawed to face it, with two raised walls on top.
        float[][] sides = {{0F, 1F}, {0.866F, -0.5F}, {-0.866F, -0.5F}};
        String[] names = {"brim_back", "brim_left", "brim_right"};
        // The sides, names and loop bound must stay the same length; each pass adds one brim side
        // with its own pair of walls.
        for (int i = 0; i < 3; i++) {
            float sx = sides[i][0];
            float sz = sides[i][1];
            // Staggers each brim side's height by 0.1 px (-0.6, -0.5, -0.4 for i = 0, 1, 2), so
            // overlapping corners of neighbouring sides never share a plane and don't flicker.
            float lift = -0.5F + 0.1F * (i - 1);
            // Yaws each strip so its local +z points from the side toward the crown centre: for
            // the back side (0, 1) atan2(-0, -1) gives pi, turning the inner strip to face
            // forward.
            float yaw = (float) Math.atan2(-sx, -sz);
            PartDefinition side = tricornPart.m_171599_(names[i], CubeListBuilder.m_171558_()
                            .m_171514_(0, 58).m_171481_(-7.5F, lift, 0F, 15F, 1F, 1.5F)
                            .m_171514_(0, 58).m_171481_(-5.5F, lift, 1.5F, 11F, 1F, 3.3000002F),
                    PartPose.m_171423_(sx * BRIM_IN, BRIM_Y, BRIM_MID_Z + sz * BRIM_IN, 0F, yaw, 0F));

            // Two walls meeting at the middle of the side, each tilted up toward its outer end.
            side.m_171599_("wall_a", CubeListBuilder.m_171558_()
                            .m_171514_(0, 36).m_171481_(-0.5F, -4F, -0.5F, 9.3F, 5F, 1F),
                    PartPose.m_171423_(0F, -0.4F, 0F, -WALL_LEAN, 0F, -WALL_CURL));
            // Mirrors wall_a: the box spans the other way from the pivot and the roll is reversed,
            // so the two walls meet at the side's middle and each rises toward its own end.
            side.m_171599_("wall_b", CubeListBuilder.m_171558_()
                            .m_171514_(0, 36).m_171481_(-8.8F, -4F, -0.5F, 9.3F, 5F, 1F),
                    PartPose.m_171423_(0F, -0.4F, 0F, -WALL_LEAN, 0F, WALL_CURL));
        }
        // A small feather on the side of the crown, tilted outward.
        tricornPart.m_171599_("feather", CubeListBuilder.m_171558_()
                        .m_171514_(44, 36).m_171481_(-0.5F, -6F, -1F, 1F, 6F, 2F),
                PartPose.m_171423_(4.7F, -8.2F, 1.8F, 0.55F, 0F, 0.3F));

        // Banner pole on the back: a vertical staff with a crossbar at the top.
        root.m_171599_("pole", CubeListBuilder.m_171558_()
                        .m_171514_(60, 0).m_171481_(-0.5F, -16F, 4.5F, 1F, 24F, 1F)
                        .m_171514_(16, 33).m_171481_(-6F, -16F, 4.5F, 12F, 1F, 1F)
                        // two short pegs joining the staff to the back
                        .m_171514_(52, 0).m_171481_(-0.5F, 2F, 2F, 1F, 1F, 2.5F)
                        .m_171514_(52, 0).m_171481_(-0.5F, 7F, 2F, 1F, 1F, 2.5F),
                PartPose.f_171404_);
        // Texture size 64x64 must match the UV offsets above; the pole staff at u=60 with width 1
        // already fills the sheet to its right edge.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Animates the bandana tails each frame: a fixed hang plus a swing driven by
     * walking ({@code amount}) and a little idle flutter.
     */
    public void pose(float limbSwing, float amount, float ageInTicks) {
        // Small idle motion from ageInTicks alone, so the tails move a little even when amount is
        // zero.
        float flutter = 0.06F * Mth.m_14031_(ageInTicks * 0.09F);
        // Swing scales with amount, so it vanishes when standing still; the cosine term varies it
        // between 0.25 and 0.65 times amount over the stride.
        float swing = amount * (TAIL_SWING + 0.2F * Mth.m_14089_(limbSwing * 0.6662F));
        // Flutter is added on the left and subtracted on the right, so the tails move against each
        // other while the walking swing moves both together.
        this.tailLeft.f_104203_ = TAIL_TILT + flutter + swing;
        this.tailRight.f_104203_ = TAIL_TILT - flutter + swing;
    }

    /** Renders the head gear selected by the given flags. */
    public void renderHead(int look, PoseStack pose, VertexConsumer buffer, int light) {
        // Flags are independent bits, so several pieces of head gear can render at once; a look of
        // 0 renders nothing, and bits above 4 are ignored.
        if ((look & 1) != 0) this.bandana.m_104301_(pose, buffer, light, OverlayTexture.f_118083_);
        if ((look & 2) != 0) this.hat.m_104301_(pose, buffer, light, OverlayTexture.f_118083_);
        if ((look & 4) != 0) this.tricorn.m_104301_(pose, buffer, light, OverlayTexture.f_118083_);
    }

}
