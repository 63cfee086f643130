/*
 * Tests the nest heart. Breaking it on the shared built nest ends that nest with experience, an
 * advancement and a recorded ruin. The abandon command on a second nest puts its heart out, and a
 * second abandon of the same nest is refused. The second test founds its own nest at -300, -300,
 * because the first one ended the shared nest.
 */
package com.zenrovel.nest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.block.NestHeartBlock;
import com.zenrovel.nest.site.SiteFinder;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeartJobTest extends FoundedNestHost {
    @Test
    @Order(1)
    void breakingTheHeartKillsTheNestAndRewardsThePlayer() {
        Nest n = built();
        BlockPos heart = heartBlock(n);
        tpAbove(heart);
        // The player breaks the heart himself. After that the nest must be ABANDONED with cause
        // HEART_BROKEN.
        assertTrue(player().f_8941_.m_9280_(heart), "the heart could not be broken");
        assertEquals(Blocks.f_50016_, level().m_8055_(heart).m_60734_());
        assertEquals(NestState.ABANDONED, n.state);
        assertEquals(AbandonCause.HEART_BROKEN, n.cause);
        // Experience orbs are looked for within 2 blocks of the heart's cell.
        assertFalse(level().m_45976_(ExperienceOrb.class, new AABB(heart).m_82400_(2)).isEmpty(), "no experience");
        var adv = player().f_8924_.m_129889_().m_136041_(new ResourceLocation("zenrovel", "nest_destroyed_4"));
        // A null here means no advancement with that id is loaded, which is reported apart from it
        // not being granted.
        assertNotNull(adv, "advancement not loaded");
        assertTrue(player().m_8960_().m_135996_(adv).m_8193_(), "no advancement");
        // The ruin list must hold an entry with this nest's gate.
        assertTrue(NestManager.data(level()).ruins.stream().anyMatch(r -> r.gate().equals(n.gate())));
    }

    @Test
    @Order(2)
    void abandonPutsTheHeartOut() {
        run("tp @s -300 64 -300");
        assertTrue(run("zenrovel nest found").contains("Searching"));
        // Up to 3000 ticks, with a 1 ms sleep after each so other threads get time while the
        // search is busy.
        for (int k = 0; k < 3000 && SiteFinder.busy(); k++) {
            tick(1);
            try { Thread.sleep(1); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // The second nest is found through SiteFinder.last's id rather than the nest list, which
        // still holds the first one.
        Nest n = NestManager.byId(level(), SiteFinder.last.nestId());
        assertNotNull(n, "no second nest: " + SiteFinder.last);
        run("zenrovel nest grow " + n.id + " 3");
        run("zenrovel nest materialize " + n.id);
        BlockPos at = heartBlock(n);
        // After 3 days of growth and materializing, the heart must stand ACTIVE before abandon is
        // run.
        assertTrue(level().m_8055_(at).m_61143_(NestHeartBlock.ACTIVE));
        assertTrue(run("zenrovel nest abandon " + n.id).contains("abandoned"));
        assertEquals(AbandonCause.COMMAND, n.cause);
        BlockState heart = level().m_8055_(at);
        assertTrue(heart.m_60734_() instanceof NestHeartBlock && !heart.m_61143_(NestHeartBlock.ACTIVE), "heart " + heart);
        // Main.run must return 0 for a second abandon of the same nest.
        assertEquals(0, net.minecraft.server.Main.run("zenrovel nest abandon " + n.id), "a dead nest was abandoned again");
    }
}
