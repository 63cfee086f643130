/*
 * Checks the marauder zombie. Near a furnace and a bed, it takes the whole bed first, and the bed
 * drops once when it dies. It puts out a torch, a lantern and a campfire. Near dawn it digs into a
 * mound with its loot and comes back out with it after night falls.
 */
package com.zenrovel.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;

import org.junit.jupiter.api.Test;

class MarauderJobTest extends SpecialsHost {
    /**
     * The furnace is nearer to the marauder than the bed; ticks until it carries something, for at
     * most 400 ticks.
     */
    private static MarauderZombie stealsTheBed() {
        run("tp 0 64 60");
        run("setblock 8 64 8 furnace");
        run("setblock 11 64 11 red_bed[facing=south,part=foot]");
        run("setblock 11 64 12 red_bed[facing=south,part=head]");
        MarauderZombie marauder = summon("zenrovel:marauder", MarauderZombie.class, 3.5, 64, 8.5);
        for (int i = 0; i < 400 && marauder.carried().m_41619_(); i++) tick(1);
        return marauder;
    }

    @Test
    void takesTheWholeBedBeforeTheFurnace() {
        MarauderZombie marauder = stealsTheBed();
        assertTrue(marauder.carried().m_150930_(Items.f_42570_), "carries " + marauder.carried());
        // Neither bed half may be left in the world.
        assertFalse(level().m_8055_(new BlockPos(11, 64, 11)).m_204336_(BlockTags.f_13038_)
                || level().m_8055_(new BlockPos(11, 64, 12)).m_204336_(BlockTags.f_13038_), "half a bed left");
        assertTrue(level().m_8055_(new BlockPos(8, 64, 8)).m_60713_(Blocks.f_50094_), "took the furnace first");
        run("kill @e[type=zenrovel:marauder]");
        tick(2);
        // Exactly one bed drops, not one for each half.
        assertEquals(1, all(ItemEntity.class).stream().filter(e -> e.m_32055_().m_150930_(Items.f_42570_)).count(), "beds that came out");
    }

    @Test
    void putsOutTheLights() {
        run("tp 0 64 60");
        run("setblock 6 64 7 torch");
        run("setblock 8 64 9 lantern");
        run("setblock 7 64 6 campfire");
        summon("zenrovel:marauder", MarauderZombie.class, 7.5, 64, 8.5).m_147272_(); // no will to wander: stays among them
        tick(100);
        assertFalse(level().m_8055_(new BlockPos(6, 64, 7)).m_60713_(Blocks.f_50081_), "the torch burns");
        assertFalse(level().m_8055_(new BlockPos(8, 64, 9)).m_60713_(Blocks.f_50681_), "the lantern burns");
        assertFalse(level().m_8055_(new BlockPos(7, 64, 6)).m_61143_(CampfireBlock.f_51227_), "the campfire burns");
    }

    @Test
    void burrowsWithItsLootByDayAndComesOutAtNight() {
        MarauderZombie marauder = stealsTheBed();
        // Near dawn the marauder digs in; the loop waits until it is gone, for at most 400 ticks.
        run("time set 23500");
        for (int i = 0; i < 400 && !marauder.m_213877_(); i++) tick(1);
        assertTrue(marauder.m_213877_(), "never dug in");
        BlockPos at = marauder.m_20183_();
        // One mound must lie in the 3-by-3-by-3 box around where it was last.
        assertEquals(1, count(at.m_123341_() - 1, at.m_123342_() - 1, at.m_123343_() - 1,
                at.m_123341_() + 1, at.m_123342_() + 1, at.m_123343_() + 1, ModBlocks.ZOMBIE_MOUND.get()), "no mound");
        // At night it must come back out within 200 ticks still carrying the bed.
        run("time set 13000");
        tick(200);
        MarauderZombie back = all(MarauderZombie.class).stream().findFirst().orElseThrow(() -> new AssertionError("never came out"));
        assertTrue(back.carried().m_150930_(Items.f_42570_), "came out without the bed");
    }
}
