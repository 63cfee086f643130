/*
 * Checks the butcher zombie: it kills a cow and keeps the beef in its off hand with none left
 * lying, spares named and baby animals, and pulls the player in and stuns them with a chop.
 */
package com.zenrovel.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.SZConfig;
import com.zenrovel.registry.ModEffects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ButcherJobTest extends SpecialsHost {
    @Test
    void slaughtersACowAndKeepsTheBeef() {
        run("tp 0 64 100");
        Cow cow = summon("cow", Cow.class, 10.5, 64, 0.5);
        ButcherZombie butcher = summon("zenrovel:butcher", ButcherZombie.class, 2.5, 64, 0.5);
        // Ticks until the cow dies, for at most 400 ticks, then two more so the drop is taken.
        for (int i = 0; i < 400 && cow.m_6084_(); i++) tick(1);
        tick(2);
        assertFalse(cow.m_6084_(), "the cow lives");
        assertTrue(butcher.hasMeat() && butcher.m_21206_().m_150930_(Items.f_42579_), "no beef kept: " + butcher.m_21206_());
        assertTrue(all(ItemEntity.class).stream().noneMatch(e -> e.m_32055_().m_150930_(Items.f_42579_)), "beef left lying");
    }

    @Test
    void sparesNamedAndBabyAnimals() {
        run("tp 0 64 100");
        Cow named = summon("cow", Cow.class, 10.5, 64, 0.5);
        named.m_6593_(Component.m_237113_("Burenka"));
        Pig piglet = summon("pig", Pig.class, 10.5, 64, 4.5);
        // An age of -24000 makes the pig a baby.
        piglet.m_146762_(-24000);
        summon("zenrovel:butcher", ButcherZombie.class, 2.5, 64, 2.5);
        tick(300);
        // Both animals must be at full health after 300 ticks.
        assertTrue(named.m_21223_() >= named.m_21233_() && piglet.m_21223_() >= piglet.m_21233_(), "hurt a pet");
    }

    @Test
    void hooksThePlayerInAndStunsWithTheChop() {
        SZConfig.testButcherStunChance = 1D; // every chop stuns, not one in four
        run("tp 12 64 0");
        summon("zenrovel:butcher", ButcherZombie.class, 2.5, 64, 0.5);
        double closest = 99;
        boolean stunned = false;
        for (int i = 0; i < 120 && !stunned; i++) {
            tick(1);
            closest = Math.min(closest, player().m_20185_());
            stunned = player().m_21023_(ModEffects.STUNNED.get());
        }
        // The chance is reset before asserting, so a failed check does not leave it set for other
        // tests.
        SZConfig.testButcherStunChance = null;
        // The player starts at x 12, so a closest x below 9 means a pull of more than 3 blocks.
        assertTrue(closest < 9, "not pulled in: " + closest);
        assertTrue(stunned, "the chop did not stun");
    }
}
