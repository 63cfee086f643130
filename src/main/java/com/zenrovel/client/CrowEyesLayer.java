/*
 * Gives EyesLayer the crow's eye texture as a RenderType that RenderType.m_110488_ builds once
 * from crow_eyes.png and that is returned for every crow.
 */
package com.zenrovel.client;

import com.zenrovel.entity.CrowEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

public class CrowEyesLayer extends EyesLayer<CrowEntity, CrowModel> {
    private static final RenderType EYES =
        RenderType.m_110488_(new ResourceLocation("zenrovel", "textures/entity/crow_eyes.png"));

    public CrowEyesLayer(RenderLayerParent<CrowEntity, CrowModel> parent) {
        super(parent);
    }

    @Override
    public RenderType m_5708_() {
        return EYES;
    }
}
