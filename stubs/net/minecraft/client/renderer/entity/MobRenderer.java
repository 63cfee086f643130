// Stand-in for Minecraft's MobRenderer: a living renderer for mobs (no leash drawing).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Mob;

public abstract class MobRenderer<T extends Mob, M extends EntityModel<T>> extends LivingEntityRenderer<T, M> {
    public MobRenderer(EntityRendererProvider.Context context, M model, float shadow) { super(context, model, shadow); }
    protected boolean m_6512_(T mob) { return super.m_6512_(mob) && (mob.m_6052_() || mob.m_8077_() && mob == f_114476_.f_114359_); }
}
