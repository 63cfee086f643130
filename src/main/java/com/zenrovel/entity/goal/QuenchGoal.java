package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.ai.path.PathBudget;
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
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Walks to a stand within reach of lava or fire on the carrier's blocked way
	 * and splashes it with water. */
public class QuenchGoal extends Goal {
	/** Splash tick on which the water lands. */
	public static final int SPLASH_HIT = 12;
	/** Splash tick on which the fill sound plays. */
	public static final int SPLASH_FILL = 22;
	/** Splash tick on which the splash is over. */
	public static final int SPLASH_DONE = 30;
	/** Ticks between scans for work. */
	public static final int SCAN_EVERY = 20;
	/**
	 * At most this many targets per look are tried for a stand; high targets and refused ones do
	 * not count.
	 */
	private static final int TRIES = 4;
	/**
	 * Refusals per look before the pass stops, so a field of protected cells cannot keep one look
	 * going.
	 */
	private static final int REFUSALS = 16;
	private static final int STAND_RANGE = 4;
	private static final double SPEED = 0.9;
	/**
	 * Unused here; the three-block rule in wayToQuench works on squared horizontal distance, 9.
	 */
	private static final double THERE = 3.0;

	private final WaterCarrierZombie carrier;
	private enum Phase { WALK, SPLASH }
	private Phase phase = Phase.WALK;
	/**
	 * noProgress counts walk ticks without a gain of 0.3 blocks on best; reset whenever a target
	 * starts or is dropped.
	 */
	private int timer, noProgress;
	private double best;
	/** Looks in a row that found nothing to quench. */
	private int misses;
	@Nullable private LavaScan.Target target;
	@Nullable private BlockPos stand;

	/** The way it was walking when it found the lava. */
	@Nullable private Vec3 destination;
	private long nextLook, nextScan;

	/** Failed path orders in a row. */
	private int noPath;
	/** Reachability checks allowed per look. */
	private static final int PATH_CHECKS = 3;

	/** Stand cells to consider. */
	private static final int STAND_CANDIDATES = 64;

	/** Walk ticks without getting closer before the target is given up. */
	private static final int NO_PROGRESS = 100;
	/** Failed path orders in a row before the target is given up. */
	private static final int NO_PATH = 3;

	/**
	 * Cells actually converted or doused by the current splash; waterBack draws from these and the
	 * fill sound plays only when it holds any.
	 */
	private final List<BlockPos> converted = new ArrayList<>();

	public QuenchGoal(WaterCarrierZombie carrier) {
		this.carrier = carrier;
		// Holds both movement and gaze, so no other MOVE or LOOK goal runs while quenching.
		m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	/**
	 * Ticks every game tick rather than every other, so the splash timer counts true ticks.
	 */
	@Override public boolean m_183429_() { return true; }

	@Override public boolean m_8036_() {
		var level = carrier.m_9236_();
		long now = level.m_46467_();
		// The first scan tick is spread by entity id, so carriers spawned together do not all scan
		// on the same tick.
		if (nextScan == 0) nextScan = now + Math.floorMod(carrier.m_19879_(), SCAN_EVERY);
		if (now < nextScan || !ready()) return false;
		nextScan = now + SCAN_EVERY;
		destination = wayToQuench();
		// look() fills target and stand; a false result leaves destination set but the goal does
		// not start.
		return destination != null && look();
	}

	private boolean ready() {
		return carrier.canQuench() && carrier.m_5448_() == null
			&& carrier.pendingThrow() == null && !carrier.waitingForBrute();
	}

	/** The carrier's destination, when it is more than three blocks off and the
		 * way there is blocked. */
	@Nullable private Vec3 wayToQuench() {
		Vec3 d = carrier.destination();
		if (d == null) return null;
		// Squared horizontal distance; with the carrier at x 0, z 0 and the destination at x 3, z
		// 0 the sum is 9 and nothing is quenched.
		if (Mth.m_144952_(d.f_82479_ - carrier.m_20185_()) + Mth.m_144952_(d.f_82481_ - carrier.m_20189_()) <= 9)
			return null;
		if (!carrier.wayBlocked(d)) return null;
		return d;
	}

	/** Picks a target on the way and a stand to splash it from. */
	private boolean look() {
		if (!(carrier.m_9236_() instanceof ServerLevel level)) return false;
		if (destination == null) return false;
		var targets = LavaScan.targets(level, carrier.m_20182_(), carrier.m_20183_(),
				destination, carrier::skips, SZConfig.waterDousesFire(), carrier.highReach());
		int tries = 0, refusals = 0;
		boolean highOffered = false;
		// Shared by all targets of this look.
		int[] checks = {PATH_CHECKS};
		for (var t : targets) {
			if (tries >= TRIES || refusals >= REFUSALS) break;
			// Only one high target is offered per look.
			if (highOffered && t.kind() == LavaScan.Kind.HIGH) continue;
			var gate = WaterRules.mayQuenchAt(level, carrier, t.pos());
			if (gate != null) {
				carrier.refuse(t.pos());
				refusals++;
				// Grief protection or a disabled rule ends the pass.
				if (gate == WaterRules.Result.REFUSED_GRIEF || gate == WaterRules.Result.DISABLED) break;
				continue;
			}
			if (t.kind() == LavaScan.Kind.HIGH) {
				// High targets are offered for a throw instead of a walk.
				highOffered = true;
				if (carrier.mayThrowNow(level)) {
					carrier.sawWork(null);
					if (carrier.offerHigh(level, t.pos())) {
						// Clearing destination keeps the goal from continuing once a throw has
						// taken the job.
						destination = null;
						return false;
					}
				}
				continue;
			}
			tries++;
			// Only floor and ceiling targets are reported with a position; others report work seen
			// without one.
			carrier.sawWork(t.kind() == LavaScan.Kind.FLOOR || t.kind() == LavaScan.Kind.CEILING ? t.pos() : null);
			var s = standFor(level, t, checks);
			if (s != null) { target = t; stand = s; return true; }
			// A target with no usable stand is skipped for 600 ticks.
			carrier.blacklist(t.pos(), 600);
		}
		return false;
	}

	/** A standable cell in reach of the target with a clear line of sight to it,
		 * and a way there when one can be checked. */
	@Nullable private BlockPos standFor(ServerLevel level, LavaScan.Target t, int[] checks) {
		var tp = t.pos();
		boolean ceiling = t.kind() == LavaScan.Kind.CEILING;
		// Ceiling targets are splashed from two to four blocks below; others from the target's
		// level up to two above.
		int lo = ceiling ? tp.m_123342_() - 4 : tp.m_123342_(), hi = ceiling ? tp.m_123342_() - 2 : tp.m_123342_() + 2;
		double reach = SZConfig.WATER_REACH.get();
		float eye = carrier.m_20192_();
		List<BlockPos> cells = new ArrayList<>();
		for (int dx = -STAND_RANGE; dx <= STAND_RANGE; dx++)
		for (int dz = -STAND_RANGE; dz <= STAND_RANGE; dz++) {
			// Keeps the horizontal search to a disc of radius 4 rather than the full square.
			if (dx * dx + dz * dz > STAND_RANGE * STAND_RANGE) continue;
			for (int y = lo; y <= hi; y++) {
				var s = new BlockPos(tp.m_123341_() + dx, y, tp.m_123343_() + dz);
				if (Vec3.m_82539_(s).m_82520_(0, eye, 0)
						.m_82557_(Vec3.m_82512_(tp)) <= reach * reach)
					cells.add(s);
			}
		}
		// Closest to the target first, in quarter-block steps, then closest to the carrier.
		var at = carrier.m_20182_();
		var aim = Vec3.m_82512_(tp);
		cells.sort(Comparator
				.<BlockPos>comparingDouble(s -> Math.round(Vec3.m_82539_(s)
						.m_82557_(aim) * 4))
				.thenComparingDouble(s -> Vec3.m_82539_(s).m_82557_(at)));
		int looked = 0;
		for (var s : cells) {
			// Only the first 64 sorted cells are examined, bounding work per target.
			if (looked++ >= STAND_CANDIDATES) break;
			BlockState head = NestAccess.state(level, s.m_7494_());
			// The head cell must hold no fluid; an unloaded head cell (null) is skipped.
			if (head == null || !head.m_60819_().m_76178_()) continue;
			if (!LavaScan.standable(level, s)) continue;
			if (!WaterCarrierZombie.sees(level, Vec3.m_82539_(s).m_82520_(0, eye, 0), tp)) continue;
			// Unknown (null) when no check is left or the path budget is spent.
			Boolean way = carrier.standsIn(s) ? Boolean.TRUE
					: checks[0] <= 0 ? null
					: !PathBudget.INVESTIGATE.tryAcquire(level) ? null
					: carrier.reachable(s);
			// Only a proven unreachable cell spends a check; an unknown result is accepted as the
			// stand.
			if (way != null && !way) { checks[0]--; continue; }
			return s;
		}
		return null;
	}

	@Override public void m_8056_() {
		phase = Phase.WALK;
		timer = 0;
		noProgress = 0;
		// best starts at MAX_VALUE so the first walk tick always counts as progress.
		noPath = 0; carrier.setQuenching(target != null); best = Double.MAX_VALUE;
		misses = 0;
		ZombieMind m = ZombieMind.get(carrier);
		if (m != null) m.task = ZombieMind.Activity.QUENCH;
	}

	@Override public boolean m_8045_() {
		if (destination == null || carrier.m_5448_() != null || !carrier.canWork())
			return false;
		// A splash in progress always finishes even if water ran out mid-splash.
		if (phase == Phase.SPLASH && target != null) return true;
		// With no target it keeps going for up to two empty looks before stopping.
		return carrier.getWater() > 0 && (target != null || misses < 2);
	}

	@Override public void m_8037_() {
		if (!(carrier.m_9236_() instanceof ServerLevel level)) return;
		if (target == null || stand == null) {
			// With no target, again() only runs once the look delay set after a miss has passed.
			if (level.m_46467_() >= nextLook) again(level);
			return;
		}
		var tp = target.pos();
		carrier.m_21563_().m_24950_(tp.m_123341_() + 0.5, tp.m_123342_() + 0.5, tp.m_123343_() + 0.5, 30, 30);

		switch (phase) {
			case WALK -> walk(level);
			case SPLASH -> {
				carrier.m_21573_().m_26573_();
				timer++;
				// After the hit, particles run back on ticks 14, 18, 22, 26 and 28 is excluded;
				// with SPLASH_DONE 30 the last is 26.
				if (timer == SPLASH_HIT) hit(level);
				else if (timer > SPLASH_HIT && timer <= SPLASH_DONE - 2 && timer % 4 == 2)
					waterBack(level);
				if (timer == SPLASH_FILL && !converted.isEmpty())
					level.m_6263_(null, carrier.m_20185_(), carrier.m_20186_(), carrier.m_20189_(),
					SoundEvents.f_11781_, SoundSource.HOSTILE, 0.8f, 1f);
				if (timer >= SPLASH_DONE) again(level);
			}
		}
	}

	/** Walks to the stand and starts the splash once it is there, on the ground
		 * and in reach. */
	private void walk(ServerLevel level) {
		double dist = Math.sqrt(carrier.m_20238_(Vec3.m_82539_(stand)));
		if (carrier.standsIn(stand) && carrier.m_20096_()) {
			var eyes = carrier.m_146892_();
			var tp = target.pos();
			double reach = SZConfig.WATER_REACH.get();
			if (eyes.m_82557_(Vec3.m_82512_(tp)) <= reach * reach
					&& WaterCarrierZombie.sees(level, eyes, tp)) {
				phase = Phase.SPLASH; timer = 0; converted.clear();
				carrier.m_21573_().m_26573_();
				carrier.m_6674_(InteractionHand.MAIN_HAND);
				level.m_6263_(null, carrier.m_20185_(), carrier.m_20186_(), carrier.m_20189_(),
						SoundEvents.f_11778_, SoundSource.HOSTILE, 1f, 1f);
				return;
			}
		}
		// Progress must beat the best distance by 0.3 blocks, so jitter around the stand does not
		// reset the count.
		if (dist < best - 0.3) { best = dist; noProgress = 0; }
		else if (++noProgress > NO_PROGRESS) { carrier.blacklist(target.pos(), 600); again(level); return; }
		// Path orders go out on every tenth walk tick only, starting with the first.
		if (timer++ % 10 != 0) return;
		// Standing in the stand counts as success even if no path was issued.
		if (carrier.walkInto(stand, SPEED) || carrier.standsIn(stand)) noPath = 0;
		else if (++noPath >= NO_PATH) { carrier.blacklist(target.pos(), 600); again(level); }
	}

	/** Douses the fire, or converts the lava cells of the splash pattern. */
	private void hit(ServerLevel level) {
		var tp = target.pos();
		if (target.kind() == LavaScan.Kind.FIRE) {
			level.m_8767_(ParticleTypes.f_123769_, tp.m_123341_() + 0.5, tp.m_123342_() + 0.6, tp.m_123343_() + 0.5, 12, 0.8, 0.2, 0.8, 0.1);
			if (WaterRules.douseFires(level, carrier, tp) > 0) { carrier.useWater(1); carrier.wayChanged(); converted.add(tp); }
			else carrier.refuse(tp);
			return;
		}
		boolean ceiling = target.kind() == LavaScan.Kind.CEILING;
		var cells = WaterRules.pattern(tp, ceiling, carrier.m_20182_(), destination,
				SZConfig.WATER_SPLASH_WIDTH.get());
		boolean refused = false;
		for (int i = 0; i < cells.size(); i++) {
			var cell = cells.get(i);
			BlockState state = NestAccess.state(level, cell);
			if (state == null || !WaterRules.isLava(state)) continue;
			// Past the first cell only floor lava is converted.
			if (i > 0 && WaterRules.kindFor(level, cell, state, carrier.m_146904_())
					!= WaterRules.Verdict.FLOOR) continue;
			level.m_8767_(ParticleTypes.f_123769_, cell.m_123341_() + 0.5, cell.m_123342_() + 1, cell.m_123343_() + 0.5, 12, 0.3, 0.1, 0.3, 0.1);
			var r = WaterRules.convert(level, carrier, cell);
			if (r == WaterRules.Result.DONE) {
				converted.add(cell);
				// Source lava also drains from its cell on the carrier side.
				if (state.m_60819_().m_76170_()) carrier.drainFrom(cell);
			} else if (r.refused()) { refused = true; carrier.refuse(cell); }
		}
		// One water unit is spent per splash however many cells converted.
		if (!converted.isEmpty()) { carrier.useWater(1); carrier.wayChanged(); }
		else if (refused) carrier.refuse(tp);
		else carrier.blacklist(tp, 600);
	}

	/** Splash particles from the converted cells back toward the bucket. */
	private void waterBack(ServerLevel level) {
		Vec3 bucket = carrier.m_146892_().m_82520_(0, -0.6, 0);
		for (var cell : converted) {
			var from = Vec3.m_82512_(cell).m_82520_(0, 0.6, 0);
			var way = bucket.m_82546_(from);
			for (int i = 0; i < 2; i++) {
				double jx = (carrier.m_217043_().m_188500_() - 0.5) * 0.4;
				double jz = (carrier.m_217043_().m_188500_() - 0.5) * 0.4;
				// A count of 0 makes the particle fly along the given vector at speed 0.25 instead
				// of spreading.
				level.m_8767_(ParticleTypes.f_123769_, from.f_82479_ + jx, from.f_82480_, from.f_82481_ + jz, 0,
						way.f_82479_, way.f_82480_ + 0.3, way.f_82481_, 0.25);
			}
		}
	}

	/** Resets and looks for the next target on the same way. */
	private void again(ServerLevel level) {
		target = null;
		stand = null;
		phase = Phase.WALK; timer = 0; noProgress = 0; noPath = 0; best = Double.MAX_VALUE;
		carrier.setQuenching(false);
		// Losing readiness clears destination so canContinueToUse stops the goal.
		if (!ready()) { destination = null; return; }
		destination = wayToQuench();
		if (destination == null) return;
		if (look()) { misses = 0; carrier.setQuenching(true); }
		else { misses++; nextLook = level.m_46467_() + SCAN_EVERY; }
	}

	@Override public void m_8041_() {
		target = null;
		stand = null;
		destination = null;
		converted.clear();
		carrier.setQuenching(false);
		carrier.m_21573_().m_26573_();
		ZombieMind mind = ZombieMind.get(carrier);
		// Clears the activity only if no other goal has since replaced it.
		if (mind != null && mind.task == ZombieMind.Activity.QUENCH) mind.task = null;
	}
}
