package com.zenrovel.nest.build.kits;

import com.zenrovel.nest.build.OpWriter;
import com.zenrovel.nest.build.Palette;

import net.minecraft.core.Direction;

/** The shrine (SHRINE): a small den with the heart set at its back. */
public final class ShrineKit {

    private ShrineKit() {}

    public static void emit(OpWriter.Unit u) {
        u.carveBox(-2, 0, 0, 2, 3, 4);
        // Keeps the floor at (0, 0, 4) so the heart has a base after den carves the room.
        u.keep(0, 0, 4);                              // base under the heart

        KitParts.den(u, -2, 0, 0, 2, 4);
        // chiseled base under the heart, with the shrine chest at x = -2.
        u.line(0, 0, 4, u.palette(Palette.Role.CHISELED), 0, true);
        KitParts.doubleChest(u, -2, 0, 1, Direction.EAST, true);
        u.wallTorch(-2, 2, 3, Direction.EAST);
        u.wallTorch(2, 2, 1, Direction.WEST);
        u.volume(-2, 0, 0, 2, 3, 4);
        // Placed after the volume, one above the chiseled base, matching the heart anchor.
        u.special(0, 1, 4, Palette.heart(), 1);
        u.anchors().heartShrine = u.anchor(0, 1, 4);
    }
}
