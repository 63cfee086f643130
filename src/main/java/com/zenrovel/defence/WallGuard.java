package com.zenrovel.defence;

import com.zenrovel.SZConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The registry of every live {@link WallBrace} and of the masons' holds,
 * and the slowdown they give a zombie breaking a block.
 * <p>
 * Braces are indexed per dimension and per covered cell
 * ({@link BlockPos#m_121878_()}), since a brace may cover more than one.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class WallGuard {

    /** Most braces registered at once; a brace past it is refused. */
    public static final int MAX_BRACES = 512;
    /** Most holds at once; past it a spot simply gets no hold. */
    public static final int MAX_HOLDS = 32;

    public static final int WEAR_EVERY = 15;

    /** One mason's hold on a spot. {@code lastHit} is the game time of
        the last hit landing near it. */
    static final class Hold {
        final ResourceKey<Level> dim;
        final BlockPos spot;
        final UUID mason;
        /** Game time of the last hit near {@code spot}. */
        long lastHit;

        Hold(ResourceKey<Level> dim, BlockPos spot, UUID mason, long now) {
            this.dim = dim;
            this.spot = spot.m_7949_();
            this.mason = mason;
            this.lastHit = now;
        }

        /** Within one block of {@code spot} on every axis, in dimension {@code d}. */
        boolean near(ResourceKey<Level> d, BlockPos pos) {
            // Dimensions are compared by identity. The test covers a 3×3×3 cube: a spot at
            // (10,64,10) is near any x, y and z from 9 to 11.
            return d == dim
                    && Math.abs(pos.m_123341_() - spot.m_123341_()) <= 1
                    && Math.abs(pos.m_123342_() - spot.m_123342_()) <= 1
                    && Math.abs(pos.m_123343_() - spot.m_123343_()) <= 1;
        }
    }

    /**
     * Per dimension, in registration order, so near() lists braces in the order they stood.
     */
    private static final Map<ResourceKey<Level>, Set<WallBrace>> BRACES = new HashMap<>();
    /** Per dimension: cell long → the braces whose {@link WallBrace#covered()}
        include it. */
    private static final Map<ResourceKey<Level>, Map<Long, List<WallBrace>>> COVER = new HashMap<>();
    /**
     * Counts braces across all dimensions. It rises only when a brace is new to its set, so a
     * repeated added() never counts twice. At zero, every query takes its early return.
     */
    private static int braces;
    /** The live holds, all dimensions. */
    private static final List<Hold> HOLDS = new ArrayList<>(2);

    private WallGuard() {}

    // ---- registry hooks for WallBrace ---------------------------------

    /** A brace stood: index it. Returns false past {@link #MAX_BRACES};
        a brace already registered returns true unchanged. */
    static boolean added(WallBrace brace) {
        if (braces >= MAX_BRACES) return false;
        ResourceKey<Level> dim = brace.m_9236_().m_46472_();
        // A brace already in the set stops here, so neither the count nor the cover index grows a
        // second time.
        if (!BRACES.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(brace)) return true;
        braces++;
        Map<Long, List<WallBrace>> cover = COVER.computeIfAbsent(dim, k -> new HashMap<>());
        for (BlockPos cell : brace.covered()) {
            // Most cells hold a single brace, hence the list's starting size of one.
            cover.computeIfAbsent(cell.m_121878_(), k -> new ArrayList<>(1)).add(brace);
        }
        return true;
    }

    /** A brace is gone: drop it from every index it entered. */
    static void removed(WallBrace brace) {
        ResourceKey<Level> dim = brace.m_9236_().m_46472_();
        Set<WallBrace> set = BRACES.get(dim);
        // A brace that was never registered, or was already removed, returns here, so the count is
        // never lowered twice.
        if (set == null || !set.remove(brace)) return;
        braces--;
        Map<Long, List<WallBrace>> cover = COVER.get(dim);
        if (cover == null) return;
        // This walks covered() again, so it must give the same cells as when the brace was added;
        // any other cell keeps a stale entry.
        for (BlockPos cell : brace.covered()) {
            List<WallBrace> list = cover.get(cell.m_121878_());
            if (list != null) {
                list.remove(brace);
                // Empty lists are dropped so the index only keeps cells that some brace still
                // covers.
                if (list.isEmpty()) cover.remove(cell.m_121878_());
            }
        }
    }

    // ---- queries --------------------------------------------------------

    /** The braces covering {@code pos} in {@code level}, empty when none. */
    public static List<WallBrace> covering(ServerLevel level, BlockPos pos) {
        if (braces == 0) return List.of();
        Map<Long, List<WallBrace>> cover = COVER.get(level.m_46472_());
        List<WallBrace> list = cover == null ? null : cover.get(pos.m_121878_());
        // Returns a copy, so callers such as struck() and knockDown() can change the registry
        // while they walk the result.
        return list == null ? List.of() : List.copyOf(list);
    }

    /** Every brace within {@code range} horizontal blocks of the centre
        of {@code at} in {@code level}. */
    public static List<WallBrace> near(ServerLevel level, BlockPos at, double range) {
        Set<WallBrace> set = braces == 0 ? null : BRACES.get(level.m_46472_());
        if (set == null) return List.of();
        List<WallBrace> out = new ArrayList<>();
        // Compares squared distances and measures from the block centre. For example, at (0,y,0) a
        // brace at x 3.5, z 0.5 gives dx 3, dz 0, which is within a range of 3.
        double r2 = range * range;
        for (WallBrace b : set) {
            double dx = b.m_20185_() - at.m_123341_() - 0.5;
            double dz = b.m_20189_() - at.m_123343_() - 0.5;
            if (dx * dx + dz * dz <= r2) out.add(b);
        }
        return out;
    }

    /** Registered braces, all levels. */
    public static int braceCount() {
        return braces;
    }

    // ---- holders ----------------------------------------------------------

    /** Give {@code mason} a hold on {@code spot}, replacing any hold it had.
        False past {@link #MAX_HOLDS}. */
    static boolean hold(ServerLevel level, BlockPos spot, UUID mason, long now) {
        // The old hold is dropped first, so a mason never has two. At the cap, that old hold is
        // still gone and the method returns false.
        unhold(mason);
        if (HOLDS.size() >= MAX_HOLDS) return false;
        HOLDS.add(new Hold(level.m_46472_(), spot, mason, now));
        return true;
    }

    /** Release {@code mason}'s hold; nothing happens when it holds nothing. */
    static void unhold(UUID mason) {
        // Removes every hold of this mason; a mason that holds nothing changes nothing.
        HOLDS.removeIf(h -> h.mason.equals(mason));
    }

    /** True when a live hold lies within a block of {@code pos} in {@code level}. */
    public static boolean held(ServerLevel level, BlockPos pos) {
        for (Hold h : HOLDS) {
            if (h.near(level.m_46472_(), pos)) return true;
        }
        return false;
    }

    /** The game time of the last hit near {@code mason}'s hold, or -1 when
        the mason holds nothing. */
    static long lastHit(UUID mason) {
        for (Hold h : HOLDS) {
            if (h.mason.equals(mason)) return h.lastHit;
        }
        // -1 never matches a game time read from the level, so callers can use it to mean no hold.
        return -1;
    }

    /** Live holds, all levels. */
    public static int holdCount() {
        return HOLDS.size();
    }

    // ---- the strike roll ------------------------------------------------

    /**
     * The break-speed multiplier for {@code pos}: 1.0 when it is neither
     * covered by a brace nor held, else
     * {@code 1 / max(1, SZConfig.defenceBraceSlowdown())}.
     */
    public static float factor(ServerLevel level, BlockPos pos) {
        // Nothing is registered, so nothing slows the break.
        if (braces == 0 && HOLDS.isEmpty()) return 1.0F;
        List<WallBrace> covering = covering(level, pos);
        boolean delaying = !covering.isEmpty() || held(level, pos);
        if (!delaying) return 1.0F;
        // With a slowdown of 4 the factor is 0.25. Values under 1 are clamped to 1, so the result
        // never speeds a break up.
        return (float) (1.0 / Math.max(1.0, SZConfig.defenceBraceSlowdown()));
    }

    /**
     * A hit on {@code pos}: every hold near it records the game time, and
     * when the spot is covered or held an {@code amount} below 1 is scaled
     * down like {@link #factor}.
     */
    public static float onHit(ServerLevel level, BlockPos pos, float amount) {
        if (braces == 0 && HOLDS.isEmpty()) return amount;
        long now = level.m_46467_();
        List<WallBrace> covering = covering(level, pos);
        boolean delaying = !covering.isEmpty();
        // Unlike held(), this visits every hold without stopping, so all holds near the hit get
        // the time.
        for (Hold h : HOLDS) {
            if (h.near(level.m_46472_(), pos)) {
                h.lastHit = now;
                delaying = true;
            }
        }
        // Only amounts below 1 are scaled; 1 or more passes through unchanged. For example, 0.2
        // with a slowdown of 4 gives 0.05.
        return delaying && amount < 1.0F
                ? amount * (float) (1.0 / Math.max(1.0, SZConfig.defenceBraceSlowdown()))
                : amount;
    }

    /** Every brace covering {@code pos} takes a strike at the current game time. */
    public static void struck(ServerLevel level, BlockPos pos) {
        if (braces == 0) return;
        long now = level.m_46467_();
        // Every covering brace is struck with the same game time.
        for (WallBrace b : covering(level, pos)) b.struck(now);
    }

    /** Every brace covering {@code pos} is knocked down. */
    public static void knockDown(ServerLevel level, BlockPos pos) {
        if (braces == 0) return;
        for (WallBrace b : covering(level, pos)) b.knockDown();
    }

    // ---- lifecycle ------------------------------------------------------

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The registries are static and would outlive a stopped server in the same process, so
        // holds and braces are both dropped here.
        clear();
        forgetBraces();
    }

    /** Drops the holds only. */
    public static void clear() {
        HOLDS.clear();
    }

    /** Drops every brace, its indexes and the count. */
    static void forgetBraces() {
        BRACES.clear();
        COVER.clear();
        braces = 0;
    }
}
