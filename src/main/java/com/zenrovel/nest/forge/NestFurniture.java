package com.zenrovel.nest.forge;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.farm.Slaughterhouse;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * The furniture of a nest's forge and larder: which pieces stand in which
 * cells, and laying a missing piece back one at a time.
 *
 * The ledger is {@link ForgeState#furniture}, with {@link ForgeState#skipped}
 * for pieces that will not be laid and {@link ForgeState#taken}. While the
 * forge was broken more recently than the configured rebuild delay, the
 * {@link #REBUILT} pieces are held back.
 */
public final class NestFurniture {

    /** furniture bits, one per cell */
    public static final int FURNACE = 0;
    /**
     * Each constant is a bit index; a piece's mask is 1 << index, so FURNACE..FORGE_BARREL fill
     * FORGE_BITS and LARDER_BARREL..CARCASS_2 fill LARDER_BITS.
     */
    public static final int STUMP = 1;
    public static final int ANVIL = 2;
    public static final int FORGE_BARREL = 3;
    public static final int LARDER_BARREL = 4;
    public static final int CHAIN_1 = 5;
    public static final int CARCASS_1 = 6;
    public static final int CHAIN_2 = 7;
    public static final int CARCASS_2 = 8;

    /** the forge's pieces: furnace, stump, anvil and barrel */
    public static final int FORGE_BITS = 0x0F;
    /** the larder's pieces: barrel, chains and carcasses */
    public static final int LARDER_BITS = 0x1F0;

    /** the pieces held back while the rebuild delay runs */
    public static final int REBUILT = 0x1F;
    /** furnace, stump and anvil */
    public static final int CORE = 0x07;

    /** give up on a piece after this many failed placements */
    public static final int REFUSALS = 20;

    /** failed placements per nest and piece, wiped by {@link #clear()} */
    private static final Long2IntOpenHashMap FAILS = new Long2IntOpenHashMap();

    /** One furniture cell: its bit, position, the block to stand there, and
     *  the stock kind its barrel holds, or null. */
    public record Piece(int bit, BlockPos pos, BlockState state, @Nullable String stock) {
        /**
         * True for the four forge pieces and the larder barrel (mask 0x1F), which wait out the
         * rebuild delay.
         */
        public boolean rebuilt() {
            return (REBUILT & (1 << bit)) != 0;
        }

        /** this piece's bit in the furniture masks */
        public int mask() {
            return 1 << bit;
        }
    }

    private NestFurniture() {
    }

    public static void clear() {
        FAILS.clear();
    }

    /** The block state a bit's cell wants. {@code facing} turns the furnace;
     *  a vertical facing falls back to north. */
    public static BlockState state(int bit, Direction facing) {
        return switch (bit) {
            // The furnace accepts only a horizontal facing; UP or DOWN would not be a valid value,
            // so it falls back to NORTH.
            case FURNACE -> Blocks.f_50094_.m_49966_()
                    .m_61124_(FurnaceBlock.f_48683_, facing.m_122434_().m_122479_() ? facing : Direction.NORTH)
                    .m_61124_(FurnaceBlock.f_48684_, false);
            case STUMP -> Blocks.f_50005_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
            case ANVIL -> Blocks.f_50405_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
            case FORGE_BARREL, LARDER_BARREL ->
                    Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, Direction.UP);
            case CHAIN_1, CHAIN_2 -> Blocks.f_50184_.m_49966_().m_61124_(ChainBlock.f_55923_, Direction.Axis.Y);
            // Both carcass bits and any unknown bit map to this block.
            default -> Blocks.f_50451_.m_49966_();
        };
    }

    /** Whether {@code at} is the block of {@code bit}'s piece
     *  ({@code at} may be null for an unloaded cell). */
    public static boolean stands(int bit, @Nullable BlockState at) {
        // Compares only the block, not its properties, so a furnace facing any way or a lit one
        // still counts.
        return at != null && at.m_60713_(state(bit, Direction.NORTH).m_60734_());
    }

    /** The stock kind a bit's piece holds, or null. */
    @Nullable
    public static String stockOf(int bit) {
        return switch (bit) {
            case FORGE_BARREL -> "forge";
            case LARDER_BARREL -> "larder";
            default -> null;
        };
    }

    /**
     * The pieces this nest should have: the forge's cells, then the
     * larder's cells when {@code larder} is set.
     */
    public static List<Piece> pieces(Nest n, NestLayout layout, boolean larder) {
        List<Piece> pieces = new ArrayList<>(9);
        for (Anchors.Furniture f : layout.anchors().forgeCells) {
            pieces.add(new Piece(f.piece(), f.pos(), state(f.piece(), f.facing()), stockOf(f.piece())));
        }
        if (larder) {
            for (Anchors.Furniture f : NestLarder.cells(n, layout)) {
                pieces.add(new Piece(f.piece(), f.pos(), state(f.piece(), f.facing()), stockOf(f.piece())));
            }
        }
        return pieces;
    }

    /** A furniture bit's cell position: among the forge's cells, else the
     *  larder's, or null. */
    @Nullable
    public static BlockPos cell(Nest n, NestLayout layout, int bit) {
        // Forge cells are checked first, so a bit present in both lists resolves to the forge
        // cell.
        BlockPos forge = forgeCell(layout, bit);
        if (forge != null) {
            return forge;
        }
        for (Anchors.Furniture f : NestLarder.cells(n, layout)) {
            if (f.piece() == bit) {
                return f.pos();
            }
        }
        return null;
    }

    /** {@code bit}'s position among the forge's cells, or null. */
    @Nullable
    public static BlockPos forgeCell(NestLayout layout, int bit) {
        for (Anchors.Furniture f : layout.anchors().forgeCells) {
            if (f.piece() == bit) {
                return f.pos();
            }
        }
        return null;
    }

    /**
     * Lays up to one due piece: one not yet laid, skipped or taken, whose
     * cell is built. The {@link #REBUILT} pieces wait while
     * {@link ForgeState#brokenDay} is younger than the configured rebuild
     * delay. Returns 1 if a piece was laid.
     */
    public static int flush(ServerLevel level, Nest n, NestLayout layout, List<ServerPlayer> watchers, Mob actor) {
        if (!NestForge.ready(n, layout)) {
            return 0;
        }
        ForgeState f = n.forge;
        // A piece counts as handled once it is laid, skipped or taken; none of these is laid
        // again.
        int all = f.furniture | f.skipped | f.taken;
        long day = ModDays.day(level);
        // A negative brokenDay means the forge has not been broken, so nothing waits.
        boolean waiting = f.brokenDay >= 0 && day - f.brokenDay < SZConfig.FORGE_REBUILD_DAYS.get();
        List<Piece> due = new ArrayList<>(4);
        // the larder's pieces count only while the larder is ready and the
        // slaughterhouse does not hold it
        boolean larder = NestLarder.ready(n, layout) && !Slaughterhouse.holdsLarder(n, layout);
        for (Piece p : pieces(n, layout, larder)) {
            if ((all & p.mask()) != 0) {
                continue;
            }
            if (waiting && p.rebuilt()) {
                continue;
            }
            if (!NestPopulation.built(n, layout.anchors(), p.pos())) {
                continue;
            }
            due.add(p);
        }
        // The due pieces keep the pieces() order, forge first, so the forge is laid before the
        // larder.
        return due.isEmpty() ? 0 : flush(level, n, due, watchers, actor);
    }

    /** Lays the first of {@code due} that can be placed, in a loaded,
     *  unwatched cell with nothing in the way; {@code actor} is moved to the
     *  cell and places the block. A cell already holding something else is
     *  marked skipped, and so is a piece whose placement fails
     *  {@link #REFUSALS} times. Returns 1 if a piece was laid. */
    public static int flush(ServerLevel level, Nest n, List<Piece> due,
                            List<ServerPlayer> watchers, Mob actor) {
        // Without griefing permission, nothing is placed.
        if (due.isEmpty() || !NestManager.griefing(level, n)) {
            return 0;
        }
        ForgeState f = n.forge;
        for (Piece p : due) {
            int bit = p.mask();
            // Checked again here because this overload can be called with a list built earlier, or
            // by another caller.
            if (((f.furniture | f.skipped | f.taken) & bit) != 0) {
                continue;
            }
            // Cells that are unloaded, watched by a player or unreadable are left for a later pass
            // without counting as failures.
            if (!NestAccess.loadedAround(level, p.pos())) {
                continue;
            }
            if (NestMaterializer.watched(watchers, new BoundingBox(p.pos()))) {
                continue;
            }
            BlockState at = NestAccess.state(level, p.pos());
            if (at == null) {
                continue;
            }
            if (p.stock() != null && Stockpile.isStockBarrel(NestAccess.blockEntity(level, p.pos()), n.id, p.stock())) {
                // An existing barrel already marked for this nest and stock kind is adopted
                // instead of placing a new one.
                f.furniture |= bit; // already standing as this nest's stock barrel
                continue;
            }
            if (!OpSafety.airLike(at) || NestAccess.blockEntity(level, p.pos()) != null) {
                // something else occupies the cell: mark it skipped rather than to-be-laid
                f.skipped |= bit;
                continue;
            }
            // Unlike an occupied cell, a collision blocks only this pass; the piece stays due.
            if (!level.m_45752_(p.state(), p.pos(), CollisionContext.m_82749_())) {
                continue; // something stands in the way
            }
            actor.m_6027_(p.pos().m_123341_() + 0.5D, p.pos().m_123342_(), p.pos().m_123343_() + 0.5D);
            // The nest id is shifted past 8 bits so piece bits 0..8 fit below it and no two nests
            // share a key.
            long key = ((long) n.id << 8) | p.bit();
            if (!OpSafety.placeWithEvent(level, p.pos(), p.state(), actor)) {
                // addTo returns the count before this failure, hence + 1. On the twentieth failure
                // the piece is skipped for good, and its count is dropped.
                if (FAILS.addTo(key, 1) + 1 >= REFUSALS) {
                    FAILS.remove(key);
                    f.skipped |= bit; // the placement keeps failing: stand down
                }
                // One attempt per call; a failed placement does not fall through to the next
                // piece.
                return 0;
            }
            FAILS.remove(key);
            f.furniture |= bit;
            if (p.stock() != null) {
                // Marked after placement, so the new barrel block entity exists and is tagged with
                // this nest and kind.
                Stockpile.mark(NestAccess.blockEntity(level, p.pos()), n.id, p.stock());
            }
            level.m_5594_(null, p.pos(), p.state().getSoundType(level, p.pos(), actor).m_56777_(),
                    SoundSource.BLOCKS, 1.0F, 0.8F);
            level.m_142346_(actor, GameEvent.f_157797_, p.pos());
            return 1;
        }
        return 0;
    }

}
