/*
 * Tests the blood moon: the day-ten warning at noon, rising at dusk and setting at dawn; the
 * console start with its bar title, waves of zombies that all carry a ZombieMind and the refusal
 * to sleep; doubled XP and extra loot for moon kills; and the pure schedule helpers. After each
 * test any moon is stopped and the attribute raised to 500 in one test is put back to 20.
 */
package com.zenrovel.event;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.ai.ZombieHost;
import com.zenrovel.ai.ZombieMind;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Z19: the blood moon, scheduled and from the console. */
class BloodMoonJobTest extends ZombieHost {
    @AfterEach
    void down() {
        run("zenrovel bloodmoon stop");
        player().m_21051_(Attributes.f_22276_).m_22100_(20.0);
    }

    @Test
    void theTenthDayIsWarnedAtNoonAndItsMoonRisesAtDusk() {
        // Each time set 6000 moves ModDays.day on by one, as the asserts expect: 9 first, then 10,
        // and the warning must appear only on day 10.
        run("zenrovel day set 8");
        run("time set 6000");
        assertEquals(9, ModDays.day(level()));
        assertFalse(run("wait 40").contains(text("message.zenrovel.bloodmoon.warning")), "warned on day 9");
        run("time set 6000");
        assertEquals(10, ModDays.day(level()));
        assertTrue(run("wait 40").contains(text("message.zenrovel.bloodmoon.warning")), "no warning");
        assertFalse(BloodMoon.isActive(level()));
        // 13000 is dusk and 23500 near dawn in the 24000-tick day; each is followed by 40 ticks
        // before the moon's state is read.
        run("time set 13000");
        tick(40);
        assertTrue(BloodMoon.isActive(level()), "the moon did not rise");
        // While a moon is up daysToNext reports the UP marker; once it sets the next moon is 7
        // days off.
        assertEquals(BloodMoon.UP, BloodMoon.daysToNext(level()));
        run("time set 23500");
        tick(40);
        assertFalse(BloodMoon.isActive(level()), "the moon outlived the dawn");
        assertEquals(7, BloodMoon.daysToNext(level()));
    }

    @Test
    void startedFromTheConsoleItSendsWavesBarsSleepAndStops() {
        // Raised to 500 so the player outlives the waves the loop waits for.
        player().m_21051_(Attributes.f_22276_).m_22100_(500.0);
        player().m_21153_(500.0F);
        assertTrue(run("zenrovel bloodmoon start").contains(text("zenrovel.command.bloodmoon.start")));
        assertTrue(BloodMoon.isActive(level()));
        assertEquals(text("message.zenrovel.bloodmoon.title"), BloodMoon.barName().getString());
        // Up to 150 steps of 20 ticks until any zombie exists.
        for (int i = 0; i < 150 && all(Zombie.class).isEmpty(); i++) tick(20);
        assertFalse(all(Zombie.class).isEmpty(), "no wave came");
        assertTrue(all(Zombie.class).stream().allMatch(z -> ZombieMind.get(z) != null));
        clean();
        // The foot and head halves are placed one by one, head north of the foot, and the bed is
        // used at its head.
        run("setblock 3 64 3 red_bed[part=foot,facing=north]");
        run("setblock 3 64 2 red_bed[part=head,facing=north]");
        run("tp 3 64 4");
        assertTrue(run("useon 3 64 2").contains(text("message.zenrovel.bloodmoon.nosleep")));
        assertFalse(player().m_5803_());
        assertTrue(run("zenrovel bloodmoon stop").contains(text("zenrovel.command.bloodmoon.stop")));
        assertFalse(BloodMoon.isActive(level()));
    }

    /** XP dropped by zombies killed by the player, and whether any dropped a blood-moon extra. */
    private int[] kill(int n) {
        int dead = 0;
        for (int i = 0; i < n; i++) {
            Zombie z = zombie(i - 20.5, 30.5, null);
            z.m_6863_(false);
            z.m_6469_(level().m_269111_().m_269075_(player()), 100.0F);
            dead += z.m_6084_() ? 0 : 1; // a special the moon made of it may outlive the blow
        }
        tick(2);
        // Sums the XP of every orb present two ticks after the blows, and counts as blood-moon
        // extras the items of any of four kinds.
        int xp = all(ExperienceOrb.class).stream().mapToInt(ExperienceOrb::m_20801_).sum();
        int extra = (int) all(ItemEntity.class).stream().filter(e -> e.m_32055_().m_150930_(Items.f_42416_)
                || e.m_32055_().m_150930_(Items.f_42417_) || e.m_32055_().m_150930_(Items.f_42616_)
                || e.m_32055_().m_150930_(Items.f_42415_)).count();
        clean();
        return new int[] {xp, extra, dead};
    }

    @Test
    void zombiesOfTheMoonGiveDoubleXpAndExtraLoot() {
        int[] plain = kill(40);
        assertEquals(0, plain[1]);
        run("zenrovel bloodmoon start");
        int[] moon = kill(40);
        // Compares XP per zombie actually killed, with integer division: if 40 plain kills give
        // 200 XP, each moon kill must give 2 * 200 / 40 = 10.
        assertEquals(2 * plain[0] / plain[2], moon[0] / moon[2]);
        assertTrue(moon[1] > 0, "no extra loot in forty kills");
    }

    @Test
    void theScheduleRunsFromTheFirstDayEveryIntervalWithTheGuard() {
        // Day 9 is before the first day 10, days 10 and 24 = 10 + 2 * 7 are on the schedule and 12
        // is off it; an interval of 0 acts as 1, so day 12 matches.
        assertFalse(BloodMoon.scheduleDay(9, 10, 7));
        assertTrue(BloodMoon.scheduleDay(10, 10, 7) && BloodMoon.scheduleDay(24, 10, 7));
        assertFalse(BloodMoon.scheduleDay(12, 10, 7));
        assertTrue(BloodMoon.scheduleDay(12, 10, 0), "an interval of 0 is read as 1");
        // On day 10 with no moon up the moon is today (0); with one up the next is 7 away; on day
        // 7 the first moon is 3 days off.
        assertEquals(0, BloodMoon.daysToNext(10, false, 10, 7));
        assertEquals(7, BloodMoon.daysToNext(10, true, 10, 7));
        assertEquals(3, BloodMoon.daysToNext(7, false, 10, 7));
        // A previous moon on day 12 blocks one on day 17, 5 days later; -1 for no previous moon
        // and a gap of exactly 7 (12 to 19) both pass.
        assertFalse(BloodMoon.guardHolds(17, 12, 7), "two moons inside an interval");
        assertTrue(BloodMoon.guardHolds(17, -1, 7) && BloodMoon.guardHolds(19, 12, 7));
    }
}
