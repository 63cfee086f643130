// Stand-in for Minecraft's VillagerRenderer: the villager model with the plain villager texture (no biome or profession layers).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.Villager;

public class VillagerRenderer extends MobRenderer<Villager, VillagerModel<Villager>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/villager/villager.png");
    public VillagerRenderer(EntityRendererProvider.Context context) { super(context, new VillagerModel<>(context.m_174023_(ModelLayers.make("villager", "main"))), 0.5F); }
    public ResourceLocation m_5478_(Villager villager) { return TEXTURE; }
}
