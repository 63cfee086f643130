package com.zenrovel.fort;

import com.zenrovel.fort.block.FortBlock;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Where the fort blocks of each level stand, by kind. Entries are kept per loaded chunk, so a
 * query only reads what is already in memory and never loads a chunk. Stakes and kegs have no
 * block entity, so a chunk's fort blocks are found again by scanning it when it loads, and
 * dropped when it unloads; placing and removing a block keeps the entries in step between.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class FortIndex {

    /** The bucket a fort block files itself under (FortBlock.kind()). */
    public enum Kind { KEG, MINE, SHIELD, BARRICADE, RESONATOR, STAKES, PITCH, TRAP, FIRE }

    /**
     * Cached once, because values() makes a new array on every call; a stored ordinal indexes
     * straight into it.
     */
    private static final Kind[] KINDS = Kind.values();
    /** Read back from a chunk's map when the position is not in it. */
    private static final byte NONE = -1;

    /**
     * Per level, held weakly so a closed level's entries go with it: chunk key to (packed
     * position to kind ordinal).
     */
    private static final Map<LevelAccessor, Long2ObjectOpenHashMap<Long2ByteOpenHashMap>> LEVELS =
            new WeakHashMap<>();

    private FortIndex() {}

    private static Long2ByteOpenHashMap cells(LevelAccessor level, long chunk) {
        Long2ObjectOpenHashMap<Long2ByteOpenHashMap> chunks =
                LEVELS.computeIfAbsent(level, l -> new Long2ObjectOpenHashMap<>());
        Long2ByteOpenHashMap cells = chunks.get(chunk);
        if (cells == null) {
            cells = new Long2ByteOpenHashMap();
            cells.defaultReturnValue(NONE);
            chunks.put(chunk, cells);
        }
        return cells;
    }

    private static long chunkOf(BlockPos pos) {
        // The right shift rounds negatives down, so x = -1 falls in chunk -1, not chunk 0.
        return ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** A fort block appeared at {@code pos}. */
    public static void add(Level level, BlockPos pos, Kind kind) {
        // Adding at an indexed position replaces the kind stored there.
        cells(level, chunkOf(pos)).put(pos.m_121878_(), (byte) kind.ordinal());
    }

    /** The fort block at {@code pos} went. */
    public static void remove(Level level, BlockPos pos) {
        Long2ObjectOpenHashMap<Long2ByteOpenHashMap> chunks = LEVELS.get(level);
        if (chunks == null) return;
        long chunk = chunkOf(pos);
        Long2ByteOpenHashMap cells = chunks.get(chunk);
        if (cells == null) return;
        cells.remove(pos.m_121878_());
        // Empty chunk maps are dropped so that chunks.size() counts only chunks holding something,
        // which the wide-box test in inBox relies on.
        if (cells.isEmpty()) chunks.remove(chunk);
    }

    /** The kind of fort block indexed at {@code pos}, or null. */
    @Nullable
    public static Kind at(Level level, BlockPos pos) {
        Long2ObjectOpenHashMap<Long2ByteOpenHashMap> chunks = LEVELS.get(level);
        Long2ByteOpenHashMap cells = chunks == null ? null : chunks.get(chunkOf(pos));
        byte k = cells == null ? NONE : cells.get(pos.m_121878_());
        return k == NONE ? null : KINDS[k];
    }

    /**
     * The indexed blocks of {@code kind} (every kind for null) whose cell overlaps {@code box}, in
     * no particular order. The list is new and the caller's to change.
     */
    public static List<BlockPos> inBox(Level level, @Nullable Kind kind, AABB box) {
        List<BlockPos> out = new ArrayList<>();
        Long2ObjectOpenHashMap<Long2ByteOpenHashMap> chunks = LEVELS.get(level);
        if (chunks == null || chunks.isEmpty()) return out;
        // A cell x..x+1 overlaps the box when x+1 > minX and x < maxX.
        int x0 = Mth.m_14107_(box.f_82288_), y0 = Mth.m_14107_(box.f_82289_), z0 = Mth.m_14107_(box.f_82290_);
        int x1 = Mth.m_14165_(box.f_82291_) - 1, y1 = Mth.m_14165_(box.f_82292_) - 1;
        int z1 = Mth.m_14165_(box.f_82293_) - 1;
        int cx0 = x0 >> 4, cz0 = z0 >> 4, cx1 = x1 >> 4, cz1 = z1 >> 4;
        // The long product keeps a huge box from overflowing int.
        if ((long) (cx1 - cx0 + 1) * (cz1 - cz0 + 1) > chunks.size()) {
            // A wide box: walk the indexed chunks rather than every chunk it spans.
            for (Long2ObjectMap.Entry<Long2ByteOpenHashMap> e : chunks.long2ObjectEntrySet()) {
                // A chunk key holds x in its low 32 bits and z in its high 32 bits.
                int cx = (int) e.getLongKey(), cz = (int) (e.getLongKey() >> 32);
                if (cx >= cx0 && cx <= cx1 && cz >= cz0 && cz <= cz1)
                    collect(e.getValue(), kind, x0, y0, z0, x1, y1, z1, out);
            }
        } else {
            for (int cx = cx0; cx <= cx1; cx++)
                for (int cz = cz0; cz <= cz1; cz++) {
                    Long2ByteOpenHashMap cells = chunks.get(ChunkPos.m_45589_(cx, cz));
                    if (cells != null) collect(cells, kind, x0, y0, z0, x1, y1, z1, out);
                }
        }
        return out;
    }

    private static void collect(Long2ByteOpenHashMap cells, @Nullable Kind kind,
            int x0, int y0, int z0, int x1, int y1, int z1, List<BlockPos> out) {
        for (Long2ByteMap.Entry e : cells.long2ByteEntrySet()) {
            if (kind != null && e.getByteValue() != kind.ordinal()) continue;
            BlockPos p = BlockPos.m_122022_(e.getLongKey());
            if (p.m_123341_() >= x0 && p.m_123341_() <= x1 && p.m_123342_() >= y0 && p.m_123342_() <= y1
                    && p.m_123343_() >= z0 && p.m_123343_() <= z1) out.add(p);
        }
    }

    /** The indexed blocks of {@code kind} in the cube of half-size {@code range} around {@code at}. */
    public static List<BlockPos> near(Level level, Kind kind, Vec3 at, double range) {
        return inBox(level, kind, new AABB(at.f_82479_ - range, at.f_82480_ - range, at.f_82481_ - range,
                at.f_82479_ + range, at.f_82480_ + range, at.f_82481_ + range));
    }

    /** Every indexed block of {@code kind} (every kind for null) in the level; a new list. */
    public static List<BlockPos> all(Level level, @Nullable Kind kind) {
        List<BlockPos> out = new ArrayList<>();
        Long2ObjectOpenHashMap<Long2ByteOpenHashMap> chunks = LEVELS.get(level);
        if (chunks == null) return out;
        for (Long2ByteOpenHashMap cells : chunks.values())
            collect(cells, kind, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
                    Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, out);
        return out;
    }

    /** For the tests: drops entries whose block no longer stands there as that kind. */
    public static void clearTests() {
        for (Map.Entry<LevelAccessor, Long2ObjectOpenHashMap<Long2ByteOpenHashMap>> level : LEVELS.entrySet()) {
            level.getValue().values().removeIf(cells -> {
                cells.long2ByteEntrySet().removeIf(e -> {
                    BlockState s = level.getKey().m_8055_(BlockPos.m_122022_(e.getLongKey()));
                    return !(s.m_60734_() instanceof FortBlock b) || b.kind().ordinal() != e.getByteValue();
                });
                return cells.isEmpty();
            });
        }
    }

    /** A chunk came in: its fort blocks are found by reading its sections. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Client levels are never indexed.
        if (event.getLevel() == null || event.getLevel().m_5776_()
                || !(event.getChunk() instanceof LevelChunk chunk)) return;
        long key = chunk.m_7697_().m_45588_();
        int bx = chunk.m_7697_().m_45604_(), bz = chunk.m_7697_().m_45605_();
        Long2ByteOpenHashMap found = null;
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            // The palette tells cheaply whether a section can hold any fort block at all.
            if (section.m_188008_() || !section.m_63002_(s -> s.m_60734_() instanceof FortBlock)) continue;
            // Section index 0 is the lowest section, so in a level reaching below zero this block
            // y is negative.
            int by = chunk.m_151568_(i) << 4;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        if (!(section.m_62982_(x, y, z).m_60734_() instanceof FortBlock b)) continue;
                        // Created only on the first hit, so a chunk without fort blocks allocates
                        // nothing.
                        if (found == null) {
                            found = new Long2ByteOpenHashMap();
                            found.defaultReturnValue(NONE);
                        }
                        // Same packing as BlockPos.asLong, so these keys match those written by
                        // add and read by at.
                        found.put(BlockPos.m_121882_(bx + x, by + y, bz + z), (byte) b.kind().ordinal());
                    }
        }
        Long2ObjectOpenHashMap<Long2ByteOpenHashMap> chunks = LEVELS.get(event.getLevel());
        // The scan replaces whatever the chunk had; when it finds nothing, any old entries for the
        // chunk are dropped and no empty map is left.
        if (found != null) {
            LEVELS.computeIfAbsent(event.getLevel(), l -> new Long2ObjectOpenHashMap<>()).put(key, found);
        } else if (chunks != null) {
            chunks.remove(key);
        }
    }

    /** A chunk went: its entries go with it, to be found again when it loads. */
    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        Long2ObjectOpenHashMap<Long2ByteOpenHashMap> chunks = LEVELS.get(event.getLevel());
        if (chunks != null) chunks.remove(event.getChunk().m_7697_().m_45588_());
    }
}
