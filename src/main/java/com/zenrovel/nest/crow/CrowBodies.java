package com.zenrovel.nest.crow;

import com.zenrovel.ZenroVel;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.raid.RaidLoot;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The live-body registry and its death and despawn handling. A live crow
 * carries its loot itself, and its state is written into the nest the moment
 * it ends: banking delivers the carried stack, frees its slots, files its
 * report and returns its share to the outing or home count; death only
 * updates the counts.
 *
 * Ordering is insertion order so iteration is deterministic.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class CrowBodies {
	private CrowBodies() {
	}

	/** Sweep tick modulus (1 s). */
	public static final int SWEEP = 20;
	/** How long a leave-crow lingers before it is banked. */
	public static final int LEAVE_TICKS = 600;
	/** Estimated flight ticks per block, used unless a fixed flight time is set. */
	public static final double PAPER_TICKS_PER_BLOCK = 2.5D;
	/** Radius for the per-player crow cap. */
	public static final double PLAYER_RANGE = 64.0D;

	/** Insertion-ordered: iteration order is deliberately deterministic. */
	private static final Map<UUID, CrowEntity> LIVE = new LinkedHashMap<>();

	/**
	 * Set after the first banking failure so only one error is logged per server run; clear()
	 * resets it.
	 */
	private static boolean faulted;

	/**
	 * Also resets the dive-turn, slot and rule state, so those never outlive the register across a
	 * server restart.
	 */
	public static void clear() {
		faulted = false;
		LIVE.clear();
		DiveTurns.clear();
		CrowSlots.clear();
		CrowRules.clear();
	}

	public static boolean isLive(CrowEntity crow) {
		// Compared by identity, not just by UUID, so a stale or duplicate entity sharing the UUID
		// is not treated as live.
		return LIVE.get(crow.m_20148_()) == crow;
	}

	public static int liveTotal() {
		return LIVE.size();
	}

	/** Live crows within range of a point, any owner. */
	public static int liveNear(Vec3 pos, double range) {
		int count = 0;
		double r2 = range * range;
		for (CrowEntity crow : LIVE.values()) {
			if (crow.m_20182_().m_82557_(pos) <= r2) {
				count++;
			}
		}
		return count;
	}

	/** Live crows within range of a point on a given job. */
	public static int liveNear(Vec3 pos, double range, CrowJob job) {
		int count = 0;
		double r2 = range * range;
		for (CrowEntity crow : LIVE.values()) {
			if (crow.job() == job && crow.m_20182_().m_82557_(pos) <= r2) {
				count++;
			}
		}
		return count;
	}

	/** Live crows of a nest, optionally of one outing. */
	public static List<CrowEntity> bodiesOf(int nestId, int outing) {
		List<CrowEntity> out = new ArrayList<>(2);
		for (CrowEntity crow : LIVE.values()) {
			// Removed or dying bodies are excluded even while still registered, so home and outing
			// caps see only crows that can still act. An outing below zero matches every outing.
			if (crow.nestId() == nestId && (outing < 0 || crow.outing() == outing)
				&& !crow.m_213877_() && !crow.m_21224_()) {
				out.add(crow);
			}
		}
		return out;
	}

	public static boolean hasBody(UUID uuid) {
		return LIVE.containsKey(uuid);
	}

	/** Where a crow of this nest comes home to: the tree, or above the gate. */
	public static Vec3 homeOf(Nest n) {
		BlockPos tree = n.crows.tree.pos;
		return tree != null ? Vec3.m_82539_(tree.m_6630_(9)) : Vec3.m_82539_(n.gate().m_6630_(2));
	}

	/** Planned flight length to a nest, in ticks. */
	public static long eta(Nest n, Vec3 from, CrowSettings s) {
		if (s.flightTicks() >= 0) {
			return s.flightTicks();
		}
		Vec3 home = homeOf(n);
		double dx = home.f_82479_ - from.f_82479_;
		double dz = home.f_82481_ - from.f_82481_;
		// Flight length is horizontal only: 40 blocks away gives round(40 * 2.5) = 100 ticks.
		return Math.round(Math.sqrt(dx * dx + dz * dz) * PAPER_TICKS_PER_BLOCK);
	}

	/**
	 * Spawn a crow already booked into its outing ledger. Returns null when the
	 * register is at capacity, the per-player cap is reached, the spot is not
	 * entity-ticking, the nest is gone, or the outing or home share is spent.
	 */
	@Nullable
	public static CrowEntity spawn(ServerLevel level, Vec3 at, CrowJob job, int nestId, int outingId,
			@Nullable UUID target) {
		CrowSettings s = CrowSettings.get();
		if (LIVE.size() >= s.maxLive()) {
			return null;
		}
		// Which player's cap this crow counts against: its target's position, else the spawn point.
		Vec3 anchor = at;
		if (target != null && level.m_46003_(target) instanceof ServerPlayer p && p.m_9236_() == level) {
			anchor = p.m_20182_();
		}
		if (liveNear(anchor, PLAYER_RANGE) >= s.maxPerPlayer()) {
			return null;
		}
		if (!NestAccess.entityTicking(level, BlockPos.m_274446_(at))) {
			return null;
		}
		Nest n = null;
		CrowOuting o = null;
		if (nestId != 0) {
			n = NestManager.byId(level, nestId);
			if (n == null || !n.isAlive() || n.dissolved) {
				return null;
			}
			if (outingId == 0) {
				// A home crow is limited by how many home crows are already flying, not by
				// spending a count; the home count is never lowered at spawn.
				if (bodiesOf(nestId, 0).size() >= n.crows.home) {
					return null;
				}
			} else {
				o = n.crows.outing(outingId);
				if (o == null || o.n <= 0) {
					return null;
				}
			}
		}
		CrowEntity crow = ModEntities.CROW.get().m_20615_(level);
		if (crow == null) {
			return null;
		}
		crow.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, level.f_46441_.m_188501_() * 360.0F, 0.0F);
		if (!level.m_45786_(crow)) {
			return null;
		}
		crow.setUp(job, nestId, outingId, target, n != null ? homeOf(n) : null, s);
		// Registered before the entity is added, because the join hook cancels any non-wild crow
		// that is not already live.
		LIVE.put(crow.m_20148_(), crow);
		if (!level.m_7967_(crow)) {
			// If the add still fails, the entry is removed so the register never holds a crow that
			// is not in the world.
			LIVE.remove(crow.m_20148_());
			return null;
		}
		if (o != null) {
			// The outing share is spent only after the crow is surely in the world, so a failed
			// spawn costs nothing.
			o.n--;
			o.live++;
			dirty(level);
		}
		return crow;
	}

	// ── carry: the mainhand, mirrored into the outing ──────────────────────────

	/** Put a stack in a crow's mainhand and mirror it into its outing's carry list. */
	public static void give(ServerLevel level, CrowEntity crow, ItemStack stack) {
		// The hand and the outing record each get their own copy, so later changes to one do not
		// show in the other.
		crow.m_8061_(EquipmentSlot.MAINHAND, stack.m_41777_());
		CrowOuting o = outingOf(level, crow);
		if (o != null) {
			// Any earlier record for this crow is dropped first, so each crow has at most one
			// carry entry; an empty stack just clears it.
			o.takeCarry(crow.m_20148_());
			if (!stack.m_41619_()) {
				o.carry.add(new CrowOuting.Carry(crow.m_20148_(), stack.m_41777_()));
			}
			dirty(level);
		}
	}

	/** A crow put its load down: forget the outing's record of it. */
	public static void dropped(ServerLevel level, CrowEntity crow) {
		CrowOuting o = outingOf(level, crow);
		if (o != null && o.takeCarry(crow.m_20148_()) != null) {
			dirty(level);
		}
	}

	/** The outing a crow flies for, if its nest and outing still exist. */
	@Nullable
	private static CrowOuting outingOf(ServerLevel level, CrowEntity crow) {
		if (crow.nestId() == 0) {
			return null;
		}
		Nest n = NestManager.byId(overworld(level), crow.nestId());
		return n != null ? n.crows.outing(crow.outing()) : null;
	}

	/** Nest data lives in the overworld; falls back to the given level without a server. */
	private static ServerLevel overworld(ServerLevel level) {
		return level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
	}

	static void dirty(ServerLevel level) {
		NestManager.data(overworld(level)).m_77762_();
	}

	// ── banking: the one instant a crow's state becomes the world ────────────

	/**
	 * Write this crow's carried loot, its final report, and its population
	 * accounting into the nest, then remove it. Idempotent — a second call finds
	 * it already banked and does nothing; a dying crow is left to death handling.
	 *
	 * The loot is delivered whether or not the nest is still standing; a
	 * dissolved or dead nest accepts the load but not the population return.
	 *
	 * {@code inLeaveEvent}: the entity is already leaving its level, so it is
	 * not discarded here and an orphaned crow's loot is not dropped.
	 */
	public static void bank(ServerLevel level, CrowEntity crow, boolean inLeaveEvent) {
		// Identity check makes a repeat call a no-op; a dying crow is left for onDeath so it is
		// not both banked and counted lost.
		if (LIVE.get(crow.m_20148_()) != crow || crow.m_21224_()) {
			return;
		}
		// Removed from the register first, so a re-entrant leave event during discard finds it
		// gone and does nothing.
		LIVE.remove(crow.m_20148_());
		ServerLevel overworld = overworld(level);
		long now = overworld.m_46467_();
		DiveTurns.forget(crow.m_20148_(), now);
		CrowSlots.forget(crow.m_20148_());
		ItemStack carried = crow.m_21205_().m_41777_();
		// The hand is emptied before delivery so the discard below cannot drop a second copy.
		crow.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
		Nest n = crow.nestId() != 0 ? NestManager.byId(overworld, crow.nestId()) : null;
		if (n != null) {
			CrowSettings s = CrowSettings.get();
			// The load arrives when the flight home would have ended.
			long due = now + eta(n, crow.m_20182_(), s);
			CrowOuting ledger = n.crows.outing(crow.outing());
			// The outing's carry record stands in when the hand came back empty.
			ItemStack mirror = ledger != null ? ledger.takeCarry(crow.m_20148_()) : null;
			if (carried.m_41619_() && mirror != null) {
				carried = mirror;
			}
			if (!carried.m_41619_()) {
				tally(n, carried);
				deliver(overworld, n, carried, due);
			}
			fileReport(n, crow, due);
			// A day-errand crow coming back ends its outing.
			if (ledger != null && !ledger.done && ledger.job.dayErrand() && crow.job() == ledger.job) {
				CrowDirector.end(overworld, n, ledger, now, s, null);
			}
			// Population shares are returned only to a standing nest; the loot above went in
			// regardless.
			if (n.isAlive() && !n.dissolved) {
				if (ledger != null) {
					ledger.live = Math.max(0, ledger.live - 1);
					ledger.n++;
					if (ledger.done) {
						ledger.back = Math.max(ledger.back, due);
					}
				} else if (crow.outing() != 0) {
					// A crow with an outing id whose ledger no longer exists goes back to the home
					// count, capped at 24. A home crow (outing 0) returns nothing, since spawning
					// never took from that count.
					n.crows.home = Math.min(CrowFlock.MAX_HOME, n.crows.home + 1);
				}
			}
			dirty(overworld);
		} else if (!carried.m_41619_() && !inLeaveEvent) {
			// Orphaned: no nest to bank into, so the loot is dropped where the crow is.
			crow.m_19983_(carried);
		}
		if (!inLeaveEvent) {
			// Inside a leave event the entity is already being removed, so discarding it again is
			// skipped.
			crow.m_146870_();
		}
	}

	/** File a crow's in-air read into the nest that sent it, pruning to the bound. */
	static void fileReport(Nest n, CrowEntity crow, long due) {
		CrowFlock.Report r = crow.report();
		crow.setReport(null);
		if (r == null || !n.isAlive() || n.dissolved) {
			return;
		}
		r.at = due;
		List<CrowFlock.Report> reports = n.crows.reports;
		// Keeps at most four reports, dropping the oldest.
		if (reports.size() >= CrowFlock.MAX_REPORTS) {
			reports.remove(0);
		}
		reports.add(r);
	}

	/** Count a brought-back load as meat or as stolen goods. */
	static void tally(Nest n, ItemStack stack) {
		if (CrowRules.meat(stack)) {
			n.crows.stats.meat += stack.m_41613_();
		} else {
			n.crows.stats.stolen += stack.m_41613_();
		}
	}

	/**
	 * Record a brought-back stack, put it into the nest's hollow, and send
	 * whatever does not fit on to the treasury.
	 */
	public static void deliver(ServerLevel overworld, Nest n, ItemStack stack, long due) {
		// Chronicled before storing, whatever it ends up in.
		Chronicle.crowBrought(overworld, n, stack);
		ItemStack rest = CrowHollow.deliver(overworld, n, stack);
		if (!rest.m_41619_()) {
			treasury(overworld, n, rest, due);
		}
	}

	/**
	 * Deposit a leftover stack into the treasury; what it cannot take goes
	 * onto the nest bank's raid wagon.
	 */
	static void treasury(ServerLevel overworld, Nest n, ItemStack stack, long due) {
		ItemStack rest = Treasury.depositCached(overworld, n, stack, due);
		if (!rest.m_41619_()) {
			NestBank bank = NestManager.bank(overworld, n);
			RaidLoot.wagon(bank).add(rest, due);
			bank.m_77762_();
		}
	}

	// ── the sweep ─────────────────────────────────────────────────────────────

	/**
	 * Handle removed bodies, and bank crows that left ticking range, outstayed
	 * a leave, are out of every real player's view, or lost their nest. A
	 * banking exception discards that one crow; it never reaches the server
	 * tick loop.
	 */
	public static void sweep(ServerLevel level, long t) {
		if (LIVE.isEmpty()) {
			return;
		}
		CrowSettings s = CrowSettings.get();
		double view = s.view();
		// Iterates a copy because banking removes entries from LIVE.
		for (CrowEntity crow : new ArrayList<>(LIVE.values())) {
			try {
				sweep(level, crow, t, view);
			} catch (RuntimeException e) {
				fault(crow, e);
			}
		}
	}

	private static void sweep(ServerLevel level, CrowEntity crow, long t, double view) {
		// A body removed without a leave event reaching the register is settled here through the
		// same path as onLeave.
		if (crow.m_213877_()) {
			gone(level, crow);
			return;
		}
		if (crow.m_21224_()) {
			return; // dying; onDeath books it
		}
		ServerLevel at = (ServerLevel) crow.m_9236_();
		boolean bank = !NestAccess.entityTicking(at, crow.m_20183_())
			// A leave-crow lingering past its time is banked.
			|| crow.job() == CrowJob.LEAVE && t - crow.jobSince() > LEAVE_TICKS
			// So is one no real player can see.
			|| !inView(at, crow, view);
		// The nest lookup runs only when nothing else already asked for banking.
		if (!bank && crow.nestId() != 0) {
			Nest n = NestManager.byId(overworld(level), crow.nestId());
			bank = n == null || !n.isAlive() || n.dissolved;
		}
		if (bank) {
			bank(at, crow, false);
		}
	}

	/** Banking a crow threw: drop it from the register, discard it, log once. */
	private static void fault(CrowEntity crow, RuntimeException e) {
		// Two-argument remove, so an entry already replaced by another entity under the same UUID
		// is left alone.
		LIVE.remove(crow.m_20148_(), crow);
		if (!crow.m_213877_()) {
			try {
				crow.m_146870_();
			} catch (RuntimeException again) {
				e.addSuppressed(again);
			}
		}
		if (!faulted) {
			faulted = true;
			ZenroVel.LOGGER.error("Smart Zombies: banking a crow failed; it is discarded (logged once)", e);
		}
	}

	/** Whether any real player of the level stands within view range. */
	private static boolean inView(ServerLevel level, Entity crow, double view) {
		for (ServerPlayer player : level.m_6907_()) {
			if (NestManager.isRealPlayer(player)) {
				double dx = player.m_20185_() - crow.m_20185_();
				double dz = player.m_20189_() - crow.m_20189_();
				if (dx * dx + dz * dz <= view * view) {
					return true;
				}
			}
		}
		return false;
	}

	// ── death and despawn ─────────────────────────────────────────────────────

	/**
	 * Bank every live body, each in its own level. Runs on server stopping
	 * while chunks are still up.
	 */
	public static void bankAll(ServerLevel level) {
		for (CrowEntity crow : new ArrayList<>(LIVE.values())) {
			// Checked here, not only in bank(), because bank() would return early and leave the
			// entry behind.
			if (crow.m_21224_()) {
				// Dying crows are booked by death handling; drop the stale entry.
				LIVE.remove(crow.m_20148_());
				continue;
			}
			try {
				bank((ServerLevel) crow.m_9236_(), crow, false);
			} catch (RuntimeException e) {
				fault(crow, e);
			}
		}
	}

	/**
	 * Lowest priority, so a handler that cancels the death runs first.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof CrowEntity crow
			&& crow.m_9236_() instanceof ServerLevel level && LIVE.get(crow.m_20148_()) == crow) {
			died(level, crow);
		}
	}

	/**
	 * Book a crow's death: free its slots, lower its outing's live count (or
	 * the home count for a home crow), and count the loss. Its load is not
	 * delivered.
	 */
	private static void died(ServerLevel level, CrowEntity crow) {
		LIVE.remove(crow.m_20148_());
		ServerLevel overworld = overworld(level);
		DiveTurns.forget(crow.m_20148_(), overworld.m_46467_());
		CrowSlots.forget(crow.m_20148_());
		Nest n = crow.nestId() != 0 ? NestManager.byId(overworld, crow.nestId()) : null;
		if (n != null) {
			CrowOuting ledger = n.crows.outing(crow.outing());
			if (ledger != null) {
				ledger.live = Math.max(0, ledger.live - 1);
			} else if (crow.outing() == 0) {
				// Only home crows lower the home count; a crow whose outing ledger is gone lowers
				// nothing.
				n.crows.home = Math.max(0, n.crows.home - 1);
			}
			n.crows.stats.lost++;
			dirty(overworld);
		}
	}

	/**
	 * A crow left its level. KILLED or dying counts as death; any other removal
	 * banks, from inside the leave event.
	 */
	@SubscribeEvent
	public static void onLeave(EntityLeaveLevelEvent event) {
		if (event.getEntity() instanceof CrowEntity crow
			&& event.getLevel() instanceof ServerLevel level && LIVE.get(crow.m_20148_()) == crow) {
			gone(level, crow);
		}
	}

	private static void gone(ServerLevel level, CrowEntity crow) {
		// KILLED removal or a dying crow goes through death booking even if no death event reached
		// the register.
		if (crow.m_146911_() == Entity.RemovalReason.KILLED || crow.m_21224_()) {
			died(level, crow);
		} else {
			bank(level, crow, true);
		}
	}

	// ── join interception ──────────────────────────────────────────────────

	/**
	 * Non-wild crows enter the world through {@link #spawn} only; any other
	 * one joining a server level is cancelled.
	 */
	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		if (event.getEntity() instanceof CrowEntity crow
			&& !event.getLevel().m_5776_() && crow.job() != CrowJob.WILD && !isLive(crow)) {
			event.setCanceled(true);
		}
	}

	// ── server lifecycle ────────────────────────────────────────────────────

	@SubscribeEvent
	public static void onServerStarting(ServerStartingEvent event) {
		clear();
	}

	/**
	 * High priority, so bodies are banked before other stopping handlers run, while chunks and
	 * nest data are still available.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onServerStopping(ServerStoppingEvent event) {
		ServerLevel overworld = event.getServer().m_129783_();
		if (overworld != null) {
			bankAll(overworld);
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		clear();
	}
}
