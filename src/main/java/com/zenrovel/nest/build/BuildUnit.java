package com.zenrovel.nest.build;

import com.zenrovel.nest.plan.RoomType;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * One piece of a nest's build: a room, a span of corridor, a stretch of mine, or an
 * extra, covering the plan's blocks from {@code start} up to but not including {@code end}.
 */
public record BuildUnit(int index, UnitKind kind, RoomType type, int stage,
        int start, int end, BoundingBox box, long[] chunks,
        boolean required, int parent, int source) {

    /** What the unit is. */
    public enum UnitKind {
        /** A room. */
        ROOM,
        /** A corridor. */
        CORRIDOR,
        /** A mine. */
        MINE,
        /** An extra. */
        EXTRA
    }

    /** Blocks in the unit. */
    public int size() {
        // end is exclusive, so a unit from 10 to 14 has 4 blocks.
        return end - start;
    }

    /** Whether the unit is a room or a corridor, as opposed to an extra or a mine. */
    public boolean isMain() {
        return kind == UnitKind.ROOM || kind == UnitKind.CORRIDOR;
    }

    @Override
    public String toString() {
        // Prints the range half-open, as it is stored.
        return "unit " + index + " " + kind.name().toLowerCase() + " " + type
                + " s" + stage + " [" + start + ", " + end + ")"
                + (required ? "" : " optional")
                + " parent " + parent;
    }
}
