/*
 * Renders the decoy dummy entity with DecoyDummyModel and a single texture. It adds an armor layer
 * so worn armor is drawn, and turns the dummy to its body yaw. After each wobbleStart it adds a
 * short shake, and it shows the name tag only when the custom name is set visible.
 */
package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.fort.DecoyDummy;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class DecoyDummyRenderer extends LivingEntityRenderer<DecoyDummy, DecoyDummyModel> {

    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "zenrovel", "textures/entity/decoy_dummy.png");

    public DecoyDummyRenderer(EntityRendererProvider.Context ctx) {
        // 0.4 is the shadow radius in blocks.
        super(ctx, new DecoyDummyModel(ctx.m_174023_(DecoyDummyModel.LAYER)), 0.4F);
        // Worn armor renders with the vanilla inner and outer armor models.
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171165_)),
                ctx.m_266367_()));
    }

    @Override
    public ResourceLocation m_5478_(DecoyDummy dummy) {
        return TEXTURE;
    }

    /** Faces the body yaw and wobbles briefly after wobbleStart. */
    @Override
    protected void m_7523_(DecoyDummy dummy, PoseStack pose, float ageInTicks,
                           float bodyYaw, float partialTick) {
        // super isn't called, so this yaw turn and the wobble below are the only rotations
        // applied.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        // Ticks since the last wobble began, smoothed with partialTick; the shake runs while this
        // is under 5.
        float t = dummy.m_9236_().m_46467_() - dummy.wobbleStart + partialTick;
        if (t < 5.0F) {
            // A sine with a 3-tick period and 3 degrees amplitude: at t = 0.75 the angle is
            // sin(π/2)*3 = 3 degrees, and at t = 1.5 it is back to 0, so five ticks give about one
            // and two thirds swings.
            pose.m_252781_(Axis.f_252436_.m_252977_(
                    Mth.m_14031_(t / 1.5F * (float) Math.PI) * 3.0F));
        }
    }

    /** Name tag only when the custom name is set to be visible. */
    @Override
    protected boolean m_6512_(DecoyDummy dummy) {
        return dummy.m_6052_() && super.m_6512_(dummy);
    }
}
