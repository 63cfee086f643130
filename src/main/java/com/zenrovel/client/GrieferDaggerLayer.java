/*
 * Draws a griefer dagger attached to the model's f_102812_ arm part. GrieferModel rotates that arm
 * for its overhand strike, so the dagger follows the posed arm each frame. The stack is built once
 * and reused. The pose stack is pushed, moved by the arm, offset, turned and scaled, and then
 * popped so that other layers are unaffected.
 */
package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.registry.ModItems;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Draws the griefer's dagger on the arm that GrieferModel animates, so the dagger follows
 * the strike.
 * */
public class GrieferDaggerLayer extends RenderLayer<GrieferZombie, GrieferModel> {

    private static final float SCALE = 0.9F;

    /** Offset of the dagger from the arm's pivot. */
    private static final float X = 0.0625F;
    private static final float Y = 0.5625F;
    private static final float Z = 0.26343748F;

    private final ItemRenderer itemRenderer;
    /**
     * It starts empty and is filled on the first render call, not in the constructor.
     */
    private ItemStack dagger = ItemStack.f_41583_;

    public GrieferDaggerLayer(RenderLayerParent<GrieferZombie, GrieferModel> parent, ItemRenderer itemRenderer) {
        super(parent);
        this.itemRenderer = itemRenderer;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, GrieferZombie zombie,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float netHeadYaw, float headPitch) {
        // Because of the empty check, the dagger stack is created only once per layer instance.
        if (dagger.m_41619_()) {
            dagger = new ItemStack(ModItems.GRIEFER_DAGGER.get());
        }
        // Matched by the pop at the end, so the arm transform does not leak into later layers.
        pose.m_85836_();
        // ride the arm as posed this frame
        this.m_117386_().f_102812_.m_104299_(pose);
        // This runs after the arm transform, so the offset is measured in the arm's own rotated
        // space.
        pose.m_252880_(X, Y, Z);
        // quarter turn about Z, then about X
        pose.m_252781_(Axis.f_252403_.m_252961_((float) Math.PI / 2F));
        pose.m_252781_(Axis.f_252529_.m_252961_((float) Math.PI / 2F));
        // A uniform scale is applied last, so it shrinks the dagger about its already placed
        // origin.
        pose.m_85841_(SCALE, SCALE, SCALE);
        // The entity id is used as the render seed. Passing true marks the item as held in the
        // left hand.
        itemRenderer.m_269491_(zombie, dagger, ItemDisplayContext.NONE, true,
                pose, buffers, zombie.m_9236_(), light, OverlayTexture.f_118083_,
                zombie.m_19879_());
        pose.m_85849_();
    }
}
