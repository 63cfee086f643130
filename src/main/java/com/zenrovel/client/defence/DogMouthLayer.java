package com.zenrovel.client.defence;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.WolfModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the held item in the shepherd dog's mouth. Only applies when the parent model is a
 * {@link ShepherdDogModel}; the item is drawn by the vanilla {@link ItemInHandRenderer}.
 */
public class DogMouthLayer extends RenderLayer<Wolf, WolfModel<Wolf>> {
    private final ItemInHandRenderer items;

    public DogMouthLayer(RenderLayerParent<Wolf, WolfModel<Wolf>> parent, ItemInHandRenderer items) {
        super(parent);
        this.items = items;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, Wolf dog,
                        float limbSwing, float limbSwingAmount, float partialTick,
                        float age, float netHeadYaw, float headPitch) {
        ItemStack stack = dog.m_21205_();
        // The instanceof check lets this layer sit on any wolf model parent; it draws only for
        // ShepherdDogModel, which exposes the head parts.
        if (stack.m_41619_() || !(this.m_117386_() instanceof ShepherdDogModel model)) return;

        // Pushed only after the early return, so every push here is matched by the pop at the end
        // and an empty-handed dog leaves the pose stack untouched.
        pose.m_85836_();
        // Parent before child: real_head's pose is relative to head, so swapping these two calls
        // misplaces the item whenever the head turns.
        model.head().m_104299_(pose);                 // skull
        model.realHead().m_104299_(pose);             // muzzle
        // Offsets are in blocks within the muzzle's frame, applied before the rotations so the
        // item turns about the spot between the jaws.
        pose.m_252880_(0.0625F, 0.15F, -0.2625F);     // between the jaws
        pose.m_252781_(Axis.f_252436_.m_252977_(45.0F));   // turn the item off the snout
        pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));   // lay the item across the mouth
        items.m_269530_(dog, stack, ItemDisplayContext.GROUND, false, pose, buffers, light);
        pose.m_85849_();
    }
}
