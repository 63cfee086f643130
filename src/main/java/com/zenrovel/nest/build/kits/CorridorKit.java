package com.zenrovel.nest.build.kits;

import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.OpWriter;
import com.zenrovel.nest.build.Palette;
import com.zenrovel.nest.plan.Corridor;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A straight corridor of the given width and height running along +z. From cell
 * {@code length + drop} on, the floor steps down one block per cell with stairs.
 * Ribs stand at both ends and every fourth cell; a wall torch every sixth cell,
 * alternating sides.
 */
public final class CorridorKit {

  private CorridorKit() {
  }

  public static BoundingBox localBox(int length, int drop, int width, int height) {
    // Width 3 is centred on x=0 (x -1..1); any other width starts at x=0 and runs to width-1.
    int lo = width == 3 ? -1 : 0;
    // A negative drop pulls the bottom below 0 so the box also holds the stepped-down floor.
    return new BoundingBox(lo, Math.min(0, drop), 0, lo + width - 1, height - 1, length - 1);
  }

  /** Frame fitting the corridor's local box onto its world box, turned by its rotation. */
  public static LocalFrame frame(Corridor c) {
    return LocalFrame.fit(c.box(), localBox(c.length(), c.drop(), c.width(), c.height()),
        LocalFrame.quarter(c.rot()));
  }

  /** Stamped floor level of corridor cell {@code z} on a {@code length}-cell run. */
  public static int floor(int z, int length, int drop) {
    int level = length + drop;
    // Cells before length+drop stay at 0; after that each cell is one lower. For length 10 and
    // drop -3, level is 7, so z=7 gives -1 and z=9 gives -3.
    return z < level ? 0 : -(z - level + 1);
  }

  public static void emit(OpWriter.Unit u, Corridor c) {
    emit(u, c.length(), c.drop(), c.width(), c.height());
  }

  public static void emit(OpWriter.Unit u, int length, int drop, int width, int height) {
    int lo = width == 3 ? -1 : 0;
    int hi = lo + width - 1;
    int level = length + drop;
    for (int z = 0; z < length; z++) {
      int f = floor(z, length, drop);
      // Each cell is carved on its own because the floor and ceiling heights change per cell after
      // the drop.
      u.carveBox(lo, f, z, hi, top(z, f, level, height), z);
    }
    // Flat floor up to the drop, then a stair on a floor block for each step down.
    KitParts.floor(u, lo, 0, 0, hi, level - 1);
    // With a drop of -length or less, level is at most 0 and every cell is stepped, so the loop
    // starts from 0.
    for (int z = Math.max(0, level); z < length; z++) {
      int f = floor(z, length, drop);
      for (int x = lo; x <= hi; x++) {
        u.line(x, f - 1, z, u.palette(Palette.Role.FLOOR));
        u.place(x, f, z, u.stairs(Direction.NORTH, Half.BOTTOM), 2);
      }
    }
    for (int z : new int[]{0, length - 1}) rib(u, z, length, drop, lo, hi, height);
    // Intermediate ribs stand at z=2,6,10... and stop before the last cell, which already has its
    // end rib.
    for (int z = 2; z < length - 1; z += 4) rib(u, z, length, drop, lo, hi, height);
    for (int z = 3; z < length; z += 6) {
      int f = floor(z, length, drop);
      // Stepped cells hold a stair at floor level, so the torch goes one block higher to sit above
      // it.
      int y = (z < level ? f : f + 1) + 1;
      // Torches are at z=3,9,15...; z/6 alternates between even and odd, which switches the wall.
      if ((z / 6) % 2 == 0) u.wallTorch(lo, y, z, Direction.EAST);
      else u.wallTorch(hi, y, z, Direction.WEST);
    }
    u.volume(lo, Math.min(0, drop), 0, hi, height - 1, length - 1);
  }

  private static int top(int z, int f, int level, int height) {
    // On stepped cells the ceiling follows the floor, so the headroom keeps the same height.
    return z < level ? height - 1 : f + height;
  }

  /** Chiseled crossbeam above the cell plus pillars on both sides from floor to ceiling. */
  private static void rib(OpWriter.Unit u, int z, int length, int drop, int lo, int hi, int height) {
    int f = floor(z, length, drop);
    int top = top(z, f, length + drop, height);
    for (int x = lo; x <= hi; x++) {
      u.line(x, top + 1, z, u.palette(Palette.Role.CHISELED), 0, true);
    }
    for (int y = f; y <= top; y++) {
      u.line(lo - 1, y, z, u.palette(Palette.Role.PILLAR), 0, true);
      u.line(hi + 1, y, z, u.palette(Palette.Role.PILLAR), 0, true);
    }
  }
}
