/*
 * Runs two ordered tests on a built nest. The first ticks in 200-tick steps until the nest has dug
 * a mine segment. It then checks that the mushroom farm is reported built and, after
 * materializing, that no cell of the first segment is still the checked block. The second summons
 * a griefer holding three diamonds and sets the time to 13000. It waits until the nest's delivered
 * count rises and the griefer's hand is empty, then waits again until the treasury holds at least
 * three diamonds.
 */
package com.zenrovel.nest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.nest.build.kits.MineKit;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ThievesJobTest extends FoundedNestHost {
    @Test
    @Order(1)
    void theNestDigsItsMines() {
        Nest n = built();
        run("gamerule doMobSpawning false");
        tpFront(n, 70);
        // The loop allows up to 100 rounds of 200 ticks, or 20000 ticks in all.
        for (int k = 0; k < 100 && n.minesDone == 0; k++) tick(200);
        assertTrue(n.minesDone > 0, "no mine segment planned and dug: " + n.mines);
        assertTrue(run("zenrovel nest secrets " + n.id).contains("mushroom farm: built"), "a mine but no mushroom farm");
        run("zenrovel nest materialize " + n.id);
        assertTrue(MineKit.cells(n.mines.get(0)).stream().noneMatch(p -> level().m_8055_(p).m_60713_(Blocks.f_50069_)), "the first segment is not dug");
    }

    @Test
    @Order(2)
    void aThiefCarriesItsLootToTheTreasury() {
        Nest n = built();
        creative();
        tpFront(n, 70);
        run("summon zenrovel:griefer ~ ~ ~-50");
        GrieferZombie g = level().m_45976_(GrieferZombie.class, player().m_20191_().m_82400_(60)).get(0);
        g.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42415_, 3));
        run("time set 13000");
        // The count is taken before the night starts, so any rise afterwards comes from this
        // thief.
        int delivered = n.stats.delivered;
        for (int k = 0; k < 100 && n.stats.delivered == delivered; k++) tick(50);
        assertTrue(n.stats.delivered > delivered, "the thief delivered nothing");
        assertTrue(g.m_21205_().m_41619_());
        var L = NestManager.layout(n);
        // The treasury may lag behind the delivered count, so a second loop of up to 10000 ticks
        // waits for the diamonds to appear.
        for (int k = 0; k < 100 && Treasury.count(level(), n, L, s -> s.m_150930_(Items.f_42415_)) == 0; k++) tick(100);
        assertTrue(Treasury.count(level(), n, L, s -> s.m_150930_(Items.f_42415_)) >= 3, "no diamonds in the treasury");
    }
}
