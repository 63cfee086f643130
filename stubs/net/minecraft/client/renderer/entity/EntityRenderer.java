// Stand-in for Minecraft's EntityRenderer: culling by distance and box, and the name tag drawn as text; no shadows.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    protected float f_114477_;
    protected float f_114478_ = 1F;
    protected EntityRenderer(EntityRendererProvider.Context context) { f_114476_ = context.m_174022_(); font = context.m_174028_(); }
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        if (!entity.m_6000_(camX, camY, camZ)) return false;
        if (entity.f_19811_) return true;
        AABB box = entity.m_6921_().m_82400_(0.5D);
        return frustum.m_113029_(box);
    }
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (m_6512_(entity)) m_7649_(entity, entity.m_5446_(), pose, buffers, light);
    }
    protected boolean m_6512_(T entity) { return entity.m_6052_() && entity.m_8077_(); }
    public abstract ResourceLocation m_5478_(T entity);
    public Font m_114481_() { return font; }
    protected void m_7649_(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light) {
        if (f_114476_.m_114471_(entity) > 4096D) return;
        pose.m_85836_();
        pose.m_252880_(0F, entity.m_20206_() + 0.5F, 0F);
        pose.m_252781_(f_114476_.m_253208_());
        pose.m_85841_(-0.025F, -0.025F, 0.025F);
        // The name is drawn once here, as NORMAL text with no background, while Minecraft first
        // draws it see-through on a translucent background unless the entity is sneaking.
        font.m_272077_(name, -font.m_92852_(name) / 2F, 0F, -1, false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, light);
        pose.m_85849_();
    }
}
