// Stand-in for Minecraft's VillagerModel: a head with its nose, a robed body, folded arms and two legs; plain walk and head turn.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public class VillagerModel<T extends Entity> extends HierarchicalModel<T> implements HeadedModel {
    private final ModelPart root, head, rightLeg, leftLeg;
    public VillagerModel(ModelPart root) { this.root = root; head = root.m_171324_("head"); rightLeg = root.m_171324_("right_leg"); leftLeg = root.m_171324_("left_leg"); }
    public static MeshDefinition m_171051_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.m_171576_();
        // The game's head also has hat and hat_rim children; this stub builds no hat.
        r.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4F, -10F, -4F, 8F, 10F, 8F).m_171514_(24, 0).m_171481_(-1F, -3F, -6F, 2F, 4F, 2F), PartPose.f_171404_);
        r.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 20).m_171481_(-4F, 0F, -3F, 8F, 12F, 6F).m_171514_(0, 38).m_171481_(-4F, 0F, -3F, 8F, 18F, 6F), PartPose.f_171404_);
        r.m_171599_("arms", CubeListBuilder.m_171558_().m_171514_(44, 22).m_171481_(-8F, -2F, -2F, 4F, 8F, 4F).m_171514_(44, 22).m_171481_(4F, -2F, -2F, 4F, 8F, 4F).m_171514_(40, 38).m_171481_(-4F, 2F, -2F, 8F, 4F, 4F), PartPose.m_171423_(0F, 3F, -1F, -0.75F, 0F, 0F));
        r.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 22).m_171481_(-2F, 0F, -2F, 4F, 12F, 4F), PartPose.m_171419_(-2F, 12F, 0F));
        r.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 22).m_171480_().m_171481_(-2F, 0F, -2F, 4F, 12F, 4F), PartPose.m_171419_(2F, 12F, 0F));
        return mesh;
    }
    public ModelPart m_142109_() { return root; }
    public ModelPart m_5585_() { return head; }
    /**
     * The game's VillagerModel also shakes and tilts the head while the villager's unhappy counter
     * is above zero; this stub never does.
     */
    public void m_6973_(T e, float swing, float amount, float age, float yaw, float pitch) {
        head.f_104204_ = yaw * 0.017453292F;
        head.f_104203_ = pitch * 0.017453292F;
        rightLeg.f_104203_ = Mth.m_14089_(swing * 0.6662F) * 1.4F * amount * 0.5F;
        leftLeg.f_104203_ = Mth.m_14089_(swing * 0.6662F + (float) Math.PI) * 1.4F * amount * 0.5F;
    }
}
