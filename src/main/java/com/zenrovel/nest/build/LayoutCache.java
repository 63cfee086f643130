package com.zenrovel.nest.build;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.plan.NestPlan;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;

/**
 * Layout cache, keyed by nest id and checked against the {@link NestPlan} object.
 * <p>
 * A layout only holds while its plan is the nest's plan: a new plan is a new object, so
 * no entry for the old one is found. Bounded, least recently used first out.
 * {@link #ifReady} is the variant that makes the layout in the background.
 */
public final class LayoutCache {

    /** The smallest the cache bound ever is. */
    public static final int MIN = 16;

    /** How long a nest whose layout could not be made is left alone before it is tried again. */
    private static final long RETRY_NANOS = 30_000_000_000L;

    /**
     * The plan is compared by identity, so an equal but new plan object still misses.
     */
    private record Entry(Object plan, NestLayout layout) {}

    /** One layout, being made off the thread. The plan it was started from, so a stale one is noticed. */
    private record Pending(Object plan, CompletableFuture<NestLayout> future) {}

    /**
     * Access order (true) makes this least recently used; any get moves the entry to the back.
     */
    private static final LinkedHashMap<Integer, Entry> CACHE =
            new LinkedHashMap<>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, LayoutCache.Entry> eldest) {
                    // Evicts as soon as the bound is passed, and the bound is read from the config
                    // on every put.
                    return size() > LayoutCache.max();
                }
            };

    /** At most one layout per nest, being made. */
    private static final Map<Integer, Pending> PENDING = new HashMap<>();

    /** When each nest's layout last failed, so that it is not retried every time (see {@link #RETRY_NANOS}). */
    private static final Map<Integer, Long> FAILED = new HashMap<>();

    private LayoutCache() {
    }

    /**
     * Four more than the nest limit, never below MIN, e.g. 10 nests gives 16 and 20 gives 24.
     */
    public static int max() {
        return Math.max(MIN, SZConfig.nestMaxNests() + 4);
    }

    /**
     * The layout of the nest as it stands, making it here if it is not already known.
     */
    public static NestLayout get(Nest nest) {
        // A hit for an old plan counts as a miss and is replaced below.
        Entry e = CACHE.get(nest.id);
        if (e != null && e.plan == nest.plan) {
            return e.layout;
        }
        // A layout made in the background may be waiting.
        NestLayout done = collect(nest);
        if (done != null) {
            return done;
        }
        // A layout still being made is dropped, so a later collect cannot put a second copy in.
        PENDING.remove(nest.id);
        NestLayout layout = NestLayout.generate(nest.plan).warm();
        CACHE.put(nest.id, new Entry(nest.plan, layout));
        return layout;
    }

    /**
     * The layout of the nest as it stands, or null while it is made in the background.
     * <p>
     * A nest whose layout failed is not started again before {@link #RETRY_NANOS} have passed.
     */
    @Nullable
    public static NestLayout ifReady(Nest nest) {
        Entry e = CACHE.get(nest.id);
        if (e != null && e.plan == nest.plan) {
            return e.layout;
        }
        NestLayout done = collect(nest);
        if (done != null) {
            return done;
        }
        if (PENDING.containsKey(nest.id)) {
            return null;
        }
        // Only holds back a new start; a failed nest is tried again once 30 seconds have passed.
        Long failed = FAILED.get(nest.id);
        if (failed != null && System.nanoTime() - failed <= RETRY_NANOS) {
            return null;
        }
        // The plan is read once here so the task and the stale check see the same object.
        NestPlan plan = nest.plan;
        PENDING.put(nest.id, new Pending(plan, CompletableFuture
                .supplyAsync(() -> NestLayout.generate(plan).warm(), Util.m_183991_())));
        return null;
    }

    /**
     * Takes a finished background layout, if there is one. A stale one is dropped; a failed
     * one is logged and remembered in {@link #FAILED}.
     */
    @Nullable
    private static NestLayout collect(Nest nest) {
        Pending p = PENDING.get(nest.id);
        if (p == null || !p.future.isDone()) {
            return null;
        }
        // Removed before the checks, so a stale or failed result is taken only once.
        PENDING.remove(nest.id);
        // Started for a plan the nest no longer has; the result is dropped without caching.
        if (p.plan != nest.plan) {
            return null;
        }
        try {
            NestLayout layout = p.future.join();
            CACHE.put(nest.id, new Entry(nest.plan, layout));
            FAILED.remove(nest.id);
            return layout;
        } catch (RuntimeException ex) {
            FAILED.put(nest.id, System.nanoTime());
            ZenroVel.LOGGER.error("Nest {}: its layout could not be made", nest.id, ex);
            return null;
        }
    }

    /**
     * The layout as it stands right now, if there is one and it is still this nest's.
     * Never starts making one.
     */
    @Nullable
    public static NestLayout peek(Nest nest) {
        Entry e = CACHE.get(nest.id);
        return e != null && e.plan == nest.plan ? e.layout : null;
    }

    /**
     * Store a layout made elsewhere for this plan. Anything being made for the nest is dropped.
     */
    public static void put(int nestId, NestPlan plan, NestLayout layout) {
        // Dropped first, so a slower background result cannot replace this one.
        PENDING.remove(nestId);
        CACHE.put(nestId, new Entry(plan, layout));
    }

    /** Drop a nest's layout and any being made for it. */
    public static void evict(int nestId) {
        // The failure time is kept, so an evicted nest still waits out its retry time.
        CACHE.remove(nestId);
        PENDING.remove(nestId);
    }

    /** Everything. */
    public static void clear() {
        CACHE.clear();
        PENDING.clear();
        FAILED.clear();
    }

    /** Whether a layout is being made for this nest. */
    public static boolean pending(int nestId) {
        return PENDING.containsKey(nestId);
    }

    /** How many layouts the cache is holding. */
    public static int size() {
        return CACHE.size();
    }
}
