/*
 * Tests three ballista bolt kinds, each fired straight along +z from y 64.9 at mobs that stand
 * still at z 8.5. Explosive bolts hurt nearby foes but spare blocks and the player's tamed wolf,
 * fire bolts pass burning along a chain up to the configured hop count, and frost bolts freeze the
 * mob hit and one beside it. The player is moved to z -10 at night once, before all tests.
 */
package com.zenrovel.hunter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BoltKindsTest extends HostTest {
    /**
     * Summons the mob and picks the living one within 0.1 of x, z. It then sets both max health
     * and health to the given value, so 100-health targets show damage without dying.
     */
    static <T extends Mob> T still(Class<T> c, String type, double x, double z, float health) {
        run("summon " + type + " " + x + " 64 " + z);
        T mob = level().m_6443_(c, new AABB(x - 0.1, 60, z - 0.1, x + 0.1, 70, z + 0.1), Entity::m_6084_).get(0);
        mob.m_21557_(true);
        mob.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(health);
        mob.m_21153_(health);
        return mob;
    }

    static void shoot(BoltKind kind, double x) {
        // Spawns a bolt owned by the player at x, 64.9, 1.5, heading along +z into the row of
        // targets.
        level().m_7967_(BallistaBolt.shot(level(), player(), kind, new Vec3(x, 64.9, 1.5), new Vec3(0, 0, 1)));
    }

    @BeforeAll
    static void night() {
        run("time set night");
        run("tp @s 0 64 -10");
    }

    @Test
    void explosiveBoltBlastsFoesButNoBlocksNorPets() {
        // struck stands in the line of fire at 5.5, near is 2 blocks away and far is 5 blocks
        // away.
        Zombie struck = still(Zombie.class, "zombie", 5.5, 8.5, 100);
        Zombie near = still(Zombie.class, "zombie", 7.5, 8.5, 100);
        Zombie far = still(Zombie.class, "zombie", 10.5, 8.5, 100);
        Wolf wolf = still(Wolf.class, "wolf", 4, 7, 20);
        wolf.m_7105_(true);
        // The wolf is tamed and given the player's UUID, which makes it a pet the blast must
        // spare.
        wolf.m_21816_(player().m_20148_());
        // Glass set at z 10, behind the struck zombie, must still be there after the blast.
        run("setblock 5 64 10 minecraft:glass");
        shoot(BoltKind.EXPLOSIVE, 5.5);
        tick(20);
        // struck must lose more than 20 health and near some, while far loses none.
        assertTrue(100 - struck.m_21223_() > 20 && near.m_21223_() < 100, struck.m_21223_() + " " + near.m_21223_());
        assertEquals(100, far.m_21223_());
        assertEquals(20, wolf.m_21223_());
        assertTrue(level().m_8055_(new BlockPos(5, 64, 10)).m_60713_(Blocks.f_50058_));
    }

    @Test
    void fireBoltSpreadsAlongAChainAndFrostFreezesAround() {
        int hops = com.zenrovel.SZConfig.huntersBallistaFireHops();
        Zombie[] chain = new Zombie[hops + 2];
        // Zombies stand 0.8 apart from x 20.5, with hops + 2 of them, so one stands past the
        // limit. With 3 hops, five zombies stand from 20.5 to 23.7, and index 3 burns while index
        // 4 must not.
        for (int i = 0; i < chain.length; i++) chain[i] = still(Zombie.class, "zombie", 20.5 + 0.8 * i, 8.5, 100);
        shoot(BoltKind.FIRE, 20.5);
        // Allows 15 ticks plus 10 for each hop for the fire to travel.
        tick(15 + 10 * hops);
        // chain[1] staying above 90 health shows the spread sets fire without heavy damage.
        assertTrue(chain[0].m_6060_() && chain[hops].m_6060_() && chain[1].m_21223_() > 90, "no spread");
        assertFalse(chain[hops + 1].m_6060_(), "spread past the hop limit");

        Zombie hit = still(Zombie.class, "zombie", 40.5, 8.5, 100);
        // by stands 1.5 blocks from hit and must freeze as well.
        Zombie by = still(Zombie.class, "zombie", 42, 8.5, 100);
        shoot(BoltKind.FROST, 40.5);
        tick(10);
        assertTrue(hit.m_146888_() > 0 && by.m_146888_() > 0, "frost froze nobody");
    }
}
