// Stand-in for Minecraft's AbstractHorseRenderer: a mob renderer drawing the horse model at a scale.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HorseModel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

public abstract class AbstractHorseRenderer<T extends AbstractHorse, M extends HorseModel<T>> extends MobRenderer<T, M> {
    private final float scale;
    public AbstractHorseRenderer(EntityRendererProvider.Context context, M model, float scale) { super(context, model, 0.75F); this.scale = scale; }
    protected void m_7546_(T horse, PoseStack pose, float pt) { pose.m_85841_(scale, scale, scale); }
}
