package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.fort.Brazier;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** A shallow bowl on three legs holding a heap of coals. {@link #pose} tips the bowl and shows the spilled coals. */
public class BrazierModel extends EntityModel<Brazier> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "brazier"), "main");
    public static final int TEXTURE_WIDTH = 64;
    public static final int TEXTURE_HEIGHT = 64;

    // Leg positions (x, z) under the bowl.
    private static final float[][] LEGS = {{0f, -4.5f}, {3.9f, 2.25f}, {-3.9f, 2.25f}};
    /**
     * Texture origins (u, v) on the 64 x 64 sheet for each cube group; boxes that share an origin
     * share the same pixels.
     */
    private static final int[] T_LEG = {0, 0};
    private static final int[] T_RIM = {8, 0};
    private static final int[] T_SIDE = {34, 0};
    private static final int[] T_SPILL = {56, 0};
    private static final int[] T_BOTTOM = {0, 13};
    private static final int[] T_COALS = {0, 24};
    private static final int[] T_BLUE = {0, 36};

    private final ModelPart bowl;
    private final ModelPart coals;
    private final ModelPart blueCoals;
    private final ModelPart spill;

    public BrazierModel(ModelPart root) {
        this.bowl = root.m_171324_("bowl");
        // Both coal heaps hang off the bowl so they tip with it.
        this.coals = this.bowl.m_171324_("coals");
        this.blueCoals = this.bowl.m_171324_("blue_coals");
        this.spill = root.m_171324_("spill");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition model = mesh.m_171576_();

        // The bowl is placed 6 px back (z = -6) and its cubes run from z 0 to 12, so it sits
        // centred over the origin with its base 8 px above the ground.
        PartDefinition bowl = model.m_171599_("bowl", CubeListBuilder.m_171558_()
                .m_171514_(T_BOTTOM[0], T_BOTTOM[1]).m_171481_(-5.0f, -8.0f, 1.0f, 10.0f, 1.0f, 10.0f)
                .m_171514_(T_RIM[0], T_RIM[1]).m_171481_(-6.0f, -11.0f, 0.0f, 12.0f, 3.0f, 1.0f)   // back rim
                .m_171514_(T_RIM[0], T_RIM[1]).m_171481_(-6.0f, -11.0f, 11.0f, 12.0f, 3.0f, 1.0f)  // front rim
                .m_171514_(T_SIDE[0], T_SIDE[1]).m_171481_(-6.0f, -11.0f, 1.0f, 1.0f, 3.0f, 10.0f)
                .m_171514_(T_SIDE[0], T_SIDE[1]).m_171481_(5.0f, -11.0f, 1.0f, 1.0f, 3.0f, 10.0f),
                PartPose.m_171419_(0.0f, 24.0f, -6.0f));

        // Plain coal heap; the blue twin below shares its shape.
        bowl.m_171599_("coals", CubeListBuilder.m_171558_().m_171514_(T_COALS[0], T_COALS[1])
                .m_171481_(-5.0f, -10.0f, 1.0f, 10.0f, 2.0f, 10.0f), PartPose.f_171404_);
        bowl.m_171599_("blue_coals", CubeListBuilder.m_171558_().m_171514_(T_BLUE[0], T_BLUE[1])
                .m_171481_(-5.0f, -10.0f, 1.0f, 10.0f, 2.0f, 10.0f), PartPose.f_171404_);

        // Each leg becomes a bowl child named leg0..leg2, so the legs tip with the bowl.
        for (int i = 0; i < LEGS.length; i++) {
            float[] leg = LEGS[i];
            // Angle of the leg around the centre; for the first leg (0, -4.5) this is atan2(0,
            // 4.5) = 0, so it tilts 0.17 rad on X only, and the other two split that tilt between
            // X and Z.
            float angle = (float) Mth.m_14136_(leg[0], -leg[1]);
            bowl.m_171599_("leg" + i, CubeListBuilder.m_171558_()
                    .m_171514_(T_LEG[0], T_LEG[1])
                    .m_171481_(-1.0f, 0.0f, -1.0f, 2.0f, 8.0f, 2.0f),
                    // Legs splay outward, away from the bowl's centre.
                    PartPose.m_171423_(leg[0], -8.0f, leg[1] + 6.0f,
                            -Mth.m_14089_(angle) * 0.17f, 0.0F, -Mth.m_14031_(angle) * 0.17f));
        }
        // Coals spilled on the ground, shown when tipped.
        model.m_171599_("spill", CubeListBuilder.m_171558_().m_171514_(T_SPILL[0], T_SPILL[1])
                .m_171481_(-5.0f, 23.0f, -19.0f, 2.0f, 1.0f, 2.0f)
                .m_171514_(T_SPILL[0], T_SPILL[1]).m_171481_(0.5f, 23.0f, -21.0f, 2.0f, 1.0f, 2.0f)
                .m_171514_(T_SPILL[0], T_SPILL[1]).m_171481_(4.0f, 23.0f, -18.0f, 2.0f, 1.0f, 2.0f),
                PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /** Tips the bowl forward, hides the coal heap and shows the spilled coals. */
    public void pose(boolean tipped) {
        // 1.3962634 rad is 80 degrees (80 * pi / 180); the pivot of the bowl is at its base, so it
        // falls forward around its own foot and not around the entity origin.
        this.bowl.f_104203_ = tipped ? 1.3962634f : 0.0f;   // 80 deg forward
        this.coals.f_104207_ = !tipped;
        // Blue coals are hidden by default and only switched on for the single draw in render or
        // renderGlow, so the bowl pass never draws both heaps on top of each other.
        this.blueCoals.f_104207_ = false;   // only shown while a blessed heap is drawn
        this.spill.f_104207_ = tipped;
    }

    @Override
    public void m_6973_(Brazier brazier, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch) {
        // Static: pose() is driven by the renderer.
    }

    /** Solid body pass; the coal heap is drawn separately, tinted by {@code gain}. */
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                       float gain, boolean blessed) {
        // Draw the bowl without its coals.
        this.coals.f_233556_ = true;
        this.bowl.m_104306_(poseStack, buffer, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);
        this.coals.f_233556_ = false;
        // The spill is drawn darker than the bowl.
        this.spill.m_104306_(poseStack, buffer, packedLight, packedOverlay, 0.4f, 0.4f, 0.4f, 1.0f);
        // The coals' visibility flag doubles as "upright"; pose() sets it, so pose() must run
        // before render().
        if (this.coals.f_104207_) {
            poseStack.m_85836_();
            // Coals is a child of bowl, so rendering it alone skips the bowl's transform; applying
            // bowl's pose first keeps the heap inside the tipped or upright bowl.
            this.bowl.m_104299_(poseStack);   // the coals sit in the (possibly tilted) bowl frame
            ModelPart heap = blessed ? this.blueCoals : this.coals;
            // The chosen heap is made visible just for this draw; blueCoals is hidden again right
            // after, whichever heap was picked.
            heap.f_104207_ = true;
            heap.m_104306_(poseStack, buffer, packedLight, packedOverlay, gain, gain, gain, 1.0F);
            this.blueCoals.f_104207_ = false;
            poseStack.m_85849_();
        }
    }

    /** Glow pass for the coal heap; skipped once the coals are hidden. */
    public void renderGlow(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                   boolean blessed) {
        // A tipped brazier hides its coals, so there is nothing left to glow.
        if (!this.coals.f_104207_) {
            return;
        }
        poseStack.m_85836_();
        this.bowl.m_104299_(poseStack);
        ModelPart lit = blessed ? this.blueCoals : this.coals;
        lit.f_104207_ = true;
        lit.m_104306_(poseStack, buffer, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
        this.blueCoals.f_104207_ = false;
        poseStack.m_85849_();
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                               float red, float green, float blue, float alpha) {
        this.bowl.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.spill.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
