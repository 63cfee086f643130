package com.zenrovel.nest.build.kits;

import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.OpWriter;
import com.zenrovel.nest.build.Palette;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * Small construction helpers shared across kits: floors, wainscots, chests,
 * burrows and furniture anchors.
 */
final class KitParts {

  private KitParts() {
  }

  /** Per-cell floor material (may vary for checkerboards). */
  interface FloorStyle {
    BlockState at(int localX, int localZ);
  }

  /**
   * Registers forge and larder furniture anchors from local coordinates; forge
   * cells face local east and larder cells local west, turned to world directions.
   * Larder indices continue after the forge cells.
   */
  static void furniture(OpWriter.Unit u, int[][] forge, int[] smith, int[][] larder, int[] larderSpot) {
    // Local east is turned to the matching world direction through the unit's rotation.
    Direction aisle = u.world(Direction.EAST);
    for (int i = 0; i < forge.length; i++) {
      u.anchors().forgeCells.add(new Anchors.Furniture(u.anchor(forge[i][0], forge[i][1], forge[i][2]), i, aisle));
    }
    u.anchors().smithSpot = u.anchor(smith[0], smith[1], smith[2]);
    for (int i = 0; i < larder.length; i++) {
      // Larder indices follow the forge indices, so all furniture gets one shared index range.
      u.anchors().larderCells.add(new Anchors.Furniture(
          u.anchor(larder[i][0], larder[i][1], larder[i][2]), forge.length + i,
          u.world(Direction.WEST)));
    }
    u.anchors().larderSpot = u.anchor(larderSpot[0], larderSpot[1], larderSpot[2]);
  }

  /** Ore-store containers, indexed in order. */
  static void oreStore(OpWriter.Unit u, int[][] cells) {
    for (int i = 0; i < cells.length; i++) {
      int[] c = cells[i];
      // Cells on the -x side face east, the others west.
      u.anchors().oreStore.add(new Anchors.Furniture(u.anchor(c[0], c[1], c[2]), i,
          u.world(c[0] < 0 ? Direction.EAST : Direction.WEST)));
    }
  }

  /** Lays a floor one below {@code y} under every carved cell of [x0,x1]x[z0,z1]. */
  static void floor(OpWriter.Unit u, int x0, int y, int z0, int x1, int z1, FloorStyle style) {
    for (int x = x0; x <= x1; x++) {
      for (int z = z0; z <= z1; z++) {
        // Only carved cells get a floor, so kept solid cells and uncarved areas stay untouched.
        if (!u.carves(x, y, z)) continue;
        u.line(x, y - 1, z, style.at(x, z));
      }
    }
  }

  /** Single-material floor from the palette's floor role. */
  static void floor(OpWriter.Unit u, int x0, int y, int z0, int x1, int z1) {
    BlockState floor = u.palette(Palette.Role.FLOOR);
    floor(u, x0, y, z0, x1, z1, (x, z) -> floor);
  }

  /** Floor using the unit's den material per cell. */
  static void den(OpWriter.Unit u, int x0, int y, int z0, int x1, int z1) {
    // The den material is looked up at the floor block's own position, y-1.
    floor(u, x0, y, z0, x1, z1, (x, z) -> u.den(x, y - 1, z));
  }

  /** Lining at height {@code y} just outside all four sides of the box. */
  static void wainscot(OpWriter.Unit u, int x0, int y, int z0, int x1, int z1) {
    // Side walls.
    for (int z = z0; z <= z1; z++) {
      // The lining material is chosen for each outside cell from its own position.
      u.line(x0 - 1, y, z, u.lining(x0 - 1, y, z));
      u.line(x1 + 1, y, z, u.lining(x1 + 1, y, z));
    }
    // Front and back walls.
    for (int x = x0; x <= x1; x++) {
      u.line(x, y, z0 - 1, u.lining(x, y, z0 - 1));
      u.line(x, y, z1 + 1, u.lining(x, y, z1 + 1));
    }
  }

  /**
   * A double chest facing {@code front}: the left half at ({@code x}, {@code y},
   * {@code z}), the right half one step clockwise of {@code front}. Both halves are
   * marked as treasury cells and anchored as stash chests when {@code stash}, else
   * as treasury chests.
   */
  static void doubleChest(OpWriter.Unit u, int x, int y, int z, Direction front, boolean stash) {
    // m_122427_ is the clockwise turn; m_122429_ and m_122431_ are its x and z steps.
    Direction side = front.m_122427_();
    int bx = x + side.m_122429_();
    int bz = z + side.m_122431_();
    // The left half goes at the given cell and the right half one clockwise step away, so the two
    // pieces join into one double chest.
    u.special(x, y, z, Palette.chest(front, ChestType.LEFT), 2);
    u.special(bx, y, bz, Palette.chest(front, ChestType.RIGHT), 2);
    for (int[] c : new int[][]{{x, z}, {bx, bz}}) {
      u.treasury(c[0], y, c[1]);
      if (stash) u.anchors().stashChests.add(u.anchor(c[0], y, c[1]));
      else u.anchors().treasuryChests.add(u.anchor(c[0], y, c[1]));
    }
  }

  /**
   * One burrow block at ({@code x}, {@code y}, {@code z}) facing {@code front},
   * anchored with its world facing and the world position of the cell in front of
   * it at ({@code fx}, {@code y}, {@code fz}).
   */
  static void burrow(OpWriter.Unit u, int x, int y, int z, Direction front, int fx, int fz, boolean gateHall) {
    u.special(x, y, z, Palette.burrow(front), 3);
    // The facing and the front cell are stored in world terms, so users of the anchor need no
    // local frame.
    u.anchors().burrows.add(new Anchors.Burrow(u.anchor(x, y, z), u.world(front),
        u.world(fx, y, fz), gateHall));
  }
}
