package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.plan.RoomType;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Opens and seals the nest's gate according to the time of day. Only cells the nest sealed itself
 * (tracked in gateMask) are ever opened again.
 */
public final class GateControl {
    private GateControl() {}

    /** Day-time window in which the gate should be sealed: from SEAL_FROM until OPEN_FROM. */
    public static final long SEAL_FROM = 23000L;
    public static final long OPEN_FROM = 13000L;
    public static final int UNSEAL_TICKS = 20;
    public static final int SEAL_TICKS = 15;

    /** Should the gate be sealed at this day-time? False whenever the config switch is off. */
    public static boolean wantSealed(long dayTime) {
        // floorMod keeps the time of day in 0..23999 even for negative day-time, e.g. -1000
        // becomes 23000, which counts as sealed.
        long tod = Math.floorMod(dayTime, 24000L);
        // The window wraps past midnight, so it is an OR: sealed for 23000..23999 and 0..12999,
        // open for 13000..22999.
        return SZConfig.NEST_SEAL_GATE.get() && (tod >= SEAL_FROM || tod < OPEN_FROM);
    }

    /**
     * Places or removes the seal blocks to match the desired state — only removing cells we placed
     * ourselves (gateMask) — and records it. Returns blocks changed.
     */
    public static int syncSilent(ServerLevel level, Nest nest, NestLayout layout, Mob actor) {
        boolean seal = wantSealed(level.m_46468_());
        BlockState sealState = layout.gateSeal();
        List<BlockPos> cells = layout.anchors().sealCells;
        int changed = 0;
        if (seal) {
            // Cell indices are bits of an int mask, so only the first 32 cells are ever sealed or
            // tracked.
            for (int i = 0; i < cells.size() && i < 32; i++) {
                BlockPos c = cells.get(i);
                BlockState cur = NestAccess.state(level, c);
                // Only air-like cells are filled; anything else belongs to someone else and is
                // left alone.
                if (cur == null || !OpSafety.airLike(cur)) continue;
                if (!level.m_45752_(sealState, c, CollisionContext.m_82749_())) continue;
                // The actor is moved to the cell centre so the place event sees it standing at the
                // block being changed.
                actor.m_6027_(c.m_123341_() + 0.5D, c.m_123342_(), c.m_123343_() + 0.5D);
                if (OpSafety.placeWithEvent(level, c, sealState, actor)) {
                    // Only a placement the event allowed sets the bit, so the mask never claims a
                    // cell the nest did not seal.
                    nest.gateMask |= 1 << i;
                    changed++;
                }
            }
        } else {
            // Opening runs from the highest index down, the reverse of sealing order.
            for (int i = Math.min(cells.size(), 32) - 1; i >= 0; i--) {
                if ((nest.gateMask & (1 << i)) == 0) continue;
                BlockPos c = cells.get(i);
                BlockState cur = NestAccess.state(level, c);
                // A null state is skipped without touching the mask, so the bit survives until the
                // cell can be read again.
                if (cur == null) continue;
                if (cur != sealState) {
                    nest.gateMask &= ~(1 << i); // changed by someone else — hands off
                    continue;
                }
                // Removal goes through the destroy event so other mods may veto it.
                actor.m_6027_(c.m_123341_() + 0.5D, c.m_123342_(), c.m_123343_() + 0.5D);
                if (ForgeEventFactory.onEntityDestroyBlock(actor, c, cur)) {
                    NestAccess.setBlock(level, c, Blocks.f_50016_.m_49966_(), 3);
                    nest.gateMask &= ~(1 << i);
                    changed++;
                }
            }
        }
        // The desired state is recorded even if some cells could not be changed.
        nest.gateSealed = seal;
        return changed;
    }

    /**
     * Seals every free gate cell right away, regardless of the time of day, provided the gate room
     * is built and loaded. Returns the number of blocks placed.
     */
    public static int forceSeal(ServerLevel level, Nest nest, NestLayout layout, Mob actor) {
        int gateUnit = layout.roomUnit(RoomType.GATE);
        // unitState 2 is the value taken here as the gate room being built; the halo chunks must
        // be loaded before any block is read or placed.
        if (!SZConfig.NEST_SEAL_GATE.get() || gateUnit < 0 || gateUnit >= nest.unitState.length
                || nest.unitState[gateUnit] != 2 || !NestAccess.allLoaded(level, layout.haloChunks(gateUnit))) {
            return 0;
        }
        BlockState seal = layout.gateSeal();
        List<BlockPos> cells = layout.anchors().sealCells;
        int n = 0;
        // ownWork is raised around the nest's own edits and lowered in finally, so an exception
        // cannot leave it raised.
        NestProtection.ownWork++;
        try {
            for (int i = 0; i < cells.size() && i < 32; i++) {
                BlockPos c = cells.get(i);
                BlockState cur = NestAccess.state(level, c);
                if (cur == null || !OpSafety.airLike(cur)) continue;
                if (!level.m_45752_(seal, c, CollisionContext.m_82749_())) continue;
                actor.m_6027_(c.m_123341_() + 0.5D, c.m_123342_(), c.m_123343_() + 0.5D);
                if (OpSafety.placeWithEvent(level, c, seal, actor)) {
                    nest.gateMask |= 1 << i;
                    n++;
                }
            }
        } finally {
            NestProtection.ownWork--;
        }
        // Marked sealed even when no cell was free or every placement was refused.
        nest.gateSealed = true;
        return n;
    }

    // --- sealing/opening claims ---
    //
    // Each gate cell can be claimed by one guard at a time, so several guards don't work the same
    // cell. Cells whose place/destroy event was refused are skipped until the sealing state flips.
    // Claims are kept in memory only.
    /** How long a claim holds before another guard may take the cell. */
    private static final int CLAIM_TICKS = 60;

    private static final class Claims {
        /**
         * by holds the claiming guard's entity id per cell, with 0 meaning unclaimed; until is the
         * game time the claim expires.
         */
        final int[] by;
        final long[] until;
        /**
         * refused is a bit mask of cells whose event was vetoed; sealing is the desired state
         * those refusals belong to.
         */
        int refused;
        boolean sealing;

        Claims(int n) {
            this.by = new int[n];
            this.until = new long[n];
        }
    }

    /**
     * Weak keys let a discarded Nest drop its claims without an explicit clear.
     */
    private static final Map<Nest, Claims> CLAIMS = new WeakHashMap<>();

    private static Claims claims(ServerLevel level, Nest nest, int n) {
        Claims c = CLAIMS.get(nest);
        // A change in the cell count rebuilds the claims, dropping all claims and refusals.
        if (c == null || c.by.length != n) {
            c = new Claims(n);
            CLAIMS.put(nest, c);
        }
        boolean seal = wantSealed(level.m_46468_());
        // Refusals only hold for one sealing phase, so a flip gives every cell another try.
        if (c.sealing != seal) { // the desired state flipped: forget earlier refusals
            c.sealing = seal;
            c.refused = 0;
        }
        return c;
    }

    /** Preconditions for guards working the gate: switch on, gate room built, griefing allowed. */
    private static boolean guardsMay(ServerLevel level, Nest nest, NestLayout layout) {
        int gate = layout.roomUnit(RoomType.GATE);
        return SZConfig.NEST_SEAL_GATE.get() && gate >= 0 && gate < nest.unitState.length
                && nest.unitState[gate] == 2
                && NestManager.griefing(level, nest);
    }

    /** Whether any unrefused gate cell is free and could be sealed now. */
    public static boolean needsSealing(ServerLevel level, Nest nest, NestLayout layout) {
        if (!wantSealed(level.m_46468_()) || !guardsMay(level, nest, layout)) return false;
        List<BlockPos> cells = layout.anchors().sealCells;
        Claims c = claims(level, nest, cells.size());
        BlockState seal = layout.gateSeal();
        for (int i = 0; i < cells.size() && i < 32; i++) {
            BlockState cur = NestAccess.state(level, cells.get(i));
            if (cur != null && (c.refused & (1 << i)) == 0 && OpSafety.airLike(cur)
                    && level.m_45752_(seal, cells.get(i), CollisionContext.m_82749_())) return true;
        }
        return false;
    }

    /** Whether any unrefused cell we sealed ourselves still holds the seal and should be opened. */
    public static boolean needsOpening(ServerLevel level, Nest nest, NestLayout layout) {
        if (wantSealed(level.m_46468_()) || !guardsMay(level, nest, layout)) return false;
        List<BlockPos> cells = layout.anchors().sealCells;
        Claims c = claims(level, nest, cells.size());
        BlockState seal = layout.gateSeal();
        for (int i = 0; i < cells.size() && i < 32; i++) {
            // Here i is below 32, so i & 31 equals i and the shift is the same as elsewhere.
            if ((nest.gateMask & (1 << (i & 31))) != 0 && (c.refused & (1 << i)) == 0
                    && NestAccess.state(level, cells.get(i)) == seal) return true;
        }
        return false;
    }

    /** Claims a sealed cell of ours for this guard to open, or returns -1 if none is available. */
    public static int claimOpen(ServerLevel level, Nest nest, NestLayout layout, Mob guard) {
        List<BlockPos> cells = layout.anchors().sealCells;
        Claims c = claims(level, nest, cells.size());
        BlockState seal = layout.gateSeal();
        long now = level.m_46467_();
        for (int i = Math.min(cells.size(), 32) - 1; i >= 0; i--) {
            if ((nest.gateMask & (1 << i)) == 0 || (c.refused & (1 << i)) != 0) continue;
            BlockState cur = NestAccess.state(level, cells.get(i));
            if (cur == null) continue;
            // A cell whose block changed since sealing is given up, so it is never broken again.
            if (cur != seal) {
                nest.gateMask &= ~(1 << i); // no longer our seal — hands off
                continue;
            }
            if (take(c, i, guard, now)) return i;
        }
        return -1;
    }

    /** Claims a free cell for this guard to seal, or returns -1 if none is available. */
    public static int claimSeal(ServerLevel level, Nest nest, NestLayout layout, Mob guard) {
        List<BlockPos> cells = layout.anchors().sealCells;
        Claims c = claims(level, nest, cells.size());
        BlockState seal = layout.gateSeal();
        long now = level.m_46467_();
        for (int i = 0; i < cells.size() && i < 32; i++) {
            BlockState cur = NestAccess.state(level, cells.get(i));
            if (cur == null || (c.refused & (1 << i)) != 0 || !OpSafety.airLike(cur)
                    || !level.m_45752_(seal, cells.get(i), CollisionContext.m_82749_())) continue;
            if (take(c, i, guard, now)) return i;
        }
        return -1;
    }

    private static boolean take(Claims c, int i, Mob guard, long now) {
        // A cell can be taken if it is free, already held by this guard, or its claim expired; at
        // now == until it is still held.
        if (c.by[i] != guard.m_19879_() && c.by[i] != 0 && now <= c.until[i]) return false;
        c.by[i] = guard.m_19879_();
        // E.g. a claim taken at tick 1000 blocks other guards through tick 1060.
        c.until[i] = now + CLAIM_TICKS;
        return true;
    }

    /** Frees every claim this guard holds in this nest. */
    public static void release(Nest nest, Mob guard) {
        Claims c = CLAIMS.get(nest);
        if (c == null) return;
        // Only this guard's ids are cleared; their until values stay, which is harmless once by is
        // 0.
        for (int i = 0; i < c.by.length; i++) if (c.by[i] == guard.m_19879_()) c.by[i] = 0;
    }

    /** Breaks the seal at cell {@code i} under protection bypass. Returns whether the seal was removed. */
    public static boolean open(ServerLevel level, Nest nest, NestLayout layout, int i, Mob guard) {
        BlockPos c = layout.anchors().sealCells.get(i);
        BlockState cur = NestAccess.state(level, c);
        Claims claims = claims(level, nest, layout.anchors().sealCells.size());
        // The claim is dropped first, so it is freed on every return path, including early
        // failure.
        claims.by[i] = 0;
        // Only a cell still holding our seal and marked in gateMask may be broken.
        if (cur != layout.gateSeal() || (nest.gateMask & (1 << i)) == 0) return false;
        NestProtection.ownWork++;
        try {
            if (!ForgeEventFactory.onEntityDestroyBlock(guard, c, cur)) { // vetoed: don't retry this cell
                // A veto marks the cell refused until the desired state flips, so guards stop
                // retrying it.
                claims.refused |= 1 << i;
                return false;
            }
            // The block is destroyed without drops.
            level.m_46953_(c, false, guard);
            NestAccess.changes++;
        } finally {
            NestProtection.ownWork--;
        }
        nest.gateMask &= ~(1 << i);
        // gateSealed clears only once no unrefused cell of ours still needs opening.
        if (!needsOpening(level, nest, layout)) nest.gateSealed = false;
        return true;
    }

    /** Places the seal at cell {@code i} under protection bypass. Returns whether it was placed. */
    public static boolean seal(ServerLevel level, Nest nest, NestLayout layout, int i, Mob guard) {
        BlockPos c = layout.anchors().sealCells.get(i);
        BlockState cur = NestAccess.state(level, c);
        BlockState seal = layout.gateSeal();
        Claims claims = claims(level, nest, layout.anchors().sealCells.size());
        claims.by[i] = 0;
        // Placement is allowed only into an air-like cell the seal block could occupy without a
        // collision.
        if (cur == null || !OpSafety.airLike(cur) || !level.m_45752_(seal, c, CollisionContext.m_82749_())) return false;
        NestProtection.ownWork++;
        try {
            // A refused placement marks the cell so it isn't retried until the state flips.
            if (!OpSafety.placeWithEvent(level, c, seal, guard)) {
                claims.refused |= 1 << i;
                return false;
            }
        } finally {
            NestProtection.ownWork--;
        }
        nest.gateMask |= 1 << i;
        SoundType st = seal.m_60827_();
        // Volume and pitch are derived from the block's sound type, e.g. volume 1.0 gives (1.0 +
        // 1) / 2 = 1.0 and pitch 1.0 gives 0.8.
        level.m_5594_(null, c, st.m_56777_(), SoundSource.BLOCKS,
                (st.m_56773_() + 1.0F) / 2.0F, st.m_56774_() * 0.8F);
        // gateSealed is set only once no unrefused free cell is left to seal.
        if (!needsSealing(level, nest, layout)) nest.gateSealed = true;
        return true;
    }

    /** Drops all claims. */
    public static void clear() {
        // Drops every claim and refusal for all nests at once.
        CLAIMS.clear();
    }
}
