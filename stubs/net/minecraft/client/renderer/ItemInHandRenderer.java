// Stand-in for Minecraft's ItemInHandRenderer: draws an item held by a living entity through the item renderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private final ItemRenderer itemRenderer;
    public ItemInHandRenderer(ItemRenderer itemRenderer) { this.itemRenderer = itemRenderer; }
    public void m_269530_(LivingEntity e, ItemStack stack, ItemDisplayContext ctx, boolean left, PoseStack pose, MultiBufferSource buffers, int light) {
        if (!stack.m_41619_()) itemRenderer.m_269491_(e, stack, ctx, left, pose, buffers, e.m_9236_(), light, OverlayTexture.f_118083_, e.m_19879_() + ctx.ordinal());
    }
}
