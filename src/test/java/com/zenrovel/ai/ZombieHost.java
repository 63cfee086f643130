package com.zenrovel.ai;

import com.zenrovel.HostTest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** The host at night with no natural spawns; each test starts alone and unhurt at spawn. */
public abstract class ZombieHost extends HostTest {
    @BeforeAll
    static void noSpawns() {
        run("gamerule doMobSpawning false");
    }

    @BeforeEach
    protected void clean() {
        for (Entity e : all(Entity.class)) if (e != player()) e.m_146870_();
        run("tp 0 64 0");
        run("time set 18000");
        player().m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        player().f_19789_ = 0.0F;
        player().m_21153_(20.0F);
        player().m_150109_().m_6211_();
    }

    /** A zombie summoned from the console, holding {@code item} (a full stack) when not null. */
    protected static Zombie zombie(double x, double z, String item) {
        run("summon zombie " + x + " 64 " + z + (item == null ? "" : " {HandItems:[{id:\"" + item + "\",Count:64b},{}]}"));
        List<Zombie> found = level().m_6443_(Zombie.class, new AABB(x - .5, 63.5, z - .5, x + .5, 64.5, z + .5), e -> true);
        return found.get(found.size() - 1);
    }

    protected static <T extends Entity> List<T> all(Class<T> c) {
        List<T> out = new ArrayList<>();
        for (Entity e : level().m_142646_().m_142273_()) if (c.isInstance(e) && e.m_6084_()) out.add(c.cast(e));
        return out;
    }

    /** Fills the box with setblock lines; only the walls when {@code hollow}. */
    protected static void fill(int x0, int y0, int z0, int x1, int y1, int z1, String block, boolean hollow) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
            if (!hollow || x == x0 || x == x1 || z == z0 || z == z1) run("setblock " + x + " " + y + " " + z + " " + block);
    }

    /** A closed 5x5 hut of {@code block} round the player at (x, 64, 0), roofed at 67. */
    protected static void hut(int x, String block) {
        run("tp " + x + " 64 0");
        fill(x - 2, 64, -2, x + 2, 66, 2, block, true);
        fill(x - 2, 67, -2, x + 2, 67, 2, block, false);
    }

    protected static int count(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        int n = 0;
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1)))
            if (level().m_8055_(p).m_60713_(block)) n++;
        return n;
    }

    /** Ticks until the player is hurt, at most {@code ticks}; whether he was. */
    protected static boolean hurtWithin(int ticks) {
        for (int i = 0; i < ticks && player().m_21223_() >= 20.0F; i += 10) tick(10);
        return player().m_21223_() < 20.0F;
    }
}
