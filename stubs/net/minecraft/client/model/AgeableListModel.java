// Stand-in for Minecraft's AgeableListModel: head and body part lists, scaled down for the young.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class AgeableListModel<E extends Entity> extends EntityModel<E> {
    private final boolean scaleHead;
    private final float babyYHeadOffset, babyZHeadOffset, babyHeadScale, babyBodyScale, bodyYOffset;
    protected AgeableListModel(Function<ResourceLocation, RenderType> type, boolean scaleHead, float yHead, float zHead, float headScale, float bodyScale, float bodyY) {
        super(type);
        this.scaleHead = scaleHead; babyYHeadOffset = yHead; babyZHeadOffset = zHead; babyHeadScale = headScale; babyBodyScale = bodyScale; bodyYOffset = bodyY;
    }
    protected AgeableListModel(boolean scaleHead, float yHead, float zHead, float headScale, float bodyScale, float bodyY) {
        this(RenderType::m_110458_, scaleHead, yHead, zHead, headScale, bodyScale, bodyY);
    }
    protected AgeableListModel(boolean scaleHead, float yHead, float zHead) { this(scaleHead, yHead, zHead, 2F, 2F, 24F); }
    protected AgeableListModel() { this(false, 5F, 2F); }
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        if (!f_102610_) {
            for (ModelPart p : m_5607_()) p.m_104306_(pose, out, light, overlay, r, g, b, a);
            for (ModelPart p : m_5608_()) p.m_104306_(pose, out, light, overlay, r, g, b, a);
            return;
        }
        pose.m_85836_();
        if (scaleHead) { float s = 1.5F / babyHeadScale; pose.m_85841_(s, s, s); }
        pose.m_252880_(0F, babyYHeadOffset / 16F, babyZHeadOffset / 16F);
        for (ModelPart p : m_5607_()) p.m_104306_(pose, out, light, overlay, r, g, b, a);
        pose.m_85849_();
        pose.m_85836_();
        float s = 1F / babyBodyScale;
        pose.m_85841_(s, s, s);
        pose.m_252880_(0F, bodyYOffset / 16F, 0F);
        for (ModelPart p : m_5608_()) p.m_104306_(pose, out, light, overlay, r, g, b, a);
        pose.m_85849_();
    }
    protected abstract Iterable<ModelPart> m_5607_();
    protected abstract Iterable<ModelPart> m_5608_();
}
