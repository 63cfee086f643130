// Stand-in for Minecraft's ItemInHandLayer: draws the main- and off-hand items at the model's hands.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T> & ArmedModel> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;
    public ItemInHandLayer(RenderLayerParent<T, M> parent, ItemInHandRenderer itemInHand) { super(parent); itemInHandRenderer = itemInHand; }
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T e, float a, float b, float c, float d, float f, float g) {
        boolean right = e.m_5737_() == HumanoidArm.RIGHT;
        ItemStack main = e.m_21205_(), off = e.m_21206_();
        if (main.m_41619_() && off.m_41619_()) return;
        pose.m_85836_();
        if (m_117386_().f_102610_) { pose.m_252880_(0F, 0.75F, 0F); pose.m_85841_(0.5F, 0.5F, 0.5F); }
        m_117184_(e, right ? main : off, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, pose, buffers, light);
        m_117184_(e, right ? off : main, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, pose, buffers, light);
        pose.m_85849_();
    }
    protected void m_117184_(LivingEntity e, ItemStack stack, ItemDisplayContext ctx, HumanoidArm arm, PoseStack pose, MultiBufferSource buffers, int light) {
        if (stack.m_41619_()) return;
        pose.m_85836_();
        m_117386_().m_6002_(arm, pose);
        pose.m_252781_(Axis.f_252529_.m_252977_(-90F));
        pose.m_252781_(Axis.f_252436_.m_252977_(180F));
        boolean left = arm == HumanoidArm.LEFT;
        pose.m_252880_((left ? -1F : 1F) / 16F, 0.125F, -0.625F);
        itemInHandRenderer.m_269530_(e, stack, ctx, left, pose, buffers, light);
        pose.m_85849_();
    }
}
