package com.zenrovel.book;

import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The knowledge inside the Hunter's Handbook. Chapters are stored per book; the
 * picking, in {@link HandbookPages}, is per player.
 */
public final class Handbook {

    /**
     * NBT key on the book holding a list of string tags, one per chapter read from a page; basic
     * chapters are never written here.
     */
    public static final String TAG = "Chapters";

    /**
     * NBT byte key set to 1 once the book holds the thanks chapter; any other value, or no key,
     * counts as unmarked.
     */
    public static final String THANKS_TAG = "Thanks";

    /** The thanks chapter's id; never a page. */
    public static final String THANKS = "thanks";

    /** Chapters every handbook knows without any pages. */
    public static final List<String> BASIC = List.of("intro", "fletching", "rapid", "holy_water", "traps", "bracers");

    private Handbook() {
    }

    /** Every chapter a handbook can hold, in contents order. */
    public static List<String> all() {
        // Basic chapters come first, then page chapters in their listed order, so contents follow
        // that order.
        List<String> out = new ArrayList<>(BASIC);
        out.addAll(HandbookPages.CHAPTERS);
        return out;
    }

    public static boolean isBook(ItemStack stack) {
        // An empty stack is never a book, whatever its item.
        return !stack.m_41619_() && stack.m_150930_(ModItems.HUNTER_HANDBOOK.get());
    }

    /** Basic chapters plus whatever this book has read. */
    public static Set<String> known(ItemStack book) {
        // The result is rebuilt in canonical order rather than tag order, and chapter ids in the
        // tag that are no page chapter are dropped.
        Set<String> added = added(book);
        Set<String> out = new LinkedHashSet<>(BASIC);
        for (String chapter : HandbookPages.CHAPTERS) {
            if (added.contains(chapter)) out.add(chapter);
        }
        return out;
    }

    public static boolean knows(ItemStack book, String chapter) {
        return BASIC.contains(chapter) || added(book).contains(chapter);
    }

    /** Writes a page chapter into this book; false if it is no page chapter or already known. */
    public static boolean add(ItemStack book, String chapter) {
        // The check keeps duplicates and basic chapters out of the list, so each page chapter
        // appears at most once.
        if (!HandbookPages.CHAPTERS.contains(chapter) || knows(book, chapter)) return false;

        // Creates the stack's tag if absent; the list is fetched, appended and put back so a newly
        // created empty list is stored too.
        CompoundTag tag = book.m_41784_();
        // 8 = string tag
        ListTag list = tag.m_128437_(TAG, 8);
        list.add(StringTag.m_129297_(chapter));
        tag.m_128365_(TAG, list);
        return true;
    }

    private static Set<String> added(ItemStack book) {
        Set<String> out = new LinkedHashSet<>();
        // Reads without creating a tag, so querying a fresh book leaves it untouched.
        CompoundTag tag = book.m_41783_();
        // 9 = list tag, 8 = string tag
        if (tag == null || !tag.m_128425_(TAG, 9)) return out;
        ListTag list = tag.m_128437_(TAG, 8);
        // Each entry is read as a string; the set collapses any repeated ids.
        for (int i = 0; i < list.size(); i++) out.add(list.m_128778_(i));
        return out;
    }

    /**
     * Every handbook the player carries: the main inventory first, then the held
     * item, then the offhand.
     */
    public static List<ItemStack> books(Player player) {
        List<ItemStack> out = new ArrayList<>();
        Inventory inv = player.m_150109_();

        // Main inventory first, which already includes the hotbar, so the held item is usually
        // found here and the contains check skips it.
        for (ItemStack slot : inv.f_35976_) {
            if (isBook(slot)) out.add(slot);
        }
        ItemStack hand = player.m_21205_();
        // The contains check compares stacks by equals, which for ItemStack is identity, so the
        // same stack is not listed twice.
        if (isBook(hand) && !out.contains(hand)) out.add(hand);
        for (ItemStack slot : inv.f_35974_) {
            if (isBook(slot) && !out.contains(slot)) out.add(slot);
        }
        return out;
    }

    /** Chapters known through any of the player's books. */
    public static Set<String> knownBy(Player player) {
        Set<String> out = new LinkedHashSet<>();
        for (ItemStack book : books(player)) {
            out.addAll(known(book));
        }
        return out;
    }

    /**
     * Writes a found page's chapter into the first of the player's books that
     * doesn't know it yet.
     */
    public static Added addPage(Player player, String chapter) {
        // A page without a chapter, or with one that is no longer a page chapter, reports BLANK
        // before books are even looked for.
        if (chapter == null || !HandbookPages.CHAPTERS.contains(chapter)) {
            return Added.BLANK;
        }
        List<ItemStack> books = books(player);
        if (books.isEmpty()) return Added.NO_BOOK;

        // Only the first book that lacks the chapter is written; KNOWN means every carried book
        // already had it.
        for (ItemStack book : books) {
            if (add(book, chapter)) return Added.ADDED;
        }
        return Added.KNOWN;
    }

    /** What happened to a page in somebody's hands. */
    public enum Added {
        ADDED, KNOWN, NO_BOOK, BLANK
    }

    public static boolean thanks(ItemStack book) {
        CompoundTag tag = book.m_41783_();
        return tag != null && tag.m_128445_(THANKS_TAG) == 1;
    }

    /** Marks the book as holding the thanks chapter; false if it is no book or already marked. */
    public static boolean addThanks(ItemStack book) {
        if (!isBook(book) || thanks(book)) return false;
        // Creates the tag if needed; the byte 1 is what thanks() tests for.
        book.m_41784_().m_128344_(THANKS_TAG, (byte) 1);
        return true;
    }

    /** Marks every book the player carries; returns how many were newly marked. */
    public static int giveThanks(Player player) {
        int n = 0;
        for (ItemStack book : books(player)) {
            // Already-marked books are skipped, so calling this repeatedly returns 0 after the
            // first run.
            if (addThanks(book)) n++;
        }
        return n;
    }
}
