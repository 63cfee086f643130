/*
 * Builds the workshop: a hall at x -3..3, y 0..3, z 0..8, with two-cell trophy niches cut into
 * both side walls at z 1, 4 and 7. The floor is widened to x -4..4 so the niches are floored.
 * Torches, furniture and the ore store follow. A second loop with the same bounds registers one
 * trophy slot per niche, six in all, each facing back into the room.
 */
package com.zenrovel.nest.build.kits;

import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.OpWriter;

import net.minecraft.core.Direction;

/** The workshop (WORKSHOP): the open craft hall and its ore store. */
public final class WorkshopKit {

    private WorkshopKit() {}

    /** Ore-store chest slots (local x,y,z). */
    public static final int[][] ORE_STORE = {{-1, 0, 8}, {2, 0, 8},
                                       {-2, 0, 8}, {-1, 0, 7}, {2, 0, 7},
                                       {-2, 0, 7}};

    public static void emit(OpWriter.Unit u) {
        u.carveBox(-3, 0, 0, 3, 3, 8);
        // lz takes 1, 4 and 7, and each niche spans lz and lz + 1, so the last niche reaches z 8,
        // the back row.
        for (int lz = 1; lz <= 7; lz += 3) {          // trophy niches in both side walls
            u.carveBox(-4, 0, lz, -4, 1, lz + 1);
            u.carveBox(4, 0, lz, 4, 1, lz + 1);
        }
        KitParts.floor(u, -4, 0, 0, 4, 8);
        u.wallTorch(3, 2, 3, Direction.WEST);
        u.wallTorch(-3, 2, 6, Direction.EAST);
        // The volume covers only the main box, not the niche cells at x -4 and 4.
        u.volume(-3, 0, 0, 3, 3, 8);

        for (int lz = 1; lz <= 7; lz += 3) {
            u.anchors().trophySlots.add(new Anchors.TrophySlot(u.anchor(-4, 0, lz),
                u.world(Direction.EAST), true, u.world(-4, 0, lz + 1)));
            u.anchors().trophySlots.add(new Anchors.TrophySlot(u.anchor(4, 0, lz),
                u.world(Direction.WEST), true, u.world(4, 0, lz + 1)));
        }

        KitParts.furniture(u, new int[][]{{-2,0,3},{-2,0,5},{-2,1,5},{-2,0,6}},
                                   new int[]{-1,0,4},
                                   new int[][]{{2,0,3},{2,3,1},{2,2,1},{2,3,6},{2,2,6}},
                                   new int[]{1,0,3});
        KitParts.oreStore(u, ORE_STORE);
    }
}
