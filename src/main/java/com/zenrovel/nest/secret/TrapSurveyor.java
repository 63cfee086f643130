package com.zenrovel.nest.secret;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RoomType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The gate hall's two trap slots, a pit and a gravel chamber. Each slot is a
 * mini-frame inside the hall; the survey checks the terrain around a slot and,
 * when it fits, records the trap as an {@link Extra}.
 *
 * On test layouts there is no hall; a single slot of the configured kind sits
 * in the layout's own frame.
 */
public final class TrapSurveyor {

    /** Slot height used on test layouts. */
    private static final int MINI_HEIGHT = 4;
    /** Slot {@code front} offset used on test layouts. */
    private static final int MINI_SLOT = 5;

    private TrapSurveyor() {}

    /**
     * A trap slot with the height of its hall. {@code frame} is the mini-frame:
     * {@link #at(int, int, int)} maps its local coordinates to the world.
     */
    public record Slot(String kind, LocalFrame frame, int height) {
        public BlockPos at(int lx, int ly, int lz) { return frame.toWorld(lx, ly, lz); }
        public BlockPos at(BlockPos local) { return frame.toWorld(local); }
    }

    /** Why a fitness check failed. */
    public enum Why { OK, CLAIM, ROCK, UNLOADED }

    /**
     * The slots the layout offers, geometry only: nothing is carved or
     * remembered. A real layout offers a pit and a gravel slot in its first
     * gate hall.
     */
    public static List<Slot> slots(NestLayout layout) {
        if (layout.plan.layout() == -1) { // test layout
            String kind = SZConfig.testTrapKind;
            // Any other configured kind yields no slots, so the test layout then offers no trap at
            // all.
            if (!"pit".equals(kind) && !"gravel".equals(kind)) return List.of();
            return List.of(new Slot(kind, slotFrame(layout.frame, MINI_SLOT), MINI_HEIGHT));
        }
        List<Slot> out = new ArrayList<>(2);
        for (PlannedRoom r : layout.plan.rooms()) {
            if (RoomType.byName(r.type()) != RoomType.GATE_HALL) continue;
            // Variants outside 0..1 are clamped, so any variant above 1 is treated as the narrow
            // hall and any below 0 as the wide one.
            int variant = Math.max(0, Math.min(1, r.variant()));
            boolean wide = variant == 0;
            int height = RoomType.GATE_HALL.size(variant).h();
            LocalFrame hall = layout.frame.child(NestLayout.roomFrame(r, RoomType.GATE_HALL));
            // The slot front offset depends on hall width: 4 and 7 in the wide variant, 3 and 5 in
            // the narrow one, measured along the hall's local z axis.
            out.add(new Slot("pit", slotFrame(hall, wide ? 4 : 3), height));
            out.add(new Slot("gravel", slotFrame(hall, wide ? 7 : 5), height));
            // Only the first gate hall in plan order gets slots, so a layout yields at most two
            // slots, and none if it has no gate hall.
            break; // only the first gate hall
        }
        return out;
    }

    /** The slot of the given kind, or null if the layout has none. */
    @Nullable
    public static Slot slot(NestLayout layout, String kind) {
        for (Slot s : slots(layout)) if (s.kind().equals(kind)) return s;
        return null;
    }

    private static LocalFrame slotFrame(LocalFrame hall, int front) {
        // The slot frame is unrotated relative to the hall, so slot local axes follow the hall's
        // local axes with the origin moved forward by front.
        return hall.child(new LocalFrame(new BlockPos(0, 0, front), LocalFrame.quarter(0)));
    }

    /**
     * Tries each enabled, not yet built trap whose retry time has passed, while
     * the deadline allows. Until the gate hall is done, both traps are marked as
     * waiting for it.
     */
    public static void survey(ServerLevel level, Nest nest, NestLayout layout, long deadline) {
        if (!SZConfig.secretsTraps()) return;
        int hallUnit = layout.roomUnit(RoomType.GATE_HALL);
        // A missing gate hall (negative unit) or a unit index outside the state array counts as
        // not done, the same as a hall still being built.
        if (hallUnit < 0 || hallUnit >= nest.unitState.length
                || nest.unitState[hallUnit] != 2) {
            nest.secrets.pitWhy = nest.secrets.gravelWhy = "gate_hall";
            return;
        }
        LongPredicate taken = null;
        long now = level.m_46467_();
        for (Slot slot : slots(layout)) {
            boolean pit = "pit".equals(slot.kind());
            if (!(pit ? SZConfig.secretsPits() : SZConfig.secretsGravel())
                    || NestExtras.of(nest, slot.kind()) != null) continue;
            // Each trap has its own retry time, so a failed pit does not delay the gravel check.
            if (now < (pit ? nest.secrets.pitAt : nest.secrets.gravelAt)) continue;
            // The deadline is checked only before a trap is tried, never inside a check, so one
            // check can run past it.
            if (System.nanoTime() >= deadline) return;

            // The nest's carved cells are computed lazily, once per survey.
            if (taken == null) {
                taken = NestMaterializer.nestCarves(nest, layout);
                // When the carved cells cannot be computed, the survey stops without setting a
                // retry time, so the same traps are tried again next time.
                if (taken == null) return;
            }
            Ctx c = new Ctx(level, nest, layout, taken);
            Extra ex = pit ? pit(slot, c) : gravel(slot, c);
            // An unloaded chunk is not a failure: no reason or retry time is stored, so the trap
            // is retried on the next survey.
            if (c.why == Why.UNLOADED) continue;
            // A fitting trap that add rejects falls through and is treated like a rock failure
            // with a one-day retry.
            if (ex != null && NestExtras.add(nest, ex)) {
                if (pit) nest.secrets.pitWhy = null; else nest.secrets.gravelWhy = null;
                continue;
            }
            // Not placed: retry after one game day.
            if (pit) { nest.secrets.pitWhy = "trap_rock"; nest.secrets.pitAt = now + 24_000L; }
            else { nest.secrets.gravelWhy = "trap_rock"; nest.secrets.gravelAt = now + 24_000L; }
        }
    }

    /** State of one fitness check: the nest's cells, the claim and the first failure reason. */
    static final class Ctx {
        final ServerLevel level;
        final Nest nest;
        final NestLayout layout;
        final LongPredicate taken;
        final BoundingBox claim; // test layouts get an 8-block margin
        Why why = Why.OK;
        Ctx(ServerLevel level, Nest nest, NestLayout layout, LongPredicate taken) {
            this.level = level; this.nest = nest; this.layout = layout; this.taken = taken;
            // The margin widens the claim by 8 blocks on every side, so test traps can sit partly
            // outside the nest's own claim.
            this.claim = layout.plan.layout() == -1 ? nest.claim().m_191961_(8) : nest.claim();
        }
        /** Null on an unloaded chunk, which marks the check as unloaded. */
        @Nullable BlockState state(BlockPos p) {
            BlockState s = NestAccess.state(level, p);
            if (s == null) why = Why.UNLOADED;
            return s;
        }
        /** A cell carved by the nest or touched by its layout. */
        boolean nests(BlockPos p) {
            long k = p.m_121878_();
            return taken.test(k) || layout.touches(k);
        }
        /** Natural terrain that is not the nest's. */
        boolean rock(BlockPos p, BlockState s) { return !nests(p) && OpSafety.natural(level, p, s); }
        /**
         * A solid, fluid-free block without a block entity, outside the carved
         * cells, that is natural, part of the layout, or the nest's seal block.
         */
        boolean ownOrRock(BlockPos p, BlockState s) {
            // Cells carved by the nest, air-like cells, cells with a block entity and cells
            // holding any fluid are never accepted, even when they are part of the layout.
            if (taken.test(p.m_121878_()) || OpSafety.airLike(s) || s.m_155947_()
                    || !s.m_60819_().m_76178_()) return false;
            BlockState seal = com.zenrovel.nest.NestMaterializer.sealAt(nest, layout, p.m_121878_());
            return OpSafety.natural(level, p, s) || layout.touches(p.m_121878_())
                    || (seal != null && s.m_60713_(seal.m_60734_()));
        }
        /** Keeps the first failure reason and returns false. */
        boolean fail(Why w) { if (why == Why.OK) why = w; return false; }
    }

    /** The pit in this slot, or null if it does not fit (the reason is in {@code c.why}). */
    @Nullable
    static Extra pit(Slot slot, Ctx c) {
        if (!fitsPit(slot, c)) return null;
        List<BlockPos> cells = ExtraKit.pitCells();
        long[] keys = new long[cells.size()];
        for (int i = 0; i < keys.length; i++) keys[i] = slot.at(cells.get(i)).m_121878_();
        Extra ex = new Extra("pit", Extra.KINDS.indexOf("pit"), keys);
        ex.face = slot.frame().toWorld(Direction.SOUTH);
        for (ExtraKit.Piece p : ExtraKit.pitFill(SZConfig.secretsPitSpikes()))
            ex.fill.add(new Extra.Fill(slot.at(p.cell()).m_121878_(),
                slot.frame().toWorld(p.state())));
        ex.cover = layer(slot, -1);
        return ex;
    }

    private static boolean fitsPit(Slot slot, Ctx c) {
        // Every pit cell must be inside the claim before any block is read, so a claim failure
        // never loads chunks.
        for (BlockPos p : ExtraKit.pitCells()) if (!c.claim.m_71051_(slot.at(p))) return c.fail(Why.CLAIM);
        // The pit box: natural rock, its top layer may also be the nest's own.
        for (int lx = -2; lx <= 2; lx++)
            for (int ly = -5; ly <= -1; ly++)
                for (int lz = -1; lz <= 2; lz++) {
                    BlockPos p = slot.at(lx, ly, lz);
                    BlockState s = c.state(p);
                    if (s == null) return false;
                    // Only the top layer (ly = -1) is the hall floor and may be the nest's own;
                    // the four layers below must be untouched natural rock.
                    if (!(ly == -1 ? c.ownOrRock(p, s) : c.rock(p, s)))
                        return c.fail(Why.ROCK);
                }
        // The shell around the box: fluid-free, and either the nest's or natural.
        for (int lx = -3; lx <= 3; lx++)
            for (int ly = -6; ly <= -1; ly++)
                for (int lz = -2; lz <= 3; lz++) {
                    // This skips the inner box from the previous loop: x in -2..2, y in -5..-1, z
                    // in -1..2. The shell is one block wider on each side and one block deeper.
                    if (lx >= -2 && lx <= 2
                            && ly >= -5 && lz >= -1 && lz <= 2) continue;
                    BlockPos p = slot.at(lx, ly, lz);
                    BlockState s = c.state(p);
                    if (s == null) return false;
                    if (!s.m_60819_().m_76178_()) return c.fail(Why.ROCK);
                    if (!c.nests(p) && !OpSafety.natural(c.level, p, s)) return c.fail(Why.ROCK);
                }
        return true;
    }

    /**
     * The gravel chamber in this slot: two rows if they fit, otherwise one, or
     * null if neither fits.
     */
    @Nullable
    static Extra gravel(Slot slot, Ctx c) {
        int depth = fitsGravel(slot, c, 2) ? 2 : 0;
        // The single-row retry is skipped after an unloaded chunk, because that result would be no
        // better.
        if (depth == 0 && c.why != Why.UNLOADED) {
            // The reason is reset so that a failure in the retry replaces the two-row failure
            // instead of being hidden by it.
            c.why = Why.OK; // retry with a single row
            if (fitsGravel(slot, c, 1)) depth = 1;
        }
        if (depth == 0) return null;

        List<BlockPos> cells = ExtraKit.gravelCells(slot.height(), depth);
        long[] keys = new long[cells.size()];
        for (int i = 0; i < keys.length; i++) keys[i] = slot.at(cells.get(i)).m_121878_();
        Extra ex = new Extra("gravel", Extra.KINDS.indexOf("gravel"), keys);
        ex.face = slot.frame().toWorld(Direction.SOUTH);
        BlockState gravel = Blocks.f_49994_.m_49966_();
        for (long k : keys) ex.fill.add(new Extra.Fill(k, gravel));
        ex.cover = layer(slot, slot.height());
        return ex;
    }

    /** Whether a gravel chamber of {@code depth} rows fits above the slot. */
    private static boolean fitsGravel(Slot slot, Ctx c, int depth) {
        int top = slot.height();
        // The central column is checked two rows above the chamber. For height 4 and depth 2, y
        // runs from 4 to 8.
        int deepY = top + depth + 2;
        for (BlockPos p : ExtraKit.gravelCells(top, depth)) if (!c.claim.m_71051_(slot.at(p))) return c.fail(Why.CLAIM);
        // The chamber rows over the whole box, the central column up to deepY:
        // the bottom layer may be the nest's own, the rest must be natural rock.
        for (int lx = -2; lx <= 2; lx++)
            for (int ly = top; ly <= deepY; ly++)
                for (int lz = -1; lz <= 2; lz++) {
                    // Outside the central 3x2 column (x -1..1, z 0..1), only the chamber rows
                    // top+1..top+depth are checked. The central column is checked over the full
                    // range top..deepY.
                    boolean outside = !(lx >= -1 && lx <= 1 && lz >= 0 && lz <= 1)
                        && (ly == top || ly > top + depth);
                    if (outside) continue;
                    BlockPos p = slot.at(lx, ly, lz);
                    BlockState s = c.state(p);
                    if (s == null) return false;
                    if (!(ly == top ? c.ownOrRock(p, s) : c.rock(p, s))) return c.fail(Why.ROCK);
                }
        // Every other cell of the surrounding box, unless it is the nest's, must
        // be fluid-free, and either natural or air without sky light.
        for (int lx = -3; lx <= 3; lx++)
            for (int ly = top - 1; ly <= top + depth + 2; ly++)
                for (int lz = -2; lz <= 3; lz++) {
                    // Planned cells are exactly those checked by the previous loop. The shell
                    // covers one row below top and one block more in x and z.
                    boolean planned = lx >= -2 && lx <= 2 && lz >= -1 && lz <= 2
                        && ((ly > top && ly <= top + depth)
                        || (lx >= -1 && lx <= 1 && lz >= 0 && lz <= 1 && ly >= top));
                    if (planned) continue;
                    BlockPos p = slot.at(lx, ly, lz);
                    BlockState s = c.state(p);
                    if (s == null) return false;
                    if (c.nests(p)) continue;
                    if (!s.m_60819_().m_76178_()
                            || (!OpSafety.airLike(s) && !OpSafety.natural(c.level, p, s))
                            || (OpSafety.airLike(s)
                            && c.level.m_45517_(LightLayer.SKY, p) > 0)) {
                        return c.fail(Why.ROCK);
                    }
                }
        return true;
    }

    /** The slot layer at local height {@code y} as world cell keys. */
    private static long[] layer(Slot slot, int y) {
        List<BlockPos> cells = ExtraKit.slotLayer(y);
        long[] keys = new long[cells.size()];
        for (int i = 0; i < keys.length; i++) keys[i] = slot.at(cells.get(i)).m_121878_();
        return keys;
    }
}
