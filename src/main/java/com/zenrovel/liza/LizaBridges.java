package com.zenrovel.liza;

import com.zenrovel.event.ModDays;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

// Liza's bridges: a slow scan for water or lava up to 16 blocks around her
// spot (or around her), then a planned bridge over the crossing found.
// She only builds where a player is near, up to 3 new bridges a day, keeps a
// short list of the middles she built last, and tells her owner (or, when she
// has none, anyone near) about it.
public final class LizaBridges {
    public static final int SCAN = 16;           // scan radius, blocks
    public static final int COLUMNS = 48;        // columns read per step
    public static final int CHECKS = 2;          // of them, cross() trials per step
    public static final int SCAN_EVERY = 40;     // ticks between scan steps
    public static final int IDLE_WAIT = 20 * 60; // no crossing -> wait this much before rescanning
    public static final long BUDGET_NANOS = 500_000L; // time cap per step
    public static final int PER_DAY = 3;         // max new bridges a day
    public static final int BUILT_KEEP = 16;     // recent middle positions kept
    public static final int TICKS_PER_BLOCK = 20; // 1 block a second

    public static final double NEAR = 32.0;      // "a player near" work gate
    public static final double APART = 24.0;
    public static final double RESUME = 16.0;
    public static final double TELL_OWNER = 48.0; // her owner hears her within this
    public static final double TELL_ANYONE = 24.0; // without an owner, anyone within this

    /**
     * Built once at class load; with SCAN = 16 every offset inside the circle of radius 16 is
     * kept, so dx and dz each stay within -16..16.
     */
    private static final long[] SPIRAL = spiral();

    @Nullable public static BridgeStyle testStyle;       // pin the material (else a coin flip)
    public static int testTicksPerBlock = -1;            // pin the speed (tests)
    @Nullable public static Boolean testOcean;           // pin the ocean logic (tests)
    @Nullable public static BridgePlan lastMade;         // tests: the last plan made

    /** Full reset for tests. */
    static void reset() {
        testStyle = null;
        testTicksPerBlock = -1;
        testOcean = null;
        lastMade = null;
        Rivers.lastReason = null;
    }

    private LizaBridges() {}

    /** Scan offsets, nearest first (x^2+z^2 ascending, then x, then z): each
     *  step takes the next few and is done. Plain longs — packed dx:dz. */
    private static long[] spiral() {
        List<long[]> list = new ArrayList<>();
        for (int x = -SCAN; x <= SCAN; x++) {
            for (int z = -SCAN; z <= SCAN; z++) {
                // Each entry holds the squared distance first, so the sort below can rank by it
                // without a square root.
                if (x * x + z * z <= SCAN * SCAN) list.add(new long[] {x * x + z * z, x, z});
            }
        }
        list.sort((a, b) -> {
            if (a[0] != b[0]) return Long.compare(a[0], b[0]);
            if (a[1] != b[1]) return Long.compare(a[1], b[1]);
            return Long.compare(a[2], b[2]);
        });
        long[] out = new long[list.size()];
        for (int i = 0; i < out.length; i++) {
            // The high 32 bits hold dx and the low 32 bits hold dz, masked so a negative dz does
            // not smear ones into dx. For example, dx = 1, dz = -1 packs as 0x00000001FFFFFFFF.
            out[i] = (list.get(i)[1] << 32) | (list.get(i)[2] & 0xFFFFFFFFL);
        }
        return out;
    }

    /** Scan state kept on Liza. */
    static final class Scan {
        @Nullable BlockPos centre;
        int index;
        long waitUntil;
        final List<Rivers.Crossing> tried = new ArrayList<>();
        void restart(@Nullable BlockPos centre) {
            this.centre = centre;
            this.index = 0;
            tried.clear();
        }
    }

    /** The cheap shared gate: Liza works only wandering, not sad, where she
     *  stands is loaded, and a player is near. */
    public static boolean mayWork(ServerLevel level, Liza liza) {
        if (liza.mode() != LizaMode.WANDER || liza.sadNow()) return false;
        if (!NestAccess.loaded(level, liza.m_20183_())) return false;
        return NestManager.playerWithin(level, liza.m_20182_(), NEAR, true);
    }

    /** Planning also needs the daily cap free and no plan in progress. */
    public static boolean mayPlan(ServerLevel level, Liza liza) {
        return liza.plan() == null
                && liza.bridgesToday(ModDays.day(level)) < PER_DAY
                && mayWork(level, liza);
    }

    /** Per-tick entry: every SCAN_EVERY ticks, one quiet scan step. */
    static void tick(ServerLevel level, Liza liza, long now) {
        // The entity id offsets the beat, so several Lizas spread their scan steps over different
        // ticks instead of all landing on the same one.
        if ((now + liza.m_19879_()) % SCAN_EVERY != 0) return;
        if (!mayPlan(level, liza)) return;
        scanStep(level, liza, now);
    }

    /** One scan step: examine a few columns of the spiral for a crossing and
     *  plan the closest one that fits. True when a plan was made. */
    static boolean scanStep(ServerLevel level, Liza liza, long now) {
        Scan scan = liza.scan;
        // The scan circles her spot when she has one and her feet otherwise. Any change of this
        // centre throws away the partial spiral and the tried list.
        BlockPos centre = liza.spot() != null ? liza.spot() : liza.m_20183_();
        if (!centre.equals(scan.centre)) {
            scan.restart(centre);
            scan.waitUntil = 0L; // a moved spot is a new search, now
        }
        if (now < scan.waitUntil) return false;

        Rivers.Surface world = Rivers.world(level);
        long deadline = System.nanoTime() + BUDGET_NANOS;
        int columns = 0;
        int checks = 0;
        while (scan.index < SPIRAL.length) {
            // The step ends at the first cap reached: 48 columns, 2 cross() trials, or the 0.5 ms
            // budget. The time check needs at least one column read first, so every step makes
            // some progress even on a slow tick.
            if (columns >= COLUMNS || checks >= CHECKS
                    || columns > 0 && System.nanoTime() >= deadline) {
                return false; // budget spent — the spiral remembers the spot
            }
            long off = SPIRAL[scan.index];
            int x = centre.m_123341_() + (int) (off >> 32);
            // The cast to int keeps only the low 32 bits, which gives back the signed dz.
            int z = centre.m_123343_() + (int) off;
            columns++;
            Rivers.Column col = world.at(x, z);
            if (col.kind() != Rivers.Kind.WATER && col.kind() != Rivers.Kind.LAVA) {
                scan.index++;
                continue;
            }
            // The check runs before checks++, so a column inside a crossing already measured costs
            // a column read but not a trial.
            if (covered(scan, x, z)) { // a crossing we already measured: never pay twice
                scan.index++;
                continue;
            }
            checks++;
            // The index advances before cross() runs, so a crossing that throws or fails is not
            // retried at the same offset.
            scan.index++;
            Rivers.Crossing crossing = Rivers.cross(world, x, z);
            if (crossing == null) continue; // no crossing here
            if (plan(level, liza, crossing) != null) {
                scan.restart(centre); // the scan starts anew next bridge
                return true;
            }
            // A crossing that found no fitting plan is kept for the rest of this spiral only.
            // restart() clears it.
            scan.tried.add(crossing); // remembered, so its columns are skipped
        }
        // Reaching the end of the spiral pauses scanning for IDLE_WAIT ticks (1200, a minute). A
        // moved centre ends that pause early.
        scan.restart(centre);          // spiral done without a plan: rest, then try fresh
        scan.waitUntil = now + IDLE_WAIT;
        return false;
    }

    private static boolean covered(Scan scan, int x, int z) {
        for (Rivers.Crossing tried : scan.tried) {
            if (tried.holds(x, z)) return true;
        }
        return false;
    }

    /** Make a bridge plan for a crossing, given the middles she built last.
     *  Null when no plan fits. */
    @Nullable
    static BridgePlan plan(ServerLevel level, Liza liza, Rivers.Crossing crossing) {
        // Without a pinned style, the random boolean picks wood or stone half the time each.
        BridgeStyle style = testStyle != null ? testStyle
                : liza.m_217043_().m_188499_() ? BridgeStyle.WOOD : BridgeStyle.STONE;
        BridgePlan plan = BridgePlan.make(level, liza, crossing, style, liza.builtMiddles());
        if (plan != null) {
            liza.setPlan(plan);
            lastMade = plan;
        }
        return plan;
    }

    /** Plan a bridge at once at the given column, skipping the scan; same
     *  pipeline (gates stay the caller's business). */
    @Nullable
    public static BridgePlan tryAt(ServerLevel level, Liza liza, int x, int z) {
        Rivers.Crossing crossing = Rivers.cross(Rivers.world(level), x, z);
        return crossing != null ? plan(level, liza, crossing) : null;
    }

    /** Ticks per block of building. */
    public static int ticksPerBlock() {
        return testTicksPerBlock > 0 ? testTicksPerBlock : TICKS_PER_BLOCK;
    }

    /** The plan is over: drop it, remember its middle and count it for today.
     *  `whole` adds her line. */
    public static void finish(ServerLevel level, Liza liza, boolean whole) {
        // A second call after the plan is gone does nothing. The middle is recorded and the day
        // counted only once per plan.
        BridgePlan plan = liza.plan();
        if (plan == null) return;
        liza.setPlan(null);
        liza.addBuilt(plan.mid().m_121878_());
        long day = ModDays.day(level);
        // Both finished and unfinished plans count against the daily cap of PER_DAY.
        liza.setBridgesToday(day, liza.bridgesToday(day) + 1);
        if (whole) tell(level, liza, "zenrovel.liza.bridge_done");
    }

    /** Her line when she starts building. */
    public static void tellStart(ServerLevel level, Liza liza) {
        tell(level, liza, "zenrovel.liza.bridge");
    }

    /** Her words: within 48 blocks to her owner, or within 24 to anyone when
     *  she has no owner. */
    static void tell(ServerLevel level, Liza liza, String key) {
        if (liza.ownerId() != null) {
            ServerPlayer owner = liza.ownerHere();
            // Distances are compared squared against 48 * 48 = 2304 to avoid a square root.
            if (owner != null && owner.m_20280_(liza) <= TELL_OWNER * TELL_OWNER) {
                liza.say(owner, key, true);
            }
            // A Liza with an owner never falls back to talking to others, even when the owner is
            // away or absent.
            return; // far away (or not around) she keeps quiet
        }
        for (ServerPlayer player : level.m_6907_()) {
            // Spectators are skipped.
            if (!player.m_5833_() && player.m_20280_(liza) <= TELL_ANYONE * TELL_ANYONE) {
                liza.say(player, key, true);
            }
        }
    }

    /** Append one middle to the recent list, capped at BUILT_KEEP. Pure, for
     *  the tests. */
    static long[] keep(long[] built, long mid) {
        // Only the newest BUILT_KEEP entries are kept, oldest dropped first. For example, 16 kept
        // plus 1 new gives 17, and the first of them goes. The input array is not changed.
        long[] out = Arrays.copyOf(built, built.length + 1);
        out[built.length] = mid;
        return out.length > BUILT_KEEP
                ? Arrays.copyOfRange(out, out.length - BUILT_KEEP, out.length)
                : out;
    }
}
