// Stand-in for Minecraft's WolfCollarLayer: a tame wolf's collar tinted in its collar colour.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.WolfModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Wolf;

public class WolfCollarLayer extends RenderLayer<Wolf, WolfModel<Wolf>> {
    private static final ResourceLocation COLLAR = new ResourceLocation("textures/entity/wolf/wolf_collar.png");
    public WolfCollarLayer(RenderLayerParent<Wolf, WolfModel<Wolf>> parent) { super(parent); }
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, Wolf wolf, float a, float b, float c, float d, float f, float g) {
        if (!wolf.m_21824_() || wolf.m_20145_()) return;
        float[] color = wolf.m_30428_().m_41068_();
        m_117376_(m_117386_(), COLLAR, pose, buffers, light, wolf, color[0], color[1], color[2]);
    }
}
