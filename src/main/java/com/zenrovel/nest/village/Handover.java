package com.zenrovel.nest.village;

import com.zenrovel.ZenroVel;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Hands roped captives over at the pens: when the column reaches the pens the
 * cells' gates are opened, each captive is booked into a cell and walked in,
 * and the gates are shut behind them.
 */
public final class Handover {
    private Handover() {}

    /** How close to the pens front a roped captive must be for a handover to start. */
    public static final double NEAR = 6;
    /** Range around the pens front in which roped captives are gathered. */
    public static final double COLUMN = 14;
    /** How close the opener must be to the gate front for the gate to open. */
    public static final double AT_GATE = 2.5;
    /** Range around the pens front in which a warden is looked for. */
    public static final double WARDEN_NEAR = 32;
    /** Ticks after which the gates open even without an opener at them. */
    public static final long OPEN_WAIT = 100;
    /** Ticks after opening after which stragglers are moved in and the gates shut. */
    public static final long WALK_WAIT = 300;
    /**
     * Villagers walk at this speed; other mobs navigate at 1.6 times it.
     */
    public static final float WALK_SPEED = 0.6f;

    /** One handover: the cell each captive goes to and the gates to open. */
    static final class Job {
        /**
         * Insertion order is booking order, so gates.get(0) is the first captive's cell.
         */
        final Map<UUID, Integer> cells = new LinkedHashMap<>();
        final List<Integer> gates = new ArrayList<>();
        final long since;
        /**
         * Stays -1 until the gates open; every step tests the sign.
         */
        long opened = -1;
        @Nullable UUID rider;

        Job(long since) {
            this.since = since;
        }
    }

    /** Nest-keyed: one handover per nest. */
    private static final Map<Integer, Job> JOBS = new HashMap<>();

    /**
     * True while any running job has this captive booked.
     */
    public static boolean busy(UUID id) {
        for (Job j : JOBS.values()) if (j.cells.containsKey(id)) return true;
        return false;
    }

    /** Whether a cell's gate is in use: by a running job, a conversion, or held open. */
    public static boolean holds(Nest n, int cell) {
        // The hold mask is an int, so only cells 0 to 30 can be held; higher cells count only
        // through a running job.
        return working(n.id, cell)
                || (cell >= 0 && cell < 31 && (n.village.gatesHeld & (1 << cell)) != 0);
    }

    /** Whether a handover or a conversion at this nest is using the cell's gate. */
    public static boolean working(int nestId, int cell) {
        Job j = JOBS.get(nestId);
        return (j != null && j.gates.contains(cell)) || Conversion.working(nestId, cell);
    }

    /** Whether a handover is running at this nest. */
    public static boolean active(int nestId) {
        return JOBS.containsKey(nestId);
    }

    public static void forget(int nestId) {
        JOBS.remove(nestId);
    }

    /** Shuts the gates of every job that opened them and drops all jobs. */
    public static void shutAll(ServerLevel level) {
        for (Map.Entry<Integer, Job> e : JOBS.entrySet()) {
            Nest n = NestManager.byId(level, e.getKey());
            Pens p = n != null ? Pens.of(n, NestManager.layoutCached(n)) : null;
            if (p != null && e.getValue().opened >= 0) shutGates(level, n, p, e.getValue());
        }
        JOBS.clear();
    }

    /** Closes the job's gates and releases the hold on those that are shut or gone. */
    private static void shutGates(ServerLevel level, Nest n, Pens pens, Job job) {
        for (int g : job.gates) {
            if (g >= pens.cells()) continue; // gate no longer part of the pens
            if (NestAccess.loadedAround(level, pens.gate(g))) setGate(level, pens, g, false);
            BlockState st = NestAccess.state(level, pens.gate(g));
            // The hold is dropped only when the gate is shut or is no longer a fence gate. A gate
            // left open, for instance unloaded so setGate was skipped, stays held.
            if (st != null && (!(st.m_60734_() instanceof FenceGateBlock)
                    || !st.m_61143_(FenceGateBlock.f_53341_))) n.village.gatesHeld &= ~(1 << g);
        }
        // Marks the nest data dirty so the changed holds are saved.
        NestManager.data(level).m_77762_();
    }

    /** Whether this rider belongs to a running handover. */
    public static boolean busyRider(UUID rider) {
        for (Job job : JOBS.values()) {
            if (rider.equals(job.rider)) return true;
        }
        return false;
    }

    /** The front of the first gate while a job waits to open, else null. */
    @Nullable
    public static BlockPos gateFor(Nest n, Pens pens) {
        Job j = JOBS.get(n.id);
        return j != null && j.opened < 0 && !j.gates.isEmpty()
                ? pens.gateFront(j.gates.get(0))
                : null;
    }

    /**
     * Advances the nest's handover by one step: start it, open the gates, or walk
     * the captives in and shut the gates. Returns true on the step the gates open.
     */
    static boolean step(ServerLevel level, Nest n, NestBank bank, Pens pens, long t) {
        Job job = JOBS.get(n.id);
        if (job == null) {
            // No new handover while a conversion is acting at this nest.
            if (Conversion.acting(n.id)) return false;
            job = start(level, n, bank, pens, t);
            if (job == null) return false;
        }
        if (job.opened < 0) {
            // The opener is a warden near the pens, else the live rider.
            Mob w = Wardens.live(level, n, Vec3.m_82512_(pens.front()), WARDEN_NEAR);
            // The rider is used only when no warden is found and it is a live mob.
            if (w == null && job.rider != null && level.m_8791_(job.rider) instanceof Mob cb
                    && cb.m_6084_()) w = cb;
            boolean atGate = w != null && w.m_20182_().m_82554_(
                    Vec3.m_82539_(pens.gateFront(job.gates.get(0)))) <= AT_GATE;
            // Gates open when the opener is within 2.5 of the first gate front, or once 100 ticks
            // have passed since the job started.
            if (!atGate && t - job.since < OPEN_WAIT) return false;
            open(level, n, bank, pens, job, t);
            return true;
        }
        boolean allIn = true;
        for (Map.Entry<UUID, Integer> en : job.cells.entrySet()) {
            // Gone or dead captives are skipped and do not hold the gates open.
            if (!(level.m_8791_(en.getKey()) instanceof Mob m) || !m.m_6084_()) continue;
            int cell = en.getValue();
            if (pens.cellAt(m.m_20182_()) == cell) continue;
            // After 300 ticks from opening, stragglers are teleported to spot 1 of their cell.
            if (t - job.opened >= WALK_WAIT) {
                // Out of time: put the straggler straight into its cell.
                BlockPos in = pens.spot(cell, 1);
                m.m_7678_(in.m_123341_() + 0.5, in.m_123342_(), in.m_123343_() + 0.5,
                        m.m_146908_(), 0f);
            } else {
                allIn = false;
                walk(m, pens.spot(cell, 1));
            }
        }
        // Either every live captive is in its cell or time ran out; the job ends and its gates
        // shut.
        if (allIn || t - job.opened >= WALK_WAIT) {
            shutGates(level, n, pens, job);
            JOBS.remove(n.id);
            ZenroVel.LOGGER.info("Nest {}: {} captives handed over at the pens, the gates shut",
                    n.id, job.cells.size());
        }
        return false;
    }

    /**
     * Starts a handover when a roped captive is near the pens front and some pen
     * has room; books every captive of the column into the least filled closed cell.
     */
    @Nullable
    private static Job start(ServerLevel level, Nest n, NestBank bank, Pens pens, long t) {
        Vec3 mouth = Vec3.m_82539_(pens.front());
        List<Mob> ropers = Captives.liveOnRopes(level, n.id, mouth, COLUMN);
        boolean atGate = false;
        // One roped captive within 6 of the front is enough to start.
        for (Mob m : ropers) atGate |= m.m_20182_().m_82554_(mouth) <= NEAR;
        if (!atGate) return null;
        if (Pens.roomiest(n, bank, pens) < 0) return null; // no pen has room
        Job job = new Job(t);
        int[] count = new int[pens.cells()];
        for (Captive c : bank.captives) {
            if (c.where == Captive.Where.PEN && c.cell >= 0 && c.cell < count.length) count[c.cell]++;
        }
        for (Mob m : ropers) {
            // Least filled cell whose gate is not open.
            int best = -1;
            for (int c = 0; c < count.length; c++) {
                // Cells with open gates are skipped. The strict >= keeps the earlier cell on ties,
                // so the lowest-numbered least-filled cell wins.
                if (n.village.cellOpen(c) || (best >= 0 && count[c] >= count[best])) continue;
                best = c;
            }
            // The count is bumped so the column spreads. Example: counts {2,0,0} put the first
            // roper in cell 1 and the second in cell 2.
            count[best]++;
            job.cells.put(m.m_20148_(), best);
            if (!job.gates.contains(best)) job.gates.add(best);
            Captives.Mark mk = Captives.mark(m);
            // The rider comes from the first marked roper.
            if (job.rider == null && mk != null) job.rider = mk.rider();
        }
        JOBS.put(n.id, job);
        return job;
    }

    /** Opens the gates, books the captives into the bank and starts their walks. */
    private static void open(ServerLevel level, Nest n, NestBank bank, Pens pens, Job job, long t) {
        job.opened = t;
        for (int g : job.gates) {
            setGate(level, pens, g, true);
            if (g < 31) n.village.gatesHeld |= 1 << g;
        }
        NestManager.data(level).m_77762_();
        VillageRaid r = bank.village;
        // Iterates a copy so dead or missing captives can be removed from the live map.
        for (Map.Entry<UUID, Integer> en : new ArrayList<>(job.cells.entrySet())) {
            if (!(level.m_8791_(en.getKey()) instanceof Mob m) || !m.m_6084_()) {
                job.cells.remove(en.getKey());
                continue;
            }
            Captives.Mark mk = Captives.mark(m);
            if (m.m_21523_()) m.m_21455_(true, false);
            Captives.hold(m);
            CompoundTag nbt = new CompoundTag();
            // The mob is saved to NBT after Captives.hold, so the record reflects the held state.
            m.m_20086_(nbt);
            Captive c = new Captive(m.m_20148_(), nbt, mk != null ? mk.home() : 0L, t);
            c.out = true;
            c.cell = en.getValue();
            Captives.place(n, bank, c, r);
            // Replaces any earlier record with the same uuid, so a captive is never listed twice.
            bank.captives.removeIf(x -> x.uuid.equals(c.uuid));
            bank.captives.add(c);
            walk(m, pens.spot(en.getValue(), 1));
        }
        if (r != null && job.rider != null
                && level.m_8791_(job.rider) instanceof CowboyZombie cb) {
            Column.ropes(level, r, cb);
        }
        bank.m_77762_();
    }

    /** Opens or closes one cell's fence gate, with its sound, if it is not already so. */
    static void setGate(ServerLevel level, Pens pens, int cell, boolean open) {
        BlockPos g = pens.gate(cell);
        BlockState st = NestAccess.state(level, g);
        if (st == null || !(st.m_60734_() instanceof FenceGateBlock)
                || st.m_61143_(FenceGateBlock.f_53341_) == open) return;
        // Flag 3 is passed through to NestAccess.setBlock.
        NestAccess.setBlock(level, g, st.m_61124_(FenceGateBlock.f_53341_, open), 3);
        level.m_5594_(null, g, open ? SoundEvents.f_11873_ : SoundEvents.f_11872_,
                SoundSource.BLOCKS, 1f, 1f);
    }

    /** Sends the entity walking to a cell: villagers by walk target memory, other mobs by navigation. */
    static void walk(Entity e, BlockPos to) {
        // Villagers walk by their brain's walk target; other mobs walk by direct navigation.
        if (e instanceof Villager v) {
            v.m_6274_().m_21879_(MemoryModuleType.f_26370_,
                    new WalkTarget(new BlockPosTracker(to), WALK_SPEED, 0));
        } else if (e instanceof Mob m) {
            m.m_21573_().m_26519_(to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5,
                    WALK_SPEED * 1.6);
        }
    }

    /** Drops all jobs. */
    public static void clear() {
        JOBS.clear();
    }
}
