/*
 * Lists the rooms a nest can have, each with a stage and a required flag, and for the fixed-size
 * ones a full and an optional reduced size. variant chooses the size: 1 takes the reduced one when
 * present, anything else takes full. interior and footprint build from that size in the room-local
 * frame and throw for types without a fixed size, while ports gives fixed side and back openings
 * for a few types and an empty list for the rest.
 */
package com.zenrovel.nest.plan;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Room types of a nest, with their stage, whether they are required, and fixed interior sizes
 * (full and, where available, reduced).
 */
public enum RoomType {
    APPROACH(1, false),

    GATE(1, true),
    GATE_HALL(1, true, new Size(9, 6, 11), new Size(7, 6, 9)),

    BURROWS(1, true, new Size(3, 3, 12), new Size(3, 3, 9)),
    SHRINE(1, true, new Size(5, 4, 5), null),
    CRYPT(1, true, new Size(5, 4, 7), new Size(5, 4, 5)),
    SPINE(2, true),
    GREAT_HALL(2, true, new Size(13, 9, 21), new Size(11, 8, 17)),
    TREASURY(2, true, new Size(7, 5, 7), null),
    WORKSHOP(3, true, new Size(7, 4, 9), null),
    MINE_ENTRY(3, false, new Size(2, 3, 8), null),
    BURROWS_2(3, false, new Size(3, 3, 12), new Size(3, 3, 9)),
    PENS(3, false, new Size(9, 4, 9), null),
    THRONE(4, true, new Size(11, 8, 13), new Size(9, 7, 11)),
    MINE(3, false),
    EXTRA(4, false);

    public final int stage;
    public final boolean required;

    private final @Nullable Size full, reduced;

    public record Size(int w, int h, int d) {
    }

    public enum Side {A, B, BACK}

    public record Port(Side side, int along, int width) {
    }

    RoomType(int stage, boolean required) {
        this(stage, required, null, null);
    }

    RoomType(int stage, boolean required, @Nullable Size full, @Nullable Size reduced) {
        this.stage = stage;
        this.required = required;
        this.full = full;
        this.reduced = reduced;
    }

    /**
     * Matching ignores case by upper-casing in the root locale; an unknown name yields null
     * instead of an exception.
     */
    public static @Nullable RoomType byName(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    public boolean hasReduced() {
        return reduced != null;
    }

    public Size size(int variant) {
        // Variant 1 falls back to full when no reduced size exists, so SHRINE variant 1 is still
        // 5x4x5.
        Size size = variant == 1 && reduced != null ? reduced : full;
        if (size == null) {
            throw new IllegalStateException(this + " has no fixed size");
        }
        return size;
    }

    /**
     * Player space in the room-local frame: z from 0 to d-1, x centered for odd widths.
     */
    public BoundingBox interior(int variant) {
        Size s = size(variant);
        // Odd widths centre on x 0: width 9 spans -4..4. Even widths start at 0: MINE_ENTRY width
        // 2 spans 0..1.
        int x0 = s.w() % 2 == 1 ? -(s.w() - 1) / 2 : 0;
        return new BoundingBox(x0, 0, 0, x0 + s.w() - 1, s.h() - 1, s.d() - 1);
    }

    /**
     * Room-local box of everything the room occupies, widened beyond the interior for some types.
     */
    public BoundingBox footprint(int variant) {
        BoundingBox in = interior(variant);
        return switch (this) {
            // One extra column on the low-x side only.
            case GATE_HALL -> new BoundingBox(in.m_162395_() - 1, in.m_162396_(), in.m_162398_(), in.m_162399_(), in.m_162400_(), in.m_162401_());
            // A fixed 7-wide band from -3 to 3, wider than the 3-wide interior.
            case BURROWS, BURROWS_2 -> new BoundingBox(-3, 0, 0, 3, in.m_162400_(), in.m_162401_());
            // One extra column on each side.
            case WORKSHOP -> new BoundingBox(in.m_162395_() - 1, 0, 0, in.m_162399_() + 1, in.m_162400_(), in.m_162401_());
            // the descent reaches down a third of the depth
            case MINE_ENTRY -> new BoundingBox(0, -(in.m_162401_() / 3), 0, 1, in.m_162400_(), in.m_162401_());
            default -> in;
        };
    }

    public List<Port> ports(int variant) {
        return switch (this) {
            case GATE_HALL -> {
                // Side ports sit two in from the far end: depth 11 gives 9, reduced depth 9 gives
                // 7.
                int along = size(variant).d() - 2;
                yield List.of(new Port(Side.A, along, 3), new Port(Side.B, along, 3), new Port(Side.BACK, 0, 3));
            }
            case BURROWS, PENS -> List.of(new Port(Side.BACK, 0, 3));
            case WORKSHOP -> List.of(new Port(Side.BACK, 0, 2));
            case GREAT_HALL -> {
                // rear ports sit closer in the reduced variant
                int rear = variant == 1 ? 11 : 14;
                yield List.of(new Port(Side.A, 5, 3), new Port(Side.B, 5, 3),
                        new Port(Side.A, rear, 3), new Port(Side.B, rear, 3), new Port(Side.BACK, 0, 3));
            }
            // Types not listed, such as THRONE and CRYPT, have no ports.
            default -> List.of();
        };
    }
}
