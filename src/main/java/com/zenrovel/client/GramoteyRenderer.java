/*
 * Renders the gramotey zombie as a humanoid mob. It uses a GramoteyModel baked from
 * GramoteyModel.LAYER and one fixed texture, and draws no held items.
 */
package com.zenrovel.client;

import com.zenrovel.entity.GramoteyZombie;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Gramotey zombie renderer; held items are not drawn.
 * */
public class GramoteyRenderer extends HumanoidMobRenderer<GramoteyZombie, GramoteyModel> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/gramotey.png");

    public GramoteyRenderer(EntityRendererProvider.Context context) {
        // 0.5F is the shadow radius handed to the humanoid mob renderer.
        super(context, new GramoteyModel(context.m_174023_(GramoteyModel.LAYER)), 0.5F);
        // This must run after super(), because the parent constructor is what adds the
        // ItemInHandLayer. Removing every such layer here is what hides held items.
        this.f_115291_.removeIf(layer -> layer instanceof ItemInHandLayer);
    }

    @Override
    public ResourceLocation m_5478_(GramoteyZombie entity) {
        return TEXTURE;
    }
}
