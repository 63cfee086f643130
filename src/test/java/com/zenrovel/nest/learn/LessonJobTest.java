/*
 * Runs three independent tests on the plain test host. The first rings the player with stakes,
 * starts a blood moon and waits until the horde has met the stakes the threshold number of times;
 * stopping the moon must then record stakes at level 1. The second sets a lesson by key and
 * rejects an unknown lesson and an unknown book. It then moves the mod's day to show that a lesson
 * keeps its level until exactly fadeDays have passed. The third turns mobGriefing off and waits
 * 2500 ticks, requiring the reason why no nest can appear to be reported exactly once.
 */
package com.zenrovel.nest.learn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.HostTest;
import com.zenrovel.event.ModDays;

import org.junit.jupiter.api.Test;

/** N14: the horde learns the defences it meets; operators hear why no nest can appear. */
class LessonJobTest extends HostTest {
    @Test
    void theBloodMoonHordeLearnsTheStakesItMeets() {
        player().m_150110_().f_35934_ = true;
        run("tp @s 100 64 100");
        // A ring of stakes around the player: the waves walk into it.
        for (int d = -2; d <= 2; d++) {
            // Each value of d sets one block on each of the four sides. That is 20 commands for
            // the 16 cells of a 5 by 5 ring, because the corners are set twice.
            for (int[] p : new int[][] {{d, -2}, {d, 2}, {-2, d}, {2, d}}) {
                run("setblock " + (100 + p[0]) + " 64 " + (100 + p[1]) + " zenrovel:stakes");
            }
        }
        run("time set 13000");
        run("zenrovel bloodmoon start");
        // The horde gets up to 12 rounds of 100 ticks to reach the threshold.
        for (int i = 0; i < 12 && Lessons.testMet < DefenceKind.STAKES.threshold; i++) {
            tick(100);
        }
        assertTrue(Lessons.testMet >= DefenceKind.STAKES.threshold, "The horde met the stakes " + Lessons.testMet + " times");
        run("zenrovel bloodmoon stop");
        assertEquals(1, Lessons.moonBook(level()).rawLevel(DefenceKind.STAKES));
        assertTrue(run("zenrovel lessons moon").contains("punji stakes: level 1"));
    }

    @Test
    void lessonsAreSetByKeyAndFadeUnmet() {
        assertTrue(run("zenrovel lessons moon set mortar 2").contains("now knows mortar at level 2"));
        assertEquals(2, Lessons.moonBook(level()).rawLevel(DefenceKind.MORTAR));
        assertTrue(run("zenrovel lessons moon set catapult 1").contains("Unknown lesson catapult"));
        assertTrue(run("zenrovel lessons 42").contains("Unknown: 42"));
        long today = ModDays.day(level());
        // One day short of fadeDays, the mortar lesson must still read level 2.
        run("zenrovel day set " + (today + Lessons.fadeDays() - 1));
        assertTrue(run("zenrovel lessons moon").contains("mortar: level 2"), "Faded a day early");
        run("zenrovel day set " + (today + Lessons.fadeDays()));
        assertTrue(run("zenrovel lessons moon").contains("mortar: level 0"), "Not faded");
        // The day is put back, so the shifted day does not carry into the other tests.
        run("zenrovel day set " + today);
    }

    @Test
    void operatorsAreToldOnceWhyNoNestCanAppear() {
        run("gamerule mobGriefing false");
        StringBuilder told = new StringBuilder();
        // The command runs 25 times with a 100-tick wait each, and every reply is collected.
        for (int i = 0; i < 2500; i += 100) {
            told.append(run("wait 100"));
        }
        run("gamerule mobGriefing true");
        String line = "No zombie nest can appear: the mobGriefing rule is off.";
        assertTrue(told.indexOf(line) >= 0, "Not told");
        // The first and last match fall at the same index only when the line appears exactly once.
        assertEquals(told.indexOf(line), told.lastIndexOf(line), "Told twice");
    }
}
