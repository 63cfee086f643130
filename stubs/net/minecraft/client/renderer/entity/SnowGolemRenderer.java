// Stand-in for Minecraft's SnowGolemRenderer: the snow golem model with its texture (no pumpkin layer).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.SnowGolemModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.SnowGolem;

public class SnowGolemRenderer extends MobRenderer<SnowGolem, SnowGolemModel<SnowGolem>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/snow_golem.png");
    public SnowGolemRenderer(EntityRendererProvider.Context context) { super(context, new SnowGolemModel<>(context.m_174023_(ModelLayers.make("snow_golem", "main"))), 0.5F); }
    public ResourceLocation m_5478_(SnowGolem golem) { return TEXTURE; }
}
