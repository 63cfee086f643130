package com.zenrovel.nest.build.kits;

import com.zenrovel.nest.build.OpWriter;
import com.zenrovel.nest.build.Palette;
import com.zenrovel.nest.plan.RoomType;

import net.minecraft.core.Direction;

/**
 * The Burrows: a three-wide main tunnel with side niches every third cell on
 * both walls, a burrow at the end of each niche, two wall torches and random
 * cobwebs under the ceiling.
 */
public final class BurrowsKit {

  private BurrowsKit() {
  }

  public static void emit(OpWriter.Unit u, int variant) {
    RoomType.Size s = RoomType.BURROWS.size(variant);
    int d = s.d();
    int torchA = 3;
    int torchB = d - 3;

    // Main tunnel, full length.
    u.carveBox(-1, 0, 0, 1, 2, d - 1);
    // Side niches every third cell on both walls.
    for (int nz = 2; nz < d; nz += 3) {
      for (int side = -1; side <= 1; side += 2) {
        u.carveBox(2 * side, 0, nz, 3 * side, 2, nz);
      }
    }
    // Random wall pockets, skipping niche and torch cells.
    for (int z = 0; z < d; z++) {
      // Cells where (z-2)%3 is 0 are the niche rows (z=2,5,8...), so pockets never cut into a
      // niche or behind a torch.
      if ((z - 2) % 3 == 0 || z == torchA || z == torchB) continue;
      for (int side = -1; side <= 1; side += 2) {
        int roll = u.roll(2 * side, 0, z, 100);
        // A roll of 0..9 gives a 10% pocket, and the roll's parity picks height 1 or 2.
        if (roll < 10) u.carve(2 * side, 1 + roll % 2, z);
      }
    }
    // Den floor across the whole width, then a burrow at the end of each niche
    // facing the main tunnel.
    KitParts.den(u, -3, 0, 0, 3, d - 1);
    for (int nz = 2; nz < d; nz += 3) {
      // Each niche runs out to x=±3, so the burrow sits at the niche end and its front cell is the
      // tunnel edge at x=±1.
      KitParts.burrow(u, -3, 0, nz, Direction.EAST, -1, nz, false);
      KitParts.burrow(u, 3, 0, nz, Direction.WEST, 1, nz, false);
    }
    // Two wall torches, one near each end.
    u.wallTorch(-1, 2, torchA, Direction.EAST);
    u.wallTorch(1, 2, torchB, Direction.WEST);
    // Random cobwebs under the ceiling, skipping niche and torch cells.
    for (int z = 0; z < d; z++) {
      for (int side = -1; side <= 1; side += 2) {
        // Same niche and torch skip as the pockets; for d=12 the torches are at z=3 and z=9.
        if ((z - 2) % 3 == 0 || z == torchA || z == torchB) continue;
        if (u.roll(side, 2, z, 100) < 20) u.light(side, 2, z, Palette.cobweb(), 64);
      }
    }
    u.volume(-1, 0, 0, 1, 2, d - 1);
  }
}
