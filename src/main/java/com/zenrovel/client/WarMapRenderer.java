/*
 * Draws a war-map entity as one textured quad sized to the entity's width and height. The sheet
 * and its texture come from WarMapClient, and fetching the texture also rebakes it when needed and
 * stamps the sheet as seen. The quad is turned to the entity's facing, or laid flat for variant 1.
 * Any variant other than 0 crops a sixth off each side of the texture. For whole sheets within
 * CAPTION_RANGE, text paints the title, an empty-sheet notice and one tilted label per mark just
 * in front of the quad.
 */
package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zenrovel.entity.WarMapEntity;
import com.zenrovel.nest.hq.BaseMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Draws a pinned war-map sheet as one quad with its baked texture; up close the
 *  title and mark labels appear painted on the page. */
public class WarMapRenderer extends EntityRenderer<WarMapEntity> {
	public WarMapRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public ResourceLocation m_5478_(WarMapEntity entity) {
		// Calling texture here also bakes the sheet and keeps its seen time fresh.
		return WarMapClient.texture(WarMapClient.sheet(entity.nestId(), entity.mapId()));
	}

	@Override
	public void m_7392_(WarMapEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
		WarMapClient.Sheet sheet = WarMapClient.sheet(e.nestId(), e.mapId());
		ResourceLocation texture = WarMapClient.texture(sheet);
		Direction d = e.facing();
		float w = (float) e.width();
		float h = (float) e.height();
		boolean whole = e.variant() == 0;
		float u0 = whole ? 0 : 1 / 6f;
		// For example, a cropped sheet samples u from about 0.167 to 0.833.
		float u1 = whole ? 1 : 5 / 6f;

		pose.m_85836_();
		if (e.variant() == 1) { // lies flat
			pose.m_252781_(Axis.f_252436_.m_252977_(180f - d.m_122435_()));
			pose.m_252781_(Axis.f_252529_.m_252977_(-90f));
		} else { // upright
			pose.m_252781_(Axis.f_252436_.m_252977_(-d.m_122435_()));
		}
		VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(texture));
		Matrix4f m = pose.m_85850_().m_252922_();
		Matrix3f normal = pose.m_85850_().m_252943_();
		// Corners run counter-clockwise from bottom-left. v is 1 at the bottom because texture
		// rows count downward.
		vertex(vc, m, normal, -w / 2, -h / 2, u0, 1, light);
		vertex(vc, m, normal, w / 2, -h / 2, u1, 1, light);
		vertex(vc, m, normal, w / 2, h / 2, u1, 0, light);
		vertex(vc, m, normal, -w / 2, h / 2, u0, 0, light);

		// Captions only on whole sheets, and only within CAPTION_RANGE.
		if (whole && this.f_114476_.m_114471_(e) <= CAPTION_RANGE * CAPTION_RANGE)
			captions(sheet, w, h, pose, buffers, light);
		pose.m_85849_();
	}

	/**
	 * Compared against the squared render distance, so it is squared first.
	 */
	public static final double CAPTION_RANGE = 24;
	private static final float CAPTION_SCALE = 0.0095f;
	private static final float TITLE_SCALE = 0.012f;
	private static final int CAPTION_INK = 0xFFB3201A;
	private static final int TITLE_INK = 0xFF2B2118;

	private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f normal, float x, float y, float u, float v, int light) {
		vc.m_252986_(m, x, y, 0).m_6122_(255, 255, 255, 255).m_7421_(u, v)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 0, 1).m_5752_();
	}

	private void captions(WarMapClient.Sheet sheet, float w, float h, PoseStack pose, MultiBufferSource buffers, int light) {
		Font font = this.m_114481_();
		// Title along the top band.
		Component title = sheet.title();
		// The title is inset 0.12 from the left edge and 0.08 below the top, and tilted by -2
		// degrees.
		text(font, title, -w / 2 + 0.12f, h / 2 - 0.08f, -2, TITLE_SCALE, TITLE_INK,
				pose, buffers, light);
		if (sheet.empty()) {
			Component empty = Component.m_237115_("zenrovel.warmap.empty");
			// Half the scaled text width, so the notice is centred horizontally.
			float half = font.m_92852_(empty) * TITLE_SCALE / 2;
			text(font, empty, -half, -h / 2 + 0.3f, 0, TITLE_SCALE, TITLE_INK, pose, buffers, light);
		}
		// Each mark gets a label beside it, tilted by a per-mark angle.
		byte[] marks = sheet.marks();
		BaseMap.Kind[] kinds = BaseMap.Kind.values();
		// Steps by whole triples, so a trailing partial triple is ignored.
		for (int i = 0; i + 2 < marks.length; i += 3) {
			int kind = marks[i];
			int x = marks[i + 1];
			int z = marks[i + 2];
			// Kind bytes outside the enum are skipped instead of indexing out of range.
			if (kind < 0 || kind >= kinds.length)
				continue;
			// Each mark cell spans 4 texture pixels, the grid starts 40 pixels from the left, and
			// the label sits 8 pixels to the right. For example, x=10 and z=20 give px=88 and
			// py=78, which map to lx≈-0.133w and ly≈0.0125h.
			float px = 40 + x * 4 + 8f;
			float py = z * 4 - 2f;
			float lx = (px / 240f - 0.5f) * w;
			float ly = (0.5f - py / 160f) * h;
			// With kind 0 at x=10 and z=20, (310+340)%13 is 0, so the angle is -6. Non-negative
			// inputs stay between -6 and 6 degrees.
			float angle = ((x * 31 + z * 17 + kind * 7) % 13) - 6f;
			text(font, Component.m_237115_("zenrovel.warmap.mark." + kinds[kind].key()),
					lx, ly, angle, CAPTION_SCALE, CAPTION_INK, pose, buffers, light);
		}
	}

	private static void text(Font font, Component text, float x, float y, float angle, float scale, int ink,
			PoseStack pose, MultiBufferSource buffers, int light) {
		pose.m_85836_();
		// The 0.01 depth lifts the text off the quad so that it is not hidden by the page.
		pose.m_252880_(x, y, 0.01f);
		pose.m_252781_(Axis.f_252403_.m_252977_(angle));
		// Y is negated because font glyphs are laid out with Y pointing down.
		pose.m_85841_(scale, -scale, scale);
		font.m_272077_(text, 0, 0, ink, false, pose.m_85850_().m_252922_(), buffers,
				Font.DisplayMode.NORMAL, 0, light);
		pose.m_85849_();
	}
}
