package com.zenrovel.merc;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;

import it.unimi.dsi.fastutil.booleans.BooleanArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "zenrovel")
public final class BaseInside {

	public static final int MAX_CELLS = 8192;
	public static final int SLICE = 256;
	/**
	 * A build may take three steps for each allowed cell, 24576 in all, before it gives up.
	 */
	public static final int WORK_MAX = MAX_CELLS * 3;
	public static final int REBUILD = 3600;
	public static final int RIM = 3;
	public static final int UP = 16;
	public static final long KEEP = 12000L;
	public static final double BOUND_MORE = 16;
	public static final double SAME_BASE = 32;
	public static final int BELOW = 4;
	public static final int ABOVE = 8;
	public static final int RIM_ABOVE = 16;
	public static final int MAX_OUTER = 32;

	private BaseInside() {
	}

	/**
	 * One remembered answer. {@code asked} starts far in the past so the first
	 * ask always builds. {@code fill} is the measurement in progress, if any.
	 */
	private static final class Entry {
		final BlockPos base;
		/**
		 * A quarter of Long.MIN_VALUE keeps now - asked from overflowing while still counting as
		 * older than REBUILD, so the first ask always starts a build.
		 */
		long asked = Long.MIN_VALUE / 4;
		@Nullable
		Fill fill;
		@Nullable
		Result result;

		Entry(BlockPos base) {
			this.base = base.m_7949_();
		}
	}

	/**
	 * What a finished measurement handed over: the inside cells, the per-column
	 * ranges, the rim, when it was made, and the outer gates.
	 */
	private record Result(
		LongOpenHashSet cells,
		long[] list,
		Long2IntOpenHashMap columns,
		Long2IntOpenHashMap rim,
		long at,
		long[] outer) {
	}

	private static final Map<ResourceKey<Level>, List<Entry>> ALL = new HashMap<>();

	// Test hooks: the number of finished builds, and a bound override (negative
	// means the configured range is used).
	public static int testBuilds;
	public static double testBound = -1;

	/**
	 * Why the most recent build failed, or empty if it succeeded.
	 */
	public static String testWhy = "";

	/**
	 * Test override for the sky check at every position, or null to read the world.
	 */
	@Nullable
	public static Boolean testSky = null;

	/**
	 * Test override for the sky check per position, or null; takes precedence over {@link #testSky}.
	 */
	@Nullable
	public static Predicate<BlockPos> testSkyAt = null;

	public static void clear() {
		ALL.clear();
		testBuilds = 0;
		testBound = -1;
		testWhy = "";
		testSky = null;
		testSkyAt = null;
	}

	@SubscribeEvent
	public static void onStopped(ServerStoppedEvent e) {
		clear();
	}

	/**
	 * Ask to measure a base. The first ask starts a fill; later asks do nothing
	 * while a fill runs or until the last ask is {@link #REBUILD} ticks old.
	 */
	public static void want(ServerLevel level, @Nullable BlockPos anchor) {
		want(level, anchor, null);
	}

	public static void want(ServerLevel level, @Nullable BlockPos anchor, @Nullable LongArrayList villagerBeds) {
		if (anchor == null || !SZConfig.mercsStayInside())
			return;
		long now = level.m_46467_();
		Entry e = entry(level, anchor, true);
		if (e.fill != null)
			return;
		// The now >= asked check lets a build start again if the game time has moved backwards,
		// for example after a time change.
		if (now - e.asked < REBUILD && now >= e.asked)
			return;
		// Seeds are the loaded beds of mercenaries registered near this base; failing
		// those, the given villager beds, which switch the fill to linked mode.
		LongArrayList beds = new LongArrayList();
		for (MercRegistry.Record r : MercRegistry.of(level).near(anchor, 64)) {
			if (HomeRegistry.horizontalSq(r.base.m_123341_() + 0.5, r.base.m_123343_() + 0.5,
				anchor) > SAME_BASE * SAME_BASE)
				continue;
			if (NestAccess.loaded(level, r.bed) && beds.size() < 64)
				beds.add(r.bed.m_121878_());
		}
		boolean linked = false;
		if (beds.isEmpty() && villagerBeds != null) {
			linked = true;
			for (int i = 0; i < villagerBeds.size() && beds.size() < 64; i++)
				if (NestAccess.loaded(level, BlockPos.m_122022_(villagerBeds.getLong(i))))
					beds.add(villagerBeds.getLong(i));
		}
		// With villager beds given but none loaded, asked is left alone, so the next call tries
		// again at once. With no villager beds at all, asked is still stamped and no fill starts,
		// so the next try waits REBUILD ticks.
		if (beds.isEmpty() && villagerBeds != null)
			return;
		e.asked = now;
		if (!beds.isEmpty())
			e.fill = new Fill(anchor,
				testBound >= 0 ? testBound : SZConfig.mercsGuardRange() + UP, beds, linked);
	}

	/**
	 * Has a measurement finished for a base near this one.
	 */
	public static boolean known(ServerLevel level, @Nullable BlockPos anchor) {
		return result(level, anchor) != null;
	}

	/**
	 * Is this position part of the base? True while no measurement is known, so an
	 * unmeasured base restricts nothing; otherwise inside or on the rim.
	 */
	public static boolean ours(ServerLevel level, @Nullable BlockPos anchor, BlockPos pos) {
		Result r = result(level, anchor);
		return r == null || (in(r, pos) || onRim(r, pos));
	}

	/**
	 * The same test as {@link #ours} for a known measurement, as a predicate, or
	 * null while no measurement is known.
	 */
	@Nullable
	public static Predicate<BlockPos> oursAt(ServerLevel level, @Nullable BlockPos anchor) {
		Result r = result(level, anchor);
		return r == null ? null : p -> in(r, p) || onRim(r, p);
	}

	/**
	 * Is this position within a measured inside column?
	 */
	public static boolean inside(ServerLevel level, @Nullable BlockPos anchor, BlockPos pos) {
		Result r = result(level, anchor);
		return r != null && in(r, pos);
	}

	/**
	 * A random measured inside cell that is loaded and passes {@code keep}, or null
	 * when none is found within {@code tries} picks.
	 */
	@Nullable
	public static BlockPos randomCell(ServerLevel level, @Nullable BlockPos anchor, RandomSource rng, int tries, Predicate<BlockPos> keep) {
		Result r = result(level, anchor);
		if (r == null || r.list().length == 0)
			return null;
		for (int i = 0; i < tries; i++) {
			BlockPos c = BlockPos.m_122022_(r.list()[rng.m_188503_(r.list().length)]);
			if (NestAccess.loaded(level, c) && keep.test(c))
				return c;
		}
		return null;
	}

	/**
	 * Gates with inside floor on exactly one side: the doors out of the base.
	 */
	public static List<BlockPos> outerGates(ServerLevel level, @Nullable BlockPos anchor) {
		Result r = result(level, anchor);
		List<BlockPos> out = new ArrayList<>();
		if (r != null)
			for (long g : r.outer())
				out.add(BlockPos.m_122022_(g));
		return out;
	}

	/**
	 * Number of measured inside cells, 0 if none is known.
	 */
	public static int size(ServerLevel level, @Nullable BlockPos anchor) {
		Result r = result(level, anchor);
		return r == null ? 0 : r.list().length;
	}

	/**
	 * Number of rim columns around the measured inside, 0 if none is known.
	 */
	public static int rimSize(ServerLevel level, @Nullable BlockPos anchor) {
		Result r = result(level, anchor);
		return r == null ? 0 : r.rim().size();
	}

	public static boolean building(ServerLevel level, @Nullable BlockPos anchor) {
		Entry e = anchor == null ? null : entry(level, anchor, false);
		return e != null && e.fill != null;
	}

	private static boolean in(Result r, BlockPos p) {
		long col = BlockPos.m_121882_(p.m_123341_(), 0, p.m_123343_());
		if (!r.columns().containsKey(col))
			return false;
		int packed = r.columns().get(col);
		// The shift and short cast undo pack() and restore the sign. For example, min -5 and max
		// 70 are stored as 0xFFFB0046; >>> 16 gives 0xFFFB, which casts to -5, and the low half
		// casts to 70.
		int min = (short) (packed >>> 16);
		int max = (short) packed;
		// A column counts from a little below its lowest measured cell to a little
		// above its highest, so nearby cellar and upper floor cells stay inside.
		return p.m_123342_() >= min - BELOW && p.m_123342_() <= max + ABOVE;
	}

	/**
	 * Rim columns count from a little below their floor up to {@link #RIM_ABOVE}
	 * above it.
	 */
	private static boolean onRim(Result r, BlockPos p) {
		long col = BlockPos.m_121882_(p.m_123341_(), 0, p.m_123343_());
		if (!r.rim().containsKey(col))
			return false;
		int floor = r.rim().get(col);
		// A rim column counts from 4 below its recorded height to UP above it.
		return p.m_123342_() >= floor - 4 && p.m_123342_() <= floor + UP;
	}

	@Nullable
	private static Result result(ServerLevel level, @Nullable BlockPos anchor) {
		if (anchor == null || !SZConfig.mercsStayInside())
			return null;
		List<Entry> es = ALL.get(level.m_46472_());
		if (es == null)
			return null;
		Result best = null;
		// Only results whose base lies within 32 blocks horizontally count. Because of <=, a tie
		// goes to the later entry in the list.
		double bestD = SAME_BASE * SAME_BASE;
		for (Entry e : es) {
			if (e.result == null)
				continue;
			double d = HomeRegistry.horizontalSq(e.base.m_123341_() + 0.5, e.base.m_123343_() + 0.5, anchor);
			if (d <= bestD) {
				bestD = d;
				best = e.result;
			}
		}
		return best;
	}

	@Nullable
	private static Entry entry(ServerLevel level, BlockPos base, boolean create) {
		List<Entry> es = ALL.computeIfAbsent(level.m_46472_(), k -> new ArrayList<>());
		for (Entry e : es)
			if (e.base.equals(base))
				return e;
		if (!create)
			return null;
		// When full, drop every entry that is not mid-build.
		if (es.size() >= 256)
			es.removeIf(e -> e.fill == null);
		Entry e = new Entry(base);
		es.add(e);
		return e;
	}

	/**
	 * A slice of measuring work per dimension per tick. A build whose budget runs
	 * out keeps its queues and sets and continues next tick; meanwhile the public
	 * answer stays the previous one.
	 */
	@SubscribeEvent
	public static void onLevelTick(TickEvent.LevelTickEvent e) {
		if (e.phase != TickEvent.Phase.END || !(e.level instanceof ServerLevel level))
			return;
		List<Entry> es = ALL.get(level.m_46472_());
		if (es == null)
			return;
		// The budget is shared by every entry in the dimension in list order. Earlier builds can
		// use it all, and later ones then wait for a later tick.
		int budget = SLICE;
		for (Entry entry : es) {
			if (entry.fill == null || budget <= 0)
				continue;
			budget = entry.fill.run(level, budget);
			if (entry.fill.done) {
				Fill f = entry.fill;
				entry.fill = null;
				long now = level.m_46467_();
				Result r = f.result(now);
				// A failed rebuild keeps the last good answer until it is older than KEEP ticks,
				// or until the clock has gone backwards past it. A successful build always
				// replaces it.
				if (r != null || entry.result == null || now - entry.result.at() > KEEP || now < entry.result.at())
					entry.result = r;
				testBuilds++;
				testWhy = r != null ? "" : f.why;
			}
		}
	}

	/**
	 * Can a walker stand here: clear, non-hazard headroom, and feet either on a low
	 * shape in this cell or on a floor in the cell below.
	 */
	public static boolean standable(ServerLevel level, BlockPos p) {
		return standable(level, p.m_123341_(), p.m_123342_(), p.m_123343_());
	}

	static boolean standable(ServerLevel level, int x, int y, int z) {
		// Head must be clear; the feet cell must be neither a gate nor a hazard.
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x, y + 1, z);
		BlockState head = NestAccess.state(level, at);
		if (head == null || !free(level, head, at))
			return false;
		at.m_142448_(y);
		BlockState feet = NestAccess.state(level, at);
		if (feet == null || gate(feet) || hot(feet))
			return false;
		// A low shape in the feet cell (up to 9/16 high) is stood on; otherwise the
		// block below must have a top above half and at most a full block.
		VoxelShape s = feet.m_60812_(level, at);
		if (!s.m_83281_())
			return s.m_83297_(Direction.Axis.Y) <= 9.0 / 16.0;
		at.m_142448_(y - 1);
		BlockState floor = NestAccess.state(level, at);
		if (floor == null || gate(floor))
			return false;
		VoxelShape f = floor.m_60812_(level, at);
		// The floor's top must be above half height. This rejects carpets and bottom slabs seen
		// from the cell above, as well as shapes taller than a block, such as fences.
		return !f.m_83281_() && f.m_83297_(Direction.Axis.Y) > 0.5
			&& f.m_83297_(Direction.Axis.Y) <= 1.0;
	}

	private static boolean free(ServerLevel level, BlockState s, BlockPos at) {
		return s.m_60812_(level, at).m_83281_() && !hot(s);
	}

	/**
	 * Unloaded positions count as not free.
	 */
	private static boolean free(ServerLevel level, int x, int y, int z) {
		BlockPos at = new BlockPos(x, y, z);
		BlockState s = NestAccess.state(level, at);
		return s != null && free(level, s, at);
	}

	/**
	 * Lava and fire are hazards: never stood in and never headroom.
	 */
	private static boolean hot(BlockState s) {
		return s.m_60819_().m_205070_(FluidTags.f_13132_) || s.m_60734_() instanceof BaseFireBlock;
	}

	/**
	 * The lower half of a door, or any fence gate: the openings a wall may have.
	 */
	private static boolean gate(BlockState s) {
		return s.m_60734_() instanceof DoorBlock
			&& s.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
			|| s.m_60734_() instanceof FenceGateBlock;
	}

	private static final class Fill {
		final BlockPos base;
		final double bound2;
		final LongArrayFIFOQueue seeds = new LongArrayFIFOQueue();
		final LongOpenHashSet inside = new LongOpenHashSet();
		final LongOpenHashSet outside = new LongOpenHashSet();
		final LongOpenHashSet gates = new LongOpenHashSet();

		@Nullable
		LongOpenHashSet region;
		final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
		final LongArrayList regionGates = new LongArrayList();
		boolean open, regionSky, sky, rimPhase, done, failed;
		/**
		 * Why a failed fill gave up.
		 */
		String why = "";
		/**
		 * This count is never reset, so it limits the whole build and not each tick's slice.
		 */
		int work;

		final Long2IntOpenHashMap columns = new Long2IntOpenHashMap();

		/**
		 * Column → floor height of the outer shell around the inside columns, kept
		 * apart from the inside columns themselves.
		 */
		final Long2IntOpenHashMap rim = new Long2IntOpenHashMap();

		/**
		 * Gates with inside floor on exactly one side, at most {@link #MAX_OUTER}.
		 */
		final LongArrayList outer = new LongArrayList();
		final LongArrayFIFOQueue rimQueue = new LongArrayFIFOQueue();
		final IntArrayFIFOQueue rimDist = new IntArrayFIFOQueue();

		private static final Direction[] FLAT = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

		/**
		 * Linked mode (seeded from villager beds): only regions joined through gates
		 * to a region that saw the sky are kept.
		 */
		final boolean linked;
		final Long2IntOpenHashMap regionOf = new Long2IntOpenHashMap();
		final BooleanArrayList regionSkies = new BooleanArrayList();
		final IntArrayList parent = new IntArrayList();

		Fill(BlockPos base, double bound, LongArrayList beds, boolean linked) {
			this.base = base;
			this.bound2 = bound * bound;
			this.linked = linked;
			regionOf.defaultReturnValue(-1);
			for (int i = 0; i < beds.size(); i++)
				seeds.enqueue(beds.getLong(i));
		}

		int run(ServerLevel level, int budget) {
			while (budget > 0 && !done) {
				// Every loop step counts as work, including skipped seeds and rim steps. Once the
				// total passes WORK_MAX (24576), the fill fails whatever phase it is in.
				if (++work > WORK_MAX) {
					why = "work";
					failed = true;
					done = true;
					break;
				}
				budget--;
				if (rimPhase) {
					if (rimQueue.isEmpty())
						done = true;
					else
						rimStep(level);
					continue;
				}
				if (region == null) {
					if (seeds.isEmpty()) {
						endRegions(level);
						continue;
					}
					long s = seeds.dequeueLong();
					if (inside.contains(s) || outside.contains(s))
						continue;
					region = new LongOpenHashSet();
					region.add(s);
					queue.clear();
					queue.enqueue(s);
					regionGates.clear();
					open = false;
					regionSky = false;
					continue;
				}
				// An open region ends at once with its queue unfinished, and all of it is recorded
				// as outside.
				if (open || queue.isEmpty())
					endRegion(level);
				else
					visit(level, queue.dequeueLong());
			}
			return budget;
		}

		private void visit(ServerLevel level, long c) {
			int x = BlockPos.m_121983_(c);
			int y = BlockPos.m_122008_(c);
			int z = BlockPos.m_122015_(c);
			if (!regionSky && BaseInside.sky(level, x, y, z))
				regionSky = true;
			for (Direction d : FLAT) {
				int nx = x + d.m_122429_();
				int nz = z + d.m_122431_();
				// Any neighbour past the bound or in an unloaded chunk marks the region as open.
				// From then on the region is treated as reaching the outside.
				if (HomeRegistry.horizontalSq(nx + 0.5, nz + 0.5, base) > bound2
					|| !NestAccess.loaded(level, new BlockPos(nx, y, nz))) {
					open = true;
					why = "bound or unloaded at " + nx + " " + y + " " + nz;
					return;
				}
				// A neighbour is reached level, one step up (with headroom above this
				// cell) or one step down (with room to step over). Gates are recorded
				// instead of walked through; their far sides become seeds once the
				// region ends. Reaching a known outside cell opens the region.
				for (int dy = 0; dy >= -1; dy = dy == 0 ? 1 : dy == 1 ? -1 : -2) {
					int ny = y + dy;
					// Stay within UP blocks of the base's height.
					if (Math.abs(ny - base.m_123342_()) > UP)
						continue;
					long n = BlockPos.m_121882_(nx, ny, nz);
					// A cell already in this region needs no further height tried in this
					// direction.
					if (region.contains(n))
						break;
					BlockState feet = NestAccess.state(level, new BlockPos(nx, ny, nz));
					if (feet != null && gate(feet)) {
						gates.add(n);
						regionGates.add(n);
						break;
					}
					if (standable(level, nx, ny, nz)
						&& (dy != 1 || free(level, x, y + 2, z))
						&& (dy != -1 || free(level, nx, y + 1, nz))) {
						if (outside.contains(n)) {
							why = "the outside at " + nx + " " + ny + " " + nz;
							open = true;
							return;
						}
						if (inside.contains(n))
							break;
						region.add(n);
						queue.enqueue(n);
						// Counting cells already inside as well keeps the whole build at or below
						// MAX_CELLS.
						if (region.size() + inside.size() > MAX_CELLS) {
							why = "cells";
							open = true;
							return;
						}
						break;
					}
				}
			}
		}

		private void endRegion(ServerLevel level) {
			LongOpenHashSet r = region;
			region = null;
			if (open) {
				// An open region is outside as a whole.
				outside.addAll(r);
				return;
			}
			inside.addAll(r);
			sky |= regionSky;
			if (linked) {
				int id = regionSkies.size();
				regionSkies.add(regionSky);
				parent.add(id);
				for (long c : r)
					regionOf.put(c, id);
			}
			// Standable cells next to this region's gates become seeds for further regions.
			for (int i = 0; i < regionGates.size(); i++) {
				long g = regionGates.getLong(i);
				int gx = BlockPos.m_121983_(g);
				int gy = BlockPos.m_122008_(g);
				int gz = BlockPos.m_122015_(g);
				for (Direction d : FLAT)
					for (int dy = -1; dy <= 1; dy++) {
						long m = BlockPos.m_121882_(gx + d.m_122429_(), gy + dy, gz + d.m_122431_());
						// The seed queue is capped at SLICE * 4 (1024). Gate neighbours beyond
						// that are not queued.
						if (!inside.contains(m) && !outside.contains(m) && seeds.size() < SLICE * 4
							&& standable(level, gx + d.m_122429_(), gy + dy, gz + d.m_122431_()))
							seeds.enqueue(m);
					}
			}
		}

		private void endRegions(ServerLevel level) {
			rimPhase = true;
			// keepLinked can drop cells, so it runs before the inside and sky check below.
			if (linked && sky)
				keepLinked();
			// Fail unless some inside is left and at least one region saw the sky.
			if (inside.isEmpty() || !sky) {
				why += "; inside " + inside.size() + ", sky " + sky + ", outside " + outside.size();
				failed = true;
				done = true;
				return;
			}
			// Gates with inside on two or more sides join rooms and count as inside;
			// gates with inside on one side lead out.
			for (LongIterator i = gates.iterator(); i.hasNext(); ) {
				long g = i.nextLong();
				int gx = BlockPos.m_121983_(g), gy = BlockPos.m_122008_(g), gz = BlockPos.m_122015_(g);
				int sides = 0;
				for (Direction d : FLAT)
					if (inside.contains(BlockPos.m_121882_(gx + d.m_122429_(), gy, gz + d.m_122431_())))
						sides++;
				// A gate with inside cells on two sides or more is a passage between rooms and
				// becomes inside. It is added after the per-column ranges below are built from the
				// full inside set.
				if (sides >= 2)
					inside.add(g);
				else if (sides == 1 && outer.size() < MAX_OUTER)
					outer.add(g);
			}

			// Per column, the lowest and highest inside cell packed into one int.
			for (LongIterator i = inside.iterator(); i.hasNext(); ) {
				long c = i.nextLong();
				int x = BlockPos.m_121983_(c);
				int y = BlockPos.m_122008_(c);
				int z = BlockPos.m_122015_(c);
				long col = BlockPos.m_121882_(x, 0, z);
				if (columns.containsKey(col)) {
					int p = columns.get(col);
					int min = (short) (p >>> 16);
					int max = (short) p;
					columns.put(col, pack(Math.min(min, y), Math.max(max, y)));
				} else
					columns.put(col, pack(y, y));
			}
			// Seed the rim from every side of an inside cell that leaves the inside columns.
			for (LongIterator i = inside.iterator(); i.hasNext(); ) {
				long c = i.nextLong();
				int x = BlockPos.m_121983_(c);
				int y = BlockPos.m_122008_(c);
				int z = BlockPos.m_122015_(c);
				for (Direction d : FLAT)
					if (!columns.containsKey(BlockPos.m_121882_(x + d.m_122429_(), 0, z + d.m_122431_()))) {
						rimQueue.enqueue(BlockPos.m_121882_(x + d.m_122429_(), y, z + d.m_122431_()));
						rimDist.enqueue(1);
					}
			}
		}

		/**
		 * Linked mode: regions touching the same gate are joined, then every inside
		 * cell whose joined group never saw the sky is dropped.
		 */
		private void keepLinked() {
			for (LongIterator i = gates.iterator(); i.hasNext(); ) {
				long g = i.nextLong();
				int gx = BlockPos.m_121983_(g), gy = BlockPos.m_122008_(g), gz = BlockPos.m_122015_(g);
				int first = -1;
				for (Direction d : FLAT)
					for (int dy : new int[]{0, 1, -1}) {
						int id = regionOf.get(BlockPos.m_121882_(gx + d.m_122429_(), gy + dy, gz + d.m_122431_()));
						if (id < 0)
							continue;
						if (first < 0)
							first = id;
						else
							union(first, id);
						break;
					}
			}
			boolean[] lit = new boolean[parent.size()];
			for (int i = 0; i < lit.length; i++)
				if (regionSkies.getBoolean(i))
					lit[find(i)] = true;
			int dropped = 0;
			for (LongIterator i = inside.iterator(); i.hasNext(); ) {
				int id = regionOf.get(i.nextLong());
				if (id < 0 || !lit[find(id)]) {
					i.remove();
					dropped++;
				}
			}
			// After dropping cells, sky means only that some kept cell remains, since every kept
			// group saw the sky.
			sky = !inside.isEmpty();
			if (dropped > 0)
				why += "; " + dropped + " cells not linked to the sky";
		}

		private int find(int i) {
			// Path halving: each node on the walk is pointed to its grandparent, which shortens
			// later finds.
			while (parent.getInt(i) != i) {
				parent.set(i, parent.getInt(parent.getInt(i)));
				i = parent.getInt(i);
			}
			return i;
		}

		private void union(int a, int b) {
			int ra = find(a), rb = find(b);
			if (ra != rb)
				parent.set(ra, rb);
		}

		private void rimStep(ServerLevel level) {
			long e = rimQueue.dequeueLong();
			int dist = rimDist.dequeueInt();
			int x = BlockPos.m_121983_(e), y = BlockPos.m_122008_(e), z = BlockPos.m_122015_(e);
			long col = BlockPos.m_121882_(x, 0, z);
			// Inside columns and columns already on the rim are skipped, so the first height
			// reaching a column is its floor. Unloaded cells are skipped as well.
			if (columns.containsKey(col) || rim.containsKey(col) || !NestAccess.loaded(level, new BlockPos(x, y, z)))
				return;
			// A cell where something can stand at, above or below this height is not rim. The rim
			// only grows through columns that cannot be walked at this height.
			if (standable(level, x, y, z) || standable(level, x, y + 1, z) || standable(level, x, y - 1, z))
				return;
			rim.put(col, y);
			// The rim grows at most RIM (3) columns out from the inside.
			if (dist < RIM)
				for (Direction d : FLAT) {
					rimQueue.enqueue(BlockPos.m_121882_(x + d.m_122429_(), y, z + d.m_122431_()));
					rimDist.enqueue(dist + 1);
				}
		}

		@Nullable
		Result result(long now) {
			if (failed || inside.isEmpty())
				return null;
			// The result holds the fill's own sets and maps. The fill is dropped when it finishes,
			// so nothing changes them afterwards.
			return new Result(inside, inside.toLongArray(), columns, rim, now, outer.toLongArray());
		}
	}

	/**
	 * Each bound keeps only 16 bits, so heights must fit in a signed short. The high half holds
	 * min and the low half holds max, and readers recover them with (short) casts.
	 */
	private static int pack(int min, int max) {
		return ((min & 0xFFFF) << 16) | (max & 0xFFFF);
	}

	private static boolean sky(ServerLevel level, int x, int y, int z) {
		if (testSkyAt != null)
			return testSkyAt.test(new BlockPos(x, y, z));
		if (testSky != null)
			return testSky;
		LevelChunk c = NestAccess.chunk(level, new BlockPos(x, y, z));
		// The sky is seen only when the highest motion-blocking non-leaf block in the column is
		// below y. An unloaded chunk counts as no sky.
		return c != null && c.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) < y;
	}
}
