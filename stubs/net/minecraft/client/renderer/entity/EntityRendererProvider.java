// Stand-in for Minecraft's EntityRendererProvider: builds a renderer from the shared client context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final EntityRenderDispatcher dispatcher;
        private final ItemRenderer itemRenderer;
        private final BlockRenderDispatcher blocks;
        private final ItemInHandRenderer itemInHand;
        private final ModelManager modelManager;
        private final EntityModelSet models;
        private final Font font;
        public Context(EntityRenderDispatcher dispatcher, ItemRenderer itemRenderer, BlockRenderDispatcher blocks, ItemInHandRenderer itemInHand,
                       ModelManager modelManager, EntityModelSet models, Font font) {
            this.dispatcher = dispatcher; this.itemRenderer = itemRenderer; this.blocks = blocks; this.itemInHand = itemInHand;
            this.modelManager = modelManager; this.models = models; this.font = font;
        }
        public EntityRenderDispatcher m_174022_() { return dispatcher; }
        public ItemRenderer m_174025_() { return itemRenderer; }
        public BlockRenderDispatcher m_234597_() { return blocks; }
        public ItemInHandRenderer m_234598_() { return itemInHand; }
        /**
         * This stub returns the ModelManager it was given, while Minecraft's context gets it from
         * the block render dispatcher's model shaper.
         */
        public ModelManager m_266367_() { return modelManager; }
        public EntityModelSet m_174027_() { return models; }
        public ModelPart m_174023_(ModelLayerLocation layer) { return models.m_171103_(layer); }
        public Font m_174028_() { return font; }
    }
}
