package com.zenrovel.entity.goal;

import com.zenrovel.entity.CowboyZombie;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Movement for a cowboy that isn't on its whip turn. On foot it closes in,
 * punches at close range and stands still once it has the target in sight at
 * shooting distance. Mounted, it rides a ring around the target.
 */
public class CowboyRideGoal extends Goal {

	/** Inside NEAR..FAR the ring point is pushed sideways, so the mount circles. */
	public static final double NEAR = 8;

	public static final double FAR = 15;

	/** Radius of the ring ridden around the target. */
	public static final double RING = 11.5;

	/** On foot, stop walking in once the target is this close and in sight. */
	public static final double SHOOT_FROM = 14;

	/** Fist-swing reach. */
	public static final double FIST = 2.2;

	/** Navigation speed while mounted. */
	public static final double RIDE = 1.4;

	/** Sideways angle offset, in radians, toward the next ring point. */
	public static final double STEP = 0.55;

	/** Ticks between path re-picks. */
	public static final int REPATH = 10;

	/** Ticks between fist swings. */
	public static final int FIST_EVERY = 20;

	/**
	 * The ride goal claims only MOVE, so a look-only goal such as the crossbow aim can run
	 * alongside it.
	 */
	private final CowboyZombie cowboy;
	private int repath;
	private int fist;

	public CowboyRideGoal(CowboyZombie cowboy) {
		this.cowboy = cowboy;
		m_7021_(EnumSet.of(Flag.MOVE));
	}

	@Override
	public boolean m_8036_() {
		return CowboyZombie.fair(cowboy.m_5448_()) && !cowboy.whipTurn() && !cowboy.hasCaptives();
	}

	@Override
	public boolean m_183429_() {
		return true;
	}

	@Override
	public void m_8056_() {
		repath = 0;
	}

	@Override
	public void m_8041_() {
		cowboy.m_21573_().m_26573_();
	}

	@Override
	public void m_8037_() {
		LivingEntity target = cowboy.m_5448_();
		if (target == null)
			return;
		double dist = cowboy.m_20270_(target);
		// Counts down every tick, mounted or not, so a punch is ready at once after dismounting if
		// the countdown has run out.
		fist--;

		// Mounted: ride to a point on the ring around the target.
		if (cowboy.m_20159_()) {
			// Mounted, the path is re-picked only every REPATH ticks; the other ticks change
			// nothing.
			if (--repath > 0)
				return;
			repath = REPATH;

			// Bearing from the target to the cowboy. Between NEAR and FAR it is turned
			// a little to one side (fixed per cowboy), so the mount circles the target.
			double bx = cowboy.m_20185_() - target.m_20185_();
			double bz = cowboy.m_20189_() - target.m_20189_();
			double ang = Math.atan2(bz, bx);
			if (dist >= NEAR && dist <= FAR)
				ang += (cowboy.m_20148_().getLeastSignificantBits() & 1L) == 0 ? STEP : -STEP;
			// With RING 11.5 and a bearing of 0, the goal lies 11.5 blocks east of the target,
			// plus or minus the STEP turn.
			double gx = target.m_20185_() + Math.cos(ang) * RING;
			double gz = target.m_20189_() + Math.sin(ang) * RING;
			cowboy.m_21573_().m_26519_(gx, target.m_20186_(), gz, RIDE);
			return;
		}

		// On foot: punch at close range.
		if (dist <= FIST && fist <= 0 && cowboy.m_21574_().m_148306_(target)) {
			fist = FIST_EVERY;
			cowboy.m_6674_(InteractionHand.MAIN_HAND);
			cowboy.m_7327_(target);
		}

		if (--repath <= 0) {
			repath = REPATH;
			// Closer than 3.2 it keeps walking in, so it reaches FIST range instead of standing
			// just out of punching reach.
			if (dist > SHOOT_FROM || dist <= 3.2 || !cowboy.m_21574_().m_148306_(target)) {
				// Out of shooting range, too close, or out of sight: close the gap.
				cowboy.m_21573_().m_5624_(target, 1.0);
			} else {
				// In range and in sight: stop walking at it.
				cowboy.m_21573_().m_26573_();
			}
		}
	}
}
