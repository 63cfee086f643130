package com.zenrovel.client;

import com.zenrovel.registry.ModEffects;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client half of the stun: roll/yaw camera wobble, zero movement, FOV clamp. */
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class StunClient {
	private StunClient() {
	}

	// Peak camera roll and yaw of the wobble, in degrees.
	private static final float ROLL = 5f;
	private static final float YAW = 2f;
	/** Longest duration seen for the current stun, so the wobble's age counts from its start. */
	private static int stunLength;

	/**
	 * Runs every frame. The wobble fades in over the first 4 ticks and out over the last 10,
	 * scaled by the player's screen-effect setting. With 60 ticks left on a fresh stun, age starts
	 * at 0.
	 */
	@SubscribeEvent
	public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
		LivingEntity viewer = event.getCamera().m_90592_() instanceof LivingEntity living ? living : null;
		MobEffectInstance stun = viewer == null ? null : viewer.m_21124_(ModEffects.STUNNED.get());
		if (stun == null) {
			// Reset when no stun is active, so the next stun counts its age from its own start.
			stunLength = 0;
			return;
		}
		int left = stun.m_19557_();
		// A reapplied or longer stun raises the baseline. Without this, age would go negative and
		// the onset would be skipped.
		if (left > stunLength) stunLength = left;
		float t = (float) event.getPartialTick();
		// Quick onset, smooth recovery — over whatever the stun actually has left.
		float age = (stunLength - left) + t;
		float env = Mth.m_14036_(age / 4f, 0f, 1f) * Mth.m_14036_((left - t) / 10f, 0f, 1f)
				* Minecraft.m_91087_().f_91066_.m_231924_().m_231551_().floatValue();
		event.setRoll(event.getRoll() + Mth.m_14031_(age * 0.9f) * ROLL * env);
		event.setYaw(event.getYaw() + Mth.m_14031_(age * 0.55f) * YAW * env);
	}

	/**
	 * Tripped is handled before stunned, so a stun still zeroes the forward input that trip
	 * capped.
	 */
	@SubscribeEvent
	public static void onInput(MovementInputUpdateEvent event) {
		if (event.getEntity().m_21023_(ModEffects.TRIPPED.get()))
			tripped(event.getEntity(), event.getInput());
		if (event.getEntity().m_21023_(ModEffects.STUNNED.get())) {
			Input input = event.getInput();
			input.f_108567_ = 0f;
			input.f_108566_ = 0f;
			// Clears every key flag as well as the axes, so no movement input survives for the
			// tick.
			input.f_108568_ = input.f_108569_ = input.f_108570_ = input.f_108571_ = input.f_108572_ = false;
		}
	}

	// Tripped: sprinting is dropped client-side.
	private static void tripped(Player player, Input input) {
		// The sprint key is released each input tick, so holding it cannot start a sprint.
		KeyMapping sprint = Minecraft.m_91087_().f_91066_.f_92091_;
		boolean sprintHeld = sprint.m_90857_();
		sprint.m_7249_(false);
		player.m_6858_(false);
		// While sprint is held, keep forward input just under the 0.8 sprinting needs.
		if (sprintHeld)
			input.f_108567_ = Math.min(input.f_108567_, 0.79f);
	}

	// Cancel the FOV change the stunned player's speed would cause.
	@SubscribeEvent
	public static void onFov(ComputeFovModifierEvent event) {
		Player player = event.getPlayer();
		if (!player.m_21023_(ModEffects.STUNNED.get())) return;
		// A zero default speed is refused below, which keeps the division from producing infinity
		// or NaN.
		float defaultSpeed = player.m_150110_().m_35947_();
		// Mean of (target spd / default spd) and 1.0: total speed 1.0 -> no adjustment.
		float rawFovAdjustment = ((float) player.m_21133_(Attributes.f_22279_) / defaultSpeed + 1f) / 2f;
		// The 0.01 floor keeps the modifier from blowing up when the speed attribute is near zero.
		if (defaultSpeed > 0 && rawFovAdjustment > 0.01f)
			event.setNewFovModifier(event.getNewFovModifier() / rawFovAdjustment);
	}
}
