/*
 * Answers site queries from chunks the server already holds and never loads new ones. An absent
 * chunk yields a MIN_VALUE height, a null state, false flags or an empty id. A single-chunk cache
 * serves runs of lookups within one chunk, and forget drops it. Biome verdicts are memoized per
 * biome holder for the life of the probe, so a config change made later does not affect verdicts
 * an existing probe has already cached.
 */
package com.zenrovel.nest.site;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Probe backed by a server level's already-loaded chunks. */
public final class LevelSiteProbe implements SiteProbe {
    private final ServerLevel level;
    /**
     * MIN_VALUE together with a null chunk means nothing is cached.
     */
    private long lastKey = Long.MIN_VALUE;
    @Nullable
    private LevelChunk last;
    private final Map<Holder<Biome>, Boolean> biomes = new IdentityHashMap<>();

    public LevelSiteProbe(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }

    public void forget() {
        last = null;
        lastKey = Long.MIN_VALUE;
    }

    @Nullable
    private LevelChunk chunk(int chunkX, int chunkZ) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        // A hit needs both the same key and a cached chunk.
        if (key != lastKey || last == null) {
            LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
            if (chunk == null) return null; // not loaded; don't cache the miss
            last = chunk;
            lastKey = key;
        }
        return last;
    }

    @Override
    public int minY() {
        return level.m_141937_();
    }

    @Override
    public int maxY() {
        return level.m_151558_();
    }

    @Override
    public boolean loaded(int chunkX, int chunkZ) {
        return chunk(chunkX, chunkZ) != null;
    }

    @Override
    public int surface(int x, int z) {
        LevelChunk chunk = chunk(x >> 4, z >> 4);
        if (chunk == null) return Integer.MIN_VALUE;
        // Takes the lower of the two heightmaps, so over water the floor beneath it is used rather
        // than the water's top.
        return Math.min(chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR, x, z),
            chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
    }

    @Override
    public boolean wet(int x, int z) {
        LevelChunk chunk = chunk(x >> 4, z >> 4);
        if (chunk == null) return false; // rejected as "unknown" by the surface check
        int top = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // A column is wet when its motion-blocking top sits above the ocean floor and holds fluid.
        // It is also wet when the top block is one of two specific blocks, or when fluid lies just
        // under the top.
        if (top > chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR, x, z)
                && !chunk.m_62814_(x, top, z).m_76178_()) return true;
        BlockState state = chunk.m_8055_(new BlockPos(x, top, z));
        return state.m_60713_(Blocks.f_50126_) || state.m_60713_(Blocks.f_50449_)
            || !chunk.m_62814_(x, top - 1, z).m_76178_();
    }

    @Override
    @Nullable
    public BlockState state(BlockPos pos) {
        // Positions outside the build height return a fixed block's default state rather than
        // null, so they read as known.
        if (level.m_151570_(pos)) return Blocks.f_50626_.m_49966_();
        LevelChunk chunk = chunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk != null ? chunk.m_8055_(pos) : null;
    }

    @Override
    public boolean hasBlockEntity(BlockPos pos) {
        LevelChunk chunk = level.m_151570_(pos) ? null : chunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // Looks up an existing block entity in CHECK mode; positions outside the build height or
        // in unloaded chunks report none.
        return chunk != null && chunk.m_5685_(pos, LevelChunk.EntityCreationType.CHECK) != null;
    }

    @Override
    public int skyLight(BlockPos pos) {
        // Reads light from the level directly, bypassing the chunk cache.
        return level.m_45517_(LightLayer.SKY, pos);
    }

    @Override
    public boolean forbidden(BlockPos pos) {
        LevelChunk chunk = chunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) return false; // not loaded
        // Biomes are stored per 4-block quart cell, so each block coordinate is converted to its
        // quart index.
        Holder<Biome> biome = chunk.m_203495_(
            net.minecraft.core.QuartPos.m_175400_(pos.m_123341_()),
            net.minecraft.core.QuartPos.m_175400_(pos.m_123342_()),
            net.minecraft.core.QuartPos.m_175400_(pos.m_123343_()));
        // The identity map keys on the holder object, so each distinct holder is judged once.
        return biomes.computeIfAbsent(biome, BiomeRules::forbidden);
    }

    /** Biome id at pos, or empty when its chunk isn't loaded. */
    public String biomeId(BlockPos pos) {
        LevelChunk chunk = chunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) return "";
        Holder<Biome> biome = chunk.m_203495_(
                net.minecraft.core.QuartPos.m_175400_(pos.m_123341_()),
                net.minecraft.core.QuartPos.m_175400_(pos.m_123342_()),
                net.minecraft.core.QuartPos.m_175400_(pos.m_123343_()));
        return biome.m_203543_().map(ResourceKey::m_135782_).map(Object::toString).orElse("");
    }

    public static boolean forbidden(Holder<Biome> biome) {
        return BiomeRules.forbidden(biome);
    }

    @Override
    public List<BoundingBox> structures(ChunkPos pos) {
        LevelChunk chunk = chunk(pos.f_45578_, pos.f_45579_);
        List<BoundingBox> boxes = new ArrayList<>();
        if (chunk == null) return boxes;
        // Collects pieces of structures that start in this chunk, then of structures only
        // referenced here, looked up in their start chunks.
        for (StructureStart start : chunk.m_6633_().values()) pieces(start, boxes);
        for (Map.Entry<Structure, LongSet> ref : chunk.m_62769_().entrySet())
            for (LongIterator it = ref.getValue().iterator(); it.hasNext();) {
                long key = it.nextLong();
                // Reads straight from the chunk source, so the single-chunk cache keeps pointing
                // at this chunk.
                LevelChunk home = level.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
                if (home == null) {
                    // Start chunk not loaded: treat the whole chunk column as occupied.
                    boxes.add(new BoundingBox(pos.m_45604_(), minY(),
                        pos.m_45605_(), pos.m_45608_(), maxY() - 1, pos.m_45609_()));
                } else {
                    pieces(home.m_213652_(ref.getKey()), boxes);
                }
            }
        return boxes;
    }

    public static void pieces(@Nullable StructureStart start, List<BoundingBox> boxes) {
        // An absent or invalid start adds nothing. Each piece of a valid start adds its own box,
        // so one structure can add several.
        if (start == null || !start.m_73603_()) return;
        for (StructurePiece piece : start.m_73602_()) boxes.add(piece.m_73547_());
    }
}
