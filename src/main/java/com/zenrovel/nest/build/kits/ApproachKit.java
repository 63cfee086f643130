package com.zenrovel.nest.build.kits;

import com.zenrovel.nest.build.OpWriter;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A straight three-wide stair flight rising one block per step along +z, with
 * headroom carved above every step.
 */
public final class ApproachKit {

  public static final int ROT = 2;

  private ApproachKit() {
  }

  /**
   * The box spans x -1..1, y 0..rise+3 and z 0..rise-1; for rise 4 that is y 0..7 and z 0..3,
   * matching the volume declared in emit.
   */
  public static BoundingBox localBox(int rise) {
    return new BoundingBox(-1, 0, 0, 1, rise + 3, rise - 1);
  }

  public static void emit(OpWriter.Unit u, int rise) {
    u.exposed(p -> true);
    // Headroom above each step of the flight.
    for (int k = 1; k <= rise; k++) {
      // Step k sits at z=k-1 and y=k-1 and clears four blocks above its own level, so each step's
      // headroom climbs with the flight.
      u.carveBox(-1, k - 1, k - 1, 1, k + 3, k - 1);
    }
    // One stair row per step.
    for (int k = 1; k <= rise; k++) {
      for (int x = -1; x <= 1; x++) {
        // Stairs go in after the carving so the carve loop cannot clear them again.
        u.place(x, k - 1, k - 1, u.stairs(Direction.SOUTH, Half.BOTTOM), ROT);
      }
    }
    u.volume(-1, 0, 0, 1, rise + 3, rise - 1);
  }
}
