/*
 * Builds a 240x160 ARGB pixel array for a map. bake first lays down mottled paper with a
 * transparent torn rim, then dashes unexplored 40-pixel tiles, fills each cell of explored tiles
 * with a 4x4 pattern chosen by its kind, and finally stamps red 12x12 icons for marks. Every stage
 * after the paper writes through set, which clips to the square frame and never writes over a zero
 * pixel, so paper must run first on the all-zero array. All randomness comes from hash keyed by
 * the seed, so equal inputs give equal images.
 */
package com.zenrovel.nest.hq;

/**
 * Renders the inked war map: every cell becomes a 4x4 block of pixels, drawn on an aged paper
 * sheet with a ragged, transparent edge.
 */
public final class WarMapArt {
    public static final int W = 240, H = 160;
    public static final int DRAW = H;         // square map: the panel fits 40x40xCELL
    /**
     * (240 - 160) / 2 = 40, so the frame spans x = 40 to 199.
     */
    public static final int DRAW_X = 40;      // center the square frame horizontally
    /**
     * 40 cells times 4 pixels equals DRAW, so cell (x, z) starts at pixel (40 + 4x, 4z).
     */
    public static final int CELL_PX = 4;
    public static final int PAPER = 0xFFE9D8AE;
    public static final int PAPER_DARK = 0xFFC9B07E;
    public static final int INK = 0xFF2B2118;
    public static final int RED = 0xFFB3201A;

    static final int WALL_FILL = 0xFF7A6A55;
    static final int HATCH = 0xFF5A4A38;
    static final int WATER = 0xFF3F6FC4;
    static final int WATER_LIGHT = 0xFF8FB5EA;
    static final int FIELD = 0xFF5E9A3A;
    static final int FIELD_DARK = 0xFF3E6E24;
    static final int PATH = 0xFF8A6A3E;
    static final int LAVA = 0xFFE2521C;
    static final int LAVA_LIGHT = 0xFFFFC23A;
    static final int FLOOR = 0xFF9A8F80;

    // Ten 12x12 micro-icons, one string per row, X marks a pixel.
    private static final String[][] SPRITES = {
        {"XXXXX.......", "XX..........", "X.X.........", "X..X........", "X...X.......",
         ".....X......", "......X.....", ".......X....", "........X...", ".........X..",
         "..........X.", "...........X"},
        {"X..........X", ".X........X.", "..X......X..", "...X....X...", "....X..X....",
         ".....XX.....", ".....XX.....", "....X..X....", "...X....X...", "..X......X..",
         ".X........X.", "X..........X"},
        {"....XXXX....", "....X..X....", "....XXXX....", ".....XX.....", "XXXXXXXXXXXX",
         ".....XX.....", ".....XX.....", ".....XX.....", "....X..X....", "...X....X...",
         "..X......X..", "..X......X.."},
        {"............", "............", "X...........", "X.XX........", "X.XX........",
         "XXXXXXXXXXXX", "XXXXXXXXXXXX", "X..........X", "X..........X", "............",
         "............", "............"},
        {"..X.X.X.X...", "..XXXXXXX...", "...X...X....", "...X.X.X....", "...X...X....",
         "...X...X....", "...X.X.X....", "...X...X....", "...X...X....", "..XX...XX...",
         ".X.......X..", "XXXXXXXXXXX."},
        {"X.........X.", "XX.......XX.", "X.X.....X.X.", "X..XXXXX..X.", "X.........X.",
         "X..X...X..X.", "X.........X.", "X....X....X.", ".X..X.X..X..", "..X.....X...",
         "...XXXXX....", "............"},
        {".....XX.....", "....XXXX....", ".....XX.....", "XXXXXXXXXXXX", "X....XX....X",
         ".....XX.....", "....XXXX....", "....X..X....", ".....XX.....", ".....XX.....",
         ".....XX.....", ".....XX....."},
        {".....X......", ".....XX.....", "....X.X.....", "....X..X....", "...X...X....",
         "...X.X..X...", "..X..XX.X...", "..X.X..X.X..", ".X..X...X.X.", ".X...X.X..X.",
         "..X...X..X..", "...XXXXXX..."},
        {".....XX.....", "....X..X....", "...X....X...", "...X....X...", "..X......X..",
         "..X......X..", "..X......X..", ".X........X.", "XXXXXXXXXXXX", ".....XX.....",
         ".....XX.....", "............"},
        {"...XXXXXX...", "...X.XX.X...", "...XXXXXX...", "XXXXXXXXXXXX", "X..XXXXXX..X",
         "X..XXXXXX..X", "X..XXXXXX..X", "...XXXXXX...", "...XX..XX...", "...XX..XX...",
         "...XX..XX...", "..XXX..XXX.."}
    };

    private WarMapArt() {
    }

    /** Draws the whole sheet: paper, unexplored tiles, explored cells and the marks (kind, x, z triples). */
    public static int[] bake(byte[] cells, short tiles, byte[] marks, long seed) {
        int[] px = new int[W * H];
        paper(px, seed);
        // tiles holds one bit per tile, and a clear bit means unexplored; the 16 tiles form a 4x4
        // grid, as dashed lays them out.
        for (int t = 0; t < 16; t++) {      // ground regions never explored: pencil dashes
            if (((tiles >> t) & 1) == 0) {
                dashed(px, t, seed);
            }
        }
        for (int z = 0; z < 40; z++) {
            for (int x = 0; x < 40; x++) {
                // Cells in unexplored tiles are skipped and keep the bare paper.
                if (((tiles >> BaseMap.tileOf(x, z)) & 1) != 0) {
                    cell(px, cells, x, z, seed);
                }
            }
        }
        // Masking with 0xFFFF tests only the 16 tile bits. At scale 4 the icon is about 49x48
        // pixels, so a left edge of 96 puts its middle near x = 120, the sheet's centre column.
        if ((tiles & 0xFFFF) == 0) { // nothing explored: draw a large marker on the blank sheet
            sprite(px, 2, 96, 50, 4, INK);
        }
        // The i + 2 bound drops a trailing incomplete triple. Bytes are signed, so negative kinds
        // fail the type check.
        for (int i = 0; i + 2 < marks.length; i += 3) {
            int type = marks[i], x = marks[i + 1], z = marks[i + 2];
            if (type >= 0 && type < SPRITES.length && BaseMap.inside(x, z)) {
                // The cell centre is DRAW_X + 4x + 2, and subtracting 6 centres the 12-pixel icon
                // on it; for example, x = 10 puts the left column at 40 + 40 + 2 - 6 = 76.
                sprite(px, type, DRAW_X + x * CELL_PX + 2 - 6, z * CELL_PX + 2 - 6, 1, RED);
            }
        }
        return px;
    }

    /** Deterministic non-negative hash of two coordinates and a seed. */
    static int hash(int a, int b, long seed) {
        // a and b are widened to long, and each input gets its own odd multiplier before the
        // xor-shift and multiply rounds scramble the bits.
        long h = seed * -7046029254386353131L + a * -4417276706812531889L + b * 1609587929392839161L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        // Clearing the sign bit keeps results in 0..2^31-1. The callers' % tests and their
        // division by 0x7fffffff rely on that.
        return (int) h & 0x7fffffff;
    }

    /**
     * Value noise: hashed values at the corners of a 16-pixel grid are blended bilinearly, giving
     * smooth blotches in 0..1.
     */
    private static double noise(int x, int y, long seed) {
        int gx = x >> 4, gy = y >> 4;
        double fx = (x & 15) / 16.0, fy = (y & 15) / 16.0;
        double a = hash(gx, gy, seed) / (double) 0x7fffffff;
        double b = hash(gx + 1, gy, seed) / (double) 0x7fffffff;
        double c = hash(gx, gy + 1, seed) / (double) 0x7fffffff;
        double d = hash(gx + 1, gy + 1, seed) / (double) 0x7fffffff;
        double top = a + (b - a) * fx, bottom = c + (d - c) * fx;
        return top + (bottom - top) * fy;
    }

    static int mix(int a, int b, double t) {
        // Clamping lets callers pass sums above 1. The output alpha is always opaque.
        t = Math.max(0, Math.min(1, t));
        int r = (int) Math.round(((a >> 16) & 0xff) * (1 - t) + ((b >> 16) & 0xff) * t);
        int g = (int) Math.round(((a >> 8) & 0xff) * (1 - t) + ((b >> 8) & 0xff) * t);
        int bl = (int) Math.round((a & 0xff) * (1 - t) + (b & 0xff) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    private static void paper(int[] px, long seed) {
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Rim width is 1 to 3 pixels and changes per 3x3 block, which gives the ragged
                // outline.
                int rim = 1 + hash(x / 3, y / 3, seed + 7) % 3; // ragged torn edge
                if (x < rim || y < rim || x >= W - rim || y >= H - rim) {
                    px[y * W + x] = 0; // transparent beyond the edge
                    continue;
                }
                // ex and ey run from 0 at the centre to 1 at the border. The sixth power keeps
                // browning near the rim: halfway out it is 0.5^6 * 0.6 ≈ 0.009, against 0.6 at the
                // border.
                double ex = Math.abs(x - W / 2.0) / (W / 2.0);
                double ey = Math.abs(y - H / 2.0) / (H / 2) ;
                double edge = Math.pow(Math.max(ex, ey), 6) * 0.6; // browned corners
                double grain = (hash(x, y, seed) % 100) / 100.0 * 0.12;
                // The blend sums noise up to 0.35, edge browning up to 0.6 and grain up to 0.12;
                // mix clamps any total above 1.
                px[y * W + x] = mix(PAPER, PAPER_DARK, noise(x, y, seed) * 0.35 + edge + grain);
            }
        }
    }

    private static void set(int[] px, int x, int y, int argb) {
        // The zero check keeps the torn rim transparent, and the x test keeps overlays inside the
        // square frame.
        if (x >= DRAW_X && x < DRAW_X + DRAW && y >= 0 && y < H && px[y * W + x] != 0) {
            px[y * W + x] = argb;
        }
    }

    private static void dashed(int[] px, int t, long seed) {
        // Tile t covers 10x10 cells at column t % 4 and row t / 4; for example, t = 6 starts at
        // (120, 40).
        int x0 = DRAW_X + (t % 4) * 10 * CELL_PX, y0 = (t / 4) * 10 * CELL_PX;
        int side = 10 * CELL_PX;
        // Only the tile's top and left sides get dashes, in runs of 3 pixels on and 3 off.
        for (int i = 0; i < side; i++) {
            if ((i / 3) % 2 == 0) {
                // The shade is halfway between the existing top-edge pixel and PAPER_DARK, and the
                // same shade is reused for the left-side pixel.
                int faint = mix(px[Math.min(H - 1, y0) * W + Math.min(W - 1, x0 + i)], PAPER_DARK, 0.5);
                set(px, x0 + i, y0, faint);
                set(px, x0, y0 + i, faint);
            }
        }
    }

    private static int kind(byte[] cells, int x, int z) {
        // Off-map neighbours count as kind 0, so kinds 2 and 3 get a frame along the map border.
        return BaseMap.inside(x, z) ? BaseMap.get(cells, z * BaseMap.SIDE + x) : 0;
    }

    private static int jitter(int argb, int j) { // per-cell brightness shift of -6..6
        // The range -6..6 holds only because hash never returns negatives. The same shift goes to
        // all three channels, each clamped to 0..255.
        int d = j % 13 - 6;
        int r = Math.max(0, Math.min(255, ((argb >> 16) & 0xff) + d));
        int g = Math.max(0, Math.min(255, ((argb >> 8) & 0xff) + d));
        int b = Math.max(0, Math.min(255, (argb & 0xff) + d));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static void cell(int[] px, byte[] cells, int cx, int cz, long seed) {
        int kind = kind(cells, cx, cz);
        int j = hash(cx, cz, seed + 3);
        int x0 = DRAW_X + cx * CELL_PX, y0 = cz * CELL_PX;
        for (int dy = 0; dy < CELL_PX; dy++) {
            for (int dx = 0; dx < CELL_PX; dx++) {
                int x = x0 + dx, y = y0 + dy;
                // at is the paper colour under this pixel, and kinds that pick it leave the paper
                // showing.
                int at = px[Math.min(H - 1, y) * W + x];
                int c;
                switch (kind) {
                    // When j % 9 == 0, one PAPER_DARK speck appears at dx = bits 4-5 of j and dy =
                    // bits 6-7.
                    case 1 -> c = j % 9 == 0 && dx == (j >> 4 & 3) && dy == (j >> 6 & 3) ? PAPER_DARK : at;
                    case 2 -> c = jitter(WALL_FILL, j);
                    // Absolute x + y lets the diagonal hatching continue unbroken across
                    // neighbouring cells.
                    case 3 -> c = (x + y) % 3 == 0 ? HATCH : at;
                    // On the second row, (x + j) & 3 < 2 lights two pixels in every four, offset
                    // per cell.
                    case 4 -> c = dy == 1 && ((x + j) & 3) < 2 ? WATER_LIGHT : jitter(WATER, j);
                    case 5 -> c = dy % 2 == 0 ? FIELD_DARK : jitter(FIELD, j);
                    // Both dx and dy must be even, so the cell shows four dots at (0,0), (2,0),
                    // (0,2) and (2,2).
                    case 6 -> c = (dx + dy) % 2 == 0 && dy % 2 == 0 ? PATH : at;
                    case 7 -> c = hash(x, y, seed + 5) % 5 == 0 ? LAVA_LIGHT : jitter(LAVA, j);
                    // y * 5 is a multiple of 5, so the test depends only on x and j; at most one
                    // of the four columns qualifies, giving a short vertical stroke.
                    case 8 -> c = (x * 3 + y * 5 + j) % 5 == 0 ? FLOOR : at;
                    default -> c = at;
                }
                set(px, x, y, c);
            }
        }
        if (kind == 2 || kind == 3) { // frame kind 2 in ink, kind 3 in hatch colour
            int ink = kind == 2 ? INK : HATCH;
            // A side is framed when its neighbour differs. A kind-2 cell beside kind 3 still inks
            // its own edge, while the kind-3 cell omits its edge there.
            boolean n = !edgeless(kind, kind(cells, cx, cz - 1)),
                    s = !edgeless(kind, kind(cells, cx, cz + 1)),
                    w = !edgeless(kind, kind(cells, cx - 1, cz)),
                    e = !edgeless(kind, kind(cells, cx + 1, cz));
            for (int i = 0; i < CELL_PX; i++) {
                if (n) set(px, x0 + i, y0, ink);
                if (s) set(px, x0 + i, y0 + CELL_PX - 1, ink);
                if (w) set(px, x0, y0 + i, ink);
                if (e) set(px, x0 + CELL_PX - 1, y0 + i, ink);
            }
        }
    }

    /** No frame between cells of the same kind, nor on a kind-3 cell facing a kind-2 cell. */
    private static boolean edgeless(int kind, int other) {
        return kind == other || (kind == 3 && other == 2);
    }

    private static void sprite(int[] px, int index, int x, int y, int scale, int argb) {
        String[] rows = SPRITES[index];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                if (rows[r].charAt(c) == 'X') {
                    // Each X becomes scale rows by scale + 1 columns, so horizontally adjacent
                    // pixels overlap by one column; at scale 1, a lone X covers two pixels.
                    for (int sy = 0; sy < scale; sy++) {
                        for (int sx = 0; sx <= scale; sx++) { // one extra column per pixel
                            set(px, x + c * scale + sx, y + r * scale + sy, argb);
                        }
                    }
                }
            }
        }
    }
}
