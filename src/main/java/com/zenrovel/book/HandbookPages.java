package com.zenrovel.book;

import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The chapters a torn page can hold. */
public final class HandbookPages {

    /**
     * NBT string key on a page stack naming its chapter.
     */
    public static final String TAG = "Chapter";

    /** Prefix of the chapters that describe a mob. */
    public static final String BEAST = "beast.";

    /**
     * Order here is contents order after the basic chapters; each beast. entry needs a matching
     * mob and lang key.
     */
    public static final List<String> CHAPTERS = List.of(
            "ballista", "netherite", "brazier", "mower", "mortar", "tsar",
            "fort", "golems", "mercenaries", "villagers",
            "beast.zombie", "beast.warriors",
            "beast.brute", "beast.griefer", "beast.butcher", "beast.bloater",
            "beast.screamer", "beast.marauder", "beast.sapper", "beast.spitter",
            "beast.archer", "beast.newspaper", "beast.witch_doctor", "beast.rot_wolf",
            "beast.mutant", "beast.zombie_mortar", "beast.collector", "beast.water_carrier",
            "beast.blacksmith", "beast.gramotey", "beast.cowboy", "beast.jailer",
            "beast.scout", "beast.crow");

    private HandbookPages() {
    }

    /**
     * Picks a chapter for a dropped page, preferring chapters the killer doesn't
     * know yet and skipping those in {@code avoid}.
     */
    public static String pick(ServerLevel level, @Nullable Player killer, RandomSource random) {
        return pick(level, killer, random, Set.of());
    }

    /**
     * Falls back in two steps so a chapter is always returned, even when every chapter is known
     * and avoided.
     */
    public static String pick(ServerLevel level, @Nullable Player killer, RandomSource random, Set<String> avoid) {
        // Without a killer every chapter counts as unknown.
        Set<String> known = killer == null ? Set.of() : Handbook.knownBy(killer);
        List<String> pool = new ArrayList<>();
        for (String chapter : CHAPTERS) {
            if (!known.contains(chapter) && !avoid.contains(chapter)) pool.add(chapter);
        }
        // Everything known: any chapter that isn't avoided.
        if (pool.isEmpty()) {
            for (String chapter : CHAPTERS) {
                if (!avoid.contains(chapter)) pool.add(chapter);
            }
        }

        // Everything avoided: any chapter at all.
        List<String> from = pool.isEmpty() ? CHAPTERS : pool;
        // The pool is never empty here, so nextInt gets a positive bound.
        return from.get(random.m_188503_(from.size()));
    }

    public static ItemStack page(String chapter) {
        ItemStack stack = new ItemStack(ModItems.HANDBOOK_PAGE.get());
        stack.m_41784_().m_128359_(TAG, chapter);
        return stack;
    }

    @Nullable
    public static String chapter(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Pages with no tag or no chapter key give null, which callers treat as blank.
        return tag != null && tag.m_128441_(TAG) ? tag.m_128461_(TAG) : null;
    }

    /** The chapter's title; page names use it too. */
    public static Component title(String chapter) {
        // For example "beast.crow" is titled from "entity.zenrovel.crow" inside the beast
        // format.
        if (chapter.startsWith(BEAST)) {
            String kind = chapter.substring(BEAST.length());
            Component name = switch (kind) {
                case "zombie" -> Component.m_237115_("entity.minecraft.zombie");
                case "warriors" -> Component.m_237115_("zenrovel.handbook.warriors");
                default -> Component.m_237115_("entity.zenrovel." + kind);
            };
            return Component.m_237110_("zenrovel.handbook.beast", name);
        }
        return Component.m_237115_("zenrovel.handbook.chapter." + chapter);
    }
}
