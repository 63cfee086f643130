/*
 * Checks the farm rooms of one nest, which is grown once in the setup method and shared by all
 * three tests; no order is set between them. The first test looks up each of the five room kinds
 * and requires it to be dug, with more than half of its cells open, and reported by the secrets
 * and farm commands. The second ticks with the player standing off the claim until the larder has
 * moved once into the slaughterhouse. The third fills the larder, grows one night and checks that
 * the mushrooms were eaten before the beef. It then empties the larder and checks that the next
 * night leaves the nest unfed.
 */
package com.zenrovel.nest.farm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.nest.GrownNest;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** N9: the farm rooms a grown nest digs beside its halls, and their upkeep. */
class FarmJobTest extends GrownNest {
    /**
     * Every test reads and changes this same nest, so the state one test leaves behind is seen by
     * the next.
     */
    static Nest n;

    @BeforeAll
    static void nest() {
        n = grow(30, 5);
    }

    @Test
    void farmRoomsAreDugAndReported() {
        String out = run("zenrovel nest secrets " + n.id);
        for (String kind : new String[] {"slaughter", "stable", "trophy", "mushroom", "lumber"}) {
            Extra e = NestExtras.of(n, kind);
            assertNotNull(e, kind + " has no place: " + out);
            // A state of 2 is the one the failure message reads as dug.
            assertEquals(2, e.state, kind + " is not dug");
            int open = 0;
            for (long c : e.cells) {
                open += level().m_8055_(BlockPos.m_122022_(c)).m_60815_() ? 0 : 1;
            }
            // More than half of the cells must be open. For 9 cells, 9 / 2 is 4, so at least 5
            // must be open.
            assertTrue(open > e.cells.length / 2, kind + ": only " + open + " of " + e.cells.length + " cells open");
        }
        assertTrue(out.contains("slaughterhouse: built") && out.contains("mushroom farm: built"), out);
        assertTrue(run("zenrovel nest info " + n.id + " farm").contains("Farm of nest #" + n.id));
    }

    @Test
    void theLarderMovesIntoTheSlaughterhouseUnwatched() {
        // Near enough to keep the nest warm, too far to watch it.
        run("tp @s " + (n.claim().m_162399_() + 40) + " 64 " + n.gate().m_123343_());
        // The move is given up to 40 rounds of 100 ticks.
        for (int i = 0; i < 40 && n.larder.moved == 0; i++) {
            tick(100);
        }
        assertEquals(1, n.larder.moved, "The larder stayed in the workshop");
        assertNotNull(Slaughterhouse.larderRoom(n));
        assertTrue(run("zenrovel nest larder " + n.id).contains("slaughterhouse at"));
    }

    @Test
    void aFullLarderFeedsTheNestMeatLastAndAShortOneStarvesIt() {
        NestBank bank = NestManager.bank(level(), n);
        // The larder receives 12 mushrooms and 6 beef, so a night's feeding can be checked for
        // which food it takes first.
        bank.larder.absorb(new ItemStack(Items.f_41952_, 12));
        bank.larder.absorb(new ItemStack(Items.f_42579_, 6));
        assertTrue(run("zenrovel nest larder " + n.id).contains("Farm food: 12 mushrooms"), "The mushrooms read as another food");
        run("zenrovel nest grow " + n.id + " 1");
        assertTrue(n.fed && n.fedNights == 1, "Not fed: " + bank.larder.asStacks());
        // The day's paper hunt may bank more beef; none of the six may be eaten.
        assertTrue(bank.larder.asStacks().stream().filter(s -> s.m_150930_(Items.f_42579_))
                .mapToInt(ItemStack::m_41613_).sum() >= 6, "Meat was eaten before the mushrooms");
        // Every stack is removed in full, so the next grown night finds an empty larder.
        bank.larder.asStacks().forEach(s -> bank.larder.remove(s, s.m_41613_()));
        run("zenrovel nest grow " + n.id + " 1");
        assertTrue(!n.fed && n.fedNights == 0, "Fed from an empty larder");
    }
}
