package com.zenrovel.nest.build.kits;

import com.zenrovel.nest.build.OpWriter;
import com.zenrovel.nest.build.Palette;
import com.zenrovel.nest.build.Stamps;
import com.zenrovel.nest.plan.RoomType;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * The Great Hall: two rows of pillars every fourth cell, a checkerboard accent
 * down the centre, a dais at the +z end, hanging lanterns and wall torches.
 *
 * <p>Pillar bases and capitals come from {@link Stamps#PILLAR_BASE} and
 * {@link Stamps#PILLAR_CAPITAL}.
 */
public final class GreatHallKit {

  private GreatHallKit() {
  }

  public static void emit(OpWriter.Unit u, int variant) {
    RoomType.Size s = RoomType.GREAT_HALL.size(variant);
    int hw = (s.w() - 1) / 2;
    int h = s.h();
    int d = s.d();
    // The pillars stand two cells in from each side wall.
    int px = hw - 2; // pillar columns
    // The dais takes the last four cells; pillars stop before it.
    int dais = d - 4;

    u.carveBox(-hw, 0, 0, hw, h - 1, d - 1);
    // Pillar cells are kept solid for the full height at z=4,8... while the hall is carved.
    for (int pz = 4; pz <= dais - 1; pz += 4) {
      for (int y = 0; y < h; y++) {
        u.keep(-px, y, pz); u.keep(px, y, pz);
      }
    }

    // Checkerboard accent down the centre three columns, plain floor elsewhere.
    BlockState floor = u.palette(Palette.Role.FLOOR);
    BlockState accent = u.palette(Palette.Role.FLOOR_ACCENT);
    KitParts.floor(u, -hw, 0, 0, hw, d - 1, (x, z) ->
        Math.abs(x) <= 1 && Math.floorMod(x + z, 2) == 0 ? accent : floor);
    KitParts.wainscot(u, -hw, 0, 0, hw, d - 1);

    // Pillar rows.
    for (int pz = 4; pz <= dais - 1; pz += 4) {
      pillar(u, -px, pz, h);
      pillar(u, px, pz, h);
    }

    // The dais: a slab step followed by two rows of lining.
    for (int x = -3; x <= 3; x++) {
      u.place(x, 0, dais, u.slab(SlabType.BOTTOM), 2);
      u.place(x, 0, dais + 1, u.palette(Palette.Role.LINING), 2);
      u.place(x, 0, dais + 2, u.palette(Palette.Role.LINING), 2);
    }
    // Lanterns hung on two chain links along the centre line.
    for (int z = 3; z < d - 1; z += 6) {
      // Two chain links hang from the ceiling with the lantern below them, so h must be at least
      // 4.
      u.light(0, h - 1, z, Palette.chain(), 4);
      u.light(0, h - 2, z, Palette.chain(), 4);
      u.light(0, h - 3, z, Palette.lantern(true), 4);
    }
    for (int z : new int[]{1, d / 2, d - 2}) {
      u.wallTorch(-hw, 2, z, Direction.EAST);
      u.wallTorch(hw, 2, z, Direction.WEST);
    }
    u.volume(-hw, 0, 0, hw, h - 1, d - 1);

    u.anchors().greatHall = u.anchor(0, 1, dais + 1);
  }

  private static void pillar(OpWriter.Unit u, int x, int z, int h) {
    BlockState chiseled = u.palette(Palette.Role.CHISELED);
    u.line(x, 0, z, chiseled, 0, true);
    for (int y = 1; y < h - 1; y++) u.line(x, y, z, u.palette(Palette.Role.PILLAR), 0, true);
    u.line(x, h - 1, z, chiseled, 0, true);
    // Stair base at the floor and upside-down stair capital at the ceiling around the shaft.
    Stamps.PILLAR_BASE.forEach((dx, dz, c) -> {
      // Each base stair faces the shaft: an offset of +x gives WEST, for example.
      if (c == 's') u.place(x + dx, 0, z + dz, u.stairs(toward(dx, dz), Half.BOTTOM), 2);
    });
    Stamps.PILLAR_CAPITAL.forEach((dx, dz, c) -> {
      if (c == 'u') u.place(x + dx, h - 1, z + dz, u.stairs(toward(dx, dz), Half.TOP), 4);
    });
    int aisle = x > 0 ? -1 : 1;
    // The torch goes on the aisle-facing side of the pillar, toward the hall centre.
    u.wallTorch(x + aisle, 2, z, aisle < 0 ? Direction.WEST : Direction.EAST);
  }

  private static Direction toward(int dx, int dz) {
    // An x offset takes priority over z; an offset of (0,0) would give SOUTH.
    return dx > 0 ? Direction.WEST : dx < 0 ? Direction.EAST
        : dz > 0 ? Direction.NORTH : Direction.SOUTH;
  }
}
