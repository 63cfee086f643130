// Stand-in for Minecraft's HuskRenderer: a slightly larger zombie with the husk texture.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

public class HuskRenderer extends ZombieRenderer {
    private static final ResourceLocation HUSK = new ResourceLocation("textures/entity/zombie/husk.png");
    public HuskRenderer(EntityRendererProvider.Context context) {
        super(context, ModelLayers.make("husk", "main"), ModelLayers.make("husk", "inner_armor"), ModelLayers.make("husk", "outer_armor"));
    }
    protected void m_7546_(Zombie husk, PoseStack pose, float pt) { pose.m_85841_(1.0625F, 1.0625F, 1.0625F); }
    public ResourceLocation m_5478_(Zombie zombie) { return HUSK; }
}
