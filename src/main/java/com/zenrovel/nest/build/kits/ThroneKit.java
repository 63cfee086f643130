package com.zenrovel.nest.build.kits;

import com.zenrovel.nest.build.OpWriter;
import com.zenrovel.nest.build.Palette;
import com.zenrovel.nest.build.Stamps;
import com.zenrovel.nest.plan.RoomType;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

/** The throne hall (THRONE): the hall, the raised dais, and the back wall. */
public final class ThroneKit {

    private ThroneKit() {}

    public static void emit(OpWriter.Unit u, int w) {
        RoomType.Size sz = RoomType.THRONE.size(w);
        // Half-width; with an odd room width the hall runs -h..h around x = 0.
        int h = (sz.w() - 1) / 2;
        int hh = sz.h(), dd = sz.d();
        int row = dd - 1;             // the back wall row
        // The dais starts four rows before the back wall; it takes three steps, one row each.
        int daisFront = row - 4;      // the front edge of the dais

        u.carveBox(-h, 0, 0, h, hh - 1, dd - 1);
        // floor with an accent runner down the middle in front of the dais
        BlockState floor = u.palette(Palette.Role.FLOOR);
        BlockState runner = u.palette(Palette.Role.FLOOR_ACCENT);
        KitParts.floor(u, -h, 0, 0, h, dd - 1,
            (lx, lz) -> Math.abs(lx) <= 1 && lz < daisFront ? runner : floor);

        // pillars just outside the side walls every 3 rows
        for (int lz = 3; lz <= row - 1; lz += 3) {
            for (int side : new int[]{-1, 1})
                for (int ly = 0; ly < hh; ly++)
                    u.line(side * (h + 1), ly, lz,
                        u.palette(ly == 0 || ly == hh - 1 ? Palette.Role.CHISELED : Palette.Role.PILLAR), 0, true);
        }
        // stepped dais: stairs on each step's front edge and sides, lining inside
        for (int ly = 0; ly <= 2; ly++)
            for (int lz = daisFront + ly; lz <= row; lz++)
                for (int lx = -2; lx <= 2; lx++) {
                    // The front row of each step and the outer columns |lx| = 2 get stairs, all
                    // facing one way; the inner cells are lining.
                    boolean open = lz == daisFront + ly || Math.abs(lx) == 2;
                    u.place(lx, ly, lz, open ? u.stairs(Direction.SOUTH, Half.BOTTOM) : u.palette(Palette.Role.LINING),
                        2);
                }
        // back wall from the stamp; 'H' marks the heart.
        Stamps.THRONE_BACK.forEach((lx, ly, ch) -> {
            switch (ch) {
                // The stamp must hold an 'H' or heartThrone is never set; an unknown character
                // throws.
                case 'H' -> { u.protect(lx, ly, row);
                              u.anchors().heartThrone = u.anchor(lx, ly, row); }
                case 'K' -> u.place(lx, ly, row, u.palette(Palette.Role.CHISELED), 0);
                // 't' and 'w' put their piece one row in front of the back wall, which is filled
                // with chiseled stone.
                case 't' -> { u.place(lx, ly, row - 1, u.stairs(Direction.SOUTH, Half.BOTTOM), 2);
                              u.place(lx, ly, row, u.palette(Palette.Role.CHISELED), 2); }
                case 'w' -> { u.place(lx, ly, row - 1, u.wall(), 2);
                              u.place(lx, ly, row, u.palette(Palette.Role.CHISELED), 2); }
                // Upside-down stairs face toward the centre from each side.
                case 'u' -> u.place(lx, ly, row, u.stairs(lx < 0 ? Direction.EAST : Direction.WEST, Half.TOP), 0);
                default -> throw new IllegalStateException("Throne stamp: unknown '" + ch + "'");
            }
        });
        // campfires before the dais, lanterns overhead, torches near the entrance.
        for (int side : new int[]{-1, 1}) {
            u.light(3 * side, 0, daisFront - 1, Palette.campfire(), 2);
            u.light(3 * side, hh - 1, 3, Palette.lantern(true), 4);
            u.light(3 * side, hh - 1, row - 2, Palette.lantern(true), 4);
            u.wallTorch(side * h, 2, 1, side < 0 ? Direction.EAST : Direction.WEST);
        }
        u.volume(-h, 0, 0, h, hh - 1, dd - 1);
        // the seat sits on top of the dais in front of the heart.
        u.anchors().throneSeat = u.anchor(0, 3, row - 1);
    }
}
