// Stand-in for Minecraft's ZombieRenderer: the plain zombie on the vanilla zombie layers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.world.entity.monster.Zombie;

public class ZombieRenderer extends AbstractZombieRenderer<Zombie, ZombieModel<Zombie>> {
    public ZombieRenderer(EntityRendererProvider.Context context) { this(context, ModelLayers.f_171223_, ModelLayers.f_171226_, ModelLayers.f_171227_); }
    public ZombieRenderer(EntityRendererProvider.Context context, ModelLayerLocation main, ModelLayerLocation inner, ModelLayerLocation outer) {
        super(context, new ZombieModel<>(context.m_174023_(main)), new ZombieModel<>(context.m_174023_(inner)), new ZombieModel<>(context.m_174023_(outer)));
    }
}
