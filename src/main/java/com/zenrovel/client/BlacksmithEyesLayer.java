/*
 * Adds a second, full-bright pass over the blacksmith zombie's model, drawn with a separate eyes
 * texture so the eyes glow in the dark.
 */
package com.zenrovel.client;

import com.zenrovel.entity.BlacksmithZombie;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

/** Glowing eyes overlay for the blacksmith zombie. */
public class BlacksmithEyesLayer extends EyesLayer<BlacksmithZombie, BlacksmithModel> {
    /**
     * Built once in a static field, so m_5708_ hands back the same instance on every frame.
     */
    private static final RenderType EYES = RenderType.m_110488_(
            new ResourceLocation("zenrovel", "textures/entity/blacksmith_eyes.png"));

    public BlacksmithEyesLayer(RenderLayerParent<BlacksmithZombie, BlacksmithModel> parent) {
        super(parent);
    }

    @Override
    public RenderType m_5708_() {
        return EYES;
    }
}
