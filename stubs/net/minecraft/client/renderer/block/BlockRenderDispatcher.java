// Stand-in for Minecraft's BlockRenderDispatcher: a block with a model shape is drawn as its full cube with the block texture.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private static final ModelPart CUBE = new ModelPart(List.of(new ModelPart.Cube(0, 0, 0F, 0F, 0F, 16F, 16F, 16F, 0F, 0F, 0F, false, 64F, 32F, EnumSet.allOf(Direction.class))), Map.of());
    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Shapes other than MODEL draw nothing here, while Minecraft also draws
        // ENTITYBLOCK_ANIMATED blocks through its block-entity-without-level renderer.
        if (state.m_60799_() != RenderShape.MODEL) return;
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        cube(pose, buffers.m_6299_(RenderType.m_110452_(new ResourceLocation(id.m_135827_(), "textures/block/" + id.m_135815_() + ".png"))), light, overlay);
    }
    public static void cube(PoseStack pose, VertexConsumer out, int light, int overlay) { CUBE.m_104301_(pose, out, light, overlay); }
}
