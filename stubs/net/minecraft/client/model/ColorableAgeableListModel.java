// Stand-in for Minecraft's ColorableAgeableListModel: an ageable list model drawn with a tint.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.entity.Entity;

public abstract class ColorableAgeableListModel<E extends Entity> extends AgeableListModel<E> {
    private float r = 1F, g = 1F, b = 1F;
    public void m_102419_(float r, float g, float b) { this.r = r; this.g = g; this.b = b; }
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        super.m_7695_(pose, out, light, overlay, this.r * r, this.g * g, this.b * b, a);
    }
}
