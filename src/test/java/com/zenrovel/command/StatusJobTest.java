/*
 * Runs the operator status commands (debug labels, day, noise, lessons, tower, and the defence,
 * mercs and villages rosters) at the console and checks the world state and translated replies
 * they produce. All tests share one level and player through HostTest, so clear() kills every
 * non-player entity and puts the player back at spawn around each scene that summons or builds.
 * The day and lessons tests change saved values and end by putting them in the state their
 * assertions expect.
 */
package com.zenrovel.command;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.ai.DebugLabels;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.nest.village.VillageRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** L3: the operator's status commands, typed at the console. */
class StatusJobTest extends HostTest {
    /**
     * Returns zombies within 20 blocks of the player that pass the m_6084_ filter; callers summon
     * one at a time so the new one can be told apart.
     */
    private static List<Zombie> zombies() {
        return level().m_6443_(Zombie.class, player().m_20191_().m_82400_(20), z -> z.m_6084_());
    }

    @Test
    void debugLabelsComeAndGoButSpareGivenNames() {
        run("summon minecraft:zombie 3 64 0");
        Zombie plain = zombies().get(0);
        run("summon minecraft:zombie 0 64 3 {CustomName:'\"Bob\"'}");
        // Bob is found as the zombie that is not the plain one, which relies on no other zombie
        // being within 20 blocks.
        Zombie bob = zombies().stream().filter(z -> z != plain).findFirst().orElseThrow();
        run("zenrovel debug");
        assertTrue(DebugLabels.enabled);
        // Thirty ticks give the labeller time to act; a custom name must survive both turning
        // labels on and off.
        tick(30);
        assertTrue(plain.m_8077_() && plain.m_20151_(), "labelled");
        assertFalse(bob.m_20151_());
        assertEquals("Bob", bob.m_7770_().getString());
        assertTrue(run("zenrovel debug false").contains(text("zenrovel.command.debug.off")));
        tick(30);
        assertFalse(plain.m_8077_() || plain.m_20151_());
        assertEquals("Bob", bob.m_7770_().getString());
        clear();
    }

    /** Leaves the player alone at spawn. */
    private static void clear() {
        // Every non-player entity is killed, then the player is moved back to spawn.
        Main.run("kill @e[type=!minecraft:player]");
        run("tp Player 0 64 0");
    }

    @Test
    void dayIsSetAndOfferedBackWhenSavedDataIsAhead() {
        // The reply carries the new day and a second value, here 0.
        assertTrue(run("zenrovel day set 7").contains(text("zenrovel.command.day.set", 7, 0)));
        assertEquals(7, ModDays.day(level()));
        // The blood moon runs while the day is 7, before the day is set back to 2, and the day
        // command must then offer 7 back as the saved value.
        run("zenrovel bloodmoon start");
        run("zenrovel bloodmoon stop");
        run("time set day");
        clear();
        run("zenrovel day set 2");
        String out = run("zenrovel day");
        assertTrue(out.contains(text("zenrovel.command.day.now", 2, 0)), out);
        assertTrue(out.contains(text("zenrovel.command.day.behind", 7)), out);
        // A day of 1000001 is refused with result 0 and leaves the day at 2.
        assertEquals(0, Main.run("zenrovel day set 1000001"));
        assertEquals(2, ModDays.day(level()));
    }

    @Test
    void noiseReachesZombiesWithinItsRadius() {
        // The player stands at 0 64 0 and the zombie at 10 64 0, 10 blocks apart.
        clear();
        run("time set night");
        player().m_143403_(GameType.CREATIVE); // no zombie takes the player for a target
        run("summon minecraft:zombie 10 64 0");
        tick(2);
        // A radius of 5 reaches no zombie, so the count is 0; the default radius reaches the one
        // at 10 blocks, so the count is 1.
        assertTrue(run("zenrovel noise 5").contains(text("zenrovel.command.noise", 0)));
        assertTrue(run("zenrovel noise").contains(text("zenrovel.command.noise", 1)));
        player().m_143403_(GameType.SURVIVAL);
        clear();
        run("time set day");
    }

    @Test
    void lessonsAreTaughtListedAndForgotten() {
        assertTrue(run("zenrovel lessons").contains(text("zenrovel.command.lessons.nobody")));
        // Sets the moon book's mower lesson to 2; it is read back at the current day with the
        // configured fade days.
        run("zenrovel lessons moon set mower 2");
        assertEquals(2, Lessons.moonBook(level()).level(DefenceKind.MOWER, ModDays.day(level()), Lessons.fadeDays()));
        String all = run("zenrovel lessons");
        assertTrue(all.contains(text("zenrovel.command.lessons.entry", text("zenrovel.lesson.mower"), 2)), all);
        // The book name is matched without regard to case.
        assertTrue(run("zenrovel lessons Moon").contains(text("zenrovel.command.lessons.kind",
                text("zenrovel.lesson.mower"), 2, ModDays.day(level()), 0, DefenceKind.MOWER.threshold)));
        // A book name that is a number, an unknown kind and level 4 are all refused with result 0.
        assertEquals(0, Main.run("zenrovel lessons 1"));
        assertEquals(0, Main.run("zenrovel lessons moon set bogus 1"));
        assertEquals(0, Main.run("zenrovel lessons moon set mower 4"));
        // Level 0 forgets the lesson, so the roster goes back to nobody.
        run("zenrovel lessons moon set mower 0");
        assertTrue(run("zenrovel lessons").contains(text("zenrovel.command.lessons.nobody")));
    }

    @Test
    void towerReadsThePlayerUpHigh() {
        clear();
        // Builds a ten-block stone column from y 64 to 73 and stands the player on it at y 74, 10
        // blocks above the ground.
        for (int y = 64; y < 74; y++) run("setblock 8 " + y + " 8 minecraft:stone");
        run("tp Player 8.5 74 8.5");
        // Forty-five ticks let the tower reading settle before it is asked for.
        tick(45);
        String out = run("zenrovel tower Player");
        assertTrue(out.contains(text("zenrovel.command.tower.line", "Player", text("gui.no"), "10.0", text("gui.yes"),
                0, 0, text("zenrovel.command.tower.edge.n"))), out);
        clear();
    }

    @Test
    void rostersShowWhatTheServerKnows() {
        assertTrue(run("zenrovel defence").contains(text("zenrovel.cmd.defence.none")));
        String mercs = run("zenrovel mercs");
        assertTrue(mercs.contains(text("zenrovel.cmd.mercs.head", "Player", 0)) && mercs.contains(text("zenrovel.cmd.mercs.none")));
        assertTrue(run("zenrovel villages").contains(text("zenrovel.cmd.villages.none")));
        // Three villagers meeting at a bell make a village at the next census around the player.
        clear();
        // Each villager's meeting-point memory names the bell at 4 64 4.
        run("setblock 4 64 4 minecraft:bell");
        for (int i = 0; i < 3; i++)
            run("summon minecraft:villager " + (2 + i) + " 64 7 {Brain:{memories:{'minecraft:meeting_point':{value:{dim:'minecraft:overworld',x:4,y:64,z:4}}}}}");
        // Waits 1250 ticks for a village census around the player.
        tick(1250);
        // The registry is keyed by the bell position packed into a long.
        assertEquals(3, VillageRegistry.of(level()).byBell(new BlockPos(4, 64, 4).m_121878_()).adults);
        String villages = run("zenrovel villages");
        assertTrue(villages.contains(text("zenrovel.cmd.villages.line", ChatUi.teleport(new BlockPos(4, 64, 4), "zenrovel.ui.tp.hover"), 3, 0, 0, "-")), villages);
    }
}
