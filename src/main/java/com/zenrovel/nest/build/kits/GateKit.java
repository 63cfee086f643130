package com.zenrovel.nest.build.kits;

import com.zenrovel.nest.build.OpWriter;
import com.zenrovel.nest.build.Palette;
import com.zenrovel.nest.build.Stamps;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The gate: a stone facade stamped from {@link Stamps#FACADE} at z=0, a paved
 * forecourt in front of it, and a short passage behind the door whose cells are
 * registered as seal cells.
 */
public final class GateKit {

  /** Gate footprint in gate-local coordinates. */
  public static final BoundingBox FOOTPRINT = new BoundingBox(-7, -1, -6, 7, 9, 2);
  /** Front edge of the forecourt, gate-local z. */
  public static final int APRON_FRONT = -6;

  private GateKit() {
  }

  public static void emit(OpWriter.Unit u) {
    u.entrance(0, 0, -6);
    // m_123343_ reads the z coordinate; everything at z<0 lies in front of the facade.
    u.exposed(p -> p.m_123343_() < 0); // everything in front of the facade
    // Clear the space in front of the facade.
    u.carveBox(-7, 0, -6, 7, 9, -1);
    BlockState chiseled = u.palette(Palette.Role.CHISELED);
    // Each stamp character maps to one action at z=0; any character not handled here throws, so
    // new stamp characters must be added below.
    Stamps.FACADE.forEach((x, y, c) -> {
      switch (c) {
        case 'F' -> u.line(x, y, 0, u.palette(Palette.Role.FLOOR), 16, false);
        case 'P' -> u.line(x, y, 0, u.palette(Palette.Role.PILLAR), 16, true);
        case 'C', 'K', 'L' -> u.line(x, y, 0, chiseled, 16, true);
        case 'M' -> u.line(x, y, 0, u.lining(x, y, 0), 16, true);
        case 'S' -> {
          u.carve(x, y, 0);
          // Stairs on each side turn toward that side's middle column at x=±5.
          int middle = x < 0 ? -5 : 5;
          u.place(x, y, 0, u.stairs(x < middle ? Direction.EAST : Direction.WEST, Half.TOP), 0);
        }
        case '<', '>' -> {
          u.carve(x, y, 0);
          u.place(x, y, 0, u.stairs(c == '<' ? Direction.EAST : Direction.WEST, Half.BOTTOM), 0);
        }
        case 'T' -> u.line(x, y, 0, u.palette(Palette.Role.STATUE), 16, true);
        case 'E' -> { u.carve(x, y, 0); u.light(x, y, 0, Palette.lantern(false), 2); }
        case 'H' -> u.line(x, y, 0, u.palette(Palette.Role.STATUE_HEAD), 16, true);
        case 'A' -> {
          u.carve(x, y, 0);
          u.place(x, y, 0, u.stairs(Direction.SOUTH, Half.TOP), 0);
          // The two top slabs at z=-1 and z=-2 stick out in front of the facade.
          u.place(x, y, -1, u.slab(SlabType.TOP), 8);
          u.place(x, y, -2, u.slab(SlabType.TOP), 8);
        }
        case 'W' -> { u.carve(x, y, 0); u.place(x, y, 0, u.wall(), 2); }
        case '^' -> { u.carve(x, y, 0); u.place(x, y, 0, u.stairs(x < 0 ? Direction.WEST : Direction.EAST, Half.TOP), 0); }
        case 'h' -> { u.carve(x, y, 0); u.light(x, y, 0, Palette.zombieHead(Direction.NORTH), 194); }
        case '.' -> u.carve(x, y, 0);
        default -> throw new IllegalStateException("Facade stamp: unknown '" + c + "'");
      }
    });
    // Paved forecourt.
    for (int x = -3; x <= 3; x++) {
      for (int z = -6; z <= -1; z++) {
        u.line(x, -1, z, u.palette(Palette.Role.FLOOR), 16, false);
      }
    }
    // Passage behind the door.
    u.carveBox(-1, 0, 0, 1, 3, 2);
    // The floor starts at z=1, so the door cell at z=0 keeps the facade's own floor.
    KitParts.floor(u, -1, 0, 1, 1, 2);
    u.volume(-1, 0, 0, 1, 3, 2);

    u.anchors().gateOutside = u.anchor(0, 0, -4);
    for (int y = 0; y <= 3; y++) {
      // The seal cells form the whole 3x4 cross-section at z=1, one cell behind the door.
      for (int x = -1; x <= 1; x++) u.anchors().sealCells.add(u.anchor(x, y, 1));
    }
    u.anchors().guardPosts.add(u.anchor(-2, 0, -2));
    u.anchors().guardPosts.add(u.anchor(2, 0, -2));
    // The wagon yard anchor lies at z=-10, past the front edge of the forecourt.
    u.anchors().wagonYard = u.anchor(0, 0, -10);
  }
}
