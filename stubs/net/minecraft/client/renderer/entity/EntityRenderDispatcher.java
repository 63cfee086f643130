// Stand-in for Minecraft's EntityRenderDispatcher: holds each entity type's renderer and draws an entity through it at a camera-relative spot.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private Map<String, EntityRenderer<? extends Player>> playerRenderers = Map.of();
    public Camera f_114358_;
    public Entity f_114359_;
    public final Options f_114360_;
    public Level f_114366_;
    private final ItemRenderer itemRenderer;
    private final BlockRenderDispatcher blockRenderDispatcher;
    private final ItemInHandRenderer itemInHandRenderer;
    private final Font font;
    private final EntityModelSet entityModels;
    public EntityRenderDispatcher(Font font, ItemRenderer itemRenderer, ItemInHandRenderer itemInHand, BlockRenderDispatcher blocks, EntityModelSet models, Options options) {
        this.font = font; this.itemRenderer = itemRenderer; itemInHandRenderer = itemInHand; blockRenderDispatcher = blocks; entityModels = models; f_114360_ = options;
    }
    public EntityRendererProvider.Context reload() {
        EntityRendererProvider.Context ctx = new EntityRendererProvider.Context(this, itemRenderer, blockRenderDispatcher, itemInHandRenderer, new ModelManager(), entityModels, font);
        renderers = EntityRenderers.m_174049_(ctx);
        playerRenderers = EntityRenderers.m_174051_(ctx);
        return ctx;
    }
    public Map<EntityType<?>, EntityRenderer<?>> getRenderers() { return renderers; }
    public Map<String, EntityRenderer<? extends Player>> getSkinMap() { return playerRenderers; }
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        // Every client player gets the default renderer here, whatever its model name, while
        // Minecraft picks the slim one for slim models; other players get null here instead of
        // their type's renderer.
        if (entity instanceof Player) return entity instanceof AbstractClientPlayer ? (EntityRenderer<? super T>) playerRenderers.get("default") : null;
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }
    public void m_114408_(Level level, Camera camera, Entity crosshair) { f_114366_ = level; f_114358_ = camera; f_114359_ = crosshair; }
    public Quaternionf m_253208_() { return f_114358_ == null ? new Quaternionf() : f_114358_.m_253121_(); }
    public double m_114471_(Entity e) { return f_114358_ == null ? 0D : f_114358_.m_90583_().m_82531_(e.m_20185_(), e.m_20186_(), e.m_20189_()); }
    /**
     * Unlike Minecraft, this stub applies no render offset, draws no fire, shadow or hitbox, and
     * catches no renderer failure.
     */
    public <E extends Entity> void m_114384_(E e, double x, double y, double z, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> r = m_114382_(e);
        if (r == null) return;
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        r.m_7392_(e, yaw, pt, pose, buffers, light);
        pose.m_85849_();
    }
}
