/*
 * Renders the griefer zombie with GrieferModel, one fixed texture and a 0.5 shadow radius. It adds
 * two layers on top: armor, then the dagger.
 */
package com.zenrovel.client;

import com.zenrovel.entity.GrieferZombie;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Griefer zombie renderer with armor and the dagger layer.
 * */
public class GrieferRenderer extends HumanoidMobRenderer<GrieferZombie, GrieferModel> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/griefer.png");

    public GrieferRenderer(EntityRendererProvider.Context context) {
        super(context, new GrieferModel(context.m_174023_(GrieferModel.LAYER)), 0.5F);
        // The two HumanoidModel instances are baked from separate armor layer locations, one for
        // each armor mesh.
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171226_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171227_)),
                context.m_266367_()));
        // Layers render in the order they are added, so the dagger is drawn after the armor.
        // m_174025_ supplies the item renderer the dagger layer uses.
        this.m_115326_(new GrieferDaggerLayer(this, context.m_174025_()));
    }

    @Override
    public ResourceLocation m_5478_(GrieferZombie entity) {
        return TEXTURE;
    }
}
