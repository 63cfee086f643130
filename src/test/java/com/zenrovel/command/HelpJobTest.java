package com.zenrovel.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.HostTest;

import org.junit.jupiter.api.Test;

class HelpJobTest extends HostTest {
    @Test
    void helpListsTheSections() {
        String out = run("zenrovel help");
        assertTrue(out.contains("zenrovel.help.section.nests") || out.contains("Nests"), out);
    }
}
