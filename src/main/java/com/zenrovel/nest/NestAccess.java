package com.zenrovel.nest;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Loaded-only block access for the Nest: nothing forces a chunk load. Reads of unloaded cells return
 * {@code null}; writes to them refuse and return false.
 */
public final class NestAccess {

    private NestAccess() {}

    /** Count of successful block writes. */
    public static long changes;

    /** The loaded chunk containing {@code pos}, or {@code null} when it is not loaded. Never forces a load. */
    public static @Nullable LevelChunk chunk(ServerLevel level, BlockPos pos) {
        // Coordinates are shifted by 4 to get chunk coordinates, and the cache lookup returns null
        // for an unloaded chunk rather than loading it.
        return level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public static boolean loaded(ServerLevel level, BlockPos pos) {
        return chunk(level, pos) != null;
    }

    /** Whether the chunk encoded by {@code chunkKey} is loaded. */
    public static boolean loaded(ServerLevel level, long chunkKey) {
        return level.m_7726_().m_7131_(ChunkPos.m_45592_(chunkKey),
                ChunkPos.m_45602_(chunkKey)) != null;
    }

    public static boolean allLoaded(ServerLevel level, long[] chunkKeys) {
        for (long key : chunkKeys) if (!loaded(level, key)) return false;
        return true;
    }

    /** Whether every chunk within two blocks of {@code pos} is loaded. */
    public static boolean loadedAround(ServerLevel level, BlockPos pos) {
        // The range spans two blocks each way, so a position near a chunk edge checks up to four
        // chunks.
        int x0 = (pos.m_123341_() - 2) >> 4, x1 = (pos.m_123341_() + 2) >> 4;
        int z0 = (pos.m_123343_() - 2) >> 4, z1 = (pos.m_123343_() + 2) >> 4;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            if (level.m_7726_().m_7131_(x, z) == null) return false;
        }
        return true;
    }

    /**
     * The current block state if {@code pos} is loaded, else {@code null}. Positions outside the build
     * height read as a barrier.
     */
    public static @Nullable BlockState state(ServerLevel level, BlockPos pos) {
        // Out-of-height positions read as a non-null barrier, so callers treat them as occupied
        // and never as unloaded.
        if (level.m_151570_(pos)) return Blocks.f_50626_.m_49966_();
        LevelChunk chunk = chunk(level, pos);
        return chunk != null ? chunk.m_8055_(pos) : null;
    }

    /**
     * Read-only loaded lookup that never creates a block entity. {@code null} means unloaded, outside the
     * build height, or no block entity.
     */
    public static @Nullable BlockEntity blockEntity(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = level.m_151570_(pos) ? null : chunk(level, pos);
        // CHECK reads an existing block entity without creating one.
        return chunk != null ? chunk.m_5685_(pos, LevelChunk.EntityCreationType.CHECK) : null;
    }

    /** Writes only inside the build height and into a loaded chunk; successful writes are counted. */
    public static boolean setBlock(ServerLevel level, BlockPos pos, BlockState state, int flags) {
        if (level.m_151570_(pos) || !loaded(level, pos)) return false;
        // A write the level rejects is not counted in changes.
        if (!level.m_7731_(pos, state, flags)) return false;
        changes++;
        return true;
    }

    /** Whether {@code pos} is in entity-ticking range. */
    public static boolean entityTicking(ServerLevel level, BlockPos pos) {
        return level.m_143340_(pos);
    }

    /** Whether {@code pos} is entity-ticking and the entities of its chunk are loaded. */
    public static boolean entitiesHere(ServerLevel level, BlockPos pos) {
        return level.m_143340_(pos) && level.m_143319_(ChunkPos.m_151388_(pos));
    }

    /** Whether the corner of every encoded chunk is entity-ticking. */
    public static boolean allEntityTicking(ServerLevel level, long[] chunkKeys) {
        for (long key : chunkKeys) {
            // Only the chunk's minimum corner at y 0 is tested for each chunk key.
            BlockPos corner = new BlockPos(ChunkPos.m_45592_(key) << 4, 0,
                    ChunkPos.m_45602_(key) << 4);
            if (!level.m_143340_(corner)) return false;
        }
        return true;
    }
}
