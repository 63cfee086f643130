package com.zenrovel.client.fort;

import com.zenrovel.fort.LegacyFortEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders nothing for a legacy fort: {@link #m_5523_} always answers {@code false}, so nothing is drawn, and the
 * texture answer is only the block atlas.
 */
public class LegacyFortRenderer extends EntityRenderer<LegacyFortEntity> {

  /**
   * The context is only passed up; this renderer keeps no model or state of its own.
   */
  public LegacyFortRenderer(EntityRendererProvider.Context context) {
    super(context);
  }

  /**
   * Answers false for every fort, frustum and position, so no legacy fort ever reaches the draw
   * step.
   */
  @Override
  public boolean m_5523_(LegacyFortEntity fort, Frustum frustum, double x, double y, double z) {
    return false;
  }

  /**
   * Never used for drawing, since nothing is drawn; it still has to return a texture.
   */
  @Override
  public ResourceLocation m_5478_(LegacyFortEntity fort) {
    return TextureAtlas.f_118259_;
  }
}
