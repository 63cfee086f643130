package com.zenrovel.ai;

import com.zenrovel.SZConfig;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Grid pathfinder with dig costs and block placement, for cases the vanilla navigator gives up on:
 * digging through walls toward the target, pillaring or building stairs upward, and bridging gaps.
 *
 * <p>Every node is a feet cell. Moves: walk a block, step up, drop down one block, drop straight
 * down, pillar in place when the target is above ({@code canClimb}), place a step beside and climb
 * onto it ({@code canStairs}) and bridge one block forward ({@code canBridge}). Breaking a block
 * costs the ticks derived from {@code BlockBreaker.progressPerTick}, computed once per position.
 *
 * <p>Positions in {@code forbidden} are never broken through.
 */
public final class DigPlanner
{
	/** Explored-node cap per search. */
	private static final int MAX_NODES = 6000;
	/** Maximum horizontal search extent from the start. */
	private static final int RANGE = 16;
	/** Extra margin beyond the start-target rectangle for bypass routes. */
	private static final int MARGIN = 6;
	/** Margin for searches that may build staircases. */
	private static final int STAIRS_MARGIN = 8;
	/** Node cost ceiling: nodes beyond this are not expanded. */
	private static final float MAX_COST = 3600.0f;

	/** Cost unit: one walked block. */
	private static final float WALK = 6.0f;
	private static final float STEP_UP = 8.0f;
	/** Pillar move; raised to {@link #CLIMB_WITH_HORDE} while {@link Roles#hordeNearby a horde is nearby}. */
	private static final float CLIMB = 20.0f;
	private static final float CLIMB_WITH_HORDE = 45.0f;
	/** Placement surcharge per structure block. */
	private static final float PLACE = 10.0f;

	private static final int MAX_SEARCHES_PER_TICK = 2;

	private static final float BLOCKED = -1.0f;
	private static final float UNKNOWN = -2.0f;

	private static long budgetTick = -1;
	private static int budgetUsed;

	private DigPlanner()
	{
	}

	/** The cell the mob stands in; on the ground it is taken half a block above the feet. */
	public static BlockPos feetOf(Mob mob)
	{
		// Adding half a block keeps a mob on a slab or path block in the cell above its support.
		if (mob.m_20096_())
			return BlockPos.m_274561_(mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_());
		return mob.m_20183_();
	}

	/**
	 * Search budget: grid searches are expensive, so at most {@link #MAX_SEARCHES_PER_TICK} are
	 * allowed per game tick across all mobs.
	 */
	public static boolean tryAcquire(Level level)
	{
		// The budget is shared across all mobs and levels through static fields, reset whenever
		// the game time changes.
		final long now = level.m_46467_();

		if (now != budgetTick)
		{
			budgetTick = now;
			budgetUsed = 0;
		}
		// Calls past the limit still increment the counter, so every later call that tick also
		// fails.
		return ++budgetUsed <= MAX_SEARCHES_PER_TICK;
	}

	/**
	 * A search node: feet cell, cost so far, queue priority and parent. {@code placed} is the block
	 * the move into this node places (null if none); {@code builds} tells whether the route so far
	 * places any block.
	 */
	private record Node(BlockPos pos, float cost, float estimate, @Nullable Node parent, @Nullable BlockPos placed,
			boolean builds)
	{
	}

	/**
	 * Computes a route, or null when none was found.
	 * <p>
	 * {@code dig} enables breaking blocks. {@code forbidden} holds blocks that are never broken.
	 */
	@Nullable
	public static List<BlockPos> findRoute(Mob mob, BlockPos target, LongSet forbidden, boolean dig)
	{
		return new Search(mob, target, forbidden, dig).run();
	}

	/** One search. */
	private static final class Search
	{
		private final Mob mob;
		private final Level level;
		private final CollisionContext context;
		private final BlockPos start;
		private final BlockPos target;
		private final LongSet forbidden;
		private final boolean dig;
		private final boolean canClimb, canStairs, canBridge;
		private final float climbCost;
		private final int minX, maxX, minZ, maxZ, minY, maxY;
		/** Per-position results, memoized with the maps' default return values as "not computed". */
		private final Long2FloatOpenHashMap digTicks = new Long2FloatOpenHashMap();
		private final Long2FloatOpenHashMap bestCost = new Long2FloatOpenHashMap();
		private final Long2ByteOpenHashMap floors = new Long2ByteOpenHashMap();
		private final PriorityQueue<Node> open = new PriorityQueue<>(
				(a, b) -> Float.compare(a.estimate(), b.estimate()));

		Search(Mob mob, BlockPos target, LongSet forbidden, boolean dig)
		{
			this.mob = mob;
			this.level = mob.m_9236_();
			this.context = CollisionContext.m_82750_(mob);
			this.start = feetOf(mob);
			this.target = target;
			this.forbidden = forbidden;
			this.dig = dig;

			final boolean roles = Roles.enabled();

			this.canClimb = Roles.canPillar(mob);
			this.canStairs = roles && canClimb;
			this.canBridge = roles && Roles.canBridge(mob);
			this.climbCost = roles && Roles.hordeNearby(mob) ? CLIMB_WITH_HORDE : CLIMB;

			/*
			 * Search box: the start-target rectangle widened by a margin, but never more than RANGE
			 * from the start horizontally; vertically a few blocks around both, kept inside the
			 * world's build limits.
			 */
			final int margin = (canStairs ? STAIRS_MARGIN : MARGIN);
			// The box is the start-target span widened by the margin, then clipped to RANGE around
			// the start; e.g. start x 0, target x 30, margin 6 gives minX -6 and maxX 16.
			this.minX = Math.max(start.m_123341_() - RANGE, Math.min(start.m_123341_(), target.m_123341_()) - margin);
			this.maxX = Math.min(start.m_123341_() + RANGE, Math.max(start.m_123341_(), target.m_123341_()) + margin);
			this.minZ = Math.max(start.m_123343_() - RANGE, Math.min(start.m_123343_(), target.m_123343_()) - margin);
			this.maxZ = Math.min(start.m_123343_() + RANGE, Math.max(start.m_123343_(), target.m_123343_()) + margin);
			// One block above the build floor so a straight-down move never looks for a floor
			// below the world.
			this.minY = Math.max(level.m_141937_() + 1, Math.min(start.m_123342_(), target.m_123342_()) - MARGIN);
			// Kept three blocks under the build ceiling so a pillar or step at maxY still has head
			// and overhead cells to clear.
			this.maxY = Math.min(level.m_151558_() - 3, Math.max(start.m_123342_(), target.m_123342_()) + 4);

			// UNKNOWN must differ from BLOCKED and from every real tick count, or memoized blocked
			// cells would be recomputed or misread.
			this.digTicks.defaultReturnValue(UNKNOWN);
			// A max-value default makes the first cost seen for any position an improvement.
			this.bestCost.defaultReturnValue(Float.MAX_VALUE);
			// -1 marks "not computed"; 0 and 1 are the stored answers.
			this.floors.defaultReturnValue((byte) -1);
		}

		/** Main loop, null when the node cap runs out or the queue empties without reaching the goal. */
		@Nullable
		List<BlockPos> run()
		{
			add(start, 0.0f, null, null);
			int expanded = 0;

			while (!open.isEmpty() && expanded < MAX_NODES)
			{
				final Node node = open.poll();

				// Stale queue entries are skipped without counting against MAX_NODES.
				if (node.cost() > bestCost.get(node.pos().m_121878_()))
					continue;	// a cheaper entry for the same pos arrived later
				expanded++;

				if (isGoal(node.pos()))
					return route(node);
				// Nodes past the cost ceiling can still be a goal but never spawn children.
				if (node.cost() < MAX_COST)
					expand(node);
			}
			return null;
		}

		/** Close enough counts: within squared distance 2 of the target, or two blocks below it. */
		private boolean isGoal(BlockPos feet)
		{
			// Squared distance 2 admits diagonal neighbours on one plane; the second case lets a
			// mob below the target end under it.
			return feet.m_123331_(target) <= 2.0D || feet.equals(target.m_6625_(2));
		}

		private void expand(Node node)
		{
			final BlockPos feet = node.pos();

			for (Direction direction : Direction.Plane.HORIZONTAL)
			{
				final BlockPos ahead = feet.m_121945_(direction);

				move(node, ahead, WALK, true, null, ahead.m_7494_(), ahead);									// walk
				// Stepping up needs the cell two above the current feet clear too, since the head
				// rises through it.
				move(node, ahead.m_7494_(), STEP_UP, true, null, feet.m_6630_(2), ahead.m_6630_(2), ahead.m_7494_());	// step up
				move(node, ahead.m_7495_(), WALK, true, null, ahead.m_7494_(), ahead, ahead.m_7495_());			// one-block drop
			}

			// Straight down.
			move(node, feet.m_7495_(), WALK, true, null, feet.m_7495_());

			if (canClimb && feet.m_123342_() < target.m_123342_())
			{
				// Pillar in place: place a block at the feet cell and stand on it.
				move(node, feet.m_7494_(), climbCost, false, feet, feet.m_6630_(2));
			}

			if (canStairs && feet.m_123342_() < target.m_123342_())
				for (Direction direction : Direction.Plane.HORIZONTAL)
				{
					// Staircase step: place a block beside us and step up onto it.
					final BlockPos side = feet.m_121945_(direction);

					if (!isPlaceable(side))
						continue;
					move(node, side.m_7494_(), STEP_UP + PLACE, false, side, feet.m_6630_(2), side.m_6630_(2), side.m_7494_());
				}

			if (canBridge)
				for (Direction direction : Direction.Plane.HORIZONTAL)
				{
					// Bridge: place a block under the cell ahead, then walk onto it.
					final BlockPos ahead = feet.m_121945_(direction);

					if (isPlaceable(ahead.m_7495_()))
						move(node, ahead, WALK + PLACE, false, ahead.m_7495_(), ahead.m_7494_(), ahead);
				}
		}

		private void move(Node from, BlockPos to, float cost, boolean needsFloor, @Nullable BlockPos placed,
				BlockPos... toClear)
		{
			// Moves leaving the search box are dropped before any world lookup.
			if (to.m_123342_() < minY || to.m_123342_() > maxY
					|| to.m_123341_() < minX || to.m_123341_() > maxX
					|| to.m_123343_() < minZ || to.m_123343_() > maxZ)
				return;
			if (needsFloor && !isFloor(to.m_7495_()))
				return;
			// Once the route places blocks, it must not dig through them or place into its own path.
			if ((from.builds() || placed != null) && conflictsWithOwnBlocks(from, placed, toClear))
				return;

			float total = from.cost() + cost;

			for (BlockPos pos : toClear)
			{
				final float ticks = digTicks(pos);

				// One uncleanable cell rejects the whole move; otherwise each cell's dig ticks add
				// to the cost.
				if (ticks == BLOCKED)
					return;
				total += ticks;
			}
			add(to, total, from, placed);
		}

		/**
		 * Whether a move clears a block the route placed earlier, or places a block into a cell
		 * (feet, head or the one above) that a node of the route occupies.
		 */
		private boolean conflictsWithOwnBlocks(Node from, @Nullable BlockPos placed, BlockPos[] toClear)
		{
			// Pillaring places into the current feet cell, which is allowed for that node only.
			final boolean pillar = placed != null && placed.equals(from.pos());

			for (Node node = from; node != null; node = node.parent())
			{
				if (node.placed() != null)
					for (BlockPos pos : toClear)
						if (pos.equals(node.placed()))
							return true;
				if (placed != null && !(pillar && node == from))
				{
					final BlockPos cell = node.pos();

					if (placed.equals(cell) || placed.equals(cell.m_7494_()) || placed.equals(cell.m_6630_(2)))
						return true;
				}
			}
			return false;
		}

		/** Inserts or improves a node; the estimate adds half the walking cost of the Manhattan distance beyond 2. */
		private void add(BlockPos pos, float cost, @Nullable Node parent, @Nullable BlockPos placed)
		{
			final long key = pos.m_121878_();

			if (cost >= bestCost.get(key))
				return;
			bestCost.put(key, cost);

			final int distance = pos.m_123333_(target);
			final boolean builds = placed != null || (parent != null && parent.builds());

			// The estimate discounts the remaining distance at half WALK and ignores the first two
			// blocks, matching the goal tolerance; e.g. cost 12, distance 6 gives priority 12 + 4
			// * 3 = 24.
			open.add(new Node(pos, cost, cost + Math.max(0, distance - 2) * WALK / 2.0f, parent, placed, builds));
		}

		/** Ticks needed to clear the position, 0 when passable, BLOCKED when it can't be cleared. */
		private float digTicks(BlockPos pos)
		{
			final long key = pos.m_121878_();
			final float cached = digTicks.get(key);

			if (cached != UNKNOWN)
				return cached;

			final float result = computeDigTicks(pos);

			digTicks.put(key, result);
			return result;
		}

		private float computeDigTicks(BlockPos pos)
		{
			// Unloaded cells are never passable.
			if (!level.m_46749_(pos))
				return BLOCKED;

			final BlockState state = level.m_8055_(pos);

			if (!state.m_60819_().m_76178_() || Portals.isPortal(state))		// fluids and portals are never entered
				return BLOCKED;

			final VoxelShape shape = state.m_60742_(level, pos, context);

			if (shape.m_83281_())
				return 0.0f;	// passable
			// Dig cost is the reciprocal of progress per tick, e.g. 0.05 progress per tick costs
			// 20.
			if (dig && !forbidden.contains(pos.m_121878_())
					&& BlockBreaker.canBreakQuick(mob, level, pos, state) && !BlockBreaker.touchesFluid(level, pos))
				return 1.0f / BlockBreaker.progressPerTick(mob, level, pos, state);
			return BLOCKED;
		}

		/** A loaded, replaceable cell without collision where a block can be put (over lava only if configured). */
		private boolean isPlaceable(BlockPos pos)
		{
			if (!level.m_46749_(pos))
				return false;

			final BlockState state = level.m_8055_(pos);

			return state.m_247087_() && state.m_60742_(level, pos, context).m_83281_()
					&& (SZConfig.bridgeLava() || !Scaffolding.overLava(level, pos));
		}

		/** A surface the mob can stand on, cached per position. */
		private boolean isFloor(BlockPos pos)
		{
			final long key = pos.m_121878_();
			byte known = floors.get(key);

			if (known < 0)
			{
				known = (byte)(computeIsFloor(pos) ? 1 : 0);
				floors.put(key, known);
			}
			return known == 1;
		}

		private boolean computeIsFloor(BlockPos pos)
		{
			if (!level.m_46749_(pos))
				return false;

			final VoxelShape shape = level.m_8055_(pos).m_60742_(level, pos, context);

			// The collision top must lie between half a block and a full block.
			final double max = shape.m_83281_() ? 0.0 : shape.m_83297_(Direction.Axis.Y);

			return max >= 0.5 && max <= 1.0;
		}

		@Nullable
		private List<BlockPos> route(Node end)
		{
			final List<BlockPos> route = new ArrayList<>();

			for (Node node = end; node != null; node = node.parent())
				route.add(node.pos());
			Collections.reverse(route);
			// A single-node route means the start is already a goal.
			return route.size() >= 2 ? route : null;	// already at the goal = no route
		}
	}
}
