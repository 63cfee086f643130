package com.zenrovel.nest;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zenrovel.HostTest;
import com.zenrovel.nest.site.SiteFinder;

import net.minecraft.world.level.GameType;

/** A host whose roaming player has had a nest founded near them the way the game does it. */
abstract class FoundedNestHost extends HostTest {
    /**
     * The nest is founded once and shared by the tests of every subclass; found() returns it from
     * then on.
     */
    static Nest nest;

    /** Past the first nest day, away from spawn: the minute's founding try searches until it ends. */
    static Nest found() {
        if (nest != null) return nest;
        run("zenrovel day set 10");
        run("tp @s 300 64 300");
        // A search whose sites met unloaded chunks founds nothing and puts the player on cooldown:
        // the operator's command searches again.
        for (int a = 0; a < 4 && NestManager.nests(level()).isEmpty(); a++) {
            if (a > 0) run("zenrovel nest found");
            // Up to 1300 ticks for a search to start and 3000 for it to end. The 1 ms sleep lets
            // work outside the ticks move on.
            for (int k = 0; k < 1300 && !SiteFinder.busy(); k++) tick(1);
            for (int k = 0; k < 3000 && SiteFinder.busy(); k++) {
                tick(1);
                try { Thread.sleep(1); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
        }
        assertFalse(NestManager.nests(level()).isEmpty(), "no nest founded: " + SiteFinder.last);
        nest = NestManager.nests(level()).get(0);
        return nest;
    }

    /** A nest grown on paper to its last stage and flushed into the world. */
    static Nest built() {
        Nest n = found();
        // Below stage 4, it is grown by 8 and materialized while the player stands 20 blocks in
        // front of the gate.
        if (n.stage < 4) {
            tpFront(n, 20);
            tick(1);
            run("zenrovel nest grow " + n.id + " 8");
            run("zenrovel nest materialize " + n.id);
        }
        return n;
    }

    /** Where the heart block stands: its old place while a move to the throne waits. */
    static net.minecraft.core.BlockPos heartBlock(Nest n) {
        return n.heartFrom != null ? n.heartFrom : n.heart;
    }

    static void creative() {
        player().f_8941_.m_143473_(GameType.CREATIVE);
    }

    /** Stands the player on the surface d blocks in front of the gate, outside the claim. */
    static void tpFront(Nest n, int d) {
        // Steps d blocks against the plan's facing. With a facing step of (1, 0) and the gate at x
        // 100, d 20 gives x 80.
        run("tp @s " + (n.gate().m_123341_() - d * n.plan.facing().m_122429_()) + " 64 "
                + (n.gate().m_123343_() - d * n.plan.facing().m_122431_()));
    }

    /** Stands the player on the surface above a spot. */
    static void tpAbove(net.minecraft.core.BlockPos p) {
        run("tp @s " + p.m_123341_() + " 64 " + p.m_123343_());
    }
}
