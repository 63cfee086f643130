// Stand-in for Minecraft's PoiManager: points of interest read from the level's blocks on demand, with claimed tickets kept per position.
package net.minecraft.world.entity.ai.village.poi;
import java.util.*;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.block.state.BlockState;
public class PoiManager {
    private final Level level;
    private final Map<BlockPos, Integer> taken = new HashMap<>();
    public PoiManager(Level level) { this.level = level; }
    /**
     * Reads the block state on each call instead of Minecraft's saved point-of-interest records,
     * so tickets at a changed block are dropped only when it is queried here.
     */
    public Optional<Holder<PoiType>> m_27177_(BlockPos pos) {
        if (!level.m_46749_(pos)) return Optional.empty();
        BlockState s = level.m_8055_(pos);
        for (Holder<PoiType> h : PoiTypes.ALL) if (h.m_203334_().m_148692_(s)) return Optional.of(h);
        taken.remove(pos);
        return Optional.empty();
    }
    public boolean m_27091_(BlockPos pos, Predicate<Holder<PoiType>> type) { return m_27177_(pos).filter(type).isPresent(); }
    public int m_148653_(BlockPos pos) { return m_27177_(pos).map(h -> h.m_203334_().f_27325_() - taken.getOrDefault(pos, 0)).orElse(0); }
    public Optional<BlockPos> m_217946_(Predicate<Holder<PoiType>> type, BiPredicate<Holder<PoiType>, BlockPos> where, BlockPos center, int dist) {
        BlockPos best = null; double bd = Double.MAX_VALUE;
        int y0 = center.m_123342_() - dist, y1 = center.m_123342_() + dist;
        for (int cx = (center.m_123341_() - dist) >> 4; cx <= (center.m_123341_() + dist) >> 4; cx++)
            for (int cz = (center.m_123343_() - dist) >> 4; cz <= (center.m_123343_() + dist) >> 4; cz++) {
                LevelChunk c = level.m_7726_().m_7131_(cx, cz);
                if (c != null) for (LevelChunkSection sec : c.m_7103_()) {
                    int b = sec.m_63017_();
                    // Only sections whose palette holds a point-of-interest state are read.
                    if (b + 15 < y0 || b > y1 || !sec.m_63002_(st -> PoiTypes.ALL.stream().anyMatch(h -> h.m_203334_().m_148692_(st)))) continue;
                    for (BlockPos p : BlockPos.m_121940_(new BlockPos(cx << 4, Math.max(b, y0), cz << 4), new BlockPos((cx << 4) + 15, Math.min(b + 15, y1), (cz << 4) + 15))) {
                        double d = p.m_123331_(center);
                        if (d > (double) dist * dist || d >= bd) continue;
                        Optional<Holder<PoiType>> h = m_27177_(p);
                        if (h.isPresent() && type.test(h.get()) && where.test(h.get(), p) && m_148653_(p) > 0) { bd = d; best = p.m_7949_(); }
                    }
                }
            }
        if (best != null) taken.merge(best, 1, Integer::sum);
        return Optional.ofNullable(best);
    }
    /**
     * Returns false when no ticket is held, where Minecraft throws if no point of interest is
     * registered at the position.
     */
    public boolean m_27154_(BlockPos pos) {
        Integer n = taken.get(pos);
        if (n == null) return false;
        if (n <= 1) taken.remove(pos); else taken.put(pos, n - 1);
        return true;
    }
}
