// Stand-in for Minecraft's WolfModel: head, body, mane, legs and tail; the tail pitch comes in as the age argument, as in the game.
package net.minecraft.client.model;

import com.google.common.collect.ImmutableList;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.Wolf;

public class WolfModel<T extends Wolf> extends ColorableAgeableListModel<T> {
    private final ModelPart head, body, upperBody, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg, tail;
    public WolfModel(ModelPart root) {
        head = root.m_171324_("head"); body = root.m_171324_("body"); upperBody = root.m_171324_("upper_body");
        rightHindLeg = root.m_171324_("right_hind_leg"); leftHindLeg = root.m_171324_("left_hind_leg");
        rightFrontLeg = root.m_171324_("right_front_leg"); leftFrontLeg = root.m_171324_("left_front_leg");
        tail = root.m_171324_("tail");
    }
    public static LayerDefinition m_170793_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1F, 13.5F, -7F));
        head.m_171599_("real_head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2F, -3F, -2F, 6F, 6F, 4F)
                .m_171514_(16, 14).m_171481_(-2F, -5F, 0F, 2F, 2F, 1F).m_171514_(16, 14).m_171481_(2F, -5F, 0F, 2F, 2F, 1F)
                .m_171514_(0, 10).m_171481_(-0.5F, 0F, -5F, 3F, 3F, 4F), PartPose.f_171404_);
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(18, 14).m_171481_(-3F, -2F, -3F, 6F, 9F, 6F), PartPose.m_171423_(0F, 14F, 2F, (float) Math.PI / 2F, 0F, 0F));
        root.m_171599_("upper_body", CubeListBuilder.m_171558_().m_171514_(21, 0).m_171481_(-3F, -3F, -3F, 8F, 6F, 7F), PartPose.m_171423_(-1F, 14F, -3F, (float) Math.PI / 2F, 0F, 0F));
        CubeListBuilder leg = CubeListBuilder.m_171558_().m_171514_(0, 18).m_171481_(0F, 0F, -1F, 2F, 8F, 2F);
        root.m_171599_("right_hind_leg", leg, PartPose.m_171419_(-2.5F, 16F, 7F));
        root.m_171599_("left_hind_leg", leg, PartPose.m_171419_(0.5F, 16F, 7F));
        root.m_171599_("right_front_leg", leg, PartPose.m_171419_(-2.5F, 16F, -4F));
        root.m_171599_("left_front_leg", leg, PartPose.m_171419_(0.5F, 16F, -4F));
        PartDefinition tail = root.m_171599_("tail", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1F, 12F, 8F, (float) Math.PI / 5F, 0F, 0F));
        tail.m_171599_("real_tail", CubeListBuilder.m_171558_().m_171514_(9, 18).m_171481_(0F, 0F, -1F, 2F, 8F, 2F), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }
    protected Iterable<ModelPart> m_5607_() { return ImmutableList.of(head); }
    protected Iterable<ModelPart> m_5608_() { return ImmutableList.of(body, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg, tail, upperBody); }
    /**
     * The game's prepareMobModel stops the tail wag while the wolf is angry, folds body and legs
     * into a sitting pose while it sits, and rolls the head by the wolf's head-roll angles; this
     * stub only runs the walking swing.
     */
    public void m_6839_(T wolf, float swing, float amount, float partialTick) {
        float c = Mth.m_14089_(swing * 0.6662F) * 1.4F * amount;
        tail.f_104204_ = c;
        rightHindLeg.f_104203_ = c; leftHindLeg.f_104203_ = -c; rightFrontLeg.f_104203_ = -c; leftFrontLeg.f_104203_ = c;
    }
    public void m_6973_(T wolf, float swing, float amount, float tailAngle, float yaw, float pitch) {
        head.f_104203_ = pitch * 0.017453292F;
        head.f_104204_ = yaw * 0.017453292F;
        tail.f_104203_ = tailAngle;
    }
}
