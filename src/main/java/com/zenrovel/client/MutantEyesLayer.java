/*
 * Renders over the mutant's model, reusing the parent's model and pose. It picks a tint from the
 * mutant's phase, scales it by a stun factor and draws the model again into the emissive eye
 * texture. It returns early when `m_20145_()` is true.
 */
package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.entity.MutantZombie;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Glowing eyes drawn over the mutant: green normally, red from phase 2 on, dimmed and pulsing while stunned.
 */
public class MutantEyesLayer extends RenderLayer<MutantZombie, MutantModel> {

    /** Emissive eye texture. */
    private static final RenderType EYES = RenderType.m_110488_(
            new ResourceLocation("zenrovel", "textures/entity/mutant_eyes.png"));

    // Eye tints: normal and enraged.
    static final float[] GREEN = {0.42F, 0.78F, 0.3F};
    static final float[] RED = {1.0F, 0.22F, 0.12F};

    public MutantEyesLayer(RenderLayerParent<MutantZombie, MutantModel> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, MutantZombie mutant,
                       float walkAnimationPos, float walkAnimationSpeed, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (mutant.m_20145_()) {
            return;
        }

        // Phases 0 and 1 give green, and phase 2 or higher gives red.
        float[] c = mutant.phase() >= 2 ? RED : GREEN;
        // While stunned, the eyes dim and pulse.
        float flicker = mutant.isStunned() ? 0.55F + 0.25F * (float) Math.sin(ageInTicks * 0.9F) : 1.0F;
        // The stun factor ranges from 0.30 to 0.80 as the sine swings between -1 and 1. For
        // example, red at 0.80 becomes 0.8, 0.176, 0.096.
        VertexConsumer buffer = buffers.m_6299_(EYES);
        // A fixed packed light value replaces the incoming light, so the eyes do not darken with
        // their surroundings. Alpha stays at 1.
        m_117386_().m_7695_(pose, buffer, 15728640, OverlayTexture.f_118083_,
                c[0] * flicker, c[1] * flicker, c[2] * flicker, 1.0F);
    }
}
