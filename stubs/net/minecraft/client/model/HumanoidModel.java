// Stand-in for Minecraft's HumanoidModel: head, hat, body, arms and legs with a plain walk, ride, arm-pose and swing animation.
package net.minecraft.client.model;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.IArmPoseTransformer;

public class HumanoidModel<T extends LivingEntity> extends AgeableListModel<T> implements ArmedModel, HeadedModel {
    public final ModelPart f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_;
    public ArmPose f_102815_ = ArmPose.EMPTY;
    public ArmPose f_102816_ = ArmPose.EMPTY;
    public boolean f_102817_;
    public HumanoidModel(ModelPart root) { this(root, RenderType::m_110458_); }
    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> type) {
        super(type, true, 16F, 0F, 2F, 2F, 24F);
        f_102808_ = root.m_171324_("head"); f_102809_ = root.m_171324_("hat"); f_102810_ = root.m_171324_("body");
        f_102811_ = root.m_171324_("right_arm"); f_102812_ = root.m_171324_("left_arm");
        f_102813_ = root.m_171324_("right_leg"); f_102814_ = root.m_171324_("left_leg");
    }
    public static MeshDefinition m_170681_(CubeDeformation g, float y) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4F, -8F, -4F, 8F, 8F, 8F, g), PartPose.m_171419_(0F, y, 0F));
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0).m_171488_(-4F, -8F, -4F, 8F, 8F, 8F, g.m_171469_(0.5F)), PartPose.m_171419_(0F, y, 0F));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16).m_171488_(-4F, 0F, -2F, 8F, 12F, 4F, g), PartPose.m_171419_(0F, y, 0F));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171488_(-3F, -2F, -2F, 4F, 12F, 4F, g), PartPose.m_171419_(-5F, 2F + y, 0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_().m_171488_(-1F, -2F, -2F, 4F, 12F, 4F, g), PartPose.m_171419_(5F, 2F + y, 0F));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, g), PartPose.m_171419_(-1.9F, 12F + y, 0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_().m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, g), PartPose.m_171419_(1.9F, 12F + y, 0F));
        return mesh;
    }
    protected Iterable<ModelPart> m_5607_() { return ImmutableList.of(f_102808_); }
    protected Iterable<ModelPart> m_5608_() { return ImmutableList.of(f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_); }
    /**
     * Unlike Minecraft, this stub has no swimming or elytra handling: the head, legs and arms
     * ignore swim amount and fall-flying speed.
     */
    public void m_6973_(T e, float swing, float amount, float age, float yaw, float pitch) {
        f_102808_.f_104204_ = yaw * 0.017453292F;
        f_102808_.f_104203_ = pitch * 0.017453292F;
        f_102810_.f_104204_ = 0F;
        f_102811_.m_104227_(-5F, 2F, 0F);
        f_102812_.m_104227_(5F, 2F, 0F);
        float c = Mth.m_14089_(swing * 0.6662F);
        f_102811_.m_171327_(-c * amount, 0F, 0F);
        f_102812_.m_171327_(c * amount, 0F, 0F);
        f_102813_.m_171327_(c * 1.4F * amount, 0F, 0F);
        f_102814_.m_171327_(-c * 1.4F * amount, 0F, 0F);
        if (f_102609_) {
            f_102811_.f_104203_ -= (float) Math.PI / 5F;
            f_102812_.f_104203_ -= (float) Math.PI / 5F;
            f_102813_.m_171327_(-1.4137F, (float) Math.PI / 10F, 0.0785F);
            f_102814_.m_171327_(-1.4137F, -(float) Math.PI / 10F, -0.0785F);
        }
        pose(e, f_102811_, f_102816_, HumanoidArm.RIGHT);
        pose(e, f_102812_, f_102815_, HumanoidArm.LEFT);
        // This stub's swing uses sin(attackTime·π) for the arm lift, never flips the body twist
        // for a left-hand swing and never moves the shoulders; Minecraft eases the lift and does
        // both.
        if (f_102608_ > 0F) {
            ModelPart arm = m_102851_(e.f_20912_ == InteractionHand.MAIN_HAND ? e.m_5737_() : e.m_5737_().m_20828_());
            float s = Mth.m_14031_(f_102608_ * (float) Math.PI);
            f_102810_.f_104204_ = Mth.m_14031_(Mth.m_14116_(f_102608_) * ((float) Math.PI * 2F)) * 0.2F;
            arm.f_104203_ -= s * 1.2F + Mth.m_14031_(f_102608_ * (float) Math.PI) * -(f_102808_.f_104203_ - 0.7F) * 0.75F;
            arm.f_104204_ += f_102810_.f_104204_ * 2F;
            arm.f_104205_ += s * -0.4F;
        }
        if (f_102817_) {
            f_102810_.f_104203_ = 0.5F;
            f_102811_.f_104203_ += 0.4F; f_102812_.f_104203_ += 0.4F;
            f_102813_.f_104202_ = 4.2F; f_102814_.f_104202_ = 4.2F;
            f_102813_.f_104201_ = 12.2F; f_102814_.f_104201_ = 12.2F;
            f_102808_.f_104201_ = 4.2F; f_102810_.f_104201_ = 3.2F;
            f_102811_.f_104201_ = 5.2F; f_102812_.f_104201_ = 5.2F;
        } else {
            f_102810_.f_104203_ = 0F;
            f_102813_.f_104202_ = 0.1F; f_102814_.f_104202_ = 0.1F;
            f_102813_.f_104201_ = 12F; f_102814_.f_104201_ = 12F;
            f_102808_.f_104201_ = 0F; f_102810_.f_104201_ = 0F;
        }
        // This stub bobs an arm only when its pose is not EMPTY; Minecraft bobs each arm unless it
        // holds a spyglass.
        if (f_102816_ != ArmPose.EMPTY) AnimationUtils.m_170341_(f_102811_, age, 1F);
        if (f_102815_ != ArmPose.EMPTY) AnimationUtils.m_170341_(f_102812_, age, -1F);
        f_102809_.m_104315_(f_102808_);
    }
    private void pose(T e, ModelPart arm, ArmPose p, HumanoidArm side) {
        int s = side == HumanoidArm.RIGHT ? 1 : -1;
        // In this stub crossbow and spyglass poses reuse the bow formula and horn and brush reuse
        // the spear formula; Minecraft gives each pose its own formula, and a two-handed pose also
        // moves the other arm.
        if (p == ArmPose.EMPTY) arm.f_104204_ = 0F;
        else if (p == ArmPose.ITEM) arm.f_104203_ = arm.f_104203_ * 0.5F - (float) Math.PI / 10F;
        else if (p == ArmPose.BLOCK) { arm.f_104203_ = arm.f_104203_ * 0.5F - 0.9424779F; arm.f_104204_ = s * -(float) Math.PI / 6F; }
        else if (p == ArmPose.BOW_AND_ARROW || p == ArmPose.CROSSBOW_HOLD || p == ArmPose.CROSSBOW_CHARGE || p == ArmPose.SPYGLASS) {
            arm.f_104204_ = s * -0.1F + f_102808_.f_104204_;
            arm.f_104203_ = -(float) Math.PI / 2F + f_102808_.f_104203_;
        } else if (p == ArmPose.THROW_SPEAR || p == ArmPose.TOOT_HORN || p == ArmPose.BRUSH) arm.f_104203_ = arm.f_104203_ * 0.5F - (float) Math.PI;
        else p.applyTransform(this, e, side);
    }
    public void m_102872_(HumanoidModel<T> other) {
        super.m_102624_(other);
        other.f_102815_ = f_102815_; other.f_102816_ = f_102816_; other.f_102817_ = f_102817_;
        other.f_102808_.m_104315_(f_102808_); other.f_102809_.m_104315_(f_102809_); other.f_102810_.m_104315_(f_102810_);
        other.f_102811_.m_104315_(f_102811_); other.f_102812_.m_104315_(f_102812_);
        other.f_102813_.m_104315_(f_102813_); other.f_102814_.m_104315_(f_102814_);
    }
    public void m_8009_(boolean visible) {
        f_102808_.f_104207_ = f_102809_.f_104207_ = f_102810_.f_104207_ = visible;
        f_102811_.f_104207_ = f_102812_.f_104207_ = f_102813_.f_104207_ = f_102814_.f_104207_ = visible;
    }
    public void m_6002_(HumanoidArm arm, PoseStack pose) { m_102851_(arm).m_104299_(pose); }
    protected ModelPart m_102851_(HumanoidArm arm) { return arm == HumanoidArm.LEFT ? f_102812_ : f_102811_; }
    public ModelPart m_5585_() { return f_102808_; }

    public static final class ArmPose {
        public static final ArmPose EMPTY = new ArmPose("EMPTY", false, null), ITEM = new ArmPose("ITEM", false, null), BLOCK = new ArmPose("BLOCK", false, null),
                BOW_AND_ARROW = new ArmPose("BOW_AND_ARROW", true, null), THROW_SPEAR = new ArmPose("THROW_SPEAR", false, null),
                CROSSBOW_CHARGE = new ArmPose("CROSSBOW_CHARGE", true, null), CROSSBOW_HOLD = new ArmPose("CROSSBOW_HOLD", true, null),
                SPYGLASS = new ArmPose("SPYGLASS", false, null), TOOT_HORN = new ArmPose("TOOT_HORN", false, null), BRUSH = new ArmPose("BRUSH", false, null);
        private final String name;
        private final IArmPoseTransformer transform;
        /**
         * The twoHanded argument is dropped in this stub; Minecraft's ArmPose keeps it and reports
         * it through isTwoHanded.
         */
        private ArmPose(String name, boolean twoHanded, IArmPoseTransformer transform) { this.name = name; this.transform = transform; }
        public static ArmPose create(String name, boolean twoHanded, IArmPoseTransformer transform) { return new ArmPose(name, twoHanded, transform); }
        public <T extends LivingEntity> void applyTransform(HumanoidModel<T> model, T entity, HumanoidArm arm) { if (transform != null) transform.applyTransform(model, entity, arm); }
        public String name() { return name; }
        public String toString() { return name; }
    }
}
