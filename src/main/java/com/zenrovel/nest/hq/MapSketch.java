package com.zenrovel.nest.hq;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowRules;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.registry.ModTags;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.entity.BedBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Draws crow scouts' map pieces. Each 20x20 tile is compressed into a 10x10
 *  grid of map classes; drawing reads loaded chunks only, and a census marks
 *  cats, scarecrows and beds without loading anything. */
public final class MapSketch
{
    /**
     * At one decision every 40 ticks, a scout draws at most one tile per decision.
     */
    public static final int EVERY = 40;     // ticks between drawing decisions
    /**
     * This value is both the width of the 4x4 tile grid (tile t sits at column t%4, row t/4) and
     * the cap on tiles one sketch collects. Changing it changes both.
     */
    public static final int PIECE_TILES = 4; // tiles per sketch row / tiles drawn per sketch
    public static final int ROOF = 6;       // how far below the surface the column scan looks
    public static final int DEPTH = 8;
    /**
     * Every block entity counts towards this cap, beds or not.
     */
    public static final int BEDS_LOOKED = 256; // cap on block entities checked per bed scan
    // Vertical reach of the census box below and above the base position.
    public static final int CENSUS_DOWN = 24;
    public static final int CENSUS_UP = 40;

    /** Test hook: when set, draws record the change in the loaded chunk count. */
    public static boolean testWatch;
    /** Sum over draws of the absolute change in the loaded chunk count. */
    public static int testLoadedDelta;

    /** Priority of each map class when a 2x2 cell is merged: the higher rank wins. */
    private static final int[] RANK = new int[16];
    /**
     * RANK[o[i]] = i, so later entries in o win a merge. Class 2 gets rank 8 and always wins;
     * class 0 gets rank 0 and never beats anything. Classes not in o stay at rank 0.
     */
    static
    {
        int[] o = {0, 1, 8, 6, 5, 4, 7, 3, 2};
        for (int i = 0; i < o.length; i++) RANK[o[i]] = i;
    }

    private MapSketch() {}

    /** Per-crow update: takes a census on first look, then draws one more
     *  tile of the scout's sketch, nearest to the target first. */
    public static void step(ServerLevel level, CrowEntity crow)
    {
        // Either feature needs the census, but only the map needs tiles, which is why hqMap is
        // checked again below.
        if (!SZConfig.hqEnabled() || !(SZConfig.hqMap() || SZConfig.hqDossiers())) return;
        CrowFlock.Report r = crow.report();
        if (r == null || level.m_7654_() == null) return;
        // These chunk-count readings are taken only under the test hook, so a draw that loads
        // chunks shows up as a nonzero delta.
        int before = testWatch ? level.m_7726_().m_8482_() : 0;
        try
        {
            Nest n = NestManager.byId(level.m_7654_().m_129783_(), crow.nestId());
            if (n == null) return;
            NestMemory.TargetMemory t = WarMaps.near(n, r.pos);
            BaseMap known = t != null ? t.map : null;
            long day = Chronicle.day(level);
            BaseMap.Sketch s = r.sketch;
            // A new sketch reuses the known map's origin so its tiles line up with the stored
            // map's tiles.
            if (s == null) s = r.sketch = new BaseMap.Sketch(
                    known != null ? known.origin : BaseMap.originFor(
                            r.pos.m_123341_(), r.pos.m_123343_()));
            // The census runs once per sketch, however many tiles are drawn later.
            if (!s.looked)
            {
                s.looked = true;
                census(level, s, r.pos, day);
            }
            // A sketch stops growing at PIECE_TILES tiles, even though the region holds 16.
            if (!SZConfig.hqMap() || s.tileIds.size() >= PIECE_TILES) return;
            int tile = pick(level, s, known, r.pos.m_123341_() + 0.5,
                    r.pos.m_123343_() + 0.5, crow.m_20185_(), crow.m_20189_(), day);
            if (tile >= 0) s.addTile(tile, draw(level, s, tile, day));
        }
        catch (RuntimeException ex) // a map piece never costs the flight
        {
            // The warning is logged only once per run; later failures are silent.
            if (!faulted)
            {
                faulted = true;
                ZenroVel.LOGGER.warn("A crow scout's map piece failed " +
                        "(once a run; it draws nothing)", ex);
            }
        }
        if (testWatch) testLoadedDelta += Math.abs(
                level.m_7726_().m_8482_() - before);
    }

    /**
     * This flag is shared by all crows and levels, and it is never reset.
     */
    private static boolean faulted;

    /** Draws one tile into the sketch if it is new and loaded; returns
     *  whether it drew. */
    public static boolean drawTile(ServerLevel level, BaseMap.Sketch s, BlockPos base,
                                   int tile, long day)
    {
        // Tiles that are out of range, already drawn or not fully loaded are refused before any
        // work, so drawing never touches an unloaded chunk.
        if (tile < 0 || tile >= 16 || s.hasTile(tile) || !loaded(level, s.origin, tile)) return false;
        int before = testWatch ? level.m_7726_().m_8482_() : 0;
        if (!s.looked)
        {
            s.looked = true;
            census(level, s, base, day);
        }
        s.addTile(tile, draw(level, s, tile, day));
        if (testWatch) testLoadedDelta += Math.abs(
                level.m_7726_().m_8482_() - before);
        return true;
    }

    /** Block coordinates of a tile's centre. */
    public static double[] centre(long origin, int tile)
    {
        // For example, tile 6 is column 2, row 1, so its centre is origin + (50, 30).
        return new double[]{
                BaseMap.originX(origin) + (tile % PIECE_TILES + 0.5) * 20.0,
                BaseMap.originZ(origin) + (tile / PIECE_TILES + 0.5) * 20.0};
    }

    /** True if every chunk under the tile is loaded. */
    public static boolean loaded(ServerLevel level, long origin, int tile)
    {
        int x0 = BaseMap.originX(origin) + tile % PIECE_TILES * 20;
        int z0 = BaseMap.originZ(origin) + tile / PIECE_TILES * 20;
        // The >> 4 shift floors for negative coordinates as well, so a 20-block span covers two or
        // three chunks per axis.
        for (int cx = x0 >> 4; cx <= (x0 + 20 - 1) >> 4; cx++)
            for (int cz = z0 >> 4; cz <= (z0 + 20 - 1) >> 4; cz++)
                if (level.m_7726_().m_7131_(cx, cz) == null) return false;
        return true;
    }

    /** Which tile the crow draws next: undrawn tiles before stale ones, the
     *  oldest stale first, nearest to the target otherwise, with distance to
     *  the crow breaking ties. -1 = nothing drawable. */
    public static int pick(ServerLevel level, BaseMap.Sketch s, @Nullable BaseMap known,
                           double x, double z, double crowX, double crowZ, long day)
    {
        int best = -1;
        double bestKey = Double.MAX_VALUE;
        for (int t = 0; t < 16; t++)
        {
            if (s.hasTile(t)) continue;
            boolean drawn = known != null && known.drawn(t);
            // A stored tile drawn today or later is skipped, so it is not redrawn on the same day.
            if (drawn && known.tileDay[t] >= day) continue; // done today
            if (!loaded(level, s.origin, t)) continue;
            double cx = BaseMap.originX(s.origin) + (t % PIECE_TILES + 0.5)
                    * 20.0 - x;
            double cz = BaseMap.originZ(s.origin) + (t / PIECE_TILES + 0.5)
                    * 20.0 - z;
            // This adds the target offset back to get the tile centre relative to the crow.
            double ax = cx + x - crowX;
            double az = cz + z - crowZ;
            // Crow distance is scaled by 1e-3, so it only separates tiles at nearly equal distance
            // from the target.
            double geo = Math.sqrt(cx * cx + cz * cz) + Math.sqrt(ax * ax + az * az) * 1e-3;
            // Stale tiles start at 1e9, above any undrawn tile, and older days give smaller keys.
            // With region distances far below 10,000, a tile from an earlier day always comes
            // first.
            double key = drawn ? 1_000_000_000.0 + known.tileDay[t] * 10_000.0 + geo : geo;
            if (key < bestKey) { bestKey = key; best = t; }
        }
        return best;
    }

    /** The column scan: each cell takes the highest-ranked class among its
     *  2x2 blocks, then the tile's beds are marked. */
    static byte[] draw(ServerLevel level, BaseMap.Sketch s, int tile, long day)
    {
        // Each tile has 100 cells (10x10, 2 blocks each) held in 50 bytes through BaseMap.set.
        byte[] out = new byte[BaseMap.TILE_BYTES];
        int x0 = BaseMap.originX(s.origin) + tile % PIECE_TILES * 20;
        int z0 = BaseMap.originZ(s.origin) + tile / PIECE_TILES * 20;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int cz = 0; cz < 10; cz++)
            for (int cx = 0; cx < 10; cx++)
            {
                int best = 0;
                for (int k = 0; k < 4; k++) // the four blocks of the cell
                {
                    // Bit 0 of k steps x and bit 1 steps z, which covers the 2x2 block.
                    int bx = x0 + cx * 2 + (k & 1);
                    int bz = z0 + cz * 2 + (k >> 1);
                    LevelChunk c = level.m_7726_().m_7131_(bx >> 4, bz >> 4);
                    // A cell block in a chunk that is not loaded counts as class 0, the lowest
                    // rank.
                    int kind = c != null ? classify(c, p, bx, bz) : 0;
                    if (RANK[kind] > RANK[best]) best = kind;
                }
                BaseMap.set(out, cz * 10 + cx, best);
            }
        // Beds are marked per tile here. The census skips them while map drawing is on.
        beds(level, s, x0, z0, x0 + 20 - 1, z0 + 20 - 1, day);
        return out;
    }

    static int classify(LevelChunk c, BlockPos.MutableBlockPos p, int bx, int bz)
    {
        int y = c.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx & 15, bz & 15);
        // This happens on columns with no motion-blocking block.
        if (y < c.m_141937_()) return 0; // below the world floor
        p.m_122178_(bx, y, bz);
        BlockState s = c.m_8055_(p);
        if (s.m_60819_().m_205070_(FluidTags.f_13132_)) return 7;
        if (s.m_60819_().m_205070_(FluidTags.f_13131_)) return 4;
        if (s.m_60713_(Blocks.f_50093_) || s.m_60713_(Blocks.f_50133_)
                || s.m_60713_(Blocks.f_50186_) || crop(s)) return 5;
        if (s.m_60713_(Blocks.f_152481_)) return 6;
        if (s.m_204336_(BlockTags.f_13106_))
        {
            // The position is moved up to test the block above, then restored, because later
            // checks and ground() read p.
            p.m_142448_(y + 1);
            boolean tree = c.m_8055_(p).m_204336_(BlockTags.f_13035_);
            p.m_142448_(y);
            if (tree) return 1;
        }
        if (ground(c, p, s)) return 1;
        if (s.m_204336_(BlockTags.f_13039_) || s.m_204336_(BlockTags.f_13032_)
                || s.m_60734_() instanceof FenceGateBlock
                || s.m_60734_() instanceof IronBarsBlock
                || s.m_60734_() instanceof DoorBlock) return 2;
        // look a few blocks down for air under the surface block
        for (int d = 1; d <= ROOF; d++)
        {
            // The scan looks up to ROOF blocks down and returns 3 at the first air. It stops at a
            // fluid or at natural ground.
            p.m_142448_(y - d);
            BlockState b = c.m_8055_(p);
            if (b.m_60795_()) return 3;
            if (!b.m_60819_().m_76178_() || ground(c, p, b)) break;
        }
        // If no air is found, only the block directly under the surface decides between class 2
        // and class 8.
        p.m_142448_(y - 1);
        BlockState below = c.m_8055_(p);
        return !OpSafety.airLike(below) && below.m_60819_().m_76178_()
                && !ground(c, p, below) ? 2 : 8;
    }

    /** Crops by the mod tag, with vanilla crop and stem blocks as fallback. */
    private static boolean crop(BlockState s)
    {
        return s.m_204336_(ModTags.CROW_CROPS)
                || s.m_60734_() instanceof CropBlock
                || s.m_60734_() instanceof StemBlock;
    }

    /** Surfaces that count as natural ground, by block tags, blocks and
     *  {@link OpSafety#natural}. */
    static boolean ground(LevelChunk c, BlockPos p, BlockState s)
    {
        return s.m_204336_(BlockTags.f_144274_)
                || s.m_204336_(BlockTags.f_13029_)
                || s.m_204336_(BlockTags.f_13035_)
                || s.m_204336_(BlockTags.f_13061_)
                || s.m_204336_(BlockTags.f_13047_)
                || s.m_204336_(BlockTags.f_144279_)
                || s.m_60713_(Blocks.f_49994_)
                || s.m_60713_(Blocks.f_50129_)
                || s.m_60713_(Blocks.f_50128_)
                || s.m_60713_(Blocks.f_50130_)
                || s.m_60713_(Blocks.f_50571_)
                || s.m_60734_() instanceof BushBlock
                || s.m_204336_(BlockTags.f_198156_)
                || OpSafety.natural(c, p, s);
    }

    /** Marks bed heads inside the box from the loaded chunks' block
     *  entities, stopping after BEDS_LOOKED entities. */
    static void beds(ServerLevel level, BaseMap.Sketch s, int minX, int minZ,
                     int maxX, int maxZ, long day)
    {
        int looked = 0;
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++)
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++)
            {
                LevelChunk c = level.m_7726_().m_7131_(cx, cz);
                if (c == null) continue;
                for (BlockEntity be : c.m_62954_().values())
                {
                    // Returning here ends the scan of every remaining chunk, not just this one.
                    if (++looked > BEDS_LOOKED) return; // the budget cap
                    BlockPos at = be.m_58899_();
                    // Only the head half is marked, so each bed is counted once.
                    if (be instanceof BedBlockEntity
                            && at.m_123341_() >= minX && at.m_123341_() <= maxX
                            && at.m_123343_() >= minZ && at.m_123343_() <= maxZ
                            && be.m_58900_().m_60734_() instanceof BedBlock
                            && be.m_58900_().m_61143_(BedBlock.f_49440_) == BedPart.HEAD)
                        s.mark(BaseMap.Kind.BED, at.m_123341_(), at.m_123343_(), day);
                }
            }
    }

    /** The census: marks living cats and scarecrows in the sketch's 80x80
     *  region (CENSUS_DOWN below to CENSUS_UP above the base), and nearby
     *  bed heads when map drawing is off. */
    public static void census(ServerLevel level, BaseMap.Sketch s, BlockPos base, long day)
    {
        int ox = BaseMap.originX(s.origin);
        int oz = BaseMap.originZ(s.origin);
        // The box covers the full 4x4 tiles, 80 blocks on each side, but only a limited height
        // around the base.
        AABB box = new AABB(ox, base.m_123342_() - CENSUS_DOWN, oz,
                ox + 80, base.m_123342_() + CENSUS_UP, oz + 80);
        for (Cat cat : level.m_6443_(Cat.class, box, LivingEntity::m_6084_))
            s.mark(BaseMap.Kind.CAT, cat.m_146903_(), cat.m_146907_(), day);
        for (ArmorStand stand : level.m_6443_(ArmorStand.class, box, CrowRules::scarecrow))
            s.mark(BaseMap.Kind.SCARECROW, stand.m_146903_(), stand.m_146907_(), day);
        // This fallback box spans 33x33 blocks centred on the base.
        if (!SZConfig.hqMap()) // with map drawing on, each drawn tile marks its own beds
            beds(level, s, base.m_123341_() - 16, base.m_123343_() - 16,
                    base.m_123341_() + 16, base.m_123343_() + 16, day);
    }
}
