/*
 * Kills the player next to a summoned zombie, then ticks until the zombie has taken two items from
 * the pile. It checks which items it took, and that killing the zombie drops them.
 */
package com.zenrovel.ai;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Z16: a fallen player's gear is left in a pile that the zombies near him pick through. */
class DeathPileJobTest extends ZombieHost {
    @Test
    void zombiesCarryOffThePileButNotTheBread() {
        run("give Player iron_sword");
        run("give Player iron_chestplate");
        run("give Player bread 5");
        Zombie z = zombie(10.5, 0.5, null);
        z.m_21557_(true);
        assertTrue(run("kill Player").contains("Player was killed"));
        assertNotEquals(0, ZombieMind.get(z).pile, "no pile was made");
        z.m_21557_(false);
        // Up to 150 steps of 10 ticks, ending early once two items are carried.
        for (int i = 0; i < 150 && DeathPile.carriedCount(z) < 2; i++) tick(10);
        assertTrue(DeathPile.carried(z).stream().anyMatch(s -> s.m_150930_(Items.f_42383_))
                && DeathPile.carried(z).stream().anyMatch(s -> s.m_150930_(Items.f_42469_)), DeathPile.carried(z).toString());
        assertTrue(DeathPile.carried(z).stream().noneMatch(s -> s.m_150930_(Items.f_42406_)), "took the bread");
        // 100 damage kills the zombie, and two ticks later its load should lie on the ground.
        z.m_6469_(level().m_269111_().m_269264_(), 100.0F);
        tick(2);
        assertEquals(2, all(net.minecraft.world.entity.item.ItemEntity.class).stream()
                .filter(e -> e.m_32055_().m_150930_(Items.f_42383_) || e.m_32055_().m_150930_(Items.f_42469_)).count(),
                "what it carried was not dropped");
    }
}
