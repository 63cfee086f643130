/*
 * Tests the spitter zombie and its AcidGlob: a night fight in which acid poisons the player, wears
 * the chestplate and leaves a cloud while the spitter keeps its distance; globs at a glass wall
 * that eat panes only when the spitter has a target and mobGriefing is on; and the corrosion
 * factor per block. glass() counts panes at x 8, z 6 to 10, y 64 to 66, which is 15 when whole,
 * and splashGlass rebuilds that wall before each shot so every count starts from 15.
 */
package com.zenrovel.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SpitterJobTest extends HostTest {
    /**
     * Box searched both for the spitter and for acid clouds, 20 blocks each way around the origin.
     */
    static final AABB ARENA = new AABB(-20, 60, -20, 20, 70, 20);

    static SpitterZombie spitter() {
        return level().m_6443_(SpitterZombie.class, ARENA, e -> true).get(0);
    }

    static int glass() {
        int n = 0;
        for (int z = 6; z <= 10; z++) for (int y = 64; y <= 66; y++) n += level().m_8055_(new BlockPos(8, y, z)).m_60713_(Blocks.f_50058_) ? 1 : 0;
        return n;
    }

    /** Fires a glob of the spitter's straight at the middle pane of a 5 x 3 glass wall at x 8. */
    static AcidGlob splashGlass(SpitterZombie s) {
        for (int z = 6; z <= 10; z++) for (int y = 64; y <= 66; y++) run("setblock 8 " + y + " " + z + " glass");
        AcidGlob glob = new AcidGlob(level(), s);
        // From x 6.5 at the middle row and column, moving 0.6 per tick along x, the glob reaches
        // the pane at x 8 in about three ticks, well within the 20 waited.
        glob.m_6034_(6.5, 65.5, 8.5);
        glob.m_20256_(new Vec3(0.6, 0, 0));
        level().m_7967_(glob);
        tick(20);
        return glob;
    }

    @Test
    void spitsAcidThatPoisonsCorrodesArmourAndLeavesAPuddle() {
        run("gamerule doMobSpawning false");
        run("time set night");
        run("give @s iron_chestplate");
        run("use");
        assertFalse(player().m_6844_(EquipmentSlot.CHEST).m_41619_());
        assertTrue(run("summon zenrovel:spitter 0 64 10").contains("Summoned new Spitter"));
        // Waits up to 200 ticks for the poison, then up to 100 more for health to drop below 20.
        for (int t = 0; t < 200 && !player().m_21023_(MobEffects.f_19614_); t++) tick(1);
        assertTrue(player().m_21023_(MobEffects.f_19614_), "never poisoned");
        for (int t = 0; t < 100 && player().m_21223_() >= 20; t++) tick(1); // the poison bites
        assertTrue(player().m_21223_() < 20);
        assertTrue(player().m_6844_(EquipmentSlot.CHEST).m_41773_() > 1, "the acid left the armour whole");
        assertFalse(level().m_6443_(AreaEffectCloud.class, ARENA, e -> true).isEmpty(), "no puddle");
        assertTrue(spitter().m_20275_(0.5, 64, 0.5) > 25, "it came in close instead of spitting");
        run("kill @e[type=zenrovel:spitter]");
    }

    @Test
    void acidEatsThePaneItHitsAndItsFourNeighboursOnlyOnTheWayToAPlayerWithGriefingOn() {
        run("summon zenrovel:spitter 3 64 8 {NoAI:1b}");
        SpitterZombie s = level().m_6443_(SpitterZombie.class, new AABB(2, 63, 7, 4, 66, 9), e -> true).get(0);
        splashGlass(s);
        // Before any target is set the glob breaks nothing, so all 15 panes remain.
        assertEquals(15, glass(), "acid ate glass with no player to reach");
        s.m_6710_(player());
        AcidGlob glob = splashGlass(s);
        assertTrue(glob.m_213877_());
        assertTrue(level().m_8055_(new BlockPos(8, 65, 8)).m_60795_());
        // With a target the hit pane at 8, 65, 8 and its four neighbours above, below and to each
        // side go: 15 - 5 = 10.
        assertEquals(10, glass());
        run("gamerule mobGriefing false");
        // splashGlass sets every pane again, so this shot starts from a whole wall.
        splashGlass(s);
        assertEquals(15, glass(), "acid ate glass with mobGriefing off");
        // Restored so later tests run with griefing on.
        run("gamerule mobGriefing true");
    }

    @Test
    void corrosionByMaterial() {
        BlockPos at = new BlockPos(0, 64, -10);
        // Glass, the block glass() counts, corrodes at factor 1; planks and stone at the named
        // constants; the iron block and obsidian at 0.
        assertEquals(1f, AcidGlob.corrosion(level(), at, Blocks.f_50058_.m_49966_()));
        assertEquals(AcidGlob.WOOD_CORROSION, AcidGlob.corrosion(level(), at, Blocks.f_50705_.m_49966_()));
        assertEquals(AcidGlob.STONE_CORROSION, AcidGlob.corrosion(level(), at, Blocks.f_50069_.m_49966_()));
        assertEquals(0f, AcidGlob.corrosion(level(), at, Blocks.f_50075_.m_49966_()), "metal corrodes");
        assertEquals(0f, AcidGlob.corrosion(level(), at, Blocks.f_50080_.m_49966_()), "obsidian corrodes");
    }
}
