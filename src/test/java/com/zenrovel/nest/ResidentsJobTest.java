package com.zenrovel.nest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Stream;

import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ResidentsJobTest extends FoundedNestHost {
    static int sleepers(Nest n) {
        return NestManager.bank(level(), n).sleepers.size();
    }

    /** Some sleeper is back in its burrow (those sent to bed from outside are a walk away). */
    static boolean home(Nest n) {
        return NestManager.bank(level(), n).sleepers.stream().anyMatch(s -> s.availableAt <= level().m_46467_());
    }

    /**
     * Counts captains among live, sleeping and virtual residents. A virtual kind counts once
     * however many it holds.
     */
    static long captains(Nest n) {
        return Stream.of(n.live.stream().map(e -> e.kind), NestManager.bank(level(), n).sleepers.stream().map(s -> s.kind),
                n.virtual.object2IntEntrySet().stream().filter(e -> e.getIntValue() > 0).map(e -> e.getKey()))
                .flatMap(s -> s).filter(k -> k.endsWith("+captain")).count();
    }

    @Test
    @Order(1)
    void nightSpawnsNearTheGateAreRecruitedAndAZombieIsAdopted() {
        Nest n = found();
        creative();
        // The mod's own switch: every natural zombie that may join does, so only where it spawns is left to luck.
        com.zenrovel.SZConfig.testRecruitChance = 1.0;
        run("time set 14000");
        // A night's spawns fill the mob cap round the player within ticks. Where none fell within reach of
        // the gate, going up out of range despawns them, and coming back spawns a fresh lot.
        for (int k = 0; k < 40 && n.tonight.recruits == 0; k++) {
            run("tp @s " + n.gate().m_123341_() + " 300 " + n.gate().m_123343_());
            tick(2);
            tpAbove(n.gate());
            // Each fresh lot gets up to 100 ticks to yield a recruit, over at most 40 lots.
            for (int i = 0; i < 10 && n.tonight.recruits == 0; i++) tick(10);
        }
        assertTrue(n.tonight.recruits > 0, "no recruit joined at night");
        // Even at a recruit chance of 1.0, no more than the nightly cap may join.
        assertTrue(n.tonight.recruits <= com.zenrovel.SZConfig.NEST_RECRUITS_PER_NIGHT.get());
        // Spawning is stopped so no new natural zombie joins the one summoned.
        run("gamerule doMobSpawning false");
        run("summon minecraft:zombie ~3 ~ ~");
        Zombie z = level().m_45976_(Zombie.class, player().m_20191_().m_82400_(5)).stream()
                .max(java.util.Comparator.comparingInt(Zombie::m_19879_)).orElseThrow();
        z.m_6863_(false);
        // The 5-block selector covers the zombie summoned 3 blocks away.
        String out = run("zenrovel nest adopt " + n.id + " @e[type=minecraft:zombie,distance=..5]");
        assertTrue(out.contains("adopted"), out);
        assertNotNull(NestPopulation.linkOf(z, n.id));
    }

    @Test
    @Order(2)
    void residentsAreAddedSentToBedAndWokenByTheAlarmAndACaptainIsNamed() {
        Nest n = built();
        run("time set 1000");
        int pop = NestManager.population(level(), n);
        String out = run("zenrovel nest add " + n.id + " 3 brute");
        assertTrue(out.contains("3 brute added"), out);
        // Adding raises the population by exactly the count given.
        assertEquals(pop + 3, NestManager.population(level(), n));
        run("zenrovel nest wake " + n.id);
        // Waits up to 1000 ticks for the three to come out.
        for (int i = 0; i < 100 && n.live.size() < 3; i++) tick(10);
        int live = n.live.size();
        assertTrue(live >= 3, "woken " + live);
        out = run("zenrovel nest sleep " + n.id);
        // Sleep must turn some live residents into sleepers.
        assertTrue(sleepers(n) > 0 && n.live.size() < live, out + " live " + n.live.size());
        // Waits up to 300 × 20 = 6000 ticks for a sleeper whose availableAt has passed.
        for (int i = 0; i < 300 && !home(n); i++) tick(20);
        int asleep = sleepers(n);
        run("zenrovel nest alarm " + n.id);
        // The alarm queues wakers at once; the sleepers drop only over the following ticks.
        assertTrue(n.wakeQueue.size() > 0, "nobody called");
        for (int i = 0; i < 100 && sleepers(n) >= asleep; i++) tick(10);
        assertTrue(sleepers(n) < asleep, "nobody woke: " + sleepers(n));
        assertTrue(run("zenrovel nest add " + n.id + " 1 bogus").contains("Unknown kind"));
        // A captain is named from the warriors at home (or one is kept); there is never a second.
        run("zenrovel nest add " + n.id + " 2 warrior");
        run("zenrovel nest sleep " + n.id);
        out = run("zenrovel nest captain " + n.id);
        assertEquals(1, captains(n), out);
        // A second captain is refused while one exists.
        assertTrue(run("zenrovel nest captain " + n.id).contains("cannot"));
    }
}
