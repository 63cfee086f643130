/*
 * Builds the starter nest's plan from a fixed list of rooms instead of searching the terrain. Each
 * room keeps its box in the portal's local frame. Only the claim is converted to world coordinates
 * through a LocalFrame built from the portal and its facing. The plan has no corridors or nearby
 * structures, and its layout is marked with LAYOUT_MINI.
 */
package com.zenrovel.nest.plan;

import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.build.LocalFrame;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** The starter nest's shape, fixed rather than searched. */
public final class MiniPlan {

    /**
     * Set apart from NestPlan.LAYOUT_V1, which is 1, so a loaded plan shows which builder made it.
     */
    public static final int LAYOUT_MINI = -1;
    /**
     * Given in the portal's local frame and converted to world coordinates in at.
     */
    public static final BoundingBox CLAIM = new BoundingBox(-7, -1, -3, 6, 7, 10);

    private MiniPlan() {}

    public static NestPlan at(BlockPos portal, Direction portalFacing, long seed) {
        LocalFrame F = LocalFrame.of(portal, portalFacing);

        // Parent values are list positions: -1 for the gate, 0 for the gate hall, and 1 for every
        // other room, which therefore hangs off the gate hall.
        List<PlannedRoom> rooms = List.of(
                room(RoomType.GATE,      new BoundingBox(-2,0, 0, 2,3,1), -1),
                room(RoomType.GATE_HALL, new BoundingBox(-4,0, 2, 3,3,8),  0),
                room(RoomType.BURROWS,   new BoundingBox(-4,0, 6, -4,2,8), 1),
                room(RoomType.SHRINE,    new BoundingBox(-3,0, 9, -1,2,9), 1),
                room(RoomType.CRYPT,     new BoundingBox( 4,0, 2,  5,2,2), 1),
                room(RoomType.TREASURY,  new BoundingBox( 2,0, 7,  5,2,8), 1),
                room(RoomType.WORKSHOP,  new BoundingBox( 4,0, 4,  4,1,5), 1),
                room(RoomType.MINE_ENTRY,new BoundingBox( 3,0, 1,  3,2,1), 1),
                room(RoomType.THRONE,    new BoundingBox( 1,0, 9,  3,2,9), 1));
        // The site is always HILLSIDE, the seed is only stored, and the biome is empty.
        return new NestPlan(portal, portalFacing, SiteKind.HILLSIDE, seed,
                LAYOUT_MINI, rooms, List.of(), F.toWorld(CLAIM),
                List.of(), "", new CompoundTag());
    }

    /**
     * Every room gets rotation 0, port 0, variant 0 and the STONE family, with its stage taken
     * from the room type.
     */
    private static PlannedRoom room(RoomType t, BoundingBox local, int parent) {
        return new PlannedRoom(t.name(), local, 0, t.stage, parent, 0,
                com.zenrovel.nest.plan.RockFamily.STONE, 0, new CompoundTag());
    }
}
