// Stand-in for Minecraft's Material: a texture on an atlas; its buffer draws with the atlas texture.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class Material {
    private final ResourceLocation atlas;
    /**
     * Texture ignored, unlike Minecraft's sprite-wrapped buffer.
     */
    public Material(ResourceLocation atlas, ResourceLocation texture) { this.atlas = atlas; }
    public VertexConsumer m_119194_(MultiBufferSource buffers, Function<ResourceLocation, RenderType> type) { return buffers.m_6299_(type.apply(atlas)); }
}
