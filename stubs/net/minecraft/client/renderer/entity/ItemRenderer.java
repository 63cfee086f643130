// Stand-in for Minecraft's ItemRenderer: a block item drawn as a cube, any other item as a flat two-sided sprite, custom renderers through Forge's item extensions.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class ItemRenderer {
    private final ItemColors itemColors;
    private final BlockEntityWithoutLevelRenderer blockEntityRenderer;
    public ItemRenderer(ItemColors itemColors, BlockEntityWithoutLevelRenderer blockEntityRenderer) { this.itemColors = itemColors; this.blockEntityRenderer = blockEntityRenderer; }
    public BlockEntityWithoutLevelRenderer getBlockEntityRenderer() { return blockEntityRenderer; }
    /**
     * The model here comes from the item alone: a BlockItem counts as 3D, and custom rendering
     * applies when Forge gives a renderer other than this one's. Level, entity and seed are
     * ignored, whereas Minecraft looks up the item's baked model and applies its overrides.
     */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        boolean block = stack.m_41720_() instanceof BlockItem;
        boolean custom = IClientItemExtensions.of(stack).getCustomRenderer() != blockEntityRenderer;
        return new BakedModel() {
            public boolean m_7539_() { return block; }
            public boolean m_7521_() { return custom; }
        };
    }
    /**
     * Display-context transforms and the enchantment glint are not applied here, unlike Minecraft.
     * The ctx argument reaches only a custom renderer, and left is unused.
     */
    public void m_115143_(ItemStack stack, ItemDisplayContext ctx, boolean left, PoseStack pose, MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (stack.m_41619_()) return;
        pose.m_85836_();
        if (model.m_7521_()) {
            pose.m_252880_(-0.5F, -0.5F, -0.5F);
            IClientItemExtensions.of(stack).getCustomRenderer().m_108829_(stack, ctx, pose, buffers, light, overlay);
        } else {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            String kind = model.m_7539_() ? "block" : "item";
            // Each item is drawn from its own texture file, named after its registry id, whereas
            // Minecraft draws the baked quads from the block atlas.
            VertexConsumer out = buffers.m_6299_(RenderType.m_110452_(new ResourceLocation(id.m_135827_(), "textures/" + kind + "/" + id.m_135815_() + ".png")));
            pose.m_85841_(0.5F, 0.5F, 0.5F);
            pose.m_252880_(-0.5F, -0.5F, -0.5F);
            if (model.m_7539_()) BlockRenderDispatcher.cube(pose, out, light, overlay);
            else sprite(pose, out, light, overlay, itemColors.m_92676_(stack, 0));
        }
        pose.m_85849_();
    }
    private static void sprite(PoseStack pose, VertexConsumer out, int light, int overlay, int tint) {
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        float[][] front = {{0, 0, 0.5F, 0, 1}, {1, 0, 0.5F, 1, 1}, {1, 1, 0.5F, 1, 0}, {0, 1, 0.5F, 0, 0}};
        for (int side = 1; side >= -1; side -= 2)
            for (int i = 0; i < 4; i++) {
                float[] v = front[side > 0 ? i : 3 - i];
                out.m_252986_(m, v[0], v[1], v[2]).m_193479_(tint | 0xFF000000).m_7421_(v[3], v[4]).m_86008_(overlay).m_85969_(light).m_252939_(n, 0F, 0F, side).m_5752_();
            }
    }
    public void m_269128_(ItemStack stack, ItemDisplayContext ctx, int light, int overlay, PoseStack pose, MultiBufferSource buffers, Level level, int seed) {
        m_269491_(null, stack, ctx, false, pose, buffers, level, light, overlay, seed);
    }
    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, boolean left, PoseStack pose, MultiBufferSource buffers,
                          Level level, int light, int overlay, int seed) {
        if (!stack.m_41619_()) m_115143_(stack, ctx, left, pose, buffers, light, overlay, m_174264_(stack, level, entity, seed));
    }
}
