/*
 * Draws each resonator with one shared model: every frame it poses the model from the block
 * entity's time since ring and charge, both read at the partial tick, then turns it to the block's
 * facing and renders it with the resonator texture.
 */
package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.fort.block.ResonatorBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the resonator facing the way it was set, with the striker, coil and crystals posed for the current charge
 * and ring.
 */
public class ResonatorRenderer implements BlockEntityRenderer<ResonatorBlockEntity> {

  public static final ResourceLocation TEXTURE = new ResourceLocation("zenrovel", "textures/entity/resonator.png");

  private final ResonatorModel model;

  public ResonatorRenderer(BlockEntityRendererProvider.Context context) {
    this.model = new ResonatorModel(context.m_173582_(ResonatorModel.LAYER));
  }

  @Override
  public void m_6922_(ResonatorBlockEntity resonator, float partialTick, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
    this.model.pose(resonator.sinceRing(partialTick), resonator.cocked(partialTick));

    pose.m_85836_();
    pose.m_85837_(0.5, 0.0, 0.5);
    pose.m_252781_(Axis.f_252436_.m_252977_(180f - resonator.facing().m_122435_()));
    // Flipping x and y together turns the y-down model upright without reversing face winding, and
    // the -1.501 shift puts the slab's base at model y 24 just 0.001 above the block floor.
    pose.m_85841_(-1f, -1f, 1f);
    pose.m_252880_(0f, -1.501f, 0f);
    this.model.m_7695_(pose, buffer.m_6299_(this.model.m_103119_(TEXTURE)), light, overlay, 1f, 1f, 1f, 1f);
    pose.m_85849_();
  }
}
