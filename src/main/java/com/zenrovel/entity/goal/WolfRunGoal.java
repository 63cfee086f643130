package com.zenrovel.entity.goal;

import com.zenrovel.entity.RotWolf;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidWolves;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a wolf without a target running with its raid, ahead of the raid leader toward the
 * raid target, or after the player it hunts during a blood moon.
 */
public class WolfRunGoal extends Goal
{
	/** How far ahead of the raid leader, toward the raid target, the wolf runs. */
	public static final double AHEAD = 12.0;
	/**
	 * Appears nowhere in this class.
	 */
	public static final double MIN = 8.0;
	/** A wolf nearer than this to its spot does not start running. */
	public static final double NEAR = 3.0;
	/** A blood moon wolf farther than this from its player does not follow it. */
	public static final double WAVE_LEASH = 96.0;
	public static final int EVERY = 20; // ticks between spot checks (one second)

	private final RotWolf wolf;
	@Nullable
	private Vec3 spot;
	private long next;

	public WolfRunGoal(RotWolf wolf)
	{
		this.wolf = wolf;
		m_7021_(EnumSet.of(Flag.MOVE));
	}

	@Override
	public boolean m_8036_()
	{
		long now = wolf.m_9236_().m_46467_();
		if (now < next || wolf.m_5448_() != null || wolf.resting()) return false;
		next = now + EVERY;

		spot = spot();
		// Compared squared: with NEAR 3, a spot within 3 blocks (9 squared) does not start the
		// run.
		return spot != null && wolf.m_20182_().m_82557_(spot) > NEAR * NEAR;
	}

	@Override
	public boolean m_8045_()
	{
		// The goal also ends when the current path finishes.
		return spot != null && wolf.m_5448_() == null && !wolf.m_21573_().m_26571_();
	}

	@Override
	public void m_8056_()
	{
		if (spot != null) wolf.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1.0);
	}

	@Override
	public void m_8037_()
	{
		// Checks run only on ticks whose count is a multiple of EVERY, so some doctors' wolves
		// re-check on a different phase from the canUse timer.
		if (wolf.f_19797_ % EVERY != 0) return;
		Vec3 current = spot();
		if (current == null)
		{
			spot = null; // stop when canContinueToUse asks
			return;
		}
		// 4.0 is a squared distance: the path is redone only when the spot moved more than 2
		// blocks.
		if (spot == null || current.m_82557_(spot) > 4.0)
		{
			// Re-aim only when the spot has moved.
			spot = current;
			wolf.m_21573_().m_26519_(current.f_82479_, current.f_82480_, current.f_82481_, 1.0);
		}
	}

	@Override
	public void m_8041_()
	{
		spot = null;
	}

	/** The spot to be heading toward; none when the wolf has nowhere in particular to be. */
	@Nullable
	private Vec3 spot()
	{
		if (!(wolf.m_9236_() instanceof ServerLevel level)) return null;

		// A raid wolf runs ahead of the raid leader toward the raid target.
		Raid r = RaidWolves.raidOf(level, wolf);
		if (r != null)
		{
			Mob leader = RaidWolves.leader(level, r);
			// A raid with no leader gives no spot, so the wolf stops rather than running loose.
			return leader == null ? null : ahead(leader.m_20182_(), Vec3.m_82539_(r.target));
		}

		// A blood moon wolf with a hunted player follows that player while in range.
		if (wolf.getPersistentData().m_128471_("zenrovel_bloodmoon")
				&& wolf.getPersistentData().m_128403_("zenrovel_bloodmoon_player"))
		{
			Player p = level.m_46003_(wolf.getPersistentData().m_128342_("zenrovel_bloodmoon_player"));
			return p != null && p.m_6084_() && !p.m_5833_()
					&& p.m_20280_(wolf) <= WAVE_LEASH * WAVE_LEASH ? p.m_20182_() : null;
		}
		return null;
	}

	/**
	 * A point {@link #AHEAD} blocks from the leader toward the base, at the leader's height; the
	 * base itself, at the leader's height, when it is no farther than that.
	 */
	public static Vec3 ahead(Vec3 leader, Vec3 base)
	{
		double dx = base.f_82479_ - leader.f_82479_;
		double dz = base.f_82481_ - leader.f_82481_;
		double d = Math.sqrt(dx * dx + dz * dz);
		// Within AHEAD the base itself is returned; with the leader 5 blocks off the base the wolf
		// heads straight for it.
		if (d <= AHEAD) return new Vec3(base.f_82479_, leader.f_82480_, base.f_82481_);
		// Example: base 30 east, 40 north of the leader (d = 50) gives a point 7.2 east, 9.6 north
		// of the leader.
		return new Vec3(leader.f_82479_ + dx / d * AHEAD, leader.f_82480_, leader.f_82481_ + dz / d * AHEAD);
	}
}
