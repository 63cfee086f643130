package com.zenrovel.nest.build;

/**
 * One elevation or top view of a room, drawn as ASCII rows.
 *
 * <p>A {@link #plane plane stamp} maps columns to +x starting at {@code xMin} and rows downward from
 * y = {@code yTop}. A {@link #top top view} maps columns to +x starting at {@code xMin} and rows
 * downward from z = {@code zMax}. Anything outside the grid reads as ' '.
 */
public final class Stamp {
    private final int x0;
    /** Row 0 is plane y = {@code b0} for elevations, plane z = {@code b0} for top views. */
    private final int b0;
    private final String[] rows;
    private final boolean plane;

    private Stamp(int x0, int b0, boolean plane, String[] rows) {
        // All rows must share the width of the first row.
        int width = rows[0].length();
        for (String row : rows) {
            // A ragged row would misplace every later column, so it is rejected when built.
            if (row.length() != width) throw new IllegalArgumentException("Ragged stamp row: '" + row + "'");
        }
        this.x0 = x0;
        this.b0 = b0;
        this.plane = plane;
        this.rows = rows;
    }

    public static Stamp plane(int xMin, int yTop, String... rows) {
        return new Stamp(xMin, yTop, true, rows);
    }

    public static Stamp top(int xMin, int zMax, String... rows) {
        return new Stamp(xMin, zMax, false, rows);
    }

    public int width() {
        return rows[0].length();
    }

    public int height() {
        return rows.length;
    }

    /** Character for plan cell (px, pb), or ' ' (air) where the stamp says nothing. */
    public char get(int px, int pb) {
        int c = px - x0;
        // Rows count downward, so row r sits at b0 - r; for example a plane stamp with yTop 9 puts
        // row 2 at y = 7.
        int r = b0 - pb;
        // Outside the grid reads as air, so callers may probe any coordinate without checking
        // bounds first.
        if (c < 0 || r < 0 || r >= rows.length || c >= rows[r].length()) return ' ';
        return rows[r].charAt(c);
    }

    /** Visit every non-space cell (spaces are not commands). */
    public void forEach(Cell cell) {
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                char ch = rows[r].charAt(c);
                // Spaces are skipped, so they leave the world untouched rather than clearing it to
                // air.
                if (ch != ' ') cell.at(x0 + c, b0 - r, ch);
            }
        }
    }

    public boolean isPlane() {
        return plane;
    }

    public interface Cell {
        /** @param pb y for plane stamps, z for top views */
        void at(int px, int pb, char ch);
    }
}
