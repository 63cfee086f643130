// Stand-in for Minecraft's AbstractZombieRenderer: the zombie texture and an armour layer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

public abstract class AbstractZombieRenderer<T extends Zombie, M extends ZombieModel<T>> extends HumanoidMobRenderer<T, M> {
    private static final ResourceLocation ZOMBIE = new ResourceLocation("textures/entity/zombie/zombie.png");
    protected AbstractZombieRenderer(EntityRendererProvider.Context context, M model, M inner, M outer) {
        super(context, model, 0.5F);
        m_115326_(new HumanoidArmorLayer<>(this, inner, outer, context.m_266367_()));
    }
    public ResourceLocation m_5478_(Zombie zombie) { return ZOMBIE; }
}
