package com.zenrovel.client;

import com.zenrovel.entity.WaterCarrierZombie;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.ZombieModel;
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

/**
 * Zombie model with a water barrel on its back and a tap on the barrel's right side, where the
 * drips fall from. The barrel shows only while whole and rides each step. The bucket arm (the
 * right; a carrier is never left-handed) dips low while filling and swings up behind the head
 * to wind up a throw; thrown by a brute, the carrier flails with both arms.
 */
public class WaterCarrierModel extends ZombieModel<WaterCarrierZombie> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "water_carrier"), "main");

    /** Barrel pivot height in body space; its centre sits about 1.15 blocks up, 0.45 behind. */
    private static final float BARREL_Y = 5.0F;
    private static final float BARREL_BOB = 0.5F;
    private static final float DIP = -0.35F;
    private static final float WIND_UP = -2.9F;
    private static final float FLAIL = -2.6F;

    private final ModelPart barrel;

    public WaterCarrierModel(ModelPart root) {
        super(root);
        // A child of the body, so the barrel follows the body's turn and lean.
        this.barrel = this.f_102810_.m_171324_("barrel");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0);
        PartDefinition body = mesh.m_171576_().m_171597_("body");
        // 10 wide, 16 tall, 10 deep, from above the shoulders down to the hips, against the back.
        PartDefinition barrel = body.m_171599_("barrel", CubeListBuilder.m_171558_()
                        .m_171514_(0, 32).m_171481_(-5, -8, 0, 10, 16, 10),
                PartPose.m_171419_(0, BARREL_Y, 2));
        // The tap, low on the barrel's right side (model -x is the carrier's right).
        barrel.m_171599_("tap", CubeListBuilder.m_171558_()
                        .m_171514_(40, 32).m_171481_(-7, 2, 2.5F, 2, 2, 2),
                PartPose.f_171404_);
        // Texture sheet is 64x64; the barrel and tap UVs take the lower half.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_6973_(WaterCarrierZombie carrier, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // The vanilla pose runs first; everything below overwrites what it set.
        super.m_6973_(carrier, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        this.barrel.f_104207_ = carrier.hasBarrel();
        // Scaled by the limb swing amount, so a carrier standing still keeps the barrel at
        // BARREL_Y and a walking one bobs it by up to BARREL_BOB either way.
        this.barrel.f_104201_ = BARREL_Y + Mth.m_14089_(limbSwing * 1.3324F) * BARREL_BOB * limbSwingAmount;
        byte throwing = carrier.getThrowState();
        if (throwing == WaterCarrierZombie.THROW_FLYING) {
            // Both arms up and waving, out of step with each other.
            float wave = Mth.m_14089_(ageInTicks * 0.9F) * 0.5F;
            // The wave is added to one arm and taken from the other, so they move in opposite
            // directions around FLAIL.
            this.f_102811_.f_104203_ = FLAIL + wave;
            this.f_102812_.f_104203_ = FLAIL - wave;
            this.f_102811_.f_104205_ = 0.6F;
            this.f_102812_.f_104205_ = -0.6F;
        } else if (throwing == WaterCarrierZombie.THROW_WINDUP) {
            // Only the right arm is posed; the left keeps the vanilla pose.
            this.f_102811_.f_104203_ = WIND_UP;
            this.f_102811_.f_104204_ = 0.2F;
            this.f_102811_.f_104205_ = 0.0F;
        } else if (carrier.isDipping()) {
            this.f_102811_.f_104203_ = DIP;
            this.f_102811_.f_104204_ = 0.0F;
            this.f_102811_.f_104205_ = 0.0F;
        }
    }
}
