/*
 * Runs five ordered tests against one nest grown by grow(30). The order carries state from test to
 * test. The forge starts without a smith. Two more grown nights bring one, and he works given iron
 * and coal. The butcher test then relies on those nights, and the cap test reads whatever iron the
 * earlier work left. The last test builds a fresh nest with id 99 and an empty bank, and checks
 * that it takes none of the iron offered.
 */
package com.zenrovel.nest.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.nest.GrownNest;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** N8: the smith's forge and the butcher's larder of a grown nest. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ForgeJobTest extends GrownNest {
    static Nest n;

    @BeforeAll
    static void nest() {
        n = grow(30);
    }

    @Test
    @Order(1)
    void theForgeWaitsForItsSmith() {
        // Grown on paper to stage 4, the forge is built but no night has brought a smith yet.
        assertTrue(run("zenrovel nest forge work " + n.id).contains("no smith until day"));
        // The smith count is read from the nest's virtual population, keyed by the smith kind.
        assertEquals(0, n.virtual.getInt(NestForge.SMITH_KIND));
    }

    @Test
    @Order(2)
    void theSmithForgesGearFromGivenIron() {
        // Two nights pass on paper, and by their end exactly one smith must have arrived.
        run("zenrovel nest grow " + n.id + " 2");
        assertEquals(1, n.virtual.getInt(NestForge.SMITH_KIND), "No smith came: " + n.virtual);
        NestBank bank = NestManager.bank(level(), n);
        int made = n.forge.made;
        run("zenrovel nest forge give " + n.id + " minecraft:iron_ingot 20");
        run("zenrovel nest forge give " + n.id + " minecraft:coal 20");
        String out = run("zenrovel nest forge work " + n.id + " 3");
        assertTrue(n.forge.made > made, out);
        // Twenty of each were given, so a drop below 20 in either stock shows the work used
        // material.
        assertTrue(bank.forge.iron < 20 || bank.forge.coal < 20, "Nothing was used: " + out);
        assertTrue(run("zenrovel nest forge " + n.id).contains("forge: ready"));
    }

    @Test
    @Order(3)
    void theButcherKeepsTheLarder() {
        // The larder needs the forge; the butcher arrives with the nights after it.
        assertTrue(NestLarder.ready(n, NestManager.layout(n)));
        assertEquals(1, n.virtual.getInt("zenrovel:butcher#-"), "No butcher: " + n.virtual);
        assertTrue(run("zenrovel nest larder " + n.id).contains("larder: butcher on paper"));
    }

    @Test
    @Order(4)
    void ironPastTheCapGoesToTheTreasury() {
        NestBank bank = NestManager.bank(level(), n);
        // The room left is computed before the give. If the cap were 64 and 10 were held, the room
        // would be 54, and the reply would read "forge got 54, 46 did not fit, 0 lost".
        int room = ForgeStock.IRON_CAP - bank.forge.iron;
        String out = run("zenrovel nest forge give " + n.id + " minecraft:iron_ingot 100");
        assertEquals(ForgeStock.IRON_CAP, bank.forge.iron);
        assertTrue(out.contains("forge got " + room + ", " + (100 - room) + " did not fit, 0 lost"), out);
    }

    @Test
    @Order(5)
    void aNestNotYetActiveTakesNothing() {
        ItemStack iron = new ItemStack(Items.f_42416_, 5);
        // The fresh nest and the empty bank leave intake nothing to take, so all 5 ingots come
        // back.
        assertEquals(5, NestForge.intake(new Nest(99, n.plan), new NestBank(), iron).m_41613_());
    }
}
