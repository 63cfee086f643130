// Stand-in for Minecraft's ThrownItemRenderer: draws the thrown entity's item facing the camera.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemDisplayContext;

public class ThrownItemRenderer<T extends Entity & ItemSupplier> extends EntityRenderer<T> {
    private final ItemRenderer itemRenderer;
    private final float scale;
    /**
     * fullBright is ignored in this stub, whereas in Minecraft it makes the entity render at full
     * block light.
     */
    public ThrownItemRenderer(EntityRendererProvider.Context context, float scale, boolean fullBright) { super(context); itemRenderer = context.m_174025_(); this.scale = scale; }
    public ThrownItemRenderer(EntityRendererProvider.Context context) { this(context, 1F, false); }
    public void m_7392_(T e, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        pose.m_85841_(scale, scale, scale);
        pose.m_252781_(f_114476_.m_253208_());
        itemRenderer.m_269128_(e.m_7846_(), ItemDisplayContext.GROUND, light, OverlayTexture.f_118083_, pose, buffers, e.m_9236_(), e.m_19879_());
        pose.m_85849_();
        super.m_7392_(e, yaw, pt, pose, buffers, light);
    }
    public ResourceLocation m_5478_(T e) { return TextureAtlas.f_118259_; }
}
