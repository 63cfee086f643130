package com.zenrovel.ai;

import com.zenrovel.warrior.Parry;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Weak, short-lived claims on dropped items, so that only one mob goes for each. A claim is gone once
 * the item or the claiming mob is gone, or the mob is dead; nothing persists.
 */
public final class ItemClaims {
    /**
     * Keys are held weakly, so a despawned or picked-up item drops its claim without a release
     * call; the mob is held weakly too, so a claim never keeps a mob loaded.
     */
    private static final Map<ItemEntity, WeakReference<Mob>> CLAIMS = new WeakHashMap<>();

    private ItemClaims() {
    }

    public static void claim(ItemEntity item, Mob by) {
        CLAIMS.put(item, new WeakReference<>(by));
    }

    public static boolean isFree(ItemEntity item, Mob by) {
        // A disarmed item is never free, whether or not anyone has claimed it.
        if (Parry.disarmed(item)) {
            return false;
        }
        WeakReference<Mob> ref = CLAIMS.get(item);
        Mob who = ref == null ? null : ref.get();
        // A claim whose mob was collected or has died counts as free, and a mob's own claim never
        // blocks it.
        return who == null || who == by || !who.m_6084_();
    }

    public static void release(ItemEntity item, Mob by) {
        WeakReference<Mob> ref = CLAIMS.get(item);
        // Only the claiming mob can release; a release by any other mob leaves the claim in place.
        if (ref != null && ref.get() == by) {
            CLAIMS.remove(item);
        }
    }

    public static void clear() {
        CLAIMS.clear();
    }
}
