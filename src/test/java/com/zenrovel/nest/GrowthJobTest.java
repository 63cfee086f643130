/*
 * Tests how a nest's planned ops become blocks: a carve beneath a falling block, workers digging
 * near a player at night, growth on paper while unwatched followed by materializing, and refusals
 * for unknown or abandoned ids. The ordered tests share one founded nest, so by the last test it
 * has been grown to stage 4 and is then abandoned. standing measures progress as the ops whose
 * blocks already match.
 */
package com.zenrovel.nest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.block.NestHeartBlock;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.Op;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GrowthJobTest extends FoundedNestHost {
    /** Ops of the layout's first units that already stand as planned in the world. */
    static int standing(Nest n, int ops) {
        // Compares blocks only, not full states, for the first ops entries, so a cell with the
        // right block but other properties still counts as standing.
        NestLayout L = NestManager.layout(n);
        int k = 0;
        for (int i = 0; i < ops; i++) {
            if (level().m_8055_(L.ops().get(i).blockPos()).m_60734_() == L.ops().get(i).state().m_60734_()) k++;
        }
        return k;
    }

    @Test
    @Order(0)
    void sandOverACarveInFrontOfTheGateIsDugOutNotDropped() {
        Nest n = found();
        NestLayout L = NestManager.layout(n);
        int i = 0;
        // Stops at the first CARVE op with negative local z, which the test name calls in front of
        // the gate, whose cell above is also a carve cell; the loop expects such an op to exist.
        while (L.ops().kindId(i) != Op.CARVE || L.frame.toLocal(L.ops().get(i).blockPos()).m_123343_() >= 0
                || !L.carveCells().contains(L.ops().get(i).blockPos().m_7494_().m_121878_())) i++;
        BlockPos pos = L.ops().get(i).blockPos();
        // The carve cell is refilled and the cell above is given the block the test name calls
        // sand. After the carve is applied and 40 ticks pass, nothing may have fallen into the
        // cell.
        level().m_46597_(pos, Blocks.f_50069_.m_49966_());
        level().m_46597_(pos.m_7494_(), Blocks.f_49992_.m_49966_());
        assertEquals(OpResult.APPLIED, OpSafety.apply(level(), n, L, L.ops().get(i), NestManager.phantom(level())));
        tick(40);
        assertTrue(level().m_8055_(pos).m_60795_(), "sand fell into the carved cell: " + level().m_8055_(pos));
    }

    @Test
    @Order(1)
    void nearAPlayerAtNightWorkersDigItBlockByBlock() {
        Nest n = found();
        creative();
        tpAbove(n.gate());
        // ops is the op count up to the end of stage 1, and before is how many of those already
        // stand.
        int ops = NestSim.stageEnd(n, 1), before = standing(n, ops);
        run("gamerule doMobSpawning false");
        run("time set 13500");
        boolean claimed = false;
        // Up to 150 rounds of 50 ticks, ending once a stage-1 op has been built or a worker holds
        // a site claim.
        for (int k = 0; k < 150 && standing(n, ops) <= before && !claimed; k++) {
            tick(50);
            claimed = n.site != null && !n.site.claims.isEmpty();
        }
        assertTrue(n.live.size() > 0, "nobody came out at night");
        assertTrue(claimed || standing(n, ops) > before, "no worker took a dig order");
    }

    @Test
    @Order(2)
    void unwatchedItGrowsOnPaperAndIsBuiltWhenShown() {
        Nest n = found();
        tpFront(n, 90);
        run("time set 1000");
        // With the nest put to sleep and the player 90 blocks off, 2400 ticks must still raise
        // planned.
        run("zenrovel nest sleep " + n.id);
        int planned = n.planned;
        tick(2400);
        assertTrue(n.planned > planned, "no growth on paper");
        String out = run("zenrovel nest grow " + n.id + " 8");
        assertTrue(out.contains("grew 8 days"), out);
        // Growing 8 days must reach stage 4 and the ACTIVE state.
        assertEquals(4, n.stage);
        assertEquals(NestState.ACTIVE, n.state);
        tpFront(n, 20);
        tick(1);
        run("zenrovel nest materialize " + n.id);
        // Materializing must place more than half of the planned ops, and the heart must stand
        // with ACTIVE set.
        assertTrue(NestManager.placedOps(n) > n.planned / 2, "placed " + NestManager.placedOps(n));
        BlockState heart = level().m_8055_(heartBlock(n));
        assertTrue(heart.m_60734_() instanceof NestHeartBlock && heart.m_61143_(NestHeartBlock.ACTIVE), "heart " + heart);
        assertTrue(run("zenrovel nest info " + n.id).contains("active, stage 4"));
        assertTrue(run("zenrovel nest show " + n.id).contains("shown"));
    }

    @Test
    @Order(3)
    void unknownAndDeadNestsAreRefused() {
        // For an unknown id the reply must name that id.
        assertTrue(run("zenrovel nest grow 99 1").contains("99"));
        Nest n = found();
        run("zenrovel nest abandon " + n.id);
        int planned = n.planned;
        run("zenrovel nest grow " + n.id + " 3");
        // Growing the abandoned nest must leave planned unchanged.
        assertEquals(planned, n.planned);
    }
}
