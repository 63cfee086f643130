package com.zenrovel.merc;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.Defence;
import com.zenrovel.defence.DefenceData;
import com.zenrovel.event.ModDays;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.fort.block.BarricadeBlock;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Sappers setting barricades over breaches in their base during a fight. */
public final class Barricades {
	public static final long FIGHT_WITHIN = 600L;
	public static final double FOE_NEAR_BASE = 16.0D, FOE_APART = 2.0D;
	public static final int MAX_HOLES = 32, DOWN = 2, MAX_PATHED = 3;
	public static final long TELL_EVERY = 1200L;

	/** A barricade cell, whether it goes two high, where to stand to set it, and its facing yaw. */
	public record Plan(BlockPos cell, boolean tall, BlockPos stand, float yaw) {
	}

	private Barricades() {
	}

	/** Sets left tonight; the count clears itself on a new day. */
	public static int left(ServerLevel level, Mercenary m) {
		long today = ModDays.day(level);
		// A stored day other than today means no sets used yet, so the full config amount is left.
		return Math.max(0, SZConfig.mercsSapperBarricades() - (m.barricadeDay == today ? m.barricadesTonight : 0));
	}

	/** True when the sapper may consider setting barricades at all. */
	public static boolean may(ServerLevel level, Mercenary m) {
		return SZConfig.mercsSapperBarricades() > 0
				&& m.kind() == MercKind.SAPPER && m.canAct() && !m.m_5803_() && m.mode() != MercMode.FOLLOW
				&& m.base() != null && level.m_46472_() == Level.f_46428_
				&& left(level, m) > 0 && Defence.atHome(level, m.owner()) && inFight(level, m.base());
	}

	/**
	 * True shortly after a fight at the base, or while a foe is within
	 * FOE_NEAR_BASE blocks of it.
	 */
	public static boolean inFight(ServerLevel level, BlockPos base) {
		long now = level.m_46467_();
		long last = Mercenary.baseFightAt(base);
		// now >= last keeps a fight time ahead of now from being read as recent.
		if ((now >= last && now - last <= FIGHT_WITHIN) || Defence.fightNear(base, now, FIGHT_WITHIN)) {
			return true;
		}
		Vec3 c = Vec3.m_82539_(base);
		// The box reaches 8 up and down; the horizontal test keeps it to 16 blocks around the
		// base.
		return !level.m_6443_(LivingEntity.class, new AABB(c, c).m_82377_(FOE_NEAR_BASE, 8.0D, FOE_NEAR_BASE),
				e -> MercRules.foe(e) && HomeRegistry.horizontalSq(e.m_20185_(), e.m_20189_(), base) <= 16.0D * 16.0D).isEmpty();
	}

	/**
	 * The nearest recent breach of the base that the sapper can barricade
	 * from a reachable standing cell. Null when there is none, or once more
	 * than MAX_PATHED candidates have been tried.
	 */
	@Nullable
	public static Plan plan(ServerLevel level, Mercenary m) {
		BlockPos base = m.base();
		if (base == null) {
			return null;
		}
		long today = ModDays.day(level);
		// Holes from today and yesterday, nearest first, at most MAX_HOLES of them.
		List<DefenceData.Hole> holes = DefenceData.of(level).holesOf(base, today).stream()
				.filter(h -> h.day() >= today - 1L)
				.sorted(Comparator.comparingDouble(h -> h.pos().m_123331_(m.m_20183_()))).limit(MAX_HOLES).toList();
		int pathed = 0;
		for (DefenceData.Hole h : holes) {
			BlockPos cell = foot(level, h.pos());
			if (cell == null || !free(level, cell) || !SapperLand.ok(level, m, cell)
					|| !CounterSappers.ours(level, base, cell)) {
				continue;
			}
			// Only the first MAX_PATHED passing holes get a path search; after that the plan gives
			// up, which bounds the search cost.
			if (++pathed > MAX_PATHED) {
				return null;
			}
			BlockPos stand = standBy(level, m, base, cell);
			if (stand == null) {
				continue;
			}
			BlockPos above = cell.m_7494_();
			BlockState up = NestAccess.state(level, above);
			// Two high only when the cell above is empty with no fluid in it.
			boolean tall = up != null && up.m_60812_(level, above).m_83281_() && up.m_60819_().m_76178_();
			// atan2 in radians turned to degrees, less 90 for block facing; a stand one block west
			// of the cell gives -90.
			float yaw = (float) (Mth.m_14136_(cell.m_123343_() - stand.m_123343_(), cell.m_123341_() - stand.m_123341_()) * 57.2957763671875D)
					- 90.0F;
			return new Plan(cell, tall, stand, yaw);
		}
		return null;
	}

	/**
	 * The cell a barricade goes into for an open breach block: drops up to
	 * DOWN blocks to the first open cell with solid ground under it. Null
	 * when the breach is not open, not loaded, or hangs higher.
	 */
	@Nullable
	static BlockPos foot(ServerLevel level, BlockPos pos) {
		BlockState s = NestAccess.state(level, pos);
		if (s == null || !s.m_60812_(level, pos).m_83281_() || !s.m_60819_().m_76178_()) {
			return null;
		}
		BlockPos cell = pos;
		// Goes down past at most DOWN open cells, then needs ground under the last one.
		for (int i = 0; i < DOWN; i++) {
			BlockPos below = cell.m_7495_();
			BlockState b = NestAccess.state(level, below);
			if (b == null) {
				return null;
			}
			if (!b.m_60812_(level, below).m_83281_()) {
				return cell;
			}
			cell = below;
		}
		// After DOWN steps the cell must still sit on ground.
		BlockState b = NestAccess.state(level, cell.m_7495_());
		return b != null && !b.m_60812_(level, cell.m_7495_()).m_83281_() ? cell : null;
	}

	/**
	 * True when the cell is not already a barricade and no foe stands in or
	 * right by it.
	 */
	static boolean free(ServerLevel level, BlockPos cell) {
		AABB box = new AABB(cell);
		if (FortIndex.at(level, cell) == FortIndex.Kind.BARRICADE) {
			return false;
		}
		Vec3 c = Vec3.m_82512_(cell);
		return level.m_6443_(LivingEntity.class, box.m_82400_(3.0),
				e -> HunterRules.foe(e) && (e.m_20191_().m_82381_(box) || e.m_20238_(c) <= 6.25)).isEmpty();
	}

	/**
	 * A place to set from: a standable cell beside this one, level with it or
	 * one block up or down, inside the base. One the sapper already stands
	 * in needs no walk; otherwise it must be reachable by a safe path. Null
	 * when none is.
	 */
	@Nullable
	static BlockPos standBy(ServerLevel level, Mercenary m, BlockPos base, BlockPos cell) {
		boolean known = BaseInside.known(level, base);
		for (Direction d : Direction.Plane.HORIZONTAL) {
			// Level first, then one up, then one down.
			for (int dy : new int[]{0, 1, -1}) {
				BlockPos c = cell.m_121945_(d).m_6630_(dy);
				if (!NestAccess.loaded(level, c) || !BaseInside.standable(level, c)
						|| (known ? !BaseInside.inside(level, base, c) : !CounterSappers.ours(level, base, c))) {
					continue;
				}
				if (m.m_20183_().equals(c)) {
					return c;
				}
				if (way(level, m, base, SafeFooting.walk(m, base, Vec3.m_82539_(c)))) {
					return c;
				}
			}
		}
		return null;
	}

	/** True when the path reaches its end, has safe footing, and stays on the base's own ground. */
	public static boolean way(ServerLevel level, Mercenary m, @Nullable BlockPos base, @Nullable Path path) {
		return path != null && base != null && path.m_77403_() && SafeFooting.safe(path)
				&& CounterSappers.allOurs(level, base, path);
	}

	/**
	 * Place the planned barricade after checking its cell again, count it
	 * against tonight's sets and tell the owner at most every TELL_EVERY ticks.
	 */
	public static boolean set(ServerLevel level, Mercenary m, Plan plan) {
		BlockPos cell = plan.cell();
		// Checked again because the world may have changed since the plan was made.
		if (!NestAccess.loaded(level, cell) || !free(level, cell) || foot(level, cell) == null
				|| !SapperLand.ok(level, m, cell)) {
			return false;
		}
		long today = ModDays.day(level);
		// Health is at least 1 even if the config gives zero or less.
		int health = Math.max(1, SZConfig.mercsSapperBarricadeHealth());
		if (!BarricadeBlock.set(level, cell, Direction.m_122364_(plan.yaw()), plan.tall(),
				m.ownerId().orElse(null), m.m_20148_(), today, health, health)) {
			return false;
		}
		// The count starts over on the first set of a new day.
		if (m.barricadeDay != today) {
			m.barricadeDay = today;
			m.barricadesTonight = 0;
		}
		m.barricadesTonight++;
		m.m_6674_(InteractionHand.MAIN_HAND);
		level.m_5594_(null, cell, SoundEvents.f_12635_, SoundSource.BLOCKS, 1.0F, 0.8F);
		level.m_5594_(null, cell, SoundEvents.f_11745_, SoundSource.BLOCKS, 0.6F, 1.2F);
		level.m_142346_(m, GameEvent.f_157797_, cell);
		Sappers.testBarricades++;
		long now = level.m_46467_();
		// The second test sends the message when the stored time is ahead of now.
		if (now - m.barricadeToldAt >= TELL_EVERY || now < m.barricadeToldAt) {
			m.barricadeToldAt = now;
			m.tell(Component.m_237110_("zenrovel.merc.sapper.barricade", m.m_7755_()).m_130940_(ChatFormatting.GOLD));
			Sappers.testLine = "zenrovel.merc.sapper.barricade";
		}
		return true;
	}
}
