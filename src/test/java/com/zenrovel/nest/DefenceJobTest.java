/*
 * Tests a built nest's defences: the gate is sealed by day and opened at night, a zombie may not
 * break a seal cell, and a player's hit on the heart and breaking of a seal raise alarms. Both
 * tests run in a fixed order over the one nest shared through FoundedNestHost. The seal state is
 * judged cell by cell with sealed.
 */
package com.zenrovel.nest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.nest.build.NestLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DefenceJobTest extends FoundedNestHost {
    /**
     * Counts the seal cells whose state equals the gate seal state exactly; a full seal gives
     * sealCells.size() and an open gate gives 0.
     */
    static long sealed(NestLayout L) {
        return L.anchors().sealCells.stream().filter(p -> level().m_8055_(p).equals(L.gateSeal())).count();
    }

    @Test
    @Order(1)
    void theGateIsSealedByDayAndOpenedAtNight() {
        player().m_150110_().f_35934_ = true; // the nest's defenders must not kill the player
        Nest n = built();
        NestLayout L = NestManager.layout(n);
        run("gamerule doMobSpawning false");
        tpFront(n, 70);
        // 1000 is morning, 14000 night and 23500 lies past the 23000 re-seal time that
        // NestRulesTest checks; each is given 100 to 400 ticks for the gate to change.
        run("time set 1000");
        tick(100);
        assertTrue(n.gateSealed);
        assertEquals(L.anchors().sealCells.size(), sealed(L), "the gate stands open by day");
        run("time set 14000");
        tick(400);
        assertFalse(n.gateSealed, "still sealed at night");
        assertEquals(0, sealed(L), "the gate is shut at night");
        run("time set 23500");
        tick(400);
        assertEquals(L.anchors().sealCells.size(), sealed(L), "not sealed again at dawn");
    }

    @Test
    @Order(2)
    void zombiesCannotBreakNestBlocksButPlayersRaiseAlarms() {
        Nest n = built();
        NestLayout L = NestManager.layout(n);
        BlockPos seal = L.anchors().sealCells.get(0);
        tpAbove(seal);
        run("summon minecraft:zombie ~ ~ ~2");
        // Of the zombies near the player, the one with the largest m_19879_ value is taken as the
        // one just summoned.
        Zombie z = level().m_45976_(Zombie.class, player().m_20191_().m_82400_(8)).stream()
                .max(java.util.Comparator.comparingInt(Zombie::m_19879_)).orElseThrow();
        // The zombie must be refused the seal but allowed the control spot, which lies 40 blocks
        // off on both x and z below the player.
        assertFalse(ForgeEventFactory.onEntityDestroyBlock(z, seal, level().m_8055_(seal)), "a zombie may break the seal");
        BlockPos grass = player().m_20183_().m_7495_().m_7918_(40, 0, 40);
        assertTrue(ForgeEventFactory.onEntityDestroyBlock(z, grass, level().m_8055_(grass)));
        tick(40);
        NestManager.layout(n); // a plan changed meanwhile is laid out at once, not in the background
        // Waits up to 100 rounds of 20 ticks until OpSafety recognises the heart block as this
        // nest's heart, and only then sends the left click.
        for (int i = 0; i < 100 && !OpSafety.isHeartOf(level(), heartBlock(n), level().m_8055_(heartBlock(n)), n.id); i++) tick(20);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player(), heartBlock(n), Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.START));
        // The alarm time must equal the current game time, which shows the click just sent raised
        // it.
        assertEquals(level().m_46467_(), n.heartAlarmAt, "hitting the heart raised no alarm");
        // The player then breaks the seal cell himself, and some live member of the nest must now
        // have an alert lasting beyond the current time.
        assertTrue(player().f_8941_.m_9280_(seal));
        assertTrue(n.live.stream().anyMatch(e -> level().m_8791_(e.uuid) != null
                && NestPopulation.linkOf(level().m_8791_(e.uuid), n.id).alertUntil > level().m_46467_()), "breaking the seal called nobody");
    }
}
