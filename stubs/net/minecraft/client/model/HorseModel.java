// Stand-in for Minecraft's HorseModel: body with tail, head parts and four legs; plain walk and head turn.
package net.minecraft.client.model;

import com.google.common.collect.ImmutableList;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

public class HorseModel<T extends AbstractHorse> extends AgeableListModel<T> {
    protected final ModelPart f_170633_, f_170634_;
    private final ModelPart rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg, tail;
    public HorseModel(ModelPart root) {
        super(true, 16.2F, 1.36F, 2.7272F, 2F, 20F);
        f_170633_ = root.m_171324_("body"); f_170634_ = root.m_171324_("head_parts");
        rightHindLeg = root.m_171324_("right_hind_leg"); leftHindLeg = root.m_171324_("left_hind_leg");
        rightFrontLeg = root.m_171324_("right_front_leg"); leftFrontLeg = root.m_171324_("left_front_leg");
        tail = f_170633_.m_171324_("tail");
    }
    /**
     * This stub builds only the body, tail, head, mane, upper mouth and four legs; Minecraft's
     * horse mesh also has ears and saddle and bridle parts.
     */
    public static MeshDefinition m_170669_(CubeDeformation g) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 32).m_171488_(-5F, -8F, -17F, 10F, 10F, 22F, new CubeDeformation(0.05F)), PartPose.m_171419_(0F, 11F, 5F));
        body.m_171599_("tail", CubeListBuilder.m_171558_().m_171514_(42, 36).m_171488_(-1.5F, 0F, 0F, 3F, 14F, 4F, g), PartPose.m_171423_(0F, -5F, 2F, (float) Math.PI / 6F, 0F, 0F));
        PartDefinition head = root.m_171599_("head_parts", CubeListBuilder.m_171558_().m_171514_(0, 35).m_171488_(-2.05F, -6F, -2F, 4F, 12F, 7F, g), PartPose.m_171423_(0F, 4F, -12F, (float) Math.PI / 6F, 0F, 0F));
        head.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 13).m_171488_(-3F, -11F, -2F, 6F, 5F, 7F, g), PartPose.f_171404_);
        head.m_171599_("mane", CubeListBuilder.m_171558_().m_171514_(56, 36).m_171488_(-1F, -11F, 5.01F, 2F, 16F, 2F, g), PartPose.f_171404_);
        head.m_171599_("upper_mouth", CubeListBuilder.m_171558_().m_171514_(0, 25).m_171488_(-2F, -11F, -7F, 4F, 5F, 5F, g), PartPose.f_171404_);
        CubeListBuilder leg = CubeListBuilder.m_171558_().m_171514_(48, 21).m_171488_(-2F, -1.01F, -1.9F, 4F, 11F, 4F, g);
        root.m_171599_("left_hind_leg", leg, PartPose.m_171419_(4F, 14F, 7F));
        root.m_171599_("right_hind_leg", leg, PartPose.m_171419_(-4F, 14F, 7F));
        root.m_171599_("left_front_leg", leg, PartPose.m_171419_(4F, 14F, -12F));
        root.m_171599_("right_front_leg", leg, PartPose.m_171419_(-4F, 14F, -12F));
        return mesh;
    }
    protected Iterable<ModelPart> m_5607_() { return ImmutableList.of(f_170634_); }
    protected Iterable<ModelPart> m_5608_() { return ImmutableList.of(f_170633_, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg); }
    /**
     * In this stub the legs, head and tail are posed here, with the tail always swaying; Minecraft
     * poses them in m_6839_ with eating and rearing, and uses this method to show saddle and rein
     * parts.
     */
    public void m_6973_(T horse, float swing, float amount, float age, float yaw, float pitch) {
        f_170634_.f_104203_ = (float) Math.PI / 6F + pitch * 0.017453292F;
        f_170634_.f_104204_ = Mth.m_14036_(yaw, -20F, 20F) * 0.017453292F;
        float c = Mth.m_14089_(swing * 0.6662F) * 1.4F * amount;
        rightHindLeg.f_104203_ = c; leftHindLeg.f_104203_ = -c; rightFrontLeg.f_104203_ = -c; leftFrontLeg.f_104203_ = c;
        tail.f_104204_ = Mth.m_14089_(age * 0.7F) * 0.05F;
    }
}
