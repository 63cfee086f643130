// Stand-in for Minecraft's IronGolemModel: head, body, long arms and legs; plain walk and head turn.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.IronGolem;

public class IronGolemModel<T extends IronGolem> extends HierarchicalModel<T> {
    private final ModelPart root, head, rightArm, leftArm, rightLeg, leftLeg;
    public IronGolemModel(ModelPart root) {
        this.root = root; head = root.m_171324_("head");
        rightArm = root.m_171324_("right_arm"); leftArm = root.m_171324_("left_arm");
        rightLeg = root.m_171324_("right_leg"); leftLeg = root.m_171324_("left_leg");
    }
    public static LayerDefinition m_170697_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.m_171576_();
        r.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4F, -12F, -5.5F, 8F, 10F, 8F).m_171514_(24, 0).m_171481_(-1F, -5F, -7.5F, 2F, 4F, 2F), PartPose.m_171419_(0F, -7F, -2F));
        r.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 40).m_171481_(-9F, -2F, -6F, 18F, 12F, 11F).m_171514_(0, 70).m_171481_(-4.5F, 10F, -3F, 9F, 5F, 6F), PartPose.m_171419_(0F, -7F, 0F));
        r.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(60, 21).m_171481_(-13F, -2.5F, -3F, 4F, 30F, 6F), PartPose.m_171419_(0F, -7F, 0F));
        r.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(60, 58).m_171481_(9F, -2.5F, -3F, 4F, 30F, 6F), PartPose.m_171419_(0F, -7F, 0F));
        r.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(37, 0).m_171481_(-3.5F, -3F, -3F, 6F, 16F, 5F), PartPose.m_171419_(-4F, 11F, 0F));
        r.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(60, 0).m_171480_().m_171481_(-3.5F, -3F, -3F, 6F, 16F, 5F), PartPose.m_171419_(5F, 11F, 0F));
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }
    public ModelPart m_142109_() { return root; }
    public void m_6973_(T golem, float swing, float amount, float age, float yaw, float pitch) {
        head.f_104204_ = yaw * 0.017453292F;
        head.f_104203_ = pitch * 0.017453292F;
        // The game's IronGolemModel swings the legs by Mth.triangleWave with a period of 13 and
        // poses the arms in prepareMobModel from the attack and flower timers; this stub swings
        // legs and arms by one cosine.
        float c = Mth.m_14089_(swing * 0.6662F) * amount;
        rightLeg.f_104203_ = -1.5F * c; leftLeg.f_104203_ = 1.5F * c;
        rightArm.f_104203_ = c; leftArm.f_104203_ = -c;
    }
}
