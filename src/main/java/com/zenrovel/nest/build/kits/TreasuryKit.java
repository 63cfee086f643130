/*
 * Lays out the treasury in a local box at x -3..3, y 0..4, z 0..6. It carves and floors that box,
 * then reads the TREASURY_FLOOR stamp cell by cell to place chests, slab stands and the delivery
 * anchor. Lights and the hoard and back-door anchors come last. The two candles sit at (-1, 1, 4)
 * and (1, 1, 2), above the stands that candle() makes into top slabs.
 */
package com.zenrovel.nest.build.kits;

import com.zenrovel.nest.build.OpWriter;
import com.zenrovel.nest.build.Palette;
import com.zenrovel.nest.build.Stamps;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.SlabType;

/** The treasury (TREASURY): the loot room with its chests and hoard. */
public final class TreasuryKit {

    private TreasuryKit() {}

    public static void emit(OpWriter.Unit u) {
        u.carveBox(-3, 0, 0, 3, 4, 6);
        KitParts.floor(u, -3, 0, 0, 3, 6);
        // floor stamp: chest pairs, the delivery spot and slab stands
        Stamps.TREASURY_FLOOR.forEach((lx, lz, ch) -> {
            switch (ch) {
                case 'K' -> {
                    // Only four stamp positions get a chest: the west side at rows 1 and 4 facing
                    // east, and the east side at rows 2 and 5 facing west; any other 'K' cell
                    // places nothing.
                    if (lx < 0 && (lz == 1 || lz == 4))
                        KitParts.doubleChest(u, lx, 0, lz, Direction.EAST, false);
                    else if (lx > 0 && (lz == 2 || lz == 5))
                        KitParts.doubleChest(u, lx, 0, lz, Direction.WEST, false);
                }
                case 'd' -> u.anchors().delivery = u.anchor(lx, 0, lz);
                case 'h' -> u.place(lx, 0, lz, u.slab(candle(lx, lz) ? SlabType.TOP : SlabType.BOTTOM), 2);
                // Characters other than K, d and h are ignored rather than rejected.
                default -> {}
            }
        });
        u.light(-1, 1, 4, Palette.candle(), 2);
        u.light(1, 1, 2, Palette.candle(), 2);
        u.wallTorch(0, 2, 6, Direction.NORTH);
        u.wallTorch(-2, 2, 0, Direction.SOUTH);
        u.wallTorch(2, 2, 0, Direction.SOUTH);
        u.volume(-3, 0, 0, 3, 4, 6);
        u.anchors().hoard = u.anchor(0, 0, 3);
        // One cell past the back row z 6, facing south.
        u.anchors().backDoor = u.anchor(0, 0, 7);
        u.anchors().backDoorDir = u.world(Direction.SOUTH);
    }

    /** Slab stands that carry a candle on top. */
    private static boolean candle(int lx, int lz) {
        return (lx == -1 && lz == 4) || (lx == 1 && lz == 2);
    }
}
