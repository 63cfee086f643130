// Stand-in for Minecraft's BlockEntityRenderDispatcher: holds the block entity renderers and draws a block entity through its renderer.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of();
    private final EntityModelSet models;
    public BlockEntityRenderDispatcher(EntityModelSet models) { this.models = models; }
    public void reload() { renderers = BlockEntityRenderers.m_173598_(new BlockEntityRendererProvider.Context(models)); }
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E be) { return (BlockEntityRenderer<E>) renderers.get(be.m_58903_()); }
    /**
     * Unlike Minecraft, this draws without checking the renderer's view distance or whether the
     * block entity has a level, and uses the caller's light unchanged.
     */
    public <E extends BlockEntity> boolean render(E be, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        BlockEntityRenderer<E> r = m_112265_(be);
        if (r == null) return false;
        r.m_6922_(be, pt, pose, buffers, light, OverlayTexture.f_118083_);
        return true;
    }
}
