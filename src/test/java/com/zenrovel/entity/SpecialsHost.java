package com.zenrovel.entity;

import com.zenrovel.HostTest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** The host at night with no natural spawns; summons and looks up mobs as the console does. */
public abstract class SpecialsHost extends HostTest {
    @BeforeAll
    static void noSpawns() {
        // Set once for each test class; the per-test setup does not repeat it.
        run("gamerule doMobSpawning false");
    }

    /** Each test starts alone at spawn, at night, with full health. */
    @BeforeEach
    protected void clean() {
        // Every entity but the player is removed, so counts and lookups see only what the test
        // makes.
        for (Entity e : all(Entity.class)) if (e != player()) e.m_146870_();
        run("tp 0 64 0");
        // 18000 is midnight.
        run("time set 18000");
        player().m_21153_(20.0F);
    }

    /** Summons through the console and returns the new entity. */
    protected static <T extends Entity> T summon(String id, Class<T> c, double x, double y, double z) {
        run("summon " + id + " " + x + " " + y + " " + z);
        // Looks in the one-block box around the spot and takes the last match; throws when nothing
        // of the class is there.
        List<T> found = all(c, new AABB(x - 0.5, y - 0.5, z - 0.5, x + 0.5, y + 0.5, z + 0.5));
        return found.get(found.size() - 1);
    }

    protected static <T extends Entity> List<T> all(Class<T> c, AABB box) {
        return level().m_6443_(c, box, e -> true);
    }

    protected static <T extends Entity> List<T> all(Class<T> c) {
        List<T> out = new ArrayList<>();
        // Keeps only entities of the class that pass m_6084_.
        for (Entity e : level().m_142646_().m_142273_()) if (c.isInstance(e) && e.m_6084_()) out.add(c.cast(e));
        return out;
    }

    /** Fills the box with setblock lines; the walls only when {@code hollow}. */
    protected static void fill(int x0, int y0, int z0, int x1, int y1, int z1, String block, boolean hollow) {
        // Corners are inclusive; hollow keeps the x and z edges at full height, with no floor or
        // roof.
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
            if (!hollow || x == x0 || x == x1 || z == z0 || z == z1) run("setblock " + x + " " + y + " " + z + " " + block);
    }

    protected static int count(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        int n = 0;
        // Both corners count, so 16..24 takes nine blocks.
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1)))
            if (level().m_8055_(p).m_60713_(block)) n++;
        return n;
    }
}
