package com.zenrovel.client.liza;

import com.zenrovel.liza.Liza;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Liza: a humanoid with braids, a flowered straw hat, a skirt and an apron,
 * carrying a flower basket in her left hand.
 */
public class LizaModel extends HumanoidModel<Liza> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "liza"), "main");

    public static final int TEX_W = 64;
    public static final int TEX_H = 64;

    // Texture offsets (u, v) of each part.
    static final int[] T_HEAD = {0, 0}, T_CROWN = {32, 0}, T_BAR = {32, 11},
            T_FLOWER = {54, 11}, T_HANDLE = {32, 14}, T_BLOOM = {46, 14},
            T_LEG = {0, 16}, T_BODY = {12, 16}, T_ARM = {36, 16}, T_SLEEVE = {48, 16},
            T_BRAID = {48, 24}, T_RIBBON = {56, 24}, T_DAISY = {0, 28}, T_SKIRT = {0, 33},
            T_APRON = {28, 33}, T_SIDE = {42, 33}, T_BRIM = {0, 47}, T_BASKET = {48, 47};

    static final float NECK = 4.0F;
    static final float SHOULDER_X = 5.5F;
    static final float SHOULDER_Y = 5.0F;
    static final float HIP_X = 1.5F;
    static final float HIP_Y = 15.0F;

    /** Backward tilt of the straw hat. */
    static final float HAT_TILT = -0.18F;
    /** Resting pitch of the basket arm. */
    static final float BASKET_ARM = -0.55F;
    /** Scale applied to the leg swing. */
    static final float STRIDE = 0.5F;
    static final float ARM_SWING = 0.6F;

    /** Pose while she is sad: head bowed, right arm raised. */
    static final float SAD_HEAD = 0.5F;
    static final float SAD_ARM_X = -2.25F;
    static final float SAD_ARM_Y = 0.45F;

    private final ModelPart basket;
    private final ModelPart ribbon;

    /** Copied from the entity's sad() flag each frame. */
    public boolean sad;

    public LizaModel(ModelPart root) {
        super(root);
        this.basket = this.f_102812_.m_171324_("basket");
        // The ribbon is looked up through head → straw_hat. Renaming either part in
        // createBodyLayer breaks this constructor.
        this.ribbon = this.f_102808_.m_171324_("straw_hat").m_171324_("ribbon");
    }

    private static CubeListBuilder at(int[] t) {
        return CubeListBuilder.m_171558_().m_171514_(t[0], t[1]);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
        PartDefinition root = mesh.m_171576_();

        PartDefinition head = root.m_171599_("head",
                at(T_HEAD).m_171481_(-4, -8, -4, 8, 8, 8),
                PartPose.m_171419_(0, NECK, 0));
        // The inherited "hat" overlay part is replaced with an empty part, so the vanilla outer
        // head layer draws nothing; the straw hat is a child of the head.
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        // Braids hanging from either side of the back of the head.
        for (int h = -1; h <= 1; h += 2) {
            // h is -1 then +1. This mirrors the braid's X position, its roll and its texture, with
            // the right braid at x=-3.
            head.m_171599_(h < 0 ? "braid_right" : "braid_left",
                    at(T_BRAID).m_171555_(h > 0).m_171481_(-1, 0, -1, 2, 7, 2),
                    PartPose.m_171423_(3 * h, -1, 3, 0.12F, 0, -0.05F * h));
        }

        // Straw hat: crown, brim, wreath, flowers and a ribbon at the back.
        PartDefinition hat = head.m_171599_("straw_hat", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0, -6, 0, HAT_TILT, 0, 0));
        hat.m_171599_("crown", at(T_CROWN).m_171488_(-4, -3.5F, -4, 8, 3, 8, new CubeDeformation(0.3F)), PartPose.f_171404_);
        hat.m_171599_("brim", at(T_BRIM).m_171481_(-6, -0.5F, -6, 12, 1, 12), PartPose.f_171404_);

        // Wreath: front and back bars, then the two side bars.
        hat.m_171599_("wreath", at(T_BAR)
                        .m_171481_(-5, -2.5F, -5, 10, 2, 1)
                        .m_171481_(-5, -2.5F, 4, 10, 2, 1)
                        .m_171514_(T_SIDE[0], T_SIDE[1]).m_171481_(4, -2.5F, -4, 1, 2, 8).m_171480_()
                        .m_171481_(-5, -2.5F, -4, 1, 2, 8),
                PartPose.f_171404_);

        hat.m_171599_("flower_front_right", at(T_FLOWER).m_171481_(-1, -1, -0.5F, 2, 2, 1), PartPose.m_171419_(-2.6F, -1.9F, -5.3F));
        hat.m_171599_("flower_front_left", at(T_FLOWER).m_171481_(-1, -1, -0.5F, 2, 2, 1), PartPose.m_171419_(2.4F, -1.7F, -5.3F));
        hat.m_171599_("flower_left", at(T_DAISY).m_171481_(-1, -1, -0.5F, 2, 2, 1), PartPose.m_171423_(5.3F, -1.8F, 0.5F, 0, (float) (Math.PI / 2), 0));
        hat.m_171599_("flower_right", at(T_FLOWER).m_171481_(-1, -1, -0.5F, 2, 2, 1), PartPose.m_171423_(-5.3F, -1.8F, -1.0F, 0, -(float) (Math.PI / 2), 0));
        hat.m_171599_("flower_back_right", at(T_FLOWER).m_171481_(-1, -1, -0.5F, 2, 2, 1), PartPose.m_171419_(-2.0F, -1.8F, 5.3F));
        hat.m_171599_("flower_back_left", at(T_DAISY).m_171481_(-1, -1, -0.5F, 2, 2, 1), PartPose.m_171419_(2.5F, -1.9F, 5.3F));
        hat.m_171599_("ribbon", at(T_RIBBON).m_171481_(-1, 0, 0, 2, 6, 1), PartPose.m_171423_(1.8F, 0.5F, 5.6F, 0.15F, 0, 0));

        PartDefinition body = root.m_171599_("body",
                at(T_BODY).m_171481_(-4, 0, -2, 8, 11, 4),
                PartPose.m_171419_(0, 4, 0));
        body.m_171599_("skirt", at(T_SKIRT).m_171481_(-4.5F, 0, -2.5F, 9, 9, 5), PartPose.m_171419_(0, 8, 0));
        body.m_171599_("apron", at(T_APRON).m_171481_(-3, 0, -0.5F, 6, 13, 1), PartPose.m_171419_(0, 2, -2.6F));

        // Arms: a thin arm with a puffed sleeve at the shoulder.
        root.m_171599_("right_arm",
                at(T_ARM).m_171481_(-1.5F, -1, -1.5F, 3, 11, 3)
                        .m_171514_(T_SLEEVE[0], T_SLEEVE[1]).m_171481_(-2, -1.5F, -2, 4, 4, 4),
                PartPose.m_171419_(-SHOULDER_X, SHOULDER_Y, 0));
        PartDefinition left_arm = root.m_171599_("left_arm",
                at(T_ARM).m_171480_().m_171481_(-1.5F, -1, -1.5F, 3, 11, 3)
                        .m_171514_(T_SLEEVE[0], T_SLEEVE[1]).m_171480_().m_171481_(-2, -1.5F, -2, 4, 4, 4),
                PartPose.m_171419_(SHOULDER_X, SHOULDER_Y, 0));

        // Basket held in the left hand: box, handle bar and two uprights, with blooms inside.
        PartDefinition basket = left_arm.m_171599_("basket",
                at(T_BASKET).m_171481_(-2, 1, -2, 4, 3, 4)
                        .m_171514_(T_HANDLE[0], T_HANDLE[1])
                        .m_171481_(-2.5F, -2, -0.5F, 5, 1, 1).m_171481_(-2.5F, -1, -0.5F, 1, 2, 1).m_171481_(1.5F, -1, -0.5F, 1, 2, 1),
                PartPose.m_171419_(0, 7.5F, 0));
        basket.m_171599_("blooms", at(T_BLOOM)
                .m_171481_(-1.4F, 0.1F, -1.2F, 1, 1, 1)
                .m_171481_(0.2F, -0.2F, 0.3F, 1, 1, 1)
                .m_171481_(0.6F, 0.2F, -1.4F, 1, 1, 1), PartPose.f_171404_);

        root.m_171599_("right_leg",
                at(T_LEG).m_171481_(-1.5F, 0, -1.5F, 3, 9, 3),
                PartPose.m_171419_(-HIP_X, HIP_Y, 0));
        root.m_171599_("left_leg",
                at(T_LEG).m_171480_().m_171481_(-1.5F, 0, -1.5F, 3, 9, 3),
                PartPose.m_171419_(HIP_X, HIP_Y, 0));

        return LayerDefinition.m_171565_(mesh, TEX_W, TEX_H);
    }

    @Override
    public void m_6839_(Liza liza, float limbSwing, float limbSwingAmount, float partialTick) {
        this.sad = liza.sad();
        ItemStack hand = liza.m_21205_();
        // The right arm holds an item pose only when the main hand is not empty; the left arm carries the basket.
        boolean emptyHand = hand.m_41619_();
        this.f_102816_ = emptyHand ? ArmPose.EMPTY : ArmPose.ITEM;
        this.f_102815_ = ArmPose.EMPTY;
        // The arm poses must be set before the super call, because the humanoid animation reads
        // them.
        super.m_6839_(liza, limbSwing, limbSwingAmount, partialTick);
    }

    @Override
    public void m_6973_(Liza liza, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(liza, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        pose(sad, limbSwing, limbSwingAmount, ageInTicks);
    }

    /**
     * Applies Liza's own pose on top of the humanoid animation.
     */
    public void pose(boolean sad, float limbSwing, float swingAmount, float ageInTicks) {
        float yh = this.f_102810_.f_104204_;

        // The head bobs slightly with each step.
        this.f_102808_.f_104200_ = 0;
        this.f_102808_.f_104202_ = 0;
        // The bob uses |cos| of the walk phase, so it peaks twice per stride. It stays within 0.4
        // × swingAmount above the neck height.
        this.f_102808_.f_104201_ = NECK + Mth.m_14154_(Mth.m_14089_(limbSwing * 0.6662F)) * swingAmount * 0.4F;
        this.f_102810_.f_104201_ = NECK;

        // Shoulders follow the body's yaw.
        this.f_102811_.f_104200_ = -Mth.m_14089_(yh) * SHOULDER_X;
        this.f_102811_.f_104202_ = Mth.m_14031_(yh) * SHOULDER_X;
        this.f_102812_.f_104200_ = Mth.m_14089_(yh) * SHOULDER_X;
        this.f_102812_.f_104202_ = -Mth.m_14031_(yh) * SHOULDER_X;
        this.f_102811_.f_104201_ = SHOULDER_Y;
        this.f_102812_.f_104201_ = SHOULDER_Y;

        this.f_102813_.f_104200_ = -HIP_X;
        this.f_102814_.f_104200_ = HIP_X;
        this.f_102813_.f_104201_ = HIP_Y;
        this.f_102814_.f_104201_ = HIP_Y;

        // Shorter leg stride than the vanilla walk.
        this.f_102813_.f_104202_ = 0;
        this.f_102814_.f_104202_ = 0;
        // Scaling the pitch the superclass already set keeps the vanilla phase but halves the
        // amplitude. This line relies on running after the super setupAnim.
        this.f_102813_.f_104203_ *= STRIDE;
        this.f_102814_.f_104203_ *= STRIDE;

        // Damp the free right arm's swing when it is neither attacking nor holding anything.
        if (this.f_102608_ <= 0.0F && this.f_102816_ == ArmPose.EMPTY) {
            this.f_102811_.f_104203_ *= ARM_SWING;
        }
        // The basket arm stays raised and swings only a little.
        this.f_102812_.f_104203_ = BASKET_ARM + this.f_102812_.f_104203_ * 0.15F;
        this.f_102812_.f_104204_ = 0.15F;
        this.f_102812_.f_104205_ = -0.12F;
        // The sad pose is applied after the swing damping, so it overrides the right arm's
        // rotation completely while sad is set.
        if (sad) {
            this.f_102808_.f_104203_ = SAD_HEAD;
            this.f_102811_.f_104203_ = SAD_ARM_X;
            this.f_102811_.f_104204_ = SAD_ARM_Y;
            this.f_102811_.f_104205_ = 0.10F;
        }
        // The headwear layer copies the head only after the bob and the sad pitch are applied, so
        // the two stay in step.
        this.f_102809_.m_104315_(this.f_102808_);

        // Counter-rotate the basket so it hangs level regardless of the arm.
        this.basket.f_104203_ = -this.f_102812_.f_104203_;
        this.basket.f_104204_ = -this.f_102812_.f_104204_;
        this.basket.f_104205_ = -this.f_102812_.f_104205_;

        // The hat ribbon flutters with walking and sways gently over time.
        float sw = swingAmount * Mth.m_14154_(Mth.m_14031_(limbSwing * 0.6662F));
        // The ribbon rests at 0.15 rad. Walking lifts it by up to 0.3 × swingAmount, and a slow
        // ±0.03 sway runs about every 78 ticks.
        this.ribbon.f_104203_ = 0.15F + 0.3F * sw + 0.03F * Mth.m_14031_(ageInTicks * 0.08F);
    }
}
