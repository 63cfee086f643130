/*
 * A layer on humanoid mobs that draws gear chosen by WarriorLook from the mob's main hand,
 * offhand, head and chest items. The low three bits of that look pick headgear, which is attached
 * to the parent model's head part. Bit 3 adds a pole on the body and, when the chest item yields
 * banner patterns, a flag drawn through the vanilla banner renderer. Baby mobs get scaling and
 * offsets that match their smaller model.
 */
package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.datafixers.util.Pair;
import com.mojang.math.Axis;
import com.zenrovel.SZClientConfig;
import com.zenrovel.warrior.WarriorLook;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerPattern;

/**
 * Renders the warrior look's gear over the mob's humanoid model (sized to
 * match on baby variants): headgear, and a standard carrying the chest
 * item's banner patterns, streaming back while the mob charges.
 */
public class WarriorLookLayer<T extends Mob, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
	private static final float FLAG_DEPTH = 1.0f;

	private final WarriorLookModel model;
	private final ModelPart flag;

	public WarriorLookLayer(RenderLayerParent<T, M> parent, EntityModelSet models) {
		super(parent);
		this.model = new WarriorLookModel(models.m_171103_(WarriorLookModel.LAYER));
		// The flag is borrowed from the vanilla banner model.
		this.flag = models.m_171103_(ModelLayers.f_171264_).m_171324_("flag");
	}

	@Override
	public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
			float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
		// Invisible mobs, and any mob when the WARRIOR_LOOKS client option is off, get no gear
		// drawn.
		if (entity.m_20145_() || !SZClientConfig.WARRIOR_LOOKS.get())
			return;
		// Bits 0-2 select the headgear, bit 3 the standard.
		int look = WarriorLook.of(entity.m_21205_(), entity.m_21206_(),
				entity.m_6844_(EquipmentSlot.HEAD), entity.m_6844_(EquipmentSlot.CHEST));
		if (look == 0)
			return;
		M parent = this.m_117386_();
		boolean baby = entity.m_6162_();
		// One buffer on the look texture serves both the headgear and the pole.
		VertexConsumer buffer = buffers.m_6299_(RenderType.m_110458_(WarriorLookModel.TEXTURE));
		if ((look & 0b111) != 0) {
			pose.m_85836_();
			if (baby) {
				// Match the baby model's head scaling.
				pose.m_85841_(0.75f, 0.75f, 0.75f);
				pose.m_252880_(0.0f, 1.0f, 0.0f);
			}
			// Applies the head part's position and rotation, so the headgear follows the head as
			// it turns.
			parent.f_102808_.m_104299_(pose);
			// Zombie villagers get an extra 0.125 offset along model Y, which is two model pixels.
			if (entity instanceof ZombieVillager)
				pose.m_252880_(0.0f, -0.125f, 0.0f);
			// Posing must come before renderHead, which draws the animated parts.
			this.model.pose(limbSwing, limbSwingAmount, ageInTicks);
			this.model.renderHead(look, pose, buffer, light);
			pose.m_85849_();
		}
		if ((look & 0b1000) != 0) {
			pose.m_85836_();
			if (baby) {
				// Match the baby model's body scaling.
				pose.m_85841_(0.5f, 0.5f, 0.5f);
				pose.m_252880_(0.0f, 1.5f, 0.0f);
			}
			// The body part's transform makes the pole follow the body's sway.
			parent.f_102810_.m_104299_(pose);
			this.model.pole.m_104301_(pose, buffer, light, OverlayTexture.f_118083_);
			List<Pair<Holder<BannerPattern>, DyeColor>> patterns = BannerPatterns.of(entity.m_6844_(EquipmentSlot.CHEST));
			if (!patterns.isEmpty())
				this.renderFlag(pose, buffers, light, patterns, limbSwingAmount, ageInTicks, RageClient.pose(entity) == 7);
			pose.m_85849_();
		}
	}

	private void renderFlag(PoseStack pose, MultiBufferSource buffers, int light, List<Pair<Holder<BannerPattern>, DyeColor>> patterns,
			float amount, float ageInTicks, boolean flying) {
		// Moves the flag down the pole and slightly back, then turns it 180 degrees and halves its
		// size.
		pose.m_252880_(0.0f, -0.9375f, 0.325f);
		pose.m_252781_(Axis.f_252436_.m_252977_(180.0f));
		pose.m_85841_(0.5f, 0.5f, 0.5f);
		// Resets the part's own offset, so the transforms above alone decide where it sits.
		this.flag.m_104227_(0.0f, 0.0f, 0.0f);
		// A slow sway at rest that lifts with walking; streamed out while flying.
		this.flag.f_104203_ = -(0.04f + 0.03f * Mth.m_14031_(ageInTicks * 0.07f) + 0.3f * Mth.m_14036_(amount, 0.0f, 1.0f));
		if (flying)
			this.flag.f_104203_ = -(1.15f + 0.12f * Mth.m_14031_(ageInTicks * 1.1f));
		// Draws the flag with the banner base texture and the chest item's pattern layers.
		BannerRenderer.m_112065_(pose, buffers, light, OverlayTexture.f_118083_, this.flag, ModelBakery.f_119224_,
				true, patterns);
	}
}
