package com.zenrovel.nest.build.kits;

import com.zenrovel.nest.build.OpWriter;
import com.zenrovel.nest.plan.RoomType;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * The Gate Hall: the room just inside the gate, with a mezzanine and its stair on
 * the +x side, two burrows in the -x wall, guard posts, a lookout and two trap
 * slots.
 */
public final class GateHallKit {

  private GateHallKit() {
  }

  public static void emit(OpWriter.Unit u, int variant) {
    RoomType.Size s = RoomType.GATE_HALL.size(variant);
    // Half-width from the odd room width; for width 9, hw is 4 and x spans -4..4.
    int hw = (s.w() - 1) / 2;
    int h = s.h();
    int d = s.d();
    boolean full = variant == 0;

    // Cells from z=3 on are roofed.
    u.roofed(p -> p.m_123343_() >= 3);
    u.carveBox(-hw, 0, 0, hw, h - 1, d - 1);
    // Keep the mezzanine block (x hw-1..hw, z 1..3) and the stair behind it.
    for (int x = hw - 1; x <= hw; x++) {
      for (int z = 1; z <= 3; z++) {
        // Kept cells are left solid by the carve, forming a 2x3 block three high.
        for (int y = 0; y <= 2; y++) u.keep(x, y, z);
      }
    }
    for (int step = 0; step < 3; step++) {
      // The kept column gets one lower at each step (y 0..2, 0..1, 0), which shapes the stair at z
      // 4..6 down from the mezzanine.
      for (int y = 0; y <= 2 - step; y++) u.keep(hw, y, 4 + step);
    }
    // Niches in the -x wall for the burrows.
    for (int z : new int[]{1, 3}) u.carveBox(-hw - 1, 0, z, -hw - 1, 2, z);

    // The floor reaches x=-hw-1 so the niche cells are covered too.
    KitParts.floor(u, -hw - 1, 0, 0, hw, d - 1);
    KitParts.wainscot(u, -hw, 0, 0, hw, d - 1);
    // Mezzanine top.
    for (int x = hw - 1; x <= hw; x++) {
      for (int z = 1; z <= 3; z++) u.line(x, 2, z, u.slab(SlabType.DOUBLE), 0, true);
    }
    for (int step = 0; step < 3; step++) {
      u.line(hw, 2 - step, 4 + step, u.stairs(Direction.NORTH, Half.BOTTOM), 0, true);
    }

    // Burrows in the -x niches, facing into the hall.
    for (int z : new int[]{1, 3}) {
      KitParts.burrow(u, -hw - 1, 0, z, Direction.EAST, -hw, z, true);
    }

    // Wall torches at both ends and on each side wall.
    u.wallTorch(-2, 2, 0, Direction.SOUTH);
    u.wallTorch(-2, 2, d - 1, Direction.NORTH);
    u.wallTorch(-hw, 2, d / 2, Direction.EAST);
    // The full variant puts this torch at z=7; the other variant puts it at the entrance end.
    u.wallTorch(hw, 2, full ? 7 : 0, Direction.WEST);

    u.volume(-hw, 0, 0, hw, h - 1, d - 1);

    u.anchors().gateInside = u.anchor(0, 0, 0);
    u.anchors().guardPosts.add(u.anchor(-2, 0, 0));
    u.anchors().guardPosts.add(u.anchor(2, 0, 0));
    u.anchors().lookout = u.anchor(hw - 1, 3, 2); // on top of the mezzanine
    // Two trap slots along the centre line.
    u.anchors().trapSlots.add(u.anchor(0, 0, full ? 4 : 3));
    u.anchors().trapSlots.add(u.anchor(0, 0, full ? 7 : 5));
  }
}
