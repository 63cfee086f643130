/*
 * Checks the nest rules by calling their methods directly, mostly without any built blocks: gate
 * seal hours, founding limits, founders returning to an empty nest, command refusals, home
 * tracking, thief timing and raid camp depth. dataNest founds plan-only nests with a fixed seed,
 * far from spawn and from each other, so the tests that found nests do not overlap.
 */
package com.zenrovel.nest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.HostTest;
import com.zenrovel.SZConfig;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.raid.RaidSpots;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Main;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;

/** The rules nests are founded, grown, sealed and raided by; nests here are data plans far from spawn. */
class NestRulesTest extends HostTest {
    /**
     * Gate at height 54, facing east on a hillside, seed 42, inside a 17 by 9 by 17 box centred on
     * the gate.
     */
    static Nest dataNest(int x, int z) {
        BlockPos gate = new BlockPos(x, 54, z);
        return NestManager.found(level(), NestPlan.of(gate, Direction.EAST, SiteKind.HILLSIDE, 42L,
                new BoundingBox(x - 8, 50, z - 8, x + 8, 58, z + 8)), FoundReason.TEST);
    }

    @Test
    void theGateIsSealedFromLateNightUntilDusk() {
        // Sealed up to 12999, open from 13000 to 22999, sealed again from 23000. -1000 counts as
        // sealed like 23000, and 24000*5 + 15000 counts as open like 15000.
        assertTrue(GateControl.wantSealed(12_999));
        assertFalse(GateControl.wantSealed(13_000));
        assertFalse(GateControl.wantSealed(22_999));
        assertTrue(GateControl.wantSealed(23_000));
        assertTrue(GateControl.wantSealed(-1_000));
        assertFalse(GateControl.wantSealed(24_000 * 5 + 15_000));
    }

    @Test
    void foundingKeepsSpacingRuinsAndTheCap() {
        run("zenrovel day set 20");
        int spacing = SZConfig.NEST_SPACING.get(), keepOut = SZConfig.nestRuinKeepOut();
        Nest a = dataNest(20_000, 20_000);
        // An offset of spacing-1 on both x and z is refused, while a straight offset of exactly
        // spacing is allowed.
        assertFalse(NestManager.canFoundAt(level(), a.gate().m_7918_(spacing - 1, 0, -spacing + 1)));
        assertTrue(NestManager.canFoundAt(level(), a.gate().m_7918_(spacing, 0, 0)));
        run("zenrovel nest abandon " + a.id);
        // near lies inside the ruin's keep-out; cooling lies outside it but still within spacing.
        // The assertion below keeps keepOut below spacing so the two spots stay apart.
        BlockPos near = a.gate().m_7918_(0, 0, keepOut - 1), cooling = a.gate().m_7918_(0, 0, spacing - 1);
        assertTrue(keepOut < spacing, "defaults: keep-out " + keepOut + ", spacing " + spacing);
        assertFalse(NestManager.canFoundAt(level(), near));
        assertFalse(NestManager.canFoundAt(level(), cooling), "a fresh ruin's spacing was ignored");
        // Once the refound cooldown has passed, cooling may be founded on again but near may not,
        // so the keep-out outlasts the ruin's spacing.
        run("zenrovel day set " + (20 + SZConfig.NEST_REFOUND_COOLDOWN.get()));
        assertFalse(NestManager.canFoundAt(level(), near), "a ruin's keep-out lapsed");
        assertTrue(NestManager.canFoundAt(level(), cooling), "the refound cooldown never ended");
        // Places nests at x 20000 + i*(spacing+1) along z 30000, one block more than spacing
        // apart, until nestMaxNests are live. Any further spot is then refused with max_nests.
        for (int i = 1; i <= SZConfig.nestMaxNests(); i++) dataNest(20_000 + i * (spacing + 1), 30_000);
        assertFalse(NestManager.canFoundAt(level(), new BlockPos(40_000, 54, 40_000)), "over the cap");
        assertEquals("max_nests", NestManager.foundingBlocked(level(), false));
    }

    @Test
    void anEmptyFoundingNestGetsItsFoundersBackTwiceThenDiesOut() {
        Nest n = dataNest(-20_000, -20_000);
        SimEnv env = SimEnv.of(level());
        // Each round empties virtual and runs one night; foundersBack must count 1, 2 and so on up
        // to FOUNDERS_RETURNS, with at least two founders back each time.
        for (int back = 1; back <= NestSim.FOUNDERS_RETURNS; back++) {
            n.virtual.clear();
            NestSim.nightly(n, back, env);
            assertEquals(back, n.foundersBack);
            assertTrue(n.virtualTotal() >= 2, "no founders came back");
            assertFalse(n.dissolved);
        }
        n.virtual.clear();
        // One more empty night, with the returns used up, must dissolve the nest.
        NestSim.nightly(n, 9, env);
        assertTrue(n.dissolved, "an empty nest never died out");
    }

    @Test
    void commandsRefuseUnknownAndDeadNests() {
        // Every command given the unknown id 77 must return 0.
        for (String cmd : List.of("nest info 77", "nest grow 77 1", "nest add 77 1", "nest abandon 77",
                "nest wake 77", "nest materialize 77", "raid start 77", "raid info 77")) {
            assertEquals(0, Main.run("zenrovel " + cmd), cmd);
        }
        Nest n = dataNest(-30_000, 30_000);
        run("zenrovel nest abandon " + n.id);
        // sleep on an abandoned nest replies with "abandoned", and add must return 0.
        assertTrue(run("zenrovel nest sleep " + n.id).contains("abandoned"));
        assertEquals(0, Main.run("zenrovel nest add " + n.id + " 1"));
    }

    @Test
    void aHomeIsWhereThePlayerLingersAndIsForgottenWhenTheyStayAway() {
        HomeRegistry homes = new HomeRegistry();
        java.util.UUID p = java.util.UUID.randomUUID();
        // HOME_WEIGHT - 1 samples spread over x 100.5 to 102.5 by i % 3 are one short of making a
        // home.
        for (int i = 0; i < HomeRegistry.HOME_WEIGHT - 1; i++) homes.sample(p, 100.5 + i % 3, 200.5, 1);
        assertTrue(homes.basesOf(p).isEmpty(), "a home after too few samples");
        // One sample CLUSTER_RADIUS + 60 blocks off, then two more at 101.5, make the home block
        // (101, 64, 200).
        homes.sample(p, 100.5 + HomeRegistry.CLUSTER_RADIUS + 60, 200.5, 1);
        homes.sample(p, 101.5, 200.5, 1);
        homes.sample(p, 101.5, 200.5, 1);
        assertEquals(List.of(new BlockPos(101, 64, 200)), homes.basesOf(p));
        // A respawn point at (5, 70, 5) on day 2 comes first in basesOf, and it survives a save
        // and load.
        homes.respawn(p, new BlockPos(5, 70, 5), 2);
        assertEquals(new BlockPos(5, 70, 5), homes.basesOf(p).get(0));
        HomeRegistry back = HomeRegistry.load(homes.save());
        assertEquals(homes.basesOf(p), back.basesOf(p));
        // With the player last seen on day 2, pruning at 2 + FORGET_DAYS keeps him; one day later
        // he is forgotten and his bases are empty.
        assertFalse(back.prune(2 + HomeRegistry.FORGET_DAYS));
        assertTrue(back.prune(3 + HomeRegistry.FORGET_DAYS));
        assertTrue(back.basesOf(p).isEmpty());
    }

    @Test
    void thievesOnlySetOutWhenTheyArriveBeforeDawn() {
        // Counting from 100, arriving by 21175 is in time and 21176 is not; counting from 0, 22801
        // is too late.
        assertTrue(NestThieves.inTime(100, 21_175));
        assertFalse(NestThieves.inTime(100, 21_176));
        assertFalse(NestThieves.inTime(0, 22_801));
    }

    @Test
    void aRaidCampsUndergroundOnlyWellBelowEveryGround() {
        // A camp at 40 is underground when every ground height is at least 49, that is 9 above it.
        // 48 fails, as does true as the first argument or an empty list.
        assertTrue(RaidSpots.underground(false, 40, List.of(49, 60)));
        assertFalse(RaidSpots.underground(false, 40, List.of(48, 60)));
        assertFalse(RaidSpots.underground(true, 40, List.of(60)));
        assertFalse(RaidSpots.underground(false, 40, List.of()));
    }
}
