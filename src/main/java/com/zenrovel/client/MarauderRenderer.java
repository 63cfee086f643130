package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.entity.MarauderZombie;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * Renders the marauder zombie and, through a layer, whatever block he is carrying or dragging.
 */
public class MarauderRenderer extends MobRenderer<MarauderZombie, MarauderModel> {

    private static final ResourceLocation TEXTURE = new ResourceLocation("zenrovel", "textures/entity/marauder.png");

    /** How far (blocks) sideways the culling box is widened for a dragged load. */
    private static final double BED_REACH = 2.0;

    public MarauderRenderer(EntityRendererProvider.Context context) {
        super(context, new MarauderModel(context.m_174023_(MarauderModel.LAYER)), 0.5F);
        // The load layer is added here so it draws after the body model, positioned by the model's
        // own translate helpers.
        m_115326_(new LoadLayer(this, context.m_234597_(), context.m_174025_()));
    }

    @Override
    public ResourceLocation m_5478_(MarauderZombie zombie) {
        return TEXTURE;
    }

    /**
     * A dragged load can stick out far beyond the marauder's own box. So when the usual check culls him,
     * also test a widened box before giving up on him.
     */
    @Override
    public boolean m_5523_(MarauderZombie zombie, Frustum frustum, double camX, double camY, double camZ) {
        // When the regular box check already passes, no widened test is needed.
        if (super.m_5523_(zombie, frustum, camX, camY, camZ)) {
            return true;
        }
        BlockState load = zombie.getCarriedBlock();
        // The widened box is only tried for dragged loads, and only while the marauder is within
        // render distance of the camera; it grows 2 blocks sideways and half a block vertically.
        return MarauderZombie.dragged(load) && zombie.m_6000_(camX, camY, camZ)
                && frustum.m_113029_(zombie.m_6921_().m_82377_(BED_REACH, 0.5, BED_REACH));
    }

    /**
     * Draws the carried block: a bed as both of its halves, an anvil at the anvil anchor, and anything else
     * at the load point, as an item where it has one.
     */
    private static class LoadLayer extends RenderLayer<MarauderZombie, MarauderModel> {

        private final BlockRenderDispatcher blocks;
        private final ItemRenderer items;

        LoadLayer(RenderLayerParent<MarauderZombie, MarauderModel> parent, BlockRenderDispatcher blocks,
                  ItemRenderer items) {
            super(parent);
            this.blocks = blocks;
            this.items = items;
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, MarauderZombie zombie,
                           float walkPos, float walkSpeed, float partial, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            BlockState load = zombie.getCarriedBlock();
            if (load == null) {
                return;
            }
            // For beds and drawn-as-item loads this display state is replaced below; anvils and
            // other blocks draw it unchanged.
            BlockState shown = MarauderModel.displayState(load);
            // Every path below pops this push exactly once, including the early return after
            // drawing an item.
            pose.m_85836_();
            if (load.m_60734_() instanceof BedBlock) {
                // Both halves straight, the head half facing south.
                m_117386_().translateToBed(pose);
                pose.m_85841_(0.95F, 0.95F, 0.95F);
                // Only beds rendered as plain models that carry both the part and facing
                // properties are split into two halves; otherwise the display state is drawn as a
                // single block.
                if (load.m_60799_() == RenderShape.MODEL
                        && load.m_61138_(BedBlock.f_49440_)
                        && load.m_61138_(BedBlock.f_54117_)) {
                    // Draw the head half, then step back one block and draw the foot half.
                    shown = load.m_61124_(BedBlock.f_54117_, Direction.SOUTH)
                            .m_61124_(BedBlock.f_49440_, BedPart.HEAD);
                    blocks.m_110912_(shown, pose, buffers, light, OverlayTexture.f_118083_);
                    // Stepping one block toward -Z puts the foot half behind the south-facing head
                    // half.
                    pose.m_252880_(0.0F, 0.0F, -1.0F);
                    shown = shown.m_61124_(BedBlock.f_49440_, BedPart.FOOT);
                }
            } else if (MarauderZombie.isAnvil(load)) {
                m_117386_().translateToAnvil(pose, zombie, partial);
            } else {
                m_117386_().translateToLoad(pose);
                pose.m_85841_(0.625F, 0.625F, 0.625F);
                ItemStack item = MarauderZombie.drawnAsItem(load);
                if (!item.m_41619_()) {
                    // Block models have their corner at the origin, while item models are
                    // centered, so the item is moved half a block to match.
                    pose.m_252880_(0.5F, 0.5F, 0.5F);
                    items.m_269128_(item, ItemDisplayContext.FIXED, light, OverlayTexture.f_118083_,
                            pose, buffers, zombie.m_9236_(), zombie.m_19879_());
                    // This pop is needed because the item path returns before the shared pop at
                    // the end.
                    pose.m_85849_();
                    return;
                }
            }
            // For a bed this draws the foot half, already shifted one block back.
            blocks.m_110912_(shown, pose, buffers, light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
    }
}
