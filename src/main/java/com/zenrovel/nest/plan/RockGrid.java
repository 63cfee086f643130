/*
 * Builds a byte-per-cell model of the terrain around a site, in gate-relative local coordinates,
 * and answers box queries against it. Cells are filled either by Scan, which walks the live level
 * column by column and then masks forbidden biomes per 4x4x4 quart, or by synthetic; fromLevel
 * then masks nearby structures. Once every set, setTop and mask call is done, build must run
 * before bad, cave or sky are used, since those read the prefix sums it creates. cls, family and
 * familyOf read the raw cells and work at any time.
 */
package com.zenrovel.nest.plan;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.site.BiomeRules;
import com.zenrovel.nest.site.SiteCandidate;
import com.zenrovel.nest.site.SiteProbe;

import it.unimi.dsi.fastutil.objects.Reference2ByteOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntBinaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The site's rock model, in site-local cells over [-40..40] x [-32..24] x [minZ..90], one
 * byte per cell (class + rock family). Fluid and foreign cells are dilated 5^3; together with
 * masked cells (structures and their margin, forbidden biomes) and unknown cells they form a
 * prefix-summed ban grid, so counting banned cells in a box is O(1).
 */
public final class RockGrid {

    /**
     * Inclusive bounds, so the grid spans 81 cells in x, 57 in y, and in z 127 from MIN_Z or 103
     * from HILLSIDE_MIN_Z.
     */
    public static final int MIN_X = -40, MAX_X = 40;
    public static final int MIN_Y = -32, MAX_Y = 24;
    public static final int MIN_Z = -36, MAX_Z = 90;
    public static final int HILLSIDE_MIN_Z = -12;

    private static final int NX = MAX_X - MIN_X + 1, NY = MAX_Y - MIN_Y + 1;

    public static int minZ(SiteKind kind) {
        return kind == SiteKind.HILLSIDE ? HILLSIDE_MIN_Z : MIN_Z;
    }

    public int minZ() {
        return minZ;
    }

    // classes, low nibble
    public static final byte UNKNOWN = 0, SKY = 1, AIR = 2;
    /**
     * A class fits in the low four bits; bits 4 and 5 hold the RockFamily ordinal, for ROCK cells
     * only. UNKNOWN is zero, so a cell that is never set stays unknown and counts as banned.
     */
    public static final byte FLUID = 3, ROCK = 4, FOREIGN = 5;

    private final int minZ, nz;
    private final byte[] cells;
    private final boolean[] masked;
    /**
     * Surface height per x,z column; MIN_Y - 1 marks a column with no recorded surface.
     */
    private final int[] top;
    private final int floorY;

    // struct boxes: inflated for occupancy (their cells are banned), raw ones kept for structs()
    private final List<BoundingBox> structs = new ArrayList<>();
    /**
     * Prefix sums over the padded grid, null until build runs.
     */
    private int[] badSum, caveSum, skySum;

    public RockGrid(int floorY) {
        this(floorY, MIN_Z);
    }

    public RockGrid(int floorY, int minZ) {
        // floorY is raised to at least MIN_Y, and minZ is clamped into [MIN_Z, HILLSIDE_MIN_Z], so
        // a requested -50 becomes -36 and 0 becomes -12.
        this.floorY = Math.max(MIN_Y, floorY);
        this.minZ = Math.max(MIN_Z, Math.min(HILLSIDE_MIN_Z, minZ));
        nz = MAX_Z - this.minZ + 1;
        cells = new byte[NX * NY * nz];
        masked = new boolean[NX * NY * nz];
        top = new int[NX * nz];
        Arrays.fill(top, MIN_Y - 1);
    }

    private int index(int x, int y, int z) {
        // z varies fastest, then y, then x; dilate and prefix depend on this layout through their
        // strides. Callers check inside first, since out-of-range coordinates can land on another
        // cell or past the array.
        return ((x - MIN_X) * NY + (y - MIN_Y)) * nz + (z - minZ);
    }

    public boolean inside(int x, int y, int z) {
        return x >= MIN_X && x <= MAX_X && y >= MIN_Y && y <= MAX_Y && z >= minZ && z <= MAX_Z;
    }

    public void set(int x, int y, int z, byte cls, RockFamily family) {
        if (inside(x, y, z)) {
            // The family is packed only for ROCK, so any other class reads back as STONE from
            // family.
            cells[index(x, y, z)] = (byte) (cls | (cls == ROCK ? family.ordinal() << 4 : 0));
        }
    }

    public byte cls(int x, int y, int z) {
        // Outside the grid reads as UNKNOWN, the same as a never-set cell.
        return inside(x, y, z) ? (byte) (cells[index(x, y, z)] & 0xF) : UNKNOWN;
    }

    public RockFamily family(int x, int y, int z) {
        // Shift then mask takes bits 4 and 5; outside the grid this yields STONE.
        return RockFamily.values()[inside(x, y, z) ? cells[index(x, y, z)] >> 4 & 0x3 : 0];
    }

    /**
     * Surface height per column, relative to the gate.
     */
    public void setTop(int x, int z, int y) {
        // Writes outside the x,z range are dropped, as set does.
        if (x >= MIN_X && x <= MAX_X && z >= minZ && z <= MAX_Z) {
            top[(x - MIN_X) * nz + (z - minZ)] = y;
        }
    }

    public int top(int x, int z) {
        return x >= MIN_X && x <= MAX_X && z >= minZ && z <= MAX_Z
                ? top[(x - MIN_X) * nz + (z - minZ)] : MIN_Y - 1;
    }

    public int floorY() {
        return floorY;
    }

    public void addStruct(BoundingBox inflated, BoundingBox raw) {
        // Only the raw box is kept for structs(); the inflated one just marks banned cells.
        structs.add(raw);
        mask(inflated);
    }

    public void mask(BoundingBox box) {
        // Bounds are clamped to the grid, so a box partly or wholly outside marks only the
        // overlap, or nothing.
        for (int x = Math.max(MIN_X, box.m_162395_()); x <= Math.min(MAX_X, box.m_162399_()); x++) {
            for (int y = Math.max(MIN_Y, box.m_162396_()); y <= Math.min(MAX_Y, box.m_162400_()); y++) {
                for (int z = Math.max(minZ, box.m_162398_()); z <= Math.min(MAX_Z, box.m_162401_()); z++) {
                    masked[index(x, y, z)] = true;
                }
            }
        }
    }

    public List<BoundingBox> structs() {
        return structs;
    }

    /**
     * Dilate the ban conditions and freeze the prefix sums. Call once after all masks/sets.
     */
    public RockGrid build() {
        // Each class gets its own flag array: hard cells are dilated, cave and sky cells are
        // counted as they stand.
        boolean[] hard = new boolean[cells.length];
        boolean[] cave = new boolean[cells.length];
        boolean[] sky = new boolean[cells.length];
        for (int i = 0; i < cells.length; i++) {
            int c = cells[i] & 0xF;
            hard[i] = c == FLUID || c == FOREIGN;
            cave[i] = c == AIR;
            sky[i] = c == SKY;
        }
        // One pass per axis with radius 2 turns each hard cell into a 5x5x5 cube; the strides
        // NY*nz, nz and 1 step x, y and z in the index layout.
        hard = dilate(dilate(dilate(hard, NY * nz, NX), nz, NY), 1, nz); // 5^3 around the hard
        boolean[] bad = new boolean[cells.length];
        for (int i = 0; i < cells.length; i++) {
            // Unknown and masked cells are banned but not dilated, so only fluid and foreign cells
            // push the ban two cells outward.
            bad[i] = hard[i] || masked[i] || (cells[i] & 0xF) == UNKNOWN;
        }
        badSum = prefix(bad);
        caveSum = prefix(cave);
        skySum = prefix(sky);
        return this;
    }

    private static boolean[] dilate(boolean[] in, int stride, int length) {
        boolean[] out = new boolean[in.length];
        for (int i = 0; i < in.length; i++) {
            if (in[i]) {
                // Recovers the cell's coordinate along this axis so the ±2 spread stops at the
                // grid edge instead of wrapping into a neighbouring row.
                int pos = i / stride % length;
                for (int d = -2; d <= 2; d++) {
                    int p = pos + d;
                    if (p >= 0 && p < length) {
                        out[i + d * stride] = true;
                    }
                }
            }
        }
        return out;
    }

    private int[] prefix(boolean[] mask) {
        // Each axis is padded with one leading zero plane, so lookups at index 0 read 0 and no
        // bounds checks are needed.
        int px = NX + 1, py = NY + 1, pz = nz + 1;
        int[] sum = new int[px * py * pz];
        for (int x = 1; x <= NX; x++) {
            for (int y = 1; y <= NY; y++) {
                for (int z = 1; z <= nz; z++) {
                    int v = mask[((x - 1) * NY + (y - 1)) * nz + (z - 1)] ? 1 : 0;
                    // 3D inclusion-exclusion: add the three face neighbours, remove the three edge
                    // overlaps counted twice, and add back the corner counted three times.
                    sum[p(x, y, z)] = v + sum[p(x - 1, y, z)] + sum[p(x, y - 1, z)] + sum[p(x, y, z - 1)]
                            - sum[p(x - 1, y - 1, z)] - sum[p(x - 1, y, z - 1)] - sum[p(x, y - 1, z - 1)]
                            + sum[p(x - 1, y - 1, z - 1)];
                }
            }
        }
        return sum;
    }

    private int p(int x, int y, int z) {
        return (x * (NY + 1) + y) * (nz + 1) + z;
    }

    private int count(int[] sum, BoundingBox box, boolean outside) {
        int x0 = Math.max(MIN_X, box.m_162395_()), x1 = Math.min(MAX_X, box.m_162399_());
        int y0 = Math.max(MIN_Y, box.m_162396_()), y1 = Math.min(MAX_Y, box.m_162400_());
        int z0 = Math.max(minZ, box.m_162398_()), z1 = Math.min(MAX_Z, box.m_162401_());
        // Volume uses the box's full spans before clamping, so the part outside the grid can be
        // counted.
        long volume = (long) box.m_71056_() * box.m_71057_() * box.m_71058_();
        if (x0 > x1 || y0 > y1 || z0 > z1) {
            // A box wholly outside the grid counts all its cells when outside is set and none
            // otherwise; a 3x3x3 box past MAX_X gives bad 27 and cave 0.
            return outside ? (int) volume : 0;
        }
        int ax = x0 - MIN_X, bx = x1 - MIN_X + 1;
        int ay = y0 - MIN_Y, by = y1 - MIN_Y + 1;
        int az = z0 - minZ, bz = z1 - minZ + 1;
        // Eight-corner inclusion-exclusion over the padded sums counts the flagged cells of the
        // clamped box in constant time; the range [x0, x1] reads planes x0 - MIN_X and x1 - MIN_X
        // + 1.
        int inside = sum[p(bx, by, bz)] - sum[p(ax, by, bz)] - sum[p(bx, ay, bz)] - sum[p(bx, by, az)]
                + sum[p(ax, ay, bz)] + sum[p(ax, by, az)] + sum[p(bx, ay, az)] - sum[p(ax, ay, az)];
        long clamped = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        // With outside set, every cell beyond the grid counts as banned: a 5x5x5 box with two
        // x-layers past MAX_X adds 50 to its in-grid count.
        return inside + (outside ? (int) (volume - clamped) : 0);
    }

    public int bad(BoundingBox box) {
        // Cells outside the grid count as banned, so a room reaching past the grid has every such
        // cell in its total.
        return count(badSum, box, true);
    }

    public int cave(BoundingBox box) {
        return count(caveSum, box, false);
    }

    public int sky(BoundingBox box) {
        return count(skySum, box, false);
    }

    /**
     * Majority family of the rock touching the room; STONE unless it holds at least 40% of that rock.
     */
    public RockFamily familyOf(BoundingBox box) {
        // Walks the one-cell shell around the box and skips cells inside it; shell cells outside
        // the grid read as UNKNOWN and are ignored.
        int[] counts = new int[RockFamily.values().length];
        int rock = 0;
        for (int x = box.m_162395_() - 1; x <= box.m_162399_() + 1; x++) {
            for (int y = box.m_162396_() - 1; y <= box.m_162400_() + 1; y++) {
                for (int z = box.m_162398_() - 1; z <= box.m_162401_() + 1; z++) {
                    if (!box.m_260866_(x, y, z) && cls(x, y, z) == ROCK) {
                        counts[family(x, y, z).ordinal()]++;
                        rock++;
                    }
                }
            }
        }
        int best = 0;
        for (int f = 1; f < counts.length; f++) {
            // The strict comparison keeps the lowest ordinal on a tie, so STONE wins any tie.
            if (counts[f] > counts[best]) {
                best = f;
            }
        }
        // The winner needs at least 40% of the shell rock: with 50 rock cells, 20 deepslate passes
        // since 200 >= 200, while 19 falls back to STONE.
        return rock > 0 && counts[best] * 10 >= rock * 4 ? RockFamily.values()[best] : RockFamily.STONE;
    }

    /**
     * Sample the live level around a candidate and classify every cell in one go. Cells forbidden
     * by configured biomes are masked, as are nearby structures inflated by the structure margin.
     */
    public static RockGrid fromLevel(SiteProbe probe, SiteCandidate site) {
        Scan scan = new Scan(probe, site, null);
        // A deadline of Long.MAX_VALUE keeps step from stopping early, so both phases finish in
        // this one call.
        scan.step(Long.MAX_VALUE);
        RockGrid grid = scan.grid();
        LocalFrame frame = LocalFrame.of(site.gate(), site.facing());
        BoundingBox world = scan.worldBox();
        int margin = structureMargin();
        Set<BoundingBox> seen = new HashSet<>();
        // World block coordinates shifted right by four give the chunk range that covers the
        // scanned box.
        for (int cx = world.m_162395_() >> 4; cx <= world.m_162399_() >> 4; cx++) {
            for (int cz = world.m_162398_() >> 4; cz <= world.m_162401_() >> 4; cz++) {
                for (BoundingBox piece : probe.structures(new ChunkPos(cx, cz))) {
                    // seen makes a piece reported by several chunks count once; only pieces
                    // touching the world box widened by the margin are added, both inflated and
                    // raw, in the local frame.
                    if (seen.add(piece) && piece.m_71049_(world.m_191961_(margin))) {
                        grid.addStruct(frame.toLocal(piece.m_191961_(margin)), frame.toLocal(piece));
                    }
                }
            }
        }
        // build comes last, after the structure masks, so they enter the ban sums.
        return grid.build();
    }

    /**
     * Incremental level scan: the classification {@link #fromLevel} does in one go, cut into
     * steps that stop at a deadline. {@code region} (frame-local, inclusive) bounds a partial
     * scan; structures are not collected here.
     */
    public static final class Scan {
        private final SiteProbe probe;
        private final LocalFrame frame;
        private final BoundingBox region, world;
        /**
         * gy is the gate's world y, which turns local y into world y; ceiling is the highest local
         * y below the level's top.
         */
        private final int gy, ceiling;
        private final RockGrid grid;
        /**
         * Caches each block state's packed class and family; the default return of -1 marks a
         * state not yet classified.
         */
        private final Reference2ByteOpenHashMap<BlockState> classes = new Reference2ByteOpenHashMap<>();
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        /**
         * Origin and size of the scan in 4x4x4 quarts, taken from the world box.
         */
        private final int qx0, qy0, qz0, qnx, qny, qnz;
        /**
         * Cursor: x and z walk the region's columns, and quart counts finished biome samples, so
         * step resumes where it stopped.
         */
        private int x, z, quart;
        public int cells; // sampled block states

        public Scan(SiteProbe probe, SiteCandidate site, @Nullable BoundingBox region) {
            this.probe = probe;
            this.frame = LocalFrame.of(site.gate(), site.facing());
            this.gy = site.gate().m_123342_();
            // floorY sits six blocks above the level bottom, relative to the gate: with bottom -64
            // and the gate at 70 it is -128, which the constructor raises to MIN_Y.
            this.grid = new RockGrid(probe.minY() + 6 - gy, minZ(site.kind()));
            BoundingBox full = new BoundingBox(MIN_X, MIN_Y, grid.minZ(), MAX_X, MAX_Y, MAX_Z);
            // A given region is clamped to the grid's bounds; null scans the whole grid.
            this.region = region == null ? full : new BoundingBox(
                    Math.max(MIN_X, region.m_162395_()), Math.max(MIN_Y, region.m_162396_()), Math.max(grid.minZ(), region.m_162398_()),
                    Math.min(MAX_X, region.m_162399_()), Math.min(MAX_Y, region.m_162400_()), Math.min(MAX_Z, region.m_162401_()));
            this.world = frame.toWorld(this.region);
            this.ceiling = probe.maxY() - 1 - gy;
            classes.defaultReturnValue((byte) -1);
            x = this.region.m_162395_();
            z = this.region.m_162398_();
            qx0 = world.m_162395_() >> 2;
            // The quart y range is cut to the level's height range; qny becomes 0 when the region
            // lies wholly outside it, and then no biome samples are taken.
            qy0 = Math.max(world.m_162396_(), probe.minY()) >> 2;
            qz0 = world.m_162398_() >> 2;
            qnx = (world.m_162399_() >> 2) - qx0 + 1;
            qny = Math.max(0, (Math.min(world.m_162400_(), probe.maxY() - 1) >> 2) - qy0 + 1);
            qnz = (world.m_162401_() >> 2) - qz0 + 1;
        }

        public RockGrid grid() {
            return grid;
        }

        public BoundingBox worldBox() {
            return world;
        }

        public LocalFrame frame() {
            return frame;
        }

        public boolean done() {
            // Both phases must finish: every column, then every biome quart.
            return x > region.m_162399_() && quart >= qnx * qny * qnz;
        }

        /**
         * Advance until done or the deadline passes.
         *
         * @return true when the scan is complete
         */
        public boolean step(long deadline) {
            // columns first
            while (x <= region.m_162399_()) {
                column(x, z);
                // z runs fastest and wraps to the region's first z as x advances.
                if (++z > region.m_162401_()) {
                    z = region.m_162398_();
                    x++;
                }
                // The deadline is checked after each column, so every call completes at least one
                // column.
                if (System.nanoTime() >= deadline) {
                    return done();
                }
            }
            // biome bans, sampled once per 4x4x4 quart
            int total = qnx * qny * qnz;
            while (quart < total) {
                int q = quart++;
                // Unpacks the flat index with z fastest, then y, then x, matching the quart
                // counts.
                int qx = qx0 + q / (qny * qnz), qy = qy0 + q / qnz % qny, qz = qz0 + q % qnz;
                // Samples the biome at the quart's centre, two blocks in from its corner.
                if (probe.forbidden(pos.m_122178_(qx * 4 + 2, qy * 4 + 2, qz * 4 + 2))) {
                    BiomeRules.mask(grid, frame, qx, qy, qz);
                }
                // The clock is read once per 16 quarts, not on every sample.
                if ((q & 0xF) == 15 && System.nanoTime() >= deadline) {
                    return done();
                }
            }
            return true;
        }

        private void column(int x, int z) {
            BlockPos column = frame.toWorld(x, 0, z);
            // A column without surface data is left untouched, so its cells stay UNKNOWN and
            // banned.
            if (probe.surface(column.m_123341_(), column.m_123343_()) == Integer.MIN_VALUE) {
                return; // no surface data
            }
            // lowest surface of the 2x2 columns starting here
            int surface = Integer.MAX_VALUE;
            for (int dx = 0; dx <= 1; dx++) {
                for (int dz = 0; dz <= 1; dz++) {
                    int h = probe.surface(column.m_123341_() + dx, column.m_123343_() + dz);
                    if (h != Integer.MIN_VALUE) {
                        surface = Math.min(surface, h);
                    }
                }
            }
            // The top is the lowest of the 2x2 group, relative to the gate, so a dip in any of the
            // four columns lowers this column's top.
            int top = surface - gy;
            grid.setTop(x, z, Math.min(top, MAX_Y));
            for (int y = region.m_162396_(); y <= region.m_162400_(); y++) {
                if (y > top || y > ceiling) {
                    // above the surface or the build height
                    grid.set(x, y, z, SKY, RockFamily.STONE);
                    continue;
                }
                if (gy + y < probe.minY()) {
                    grid.set(x, y, z, FOREIGN, RockFamily.STONE); // below the world's bottom
                    continue;
                }
                pos.m_122178_(column.m_123341_(), gy + y, column.m_123343_());
                BlockState state = probe.state(pos);
                if (state == null) {
                    // A null state leaves the cell as it was, UNKNOWN on a fresh grid.
                    continue;
                }
                cells++;
                int packed = classes.getByte(state);
                // First sighting of this state: classify it once and cache class plus family,
                // packed the same way set does.
                if (packed < 0) {
                    byte cls = classify(state, state.m_155947_());
                    packed = cls | (cls == ROCK ? family(state).ordinal() << 4 : 0);
                    classes.put(state, (byte) packed);
                }
                byte cls = (byte) (packed & 0xF);
                // Air with full sky light is counted as sky rather than cave.
                if (cls == AIR && probe.skyLight(pos) >= 15) {
                    cls = SKY;
                }
                grid.set(x, y, z, cls, RockFamily.values()[packed >> 4 & 0x3]);
            }
        }
    }

    /**
     * Fluids are FLUID; air and replaceable states are AIR; other states are ROCK when natural
     * and without a block entity, otherwise FOREIGN.
     */
    public static byte classify(BlockState state, boolean hasBlockEntity) {
        if (!state.m_60819_().m_76178_()) {
            return FLUID;
        }
        if (state.m_60795_() || state.m_247087_()) {
            return AIR; // Scan promotes the sky-lit ones to SKY
        }
        // No live level is passed, so the result depends only on the state and can be cached per
        // state, as Scan does.
        return !hasBlockEntity && OpSafety.natural(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_, state) ? ROCK : FOREIGN;
    }

    public static RockFamily family(BlockState state) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        String path = id != null ? id.m_135815_() : "";
        // The red check runs first because red sand paths also contain sand; an unregistered block
        // gets an empty path and falls through to STONE.
        if (state.m_204336_(BlockTags.f_198156_) || path.contains("red_sand")) {
            return RockFamily.RED;
        }
        if (path.contains("sand")) {
            return RockFamily.SANDSTONE;
        }
        // tuff must match exactly, while deepslate may appear anywhere in the path.
        if (path.contains("deepslate") || path.equals("tuff")) {
            return RockFamily.DEEPSLATE;
        }
        return RockFamily.STONE;
    }

    /**
     * Synthetic level for tests: surface at heights.applyAsInt(x, z), lava boxes and structure
     * boxes in local coordinates, structure boxes uninflated.
     */
    public static RockGrid synthetic(IntBinaryOperator heights, List<BoundingBox> lava,
                                     List<BoundingBox> structs) {
        // floorY -32 equals MIN_Y, and the loops start z at MIN_Z, the first row of this default
        // grid.
        RockGrid grid = new RockGrid(-32);
        for (int x = MIN_X; x <= MAX_X; x++) {
            for (int z = MIN_Z; z <= MAX_Z; z++) {
                int h = heights.applyAsInt(x, z);
                grid.setTop(x, z, Math.min(h, MAX_Y));
                for (int y = MIN_Y; y <= MAX_Y; y++) {
                    // Every cell gets a class, so none is UNKNOWN; rock below y -16 is deepslate.
                    grid.set(x, y, z, y <= h ? ROCK : SKY, y < -16 ? RockFamily.DEEPSLATE : RockFamily.STONE);
                }
            }
        }
        for (BoundingBox box : lava) {
            for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
                for (int y = box.m_162396_(); y <= box.m_162400_(); y++) {
                    for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
                        // Lava cells past the grid are dropped by set.
                        grid.set(x, y, z, FLUID, RockFamily.STONE);
                    }
                }
            }
        }
        int margin = structureMargin();
        for (BoundingBox box : structs) {
            // Raw boxes are inflated by the margin here, as fromLevel does with structure pieces.
            grid.addStruct(box.m_191961_(margin), box);
        }
        return grid.build();
    }

    public static int structureMargin() {
        try {
            return SZConfig.NEST_STRUCTURE_MARGIN.get();
        } catch (IllegalStateException unloaded) { // config not loaded
            // Falls back to 8 when reading the config throws because it is not loaded.
            return 8;
        }
    }
}
