/*
 * Checks the newspaper zombie's paper: player blows lower paper() while health stays full,
 * repeated blows tear it into a rage with more speed and range aimed at the player, two
 * TornNewspaper entities appear, and the kill drops handbook pages matching
 * NewspaperZombie.pagesDropped. A second test shows that damage from the m_268989_ source skips
 * the paper and comes off health. summon() places a NoAI zombie and takes the first one found in
 * the one-block box at that spot.
 */
package com.zenrovel.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.SZConfig;
import com.zenrovel.registry.ModItems;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class NewspaperJobTest extends HostTest {
    static NewspaperZombie summon(int x, int z) {
        run("summon zenrovel:newspaper " + x + " 64 " + z + " {NoAI:1b}");
        return level().m_6443_(NewspaperZombie.class, new AABB(x, 63, z, x + 1, 66, z + 1), e -> true).get(0);
    }

    @Test
    void thePaperSoaksBlowsThenTearsIntoRageAndPages() {
        run("gamerule doMobSpawning false");
        run("give @s iron_sword");
        NewspaperZombie z = summon(0, 2);
        float paper = SZConfig.newspaperPaperHealth();
        tick(20);
        run("attack");
        assertTrue(z.reading() && z.paper() < paper, "the paper took nothing: " + z.paper());
        assertEquals(z.m_21233_(), z.m_21223_(), "a blow went past the paper");
        for (int i = 0; i < 10 && z.reading(); i++) { tick(20); run("attack"); }
        assertFalse(z.reading(), "the paper never tore");
        // tears is static, so the exact count of 1 holds only if no other test in the run tore a
        // paper.
        assertEquals(1, NewspaperZombie.tears);
        assertTrue(z.m_21133_(Attributes.f_22279_) > NewspaperZombie.PACE, "no rage speed");
        // The rage range must equal READING_RANGE plus RAGE_RANGE_BONUS exactly.
        assertEquals(NewspaperZombie.READING_RANGE + NewspaperZombie.RAGE_RANGE_BONUS, z.m_21133_(Attributes.f_22277_));
        assertSame(player(), z.m_5448_(), "rage is not aimed at the one who tore it");
        assertEquals(2, level().m_45976_(TornNewspaper.class, z.m_20191_().m_82400_(3)).size());
        for (int i = 0; i < 20 && z.m_6084_(); i++) { tick(20); run("attack"); }
        assertFalse(z.m_6084_());
        tick(2);
        int pages = level().m_6443_(ItemEntity.class, z.m_20191_().m_82400_(4),
                e -> e.m_32055_().m_150930_(ModItems.HANDBOOK_PAGE.get())).size();
        // At least one page must drop, and the count found within 4 blocks must equal the static
        // pagesDropped.
        assertTrue(pages >= 1 && pages == NewspaperZombie.pagesDropped, "pages " + pages);
    }

    @Test
    void aFallGoesPastThePaper() {
        NewspaperZombie z = summon(10, 10);
        // Three damage from this source must take health down by exactly 3 while paper() keeps its
        // configured full value.
        z.m_6469_(level().m_269111_().m_268989_(), 3F);
        assertEquals(z.m_21233_() - 3F, z.m_21223_());
        assertEquals(SZConfig.newspaperPaperHealth(), z.paper());
    }
}
