package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.OpList;
import com.zenrovel.nest.secret.NestExtras;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The throttled patrol: placed build ops are re-read in bounded batches, and any cell whose block has
 * been undone is queued for REPAIR once the repair check accepts it.
 */
public final class RepairSweep {
    private RepairSweep() {}

    /**
     * Call interval used by the scheduler, in its own units.
     */
    public static final int EVERY = 100;
    /** Default block reads per sweep call. */
    public static final int READS = 64;
    /** Cap on queued repairs per nest. */
    public static final int CAP = 256;
    /** Loop step limit per call, so a pass without reads stays finite. */
    private static final int STEPS = READS * 64;
    /** Mine units past the nest's mine base are scanned only every this many cycles. */
    public static final int GALLERY_EVERY = 8;

    /** Fittings (lights, chains, bars, webs, skulls) that the sweep never repairs. */
    public static boolean fitting(BlockState state) {
        Block b = state.m_60734_();
        return b instanceof LanternBlock
            || b instanceof TorchBlock
            || b instanceof CandleBlock
            || b instanceof ChainBlock
            || b instanceof IronBarsBlock
            || b instanceof CampfireBlock
            || b instanceof WebBlock
            || b instanceof AbstractSkullBlock;
    }

    /** @return damage cells queued (first-time discoveries only). */
    public static int sweep(ServerLevel level, Nest n) {
        NestLayout layout = NestManager.layoutIfReady(n);
        if (layout == null || !n.isAlive() || n.dissolved) return 0;
        NestMaterializer.Mines mines = NestMaterializer.minesIfReady(n, layout);
        if (mines == null) return 0;
        NestConstruction.Site s = NestConstruction.site(n);
        int main = layout.units().size();
        int total = main + mines.units.size();
        if (total == 0) return 0;
        n.ensureUnits(total);
        int reads = SZConfig.testNestRepairOps >= 0 ? SZConfig.testNestRepairOps : READS;
        LongSet owned = NestExtras.owned(n);
        int u = s.sweepUnit;
        int k = s.sweepOffset;
        int queued = 0, steps = 0, wraps = 0;
        // The loop stops when the read budget runs out, the step cap is hit, or the repair queue
        // reaches CAP. The cursor persists in the site, so the next call resumes where this one
        // stopped.
        while (reads > 0 && steps++ < STEPS && s.repairs.size() < CAP) {
            if (u >= end(n, s, main, total)) { // past this cycle's region: wrap (at most once per call)
                u = 0; k = 0; s.sweepCycle++;
                // At most one wrap is allowed per call, so a region with nothing to read cannot
                // loop twice in one call.
                if (++wraps > 1) break;
            }
            // Units in state 3 are skipped, and only ops below unitPlaced, meaning already placed,
            // are re-read.
            if (n.unitState[u] == 3 || k >= n.unitPlaced[u]) { u++; k = 0; continue; }
            BuildUnit unit = NestConstruction.unit(layout, mines, u);
            OpList ops = NestConstruction.ops(layout, mines, u);
            // offset is the pre-increment k, so the repair key names this op even though k has
            // already advanced.
            int i = unit.start() + k, offset = k++;
            int kind = ops.kindId(i);
            // Flagged ops, sealed cells and cells owned by nest extras are never repaired.
            if (kind == 1 || kind == 3 || (ops.flags(i) & 0x80) != 0
                    || layout.isSealCell(ops.pos(i))
                    || owned.contains(ops.pos(i))) continue;
            // Kind-5 ops whose bits 4 to 7 of kind hold 1 are excluded.
            if (kind == 5 && (ops.kind(i) >> 4 & 0xf) == 1) continue;
            if ((kind == 4 || kind == 5) && fitting(ops.state(i))) continue;
            BlockPos pos = BlockPos.m_122022_(ops.pos(i));
            BlockState cur = NestAccess.state(level, pos);
            // Only actual block reads consume the budget. Skipped ops cost only a step.
            reads--;
            if (cur == null) continue; // unloaded and unreadable: skip, NEVER treat as air
            // Kind 0 counts as undone when the cell has returned to natural terrain. Other kinds
            // count as undone when the cell is air-like with no block entity.
            boolean undone = kind == 0 ? OpSafety.natural(level, pos, cur)
                : OpSafety.airLike(cur) && NestAccess.blockEntity(level, pos) == null;
            if (!undone) continue;
            // Queue the cell only once the repair check accepts it.
            if (OpSafety.checkRepair(level, n, layout, ops.get(i)) != OpResult.APPLIED) continue;
            // Already queued keys add nothing, so the return value counts first-time discoveries
            // only.
            if (s.repairs.add(NestConstruction.key(u, offset))) queued++;
        }
        s.sweepUnit = u;
        s.sweepOffset = k;
        return queued;
    }

    /** End of this cycle's scan: units past the mine base are included only every GALLERY_EVERY-th cycle. */
    private static int end(Nest n, NestConstruction.Site s, int main, int total) {
        // When the cycle is not a multiple of 8, only main units plus the first mineBase mine
        // units are scanned. A negative mineBase scans everything every cycle.
        return n.mineBase >= 0 && s.sweepCycle % GALLERY_EVERY != 0 ? Math.min(total, main + n.mineBase) : total;
    }
}
