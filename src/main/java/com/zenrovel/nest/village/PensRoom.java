/*
 * Describes a pens room as a fixed list of relative cells and block pieces, and turns a surveyed
 * candidate into a saved Extra whose cells and fill are in world coordinates. record builds that
 * Extra by fitting SHAPE to the candidate through RoomFit, and by mapping fill() through a frame
 * set at the candidate's doorway and outward facing. frame later rebuilds a frame from the first
 * stored cell and the saved facing. wanted and planPens decide whether the room is needed, and
 * open yields the free cells once the saved extra is in state 2.
 */
package com.zenrovel.nest.village;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.Palette;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.RoomFit;
import com.zenrovel.nest.secret.StudySurveyor;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The pens: a room behind a doorway, split across by a wall of bars,
 * with standing lanterns at the entrance and hanging lanterns at the back.
 */
public final class PensRoom {

    /**
     * Top y of the front cells, giving three rows from y 0, and also the local z offset that
     * frame() applies.
     */
    public static final int FRONT = 2;

    /**
     * Built once from cells() together with FRONT; record fits this outline to each candidate.
     */
    public static final RoomFit.Shape SHAPE = new RoomFit.Shape(List.copyOf(cells()), FRONT);

    private PensRoom() {
    }

    public static List<BlockPos> cells() {
        // 335 is 2 doorway cells, plus 9 front cells (3 x by 3 y), plus 324 body cells (9 z by 4 y
        // by 9 x).
        List<BlockPos> cells = new ArrayList<>(335);
        cells.add(new BlockPos(0, 0, 0)); // the doorway, foot and head of it
        cells.add(new BlockPos(0, 1, 0));
        for (int y = 0; y <= FRONT; y++) {
            for (int x = -1; x <= 1; x++) {
                cells.add(new BlockPos(x, y, 1)); // the front
            }
        }
        for (int z = 2; z <= 10; z++) {
            for (int y = 0; y <= 3; y++) {
                for (int x = -4; x <= 4; x++) {
                    cells.add(new BlockPos(x, y, z));
                }
            }
        }
        return cells;
    }

    public static List<ExtraKit.Piece> fill() {
        // 41 is 2 standing lanterns, plus 36 bars (4 rows of 9 at z 7), plus 3 hanging lanterns.
        List<ExtraKit.Piece> fill = new ArrayList<>(41);
        fill.add(new ExtraKit.Piece(new BlockPos(-4, 0, 2),
                Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false)));
        fill.add(new ExtraKit.Piece(new BlockPos(4, 0, 2),
                Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false)));
        for (int y = 0; y <= 3; y++) { // a wall of bars across the room
            for (int x = -4; x <= 4; x++) {
                fill.add(new ExtraKit.Piece(new BlockPos(x, y, 7), Palette.barsAlongX()));
            }
        }
        BlockState hanging = Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true);
        // Steps by 3, so the lanterns hang at x -3, 0 and 3 in the top row.
        for (int x = -3; x <= 3; x += 3) {
            fill.add(new ExtraKit.Piece(new BlockPos(x, 3, 9), hanging));
        }
        return fill;
    }

    /**
     * Wanted when rooms and villages are enabled, the nest has reached the
     * pens' stage, and the layout has no pens of its own still to build.
     */
    public static boolean wanted(Nest n, @Nullable NestLayout layout) {
        if (!SZConfig.roomsAlways() || !SZConfig.villagesEnabled() || n.stage < RoomType.PENS.stage) return false;
        if (layout == null) return false;
        return !planPens(n, layout);
    }

    public static boolean planPens(Nest n, NestLayout layout) {
        for (PlannedRoom room : layout.plan.rooms()) {
            if (RoomType.byName(room.type()) == RoomType.PENS) {
                int u = layout.roomUnit(RoomType.PENS);
                // Only the first PENS room in the plan counts. It gives true when its unit index
                // falls outside unitState, or when that unit's state is not 3.
                return u < 0 || u >= n.unitState.length || n.unitState[u] != 3;
            }
        }
        return false;
    }

    @Nullable
    public static Extra of(Nest n) {
        return NestExtras.of(n, "pens");
    }

    public static LocalFrame frame(Extra e) {
        // Extras saved without a facing fall back to SOUTH.
        Direction face = e.face != null ? e.face : Direction.SOUTH;
        // Rebuilds the frame at the first stored cell, moves its origin FRONT steps along local z,
        // then fixes the facing.
        return LocalFrame.of(ExtraKit.frame(BlockPos.m_122022_(e.cells[0]), face).toWorld(0, 0, FRONT), face);
    }

    public static Extra record(StudySurveyor.Candidate c) {
        LocalFrame f = ExtraKit.frame(c.doorway(), c.out());
        List<BlockPos> outline = RoomFit.cells(c, SHAPE);
        long[] cells = new long[outline.size()];
        // Stored as packed longs, so open() can put them straight into a long set.
        for (int i = 0; i < cells.length; i++) cells[i] = outline.get(i).m_121878_();
        Extra e = new Extra("pens", Extra.KINDS.indexOf("pens"), cells);
        // Saved so that frame() can rebuild the orientation later.
        e.face = c.out();
        for (ExtraKit.Piece p : fill()) {
            // Position and block state both pass through the frame, so the bars and lanterns turn
            // with the room's facing.
            e.fill.add(new Extra.Fill(f.toWorld(p.cell()).m_121878_(), f.toWorld(p.state())));
        }
        return e;
    }

    /** The cells of a finished pens room not taken by its fill, or null. */
    @Nullable
    public static LongPredicate open(Nest n) {
        Extra e = of(n);
        if (e == null || e.state != 2) return null;
        LongOpenHashSet cells = new LongOpenHashSet(e.cells);
        // Removing the fill positions leaves the predicate true only for outline cells not holding
        // bars or lanterns.
        e.fill.forEach(f -> cells.remove(f.pos()));
        return cells::contains;
    }
}
