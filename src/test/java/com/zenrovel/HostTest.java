package com.zenrovel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server the way its launcher does, in a fresh world, and acts as the console player. */
public abstract class HostTest {
    /**
     * Static, so every test in a class shares one temp dir and one running server.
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

    /** Runs one console line as the player and returns what it printed. */
    protected static String run(String line) {
        // System.out is swapped only around the command and restored in finally, so a throwing
        // command still gives stdout back.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            Main.run(line);
        } finally {
            System.setOut(out);
        }
        String text = seen.toString(StandardCharsets.UTF_8);
        // The captured text is echoed to the real stdout, so it still shows in the test log.
        out.print(text);
        return text;
    }

    protected static void tick(int n) {
        Main.tick(n);
    }

    protected static ServerPlayer player() {
        return Main.player();
    }

    protected static ServerLevel level() {
        return Main.server().m_129783_();
    }

    /** A translated text as the console prints it. */
    protected static String text(String key, Object... args) {
        // Assertions compare against the same translation the console prints, not against literal
        // text.
        return Component.m_237110_(key, args).getString();
    }

    /** The living entities of a class within {@code r} of (x, z), from 50 to 120 high. */
    protected static <T extends Entity> List<T> nearby(Class<T> c, double x, double z, double r) {
        // The box is a square, not a circle, and height is always 50 to 120 whatever the caller's
        // position.
        return level().m_6443_(c, new AABB(x - r, 50, z - r, x + r, 120, z + r), Entity::m_6084_);
    }
}
