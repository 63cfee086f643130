/*
 * Builds and draws the stakes stack: createBodyLayer bakes one log part plus, for each of the five
 * STAKES entries, a stake part and a stump part at the same pose, and the constructor fetches them
 * back by the same names. The geometry never changes after baking; pose(wear) only sets which part
 * of each stake/stump pair is shown, and m_7695_ draws the log and every pair part. The flags set
 * by pose stay on the instance between calls, so pose must run before each draw that should show a
 * new wear value.
 */
package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.fort.Stakes;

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
 * The stakes stack: log core, five stakes, five stumps. With wear, stakes are lost in
 * {@link #LOST} order and a stump shows in place of each lost stake.
 */
public class StakesModel extends EntityModel<Stakes> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "stakes"), "main");

    public static final int TEXTURE_WIDTH = 64;
    public static final int TEXTURE_HEIGHT = 32;

    /** {x, z, x tilt in deg, z lean in deg}. */
    private static final float[][] STAKES = {
            {-6, 0.5F, 30, -13}, {-3, -0.5F, 24, -6}, {0, 0.5F, 36, 1},
            {3, -0.5F, 27, 7}, {6, 0.5F, 33, 13}};

    /** Order in which stakes are lost to wear. */
    private static final int[] LOST = {1, 3, 0};

    /** Lashed stakes (indices 1 and 3). */
    private static final int[] WRAPPED = {1, 3};

    /**
     * Ring (0.1) and turn (0.15) inflations push those cubes just outside the shaft and log they
     * wrap, which have the same footprint: the ring matches the 3x3 shaft, and the turn matches
     * the log's 4x4 cross-section.
     */
    private static final CubeDeformation RING = new CubeDeformation(0.1F);
    private static final CubeDeformation TURN = new CubeDeformation(0.15F);

    /**
     * Offsets are packed along two rows, each box taking a strip 2*(depth+width) wide: the 3x8x3
     * shaft at 0 takes 12 px, so the taper starts at 12, and row y = 8 ends at 60 with the chunk,
     * inside the 64 px width.
     */
    private static final int[] T_LOG = {0, 0};
    private static final int[] T_SHAFT = {0, 8};
    private static final int[] T_TAPER = {12, 8};
    private static final int[] T_TIP = {20, 8};
    private static final int[] T_RING = {24, 8};
    private static final int[] T_STUMP = {36, 8};
    private static final int[] T_WRAP = {40, 0};
    private static final int[] T_SPLINTER = {48, 8};
    private static final int[] T_CHUNK = {52, 8};

    private final ModelPart log;
    /**
     * Indexed like STAKES; stumps[i] is baked at the same pose as stakes[i], so a stump shown in
     * place of its stake keeps that stake's position and tilt.
     */
    private final ModelPart[] stakes = new ModelPart[STAKES.length];
    private final ModelPart[] stumps = new ModelPart[STAKES.length];

    public StakesModel(ModelPart root) {
        // Names must match the strings used in createBodyLayer, so renaming a part on one side
        // means renaming it on the other.
        this.log = root.m_171324_("log");
        for (int i = 0; i < stakes.length; i++) {
            stakes[i] = root.m_171324_("stake" + i);
            stumps[i] = root.m_171324_("stump" + i);
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The log core, with a lashing turn around it under each wrapped stake.
        CubeListBuilder log = CubeListBuilder.m_171558_().m_171514_(T_LOG[0], T_LOG[1])
                .m_171481_(-8, 20, -2, 16, 4, 4);
        // Wrapped stakes stand at x = -3 and 3, so each 1 px turn spans x -3.5..-2.5 or 2.5..3.5,
        // centred under its stake and covering the log's full height and depth.
        for (int wrapped : WRAPPED) {
            log.m_171514_(T_WRAP[0], T_WRAP[1])
                    .m_171488_(STAKES[wrapped][0] - 0.5F, 20, -2, 1, 4, 4, TURN);
        }
        root.m_171599_("log", log, PartPose.f_171404_);

        // Every stake pivots at y = 22, the log's mid-height (20..24), and z alternates between
        // 0.5 and -0.5 so neighbouring stakes stagger.
        for (int i = 0; i < STAKES.length; i++) {
            float[] s = STAKES[i];
            // Degrees to radians for the x tilt and z lean.
            PartPose pose = PartPose.m_171423_(s[0], 22, s[1],
                    s[2] * 0.017453292F, 0, s[3] * 0.017453292F);

            // Shaft, taper and tip run out from the pivot over offsets 0..-8, -8..-10 and
            // -10..-13, narrowing from 3 to 2 to 1 px to form the point.
            CubeListBuilder stake = CubeListBuilder.m_171558_()
                    .m_171514_(T_SHAFT[0], T_SHAFT[1])
                    .m_171481_(-1.5F, -8, -1.5F, 3, 8, 3)
                    .m_171514_(T_TAPER[0], T_TAPER[1])
                    .m_171481_(-1, -10, -1, 2, 2, 2)
                    .m_171514_(T_TIP[0], T_TIP[1])
                    .m_171481_(-0.5F, -13, -0.5F, 1, 3, 1);

            // A 5 px stub of the shaft's 3x3 section, with a 2x2 chunk and a 1x1 splinter stacked
            // off-centre beyond its broken end.
            CubeListBuilder stump = CubeListBuilder.m_171558_()
                    .m_171514_(T_STUMP[0], T_STUMP[1])
                    .m_171481_(-1.5F, -5, -1.5F, 3, 5, 3)
                    .m_171514_(T_CHUNK[0], T_CHUNK[1])
                    .m_171481_(-1.5F, -6, -0.5F, 2, 1, 2)
                    .m_171514_(T_SPLINTER[0], T_SPLINTER[1])
                    .m_171481_(-1.5F, -7, 0.5F, 1, 1, 1);

            // The ring sits at offsets -3.5..-1.5, inside both the shaft (-8..0) and the stump
            // (-5..0), so one cube definition fits either part.
            if (wrapped(i)) {
                // A lashed stake carries a ring, and its stump keeps it too.
                stake.m_171514_(T_RING[0], T_RING[1]).m_171488_(-1.5F, -3.5F, -1.5F, 3, 2, 3, RING);
                stump.m_171514_(T_RING[0], T_RING[1]).m_171488_(-1.5F, -3.5F, -1.5F, 3, 2, 3, RING);
            }

            // Both parts are added for every index; which one shows is decided later by pose.
            root.m_171599_("stake" + i, stake, pose);
            root.m_171599_("stump" + i, stump, pose);
        }

        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * True only for the indices listed in WRAPPED, here 1 and 3.
     */
    private static boolean wrapped(int stake) {
        for (int w : WRAPPED) {
            if (w == stake) return true;
        }
        return false;
    }

    /**
     * Poses the stack for the current wear stage: each wear step swaps the next stake in
     * {@link #LOST} order for its stump.
     */
    public void pose(int wear) {
        // Resets to the unworn look first, because the flags persist; without this reset, a lower
        // wear after a higher one would leave stumps showing.
        for (int i = 0; i < stakes.length; i++) {
            stakes[i].f_104207_ = true;
            stumps[i].f_104207_ = false;
        }
        // Capped at LOST's three entries: wear 2 swaps stakes 1 and 3, and wear 5 swaps 1, 3 and 0
        // while 2 and 4 stay standing. Zero or negative wear swaps none.
        for (int i = 0; i < Math.min(wear, LOST.length); i++) {
            stakes[LOST[i]].f_104207_ = false;
            stumps[LOST[i]].f_104207_ = true;
        }
    }

    /**
     * Nothing moves per frame; the look changes only through pose(wear).
     */
    @Override
    public void m_6973_(Stakes stakes, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Static stack.
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                               float red, float green, float blue, float alpha) {
        // All eleven parts are passed on each call; which part of each pair appears depends on the
        // last pose call.
        log.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        for (int i = 0; i < stakes.length; i++) {
            stakes[i].m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            stumps[i].m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
    }
}
