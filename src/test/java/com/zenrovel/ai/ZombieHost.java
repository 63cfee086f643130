package com.zenrovel.ai;

import com.zenrovel.entity.SpecialsHost;

import java.util.List;

import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeEach;

/** The host at night with no natural spawns; each test starts alone and unhurt at spawn. */
public abstract class ZombieHost extends SpecialsHost {
    /**
     * Runs before every test and can be called again mid-test to start a second scene.
     */
    @BeforeEach
    @Override
    protected void clean() {
        super.clean();
        player().m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        player().f_19789_ = 0.0F;
        player().m_150109_().m_6211_();
    }

    /** A zombie summoned from the console, holding {@code item} (a full stack) when not null. */
    protected static Zombie zombie(double x, double z, String item) {
        // With an item, the main hand gets a 64 stack and the offhand entry stays empty.
        run("summon zombie " + x + " 64 " + z + (item == null ? "" : " {HandItems:[{id:\"" + item + "\",Count:64b},{}]}"));
        // Searches only the one-block box round the summon point at y 64.
        List<Zombie> found = level().m_6443_(Zombie.class, new AABB(x - .5, 63.5, z - .5, x + .5, 64.5, z + .5), e -> true);
        // Takes the last match; an empty list throws here.
        return found.get(found.size() - 1);
    }

    /** A closed 5x5 hut of {@code block} round the player at (x, 64, 0), roofed at 67. */
    protected static void hut(int x, String block) {
        run("tp " + x + " 64 0");
        // Walls at y 64–66 over x ± 2 and z ± 2, then a whole roof layer at 67.
        fill(x - 2, 64, -2, x + 2, 66, 2, block, true);
        fill(x - 2, 67, -2, x + 2, 67, 2, block, false);
    }

    /** Ticks until the player is hurt, at most {@code ticks}; whether he was. */
    protected static boolean hurtWithin(int ticks) {
        // Full health is taken as 20. Runs whole steps of 10, so the budget rounds up: 25 gives 30
        // ticks.
        for (int i = 0; i < ticks && player().m_21223_() >= 20.0F; i += 10) tick(10);
        return player().m_21223_() < 20.0F;
    }
}
