/*
 * Smiths a rapid module onto a crossbow at a smithing table through menu clicks, then uses the
 * result against a fixed zombie. The first use starts a reload that fills a magazine from 16
 * arrows. A second use fires the whole magazine, counted by RapidCrossbow.testShots, and the
 * zombie must lose health.
 */
package com.zenrovel.hunter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.registry.ModItems;

import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class RapidJobTest extends HostTest {
    @Test
    void smithTheModuleThenReloadAndBurst() {
        run("setblock 2 64 0 minecraft:smithing_table");
        run("give @s zenrovel:rapid_module");
        run("give @s minecraft:crossbow");
        run("useon 2 64 0");
        assertInstanceOf(SmithingMenu.class, player().f_36096_, "the table did not open");
        run("click 31 quick_move");
        run("click 32 quick_move");
        // Takes the result from slot 3 and drops it on slot 31, so m_21205_ sees the rapid
        // crossbow.
        run("click 3");
        run("click 31");
        run("close");
        assertTrue(player().m_21205_().m_150930_(ModItems.RAPID_CROSSBOW.get()), "smithing made " + player().m_21205_());
        // No plain crossbow remains, so the fit used up its input.
        assertFalse(player().m_150109_().m_36063_(new ItemStack(Items.f_42717_)), "the crossbow was kept");

        run("time set night");
        run("give @s minecraft:arrow 16");
        run("summon zombie 0 64 10");
        Zombie z = level().m_6443_(Zombie.class, new AABB(-2, 60, 8, 2, 70, 12), e -> true).get(0);
        z.m_21557_(true);
        // The first use reports CONSUME and starts a reload above zero.
        assertTrue(run("use").contains("CONSUME"));
        ItemStack cb = player().m_21205_();
        assertTrue(RapidCrossbow.reload(cb) > 0);
        tick(60);
        int mag = RapidCrossbow.mag(cb);
        // Each loaded arrow leaves the inventory. For example, a magazine of 5 must leave 11 of
        // the 16 arrows.
        assertTrue(mag > 0 && player().m_150109_().m_18947_(Items.f_42412_) == 16 - mag);
        run("use");
        // Waits in five-tick steps, for at most 40 steps, and stops once the shot count reaches
        // the magazine size.
        for (int t = 0; t < 40 && RapidCrossbow.testShots < mag; t++) tick(5);
        assertEquals(mag, RapidCrossbow.testShots);
        assertTrue(z.m_21223_() < 20, "zombie health " + z.m_21223_());
    }
}
