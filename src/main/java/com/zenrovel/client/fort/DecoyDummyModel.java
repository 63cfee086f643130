/*
 * Builds and poses the training-dummy model: a humanoid skeleton of head, body, arms and legs,
 * plus an extra post and foot plate. createBodyLayer supplies the mesh that the constructor later
 * receives baked. HumanoidModel finds its standard parts by name, while post and foot are held
 * here and appended to the body parts so they get drawn. setupAnim ignores movement and head input
 * and sets the same fixed rotations every frame.
 */
package com.zenrovel.client.fort;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.zenrovel.fort.DecoyDummy;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Training dummy: a humanoid model, so armor renders on it, plus a wooden post
 * and a foot plate. 64x64 atlas.
 */
public class DecoyDummyModel extends HumanoidModel<DecoyDummy> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "decoy_dummy"), "main");

    /** Texture cell bases in the dummy atlas. */
    private static final int[] T_HEAD = {0, 0};

    /**
     * The 8x12x4 body cube unwraps to 24 by 16 texels, covering u 16 to 40 and v 16 to 32, which
     * leaves u 40 onward for the arm cell.
     */
    private static final int[] T_BODY = {16, 16};

    private static final int[] T_ARM = {40, 16};

    /**
     * The 4x9x4 leg takes 16 by 13 texels, u 0 to 16 and v 16 to 29, beside the body cell.
     */
    private static final int[] T_LEG = {0, 16};

    /**
     * The 2x18x2 post takes 8 by 20 texels, u 0 to 8 and v 32 to 52, so the foot cell starts at u
     * = 8.
     */
    private static final int[] T_POST = {0, 32};

    private static final int[] T_FOOT = {8, 32};

    private final ModelPart post;

    private final ModelPart foot;

    public DecoyDummyModel(ModelPart root) {
        // HumanoidModel's constructor looks up head, hat, body, both arms and both legs, so
        // createBodyLayer must define every one of those names.
        super(root);
        this.post = root.m_171324_("post");
        this.foot = root.m_171324_("foot");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        root.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(T_HEAD[0], T_HEAD[1])
                        .m_171481_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F),
                PartPose.f_171404_);
        // Empty hat part; HumanoidModel looks it up by name.
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        root.m_171599_("body", CubeListBuilder.m_171558_()
                        .m_171514_(T_BODY[0], T_BODY[1])
                        .m_171481_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F),
                PartPose.f_171404_);

        root.m_171599_("right_arm", CubeListBuilder.m_171558_()
                        .m_171514_(T_ARM[0], T_ARM[1])
                        .m_171481_(-3.0F, -2.0F, -2.0F, 4.0F, 10.0F, 4.0F),
                PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_()
                        .m_171514_(T_ARM[0], T_ARM[1]).m_171480_()
                        .m_171481_(-1.0F, -2.0F, -2.0F, 4.0F, 10.0F, 4.0F),
                PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        // The legs run 9 units down from y = 12 and end at y = 21, three units above the foot
        // plate at y 23 to 24; the post reaches that plate.
        root.m_171599_("right_leg", CubeListBuilder.m_171558_()
                        .m_171514_(T_LEG[0], T_LEG[1])
                        .m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 9.0F, 4.0F),
                        PartPose.m_171419_(-2.4F, 12.0F, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_()
                        .m_171514_(T_LEG[0], T_LEG[1]).m_171480_()
                        .m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 9.0F, 4.0F),
                        PartPose.m_171419_(2.4F, 12.0F, 0.0F));

        // The post runs down behind the body to the ground.
        root.m_171599_("post", CubeListBuilder.m_171558_()
                        .m_171514_(T_POST[0], T_POST[1])
                        .m_171481_(-1.0F, 6.0F, 2.0F, 2.0F, 18.0F, 2.0F),
                        PartPose.f_171404_);
        // Base plate at ground level.
        root.m_171599_("foot", CubeListBuilder.m_171558_()
                        .m_171514_(T_FOOT[0], T_FOOT[1])
                        .m_171481_(-3.0F, 23.0F, 1.0F, 6.0F, 1.0F, 4.0F),
                        PartPose.f_171404_);

        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    protected Iterable<ModelPart> m_5608_() {
        // Appends post and foot to the parts drawn with the body; without this they would be baked
        // but never rendered.
        return Iterables.concat(super.m_5608_(),
                ImmutableList.of(this.post, this.foot));
    }

    @Override
    public void m_6973_(DecoyDummy dummy, float swing, float swingAmount,
                        float ageInTicks, float headYaw, float headPitch) {
        // Fixed pose: head tipped, arms held out to the sides, legs barely apart.
        this.f_102808_.m_171327_(0.12F, 0.0F, 0.18F);
        // The hat copies the head's pose so it stays aligned, and is hidden since it has no cubes.
        this.f_102809_.m_104315_(this.f_102808_);
        this.f_102809_.f_104207_ = false;
        // super isn't called, so limb swing and head yaw never move any part.
        this.f_102810_.m_171327_(0.0F, 0.0F, 0.0F);
        // Rotations are in radians: 1.35 swings each arm about 77 degrees out from the side, and
        // the head's 0.18 tilt is about 10 degrees.
        this.f_102811_.m_171327_(0.0F, 0.0F, 1.35F);
        this.f_102812_.m_171327_(0.0F, 0.0F, -1.35F);
        this.f_102813_.m_171327_(0.0F, 0.0F, 0.04F);
        this.f_102814_.m_171327_(0.0F, 0.0F, -0.04F);
    }
}
