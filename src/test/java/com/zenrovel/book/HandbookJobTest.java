/*
 * Checks that a handbook page from a newspaper zombie is picked up, and that using it writes its
 * chapter into the carried handbook. The second test covers using a page with no book, using one
 * whose chapter is already known, and using a page with no chapter.
 */
package com.zenrovel.book;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.entity.NewspaperZombie;
import com.zenrovel.registry.ModItems;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** P16: a newspaper zombie's pages write chapters into the carried handbook. */
class HandbookJobTest extends HostTest {
    @Test
    void aDroppedPageWritesItsChapterIntoTheBook() {
        player().m_150109_().m_6211_();
        run("give @s zenrovel:hunter_handbook");
        run("summon zenrovel:newspaper 0 64 2");
        NewspaperZombie paper = level().m_45976_(NewspaperZombie.class, new AABB(-2, 60, 0, 3, 70, 5)).get(0);
        // Killing it drops the page that the next steps look for.
        run("kill @e[type=zenrovel:newspaper]");
        assertFalse(paper.m_6084_());
        ItemEntity drop = level().m_45976_(ItemEntity.class, new AABB(-3, 60, -1, 4, 70, 6)).stream()
                .filter(i -> i.m_32055_().m_150930_(ModItems.HANDBOOK_PAGE.get())).findFirst().orElseThrow();
        run("tp @s " + drop.m_20185_() + " " + drop.m_20186_() + " " + drop.m_20189_());
        tick(20);
        // Slot 1 is selected because the book took slot 0, so the picked-up page lands next to it.
        player().m_150109_().f_35977_ = 1;
        String chapter = HandbookPages.chapter(player().m_21205_());
        assertTrue(HandbookPages.CHAPTERS.contains(chapter), "page not picked up: " + player().m_21205_());
        assertTrue(run("use").contains("is written into your handbook"));
        ItemStack book = Handbook.books(player()).get(0);
        assertTrue(Handbook.knows(book, chapter), "book " + book.m_41783_());
    }

    @Test
    void aPageIsKeptWithoutABookWhenKnownOrBlank() {
        player().m_150109_().m_6211_();
        player().m_150109_().f_35977_ = 0;
        ItemStack page = HandbookPages.page("fort");
        page.m_41764_(2);
        player().m_150109_().m_6836_(0, page);
        // With no book in the inventory, the use fails.
        assertTrue(run("use").contains("FAIL"));
        run("give @s zenrovel:hunter_handbook");
        run("use");
        run("use");
        // The first use writes fort and takes one page; the second, with fort already known,
        // leaves the last page in hand.
        assertEquals(1, player().m_21205_().m_41613_());
        assertTrue(Handbook.knownBy(player()).contains("fort"));
        // A page made without a chapter also fails.
        player().m_150109_().m_6836_(0, new ItemStack(ModItems.HANDBOOK_PAGE.get()));
        assertTrue(run("use").contains("FAIL"));
    }
}
