package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.registry.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * The time side of the nest: phase changes with their dusk and dawn events, the
 * construction survey, job assignment ({@link NestJobs}, when {@link Nest#jobsDirty}),
 * the night risers, the guard count, the day crew, the heartbeat, population upkeep
 * and the gate.
 */
public final class NestDirector {
    /** No force-seal while a player is within this distance of the inner gate. */
    public static final double FORCE_SEAL_CLEAR = 24.0;
    /** Volume of the nest heartbeat. */
    public static final float HEARTBEAT_VOLUME = 0.75f;
    /** Ticks after dusk before an unguarded nest opens its gate itself. */
    public static final int GATE_FALLBACK_TICKS = 200;

    private NestDirector() {
    }

    /**
     * Nothing runs until the layout is ready. After survey, a dissolved nest skips everything
     * else.
     */
    public static void tick(ServerLevel level, Nest n, long t) {
        var layout = NestManager.layoutIfReady(n);
        if (layout == null) return;
        long tod = NestClock.tod(level);
        var phase = NestClock.phase(tod);
        if (n.clockPhase != phase) {
            var before = n.clockPhase;
            n.clockPhase = phase;
            if (phase == NestClock.Phase.NIGHT) {
                n.jobsDirty = true;
                n.duskAt = t;
                // before is null on the first tick after load. That tick still marks jobs dirty
                // and sets duskAt, but no horn or dusk event fires.
                if (before != null) {
                    dusk(level, n, layout);
                }
            } else if (phase == NestClock.Phase.DAWN && before != null) {
                NestEvents.onDawn(n);
            }
        }
        NestConstruction.survey(level, n, layout, t);
        if (n.dissolved) return;
        if (n.jobsDirty) NestJobs.assign(level, n);
        NestRecruiting.nightRises(level, n, layout, tod);
        // Reset on every tick, so it turns off as soon as the night ends or the difficulty changes
        // to peaceful.
        n.hatchNight = phase == NestClock.Phase.NIGHT && level.m_46791_() != Difficulty.PEACEFUL;
        int guards = 0;
        for (var entry : n.live) {
            if (entry.job == Job.GUARD && level.m_8791_(entry.uuid) instanceof Mob g && g.m_6084_()) {
                guards++;
            }
        }
        n.guardsLive = guards;
        dayCrew(level, n, phase, t);
        if (n.heart != null && n.heartPlaced && n.heartFrom == null
                && (t + n.id) / 20L % 3 == 0L && NestAccess.loaded(level, n.heart)) {
            level.m_5594_(null, n.heart, ModSounds.NEST_HEARTBEAT.get(), SoundSource.BLOCKS, HEARTBEAT_VOLUME, 0.55f);
        }
        NestPopulation.bumps(level, n, layout);
        // Settle on the hotSince tick and otherwise every ten seconds, staggered by nest id.
        if (t == n.hotSince || (t / 20L + n.id) % 10L == 0L) {
            NestPopulation.settle(level, n, layout);
        }
        gate(level, n, layout, tod, t);
    }

    /**
     * Picks the day crew among the live {@link Job#WORKER}s: those already on it
     * first, then by {@link #trade}. Outside the night, with construction work and
     * not in peaceful, the configured day shift is wanted; the shortfall goes to
     * {@link Nest#dayCrewWanted}.
     */
    private static void dayCrew(ServerLevel level, Nest n, NestClock.Phase phase, long t) {
        // wakeUntil suppresses the day crew until that tick.
        boolean day = phase != NestClock.Phase.NIGHT && t >= n.wakeUntil
                && level.m_46791_() != Difficulty.PEACEFUL;
        int want = day && NestConstruction.hasWork(n, true) ? SZConfig.NEST_DAY_SHIFT.get() : 0;
        List<Mob> workers = new ArrayList<>();
        for (var entry : n.live) {
            if (entry.job == Job.WORKER && level.m_8791_(entry.uuid) instanceof Mob mob
                    && mob.m_6084_() && NestPopulation.linkOf(mob, n.id) != null) {
                workers.add(mob);
            }
        }
        // Sorting current crew first keeps the crew stable from tick to tick; trade only breaks
        // ties. linkOf can't be null here because the filter above checked it.
        workers.sort(Comparator.comparingInt((Mob m) -> NestPopulation.linkOf(m, n.id).dayCrew ? 0 : 1)
                .thenComparingInt(NestDirector::trade));
        int crew = 0;
        for (var mob : workers) {
            var link = NestPopulation.linkOf(mob, n.id);
            // Every sorted worker beyond want has its flag cleared, so the crew never grows past
            // want.
            link.dayCrew = crew < want;
            crew += link.dayCrew ? 1 : 0;
        }
        n.dayCrewWanted = Math.max(0, want - crew);
    }

    /** Day crew order: miners, then diggers, then the rest. */
    static int trade(Mob mob) {
        return switch (Role.of(mob)) {
            case MINER -> 0;
            case DIGGER -> 1;
            default -> 2;
        };
    }

    /** Dusk: a horn at the outer gate if it is loaded, then the dusk event. */
    private static void dusk(ServerLevel level, Nest n, NestLayout layout) {
        var gate = layout.anchors().gateOutside;
        if (NestAccess.loaded(level, gate)) {
            // Plays only when the outer gate's position is loaded.
            level.m_5594_(null, gate, SoundEvents.f_215702_.get(6).m_203334_(), SoundSource.HOSTILE, 3.0f, 0.5f);
        }
        NestEvents.onDusk(n, BloodMoon.isActive(level.m_7654_().m_129783_()));
    }

    /** Force-seals the gate when it should be sealed, or opens it when unguarded past the fallback. */
    private static void gate(ServerLevel level, Nest n, NestLayout layout, long tod, long t) {
        if ((boolean) SZConfig.NEST_SEAL_GATE.get() && level.m_46791_() != Difficulty.PEACEFUL && NestManager.griefing(level, n)) {
            // This uses the raw game time, while the phase checks use tod.
            boolean sealed = GateControl.wantSealed(level.m_46468_());
            // The force-seal window wraps past midnight: from FORCE_SEAL through the end of the
            // day, and from 0 up to DUSK.
            if (sealed && (tod >= NestClock.FORCE_SEAL || tod < NestClock.DUSK)) {
                var inside = Vec3.m_82512_(layout.anchors().gateInside);
                if (!NestManager.playerWithin(level, inside, FORCE_SEAL_CLEAR, true) && GateControl.needsSealing(level, n, layout)) {
                    GateControl.forceSeal(level, n, layout, NestManager.phantom(level));
                }
            } else if (!sealed && n.guardsLive == 0 && t - n.duskAt > GATE_FALLBACK_TICKS
                    && GateControl.needsOpening(level, n, layout)) {
                // Counted as the nest's own work while the gate is synced.
                NestProtection.ownWork++;
                // The finally block restores the counter even if the sync throws, so it can't stay
                // raised.
                try {
                    GateControl.syncSilent(level, n, layout, NestManager.phantom(level));
                } finally {
                    NestProtection.ownWork--;
                }
            }
        }
    }
}
