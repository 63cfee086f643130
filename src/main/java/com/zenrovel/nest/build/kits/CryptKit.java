package com.zenrovel.nest.build.kits;

import com.zenrovel.nest.build.OpWriter;
import com.zenrovel.nest.build.Palette;
import com.zenrovel.nest.plan.RoomType;

import net.minecraft.core.Direction;

/**
 * The crypt: a five-wide room with two rows of candle-topped graves along each
 * side wall, podzol beneath them, and two wall torches.
 */
public final class CryptKit {

  private CryptKit() {
  }

  public static void emit(OpWriter.Unit u, int variant) {
    RoomType.Size s = RoomType.CRYPT.size(variant);
    int d = s.d();
    // Variant 0 uses grave rows at z=2 and z=4, other variants at z=1 and z=3.
    int[] rows = variant == 0 ? new int[]{2, 4} : new int[]{1, 3};

    u.carveBox(-2, 0, 0, 2, 3, d - 1);
    // Podzol under each grave row.
    for (int z : rows) {
      for (int side = -1; side <= 1; side += 2) {
        // Podzol goes under both the grave block and the anchor cell beside it, on both side
        // walls.
        u.line(2 * side, -1, z, Palette.podzol());
        u.line(side, -1, z, Palette.podzol());
      }
    }
    // The floor comes after the podzol; since KitParts.floor only touches carved cells, the podzol
    // is assumed to stay.
    KitParts.floor(u, -2, 0, 0, 2, d - 1);

    for (int z : rows) {
      for (int side = -1; side <= 1; side += 2) {
        // Grave: a wall block against the side wall with a candle on top; the
        // grave anchor is the cell beside it.
        u.place(2 * side, 0, z, u.wall(), 2);
        u.light(2 * side, 1, z, Palette.candle(), 2);
        // The anchor is the open cell next to the grave block, not the grave block itself.
        u.anchors().graves.add(u.anchor(side, 0, z));
      }
    }
    u.wallTorch(0, 2, d - 1, Direction.NORTH);
    u.wallTorch(-2, 2, 0, Direction.SOUTH);
    u.volume(-2, 0, 0, 2, 3, d - 1);
  }
}
