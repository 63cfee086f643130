/*
 * Checks when and where a nest may be founded and that a founded nest survives a server restart.
 * The ordered tests share one host. The first checks the refusals before any nest exists; the
 * second founds the shared nest through found, then stops and restarts the server and reloads the
 * nest by its id.
 */
package com.zenrovel.nest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.nest.site.SiteFinder;

import java.nio.file.Path;

import net.minecraft.server.Main;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FoundingJobTest extends FoundedNestHost {
    @Test
    @Order(1)
    void noSearchBeforeTheFirstDayNorNearHome() {
        // Before the day is set, founding reports first_day.
        assertEquals("first_day", NestManager.foundingBlocked(level(), false));
        run("tp @s 300 64 300");
        // 601 ticks far from spawn must pass without a search starting while the first day is
        // still blocking.
        tick(601);
        assertFalse(SiteFinder.busy());
        run("zenrovel day set 10");
        run("tp @s 20 64 20");
        // nextAnchor must be null for a player near spawn and for a creative player, and must be
        // the player himself once he is back in survival at 300, 300.
        assertNull(NestManager.nextAnchor(level()), "a player near spawn anchored a search");
        creative();
        run("tp @s 300 64 300");
        assertNull(NestManager.nextAnchor(level()), "a creative player anchored a search");
        player().f_8941_.m_143473_(net.minecraft.world.level.GameType.SURVIVAL);
        assertEquals(player(), NestManager.nextAnchor(level()));
    }

    @Test
    @Order(2)
    void aRoamingPlayerGetsANestThatIsSaved() {
        Nest n = found();
        assertEquals(NestState.FOUNDING, n.state);
        double d = Math.sqrt(HomeRegistry.horizontalSq(player().m_20185_(), player().m_20189_(), n.gate()));
        // The gate must lie between 30 and 140 blocks horizontally from the player.
        assertTrue(d > 30 && d < 140, "gate " + d + " blocks from the player");
        // A second founding on the same day is blocked with today.
        assertEquals("today", NestManager.foundingBlocked(level(), false));
        assertTrue(run("zenrovel nest list").contains("Nest #" + n.id));
        // The world folder's parent is kept so start reopens the same game. The reloaded nest must
        // keep its gate, facing and virtual.
        Path game = Main.server().worldDir().toPath().getParent();
        Main.stop();
        Main.start(game);
        Nest back = NestManager.byId(level(), n.id);
        assertNotNull(back, "the nest was not saved");
        assertEquals(n.gate(), back.gate());
        assertEquals(n.plan.facing(), back.plan.facing());
        assertEquals(n.virtual, back.virtual);
    }
}
