/*
 * Sets up how the archer zombie is drawn: it uses the posed ArcherModel, a single fixed texture,
 * and an armour layer on top. Each frame, ArcherModel's own prepare and pose code sets the arm and
 * lean state before the parts are drawn.
 */
package com.zenrovel.client;

import com.zenrovel.entity.ArcherZombie;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

/** Renders the archer zombie with its own model, texture and an armour layer. */
public class ArcherRenderer extends HumanoidMobRenderer<ArcherZombie, ArcherModel> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/archer.png");

    public ArcherRenderer(EntityRendererProvider.Context context) {
        // 0.5F is the shadow radius. The model's part tree comes from ArcherModel.LAYER, so a
        // layer definition for that location must exist before any renderer is created.
        super(context, new ArcherModel(context.m_174023_(ArcherModel.LAYER)), 0.5F);
        // Armour is drawn with two plain HumanoidModel meshes baked from vanilla layers, kept
        // apart from the archer's dress cubes.
        m_115326_((RenderLayer) new HumanoidArmorLayer(this,
                new HumanoidModel(context.m_174023_(ModelLayers.f_171226_)),
                new HumanoidModel(context.m_174023_(ModelLayers.f_171227_)),
                context.m_266367_()));
    }

    @Override
    public ResourceLocation m_5478_(ArcherZombie archer) {
        return TEXTURE;
    }
}
