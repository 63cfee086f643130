package com.zenrovel.client.merc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.fort.block.SapperMineBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A sapper mine lying on the ground: a thin slab of the block below, with the
 * {@link SapperMineModel} frame flipped on top of it.
 */
public class SapperMineRenderer implements BlockEntityRenderer<SapperMineBlockEntity> {

    public static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/sapper_mine.png");

    /** The ground slab, in block units. */
    public static final float GROUND_SIDE = 0.625F;
    public static final float GROUND_HIGH = 0.085F;

    private final SapperMineModel model;

    public SapperMineRenderer(BlockEntityRendererProvider.Context context) {
        this.model = new SapperMineModel(context.m_173582_(SapperMineModel.LAYER));
    }

    @Override
    public void m_6922_(SapperMineBlockEntity mine, float partialTick, PoseStack poses,
                        MultiBufferSource buffers, int light, int overlay) {
        // Without a level the floor is air, which then takes the fixed fallback below.
        BlockState floor = mine.m_58904_() != null
                ? mine.m_58904_().m_8055_(mine.m_58899_().m_7495_()) : Blocks.f_50016_.m_49966_();
        // Only a MODEL-shaped block state can go through the block renderer, so other shapes use
        // the fallback.
        if (floor.m_60795_() || floor.m_60799_() != RenderShape.MODEL) {
            floor = Blocks.f_50546_.m_49966_(); // air or non-model floors fall back to a fixed block
        }

        poses.m_85836_();
        // Centers the mine on the block.
        poses.m_85837_(0.5, 0, 0.5);

        // ground slab: the block below, rendered as a flat scaled-down block model
        poses.m_85836_();
        // Lifted 0.002 so the slab does not z-fight with the block below.
        poses.m_252880_(-GROUND_SIDE / 2, 0.002F, -GROUND_SIDE / 2);
        // Example: a 0.625 by 0.085 by 0.625 slab, centered.
        poses.m_85841_(GROUND_SIDE, GROUND_HIGH, GROUND_SIDE);
        Minecraft.m_91087_().m_91289_().m_110912_(floor, poses, buffers, light, OverlayTexture.f_118083_);
        poses.m_85849_();

        // entity model space is upside down; flip it and lift it onto the slab
        poses.m_85841_(-1, -1, 1);
        // After the flip, model y=24 (1.5 blocks) maps to 0.001 above the ground, just under the
        // slab top at 0.087.
        poses.m_252880_(0, -1.501F, 0);
        var laid = buffers.m_6299_(this.model.m_103119_(TEXTURE));
        this.model.m_7695_(poses, laid, light, overlay, 1, 1, 1, 1);

        // Matches the push before the centering translate, undoing the flip as well.
        poses.m_85849_();
    }
}
