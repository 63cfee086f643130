package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.CrowMoveControl;
import com.zenrovel.event.TowerWatch;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowRules;
import com.zenrovel.nest.crow.CrowScare;
import com.zenrovel.nest.crow.CrowSlots;
import com.zenrovel.nest.crow.DiveTurns;
import com.zenrovel.registry.ModSounds;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The dive. A {@link CrowJob#WILD} crow picks the nearest player it may prey
 * on; other crows use the target they were given. The crow circles above,
 * lines up to one side of the head, and drops. A peck on a raised shield
 * stuns the crow or knocks it down.
 */
public class CrowDiveGoal extends Goal {

	/** How long a line-up holds before it dives anyway. */
	public static final int LINE_UP_TICKS = 25;
	/**
	 * Ticks a dive may last before pulling up, then ticks spent climbing out, and the stun on a
	 * shield peck.
	 */
	public static final int DIVE_TICKS = 28;
	public static final int PULL_UP_TICKS = 15;
	public static final int STUN_TICKS = 20;
	/** Ticks between target searches of a WILD crow. */
	public static final int PICK_EVERY = 20;
	/** Search radius of a WILD crow. */
	public static final double WILD_RANGE = 32;

	/** Horizontal offset of the line-up point from the target. */
	public static final double APPROACH = 6;
	/** Height of the line-up point above the target's eyes. */
	public static final double APPROACH_UP = 7;
	/** Bounding box inflation for a peck to count as a hit. */
	public static final double HIT = 0.3;

	/** Base radius and height of the ring a crow without a free dive slot waits on. */
	public static final double WAIT_OUT = 14;
	/**
	 * Both gain up to 4 more from the UUID hash, so waiting crows spread over 14 to 18 out and 10
	 * to 14 up.
	 */
	public static final double WAIT_UP = 10;

	private enum Phase {
		CIRCLE, LINE_UP, DIVE, PULL_UP,
	}

	private final CrowEntity crow;

	private Phase phase = Phase.CIRCLE;
	private int phaseTicks;
	/** Game time the current dive turn was claimed. */
	private long claimedAt;
	/**
	 * True while this crow holds a claimed dive from TowerWatch; letGo releases it exactly once.
	 */
	private boolean holding;
	/** Bearing around the target while circling. */
	private double angle;

	@Nullable
	private ServerPlayer target;
	private Vec3 to = Vec3.f_82478_;

	/** Next allowed wild pick. */
	private long pickAt = Long.MIN_VALUE;

	/** Whether this crow currently holds one of its target's dive slots. */
	private boolean seated;
	/** The player whose dive slot this crow last asked for. */
	@Nullable
	private java.util.UUID seatAt;
	/** Next allowed dive-slot request. */
	private long askAt = Long.MIN_VALUE;
	/** Bearing around the target while waiting at a distance. */
	private double waitAngle = Double.NaN;

	public CrowDiveGoal(CrowEntity crow) {
		this.crow = crow;
		m_7021_(EnumSet.of(Goal.Flag.MOVE));
	}

	@Override
	public boolean m_8036_() {
		if (!crow.job().dives() || !(crow.m_9236_() instanceof ServerLevel level) || !SZConfig.crowsEnabled())
			return false;
		target = pick(level);
		return target != null;
	}

	@Override
	public boolean m_8045_() {
		if (!crow.job().dives() || target == null || !SZConfig.crowsEnabled())
			return false;
		// Re-check the target every ten ticks, staggered per crow.
		if ((crow.f_19797_ + crow.m_19879_()) % 10 == 0 && crow.m_9236_() instanceof ServerLevel level)
			target = pick(level);
		return target != null;
	}

	@Nullable
	private ServerPlayer pick(ServerLevel level) {
		if (crow.job() == CrowJob.WILD) {
			long now = level.m_46467_();
			// Between searches the current target is kept while it stays valid prey; with no
			// target the wait is kept too.
			if (now < pickAt && (target == null || valid(level, target) && prey(level, target)))
				return target;
			pickAt = now + PICK_EVERY;
			ServerPlayer best = null;
			// Holds squared distance, matching m_20280_; players beyond 32 blocks are never
			// chosen.
			double bestD = WILD_RANGE * WILD_RANGE;
			for (ServerPlayer p : level.m_6907_()) {
				double d = p.m_20280_(crow);
				if (d > bestD || !valid(level, p) || !prey(level, p))
					continue;
				// Skip players standing in a scare zone.
				if (CrowScare.scaredAt(level, p.m_20182_()) != null)
					continue;
				best = p;
				bestD = d;
			}
			// A wild crow stores its pick, or clears it when nothing qualifies.
			crow.setTarget(best != null ? best.m_20148_() : null);
			return best;
		}
		UUID t = crow.target();
		// Non-wild crows only check the player is valid, not prey; whether they may dive is
		// decided later by mayDive.
		return t != null && level.m_46003_(t) instanceof ServerPlayer p && valid(level, p) ? p : null;
	}

	private static boolean valid(ServerLevel level, Player p) {
		return p.m_6084_() && p.m_9236_() == level && !p.m_5833_() && !p.m_7500_();
	}

	/** A wild crow's prey: a hunted player always qualifies; a player in the open
	 * only when crow hunting is enabled. */
	private static boolean prey(ServerLevel level, ServerPlayer player) {
		return TowerWatch.hunted(player) || (SZConfig.crowsHunt() && TowerWatch.inTheOpen(level, player));
	}

	/** Whether this crow may dive on the player right now: it must be allowed to
	 * strike by hunting or by its job, diving must be enabled, the sky above the
	 * player open and no scarecrow near. */
	private boolean mayDive(ServerLevel level, ServerPlayer player) {
		boolean stalked = SZConfig.crowsHunt() && TowerWatch.counts(level, player);
		// Otherwise the crow's job decides: a sortie dives when sent or when the player
		// is out of reach, a raid when out of reach, any other job on a hunted player.
		boolean reach = stalked || switch (crow.job()) {
			case SORTIE -> crow.sent() || TowerWatch.outOfReach(player);
			case RAID -> TowerWatch.outOfReach(player);
			default -> TowerWatch.hunted(player);
		};
		return reach && SZConfig.crowsDive() && TowerWatch.openSky(level, player)
				&& !CrowRules.scarecrowNear(level, player.m_20183_());
	}

	@Override
	public boolean m_183429_() {
		return true;
	}

	@Override
	public void m_8056_() {
		phase = Phase.CIRCLE;
		phaseTicks = 0;
		seated = false;
		askAt = Long.MIN_VALUE;
		waitAngle = Double.NaN;
		// Masks the hash to 16 bits and scales to a start angle in 0..2π, so crows begin spread
		// around the ring.
		angle = (crow.m_20148_().hashCode() & 0xFFFF) / 65536.0 * (Math.PI * 2);
	}

	@Override
	public void m_8041_() {
		letGo();
		unseat();
		phase = Phase.CIRCLE;
		target = null;
		crow.flight().hover();
	}

	private void letGo() {
		if (holding) {
			holding = false;
			TowerWatch.releaseDive(crow);
		}
	}

	/** This crow held one of its target's dive slots. Give it back. */
	private void unseat() {
		// Also releases when only seatAt is set, since a failed take may still have left an entry.
		if (seatAt != null || seated)
			CrowSlots.release(crow.m_20148_());
		seated = false;
		seatAt = null;
	}

	/** Takes or keeps this crow's dive slot on the player. The slot registry is
	 * asked at most once every 20 ticks; in between only the held slot is checked. */
	private boolean seat(ServerPlayer player, int cap, long now) {
		// A seat follows the person it was taken from; switching targets vacates it.
		if (seatAt != null && !seatAt.equals(player.m_20148_()))
			unseat();
		if (now >= askAt) {
			// Asks the registry at most once every 20 ticks.
			askAt = now + 20L;
			seated = CrowSlots.take(player, crow, cap, now);
		} else {
			seated = CrowSlots.holds(player.m_20148_(), crow.m_20148_());
		}
		seatAt = player.m_20148_();
		return seated;
	}

	@Override
	public void m_8037_() {
		ServerPlayer t = target;
		if (t == null || !(crow.m_9236_() instanceof ServerLevel level))
			return;
		long now = level.m_46467_();

		if (crow.stunned()) {
			letGo();
			phase = Phase.CIRCLE;
			crow.flight().hover();
			crow.setCrowPose((byte) 0);
			return;
		}

		// Abort a line-up or dive if this crow no longer holds the dive turn on the
		// player, or has held it too long.
		if ((phase == Phase.LINE_UP || phase == Phase.DIVE)
				&& (!crow.m_20148_().equals(DiveTurns.holder(t.m_20148_(), now))
						|| now - claimedAt >= 55L))
			pullUp(t);

		int cap = SZConfig.crowsAttackers();
		// A cap of 0 or less turns off the slot limit.
		if (cap > 0 && !seat(t, cap, now)) {
			// No free dive slot: abandon any line-up or dive.
			if (phase == Phase.LINE_UP || phase == Phase.DIVE)
				pullUp(t);
			// While circling, wait further out instead of stacking on the player.
			if (phase == Phase.CIRCLE) {
				await(level, t);
				// Returns here only while circling; a crow already pulling up finishes its climb.
				return;
			}
		}

		switch (phase) {
			case CIRCLE -> circle(level, t, now);
			case LINE_UP -> lineUp(level, t, now);
			case DIVE -> dive(level, t, now);
			case PULL_UP -> {
				crow.flight().fly(to, 0.4);
				crow.setCrowPose((byte) 0);
				if (++phaseTicks >= PULL_UP_TICKS)
					phase = Phase.CIRCLE;
			}
		}
	}

	private void circle(ServerLevel level, ServerPlayer t, long now) {
		// Ring radius and height are derived from the UUID hash, so each crow
		// keeps its own stable ring.
		int hash = crow.m_20148_().hashCode();
		// Radius is 5 to 7 and height 6 to 9 above the eyes; the floorMod keeps these non-negative
		// for negative hashes.
		double r = 5 + Math.floorMod(hash, 3);
		double up = 6 + Math.floorMod(hash >> 4, 4);
		// The angle grows by 0.3/r per tick, so speed along the ring stays about 0.3 whatever the
		// radius.
		angle += 0.3 / r;
		double ahead = angle + 0.6;
		Vec3 ring = new Vec3(t.m_20185_() + Math.cos(ahead) * r,
				Math.min(t.m_20188_() + up, level.m_151558_() - 4),
				t.m_20189_() + Math.sin(ahead) * r);
		crow.flight().fly(ring, 0.3);
		crow.soar();

		// Checks whether a dive is allowed only every fifth tick, and only within 14 blocks (196
		// is 14 squared).
		if ((crow.f_19797_ + crow.m_19879_()) % 5 != 0 || crow.m_20280_(t) > 196.0)
			return;
		if (!mayDive(level, t))
			return;
		if (!TowerWatch.claimDive(t, crow, now))
			return;

		holding = true;
		claimedAt = now;
		phase = Phase.LINE_UP;
		phaseTicks = 0;
		to = approach(level, t);
		crow.m_5496_(ModSounds.CROW_AMBIENT.get(), 1.0f, 0.5f);
	}

	/** Where to wait: a wide, high ring around the player, drifted along slowly,
	 * starting from the crow's current bearing. */
	private void await(ServerLevel level, ServerPlayer t) {
		int hash = crow.m_20148_().hashCode();
		double r = WAIT_OUT + Math.floorMod(hash, 5);
		double up = WAIT_UP + Math.floorMod(hash >> 4, 5);
		if (Double.isNaN(waitAngle))
			waitAngle = Math.atan2(crow.m_20189_() - t.m_20189_(), crow.m_20185_() - t.m_20185_());
		waitAngle += 0.3 / r;
		double ahead = waitAngle + 0.3;
		Vec3 ring = new Vec3(t.m_20185_() + Math.cos(ahead) * r,
				Math.min(t.m_20188_() + up, level.m_151558_() - 4),
				t.m_20189_() + Math.sin(ahead) * r);
		crow.flight().fly(ring, 0.3);
		crow.soar();
	}

	/**
	 * The line-up point: APPROACH blocks to one side of the player and APPROACH_UP
	 * above the eyes. The side is the configured test direction if set, else the
	 * reverse of the tower's edge vector, else the crow's own side of the player.
	 */
	private Vec3 approach(ServerLevel level, ServerPlayer t) {
		Direction test = SZConfig.testCrowApproach;
		Vec3 flat;
		if (test != null) {
			flat = new Vec3(test.m_122429_(), 0, test.m_122431_());
		} else {
			Vec3 dir = TowerWatch.edgeVector(level, t);
			if (dir != null) {
				// Reverses the edge vector, so the crow comes in from the side opposite that edge.
				flat = dir.m_82490_(-1);
			} else {
				flat = new Vec3(crow.m_20185_() - t.m_20185_(), 0, crow.m_20189_() - t.m_20189_());
				// A crow directly above the player has no horizontal bearing and falls back to +Z.
				flat = flat.m_82556_() > 1e-4 ? flat.m_82541_() : new Vec3(0, 0, 1);
			}
		}
		return new Vec3(t.m_20185_() + flat.f_82479_ * APPROACH,
				Math.min(t.m_20188_() + APPROACH_UP, level.m_151558_() - 4),
				t.m_20189_() + flat.f_82481_ * APPROACH);
	}

	private void lineUp(ServerLevel level, ServerPlayer t, long now) {
		phaseTicks++;
		// Re-check every five ticks whether the dive is still allowed.
		if (phaseTicks % 5 == 0 && !mayDive(level, t)) {
			pullUp(t);
			return;
		}
		crow.flight().fly(to, 0.4);
		crow.setCrowPose((byte) 0);

		// Dives after arriving within 1.5 blocks or after LINE_UP_TICKS, whichever comes first.
		if (crow.m_20182_().m_82554_(to) < 1.5 || phaseTicks >= LINE_UP_TICKS) {
			phase = Phase.DIVE;
			phaseTicks = 0;
			DiveTurns.started(crow.m_20148_(), now);
			CrowDirector.counted(level, crow, false);
			crow.m_5496_(ModSounds.CROW_DIVE.get(), 1.0f, 1.4f);
		}
	}

	private void dive(ServerLevel level, ServerPlayer t, long now) {
		phaseTicks++;
		// Aim at the torso, not the feet.
		Vec3 aim = t.m_20182_().m_82520_(0, t.m_20206_() * 0.55, 0);
		crow.setCrowPose((byte) 2);

		// The crow's box is grown by HIT, so a near miss within 0.3 blocks still counts as a peck.
		if (crow.m_20191_().m_82400_(HIT).m_82381_(t.m_20191_())) {
			peck(level, t);
			return;
		}
		// Pull up when the dive runs out of time or the sky closes; every third tick
		// also when the line to the target is blocked or a scarecrow is near.
		if (phaseTicks >= DIVE_TICKS || !TowerWatch.openSky(level, t)
				|| phaseTicks % 3 == 1
						&& (CrowMoveControl.blocked(level, crow,
								crow.m_20182_().m_82520_(0, crow.m_20206_() * 0.5, 0), aim)
								|| CrowRules.scarecrowNear(level, t.m_20183_()))) {
			pullUp(t);
			return;
		}
		crow.flight().straight(aim, 0.65);
	}

	private void peck(ServerLevel level, ServerPlayer t) {
		float dmg = (float) crow.m_21133_(Attributes.f_22281_);
		boolean struck = TowerWatch.peck(level, crow, t, dmg);
		if (struck) {
			CrowDirector.counted(level, crow, true, t);
			crow.m_5496_(ModSounds.CROW_PECK.get(), 1.0f, 1.5f);
		}
		long[] last = TowerWatch.lastPeck(t);
		// Index 2 of lastPeck marks a shield block when it equals 1; the other entries are not
		// used here.
		if (last[2] == 1L) {
			// The peck hit a shield: knock the crow down if configured, else stun it.
			int shield = SZConfig.crowsShieldStunTicks();
			// A configured knock-down replaces the stun; both paths pull up first or after.
			if (shield > 0) {
				pullUp(t);
				crow.knockDown(shield);
				return;
			}
			crow.stun(STUN_TICKS);
		}
		pullUp(t);
	}

	/** Climb off to the side, then drift back to circling. */
	private void pullUp(ServerPlayer t) {
		// Releases the dive turn first, so another crow can claim the player while this one
		// climbs.
		letGo();
		// Climb out away from the player.
		Vec3 away = new Vec3(crow.m_20185_() - t.m_20185_(), 0, crow.m_20189_() - t.m_20189_());
		// A crow right over the player climbs out along +X instead of normalising a zero vector.
		away = away.m_82556_() > 1e-4 ? away.m_82541_() : new Vec3(1, 0, 0);
		to = new Vec3(crow.m_20185_() + away.f_82479_ * 4, Math.min(t.m_20188_() + 7, crow.m_9236_().m_151558_() - 4),
				crow.m_20189_() + away.f_82481_ * 4);
		phase = Phase.PULL_UP;
		phaseTicks = 0;
		crow.setCrowPose((byte) 0);
	}
}
