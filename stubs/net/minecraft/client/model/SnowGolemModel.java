// Stand-in for Minecraft's SnowGolemModel: stacked head and bodies with stick arms; the upper body follows the head.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.Entity;

public class SnowGolemModel<T extends Entity> extends HierarchicalModel<T> {
    private final ModelPart root, head, upperBody;
    public SnowGolemModel(ModelPart root) { this.root = root; head = root.m_171324_("head"); upperBody = root.m_171324_("upper_body"); }
    public static LayerDefinition m_170709_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.m_171576_();
        CubeDeformation g = new CubeDeformation(-0.5F);
        r.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4F, -8F, -4F, 8F, 8F, 8F, g), PartPose.m_171419_(0F, 4F, 0F));
        CubeListBuilder arm = CubeListBuilder.m_171558_().m_171514_(32, 0).m_171488_(-1F, 0F, -1F, 12F, 2F, 2F, g);
        r.m_171599_("left_arm", arm, PartPose.m_171423_(5F, 6F, 1F, 0F, 0F, 1F));
        r.m_171599_("right_arm", arm, PartPose.m_171423_(-5F, 6F, -1F, 0F, (float) Math.PI, -1F));
        r.m_171599_("upper_body", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-5F, -10F, -5F, 10F, 10F, 10F, g), PartPose.m_171419_(0F, 13F, 0F));
        r.m_171599_("lower_body", CubeListBuilder.m_171558_().m_171514_(0, 36).m_171488_(-6F, -12F, -6F, 12F, 12F, 12F, g), PartPose.m_171419_(0F, 24F, 0F));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
    public ModelPart m_142109_() { return root; }
    public void m_6973_(T golem, float swing, float amount, float age, float yaw, float pitch) {
        head.f_104204_ = yaw * 0.017453292F;
        head.f_104203_ = pitch * 0.017453292F;
        // The game's SnowGolemModel also gives both arms the upper body's yaw and moves their x
        // and z offsets by its sine and cosine; here the arms keep their layer pose.
        upperBody.f_104204_ = head.f_104204_ * 0.25F;
    }
}
