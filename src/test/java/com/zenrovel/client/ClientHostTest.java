package com.zenrovel.client;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in client launcher in a fresh world and acts as its console player. */
public abstract class ClientHostTest {
    /**
     * Static, so all tests of one class share a single fresh world directory.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void startHost() {
        Main.start(dir);
    }

    @AfterAll
    static void stopHost() {
        Main.stop();
    }

    /** Runs one console line through the client launcher and returns what it printed. */
    protected static String run(String line) {
        return seen(() -> Main.run(line));
    }

    /** Lets n ticks pass (each with its client tick and frame) and returns what they printed. */
    protected static String tick(int n) {
        return seen(() -> Main.tick(n));
    }

    /**
     * Captures everything printed while r runs and returns it, still echoing it to the real
     * output.
     */
    private static String seen(Runnable r) {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Autoflush on, and UTF-8 both here and when decoding below, so text comes back unchanged.
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            // Restored in finally, so a throwing r cannot leave System.out captured; its output is
            // then not echoed.
            System.setOut(out);
        }
        String text = seen.toString(StandardCharsets.UTF_8);
        out.print(text);
        return text;
    }

    /** What the last frame drew for the entity or block entity with this id ("zenrovel:brute"), or null. */
    protected static LevelRenderer.Drawn drawn(String id) {
        // Only the first matching drawing counts; null when nothing with that id was drawn.
        return mc().f_91060_.drawn.stream().filter(d -> d.what().equals(id)).findFirst().orElse(null);
    }

    /** The textures one drawing used, e.g. "zenrovel:textures/entity/rage_eyes.png". */
    protected static Set<String> textures(LevelRenderer.Drawn d) {
        // String.valueOf turns a null texture into "null" rather than throwing.
        return d.parts().keySet().stream().map(t -> String.valueOf(t.texture())).collect(Collectors.toSet());
    }

    protected static Minecraft mc() {
        return Main.minecraft();
    }

    protected static ServerPlayer player() {
        return net.minecraft.server.Main.player();
    }

    protected static ServerLevel level() {
        return net.minecraft.server.Main.server().m_129783_();
    }
}
