// Stand-in for Minecraft's PlayerModel: the humanoid with sleeves, pants and jacket overlays (wide or slim arms).
package net.minecraft.client.model;

import com.google.common.collect.ImmutableList;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart f_103374_, f_103375_, f_103376_, f_103377_, f_103378_;
    public PlayerModel(ModelPart root, boolean slim) {
        super(root, net.minecraft.client.renderer.RenderType::m_110473_);
        f_103374_ = root.m_171324_("left_sleeve"); f_103375_ = root.m_171324_("right_sleeve");
        f_103376_ = root.m_171324_("left_pants"); f_103377_ = root.m_171324_("right_pants"); f_103378_ = root.m_171324_("jacket");
    }
    /**
     * The game's createMesh also adds ear and cloak parts, which this stub leaves out; the game's
     * constructor also keeps slim for placing held items, while this one ignores it.
     */
    public static MeshDefinition m_170825_(CubeDeformation g, boolean slim) {
        MeshDefinition mesh = HumanoidModel.m_170681_(g, 0F);
        PartDefinition root = mesh.m_171576_();
        float w = slim ? 3F : 4F, x = slim ? -2F : -3F;
        CubeDeformation out = g.m_171469_(0.25F);
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(32, 48).m_171488_(-1F, -2F, -2F, w, 12F, 4F, g), PartPose.m_171419_(5F, slim ? 2.5F : 2F, 0F));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171488_(x, -2F, -2F, w, 12F, 4F, g), PartPose.m_171419_(-5F, slim ? 2.5F : 2F, 0F));
        root.m_171599_("left_sleeve", CubeListBuilder.m_171558_().m_171514_(48, 48).m_171488_(-1F, -2F, -2F, w, 12F, 4F, out), PartPose.m_171419_(5F, slim ? 2.5F : 2F, 0F));
        root.m_171599_("right_sleeve", CubeListBuilder.m_171558_().m_171514_(40, 32).m_171488_(x, -2F, -2F, w, 12F, 4F, out), PartPose.m_171419_(-5F, slim ? 2.5F : 2F, 0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(16, 48).m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, g), PartPose.m_171419_(1.9F, 12F, 0F));
        root.m_171599_("left_pants", CubeListBuilder.m_171558_().m_171514_(0, 48).m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, out), PartPose.m_171419_(1.9F, 12F, 0F));
        root.m_171599_("right_pants", CubeListBuilder.m_171558_().m_171514_(0, 32).m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, out), PartPose.m_171419_(-1.9F, 12F, 0F));
        root.m_171599_("jacket", CubeListBuilder.m_171558_().m_171514_(16, 32).m_171488_(-4F, 0F, -2F, 8F, 12F, 4F, out), PartPose.f_171404_);
        return mesh;
    }
    protected Iterable<ModelPart> m_5608_() {
        return ImmutableList.<ModelPart>builder().addAll(super.m_5608_()).add(f_103376_, f_103377_, f_103374_, f_103375_, f_103378_).build();
    }
    public void m_6973_(T e, float swing, float amount, float age, float yaw, float pitch) {
        super.m_6973_(e, swing, amount, age, yaw, pitch);
        f_103376_.m_104315_(f_102814_); f_103377_.m_104315_(f_102813_);
        f_103374_.m_104315_(f_102812_); f_103375_.m_104315_(f_102811_); f_103378_.m_104315_(f_102810_);
    }
}
