// Stand-in for Minecraft's WolfRenderer: the wolf model with its tail angle as the bob, and the collar layer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.layers.WolfCollarLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Wolf;

public class WolfRenderer extends MobRenderer<Wolf, WolfModel<Wolf>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/wolf/wolf.png");
    public WolfRenderer(EntityRendererProvider.Context context) {
        super(context, new WolfModel<>(context.m_174023_(ModelLayers.f_171221_)), 0.5F);
        m_115326_(new WolfCollarLayer(this));
    }
    protected float m_6930_(Wolf wolf, float pt) { return wolf.m_30427_(); }
    /**
     * One texture for all wolves; Minecraft switches for tame and angry ones.
     */
    public ResourceLocation m_5478_(Wolf wolf) { return TEXTURE; }
}
