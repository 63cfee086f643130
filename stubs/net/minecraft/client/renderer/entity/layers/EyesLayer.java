// Stand-in for Minecraft's EyesLayer: redraws the parent model full-bright in an eyes render type.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;

public abstract class EyesLayer<T extends Entity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    public EyesLayer(RenderLayerParent<T, M> parent) { super(parent); }
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T e, float a, float b, float c, float d, float f, float g) {
        m_117386_().m_7695_(pose, buffers.m_6299_(m_5708_()), 0xF00000, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
    }
    public abstract RenderType m_5708_();
}
