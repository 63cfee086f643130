package com.zenrovel.nest.build.kits;

import com.zenrovel.nest.build.OpWriter;
import com.zenrovel.nest.build.Palette;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The pens (PENS): a floored room with an iron-bar front; optionally an open
 * aisle through the middle, walled off from the pens by bars.
 */
public final class PensKit {

    private PensKit() {}

    public static void emit(OpWriter.Unit u, boolean doubleRow) {
        u.carveBox(-4, 0, 0, 4, 3, 8);
        KitParts.floor(u, -4, 0, 0, 4, 8);
        // barred front at z = 5, open in the middle when there is an aisle
        for (int lx = -4; lx <= 4; lx++) {
            // With an aisle the front is left open for |lx| <= 1, so x = -1..1 stays clear.
            if (doubleRow && Math.abs(lx) <= 1) continue;
            for (int ly = 0; ly <= 3; ly++)
                u.place(lx, ly, 5, Palette.barsAlongX(), 64);
        }
        // aisle walls: bars running along Z at x = -2 and x = 2 behind the front
        if (doubleRow) {
            // Bars at x = -2 and 2 over z = 6..8 close off the aisle from the pens on both sides.
            for (int side : new int[]{-1, 1})
                for (int lz = 6; lz <= 8; lz++)
                    for (int ly = 0; ly <= 3; ly++)
                        u.place(2 * side, ly, lz,
                            Blocks.f_50183_.m_49966_()
                                .m_61124_(IronBarsBlock.f_52309_, true)
                                .m_61124_(IronBarsBlock.f_52311_, true), 64);
        }
        u.wallTorch(-4, 2, 3, Direction.EAST);
        u.wallTorch(4, 2, 3, Direction.WEST);
        // With an aisle the centre back wall is open, so the torch moves into the left pen.
        u.wallTorch(doubleRow ? -3 : 0, 2, 8, Direction.NORTH);
        u.volume(-4, 0, 0, 4, 3, 8);
        // pen cells behind the bars, skipping the aisle
        for (int lx = -3; lx <= 3; lx += 3) {
            if (doubleRow && lx == 0) continue;
            u.anchors().penCells.add(u.anchor(lx, 0, 7));
        }
    }
}
