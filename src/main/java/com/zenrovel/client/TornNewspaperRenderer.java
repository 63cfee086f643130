/*
 * Draws one torn half of a newspaper entity, using the left or right part of the torn model layer
 * with the shared newspaper texture. A scrap on the ground lies flat. An airborne scrap is raised
 * a little and tumbles, with spin direction and wobble phase taken from its entity id.
 */
package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.entity.TornNewspaper;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class TornNewspaperRenderer extends EntityRenderer<TornNewspaper> {
	private final ModelPart left;
	private final ModelPart right;

	public TornNewspaperRenderer(EntityRendererProvider.Context context) {
		super(context);
		ModelPart torn = context.m_174023_(NewspaperModel.TORN_LAYER);
		this.left = torn.m_171324_("left");
		this.right = torn.m_171324_("right");
		// With a shadow radius of zero, scraps cast no shadow.
		this.f_114477_ = 0f;
	}

	@Override
	public void m_7392_(TornNewspaper entity, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
		// Tick count plus partial tick gives a continuous time, so the tumbling stays smooth
		// between ticks.
		float t = entity.f_19797_ + pt;
		// Derived from the entity id, so each scrap keeps a stable tilt and spin across frames.
		// The offset seed % 40 - 20 ranges from -20 to 19.
		int seed = entity.m_19879_() * 31;

		pose.m_85836_();
		pose.m_252880_(0f, 0.02f, 0f);
		pose.m_252781_(Axis.f_252436_.m_252977_(180f - entity.m_146908_() + (seed % 40 - 20)));
		if (entity.m_20096_()) {
			pose.m_252781_(Axis.f_252529_.m_252977_(90f));
		} else {
			pose.m_252880_(0f, 0.2f, 0f);
			// Even seeds spin one way at 9 degrees per tick and odd seeds the other way.
			pose.m_252781_(Axis.f_252436_.m_252977_(t * (seed % 2 == 0 ? 9f : -9f)));
			// Pitch swings between 25 and 85 degrees around 55. Adding the seed offsets the phase
			// so that scraps do not flap in step.
			pose.m_252781_(Axis.f_252529_.m_252977_(55f + 30f * Mth.m_14031_(t * 0.45f + seed)));
			pose.m_252781_(Axis.f_252403_.m_252977_(20f * Mth.m_14031_(t * 0.33f + seed * 0.5f)));
		}
		// Flips X and Y, because entity models are built upside down relative to world space.
		pose.m_85841_(-1f, -1f, 1f);

		ModelPart half = entity.right() ? this.right : this.left;
		half.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(NewspaperRenderer.TEXTURE)), light,
				OverlayTexture.f_118083_);
		pose.m_85849_();
		super.m_7392_(entity, yaw, pt, pose, buffers, light);
	}

	@Override
	public ResourceLocation m_5478_(TornNewspaper entity) {
		return NewspaperRenderer.TEXTURE;
	}
}
