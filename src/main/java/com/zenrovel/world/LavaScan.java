package com.zenrovel.world;

import com.zenrovel.entity.WaterRules;
import com.zenrovel.nest.NestAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Scans chunk sections for lava, fire and water. Each section gets one cheap
 * palette probe, and only sections that are known to hold the material get
 * read block by block.
 */
public final class LavaScan {

	private LavaScan() {}

	/** Horizontal half-width of the scan box around the feet. */
	public static final int BOX = 6;
	/** Blocks scanned below the feet. */
	public static final int BELOW = 3;
	/** Blocks scanned above the feet, unless a higher reach is asked for. */
	public static final int ABOVE = 4;

	/** How far up a flowing cell is traced to its source. */
	public static final int HIGH_TRACE_UP = 14;

	public static final int IN_THE_WAY = 1;
	public static final int LOW_THROW = 2;

	/** Sections the last scan read block by block. */
	public static int lastSections;
	/** Whether the last {@link #defensiveLava} scan saw every chunk inside its radius. */
	public static boolean lastComplete;

	/** How many water searches have run. */
	public static long waterSearches;
	/** Shore columns the last {@link #findWater} tried to find a stand for. */
	public static int lastStandTries;

	/** A water cell to draw from and the square to stand on while doing so. */
	public record WaterSpot(BlockPos water, BlockPos stand) {}

	public enum Kind { FLOOR, CEILING, FIRE, HIGH }

	/**
	 * A scan hit. For fire the {@code pos} is the fire itself. For lava it is
	 * the cell to bucket, usually the source; {@code from} is the flowing cell
	 * the source was traced from, or null when the cell itself was the hit.
	 */
	public record Target(BlockPos pos, Kind kind, @Nullable BlockPos from) {}

	public static List<Target> targets(ServerLevel level, Vec3 carrier, BlockPos feet,
			Vec3 destination, Predicate<BlockPos> skip, boolean fire) {
		return targets(level, carrier, feet, destination, skip, fire, 0);
	}

	/**
	 * @param high how far above the feet the scan reaches for {@link Kind#HIGH}
	 *             targets; 0 keeps the default box.
	 */
	public static List<Target> targets(ServerLevel level, Vec3 carrier, BlockPos feet,
			Vec3 destination, Predicate<BlockPos> skip, boolean fire, int high) {
		lastSections = 0;
		int fy = feet.m_123342_();
		int x0 = feet.m_123341_() - BOX, x1 = feet.m_123341_() + BOX;
		int z0 = feet.m_123343_() - BOX, z1 = feet.m_123343_() + BOX;
		int y0 = fy - BELOW;
		// A high reach below ABOVE keeps the default box. A high of 10 scans up to fy+10 for every
		// kind, not only HIGH.
		int y1 = fy + Math.max(ABOVE, high);

		// dedupe by target position: several cells traced to one source give one target
		Map<Long, Target> found = new LinkedHashMap<>();
		BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
		// The shift floors negative coordinates too: x=-1 gives chunk -1, which covers x -16..-1.
		for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
			for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
				LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
				if (chunk == null) continue;
				for (int sy = y0 >> 4; sy <= y1 >> 4; sy++) {
					LevelChunkSection section = section(chunk, sy);
					// one palette probe per section; fire only counts when asked for
					if (section == null || !section.m_63002_(s ->
							WaterRules.isLava(s) || (fire && WaterRules.isFireInTheWay(s)))) continue;
					lastSections++;
					// The bounds are clamped to the overlap of the scan box and this chunk
					// section, so no cell outside the box is read.
					for (int x = Math.max(x0, cx << 4), ex = Math.min(x1, (cx << 4) + 15); x <= ex; x++) {
						for (int z = Math.max(z0, cz << 4), ez = Math.min(z1, (cz << 4) + 15); z <= ez; z++) {
							for (int y = Math.max(y0, sy << 4), ey = Math.min(y1, (sy << 4) + 15); y <= ey; y++) {
								// The mask gives the local index for negative coordinates as well,
								// e.g. -1 & 15 = 15.
								BlockState state = section.m_62982_(x & 15, y & 15, z & 15);
								boolean lava = WaterRules.isLava(state);
								if (!lava && !(fire && WaterRules.isFireInTheWay(state))) continue;
								cell.m_122178_(x, y, z);
								if (!inCorridor(cell, carrier, destination)) continue;
								if (skip.test(cell)) continue;
								BlockPos at = cell.m_7949_();
								Target t = lava
										? lavaTarget(level, at, state, fy, high, x0, x1, z0, z1)
										: new Target(at, Kind.FIRE, null);
								// The cell itself already passed skip above, so skip is tested
								// again only when the target was traced to a different source
								// cell.
								if (t != null && (t.pos().equals(at) || !skip.test(t.pos()))) {
									// putIfAbsent keeps the first target seen for a position. The
									// map keeps scan order, and the sort below is stable, so ties
									// stay in that order.
									found.putIfAbsent(t.pos().m_121878_(), t);
								}
							}
						}
					}
				}
			}
		}

		// nearest first by rounded distance, then by distance to the straight
		// path to the destination, then by exact distance
		List<Target> list = new ArrayList<>(found.values());
		// Rounding to whole blocks makes near distances tie. For example, sqrt(10)≈3.16 and
		// sqrt(12)≈3.46 both round to 3, so the cell nearer the straight path comes first.
		list.sort(Comparator.comparingLong((Target t) -> Math.round(Math.sqrt(
				Vec3.m_82512_(t.pos()).m_82557_(carrier))))
				.thenComparingDouble(t -> WaterRules.lineDistanceSq(t.pos(), carrier, destination))
				.thenComparingDouble(t -> Vec3.m_82512_(t.pos()).m_82557_(carrier)));
		return list;
	}

	/**
	 * What one lava cell means as a target: a source is judged directly; a
	 * flowing cell is traced to its source, and falls back to the cell itself
	 * as a floor or ledge target when the source gives none.
	 */
	private static @Nullable Target lavaTarget(ServerLevel level, BlockPos pos, BlockState state,
			int feetY, int high, int x0, int x1, int z0, int z1) {
		if (!WaterRules.surface(level, pos)) return null;
		if (!state.m_60819_().m_76170_()) {
			// a flowing cell: follow it to its source
			WaterRules.Feed feed = WaterRules.traceFeed(level, pos, HIGH_TRACE_UP);
			BlockPos source = feed.source();
			if (source == null) return null;
			BlockState there = NestAccess.state(level, source);
			// only a source inside the scan box columns is taken
			if (there != null && source.m_123341_() >= x0 && source.m_123341_() <= x1
					&& source.m_123343_() >= z0 && source.m_123343_() <= z1) {
				Target t = sourceTarget(level, source, there, feetY, high, pos);
				if (t != null) return t;
			}
			// When the trace climbed and its source gave no target, the flowing cell is not taken
			// as a floor or ledge target either.
			if (feed.climbed()) return null;
			return WaterRules.kindFor(level, pos, state, feetY) == WaterRules.Verdict.FLOOR
					? new Target(pos, Kind.FLOOR, null) : ledge(level, pos, feetY, high) ? new Target(pos, Kind.HIGH, null) : null;
		}
		return sourceTarget(level, pos, state, feetY, high, null);
	}

	/** The source as a target, or {@code null} when it is neither a floor or
	 * ceiling draw nor a usable high one. */
	private static @Nullable Target sourceTarget(ServerLevel level, BlockPos source, BlockState state,
			int feetY, int high, @Nullable BlockPos from) {
		WaterRules.Verdict kind = WaterRules.kindFor(level, source, state, feetY);
		if (kind != null) {
			return new Target(source, kind == WaterRules.Verdict.CEILING ? Kind.CEILING : Kind.FLOOR, from);
		}
		// a source at least 2 above the feet and within the high reach
		int up = source.m_123342_() - feetY;
		// A high of 0 or less turns HIGH targets off. Otherwise the source must sit 2..high blocks
		// above the feet.
		if (high <= 0 || up < 2 || up > high) return null;
		WaterRules.Verdict q = WaterRules.classify(level, source);
		if (q == WaterRules.Verdict.WALL) return null;
		boolean ledge = up <= ABOVE;
		// An untraced source counts only as a ceiling or within ABOVE. A traced one counts when
		// its flowing cell is at most 1 above the feet, or 2..4 above.
		boolean feedsTheWay = from == null
				? (q == WaterRules.Verdict.CEILING || ledge)
				: (from.m_123342_() <= feetY + 1 || (from.m_123342_() >= feetY + 2 && from.m_123342_() <= feetY + 4));
		return feedsTheWay ? new Target(source, Kind.HIGH, from) : null;
	}

	/** A cell 2 to {@link #ABOVE} blocks over the feet, within the high reach, that is no wall. */
	private static boolean ledge(ServerLevel level, BlockPos pos, int feetY, int high) {
		int up = pos.m_123342_() - feetY;
		// The ledge reach is capped at ABOVE even when high is larger.
		return high > 0 && up >= 2 && up <= Math.min(high, ABOVE)
				&& WaterRules.classify(level, pos) != WaterRules.Verdict.WALL;
	}

	/** Whether {@code pos} lies ahead of the carrier and at most the carrier's
	 * distance (plus one block) from the destination, measured horizontally. */
	public static boolean inCorridor(BlockPos pos, Vec3 carrier, Vec3 destination) {
		double lx = pos.m_123341_() + 0.5 - carrier.f_82479_, lz = pos.m_123343_() + 0.5 - carrier.f_82481_;
		double dx = destination.f_82479_ - carrier.f_82479_, dz = destination.f_82481_ - carrier.f_82481_;
		// A dot product of zero or less means the cell is beside or behind the carrier. When the
		// destination equals the carrier, every cell fails here.
		if (lx * dx + lz * dz <= 0) return false; // behind the carrier
		double ex = pos.m_123341_() + 0.5 - destination.f_82479_, ez = pos.m_123343_() + 0.5 - destination.f_82481_;
		// If the carrier is 10 blocks from the destination, a cell counts only within 11 blocks of
		// it.
		return Math.sqrt(ex * ex + ez * ez) < Math.sqrt(dx * dx + dz * dz) + 1.0;
	}

	/**
	 * Counts lava cells with an open neighbour within {@code radius} of the
	 * centre, nearest chunks first. Stops at {@code stopAt} cells or after
	 * {@code maxSections} lava sections; {@link #lastComplete} tells whether
	 * the scan finished with every chunk inside the radius loaded.
	 */
	public static int defensiveLava(ServerLevel level, BlockPos centre, double radius,
			int y0, int y1, int maxSections, int stopAt) {
		lastSections = 0;
		lastComplete = false;
		int n = 0;
		// The box is rounded up, e.g. radius 2.3 gives r=3; the circle test below trims the
		// corners.
		int r = (int) Math.ceil(radius);
		int x0 = centre.m_123341_() - r, x1 = centre.m_123341_() + r;
		int z0 = centre.m_123343_() - r, z1 = centre.m_123343_() + r;
		double cx0 = centre.m_123341_() + 0.5, cz0 = centre.m_123343_() + 0.5;
		// an unloaded chunk reaching into the radius makes the count incomplete
		boolean missed = false;
		for (long key : chunksNearestFirst(x0, x1, z0, z1, cx0, cz0)) {
			LevelChunk chunk = level.m_7726_().m_7131_(chunkX(key), chunkZ(key));
			if (chunk == null) {
				// This is the distance from the centre to the nearest column centre of the chunk,
				// clamped to 0 when the centre lies inside it.
				double dx = Math.max(0, Math.max(
						(chunkX(key) << 4) + 0.5 - cx0, cx0 - ((chunkX(key) << 4) + 15.5)));
				double dz = Math.max(0, Math.max(
						(chunkZ(key) << 4) + 0.5 - cz0, cz0 - ((chunkZ(key) << 4) + 15.5)));
				// Only unloaded chunks that actually reach into the circle mark the count
				// incomplete.
				missed |= dx * dx + dz * dz <= radius * radius;
				continue;
			}
			for (int sy = y0 >> 4; sy <= y1 >> 4; sy++) {
				LevelChunkSection section = section(chunk, sy);
				if (section == null || !section.m_63002_(WaterRules::isLava)) continue;
				// the budget only counts sections that hold lava
				if (lastSections >= maxSections) return n;
				lastSections++;
				int bx = chunkX(key) << 4, by = sy << 4, bz = chunkZ(key) << 4;
				BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
				for (int x = Math.max(x0, bx); x <= Math.min(x1, bx + 15); x++) {
					for (int z = Math.max(z0, bz); z <= Math.min(z1, bz + 15); z++) {
						double dx = x + 0.5 - cx0, dz = z + 0.5 - cz0;
						// columns outside the circle
						if (dx * dx + dz * dz > radius * radius) continue;
						for (int y = Math.max(y0, by); y <= Math.min(y1, by + 15); y++) {
							if (WaterRules.isLava(section.m_62982_(x & 15, y & 15, z & 15))
									&& open(level, cell.m_122178_(x, y, z))) {
								// stopAt of 1 or less returns on the first open lava cell.
								if (++n >= stopAt) return n;
							}
						}
					}
				}
			}
		}
		lastComplete = !missed;
		return n;
	}

	/** Whether some loaded neighbour holds no fluid and has no collision shape. */
	private static boolean open(ServerLevel level, BlockPos pos) {
		for (Direction d : Direction.values()) {
			BlockPos n = pos.m_121945_(d);
			BlockState state = NestAccess.state(level, n);
			// Unloaded neighbours are ignored, and a neighbour holding any fluid never counts as
			// open.
			if (state == null || !state.m_60819_().m_76178_()) continue;
			if (state.m_60812_(level, n).m_83281_()) return true;
		}
		return false;
	}

	public static boolean isWater(BlockState state) {
		var fluid = state.m_60819_();
		return fluid.m_205070_(FluidTags.f_13131_) && fluid.m_76170_()
				|| state.m_60713_(Blocks.f_152476_);
	}

	/**
	 * The nearest shore water within {@code radius} horizontally and
	 * {@code band} vertically of the feet that has a square to stand on, or null.
	 */
	@Nullable
	public static WaterSpot findWater(ServerLevel level, BlockPos feet, int radius,
			int band, int maxSections) {
		return findWater(level, feet, radius, band, maxSections, p -> false);
	}

	/** The most shore columns tried for a stand per search. */
	public static final int WATER_STANDS = 32;

	/** As {@link #findWater(ServerLevel, BlockPos, int, int, int)}, leaving out
	 *  water cells that {@code skip} accepts. */
	@Nullable
	public static WaterSpot findWater(ServerLevel level, BlockPos feet, int radius,
			int band, int maxSections, Predicate<BlockPos> skip) {
		lastSections = 0;
		lastStandTries = 0;
		waterSearches++;
		// The counters are already reset and waterSearches counted even when the radius rules out
		// a search.
		if (radius <= 0) return null;
		int x0 = feet.m_123341_() - radius, x1 = feet.m_123341_() + radius;
		int z0 = feet.m_123343_() - radius, z1 = feet.m_123343_() + radius;
		int y0 = feet.m_123342_() - band, y1 = feet.m_123342_() + band;
		double fx = feet.m_123341_() + 0.5, fz = feet.m_123343_() + 0.5;
		// sections ordered by their closest distance to the feet
		List<long[]> sections = new ArrayList<>();
		for (long key : chunksNearestFirst(x0, x1, z0, z1, fx, fz)) {
			for (int sy = y0 >> 4; sy <= y1 >> 4; sy++) {
				int bx = chunkX(key) << 4, by = sy << 4, bz = chunkZ(key) << 4;
				// The section box edges give a lower bound on the distance to any cell inside, so
				// nearer sections are read first.
				double dx = Math.max(0, Math.max(bx - fx, fx - (bx + 16)));
				double dz = Math.max(0, Math.max(bz - fz, fz - (bz + 16)));
				double dy = Math.max(0, Math.max(by - feet.m_123342_(), feet.m_123342_() - (by + 16)));
				// The squared distance is stored as raw double bits so that section key, height
				// and distance share one long array.
				sections.add(new long[]{ key, sy,
						// the distance rides in the long's bits
						Double.doubleToLongBits(dx * dx + dy * dy + dz * dz) });
			}
		}
		sections.sort(java.util.Comparator.comparingDouble(s -> Double.longBitsToDouble(s[2])));
		// collect top-surface water cells next to something that is not water
		List<long[]> shore = new ArrayList<>();
		BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
		for (long[] s : sections) {
			LevelChunk chunk = level.m_7726_().m_7131_(chunkX(s[0]), chunkZ(s[0]));
			LevelChunkSection section = chunk != null ? section(chunk, (int) s[1]) : null;
			// The budget is checked only after the probe, so sections without water never use it
			// up.
			if (section == null || !section.m_63002_(LavaScan::isWater)) continue;
			if (lastSections >= maxSections) break;
			lastSections++;
			int bx = chunkX(s[0]) << 4, by = (int) s[1] << 4, bz = chunkZ(s[0]) << 4;
			for (int x = Math.max(x0, bx); x <= Math.min(x1, bx + 15); x++) {
				for (int z = Math.max(z0, bz); z <= Math.min(z1, bz + 15); z++) {
					double d = (x + 0.5 - fx) * (x + 0.5 - fx)
							+ (z + 0.5 - fz) * (z + 0.5 - fz);
					if (d > (double) radius * radius) continue;
					// The scan runs top down within the band, so the cell above the top must be
					// checked separately to know whether the first cell is a surface.
					int top = Math.min(y1, by + 15);
					// whether the cell above the scanned top is water
					boolean under = isWaterAt(level, section, cell.m_122178_(x, top + 1, z), by);
					for (int y = top; y >= Math.max(y0, by); y--) {
						boolean water = isWater(section.m_62982_(x & 15, y & 15, z & 15));
						if (water && !under && shore(level, section, cell.m_122178_(x, y, z))
								&& !skip.test(cell.m_122178_(x, y, z))) {
							shore.add(new long[]{ BlockPos.m_121882_(x, y, z),
									Double.doubleToLongBits(d) });
						}
						// This carries the current cell's state down to the next, lower cell.
						under = water;
					}
				}
			}
		}
		// nearest shore columns first, at most WATER_STANDS of them
		shore.sort(java.util.Comparator.comparingDouble(w -> Double.longBitsToDouble(w[1])));
		// Only the WATER_STANDS nearest shore cells are tried; with more shore cells and none
		// standable, the result is null.
		for (int i = 0; i < shore.size() && i < WATER_STANDS; i++) {
			BlockPos water = BlockPos.m_122022_(shore.get(i)[0]);
			lastStandTries++;
			BlockPos stand = stand(level, water);
			if (stand != null) return new WaterSpot(water, stand);
		}
		return null;
	}

	/** Water test that reads the scanned section when {@code pos} is inside it
	 *  and the world otherwise; an unloaded cell counts as no water. */
	private static boolean isWaterAt(ServerLevel level, LevelChunkSection section,
			BlockPos pos, int by) {
		if (pos.m_123342_() >= by && pos.m_123342_() <= by + 15) {
			return isWater(section.m_62982_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15));
		}
		BlockState state = NestAccess.state(level, pos);
		return state != null && isWater(state);
	}

	/** Whether some horizontal neighbour at the same height is loaded and not water. */
	private static boolean shore(ServerLevel level, LevelChunkSection section,
			BlockPos pos) {
		for (Direction d : Direction.Plane.HORIZONTAL) {
			int nx = pos.m_123341_() + d.m_122429_(), nz = pos.m_123343_() + d.m_122431_();
			BlockState state;
			// The section is used only when the neighbour stays in the same chunk column. The
			// height is unchanged, so it stays in the same section.
			if (nx >> 4 == pos.m_123341_() >> 4 && nz >> 4 == pos.m_123343_() >> 4) {
				state = section.m_62982_(nx & 15, pos.m_123342_() & 15, nz & 15);
			} else {
				// the neighbour lies in another chunk
				state = NestAccess.state(level, new BlockPos(nx, pos.m_123342_(), nz));
			}
			// An unloaded neighbour never makes a shore.
			if (state != null && !isWater(state)) return true;
		}
		return false;
	}

	/** The closest standable square within 2 blocks of the water cell that has
	 *  a clear line of sight to it from eye height, or null. */
	@Nullable
	public static BlockPos stand(ServerLevel level, BlockPos water) {
		BlockPos best = null;
		double bestD = Double.MAX_VALUE;
		for (int dx = -2; dx <= 2; dx++) {
			for (int dz = -2; dz <= 2; dz++) {
				for (int dy = -1; dy <= 1; dy++) {
					// squared distance, within 2 blocks and never the water cell itself
					double d = dx * dx + dy * dy + dz * dz;
					// A squared distance up to 4 keeps offsets such as (2,0,0) but drops
					// (2,1,0)=5. d>=bestD skips anything no nearer than the best, so the first
					// found wins ties.
					if (d > 4 || d == 0 || d >= bestD) continue;
					BlockPos at = water.m_7918_(dx, dy, dz);
					if (standable(level, at)
							&& inSight(level, Vec3.m_82539_(at).m_82520_(0, 1.6, 0), water)) {
						best = at;
						bestD = d;
					}
				}
			}
		}
		return best;
	}

	/** Solid top face below, collision-free feet and head cells, and no fluid
	 * in the feet cell. */
	public static boolean standable(ServerLevel level, BlockPos at) {
		BlockState below = NestAccess.state(level, at.m_7495_());
		BlockState feet = NestAccess.state(level, at);
		BlockState head = NestAccess.state(level, at.m_7494_());
		return below != null && feet != null && head != null
				&& below.m_60783_(level, at.m_7495_(), Direction.UP)
				&& feet.m_60812_(level, at).m_83281_() && head.m_60812_(level, at.m_7494_()).m_83281_()
				// a waterlogged feet cell counts as water
				&& feet.m_60819_().m_76178_() && !feet.m_204336_(BlockTags.f_13076_)
				&& !below.m_60713_(Blocks.f_50450_);
	}

	/** Line of sight from the eyes to the target's centre; false when any chunk
	 * the line spans is unloaded. */
	private static boolean inSight(ServerLevel level, Vec3 eyes, BlockPos target) {
		Vec3 aim = Vec3.m_82512_(target);
		// The chunk span comes from the floored eye position and the target. Any unloaded chunk
		// fails the sight test before any ray is cast.
		int ax = Math.min((int) Math.floor(eyes.f_82479_), target.m_123341_()) >> 4;
		int bx = Math.max((int) Math.floor(eyes.f_82479_), target.m_123341_()) >> 4;
		int az = Math.min((int) Math.floor(eyes.f_82481_), target.m_123343_()) >> 4;
		int bz = Math.max((int) Math.floor(eyes.f_82481_), target.m_123343_()) >> 4;
		for (int cx = ax; cx <= bx; cx++) {
			for (int cz = az; cz <= bz; cz++) {
				if (level.m_7726_().m_7131_(cx, cz) == null) return false;
			}
		}
		BlockHitResult hit = level.m_45547_(new ClipContext(eyes, aim,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
		// Striking the target block itself still counts as in sight.
		return hit.m_6662_() == HitResult.Type.MISS || hit.m_82425_().equals(target);
	}

	/** Whether lava lies within {@code r} of {@code pos}. Only the section
	 *  holding lava whose centre is nearest is read block by block; more than
	 *  one lava section in range also counts as lava near. */
	public static boolean anyLavaNear(ServerLevel level, BlockPos pos, int r) {
		lastSections = 0;
		int x0 = pos.m_123341_() - r, x1 = pos.m_123341_() + r;
		int z0 = pos.m_123343_() - r, z1 = pos.m_123343_() + r;
		int y0 = pos.m_123342_() - r, y1 = pos.m_123342_() + r;
		LevelChunkSection nearest = null;
		int nearestX = 0, nearestY = 0, nearestZ = 0;
		int maybe = 0;
		double nearestD = Double.MAX_VALUE;
		for (long key : chunksNearestFirst(x0, x1, z0, z1, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5)) {
			LevelChunk chunk = level.m_7726_().m_7131_(chunkX(key), chunkZ(key));
			if (chunk == null) continue;
			for (int sy = y0 >> 4; sy <= y1 >> 4; sy++) {
				LevelChunkSection section = section(chunk, sy);
				if (section == null || !section.m_63002_(WaterRules::isLava)) continue;
				maybe++;
				int bx = chunkX(key) << 4, by = sy << 4, bz = chunkZ(key) << 4;
				// Distance is taken to the section centre, so the chosen section need not hold the
				// closest lava.
				double d = Vec3.m_82512_(pos).m_82531_(bx + 8.0, by + 8.0, bz + 8.0);
				if (d < nearestD) {
					nearestD = d;
					nearest = section;
					nearestX = bx;
					nearestY = by;
					nearestZ = bz;
				}
			}
		}
		if (nearest == null) return false;
		lastSections = 1;
		for (int x = Math.max(x0, nearestX); x <= Math.min(x1, nearestX + 15); x++) {
			for (int z = Math.max(z0, nearestZ); z <= Math.min(z1, nearestZ + 15); z++) {
				for (int y = Math.max(y0, nearestY); y <= Math.min(y1, nearestY + 15); y++) {
					if (WaterRules.isLava(nearest.m_62982_(x & 15, y & 15, z & 15))) return true;
				}
			}
		}
		// With several lava sections in range, the unread ones are assumed to hold lava near; with
		// exactly one, the block read above decides.
		return maybe > 1;
	}

	/** The chunk's section at section height {@code sectionY}, or null when it
	 * is out of range or empty. */
	@Nullable
	private static LevelChunkSection section(LevelChunk chunk, int sectionY) {
		int index = chunk.m_151566_(sectionY);
		// Heights outside the chunk's sections give null rather than an index error.
		if (index < 0 || index >= chunk.m_151559_()) return null;
		LevelChunkSection section = chunk.m_183278_(index);
		return section.m_188008_() ? null : section;
	}

	/** The chunk keys a box spans, nearest the centre first. */
	private static List<Long> chunksNearestFirst(int x0, int x1, int z0, int z1,
			double cx, double cz) {
		List<Long> keys = new ArrayList<>();
		for (int x = x0 >> 4; x <= x1 >> 4; x++) {
			for (int z = z0 >> 4; z <= z1 >> 4; z++) {
				keys.add(ChunkPos.m_45589_(x, z));
			}
		}
		keys.sort(java.util.Comparator.comparingDouble(key -> {
			// Chunks are ordered by their centre column, 8 blocks in from the corner.
			double dx = (chunkX(key) << 4) + 8 - cx;
			double dz = (chunkZ(key) << 4) + 8 - cz;
			return dx * dx + dz * dz;
		}));
		return keys;
	}

	private static int chunkX(long key) { return ChunkPos.m_45592_(key); }

	private static int chunkZ(long key) { return ChunkPos.m_45602_(key); }
}
