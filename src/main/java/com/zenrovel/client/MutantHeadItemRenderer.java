package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Item renderer for the mutant head: draws the head model in place of a flat item.
 */
public class MutantHeadItemRenderer extends BlockEntityWithoutLevelRenderer {

    /** Scale of the head model in item form. */
    private static final float ITEM_SCALE = 0.8F;

    @Nullable
    private static MutantHeadItemRenderer instance;

    /** Baked on first use. */
    @Nullable
    private MutantHeadModel model;

    private MutantHeadItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    /**
     * Lazily created single instance; the Minecraft client must already exist, since the
     * constructor reads its dispatchers.
     */
    public static MutantHeadItemRenderer get() {
        if (instance == null) {
            instance = new MutantHeadItemRenderer();
        }
        return instance;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        // The model is baked on first render, after the entity model layers have been loaded.
        if (model == null) {
            model = new MutantHeadModel(Minecraft.m_91087_().m_167973_().m_171103_(MutantHeadModel.LAYER));
        }
        pose.m_85836_();
        // Center on the block and turn the head half a turn around the vertical axis.
        pose.m_252880_(0.5F, 0.0F, 0.5F);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        pose.m_85841_(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);
        // The head model is drawn with zero animation and the final flag off.
        MutantHeadRenderer.draw(model, pose, buffers, light, 0.0F, false);
        pose.m_85849_();
    }
}
