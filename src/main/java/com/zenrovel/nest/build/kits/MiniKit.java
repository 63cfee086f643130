/*
 * Builds a complete small nest in one call. A frame from the plan's origin and facing drives one
 * OpWriter. Each room is a unit opened on that writer: it is carved and furnished at fixed local
 * coordinates, registered as a volume, and given anchors in the writer's shared Anchors builder.
 * Later units pass the index of an earlier unit, so the gate and hall are opened before the rooms
 * that name them. All anchors are written before finish(plan) turns the writer's contents into the
 * returned layout.
 */
package com.zenrovel.nest.build.kits;

import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.OpWriter;
import com.zenrovel.nest.build.Palette;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.RockFamily;
import com.zenrovel.nest.plan.RoomType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * The minimal nest: a fixed origin-local layout of gate, gate hall and small
 * rooms, all emitted in one pass.
 */
public final class MiniKit {

    private MiniKit() {}

    /** Ore-store chest slots (local x,y,z). */
    public static final int[][] ORE_STORE = {{-3, 0, 3}, {-3, 0, 7}};

    /** Emits the whole nest into a fresh {@link OpWriter}. */
    public static NestLayout generate(NestPlan plan) {
        LocalFrame nest = LocalFrame.of(plan.origin(), plan.facing());
        // The writer gets two coordinate tests: the first holds for cells with lz below 0, the
        // side where gateOutside, the guard posts and the wagon yard sit, and the second holds for
        // cells with ly below 0.
        OpWriter w = new OpWriter(nest, plan.seed(),
                (lx, ly, lz) -> lz < 0,
                (lx, ly, lz) -> ly < 0);
        // Every unit below is handed this one frame built with quarter(0), separate from the
        // plan-derived nest frame above.
        LocalFrame near = new LocalFrame(BlockPos.f_121853_, LocalFrame.quarter(0));
        RockFamily rock = RockFamily.STONE;

        // ===== GATE + GATE HALL =====
        Anchors.Builder A = w.anchors();
        // The gate passes -1 where later units pass a unit index, so it is the only unit not tied
        // to an earlier one.
        OpWriter.Unit gate = w.unit(BuildUnit.UnitKind.ROOM, RoomType.GATE, 1, true,
                -1, 0, near, rock);
        gate.carveBox(-1, 0, 0, 1, 2, 1);                // opening + threshold
        // The opening spans x -1..1 and y 0..2, so the chiseled row at y 3 caps it and the pillar
        // columns at x -2 and 2 flank it.
        for (int lx = -1; lx <= 1; lx++) gate.line(lx, 3, 0, gate.palette(Palette.Role.CHISELED), 0, true);
        for (int ly = 0; ly <= 2; ly++) {
            gate.line(-2, ly, 0, gate.palette(Palette.Role.PILLAR), 0, true);
            gate.line( 2, ly, 0, gate.palette(Palette.Role.PILLAR), 0, true);
        }
        gate.carve(2, 3, 0);                      // head light on top of the east pillar
        gate.light(2, 3, 0, Palette.zombieHead(Direction.NORTH), 194);
        gate.volume(-1, 0, 0, 1, 2, 1);
        A.gateOutside = gate.anchor(0, 0, -2);
        // seal cells across the gate opening
        for (int ly = 0; ly <= 2; ly++) {
            for (int lx = -1; lx <= 1; lx++) {
                A.sealCells.add(gate.anchor(lx, ly, 1));
            }
        }
        A.guardPosts.add(gate.anchor(-2, 0, -2));
        A.guardPosts.add(gate.anchor(2, 0, -2));
        // wagon yard just outside the gate
        A.wagonYard = gate.anchor(0, 0, -3);

        OpWriter.Unit hall = w.unit(BuildUnit.UnitKind.ROOM, RoomType.GATE_HALL, 1, true,
                gate.index, 1, near, rock);
        hall.roofed(lp -> lp.m_123343_() >= 4);         // roof only from z = 4 inward
        hall.carveBox(-3, 0, 2, 3, 3, 8);
        // Both kept cells lie inside the box just carved, and the lookout anchor at (3, 2, 3)
        // rests on top of them.
        hall.keep(3, 0, 3); hall.keep(3, 1, 3);          // solid footing under the lookout
        // two burrow openings in the x = -4 wall
        hall.carveBox(-4, 0, 2, -4, 2, 2);
        hall.carveBox(-4, 0, 4, -4, 2, 4);
        KitParts.burrow(hall, -4, 0, 2, Direction.EAST, -3, 2, true);
        KitParts.burrow(hall, -4, 0, 4, Direction.EAST, -3, 4, true);
        hall.wallTorch(-2, 2, 2, Direction.SOUTH);
        hall.wallTorch( 2, 2, 2, Direction.SOUTH);
        hall.wallTorch(-3, 2, 7, Direction.EAST);
        hall.wallTorch( 3, 2, 6, Direction.WEST);
        hall.wallTorch( 0, 2, 8, Direction.NORTH);
        hall.volume(-3, 0, 2, 3, 3, 8);
        A.gateInside = hall.anchor(0, 0, 2);
        A.guardPosts.add(hall.anchor(-2, 0, 3));
        A.guardPosts.add(hall.anchor(2, 0, 3));
        A.lookout = hall.anchor(3, 2, 3);
        A.trapSlots.add(hall.anchor(0, 0, 5));
        A.greatHall = hall.anchor(0, 0, 6);
        A.penCells.add(hall.anchor(-1, 0, 7));

        // ===== BURROWS ================================================
        OpWriter.Unit burr = w.unit(BuildUnit.UnitKind.ROOM, RoomType.BURROWS, 1, true,
                hall.index, 2, near, rock);
        // two burrows cut into the x = -4 wall
        for (int lz : new int[]{6, 8}) {
            // These burrows at z 6 and z 8 follow the hall's pattern but pass false as the last
            // burrow argument, where the two hall openings pass true.
            burr.carveBox(-4, 0, lz, -4, 2, lz);
            KitParts.burrow(burr, -4, 0, lz, Direction.EAST, -3, lz, false);
        }
        burr.volume(-4, 0, 6, -4, 2, 8);

        // ===== SHRINE =================================================
        OpWriter.Unit shrine = w.unit(BuildUnit.UnitKind.ROOM, RoomType.SHRINE, 1, true,
                hall.index, 3, near, rock);
        // The alcove at x -1 is carved only from y 1, so the chiseled block placed at y 0 becomes
        // the base the heart stands on at y 1.
        shrine.carveBox(-3, 0, 9, -2, 2, 9);             // nook
        shrine.carveBox(-1, 1, 9, -1, 2, 9);             // heart alcove (2-tall)
        shrine.line(-1, 0, 9, shrine.palette(Palette.Role.CHISELED), 0, true);
        KitParts.doubleChest(shrine, -3, 0, 9, Direction.NORTH, true);
        shrine.volume(-3, 0, 9, -1, 2, 9);
        shrine.special(-1, 1, 9, Palette.heart(), 1);
        A.heartShrine = shrine.anchor(-1, 1, 9);

        // ===== CRYPT ==================================================
        OpWriter.Unit crypt = w.unit(BuildUnit.UnitKind.ROOM, RoomType.CRYPT, 1, true,
                hall.index, 4, near, rock);
        // The grave is carved only at y 1..2, and the podzol lines fill y 0 under both cells; the
        // wall at (5, 1, 2) carries the candle placed above it.
        crypt.carveBox(4, 1, 2, 5, 2, 2);
        crypt.line(4, 0, 2, Palette.podzol());
        crypt.line(5, 0, 2, Palette.podzol());
        crypt.place(5, 1, 2, crypt.wall(), 2);
        crypt.light(5, 2, 2, Palette.candle(), 2);
        crypt.volume(4, 1, 2, 5, 2, 2);
        A.graves.add(crypt.anchor(4, 1, 2));

        // ===== TREASURY ===============================================
        OpWriter.Unit treasury = w.unit(BuildUnit.UnitKind.ROOM, RoomType.TREASURY, 2, true,
                hall.index, 5, near, rock);
        // The room is carved from x 4, but the slab strip runs x 2..4, so the slabs at x 2 and 3
        // lie on the hall floor (hall x -3..3); the hoard at (3, 0, 7) and delivery at (1, 0, 7)
        // also sit in the hall.
        treasury.carveBox(4, 0, 7, 5, 2, 8);
        for (int lx = 2; lx <= 4; lx++)
            for (int lz = 7; lz <= 8; lz++)
                treasury.place(lx, 0, lz, treasury.slab(SlabType.BOTTOM), 2);
        KitParts.doubleChest(treasury, 5, 0, 8, Direction.WEST, false);
        treasury.volume(4, 0, 7, 5, 2, 8);
        A.hoard = treasury.anchor(3, 0, 7);
        A.delivery = treasury.anchor(1, 0, 7);
        // The back door is one cell past the carved z 8 row and points south.
        A.backDoor = treasury.anchor(5, 0, 9);
        A.backDoorDir = treasury.world(Direction.SOUTH);

        // ===== WORKSHOP ===============================================
        OpWriter.Unit work = w.unit(BuildUnit.UnitKind.ROOM, RoomType.WORKSHOP, 3, true,
                hall.index, 6, near, rock);
        // The niche is one cell wide, two tall and two deep (z 4..5); the slot records its first
        // cell, the west direction back into the hall, and its second cell.
        work.carveBox(4, 0, 4, 4, 1, 5);     // trophy niche
        work.volume(4, 0, 4, 4, 1, 5);

        A.trophySlots.add(new Anchors.TrophySlot(work.anchor(4, 0, 4), work.world(Direction.WEST),
                                                true, work.world(4, 0, 5)));

        // Furniture and the ore store go through the hall unit, and all their coordinates fall
        // inside the hall box (x -3..3, y 0..3, z 2..8).
        KitParts.furniture(hall, new int[][]{{-2,0,4},{-2,0,5},{-2,1,5},{-2,0,6}},
                                   new int[]{-1,0,4},
                                   new int[][]{{2,0,6},{1,3,3},{1,2,3},{-1,3,7},{-1,2,7}},
                                   new int[]{2,0,5});
        KitParts.oreStore(hall, ORE_STORE);
        // The only unit that passes false and the only one tied to the workshop; its cut at x 5
        // sits beside the niche at x 4, with the mine head at the far cell pointing east.
        OpWriter.Unit mineEntry = w.unit(BuildUnit.UnitKind.ROOM, RoomType.MINE_ENTRY, 3, false,
                work.index, 7, near, rock);
        mineEntry.carveBox(5, 0, 4, 5, 2, 5);
        mineEntry.volume(5, 0, 4, 5, 2, 5);
        A.mineHead = mineEntry.anchor(5, 0, 5);
        A.mineDir = mineEntry.world(Direction.EAST);

        // ===== KING CHAMBER ===========================================
        OpWriter.Unit king = w.unit(BuildUnit.UnitKind.ROOM, RoomType.THRONE, 4, true,
                hall.index, 8, near, rock);
        // A one-row chamber at z 9: the floor at x 2 is kept and chiseled, the stair at x 3 is the
        // seat, and the heart cell above x 2 is protected rather than placed.
        king.carveBox(1, 0, 9, 3, 2, 9);
        king.keep(2, 0, 9);                  // floor under the heart
        king.line(2, 0, 9, king.palette(Palette.Role.CHISELED), 0, true);
        king.place(3, 0, 9, king.stairs(Direction.SOUTH, Half.BOTTOM), 2);
        king.protect(2, 1, 9);                                 // the heart
        king.volume(1, 0, 9, 3, 2, 9);
        A.heartThrone = king.anchor(2, 1, 9);
        A.throneSeat = king.anchor(3, 0, 9);

        // Every unit and anchor is written before this call, and the layout it returns is the
        // method's only output.
        return w.finish(plan);
    }
}
