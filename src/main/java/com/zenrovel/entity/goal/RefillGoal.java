package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.entity.WaterRules;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.world.LavaScan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Refills the carrier's water at a nearby source, or waits out of the heat near
	 * the last lava when none is found. */
public class RefillGoal extends Goal {

	private static final int SEARCH = 40;
	/** Search used once it has waited empty for a while. */
	private static final int SEARCH_WAITING = 100;
	/** Search used once waiting has run out. */
	private static final int SEARCH_GIVEN_UP = 200;
	/** Ticks after its last work before a top-up is considered. */
	private static final int IDLE = 200;
	/** How close a known spot must be for a top-up. */
	private static final double TOP_UP_RANGE = 8.0;
	/** Walk ticks without getting closer before the spot is given up. */
	private static final int NO_PROGRESS = 400;

	private final WaterCarrierZombie carrier;

	/** Ticks until the next walk order after a started path. */
	private static final int WALK_EVERY = 10;
	/** Ticks until the next walk order after a failed path. */
	private static final int WALK_RETRY = 40;

	private enum Mode { REFILL, WAIT }
	@Nullable private Mode mode;

	@Nullable private LavaScan.WaterSpot spot;
	/** Where it waits, out of the heat near the last lava. */
	@Nullable private BlockPos waitAt;
	private int timer;
	/** Ticks spent dipping at the source. */
	private int dipTicks;

	private int noProgress;
	private int nextWalk;
	/** Closest distance to the stand so far. */
	private double best;

	public RefillGoal(WaterCarrierZombie carrier) {
		this.carrier = carrier;
		m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override public boolean m_183429_() { return true; }

	@Override public boolean m_8036_() {
		ServerLevel level = carrier.m_9236_() instanceof ServerLevel l ? l : null;
		if (level == null) return false;
		if (!carrier.canWork() || carrier.pendingThrow() != null || carrier.waitingForBrute())
			return false;
		int water = carrier.getWater();
		if (water > 0) {
			// Any water in hand resets the wait, so waiting counts from empty only.
			waited = 0;
			// With water left it only tops up when idle and near a spot it already knows.
			var known = carrier.knownWaterSpot();
			// A top-up is skipped when full, busy within the last 200 ticks, or more than 8 blocks
			// from the known spot.
			if (water >= WaterCarrierZombie.maxWater()
					|| level.m_46467_() - carrier.lastWorkAt() < IDLE
					|| known == null || carrier.m_20238_(Vec3.m_82512_(known.stand())) > TOP_UP_RANGE * TOP_UP_RANGE)
				return false;
		}
		// The search widens the longer it has waited empty: 40, then 100 once waiting, then 200
		// after 1200 wait ticks.
		spot = carrier.waterSpot(level, water > 0 ? SEARCH
				: waited >= WAIT_TICKS ? SEARCH_GIVEN_UP
				: waited > 0 ? SEARCH_WAITING : SEARCH);
		if (spot != null) { mode = Mode.REFILL; return true; }
		if (water <= 0 && waited < WAIT_TICKS && carrier.lastLava() != null && level.m_46467_() >= nextWaitLook) {
			// A waiting spot is looked for at most once per 20 ticks.
			nextWaitLook = level.m_46467_() + 20;
			waitAt = waitSpot(level, carrier.lastLava());
			if (waitAt == null) return false;
			mode = Mode.WAIT;
			return true;
		}
		return false;
	}

	/** The nearest standable cell around the lava that is out of the heat. */
	@Nullable private BlockPos waitSpot(ServerLevel level, BlockPos lava) {
		List<BlockPos> cells = new ArrayList<>();
		for (int dx = -WAIT_RANGE; dx <= WAIT_RANGE; dx++)
		for (int dz = -WAIT_RANGE; dz <= WAIT_RANGE; dz++)
		for (int dy = -4; dy <= 3; dy++) {
			var p = lava.m_7918_(dx, dy, dz);
			if (Vec3.m_82539_(p).m_82557_(Vec3.m_82512_(lava)) <= WAIT_RANGE * WAIT_RANGE)
				cells.add(p);
		}
		var at = carrier.m_20182_();
		cells.sort(Comparator.comparingDouble(p -> Vec3.m_82539_(p).m_82557_(at)));
		int looked = 0;
		for (var p : cells) {
			// At most 161 cells, nearest to the carrier first, are tested.
			if (looked++ > 160) break;
			if (LavaScan.standable(level, p) && outOfTheHeat(level, p)) return p;
		}
		return null;
	}

	/** Whether no block around the feet is lava, fire or unloaded. */
	public static boolean outOfTheHeat(ServerLevel level, BlockPos feet) {
		for (var p : BlockPos.m_121940_(feet.m_7918_(-1, -1, -1), feet.m_7918_(1, 1, 1))) {
			var state = NestAccess.state(level, p);
			// An unloaded neighbour counts as hot, so the carrier never waits beside unknown
			// blocks.
			if (state == null) return false;
			if (WaterRules.isLava(state) || WaterRules.isFireInTheWay(state)) return false;
		}
		return true;
	}

	@Override public void m_8056_() {
		timer = 0; dipTicks = 0; noProgress = 0; nextWalk = 1; best = Double.MAX_VALUE;
		// The rise is measured from this starting amount.
		fromWater = carrier.getWater();
		label(mode == Mode.REFILL ? ZombieMind.Activity.REFILL : ZombieMind.Activity.WAIT_WATER);
	}

	private void label(ZombieMind.Activity a) {
		ZombieMind m = ZombieMind.get(carrier);
		if (m != null) m.task = a;
	}

	@Override public boolean m_8045_() {
		if (mode == null) return false;
		if (!carrier.canWork() || carrier.pendingThrow() != null || carrier.waitingForBrute())
			return false;
		// Waiting ends once any water is held or 1200 wait ticks pass.
		if (mode == Mode.WAIT) return carrier.getWater() == 0 && waited < WAIT_TICKS && waitAt != null;
		return spot != null && carrier.getWater() < WaterCarrierZombie.maxWater();
	}

	@Override public void m_8037_() {
		if (!(carrier.m_9236_() instanceof ServerLevel level)) return;
		timer++;
		if (mode == Mode.WAIT) { waitTick(level); return; }
		if (mode != Mode.REFILL || spot == null) return;
		BlockPos stand = spot.stand();
		BlockPos water = spot.water();
		carrier.m_21563_().m_24950_(water.m_123341_() + 0.5, water.m_123342_() + 0.5, water.m_123343_() + 0.5, 30, 30);
		if (!carrier.standsIn(stand)) {
			carrier.setDipping(false);
			double dist = Math.sqrt(carrier.m_20238_(Vec3.m_82539_(stand)));
			if (dist < best - 0.3) { best = dist; noProgress = 0; }
			else if (++noProgress
					> NO_PROGRESS) { carrier.badWaterSpot(spot); spot = null; return; }
			// A started path is renewed after 10 ticks; a failed one is retried after 40.
			if (timer >= nextWalk) nextWalk = timer + (carrier.walkInto(stand, SPEED) ? WALK_EVERY : WALK_RETRY);
			return;
		}
		BlockPos source = spot.water();
		BlockState state = NestAccess.state(level, source);
		// Losing the source ends the refill without marking the spot bad.
		if (state == null || !LavaScan.isWater(state)) { spot = null; return; }
		carrier.m_21573_().m_26573_();
		carrier.setDipping(true);

		// The water rises with the dip time, from what it held at the start, up to
		// full after the configured refill time.
		int full = WaterCarrierZombie.maxWater();
		// At least one tick, so the division below never divides by zero; 2.5 seconds gives 50
		// ticks.
		int ticks = Math.max(1, (int) Math.round(SZConfig.WATER_REFILL_SECONDS.get() * 20));
		dipTicks++;
		if (dipTicks % 10 == 1) {
			level.m_5594_(null, source, SoundEvents.f_11781_, SoundSource.HOSTILE, 0.8f, 1f);
			level.m_8767_(ParticleTypes.f_123769_, source.m_123341_() + 0.5, source.m_123342_() + 1, source.m_123343_() + 0.5, 8, 0.3, 0.1, 0.3, 0.1);
		}
		carrier.setWater(Math.max(carrier.getWater(),
				fromWater + (int) ((long) (full - fromWater) * Math.min(dipTicks, ticks) / ticks))); // Never lowers what it already holds.
	}

	/** How far from the last lava it looks for a waiting spot. */
	private static final int WAIT_RANGE = 6, WAIT_TICKS = 1200;
	private static final double SPEED = 1.0, WAIT_SPEED = 0.8;
	private int waited;
	private long nextWaitLook;

	private void waitTick(ServerLevel level) {
		waited++;
		var lava = carrier.lastLava();
		if (lava != null) carrier.m_21563_().m_24950_(lava.m_123341_() + 0.5, lava.m_123342_() + 0.5, lava.m_123343_() + 0.5, 10, 10);
		// While walking to the wait spot, orders go out once per 20 ticks.
		if (waitAt != null && !carrier.standsIn(waitAt)) { if (timer % 20 == 1) carrier.walkInto(waitAt, WAIT_SPEED); }
		else carrier.m_21573_().m_26573_();
		// Looks for water again every 100 ticks while waiting.
		if (timer % 100 != 0) return;
		var spot = carrier.waterSpot(level, SEARCH_WAITING);
		// Water found while waiting switches to refill in place, resetting progress and the rise
		// start without restarting the goal.
		if (spot != null) { this.spot = spot; mode = Mode.REFILL; timer = 0; nextWalk = 1; best = Double.MAX_VALUE; noProgress = 0; fromWater = carrier.getWater(); label(ZombieMind.Activity.REFILL); }
	}

	/** What the dip started from, kept for the rise. */
	private int fromWater;

	@Override public void m_8041_() {
		carrier.setDipping(false);
		carrier.m_21573_().m_26573_();
		mode = null; spot = null; waitAt = null;
		ZombieMind m = ZombieMind.get(carrier);
		if (m != null && (m.task == ZombieMind.Activity.REFILL || m.task == ZombieMind.Activity.WAIT_WATER)) m.task = null;
	}
}
