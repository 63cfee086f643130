/*
 * Decodes a nest banner stack's pattern layers and keeps the result in a cache, so later lookups
 * for the same stack skip reading its tag again. Because the cache is a WeakHashMap, an entry can
 * drop out once its stack key is no longer strongly referenced.
 */
package com.zenrovel.client;

import com.mojang.datafixers.util.Pair;
import com.zenrovel.warrior.NestBanner;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;

/** Client-side cache of a banner stack's decoded layer list. */
public final class BannerPatterns {
    private static final Map<ItemStack, List<Pair<Holder<BannerPattern>, DyeColor>>> CACHE = new WeakHashMap<>();

    private BannerPatterns() {
    }

    public static List<Pair<Holder<BannerPattern>, DyeColor>> of(ItemStack banner) {
        // Empty stacks return a fresh empty list and never enter the cache.
        if (banner.m_41619_()) {
            return List.of();
        }
        return CACHE.computeIfAbsent(banner, BannerPatterns::read);
    }

    private static List<Pair<Holder<BannerPattern>, DyeColor>> read(ItemStack banner) {
        // When NestBanner.designOf gives null, the empty list is cached just like a decoded one.
        CompoundTag design = NestBanner.designOf(banner);
        return design == null ? List.of()
                : BannerBlockEntity.m_58484_(NestBanner.base(design), NestBanner.patterns(design));
    }
}
