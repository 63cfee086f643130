/*
 * Checks the copper plates' rules on one iron golem in a single run. Plates age one stage per
 * whole period of mod days and store the day their stage began, and wax stops ageing. An axe
 * strips the wax and then a stage, shears take the plates only while sneaking, and protection
 * falls with the stage. The day is moved with the zenrovel day command, and CopperPlates.age is
 * called directly to apply the change.
 */
package com.zenrovel.fort;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.registry.ModItems;

import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The copper plates' rules: ageing by whole periods, wax, the axe, the shears, and protection by stage. */
class GolemRulesTest extends HostTest {
    @Test
    void platesAgeByWholePeriodsUnlessWaxedAndTheAxeAndShearsUndoThem() {
        int period = SZConfig.fortCopperOxidiseDays();
        player().m_150109_().m_6211_();
        run("summon minecraft:iron_golem 0 64 2");
        IronGolem golem = level().m_45976_(IronGolem.class, player().m_20191_().m_82400_(5)).get(0);
        golem.m_21557_(true);
        run("give @s zenrovel:copper_golem_armor");
        run("interact");
        long day = ModDays.day(level());
        // With a period of 5 and a start day of 100, the day becomes 111. That is two whole
        // periods, so the stage is 2 and the stored day is 110, where that stage began, not 111.
        run("zenrovel day set " + (day + 2 * period + 1));
        assertTrue(CopperPlates.age(golem));
        ItemStack plates = CopperPlates.plates(golem);
        assertEquals(2, CopperPlatesItem.stage(plates));
        assertEquals(day + 2 * period, plates.m_41783_().m_128454_(CopperPlatesItem.DAY));
        // A second call on the same day finds no new whole period and changes nothing.
        assertFalse(CopperPlates.age(golem), "aged again within the period");
        // At stage 2 the plates give half of the configured protection.
        assertEquals(SZConfig.fortCopperProtection() * 0.5f, CopperPlates.protection(plates), 1e-6);
        run("give @s minecraft:honeycomb");
        run("interact");
        assertTrue(CopperPlatesItem.waxed(CopperPlates.plates(golem)));
        // Nine periods later the waxed plates still report no ageing.
        run("zenrovel day set " + (day + 9 * period));
        assertFalse(CopperPlates.age(golem), "waxed plates aged");
        run("give @s minecraft:iron_axe");
        // The first axe click strips the wax and the second scrapes stage 2 back to 1.
        run("interact");
        run("interact");
        assertFalse(CopperPlatesItem.waxed(CopperPlates.plates(golem)));
        assertEquals(1, CopperPlatesItem.stage(CopperPlates.plates(golem)));
        player().m_150109_().m_6211_();
        run("give @s minecraft:shears");
        run("interact");
        assertFalse(CopperPlates.plates(golem).m_41619_(), "shears took them without sneaking");
        player().m_20260_(true);
        run("interact");
        player().m_20260_(false);
        assertTrue(CopperPlates.plates(golem).m_41619_());
        assertEquals(1, player().m_150109_().m_18947_(ModItems.COPPER_GOLEM_ARMOR.get()));
    }
}
