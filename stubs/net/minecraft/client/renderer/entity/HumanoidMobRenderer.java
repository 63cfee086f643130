// Stand-in for Minecraft's HumanoidMobRenderer: a mob renderer that draws held items (no head or elytra layers).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.Mob;

public abstract class HumanoidMobRenderer<T extends Mob, M extends HumanoidModel<T>> extends MobRenderer<T, M> {
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadow) { this(context, model, shadow, 1F, 1F, 1F); }
    /**
     * The three scale arguments are ignored; Minecraft passes them to its head layer.
     */
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadow, float sx, float sy, float sz) {
        super(context, model, shadow);
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }
}
