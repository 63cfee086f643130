package com.zenrovel.entity.goal;

import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.nest.village.Cowboys;

import java.util.EnumSet;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * The cowboy's whip style. It closes in on the target, winds up, and cracks
 * the whip at close range. If it can't get in reach for long enough and holds
 * a crossbow, it gives up the whip turn.
 */
public class CowboyWhipGoal extends Goal {

	/** Distance at which the windup starts. */
	public static final double REACH = 4.5;
	/** Radius of the crack itself. */
	public static final double CRACK_REACH = 5.0;
	/** Ticks of windup before the crack lands. */
	public static final int WINDUP = 20;
	public static final int REPATH = 10;
	/** Ticks spent closing in before falling back to the crossbow, if he holds one. */
	public static final int GIVE_UP = 200;
	/** Approach speed while mounted. */
	public static final double RIDE_IN = 1.6;
	/** Approach speed on foot. */
	public static final double WALK_IN = 1.0;

	private final CowboyZombie cowboy;
	/** -1 when not winding up. */
	private int windup = -1;
	private int repath;
	/** Ticks spent closing in on the target. */
	private int riding;

	public CowboyWhipGoal(CowboyZombie cowboy) {
		this.cowboy = cowboy;
		// Claims both MOVE and LOOK, so it shuts out the ride and shoot goals while it runs.
		m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean m_8036_() {
		return CowboyZombie.fair(cowboy.m_5448_()) && cowboy.whipTurn()
				&& !cowboy.hasCaptives();
	}

	/** Once the windup has started it finishes the crack while the target lives —
	 *  the windup is the commitment. */
	@Override
	public boolean m_8045_() {
		// Before the windup it follows the start conditions; after it, only the target being alive
		// counts.
		return windup >= 0 ? cowboy.m_5448_() != null && cowboy.m_5448_().m_6084_() : m_8036_();
	}

	@Override
	public boolean m_183429_() {
		return true;
	}

	@Override
	public void m_8056_() {
		windup = -1;
		repath = 0;
		riding = 0;
	}

	@Override
	public void m_8041_() {
		windup = -1;
		cowboy.rest(2);
	}

	@Override
	public void m_8037_() {
		LivingEntity target = cowboy.m_5448_();
		if (target == null)
			return;
		cowboy.m_21563_().m_24960_(target, 30f, 30f);

		if (windup < 0) {
			// A whip turn lost mid-approach leaves the goal idle until its continue check ends it.
			if (!m_8036_())
				return;
			if (Cowboys.reach(cowboy, target) <= REACH && cowboy.m_21574_().m_148306_(target)) {
				windup = WINDUP;
				cowboy.m_21573_().m_26573_();
				cowboy.setCowboyPose((byte) 2);
			} else {
				// The counter is never reset on a reach attempt, so 200 ticks of closing in in
				// total trigger the fallback without a crossbow never does.
				if (++riding >= GIVE_UP && cowboy.holdsCrossbow()) {
					// Couldn't get in reach in time: fall back to the crossbow.
					cowboy.whipMissed();
					return;
				}
				if (--repath <= 0) {
					repath = REPATH;
					cowboy.m_21573_().m_5624_(target, cowboy.m_20159_() ? RIDE_IN : WALK_IN);
				}
			}
			return;
		}

		// Windup: a rising rattle every five ticks telegraphs the crack.
		if (windup % 5 == 0)
			cowboy.m_9236_().m_6263_(null, cowboy.m_20185_(), cowboy.m_20188_(), cowboy.m_20189_(),
					SoundEvents.f_12317_, SoundSource.HOSTILE, 0.7f, 1.4f + (WINDUP - windup) * 0.03f);
		// The crack uses CRACK_REACH 5.0, wider than the 4.5 windup start, so a target stepping
		// back a little is still hit.
		if (--windup <= 0) {
			windup = -1;
			Cowboys.crack(cowboy, target, CRACK_REACH);
			cowboy.whipUsed();
			cowboy.setCowboyPose((byte) 3);
			cowboy.m_6674_(InteractionHand.MAIN_HAND);
		}
	}
}
