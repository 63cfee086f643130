package com.zenrovel.nest;

import com.zenrovel.ZenroVel;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The claims of every living nest, sorted into chunks, so a position lookup only checks
 * the nests touching its chunk instead of scanning every nest.
 */
public final class NestIndex {
    /** A claim spanning this many chunks or more on a side is left out of the index. */
    private static final int MAX_SPAN = 64;

    private final Long2ObjectOpenHashMap<Nest[]> byChunk = new Long2ObjectOpenHashMap<>();

    private static final Nest[] NONE = new Nest[0];

    /**
     * Dead or dissolved nests are skipped, so an empty list or an all-dead list yields an empty
     * index. Each claim is added to every chunk it overlaps.
     */
    public static NestIndex build(List<Nest> nests) {
        NestIndex index = new NestIndex();
        for (Nest nest : nests) {
            if (!nest.isAlive() || nest.dissolved) continue;
            BoundingBox claim = nest.claim();
            // Shifting right by 4 gives the chunk coordinate and rounds negative blocks down, so
            // block -1 lands in chunk -1, not 0.
            int cx0 = claim.m_162395_() >> 4;
            int cx1 = claim.m_162399_() >> 4;
            int cz0 = claim.m_162398_() >> 4;
            int cz1 = claim.m_162401_() >> 4;
            // A claim spanning chunks 0 to 63 has a difference of 63 and is kept. One reaching
            // chunk 64 is left out, so nestAt never finds it.
            if (cx1 - cx0 >= MAX_SPAN || cz1 - cz0 >= MAX_SPAN) {
                ZenroVel.LOGGER.warn("Smart Zombies: nest {} claims an area of {}x{} chunks;"
                        + " it is left out of the index", nest.id, cx1 - cx0 + 1, cz1 - cz0 + 1);
                continue;
            }
            for (int cx = cx0; cx <= cx1; cx++) {
                for (int cz = cz0; cz <= cz1; cz++) {
                    long key = ChunkPos.m_45589_(cx, cz);
                    // Arrays grow by one per nest instead of using lists. The arrays stay small,
                    // and lookups iterate plain arrays.
                    Nest[] old = index.byChunk.getOrDefault(key, NONE);
                    Nest[] grown = Arrays.copyOf(old, old.length + 1);
                    grown[old.length] = nest;
                    index.byChunk.put(key, grown);
                }
            }
        }
        return index;
    }

    /** The nest whose claim holds this exact block, or null. */
    @Nullable
    public Nest nestAt(BlockPos pos) {
        // Only nests touching this chunk are checked. When claims overlap, the first nest added
        // for the chunk wins.
        Nest[] here = byChunk.get(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        if (here == null) return null;
        for (Nest nest : here) if (nest.claim().m_71051_(pos)) return nest;
        return null;
    }

    /** The nest whose claim holds this point's column, ignoring height, or null. */
    @Nullable
    public Nest nestAtColumn(BlockPos pos) {
        Nest[] here = byChunk.get(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        if (here == null) return null;
        for (Nest nest : here) {
            BoundingBox claim = nest.claim();
            // Height is ignored, so a point above or below the claim still matches its column.
            if (pos.m_123341_() >= claim.m_162395_() && pos.m_123341_() <= claim.m_162399_()
                    && pos.m_123343_() >= claim.m_162398_() && pos.m_123343_() <= claim.m_162401_()) {
                return nest;
            }
        }
        return null;
    }

    /** Does any indexed nest claim any part of this chunk? */
    public boolean claims(long chunkKey) {
        // This is true if any claim overlaps even one block of the chunk, not only the given
        // position.
        return byChunk.containsKey(chunkKey);
    }

    public boolean isEmpty() {
        return byChunk.isEmpty();
    }
}
