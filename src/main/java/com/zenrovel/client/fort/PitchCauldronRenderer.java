package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.SZConfig;
import com.zenrovel.fort.block.PitchCauldronBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Draws the pitch pot facing the way it was set, tipping while it pours and showing the pitch it holds.
 */
public class PitchCauldronRenderer implements BlockEntityRenderer<PitchCauldronBlockEntity> {

  public static final ResourceLocation TEXTURE = new ResourceLocation("zenrovel", "textures/entity/pitch_pot.png");

  private final PitchPotModel model;

  public PitchCauldronRenderer(BlockEntityRendererProvider.Context context) {
    this.model = new PitchPotModel(context.m_173582_(PitchPotModel.LAYER));
  }

  @Override
  public void m_6922_(PitchCauldronBlockEntity pot, float partialTick, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
    Level level = pot.m_58904_();
    // Ticks into the 24-tick pour; the pot tips out and back along half a sine wave
    float pour = level == null ? 24f : Math.min(24f, level.m_46467_() - pot.pourStart + partialTick);
    // Before the pour starts (negative) or once it has run 24 ticks, the pot rests at 0. At 12
    // ticks, sin(12/24 * pi) = 1 is full tip.
    float progress = (pour < 0f || pour >= 24f) ? 0f : Mth.m_14031_(pour / 24f * 3.1415927f);
    // The fill comes from loads over the configured loads per pot; the model clamps it and copes
    // with a limit of zero.
    model.pose(progress, pot.loads(), SZConfig.fortPitchLoads());

    pose.m_85836_();
    pose.m_85837_(0.5, 0.0, 0.5);
    // The turn follows the facing, so the same model serves every direction.
    pose.m_252781_(Axis.f_252436_.m_252977_(180f - pot.facing().m_122435_()));
    // The negative scale flips the model on two axes, so the shift below is applied in the flipped
    // frame.
    pose.m_85841_(-1f, -1f, 1f);
    pose.m_252880_(0f, -1.501f, 0f);
    model.m_7695_(pose, buffer.m_6299_(model.m_103119_(TEXTURE)), light, overlay, 1f, 1f, 1f, 1f);
    pose.m_85849_();
  }
}
