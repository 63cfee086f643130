package com.zenrovel.nest.farm;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.MineKit;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.registry.ModTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

/**
 * Log frames along the mines, paid from the lumber yard's pile: two posts in the walls and a
 * beam over the tunnel every few rows. One row is looked at per farm step, only while nobody
 * is in sight, never over ore. A set frame is a prop: residents leave it, the mine survey
 * takes it for rock, and a broken one is not set again.
 */
public final class TimberProps {

    /** Logs one frame takes: six in the posts, two in the beam. */
    public static final int LOGS = 8;
    /** The first frame row of a segment, and the rows between frames. */
    public static final int FIRST = 1;
    public static final int EVERY = 4;
    /** Row value that marks the segment as done; the next step moves on to the next one. */
    public static final int DONE = 99;

    private TimberProps() {}

    /** The props' switch: the mine key and the lumber yard, which pays for them. */
    static boolean on() {
        return SZConfig.timberProps() && Farmstead.on(Extra.LUMBER);
    }

    /** The mine segment the props work on. */
    public static int segment(Extra e) {
        return e.room.m_128451_("PropSeg");
    }

    /** The next frame row of that segment, or {@link #DONE}. */
    public static int row(Extra e) {
        return e.room.m_128441_("PropRow") ? e.room.m_128451_("PropRow") : FIRST;
    }

    /** A frame's cells: the two posts, bottom up (first the left wall, then the right), then the beam. */
    public static List<BlockPos> frame(MineSegment seg, int row) {
        LocalFrame f = MineKit.frame(seg);
        int y = MineKit.floor(row, seg.len(), seg.dy());
        List<BlockPos> cells = new ArrayList<>(LOGS);
        for (int x : new int[] { -1, 2 }) {
            for (int dy = 0; dy <= 2; dy++) cells.add(f.toWorld(x, y + dy, row));
        }
        // The beam lies on the tunnel's roof, across it.
        cells.add(f.toWorld(0, y + 3, row));
        cells.add(f.toWorld(1, y + 3, row));
        return cells;
    }

    /** The tunnel's own cells in a row, floor first. */
    public static List<BlockPos> tunnel(MineSegment seg, int row) {
        LocalFrame f = MineKit.frame(seg);
        int y = MineKit.floor(row, seg.len(), seg.dy());
        List<BlockPos> cells = new ArrayList<>(6);
        for (int dy = 0; dy <= 2; dy++) {
            for (int x = 0; x <= 1; x++) cells.add(f.toWorld(x, y + dy, row));
        }
        return cells;
    }

    /** One step: the next frame row is set, skipped, or waited for. */
    public static void tick(ServerLevel level, Nest n, NestLayout layout, long t) {
        if (!on()) return;
        Extra e = LumberYard.room(n);
        if (e == null) return;
        int seg = segment(e);
        int row = row(e);
        // A finished segment moves the cursor to the next segment's first row. If that segment is
        // not dug yet, the checks below return without moving, so the cursor waits there.
        if (row == DONE) {
            move(e, seg + 1, FIRST);
            return;
        }
        // Only dug segments get frames.
        int unit = layout.units().size() + seg;
        if (seg >= n.mines.size() || seg >= n.minesDone
                || unit >= n.unitState.length || n.unitState[unit] != 2) return;
        MineSegment s = n.mines.get(seg);
        if (row >= s.len()) {
            move(e, seg, DONE);
            return;
        }
        // The pile must pay the whole frame; nobody may watch it go up.
        if (LumberYard.logs(e) < LOGS || !NestManager.griefing(level, n)) return;
        List<BlockPos> frame = frame(s, row);
        // Index 6 is the first beam cell, after the six post cells, so the watch check is centred
        // on the top of the frame.
        if (NestManager.playerWithin(level, Vec3.m_82512_(frame.get(6)),
                NestManager.watchRadius(), true)) return;
        LongPredicate taken = NestMaterializer.nestCarves(n, layout);
        if (taken == null) return;
        // An unloaded cell returns before next(), so the same row is tried again. A row that takes
        // no frame still advances.
        switch (fits(level, s, row, frame, taken)) {
            case 0 -> { return; }      // not loaded: wait
            case 1 -> set(level, e, seg, row, s, frame);
            default -> { }             // ore, a torch or a player's block: no frame in this row
        }
        next(e, seg, row, s);
    }

    /** 0 when a cell is not loaded, 1 when the frame fits, -1 when the row takes none. */
    private static int fits(ServerLevel level, MineSegment s, int row, List<BlockPos> frame, LongPredicate taken) {
        for (BlockPos p : tunnel(s, row)) {
            BlockState st = NestAccess.state(level, p);
            if (st == null) return 0;
            // Anything in the tunnel, a wall torch as well, keeps the row bare.
            if (!st.m_60795_()) return -1;
        }
        for (BlockPos p : frame) {
            BlockState st = NestAccess.state(level, p);
            if (st == null) return 0;
            if (taken.test(p.m_121878_()) || !OpSafety.natural(level, p, st)
                    || st.m_204336_(Tags.Blocks.ORES) || st.m_204336_(ModTags.COMMON_ORES)) return -1;
        }
        return 1;
    }

    private static void set(ServerLevel level, Extra e, int seg, int row, MineSegment s, List<BlockPos> frame) {
        Block wood = LumberYard.wood(e);
        // The axis is set on every placed state below, so the yard's wood is used only when it is
        // a wild log with that property. Otherwise the fallback block is used.
        BlockState log = (wood != null && wood.m_49966_().m_204336_(ModTags.WILD_LOGS)
                && wood.m_49966_().m_61138_(RotatedPillarBlock.f_55923_) ? wood : Blocks.f_49999_).m_49966_();
        // The beam runs along the frame's local east, turned into a world axis.
        Direction.Axis across = MineKit.frame(s).toWorld(Direction.EAST).m_122434_();
        var actor = NestManager.phantom(level);
        for (int i = 0; i < frame.size(); i++) {
            BlockPos p = frame.get(i);
            actor.m_6027_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
            OpSafety.placeWithEvent(level, p, log.m_61124_(RotatedPillarBlock.f_55923_,
                    i < 6 ? Direction.Axis.Y : across), actor);
        }
        e.room.m_128405_("Logs", LumberYard.logs(e) - LOGS);
        int[] framed = e.room.m_128465_("Framed");
        int[] more = Arrays.copyOf(framed, framed.length + 1);
        more[framed.length] = key(seg, row);
        e.room.m_128385_("Framed", more);
    }

    private static void next(Extra e, int seg, int row, MineSegment s) {
        // With len 10 the frames go on rows 1, 5 and 9. Row 13 is past the end, so the segment is
        // marked DONE.
        int next = row + EVERY;
        move(e, seg, next >= s.len() ? DONE : next);
    }

    private static void move(Extra e, int seg, int row) {
        e.room.m_128405_("PropSeg", seg);
        e.room.m_128405_("PropRow", row);
    }

    /**
     * The row takes the low 8 bits and the segment the rest, so rows must stay under 256. Segment
     * 2, row 5 gives 2 << 8 | 5 = 517. isProp splits it back with >> 8 and & 0xFF.
     */
    private static int key(int seg, int row) {
        return seg << 8 | row;
    }

    /** How many frames the yard has set. */
    static int count(Extra e) {
        return e.room.m_128465_("Framed").length;
    }

    /** A wild log in a frame this nest set; false with the props off. */
    public static boolean isProp(ServerLevel level, BlockPos pos, BlockState state) {
        if (!SZConfig.timberProps() || !state.m_204336_(ModTags.WILD_LOGS)
                || level != level.m_7654_().m_129783_()) return false;
        Nest n = NestManager.data(level).index().nestAtColumn(pos);
        Extra e = n != null ? NestExtras.of(n, Extra.LUMBER) : null;
        if (e == null) return false;
        for (int k : e.room.m_128465_("Framed")) {
            int seg = k >> 8;
            // A key whose segment is no longer in the mine list is skipped.
            if (seg < n.mines.size() && frame(n.mines.get(seg), k & 0xFF).contains(pos)) return true;
        }
        return false;
    }

    /** Whether a block beside a new dig counts as rock: with the props on, an untaken wild log does. */
    public static boolean rockLike(LongPredicate taken, BlockPos pos, BlockState state) {
        // A taken cell is never rock-like, even when it holds a wild log.
        return SZConfig.timberProps() && state.m_204336_(ModTags.WILD_LOGS) && !taken.test(pos.m_121878_());
    }
}
