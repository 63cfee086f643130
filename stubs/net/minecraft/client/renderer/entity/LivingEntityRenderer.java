// Stand-in for Minecraft's LivingEntityRenderer: between Forge's render-living events, poses the model from the entity, draws it with its texture, then its layers.
package net.minecraft.client.renderer.entity;

import com.google.common.collect.Lists;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = Lists.newArrayList();
    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadow) { super(context); f_115290_ = model; f_114477_ = shadow; }
    public final boolean m_115326_(RenderLayer<T, M> layer) { return f_115291_.add(layer); }
    public M m_7200_() { return f_115290_; }
    public void m_7392_(T e, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(e, this, pt, pose, buffers, light))) return;
        pose.m_85836_();
        f_115290_.f_102608_ = m_115342_(e, pt);
        f_115290_.f_102609_ = e.m_20159_();
        f_115290_.f_102610_ = e.m_6162_();
        float body = Mth.m_14189_(pt, e.f_20884_, e.f_20883_);
        float head = Mth.m_14189_(pt, e.f_20886_, e.f_20885_);
        float pitch = Mth.m_14179_(pt, e.f_19860_, e.m_146909_());
        float age = m_6930_(e, pt);
        m_7523_(e, pose, age, body, pt);
        pose.m_85841_(-1F, -1F, 1F);
        m_7546_(e, pose, pt);
        pose.m_252880_(0F, -1.501F, 0F);
        float amount = 0F, swing = 0F;
        if (!e.m_20159_() && e.m_6084_()) {
            amount = Math.min(1F, e.f_267362_.m_267711_(pt));
            swing = e.f_267362_.m_267590_(pt) * (e.m_6162_() ? 3F : 1F);
        }
        f_115290_.m_6839_(e, swing, amount, pt);
        f_115290_.m_6973_(e, swing, amount, age, head - body, pitch);
        // Translucent and glowing are always false here, so an invisible entity's body is not
        // drawn at all. Minecraft draws it translucent when the viewing player can see it, and it
        // also handles glowing.
        RenderType type = m_7225_(e, !e.m_20145_(), false, false);
        if (type != null) f_115290_.m_7695_(pose, buffers.m_6299_(type), light, m_115338_(e, m_6931_(e, pt)), 1F, 1F, 1F, 1F);
        if (!e.m_5833_()) for (RenderLayer<T, M> layer : f_115291_) layer.m_6494_(pose, buffers, light, e, swing, amount, pt, age, head - body, pitch);
        pose.m_85849_();
        super.m_7392_(e, yaw, pt, pose, buffers, light);
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(e, this, pt, pose, buffers, light));
    }
    protected RenderType m_7225_(T e, boolean visible, boolean translucent, boolean glowing) {
        ResourceLocation tex = m_5478_(e);
        if (translucent) return RenderType.m_110467_(tex);
        if (visible) return f_115290_.m_103119_(tex);
        return glowing ? RenderType.m_110491_(tex) : null;
    }
    public static int m_115338_(LivingEntity e, float white) {
        return OverlayTexture.m_118093_(OverlayTexture.m_118088_(white), OverlayTexture.m_118096_(e.f_20916_ > 0 || e.f_20919_ > 0));
    }
    protected boolean m_5936_(T e) { return e.m_146890_(); }
    protected void m_7523_(T e, PoseStack pose, float age, float bodyYaw, float pt) {
        if (m_5936_(e)) bodyYaw += (float) (Math.cos(e.f_19797_ * 3.25D) * Math.PI * 0.4D);
        // A sleeping entity is only left unturned here, whereas Minecraft turns it to face its bed
        // and lays it flat.
        if (!e.m_217003_(Pose.SLEEPING)) pose.m_252781_(Axis.f_252436_.m_252977_(180F - bodyYaw));
        if (e.f_20919_ > 0) {
            float f = Math.min(1F, Mth.m_14116_((e.f_20919_ + pt - 1F) / 20F * 1.6F));
            pose.m_252781_(Axis.f_252403_.m_252977_(f * 90F));
        }
    }
    protected float m_115342_(T e, float pt) { return e.m_21324_(pt); }
    protected float m_6930_(T e, float pt) { return e.f_19797_ + pt; }
    protected float m_6931_(T e, float pt) { return 0F; }
    protected void m_7546_(T e, PoseStack pose, float pt) {}
    protected boolean m_6512_(T e) { return !e.m_20145_() && e.m_8077_() && e.m_6052_(); }
}
