package com.zenrovel.nest.build.kits;

import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.OpWriter;
import com.zenrovel.nest.plan.MineSegment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The descending ore tunnel (MINE_ENTRY): a 2-wide, 3-tall passage whose floor
 * steps along the run. Every consumer builds a {@link LocalFrame} from the
 * segment's {@code (from, dir)} so generation, carve bounds and mining
 * corridors share the same geometry.
 */
public final class MineKit {

    private MineKit() {}

    /**
     * The entry stairway: a 2-wide passage dropping one level every 3 cells,
     * with a torch partway down; sets the mine head and direction anchors.
     */
    public static void entry(OpWriter.Unit unit) {
        // Eight cells give floors 0,0,0,-1,-1,-1,-2,-2, so the head lands two levels down at z =
        // 7.
        int stride = 8;
        for (int z = 0; z < stride; z++) {
            int y = -(z / 3); // one level per 3-cell flight
            unit.carveBox(0, y, z, 1, y + 2, z);
        }
        unit.wallTorch(1, 0, 4, Direction.WEST);
        // (stride - 1) / 3 is 2, so the volume spans y = -2 to 2 and covers every flight plus
        // headroom.
        unit.volume(0, -(stride - 1) / 3, 0, 1, 2, stride - 1);
        // The head is the floor of the last cell; a segment run from here starts one cell further
        // on.
        unit.anchors().mineHead = unit.anchor(0, -((stride - 1) / 3), stride - 1);
        unit.anchors().mineDir = unit.world(Direction.SOUTH);
    }

    /**
     * Floor level of cell {@code z} of a {@code len}-long segment whose floor is
     * spread to span exactly {@code dy} levels over the run.
     */
    public static int floor(int z, int len, int dy) {
        // Uses z + 1, so the first cell already moves and the last cell (z = len - 1) reaches
        // exactly dy. With len 6 and dy -2, floors are -1,-1,-1,-2,-2,-2; floorDiv keeps rounding
        // toward negative infinity for descending runs.
        return Math.floorDiv(dy * (z + 1), len);
    }

    /**
     * The local straight tunnel: a 2-wide, 3-tall passage following the floor
     * levels, with a wall torch every 6 cells.
     */
    public static void segment(OpWriter.Unit unit, int len, int dy) {
        for (int z = 0; z < len; z++) {
            int y = floor(z, len, dy);
            unit.carveBox(0, y, z, 1, y + 2, z);
        }
        // wall torch on the x = 1 side, facing west into the tunnel
        for (int z = 3; z < len; z += 6) {
            // Torches at z = 3, 9, 15, ... sit one above that cell's floor, so they follow the
            // steps.
            unit.wallTorch(1, floor(z, len, dy) + 1, z, Direction.WEST);
        }
    }

    // ---- shared world geometry: generation, carve bounds and mining use these ----

    /** The run's placement frame. */
    public static LocalFrame frame(MineSegment seg) {
        // Generation, cells and end must all use this frame, or carve bounds and mining corridors
        // drift from the built tunnel.
        return LocalFrame.of(seg.from(), seg.dir());
    }

    /** Every world cell the tunnel claims. */
    public static List<BlockPos> cells(MineSegment seg) {
        LocalFrame frame = frame(seg);
        // Six cells per step: 2 wide by 3 tall.
        List<BlockPos> out = new ArrayList<>(seg.len() * 6);
        for (int z = 0; z < seg.len(); z++) {
            int y = floor(z, seg.len(), seg.dy());
            for (int lx = 0; lx <= 1; lx++) {
                for (int ly = y; ly <= y + 2; ly++) out.add(frame.toWorld(lx, ly, z));
            }
        }
        return out;
    }

    /** The last cell of the run, on its floor. */
    public static BlockPos end(MineSegment seg) {
        // Uses the same floor formula as segment, so with dy != 0 this is exactly dy levels below
        // the start.
        return frame(seg).toWorld(0, floor(seg.len() - 1, seg.len(), seg.dy()), seg.len() - 1);
    }
}
