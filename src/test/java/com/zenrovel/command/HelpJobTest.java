/*
 * Drives the help command as console lines and checks each reply against translated text from
 * text(...), so the assertions follow whatever language the host loads. The first test checks the
 * contents page under four spellings and the moon countdown at several day counts. The second
 * looks topics up as commands, pages, sections and tips. The third runs commands from a low-rights
 * source built from the player.
 */
package com.zenrovel.command;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.command.HelpCommands.Section;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** L3: /zenrovel help and its /sz alias, typed at the console. */
class HelpJobTest extends HostTest {
    @Test
    void contentsNameEverySectionAndCountDownToTheMoon() {
        // The bare root and the bare alias are expected to print the same contents page as an
        // explicit help.
        for (String line : List.of("zenrovel help", "zenrovel", "sz", "sz help")) {
            String out = run(line);
            assertTrue(out.contains(text("zenrovel.help.title")), line);
            for (Section s : Section.values()) assertTrue(out.contains(text(s.nameKey())), s.id);
            // With the day at the count this test leaves behind, the countdown uses the many-days
            // form with 10 days left.
            assertTrue(out.contains(text("zenrovel.help.moon.days.many", 10)), out);
        }
        // Day 8 leaves 2 days, so the few-days form is used, and day 9 reads as tomorrow; both fit
        // a moon at day 10.
        run("zenrovel day set 8");
        assertTrue(run("sz help").contains(text("zenrovel.help.moon.days.few", 2)));
        run("zenrovel day set 9");
        assertTrue(run("sz help").contains(text("zenrovel.help.moon.tomorrow")));
        // Setting the day back to 0 restores the count the loop above depends on for the next run.
        run("zenrovel day set 0");
    }

    @Test
    void topicsFindCommandsSectionsAndPages() {
        String add = run("sz help /sz nest add");
        // The reply must show the full usage line and a value for the optional kind.
        assertTrue(add.contains("nest add <id> <count> [<kind>]") && add.contains("cowboy"), add);
        // "nest list 2" names a command with its argument, not page 2 of a list.
        String list = run("zenrovel help nest list 2");
        assertTrue(list.contains("nest list [<page>]") && list.contains(text("zenrovel.help.cmd.nest.list.full")), list);
        // A bare number is read as a page of the full command list, and page 2 must reach the nest
        // wake entry.
        String page = run("zenrovel help 2");
        assertTrue(page.contains(text("zenrovel.help.all.head")) && page.contains("nest wake <id>"), page);
        // A Cyrillic topic word must find the blood moon section, so topics match translated words
        // too.
        String moon = run("zenrovel help луна");
        assertTrue(moon.contains(text("zenrovel.help.section.head", text(Section.BLOODMOON.nameKey())))
                && moon.contains("bloodmoon start"), moon);
        // A topic that names no command can still print a tip, here the scarecrow one.
        assertTrue(run("zenrovel help protect").contains(text("zenrovel.help.tip.scarecrow")));
        // An unknown topic prints the unknown line followed by the contents.
        String unknown = run("zenrovel help bogus");
        assertTrue(unknown.contains(text("zenrovel.help.unknown", "bogus")) && unknown.contains(text("zenrovel.help.title")));
    }

    @Test
    void everyoneMayReadHelpAndTheirMercsOnly() {
        CommandSourceStack nobody = player().m_20203_().m_81325_(0);
        Commands commands = level().m_7654_().m_129892_();
        // A result of 1 means the command ran and 0 that it was refused; the player may list their
        // own mercs but not name another player.
        assertEquals(1, commands.m_230957_(nobody, "sz help"));
        assertEquals(1, commands.m_230957_(nobody, "zenrovel mercs"));
        assertEquals(0, commands.m_230957_(nobody, "zenrovel mercs Player"));
        assertEquals(0, commands.m_230957_(nobody, "zenrovel day"));
        // Help, mercs and the client's music are all such a player may run; the rest are counted as locked.
        String contents = HelpCommands.lines(nobody, "").stream().map(Component::getString).collect(Collectors.joining("\n"));
        // The locked count is every entry but the three this player may run, so 20 entries would
        // read as 17 locked.
        assertTrue(contents.contains(text("zenrovel.help.ops", HelpCommands.ENTRIES.size() - 3)), contents);
        assertFalse(contents.contains(text(Section.NESTS.nameKey())), contents);
    }
}
