package com.zenrovel.nest.build;

import com.zenrovel.nest.plan.RoomType;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntMaps;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * The named points of a built nest, as world positions.
 * <p>
 * A point the nest does not have is null; where there can be several there is a list.
 * Immutable; made with {@link Builder}.
 */
public final class Anchors {

    /** A burrow: where it is, which way it faces, the tile in front of it, and whether it is in the gate hall. */
    public record Burrow(BlockPos pos, Direction facing, BlockPos front, boolean gateHall) {}

    /**
     * A trophy mount, one or two cells.
     *
     * @param second the second cell when {@code twoCells}
     */
    public record TrophySlot(BlockPos pos, Direction facing, boolean twoCells, @Nullable BlockPos second) {}

    /**
     * One piece of furniture, and the way it stands.
     *
     * @param piece an id the generator understands
     */
    public record Furniture(BlockPos pos, int piece, Direction facing) {}

    // The nest's front.

    /** The gateway, outside. */
    public final BlockPos gateOutside;
    /** The gateway, inside. */
    public final BlockPos gateInside;
    /** Which way the nest faces. */
    public final Direction facing;
    /** The cells the seal closes. */
    public final List<BlockPos> sealCells;
    /** Where guards stand. */
    public final List<BlockPos> guardPosts;
    /** The lookout. */
    @Nullable
    public final BlockPos lookout;
    /** The burrows - see {@link Burrow}. */
    public final List<Burrow> burrows;

    // The heart.

    /** The heart's shrine. */
    @Nullable
    public final BlockPos heartShrine;
    /** The heart's throne. */
    @Nullable
    public final BlockPos heartThrone;
    // The stores.

    /** The stash chests. */
    public final List<BlockPos> stashChests;
    /** The treasury chests. */
    public final List<BlockPos> treasuryChests;
    /** The hoard. */
    @Nullable
    public final BlockPos hoard;
    /** Where deliveries are made. */
    @Nullable
    public final BlockPos delivery;

    // Show.

    /** The trophy mounts. */
    public final List<TrophySlot> trophySlots;
    /** The graves. */
    public final List<BlockPos> graves;

    // Place.

    /** The great hall. */
    @Nullable
    public final BlockPos greatHall;
    /** The wagon yard. */
    @Nullable
    public final BlockPos wagonYard;

    // Want.

    /** The trap slots. */
    public final List<BlockPos> trapSlots;

    // Others.

    /** The back door, and the way out of it. */
    @Nullable
    public final BlockPos backDoor;
    /**
     * Set together with backDoor; null when there is no back door.
     */
    @Nullable
    public final Direction backDoorDir;

    // The cattle.

    /** Every pen's cell. */
    public final List<BlockPos> penCells;

    // The leader's seat.

    /** The leader's seat. */
    @Nullable
    public final BlockPos throneSeat;

    // Ore in.

    /** The mine head; null when the nest has no mine. */
    @Nullable
    public final BlockPos mineHead;
    /** Which way the mine runs from {@link #mineHead}. */
    @Nullable
    public final Direction mineDir;

    // Furniture.

    /** The forge room's furniture. */
    public final List<Furniture> forgeCells;
    /** The larder's furniture. */
    public final List<Furniture> larderCells;
    /** Where the smith works. */
    @Nullable
    public final BlockPos smithSpot;
    /** Where the larder is worked. */
    @Nullable
    public final BlockPos larderSpot;
    /** The ore store. */
    public final List<Furniture> oreStore;

    /** Every room's boxes, by room type. */
    public final Map<RoomType, List<AABB>> rooms;

    /** Which unit each marked tile belongs to; see {@link #unitOf}. */
    private final Long2IntMap units;

    /**
     * Lists and room boxes are copied so later changes to the builder do not reach the anchors.
     */
    private Anchors(Builder b) {
        this.gateOutside = b.gateOutside;
        this.gateInside = b.gateInside;
        this.facing = b.facing;
        this.sealCells = List.copyOf(b.sealCells);
        this.guardPosts = List.copyOf(b.guardPosts);
        this.lookout = b.lookout;
        this.burrows = List.copyOf(b.burrows);
        this.heartShrine = b.heartShrine;
        this.heartThrone = b.heartThrone;
        this.stashChests = List.copyOf(b.stashChests);
        this.treasuryChests = List.copyOf(b.treasuryChests);
        this.hoard = b.hoard;
        this.delivery = b.delivery;
        this.trophySlots = List.copyOf(b.trophySlots);
        this.graves = List.copyOf(b.graves);
        this.greatHall = b.greatHall;
        this.wagonYard = b.wagonYard;
        this.trapSlots = List.copyOf(b.trapSlots);
        this.backDoor = b.backDoor;
        this.backDoorDir = b.backDoorDir;
        this.penCells = List.copyOf(b.penCells);
        this.throneSeat = b.throneSeat;
        this.mineHead = b.mineHead;
        this.mineDir = b.mineDir;
        this.forgeCells = List.copyOf(b.forgeCells);
        this.larderCells = List.copyOf(b.larderCells);
        this.smithSpot = b.smithSpot;
        this.larderSpot = b.larderSpot;
        this.oreStore = List.copyOf(b.oreStore);
        EnumMap<RoomType, List<AABB>> rooms = new EnumMap<>(RoomType.class);
        b.rooms.forEach((t, l) -> rooms.put(t, List.copyOf(l)));
        this.rooms = Collections.unmodifiableMap(rooms);
        // A copy of the builder's map, whose default of -1 matches unitOf.
        this.units = Long2IntMaps.unmodifiable(new Long2IntOpenHashMap(b.units));
    }

    /** The unit this tile was marked with, or {@code -1} if it was not marked. */
    public int unitOf(BlockPos pos) {
        // Keyed by the packed long of the position, the same key mark() uses.
        return units.getOrDefault(pos.m_121878_(), -1);
    }

    /** Whether the centre of this tile lies inside any room's box. */
    public boolean inRoom(BlockPos pos) {
        // Tests the tile's centre, so a tile only touching a box's edge is not counted.
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + 0.5;
        double z = pos.m_123343_() + 0.5;
        for (List<AABB> boxes : rooms.values()) {
            for (AABB box : boxes) {
                if (box.m_82393_(x, y, z)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Assembly.

    /** Collects the points, then {@link #build()}s the anchors. */
    public static final class Builder {
        /**
         * The gate defaults to the world origin and the facing to south when the builder never
         * sets them.
         */
        public BlockPos gateOutside = BlockPos.f_121853_;
        public BlockPos gateInside = BlockPos.f_121853_;
        public Direction facing = Direction.SOUTH;
        public final List<BlockPos> sealCells = new ArrayList<>();
        public final List<BlockPos> guardPosts = new ArrayList<>();
        /** The lookout: see {@link Anchors#lookout}. */
        public BlockPos lookout;
        public final List<Burrow> burrows = new ArrayList<>();
        public BlockPos heartShrine;
        public BlockPos heartThrone;
        public final List<BlockPos> stashChests = new ArrayList<>();
        public final List<BlockPos> treasuryChests = new ArrayList<>();
        public BlockPos hoard;
        public BlockPos delivery;
        public final List<TrophySlot> trophySlots = new ArrayList<>();
        public final List<BlockPos> graves = new ArrayList<>();
        public BlockPos greatHall;
        public BlockPos wagonYard;
        public final List<BlockPos> trapSlots = new ArrayList<>();
        public BlockPos backDoor;
        public Direction backDoorDir;
        public final List<BlockPos> penCells = new ArrayList<>();
        public BlockPos throneSeat;
        public BlockPos mineHead;
        public Direction mineDir;
        public final List<Furniture> forgeCells = new ArrayList<>();
        public final List<Furniture> larderCells = new ArrayList<>();
        public BlockPos smithSpot;
        public BlockPos larderSpot;
        public final List<Furniture> oreStore = new ArrayList<>();
        public final Map<RoomType, List<AABB>> rooms = new EnumMap<>(RoomType.class);

        /** Unit per tile, for {@link Anchors#unitOf}. */
        private final Long2IntOpenHashMap units = new Long2IntOpenHashMap();

        /**
         * -1 is the value for a tile no unit marked.
         */
        Builder() {
            units.defaultReturnValue(-1);
        }

        /** Remember which unit a tile is under. First wins. */
        public BlockPos mark(BlockPos pos, int unit) {
            // putIfAbsent: a tile already marked keeps its first unit even when a later unit
            // covers it.
            units.putIfAbsent(pos.m_121878_(), unit);
            return pos;
        }

        Anchors build() {
            return new Anchors(this);
        }
    }
}
