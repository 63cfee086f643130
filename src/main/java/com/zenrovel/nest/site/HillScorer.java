/*
 * Rates columns around a center as possible nest gates, using surface heights plus block reads for
 * cave mouths. Every height lookup goes through h, which takes the lowest surface of a 2×2
 * footprint and memoizes it, so one scorer reused over a window scan shares that work. window
 * probes a 12×12 grid of columns and tries each as a hillside in four facings. Only if no hillside
 * passes anywhere does each column try ravine, then cave mouth, then sunken. Each result carries a
 * reject reason or none, and accepted results are sorted by score.
 */
package com.zenrovel.nest.site;

import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.plan.RockGrid;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Scores candidate nest sites from surface heights: hillsides first, then ravines, cave
 * mouths and sunken sites as fallbacks.
 */
public final class HillScorer {
    /**
     * Minimum hillside score; the formula in hillside tops out at 10.5.
     */
    public static final double ACCEPT = 4.0;
    public static final int WINDOW = 48;
    public static final int SPACING = 4;
    public static final int SNAP = 3;
    public static final double RAVINE = 3.0;
    public static final double CAVE_MOUTH = 2.0;
    public static final double SUNKEN = 1.0;
    public static final int SUNKEN_DEPTH = 9;
    public static final int COVER_FRONT = 7;
    public static final int COVER_BACK = 9;

    /** Top of the surface blocks, or {@link Integer#MIN_VALUE} for unknown. */
    public interface Heights {
        int surface(int x, int z);
        /** Whether the column is covered by or topped with water. */
        boolean wet(int x, int z);
    }

    public record Score(BlockPos gate, Direction facing, SiteKind kind, double score,
                        @Nullable String reject) {
        public boolean ok() {
            return reject == null;
        }

        static Score no(BlockPos gate, Direction facing, SiteKind kind, String why) {
            return new Score(gate, facing, kind, 0, why);
        }
    }

    public static final int UNKNOWN = Integer.MIN_VALUE;

    private final Heights heights;
    private final int seaLevel;
    @Nullable
    private final BlockPos base;
    /** Block reads for cave mouths; without it cave mouths are never found. */
    @Nullable
    private final SiteProbe blocks;

    public HillScorer(Heights heights, int seaLevel, @Nullable BlockPos base, @Nullable SiteProbe blocks) {
        this.heights = heights;
        this.seaLevel = seaLevel;
        this.base = base;
        this.blocks = blocks;
        // Field initializers run before the constructor body, so cache already exists here even
        // though it is declared below. Its default return is the miss marker that h tests for.
        this.cache.defaultReturnValue(Integer.MAX_VALUE);
    }

    /** Memo of the 2×2 minimum surface per column; MAX_VALUE marks a miss. */
    private final Long2IntOpenHashMap cache = new Long2IntOpenHashMap();

    public int h(int x, int z) {
        // Packs x and z into one long key, with y fixed at 0.
        long key = BlockPos.m_121882_(x, 0, z);
        int cached = cache.get(key);
        if (cached != Integer.MAX_VALUE) return cached;
        int h = Integer.MAX_VALUE;
        // The inner break only leaves the dz loop. The outer condition then stops the dx loop, so
        // one unknown column makes the whole footprint unknown.
        for (int dx = 0; dx <= 1 && h != Integer.MIN_VALUE; dx++)
            for (int dz = 0; dz <= 1; dz++) {
                int s = heights.surface(x + dx, z + dz);
                if (s == Integer.MIN_VALUE) {
                    h = Integer.MIN_VALUE;
                    break;
                }
                h = Math.min(h, s);
            }
        cache.put(key, h);
        return h;
    }

    /** Column t blocks along d (positive = toward the face), shifted side blocks laterally. */
    private int h(int x, int z, Direction d, int t, int side) {
        // Lateral offsets use the direction turned a quarter, so side runs across the facing while
        // t runs along it.
        Direction lateral = d.m_122427_();
        return h(x + d.m_122429_() * t + lateral.m_122429_() * side,
                z + d.m_122431_() * t + lateral.m_122431_() * side);
    }

    public Score hillside(int x, int z, Direction d) {
        int h0 = h(x, z);
        // The gate floor sits one above the surface top. With no height known, y falls back to 0
        // so that the reject can still carry a position.
        BlockPos at = new BlockPos(x, h0 == UNKNOWN ? 0 : h0 + 1, z);
        if (h0 == UNKNOWN) return Score.no(at, d, SiteKind.HILLSIDE, "unknown");
        // The center column and the columns 2 and 4 blocks behind the gate must all be dry.
        if (heights.wet(x, z) || wet(x, z, d, -2) || wet(x, z, d, -4)) {
            return Score.no(at, d, SiteKind.HILLSIDE, "wet");
        }
        int rough = 0, prev = h0;
        // Six columns behind the gate form the approach. None may stand more than one block above
        // h0, and the one 3 back may not drop more than 3 below it. rough sums the height changes
        // between neighbours, starting from h0.
        for (int t = 1; t <= 6; t++) {
            int a = h(x, z, d, -t, 0);
            if (a == UNKNOWN) return Score.no(at, d, SiteKind.HILLSIDE, "unknown");
            if (a > h0 + 1) return Score.no(at, d, SiteKind.HILLSIDE, "pit");
            if (t == 3 && a < h0 - 3) return Score.no(at, d, SiteKind.HILLSIDE, "cliff");
            rough += Math.abs(a - prev);
            prev = a;
        }
        int ahead = h(x, z, d, 3, 0);
        if (ahead == UNKNOWN) return Score.no(at, d, SiteKind.HILLSIDE, "unknown");
        // The face is measured 3 blocks toward the hill and must stand at least 3 above h0.
        int face = ahead - h0;
        if (face < 3) return Score.no(at, d, SiteKind.HILLSIDE, "no_face");
        int hill = Integer.MAX_VALUE;
        // hill is the smallest rise among 8, 12 and 16 blocks in, so a single low column rejects
        // the site.
        for (int t : new int[] {8, 12, 16}) {
            int r = h(x, z, d, t, 0);
            if (r == UNKNOWN) return Score.no(at, d, SiteKind.HILLSIDE, "unknown");
            hill = Math.min(hill, r - h0);
        }
        if (hill < 6) return Score.no(at, d, SiteKind.HILLSIDE, "no_hill");
        int[] rises = new int[21];
        int n = 0;
        // Seven distances times three lateral offsets fill the 21 slots. Unknown columns are
        // skipped, and the median of the known rises becomes the body.
        for (int t = 16; t <= 40; t += 4)
            for (int side = -8; side <= 8; side += 8) {
                int r = h(x, z, d, t, side);
                if (r != UNKNOWN) rises[n++] = r - h0;
            }
        double body = 0;
        if (n > 0) {
            java.util.Arrays.sort(rises, 0, n);
            body = rises[n / 2];
        }
        // Worked case: face 4 gives 1.5, body 12 gives 2.0 and rough 6 gives 1.0, so 4.5 passes
        // ACCEPT before the 1.0 height bonus and the 0.5 base bonus.
        double score =
                3.0 * clamp(face, 0, 8) / 8.0
                + 4.0 * clamp(body, 0, 24) / 24.0
                + 2.0 * (1.0 - Math.min(rough, 12) / 12.0)
                + (h0 > seaLevel + 8 ? 1.0 : 0.0)
                + (facesBase(x, z, d) ? 0.5 : 0.0);
        // The gate may move forward onto the rising face, but its floor stays at h0 + 1.
        BlockPos gate = snap(x, z, d, h0, h0 + 1);
        if (score < ACCEPT) return new Score(gate, d, SiteKind.HILLSIDE, score, "low_score");
        // Depth is checked last, only for sites that already score high enough.
        if (!covered(gate, d)) return new Score(gate, d, SiteKind.HILLSIDE, score, "shallow");
        return new Score(gate, d, SiteKind.HILLSIDE, score, null);
    }

    /** Whether the ground ahead of the gate rises at least COVER_FRONT (near the face) or
     * COVER_BACK (further in) above the gate floor across the pocket's width. */
    public boolean covered(BlockPos gate, Direction d) {
        int floor = gate.m_123342_();
        for (int t = 3; t <= 11; t += 2) {
            // Distances 3 and 5 need COVER_FRONT, while 7, 9 and 11 need COVER_BACK. With six
            // lateral offsets from -5 to 5 that makes 30 columns, and one unknown or low column
            // fails the check.
            int need = t < 6 ? COVER_FRONT : COVER_BACK;
            for (int side = -5; side <= 5; side += 2) {
                int v = h(gate.m_123341_(), gate.m_123343_(), d, t, side);
                if (v == UNKNOWN || v - floor < need) return false;
            }
        }
        return true;
    }

    private boolean wet(int x, int z, Direction d, int t) {
        // Steps along d only, with no lateral shift and no 2×2 footprint.
        return heights.wet(x + d.m_122429_() * t, z + d.m_122431_() * t);
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private boolean facesBase(int x, int z, Direction d) {
        if (base == null) return false;
        // Vector from the site to the base, compared below with the direction opposite d, the side
        // on which the gate opens.
        double bx = base.m_123341_() - x, bz = base.m_123343_() - z;
        double len = Math.sqrt(bx * bx + bz * bz);
        // A normalized dot product of at least √0.5 means the base lies within 45 degrees of that
        // side. A base on the same column gives len 0 and no bonus, which avoids dividing by zero.
        return len > 0 && (-d.m_122429_() * bx - d.m_122431_() * bz) / len >= Math.sqrt(0.5);
    }

    private BlockPos snap(int x, int z, Direction d, int h0, int floor) {
        for (int k = 0; k <= SNAP; k++) {
            // Reads single columns rather than the 2×2 minimum, stepping 0 to SNAP blocks toward
            // the face. With h0 64 and surfaces 64, 65, 67, the gate moves 2 blocks forward and
            // keeps the given floor. An unknown column stops the walk and keeps the original spot.
            int h = heights.surface(x + d.m_122429_() * k, z + d.m_122431_() * k);
            if (h == Integer.MIN_VALUE) break;
            if (h > h0 + 1) return new BlockPos(x + d.m_122429_() * k, floor, z + d.m_122431_() * k);
        }
        return new BlockPos(x, floor, z);
    }

    // ---- fallbacks --------------------------------------------------------------------------

    /** A ravine: ring median ≥12 above the center, a rise of ≥10 toward the facing, and walls
     * within 12 blocks both ways. */
    @Nullable
    public Score ravine(int x, int z) {
        int h = h(x, z);
        if (h == UNKNOWN || heights.wet(x, z)) return null;
        // Eight compass angles at radii 6 and 10 give up to 16 ring samples, and at least 8 of
        // them must be known.
        int[] ring = new int[16];
        int n = 0;
        for (int i = 0; i < 8; i++)
            for (int r : new int[] {6, 10}) {
                double a = Math.PI * 2 * i / 8.0;
                int v = h(x + (int) Math.round(Math.cos(a) * r), z + (int) Math.round(Math.sin(a) * r));
                if (v != UNKNOWN) ring[n++] = v;
            }
        if (n < 8) return null;
        java.util.Arrays.sort(ring, 0, n);
        if (ring[n / 2] - h < 12) return null;
        Direction best = null;
        int bestRise = UNKNOWN;
        // The facing is the horizontal direction with the greatest rise within 6 blocks. On a tie
        // the earlier direction in iteration order is kept, because the comparison is strict.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int rise = UNKNOWN;
            for (int k = 1; k <= 6; k++) {
                int v = h(x, z, d, k, 0);
                if (v != UNKNOWN) rise = Math.max(rise, v - h);
            }
            if (rise > bestRise) {
                bestRise = rise;
                best = d;
            }
        }
        if (best == null || bestRise < 10) return null;
        int front = wall(x, z, best, h), back = wall(x, z, best.m_122424_(), h);
        // front and back are the distances to the first wall at least 6 above the center. For
        // example, front 5 and back 6 give a span of 10, within the 12 allowed.
        if (front < 0 || back < 0 || front + back - 1 > 12) return null;
        BlockPos gate = snap(x, z, best, h, h + 1);
        return covered(gate, best) ? new Score(gate, best, SiteKind.RAVINE, RAVINE, null) : null;
    }

    private int wall(int x, int z, Direction d, int h) {
        for (int k = 1; k <= 12; k++) {
            int v = h(x, z, d, k, 0);
            if (v != UNKNOWN && v >= h + 6) return k;
        }
        return -1;
    }

    /** A sunken site on flat dry ground: the gate sits SUNKEN_DEPTH below the surface, facing
     * a direction whose ground behind stays flat and dry and whose cover suffices. */
    @Nullable
    public Score sunken(int x, int z) {
        int h = h(x, z);
        if (h == UNKNOWN) return null;
        // A 5×5 grid at 2-block spacing within 4 blocks must be dry and stay within 2 of the
        // center height.
        for (int dx = -4; dx <= 4; dx += 2)
            for (int dz = -4; dz <= 4; dz += 2) {
                int v = h(x + dx, z + dz);
                if (v == UNKNOWN || Math.abs(v - h) > 2 || heights.wet(x + dx, z + dz)) return null;
            }
        Direction best = null;
        double bestScore = -1;
        // The gate is the same for every facing; only the ground behind and the cover differ.
        BlockPos gate = new BlockPos(x, h - SUNKEN_DEPTH, z);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            boolean ok = true;
            for (int t = 4; t <= 16 && ok; t += 2) {
                int v = h(x, z, d, -t, 0);
                ok = v != UNKNOWN && Math.abs(v - h) <= 2 && !wet(x, z, d, -t);
            }
            // A failed facing scores -1, so it can never be chosen. This value only picks the
            // facing, preferring one toward the base; the returned score is the constant SUNKEN.
            double score = ok && covered(gate, d) ? 1.0 + (facesBase(x, z, d) ? 0.5 : 0.0) : -1;
            if (score > bestScore) {
                bestScore = score;
                best = d;
            }
        }
        if (best == null || bestScore < 0) return null;
        return new Score(gate, best, SiteKind.SUNKEN, SUNKEN, null);
    }

    /** A cave mouth: a two-high open cell on solid floor 3-12 below the surface, with sky
     * light ≥ 8, solid rock for three blocks in the facing, and enough cover. */
    @Nullable
    public Score caveMouth(int x, int z) {
        int h = h(x, z);
        if (blocks == null || h == UNKNOWN) return null;
        var pos = new BlockPos.MutableBlockPos();
        // Scans downward over ten levels, so the highest qualifying opening wins. At that level,
        // the first facing in iteration order with rock and cover is returned.
        for (int y = h - 3; y >= h - 12; y--) {
            // RockGrid classes: 2 = open cell, 4 = solid rock
            if (cls(pos.m_122178_(x, y, z)) != 2
                || cls(pos.m_122178_(x, y + 1, z)) != 2
                || cls(pos.m_122178_(x, y - 1, z)) != 4) continue;
            if (blocks.skyLight(pos.m_122178_(x, y, z)) < 8) continue;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                boolean rock = true;
                for (int k = 1; k <= 3 && rock; k++)
                    rock = cls(pos.m_122178_(x + d.m_122429_() * k, y, z + d.m_122431_() * k)) == 4
                        && cls(pos.m_122178_(x + d.m_122429_() * k, y + 1, z + d.m_122431_() * k)) == 4;
                if (rock && covered(new BlockPos(x, y, z), d)) {
                    return new Score(new BlockPos(x, y, z), d, SiteKind.CAVE_MOUTH, CAVE_MOUTH, null);
                }
            }
        }
        return null;
    }

    private byte cls(BlockPos pos) {
        BlockState state = blocks.state(pos);
        // An unloaded read gives class 0, which matches neither 2 nor 4, so unknown blocks never
        // qualify.
        return state == null ? (byte) 0 : RockGrid.classify(state, state.m_155947_());
    }

    // ---- window scan ------------------------------------------------------------------------

    /** Probe offsets from -24 to +20 in steps of 4, used on both axes. */
    public static int[] offsets() {
        // Twelve offsets at SPACING 4 span the 48-block WINDOW, giving 144 probe columns per
        // window.
        int[] o = new int[12];
        for (int i = 0; i < o.length; i++)
            o[i] = -24 + i * 4;
        return o;
    }

    public List<Score> hillsides(int x, int z) {
        List<Score> all = new ArrayList<>(1);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            Score s = hillside(x, z, d);
            if (s.ok()) all.add(s);
        }
        return all;
    }

    @Nullable
    public Score fallback(int x, int z) {
        Score s = ravine(x, z);
        // For each column the first kind that succeeds is kept, even if a later kind would also
        // fit.
        if (s == null) s = caveMouth(x, z);
        return s != null ? s : sunken(x, z);
    }

    /** All qualifying sites around one center, best first. Fallbacks run only when the window
     * has no accepted hillside. */
    public List<Score> window(int cx, int cz) {
        List<Score> found = new ArrayList<>();
        int[] o = offsets();
        // Each column tries four facings, so up to 576 hillside evaluations share the height
        // cache.
        for (int i : o)
            for (int j : o)
                found.addAll(hillsides(cx + i, cz + j));
        // Fallbacks run only when no column in the whole window produced an accepted hillside.
        if (found.isEmpty()) {
            for (int i : o)
                for (int j : o) {
                    Score s = fallback(cx + i, cz + j);
                    if (s != null) found.add(s);
                }
        }
        // List.sort is stable, so equal scores keep scan order. Fallback scores are the constants
        // 3, 2 and 1, so ravines rank ahead of cave mouths and sunken sites.
        found.sort(BEST_FIRST);
        return found;
    }

    /** Highest score first. */
    public static final java.util.Comparator<Score> BEST_FIRST =
            java.util.Comparator.<Score>comparingDouble(Score::score).reversed();
}
