package com.zenrovel.entity.goal;

import com.zenrovel.entity.CowboyZombie;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * The cowboy's ranged path. Load a crossbow, then face the target and fire.
 * See CowboyWhipGoal/CowboyRideGoal for the other styles.
 */
public class CowboyShootGoal extends Goal {

	/** Ticks to load, mounted and on foot. */
	public static final int CHARGE_RIDING = 50;
	public static final int CHARGE_ON_FOOT = 70;
	/** Ticks to hold steady on the target before the shot actually leaves. */
	public static final int AIM = 10;
	/** Engage inside this. */
	public static final double RANGE = 18;
	/** ...and keep shooting inside this, so a target edging just past doesn't drop it. */
	public static final double KEEP = 24;

	/** Ticks one shot occupies: charge, then the aim hold before it fires. */
	public static int reloadTicks(boolean riding) {
		// For example, mounted 50 + 10 = 60 ticks, on foot 70 + 10 = 80.
		return (riding ? CHARGE_RIDING : CHARGE_ON_FOOT) + AIM;
	}

	private final CowboyZombie cowboy;
	private int charged;
	/** Ticks left aiming a loaded shot at the target. -1 means still loading. */
	private int aim = -1;

	public CowboyShootGoal(CowboyZombie cowboy) {
		this.cowboy = cowboy;
		// Claims only LOOK, so movement goals keep running while it loads and aims.
		m_7021_(EnumSet.of(Flag.LOOK));
	}

	@Override
	public boolean m_8036_() {
		LivingEntity target = cowboy.m_5448_();
		// Starts within RANGE but continues up to KEEP; the gap keeps a target near 18 blocks from
		// toggling the goal each tick.
		return CowboyZombie.fair(target) && !cowboy.hasCaptives()
				&& cowboy.holdsCrossbow() && cowboy.m_20270_(target) <= RANGE
				&& (cowboy.loaded() || cowboy.mayReload());
	}

	@Override
	public boolean m_8045_() {
		LivingEntity target = cowboy.m_5448_();
		return CowboyZombie.fair(target) && !cowboy.hasCaptives() && cowboy.holdsCrossbow()
				&& cowboy.m_20270_(target) <= KEEP
				&& (cowboy.loaded() || cowboy.reloading() || cowboy.mayReload());
	}

	@Override
	public boolean m_183429_() {
		return true;
	}

	@Override
	public void m_8056_() {
		charged = 0;
		// Already loaded from an earlier engagement: go straight to aiming rather
		// than re-charging a crossbow that's sitting in hand.
		aim = cowboy.loaded() ? AIM : -1;
		if (aim >= 0)
			cowboy.setCowboyPose((byte) 5);
	}

	@Override
	public void m_8041_() {
		// Releases an item still being used, so the charge does not carry on after the goal ends.
		if (cowboy.m_6117_())
			cowboy.m_5810_();
		aim = -1;
		// Stopping early can leave the cowboy in the loading or aiming pose.
		byte pose = cowboy.cowboyPose();
		if (pose == 4 || pose == 5)
			cowboy.rest(-1);
	}

	@Override
	public void m_8037_() {
		LivingEntity target = cowboy.m_5448_();
		if (target == null)
			return;
		cowboy.m_21563_().m_24960_(target, 30f, 30f);

		if (aim < 0) {
			// A crossbow not yet in use starts a fresh charge; the charged count is reset along
			// with the pose.
			if (!cowboy.m_6117_()) {
				if (!cowboy.mayReload())
					return;
				cowboy.m_6672_(InteractionHand.MAIN_HAND);
				cowboy.setCowboyPose((byte) 4);
				charged = 0;
			}
			charged++;
			// The charge length is read each tick, so mounting or dismounting mid-charge changes
			// the threshold at once.
			if (charged >= (cowboy.m_20159_() ? CHARGE_RIDING : CHARGE_ON_FOOT)) {
				cowboy.m_21253_();
				if (!cowboy.loaded()) {
					charged = 0;
					return; // start the charge again rather than aim an empty crossbow.
				}
				aim = AIM;
				cowboy.setCowboyPose((byte) 5);
			}
			return;
		}

		if (--aim <= 0) {
			if (cowboy.m_21574_().m_148306_(target)) {
				cowboy.m_6504_(target, 1.0f);
				aim = -1;
				// Aim goes back to -1, so the next tick starts loading again if a reload is
				// allowed.
				cowboy.rest(5);
			} else {
				// The shot is held until sight returns; the goal ends only through its continue
				// check.
				aim = AIM; // no line of sight: hold the aim and try again.
			}
		}
	}
}
