/*
 * Tests the sapper zombie's keg: it lights and blows at the player, keeps iron blocks while
 * breaking planks, breaches a hollow stone wall, breaks nothing with mobGriefing off, goes off
 * when killed, and does neither once defused. Each test sits on its own z row or area so one blast
 * or its leftovers stay out of another test's checks, and SpecialsHost resets entities, time and
 * health before each.
 */
package com.zenrovel.entity;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class SapperJobTest extends SpecialsHost {
    /** A sapper after the player, with iron and planks beside the player; each test on a row of its own. */
    private static SapperZombie sapperAfterThePlayer(int z) {
        run("tp 12.5 64 " + (z + 0.5));
        run("setblock 10 64 " + (z + 2) + " iron_block");
        run("setblock 10 64 " + (z - 1) + " oak_planks");
        return summon("zenrovel:sapper", SapperZombie.class, 2.5, 64, z + 0.5);
    }

    @Test
    void blowsItsKegAtThePlayerAndSparesMetal() {
        SapperZombie sapper = sapperAfterThePlayer(0);
        boolean lit = false;
        // Polls each tick, up to 200, and records whether the fuse was ever lit, since after the
        // blast only m_213877_ can still be read.
        for (int i = 0; i < 200 && !sapper.m_213877_(); i++) {
            tick(1);
            lit |= sapper.isFuseLit();
        }
        assertTrue(lit && sapper.m_213877_(), "no blast");
        assertTrue(player().m_21223_() < 20.0F, "the player was not hurt");
        assertTrue(level().m_8055_(new BlockPos(10, 64, 2)).m_60713_(Blocks.f_50075_), "the iron went");
        assertFalse(level().m_8055_(new BlockPos(10, 64, -1)).m_60713_(Blocks.f_50705_), "the planks stand");
    }

    @Test
    void blowsAHoleInTheWallBetweenItAndThePlayer() {
        run("tp 20.5 64 -39.5");
        // A hollow 9 x 9 ring three blocks high: 81 - 49 = 32 wall blocks per layer, 96 in all, so
        // at most 92 means at least four were blown out.
        fill(16, 64, -44, 24, 66, -36, "stone", true);
        SapperZombie sapper = summon("zenrovel:sapper", SapperZombie.class, 6.5, 64, -39.5);
        // The player stands inside the ring, so the target is set directly.
        sapper.m_6710_(player());
        for (int i = 0; i < 300 && !sapper.m_213877_(); i++) tick(1);
        assertTrue(sapper.m_213877_(), "no blast");
        assertTrue(count(16, 64, -44, 24, 66, -36, Blocks.f_50069_) <= 92, "no hole in the wall");
    }

    @Test
    void breaksNothingWithMobGriefingOff() {
        run("gamerule mobGriefing false");
        SapperZombie sapper = sapperAfterThePlayer(40);
        for (int i = 0; i < 200 && !sapper.m_213877_(); i++) tick(1);
        // Turned back on before the asserts so a failing check cannot leave griefing off for later
        // tests.
        run("gamerule mobGriefing true");
        assertTrue(sapper.m_213877_(), "no blast");
        assertTrue(level().m_8055_(new BlockPos(10, 64, 39)).m_60713_(Blocks.f_50705_), "the planks went");
        // The 11 x 11 layer at y 63 under this row holds 121 blocks of Blocks.f_50440_ when
        // untouched.
        assertEquals(121, count(5, 63, 35, 15, 63, 45, Blocks.f_50440_), "the ground was torn up");
    }

    @Test
    void killedItGoesOffWhereItFell() {
        run("tp 0 64 -50");
        run("setblock 8 64 -80 oak_planks");
        summon("zenrovel:sapper", SapperZombie.class, 7.5, 64, -78.5);
        run("kill @e[type=zenrovel:sapper]");
        assertFalse(level().m_8055_(new BlockPos(8, 64, -80)).m_60713_(Blocks.f_50705_), "no blast where it fell");
    }

    @Test
    void aDefusedSapperFightsLikeAZombie() {
        SapperZombie sapper = sapperAfterThePlayer(80);
        // defuse() must report success; 150 ticks later the sapper must still be there with its
        // fuse out, the planks standing and the player hurt by its blows alone.
        assertTrue(sapper.defuse());
        tick(150);
        assertTrue(sapper.m_6084_() && !sapper.isFuseLit(), "it blew");
        assertTrue(level().m_8055_(new BlockPos(10, 64, 79)).m_60713_(Blocks.f_50705_), "something blew");
        assertTrue(player().m_21223_() < 20.0F, "it did not fight");
        run("kill @e[type=zenrovel:sapper]");
        assertTrue(level().m_8055_(new BlockPos(10, 64, 79)).m_60713_(Blocks.f_50705_), "a defused keg went off");
    }
}
