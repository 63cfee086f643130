/*
 * Draws the stack the crow returns from m_21205_() as a small item attached to its body. The pose
 * stack goes through the model root and then the body part, so the item follows the body's
 * animated pose, including the sideways roll of pose 6.
 */
package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.entity.CrowEntity;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class CrowCarryLayer extends RenderLayer<CrowEntity, CrowModel> {
    private final ItemInHandRenderer items;

    public CrowCarryLayer(RenderLayerParent<CrowEntity, CrowModel> parent, ItemInHandRenderer items) {
        super(parent);
        this.items = items;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, CrowEntity crow,
                       float limbSwing, float limbSwingAmount, float partialTick, float age,
                       float netHeadYaw, float headPitch) {
        ItemStack carried = crow.m_21205_();
        if (carried.m_41619_()) return;
        pose.m_85836_();
        this.m_117386_().m_142109_().m_104299_(pose);
        this.m_117386_().body().m_104299_(pose);
        // The offset, the 90 degree turn and the half scale all apply in the body's space, after
        // its transforms.
        pose.m_252880_(0, 0.22F, -0.05F);
        pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        pose.m_85841_(0.5F, 0.5F, 0.5F);
        items.m_269530_(crow, carried, ItemDisplayContext.GROUND, false, pose, buffers, light);
        pose.m_85849_();
    }
}
