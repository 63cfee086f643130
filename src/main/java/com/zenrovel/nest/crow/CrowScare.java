package com.zenrovel.nest.crow;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.NestManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Bells rung by real players scare crows away within the configured radius for a while. */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class CrowScare {
	/**
	 * Caps both pending strikes per tick and live scares at the same time.
	 */
	public static final int MAX = 16;
	/** Strikes closer than this extend one scare instead of adding another. */
	public static final double SAME = 4.0;

	/** One bell's scare area. */
	public static final class Scare {
		public final ResourceKey<Level> dimension;
		public final Vec3 at;
		public final double radius;
		/** Level-time deadline. */
		public long until;

		Scare(ResourceKey<Level> dimension, Vec3 at, double radius, long until) {
			this.dimension = dimension;
			this.at = at;
			this.radius = radius;
			this.until = until;
		}

		public boolean covers(Vec3 pos, double extra) {
			double dx = pos.f_82479_ - at.f_82479_;
			double dz = pos.f_82481_ - at.f_82481_;
			double r = radius + extra;
			return dx * dx + dz * dz <= r * r;
		}
	}

	private static final List<Scare> SCARES = new ArrayList<>();
	// Clicks and hits are noted first; the bell itself is checked at the end of the server tick.
	private record Rung(ResourceKey<Level> dimension, BlockPos pos) {}

	private static final List<Rung> PENDING = new ArrayList<>();

	private CrowScare() {
	}

	/**
	 * Lowest priority so this sees the event after other handlers have had their say.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof ServerPlayer player
				&& NestManager.isRealPlayer(player) && level.m_8055_(event.getPos()).m_60734_() instanceof BellBlock) {
			note(level, event.getPos());
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onProjectileImpact(ProjectileImpactEvent event) {
		Entity owner = event.getProjectile().m_19749_();
		// The loaded check comes before reading the block so an impact at an unloaded spot doesn't
		// load a chunk.
		if (event.getRayTraceResult() instanceof BlockHitResult hit && event.getProjectile().m_9236_() instanceof ServerLevel level
				&& owner instanceof ServerPlayer player && NestManager.isRealPlayer(player) && level.m_46749_(hit.m_82425_())
				&& level.m_8055_(hit.m_82425_()).m_60734_() instanceof BellBlock) {
			note(level, hit.m_82425_());
		}
	}

	private static void note(ServerLevel level, BlockPos pos) {
		if (PENDING.size() < MAX && SZConfig.crowsBell()) PENDING.add(new Rung(level.m_46472_(), pos.m_7949_()));
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
		MinecraftServer server = event.getServer();
		for (Rung r : PENDING) {
			ServerLevel level = server != null ? server.m_129880_(r.dimension()) : null;
			// only a bell that has just started shaking counts as rung
			if (level != null && level.m_46749_(r.pos()) && level.m_7702_(r.pos()) instanceof BellBlockEntity bell
					&& bell.f_58814_ && bell.f_58813_ <= 1) {
				ring(level, r.pos(), level.m_46467_());
			}
		}
		// Pending strikes are cleared every tick even when they didn't ring, so stale clicks never
		// carry over.
		PENDING.clear();
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		clear();
	}

	/** Records a strike, extending a nearby scare or adding a new one; null when bells are off. */
	@Nullable
	public static Scare ring(ServerLevel level, BlockPos pos, long now) {
		if (!SZConfig.crowsBell()) return null;
		Vec3 at = Vec3.m_82512_(pos);
		long until = now + SZConfig.crowsBellTicks();
		// Expired scares are pruned only here; scaredAt and live also check the deadline, so
		// leftovers are never treated as live.
		SCARES.removeIf(s1 -> now >= s1.until);
		for (Scare s : SCARES) {
			// Dimension keys are compared by identity, relying on them being interned.
			if (s.dimension == level.m_46472_() && s.at.m_82557_(at) <= SAME * SAME) {
				// Extending never shortens a scare: a second strike 3 blocks away keeps the later
				// of the two deadlines.
				s.until = Math.max(s.until, until);
				return s;
			}
		}
		// full: drop the scare that ends first
		if (SCARES.size() >= MAX) {
			Scare first = SCARES.get(0);
			for (Scare s : SCARES) if (s.until < first.until) first = s;
			SCARES.remove(first);
		}
		// The radius is fixed when the scare is made; a later config change only affects new
		// scares.
		Scare s = new Scare(level.m_46472_(), at, SZConfig.crowsBellRadius(), until);
		SCARES.add(s);
		return s;
	}

	/** The live bell scare covering {@code pos}, or null. */
	@Nullable
	public static Scare scaredAt(Level level, Vec3 pos) {
		return scaredAt(level, pos, 0.0);
	}

	/** As above, with the scare radius widened by {@code extra} blocks. */
	@Nullable
	public static Scare scaredAt(Level level, Vec3 pos, double extra) {
		if (SCARES.isEmpty() || !SZConfig.crowsBell()) return null;
		long now = level.m_46467_();
		for (Scare s : SCARES)
			if (now < s.until && s.dimension == level.m_46472_() && s.covers(pos, extra)) return s;
		return null;
	}

	/** Is this scare unexpired and still tracked? */
	public static boolean live(Scare s, Level level) {
		// Contains is needed too, since a scare dropped as the earliest-ending when the list was
		// full can still be before its deadline.
		return level.m_46467_() < s.until && SCARES.contains(s);
	}

	/** Drops every scare and pending strike. */
	public static void clear() {
		SCARES.clear();
		PENDING.clear();
	}

}
