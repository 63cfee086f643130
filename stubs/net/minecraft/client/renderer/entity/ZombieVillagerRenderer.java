// Stand-in for Minecraft's ZombieVillagerRenderer: a zombie villager on the villager-headed zombie model (no profession layer).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ZombieVillagerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.ZombieVillager;

public class ZombieVillagerRenderer extends HumanoidMobRenderer<ZombieVillager, ZombieVillagerModel<ZombieVillager>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/zombie_villager/zombie_villager.png");
    public ZombieVillagerRenderer(EntityRendererProvider.Context context) {
        super(context, new ZombieVillagerModel<>(context.m_174023_(ModelLayers.make("zombie_villager", "main"))), 0.5F);
        m_115326_(new HumanoidArmorLayer<>(this, new ZombieVillagerModel<>(context.m_174023_(ModelLayers.make("zombie_villager", "inner_armor"))),
                new ZombieVillagerModel<>(context.m_174023_(ModelLayers.make("zombie_villager", "outer_armor"))), context.m_266367_()));
    }
    public ResourceLocation m_5478_(ZombieVillager zombie) { return TEXTURE; }
}
