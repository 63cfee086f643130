/*
 * Job tests for two golem add-ons: copper plates fitted to an iron golem, charged by lightning,
 * that shock a zombie; and blue ice that turns a snow golem into an ice golem whose snowballs
 * freeze and which burns without harm. Each test moves the player to its own spot, summons the
 * golem and acts on it through the host's interact command. It then ticks until a test counter in
 * CopperPlates or IceGolems moves, giving up after 400 ticks.
 */
package com.zenrovel.fort;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.registry.ModItems;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** P12: copper plates on an iron golem and an ice core in a snow golem, which then burns without harm. */
class GolemJobTest extends HostTest {
    /**
     * Returns the first entity of the class within 12 blocks of the player. Callers summon the
     * golem within that range, because get(0) throws when the list is empty.
     */
    static <T extends net.minecraft.world.entity.Entity> T one(Class<T> c) {
        return level().m_45976_(c, player().m_20191_().m_82400_(12)).get(0);
    }

    @Test
    void lightningChargesTheCopperPlatesAndTheGolemShocksAZombie() {
        run("tp @s 0 64 0");
        player().m_150109_().m_6211_();
        run("summon minecraft:iron_golem 0 64 2");
        IronGolem golem = one(IronGolem.class);
        run("give @s zenrovel:copper_golem_armor");
        // The interact reply must report the held plates as consumed. The plates then sit on the
        // golem and the hand is empty.
        assertTrue(run("interact").contains("CONSUME"));
        assertFalse(CopperPlates.plates(golem).m_41619_());
        assertTrue(player().m_21205_().m_41619_(), "the plates stayed in hand");
        run("summon minecraft:lightning_bolt 0 64 2");
        tick(2);
        // Charge is judged against the current game time, so this check must come soon after the
        // strike.
        assertTrue(CopperPlatesItem.charged(CopperPlates.plates(golem), level().m_46467_()));
        run("tp @s 0 64 -30");
        run("summon minecraft:zombie 3 64 2");
        Zombie z = level().m_45976_(Zombie.class, golem.m_20191_().m_82400_(5)).get(0);
        z.m_21557_(true); // it stands for the golem's blow instead of wandering off while the charge lasts
        // Ticks one at a time for up to 400 ticks until a shock is counted. The zombie then passes
        // if it is either dead or stunned.
        for (int i = 0; i < 400 && CopperPlates.testShocks == 0; i++) tick(1);
        assertTrue(CopperPlates.testShocks > 0 && (!z.m_6084_() || StunnedEffect.isStunned(z)));
    }

    @Test
    void blueIceMakesAnIceGolemWhoseSnowballsFreeze() {
        run("tp @s 40 64 0");
        player().m_150109_().m_6211_();
        // The snow golem is summoned already burning, with a Fire value of 1000.
        run("summon minecraft:snow_golem 40 64 2 {Fire:1000s}");
        SnowGolem golem = one(SnowGolem.class);
        run("give @s minecraft:blue_ice 2");
        // The first interact uses one of the two blue ice. The second finds the golem already made
        // of ice and uses none.
        run("interact");
        assertTrue(IceGolems.ice(golem));
        assertEquals(1, player().m_21205_().m_41613_());
        run("interact");
        assertEquals(1, player().m_21205_().m_41613_(), "a second ice was used");
        run("summon minecraft:zombie 40 64 8");
        Zombie z = level().m_45976_(Zombie.class, golem.m_20191_().m_82400_(8)).get(0);
        z.m_21557_(true);
        z.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        // Waits up to 400 ticks for a freezing snowball, then needs both the effect and the frozen
        // check on the zombie.
        for (int i = 0; i < 400 && IceGolems.testFrozen == 0; i++) tick(1);
        assertTrue(z.m_21023_(MobEffects.f_19597_) && z.m_146890_(), "not frozen");
        // Ticks in steps of 10, at most 200 ticks, until the golem's fire value drops to 900 or
        // below. Its health must then still be at its maximum while it still burns.
        for (int i = 0; i < 20 && golem.m_20094_() > 900; i++) tick(10);
        assertEquals(golem.m_21233_(), golem.m_21223_(), "the burning ice golem melted");
        assertTrue(golem.m_6060_() && golem.m_20094_() <= 900, "not burning: " + golem.m_20094_());
    }
}
