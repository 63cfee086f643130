package com.zenrovel.client;

import com.zenrovel.entity.GrieferZombie;

import net.minecraft.client.model.AnimationUtils;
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
 * Zombie model with a sack on the back and an overhand strike on one arm.
 */
public class GrieferModel extends ZombieModel<GrieferZombie> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "griefer"), "main");

    private static final float REST = -1.25F;
    private static final float REST_AGGRESSIVE = -1.75F;
    private static final float RAISED = -2.9F;
    private static final float STRUCK = -0.75F;

    public GrieferModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        // Base humanoid mesh with no inflation; the sack parts are added on top of its body.
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0);
        PartDefinition body = mesh.m_171576_().m_171597_("body");
        // Sack hung on the back, tilted slightly.
        PartDefinition sack = body.m_171599_("sack", CubeListBuilder.m_171558_()
                        .m_171514_(0, 32).m_171481_(-4, 0, 0, 8, 9, 5),
                PartPose.m_171423_(0, 2, 2, 0.12F, 0, 0));
        // Knot on top of the sack.
        sack.m_171599_("knot", CubeListBuilder.m_171558_()
                        .m_171514_(26, 32).m_171481_(-1.5F, -2, 1, 3, 2, 3),
                PartPose.f_171404_);
        // Texture sheet is 64x64; sack UVs start at row 32, the lower half.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Arm swing: attack stroke if one is running, aggressive rest if hostile, flat rest if not. */
    @Override
    public void m_6973_(GrieferZombie grief, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // Runs the zombie animation first, then overrides only the one arm.
        super.m_6973_(grief, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        float rest = grief.m_5912_() ? REST_AGGRESSIVE : REST;
        float arm = rest;
        float yaw = 0.1F;
        // Stroke lasts 10 ticks from overhandTick; outside 0..1 the arm rests.
        float t = (ageInTicks - grief.overhandTick) / GrieferZombie.OVERHAND_TICKS;
        if (t >= 0 && t < 1) {
            if (t < 0.4F) {          // wind-up: raise, ease out
                float k = t / 0.4F;
                // Quadratic ease-out toward RAISED, finishing at t = 0.4.
                arm = Mth.m_14179_(1 - (1 - k) * (1 - k), rest, RAISED);
            } else if (t < 0.6F) {   // the strike, eased in: high -> down, swinging across
                float k = (t - 0.4F) / 0.2F;
                k = k * k;
                arm = Mth.m_14179_(k, RAISED, STRUCK);
                // Yaw swings from 0.1 to -0.25 across the strike, then swings back during the
                // settle.
                yaw = 0.1F - 0.35F * k;
            } else {                 // follow-through settle
                float k = (t - 0.6F) / 0.4F;
                // Smoothstep, so the return to rest starts and ends gently.
                k = k * k * (3 - 2 * k);
                arm = Mth.m_14179_(k, STRUCK, rest);
                yaw = 0.1F - 0.35F * (1 - k);
            }
        }
        this.f_102812_.f_104203_ = arm;
        this.f_102812_.f_104204_ = yaw;
        // clear the roll, then add the idle sway back
        this.f_102812_.f_104205_ = 0.0F;
        // Idle sway is added after the roll is reset, so it does not accumulate frame to frame.
        AnimationUtils.m_170341_(this.f_102812_, ageInTicks, -1.0F);
    }
}
