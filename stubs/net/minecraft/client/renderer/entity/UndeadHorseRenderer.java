// Stand-in for Minecraft's UndeadHorseRenderer: zombie and skeleton horses on a horse model layer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

public class UndeadHorseRenderer extends AbstractHorseRenderer<AbstractHorse, HorseModel<AbstractHorse>> {
    private static final ResourceLocation ZOMBIE = new ResourceLocation("textures/entity/horse/horse_zombie.png");
    private static final ResourceLocation SKELETON = new ResourceLocation("textures/entity/horse/horse_skeleton.png");
    public UndeadHorseRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer) {
        super(context, new HorseModel<>(context.m_174023_(layer)), 1F);
    }
    /**
     * Any other entity type falls back to the skeleton texture here, whereas Minecraft maps only
     * the two undead horse types.
     */
    public ResourceLocation m_5478_(AbstractHorse horse) { return horse.m_6095_() == EntityType.f_20502_ ? ZOMBIE : SKELETON; }
}
