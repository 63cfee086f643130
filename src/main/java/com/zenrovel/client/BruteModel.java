package com.zenrovel.client;

import com.zenrovel.entity.BruteZombie;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * A hunched brute with long arms and a pole held in the right hand. Wind-up raises the arms,
 * charging bows the body into a ram, stun makes the head and body sway, and throwing swings
 * the left arm overhead.
 */
public class BruteModel extends HierarchicalModel<BruteZombie> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("zenrovel", "brute"), "main");

    /** The shared pitch of torso and head, radians forward. */
    private static final float HUNCH = 0.35F;
    /** Pivot height of the hunched torso. */
    private static final float BODY_Y = 11.2F;

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    public BruteModel(ModelPart root) {
        this.root = root;
        this.body = root.m_171324_("body");
        this.head = body.m_171324_("head");
        this.rightArm = body.m_171324_("right_arm");
        this.leftArm = body.m_171324_("left_arm");
        this.rightLeg = root.m_171324_("right_leg");
        this.leftLeg = root.m_171324_("left_leg");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(30, 32)
                        .m_171481_(-3.0F, 0.0F, -3.0F, 6.0F, 14.0F, 6.0F),
                PartPose.m_171419_(-4.5F, 10.0F, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(30, 32).m_171480_()
                        .m_171481_(-3.0F, 0.0F, -3.0F, 6.0F, 14.0F, 6.0F),
                PartPose.m_171419_(4.5F, 10.0F, 0.0F));
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                        .m_171514_(40, 0).m_171481_(-9.0F, -20.0F, -6.0F, 18.0F, 20.0F, 12.0F),
                PartPose.m_171423_(0.0F, BODY_Y, 0.0F, HUNCH, 0.0F, 0.0F));
        body.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-5.0F, -10.0F, -7.0F, 10.0F, 10.0F, 10.0F),
                PartPose.m_171423_(0.0F, -19.0F, -3.0F, -HUNCH, 0.0F, 0.0F));
        // Long arms, pitched back by the hunch angle so they hang straight down.
        PartDefinition rightArm = body.m_171599_("right_arm", CubeListBuilder.m_171558_()
                        .m_171514_(0, 20).m_171481_(-6.0F, -2.0F, -4.0F, 7.0F, 28.0F, 8.0F),
                PartPose.m_171423_(-9.0F, -17.0F, 0.0F, -HUNCH, 0.0F, 0.0F));
        body.m_171599_("left_arm", CubeListBuilder.m_171558_()
                        .m_171514_(0, 20).m_171480_().m_171481_(-1.0F, -2.0F, -4.0F, 7.0F, 28.0F, 8.0F),
                PartPose.m_171423_(9.0F, -17.0F, 0.0F, -HUNCH, 0.0F, 0.0F));
        // The pole, attached to the right arm so it follows every arm pose.
        rightArm.m_171599_("pole", CubeListBuilder.m_171558_()
                        .m_171514_(100, 0).m_171481_(-1.5F, -30.0F, -1.5F, 3.0F, 34.0F, 3.0F),
                PartPose.m_171423_(-2.5F, 23.0F, 0.0F, 1.4F, 0.0F, 0.0F));
        return LayerDefinition.m_171565_(mesh, 128, 64);
    }

    public ModelPart m_142109_() {
        return root;
    }

    public ModelPart body() {
        return body;
    }

    @Override
    public void m_6973_(BruteZombie brute, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // Every part is reset to its default pose first, which is why the lines below may add to
        // the current rotation with += and -=.
        root.m_171331_().forEach(ModelPart::m_233569_);
        // Degrees to radians, halved, so the head turns half as far as the look direction.
        head.f_104204_ = netHeadYaw * 0.017453292F * 0.5F;
        // Added to the head's rest pitch of -HUNCH rather than replacing it, so the head stays
        // level.
        head.f_104203_ += headPitch * 0.017453292F * 0.5F;

        // Walking: opposite leg swing with counter-swinging arms, a body roll and a slow breathing bob.
        float swing = Mth.m_14089_(limbSwing * 0.45F) * limbSwingAmount;
        rightLeg.f_104203_ = swing;
        leftLeg.f_104203_ = -swing;
        rightArm.f_104203_ -= swing * 0.4F;
        leftArm.f_104203_ += swing * 0.4F;
        body.f_104205_ = swing * 0.06F;
        body.f_104203_ += Mth.m_14031_(ageInTicks * 0.05F) * 0.02F;

        // Adds the fraction of ageInTicks to the whole stateTicks to interpolate between ticks;
        // for example 12 ticks with ageInTicks 40.3 gives 12.3.
        float t = brute.stateTicks + (ageInTicks - (int) ageInTicks);
        switch (brute.getState()) {
            case WINDUP -> {
                // Lean in, arms spread, pawing with the right leg.
                body.f_104203_ += 0.25F;
                rightArm.f_104205_ = 0.45F;
                leftArm.f_104205_ = -0.45F;
                rightLeg.f_104203_ = Mth.m_14031_(t * 0.8F) * 0.3F;
                head.f_104203_ -= 0.2F;
            }
            case CHARGING -> {
                // Low and fast: trunk toward the horizontal, arms forward into a ram, legs churning.
                body.f_104203_ += 0.45F;
                rightArm.f_104203_ = -1.9F;
                leftArm.f_104203_ = -1.9F;
                rightLeg.f_104203_ = Mth.m_14089_(ageInTicks * 0.9F) * 0.9F;
                leftLeg.f_104203_ = -rightLeg.f_104203_;
                head.f_104203_ -= 0.3F;
            }
            case STUNNED -> {
                head.f_104205_ = Mth.m_14031_(ageInTicks * 0.3F) * 0.35F;
                // The sway is added to the walking roll, not put in its place.
                body.f_104205_ = body.f_104205_ + Mth.m_14031_(ageInTicks * 0.15F) * 0.08F;
                rightArm.f_104203_ = 0.15F;
                leftArm.f_104203_ = 0.15F;
            }
            case THROWING -> {
                // Over 20 ticks the left arm rises overhead for the first three quarters, then swings forward.
                float p = Mth.m_14036_(t / 20.0F, 0.0F, 1.0F);
                leftArm.f_104203_ = p < 0.75F ? Mth.m_14179_(p / 0.75F, -0.35F, -3.0F)
                        : Mth.m_14179_((p - 0.75F) / 0.25F, -3.0F, -1.0F);
            }
            default -> {
            }
        }

        // Attack swing: bring the right arm down through an overhead arc.
        if (f_102608_ > 0.0F) {
            float pass = f_102608_ < 0.5F ? f_102608_ / 0.5F : 1.0F - (f_102608_ - 0.5F) / 0.5F;
            rightArm.f_104203_ = Mth.m_14179_(pass, rightArm.f_104203_, -2.9F);
        }
    }
}
