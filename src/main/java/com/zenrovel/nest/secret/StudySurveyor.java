/*
 * Finds a spot beside a built great hall where a study room fits, and records it as an extra for
 * the nest. survey builds doorway candidates just outside the hall's side walls, skipping those
 * near the hall's ports, then tests them in order with RoomFit against a Context of carved cells,
 * built units, the claim box and live world reads. The position reached is kept in
 * nest.secrets.studyTry, so a call cut off by the deadline resumes at the same candidate. Success
 * resets it and stores the study built by study(); running out of candidates records a reason and
 * a later retry time.
 */
package com.zenrovel.nest.secret;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.site.LevelSiteProbe;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class StudySurveyor {
    // Offsets along the hall wall; negative values count back from the far end.
    private static final int[] ALONG = {9, 10, -4, -3};

    private StudySurveyor() {
    }

    /**
     * World access used by the fit checks; state may return null for a position it cannot read.
     */
    public interface Reader {
        @Nullable
        BlockState state(BlockPos pos);

        int skyLight(BlockPos pos);
    }

    /**
     * A doorway just outside a hall wall, the world direction leading away from the hall, and
     * host, the index of the hall in the plan's room list (roomAt gives -1 when a test position
     * lies in no room).
     */
    public record Candidate(BlockPos doorway, Direction out, int host) {
    }

    /**
     * Outcome of a fit check; survey and find only compare the result against OK.
     */
    public enum Why {
        OK,
        CLAIM,
        STRUCTURE,
        ROOM,
        DOOR,
        ROCK,
        UNLOADED
    }

    /**
     * Everything a fit check reads: carved cells in taken, unit indices in built, the allowed
     * claim box, and readers for world blocks.
     */
    public record Context(NestLayout layout, LongPredicate taken, IntPredicate built, BoundingBox claim,
                          Reader reader, BlockGetter getter, @Nullable LevelSiteProbe probe) {
    }

    /**
     * Tries candidates from studyTry onward until one fits or the deadline passes.
     */
    public static void survey(ServerLevel level, Nest nest, NestLayout layout, long deadline) {
        List<Candidate> list = candidates(nest, layout);
        if (list.isEmpty()) {
            nest.secrets.studyWhy = "no_hall";
            return;
        }
        // A null carve predicate ends the call without touching studyTry or studyWhy, so the next
        // call starts again from the same point.
        LongPredicate taken = NestMaterializer.nestCarves(nest, layout);
        if (taken == null) {
            return;
        }
        // When a test position is configured, the claim box is replaced by m_191961_(16) of it;
        // otherwise the nest claim is used as is.
        BoundingBox claim = SZConfig.testStudyAt != null ? nest.claim().m_191961_(16) : nest.claim();
        // A unit counts as built when its state is 2.
        Context ctx = new Context(layout, taken,
                u -> u >= 0 && u < nest.unitState.length && nest.unitState[u] == 2,
                claim, world(level), level, new LevelSiteProbe(level));
        boolean caves = SZConfig.roomsInCaves();
        for (int k = nest.secrets.studyTry; k < list.size(); k++) {
            // The deadline is checked only after the first candidate of this call, so each call
            // tests at least one candidate and the search always advances.
            if (k > nest.secrets.studyTry && System.nanoTime() >= deadline) {
                nest.secrets.studyTry = k;
                return;
            }
            if (RoomFit.check(list.get(k), ctx, RoomFit.STUDY, RoomFit.doors(nest, null), caves) == Why.OK) {
                nest.secrets.studyTry = 0;
                nest.secrets.studyWhy = null;
                Extra e = study(list.get(k));
                e.cave = caves && RoomFit.inCave(list.get(k), ctx, RoomFit.STUDY);
                NestExtras.add(nest, e);
                return;
            }
        }
        // Reached only when every remaining candidate failed: the index resets so the next survey
        // starts from the first candidate, and studyAt is set 24000 past level.m_46467_().
        nest.secrets.studyTry = 0;
        nest.secrets.studyWhy = "no_rock";
        nest.secrets.studyAt = level.m_46467_() + 24000L;
    }

    /**
     * Reads block states through NestAccess and the sky light layer from the live level.
     */
    public static Reader world(ServerLevel level) {
        return new Reader() {
            @Nullable
            @Override
            public BlockState state(BlockPos pos) {
                return NestAccess.state(level, pos);
            }

            @Override
            public int skyLight(BlockPos pos) {
                return level.m_45517_(LightLayer.SKY, pos);
            }
        };
    }

    /**
     * A configured test position yields that single candidate. Otherwise the list is empty unless
     * the great hall's unit index is in range and its state is 2.
     */
    public static List<Candidate> candidates(Nest nest, NestLayout layout) {
        if (SZConfig.testStudyAt != null) {
            BlockPos doorway = SZConfig.testStudyAt;
            Direction out = SZConfig.testStudyOut;
            // The host is the room containing the block one step back from the doorway, against
            // out.
            return List.of(new Candidate(doorway, out, roomAt(layout, doorway.m_121945_(out.m_122424_()))));
        }
        int hall = layout.roomUnit(RoomType.GREAT_HALL);
        if (hall < 0 || hall >= nest.unitState.length || nest.unitState[hall] != 2) {
            return List.of();
        }
        return candidates(layout);
    }

    public static List<Candidate> candidates(NestLayout layout) {
        return candidates(layout, RoomType.Side.A, RoomType.Side.B);
    }

    /**
     * Candidates come in plan order: for each great hall, for each requested side, one per ALONG
     * offset not dropped by nearPort.
     */
    public static List<Candidate> candidates(NestLayout layout, RoomType.Side... sides) {
        NestPlan plan = layout.plan;
        List<Candidate> list = new ArrayList<>();
        for (int i = 0; i < plan.rooms().size(); i++) {
            PlannedRoom room = plan.rooms().get(i);
            if (RoomType.byName(room.type()) != RoomType.GREAT_HALL) {
                continue;
            }
            // The variant is clamped to 0 or 1, so any other value picks the nearest of the two
            // hall sizes.
            int variant = Math.max(0, Math.min(1, room.variant()));
            RoomType.Size s = RoomType.GREAT_HALL.size(variant);
            int hw = (s.w() - 1) / 2;
            int d = s.d();
            LocalFrame hall = layout.frame.child(NestLayout.roomFrame(room, RoomType.GREAT_HALL));
            for (RoomType.Side side : sides) {
                for (int a : ALONG) {
                    // Negative offsets count from the depth: with d = 20, a = -4 gives z = 16,
                    // while a = 9 stays 9.
                    int z = a < 0 ? d + a : a;
                    if (nearPort(variant, side, z)) {
                        continue;
                    }
                    // The doorway sits one block past the half width: for a width of 11, hw = 5,
                    // so x is -6 on side A and 6 on side B.
                    int x = side == RoomType.Side.A ? -(hw + 1) : hw + 1;
                    Direction out = hall.toWorld(side == RoomType.Side.A ? Direction.WEST : Direction.EAST);
                    list.add(new Candidate(hall.toWorld(x, 0, z), out, i));
                }
            }
        }
        return list;
    }

    /**
     * True when a port on the same side lies within two blocks along the wall; with a port at 10,
     * z = 9 is rejected and z = 13 is kept.
     */
    public static boolean nearPort(int variant, RoomType.Side side, int z) {
        for (RoomType.Port port : RoomType.GREAT_HALL.ports(variant)) {
            if (port.side() == side && Math.abs(z - port.along()) <= 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first candidate in list order that passes check, or null when none passes or the
     * list is empty.
     */
    @Nullable
    public static Candidate find(List<Candidate> list, Context ctx) {
        for (Candidate c : list) {
            if (check(c, ctx) == Why.OK) {
                return c;
            }
        }
        return null;
    }

    /**
     * Returns the index of the first planned room whose box, mapped to world space, contains pos,
     * or -1 if none does.
     */
    public static int roomAt(NestLayout layout, BlockPos pos) {
        List<PlannedRoom> rooms = layout.plan.rooms();
        for (int i = 0; i < rooms.size(); i++) {
            if (layout.frame.toWorld(rooms.get(i).box()).m_71051_(pos)) {
                return i;
            }
        }
        return -1;
    }

    public static List<BlockPos> cells(Candidate c) {
        return RoomFit.cells(c, RoomFit.STUDY);
    }

    /**
     * Checks with an empty extra set, unlike survey, which passes the nest's doors and the cave
     * setting.
     */
    public static Why check(Candidate c, Context ctx) {
        return RoomFit.check(c, ctx, RoomFit.STUDY, LongSets.EMPTY_SET);
    }

    /**
     * Collects every anchor position, plus the block in front of burrows and trophy slots and the
     * mine head's second column (the mine is two wide), as packed longs; null anchors are skipped.
     */
    public static LongSet anchorCells(Anchors anchors) {
        LongOpenHashSet all = new LongOpenHashSet();
        List<BlockPos> cells = new ArrayList<>();
        cells.add(anchors.gateOutside);
        cells.add(anchors.gateInside);
        cells.addAll(anchors.sealCells);
        cells.addAll(anchors.guardPosts);
        cells.addAll(anchors.stashChests);
        cells.addAll(anchors.treasuryChests);
        cells.addAll(anchors.graves);
        cells.addAll(anchors.trapSlots);
        cells.addAll(anchors.penCells);
        // These single anchors may be null; they are added anyway and dropped by the null test in
        // the final loop.
        for (BlockPos p : new BlockPos[]{anchors.lookout, anchors.heartShrine, anchors.heartThrone,
                anchors.hoard, anchors.delivery, anchors.greatHall, anchors.wagonYard, anchors.backDoor,
                anchors.throneSeat, anchors.mineHead, anchors.smithSpot, anchors.larderSpot}) {
            cells.add(p);
        }
        if (anchors.mineHead != null && anchors.mineDir != null) {
            cells.add(anchors.mineHead.m_121945_(anchors.mineDir.m_122428_()));
        }
        for (Anchors.Burrow burrow : anchors.burrows) {
            cells.add(burrow.pos());
            cells.add(burrow.front());
        }
        for (Anchors.TrophySlot slot : anchors.trophySlots) {
            cells.add(slot.pos());
            cells.add(slot.pos().m_121945_(slot.facing()));
            if (slot.second() != null) {
                cells.add(slot.second());
                cells.add(slot.second().m_121945_(slot.facing()));
            }
        }
        anchors.forgeCells.forEach(f -> cells.add(f.pos()));
        anchors.larderCells.forEach(f -> cells.add(f.pos()));
        anchors.oreStore.forEach(f -> cells.add(f.pos()));
        for (BlockPos p : cells) {
            if (p != null) {
                // Positions are stored packed with m_121878_, so a position reached from several
                // anchors counts once.
                all.add(p.m_121878_());
            }
        }
        return all;
    }

    /**
     * Builds the study extra for a candidate: its cells come from cells(c), and each kit piece is
     * mapped from the doorway frame into world space.
     */
    public static Extra study(Candidate c) {
        LocalFrame f = ExtraKit.frame(c.doorway(), c.out());
        List<BlockPos> list = cells(c);
        long[] cells = new long[list.size()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = list.get(i).m_121878_();
        }
        // The kind is the position of "study" in Extra.KINDS.
        Extra e = new Extra("study", Extra.KINDS.indexOf("study"), cells);
        e.face = c.out();
        for (ExtraKit.Piece p : ExtraKit.studyFill()) {
            // Both the cell and the block state go through the frame, so the state is turned to
            // match the frame as well as placed.
            e.fill.add(new Extra.Fill(f.toWorld(p.cell()).m_121878_(), f.toWorld(p.state())));
        }
        e.seat = f.toWorld(ExtraKit.STUDY_SEAT).m_121878_();
        e.lectern = f.toWorld(ExtraKit.STUDY_LECTERN).m_121878_();
        return e;
    }
}
